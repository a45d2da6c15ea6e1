import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    /** The MIDlet starts in MicroEmulator and its frame loop leaves boot for the loading state. */
    @Test
    public void frameLoopLeavesBootForLoadingTheSplash() throws Exception {
        Emulator.start();
        long end = System.currentTimeMillis() + 20000;
        // States of 0 or below are boot. The loop polls every 5 ms for up to 20 s and then checks
        // whatever state it reached.
        while (Emulator.getInt("GameScreen", "state") <= 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        int state = Emulator.getInt("GameScreen", "state");
        // Both states pass because loading may already have handed over to the splash by the time
        // of this read.
        assertTrue("left boot for loading or the splash", state == 1 || state == 2);
        assertEquals("first loading targets the splash", 2, Emulator.getInt("GameScreen", "loadTarget"));
    }
}
