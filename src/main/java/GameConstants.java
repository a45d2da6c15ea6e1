final class GameConstants {
    /**
     * Copied once when this class initializes, so later changes to GameScreen.screenWidth or
     * screenHeight do not reach these constants.
     */
    static final int WIDTH = GameScreen.screenWidth;
    static final int HEIGHT = GameScreen.screenHeight;
    /**
     * Shifting right by one halves a non-negative size, e.g. 240 gives 120.
     */
    static final int HALF_WIDTH = WIDTH >> 1;
    static final int HALF_HEIGHT = HEIGHT >> 1;
    static final int MARGIN_X = 0;
    static final int MARGIN_Y = 0;
    // the shared sprite sheets: GameFlow.preloadResources loads them, releaseCachesExcept frees them
    static final int[] SHARED_SPRITES = {2, 48};
    // puzzle level i: the train's speed (GameScreen.baseSpeed, set by Puzzle.handleState)
    static final int[] PUZZLE_SPEEDS = initLevelValues();
    // puzzle level i (GameScreen.gameLevelIndex): its pieces in the level pack "/4" (levels 6-10 replay 1-5 faster)
    static final int[] PUZZLE_PIECE_ENTRIES = {29, 30, 31, 127, 128, 29, 30, 31, 127, 128};
    static final int[][] PUZZLE_LAYER_ENTRIES = {{157, 159, 158, 0}, {163, 165, 164, 0}, {160, 162, 161, 0}, {169, 171, 170, 0}, {172, 174, 173, 0}, {157, 159, 158, 0}, {163, 165, 164, 0}, {160, 162, 161, 0}, {169, 171, 170, 0}, {172, 174, 173, 0}};
    /**
     * Each level's list has its own length, from 9 to 12 sheets.
     */
    static final int[][] PUZZLE_SPRITE_SHEETS = {{3, 28, 29, 32, 37, 34, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 40, 42, 34, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 40, 42, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 40, 42, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 40, 42, 34, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 40, 42, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 40, 42, 34, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 40, 42, 57, 53, 59, 62}};
    static final int[] DEFAULT_VALUES = initDefaultValues();

    public static int[] initLevelValues() {
        // One speed per puzzle level, ten in all; levels 6-10 share the top speed 35.
        return new int[]{25, 27, 30, 32, 35, 35, 35, 35, 35, 35};
    }

    public static int[] initDefaultValues() {
        return new int[]{2};
    }
}
