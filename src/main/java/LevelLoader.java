import javax.microedition.lcdui.Graphics;

public final class LevelLoader {
    public static void setupLevel() {
        GameScreen2.viewWidth = GameScreen2.layers[0].getLayerWidth(0);
        GameScreen2.viewHeight = GameScreen2.layers[0].getLayerHeight(0);
        Renderer.initRenderer(GameConstants.WIDTH, GameConstants.HEIGHT, GameScreen2.viewWidth, GameScreen2.viewHeight);
        for (int layerId = 0; layerId < GameScreen2.layerCount; ++layerId) {
            if (null == GameScreen2.layerInfo[layerId] || null == GameScreen2.layerFlags[layerId]) continue;
            if (GameScreen2.layerFlags[layerId] == null || GameScreen2.layerData[layerId] == null) continue;
            Renderer.prepareLayer(layerId, GameScreen2.layerFlags[layerId], GameScreen2.layerInfo[layerId], GameScreen2.layerData[layerId], GameScreen2.layers[layerId]);
        }
        GameScreen2.mapWidth = Renderer.layerBounds[0][5];
        GameScreen2.mapHeight = Renderer.layerBounds[0][6];
        GameScreen2.tileWidth = Renderer.tileImages[0][0].getWidth();
        GameScreen2.tileHeight = Renderer.tileImages[0][0].getHeight();
        GameScreen2.closePack();
        GameScreen2.cellCountX = GameScreen2.mapWidth / 240 + 1;
        GameScreen2.cellCountY = GameScreen2.mapHeight / 320 + 1;
        GameScreen2.cellTotal = GameScreen2.cellCountX * GameScreen2.cellCountY;
        GameScreen2.cellMap = new int[GameScreen2.cellTotal];
    }

    public static void loadLevelData() {
        if (GameScreen2.extraLoadIndex == 0) {
            GameScreen2.openPack("/4");
        }
        GameScreen2.layerCount = 0;
        if (GameScreen2.layerFlags == null) {
            GameScreen2.layerFlags = new byte[5][4];
        } else if (GameScreen2.layerFlags[0] == null) {
            GameScreen2.layerFlags = new byte[5][4];
        }
        while (GameScreen2.extraLoadIndex < GameScreen2.extraLoadIds.length) {
            GameScreen2.layerInfo[GameScreen2.layerCount] = GameScreen2.loadEntry(GameScreen2.extraLoadIds[GameScreen2.extraLoadIndex++]);
            byte[] flags = GameScreen2.loadEntry(GameScreen2.extraLoadIds[GameScreen2.extraLoadIndex++]);
            GameScreen2.layerFlags[GameScreen2.layerCount][0] = flags[0];
            GameScreen2.layerFlags[GameScreen2.layerCount][1] = flags[1];
            GameScreen2.layerFlags[GameScreen2.layerCount][2] = flags[2];
            GameScreen2.layerFlags[GameScreen2.layerCount][3] = flags[3];
            GameScreen2.layerData[GameScreen2.layerCount] = GameScreen2.loadEntry(GameScreen2.extraLoadIds[GameScreen2.extraLoadIndex++]);
            byte[] data = GameScreen2.loadEntry(GameScreen2.extraLoadIds[GameScreen2.extraLoadIndex++]);
            GameScreen2.layers[GameScreen2.layerCount] = new Sprite2();
            GameScreen2.layers[GameScreen2.layerCount].load(data, 0);
            int frameTotal = GameScreen2.layers[GameScreen2.layerCount].frameCount;
            for (int frameId = 0; frameId < frameTotal; ++frameId) {
                GameScreen2.layers[GameScreen2.layerCount].setFrame(frameId, 0, -1, -1);
            }
            GameScreen2.layers[GameScreen2.layerCount].finish();
            int lastFrame = GameScreen2.layers[GameScreen2.layerCount].lastFrame();
            Sprite2.isLoading = false;
            GameScreen2.layers[GameScreen2.layerCount].setFrame(lastFrame, 0, -1, -1);
            Sprite2.isLoading = true;
            ++GameScreen2.layerCount;
        }
        if (GameScreen2.extraLoadIndex == GameScreen2.extraLoadIds.length) {
            GameScreen2.closePack();
        }
    }

    static void drawTile(Graphics context, int x, int y, boolean flipV) {
        Sprite2 sprite;
        short[] tile = GameScreen2.tileData[x][y];
        short moveId = tile[5];
        short animState = tile[7];
        short overlayFrame = tile[6];
        if ((sprite = GameScreen2.sprites[moveId]) == null) {
            return;
        }
        if (overlayFrame >= 0) {
            // Strip the 0x600 transform bits before drawing
            overlayFrame &= -1537;
            sprite.drawAnimationFrame(context, overlayFrame, animState, tile[2], tile[3], 0, 0, 0);
        } else {
            sprite.drawFrame(context, animState, tile[2], tile[3]);
        }
    }

    public static void refreshLayers() {
        for (int layerId = 0; layerId < GameScreen2.layerCount; ++layerId) {
            Renderer.drawLayer(layerId);
        }
    }

    static void restoreCell(int layerId, int cellId, int column) {
        GameScreen2.tileData[layerId][cellId][column] = GameScreen2.shortCommands[layerId][cellId][column];
    }

    public static void refreshView() {
        if (GameScreen2.state == 11) {
            GameScreen2.viewWidth = GameScreen2.layers[0].getLayerWidth(0);
            GameScreen2.viewHeight = GameScreen2.layers[0].getLayerHeight(0);
        }
        Renderer.initRenderer(GameConstants.WIDTH, GameConstants.HEIGHT, GameScreen2.viewWidth, GameScreen2.viewHeight);
        for (int layerId = 0; layerId < GameScreen2.layerCount; ++layerId) {
            if (null == GameScreen2.layerInfo[layerId] || null == GameScreen2.layerFlags[layerId]) continue;
            if (GameScreen2.layerFlags[layerId] == null || GameScreen2.layerData[layerId] == null) continue;
            Renderer.prepareLayer(layerId, GameScreen2.layerFlags[layerId], GameScreen2.layerInfo[layerId], GameScreen2.layerData[layerId], GameScreen2.layers[layerId]);
        }
        GameScreen2.mapWidth = Renderer.layerBounds[0][5];
        GameScreen2.mapHeight = Renderer.layerBounds[0][6];
    }

    public static void restoreCellStack(int layerId, int cellId) {
        int limit = 5 + GameScreen2.shortCommands[layerId][cellId][4];
        for (int column = limit - 1; column >= 0; --column) {
            GameScreen2.tileData[layerId][cellId][column] = GameScreen2.shortCommands[layerId][cellId][column];
        }
    }

    public static boolean isInBounds(int x, int y) {
        int maxX = GameScreen2.screenWidth;
        int maxY = GameScreen2.screenHeight;
        if (x >= 0 && x <= maxX && y >= 0 && y <= maxY) {
            return true;
        }
        return false;
    }

    public static boolean intersects(int[] bounds1, int[] bounds2) {
        if (bounds1[0] <= bounds2[2] && bounds1[2] >= bounds2[0] && bounds1[1] <= bounds2[3] && bounds1[3] >= bounds2[1]) {
            return true;
        }
        return false;
    }

    public static void restoreLayer(int layerId) {
        int cellLimit = GameScreen2.shortCommands[layerId].length;
        for (int cellId = cellLimit - 1; cellId >= 0; --cellId) {
            int limit = 5 + GameScreen2.shortCommands[layerId][cellId][4];
            for (int column = limit - 1; column >= 0; --column) {
                GameScreen2.tileData[layerId][cellId][column] = GameScreen2.shortCommands[layerId][cellId][column];
            }
        }
    }

    public static void setCell(int layerId, int cellId, int column, int value) {
        GameScreen2.tileData[layerId][cellId][column] = (short) value;
    }

    public static void getTileRect(int[] output, int layerId, int cellId) {
        short[] tile = GameScreen2.tileData[layerId][cellId];
        output[0] = tile[2];
        output[1] = tile[3];
        output[2] = tile[5] + output[0];
        output[3] = tile[6] + output[1];
    }

    static int getSavedCell(int layerId, int cellId, int index) {
        return GameScreen2.shortCommands[layerId][cellId][index];
    }
}
