import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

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
            GameScreen2.layers[GameScreen2.layerCount] = new SpriteSheet();
            GameScreen2.layers[GameScreen2.layerCount].load(data, 0);
            int frameTotal = GameScreen2.layers[GameScreen2.layerCount].frameCount;
            for (int frameId = 0; frameId < frameTotal; ++frameId) {
                GameScreen2.layers[GameScreen2.layerCount].setFrame(frameId, 0, -1, -1);
            }
            GameScreen2.layers[GameScreen2.layerCount].finish();
            int lastFrame = GameScreen2.layers[GameScreen2.layerCount].lastFrame();
            SpriteSheet.isLoading = false;
            GameScreen2.layers[GameScreen2.layerCount].setFrame(lastFrame, 0, -1, -1);
            SpriteSheet.isLoading = true;
            ++GameScreen2.layerCount;
        }
        if (GameScreen2.extraLoadIndex == GameScreen2.extraLoadIds.length) {
            GameScreen2.closePack();
        }
    }

    static void drawTile(Graphics context, int x, int y, boolean flipV) {
        SpriteSheet sprite;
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

    // opens (ms > 0) or closes the window in which a second miss locks the player out
    static void scheduleEffect(int ms) {
        GameScreen2.cooldown = ms;
    }

    public static void resetGameVars() {
        GameScreen2.levelTickA = 0;
        GameScreen2.levelTickB = 0;
    }

    public static void loadLevel(int levelIndex) {
        byte[] data;

        GameScreen2.openPack("/4");
        data = GameScreen2.loadEntry(levelIndex);
        GameScreen2.closePack();
        if (data == null) return;

        GameScreen2.levelData = data;
        short dataPos = 1;
        GameScreen2.levelCount = GameScreen2.levelData[0];
        GameScreen2.objectIds = new short[GameScreen2.levelCount];
        GameScreen2.objectSizes = new byte[GameScreen2.levelCount];
        GameScreen2.objectCount = 0;

        for (int i = 0; i < GameScreen2.levelCount; i++) {
            GameScreen2.objectIds[i] = GameScreen2.getShort(GameScreen2.levelData, dataPos);
            dataPos += 2;
            GameScreen2.objectSizes[i] = GameScreen2.levelData[dataPos++];
            GameScreen2.objectCount += GameScreen2.objectSizes[i];
        }

        GameScreen2.objectStart = new short[GameScreen2.objectCount];
        GameScreen2.objectActive = new boolean[GameScreen2.objectCount];
        GameScreen2.objectLength = new short[GameScreen2.objectCount];
        GameScreen2.objectTime = new int[GameScreen2.objectCount];
        GameScreen2.objectElapsed = new int[GameScreen2.objectCount];
        GameScreen2.objectType = new byte[GameScreen2.objectCount];
        GameScreen2.objectFlags = new int[GameScreen2.objectCount];
        GameScreen2.objectResume = new int[GameScreen2.objectCount];
        GameScreen2.objectDx = new int[GameScreen2.objectCount];
        GameScreen2.objectDy = new int[GameScreen2.objectCount];
        GameScreen2.objectStartX = new int[GameScreen2.objectCount];
        GameScreen2.objectStartY = new int[GameScreen2.objectCount];
        GameScreen2.objectRenderers = new Renderer[GameScreen2.objectCount];

        for (int i = 0; i < GameScreen2.objectCount; i++) {
            GameScreen2.objectStart[i] = dataPos;
            GameScreen2.objectType[i] = GameScreen2.levelData[dataPos++];
            GameScreen2.objectFlags[i] = GameScreen2.levelData[dataPos++];

            if (GameScreen2.objectType[i] == 2 || GameScreen2.objectType[i] == 3) {
                dataPos += 2;
            }

            short cmdCount = GameScreen2.getShort(GameScreen2.levelData, dataPos);
            dataPos += 2;

            for (int c = 0; c < cmdCount; c++) {
                dataPos += 2;
                byte cmdLen = GameScreen2.levelData[dataPos++];

                // Skip each command's payload; only the object's total length is needed here
                for (int j = 0; j < cmdLen; j++) {
                    switch (GameScreen2.levelData[dataPos++]) {
                        case 11: dataPos += 4; break;
                        case 12: dataPos += 4; break;
                        case 13: dataPos += 5; break;
                        case 21: dataPos += 4; break;
                        case 22: dataPos += 2; break;
                        case 23: dataPos += 4; break;
                        case 24: dataPos += 4; break;
                        case 31: dataPos += 4; break;
                        case 32: dataPos += 2; break;
                        case 34: dataPos += 4; break;
                        case 35: dataPos += 6; break;
                        case 36: dataPos += 8; break;
                        case 37: dataPos += 2; break;
                        case 38: dataPos += 4; break;
                        case 39: dataPos += 6; break;
                        case 41: dataPos += 4; break;
                        case 42: dataPos += 1; break;
                        case 43: dataPos += 4; break;
                        case 44: dataPos += 4; break;
                    }
                }
            }

            GameScreen2.objectLength[i] = (short)(dataPos - GameScreen2.objectStart[i]);
        }
    }

    public static String formatTime(int totalMs) {
        GameScreen2.timeBuilder.delete(0, GameScreen2.timeBuilder.length());

        int totalSeconds = totalMs / 1000;
        int hours = totalSeconds / 60 / 60;
        if (hours > 0) {
            GameScreen2.timeBuilder.append(hours);
            GameScreen2.timeBuilder.append(':');
        }

        int minutes = (totalSeconds / 60) % 60;
        if (minutes < 10) {
            GameScreen2.timeBuilder.append(0);
        }
        GameScreen2.timeBuilder.append(minutes);
        GameScreen2.timeBuilder.append(':');

        int seconds = totalSeconds % 60;
        if (seconds < 10) {
            GameScreen2.timeBuilder.append(0);
        }
        GameScreen2.timeBuilder.append(seconds);

        return GameScreen2.timeBuilder.toString();
    }

    public static boolean loadRecord(int slot) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("WhereIsWally", true);
            switch (slot) {
                case 0:
                    GameScreen2.progressBuffer = rs.getRecord(1);
                    break;
                case 1:
                    GameScreen2.stateBuffer = rs.getRecord(2);
                    break;
                case 2:
                    GameScreen2.progressBuffer = rs.getRecord(1);
                    GameScreen2.stateBuffer = rs.getRecord(2);
                    break;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            closeStore(rs);
            return false;
        }
        return true;
    }

    // closes a record store that an error left open (null: it did not open)
    static void closeStore(RecordStore rs) {
        if (rs == null) return;
        try {
            rs.closeRecordStore();
        } catch (Exception e) {}
    }

    public static void saveRecord(int slot) {
        switch (slot) {
            case 0: GameSaveManager.packState(); break;
            case 1: GameSaveManager.packProgress(); break;
            case 2: GameSaveManager.packState(); GameSaveManager.packProgress(); break;
        }

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("WhereIsWally", true);
            int count = rs.getNumRecords();

            if (count == 0) {
                rs.addRecord(GameScreen2.defaultRecord, 0, GameScreen2.defaultRecord.length);
                rs.addRecord(GameScreen2.defaultRecord, 0, GameScreen2.defaultRecord.length);
            }

            switch (slot) {
                case 0:
                    if (GameScreen2.progressBuffer != null) {
                        rs.setRecord(1, GameScreen2.progressBuffer, 0, GameScreen2.progressBuffer.length);
                    }
                    break;
                case 1:
                    if (GameScreen2.stateBuffer != null) {
                        rs.setRecord(2, GameScreen2.stateBuffer, 0, GameScreen2.stateBuffer.length);
                    }
                    break;
                case 2:
                    if (GameScreen2.stateBuffer != null) {
                        rs.setRecord(2, GameScreen2.stateBuffer, 0, GameScreen2.stateBuffer.length);
                    }
                    if (GameScreen2.progressBuffer != null) {
                        rs.setRecord(1, GameScreen2.progressBuffer, 0, GameScreen2.progressBuffer.length);
                    }
                    break;
            }

            rs.closeRecordStore();
        } catch (Exception e) {
            closeStore(rs);
            return;
        }
    }

    static int getLevelOffset(int index) {
        if (index >= GameScreen2.levelCount || index <= -1) return -1;
        int offset = 0;
        for (int i = 0; i < index; i++) {
            offset += GameScreen2.objectSizes[i];
        }
        return offset;
    }

    public static void resetLevelState() {
        GameScreen2.hitsA = 0;
        GameScreen2.hitsB = 0;
        GameScreen2.misses = 0;
        GameScreen2.phase = 0;
        GameScreen2.timerA = 0;
        GameScreen2.timerB = 0;
        GameScreen2.timerC = 0;
        GameScreen2.timerD = 0;
        GameScreen2.selectedIndex = 0;
        GameScreen2.paused = false;
        GameScreen2.lives = 3;
        GameScreen2.score = 0;
        GameScreen2.maxSlots = 3;
        GameScreen2.elapsed = 0;
    }

    public static void incrementCounter() {
        GameScreen2.misses++;
    }

    public static void resetSession() {
        try {
            GameScreen2.progressBuffer = null;
            GameScreen2.stateBuffer = null;
            GameScreen2.recordsLoaded = false;
            GameSaveManager.initState();
            GameScreen2.resetSlots();
        } catch (Exception e) {
            return;
        }
    }

    static void updateObject(int idx) {
        GameScreen2.objectElapsed[idx] += GameScreen2.deltaTime;

        if (idx >= GameScreen2.objectCount || idx < 0) return;

        int currentTime = GameScreen2.objectTime[idx] + GameScreen2.objectElapsed[idx];

        if (GameScreen2.objectResume[idx] >= 0 && GameScreen2.objectElapsed[idx] > 0) {
            int ptr = GameScreen2.objectResume[idx];
            int targetTime = GameScreen2.getShort(GameScreen2.levelData, ptr) * 100;
            ptr += 2;

            if (currentTime >= targetTime) {
                GameScreen2.objectTime[idx] = targetTime;
                GameScreen2.objectElapsed[idx] = 0;
                int cmdCount = GameScreen2.levelData[ptr++] & 0xFF;

                for (int c = 0; c < cmdCount; c++) {
                    switch (GameScreen2.levelData[ptr++] & 0xFF) {
                        case 41:
                            short tx = GameScreen2.getShort(GameScreen2.levelData, ptr);
                            ptr += 2;
                            short ty = GameScreen2.getShort(GameScreen2.levelData, ptr);
                            ptr += 2;
                            GameScreen2.objectRenderers[idx].x = tx;
                            GameScreen2.objectRenderers[idx].y = ty;
                            GameScreen2.objectStartX[idx] = tx;
                            GameScreen2.objectStartY[idx] = ty;
                            break;
                        case 42:
                            int animId = GameScreen2.levelData[ptr++] & 0xFF;
                            GameScreen2.objectRenderers[idx].setAnimation(animId, -1);
                            break;
                        case 43:
                            ptr += 4;
                            break;
                        case 44:
                            ptr += 4;
                            break;
                    }
                }

                if (ptr >= GameScreen2.objectStart[idx] + GameScreen2.objectLength[idx]) {
                    GameScreen2.objectElapsed[idx] = 0;
                    if ((GameScreen2.objectFlags[idx] & 2) != 0) {
                        setObjectActive(idx, true);
                    } else {
                        GameScreen2.objectResume[idx] = -1;
                        GameScreen2.objectActive[idx] = false;
                        GameScreen2.objectElapsed[idx] = 0;
                    }
                } else {
                    // Look ahead at the next keyframe to compute the movement speed towards it
                    GameScreen2.objectResume[idx] = ptr;
                    int fromTime = GameScreen2.objectTime[idx];
                    int toTime = GameScreen2.getShort(GameScreen2.levelData, ptr) * 100;
                    ptr += 3;
                    int cmd = GameScreen2.levelData[ptr++] & 0xFF;

                    switch (GameScreen2.objectType[idx]) {
                        case 3:
                            if (cmd == 41) {
                                short endX = GameScreen2.getShort(GameScreen2.levelData, ptr);
                                ptr += 2;
                                short endY = GameScreen2.getShort(GameScreen2.levelData, ptr);
                                GameScreen2.objectDx[idx] = (endX - GameScreen2.objectStartX[idx]) * 1000 / (toTime - fromTime);
                                GameScreen2.objectDy[idx] = (endY - GameScreen2.objectStartY[idx]) * 1000 / (toTime - fromTime);
                            }
                            break;
                    }
                }
            }

            if ((GameScreen2.objectFlags[idx] & 1) != 0) {
                switch (GameScreen2.objectType[idx]) {
                    case 1:
                        return;
                    case 2:
                    case 3:
                        int elapsed = GameScreen2.objectElapsed[idx];
                        int newX = GameScreen2.objectStartX[idx] + GameScreen2.objectDx[idx] * elapsed / 1000;
                        int newY = GameScreen2.objectStartY[idx] + GameScreen2.objectDy[idx] * elapsed / 1000;
                        GameScreen2.objectRenderers[idx].x = newX;
                        GameScreen2.objectRenderers[idx].y = newY;
                        break;
                }
            }
        }
    }

    public static void spawnWaves(int[] waveArray) {
        if (GameScreen2.elapsed > 2000 * GameScreen2.maxSlots) {
            for (int i = 1; i <= waveArray.length && i <= GameScreen2.maxSlots; i++) {
                CellState.showCell(13, waveArray[i - 1]);
            }
        } else {
            for (int i = 0; i < waveArray.length && i <= GameScreen2.currentBucket; i++) {
                GameScreen2.currentBucket = GameScreen2.elapsed / 2000;
                if (GameScreen2.currentBucket <= waveArray.length && GameScreen2.currentBucket >= 0) {
                    CellState.showCell(13, waveArray[i]);
                }
            }
        }
    }

    static void setObjectActive(int idx, boolean animated) {
        if (idx >= GameScreen2.objectCount || idx <= -1) return;

        if (idx < GameScreen2.objectCount && idx > -1) {
            GameScreen2.objectActive[idx] = false;
            GameScreen2.objectDx[idx] = 0;
            GameScreen2.objectDy[idx] = 0;
            GameScreen2.objectResume[idx] = -1;
            GameScreen2.objectTime[idx] = 0;
            GameScreen2.objectElapsed[idx] = 0;
        }

        GameScreen2.objectActive[idx] = true;
        int ptr = GameScreen2.objectStart[idx] + 2;

        switch (GameScreen2.objectType[idx]) {
            case 2:
                // a type-2 object is a sprite too (its 2 bytes are its sheet), one that jumps from keyframe to keyframe
            case 3:
                int spriteIdx = GameScreen2.getShort(GameScreen2.levelData, ptr);
                ptr += 2;
                GameScreen2.objectRenderers[idx] = new Renderer();
                GameScreen2.objectRenderers[idx].setSprite(GameScreen2.sprites[spriteIdx]);
                break;
        }

        ptr += 2;
        GameScreen2.objectResume[idx] = ptr;

        if (animated) {
            GameScreen2.objectFlags[idx] |= 2;
        } else {
            GameScreen2.objectFlags[idx] &= -3;
        }
    }

    public static int findLevelIndex(int levelId) {
        if (levelId <= 0) return -1;
        int result = -1;
        for (int i = 0; i < GameScreen2.objectIds.length; i++) {
            if (GameScreen2.objectIds[i] == levelId) {
                result = i;
            }
        }
        return result;
    }

    public static boolean advanceTimer() {
        if (GameScreen2.elapsed >= 2000 * GameScreen2.maxSlots - 1) return true;

        if (GameScreen2.currentBucket < 0) {
            GameScreen2.deltaTime = 0;
        }

        if ((GameScreen2.elapsed += GameScreen2.deltaTime) > 2000 * GameScreen2.maxSlots - 1) {
            GameScreen2.elapsed = 2000 * GameScreen2.maxSlots - 1;
        }

        if (GameScreen2.elapsed / 2000 > GameScreen2.currentBucket) {
            GameScreen2.currentBucket = GameScreen2.elapsed / 2000;

            switch (GameScreen2.currentBucket) {
                case 0:
                    if (GameScreen2.getCurrentSoundId() == 9) {
                        try {
                            Thread.sleep(1000L);
                            GameScreen2.stopSound();
                            Thread.sleep(1000L);
                        } catch (Exception e) {}
                    }
                    GameScreen2.playSound(10, 1);
                    break;
                case 1:
                    if (GameScreen2.getCurrentSoundId() == 10) {
                        try {
                            GameScreen2.stopSound();
                            Thread.sleep(300L);
                        } catch (Exception e) {}
                    }
                    GameScreen2.playSound(11, 1);
                    break;
                case 2:
                    if (GameScreen2.getCurrentSoundId() == 11) {
                        try {
                            GameScreen2.stopSound();
                            Thread.sleep(300L);
                        } catch (Exception e) {}
                    }
                    GameScreen2.playSound(12, 1);
                    break;
            }
        }

        return false;
    }

    public static void setPhase(int val) {
        if (val < 0) return;
        GameScreen2.phase = val;
    }

    public static void endCountdown() {
        if (GameScreen2.getCurrentSoundId() == 9) {
            try {
                Thread.sleep(800L);
                GameScreen2.stopSound();
                GameScreen2.stopSound();
            } catch (Exception e) {}
        }
        GameScreen2.elapsed = 0;
        GameScreen2.currentBucket = -1;
    }
}
