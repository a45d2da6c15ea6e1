import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteLookup {
    static Sprite findSprite(Vector a0, int a1) { return null; }
    static Sprite findSpriteByType(Vector a0, int a1) { return null; }
    static Sprite findSpriteById(Vector a0, int a1) { return find(a0, a1); }
    static int findIndex(int a0, int a1) { return 0; }
    static Sprite find(Vector a0, int a1) { return null; }
    static void resetSprites() { }
    static void resetCombo() { }
    static void recordSpriteScore() { }
    static void clearSpriteList() { }
    static void flush() { }
    static void updateSprites() { }
    static int countLeft() { return 0; }
    static void refreshSprites() { }
    static void releaseSprites() { }
    static void refresh() { }
    // a puzzle level from entry a0 of the level pack "/4" (format: src/main/packs/puzzle.txt): its
    // tutorial rows into entityList (attrs: first text, last text, row), its pieces into stageList
    static void load(int a0) {
        GameScreen2.openPack("/4");
        byte[] data = GameScreen2.loadEntry(a0);
        GameScreen2.closePack();
        GameScreen2.entityList = new Vector();
        int p = 1;
        for (int i = 0; i < data[0]; i++, p += 5) {
            Sprite row = new Sprite();
            row.attrs = new int[] {GameScreen2.getShort(data, p), GameScreen2.getShort(data, p + 2), data[p + 4]};
            GameScreen2.entityList.addElement(row);
        }
        int count = data[p++];
        for (int i = 0; i < count; i++, p += 9) {
            Sprite piece = new Sprite();
            piece.kindTag = data[p];
            piece.x = GameScreen2.getShort(data, p + 1);
            piece.y = GameScreen2.getShort(data, p + 3);
            piece.imageIndex = data[p + 5];
            piece.animId = data[p + 6];
            piece.frame = data[p + 7];
            piece.link = 0x1000000 << data[p + 8];
            piece.init();
            GameScreen2.stageList.addElement(piece);
        }
    }
    static void clearCache() { }
    static int findIndex(Vector a0, int a1) { return -1; }
}
