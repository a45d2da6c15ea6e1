import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The mini-game in story mode (the level select's mini-game slot), in a MIDlet of its own: its way out
 * leads to the level select, not back to the menu lists MiniGameTest plays from. MiniGameTest's helpers.
 */
public class MiniGameStoryTest {
    /** The first story win opens the mini-game list and says so with its text; fire goes on to the level select.
     *  Its rating is the slot's stars, saved with the progress. */
    @Test
    public void storyWinShowsTheNewGameMessage() throws Exception {
        // MiniGameTest's class setup starts MicroEmulator and leaves the game on the main menu. It
        // is found by name and parameter types, so renaming it there breaks this test only when it
        // runs.
        helper("startAndWaitForThePrompt", new Class[0], new Object[0]);
        set("levelPick", new Integer(1));
        set("isDemo", Boolean.FALSE);
        set("fromExtrasMenu", Boolean.FALSE);
        Emulator.call("GameFlow", "switchScreen", new Class[] {int.class, boolean.class, boolean.class},
                new Object[] {new Integer(10), Boolean.TRUE, Boolean.TRUE});
        assertTrue(check("toState", 10) && check("toPlay"));
        set("targetScore", new Integer(1));
        // With the target set to 1 just above, the single hit below wins the level.
        Object up = ((Object[]) Emulator.get("GameScreen", "moleSprites"))[((Integer) helper("characterUp",
                new Class[] {int.class}, new Object[] {new Integer(0)})).intValue()];
        press(((Integer) helper("key", new Class[] {Object.class}, new Object[] {up})).intValue());
        assertTrue(phase(7, 2000));
        press(-5);
        assertTrue("the results", phase(9, 3000));
        Thread.sleep(300);
        press(-5);
        assertTrue("the message", phase(12, 2000));
        assertEquals("its text", 1053, Emulator.getInt("GameScreen", "labelIndex"));
        Thread.sleep(300);
        press(-5);
        assertTrue("on to the level select", check("toState", 8));
        int rating = Emulator.getInt("GameScreen", "lastRating");
        // slotStars gives two values for the current level-select slot, and both must equal the
        // rating.
        int[] stars = Emulator.slotStars("curRow", "curCol");
        assertTrue("the slot's stars: the rating " + rating, rating > 0 && stars[0] == rating && stars[1] == rating);
    }

    /**
     * Runs one of MiniGameTest's private static helpers by reflection. getDeclaredMethod throws
     * NoSuchMethodException if the name or the exact parameter types drift. An exception thrown by
     * the helper is rethrown in place of its reflective wrapper.
     */
    private static Object helper(String name, Class[] types, Object[] args) throws Exception {
        Method m = MiniGameTest.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return m.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /**
     * The helpers called through check must return boolean; any other result fails on the cast.
     */
    private static boolean check(String name, int arg) throws Exception {
        return ((Boolean) helper(name, new Class[] {int.class}, new Object[] {new Integer(arg)})).booleanValue();
    }

    private static boolean check(String name) throws Exception {
        return ((Boolean) helper(name, new Class[0], new Object[0])).booleanValue();
    }

    private static boolean phase(int phase, long millis) throws Exception {
        return ((Boolean) helper("waitForPhase", new Class[] {int.class, long.class},
                new Object[] {new Integer(phase), new Long(millis)})).booleanValue();
    }

    private static void press(int keyCode) throws Exception {
        helper("press", new Class[] {int.class}, new Object[] {new Integer(keyCode)});
    }

    private static void set(String field, Object value) throws Exception {
        Emulator.set("GameScreen", field, value);
    }
}
