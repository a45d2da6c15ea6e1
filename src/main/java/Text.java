/**
 * GameScreen2's name for the text lookup (GameLoop.getString) and for opening a main-menu page (GameLoop.enterMode).
 */
final class Text {
    static String getString(int index, int table) { return GameLoop.getString(index, table); }
    static void openPage(int page) { GameLoop.enterMode(page); }
    static void handleState(int action) { GameLoop.onStateUpdate(action); }
}
