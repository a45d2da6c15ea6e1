/**
 * GameScreen2's name for GameScreen, the world map and level select (states 7 and 8).
 */
final class WorldMap {
    static void handleState(int step) { GameScreen.runPhase(step); }
    static void update() { GameScreen.updateAnimation(); }
    static void drawWorlds() { GameScreen.paintSlots(GameScreen2.drawGraphics); }
    static boolean isUnlocked(int world) { return GameScreen.isUnlocked(world); }
    static int getUnlockedCount() { return GameScreen.lastUnlockedLevel(); }
    static int getRequiredStars(int world) { return GameScreen.getRequiredStars(world); }
    static int getTotalStars() { return GameScreen.sumStars(); }
}
