import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// by name: the tests that drive the requests by hand run at the sound prompt, before the prompt is answered
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    /** "yes" at the sound prompt turns the sound on and its click gets a started Player from the sound
     *  thread; the main menu's music request then reaches the sound thread too. */
    @Test
    public void yesAtThePromptPlaysTheClickThenTheMenuMusic() throws Throwable {
        atSoundPrompt();
        assertFalse("the sound starts off", ((Boolean) Emulator.get("GameScreen", "soundEnabled")).booleanValue());
        Object canvas = Emulator.get("GloftWWNW", "engine");
        run("GameScreen", "keyPressed", new Class[] {int.class}, canvas, new Object[] {new Integer(-5)});
        assertTrue("the click plays", waitPlaying(9, 3000));
        run("GameScreen", "keyReleased", new Class[] {int.class}, canvas, new Object[] {new Integer(-5)});
        assertEquals(Boolean.TRUE, Emulator.get("GameScreen", "soundEnabled"));
        assertTrue("title", Emulator.waitForState(4, 20000));
        Emulator.press(-5);
        assertTrue("main menu", Emulator.waitForState(5, 20000));
        long end = System.currentTimeMillis() + 5000;
        while (intOf(call("getCurrentSoundId")) != 5 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("the sound thread takes the menu music", 5, intOf(call("getCurrentSoundId")));
    }

    /** One request a frame: the lower priority value wins, a tie keeps the first; a request waiting for the sound
     *  thread is replaced only by a lower value; a playing sound is not cut by an equal or higher value; hiding
     *  the canvas stops it. */
    @Test
    public void theLowerPriorityValueWins() throws Throwable {
        quiet();
        Object target = Emulator.get("GameScreen", "loadTarget");
        try {
            Emulator.set("GameScreen", "loadTarget", new Integer(4));
            loadSounds();
            setSettings(true, false);
            request(9);
            // pendingSound packs the request: id in the low byte, priority in the next 4 bits, the
            // 'once' flag (the 1 passed by request) above, so 0x1409.
            assertEquals("click: id 9, priority 4, once", 0x1409, pending());
            request(16);
            assertEquals("priority 3 replaces 4", 0x1310, pending());
            request(10);
            assertEquals("priority 5 does not", 0x1310, pending());
            request(17);
            request(19);
            // 17 and 19 both have priority 2; the first, 17, stays.
            assertEquals("a tie keeps the first", 0x1211, pending());
            request(5);
            assertEquals("music, priority 1", 0x1105, pending());
            // A request is taken once a frame; clearing the flag lets the next one in.
            nextFrame();
            request(9);
            assertEquals("a later frame's request does not replace a lower waiting one", 0x1105, pending());
            call("updateSound");
            // 255 in the low byte means no request waits.
            assertEquals("the sound thread takes it", 255, pending() & 0xff);
            assertEquals(5, intOf(call("getPlayingSoundId")));
            nextFrame();
            request(9);
            call("updateSound");
            assertEquals("the playing music is not cut by a click", 5, intOf(call("getPlayingSoundId")));
            nextFrame();
            request(4);
            call("updateSound");
            assertEquals("nor by music of the same priority", 5, intOf(call("getPlayingSoundId")));
            // hideNotify is called on the canvas, as the host would when it hides it.
            run("GameScreen", "hideNotify", new Class[0], Emulator.get("GloftWWNW", "engine"), new Object[0]);
            assertNull("the host hiding the canvas stops the music", Emulator.get("GameScreen", "musicPlayer"));
            nextFrame();
            request(4);
            call("updateSound");
            assertEquals("once stopped, the next request plays", 4, intOf(call("getPlayingSoundId")));
        } finally {
            // loadTarget is restored and the sounds reloaded so later tests find the state's own
            // set.
            Emulator.set("GameScreen", "loadTarget", target);
            loadSounds();
            unquiet();
        }
    }

    /** Off plays nothing; sound on plays effects and the music but 6; music only plays all the music and no effect. */
    @Test
    public void theSettingsDecideWhatIsRequested() throws Throwable {
        quiet();
        try {
            int[] ids = {9, 16, 5, 4, 6};
            boolean[][] plays = {
                {false, false, false, false, false},
                {true, true, true, true, false},
                {false, false, true, true, true}};
            boolean[][] settings = {{false, false}, {true, false}, {false, true}};
            for (int s = 0; s < settings.length; s++) {
                setSettings(settings[s][0], settings[s][1]);
                for (int i = 0; i < ids.length; i++) {
                    // Each request starts a new frame with nothing waiting; otherwise the
                    // one-a-frame rule or a lower waiting value would hide the result.
                    nextFrame();
                    Emulator.set("GameScreen", "pendingSound", new Integer(255));
                    request(ids[i]);
                    assertEquals("sound " + settings[s][0] + ", music " + settings[s][1] + ": id " + ids[i],
                            plays[s][i] ? ids[i] : 255, pending() & 0xff);
                }
            }
        } finally {
            unquiet();
        }
    }

    /** Each state keeps the sounds it needs and frees the others; a sound that is not loaded gets no Player. */
    @Test
    public void aSoundTheStateDidNotLoadGetsNoPlayer() throws Throwable {
        quiet();
        Object target = Emulator.get("GameScreen", "loadTarget");
        try {
            Object[] streams = (Object[]) Emulator.get("GameScreen", "soundStreams");
            Emulator.set("GameScreen", "loadTarget", new Integer(4));
            loadSounds();
            for (int id = 0; id < streams.length; id++) {
                assertEquals("title sounds: " + id, id == 4 || id == 5 || id == 9 || id == 16, streams[id] != null);
            }
            // State 3 (the sound prompt) keeps only the click, 9, so the music 5 requested below
            // has no stream.
            Emulator.set("GameScreen", "loadTarget", new Integer(3));
            loadSounds();
            for (int id = 0; id < streams.length; id++) {
                assertEquals("prompt sounds: " + id, id == 9, streams[id] != null);
            }
            setSettings(true, false);
            request(5);
            call("updateSound");
            assertEquals("the request was taken", 5, intOf(call("getCurrentSoundId")));
            assertNull("but no Player", Emulator.get("GameScreen", "musicPlayer"));
        } finally {
            Emulator.set("GameScreen", "loadTarget", target);
            loadSounds();
            unquiet();
        }
    }

    // ---- helpers ----

    private static void atSoundPrompt() throws Exception {
        Emulator.start();
        assertTrue("sound prompt", Emulator.waitForState(3, 30000));
    }

    // stops the frame loop (and so the sound thread's wake-ups) to drive the requests by hand
    private static void quiet() throws Throwable {
        Emulator.start();
        long end = System.currentTimeMillis() + 30000;
        // Up to 30 s for the game to reach at least state 3 before the frame loop is suspended.
        while (Emulator.getInt("GameScreen", "state") < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        call("suspend");
        // Gives the loop time to stop before the sound is stopped and the request cleared.
        Thread.sleep(200);
        call("stopSound");
        Emulator.set("GameScreen", "pendingSound", new Integer(255));
    }

    private static void unquiet() throws Throwable {
        call("stopSound");
        Emulator.set("GameScreen", "pendingSound", new Integer(255));
        setSettings(false, false);
        nextFrame();
        // The frame loop is resumed only when runState is not negative.
        if (Emulator.getInt("GameScreen", "runState") >= 0) {
            run("GameScreen", "resume", new Class[0], Emulator.get("GloftWWNW", "engine"), new Object[0]);
        }
    }

    private static void setSettings(boolean sound, boolean music) throws Exception {
        Emulator.set("GameScreen", "soundEnabled", Boolean.valueOf(sound));
        Emulator.set("GameScreen", "musicEnabled", Boolean.valueOf(music));
    }

    private static void nextFrame() throws Exception {
        Emulator.set("GameScreen", "soundQueuedThisFrame", Boolean.FALSE);
    }

    private static void request(int id) throws Throwable {
        // The second argument, 1, shows up as the top 4 bits of pendingSound.
        run("GameScreen", "playSound", new Class[] {int.class, int.class}, null,
                new Object[] {new Integer(id), new Integer(1)});
    }

    private static int pending() throws Exception {
        // Only the low 16 bits hold the request.
        return Emulator.getInt("GameScreen", "pendingSound") & 0xffff;
    }

    private static void loadSounds() throws Throwable {
        run("GameScreen", "loadSoundStreams", new Class[] {boolean.class}, null, new Object[] {Boolean.FALSE});
    }

    private static Object call(String method) throws Throwable {
        return run("GameScreen", method, new Class[0], null, new Object[0]);
    }

    private static int intOf(Object value) {
        return ((Integer) value).intValue();
    }

    // through a method handle: Method.invoke, past a few calls, makes classes the MIDlet's class loader refuses
    private static Object run(String className, String method, Class[] types, Object target, Object[] args)
            throws Throwable {
        Method m = Emulator.type(className).getDeclaredMethod(method, types);
        m.setAccessible(true);
        if (target == null) {
            // A null target calls the method as static; otherwise the handle is bound to the
            // target.
            return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
        }
        return MethodHandles.lookup().unreflect(m).bindTo(target).invokeWithArguments(args);
    }

    // true once the game's Player plays this sound: the MIDI player's state is STARTED, the WAV player
    // (whose state MicroEmulator always gives as 0) has its clip running
    private static boolean waitPlaying(int id, long millis) throws Throwable {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Object player = Emulator.get("GameScreen", "musicPlayer");
            if (player != null && intOf(call("getCurrentSoundId")) == id) {
                // A MIDI player is caught by the playing id; a WAV player only by its running
                // clip.
                if (intOf(call("getPlayingSoundId")) == id) {
                    return true;
                }
                try {
                    Field clip = player.getClass().getDeclaredField("clip");
                    clip.setAccessible(true);
                    Object line = clip.get(player);
                    if (line != null && ((javax.sound.sampled.Clip) line).isRunning()) {
                        return true;
                    }
                } catch (NoSuchFieldException e) {
                    // a MIDI player: its state answers
                }
            }
            Thread.sleep(5);
        }
        return false;
    }
}
