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

    static void updatePosition(int a0, int a1, int a2) { }
    static void drawFrame(Graphics a0, int a1, int a2, int a3) { }
    static void initRenderer(int a0, int a1, int a2, int a3) { }
    static void prepareLayer(int a0, byte[] a1, byte[] a2, byte[] a3, Sprite2 a4) { }
    static void refreshLayer(int a0, byte[] a1, byte[] a2, byte[] a3, Sprite2 a4) { }
    static void setViewport(int a0, int a1, int a2, int a3) { }
    static int setSprite(int a0) { return 0; }
    static void drawAt(int a0, int a1, int a2) { }
    static int init() { return 0; }
    static int getLinkId() { return 0; }
    static void drawImage(Graphics a0, int a1, int a2, int a3) { }
    static Image[][] backBuffers;
    static int[][] layerBounds;
    static Image[][] tileImages;
    static int[][] layerRects;
    static Image[][] surfaces;
    static Image[][] buffers;
    static void resetFrame(int a0) { }
    static void drawAll(Graphics a0, int a1, int a2, int a3) { }
    static void drawLayer(int a0) { }
    static void drawLayer(Graphics a0, int a1, int a2, int a3) { drawSprite(a0, a1, a2, a3); }
    static void clear(int a0, int a1, int a2) { }
    static void clear(Graphics a0, int a1, int a2, int a3) { drawSprite(a0, a1, a2, a3); }
    static void drawObject(Sprite2 a0, int a1, int a2, int a3, int a4, boolean a5) { }
    static void resetLayer(int a0) { }
    static void markDirty(int a0, int a1, int a2, int a3, int a4) { }

    // A screen with no tile layers (the mini-game) draws on one back buffer, surfaces[0][0].
    static void createBuffer(int width, int height) {
        surfaces = new Image[][] {{Image.createImage(width, height)}};
    }

    static void fillBuffer(int x, int y, int width, int height, int rgb) {
        Graphics g = surfaces[0][0].getGraphics();
        g.setColor(rgb);
        g.fillRect(x, y, width, height);
    }

    // draws frame `frame` of a sheet into the back buffer
    static void drawSprite(Sprite2 sheet, int frame, int x, int y, int flags) {
        sheet.drawFrame(surfaces[0][0].getGraphics(), frame, x, y, flags, 0, 0);
    }

    // copies the back buffer to g at x, y
    static void drawSprite(Graphics g, int x, int y, int layer) {
        if (surfaces != null) {
            g.drawImage(surfaces[0][0], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
