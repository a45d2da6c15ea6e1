/*
 * Drives the started MIDlet through its opening screens by pressing keys and polling GameScreen's
 * state and selection fields. It checks that down and up move the sound prompt's choice between no
 * (2) and yes (1), that fire on yes turns sound on, and that the title advances only on a key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartSequenceTest {
    /** Splash, the sound prompt (up/down, fire), the loading screen, the title, then the main menu. */
    @Test
    public void splashPromptTitleToMainMenu() throws Exception {
        Emulator.start();
        assertTrue("splash", Emulator.waitForState(2, 20000));
        assertTrue("sound prompt after the two logos", Emulator.waitForState(3, 20000));
        assertEquals(1, Emulator.getInt("GameScreen", "selection"));
        Emulator.press(-2);
        assertEquals("down picks no", 2, Emulator.getInt("GameScreen", "selection"));
        Emulator.press(-1);
        assertEquals("up picks yes", 1, Emulator.getInt("GameScreen", "selection"));
        Emulator.press(-5);
        assertTrue("title", Emulator.waitForState(4, 20000));
        assertEquals("yes turns the sound on", Boolean.TRUE, Emulator.get("GameScreen", "soundEnabled"));
        // The pause gives the title time to advance on its own; still reading state 4 afterwards
        // shows that it waits for a key.
        Thread.sleep(1500);
        assertEquals("the title waits for a key", 4, Emulator.getInt("GameScreen", "state"));
        Emulator.press(-5);
        assertTrue("main menu", Emulator.waitForState(5, 20000));
    }
}
