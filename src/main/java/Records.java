import java.util.Vector;

final class Records {
    static void loadStringPack(int pack) { }

    // The objects of the hidden-object level being loaded (pack "/4" entry n) and its empty lists.
    static void loadLevelPack(int entry) {
        // The object lists are filled first; the HUD and script lists below start empty for every
        // level.
        SpriteLookup.load(entry);
        GameScreen.extras = new Vector();
        GameScreen.pickups = new Vector();
        GameScreen.playerSlots = new Vector();
        GameScreen.npcSet = new Vector();
        GameScreen.refreshList = new Vector();
        GameScreen.pendingQueue = new Vector();
        GameScreen.labels = new Vector();
        // the level: its id (levelType 11 is the tutorial), world and slot in the world
        GameScreen.levelType = GameScreen.pendingLevel;
        GameScreen.worldIndex = GameScreen.currentWorld;
        // -1 when no hidden-object slot of this world holds the level.
        GameScreen.levelIndex = levelSlot(GameScreen.currentWorld, GameScreen.pendingLevel);
        GameScreen.gameTime = 0;
        GameScreen.levelWon = false; // set when the last list is done (GameLoop), read until the level is left
        GameScreen.comboCount = 0;
        GameScreen.comboTimer = 0;
        GameScreen.cooldown = 0;
        GameScreen.streak = 0;
        GameScreen.combo = 0;
        GameScreen.initEffects();
    }

    // the slot of the level select (0-4) that holds hidden-object level 11..25 in its world
    static int levelSlot(int world, int level) {
        for (int slot = 0; slot < 5; slot++) {
            if (GameScreen.WORLD_LEVEL_TYPES[world][slot] == 1
                    && GameScreen.WORLD_LEVEL_IDS[world][slot] == 11 + (level - 11) % 3) {
                return slot;
            }
        }
        return -1;
    }

    // the cheat code typed so far and its idle time are dropped
    static void clearCheatInput() {
        GameScreen.cheatCode = 0;
        GameScreen.cheatTimer = 0;
    }
}
