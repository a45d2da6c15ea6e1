import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Renderer {
    Renderer() { }
    Renderer(Sprite2 a0, int a1, int a2) { }
    static int frameIndex;
    static int stepIndex;
    static int spriteId;
    static int timer;
    static int target;
    static boolean visible;
    static int frame;
    static int animId;
    static void drawSprite(Graphics a0, int a1, int a2, int a3) { }
    int setSprite(Sprite2 a0) { return 0; }
    int setOffset(int a0, int a1) { return 0; }
    int isFinished() { return 0; }
    static void updatePosition(int a0, int a1, int a2) { }
    static int setOffset(int a0, int a1) { return 0; }
    static int isFinished() { return 0; }
    boolean isComplete() { return false; }
    static void drawFrame(Graphics a0, int a1, int a2, int a3) { }
    static int setTarget(int a0, int a1) { return 0; }
    static void initRenderer(int a0, int a1, int a2, int a3) { }
    static void prepareLayer(int a0, byte[] a1, int a2, int a3, Sprite2 a4) { }
    static void refreshLayer(int a0, byte[] a1, int a2, int a3, Sprite2 a4) { }
    static void setViewport(int a0, int a1, int a2, int a3) { }
    static void loadLayer(int a0, boolean a1, boolean a2, boolean a3, Object a4) { }
    static int isDone() { return 0; }
    static int setSprite(int a0) { return 0; }
    int setAnim(int a0, int a1) { return 0; }
    int setLookup(Sprite2 a0) { return 0; }
    static void drawAt(int a0, int a1, int a2) { }
    static int init() { return 0; }
    static int setPosition(int a0, int a1) { return 0; }
    static int getLinkId() { return 0; }
    int setPosition(int a0, int a1) { return 0; }
    static void drawImage(Graphics a0, int a1, int a2, int a3) { }
    int tick() { return 0; }
    static int animation;
    static int sprite;
    int x;
    int y;
    static Image[][] backBuffers;
    static int[][] layerBounds;
    static Sprite2[][] tileImages;
    static int[][] layerRects;
    static Image[][] surfaces;
    static Image[][] buffers;
    static void resetFrame(int a0) { }
    static int update(int a0) { return 0; }
    static int setAnimation(int a0, int a1) { return 0; }
    int setAnimation(int a0, int a1) { return 0; }
    static void drawAll(Graphics a0, int a1, int a2, int a3) { }
    static void drawLayer(int a0) { }
    static void createBuffer(int a0, int a1) { }
    static void fillBuffer(int a0, int a1, int a2, int a3, int a4) { }
    static void clear(int a0, int a1, int a2) { }
    int advance(int a0) { return 0; }
    void advance(int a0, int a1) { }
    static void drawObject(Sprite2 a0, int a1, int a2, int a3, int a4, boolean a5) { }
    static int draw() { return 0; }
    static void resetLayer(int a0) { }
    static void markDirty(int a0, int a1, int a2, int a3, int a4) { }
    int draw() { return 0; }
    int update(int a0) { return 0; }
    boolean isAnimationDone() { return false; }
}
