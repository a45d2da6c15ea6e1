import javax.microedition.rms.RecordStore;

public final class LevelLoader2 {
    // opens (ms > 0) or closes the window in which a second miss locks the player out
    static void scheduleEffect(int ms) {
        GameState.cooldown = ms;
    }

    public static void resetGameVars() {
        GameState.levelTickA = 0;
        GameState.levelTickB = 0;
    }

    public static void loadLevel(int levelIndex) {
        byte[] data;

        GameScreen2.openPack("/4");
        data = GameScreen2.loadEntry(levelIndex);
        GameScreen2.closePack();
        if (data == null) return;

        GameState.levelData = data;
        short dataPos = 1;
        GameState.levelCount = GameState.levelData[0];
        GameState.objectIds = new short[GameState.levelCount];
        GameState.objectSizes = new byte[GameState.levelCount];
        GameState.objectCount = 0;

        for (int i = 0; i < GameState.levelCount; i++) {
            GameState.objectIds[i] = GameScreen2.getShort(GameState.levelData, dataPos);
            dataPos += 2;
            GameState.objectSizes[i] = GameState.levelData[dataPos++];
            GameState.objectCount += GameState.objectSizes[i];
        }

        GameState.objectStart = new short[GameState.objectCount];
        GameState.objectActive = new boolean[GameState.objectCount];
        GameState.objectLength = new short[GameState.objectCount];
        GameState.objectTime = new int[GameState.objectCount];
        GameState.objectElapsed = new int[GameState.objectCount];
        GameState.objectType = new byte[GameState.objectCount];
        GameState.objectFlags = new int[GameState.objectCount];
        GameState.objectResume = new int[GameState.objectCount];
        GameState.objectDx = new int[GameState.objectCount];
        GameState.objectDy = new int[GameState.objectCount];
        GameState.objectStartX = new int[GameState.objectCount];
        GameState.objectStartY = new int[GameState.objectCount];
        GameState.objectRenderers = new Renderer[GameState.objectCount];

        for (int i = 0; i < GameState.objectCount; i++) {
            GameState.objectStart[i] = dataPos;
            GameState.objectType[i] = GameState.levelData[dataPos++];
            GameState.objectFlags[i] = GameState.levelData[dataPos++];

            if (GameState.objectType[i] == 2 || GameState.objectType[i] == 3) {
                dataPos += 2;
            }

            short cmdCount = GameScreen2.getShort(GameState.levelData, dataPos);
            dataPos += 2;

            for (int c = 0; c < cmdCount; c++) {
                dataPos += 2;
                byte cmdLen = GameState.levelData[dataPos++];

                // Skip each command's payload; only the object's total length is needed here
                for (int j = 0; j < cmdLen; j++) {
                    switch (GameState.levelData[dataPos++]) {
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

            GameState.objectLength[i] = (short)(dataPos - GameState.objectStart[i]);
        }
    }

    public static String formatTime(int totalMs) {
        GameState.timeBuilder.delete(0, GameState.timeBuilder.length());

        int totalSeconds = totalMs / 1000;
        int hours = totalSeconds / 60 / 60;
        if (hours > 0) {
            GameState.timeBuilder.append(hours);
            GameState.timeBuilder.append(':');
        }

        int minutes = (totalSeconds / 60) % 60;
        if (minutes < 10) {
            GameState.timeBuilder.append(0);
        }
        GameState.timeBuilder.append(minutes);
        GameState.timeBuilder.append(':');

        int seconds = totalSeconds % 60;
        if (seconds < 10) {
            GameState.timeBuilder.append(0);
        }
        GameState.timeBuilder.append(seconds);

        return GameState.timeBuilder.toString();
    }

    public static boolean loadRecord(int slot) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("WhereIsWally", true);
            switch (slot) {
                case 0:
                    GameState.progressBuffer = rs.getRecord(1);
                    break;
                case 1:
                    GameState.stateBuffer = rs.getRecord(2);
                    break;
                case 2:
                    GameState.progressBuffer = rs.getRecord(1);
                    GameState.stateBuffer = rs.getRecord(2);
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
                rs.addRecord(GameState.defaultRecord, 0, GameState.defaultRecord.length);
                rs.addRecord(GameState.defaultRecord, 0, GameState.defaultRecord.length);
            }

            switch (slot) {
                case 0:
                    if (GameState.progressBuffer != null) {
                        rs.setRecord(1, GameState.progressBuffer, 0, GameState.progressBuffer.length);
                    }
                    break;
                case 1:
                    if (GameState.stateBuffer != null) {
                        rs.setRecord(2, GameState.stateBuffer, 0, GameState.stateBuffer.length);
                    }
                    break;
                case 2:
                    if (GameState.stateBuffer != null) {
                        rs.setRecord(2, GameState.stateBuffer, 0, GameState.stateBuffer.length);
                    }
                    if (GameState.progressBuffer != null) {
                        rs.setRecord(1, GameState.progressBuffer, 0, GameState.progressBuffer.length);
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
        if (index >= GameState.levelCount || index <= -1) return -1;
        int offset = 0;
        for (int i = 0; i < index; i++) {
            offset += GameState.objectSizes[i];
        }
        return offset;
    }

    public static void resetLevelState() {
        GameState.hitsA = 0;
        GameState.hitsB = 0;
        GameState.misses = 0;
        GameState.phase = 0;
        GameState.timerA = 0;
        GameState.timerB = 0;
        GameState.timerC = 0;
        GameState.timerD = 0;
        GameState.selectedIndex = 0;
        GameState.paused = false;
        GameState.lives = 3;
        GameState.score = 0;
        GameState.maxSlots = 3;
        GameState.elapsed = 0;
    }

    public static void incrementCounter() {
        GameState.misses++;
    }

    public static void resetSession() {
        try {
            GameState.progressBuffer = null;
            GameState.stateBuffer = null;
            GameState.recordsLoaded = false;
            GameSaveManager.initState();
            GameState.resetSlots();
        } catch (Exception e) {
            return;
        }
    }

    static void updateObject(int idx) {
        GameState.objectElapsed[idx] += GameState.deltaTime;

        if (idx >= GameState.objectCount || idx < 0) return;

        int currentTime = GameState.objectTime[idx] + GameState.objectElapsed[idx];

        if (GameState.objectResume[idx] >= 0 && GameState.objectElapsed[idx] > 0) {
            int ptr = GameState.objectResume[idx];
            int targetTime = GameScreen2.getShort(GameState.levelData, ptr) * 100;
            ptr += 2;

            if (currentTime >= targetTime) {
                GameState.objectTime[idx] = targetTime;
                GameState.objectElapsed[idx] = 0;
                int cmdCount = GameState.levelData[ptr++] & 0xFF;

                for (int c = 0; c < cmdCount; c++) {
                    switch (GameState.levelData[ptr++] & 0xFF) {
                        case 41:
                            short tx = GameScreen2.getShort(GameState.levelData, ptr);
                            ptr += 2;
                            short ty = GameScreen2.getShort(GameState.levelData, ptr);
                            ptr += 2;
                            GameState.objectRenderers[idx].x = tx;
                            GameState.objectRenderers[idx].y = ty;
                            GameState.objectStartX[idx] = tx;
                            GameState.objectStartY[idx] = ty;
                            break;
                        case 42:
                            int animId = GameState.levelData[ptr++] & 0xFF;
                            GameState.objectRenderers[idx].setAnimation(animId, -1);
                            break;
                        case 43:
                            ptr += 4;
                            break;
                        case 44:
                            ptr += 4;
                            break;
                    }
                }

                if (ptr >= GameState.objectStart[idx] + GameState.objectLength[idx]) {
                    GameState.objectElapsed[idx] = 0;
                    if ((GameState.objectFlags[idx] & 2) != 0) {
                        setObjectActive(idx, true);
                    } else {
                        GameState.objectResume[idx] = -1;
                        GameState.objectActive[idx] = false;
                        GameState.objectElapsed[idx] = 0;
                    }
                } else {
                    // Look ahead at the next keyframe to compute the movement speed towards it
                    GameState.objectResume[idx] = ptr;
                    int fromTime = GameState.objectTime[idx];
                    int toTime = GameScreen2.getShort(GameState.levelData, ptr) * 100;
                    ptr += 3;
                    int cmd = GameState.levelData[ptr++] & 0xFF;

                    switch (GameState.objectType[idx]) {
                        case 3:
                            if (cmd == 41) {
                                short endX = GameScreen2.getShort(GameState.levelData, ptr);
                                ptr += 2;
                                short endY = GameScreen2.getShort(GameState.levelData, ptr);
                                GameState.objectDx[idx] = (endX - GameState.objectStartX[idx]) * 1000 / (toTime - fromTime);
                                GameState.objectDy[idx] = (endY - GameState.objectStartY[idx]) * 1000 / (toTime - fromTime);
                            }
                            break;
                    }
                }
            }

            if ((GameState.objectFlags[idx] & 1) != 0) {
                switch (GameState.objectType[idx]) {
                    case 1:
                        return;
                    case 2:
                    case 3:
                        int elapsed = GameState.objectElapsed[idx];
                        int newX = GameState.objectStartX[idx] + GameState.objectDx[idx] * elapsed / 1000;
                        int newY = GameState.objectStartY[idx] + GameState.objectDy[idx] * elapsed / 1000;
                        GameState.objectRenderers[idx].x = newX;
                        GameState.objectRenderers[idx].y = newY;
                        break;
                }
            }
        }
    }

    public static void spawnWaves(int[] waveArray) {
        if (GameState.elapsed > 2000 * GameState.maxSlots) {
            for (int i = 1; i <= waveArray.length && i <= GameState.maxSlots; i++) {
                CellState.showCell(13, waveArray[i - 1]);
            }
        } else {
            for (int i = 0; i < waveArray.length && i <= GameState.currentBucket; i++) {
                GameState.currentBucket = GameState.elapsed / 2000;
                if (GameState.currentBucket <= waveArray.length && GameState.currentBucket >= 0) {
                    CellState.showCell(13, waveArray[i]);
                }
            }
        }
    }

    static void setObjectActive(int idx, boolean animated) {
        if (idx >= GameState.objectCount || idx <= -1) return;

        if (idx < GameState.objectCount && idx > -1) {
            GameState.objectActive[idx] = false;
            GameState.objectDx[idx] = 0;
            GameState.objectDy[idx] = 0;
            GameState.objectResume[idx] = -1;
            GameState.objectTime[idx] = 0;
            GameState.objectElapsed[idx] = 0;
        }

        GameState.objectActive[idx] = true;
        int ptr = GameState.objectStart[idx] + 2;

        switch (GameState.objectType[idx]) {
            case 2:
                // a type-2 object is a sprite too (its 2 bytes are its sheet), one that jumps from keyframe to keyframe
            case 3:
                int spriteIdx = GameScreen2.getShort(GameState.levelData, ptr);
                ptr += 2;
                GameState.objectRenderers[idx] = new Renderer();
                GameState.objectRenderers[idx].setSprite(GameState.sprites[spriteIdx]);
                break;
        }

        ptr += 2;
        GameState.objectResume[idx] = ptr;

        if (animated) {
            GameState.objectFlags[idx] |= 2;
        } else {
            GameState.objectFlags[idx] &= -3;
        }
    }

    public static int findLevelIndex(int levelId) {
        if (levelId <= 0) return -1;
        int result = -1;
        for (int i = 0; i < GameState.objectIds.length; i++) {
            if (GameState.objectIds[i] == levelId) {
                result = i;
            }
        }
        return result;
    }

    public static boolean advanceTimer() {
        if (GameState.elapsed >= 2000 * GameState.maxSlots - 1) return true;

        if (GameState.currentBucket < 0) {
            GameState.deltaTime = 0;
        }

        if ((GameState.elapsed += GameState.deltaTime) > 2000 * GameState.maxSlots - 1) {
            GameState.elapsed = 2000 * GameState.maxSlots - 1;
        }

        if (GameState.elapsed / 2000 > GameState.currentBucket) {
            GameState.currentBucket = GameState.elapsed / 2000;

            switch (GameState.currentBucket) {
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
        GameState.phase = val;
    }

    public static void endCountdown() {
        if (GameScreen2.getCurrentSoundId() == 9) {
            try {
                Thread.sleep(800L);
                GameScreen2.stopSound();
                GameScreen2.stopSound();
            } catch (Exception e) {}
        }
        GameState.elapsed = 0;
        GameState.currentBucket = -1;
    }
}
