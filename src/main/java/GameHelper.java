import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameHelper {
    static void releaseMenu() { }
    static void releaseGame() { }
    static int[] concat(int[] a0, int[] a1) {
        if (a0 == null) {
            return a1;
        }
        if (a1 == null) {
            return a0;
        }
        int[] out = new int[a0.length + a1.length];
        System.arraycopy(a0, 0, out, 0, a0.length);
        System.arraycopy(a1, 0, out, a0.length, a1.length);
        return out;
    }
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
