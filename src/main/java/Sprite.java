import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
    Sprite() { }

    Sprite(int animId, int frame) {
        this.animId = animId;
        this.frame = frame;
    }

    static int draw() { return 0; }
    int updateAnimations() { return 0; }
    int setupLevel() { return 0; }
    int countLeft() { return 0; }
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

    // The mini-game (GameLoop2, GameLogic): a character in its hole at x, y, of kind 3 (a hole of staticSprites)
    // or 4 (of dynamicSprites), played by animators[0]; values: [0] time left up, [1] delay before it rises,
    // [2] which character (0 the one to hit, 1 the other), [3] time hidden, [4] size (100: the rim hides 17 px
    // of it, else 6). A scene piece (GameLoop2.hazards) is frame `frame` of sheet spriteIndex at posX, posY, of
    // kind 1 (in front of the holes of kind 3) or 2 (of kind 4).
    void setup(int x, int y, int kind, int size) {
        this.x = x;
        this.y = y;
        this.kind = kind;
        values = new int[5];
        values[4] = size;
        animators = new Renderer[] {new Renderer(GameScreen2.sprites[28], x, y)};
    }

    // hidden in its hole
    void refresh() {
        state = 0;
        values[3] = 0;
        animators[0].setTarget(-1, 1);
    }

    // pops up: it rises when the delay values[1] is over (GameLogic.updateEnemies)
    void apply() {
        state = 5;
        values[1] = 0;
    }

    void advance(int dt) {
        animators[0].advance(dt);
    }

    // the character's animation for step 0 rising, 1 hiding, 2 hit, 3 up (four for each character)
    int getAnimFrame(int step) {
        return values[2] * 4 + step;
    }

    // {left, top, right, bottom} of the character (frame 0 of its sheet at x, y)
    int[] getBounds() {
        return box(animators[0].sprite, x, y);
    }

    // {left, top, right, bottom} of a scene piece
    int[] getHitBox() {
        Sprite2 sheet = GameScreen2.sprites[spriteIndex];
        return sheet == null ? null : box(sheet, posX, posY);
    }

    private static int[] box(Sprite2 sheet, int x, int y) {
        int left = x + sheet.getX(0);
        int top = y + sheet.getY(0);
        return new int[] {left, top, left + sheet.getWidth(0), top + sheet.getHeight(0)};
    }

    // draws a character or a scene piece
    void hide() {
        if (animators != null) {
            animators[0].draw();
        } else if (GameScreen2.sprites[spriteIndex] != null) {
            GameScreen2.sprites[spriteIndex].drawFrame(GameScreen2.drawGraphics, frame, posX, posY);
        }
    }
}
