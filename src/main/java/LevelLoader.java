/*
 * Loads level content from pack /4 into static GameScreen fields and runs it during play.
 * loadLevelData reads four pack entries per layer and builds each layer's sprite sheet; setupLevel
 * or refreshView then hands the layers to Renderer and derives the map and cell-grid sizes.
 * loadLevel indexes a level's object script, setObjectActive starts one object, and updateObject
 * steps it through timed keyframes each frame. Other methods restore layout cells from their
 * defaults, move the save buffers through a record store with GameSaveManager packing them, format
 * times and pace the end-of-level star reveal.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class LevelLoader {
    /**
     * Must follow loadLevelData, since it reads layer 0's sheet and Renderer's tileImages[0][0]. A
     * layer goes to Renderer only when its info, flags and data are all present. The cell grid
     * counts whole 240 by 320 screens plus one: a map 480 wide gives 480 / 240 + 1 = 3 columns,
     * and one 470 wide gives 2.
     */
    public static void setupLevel() {
        GameScreen.layerTileWidth = GameScreen.layers[0].getModuleWidth(0);
        GameScreen.layerTileHeight = GameScreen.layers[0].getModuleHeight(0);
        Renderer.initRenderer(GameConstants.WIDTH, GameConstants.HEIGHT, GameScreen.layerTileWidth, GameScreen.layerTileHeight);
        for (int layerId = 0; layerId < GameScreen.layerCount; ++layerId) {
            if (null == GameScreen.layerInfo[layerId] || null == GameScreen.layerFlags[layerId]) continue;
            if (GameScreen.layerFlags[layerId] == null || GameScreen.layerData[layerId] == null) continue;
            Renderer.prepareLayer(layerId, GameScreen.layerFlags[layerId], GameScreen.layerInfo[layerId], GameScreen.layerData[layerId], GameScreen.layers[layerId]);
        }
        GameScreen.mapWidth = Renderer.layerBounds[0][5];
        GameScreen.mapHeight = Renderer.layerBounds[0][6];
        GameScreen.tileWidth = Renderer.tileImages[0][0].getWidth();
        GameScreen.tileHeight = Renderer.tileImages[0][0].getHeight();
        GameScreen.closePack();
        GameScreen.cellCountX = GameScreen.mapWidth / 240 + 1;
        GameScreen.cellCountY = GameScreen.mapHeight / 320 + 1;
        GameScreen.cellTotal = GameScreen.cellCountX * GameScreen.cellCountY;
        GameScreen.cellDecorationEnds = new int[GameScreen.cellTotal];
    }

    /**
     * Takes layerEntryIds four at a time (layer info, four flag bytes, layer data, sprite-sheet
     * data) until the list runs out, so its length must be a multiple of four. The pack is opened
     * only when layerEntryIndex is 0 and closed once the index reaches the end. layerFlags has
     * room for 5 layers.
     */
    public static void loadLevelData() {
        if (GameScreen.layerEntryIndex == 0) {
            GameScreen.openPack("/4");
        }
        GameScreen.layerCount = 0;
        if (GameScreen.layerFlags == null) {
            GameScreen.layerFlags = new byte[5][4];
        } else if (GameScreen.layerFlags[0] == null) {
            GameScreen.layerFlags = new byte[5][4];
        }
        while (GameScreen.layerEntryIndex < GameScreen.layerEntryIds.length) {
            GameScreen.layerInfo[GameScreen.layerCount] = GameScreen.loadEntry(GameScreen.layerEntryIds[GameScreen.layerEntryIndex++]);
            byte[] flags = GameScreen.loadEntry(GameScreen.layerEntryIds[GameScreen.layerEntryIndex++]);
            GameScreen.layerFlags[GameScreen.layerCount][0] = flags[0];
            GameScreen.layerFlags[GameScreen.layerCount][1] = flags[1];
            GameScreen.layerFlags[GameScreen.layerCount][2] = flags[2];
            GameScreen.layerFlags[GameScreen.layerCount][3] = flags[3];
            GameScreen.layerData[GameScreen.layerCount] = GameScreen.loadEntry(GameScreen.layerEntryIds[GameScreen.layerEntryIndex++]);
            byte[] data = GameScreen.loadEntry(GameScreen.layerEntryIds[GameScreen.layerEntryIndex++]);
            GameScreen.layers[GameScreen.layerCount] = new SpriteSheet();
            GameScreen.layers[GameScreen.layerCount].load(data, 0);
            int frameTotal = GameScreen.layers[GameScreen.layerCount].frameCount;
            for (int frameId = 0; frameId < frameTotal; ++frameId) {
                GameScreen.layers[GameScreen.layerCount].requestModuleImages(frameId, 0, -1, -1);
            }
            GameScreen.layers[GameScreen.layerCount].buildRequestedImages();
            int lastFrame = GameScreen.layers[GameScreen.layerCount].lastFrame();
            // The last frame is requested again while the static isLoading flag is false. The flag
            // is then set to true, whatever it held before.
            SpriteSheet.isLoading = false;
            GameScreen.layers[GameScreen.layerCount].requestModuleImages(lastFrame, 0, -1, -1);
            SpriteSheet.isLoading = true;
            ++GameScreen.layerCount;
        }
        if (GameScreen.layerEntryIndex == GameScreen.layerEntryIds.length) {
            GameScreen.closePack();
        }
    }

    /**
     * Reads a layout cell as x at 2, y at 3, sprite index at 5, animation at 6 and frame at 7, and
     * draws nothing when no sprite is loaded at that index. A negative animation draws the frame
     * alone; otherwise the masked animation is drawn at that frame.
     */
    static void drawCellSprite(Graphics context, int group, int cellId, boolean unused) {
        SpriteSheet sprite;
        short[] tile = GameScreen.layoutCells[group][cellId];
        short spriteIndex = tile[5];
        short frame = tile[7];
        short animation = tile[6];
        if ((sprite = GameScreen.sprites[spriteIndex]) == null) {
            return;
        }
        if (animation >= 0) {
            // Strip the 0x600 transform bits before drawing
            animation &= -1537;
            sprite.drawAnimationFrame(context, animation, frame, tile[2], tile[3], 0, 0, 0);
        } else {
            sprite.drawFrame(context, frame, tile[2], tile[3]);
        }
    }

    public static void refreshLayers() {
        for (int layerId = 0; layerId < GameScreen.layerCount; ++layerId) {
            Renderer.drawLayer(layerId);
        }
    }

    /**
     * Puts one field of a layout cell back to its value in defaultLayoutCells, undoing a setCell
     * on that field.
     */
    static void restoreCell(int group, int cellId, int column) {
        GameScreen.layoutCells[group][cellId][column] = GameScreen.defaultLayoutCells[group][cellId][column];
    }

    /**
     * Rebuilds Renderer's layers and the map size without reloading anything. The tile size is
     * re-read from layer 0 only when state is 11; otherwise the stored size is reused. Unlike
     * setupLevel, it leaves the image tile sizes, the cell grid and the pack alone.
     */
    public static void refreshView() {
        if (GameScreen.state == 11) {
            GameScreen.layerTileWidth = GameScreen.layers[0].getModuleWidth(0);
            GameScreen.layerTileHeight = GameScreen.layers[0].getModuleHeight(0);
        }
        Renderer.initRenderer(GameConstants.WIDTH, GameConstants.HEIGHT, GameScreen.layerTileWidth, GameScreen.layerTileHeight);
        for (int layerId = 0; layerId < GameScreen.layerCount; ++layerId) {
            if (null == GameScreen.layerInfo[layerId] || null == GameScreen.layerFlags[layerId]) continue;
            if (GameScreen.layerFlags[layerId] == null || GameScreen.layerData[layerId] == null) continue;
            Renderer.prepareLayer(layerId, GameScreen.layerFlags[layerId], GameScreen.layerInfo[layerId], GameScreen.layerData[layerId], GameScreen.layers[layerId]);
        }
        GameScreen.mapWidth = Renderer.layerBounds[0][5];
        GameScreen.mapHeight = Renderer.layerBounds[0][6];
    }

    /**
     * Field 4 of the default cell counts the fields after the first five, so a cell whose default
     * field 4 is 3 has fields 0 to 7 copied back. The live cell must be at least that long.
     */
    public static void restoreWholeCell(int group, int cellId) {
        int limit = 5 + GameScreen.defaultLayoutCells[group][cellId][4];
        for (int column = limit - 1; column >= 0; --column) {
            GameScreen.layoutCells[group][cellId][column] = GameScreen.defaultLayoutCells[group][cellId][column];
        }
    }

    /**
     * Both edges are inclusive, so x equal to screenWidth still counts as inside.
     */
    public static boolean isInBounds(int x, int y) {
        int maxX = GameScreen.screenWidth;
        int maxY = GameScreen.screenHeight;
        if (x >= 0 && x <= maxX && y >= 0 && y <= maxY) {
            return true;
        }
        return false;
    }

    /**
     * Boxes are [left, top, right, bottom] with inclusive edges, so touching boxes count:
     * [0,0,10,10] and [10,5,20,15] share the edge x = 10 and return true.
     */
    public static boolean intersects(int[] bounds1, int[] bounds2) {
        if (bounds1[0] <= bounds2[2] && bounds1[2] >= bounds2[0] && bounds1[1] <= bounds2[3] && bounds1[3] >= bounds2[1]) {
            return true;
        }
        return false;
    }

    /**
     * Restores every cell of the group, from the last cell to the first, using the same
     * field-count rule as restoreWholeCell.
     */
    public static void restoreGroup(int group) {
        int cellLimit = GameScreen.defaultLayoutCells[group].length;
        for (int cellId = cellLimit - 1; cellId >= 0; --cellId) {
            int limit = 5 + GameScreen.defaultLayoutCells[group][cellId][4];
            for (int column = limit - 1; column >= 0; --column) {
                GameScreen.layoutCells[group][cellId][column] = GameScreen.defaultLayoutCells[group][cellId][column];
            }
        }
    }

    public static void setCell(int group, int cellId, int column, int value) {
        GameScreen.layoutCells[group][cellId][column] = (short) value;
    }

    /**
     * Writes [x, y, x + field 5, y + field 6], so a cell at x 10 whose field 5 is 30 gets a right
     * edge of 40. This is the box order intersects expects.
     */
    public static void getCellRect(int[] output, int group, int cellId) {
        short[] tile = GameScreen.layoutCells[group][cellId];
        output[0] = tile[2];
        output[1] = tile[3];
        output[2] = tile[5] + output[0];
        output[3] = tile[6] + output[1];
    }

    static int getDefaultCellField(int group, int cellId, int index) {
        return GameScreen.defaultLayoutCells[group][cellId][index];
    }

    // opens (ms > 0) or closes the window in which a second miss locks the player out
    static void setMissCooldown(int ms) {
        GameScreen.cooldown = ms;
    }

    public static void resetGameVars() {
        GameScreen.levelTickA = 0;
        GameScreen.levelTickB = 0;
    }

    /**
     * Reads a level's object script from pack entry levelIndex and indexes it without running it;
     * if the entry is null, the previous level stays. The data holds a group-count byte, then a
     * 2-byte id and a size byte per group, then each object: type and flags bytes, 2 more bytes
     * for types 2 and 3, a 2-byte keyframe count and the keyframes. Offsets are held in a short,
     * so scripts must fit in 32767 bytes.
     */
    public static void loadLevel(int levelIndex) {
        byte[] data;

        GameScreen.openPack("/4");
        data = GameScreen.loadEntry(levelIndex);
        GameScreen.closePack();
        if (data == null) return;

        GameScreen.levelData = data;
        short dataPos = 1;
        GameScreen.objectGroupCount = GameScreen.levelData[0];
        GameScreen.objectGroupIds = new short[GameScreen.objectGroupCount];
        GameScreen.objectGroupSizes = new byte[GameScreen.objectGroupCount];
        // Groups are stored back to back, so the object count is the sum of the group sizes, and
        // getGroupFirstObject depends on that order.
        GameScreen.objectCount = 0;

        for (int i = 0; i < GameScreen.objectGroupCount; i++) {
            GameScreen.objectGroupIds[i] = GameScreen.getShort(GameScreen.levelData, dataPos);
            dataPos += 2;
            GameScreen.objectGroupSizes[i] = GameScreen.levelData[dataPos++];
            GameScreen.objectCount += GameScreen.objectGroupSizes[i];
        }

        GameScreen.objectStart = new short[GameScreen.objectCount];
        GameScreen.objectActive = new boolean[GameScreen.objectCount];
        GameScreen.objectLength = new short[GameScreen.objectCount];
        GameScreen.objectTime = new int[GameScreen.objectCount];
        GameScreen.objectElapsed = new int[GameScreen.objectCount];
        GameScreen.objectType = new byte[GameScreen.objectCount];
        GameScreen.objectFlags = new int[GameScreen.objectCount];
        GameScreen.objectResume = new int[GameScreen.objectCount];
        GameScreen.objectDx = new int[GameScreen.objectCount];
        GameScreen.objectDy = new int[GameScreen.objectCount];
        GameScreen.objectStartX = new int[GameScreen.objectCount];
        GameScreen.objectStartY = new int[GameScreen.objectCount];
        GameScreen.objectRenderers = new Renderer[GameScreen.objectCount];

        for (int i = 0; i < GameScreen.objectCount; i++) {
            GameScreen.objectStart[i] = dataPos;
            GameScreen.objectType[i] = GameScreen.levelData[dataPos++];
            GameScreen.objectFlags[i] = GameScreen.levelData[dataPos++];

            if (GameScreen.objectType[i] == 2 || GameScreen.objectType[i] == 3) {
                dataPos += 2;
            }

            short cmdCount = GameScreen.getShort(GameScreen.levelData, dataPos);
            dataPos += 2;

            for (int c = 0; c < cmdCount; c++) {
                // Each keyframe starts with a 2-byte time, in units of 100 ms as updateObject
                // reads it, and a byte giving its number of commands.
                dataPos += 2;
                byte cmdLen = GameScreen.levelData[dataPos++];

                // Skip each command's payload; only the object's total length is needed here
                for (int j = 0; j < cmdLen; j++) {
                    // Payload sizes here must match what updateObject reads: 41 carries two
                    // shorts, 42 one byte, 43 and 44 four bytes. An opcode not listed is taken to
                    // have no payload.
                    switch (GameScreen.levelData[dataPos++]) {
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

            // objectLength spans from the type byte to the end of the last keyframe. updateObject
            // treats reaching start + length as the end of the script.
            GameScreen.objectLength[i] = (short)(dataPos - GameScreen.objectStart[i]);
        }
    }

    /**
     * Builds the text in the shared timeBuilder, which is cleared first. Hours appear only when
     * above zero and are not padded; minutes and seconds are padded to two digits. 3725000 ms
     * gives 3725 s, so hours 1, minutes 62 % 60 = 2, seconds 5, giving "1:02:05"; 65000 ms gives
     * "01:05".
     */
    public static String formatTime(int totalMs) {
        GameScreen.timeBuilder.delete(0, GameScreen.timeBuilder.length());

        int totalSeconds = totalMs / 1000;
        int hours = totalSeconds / 60 / 60;
        if (hours > 0) {
            GameScreen.timeBuilder.append(hours);
            GameScreen.timeBuilder.append(':');
        }

        int minutes = (totalSeconds / 60) % 60;
        if (minutes < 10) {
            GameScreen.timeBuilder.append(0);
        }
        GameScreen.timeBuilder.append(minutes);
        GameScreen.timeBuilder.append(':');

        int seconds = totalSeconds % 60;
        if (seconds < 10) {
            GameScreen.timeBuilder.append(0);
        }
        GameScreen.timeBuilder.append(seconds);

        return GameScreen.timeBuilder.toString();
    }

    /**
     * Slot 0 reads record 1 into progressBuffer, slot 1 reads record 2 into stateBuffer, and slot
     * 2 reads both; any other slot reads nothing but still returns true. Buffers are not checked
     * here, because GameSaveManager's unpack methods ignore any buffer whose length is wrong. An
     * exception closes the store and returns false, leaving any buffer already read in place.
     */
    public static boolean loadRecord(int slot) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("WhereIsWally", true);
            switch (slot) {
                case 0:
                    GameScreen.progressBuffer = rs.getRecord(1);
                    break;
                case 1:
                    GameScreen.stateBuffer = rs.getRecord(2);
                    break;
                case 2:
                    GameScreen.progressBuffer = rs.getRecord(1);
                    GameScreen.stateBuffer = rs.getRecord(2);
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

    /**
     * Packs the chosen buffers through GameSaveManager before opening the store, then writes
     * progressBuffer to record 1 and stateBuffer to record 2, using loadRecord's slot numbering. A
     * store with no records first gets two copies of defaultRecord so that ids 1 and 2 exist.
     * Errors close the store and are swallowed.
     */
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
                rs.addRecord(GameScreen.defaultRecord, 0, GameScreen.defaultRecord.length);
                rs.addRecord(GameScreen.defaultRecord, 0, GameScreen.defaultRecord.length);
            }

            switch (slot) {
                case 0:
                    if (GameScreen.progressBuffer != null) {
                        rs.setRecord(1, GameScreen.progressBuffer, 0, GameScreen.progressBuffer.length);
                    }
                    break;
                case 1:
                    if (GameScreen.stateBuffer != null) {
                        rs.setRecord(2, GameScreen.stateBuffer, 0, GameScreen.stateBuffer.length);
                    }
                    break;
                case 2:
                    if (GameScreen.stateBuffer != null) {
                        rs.setRecord(2, GameScreen.stateBuffer, 0, GameScreen.stateBuffer.length);
                    }
                    if (GameScreen.progressBuffer != null) {
                        rs.setRecord(1, GameScreen.progressBuffer, 0, GameScreen.progressBuffer.length);
                    }
                    break;
            }

            rs.closeRecordStore();
        } catch (Exception e) {
            closeStore(rs);
            return;
        }
    }

    /**
     * Because groups are stored back to back, a group's first object index is the sum of the sizes
     * before it: sizes 3, 2, 4 give 5 for group 2. A group out of range gives -1.
     */
    static int getGroupFirstObject(int group) {
        if (group >= GameScreen.objectGroupCount || group <= -1) return -1;
        int offset = 0;
        for (int i = 0; i < group; i++) {
            offset += GameScreen.objectGroupSizes[i];
        }
        return offset;
    }

    /**
     * Sets the per-level counters for a fresh attempt, with 3 lives and starsEarned 3. elapsed is
     * also the clock the star reveal runs on.
     */
    public static void resetLevelState() {
        GameScreen.hitsA = 0;
        GameScreen.hitsB = 0;
        GameScreen.misses = 0;
        GameScreen.phase = 0;
        GameScreen.timerA = 0;
        GameScreen.timerB = 0;
        GameScreen.timerC = 0;
        GameScreen.timerD = 0;
        GameScreen.selectedIndex = 0;
        GameScreen.paused = false;
        GameScreen.lives = 3;
        GameScreen.score = 0;
        GameScreen.starsEarned = 3;
        GameScreen.elapsed = 0;
    }

    public static void countMiss() {
        GameScreen.misses++;
    }

    /**
     * initState resets memory before deleteSaveStore runs, so defaults are already in place if the
     * delete throws. The exception is dropped.
     */
    public static void resetSession() {
        try {
            GameScreen.progressBuffer = null;
            GameScreen.stateBuffer = null;
            GameScreen.recordsLoaded = false;
            GameSaveManager.initState();
            GameScreen.deleteSaveStore();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Advances one object by deltaTime. objectTime holds the time of the last keyframe reached and
     * objectElapsed the time since then; their sum is compared with the next keyframe's time,
     * stored in units of 100 ms. When it is reached, that keyframe's commands run: 41 places the
     * renderer and sets a new start point, 42 sets an animation, and 43 and 44 are skipped over
     * their 4 bytes. Interpolated movement applies only when flag bit 1 is set and the type is 2
     * or 3.
     */
    static void updateObject(int idx) {
        GameScreen.objectElapsed[idx] += GameScreen.deltaTime;

        if (idx >= GameScreen.objectCount || idx < 0) return;

        int currentTime = GameScreen.objectTime[idx] + GameScreen.objectElapsed[idx];

        if (GameScreen.objectResume[idx] >= 0 && GameScreen.objectElapsed[idx] > 0) {
            int ptr = GameScreen.objectResume[idx];
            int targetTime = GameScreen.getShort(GameScreen.levelData, ptr) * 100;
            ptr += 2;

            if (currentTime >= targetTime) {
                GameScreen.objectTime[idx] = targetTime;
                GameScreen.objectElapsed[idx] = 0;
                int cmdCount = GameScreen.levelData[ptr++] & 0xFF;

                for (int c = 0; c < cmdCount; c++) {
                    switch (GameScreen.levelData[ptr++] & 0xFF) {
                        case 41:
                            short tx = GameScreen.getShort(GameScreen.levelData, ptr);
                            ptr += 2;
                            short ty = GameScreen.getShort(GameScreen.levelData, ptr);
                            ptr += 2;
                            GameScreen.objectRenderers[idx].x = tx;
                            GameScreen.objectRenderers[idx].y = ty;
                            GameScreen.objectStartX[idx] = tx;
                            GameScreen.objectStartY[idx] = ty;
                            break;
                        case 42:
                            int animId = GameScreen.levelData[ptr++] & 0xFF;
                            GameScreen.objectRenderers[idx].setAnimation(animId, -1);
                            break;
                        case 43:
                            ptr += 4;
                            break;
                        case 44:
                            ptr += 4;
                            break;
                    }
                }

                // At the end of the script, the object restarts through setObjectActive when flag
                // bit 2 is set; otherwise it is made inactive with a resume value of -1.
                if (ptr >= GameScreen.objectStart[idx] + GameScreen.objectLength[idx]) {
                    GameScreen.objectElapsed[idx] = 0;
                    if ((GameScreen.objectFlags[idx] & 2) != 0) {
                        setObjectActive(idx, true);
                    } else {
                        GameScreen.objectResume[idx] = -1;
                        GameScreen.objectActive[idx] = false;
                        GameScreen.objectElapsed[idx] = 0;
                    }
                } else {
                    // Look ahead at the next keyframe to compute the movement speed towards it
                    GameScreen.objectResume[idx] = ptr;
                    int fromTime = GameScreen.objectTime[idx];
                    int toTime = GameScreen.getShort(GameScreen.levelData, ptr) * 100;
                    ptr += 3;
                    int cmd = GameScreen.levelData[ptr++] & 0xFF;

                    // Only type 3 gets a speed, so a type 2 object keeps the zero dx and dy that
                    // setObjectActive gave it.
                    switch (GameScreen.objectType[idx]) {
                        case 3:
                            if (cmd == 41) {
                                short endX = GameScreen.getShort(GameScreen.levelData, ptr);
                                ptr += 2;
                                short endY = GameScreen.getShort(GameScreen.levelData, ptr);
                                // Worked example: start x 0, next keyframe x 50, and times 10 and
                                // 20 (1000 and 2000 ms) give dx = 50 * 1000 / 1000 = 50, so 500 ms
                                // later x = 0 + 50 * 500 / 1000 = 25. Only the first command of
                                // the next keyframe is looked at, and the two times must differ
                                // because their gap is the divisor.
                                GameScreen.objectDx[idx] = (endX - GameScreen.objectStartX[idx]) * 1000 / (toTime - fromTime);
                                GameScreen.objectDy[idx] = (endY - GameScreen.objectStartY[idx]) * 1000 / (toTime - fromTime);
                            }
                            break;
                    }
                }
            }

            if ((GameScreen.objectFlags[idx] & 1) != 0) {
                switch (GameScreen.objectType[idx]) {
                    case 1:
                        return;
                    case 2:
                    case 3:
                        int elapsed = GameScreen.objectElapsed[idx];
                        int newX = GameScreen.objectStartX[idx] + GameScreen.objectDx[idx] * elapsed / 1000;
                        int newY = GameScreen.objectStartY[idx] + GameScreen.objectDy[idx] * elapsed / 1000;
                        GameScreen.objectRenderers[idx].x = newX;
                        GameScreen.objectRenderers[idx].y = newY;
                        break;
                }
            }
        }
    }

    /**
     * Calls CellState.showCell(13, ...) for earned star cells, one per 2000 ms of elapsed. Past
     * 2000 * starsEarned ms, it shows the first starsEarned cells outright. Before that, the loop
     * sets lastStarShown to elapsed / 2000 while also testing against it: with lastStarShown 1,
     * elapsed 4500 and three cells, it shows cells 0, 1 and 2. With lastStarShown -1, it shows
     * nothing.
     */
    public static void drawEarnedStars(int[] starCells) {
        if (GameScreen.elapsed > 2000 * GameScreen.starsEarned) {
            for (int i = 1; i <= starCells.length && i <= GameScreen.starsEarned; i++) {
                CellState.showCell(13, starCells[i - 1]);
            }
        } else {
            for (int i = 0; i < starCells.length && i <= GameScreen.lastStarShown; i++) {
                GameScreen.lastStarShown = GameScreen.elapsed / 2000;
                if (GameScreen.lastStarShown <= starCells.length && GameScreen.lastStarShown >= 0) {
                    CellState.showCell(13, starCells[i]);
                }
            }
        }
    }

    /**
     * Rewinds an object to the start of its script and marks it active. Runtime fields are zeroed,
     * types 2 and 3 get a new Renderer on the sprite whose index follows the type and flags bytes,
     * and objectResume then points past the 2-byte keyframe count at the first keyframe. looping
     * sets flag bit 2, which makes updateObject restart the object at its end; -3 clears only that
     * bit.
     */
    static void setObjectActive(int idx, boolean looping) {
        if (idx >= GameScreen.objectCount || idx <= -1) return;

        if (idx < GameScreen.objectCount && idx > -1) {
            GameScreen.objectActive[idx] = false;
            GameScreen.objectDx[idx] = 0;
            GameScreen.objectDy[idx] = 0;
            GameScreen.objectResume[idx] = -1;
            GameScreen.objectTime[idx] = 0;
            GameScreen.objectElapsed[idx] = 0;
        }

        GameScreen.objectActive[idx] = true;
        int ptr = GameScreen.objectStart[idx] + 2;

        switch (GameScreen.objectType[idx]) {
            case 2:
                // a type-2 object is a sprite too (its 2 bytes are its sheet), one that jumps from keyframe to keyframe
            case 3:
                int spriteIdx = GameScreen.getShort(GameScreen.levelData, ptr);
                ptr += 2;
                GameScreen.objectRenderers[idx] = new Renderer();
                GameScreen.objectRenderers[idx].setSprite(GameScreen.sprites[spriteIdx]);
                break;
        }

        ptr += 2;
        GameScreen.objectResume[idx] = ptr;

        if (looping) {
            GameScreen.objectFlags[idx] |= 2;
        } else {
            GameScreen.objectFlags[idx] &= -3;
        }
    }

    /**
     * Ids of 0 or less are never searched. If ids repeat, the last matching group wins, because
     * the loop does not stop at a match.
     */
    public static int findObjectGroup(int groupId) {
        if (groupId <= 0) return -1;
        int result = -1;
        for (int i = 0; i < GameScreen.objectGroupIds.length; i++) {
            if (GameScreen.objectGroupIds[i] == groupId) {
                result = i;
            }
        }
        return result;
    }

    /**
     * Paces the star reveal on elapsed, one star per 2000 ms up to 2000 * starsEarned - 1, and
     * returns true only once that end is reached; with no stars earned the end is -1, so it
     * returns true at once. Each time elapsed / 2000 passes lastStarShown, sounds 10, 11 and 12
     * play for stars 0, 1 and 2, each stopping the sound before it. The sleeps block the calling
     * thread, for up to 2 seconds on the first star.
     */
    public static boolean advanceStarReveal() {
        if (GameScreen.elapsed >= 2000 * GameScreen.starsEarned - 1) return true;

        // On the first call after startStarReveal, the shared deltaTime is set to 0. That frame
        // adds no time here, and deltaTime reads 0 to anything else until it is set again.
        if (GameScreen.lastStarShown < 0) {
            GameScreen.deltaTime = 0;
        }

        // Clamped, so for starsEarned 2, elapsed stops at 3999 and the reveal ends on the next
        // call.
        if ((GameScreen.elapsed += GameScreen.deltaTime) > 2000 * GameScreen.starsEarned - 1) {
            GameScreen.elapsed = 2000 * GameScreen.starsEarned - 1;
        }

        if (GameScreen.elapsed / 2000 > GameScreen.lastStarShown) {
            GameScreen.lastStarShown = GameScreen.elapsed / 2000;

            switch (GameScreen.lastStarShown) {
                case 0:
                    if (GameScreen.getCurrentSoundId() == 9) {
                        try {
                            Thread.sleep(1000L);
                            GameScreen.stopSound();
                            Thread.sleep(1000L);
                        } catch (Exception e) {}
                    }
                    GameScreen.playSound(10, 1);
                    break;
                case 1:
                    if (GameScreen.getCurrentSoundId() == 10) {
                        try {
                            GameScreen.stopSound();
                            Thread.sleep(300L);
                        } catch (Exception e) {}
                    }
                    GameScreen.playSound(11, 1);
                    break;
                case 2:
                    if (GameScreen.getCurrentSoundId() == 11) {
                        try {
                            GameScreen.stopSound();
                            Thread.sleep(300L);
                        } catch (Exception e) {}
                    }
                    GameScreen.playSound(12, 1);
                    break;
            }
        }

        return false;
    }

    public static void setPhase(int val) {
        if (val < 0) return;
        GameScreen.phase = val;
    }

    /**
     * Must run before advanceStarReveal, since elapsed 0 and lastStarShown -1 are the start state
     * it expects. If sound 9 is current, it first waits 800 ms on the calling thread and then
     * stops it.
     */
    public static void startStarReveal() {
        if (GameScreen.getCurrentSoundId() == 9) {
            try {
                Thread.sleep(800L);
                GameScreen.stopSound();
                GameScreen.stopSound();
            } catch (Exception e) {}
        }
        GameScreen.elapsed = 0;
        GameScreen.lastStarShown = -1;
    }
}
