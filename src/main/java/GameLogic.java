public final class GameLogic {

    public static void drawEnemies() {
        for (int i = 0; i < GameScreen2.sceneSprites.length; i++) {
            Sprite entity;
            if (GameScreen2.sceneSprites[i] != null && (entity = GameScreen2.sceneSprites[i]).spriteIndex >= 0 && GameScreen2.spriteTable[entity.spriteIndex] != null) {
                Renderer.drawSprite(GameScreen2.spriteTable[entity.spriteIndex], entity.posX, entity.posY, entity.frame, 0);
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
        Renderer.drawSprite(GameScreen2.cursorGraphics, 0, 0, -1);
    }

    public static void handleTouch() {
        GameLoop2.pollUnits();

        if (GameScreen2.touchLocked || GameScreen2.timeLeft <= 0) return;

        // Find a visible entity under the touch point
        int slot = -1;
        if (GameScreen2.touchPending) {
            for (int i = 0; i < GameScreen2.entities.length; i++) {
                if (GameScreen2.entities[i] == null || GameScreen2.entities[i].state != 2) continue;

                Sprite entity;
                int[] bounds;
                if ((bounds = (entity = GameScreen2.entities[i]).getBounds()) != null && GameScreen2.touchX >= bounds[0] && GameScreen2.touchX <= bounds[2] && GameScreen2.touchY >= bounds[1] && GameScreen2.touchY <= bounds[3]) {
                    slot = i;
                    break;
                }
            }
        }

        if (slot >= 0) {
            GameScreen2.touchPending = false;
            GameScreen2.menuOpen = false;
            GameScreen2.selectedEntity = slot;

            if (GameScreen2.entities[GameScreen2.selectedEntity].values[2] == 0) {
                GameScreen2.queueSound(21, 1);
            } else if (GameScreen2.entities[GameScreen2.selectedEntity].values[2] == 1) {
                GameScreen2.queueSound(20, 1);
            }

            int[] bounds3 = GameScreen2.entities[slot].getBounds();

            int margin;
            if (GameScreen2.entities[slot].values[4] == 100) {
                margin = 17;
            } else {
                margin = 6;
            }

            if (GameScreen2.touchX > bounds3[0] && GameScreen2.touchX < bounds3[2] && GameScreen2.touchY > bounds3[1] && GameScreen2.touchY < bounds3[3] - margin) {
                GameScreen2.touchLocked = true;

                for (int c = 0; c < 5; c++) {
                    if (GameScreen2.cursors[c].spriteId == -1) {
                        GameScreen2.cursors[c].setTarget(0, 1);
                        GameScreen2.cursors[c].timer = GameScreen2.randomInt(0, 3);
                        GameScreen2.cursors[c].x = GameScreen2.touchX;
                        GameScreen2.cursors[c].y = GameScreen2.touchY;
                        break;
                    }
                }

                GameScreen2.entities[slot].values[0] = 2000;
            } else {
                GameScreen2.touchLocked = false;
                GameScreen2.menuOpen = true;
                GameScreen2.hintX = 0;
                GameScreen2.hintY = 0;
            }
        } else if (GameScreen2.touchPending) {
            GameScreen2.menuOpen = true;
            GameScreen2.touchPending = false;
            GameScreen2.hintX = GameScreen2.touchX;
            GameScreen2.hintY = GameScreen2.touchY;
            if (GameScreen2.hintX > GameConstants.WIDTH - 50) {
                GameScreen2.hintX = GameConstants.WIDTH - 50;
            }
            LevelLoader2.incrementCounter();
            GameScreen2.queueSound(16, 1);
        }
    }

    public static void drawHud() {
        CellState.showCell(9, 0);
        if (GameScreen2.difficulty == 1) {
            LevelLoader.setCell(9, 3, 7, 39);
            GameScreen2.drawFrame(GameScreen2.cursorGraphics, 9, 3, 0, 0);
        } else if (GameScreen2.difficulty == 2 || GameScreen2.difficulty == 3) {
            LevelLoader.setCell(9, 3, 7, 40);
            GameScreen2.drawFrame(GameScreen2.cursorGraphics, 9, 3, 0, 0);
        } else if (GameScreen2.difficulty == 4) {
            LevelLoader.setCell(9, 3, 7, 41);
            GameScreen2.drawFrame(GameScreen2.cursorGraphics, 9, 3, 0, 0);
        } else {
            LevelLoader.setCell(9, 3, 7, 42);
            GameScreen2.drawFrame(GameScreen2.cursorGraphics, 9, 3, 0, 0);
        }

        CellState.showCell(9, 1);
        CellState.showCell(9, 2);

        String scores = GameScreen2.collected + " / " + GameScreen2.totalTargets;
        String time = Integer.toString((GameScreen2.timeLimit - GameScreen2.timeLeft + 999) / 1000);

        GameScreen2.drawFrame(GameScreen2.cursorGraphics, 9, 6, GameLoop4.canShowHint(GameScreen2.currentMode == 6));
        GameScreen2.drawText(GameScreen2.cursorGraphics, scores, 9, 5, 0, 0);
        GameScreen2.drawText(GameScreen2.cursorGraphics, time, 9, 4, 0, 0);
    }

    public static void setCountdown(int seconds) {
        GameScreen2.countdownSet = true;
        GameScreen2.countdown = seconds;
    }

    public static void updateEnemies() {
        if (GameScreen2.entities != null) {
            for (int i = 0; i < GameScreen2.entities.length; i++) {
                if (GameScreen2.entities[i] != null) {
                    Sprite entity = GameScreen2.entities[i];
                    int dt = GameScreen2.deltaTime;

                    if (entity.state == 0) {
                        entity.values[3] += dt;
                    } else if (entity.state == 5) {
                        entity.values[3] = 0;
                        if (entity.values[1] <= 0) {
                            entity.values[1] = 0;
                            entity.animators[0].setTarget(entity.getAnimFrame(0), 1);
                            entity.state = 1;
                        } else {
                            entity.values[1] -= dt;
                        }
                    } else if (entity.state == 1) {
                        if (entity.animators[0].isAnimationDone()) {
                            entity.values[0] = GameScreen2.randomInt(GameScreen2.minShowTime, GameScreen2.maxShowTime);
                            entity.state = 2;
                            entity.animators[0].setTarget(entity.getAnimFrame(3), -1);
                        }
                    } else if (entity.state == 2) {
                        if (entity.values[0] <= 0) {
                            entity.values[0] = 0;
                            entity.state = 3;
                            entity.animators[0].setTarget(entity.getAnimFrame(1), 1);
                        } else {
                            entity.values[0] -= dt;
                        }
                    } else if (entity.state == 3) {
                        if (entity.animators[0].isAnimationDone()) {
                            entity.animators[0].setTarget(-1, 1);
                            entity.state = 0;
                            entity.values[3] = 0;
                        }
                    } else if (entity.state == 4) {
                        if (entity.animators[0].isAnimationDone()) {
                            entity.animators[0].setTarget(-1, 1);
                            entity.state = 0;
                            entity.values[3] = 0;
                        }
                    }
                }
            }
        }

        for (int i = 0; i < 5; i++) {
            if (GameScreen2.cursors[i].spriteId != -1) {
                if (GameScreen2.cursorActive[i]) {
                    if (GameScreen2.cursorTimer[i] > 0) {
                        GameScreen2.cursorTimer[i] -= GameScreen2.deltaTime;
                        GameScreen2.cursorX[i] -= 80 * GameScreen2.deltaTime / 1000;
                    } else {
                        clearEnemyArrays();
                    }
                }
            } else {
                GameScreen2.cursorActive[i] = false;
                GameScreen2.cursorTimer[i] = 0;
                GameScreen2.cursorHold[i] = 0;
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
                GameScreen2.cursorHold = new int[5];
                GameScreen2.cursorDelay = new int[5];
                GameScreen2.cursorX = new int[5];
            }
            GameScreen2.cursorActive[i] = false;
            GameScreen2.cursorTimer[i] = 0;
            GameScreen2.cursorHold[i] = 0;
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

        if (GameScreen2.entities[slot].state != 0 || GameScreen2.entities[slot].values[3] < 1200) {
            return false;
        }
        return true;
    }
}
