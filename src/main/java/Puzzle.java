import java.util.Vector;

// The train puzzle (state 11); also the hidden-object level's scripts, triggers and events, which GameLoop runs.
public final class Puzzle {
    // ── Trigger processing ────────────────────────────────────────────────────
    public static void processTriggers()
    {
        // Primary entity trigger 0
        if ((GameScreen.primaryEntity.attrs[17] & 1) == 0) {
            Sprite _s = SpriteLookup.find(GameScreen.entityList, GameScreen.primaryEntity.attrs[0]);
            if (_s == null)
                GameScreen.primaryEntity.attrs[17] |= 1;
            if (_s != null && (GameScreen.primaryEntity.attrs[17] & 2) == 0) {
                GameScreen.pendingQueue.addElement(_s);
                GameScreen.primaryEntity.attrs[17] |= 2;
            }
        }
        // Primary entity trigger 1
        if ((GameScreen.primaryEntity.attrs[17] & 4) == 0 &&
                (GameScreen.primaryEntity.attrs[17] & 16) != 0) {
            Sprite _s2 = SpriteLookup.find(GameScreen.entityList, GameScreen.primaryEntity.attrs[1]);
            if (_s2 == null)
                GameScreen.primaryEntity.attrs[17] |= 4;
            if (_s2 != null && (GameScreen.primaryEntity.attrs[17] & 8) == 0) {
                GameScreen.pendingQueue.addElement(_s2);
                GameScreen.primaryEntity.attrs[17] |= 8;
            }
        }
        // Active entity trigger 0
        if ((GameScreen.searchList.attrs[17] & 1024) == 0) {
            Sprite _s3 = SpriteLookup.find(GameScreen.entityList, GameScreen.searchList.attrs[0]);
            if (_s3 == null)
                GameScreen.searchList.attrs[17] |= 1024;
            if (_s3 != null && (GameScreen.searchList.attrs[17] & 2048) == 0) {
                GameScreen.pendingQueue.addElement(_s3);
                GameScreen.searchList.attrs[17] |= 2048;
            }
        }
        // Active entity trigger 1
        if ((GameScreen.searchList.attrs[17] & 4096) == 0 &&
                GameScreen.searchList.isComplete() && !GameScreen.searchList.isDone()) {
            Sprite _s4 = SpriteLookup.find(GameScreen.entityList, GameScreen.searchList.attrs[1]);
            if (_s4 == null)
                GameScreen.searchList.attrs[17] |= 4096;
            if (_s4 != null && (GameScreen.searchList.attrs[17] & 8192) == 0) {
                GameScreen.pendingQueue.addElement(_s4);
                GameScreen.searchList.attrs[17] |= 8192;
            }
        }
        // Fire: pick up queued events as current entity
        if (GameScreen.currentSprite == null && GameScreen.pendingQueue.size() > 0 &&
                (GameScreen.currentSprite = (Sprite)GameScreen.pendingQueue.elementAt(0)) != null) {
            GameScreen.pendingQueue.removeElementAt(0);
        }
        // Process current entity trigger mode
        if (GameScreen.currentSprite != null) {
            if ((GameScreen.currentSprite.attrs[23] & 2) != 0) {
                Sprite _src = GameScreen.currentSprite;
                if (GameScreen.currentSprite.attrs[2] <= 0)
                    GameScreen.currentSprite = null;
                else
                    GameScreen.currentSprite = SpriteLookup.find(GameScreen.entityList, GameScreen.currentSprite.attrs[2]);
                _src.attrs[23] &= -2;
                _src.attrs[23] &= -3;
            }
            if (GameScreen.currentSprite != null && (GameScreen.currentSprite.attrs[23] & 1) == 0) {
                GameScreen.currentSprite.activate();
            }
        }
    }

    // the tutorial and the message boxes (GameLoop screen 1): the next text of the level script, the
    // pointer's place for it; after the last one the script has run
    static void updateStage() {
        if (++GameScreen.scriptTextId > GameScreen.activeScript.attrs[1]) {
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
            GameScreen.tutorialPointer.setAnimation(3, -1);
            GameScreen.tutorialPointer.x = GameScreen.layoutCells[6][39][2];
            GameScreen.tutorialPointer.y = GameScreen.layoutCells[6][39][3];
        } else if (GameScreen.scriptTextId >= 2058
                && GameScreen.scriptTextId <= 2058) {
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
        if (GameScreen.frameCounter > GameScreen.currentSprite.attrs[1]) {
            LevelScreen.setScreen(0);
            GameScreen.currentSprite.markDone();
            GameScreen.stageRenderer = null;
            GameScreen.frameCounter = 0;
        } else {
            GameScreen.stageStep = 2;
        }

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
            if (GameScreen.pendingUnlock) {
                GameScreen.pendingUnlock = false;
                if (!GameScreen.isBoss && !GameScreen.visited[GameScreen.curRow][GameScreen.curCol]) {
                    GameScreen.visited[GameScreen.curRow][GameScreen.curCol] = true;
                    GameScreen.puzzleSavePending = true;
                }
            }
        }
    }

    public static void tickAll()
    {
        for (int _i = 0; _i < GameScreen.entities.size(); ++_i) {
            ((Sprite)GameScreen.entities.elementAt(_i)).tick();
        }
    }

    public static void selectSearchList(Sprite list)
    {
        if (list == null) return;
        GameScreen.searchList = list;

        if (list.attrs[14] == 1) {
            SpriteLookup.find(GameScreen.playerSlots, list.attrs[15]);
        }

        // Re-queue all previously referenced sprites
        for (int _i = 0; _i < GameScreen.refreshList.size(); ++_i)
            PauseMenu.enqueueSprite((Sprite)GameScreen.refreshList.elementAt(_i));
        GameScreen.refreshList.removeAllElements();

        // Build new reference list from all sprites whose slots name this entity
        for (int _i = 0; _i < GameScreen.entities.size(); ++_i) {
            Sprite _s = (Sprite)GameScreen.entities.elementAt(_i);
            Sprite _e = GameScreen.searchList;
            int _id = _s.id;
            boolean _match = false;
            for (int _slot = 0; _slot < 10; _slot++) {
                if (_e.attrs[_slot + 2] == _id) { _match = true; break; }
            }
            if (_match) GameScreen.refreshList.addElement(_s);
        }
        for (int _i2 = 0; _i2 < GameScreen.refreshList.size(); ++_i2)
            PauseMenu.enqueueSprite((Sprite)GameScreen.refreshList.elementAt(_i2));
        SpriteLookup.refreshSearchList();
    }

    public static final int getElementWidth(int group, int cell)
    {
        short sheet = GameScreen.layoutCells[group][cell][5];
        short frame  = GameScreen.layoutCells[group][cell][7];
        if (sheet == 66) return GameScreen.systemSprites[2].getWidth(frame);
        return GameScreen.sprites[sheet].getWidth(frame);
    }

    public static void updateEvents()
    {
        for (int _i = 0; _i < GameScreen.eventList.size(); ++_i) {
            Sprite _ev = (Sprite)GameScreen.eventList.elementAt(_i);
            if (!_ev.done || _ev.killMode != 1) {
                boolean _fired;
                switch (_ev.type) {
                    case 27: {
                        Sprite _t = SpriteLookup.find(GameScreen.npcSet, _ev.targetRefB);
                        if (_t == null) { _ev.done = true; break; }
                        if (_t.isDone()) _ev.trigger();
                        break;
                    }
                    case 56: {
                        if (GameScreen.lockTimer != 0 || (GameScreen.primaryEntity.attrs[17] & 16) != 0) break;
                        _fired = false;
                        if (_ev.timerOn) {
                            _ev.elapsed += (long)GameScreen.deltaTime;
                            if (_ev.timerOn && _ev.elapsed >= (long)(GameScreen.primaryEntity.attrs[16] * 1000)) {
                                _fired = true;
                                _ev.timerOn = false;
                            }
                        }
                        if (_fired) _ev.trigger();
                        break;
                    }
                    case 4: {
                        Sprite _ae = GameScreen.searchList;
                        int _cnt = 0;
                        for (int _slot = 0; _slot < 10; _slot++) {
                            if (_ae.attrs[_slot + 2] <= 0) continue;
                            if ((_ae.attrs[17] & (1 << _slot)) != 0) _cnt++;
                        }
                        if (_cnt >= _ev.countGoal) _ev.trigger();
                        break;
                    }
                    case 5: {
                        int _px = _ev.x;
                        int _py = _ev.y;
                        boolean _inVP = _px >= GameScreen.viewX && _px <= GameScreen.viewX + GameConstants.WIDTH
                                && _py >= GameScreen.viewY && _py <= GameScreen.viewY + GameConstants.HEIGHT;
                        if (_inVP) _ev.trigger();
                        break;
                    }
                    case 3: {
                        if (GameScreen.searchList.attrs[16] >= _ev.timeGoal * 1000) _ev.trigger();
                        break;
                    }
                    case 6: {
                        Sprite _target = SpriteLookup.find(GameScreen.entities, _ev.targetRef);
                        if (_target == null) { _ev.done = true; break; }
                        if (_target.count > _ev.repeatCount) {
                            Sprite _spawnSrc = SpriteLookup.find(GameScreen.entityList, _ev.spawnRef);
                            if (_spawnSrc != null) {
                                _spawnSrc.parent = _target;
                                if (_spawnSrc.type != 29) GameScreen.pendingQueue.addElement(_spawnSrc);
                                else _spawnSrc.activate();
                            }
                            _ev.repeatCount++;
                            _ev.done = true;
                        }
                        break;
                    }
                }
            }
            if (_ev.done && _ev.killMode == 1) {
                GameScreen.eventList.removeElementAt(_i); _i--;
            }
        }
    }

    private static boolean setPosition(int unitIndex, int _x, int _y)
    {
        GameScreen.units[unitIndex].x = _x;
        GameScreen.units[unitIndex].y = _y;
        return true;
    }

    private static void updateGameplay()
    {
        if (GameScreen.gameSpeedTick == 0) {
            GameScreen.gameSpeedTick = 2;
            if (GameScreen.startDelay > 0 && GameScreen.levelIndex > GameScreen.messageRanges[GameScreen.messageSet][1] && GameScreen.messageSet == 0) {
                GameScreen.startDelay--;
                return;
            }
            int _speed = GameScreen.deltaTime * GameScreen.speed / 1000;
            if (_speed <= 0) _speed = 1;
            GameScreen.elapsedTime += GameScreen.deltaTime;
            if (GameScreen.trainHoldTimer > 0) {
                if (GameScreen.speedMode == 8) GameScreen.trainHoldTimer -= GameScreen.deltaTime * 3 / 2;
                else GameScreen.trainHoldTimer -= GameScreen.deltaTime;
            } else if (GameScreen.scrollDelta == 0 && (GameScreen.puzzleScreen == 2 || GameScreen.puzzleScreen == 0)) {
                GameScreen.pathProgress += _speed;
            }
            if (GameScreen.blinkTimer > 0) GameScreen.blinkTimer -= GameScreen.deltaTime;
            if (GameScreen.pathProgress > 30) {
                int _newSubMode = -1;
                GameScreen.pathProgress %= 30;
                if (GameScreen.puzzleScreen == 0 && GameScreen.pathIndex == 1) MiniGame.showMessageSet(0);
                if (GameScreen.pathIndex < GameScreen.pathLength - 1) {
                    GameScreen.pathIndex++;
                    if (GameScreen.pathIndex < 4) {
                        GameScreen.trainCars[GameScreen.pathIndex].visible = true;
                        GameScreen.trainCars[GameScreen.pathIndex - 1].visible = true;
                    }
                    int _nextID = GameScreen.pathPieces[GameScreen.pathIndex];
                    int _port = GameScreen.units[_nextID].exitSide(GameScreen.trainEntrySide);
                    _port = MiniGame.mirrorFlags(_port);
                    GameScreen.trainEntrySide = _port;
                    int _blockerIdx;
                    if (GameScreen.pieceItems != null && (_blockerIdx = GameScreen.pieceItems[_nextID]) != -1 &&
                            GameScreen.units[_blockerIdx].visible) {
                        switch (GameScreen.units[_blockerIdx].kindTag) {
                            case 16:
                                GameScreen.playSound(13, 1);
                                GameScreen.units[_blockerIdx].visible = false;
                                PauseMenu.enqueueSprite(GameScreen.units[_blockerIdx]);
                                GameScreen.trainHoldTimer = 5000;
                                break;
                            case 8:
                                _newSubMode = 3;
                                GameScreen.units[_blockerIdx].visible = false;
                                GameScreen.collected++;
                                break;
                            case 9:
                                _newSubMode = 2;
                                GameScreen.playSound(19, 1);
                                break;
                        }
                    }
                    if (GameScreen.reachedTarget && GameScreen.pathIndex >= GameScreen.pathLength - 1 - 2) _newSubMode = 1;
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
                    GameScreen.playSound(19, 1);
                    GameScreen.livesLeft--;
                    MiniGame.setPuzzleScreen(3);
                    return;
                }
                GameScreen.subMode = _newSubMode;
                if (_newSubMode == -1 && _newSubMode != 1) GameScreen.subMode = 0;
                MiniGame.restartHeadAnimation();
            }
            if (GameScreen.pathIndex < GameScreen.pathLength - 1 &&
                    GameScreen.units[GameScreen.pathPieces[GameScreen.pathIndex]].x > GameScreen.viewX + GameConstants.WIDTH &&
                    GameScreen.scrollDelta == 0) {
                GameScreen.trainRestartFrame = GameScreen.trainCars[0].frame;
                GameScreen.startIndex   = GameScreen.pathPieces[GameScreen.pathIndex - 1];
                int _scrollX = GameConstants.WIDTH;
                int _maxX = GameScreen.mapWidth - GameConstants.WIDTH;
                if (_scrollX + GameScreen.viewX > _maxX) _scrollX = _maxX - GameScreen.viewX;
                else if (_scrollX + GameScreen.viewX < 0) _scrollX = -GameScreen.viewX;
                GameScreen.scrollDelta = _scrollX;
                GameScreen.trainHoldTimer = 2000;
            }
            int _pi = GameScreen.pathIndex;
            for (int _tIdx = 0; _pi >= 0 && _tIdx < 4; ++_tIdx, --_pi) {
                if (GameScreen.trainCars[_tIdx] == null || _pi >= GameScreen.pathPieces.length) continue;
                Sprite _entity = GameScreen.trainCars[_tIdx];
                Sprite _anchor = GameScreen.units[GameScreen.pathPieces[_pi]];
                int _point = GameScreen.pathSides[_pi][0];
                int _remain = GameScreen.pathProgress;
                if (_anchor != null) {
                    _entity.x = _anchor.x; _entity.y = _anchor.y;
                    int _frame = -1;
                    int _edge1 = _anchor.exitSide(_point);
                    _entity.moveTowardSide(_point, 15, false);
                    int[] _lens = new int[3];
                    for (int _s = 0; _s < 3 && _remain > 0; _remain -= 10, ++_s) {
                        if (_remain > 10) _lens[_s] = 10;
                        else _lens[_s] = _remain;
                    }
                    _entity.moveTowardSide(_point, _lens[0], true);
                    _entity.moveTowardSide(_point, _lens[1] >> 1, true);
                    _entity.moveTowardSide(_edge1, _lens[1] >> 1, false);
                    _entity.moveTowardSide(_edge1, _lens[2], false);
                    switch (_anchor.kindTag) {
                        case 1:
                            if (_lens[1] > 0 && _lens[2] <= 0) {
                                if ((_edge1 & 0x1000000) != 0) _frame = 13;
                                else if ((_edge1 & 0x2000000) != 0) _frame = 9;
                            } else if (_lens[2] > 0) { }
                            break;
                        case 2:
                            if (_lens[1] > 0 && _lens[2] <= 0) {
                                if ((_edge1 & 0x4000000) != 0) _frame = 7;
                                else if ((_edge1 & 0x8000000) != 0) _frame = 11;
                            }
                            break;
                        case 3:
                            if (_lens[1] > 0 && _lens[2] <= 0) {
                                if ((_edge1 & 0x4000000) != 0) _frame = 8;
                                else if ((_edge1 & 0x1000000) != 0) _frame = 12;
                            } else if (_lens[2] > 0) {
                                if ((_edge1 & 0x4000000) != 0) _frame = 7;
                                else if ((_edge1 & 0x1000000) != 0) _frame = 13;
                            }
                            break;
                        case 4:
                            if (_lens[1] > 0 && _lens[2] <= 0) {
                                if ((_edge1 & 0x8000000) != 0) _frame = 10;
                                else if ((_edge1 & 0x1000000) != 0) _frame = 14;
                            } else if (_lens[2] > 0) {
                                if ((_edge1 & 0x8000000) != 0) _frame = 11;
                                else if ((_edge1 & 0x1000000) != 0) _frame = 13;
                            }
                            break;
                        case 5:
                            if (_lens[1] > 0 && _lens[2] <= 0) {
                                if ((_edge1 & 0x2000000) != 0) _frame = 10;
                                else if ((_edge1 & 0x4000000) != 0) _frame = 14;
                            } else if (_lens[2] > 0) {
                                if ((_edge1 & 0x2000000) != 0) _frame = 9;
                                else if ((_edge1 & 0x4000000) != 0) _frame = 7;
                            }
                            break;
                        case 6:
                            if (_lens[1] > 0 && _lens[2] <= 0) {
                                if ((_edge1 & 0x2000000) != 0) _frame = 8;
                                else if ((_edge1 & 0x8000000) != 0) _frame = 12;
                            } else if (_lens[2] > 0) {
                                if ((_edge1 & 0x2000000) != 0) _frame = 9;
                                else if ((_edge1 & 0x8000000) != 0) _frame = 11;
                            }
                            break;
                    }
                    if (_frame != -1) {
                        if (_pi != GameScreen.pathIndex) _frame += 8;
                        _entity.frame = _frame;
                    }
                }
            }
            MiniGame.sortDrawOrderByY();
            GameScreen.cursorRenderer.x = GameScreen.trainCars[0].x - GameScreen.viewX;
            GameScreen.cursorRenderer.y = GameScreen.trainCars[0].y - GameScreen.viewY;
        } else {
            GameScreen.gameSpeedTick--;
            GameScreen.elapsedTime += GameScreen.deltaTime;
            if (GameScreen.trainHoldTimer > 0) GameScreen.trainHoldTimer -= GameScreen.deltaTime;
        }
    }

    public static void handleState(int step)
    {
        if (step == 0) {
            int _stageKey = GameConstants.PUZZLE_PIECE_ENTRIES[GameScreen.gameLevelIndex];
            int _stage = GameScreen.gameLevelIndex;
            GameScreen.trainHoldTimer = 0;
            GameScreen.puzzleSavePending = false;
            LevelLoader.restoreGroup(13);
            GameScreen.stateTimer = 0;
            GameScreen.quitRequested = false;
            GameScreen.stageList = null;
            GameScreen.stageList = new Vector();
            GameScreen.elapsedTime = 0;
            GameScreen.startDelay = 30;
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
            SpriteLookup.loadPieces(_stageKey);
            if (!GameScreen.fromExtrasMenu && !GameScreen.isDemo &&
                    !GameScreen.visited[GameScreen.curRow][GameScreen.curCol]) {
                GameScreen.visited[GameScreen.curRow][GameScreen.curCol] = true;
                GameScreen.puzzleSavePending = true;
            }
            switch (_stage) {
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
            GameScreen.baseSpeed = GameConstants.PUZZLE_SPEEDS[_stage];
            GameScreen.carsArrived = 0;
            GameScreen.puzzleWon   = false;
            GameScreen.reachedTarget = false;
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
            GameScreen.pathPieces    = new int[GameScreen.spriteCount];
            GameScreen.pathSides = new int[GameScreen.spriteCount][2];
            GameScreen.pathLength = MiniGame.findPath(
                    GameScreen.startIndex, GameScreen.trainEntrySide,
                    GameScreen.endIndex,   GameScreen.pathPieces, GameScreen.pathSides);
            GameScreen.speed = GameScreen.baseSpeed;
            MiniGame.restartHeadAnimation();
            MiniGame.sortDrawOrderByY();
            if (GameScreen.soundEnabled) GameScreen.playSound(22, 1);
            else if (GameScreen.musicEnabled) GameScreen.playSound(6, 1);
            Renderer.drawImage(GameScreen.graphics, 0, 0, 0);
            return;
        }
        if (step == 1) {
            if (GameScreen.musicEnabled && !GameScreen.quitRequested && !GameScreen.puzzleWon &&
                    GameScreen.puzzleScreen != 4 && !GameSaveManager.isSoundPlaying()) {
                GameScreen.playSound(6, 1);
            }
            if (GameScreen.quitRequested) { PauseMenu.updateMenu(); return; }
            int _frameKey = -1;
            if (!LevelScreen.isFrameHeld()) _frameKey = GameScreen.getPressedKey();
            GameScreen.inputAction = -1;
            switch (_frameKey) {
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
                    if (GameScreen.inputAction == 2) {
                        GameScreen.playSound(9, 1);
                        int _min = -1, _max = -1;
                        if (GameScreen.messageRanges != null && GameScreen.messageSet >= 0 &&
                                GameScreen.messageSet < GameScreen.messageRanges.length) {
                            _min = GameScreen.messageRanges[GameScreen.messageSet][0];
                            _max = GameScreen.messageRanges[GameScreen.messageSet][1];
                        }
                        if (GameScreen.levelIndex == 3074 || GameScreen.levelIndex == 3075 ||
                                GameScreen.levelIndex == 3076 || GameScreen.levelIndex == 3077 ||
                                GameScreen.levelIndex == 3078 || GameScreen.levelIndex == 3080) {
                            if (CellState.isAtLastPage(11, 10, GameScreen.getText(GameScreen.levelIndex))) {
                                CellState.resetPage(11, 10);
                                GameScreen.levelIndex++;
                                if (GameScreen.levelIndex < _min) { GameScreen.levelIndex = _min; break; }
                                if (GameScreen.levelIndex <= _max && _min != -1 && _max != -1) break;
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
                            if (GameScreen.levelIndex < _min) { GameScreen.levelIndex = _min; break; }
                            if (GameScreen.levelIndex <= _max && _min != -1 && _max != -1) break;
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
                    if (GameScreen.selectedPair[0] != -1 && GameScreen.selectedPair[1] != -1) {
                        int _px0 = GameScreen.swapPoints[0][0], _py0 = GameScreen.swapPoints[0][1];
                        int _px1 = GameScreen.swapPoints[1][0], _py1 = GameScreen.swapPoints[1][1];
                        setPosition(GameScreen.selectedPair[1], _px0, _py0);
                        setPosition(GameScreen.selectedPair[0], _px1, _py1);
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
                    if (GameScreen.scrollDelta != 0) {
                        if (GameScreen.scrollDelta > 20) { GameScreen.viewX += 20; GameScreen.scrollDelta -= 20; }
                        else if (GameScreen.scrollDelta > 0) { GameScreen.viewX += GameScreen.scrollDelta; GameScreen.scrollDelta -= GameScreen.scrollDelta; }
                        else if (GameScreen.scrollDelta < -20) { GameScreen.viewX -= 20; GameScreen.scrollDelta += 20; }
                        else if (GameScreen.scrollDelta < 0) { GameScreen.viewX -= -GameScreen.scrollDelta; GameScreen.scrollDelta -= GameScreen.scrollDelta; }
                        Renderer.updatePosition(0, GameScreen.viewX, GameScreen.viewY);
                    }
                    PauseMenu.flushSprites();
                    break;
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
                    if (GameScreen.puzzleWon) {
                        if (GameScreen.fromExtrasMenu) { if (GameSaveManager.isResultsDelayOver() && GameScreen.inputAction == 2) { GameScreen.exitMode = 4; GameFlow.switchScreen(5, true, true); } break; }
                        GameScreen.updateElementAnimation(13, 36); GameScreen.updateElementAnimation(13, 37); GameScreen.updateElementAnimation(13, 38);
                        short _wLimit = GameScreen.layoutCells[13][32][12];
                        if (GameScreen.stateTimer > _wLimit + 10) { GameScreen.panelOffset = -50; LevelLoader.startStarReveal(); MiniGame.setPuzzleScreen(8); GameScreen.stateTimer = 0; }
                        break;
                    }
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
                case 8: {
                    GameScreen.updateElementAnimation(13, 28);
                    boolean _timeOut = LevelLoader.advanceStarReveal();
                    if (GameScreen.inputAction == 2) {
                        short _tLimit = GameScreen.layoutCells[13][35][12];
                        if (!(GameScreen.stateTimer > _tLimit) && !_timeOut) { GameScreen.stateTimer += 10000; }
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
                        int _tableID = GameScreen.levelIndex / 1024;
                        int _entry   = GameScreen.levelIndex % 1024;
                        String _str  = GameLoop.getString(_entry, _tableID);
                        if (_str != null) {
                            if (GameScreen.levelIndex == 3074 || GameScreen.levelIndex == 3075 ||
                                    GameScreen.levelIndex == 3076 || GameScreen.levelIndex == 3077 ||
                                    GameScreen.levelIndex == 3078 || GameScreen.levelIndex == 3080) {
                                CellState.showCell(11, 9);
                                LevelLoader.setCell(11, 10, 9, 3);
                                GameScreen.drawText(GameScreen.graphics, _str, 11, 10);
                                GameScreen.drawElement(GameScreen.graphics, 11, 12);
                            } else {
                                CellState.showCell(11, 9);
                                LevelLoader.setCell(11, 10, 9, 3);
                                GameScreen.drawText(GameScreen.graphics, _str, 11, 10);
                                GameScreen.drawElement(GameScreen.graphics, 11, 12);
                            }
                        }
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
                    int[] _lifeCells = {6, 5, 2};
                    if (GameScreen.lifeLostTimer > 0 && GameScreen.livesLeft >= 0 &&
                            GameScreen.livesLeft < _lifeCells.length &&
                            GameScreen.lifeLostTimer % 200 >= 50) {
                        CellState.showCell(11, _lifeCells[GameScreen.livesLeft]);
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
                    int _w = GameConstants.WIDTH, _h = GameConstants.HEIGHT;
                    GameScreen.fillRect(GameScreen.graphics, 0, 0, _w, _h);
                    CellState.showCell(13, 26);
                    CellState.showCell(13, 28);
                    CellState.drawCellText(13, 31);
                    CellState.drawCellText(13, 46);
                    String _livesStr = GameScreen.livesLeft + "/" + 3;
                    GameScreen.drawText(GameScreen.graphics, _livesStr, 13, 47);
                    CellState.drawCellText(13, 32);
                    if (GameScreen.elapsedTime > GameScreen.timeLimit) CellState.setHighlightFrame(13, 33, 5);
                    String _timeStr = LevelLoader.formatTime(GameScreen.elapsedTime) + "/" +
                            LevelLoader.formatTime(GameScreen.timeLimit);
                    GameScreen.drawText(GameScreen.graphics, _timeStr, 13, 33);
                    GameScreen.maxCollected = (GameScreen.maxCollected <= 0) ? 1 : GameScreen.maxCollected;
                    CellState.drawCellText(13, 34);
                    String _collStr = GameScreen.collected + "/" + GameScreen.maxCollected;
                    GameScreen.drawText(GameScreen.graphics, _collStr, 13, 35);
                    CellState.drawCellText(13, 44);
                    String _scoreStr = Integer.toString(GameScreen.score);
                    GameScreen.drawText(GameScreen.graphics, _scoreStr, 13, 45);
                    if (GameScreen.stateTimer % 20 > 10) CellState.drawCellText(13, 70);
                    MiniGame.drawPuzzleResults();
                    break;
                }
            }
            if (GameScreen.quitRequested) PauseMenu.drawMenu();
            return;
        }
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
        int _startIdx = -1, _endIdx = -1, _markerIdx = -1;
        GameScreen.startIndex = -1;
        GameScreen.endIndex   = -1;
        Sprite _startMarker  = null;
        Sprite _goalMarker   = null;
        GameScreen.trainCars = new Sprite[4];
        GameScreen.drawOrder    = new int[4];
        GameScreen.swapMarkers       = new Sprite[2];
        for (int _w = 0; _w < GameScreen.swapMarkers.length; _w++) GameScreen.swapMarkers[_w] = new Sprite();

        for (int _si = 0; _si < GameScreen.stageList.size(); ++_si) {
            Sprite _s = (Sprite)GameScreen.stageList.elementAt(_si);
            if (_s.kindTag == 13) {
                _startIdx = _si; _startMarker = _s; _s.visible = true;
                GameScreen.stageList.removeElementAt(_si); _si--;
            } else if (_s.kindTag == 14) {
                _endIdx = _si; GameScreen.stageList.removeElementAt(_si);
                _goalMarker = _s; _si--;
            } else if (_s.kindTag == 12) {
                GameScreen.gridCursorX       = _s.x;
                GameScreen.gridCursorY       = _s.y;
                _markerIdx = _si;
                GameScreen.stageList.removeElementAt(_si);
                GameScreen.swapMarkers[0].copyFrom(_s);
                GameScreen.swapMarkers[1].copyFrom(_s);
                GameScreen.swapMarkers[0].placeOnBoard();
                GameScreen.swapMarkers[1].placeOnBoard();
                _si--;
            } else if (_s.kindTag == 15) {
                GameScreen.stageList.removeElementAt(_si); _si--;
            }
        }
        GameScreen.trainCars[0] = _startMarker;
        if (_startMarker != null) {
            GameScreen.trainRestartFrame = _startMarker.frame;
            GameScreen.trainEntrySide    = _startMarker.getEntrySide();
        }
        GameScreen.spriteCount = GameScreen.stageList.size();
        GameScreen.units = new Sprite[GameScreen.spriteCount];
        for (int _si = 0; _si < GameScreen.spriteCount; ++_si) {
            GameScreen.units[_si] = (Sprite)GameScreen.stageList.elementAt(_si);
            if (_startIdx != -1 && GameScreen.units[_si].isMobile() && _startMarker.overlaps(GameScreen.units[_si])) {
                GameScreen.startProgress = 15; GameScreen.pathProgress = GameScreen.sprites[3].getWidth(5) - 1; GameScreen.pathIndex = 1; GameScreen.startIndex = _si;
            } else if (_endIdx != -1 && GameScreen.units[_si].isMobile() && _goalMarker.overlaps(GameScreen.units[_si])) {
                GameScreen.endIndex = _si;
            } else if (_markerIdx != -1 && GameScreen.units[_si].isMobile() && GameScreen.swapMarkers[0].overlaps(GameScreen.units[_si])) {
                GameScreen.selectedPair[0] = -1; GameScreen.selectedPair[1] = -1;
            }
        }
        for (int _i = 1; _i < GameScreen.trainCars.length; ++_i) {
            int _anim  = GameScreen.trainCars[0].overlaySheet;
            int _frame = GameScreen.trainCars[0].frame + 8;
            GameScreen.trainCars[_i] = new Sprite(_anim, _frame);
            GameScreen.trainCars[_i].placeOnBoard();
            GameScreen.trainCars[_i].visible = false;
        }
        int _maxColl = 0;
        if (GameScreen.units != null) {
            for (int _ci = 0; _ci < GameScreen.units.length; ++_ci) {
                if (GameScreen.units[_ci].kindTag == 8) _maxColl++;
            }
            GameScreen.maxCollected = _maxColl;
        }
        GameScreen.stageList.removeAllElements();
        GameScreen.stageList = null;
        if (GameScreen.startIndex != -1 && GameScreen.endIndex != -1) return true;
        return false;
    }

    public static final int getElementHeight(int group, int cell)
    {
        short sheet = GameScreen.layoutCells[group][cell][5];
        short frame  = GameScreen.layoutCells[group][cell][7];
        if (sheet == 66) return GameScreen.systemSprites[2].getHeight(frame);
        return GameScreen.sprites[sheet].getHeight(frame);
    }

    private static void loadMessageRanges()
    {
        GameScreen.messageRanges = new int[5][2];
        int _maxSlot = 0;
        if (GameScreen.entityList != null) _maxSlot = GameScreen.entityList.size();
        for (int _i = 0; _i < 5; ++_i) {
            if (GameScreen.messageRanges[_i] != null)
                for (int _j = 0; _j < GameScreen.messageRanges[_i].length; ++_j)
                    GameScreen.messageRanges[_i][_j] = -1;
            if (_i < _maxSlot) {
                Sprite _s = (Sprite)GameScreen.entityList.elementAt(_i);
                int _slot = _s.attrs[2];
                if (_slot >= 0 && _slot < GameScreen.messageRanges.length) {
                    GameScreen.messageRanges[_slot][0] = _s.attrs[0];
                    GameScreen.messageRanges[_slot][1] = _s.attrs[1];
                }
            }
        }
        GameScreen.entityList.removeAllElements();
        MiniGame.setPuzzleScreen(0);
    }

    private static void updateEntities()
    {
        if (GameScreen.units != null) {
            for (int _i = 0; _i < GameScreen.units.length; ++_i)
                if (GameScreen.units[_i] != null) GameScreen.units[_i].update(GameScreen.deltaTime);
        }
        for (int _i = 0; _i < GameScreen.trainCars.length; ++_i)
            GameScreen.trainCars[_i].update(GameScreen.deltaTime);
        if (GameScreen.selectedPair != null && GameScreen.swapMarkers != null) {
            for (int _i = 0; _i < GameScreen.swapMarkers.length; ++_i)
                if (GameScreen.swapMarkers[_i] != null) GameScreen.swapMarkers[_i].update(GameScreen.deltaTime);
        }
        if (GameScreen.cursorRenderer != null) GameScreen.cursorRenderer.update(GameScreen.deltaTime);
    }

    public static void recordScore()
    {
        int _slot = -1;
        if (GameScreen.fromExtrasMenu) {
            LevelLoader.restoreGroup(16);
            int _world = GameScreen.gameLevelIndex;
            int _coll  = GameScreen.collected;
            int _lives = GameScreen.livesLeft;
            int _time  = GameScreen.elapsedTime;
            int _score = GameScreen.score;
            // Inline insert into hi-score table
            int _idx = -1;
            if (GameScreen.hsCount[_world] > 0) {
                for (int _i = 0; _i < GameScreen.hsCount[_world]; ++_i) {
                    if (GameScreen.hsScore[_world][_i] < _score) { _idx = _i; break; }
                }
                if (_idx < 0) _idx = GameScreen.hsCount[_world];
            } else { _idx = 0; }
            if (_idx >= 0 && _idx <= 5) {
                for (int _k = 5; _k > _idx; _k--) {
                    GameScreen.hsCollected[_world][_k] = GameScreen.hsCollected[_world][_k - 1];
                    GameScreen.hsLives[_world][_k]     = GameScreen.hsLives[_world][_k - 1];
                    GameScreen.hsTime[_world][_k]      = GameScreen.hsTime[_world][_k - 1];
                    GameScreen.hsScore[_world][_k]     = GameScreen.hsScore[_world][_k - 1];
                }
                GameScreen.hsCollected[_world][_idx] = _coll;
                GameScreen.hsLives[_world][_idx]     = _lives;
                GameScreen.hsTime[_world][_idx]      = _time;
                GameScreen.hsScore[_world][_idx]     = _score;
                if (GameScreen.hsCount[_world] < 6) GameScreen.hsCount[_world]++;
            }
            _slot = _idx;
            GameScreen.highlightRow = -1;
            if (_slot >= 0 && _slot < 6) {
                GameScreen.highlightRow = _slot + 70;
                CellState.setHighlightFrame(16, _slot + 6,  5);
                CellState.setHighlightFrame(16, _slot + 12, 5);
                CellState.setHighlightFrame(16, _slot + 18, 5);
                CellState.setHighlightFrame(16, _slot + 24, 5);
                CellState.setHighlightFrame(16, _slot + 31, 5);
            }
            GameFlow.advanceLevel(GameScreen.extrasGameIndex, GameScreen.gameLevelIndex);
        } else {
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
        GameScreen.puzzleSavePending = true;
    }

    private static void linkTargets()
    {
        GameScreen.pieceItems = new int[GameScreen.spriteCount];
        for (int _i = 0; _i < GameScreen.pieceItems.length; ++_i) {
            GameScreen.pieceItems[_i] = -1;
            if (!GameScreen.units[_i].isMobile()) continue;
            for (int _j = 0; _j < GameScreen.pieceItems.length; ++_j) {
                if (_i == _j || !GameScreen.units[_j].visible) continue;
                Sprite _jt = GameScreen.units[_j];
                boolean _match = (_jt.kindTag >= 8 && _jt.kindTag <= 9) || GameScreen.units[_j].kindTag == 16;
                if (!_match) continue;
                if (GameScreen.units[_i].overlaps(GameScreen.units[_j])) { GameScreen.pieceItems[_i] = _j; break; }
            }
        }
    }

    // the puzzle and MiniGame's helpers draw on graphics: this frame's drawGraphics
    private static void shareState()
    {
        GameScreen.graphics = GameScreen.drawGraphics;
    }

    private static void resetPath()
    {
        if (GameScreen.trainCars != null) {
            GameScreen.trainCars[0].setPosition(
                    GameScreen.units[GameScreen.startIndex].x,
                    GameScreen.units[GameScreen.startIndex].y);
            int _len = GameScreen.trainCars.length;
            for (int _i = 1; _i < _len; ++_i) {
                GameScreen.trainCars[_i].visible = false;
                GameScreen.trainCars[_i].frame   = GameScreen.trainRestartFrame;
            }
            GameScreen.trainCars[0].frame = GameScreen.trainRestartFrame;
            GameScreen.trainEntrySide = GameScreen.trainCars[0].getEntrySide();
            GameScreen.pathIndex = 0;
            GameScreen.pathProgress = GameScreen.startProgress;
            MiniGame.restartHeadAnimation();
        }
        GameScreen.pathLength = MiniGame.findPath(
                GameScreen.startIndex, GameScreen.trainEntrySide, GameScreen.endIndex,
                GameScreen.pathPieces, GameScreen.pathSides);
    }

}
