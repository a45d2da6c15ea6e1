/**
 * GameLogic2's and GameLoop2's name for GameRender.updateFrame (the sound stopped before a menu opens).
 */
final class MainCanvas {
    static void updateFrame() { GameRender.updateFrame(); }
}
