import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The layer back buffers of a hidden-object level (static members) and the animation player (an instance):
 * one animation of a sprite sheet at x, y, played a number of times (-1: for ever).
 */
final class Renderer {
    SpriteSheet sprite;
    int x;
    int y;
    int animation = -1;
    int frame;
    int timer;
    int loops;

    Renderer() {
    }

    Renderer(SpriteSheet sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    void setSprite(SpriteSheet sprite) {
        this.sprite = sprite;
    }

    // plays animation anim (-1: none) loops times, -1 for ever
    void setAnimation(int anim, int loops) {
        animation = anim;
        this.loops = loops;
        frame = 0;
        timer = 0;
    }

    // moves the animation on by dt ms
    void update(int dt) {
        // Nothing moves once loops is 0, so a finished animation keeps showing its held frame.
        if (animation < 0 || sprite == null || loops == 0) {
            return;
        }
        int count = sprite.getFrameCount(animation);
        timer += dt;
        // A long dt can pass several frames in one call; each frame's duration is in units of
        // FRAME_DURATION ms.
        while (loops != 0 && timer >= sprite.getFrameDuration(animation, frame) * GameScreen.FRAME_DURATION) {
            timer -= sprite.getFrameDuration(animation, frame) * GameScreen.FRAME_DURATION;
            if (++frame >= count) {
                // A counted animation holds its last frame once its loops run out; -1 never counts
                // down and wraps to frame 0. With loops 2 and 3 frames it plays 0,1,2,0,1,2 and
                // stays on 2.
                if (loops > 0 && --loops == 0) {
                    frame = count - 1;
                } else {
                    frame = 0;
                }
            }
        }
    }

    void tick() {
        update(GameScreen.deltaTime);
    }

    // true once a counted animation has played to its end
    boolean isFinished() {
        return loops == 0;
    }

    void draw() {
        if (animation >= 0 && sprite != null) {
            sprite.drawAnimationFrame(GameScreen.drawGraphics, animation, frame, x, y, 0, 0, 0);
        }
    }

    // ---------------------------------------------------------------- the scene's back buffer
    // Up to 5 tile layers of a level are drawn, bottom one first, into one back buffer of the
    // screen's size, each at the camera position it was last moved to; the level's objects are drawn
    // into it too, and each frame it is copied to the screen. A layer (pack "/4"): info = u16 columns,
    // u16 rows; data = one byte a cell, the tile (a module of the layer's tile set, 255 = none); its
    // 4 flag bytes are not used. buffers, surfaces and backBuffers are one array, [0][0] the buffer;
    // layerBounds and layerRects too: per layer {0, 0, columns, rows, 0, width, height}.
    static Image[][] buffers;
    static Image[][] surfaces;
    static Image[][] backBuffers;
    static int[][] layerBounds;
    static int[][] layerRects;
    static Image[][] tileImages;
    private static byte[][] cells;
    private static int[] originX;
    private static int[] originY;
    private static int tileWidth;
    private static int tileHeight;
    private static Graphics buffer;

    // the screen size and the size of a tile
    static void initRenderer(int width, int height, int tileW, int tileH) {
        // The back buffer is kept while the screen size is the same; only a new size makes a new
        // image.
        if (buffers == null || buffers[0][0].getWidth() != width || buffers[0][0].getHeight() != height) {
            createBuffer(width, height);
        }
        tileWidth = tileW;
        tileHeight = tileH;
        // The two names are one array, so writing a layer's bounds fills layerRects as well.
        layerBounds = layerRects = new int[5][];
        tileImages = new Image[5][];
        cells = new byte[5][];
        originX = new int[5];
        originY = new int[5];
    }

    // a screen with no tile layers (the mini-game): the buffer alone, no layer of an earlier level left
    static void createBuffer(int width, int height) {
        Image image = Image.createImage(width, height);
        // All three names share one array; [0][0] is the single back buffer image.
        buffers = surfaces = backBuffers = new Image[][] {{image}};
        buffer = image.getGraphics();
        cells = new byte[5][];
        originX = new int[5];
        originY = new int[5];
    }

    static void fillBuffer(int x, int y, int width, int height, int rgb) {
        buffer.setColor(rgb);
        buffer.fillRect(x, y, width, height);
    }

    static void prepareLayer(int layer, byte[] flags, byte[] info, byte[] data, SpriteSheet tiles) {
        int columns = GameScreen.getShort(info, 0);
        int rows = GameScreen.getShort(info, 2);
        Image[] images = new Image[tiles.moduleCount];
        for (int i = 0; i < images.length; i++) {
            images[i] = tiles.getModuleImage(i);
        }
        tileImages[layer] = images;
        cells[layer] = data;
        layerBounds[layer] = new int[] {0, 0, columns, rows, 0, columns * tileWidth, rows * tileHeight};
        // MIN_VALUE means never positioned, so the first updatePosition always differs and draws
        // the layer. drawObject reads it as x origin 0.
        originX[layer] = Integer.MIN_VALUE;
    }

    // moves a layer to the camera at x, y and draws it again if it moved
    static void updatePosition(int layer, int x, int y) {
        // A layer without cells (not prepared since the last init) is never moved or drawn.
        if (cells[layer] != null && (x != originX[layer] || y != originY[layer])) {
            originX[layer] = x;
            originY[layer] = y;
            drawLayer(layer);
        }
    }

    // draws a whole layer again
    static void drawLayer(int layer) {
        // The visible part of the map is a buffer-sized rectangle at the layer's origin.
        drawLayerArea(layer, originX[layer], originY[layer], buffers[0][0].getWidth(), buffers[0][0].getHeight());
    }

    // draws again the part of a layer in the map rectangle x, y, width, height
    static void drawLayerArea(int layer, int x, int y, int width, int height) {
        byte[] tiles = cells[layer];
        if (tiles == null) {
            return;
        }
        int columns = layerBounds[layer][2];
        int rows = layerBounds[layer][3];
        // The map rectangle in buffer coordinates; the clip keeps the tiles drawn inside it.
        int left = x - originX[layer];
        int top = y - originY[layer];
        buffer.setClip(left, top, width, height);
        // Empty cells (255) draw nothing, so the bottom layer clears its area to black first;
        // upper layers draw over what is below.
        if (layer == 0) {
            buffer.setColor(0);
            buffer.fillRect(left, top, width, height);
        }
        // Last tile column and row touched. With x 40, width 100 and 16-pixel tiles: columns 2 to
        // 139 / 16 = 8.
        int lastColumn = (x + width - 1) / tileWidth;
        int lastRow = (y + height - 1) / tileHeight;
        for (int row = y < 0 ? 0 : y / tileHeight; row <= lastRow && row < rows; row++) {
            for (int column = x < 0 ? 0 : x / tileWidth; column <= lastColumn && column < columns; column++) {
                int tile = tiles[row * columns + column] & 0xff;
                // Cell values past the tile set's module count, 255 included, are skipped.
                if (tile < tileImages[layer].length) {
                    buffer.drawImage(tileImages[layer][tile], column * tileWidth - originX[layer],
                            row * tileHeight - originY[layer], Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // The clip goes back to the whole buffer for the objects drawn after.
        buffer.setClip(0, 0, buffers[0][0].getWidth(), buffers[0][0].getHeight());
    }

    // draws a sheet's frame at the map point x, y into the back buffer
    static void drawObject(SpriteSheet sheet, int frame, int x, int y, int flags, boolean redraw) {
        // Before layer 0 is positioned, or with no layers at all, objects are drawn unshifted.
        int left = originX == null || originX[0] == Integer.MIN_VALUE ? 0 : originX[0];
        int top = originY == null ? 0 : originY[0];
        sheet.drawFrame(buffer, frame, x - left, y - top, flags, 0, 0);
    }

    // copies the back buffer to the screen; a new frame of the scene starts (PauseMenu.flushSprites)
    static void drawImage(Graphics g, int x, int y, int layer) {
        if (g != null && buffers != null) {
            g.drawImage(buffers[0][0], x, y, Graphics.TOP | Graphics.LEFT);
        }
        // A new frame starts once the buffer has been shown, even when nothing was copied.
        GameScreen.frameStarted = 0;
    }

    // draws frame `frame` of a sheet into the back buffer
    static void drawSprite(SpriteSheet sheet, int frame, int x, int y, int flags) {
        sheet.drawFrame(buffer, frame, x, y, flags, 0, 0);
    }
}
