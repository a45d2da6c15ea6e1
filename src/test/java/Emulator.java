import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GloftWWNW once inside MicroEmulator's headless launcher (target/classes as the
 * MIDlet's class path, the project's JAD and device file) and reaches the game's classes, which live
 * in the emulator's MIDlet class loader, by reflection.
 */
final class Emulator {
    /**
     * The MIDlet's class loader. It is null until a start succeeds, so it also serves as the
     * "already started" flag.
     */
    private static ClassLoader loader;

    private Emulator() {}

    static synchronized void start() throws Exception {
        start("GloftWWNW.jad");
    }

    /** Starts the MIDlet with the given JAD (its properties: MIDlet-Version, HAS-CHEATS). */
    static synchronized void start(String jad) throws Exception {
        // Every later call returns here, so all tests in the JVM share one MIDlet, whatever JAD
        // they pass.
        if (loader != null) {
            return;
        }
        final String[] args = {"--device", "wally/device.xml",
                "--propertiesjad", jad, "--appclasspath", "target/classes", "GloftWWNW"};
        // Headless.main runs on its own thread, and start only polls for the MIDlet it creates.
        Thread launcher = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        // A daemon thread, so the launcher does not keep the JVM alive after the tests.
        launcher.setDaemon(true);
        launcher.start();
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // On timeout, loader stays null, so the next start tries again.
        if (MIDletBridge.getCurrentMIDlet() == null) {
            throw new IllegalStateException("the MIDlet did not start");
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static Class type(String name) throws Exception {
        // Resolved in the MIDlet's loader. Passing true runs the class's static initialiser if it
        // has not run yet.
        return Class.forName(name, true, loader);
    }

    static Object get(String className, String field) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        // Static fields only: the null target fails for an instance field.
        return f.get(null);
    }

    static int getInt(String className, String field) throws Exception {
        // Any numeric field is read as an int. A long beyond the int range is truncated.
        return ((Number) get(className, field)).intValue();
    }

    static void set(String className, String field, Object value) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String className, String method, Class[] types, Object[] values) throws Exception {
        Method m = type(className).getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, values);
    }

    /** Presses and releases a key on the game's canvas, as the host does, one frame apart. */
    static void press(int keyCode) throws Exception {
        Object canvas = get("GloftWWNW", "engine");
        Method pressed = type("GameScreen").getDeclaredMethod("keyPressed", new Class[] {int.class});
        Method released = type("GameScreen").getDeclaredMethod("keyReleased", new Class[] {int.class});
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(canvas, new Object[] {new Integer(keyCode)});
        // The two 70 ms waits let a frame see the key down and then up.
        Thread.sleep(70);
        released.invoke(canvas, new Object[] {new Integer(keyCode)});
        Thread.sleep(70);
    }

    /** A level-select slot's stars as the game holds them, then as saved: the progress read back as a restart does. */
    static int[] slotStars(String worldField, String slotField) throws Exception {
        // held is read before initState, which replaces the progress the game holds.
        int world = getInt("GameScreen", worldField), slot = getInt("GameScreen", slotField);
        int held = ((int[][]) get("GameScreen", "levelStars"))[world][slot];
        // These three calls read the progress back as a restart does. Afterwards the game holds
        // the saved values, not the ones returned as held.
        call("GameSaveManager", "initState", new Class[0], new Object[0]);
        call("LevelLoader", "loadRecord", new Class[] {int.class}, new Object[] {new Integer(0)});
        call("GameSaveManager", "unpackState", new Class[0], new Object[0]);
        return new int[] {held, ((int[][]) get("GameScreen", "levelStars"))[world][slot]};
    }

    /** Waits until GameScreen.state equals the given state and its enter step has run; false after the timeout. */
    static boolean waitForState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (getInt("GameScreen", "state") == state) {
                // The 150 ms after the match lets the state's enter step run before callers read
                // its fields.
                Thread.sleep(150);
                return true;
            }
            // Polls every 10 ms, so a state that passes faster than that can be missed.
            Thread.sleep(10);
        }
        return false;
    }
}
