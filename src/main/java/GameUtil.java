/**
 * The tutorial list's name for GameRender.levelTitle.
 */
final class GameUtil {
    static String levelTitle(int kind, int level) { return GameRender.levelTitle(kind, level); }
}
