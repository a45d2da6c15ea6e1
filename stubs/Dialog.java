// Stand-in for the IGP advertising module ("more games"), outside code that is not rebuilt.
// Dialog is the name GameLoop uses for GameDialog's question: is the "more games" entry available.
final class Dialog {
    static boolean isVisible() { return GameDialog.isShowingIntro(); }
}
