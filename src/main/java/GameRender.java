import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameRender {
    static boolean isSpecialEntry(int a0) { return false; }
    static int toGridIndex(int a0, int a1) { return 0; }
    static byte nextIndexWrapped(byte a0, byte a1, byte a2, boolean a3) { return 0; }
    static void resetDrawState() { }
    static void refreshView() { }
    static String levelTitle(int a0, int a1) { return ""; }
    static void updateFrame() { }
    static void drawHudButton() { }
    static void handleCommand(int a0) { }
    static void ensureMenuLayer() { }
    static void swapBuffers() { }
    static void restoreBuffer() { }
    static void flushBackBuffer() { }
    static void drawControlHints() { }
    static void drawCursor(int a0, int a1) { }
    static void drawMenuOverlay() { }
}
