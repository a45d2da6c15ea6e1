// Build tool, not game code: this part of the level pack "/4" (see LevelPacks).
import java.io.File;
import java.io.IOException;

final class MoleLevels {
    private MoleLevels() {}

    static void fill(File src, byte[][] entries) throws IOException {
    }
}
