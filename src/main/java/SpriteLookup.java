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
    static void load(int a0) { }
    static void clearCache() { }
    static int findIndex(Vector a0, int a1) { return -1; }
}
