import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Sprite sheet and bitmap font.
 *
 * A sheet has modules (plain rectangles w x h), frames (lists of module placements) and
 * animations (lists of frames with a duration). There is no picture data: the image of a
 * module is built at run time as a light box with a 1-pixel dark border, in the colours of
 * the current palette.
 *
 * Byte format read by load(data, offset), all numbers little-endian:
 *   u16 moduleCount
 *       moduleCount x { u16 width, u16 height }
 *   u16 frameCount
 *       frameCount x { u8 partCount,
 *                      partCount x { u16 module, s16 x, s16 y, u8 flags } }
 *   u16 animCount
 *       animCount x { u8 length,
 *                     length x { u16 frame, u8 duration (ticks), s16 x, s16 y, u8 flags } }
 *   u8  paletteCount (0 = one default palette)
 *       paletteCount x { u32 fill colour 0xRRGGBB, u32 border colour 0xRRGGBB }
 * A part's (x, y) is the top left corner of the (flipped/rotated) module relative to the
 * frame's origin; an animation frame's (x, y) moves the whole frame.
 * Flags, also the "flags" arguments of the draw methods: 1 flip horizontally, 2 flip
 * vertically, 4 rotate 90 degrees clockwise (rotation first, then the flips).
 *
 * As a font, frame k is the glyph of a character: the char map (setCharMap, a short[] from
 * pack "/2" entry 2) gives for char code c the glyph frame map[c], or -1 for a blank of
 * space width. The width of a glyph is the width of its frame.
 * wrapText returns short[] { lineCount, start0, end0, start1, end1, ... } (end exclusive).
 */
final class SpriteSheet {
    // module cache pools (pool 0: sheets holding module images)
    static SpriteSheet[][] pools = new SpriteSheet[][] {new SpriteSheet[300], new SpriteSheet[100]};
    // true: requestModuleImages(pal, first, last, copy) only asks for the images; buildRequestedImages() builds them
    static boolean isLoading;
    // pixel buffers of the effect helpers in GameScreen
    static int canvasWidth = 240;
    static int canvasHeight = 320;
    static int[] pixelBuffer = new int[240 * 320];
    static int[] outputBuffer = new int[240 * 320];

    int moduleCount;
    int frameCount;
    int animCount;
    int paletteCount;
    int[] moduleWidth;
    int[] moduleHeight;
    // per frame: parts as {module, x, y, flags} x n
    short[][] frameParts;
    // per frame bounding box
    int[] frameX;
    int[] frameY;
    int[] frameW;
    int[] frameH;
    // per animation: {frame, duration, x, y, flags} x n
    short[][] animFrames;
    int[] fillColors;
    int[] borderColors;
    // images[palette][module]
    Image[][] images;
    boolean[] wantedPalettes;
    int palette;

    // font
    short[] charMap;
    int[] charWidths;
    int lineHeight;
    int lineSpacing = 2;
    int charSpacing = 1;
    int spaceWidth = 4;

    SpriteSheet() {
    }

    // ---------------------------------------------------------------- loading

    final void load(byte[] data, int offset) {
        int p = offset;
        moduleCount = u16(data, p);
        p += 2;
        moduleWidth = new int[moduleCount];
        moduleHeight = new int[moduleCount];
        for (int i = 0; i < moduleCount; i++) {
            moduleWidth[i] = u16(data, p);
            moduleHeight[i] = u16(data, p + 2);
            p += 4;
        }
        frameCount = u16(data, p);
        p += 2;
        frameParts = new short[frameCount][];
        frameX = new int[frameCount];
        frameY = new int[frameCount];
        frameW = new int[frameCount];
        frameH = new int[frameCount];
        lineHeight = 0;
        for (int f = 0; f < frameCount; f++) {
            int n = data[p++] & 0xff;
            short[] parts = new short[n * 4];
            int minX = 0;
            int minY = 0;
            int maxX = 0;
            int maxY = 0;
            for (int i = 0; i < n; i++) {
                int module = u16(data, p);
                int x = s16(data, p + 2);
                int y = s16(data, p + 4);
                int flags = data[p + 6] & 0xff;
                p += 7;
                parts[i * 4] = (short) module;
                parts[i * 4 + 1] = (short) x;
                parts[i * 4 + 2] = (short) y;
                parts[i * 4 + 3] = (short) flags;
                int w = 0;
                int h = 0;
                // A part whose module index is past the module table counts as a 0 x 0 box at (x,
                // y). It still moves the frame's bounds.
                if (module < moduleCount) {
                    w = moduleWidth[module];
                    h = moduleHeight[module];
                    if ((flags & 4) != 0) {
                        w = moduleHeight[module];
                        h = moduleWidth[module];
                    }
                }
                if (i == 0 || x < minX) {
                    minX = x;
                }
                if (i == 0 || y < minY) {
                    minY = y;
                }
                // The first part sets all four bounds. A frame with no parts keeps a 0 x 0 box at
                // (0, 0).
                if (i == 0 || x + w > maxX) {
                    maxX = x + w;
                }
                if (i == 0 || y + h > maxY) {
                    maxY = y + h;
                }
            }
            frameParts[f] = parts;
            frameX[f] = minX;
            frameY[f] = minY;
            frameW[f] = maxX - minX;
            frameH[f] = maxY - minY;
            // lineHeight is the tallest frame of the whole sheet, since every frame may be a
            // glyph.
            if (frameH[f] > lineHeight) {
                lineHeight = frameH[f];
            }
        }
        animCount = u16(data, p);
        p += 2;
        animFrames = new short[animCount][];
        for (int a = 0; a < animCount; a++) {
            int n = data[p++] & 0xff;
            short[] frames = new short[n * 5];
            for (int i = 0; i < n; i++) {
                frames[i * 5] = (short) u16(data, p);
                frames[i * 5 + 1] = (short) (data[p + 2] & 0xff);
                frames[i * 5 + 2] = (short) s16(data, p + 3);
                frames[i * 5 + 3] = (short) s16(data, p + 5);
                frames[i * 5 + 4] = (short) (data[p + 7] & 0xff);
                p += 8;
            }
            animFrames[a] = frames;
        }
        paletteCount = 0;
        // The palette block is optional. Data that ends right after the animations gets the single
        // default palette.
        if (p < data.length) {
            paletteCount = data[p++] & 0xff;
        }
        if (paletteCount == 0) {
            paletteCount = 1;
            fillColors = new int[] {0xe8e8e8};
            borderColors = new int[] {0x404040};
        } else {
            fillColors = new int[paletteCount];
            borderColors = new int[paletteCount];
            for (int i = 0; i < paletteCount; i++) {
                // Only the low 24 bits are kept, so the top byte of each u32 has no effect on the
                // colour.
                fillColors[i] = s32(data, p) & 0xffffff;
                borderColors[i] = s32(data, p + 4) & 0xffffff;
                p += 8;
            }
        }
        images = new Image[paletteCount][];
        wantedPalettes = new boolean[paletteCount];
        palette = 0;
        // Font metrics follow the tallest frame. For lineHeight 12 this gives a space width of 5
        // and a line spacing of 3.
        spaceWidth = lineHeight / 3 + 1;
        lineSpacing = lineHeight / 6 + 1;
    }

    private static int u16(byte[] data, int p) {
        return data[p] & 0xff | (data[p + 1] & 0xff) << 8;
    }

    private static int s16(byte[] data, int p) {
        // The cast sign-extends, so 0xFFFF reads as -1.
        return (short) u16(data, p);
    }

    private static int s32(byte[] data, int p) {
        return u16(data, p) | u16(data, p + 2) << 16;
    }

    // ---------------------------------------------------------------- module images

    // Builds the image of one module in the current palette.
    final void loadModule(int module) {
        buildModule(palette, module);
    }

    // pal >= 0: build every module image of that palette; pal < 0: drop all module images.
    final void prepareModules(int pal) {
        if (pal < 0) {
            if (images != null) {
                for (int i = 0; i < images.length; i++) {
                    // Only the per-palette arrays are dropped. images itself stays, so buildModule
                    // can rebuild them on demand later.
                    images[i] = null;
                }
            }
            return;
        }
        requestModuleImages(pal, 0, -1, -1);
        buildRequestedImages();
    }

    // Asks for the images of modules first..last (last -1: to the end) in palette pal.
    // copyFrom >= 0 shares the images already built for that palette instead.
    // Built at once unless isLoading is set; then buildRequestedImages() builds them.
    final void requestModuleImages(int pal, int first, int last, int copyFrom) {
        if (images == null || pal < 0 || pal >= paletteCount) {
            return;
        }
        if (copyFrom >= 0 && copyFrom < paletteCount && copyFrom != pal && images[copyFrom] != null) {
            // Both palettes now hold the same array, so a module built later in either one is
            // visible in the other.
            images[pal] = images[copyFrom];
            return;
        }
        if (last < 0 || last >= moduleCount) {
            last = moduleCount - 1;
        }
        // While loading, only the palette is marked. first and last are not kept, and
        // buildRequestedImages later builds every module of that palette.
        if (isLoading) {
            wantedPalettes[pal] = true;
            return;
        }
        for (int m = first < 0 ? 0 : first; m <= last; m++) {
            buildModule(pal, m);
        }
    }

    // Builds the images asked for while isLoading was set.
    final void buildRequestedImages() {
        if (wantedPalettes == null) {
            return;
        }
        for (int pal = 0; pal < paletteCount; pal++) {
            if (wantedPalettes[pal]) {
                wantedPalettes[pal] = false;
                for (int m = 0; m < moduleCount; m++) {
                    buildModule(pal, m);
                }
            }
        }
    }

    // Frees the module images and leaves the cache pools.
    final void unload() {
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
        }
        // Every slot holding this sheet is cleared in every pool, not just the first one found.
        for (int k = 0; k < pools.length; k++) {
            SpriteSheet[] pool = pools[k];
            for (int i = 0; pool != null && i < pool.length; i++) {
                if (pool[i] == this) {
                    pool[i] = null;
                }
            }
        }
    }

    final int lastFrame() {
        return frameCount - 1;
    }

    final Image getModuleImage(int module) {
        if (module < 0 || module >= moduleCount) {
            return null;
        }
        int pal = palette >= 0 && palette < paletteCount ? palette : 0;
        buildModule(pal, module);
        return images[pal][module];
    }

    private void buildModule(int pal, int module) {
        if (images == null || module < 0 || module >= moduleCount) {
            return;
        }
        // An out-of-range palette falls back to palette 0 instead of failing.
        if (pal < 0 || pal >= paletteCount) {
            pal = 0;
        }
        if (images[pal] == null) {
            images[pal] = new Image[moduleCount];
        }
        // Each image is built once per palette. Later calls only reuse it.
        if (images[pal][module] != null) {
            return;
        }
        int w = moduleWidth[module];
        int h = moduleHeight[module];
        // A module with a zero side never gets an image, and drawFrame skips it.
        if (w <= 0 || h <= 0) {
            return;
        }
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(fillColors[pal]);
        g.fillRect(0, 0, w, h);
        g.setColor(borderColors[pal]);
        g.drawRect(0, 0, w - 1, h - 1);
        images[pal][module] = image;
        // The sheet is recorded in pool 0 at most once. When the pool has no free slot, it is not
        // recorded.
        addToPool(0);
    }

    private void addToPool(int k) {
        SpriteSheet[] pool = pools[k];
        if (pool == null) {
            return;
        }
        int free = -1;
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] == this) {
                return;
            }
            if (free < 0 && pool[i] == null) {
                free = i;
            }
        }
        if (free >= 0) {
            pool[free] = this;
        }
    }

    static void initCache() {
        pools = new SpriteSheet[2][];
        pools[0] = new SpriteSheet[300];
        pools[1] = new SpriteSheet[100];
    }

    // Resizes cache pool k to size entries, keeping the sheets it holds.
    static void setCacheSize(int k, int size) {
        if (k < 0 || k >= pools.length || size < 0) {
            return;
        }
        SpriteSheet[] old = pools[k];
        SpriteSheet[] pool = new SpriteSheet[size];
        int n = 0;
        // Held sheets are packed to the front in their old order. Those beyond size drop out of
        // the pool.
        for (int i = 0; old != null && i < old.length && n < size; i++) {
            if (old[i] != null) {
                pool[n++] = old[i];
            }
        }
        pools[k] = pool;
    }

    // Forgets which sheets the pools hold (the sheets keep their images).
    static void clearCache() {
        for (int k = 0; k < pools.length; k++) {
            SpriteSheet[] pool = pools[k];
            for (int i = 0; pool != null && i < pool.length; i++) {
                pool[i] = null;
            }
        }
    }

    // ---------------------------------------------------------------- palettes

    final void setPalette(int pal) {
        palette = pal;
    }

    final int getPalette() {
        return palette;
    }

    // ---------------------------------------------------------------- queries

    private boolean isFrame(int frame) {
        return frameParts != null && frame >= 0 && frame < frameCount;
    }

    final int getX(int frame) {
        return isFrame(frame) ? frameX[frame] : 0;
    }

    final int getY(int frame) {
        return isFrame(frame) ? frameY[frame] : 0;
    }

    final int getWidth(int frame) {
        return isFrame(frame) ? frameW[frame] : 0;
    }

    final int getHeight(int frame) {
        return isFrame(frame) ? frameH[frame] : 0;
    }

    // Module sizes (tile size of a tile set).
    final int getModuleWidth(int module) {
        return module >= 0 && module < moduleCount ? moduleWidth[module] : 0;
    }

    final int getModuleHeight(int module) {
        return module >= 0 && module < moduleCount ? moduleHeight[module] : 0;
    }

    // Animation ids may carry the layout bits 0x600; they are ignored.
    private short[] anim(int anim) {
        // For example, 0x203 and 3 name the same animation.
        anim &= ~0x600;
        if (animFrames == null || anim < 0 || anim >= animCount) {
            return null;
        }
        return animFrames[anim];
    }

    final int getFrameCount(int anim) {
        short[] frames = anim(anim);
        // A missing or empty animation counts as one frame, so callers that take a frame count
        // modulo or loop over it never see 0.
        return frames == null || frames.length == 0 ? 1 : frames.length / 5;
    }

    // Duration of an animation frame in ticks (at least 1).
    final int getFrameDuration(int anim, int frame) {
        short[] frames = anim(anim);
        if (frames == null || frames.length == 0) {
            return 1;
        }
        int i = aframe(frames, frame);
        return frames[i * 5 + 1] > 0 ? frames[i * 5 + 1] : 1;
    }

    final int getFrameOffsetX(int anim, int frame) {
        short[] frames = anim(anim);
        return frames == null || frames.length == 0 ? 0 : frames[aframe(frames, frame) * 5 + 2];
    }

    final int getFrameOffsetY(int anim, int frame) {
        short[] frames = anim(anim);
        return frames == null || frames.length == 0 ? 0 : frames[aframe(frames, frame) * 5 + 3];
    }

    private static int aframe(short[] frames, int frame) {
        int n = frames.length / 5;
        // Frame numbers wrap in both directions. With 4 frames, frame 5 gives 1 and frame -1 gives
        // 3.
        frame %= n;
        return frame < 0 ? frame + n : frame;
    }

    // ---------------------------------------------------------------- drawing

    // Flags 1/2/4 as a matrix {a, b, c, d}: x' = a*x + b*y, y' = c*x + d*y.
    private static int[] matrix(int flags) {
        // Rotation is set first and the flips then negate whole rows, so a flip applies to the
        // rotated result. With flag 4 a point (1, 0) goes to (0, 1): on screen, right turns into
        // down.
        int a = 1;
        int b = 0;
        int c = 0;
        int d = 1;
        if ((flags & 4) != 0) {
            a = 0;
            b = -1;
            c = 1;
            d = 0;
        }
        if ((flags & 1) != 0) {
            a = -a;
            b = -b;
        }
        if ((flags & 2) != 0) {
            c = -c;
            d = -d;
        }
        return new int[] {a, b, c, d};
    }

    private static int[] multiply(int[] m, int[] n) {
        // This is m * n, so n is the transform applied first.
        return new int[] {m[0] * n[0] + m[1] * n[2], m[0] * n[1] + m[1] * n[3],
                m[2] * n[0] + m[3] * n[2], m[2] * n[1] + m[3] * n[3]};
    }

    // The javax.microedition.lcdui.game.Sprite transform of a matrix.
    private static int transform(int[] m) {
        if (m[0] == 1 && m[3] == 1) {
            return 0; // TRANS_NONE
        }
        if (m[0] == -1 && m[3] == 1) {
            return 2; // TRANS_MIRROR
        }
        if (m[0] == 1 && m[3] == -1) {
            return 1; // TRANS_MIRROR_ROT180
        }
        if (m[0] == -1 && m[3] == -1) {
            return 3; // TRANS_ROT180
        }
        if (m[1] == -1 && m[2] == 1) {
            return 5; // TRANS_ROT90
        }
        if (m[1] == 1 && m[2] == -1) {
            return 6; // TRANS_ROT270
        }
        if (m[1] == -1 && m[2] == -1) {
            return 7; // TRANS_MIRROR_ROT90
        }
        return 4; // TRANS_MIRROR_ROT270
    }

    // Draws a frame with its origin at (x - hx, y - hy).
    final void drawFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        drawFrame(g, frame, x - hx, y - hy, matrix(flags));
    }

    final void drawFrame(Graphics g, int frame, int x, int y) {
        drawFrame(g, frame, x, y, 0, 0, 0);
    }

    private void drawFrame(Graphics g, int frame, int x, int y, int[] m) {
        if (g == null || !isFrame(frame)) {
            return;
        }
        int pal = palette >= 0 && palette < paletteCount ? palette : 0;
        short[] parts = frameParts[frame];
        for (int i = 0; i < parts.length; i += 4) {
            int module = parts[i];
            if (module < 0 || module >= moduleCount) {
                continue;
            }
            buildModule(pal, module);
            Image image = images[pal] == null ? null : images[pal][module];
            if (image == null) {
                continue;
            }
            int w = moduleWidth[module];
            int h = moduleHeight[module];
            int flags = parts[i + 3];
            int pw = (flags & 4) != 0 ? h : w;
            int ph = (flags & 4) != 0 ? w : h;
            int x1 = parts[i + 1];
            int y1 = parts[i + 2];
            int x2 = x1 + pw;
            int y2 = y1 + ph;
            // The part's rectangle is mapped through m corner by corner, and the smaller of the
            // two mapped corners becomes the top left for drawRegion. For example, a 3-wide part
            // at x1 = 2 under a horizontal flip maps to -2 and -5, so it is drawn from x - 5.
            int ax = m[0] * x1 + m[1] * y1;
            int bx = m[0] * x2 + m[1] * y2;
            int ay = m[2] * x1 + m[3] * y1;
            int by = m[2] * x2 + m[3] * y2;
            // The part's own flags are applied first, then the frame's m. The product is turned
            // into one Sprite transform so a single drawRegion call draws the module.
            g.drawRegion(image, 0, 0, w, h, transform(multiply(m, matrix(flags))),
                    x + (ax < bx ? ax : bx), y + (ay < by ? ay : by), Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draws frame `frame` of animation `anim` at (x - hx, y - hy).
    final void drawAnimationFrame(Graphics g, int anim, int frame, int x, int y, int flags, int hx, int hy) {
        short[] frames = anim(anim);
        if (frames == null || frames.length == 0) {
            return;
        }
        int i = aframe(frames, frame) * 5;
        int[] m = matrix(flags);
        int ox = frames[i + 2];
        int oy = frames[i + 3];
        // The animation frame's offset goes through the caller's flags too, so the offset mirrors
        // along with the sprite. The frame's own flags are then composed under them.
        drawFrame(g, frames[i], x - hx + m[0] * ox + m[1] * oy, y - hy + m[2] * ox + m[3] * oy,
                multiply(m, matrix(frames[i + 4])));
    }

    // ---------------------------------------------------------------- pixel buffers

    // A buffer of at least the screen's size that is not `other`.
    static int[] getPixelBuffer(int[] other) {
        return other == pixelBuffer ? outputBuffer : pixelBuffer;
    }

    // The buffer to write the result of an effect on `pixels` into.
    static int[] getOutputBuffer(int[] pixels) {
        return pixels == outputBuffer ? pixelBuffer : outputBuffer;
    }

    // Flips/rotates pixels (flags 1/2/4). width and height are those of the result (the
    // source is height x width when bit 4 is set). Writes into out, or into a shared
    // buffer that is not the source when out is null; returns the buffer written.
    static int[] transformPixels(int[] pixels, int width, int height, int flags, int[] out) {
        int size = width * height;
        // Without a usable out, the result goes to whichever shared buffer is not the source,
        // grown if too small. The returned buffer may be longer than width * height.
        if (out == null || out == pixels || out.length < size) {
            if (pixels == pixelBuffer) {
                if (outputBuffer.length < size) {
                    outputBuffer = new int[size];
                }
                out = outputBuffer;
            } else {
                if (pixelBuffer.length < size) {
                    pixelBuffer = new int[size];
                }
                out = pixelBuffer;
            }
        }
        int sourceHeight = (flags & 4) != 0 ? width : height;
        int sourceWidth = (flags & 4) != 0 ? height : width;
        int i = 0;
        for (int oy = 0; oy < height; oy++) {
            for (int ox = 0; ox < width; ox++) {
                int x = (flags & 1) != 0 ? width - 1 - ox : ox;
                int y = (flags & 2) != 0 ? height - 1 - oy : oy;
                int sx = x;
                int sy = y;
                // The flips are applied in result coordinates. The rotation then maps back into
                // the height x width source.
                if ((flags & 4) != 0) {
                    sx = y;
                    sy = sourceHeight - 1 - x;
                }
                out[i++] = pixels[sy * sourceWidth + sx];
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- font

    // Sets the char map: glyph frame of char code c = map[c], -1 = blank.
    final void setCharMap(short[] map) {
        charMap = map;
        charWidths = null;
    }

    // Uses the char map of another font (same glyph numbering).
    final void shareCharMap(SpriteSheet font) {
        if (font != null) {
            charMap = font.charMap;
            charWidths = null;
        }
    }

    // Precomputes the advance of every mapped char.
    final void cacheCharWidths() {
        if (charMap == null) {
            return;
        }
        int[] widths = new int[charMap.length];
        for (int c = 0; c < widths.length; c++) {
            // The cache holds charSpacing and spaceWidth as they are now. setCharMap and
            // shareCharMap clear it, so it must be rebuilt after either call.
            widths[c] = glyphAdvance(glyph((char) c));
        }
        charWidths = widths;
    }

    // Text starts in palette 0 (the text colour state).
    final void resetTextState() {
        palette = 0;
    }

    final int getLineHeight() {
        return lineHeight;
    }

    final int getLineSpacing() {
        return lineSpacing;
    }

    private int glyph(char c) {
        // Spaces and control characters always draw as blanks of spaceWidth.
        if (c <= ' ') {
            return -1;
        }
        if (charMap == null) {
            // With no char map, code c uses frame (c - 33) modulo frameCount, so '!' is frame 0.
            return frameCount > 0 ? (c - 33) % frameCount : -1;
        }
        if (c >= charMap.length) {
            // Codes past the end of the map draw as '?'. If '?' is not mapped either, they draw as
            // a blank.
            c = '?';
            if (c >= charMap.length) {
                return -1;
            }
        }
        return charMap[c];
    }

    private int glyphAdvance(int glyph) {
        // A map entry that is not a frame, such as -1, advances by spaceWidth.
        return isFrame(glyph) ? frameW[glyph] + charSpacing : spaceWidth;
    }

    final int getCharWidth(char c) {
        if (charWidths != null && c < charWidths.length) {
            return charWidths[c];
        }
        return glyphAdvance(glyph(c));
    }

    private int textWidth(String text, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += getCharWidth(text.charAt(i));
        }
        return w;
    }

    // Breaks text into lines no wider than width, at spaces (or anywhere if breakAnywhere),
    // and at '\n'. Returns {lineCount, start0, end0, start1, end1, ...}.
    final short[] wrapText(String text, int width, boolean breakAnywhere) {
        if (text == null) {
            text = "";
        }
        int length = text.length();
        // There can be at most one line per character plus one, so the array never overflows.
        // Empty text gives {1, 0, 0}, and a trailing '\n' adds an empty last line.
        short[] lines = new short[1 + 2 * (length + 1)];
        int count = 0;
        int start = 0;
        int lineWidth = 0;
        int lastSpace = -1;
        int i = 0;
        while (i < length) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines[1 + 2 * count] = (short) start;
                lines[2 + 2 * count] = (short) i;
                count++;
                start = i + 1;
                lineWidth = 0;
                lastSpace = -1;
                i++;
                continue;
            }
            int w = getCharWidth(c);
            if (c == ' ') {
                lastSpace = i;
            }
            // A character that would overflow starts a new line, except when it is the first one
            // on the line (a glyph wider than width still gets a line of its own) or a space
            // (spaces may hang past the edge).
            if (lineWidth + w > width && i > start && c != ' ') {
                int end = i;
                int next = i;
                // A break falls at the last space only when that space lies after the line start.
                // The space itself belongs to neither line.
                if (!breakAnywhere && lastSpace > start) {
                    end = lastSpace;
                    next = lastSpace + 1;
                }
                lines[1 + 2 * count] = (short) start;
                lines[2 + 2 * count] = (short) end;
                count++;
                start = next;
                lastSpace = -1;
                // i is not advanced, so the overflowing character is tested again on the new line.
                // The width is recounted for the characters carried over from the last space.
                lineWidth = textWidth(text, start, i);
                continue;
            }
            lineWidth += w;
            i++;
        }
        lines[1 + 2 * count] = (short) start;
        lines[2 + 2 * count] = (short) length;
        count++;
        lines[0] = (short) count;
        return lines;
    }

    // Draws lines first..first+count-1 (count -1: all) of a wrapped text. maxChars >= 0 draws
    // only that many characters. The anchor places the block of lines (Graphics anchors).
    final void drawWrappedText(Graphics g, String text, short[] lines, int x, int y, int first, int count,
            int anchor, int maxChars, boolean unused) {
        if (g == null || text == null || lines == null) {
            return;
        }
        int total = lines[0];
        if (first < 0) {
            first = 0;
        }
        if (count < 0 || first + count > total) {
            count = total - first;
        }
        if (count <= 0) {
            return;
        }
        int pitch = lineHeight + lineSpacing;
        // The spacing after the last line is not part of the block. For 3 lines of height 12 with
        // spacing 3, that is 3 * 15 - 3 = 42, and VCENTER moves up by 21.
        int blockHeight = count * pitch - lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= blockHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= blockHeight;
        }
        // maxChars is a budget shared by all drawn lines. '\n' and spaces dropped at breaks do not
        // count against it. Once it is spent, no further lines are drawn.
        int left = maxChars < 0 ? Integer.MAX_VALUE : maxChars;
        for (int i = first; i < first + count && left > 0; i++) {
            int start = lines[1 + 2 * i];
            int end = lines[2 + 2 * i];
            if (end - start > left) {
                end = start + left;
            }
            left -= end - start;
            drawLine(g, text, start, end, x, y, anchor);
            y += pitch;
        }
    }

    // Draws a string ('\n' starts a new line) at the anchor point.
    final void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        // With width Integer.MAX_VALUE, lines break only at '\n'.
        drawWrappedText(g, text, wrapText(text, Integer.MAX_VALUE, false), x, y, 0, -1, anchor, -1, false);
    }

    private void drawLine(Graphics g, String text, int start, int end, int x, int y, int anchor) {
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
            // textWidth includes charSpacing after the last glyph. That spacing is taken off so
            // centred and right-aligned lines sit on the visible ink.
            int w = textWidth(text, start, end) - charSpacing;
            x -= (anchor & Graphics.HCENTER) != 0 ? w >> 1 : w;
        }
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            int glyph = glyph(c);
            if (isFrame(glyph)) {
                // Shifting by the frame's box puts the glyph's top left at the pen position,
                // wherever the frame's origin is.
                drawFrame(g, glyph, x - frameX[glyph], y - frameY[glyph], 0, 0, 0);
            }
            x += getCharWidth(c);
        }
    }
}
