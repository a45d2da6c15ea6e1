/**
 * GameLogic's name for GameLoop2.pollUnits.
 */
final class MenuInput {
    static void pollMenu() { GameLoop2.pollUnits(); }
}
