import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pause menu (PauseMenu) in the game states (9 hidden-object level, 10 mini-game, 11 puzzle, and quick play),
 * and the host's pause and resume (GloftWWNW.pauseApp/startApp, GameFlow.onResume), inside MicroEmulator.
 * The tests start from the main menu.
 */
public class PauseTest {
    @BeforeClass
    public static void startAndGoToTheMainMenu() throws Exception {
        Emulator.start();
        assertTrue("sound prompt", Emulator.waitForState(3, 30000));
        Emulator.press(-5);
        assertTrue("title", Emulator.waitForState(4, 20000));
        Emulator.press(-5);
        assertTrue("main menu", Emulator.waitForState(5, 20000));
        // Fresh progress for the tests that follow, once the main menu has done its own loading.
        Emulator.call("GameSaveManager", "initState", new Class[0], new Object[0]);
    }

    private static int gs(String field) throws Exception {
        return Emulator.getInt("GameScreen", field);
    }

    private static boolean paused() throws Exception {
        // The pause menu counts as open while quitRequested is TRUE.
        return Boolean.TRUE.equals(Emulator.get("GameScreen", "quitRequested"));
    }

    private static boolean waitFor(String field, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (gs(field) == value) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private static boolean waitForPause(boolean open, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (paused() == open) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Sets GameScreen's fields: name, value, name, value, ... */
    private static void set(Object... pairs) throws Exception {
        // Names and values must alternate. With an odd count, the last name has no value and the
        // array read fails. int and boolean arguments arrive boxed as Integer and Boolean.
        for (int i = 0; i < pairs.length; i += 2) {
            Emulator.set("GameScreen", (String) pairs[i], pairs[i + 1]);
        }
    }

    /** Switches to a state through its loading screen (fire when loaded) and waits for it. */
    private static void enter(int state) throws Exception {
        Emulator.call("GameFlow", "switchScreen", new Class[] {int.class, boolean.class, boolean.class},
                new Object[] {new Integer(state), Boolean.TRUE, Boolean.TRUE});
        arrive(state);
    }

    /** Waits for a state, past its loading screen. */
    private static void arrive(int state) throws Exception {
        Thread.sleep(300);
        long end = System.currentTimeMillis() + 20000;
        while (gs("state") != state && System.currentTimeMillis() < end) {
            if (gs("state") == 1 && Boolean.TRUE.equals(Emulator.get("GameScreen", "loadingDone"))) {
                Emulator.press(-5);
            }
            Thread.sleep(20);
        }
        assertEquals("state " + state, state, gs("state"));
        Thread.sleep(300);
    }

    /** Starts mini-game level 1 from the mini-games list and waits for its play phase. */
    private static void playMiniGame() throws Exception {
        set("levelPick", 1, "isDemo", false, "fromExtrasMenu", true);
        // fromExtrasMenu true starts the level in list mode, whose way out is the mini-games list
        // (menuType 7).
        enter(10);
        long end = System.currentTimeMillis() + 20000;
        while (gs("phase") == 6 && System.currentTimeMillis() < end) {
            Emulator.press(-5);
        }
        assertTrue("mini-game plays (state " + gs("state") + ", phase " + gs("phase") + ", runState " + gs("runState") + ")", waitFor("phase", 1, 10000));
    }

    /** Quick play, the main list's first item, from the main menu (entered if need be). */
    private static void quickPlay() throws Exception {
        // Outside the main menu, it is entered through its loading screen. Already there on
        // another list, enterMode(1) switches to the main list.
        if (gs("state") != 5) {
            enter(5);
        } else if (gs("menuType") != 1) {
            Emulator.call("GameLoop", "enterMode", new Class[] {int.class}, new Object[] {new Integer(1)});
        }
        assertTrue("the main list", waitFor("menuType", 1, 5000));
        menuKey(-5);
        arrive(9);
    }

    /** The left soft key opens the pause menu on its first page. */
    private static void openMenu() throws Exception {
        menuKey(-21);
        assertTrue("pause menu opens", waitForPause(true, 5000));
        assertEquals("first page", 1, gs("menuState"));
    }

    private static boolean on(String field) throws Exception {
        return Boolean.TRUE.equals(Emulator.get("GameScreen", field));
    }

    /** Presses a key and waits for the menu's click (its frame lock) to pass. */
    private static void menuKey(int keyCode) throws Exception {
        Emulator.press(keyCode);
        Thread.sleep(400);
    }

    /**
     * Calls the MIDlet's own pauseApp or startApp on the instance in GloftWWNW.midlet, as the host
     * would.
     */
    private static void host(String method) throws Exception {
        Object midlet = Emulator.get("GloftWWNW", "midlet");
        Method m = midlet.getClass().getDeclaredMethod(method, new Class[0]);
        m.setAccessible(true);
        m.invoke(midlet, new Object[0]);
    }

    /** The left soft key opens the pause menu, fire on 'resume' closes it, and the game plays on. */
    @Test
    public void softKeyPausesAndResumeCloses() throws Exception {
        playMiniGame();
        openMenu();
        assertEquals("'resume' is selected", 0, gs("selectedItem"));
        menuKey(-5);
        assertTrue("pause menu closes", waitForPause(false, 5000));
        assertEquals("still the mini-game", 10, gs("state"));
    }

    /** 'Main menu' asks first: 'no' goes back to the first page, 'yes' quits to the main menu. */
    @Test
    public void quitToTheMainMenuAsksFirst() throws Exception {
        playMiniGame();
        openMenu();
        for (int i = 0; i < 5; i++) {
            menuKey(-2);
        }
        assertEquals("'main menu' is selected", 4, gs("selectedItem"));
        menuKey(-5);
        assertEquals("confirmation page", 3, gs("menuState"));
        // The confirmation opens on 'no' (30), so fire right away goes back without quitting.
        assertEquals("'no' is selected", 30, gs("selectedItem"));
        menuKey(-5);
        assertEquals("back on the first page", 1, gs("menuState"));
        assertEquals("still the mini-game", 10, gs("state"));
        for (int i = 0; i < 5; i++) {
            menuKey(-2);
        }
        menuKey(-5);
        // Up moves from 'no' (30) to 'yes' (29).
        menuKey(-1);
        assertEquals("'yes' is selected", 29, gs("selectedItem"));
        menuKey(-5);
        arrive(5);
        assertFalse("the main menu closes the pause", paused());
    }

    /** The host pauses the MIDlet and starts it again: the frame loop and the music stop, the game comes back
     *  paused and silent, and 'resume' brings the music that played back. */
    @Test
    public void hostPauseAndResumeOpenThePauseMenuAndRestoreTheMusic() throws Exception {
        set("soundEnabled", false, "musicEnabled", true);
        // Music on and sound off, so the player's id shows the music alone.
        playMiniGame();
        assertTrue("the mini-game's music plays", waitMusic(6));
        host("pauseApp");
        assertTrue("frame loop suspended", on("suspended"));
        assertEquals("music stopped", -1, music());
        host("startApp");
        assertFalse("frame loop runs", on("suspended"));
        assertTrue("the pause menu is open", paused());
        assertEquals("first page", 1, gs("menuState"));
        // 1.5 s gives any music time to start while the menu is up; none may.
        Thread.sleep(1500);
        assertEquals("no music in the menu", -1, music());
        menuKey(-5);
        assertTrue("'resume' closes it", waitForPause(false, 5000));
        assertTrue("the music plays again", waitMusic(6));
        set("musicEnabled", false);
    }

    /** State 9, a story level: the sound row cycles the settings the sound code reads (sound, music, off);
     *  'resume' closes the menu. */
    @Test
    public void hiddenObjectLevelSoundRowChangesTheSoundSettings() throws Exception {
        set("pendingLevel", 12, "currentWorld", 0, "levelPick", 12, "soundEnabled", true, "musicEnabled", false);
        // A story level of world 0, with sound on and music off for the sound row.
        enter(9);
        openMenu();
        // Four downs reach the sound row (3).
        for (int i = 0; i < 4; i++) {
            menuKey(-2);
        }
        assertEquals("the sound row", 3, gs("selectedItem"));
        menuKey(-5);
        assertTrue("music only", on("musicEnabled") && !on("soundEnabled"));
        menuKey(-5);
        assertFalse("all off", on("musicEnabled") || on("soundEnabled"));
        // Four ups go back to 'resume' (0).
        for (int i = 0; i < 4; i++) {
            menuKey(-1);
        }
        menuKey(-5);
        assertTrue("'resume' closes it", waitForPause(false, 5000));
        assertEquals("still the level", 9, gs("state"));
    }

    /** Quick play (the main menu's first item) pauses with its own rows (33..38: no level select); 'main menu'
     *  quits to the main menu behind 'yes'. */
    @Test
    public void quickPlayQuitsToTheMainMenu() throws Exception {
        quickPlay();
        openMenu();
        // Quick play's rows run 33..38, starting at its own 'resume'.
        assertEquals("quick play's 'resume'", 33, gs("selectedItem"));
        for (int i = 0; i < 4; i++) {
            menuKey(-2);
        }
        assertEquals("'main menu'", 37, gs("selectedItem"));
        menuKey(-5);
        menuKey(-1);
        assertEquals("'yes' on the confirmation page", 29, gs("selectedItem"));
        menuKey(-5);
        arrive(5);
    }

    /** Quick play's time-up 'quit' goes back to the main menu, as its other exits do, not to the story's
     *  level select with quick play's blank progress. */
    @Test
    public void quickPlayTimeUpQuitsToTheMainMenu() throws Exception {
        quickPlay();
        Object level = Emulator.get("GameScreen", "primaryEntity");
        Field attrs = level.getClass().getDeclaredField("attrs");
        attrs.setAccessible(true);
        int[] time = (int[]) attrs.get(level);
        time[15] = time[12] * 1000 - 100;
        // Polls for up to 100 x 100 ms, answering a message box (screenId 1) with fire, until
        // retry or quit (screenId 9) appears.
        for (int i = 0; i < 100 && gs("screenId") != 9; i++) {
            if (gs("screenId") == 1) {
                menuKey(-5); // a message box first
            }
            Thread.sleep(100);
        }
        assertEquals("retry or quit", 9, gs("screenId"));
        // Down selects quit, the second choice.
        menuKey(-2);
        menuKey(-5);
        arrive(5);
    }

    /** 'help' opens its pages, the keys turn them, and the right soft key goes back to the first page
     *  with 'resume' selected, which plays on. */
    @Test
    public void helpGoesBackToTheFirstPage() throws Exception {
        playMiniGame();
        openMenu();
        for (int i = 0; i < 3; i++) {
            menuKey(-2);
        }
        assertEquals("'help'", 2, gs("selectedItem"));
        menuKey(-5);
        assertEquals("the help pages", 4, gs("menuState"));
        int page = gs("menuPage");
        menuKey(-4);
        assertTrue("another page", gs("menuPage") != page);
        menuKey(-22);
        assertEquals("the first page again", 1, gs("menuState"));
        assertEquals("'resume' is selected", 0, gs("selectedItem"));
        menuKey(-5);
        assertTrue("'resume' closes it", waitForPause(false, 5000));
        assertEquals("still the mini-game", 10, gs("state"));
    }

    /** Quick play plays the music of the world it picked; two different worlds, two musics. */
    @Test
    public void quickPlayPlaysItsWorldsMusic() throws Exception {
        set("soundEnabled", false, "musicEnabled", true);
        // Up to 12 quick plays, stopping as soon as a second world appears. Each time, the music
        // must be the one getWorldMusic gives for that world.
        int first = -1;
        for (int tries = 0; tries < 12; tries++) {
            quickPlay();
            int world = gs("quickPlayWorld");
            int id = ((Integer) Emulator.call("GameSaveManager", "getWorldMusic", new Class[] {int.class},
                    new Object[] {new Integer(world)})).intValue();
            assertTrue("world " + world + "'s music " + id, waitMusic(id));
            if (first >= 0 && world != first) {
                set("musicEnabled", false);
                // Music is turned off again before returning, so later tests run silent.
                return;
            }
            first = world;
            enter(5);
        }
        throw new AssertionError("quick play picked one world only");
    }

    /** A story level (world 2): the third row is 'level select'; the host's pause on its confirmation page
     *  comes back on 'no'; 'yes' quits to the level select of the level's world. */
    @Test
    public void storyLevelQuitsToTheLevelSelect() throws Exception {
        set("pendingLevel", 14, "currentWorld", 1, "selectedWorld", 1, "levelPick", 14, "fromExtrasMenu", false, "isDemo", false);
        // A story level of world index 1, with the level select as its way out.
        enter(9);
        quitFromThirdRow(6, true);
        arrive(8);
        assertEquals("the level's world", 1, gs("currentWorld"));
    }

    /** A mini-game from the mini-games list: the third row is 'back', and 'yes' returns to the list. */
    @Test
    public void listModeQuitsBackToTheList() throws Exception {
        playMiniGame();
        // In list mode, the third row is item 8, 'back'.
        quitFromThirdRow(8, false);
        arrive(5);
        assertTrue("the mini-games list", waitFor("menuType", 7, 5000));
    }

    private static void quitFromThirdRow(int item, boolean hostPause) throws Exception {
        openMenu();
        menuKey(-2);
        menuKey(-2);
        assertEquals("third row", item, gs("selectedItem"));
        menuKey(-5);
        menuKey(-1);
        assertEquals("'yes'", 29, gs("selectedItem"));
        if (hostPause) {
            host("pauseApp");
            // After the host's pause, the confirmation page stays but falls back to 'no' (30). Up
            // re-selects 'yes' before the fire.
            host("startApp");
            assertEquals("still asking", 3, gs("menuState"));
            assertEquals("'no' after the host's pause", 30, gs("selectedItem"));
            menuKey(-1);
        }
        menuKey(-5);
    }

    /** State 11, the puzzle: the left soft key opens the menu and 'resume' closes it. */
    @Test
    public void puzzlePausesAndResumes() throws Exception {
        set("levelPick", 2, "gameLevelIndex", 1, "extrasGameIndex", 3, "isDemo", false, "fromExtrasMenu", true);
        // The puzzle is entered from the extras list, with its level and game indexes set first.
        enter(11);
        openMenu();
        menuKey(-5);
        assertTrue("'resume' closes it", waitForPause(false, 5000));
        assertEquals("still the puzzle", 11, gs("state"));
    }

    /** The id of the music the game's player plays, -1 for none. */
    private static int music() throws Exception {
        return ((Integer) Emulator.call("GameScreen", "getPlayingSoundId", new Class[0], new Object[0])).intValue();
    }

    private static boolean waitMusic(int id) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Polls every 10 ms for up to 5 s. The final read decides, so a late start just inside the
        // limit still counts.
        while (music() != id && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return music() == id;
    }
}
