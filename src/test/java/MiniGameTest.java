import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The mini-game (state 10, MiniGame.handleState with GameLogic's helpers) inside MicroEmulator. Each test starts
 * a level from the main menu's tutorials list or the mini-game's level list, as a player does.
 */
public class MiniGameTest {
    // MiniGame's keypad points of the keys 1..9, and their key codes
    private static final int[][] POINTS = {{48, 80}, {120, 80}, {192, 80}, {40, 160}, {120, 160}, {192, 160},
            {30, 256}, {120, 256}, {192, 256}};

    @BeforeClass
    public static void startAndWaitForThePrompt() throws Exception {
        Emulator.start();
        assertTrue("sound prompt", Emulator.waitForState(3, 30000));
        // to the main menu with the sound left off
        set("forceReload", new Byte((byte) 1));
        Emulator.call("GameFlow", "switchScreen", new Class[] {int.class, boolean.class, boolean.class},
                new Object[] {new Integer(5), Boolean.TRUE, Boolean.TRUE});
        assertTrue("main menu", toState(5));
    }

    private static int gs(String field) throws Exception {
        return Emulator.getInt("GameScreen", field);
    }

    private static void set(String field, Object value) throws Exception {
        Emulator.set("GameScreen", field, value);
    }

    /**
     * getDeclaredField looks only at the object's own runtime class, so a field declared in a
     * superclass is not found here.
     */
    private static Object member(Object object, String name) throws Exception {
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    private static Object[] characters() throws Exception {
        return (Object[]) Emulator.get("GameScreen", "moleSprites");
    }

    /**
     * The state must also be 10, so the same phase number in another state does not count. It
     * gives false after the time runs out rather than failing the test.
     */
    private static boolean waitForPhase(int phase, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (gs("state") == 10 && gs("phase") == phase) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Starts mini-game level `level` as a player does: from the tutorials list (level 1) or from the mini-game's
     * level list (list mode), the menu opening on that list as after a game (its return route, exitMode).
     */
    private static void play(int level, boolean tutorial) throws Exception {
        // From a running mini-game, the menu is reached first through its loading screen, as the
        // player's way out does. Only then can the route be set.
        Class[] types = {int.class, boolean.class, boolean.class};
        if (gs("state") == 10) {
            Emulator.call("GameFlow", "switchScreen", types, new Object[] {new Integer(5), Boolean.TRUE, Boolean.TRUE});
        }
        assertTrue("the menu", toState(5));
        set("exitMode", new Integer(tutorial ? 2 : 4));
        // Called with false and false, the switch opens the menu straight on the list that
        // exitMode names: 2 the tutorials, 4 the mini-game list.
        Emulator.call("GameFlow", "switchScreen", types, new Object[] {new Integer(5), Boolean.FALSE, Boolean.FALSE});
        // menuType 8 is the tutorials list and 7 the mini-game list.
        assertTrue("the list", waitForInt("menuType", tutorial ? 8 : 7, 5000));
        Thread.sleep(800);
        set("selection", new Integer(tutorial ? 114 : 37 + level));
        // The tutorial's item is 114. A list level's item is 37 + level, so level 3 is item 40.
        press(-5);
        assertTrue("play starts after the intro texts", toState(10) && toPlay());
        assertEquals(level, gs("levelPick"));
    }

    /** Waits for a state, answering the loading screen's key once it is done. */
    private static boolean toState(int state) throws Exception {
        // The pause lets a switch just requested leave the current state, so the old state is not
        // taken as arrival.
        Thread.sleep(300);
        long end = System.currentTimeMillis() + 20000;
        while (gs("state") != state && System.currentTimeMillis() < end) {
            // Fire is sent only once loadingDone is set. It goes again every loop while the
            // loading screen stays.
            if (gs("state") == 1 && Boolean.TRUE.equals(Emulator.get("GameScreen", "loadingDone"))) {
                press(-5);
            }
            Thread.sleep(20);
        }
        return gs("state") == state;
    }

    /** Past the tutorial pages to the play phase. */
    private static boolean toPlay() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Fire turns the tutorial pages (phase 6) for up to 10 s, then it waits for play (phase
        // 1).
        while (gs("phase") == 6 && System.currentTimeMillis() < end) {
            press(-5);
        }
        return waitForPhase(1, 10000);
    }

    /** Waits until a character of the kind (0 to hit, 1 the other) is up; its index. */
    private static int characterUp(int kind) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Object[] c = characters();
            for (int i = 0; i < c.length; i++) {
                // A character counts as up only in state 2, with its kind in values[2] and
                // values[0] above 400.
                if (((Integer) member(c[i], "state")).intValue() == 2 && ((int[]) member(c[i], "values"))[2] == kind
                        && ((int[]) member(c[i], "values"))[0] > 400) {
                    return i;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no character of kind " + kind + " came up");
    }

    private static int key(Object character) throws Exception {
        int x = ((Integer) member(character, "x")).intValue();
        int y = ((Integer) member(character, "y")).intValue();
        for (int k = 0; k < POINTS.length; k++) {
            if (POINTS[k][0] == x && POINTS[k][1] == y) {
                // Gives the key code of digit '1' + k. For example, point 4 at {120, 160} gives
                // '5', code 53. A character must stand exactly on a keypad point.
                return '1' + k;
            }
        }
        throw new AssertionError("no key points at " + x + "," + y);
    }

    // Keys and touches go through the host's display, as the window sends them (many reflective calls of one
    // method make the JVM generate an accessor in the MIDlet's class loader, which MicroEmulator refuses).
    private static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(70);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(70);
    }

    private static void tap(int x, int y) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
        Thread.sleep(70);
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
        Thread.sleep(70);
    }

    /** Leaving for the main menu: its loading screen waits for a key. */
    private static boolean leavesForTheMenu() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Leaving is counted on the loading screen aimed at state 5, before its key, which
            // these tests leave unpressed.
            if (gs("state") == 1 && gs("loadTarget") == 5) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private static boolean waitForInt(String field, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (gs(field) != value && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return gs(field) == value;
    }

    /** The keypad hits the characters, the collected points reach the target, the results, back to the menu. */
    @Test
    public void keysHitTheCharactersUntilTheLevelIsWon() throws Exception {
        play(1, true);
        int target = gs("targetScore");
        for (int n = 1; n <= target; n++) {
            press(key(characters()[characterUp(0)]));
            assertTrue("a hit scores a point", waitForInt("collected", n, 2000));
        }
        assertEquals(0, gs("misses"));
        assertTrue("won: 'level complete'", waitForPhase(7, 2000));
        press(-5);
        assertTrue("the results count the stars up", waitForPhase(9, 3000));
        // Integer division. For example, a limit of 60000 and 36000 elapsed give 24000 x 500 /
        // 60000 = 200.
        assertEquals("time left x 500 / time", (gs("timeLimit") - gs("lastElapsed")) * 500 / gs("timeLimit"), gs("score"));
        assertEquals(3, gs("starsEarned"));
        Thread.sleep(300);
        press(-5);
        assertTrue("the tutorial returns to the main menu", leavesForTheMenu());
        assertEquals(2, gs("exitMode"));
    }

    /** Touches hit a character that is up; touching the ground is a miss, with its text rising. */
    @Test
    public void touchesHitCharactersAndMissTheGround() throws Exception {
        play(2, false);
        Object up = characters()[characterUp(0)];
        tap(((Integer) member(up, "x")).intValue(), ((Integer) member(up, "y")).intValue());
        assertTrue("the touched character scores", waitForInt("collected", 1, 2000));
        // y 300 lies below the keypad's lowest row (256), where no character stands.
        tap(120, 300);
        assertTrue("ground: a miss", waitForInt("misses", 1, 2000));
        assertEquals(Boolean.TRUE, Emulator.get("GameScreen", "showMissText"));
        assertEquals("no point for a miss", 1, gs("collected"));
    }

    /** The time running out is a loss offering retry and quit; retry starts the level again. */
    @Test
    public void timeUpOffersRetryAndQuit() throws Exception {
        play(3, false);
        set("elapsed", new Integer(gs("timeLimit") - 50));
        // Elapsed was set 50 ms short of the limit, so time runs out well inside this wait.
        assertTrue("time up", waitForPhase(10, 2000));
        assertEquals(Boolean.FALSE, Emulator.get("GameScreen", "miniGameWon"));
        Thread.sleep(2300); // the 'time up' banner, then the dialog
        assertEquals("retry is chosen first", 1, gs("menuChoice"));
        press(-5);
        assertTrue("retry loads the level again", Emulator.waitForState(1, 5000));
        assertTrue(toState(10) && toPlay());
        set("elapsed", new Integer(gs("timeLimit") - 50));
        assertTrue(waitForPhase(10, 2000));
        Thread.sleep(2300);
        // Down moves the choice from retry (1) to quit (2).
        press(-2);
        assertEquals("down: quit", 2, gs("menuChoice"));
        press(-5);
        assertTrue("quit leaves for the mini-game list", leavesForTheMenu());
        assertEquals(4, gs("exitMode"));
    }

    /** The other character costs its points (never below 0) and shakes the screen for 400 ms. */
    @Test
    public void theOtherCharacterCostsAPointAndShakes() throws Exception {
        play(4, false);
        press(key(characters()[characterUp(0)]));
        assertTrue(waitForInt("collected", 1, 2000));
        set("otherChance", new Integer(100));
        // otherChance was set to 100 before waiting for kind 1. It is set to 0 before waiting for
        // kind 0.
        press(key(characters()[characterUp(1)]));
        assertTrue("its points are -1", waitForInt("collected", 0, 2000));
        assertEquals(Boolean.TRUE, Emulator.get("GameScreen", "bonusActive"));
        boolean shaken = false;
        for (int i = 0; i < 20 && !shaken; i++) {
            shaken = gs("viewOffsetX") != 0 || gs("viewOffsetY") != 0;
            Thread.sleep(10);
        }
        assertTrue("the view shakes", shaken);
        // 600 ms covers the 400 ms shake with room to spare.
        Thread.sleep(600);
        assertEquals("the shake is over", Boolean.FALSE, Emulator.get("GameScreen", "bonusActive"));
        assertEquals(0, gs("viewOffsetX"));
        assertEquals(0, gs("viewOffsetY"));
        set("otherChance", new Integer(0));
        press(key(characters()[characterUp(0)]));
        assertTrue(waitForInt("collected", 1, 2000));
        set("otherChance", new Integer(100));
        set("pointsOther", new Integer(-3));
        // At -3, collected would fall from 1 to -2, so this checks the floor at 0.
        press(key(characters()[characterUp(1)]));
        Thread.sleep(300);
        assertEquals("collected never goes below 0", 0, gs("collected"));
    }

    /** Score = time left x 500 / time - 10 x misses (at least 0); stars at 70, 140, 200; the results reveal them. */
    @Test
    public void scoreAndStars() throws Exception {
        // elapsed of 60 s, misses, score, stars
        int[][] cases = {{36000, 0, 200, 3}, {36000, 1, 190, 2}, {43200, 0, 140, 2}, {43200, 1, 130, 1},
                {51600, 0, 70, 1}, {51720, 0, 69, 0}, {59000, 5, 0, 0}};
        // Worked cases: 51720 elapsed leaves 8280 x 500 / 60000 = 69, just under the one-star 70.
        // 59000 elapsed with 5 misses gives 8 - 50, floored to 0.
        for (int i = 0; i < cases.length; i++) {
            set("timeLimit", new Integer(60000));
            set("elapsed", new Integer(cases[i][0]));
            set("misses", new Integer(cases[i][1]));
            // computeScore reads only the three fields set above. It writes score, rating and
            // starsEarned.
            Emulator.call("MiniGame", "computeScore", new Class[0], new Object[0]);
            assertEquals("score, case " + i, cases[i][2], gs("score"));
            assertEquals("stars, case " + i, cases[i][3], gs("rating"));
            assertEquals("stars revealed, case " + i, cases[i][3], gs("starsEarned"));
        }
    }

    /**
     * List mode: a win enters its time, misses and score into the level's top-6 table at its rank; above 70 points
     * it unlocks the next level (GameFlow.advanceLevel), at 70 or less it does not and says so on leaving.
     * The tables are the saved progress's (GameSaveManager.initState), saved with it: a restart reads them back.
     */
    @Test
    public void listModeTableAndUnlock() throws Exception {
        // Fresh progress, so level 1's table holds this win alone and its count comes out as 1.
        Emulator.call("GameSaveManager", "initState", new Class[0], new Object[0]);
        play(1, false);
        set("targetScore", new Integer(2));
        // A target of 2 means two hits win.
        for (int n = 1; n <= 2; n++) {
            press(key(characters()[characterUp(0)]));
            assertTrue(waitForInt("collected", n, 2000));
        }
        assertTrue(waitForPhase(7, 2000));
        int score = gs("score");
        assertTrue(score > 70);
        // lastOpenLevel[0] moves to 1 only because the score is above 70.
        assertEquals("the next level is open", 1, ((int[]) Emulator.get("GameScreen", "lastOpenLevel"))[0]);
        assertEquals(1, ((int[]) Emulator.get("GameScreen", "recordCounts"))[0]);
        assertEquals(score, ((int[][]) Emulator.get("GameScreen", "recordScores"))[0][0]);
        assertEquals(gs("lastElapsed"), ((int[][]) Emulator.get("GameScreen", "recordTimes"))[0][0]);
        assertEquals("new row marked", 70, gs("highlightRow"));
        press(-5);
        assertTrue("the table", waitForPhase(10, 2000));
        Thread.sleep(300);
        assertEquals("the game runs on", 0, gs("runState"));
        press(-5);
        assertTrue("back to the mini-game list", leavesForTheMenu());
        assertEquals(4, gs("exitMode"));
        // a restart: the boot's fresh progress, then the main menu's first step reads the record store
        Emulator.set("GameScreen", "stateBuffer", null);
        Emulator.call("GameSaveManager", "initState", new Class[0], new Object[0]);
        // The table was cleared by initState, so the score checked next can only come back from
        // the saved record.
        Emulator.call("GameFlow", "handleMainMenu", new Class[] {int.class}, new Object[] {new Integer(0)});
        assertEquals("the table after a restart", score, ((int[][]) Emulator.get("GameScreen", "recordScores"))[0][0]);

        // level 2 with a poor score: no unlock, and the 'score more than 70' message on leaving
        play(2, false);
        set("targetScore", new Integer(1));
        set("misses", new Integer(60));
        // 60 misses take 600 points, more than the 500 a win can reach, so the score is floored at
        // 0.
        press(key(characters()[characterUp(0)]));
        assertTrue(waitForPhase(7, 2000));
        assertEquals(0, gs("score"));
        assertEquals("no unlock at 70 points or less", 1, ((int[]) Emulator.get("GameScreen", "lastOpenLevel"))[0]);
        // A win at 0 points still enters its row in level 2's table.
        assertEquals(1, ((int[]) Emulator.get("GameScreen", "recordCounts"))[1]);
        press(-5);
        assertTrue(waitForPhase(10, 2000));
        Thread.sleep(300);
        press(-5);
        // Phase 13 is the 'score more than 70' message shown on leaving.
        assertTrue("the message", waitForPhase(13, 2000));
        Thread.sleep(300);
        press(-5);
        assertTrue(leavesForTheMenu());
    }
}
