/**
 * GameScreen2's name for GameSaveManager's record packing.
 */
final class SaveData {
    static void reset() { GameSaveManager.initState(); }
    static void prepareRecordOne() { GameSaveManager.packState(); }
    static void prepareRecordTwo() { GameSaveManager.packProgress(); }
}
