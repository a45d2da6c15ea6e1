import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameData {
    static void init() { GameSaveManager.initState(); }
    static void loadMenuData() { }
    static void loadAltData() { }
    // the worlds the stars open, before the progress is saved (as the level select's exit does)
    static void updateProgress() { GameLogic2.updateUnlocks(false); }
    static int getSoundPriority(int soundId) { return GameSaveManager.sizeOf(soundId); }
    static boolean isMusicEnabled() { return GameSaveManager.checkStateSafely(); }
}
