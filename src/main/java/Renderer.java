import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Renderer {
    int frameIndex;
    int stepIndex;
    int spriteId;
    int timer;
    int target;
    boolean visible;
    int frame;
    int animId;

    Renderer() { }

    Renderer(Sprite2 sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    static void drawSprite(Graphics a0, int a1, int a2, int a3) { }
    static void drawSprite(Sprite2 a0, int a1, int a2, int a3, int a4) { }
    int setSprite(Sprite2 a0) { return 0; }
    int setOffset(int a0, int a1) { return 0; }
    boolean isFinished() { return false; }
    static void updatePosition(int a0, int a1, int a2) { }
    boolean isComplete() { return false; }
    static void drawFrame(Graphics a0, int a1, int a2, int a3) { }
    static int setTarget(int a0, int a1) { return 0; }
    static void initRenderer(int a0, int a1, int a2, int a3) { }
    static void prepareLayer(int a0, byte[] a1, byte[] a2, byte[] a3, Sprite2 a4) { }
    static void refreshLayer(int a0, byte[] a1, byte[] a2, byte[] a3, Sprite2 a4) { }
    static void setViewport(int a0, int a1, int a2, int a3) { }
    boolean isDone() { return false; }
    static int setSprite(int a0) { return 0; }
    int setAnim(int a0, int a1) { return 0; }
    int setLookup(Sprite2 a0) { return 0; }
    static void drawAt(int a0, int a1, int a2) { }
    static int init() { return 0; }
    static int getLinkId() { return 0; }
    int setPosition(int a0, int a1) { return 0; }
    static void drawImage(Graphics a0, int a1, int a2, int a3) { }
    int tick() { return 0; }
    int animation;
    Sprite2 sprite;
    int x;
    int y;
    static Image[][] backBuffers;
    static int[][] layerBounds;
    static Image[][] tileImages;
    static int[][] layerRects;
    static Image[][] surfaces;
    static Image[][] buffers;
    static void resetFrame(int a0) { }
    int setAnimation(int a0, int a1) { return 0; }
    static void drawAll(Graphics a0, int a1, int a2, int a3) { }
    static void drawLayer(int a0) { }
    static void drawLayer(Graphics a0, int a1, int a2, int a3) { drawSprite(a0, a1, a2, a3); }
    static void createBuffer(int a0, int a1) { }
    static void fillBuffer(int a0, int a1, int a2, int a3, int a4) { }
    static void clear(int a0, int a1, int a2) { }
    static void clear(Graphics a0, int a1, int a2, int a3) { drawSprite(a0, a1, a2, a3); }
    int advance(int a0) { return 0; }
    int advance(int a0, int a1) { return 0; }
    void set(int a0, int a1) { }
    static void drawObject(Sprite2 a0, int a1, int a2, int a3, int a4, boolean a5) { }
    static void resetLayer(int a0) { }
    static void markDirty(int a0, int a1, int a2, int a3, int a4) { }
    int draw() { return 0; }
    int update(int a0) { return 0; }
    boolean isAnimationDone() { return false; }
}
