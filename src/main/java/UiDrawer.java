/**
 * GameScreen2's name for CellState's layout element drawing.
 */
final class UiDrawer {
    static void drawElement(int group, int index) { CellState.showCell(group, index); }
    static void drawBlinkingElement(int group, int index) { CellState.repaintCell(group, index); }
    static void updateElements(int group) { CellState.updateAnimations(group); }
}
