import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pack reading the start sequence rests on, through GameScreen's own readers inside MicroEmulator. */
public class PackReaderTest {
    @BeforeClass
    public static void startAndWaitForThePrompt() throws Exception {
        Emulator.start();
        // the sound prompt waits for a key and reads no pack: the readers are free for the test
        assertTrue("sound prompt", Emulator.waitForState(3, 30000));
    }

    private static void write(String name, int[] bytes) throws Exception {
        // openPack receives "/chunked", which matches the file written here into target/classes.
        FileOutputStream out = new FileOutputStream(new File("target/classes", name));
        for (int i = 0; i < bytes.length; i++) {
            out.write(bytes[i]);
        }
        out.close();
    }

    private static byte[] entry(int index) throws Exception {
        return (byte[]) Emulator.call("GameScreen", "loadEntry", new Class[] {int.class}, new Object[] {new Integer(index)});
    }

    @Test
    public void entriesOfAChunkFileAndBackToTheFirstChunk() throws Exception {
        // 3 entries in 2 chunks: "chunked" holds entries 0 and 1, "chunked.1" holds entry 2
        write("chunked", new int[] {3, 0, 2, 0, 0, 0, 2, 0,
                20, 0, 0, 0, 23, 0, 0, 0, 25, 0, 0, 0,
                0, 'A', 'B', 0, 'C'});
        write("chunked.1", new int[] {8, 0, 0, 0, 12, 0, 0, 0, 0, 'x', 'y', 'z'});
        // Entry 2 is read first, then 0 and 1. The reader has to move to "chunked.1" and then back
        // to the first chunk.
        Emulator.call("GameScreen", "openPack", new Class[] {String.class}, new Object[] {"/chunked"});
        assertArrayEquals(new byte[] {'x', 'y', 'z'}, entry(2));
        assertArrayEquals(new byte[] {'A', 'B'}, entry(0));
        assertArrayEquals(new byte[] {'C'}, entry(1));
        Emulator.call("GameScreen", "closePack", new Class[0], new Object[0]);
    }

    @Test
    public void textOfTableOneAndTheFontCharMap() throws Exception {
        // the splash loaded the text packs: id 1026 is index 2 of table 1
        assertEquals("The Town", Emulator.call("GameScreen", "getText", new Class[] {int.class}, new Object[] {new Integer(1026)}));
        Emulator.call("GameScreen", "openPack", new Class[] {String.class}, new Object[] {"/2"});
        // Entry 2 of pack "/2" is read as an array of shorts.
        short[] charMap = (short[]) Emulator.call("GameScreen", "loadArrayEntry", new Class[] {int.class}, new Object[] {new Integer(2)});
        Emulator.call("GameScreen", "closePack", new Class[0], new Object[0]);
        // The map needs one slot per byte value (0..255), so a char such as 'A' (65) can index it
        // directly.
        assertEquals(256, charMap.length);
        assertTrue("'A' has a glyph", charMap['A'] >= 0);
    }
}
