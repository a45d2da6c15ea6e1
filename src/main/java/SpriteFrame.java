final class SpriteFrame {
    public int offsetX;
    public int offsetY;
    public int pivotX;
    public int pivotY;
    public int depth;
    public byte alignment = 0;

    public final int[] computeFrame(SpriteSheet sprite, int frame, int flipH) {
        if (sprite == null || frame < 0) {
            return null;
        }
        int frameWidth = sprite.getWidth(frame);
        int frameHeight = sprite.getHeight(frame);
        int cellX = sprite.getX(frame);
        int cellY = sprite.getY(frame);
        GameScreen.frameBox[0] = cellX + this.offsetX;
        GameScreen.frameBox[1] = cellY + this.offsetY;
        GameScreen.frameBox[2] = GameScreen.frameBox[0] + frameWidth;
        GameScreen.frameBox[3] = GameScreen.frameBox[1] + frameHeight;
        if (flipH == 1) {
            GameScreen.frameBox[0] = -(frameWidth + cellX) + this.offsetX;
            GameScreen.frameBox[2] = GameScreen.frameBox[0] + frameWidth;
        }
        return GameScreen.frameBox;
    }
}
