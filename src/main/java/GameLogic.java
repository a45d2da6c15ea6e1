public final class GameLogic {

    public static void drawEnemies() {
        for (int i = 0; i < GameScreen2.hazards.length; i++) {
            Sprite entity;
            if (GameScreen2.hazards[i] != null && (entity = GameScreen2.hazards[i]).spriteIndex >= 0 && GameScreen2.sprites[entity.spriteIndex] != null) {
                Renderer.drawSprite(GameScreen2.sprites[entity.spriteIndex], entity.frame, entity.posX, entity.posY, 0);
            }
        }
    }

    public static void sortByFirstColumn(int[][] data, int count) {
        for (int i = 0; i < count; i++) {
            int minVal = data[i][0];
            for (int j = i + 1; j < count; j++) {
                int val;
                if ((val = data[j][0]) < minVal) {
                    minVal = val;
                    int[] temp = data[j];
                    data[j] = data[i];
                    data[i] = temp;
                }
            }
        }
    }

    public static void drawCursor() {
        Renderer.drawImage(GameScreen2.graphics, 0, 0, -1);
    }

    public static void handleTouch() {
        MiniGame.pollUnits();

        if (GameScreen2.hitPending || GameScreen2.elapsed <= 0) return;

        // Find a visible entity under the touch point
        int slot = -1;
        if (GameScreen2.pointerHeld) {
            for (int i = 0; i < GameScreen2.moleSprites.length; i++) {
                if (GameScreen2.moleSprites[i] == null || GameScreen2.moleSprites[i].state != 2) continue;

                Sprite entity;
                int[] bounds;
                if ((bounds = (entity = GameScreen2.moleSprites[i]).getBounds()) != null && GameScreen2.cursorX >= bounds[0] && GameScreen2.cursorX <= bounds[2] && GameScreen2.cursorY >= bounds[1] && GameScreen2.cursorY <= bounds[3]) {
                    slot = i;
                    break;
                }
            }
        }

        if (slot >= 0) {
            GameScreen2.pointerHeld = false;
            GameScreen2.showBar = false;
            GameScreen2.hitIndex = slot;

            if (GameScreen2.moleSprites[GameScreen2.hitIndex].values[2] == 0) {
                GameScreen2.playSound(21, 1);
            } else if (GameScreen2.moleSprites[GameScreen2.hitIndex].values[2] == 1) {
                GameScreen2.playSound(20, 1);
            }

            int[] bounds3 = GameScreen2.moleSprites[slot].getBounds();

            int margin;
            if (GameScreen2.moleSprites[slot].values[4] == 100) {
                margin = 17;
            } else {
                margin = 6;
            }

            if (GameScreen2.cursorX > bounds3[0] && GameScreen2.cursorX < bounds3[2] && GameScreen2.cursorY > bounds3[1] && GameScreen2.cursorY < bounds3[3] - margin) {
                GameScreen2.hitPending = true;

                for (int c = 0; c < 5; c++) {
                    if (GameScreen2.cursors[c].target == -1) {
                        GameScreen2.cursors[c].setAnimation(0, 1);
                        GameScreen2.cursors[c].timer = GameScreen2.randomRange(0, 3);
                        GameScreen2.cursors[c].x = GameScreen2.cursorX;
                        GameScreen2.cursors[c].y = GameScreen2.cursorY;
                        break;
                    }
                }

                GameScreen2.moleSprites[slot].values[0] = 2000;
            } else {
                GameScreen2.hitPending = false;
                GameScreen2.showBar = true;
                GameScreen2.hintX = 0;
                GameScreen2.flashY = 0;
            }
        } else if (GameScreen2.pointerHeld) {
            GameScreen2.showBar = true;
            GameScreen2.pointerHeld = false;
            GameScreen2.hintX = GameScreen2.cursorX;
            GameScreen2.flashY = GameScreen2.cursorY;
            if (GameScreen2.hintX > GameConstants.WIDTH - 50) {
                GameScreen2.hintX = GameConstants.WIDTH - 50;
            }
            LevelLoader.incrementCounter();
            GameScreen2.playSound(16, 1);
        }
    }

    public static void drawHud() {
        CellState.showCell(9, 0);
        if (GameScreen2.difficulty == 1) {
            LevelLoader.setCell(9, 3, 7, 39);
            GameScreen2.drawElement(GameScreen2.graphics, 9, 3, 0, 0);
        } else if (GameScreen2.difficulty == 2 || GameScreen2.difficulty == 3) {
            LevelLoader.setCell(9, 3, 7, 40);
            GameScreen2.drawElement(GameScreen2.graphics, 9, 3, 0, 0);
        } else if (GameScreen2.difficulty == 4) {
            LevelLoader.setCell(9, 3, 7, 41);
            GameScreen2.drawElement(GameScreen2.graphics, 9, 3, 0, 0);
        } else {
            LevelLoader.setCell(9, 3, 7, 42);
            GameScreen2.drawElement(GameScreen2.graphics, 9, 3, 0, 0);
        }

        CellState.showCell(9, 1);
        CellState.showCell(9, 2);

        String scores = GameScreen2.collected + " / " + GameScreen2.targetScore;
        String time = Integer.toString((GameScreen2.timeLimit - GameScreen2.elapsed + 999) / 1000);

        GameScreen2.drawElement(GameScreen2.graphics, 9, 6, LevelScreen.canShowHint(GameScreen2.currentMode == 6));
        GameScreen2.drawText(GameScreen2.graphics, scores, 9, 5, 0, 0);
        GameScreen2.drawText(GameScreen2.graphics, time, 9, 4, 0, 0);
    }

    public static void setCountdown(int seconds) {
        GameScreen2.needsSpawn = true;
        GameScreen2.cooldown = seconds;
    }

    public static void updateEnemies() {
        if (GameScreen2.moleSprites != null) {
            for (int i = 0; i < GameScreen2.moleSprites.length; i++) {
                if (GameScreen2.moleSprites[i] != null) {
                    Sprite entity = GameScreen2.moleSprites[i];
                    int dt = GameScreen2.deltaTime;

                    if (entity.state == 0) {
                        entity.values[3] += dt;
                    } else if (entity.state == 5) {
                        entity.values[3] = 0;
                        if (entity.values[1] <= 0) {
                            entity.values[1] = 0;
                            entity.animators[0].setAnimation(entity.getAnimFrame(0), 1);
                            entity.state = 1;
                        } else {
                            entity.values[1] -= dt;
                        }
                    } else if (entity.state == 1) {
                        if (entity.animators[0].isFinished()) {
                            entity.values[0] = GameScreen2.randomRange(GameScreen2.minShowTime, GameScreen2.maxShowTime);
                            entity.state = 2;
                            entity.animators[0].setAnimation(entity.getAnimFrame(3), -1);
                        }
                    } else if (entity.state == 2) {
                        if (entity.values[0] <= 0) {
                            entity.values[0] = 0;
                            entity.state = 3;
                            entity.animators[0].setAnimation(entity.getAnimFrame(1), 1);
                        } else {
                            entity.values[0] -= dt;
                        }
                    } else if (entity.state == 3) {
                        if (entity.animators[0].isFinished()) {
                            entity.animators[0].setAnimation(-1, 1);
                            entity.state = 0;
                            entity.values[3] = 0;
                        }
                    } else if (entity.state == 4) {
                        if (entity.animators[0].isFinished()) {
                            entity.animators[0].setAnimation(-1, 1);
                            entity.state = 0;
                            entity.values[3] = 0;
                        }
                    }
                }
            }
        }

        for (int i = 0; i < 5; i++) {
            if (GameScreen2.cursors[i].target != -1) {
                if (GameScreen2.cursorActive[i]) {
                    if (GameScreen2.cursorTimer[i] > 0) {
                        GameScreen2.cursorTimer[i] -= GameScreen2.deltaTime;
                        GameScreen2.popupPosY[i] -= 80 * GameScreen2.deltaTime / 1000;
                    } else {
                        GameScreen2.cursorActive[i] = false;
                        GameScreen2.cursorTimer[i] = 0;
                        GameScreen2.popupValue[i] = 0;
                    }
                }
            } else {
                GameScreen2.cursorActive[i] = false;
                GameScreen2.cursorTimer[i] = 0;
                GameScreen2.popupValue[i] = 0;
            }
        }
    }

    public static void allocateEnemyArrays(int size) {
        GameScreen2.slotsA = new int[size];
        GameScreen2.slotsB = new int[size];
        GameScreen2.slotsC = new int[size];
        GameScreen2.slotsD = new int[size];
        GameScreen2.slotsE = new int[size];
        GameScreen2.slotsF = new int[size];
        GameScreen2.slotsG = new int[size];
        GameScreen2.slotsH = new int[size];
    }

    public static void clearEnemyArrays() {
        for (int i = 0; i < 5; i++) {
            if (GameScreen2.cursorActive == null) {
                GameScreen2.cursorActive = new boolean[5];
                GameScreen2.cursorTimer = new int[5];
                GameScreen2.popupValue = new int[5];
                GameScreen2.popupPosX = new int[5];
                GameScreen2.popupPosY = new int[5];
            }
            GameScreen2.cursorActive[i] = false;
            GameScreen2.cursorTimer[i] = 0;
            GameScreen2.popupValue[i] = 0;
        }
    }

    public static boolean isSlotFree(int slot, boolean checkPairs) {
        if (GameScreen2.hasExclusions) {
            for (int i = 0; i < GameScreen2.exclusionCount; i++) {
                if (slot == GameScreen2.exclusions[i]) {
                    return false;
                }
            }
        }

        if (checkPairs && (slot == GameScreen2.protectedA || slot == GameScreen2.protectedB || slot == GameScreen2.protectedC)) {
            return false;
        }

        if (GameScreen2.moleSprites[slot].state != 0 || GameScreen2.moleSprites[slot].values[3] < 1200) {
            return false;
        }
        return true;
    }

    // Reads mini-game level `level` (1..10): entry 174 + level of the level pack, 32-bit values. The scalars,
    // then the holes staticSprites and dynamicSprites (x, y, unused, size), the scene pieces (kind, sheet, x, y,
    // frame), the groups of characters (from, to, limit, chance, kind, order, flags) and the wait modes (from,
    // to, mode).
    public static void loadHoles(int level) {
        GameScreen2.openPack("/4");
        byte[] data = GameScreen2.loadEntry(174 + level);
        GameScreen2.closePack();
        int[] v = new int[data.length / 4];
        for (int i = 0; i < v.length; i++) {
            v[i] = GameScreen2.getInt(data, i * 4);
        }
        GameScreen2.timeLimit = v[0];
        GameScreen2.targetScore = v[1];
        GameScreen2.pointsNormal = v[2];
        GameScreen2.pointsBonus = v[3];
        GameScreen2.chanceOfKind = v[4];
        GameScreen2.delayA = v[5];
        GameScreen2.delayB = v[6];
        GameScreen2.delayC = v[7];
        GameScreen2.waitDelay = v[8];
        GameScreen2.minShowTime = v[9];
        GameScreen2.maxShowTime = v[10];
        int p = 11;
        GameScreen2.staticSprites = new int[GameScreen2.staticCount = v[p++]][4];
        for (int i = 0; i < GameScreen2.staticCount; i++, p += 4) {
            System.arraycopy(v, p, GameScreen2.staticSprites[i], 0, 4);
        }
        GameScreen2.dynamicSprites = new int[GameScreen2.dynamicCount = v[p++]][4];
        for (int i = 0; i < GameScreen2.dynamicCount; i++, p += 4) {
            System.arraycopy(v, p, GameScreen2.dynamicSprites[i], 0, 4);
        }
        GameScreen2.hazards = new Sprite[v[p++]];
        for (int i = 0; i < GameScreen2.hazards.length; i++, p += 5) {
            Sprite piece = GameScreen2.hazards[i] = new Sprite();
            piece.kind = v[p];
            piece.spriteIndex = v[p + 1];
            piece.posX = v[p + 2];
            piece.posY = v[p + 3];
            piece.frame = v[p + 4];
        }
        int n = GameScreen2.spawnTotal = v[p++];
        GameScreen2.spawnWindowStart = new int[n];
        GameScreen2.windowEnd = new int[n];
        GameScreen2.spawnLimits = new int[n];
        GameScreen2.spawnCounts = new int[n];
        GameScreen2.spawnChance = new int[n];
        GameScreen2.kinds = new int[n];
        GameScreen2.spawnMode = new int[n];
        GameScreen2.spawnFlags = new int[n];
        for (int i = 0; i < n; i++, p += 7) {
            GameScreen2.spawnWindowStart[i] = v[p];
            GameScreen2.windowEnd[i] = v[p + 1];
            GameScreen2.spawnLimits[i] = v[p + 2];
            GameScreen2.spawnChance[i] = v[p + 3];
            GameScreen2.kinds[i] = v[p + 4];
            GameScreen2.spawnMode[i] = v[p + 5];
            GameScreen2.spawnFlags[i] = v[p + 6];
        }
        n = GameScreen2.phaseCount = v[p++];
        GameScreen2.phaseStarts = new int[n];
        GameScreen2.phaseEnds = new int[n];
        GameScreen2.phaseValues = new int[n];
        for (int i = 0; i < n; i++, p += 3) {
            GameScreen2.phaseStarts[i] = v[p];
            GameScreen2.phaseEnds[i] = v[p + 1];
            GameScreen2.phaseValues[i] = v[p + 2];
        }
        // the intro texts rise from the bottom of the screen to its middle
        GameScreen2.startX = GameScreen2.screenWidth / 2;
        GameScreen2.startY = GameScreen2.screenHeight;
        GameScreen2.targetY = GameScreen2.screenHeight / 2;
    }
}
