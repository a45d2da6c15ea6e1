/*
 * Drives a level's frame cycle and several menu screens, keeping all state in static fields of
 * GameScreen and calling helpers on LevelScreen, LevelLoader, SpriteLookup, Puzzle and PauseMenu.
 * handleState(0) resets a level. handleState(1) runs one frame in order: key mapping, a deferred
 * action behind LevelScreen's frame lock, per-screen logic chosen by screenId, then shared sprite,
 * completion, win and autosave work; steps 2 and 3 render and release. handleHelpKeys and screen 9
 * use the same frame-lock pattern: the lock is set on a press, ticked on later calls, and the
 * action runs when it expires. initMainMenu and enterMode(3) park four menu rows one screen width
 * to the right, animateSlot slides each row back, and the other methods draw the help, confirm and
 * tutorial menus or report unlock and completion state.
 */
import java.util.Vector;

public final class GameLoop {

    /**
     * Returns true as soon as any entry of GameScreen.unlockFlags is set; a null array, or one
     * with no set entry, gives false. initMainMenu uses it to choose row 2's single label 20 over
     * the locked icon 13 and label 19 pair.
     */
    public static boolean isAnyExtraUnlocked() {
        if (GameScreen.unlockFlags != null) {
            for (int i = 0; i < GameScreen.unlockFlags.length; i++) {
                if (GameScreen.unlockFlags[i])
                    return true;
            }
        }
        return false;
    }

    /**
     * Two-phase input handler for the seven-page help screen, using the frame lock shared with
     * handleState. A call that finds button 61, 62 or 64 chosen, through selection or
     * selectedItem, only starts the lock and plays sound 9. Later calls tick the lock and carry
     * out the action once it expires, so each press acts once, one lock period after it was made.
     */
    public static void handleHelpKeys() {
        // Page 4 is the page whose drawHelpPage branch shows elements 49 and 50, so their
        // animations advance only while it is displayed.
        if (GameScreen.menuPage == 4) {
            GameScreen.updateElementAnimation(14, 49);
            GameScreen.updateElementAnimation(14, 50);
        }
        if (!LevelScreen.isFrameHeld()) {
            // Either field may carry the chosen button: drawHelpPage highlights from selection in
            // state 5 and from selectedItem in other states, so both are tested here.
            if (GameScreen.selection == 61 || GameScreen.selection == 62 || GameScreen.selection == 64
                    || GameScreen.selectedItem == 61 || GameScreen.selectedItem == 62 || GameScreen.selectedItem == 64) {
                LevelScreen.setFrameLock();
                GameScreen.playSound(9, 1);
                return;
            }
        } else {
            LevelScreen.tickFrameLock();
            // A held lock counts as activity, so idleCount is zeroed on every held frame.
            GameScreen.idleCount = 0;
            if (LevelScreen.isFrameLockExpired()) {
                LevelScreen.clearFrameLock();
                if (GameScreen.selection == 64 || GameScreen.selectedItem == 64) {
                    // In state 5, button 64 resets the menu position to (0, 0), clears
                    // levelCommand, puts the cursor at (3, 3) and enters mode 1. Outside state 5
                    // it returns to menuState 1, with selectedItem 33 in quick play or 0
                    // otherwise, and draws image 0 at the origin.
                    if (GameScreen.state == 5) {
                        GameScreen.menuX = 0;
                        GameScreen.menuY = 0;
                        GameScreen.levelCommand = -1;
                        GameScreen.cursorX = 3;
                        GameScreen.cursorY = 3;
                        enterMode(1);
                    } else {
                        if (GameScreen.quickPlay) {
                            GameScreen.selectedItem = 33;
                        } else {
                            GameScreen.selectedItem = 0;
                        }
                        GameScreen.menuX = 0;
                        GameScreen.cursorX = 3;
                        GameScreen.cursorY = 3;
                        GameScreen.menuState = 1;
                        Renderer.drawImage(GameScreen.drawGraphics, 0, 0, 0);
                    }
                } else if (GameScreen.selection == 61 || GameScreen.selectedItem == 61) {
                    // Forward paging wraps: from page 6, (6 + 1) % 7 gives page 0.
                    GameScreen.menuPage = (GameScreen.menuPage + 1) % 7;
                } else if (GameScreen.selection == 62 || GameScreen.selectedItem == 62) {
                    // Adding 7 before subtracting keeps the left operand non-negative. From page 0
                    // the result is (0 + 7 - 1) % 7 = 6, where a plain 0 - 1 would give Java's
                    // negative remainder -1.
                    GameScreen.menuPage = (GameScreen.menuPage + 7 - 1) % 7;
                }
                // After the action, selection is cleared when it held 64 or the state is 5, ending
                // the call. Otherwise selectedItem is cleared only in menuState 4 and is left as
                // it was in any other menu state.
                if (GameScreen.selection == 64) {
                    GameScreen.selection = -1;
                    return;
                }
                if (GameScreen.state == 5) {
                    GameScreen.selection = -1;
                    return;
                }
                if (GameScreen.menuState == 4)
                    GameScreen.selectedItem = -1;
            }
        }
    }

    /**
     * Percentage of the fixed 5 by 5 grid of clearedLevels that is set, rounded down by integer
     * division; for example 7 cleared of 25 gives 700 / 25 = 28. A null grid gives 0, and the grid
     * must be at least 5 by 5 or the loop throws.
     */
    public static int getCompletionPercent() {
        if (GameScreen.clearedLevels == null)
            return 0;
        int total = 0;
        int done = 0;
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                total++;
                if (GameScreen.clearedLevels[i][j])
                    done++;
            }
        }
        if (total <= 0)
            return 0;
        return done * 100 / total;
    }

    /**
     * Draws the help page chosen by menuPage (0 to 6) from group 14 cells, then the three
     * navigation buttons and a page counter. Cell 0 is shown on every page; a menuPage outside
     * 0..6 gets only the frame, buttons and counter. Button highlight comes from selection in
     * state 5 and from selectedItem otherwise, the same fields handleHelpKeys reads.
     */
    public static void drawHelpPage() {
        CellState.showCell(14, 0);
        if (GameScreen.menuPage == 0) {
            CellState.drawCellText(14, 1);
            CellState.drawCellText(14, 2);
            CellState.drawCellText(14, 3);
            CellState.drawCellText(14, 4);
        } else if (GameScreen.menuPage == 1) {
            CellState.drawCellText(14, 10);
            CellState.drawCellText(14, 13);
            CellState.drawCellText(14, 14);
        } else if (GameScreen.menuPage == 2) {
            CellState.drawCellText(14, 17);
            CellState.drawCellText(14, 10);
            CellState.drawCellText(14, 20);
            CellState.drawCellText(14, 23);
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
        } else if (GameScreen.menuPage == 3) {
            CellState.showCell(14, 36);
            CellState.showCell(14, 37);
            CellState.showCell(14, 38);
            CellState.showCell(14, 39);
            CellState.showCell(14, 40);
            CellState.showCell(14, 41);
            CellState.drawCellText(14, 29);
            CellState.drawCellText(14, 30);
            CellState.drawCellText(14, 31);
        } else if (GameScreen.menuPage == 4) {
            CellState.drawCellText(14, 44);
            CellState.showCell(14, 49);
            CellState.showCell(14, 50);
            CellState.drawCellText(14, 47);
            CellState.drawCellText(14, 48);
        } else if (GameScreen.menuPage == 5) {
            CellState.drawCellText(14, 44);
            CellState.showCell(14, 51);
            CellState.showCell(14, 52);
            CellState.showCell(14, 56);
            CellState.showCell(14, 54);
            CellState.drawCellText(14, 55);
            CellState.drawCellText(14, 53);
        } else if (GameScreen.menuPage == 6) {
            CellState.showCell(14, 58);
            CellState.showCell(14, 60);
            CellState.drawCellText(14, 59);
        }
        // Button 64 is the one handleHelpKeys uses to leave; 61 and 62 step the page forward and
        // back.
        if (GameScreen.state == 5) {
            GameScreen.drawElement(GameScreen.drawGraphics, 14, 64, GameScreen.selection == 64);
        } else {
            GameScreen.drawElement(GameScreen.drawGraphics, 14, 64, GameScreen.selectedItem == 64);
        }
        if (GameScreen.state == 5) {
            GameScreen.drawElement(GameScreen.drawGraphics, 14, 61, GameScreen.selection == 61);
            GameScreen.drawElement(GameScreen.drawGraphics, 14, 62, GameScreen.selection == 62);
        } else {
            GameScreen.drawElement(GameScreen.drawGraphics, 14, 61, GameScreen.selectedItem == 61);
            GameScreen.drawElement(GameScreen.drawGraphics, 14, 62, GameScreen.selectedItem == 62);
        }
        // The counter is one-based over 7 pages: menuPage 0 shows "1/7" and menuPage 6 shows
        // "7/7".
        String pageLabel = (new StringBuffer()).append(GameScreen.menuPage + 1).append("/").append(7).toString();
        GameScreen.drawText(GameScreen.drawGraphics, pageLabel, 14, 63);
    }

    /**
     * While stageState is 0 a slot counts as active only when it is unlocked and its unlock is not
     * pending; in any other stageState the unlock flag alone decides. enterMode(2) sets stageState
     * 0 exactly when some unlockPending entry is set. Both arrays must be non-null and i within
     * their bounds, as nothing is checked.
     */
    public static boolean isSlotActive(int i) {
        if (GameScreen.stageState == 0) {
            if (GameScreen.unlockFlags[i] && !GameScreen.unlockPending[i])
                return true;
        } else {
            return GameScreen.unlockFlags[i];
        }
        return false;
    }

    /**
     * Level-screen lifecycle dispatched on step: 0 prepares a level, 1 advances one frame of
     * logic, 2 renders through LevelScreen.renderFrame and 3 releases sprites; any other value
     * does nothing. Step 1 relies on state that step 0 resets, such as the item panel fields,
     * subPhase, pendingAction and the frame lock.
     */
    public static void handleState(int step) {
        if (step == 0) {
            GameScreen.saveNeeded = false;
            GameScreen.focusPlayer = true;
            GameScreen.camDx = 0;
            GameScreen.camDy = 0;
            GameScreen.paused = false;
            // The frame lock is cleared so a press left over from a previous screen cannot fire
            // its action in the new level.
            LevelScreen.clearFrameLock();
            GameScreen.selectedItem = -1;
            GameScreen.prevKey = -1;
            // Record 2 is saved only for a normal level, that is when none of hasPrimary, isBonus,
            // hasSecret or quickPlay is set.
            if (!GameScreen.hasPrimary && !GameScreen.isBonus && !GameScreen.hasSecret && !GameScreen.quickPlay)
                LevelLoader.saveRecord(2);
            LevelLoader.resetLevelState();
            Sprite spawnMarker;
            // The camera starts with the first type-28 sprite at the view centre (its position
            // minus half the view size), or at the map origin when no such sprite exists.
            if ((spawnMarker = SpriteLookup.findByType(GameScreen.entityList, 28)) != null) {
                LevelScreen.setCameraPosition(spawnMarker.x - GameConstants.HALF_WIDTH,
                        spawnMarker.y - GameConstants.HALF_HEIGHT);
            } else {
                LevelScreen.setCameraPosition(0, 0);
            }
            GameScreen.quitRequested = false;
            PauseMenu.allocBuffers();
            GameScreen.screenId = 0;
            GameScreen.missLockReturnScreen = 0;
            GameScreen.tutorialRunning = false;
            // isTutorial and skipTutorial are 0/1 ints. skipTutorial is 1 in quick play, or when
            // both indices are valid and visited already marks this level; a negative index or an
            // unvisited level gives 0, so the tutorial runs on the first ordinary visit.
            int isTutorial = GameScreen.levelType == 11 ? 1 : 0;
            int skipTutorial = !GameScreen.quickPlay
                    && (GameScreen.worldIndex < 0 || GameScreen.levelIndex < 0
                            || !GameScreen.visited[GameScreen.worldIndex][GameScreen.levelIndex])
                            ? 0
                            : 1;
            if (isTutorial != 0) {
                if (skipTutorial != 0) {
                    // Skipping strips the kind-3 sprite from extras and from objects and rewires
                    // attrs link fields on the chains reached from primaryEntity.attrs[2] and
                    // attrs[3], ending each chain with -1. Any exception, such as a lookup
                    // returning null, abandons the rest of the rewiring silently and leaves the
                    // links partly changed.
                    try {
                        Sprite orbSprite;
                        if ((orbSprite = SpriteLookup.findByKind(GameScreen.extras, 3)) != null)
                            GameScreen.extras.removeElement(orbSprite);
                        if ((orbSprite = SpriteLookup.findByKind(GameScreen.objects, 3)) != null)
                            GameScreen.objects.removeElement(orbSprite);
                        Sprite rootSprite = SpriteLookup.find(GameScreen.searchLists,
                                GameScreen.primaryEntity.attrs[2]);
                        Sprite headSprite = SpriteLookup.findByType(GameScreen.entityList, 26);
                        // left is the attrs[2] of the sprite that rootSprite.attrs[0] names.
                        // rootSprite.attrs[0] then becomes left, or the type-26 sprite's id when
                        // one exists, and the sprite named by left's attrs[2] gets attrs[2] = -1.
                        int left = (SpriteLookup.find(GameScreen.entityList, rootSprite.attrs[0])).attrs[2];
                        rootSprite.attrs[0] = left;
                        if (headSprite != null)
                            rootSprite.attrs[0] = headSprite.id;
                        int right = (SpriteLookup.find(GameScreen.entityList, left)).attrs[2];
                        SpriteLookup.find(GameScreen.entityList, right).attrs[2] = -1;
                        // The same cut is made on the chain from primaryEntity.attrs[3]: that
                        // root's attrs[0] leads to a sprite whose attrs[2] names the sprite whose
                        // attrs[2] is set to -1.
                        int root2 = SpriteLookup.find(GameScreen.searchLists, GameScreen.primaryEntity.attrs[3]).attrs[0];
                        int ownerId = (SpriteLookup.find(GameScreen.entityList, root2)).attrs[2];
                        SpriteLookup.find(GameScreen.entityList, ownerId).attrs[2] = -1;
                    } catch (Exception e) {
                    }
                } else {
                    GameScreen.tutorialRunning = true;
                }
            }
            // The level starts on the search list whose id is primaryEntity.attrs[14]. The
            // completion check in step 1 later writes the next open list's id into that attribute
            // and selects it the same way.
            Puzzle.tickAll();
            Puzzle.selectSearchList(
                    SpriteLookup.find(GameScreen.searchLists, GameScreen.primaryEntity.attrs[14]));
            // No script is active and no search list is saved at the start of a level; step 1
            // restores savedSearchList only while hasSavedSearchList is true.
            GameScreen.activeScript = null;
            GameScreen.hasSavedSearchList = false;
            GameScreen.savedSearchList = null;
            GameScreen.itemPanelSliding = false;
            GameScreen.itemPanelOpening = false;
            GameScreen.frozen = false;
            GameScreen.playSuspended = false;
            GameScreen.itemPanelOpen = false;
            GameScreen.itemPanelSlideTime = 0;
            GameScreen.fadeValue = 0;
            // The item panel starts closed at offset -115. With speed -230 per 1000 ms, a slide
            // starting from offset 0 reaches -115 after 500 ms (see the sliding update in step 1).
            GameScreen.itemPanelSlideEnd = -115;
            GameScreen.itemPanelSlideSpeed = -230;
            GameScreen.itemPanelOffset = GameScreen.itemPanelSlideEnd;
            GameScreen.subPhase = 0;
            if (GameScreen.levelType == 11) {
                // Tutorial levels also get a separate tutorialPointer. It and renderer both use
                // sprite 36 animation 0, placed at fields 2 and 3 of layout cell [6][37].
                GameScreen.tutorialPointer = new Renderer();
                GameScreen.tutorialPointer.setSprite(GameScreen.sprites[36]);
                GameScreen.tutorialPointer.setAnimation(0, -1);
                GameScreen.tutorialPointer.x = GameScreen.layoutCells[6][37][2];
                GameScreen.tutorialPointer.y = GameScreen.layoutCells[6][37][3];
            }
            GameScreen.renderer = new Renderer();
            GameScreen.renderer.setSprite(GameScreen.sprites[36]);
            GameScreen.renderer.setAnimation(0, -1);
            GameScreen.renderer.x = GameScreen.layoutCells[6][37][2];
            GameScreen.renderer.y = GameScreen.layoutCells[6][37][3];
            int musicId;
            // Quick play takes its music from quickPlayWorld instead of worldIndex; step 1 makes
            // the same choice when it restarts a track that has stopped.
            if (GameScreen.quickPlay) {
                musicId = GameSaveManager.getWorldMusic(GameScreen.quickPlayWorld);
            } else {
                musicId = GameSaveManager.getWorldMusic(GameScreen.worldIndex);
            }
            GameScreen.playSound(musicId, 1);
            // saveNeeded is cleared again here, after the earlier setup calls, so only the
            // first-visit check below can raise it for this level.
            LevelLoader.restoreGroup(13);
            GameScreen.bonusTimer = 0;
            GameScreen.saveNeeded = false;
            // The first regular visit marks visited and raises saveNeeded, which step 1 turns into
            // saveRecord(0) at the end of its frame. Bonus, tutorial and quick-play runs never
            // mark a visit here. Both worldIndex and levelIndex must be valid indices once the
            // lookup is reached.
            if (!GameScreen.isBonus && !GameScreen.tutorialRunning && !GameScreen.quickPlay
                    && !GameScreen.visited[GameScreen.worldIndex][GameScreen.levelIndex]) {
                GameScreen.visited[GameScreen.worldIndex][GameScreen.levelIndex] = true;
                GameScreen.saveNeeded = true;
            }
            // viewX and viewY hold a screen-space cursor. On tutorial levels it starts on the
            // first entity (world position minus camera), so entities must be non-empty there; on
            // other levels it starts at the screen centre.
            if (GameScreen.levelType == 11) {
                Sprite firstItem;
                GameScreen.viewX = (firstItem = (Sprite) GameScreen.entities.elementAt(0)).x
                        - GameScreen.cameraX;
                GameScreen.viewY = firstItem.y - GameScreen.cameraY;
            } else {
                GameScreen.viewX = GameScreen.screenWidth / 2;
                GameScreen.viewY = GameScreen.screenHeight / 2;
            }
            GameScreen.hintSprite = null;
            // Requests a collection after the setup allocations; the JVM is free to ignore it.
            System.gc();
            return;
        }
        if (step == 1) {
            // Music restarts only when enabled, not already playing, not quitting and the level
            // not won.
            if (GameScreen.musicEnabled && !GameScreen.quitRequested && !GameScreen.levelWon
                    && !GameSaveManager.isSoundPlaying()) {
                if (GameScreen.quickPlay) {
                    GameScreen.playSound(
                            GameSaveManager.getWorldMusic(GameScreen.quickPlayWorld), 1);
                } else {
                    GameScreen.playSound(
                            GameSaveManager.getWorldMusic(GameScreen.worldIndex), 1);
                }
            }
            // While the quit menu is up, PauseMenu.updateMenu handles input, and the rest of the
            // frame runs only if that call cleared quitRequested.
            if (GameScreen.quitRequested) {
                PauseMenu.updateMenu();
                if (GameScreen.quitRequested)
                    return;
            }
            // pressed stays -1 while the frame lock is held, so no new command can start until the
            // pending one has fired.
            int pressed = -1;
            if (!LevelScreen.isFrameHeld()) {
                pressed = GameScreen.getPressedKey();
            }
            GameScreen.levelCommand = -1;
            // Maps raw keys to levelCommand: 18 gives 0, 19 gives 1, 5 or 11 give 2, and 6 gives 7
            // unless screenId is 8 or 15. Command 2 is the one the cursor hit tests and most
            // screens below react to.
            switch (pressed) {
            case 18:
                GameScreen.levelCommand = 0;
                break;
            case 19:
                GameScreen.levelCommand = 1;
                break;
            case 5:
            case 11:
                GameScreen.levelCommand = 2;
                break;
            case 6:
                if (GameScreen.screenId != 8 && GameScreen.screenId != 15)
                    GameScreen.levelCommand = 7;
                break;
            default:
                break;
            }
            // Labelled block, so a paused frame can leave it with break. That skips the lock
            // countdown, the pending action and the panel slide, while triggers and the per-screen
            // switch after the block still run.
            keyInput: {
                if (!LevelScreen.isFrameHeld()) {
                    GameScreen.pendingAction = -1;
                    if (GameScreen.levelCommand != -1) {
                        if (!GameScreen.itemPanelSliding) {
                            // Command 1 toggles the item panel: pendingAction 0 when it is open
                            // and 4 when it is closed. Both require screenId 0, no slide in
                            // progress and no hintSprite.
                            if ((GameScreen.screenId != 1 || GameScreen.tutorialRunning
                                    && GameScreen.scriptTextId == 2055) && GameScreen.screenId == 0 && GameScreen.itemPanelOpen
                                    && GameScreen.levelCommand == 1 && GameScreen.hintSprite == null) {
                                GameScreen.pendingAction = 0;
                            }
                            if ((GameScreen.screenId != 1 || GameScreen.tutorialRunning
                                    && GameScreen.scriptTextId == 2055) && !GameScreen.itemPanelOpen
                                    && GameScreen.screenId == 0 && GameScreen.levelCommand == 1
                                    && GameScreen.hintSprite == null) {
                                GameScreen.pendingAction = 4;
                            }
                        }
                        // Command 0 stores selectedItem in prevKey and requests action 20, except
                        // on screens 7, 10 and 14.
                        if (GameScreen.levelCommand == 0) {
                            if (GameScreen.screenId != 7 && GameScreen.screenId != 10 && GameScreen.screenId != 14
                                    && GameScreen.screenId != 10) {
                                GameScreen.prevKey = GameScreen.selectedItem;
                                GameScreen.pendingAction = 20;
                            }
                        }
                        // Command 7 requests action 2 only while hintsLeft is above zero.
                        if (GameScreen.hintsLeft > 0 && GameScreen.levelCommand == 7)
                            GameScreen.pendingAction = 2;
                    }
                    // An accepted request starts the frame lock; screens 10, 17 and 18 never start
                    // it. Panel toggles (0 and 4) are silent. Action 2 plays sound 16 during
                    // subPhase 1, 3 or 5; in every other case sound 9 plays, and only on screen 0.
                    if (GameScreen.pendingAction != -1 && GameScreen.levelCommand != -1
                            && GameScreen.screenId != 17 && GameScreen.screenId != 18 && GameScreen.screenId != 10) {
                        LevelScreen.setFrameLock();
                        if (GameScreen.pendingAction != 0 && GameScreen.pendingAction != 4) {
                            if (GameScreen.pendingAction == 2
                                    && (GameScreen.subPhase == 1 || GameScreen.subPhase == 3 || GameScreen.subPhase == 5)) {
                                GameScreen.playSound(16, 1);
                            } else if (GameScreen.screenId == 0) {
                                GameScreen.playSound(9, 1);
                            }
                        }
                    }
                } else {
                    if (GameScreen.paused)
                        break keyInput;
                    // When the lock expires, pendingAction is carried out and reset to -1.
                    // Conditions are tested again at this point against the current screenId,
                    // subPhase and hint count.
                    LevelScreen.tickFrameLock();
                    if (LevelScreen.isFrameLockExpired()) {
                        LevelScreen.clearFrameLock();
                        switch (GameScreen.pendingAction) {
                        // Action 0 closes the panel and action 4 opens it. Both restart the slide
                        // from offset 0 and differ only in itemPanelOpening and itemPanelOpen; on
                        // tutorial text 2055 the puzzle stage also advances.
                        case 0:
                            if (GameScreen.screenId != 1
                                    || GameScreen.tutorialRunning && GameScreen.scriptTextId == 2055) {
                                GameScreen.itemPanelSliding = true;
                                GameScreen.itemPanelOpening = false;
                                GameScreen.itemPanelOpen = false;
                                GameScreen.itemPanelSlideTime = 0;
                                GameScreen.itemPanelOffset = 0;
                                if (GameScreen.tutorialRunning && GameScreen.scriptTextId == 2055) {
                                    Puzzle.updateStage();
                                }
                            }
                            break;
                        // The hint opens screen 15 with selectedItem 30 preset. It does so only
                        // while hints remain, outside subPhase 1, 3 and 5, outside the tutorial,
                        // and on none of screens 1, 3, 8 and 10 to 18.
                        case 2:
                            if (GameScreen.hintsLeft > 0 && GameScreen.subPhase != 1 && GameScreen.subPhase != 3
                                    && GameScreen.subPhase != 5 && GameScreen.screenId != 14 && GameScreen.screenId != 13
                                    && GameScreen.screenId != 12 && GameScreen.screenId != 10 && GameScreen.screenId != 11
                                    && GameScreen.screenId != 16 && GameScreen.screenId != 15 && GameScreen.screenId != 17
                                    && GameScreen.screenId != 18 && GameScreen.screenId != 3 && GameScreen.screenId != 8
                                    && !GameScreen.tutorialRunning && GameScreen.screenId != 1) {
                                GameScreen.selectedItem = 30;
                                LevelScreen.setScreen(15);
                            }
                            break;
                        case 4:
                            if (GameScreen.screenId != 1
                                    || GameScreen.tutorialRunning && GameScreen.scriptTextId == 2055) {
                                GameScreen.itemPanelSliding = true;
                                GameScreen.itemPanelOpening = true;
                                GameScreen.itemPanelOpen = true;
                                GameScreen.itemPanelSlideTime = 0;
                                GameScreen.itemPanelOffset = 0;
                                if (GameScreen.tutorialRunning && GameScreen.scriptTextId == 2055) {
                                    Puzzle.updateStage();
                                }
                            }
                            break;
                        // Action 20 calls GameFlow.onResume except on screens 14 and 10.
                        case 20:
                            if (GameScreen.screenId != 14 && GameScreen.screenId != 10)
                                GameFlow.onResume();
                            break;
                        default:
                            break;
                        }
                        GameScreen.pendingAction = -1;
                    }
                }
                // Slide position is linear in elapsed time: offset = slideTime × slideSpeed /
                // 1000. With speed -230 and end -115, the offset is -69 after 300 ms; from 500 ms
                // on it is clamped to -115 and the slide ends.
                if (GameScreen.itemPanelSliding) {
                    GameScreen.itemPanelSlideTime += GameScreen.deltaTime;
                    GameScreen.itemPanelOffset = GameScreen.itemPanelSlideTime * GameScreen.itemPanelSlideSpeed / 1000;
                    if (GameScreen.itemPanelOffset <= GameScreen.itemPanelSlideEnd) {
                        GameScreen.itemPanelSliding = false;
                        GameScreen.itemPanelSlideTime = 0;
                        GameScreen.itemPanelOffset = GameScreen.itemPanelSlideEnd;
                    }
                }
            }
            // Triggers run here, before the per-screen logic, and again after the event update
            // near the end of the frame.
            Puzzle.processTriggers();
            // Per-screen logic keyed by screenId. Case 7 returns at once, skipping the sprite
            // updates, completion checks, win check and autosave that follow the switch.
            switch (GameScreen.screenId) {
            case 0:
                // Free cursor movement is skipped only while the tutorial runs on a tutorial level
                // and the current search list is the one named by primaryEntity.attrs[2].
                if (GameScreen.levelType != 11 || !GameScreen.tutorialRunning
                        || SpriteLookup.find(GameScreen.searchLists, GameScreen.primaryEntity.attrs[2]) != GameScreen.searchList) {
                    // maxX and maxY are the largest camera offsets that keep the view inside the
                    // map.
                    int maxX = GameScreen.mapWidth - GameScreen.screenWidth;
                    int maxY = GameScreen.mapHeight - GameScreen.screenHeight;
                    boolean boosted = false;
                    // Holding a key, with none of keys 5, 6, 11, 16, 17, 18 or 19 held, raises
                    // scrollSpeed by 2 per frame up to 20 and marks the frame boosted. Releasing,
                    // or being frozen, resets it to 2. Example: starting from 2, five held frames
                    // give 2 + 5 × 2 = 12.
                    if (GameScreen.getHeldKey() != -1 && !GameScreen.frozen) {
                        if (!GameScreen.isKeyHeld(17) && !GameScreen.isKeyHeld(5)
                                && !GameScreen.isKeyHeld(11) && !GameScreen.isKeyHeld(18)
                                && !GameScreen.isKeyHeld(19) && !GameScreen.isKeyHeld(6)
                                && !GameScreen.isKeyHeld(16)) {
                            // pressed switches from the fresh key press to the held key, so the
                            // direction switch below also moves on a key that stays down.
                            pressed = GameScreen.getHeldKey();
                            if ((GameScreen.scrollSpeed += 2) >= 20)
                                GameScreen.scrollSpeed = 20;
                            boosted = true;
                        }
                    } else {
                        GameScreen.scrollSpeed = 2;
                    }
                    int spriteW = GameScreen.sprites[34].getWidth(29);
                    int spriteH = GameScreen.sprites[34].getHeight(29);
                    // Movement applies only in state 9 while not frozen. Each direction scrolls
                    // the camera when the cursor is within edgeX or edgeY of that side and the
                    // camera can still move, recentring the cursor. Otherwise it moves the cursor
                    // by scrollSpeed within clamps derived from the size of sprite 34 frame 29.
                    if (GameScreen.state == 9 && !GameScreen.frozen) {
                        int stepX = GameScreen.scrollSpeed;
                        int stepY = GameScreen.scrollSpeed;
                        // On a boosted frame the camera step is the cursor's distance from the
                        // view centre, not scrollSpeed, and scrollSpeed falls back to 7.
                        if (boosted) {
                            stepX = GameConstants.HALF_WIDTH - GameScreen.viewX;
                            stepY = GameConstants.HALF_HEIGHT - GameScreen.viewY;
                            GameScreen.scrollSpeed = 7;
                        }
                        switch (pressed) {
                        // Keys 1 and 8 move up. Near the top (viewY below edgeY) the camera
                        // scrolls up by stepY and the cursor recentres; otherwise the cursor moves
                        // up and stops at 0.
                        case 1:
                        case 8:
                            if (GameScreen.viewY < GameScreen.edgeY && GameScreen.cameraY != 0) {
                                GameScreen.scrollDirty = 1;
                                GameScreen.viewY = GameConstants.HALF_HEIGHT;
                                LevelScreen.setCameraPosition(GameScreen.cameraX, GameScreen.cameraY - stepY);
                            } else if (GameScreen.cameraY != 0
                                    || GameScreen.viewY - spriteH / 2 >= 0) {
                                if ((GameScreen.viewY -= GameScreen.scrollSpeed) <= 0)
                                    GameScreen.viewY = 0;
                            }
                            break;
                        // Keys 2 and 14 move down. The cursor is clamped to HEIGHT - 2 × spriteH +
                        // 5, and the camera branch adds (1 - stepY) to cameraY.
                        case 2:
                        case 14:
                            if (GameScreen.viewY >= 320 - GameScreen.edgeY
                                    && GameScreen.cameraY != maxY) {
                                GameScreen.scrollDirty = 1;
                                GameScreen.viewY = GameConstants.HALF_HEIGHT;
                                LevelScreen.setCameraPosition(GameScreen.cameraX, GameScreen.cameraY + (1 - stepY));
                            } else if (GameScreen.cameraY != maxY
                                    || GameScreen.viewY + spriteH < GameConstants.HEIGHT) {
                                if ((GameScreen.viewY += GameScreen.scrollSpeed) >= GameConstants.HEIGHT - (spriteH << 1) + 5)
                                    GameScreen.viewY = GameConstants.HEIGHT - (spriteH << 1) + 5;
                            }
                            break;
                        // Keys 3 and 10 move left. The cursor may pass the left screen edge by a
                        // third of the sprite width and is clamped at -spriteW / 3.
                        case 3:
                        case 10:
                            if (GameScreen.viewX < GameScreen.edgeX && GameScreen.cameraX != 0) {
                                GameScreen.scrollDirty = 1;
                                GameScreen.viewX = GameConstants.HALF_WIDTH;
                                LevelScreen.setCameraPosition(GameScreen.cameraX - stepX, GameScreen.cameraY);
                            } else if (GameScreen.cameraX != 0 || GameScreen.viewX >= 0) {
                                if ((GameScreen.viewX -= GameScreen.scrollSpeed) <= -spriteW / 3)
                                    GameScreen.viewX = -spriteW / 3;
                            }
                            break;
                        // Keys 4 and 12 move right, with the cursor clamped at WIDTH - 2 × spriteW
                        // + 5; the camera branch adds (1 - stepX) to cameraX.
                        case 4:
                        case 12:
                            if (GameScreen.viewX >= 240 - GameScreen.edgeX
                                    && GameScreen.cameraX != maxX) {
                                GameScreen.scrollDirty = 1;
                                GameScreen.viewX = GameConstants.HALF_WIDTH;
                                LevelScreen.setCameraPosition(GameScreen.cameraX + (1 - stepX), GameScreen.cameraY);
                            } else if (GameScreen.cameraX != maxX
                                    || GameScreen.viewX + spriteW < GameConstants.WIDTH) {
                                if ((GameScreen.viewX += GameScreen.scrollSpeed) >= GameConstants.WIDTH - (spriteW << 1) + 5)
                                    GameScreen.viewX = GameConstants.WIDTH - (spriteW << 1) + 5;
                            }
                            break;
                        // Key 7 moves up and left. The camera scrolls when either axis is in its
                        // edge zone with room to scroll. When the cursor already overhangs the top
                        // or left map edge, the view moves only at the top-left corner; otherwise
                        // both coordinates shrink by scrollSpeed with the usual clamps.
                        case 7:
                            if ((GameScreen.viewY < GameScreen.edgeY && GameScreen.cameraY != 0)
                                    || (GameScreen.viewX < GameScreen.edgeX
                                            && GameScreen.cameraX != 0)) {
                                GameScreen.viewX = GameConstants.HALF_WIDTH;
                                GameScreen.viewY = GameConstants.HALF_HEIGHT;
                                LevelScreen.setCameraPosition(GameScreen.cameraX - stepX, GameScreen.cameraY - stepY);
                            } else if ((GameScreen.cameraY == 0
                                    && GameScreen.viewY - spriteH / 2 < 0)
                                    || (GameScreen.cameraX == 0
                                            && GameScreen.viewX - spriteW / 2 < 0)) {
                                // at the top-left map corner only the view moves
                                if (GameScreen.cameraX == 0 && GameScreen.cameraY == 0) {
                                    // At the corner, each axis that has not reached its clamp (0
                                    // for y, -spriteW / 3 for x) keeps moving, and an axis already
                                    // at its clamp stays put.
                                    if (GameScreen.viewX != -spriteW / 3 && GameScreen.viewY != 0) {
                                        GameScreen.viewY -= GameScreen.scrollSpeed;
                                        GameScreen.viewX -= GameScreen.scrollSpeed;
                                        if (GameScreen.viewY <= 0)
                                            GameScreen.viewY = 0;
                                        if (GameScreen.viewX <= -spriteW / 3)
                                            GameScreen.viewX = -spriteW / 3;
                                    } else if (GameScreen.viewX == -spriteW / 3
                                            && GameScreen.viewY != 0) {
                                        if ((GameScreen.viewY -= GameScreen.scrollSpeed) <= 0)
                                            GameScreen.viewY = 0;
                                    } else if (GameScreen.viewX != -spriteW / 3
                                            && GameScreen.viewY == 0) {
                                        if ((GameScreen.viewX -= GameScreen.scrollSpeed) <= -spriteW / 3)
                                            GameScreen.viewX = -spriteW / 3;
                                    }
                                }
                            } else {
                                GameScreen.viewY -= GameScreen.scrollSpeed;
                                GameScreen.viewX -= GameScreen.scrollSpeed;
                                if (GameScreen.viewY <= 0)
                                    GameScreen.viewY = 0;
                                if (GameScreen.viewX <= -spriteW / 3)
                                    GameScreen.viewX = -spriteW / 3;
                            }
                            break;
                        // Key 9 moves up and right. It clamps y at 0 and x only from below at
                        // -spriteW / 3.
                        case 9:
                            if ((GameScreen.viewY <= GameScreen.edgeY && GameScreen.cameraY != 0)
                                    || (GameScreen.viewX >= 240 - GameScreen.edgeX
                                            && GameScreen.cameraX != maxX)) {
                                GameScreen.scrollDirty = 1;
                                GameScreen.viewX = GameConstants.HALF_WIDTH;
                                GameScreen.viewY = GameConstants.HALF_HEIGHT;
                                LevelScreen.setCameraPosition(GameScreen.cameraX + (1 - stepX), GameScreen.cameraY - stepY);
                            } else if ((GameScreen.cameraY != 0
                                    || GameScreen.viewY - spriteH / 2 >= 0)
                                    && (GameScreen.cameraX != maxX || GameScreen.viewX
                                            + spriteW < GameScreen.screenWidth)) {
                                GameScreen.viewY -= GameScreen.scrollSpeed;
                                GameScreen.viewX += GameScreen.scrollSpeed;
                                if (GameScreen.viewY <= 0)
                                    GameScreen.viewY = 0;
                                if (GameScreen.viewX <= -spriteW / 3)
                                    GameScreen.viewX = -spriteW / 3;
                            }
                            break;
                        // Key 13 moves down and left, clamping y at HEIGHT - 10 and x at 0.
                        case 13:
                            if ((GameScreen.viewY >= 320 - GameScreen.edgeY
                                    && GameScreen.cameraY != maxY)
                                    || (GameScreen.viewX < GameScreen.edgeX
                                            && GameScreen.cameraX != 0)) {
                                GameScreen.scrollDirty = 1;
                                GameScreen.viewX = GameConstants.HALF_WIDTH;
                                GameScreen.viewY = GameConstants.HALF_HEIGHT;
                                LevelScreen.setCameraPosition(GameScreen.cameraX - stepX, GameScreen.cameraY + (1 - stepY));
                            } else if ((GameScreen.cameraY != maxY
                                    || GameScreen.viewY + spriteH <= GameScreen.screenWidth)
                                    && (GameScreen.cameraX != 0
                                            || GameScreen.viewX - spriteW >= 0)) {
                                GameScreen.viewY += GameScreen.scrollSpeed;
                                GameScreen.viewX -= GameScreen.scrollSpeed;
                                if (GameScreen.viewY >= GameConstants.HEIGHT - 10)
                                    GameScreen.viewY = GameConstants.HEIGHT - 10;
                                if (GameScreen.viewX <= 0)
                                    GameScreen.viewX = 0;
                            }
                            break;
                        // Key 15 moves down and right, clamping y at HEIGHT - 10 and x at WIDTH -
                        // 10.
                        case 15:
                            if ((GameScreen.viewY >= 320 - GameScreen.edgeY
                                    && GameScreen.cameraY != maxY)
                                    || (GameScreen.viewX >= 240 - GameScreen.edgeX
                                            && GameScreen.cameraX != maxX)) {
                                GameScreen.scrollDirty = 1;
                                GameScreen.viewY = GameConstants.HALF_HEIGHT;
                                GameScreen.viewX = GameConstants.HALF_WIDTH;
                                LevelScreen.setCameraPosition(GameScreen.cameraX + (1 - stepX), GameScreen.cameraY + (1 - stepY));
                            } else if ((GameScreen.cameraY != maxY
                                    || GameScreen.viewY + spriteH <= GameScreen.screenWidth)
                                    && (GameScreen.cameraX != maxX || GameScreen.viewX
                                            + spriteW <= GameScreen.screenWidth)) {
                                GameScreen.viewY += GameScreen.scrollSpeed;
                                GameScreen.viewX += GameScreen.scrollSpeed;
                                if (GameScreen.viewY >= GameConstants.HEIGHT - 10)
                                    GameScreen.viewY = GameConstants.HEIGHT - 10;
                                if (GameScreen.viewX >= GameConstants.WIDTH - 10)
                                    GameScreen.viewX = GameConstants.WIDTH - 10;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
                // Everything below runs only while not frozen: the search-list timer, the cursor
                // hit tests, miss handling and the subPhase 7 and 8 animations.
                if (!GameScreen.frozen) {
                    Sprite list;
                    // Search-list timer: attrs[16] gathers milliseconds until it reaches attrs[12]
                    // seconds, and attrs[12] of 0 or less means no limit. On expiry flags 0x4000
                    // and 0x8000 are set and any saved search list is restored. Example: attrs[12]
                    // = 30 expires once attrs[16] reaches 30000.
                    if (((list = GameScreen.searchList).attrs[17] & 0x4000) == 0) {
                        list.attrs[16] += GameScreen.deltaTime;
                        if (list.attrs[12] > 0
                                && list.attrs[16] >= list.attrs[12] * 1000) {
                            list.attrs[17] |= 0x4000;
                            list.attrs[17] |= 0x8000;
                            if (GameScreen.hasSavedSearchList) {
                                GameScreen.hasSavedSearchList = false;
                                GameScreen.searchList = GameScreen.savedSearchList;
                                GameScreen.savedSearchList = null;
                                GameScreen.restoreLevel(GameScreen.tileMap, GameScreen.entities);
                                SpriteLookup.refreshSearchList();
                                if (GameScreen.searchList.attrs[14] == 1)
                                    SpriteLookup.find(GameScreen.playerSlots,
                                            GameScreen.searchList.attrs[15]);
                            }
                        }
                    }
                    GameScreen.primaryEntity.updateLevelTimer();
                    boolean missed = false;
                    boolean scored = false;
                    boolean[] results = { false, false };
                    // While playSuspended, entities are not hit tested; only the object pass below
                    // reacts to a tap.
                    if (!GameScreen.playSuspended) {
                        // deltaTime is capped at 2000 ms for gameTime and the combo timer, so a
                        // long stall advances them by at most two seconds.
                        int elapsed = GameScreen.deltaTime > 2000 ? 2000 : GameScreen.deltaTime;
                        int comboStep = elapsed;
                        if (elapsed > 2000)
                            GameScreen.gameTime += 2000;
                        else
                            GameScreen.gameTime += comboStep;
                        boolean boosted = false;
                        boolean consumed = false;
                        // A tap (command 2) with no pending action is tested against entities
                        // unless it lands on the open item panel. The panel covers x above WIDTH -
                        // menuW and y strictly between bottom and bottom + menuH, taken from
                        // layout cell [6][6] and sprite 36 frame 0.
                        if (GameScreen.pendingAction == -1 && GameScreen.levelCommand == 2) {
                            int bottom = GameScreen.layoutCells[6][6][3];
                            int menuW = GameScreen.sprites[36].getWidth(0);
                            int menuH = GameScreen.sprites[36].getHeight(0);
                            if (!GameScreen.itemPanelOpen || GameScreen.itemPanelOpen
                                    && (GameScreen.viewX <= GameConstants.WIDTH - menuW
                                            || GameScreen.viewY <= bottom
                                            || GameScreen.viewY >= bottom + menuH)) {
                                boolean hit = false;
                                int range = GameScreen.listItemCount;
                                // attrs[13] selects the hit rule: 1 tests the first listItemCount
                                // entities, 2 tests only the first entity, and any other value
                                // never hits. Each unconsumed entity under the cursor is consumed,
                                // counted in hitCount and marked on the list. If it was target,
                                // target is cleared and targetLost is set.
                                if (GameScreen.searchList.attrs[13] == 1) {
                                    for (int i = 0; i < range && i < GameScreen.entities
                                            .size(); i++) {
                                        Sprite candidate;
                                        if (!(candidate = (Sprite) GameScreen.entities
                                                .elementAt(i)).consumed && candidate.isUnderCursor()) {
                                            candidate.hitCount++;
                                            hit = true;
                                            candidate.consumed = true;
                                            GameScreen.searchList.markTarget(candidate.id);
                                            if (candidate.attrs[4] == 2)
                                                PauseMenu.enqueueSprite(candidate);
                                            if (candidate.attrs[6] == 1)
                                                PauseMenu.enqueueSprite(candidate);
                                            if (GameScreen.target == candidate) {
                                                GameScreen.target = null;
                                                GameScreen.targetLost = true;
                                            }
                                        }
                                    }
                                } else {
                                    Sprite candidate;
                                    if (GameScreen.searchList.attrs[13] == 2
                                            && GameScreen.entities.size() > 0
                                            && !(candidate = (Sprite) GameScreen.entities
                                                    .elementAt(0)).consumed
                                            && candidate.isUnderCursor()) {
                                        candidate.hitCount++;
                                        hit = true;
                                        candidate.consumed = true;
                                        GameScreen.searchList.markTarget(candidate.id);
                                        if (candidate.attrs[4] == 2)
                                            PauseMenu.enqueueSprite(candidate);
                                        if (GameScreen.target == candidate) {
                                            GameScreen.target = null;
                                            GameScreen.targetLost = true;
                                        }
                                    }
                                }
                                // missed (held in boosted) is set only when the tap hit nothing; a
                                // hit refreshes the search list.
                                if (hit) {
                                    consumed = true;
                                    SpriteLookup.refreshSearchList();
                                } else {
                                    boosted = true;
                                }
                                // Each hit bumps comboCount, and streak rises once a run reaches
                                // 2. In state 9, from the second hit on, the bonus grows by 60 per
                                // combo step when primaryEntity.attrs[12] is positive and by 50
                                // otherwise: comboCount 3 gives (3 - 2) × 60 + 60 = 120.
                                if (hit) {
                                    if (++GameScreen.comboCount == 2)
                                        GameScreen.streak++;
                                    int comboScore = 0;
                                    if (GameScreen.state == 9 && GameScreen.comboCount > 1) {
                                        if (GameScreen.primaryEntity.attrs[12] > 0)
                                            comboScore = (GameScreen.comboCount - 2) * 60 + 60;
                                        else
                                            comboScore = (GameScreen.comboCount - 2) * 50 + 50;
                                    }
                                    if (comboScore > 0)
                                        GameScreen.score += comboScore;
                                    // A hit restarts the 5000 ms combo window, and elapsed is
                                    // zeroed so this frame does not count against it.
                                    GameScreen.comboTimer = 5000;
                                    elapsed = 0;
                                    // hitMultiplier takes comboCount. From two hits on, penalty =
                                    // attrs[13] × multiplier × 1000 is taken from
                                    // primaryEntity.attrs[15], floored at 0, and a value at or
                                    // above attrs[12] × 1000 is first set to that cap. Example:
                                    // attrs[13] = 2 and a third hit give 6000, so 20000 becomes
                                    // 14000 when attrs[12] is above 20. A single hit takes
                                    // attrs[13] × 1000 under the same floor and cap.
                                    if ((GameScreen.hitMultiplier = GameScreen.comboCount) >= 2) {
                                        int penalty = GameScreen.primaryEntity.attrs[13]
                                                * GameScreen.hitMultiplier * 1000;
                                        SpriteLookup.recordBestCombo();
                                        if (penalty >= 0) {
                                            if (GameScreen.primaryEntity.attrs[15] < penalty)
                                                GameScreen.primaryEntity.attrs[15] = 0;
                                            else if (GameScreen.primaryEntity.attrs[15] >= GameScreen.primaryEntity.attrs[12] * 1000)
                                                GameScreen.primaryEntity.attrs[15] = GameScreen.primaryEntity.attrs[12]
                                                        * 1000 - penalty;
                                            else
                                                GameScreen.primaryEntity.attrs[15] -= penalty;
                                        }
                                    } else if (GameScreen.primaryEntity.attrs[15] < GameScreen.primaryEntity.attrs[13] * 1000) {
                                        GameScreen.primaryEntity.attrs[15] = 0;
                                    } else if (GameScreen.primaryEntity.attrs[15] >= GameScreen.primaryEntity.attrs[12] * 1000) {
                                        GameScreen.primaryEntity.attrs[15] = (GameScreen.primaryEntity.attrs[12] - GameScreen.primaryEntity.attrs[13]) * 1000;
                                    } else {
                                        GameScreen.primaryEntity.attrs[15] -= GameScreen.primaryEntity.attrs[13] * 1000;
                                    }
                                }
                            }
                        }
                        // The combo window counts down by elapsed; reaching 0 ends the run and
                        // resets comboCount.
                        if (GameScreen.comboTimer > 0
                                && (GameScreen.comboTimer -= elapsed) <= 0) {
                            GameScreen.comboCount = 0;
                            GameScreen.comboTimer = 0;
                        }
                        boolean[] updated = { boosted, consumed };
                        missed = updated[0];
                        scored = updated[1];
                    }
                    // This second pass runs on any tap, even with a pending action or while
                    // suspended, over every object under the cursor. attrs[4] == 3 marks a miss.
                    // While suspended, an attrs[4] == 1 object is consumed along with the first
                    // kind-2 object and play resumes. Otherwise an unconsumed attrs[4] == 4 object
                    // is a collectible.
                    boolean collected = false;
                    boolean stillMissed = false;
                    boolean objectHit = false;
                    if (GameScreen.levelCommand == 2) {
                        int bottom = GameScreen.layoutCells[6][6][3];
                        int menuW = GameScreen.sprites[36].getWidth(0);
                        int menuH = GameScreen.sprites[36].getHeight(0);
                        if (!GameScreen.itemPanelOpen || GameScreen.itemPanelOpen
                                && (GameScreen.viewX <= GameConstants.WIDTH - menuW
                                        || GameScreen.viewY <= bottom
                                        || GameScreen.viewY >= bottom + menuH)) {
                            for (int index = 0; index < GameScreen.objects
                                    .size(); index++) {
                                Sprite obj;
                                if ((obj = (Sprite) GameScreen.objects
                                        .elementAt(index)).isUnderCursor()) {
                                    if (obj.attrs[4] == 3) {
                                        collected = false;
                                        stillMissed = true;
                                    }
                                    if (GameScreen.playSuspended) {
                                        if (obj.attrs[4] == 1) {
                                            objectHit = true;
                                            obj.consumed = true;
                                            Sprite linkedEnemy;
                                            if ((linkedEnemy = SpriteLookup.findByKind(
                                                    GameScreen.objects, 2)) != null) {
                                                linkedEnemy.consumed = true;
                                                PauseMenu
                                                        .enqueueSprite(linkedEnemy);
                                            }
                                            obj.hitCount++;
                                            PauseMenu.enqueueSprite(obj);
                                            GameScreen.playSuspended = false;
                                        }
                                    } else if (obj.attrs[4] == 4
                                            && !obj.consumed) {
                                        collected = true;
                                        stillMissed = false;
                                        objectHit = true;
                                        // Collectible cells run from 11 to 19, so only types 34 to
                                        // 42 are accepted. Type 36 gives cell 36 - 34 + 11 = 13,
                                        // which is unlockedItems slot 2 of the current world.
                                        // Accepting one consumes it, counts it for the level, sets
                                        // transitionTimer to 3000 ms and opens screen 12; outside
                                        // the range objectHit is still set but nothing is
                                        // consumed.
                                        if ((GameScreen.collectibleCell = obj.type - 34
                                                + 11) >= 11
                                                && GameScreen.collectibleCell <= 19) {
                                            GameScreen.pickupTimer = 0;
                                            GameScreen.pickupFrame = 0;
                                            GameScreen.hitMultiplier = 1;
                                            SpriteLookup.refreshSearchList();
                                            PauseMenu.enqueueSprite(obj);
                                            obj.consumed = true;
                                            GameScreen.unlockedItems[GameScreen.worldIndex][GameScreen.collectibleCell - 11] = true;
                                            GameScreen.collectiblesFound[GameScreen.worldIndex][GameScreen.levelIndex]++;
                                            GameScreen.transitionTimer = 3000;
                                            LevelScreen.setScreen(12);
                                        }
                                    }
                                }
                            }
                            // A tap that hit no object in this pass counts as a miss from this
                            // pass.
                            if (!objectHit)
                                stillMissed = true;
                        }
                    }
                    // The two passes merge. Either pass scoring makes the frame scored, and a
                    // first-pass miss is cancelled when this pass reports none. Example: a tap
                    // that misses every entity but takes a collectible plays the hit sound, not
                    // the miss sound.
                    boolean[] enemyResults = { stillMissed, collected };
                    if (!scored)
                        scored = enemyResults[1];
                    if (missed && !enemyResults[0])
                        missed = enemyResults[0];
                    // The cooldown counts down by deltaTime, capped at 2000 ms, and stops at 0.
                    int cooldownStep = GameScreen.deltaTime > 2000 ? 2000
                            : GameScreen.deltaTime;
                    if (GameScreen.cooldown > 0
                            && (GameScreen.cooldown -= cooldownStep) <= 0)
                        GameScreen.cooldown = 0;
                    // A score calls setMissCooldown(0). A miss outside the panel calls
                    // setMissCooldown(1000) when cooldown is 0; a miss while cooldown is still
                    // above 0 opens screen 16, except in the tutorial or when already there. Every
                    // such miss is counted and plays sound 16 except on screen 1.
                    if (scored) {
                        GameScreen.playSound(17, 1);
                        LevelLoader.setMissCooldown(0);
                    } else if (missed) {
                        int bottom = GameScreen.layoutCells[6][6][3];
                        int menuW = GameScreen.sprites[36].getWidth(0);
                        int menuH = GameScreen.sprites[36].getHeight(0);
                        if (!GameScreen.itemPanelOpen || GameScreen.itemPanelOpen
                                && (GameScreen.viewX <= GameConstants.WIDTH - menuW
                                        || GameScreen.viewY <= bottom
                                        || GameScreen.viewY >= bottom + menuH)) {
                            boolean cooldownReady = GameScreen.cooldown > 0;
                            if (!cooldownReady) {
                                LevelLoader.setMissCooldown(1000);
                            } else if (GameScreen.screenId != 16 && !GameScreen.tutorialRunning) {
                                LevelLoader.setMissCooldown(0);
                                LevelScreen.setScreen(16);
                            }
                            LevelLoader.countMiss();
                            if (GameScreen.screenId != 1)
                                GameScreen.playSound(16, 1);
                        }
                    }
                    // subPhase 7 blink cycle: state 2 waits 100 ms and moves to 1. State 1 flips
                    // blinkOn once blinkTimer passes 500 and moves to 3 after the seventh flip.
                    // States 3 and 4 each wait 8000 ms, then the cycle returns to 2.
                    if (GameScreen.subPhase == 7) {
                        GameScreen.blinkTimer += GameScreen.deltaTime;
                        switch (GameScreen.blinkState) {
                        case 1:
                            if (GameScreen.blinkTimer > 500) {
                                GameScreen.blinkOn = !GameScreen.blinkOn;
                                if (++GameScreen.blinkStep > 6) {
                                    GameScreen.blinkState = 3;
                                    GameScreen.blinkTimer = 0;
                                    GameScreen.blinkStep = 0;
                                }
                            }
                            break;
                        case 2:
                            if (GameScreen.blinkTimer > 100) {
                                GameScreen.blinkState = 1;
                                GameScreen.blinkTimer = 0;
                            }
                            break;
                        case 3:
                            if (GameScreen.blinkTimer > 8000) {
                                GameScreen.blinkState = 4;
                                GameScreen.blinkTimer = 0;
                            }
                            break;
                        case 4:
                            if (GameScreen.blinkTimer > 8000) {
                                GameScreen.blinkState = 2;
                                GameScreen.blinkTimer = 0;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    // subPhase 8 fade: fadeTimer climbs to 1000 ms and fadeValue follows it,
                    // stopping once it equals 17476. Example: fadeTimer 500 gives 8704 | 34 =
                    // 8738.
                    if (GameScreen.subPhase == 8
                            && GameScreen.fadeValue != 17476) {
                        if (GameScreen.fadeTimer < 1000
                                && (GameScreen.fadeTimer += GameScreen.deltaTime) > 1000)
                            GameScreen.fadeTimer = 1000;
                        // ramps toward 0x4444 over one second
                        GameScreen.fadeValue = 0 | GameScreen.fadeTimer * 17408 / 1000
                                | GameScreen.fadeTimer * 68 / 1000;
                    }
                }
                break;
            // Screen 1 shows script text. slideState 1 moves slidePos at slideSpeed per second
            // until it reaches slideTarget, 2 passes straight to 3, and 3 waits for input; other
            // values do nothing.
            case 1:
                if (!GameScreen.frozen) {
                    switch (GameScreen.slideState) {
                    case 1:
                        if ((GameScreen.slidePos = (GameScreen.slideTime += GameScreen.deltaTime) * GameScreen.slideSpeed / 1000) >= GameScreen.slideTarget) {
                            GameScreen.slidePos = GameScreen.slideTarget;
                            GameScreen.slideState = 2;
                        }
                        break;
                    case 2:
                        GameScreen.slideState = 3;
                        break;
                    case 3:
                        // Text 2052 waits until the first entity has been consumed. Texts 2058 to
                        // 2060 pan the camera over up to 1000 ms whenever camDx or camDy is
                        // non-zero, and only 2058 advances the stage when the pan ends.
                        if (GameScreen.scriptTextId == 2052) {
                            Sprite targetSprite;
                            if (GameScreen.entities.size() > 0
                                    && (targetSprite = (Sprite) GameScreen.entities
                                            .elementAt(0)) != null && targetSprite.consumed)
                                Puzzle.updateStage();
                        } else if (GameScreen.scriptTextId >= 2058
                                && GameScreen.scriptTextId <= 2060 && !GameScreen.frozen
                                && (GameScreen.camDx != 0 || GameScreen.camDy != 0)) {
                            if ((GameScreen.panTime += GameScreen.deltaTime) > 1000)
                                GameScreen.panTime = 1000;
                            int newX = GameScreen.panStartX + GameScreen.camDx * GameScreen.panTime
                                    / 1000;
                            int newY = GameScreen.panStartY + GameScreen.camDy * GameScreen.panTime
                                    / 1000;
                            GameScreen.cameraX = newX;
                            GameScreen.cameraY = newY;
                            if (newX == GameScreen.panEndX && newY == GameScreen.panEndY
                                    && GameScreen.scriptTextId == 2058)
                                Puzzle.updateStage();
                        }
                        // A tap pages through text scriptTextId in layout cell [6][15]; on its
                        // last page the pager resets and the stage advances.
                        if (GameScreen.levelCommand == 2) {
                            GameScreen.playSound(9, 1);
                            if (CellState.isAtLastPage(6, 15,
                                    GameScreen.getText(GameScreen.scriptTextId))) {
                                CellState.resetPage(6, 15);
                                Puzzle.updateStage();
                            } else {
                                CellState.nextPage(6, 15);
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
                break;
            // Screen 3 runs effect until it finishes, then returns to screen 0 and finishes
            // activeScript, which must be non-null by then.
            case 3:
                if (!GameScreen.frozen)
                    if (GameScreen.effect != null) {
                        GameScreen.effect.update(GameScreen.deltaTime);
                        if (GameScreen.effect.isFinished()) {
                            GameScreen.effect = null;
                            LevelScreen.setScreen(0);
                            GameScreen.activeScript.finishScript();
                        }
                    }
                break;
            // Screen 2 pans the camera linearly over 1000 ms; for example camDx 300 at panTime 500
            // gives panStartX + 150. The cursor follows target, which must be non-null, and the
            // pan ends when both coordinates equal panEndX and panEndY.
            case 2:
                if (!GameScreen.frozen) {
                    int newX;
                    int newY;
                    if ((GameScreen.panTime += GameScreen.deltaTime) > 1000)
                        GameScreen.panTime = 1000;
                    newX = GameScreen.panStartX + GameScreen.camDx * GameScreen.panTime / 1000;
                    newY = GameScreen.panStartY + GameScreen.camDy * GameScreen.panTime / 1000;
                    GameScreen.cameraX = newX;
                    GameScreen.cameraY = newY;
                    GameScreen.viewX = GameScreen.target.x - GameScreen.cameraX;
                    GameScreen.viewY = GameScreen.target.y - GameScreen.cameraY;
                    if (newX == GameScreen.panEndX && newY == GameScreen.panEndY) {
                        LevelScreen.setScreen(0);
                        GameScreen.activeScript.finishScript();
                    }
                    if (GameScreen.scrollDirty == 0) {
                        GameScreen.scrollDirty = 1;
                    }
                }
                break;
            // Screen 5 waits on the object group named by activeScript.attrs[17]. It is done when
            // no object in the group is active with objectResume other than -1 and flag 0x2 clear,
            // or when the group or its first object is not found.
            case 5:
                boolean objectsDone;
                int group;
                int firstObject;
                if ((group = LevelLoader.findObjectGroup(GameScreen.activeScript.attrs[17])) != -1
                        && (firstObject = LevelLoader.getGroupFirstObject(group)) != -1) {
                    objectsDone = true;
                    int count = GameScreen.objectGroupSizes[group];
                    for (int i = 0; i < count; i++)
                        if (GameScreen.objectActive[firstObject + i] && GameScreen.objectResume[firstObject + i] != -1
                                && (GameScreen.objectFlags[firstObject + i] & 0x2) == 0) {
                            objectsDone = false;
                            break;
                        }
                } else {
                    objectsDone = true;
                }
                if (objectsDone) {
                    GameScreen.activeScript.finishScript();
                    LevelScreen.setScreen(0);
                    GameScreen.stageDoneFlag = false;
                }
                // Objects still update on the frame the wait ends. Every active object with flag
                // 0x4 clear or 0x8 set is updated across objectCount slots, and nothing runs when
                // objectGroupSizes is empty.
                if (GameScreen.objectGroupSizes.length != 0)
                    for (int s = 0; s < GameScreen.objectCount; s++)
                        if (GameScreen.objectActive[s]
                                && ((GameScreen.objectFlags[s] & 0x4) == 0 || (GameScreen.objectFlags[s] & 0x8) != 0))
                            LevelLoader.updateObject(s);
                break;
            // Screen 6 shakes the camera around baseX and baseY by multiples of 40 from
            // randomRange(-1, 2). On the 21st frame jitterCount is zeroed, the camera returns to
            // base and the script finishes, giving 20 shaken frames.
            case 6:
                if (!GameScreen.frozen) {
                    GameScreen.jitterCount++;
                    int dx = GameScreen.randomRange(-1, 2);
                    int dy = GameScreen.randomRange(-1, 2);
                    GameScreen.cameraX = GameScreen.baseX + dx * 40;
                    GameScreen.cameraY = GameScreen.baseY + dy * 40;
                    if (GameScreen.jitterCount > 20) {
                        GameScreen.jitterCount = 0;
                        GameScreen.cameraX = GameScreen.baseX;
                        GameScreen.cameraY = GameScreen.baseY;
                        LevelScreen.setScreen(0);
                        GameScreen.activeScript.finishScript();
                    }
                }
                break;
            case 7:
                return;
            // Screen 8 cycles each script line. State 1 moves animPos from animFrom at animSpeed
            // units per second until animDistance is covered, and state 2 holds for 1000 ms. State
            // 3 moves animStep at four steps per second, so it takes 250 ms, then advances
            // scriptTextId and repeats while it does not exceed activeScript.attrs[1]; otherwise
            // the script finishes.
            case 8:
                GameScreen.animTimer += GameScreen.deltaTime;
                switch (GameScreen.animState) {
                case 1:
                    int offset3 = GameScreen.animSpeed * GameScreen.animTimer / 1000;
                    GameScreen.animPos = GameScreen.animFrom - offset3;
                    if (offset3 >= GameScreen.animDistance) {
                        GameScreen.animPos = GameScreen.animFrom - GameScreen.animDistance;
                        GameScreen.animState = 2;
                        GameScreen.animTimer = 0;
                    }
                    break;
                case 2:
                    if (GameScreen.animTimer >= 1000) {
                        GameScreen.animState = 3;
                        GameScreen.animTimer = 0;
                        GameScreen.animSpeed = GameScreen.animStep << 2;
                        GameScreen.animFrom = GameScreen.animPos;
                    }
                    break;
                case 3:
                    int moveSteps = GameScreen.animSpeed * GameScreen.animTimer / 1000;
                    GameScreen.animPos = GameScreen.animFrom - moveSteps;
                    if (moveSteps >= GameScreen.animStep) {
                        GameScreen.animPos = GameScreen.animFrom - GameScreen.animStep;
                        if (++GameScreen.scriptTextId <= GameScreen.activeScript.attrs[1]) {
                            GameScreen.animState = 1;
                            GameScreen.animTimer = 0;
                            GameScreen.animFrom = GameScreen.activeScript.y + GameScreen.animDistance;
                            GameScreen.animSpeed = GameScreen.animDistance << 2;
                            GameScreen.animPos = GameScreen.animFrom;
                            break;
                        }
                        GameScreen.activeScript.finishScript();
                        LevelScreen.setScreen(0);
                    }
                    break;
                default:
                    break;
                }
                break;
            // Screen 9 is a two-item prompt, and up and down make the same nextIndexWrapped call
            // over 1..2. A tap starts the frame lock. On expiry, item 1 switches to screen 9, and
            // item 2 switches to 5 in bonus or quick play, otherwise it updates unlocks and
            // switches to 8.
            case 9:
                switch (pressed) {
                case 1:
                case 8:
                    GameScreen.selectedItem = GameRender.nextIndexWrapped(
                            (byte) GameScreen.selectedItem, (byte) 1, (byte) 2, false);
                    break;
                case 2:
                case 14:
                    GameScreen.selectedItem = GameRender.nextIndexWrapped(
                            (byte) GameScreen.selectedItem, (byte) 1, (byte) 2, false);
                    break;
                default:
                    break;
                }
                if (!LevelScreen.isFrameHeld()) {
                    if (GameScreen.levelCommand == 2)
                        LevelScreen.setFrameLock();
                    break;
                }
                LevelScreen.tickFrameLock();
                if (LevelScreen.isFrameLockExpired()) {
                    LevelScreen.clearFrameLock();
                    switch (GameScreen.selectedItem) {
                    case 1:
                        GameFlow.switchScreen(9, true, true);
                        break;
                    case 2:
                        if (GameScreen.isBonus || GameScreen.quickPlay)
                            GameFlow.switchScreen(5, true, true);
                        else {
                            PauseMenu.updateUnlocks(false);
                            GameFlow.switchScreen(8, true, true);
                        }
                        break;
                    default:
                        break;
                    }
                    GameScreen.pendingAction = -1;
                }
                break;
            // Screen 10: while bonusTimer is at or below layoutCells[13][14][12], a tap adds 10000
            // to bonusTimer. Past that limit element 1 animates, and a tap on a won level leaves:
            // to 14 for world 4 level 4, to 8 for other regular levels, and to 5 in bonus or quick
            // play.
            case 10:
                GameScreen.updateElementAnimation(13, 16);
                GameScreen.updateElementAnimation(13, 17);
                GameScreen.updateElementAnimation(13, 18);
                LevelLoader.advanceStarReveal();
                if (GameScreen.bonusTimer > GameScreen.layoutCells[13][14][12])
                    GameScreen.updateElementAnimation(13, 1);
                short timerLimit2;
                if (GameScreen.bonusTimer > (timerLimit2 = GameScreen.layoutCells[13][14][12])) {
                    if (GameScreen.levelCommand == 2) {
                        GameScreen.playSound(9, 1);
                        if (GameScreen.levelWon) {
                            if (!GameScreen.isBonus && !GameScreen.quickPlay) {
                                if (GameScreen.worldIndex == 4 && GameScreen.levelIndex == 4)
                                    GameFlow.switchScreen(14, true, true);
                                else
                                    GameFlow.switchScreen(8, true, true);
                            } else {
                                GameFlow.switchScreen(5, true, true);
                            }
                        }
                    }
                } else if (GameScreen.levelCommand == 2) {
                    GameScreen.bonusTimer += 10000;
                }
                break;
            case 11:
                GameSaveManager.confirmToLevelSelect();
                break;
            case 12:
                GameScreen.updateIdleTimer();
                break;
            // Screen 13 decrements waitLeft every 600 ms. Once waitLeft reaches 0, waitCount is
            // spent one per frame, and screen 17 opens when it is used up.
            case 13:
                if ((GameScreen.waitTimer += GameScreen.deltaTime) > 600) {
                    GameScreen.waitLeft--;
                    GameScreen.waitTimer = 0;
                }
                if (GameScreen.waitLeft <= 0) {
                    if (GameScreen.waitCount > 0)
                        GameScreen.waitCount--;
                    else {
                        LevelScreen.setScreen(17);
                        GameScreen.waitTimer = 0;
                    }
                }
                break;
            // Screen 14: element 57 animates between 750 and 1750 ms, and nothing happens until
            // 2750 ms. After that, state 9 moves to screen 10 and restarts the timer, state 10
            // plays sound 8, sets nextState 10 and computes the score, and state 11 opens puzzle
            // screen 4.
            case 14:
                if ((GameScreen.transitionTimer += GameScreen.deltaTime) > 750
                        && GameScreen.transitionTimer < 1750)
                    GameScreen.updateElementAnimation(6, 57);
                else if (GameScreen.transitionTimer > 2750)
                    switch (GameScreen.state) {
                    case 9:
                        LevelScreen.setScreen(10);
                        GameScreen.transitionTimer = 0;
                        break;
                    case 10:
                        GameRender.resetDrawState();
                        GameScreen.playSound(8, 1);
                        GameScreen.nextState = 10;
                        MiniGame.computeScore();
                        break;
                    case 11:
                        MiniGame.setPuzzleScreen(4);
                        GameScreen.bonusTimer = 0;
                        break;
                    default:
                        break;
                    }
                break;
            // Screen 15 is the hint prompt over items 29 and 30; SpriteLookup.handleHintPrompt
            // handles the rest of its input.
            case 15:
                switch (pressed) {
                case 1:
                case 8:
                    GameScreen.selectedItem = GameRender.nextIndexWrapped(
                            (byte) GameScreen.selectedItem, (byte) 29, (byte) 30, false);
                    break;
                case 2:
                case 14:
                    GameScreen.selectedItem = GameRender.nextIndexWrapped(
                            (byte) GameScreen.selectedItem, (byte) 29, (byte) 30, false);
                    break;
                default:
                    break;
                }
                SpriteLookup.handleHintPrompt();
                break;
            // Screen 16 holds for 5000 ms while the level timer keeps running, then redraws every
            // layer and returns to missLockReturnScreen.
            case 16:
                GameScreen.frameTimer += GameScreen.deltaTime;
                GameScreen.primaryEntity.updateLevelTimer();
                if (GameScreen.frameTimer > 5000) {
                    for (int i = 0; i < GameScreen.levelLayerCount; i++)
                        Renderer.drawLayer(i);
                    GameScreen.frameTimer = 0;
                    LevelScreen.setScreen(GameScreen.missLockReturnScreen);
                    if (GameScreen.scrollDirty == 0) {
                        GameScreen.scrollDirty = 1;
                        GameRender.resetDrawState();
                    }
                }
                break;
            case 17:
                if (GameScreen.levelCommand == 2) {
                    GameScreen.playSound(9, 1);
                    GameScreen.stopSound();
                    // The sleep blocks the thread that calls handleState for 500 ms, and an
                    // interruption is swallowed.
                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                    }
                    LevelScreen.setScreen(18);
                }
                break;
            // Screen 18 records the result once, when advanceStarReveal reports true, and 1 to 3
            // stars set transitionTimer to -50. The screen is set back to 10 on every frame it
            // runs.
            case 18:
                if (LevelLoader.advanceStarReveal() && !GameScreen.resultShown) {
                    GameScreen.resultShown = true;
                    if (GameScreen.levelStarsEarned > 0 && GameScreen.levelStarsEarned < 4)
                        GameScreen.transitionTimer = -50;
                }
                LevelScreen.setScreen(10);
                CellState.updateAnimations(13);
                break;
            default:
                break;
            }
            // Shared tail after the per-screen logic: sprite updates, search-list completion, the
            // win check, layer scroll and autosave. Extras animate only when their frame index is
            // 0 or more and stageDoneFlag is false.
            SpriteLookup.flush();
            SpriteLookup.updateSprites();
            if (!GameScreen.stageDoneFlag) {
                Vector allSprites = GameScreen.extras;
                int index = 0;
                Sprite sprite;
                for (; index < allSprites.size(); index++) {
                    if ((sprite = (Sprite) allSprites.elementAt(index)).animFrame >= 0)
                        sprite.update(GameScreen.deltaTime);
                }
            }
            // When all ten low bits of attrs[17] (mask 0x3ff) are set, the list gets 0x4000, the
            // same flag its timer sets on expiry.
            Sprite list;
            if (((list = GameScreen.searchList).attrs[17] & 0x4000) == 0)
                if ((list.attrs[17] & 0x3ff) == 1023)
                    list.attrs[17] |= 0x4000;
            Puzzle.updateEvents();
            Puzzle.processTriggers();
            // A list flagged 0x1000 that reports complete is finished only once none of its kind-1
            // pickups remain. Then a saved list is restored, or primaryEntity moves on to its next
            // open list. With no open list (id 0 or less), flag 0x10 is set once, the star count
            // is stored and saved with progress, and results are computed.
            if ((GameScreen.searchList.attrs[17] & 0x1000) != 0
                    && GameScreen.searchList.isComplete()) {
                Sprite currentList = GameScreen.searchList;
                int activePickups = 0;
                for (int i = 0; i < GameScreen.pickups.size(); i++) {
                    Sprite pickupSprite;
                    if ((pickupSprite = (Sprite) GameScreen.pickups
                            .elementAt(i)).ownerId == currentList.id
                            && pickupSprite.kind == 1) {
                        activePickups++;
                    }
                }
                if (activePickups == 0)
                    if (GameScreen.hasSavedSearchList) {
                        GameScreen.hasSavedSearchList = false;
                        GameScreen.searchList = GameScreen.savedSearchList;
                        GameScreen.savedSearchList = null;
                        GameScreen.restoreLevel(GameScreen.tileMap,
                                GameScreen.entities);
                        SpriteLookup.refreshSearchList();
                        if (GameScreen.searchList.attrs[14] == 1)
                            SpriteLookup.find(
                                    GameScreen.playerSlots, GameScreen.searchList.attrs[15]);
                    } else {
                        int openListId;
                        if ((openListId = GameScreen.primaryEntity.firstOpenListId()) <= 0
                                && (GameScreen.primaryEntity.attrs[17] & 0x10) == 0) {
                            GameScreen.primaryEntity.attrs[17] |= 0x10;
                            PauseMenu.saveProgress(
                                    GameScreen.levelStarsEarned = SpriteLookup.countStars());
                            SpriteLookup.computeResults();
                        } else if ((GameScreen.primaryEntity.attrs[17] & 0x10) == 0) {
                            GameScreen.primaryEntity.attrs[14] = openListId;
                            Puzzle.selectSearchList(
                                    SpriteLookup.find(GameScreen.searchLists,
                                            GameScreen.primaryEntity.attrs[14]));
                        }
                    }
            }
            // The win fires when primaryEntity has both 0x4 and 0x10 set, blockExit is false and
            // screenId is none of 7, 9, 10, 11, 13, 14, 17 and 18. It sets levelWon, plays sound 8
            // and opens screen 13, and that screen id then keeps the win from firing a second
            // time.
            if (!((GameScreen.primaryEntity.attrs[17] & 0x4) == 0 || (GameScreen.primaryEntity.attrs[17] & 0x10) == 0
                    || GameScreen.blockExit || GameScreen.screenId == 10
                    || GameScreen.screenId == 9 || GameScreen.screenId == 11 || GameScreen.screenId == 13
                    || GameScreen.screenId == 14 || GameScreen.screenId == 17
                    || GameScreen.screenId == 18 || GameScreen.screenId == 7)) {
                GameScreen.levelWon = true;
                GameRender.resetDrawState();
                GameScreen.playSound(8, 1);
                PauseMenu.flushSprites();
                LevelScreen.setScreen(13);
            }
            // Every level layer is scrolled to the camera position this frame ended with.
            for (int i = 0; i < GameScreen.levelLayerCount; i++) {
                Renderer.updatePosition(i, GameScreen.cameraX, GameScreen.cameraY);
            }
            // On a winning frame the sprites were already flushed above, so the flush is not
            // repeated.
            if (!GameScreen.levelWon)
                PauseMenu.flushSprites();
            // Autosave runs at most once per request. Bonus levels leave saveNeeded set without
            // saving.
            if (GameScreen.saveNeeded && !GameScreen.isBonus) {
                GameScreen.saveNeeded = false;
                LevelLoader.saveRecord(0);
            }
            return;
        }
        if (step == 2) {
            LevelScreen.renderFrame();
            return;
        }
        if (step == 3) {
            SpriteLookup.releaseSprites();
        }
    }

    /**
     * Draws confirm buttons 93 and 94 of group 4, highlighted through LevelScreen.isHighlighted
     * from selection, plus the texts with ids 4 and 5.
     */
    public static void drawConfirmButtons() {
        GameScreen.drawElement(GameScreen.drawGraphics, 4, 93, LevelScreen.isHighlighted(GameScreen.selection == 93));
        GameScreen.drawElement(GameScreen.drawGraphics, 4, 94, LevelScreen.isHighlighted(GameScreen.selection == 94));
        GameScreen.drawText(GameScreen.drawGraphics, GameScreen.getText(4), 2, 4);
        GameScreen.drawText(GameScreen.drawGraphics, GameScreen.getText(5), 2, 5);
    }

    /**
     * Puts every kind-1 menu row back to button 3 and label 17, and every kind-2 row to button 4,
     * label 19 and icon 13, with no badges. These are the values initMainMenu uses when there is
     * no save and no extra is unlocked; rows of other kinds are left as they are.
     */
    public static void resetMenuItems() {
        for (int i = 0; i < GameScreen.mainMenuCount; i++) {
            if (GameScreen.mainMenuKinds[i] == 1) {
                GameScreen.mainMenuButtons[i] = 3;
                GameScreen.mainMenuLabels[i] = 17;
                GameScreen.mainMenuIcons[i] = -1;
                GameScreen.mainMenuBadges[i] = -1;
                continue;
            }
            if (GameScreen.mainMenuKinds[i] == 2) {
                GameScreen.mainMenuButtons[i] = 4;
                GameScreen.mainMenuLabels[i] = 19;
                GameScreen.mainMenuIcons[i] = 13;
                GameScreen.mainMenuBadges[i] = -1;
            }
        }
        LevelLoader.setCell(4, 4, 7, 6);
    }

    /**
     * Delegates to GameScreen with both trailing arguments fixed at -1.
     */
    public static void addMainMenuItem(int kind, int cell, int label) {
        GameScreen.addMainMenuItem(kind, cell, label, -1, -1);
    }

    /**
     * Stores mode in menuType and prepares it. Mode 3 builds the four slide-in rows (buttons 81 to
     * 84, labels 86 to 89), 4 rewinds the help page to 0, 2 and 7 choose stageState from their
     * pending flags, and 5 sets field 16 of cell [4][106]. Every mode ends with redrawPending = 1.
     */
    public static void enterMode(int mode) {
        GameScreen.menuType = mode;
        if (mode == 3) {
            // Existing Renderers are reused when the array already holds four, and each one
            // restarts animation 0.
            if (GameScreen.slideRowAnims == null || GameScreen.slideRowAnims.length != 4) {
                GameScreen.slideRowAnims = new Renderer[4];
            }
            for (int i = 0; i < GameScreen.slideRowAnims.length; i++) {
                if (GameScreen.slideRowAnims[i] == null) {
                    GameScreen.slideRowAnims[i] = new Renderer(GameScreen.sprites[34], 0, 0);
                }
                GameScreen.slideRowAnims[i].setAnimation(0, 1);
            }
            GameScreen.slideRowButtons = new int[4];
            GameScreen.slideRowLabels = new int[4];
            GameScreen.slideRowIcons = new int[4];
            GameScreen.slideRowBadges = new int[4];
            for (int i = 0; i < 4; i++) {
                GameScreen.slideRowIcons[i] = -1;
                GameScreen.slideRowBadges[i] = -1;
            }
            GameScreen.slideRowButtons[0] = 81;
            GameScreen.slideRowButtons[1] = 82;
            GameScreen.slideRowButtons[2] = 83;
            GameScreen.slideRowButtons[3] = 84;
            GameScreen.slideRowLabels[0] = 86;
            GameScreen.slideRowLabels[1] = 87;
            GameScreen.slideRowLabels[2] = 88;
            GameScreen.slideRowLabels[3] = 89;
            // All buttons are moved to the first button's x plus screenWidth, and all labels to
            // the first label's x plus screenWidth, so every row starts one screen width to the
            // right; animateSlot slides them back. Example: first button x 20 with screenWidth 240
            // puts every button at x 260.
            int startCell = GameScreen.slideRowButtons[0];
            int cx = GameScreen.layoutCells[4][startCell][2] + GameScreen.screenWidth;
            for (int i = 0; i < GameScreen.slideRowButtons.length; i++) {
                LevelLoader.setCell(4, GameScreen.slideRowButtons[i], 2, cx);
            }
            startCell = GameScreen.slideRowLabels[0];
            cx = GameScreen.layoutCells[4][startCell][2] + GameScreen.screenWidth;
            for (int i = 0; i < GameScreen.slideRowButtons.length; i++) {
                LevelLoader.setCell(4, GameScreen.slideRowLabels[i], 2, cx);
            }
            GameScreen.subPhase = 0;
            GameScreen.introTimer = 0;
        } else if (GameScreen.menuType == 4) {
            GameScreen.menuPage = 0;
        } else if (GameScreen.menuType == 2) {
            GameScreen.menuSavePending = false;
            GameScreen.stageTimer = 0;
            // stageState becomes 0 when any unlockPending flag is set and 1 otherwise;
            // isSlotActive reads it.
            int anyUnlockPending = 0;
            for (int i = 0; i < GameScreen.unlockPending.length; i++) {
                if (GameScreen.unlockPending[i]) {
                    anyUnlockPending = 1;
                    break;
                }
                anyUnlockPending = 0;
            }
            if (anyUnlockPending != 0)
                GameScreen.stageState = 0;
            else
                GameScreen.stageState = 1;
        } else if (GameScreen.menuType == 7) {
            // Same rule over levelOpenPending.
            GameScreen.stageTimer = 0;
            int leading = 0;
            for (int i = 0; i < GameScreen.levelOpenPending.length; i++) {
                if (GameScreen.levelOpenPending[i]) {
                    leading = 1;
                    break;
                }
                leading = 0;
            }
            if (leading != 0)
                GameScreen.stageState = 0;
            else
                GameScreen.stageState = 1;
        } else if (GameScreen.menuType == 5) {
            LevelLoader.setCell(4, 106, 16, -350);
        }
        GameScreen.redrawPending = 1;
    }

    /**
     * Builds the four main-menu rows and parks them off-screen for the slide-in. Row 1 shows label
     * 18 with badge 21 when hasSave, else label 17. Row 2 shows label 20 when an extra is
     * unlocked, else icon 13 with label 19. Row 3 depends on GameDialog.isShowingIntro.
     */
    public static void initMainMenu(boolean hasSave) {
        GameScreen.spawnCount = 1;
        GameScreen.spawnBase = 0;
        GameScreen.maxSpawns = 10;
        GameScreen.slideRowAnims = new Renderer[4];
        for (int i = 0; i < GameScreen.slideRowAnims.length; i++) {
            GameScreen.slideRowAnims[i] = new Renderer(GameScreen.sprites[34], 0, 0);
            GameScreen.slideRowAnims[i].setAnimation(0, 1);
        }
        GameScreen.slideRowButtons = new int[4];
        GameScreen.slideRowIcons = new int[4];
        GameScreen.slideRowLabels = new int[4];
        GameScreen.slideRowBadges = new int[4];
        for (int i = 0; i < 4; i++) {
            GameScreen.slideRowIcons[i] = -1;
            GameScreen.slideRowBadges[i] = -1;
        }
        GameScreen.slideRowButtons[0] = 2;
        GameScreen.slideRowLabels[0] = 16;
        GameScreen.slideRowButtons[1] = 3;
        if (hasSave) {
            GameScreen.slideRowLabels[1] = 18;
            GameScreen.slideRowBadges[1] = 21;
        } else {
            GameScreen.slideRowLabels[1] = 17;
        }
        GameScreen.slideRowButtons[2] = 4;
        if (isAnyExtraUnlocked()) {
            GameScreen.slideRowLabels[2] = 20;
        } else {
            GameScreen.slideRowIcons[2] = 13;
            GameScreen.slideRowLabels[2] = 19;
        }
        if (GameDialog.isShowingIntro()) {
            GameScreen.slideRowButtons[3] = 7;
            GameScreen.slideRowLabels[3] = 22;
        } else {
            GameScreen.slideRowButtons[3] = 5;
            GameScreen.slideRowLabels[3] = 23;
        }
        // Same offset as enterMode(3), with icons moved alongside buttons and badges alongside
        // labels.
        int startCell = GameScreen.slideRowButtons[0];
        int cx = GameScreen.layoutCells[4][startCell][2] + GameScreen.screenWidth;
        for (int i = 0; i < GameScreen.slideRowButtons.length; i++) {
            LevelLoader.setCell(4, GameScreen.slideRowButtons[i], 2, cx);
            if (GameScreen.slideRowIcons[i] >= 0) {
                LevelLoader.setCell(4, GameScreen.slideRowIcons[i], 2, cx);
            }
        }
        startCell = GameScreen.slideRowLabels[0];
        cx = GameScreen.layoutCells[4][startCell][2] + GameScreen.screenWidth;
        for (int i = 0; i < GameScreen.slideRowButtons.length; i++) {
            LevelLoader.setCell(4, GameScreen.slideRowLabels[i], 2, cx);
            if (GameScreen.slideRowBadges[i] >= 0) {
                LevelLoader.setCell(4, GameScreen.slideRowBadges[i], 2, cx);
            }
        }
    }

    /**
     * Advances row i's slide-in by the time step spawn; a value of 0 or less does nothing and
     * returns false. While the animation runs, each cell of the row sits at its default field-2
     * value plus the current frame's x offset. Once finished, the fields are restored and true is
     * returned on that call and every later one.
     */
    public static boolean animateSlot(int i, int spawn) {
        if (spawn > 0) {
            boolean wasFinished = GameScreen.slideRowAnims[i].isFinished();
            GameScreen.slideRowAnims[i].update(spawn);
            if (GameScreen.slideRowAnims[i].isFinished()) {
                LevelLoader.restoreCell(4, GameScreen.slideRowButtons[i], 2);
                if (GameScreen.slideRowLabels[i] >= 0)
                    LevelLoader.restoreCell(4, GameScreen.slideRowLabels[i], 2);
                if (GameScreen.slideRowIcons[i] >= 0)
                    LevelLoader.restoreCell(4, GameScreen.slideRowIcons[i], 2);
                if (GameScreen.slideRowBadges[i] >= 0)
                    LevelLoader.restoreCell(4, GameScreen.slideRowBadges[i], 2);
                // wasFinished is read before the update, so the button sprite is drawn only on the
                // call where the animation finishes, and never in mode 3.
                if (!wasFinished && GameScreen.menuType != 3)
                    LevelLoader.drawCellSprite(GameScreen.drawLayer, 4, GameScreen.slideRowButtons[i], false);
                return true;
            } else {
                // sx is the current frame's horizontal offset; spawn is reused below to hold each
                // cell's default x.
                int sx = GameScreen.slideRowAnims[i].sprite.getFrameOffsetX(GameScreen.slideRowAnims[i].animation, GameScreen.slideRowAnims[i].frame);
                if (GameScreen.slideRowButtons[i] >= 0) {
                    spawn = LevelLoader.getDefaultCellField(4, GameScreen.slideRowButtons[i], 2);
                    LevelLoader.setCell(4, GameScreen.slideRowButtons[i], 2, spawn + sx);
                }
                if (GameScreen.slideRowLabels[i] >= 0) {
                    spawn = LevelLoader.getDefaultCellField(4, GameScreen.slideRowLabels[i], 2);
                    LevelLoader.setCell(4, GameScreen.slideRowLabels[i], 2, spawn + sx);
                }
                if (GameScreen.slideRowIcons[i] >= 0) {
                    spawn = LevelLoader.getDefaultCellField(4, GameScreen.slideRowIcons[i], 2);
                    LevelLoader.setCell(4, GameScreen.slideRowIcons[i], 2, spawn + sx);
                }
                if (GameScreen.slideRowBadges[i] >= 0) {
                    spawn = LevelLoader.getDefaultCellField(4, GameScreen.slideRowBadges[i], 2);
                    LevelLoader.setCell(4, GameScreen.slideRowBadges[i], 2, spawn + sx);
                }
            }
        }
        return false;
    }

    /**
     * Draws three stacked rows at y 35, 35 + rowSpacing and 35 + 2 × rowSpacing. The selected row
     * (117 first, 114 second, 113 third) uses frame 7 and the others frame 6; with no such
     * selection all three use frame 6. Example: heights 30 and 10 give rows at 35, 75 and 115.
     */
    public static void drawTutorialMenu() {
        GameScreen.drawElement(GameScreen.drawGraphics, 4, 116, LevelScreen.isHighlighted(GameScreen.selection == 116));
        int rowSpacing = GameScreen.sprites[34].getHeight(7)
                + GameScreen.sprites[52].getHeight(0);
        if (GameScreen.selection == 117) {
            GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 7, 8, 35, 0, 0, 0);
            GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, rowSpacing + 35, 0, 0, 0);
            GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, 35 + (rowSpacing << 1), 0, 0, 0);
        } else if (GameScreen.selection == 114) {
            GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 7, 8, rowSpacing + 35, 0, 0, 0);
            GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, 35, 0, 0, 0);
            GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, 35 + (rowSpacing << 1), 0, 0, 0);
        } else if (GameScreen.selection == 113) {
            GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 7, 8, 35 + (rowSpacing << 1), 0, 0, 0);
            GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, 35, 0, 0, 0);
            GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, rowSpacing + 35, 0, 0, 0);
        } else {
            GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, 35, 0, 0, 0);
            GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, rowSpacing + 35, 0, 0, 0);
            GameScreen.sprites[34].drawFrame(GameScreen.drawGraphics, 6, 8, 35 + (rowSpacing << 1), 0, 0, 0);
        }
        // Titles sit 20 below each row's top, at x 110.
        GameScreen.currentFont.drawString(GameScreen.drawGraphics,
                GameRender.levelTitle(1, 11), 110, 55, 3);
        GameScreen.currentFont.drawString(GameScreen.drawGraphics,
                GameRender.levelTitle(2, 0), 110, rowSpacing + 35 + 20, 3);
        GameScreen.currentFont.drawString(GameScreen.drawGraphics,
                GameRender.levelTitle(3, 0), 110, rowSpacing + 35 + rowSpacing + 20, 3);
    }

    /**
     * The pack text key is table × 1024 plus index modulo 1024. Table 3 with index 5 gives 3077,
     * and index 1029 wraps to the same key. A negative index keeps its sign under Java's %.
     */
    public static String getString(int index, int table) {
        int keyId = table << 10;
        return GameScreen.getPackText(keyId + index % 1024);
    }
}
