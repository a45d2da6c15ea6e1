/**
 * GameScreen2's name for LevelLoader's layout tables and level loading steps.
 */
final class Layout {
    static int getValue(int group, int index, int column) { return LevelLoader.getSavedCell(group, index, column); }
    static void setValue(int group, int index, int column, int value) { LevelLoader.setCell(group, index, column, value); }
    static void resetValue(int group, int index, int column) { LevelLoader.restoreCell(group, index, column); }
    static void resetElement(int group, int index) { LevelLoader.restoreCellStack(group, index); }
    static void loadLayout(int group) { LevelLoader.restoreLayer(group); }
    static void getElementRect(int[] rect, int group, int index, boolean absolute) { LevelLoader.getElementRect(rect, group, index, absolute); }
    static boolean isTouchInside(int x, int y) { return LevelLoader.isInBounds(x, y); }
    static void loadNextExtra() { LevelLoader.loadLevelData(); }
    static void finishLevelLoad() { LevelLoader.setupLevel(); }
}
