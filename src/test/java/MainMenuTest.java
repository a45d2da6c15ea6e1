import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu (state 5) and its sub-screens, used with the keys. The tests share one MIDlet and run in
 * name order; the last one ends it through the menu's exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    /**
     * Key codes as the host sends them to keyPressed; BACK is the right soft key.
     */
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int LEFT = -3;
    private static final int RIGHT = -4;
    private static final int FIRE = -5;
    private static final int BACK = -22;

    /**
     * Kept across tests because they share one MIDlet, so the sound prompt and title are answered
     * only once.
     */
    private static boolean started;
    /** levelPick, isDemo and fromExtrasMenu when the menu asked for the game. */
    private static Object[] startedWith;
    /**
     * Built once, on the first press; switchScreen's handle is built there too, so it needs one
     * press first.
     */
    private static MethodHandle keyPressed;
    private static MethodHandle keyReleased;
    private static MethodHandle switchScreen;

    /**
     * Presses and releases a key as Emulator.press does, through method handles: after some fifteen calls
     * Method.invoke makes an accessor class, which MicroEmulator's MIDlet class loader refuses to define.
     */
    private static void press(int keyCode) throws Throwable {
        if (keyPressed == null) {
            keyPressed = handle("GameScreen", "keyPressed", new Class[] {int.class});
            keyReleased = handle("GameScreen", "keyReleased", new Class[] {int.class});
            switchScreen = handle("GameFlow", "switchScreen", new Class[] {int.class, boolean.class, boolean.class});
        }
        // The press may start a new sound, which stops the current Player first; waiting for the
        // click to end avoids the deadlock described at clickPlayed.
        clickPlayed();
        Object engine = Emulator.get("GloftWWNW", "engine");
        keyPressed.invoke(engine, keyCode);
        Thread.sleep(70);
        keyReleased.invoke(engine, keyCode);
        Thread.sleep(70);
    }

    private static MethodHandle handle(String className, String name, Class[] types) throws Throwable {
        Method m = Emulator.type(className).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return MethodHandles.lookup().unreflect(m);
    }

    private static void switchScreen(int state, boolean viaLoading) throws Throwable {
        // switchScreen is static, so the handle takes no receiver; viaLoading is passed for both
        // flags.
        switchScreen.invoke(state, viaLoading, viaLoading);
    }

    /** Starts the game once and answers the sound prompt and the title, up to the main list. */
    private static void toMainList() throws Throwable {
        Emulator.start();
        if (!started) {
            assertTrue("sound prompt", Emulator.waitForState(3, 20000));
            press(FIRE);
            assertTrue("title", Emulator.waitForState(4, 20000));
            press(FIRE);
            assertTrue("main menu", Emulator.waitForState(5, 20000));
            started = true;
        }
        assertTrue("the main list", waitFor("menuType", 1, 5000));
    }

    /** Enters the main menu again (as after a game) with the given return route. */
    private static void reenter(int route) throws Throwable {
        clickPlayed();
        // The route is set before the switch; the menu sets exitMode back to 0 once it has taken
        // it, which the loop waits for.
        Emulator.set("GameScreen", "exitMode", new Integer(route));
        switchScreen(5, false);
        long end = System.currentTimeMillis() + 5000;
        while (Emulator.getInt("GameScreen", "exitMode") != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // A short settle so the menu's first frames have run before the next key.
        Thread.sleep(150);
    }

    /**
     * Once the menu has asked the loading state for a game (loadTarget), turns that loading into one of the menu, as
     * the game's end would, with the given return route.
     */
    private static void startAndReturn(int target, int route) throws Throwable {
        clickPlayed();
        Object engine = Emulator.get("GloftWWNW", "engine");
        // Only the press is sent: the menu asks for the game on it, and the release is held back
        // until the request has been turned into a return to the menu.
        keyPressed.invoke(engine, FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (Emulator.getInt("GameScreen", "loadTarget") != target && System.currentTimeMillis() < end) {
            // Polls every millisecond so the fields are rewritten right after the request appears.
            Thread.sleep(1);
        }
        // Captured before loadTarget is overwritten, for the test to check what the game would
        // have started.
        startedWith = new Object[] {Emulator.get("GameScreen", "levelPick"), Emulator.get("GameScreen", "isDemo"),
                Emulator.get("GameScreen", "fromExtrasMenu")};
        // State 5 is the main menu. forceReload and the route make this loading end as a finished
        // game's would.
        Emulator.set("GameScreen", "loadTarget", new Integer(5));
        Emulator.set("GameScreen", "forceReload", new Byte((byte) 1));
        Emulator.set("GameScreen", "exitMode", new Integer(route));
        keyReleased.invoke(engine, FIRE);
        end = System.currentTimeMillis() + 10000;
        while (!((Boolean) Emulator.get("GameScreen", "loadingDone")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Fire answers the loading's 'press 5' once it is done.
        press(FIRE);
        assertTrue("menu", Emulator.waitForState(5, 5000));
        assertTrue(waitFor("exitMode", 0, 5000));
        Thread.sleep(150);
    }

    private static boolean waitFor(String field, int value, long millis) throws Throwable {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (Emulator.getInt("GameScreen", field) == value) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Presses a key and waits for the button's one-frame press feedback to pass. */
    private static void choose(int keyCode) throws Throwable {
        press(keyCode);
        Thread.sleep(200);
    }

    /**
     * Waits until a click the game played (a WAV Player) has ended. A choice may start another sound, and the game
     * stops the Player first: on MicroEmulator, stopping a WAV Player while Java Sound ends its clip can deadlock the
     * sound thread (SampledAudioPlayer.close from both sides), and with it the frame loop that notifies that thread.
     */
    private static void clickPlayed() throws Throwable {
        // Gives up after 3 s without failing.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            Object player = Emulator.get("GameScreen", "musicPlayer");
            // Only MicroEmulator's WAV Player holds a clip; any other player, or none, needs no
            // wait.
            if (player == null || !player.getClass().getName().endsWith("SampledAudioPlayer")) {
                return;
            }
            Field field = player.getClass().getDeclaredField("clip");
            field.setAccessible(true);
            javax.sound.sampled.Clip clip = (javax.sound.sampled.Clip) field.get(player);
            if (clip == null || !clip.isOpen()) {
                return;
            }
            Thread.sleep(10);
        }
    }

    private static int at(String field, int index) throws Throwable {
        // Array.get boxes any primitive element, so byte, short and int arrays all read through
        // Number.
        return ((Number) Array.get(Emulator.get("GameScreen", field), index)).intValue();
    }

    private static void setFlag(String field, int index, boolean value) throws Throwable {
        Array.setBoolean(Emulator.get("GameScreen", field), index, value);
    }

    private static int sel() throws Throwable {
        return Emulator.getInt("GameScreen", "selection");
    }

    /** Moves the main list's cursor to the row showing element id (from the top row). */
    private static void cursorTo(int element) throws Throwable {
        // Goes up to the top row first, so the downs count from a known start; 8 downs cover the 8
        // entries.
        while (Emulator.getInt("GameScreen", "cursor") != 0) {
            press(UP);
        }
        for (int i = 0; i < 8 && sel() != element; i++) {
            press(DOWN);
        }
        assertEquals(element, sel());
    }

    /** The item list slides in, then up/down move over its rows, wrapping, and the four drawn rows follow. */
    @Test
    public void a_itemListSlidesInAndScrolls() throws Throwable {
        Emulator.start();
        assertTrue(Emulator.waitForState(3, 20000));
        press(FIRE);
        assertTrue(Emulator.waitForState(4, 20000));
        press(FIRE);
        assertTrue(Emulator.waitForState(5, 20000));
        started = true;
        assertTrue("the list after the slide-in", waitFor("menuType", 1, 5000));
        assertTrue("the items slid in", Emulator.get("GameScreen", "slideRowAnims") != null);
        // Layout 4 is the main menu. Column 2 of a cell is its x, which the slide-in animates;
        // column 3 is its y.
        short[][] menu = (short[][]) Array.get(Emulator.get("GameScreen", "layoutCells"), 4);
        short[][] saved = (short[][]) Array.get(Emulator.get("GameScreen", "defaultLayoutCells"), 4);
        assertEquals("quick play back in its place", saved[2][2], menu[2][2]);
        assertEquals("its label too", saved[16][2], menu[16][2]);
        // the advertising stand-in reports its two entries (more games 7, extras 10) as available
        int[] kinds = {0, 1, 2, 7, 10, 3, 4, 6};
        // The button row in layout 4 for each entry of kinds, in the same order.
        int[] rows = {2, 3, 4, 7, 8, 5, 6, 9};
        assertEquals(8, Emulator.getInt("GameScreen", "mainMenuCount"));
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], at("mainMenuKinds", i));
            assertEquals(rows[i], at("mainMenuButtons", i));
        }
        assertEquals("no save: new game", 17, at("mainMenuLabels", 1));
        assertEquals("nothing unlocked: locked mini-games", 19, at("mainMenuLabels", 2));
        assertEquals("with the lock", 13, at("mainMenuIcons", 2));
        // with 'more games' and 'extras' shown, options, help and exit move down one row, below 'extras'
        int pitch = saved[3][3] - saved[2][3];
        assertEquals("'more games' keeps its row", saved[7][3], menu[7][3]);
        assertEquals("options below 'extras'", saved[8][3] + pitch, menu[5][3]);
        assertEquals("its label too", saved[26][3] + pitch, menu[23][3]);
        assertEquals("exit last", saved[9][3] + pitch, menu[9][3]);
        assertTrue("the cursor on quick play", waitFor("selection", 2, 1000));
        // Seven downs from quick play reach the eighth and last entry, exit (element 9).
        for (int i = 0; i < 7; i++) {
            press(DOWN);
        }
        assertEquals("exit", 9, sel());
        assertEquals("rows 4..7 drawn", 4, Emulator.getInt("GameScreen", "windowStart"));
        press(DOWN);
        assertEquals("wraps to quick play", 2, sel());
        assertEquals(0, Emulator.getInt("GameScreen", "windowStart"));
        press(UP);
        assertEquals("and back to exit", 9, sel());
    }

    /** Locked mini-games cannot be chosen; the list keeps nothing selected and back returns. */
    @Test
    public void b_lockedMiniGamesAreRefused() throws Throwable {
        toMainList();
        cursorTo(4);
        choose(FIRE);
        assertEquals("mini-game list", 2, Emulator.getInt("GameScreen", "menuType"));
        press(UP);
        press(DOWN);
        // Up and down land on neither game while both are locked.
        assertTrue("neither game selectable", sel() != 28 && sel() != 29);
        choose(FIRE);
        assertEquals("no level list", 2, Emulator.getInt("GameScreen", "menuType"));
        choose(BACK);
        assertEquals(1, Emulator.getInt("GameScreen", "menuType"));
        assertEquals("back at the top", 0, Emulator.getInt("GameScreen", "cursor"));
    }

    /** Options slide in; the sound setting cycles; about shows the JAD's version and goes back to options. */
    @Test
    public void c_optionsSoundAndAbout() throws Throwable {
        toMainList();
        cursorTo(5);
        choose(FIRE);
        assertEquals(3, Emulator.getInt("GameScreen", "menuType"));
        assertTrue("the rows slide in", waitFor("subPhase", 1, 5000));
        assertEquals("sound first", 81, sel());
        // the settings as the sound code plays them: soundEnabled = music and effects, musicEnabled alone = music
        // only, neither = off; the row shows text 78 for the first, 33 for the second, 35 for off
        MethodHandle getText = handle("GameScreen", "getText", new Class[] {int.class});
        assertEquals("Music and effects", getText.invoke(78));
        assertEquals("Music only", getText.invoke(33));
        assertEquals("Off", getText.invoke(35));
        MethodHandle soundId = handle("GameScreen", "getCurrentSoundId", new Class[0]);
        // Indexed [music][sound]; music and effects together must never be seen.
        boolean[][] seen = new boolean[2][2];
        for (int i = 0; i < 3; i++) {
            choose(FIRE);
            boolean music = ((Boolean) Emulator.get("GameScreen", "musicEnabled")).booleanValue();
            boolean sound = ((Boolean) Emulator.get("GameScreen", "soundEnabled")).booleanValue();
            assertFalse("music and effects, music only or off", music && sound);
            seen[music ? 1 : 0][sound ? 1 : 0] = true;
            if (music) {
                long end = System.currentTimeMillis() + 3000;
                // The menu music (sound 5) may start a little after the setting changes, so this
                // waits up to 3 s.
                while (((Integer) soundId.invoke()).intValue() != 5 && System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                }
                assertEquals("music on: the menu music starts", 5, ((Integer) soundId.invoke()).intValue());
            }
        }
        assertTrue("off, music and effects, music only", seen[0][0] && seen[0][1] && seen[1][0]);
        press(UP);
        assertEquals("about", 84, sel());
        choose(FIRE);
        assertEquals(5, Emulator.getInt("GameScreen", "menuType"));
        String about = (String) Emulator.get("GameScreen", "aboutText");
        assertTrue(about, about.indexOf("1.0.0") >= 0 && about.indexOf("YYY") < 0);
        choose(BACK);
        assertEquals("back to options", 3, Emulator.getInt("GameScreen", "menuType"));
        assertTrue("which slide in again", waitFor("subPhase", 1, 5000));
        choose(BACK);
        assertEquals(1, Emulator.getInt("GameScreen", "menuType"));
    }

    /** The hidden row 82 is stepped over; reset is refused without a save, offered with one, and asks first. */
    @Test
    public void d_resetOnlyWithASaveAndConfirmed() throws Throwable {
        toMainList();
        cursorTo(5);
        choose(FIRE);
        assertTrue(waitFor("subPhase", 1, 5000));
        // Row 82 is skipped. Without a save, row 83 (reset) is refused and nothing stays selected.
        press(DOWN);
        Thread.sleep(100);
        assertEquals("no save: reset refused", -1, sel());
        press(DOWN);
        // From no selection, down goes to the first row.
        assertEquals("from nothing down gives the first row", 81, sel());
        choose(BACK);

        // Two records of these sizes make the menu report a save once it is entered again.
        RecordStore store = RecordStore.openRecordStore("WhereIsWally", true);
        store.addRecord(new byte[390], 0, 390);
        store.addRecord(new byte[3768], 0, 3768);
        store.closeRecordStore();
        // Route 0 re-enters the plain main list, which reads the store again.
        reenter(0);
        assertEquals("a save: continue", 18, at("mainMenuLabels", 1));
        String title = (String) Emulator.get("GameScreen", "progressBadgeText");
        assertTrue(title, title.endsWith("%") && title.indexOf("YYY") < 0);
        cursorTo(5);
        choose(FIRE);
        assertTrue(waitFor("subPhase", 1, 5000));
        press(DOWN);
        Thread.sleep(100);
        assertEquals("reset offered", 83, sel());
        choose(FIRE);
        assertEquals("asks", 2, Emulator.getInt("GameScreen", "subPhase"));
        // 94 is 'no' and 93 is 'yes', the same as in the exit question.
        assertEquals("no preselected", 94, sel());
        choose(FIRE);
        assertEquals("no: options again", 1, Emulator.getInt("GameScreen", "subPhase"));
        assertTrue(((Boolean) Emulator.get("GameScreen", "hasSave")).booleanValue());
        press(DOWN);
        choose(FIRE);
        press(UP);
        assertEquals(93, sel());
        choose(FIRE);
        assertEquals("reset done", 3, Emulator.getInt("GameScreen", "subPhase"));
        assertFalse(((Boolean) Emulator.get("GameScreen", "hasSave")).booleanValue());
        choose(FIRE);
        assertEquals(1, Emulator.getInt("GameScreen", "subPhase"));
        choose(BACK);
        assertEquals("the list again: new game", 17, at("mainMenuLabels", 1));
        assertEquals("without the completion", -1, at("mainMenuBadges", 1));
        assertEquals("locked mini-games", 13, at("mainMenuIcons", 2));
    }

    /** Help has 7 pages with next and previous, wrapping, and back to the list. */
    @Test
    public void e_helpPages() throws Throwable {
        toMainList();
        cursorTo(6);
        choose(FIRE);
        assertEquals(4, Emulator.getInt("GameScreen", "menuType"));
        assertEquals(0, Emulator.getInt("GameScreen", "menuPage"));
        choose(RIGHT);
        assertEquals(1, Emulator.getInt("GameScreen", "menuPage"));
        choose(LEFT);
        choose(LEFT);
        assertEquals("wraps to the last page", 6, Emulator.getInt("GameScreen", "menuPage"));
        choose(RIGHT);
        assertEquals(0, Emulator.getInt("GameScreen", "menuPage"));
        choose(BACK);
        assertEquals(1, Emulator.getInt("GameScreen", "menuType"));
    }

    /** The tutorials list cycles over its 3 entries and starts the mini-game tutorial (level 1). */
    @Test
    public void f_tutorialsList() throws Throwable {
        toMainList();
        reenter(2);
        assertEquals(8, Emulator.getInt("GameScreen", "menuType"));
        // Selection is set directly to start the cycle 117, 114, 113 and back to 117.
        Emulator.set("GameScreen", "selection", new Integer(117));
        press(DOWN);
        assertEquals(114, sel());
        press(DOWN);
        assertEquals(113, sel());
        press(DOWN);
        assertEquals(117, sel());
        press(UP);
        assertEquals(113, sel());
        press(UP);
        assertEquals(114, sel());
        // Route 2 brings a tutorial back to the tutorials list (menu type 8).
        startAndReturn(10, 2);
        assertEquals("the mini-game's level 1", new Integer(1), startedWith[0]);
        assertEquals("as a tutorial", Boolean.TRUE, startedWith[1]);
        assertEquals("a tutorial returns to the tutorials list", 8, Emulator.getInt("GameScreen", "menuType"));
        Emulator.set("GameScreen", "selection", new Integer(116));
        choose(FIRE);
        assertEquals(1, Emulator.getInt("GameScreen", "menuType"));
    }

    /** An unlocked mini-game lists its levels; a locked level is refused; a level starts state 10. */
    @Test
    public void g_miniGameLevels() throws Throwable {
        toMainList();
        cursorTo(4);
        // Unlocks mini-game 0 with its open levels up to index 1, so level 2 is open and level 3
        // is locked.
        setFlag("unlockFlags", 0, true);
        Array.setInt(Emulator.get("GameScreen", "lastOpenLevel"), 0, 1);
        choose(FIRE);
        assertEquals(2, Emulator.getInt("GameScreen", "menuType"));
        assertEquals("the unlocked game is selected", 28, sel());
        press(DOWN);
        assertEquals("the locked one is not", 28, sel());
        choose(FIRE);
        assertEquals("level list", 7, Emulator.getInt("GameScreen", "menuType"));
        assertEquals(38, sel());
        press(DOWN);
        assertEquals("level 2 is open", 39, sel());
        press(DOWN);
        assertEquals("level 3 is refused", 39, sel());
        startAndReturn(10, 4);
        assertEquals("level 2", new Integer(2), startedWith[0]);
        assertEquals("from the menu", Boolean.TRUE, startedWith[2]);
        assertEquals("after it, its level list again", 7, Emulator.getInt("GameScreen", "menuType"));
        choose(BACK);
        assertEquals(2, Emulator.getInt("GameScreen", "menuType"));
        choose(BACK);
        assertEquals(1, Emulator.getInt("GameScreen", "menuType"));
    }

    /** Quick play starts a random hidden-object level, of the world the loader reads; the main list follows it. */
    @Test
    public void gq_quickPlay() throws Throwable {
        toMainList();
        // the last quick play was world 1's level 11 (the tutorial): it is not drawn again
        Emulator.set("GameScreen", "quickPlayWorld", new Integer(0));
        Emulator.set("GameScreen", "quickPlayStage", new Integer(11));
        cursorTo(2);
        choose(FIRE);
        assertTrue("the level, with no 'press 5'", Emulator.waitForState(9, 30000));
        int level = Emulator.getInt("GameScreen", "pendingLevel");
        assertTrue("a hidden-object level, not the last one", level >= 12 && level <= 25);
        // Quick play's world is (level - 11) / 3. For example, level 17 gives world 2.
        assertEquals((level - 11) / 3, Emulator.getInt("GameScreen", "quickPlayWorld"));
        assertEquals(Boolean.TRUE, Emulator.get("GameScreen", "quickPlay"));
        // the level's end flags, as its last find sets them: level complete, then the results
        Object slot = Emulator.get("GameScreen", "primaryEntity");
        Field attrs = slot.getClass().getDeclaredField("attrs");
        attrs.setAccessible(true);
        ((int[]) attrs.get(slot))[17] |= 0x14;
        assertTrue("level complete", waitFor("screenId", 17, 5000));
        // the results, then the loading's 'press 5'
        for (int i = 0; i < 8 && Emulator.getInt("GameScreen", "state") != 5; i++) {
            press(FIRE);
            Thread.sleep(1500);
        }
        assertEquals("the main menu", 5, Emulator.getInt("GameScreen", "state"));
        assertTrue(waitFor("menuType", 1, 5000));
        assertEquals(Boolean.FALSE, Emulator.get("GameScreen", "quickPlay"));
    }

    /** Exit asks; no returns to the list, yes ends the MIDlet. */
    @Test
    public void h_exitAsks() throws Throwable {
        toMainList();
        cursorTo(9);
        choose(FIRE);
        assertEquals(6, Emulator.getInt("GameScreen", "menuType"));
        assertEquals("no preselected", 94, sel());
        choose(FIRE);
        assertEquals(1, Emulator.getInt("GameScreen", "menuType"));
        // 0 means the MIDlet still runs; 'yes' sets -1.
        assertEquals(0, Emulator.getInt("GameScreen", "runState"));
        cursorTo(9);
        choose(FIRE);
        press(UP);
        assertEquals(93, sel());
        // yes stops the sound at once, while this choice's click still plays: on MicroEmulator that can deadlock (see
        // clickPlayed), so the last choice is made with the sound off
        Emulator.set("GameScreen", "soundEnabled", Boolean.FALSE);
        Emulator.set("GameScreen", "musicEnabled", Boolean.FALSE);
        choose(FIRE);
        assertEquals("the MIDlet ends", -1, Emulator.getInt("GameScreen", "runState"));
        assertEquals(5, Emulator.getInt("GameScreen", "state"));
    }
}
