/*
 * Turns saved progress, held in static GameScreen fields, into byte buffers and back, and moves a
 * one-byte flag record to and from its own record store. initState and initDefaults allocate the
 * arrays at the fixed sizes the formats assume. packState and unpackState map the 390-byte
 * progressBuffer, and packProgress and unpackProgress map the 3768-byte stateBuffer, both through
 * readIntGrid and writeIntGrid. The unpack methods fill arrays that already exist, so initState
 * must run before them. Small lookups for sound priority and world music, and a few screen
 * helpers, share the class.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameSaveManager {

    /**
     * Resets all progress to a new-game state by allocating fresh arrays. These sizes (5 worlds, 5
     * by 5 levels, 4 unlock slots, 10 by 6 records) must stay in step with the fixed offsets in
     * packState and the lengths in packProgress, or sections would overlap.
     */
    public static void initState() {
        initDefaults();
        GameScreen.wasCompleted = false;
        GameScreen.quitRequested = false;
        GameScreen.checkpoint = 0;
        GameScreen.clearedLevels = new boolean[5][5];
        GameScreen.cellDone = new boolean[5][5];
        GameScreen.levelStars = new int[5][5];
        GameScreen.cellTimers = new int[5][5];
        GameScreen.gridA = new int[5][5];
        GameScreen.gridB = new int[5][5];
        GameScreen.revealPending = new boolean[5][5];
        GameScreen.collectiblesFound = new int[5][5];
        GameScreen.collectiblesShown = new int[5][5];
        GameScreen.worldProgress = new int[5];
        for (int slot = 0; slot < GameScreen.worldProgress.length; ++slot) {
            GameScreen.worldProgress[slot] = -1;
        }
        GameScreen.worldProgress[0] = 0;
        GameScreen.visited = new boolean[5][5];
        GameScreen.isReady = false;
        GameScreen.unlockFlags = new boolean[4];
        GameScreen.unlockPending = new boolean[4];
        GameScreen.lastOpenLevel = new int[4];
        GameScreen.levelOpenPending = new boolean[4];
        for (int slot = 0; slot < GameScreen.lastOpenLevel.length; ++slot) {
            GameScreen.lastOpenLevel[slot] = 0;
        }
        GameScreen.recordCounts = new int[10];
        GameScreen.recordTimes = new int[10][6];
        GameScreen.recordMisses = new int[10][6];
        GameScreen.recordScores = new int[10][6];
        GameScreen.hsCount = new int[10];
        GameScreen.hsCollected = new int[10][6];
        GameScreen.hsLives = new int[10][6];
        GameScreen.hsTime = new int[10][6];
        GameScreen.hsScore = new int[10][6];
    }

    // Each section of the 390-byte record starts at a fixed offset.
    public static void packState() {
        // With the sizes from initState and initDefaults, the layout is: 0 version int, 4
        // worldProgress (5 bytes), 9 levelStars (25), 34 slotFlags (5 by 9 = 45), 79 visited (25),
        // 104 wasCompleted, 105 checkpoint, 106 unlockFlags (4), 110 unlockPending (4), 114
        // cellTimers (25), 139 clearedLevels (25), 164 gridA and 264 gridB (25 ints of 4 bytes
        // each), 364 cellDone (25), and 389 a closing byte of 1.
        GameScreen.progressBuffer = new byte[390];
        GameScreen.writeInt(GameScreen.progressBuffer, 0, GameScreen.saveVersion);
        // Each write hands back the offset after what it wrote, so the cursor chains within a
        // section. Setting it to a literal at each section start stops one section's length from
        // shifting the next.
        int cursor = 4;
        for (int i = 0; i < GameScreen.worldProgress.length; ++i) {
            // The cast keeps the low 8 bits, so -1 is stored as 0xFF, and a value must fit in a
            // byte to come back unchanged.
            cursor = GameScreen.writeByte(GameScreen.progressBuffer, cursor, (byte) GameScreen.worldProgress[i]);
        }
        cursor = 9;
        for (int i = 0; i < GameScreen.levelStars.length; ++i) {
            for (int j = 0; j < GameScreen.levelStars[i].length; ++j) {
                cursor = GameScreen.writeByte(GameScreen.progressBuffer, cursor, (byte) GameScreen.levelStars[i][j]);
            }
        }
        cursor = 34;
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < GameScreen.slotFlags[i].length; ++j) {
                cursor = GameScreen.writeByte(GameScreen.progressBuffer, cursor, GameScreen.slotFlags[i][j] ? (byte) 1 : 0);
            }
        }
        cursor = 79;
        for (int i = 0; i < GameScreen.visited.length; ++i) {
            for (int j = 0; j < GameScreen.visited[i].length; ++j) {
                cursor = GameScreen.writeByte(GameScreen.progressBuffer, cursor, GameScreen.visited[i][j] ? (byte) 1 : 0);
            }
        }
        GameScreen.writeByte(GameScreen.progressBuffer, 104, GameScreen.wasCompleted ? (byte) 1 : 0);
        GameScreen.writeByte(GameScreen.progressBuffer, 105, (byte) GameScreen.checkpoint);
        cursor = 106;
        for (int slot = 0; slot < GameScreen.unlockFlags.length; ++slot) {
            cursor = GameScreen.writeByte(GameScreen.progressBuffer, cursor, GameScreen.unlockFlags[slot] ? (byte) 1 : 0);
        }
        cursor = 110;
        for (int slot = 0; slot < GameScreen.unlockPending.length; ++slot) {
            cursor = GameScreen.writeByte(GameScreen.progressBuffer, cursor, GameScreen.unlockPending[slot] ? (byte) 1 : 0);
        }
        cursor = 114;
        for (int r = 0; r < GameScreen.cellTimers.length; ++r) {
            for (int c = 0; c < GameScreen.cellTimers[r].length; ++c) {
                cursor = GameScreen.writeByte(GameScreen.progressBuffer, cursor, (byte) GameScreen.cellTimers[r][c]);
            }
        }
        cursor = 139;
        for (int r = 0; r < GameScreen.clearedLevels.length; ++r) {
            for (int c = 0; c < GameScreen.clearedLevels[r].length; ++c) {
                cursor = GameScreen.writeByte(GameScreen.progressBuffer, cursor, GameScreen.clearedLevels[r][c] ? (byte) 1 : 0);
            }
        }
        // Each int grid takes 25 times 4 = 100 bytes, so gridA ends at 263 and gridB ends at 363,
        // just before the cellDone section.
        writeIntGrid(164, GameScreen.progressBuffer, GameScreen.gridA);
        writeIntGrid(264, GameScreen.progressBuffer, GameScreen.gridB);
        cursor = 364;
        for (int r = 0; r < GameScreen.cellDone.length; ++r) {
            for (int c = 0; c < GameScreen.cellDone[r].length; ++c) {
                cursor = GameScreen.writeByte(GameScreen.progressBuffer, cursor, GameScreen.cellDone[r][c] ? (byte) 1 : 0);
            }
        }
        // Offset 389 is always written as 1, and unpackState sets progressLoaded from it, so a
        // stored record carries the loaded mark with it.
        GameScreen.writeByte(GameScreen.progressBuffer, 389, (byte) 1);
        GameScreen.progressLoaded = true;
    }

    /**
     * Fills stateBuffer in one running sequence: 4 bytes of lastOpenLevel at 0, 4 flag bytes at 4,
     * 10 recordCounts ints at 8, three 10 by 6 int grids of 240 bytes each, 10 hsCount ints, then
     * four more grids. The data ends at offset 1768 and the rest of the 3768 bytes stays zero.
     * unpackProgress accepts only that exact length.
     */
    public static void packProgress() {
        GameScreen.stateBuffer = new byte[3768];
        int cursor = 0;
        for (int i = 0; i < GameScreen.lastOpenLevel.length; ++i) {
            cursor = GameScreen.writeByte(GameScreen.stateBuffer, cursor, (byte) GameScreen.lastOpenLevel[i]);
        }
        cursor = 4;
        for (int i = 0; i < GameScreen.levelOpenPending.length; ++i) {
            cursor = GameScreen.writeByte(GameScreen.stateBuffer, cursor, GameScreen.levelOpenPending[i] ? (byte) 1 : 0);
        }
        cursor = 8;
        for (int i = 0; i < GameScreen.recordCounts.length; ++i) {
            cursor = GameScreen.writeInt(GameScreen.stateBuffer, cursor, GameScreen.recordCounts[i]);
        }
        cursor = writeIntGrid(cursor, GameScreen.stateBuffer, GameScreen.recordTimes);
        cursor = writeIntGrid(cursor, GameScreen.stateBuffer, GameScreen.recordMisses);
        cursor = writeIntGrid(cursor, GameScreen.stateBuffer, GameScreen.recordScores);
        for (int i = 0; i < GameScreen.hsCount.length; ++i) {
            cursor = GameScreen.writeInt(GameScreen.stateBuffer, cursor, GameScreen.hsCount[i]);
        }
        cursor = writeIntGrid(cursor, GameScreen.stateBuffer, GameScreen.hsCollected);
        cursor = writeIntGrid(cursor, GameScreen.stateBuffer, GameScreen.hsLives);
        cursor = writeIntGrid(cursor, GameScreen.stateBuffer, GameScreen.hsTime);
        writeIntGrid(cursor, GameScreen.stateBuffer, GameScreen.hsScore);
    }

    /**
     * Stores the single flag as a one-byte buffer in recordBuffer, which saveRecord writes to
     * record 1 of its store.
     */
    public static void packMoreGamesVisited() {
        GameScreen.recordBuffer = new byte[1];
        GameScreen.writeByte(GameScreen.recordBuffer, 0, GameScreen.moreGamesVisited ? (byte) 1 : 0);
    }

    /**
     * Decodes stateBuffer into the arrays initState allocated, in the same order and widths
     * packProgress wrote. A missing buffer, or any length other than 3768, leaves every field as
     * it was.
     */
    public static void unpackProgress() {
        if (GameScreen.stateBuffer != null && GameScreen.stateBuffer.length == 3768) {
            int cursor = 0;
            for (int i = 0; i < GameScreen.lastOpenLevel.length; ++i) {
                GameScreen.lastOpenLevel[i] = GameScreen.getByte(GameScreen.stateBuffer, cursor);
                ++cursor;
            }
            cursor = 4;
            for (int i = 0; i < GameScreen.levelOpenPending.length; ++i) {
                GameScreen.levelOpenPending[i] = GameScreen.getByte(GameScreen.stateBuffer, cursor) == 1;
                ++cursor;
            }
            cursor = 8;
            for (int i = 0; i < GameScreen.recordCounts.length; ++i) {
                GameScreen.recordCounts[i] = GameScreen.getInt(GameScreen.stateBuffer, cursor);
                cursor += 4;
            }
            cursor = readIntGrid(cursor, GameScreen.stateBuffer, GameScreen.recordTimes);
            cursor = readIntGrid(cursor, GameScreen.stateBuffer, GameScreen.recordMisses);
            cursor = readIntGrid(cursor, GameScreen.stateBuffer, GameScreen.recordScores);
            for (int i = 0; i < GameScreen.hsCount.length; ++i) {
                GameScreen.hsCount[i] = GameScreen.getInt(GameScreen.stateBuffer, cursor);
                cursor += 4;
            }
            cursor = readIntGrid(cursor, GameScreen.stateBuffer, GameScreen.hsCollected);
            cursor = readIntGrid(cursor, GameScreen.stateBuffer, GameScreen.hsLives);
            cursor = readIntGrid(cursor, GameScreen.stateBuffer, GameScreen.hsTime);
            readIntGrid(cursor, GameScreen.stateBuffer, GameScreen.hsScore);
        }
    }

    /**
     * Maps a sound id to a fixed number. Ids 0 to 8, 14, 15 and 22 give 1; 17 and 19 to 21 give 2;
     * 13, 16 and 18 give 3; 9 gives 4; 10 to 12 give 5. Any other id gives 15.
     */
    public static int getSoundPriority(int soundId) {
        switch (soundId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return 1;
            case 9:
                return 4;
            case 10:
            case 11:
            case 12:
                return 5;
            case 13:
                return 3;
            case 14:
            case 15:
                return 1;
            case 16:
                return 3;
            case 17:
                return 2;
            case 18:
                return 3;
            case 19:
            case 20:
            case 21:
                return 2;
            case 22:
                return 1;
            default:
                return 15;
        }
    }

    /**
     * Reads the grid row by row as 4-byte ints starting at cursor and returns the offset after the
     * last cell, so a 10 by 6 grid moves the cursor 240 bytes. The grid must already be allocated
     * at its final shape.
     */
    private static int readIntGrid(int cursor, byte[] buffer, int[][] grid) {
        for (int r = 0; r < grid.length; ++r) {
            for (int c = 0; c < grid[r].length; ++c) {
                grid[r][c] = GameScreen.getInt(buffer, cursor);
                cursor += 4;
            }
        }
        return cursor;
    }

    public static void confirmToLevelSelect() {
        if (GameScreen.inputAction == 2) {
            GameScreen.playSound(9, 1);
            GameFlow.switchScreen(8, true, true);
        }
    }

    /**
     * Writes each cell row by row as a 4-byte int and returns the next free offset, which
     * packProgress chains into the following section.
     */
    private static int writeIntGrid(int cursor, byte[] buffer, int[][] grid) {
        for (int r = 0; r < grid.length; ++r) {
            for (int c = 0; c < grid[r].length; ++c) {
                cursor = GameScreen.writeInt(buffer, cursor, grid[r][c]);
            }
        }
        return cursor;
    }

    public static void resetFlags() {
        GameScreen.resumePending = false;
        GameScreen.resumeCount = 0;
    }

    /**
     * Decodes the 390-byte progressBuffer into GameScreen at the fixed offsets packState uses; a
     * null buffer or any other length is ignored and current progress stays. saveVersion is read
     * from the buffer too, replacing the value initDefaults set.
     */
    public static void unpackState() {
        if (GameScreen.progressBuffer != null && GameScreen.progressBuffer.length == 390) {
            GameScreen.saveVersion = GameScreen.getInt(GameScreen.progressBuffer, 0);
            int cursor = 4;
            for (int i = 0; i < GameScreen.worldProgress.length; ++i) {
                GameScreen.worldProgress[i] = GameScreen.getByte(GameScreen.progressBuffer, cursor);
                ++cursor;
            }
            cursor = 9;
            for (int i = 0; i < GameScreen.levelStars.length; ++i) {
                for (int j = 0; j < GameScreen.levelStars[i].length; ++j) {
                    GameScreen.levelStars[i][j] = GameScreen.getByte(GameScreen.progressBuffer, cursor);
                    ++cursor;
                }
            }
            cursor = 34;
            for (int i = 0; i < 5; ++i) {
                for (int j = 0; j < GameScreen.slotFlags[i].length; ++j) {
                    // A stored byte counts as true only when it equals 1; any other value reads as
                    // false.
                    GameScreen.slotFlags[i][j] = GameScreen.getByte(GameScreen.progressBuffer, cursor) == 1;
                    ++cursor;
                }
            }
            cursor = 79;
            for (int i = 0; i < GameScreen.visited.length; ++i) {
                for (int j = 0; j < GameScreen.visited[i].length; ++j) {
                    GameScreen.visited[i][j] = GameScreen.getByte(GameScreen.progressBuffer, cursor) == 1;
                    ++cursor;
                }
            }
            GameScreen.wasCompleted = GameScreen.getByte(GameScreen.progressBuffer, 104) == 1;
            GameScreen.checkpoint = GameScreen.getByte(GameScreen.progressBuffer, 105);
            cursor = 106;
            for (int slot = 0; slot < GameScreen.unlockFlags.length; ++slot) {
                GameScreen.unlockFlags[slot] = GameScreen.getByte(GameScreen.progressBuffer, cursor) == 1;
                ++cursor;
            }
            cursor = 110;
            for (int slot = 0; slot < GameScreen.unlockPending.length; ++slot) {
                GameScreen.unlockPending[slot] = GameScreen.getByte(GameScreen.progressBuffer, cursor) == 1;
                ++cursor;
            }
            cursor = 114;
            for (int r = 0; r < GameScreen.cellTimers.length; ++r) {
                for (int c = 0; c < GameScreen.cellTimers[r].length; ++c) {
                    GameScreen.cellTimers[r][c] = GameScreen.getByte(GameScreen.progressBuffer, cursor);
                    ++cursor;
                }
            }
            cursor = 139;
            for (int r = 0; r < GameScreen.clearedLevels.length; ++r) {
                for (int c = 0; c < GameScreen.clearedLevels[r].length; ++c) {
                    GameScreen.clearedLevels[r][c] = GameScreen.getByte(GameScreen.progressBuffer, cursor) == 1;
                    ++cursor;
                }
            }
            readIntGrid(164, GameScreen.progressBuffer, GameScreen.gridA);
            readIntGrid(264, GameScreen.progressBuffer, GameScreen.gridB);
            cursor = 364;
            for (int r = 0; r < GameScreen.cellDone.length; ++r) {
                for (int c = 0; c < GameScreen.cellDone[r].length; ++c) {
                    GameScreen.cellDone[r][c] = GameScreen.getByte(GameScreen.progressBuffer, cursor) == 1;
                    ++cursor;
                }
            }
            // progressLoaded follows the closing byte at 389, so a buffer of the right length
            // whose last byte isn't 1 marks progress as not loaded.
            GameScreen.progressLoaded = GameScreen.getByte(GameScreen.progressBuffer, 389) == 1;
        }
    }

    /**
     * Draws in three steps: element (13, 67), then the label text into (13, 68), or null when
     * labelIndex is negative, then element (13, 69) after its draw position is set.
     */
    public static void drawMessagePanel(Graphics graphics) {
        GameScreen.drawElement(graphics, 13, 67);
        GameScreen.drawText(graphics, GameScreen.labelIndex >= 0 ? GameScreen.getText(GameScreen.labelIndex) : null, 13, 68);
        GameScreen.setDrawPosition(13, 69);
        GameScreen.drawElement(graphics, 13, 69);
    }

    /**
     * Picks a music id for worlds 0 to 4. It returns 4 for every world while soundDisabled is
     * true, and -1 for a world outside that range. With sound on, world 2 gives 0 and world 4
     * gives 1.
     */
    public static int getWorldMusic(int world) {
        switch (world) {
            case 0:
                return GameScreen.soundDisabled ? 4 : 14;
            case 1:
                return GameScreen.soundDisabled ? 4 : 15;
            case 2:
                return GameScreen.soundDisabled ? 4 : 0;
            case 3:
                return GameScreen.soundDisabled ? 4 : 2;
            case 4:
                return GameScreen.soundDisabled ? 4 : 1;
            default:
                return -1;
        }
    }

    /**
     * Opens the named store, creating it if needed, and reads record 1 into recordBuffer. Any
     * exception, such as a fresh empty store with no record 1, closes the store, sets recordBuffer
     * to null and returns false.
     */
    public static boolean tryLoadRecord() {
        boolean loaded;
        RecordStore store = null;
        try {
            GameScreen.recordBuffer = (store = RecordStore.openRecordStore("whereIsWallyIGP", true)).getRecord(1);
            store.closeRecordStore();
            loaded = true;
        } catch (Exception e) {
            LevelLoader.closeStore(store);
            GameScreen.recordBuffer = null;
            loaded = false;
        }
        return loaded;
    }

    /**
     * Sets the defaults initState relies on. slotFlags is allocated 5 by 9 here, which matches the
     * 45-byte section at offsets 34 to 78 in packState. saveVersion stays 2 until unpackState
     * reads a stored value, and idleTimer gets 60 * 50 = 3000.
     */
    public static void initDefaults() {
        GameScreen.slotFlags = new boolean[5][9];
        GameScreen.selectedSlot = -1;
        GameScreen.idleTimer = 60 * 50;
        GameScreen.saveVersion = 2;
    }

    public static boolean isSoundPlaying() {
        boolean playing;
        try {
            playing = GameScreen.isSoundPlaying();
        } catch (Exception e) {
            playing = false;
        }
        return playing;
    }

    /**
     * Writes recordBuffer over record 1. If the store is empty, it first adds default records so
     * that id 1 exists for setRecord. Any exception, such as a null recordBuffer, is swallowed
     * after the store is closed, so the caller gets no signal of a failed save.
     */
    public static void saveRecord() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("whereIsWallyIGP", true);
            int numRecords = store.getNumRecords();
            if (numRecords < 1) {
                numRecords = store.getNumRecords();
                while (numRecords < 1) {
                    store.addRecord(GameScreen.defaultRecord, 0, GameScreen.defaultRecord.length);
                    ++numRecords;
                }
            }
            store.setRecord(1, GameScreen.recordBuffer, 0, GameScreen.recordBuffer.length);
            store.closeRecordStore();
        } catch (Exception e) {
            LevelLoader.closeStore(store);
        }
    }

    /**
     * Compares tickCount with field 12 of layout cell 69 in group 16. The field is read fresh on
     * each call, so changing that cell through setCell changes the wait.
     */
    public static boolean isResultsDelayOver() {
        short requiredProgress = GameScreen.layoutCells[16][69][12];
        return GameScreen.tickCount >= requiredProgress;
    }
}
