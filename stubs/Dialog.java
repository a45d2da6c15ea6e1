final class Dialog {
    static boolean isVisible() { return false; }
}
