/*
 * Drives hidden-object levels through the emulator. Each test loads a level with
 * HiddenObjectTest's private static helpers, which are reached by reflection. It then sends key
 * codes and reads or sets GameScreen fields to check the screen id, hints, camera and script
 * state. The game advances on its own frame loop, so the tests sleep or poll against deadlines
 * until pans, slides and cut-scenes have run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The hidden-object level's hints, the tutorial of level 11 and the level scripts (state 9),
 * played through the game's own code (levels of src/main/packs/hidden.txt).
 */
public class HintsTutorialTest {
    /** Key 0, yes: a hint is spent and the camera pans in 1 s to an item of the list not found yet. */
    @Test
    public void aHintPansTheCameraToAnItemOfTheList() throws Exception {
        // Level 24 of world 4, stage 12, loaded through the same helper that every test in this
        // class uses.
        startLevel(24, 4, 12);
        // Two hints are set so that spending one must leave exactly 1, as checked below.
        Emulator.set("GameScreen", "hintsLeft", new Integer(2));
        // Code 48 is the key '0', which asks whether to use a hint (screen 15).
        key(48);
        assertEquals("use hint?", 15, Emulator.getInt("GameScreen", "screenId"));
        // Up (-1) moves the question's choice from its default to yes (29).
        key(-1);
        assertEquals("yes", 29, Emulator.getInt("GameScreen", "selectedItem"));
        key(-5);
        assertEquals("the camera pans", 2, Emulator.getInt("GameScreen", "screenId"));
        assertEquals("a hint spent", 1, Emulator.getInt("GameScreen", "hintsLeft"));
        // 1.5 s covers the 1 s pan with some margin.
        Thread.sleep(1500);
        assertEquals("back to the search", 0, Emulator.getInt("GameScreen", "screenId"));
        Object item = Emulator.get("GameScreen", "target");
        Object list = Emulator.get("GameScreen", "searchList");
        assertEquals("the first item of the list", attrs(list)[2], field(item, "id"));
        // The camera centres the item 120 px left of it, clamped to 0..240: an item at x=300 gives
        // 180, x=50 gives 0 and x=400 gives 240.
        assertEquals("the view is on it", Math.min(Math.max(field(item, "x") - 120, 0), 240),
                Emulator.getInt("GameScreen", "cameraX"));
        // viewX is the cursor in screen coordinates, the item's x minus cameraX: x=400 with the
        // camera at 240 gives 160.
        assertEquals("and so is the cursor", field(item, "x") - Emulator.getInt("GameScreen", "cameraX"),
                Emulator.getInt("GameScreen", "viewX"));
    }

    /** The right soft key opens the item panel (it slides in for 0.5 s) and closes it again. */
    @Test
    public void theItemPanelOpensAndCloses() throws Exception {
        startLevel(24, 4, 12);
        // -22 is the right soft key.
        key(-22);
        assertTrue("open", ((Boolean) Emulator.get("GameScreen", "itemPanelOpen")).booleanValue());
        // Pressed again at once, while the panel still slides in, the key is ignored, so the panel
        // stays open.
        key(-22);
        assertTrue("not while it slides", ((Boolean) Emulator.get("GameScreen", "itemPanelOpen")).booleanValue());
        // The 0.5 s slide must end before a press can close the panel.
        Thread.sleep(500);
        key(-22);
        Thread.sleep(200);
        assertTrue("closed", !((Boolean) Emulator.get("GameScreen", "itemPanelOpen")).booleanValue());
    }

    /** No hint while none is left, 'no' keeps it, and the sub-phases 1/3/5 refuse it. */
    @Test
    public void hintsDeclinedRefusedOrNoneLeft() throws Exception {
        startLevel(24, 4, 12);
        Emulator.set("GameScreen", "hintsLeft", new Integer(0));
        // With no hints left, key 0 must not even open the question.
        key(48);
        assertEquals("none left: no question", 0, Emulator.getInt("GameScreen", "screenId"));
        Emulator.set("GameScreen", "hintsLeft", new Integer(1));
        key(48);
        assertEquals(15, Emulator.getInt("GameScreen", "screenId"));
        // Fire on the question takes its preselected answer, which is no, unlike the first test,
        // which presses up first.
        key(-5);
        assertEquals("no: back to the search", 0, Emulator.getInt("GameScreen", "screenId"));
        assertEquals("the hint kept", 1, Emulator.getInt("GameScreen", "hintsLeft"));
        Emulator.set("GameScreen", "subPhase", new Integer(3));
        key(48);
        assertEquals("refused in sub-phase 3", 0, Emulator.getInt("GameScreen", "screenId"));
        // Sub-phase 0 is restored so that the level is left in its normal search.
        Emulator.set("GameScreen", "subPhase", new Integer(0));
    }

    /** Level 23 starts with a cut-scene: its scripted objects move or jump along their keyframes, then the search and its time. */
    @Test
    public void aScriptedObjectMovesAlongItsKeyframes() throws Exception {
        startLevel(23, 4, 11);
        assertEquals("the cut-scene", 5, Emulator.getInt("GameScreen", "screenId"));
        // objectActive and objectRenderers are parallel arrays with one entry per scripted object.
        assertTrue("its object runs", ((boolean[]) Emulator.get("GameScreen", "objectActive"))[0]);
        Object box = ((Object[]) Emulator.get("GameScreen", "objectRenderers"))[0];
        int x = field(box, "x");
        // Loose bounds, because the exact x depends on how far the cut-scene has run when it is
        // read.
        assertTrue("between the first two keyframes", x > 20 && x < 200);
        assertEquals(100, field(box, "y"));
        Thread.sleep(600);
        assertTrue("moving right", field(box, "x") > x);
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s until the cut-scene (screen 5) hands over to the search; the
        // assertion after the loop catches a timeout.
        while (Emulator.getInt("GameScreen", "screenId") == 5 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("the search once the object is at its last keyframe", 0, Emulator.getInt("GameScreen", "screenId"));
        assertEquals(200, field(box, "x"));
        assertEquals(200, field(box, "y"));
        assertTrue("it is done", !((boolean[]) Emulator.get("GameScreen", "objectActive"))[0]);
        Object jumper = ((Object[]) Emulator.get("GameScreen", "objectRenderers"))[1];
        // Both coordinates are joined into one string, so a failure shows the whole position.
        assertEquals("the box that jumps (type 2) at its last keyframe", "180,160", field(jumper, "x") + "," + field(jumper, "y"));
        int[] level = attrs(Emulator.get("GameScreen", "primaryEntity"));
        Thread.sleep(300);
        // Bit 0 of attribute 17 together with a positive attribute 15 is what this test takes as
        // the running time bar.
        assertTrue("then the level starts: its time bar runs", (level[17] & 1) != 0 && level[15] > 0);
    }

    /**
     * Level 11 the first time: the tutorial's message box pages through texts 2052-2060 with the pointer,
     * grants 2 hints, pans the view to an item, marks the level seen and goes on to the next script (a pan);
     * the next time only the pan.
     */
    @Test
    public void theTutorialRunsItsMessagesOnce() throws Exception {
        startLevel(11, 0, 11);
        assertEquals("the message box", 1, Emulator.getInt("GameScreen", "screenId"));
        assertEquals("the first text", 2052, Emulator.getInt("GameScreen", "scriptTextId"));
        assertTrue("the tutorial runs", ((Boolean) Emulator.get("GameScreen", "tutorialRunning")).booleanValue());
        // Cell 38 of this layout is the item panel button; column 2 holds the x that the pointer
        // must match at text 2055.
        short[][] hud = ((short[][][]) Emulator.get("GameScreen", "layoutCells"))[6];
        int presses = 0;
        // Fire is pressed through the message box while it stays on screen 1, with at most 40
        // presses so that a stuck box cannot loop forever.
        while (Emulator.getInt("GameScreen", "screenId") == 1 && presses++ < 40) {
            int text = Emulator.getInt("GameScreen", "scriptTextId");
            Object pointer = Emulator.get("GameScreen", "tutorialPointer");
            if (text == 2055) {
                assertEquals("the pointer on the item panel button", hud[38][2], field(pointer, "x"));
            }
            if (text == 2059) {
                assertEquals("two hints granted", 2, Emulator.getInt("GameScreen", "hintsLeft"));
            }
            if (text == 2060) {
                assertTrue("2058-2060 pan the view to item 13", Emulator.getInt("GameScreen", "cameraY") > 0);
            }
            // The first text gets a longer wait before its press than the later ones.
            Thread.sleep(text == 2052 ? 700 : 150);
            key(-5);
        }
        assertEquals("then the next script: the camera pans to the first item", 2, Emulator.getInt("GameScreen", "screenId"));
        assertTrue("the tutorial is over", !((Boolean) Emulator.get("GameScreen", "tutorialRunning")).booleanValue());
        // visited[0][0] is the seen flag for world 0's first level, which this tutorial sets.
        assertTrue("the level is marked seen", ((boolean[][]) Emulator.get("GameScreen", "visited"))[0][0]);
        // 1.3 s lets the pan end, back to the search (screen 0).
        Thread.sleep(1300);
        assertEquals(0, Emulator.getInt("GameScreen", "screenId"));

        // A second start of the same level sees the flag and skips the messages.
        startLevel(11, 0, 11);
        assertEquals("seen: only the pan", 2, Emulator.getInt("GameScreen", "screenId"));
    }

    /** Level 21's event: the first find of a list shakes the screen, then its caption scrolls texts 2061-2062. */
    @Test
    public void aLevelEventShakesTheScreenThenShowsItsCaption() throws Exception {
        startLevel(21, 3, 12);
        // Item 0 of the current search list, pointed at so that the fire below finds it.
        Object item = helper("item", new Class[] {Object.class, int.class},
                new Object[] {Emulator.get("GameScreen", "searchList"), new Integer(0)});
        helper("pointAt", new Class[] {Object.class}, new Object[] {item});
        // cameraY is kept from before the shake to prove that the shake leaves the view where it
        // was.
        int cameraY = Emulator.getInt("GameScreen", "cameraY");
        key(-5);
        assertEquals("the shake", 6, Emulator.getInt("GameScreen", "screenId"));
        assertTrue("then the caption", waitScreen(8));
        assertEquals("the view back where it was", cameraY, Emulator.getInt("GameScreen", "cameraY"));
        assertEquals("the caption's first text", 2061, Emulator.getInt("GameScreen", "scriptTextId"));
        assertTrue("then the search", waitScreen(0));
    }

    private static boolean waitScreen(int id) throws Exception {
        // Polls every 20 ms for up to 6 s; the final read means a screen reached right at the
        // deadline still counts.
        long end = System.currentTimeMillis() + 6000;
        while (Emulator.getInt("GameScreen", "screenId") != id && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return Emulator.getInt("GameScreen", "screenId") == id;
    }

    // ---- helpers: HiddenObjectTest's (the level loaded through the loading state, keys as the host sends them)

    private static Object helper(String name, Class[] types, Object[] args) throws Exception {
        // The lookup needs the exact parameter types (int.class for int), and setAccessible lets
        // the private static helpers be invoked with a null target.
        Method m = HiddenObjectTest.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return m.invoke(null, args);
        } catch (InvocationTargetException e) {
            // The helper's own exception is rethrown instead of the reflective wrapper, so a test
            // sees the original failure.
            throw (Exception) e.getCause();
        }
    }

    private static void startLevel(int level, int world, int stage) throws Exception {
        // The arguments are boxed to fit invoke, which unboxes them for the int parameters.
        helper("startLevel", new Class[] {int.class, int.class, int.class},
                new Object[] {new Integer(level), new Integer(world), new Integer(stage)});
    }

    private static void key(int code) throws Exception {
        helper("key", new Class[] {int.class}, new Object[] {new Integer(code)});
    }

    private static int field(Object sprite, String name) throws Exception {
        // The helper returns an Integer, which is unboxed here.
        return ((Integer) helper("field", new Class[] {Object.class, String.class}, new Object[] {sprite, name})).intValue();
    }

    private static int[] attrs(Object sprite) throws Exception {
        return (int[]) helper("attrs", new Class[] {Object.class}, new Object[] {sprite});
    }
}
