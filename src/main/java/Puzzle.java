/**
 * GameScreen2's name for GameLoop3, the puzzle (state 11).
 */
final class Puzzle {
    static void handleState(int step) { GameLoop3.setState(step); }
    static int getElementWidth(int group, int index) { return GameLoop3.lookupTile(group, index); }
    static int getElementHeight(int group, int index) { return GameLoop3.getTileCost(group, index); }
    static void reset() { GameLoop3.recordScore(); }
}
