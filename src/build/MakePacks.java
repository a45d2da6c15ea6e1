// Build tool, not game code: turns the readable sources in src/main/packs into the packs "/0".."/7"
// that the game reads from the class path root. Arguments: source folder, output folder.
import java.io.File;

public final class MakePacks {
    public static void main(String[] args) throws Exception {
        File src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        DataPacks.write(src, out);
        SpritePacks.write(src, out);
        LevelPacks.write(src, out);
    }
}
