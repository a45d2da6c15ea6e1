import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The layer back buffers of a hidden-object level (static members) and the animation player (an instance):
 * one animation of a sprite sheet at x, y, played a number of times (-1: for ever).
 */
final class Renderer {
    Sprite2 sprite;
    int x;
    int y;
    int target = -1;
    int frame;
    int timer;
    int loops;

    Renderer() {
    }

    Renderer(Sprite2 sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    void setSprite(Sprite2 sprite) {
        this.sprite = sprite;
    }

    void setLookup(Sprite2 sprite) {
        setSprite(sprite);
    }

    // plays animation anim (-1: none) loops times, -1 for ever
    void setAnimation(int anim, int loops) {
        target = anim;
        this.loops = loops;
        frame = 0;
        timer = 0;
    }

    void setTarget(int anim, int loops) {
        setAnimation(anim, loops);
    }

    void setAnim(int anim, int loops) {
        setAnimation(anim, loops);
    }

    void advance(int anim, int loops) {
        setAnimation(anim, loops);
    }

    void setOffset(int anim, int loops) {
        setAnimation(anim, loops);
    }

    void setPosition(int anim, int loops) {
        setAnimation(anim, loops);
    }

    void set(int anim, int loops) {
        setAnimation(anim, loops);
    }

    // moves the animation on by dt ms
    void update(int dt) {
        if (target < 0 || sprite == null || loops == 0) {
            return;
        }
        int count = sprite.getFrameCount(target);
        timer += dt;
        while (loops != 0 && timer >= sprite.getFrameDuration(target, frame) * GameScreen2.FRAME_DURATION) {
            timer -= sprite.getFrameDuration(target, frame) * GameScreen2.FRAME_DURATION;
            if (++frame >= count) {
                if (loops > 0 && --loops == 0) {
                    frame = count - 1;
                } else {
                    frame = 0;
                }
            }
        }
    }

    void advance(int dt) {
        update(dt);
    }

    void tick() {
        update(GameScreen2.deltaTime);
    }

    // true once a counted animation has played to its end
    boolean isFinished() {
        return loops == 0;
    }

    boolean isComplete() {
        return isFinished();
    }

    boolean isAnimationDone() {
        return isFinished();
    }

    boolean isDone() {
        return isFinished();
    }

    void draw() {
        if (target >= 0 && sprite != null) {
            sprite.drawAnimationFrame(GameScreen2.drawGraphics, target, frame, x, y, 0, 0, 0);
        }
    }

    // shows layer a3 with its top left at (a1, a2) of a0, scrolled to the view origin (drawAt)
    static void drawSprite(Graphics a0, int a1, int a2, int a3) {
        a0.drawImage(surfaces[a3][0], a1 - originX, a2 - originY, Graphics.TOP | Graphics.LEFT);
    }
    // draws frame a1 of a0 into layer 0 at map position (a2, a3)
    static void drawSprite(Sprite2 a0, int a1, int a2, int a3, int a4) {
        a0.drawFrame(surfaces[0][0].getGraphics(), a1, a2, a3, a4, 0, 0);
    }
    static void updatePosition(int a0, int a1, int a2) { }
    static void drawFrame(Graphics a0, int a1, int a2, int a3) { drawSprite(a0, a1, a2, a3); }
    // a screen of a0 x a1 showing layers of a2 x a3 pixel tiles
    static void initRenderer(int a0, int a1, int a2, int a3) {
        tileWidth = a2;
        tileHeight = a3;
        originX = 0;
        originY = 0;
        layerBounds = new int[5][7];
        surfaces = new Image[5][1];
    }
    static void prepareLayer(int a0, byte[] a1, byte[] a2, byte[] a3, Sprite2 a4) { }
    // draws layer a0 into its image: a2 = {columns, rows}, a3 = the tile frame of a4 in each cell;
    // layerBounds[a0][5], [6] = its size in pixels
    static void refreshLayer(int a0, byte[] a1, byte[] a2, byte[] a3, Sprite2 a4) {
        int columns = a2[0];
        layerBounds[a0][5] = columns * tileWidth;
        layerBounds[a0][6] = a2[1] * tileHeight;
        surfaces[a0][0] = Image.createImage(layerBounds[a0][5], layerBounds[a0][6]);
        Graphics g = surfaces[a0][0].getGraphics();
        for (int i = 0; i < a3.length; i++) {
            a4.drawFrame(g, a3[i], i % columns * tileWidth, i / columns * tileHeight);
        }
    }
    static void setViewport(int a0, int a1, int a2, int a3) { }
    static int setSprite(int a0) { return 0; }
    // the view origin: map point (a1, a2) shows at the top left of the screen
    static void drawAt(int a0, int a1, int a2) {
        originX = a1;
        originY = a2;
    }
    static int init() { return 0; }
    static int getLinkId() { return 0; }
    static void drawImage(Graphics a0, int a1, int a2, int a3) { }
    static Image[][] backBuffers;
    static int[][] layerBounds;
    static Image[][] tileImages;
    static int[][] layerRects;
    static Image[][] surfaces;
    static int tileWidth;
    static int tileHeight;
    static int originX;
    static int originY;
    static Image[][] buffers;
    static void resetFrame(int a0) { }
    static void drawAll(Graphics a0, int a1, int a2, int a3) { }
    static void drawLayer(int a0) { }
    static void drawLayer(Graphics a0, int a1, int a2, int a3) { drawSprite(a0, a1, a2, a3); }
    static void createBuffer(int a0, int a1) { }
    static void fillBuffer(int a0, int a1, int a2, int a3, int a4) { }
    static void clear(int a0, int a1, int a2) { }
    static void clear(Graphics a0, int a1, int a2, int a3) { drawSprite(a0, a1, a2, a3); }
    static void drawObject(Sprite2 a0, int a1, int a2, int a3, int a4, boolean a5) { }
    static void resetLayer(int a0) { }
    static void markDirty(int a0, int a1, int a2, int a3, int a4) { }
}
