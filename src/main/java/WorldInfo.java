import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class WorldInfo {
    static String getWorldName(int a0) { return GameLogic2.getMenuLabel(a0); }
    static void removeEntity(Entity a0) { }
    static void setHintLevel(int a0) { }
}
