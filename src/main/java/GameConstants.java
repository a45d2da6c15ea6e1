interface GameConstants {
    int WIDTH = GameState.screenWidth;
    int HEIGHT = GameState.screenHeight;
    int HALF_WIDTH = WIDTH >> 1;
    int HALF_HEIGHT = HEIGHT >> 1;
    int screenWidth = WIDTH;
    int screenHeight = HEIGHT;
    int halfScreenWidth = HALF_WIDTH;
    int halfScreenHeight = HALF_HEIGHT;
    int MARGIN_X = 0;
    int MARGIN_Y = 0;
    int[] modeTable = {};
    int[] specialKeys = {};
    int[] speedTable = {};
    int[] LEVEL_VALUES = initLevelValues();
    int[] RESOURCE_IDS = {29, 30, 31, 127, 128};
    int[][] FRAME_SETS = {{157, 159, 158, 0}, {163, 165, 164, 0}, {160, 162, 161, 0}, {169, 171, 170, 0}, {172, 174, 173, 0}};
    int[][] LEVEL_RESOURCES = {{3, 28, 29, 32, 37, 34, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 40, 42, 34, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 40, 42, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 40, 42, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 40, 42, 34, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 40, 42, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 40, 42, 34, 57, 53, 59, 62}, {3, 28, 29, 32, 37, 40, 42, 57, 53, 59, 62}};
    int[] DEFAULT_VALUES = initDefaultValues();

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
