/**
 * GameState is GameScreen2 under another name: LevelLoader2, GameLogic and GameConstants reach the canvas's
 * static state through it. It is never created.
 */
final class GameState extends GameScreen2 {
    private GameState() {
        super(null, null);
    }
}
