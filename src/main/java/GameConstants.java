final class GameConstants {
    static final int WIDTH = GameState.screenWidth;
    static final int HEIGHT = GameState.screenHeight;
    static final int HALF_WIDTH = WIDTH >> 1;
    static final int HALF_HEIGHT = HEIGHT >> 1;
    static final int screenWidth = WIDTH;
    static final int screenHeight = HEIGHT;
    static final int halfScreenWidth = HALF_WIDTH;
    static final int halfScreenHeight = HALF_HEIGHT;
    static final int MARGIN_X = 0;
    static final int MARGIN_Y = 0;
    static final int[] modeTable = {2, 48};
    // puzzle level i (GameLoop3 stageIndex): its pieces in the level pack "/4" (levels 6-10 replay 1-5 faster)
    static final int[] specialKeys = {29, 30, 31, 127, 128, 29, 30, 31, 127, 128};
    // puzzle level i: the train's speed (GameLoop3 baseSpeed)
    static final int[] speedTable = initLevelValues();
    static final int[] LEVEL_VALUES = initLevelValues();
    static final int[] RESOURCE_IDS = {29, 30, 31, 127, 128};
    static final int[][] FRAME_SETS = {{157, 159, 158, 0}, {163, 165, 164, 0}, {160, 162, 161, 0}, {169, 171, 170, 0}, {172, 174, 173, 0}, {157, 159, 158, 0}, {163, 165, 164, 0}, {160, 162, 161, 0}, {169, 171, 170, 0}, {172, 174, 173, 0}};
    static final int[][] LEVEL_RESOURCES = {{3, 28, 29, 32, 37, 34, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 40, 42, 34, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 40, 42, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 40, 42, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 40, 42, 34, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 40, 42, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 40, 42, 34, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 40, 42, 57, 53, 59, 62}};
    static final int[] DEFAULT_VALUES = initDefaultValues();

    public static int[] initLevelValues() {
        int[] unusedValues = {0, 5, 3, 6};
        return new int[]{25, 27, 30, 32, 35, 35, 35, 35, 35, 35};
    }

    public static int[] initDefaultValues() {
        int[] unusedSizes = {400, 400};
        int[] unusedScales = {100, 75};
        return new int[]{2};
    }
}
