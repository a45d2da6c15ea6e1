import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The hidden-object level (state 9), played through the game's own code. Level 12 (world 1,
 * second slot) of src/main/packs/hidden.txt: two lists of three items, one collectible, a 70 s time bar.
 */
public class HiddenObjectTest {
    /**
     * Static because JUnit makes a new instance for each test. It is set once the boot has been
     * passed, so later tests skip the boot.
     */
    private static boolean started;

    /** Loading: the tile layers, the map size, the objects, the decorations and the start camera. */
    @Test
    public void levelLoadsItsLayersObjectsAndDecorations() throws Exception {
        startLevel(12, 0, 12);
        assertEquals("map width: 12 tiles of 40", 480, Emulator.getInt("GameScreen", "mapWidth"));
        assertEquals("map height: 16 tiles of 40", 640, Emulator.getInt("GameScreen", "mapHeight"));
        assertEquals("three tile layers", 3, Emulator.getInt("GameScreen", "layerCount"));
        assertEquals("two search lists", 2, vector("searchLists").size());
        assertEquals("six items", 6, vector("entities").size());
        assertEquals("one collectible", 1, vector("objects").size());
        assertEquals("two decorations after the placeholder", 3, vector("frames").size());
        assertEquals("the view starts at the camera marker", 0, Emulator.getInt("GameScreen", "cameraX"));
        assertEquals(1, field(Emulator.get("GameScreen", "searchList"), "id"));
        assertEquals("only the first list's items can be found", 3, Emulator.getInt("GameScreen", "listItemCount"));
        assertEquals("the HUD lists them", 3, vector("labels").size());
        // Gives the renderer time to draw the back buffer before its pixels are read.
        Thread.sleep(300);
        assertEquals("the back buffer shows a ground tile of the world's tile set", 0x98c878, pixel(60, 20));
        assertEquals("and a tile of the layer above it", 0xe0d0a0, pixel(1, 1));
    }

    /** The cursor moves with the keys; at the edges the camera scrolls and it stays on the map. */
    @Test
    public void cursorMovesAndTheCameraScrollsAtTheEdges() throws Exception {
        startLevel(12, 0, 12);
        int x = Emulator.getInt("GameScreen", "viewX");
        key(-4);
        assertTrue("right moves the cursor", Emulator.getInt("GameScreen", "viewX") > x);
        // Forty right and down steps reach the corner. The camera limits are 480 - 240 = 240 and
        // 640 - 320 = 320 for a 240 x 320 view.
        for (int i = 0; i < 40; i++) {
            key(-4);
            key(-2);
        }
        assertEquals("the camera stops at the right edge of the map", 240, Emulator.getInt("GameScreen", "cameraX"));
        assertEquals("and at the bottom", 320, Emulator.getInt("GameScreen", "cameraY"));
        Thread.sleep(300);
        assertEquals("the back buffer scrolled: ground where a path tile was", 0x98c878, pixel(1, 1));
        for (int i = 0; i < 40; i++) {
            // 49 is the 1 key (KEY_NUM1).
            key(49);
        }
        assertEquals("1 goes up and left, back to the corner", 0, Emulator.getInt("GameScreen", "cameraX"));
        assertEquals(0, Emulator.getInt("GameScreen", "cameraY"));
    }

    /** A find marks the item; a miss opens a 1 s window, a second miss in it locks the player out for 5 s. */
    @Test
    public void findsMissesAndTheLockOut() throws Exception {
        startLevel(12, 0, 12);
        Object list = Emulator.get("GameScreen", "searchList");
        pointAt(item(list, 0));
        key(-5);
        assertTrue("the item is found", field(item(list, 0), "consumed") != 0);
        // attrs[17] holds the list's found bits; item 0 is bit 0.
        assertEquals("its bit in the list", 1, attrs(list)[17] & 1);
        assertEquals("it leaves the HUD list", 2, vector("labels").size());

        // No item lies at this map point, so fire here counts as a miss.
        pointAt(10, 40);
        key(-5);
        assertTrue("a miss opens the window", Emulator.getInt("GameScreen", "cooldown") > 0);
        // 1300 ms is past the 1 s window with 300 ms to spare.
        Thread.sleep(1300);
        assertEquals("which closes after 1 s", 0, Emulator.getInt("GameScreen", "cooldown"));
        // This miss opens a new window. The next miss, 240 ms later, falls inside it.
        key(-5);
        assertEquals("a miss after it does not lock out", 0, Emulator.getInt("GameScreen", "screenId"));
        key(-5);
        assertEquals("two misses within 1 s do", 16, Emulator.getInt("GameScreen", "screenId"));
        pointAt(item(list, 1));
        key(-5);
        assertEquals("no find while locked out", 0, field(item(list, 1), "consumed"));
        // 5500 ms is past the 5 s lock-out with margin.
        Thread.sleep(5500);
        assertEquals("back after 5 s", 0, Emulator.getInt("GameScreen", "screenId"));
        key(-5);
        assertTrue("and finding again", field(item(list, 1), "consumed") != 0);
    }

    /** Finds within 5 s give the combo bonus (60 a step on a timed level) and time back. */
    @Test
    public void comboBonusAndTimeBack() throws Exception {
        startLevel(12, 0, 12);
        Object list = Emulator.get("GameScreen", "searchList");
        // attrs[15] of the level entity counts the time used, in ms. Setting it to 69900 of the 70
        // s bar ends the level in timeUpOffersRetryOrQuit.
        int[] level = attrs(Emulator.get("GameScreen", "primaryEntity"));
        pointAt(item(list, 0));
        key(-5);
        assertEquals("a first find gives no bonus", 0, Emulator.getInt("GameScreen", "score"));
        // Set to 20000 so the time given back can be measured: 2 x 3 s back leaves 14000, plus up
        // to 300 ms for the frames that pass.
        level[15] = 20000;
        pointAt(item(list, 1));
        key(-5);
        assertEquals("the second within 5 s does", 60, Emulator.getInt("GameScreen", "score"));
        assertTrue("and gives 2 x 3 s back", level[15] <= 20000 - 6000 + 300);
        // 5500 ms is past the 5 s combo window, so the third find adds nothing and the score stays
        // 60.
        Thread.sleep(5500);
        pointAt(item(list, 2));
        key(-5);
        assertEquals("a find after 5 s starts a new combo", 60, Emulator.getInt("GameScreen", "score"));
    }

    /** All lists done: the level ends, the results show and the stars are saved. */
    @Test
    public void finishingTheLevelShowsTheResultsAndSavesItsStars() throws Exception {
        startLevel(12, 0, 12);
        // A fresh table put in the game's place. The game writes the won stars into it, so they
        // are read here.
        int[][] stars = new int[5][5];
        Emulator.set("GameScreen", "levelStars", stars);
        findAll(Emulator.get("GameScreen", "searchList"));
        Object second = Emulator.get("GameScreen", "searchList");
        assertEquals("the next list follows", 2, field(second, "id"));
        findAll(second);
        Thread.sleep(1500);
        assertEquals("level complete", 17, Emulator.getInt("GameScreen", "screenId"));
        assertEquals("three stars saved for world 1, slot 2", 3, stars[0][1]);
        key(-5);
        Thread.sleep(1500);
        assertEquals("the results", 10, Emulator.getInt("GameScreen", "screenId"));
        // A combo of 6 means all six finds came within 5 s of each other.
        assertTrue("with a score", Emulator.getInt("GameScreen", "score") >= 600);
        assertEquals("and the best combo", 6, Emulator.getInt("GameScreen", "combo"));
    }

    /** The last level (world 5, slot 5) finished and its results closed lead to the ending (state 14). */
    @Test
    public void theLastLevelLeadsToTheEnding() throws Exception {
        startLevel(25, 4, 13);
        toTheResults();
        // Fire closes the results, and the next load targets the ending.
        key(-5);
        assertTrue("loading", Emulator.waitForState(1, 5000));
        assertEquals("the ending next", 14, Emulator.getInt("GameScreen", "loadTarget"));
    }

    /** A new game, world 1's level select: the first slot won opens slots 2 and 3, the second slot
     *  4 and 5; the results' prompt comes by itself; the progress read back as a restart does keeps them, and
     *  the main menu's 'continue' counts the two slots. */
    @Test
    public void wonLevelsOpenTheNextSlotsAndAreSaved() throws Exception {
        Emulator.start();
        // The first test in this JVM boots through the sound prompt (3) and the title (4).
        // Otherwise the main menu is reached by switching straight to state 5.
        if (!started) {
            assertTrue(Emulator.waitForState(3, 30000));
            key(-5);
            assertTrue("title", Emulator.waitForState(4, 20000));
            key(-5);
            started = true;
        } else {
            run("GameFlow", "switchScreen", new Class[] {int.class, boolean.class, boolean.class},
                    new Object[] {new Integer(5), Boolean.TRUE, Boolean.TRUE});
        }
        arrive(5);
        // the main menu's new game
        run("GameSaveManager", "initState", new Class[0], new Object[0]);
        run("GameFlow", "switchScreen", new Class[] {int.class, boolean.class, boolean.class},
                new Object[] {new Integer(7), Boolean.FALSE, Boolean.FALSE});
        arrive(7);
        key(-5);
        // A second fire, if the first did not leave state 7 within 1 s.
        if (!Emulator.waitForState(8, 1000)) {
            key(-5);
        }
        assertTrue("world 1's level select", Emulator.waitForState(8, 3000));
        winSelectedSlot();
        // Kept as a reference. The check after the second win reads this same array, so it relies
        // on the game updating it in place.
        int[] progress = (int[]) Emulator.get("GameScreen", "worldProgress");
        assertEquals("slots 2 and 3 open", 2, progress[0]);
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s for the level select's menuState to return to 0 before moving down to
        // the next slot.
        while (Emulator.getInt("GameScreen", "menuState") != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        key(-2);
        winSelectedSlot();
        assertEquals("slots 4 and 5 open", 4, progress[0]);

        // The canvas is hidden for the simulated restart. It is shown again in finally, even if an
        // assert fails, so later tests run on a shown canvas.
        host("hideNotify");
        Thread.sleep(200);
        try {
            // a restart: the boot's fresh progress, then the main menu's first step reads the record store
            Emulator.set("GameScreen", "progressBuffer", null);
            run("GameSaveManager", "initState", new Class[0], new Object[0]);
            run("GameFlow", "handleMainMenu", new Class[] {int.class}, new Object[] {new Integer(0)});
            assertEquals("saved", 4, ((int[]) Emulator.get("GameScreen", "worldProgress"))[0]);
            boolean[][] cleared = (boolean[][]) Emulator.get("GameScreen", "clearedLevels");
            assertTrue(cleared[0][0] && cleared[0][1]);
            assertTrue("with their stars", ((int[][]) Emulator.get("GameScreen", "levelStars"))[0][1] > 0);
            // 2 of 25 levels cleared: 2 x 100 / 25 = 8.
            assertEquals("continue: 2 of 25", 8, ((Integer) run("GameLoop", "getCompletionPercent", new Class[0],
                    new Object[0])).intValue());
        } finally {
            host("showNotify");
        }
    }

    // the host hides or shows the canvas
    private static void host(String method) throws Exception {
        Method m = Emulator.type("GameScreen").getDeclaredMethod(method, new Class[0]);
        m.setAccessible(true);
        m.invoke(Emulator.get("GloftWWNW", "engine"), new Object[0]);
    }

    // from the level select: the selected slot's level played to its results, whose prompt comes by itself, and back
    private static void winSelectedSlot() throws Exception {
        key(-5);
        arrive(9);
        // Up to 40 checks 700 ms apart (28 s) for play, screenId 0. Fire is pressed whenever
        // screenId 1 shows.
        for (int presses = 0; presses < 40 && Emulator.getInt("GameScreen", "screenId") != 0; presses++) {
            Thread.sleep(700);
            if (Emulator.getInt("GameScreen", "screenId") == 1) {
                key(-5);
            }
        }
        toTheResults();
        short[][][] layouts = (short[][][]) Emulator.get("GameScreen", "layoutCells");
        // The bonus timer has passed the layout's threshold with no key pressed, so the prompt
        // came by itself.
        assertTrue("the prompt without a key", Emulator.getInt("GameScreen", "bonusTimer") > layouts[13][14][12]);
        key(-5);
        arrive(8);
    }

    // every list of the level found, 'level complete' closed: the results
    private static void toTheResults() throws Exception {
        // At most 5 lists, stopping as soon as level complete (17) shows. The 1.5 s after each
        // list lets the next one come in.
        for (int lists = 0; lists < 5 && Emulator.getInt("GameScreen", "screenId") != 17; lists++) {
            findAll(Emulator.get("GameScreen", "searchList"));
            Thread.sleep(1500);
        }
        key(-5);
        Thread.sleep(1500);
        assertEquals("the results", 10, Emulator.getInt("GameScreen", "screenId"));
    }

    // waits for a state, past its loading screen (fire once it has loaded)
    private static void arrive(int state) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (Emulator.getInt("GameScreen", "state") != state && System.currentTimeMillis() < end) {
            // Fire only once the loading screen has finished loading.
            if (Emulator.getInt("GameScreen", "state") == 1 && Boolean.TRUE.equals(Emulator.get("GameScreen", "loadingDone"))) {
                key(-5);
            }
            Thread.sleep(20);
        }
        // This 100 ms check only confirms the state and adds waitForState's settling pause.
        assertTrue("state " + state, Emulator.waitForState(state, 100));
    }

    /** The time bar used up: retry or quit; retry loads the level again. */
    @Test
    public void timeUpOffersRetryOrQuit() throws Exception {
        startLevel(12, 0, 12);
        // 69900 ms used of the 70 s bar leaves 100 ms, well inside the 500 ms wait.
        attrs(Emulator.get("GameScreen", "primaryEntity"))[15] = 69900;
        Thread.sleep(500);
        assertEquals("retry or quit", 9, Emulator.getInt("GameScreen", "screenId"));
        key(-2);
        assertEquals("down picks quit", 2, Emulator.getInt("GameScreen", "selectedItem"));
        key(-1);
        assertEquals("up picks retry", 1, Emulator.getInt("GameScreen", "selectedItem"));
        key(-5);
        assertTrue("retry loads the level", Emulator.waitForState(1, 3000));
    }

    /** A collectible (type 34-42) counts for its world and shows the world's collectibles for 3 s. */
    @Test
    public void aCollectibleCountsForItsWorld() throws Exception {
        startLevel(12, 0, 12);
        Object collectible = vector("objects").elementAt(0);
        assertEquals(35, field(collectible, "type"));
        pointAt(collectible);
        key(-5);
        assertTrue("collectible 1 of world 1", ((boolean[][]) Emulator.get("GameScreen", "unlockedItems"))[0][1]);
        assertEquals("no miss", 0, Emulator.getInt("GameScreen", "cooldown"));
        assertEquals(12, Emulator.getInt("GameScreen", "screenId"));
        Thread.sleep(3500);
        assertEquals("back to the search", 0, Emulator.getInt("GameScreen", "screenId"));
    }

    /** Every level 11-25 loads: its map, a level entity, two lists whose items are in it, one collectible; the
     *  cursor reaches every item (the keys take it as far as it goes: its reach on every 480 x 640 map). */
    @Test
    public void everyLevelLoadsWithListsItemsAndACollectible() throws Exception {
        // Level 11, driven to its bottom-right corner, gives reachX and reachY, the farthest map
        // point the keys reach. Every map is 480 x 640, so this one reach serves every level.
        startLevel(11, 0, 11);
        for (int i = 0; i < 40; i++) {
            key(-4);
            key(-2);
        }
        int reachX = Emulator.getInt("GameScreen", "cameraX") + Emulator.getInt("GameScreen", "viewX");
        int reachY = Emulator.getInt("GameScreen", "cameraY") + Emulator.getInt("GameScreen", "viewY");
        for (int level = 11; level <= 25; level++) {
            // Three levels to a world. For example, level 17 gives world (17 - 11) / 3 = 2 and
            // stage 11 + 6 % 3 = 11.
            startLevel(level, (level - 11) / 3, 11 + (level - 11) % 3);
            String name = "level " + level;
            for (int i = 0; i < 40 && Emulator.getInt("GameScreen", "screenId") == 2; i++) {
                Thread.sleep(50); // level 11, seen: its pan to the first item moves the view first
            }
            assertEquals(name, 480, Emulator.getInt("GameScreen", "mapWidth"));
            assertNotNull(name, Emulator.get("GameScreen", "primaryEntity"));
            Vector lists = vector("searchLists");
            assertTrue(name + " lists", lists.size() >= 2);
            for (int i = 0; i < lists.size(); i++) {
                for (int n = 0; n < 3; n++) {
                    Object item = item(lists.elementAt(i), n);
                    assertNotNull(name + " item", item);
                    // Items beyond the reach are pointed at the reach itself. The hit test then
                    // passes only if the item lies under the farthest point the keys get to.
                    pointAt(Math.min(field(item, "x"), reachX), Math.min(field(item, "y"), reachY));
                    assertTrue(name + " item " + n + " in reach", underCursor(item));
                }
            }
            int type = field(vector("objects").elementAt(0), "type");
            assertTrue(name + " collectible", type >= 34 && type <= 42);
        }
    }

    // ---- helpers

    // loads a level through the loading state and waits for play
    private static void startLevel(int level, int world, int stage) throws Exception {
        Emulator.start();
        // Once per JVM: past the sound prompt, with a fresh save state and an empty 5 x 5 star
        // table.
        if (!started) {
            assertTrue(Emulator.waitForState(3, 30000));
            run("GameSaveManager", "initState", new Class[0], new Object[0]);
            Emulator.set("GameScreen", "levelStars", new int[5][5]);
            started = true;
        }
        // The load for state 9 reads these three fields, so they are set before the switch.
        Emulator.set("GameScreen", "pendingLevel", new Integer(level));
        Emulator.set("GameScreen", "currentWorld", new Integer(world));
        Emulator.set("GameScreen", "levelPick", new Integer(stage));
        run("GameFlow", "switchScreen", new Class[] {int.class, boolean.class, boolean.class},
                new Object[] {new Integer(9), Boolean.TRUE, Boolean.TRUE});
        assertTrue(Emulator.waitForState(1, 5000));
        long end = System.currentTimeMillis() + 20000;
        while (!((Boolean) Emulator.get("GameScreen", "loadingDone")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        key(-5);
        assertTrue("play", Emulator.waitForState(9, 5000));
        Thread.sleep(300);
        // runState 0 is checked after 300 ms of play.
        assertEquals(0, Emulator.getInt("GameScreen", "runState"));
    }

    // a static method of the game (method handles: repeated reflective calls break in the MIDlet's loader)
    private static Object run(String className, String method, Class[] types, Object[] args) throws Exception {
        Method m = Emulator.type(className).getDeclaredMethod(method, types);
        m.setAccessible(true);
        try {
            return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
        } catch (Throwable e) {
            // invokeWithArguments throws Throwable. It is wrapped here so the helpers can keep
            // "throws Exception".
            throw new Exception(e);
        }
    }

    // a key pressed and released as the host sends it
    private static void key(int code) throws Exception {
        // Sent through the display, as the host sends keys, unlike Emulator.press, which calls the
        // canvas directly. There is a 120 ms wait after the press and after the release.
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        Thread.sleep(120);
        display.keyReleased(code);
        Thread.sleep(120);
    }

    private static Vector vector(String name) throws Exception {
        return (Vector) Emulator.get("GameScreen", name);
    }

    private static int field(Object sprite, String name) throws Exception {
        Field f = sprite.getClass().getDeclaredField(name);
        f.setAccessible(true);
        Object value = f.get(sprite);
        // Boolean fields read as 1 or 0, so every caller compares ints.
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
    }

    private static int[] attrs(Object sprite) throws Exception {
        Field f = sprite.getClass().getDeclaredField("attrs");
        f.setAccessible(true);
        return (int[]) f.get(sprite);
    }

    // item n of a search list
    private static Object item(Object list, int n) throws Exception {
        // attrs[2 + n] of a list holds the id of its item n, which is looked up among the
        // entities.
        return run("SpriteLookup", "find", new Class[] {Vector.class, int.class},
                new Object[] {vector("entities"), new Integer(attrs(list)[2 + n])});
    }

    // the game's hit test: the item under the cursor
    private static boolean underCursor(Object sprite) throws Exception {
        Method m = Emulator.type("Sprite").getDeclaredMethod("isUnderCursor", new Class[0]);
        m.setAccessible(true);
        try {
            return ((Boolean) MethodHandles.lookup().unreflect(m).invokeWithArguments(sprite)).booleanValue();
        } catch (Throwable e) {
            throw new Exception(e);
        }
    }

    private static void pointAt(Object sprite) throws Exception {
        pointAt(field(sprite, "x"), field(sprite, "y"));
    }

    // the camera on a map point (as far as the map lets it) and the cursor over it
    private static void pointAt(int x, int y) throws Exception {
        // Centres the camera on the point in a 240 x 320 view, clamped to the map. For example, x
        // = 400 on a 480 map gives cx = min(280, 240) = 240 and viewX = 160.
        int cx = Math.max(0, Math.min(x - 120, Emulator.getInt("GameScreen", "mapWidth") - 240));
        int cy = Math.max(0, Math.min(y - 160, Emulator.getInt("GameScreen", "mapHeight") - 320));
        Emulator.set("GameScreen", "cameraX", new Integer(cx));
        Emulator.set("GameScreen", "cameraY", new Integer(cy));
        Emulator.set("GameScreen", "viewX", new Integer(x - cx));
        Emulator.set("GameScreen", "viewY", new Integer(y - cy));
    }

    private static void findAll(Object list) throws Exception {
        // Three items to a list, each found with one fire press, in order.
        for (int n = 0; n < 3; n++) {
            pointAt(item(list, n));
            key(-5);
        }
    }

    // a pixel of the scene's back buffer
    private static int pixel(int x, int y) throws Exception {
        Image image = ((Image[][]) Emulator.get("Renderer", "buffers"))[0][0];
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so the pixel compares with plain 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }
}
