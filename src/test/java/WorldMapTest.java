/*
 * Checks the world map and its level select by reflection on the running MIDlet. Each test calls
 * newGame to reset progress through GameSaveManager.initState, and most then call toMap to reach
 * state 7 through GameFlow.switchScreen. They press keys with press and read GameScreen fields,
 * polling with waitFor wherever the game animates. Every game call goes through invoke, which
 * finds a declared method by name and parameter types and runs it through a method handle, with
 * the target in front for instance methods. The tests share one game, so each relies on newGame to
 * undo earlier changes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The world map (state 7), the level select of a world (state 8) and the saved progress (record
 * store "WhereIsWally"). The tests share one MIDlet and run in name order: the last one starts a level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldMapTest {
    /**
     * Key codes passed to GameScreen's keyPressed and keyReleased by press.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -22;
    /**
     * Empty parameter types and arguments for the no-argument methods run through invoke.
     */
    private static final Class[] NONE = new Class[0];
    private static final Object[] NO_ARGS = new Object[0];

    /** A new game shows world 1 open and the others locked; world 1's intro page, then its level select. */
    @Test
    public void a_newGameOpensTheFirstWorldOnly() throws Exception {
        newGame();
        toMap();
        assertEquals(0, Emulator.getInt("GameScreen", "currentWorld"));
        // Progress per world: -1 means locked, and otherwise the value is the index of the last
        // open slot, so a new game has only slot 1 of world 1 open.
        assertArrayEquals(new int[] {0, -1, -1, -1, -1}, (int[]) Emulator.get("GameScreen", "worldProgress"));
        assertEquals(Boolean.TRUE, call("WorldMap", "isUnlocked", 0));
        for (int w = 1; w < 5; w++) {
            assertEquals("world " + (w + 1), Boolean.FALSE, call("WorldMap", "isUnlocked", w));
        }
        // The first fire on world 1 shows its intro page (phase 2) instead of the level select,
        // and a second fire goes on to state 8.
        press(FIRE);
        assertEquals("the world's intro page the first time", 2, Emulator.getInt("GameScreen", "worldMapPhase"));
        press(FIRE);
        assertTrue("level select", Emulator.waitForState(8, 3000));
        assertEquals(0, Emulator.getInt("GameScreen", "selectedWorld"));
        press(BACK);
        assertTrue("back returns to the map", Emulator.waitForState(7, 3000));
    }

    /** World map rules: the direction table, a locked world is refused with its info, the intro comes once. */
    @Test
    public void b_mapKeysLockedWorldAndIntroOnce() throws Exception {
        newGame();
        // Clears every world's intro flag, so world 1's intro shows again below, whatever earlier
        // tests did.
        Emulator.set("GameScreen", "worldIntroSeen", new boolean[5]);
        toMap();
        // The expected world after each key follows the map's direction table, not a next or
        // previous order. Starting from world index 0: right 0 to 1, up 1 to 2, left 2 to 3, down
        // 3 to 0, up 0 to 3, up 3 to 4, right 4 to 0.
        int[] keys = {RIGHT, UP, LEFT, DOWN, UP, UP, RIGHT};
        int[] worlds = {1, 2, 3, 0, 3, 4, 0};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals("key " + i, worlds[i], Emulator.getInt("GameScreen", "currentWorld"));
        }
        // From index 0, right moves to world 2 (index 1), which is still locked.
        press(RIGHT);
        press(FIRE);
        // A fixed sleep instead of waitForState, because the check is that the state stays 7 after
        // a locked world is chosen.
        Thread.sleep(200);
        assertEquals("a locked world is refused", 7, Emulator.getInt("GameScreen", "state"));
        assertEquals(0, Emulator.getInt("GameScreen", "worldMapPhase"));
        assertEquals("its info shows", Boolean.TRUE, Emulator.get("GameScreen", "showWorldInfo"));
        press(BACK);
        Thread.sleep(200);
        assertEquals("back closes the info", Boolean.FALSE, Emulator.get("GameScreen", "showWorldInfo"));
        assertEquals("and stays on the map", 7, Emulator.getInt("GameScreen", "state"));

        // Left goes back to world 1, and fire shows its intro because the flags were cleared
        // above.
        press(LEFT);
        press(FIRE);
        assertEquals(2, Emulator.getInt("GameScreen", "worldMapPhase"));
        press(BACK);
        Thread.sleep(200);
        assertEquals("back leaves the intro", 0, Emulator.getInt("GameScreen", "worldMapPhase"));
        // Backing out of the intro does not mark it seen. Fire shows it again, a second fire
        // passes on to the level select, and only after that does the next entry skip it.
        press(FIRE);
        press(FIRE);
        assertTrue(Emulator.waitForState(8, 3000));
        press(BACK);
        assertTrue(Emulator.waitForState(7, 3000));
        press(FIRE);
        assertTrue("no intro the second time", Emulator.waitForState(8, 3000));

        // a locked world below an open one: its lock plays its animation on the map, then stands still
        ((int[]) Emulator.get("GameScreen", "worldProgress"))[2] = 0;
        // Leaving the level select returns to the map with world 3 now at progress 0 while world 2
        // is still -1.
        press(BACK);
        assertTrue(Emulator.waitForState(7, 3000));
        press(RIGHT);
        press(FIRE);
        // cursorSlot is 1 while the lock plays and goes back to -1 once it stands still, with the
        // state still on the map.
        assertEquals("the lock of world 2 animates", 1, Emulator.getInt("GameScreen", "cursorSlot"));
        waitFor("cursorSlot", -1, 5000);
        assertEquals(7, Emulator.getInt("GameScreen", "state"));
    }

    /** Unlocking after a level: slots by the slot cleared, then worlds by their star requirement (layout [5][64]). */
    @Test
    public void c_unlockingSlotsThenWorlds() throws Exception {
        newGame();
        // updateUnlocks reads the world and the cleared slot from currentWorld and cursorIndex, so
        // both are set before each call.
        Emulator.set("GameScreen", "currentWorld", new Integer(0));
        Emulator.set("GameScreen", "cursorIndex", new Integer(0));
        // Clearing slot 1 (cursorIndex 0) raises world 1's progress from 0 to 2 and flags slots 2
        // and 3 in revealPending. The result is the number of slots opened.
        assertEquals("slot 1 cleared opens slots 2 and 3", 2, unlock(true));
        int[] progress = (int[]) Emulator.get("GameScreen", "worldProgress");
        assertEquals(2, progress[0]);
        boolean[][] reveal = (boolean[][]) Emulator.get("GameScreen", "revealPending");
        assertTrue(reveal[0][1] && reveal[0][2] && !reveal[0][3]);
        // Clearing the same slot again leaves progress at 2 and opens nothing.
        assertEquals("slot 1 again opens nothing more", 0, unlock(true));
        Emulator.set("GameScreen", "cursorIndex", new Integer(2));
        // cursorIndex 2 is slot 3, so progress goes from 2 to 4.
        assertEquals("slot 3 cleared opens slots 4 and 5", 2, unlock(true));
        assertEquals(4, progress[0]);

        // levelStars is indexed by world and then level; one star on each of world 1's five levels
        // totals 5.
        int[][] stars = (int[][]) Emulator.get("GameScreen", "levelStars");
        for (int i = 0; i < 5; i++) {
            stars[0][i] = 1;
        }
        // With false, only the star requirements are checked: 5 stars is one short of world 2's 6,
        // so progress[1] stays -1.
        assertEquals("5 stars: world 2 needs 6", 0, unlock(false));
        assertEquals(-1, progress[1]);
        // A second star on level 1 makes 6, which opens world 2 at progress 0. The call returns 4
        // here, as it does again when world 5 opens, and world 3 stays locked.
        stars[0][0] = 2;
        assertEquals(4, unlock(false));
        assertEquals(0, progress[1]);
        assertEquals(-1, progress[2]);

        // Entering the map right after a world opens runs the star count first (phase 1). It then
        // drops to phase 0 with starCounter at 6 and the cursor on the new world.
        toMap();
        assertEquals("the map counts the stars up to the new world", 1, Emulator.getInt("GameScreen", "worldMapPhase"));
        waitFor("worldMapPhase", 0, 5000);
        assertEquals(6, Emulator.getInt("GameScreen", "starCounter"));
        assertEquals("then stands on the new world", 1, Emulator.getInt("GameScreen", "currentWorld"));
        // Elements 2 and 3 of this layout cell must equal elements 0 and 1 of highlightRect; both
        // pairs are compared as one string, so a failure shows all four values.
        short[] lock = ((short[][][]) Emulator.get("GameScreen", "layoutCells"))[5][48];
        int[] rect = (int[]) Emulator.get("GameScreen", "highlightRect");
        assertEquals("the highlight is on world 2's lock (map group 5)", lock[2] + "," + lock[3], rect[0] + "," + rect[1]);

        // Three stars on every level of all five worlds meets every star requirement.
        for (int w = 0; w < 5; w++) {
            for (int l = 0; l < 5; l++) {
                stars[w][l] = 3;
            }
        }
        boolean[][] cleared = (boolean[][]) Emulator.get("GameScreen", "clearedLevels");
        // Every level of worlds 1 to 4 is marked cleared except world 4's last (w 3, l 4), so
        // world 5's extra rule still fails.
        for (int w = 0; w < 4; w++) {
            for (int l = 0; l < 5; l++) {
                cleared[w][l] = w != 3 || l != 4;
            }
        }
        // Stars alone open worlds 3 and 4, but world 5 stays at -1 until that last level is
        // cleared.
        unlock(false);
        assertEquals("enough stars open worlds 3 and 4", 0, progress[3]);
        assertEquals("world 5 also needs every level of worlds 1 to 4", -1, progress[4]);
        cleared[3][4] = true;
        assertEquals(4, unlock(false));
        assertEquals(0, progress[4]);
    }

    /** Level select rules: newly opened slots are revealed one by one, the cursor stays on open slots. */
    @Test
    public void d_levelSelectRevealsNewSlots() throws Exception {
        newGame();
        Emulator.set("GameScreen", "currentWorld", new Integer(0));
        Emulator.set("GameScreen", "cursorIndex", new Integer(0));
        // Opens slots 2 and 3 of world 1 with their reveal flags set, which the level select plays
        // on entry.
        unlock(true);
        ((boolean[]) Emulator.get("GameScreen", "worldIntroSeen"))[0] = true;
        toMap();
        // The intro flag set above skips the intro, so one fire reaches the level select.
        press(FIRE);
        assertTrue(Emulator.waitForState(8, 3000));
        // menuState is 1 while the new slots are revealed and returns to 0 when done, with both
        // reveal flags then cleared.
        assertEquals("revealing", 1, Emulator.getInt("GameScreen", "menuState"));
        waitFor("menuState", 0, 5000);
        boolean[][] reveal = (boolean[][]) Emulator.get("GameScreen", "revealPending");
        assertFalse(reveal[0][1] || reveal[0][2]);
        // With progress 2, four downs from slot 1 stop at cursorIndex 2 (slot 3), and one up gives
        // 1.
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        assertEquals("the cursor stops at the last open slot", 2, Emulator.getInt("GameScreen", "cursorIndex"));
        press(UP);
        assertEquals(1, Emulator.getInt("GameScreen", "cursorIndex"));

        // 3 special items in 4 slots: each slot's medal is stamped, then the "world complete" message waits for a key
        int[] found = ((int[][]) Emulator.get("GameScreen", "collectiblesFound"))[0];
        // Entries 0, 1, 2 and 4 of world 1's collectiblesFound are set to 3, and re-entering the
        // level select is what starts the stamps.
        found[0] = found[1] = found[2] = found[4] = 3;
        press(BACK);
        assertTrue(Emulator.waitForState(7, 3000));
        press(FIRE);
        assertTrue(Emulator.waitForState(8, 3000));
        assertEquals("the stamps", 2, Emulator.getInt("GameScreen", "menuState"));
        waitFor("menuState", 3, 8000);
        // Once the stamps finish, collectiblesShown matches collectiblesFound for entry 4.
        assertEquals(3, ((int[][]) Emulator.get("GameScreen", "collectiblesShown"))[0][4]);
        // A key ends the message (menuState 0) and puts the cursor back on slot 1.
        press(FIRE);
        waitFor("menuState", 0, 3000);
        assertEquals("the cursor starts on the first slot", 0, Emulator.getInt("GameScreen", "cursorIndex"));
    }

    /** What the map saved comes back after a restart; reset progress clears it. */
    @Test
    public void e_progressSurvivesARestartAndReset() throws Exception {
        newGame();
        Emulator.set("GameScreen", "currentWorld", new Integer(0));
        Emulator.set("GameScreen", "cursorIndex", new Integer(0));
        // saveProgress(3) with pendingLevel 11 is what the restart below reads back as 3 stars on
        // world 1's first level.
        Emulator.set("GameScreen", "pendingLevel", new Integer(11));
        invoke("PauseMenu", "saveProgress", new Class[] {int.class}, new Object[] {new Integer(3)});
        ((int[]) Emulator.get("GameScreen", "hsCount"))[2] = 1234;
        // saveRecord(1) writes hsCount with entry 2 at 1234, which comes back after the restart.
        invoke("LevelLoader", "saveRecord", new Class[] {int.class}, new Object[] {new Integer(1)});
        unlock(true);
        ((boolean[]) Emulator.get("GameScreen", "worldIntroSeen"))[0] = true;
        toMap();
        press(FIRE);
        // Entering the world stores world 1's progress of 2, as set by the unlock just above.
        assertTrue("entering a world saves", Emulator.waitForState(8, 3000));

        Object canvas = Emulator.get("GloftWWNW", "engine");
        // hideNotify pauses the game, so the restart calls below are not interleaved with frames.
        host(canvas, "hideNotify");
        Thread.sleep(200);
        try {
            // a restart: the boot's fresh progress, then the main menu's first step reads both records of the store
            Emulator.set("GameScreen", "progressBuffer", null);
            Emulator.set("GameScreen", "stateBuffer", null);
            invoke("GameSaveManager", "initState", NONE, NO_ARGS);
            invoke("GameFlow", "handleMainMenu", new Class[] {int.class}, new Object[] {new Integer(0)});
            assertEquals("continue", Boolean.TRUE, Emulator.get("GameScreen", "hasSave"));
            assertArrayEquals(new int[] {2, -1, -1, -1, -1}, (int[]) Emulator.get("GameScreen", "worldProgress"));
            assertEquals(3, ((int[][]) Emulator.get("GameScreen", "levelStars"))[0][0]);
            assertEquals("record 2", 1234, ((int[]) Emulator.get("GameScreen", "hsCount"))[2]);

            // resetSession brings progress back to a new game's, and the main menu's first step
            // then finds no save and no stars.
            invoke("LevelLoader", "resetSession", NONE, NO_ARGS);
            assertArrayEquals(new int[] {0, -1, -1, -1, -1}, (int[]) Emulator.get("GameScreen", "worldProgress"));
            invoke("GameFlow", "handleMainMenu", new Class[] {int.class}, new Object[] {new Integer(0)});
            assertEquals("a new game after a reset", Boolean.FALSE, Emulator.get("GameScreen", "hasSave"));
            assertEquals(0, ((int[][]) Emulator.get("GameScreen", "levelStars"))[0][0]);
        } finally {
            // The finally resumes the game even when an assertion fails, since later tests share
            // the same MIDlet.
            Emulator.set("GameScreen", "selection", new Integer(-1));
            host(canvas, "showNotify");
        }
    }

    /** The cursor selects each open slot; choosing a hidden-object slot loads its level (state 9) for the world and stage chosen. */
    @Test
    public void z_levelSelectStartsALevel() throws Exception {
        newGame();
        ((int[]) Emulator.get("GameScreen", "worldProgress"))[1] = 4;
        ((boolean[]) Emulator.get("GameScreen", "worldIntroSeen"))[1] = true;
        // World 2 at progress 4 has all five slots open, and its intro flag is set, so right then
        // fire reach its level select directly.
        toMap();
        press(RIGHT);
        press(FIRE);
        assertTrue(Emulator.waitForState(8, 3000));
        assertEquals(1, Emulator.getInt("GameScreen", "selectedWorld"));
        // Four downs then four ups make selection read 2, 3, 4, 5, then 4, 3, 2, 1, one more than
        // the slot index, ending back on the first slot.
        for (int i = 0; i < 8; i++) {
            press(i < 4 ? DOWN : UP);
            assertEquals("the slot under the cursor is selected", i < 4 ? i + 2 : 8 - i, Emulator.getInt("GameScreen", "selection"));
        }
        press(FIRE);
        long end = System.currentTimeMillis() + 3000;
        // Polls loadTarget, not state, because the level is reached through the loading state
        // whose target is 9.
        while (Emulator.getInt("GameScreen", "loadTarget") != 9 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals("the loading state's target", 9, Emulator.getInt("GameScreen", "loadTarget"));
        // The first slot of world 2 gives pendingLevel 14 and levelPick 11, and currentWorld
        // follows the chosen world.
        assertEquals("world 2, first level", 14, Emulator.getInt("GameScreen", "pendingLevel"));
        assertEquals(11, Emulator.getInt("GameScreen", "levelPick"));
        assertEquals(1, Emulator.getInt("GameScreen", "currentWorld"));
    }

    // ---- helpers ----

    /** Starts the MIDlet if needed and gives it the progress of a new game, as the main menu does; the map opens on world 1. */
    private static void newGame() throws Exception {
        Emulator.start();
        // Before the main menu (state below 5), it waits for the sound prompt so toMap can start
        // from state 3.
        if (Emulator.getInt("GameScreen", "state") < 5) {
            assertTrue("sound prompt", Emulator.waitForState(3, 30000));
        }
        invoke("GameSaveManager", "initState", NONE, NO_ARGS);
        Emulator.set("GameScreen", "selectedWorld", new Integer(0));
    }

    /** Enters the world map: through the loading screen from the sound prompt, else straight. */
    private static void toMap() throws Exception {
        // The frame count is read before switching, so the wait below also requires three frames
        // of the map to have run.
        int frame = Emulator.getInt("GameScreen", "frameCount");
        // From the sound prompt, the map is reached through the loading screen: forceReload makes
        // it load, loadingDone is awaited, and fire leaves it.
        if (Emulator.getInt("GameScreen", "state") == 3) {
            Emulator.set("GameScreen", "forceReload", new Byte((byte) 1));
            switchScreen(7, true);
            waitFor("loadingDone", 1, 20000);
            press(FIRE);
        } else {
            switchScreen(7, false);
        }
        long end = System.currentTimeMillis() + 20000;
        // Loops until the state is 7 with no change pending and three frames drawn, or 20 seconds
        // pass; the assertion after it reports a timeout.
        while ((Emulator.getInt("GameScreen", "state") != 7 || Emulator.get("GameScreen", "stateChangePending") == Boolean.TRUE
                || Emulator.getInt("GameScreen", "frameCount") < frame + 3) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("world map", 7, Emulator.getInt("GameScreen", "state"));
        Thread.sleep(100);
    }

    /**
     * Passes viaLoading as both boolean arguments of GameFlow.switchScreen.
     */
    private static void switchScreen(int state, boolean viaLoading) throws Exception {
        invoke("GameFlow", "switchScreen", new Class[] {int.class, boolean.class, boolean.class},
                new Object[] {new Integer(state), Boolean.valueOf(viaLoading), Boolean.valueOf(viaLoading)});
    }

    /**
     * Returns updateUnlocks' count: slots opened for a cleared slot (0 when none), and 4 in the
     * cases above where a world opens.
     */
    private static int unlock(boolean levelCleared) throws Exception {
        return ((Integer) invoke("PauseMenu", "updateUnlocks", new Class[] {boolean.class},
                new Object[] {Boolean.valueOf(levelCleared)})).intValue();
    }

    /**
     * With no target, invoke calls the method without a receiver, so the method must be static,
     * such as WorldMap.isUnlocked for a world index.
     */
    private static Object call(String className, String method, int arg) throws Exception {
        return invoke(className, method, new Class[] {int.class}, new Object[] {new Integer(arg)});
    }

    /** Waits until an int or boolean field of GameScreen has the value (booleans as 0/1). */
    private static void waitFor(String field, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Object v = Emulator.get("GameScreen", field);
            // A Boolean counts as 1 or 0; any other value must be a Number, or the cast fails.
            int now = v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
            if (now == value) {
                return;
            }
            Thread.sleep(10);
        }
        // On timeout, the string comparison fails with the field name and both values.
        assertEquals(field, String.valueOf(value), String.valueOf(Emulator.get("GameScreen", field)));
    }

    /** The host hides or shows the canvas (hideNotify pauses the game, showNotify resumes it). */
    private static void host(Object canvas, String method) throws Exception {
        invoke(canvas, "GameScreen", method, NONE, NO_ARGS);
    }

    /** Presses and releases a key as the host does, one frame apart (as Emulator.press). */
    private static void press(int keyCode) throws Exception {
        // GloftWWNW's engine field holds the GameScreen canvas that receives the key calls.
        Object canvas = Emulator.get("GloftWWNW", "engine");
        Class[] types = {int.class};
        Object[] args = {new Integer(keyCode)};
        invoke(canvas, "GameScreen", "keyPressed", types, args);
        Thread.sleep(70);
        invoke(canvas, "GameScreen", "keyReleased", types, args);
        Thread.sleep(70);
    }

    private static Object invoke(String className, String method, Class[] types, Object[] args) throws Exception {
        return invoke(null, className, method, types, args);
    }

    /**
     * Calls a method of the game through a method handle: after 15 calls, Method.invoke makes an accessor
     * class in the method's class loader, which MicroEmulator's MIDlet class loader cannot define.
     */
    private static Object invoke(Object target, String className, String method, Class[] types, Object[] args) throws Exception {
        // getDeclaredMethod finds private methods but only on that class itself; setAccessible
        // lets the handle call them.
        Method m = Emulator.type(className).getDeclaredMethod(method, types);
        m.setAccessible(true);
        Object[] all = args;
        // An instance method's unreflected handle takes the receiver as its first argument, so the
        // target is put in front of the arguments.
        if (target != null) {
            all = new Object[args.length + 1];
            all[0] = target;
            System.arraycopy(args, 0, all, 1, args.length);
        }
        try {
            return MethodHandles.lookup().unreflect(m).invokeWithArguments(all);
        } catch (Exception e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
