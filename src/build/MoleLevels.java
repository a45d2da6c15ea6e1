// Build tool, not game code: this part of the level pack "/4" (see LevelPacks): the mini-game (state 10).
//   Entries 26, 129, 27, 28, 32: the scene scripts the loading state reads for levelPick 1..5 (and 26 for
//   the others), in LevelLoader.loadLevel's format; the mini-game has no scripted objects: "no groups".
//   Entries 175..184: the tables of mini-game levels 1..10 (GameLogic.loadHoles), 32-bit little-endian values
//   (after the puzzle's entries: 33..47 are the hidden-object levels' objects).
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

final class MoleLevels {
    private MoleLevels() {}

    /**
     * Entries for levelPick 1..5 in order; each gets a script with no groups.
     */
    static final int[] SCRIPTS = {26, 129, 27, 28, 32};
    /**
     * Level n (1..10) is entry 174 + n: 175..184.
     */
    static final int FIRST_TABLE = 175;

    // The keypad points of MiniGame on the 240x320 screen (keys 1, 2, 3, 4, 5, 6, 7, 8, 9): one hole under
    // each, so every key hits a hole. Holes: x, y (the character's centre), unused, size (100 = big: the hole's
    // rim hides 17 px of it, else 6 px).
    static final int[][] HOLES = {
        {48, 80, 0, 75}, {120, 80, 0, 75}, {192, 80, 0, 75},
        {40, 160, 0, 75}, {120, 160, 0, 75}, {192, 160, 0, 75},
        {30, 256, 0, 75}, {120, 256, 0, 75}, {192, 256, 0, 75}};

    // The scene sheet of each level: the sheet the loading state loads for it (levelPick 1..5, else 26).
    static final int[] SCENE_SHEETS = {26, 65, 25, 55, 54, 26, 26, 26, 26, 26};

    // Per level: time limit (ms), points to collect, points of a normal character, points of the other
    // character (hitting it costs a point), chance (%) of the other character, delays (ms) before the next
    // character in wait modes 0, 1, 2, delay (ms) between the characters of a group, shortest and longest
    // time up (ms).
    static final int[][] LEVELS = {
        {60000, 10, 1, -1, 10, 800, 600, 400, 400, 1500, 2500},
        {60000, 12, 1, -1, 15, 700, 550, 400, 400, 1400, 2300},
        {55000, 14, 1, -1, 15, 650, 500, 350, 350, 1300, 2100},
        {55000, 16, 1, -1, 20, 600, 450, 300, 350, 1200, 2000},
        {50000, 18, 1, -1, 20, 550, 400, 300, 300, 1100, 1800},
        {50000, 20, 1, -1, 25, 500, 400, 250, 300, 1000, 1700},
        {45000, 20, 1, -1, 25, 450, 350, 250, 250, 900, 1500},
        {45000, 22, 1, -1, 30, 400, 300, 200, 250, 800, 1400},
        {40000, 22, 1, -1, 30, 400, 300, 200, 200, 700, 1200},
        {40000, 25, 1, -1, 35, 350, 250, 150, 200, 600, 1100}};

    // Groups of characters, per level: from, to (ms of the level's time), how many (-1: no limit), chance per
    // frame (of 10000), kind (0..3: 2..5 characters), order (0 left to right, 1 right to left), flags.
    static final int[][][] GROUPS = {
        {{20000, 50000, 2, 40, 0, 0, 0}},
        {{15000, 50000, 3, 40, 0, 0, 0}, {30000, 50000, 1, 30, 1, 1, 0}},
        {{15000, 50000, 3, 50, 1, 0, 0}},
        {{10000, 50000, 3, 50, 1, 1, 0}, {30000, 50000, 2, 40, 2, 0, 0}},
        {{10000, 45000, 4, 60, 2, 0, 0}},
        {{10000, 45000, 4, 60, 2, 1, 0}, {25000, 45000, 2, 40, 3, 0, 0}},
        {{5000, 40000, -1, 50, 2, 0, 0}},
        {{5000, 40000, -1, 60, 3, 1, 0}},
        {{5000, 35000, -1, 60, 3, 0, 0}, {5000, 35000, -1, 40, 2, 1, 0}},
        {{5000, 35000, -1, 80, 3, 1, 0}}};

    // Wait modes over the level's time: from, to (-1: the end), mode. Mode 0: the next character comes after
    // the last one has gone; 1: once it is hit or hiding; 2: once it is up.
    static final int[][][] WAITS = {
        {{0, -1, 0}},
        {{0, 30000, 0}, {30000, -1, 1}},
        {{0, 20000, 0}, {20000, -1, 1}},
        {{0, 20000, 1}, {20000, -1, 2}},
        {{0, 15000, 1}, {15000, -1, 2}},
        {{0, -1, 1}},
        {{0, 10000, 1}, {10000, -1, 2}},
        {{0, -1, 2}},
        {{0, -1, 2}},
        {{0, -1, 2}}};

    /**
     * One table a level: the LEVELS row (11 ints), hole count and holes (4 each), second-set count
     * 0, piece count and pieces (5 each), then the group and wait tables. Level 1 makes 107 ints,
     * 428 bytes.
     */
    static void fill(File src, byte[][] entries) throws IOException {
        for (int i = 0; i < SCRIPTS.length; i++) {
            // The single byte 0 is "u8 N = 0": no groups, so no objects.
            entries[SCRIPTS[i]] = new byte[] {0};
        }
        // SCENE_SHEETS, GROUPS and WAITS need one row for each LEVELS row.
        for (int level = 0; level < LEVELS.length; level++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < LEVELS[level].length; i++) {
                PackWriter.putInt(out, LEVELS[level][i]);
            }
            PackWriter.putInt(out, HOLES.length);
            for (int i = 0; i < HOLES.length; i++) {
                for (int j = 0; j < 4; j++) {
                    PackWriter.putInt(out, HOLES[i][j]);
                }
            }
            PackWriter.putInt(out, 0); // no holes of the second set (secondHoles)
            // the scene pieces: a hole's rim (kind 1) below each hole, in front of the lower part of its character
            PackWriter.putInt(out, HOLES.length);
            for (int i = 0; i < HOLES.length; i++) {
                // The rim sits 18 px below the hole's centre: the hole at (48, 80) gets its rim at
                // (48, 98), drawn from the level's scene sheet.
                int[] piece = {1, SCENE_SHEETS[level], HOLES[i][0], HOLES[i][1] + 18, 0};
                for (int j = 0; j < piece.length; j++) {
                    PackWriter.putInt(out, piece[j]);
                }
            }
            putTable(out, GROUPS[level]);
            putTable(out, WAITS[level]);
            entries[FIRST_TABLE + level] = out.toByteArray();
        }
    }

    /**
     * Only the row count is written, not the row width: group rows are 7 ints and wait rows 3, so
     * the reader must know which table it reads.
     */
    private static void putTable(ByteArrayOutputStream out, int[][] rows) {
        PackWriter.putInt(out, rows.length);
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < rows[i].length; j++) {
                PackWriter.putInt(out, rows[i][j]);
            }
        }
    }
}
