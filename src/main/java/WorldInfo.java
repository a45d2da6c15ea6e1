final class WorldInfo {
    // takes a picked puzzle piece off the board until it is swapped
    static void takeOffBoard(Sprite piece) { piece.connected = false; }
    // cheat 1131 wins the level as its last find does (GameLoop): the stars saved, the tally. The mini-game's and the
    // puzzle's 1131 rate their own win: pendingLevel names a hidden-object level only in state 9.
    static void saveHiddenLevelStars(int stars) {
        // Only a hidden-object level (state 9) saves stars here; in any other state nothing
        // happens.
        if (GameScreen.state == 9) {
            PauseMenu.saveProgress(stars);
        }
    }
}
