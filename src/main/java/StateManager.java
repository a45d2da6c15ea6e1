/**
 * GameScreen2's name for the state handlers of GameFlow: the main menu (state 5) and the per-state work on resume.
 */
final class StateManager {
    static void handleMainMenu(int step) { GameFlow.runPhase(step); }
    static void onResume() { GameFlow.checkTransition(); }
}
