import javax.microedition.lcdui.Graphics;

final class GameRender {
    static boolean isSpecialEntry(int spriteId) { return false; }
    // the 240 x 320 cell of the level's map holding the point; cells go by rows, cellCountX a row
    static int toGridIndex(int x, int y) {
        // Cells go row by row: with cellCountX 2, the point (250, 330) is in cell 1 * 2 + 1 = 3.
        return y / 320 * GameScreen.cellCountX + x / 240;
    }
    // the next (or previous) menu index in [first, last], wrapping around at both ends; from outside the
    // range (no selection, -1) next gives first and previous gives last
    static byte nextIndexWrapped(byte index, byte first, byte last, boolean next) {
        if (next) {
            // For first 9 and last 10: next from 10 gives 9, previous from 9 gives 10, and from -1
            // next gives 9 and previous gives 10.
            return index >= last || index < first ? first : (byte) (index + 1);
        }
        return index <= first || index > last ? last : (byte) (index - 1);
    }
    // the level's objects are drawn into the back buffer again with the next frame
    static void resetDrawState() {
        GameScreen.scrollState = 1;
    }
    // a level-select slot's title: the mini-game, the puzzle, or "Level n" for hidden-object level 10 + n
    static String levelTitle(int slotType, int levelIcon) {
        if (slotType == 2) {
            return GameScreen.getText(30);
        }
        if (slotType == 3) {
            return GameScreen.getText(31);
        }
        // levelIcon 13 gives text 115, a space and 3.
        return new StringBuffer().append(GameScreen.getText(115)).append(' ').append(levelIcon - 10).toString();
    }
    // the soft-key icons in the bottom corners (the art is missing: plain boxes)
    static void drawSoftKeyIcons() {
        Graphics g = GameScreen.drawGraphics;
        int y = GameConstants.HEIGHT - 6;
        int[] xs = {2, GameConstants.WIDTH - 6};
        for (int i = 0; i < xs.length; i++) {
            g.setColor(0xE0E0E0);
            // The boxes are 4 x 4 and sit 2 pixels in from the sides. The outline covers 5 pixels,
            // so its bottom edge ends at HEIGHT - 2.
            g.fillRect(xs[i], y, 4, 4);
            g.setColor(0x202020);
            g.drawRect(xs[i], y, 4, 4);
        }
    }
    static void drawControlHints() { }
    // the search cursor: frame 29 of sheet 34 at x, y on the screen
    static void drawCursor(int x, int y) {
        GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 29, x, y);
    }
    static void drawMenuOverlay() { }
}
