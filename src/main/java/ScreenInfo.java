/**
 * GameScreen2's name for GameConstants' screen size, margins and per-level sprite lists.
 */
final class ScreenInfo {
    static final int width = GameConstants.WIDTH;
    static final int height = GameConstants.HEIGHT;
    static final int marginX = GameConstants.MARGIN_X;
    static final int marginY = GameConstants.MARGIN_Y;
    static final int[][] levelSpriteLists = GameConstants.LEVEL_RESOURCES;
    static final int[][] levelExtraLists = GameConstants.FRAME_SETS;
}
