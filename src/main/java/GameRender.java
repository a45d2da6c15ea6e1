import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameRender {
    static boolean isSpecialEntry(int a0) { return false; }
    // the 240 x 320 cell of the level's map holding the point; cells go by rows, cellCountX a row
    static int toGridIndex(int x, int y) {
        return y / 320 * GameScreen2.cellCountX + x / 240;
    }
    // the next (or previous) menu index in [first, last], wrapping around at both ends
    static byte nextIndexWrapped(byte index, byte first, byte last, boolean next) {
        if (next) {
            return index >= last ? first : (byte) (index + 1);
        }
        return index <= first ? last : (byte) (index - 1);
    }
    // the level's objects are drawn into the back buffer again with the next frame
    static void resetDrawState() {
        GameScreen2.scrollState = 1;
    }
    static void refreshView() { resetDrawState(); }
    static String levelTitle(int a0, int a1) { return ""; }
    static void updateFrame() { GameScreen2.stopSound(); }
    // the soft-key icons in the bottom corners (the art is missing: plain boxes)
    static void drawHudButton() {
        Graphics g = GameScreen2.drawGraphics;
        int y = GameConstants.HEIGHT - 6;
        int[] xs = {2, GameConstants.WIDTH - 6};
        for (int i = 0; i < xs.length; i++) {
            g.setColor(0xE0E0E0);
            g.fillRect(xs[i], y, 4, 4);
            g.setColor(0x202020);
            g.drawRect(xs[i], y, 4, 4);
        }
    }
    static void handleCommand(int a0) { }
    static void ensureMenuLayer() { }
    static void swapBuffers() { }
    static void restoreBuffer() { }
    static void flushBackBuffer() { }
    static void drawControlHints() { }
    // the search cursor: frame 29 of sheet 34 at x, y on the screen
    static void drawCursor(int x, int y) {
        GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 29, x, y);
    }
    static void drawMenuOverlay() { }
}
