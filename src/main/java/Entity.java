import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Entity {
    int markTarget(int a0) { return 0; }
    int[] attrs;
    int x;
    int y;
    boolean selectable;
    int[] data;
    int isPlayerPlaying() { return 0; }
    boolean isVisible() { return false; }
}
