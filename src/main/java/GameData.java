import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameData {
    static void loadMenuData() { }
    static void loadAltData() { }
}
