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
    // draws frame of the sheet animId on the screen, where the view (viewX, viewY) shows it
    void draw() {
        if (visible && animId >= 0) {
            GameScreen2.sprites[animId].drawFrame(GameScreen2.drawGraphics, frame, x - GameScreen2.viewX, y - GameScreen2.viewY, flip, 0, 0);
        }
    }
    int updateAnimations() { return 0; }
    int setupLevel() { return 0; }
    int countLeft() { return 0; }
    static int setup(int a0, int a1, int a2, int a3) { return 0; }
    boolean isLinked() { return false; }
    int reset() { return 0; }
    // takes the look and place of a template piece
    void enqueue(Sprite a0) {
        kindTag = a0.kindTag;
        x = a0.x;
        y = a0.y;
        imageIndex = a0.imageIndex;
        animId = a0.animId;
        frame = a0.frame;
        link = a0.link;
    }
    // on the board and shown
    void init() {
        visible = true;
        connected = true;
    }
    int x;
    int y;
    int[] attrs;
    int id;
    int hitCount;
    boolean consumed;
    int typeId;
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
    int typeIndex;
    int link;
    boolean selectable;
    void markTarget(int a0) { }
    boolean isPlayerPlaying() { return false; }
    // a track piece (kinds 1-6): it can be picked and swapped
    boolean isMobile() {
        return kindTag >= 1 && kindTag <= 6;
    }
    // back on the board after a swap
    void commit() {
        connected = true;
    }
    void setPosition(int a0, int a1) {
        x = a0;
        y = a1;
    }
    void setTarget(int a0, int a1) {
        setPosition(a0, a1);
    }
    boolean isActive() { return false; }
    void update(int a0) { }
    int[] getBounds() { return null; }
    int getAnimFrame(int a0) { return 0; }
    void refresh() { }
    void advance(int a0) { }
    void apply() { }
    int lookup(int a0) { return 0; }
    boolean isVisible() {
        return visible;
    }
    boolean isDone() { return false; }
    int trigger() { return 0; }
    void activate() { }
    // the sides of the track pieces of kinds 1-6: up-down, left-right, left-up, up-right, left-down, right-down
    // (sides: 0x1000000 up, 0x2000000 down, 0x4000000 left, 0x8000000 right)
    static final int[] SIDES = {0, 0x3000000, 0xC000000, 0x5000000, 0x9000000, 0x6000000, 0xA000000};
    // the side the train leaves by when it comes in by side a0; 0 when it cannot come in there
    int findLink(int a0) {
        int sides = isMobile() ? SIDES[kindTag] : 0;
        if ((sides & a0) == 0) {
            return 0;
        }
        return sides & ~a0;
    }
    // moves a1 pixels towards side a0, or away from it when a2
    void setSegment(int a0, int a1, boolean a2) {
        int d = a2 ? -a1 : a1;
        if ((a0 & 0x1000000) != 0) {
            y -= d;
        }
        if ((a0 & 0x2000000) != 0) {
            y += d;
        }
        if ((a0 & 0x4000000) != 0) {
            x -= d;
        }
        if ((a0 & 0x8000000) != 0) {
            x += d;
        }
    }
    // the train: the side it comes into its first piece by
    int getLinkId() {
        return link;
    }
    // the 30-pixel cells at (a0, a1) and (a2, a3) overlap
    static boolean overlaps(int a0, int a1, int a2, int a3) {
        return a0 < a2 + 30 && a2 < a0 + 30 && a1 < a3 + 30 && a3 < a1 + 30;
    }
    boolean overlaps(Sprite a0) {
        return overlaps(x, y, a0.x, a0.y);
    }
    void render() { }
    void tick() { }
}
