// Build tool, not game code: this part of the level pack "/4" (see LevelPacks), from hidden.txt:
// the tile sets 1-10, the level scripts 11-25, the objects of the levels 33-47 and their tile layers
// 55-156.
//   tile layer: info = u16 columns, u16 rows; data = one byte a cell, the tile (255 = none);
//     flags = 4 bytes, not used (all 0)
//   level script (LevelLoader.loadLevel): u8 N groups, N x { s16 id, u8 count }, then the objects of the
//     groups in order: u8 type (3 a moving sprite, 2 a sprite that jumps from keyframe to keyframe),
//     u8 flags (1 move between keyframes, 2 loop), s16 sheet,
//     s16 K, K x { s16 time (x 100 ms), u8 M, M x { u8 opcode, payload } }; opcodes 41 s16 x, s16 y (the
//     place on the screen), 42 u8 animation
//   objects (read by SpriteLookup.load): u8 count, then count x { u8 group, u8 type, s16 id,
//     s16 x, s16 y, u8 sheet, s16 frame, s16 animation, u8 enabled, u8 n, n x s16 attrs[0..n-1] }
//     groups: 0 the level, 1 a search list, 2 an item to find, 3 an object (collectibles),
//     4 a marker (camera start: type 28) or a level script, 5 a map decoration, 6 a level event
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * fill is the entry point; the other methods each build one kind of entry or record from parsed
 * words, and fill stores them in the shared entries array.
 */
final class HiddenLevels {
    /**
     * Every map must be 12 columns by 16 rows, 192 cells, and the same size goes into each layer's
     * info entry.
     */
    static final int COLUMNS = 12;
    static final int ROWS = 16;

    private HiddenLevels() {}

    static void fill(File src, byte[][] entries) throws IOException {
        List<String> lines = Files.readAllLines(new File(src, "hidden.txt").toPath(), StandardCharsets.UTF_8);
        // The parser keeps one open block of each kind (a tile set's text, a map's cells, a
        // level's objects and path groups), and these locals carry it from line to line.
        Map<String, byte[]> maps = new HashMap<>();
        String[] sheetIds = null;
        StringBuilder sheet = null;
        String mapName = null;
        ByteArrayOutputStream map = null;
        int level = -1;
        int objectsEntry = -1;
        ByteArrayOutputStream objects = null;
        // Objects written so far in the open level; it becomes the leading count byte of the
        // objects entry.
        int count = 0;
        // A LinkedHashMap keeps the group ids in first-seen order, which is the order scriptEntry
        // writes them.
        Map<Integer, List<byte[]>> groups = new LinkedHashMap<>();
        int lineNo = 0;
        for (String raw : lines) {
            lineNo++;
            int hash = raw.indexOf('#');
            // Everything after a # is a comment, wherever it appears on the line.
            String line = (hash < 0 ? raw : raw.substring(0, hash)).trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] w = line.split("\\s+");
            // Only these three words close open blocks; other statements, such as layer, leave
            // them open.
            boolean statement = w[0].equals("tileset") || w[0].equals("map") || w[0].equals("level");
            // Because flushing happens before the switch, a new tileset, map or level line ends
            // whichever blocks are open.
            if (statement && sheet != null) {
                putSheet(entries, sheetIds, sheet);
                sheet = null;
            }
            if (statement && map != null) {
                // A map is stored only when a later tileset, map or level line closes it, so a
                // layer line can use only maps closed above it; a wrong cell count fails here.
                maps.put(mapName, checkMap(map.toByteArray(), mapName));
                map = null;
            }
            if (statement && objects != null) {
                // The objects entry and the script entry of a level are written together when the
                // level closes.
                entries[objectsEntry] = objectEntry(objects, count);
                entries[level] = scriptEntry(groups);
                objects = null;
            }
            try {
                switch (w[0]) {
                    case "tileset":
                        // "tileset 1,2,3" lists entry ids that all receive the same sheet.
                        sheetIds = w[1].split(",");
                        sheet = new StringBuilder();
                        break;
                    case "map":
                        mapName = w[1];
                        map = new ByteArrayOutputStream();
                        break;
                    case "level":
                        // A level line names its script entry in the second word and its objects
                        // entry in the fourth; the third word is not read.
                        level = Integer.parseInt(w[1]);
                        objectsEntry = Integer.parseInt(w[3]);
                        objects = new ByteArrayOutputStream();
                        // A new level starts with no objects and no path groups.
                        count = 0;
                        groups.clear();
                        break;
                    case "layer":
                        // "layer B NAME" fills entries B, B + 1 and B + 2 from the map NAME.
                        layer(entries, Integer.parseInt(w[1]), maps.get(w[2]), w[2]);
                        break;
                    case "time": {
                        // Group 0 object: attrs 12 and 13 take the second and fourth words, 14 is
                        // fixed at 1, and i=v words from the fifth on may set or override any
                        // slot.
                        int[] attrs = new int[18];
                        attrs[12] = Integer.parseInt(w[1]);
                        attrs[13] = Integer.parseInt(w[3]);
                        attrs[14] = 1;
                        setAttrs(attrs, w, 4);
                        object(objects, 0, 0, 0, 0, 0, 0, -1, false, attrs);
                        count++;
                        break;
                    }
                    case "camera":
                        // The camera start is a fixed group-4 object of type 28 with id 99, at the
                        // given x and y.
                        object(objects, 4, 28, 99, Integer.parseInt(w[1]), Integer.parseInt(w[2]), 0, -1, false, new int[0]);
                        count++;
                        break;
                    case "list": {
                        int id = Integer.parseInt(w[1]);
                        // The third word is the sheet of the list's items.
                        int items = Integer.parseInt(w[2]);
                        int[] attrs = new int[18];
                        attrs[13] = 1;
                        int end = w.length;
                        // Trailing i=v words are peeled off from the end, so the places are words
                        // 3 up to end - 1.
                        while (w[end - 1].contains("=")) {
                            end--;
                        }
                        // Set before the item ids, so for each place an item id overwrites any i=v
                        // given for its slot.
                        setAttrs(attrs, w, end);
                        for (int i = 3; i < end; i++) {
                            int[] p = place(w[i]);
                            int[] item = new int[9];
                            item[0] = 1;
                            item[6] = 1;
                            item[8] = -1;
                            // Item k, counting from 1, gets id ID * 10 + k, stored in attrs[k +
                            // 1]; list 4's second place gives item 42 in attrs[3].
                            attrs[i - 1] = id * 10 + i - 2;
                            // Each place becomes an enabled group-2 object of type 30, with its
                            // frame taken from before the @.
                            object(objects, 2, 30, attrs[i - 1], p[1], p[2], items, p[0], true, item);
                            count++;
                        }
                        // the found bits of the list's unused slots are set: all 10 set = the list is done
                        attrs[17] = 0x3ff & -(1 << (end - 3));
                        // With k places, -(1 << k) has bits k and up set and the mask keeps bits
                        // k..9: three places give 0x3f8, ten give 0.
                        object(objects, 1, 1, id, 0, 0, 0, -1, false, attrs);
                        count++;
                        break;
                    }
                    case "collectible": {
                        // "collectible N x,y" gives type 34 + N, id 100 + N, sheet 36 and frame 20
                        // + N, so N = 2 gives type 36, id 102 and frame 22.
                        int n = Integer.parseInt(w[1]);
                        String[] xy = w[2].split(",");
                        int[] attrs = new int[9];
                        attrs[0] = 1;
                        attrs[4] = 4;
                        attrs[8] = -1;
                        object(objects, 3, 34 + n, 100 + n, Integer.parseInt(xy[0]), Integer.parseInt(xy[1]), 36, 20 + n,
                                false, attrs);
                        count++;
                        break;
                    }
                    case "script": {
                        int[] attrs = new int[24];
                        int y = 0;
                        int end = w.length;
                        // An optional trailing y=Y sets the object's y and is cut off before
                        // setAttrs, which would otherwise read "y" as a slot number.
                        if (w[end - 1].startsWith("y=")) {
                            y = Integer.parseInt(w[--end].substring(2));
                        }
                        setAttrs(attrs, Arrays.copyOf(w, end), 3);
                        // The second word is the id and the third the type, the reverse of
                        // object's parameter order.
                        object(objects, 4, Integer.parseInt(w[2]), Integer.parseInt(w[1]), 0, y, 0, -1, false, attrs);
                        count++;
                        break;
                    }
                    case "event": {
                        int[] attrs = new int[3];
                        // "event TYPE i=v...": three attrs, each 0 unless set.
                        setAttrs(attrs, w, 2);
                        object(objects, 6, Integer.parseInt(w[1]), 0, 0, 0, 0, -1, false, attrs);
                        count++;
                        break;
                    }
                    case "path":
                    case "jump": {
                        // One keyframed object for the level script, written "path|jump GROUP
                        // SHEET FLAGS T@x,y...", where jump gives type 2 and path type 3.
                        ByteArrayOutputStream o = new ByteArrayOutputStream();
                        o.write(w[0].equals("jump") ? 2 : 3);
                        o.write(Integer.parseInt(w[3]));
                        PackWriter.putShort(o, Integer.parseInt(w[2]));
                        // K is the number of place words; each gives a keyframe whose time is the
                        // number before the @.
                        PackWriter.putShort(o, w.length - 4);
                        for (int i = 4; i < w.length; i++) {
                            int[] p = place(w[i]);
                            PackWriter.putShort(o, p[0]);
                            // The first keyframe carries two opcodes, the position and animation
                            // 0; later keyframes only set the position.
                            o.write(i == 4 ? 2 : 1);
                            o.write(41);
                            PackWriter.putShort(o, p[1]);
                            PackWriter.putShort(o, p[2]);
                            if (i == 4) {
                                o.write(42);
                                o.write(0);
                            }
                        }
                        // Objects are grouped by the second word, and a group's count in
                        // scriptEntry is the number of lines naming it.
                        groups.computeIfAbsent(Integer.parseInt(w[1]), k -> new ArrayList<>()).add(o.toByteArray());
                        break;
                    }
                    case "decor":
                        // One group-5 object per place word, all sharing the sheet named in the
                        // second word.
                        for (int i = 2; i < w.length; i++) {
                            int[] p = place(w[i]);
                            object(objects, 5, 0, 0, p[1], p[2], Integer.parseInt(w[1]), p[0], false, new int[0]);
                            count++;
                        }
                        break;
                    default:
                        // A line that is not a statement is content of the open block, tile set
                        // text or a map row; outside both it is an error.
                        if (sheet != null) {
                            sheet.append(line).append('\n');
                        } else if (map != null) {
                            for (char c : line.toCharArray()) {
                                // '.' is an empty cell (255), and the digits '0' to '9' give tiles
                                // 0 to 9.
                                map.write(c == '.' ? 255 : c - '0');
                            }
                        } else {
                            throw new IOException("unknown statement");
                        }
                }
            } catch (RuntimeException e) {
                // Runtime failures, such as a bad number, a missing word or an object line with no
                // open level, become IOExceptions tagged with the line number.
                throw new IOException("hidden.txt:" + lineNo + ": " + e, e);
            } catch (IOException e) {
                // Only the message is kept, so the text carries no exception class name, unlike
                // the runtime case.
                throw new IOException("hidden.txt:" + lineNo + ": " + e.getMessage(), e);
            }
        }
        // The end of the file closes a still-open tile set and level the same way a statement
        // would.
        if (sheet != null) {
            putSheet(entries, sheetIds, sheet);
        }
        if (objects != null) {
            entries[objectsEntry] = objectEntry(objects, count);
            entries[level] = scriptEntry(groups);
        }
    }

    // a tile set block's sheet, written to each of its entries
    private static void putSheet(byte[][] entries, String[] sheetIds, StringBuilder sheet) throws IOException {
        // One sheet array is built, and that same array is stored under each listed entry id.
        byte[] bytes = SpritePacks.sheet(sheet.toString());
        for (String id : sheetIds) {
            entries[Integer.parseInt(id)] = bytes;
        }
    }

    // "i=v" words from word first on: attrs[i] = v
    private static void setAttrs(int[] attrs, String[] w, int first) {
        // "12=300" sets attrs[12] = 300; an index past the end of the array throws.
        for (int i = first; i < w.length; i++) {
            String[] kv = w[i].split("=");
            attrs[Integer.parseInt(kv[0])] = Integer.parseInt(kv[1]);
        }
    }

    private static byte[] scriptEntry(Map<Integer, List<byte[]>> groups) {
        // A byte with the number of groups comes first, then each group's id and object count,
        // then all object bodies in the same group order; a level with no paths gives the single
        // byte 0.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(groups.size());
        for (Map.Entry<Integer, List<byte[]>> g : groups.entrySet()) {
            PackWriter.putShort(out, g.getKey());
            out.write(g.getValue().size());
        }
        for (List<byte[]> g : groups.values()) {
            for (byte[] o : g) {
                out.write(o, 0, o.length);
            }
        }
        return out.toByteArray();
    }

    private static byte[] checkMap(byte[] cells, String name) throws IOException {
        // 12 x 16 = 192 cells, one per character of the map rows.
        if (cells.length != COLUMNS * ROWS) {
            throw new IOException("map " + name + " is not " + COLUMNS + " x " + ROWS);
        }
        return cells;
    }

    private static void layer(byte[][] entries, int base, byte[] cells, String name) throws IOException {
        if (cells == null) {
            throw new IOException("no map " + name);
        }
        // A layer takes three entries: base holds columns and rows, base + 1 the map's cells and
        // base + 2 four zero flag bytes, so base 55 fills 55, 56 and 57.
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        PackWriter.putShort(info, COLUMNS);
        PackWriter.putShort(info, ROWS);
        entries[base] = info.toByteArray();
        // The map's own array is stored, so two layers of one map share it.
        entries[base + 1] = cells;
        entries[base + 2] = new byte[4];
    }

    // "frame@x,y"
    private static int[] place(String s) {
        // "12@40,60" gives {12, 40, 60}.
        String[] a = s.split("@");
        String[] xy = a[1].split(",");
        return new int[] {Integer.parseInt(a[0]), Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
    }

    private static void object(ByteArrayOutputStream out, int group, int type, int id, int x, int y, int sheet,
            int frame, boolean enabled, int[] attrs) {
        out.write(group);
        out.write(type);
        PackWriter.putShort(out, id);
        PackWriter.putShort(out, x);
        PackWriter.putShort(out, y);
        out.write(sheet);
        PackWriter.putShort(out, frame);
        // The animation is always written as -1, and attrs.length goes out as a single byte.
        PackWriter.putShort(out, -1);
        out.write(enabled ? 1 : 0);
        out.write(attrs.length);
        for (int a : attrs) {
            PackWriter.putShort(out, a);
        }
    }

    private static byte[] objectEntry(ByteArrayOutputStream objects, int count) {
        // The count byte goes in front of the object records, which is why the count is kept apart
        // while they are written.
        byte[] body = objects.toByteArray();
        byte[] entry = new byte[body.length + 1];
        entry[0] = (byte) count;
        System.arraycopy(body, 0, entry, 1, body.length);
        return entry;
    }
}
