import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameSaveManager {

    public static void initState() {
        initDefaults();
        GameScreen2.wasCompleted = false;
        GameScreen2.quitRequested = false;
        GameScreen2.checkpoint = 0;
        GameScreen2.cellFlags = new boolean[5][5];
        GameScreen2.cellDone = new boolean[5][5];
        GameScreen2.levelStars = new int[5][5];
        GameScreen2.cellTimers = new int[5][5];
        GameScreen2.gridA = new int[5][5];
        GameScreen2.gridB = new int[5][5];
        GameScreen2.unlockedFlags = new boolean[5][5];
        GameScreen2.slotMax = new int[5][5];
        GameScreen2.slotProgress = new int[5][5];
        GameScreen2.worldProgress = new int[5];
        for (int slot = 0; slot < GameScreen2.worldProgress.length; ++slot) {
            GameScreen2.worldProgress[slot] = -1;
        }
        GameScreen2.worldProgress[0] = 0;
        GameScreen2.visited = new boolean[5][5];
        GameScreen2.isReady = false;
        GameScreen2.unlockFlags = new boolean[4];
        GameScreen2.bonusFlags = new boolean[4];
        GameScreen2.slotScores = new int[4];
        GameScreen2.slotEnabled = new boolean[4];
        for (int slot = 0; slot < GameScreen2.slotScores.length; ++slot) {
            GameScreen2.slotScores[slot] = 0;
        }
        GameScreen2.slotCounts = new int[10];
        GameScreen2.recordLevels = new int[10][6];
        GameScreen2.recordCodes = new int[10][6];
        GameScreen2.recordScores = new int[10][6];
        GameScreen2.levelBest = new int[10];
        GameScreen2.levelExtraA = new int[10][6];
        GameScreen2.levelExtraB = new int[10][6];
        GameScreen2.levelExtraC = new int[10][6];
        GameScreen2.levelExtraD = new int[10][6];
    }

    // Each section of the 390-byte record starts at a fixed offset.
    public static void packState() {
        GameScreen2.progressBuffer = new byte[390];
        GameScreen2.writeInt(GameScreen2.progressBuffer, 0, GameScreen2.saveVersion);
        int cursor = 4;
        for (int i = 0; i < GameScreen2.worldProgress.length; ++i) {
            cursor = GameScreen2.writeByte(GameScreen2.progressBuffer, cursor, (byte) GameScreen2.worldProgress[i]);
        }
        cursor = 9;
        for (int i = 0; i < GameScreen2.levelStars.length; ++i) {
            for (int j = 0; j < GameScreen2.levelStars[i].length; ++j) {
                cursor = GameScreen2.writeByte(GameScreen2.progressBuffer, cursor, (byte) GameScreen2.levelStars[i][j]);
            }
        }
        cursor = 34;
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < GameScreen2.slotFlags[i].length; ++j) {
                cursor = GameScreen2.writeByte(GameScreen2.progressBuffer, cursor, GameScreen2.slotFlags[i][j] ? (byte) 1 : 0);
            }
        }
        cursor = 79;
        for (int i = 0; i < GameScreen2.visited.length; ++i) {
            for (int j = 0; j < GameScreen2.visited[i].length; ++j) {
                cursor = GameScreen2.writeByte(GameScreen2.progressBuffer, cursor, GameScreen2.visited[i][j] ? (byte) 1 : 0);
            }
        }
        GameScreen2.writeByte(GameScreen2.progressBuffer, 104, GameScreen2.wasCompleted ? (byte) 1 : 0);
        GameScreen2.writeByte(GameScreen2.progressBuffer, 105, (byte) GameScreen2.checkpoint);
        cursor = 106;
        for (int slot = 0; slot < GameScreen2.unlockFlags.length; ++slot) {
            cursor = GameScreen2.writeByte(GameScreen2.progressBuffer, cursor, GameScreen2.unlockFlags[slot] ? (byte) 1 : 0);
        }
        cursor = 110;
        for (int slot = 0; slot < GameScreen2.bonusFlags.length; ++slot) {
            cursor = GameScreen2.writeByte(GameScreen2.progressBuffer, cursor, GameScreen2.bonusFlags[slot] ? (byte) 1 : 0);
        }
        cursor = 114;
        for (int r = 0; r < GameScreen2.cellTimers.length; ++r) {
            for (int c = 0; c < GameScreen2.cellTimers[r].length; ++c) {
                cursor = GameScreen2.writeByte(GameScreen2.progressBuffer, cursor, (byte) GameScreen2.cellTimers[r][c]);
            }
        }
        cursor = 139;
        for (int r = 0; r < GameScreen2.cellFlags.length; ++r) {
            for (int c = 0; c < GameScreen2.cellFlags[r].length; ++c) {
                cursor = GameScreen2.writeByte(GameScreen2.progressBuffer, cursor, GameScreen2.cellFlags[r][c] ? (byte) 1 : 0);
            }
        }
        writeIntGrid(164, GameScreen2.progressBuffer, GameScreen2.gridA);
        writeIntGrid(264, GameScreen2.progressBuffer, GameScreen2.gridB);
        cursor = 364;
        for (int r = 0; r < GameScreen2.cellDone.length; ++r) {
            for (int c = 0; c < GameScreen2.cellDone[r].length; ++c) {
                cursor = GameScreen2.writeByte(GameScreen2.progressBuffer, cursor, GameScreen2.cellDone[r][c] ? (byte) 1 : 0);
            }
        }
        GameScreen2.writeByte(GameScreen2.progressBuffer, 389, (byte) 1);
        GameScreen2.progressLoaded = true;
    }

    public static void packProgress() {
        GameScreen2.stateBuffer = new byte[3768];
        int cursor = 0;
        for (int i = 0; i < GameScreen2.slotScores.length; ++i) {
            cursor = GameScreen2.writeByte(GameScreen2.stateBuffer, cursor, (byte) GameScreen2.slotScores[i]);
        }
        cursor = 4;
        for (int i = 0; i < GameScreen2.slotEnabled.length; ++i) {
            cursor = GameScreen2.writeByte(GameScreen2.stateBuffer, cursor, GameScreen2.slotEnabled[i] ? (byte) 1 : 0);
        }
        cursor = 8;
        for (int i = 0; i < GameScreen2.slotCounts.length; ++i) {
            cursor = GameScreen2.writeInt(GameScreen2.stateBuffer, cursor, GameScreen2.slotCounts[i]);
        }
        cursor = writeIntGrid(cursor, GameScreen2.stateBuffer, GameScreen2.recordLevels);
        cursor = writeIntGrid(cursor, GameScreen2.stateBuffer, GameScreen2.recordCodes);
        cursor = writeIntGrid(cursor, GameScreen2.stateBuffer, GameScreen2.recordScores);
        for (int i = 0; i < GameScreen2.levelBest.length; ++i) {
            cursor = GameScreen2.writeInt(GameScreen2.stateBuffer, cursor, GameScreen2.levelBest[i]);
        }
        cursor = writeIntGrid(cursor, GameScreen2.stateBuffer, GameScreen2.levelExtraA);
        cursor = writeIntGrid(cursor, GameScreen2.stateBuffer, GameScreen2.levelExtraB);
        cursor = writeIntGrid(cursor, GameScreen2.stateBuffer, GameScreen2.levelExtraC);
        writeIntGrid(cursor, GameScreen2.stateBuffer, GameScreen2.levelExtraD);
    }

    public static void packFlag() {
        GameScreen2.recordBuffer = new byte[1];
        GameScreen2.writeByte(GameScreen2.recordBuffer, 0, GameScreen2.tutorialDone ? (byte) 1 : 0);
    }

    public static void unpackProgress() {
        if (GameScreen2.stateBuffer != null && GameScreen2.stateBuffer.length == 3768) {
            int cursor = 0;
            for (int i = 0; i < GameScreen2.slotScores.length; ++i) {
                GameScreen2.slotScores[i] = GameScreen2.getByte(GameScreen2.stateBuffer, cursor);
                ++cursor;
            }
            cursor = 4;
            for (int i = 0; i < GameScreen2.slotEnabled.length; ++i) {
                GameScreen2.slotEnabled[i] = GameScreen2.getByte(GameScreen2.stateBuffer, cursor) == 1;
                ++cursor;
            }
            cursor = 8;
            for (int i = 0; i < GameScreen2.slotCounts.length; ++i) {
                GameScreen2.slotCounts[i] = GameScreen2.getInt(GameScreen2.stateBuffer, cursor);
                cursor += 4;
            }
            cursor = readIntGrid(cursor, GameScreen2.stateBuffer, GameScreen2.recordLevels);
            cursor = readIntGrid(cursor, GameScreen2.stateBuffer, GameScreen2.recordCodes);
            cursor = readIntGrid(cursor, GameScreen2.stateBuffer, GameScreen2.recordScores);
            for (int i = 0; i < GameScreen2.levelBest.length; ++i) {
                GameScreen2.levelBest[i] = GameScreen2.getInt(GameScreen2.stateBuffer, cursor);
                cursor += 4;
            }
            cursor = readIntGrid(cursor, GameScreen2.stateBuffer, GameScreen2.levelExtraA);
            cursor = readIntGrid(cursor, GameScreen2.stateBuffer, GameScreen2.levelExtraB);
            cursor = readIntGrid(cursor, GameScreen2.stateBuffer, GameScreen2.levelExtraC);
            readIntGrid(cursor, GameScreen2.stateBuffer, GameScreen2.levelExtraD);
        }
    }

    public static int sizeOf(int recordId) {
        switch (recordId) {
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

    private static int readIntGrid(int cursor, byte[] buffer, int[][] grid) {
        for (int r = 0; r < grid.length; ++r) {
            for (int c = 0; c < grid[r].length; ++c) {
                grid[r][c] = GameScreen2.getInt(buffer, cursor);
                cursor += 4;
            }
        }
        return cursor;
    }

    public static void resumeGame() {
        if (GameScreen2.inputAction == 2) {
            GameScreen2.playSound(9, 1);
            GameFlow.switchScreen(8, true, true);
        }
    }

    private static int writeIntGrid(int cursor, byte[] buffer, int[][] grid) {
        for (int r = 0; r < grid.length; ++r) {
            for (int c = 0; c < grid[r].length; ++c) {
                cursor = GameScreen2.writeInt(buffer, cursor, grid[r][c]);
            }
        }
        return cursor;
    }

    public static void resetFlags() {
        GameScreen2.resumePending = false;
        GameScreen2.resumeCount = 0;
    }

    public static void unpackState() {
        if (GameScreen2.progressBuffer != null && GameScreen2.progressBuffer.length == 390) {
            GameScreen2.saveVersion = GameScreen2.getInt(GameScreen2.progressBuffer, 0);
            int cursor = 4;
            for (int i = 0; i < GameScreen2.worldProgress.length; ++i) {
                GameScreen2.worldProgress[i] = GameScreen2.getByte(GameScreen2.progressBuffer, cursor);
                ++cursor;
            }
            cursor = 9;
            for (int i = 0; i < GameScreen2.levelStars.length; ++i) {
                for (int j = 0; j < GameScreen2.levelStars[i].length; ++j) {
                    GameScreen2.levelStars[i][j] = GameScreen2.getByte(GameScreen2.progressBuffer, cursor);
                    ++cursor;
                }
            }
            cursor = 34;
            for (int i = 0; i < 5; ++i) {
                for (int j = 0; j < GameScreen2.slotFlags[i].length; ++j) {
                    GameScreen2.slotFlags[i][j] = GameScreen2.getByte(GameScreen2.progressBuffer, cursor) == 1;
                    ++cursor;
                }
            }
            cursor = 79;
            for (int i = 0; i < GameScreen2.visited.length; ++i) {
                for (int j = 0; j < GameScreen2.visited[i].length; ++j) {
                    GameScreen2.visited[i][j] = GameScreen2.getByte(GameScreen2.progressBuffer, cursor) == 1;
                    ++cursor;
                }
            }
            GameScreen2.wasCompleted = GameScreen2.getByte(GameScreen2.progressBuffer, 104) == 1;
            GameScreen2.checkpoint = GameScreen2.getByte(GameScreen2.progressBuffer, 105);
            cursor = 106;
            for (int slot = 0; slot < GameScreen2.unlockFlags.length; ++slot) {
                GameScreen2.unlockFlags[slot] = GameScreen2.getByte(GameScreen2.progressBuffer, cursor) == 1;
                ++cursor;
            }
            cursor = 110;
            for (int slot = 0; slot < GameScreen2.bonusFlags.length; ++slot) {
                GameScreen2.bonusFlags[slot] = GameScreen2.getByte(GameScreen2.progressBuffer, cursor) == 1;
                ++cursor;
            }
            cursor = 114;
            for (int r = 0; r < GameScreen2.cellTimers.length; ++r) {
                for (int c = 0; c < GameScreen2.cellTimers[r].length; ++c) {
                    GameScreen2.cellTimers[r][c] = GameScreen2.getByte(GameScreen2.progressBuffer, cursor);
                    ++cursor;
                }
            }
            cursor = 139;
            for (int r = 0; r < GameScreen2.cellFlags.length; ++r) {
                for (int c = 0; c < GameScreen2.cellFlags[r].length; ++c) {
                    GameScreen2.cellFlags[r][c] = GameScreen2.getByte(GameScreen2.progressBuffer, cursor) == 1;
                    ++cursor;
                }
            }
            readIntGrid(164, GameScreen2.progressBuffer, GameScreen2.gridA);
            readIntGrid(264, GameScreen2.progressBuffer, GameScreen2.gridB);
            cursor = 364;
            for (int r = 0; r < GameScreen2.cellDone.length; ++r) {
                for (int c = 0; c < GameScreen2.cellDone[r].length; ++c) {
                    GameScreen2.cellDone[r][c] = GameScreen2.getByte(GameScreen2.progressBuffer, cursor) == 1;
                    ++cursor;
                }
            }
            GameScreen2.progressLoaded = GameScreen2.getByte(GameScreen2.progressBuffer, 389) == 1;
        }
    }

    public static void drawHud(Graphics graphics) {
        GameScreen2.drawElement(graphics, 13, 67);
        GameScreen2.drawText(graphics, GameScreen2.labelIndex >= 0 ? GameScreen2.getText(GameScreen2.labelIndex) : null, 13, 68);
        GameScreen2.setDrawPosition(13, 69);
        GameScreen2.drawElement(graphics, 13, 69);
    }

    public static int mapKeyCode(int code) {
        switch (code) {
            case 0:
                return GameScreen2.soundDisabled ? 4 : 14;
            case 1:
                return GameScreen2.soundDisabled ? 4 : 15;
            case 2:
                return GameScreen2.soundDisabled ? 4 : 0;
            case 3:
                return GameScreen2.soundDisabled ? 4 : 2;
            case 4:
                return GameScreen2.soundDisabled ? 4 : 1;
            default:
                return -1;
        }
    }

    public static boolean tryLoadRecord() {
        boolean loaded;
        RecordStore store = null;
        try {
            GameScreen2.recordBuffer = (store = RecordStore.openRecordStore("whereIsWallyIGP", true)).getRecord(1);
            store.closeRecordStore();
            loaded = true;
        } catch (Exception e) {
            LevelLoader.closeStore(store);
            GameScreen2.recordBuffer = null;
            loaded = false;
        }
        return loaded;
    }

    public static void initDefaults() {
        GameScreen2.slotFlags = new boolean[5][9];
        GameScreen2.selectedSlot = -1;
        GameScreen2.idleTimer = 60 * 50;
        GameScreen2.saveVersion = 2;
    }

    public static boolean checkStateSafely() {
        boolean playing;
        try {
            playing = GameScreen2.isSoundPlaying();
        } catch (Exception e) {
            playing = false;
        }
        return playing;
    }

    public static void saveRecord() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("whereIsWallyIGP", true);
            int numRecords = store.getNumRecords();
            if (numRecords < 1) {
                numRecords = store.getNumRecords();
                while (numRecords < 1) {
                    store.addRecord(GameScreen2.defaultRecord, 0, GameScreen2.defaultRecord.length);
                    ++numRecords;
                }
            }
            store.setRecord(1, GameScreen2.recordBuffer, 0, GameScreen2.recordBuffer.length);
            store.closeRecordStore();
        } catch (Exception e) {
            LevelLoader.closeStore(store);
        }
    }

    public static boolean hasReachedLevel() {
        short requiredProgress = GameScreen2.tileData[16][69][12];
        return GameScreen2.tickCount >= requiredProgress;
    }
}
