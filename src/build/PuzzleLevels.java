// Build tool, not game code: this part of the level pack "/4" (see LevelPacks): the train puzzle's
// tile set (entry 0), pieces (GameConstants.PUZZLE_PIECE_ENTRIES) and backgrounds (GameConstants.PUZZLE_LAYER_ENTRIES,
// 157-174), from the readable source puzzle.txt (its format is described there).
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The fill method fills the caller's entries array in place, one slot per level piece list and
 * layer, plus slot 0 for the tile set; it writes no file itself.
 */
final class PuzzleLevels {
    private PuzzleLevels() {}

    /**
     * The index of a cell's first character is the piece kind: 'J' gives 3. '.' (index 0) and any
     * unlisted character (-1) both fail kind > 0, so the cell gets no tile.
     */
    private static final String PIECES = ".|-JL7F";
    private static final int COLUMNS = 8;
    /**
     * Cells are 30 pixels square, so column 2 of row 1 sits at x 60, y 30.
     */
    private static final int CELL = 30;

    static void fill(File src, byte[][] entries) throws IOException {
        List<String> lines = Files.readAllLines(new File(src, "puzzle.txt").toPath(), StandardCharsets.UTF_8);
        StringBuilder tileset = null;
        List<String> level = null;
        // Text after '#' is dropped. Tile set lines are only those between "tileset" and the first
        // "level" line, so a "tileset" line must come before the levels. After that, every line
        // belongs to the level above it.
        for (String raw : lines) {
            int hash = raw.indexOf('#');
            String line = (hash < 0 ? raw : raw.substring(0, hash)).trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("tileset")) {
                tileset = new StringBuilder();
            } else if (line.startsWith("level ")) {
                // On the first level line, level is still null and level() returns at once.
                // Otherwise this emits the level that just ended.
                level(level, entries);
                level = new ArrayList<>();
                level.add(line);
            } else if (level != null) {
                level.add(line);
            } else if (tileset != null) {
                tileset.append(line).append('\n');
            }
        }
        // Emits the last level, which no following "level" line flushes.
        level(level, entries);
        entries[0] = SpritePacks.sheet(tileset.toString());
    }

    // one level: its pieces and its background
    private static void level(List<String> lines, byte[][] entries) throws IOException {
        if (lines == null) {
            return;
        }
        // A header such as "level pieces=P layer=a,b,c" is read by key, so the order of its words
        // is free. layer needs at least three comma-separated entry numbers.
        String[] head = lines.get(0).split("\\s+");
        int pieces = Integer.parseInt(value(head, "pieces"));
        String[] layer = value(head, "layer").split(",");
        ByteArrayOutputStream texts = new ByteArrayOutputStream();
        int textRows = 0;
        List<String[]> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] w = line.split("\\s+");
            // "texts A B C" stores B and C as u16, then A as one byte, in that order.
            if (w[0].equals("texts")) {
                PackWriter.putShort(texts, Integer.parseInt(w[2]));
                PackWriter.putShort(texts, Integer.parseInt(w[3]));
                texts.write(Integer.parseInt(w[1]));
                textRows++;
            } else if (w[0].equals("row") && w.length == COLUMNS + 1) {
                rows.add(w);
            } else {
                throw new IOException("puzzle.txt: " + lines.get(0) + ": bad line " + line);
            }
        }
        List<int[]> tiles = new ArrayList<>();
        List<int[]> marks = new ArrayList<>();
        byte[] ground = new byte[COLUMNS * rows.size()];
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < COLUMNS; c++) {
                String cell = rows.get(r)[c + 1];
                // Every cell needs two characters: the piece, then the mark.
                int kind = PIECES.indexOf(cell.charAt(0));
                int x = c * CELL;
                int y = r * CELL;
                boolean train = "^v<>".indexOf(cell.charAt(1)) >= 0;
                if (kind > 0) {
                    int[] tile = {kind, x, y, 3, -1, kind, 0};
                    // A tile whose cell holds a train mark is inserted at index 0, ahead of all
                    // tiles so far. A later train cell therefore goes in front of an earlier one.
                    tiles.add(train ? 0 : tiles.size(), tile);
                }
                switch (cell.charAt(1)) {
                    case '*': marks.add(new int[] {8, x, y, -1, 53, 0, 0}); break;
                    case '+': marks.add(new int[] {12, x, y, -1, 28, 0, 0}); break;
                    // 'G' also sets this cell's byte in the row-major ground map.
                    case 'G': marks.add(new int[] {14, x, y, -1, 32, 0, 0}); ground[r * COLUMNS + c] = 1; break;
                    case '^': marks.add(new int[] {13, x, y, -1, 32, 13, 1}); break;
                    case 'v': marks.add(new int[] {13, x, y, -1, 32, 9, 0}); break;
                    case '>': marks.add(new int[] {13, x, y, -1, 32, 11, 2}); break;
                    case '<': marks.add(new int[] {13, x, y, -1, 32, 7, 3}); break;
                    case '.': break;
                    default: throw new IOException("puzzle.txt: " + lines.get(0) + ": bad cell " + cell);
                }
            }
        }
        // Marks follow every tile, so the single count written below covers both lists.
        tiles.addAll(marks);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The counts are written as single bytes, keeping only the low 8 bits. The -1 in a record
        // is written as 0xFF.
        out.write(textRows);
        out.write(texts.toByteArray());
        out.write(tiles.size());
        for (int[] p : tiles) {
            out.write(p[0]);
            PackWriter.putShort(out, p[1]);
            PackWriter.putShort(out, p[2]);
            out.write(p[3]);
            out.write(p[4]);
            out.write(p[5]);
            out.write(p[6]);
        }
        entries[pieces] = out.toByteArray();
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        // The layer info entry holds columns and rows as u16: 8 by 10 gives bytes 08 00 0A 00.
        PackWriter.putShort(info, COLUMNS);
        PackWriter.putShort(info, rows.size());
        entries[Integer.parseInt(layer[0])] = info.toByteArray();
        // The second layer entry is always 4 zero bytes.
        entries[Integer.parseInt(layer[1])] = new byte[4];
        entries[Integer.parseInt(layer[2])] = ground;
    }

    private static String value(String[] words, String key) throws IOException {
        for (String w : words) {
            if (w.startsWith(key + "=")) {
                // Returns the text after the first "key=" word: value({"pieces=157"}, "pieces")
                // gives "157".
                return w.substring(key.length() + 1);
            }
        }
        throw new IOException("puzzle.txt: no " + key + " in " + String.join(" ", words));
    }
}
