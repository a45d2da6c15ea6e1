import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Records {
    static void loadStringPack(int a0) { }
    static void loadLevelPack(int a0) { }
    static void clearCheatInput() { }
}
