import java.util.Vector;

final class Records {
    static void loadStringPack(int a0) { }

    // The objects of the hidden-object level being loaded (pack "/4" entry n) and its empty lists.
    // GameLoop, Puzzle and LevelScreen name some of them differently: each name gets the same object.
    static void loadLevelPack(int entry) {
        SpriteLookup.load(entry);
        GameScreen2.primaryEntity = GameScreen2.saveSlot;
        GameScreen2.spriteList = GameScreen2.entities;
        GameScreen2.enemies = GameScreen2.objects;
        GameScreen2.spriteIndex = GameScreen2.entityList;
        GameScreen2.extras = GameScreen2.bullets = new Vector();
        GameScreen2.pickups = new Vector();
        GameScreen2.playerSlots = new Vector();
        GameScreen2.npcSet = new Vector();
        GameScreen2.refreshList = new Vector();
        GameScreen2.pendingQueue = new Vector();
        GameScreen2.labels = new Vector();
        // the level: its id (levelType 11 is the tutorial), world, slot in the world and the levels seen
        GameScreen2.levelType = GameScreen2.pendingTarget;
        GameScreen2.worldIndex = GameScreen2.currentWorld;
        GameScreen2.levelIndex = levelSlot(GameScreen2.currentWorld, GameScreen2.pendingTarget);
        GameScreen2.completed = GameScreen2.visited;
        GameScreen2.gameTime = 0;
        GameScreen2.isQuitting = false; // set when the last list is done (GameLoop), read until the level is left
        GameScreen2.comboCount = 0;
        GameScreen2.comboTimer = 0;
        GameScreen2.cooldown = 0;
        GameScreen2.streak = 0;
        GameScreen2.combo = 0;
        GameScreen2.initEffects();
    }

    // the slot of the level select (0-4) that holds hidden-object level 11..25 in its world
    static int levelSlot(int world, int level) {
        for (int slot = 0; slot < 5; slot++) {
            if (GameScreen2.WORLD_LEVEL_TYPES[world][slot] == 1
                    && GameScreen2.WORLD_LEVEL_ICONS[world][slot] == 11 + (level - 11) % 3) {
                return slot;
            }
        }
        return -1;
    }

    // the cheat code typed so far and its idle time are dropped
    static void clearCheatInput() {
        GameScreen2.cheatCode = 0;
        GameScreen2.cheatTimer = 0;
    }
}
