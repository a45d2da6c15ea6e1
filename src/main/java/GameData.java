/**
 * Both static loaders have empty bodies, so calling either has no effect.
 */
final class GameData {
    static void loadMenuData() { }
    static void loadAltData() { }
}
