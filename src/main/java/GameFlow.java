/*
 * Drives the menu, splash and loading screens as static routines that read and write shared fields
 * on GameScreen, plus helpers that free, preload and load sprite sheets. handleMainMenu and
 * handleSplash are each called with a phase number: 0 sets up the state, 1 runs one update tick, 2
 * draws a frame and 3 releases what the state held, so phase 0 must run before the others. Most
 * menu actions are not taken when the key is pressed: the press starts a frame lock, and the
 * action runs on a later tick when LevelScreen reports that lock expired. switchScreen only
 * records the next state and raises stateChangePending, and onResume picks a pause menu or a safe
 * default choice for the state that was active. loadNextResource loads at most one sprite sheet
 * per call so a loading screen can advance between calls.
 */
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
       释放共享精灵表中既不在保留列表中、也不属于常驻集合的精灵
       ========================================================= */
    public static void releaseCachesExcept(int[] keepIds) {
        // Each entry of the shared sprite table is freed unless it is in keepIds or in the
        // persistent set; a null keepIds keeps only the persistent set.
        for (int i = 0; i < GameConstants.SHARED_SPRITES.length; i++) {
            // The id indexes one of two arrays, chosen below by comparing it with the length of
            // systemSprites.
            int id = GameConstants.SHARED_SPRITES[i];

            // 判断是否需要保留（编号 66 由 33 或 38 代为保留）
            boolean keep = false;
            // Entry 66 is never matched against itself: it survives only when keepIds holds 33 or
            // 38, so passing 66 alone does not keep it.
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
            // isPersistentSprite is checked on every entry, so sprites such as 34 or 47 are never
            // freed here, whatever keepIds holds.
            if (!keep && !isPersistentSprite(GameConstants.SHARED_SPRITES[i])) {
                // 释放不需要的资源
                if (GameConstants.SHARED_SPRITES[i] > GameScreen.systemSprites.length) {
                    // Ids above the length of systemSprites are cleared in the larger sprites
                    // array; for example, with a systemSprites length of 10, id 12 clears
                    // sprites[12].
                    GameScreen.sprites[GameConstants.SHARED_SPRITES[i]] = null; // 从扩展区域释放
                } else {
                    // Smaller ids are cleared in systemSprites, the array that also holds the
                    // splash and system sheets loaded in handleSplash and preloadResources.
                    GameScreen.systemSprites[GameConstants.SHARED_SPRITES[i]] = null; // 从标准区域释放
                }
            }
        }
    }

    /* =========================================================
       主菜单（状态 5）
       ---------------------------------------------------------
       阶段 0 初始化，阶段 1 更新逻辑，阶段 2 渲染，阶段 3 释放
       ========================================================= */
    public static void handleMainMenu(int phase) {
        // j and k are loop counters shared by several cases below; k is also reused as a row
        // height in the level-list drawing.
        int j, k;
        int minIdx, maxIdx;

        // Phase 0 sets up the menu, 1 reads keys and runs the current sub-menu's logic, 2 draws, 3
        // drops the arrays and text the menu built.
        switch (phase) {
        case 0:
            // swapPending and the fields after it are the same set that the back actions below
            // reset when returning to the main list.
            GameScreen.swapPending = 1;
            GameScreen.menuSavePending = false;
            LevelLoader.restoreGroup(4);
            // When a record was loaded, its first byte set to 1 means the more-games entry was
            // already visited, which stops its blinking badge from being drawn.
            GameSaveManager.tryLoadRecord();
            if (GameScreen.recordBuffer != null) {
                GameScreen.moreGamesVisited = GameScreen.getByte(GameScreen.recordBuffer, 0) == 1;
            }
            GameScreen.windowStart = 0;
            GameScreen.cursor = 0;
            GameScreen.actionRequest = -1;
            GameScreen.repeatDelay = 3;
            GameScreen.repeatDelayB = 3;
            GameScreen.quitRequested = false;
            GameScreen.pendingAction = -1;
            // dialogY starts above the screen by HEIGHT minus 65; the about page's back action
            // sets it to the same value.
            GameScreen.dialogY = -GameConstants.HEIGHT + 65;
            GameScreen.actionQueued = false;
            // hasSave takes the result of loading record 2; only when that record exists are the
            // saved state and progress unpacked from it.
            if (GameScreen.hasSave = LevelLoader.loadRecord(2)) {
                LevelLoader.loadRecord(2);
                GameSaveManager.unpackState();
                GameSaveManager.unpackProgress();
            }

            // introShown decides both the layout shift below and whether the entries for kinds 7
            // and 10 are added.
            boolean introShown = GameDialog.isShowingIntro();
            GameScreen.quickPlay = false;
            GameScreen.fromExtrasMenu = false;
            GameScreen.isDemo = false;
            GameScreen.inputLocked = false;
            // The five parallel arrays hold up to eleven entries, one per index; the update and
            // draw code read them by the same cursor index, and mainMenuCount must be reset so
            // entries are appended from 0.
            GameScreen.mainMenuKinds = new int[11];
            GameScreen.mainMenuButtons = new int[11];
            GameScreen.mainMenuIcons = new int[11];
            GameScreen.mainMenuLabels = new int[11];
            GameScreen.mainMenuBadges = new int[11];
            GameScreen.mainMenuCount = 0;

            // Without the intro entries, column 3 of cells 9, 25, 6, 24, 5 and 23 is taken from
            // cells 6, 24, 5, 23, 7 and 22. The order matters because cells 6, 24, 5 and 23 are
            // both targets and sources: each is read before the call that rewrites it, so swapping
            // two lines would copy an already shifted value.
            if (!introShown) {
                LevelLoader.setCell(4, 9, 3, GameScreen.layoutCells[4][6][3]);
                LevelLoader.setCell(4, 25, 3, GameScreen.layoutCells[4][24][3]);
                LevelLoader.setCell(4, 6, 3, GameScreen.layoutCells[4][5][3]);
                LevelLoader.setCell(4, 24, 3, GameScreen.layoutCells[4][23][3]);
                LevelLoader.setCell(4, 5, 3, GameScreen.layoutCells[4][7][3]);
                LevelLoader.setCell(4, 23, 3, GameScreen.layoutCells[4][22][3]);
            }
            // Entries are appended in display order, so this first entry always sits at cursor 0,
            // the index the back actions reset the cursor to.
            GameLoop.addMainMenuItem(0, 2, 16);
            if (GameScreen.hasSave) {
                // With a save, the second entry carries a badge whose text is cell 21's text with
                // the completion percentage put in place of the marker.
                int progress = GameLoop.getCompletionPercent();
                GameScreen.progressBadgeText = GameScreen.getText(GameScreen.layoutCells[4][21][11]);
                // 将标题中的 "YYY" 替换为完成度
                int markerIndex = GameScreen.progressBadgeText.indexOf("YYY");
                GameScreen.textBuffer.delete(0, GameScreen.textBuffer.length());
                GameScreen.textBuffer.append(GameScreen.progressBadgeText);
                if (markerIndex < 0) {
                    GameScreen.progressBadgeText = GameScreen.textBuffer.toString();
                } else {
                    // Removing three characters and inserting the number at the same index keeps
                    // the text on both sides of the marker in place.
                    GameScreen.textBuffer.delete(markerIndex, markerIndex + 3);
                    GameScreen.textBuffer.insert(markerIndex, progress);
                    GameScreen.progressBadgeText = GameScreen.textBuffer.toString();
                }
                GameScreen.addMainMenuItem(1, 3, 18, -1, 21);
            } else {
                GameLoop.addMainMenuItem(1, 3, 17);
            }
            // When no extra is unlocked, cell 4 gets 6 in column 7 and the entry is added through
            // the five-argument form with 13 as its fourth argument; otherwise the cell is fully
            // restored first.
            if (GameLoop.isAnyExtraUnlocked()) {
                LevelLoader.restoreWholeCell(4, 4);
                GameLoop.addMainMenuItem(2, 4, 20);
            } else {
                LevelLoader.setCell(4, 4, 7, 6);
                GameScreen.addMainMenuItem(2, 4, 19, 13, -1);
            }
            if (introShown) {
                GameLoop.addMainMenuItem(7, 7, 22);
                if (GameDialog.isShowingBonus()) {
                    GameLoop.addMainMenuItem(10, 8, 26);
                }
            }
            // Column 3 of the six cells is moved by delta, the column-3 difference between cells 3
            // and 2. For example with 120 and 90 every one moves by 30; this runs after the block
            // above, so both shifts can apply to the same cells.
            if (GameDialog.isShowingBonus()) {
                int delta = GameScreen.layoutCells[4][3][3] - GameScreen.layoutCells[4][2][3];
                LevelLoader.setCell(4, 5, 3, GameScreen.layoutCells[4][5][3] + delta);
                LevelLoader.setCell(4, 23, 3, GameScreen.layoutCells[4][23][3] + delta);
                LevelLoader.setCell(4, 6, 3, GameScreen.layoutCells[4][6][3] + delta);
                LevelLoader.setCell(4, 24, 3, GameScreen.layoutCells[4][24][3] + delta);
                LevelLoader.setCell(4, 9, 3, GameScreen.layoutCells[4][9][3] + delta);
                LevelLoader.setCell(4, 25, 3, GameScreen.layoutCells[4][25][3] + delta);
            }
            GameLoop.addMainMenuItem(3, 5, 23);
            GameLoop.addMainMenuItem(4, 6, 24);
            GameLoop.addMainMenuItem(6, 9, 25);
            // Both extras fields start at 0 here and are only changed by the exit-mode routing
            // below or by actions in the extras sub-menus.
            GameScreen.extrasGameButton = 0;
            GameScreen.extrasLevel = 0;

            // exitMode tells which sub-menu to reopen on return: 2 opens mode 8, 4 reopens the
            // level list of the game left, 3 opens mode 2, and otherwise a pending resume replays
            // the slide-in of mode 0.
            if (GameScreen.exitMode == 2) {
                GameScreen.resumePending = false;
                GameLoop.enterMode(8);
            } else if (GameScreen.exitMode == 4) {
                GameScreen.resumePending = false;
                // Game index 0 maps back to button 28 and index 3 to button 29, the same pairs the
                // extras list assigns when a game is picked; any other index gives -1.
                switch (GameScreen.extrasGameIndex) {
                case 0:
                    GameScreen.extrasGameButton = 28;
                    break;
                case 3:
                    GameScreen.extrasGameButton = 29;
                    break;
                default:
                    GameScreen.extrasGameButton = -1;
                    break;
                }
                GameLoop.enterMode(7);
                // The frame lock is cleared so the reopened level list accepts keys at once
                // instead of finishing a lock left from before.
                LevelScreen.clearFrameLock();
            } else if (GameScreen.exitMode == 3) {
                GameScreen.resumePending = false;
                GameLoop.enterMode(2);
            } else if (GameScreen.resumePending) {
                GameScreen.resumePending = false;
                GameLoop.initMainMenu(GameScreen.hasSave);
                GameLoop.enterMode(0);
            } else {
                GameScreen.menuType = 1;
            }

            GameScreen.playSound(5, 1);
            // exitMode is cleared after routing so the next entry into this state starts from the
            // plain main list.
            GameScreen.exitMode = 0;
            GameScreen.redrawPending = 1;
            break;

        case 1:
            // Music is restarted only when enabled, nothing is playing and the screen is not
            // offscreen, so it resumes after a track ends.
            if (GameScreen.musicEnabled) {
                if (!GameSaveManager.isSoundPlaying() && !GameScreen.offscreen) {
                    GameScreen.playSound(5, 1);
                }
            }
            // While a frame lock runs, keyCode stays -1 so no key changes the selection between a
            // confirm and the action it starts.
            int keyCode = -1;
            if (!LevelScreen.isFrameHeld()) {
                keyCode = GameScreen.getPressedKey();
            }
            // actionRequest lasts one tick: it is cleared every tick and set to 2 below only by a
            // confirm key.
            GameScreen.actionRequest = -1;
            // minIdx and maxIdx bound the wrapping selection: 93..94 for the yes/no dialogs,
            // 81..84 for the option rows, 0..mainMenuCount-1 for the main list and 0..0 elsewhere.
            minIdx = 0;
            maxIdx = 0;
            if (GameScreen.menuType == 6 || GameScreen.menuType == 9) {
                minIdx = 93;
                maxIdx = 94;
            } else if (GameScreen.menuType == 3) {
                if (GameScreen.subPhase == 1) {
                    minIdx = 81;
                    maxIdx = 84;
                } else if (GameScreen.subPhase == 2) {
                    minIdx = 93;
                    maxIdx = 94;
                }
            } else if (GameScreen.menuType == 1) {
                minIdx = 0;
                maxIdx = GameScreen.mainMenuCount - 1;
            }

            // Keys 1 and 8 step toward lower ids and keys 2 and 14 toward higher ones: in menu 7
            // they move between 38 and 42, in the main list they pass false and true to
            // nextIndexWrapped.
            switch (keyCode) {
            case 1:
            case 8:
                if (GameScreen.menuType == 1) {
                    GameScreen.cursor = GameRender.nextIndexWrapped(GameScreen.cursor, (byte) minIdx, (byte) maxIdx,
                            false);
                } else if (GameScreen.menuType == 2) {
                    // In the games list only the two game buttons exist; 28 is selectable only
                    // when unlockFlags[0] is set.
                    if (GameScreen.unlockFlags[0]) {
                        GameScreen.selection = 28;
                    }
                } else if (GameScreen.menuType == 7) {
                    // Moving back is not limited by unlocks, since every lower level is open
                    // whenever a higher one is.
                    switch (GameScreen.selection) {
                    case 39:
                        GameScreen.selection = 38;
                        break;
                    case 40:
                        GameScreen.selection = 39;
                        break;
                    case 41:
                        GameScreen.selection = 40;
                        break;
                    case 42:
                        GameScreen.selection = 41;
                        break;
                    }
                } else if (GameScreen.menuType == 8) {
                    // The three tutorial entries form a cycle; these keys go 114, 117, 113 and
                    // back to 114, and keys 2 and 14 run it the other way.
                    switch (GameScreen.selection) {
                    case 114:
                        GameScreen.selection = 117;
                        break;
                    case 117:
                        GameScreen.selection = 113;
                        break;
                    case 113:
                        GameScreen.selection = 114;
                        break;
                    }
                } else if (GameScreen.subPhase != 0) {
                    GameScreen.selection = GameRender.nextIndexWrapped((byte) GameScreen.selection, (byte) minIdx,
                            (byte) maxIdx, false);
                    // option row 82 is never drawn: step over it
                    if (GameScreen.menuType == 3 && GameScreen.selection == 82) {
                        GameScreen.selection = 81;
                    }
                }
                break;

            case 2:
            case 14:
                if (GameScreen.menuType == 1) {
                    GameScreen.cursor = GameRender.nextIndexWrapped(GameScreen.cursor, (byte) minIdx, (byte) maxIdx,
                            true);
                } else if (GameScreen.menuType == 2) {
                    // The second game button, 29, is selectable only when unlockFlags[3] is set.
                    if (GameScreen.unlockFlags[3]) {
                        GameScreen.selection = 29;
                    }
                } else if (GameScreen.menuType == 7) {
                    switch (GameScreen.selection) {
                    case 38:
                        // A level id is reachable only when it is at most 38 plus the game's last
                        // open level. For example with lastOpenLevel 2 the cursor can reach 39 and
                        // 40 but stops at 40.
                        if (39 <= 38 + GameScreen.lastOpenLevel[GameScreen.extrasGameIndex]) {
                            GameScreen.selection = 39;
                        }
                        break;
                    case 39:
                        if (40 <= 38 + GameScreen.lastOpenLevel[GameScreen.extrasGameIndex]) {
                            GameScreen.selection = 40;
                        }
                        break;
                    case 40:
                        if (41 <= 38 + GameScreen.lastOpenLevel[GameScreen.extrasGameIndex]) {
                            GameScreen.selection = 41;
                        }
                        break;
                    case 41:
                        if (42 <= 38 + GameScreen.lastOpenLevel[GameScreen.extrasGameIndex]) {
                            GameScreen.selection = 42;
                        }
                        break;
                    }
                } else if (GameScreen.menuType == 8) {
                    switch (GameScreen.selection) {
                    case 113:
                        GameScreen.selection = 117;
                        break;
                    case 114:
                        GameScreen.selection = 113;
                        break;
                    case 117:
                        GameScreen.selection = 114;
                        break;
                    }
                } else if (GameScreen.menuType == 5) {
                    // The about page handles these keys itself to scroll its text.
                    GameHelper.handleAboutKey(keyCode);
                } else if (GameScreen.subPhase != 0) {
                    // subPhase 3 is the notice shown after a reset, so any down key just returns
                    // the selection to the first option row.
                    if (GameScreen.subPhase == 3) {
                        GameScreen.selection = 81;
                    } else {
                        GameScreen.selection = GameRender.nextIndexWrapped((byte) GameScreen.selection, (byte) minIdx,
                                (byte) maxIdx, true);
                        // option row 82 is never drawn: step over it
                        if (GameScreen.menuType == 3 && GameScreen.selection == 82) {
                            GameScreen.selection = 83;
                        }
                    }
                }
                break;

            case 3:
            case 10:
                // In the help menu keys 3/10 and 4/12 choose 62 and 61, which the help handler
                // reads.
                if (GameScreen.menuType == 4) {
                    GameScreen.selection = 62;
                } else if (GameScreen.menuType == 2) {
                } else if (GameScreen.menuType == 7) {
                }
                break;

            case 4:
            case 12:
                if (GameScreen.menuType == 4) {
                    GameScreen.selection = 61;
                } else if (GameScreen.menuType == 2) {
                } else if (GameScreen.menuType == 7) {
                }
                break;

            case 5:
            case 11:
                // Keys 5 and 11 always confirm; key 18 confirms too, except on the reset notice of
                // subPhase 3.
                GameScreen.actionRequest = 2;
                break;

            case 18:
                if (GameScreen.subPhase != 3) {
                    GameScreen.actionRequest = 2;
                }
                break;

            // Key 19 is the back key: it either queues a pendingAction or picks a selection. The
            // values match the back buttons drawn in phase 2, so the same value both triggers the
            // action and lights that button.
            case 19:
                GameScreen.swapPending = 1;
                GameScreen.actionQueued = true;
                GameScreen.repeatDelay = 3;
                GameScreen.repeatDelayB = 3;

                // In the options list back is queued as 85, which the options update treats as a
                // return to the main list once the lock expires.
                if (GameScreen.menuType == 3 && GameScreen.subPhase == 1) {
                    GameScreen.pendingAction = 85;
                    break;
                }
                if (GameScreen.menuType == 4) {
                    GameScreen.selection = 64;
                    break;
                }
                if (GameScreen.menuType == 2) {
                    GameScreen.pendingAction = 30;
                    break;
                }
                if (GameScreen.menuType == 7) {
                    GameScreen.pendingAction = 48;
                    break;
                }
                if (GameScreen.menuType == 5) {
                    GameScreen.selection = 105;
                    // Leaving the about page moves dialogY back above the screen, the position
                    // phase 0 also sets.
                    GameScreen.dialogY = -GameConstants.HEIGHT + 65;
                    break;
                }
                if (GameScreen.menuType == 8) {
                    GameScreen.selection = 116;
                    break;
                }
                break;
            }

            // frameTimer adds each tick's deltaTime, and once it reaches 1000 column 7 of cell 100
            // is set to 0 and the timer restarts from 0, dropping any excess; with a deltaTime of
            // 40 that is every 25 ticks.
            CellState.updateAnimations(5);
            GameScreen.frameTimer += GameScreen.deltaTime;
            if (GameScreen.frameTimer >= 1000) {
                GameScreen.frameTimer = 0;
                LevelLoader.setCell(4, 100, 7, 0);
            }

            switch (GameScreen.menuType) {
            case 0:
                // A confirm during the slide-in skips it: every row's cells get column 2 restored,
                // every row animation is stopped and the main list opens.
                if (GameScreen.actionRequest == 2) {
                    GameLoop.enterMode(1);
                    for (j = 0; j < GameScreen.slideRowButtons.length; j++) {
                        LevelLoader.restoreCell(4, GameScreen.slideRowButtons[j], 2);
                        if (GameScreen.slideRowLabels[j] >= 0) {
                            LevelLoader.restoreCell(4, GameScreen.slideRowLabels[j], 2);
                        }
                        if (GameScreen.slideRowIcons[j] >= 0) {
                            LevelLoader.restoreCell(4, GameScreen.slideRowIcons[j], 2);
                        }
                        if (GameScreen.slideRowBadges[j] >= 0) {
                            LevelLoader.restoreCell(4, GameScreen.slideRowBadges[j], 2);
                        }
                    }
                    for (int i = 0; i < GameScreen.slideRowAnims.length; i++) {
                        GameScreen.slideRowAnims[i].setAnimation(-1, 1);
                    }
                } else if (GameScreen.introPhase == 0) {
                    // Phase 0 of the intro only starts the slide-in; the timer is reset so the
                    // rows animate from their start.
                    GameScreen.introPhase = 1;
                    GameScreen.introTimer = 0;
                    GameScreen.introPhase = 1;
                } else if (GameScreen.introPhase == 2) {
                    // The logo speed grows by a third each tick with integer division. From 10 it
                    // goes 13, 17, 22, 29, 38, 50, 66, 88, 117, 156, so each logo frame lasts ten
                    // ticks; a speed below 3 would never grow.
                    GameScreen.introSpeed += GameScreen.introSpeed / 3;
                    if (GameScreen.introSpeed > 150) {
                        GameScreen.introSpeed = 10;
                        GameScreen.introFrame++;
                        // After the third logo frame the count wraps to 0 and the main list opens,
                        // so introFrame is 0, 1 or 2 when phase 2 draws.
                        if (GameScreen.introFrame < 3) {
                            break;
                        }
                        GameScreen.introFrame = 0;
                        GameLoop.enterMode(1);
                    }
                } else if (GameScreen.introPhase == 1) {
                    // Every row is animated from the same elapsed time, and the slide-in ends when
                    // the last row's animation finishes.
                    GameScreen.introTimer += GameScreen.deltaTime;
                    for (j = 0; j < GameScreen.slideRowButtons.length; j++) {
                        GameLoop.animateSlot(j, GameScreen.introTimer);
                    }
                    if (GameScreen.slideRowAnims[GameScreen.slideRowButtons.length - 1].isFinished()) {
                        for (int i = 0; i < GameScreen.slideRowAnims.length; i++) {
                            GameScreen.slideRowAnims[i].setAnimation(-1, 1);
                        }
                        GameLoop.enterMode(1);
                    }
                }
                break;

            case 1:
                // only four rows are drawn, from windowStart: keep the cursor's row among them
                if (GameScreen.cursor >= GameScreen.windowStart + 4) {
                    GameScreen.windowStart = GameScreen.cursor - 3;
                } else if (GameScreen.cursor < GameScreen.windowStart) {
                    GameScreen.windowStart = GameScreen.cursor;
                }
                // Without a lock the focused index and selection follow the cursor, and a confirm
                // starts the lock; the entry is acted on only when the lock expires.
                if (!LevelScreen.isFrameHeld()) {
                    GameScreen.focusIndex = GameScreen.cursor;
                    GameScreen.selection = GameScreen.mainMenuButtons[GameScreen.cursor];
                    if (GameScreen.actionRequest == 2) {
                        LevelScreen.setFrameLock();
                        GameScreen.playSound(9, 1);
                    }
                } else {
                    LevelScreen.tickFrameLock();
                    if (LevelScreen.isFrameLockExpired()) {
                        LevelScreen.clearFrameLock();
                        // The focus index is range checked before reading the kinds array, since
                        // the count can be smaller than the arrays.
                        if (GameScreen.focusIndex >= 0 && GameScreen.focusIndex < GameScreen.mainMenuCount) {
                            int kind = GameScreen.mainMenuKinds[GameScreen.focusIndex];
                            // Kind 0 starts a random hidden-object level: a world from
                            // randomRange(0, 5) and a stage id from 11 up.
                            if (kind == 0) {
                                GameScreen.quickPlay = true;
                                GameSaveManager.initState();
                                int pick = GameScreen.randomRange(0, 5);
                                int chance;
                                // When the same world comes up twice, the stage comes from the
                                // narrower range 11..13 and a stage equal to the last one is
                                // replaced by 13; otherwise it comes from 11..14.
                                if (pick == GameScreen.quickPlayWorld) {
                                    chance = GameScreen.randomRange(11, 13);
                                    if (chance == GameScreen.quickPlayStage) {
                                        chance = 13;
                                    }
                                } else {
                                    chance = GameScreen.randomRange(11, 14);
                                }
                                GameScreen.quickPlayWorld = pick;
                                GameScreen.quickPlayStage = chance;
                                PauseMenu.startHiddenLevel(pick, chance);
                                // The stage id is looked up among the world's five column slots,
                                // read at 5, 7, 9, 11 and 13 of layout group 8; for example column
                                // j = 2 reads index 9. A match sets the focused row and column.
                                for (j = 0; j < 5; j++) {
                                    if (GameScreen.layoutCells[8][pick][5 + (j << 1)] == chance) {
                                        GameScreen.focusRow = pick;
                                        GameScreen.focusCol = j;
                                        break;
                                    }
                                }
                                // When no slot matched, focusRow and focusCol keep their earlier
                                // values, so they are forced back into range: the row to 0 and the
                                // column to 5.
                                if (GameScreen.focusRow >= 5 || GameScreen.focusRow < 0) {
                                    GameScreen.focusRow = 0;
                                }
                                if (GameScreen.focusCol >= 5 || GameScreen.focusCol < 0) {
                                    GameScreen.focusCol = 5;
                                }
                            } else if (kind == 1) {
                                // Kind 1 without a save or a pending restart starts fresh play on
                                // screen 7 and raises restartPending; otherwise the state is
                                // rebuilt from record 0 before entering screen 7.
                                if (!GameScreen.hasSave && !GameScreen.restartPending) {
                                    GameSaveManager.initState();
                                    switchScreen(7, false, false);
                                    GameScreen.fromExtrasMenu = false;
                                    GameScreen.restartPending = true;
                                } else {
                                    GameSaveManager.resetFlags();
                                    GameSaveManager.initState();
                                    LevelLoader.loadRecord(0);
                                    GameSaveManager.unpackState();
                                    switchScreen(7, false, false);
                                    GameScreen.fromExtrasMenu = false;
                                    GameScreen.scrollTicks = 0;
                                }
                            } else if (kind == 8) {
                                // Kind 8 always rebuilds from record 0, like the continue path,
                                // but leaves scrollTicks as it was.
                                GameSaveManager.resetFlags();
                                GameSaveManager.initState();
                                LevelLoader.loadRecord(0);
                                GameSaveManager.unpackState();
                                switchScreen(7, false, false);
                                GameScreen.fromExtrasMenu = false;
                            } else {
                                if (kind == 2) {
                                    GameLoop.enterMode(2);
                                    // The games list opens on the first unlocked game, 28 before
                                    // 29; with neither unlocked the selection keeps its value.
                                    if (GameScreen.unlockFlags[0]) {
                                        GameScreen.selection = 28;
                                    } else if (GameScreen.unlockFlags[3]) {
                                        GameScreen.selection = 29;
                                    }
                                } else if (kind == 4) {
                                    LevelLoader.restoreGroup(14);
                                    GameLoop.enterMode(4);
                                } else if (kind == 3) {
                                    // Cell 83, the reset row of the options, is restored and then
                                    // gets 6 in column 7 when there is no save; the options update
                                    // refuses to select 83 in that case too.
                                    LevelLoader.restoreWholeCell(4, 83);
                                    if (!GameScreen.hasSave) {
                                        LevelLoader.setCell(4, 83, 7, 6);
                                    }
                                    GameLoop.enterMode(3);
                                    GameScreen.selection = -1;
                                    GameScreen.windowStart = 0;
                                } else if (kind == 4 || kind == 5) {
                                } else if (kind == 6) {
                                    // The exit confirmation opens on 94, the choice that returns
                                    // to the main list, so a stray confirm does not quit.
                                    GameLoop.enterMode(6);
                                    GameScreen.selection = 94;
                                    // up/down move yes/no only while subPhase is not 0 (the options' slide-in step,
                                    // also where a session or a hidden-object level leaves it): the yes/no step
                                    GameScreen.subPhase = 2;
                                } else if (kind == 9) {
                                    GameLoop.enterMode(8);
                                    GameScreen.selection = 117;
                                } else if (kind == 7) {
                                    // Kind 7 records the visit in the save record before leaving,
                                    // which stops the blinking badge on later menu visits.
                                    GameScreen.moreGamesVisited = true;
                                    GameSaveManager.packMoreGamesVisited();
                                    GameSaveManager.saveRecord();
                                    GameScreen.moreGamesShowsExtras = false;
                                    switchScreen(6, false, false);
                                } else if (kind == 10) {
                                    GameScreen.moreGamesShowsExtras = true;
                                    switchScreen(6, false, false);
                                }
                            }
                        }
                    }
                }
                break;

            case 2:
                if (GameScreen.stageState == 0) {
                    GameScreen.stageTimer += GameScreen.deltaTime;
                    // 每 600 毫秒消耗一个待处理标记，全部消耗完后结束
                    while (GameScreen.stageTimer >= 600) {
                        GameScreen.stageTimer -= 600;
                        int hit = -1;
                        for (j = 0; j < GameScreen.unlockPending.length; j++) {
                            if (GameScreen.unlockPending[j]) {
                                hit = j;
                                break;
                            }
                        }
                        if (hit < 0) {
                            GameScreen.menuSavePending = true;
                            GameScreen.stageState = 1;
                            break;
                        }
                        GameScreen.unlockPending[hit] = false;
                    }
                } else if (!LevelScreen.isFrameHeld()) {
                    // pendingAction 30 is the queued back action and starts the lock just like a
                    // confirm.
                    if (GameScreen.actionRequest == 2 || GameScreen.pendingAction == 30) {
                        GameScreen.playSound(9, 1);
                        LevelScreen.setFrameLock();
                    }
                } else {
                    LevelScreen.tickFrameLock();
                    if (LevelScreen.isFrameLockExpired()) {
                        LevelScreen.clearFrameLock();
                        // Button 28 opens the level list of game index 0 and button 29 that of
                        // index 3; mode 7 reads extrasGameIndex for its unlocks.
                        switch (GameScreen.selection) {
                        case 28:
                            GameScreen.extrasGameButton = 28;
                            GameScreen.extrasGameIndex = 0;
                            GameLoop.enterMode(7);
                            break;
                        case 29:
                            GameScreen.extrasGameButton = 29;
                            GameScreen.extrasGameIndex = 3;
                            GameLoop.enterMode(7);
                            break;
                        case 30:
                            GameScreen.extrasGameButton = 0;
                            GameLoop.enterMode(1);
                            break;
                        }
                        // After picking a game, the else branch sets the selection to 38 so the
                        // level list opens on its first level; the back path instead resets the
                        // main-list fields.
                        if (GameScreen.pendingAction == 30) {
                            GameScreen.extrasGameButton = 0;
                            GameLoop.enterMode(1);
                            GameScreen.windowStart = 0;
                            GameScreen.cursor = 0;
                            GameScreen.actionRequest = -1;
                            GameScreen.repeatDelay = 3;
                            GameScreen.repeatDelayB = 3;
                            GameScreen.pendingAction = -1;
                            GameScreen.actionQueued = false;
                        } else {
                            GameScreen.selection = 38;
                        }
                    }
                }
                break;

            case 3:
                // The option rows slide in like the main list but row 82 is not animated; the step
                // ends with the last row's animation and selects row 81.
                if (GameScreen.subPhase == 0) {
                    GameScreen.introTimer += GameScreen.deltaTime;
                    for (j = 0; j < GameScreen.slideRowButtons.length; j++) {
                        if (GameScreen.slideRowButtons[j] != 82) {
                            GameLoop.animateSlot(j, GameScreen.introTimer);
                        }
                    }
                    if (GameScreen.slideRowAnims[GameScreen.slideRowButtons.length - 1].isFinished()) {
                        for (int i = 0; i < GameScreen.slideRowAnims.length; i++) {
                            GameScreen.slideRowAnims[i].setAnimation(-1, 1);
                        }
                        GameScreen.subPhase = 1;
                        GameScreen.selection = 81;
                    }
                } else if (GameScreen.subPhase == 1) {
                    if (!LevelScreen.isFrameHeld()) {
                        // Without a save, row 83 cannot stay selected: it falls back to -1, and no
                        // confirm is taken while the selection is -1.
                        if (GameScreen.selection == 83 && !GameScreen.hasSave) {
                            GameScreen.selection = -1;
                        }
                        if (GameScreen.selection != -1 && (GameScreen.actionRequest == 2 || GameScreen.pendingAction == 85)) {
                            LevelScreen.setFrameLock();
                            // Confirm on row 81 cycles the audio mode at once: sound only becomes
                            // music only, music only becomes silent, silent becomes sound only.
                            // The label drawn for row 81 follows the same two flags.
                            if (GameScreen.actionRequest == 2 && GameScreen.selection == 81) {
                                if (GameScreen.soundEnabled) {
                                    GameScreen.musicEnabled = true;
                                    GameScreen.soundEnabled = false;
                                    GameScreen.playSound(5, 1);
                                } else if (GameScreen.musicEnabled) {
                                    GameScreen.musicEnabled = false;
                                    GameScreen.stopSound();
                                } else {
                                    GameScreen.soundEnabled = true;
                                    GameScreen.playSound(9, 1);
                                }
                            } else {
                                GameScreen.playSound(9, 1);
                            }
                        }
                    } else {
                        LevelScreen.tickFrameLock();
                        if (LevelScreen.isFrameLockExpired()) {
                            LevelScreen.clearFrameLock();
                            // The expired lock runs the queued back action first, so a pending 85
                            // wins over any selected row.
                            if (GameScreen.pendingAction == 85) {
                                GameLoop.enterMode(1);
                                GameScreen.swapPending = 1;
                                GameScreen.windowStart = 0;
                                GameScreen.cursor = 0;
                                GameScreen.actionRequest = -1;
                                GameScreen.repeatDelay = 3;
                                GameScreen.repeatDelayB = 3;
                                GameScreen.pendingAction = -1;
                                GameScreen.actionQueued = false;
                            } else if (GameScreen.selection == 83) {
                                GameScreen.subPhase = 2;
                                GameScreen.redrawPending = 1;
                                GameScreen.selection = 94;
                            } else if (GameScreen.selection == 6) {
                                GameScreen.menuPage = 0;
                                LevelLoader.restoreGroup(14);
                                GameLoop.enterMode(4);
                            } else if (GameScreen.selection == 84) {
                                LevelLoader.restoreWholeCell(4, 106);
                                // The about text is built once from text 38 with the app version
                                // filled in and kept until phase 3 sets it to null.
                                if (GameScreen.aboutText == null) {
                                    GameScreen.aboutText = GameScreen.replacePlaceholder(GameScreen.aboutText = GameScreen.getText(38), GameScreen.appVersion);
                                }
                                GameLoop.enterMode(5);
                            } else if (GameScreen.selection == 85) {
                                GameLoop.enterMode(1);
                                GameScreen.swapPending = 1;
                            }
                        }
                    }
                } else if (GameScreen.subPhase == 2) {
                    if (!LevelScreen.isFrameHeld()) {
                        if (GameScreen.selection != -1 && GameScreen.actionRequest == 2) {
                            GameScreen.playSound(9, 1);
                            LevelScreen.setFrameLock();
                        }
                    } else {
                        LevelScreen.tickFrameLock();
                        if (LevelScreen.isFrameLockExpired()) {
                            LevelScreen.clearFrameLock();
                            switch (GameScreen.selection) {
                            // Choosing 93 wipes the session, menu items, state and the world-intro
                            // flags, clears hasSave and disables row 83 so it cannot be chosen
                            // again, then shows the notice of subPhase 3.
                            case 93:
                                LevelLoader.resetSession();
                                GameLoop.resetMenuItems();
                                GameSaveManager.initState();
                                for (j = 0; j < GameScreen.worldIntroSeen.length; j++) {
                                    GameScreen.worldIntroSeen[j] = false;
                                }
                                GameScreen.restartPending = false;
                                GameScreen.subPhase = 3;
                                GameScreen.hasSave = false;
                                LevelLoader.setCell(4, 83, 7, 6);
                                GameScreen.redrawPending = 1;
                                break;
                            case 94:
                                GameScreen.subPhase = 1;
                                GameScreen.redrawPending = 1;
                                break;
                            }
                            // Whichever choice was made, the option list returns to its first row
                            // and the key repeat delays are reset.
                            GameScreen.selection = 81;
                            GameScreen.windowStart = 0;
                            GameScreen.actionRequest = -1;
                            GameScreen.repeatDelay = 3;
                            GameScreen.repeatDelayB = 3;
                        }
                    }
                } else if (GameScreen.subPhase == 3) {
                    // The reset notice stays until a confirm, which returns to the option rows.
                    if (GameScreen.actionRequest == 2) {
                        GameScreen.playSound(9, 1);
                        GameScreen.subPhase = 1;
                    }
                }
                break;

            case 4:
                GameLoop.handleHelpKeys();
                break;

            case 5:
                GameScreen.updateAboutPage();
                break;

            case 6:
                // The exit and restart dialogs share 93 and 94; in this mode 93 stops sound and
                // ends the MIDlet, while 94 returns to the main list.
                if (!LevelScreen.isFrameHeld()) {
                    if (GameScreen.actionRequest == 2) {
                        LevelScreen.setFrameLock();
                        GameScreen.playSound(9, 1);
                    }
                } else {
                    LevelScreen.tickFrameLock();
                    if (LevelScreen.isFrameLockExpired()) {
                        LevelScreen.clearFrameLock();
                        if (GameScreen.selection == 93) {
                            if (GameScreen.menuType == 6) {
                                GameScreen.stopSound();
                                GloftWWNW.midlet.destroyApp(true);
                            }
                        } else if (GameScreen.selection == 94 && GameScreen.menuType == 6) {
                            GameLoop.enterMode(1);
                            GameScreen.swapPending = 1;
                            GameScreen.windowStart = 0;
                            GameScreen.cursor = 0;
                            GameScreen.actionRequest = -1;
                            GameScreen.repeatDelay = 3;
                            GameScreen.repeatDelayB = 3;
                        }
                    }
                }
                break;

            case 7:
                // Opening a level list waits 600 ms, then clears that game's pending level reveal
                // and queues a save; unlike the games list this takes a single step.
                if (GameScreen.stageState == 0) {
                    GameScreen.stageTimer += GameScreen.deltaTime;
                    if (GameScreen.stageTimer >= 600) {
                        GameScreen.levelOpenPending[GameScreen.extrasGameIndex] = false;
                        GameScreen.menuSavePending = true;
                        GameScreen.stageState = 1;
                    }
                } else if (!LevelScreen.isFrameHeld()) {
                    if (GameScreen.actionRequest == 2 || GameScreen.pendingAction == 48) {
                        GameScreen.playSound(9, 1);
                        LevelScreen.setFrameLock();
                    }
                } else {
                    LevelScreen.tickFrameLock();
                    if (LevelScreen.isFrameLockExpired()) {
                        LevelScreen.clearFrameLock();
                        // The queued back action returns to the games list with its first unlocked
                        // game selected.
                        if (GameScreen.pendingAction == 48) {
                            GameScreen.extrasLevel = 0;
                            GameScreen.extrasGameButton = -1;
                            GameScreen.fromExtrasMenu = false;
                            GameLoop.enterMode(2);
                            GameScreen.pendingAction = -1;
                            GameScreen.actionQueued = false;
                            if (GameScreen.unlockFlags[0]) {
                                GameScreen.selection = 28;
                            } else if (GameScreen.unlockFlags[3]) {
                                GameScreen.selection = 29;
                            }
                        } else {
                            // Level ids 38 to 47 map to extrasLevel 1 to 10 and gameLevelIndex 0
                            // to 9, so extrasLevel is always gameLevelIndex plus 1.
                            switch (GameScreen.selection) {
                            case 38:
                                GameScreen.extrasLevel = 1;
                                GameScreen.gameLevelIndex = 0;
                                break;
                            case 39:
                                GameScreen.extrasLevel = 2;
                                GameScreen.gameLevelIndex = 1;
                                break;
                            case 40:
                                GameScreen.extrasLevel = 3;
                                GameScreen.gameLevelIndex = 2;
                                break;
                            case 41:
                                GameScreen.extrasLevel = 4;
                                GameScreen.gameLevelIndex = 3;
                                break;
                            case 42:
                                GameScreen.extrasLevel = 5;
                                GameScreen.gameLevelIndex = 4;
                                break;
                            case 43:
                                GameScreen.extrasLevel = 6;
                                GameScreen.gameLevelIndex = 5;
                                break;
                            case 44:
                                GameScreen.extrasLevel = 7;
                                GameScreen.gameLevelIndex = 6;
                                break;
                            case 45:
                                GameScreen.extrasLevel = 8;
                                GameScreen.gameLevelIndex = 7;
                                break;
                            case 46:
                                GameScreen.extrasLevel = 9;
                                GameScreen.gameLevelIndex = 8;
                                break;
                            case 47:
                                GameScreen.extrasLevel = 10;
                                GameScreen.gameLevelIndex = 9;
                                break;
                            case 48:
                                GameScreen.extrasLevel = 0;
                                GameScreen.extrasGameButton = -1;
                                GameScreen.fromExtrasMenu = false;
                                GameLoop.enterMode(2);
                                break;
                            }
                            // Game button 28 launches screen 10 and 29 screen 11, both through the
                            // loading state with its screen shown; levelPick is the one-based
                            // level number.
                            switch (GameScreen.extrasGameButton) {
                            case 28:
                                GameScreen.fromExtrasMenu = true;
                                GameScreen.levelPick = GameScreen.extrasLevel;
                                switchScreen(10, true, true);
                                break;
                            case 29:
                                GameScreen.fromExtrasMenu = true;
                                GameScreen.levelPick = GameScreen.extrasLevel;
                                switchScreen(11, true, true);
                                break;
                            }
                        }
                    }
                }
                break;

            case 8:
                if (!LevelScreen.isFrameHeld()) {
                    // Selection 116 is set by the back key, so in this menu it starts the lock
                    // without a confirm.
                    if (GameScreen.actionRequest == 2 || GameScreen.selection == 116) {
                        LevelScreen.setFrameLock();
                        GameScreen.playSound(9, 1);
                    }
                } else {
                    LevelScreen.tickFrameLock();
                    if (LevelScreen.isFrameLockExpired()) {
                        LevelScreen.clearFrameLock();
                        // Entry 117 starts a demo hidden-object level at world 0, stage 11; 114
                        // and 113 start level 1 of screens 10 and 11 as demos.
                        if (GameScreen.selection == 117) {
                            GameScreen.isDemo = true;
                            GameSaveManager.initState();
                            GameScreen.levelPick = 11;
                            PauseMenu.startHiddenLevel(0, 11);
                        } else if (GameScreen.selection == 114) {
                            GameScreen.isDemo = true;
                            GameSaveManager.initState();
                            GameScreen.levelPick = 1;
                            switchScreen(10, true, true);
                        } else if (GameScreen.selection == 113) {
                            GameScreen.isDemo = true;
                            GameSaveManager.initState();
                            GameScreen.levelPick = 1;
                            switchScreen(11, true, true);
                        } else if (GameScreen.selection == 116) {
                            GameScreen.isDemo = false;
                            GameScreen.windowStart = 0;
                            GameScreen.cursor = 0;
                            GameScreen.actionRequest = -1;
                            GameScreen.repeatDelay = 3;
                            GameScreen.repeatDelayB = 3;
                            GameLoop.enterMode(1);
                        }
                    }
                }
                break;

            case 9:
                if (!LevelScreen.isFrameHeld()) {
                    if (GameScreen.actionRequest == 2) {
                        LevelScreen.setFrameLock();
                        GameScreen.playSound(9, 1);
                    }
                } else {
                    LevelScreen.tickFrameLock();
                    if (LevelScreen.isFrameLockExpired()) {
                        LevelScreen.clearFrameLock();
                        // Here 93 starts a new game from a wiped session on screen 7, and 94
                        // returns to the main list; the selection is cleared either way.
                        if (GameScreen.selection == 93) {
                            LevelLoader.resetSession();
                            GameLoop.resetMenuItems();
                            GameSaveManager.initState();
                            switchScreen(7, false, false);
                            GameScreen.fromExtrasMenu = false;
                        } else if (GameScreen.selection == 94) {
                            GameScreen.swapPending = 1;
                            GameLoop.enterMode(1);
                        }
                        GameScreen.selection = -1;
                    }
                }
                break;
            }

            // A save raised by any sub-menu during this tick is written to record 2 once, at the
            // end of the tick.
            if (GameScreen.menuSavePending) {
                GameScreen.menuSavePending = false;
                LevelLoader.saveRecord(2);
            }
            break;

        case 2:
            // The static layer is drawn only when redrawPending is 1 or offscreen is set, between
            // lockBuffer and unlockBuffer except when offscreen.
            if (GameScreen.redrawPending == 1 || GameScreen.offscreen) {
                if (!GameScreen.offscreen) {
                    GameHelper.lockBuffer();
                }
                // Help and about use cell 0 as background; every other menu fills the screen with
                // one colour first.
                if (GameScreen.menuType == 5 || GameScreen.menuType == 4) {
                    CellState.showCell(4, 0);
                } else {
                    GameScreen.drawGraphics.setColor(-15529395);
                    GameScreen.fillRect(GameScreen.drawGraphics, 0, 0, GameConstants.WIDTH, GameConstants.HEIGHT);
                }

                switch (GameScreen.menuType) {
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
                    CellState.drawCellText(4, 27);
                    break;
                case 3:
                    if (GameScreen.subPhase == 2) {
                        GameScreen.drawElement(GameScreen.drawGraphics, 4, 92);
                        GameScreen.drawText(GameScreen.drawGraphics, GameScreen.getText(18), 4, 95);
                    } else if (GameScreen.subPhase == 1) {
                        CellState.showCell(4, 118);
                    }
                    break;
                case 6:
                    GameScreen.drawElement(GameScreen.drawGraphics, 4, 92);
                    GameScreen.drawText(GameScreen.drawGraphics, GameScreen.getText(25), 4, 95);
                    break;
                }
                // redrawPending is cleared after drawing, but while offscreen it is set back to 1
                // below so the static layer is drawn again every frame.
                GameScreen.redrawPending = 0;
                if (!GameScreen.offscreen) {
                    GameHelper.unlockBuffer();
                }
            }
            if (!GameScreen.offscreen) {
                GameHelper.restoreBuffer();
            }
            if (GameScreen.offscreen) {
                GameScreen.redrawPending = 1;
            }

            switch (GameScreen.menuType) {
            case 0:
                // During logo phase 2 the first introFrame + 1 logo cells are drawn.
                if (GameScreen.introPhase != 0) {
                    if (GameScreen.introPhase != 1) {
                        if (GameScreen.introPhase == 2) {
                            int[] logoFrames = { 101, 102, 103 };
                            for (k = 0; k < 4; k++) {
                                if (k <= GameScreen.introFrame) {
                                    CellState.showCell(4, logoFrames[k]);
                                }
                            }
                        }
                    }
                }
                // During the slide-in only the first four entries are drawn, without the scroll
                // offset the main list uses.
                for (j = 0; j < 4; j++) {
                    if (GameScreen.mainMenuButtons[j] >= 0) {
                        CellState.showCell(4, GameScreen.mainMenuButtons[j]);
                    }
                    if (GameScreen.mainMenuLabels[j] >= 0) {
                        GameScreen.drawText(GameScreen.drawGraphics, null, 4, GameScreen.mainMenuLabels[j], 0, 0);
                    }
                    // The unvisited more-games entry shows cell 12 while bit 0x200 of totalTime is
                    // set, so it blinks on and off every 512 units of totalTime.
                    if (GameScreen.mainMenuButtons[j] == 7 && !GameScreen.moreGamesVisited) {
                        if ((GameScreen.totalTime & 0x200) != 0)
                            CellState.showCell(4, 12);
                    }
                }
                break;
            case 1: {
                // rowShift is one row's step in column 3, the opposite sign of the delta used in
                // phase 0; multiplying it by windowStart moves all rows by the rows scrolled off.
                // For example with cells 2 and 3 at 90 and 120 and windowStart 2, the offset is
                // -60.
                int rowShift = GameScreen.layoutCells[4][2][3] - GameScreen.layoutCells[4][3][3];
                if (GameScreen.swapPending > 0) {
                    GameScreen.swapPending = 0;
                    Graphics g = GameScreen.drawGraphics;
                    GameScreen.drawGraphics = GameScreen.backBufferGraphics;
                    GameScreen.drawGraphics = g;
                }
                CellState.drawCellText(4, 119);
                for (int i = GameScreen.windowStart; i < GameScreen.mainMenuCount; i++) {
                    // Buttons and labels are drawn only for the four visible entries from
                    // windowStart; the highlight follows the button id held in selection.
                    if (GameScreen.mainMenuButtons[i] >= 0 && i < GameScreen.windowStart + 4) {
                        GameScreen.drawElement(GameScreen.drawGraphics, 4, GameScreen.mainMenuButtons[i], LevelScreen.isHighlighted(GameScreen.selection == GameScreen.mainMenuButtons[i]), 0, GameScreen.windowStart * rowShift);
                    }
                    if (GameScreen.mainMenuLabels[i] >= 0 && i < GameScreen.windowStart + 4) {
                        GameScreen.drawText(GameScreen.drawGraphics, null, 4, GameScreen.mainMenuLabels[i], 0, GameScreen.windowStart * rowShift);
                    }
                    if (GameScreen.mainMenuIcons[i] >= 0) {
                        GameScreen.drawElement(GameScreen.drawGraphics, 4, GameScreen.mainMenuIcons[i], LevelScreen.isHighlighted(GameScreen.selection == GameScreen.mainMenuIcons[i]), 0, GameScreen.windowStart * rowShift);
                    }
                    if (GameScreen.mainMenuBadges[i] >= 0) {
                        // Badge 21 is the progress badge built in phase 0 and is drawn with that
                        // text instead of its cell's own text.
                        if (GameScreen.mainMenuBadges[i] == 21) {
                            GameScreen.drawText(GameScreen.drawGraphics, GameScreen.progressBadgeText, 4, GameScreen.mainMenuBadges[i], 0, GameScreen.windowStart * rowShift);
                        } else {
                            GameScreen.drawText(GameScreen.drawGraphics, null, 4, GameScreen.mainMenuBadges[i], 0, GameScreen.windowStart * rowShift);
                        }
                    }
                    if (GameScreen.mainMenuButtons[i] == 7 && !GameScreen.moreGamesVisited) {
                        if ((GameScreen.totalTime & 0x200) != 0)
                            GameScreen.drawElement(GameScreen.drawGraphics, 4, 12, LevelScreen.isHighlighted(GameScreen.selection == 12), 0, GameScreen.windowStart * rowShift);
                    }
                }
                GameRender.drawControlHints();
                break;
            }
            case 2: {
                // The two game rows are one frame-7 height plus one lock-frame height apart; the
                // selected game uses frame 7 and the other frame 6.
                int rowStep = GameScreen.sprites[34].getHeight(7) + GameScreen.sprites[52].getHeight(0);
                if (GameScreen.selection == 28) {
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 7, 8, 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, rowStep + 75, 0, 0, 0);
                } else if (GameScreen.selection == 29) {
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 7, 8, rowStep + 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, 75, 0, 0, 0);
                } else {
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, rowStep + 75, 0, 0, 0);
                }
                GameScreen.currentFont.drawString(GameScreen.drawGraphics, GameRender.levelTitle(2, 0), 125, 95, 3);
                GameScreen.currentFont.drawString(GameScreen.drawGraphics, GameRender.levelTitle(3, 0), 125, 75 + rowStep + 20, 3);
                // The lock frame covers slot 0 or 3 while it is not active, the same indexes the
                // two buttons map to as extrasGameIndex.
                if (!GameLoop.isSlotActive(0))
                    GameScreen.sprites[52].drawFrame(GameScreen.drawGraphics, 3, 125, 75 + 20, 0, 0, 0);
                if (!GameLoop.isSlotActive(3))
                    GameScreen.sprites[52].drawFrame(GameScreen.drawGraphics, 3, 125, 75 + rowStep + 20, 0, 0, 0);
                break;
            }
            case 3:
                if (GameScreen.subPhase != 1 && GameScreen.subPhase != 0) {
                    if (GameScreen.subPhase == 2) {
                        GameLoop.drawConfirmButtons();
                    } else if (GameScreen.subPhase == 3) {
                        CellState.showCell(4, 96);
                        CellState.drawCellText(4, 97);
                        // The notice's last text blinks with the same 0x200 bit of totalTime.
                        if ((GameScreen.totalTime & 0x200) != 0)
                            CellState.drawCellText(4, 98);
                    }
                } else {
                    // rowStep is the column-3 difference between rows 81 and 82. Row 82 is
                    // skipped, and rows after it are shifted by rowStep to close its gap: with
                    // rows 81 and 82 at 100 and 130, rows 83 and 84 move up 30.
                    int rowStep = GameScreen.layoutCells[4][81][3] - GameScreen.layoutCells[4][82][3];
                    int buttonGapShift = 0;
                    for (k = GameScreen.windowStart; k < 4; k++) {
                        if (k + 81 > 82)
                            buttonGapShift = rowStep;
                        if (k + 81 != 82) {
                            GameScreen.drawElement(GameScreen.drawGraphics, 4, k + 81, LevelScreen.isHighlighted(GameScreen.selection == k + 81), 0, GameScreen.windowStart * rowStep + buttonGapShift);
                        }
                        if (!GameScreen.hasSave && GameScreen.subPhase == 1)
                        GameScreen.drawElement(GameScreen.drawGraphics, 4, 13, 0, rowStep);
                    }

                    for (k = GameScreen.windowStart; k < 4; k++) {
                        int labelGapShift;
                        // Labels 86 to 89 follow the rows, skipping 87 and closing its gap the
                        // same way as row 82.
                        if (k + 86 > 87)
                            labelGapShift = rowStep;
                        else {
                            labelGapShift = 0;
                        }
                        // Row 81's label is built each frame from text 112 and the current audio
                        // mode, so it updates as soon as the mode changes.
                        if (k + 81 == 81) {
                            GameScreen.textBuffer.delete(0, GameScreen.textBuffer.length());
                            GameScreen.textBuffer.append(GameScreen.getText(112));
                            GameScreen.textBuffer.append(": ");
                            if (GameScreen.musicEnabled)
                                GameScreen.textBuffer.append(GameScreen.getText(33));
                            else if (GameScreen.soundEnabled)
                                GameScreen.textBuffer.append(GameScreen.getText(78));
                            else
                                GameScreen.textBuffer.append(GameScreen.getText(35));
                            GameScreen.drawText(GameScreen.drawGraphics, GameScreen.textBuffer.toString(), 4, 86, 0, GameScreen.windowStart * rowStep + labelGapShift);
                        } else if (k + 86 != 87) {
                            GameScreen.drawText(GameScreen.drawGraphics, null, 4, k + 86, 0, GameScreen.windowStart * rowStep + labelGapShift);
                        }
                    }
                    if (GameScreen.subPhase == 1) {
                        GameRender.drawControlHints();
                    }
                    if (GameScreen.subPhase != 0) {
                        // The options back button lights while pendingAction is 85, the back key's
                        // value.
                        GameScreen.drawElement(GameScreen.drawGraphics, 4, 85, LevelScreen.isHighlighted(GameScreen.pendingAction == 85));
                    }
                }
                break;
            case 4:
                GameLoop.drawHelpPage();
                break;
            case 5: {
                // Column 11 of cell 106 is set to -1 each frame before the text box reads that
                // cell's fields.
                LevelLoader.setCell(4, 106, 11, -1);
                short[] cell = GameScreen.layoutCells[4][106];
                GameScreen.drawTextBox(GameScreen.drawGraphics, GameScreen.aboutText, cell[2], cell[3], cell[5], cell[6], cell[9], cell[7], cell[10], 4, 106);
                CellState.drawCellText(4, 108);
                // The scroll button lights while key 14 or 2 is pressed or held, the keys the
                // about page handles.
                GameScreen.drawElement(GameScreen.drawGraphics, 4, 15, LevelScreen.isHighlighted(GameScreen.getPressedKey() == 14 || GameScreen.getPressedKey() == 2 || GameScreen.getHeldKey() == 14 || GameScreen.getHeldKey() == 2));
                GameScreen.drawElement(GameScreen.drawGraphics, 4, 105, LevelScreen.isHighlighted(GameScreen.selection == 105));
                break;
            }
            case 6:
                GameLoop.drawConfirmButtons();
                break;
            case 7: {
                // A stage shows a lock when it is not yet open for the current game; only options
                // 38 to 42 are looked at, since the loop stops after five, and each maps to stage
                // optionId minus 38.
                boolean[] stageLocked = new boolean[5];
                int k4;
                int optionId;
                for (k4 = 0; k4 < stageLocked.length; k4++) {
                    stageLocked[k4] = false;
                }
                // 标记尚未解锁的关卡
                for (optionId = 38; optionId <= 48 && optionId - 38 < 5; optionId++) {
                    int optionStage;
                    switch (optionId) {
                    case 38:
                        optionStage = 0;
                        break;
                    case 39:
                        optionStage = 1;
                        break;
                    case 40:
                        optionStage = 2;
                        break;
                    case 41:
                        optionStage = 3;
                        break;
                    case 42:
                        optionStage = 4;
                        break;
                    case 43:
                        optionStage = 5;
                        break;
                    case 44:
                        optionStage = 6;
                        break;
                    case 45:
                        optionStage = 7;
                        break;
                    case 46:
                        optionStage = 8;
                        break;
                    case 47:
                        optionStage = 9;
                        break;
                    default:
                        optionStage = -1;
                    }
                    if (optionStage >= 0) {
                        int unlocked = GameScreen.lastOpenLevel[GameScreen.extrasGameIndex];
                        // While the newly opened level is still being revealed, stageState is 0
                        // and only stages below lastOpenLevel count as open. For example with
                        // lastOpenLevel 2 the third stage shows locked until the reveal ends, then
                        // stages 0 to 2 show open.
                        if (GameScreen.stageState != 0) {
                            if (optionStage <= unlocked)
                                unlocked = 1;
                            else {
                                unlocked = 0;
                            }
                        } else {
                            if (optionStage < unlocked)
                                unlocked = 1;
                            else {
                                unlocked = 0;
                            }
                        }
                        if (unlocked == 0)
                            stageLocked[optionStage] = true;
                    }
                }
                // k is the row height, so row i is drawn at 75 + i * k, and the selected level
                // uses frame 7.
                k = GameScreen.sprites[34].getHeight(7);
                if (GameScreen.selection == 38) {
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 7, 8, 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, k + 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, (k << 1) + 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, k * 3 + 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, (k << 2) + 75, 0, 0, 0);
                } else if (GameScreen.selection == 39) {
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 7, 8, k + 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, (k << 1) + 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, k * 3 + 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, (k << 2) + 75, 0, 0, 0);
                } else if (GameScreen.selection == 40) {
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, k + 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 7, 8, (k << 1) + 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, k * 3 + 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, (k << 2) + 75, 0, 0, 0);
                } else if (GameScreen.selection == 41) {
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, k + 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, (k << 1) + 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 7, 8, k * 3 + 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, (k << 2) + 75, 0, 0, 0);
                } else if (GameScreen.selection == 42) {
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, k + 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, (k << 1) + 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, k * 3 + 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 7, 8, (k << 2) + 75, 0, 0, 0);
                } else {
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, k + 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, (k << 1) + 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, k * 3 + 75, 0, 0, 0);
                    GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, (k << 2) + 75, 0, 0, 0);
                }
                // Each label is text 115 followed by the stage number, centred on its row at 20
                // below the row's top.
                String stageLabel = new StringBuffer().append(GameScreen.getText(115)).append(" 1").toString();
                GameScreen.currentFont.drawString(GameScreen.drawGraphics, stageLabel, 120, 95, 3);
                stageLabel = new StringBuffer().append(GameScreen.getText(115)).append(" 2").toString();
                GameScreen.currentFont.drawString(GameScreen.drawGraphics, stageLabel, 120, 75 + k + 20, 3);
                stageLabel = new StringBuffer().append(GameScreen.getText(115)).append(" 3").toString();
                GameScreen.currentFont.drawString(GameScreen.drawGraphics, stageLabel, 120, 75 + k * 2 + 20, 3);
                stageLabel = new StringBuffer().append(GameScreen.getText(115)).append(" 4").toString();
                GameScreen.currentFont.drawString(GameScreen.drawGraphics, stageLabel, 120, 75 + k * 3 + 20, 3);
                stageLabel = new StringBuffer().append(GameScreen.getText(115)).append(" 5").toString();
                GameScreen.currentFont.drawString(GameScreen.drawGraphics, stageLabel, 120, 75 + (k << 2) + 20, 3);
                for (k4 = 0; k4 < 5; k4++) {
                    if (stageLocked[k4])
                        GameScreen.sprites[52].drawFrame(GameScreen.drawGraphics, 3, 120, k4 * k + 75 + 20, 0, 0, 0);
                }
                int textIdx = 0;
                // The info text is text 29 for the first game and 32 for the second, or text 0
                // when no game button is set.
                switch (GameScreen.extrasGameButton) {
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
                CellState.drawLabel(GameScreen.drawGraphics, infoText, 4, 49);
                break;
            }
            case 8:
                GameLoop.drawTutorialMenu();
                break;
            case 9: {
                Graphics gm = GameScreen.drawGraphics;
                GameScreen.drawElement(gm, 4, 92);
                GameScreen.drawText(gm, null, 4, 99);
                GameScreen.drawElement(gm, 4, 93, LevelScreen.isHighlighted(GameScreen.selection == 93));
                GameScreen.drawElement(gm, 4, 94, LevelScreen.isHighlighted(GameScreen.selection == 94));
                GameScreen.drawText(gm, GameScreen.getText(4), 2, 4);
                GameScreen.drawText(gm, GameScreen.getText(5), 2, 5);
                GameRender.drawSoftKeyIcons();
                break;
            }
            }
            // Soft keys are drawn for every menu except the slide-in, help, about and the options
            // slide-in, and not on the reset notice; since subPhase is shared, a value left from
            // the options also hides them.
            if (GameScreen.subPhase != 3) {
                if (GameScreen.menuType != 0) {
                    if (GameScreen.menuType != 5) {
                        if (GameScreen.menuType != 4) {
                            if (GameScreen.menuType != 0) {
                                if (GameScreen.menuType != 3 || GameScreen.subPhase != 0)
                                    GameRender.drawSoftKeyIcons();
                            }
                            // The games list and level list draw their back buttons, lit while the
                            // back key's queued action matches.
                            if (GameScreen.menuType == 2) {
                                GameScreen.drawElement(GameScreen.drawGraphics, 4, 30, LevelScreen.isHighlighted(GameScreen.pendingAction == 30));
                            } else if (GameScreen.menuType == 7) {
                                GameScreen.drawElement(GameScreen.drawGraphics, 4, 48, LevelScreen.isHighlighted(GameScreen.pendingAction == 48));
                            }
                        }
                    }
                }
            }
            break;
        case 3:
            // Phase 3 drops the menu's arrays and text so they can be collected; the next phase 0
            // rebuilds them.
            GameScreen.aboutText = null;
            GameScreen.slideRowAnims = null;
            GameScreen.slideRowLabels = null;
            GameScreen.slideRowButtons = null;
            GameScreen.slideRowIcons = null;
            GameScreen.slideRowBadges = null;
            GameScreen.mainMenuIcons = null;
            GameScreen.mainMenuBadges = null;
            GameScreen.progressBadgeText = null;
            try {
                // Any exception from stopping sound is ignored so the release always finishes.
                GameScreen.stopSound();
            } catch (Exception e) {
            }
            break;
        default:
            break;
        }
    }

    /* =========================================================
       检查共享精灵
       ---------------------------------------------------------
       检查精灵编号是否出现在共享精灵表中
       ========================================================= */
    public static boolean isSharedSprite(int id) {
        // A null table means no id is shared.
        if (GameConstants.SHARED_SPRITES != null) {
            for (int i = 0; i < GameConstants.SHARED_SPRITES.length; i++) {
                if (id == GameConstants.SHARED_SPRITES[i]) {
                    return true;
                }
            }
        }
        return false;
    }

    /* =========================================================
       重置加载状态
       ---------------------------------------------------------
       重置资源加载相关的状态变量
       ========================================================= */
    public static void resetLoadState() {
        // Leaves the loader idle; spriteIdsToLoad must be set again before loadNextResource runs,
        // since it reads that array's length.
        GameScreen.spriteIdsToLoad = null;
        GameScreen.spriteLoadCount = 0;
        GameScreen.layerEntryIds = null;
        GameScreen.layerEntryCount = 0;
        GameScreen.loadingDone = false;
        GameScreen.loadCursor = 0;
        GameScreen.layerEntryIndex = 0;
        GameScreen.loadProgress = 0;
        GameScreen.loadLevelResource = false;
    }

    /* =========================================================
       启动画面（状态 2）
       ---------------------------------------------------------
       启动画面阶段的资源加载与绘制
       ========================================================= */
    public static void handleSplash(int phase) {
        // Phase 0 allocates 18 empty layout groups, both default and working copies, and loads
        // only the first splash sheet from pack "/7".
        if (phase == 0) {
            GameScreen.loadStep = 0;
            GameScreen.defaultLayoutCells = new short[18][][];
            GameScreen.layoutCells = new short[18][][];

            for (int i = 0; i < GameScreen.defaultLayoutCells.length; i++) {
                GameScreen.defaultLayoutCells[i] = null;
                GameScreen.layoutCells[i] = null;
            }

            GameScreen.systemSprites[1] = new SpriteSheet();
            GameScreen.openPack("/7");
            GameScreen.systemSprites[1].load(GameScreen.loadEntry(1), 0);
            GameScreen.systemSprites[1].requestModuleImages(0, 0, -1, -1);
            GameScreen.closePack();

        } else if (phase == 1) {
            // Each load step waits until elapsedTime reaches 3000, and elapsedTime is reset after
            // each step, so the first splash shows at least 3000 and the second another 3000
            // before the switch.
            if (GameScreen.elapsedTime >= 3000) {
                switch (GameScreen.loadStep) {
                case 0:
                    GameScreen.systemSprites[0] = new SpriteSheet();
                    GameScreen.openPack("/7");
                    GameScreen.systemSprites[0].load(GameScreen.loadEntry(0), 0);
                    GameScreen.systemSprites[0].requestModuleImages(0, 0, -1, -1);
                    GameScreen.systemSprites[0].buildRequestedImages();
                    GameScreen.closePack();
                    GameScreen.loadMimeTypes("/0");
                    // Space for 23 sound streams and formats is made here; the four text packs are
                    // read from "/5".
                    GameScreen.soundStreams = new ByteArrayInputStream[23];
                    GameScreen.soundFormats = new byte[23];
                    for (int i = 0; i < 4; i++) {
                        GameScreen.loadTextPack("/5", i);
                    }
                    GameScreen.openPack("/3");

                    for (int i = 0; i < GameScreen.defaultLayoutCells.length; i++) {
                        int map = i;
                        byte[] data = GameScreen.loadEntry(i);
                        // 每条记录为 8 字节头，加上 (长度 + 1) 个 short
                        int count = 0;
                        // A record is an 8-byte header, a length short n, then n more shorts, so
                        // it spans 10 + 2n bytes; the step adds 8, then (n + 1) << 1 read at the
                        // new offset. For example n = 3 gives a 16-byte record.
                        for (int j = 0; j < data.length; j += 8, j += GameScreen.getShort(data, j) + 1 << 1) {
                            count++;
                        }
                        int off = 0;
                        GameScreen.defaultLayoutCells[map] = new short[count][];
                        GameScreen.layoutCells[map] = new short[count][];
                        for (int j = 0; j < count; j++) {
                            // The same record is read as 5 + n shorts from off, with the length
                            // short at index 4 of the array; for n = 3 that is 8 shorts.
                            int len = 5 + GameScreen.getShort(data, off + 8);
                            GameScreen.defaultLayoutCells[map][j] = new short[len];
                            GameScreen.layoutCells[map][j] = new short[len];
                            short[] array = GameScreen.defaultLayoutCells[map][j];
                            for (int k = 0; k < len; k++) {
                                array[k] = GameScreen.getShort(data, off);
                                off += 2;
                            }
                            int flags;
                            // For cells of type 1 with a non-negative column 6, a column-7 value
                            // of -3 or -2 is folded into column 6 as bit 0x400 or 0x200, and
                            // column 7 is then set to 0 either way.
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
                        // The working copy of each group gets arrays of the same lengths as the
                        // defaults and is then handed to restoreGroup.
                        LevelLoader.restoreGroup(map);
                    }
                    GameScreen.closePack();
                    GameScreen.loadStep = 1;
                    break;

                case 1:
                    // The second step goes to state 3 through the loading state without its
                    // screen.
                    switchScreen(3, true, false);
                    break;
                }
                GameScreen.elapsedTime = 0;
            }
        } else if (phase == 2) {
            // Step 0 draws the first splash sheet centred on white and step 1 the second sheet
            // centred on black.
            switch (GameScreen.loadStep) {
            case 0:
                GameScreen.drawGraphics.setColor(0x00FFFFFF);
                GameScreen.fillRect(GameScreen.drawGraphics, 0, 0, GameConstants.WIDTH, GameConstants.HEIGHT);
                GameScreen.systemSprites[1].drawFrame(GameScreen.drawGraphics, 0, GameConstants.WIDTH >> 1, GameConstants.HEIGHT >> 1, 0, 0, 0);
                break;
            case 1:
                GameScreen.drawGraphics.setColor(0x00000000);
                GameScreen.fillRect(GameScreen.drawGraphics, 0, 0, GameConstants.WIDTH, GameConstants.HEIGHT);
                GameScreen.systemSprites[0].drawFrame(GameScreen.drawGraphics, 0, GameConstants.WIDTH >> 1, GameConstants.HEIGHT >> 1, 0, 0, 0);
                break;
            }
        } else if (phase == 3) {
            // Leaving the splash frees both splash sheets and loads the two fonts from pack "/2":
            // entry 0 is the main font, entry 2 its character map and entry 1 a second font
            // sharing that map.
            SpriteSheet.clearCache();
            SpriteSheet.setCacheSize(0, 300);
            GameScreen.systemSprites[1].unload();
            GameScreen.systemSprites[1] = null;
            GameScreen.systemSprites[0].unload();
            GameScreen.systemSprites[0] = null;
            GameScreen.openPack("/2");
            byte[] mainFontData = GameScreen.loadEntry(0);
            GameScreen.mainFont = new SpriteSheet();
            GameScreen.mainFont.load(mainFontData, 0);
            short[] charMap = (short[]) GameScreen.loadArrayEntry(2);
            GameScreen.mainFont.setCharMap(charMap);
            byte[] secondaryFontData = GameScreen.loadEntry(1);
            GameScreen.secondaryFont = new SpriteSheet();
            GameScreen.secondaryFont.load(secondaryFontData, 0);
            GameScreen.secondaryFont.shareCharMap(GameScreen.mainFont);
            GameScreen.closePack();
            GameScreen.mainFont.setPalette(0);
            GameScreen.secondaryFont.setPalette(0);
            GameScreen.mainFont.cacheCharWidths();
            // The menu is rebuilt only after currentFont is set, since menu text is measured with
            // it.
            GameScreen.currentFont = GameScreen.mainFont;
            GameScreen.rebuildMenu();
        }
    }
    
    /* =========================================================
       检查状态编号
       ---------------------------------------------------------
       判断状态是否为 9、10、11、14 之一
       ========================================================= */
    public static boolean isGameState(int state) {
        // These four states count as gameplay: switchScreen uses this to tell when play is being
        // left.
        if (state == 9 || state == 14 || state == 10 || state == 11) {
            return true;
        }
        return false;
    }

    /* =========================================================
       检查固定保留集合
       ---------------------------------------------------------
       判断资源编号是否属于释放缓存时始终保留的集合
       ========================================================= */
    public static boolean isPersistentSprite(int id) {
        // Sprites in these fourteen ids are never freed by releaseCachesExcept.
        boolean isNumeric = (id == 47 || id == 36 || id == 56 || id == 5 || id == 3 || id == 28 || id == 10 || id == 4 || id == 59 || id == 27);
        if (isNumeric) {
            return true;
        }
        boolean isFunction = (id == 34 || id == 37 || id == 29 || id == 11);
        if (isFunction) {
            return true;
        }
        return false;
    }

    /* =========================================================
       恢复时的处理
       ---------------------------------------------------------
       宿主恢复游戏时，按当前状态打开暂停菜单或设定默认选择
       ========================================================= */
    public static void onResume() {
        // In state 9, a resume in one of the listed world indexes opens the pause menu and raises
        // quitRequested, so a second resume takes the other branch; the screen is then repainted
        // from the first back buffer.
        if (GameScreen.state == 9) {
            if (!GameScreen.quitRequested) {
                if (GameScreen.worldIndex == 0
                        || GameScreen.worldIndex == 1
                        || GameScreen.worldIndex == 2
                        || GameScreen.worldIndex == 3
                        || GameScreen.worldIndex == 4
                        || GameScreen.worldIndex == 5
                        || GameScreen.worldIndex == 6
                        || GameScreen.worldIndex == 8
                        || GameScreen.worldIndex == 12
                        || GameScreen.worldIndex == 16
                        || GameScreen.worldIndex == 15) {
                    GameScreen.hasDrawn = false;
                    LevelScreen.clearFrameLock();
                    PauseMenu.openMenu();
                    GameScreen.quitRequested = true;
                    Renderer.backBuffers[0][0].getGraphics();
                    Renderer.drawImage(GameScreen.drawGraphics, 0, 0, 0);
                } else if (GameScreen.worldIndex == 15) {
                    GameScreen.selectedItem = 30;
                }
            } else if (GameScreen.quitRequested) {
                // With the pause menu already open and in menu state 3, the selection moves to
                // item 30.
                if (GameScreen.menuState == 3) {
                    GameScreen.selectedItem = 30;
                }
            }
        } else if (GameScreen.state == 10) {
            if (!GameScreen.quitRequested) {
                // In state 10, bonus indexes 0, 1 and 6 open the pause menu, while 10 queues
                // action 1 instead.
                if (GameScreen.bonusIndex == 0
                        || GameScreen.bonusIndex == 1
                        || GameScreen.bonusIndex == 6) {
                    GameScreen.quitRequested = true;
                    PauseMenu.openMenu();
                } else if (GameScreen.bonusIndex == 10) {
                    GameScreen.pendingAction = 1;
                }
            } else if (GameScreen.quitRequested) {
                if (GameScreen.menuState == 3) {
                    GameScreen.selectedItem = 30;
                }
            }
        } else if (GameScreen.state == 11) {
            if (!GameScreen.quitRequested) {
                // State 11 does the same for stage options 0 to 3 and also refreshes the mini-game
                // canvas; option 4 queues action 1.
                if (GameScreen.stageOption == 0
                        || GameScreen.stageOption == 1
                        || GameScreen.stageOption == 2
                        || GameScreen.stageOption == 3) {
                    GameScreen.quitRequested = true;
                    PauseMenu.openMenu();
                    MiniGame.refreshCanvas();
                } else if (GameScreen.stageOption == 4) {
                    GameScreen.pendingAction = 1;
                }
            } else if (GameScreen.quitRequested) {
                if (GameScreen.menuState == 3) {
                    GameScreen.selectedItem = 30;
                }
            }
        } else if (GameScreen.state == 5) {
            // In the main menu, a resume during a yes/no dialog moves the choice to 94, the option
            // that keeps the game running.
            if (GameScreen.menuType == 6 || GameScreen.menuType == 9 || (GameScreen.menuType == 3 && GameScreen.subPhase == 2)) {
                GameScreen.selection = 94;
            }
        } else if (GameScreen.state == 7) {
            // The world map at phase 3 and any other map phase both leave the method without
            // changes.
            if (GameScreen.worldMapPhase != 3) {
                return;
            }
        } else if (GameScreen.state == 3) {
            GameScreen.selection = 1;
        } else if (GameScreen.state == 14) {
            // On ending pages 2 and 3 the selection goes to 10, on page 4 to 9.
            if (GameScreen.endingPage == 2 || GameScreen.endingPage == 3) {
                GameScreen.selection = 10;
            } else if (GameScreen.endingPage == 4) {
                GameScreen.selection = 9;
            }
        }
    }

    /* =========================================================
       切换屏幕
       ---------------------------------------------------------
       切换到指定的屏幕状态
       ========================================================= */
    public static void switchScreen(int targetState, boolean viaLoading, boolean showLoading) {
        // The switch only records the target and raises stateChangePending; the state changes when
        // the main loop handles that flag.
        GameScreen.transitionIndex = -1;
        // Leaving a gameplay state for the main menu raises resumePending, which makes
        // handleMainMenu phase 0 rebuild the menu and play its slide-in.
        if (isGameState(GameScreen.state)) {
            GameScreen.returningFromGame = true;
            if (targetState == 5) {
                GameScreen.resumePending = true;
            }
        } else {
            GameScreen.returningFromGame = false;
        }
        // Keys are cleared so a key held during the switch does not act on the new screen.
        GameScreen.clearKeys();
        if (viaLoading) {
            // With viaLoading the loading state 1 runs first, with loadTarget as the state to
            // enter after it and showLoading deciding whether its screen is drawn.
            GameScreen.nextState = 1;
            GameScreen.loadTarget = targetState;
            GameScreen.showLoadingScreen = showLoading;
        } else {
            GameScreen.nextState = targetState;
        }
        GameScreen.stateChangePending = true;
    }

    /* =========================================================
       推进关卡
       ---------------------------------------------------------
       将指定位置的关卡推进到新的等级（最多到 9）
       ========================================================= */
    public static void advanceLevel(int index, int level) {
        // Only finishing the last open level opens the next one, up to 9. For example with
        // lastOpenLevel 2, finishing level 2 opens 3 and flags a reveal, while finishing level 1
        // again changes nothing.
        if (GameScreen.lastOpenLevel[index] == level && level < 9) {
            GameScreen.lastOpenLevel[index] = level + 1;
            GameScreen.levelOpenPending[index] = true;
        }
    }

    /* =========================================================
       加载下一个资源
       ---------------------------------------------------------
       按顺序加载下一个资源
       ========================================================= */
    public static void loadNextResource() {
        // The first call, with loadCursor at 0, opens pack "/1"; later calls reuse it, so the
        // cursor must be reset with resetLoadState before a new load.
        if (GameScreen.loadCursor == 0) {
            GameScreen.openPack("/1");
        }
        // Sheets already in memory are skipped without a read, so the cursor can jump over several
        // ids in one call.
        while (GameScreen.loadCursor < GameScreen.spriteIdsToLoad.length
                && GameScreen.sprites[GameScreen.spriteIdsToLoad[GameScreen.loadCursor]] != null) {
            GameScreen.loadCursor++;
        }
        // At most one sheet is read per call, and the cursor moves past it.
        if (GameScreen.loadCursor < GameScreen.spriteIdsToLoad.length) {
            if (GameScreen.sprites[GameScreen.spriteIdsToLoad[GameScreen.loadCursor]] == null) {
                byte[] data = GameScreen.loadEntry(GameScreen.spriteIdsToLoad[GameScreen.loadCursor]);
                GameScreen.sprites[GameScreen.spriteIdsToLoad[GameScreen.loadCursor]] = new SpriteSheet();
                GameScreen.sprites[GameScreen.spriteIdsToLoad[GameScreen.loadCursor]].load(data, 0);
                // Every newly loaded sheet gets palette 0 unless isSpecialEntry marks its id.
                if (!GameRender.isSpecialEntry(GameScreen.spriteIdsToLoad[GameScreen.loadCursor])) {
                    GameScreen.sprites[GameScreen.spriteIdsToLoad[GameScreen.loadCursor]].setPalette(0);
                }
            }
            GameScreen.loadCursor++;
        }
        // The pack is closed once every id is passed; an empty list opens and closes it in the
        // same call.
        if (GameScreen.loadCursor == GameScreen.spriteIdsToLoad.length) {
            GameScreen.closePack();
        }
        // Sheets 36 and 10 are set to palette 0 on each call when the load target is state 9, and
        // sheets 29 and 3 on every call, whether or not they were loaded by this call.
        if (GameScreen.loadTarget == 9) {
            if (GameScreen.sprites[36] != null) {
                GameScreen.sprites[36].setPalette(0);
            }
            if (GameScreen.sprites[10] != null) {
                GameScreen.sprites[10].setPalette(0);
            }
        }
        if (GameScreen.sprites[29] != null) {
            GameScreen.sprites[29].setPalette(0);
        }
        if (GameScreen.sprites[3] != null) {
            GameScreen.sprites[3].setPalette(0);
        }
    }

    /* =========================================================
       预加载资源
       ---------------------------------------------------------
       共享精灵表包含 2 或 48 且对应精灵未加载时，加载它们
       ========================================================= */
    public static void preloadResources() {
        // The first pass only finds out whether id 2 or 48 is listed and missing, so packs are
        // opened only when a load is needed.
        int[] ids = GameConstants.SHARED_SPRITES;
        boolean needLoad = false;
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == 2 && GameScreen.systemSprites[ids[i]] == null) {
                    needLoad = true;
                    break;
                }
                if (ids[i] == 48 && GameScreen.sprites[ids[i]] == null) {
                    needLoad = true;
                    break;
                }
            }
        }
        if (!needLoad) {
            return;
        }
        // Id 2 goes into systemSprites from pack "/7" with palette 0, and id 48 into sprites from
        // pack "/1" with its images built; each load opens and closes its own pack.
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == 2 && GameScreen.systemSprites[ids[i]] == null) {
                GameScreen.openPack("/7");
                GameScreen.systemSprites[ids[i]] = new SpriteSheet();
                byte[] raw = GameScreen.loadEntry(ids[i]);
                GameScreen.systemSprites[ids[i]].load(raw, 0);
                GameScreen.systemSprites[ids[i]].setPalette(0);
                GameScreen.closePack();
            }
            if (ids[i] == 48 && GameScreen.sprites[ids[i]] == null) {
                GameScreen.openPack("/1");
                GameScreen.sprites[ids[i]] = new SpriteSheet();
                byte[] raw = GameScreen.loadEntry(ids[i]);
                GameScreen.sprites[ids[i]].load(raw, 0);
                GameScreen.sprites[ids[i]].requestModuleImages(0, 0, -1, -1);
                GameScreen.sprites[ids[i]].buildRequestedImages();
                GameScreen.closePack();
            }
        }
    }
}
