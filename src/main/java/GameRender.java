import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameRender {
    static boolean isSpecialEntry(int a0) { return false; }
    static int toGridIndex(int a0, int a1) { return 0; }
    // the next (or previous) menu index in [first, last], wrapping around at both ends; from outside the
    // range (no selection, -1) next gives first and previous gives last
    static byte nextIndexWrapped(byte index, byte first, byte last, boolean next) {
        if (next) {
            return index >= last || index < first ? first : (byte) (index + 1);
        }
        return index <= first || index > last ? last : (byte) (index - 1);
    }
    static void resetDrawState() { }
    static void refreshView() { }
    // a level-select slot's title: the mini-game, the puzzle, or "Level n" for hidden-object level 10 + n
    static String levelTitle(int slotType, int kind) {
        if (slotType == 2) {
            return GameScreen2.getText(30);
        }
        if (slotType == 3) {
            return GameScreen2.getText(31);
        }
        return new StringBuffer().append(GameScreen2.getText(115)).append(' ').append(kind - 10).toString();
    }
    // stops the music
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
    static void ensureMenuLayer() { LevelLoader.restoreLayer(14); }
    static void swapBuffers() { GameHelper.lockBuffer(); }
    static void restoreBuffer() { GameHelper.unlockBuffer(); }
    static void flushBackBuffer() { GameHelper.restoreBuffer(); }
    static void drawControlHints() { }
    // the cursor (sheet 34 frame 29) at a0, a1 of the screen
    static void drawCursor(int a0, int a1) {
        GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 29, a0, a1);
    }
    static void drawMenuOverlay() { }
}
