import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameData {
    static void init() { GameSaveManager.initState(); }
    static void loadMenuData() { }
    static void loadAltData() { }
    static void updateProgress() { }
    static int getSoundPriority(int soundId) { return GameSaveManager.sizeOf(soundId); }
    static boolean isMusicEnabled() { return GameSaveManager.checkStateSafely(); }
}
