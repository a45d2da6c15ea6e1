import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameHelper {
    static void releaseMenu() { }
    static void releaseGame() { }
    static int concat(int[] a0, int[] a1) { return 0; }
    static boolean retainSprite(int a0) { return false; }
    static void loadSprites(int[] a0) { }
    static void loadDecorations(Vector a0) { }
    static void lockBuffer() { }
    static void unlockBuffer() { }
    static void restoreBuffer() { }
    static void handleOptions(int a0) { }
    static void handleCredits(int a0) { }
    static void handleKey(int a0) { }
}
