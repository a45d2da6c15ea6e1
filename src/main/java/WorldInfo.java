import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class WorldInfo {
    static int getWorldName(int a0) { return 0; }
    static void removeEntity(Entity a0) { }
    static void setHintLevel(int a0) { }
}
