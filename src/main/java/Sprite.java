import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
    Sprite() { }

    Sprite(int animId, int frame) {
        this.animId = animId;
        this.frame = frame;
    }

    int[] getHitBox() { return null; }
    static int hide() { return 0; }
    static int draw() { return 0; }
    // the level: counts the time used while the time bar runs (intro over, level not finished); when
    // the bar is used up in play, the time is up: retry or quit (GameLoop screen 9, retry selected)
    void updateAnimations() {
        if ((attrs[17] & 1) == 0 || (attrs[17] & 0x10) != 0 || attrs[12] <= 0) {
            return;
        }
        if ((attrs[15] += GameScreen2.deltaTime) >= attrs[12] * 1000) {
            attrs[15] = attrs[12] * 1000;
            if (GameScreen2.screenId == 0) {
                GameScreen2.selectedItem = 1;
                GameLoop4.setGameState(9);
            }
        }
    }
    int setupLevel() { return 0; }
    // the level: the id of the first search list not done yet, 0 when every list is done
    int countLeft() {
        for (int i = 0; i < GameScreen2.slotTable.size(); i++) {
            Sprite list = (Sprite) GameScreen2.slotTable.elementAt(i);
            if (!list.isLinked()) {
                return list.id;
            }
        }
        return 0;
    }
    static int setup(int a0, int a1, int a2, int a3) { return 0; }
    // a search list: all its items found (or its time up)
    boolean isLinked() {
        return (attrs[17] & 0x4000) != 0;
    }
    int reset() { return 0; }
    static int enqueue(Sprite a0) { return 0; }
    static int init() { return 0; }
    int x;
    int y;
    int[] attrs;
    int id;
    int hitCount;
    boolean consumed;
    static int animFrame;
    static int ownerId;
    int kind;
    int spriteIndex;
    int posX;
    int posY;
    int frame;
    int state;
    int[] values;
    Renderer[] animators;
    int[] data;
    Renderer[] frames;
    Sprite parent;
    boolean connected;
    int imageIndex;
    int flip;
    boolean done;
    int killMode;
    int type;
    int targetRefB;
    boolean timerOn;
    int elapsed;
    int countGoal;
    int levelGoal;
    int targetRef;
    int count;
    int repeatCount;
    int spawnRef;
    int kindTag;
    boolean visible;
    int animationId;
    int animId;
    int frameId;
    boolean enabled;
    int sheetIndex;
    Renderer animator;
    int frameIdx;
    int labelY;
    int labelX;
    Vector items;
    // a search list: marks its item with this id found
    void markTarget(int id) {
        for (int i = 0; i < 10; i++) {
            if (attrs[i + 2] == id) {
                attrs[17] |= 1 << i;
            }
        }
    }
    boolean isPlayerPlaying() {
        return isLinked();
    }
    boolean isMobile() { return false; }
    void commit() { }
    void setPosition(int a0, int a1) { }
    // an item or object: under the search cursor (GameScreen2.viewX, viewY on the screen)
    boolean isActive() {
        Sprite2 sheet = GameScreen2.sprites[sheetIndex];
        if (sheet == null || frameId < 0) {
            return false;
        }
        int cx = GameScreen2.cameraX + GameScreen2.viewX - x - sheet.getX(frameId);
        int cy = GameScreen2.cameraY + GameScreen2.viewY - y - sheet.getY(frameId);
        return cx >= 0 && cy >= 0 && cx < sheet.getWidth(frameId) && cy < sheet.getHeight(frameId);
    }
    void update(int a0) { }
    int[] getBounds() { return null; }
    int getAnimFrame(int a0) { return 0; }
    void refresh() { }
    void advance(int a0) { }
    void apply() { }
    int lookup(int a0) { return 0; }
    boolean isVisible() { return false; }
    // an item or object: found
    boolean isDone() {
        return consumed;
    }
    int trigger() { return 0; }
    void activate() { }
    int findLink(int a0) { return 0; }
    void setSegment(int a0, int a1, boolean a2) { }
    int getLinkId() { return 0; }
    static boolean overlaps(int a0, int a1, int a2, int a3) { return false; }
    boolean overlaps(Sprite a0) { return false; }
    // draws this object into the scene's back buffer; a taken item (kind 2) or collected object (kind 4) is gone
    void render() {
        Sprite2 sheet = GameScreen2.sprites[sheetIndex];
        if (sheet == null || consumed && (attrs[4] == 2 || attrs[4] == 4)) {
            return;
        }
        int palette = sheet.getPalette();
        if (attrs[8] >= 0) {
            sheet.setPalette(attrs[8]);
        }
        Renderer.drawObject(sheet, frameId, x, y, frameIdx, true);
        sheet.setPalette(palette);
    }
    void tick() {
        if (animator != null) {
            animator.tick();
        }
    }
}
