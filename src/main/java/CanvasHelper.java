/**
 * GameFlow's name for GameLoop2.refreshCanvas.
 */
final class CanvasHelper {
    static void refreshCanvas() { GameLoop2.refreshCanvas(); }
}
