/**
 * The tutorial list's, GameLogic2's and GameLoop's name for GameRender's level title, view refresh and draw state reset.
 */
final class GameUtil {
    static String levelTitle(int kind, int level) { return GameRender.levelTitle(kind, level); }
    static void refreshView() { GameRender.refreshView(); }
    static void resetDrawState() { GameRender.resetDrawState(); }
}
