// Build tool, not game code: writes the pack container that GameScreen.openPack/seekEntry read.
// One chunk file "name": u16 entry count, u16 chunk count (1), u16 first entry (0), u32 absolute offset[n+1], data.
// Each non-empty entry starts with its format byte (below 127: not compressed).
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class PackWriter {
    private PackWriter() {}

    // entries[i] == null writes an empty entry; otherwise format byte 0, then the bytes
    static void write(File dir, String name, byte[][] entries) throws IOException {
        write(dir, name, entries, new byte[entries.length]);
    }

    // the same with each entry's own format byte (the sound pack: an index into the MIME table)
    static void write(File dir, String name, byte[][] entries, byte[] formats) throws IOException {
        int n = entries.length;
        // Three u16 fields plus n + 1 u32 offsets. For 3 entries that is 6 + 16 = 22, which is the
        // absolute offset of the first entry's data.
        int header = 6 + 4 * (n + 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putShort(out, n);
        putShort(out, 1);
        putShort(out, 0);
        int offset = header;
        putInt(out, offset);
        for (int i = 0; i < n; i++) {
            // A null entry adds nothing, so offset[i + 1] == offset[i] marks it empty. Any other
            // entry adds one byte for its format byte.
            offset += entries[i] == null ? 0 : entries[i].length + 1;
            putInt(out, offset);
        }
        for (int i = 0; i < n; i++) {
            if (entries[i] != null) {
                out.write(formats[i]);
                out.write(entries[i]);
            }
        }
        FileOutputStream file = new FileOutputStream(new File(dir, name));
        file.write(out.toByteArray());
        file.close();
    }

    /**
     * Little-endian, and only the low 16 bits of v are written.
     */
    static void putShort(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    static void putInt(ByteArrayOutputStream out, int v) {
        putShort(out, v);
        putShort(out, v >> 16);
    }
}
