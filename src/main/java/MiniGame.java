/**
 * GameScreen2's name for GameLoop2, the mini-game (state 10).
 */
final class MiniGame {
    static void handleState(int step) { GameLoop2.runPhase(step); }
    static void refresh() { GameLoop2.refresh(); }
    static void checkWin() { GameLoop2.checkWin(); }
    static void setStage(int stage) { GameLoop2.setStage(stage); }
    static boolean isMatched(int card) { return GameLoop2.isMatched(card); }
    static void selectCard(int card, int side) { GameLoop2.selectCard(card, side); }
    static void updateCards() { GameLoop2.updateCards(); }
    // cheat 1131 in the puzzle wins it as the train reaching the end does (GameLoop3.updateGameplay): the rating and
    // the canvas
    static void applyStage() { GameLoop2.computeRating(); }
    static void restart() { GameLoop2.refreshCanvas(); }
}
