/**
 * GameScreen2's name for GameLoop4's frame lock (the short hold that plays a menu choice's press before it acts)
 * and for its game-state switch.
 */
final class Transition {
    static boolean isActive() { return GameLoop4.isFrameHeld(); }
    static boolean isFinished() { return GameLoop4.isFrameFree(); }
    static void start() { GameLoop4.setFrameLock(); }
    static void update() { GameLoop4.tickFrameLock(); }
    static void reset() { GameLoop4.clearFrameLock(); }
    static void trigger(int state) { GameLoop4.setGameState(state); }
}
