// Stand-in for the IGP advertising module ("more games"), outside code that is not rebuilt.
// GameDialog answers the main menu's questions: both of its entries are available.
final class GameDialog {
    static boolean isShowingIntro() { return true; }
    static boolean isShowingBonus() { return true; }
}
