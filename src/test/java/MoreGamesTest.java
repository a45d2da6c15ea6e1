import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The "more games" screen (state 6) and the menu's "seen" flag in record store "whereIsWallyIGP". */
public class MoreGamesTest {
    private static final Class[] NONE = new Class[0];

    @BeforeClass
    public static void startAndWaitForTheTitle() throws Exception {
        Emulator.start();
        assertTrue("sound prompt", Emulator.waitForState(3, 30000));
        // Fire answers the sound prompt.
        Emulator.press(-5);
        // the title has the menu's sprites loaded, as the main menu has when it opens state 6
        assertTrue("title", Emulator.waitForState(4, 30000));
    }

    private static Object gsm(String method) throws Exception {
        return Emulator.call("GameSaveManager", method, NONE, new Object[0]);
    }

    /** Saves the flag as the menu's kind 7 does, then loads the record as the menu's enter step does. */
    private static int saveAndLoad(boolean seen) throws Exception {
        // The flag goes into the record through packMoreGamesVisited before saveRecord writes it.
        Emulator.set("GameScreen", "moreGamesVisited", Boolean.valueOf(seen));
        gsm("packMoreGamesVisited");
        gsm("saveRecord");
        // The buffer is cleared so that only the load below can fill it from the store.
        Emulator.set("GameScreen", "recordBuffer", null);
        assertTrue(((Boolean) gsm("tryLoadRecord")).booleanValue());
        byte[] record = (byte[]) Emulator.get("GameScreen", "recordBuffer");
        // Byte 0 of the loaded record is the flag: 1 when seen, 0 when not.
        return ((Number) Emulator.call("GameScreen", "getByte", new Class[] {byte[].class, int.class},
                new Object[] {record, new Integer(0)})).intValue();
    }

    /** The menu's entries switch to state 6 as GameFlow does; the page stays until the right soft key. */
    @Test
    public void moreGamesPageUntilBackToTheMenu() throws Exception {
        // With moreGamesShowsExtras false, the screen opens on its own page.
        Emulator.set("GameScreen", "moreGamesShowsExtras", Boolean.FALSE);
        Emulator.call("GameFlow", "switchScreen", new Class[] {int.class, boolean.class, boolean.class},
                new Object[] {new Integer(6), Boolean.FALSE, Boolean.FALSE});
        assertTrue("more games", Emulator.waitForState(6, 5000));
        Thread.sleep(300);
        assertEquals("its page draws", 0, Emulator.getInt("GameScreen", "runState"));
        // Fire and the left soft key are sent first to show that only the right soft key leaves.
        Emulator.press(-5);
        Emulator.press(-21);
        Thread.sleep(300);
        assertEquals("fire and the left soft key stay", 6, Emulator.getInt("GameScreen", "state"));
        Emulator.press(-22);
        assertTrue("back to the main menu", Emulator.waitForState(5, 5000));
    }

    /** The "seen" flag's round trip through the record store, from an empty store to a set and a cleared flag. */
    @Test
    public void seenFlagRoundTripThroughTheRecordStore() throws Exception {
        // The store must start empty: no record exists before the first save.
        assertFalse("a new store has no record", ((Boolean) gsm("tryLoadRecord")).booleanValue());
        assertNull(Emulator.get("GameScreen", "recordBuffer"));

        // the first save adds the store's record before writing it; a later one writes over it
        assertEquals("seen", 1, saveAndLoad(true));
        assertEquals("not seen", 0, saveAndLoad(false));
    }
}
