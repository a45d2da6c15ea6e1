public final class GameLogic {

    public static void drawEnemies() {
        for (int i = 0; i < GameState.sceneSprites.length; i++) {
            Sprite entity;
            if (GameState.sceneSprites[i] != null && (entity = GameState.sceneSprites[i]).spriteIndex >= 0 && GameState.spriteTable[entity.spriteIndex] != null) {
                Renderer.drawSprite(GameState.spriteTable[entity.spriteIndex], entity.posX, entity.posY, entity.frame, 0);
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
        Renderer.drawSprite(GameState.cursorGraphics, 0, 0, -1);
    }

    public static void handleTouch() {
        MenuInput.pollMenu();

        if (GameState.touchLocked || GameState.timeLeft <= 0) return;

        // Find a visible entity under the touch point
        int slot = -1;
        if (GameState.touchPending) {
            for (int i = 0; i < GameState.entities.length; i++) {
                if (GameState.entities[i] == null || GameState.entities[i].state != 2) continue;

                Sprite entity;
                int[] bounds;
                if ((bounds = (entity = GameState.entities[i]).getBounds()) != null && GameState.touchX >= bounds[0] && GameState.touchX <= bounds[2] && GameState.touchY >= bounds[1] && GameState.touchY <= bounds[3]) {
                    slot = i;
                    break;
                }
            }
        }

        if (slot >= 0) {
            GameState.touchPending = false;
            GameState.menuOpen = false;
            GameState.selectedEntity = slot;

            if (GameState.entities[GameState.selectedEntity].values[2] == 0) {
                GameState.queueSound(21, 1);
            } else if (GameState.entities[GameState.selectedEntity].values[2] == 1) {
                GameState.queueSound(20, 1);
            }

            int[] bounds3 = GameState.entities[slot].getBounds();

            int margin;
            if (GameState.entities[slot].values[4] == 100) {
                margin = 17;
            } else {
                margin = 6;
            }

            if (GameState.touchX > bounds3[0] && GameState.touchX < bounds3[2] && GameState.touchY > bounds3[1] && GameState.touchY < bounds3[3] - margin) {
                GameState.touchLocked = true;

                for (int c = 0; c < 5; c++) {
                    if (GameState.cursors[c].spriteId == -1) {
                        GameState.cursors[c].setTarget(0, 1);
                        GameState.cursors[c].timer = GameState.randomInt(0, 3);
                        GameState.cursors[c].x = GameState.touchX;
                        GameState.cursors[c].y = GameState.touchY;
                        break;
                    }
                }

                GameState.entities[slot].values[0] = 2000;
            } else {
                GameState.touchLocked = false;
                GameState.menuOpen = true;
                GameState.hintX = 0;
                GameState.hintY = 0;
            }
        } else if (GameState.touchPending) {
            GameState.menuOpen = true;
            GameState.touchPending = false;
            GameState.hintX = GameState.touchX;
            GameState.hintY = GameState.touchY;
            if (GameState.hintX > GameConstants.WIDTH - 50) {
                GameState.hintX = GameConstants.WIDTH - 50;
            }
            LevelLoader2.incrementCounter();
            GameState.queueSound(16, 1);
        }
    }

    public static void drawHud() {
        CellState.showCell(9, 0);
        if (GameState.difficulty == 1) {
            LevelLoader.setCell(9, 3, 7, 39);
            GameState.drawFrame(GameState.cursorGraphics, 9, 3, 0, 0);
        } else if (GameState.difficulty == 2 || GameState.difficulty == 3) {
            LevelLoader.setCell(9, 3, 7, 40);
            GameState.drawFrame(GameState.cursorGraphics, 9, 3, 0, 0);
        } else if (GameState.difficulty == 4) {
            LevelLoader.setCell(9, 3, 7, 41);
            GameState.drawFrame(GameState.cursorGraphics, 9, 3, 0, 0);
        } else {
            LevelLoader.setCell(9, 3, 7, 42);
            GameState.drawFrame(GameState.cursorGraphics, 9, 3, 0, 0);
        }

        CellState.showCell(9, 1);
        CellState.showCell(9, 2);

        String scores = GameState.collected + " / " + GameState.totalTargets;
        String time = Integer.toString((GameState.timeLimit - GameState.timeLeft + 999) / 1000);

        GameState.drawFrame(GameState.cursorGraphics, 9, 6, GameLoop4.canShowHint(GameState.currentMode == 6));
        GameState.drawText(GameState.cursorGraphics, scores, 9, 5, 0, 0);
        GameState.drawText(GameState.cursorGraphics, time, 9, 4, 0, 0);
    }

    public static void setCountdown(int seconds) {
        GameState.countdownSet = true;
        GameState.countdown = seconds;
    }

    public static void updateEnemies() {
        if (GameState.entities != null) {
            for (int i = 0; i < GameState.entities.length; i++) {
                if (GameState.entities[i] != null) {
                    Sprite entity = GameState.entities[i];
                    int dt = GameState.deltaTime;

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
                            entity.values[0] = GameState.randomInt(GameState.minShowTime, GameState.maxShowTime);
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
            if (GameState.cursors[i].spriteId != -1) {
                if (GameState.cursorActive[i]) {
                    if (GameState.cursorTimer[i] > 0) {
                        GameState.cursorTimer[i] -= GameState.deltaTime;
                        GameState.cursorX[i] -= 80 * GameState.deltaTime / 1000;
                    } else {
                        clearEnemyArrays();
                    }
                }
            } else {
                GameState.cursorActive[i] = false;
                GameState.cursorTimer[i] = 0;
                GameState.cursorHold[i] = 0;
            }
        }
    }

    public static void allocateEnemyArrays(int size) {
        GameState.slotsA = new int[size];
        GameState.slotsB = new int[size];
        GameState.slotsC = new int[size];
        GameState.slotsD = new int[size];
        GameState.slotsE = new int[size];
        GameState.slotsF = new int[size];
        GameState.slotsG = new int[size];
        GameState.slotsH = new int[size];
    }

    public static void clearEnemyArrays() {
        for (int i = 0; i < 5; i++) {
            if (GameState.cursorActive == null) {
                GameState.cursorActive = new boolean[5];
                GameState.cursorTimer = new int[5];
                GameState.cursorHold = new int[5];
                GameState.cursorDelay = new int[5];
                GameState.cursorX = new int[5];
            }
            GameState.cursorActive[i] = false;
            GameState.cursorTimer[i] = 0;
            GameState.cursorHold[i] = 0;
        }
    }

    public static boolean isSlotFree(int slot, boolean checkPairs) {
        if (GameState.hasExclusions) {
            for (int i = 0; i < GameState.exclusionCount; i++) {
                if (slot == GameState.exclusions[i]) {
                    return false;
                }
            }
        }

        if (checkPairs && (slot == GameState.protectedA || slot == GameState.protectedB || slot == GameState.protectedC)) {
            return false;
        }

        if (GameState.entities[slot].state != 0 || GameState.entities[slot].values[3] < 1200) {
            return false;
        }
        return true;
    }
}
