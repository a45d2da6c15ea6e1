// Build tool, not game code: writes the level pack "/4". Entry ranges: tilesets 1-10 and the hidden-object
// levels' scripts 11-25, objects 33-47 and tile layers 55-156 (HiddenLevels), the mini-game scripts and
// level tables 175-184 (MoleLevels), the puzzle's tile layers 157-174 (PuzzleLevels). Entries that no part
// fills stay empty.
import java.io.File;
import java.io.IOException;

final class LevelPacks {
    private LevelPacks() {}

    static void write(File src, File out) throws IOException {
        byte[][] entries = new byte[185][];
        HiddenLevels.fill(src, entries);
        MoleLevels.fill(src, entries);
        PuzzleLevels.fill(src, entries);
        PackWriter.write(out, "4", entries);
    }
}
