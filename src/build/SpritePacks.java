// Build tool, not game code: writes the sprite packs "/1" (66 sheets), "/2" (2 fonts + char map)
// and "/7" (3 system sheets) from the readable sources sprites.txt and fonts.txt.
// The sheet byte format is the one SpriteSheet.load reads (see the comment at the top of SpriteSheet.java).
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

final class SpritePacks {
    private SpritePacks() {}

    /**
     * Parses sprites.txt as a stream. "pack /1" or "pack /7" picks the target array, "sheet" opens
     * a block with its ids, and any other line is appended to the open block.
     */
    static void write(File src, File out) throws IOException {
        List<String> lines = Files.readAllLines(new File(src, "sprites.txt").toPath(), StandardCharsets.UTF_8);
        // The pack sizes are fixed. check() later requires every one of the 66 and 3 slots to be
        // filled.
        byte[][] sheets = new byte[66][];
        byte[][] system = new byte[3][];
        byte[][] target = null;
        List<int[]> ids = new ArrayList<>();
        StringBuilder block = null;
        int lineNo = 0;
        for (String raw : lines) {
            lineNo++;
            String line = strip(raw);
            if (line.isEmpty()) {
                continue;
            }
            String[] w = line.split("\\s+");
            if (w[0].equals("pack") || w[0].equals("sheet")) {
                // The open block must be flushed into the target it was read for, before the pack
                // line below switches target. Reordering would put the last sheet of "/1" into
                // "/7".
                flush(target, ids, block);
                block = null;
                ids.clear();
            }
            if (w[0].equals("pack")) {
                if (w[1].equals("/1")) {
                    target = sheets;
                } else if (w[1].equals("/7")) {
                    target = system;
                } else {
                    throw new IOException("sprites.txt:" + lineNo + ": unknown pack " + w[1]);
                }
            } else if (w[0].equals("sheet")) {
                if (target == null) {
                    throw new IOException("sprites.txt:" + lineNo + ": sheet before pack");
                }
                // An id list like "3,5-7" becomes the ranges {3,3} and {5,7}. All four ids then
                // receive the same byte array.
                for (String part : w[1].split(",")) {
                    int dash = part.indexOf('-');
                    int a = Integer.parseInt(dash < 0 ? part : part.substring(0, dash));
                    int b = dash < 0 ? a : Integer.parseInt(part.substring(dash + 1));
                    ids.add(new int[] {a, b});
                }
                block = new StringBuilder();
            } else {
                // A content line right after a pack line also fails here, because the pack line
                // cleared block.
                if (block == null) {
                    throw new IOException("sprites.txt:" + lineNo + ": " + w[0] + " outside a sheet");
                }
                block.append(line).append('\n');
            }
        }
        // Flushes the final block, which no later pack or sheet line triggers.
        flush(target, ids, block);
        check("/1", sheets);
        check("/7", system);
        // The two-argument write gives every entry format byte 0.
        PackWriter.write(out, "1", sheets);
        PackWriter.write(out, "7", system);
        PackWriter.write(out, "2", fonts(new File(src, "fonts.txt")));
    }

    /**
     * Builds the sheet bytes once for the whole block. An id named by a later sheet block is
     * overwritten by that block.
     */
    private static void flush(byte[][] target, List<int[]> ids, StringBuilder block) throws IOException {
        if (block == null) {
            return;
        }
        byte[] sheet = sheet(block.toString());
        for (int[] range : ids) {
            for (int id = range[0]; id <= range[1]; id++) {
                target[id] = sheet;
            }
        }
    }

    /**
     * Reports the first empty slot, so a pack is written only when every id has a sheet.
     */
    private static void check(String pack, byte[][] entries) throws IOException {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] == null) {
                throw new IOException("sprites.txt: pack " + pack + " has no sheet " + i);
            }
        }
    }

    /**
     * Everything from the first '#' on is removed, so sheet data cannot contain '#'.
     */
    private static String strip(String line) {
        int hash = line.indexOf('#');
        return (hash < 0 ? line : line.substring(0, hash)).trim();
    }

    // One sheet from the lines of a sheet block (syntax in sprites.txt). Usable by other packs
    // that hold sheets (e.g. the tile sets of "/4").
    static byte[] sheet(String spec) throws IOException {
        // Modules, frames and animations are numbered by their position in these lists, in
        // declaration order. References are checked only after the whole block is read, so a frame
        // may name a module declared further down.
        List<int[]> modules = new ArrayList<>();
        List<int[]> frames = new ArrayList<>();
        List<int[]> anims = new ArrayList<>();
        List<int[]> palettes = new ArrayList<>();
        for (String raw : spec.split("\n")) {
            String line = strip(raw);
            if (line.isEmpty()) {
                continue;
            }
            String[] w = line.split("\\s+");
            switch (w[0]) {
                case "module": {
                    // "module W H N" adds N identical W x H modules; N defaults to 1.
                    int count = w.length > 3 ? num(w[3]) : 1;
                    for (int i = 0; i < count; i++) {
                        modules.add(new int[] {num(w[1]), num(w[2])});
                    }
                    break;
                }
                case "frame": {
                    List<Integer> parts = new ArrayList<>();
                    // Dropping "frame" leaves parts split by '|', each "module x y [flag]". "frame
                    // 0 0 0 | 1 4 -2 1" gives {0,0,0,0,1,4,-2,1}.
                    for (String p : line.substring(5).split("\\|")) {
                        String[] v = p.trim().split("\\s+");
                        parts.add(num(v[0]));
                        parts.add(num(v[1]));
                        parts.add(num(v[2]));
                        parts.add(v.length > 3 ? num(v[3]) : 0);
                    }
                    frames.add(toArray(parts));
                    break;
                }
                case "anim": {
                    List<Integer> steps = new ArrayList<>();
                    for (int i = 1; i < w.length; i++) {
                        // Each step is "frame:duration[:a:b:c]", padded with zeros to five ints:
                        // "2:5" gives {2,5,0,0,0}.
                        String[] v = w[i].split(":");
                        steps.add(num(v[0]));
                        steps.add(num(v[1]));
                        steps.add(v.length > 2 ? num(v[2]) : 0);
                        steps.add(v.length > 3 ? num(v[3]) : 0);
                        steps.add(v.length > 4 ? num(v[4]) : 0);
                    }
                    anims.add(toArray(steps));
                    break;
                }
                // "boxes N W H anchor" adds N modules and N frames, each frame drawing its own new
                // module. The offsets depend on the anchor: for W 10, H 7, "c" gives x -5, y -3
                // (the division truncates), and "bc" gives x -5, y -7.
                case "boxes": {
                    int count = num(w[1]);
                    int bw = num(w[2]);
                    int bh = num(w[3]);
                    int x;
                    int y;
                    switch (w[4]) {
                        case "tl": x = 0; y = 0; break;
                        case "c": x = -(bw / 2); y = -(bh / 2); break;
                        case "bc": x = -(bw / 2); y = -bh; break;
                        default: throw new IOException("unknown anchor " + w[4]);
                    }
                    for (int i = 0; i < count; i++) {
                        modules.add(new int[] {bw, bh});
                        frames.add(new int[] {modules.size() - 1, x, y, 0});
                    }
                    break;
                }
                case "anims": {
                    int count = num(w[1]);
                    int length = num(w[2]);
                    int duration = num(w[3]);
                    for (int a = 0; a < count; a++) {
                        int[] steps = new int[length * 5];
                        for (int k = 0; k < length; k++) {
                            // Animation a cycles through the frames declared above this line,
                            // starting at frame a and wrapping. With 4 frames, "anims 4 2 D" makes
                            // animation 3 show frames 3 then 0. At least one frame must precede
                            // the line.
                            steps[k * 5] = (a + k) % frames.size();
                            steps[k * 5 + 1] = duration;
                        }
                        anims.add(steps);
                    }
                    break;
                }
                case "palette":
                    // Each hex value must fit a signed int (at most 7FFFFFFF); otherwise parseInt
                    // throws.
                    palettes.add(new int[] {Integer.parseInt(w[1], 16), Integer.parseInt(w[2], 16)});
                    break;
                default:
                    throw new IOException("unknown sprite line: " + line);
            }
        }
        // All multi-byte values are little-endian through PackWriter. The order is the module
        // list, then the frames (a one-byte part count, then per part u16 module, x, y and a flag
        // byte), then the animations (a one-byte step count, then per step u16 frame, a byte, two
        // u16 values and a byte), then a one-byte palette count with two u32 values each.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PackWriter.putShort(out, modules.size());
        for (int[] m : modules) {
            PackWriter.putShort(out, m[0]);
            PackWriter.putShort(out, m[1]);
        }
        PackWriter.putShort(out, frames.size());
        for (int[] f : frames) {
            out.write(f.length / 4);
            for (int i = 0; i < f.length; i += 4) {
                if (f[i] < 0 || f[i] >= modules.size()) {
                    throw new IOException("frame uses missing module " + f[i]);
                }
                PackWriter.putShort(out, f[i]);
                // Negative offsets survive as 16-bit two's complement: -5 is written FB FF.
                PackWriter.putShort(out, f[i + 1]);
                PackWriter.putShort(out, f[i + 2]);
                out.write(f[i + 3]);
            }
        }
        PackWriter.putShort(out, anims.size());
        for (int[] a : anims) {
            out.write(a.length / 5);
            for (int i = 0; i < a.length; i += 5) {
                // Frame indices are checked against the final frame count, including frames added
                // by "boxes".
                if (a[i] < 0 || a[i] >= frames.size()) {
                    throw new IOException("animation uses missing frame " + a[i]);
                }
                PackWriter.putShort(out, a[i]);
                out.write(a[i + 1]);
                PackWriter.putShort(out, a[i + 2]);
                PackWriter.putShort(out, a[i + 3]);
                out.write(a[i + 4]);
            }
        }
        out.write(palettes.size());
        for (int[] p : palettes) {
            PackWriter.putInt(out, p[0]);
            PackWriter.putInt(out, p[1]);
        }
        return out.toByteArray();
    }

    private static int num(String s) {
        return Integer.parseInt(s);
    }

    private static int[] toArray(List<Integer> list) {
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = list.get(i);
        }
        return a;
    }

    // "/2": entry 0 and 1 the font sheets, entry 2 the char map (serialized short[]).
    private static byte[][] fonts(File file) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        StringBuilder chars = new StringBuilder();
        byte[][] entries = new byte[3][];
        // -1 means no font is open yet, so the first "font" line has nothing to finish.
        int entry = -1;
        int height = 0;
        int[] widths = null;
        StringBuilder palettes = new StringBuilder();
        for (String raw : lines) {
            String line = raw.trim();
            // Only lines that start with '#' are comments here, so '#' may still appear inside a
            // chars line.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String key = space < 0 ? line : line.substring(0, space);
            String rest = space < 0 ? "" : line.substring(space + 1).trim();
            switch (key) {
                case "chars":
                    // Spaces are only separators, so a space itself can never be a glyph.
                    chars.append(rest.replace(" ", ""));
                    break;
                case "font":
                    if (entry >= 0) {
                        // A new "font" line first builds the previous font from the widths and
                        // palettes gathered for it.
                        entries[entry] = font(chars, height, widths, palettes);
                    }
                    String[] v = rest.split("\\s+");
                    entry = num(v[0]);
                    height = num(v[1]);
                    // Widths is sized to the chars read so far. All "chars" lines must therefore
                    // come before the first "font" line, and "default" or "width" lines need a
                    // font line above them.
                    widths = new int[chars.length()];
                    palettes.setLength(0);
                    break;
                case "default":
                    java.util.Arrays.fill(widths, num(rest));
                    break;
                case "width": {
                    // "width 6 i l !" sets width 6 for those three characters, found by their
                    // first position in chars.
                    int sp = rest.indexOf(' ');
                    int width = num(rest.substring(0, sp));
                    for (char c : rest.substring(sp + 1).replace(" ", "").toCharArray()) {
                        int k = chars.indexOf(String.valueOf(c));
                        if (k < 0) {
                            throw new IOException("fonts.txt: width for a char not in chars: " + c);
                        }
                        widths[k] = width;
                    }
                    break;
                }
                case "palette":
                    palettes.append("palette ").append(rest).append('\n');
                    break;
                default:
                    throw new IOException("fonts.txt: unknown line: " + line);
            }
        }
        // Builds the font still open at the end of the file.
        entries[entry] = font(chars, height, widths, palettes);
        if (entries[0] == null || entries[1] == null) {
            throw new IOException("fonts.txt: needs font 0 and font 1");
        }
        // The char map shares one glyph order with both fonts, so frame k in either font is
        // chars[k].
        entries[2] = charMap(chars);
        return entries;
    }

    // Glyph k (frame k) is a box of its width and the font height; one module per width.
    private static byte[] font(CharSequence chars, int height, int[] widths, CharSequence palettes)
            throws IOException {
        // Modules are the distinct widths in first-seen order. Widths {5,3,5} give modules [5,3]
        // and glyph frames using modules 0, 1, 0, all drawn at 0,0.
        StringBuilder spec = new StringBuilder();
        List<Integer> moduleWidths = new ArrayList<>();
        for (int w : widths) {
            // Every char needs a positive width from a "default" or "width" line; a zero left in
            // widths fails here.
            if (w <= 0) {
                throw new IOException("fonts.txt: a char has no width");
            }
            if (!moduleWidths.contains(w)) {
                moduleWidths.add(w);
                spec.append("module ").append(w).append(' ').append(height).append('\n');
            }
        }
        for (int w : widths) {
            spec.append("frame ").append(moduleWidths.indexOf(w)).append(" 0 0\n");
        }
        // The gathered palette lines are parsed by sheet() exactly like those in sprites.txt.
        spec.append(palettes);
        return sheet(spec.toString());
    }

    // short[] map, map[c] = glyph frame of char code c or -1; written as readObject's
    // header 0x19 (short[], u16 count, 2-byte values), u16 count, count x s16.
    private static byte[] charMap(CharSequence chars) {
        // The map covers at least codes 0 to 255 and grows to the highest char code plus one: a
        // char with code 300 makes 301 slots.
        int size = 256;
        for (int i = 0; i < chars.length(); i++) {
            size = Math.max(size, chars.charAt(i) + 1);
        }
        short[] map = new short[size];
        java.util.Arrays.fill(map, (short) -1);
        for (int i = 0; i < chars.length(); i++) {
            // A char listed twice maps to its later position.
            map[chars.charAt(i)] = (short) i;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x19);
        PackWriter.putShort(out, size);
        for (short s : map) {
            // Unmapped codes are written as -1, which is FF FF.
            PackWriter.putShort(out, s);
        }
        return out.toByteArray();
    }
}
