import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pause menu (GameLogic2) in a game state, and the host's pause and resume (GloftWWNW.pauseApp/startApp,
 * StateManager.onResume), inside MicroEmulator. The game state is the mini-game (state 10), entered as
 * MiniGameTest enters it.
 */
public class PauseTest {
    @BeforeClass
    public static void startAndWaitForThePrompt() throws Exception {
        Emulator.start();
        assertTrue("sound prompt", Emulator.waitForState(3, 30000));
    }

    private static int gs(String field) throws Exception {
        return Emulator.getInt("GameScreen2", field);
    }

    private static boolean paused() throws Exception {
        return Boolean.TRUE.equals(Emulator.get("GameScreen2", "quitRequested"));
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

    /** Starts mini-game level 1 and waits for its play phase. */
    private static void playMiniGame() throws Exception {
        Emulator.set("GameScreen2", "levelPick", new Integer(1));
        Emulator.call("GameFlow", "switchScreen", new Class[] {int.class, boolean.class, boolean.class},
                new Object[] {new Integer(10), Boolean.TRUE, Boolean.TRUE});
        Thread.sleep(300);
        long end = System.currentTimeMillis() + 20000;
        while (gs("state") != 10 && System.currentTimeMillis() < end) {
            if (gs("state") == 1 && Boolean.TRUE.equals(Emulator.get("GameScreen2", "loadingDone"))) {
                Emulator.press(-5);
            }
            Thread.sleep(20);
        }
        while (gs("phase") == 6 && System.currentTimeMillis() < end) {
            Emulator.press(-5);
        }
        assertTrue("mini-game plays (state " + gs("state") + ", phase " + gs("phase") + ", runState " + gs("runState") + ")", waitFor("phase", 1, 10000));
    }

    /** Presses a key and waits for the menu's click (its frame lock) to pass. */
    private static void menuKey(int keyCode) throws Exception {
        Emulator.press(keyCode);
        Thread.sleep(400);
    }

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
        menuKey(-21);
        assertTrue("pause menu opens", waitForPause(true, 5000));
        assertEquals("first page", 1, gs("menuState"));
        assertEquals("'resume' is selected", 0, gs("selectedItem"));
        menuKey(-5);
        assertTrue("pause menu closes", waitForPause(false, 5000));
        assertEquals("still the mini-game", 10, gs("state"));
    }

    /** 'Main menu' asks first: 'no' goes back to the first page, 'yes' quits to the main menu. */
    @Test
    public void quitToTheMainMenuAsksFirst() throws Exception {
        playMiniGame();
        menuKey(-21);
        assertTrue("pause menu opens", waitForPause(true, 5000));
        for (int i = 0; i < 4; i++) {
            menuKey(-2);
        }
        assertEquals("'main menu' is selected", 4, gs("selectedItem"));
        menuKey(-5);
        assertEquals("confirmation page", 3, gs("menuState"));
        assertEquals("'no' is selected", 30, gs("selectedItem"));
        menuKey(-5);
        assertEquals("back on the first page", 1, gs("menuState"));
        assertEquals("still the mini-game", 10, gs("state"));
        for (int i = 0; i < 4; i++) {
            menuKey(-2);
        }
        menuKey(-5);
        menuKey(-1);
        assertEquals("'yes' is selected", 29, gs("selectedItem"));
        menuKey(-5);
        long end = System.currentTimeMillis() + 20000;
        while (gs("state") != 5 && System.currentTimeMillis() < end) {
            if (gs("state") == 1 && Boolean.TRUE.equals(Emulator.get("GameScreen2", "loadingDone"))) {
                Emulator.press(-5);
            }
            Thread.sleep(20);
        }
        assertEquals("main menu", 5, gs("state"));
        assertFalse("the main menu closes the pause", paused());
    }

    /** The host pauses the MIDlet and starts it again: the frame loop stops, and the game comes back paused. */
    @Test
    public void hostPauseAndResumeOpenThePauseMenu() throws Exception {
        playMiniGame();
        host("pauseApp");
        assertTrue("frame loop suspended", Boolean.TRUE.equals(Emulator.get("GameScreen2", "suspended")));
        host("startApp");
        assertFalse("frame loop runs", Boolean.TRUE.equals(Emulator.get("GameScreen2", "suspended")));
        assertTrue("the pause menu is open", paused());
        assertEquals("first page", 1, gs("menuState"));
        menuKey(-5);
        assertTrue("'resume' closes it", waitForPause(false, 5000));
    }
}
