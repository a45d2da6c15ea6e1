import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameHelper {
    static void releaseMenu() { }
    // the next game starts with no tile layers until its loading reads them
    static void releaseGame() { GameScreen2.layerCount = 0; }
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
    private static Graphics screen;

    // draw into the back buffer (made on first use) instead of the screen
    static void lockBuffer() {
        if (GameScreen2.backBuffer == null) {
            GameScreen2.backBuffer = Image.createImage(GameConstants.WIDTH, GameConstants.HEIGHT);
            GameScreen2.backBufferGraphics = GameScreen2.backBuffer.getGraphics();
        }
        if (GameScreen2.drawGraphics != GameScreen2.backBufferGraphics) {
            screen = GameScreen2.drawGraphics;
            GameScreen2.drawGraphics = GameScreen2.backBufferGraphics;
        }
    }

    // draw on the screen again
    static void unlockBuffer() {
        if (GameScreen2.drawGraphics == GameScreen2.backBufferGraphics && screen != null) {
            GameScreen2.drawGraphics = screen;
        }
    }

    // copy the back buffer to the screen
    static void restoreBuffer() {
        if (GameScreen2.backBuffer != null) {
            GameScreen2.drawGraphics.drawImage(GameScreen2.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
    static void handleOptions(int a0) { }
    static void handleCredits(int a0) { }
    static void handleKey(int a0) { }
}
