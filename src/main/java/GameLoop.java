import java.util.Vector;

public final class GameLoop {

    public static boolean isAnyFlagSet() {
        if (GameScreen2.unlockFlags != null) {
            for (int i = 0; i < GameScreen2.unlockFlags.length; i++) {
                if (GameScreen2.unlockFlags[i])
                    return true;
            }
        }
        return false;
    }

    public static void handleKeys() {
        if (GameScreen2.menuPage == 4) {
            GameScreen2.updateElementAnimation(14, 49);
            GameScreen2.updateElementAnimation(14, 50);
        }
        if (!LevelScreen.isFrameHeld()) {
            if (GameScreen2.selection == 61 || GameScreen2.selection == 62 || GameScreen2.selection == 64
                    || GameScreen2.selectedItem == 61 || GameScreen2.selectedItem == 62 || GameScreen2.selectedItem == 64) {
                LevelScreen.setFrameLock();
                GameScreen2.playSound(9, 1);
                return;
            }
        } else {
            LevelScreen.tickFrameLock();
            GameScreen2.idleCount = 0;
            if (LevelScreen.isFrameFree()) {
                LevelScreen.clearFrameLock();
                if (GameScreen2.selection == 64 || GameScreen2.selectedItem == 64) {
                    if (GameScreen2.state == 5) {
                        GameScreen2.menuX = 0;
                        GameScreen2.menuY = 0;
                        GameScreen2.moveDir = -1;
                        GameScreen2.cursorX = 3;
                        GameScreen2.cursorY = 3;
                        enterMode(1);
                    } else {
                        if (GameScreen2.locked) {
                            GameScreen2.selectedItem = 33;
                        } else {
                            GameScreen2.selectedItem = 0;
                        }
                        GameScreen2.menuX = 0;
                        GameScreen2.cursorX = 3;
                        GameScreen2.cursorY = 3;
                        GameScreen2.menuState = 1;
                        Renderer.drawImage(GameScreen2.drawGraphics, 0, 0, 0);
                    }
                } else if (GameScreen2.selection == 61 || GameScreen2.selectedItem == 61) {
                    GameScreen2.menuPage = (GameScreen2.menuPage + 1) % 7;
                } else if (GameScreen2.selection == 62 || GameScreen2.selectedItem == 62) {
                    GameScreen2.menuPage = (GameScreen2.menuPage + 7 - 1) % 7;
                }
                if (GameScreen2.selection == 64) {
                    GameScreen2.selection = -1;
                    return;
                }
                if (GameScreen2.state == 5) {
                    GameScreen2.selection = -1;
                    return;
                }
                if (GameScreen2.menuState == 4)
                    GameScreen2.selectedItem = -1;
            }
        }
    }

    public static int getCompletionPercent() {
        if (GameScreen2.cellFlags == null)
            return 0;
        int total = 0;
        int done = 0;
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                total++;
                if (GameScreen2.cellFlags[i][j])
                    done++;
            }
        }
        if (total <= 0)
            return 0;
        return done * 100 / total;
    }

    public static void drawStageMenu() {
        CellState.showCell(14, 0);
        if (GameScreen2.menuPage == 0) {
            CellState.repaintCell(14, 1);
            CellState.repaintCell(14, 2);
            CellState.repaintCell(14, 3);
            CellState.repaintCell(14, 4);
        } else if (GameScreen2.menuPage == 1) {
            CellState.repaintCell(14, 10);
            CellState.repaintCell(14, 13);
            CellState.repaintCell(14, 14);
        } else if (GameScreen2.menuPage == 2) {
            CellState.repaintCell(14, 17);
            CellState.repaintCell(14, 10);
            CellState.repaintCell(14, 20);
            CellState.repaintCell(14, 23);
            CellState.showCell(14, 15);
            CellState.showCell(14, 16);
            CellState.showCell(14, 18);
            CellState.showCell(14, 19);
            CellState.showCell(14, 21);
            CellState.showCell(14, 22);
            CellState.showCell(14, 24);
            CellState.showCell(14, 25);
            CellState.showCell(14, 26);
            CellState.showCell(14, 27);
            CellState.showCell(14, 28);
        } else if (GameScreen2.menuPage == 3) {
            CellState.showCell(14, 36);
            CellState.showCell(14, 37);
            CellState.showCell(14, 38);
            CellState.showCell(14, 39);
            CellState.showCell(14, 40);
            CellState.showCell(14, 41);
            CellState.repaintCell(14, 29);
            CellState.repaintCell(14, 30);
            CellState.repaintCell(14, 31);
        } else if (GameScreen2.menuPage == 4) {
            CellState.repaintCell(14, 44);
            CellState.showCell(14, 49);
            CellState.showCell(14, 50);
            CellState.repaintCell(14, 47);
            CellState.repaintCell(14, 48);
        } else if (GameScreen2.menuPage == 5) {
            CellState.repaintCell(14, 44);
            CellState.showCell(14, 51);
            CellState.showCell(14, 52);
            CellState.showCell(14, 56);
            CellState.showCell(14, 54);
            CellState.repaintCell(14, 55);
            CellState.repaintCell(14, 53);
        } else if (GameScreen2.menuPage == 6) {
            CellState.showCell(14, 58);
            CellState.showCell(14, 60);
            CellState.repaintCell(14, 59);
        }
        if (GameScreen2.state == 5) {
            GameScreen2.drawElement(GameScreen2.drawGraphics, 14, 64, GameScreen2.selection == 64);
        } else {
            GameScreen2.drawElement(GameScreen2.drawGraphics, 14, 64, GameScreen2.selectedItem == 64);
        }
        if (GameScreen2.state == 5) {
            GameScreen2.drawElement(GameScreen2.drawGraphics, 14, 61, GameScreen2.selection == 61);
            GameScreen2.drawElement(GameScreen2.drawGraphics, 14, 62, GameScreen2.selection == 62);
        } else {
            GameScreen2.drawElement(GameScreen2.drawGraphics, 14, 61, GameScreen2.selectedItem == 61);
            GameScreen2.drawElement(GameScreen2.drawGraphics, 14, 62, GameScreen2.selectedItem == 62);
        }
        String pageLabel = (new StringBuffer()).append(GameScreen2.menuPage + 1).append("/").append(7).toString();
        GameScreen2.drawText(GameScreen2.drawGraphics, pageLabel, 14, 63);
    }

    public static boolean isSlotActive(int i) {
        if (GameScreen2.stageState == 0) {
            if (GameScreen2.unlockFlags[i] && !GameScreen2.bonusFlags[i])
                return true;
        } else {
            return GameScreen2.unlockFlags[i];
        }
        return false;
    }

    public static void onStateUpdate(int action) {
        if (action == 0) {
            GameScreen2.saveNeeded = false;
            GameScreen2.focusPlayer = true;
            GameScreen2.camDx = 0;
            GameScreen2.camDy = 0;
            GameScreen2.paused = false;
            LevelScreen.clearFrameLock();
            GameScreen2.selectedItem = -1;
            GameScreen2.prevKey = -1;
            if (!GameScreen2.hasPrimary && !GameScreen2.isBonus && !GameScreen2.hasSecret && !GameScreen2.locked)
                LevelLoader.saveRecord(2);
            LevelLoader.resetLevelState();
            Sprite spawnMarker;
            if ((spawnMarker = SpriteLookup.findSprite(GameScreen2.spriteIndex, 28)) != null) {
                LevelScreen.setCameraPosition(spawnMarker.x - GameConstants.HALF_WIDTH,
                        spawnMarker.y - GameConstants.HALF_HEIGHT);
            } else {
                LevelScreen.setCameraPosition(0, 0);
            }
            GameScreen2.quitRequested = false;
            PauseMenu.allocBuffers();
            GameScreen2.screenId = 0;
            GameScreen2.subPhaseA = 0;
            GameScreen2.hasUnlock = false;
            int specialMode = GameScreen2.levelType == 11 ? 1 : 0;
            int isUnlocked = !GameScreen2.locked
                    && (GameScreen2.worldIndex < 0 || GameScreen2.levelIndex < 0
                            || !GameScreen2.completed[GameScreen2.worldIndex][GameScreen2.levelIndex])
                            ? 0
                            : 1;
            if (specialMode != 0) {
                if (isUnlocked != 0) {
                    try {
                        Sprite orbSprite;
                        if ((orbSprite = SpriteLookup.findSpriteByType(GameScreen2.bullets, 3)) != null)
                            GameScreen2.bullets.removeElement(orbSprite);
                        if ((orbSprite = SpriteLookup.findSpriteByType(GameScreen2.enemies, 3)) != null)
                            GameScreen2.enemies.removeElement(orbSprite);
                        Sprite rootSprite = SpriteLookup.find(GameScreen2.slotTable,
                                GameScreen2.saveSlot.attrs[2]);
                        Sprite headSprite = SpriteLookup.findSprite(GameScreen2.spriteIndex, 26);
                        int left = (SpriteLookup.find(GameScreen2.spriteIndex, rootSprite.attrs[0])).attrs[2];
                        rootSprite.attrs[0] = left;
                        if (headSprite != null)
                            rootSprite.attrs[0] = headSprite.id;
                        int right = (SpriteLookup.find(GameScreen2.spriteIndex, left)).attrs[2];
                        SpriteLookup.find(GameScreen2.spriteIndex, right).attrs[2] = -1;
                        int root2 = SpriteLookup.find(GameScreen2.slotTable, GameScreen2.saveSlot.attrs[3]).attrs[0];
                        int ownerId = (SpriteLookup.find(GameScreen2.spriteIndex, root2)).attrs[2];
                        SpriteLookup.find(GameScreen2.spriteIndex, ownerId).attrs[2] = -1;
                    } catch (Exception e) {
                    }
                } else {
                    GameScreen2.hasUnlock = true;
                }
            }
            Puzzle.tickAll();
            Puzzle.selectEntity(
                    SpriteLookup.find(GameScreen2.slotTable, GameScreen2.saveSlot.attrs[14]));
            GameScreen2.stage = null;
            GameScreen2.hasSavedPlayer = false;
            GameScreen2.savedPlayer = null;
            GameScreen2.selectActive = false;
            GameScreen2.selectHold = false;
            GameScreen2.frozen = false;
            GameScreen2.playSuspended = false;
            GameScreen2.holdMode = false;
            GameScreen2.holdTimer = 0;
            GameScreen2.fadeValue = 0;
            GameScreen2.holdBase = -115;
            GameScreen2.holdLimit = -230;
            GameScreen2.holdTarget = GameScreen2.holdBase;
            GameScreen2.subPhase = 0;
            if (GameScreen2.levelType == 11) {
                GameScreen2.pendingRenderer = new Renderer();
                GameScreen2.pendingRenderer.setSprite(GameScreen2.sprites[36]);
                GameScreen2.pendingRenderer.setAnimation(0, -1);
                GameScreen2.pendingRenderer.x = GameScreen2.tileData[6][37][2];
                GameScreen2.pendingRenderer.y = GameScreen2.tileData[6][37][3];
            }
            GameScreen2.renderer = new Renderer();
            GameScreen2.renderer.setSprite(GameScreen2.sprites[36]);
            GameScreen2.renderer.setAnimation(0, -1);
            GameScreen2.renderer.x = GameScreen2.tileData[6][37][2];
            GameScreen2.renderer.y = GameScreen2.tileData[6][37][3];
            int returnState;
            if (GameScreen2.locked) {
                returnState = GameSaveManager.mapKeyCode(GameScreen2.quickPlayWorld);
            } else {
                returnState = GameSaveManager.mapKeyCode(GameScreen2.worldIndex);
            }
            GameScreen2.playSound(returnState, 1);
            LevelLoader.restoreLayer(13);
            GameScreen2.bonusTimer = 0;
            GameScreen2.saveNeeded = false;
            if (!GameScreen2.isBonus && !GameScreen2.hasUnlock && !GameScreen2.locked
                    && !GameScreen2.completed[GameScreen2.worldIndex][GameScreen2.levelIndex]) {
                GameScreen2.completed[GameScreen2.worldIndex][GameScreen2.levelIndex] = true;
                GameScreen2.saveNeeded = true;
            }
            if (GameScreen2.levelType == 11) {
                Sprite playerSprite;
                GameScreen2.viewX = (playerSprite = (Sprite) GameScreen2.entities.elementAt(0)).x
                        - GameScreen2.cameraX;
                GameScreen2.viewY = playerSprite.y - GameScreen2.cameraY;
            } else {
                GameScreen2.viewX = GameScreen2.screenWidth / 2;
                GameScreen2.viewY = GameScreen2.screenHeight / 2;
            }
            GameScreen2.hintSprite = null;
            System.gc();
            return;
        }
        if (action == 1) {
            if (GameScreen2.musicEnabled && !GameScreen2.quitRequested && !GameScreen2.isQuitting
                    && !GameSaveManager.checkStateSafely()) {
                if (GameScreen2.locked) {
                    GameScreen2.playSound(
                            GameSaveManager.mapKeyCode(GameScreen2.quickPlayWorld), 1);
                } else {
                    GameScreen2.playSound(
                            GameSaveManager.mapKeyCode(GameScreen2.worldIndex), 1);
                }
            }
            if (GameScreen2.quitRequested) {
                PauseMenu.updateState();
                if (GameScreen2.quitRequested)
                    return;
            }
            int pressed = -1;
            if (!LevelScreen.isFrameHeld()) {
                pressed = GameScreen2.getPressedKey();
            }
            GameScreen2.moveDir = -1;
            switch (pressed) {
            case 18:
                GameScreen2.moveDir = 0;
                break;
            case 19:
                GameScreen2.moveDir = 1;
                break;
            case 5:
            case 11:
                GameScreen2.moveDir = 2;
                break;
            case 6:
                if (GameScreen2.screenId != 8 && GameScreen2.screenId != 15)
                    GameScreen2.moveDir = 7;
                break;
            default:
                break;
            }
            keyInput: {
                if (!LevelScreen.isFrameHeld()) {
                    GameScreen2.pendingAction = -1;
                    if (GameScreen2.moveDir != -1) {
                        if (!GameScreen2.selectActive) {
                            if ((GameScreen2.screenId != 1 || GameScreen2.hasUnlock
                                    && GameScreen2.subPhaseB == 2055) && GameScreen2.screenId == 0 && GameScreen2.holdMode
                                    && GameScreen2.moveDir == 1 && GameScreen2.hintSprite == null) {
                                GameScreen2.pendingAction = 0;
                            }
                            if ((GameScreen2.screenId != 1 || GameScreen2.hasUnlock
                                    && GameScreen2.subPhaseB == 2055) && !GameScreen2.holdMode
                                    && GameScreen2.screenId == 0 && GameScreen2.moveDir == 1
                                    && GameScreen2.hintSprite == null) {
                                GameScreen2.pendingAction = 4;
                            }
                        }
                        if (GameScreen2.moveDir == 0) {
                            if (GameScreen2.screenId != 7 && GameScreen2.screenId != 10 && GameScreen2.screenId != 14
                                    && GameScreen2.screenId != 10) {
                                GameScreen2.prevKey = GameScreen2.selectedItem;
                                GameScreen2.pendingAction = 20;
                            }
                        }
                        if (GameScreen2.bonusCount > 0 && GameScreen2.moveDir == 7)
                            GameScreen2.pendingAction = 2;
                    }
                    if (GameScreen2.pendingAction != -1 && GameScreen2.moveDir != -1
                            && GameScreen2.screenId != 17 && GameScreen2.screenId != 18 && GameScreen2.screenId != 10) {
                        LevelScreen.setFrameLock();
                        if (GameScreen2.pendingAction != 0 && GameScreen2.pendingAction != 4) {
                            if (GameScreen2.pendingAction == 2
                                    && (GameScreen2.subPhase == 1 || GameScreen2.subPhase == 3 || GameScreen2.subPhase == 5)) {
                                GameScreen2.playSound(16, 1);
                            } else if (GameScreen2.screenId == 0) {
                                GameScreen2.playSound(9, 1);
                            }
                        }
                    }
                } else {
                    if (GameScreen2.paused)
                        break keyInput;
                    LevelScreen.tickFrameLock();
                    if (LevelScreen.isFrameFree()) {
                        LevelScreen.clearFrameLock();
                        switch (GameScreen2.pendingAction) {
                        case 0:
                            if (GameScreen2.screenId != 1
                                    || GameScreen2.hasUnlock && GameScreen2.subPhaseB == 2055) {
                                GameScreen2.selectActive = true;
                                GameScreen2.selectHold = false;
                                GameScreen2.holdMode = false;
                                GameScreen2.holdTimer = 0;
                                GameScreen2.holdTarget = 0;
                                if (GameScreen2.hasUnlock && GameScreen2.subPhaseB == 2055) {
                                    Puzzle.updateStage();
                                }
                            }
                            break;
                        case 2:
                            if (GameScreen2.bonusCount > 0 && GameScreen2.subPhase != 1 && GameScreen2.subPhase != 3
                                    && GameScreen2.subPhase != 5 && GameScreen2.screenId != 14 && GameScreen2.screenId != 13
                                    && GameScreen2.screenId != 12 && GameScreen2.screenId != 10 && GameScreen2.screenId != 11
                                    && GameScreen2.screenId != 16 && GameScreen2.screenId != 15 && GameScreen2.screenId != 17
                                    && GameScreen2.screenId != 18 && GameScreen2.screenId != 3 && GameScreen2.screenId != 8
                                    && !GameScreen2.hasUnlock && GameScreen2.screenId != 1) {
                                GameScreen2.selectedItem = 30;
                                LevelScreen.setGameState(15);
                            }
                            break;
                        case 4:
                            if (GameScreen2.screenId != 1
                                    || GameScreen2.hasUnlock && GameScreen2.subPhaseB == 2055) {
                                GameScreen2.selectActive = true;
                                GameScreen2.selectHold = true;
                                GameScreen2.holdMode = true;
                                GameScreen2.holdTimer = 0;
                                GameScreen2.holdTarget = 0;
                                if (GameScreen2.hasUnlock && GameScreen2.subPhaseB == 2055) {
                                    Puzzle.updateStage();
                                }
                            }
                            break;
                        case 20:
                            if (GameScreen2.screenId != 14 && GameScreen2.screenId != 10)
                                GameFlow.checkTransition();
                            break;
                        default:
                            break;
                        }
                        GameScreen2.pendingAction = -1;
                    }
                }
                if (GameScreen2.selectActive) {
                    GameScreen2.holdTimer += GameScreen2.deltaTime;
                    GameScreen2.holdTarget = GameScreen2.holdTimer * GameScreen2.holdLimit / 1000;
                    if (GameScreen2.holdTarget <= GameScreen2.holdBase) {
                        GameScreen2.selectActive = false;
                        GameScreen2.holdTimer = 0;
                        GameScreen2.holdTarget = GameScreen2.holdBase;
                    }
                }
            }
            Puzzle.processTriggers();
            switch (GameScreen2.screenId) {
            case 0:
                if (GameScreen2.levelType != 11 || !GameScreen2.hasUnlock
                        || SpriteLookup.find(GameScreen2.slotTable, GameScreen2.saveSlot.attrs[2]) != GameScreen2.player) {
                    int maxX = GameScreen2.mapWidth - GameScreen2.screenWidth;
                    int maxY = GameScreen2.mapHeight - GameScreen2.screenHeight;
                    boolean boosted = false;
                    if (GameScreen2.getHeldKey() != -1 && !GameScreen2.frozen) {
                        if (!GameScreen2.isKeyHeld(17) && !GameScreen2.isKeyHeld(5)
                                && !GameScreen2.isKeyHeld(11) && !GameScreen2.isKeyHeld(18)
                                && !GameScreen2.isKeyHeld(19) && !GameScreen2.isKeyHeld(6)
                                && !GameScreen2.isKeyHeld(16)) {
                            pressed = GameScreen2.getHeldKey();
                            if ((GameScreen2.scrollSpeed += 2) >= 20)
                                GameScreen2.scrollSpeed = 20;
                            boosted = true;
                        }
                    } else {
                        GameScreen2.scrollSpeed = 2;
                    }
                    int spriteW = GameScreen2.sprites[34].getWidth(29);
                    int spriteH = GameScreen2.sprites[34].getHeight(29);
                    if (GameScreen2.state == 9 && !GameScreen2.frozen) {
                        int stepX = GameScreen2.scrollSpeed;
                        int stepY = GameScreen2.scrollSpeed;
                        if (boosted) {
                            stepX = GameConstants.HALF_WIDTH - GameScreen2.viewX;
                            stepY = GameConstants.HALF_HEIGHT - GameScreen2.viewY;
                            GameScreen2.scrollSpeed = 7;
                        }
                        switch (pressed) {
                        case 1:
                        case 8:
                            if (GameScreen2.viewY < GameScreen2.edgeY && GameScreen2.cameraY != 0) {
                                GameScreen2.scrollDirty = 1;
                                GameScreen2.viewY = GameConstants.HALF_HEIGHT;
                                LevelScreen.setCameraPosition(GameScreen2.cameraX, GameScreen2.cameraY - stepY);
                            } else if (GameScreen2.cameraY != 0
                                    || GameScreen2.viewY - spriteH / 2 >= 0) {
                                if ((GameScreen2.viewY -= GameScreen2.scrollSpeed) <= 0)
                                    GameScreen2.viewY = 0;
                            }
                            break;
                        case 2:
                        case 14:
                            if (GameScreen2.viewY >= 320 - GameScreen2.edgeY
                                    && GameScreen2.cameraY != maxY) {
                                GameScreen2.scrollDirty = 1;
                                GameScreen2.viewY = GameConstants.HALF_HEIGHT;
                                LevelScreen.setCameraPosition(GameScreen2.cameraX, GameScreen2.cameraY + (1 - stepY));
                            } else if (GameScreen2.cameraY != maxY
                                    || GameScreen2.viewY + spriteH < GameConstants.HEIGHT) {
                                if ((GameScreen2.viewY += GameScreen2.scrollSpeed) >= GameConstants.HEIGHT - (spriteH << 1) + 5)
                                    GameScreen2.viewY = GameConstants.HEIGHT - (spriteH << 1) + 5;
                            }
                            break;
                        case 3:
                        case 10:
                            if (GameScreen2.viewX < GameScreen2.edgeX && GameScreen2.cameraX != 0) {
                                GameScreen2.scrollDirty = 1;
                                GameScreen2.viewX = GameConstants.HALF_WIDTH;
                                LevelScreen.setCameraPosition(GameScreen2.cameraX - stepX, GameScreen2.cameraY);
                            } else if (GameScreen2.cameraX != 0 || GameScreen2.viewX >= 0) {
                                if ((GameScreen2.viewX -= GameScreen2.scrollSpeed) <= -spriteW / 3)
                                    GameScreen2.viewX = -spriteW / 3;
                            }
                            break;
                        case 4:
                        case 12:
                            if (GameScreen2.viewX >= 240 - GameScreen2.edgeX
                                    && GameScreen2.cameraX != maxX) {
                                GameScreen2.scrollDirty = 1;
                                GameScreen2.viewX = GameConstants.HALF_WIDTH;
                                LevelScreen.setCameraPosition(GameScreen2.cameraX + (1 - stepX), GameScreen2.cameraY);
                            } else if (GameScreen2.cameraX != maxX
                                    || GameScreen2.viewX + spriteW < GameConstants.WIDTH) {
                                if ((GameScreen2.viewX += GameScreen2.scrollSpeed) >= GameConstants.WIDTH - (spriteW << 1) + 5)
                                    GameScreen2.viewX = GameConstants.WIDTH - (spriteW << 1) + 5;
                            }
                            break;
                        case 7:
                            if ((GameScreen2.viewY < GameScreen2.edgeY && GameScreen2.cameraY != 0)
                                    || (GameScreen2.viewX < GameScreen2.edgeX
                                            && GameScreen2.cameraX != 0)) {
                                GameScreen2.viewX = GameConstants.HALF_WIDTH;
                                GameScreen2.viewY = GameConstants.HALF_HEIGHT;
                                LevelScreen.setCameraPosition(GameScreen2.cameraX - stepX, GameScreen2.cameraY - stepY);
                            } else if ((GameScreen2.cameraY == 0
                                    && GameScreen2.viewY - spriteH / 2 < 0)
                                    || (GameScreen2.cameraX == 0
                                            && GameScreen2.viewX - spriteW / 2 < 0)) {
                                // at the top-left map corner only the view moves
                                if (GameScreen2.cameraX == 0 && GameScreen2.cameraY == 0) {
                                    if (GameScreen2.viewX != -spriteW / 3 && GameScreen2.viewY != 0) {
                                        GameScreen2.viewY -= GameScreen2.scrollSpeed;
                                        GameScreen2.viewX -= GameScreen2.scrollSpeed;
                                        if (GameScreen2.viewY <= 0)
                                            GameScreen2.viewY = 0;
                                        if (GameScreen2.viewX <= -spriteW / 3)
                                            GameScreen2.viewX = -spriteW / 3;
                                    } else if (GameScreen2.viewX == -spriteW / 3
                                            && GameScreen2.viewY != 0) {
                                        if ((GameScreen2.viewY -= GameScreen2.scrollSpeed) <= 0)
                                            GameScreen2.viewY = 0;
                                    } else if (GameScreen2.viewX != -spriteW / 3
                                            && GameScreen2.viewY == 0) {
                                        if ((GameScreen2.viewX -= GameScreen2.scrollSpeed) <= -spriteW / 3)
                                            GameScreen2.viewX = -spriteW / 3;
                                    }
                                }
                            } else {
                                GameScreen2.viewY -= GameScreen2.scrollSpeed;
                                GameScreen2.viewX -= GameScreen2.scrollSpeed;
                                if (GameScreen2.viewY <= 0)
                                    GameScreen2.viewY = 0;
                                if (GameScreen2.viewX <= -spriteW / 3)
                                    GameScreen2.viewX = -spriteW / 3;
                            }
                            break;
                        case 9:
                            if ((GameScreen2.viewY <= GameScreen2.edgeY && GameScreen2.cameraY != 0)
                                    || (GameScreen2.viewX >= 240 - GameScreen2.edgeX
                                            && GameScreen2.cameraX != maxX)) {
                                GameScreen2.scrollDirty = 1;
                                GameScreen2.viewX = GameConstants.HALF_WIDTH;
                                GameScreen2.viewY = GameConstants.HALF_HEIGHT;
                                LevelScreen.setCameraPosition(GameScreen2.cameraX + (1 - stepX), GameScreen2.cameraY - stepY);
                            } else if ((GameScreen2.cameraY != 0
                                    || GameScreen2.viewY - spriteH / 2 >= 0)
                                    && (GameScreen2.cameraX != maxX || GameScreen2.viewX
                                            + spriteW < GameScreen2.screenWidth)) {
                                GameScreen2.viewY -= GameScreen2.scrollSpeed;
                                GameScreen2.viewX += GameScreen2.scrollSpeed;
                                if (GameScreen2.viewY <= 0)
                                    GameScreen2.viewY = 0;
                                if (GameScreen2.viewX <= -spriteW / 3)
                                    GameScreen2.viewX = -spriteW / 3;
                            }
                            break;
                        case 13:
                            if ((GameScreen2.viewY >= 320 - GameScreen2.edgeY
                                    && GameScreen2.cameraY != maxY)
                                    || (GameScreen2.viewX < GameScreen2.edgeX
                                            && GameScreen2.cameraX != 0)) {
                                GameScreen2.scrollDirty = 1;
                                GameScreen2.viewX = GameConstants.HALF_WIDTH;
                                GameScreen2.viewY = GameConstants.HALF_HEIGHT;
                                LevelScreen.setCameraPosition(GameScreen2.cameraX - stepX, GameScreen2.cameraY + (1 - stepY));
                            } else if ((GameScreen2.cameraY != maxY
                                    || GameScreen2.viewY + spriteH <= GameScreen2.screenWidth)
                                    && (GameScreen2.cameraX != 0
                                            || GameScreen2.viewX - spriteW >= 0)) {
                                GameScreen2.viewY += GameScreen2.scrollSpeed;
                                GameScreen2.viewX -= GameScreen2.scrollSpeed;
                                if (GameScreen2.viewY >= GameConstants.HEIGHT - 10)
                                    GameScreen2.viewY = GameConstants.HEIGHT - 10;
                                if (GameScreen2.viewX <= 0)
                                    GameScreen2.viewX = 0;
                            }
                            break;
                        case 15:
                            if ((GameScreen2.viewY >= 320 - GameScreen2.edgeY
                                    && GameScreen2.cameraY != maxY)
                                    || (GameScreen2.viewX >= 240 - GameScreen2.edgeX
                                            && GameScreen2.cameraX != maxX)) {
                                GameScreen2.scrollDirty = 1;
                                GameScreen2.viewY = GameConstants.HALF_HEIGHT;
                                GameScreen2.viewX = GameConstants.HALF_WIDTH;
                                LevelScreen.setCameraPosition(GameScreen2.cameraX + (1 - stepX), GameScreen2.cameraY + (1 - stepY));
                            } else if ((GameScreen2.cameraY != maxY
                                    || GameScreen2.viewY + spriteH <= GameScreen2.screenWidth)
                                    && (GameScreen2.cameraX != maxX || GameScreen2.viewX
                                            + spriteW <= GameScreen2.screenWidth)) {
                                GameScreen2.viewY += GameScreen2.scrollSpeed;
                                GameScreen2.viewX += GameScreen2.scrollSpeed;
                                if (GameScreen2.viewY >= GameConstants.HEIGHT - 10)
                                    GameScreen2.viewY = GameConstants.HEIGHT - 10;
                                if (GameScreen2.viewX >= GameConstants.WIDTH - 10)
                                    GameScreen2.viewX = GameConstants.WIDTH - 10;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
                if (!GameScreen2.frozen) {
                    Sprite player;
                    if (((player = GameScreen2.player).attrs[17] & 0x4000) == 0) {
                        player.attrs[16] += GameScreen2.deltaTime;
                        if (player.attrs[12] > 0
                                && player.attrs[16] >= player.attrs[12] * 1000) {
                            player.attrs[17] |= 0x4000;
                            player.attrs[17] |= 0x8000;
                            if (GameScreen2.hasSavedPlayer) {
                                GameScreen2.hasSavedPlayer = false;
                                GameScreen2.player = GameScreen2.savedPlayer;
                                GameScreen2.savedPlayer = null;
                                GameScreen2.restoreLevel(GameScreen2.tileMap, GameScreen2.entities);
                                SpriteLookup.refresh();
                                if (GameScreen2.player.attrs[14] == 1)
                                    SpriteLookup.find(GameScreen2.playerSlots,
                                            GameScreen2.player.attrs[15]);
                            }
                        }
                    }
                    GameScreen2.saveSlot.updateAnimations();
                    boolean missed = false;
                    boolean scored = false;
                    boolean[] results = { false, false };
                    if (!GameScreen2.playSuspended) {
                        int elapsed = GameScreen2.deltaTime > 2000 ? 2000 : GameScreen2.deltaTime;
                        int comboStep = elapsed;
                        if (elapsed > 2000)
                            GameScreen2.gameTime += 2000;
                        else
                            GameScreen2.gameTime += comboStep;
                        boolean boosted = false;
                        boolean consumed = false;
                        if (GameScreen2.pendingAction == -1 && GameScreen2.moveDir == 2) {
                            int bottom = GameScreen2.tileData[6][6][3];
                            int menuW = GameScreen2.sprites[36].getWidth(0);
                            int menuH = GameScreen2.sprites[36].getHeight(0);
                            if (!GameScreen2.holdMode || GameScreen2.holdMode
                                    && (GameScreen2.viewX <= GameConstants.WIDTH - menuW
                                            || GameScreen2.viewY <= bottom
                                            || GameScreen2.viewY >= bottom + menuH)) {
                                boolean hit = false;
                                int range = GameScreen2.spawnLimit;
                                if (GameScreen2.player.attrs[13] == 1) {
                                    for (int i = 0; i < range && i < GameScreen2.entities
                                            .size(); i++) {
                                        Sprite candidate;
                                        if (!(candidate = (Sprite) GameScreen2.entities
                                                .elementAt(i)).consumed && candidate.isActive()) {
                                            candidate.hitCount++;
                                            hit = true;
                                            candidate.consumed = true;
                                            GameScreen2.player.markTarget(candidate.id);
                                            if (candidate.attrs[4] == 2)
                                                PauseMenu.enqueueSprite(candidate);
                                            if (candidate.attrs[6] == 1)
                                                PauseMenu.enqueueSprite(candidate);
                                            if (GameScreen2.target == candidate) {
                                                GameScreen2.target = null;
                                                GameScreen2.targetLost = true;
                                            }
                                        }
                                    }
                                } else {
                                    Sprite candidate;
                                    if (GameScreen2.player.attrs[13] == 2
                                            && GameScreen2.entities.size() > 0
                                            && !(candidate = (Sprite) GameScreen2.entities
                                                    .elementAt(0)).consumed
                                            && candidate.isActive()) {
                                        candidate.hitCount++;
                                        hit = true;
                                        candidate.consumed = true;
                                        GameScreen2.player.markTarget(candidate.id);
                                        if (candidate.attrs[4] == 2)
                                            PauseMenu.enqueueSprite(candidate);
                                        if (GameScreen2.target == candidate) {
                                            GameScreen2.target = null;
                                            GameScreen2.targetLost = true;
                                        }
                                    }
                                }
                                if (hit) {
                                    consumed = true;
                                    SpriteLookup.refresh();
                                } else {
                                    boosted = true;
                                }
                                if (hit) {
                                    if (++GameScreen2.comboCount == 2)
                                        GameScreen2.streak++;
                                    int comboScore = 0;
                                    if (GameScreen2.state == 9 && GameScreen2.comboCount > 1) {
                                        if (GameScreen2.saveSlot.attrs[12] > 0)
                                            comboScore = (GameScreen2.comboCount - 2) * 60 + 60;
                                        else
                                            comboScore = (GameScreen2.comboCount - 2) * 50 + 50;
                                    }
                                    if (comboScore > 0)
                                        GameScreen2.score += comboScore;
                                    GameScreen2.comboTimer = 5000;
                                    elapsed = 0;
                                    if ((GameScreen2.hitMultiplier = GameScreen2.comboCount) >= 2) {
                                        int penalty = GameScreen2.saveSlot.attrs[13]
                                                * GameScreen2.hitMultiplier * 1000;
                                        SpriteLookup.recordSpriteScore();
                                        if (penalty >= 0) {
                                            if (GameScreen2.saveSlot.attrs[15] < penalty)
                                                GameScreen2.saveSlot.attrs[15] = 0;
                                            else if (GameScreen2.saveSlot.attrs[15] >= GameScreen2.saveSlot.attrs[12] * 1000)
                                                GameScreen2.saveSlot.attrs[15] = GameScreen2.saveSlot.attrs[12]
                                                        * 1000 - penalty;
                                            else
                                                GameScreen2.saveSlot.attrs[15] -= penalty;
                                        }
                                    } else if (GameScreen2.saveSlot.attrs[15] < GameScreen2.saveSlot.attrs[13] * 1000) {
                                        GameScreen2.saveSlot.attrs[15] = 0;
                                    } else if (GameScreen2.saveSlot.attrs[15] >= GameScreen2.saveSlot.attrs[12] * 1000) {
                                        GameScreen2.saveSlot.attrs[15] = (GameScreen2.saveSlot.attrs[12] - GameScreen2.saveSlot.attrs[13]) * 1000;
                                    } else {
                                        GameScreen2.saveSlot.attrs[15] -= GameScreen2.saveSlot.attrs[13] * 1000;
                                    }
                                }
                            }
                        }
                        if (GameScreen2.comboTimer > 0
                                && (GameScreen2.comboTimer -= elapsed) <= 0) {
                            GameScreen2.comboCount = 0;
                            GameScreen2.comboTimer = 0;
                        }
                        boolean[] updated = { boosted, consumed };
                        missed = updated[0];
                        scored = updated[1];
                    }
                    boolean collected = false;
                    boolean stillMissed = false;
                    boolean enemyKill = false;
                    if (GameScreen2.moveDir == 2) {
                        int bottom = GameScreen2.tileData[6][6][3];
                        int menuW = GameScreen2.sprites[36].getWidth(0);
                        int menuH = GameScreen2.sprites[36].getHeight(0);
                        if (!GameScreen2.holdMode || GameScreen2.holdMode
                                && (GameScreen2.viewX <= GameConstants.WIDTH - menuW
                                        || GameScreen2.viewY <= bottom
                                        || GameScreen2.viewY >= bottom + menuH)) {
                            for (int index = 0; index < GameScreen2.enemies
                                    .size(); index++) {
                                Sprite enemy;
                                if ((enemy = (Sprite) GameScreen2.enemies
                                        .elementAt(index)).isActive()) {
                                    if (enemy.attrs[4] == 3) {
                                        collected = false;
                                        stillMissed = true;
                                    }
                                    if (GameScreen2.playSuspended) {
                                        if (enemy.attrs[4] == 1) {
                                            enemyKill = true;
                                            enemy.consumed = true;
                                            Sprite linkedEnemy;
                                            if ((linkedEnemy = SpriteLookup.findSpriteByType(
                                                    GameScreen2.enemies, 2)) != null) {
                                                linkedEnemy.consumed = true;
                                                PauseMenu
                                                        .enqueueSprite(linkedEnemy);
                                            }
                                            enemy.hitCount++;
                                            PauseMenu.enqueueSprite(enemy);
                                            GameScreen2.playSuspended = false;
                                        }
                                    } else if (enemy.attrs[4] == 4
                                            && !enemy.consumed) {
                                        collected = true;
                                        stillMissed = false;
                                        enemyKill = true;
                                        if ((GameScreen2.scoreDisplay = enemy.type - 34
                                                + 11) >= 11
                                                && GameScreen2.scoreDisplay <= 19) {
                                            GameScreen2.pickupTimer = 0;
                                            GameScreen2.pickupFrame = 0;
                                            GameScreen2.hitMultiplier = 1;
                                            SpriteLookup.refresh();
                                            PauseMenu.enqueueSprite(enemy);
                                            enemy.consumed = true;
                                            GameScreen2.unlockedItems[GameScreen2.worldIndex][GameScreen2.scoreDisplay - 11] = true;
                                            GameScreen2.slotMax[GameScreen2.worldIndex][GameScreen2.levelIndex]++;
                                            GameScreen2.transitionTimer = 3000;
                                            LevelScreen.setGameState(12);
                                        }
                                    }
                                }
                            }
                            if (!enemyKill)
                                stillMissed = true;
                        }
                    }
                    boolean[] enemyResults = { stillMissed, collected };
                    if (!scored)
                        scored = enemyResults[1];
                    if (missed && !enemyResults[0])
                        missed = enemyResults[0];
                    int cooldownStep = GameScreen2.deltaTime > 2000 ? 2000
                            : GameScreen2.deltaTime;
                    if (GameScreen2.cooldown > 0
                            && (GameScreen2.cooldown -= cooldownStep) <= 0)
                        GameScreen2.cooldown = 0;
                    if (scored) {
                        GameScreen2.playSound(17, 1);
                        LevelLoader.scheduleEffect(0);
                    } else if (missed) {
                        int bottom = GameScreen2.tileData[6][6][3];
                        int menuW = GameScreen2.sprites[36].getWidth(0);
                        int menuH = GameScreen2.sprites[36].getHeight(0);
                        if (!GameScreen2.holdMode || GameScreen2.holdMode
                                && (GameScreen2.viewX <= GameConstants.WIDTH - menuW
                                        || GameScreen2.viewY <= bottom
                                        || GameScreen2.viewY >= bottom + menuH)) {
                            boolean cooldownReady = GameScreen2.cooldown > 0;
                            if (!cooldownReady) {
                                LevelLoader.scheduleEffect(1000);
                            } else if (GameScreen2.screenId != 16 && !GameScreen2.hasUnlock) {
                                LevelLoader.scheduleEffect(0);
                                LevelScreen.setGameState(16);
                            }
                            LevelLoader.incrementCounter();
                            if (GameScreen2.screenId != 1)
                                GameScreen2.playSound(16, 1);
                        }
                    }
                    if (GameScreen2.subPhase == 7) {
                        GameScreen2.blinkTimer += GameScreen2.deltaTime;
                        switch (GameScreen2.blinkCount) {
                        case 1:
                            if (GameScreen2.blinkTimer > 500) {
                                GameScreen2.blinkOn = !GameScreen2.blinkOn;
                                if (++GameScreen2.blinkStep > 6) {
                                    GameScreen2.blinkCount = 3;
                                    GameScreen2.blinkTimer = 0;
                                    GameScreen2.blinkStep = 0;
                                }
                            }
                            break;
                        case 2:
                            if (GameScreen2.blinkTimer > 100) {
                                GameScreen2.blinkCount = 1;
                                GameScreen2.blinkTimer = 0;
                            }
                            break;
                        case 3:
                            if (GameScreen2.blinkTimer > 8000) {
                                GameScreen2.blinkCount = 4;
                                GameScreen2.blinkTimer = 0;
                            }
                            break;
                        case 4:
                            if (GameScreen2.blinkTimer > 8000) {
                                GameScreen2.blinkCount = 2;
                                GameScreen2.blinkTimer = 0;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    if (GameScreen2.subPhase == 8
                            && GameScreen2.fadeValue != 17476) {
                        if (GameScreen2.fadeTimer < 1000
                                && (GameScreen2.fadeTimer += GameScreen2.deltaTime) > 1000)
                            GameScreen2.fadeTimer = 1000;
                        // ramps toward 0x4444 over one second
                        GameScreen2.fadeValue = 0 | GameScreen2.fadeTimer * 17408 / 1000
                                | GameScreen2.fadeTimer * 68 / 1000;
                    }
                }
                break;
            case 1:
                if (!GameScreen2.frozen) {
                    switch (GameScreen2.slideState) {
                    case 1:
                        if ((GameScreen2.slidePos = (GameScreen2.slideTime += GameScreen2.deltaTime) * GameScreen2.slideSpeed / 1000) >= GameScreen2.slideTarget) {
                            GameScreen2.slidePos = GameScreen2.slideTarget;
                            GameScreen2.slideState = 2;
                        }
                        break;
                    case 2:
                        GameScreen2.slideState = 3;
                        break;
                    case 3:
                        if (GameScreen2.subPhaseB == 2052) {
                            Sprite targetSprite;
                            if (GameScreen2.entities.size() > 0
                                    && (targetSprite = (Sprite) GameScreen2.entities
                                            .elementAt(0)) != null && targetSprite.consumed)
                                Puzzle.updateStage();
                        } else if (GameScreen2.subPhaseB >= 2058
                                && GameScreen2.subPhaseB <= 2060 && !GameScreen2.frozen
                                && (GameScreen2.camDx != 0 || GameScreen2.camDy != 0)) {
                            if ((GameScreen2.panTime += GameScreen2.deltaTime) > 1000)
                                GameScreen2.panTime = 1000;
                            int newX = GameScreen2.panStartX + GameScreen2.camDx * GameScreen2.panTime
                                    / 1000;
                            int newY = GameScreen2.panStartY + GameScreen2.camDy * GameScreen2.panTime
                                    / 1000;
                            GameScreen2.cameraX = newX;
                            GameScreen2.cameraY = newY;
                            if (newX == GameScreen2.panEndX && newY == GameScreen2.panEndY
                                    && GameScreen2.subPhaseB == 2058)
                                Puzzle.updateStage();
                        }
                        if (GameScreen2.moveDir == 2) {
                            GameScreen2.playSound(9, 1);
                            if (CellState.isAtLastPage(6, 15,
                                    GameScreen2.getText(GameScreen2.subPhaseB))) {
                                CellState.clearHits(6, 15);
                                Puzzle.updateStage();
                            } else {
                                CellState.incrementHits(6, 15);
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
                break;
            case 3:
                if (!GameScreen2.frozen)
                    if (GameScreen2.effect != null) {
                        GameScreen2.effect.update(GameScreen2.deltaTime);
                        if (GameScreen2.effect.isFinished()) {
                            GameScreen2.effect = null;
                            LevelScreen.setGameState(0);
                            GameScreen2.stage.setupLevel();
                        }
                    }
                break;
            case 2:
                if (!GameScreen2.frozen) {
                    int newX;
                    int newY;
                    if ((GameScreen2.panTime += GameScreen2.deltaTime) > 1000)
                        GameScreen2.panTime = 1000;
                    newX = GameScreen2.panStartX + GameScreen2.camDx * GameScreen2.panTime / 1000;
                    newY = GameScreen2.panStartY + GameScreen2.camDy * GameScreen2.panTime / 1000;
                    GameScreen2.cameraX = newX;
                    GameScreen2.cameraY = newY;
                    GameScreen2.viewX = GameScreen2.target.x - GameScreen2.cameraX;
                    GameScreen2.viewY = GameScreen2.target.y - GameScreen2.cameraY;
                    if (newX == GameScreen2.panEndX && newY == GameScreen2.panEndY) {
                        LevelScreen.setGameState(0);
                        GameScreen2.stage.setupLevel();
                    }
                    if (GameScreen2.scrollDirty == 0) {
                        GameScreen2.scrollDirty = 1;
                    }
                }
                break;
            case 5:
                boolean levelCleared2;
                int sw2;
                int offset2;
                if ((sw2 = LevelLoader.findLevelIndex(GameScreen2.stage.attrs[17])) != -1
                        && (offset2 = LevelLoader.getLevelOffset(sw2)) != -1) {
                    levelCleared2 = true;
                    int count = GameScreen2.objectSizes[sw2];
                    for (int i = 0; i < count; i++)
                        if (GameScreen2.objectActive[offset2 + i] && GameScreen2.objectResume[offset2 + i] != -1
                                && (GameScreen2.objectFlags[offset2 + i] & 0x2) == 0) {
                            levelCleared2 = false;
                            break;
                        }
                } else {
                    levelCleared2 = true;
                }
                if (levelCleared2) {
                    GameScreen2.stage.setupLevel();
                    LevelScreen.setGameState(0);
                    GameScreen2.stageDoneFlag = false;
                }
                if (GameScreen2.objectSizes.length != 0)
                    for (int s = 0; s < GameScreen2.objectCount; s++)
                        if (GameScreen2.objectActive[s]
                                && ((GameScreen2.objectFlags[s] & 0x4) == 0 || (GameScreen2.objectFlags[s] & 0x8) != 0))
                            LevelLoader.updateObject(s);
                break;
            case 6:
                if (!GameScreen2.frozen) {
                    GameScreen2.jitterCount++;
                    int dx = GameScreen2.randomRange(-1, 2);
                    int dy = GameScreen2.randomRange(-1, 2);
                    GameScreen2.cameraX = GameScreen2.baseX + dx * 40;
                    GameScreen2.cameraY = GameScreen2.baseY + dy * 40;
                    if (GameScreen2.jitterCount > 20) {
                        GameScreen2.jitterCount = 0;
                        GameScreen2.cameraX = GameScreen2.baseX;
                        GameScreen2.cameraY = GameScreen2.baseY;
                        LevelScreen.setGameState(0);
                        GameScreen2.stage.setupLevel();
                    }
                }
                break;
            case 7:
                return;
            case 8:
                GameScreen2.animTimer += GameScreen2.deltaTime;
                switch (GameScreen2.animState) {
                case 1:
                    int offset3 = GameScreen2.animSpeed * GameScreen2.animTimer / 1000;
                    GameScreen2.animPos = GameScreen2.animFrom - offset3;
                    if (offset3 >= GameScreen2.animDistance) {
                        GameScreen2.animPos = GameScreen2.animFrom - GameScreen2.animDistance;
                        GameScreen2.animState = 2;
                        GameScreen2.animTimer = 0;
                    }
                    break;
                case 2:
                    if (GameScreen2.animTimer >= 1000) {
                        GameScreen2.animState = 3;
                        GameScreen2.animTimer = 0;
                        GameScreen2.animSpeed = GameScreen2.animStep << 2;
                        GameScreen2.animFrom = GameScreen2.animPos;
                    }
                    break;
                case 3:
                    int moveSteps = GameScreen2.animSpeed * GameScreen2.animTimer / 1000;
                    GameScreen2.animPos = GameScreen2.animFrom - moveSteps;
                    if (moveSteps >= GameScreen2.animStep) {
                        GameScreen2.animPos = GameScreen2.animFrom - GameScreen2.animStep;
                        if (++GameScreen2.subPhaseB <= GameScreen2.stage.attrs[1]) {
                            GameScreen2.animState = 1;
                            GameScreen2.animTimer = 0;
                            GameScreen2.animFrom = GameScreen2.stage.y + GameScreen2.animDistance;
                            GameScreen2.animSpeed = GameScreen2.animDistance << 2;
                            GameScreen2.animPos = GameScreen2.animFrom;
                            break;
                        }
                        GameScreen2.stage.setupLevel();
                        LevelScreen.setGameState(0);
                    }
                    break;
                default:
                    break;
                }
                break;
            case 9:
                switch (pressed) {
                case 1:
                case 8:
                    GameScreen2.selectedItem = GameRender.nextIndexWrapped(
                            (byte) GameScreen2.selectedItem, (byte) 1, (byte) 2, false);
                    break;
                case 2:
                case 14:
                    GameScreen2.selectedItem = GameRender.nextIndexWrapped(
                            (byte) GameScreen2.selectedItem, (byte) 1, (byte) 2, false);
                    break;
                default:
                    break;
                }
                if (!LevelScreen.isFrameHeld()) {
                    if (GameScreen2.moveDir == 2)
                        LevelScreen.setFrameLock();
                    break;
                }
                LevelScreen.tickFrameLock();
                if (LevelScreen.isFrameFree()) {
                    LevelScreen.clearFrameLock();
                    switch (GameScreen2.selectedItem) {
                    case 1:
                        GameFlow.switchScreen(9, true, true);
                        break;
                    case 2:
                        if (GameScreen2.isBonus || GameScreen2.locked)
                            GameFlow.switchScreen(5, true, true);
                        else {
                            PauseMenu.updateUnlocks(false);
                            GameFlow.switchScreen(8, true, true);
                        }
                        break;
                    default:
                        break;
                    }
                    GameScreen2.pendingAction = -1;
                }
                break;
            case 10:
                GameScreen2.updateElementAnimation(13, 16);
                GameScreen2.updateElementAnimation(13, 17);
                GameScreen2.updateElementAnimation(13, 18);
                LevelLoader.advanceTimer();
                if (GameScreen2.bonusTimer > GameScreen2.tileData[13][14][12])
                    GameScreen2.updateElementAnimation(13, 1);
                short timerLimit2;
                if (GameScreen2.bonusTimer > (timerLimit2 = GameScreen2.tileData[13][14][12])) {
                    if (GameScreen2.moveDir == 2) {
                        GameScreen2.playSound(9, 1);
                        if (GameScreen2.isQuitting) {
                            if (!GameScreen2.isBonus && !GameScreen2.locked) {
                                if (GameScreen2.worldIndex == 4 && GameScreen2.levelIndex == 4)
                                    GameFlow.switchScreen(14, true, true);
                                else
                                    GameFlow.switchScreen(8, true, true);
                            } else {
                                GameFlow.switchScreen(5, true, true);
                            }
                        }
                    }
                } else if (GameScreen2.moveDir == 2) {
                    GameScreen2.bonusTimer += 10000;
                }
                break;
            case 11:
                GameSaveManager.resumeGame();
                break;
            case 12:
                GameScreen2.updateIdleTimer();
                break;
            case 13:
                if ((GameScreen2.waitTimer += GameScreen2.deltaTime) > 600) {
                    GameScreen2.waitLeft--;
                    GameScreen2.waitTimer = 0;
                }
                if (GameScreen2.waitLeft <= 0) {
                    if (GameScreen2.waitCount > 0)
                        GameScreen2.waitCount--;
                    else {
                        LevelScreen.setGameState(17);
                        GameScreen2.waitTimer = 0;
                    }
                }
                break;
            case 14:
                if ((GameScreen2.transitionTimer += GameScreen2.deltaTime) > 750
                        && GameScreen2.transitionTimer < 1750)
                    GameScreen2.updateElementAnimation(6, 57);
                else if (GameScreen2.transitionTimer > 2750)
                    switch (GameScreen2.state) {
                    case 9:
                        LevelScreen.setGameState(10);
                        GameScreen2.transitionTimer = 0;
                        break;
                    case 10:
                        GameRender.resetDrawState();
                        GameScreen2.playSound(8, 1);
                        GameScreen2.nextState = 10;
                        MiniGame.updateDifficulty();
                        break;
                    case 11:
                        MiniGame.setScreen(4);
                        GameScreen2.bonusTimer = 0;
                        break;
                    default:
                        break;
                    }
                break;
            case 15:
                switch (pressed) {
                case 1:
                case 8:
                    GameScreen2.selectedItem = GameRender.nextIndexWrapped(
                            (byte) GameScreen2.selectedItem, (byte) 29, (byte) 30, false);
                    break;
                case 2:
                case 14:
                    GameScreen2.selectedItem = GameRender.nextIndexWrapped(
                            (byte) GameScreen2.selectedItem, (byte) 29, (byte) 30, false);
                    break;
                default:
                    break;
                }
                SpriteLookup.clearSpriteList();
                break;
            case 16:
                GameScreen2.frameTimer += GameScreen2.deltaTime;
                GameScreen2.saveSlot.updateAnimations();
                if (GameScreen2.frameTimer > 5000) {
                    for (int i = 0; i < GameScreen2.entityCount; i++)
                        Renderer.drawLayer(i);
                    GameScreen2.frameTimer = 0;
                    LevelScreen.setGameState(GameScreen2.subPhaseA);
                    if (GameScreen2.scrollDirty == 0) {
                        GameScreen2.scrollDirty = 1;
                        GameRender.resetDrawState();
                    }
                }
                break;
            case 17:
                if (GameScreen2.moveDir == 2) {
                    GameScreen2.playSound(9, 1);
                    GameScreen2.stopSound();
                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                    }
                    LevelScreen.setGameState(18);
                }
                break;
            case 18:
                if (LevelLoader.advanceTimer() && !GameScreen2.resultShown) {
                    GameScreen2.resultShown = true;
                    if (GameScreen2.lastResult > 0 && GameScreen2.lastResult < 4)
                        GameScreen2.transitionTimer = -50;
                }
                LevelScreen.setGameState(10);
                CellState.updateAnimations(13);
                break;
            default:
                break;
            }
            SpriteLookup.flush();
            SpriteLookup.updateSprites();
            if (!GameScreen2.stageDoneFlag) {
                Vector allSprites = GameScreen2.bullets;
                int index = 0;
                Sprite sprite;
                for (; index < allSprites.size(); index++) {
                    if ((sprite = (Sprite) allSprites.elementAt(index)).animFrame >= 0)
                        sprite.update(GameScreen2.deltaTime);
                }
            }
            Sprite player;
            if (((player = GameScreen2.player).attrs[17] & 0x4000) == 0)
                if ((player.attrs[17] & 0x3ff) == 1023)
                    player.attrs[17] |= 0x4000;
            Puzzle.updateEvents();
            Puzzle.processTriggers();
            if ((GameScreen2.player.attrs[17] & 0x1000) != 0
                    && GameScreen2.player.isLinked()) {
                Sprite playerSprite = GameScreen2.player;
                int activePickups = 0;
                for (int i = 0; i < GameScreen2.pickups.size(); i++) {
                    Sprite pickupSprite;
                    if ((pickupSprite = (Sprite) GameScreen2.pickups
                            .elementAt(i)).ownerId == playerSprite.id
                            && pickupSprite.kind == 1) {
                        activePickups++;
                    }
                }
                if (activePickups == 0)
                    if (GameScreen2.hasSavedPlayer) {
                        GameScreen2.hasSavedPlayer = false;
                        GameScreen2.player = GameScreen2.savedPlayer;
                        GameScreen2.savedPlayer = null;
                        GameScreen2.restoreLevel(GameScreen2.tileMap,
                                GameScreen2.entities);
                        SpriteLookup.refresh();
                        if (GameScreen2.player.attrs[14] == 1)
                            SpriteLookup.find(
                                    GameScreen2.playerSlots, GameScreen2.player.attrs[15]);
                    } else {
                        int exitCount;
                        if ((exitCount = GameScreen2.saveSlot.countLeft()) <= 0
                                && (GameScreen2.saveSlot.attrs[17] & 0x10) == 0) {
                            GameScreen2.saveSlot.attrs[17] |= 0x10;
                            PauseMenu.saveProgress(
                                    GameScreen2.lastResult = SpriteLookup.countLeft());
                            SpriteLookup.refreshSprites();
                        } else if ((GameScreen2.saveSlot.attrs[17] & 0x10) == 0) {
                            GameScreen2.saveSlot.attrs[14] = exitCount;
                            Puzzle.selectEntity(
                                    SpriteLookup.find(GameScreen2.slotTable,
                                            GameScreen2.saveSlot.attrs[14]));
                        }
                    }
            }
            if (!((GameScreen2.saveSlot.attrs[17] & 0x4) == 0 || (GameScreen2.saveSlot.attrs[17] & 0x10) == 0
                    || GameScreen2.blockExit || GameScreen2.screenId == 10
                    || GameScreen2.screenId == 9 || GameScreen2.screenId == 11 || GameScreen2.screenId == 13
                    || GameScreen2.screenId == 14 || GameScreen2.screenId == 17
                    || GameScreen2.screenId == 18 || GameScreen2.screenId == 7)) {
                GameScreen2.isQuitting = true;
                GameRender.resetDrawState();
                GameScreen2.playSound(8, 1);
                PauseMenu.flushSprites();
                LevelScreen.setGameState(13);
            }
            for (int i = 0; i < GameScreen2.entityCount; i++) {
                Renderer.updatePosition(i, GameScreen2.cameraX, GameScreen2.cameraY);
            }
            if (!GameScreen2.isQuitting)
                PauseMenu.flushSprites();
            if (GameScreen2.saveNeeded && !GameScreen2.isBonus) {
                GameScreen2.saveNeeded = false;
                LevelLoader.saveRecord(0);
            }
            return;
        }
        if (action == 2) {
            LevelScreen.renderFrame();
            return;
        }
        if (action == 3) {
            SpriteLookup.releaseSprites();
        }
    }

    public static void drawControlIcons() {
        GameScreen2.drawElement(GameScreen2.drawGraphics, 4, 93, LevelScreen.canShowHint(GameScreen2.selection == 93));
        GameScreen2.drawElement(GameScreen2.drawGraphics, 4, 94, LevelScreen.canShowHint(GameScreen2.selection == 94));
        GameScreen2.drawText(GameScreen2.drawGraphics, GameScreen2.getText(4), 2, 4);
        GameScreen2.drawText(GameScreen2.drawGraphics, GameScreen2.getText(5), 2, 5);
    }

    public static void initEntities() {
        for (int i = 0; i < GameScreen2.itemCount; i++) {
            if (GameScreen2.itemKinds[i] == 1) {
                GameScreen2.itemIds[i] = 3;
                GameScreen2.itemIconsB[i] = 17;
                GameScreen2.itemIconsA[i] = -1;
                GameScreen2.itemIconsC[i] = -1;
                continue;
            }
            if (GameScreen2.itemKinds[i] == 2) {
                GameScreen2.itemIds[i] = 4;
                GameScreen2.itemIconsB[i] = 19;
                GameScreen2.itemIconsA[i] = 13;
                GameScreen2.itemIconsC[i] = -1;
            }
        }
        LevelLoader.setCell(4, 4, 7, 6);
    }

    public static void advanceSlot(int index, int value, int extra) {
        GameScreen2.setSlot(index, value, extra, -1, -1);
    }

    public static void enterMode(int mode) {
        GameScreen2.menuType = mode;
        if (mode == 3) {
            if (GameScreen2.unitRenderers == null || GameScreen2.unitRenderers.length != 4) {
                GameScreen2.unitRenderers = new Renderer[4];
            }
            for (int i = 0; i < GameScreen2.unitRenderers.length; i++) {
                if (GameScreen2.unitRenderers[i] == null) {
                    GameScreen2.unitRenderers[i] = new Renderer(GameScreen2.sprites[34], 0, 0);
                }
                GameScreen2.unitRenderers[i].setAnimation(0, 1);
            }
            GameScreen2.slotA = new int[4];
            GameScreen2.slotB = new int[4];
            GameScreen2.slotC = new int[4];
            GameScreen2.slotD = new int[4];
            for (int i = 0; i < 4; i++) {
                GameScreen2.slotC[i] = -1;
                GameScreen2.slotD[i] = -1;
            }
            GameScreen2.slotA[0] = 81;
            GameScreen2.slotA[1] = 82;
            GameScreen2.slotA[2] = 83;
            GameScreen2.slotA[3] = 84;
            GameScreen2.slotB[0] = 86;
            GameScreen2.slotB[1] = 87;
            GameScreen2.slotB[2] = 88;
            GameScreen2.slotB[3] = 89;
            int startCell = GameScreen2.slotA[0];
            int cx = GameScreen2.tileData[4][startCell][2] + GameScreen2.screenWidth;
            for (int i = 0; i < GameScreen2.slotA.length; i++) {
                LevelLoader.setCell(4, GameScreen2.slotA[i], 2, cx);
            }
            startCell = GameScreen2.slotB[0];
            cx = GameScreen2.tileData[4][startCell][2] + GameScreen2.screenWidth;
            for (int i = 0; i < GameScreen2.slotA.length; i++) {
                LevelLoader.setCell(4, GameScreen2.slotB[i], 2, cx);
            }
            GameScreen2.subPhase = 0;
            GameScreen2.introTimer = 0;
        } else if (GameScreen2.menuType == 4) {
            GameScreen2.menuPage = 0;
        } else if (GameScreen2.menuType == 2) {
            GameScreen2.needsReload = false;
            GameScreen2.stageTimer = 0;
            int visitedSlot = 0;
            for (int i = 0; i < GameScreen2.bonusFlags.length; i++) {
                if (GameScreen2.bonusFlags[i]) {
                    visitedSlot = 1;
                    break;
                }
                visitedSlot = 0;
            }
            if (visitedSlot != 0)
                GameScreen2.stageState = 0;
            else
                GameScreen2.stageState = 1;
        } else if (GameScreen2.menuType == 7) {
            GameScreen2.stageTimer = 0;
            int leading = 0;
            for (int i = 0; i < GameScreen2.slotEnabled.length; i++) {
                if (GameScreen2.slotEnabled[i]) {
                    leading = 1;
                    break;
                }
                leading = 0;
            }
            if (leading != 0)
                GameScreen2.stageState = 0;
            else
                GameScreen2.stageState = 1;
        } else if (GameScreen2.menuType == 5) {
            LevelLoader.setCell(4, 106, 16, -350);
        }
        GameScreen2.redrawPending = 1;
    }

    public static void initMainMenu(boolean showPrimary) {
        GameScreen2.spawnCount = 1;
        GameScreen2.spawnBase = 0;
        GameScreen2.maxSpawns = 10;
        GameScreen2.unitRenderers = new Renderer[4];
        for (int i = 0; i < GameScreen2.unitRenderers.length; i++) {
            GameScreen2.unitRenderers[i] = new Renderer(GameScreen2.sprites[34], 0, 0);
            GameScreen2.unitRenderers[i].setAnimation(0, 1);
        }
        GameScreen2.slotA = new int[4];
        GameScreen2.slotC = new int[4];
        GameScreen2.slotB = new int[4];
        GameScreen2.slotD = new int[4];
        for (int i = 0; i < 4; i++) {
            GameScreen2.slotC[i] = -1;
            GameScreen2.slotD[i] = -1;
        }
        GameScreen2.slotA[0] = 2;
        GameScreen2.slotB[0] = 16;
        GameScreen2.slotA[1] = 3;
        if (showPrimary) {
            GameScreen2.slotB[1] = 18;
            GameScreen2.slotD[1] = 21;
        } else {
            GameScreen2.slotB[1] = 17;
        }
        GameScreen2.slotA[2] = 4;
        if (isAnyFlagSet()) {
            GameScreen2.slotB[2] = 20;
        } else {
            GameScreen2.slotC[2] = 13;
            GameScreen2.slotB[2] = 19;
        }
        if (GameDialog.isShowingIntro()) {
            GameScreen2.slotA[3] = 7;
            GameScreen2.slotB[3] = 22;
        } else {
            GameScreen2.slotA[3] = 5;
            GameScreen2.slotB[3] = 23;
        }
        int startCell = GameScreen2.slotA[0];
        int cx = GameScreen2.tileData[4][startCell][2] + GameScreen2.screenWidth;
        for (int i = 0; i < GameScreen2.slotA.length; i++) {
            LevelLoader.setCell(4, GameScreen2.slotA[i], 2, cx);
            if (GameScreen2.slotC[i] >= 0) {
                LevelLoader.setCell(4, GameScreen2.slotC[i], 2, cx);
            }
        }
        startCell = GameScreen2.slotB[0];
        cx = GameScreen2.tileData[4][startCell][2] + GameScreen2.screenWidth;
        for (int i = 0; i < GameScreen2.slotA.length; i++) {
            LevelLoader.setCell(4, GameScreen2.slotB[i], 2, cx);
            if (GameScreen2.slotD[i] >= 0) {
                LevelLoader.setCell(4, GameScreen2.slotD[i], 2, cx);
            }
        }
    }

    public static boolean animateSlot(int i, int spawn) {
        if (spawn > 0) {
            boolean wasFinished = GameScreen2.unitRenderers[i].isFinished();
            GameScreen2.unitRenderers[i].update(spawn);
            if (GameScreen2.unitRenderers[i].isFinished()) {
                LevelLoader.restoreCell(4, GameScreen2.slotA[i], 2);
                if (GameScreen2.slotB[i] >= 0)
                    LevelLoader.restoreCell(4, GameScreen2.slotB[i], 2);
                if (GameScreen2.slotC[i] >= 0)
                    LevelLoader.restoreCell(4, GameScreen2.slotC[i], 2);
                if (GameScreen2.slotD[i] >= 0)
                    LevelLoader.restoreCell(4, GameScreen2.slotD[i], 2);
                if (!wasFinished && GameScreen2.menuType != 3)
                    LevelLoader.drawTile(GameScreen2.drawLayer, 4, GameScreen2.slotA[i], false);
                return true;
            } else {
                int sx = GameScreen2.unitRenderers[i].sprite.getFrameOffsetX(GameScreen2.unitRenderers[i].target, GameScreen2.unitRenderers[i].frame);
                if (GameScreen2.slotA[i] >= 0) {
                    spawn = LevelLoader.getSavedCell(4, GameScreen2.slotA[i], 2);
                    LevelLoader.setCell(4, GameScreen2.slotA[i], 2, spawn + sx);
                }
                if (GameScreen2.slotB[i] >= 0) {
                    spawn = LevelLoader.getSavedCell(4, GameScreen2.slotB[i], 2);
                    LevelLoader.setCell(4, GameScreen2.slotB[i], 2, spawn + sx);
                }
                if (GameScreen2.slotC[i] >= 0) {
                    spawn = LevelLoader.getSavedCell(4, GameScreen2.slotC[i], 2);
                    LevelLoader.setCell(4, GameScreen2.slotC[i], 2, spawn + sx);
                }
                if (GameScreen2.slotD[i] >= 0) {
                    spawn = LevelLoader.getSavedCell(4, GameScreen2.slotD[i], 2);
                    LevelLoader.setCell(4, GameScreen2.slotD[i], 2, spawn + sx);
                }
            }
        }
        return false;
    }

    public static void drawOptionsMenu() {
        GameScreen2.drawElement(GameScreen2.drawGraphics, 4, 116, LevelScreen.canShowHint(GameScreen2.selection == 116));
        int spawn = GameScreen2.sprites[34].getHeight(7)
                + GameScreen2.sprites[52].getHeight(0);
        if (GameScreen2.selection == 117) {
            GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 7, 8, 35, 0, 0, 0);
            GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, spawn + 35, 0, 0, 0);
            GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, 35 + (spawn << 1), 0, 0, 0);
        } else if (GameScreen2.selection == 114) {
            GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 7, 8, spawn + 35, 0, 0, 0);
            GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, 35, 0, 0, 0);
            GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, 35 + (spawn << 1), 0, 0, 0);
        } else if (GameScreen2.selection == 113) {
            GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 7, 8, 35 + (spawn << 1), 0, 0, 0);
            GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, 35, 0, 0, 0);
            GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, spawn + 35, 0, 0, 0);
        } else {
            GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, 35, 0, 0, 0);
            GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, spawn + 35, 0, 0, 0);
            GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, 35 + (spawn << 1), 0, 0, 0);
        }
        GameScreen2.currentFont.drawString(GameScreen2.drawGraphics,
                GameRender.levelTitle(1, 11), 110, 55, 3);
        GameScreen2.currentFont.drawString(GameScreen2.drawGraphics,
                GameRender.levelTitle(2, 0), 110, spawn + 35 + 20, 3);
        GameScreen2.currentFont.drawString(GameScreen2.drawGraphics,
                GameRender.levelTitle(3, 0), 110, spawn + 35 + spawn + 20, 3);
    }

    public static String getString(int index, int offset) {
        int keyId = offset << 10;
        return GameScreen2.getPackText(keyId + index % 1024);
    }
}
