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
    int updateAnimations() { return 0; }
    int setupLevel() { return 0; }
    int countLeft() { return 0; }
    static int setup(int a0, int a1, int a2, int a3) { return 0; }
    boolean isLinked() { return false; }
    int reset() { return 0; }
    static int enqueue(Sprite a0) { return 0; }
    static int init() { return 0; }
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
    void markTarget(int a0) { }
    boolean isPlayerPlaying() { return false; }
    boolean isMobile() { return false; }
    void commit() { }
    void setPosition(int a0, int a1) { }
    boolean isActive() { return false; }
    void update(int a0) { }
    int[] getBounds() { return null; }
    int getAnimFrame(int a0) { return 0; }
    void refresh() { }
    void advance(int a0) { }
    void apply() { }
    int lookup(int a0) { return 0; }
    boolean isVisible() { return false; }
    boolean isDone() { return false; }
    int trigger() { return 0; }
    void activate() { }
    int findLink(int a0) { return 0; }
    void setSegment(int a0, int a1, boolean a2) { }
    int getLinkId() { return 0; }
    static boolean overlaps(int a0, int a1, int a2, int a3) { return false; }
    boolean overlaps(Sprite a0) { return false; }
    void render() { }
    void tick() { }
}
