import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Stand-in for the IGP advertising module ("more games"), outside code that is not rebuilt.
// Platform is its screen (state 6): a plain page for the entry chosen in the main menu; the right
// soft key leaves it.
final class Platform {
    private static int width;
    private static int height;
    private static boolean extras;

    static void init(MIDlet midlet, GameScreen canvas, int screenWidth, int screenHeight) {
        width = screenWidth;
        height = screenHeight;
    }

    static void onDrag() { }

    // open the page: the "extras" entry or the "more games" entry
    static void enter(boolean showExtras) {
        extras = showExtras;
    }

    // true when the key leaves the page (game key 19, the right soft key)
    static boolean update(int key) {
        return key == 19;
    }

    static void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        g.setColor(0);
        g.drawString(extras ? "Extras" : "More games", width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString("Back", width - 4, height - 4, Graphics.RIGHT | Graphics.BOTTOM);
    }
}
