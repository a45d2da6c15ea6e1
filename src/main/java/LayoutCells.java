/**
 * The main menu's name for the layout-cell helpers of LevelLoader (restore a group, a cell, a slot; set a slot).
 */
final class LayoutCells {
    static void restoreLayer(int layer) { LevelLoader.restoreLayer(layer); }
    static void drawSprite(int layer, int cell) { LevelLoader.restoreCellStack(layer, cell); }
    static void drawSprite(int layer, int cell, int column) { LevelLoader.restoreCell(layer, cell, column); }
    static void drawSprite(int layer, int cell, int column, int value) { LevelLoader.setCell(layer, cell, column, value); }
}
