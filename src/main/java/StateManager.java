/**
 * GameScreen2's name for GameFlow's state handling: the main menu (state 5), the work on resume, the state switch
 * and the sprite loading around it.
 */
final class StateManager {
    static void handleMainMenu(int step) { GameFlow.runPhase(step); }
    static void onResume() { GameFlow.checkTransition(); }
    static void changeState(int state, boolean clear, boolean flag) { GameFlow.switchScreen(state, clear, flag); }
    static boolean isGameState(int state) { return GameFlow.isSoftKey(state); }
    static boolean isPersistentSprite(int id) { return GameFlow.isActionKey(id); }
    static boolean isSharedSprite(int id) { return GameFlow.containsCode(id); }
    static void handleSplash(int step) { GameFlow.setupPhase(step); }
    static void loadNextSprite() { GameFlow.loadNextResource(); }
    static void reloadSprites() { GameFlow.preloadResources(); }
    static void unloadSprites(int[] keep) { GameFlow.releaseCachesExcept(keep); }
    static void releaseResources() { GameFlow.resetGameFields(); }
}
