final class GameDialog {
    static boolean isShowingIntro() { return false; }
    static boolean isShowingBonus() { return false; }
}
