/**
 * Holds a sprite instance's position and drawing fields. computeBounds turns a sheet frame's
 * offset and size into a [left, top, right, bottom] box written into the shared
 * GameScreen.frameBox, so each call overwrites the previous result. Flags 1 reflects the box
 * around this.x, and a null sheet or negative frame returns null.
 */
final class SpriteFrame {
    public int x;
    public int y;
    public int sheetIndex;
    public int frameId;
    public int drawFlags;
    public byte drawState = 0;

    public final int[] computeBounds(SpriteSheet sprite, int frame, int flags) {
        if (sprite == null || frame < 0) {
            return null;
        }
        int frameWidth = sprite.getWidth(frame);
        int frameHeight = sprite.getHeight(frame);
        int cellX = sprite.getX(frame);
        int cellY = sprite.getY(frame);
        GameScreen.frameBox[0] = cellX + this.x;
        GameScreen.frameBox[1] = cellY + this.y;
        GameScreen.frameBox[2] = GameScreen.frameBox[0] + frameWidth;
        GameScreen.frameBox[3] = GameScreen.frameBox[1] + frameHeight;
        if (flags == 1) {
            GameScreen.frameBox[0] = -(frameWidth + cellX) + this.x;
            GameScreen.frameBox[2] = GameScreen.frameBox[0] + frameWidth;
        }
        return GameScreen.frameBox;
    }
}
