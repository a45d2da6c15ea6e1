import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameHelper {
    static void releaseMenu() { }
    // drops the tile layers of the game played last; the next level loads its own (at most 5)
    static void releaseGame() {
        GameScreen2.layerInfo = new byte[5][];
        GameScreen2.layerData = new byte[5][];
        GameScreen2.layers = new Sprite2[5];
        GameScreen2.layerFlags = null;
        GameScreen2.layerCount = 0;
    }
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
    // The map decorations of the level by the 240 x 320 cell of the map they stand in (GameLoop4 draws
    // the cells under the view): frames holds them from index 1 on, cell by cell, and waveEnds[c] is
    // the index of the last one of cell c (frames 1..waveEnds[0] for cell 0).
    static void loadDecorations(Vector decorations) {
        GameScreen2.frames = new Vector();
        GameScreen2.frames.addElement(new SpriteFrame());
        GameScreen2.waveEnds = GameScreen2.cellMap;
        for (int cell = 0; cell < GameScreen2.cellTotal; cell++) {
            for (int i = 0; i < decorations.size(); i++) {
                SpriteFrame frame = (SpriteFrame) decorations.elementAt(i);
                if (GameRender.toGridIndex(frame.offsetX, frame.offsetY) == cell) {
                    GameScreen2.frames.addElement(frame);
                }
            }
            GameScreen2.waveEnds[cell] = GameScreen2.frames.size() - 1;
        }
        GameScreen2.slotCols = GameScreen2.slotRows = GameScreen2.cellCountX;
        GameScreen2.entityCount = GameScreen2.layerCount;
        GameScreen2.slotsPrev = new int[8];
        GameScreen2.slotChanged = new boolean[8];
        GameScreen2.viewHalfW = GameConstants.screenWidth;
        GameScreen2.viewHalfH = GameConstants.screenHeight;
    }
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
