import java.util.Vector;

public final class Puzzle {
    // ── Trigger processing ────────────────────────────────────────────────────
    public static void processTriggers()
    {
        // Primary entity trigger 0
        if ((GameScreen2.primaryEntity.attrs[17] & 1) == 0) {
            Sprite _s = SpriteLookup.find(GameScreen2.entityList, GameScreen2.primaryEntity.attrs[0]);
            if (_s == null)
                GameScreen2.primaryEntity.attrs[17] |= 1;
            if (_s != null && (GameScreen2.primaryEntity.attrs[17] & 2) == 0) {
                GameScreen2.pendingQueue.addElement(_s);
                GameScreen2.primaryEntity.attrs[17] |= 2;
            }
        }
        // Primary entity trigger 1
        if ((GameScreen2.primaryEntity.attrs[17] & 4) == 0 &&
                (GameScreen2.primaryEntity.attrs[17] & 16) != 0) {
            Sprite _s2 = SpriteLookup.find(GameScreen2.entityList, GameScreen2.primaryEntity.attrs[1]);
            if (_s2 == null)
                GameScreen2.primaryEntity.attrs[17] |= 4;
            if (_s2 != null && (GameScreen2.primaryEntity.attrs[17] & 8) == 0) {
                GameScreen2.pendingQueue.addElement(_s2);
                GameScreen2.primaryEntity.attrs[17] |= 8;
            }
        }
        // Active entity trigger 0
        if ((GameScreen2.player.attrs[17] & 1024) == 0) {
            Sprite _s3 = SpriteLookup.find(GameScreen2.entityList, GameScreen2.player.attrs[0]);
            if (_s3 == null)
                GameScreen2.player.attrs[17] |= 1024;
            if (_s3 != null && (GameScreen2.player.attrs[17] & 2048) == 0) {
                GameScreen2.pendingQueue.addElement(_s3);
                GameScreen2.player.attrs[17] |= 2048;
            }
        }
        // Active entity trigger 1
        if ((GameScreen2.player.attrs[17] & 4096) == 0 &&
                GameScreen2.player.isLinked() && !GameScreen2.player.isDone()) {
            Sprite _s4 = SpriteLookup.find(GameScreen2.entityList, GameScreen2.player.attrs[1]);
            if (_s4 == null)
                GameScreen2.player.attrs[17] |= 4096;
            if (_s4 != null && (GameScreen2.player.attrs[17] & 8192) == 0) {
                GameScreen2.pendingQueue.addElement(_s4);
                GameScreen2.player.attrs[17] |= 8192;
            }
        }
        // Fire: pick up queued events as current entity
        if (GameScreen2.currentSprite == null && GameScreen2.pendingQueue.size() > 0 &&
                (GameScreen2.currentSprite = (Sprite)GameScreen2.pendingQueue.elementAt(0)) != null) {
            GameScreen2.pendingQueue.removeElementAt(0);
        }
        // Process current entity trigger mode
        if (GameScreen2.currentSprite != null) {
            if ((GameScreen2.currentSprite.attrs[23] & 2) != 0) {
                Sprite _src = GameScreen2.currentSprite;
                if (GameScreen2.currentSprite.attrs[2] <= 0)
                    GameScreen2.currentSprite = null;
                else
                    GameScreen2.currentSprite = SpriteLookup.find(GameScreen2.entityList, GameScreen2.currentSprite.attrs[2]);
                _src.attrs[23] &= -2;
                _src.attrs[23] &= -3;
            }
            if (GameScreen2.currentSprite != null && (GameScreen2.currentSprite.attrs[23] & 1) == 0) {
                GameScreen2.currentSprite.activate();
            }
        }
    }

    // the tutorial and the message boxes (GameLoop screen 1): the next text of the level script, the
    // pointer's place for it; after the last one the script has run
    static void updateStage() {
        if (++GameScreen2.subPhaseB > GameScreen2.stage.attrs[1]) {
            if (GameScreen2.subPhaseB >= 2060
                    && GameScreen2.hasUnlock) {
                GameScreen2.hasUnlock = false;
                if (!GameScreen2.locked
                        && !GameScreen2.completed[GameScreen2.worldIndex][GameScreen2.levelIndex]) {
                    GameScreen2.completed[GameScreen2.worldIndex][GameScreen2.levelIndex] = true;
                    GameScreen2.saveNeeded = true;
                }
            }
            LevelScreen.setGameState(0);
            GameScreen2.stage.setupLevel();
            GameScreen2.hintSprite = null;
            GameScreen2.subPhaseB = 0;
        } else {
            GameScreen2.slideState = 2;
        }
        if (GameScreen2.subPhaseB >= 2054
                && GameScreen2.subPhaseB <= 2054) {
            GameScreen2.pendingRenderer.x = GameScreen2.tileData[6][37][2];
            GameScreen2.pendingRenderer.y = GameScreen2.tileData[6][37][3];
        } else if (GameScreen2.subPhaseB >= 2055
                && GameScreen2.subPhaseB <= 2055) {
            GameScreen2.pendingRenderer.x = GameScreen2.tileData[6][38][2];
            GameScreen2.pendingRenderer.y = GameScreen2.tileData[6][38][3];
        } else if (GameScreen2.subPhaseB >= 2056
                && GameScreen2.subPhaseB <= 2056) {
            GameScreen2.pendingRenderer.setAnimation(3, -1);
            GameScreen2.pendingRenderer.x = GameScreen2.tileData[6][39][2];
            GameScreen2.pendingRenderer.y = GameScreen2.tileData[6][39][3];
        } else if (GameScreen2.subPhaseB >= 2058
                && GameScreen2.subPhaseB <= 2058) {
            GameScreen2.bonusCount = 2;
            GameScreen2.pendingRenderer.setAnimation(3, -1);
            GameScreen2.pendingRenderer.x = GameScreen2.tileData[6][40][2];
            GameScreen2.pendingRenderer.y = GameScreen2.tileData[6][40][3];
        } else if (GameScreen2.subPhaseB > 2060
                && GameScreen2.hasUnlock) {
            GameScreen2.hasUnlock = false;
            if (!GameScreen2.locked
                    && !GameScreen2.completed[GameScreen2.worldIndex][GameScreen2.levelIndex]) {
                GameScreen2.completed[GameScreen2.worldIndex][GameScreen2.levelIndex] = true;
                GameScreen2.saveNeeded = true;
            }
        }
    }

    // the steps of updateStage under other names (frameCounter: subPhaseB, currentSprite: stage, cameraRenderer:
    // pendingRenderer, pendingUnlock: hasUnlock); nothing calls it
    public static void advanceStage()
    {
        ++GameScreen2.frameCounter;
        if (GameScreen2.frameCounter > GameScreen2.currentSprite.attrs[1]) {
            LevelScreen.setGameState(0);
            GameScreen2.currentSprite.reset();
            GameScreen2.stageRenderer = null;
            GameScreen2.frameCounter = 0;
        } else {
            GameScreen2.stageStep = 2;
        }

        if (GameScreen2.frameCounter >= 2053 && GameScreen2.frameCounter <= 2053) {
            GameScreen2.cameraRenderer.x = GameScreen2.tileData[6][37][2];
            GameScreen2.cameraRenderer.y = GameScreen2.tileData[6][37][3];
        } else if (GameScreen2.frameCounter >= 2055 && GameScreen2.frameCounter <= 2055) {
            GameScreen2.cameraRenderer.x = GameScreen2.tileData[6][38][2];
            GameScreen2.cameraRenderer.y = GameScreen2.tileData[6][38][3];
        } else if (GameScreen2.frameCounter >= 2056 && GameScreen2.frameCounter <= 2056) {
            GameScreen2.cameraRenderer.setAnimation(3, -1);
            GameScreen2.cameraRenderer.x = GameScreen2.tileData[6][39][2];
            GameScreen2.cameraRenderer.y = GameScreen2.tileData[6][39][3];
        } else if (GameScreen2.frameCounter >= 2058 && GameScreen2.frameCounter <= 2058) {
            GameScreen2.cameraRenderer.setAnimation(3, -1);
            GameScreen2.cameraRenderer.x = GameScreen2.tileData[6][40][2];
            GameScreen2.cameraRenderer.y = GameScreen2.tileData[6][40][3];
        } else if (GameScreen2.frameCounter > 2060) {
            if (GameScreen2.pendingUnlock) {
                GameScreen2.pendingUnlock = false;
                if (!GameScreen2.isBoss && !GameScreen2.visited[GameScreen2.curRow][GameScreen2.curCol]) {
                    GameScreen2.visited[GameScreen2.curRow][GameScreen2.curCol] = true;
                    GameScreen2.needsRefresh = true;
                }
            }
        }
    }

    public static void tickAll()
    {
        for (int _i = 0; _i < GameScreen2.spriteList.size(); ++_i) {
            ((Sprite)GameScreen2.spriteList.elementAt(_i)).tick();
        }
    }

    public static void selectEntity(Sprite entity)
    {
        if (entity == null) return;
        GameScreen2.player = entity;

        if (entity.attrs[14] == 1) {
            SpriteLookup.find(GameScreen2.playerSlots, entity.attrs[15]);
        }

        // Re-queue all previously referenced sprites
        for (int _i = 0; _i < GameScreen2.refreshList.size(); ++_i)
            PauseMenu.enqueueSprite((Sprite)GameScreen2.refreshList.elementAt(_i));
        GameScreen2.refreshList.removeAllElements();

        // Build new reference list from all sprites whose slots name this entity
        for (int _i = 0; _i < GameScreen2.spriteList.size(); ++_i) {
            Sprite _s = (Sprite)GameScreen2.spriteList.elementAt(_i);
            Sprite _e = GameScreen2.player;
            int _id = _s.id;
            boolean _match = false;
            for (int _slot = 0; _slot < 10; _slot++) {
                if (_e.attrs[_slot + 2] == _id) { _match = true; break; }
            }
            if (_match) GameScreen2.refreshList.addElement(_s);
        }
        for (int _i2 = 0; _i2 < GameScreen2.refreshList.size(); ++_i2)
            PauseMenu.enqueueSprite((Sprite)GameScreen2.refreshList.elementAt(_i2));
        SpriteLookup.refresh();
    }

    public static final int lookupTile(int _col, int row)
    {
        int _ci = _col;
        short _type = GameScreen2.tileData[_col][row][5];
        short _idx  = GameScreen2.tileData[_ci][row][7];
        if (_type == 66) return GameScreen2.systemSprites[2].getWidth(_idx);
        return GameScreen2.sprites[_type].getWidth(_idx);
    }

    public static void updateEvents()
    {
        for (int _i = 0; _i < GameScreen2.eventList.size(); ++_i) {
            Sprite _s = (Sprite)GameScreen2.eventList.elementAt(_i);
            Sprite _ev = _s;
            if (!_s.done || _ev.killMode != 1) {
                boolean _fired;
                switch (_ev.type) {
                    case 27: {
                        Sprite _t = SpriteLookup.find(GameScreen2.npcSet, _ev.targetRefB);
                        if (_t == null) { _ev.done = true; break; }
                        if (_t.isDone()) _ev.trigger();
                        break;
                    }
                    case 56: {
                        if (GameScreen2.lockTimer != 0 || (GameScreen2.primaryEntity.attrs[17] & 16) != 0) break;
                        _fired = false;
                        if (_ev.timerOn) {
                            _ev.elapsed += (long)GameScreen2.deltaTime;
                            if (_ev.timerOn && _ev.elapsed >= (long)(GameScreen2.primaryEntity.attrs[16] * 1000)) {
                                _fired = true;
                                _ev.timerOn = false;
                            }
                        }
                        if (_fired) _ev.trigger();
                        break;
                    }
                    case 4: {
                        Sprite _ae = GameScreen2.player;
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
                        boolean _inVP = _px >= GameScreen2.viewX && _px <= GameScreen2.viewX + GameConstants.WIDTH
                                && _py >= GameScreen2.viewY && _py <= GameScreen2.viewY + GameConstants.HEIGHT;
                        if (_inVP) _ev.trigger();
                        break;
                    }
                    case 3: {
                        if (GameScreen2.player.attrs[16] >= _ev.levelGoal * 1000) _ev.trigger();
                        break;
                    }
                    case 6: {
                        Sprite _target = SpriteLookup.find(GameScreen2.spriteList, _ev.targetRef);
                        if (_target == null) { _ev.done = true; break; }
                        if (_target.count > _ev.repeatCount) {
                            Sprite _t2 = _target;
                            Sprite _ev2 = _ev;
                            Sprite _spawnSrc = SpriteLookup.find(GameScreen2.entityList, _ev2.spawnRef);
                            if (_spawnSrc != null) {
                                _spawnSrc.parent = _t2;
                                if (_spawnSrc.type != 29) GameScreen2.pendingQueue.addElement(_spawnSrc);
                                else _spawnSrc.activate();
                            }
                            _ev2.repeatCount++;
                            _ev2.done = true;
                        }
                        break;
                    }
                }
            }
            if (_ev.done && _ev.killMode == 1) {
                GameScreen2.eventList.removeElementAt(_i); _i--;
            }
        }
    }

    private static boolean setPosition(int _i, int _x, int _y)
    {
        GameScreen2.units[_i].x = _x;
        GameScreen2.units[_i].y = _y;
        return true;
    }

    private static void updateGameplay()
    {
        if (GameScreen2.gameSpeedTick == 0) {
            GameScreen2.gameSpeedTick = 2;
            if (GameScreen2.startDelay > 0 && GameScreen2.levelIndex > GameScreen2.stageTable[GameScreen2.stageRow][1] && GameScreen2.stageRow == 0) {
                GameScreen2.startDelay--;
                return;
            }
            int _speed = GameScreen2.deltaTime * GameScreen2.speed / 1000;
            if (_speed <= 0) _speed = 1;
            GameScreen2.elapsedTime += GameScreen2.deltaTime;
            if (GameScreen2.scrollTimer > 0) {
                if (GameScreen2.phaseStyle == 8) GameScreen2.scrollTimer -= GameScreen2.deltaTime * 3 / 2;
                else GameScreen2.scrollTimer -= GameScreen2.deltaTime;
            } else if (GameScreen2.scrollDelta == 0 && (GameScreen2.gameMode == 2 || GameScreen2.gameMode == 0)) {
                GameScreen2.pathProgress += _speed;
            }
            if (GameScreen2.blinkTimer > 0) GameScreen2.blinkTimer -= GameScreen2.deltaTime;
            if (GameScreen2.pathProgress > 30) {
                int _newSubMode = -1;
                GameScreen2.pathProgress %= 30;
                if (GameScreen2.gameMode == 0 && GameScreen2.pathIndex == 1) MiniGame.selectStage(0);
                if (GameScreen2.pathIndex < GameScreen2.pathLength - 1) {
                    GameScreen2.pathIndex++;
                    if (GameScreen2.pathIndex < 4) {
                        GameScreen2.trackSprites[GameScreen2.pathIndex].visible = true;
                        GameScreen2.trackSprites[GameScreen2.pathIndex - 1].visible = true;
                    }
                    int _nextID = GameScreen2.pathIds[GameScreen2.pathIndex];
                    int _port = GameScreen2.units[_nextID].findLink(GameScreen2.pathStart);
                    _port = MiniGame.mirrorFlags(_port);
                    GameScreen2.pathStart = _port;
                    int _blockerIdx;
                    if (GameScreen2.blockers != null && (_blockerIdx = GameScreen2.blockers[_nextID]) != -1 &&
                            GameScreen2.units[_blockerIdx].visible) {
                        switch (GameScreen2.units[_blockerIdx].kindTag) {
                            case 16:
                                GameScreen2.playSound(13, 1);
                                GameScreen2.units[_blockerIdx].visible = false;
                                PauseMenu.enqueueSprite(GameScreen2.units[_blockerIdx]);
                                GameScreen2.scrollTimer = 5000;
                                break;
                            case 8:
                                _newSubMode = 3;
                                GameScreen2.units[_blockerIdx].visible = false;
                                GameScreen2.collected++;
                                break;
                            case 9:
                                _newSubMode = 2;
                                GameScreen2.playSound(19, 1);
                                break;
                        }
                    }
                    if (GameScreen2.reachedTarget && GameScreen2.pathIndex >= GameScreen2.pathLength - 1 - 2) _newSubMode = 1;
                    MiniGame.updateTarget();
                } else if (GameScreen2.reachedTarget && GameScreen2.pathIndex >= GameScreen2.pathLength - 1) {
                    if (GameScreen2.pathIndex == GameScreen2.pathLength - 1) {
                        GameScreen2.isFinished = true;
                        GameScreen2.speed = GameScreen2.baseSpeed << 2;
                        MiniGame.computeRating();
                        recordScore();
                        GameScreen2.stopSound();
                        GameScreen2.playSound(8, 1);
                    }
                    if (GameScreen2.entityStep < 4) GameScreen2.trackSprites[GameScreen2.entityStep].visible = false;
                    else { MiniGame.refreshCanvas(); MiniGame.setScreen(7); }
                    GameScreen2.entityStep++;
                    GameScreen2.pathIndex++;
                } else {
                    GameScreen2.playSound(19, 1);
                    GameScreen2.livesLeft--;
                    MiniGame.setScreen(3);
                    return;
                }
                GameScreen2.subMode = _newSubMode;
                if (_newSubMode == -1 && _newSubMode != 1) GameScreen2.subMode = 0;
                MiniGame.clearSelection();
            }
            if (GameScreen2.pathIndex < GameScreen2.pathLength - 1 &&
                    GameScreen2.units[GameScreen2.pathIds[GameScreen2.pathIndex]].x > GameScreen2.viewX + GameConstants.WIDTH &&
                    GameScreen2.scrollDelta == 0) {
                GameScreen2.defaultLayer = GameScreen2.trackSprites[0].frame;
                GameScreen2.startIndex   = GameScreen2.pathIds[GameScreen2.pathIndex - 1];
                int _scrollX = GameConstants.WIDTH;
                int _maxX = GameScreen2.mapWidth - GameConstants.WIDTH;
                if (_scrollX + GameScreen2.viewX > _maxX) _scrollX = _maxX - GameScreen2.viewX;
                else if (_scrollX + GameScreen2.viewX < 0) _scrollX = -GameScreen2.viewX;
                GameScreen2.scrollDelta = _scrollX;
                GameScreen2.scrollTimer = 2000;
            }
            int _pi = GameScreen2.pathIndex;
            for (int _tIdx = 0; _pi >= 0 && _tIdx < 4; ++_tIdx, --_pi) {
                if (GameScreen2.trackSprites[_tIdx] == null || _pi >= GameScreen2.pathIds.length) continue;
                Sprite _entity = GameScreen2.trackSprites[_tIdx];
                Sprite _anchor = GameScreen2.units[GameScreen2.pathIds[_pi]];
                int _point = GameScreen2.pathPoints[_pi][0];
                int _remain = GameScreen2.pathProgress;
                if (_anchor != null) {
                    _entity.x = _anchor.x; _entity.y = _anchor.y;
                    int _frame = -1;
                    int _edge0 = _point;
                    int _edge1 = _anchor.findLink(_edge0);
                    _entity.setSegment(_edge0, 15, false);
                    int[] _lens = new int[3];
                    for (int _s = 0; _s < 3 && _remain > 0; _remain -= 10, ++_s) {
                        if (_remain > 10) _lens[_s] = 10;
                        else _lens[_s] = _remain;
                    }
                    _entity.setSegment(_edge0, _lens[0], true);
                    _entity.setSegment(_edge0, _lens[1] >> 1, true);
                    _entity.setSegment(_edge1, _lens[1] >> 1, false);
                    _entity.setSegment(_edge1, _lens[2], false);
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
                        if (_pi != GameScreen2.pathIndex) _frame += 8;
                        _entity.frame = _frame;
                    }
                }
            }
            MiniGame.sortByHeight();
            GameScreen2.cursorRenderer.x = GameScreen2.trackSprites[0].x - GameScreen2.viewX;
            GameScreen2.cursorRenderer.y = GameScreen2.trackSprites[0].y - GameScreen2.viewY;
        } else {
            GameScreen2.gameSpeedTick--;
            GameScreen2.elapsedTime += GameScreen2.deltaTime;
            if (GameScreen2.scrollTimer > 0) GameScreen2.scrollTimer -= GameScreen2.deltaTime;
        }
    }

    public static void setState(int _state)
    {
        if (_state == 0) {
            int _stageKey = GameConstants.RESOURCE_IDS[GameScreen2.activeIndex];
            int _stage = GameScreen2.activeIndex;
            int _loadKey = _stageKey;
            GameScreen2.scrollTimer = 0;
            GameScreen2.needsRefresh = false;
            LevelLoader.restoreLayer(13);
            GameScreen2.stateTimer = 0;
            GameScreen2.quitRequested = false;
            GameScreen2.stageList = null;
            GameScreen2.stageList = new Vector();
            GameScreen2.elapsedTime = 0;
            GameScreen2.startDelay = 30;
            GameScreen2.stepY = GameScreen2.sprites[3].getWidth(5);
            GameScreen2.stepX = GameScreen2.sprites[3].getHeight(5);
            GameScreen2.entityTimer = true;
            GameScreen2.stageRenderer = new Renderer();
            GameScreen2.stageRenderer.setSprite(GameScreen2.sprites[37]);
            GameScreen2.stageRenderer.setAnimation(1, -1);
            GameScreen2.phaseStyle = 7;
            GameScreen2.maxX = 0;
            GameScreen2.maxY = 0;
            GameScreen2.minX = 0;
            GameScreen2.minY = 0;
            GameScreen2.canScrollRight = false;
            LevelLoader.refreshView();
            Renderer.updatePosition(0, GameScreen2.viewX, GameScreen2.viewY); // the background into the back buffer
            LevelScreen.setCameraPosition(0, 0);
            PauseMenu.allocBuffers();
            SpriteLookup.loadPieces(_loadKey);
            if (!GameScreen2.inGame && !GameScreen2.isDemo &&
                    !GameScreen2.visited[GameScreen2.curRow][GameScreen2.curCol]) {
                GameScreen2.visited[GameScreen2.curRow][GameScreen2.curCol] = true;
                GameScreen2.needsRefresh = true;
            }
            switch (_stage) {
                case 0:  GameScreen2.timeLimit = 120000; break;
                case 1:  GameScreen2.timeLimit = 240000; break;
                case 2:  GameScreen2.timeLimit = 240000; break;
                case 3:  GameScreen2.timeLimit = 360000; break;
                case 4:  GameScreen2.timeLimit = 360000; break;
                case 5:  GameScreen2.timeLimit = 360000; break;
                case 6:  GameScreen2.timeLimit = 360000; break;
                case 7:  GameScreen2.timeLimit = 360000; break;
                case 8:  GameScreen2.timeLimit = 360000; break;
                case 9:  GameScreen2.timeLimit = 360000; break;
                case 10: GameScreen2.timeLimit = 360000; break;
            }
            GameScreen2.livesLeft = 3;
            GameScreen2.baseSpeed = GameConstants.LEVEL_VALUES[_stage];
            GameScreen2.entityStep = 0;
            GameScreen2.isFinished   = false;
            GameScreen2.reachedTarget = false;
            GameScreen2.selectedPair = new int[2];
            GameScreen2.swapPoints   = new int[2][2];
            GameScreen2.selectedPair[0] = -1;
            GameScreen2.selectedPair[1] = -1;
            GameScreen2.blinkTimer = 2000;
            GameScreen2.collected  = 0;
            GameScreen2.stateTimer = 0;
            GameScreen2.scrollTimer = 0;
            GameScreen2.offsetDelta = 1000;
            GameScreen2.cursorRenderer = new Renderer();
            GameScreen2.cursorRenderer.setSprite(GameScreen2.sprites[57]);
            loadCheckpoints();
            initLevelEntities();
            linkTargets();
            shareState();
            GameScreen2.flipped = GameScreen2.entityTimer; // the speed toggle (MiniGame.pollMenu) starts at normal
            GameScreen2.pathIndex  = 0;
            GameScreen2.pathLength = 0;
            GameScreen2.pathIds    = new int[GameScreen2.spriteCount];
            GameScreen2.pathPoints = new int[GameScreen2.spriteCount][2];
            GameScreen2.pathLength = MiniGame.placeUnit(
                    GameScreen2.startIndex, GameScreen2.pathStart,
                    GameScreen2.endIndex,   GameScreen2.pathIds, GameScreen2.pathPoints);
            GameScreen2.speed = GameScreen2.baseSpeed;
            MiniGame.clearSelection();
            MiniGame.sortByHeight();
            if (GameScreen2.soundEnabled) GameScreen2.playSound(22, 1);
            else if (GameScreen2.musicEnabled) GameScreen2.playSound(6, 1);
            Renderer.drawImage(GameScreen2.graphics, 0, 0, 0);
            return;
        }
        if (_state == 1) {
            if (GameScreen2.musicEnabled && !GameScreen2.quitRequested && !GameScreen2.isFinished &&
                    GameScreen2.gameMode != 4 && !GameSaveManager.checkStateSafely()) {
                GameScreen2.playSound(6, 1);
            }
            if (GameScreen2.quitRequested) { PauseMenu.updateState(); return; }
            int _frameKey = -1;
            if (!LevelScreen.isFrameHeld()) _frameKey = GameScreen2.getPressedKey();
            GameScreen2.inputAction = -1;
            switch (_frameKey) {
                case 1:  case 8:
                    if (GameScreen2.gameMode == 4) GameScreen2.menuChoice = GameRender.nextIndexWrapped((byte)GameScreen2.menuChoice, (byte)1, (byte)2, false);
                    else if (!GameScreen2.quitRequested && GameScreen2.gameMode == 2 && GameScreen2.posX - GameScreen2.stepX / 2 > GameScreen2.minY) GameScreen2.posX -= GameScreen2.stepX;
                    break;
                case 2:  case 14:
                    if (GameScreen2.gameMode == 4 && GameScreen2.canScrollRight) GameScreen2.menuChoice = GameRender.nextIndexWrapped((byte)GameScreen2.menuChoice, (byte)1, (byte)2, true);
                    else if (!GameScreen2.quitRequested && GameScreen2.gameMode == 2 && GameScreen2.posX + GameScreen2.stepX / 2 < GameScreen2.maxY) GameScreen2.posX += GameScreen2.stepX;
                    break;
                case 3:  case 10:
                    if (!GameScreen2.quitRequested && GameScreen2.gameMode == 2 && GameScreen2.posY - GameScreen2.stepY / 2 > GameScreen2.minX) GameScreen2.posY -= GameScreen2.stepY;
                    break;
                case 4:  case 12:
                    if (!GameScreen2.quitRequested && GameScreen2.gameMode == 2 && GameScreen2.posY + GameScreen2.stepY / 2 < GameScreen2.maxX) GameScreen2.posY += GameScreen2.stepY;
                    break;
                case 5: case 11:
                    GameScreen2.inputAction = 2; break;
                case 18:
                    if (GameScreen2.gameMode == 4 && !GameScreen2.isFinished) GameScreen2.inputAction = 2;
                    else GameScreen2.inputAction = 0; break;
                case 19:
                    GameScreen2.inputAction = 1; break;
            }
            shareState();
            switch (GameScreen2.gameMode) {
                case 0:
                    MiniGame.pollMenu();
                    updateGameplay();
                    updateEntities();
                    break;
                case 1:
                    MiniGame.pollMenu();
                    CellState.updateAnimations(11);
                    if (GameScreen2.inputAction == 2) {
                        GameScreen2.playSound(9, 1);
                        int _min = -1, _max = -1;
                        if (GameScreen2.stageTable != null && GameScreen2.stageRow >= 0 &&
                                GameScreen2.stageRow < GameScreen2.stageTable.length) {
                            _min = GameScreen2.stageTable[GameScreen2.stageRow][0];
                            _max = GameScreen2.stageTable[GameScreen2.stageRow][1];
                        }
                        if (GameScreen2.levelIndex == 3074 || GameScreen2.levelIndex == 3075 ||
                                GameScreen2.levelIndex == 3076 || GameScreen2.levelIndex == 3077 ||
                                GameScreen2.levelIndex == 3078 || GameScreen2.levelIndex == 3080) {
                            if (CellState.isAtLastPage(11, 10, GameScreen2.getText(GameScreen2.levelIndex))) {
                                CellState.clearHits(11, 10);
                                GameScreen2.levelIndex++;
                                if (GameScreen2.levelIndex < _min) { GameScreen2.levelIndex = _min; break; }
                                if (GameScreen2.levelIndex <= _max && _min != -1 && _max != -1) break;
                                if (GameScreen2.stageRow == 0) { GameScreen2.phaseStyle = 7; MiniGame.setScreen(2); }
                                else if (GameScreen2.stageRow == 1) { GameScreen2.phaseStyle = 7; MiniGame.setScreen(2); resetPath(); }
                                else if (GameScreen2.stageRow == 4) { GameScreen2.phaseStyle = 7; MiniGame.setScreen(2); }
                            } else {
                                CellState.incrementHits(11, 10);
                                CellState.clearHits(11, 10);
                                GameScreen2.levelIndex++;
                            }
                        } else if (CellState.isAtLastPage(6, 15, GameScreen2.getText(GameScreen2.levelIndex))) {
                            CellState.clearHits(6, 15);
                            GameScreen2.levelIndex++;
                            if (GameScreen2.levelIndex < _min) { GameScreen2.levelIndex = _min; break; }
                            if (GameScreen2.levelIndex <= _max && _min != -1 && _max != -1) break;
                            if (GameScreen2.stageRow == 0) MiniGame.setScreen(2);
                            else if (GameScreen2.stageRow == 1) { MiniGame.setScreen(2); resetPath(); }
                            else if (GameScreen2.stageRow == 4) MiniGame.setScreen(2);
                        } else {
                            CellState.incrementHits(6, 15);
                        }
                    }
                    break;
                case 2: // Main gameplay
                    MiniGame.pollMenu();
                    updateGameplay();
                    GameScreen2.handleCardSelect();
                    updateEntities();
                    if (GameScreen2.selectedPair[0] != -1 && GameScreen2.selectedPair[1] != -1) {
                        int _px0 = GameScreen2.swapPoints[0][0], _py0 = GameScreen2.swapPoints[0][1];
                        int _px1 = GameScreen2.swapPoints[1][0], _py1 = GameScreen2.swapPoints[1][1];
                        setPosition(GameScreen2.selectedPair[1], _px0, _py0);
                        setPosition(GameScreen2.selectedPair[0], _px1, _py1);
                        GameScreen2.units[GameScreen2.selectedPair[0]].visible = true;
                        GameScreen2.units[GameScreen2.selectedPair[1]].visible = true;
                        GameScreen2.units[GameScreen2.selectedPair[0]].commit();
                        GameScreen2.units[GameScreen2.selectedPair[1]].commit();
                        if (GameScreen2.selectedPair[0] == GameScreen2.endIndex) GameScreen2.endIndex = GameScreen2.selectedPair[1];
                        else if (GameScreen2.selectedPair[1] == GameScreen2.endIndex) GameScreen2.endIndex = GameScreen2.selectedPair[0];
                        if (GameScreen2.selectedPair[0] == GameScreen2.startIndex) GameScreen2.startIndex = GameScreen2.selectedPair[1];
                        else if (GameScreen2.selectedPair[1] == GameScreen2.startIndex) GameScreen2.startIndex = GameScreen2.selectedPair[0];
                        GameScreen2.selectedPair[0] = -1; GameScreen2.selectedPair[1] = -1;
                        linkTargets(); MiniGame.updateTarget();
                    }
                    if (GameScreen2.scrollDelta != 0) {
                        if (GameScreen2.scrollDelta > 20) { GameScreen2.viewX += 20; GameScreen2.scrollDelta -= 20; }
                        else if (GameScreen2.scrollDelta > 0) { GameScreen2.viewX += GameScreen2.scrollDelta; GameScreen2.scrollDelta -= GameScreen2.scrollDelta; }
                        else if (GameScreen2.scrollDelta < -20) { GameScreen2.viewX -= 20; GameScreen2.scrollDelta += 20; }
                        else if (GameScreen2.scrollDelta < 0) { GameScreen2.viewX -= -GameScreen2.scrollDelta; GameScreen2.scrollDelta -= GameScreen2.scrollDelta; }
                        Renderer.updatePosition(0, GameScreen2.viewX, GameScreen2.viewY);
                    }
                    PauseMenu.flushSprites();
                    break;
                case 3: {
                    MiniGame.pollMenu();
                    if (GameScreen2.subMode != 2) { GameScreen2.subMode = 2; MiniGame.clearSelection(); }
                    if (GameScreen2.cursorRenderer != null) GameScreen2.cursorRenderer.update(GameScreen2.deltaTime);
                    if (GameScreen2.offsetDelta > 0) { GameScreen2.offsetDelta -= GameScreen2.deltaTime; break; }
                    GameScreen2.offsetDelta = 1000;
                    MiniGame.setScreen(2);
                    GameScreen2.subMode = 0;
                    MiniGame.clearSelection();
                    if (GameScreen2.livesLeft > 0) MiniGame.selectStage(1);
                    else { GameScreen2.isFinished = false; GameScreen2.stopSound(); GameScreen2.playSound(3, 1); MiniGame.refreshCanvas(); MiniGame.setScreen(4); }
                    break;
                }
                case 4:
                    if (GameScreen2.isFinished) {
                        if (GameScreen2.inGame) { if (GameSaveManager.hasReachedLevel() && GameScreen2.inputAction == 2) { GameScreen2.exitMode = 4; GameFlow.switchScreen(5, true, true); } break; }
                        GameScreen2.updateElementAnimation(13, 36); GameScreen2.updateElementAnimation(13, 37); GameScreen2.updateElementAnimation(13, 38);
                        short _wLimit = GameScreen2.tileData[13][32][12];
                        if (GameScreen2.stateTimer > _wLimit + 10) { GameScreen2.panelOffset = -50; LevelLoader.endCountdown(); MiniGame.setScreen(8); GameScreen2.stateTimer = 0; }
                        break;
                    }
                    if (!LevelScreen.isFrameHeld()) {
                        CellState.updateAnimations(11);
                        if (GameScreen2.inputAction == 2) { GameScreen2.playSound(9, 1); LevelScreen.setFrameLock(); }
                        break;
                    }
                    LevelScreen.tickFrameLock();
                    if (LevelScreen.isFrameFree()) {
                        if      (GameScreen2.menuChoice == 1) GameFlow.switchScreen(11, true, true);
                        else if (GameScreen2.menuChoice == 2) { if (GameScreen2.inGame) { GameScreen2.exitMode = 4; GameFlow.switchScreen(5, true, true); } else if (GameScreen2.isDemo) { GameScreen2.exitMode = 2; GameFlow.switchScreen(5, true, true); } else { PauseMenu.updateUnlocks(false); GameFlow.switchScreen(8, true, true); } }
                        LevelScreen.clearFrameLock();
                    }
                    break;
                case 5: GameSaveManager.resumeGame(); break;
                case 6:
                    MiniGame.setScreen(8);
                    GameScreen2.updateElementAnimation(13, 36); GameScreen2.updateElementAnimation(13, 37); GameScreen2.updateElementAnimation(13, 38);
                    break;
                case 7:
                    if (LevelScreen.isFrameHeld()) LevelScreen.clearFrameLock();
                    if (GameScreen2.inputAction == 2) MiniGame.setScreen(4);
                    break;
                case 8: {
                    GameScreen2.updateElementAnimation(13, 28);
                    boolean _timeOut = LevelLoader.advanceTimer();
                    if (GameScreen2.inputAction == 2) {
                        short _tLimit = GameScreen2.tileData[13][35][12];
                        if (!(GameScreen2.stateTimer > _tLimit) && !_timeOut) { GameScreen2.stateTimer += 10000; }
                        else {
                            GameScreen2.playSound(9, 1);
                            if      (GameScreen2.isBoss)     GameFlow.switchScreen(5, true, true);
                            else if (GameScreen2.isDemo) { GameScreen2.exitMode = 2; GameFlow.switchScreen(5, true, true); }
                            else if (GameScreen2.isFinished) { if (GameScreen2.showTip) { GameScreen2.showTip = false; GameScreen2.labelIndex = 1053; MiniGame.setScreen(5); } else GameFlow.switchScreen(8, true, true); }
                        }
                    }
                    CellState.updateAnimations(13);
                    break;
                }
            }
            if (GameScreen2.needsRefresh) {
                GameScreen2.needsRefresh = false;
                if (!GameScreen2.isDemo) {
                    if (GameScreen2.inGame) LevelLoader.saveRecord(1);
                    else LevelLoader.saveRecord(0);
                }
            }
            return;
        }
        if (_state == 2) {
            shareState();
            if (GameScreen2.quitRequested && GameScreen2.menuState == 4) { PauseMenu.drawMenu(); return; }
            switch (GameScreen2.gameMode) {
                case 0:
                    MiniGame.renderWorld();
                    MiniGame.drawStatus();
                    break;
                case 1: {
                    MiniGame.renderWorld();
                    MiniGame.drawStatus();
                    if (!GameScreen2.quitRequested &&
                            ((GameScreen2.levelIndex >= 3072 && GameScreen2.levelIndex <= 3082) ||
                                    (GameScreen2.levelIndex >= 3086 && GameScreen2.levelIndex <= 3088))) {
                        int _tableID = GameScreen2.levelIndex / 1024;
                        int _entry   = GameScreen2.levelIndex % 1024;
                        String _str  = GameLoop.getString(_entry, _tableID);
                        if (_str != null) {
                            if (GameScreen2.levelIndex == 3074 || GameScreen2.levelIndex == 3075 ||
                                    GameScreen2.levelIndex == 3076 || GameScreen2.levelIndex == 3077 ||
                                    GameScreen2.levelIndex == 3078 || GameScreen2.levelIndex == 3080) {
                                CellState.showCell(11, 9);
                                LevelLoader.setCell(11, 10, 9, 3);
                                GameScreen2.drawText(GameScreen2.graphics, _str, 11, 10);
                                GameScreen2.drawElement(GameScreen2.graphics, 11, 12);
                            } else {
                                CellState.showCell(11, 9);
                                LevelLoader.setCell(11, 10, 9, 3);
                                GameScreen2.drawText(GameScreen2.graphics, _str, 11, 10);
                                GameScreen2.drawElement(GameScreen2.graphics, 11, 12);
                            }
                        }
                        if (GameScreen2.activeIndex >= 0 && GameScreen2.activeIndex <= 4) {
                            if      (GameScreen2.levelIndex == 3074) CellState.showCell(11, 13);
                            else if (GameScreen2.levelIndex == 3075) CellState.showCell(11, 14);
                            else if (GameScreen2.levelIndex == 3076) CellState.showCell(11, 15);
                            else if (GameScreen2.levelIndex == 3077) CellState.showCell(11, 17);
                            else if (GameScreen2.levelIndex == 3078) CellState.showCell(11, 18);
                        } else {
                            if (GameScreen2.levelIndex == 3080) {
                                if      (GameScreen2.activeIndex <= 2) CellState.showCell(11, 19);
                                else if (GameScreen2.activeIndex <= 3) CellState.showCell(11, 20);
                                else if (GameScreen2.activeIndex <= 5) CellState.showCell(11, 21);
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
                    if (GameScreen2.offsetDelta > 0 && GameScreen2.livesLeft >= 0 &&
                            GameScreen2.livesLeft < _lifeCells.length &&
                            GameScreen2.offsetDelta % 200 >= 50) {
                        CellState.showCell(11, _lifeCells[GameScreen2.livesLeft]);
                    }
                    break;
                }
                case 4:
                    Renderer.drawImage(GameScreen2.graphics, 0, 0, 0);
                    MiniGame.drawControlHints();
                    break;
                case 5:
                    Renderer.drawImage(GameScreen2.graphics, 0, 0, 0);
                    GameSaveManager.drawHud(GameScreen2.graphics);
                    break;
                case 6:
                    Renderer.drawImage(GameScreen2.graphics, 0, 0, 0);
                    CellState.showCell(13, 39);
                    CellState.showCell(13, 40);
                    CellState.showCell(13, 41);
                    LevelLoader.spawnWaves(new int[]{36, 37, 38});
                    break;
                case 7:
                    Renderer.drawImage(GameScreen2.graphics, 0, 0, 0);
                    GameScreen2.drawElement(GameScreen2.graphics, 13, 67);
                    GameScreen2.drawText(GameScreen2.graphics, GameScreen2.getText(3115), 13, 68);
                    GameScreen2.updateElementAnimation(13, 69);
                    GameScreen2.drawElement(GameScreen2.graphics, 13, 69);
                    break;
                case 8: {
                    Renderer.drawImage(GameScreen2.graphics, 0, 0, 0);
                    GameScreen2.graphics.setColor(15608356);
                    int _w = GameConstants.WIDTH, _h = GameConstants.HEIGHT;
                    GameScreen2.fillRect(GameScreen2.graphics, 0, 0, _w, _h);
                    CellState.showCell(13, 26);
                    CellState.showCell(13, 28);
                    CellState.repaintCell(13, 31);
                    CellState.repaintCell(13, 46);
                    String _livesStr = GameScreen2.livesLeft + "/" + 3;
                    GameScreen2.drawText(GameScreen2.graphics, _livesStr, 13, 47);
                    CellState.repaintCell(13, 32);
                    if (GameScreen2.elapsedTime > GameScreen2.timeLimit) CellState.cycleState(13, 33, 5);
                    String _timeStr = LevelLoader.formatTime(GameScreen2.elapsedTime) + "/" +
                            LevelLoader.formatTime(GameScreen2.timeLimit);
                    GameScreen2.drawText(GameScreen2.graphics, _timeStr, 13, 33);
                    GameScreen2.maxCollected = (GameScreen2.maxCollected <= 0) ? 1 : GameScreen2.maxCollected;
                    CellState.repaintCell(13, 34);
                    String _collStr = GameScreen2.collected + "/" + GameScreen2.maxCollected;
                    GameScreen2.drawText(GameScreen2.graphics, _collStr, 13, 35);
                    CellState.repaintCell(13, 44);
                    String _scoreStr = Integer.toString(GameScreen2.score);
                    GameScreen2.drawText(GameScreen2.graphics, _scoreStr, 13, 45);
                    if (GameScreen2.stateTimer % 20 > 10) CellState.repaintCell(13, 70);
                    MiniGame.drawControlHints();
                    break;
                }
            }
            if (GameScreen2.quitRequested) PauseMenu.drawMenu();
            return;
        }
        if (_state != 3) return;
        LevelLoader.refreshView();
        PauseMenu.freeBuffers();
        GameScreen2.units      = null;
        GameScreen2.trackSprites = null;
        GameScreen2.drawOrder    = null;
        GameScreen2.stageList    = null;
        GameScreen2.blockers     = null;
        GameScreen2.stopSound();
    }

    private static boolean initLevelEntities()
    {
        int _startIdx = -1, _endIdx = -1, _markerIdx = -1;
        GameScreen2.startIndex = -1;
        GameScreen2.endIndex   = -1;
        Sprite _startMarker  = null;
        Sprite _goalMarker   = null;
        GameScreen2.trackSprites = new Sprite[4];
        GameScreen2.drawOrder    = new int[4];
        GameScreen2.wheels       = new Sprite[2];
        for (int _w = 0; _w < GameScreen2.wheels.length; _w++) GameScreen2.wheels[_w] = new Sprite();

        for (int _si = 0; _si < GameScreen2.stageList.size(); ++_si) {
            Sprite _s = (Sprite)GameScreen2.stageList.elementAt(_si);
            if (_s.kindTag == 13) {
                _startIdx = _si; _startMarker = _s; _s.visible = true;
                GameScreen2.stageList.removeElementAt(_si); _si--;
            } else if (_s.kindTag == 14) {
                _endIdx = _si; GameScreen2.stageList.removeElementAt(_si);
                _goalMarker = _s; _si--;
            } else if (_s.kindTag == 12) {
                GameScreen2.posY       = _s.x;
                GameScreen2.posX       = _s.y;
                _markerIdx = _si;
                GameScreen2.stageList.removeElementAt(_si);
                GameScreen2.wheels[0].enqueue(_s);
                GameScreen2.wheels[1].enqueue(_s);
                GameScreen2.wheels[0].init();
                GameScreen2.wheels[1].init();
                _si--;
            } else if (_s.kindTag == 15) {
                GameScreen2.stageList.removeElementAt(_si); _si--;
            }
        }
        GameScreen2.trackSprites[0] = _startMarker;
        if (_startMarker != null) {
            GameScreen2.defaultLayer = _startMarker.frame;
            GameScreen2.pathStart    = _startMarker.getLinkId();
        }
        GameScreen2.spriteCount = GameScreen2.stageList.size();
        GameScreen2.units = new Sprite[GameScreen2.spriteCount];
        for (int _si = 0; _si < GameScreen2.spriteCount; ++_si) {
            GameScreen2.units[_si] = (Sprite)GameScreen2.stageList.elementAt(_si);
            if (_startIdx != -1 && GameScreen2.units[_si].isMobile() && _startMarker.overlaps(GameScreen2.units[_si])) {
                GameScreen2.startProgress = 15; GameScreen2.pathProgress = GameScreen2.sprites[3].getWidth(5) - 1; GameScreen2.pathIndex = 1; GameScreen2.startIndex = _si;
            } else if (_endIdx != -1 && GameScreen2.units[_si].isMobile() && _goalMarker.overlaps(GameScreen2.units[_si])) {
                GameScreen2.endIndex = _si;
            } else if (_markerIdx != -1 && GameScreen2.units[_si].isMobile() && GameScreen2.wheels[0].overlaps(GameScreen2.units[_si])) {
                GameScreen2.selectedPair[0] = -1; GameScreen2.selectedPair[1] = -1;
            }
        }
        for (int _i = 1; _i < GameScreen2.trackSprites.length; ++_i) {
            int _anim  = GameScreen2.trackSprites[0].animId;
            int _frame = GameScreen2.trackSprites[0].frame + 8;
            GameScreen2.trackSprites[_i] = new Sprite(_anim, _frame);
            GameScreen2.trackSprites[_i].init();
            GameScreen2.trackSprites[_i].visible = false;
        }
        int _maxColl = 0;
        if (GameScreen2.units != null) {
            for (int _ci = 0; _ci < GameScreen2.units.length; ++_ci) {
                if (GameScreen2.units[_ci].kindTag == 8) _maxColl++;
            }
            GameScreen2.maxCollected = _maxColl;
        }
        GameScreen2.stageList.removeAllElements();
        GameScreen2.stageList = null;
        if (GameScreen2.startIndex != -1 && GameScreen2.endIndex != -1) return true;
        return false;
    }

    public static final int getTileCost(int _col, int row)
    {
        int _ci = _col;
        short _type = GameScreen2.tileData[_col][row][5];
        short _idx  = GameScreen2.tileData[_ci][row][7];
        if (_type == 66) return GameScreen2.systemSprites[2].getHeight(_idx);
        return GameScreen2.sprites[_type].getHeight(_idx);
    }

    private static void loadCheckpoints()
    {
        GameScreen2.stageTable = new int[5][2];
        int _maxSlot = 0;
        if (GameScreen2.entityList != null) _maxSlot = GameScreen2.entityList.size();
        for (int _i = 0; _i < 5; ++_i) {
            if (GameScreen2.stageTable[_i] != null)
                for (int _j = 0; _j < GameScreen2.stageTable[_i].length; ++_j)
                    GameScreen2.stageTable[_i][_j] = -1;
            if (_i < _maxSlot) {
                Sprite _s = (Sprite)GameScreen2.entityList.elementAt(_i);
                int _slot = _s.attrs[2];
                if (_slot >= 0 && _slot < GameScreen2.stageTable.length) {
                    GameScreen2.stageTable[_slot][0] = _s.attrs[0];
                    GameScreen2.stageTable[_slot][1] = _s.attrs[1];
                }
            }
        }
        GameScreen2.entityList.removeAllElements();
        MiniGame.setScreen(0);
    }

    private static void updateEntities()
    {
        if (GameScreen2.units != null) {
            for (int _i = 0; _i < GameScreen2.units.length; ++_i)
                if (GameScreen2.units[_i] != null) GameScreen2.units[_i].update(GameScreen2.deltaTime);
        }
        for (int _i = 0; _i < GameScreen2.trackSprites.length; ++_i)
            GameScreen2.trackSprites[_i].update(GameScreen2.deltaTime);
        if (GameScreen2.selectedPair != null && GameScreen2.wheels != null) {
            for (int _i = 0; _i < GameScreen2.wheels.length; ++_i)
                if (GameScreen2.wheels[_i] != null) GameScreen2.wheels[_i].update(GameScreen2.deltaTime);
        }
        if (GameScreen2.cursorRenderer != null) GameScreen2.cursorRenderer.update(GameScreen2.deltaTime);
    }

    public static void recordScore()
    {
        int _slot = -1;
        if (GameScreen2.inGame) {
            LevelLoader.restoreLayer(16);
            int _world = GameScreen2.activeIndex;
            int _coll  = GameScreen2.collected;
            int _lives = GameScreen2.livesLeft;
            int _time  = GameScreen2.elapsedTime;
            int _score = GameScreen2.score;
            // Inline insert into hi-score table
            int _w = _world, _c = _coll, _l = _lives, _t = _time, _s = _score;
            int _idx = -1;
            if (GameScreen2.hsCount[_w] > 0) {
                for (int _i = 0; _i < GameScreen2.hsCount[_w]; ++_i) {
                    if (GameScreen2.hsScore[_w][_i] < _s) { _idx = _i; break; }
                }
                if (_idx < 0) _idx = GameScreen2.hsCount[_w];
            } else { _idx = 0; }
            if (_idx >= 0 && _idx <= 5) {
                for (int _k = 5; _k > _idx; _k--) {
                    GameScreen2.hsCollected[_w][_k] = GameScreen2.hsCollected[_w][_k - 1];
                    GameScreen2.hsLives[_w][_k]     = GameScreen2.hsLives[_w][_k - 1];
                    GameScreen2.hsTime[_w][_k]      = GameScreen2.hsTime[_w][_k - 1];
                    GameScreen2.hsScore[_w][_k]     = GameScreen2.hsScore[_w][_k - 1];
                }
                GameScreen2.hsCollected[_w][_idx] = _c;
                GameScreen2.hsLives[_w][_idx]     = _l;
                GameScreen2.hsTime[_w][_idx]      = _t;
                GameScreen2.hsScore[_w][_idx]     = _s;
                if (GameScreen2.hsCount[_w] < 6) GameScreen2.hsCount[_w]++;
            }
            _slot = _idx;
            GameScreen2.highlightRow = -1;
            if (_slot >= 0 && _slot < 6) {
                GameScreen2.highlightRow = _slot + 70;
                CellState.cycleState(16, _slot + 6,  5);
                CellState.cycleState(16, _slot + 12, 5);
                CellState.cycleState(16, _slot + 18, 5);
                CellState.cycleState(16, _slot + 24, 5);
                CellState.cycleState(16, _slot + 31, 5);
            }
            GameFlow.advanceLevel(GameScreen2.stageIndex, GameScreen2.activeIndex);
        } else {
            if (GameScreen2.isDemo) return;
            GameScreen2.cellFlags[GameScreen2.curRow][GameScreen2.curCol] = true;
            GameScreen2.setLevelStars(GameScreen2.curRow, GameScreen2.curCol, GameScreen2.lastRating);
            PauseMenu.updateUnlocks(true);
            if (!GameScreen2.unlockFlags[3]) {
                GameScreen2.unlockFlags[3]   = true;
                GameScreen2.bonusFlags[3]    = true;
                GameScreen2.needsRefresh      = true;
                GameScreen2.showTip           = true;
            }
        }
        GameScreen2.needsRefresh = true;
    }

    private static void linkTargets()
    {
        GameScreen2.blockers = new int[GameScreen2.spriteCount];
        for (int _i = 0; _i < GameScreen2.blockers.length; ++_i) {
            GameScreen2.blockers[_i] = -1;
            if (!GameScreen2.units[_i].isMobile()) continue;
            for (int _j = 0; _j < GameScreen2.blockers.length; ++_j) {
                if (_i == _j || !GameScreen2.units[_j].visible) continue;
                Sprite _jt = GameScreen2.units[_j];
                boolean _match = (_jt.kindTag >= 8 && _jt.kindTag <= 9) || GameScreen2.units[_j].kindTag == 16;
                if (!_match) continue;
                if (GameScreen2.units[_i].overlaps(GameScreen2.units[_j])) { GameScreen2.blockers[_i] = _j; break; }
            }
        }
    }

    // the saved high-score tables (GameSaveManager) and the Graphics the puzzle and MiniGame's helpers draw on hold
    // the puzzle's values under their own names: they are given them here (renaming all their uses would cost more
    // first-commit lines than this change may)
    private static void shareState()
    {
        GameScreen2.hsCount     = GameScreen2.levelBest;
        GameScreen2.hsCollected = GameScreen2.levelExtraA;
        GameScreen2.hsLives     = GameScreen2.levelExtraB;
        GameScreen2.hsTime      = GameScreen2.levelExtraC;
        GameScreen2.hsScore     = GameScreen2.levelExtraD;
        GameScreen2.graphics      = GameScreen2.drawGraphics;
    }

    private static void resetPath()
    {
        if (GameScreen2.trackSprites != null) {
            GameScreen2.trackSprites[0].setPosition(
                    GameScreen2.units[GameScreen2.startIndex].x,
                    GameScreen2.units[GameScreen2.startIndex].y);
            int _len = GameScreen2.trackSprites.length;
            for (int _i = 1; _i < _len; ++_i) {
                GameScreen2.trackSprites[_i].visible = false;
                GameScreen2.trackSprites[_i].frame   = GameScreen2.defaultLayer;
            }
            GameScreen2.trackSprites[0].frame = GameScreen2.defaultLayer;
            GameScreen2.pathStart = GameScreen2.trackSprites[0].getLinkId();
            GameScreen2.pathIndex = 0;
            GameScreen2.pathProgress = GameScreen2.startProgress;
            MiniGame.clearSelection();
        }
        GameScreen2.pathLength = MiniGame.placeUnit(
                GameScreen2.startIndex, GameScreen2.pathStart, GameScreen2.endIndex,
                GameScreen2.pathIds, GameScreen2.pathPoints);
    }

}
