import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The ending and credits (state 14, GameHelper.handleCredits). Its phase is GameScreen.endingPage:
 * 0 ending page, 1 credits roll, 2 last page (button 9 credits again, 10 main menu), 3 / 4 a button pressed.
 * The tests share one MIDlet; the last one leaves for the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CreditsTest {
    /** Reaches state 14 through the loading state, as the last level does, and waits on its ending page. */
    @Before
    public void enterEnding() throws Exception {
        // Only the first test waits for the sound prompt (3). Later tests find the MIDlet already
        // in state 14, where the previous test left it.
        Emulator.start();
        if (Emulator.getInt("GameScreen", "state") != 14) {
            assertTrue("sound prompt", Emulator.waitForState(3, 30000));
        }
        // Entering state 14 again through the loading state starts it on the ending page (phase
        // 0), whatever phase the previous test ended in.
        Emulator.call("GameFlow", "switchScreen", new Class[] {int.class, boolean.class, boolean.class},
                new Object[] {new Integer(14), Boolean.TRUE, Boolean.TRUE});
        pressWhenLoaded();
        assertTrue("ending", Emulator.waitForState(14, 20000));
        assertEquals("the ending page first", 0, phase());
    }

    /** Holding down makes the roll faster (speed + 1 px a frame instead of 1), and the roll ends by itself. */
    @Test
    public void a_downSpeedsTheRollUpAndTheRollEndsOnTheLastPage() throws Exception {
        Emulator.press(53);
        assertEquals("credits roll", 1, phase());
        double normal = pixelsPerFrame();
        assertTrue("1 px a frame: " + normal, normal > 0.5 && normal < 1.5);
        // Pressed but not released, so down counts as held until the keyReleased call below.
        key("keyPressed", -2);
        double fast = pixelsPerFrame();
        assertTrue("speed (3) + 1 px a frame while down is held: " + fast, fast > 3.5 && fast < 4.5);
        // The roll gets up to 30 s to end. If it runs longer, the phase check below fails instead
        // of the test hanging.
        long end = System.currentTimeMillis() + 30000;
        while (phase() == 1 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Released before the asserts, so a failing check does not leave down held for the next
        // test.
        key("keyReleased", -2);
        assertEquals("after one pass the last page", 2, phase());
        assertEquals("its main menu button chosen", 10, Emulator.getInt("GameScreen", "selection"));
    }

    /** On the last page up picks button 9, a resume puts the choice back on 10, and 9 rolls the credits again. */
    @Test
    public void b_lastPageChoicesResumeAndCreditsAgain() throws Exception {
        Emulator.press(53);
        Emulator.press(53);
        assertEquals("fire skips the roll", 2, phase());
        Emulator.press(-1);
        assertEquals(9, Emulator.getInt("GameScreen", "selection"));
        Emulator.call("GameFlow", "onResume", new Class[0], new Object[0]);
        assertEquals("resume chooses main menu", 10, Emulator.getInt("GameScreen", "selection"));
        // Down from button 10 wraps back to 9, so the last page has only these two buttons.
        Emulator.press(-2);
        assertEquals("down wraps to 9", 9, Emulator.getInt("GameScreen", "selection"));
        Emulator.press(53);
        // Gives the game a frame to act on the press before the phase is read.
        Thread.sleep(150);
        assertEquals("the credits again", 1, phase());
        // A negative offset means the text starts below its box and scrolls up into it.
        assertTrue("from the bottom of their box", Emulator.getInt("GameScreen", "scrollTextOffset") < 0);
        assertEquals(14, Emulator.getInt("GameScreen", "state"));
    }

    /** The ending, the credits rolling, the last page, and the main menu button leads to state 5. */
    @Test
    public void c_endingCreditsToMainMenu() throws Exception {
        Emulator.press(53);
        assertEquals("credits roll", 1, phase());
        int offset = Emulator.getInt("GameScreen", "scrollTextOffset");
        Thread.sleep(500);
        assertTrue("the credits scroll up", Emulator.getInt("GameScreen", "scrollTextOffset") > offset);
        Emulator.press(53);
        assertEquals("last page", 2, phase());
        // The selection is still 10, the default on the last page, so fire picks the main menu.
        Emulator.press(53);
        Thread.sleep(150);
        assertEquals("loading the main menu", 1, Emulator.getInt("GameScreen", "state"));
        assertEquals(5, Emulator.getInt("GameScreen", "loadTarget"));
        assertEquals("left a game state: the menu opens with its intro", Boolean.TRUE, Emulator.get("GameScreen", "resumePending"));
        pressWhenLoaded();
        assertTrue("main menu", Emulator.waitForState(5, 20000));
    }

    private static int phase() throws Exception {
        return Emulator.getInt("GameScreen", "endingPage");
    }

    /**
     * Waits up to 20 s for loadingDone. The fire press then leaves the loading screen for its
     * target.
     */
    private static void pressWhenLoaded() throws Exception {
        assertTrue("loading", Emulator.waitForState(1, 20000));
        long end = System.currentTimeMillis() + 20000;
        while (!((Boolean) Emulator.get("GameScreen", "loadingDone")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Emulator.press(53);
    }

    /**
     * The offset change divided by the frames drawn in 600 ms. For example, 60 px over 60 frames
     * gives 1.0. If no frame ran, the result is infinite or NaN and the range checks fail.
     */
    private static double pixelsPerFrame() throws Exception {
        int frame = Emulator.getInt("GameScreen", "frameCount");
        int offset = Emulator.getInt("GameScreen", "scrollTextOffset");
        Thread.sleep(600);
        int frames = Emulator.getInt("GameScreen", "frameCount") - frame;
        return (double) (Emulator.getInt("GameScreen", "scrollTextOffset") - offset) / frames;
    }

    private static void key(String method, int keyCode) throws Exception {
        Method m = Emulator.type("GameScreen").getDeclaredMethod(method, new Class[] {int.class});
        m.setAccessible(true);
        // Calls the game's canvas directly. Unlike Emulator.press, the key stays down until this
        // is called again with keyReleased.
        m.invoke(Emulator.get("GloftWWNW", "engine"), new Object[] {new Integer(keyCode)});
    }
}
