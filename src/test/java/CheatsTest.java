import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;


/**
 * The cheat codes, typed with '1', '2' and '3' from state 3 on when the JAD sets HAS-CHEATS to 1.
 * The MIDlet is started here with a JAD written under target/ (Emulator's start code, another JAD); the
 * tests share it and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatsTest {
    /**
     * Key codes for press: a negative device code for fire, and the characters '*' and '0'.
     */
    private static final int FIRE = -5, STAR = '*', ZERO = '0';
    private static final Class[] NONE = new Class[0];
    private static final Object[] NO_ARGS = new Object[0];
    /**
     * The MIDlet starts once for all tests. Each test resets what it uses through newGameOnMap.
     */
    private static boolean started;

    /** HAS-CHEATS 1 turns the codes on; 1231 opens cheat mode and its keypad. */
    @Test
    public void a_jadTurnsCheatsOnAnd1231TogglesCheatMode() throws Exception {
        newGameOnMap();
        assertEquals(Boolean.TRUE, Emulator.get("GameScreen", "cheatsEnabled"));
        assertEquals(Boolean.FALSE, Emulator.get("GameScreen", "cheatMode"));
        type("1231");
        assertEquals(Boolean.TRUE, Emulator.get("GameScreen", "cheatMode"));
        assertEquals("the code is cleared", 0, Emulator.getInt("GameScreen", "cheatCode"));
        type("12");
        assertEquals("the keypad shows the code typed so far", 12, Emulator.getInt("GameScreen", "cheatCode"));
        assertEquals("and the game runs on", 7, Emulator.getInt("GameScreen", "state"));
        type("31");
        assertEquals(Boolean.FALSE, Emulator.get("GameScreen", "cheatMode"));
    }

    /** 1111 opens the next world on the map, 1112 all of them, and both are saved. */
    @Test
    public void b_worldsUnlockByCode() throws Exception {
        newGameOnMap();
        type("1231");
        type("1111");
        // -1 marks a locked world; 1111 opens only the next one, at progress 0.
        assertArrayEquals(new int[] {0, 0, -1, -1, -1}, (int[]) Emulator.get("GameScreen", "worldProgress"));
        assertEquals("the newest open world the map shows", 1, Emulator.getInt("GameScreen", "newestWorld"));
        type("1112");
        assertArrayEquals(new int[] {0, 0, 0, 0, 0}, (int[]) Emulator.get("GameScreen", "worldProgress"));
        assertEquals(4, Emulator.getInt("GameScreen", "newestWorld"));
        // Fresh progress, then record 0 read back. All five open proves the cheat saved them, not
        // just set them in memory.
        Emulator.call("GameSaveManager", "initState", NONE, NO_ARGS);
        Emulator.call("LevelLoader", "loadRecord", new Class[] {int.class}, new Object[] {new Integer(0)});
        Emulator.call("GameSaveManager", "unpackState", NONE, NO_ARGS);
        assertArrayEquals("read back from the record store", new int[] {0, 0, 0, 0, 0},
                (int[]) Emulator.get("GameScreen", "worldProgress"));
        type("1231");
    }

    /** Level select (state 8): 1113 opens the next slots (2, then 4), 1121 all five; 1331: 3 stars everywhere. */
    @Test
    public void c_levelProgressByCode() throws Exception {
        newGameOnMap();
        Emulator.set("GameScreen", "currentWorld", new Integer(0));
        Emulator.call("GameFlow", "switchScreen", new Class[] {int.class, boolean.class, boolean.class},
                new Object[] {new Integer(8), Boolean.FALSE, Boolean.FALSE});
        assertTrue("level select", Emulator.waitForState(8, 5000));
        type("1231");
        // Read once, so the asserts below pass only if the cheats change this same array in place.
        int[] progress = (int[]) Emulator.get("GameScreen", "worldProgress");
        type("1113");
        // Each 1113 opens two more slots: 0, then 2, then 4.
        assertEquals(2, progress[0]);
        type("1113");
        assertEquals(4, progress[0]);
        type("1121");
        assertEquals(5, progress[0]);
        type("1331");
        int[][] stars = (int[][]) Emulator.get("GameScreen", "levelStars");
        assertEquals(3, stars[4][4]);
        assertEquals("and the game runs on", 8, Emulator.getInt("GameScreen", "state"));
        type("1231");
    }

    /** Clearing: a key outside a code, '*' in cheat mode, 3 s without a key; in cheat mode other keys leave it. */
    @Test
    public void d_inputIsCleared() throws Exception {
        newGameOnMap();
        type("12");
        assertEquals(12, Emulator.getInt("GameScreen", "cheatCode"));
        type("1");
        // 121 begins no code, so the typed digits are dropped.
        assertEquals("121 starts no code", 0, Emulator.getInt("GameScreen", "cheatCode"));
        type("1");
        Emulator.press(ZERO);
        assertEquals("another key", 0, Emulator.getInt("GameScreen", "cheatCode"));
        type("1");
        // Just over the 3 s limit without a key.
        Thread.sleep(3300);
        assertEquals("3 s without a key", 0, Emulator.getInt("GameScreen", "cheatCode"));

        type("1231");
        type("13");
        Emulator.press(ZERO);
        assertEquals("in cheat mode other keys are let through", 13, Emulator.getInt("GameScreen", "cheatCode"));
        Emulator.press(STAR);
        assertEquals("'*' clears", 0, Emulator.getInt("GameScreen", "cheatCode"));
        type("1231");
        assertEquals(Boolean.FALSE, Emulator.get("GameScreen", "cheatMode"));
    }

    /** Without HAS-CHEATS no code is typed, and cheat mode left on does nothing. */
    @Test
    public void e_withoutCheatsNothingHappens() throws Exception {
        newGameOnMap();
        // The finally restores both flags, since later tests in name order need cheats on and
        // cheat mode off.
        Emulator.set("GameScreen", "cheatsEnabled", Boolean.FALSE);
        try {
            type("1231");
            assertEquals(Boolean.FALSE, Emulator.get("GameScreen", "cheatMode"));
            assertEquals(0, Emulator.getInt("GameScreen", "cheatCode"));
            Emulator.set("GameScreen", "cheatMode", Boolean.TRUE);
            type("1112");
            assertArrayEquals(new int[] {0, -1, -1, -1, -1}, (int[]) Emulator.get("GameScreen", "worldProgress"));
        } finally {
            Emulator.set("GameScreen", "cheatMode", Boolean.FALSE);
            Emulator.set("GameScreen", "cheatsEnabled", Boolean.TRUE);
        }
    }

    /**
     * Hidden-object level (state 9): 1323 fills the world's collectibles and stars; 1131 marks the level's
     * objectives done and the level ends; 1132 opens the results, which fire leaves as after a level's end.
     */
    @Test
    public void h_hiddenObjectLevelWonOrEndedByCode() throws Exception {
        newGameOnMap();
        // A zeroed star table, so any saved stars show as a sum above 0.
        Emulator.set("GameScreen", "levelStars", new int[5][5]);
        // pendingLevel and levelPick both name level 12, the level loaded into state 9.
        Emulator.set("GameScreen", "pendingLevel", new Integer(12));
        Emulator.set("GameScreen", "currentWorld", new Integer(0));
        Emulator.set("GameScreen", "levelPick", new Integer(12));
        load(9);
        type("1231");
        type("1323");
        assertTrue("the world's collectibles", ((boolean[][]) Emulator.get("GameScreen", "unlockedItems"))[0][8]);
        assertEquals("and its slots' stars", 3, ((int[][]) Emulator.get("GameScreen", "collectiblesFound"))[0][4]);
        type("1131");
        int[] stars = ((int[][]) Emulator.get("GameScreen", "levelStars"))[0];
        assertTrue("the level's stars saved", stars[0] + stars[1] + stars[2] + stars[3] + stars[4] > 0);
        int[] attrs = (int[]) member(Emulator.get("GameScreen", "primaryEntity"), "attrs");
        // Both bits of 0x14 must be set. Example: 0x1C & 0x14 is 0x14, but 0x10 & 0x14 is not.
        assertEquals("objectives and outro done", 0x14, attrs[17] & 0x14);
        // The level ends on a later frame, hence the wait.
        Thread.sleep(300);
        assertEquals("the level ends: level complete", 17, Emulator.getInt("GameScreen", "screenId"));
        // The first level has ended, so a fresh one is loaded for 1132.
        load(9);
        type("1132");
        assertEquals("the results", 10, Emulator.getInt("GameScreen", "screenId"));
        Thread.sleep(300);
        Emulator.press(FIRE);
        arrive(8);
    }

    /** 1133 in a level: the hints the HUD shows (at most 5), which key 0 then spends. */
    @Test
    public void i_hintsByCode() throws Exception {
        newGameOnMap();
        Emulator.set("GameScreen", "pendingLevel", new Integer(12));
        Emulator.set("GameScreen", "levelPick", new Integer(12));
        load(9);
        // Zeroed so the 5 the cheat gives is seen.
        Emulator.set("GameScreen", "hintsLeft", new Integer(0));
        type("1231");
        type("1133");
        assertEquals(5, Emulator.getInt("GameScreen", "hintsLeft"));
        Emulator.press(ZERO);
        assertEquals("use hint?", 15, Emulator.getInt("GameScreen", "screenId"));
        Emulator.press(-1);
        Emulator.press(FIRE);
        assertEquals("a hint spent", 4, Emulator.getInt("GameScreen", "hintsLeft"));
        type("1231");
    }

    /** Puzzle (state 11): 1131 wins it, rated from its 5 items, 3 lives and 20 s (results after a key); 1132 takes
     *  the win back. */
    @Test
    public void f_puzzleWonByCode() throws Exception {
        newGameOnMap();
        Emulator.set("GameScreen", "levelPick", new Integer(2));
        Emulator.set("GameScreen", "gameLevelIndex", new Integer(1));
        load(11);
        type("1231");
        type("1131");
        assertEquals(Boolean.TRUE, Emulator.get("GameScreen", "puzzleWon"));
        int items = Emulator.getInt("GameScreen", "maxCollected"), limit = Emulator.getInt("GameScreen", "timeLimit");
        // Integer rating. Example: 5 items and a 60000 ms limit give 200 + 70 + 33 = 303.
        assertEquals(5 * 200 / items + 3 * 70 / 3 + (limit - 20000) * 50 / limit, Emulator.getInt("GameScreen", "score"));
        assertEquals("the won screen", 7, Emulator.getInt("GameScreen", "puzzleScreen"));
        Emulator.press(FIRE);
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s for the results screen.
        while (Emulator.getInt("GameScreen", "puzzleScreen") != 8 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("the results (after the rating, screen 4)", 8, Emulator.getInt("GameScreen", "puzzleScreen"));
        type("1132");
        assertEquals(Boolean.FALSE, Emulator.get("GameScreen", "puzzleWon"));
    }

    /** Mini-game (state 10): 1131 wins it as the last hit does, in 35 s. */
    @Test
    public void g_miniGameWonByCode() throws Exception {
        newGameOnMap();
        Emulator.set("GameScreen", "levelPick", new Integer(1));
        load(10);
        type("1231");
        type("1131");
        assertEquals(Boolean.TRUE, Emulator.get("GameScreen", "miniGameWon"));
        assertEquals(Emulator.getInt("GameScreen", "targetScore"), Emulator.getInt("GameScreen", "collected"));
        assertEquals("the win's time, 35 s, in the results", 35000, Emulator.getInt("GameScreen", "lastElapsed"));
        // A fresh mini-game, since the first one was won.
        load(10);
        type("1132");
        assertEquals("time up: retry or quit", 10, Emulator.getInt("GameScreen", "phase"));
        assertEquals(Boolean.FALSE, Emulator.get("GameScreen", "miniGameWon"));
    }

    /** Main menu: 1321 opens every mini-game, 1322 the next level of the list shown; the main menu saves both. */
    @Test
    public void j_miniGamesOpenByCodeAndAreSaved() throws Exception {
        newGameOnMap();
        // The byte flag makes the main menu load its sheets.
        Emulator.set("GameScreen", "forceReload", new Byte((byte) 1)); // the menu's sheets, as after a game
        load(5);
        type("1231");
        type("1321");
        Emulator.call("GameLoop", "enterMode", new Class[] {int.class}, new Object[] {new Integer(7)});
        type("1322");
        type("1231");
        // a restart: the boot's fresh progress, then the main menu's first step reads the record store
        Emulator.call("GameSaveManager", "initState", NONE, NO_ARGS);
        // Phase 0 of the main menu reads the record store, so these asserts check what was saved.
        Emulator.call("GameFlow", "handleMainMenu", new Class[] {int.class}, new Object[] {new Integer(0)});
        assertArrayEquals(new boolean[] {true, true, true, true}, (boolean[]) Emulator.get("GameScreen", "unlockFlags"));
        assertEquals(10, ((int[]) Emulator.get("GameScreen", "lastOpenLevel"))[Emulator.getInt("GameScreen", "extrasGameIndex")]);
    }

    // ---- helpers ----

    /** Starts the MIDlet with a JAD that sets HAS-CHEATS to 1. */
    private static void start() throws Exception {
        // A second call does nothing, keeping one MIDlet for all tests.
        if (started) {
            return;
        }
        started = true;
        // Written under target/ on every run; that folder must already exist.
        FileWriter jad = new FileWriter("target/cheats.jad");
        jad.write("MIDlet-1: Where's Wally, , GloftWWNW\nMIDlet-Name: Where's Wally\nMIDlet-Vendor: Gameloft\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Configuration: CLDC-1.1\nMicroEdition-Profile: MIDP-2.0\n"
                + "HAS-CHEATS: 1\n");
        jad.close();
        Emulator.start("target/cheats.jad");
    }

    /** A new game's progress on the world map, cheat input and mode cleared. */
    private static void newGameOnMap() throws Exception {
        start();
        // States below 5 are the boot. The sound prompt (state 3) is waited for for up to 30 s.
        if (Emulator.getInt("GameScreen", "state") < 5) {
            assertTrue("sound prompt", Emulator.waitForState(3, 30000));
        }
        Emulator.call("GameSaveManager", "initState", NONE, NO_ARGS);
        Emulator.set("GameScreen", "selectedWorld", new Integer(0));
        Emulator.set("GameScreen", "cheatMode", Boolean.FALSE);
        // Leftover digits would otherwise join the next test's first code.
        Emulator.call("Records", "clearCheatInput", NONE, NO_ARGS);
        // The map must run at least 3 frames after arriving, so phase 0 has finished and a frame
        // has been drawn.
        int frame = Emulator.getInt("GameScreen", "frameCount");
        Class[] types = {int.class, boolean.class, boolean.class};
        // From the sound prompt, the map goes through loading with sheets forced to reload, and
        // fire is pressed once loading is done.
        if (Emulator.getInt("GameScreen", "state") == 3) {
            Emulator.set("GameScreen", "forceReload", new Byte((byte) 1));
            Emulator.call("GameFlow", "switchScreen", types, new Object[] {new Integer(7), Boolean.TRUE, Boolean.TRUE});
            long end = System.currentTimeMillis() + 20000;
            while (Emulator.get("GameScreen", "loadingDone") != Boolean.TRUE && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            Emulator.press(FIRE);
        } else if (Emulator.getInt("GameScreen", "state") != 7) {
            Emulator.call("GameFlow", "switchScreen", types, new Object[] {new Integer(7), Boolean.FALSE, Boolean.FALSE});
        }
        long end = System.currentTimeMillis() + 20000;
        while ((Emulator.getInt("GameScreen", "state") != 7 || Emulator.get("GameScreen", "stateChangePending") == Boolean.TRUE
                || Emulator.getInt("GameScreen", "frameCount") < frame + 3) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("world map", 7, Emulator.getInt("GameScreen", "state"));
        Thread.sleep(100);
    }

    /** Enters a game state through the loading screen, as the level select does, and waits for it. */
    private static void load(int state) throws Exception {
        Class[] types = {int.class, boolean.class, boolean.class};
        Emulator.call("GameFlow", "switchScreen", types, new Object[] {new Integer(state), Boolean.TRUE, Boolean.TRUE});
        arrive(state);
    }

    /** Waits for a state past the loading screen (fire once it has loaded). */
    private static void arrive(int state) throws Exception {
        // The loading screen (state 1) must appear within 10 s.
        assertTrue("loading", Emulator.waitForState(1, 10000));
        long end = System.currentTimeMillis() + 20000;
        while (Emulator.getInt("GameScreen", "state") != state && System.currentTimeMillis() < end) {
            // Fire is pressed on every poll once loading is done, until the target state shows.
            if (Emulator.get("GameScreen", "loadingDone") == Boolean.TRUE) {
                Emulator.press(FIRE);
            }
            Thread.sleep(10);
        }
        assertTrue("state " + state, Emulator.waitForState(state, 100));
        Thread.sleep(300);
        assertEquals(0, Emulator.getInt("GameScreen", "runState"));
    }

    private static Object member(Object o, String name) throws Exception {
        // getDeclaredField finds only the object's own class's fields, not inherited ones.
        // setAccessible lets a private field be read.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Types digits as key presses. */
    private static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            // The char is widened to its key code. Example: '1' is pressed as 49.
            Emulator.press(digits.charAt(i));
        }
    }
}
