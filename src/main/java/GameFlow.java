import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;

/* =========================================================
   GameFlow.java
   ---------------------------------------------------------
   游戏流程控制类 - 管理游戏的主要流程和状态转换
   
   主要功能：
   1. 游戏状态管理（初始化、加载、主循环）
   2. 资源管理
   3. 游戏逻辑控制
   4. 屏幕渲染管理
   5. 输入处理
   ========================================================= */
public final class GameFlow {

    /* =========================================================
       释放游戏资源缓存
       ---------------------------------------------------------
       释放模式表中既不在保留列表中、也不属于常驻集合的精灵
       ========================================================= */
    public static void releaseCachesExcept(int[] keepIds) {
        for (int i = 0; i < GameConstants.SHARED_SPRITES.length; i++) {
            int id = GameConstants.SHARED_SPRITES[i];

            // 判断是否需要保留（编号 66 由 33 或 38 代为保留）
            boolean keep = false;
            if (keepIds != null) {
                for (int k = 0; k < keepIds.length; k++) {
                    if (id == 66) {
                        if (keepIds[k] == 33 || keepIds[k] == 38) {
                            keep = true;
                            break;
                        }
                    } else if (id == keepIds[k]) {
                        keep = true;
                        break;
                    }
                }
            }
            if (!keep && !isActionKey(GameConstants.SHARED_SPRITES[i])) {
                // 释放不需要的资源
                if (GameConstants.SHARED_SPRITES[i] > GameScreen2.systemSprites.length) {
                    GameScreen2.sprites[GameConstants.SHARED_SPRITES[i]] = null; // 从扩展区域释放
                } else {
                    GameScreen2.systemSprites[GameConstants.SHARED_SPRITES[i]] = null; // 从标准区域释放
                }
            }
        }
    }

    /* =========================================================
       运行游戏逻辑
       ---------------------------------------------------------
       阶段 0 初始化，阶段 1 更新逻辑，阶段 2 渲染，阶段 3 释放
       ========================================================= */
    public static void runPhase(int phase) {
        int j, k;
        int minIdx, maxIdx;

        switch (phase) {
        case 0:
            GameScreen2.swapPending = 1;
            GameScreen2.needsReload = false;
            LevelLoader.restoreLayer(4);
            GameSaveManager.tryLoadRecord();
            if (GameScreen2.recordBuffer != null) {
                GameScreen2.tutorialDone = GameScreen2.getByte(GameScreen2.recordBuffer, 0) == 1;
            }
            GameScreen2.windowStart = 0;
            GameScreen2.cursor = 0;
            GameScreen2.actionRequest = -1;
            GameScreen2.repeatDelay = 3;
            GameScreen2.repeatDelayB = 3;
            GameScreen2.quitRequested = false;
            GameScreen2.pendingAction = -1;
            GameScreen2.dialogY = -GameConstants.HEIGHT + 65;
            GameScreen2.actionQueued = false;
            if (GameScreen2.hasSave = LevelLoader.loadRecord(2)) {
                LevelLoader.loadRecord(2);
                GameSaveManager.unpackState();
                GameSaveManager.unpackProgress();
            }

            boolean introShown = GameDialog.isShowingIntro();
            GameScreen2.locked = false;
            GameScreen2.inGame = false;
            GameScreen2.isDemo = false;
            GameScreen2.inputLocked = false;
            GameScreen2.itemKinds = new int[11];
            GameScreen2.itemIds = new int[11];
            GameScreen2.itemIconsA = new int[11];
            GameScreen2.itemIconsB = new int[11];
            GameScreen2.itemIconsC = new int[11];
            GameScreen2.itemCount = 0;

            if (!introShown) {
                LevelLoader.setCell(4, 9, 3, GameScreen2.tileData[4][6][3]);
                LevelLoader.setCell(4, 25, 3, GameScreen2.tileData[4][24][3]);
                LevelLoader.setCell(4, 6, 3, GameScreen2.tileData[4][5][3]);
                LevelLoader.setCell(4, 24, 3, GameScreen2.tileData[4][23][3]);
                LevelLoader.setCell(4, 5, 3, GameScreen2.tileData[4][7][3]);
                LevelLoader.setCell(4, 23, 3, GameScreen2.tileData[4][22][3]);
            }
            GameLoop.advanceSlot(0, 2, 16);
            if (GameScreen2.hasSave) {
                int progress = GameLoop.getCompletionPercent();
                GameScreen2.title = GameScreen2.getText(GameScreen2.tileData[4][21][11]);
                // 将标题中的 "YYY" 替换为完成度
                int markerIndex = GameScreen2.title.indexOf("YYY");
                GameScreen2.textBuffer.delete(0, GameScreen2.textBuffer.length());
                GameScreen2.textBuffer.append(GameScreen2.title);
                if (markerIndex < 0) {
                    GameScreen2.title = GameScreen2.textBuffer.toString();
                } else {
                    GameScreen2.textBuffer.delete(markerIndex, markerIndex + 3);
                    GameScreen2.textBuffer.insert(markerIndex, progress);
                    GameScreen2.title = GameScreen2.textBuffer.toString();
                }
                GameScreen2.setSlot(1, 3, 18, -1, 21);
            } else {
                GameLoop.advanceSlot(1, 3, 17);
            }
            if (GameLoop.isAnyFlagSet()) {
                LevelLoader.restoreCellStack(4, 4);
                GameLoop.advanceSlot(2, 4, 20);
            } else {
                LevelLoader.setCell(4, 4, 7, 6);
                GameScreen2.setSlot(2, 4, 19, 13, -1);
            }
            if (introShown) {
                GameLoop.advanceSlot(7, 7, 22);
                if (GameDialog.isShowingBonus()) {
                    GameLoop.advanceSlot(10, 8, 26);
                }
            }
            if (GameDialog.isShowingBonus()) {
                int delta = GameScreen2.tileData[4][3][3] - GameScreen2.tileData[4][2][3];
                LevelLoader.setCell(4, 5, 3, GameScreen2.tileData[4][5][3] + delta);
                LevelLoader.setCell(4, 23, 3, GameScreen2.tileData[4][23][3] + delta);
                LevelLoader.setCell(4, 6, 3, GameScreen2.tileData[4][6][3] + delta);
                LevelLoader.setCell(4, 24, 3, GameScreen2.tileData[4][24][3] + delta);
                LevelLoader.setCell(4, 9, 3, GameScreen2.tileData[4][9][3] + delta);
                LevelLoader.setCell(4, 25, 3, GameScreen2.tileData[4][25][3] + delta);
            }
            GameLoop.advanceSlot(3, 5, 23);
            GameLoop.advanceSlot(4, 6, 24);
            GameLoop.advanceSlot(6, 9, 25);
            GameScreen2.activeSlot = 0;
            GameScreen2.activeRow = 0;

            if (GameScreen2.exitMode == 2) {
                GameScreen2.resumePending = false;
                GameLoop.enterMode(8);
            } else if (GameScreen2.exitMode == 4) {
                GameScreen2.resumePending = false;
                switch (GameScreen2.stageIndex) {
                case 0:
                    GameScreen2.activeSlot = 28;
                    break;
                case 3:
                    GameScreen2.activeSlot = 29;
                    break;
                default:
                    GameScreen2.activeSlot = -1;
                    break;
                }
                GameLoop.enterMode(7);
                LevelScreen.clearFrameLock();
            } else if (GameScreen2.exitMode == 3) {
                GameScreen2.resumePending = false;
                GameLoop.enterMode(2);
            } else if (GameScreen2.resumePending) {
                GameScreen2.resumePending = false;
                GameLoop.initMainMenu(GameScreen2.hasSave);
                GameLoop.enterMode(0);
            } else {
                GameScreen2.menuType = 1;
            }

            GameScreen2.playSound(5, 1);
            GameScreen2.exitMode = 0;
            GameScreen2.redrawPending = 1;
            break;

        case 1:
            if (GameScreen2.musicEnabled) {
                if (!GameSaveManager.checkStateSafely() && !GameScreen2.offscreen) {
                    GameScreen2.playSound(5, 1);
                }
            }
            int keyCode = -1;
            if (!LevelScreen.isFrameHeld()) {
                keyCode = GameScreen2.getPressedKey();
            }
            GameScreen2.actionRequest = -1;
            minIdx = 0;
            maxIdx = 0;
            if (GameScreen2.menuType == 6 || GameScreen2.menuType == 9) {
                minIdx = 93;
                maxIdx = 94;
            } else if (GameScreen2.menuType == 3) {
                if (GameScreen2.subPhase == 1) {
                    minIdx = 81;
                    maxIdx = 84;
                } else if (GameScreen2.subPhase == 2) {
                    minIdx = 93;
                    maxIdx = 94;
                }
            } else if (GameScreen2.menuType == 1) {
                minIdx = 0;
                maxIdx = GameScreen2.itemCount - 1;
            }

            switch (keyCode) {
            case 1:
            case 8:
                if (GameScreen2.menuType == 1) {
                    GameScreen2.cursor = GameRender.nextIndexWrapped(GameScreen2.cursor, (byte) minIdx, (byte) maxIdx,
                            false);
                } else if (GameScreen2.menuType == 2) {
                    if (GameScreen2.unlockFlags[0]) {
                        GameScreen2.selection = 28;
                    }
                } else if (GameScreen2.menuType == 7) {
                    switch (GameScreen2.selection) {
                    case 39:
                        GameScreen2.selection = 38;
                        break;
                    case 40:
                        GameScreen2.selection = 39;
                        break;
                    case 41:
                        GameScreen2.selection = 40;
                        break;
                    case 42:
                        GameScreen2.selection = 41;
                        break;
                    }
                } else if (GameScreen2.menuType == 8) {
                    switch (GameScreen2.selection) {
                    case 114:
                        GameScreen2.selection = 117;
                        break;
                    case 117:
                        GameScreen2.selection = 113;
                        break;
                    case 113:
                        GameScreen2.selection = 114;
                        break;
                    }
                } else if (GameScreen2.subPhase != 0) {
                    GameScreen2.selection = GameRender.nextIndexWrapped((byte) GameScreen2.selection, (byte) minIdx,
                            (byte) maxIdx, false);
                    // option row 82 is never drawn: step over it
                    if (GameScreen2.menuType == 3 && GameScreen2.selection == 82) {
                        GameScreen2.selection = 81;
                    }
                }
                break;

            case 2:
            case 14:
                if (GameScreen2.menuType == 1) {
                    GameScreen2.cursor = GameRender.nextIndexWrapped(GameScreen2.cursor, (byte) minIdx, (byte) maxIdx,
                            true);
                } else if (GameScreen2.menuType == 2) {
                    if (GameScreen2.unlockFlags[3]) {
                        GameScreen2.selection = 29;
                    }
                } else if (GameScreen2.menuType == 7) {
                    switch (GameScreen2.selection) {
                    case 38:
                        if (39 <= 38 + GameScreen2.slotScores[GameScreen2.stageIndex]) {
                            GameScreen2.selection = 39;
                        }
                        break;
                    case 39:
                        if (40 <= 38 + GameScreen2.slotScores[GameScreen2.stageIndex]) {
                            GameScreen2.selection = 40;
                        }
                        break;
                    case 40:
                        if (41 <= 38 + GameScreen2.slotScores[GameScreen2.stageIndex]) {
                            GameScreen2.selection = 41;
                        }
                        break;
                    case 41:
                        if (42 <= 38 + GameScreen2.slotScores[GameScreen2.stageIndex]) {
                            GameScreen2.selection = 42;
                        }
                        break;
                    }
                } else if (GameScreen2.menuType == 8) {
                    switch (GameScreen2.selection) {
                    case 113:
                        GameScreen2.selection = 117;
                        break;
                    case 114:
                        GameScreen2.selection = 113;
                        break;
                    case 117:
                        GameScreen2.selection = 114;
                        break;
                    }
                } else if (GameScreen2.menuType == 5) {
                    GameHelper.handleKey(keyCode);
                } else if (GameScreen2.subPhase != 0) {
                    if (GameScreen2.subPhase == 3) {
                        GameScreen2.selection = 81;
                    } else {
                        GameScreen2.selection = GameRender.nextIndexWrapped((byte) GameScreen2.selection, (byte) minIdx,
                                (byte) maxIdx, true);
                        // option row 82 is never drawn: step over it
                        if (GameScreen2.menuType == 3 && GameScreen2.selection == 82) {
                            GameScreen2.selection = 83;
                        }
                    }
                }
                break;

            case 3:
            case 10:
                if (GameScreen2.menuType == 4) {
                    GameScreen2.selection = 62;
                } else if (GameScreen2.menuType == 2) {
                } else if (GameScreen2.menuType == 7) {
                }
                break;

            case 4:
            case 12:
                if (GameScreen2.menuType == 4) {
                    GameScreen2.selection = 61;
                } else if (GameScreen2.menuType == 2) {
                } else if (GameScreen2.menuType == 7) {
                }
                break;

            case 5:
            case 11:
                GameScreen2.actionRequest = 2;
                break;

            case 18:
                if (GameScreen2.subPhase != 3) {
                    GameScreen2.actionRequest = 2;
                }
                break;

            case 19:
                GameScreen2.swapPending = 1;
                GameScreen2.actionQueued = true;
                GameScreen2.repeatDelay = 3;
                GameScreen2.repeatDelayB = 3;

                if (GameScreen2.menuType == 3 && GameScreen2.subPhase == 1) {
                    GameScreen2.pendingAction = 85;
                    break;
                }
                if (GameScreen2.menuType == 4) {
                    GameScreen2.selection = 64;
                    break;
                }
                if (GameScreen2.menuType == 2) {
                    GameScreen2.pendingAction = 30;
                    break;
                }
                if (GameScreen2.menuType == 7) {
                    GameScreen2.pendingAction = 48;
                    break;
                }
                if (GameScreen2.menuType == 5) {
                    GameScreen2.selection = 105;
                    GameScreen2.dialogY = -GameConstants.HEIGHT + 65;
                    break;
                }
                if (GameScreen2.menuType == 8) {
                    GameScreen2.selection = 116;
                    break;
                }
                break;
            }

            CellState.updateAnimations(5);
            GameScreen2.frameTimer += GameScreen2.deltaTime;
            if (GameScreen2.frameTimer >= 1000) {
                GameScreen2.frameTimer = 0;
                LevelLoader.setCell(4, 100, 7, 0);
            }

            switch (GameScreen2.menuType) {
            case 0:
                if (GameScreen2.actionRequest == 2) {
                    GameLoop.enterMode(1);
                    for (j = 0; j < GameScreen2.slotA.length; j++) {
                        LevelLoader.restoreCell(4, GameScreen2.slotA[j], 2);
                        if (GameScreen2.slotB[j] >= 0) {
                            LevelLoader.restoreCell(4, GameScreen2.slotB[j], 2);
                        }
                        if (GameScreen2.slotC[j] >= 0) {
                            LevelLoader.restoreCell(4, GameScreen2.slotC[j], 2);
                        }
                        if (GameScreen2.slotD[j] >= 0) {
                            LevelLoader.restoreCell(4, GameScreen2.slotD[j], 2);
                        }
                    }
                    for (int i = 0; i < GameScreen2.unitRenderers.length; i++) {
                        GameScreen2.unitRenderers[i].setAnimation(-1, 1);
                    }
                } else if (GameScreen2.introPhase == 0) {
                    GameScreen2.introPhase = 1;
                    GameScreen2.introTimer = 0;
                    GameScreen2.introPhase = 1;
                } else if (GameScreen2.introPhase == 2) {
                    GameScreen2.introSpeed += GameScreen2.introSpeed / 3;
                    if (GameScreen2.introSpeed > 150) {
                        GameScreen2.introSpeed = 10;
                        GameScreen2.introFrame++;
                        if (GameScreen2.introFrame < 3) {
                            break;
                        }
                        GameScreen2.introFrame = 0;
                        GameLoop.enterMode(1);
                    }
                } else if (GameScreen2.introPhase == 1) {
                    GameScreen2.introTimer += GameScreen2.deltaTime;
                    for (j = 0; j < GameScreen2.slotA.length; j++) {
                        GameLoop.animateSlot(j, GameScreen2.introTimer);
                    }
                    if (GameScreen2.unitRenderers[GameScreen2.slotA.length - 1].isFinished()) {
                        for (int i = 0; i < GameScreen2.unitRenderers.length; i++) {
                            GameScreen2.unitRenderers[i].setAnimation(-1, 1);
                        }
                        GameLoop.enterMode(1);
                    }
                }
                break;

            case 1:
                // only four rows are drawn, from windowStart: keep the cursor's row among them
                if (GameScreen2.cursor >= GameScreen2.windowStart + 4) {
                    GameScreen2.windowStart = GameScreen2.cursor - 3;
                } else if (GameScreen2.cursor < GameScreen2.windowStart) {
                    GameScreen2.windowStart = GameScreen2.cursor;
                }
                if (!LevelScreen.isFrameHeld()) {
                    GameScreen2.focusIndex = GameScreen2.cursor;
                    GameScreen2.selection = GameScreen2.itemIds[GameScreen2.cursor];
                    if (GameScreen2.actionRequest == 2) {
                        LevelScreen.setFrameLock();
                        GameScreen2.playSound(9, 1);
                    }
                } else {
                    LevelScreen.tickFrameLock();
                    if (LevelScreen.isFrameFree()) {
                        LevelScreen.clearFrameLock();
                        if (GameScreen2.focusIndex >= 0 && GameScreen2.focusIndex < GameScreen2.itemCount) {
                            int kind = GameScreen2.itemKinds[GameScreen2.focusIndex];
                            if (kind == 0) {
                                GameScreen2.locked = true;
                                GameSaveManager.initState();
                                int pick = GameScreen2.randomRange(0, 5);
                                int chance;
                                if (pick == GameScreen2.quickPlayWorld) {
                                    chance = GameScreen2.randomRange(11, 13);
                                    if (chance == GameScreen2.quickPlayStage) {
                                        chance = 13;
                                    }
                                } else {
                                    chance = GameScreen2.randomRange(11, 14);
                                }
                                GameScreen2.quickPlayWorld = pick;
                                GameScreen2.quickPlayStage = chance;
                                PauseMenu.setSelection(pick, chance);
                                for (j = 0; j < 5; j++) {
                                    if (GameScreen2.tileData[8][pick][5 + (j << 1)] == chance) {
                                        GameScreen2.focusRow = pick;
                                        GameScreen2.focusCol = j;
                                        break;
                                    }
                                }
                                if (GameScreen2.focusRow >= 5 || GameScreen2.focusRow < 0) {
                                    GameScreen2.focusRow = 0;
                                }
                                if (GameScreen2.focusCol >= 5 || GameScreen2.focusCol < 0) {
                                    GameScreen2.focusCol = 5;
                                }
                            } else if (kind == 1) {
                                if (!GameScreen2.hasSave && !GameScreen2.restartPending) {
                                    GameSaveManager.initState();
                                    switchScreen(7, false, false);
                                    GameScreen2.inGame = false;
                                    GameScreen2.restartPending = true;
                                } else {
                                    GameSaveManager.resetFlags();
                                    GameSaveManager.initState();
                                    LevelLoader.loadRecord(0);
                                    GameSaveManager.unpackState();
                                    switchScreen(7, false, false);
                                    GameScreen2.inGame = false;
                                    GameScreen2.scrollTicks = 0;
                                }
                            } else if (kind == 8) {
                                GameSaveManager.resetFlags();
                                GameSaveManager.initState();
                                LevelLoader.loadRecord(0);
                                GameSaveManager.unpackState();
                                switchScreen(7, false, false);
                                GameScreen2.inGame = false;
                            } else {
                                if (kind == 2) {
                                    GameLoop.enterMode(2);
                                    if (GameScreen2.unlockFlags[0]) {
                                        GameScreen2.selection = 28;
                                    } else if (GameScreen2.unlockFlags[3]) {
                                        GameScreen2.selection = 29;
                                    }
                                } else if (kind == 4) {
                                    LevelLoader.restoreLayer(14);
                                    GameLoop.enterMode(4);
                                } else if (kind == 3) {
                                    LevelLoader.restoreCellStack(4, 83);
                                    if (!GameScreen2.hasSave) {
                                        LevelLoader.setCell(4, 83, 7, 6);
                                    }
                                    GameLoop.enterMode(3);
                                    GameScreen2.selection = -1;
                                    GameScreen2.windowStart = 0;
                                } else if (kind == 4 || kind == 5) {
                                } else if (kind == 6) {
                                    GameLoop.enterMode(6);
                                    GameScreen2.selection = 94;
                                    // up/down move yes/no only while subPhase is not 0 (the options' slide-in step,
                                    // also where a session or a hidden-object level leaves it): the yes/no step
                                    GameScreen2.subPhase = 2;
                                } else if (kind == 9) {
                                    GameLoop.enterMode(8);
                                    GameScreen2.selection = 117;
                                } else if (kind == 7) {
                                    GameScreen2.tutorialDone = true;
                                    GameSaveManager.packFlag();
                                    GameSaveManager.saveRecord();
                                    GameScreen2.pendingBack = false;
                                    switchScreen(6, false, false);
                                } else if (kind == 10) {
                                    GameScreen2.pendingBack = true;
                                    switchScreen(6, false, false);
                                }
                            }
                        }
                    }
                }
                break;

            case 2:
                if (GameScreen2.stageState == 0) {
                    GameScreen2.stageTimer += GameScreen2.deltaTime;
                    // 每 600 毫秒消耗一个待处理标记，全部消耗完后结束
                    while (GameScreen2.stageTimer >= 600) {
                        GameScreen2.stageTimer -= 600;
                        int hit = -1;
                        for (j = 0; j < GameScreen2.bonusFlags.length; j++) {
                            if (GameScreen2.bonusFlags[j]) {
                                hit = j;
                                break;
                            }
                        }
                        if (hit < 0) {
                            GameScreen2.needsReload = true;
                            GameScreen2.stageState = 1;
                            break;
                        }
                        GameScreen2.bonusFlags[hit] = false;
                    }
                } else if (!LevelScreen.isFrameHeld()) {
                    if (GameScreen2.actionRequest == 2 || GameScreen2.pendingAction == 30) {
                        GameScreen2.playSound(9, 1);
                        LevelScreen.setFrameLock();
                    }
                } else {
                    LevelScreen.tickFrameLock();
                    if (LevelScreen.isFrameFree()) {
                        LevelScreen.clearFrameLock();
                        switch (GameScreen2.selection) {
                        case 28:
                            GameScreen2.activeSlot = 28;
                            GameScreen2.stageIndex = 0;
                            GameLoop.enterMode(7);
                            break;
                        case 29:
                            GameScreen2.activeSlot = 29;
                            GameScreen2.stageIndex = 3;
                            GameLoop.enterMode(7);
                            break;
                        case 30:
                            GameScreen2.activeSlot = 0;
                            GameLoop.enterMode(1);
                            break;
                        }
                        if (GameScreen2.pendingAction == 30) {
                            GameScreen2.activeSlot = 0;
                            GameLoop.enterMode(1);
                            GameScreen2.windowStart = 0;
                            GameScreen2.cursor = 0;
                            GameScreen2.actionRequest = -1;
                            GameScreen2.repeatDelay = 3;
                            GameScreen2.repeatDelayB = 3;
                            GameScreen2.pendingAction = -1;
                            GameScreen2.actionQueued = false;
                        } else {
                            GameScreen2.selection = 38;
                        }
                    }
                }
                break;

            case 3:
                if (GameScreen2.subPhase == 0) {
                    GameScreen2.introTimer += GameScreen2.deltaTime;
                    for (j = 0; j < GameScreen2.slotA.length; j++) {
                        if (GameScreen2.slotA[j] != 82) {
                            GameLoop.animateSlot(j, GameScreen2.introTimer);
                        }
                    }
                    if (GameScreen2.unitRenderers[GameScreen2.slotA.length - 1].isFinished()) {
                        for (int i = 0; i < GameScreen2.unitRenderers.length; i++) {
                            GameScreen2.unitRenderers[i].setAnimation(-1, 1);
                        }
                        GameScreen2.subPhase = 1;
                        GameScreen2.selection = 81;
                    }
                } else if (GameScreen2.subPhase == 1) {
                    if (!LevelScreen.isFrameHeld()) {
                        if (GameScreen2.selection == 83 && !GameScreen2.hasSave) {
                            GameScreen2.selection = -1;
                        }
                        if (GameScreen2.selection != -1 && (GameScreen2.actionRequest == 2 || GameScreen2.pendingAction == 85)) {
                            LevelScreen.setFrameLock();
                            if (GameScreen2.actionRequest == 2 && GameScreen2.selection == 81) {
                                if (GameScreen2.soundEnabled) {
                                    GameScreen2.musicEnabled = true;
                                    GameScreen2.soundEnabled = false;
                                    GameScreen2.playSound(5, 1);
                                } else if (GameScreen2.musicEnabled) {
                                    GameScreen2.musicEnabled = false;
                                    GameScreen2.stopSound();
                                } else {
                                    GameScreen2.soundEnabled = true;
                                    GameScreen2.playSound(9, 1);
                                }
                            } else {
                                GameScreen2.playSound(9, 1);
                            }
                        }
                    } else {
                        LevelScreen.tickFrameLock();
                        if (LevelScreen.isFrameFree()) {
                            LevelScreen.clearFrameLock();
                            if (GameScreen2.pendingAction == 85) {
                                GameLoop.enterMode(1);
                                GameScreen2.swapPending = 1;
                                GameScreen2.windowStart = 0;
                                GameScreen2.cursor = 0;
                                GameScreen2.actionRequest = -1;
                                GameScreen2.repeatDelay = 3;
                                GameScreen2.repeatDelayB = 3;
                                GameScreen2.pendingAction = -1;
                                GameScreen2.actionQueued = false;
                            } else if (GameScreen2.selection == 83) {
                                GameScreen2.subPhase = 2;
                                GameScreen2.redrawPending = 1;
                                GameScreen2.selection = 94;
                            } else if (GameScreen2.selection == 6) {
                                GameScreen2.menuPage = 0;
                                LevelLoader.restoreLayer(14);
                                GameLoop.enterMode(4);
                            } else if (GameScreen2.selection == 84) {
                                LevelLoader.restoreCellStack(4, 106);
                                if (GameScreen2.bannerData == null) {
                                    GameScreen2.bannerData = GameScreen2.replacePlaceholder(GameScreen2.bannerData = GameScreen2.getText(38), GameScreen2.appVersion);
                                }
                                GameLoop.enterMode(5);
                            } else if (GameScreen2.selection == 85) {
                                GameLoop.enterMode(1);
                                GameScreen2.swapPending = 1;
                            }
                        }
                    }
                } else if (GameScreen2.subPhase == 2) {
                    if (!LevelScreen.isFrameHeld()) {
                        if (GameScreen2.selection != -1 && GameScreen2.actionRequest == 2) {
                            GameScreen2.playSound(9, 1);
                            LevelScreen.setFrameLock();
                        }
                    } else {
                        LevelScreen.tickFrameLock();
                        if (LevelScreen.isFrameFree()) {
                            LevelScreen.clearFrameLock();
                            switch (GameScreen2.selection) {
                            case 93:
                                LevelLoader.resetSession();
                                GameLoop.initEntities();
                                GameSaveManager.initState();
                                for (j = 0; j < GameScreen2.worldIntroSeen.length; j++) {
                                    GameScreen2.worldIntroSeen[j] = false;
                                }
                                GameScreen2.restartPending = false;
                                GameScreen2.subPhase = 3;
                                GameScreen2.hasSave = false;
                                LevelLoader.setCell(4, 83, 7, 6);
                                GameScreen2.redrawPending = 1;
                                break;
                            case 94:
                                GameScreen2.subPhase = 1;
                                GameScreen2.redrawPending = 1;
                                break;
                            }
                            GameScreen2.selection = 81;
                            GameScreen2.windowStart = 0;
                            GameScreen2.actionRequest = -1;
                            GameScreen2.repeatDelay = 3;
                            GameScreen2.repeatDelayB = 3;
                        }
                    }
                } else if (GameScreen2.subPhase == 3) {
                    if (GameScreen2.actionRequest == 2) {
                        GameScreen2.playSound(9, 1);
                        GameScreen2.subPhase = 1;
                    }
                }
                break;

            case 4:
                GameLoop.handleKeys();
                break;

            case 5:
                GameScreen2.updateExitPrompt();
                break;

            case 6:
                if (!LevelScreen.isFrameHeld()) {
                    if (GameScreen2.actionRequest == 2) {
                        LevelScreen.setFrameLock();
                        GameScreen2.playSound(9, 1);
                    }
                } else {
                    LevelScreen.tickFrameLock();
                    if (LevelScreen.isFrameFree()) {
                        LevelScreen.clearFrameLock();
                        if (GameScreen2.selection == 93) {
                            if (GameScreen2.menuType == 6) {
                                GameScreen2.stopSound();
                                GloftWWNW.midlet.destroyApp(true);
                            }
                        } else if (GameScreen2.selection == 94 && GameScreen2.menuType == 6) {
                            GameLoop.enterMode(1);
                            GameScreen2.swapPending = 1;
                            GameScreen2.windowStart = 0;
                            GameScreen2.cursor = 0;
                            GameScreen2.actionRequest = -1;
                            GameScreen2.repeatDelay = 3;
                            GameScreen2.repeatDelayB = 3;
                        }
                    }
                }
                break;

            case 7:
                if (GameScreen2.stageState == 0) {
                    GameScreen2.stageTimer += GameScreen2.deltaTime;
                    if (GameScreen2.stageTimer >= 600) {
                        GameScreen2.slotEnabled[GameScreen2.stageIndex] = false;
                        GameScreen2.needsReload = true;
                        GameScreen2.stageState = 1;
                    }
                } else if (!LevelScreen.isFrameHeld()) {
                    if (GameScreen2.actionRequest == 2 || GameScreen2.pendingAction == 48) {
                        GameScreen2.playSound(9, 1);
                        LevelScreen.setFrameLock();
                    }
                } else {
                    LevelScreen.tickFrameLock();
                    if (LevelScreen.isFrameFree()) {
                        LevelScreen.clearFrameLock();
                        if (GameScreen2.pendingAction == 48) {
                            GameScreen2.activeRow = 0;
                            GameScreen2.activeSlot = -1;
                            GameScreen2.inGame = false;
                            GameLoop.enterMode(2);
                            GameScreen2.pendingAction = -1;
                            GameScreen2.actionQueued = false;
                            if (GameScreen2.unlockFlags[0]) {
                                GameScreen2.selection = 28;
                            } else if (GameScreen2.unlockFlags[3]) {
                                GameScreen2.selection = 29;
                            }
                        } else {
                            switch (GameScreen2.selection) {
                            case 38:
                                GameScreen2.activeRow = 1;
                                GameScreen2.activeIndex = 0;
                                break;
                            case 39:
                                GameScreen2.activeRow = 2;
                                GameScreen2.activeIndex = 1;
                                break;
                            case 40:
                                GameScreen2.activeRow = 3;
                                GameScreen2.activeIndex = 2;
                                break;
                            case 41:
                                GameScreen2.activeRow = 4;
                                GameScreen2.activeIndex = 3;
                                break;
                            case 42:
                                GameScreen2.activeRow = 5;
                                GameScreen2.activeIndex = 4;
                                break;
                            case 43:
                                GameScreen2.activeRow = 6;
                                GameScreen2.activeIndex = 5;
                                break;
                            case 44:
                                GameScreen2.activeRow = 7;
                                GameScreen2.activeIndex = 6;
                                break;
                            case 45:
                                GameScreen2.activeRow = 8;
                                GameScreen2.activeIndex = 7;
                                break;
                            case 46:
                                GameScreen2.activeRow = 9;
                                GameScreen2.activeIndex = 8;
                                break;
                            case 47:
                                GameScreen2.activeRow = 10;
                                GameScreen2.activeIndex = 9;
                                break;
                            case 48:
                                GameScreen2.activeRow = 0;
                                GameScreen2.activeSlot = -1;
                                GameScreen2.inGame = false;
                                GameLoop.enterMode(2);
                                break;
                            }
                            switch (GameScreen2.activeSlot) {
                            case 28:
                                GameScreen2.inGame = true;
                                GameScreen2.levelPick = GameScreen2.activeRow;
                                switchScreen(10, true, true);
                                break;
                            case 29:
                                GameScreen2.inGame = true;
                                GameScreen2.levelPick = GameScreen2.activeRow;
                                switchScreen(11, true, true);
                                break;
                            }
                        }
                    }
                }
                break;

            case 8:
                if (!LevelScreen.isFrameHeld()) {
                    if (GameScreen2.actionRequest == 2 || GameScreen2.selection == 116) {
                        LevelScreen.setFrameLock();
                        GameScreen2.playSound(9, 1);
                    }
                } else {
                    LevelScreen.tickFrameLock();
                    if (LevelScreen.isFrameFree()) {
                        LevelScreen.clearFrameLock();
                        if (GameScreen2.selection == 117) {
                            GameScreen2.isDemo = true;
                            GameSaveManager.initState();
                            GameScreen2.levelPick = 11;
                            PauseMenu.setSelection(0, 11);
                        } else if (GameScreen2.selection == 114) {
                            GameScreen2.isDemo = true;
                            GameSaveManager.initState();
                            GameScreen2.levelPick = 1;
                            switchScreen(10, true, true);
                        } else if (GameScreen2.selection == 113) {
                            GameScreen2.isDemo = true;
                            GameSaveManager.initState();
                            GameScreen2.levelPick = 1;
                            switchScreen(11, true, true);
                        } else if (GameScreen2.selection == 116) {
                            GameScreen2.isDemo = false;
                            GameScreen2.windowStart = 0;
                            GameScreen2.cursor = 0;
                            GameScreen2.actionRequest = -1;
                            GameScreen2.repeatDelay = 3;
                            GameScreen2.repeatDelayB = 3;
                            GameLoop.enterMode(1);
                        }
                    }
                }
                break;

            case 9:
                if (!LevelScreen.isFrameHeld()) {
                    if (GameScreen2.actionRequest == 2) {
                        LevelScreen.setFrameLock();
                        GameScreen2.playSound(9, 1);
                    }
                } else {
                    LevelScreen.tickFrameLock();
                    if (LevelScreen.isFrameFree()) {
                        LevelScreen.clearFrameLock();
                        if (GameScreen2.selection == 93) {
                            LevelLoader.resetSession();
                            GameLoop.initEntities();
                            GameSaveManager.initState();
                            switchScreen(7, false, false);
                            GameScreen2.inGame = false;
                        } else if (GameScreen2.selection == 94) {
                            GameScreen2.swapPending = 1;
                            GameLoop.enterMode(1);
                        }
                        GameScreen2.selection = -1;
                    }
                }
                break;
            }

            if (GameScreen2.needsReload) {
                GameScreen2.needsReload = false;
                LevelLoader.saveRecord(2);
            }
            break;

        case 2:
            if (GameScreen2.redrawPending == 1 || GameScreen2.offscreen) {
                if (!GameScreen2.offscreen) {
                    GameHelper.lockBuffer();
                }
                if (GameScreen2.menuType == 5 || GameScreen2.menuType == 4) {
                    CellState.showCell(4, 0);
                } else {
                    GameScreen2.drawGraphics.setColor(-15529395);
                    GameScreen2.fillRect(GameScreen2.drawGraphics, 0, 0, GameConstants.WIDTH, GameConstants.HEIGHT);
                }

                switch (GameScreen2.menuType) {
                case 0:
                    CellState.showCell(4, 118);
                    break;
                case 1:
                    for (k = 120; k <= 129; k++) {
                        CellState.showCell(4, k);
                    }
                    CellState.showCell(4, 118);
                    CellState.showCell(4, 101);
                    CellState.showCell(4, 102);
                    CellState.showCell(4, 103);
                    break;
                case 2:
                    CellState.repaintCell(4, 27);
                    break;
                case 3:
                    if (GameScreen2.subPhase == 2) {
                        GameScreen2.drawElement(GameScreen2.drawGraphics, 4, 92);
                        GameScreen2.drawText(GameScreen2.drawGraphics, GameScreen2.getText(18), 4, 95);
                    } else if (GameScreen2.subPhase == 1) {
                        CellState.showCell(4, 118);
                    }
                    break;
                case 6:
                    GameScreen2.drawElement(GameScreen2.drawGraphics, 4, 92);
                    GameScreen2.drawText(GameScreen2.drawGraphics, GameScreen2.getText(25), 4, 95);
                    break;
                }
                GameScreen2.redrawPending = 0;
                if (!GameScreen2.offscreen) {
                    GameHelper.unlockBuffer();
                }
            }
            if (!GameScreen2.offscreen) {
                GameHelper.restoreBuffer();
            }
            if (GameScreen2.offscreen) {
                GameScreen2.redrawPending = 1;
            }

            switch (GameScreen2.menuType) {
            case 0:
                if (GameScreen2.introPhase != 0) {
                    if (GameScreen2.introPhase != 1) {
                        if (GameScreen2.introPhase == 2) {
                            int[] logoFrames = { 101, 102, 103 };
                            for (k = 0; k < 4; k++) {
                                if (k <= GameScreen2.introFrame) {
                                    CellState.showCell(4, logoFrames[k]);
                                }
                            }
                        }
                    }
                }
                for (j = 0; j < 4; j++) {
                    if (GameScreen2.itemIds[j] >= 0) {
                        CellState.showCell(4, GameScreen2.itemIds[j]);
                    }
                    if (GameScreen2.itemIconsB[j] >= 0) {
                        GameScreen2.drawText(GameScreen2.drawGraphics, null, 4, GameScreen2.itemIconsB[j], 0, 0);
                    }
                    if (GameScreen2.itemIds[j] == 7 && !GameScreen2.tutorialDone) {
                        if ((GameScreen2.totalTime & 0x200) != 0)
                            CellState.showCell(4, 12);
                    }
                }
                break;
            case 1: {
                int i6 = GameScreen2.tileData[4][2][3] - GameScreen2.tileData[4][3][3];
                if (GameScreen2.swapPending > 0) {
                    GameScreen2.swapPending = 0;
                    Graphics g = GameScreen2.drawGraphics;
                    GameScreen2.drawGraphics = GameScreen2.backBufferGraphics;
                    GameScreen2.drawGraphics = g;
                }
                CellState.repaintCell(4, 119);
                for (int i = GameScreen2.windowStart; i < GameScreen2.itemCount; i++) {
                    if (GameScreen2.itemIds[i] >= 0 && i < GameScreen2.windowStart + 4) {
                        GameScreen2.drawElement(GameScreen2.drawGraphics, 4, GameScreen2.itemIds[i], LevelScreen.canShowHint(GameScreen2.selection == GameScreen2.itemIds[i]), 0, GameScreen2.windowStart * i6);
                    }
                    if (GameScreen2.itemIconsB[i] >= 0 && i < GameScreen2.windowStart + 4) {
                        GameScreen2.drawText(GameScreen2.drawGraphics, null, 4, GameScreen2.itemIconsB[i], 0, GameScreen2.windowStart * i6);
                    }
                    if (GameScreen2.itemIconsA[i] >= 0) {
                        GameScreen2.drawElement(GameScreen2.drawGraphics, 4, GameScreen2.itemIconsA[i], LevelScreen.canShowHint(GameScreen2.selection == GameScreen2.itemIconsA[i]), 0, GameScreen2.windowStart * i6);
                    }
                    if (GameScreen2.itemIconsC[i] >= 0) {
                        if (GameScreen2.itemIconsC[i] == 21) {
                            GameScreen2.drawText(GameScreen2.drawGraphics, GameScreen2.title, 4, GameScreen2.itemIconsC[i], 0, GameScreen2.windowStart * i6);
                        } else {
                            GameScreen2.drawText(GameScreen2.drawGraphics, null, 4, GameScreen2.itemIconsC[i], 0, GameScreen2.windowStart * i6);
                        }
                    }
                    if (GameScreen2.itemIds[i] == 7 && !GameScreen2.tutorialDone) {
                        if ((GameScreen2.totalTime & 0x200) != 0)
                            GameScreen2.drawElement(GameScreen2.drawGraphics, 4, 12, LevelScreen.canShowHint(GameScreen2.selection == 12), 0, GameScreen2.windowStart * i6);
                    }
                }
                GameRender.drawControlHints();
                break;
            }
            case 2: {
                int i7 = GameScreen2.sprites[34].getHeight(7) + GameScreen2.sprites[52].getHeight(0);
                if (GameScreen2.selection == 28) {
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 7, 8, 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, i7 + 75, 0, 0, 0);
                } else if (GameScreen2.selection == 29) {
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 7, 8, i7 + 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, 75, 0, 0, 0);
                } else {
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, i7 + 75, 0, 0, 0);
                }
                GameScreen2.currentFont.drawString(GameScreen2.drawGraphics, GameRender.levelTitle(2, 0), 125, 95, 3);
                GameScreen2.currentFont.drawString(GameScreen2.drawGraphics, GameRender.levelTitle(3, 0), 125, 75 + i7 + 20, 3);
                if (!GameLoop.isSlotActive(0))
                    GameScreen2.sprites[52].drawFrame(GameScreen2.drawGraphics, 3, 125, 75 + 20, 0, 0, 0);
                if (!GameLoop.isSlotActive(3))
                    GameScreen2.sprites[52].drawFrame(GameScreen2.drawGraphics, 3, 125, 75 + i7 + 20, 0, 0, 0);
                break;
            }
            case 3:
                if (GameScreen2.subPhase != 1 && GameScreen2.subPhase != 0) {
                    if (GameScreen2.subPhase == 2) {
                        GameLoop.drawControlIcons();
                    } else if (GameScreen2.subPhase == 3) {
                        CellState.showCell(4, 96);
                        CellState.repaintCell(4, 97);
                        if ((GameScreen2.totalTime & 0x200) != 0)
                            CellState.repaintCell(4, 98);
                    }
                } else {
                    int i7 = GameScreen2.tileData[4][81][3] - GameScreen2.tileData[4][82][3];
                    int i10 = 0;
                    for (k = GameScreen2.windowStart; k < 4; k++) {
                        if (k + 81 > 82)
                            i10 = i7;
                        if (k + 81 != 82) {
                            GameScreen2.drawElement(GameScreen2.drawGraphics, 4, k + 81, LevelScreen.canShowHint(GameScreen2.selection == k + 81), 0, GameScreen2.windowStart * i7 + i10);
                        }
                        if (!GameScreen2.hasSave && GameScreen2.subPhase == 1)
                        GameScreen2.drawElement(GameScreen2.drawGraphics, 4, 13, 0, i7);
                    }

                    for (k = GameScreen2.windowStart; k < 4; k++) {
                        int i11;
                        if (k + 86 > 87)
                            i11 = i7;
                        else {
                            i11 = 0;
                        }
                        if (k + 81 == 81) {
                            GameScreen2.textBuffer.delete(0, GameScreen2.textBuffer.length());
                            GameScreen2.textBuffer.append(GameScreen2.getText(112));
                            GameScreen2.textBuffer.append(": ");
                            if (GameScreen2.musicEnabled)
                                GameScreen2.textBuffer.append(GameScreen2.getText(33));
                            else if (GameScreen2.soundEnabled)
                                GameScreen2.textBuffer.append(GameScreen2.getText(78));
                            else
                                GameScreen2.textBuffer.append(GameScreen2.getText(35));
                            GameScreen2.drawText(GameScreen2.drawGraphics, GameScreen2.textBuffer.toString(), 4, 86, 0, GameScreen2.windowStart * i7 + i11);
                        } else if (k + 86 != 87) {
                            GameScreen2.drawText(GameScreen2.drawGraphics, null, 4, k + 86, 0, GameScreen2.windowStart * i7 + i11);
                        }
                    }
                    if (GameScreen2.subPhase == 1) {
                        GameRender.drawControlHints();
                    }
                    if (GameScreen2.subPhase != 0) {
                        GameScreen2.drawElement(GameScreen2.drawGraphics, 4, 85, LevelScreen.canShowHint(GameScreen2.pendingAction == 85));
                    }
                }
                break;
            case 4:
                GameLoop.drawStageMenu();
                break;
            case 5: {
                LevelLoader.setCell(4, 106, 11, -1);
                short[] cell = GameScreen2.tileData[4][106];
                GameScreen2.drawTextBox(GameScreen2.drawGraphics, GameScreen2.bannerData, cell[2], cell[3], cell[5], cell[6], cell[9], cell[7], cell[10], 4, 106);
                CellState.repaintCell(4, 108);
                GameScreen2.drawElement(GameScreen2.drawGraphics, 4, 15, LevelScreen.canShowHint(GameScreen2.getPressedKey() == 14 || GameScreen2.getPressedKey() == 2 || GameScreen2.getHeldKey() == 14 || GameScreen2.getHeldKey() == 2));
                GameScreen2.drawElement(GameScreen2.drawGraphics, 4, 105, LevelScreen.canShowHint(GameScreen2.selection == 105));
                break;
            }
            case 6:
                GameLoop.drawControlIcons();
                break;
            case 7: {
                boolean[] abool = new boolean[5];
                int k4;
                int k1;
                for (k4 = 0; k4 < abool.length; k4++) {
                    abool[k4] = false;
                }
                // 标记尚未解锁的关卡
                for (k1 = 38; k1 <= 48 && k1 - 38 < 5; k1++) {
                    int i6_1;
                    switch (k1) {
                    case 38:
                        i6_1 = 0;
                        break;
                    case 39:
                        i6_1 = 1;
                        break;
                    case 40:
                        i6_1 = 2;
                        break;
                    case 41:
                        i6_1 = 3;
                        break;
                    case 42:
                        i6_1 = 4;
                        break;
                    case 43:
                        i6_1 = 5;
                        break;
                    case 44:
                        i6_1 = 6;
                        break;
                    case 45:
                        i6_1 = 7;
                        break;
                    case 46:
                        i6_1 = 8;
                        break;
                    case 47:
                        i6_1 = 9;
                        break;
                    default:
                        i6_1 = -1;
                    }
                    if (i6_1 >= 0) {
                        int k3 = GameScreen2.slotScores[GameScreen2.stageIndex];
                        if (GameScreen2.stageState != 0) {
                            if (i6_1 <= k3)
                                k3 = 1;
                            else {
                                k3 = 0;
                            }
                        } else {
                            if (i6_1 < k3)
                                k3 = 1;
                            else {
                                k3 = 0;
                            }
                        }
                        if (k3 == 0)
                            abool[i6_1] = true;
                    }
                }
                k = GameScreen2.sprites[34].getHeight(7);
                if (GameScreen2.selection == 38) {
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 7, 8, 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, k + 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, (k << 1) + 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, k * 3 + 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, (k << 2) + 75, 0, 0, 0);
                } else if (GameScreen2.selection == 39) {
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 7, 8, k + 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, (k << 1) + 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, k * 3 + 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, (k << 2) + 75, 0, 0, 0);
                } else if (GameScreen2.selection == 40) {
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, k + 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 7, 8, (k << 1) + 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, k * 3 + 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, (k << 2) + 75, 0, 0, 0);
                } else if (GameScreen2.selection == 41) {
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, k + 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, (k << 1) + 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 7, 8, k * 3 + 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, (k << 2) + 75, 0, 0, 0);
                } else if (GameScreen2.selection == 42) {
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, k + 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, (k << 1) + 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, k * 3 + 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 7, 8, (k << 2) + 75, 0, 0, 0);
                } else {
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, k + 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, (k << 1) + 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, k * 3 + 75, 0, 0, 0);
                    GameScreen2.sprites[34].drawFrame(GameScreen2.drawGraphics, 6, 8, (k << 2) + 75, 0, 0, 0);
                }
                String stageLabel = new StringBuffer().append(GameScreen2.getText(115)).append(" 1").toString();
                GameScreen2.currentFont.drawString(GameScreen2.drawGraphics, stageLabel, 120, 95, 3);
                stageLabel = new StringBuffer().append(GameScreen2.getText(115)).append(" 2").toString();
                GameScreen2.currentFont.drawString(GameScreen2.drawGraphics, stageLabel, 120, 75 + k + 20, 3);
                stageLabel = new StringBuffer().append(GameScreen2.getText(115)).append(" 3").toString();
                GameScreen2.currentFont.drawString(GameScreen2.drawGraphics, stageLabel, 120, 75 + k * 2 + 20, 3);
                stageLabel = new StringBuffer().append(GameScreen2.getText(115)).append(" 4").toString();
                GameScreen2.currentFont.drawString(GameScreen2.drawGraphics, stageLabel, 120, 75 + k * 3 + 20, 3);
                stageLabel = new StringBuffer().append(GameScreen2.getText(115)).append(" 5").toString();
                GameScreen2.currentFont.drawString(GameScreen2.drawGraphics, stageLabel, 120, 75 + (k << 2) + 20, 3);
                for (k4 = 0; k4 < 5; k4++) {
                    if (abool[k4])
                        GameScreen2.sprites[52].drawFrame(GameScreen2.drawGraphics, 3, 120, k4 * k + 75 + 20, 0, 0, 0);
                }
                int textIdx = 0;
                switch (GameScreen2.activeSlot) {
                case 28:
                    textIdx = 29;
                    break;
                case 29:
                    textIdx = 32;
                    break;
                default:
                    break;
                }
                String infoText = GameLoop.getString(textIdx % 1024, 0);
                CellState.drawLabel(GameScreen2.drawGraphics, infoText, 4, 49);
                break;
            }
            case 8:
                GameLoop.drawOptionsMenu();
                break;
            case 9: {
                Graphics gm = GameScreen2.drawGraphics;
                GameScreen2.drawElement(gm, 4, 92);
                GameScreen2.drawText(gm, null, 4, 99);
                GameScreen2.drawElement(gm, 4, 93, LevelScreen.canShowHint(GameScreen2.selection == 93));
                GameScreen2.drawElement(gm, 4, 94, LevelScreen.canShowHint(GameScreen2.selection == 94));
                GameScreen2.drawText(gm, GameScreen2.getText(4), 2, 4);
                GameScreen2.drawText(gm, GameScreen2.getText(5), 2, 5);
                GameRender.drawHudButton();
                break;
            }
            }
            if (GameScreen2.subPhase != 3) {
                if (GameScreen2.menuType != 0) {
                    if (GameScreen2.menuType != 5) {
                        if (GameScreen2.menuType != 4) {
                            if (GameScreen2.menuType != 0) {
                                if (GameScreen2.menuType != 3 || GameScreen2.subPhase != 0)
                                    GameRender.drawHudButton();
                            }
                            if (GameScreen2.menuType == 2) {
                                GameScreen2.drawElement(GameScreen2.drawGraphics, 4, 30, LevelScreen.canShowHint(GameScreen2.pendingAction == 30));
                            } else if (GameScreen2.menuType == 7) {
                                GameScreen2.drawElement(GameScreen2.drawGraphics, 4, 48, LevelScreen.canShowHint(GameScreen2.pendingAction == 48));
                            }
                        }
                    }
                }
            }
            break;
        case 3:
            GameScreen2.bannerData = null;
            GameScreen2.unitRenderers = null;
            GameScreen2.slotB = null;
            GameScreen2.slotA = null;
            GameScreen2.slotC = null;
            GameScreen2.slotD = null;
            GameScreen2.itemIconsA = null;
            GameScreen2.itemIconsC = null;
            GameScreen2.title = null;
            try {
                GameScreen2.stopSound();
            } catch (Exception e) {
            }
            break;
        default:
            break;
        }
    }

    /* =========================================================
       检查代码是否存在
       ---------------------------------------------------------
       检查指定的代码是否出现在模式表中
       ========================================================= */
    public static boolean containsCode(int code) {
        if (GameConstants.SHARED_SPRITES != null) {
            for (int i = 0; i < GameConstants.SHARED_SPRITES.length; i++) {
                if (code == GameConstants.SHARED_SPRITES[i]) {
                    return true;
                }
            }
        }
        return false;
    }

    /* =========================================================
       重置游戏字段
       ---------------------------------------------------------
       重置资源加载相关的状态变量
       ========================================================= */
    public static void resetGameFields() {
        GameScreen2.spriteIdsToLoad = null;
        GameScreen2.spriteLoadCount = 0;
        GameScreen2.extraLoadIds = null;
        GameScreen2.extraLoadCount = 0;
        GameScreen2.loadingDone = false;
        GameScreen2.loadCursor = 0;
        GameScreen2.extraLoadIndex = 0;
        GameScreen2.loadProgress = 0;
        GameScreen2.loadLevelResource = false;
    }

    /* =========================================================
       设置游戏阶段
       ---------------------------------------------------------
       启动画面阶段的资源加载与绘制
       ========================================================= */
    public static void setupPhase(int phase) {
        if (phase == 0) {
            GameScreen2.loadStep = 0;
            GameScreen2.shortCommands = new short[18][][];
            GameScreen2.tileData = new short[18][][];

            for (int i = 0; i < GameScreen2.shortCommands.length; i++) {
                GameScreen2.shortCommands[i] = null;
                GameScreen2.tileData[i] = null;
            }

            GameScreen2.systemSprites[1] = new SpriteSheet();
            GameScreen2.openPack("/7");
            GameScreen2.systemSprites[1].load(GameScreen2.loadEntry(1), 0);
            GameScreen2.systemSprites[1].setFrame(0, 0, -1, -1);
            GameScreen2.closePack();

        } else if (phase == 1) {
            if (GameScreen2.elapsedTime >= 3000) {
                switch (GameScreen2.loadStep) {
                case 0:
                    GameScreen2.systemSprites[0] = new SpriteSheet();
                    GameScreen2.openPack("/7");
                    GameScreen2.systemSprites[0].load(GameScreen2.loadEntry(0), 0);
                    GameScreen2.systemSprites[0].setFrame(0, 0, -1, -1);
                    GameScreen2.systemSprites[0].finish();
                    GameScreen2.closePack();
                    GameScreen2.loadMimeTypes("/0");
                    GameScreen2.soundStreams = new ByteArrayInputStream[23];
                    GameScreen2.soundFormats = new byte[23];
                    for (int i = 0; i < 4; i++) {
                        GameScreen2.loadTextPack("/5", i);
                    }
                    GameScreen2.openPack("/3");

                    for (int i = 0; i < GameScreen2.shortCommands.length; i++) {
                        int map = i;
                        byte[] data = GameScreen2.loadEntry(i);
                        // 每条记录为 8 字节头，加上 (长度 + 1) 个 short
                        int count = 0;
                        for (int j = 0; j < data.length; j += 8, j += GameScreen2.getShort(data, j) + 1 << 1) {
                            count++;
                        }
                        int off = 0;
                        GameScreen2.shortCommands[map] = new short[count][];
                        GameScreen2.tileData[map] = new short[count][];
                        for (int j = 0; j < count; j++) {
                            int len = 5 + GameScreen2.getShort(data, off + 8);
                            GameScreen2.shortCommands[map][j] = new short[len];
                            GameScreen2.tileData[map][j] = new short[len];
                            short[] array = GameScreen2.shortCommands[map][j];
                            for (int k = 0; k < len; k++) {
                                array[k] = GameScreen2.getShort(data, off);
                                off += 2;
                            }
                            int flags;
                            if (array[0] == 1 && (flags = array[6]) >= 0) {
                                switch (array[7]) {
                                case -3:
                                    flags |= 0x400;
                                    break;
                                case -2:
                                    flags |= 0x200;
                                    break;
                                }
                                array[7] = 0;
                                array[6] = (short) flags;
                            }
                        }
                        LevelLoader.restoreLayer(map);
                    }
                    GameScreen2.closePack();
                    GameScreen2.loadStep = 1;
                    break;

                case 1:
                    switchScreen(3, true, false);
                    break;
                }
                GameScreen2.elapsedTime = 0;
            }
        } else if (phase == 2) {
            switch (GameScreen2.loadStep) {
            case 0:
                GameScreen2.drawGraphics.setColor(0x00FFFFFF);
                GameScreen2.fillRect(GameScreen2.drawGraphics, 0, 0, GameConstants.WIDTH, GameConstants.HEIGHT);
                GameScreen2.systemSprites[1].drawFrame(GameScreen2.drawGraphics, 0, GameConstants.WIDTH >> 1, GameConstants.HEIGHT >> 1, 0, 0, 0);
                break;
            case 1:
                GameScreen2.drawGraphics.setColor(0x00000000);
                GameScreen2.fillRect(GameScreen2.drawGraphics, 0, 0, GameConstants.WIDTH, GameConstants.HEIGHT);
                GameScreen2.systemSprites[0].drawFrame(GameScreen2.drawGraphics, 0, GameConstants.WIDTH >> 1, GameConstants.HEIGHT >> 1, 0, 0, 0);
                break;
            }
        } else if (phase == 3) {
            SpriteSheet.clearCache();
            SpriteSheet.setCacheSize(0, 300);
            GameScreen2.systemSprites[1].unload();
            GameScreen2.systemSprites[1] = null;
            GameScreen2.systemSprites[0].unload();
            GameScreen2.systemSprites[0] = null;
            GameScreen2.openPack("/2");
            byte[] buf1 = GameScreen2.loadEntry(0);
            GameScreen2.mainFont = new SpriteSheet();
            GameScreen2.mainFont.load(buf1, 0);
            short[] commands = (short[]) GameScreen2.loadShortArray(2); 
            GameScreen2.mainFont.loadCommands(commands);
            byte[] buf3 = GameScreen2.loadEntry(1);
            GameScreen2.secondaryFont = new SpriteSheet();
            GameScreen2.secondaryFont.load(buf3, 0);
            GameScreen2.secondaryFont.appendFrom(GameScreen2.mainFont);
            GameScreen2.closePack();
            GameScreen2.mainFont.setPalette(0);
            GameScreen2.secondaryFont.setPalette(0);
            GameScreen2.mainFont.optimize();
            GameScreen2.currentFont = GameScreen2.mainFont;
            GameScreen2.rebuildMenu();
        }
    }
    
    /* =========================================================
       检查状态编号
       ---------------------------------------------------------
       判断状态是否为 9、10、11、14 之一
       ========================================================= */
    public static boolean isSoftKey(int keyCode) {
        if (keyCode == 9 || keyCode == 14 || keyCode == 10 || keyCode == 11) {
            return true;
        }
        return false;
    }

    /* =========================================================
       检查固定保留集合
       ---------------------------------------------------------
       判断资源编号是否属于释放缓存时始终保留的集合
       ========================================================= */
    public static boolean isActionKey(int keyCode) {
        boolean isNumeric = (keyCode == 47 || keyCode == 36 || keyCode == 56 || keyCode == 5 || keyCode == 3 || keyCode == 28 || keyCode == 10 || keyCode == 4 || keyCode == 59 || keyCode == 27);
        if (isNumeric) {
            return true;
        }
        boolean isFunction = (keyCode == 34 || keyCode == 37 || keyCode == 29 || keyCode == 11);
        if (isFunction) {
            return true;
        }
        return false;
    }

    /* =========================================================
       检查状态转换
       ---------------------------------------------------------
       在特定状态下检查并执行相应的操作
       ========================================================= */
    public static void checkTransition() {
        if (GameScreen2.state == 9) {
            if (!GameScreen2.quitRequested) {
                if (GameScreen2.worldIndex == 0
                        || GameScreen2.worldIndex == 1
                        || GameScreen2.worldIndex == 2
                        || GameScreen2.worldIndex == 3
                        || GameScreen2.worldIndex == 4
                        || GameScreen2.worldIndex == 5
                        || GameScreen2.worldIndex == 6
                        || GameScreen2.worldIndex == 8
                        || GameScreen2.worldIndex == 12
                        || GameScreen2.worldIndex == 16
                        || GameScreen2.worldIndex == 15) {
                    GameScreen2.hasDrawn = false;
                    LevelScreen.clearFrameLock();
                    PauseMenu.resetGame();
                    GameScreen2.quitRequested = true;
                    Renderer.backBuffers[0][0].getGraphics();
                    Renderer.drawImage(GameScreen2.drawGraphics, 0, 0, 0);
                } else if (GameScreen2.worldIndex == 15) {
                    GameScreen2.selectedItem = 30;
                }
            } else if (GameScreen2.quitRequested) {
                if (GameScreen2.menuState == 3) {
                    GameScreen2.selectedItem = 30;
                }
            }
        } else if (GameScreen2.state == 10) {
            if (!GameScreen2.quitRequested) {
                if (GameScreen2.bonusIndex == 0
                        || GameScreen2.bonusIndex == 1
                        || GameScreen2.bonusIndex == 6) {
                    GameScreen2.quitRequested = true;
                    PauseMenu.resetGame();
                } else if (GameScreen2.bonusIndex == 10) {
                    GameScreen2.pendingAction = 1;
                }
            } else if (GameScreen2.quitRequested) {
                if (GameScreen2.menuState == 3) {
                    GameScreen2.selectedItem = 30;
                }
            }
        } else if (GameScreen2.state == 11) {
            if (!GameScreen2.quitRequested) {
                if (GameScreen2.stageOption == 0
                        || GameScreen2.stageOption == 1
                        || GameScreen2.stageOption == 2
                        || GameScreen2.stageOption == 3) {
                    GameScreen2.quitRequested = true;
                    PauseMenu.resetGame();
                    MiniGame.refreshCanvas();
                } else if (GameScreen2.stageOption == 4) {
                    GameScreen2.pendingAction = 1;
                }
            } else if (GameScreen2.quitRequested) {
                if (GameScreen2.menuState == 3) {
                    GameScreen2.selectedItem = 30;
                }
            }
        } else if (GameScreen2.state == 5) {
            if (GameScreen2.menuType == 6 || GameScreen2.menuType == 9 || (GameScreen2.menuType == 3 && GameScreen2.subPhase == 2)) {
                GameScreen2.selection = 94;
            }
        } else if (GameScreen2.state == 7) {
            if (GameScreen2.worldMapPhase != 3) {
                return;
            }
        } else if (GameScreen2.state == 3) {
            GameScreen2.selection = 1;
        } else if (GameScreen2.state == 14) {
            if (GameScreen2.selectionIndex == 2 || GameScreen2.selectionIndex == 3) {
                GameScreen2.selection = 10;
            } else if (GameScreen2.selectionIndex == 4) {
                GameScreen2.selection = 9;
            }
        }
    }

    /* =========================================================
       切换屏幕
       ---------------------------------------------------------
       切换到指定的屏幕状态
       ========================================================= */
    public static void switchScreen(int mode, boolean clear, boolean flag) {
        GameScreen2.transitionIndex = -1;
        if (isSoftKey(GameScreen2.state)) {
            GameScreen2.returningFromGame = true;
            if (mode == 5) {
                GameScreen2.resumePending = true;
            }
        } else {
            GameScreen2.returningFromGame = false;
        }
        GameScreen2.clearKeys();
        if (clear) {
            GameScreen2.nextState = 1;
            GameScreen2.loadTarget = mode;
            GameScreen2.showLoadingScreen = flag;
        } else {
            GameScreen2.nextState = mode;
        }
        GameScreen2.stateChangePending = true;
    }

    /* =========================================================
       推进关卡
       ---------------------------------------------------------
       将指定位置的关卡推进到新的等级（最多到 9）
       ========================================================= */
    public static void advanceLevel(int index, int level) {
        if (GameScreen2.slotScores[index] == level && level < 9) {
            GameScreen2.slotScores[index] = level + 1;
            GameScreen2.slotEnabled[index] = true;
        }
    }

    /* =========================================================
       加载下一个资源
       ---------------------------------------------------------
       按顺序加载下一个资源
       ========================================================= */
    public static void loadNextResource() {
        if (GameScreen2.loadCursor == 0) {
            GameScreen2.openPack("/1");
        }
        while (GameScreen2.loadCursor < GameScreen2.spriteIdsToLoad.length
                && GameScreen2.sprites[GameScreen2.spriteIdsToLoad[GameScreen2.loadCursor]] != null) {
            GameScreen2.loadCursor++;
        }
        if (GameScreen2.loadCursor < GameScreen2.spriteIdsToLoad.length) {
            if (GameScreen2.sprites[GameScreen2.spriteIdsToLoad[GameScreen2.loadCursor]] == null) {
                byte[] data = GameScreen2.loadEntry(GameScreen2.spriteIdsToLoad[GameScreen2.loadCursor]);
                GameScreen2.sprites[GameScreen2.spriteIdsToLoad[GameScreen2.loadCursor]] = new SpriteSheet();
                GameScreen2.sprites[GameScreen2.spriteIdsToLoad[GameScreen2.loadCursor]].load(data, 0);
                if (!GameRender.isSpecialEntry(GameScreen2.spriteIdsToLoad[GameScreen2.loadCursor])) {
                    GameScreen2.sprites[GameScreen2.spriteIdsToLoad[GameScreen2.loadCursor]].setPalette(0);
                }
            }
            GameScreen2.loadCursor++;
        }
        if (GameScreen2.loadCursor == GameScreen2.spriteIdsToLoad.length) {
            GameScreen2.closePack();
        }
        if (GameScreen2.loadTarget == 9) {
            if (GameScreen2.sprites[36] != null) {
                GameScreen2.sprites[36].setPalette(0);
            }
            if (GameScreen2.sprites[10] != null) {
                GameScreen2.sprites[10].setPalette(0);
            }
        }
        if (GameScreen2.sprites[29] != null) {
            GameScreen2.sprites[29].setPalette(0);
        }
        if (GameScreen2.sprites[3] != null) {
            GameScreen2.sprites[3].setPalette(0);
        }
    }

    /* =========================================================
       预加载资源
       ---------------------------------------------------------
       模式表包含 2 或 48 且对应精灵未加载时，加载它们
       ========================================================= */
    public static void preloadResources() {
        int[] ids = GameConstants.SHARED_SPRITES;
        boolean needLoad = false;
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == 2 && GameScreen2.systemSprites[ids[i]] == null) {
                    needLoad = true;
                    break;
                }
                if (ids[i] == 48 && GameScreen2.sprites[ids[i]] == null) {
                    needLoad = true;
                    break;
                }
            }
        }
        if (!needLoad) {
            return;
        }
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == 2 && GameScreen2.systemSprites[ids[i]] == null) {
                GameScreen2.openPack("/7");
                GameScreen2.systemSprites[ids[i]] = new SpriteSheet();
                byte[] raw = GameScreen2.loadEntry(ids[i]);
                GameScreen2.systemSprites[ids[i]].load(raw, 0);
                GameScreen2.systemSprites[ids[i]].setPalette(0);
                GameScreen2.closePack();
            }
            if (ids[i] == 48 && GameScreen2.sprites[ids[i]] == null) {
                GameScreen2.openPack("/1");
                GameScreen2.sprites[ids[i]] = new SpriteSheet();
                byte[] raw = GameScreen2.loadEntry(ids[i]);
                GameScreen2.sprites[ids[i]].load(raw, 0);
                GameScreen2.sprites[ids[i]].setFrame(0, 0, -1, -1);
                GameScreen2.sprites[ids[i]].finish();
                GameScreen2.closePack();
            }
        }
    }
}
