/**
 * Runs the rounds of a tap-the-popping-character mini-game whose state lives in static fields of
 * GameScreen. loadHoles reads the level's timing, holes, scenery and spawn groups. Each frame,
 * updateMoles moves every character through a cycle of hidden, waiting, rising, shown and sinking
 * states, and ages the score popups, each of which is tied by index to one of five hit effects.
 * handleTouch turns a tap on a shown character into a hit and extends how long it stays shown;
 * isSlotFree reads the idle time that updateMoles builds up. updateMoles indexes the popup arrays
 * with no null check, so they must exist before it runs, and clearScorePopups creates them on its
 * first call.
 */
public final class GameLogic {

    /**
     * Skips null pieces, pieces with a negative sheet index, and pieces whose sheet is not loaded,
     * so scenery drawn from a sheet that has been freed is left out rather than failing.
     */
    public static void drawScenePieces() {
        for (int i = 0; i < GameScreen.scenePieces.length; i++) {
            Sprite entity;
            if (GameScreen.scenePieces[i] != null && (entity = GameScreen.scenePieces[i]).spriteIndex >= 0 && GameScreen.sprites[entity.spriteIndex] != null) {
                Renderer.drawSprite(GameScreen.sprites[entity.spriteIndex], entity.frame, entity.posX, entity.posY, 0);
            }
        }
    }

    /**
     * Sorts the first count rows in place by ascending column 0 by swapping row references. Each
     * time a smaller value turns up, it is swapped into row i at once, so row i holds the minimum
     * when the pass ends; for example, 3,1,2 becomes 1,3,2 and then 1,2,3. The sort is not stable,
     * and count must not exceed data.length.
     */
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

    public static void drawBackBuffer() {
        Renderer.drawImage(GameScreen.graphics, 0, 0, -1);
    }

    /**
     * Hit testing happens in two stages. The first pick uses inclusive bounds. The second is
     * stricter: it uses exclusive edges and raises the bottom edge, so a tap near a character's
     * base plays its sound but still counts as no hit.
     */
    public static void handleTouch() {
        MiniGame.pollPause();

        // No new tap is taken while a hit is still pending or before any round time has passed.
        if (GameScreen.hitPending || GameScreen.elapsed <= 0) return;

        // Find a visible entity under the touch point
        int slot = -1;
        if (GameScreen.pointerHeld) {
            for (int i = 0; i < GameScreen.moleSprites.length; i++) {
                // Only characters in state 2 can be hit, the state in which updateMoles keeps them
                // fully up. The first match in array order wins.
                if (GameScreen.moleSprites[i] == null || GameScreen.moleSprites[i].state != 2) continue;

                Sprite entity;
                int[] bounds;
                if ((bounds = (entity = GameScreen.moleSprites[i]).getBounds()) != null && GameScreen.cursorX >= bounds[0] && GameScreen.cursorX <= bounds[2] && GameScreen.cursorY >= bounds[1] && GameScreen.cursorY <= bounds[3]) {
                    slot = i;
                    break;
                }
            }
        }

        if (slot >= 0) {
            GameScreen.pointerHeld = false;
            GameScreen.showMissText = false;
            GameScreen.hitIndex = slot;

            // The sound depends on the character kind in values[2]: kind 0 plays sound 21 and kind
            // 1 plays sound 20. Any other kind plays nothing.
            if (GameScreen.moleSprites[GameScreen.hitIndex].values[2] == 0) {
                GameScreen.playSound(21, 1);
            } else if (GameScreen.moleSprites[GameScreen.hitIndex].values[2] == 1) {
                GameScreen.playSound(20, 1);
            }

            int[] bounds3 = GameScreen.moleSprites[slot].getBounds();

            // A character whose values[4] is 100 has a larger dead band of 17 pixels at the bottom
            // instead of 6.
            int margin;
            if (GameScreen.moleSprites[slot].values[4] == 100) {
                margin = 17;
            } else {
                margin = 6;
            }

            if (GameScreen.cursorX > bounds3[0] && GameScreen.cursorX < bounds3[2] && GameScreen.cursorY > bounds3[1] && GameScreen.cursorY < bounds3[3] - margin) {
                GameScreen.hitPending = true;

                // Takes the first idle effect of the five, where an animation of -1 means idle. If
                // all five are busy, the hit still counts but shows no effect.
                for (int c = 0; c < 5; c++) {
                    if (GameScreen.hitEffects[c].animation == -1) {
                        GameScreen.hitEffects[c].setAnimation(0, 1);
                        GameScreen.hitEffects[c].timer = GameScreen.randomRange(0, 3);
                        GameScreen.hitEffects[c].x = GameScreen.cursorX;
                        GameScreen.hitEffects[c].y = GameScreen.cursorY;
                        break;
                    }
                }

                // Resets the shown countdown, which updateMoles decreases while the character is
                // in state 2, so a hit character stays up for another 2000 ms.
                GameScreen.moleSprites[slot].values[0] = 2000;
            } else {
                // A tap that passed the loose test but failed the strict one shows the miss text
                // at 0,0 and does not count a miss.
                GameScreen.hitPending = false;
                GameScreen.showMissText = true;
                GameScreen.hintX = 0;
                GameScreen.missTextY = 0;
            }
        } else if (GameScreen.pointerHeld) {
            GameScreen.showMissText = true;
            GameScreen.pointerHeld = false;
            GameScreen.hintX = GameScreen.cursorX;
            GameScreen.missTextY = GameScreen.cursorY;
            if (GameScreen.hintX > GameConstants.WIDTH - 50) {
                GameScreen.hintX = GameConstants.WIDTH - 50;
            }
            LevelLoader.countMiss();
            GameScreen.playSound(16, 1);
        }
    }

    public static void drawHud() {
        CellState.showCell(9, 0);
        // The picture in cell 7 of element 3 depends on the difficulty: 1 uses 39, 2 and 3 use 40,
        // 4 uses 41, and any other value uses 42.
        if (GameScreen.difficulty == 1) {
            LevelLoader.setCell(9, 3, 7, 39);
            GameScreen.drawElement(GameScreen.graphics, 9, 3, 0, 0);
        } else if (GameScreen.difficulty == 2 || GameScreen.difficulty == 3) {
            LevelLoader.setCell(9, 3, 7, 40);
            GameScreen.drawElement(GameScreen.graphics, 9, 3, 0, 0);
        } else if (GameScreen.difficulty == 4) {
            LevelLoader.setCell(9, 3, 7, 41);
            GameScreen.drawElement(GameScreen.graphics, 9, 3, 0, 0);
        } else {
            LevelLoader.setCell(9, 3, 7, 42);
            GameScreen.drawElement(GameScreen.graphics, 9, 3, 0, 0);
        }

        CellState.showCell(9, 1);
        CellState.showCell(9, 2);

        String scores = GameScreen.collected + " / " + GameScreen.targetScore;
        // Remaining milliseconds are rounded up to whole seconds. With timeLimit 60000 and elapsed
        // 58500, (1500 + 999) / 1000 gives 2, and the display shows 0 only once no time is left.
        String time = Integer.toString((GameScreen.timeLimit - GameScreen.elapsed + 999) / 1000);

        GameScreen.drawElement(GameScreen.graphics, 9, 6, LevelScreen.isHighlighted(GameScreen.currentMode == 6));
        GameScreen.drawText(GameScreen.graphics, scores, 9, 5, 0, 0);
        GameScreen.drawText(GameScreen.graphics, time, 9, 4, 0, 0);
    }

    /**
     * Only raises the flag and stores the delay in milliseconds. Whatever reads needsSpawn and
     * cooldown does the spawning.
     */
    public static void scheduleSpawn(int delayMs) {
        GameScreen.needsSpawn = true;
        GameScreen.cooldown = delayMs;
    }

    public static void updateMoles() {
        if (GameScreen.moleSprites != null) {
            for (int i = 0; i < GameScreen.moleSprites.length; i++) {
                if (GameScreen.moleSprites[i] != null) {
                    Sprite entity = GameScreen.moleSprites[i];
                    int dt = GameScreen.deltaTime;

                    // State 0 is hidden. values[3] sums the idle milliseconds that isSlotFree
                    // requires to reach 1200.
                    if (entity.state == 0) {
                        entity.values[3] += dt;
                    } else if (entity.state == 5) {
                        entity.values[3] = 0;
                        if (entity.values[1] <= 0) {
                            entity.values[1] = 0;
                            entity.animators[0].setAnimation(entity.getAnimation(0), 1);
                            entity.state = 1;
                        } else {
                            entity.values[1] -= dt;
                        }
                    } else if (entity.state == 1) {
                        if (entity.animators[0].isFinished()) {
                            // Once the rise animation ends, the shown time is drawn between the
                            // level's minShowTime and maxShowTime, and the looping animation (-1)
                            // plays.
                            entity.values[0] = GameScreen.randomRange(GameScreen.minShowTime, GameScreen.maxShowTime);
                            entity.state = 2;
                            entity.animators[0].setAnimation(entity.getAnimation(3), -1);
                        }
                    } else if (entity.state == 2) {
                        if (entity.values[0] <= 0) {
                            entity.values[0] = 0;
                            entity.state = 3;
                            entity.animators[0].setAnimation(entity.getAnimation(1), 1);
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

        // Popup slot i lives only as long as hit effect i. It rises at 80 pixels per second, by 80
        // * dt / 1000 integer pixels per frame: 4 pixels at dt 50, but 0 when dt is under 13.
        for (int i = 0; i < 5; i++) {
            if (GameScreen.hitEffects[i].animation != -1) {
                if (GameScreen.popupActive[i]) {
                    if (GameScreen.popupTimer[i] > 0) {
                        GameScreen.popupTimer[i] -= GameScreen.deltaTime;
                        GameScreen.popupPosY[i] -= 80 * GameScreen.deltaTime / 1000;
                    } else {
                        GameScreen.popupActive[i] = false;
                        GameScreen.popupTimer[i] = 0;
                        GameScreen.popupValue[i] = 0;
                    }
                }
            } else {
                GameScreen.popupActive[i] = false;
                GameScreen.popupTimer[i] = 0;
                GameScreen.popupValue[i] = 0;
            }
        }
    }

    /**
     * Replaces all eight parallel arrays with new zero-filled arrays of the same size, so earlier
     * contents are lost.
     */
    public static void allocateEnemyArrays(int size) {
        GameScreen.slotsA = new int[size];
        GameScreen.slotsB = new int[size];
        GameScreen.slotsC = new int[size];
        GameScreen.slotsD = new int[size];
        GameScreen.slotsE = new int[size];
        GameScreen.slotsF = new int[size];
        GameScreen.slotsG = new int[size];
        GameScreen.slotsH = new int[size];
    }

    public static void clearScorePopups() {
        for (int i = 0; i < 5; i++) {
            // Only the first pass can find the arrays null. popupPosX and popupPosY are created
            // here but never reset, so they keep their old values between rounds.
            if (GameScreen.popupActive == null) {
                GameScreen.popupActive = new boolean[5];
                GameScreen.popupTimer = new int[5];
                GameScreen.popupValue = new int[5];
                GameScreen.popupPosX = new int[5];
                GameScreen.popupPosY = new int[5];
            }
            GameScreen.popupActive[i] = false;
            GameScreen.popupTimer[i] = 0;
            GameScreen.popupValue[i] = 0;
        }
    }

    /**
     * Expects moleSprites[slot] to be non-null. A slot is free only if it is not in the first
     * exclusionCount exclusions, is not protected when checkPairs is set, and has been hidden for
     * at least 1200 ms.
     */
    public static boolean isSlotFree(int slot, boolean checkPairs) {
        if (GameScreen.hasExclusions) {
            for (int i = 0; i < GameScreen.exclusionCount; i++) {
                if (slot == GameScreen.exclusions[i]) {
                    return false;
                }
            }
        }

        if (checkPairs && (slot == GameScreen.protectedA || slot == GameScreen.protectedB || slot == GameScreen.protectedC)) {
            return false;
        }

        if (GameScreen.moleSprites[slot].state != 0 || GameScreen.moleSprites[slot].values[3] < 1200) {
            return false;
        }
        return true;
    }

    // Reads mini-game level `level` (1..10): entry 174 + level of the level pack, 32-bit values. The scalars,
    // then the holes firstHoles and secondHoles (x, y, unused, size), the scene pieces (kind, sheet, x, y,
    // frame), the groups of characters (from, to, limit, chance, kind, order, flags) and the wait modes (from,
    // to, mode).
    public static void loadHoles(int level) {
        // The pack is closed as soon as the entry's bytes are read, before any parsing.
        GameScreen.openPack("/4");
        byte[] data = GameScreen.loadEntry(174 + level);
        GameScreen.closePack();
        // Any trailing bytes beyond a multiple of four are ignored.
        int[] v = new int[data.length / 4];
        for (int i = 0; i < v.length; i++) {
            v[i] = GameScreen.getInt(data, i * 4);
        }
        GameScreen.timeLimit = v[0];
        GameScreen.targetScore = v[1];
        GameScreen.pointsNormal = v[2];
        GameScreen.pointsOther = v[3];
        GameScreen.otherChance = v[4];
        GameScreen.spawnDelayGone = v[5];
        GameScreen.spawnDelayHit = v[6];
        GameScreen.spawnDelayUp = v[7];
        GameScreen.waitDelay = v[8];
        GameScreen.minShowTime = v[9];
        GameScreen.maxShowTime = v[10];
        // p is a read cursor, so the order of the sections below must match the entry. Each
        // section is a count followed by its records. With three first holes, the count sits at
        // v[11], the records take v[12] to v[23], and the second-hole count is read from v[24].
        int p = 11;
        GameScreen.firstHoles = new int[GameScreen.firstHoleCount = v[p++]][4];
        for (int i = 0; i < GameScreen.firstHoleCount; i++, p += 4) {
            System.arraycopy(v, p, GameScreen.firstHoles[i], 0, 4);
        }
        GameScreen.secondHoles = new int[GameScreen.secondHoleCount = v[p++]][4];
        for (int i = 0; i < GameScreen.secondHoleCount; i++, p += 4) {
            System.arraycopy(v, p, GameScreen.secondHoles[i], 0, 4);
        }
        GameScreen.scenePieces = new Sprite[v[p++]];
        for (int i = 0; i < GameScreen.scenePieces.length; i++, p += 5) {
            Sprite piece = GameScreen.scenePieces[i] = new Sprite();
            piece.kind = v[p];
            piece.spriteIndex = v[p + 1];
            piece.posX = v[p + 2];
            piece.posY = v[p + 3];
            piece.frame = v[p + 4];
        }
        // spawnCounts is allocated but not filled from the data, so each load starts every group's
        // count at zero.
        int n = GameScreen.spawnTotal = v[p++];
        GameScreen.spawnWindowStart = new int[n];
        GameScreen.windowEnd = new int[n];
        GameScreen.spawnLimits = new int[n];
        GameScreen.spawnCounts = new int[n];
        GameScreen.spawnChance = new int[n];
        GameScreen.kinds = new int[n];
        GameScreen.spawnMode = new int[n];
        GameScreen.spawnFlags = new int[n];
        for (int i = 0; i < n; i++, p += 7) {
            GameScreen.spawnWindowStart[i] = v[p];
            GameScreen.windowEnd[i] = v[p + 1];
            GameScreen.spawnLimits[i] = v[p + 2];
            GameScreen.spawnChance[i] = v[p + 3];
            GameScreen.kinds[i] = v[p + 4];
            GameScreen.spawnMode[i] = v[p + 5];
            GameScreen.spawnFlags[i] = v[p + 6];
        }
        // Each wait-mode record has three values: start, end and mode.
        n = GameScreen.phaseCount = v[p++];
        GameScreen.phaseStarts = new int[n];
        GameScreen.phaseEnds = new int[n];
        GameScreen.phaseValues = new int[n];
        for (int i = 0; i < n; i++, p += 3) {
            GameScreen.phaseStarts[i] = v[p];
            GameScreen.phaseEnds[i] = v[p + 1];
            GameScreen.phaseValues[i] = v[p + 2];
        }
        // the intro texts rise from the bottom of the screen to its middle
        GameScreen.introTextX = GameScreen.screenWidth / 2;
        GameScreen.introTextStartY = GameScreen.screenHeight;
        GameScreen.targetY = GameScreen.screenHeight / 2;
    }
}
