/*
 * Runs the train-track sliding puzzle through handleState's four steps: 0 builds it, 1 updates it,
 * 2 draws it and 3 tears it down. It also holds the hidden-object level's per-frame trigger, event
 * and search-list routines. Setup turns the loaded stage sprites into the units array, links items
 * to the pieces they sit on and finds a path from startIndex to endIndex. Each later update moves
 * the train along pathPieces by pathProgress, and a piece swap relinks the items and retraces the
 * path. All state is static on GameScreen, so step 0 must run before steps 1 and 2, and step 3
 * nulls arrays that those steps read. The trigger code feeds sprites through pendingQueue into
 * currentSprite one at a time, using bit flags in attrs[17] and attrs[23].
 */
import java.util.Vector;

// The train puzzle (state 11); also the hidden-object level's scripts, triggers and events, which GameLoop runs.
public final class Puzzle {
    // ── Trigger processing ────────────────────────────────────────────────────
    public static void processTriggers()
    {
        // Primary entity trigger 0
        if ((GameScreen.primaryEntity.attrs[17] & 1) == 0) {
            // Bit 1 of attrs[17] marks trigger 0 as spent because no sprite in entityList has the
            // id in attrs[0]. Bit 2 marks the found sprite as already queued, so it is queued at
            // most once even though this check runs every frame.
            Sprite s = SpriteLookup.find(GameScreen.entityList, GameScreen.primaryEntity.attrs[0]);
            if (s == null)
                GameScreen.primaryEntity.attrs[17] |= 1;
            if (s != null && (GameScreen.primaryEntity.attrs[17] & 2) == 0) {
                GameScreen.pendingQueue.addElement(s);
                GameScreen.primaryEntity.attrs[17] |= 2;
            }
        }
        // Primary entity trigger 1
        if ((GameScreen.primaryEntity.attrs[17] & 4) == 0 &&
                (GameScreen.primaryEntity.attrs[17] & 16) != 0) {
            // Trigger 1 looks up the id in attrs[1] and uses bit 4 (no such sprite) and bit 8
            // (queued) in the same way. It only arms once bit 16 of attrs[17] is set; that same
            // bit also pauses the type 56 timer in updateEvents.
            Sprite s2 = SpriteLookup.find(GameScreen.entityList, GameScreen.primaryEntity.attrs[1]);
            if (s2 == null)
                GameScreen.primaryEntity.attrs[17] |= 4;
            if (s2 != null && (GameScreen.primaryEntity.attrs[17] & 8) == 0) {
                GameScreen.pendingQueue.addElement(s2);
                GameScreen.primaryEntity.attrs[17] |= 8;
            }
        }
        // Active entity trigger 0
        if ((GameScreen.searchList.attrs[17] & 1024) == 0) {
            // The search list's triggers use bits 1024 to 8192 of attrs[17]. This keeps them clear
            // of the low ten bits, which updateEvents type 4 counts as per-slot flags.
            Sprite s3 = SpriteLookup.find(GameScreen.entityList, GameScreen.searchList.attrs[0]);
            if (s3 == null)
                GameScreen.searchList.attrs[17] |= 1024;
            if (s3 != null && (GameScreen.searchList.attrs[17] & 2048) == 0) {
                GameScreen.pendingQueue.addElement(s3);
                GameScreen.searchList.attrs[17] |= 2048;
            }
        }
        // Active entity trigger 1
        if ((GameScreen.searchList.attrs[17] & 4096) == 0 &&
                GameScreen.searchList.isComplete() && !GameScreen.searchList.isDone()) {
            // Trigger 1 of the search list is checked only while isComplete() holds and isDone()
            // does not. It uses bits 4096 (missing target) and 8192 (queued).
            Sprite s4 = SpriteLookup.find(GameScreen.entityList, GameScreen.searchList.attrs[1]);
            if (s4 == null)
                GameScreen.searchList.attrs[17] |= 4096;
            if (s4 != null && (GameScreen.searchList.attrs[17] & 8192) == 0) {
                GameScreen.pendingQueue.addElement(s4);
                GameScreen.searchList.attrs[17] |= 8192;
            }
        }
        // Fire: pick up queued events as current entity
        if (GameScreen.currentSprite == null && GameScreen.pendingQueue.size() > 0 &&
                (GameScreen.currentSprite = (Sprite)GameScreen.pendingQueue.elementAt(0)) != null) {
            // A sprite leaves the queue only after it has been read into currentSprite, and only
            // while nothing else is current. Queued triggers therefore run one at a time, in the
            // order they were added.
            GameScreen.pendingQueue.removeElementAt(0);
        }
        // Process current entity trigger mode
        if (GameScreen.currentSprite != null) {
            // Bit 2 of attrs[23] marks the current sprite as finished. Control then passes to the
            // sprite whose id is in its attrs[2]. The chain ends when that id is 0 or negative, or
            // when the lookup finds nothing and returns null.
            if ((GameScreen.currentSprite.attrs[23] & 2) != 0) {
                Sprite src = GameScreen.currentSprite;
                if (GameScreen.currentSprite.attrs[2] <= 0)
                    GameScreen.currentSprite = null;
                else
                    GameScreen.currentSprite = SpriteLookup.find(GameScreen.entityList, GameScreen.currentSprite.attrs[2]);
                // Masks -2 and -3 clear bits 1 and 2 of the finished sprite, so it can start again
                // if it is queued later.
                src.attrs[23] &= -2;
                src.attrs[23] &= -3;
            }
            // activate() is called whenever bit 1 of attrs[23] is clear, including right after a
            // hand-off. The next sprite in a chain therefore starts in the same frame the previous
            // one finished.
            if (GameScreen.currentSprite != null && (GameScreen.currentSprite.attrs[23] & 1) == 0) {
                GameScreen.currentSprite.activate();
            }
        }
    }

    // the tutorial and the message boxes (GameLoop screen 1): the next text of the level script, the
    // pointer's place for it; after the last one the script has run
    static void updateStage() {
        // scriptTextId steps through the active script's text ids. Once it passes the last id in
        // attrs[1], the script is finished, the screen returns to 0 and the counter goes back to 0
        // so the next script starts fresh. Otherwise slideState is set to 2 for the new text.
        if (++GameScreen.scriptTextId > GameScreen.activeScript.attrs[1]) {
            // When the finished script ended at id 2060 or later while the tutorial ran, the
            // tutorial is closed. Unless in quickPlay, the level is marked visited and a save
            // requested, and this happens only once per level.
            if (GameScreen.scriptTextId >= 2060
                    && GameScreen.tutorialRunning) {
                GameScreen.tutorialRunning = false;
                if (!GameScreen.quickPlay
                        && !GameScreen.visited[GameScreen.worldIndex][GameScreen.levelIndex]) {
                    GameScreen.visited[GameScreen.worldIndex][GameScreen.levelIndex] = true;
                    GameScreen.saveNeeded = true;
                }
            }
            LevelScreen.setScreen(0);
            GameScreen.activeScript.finishScript();
            GameScreen.hintSprite = null;
            GameScreen.scriptTextId = 0;
        } else {
            GameScreen.slideState = 2;
        }
        // These checks run after the reset to 0, so on the finishing call no pointer branch
        // matches. Each range holds a single id; for example, id 2054 moves the pointer to the x
        // and y kept in slots 2 and 3 of layout cell 37 in group 6.
        if (GameScreen.scriptTextId >= 2054
                && GameScreen.scriptTextId <= 2054) {
            GameScreen.tutorialPointer.x = GameScreen.layoutCells[6][37][2];
            GameScreen.tutorialPointer.y = GameScreen.layoutCells[6][37][3];
        } else if (GameScreen.scriptTextId >= 2055
                && GameScreen.scriptTextId <= 2055) {
            GameScreen.tutorialPointer.x = GameScreen.layoutCells[6][38][2];
            GameScreen.tutorialPointer.y = GameScreen.layoutCells[6][38][3];
        } else if (GameScreen.scriptTextId >= 2056
                && GameScreen.scriptTextId <= 2056) {
            // From id 2056 the pointer switches to animation 3 before moving to cell 39.
            GameScreen.tutorialPointer.setAnimation(3, -1);
            GameScreen.tutorialPointer.x = GameScreen.layoutCells[6][39][2];
            GameScreen.tutorialPointer.y = GameScreen.layoutCells[6][39][3];
        } else if (GameScreen.scriptTextId >= 2058
                && GameScreen.scriptTextId <= 2058) {
            // Id 2058 also sets hintsLeft to 2. Ids 2057 and 2059 match no branch, so the pointer
            // stays where the previous id put it.
            GameScreen.hintsLeft = 2;
            GameScreen.tutorialPointer.setAnimation(3, -1);
            GameScreen.tutorialPointer.x = GameScreen.layoutCells[6][40][2];
            GameScreen.tutorialPointer.y = GameScreen.layoutCells[6][40][3];
        } else if (GameScreen.scriptTextId > 2060
                && GameScreen.tutorialRunning) {
            GameScreen.tutorialRunning = false;
            if (!GameScreen.quickPlay
                    && !GameScreen.visited[GameScreen.worldIndex][GameScreen.levelIndex]) {
                GameScreen.visited[GameScreen.worldIndex][GameScreen.levelIndex] = true;
                GameScreen.saveNeeded = true;
            }
        }
    }

    // the steps of updateStage on other fields (frameCounter: scriptTextId, currentSprite: activeScript, cameraRenderer:
    // tutorialPointer, pendingUnlock: tutorialRunning); nothing calls it
    public static void advanceStage()
    {
        ++GameScreen.frameCounter;
        // This is the same end test as updateStage's, read from currentSprite.attrs[1], so
        // currentSprite must not be null when this runs.
        if (GameScreen.frameCounter > GameScreen.currentSprite.attrs[1]) {
            LevelScreen.setScreen(0);
            GameScreen.currentSprite.markDone();
            GameScreen.stageRenderer = null;
            GameScreen.frameCounter = 0;
        } else {
            GameScreen.stageStep = 2;
        }

        // frameCounter picks one of layout cells 37 to 40 in group 6 for cameraRenderer, one id
        // per cell.
        if (GameScreen.frameCounter >= 2053 && GameScreen.frameCounter <= 2053) {
            GameScreen.cameraRenderer.x = GameScreen.layoutCells[6][37][2];
            GameScreen.cameraRenderer.y = GameScreen.layoutCells[6][37][3];
        } else if (GameScreen.frameCounter >= 2055 && GameScreen.frameCounter <= 2055) {
            GameScreen.cameraRenderer.x = GameScreen.layoutCells[6][38][2];
            GameScreen.cameraRenderer.y = GameScreen.layoutCells[6][38][3];
        } else if (GameScreen.frameCounter >= 2056 && GameScreen.frameCounter <= 2056) {
            GameScreen.cameraRenderer.setAnimation(3, -1);
            GameScreen.cameraRenderer.x = GameScreen.layoutCells[6][39][2];
            GameScreen.cameraRenderer.y = GameScreen.layoutCells[6][39][3];
        } else if (GameScreen.frameCounter >= 2058 && GameScreen.frameCounter <= 2058) {
            GameScreen.cameraRenderer.setAnimation(3, -1);
            GameScreen.cameraRenderer.x = GameScreen.layoutCells[6][40][2];
            GameScreen.cameraRenderer.y = GameScreen.layoutCells[6][40][3];
        } else if (GameScreen.frameCounter > 2060) {
            // pendingUnlock is cleared once. The cell at curRow, curCol is marked visited and a
            // puzzle save requested, unless isBoss is set or the cell is already visited.
            if (GameScreen.pendingUnlock) {
                GameScreen.pendingUnlock = false;
                if (!GameScreen.isBoss && !GameScreen.visited[GameScreen.curRow][GameScreen.curCol]) {
                    GameScreen.visited[GameScreen.curRow][GameScreen.curCol] = true;
                    GameScreen.puzzleSavePending = true;
                }
            }
        }
    }

    /**
     * Ticks each sprite in entities in list order. size() is re-read on every pass, so a tick that
     * adds or removes entries changes which sprites this loop reaches this frame.
     */
    public static void tickAll()
    {
        for (int i = 0; i < GameScreen.entities.size(); ++i) {
            ((Sprite)GameScreen.entities.elementAt(i)).tick();
        }
    }

    /**
     * Makes list the active search list and queues redraws for the items of both the old and the
     * new list.
     */
    public static void selectSearchList(Sprite list)
    {
        // A null argument leaves searchList, refreshList and the queue unchanged.
        if (list == null) return;
        GameScreen.searchList = list;

        if (list.attrs[14] == 1) {
            SpriteLookup.find(GameScreen.playerSlots, list.attrs[15]);
        }

        // Re-queue all previously referenced sprites
        for (int i = 0; i < GameScreen.refreshList.size(); ++i)
            PauseMenu.enqueueSprite((Sprite)GameScreen.refreshList.elementAt(i));
        // The old matches are cleared only after they were queued. A sprite matched by both lists
        // is therefore passed to enqueueSprite twice, once by each loop.
        GameScreen.refreshList.removeAllElements();

        // Build new reference list from all sprites whose slots name this entity
        for (int i = 0; i < GameScreen.entities.size(); ++i) {
            Sprite s = (Sprite)GameScreen.entities.elementAt(i);
            Sprite e = GameScreen.searchList;
            int id = s.id;
            boolean match = false;
            // A sprite matches when its id equals any of the ten slots attrs[2] to attrs[11]. For
            // example, slots {7, 12, 0, ...} match the sprites with ids 7 and 12.
            for (int slot = 0; slot < 10; slot++) {
                if (e.attrs[slot + 2] == id) { match = true; break; }
            }
            if (match) GameScreen.refreshList.addElement(s);
        }
        for (int i2 = 0; i2 < GameScreen.refreshList.size(); ++i2)
            PauseMenu.enqueueSprite((Sprite)GameScreen.refreshList.elementAt(i2));
        // This runs last, after refreshList holds the new matches.
        SpriteLookup.refreshSearchList();
    }

    /**
     * Slot 5 of the layout cell picks the sprite sheet and slot 7 the frame. Sheet 66 is read from
     * systemSprites[2] instead, so every other sheet value must be a valid index into sprites.
     */
    public static final int getElementWidth(int group, int cell)
    {
        short sheet = GameScreen.layoutCells[group][cell][5];
        short frame  = GameScreen.layoutCells[group][cell][7];
        if (sheet == 66) return GameScreen.systemSprites[2].getWidth(frame);
        return GameScreen.sprites[sheet].getWidth(frame);
    }

    public static void updateEvents()
    {
        // Walks eventList once per frame. A done event with killMode 1 is removed and i steps back
        // so the next event is not skipped. Done events with any other killMode stay in the list
        // and are still evaluated every frame.
        for (int i = 0; i < GameScreen.eventList.size(); ++i) {
            Sprite ev = (Sprite)GameScreen.eventList.elementAt(i);
            if (!ev.done || ev.killMode != 1) {
                boolean fired;
                switch (ev.type) {
                    case 27: {
                        // Type 27 triggers once its target in npcSet reports isDone(). A missing
                        // target marks the event done without triggering it.
                        Sprite t = SpriteLookup.find(GameScreen.npcSet, ev.targetRefB);
                        if (t == null) { ev.done = true; break; }
                        if (t.isDone()) ev.trigger();
                        break;
                    }
                    case 56: {
                        // Type 56 is a timer that counts only while lockTimer is 0 and bit 16 of
                        // the primary entity's attrs[17] is clear. For example, attrs[16] of 30
                        // gives a limit of 30000 units of deltaTime. Firing turns timerOn off, so
                        // it fires once until something sets timerOn again.
                        if (GameScreen.lockTimer != 0 || (GameScreen.primaryEntity.attrs[17] & 16) != 0) break;
                        fired = false;
                        if (ev.timerOn) {
                            ev.elapsed += (long)GameScreen.deltaTime;
                            if (ev.timerOn && ev.elapsed >= (long)(GameScreen.primaryEntity.attrs[16] * 1000)) {
                                fired = true;
                                ev.timerOn = false;
                            }
                        }
                        if (fired) ev.trigger();
                        break;
                    }
                    case 4: {
                        // Type 4 counts the search list's slots that hold an id above 0 and whose
                        // bit in attrs[17] is set. For example, ids in slots 0 and 3 with bits 1
                        // and 8 set count 2, which triggers when countGoal is 2 or less.
                        Sprite ae = GameScreen.searchList;
                        int cnt = 0;
                        for (int slot = 0; slot < 10; slot++) {
                            if (ae.attrs[slot + 2] <= 0) continue;
                            if ((ae.attrs[17] & (1 << slot)) != 0) cnt++;
                        }
                        if (cnt >= ev.countGoal) ev.trigger();
                        break;
                    }
                    case 5: {
                        int px = ev.x;
                        int py = ev.y;
                        // Type 5 triggers while the event's point lies in the view, edges
                        // included: x from viewX to viewX+WIDTH, y from viewY to viewY+HEIGHT.
                        boolean inVP = px >= GameScreen.viewX && px <= GameScreen.viewX + GameConstants.WIDTH
                                && py >= GameScreen.viewY && py <= GameScreen.viewY + GameConstants.HEIGHT;
                        if (inVP) ev.trigger();
                        break;
                    }
                    case 3: {
                        // Type 3 compares the search list's attrs[16] with timeGoal times 1000.
                        // For example, timeGoal 5 triggers once attrs[16] reaches 5000.
                        if (GameScreen.searchList.attrs[16] >= ev.timeGoal * 1000) ev.trigger();
                        break;
                    }
                    case 6: {
                        // Type 6 waits until the target's count passes repeatCount. It then gives
                        // the spawnRef sprite the target as parent and either queues it for
                        // processTriggers or, for type 29, activates it at once. repeatCount rises
                        // and the event is marked done even when spawnRef is not found.
                        Sprite target = SpriteLookup.find(GameScreen.entities, ev.targetRef);
                        if (target == null) { ev.done = true; break; }
                        if (target.count > ev.repeatCount) {
                            Sprite spawnSrc = SpriteLookup.find(GameScreen.entityList, ev.spawnRef);
                            if (spawnSrc != null) {
                                spawnSrc.parent = target;
                                if (spawnSrc.type != 29) GameScreen.pendingQueue.addElement(spawnSrc);
                                else spawnSrc.activate();
                            }
                            ev.repeatCount++;
                            ev.done = true;
                        }
                        break;
                    }
                }
            }
            // Removal comes after evaluation, so a killMode 1 event finished this frame leaves in
            // the same pass.
            if (ev.done && ev.killMode == 1) {
                GameScreen.eventList.removeElementAt(i); i--;
            }
        }
    }

    /**
     * Moves unit unitIndex to (x, y); the result is always true.
     */
    private static boolean setPosition(int unitIndex, int x, int y)
    {
        GameScreen.units[unitIndex].x = x;
        GameScreen.units[unitIndex].y = y;
        return true;
    }

    private static void updateGameplay()
    {
        // Movement runs on every third call: gameSpeedTick goes 0 (full update, reset to 2), then
        // 2, 1, 0. The skipped calls still add deltaTime to elapsedTime and drain trainHoldTimer,
        // so the clocks keep pace with every call.
        if (GameScreen.gameSpeedTick == 0) {
            GameScreen.gameSpeedTick = 2;
            // In message set 0, once levelIndex has passed the set's last id, 30 full updates
            // (startDelay) return early. On those updates elapsedTime does not advance.
            if (GameScreen.startDelay > 0 && GameScreen.levelIndex > GameScreen.messageRanges[GameScreen.messageSet][1] && GameScreen.messageSet == 0) {
                GameScreen.startDelay--;
                return;
            }
            // The per-update advance is deltaTime*speed/1000, with a floor of 1. For example,
            // deltaTime 50 and speed 40 give 2, while deltaTime 10 and speed 40 give 0, which is
            // raised to 1.
            int speed = GameScreen.deltaTime * GameScreen.speed / 1000;
            if (speed <= 0) speed = 1;
            GameScreen.elapsedTime += GameScreen.deltaTime;
            // The train does not advance while the hold timer is positive, and speedMode 8 drains
            // the hold 1.5 times as fast. Progress also waits while the view scrolls (scrollDelta
            // not 0) and on any puzzle screen other than 0 and 2.
            if (GameScreen.trainHoldTimer > 0) {
                if (GameScreen.speedMode == 8) GameScreen.trainHoldTimer -= GameScreen.deltaTime * 3 / 2;
                else GameScreen.trainHoldTimer -= GameScreen.deltaTime;
            } else if (GameScreen.scrollDelta == 0 && (GameScreen.puzzleScreen == 2 || GameScreen.puzzleScreen == 0)) {
                GameScreen.pathProgress += speed;
            }
            if (GameScreen.blinkTimer > 0) GameScreen.blinkTimer -= GameScreen.deltaTime;
            // Each piece is 30 units long and the overflow carries over: progress 34 becomes 4 on
            // the next piece. Exactly 30 does not cross, and only one piece is crossed per update.
            if (GameScreen.pathProgress > 30) {
                int newSubMode = -1;
                GameScreen.pathProgress %= 30;
                if (GameScreen.puzzleScreen == 0 && GameScreen.pathIndex == 1) MiniGame.showMessageSet(0);
                // Before the last path piece the head steps on. While pathIndex is 1 to 3, cars up
                // to index 3 are revealed one by one.
                if (GameScreen.pathIndex < GameScreen.pathLength - 1) {
                    GameScreen.pathIndex++;
                    if (GameScreen.pathIndex < 4) {
                        GameScreen.trainCars[GameScreen.pathIndex].visible = true;
                        GameScreen.trainCars[GameScreen.pathIndex - 1].visible = true;
                    }
                    int nextID = GameScreen.pathPieces[GameScreen.pathIndex];
                    // The next entry side is the new piece's exit for the previous side, passed
                    // through MiniGame.mirrorFlags and kept for the following piece.
                    int port = GameScreen.units[nextID].exitSide(GameScreen.trainEntrySide);
                    port = MiniGame.mirrorFlags(port);
                    GameScreen.trainEntrySide = port;
                    int blockerIdx;
                    // pieceItems, built by linkTargets, names the visible item on the new piece.
                    // Kind 16 vanishes, plays sound 13 and holds the train for 5000. Kind 8 is
                    // collected toward maxCollected and gives subMode 3. Kind 9 gives subMode 2
                    // and sound 19 but stays visible.
                    if (GameScreen.pieceItems != null && (blockerIdx = GameScreen.pieceItems[nextID]) != -1 &&
                            GameScreen.units[blockerIdx].visible) {
                        switch (GameScreen.units[blockerIdx].kindTag) {
                            case 16:
                                GameScreen.playSound(13, 1);
                                GameScreen.units[blockerIdx].visible = false;
                                PauseMenu.enqueueSprite(GameScreen.units[blockerIdx]);
                                GameScreen.trainHoldTimer = 5000;
                                break;
                            case 8:
                                newSubMode = 3;
                                GameScreen.units[blockerIdx].visible = false;
                                GameScreen.collected++;
                                break;
                            case 9:
                                newSubMode = 2;
                                GameScreen.playSound(19, 1);
                                break;
                        }
                    }
                    // When the path reaches the goal, the last three pieces (pathIndex at least
                    // pathLength-3) use subMode 1, which overrides any item's mode.
                    if (GameScreen.reachedTarget && GameScreen.pathIndex >= GameScreen.pathLength - 1 - 2) newSubMode = 1;
                    MiniGame.retracePath();
                } else if (GameScreen.reachedTarget && GameScreen.pathIndex >= GameScreen.pathLength - 1) {
                    if (GameScreen.pathIndex == GameScreen.pathLength - 1) {
                        GameScreen.puzzleWon = true;
                        GameScreen.speed = GameScreen.baseSpeed << 2;
                        MiniGame.computeRating();
                        recordScore();
                        GameScreen.stopSound();
                        GameScreen.playSound(8, 1);
                    }
                    if (GameScreen.carsArrived < 4) GameScreen.trainCars[GameScreen.carsArrived].visible = false;
                    else { MiniGame.refreshCanvas(); MiniGame.setPuzzleScreen(7); }
                    GameScreen.carsArrived++;
                    GameScreen.pathIndex++;
                } else {
                    // The path ended without reaching the goal, so a life is lost and screen 3
                    // runs. The early return skips the subMode change and the car placement below.
                    GameScreen.playSound(19, 1);
                    GameScreen.livesLeft--;
                    MiniGame.setPuzzleScreen(3);
                    return;
                }
                // A step with no item and no goal leaves newSubMode at -1, which is stored as 0.
                GameScreen.subMode = newSubMode;
                if (newSubMode == -1 && newSubMode != 1) GameScreen.subMode = 0;
                MiniGame.restartHeadAnimation();
            }
            // When the head's piece lies past the right edge of the view, a one-screen scroll
            // starts, clamped so viewX stays within 0 to mapWidth-WIDTH. For example, mapWidth
            // 480, WIDTH 240 and viewX 120 give a scroll of 120. The previous piece and the
            // current car frame become the restart point that resetPath uses.
            if (GameScreen.pathIndex < GameScreen.pathLength - 1 &&
                    GameScreen.units[GameScreen.pathPieces[GameScreen.pathIndex]].x > GameScreen.viewX + GameConstants.WIDTH &&
                    GameScreen.scrollDelta == 0) {
                GameScreen.trainRestartFrame = GameScreen.trainCars[0].frame;
                GameScreen.startIndex   = GameScreen.pathPieces[GameScreen.pathIndex - 1];
                int scrollX = GameConstants.WIDTH;
                int maxX = GameScreen.mapWidth - GameConstants.WIDTH;
                if (scrollX + GameScreen.viewX > maxX) scrollX = maxX - GameScreen.viewX;
                else if (scrollX + GameScreen.viewX < 0) scrollX = -GameScreen.viewX;
                GameScreen.scrollDelta = scrollX;
                GameScreen.trainHoldTimer = 2000;
            }
            int pi = GameScreen.pathIndex;
            // Car tIdx sits on piece pathIndex-tIdx, so the head is on the current piece and each
            // car trails one piece behind. All cars share pathProgress, which keeps them exactly
            // one piece apart.
            for (int tIdx = 0; pi >= 0 && tIdx < 4; ++tIdx, --pi) {
                if (GameScreen.trainCars[tIdx] == null || pi >= GameScreen.pathPieces.length) continue;
                Sprite entity = GameScreen.trainCars[tIdx];
                Sprite anchor = GameScreen.units[GameScreen.pathPieces[pi]];
                int point = GameScreen.pathSides[pi][0];
                // The 30 units of a piece split into legs of up to 10; for example, progress 24
                // gives {10, 10, 4} and progress 7 gives {7, 0, 0}.
                int remain = GameScreen.pathProgress;
                if (anchor != null) {
                    entity.x = anchor.x; entity.y = anchor.y;
                    int frame = -1;
                    int edge1 = anchor.exitSide(point);
                    // From the anchor the car moves 15 toward the entry side. It then runs lens[0]
                    // and half of lens[1] toward the entry side, and the other half of lens[1]
                    // plus lens[2] toward the exit side edge1.
                    entity.moveTowardSide(point, 15, false);
                    int[] lens = new int[3];
                    for (int s = 0; s < 3 && remain > 0; remain -= 10, ++s) {
                        if (remain > 10) lens[s] = 10;
                        else lens[s] = remain;
                    }
                    entity.moveTowardSide(point, lens[0], true);
                    entity.moveTowardSide(point, lens[1] >> 1, true);
                    entity.moveTowardSide(edge1, lens[1] >> 1, false);
                    entity.moveTowardSide(edge1, lens[2], false);
                    // Bends (kindTag 1 to 6) choose a frame from edge1's side bits: one set while
                    // the car is in the middle leg with lens[2] empty, and, for kinds 3 to 6,
                    // another once lens[2] is in use. Otherwise frame stays -1 and the car keeps
                    // its frame.
                    switch (anchor.kindTag) {
                        case 1:
                            if (lens[1] > 0 && lens[2] <= 0) {
                                if ((edge1 & 0x1000000) != 0) frame = 13;
                                else if ((edge1 & 0x2000000) != 0) frame = 9;
                            } else if (lens[2] > 0) { }
                            break;
                        case 2:
                            if (lens[1] > 0 && lens[2] <= 0) {
                                if ((edge1 & 0x4000000) != 0) frame = 7;
                                else if ((edge1 & 0x8000000) != 0) frame = 11;
                            }
                            break;
                        case 3:
                            if (lens[1] > 0 && lens[2] <= 0) {
                                if ((edge1 & 0x4000000) != 0) frame = 8;
                                else if ((edge1 & 0x1000000) != 0) frame = 12;
                            } else if (lens[2] > 0) {
                                if ((edge1 & 0x4000000) != 0) frame = 7;
                                else if ((edge1 & 0x1000000) != 0) frame = 13;
                            }
                            break;
                        case 4:
                            if (lens[1] > 0 && lens[2] <= 0) {
                                if ((edge1 & 0x8000000) != 0) frame = 10;
                                else if ((edge1 & 0x1000000) != 0) frame = 14;
                            } else if (lens[2] > 0) {
                                if ((edge1 & 0x8000000) != 0) frame = 11;
                                else if ((edge1 & 0x1000000) != 0) frame = 13;
                            }
                            break;
                        case 5:
                            if (lens[1] > 0 && lens[2] <= 0) {
                                if ((edge1 & 0x2000000) != 0) frame = 10;
                                else if ((edge1 & 0x4000000) != 0) frame = 14;
                            } else if (lens[2] > 0) {
                                if ((edge1 & 0x2000000) != 0) frame = 9;
                                else if ((edge1 & 0x4000000) != 0) frame = 7;
                            }
                            break;
                        case 6:
                            if (lens[1] > 0 && lens[2] <= 0) {
                                if ((edge1 & 0x2000000) != 0) frame = 8;
                                else if ((edge1 & 0x8000000) != 0) frame = 12;
                            } else if (lens[2] > 0) {
                                if ((edge1 & 0x2000000) != 0) frame = 9;
                                else if ((edge1 & 0x8000000) != 0) frame = 11;
                            }
                            break;
                    }
                    if (frame != -1) {
                        // The trailing cars add 8, matching the +8 frame offset they were created
                        // with in initLevelEntities.
                        if (pi != GameScreen.pathIndex) frame += 8;
                        entity.frame = frame;
                    }
                }
            }
            // Draw order is re-sorted by y after the cars move, and the cursor follows car 0 in
            // screen coordinates.
            MiniGame.sortDrawOrderByY();
            GameScreen.cursorRenderer.x = GameScreen.trainCars[0].x - GameScreen.viewX;
            GameScreen.cursorRenderer.y = GameScreen.trainCars[0].y - GameScreen.viewY;
        } else {
            // On a skipped update trainHoldTimer drains at the normal rate, even in speedMode 8.
            GameScreen.gameSpeedTick--;
            GameScreen.elapsedTime += GameScreen.deltaTime;
            if (GameScreen.trainHoldTimer > 0) GameScreen.trainHoldTimer -= GameScreen.deltaTime;
        }
    }

    public static void handleState(int step)
    {
        if (step == 0) {
            // Step 0 must keep its order. stageList is created empty before
            // SpriteLookup.loadPieces, and initLevelEntities reads the pieces from it.
            // loadMessageRanges reads entityList and then empties it. linkTargets needs units and
            // spriteCount. findPath needs startIndex, endIndex and trainEntrySide from
            // initLevelEntities.
            int stageKey = GameConstants.PUZZLE_PIECE_ENTRIES[GameScreen.gameLevelIndex];
            int stage = GameScreen.gameLevelIndex;
            GameScreen.trainHoldTimer = 0;
            GameScreen.puzzleSavePending = false;
            LevelLoader.restoreGroup(13);
            GameScreen.stateTimer = 0;
            GameScreen.quitRequested = false;
            GameScreen.stageList = null;
            GameScreen.stageList = new Vector();
            GameScreen.elapsedTime = 0;
            GameScreen.startDelay = 30;
            // The grid steps come from frame 5 of sheet 3, the same frame whose width
            // initLevelEntities uses for the starting progress.
            GameScreen.gridStepX = GameScreen.sprites[3].getWidth(5);
            GameScreen.gridStepY = GameScreen.sprites[3].getHeight(5);
            GameScreen.startNormalSpeed = true;
            GameScreen.stageRenderer = new Renderer();
            GameScreen.stageRenderer.setSprite(GameScreen.sprites[37]);
            GameScreen.stageRenderer.setAnimation(1, -1);
            GameScreen.speedMode = 7;
            GameScreen.maxX = 0;
            GameScreen.maxY = 0;
            GameScreen.minX = 0;
            GameScreen.minY = 0;
            GameScreen.canScrollRight = false;
            LevelLoader.refreshView();
            Renderer.updatePosition(0, GameScreen.viewX, GameScreen.viewY); // the background into the back buffer
            LevelScreen.setCameraPosition(0, 0);
            PauseMenu.allocBuffers();
            SpriteLookup.loadPieces(stageKey);
            // The cell is marked visited outside extras and demo play. The save itself happens at
            // the end of step 1, when puzzleSavePending is seen.
            if (!GameScreen.fromExtrasMenu && !GameScreen.isDemo &&
                    !GameScreen.visited[GameScreen.curRow][GameScreen.curCol]) {
                GameScreen.visited[GameScreen.curRow][GameScreen.curCol] = true;
                GameScreen.puzzleSavePending = true;
            }
            // The time limit is in the units of elapsedTime, the summed deltaTime: stage 0 gets
            // 120000, stages 1 and 2 get 240000 and stages 3 to 10 get 360000. Any other stage
            // keeps the earlier timeLimit.
            switch (stage) {
                case 0:  GameScreen.timeLimit = 120000; break;
                case 1:  GameScreen.timeLimit = 240000; break;
                case 2:  GameScreen.timeLimit = 240000; break;
                case 3:  GameScreen.timeLimit = 360000; break;
                case 4:  GameScreen.timeLimit = 360000; break;
                case 5:  GameScreen.timeLimit = 360000; break;
                case 6:  GameScreen.timeLimit = 360000; break;
                case 7:  GameScreen.timeLimit = 360000; break;
                case 8:  GameScreen.timeLimit = 360000; break;
                case 9:  GameScreen.timeLimit = 360000; break;
                case 10: GameScreen.timeLimit = 360000; break;
            }
            GameScreen.livesLeft = 3;
            GameScreen.baseSpeed = GameConstants.PUZZLE_SPEEDS[stage];
            GameScreen.carsArrived = 0;
            GameScreen.puzzleWon   = false;
            GameScreen.reachedTarget = false;
            // selectedPair must exist before initLevelEntities, which writes it. A value of -1
            // means no unit is picked; swapPoints holds the two picked positions.
            GameScreen.selectedPair = new int[2];
            GameScreen.swapPoints   = new int[2][2];
            GameScreen.selectedPair[0] = -1;
            GameScreen.selectedPair[1] = -1;
            GameScreen.blinkTimer = 2000;
            GameScreen.collected  = 0;
            GameScreen.stateTimer = 0;
            GameScreen.trainHoldTimer = 0;
            GameScreen.lifeLostTimer = 1000;
            GameScreen.cursorRenderer = new Renderer();
            GameScreen.cursorRenderer.setSprite(GameScreen.sprites[57]);
            loadMessageRanges();
            initLevelEntities();
            linkTargets();
            shareState();
            GameScreen.normalSpeed = GameScreen.startNormalSpeed; // the speed toggle (MiniGame.pollMenu) starts at normal
            GameScreen.pathIndex  = 0;
            GameScreen.pathLength = 0;
            // Both path arrays are sized to the unit count, and findPath returns how many entries
            // it filled.
            GameScreen.pathPieces    = new int[GameScreen.spriteCount];
            GameScreen.pathSides = new int[GameScreen.spriteCount][2];
            GameScreen.pathLength = MiniGame.findPath(
                    GameScreen.startIndex, GameScreen.trainEntrySide,
                    GameScreen.endIndex,   GameScreen.pathPieces, GameScreen.pathSides);
            GameScreen.speed = GameScreen.baseSpeed;
            MiniGame.restartHeadAnimation();
            MiniGame.sortDrawOrderByY();
            // Sound 22 plays when sound is on; otherwise sound 6 plays when music is on.
            if (GameScreen.soundEnabled) GameScreen.playSound(22, 1);
            else if (GameScreen.musicEnabled) GameScreen.playSound(6, 1);
            Renderer.drawImage(GameScreen.graphics, 0, 0, 0);
            return;
        }
        if (step == 1) {
            // Music sound 6 restarts whenever it has stopped, except while quitting, after a win,
            // or on results screen 4.
            if (GameScreen.musicEnabled && !GameScreen.quitRequested && !GameScreen.puzzleWon &&
                    GameScreen.puzzleScreen != 4 && !GameSaveManager.isSoundPlaying()) {
                GameScreen.playSound(6, 1);
            }
            // While the quit menu is open only that menu updates, and the puzzle is frozen.
            if (GameScreen.quitRequested) { PauseMenu.updateMenu(); return; }
            int frameKey = -1;
            // While a frame lock is held, frameKey stays -1 and no key case matches.
            if (!LevelScreen.isFrameHeld()) frameKey = GameScreen.getPressedKey();
            GameScreen.inputAction = -1;
            // On screen 2 the cursor moves one grid step only while its half-step edge stays
            // inside the bounds. For example, gridStepY 20 with minY 0 lets y 30 move to 10, but
            // not lower, since 10-10 is not above 0. Screen 4 changes menuChoice instead.
            switch (frameKey) {
                case 1:  case 8:
                    if (GameScreen.puzzleScreen == 4) GameScreen.menuChoice = GameRender.nextIndexWrapped((byte)GameScreen.menuChoice, (byte)1, (byte)2, false);
                    else if (!GameScreen.quitRequested && GameScreen.puzzleScreen == 2 && GameScreen.gridCursorY - GameScreen.gridStepY / 2 > GameScreen.minY) GameScreen.gridCursorY -= GameScreen.gridStepY;
                    break;
                case 2:  case 14:
                    if (GameScreen.puzzleScreen == 4 && GameScreen.canScrollRight) GameScreen.menuChoice = GameRender.nextIndexWrapped((byte)GameScreen.menuChoice, (byte)1, (byte)2, true);
                    else if (!GameScreen.quitRequested && GameScreen.puzzleScreen == 2 && GameScreen.gridCursorY + GameScreen.gridStepY / 2 < GameScreen.maxY) GameScreen.gridCursorY += GameScreen.gridStepY;
                    break;
                case 3:  case 10:
                    if (!GameScreen.quitRequested && GameScreen.puzzleScreen == 2 && GameScreen.gridCursorX - GameScreen.gridStepX / 2 > GameScreen.minX) GameScreen.gridCursorX -= GameScreen.gridStepX;
                    break;
                case 4:  case 12:
                    if (!GameScreen.quitRequested && GameScreen.puzzleScreen == 2 && GameScreen.gridCursorX + GameScreen.gridStepX / 2 < GameScreen.maxX) GameScreen.gridCursorX += GameScreen.gridStepX;
                    break;
                // inputAction 2 confirms. Key 18 also confirms on results screen 4 before a win
                // and sets 0 elsewhere; key 19 sets 1.
                case 5: case 11:
                    GameScreen.inputAction = 2; break;
                case 18:
                    if (GameScreen.puzzleScreen == 4 && !GameScreen.puzzleWon) GameScreen.inputAction = 2;
                    else GameScreen.inputAction = 0; break;
                case 19:
                    GameScreen.inputAction = 1; break;
            }
            shareState();
            switch (GameScreen.puzzleScreen) {
                case 0:
                    MiniGame.pollMenu();
                    updateGameplay();
                    updateEntities();
                    break;
                case 1:
                    MiniGame.pollMenu();
                    CellState.updateAnimations(11);
                    // Confirm turns the message page. On the last page it moves to the next
                    // message id and stays inside the set's range [min, max]. After max it goes to
                    // screen 2, and for set 1, shown after a lost life, resetPath first puts the
                    // train back at its start.
                    if (GameScreen.inputAction == 2) {
                        GameScreen.playSound(9, 1);
                        int min = -1, max = -1;
                        if (GameScreen.messageRanges != null && GameScreen.messageSet >= 0 &&
                                GameScreen.messageSet < GameScreen.messageRanges.length) {
                            min = GameScreen.messageRanges[GameScreen.messageSet][0];
                            max = GameScreen.messageRanges[GameScreen.messageSet][1];
                        }
                        // These ids use text cell 10 of group 11, matching step 2; all others use
                        // cell 15 of group 6. For these ids a confirm before the last page still
                        // moves to the next id, because nextPage is followed at once by resetPage
                        // and the increment.
                        if (GameScreen.levelIndex == 3074 || GameScreen.levelIndex == 3075 ||
                                GameScreen.levelIndex == 3076 || GameScreen.levelIndex == 3077 ||
                                GameScreen.levelIndex == 3078 || GameScreen.levelIndex == 3080) {
                            if (CellState.isAtLastPage(11, 10, GameScreen.getText(GameScreen.levelIndex))) {
                                CellState.resetPage(11, 10);
                                GameScreen.levelIndex++;
                                // An id below the set's first id jumps to that first id.
                                if (GameScreen.levelIndex < min) { GameScreen.levelIndex = min; break; }
                                if (GameScreen.levelIndex <= max && min != -1 && max != -1) break;
                                if (GameScreen.messageSet == 0) { GameScreen.speedMode = 7; MiniGame.setPuzzleScreen(2); }
                                else if (GameScreen.messageSet == 1) { GameScreen.speedMode = 7; MiniGame.setPuzzleScreen(2); resetPath(); }
                                else if (GameScreen.messageSet == 4) { GameScreen.speedMode = 7; MiniGame.setPuzzleScreen(2); }
                            } else {
                                CellState.nextPage(11, 10);
                                CellState.resetPage(11, 10);
                                GameScreen.levelIndex++;
                            }
                        } else if (CellState.isAtLastPage(6, 15, GameScreen.getText(GameScreen.levelIndex))) {
                            CellState.resetPage(6, 15);
                            GameScreen.levelIndex++;
                            if (GameScreen.levelIndex < min) { GameScreen.levelIndex = min; break; }
                            if (GameScreen.levelIndex <= max && min != -1 && max != -1) break;
                            if (GameScreen.messageSet == 0) MiniGame.setPuzzleScreen(2);
                            else if (GameScreen.messageSet == 1) { MiniGame.setPuzzleScreen(2); resetPath(); }
                            else if (GameScreen.messageSet == 4) MiniGame.setPuzzleScreen(2);
                        } else {
                            CellState.nextPage(6, 15);
                        }
                    }
                    break;
                case 2: // Main gameplay
                    MiniGame.pollMenu();
                    updateGameplay();
                    GameScreen.handlePieceSelect();
                    updateEntities();
                    // Once both units are picked they trade positions and are shown and
                    // reconnected. startIndex and endIndex move to whichever unit now stands where
                    // the start or end was. linkTargets and retracePath then rebuild the items and
                    // path for the new layout.
                    if (GameScreen.selectedPair[0] != -1 && GameScreen.selectedPair[1] != -1) {
                        int px0 = GameScreen.swapPoints[0][0], py0 = GameScreen.swapPoints[0][1];
                        int px1 = GameScreen.swapPoints[1][0], py1 = GameScreen.swapPoints[1][1];
                        setPosition(GameScreen.selectedPair[1], px0, py0);
                        setPosition(GameScreen.selectedPair[0], px1, py1);
                        GameScreen.units[GameScreen.selectedPair[0]].visible = true;
                        GameScreen.units[GameScreen.selectedPair[1]].visible = true;
                        GameScreen.units[GameScreen.selectedPair[0]].reconnect();
                        GameScreen.units[GameScreen.selectedPair[1]].reconnect();
                        if (GameScreen.selectedPair[0] == GameScreen.endIndex) GameScreen.endIndex = GameScreen.selectedPair[1];
                        else if (GameScreen.selectedPair[1] == GameScreen.endIndex) GameScreen.endIndex = GameScreen.selectedPair[0];
                        if (GameScreen.selectedPair[0] == GameScreen.startIndex) GameScreen.startIndex = GameScreen.selectedPair[1];
                        else if (GameScreen.selectedPair[1] == GameScreen.startIndex) GameScreen.startIndex = GameScreen.selectedPair[0];
                        GameScreen.selectedPair[0] = -1; GameScreen.selectedPair[1] = -1;
                        linkTargets(); MiniGame.retracePath();
                    }
                    // The view scrolls by at most 20 per update: a scrollDelta of 45 moves 20, 20,
                    // then 5. The background is redrawn after each step.
                    if (GameScreen.scrollDelta != 0) {
                        if (GameScreen.scrollDelta > 20) { GameScreen.viewX += 20; GameScreen.scrollDelta -= 20; }
                        else if (GameScreen.scrollDelta > 0) { GameScreen.viewX += GameScreen.scrollDelta; GameScreen.scrollDelta -= GameScreen.scrollDelta; }
                        else if (GameScreen.scrollDelta < -20) { GameScreen.viewX -= 20; GameScreen.scrollDelta += 20; }
                        else if (GameScreen.scrollDelta < 0) { GameScreen.viewX -= -GameScreen.scrollDelta; GameScreen.scrollDelta -= GameScreen.scrollDelta; }
                        Renderer.updatePosition(0, GameScreen.viewX, GameScreen.viewY);
                    }
                    PauseMenu.flushSprites();
                    break;
                // Screen 3 shows subMode 2 for lifeLostTimer, then returns to play. With lives
                // left it opens message set 1; with none it records a loss and goes to results
                // screen 4.
                case 3: {
                    MiniGame.pollMenu();
                    if (GameScreen.subMode != 2) { GameScreen.subMode = 2; MiniGame.restartHeadAnimation(); }
                    if (GameScreen.cursorRenderer != null) GameScreen.cursorRenderer.update(GameScreen.deltaTime);
                    if (GameScreen.lifeLostTimer > 0) { GameScreen.lifeLostTimer -= GameScreen.deltaTime; break; }
                    GameScreen.lifeLostTimer = 1000;
                    MiniGame.setPuzzleScreen(2);
                    GameScreen.subMode = 0;
                    MiniGame.restartHeadAnimation();
                    if (GameScreen.livesLeft > 0) MiniGame.showMessageSet(1);
                    else { GameScreen.puzzleWon = false; GameScreen.stopSound(); GameScreen.playSound(3, 1); MiniGame.refreshCanvas(); MiniGame.setPuzzleScreen(4); }
                    break;
                }
                case 4:
                    // After a win from extras, confirm leaves once the results delay is over.
                    // Otherwise the star cells animate until stateTimer passes slot 12 of cell 32
                    // plus 10, and then the star reveal on screen 8 begins.
                    if (GameScreen.puzzleWon) {
                        if (GameScreen.fromExtrasMenu) { if (GameSaveManager.isResultsDelayOver() && GameScreen.inputAction == 2) { GameScreen.exitMode = 4; GameFlow.switchScreen(5, true, true); } break; }
                        GameScreen.updateElementAnimation(13, 36); GameScreen.updateElementAnimation(13, 37); GameScreen.updateElementAnimation(13, 38);
                        short wLimit = GameScreen.layoutCells[13][32][12];
                        if (GameScreen.stateTimer > wLimit + 10) { GameScreen.panelOffset = -50; LevelLoader.startStarReveal(); MiniGame.setPuzzleScreen(8); GameScreen.stateTimer = 0; }
                        break;
                    }
                    // On the loss results a confirm takes the frame lock. When the lock expires,
                    // choice 1 restarts this puzzle (state 11) and choice 2 leaves by a route that
                    // depends on extras, demo or normal play.
                    if (!LevelScreen.isFrameHeld()) {
                        CellState.updateAnimations(11);
                        if (GameScreen.inputAction == 2) { GameScreen.playSound(9, 1); LevelScreen.setFrameLock(); }
                        break;
                    }
                    LevelScreen.tickFrameLock();
                    if (LevelScreen.isFrameLockExpired()) {
                        if      (GameScreen.menuChoice == 1) GameFlow.switchScreen(11, true, true);
                        else if (GameScreen.menuChoice == 2) { if (GameScreen.fromExtrasMenu) { GameScreen.exitMode = 4; GameFlow.switchScreen(5, true, true); } else if (GameScreen.isDemo) { GameScreen.exitMode = 2; GameFlow.switchScreen(5, true, true); } else { PauseMenu.updateUnlocks(false); GameFlow.switchScreen(8, true, true); } }
                        LevelScreen.clearFrameLock();
                    }
                    break;
                case 5: GameSaveManager.confirmToLevelSelect(); break;
                case 6:
                    MiniGame.setPuzzleScreen(8);
                    GameScreen.updateElementAnimation(13, 36); GameScreen.updateElementAnimation(13, 37); GameScreen.updateElementAnimation(13, 38);
                    break;
                case 7:
                    if (LevelScreen.isFrameHeld()) LevelScreen.clearFrameLock();
                    if (GameScreen.inputAction == 2) MiniGame.setPuzzleScreen(4);
                    break;
                // During the star reveal, a confirm adds 10000 to stateTimer while it is not yet
                // past cell 35's limit and the reveal has not timed out. After that, confirm
                // leaves by boss, demo or win rules, and a pending tip is shown once as label 1053
                // on screen 5.
                case 8: {
                    GameScreen.updateElementAnimation(13, 28);
                    boolean timeOut = LevelLoader.advanceStarReveal();
                    if (GameScreen.inputAction == 2) {
                        short tLimit = GameScreen.layoutCells[13][35][12];
                        if (!(GameScreen.stateTimer > tLimit) && !timeOut) { GameScreen.stateTimer += 10000; }
                        else {
                            GameScreen.playSound(9, 1);
                            if      (GameScreen.isBoss)     GameFlow.switchScreen(5, true, true);
                            else if (GameScreen.isDemo) { GameScreen.exitMode = 2; GameFlow.switchScreen(5, true, true); }
                            else if (GameScreen.puzzleWon) { if (GameScreen.showTip) { GameScreen.showTip = false; GameScreen.labelIndex = 1053; MiniGame.setPuzzleScreen(5); } else GameFlow.switchScreen(8, true, true); }
                        }
                    }
                    CellState.updateAnimations(13);
                    break;
                }
            }
            // The save runs once at the end of the update, so every change this frame is in it.
            // Extras use record 1, normal play record 0, and demos save nothing.
            if (GameScreen.puzzleSavePending) {
                GameScreen.puzzleSavePending = false;
                if (!GameScreen.isDemo) {
                    if (GameScreen.fromExtrasMenu) LevelLoader.saveRecord(1);
                    else LevelLoader.saveRecord(0);
                }
            }
            return;
        }
        if (step == 2) {
            shareState();
            // In quit-menu state 4 only the menu is drawn; in other quit states it is drawn over
            // the puzzle at the end.
            if (GameScreen.quitRequested && GameScreen.menuState == 4) { PauseMenu.drawMenu(); return; }
            switch (GameScreen.puzzleScreen) {
                case 0:
                    MiniGame.renderWorld();
                    MiniGame.drawStatus();
                    break;
                case 1: {
                    MiniGame.renderWorld();
                    MiniGame.drawStatus();
                    if (!GameScreen.quitRequested &&
                            ((GameScreen.levelIndex >= 3072 && GameScreen.levelIndex <= 3082) ||
                                    (GameScreen.levelIndex >= 3086 && GameScreen.levelIndex <= 3088))) {
                        // levelIndex packs a string table and an entry: 3074 is 3*1024+2, so table
                        // 3, entry 2.
                        int tableID = GameScreen.levelIndex / 1024;
                        int entry   = GameScreen.levelIndex % 1024;
                        String str  = GameLoop.getString(entry, tableID);
                        if (str != null) {
                            if (GameScreen.levelIndex == 3074 || GameScreen.levelIndex == 3075 ||
                                    GameScreen.levelIndex == 3076 || GameScreen.levelIndex == 3077 ||
                                    GameScreen.levelIndex == 3078 || GameScreen.levelIndex == 3080) {
                                CellState.showCell(11, 9);
                                LevelLoader.setCell(11, 10, 9, 3);
                                GameScreen.drawText(GameScreen.graphics, str, 11, 10);
                                GameScreen.drawElement(GameScreen.graphics, 11, 12);
                            } else {
                                CellState.showCell(11, 9);
                                LevelLoader.setCell(11, 10, 9, 3);
                                GameScreen.drawText(GameScreen.graphics, str, 11, 10);
                                GameScreen.drawElement(GameScreen.graphics, 11, 12);
                            }
                        }
                        // Stages 0 to 4 show one picture cell for each of messages 3074 to 3078.
                        // Other stages show a cell chosen by gameLevelIndex, and only for message
                        // 3080.
                        if (GameScreen.gameLevelIndex >= 0 && GameScreen.gameLevelIndex <= 4) {
                            if      (GameScreen.levelIndex == 3074) CellState.showCell(11, 13);
                            else if (GameScreen.levelIndex == 3075) CellState.showCell(11, 14);
                            else if (GameScreen.levelIndex == 3076) CellState.showCell(11, 15);
                            else if (GameScreen.levelIndex == 3077) CellState.showCell(11, 17);
                            else if (GameScreen.levelIndex == 3078) CellState.showCell(11, 18);
                        } else {
                            if (GameScreen.levelIndex == 3080) {
                                if      (GameScreen.gameLevelIndex <= 2) CellState.showCell(11, 19);
                                else if (GameScreen.gameLevelIndex <= 3) CellState.showCell(11, 20);
                                else if (GameScreen.gameLevelIndex <= 5) CellState.showCell(11, 21);
                            }
                        }
                    }
                    break;
                }
                case 2:
                    MiniGame.renderWorld();
                    MiniGame.drawStatus();
                    break;
                case 3: {
                    MiniGame.renderWorld();
                    MiniGame.drawStatus();
                    // lifeCells gives the icon cell for the remaining lives. The icon is shown
                    // when lifeLostTimer%200 is at least 50: a timer of 930 leaves 130 and shows
                    // it, while 840 leaves 40 and hides it.
                    int[] lifeCells = {6, 5, 2};
                    if (GameScreen.lifeLostTimer > 0 && GameScreen.livesLeft >= 0 &&
                            GameScreen.livesLeft < lifeCells.length &&
                            GameScreen.lifeLostTimer % 200 >= 50) {
                        CellState.showCell(11, lifeCells[GameScreen.livesLeft]);
                    }
                    break;
                }
                case 4:
                    Renderer.drawImage(GameScreen.graphics, 0, 0, 0);
                    MiniGame.drawPuzzleResults();
                    break;
                case 5:
                    Renderer.drawImage(GameScreen.graphics, 0, 0, 0);
                    GameSaveManager.drawMessagePanel(GameScreen.graphics);
                    break;
                case 6:
                    Renderer.drawImage(GameScreen.graphics, 0, 0, 0);
                    CellState.showCell(13, 39);
                    CellState.showCell(13, 40);
                    CellState.showCell(13, 41);
                    LevelLoader.drawEarnedStars(new int[]{36, 37, 38});
                    break;
                case 7:
                    Renderer.drawImage(GameScreen.graphics, 0, 0, 0);
                    GameScreen.drawElement(GameScreen.graphics, 13, 67);
                    GameScreen.drawText(GameScreen.graphics, GameScreen.getText(3115), 13, 68);
                    GameScreen.updateElementAnimation(13, 69);
                    GameScreen.drawElement(GameScreen.graphics, 13, 69);
                    break;
                case 8: {
                    Renderer.drawImage(GameScreen.graphics, 0, 0, 0);
                    GameScreen.graphics.setColor(15608356);
                    int w = GameConstants.WIDTH, h = GameConstants.HEIGHT;
                    GameScreen.fillRect(GameScreen.graphics, 0, 0, w, h);
                    CellState.showCell(13, 26);
                    CellState.showCell(13, 28);
                    CellState.drawCellText(13, 31);
                    CellState.drawCellText(13, 46);
                    String livesStr = GameScreen.livesLeft + "/" + 3;
                    GameScreen.drawText(GameScreen.graphics, livesStr, 13, 47);
                    CellState.drawCellText(13, 32);
                    // Frame 5 highlights the time once elapsedTime is over the stage's limit.
                    if (GameScreen.elapsedTime > GameScreen.timeLimit) CellState.setHighlightFrame(13, 33, 5);
                    String timeStr = LevelLoader.formatTime(GameScreen.elapsedTime) + "/" +
                            LevelLoader.formatTime(GameScreen.timeLimit);
                    GameScreen.drawText(GameScreen.graphics, timeStr, 13, 33);
                    // The total is at least 1, so a stage with no items still shows a divisor.
                    GameScreen.maxCollected = (GameScreen.maxCollected <= 0) ? 1 : GameScreen.maxCollected;
                    CellState.drawCellText(13, 34);
                    String collStr = GameScreen.collected + "/" + GameScreen.maxCollected;
                    GameScreen.drawText(GameScreen.graphics, collStr, 13, 35);
                    CellState.drawCellText(13, 44);
                    String scoreStr = Integer.toString(GameScreen.score);
                    GameScreen.drawText(GameScreen.graphics, scoreStr, 13, 45);
                    // Cell 70 shows on the 9 of every 20 stateTimer values whose remainder is 11
                    // to 19.
                    if (GameScreen.stateTimer % 20 > 10) CellState.drawCellText(13, 70);
                    MiniGame.drawPuzzleResults();
                    break;
                }
            }
            if (GameScreen.quitRequested) PauseMenu.drawMenu();
            return;
        }
        // Steps above 3 do nothing. Step 3 frees the buffers and nulls the arrays, so steps 1 and
        // 2 need a fresh step 0 after it.
        if (step != 3) return;
        LevelLoader.refreshView();
        PauseMenu.freeBuffers();
        GameScreen.units      = null;
        GameScreen.trainCars = null;
        GameScreen.drawOrder    = null;
        GameScreen.stageList    = null;
        GameScreen.pieceItems     = null;
        GameScreen.stopSound();
    }

    private static boolean initLevelEntities()
    {
        // Removes the marker sprites from stageList by kindTag: 13 is the start and becomes car 0,
        // 14 is the goal, 12 places the cursor and both swap markers, and 15 is dropped. The rest
        // become units, in list order.
        int startIdx = -1, endIdx = -1, markerIdx = -1;
        GameScreen.startIndex = -1;
        GameScreen.endIndex   = -1;
        Sprite startMarker  = null;
        Sprite goalMarker   = null;
        GameScreen.trainCars = new Sprite[4];
        GameScreen.drawOrder    = new int[4];
        GameScreen.swapMarkers       = new Sprite[2];
        for (int w = 0; w < GameScreen.swapMarkers.length; w++) GameScreen.swapMarkers[w] = new Sprite();

        for (int si = 0; si < GameScreen.stageList.size(); ++si) {
            Sprite s = (Sprite)GameScreen.stageList.elementAt(si);
            if (s.kindTag == 13) {
                startIdx = si; startMarker = s; s.visible = true;
                // Decrementing si after each removal keeps the element that slid into place from
                // being skipped.
                GameScreen.stageList.removeElementAt(si); si--;
            } else if (s.kindTag == 14) {
                endIdx = si; GameScreen.stageList.removeElementAt(si);
                goalMarker = s; si--;
            } else if (s.kindTag == 12) {
                GameScreen.gridCursorX       = s.x;
                GameScreen.gridCursorY       = s.y;
                markerIdx = si;
                GameScreen.stageList.removeElementAt(si);
                GameScreen.swapMarkers[0].copyFrom(s);
                GameScreen.swapMarkers[1].copyFrom(s);
                GameScreen.swapMarkers[0].placeOnBoard();
                GameScreen.swapMarkers[1].placeOnBoard();
                si--;
            } else if (s.kindTag == 15) {
                GameScreen.stageList.removeElementAt(si); si--;
            }
        }
        // The start marker itself is the head car. Its frame is the restart frame and its entry
        // side the starting side.
        GameScreen.trainCars[0] = startMarker;
        if (startMarker != null) {
            GameScreen.trainRestartFrame = startMarker.frame;
            GameScreen.trainEntrySide    = startMarker.getEntrySide();
        }
        GameScreen.spriteCount = GameScreen.stageList.size();
        GameScreen.units = new Sprite[GameScreen.spriteCount];
        for (int si = 0; si < GameScreen.spriteCount; ++si) {
            GameScreen.units[si] = (Sprite)GameScreen.stageList.elementAt(si);
            // A mobile unit under the start marker becomes startIndex, starting at pathIndex 1
            // with progress one below the tile width. startProgress 15 is kept for resetPath. A
            // unit under the goal becomes endIndex. If several units overlap a marker, the last
            // one wins.
            if (startIdx != -1 && GameScreen.units[si].isMobile() && startMarker.overlaps(GameScreen.units[si])) {
                GameScreen.startProgress = 15; GameScreen.pathProgress = GameScreen.sprites[3].getWidth(5) - 1; GameScreen.pathIndex = 1; GameScreen.startIndex = si;
            } else if (endIdx != -1 && GameScreen.units[si].isMobile() && goalMarker.overlaps(GameScreen.units[si])) {
                GameScreen.endIndex = si;
            } else if (markerIdx != -1 && GameScreen.units[si].isMobile() && GameScreen.swapMarkers[0].overlaps(GameScreen.units[si])) {
                // A unit under the swap marker only clears selectedPair.
                GameScreen.selectedPair[0] = -1; GameScreen.selectedPair[1] = -1;
            }
        }
        // Cars 1 to 3 are new sprites on the head's overlay sheet at frame +8. They stay hidden
        // until updateGameplay reveals them.
        for (int i = 1; i < GameScreen.trainCars.length; ++i) {
            int anim  = GameScreen.trainCars[0].overlaySheet;
            int frame = GameScreen.trainCars[0].frame + 8;
            GameScreen.trainCars[i] = new Sprite(anim, frame);
            GameScreen.trainCars[i].placeOnBoard();
            GameScreen.trainCars[i].visible = false;
        }
        // maxCollected counts the kind 8 units, the same kind updateGameplay collects.
        int maxColl = 0;
        if (GameScreen.units != null) {
            for (int ci = 0; ci < GameScreen.units.length; ++ci) {
                if (GameScreen.units[ci].kindTag == 8) maxColl++;
            }
            GameScreen.maxCollected = maxColl;
        }
        GameScreen.stageList.removeAllElements();
        GameScreen.stageList = null;
        // The result is true only when both the start and the goal were found.
        if (GameScreen.startIndex != -1 && GameScreen.endIndex != -1) return true;
        return false;
    }

    /**
     * Uses the same slots 5 and 7 and the same sheet 66 rule as getElementWidth.
     */
    public static final int getElementHeight(int group, int cell)
    {
        short sheet = GameScreen.layoutCells[group][cell][5];
        short frame  = GameScreen.layoutCells[group][cell][7];
        if (sheet == 66) return GameScreen.systemSprites[2].getHeight(frame);
        return GameScreen.sprites[sheet].getHeight(frame);
    }

    private static void loadMessageRanges()
    {
        // Entity i names a row through attrs[2] and gives its first and last message id in
        // attrs[0] and attrs[1]. Row i is set to -1, -1 on iteration i, before entity i writes its
        // row, and a row outside 0 to 4 is ignored.
        GameScreen.messageRanges = new int[5][2];
        int maxSlot = 0;
        if (GameScreen.entityList != null) maxSlot = GameScreen.entityList.size();
        for (int i = 0; i < 5; ++i) {
            if (GameScreen.messageRanges[i] != null)
                for (int j = 0; j < GameScreen.messageRanges[i].length; ++j)
                    GameScreen.messageRanges[i][j] = -1;
            if (i < maxSlot) {
                Sprite s = (Sprite)GameScreen.entityList.elementAt(i);
                int slot = s.attrs[2];
                if (slot >= 0 && slot < GameScreen.messageRanges.length) {
                    GameScreen.messageRanges[slot][0] = s.attrs[0];
                    GameScreen.messageRanges[slot][1] = s.attrs[1];
                }
            }
        }
        // entityList is emptied afterwards, and puzzle screen 0 starts.
        GameScreen.entityList.removeAllElements();
        MiniGame.setPuzzleScreen(0);
    }

    private static void updateEntities()
    {
        // Units are updated in order, skipping null entries. All four trainCars must be non-null
        // here, since that loop has no check.
        if (GameScreen.units != null) {
            for (int i = 0; i < GameScreen.units.length; ++i)
                if (GameScreen.units[i] != null) GameScreen.units[i].update(GameScreen.deltaTime);
        }
        for (int i = 0; i < GameScreen.trainCars.length; ++i)
            GameScreen.trainCars[i].update(GameScreen.deltaTime);
        if (GameScreen.selectedPair != null && GameScreen.swapMarkers != null) {
            for (int i = 0; i < GameScreen.swapMarkers.length; ++i)
                if (GameScreen.swapMarkers[i] != null) GameScreen.swapMarkers[i].update(GameScreen.deltaTime);
        }
        if (GameScreen.cursorRenderer != null) GameScreen.cursorRenderer.update(GameScreen.deltaTime);
    }

    public static void recordScore()
    {
        int slot = -1;
        // From extras, the run enters the world's six-row table, highest score first, before the
        // first lower score, so ties go after. For example, {900, 500, 300} with a new 500 inserts
        // at index 2, and rows below shift down so row 5 drops.
        if (GameScreen.fromExtrasMenu) {
            LevelLoader.restoreGroup(16);
            int world = GameScreen.gameLevelIndex;
            int coll  = GameScreen.collected;
            int lives = GameScreen.livesLeft;
            int time  = GameScreen.elapsedTime;
            int score = GameScreen.score;
            // Inline insert into hi-score table
            int idx = -1;
            if (GameScreen.hsCount[world] > 0) {
                for (int i = 0; i < GameScreen.hsCount[world]; ++i) {
                    if (GameScreen.hsScore[world][i] < score) { idx = i; break; }
                }
                // With no lower score the entry goes at the end. If six rows are already full, idx
                // is 6, so nothing is recorded and no row is highlighted.
                if (idx < 0) idx = GameScreen.hsCount[world];
            } else { idx = 0; }
            if (idx >= 0 && idx <= 5) {
                for (int k = 5; k > idx; k--) {
                    GameScreen.hsCollected[world][k] = GameScreen.hsCollected[world][k - 1];
                    GameScreen.hsLives[world][k]     = GameScreen.hsLives[world][k - 1];
                    GameScreen.hsTime[world][k]      = GameScreen.hsTime[world][k - 1];
                    GameScreen.hsScore[world][k]     = GameScreen.hsScore[world][k - 1];
                }
                GameScreen.hsCollected[world][idx] = coll;
                GameScreen.hsLives[world][idx]     = lives;
                GameScreen.hsTime[world][idx]      = time;
                GameScreen.hsScore[world][idx]     = score;
                if (GameScreen.hsCount[world] < 6) GameScreen.hsCount[world]++;
            }
            slot = idx;
            GameScreen.highlightRow = -1;
            if (slot >= 0 && slot < 6) {
                // The new row is marked in five columns of group 16: cells 6, 12, 18, 24 and 31,
                // each plus the row.
                GameScreen.highlightRow = slot + 70;
                CellState.setHighlightFrame(16, slot + 6,  5);
                CellState.setHighlightFrame(16, slot + 12, 5);
                CellState.setHighlightFrame(16, slot + 18, 5);
                CellState.setHighlightFrame(16, slot + 24, 5);
                CellState.setHighlightFrame(16, slot + 31, 5);
            }
            GameFlow.advanceLevel(GameScreen.extrasGameIndex, GameScreen.gameLevelIndex);
        } else {
            // Outside extras, demos record nothing. Otherwise the cell is cleared with the stars
            // from lastRating, set by computeRating just before this call. The first such win sets
            // unlockFlags[3] and queues the tip.
            if (GameScreen.isDemo) return;
            GameScreen.clearedLevels[GameScreen.curRow][GameScreen.curCol] = true;
            GameScreen.setLevelStars(GameScreen.curRow, GameScreen.curCol, GameScreen.lastRating);
            PauseMenu.updateUnlocks(true);
            if (!GameScreen.unlockFlags[3]) {
                GameScreen.unlockFlags[3]   = true;
                GameScreen.unlockPending[3]    = true;
                GameScreen.puzzleSavePending      = true;
                GameScreen.showTip           = true;
            }
        }
        // Every path that does not return sets this flag, and it is written at the end of
        // handleState step 1.
        GameScreen.puzzleSavePending = true;
    }

    private static void linkTargets()
    {
        // Each mobile unit records the first other visible unit of kind 8, 9 or 16 that overlaps
        // it, or -1 if none does. Since this reruns after each swap, items already hidden drop out
        // of the links.
        GameScreen.pieceItems = new int[GameScreen.spriteCount];
        for (int i = 0; i < GameScreen.pieceItems.length; ++i) {
            GameScreen.pieceItems[i] = -1;
            if (!GameScreen.units[i].isMobile()) continue;
            for (int j = 0; j < GameScreen.pieceItems.length; ++j) {
                if (i == j || !GameScreen.units[j].visible) continue;
                Sprite jt = GameScreen.units[j];
                boolean match = (jt.kindTag >= 8 && jt.kindTag <= 9) || GameScreen.units[j].kindTag == 16;
                if (!match) continue;
                if (GameScreen.units[i].overlaps(GameScreen.units[j])) { GameScreen.pieceItems[i] = j; break; }
            }
        }
    }

    // the puzzle and MiniGame's helpers draw on graphics: this frame's drawGraphics
    private static void shareState()
    {
        // It runs at the start of steps 0, 1 and 2, so all drawing goes to the current frame's
        // context.
        GameScreen.graphics = GameScreen.drawGraphics;
    }

    private static void resetPath()
    {
        // The head returns to the start unit, cars 1 to 3 hide, and the restart frame and entry
        // side are restored. pathIndex and pathProgress restart from 0 and startProgress.
        if (GameScreen.trainCars != null) {
            GameScreen.trainCars[0].setPosition(
                    GameScreen.units[GameScreen.startIndex].x,
                    GameScreen.units[GameScreen.startIndex].y);
            int len = GameScreen.trainCars.length;
            for (int i = 1; i < len; ++i) {
                GameScreen.trainCars[i].visible = false;
                GameScreen.trainCars[i].frame   = GameScreen.trainRestartFrame;
            }
            GameScreen.trainCars[0].frame = GameScreen.trainRestartFrame;
            GameScreen.trainEntrySide = GameScreen.trainCars[0].getEntrySide();
            GameScreen.pathIndex = 0;
            GameScreen.pathProgress = GameScreen.startProgress;
            MiniGame.restartHeadAnimation();
        }
        // The path is rebuilt even without cars, since swaps and scrolls can move startIndex and
        // endIndex.
        GameScreen.pathLength = MiniGame.findPath(
                GameScreen.startIndex, GameScreen.trainEntrySide, GameScreen.endIndex,
                GameScreen.pathPieces, GameScreen.pathSides);
    }

}
