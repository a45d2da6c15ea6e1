import javax.microedition.midlet.MIDlet;

final class Platform {
    static void init(MIDlet a0, GameScreen2 a1, int a2, int a3) { }
    static void onDrag() { }
}
