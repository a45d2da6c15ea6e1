// Build tool, not game code: writes the data packs from the readable sources in src/main/packs.
//   "/0" sound MIME table (not a pack): u8 n, n x (u8 length, UTF-8 bytes)      <- sounds.txt
//   "/6" 23 sounds, each a silent WAV or MIDI clip; its format byte picks its MIME type <- sounds.txt
//   "/5" text packs 0..3, read by GameScreen.loadTextPack                       <- texts.txt
//   "/3" 18 layout groups, parsed by the splash (GameFlow.handleSplash)            <- layouts.txt
// "/4" (level data) is not written here.
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * All members are static and write is the entry point; the parsing methods report bad input as an
 * IOException naming the source file, while a malformed number surfaces as the
 * NumberFormatException from Integer.parseInt.
 */
final class DataPacks {
    /**
     * Sound ids run 0..22, and soundEntries requires each of them exactly once.
     */
    static final int SOUND_COUNT = 23;
    /**
     * Text ids are pack * 1024 + index, so with four packs they span 0..4095.
     */
    static final int TEXT_PACKS = 4;
    /**
     * layouts.txt must declare each group 0..17 exactly once.
     */
    static final int GROUP_COUNT = 18;
    // every layout element is written with this many shorts: slots 0..4, then slot 4 = LENGTH - 5 more
    static final int ELEMENT_LENGTH = 25;
    /**
     * Highest sheet number a layout element's sheet key may name; 0..66 are accepted.
     */
    static final int SYSTEM_SHEET = 66;
    /**
     * Used for both the sample count and the byte rate in silentWav, since one sample is one byte.
     */
    static final int SAMPLE_RATE = 8000;

    private DataPacks() {}

    static void write(File src, File out) throws IOException {
        // sounds.txt is read once and parsed twice: for the MIME table, and for the clips, which
        // look their MIME types up in the same order.
        List<String> sounds = readLines(new File(src, "sounds.txt"));
        writeMimeTable(sounds, new File(out, "0"));
        // soundEntries fills this array with one format byte per sound id, as a second result next
        // to the clips.
        byte[] formats = new byte[SOUND_COUNT];
        byte[][] clips = soundEntries(sounds, formats);
        PackWriter.write(out, "6", clips, formats);
        // Texts are read before layouts because layoutEntries checks every text reference against
        // this map.
        Map<Integer, String> texts = readTexts(new File(src, "texts.txt"));
        PackWriter.write(out, "5", textEntries(texts));
        PackWriter.write(out, "3", layoutEntries(new File(src, "layouts.txt"), texts));
    }

    // ---- sounds ----

    // "mime TYPE" lines, in order
    static void writeMimeTable(List<String> lines, File file) throws IOException {
        // The table keeps the order of the mime lines, so a type's position here is the format
        // byte soundEntries gives the sounds that name it.
        List<byte[]> types = new ArrayList<>();
        for (String line : lines) {
            String[] words = line.split("\\s+");
            if (words[0].equals("mime")) {
                types.add(words[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The count and each length go through write(int), which keeps only the low 8 bits, so up
        // to 255 types of up to 255 bytes each fit.
        bytes.write(types.size());
        for (byte[] type : types) {
            bytes.write(type.length);
            bytes.write(type);
        }
        writeFile(file, bytes.toByteArray());
    }

    // "ID = MILLISECONDS [MIME] description" lines; every id 0..22 once; without a MIME type the first one
    static byte[][] soundEntries(List<String> lines, byte[] formats) throws IOException {
        // A slot stays null until its sound line is seen, which is how repeats and gaps are
        // detected.
        byte[][] entries = new byte[SOUND_COUNT][];
        // Types are collected as mime lines are met, so a sound line can only name a type from a
        // mime line above it.
        List<String> types = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("mime")) {
                types.add(line.split("\\s+")[1]);
                continue;
            }
            // Any line that is not a mime line is taken as a sound: the id is the text before the
            // first '=', and the first word after it is the duration.
            int eq = line.indexOf('=');
            int id = Integer.parseInt(line.substring(0, eq).trim());
            String[] words = line.substring(eq + 1).trim().split("\\s+");
            int millis = Integer.parseInt(words[0]);
            // Checked before storing, so an id outside 0..22 or a second line for the same id
            // fails instead of overwriting.
            if (id < 0 || id >= SOUND_COUNT || entries[id] != null) {
                throw new IOException("sounds.txt: bad or repeated sound id " + id);
            }
            // An unknown type name makes indexOf return -1, which max turns into 0, the same as
            // giving no type; "5 = 300 audio/midi", with audio/midi the second mime line, gives
            // format 1.
            int format = words.length > 1 ? Math.max(types.indexOf(words[1]), 0) : 0;
            formats[id] = (byte) format;
            // Only the exact string audio/midi gives a MIDI clip; every other type gets a WAV.
            entries[id] = types.get(format).equals("audio/midi") ? silentMidi(millis) : silentWav(millis);
        }
        // After all lines, every id must have a clip; a gap fails here, naming the first missing
        // id.
        for (int id = 0; id < SOUND_COUNT; id++) {
            if (entries[id] == null) {
                throw new IOException("sounds.txt: sound " + id + " missing");
            }
        }
        return entries;
    }

    // 8 kHz, 8-bit unsigned mono PCM; silence is 0x80
    static byte[] silentWav(int millis) {
        // Integer arithmetic: 250 ms gives 8000 * 250 / 1000 = 2000 samples, each one byte of
        // data.
        int samples = SAMPLE_RATE * millis / 1000;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size counts everything after this field: "WAVE", the 24-byte fmt chunk and the
        // 8-byte data header make 36, plus the samples.
        PackWriter.putInt(wav, 36 + samples);
        wav.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        // Size of the PCM fmt body that follows: format, channels, rate, byte rate, block align
        // and bits.
        PackWriter.putInt(wav, 16);
        PackWriter.putShort(wav, 1);               // PCM
        PackWriter.putShort(wav, 1);               // mono
        PackWriter.putInt(wav, SAMPLE_RATE);
        PackWriter.putInt(wav, SAMPLE_RATE);       // bytes per second
        PackWriter.putShort(wav, 1);               // block align
        PackWriter.putShort(wav, 8);               // bits per sample
        wav.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        // The data chunk size equals the sample count, because each 8-bit mono sample is one byte.
        PackWriter.putInt(wav, samples);
        for (int i = 0; i < samples; i++) {
            wav.write(0x80);
        }
        return wav.toByteArray();
    }

    // a standard MIDI file, one track with no notes that ends after the given time (120 beats a minute,
    // 480 ticks a beat: 960 ticks a second)
    static byte[] silentMidi(int millis) {
        // 500 ms gives 500 * 960 / 1000 = 480 ticks.
        int ticks = millis * 960 / 1000;
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Writes the delay as a MIDI variable-length number, 7 bits a byte with the high groups
        // first and bit 7 set; 480 gives 0x83 then 0x60. The test uses ticks >> shift rather than
        // the masked group, so a zero group under a non-zero one is still written: 16384 gives
        // 0x81 0x80 0x00.
        for (int shift = 21; shift > 0; shift -= 7) {
            if (ticks >> shift != 0) {
                track.write(0x80 | (ticks >> shift) & 0x7f);
            }
        }
        // The lowest group ends the number, so its bit 7 stays clear; zero ticks is the single
        // byte 0.
        track.write(ticks & 0x7f);
        track.write(0xff);              // end of track
        track.write(0x2f);
        track.write(0);
        // The track is built first so that its length is known for the MTrk header.
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        midi.writeBytes("MThd".getBytes(StandardCharsets.US_ASCII));
        // Header chunk length: the three 16-bit fields that follow.
        putBigEndian(midi, 6, 4);
        putBigEndian(midi, 0, 2);       // format 0
        putBigEndian(midi, 1, 2);       // one track
        // Ticks per quarter note, which matches the 960 ticks a second used to compute ticks.
        putBigEndian(midi, 480, 2);
        midi.writeBytes("MTrk".getBytes(StandardCharsets.US_ASCII));
        putBigEndian(midi, track.size(), 4);
        midi.writeBytes(track.toByteArray());
        return midi.toByteArray();
    }

    static void putBigEndian(ByteArrayOutputStream out, int v, int bytes) {
        // Most significant byte first: v = 480 with bytes = 2 writes 0x01, 0xE0.
        for (int i = bytes - 1; i >= 0; i--) {
            out.write((v >> (8 * i)) & 0xff);
        }
    }

    // ---- texts ----

    // "PACK:INDEX = text" lines; lines starting with # are comments
    static Map<Integer, String> readTexts(File file) throws IOException {
        // A TreeMap keeps the ids ascending, which textEntries relies on to find each pack's
        // highest index.
        Map<Integer, String> texts = new TreeMap<>();
        // readLines has already dropped blank lines and # comments, so every remaining line must
        // be an assignment.
        for (String line : readLines(file)) {
            // Only the first '=' splits the line, so the text itself may contain '='.
            int eq = line.indexOf('=');
            if (eq < 0) {
                throw new IOException("texts.txt: no '=' in: " + line);
            }
            int id = textId(line.substring(0, eq).trim());
            String text = line.substring(eq + 1).trim();
            // put returns the earlier text for a repeated id, which turns a duplicate into an
            // error.
            if (texts.put(id, text) != null) {
                throw new IOException("texts.txt: text " + line.substring(0, eq).trim() + " given twice");
            }
        }
        return texts;
    }

    // "pack:index" -> pack * 1024 + index
    static int textId(String name) throws IOException {
        // "2:15" gives 2 * 1024 + 15 = 2063; a non-numeric part throws NumberFormatException from
        // parseInt.
        String[] parts = name.split(":");
        if (parts.length != 2) {
            throw new IOException("bad text id " + name);
        }
        int pack = Integer.parseInt(parts[0]);
        int index = Integer.parseInt(parts[1]);
        // Indexes are limited to 0..1023 so that id / 1024 and id % 1024 give back the pack and
        // the index.
        if (pack < 0 || pack >= TEXT_PACKS || index < 0 || index >= 1024) {
            throw new IOException("bad text id " + name);
        }
        return pack * 1024 + index;
    }

    // entry p: u8 slot p, u32 count, u32 end offset of each text, the UTF-8 bytes (all little-endian)
    static byte[][] textEntries(Map<Integer, String> texts) {
        byte[][] entries = new byte[TEXT_PACKS][];
        for (int pack = 0; pack < TEXT_PACKS; pack++) {
            // The keys ascend, so the last match leaves count at the highest index plus one; a
            // pack with no texts gets count 0.
            int count = 0;
            for (int id : texts.keySet()) {
                if (id / 1024 == pack) {
                    count = id % 1024 + 1;
                }
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            ByteArrayOutputStream entry = new ByteArrayOutputStream();
            entry.write(pack);
            PackWriter.putInt(entry, count);
            // Every index below count gets an end offset, so a gap becomes an empty text whose end
            // equals the previous one; texts "ab" at 0 and "c" at 2 give count 3 and ends 2, 2, 3.
            for (int index = 0; index < count; index++) {
                String text = texts.get(pack * 1024 + index);
                if (text != null) {
                    data.writeBytes(text.getBytes(StandardCharsets.UTF_8));
                }
                PackWriter.putInt(entry, data.size());
            }
            // The text bytes go after the whole offset table, which is why they are gathered in a
            // separate stream first.
            entry.writeBytes(data.toByteArray());
            entries[pack] = entry.toByteArray();
        }
        return entries;
    }

    // ---- layouts ----

    // entry g: the elements of group g, each ELEMENT_LENGTH little-endian shorts
    static byte[][] layoutEntries(File file, Map<Integer, String> texts) throws IOException {
        // A group is null until its header line, then an array of its declared size holding null
        // for each element not yet given.
        short[][][] groups = new short[GROUP_COUNT][][];
        // -1 means no group header has been seen yet; an element line must name the group of the
        // header above it.
        int group = -1;
        for (String rawLine : readLines(file)) {
            String line = rawLine;
            // readLines has already dropped lines starting with #; this strips a comment that
            // follows content and trims what is left.
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash).trim();
            }
            if (line.isEmpty()) {
                continue;
            }
            String[] words = line.split("\\s+");
            if (words[0].equals("group")) {
                // "group G N" opens group G with room for N elements.
                group = Integer.parseInt(words[1]);
                if (group < 0 || group >= GROUP_COUNT || groups[group] != null) {
                    throw new IOException("layouts.txt: bad or repeated group: " + rawLine);
                }
                groups[group] = new short[Integer.parseInt(words[2])][];
                continue;
            }
            // Element lines start with "G.I", so "3.0 sprite x=10" is element 0 of group 3.
            String[] name = words[0].split("\\.");
            int g = Integer.parseInt(name[0]);
            int index = Integer.parseInt(name[1]);
            if (g != group || index < 0 || index >= groups[g].length || groups[g][index] != null) {
                throw new IOException("layouts.txt: element outside its group or repeated: " + rawLine);
            }
            groups[g][index] = element(words, texts, rawLine);
        }
        byte[][] entries = new byte[GROUP_COUNT][];
        // Groups are written in id order 0..17, so entry g holds group g whatever order the file
        // uses.
        for (int g = 0; g < GROUP_COUNT; g++) {
            if (groups[g] == null) {
                throw new IOException("layouts.txt: group " + g + " missing");
            }
            ByteArrayOutputStream entry = new ByteArrayOutputStream();
            for (short[] element : groups[g]) {
                // Indexes the file skips are written as filler, so every group keeps its declared
                // element count.
                if (element == null) {
                    element = filler();
                }
                for (short value : element) {
                    PackWriter.putShort(entry, value);
                }
            }
            // Each entry is elements * 25 * 2 bytes, so a group of three elements is 150 bytes.
            entries[g] = entry.toByteArray();
        }
        return entries;
    }

    // a hidden element: as a sprite its hide level is never reached, as a text it is not visible
    static short[] filler() {
        // Slot 4 holds the number of shorts after it, 25 - 5 = 20. Slot 0 stays 0, slots 6, 8 and
        // 9 take the same -1 as a sprite's defaults, and slot 11, which a sprite names hide, gets
        // the largest short.
        short[] element = new short[ELEMENT_LENGTH];
        element[4] = ELEMENT_LENGTH - 5;
        element[6] = -1;
        element[8] = -1;
        element[9] = -1;
        element[11] = 32767;
        return element;
    }

    static short[] element(String[] words, Map<Integer, String> texts, String line) throws IOException {
        // All slots start at 0 and slot 4 at 20, as in filler; the kind's defaults and then the
        // key=value words overwrite them.
        short[] e = new short[ELEMENT_LENGTH];
        e[4] = ELEMENT_LENGTH - 5;
        String kind = words[1];
        // The kind's code goes in slot 0: 1 for sprite, 2 for text, 0 for rect and data.
        if (kind.equals("sprite")) {
            e[0] = 1;
            e[6] = -1;
            e[8] = -1;
            e[9] = -1;
        } else if (kind.equals("text")) {
            e[0] = 2;
            e[9] = 4;
            e[11] = -1;
            e[13] = 1;
        } else if (!kind.equals("rect") && !kind.equals("data")) {
            throw new IOException("layouts.txt: unknown kind: " + line);
        }
        // The words from the third on are key=value pairs; a word without '=' makes substring
        // throw.
        for (int i = 2; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            String key = words[i].substring(0, eq);
            String value = words[i].substring(eq + 1);
            int slot = slotOf(kind, key, line);
            int number;
            // A text reference is "pack:index" and must exist in texts.txt, so text=1:3 stores
            // 1027; "-1" is kept as a plain number.
            if (key.equals("text") && !value.equals("-1")) {
                number = textId(value);
                if (!texts.containsKey(number)) {
                    throw new IOException("layouts.txt: text " + value + " is not in texts.txt: " + line);
                }
            } else {
                number = Integer.parseInt(value);
            }
            if (key.equals("sheet") && (number < 0 || number > SYSTEM_SHEET)) {
                throw new IOException("layouts.txt: no sprite sheet " + number + ": " + line);
            }
            // Later words overwrite earlier ones for the same slot, and every word overwrites the
            // kind's defaults.
            e[slot] = (short) number;
        }
        return e;
    }

    static int slotOf(String kind, String key, String line) throws IOException {
        // "s" followed by a digit addresses a slot directly, so s12 is slot 12; keys such as
        // sheet, show or speed fail the digit test and go on to the names below.
        if (key.startsWith("s") && key.length() > 1 && Character.isDigit(key.charAt(1))) {
            int slot = Integer.parseInt(key.substring(1));
            // Slot 4 is refused because it holds the fixed count of trailing shorts.
            if (slot < 0 || slot >= ELEMENT_LENGTH || slot == 4) {
                throw new IOException("layouts.txt: bad slot " + key + ": " + line);
            }
            return slot;
        }
        if (key.equals("x")) {
            return 2;
        }
        if (key.equals("y")) {
            return 3;
        }
        // A name's slot is 5 plus its position: for a sprite, sheet is 5 and hide 11, and for a
        // text, text is 11 and page 17. A null position has no name and can only be set with sN.
        String[] keys;
        if (kind.equals("sprite")) {
            keys = new String[] {"sheet", "anim", "frame", "hl", "pal", null, "hide"};
        } else if (kind.equals("text")) {
            keys = new String[] {"w", "h", "font", null, "align", "mode", "text", "hide", "show", "pause", "speed",
                    "scroll", "page"};
        } else {
            keys = new String[] {"w", "h"};
        }
        for (int i = 0; i < keys.length; i++) {
            if (key.equals(keys[i])) {
                return 5 + i;
            }
        }
        throw new IOException("layouts.txt: unknown key " + key + " for " + kind + ": " + line);
    }

    // ---- helpers ----

    // the file's lines without blank lines and lines starting with #
    static List<String> readLines(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            // Lines are stored trimmed, and the # test runs on the trimmed line, so indented
            // comment lines are dropped too.
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                lines.add(trimmed);
            }
        }
        return lines;
    }

    static void writeFile(File file, byte[] bytes) throws IOException {
        // An existing file is replaced by exactly these bytes.
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(bytes);
        stream.close();
    }
}
