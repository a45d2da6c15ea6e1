/*
 * Drives the train puzzle of a running emulated game from JUnit. Each test enters a level through
 * the loading state by writing the game's fields, presses keys on the game's canvas through cached
 * method handles, and then polls the game's fields until a screen number or value is reached or a
 * timeout passes. One emulator, started once before all tests, is shared, so fields and settings
 * one test leaves behind are still set for the next. Every test therefore calls enter, which
 * rewrites the fields a level needs, before it plays. Positions are compared in map units of 30
 * per grid cell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The train puzzle (state 11, Puzzle.handleState) on the levels of src/main/packs/puzzle.txt, entered as the loading
 * state reads it. Level 2: the train starts on the left of row 3 heading right, turns down at column 3 and should turn
 * right at (3, 5) to the station at (5, 5), but the piece there turns the wrong way; the right one lies at (2, 7)
 * under the cursor.
 */
public class PuzzleTest {
    /**
     * The class every helper below reads, writes and calls through Emulator.
     */
    private static final String S = "GameScreen";

    /**
     * Runs once for the whole class, so all tests share this emulator and its state rather than
     * starting from a fresh one.
     */
    @BeforeClass
    public static void startAndWaitForThePrompt() throws Exception {
        Emulator.start();
        assertTrue("sound prompt", Emulator.waitForState(3, 30000));
    }

    /** Starts puzzle level (1..10) through the loading state; tutorial or list mode (the per-level tables),
     * with the fields the menu's lists set (game slot 3, the level 0-based, isDemo, fromExtrasMenu). */
    private static void enter(int level, boolean tutorial, boolean listMode) throws Exception {
        // The fields must be written before switchScreen, because the loading state reads them
        // when it starts; for level 2 that gives levelPick 2, gameLevelIndex 1 and extrasGameIndex
        // 3.
        Emulator.call("GameSaveManager", "initState", new Class[0], new Object[0]);
        Emulator.set(S, "levelPick", new Integer(level));
        Emulator.set(S, "gameLevelIndex", new Integer(level - 1));
        Emulator.set(S, "extrasGameIndex", new Integer(3));
        Emulator.set(S, "isDemo", Boolean.valueOf(tutorial));
        Emulator.set(S, "fromExtrasMenu", Boolean.valueOf(listMode));
        Emulator.call("GameFlow", "switchScreen", new Class[] {int.class, boolean.class, boolean.class},
                new Object[] {new Integer(11), Boolean.TRUE, Boolean.TRUE});
        assertTrue("loading", Emulator.waitForState(1, 10000));
        // Polls every 50 ms for at most 200 rounds, about 10 s. If loading never finishes the loop
        // simply ends, and the wait for state 11 below then fails instead.
        for (int i = 0; i < 200 && !Boolean.TRUE.equals(Emulator.get(S, "loadingDone")); i++) {
            Thread.sleep(50);
        }
        // Fire leaves the finished loading state for the puzzle.
        press(-5);
        assertTrue("puzzle", Emulator.waitForState(11, 10000));
        assertEquals(0, Emulator.getInt(S, "runState"));
    }

    /**
     * Built on the first press and kept for every later press in every test.
     */
    private static MethodHandle pressed;
    private static MethodHandle released;

    /**
     * Emulator.press through method handles: after a few calls Method.invoke makes an accessor class, which the
     * emulator's class loader cannot define.
     */
    private static void press(int keyCode) throws Exception {
        if (pressed == null) {
            Method p = Emulator.type(S).getDeclaredMethod("keyPressed", new Class[] {int.class});
            Method r = Emulator.type(S).getDeclaredMethod("keyReleased", new Class[] {int.class});
            // With the accessible flag set, unreflect skips the access check, which the private
            // key methods would otherwise fail.
            p.setAccessible(true);
            r.setAccessible(true);
            pressed = MethodHandles.lookup().unreflect(p);
            released = MethodHandles.lookup().unreflect(r);
        }
        // Read anew on each press rather than cached, so the presses always go to the instance the
        // game currently holds.
        Object canvas = Emulator.get("GloftWWNW", "engine");
        try {
            pressed.invoke(canvas, keyCode);
            // The pauses keep the press and the release, and this key and the next, apart in time.
            Thread.sleep(70);
            released.invoke(canvas, keyCode);
            Thread.sleep(70);
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }

    /** Presses fire through the tutorial texts until the game is in play (puzzleScreen 2). */
    private static void play() throws Exception {
        // Bounded at 400 rounds; every fire press costs about 140 ms of sleeps, so the wait can
        // run far longer than 400 × 20 ms when many texts are shown.
        for (int i = 0; i < 400 && Emulator.getInt(S, "puzzleScreen") != 2; i++) {
            if (Emulator.getInt(S, "puzzleScreen") == 1) {
                press(-5);
            } else {
                Thread.sleep(20);
            }
        }
        assertEquals("in play", 2, Emulator.getInt(S, "puzzleScreen"));
    }

    /** The train runs at once, fast. */
    private static void fast() throws Exception {
        // With no start delay and a high speed the train begins running as soon as the game is in
        // play.
        Emulator.set(S, "startDelay", new Integer(0));
        Emulator.set(S, "speed", new Integer(900));
    }

    /**
     * Polls every 5 ms and reports a timeout as false, leaving the assertion to the caller. With
     * millis 0 or less it returns false without reading the field at all.
     */
    private static boolean waitFor(String field, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (Emulator.getInt(S, field) == value) {
                return true;
            }
            Thread.sleep(5);
        }
        return false;
    }

    private static boolean waitForTrue(String field, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(Emulator.get(S, field))) {
                return true;
            }
            Thread.sleep(5);
        }
        return false;
    }

    private static int member(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses; a value
        // that is not a Number fails the cast.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(o)).intValue();
    }

    private static Object piece(int i) throws Exception {
        return ((Object[]) Emulator.get(S, "units"))[i];
    }

    /** The index of the piece at map position (x, y). */
    private static int pieceAt(int x, int y) throws Exception {
        // Arguments are map units, not cells: pieceAt(60, 210) finds cell (2, 7). Only units whose
        // kindTag is at most 6 count, so other units on the same spot are passed over. The first
        // match wins, and -1 means none matched.
        Object[] units = (Object[]) Emulator.get(S, "units");
        for (int i = 0; i < units.length; i++) {
            if (member(units[i], "kindTag") <= 6 && member(units[i], "x") == x && member(units[i], "y") == y) {
                return i;
            }
        }
        return -1;
    }

    private static void assertPath(int[][] cells) throws Exception {
        // pathPieces holds unit indices in the order the train takes them. The length is checked
        // against pathLength, so entries past it are never compared.
        int[] ids = (int[]) Emulator.get(S, "pathPieces");
        assertEquals("path length", cells.length, Emulator.getInt(S, "pathLength"));
        for (int i = 0; i < cells.length; i++) {
            // Cells are given in grid units and scaled by 30, so {3, 4} must match a piece at (90,
            // 120).
            assertEquals("path step " + i + " x", cells[i][0] * 30, member(piece(ids[i]), "x"));
            assertEquals("path step " + i + " y", cells[i][1] * 30, member(piece(ids[i]), "y"));
        }
    }

    /** Swaps the cursor's piece (2, 7) with the wrong turn at (3, 5). */
    private static void swapTheWrongTurn() throws Exception {
        // Indices are taken before the swap, because afterwards each position holds the other
        // piece.
        int turn = pieceAt(60, 210);
        int wrong = pieceAt(90, 150);
        press(-5);
        assertEquals("the piece under the cursor is picked", turn, ((int[]) Emulator.get(S, "selectedPair"))[0]);
        // The cursor starts on the picked piece at (60, 210): one right press adds 30 to x, giving
        // 90, and two up presses take 30 each from y, 210 to 150, which is cell (3, 5).
        press(-4);
        press(-1);
        press(-1);
        assertEquals("cursor x", 90, Emulator.getInt(S, "gridCursorX"));
        assertEquals("cursor y", 150, Emulator.getInt(S, "gridCursorY"));
        press(-5);
        // Gives the game time to move both pieces before their positions are read.
        Thread.sleep(100);
        assertEquals("the picked piece moved to the second one", 90, member(piece(turn), "x"));
        assertEquals(150, member(piece(turn), "y"));
        assertEquals("and the second one to its place", 60, member(piece(wrong), "x"));
        assertEquals(210, member(piece(wrong), "y"));
        assertEquals("both are unpicked", -1, ((int[]) Emulator.get(S, "selectedPair"))[0]);
    }

    /** The train follows the connected track; a dead end costs a life and restarts it, the third ends the game. */
    @Test
    public void trainRunsToTheDeadEndLosesItsLivesAndTheGameEnds() throws Exception {
        enter(2, true, false);
        // Four cells ending at (3, 4): the wrong turn at (3, 5) breaks the track there.
        assertPath(new int[][] {{1, 3}, {2, 3}, {3, 3}, {3, 4}});
        assertFalse("the track does not reach the station", Boolean.TRUE.equals(Emulator.get(S, "reachedTarget")));
        play();
        fast();
        assertTrue("dead end", waitFor("puzzleScreen", 3, 20000));
        // Lives start at 3, so the first dead end leaves 2.
        assertEquals(2, Emulator.getInt(S, "livesLeft"));
        assertTrue("the crash texts", waitFor("puzzleScreen", 1, 5000));
        assertEquals("tutorial row 1", 1, Emulator.getInt(S, "messageSet"));
        assertEquals(3087, Emulator.getInt(S, "levelIndex"));
        // Speed 0 keeps the train still after play, so its start position can be read before it
        // moves again.
        Emulator.set(S, "speed", new Integer(0));
        play();
        assertEquals("back at the start", 0, Emulator.getInt(S, "pathIndex"));
        Object engine = ((Object[]) Emulator.get(S, "trainCars"))[0];
        // Cell (1, 3) is (30, 90) in map units; x may be off by 2 from a frame of movement.
        assertTrue("the engine on the first piece (1, 3)", Math.abs(member(engine, "x") - 30) <= 2);
        assertEquals(90, member(engine, "y"));
        fast();
        assertTrue(waitFor("puzzleScreen", 3, 20000));
        assertTrue(waitFor("puzzleScreen", 1, 5000));
        play();
        fast();
        assertTrue(waitFor("puzzleScreen", 3, 20000));
        // The third dead end leaves no lives and opens screen 4 instead of the texts.
        assertTrue("no life left: the retry/quit dialog", waitFor("puzzleScreen", 4, 5000));
        assertEquals(0, Emulator.getInt(S, "livesLeft"));
        assertFalse(Boolean.TRUE.equals(Emulator.get(S, "puzzleWon")));
        Thread.sleep(200);
        assertEquals(0, Emulator.getInt(S, "runState"));
    }

    /** Swapping the wrong turn with the right one links the track to the station; speed; the train arrives; results. */
    @Test
    public void swapCompletesTheTrackTheTrainArrivesAndTheResultsShowTheTimeOver() throws Exception {
        enter(2, true, false);
        play();
        swapTheWrongTurn();
        // Seven cells now, through the swapped turn at (3, 5) to the station at (5, 5).
        assertPath(new int[][] {{1, 3}, {2, 3}, {3, 3}, {3, 4}, {3, 5}, {4, 5}, {5, 5}});
        assertTrue(Boolean.TRUE.equals(Emulator.get(S, "reachedTarget")));
        press(-22);
        Thread.sleep(100);
        // Checked before fast() below sets speed to 900.
        assertEquals("the right soft key: three times as fast", 3 * Emulator.getInt(S, "baseSpeed"), Emulator.getInt(S, "speed"));
        // A small time limit makes the run end over the limit, which the results then show.
        Emulator.set(S, "timeLimit", new Integer(1000));
        fast();
        assertTrue("the train reaches the station", waitFor("puzzleScreen", 7, 20000));
        assertTrue(Boolean.TRUE.equals(Emulator.get(S, "puzzleWon")));
        assertEquals("no crash", 3, Emulator.getInt(S, "livesLeft"));
        assertEquals("the item on (3, 4)", 1, Emulator.getInt(S, "collected"));
        press(-5);
        assertTrue("results", waitFor("puzzleScreen", 8, 5000));
        Thread.sleep(300);
        assertEquals(0, Emulator.getInt(S, "runState"));
        short[][][] tileData = (short[][][]) Emulator.get(S, "layoutCells");
        assertEquals("the time is shown as over the limit", 2, tileData[13][33][8]);
    }

    /** Story mode: the first win shows the "new game" message with its text; fire goes on to the level select.
     *  Its rating is the slot's stars, saved with the progress. */
    @Test
    public void storyWinShowsTheNewGameMessage() throws Exception {
        enter(2, false, false);
        play();
        swapTheWrongTurn();
        fast();
        assertTrue("the train reaches the station", waitFor("puzzleScreen", 7, 20000));
        press(-5);
        assertTrue("results", waitFor("puzzleScreen", 8, 5000));
        // Presses fire at most 10 times, 300 ms apart, while the results stay on screen 8.
        for (int i = 0; i < 10 && Emulator.getInt(S, "puzzleScreen") == 8; i++) {
            press(-5);
            Thread.sleep(300);
        }
        assertEquals("the message", 5, Emulator.getInt(S, "puzzleScreen"));
        assertEquals("its text", 1053, Emulator.getInt(S, "labelIndex"));
        Thread.sleep(300);
        press(-5);
        // Leaving the message sets the next state to load to 8.
        assertTrue("on to the level select", waitFor("loadTarget", 8, 3000));
        int rating = Emulator.getInt(S, "lastRating");
        int[] stars = Emulator.slotStars("curRow", "curCol");
        // Both entries of the slot's stars must equal the positive rating of this win.
        assertTrue("the slot's stars: the rating " + rating, rating > 0 && stars[0] == rating && stars[1] == rating);
    }

    /** With music on the puzzle plays its music (6), which the pause menu's 'resume' brings back; off, nothing. */
    @Test
    public void musicPlaysAndComesBackAfterThePause() throws Exception {
        // Sound effects off and music on, so only music requests reach the player.
        Emulator.set(S, "soundEnabled", Boolean.FALSE);
        Emulator.set(S, "musicEnabled", Boolean.TRUE);
        enter(2, true, false);
        play();
        assertTrue("the music plays", waitMusic(6));
        press(-21);
        assertTrue("the pause menu", waitForTrue("quitRequested", 3000));
        // Opening the pause menu stops the music; -1 means nothing plays.
        assertTrue("no music in the menu", waitMusic(-1));
        Thread.sleep(400);
        press(-5);
        assertTrue("'resume' brings it back", waitMusic(6));
        // Left off when the test ends, so later tests start with the music disabled.
        Emulator.set(S, "musicEnabled", Boolean.FALSE);
        enter(2, true, false);
        // There is no state to wait for here, so the test gives the game one second to start any
        // music.
        Thread.sleep(1000);
        assertEquals("off: nothing plays", -1, music());
    }

    private static int music() throws Exception {
        // The id of the sound currently playing, or -1 when none plays.
        return ((Integer) Emulator.call(S, "getPlayingSoundId", new Class[0], new Object[0])).intValue();
    }

    private static boolean waitMusic(int id) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Polls every 10 ms for up to 5 s and then reads the id once more, so the result reflects
        // the last value rather than the loop's exit.
        while (music() != id && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return music() == id;
    }

    /** The cursor keeps to the track of the level in play, not to the area of the level played before. */
    @Test
    public void cursorBoundsAreTheLevelsOwnAfterAnotherLevel() throws Exception {
        // Level 2 is played first, so its area was the last in use when level 1 starts.
        enter(2, true, false);
        play();
        enter(1, true, false);
        play();
        for (int i = 0; i < 3; i++) {
            press(-1);
        }
        // Three up presses end on level 1's topmost track row, y 120 (row 4), rather than in level
        // 2's area.
        assertEquals("level 1's top row of track", 120, Emulator.getInt(S, "gridCursorY"));
    }

    /** In list mode the rating goes into the level's table and opens the next level. */
    @Test
    public void ratingEntersTheTableAndUnlocksTheNextLevel() throws Exception {
        // List mode for game slot 3. The test opens up to level 2 (0-based 1) in that slot's
        // entry, so the win must raise it to 2.
        enter(2, false, true);
        ((int[]) Emulator.get(S, "lastOpenLevel"))[3] = 1;
        play();
        // A fixed elapsed time before the run gives a predictable time part of the score.
        Emulator.set(S, "elapsedTime", new Integer(30000));
        swapTheWrongTurn();
        fast();
        assertTrue("the train reaches the station", waitForTrue("puzzleWon", 20000));
        int elapsed = Emulator.getInt(S, "elapsedTime");
        int score = Emulator.getInt(S, "score");
        // With one item of one and three lives of three, the item and life parts are 200 and 70;
        // what remains is the time part.
        int timePart = score - 1 * 200 / 1 - 3 * 70 / 3;
        // The time part is the time left out of 240000 times 50. For example, with elapsed 30000
        // it is 210000 × 50 / 240000 = 43, and one more is allowed for rounding.
        int expected = (240000 - elapsed) * 50 / 240000;
        assertTrue("items x 200 / total + lives x 70 / 3 + time left x 50 / limit: " + score,
                timePart >= expected && timePart <= expected + 1);
        // The score of about 310 is over 250, so three stars are earned.
        assertEquals("three stars from 250", 3, Emulator.getInt(S, "starsEarned"));
        int[] rows = (int[]) Emulator.get(S, "hsCount");
        // Row 1 of the tables is level 2 (0-based), and it holds the single new entry.
        assertEquals("one row in level 2's table", 1, rows[1]);
        assertEquals(score, ((int[][]) Emulator.get(S, "hsScore"))[1][0]);
        assertEquals(1, ((int[][]) Emulator.get(S, "hsCollected"))[1][0]);
        assertEquals(3, ((int[][]) Emulator.get(S, "hsLives"))[1][0]);
        assertEquals("the new row is marked", 70, Emulator.getInt(S, "highlightRow"));
        assertEquals("level 3 opens", 2, ((int[]) Emulator.get(S, "lastOpenLevel"))[3]);
        // A list-mode win adds no stars to the story map.
        assertEquals("no story stars", 0, ((Integer) Emulator.call("WorldMap", "sumStars", new Class[0], new Object[0])).intValue());
        assertTrue(waitFor("puzzleScreen", 7, 20000));
        press(-5);
        // In list mode, fire after the arrival leads to the table on screen 4 instead of the
        // results.
        assertTrue("the table", waitFor("puzzleScreen", 4, 5000));
        Thread.sleep(300);
        assertEquals(0, Emulator.getInt(S, "runState"));
    }
}
