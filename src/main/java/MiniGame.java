import javax.microedition.lcdui.Graphics;

public final class MiniGame {
    // piece a0 stays where it is: not a track piece
    static boolean isMatched(int a0) { return a0 >= 0 && !GameScreen2.units[a0].isMobile(); }
    static void updateCards() { }
    // cheat 1131 (GameScreen2): the points to collect are in, and the level is won as by the last hit
    static void refresh() { GameScreen2.collected = GameScreen2.targetScore; }
    static void checkWin() {
        if (GameScreen2.collected >= GameScreen2.targetScore && !GameScreen2.gameOver) {
            GameScreen2.gameOver = true;
            GameScreen2.playSound(8, 1);
            updateDifficulty();
            onLevelEnd();
        }
    }
   public static void updateDifficulty() {
      GameScreen2.score = (GameScreen2.timeLimit - GameScreen2.elapsed) * 500 / GameScreen2.timeLimit - GameScreen2.misses * 10;
      if (GameScreen2.score < 0) {
         GameScreen2.score = 0;
      }

      GameScreen2.lastElapsed = GameScreen2.elapsed;
      GameScreen2.ratingThreshold = 70;
      if (GameScreen2.score >= 200) {
         GameScreen2.rating = 3;
      } else if (GameScreen2.score >= 140) {
         GameScreen2.rating = 2;
      } else if (GameScreen2.score >= 70) {
         GameScreen2.rating = 1;
      } else {
         GameScreen2.rating = 0;
      }

      GameScreen2.lastRating = GameScreen2.rating;
      PauseMenu.applyRating(GameScreen2.rating);
   }

   public static void runPhase(int phase) {
      // MiniGame and GameLogic draw on `graphics`: this frame's drawGraphics
      GameScreen2.graphics = GameScreen2.drawGraphics;
      switch (phase) {
         case 0: { // phase 0: initialisation
            GameLogic.loadHoles(GameScreen2.levelPick);
            GameScreen2.needsRedraw = false;
            GameScreen2.gameOver = false;
            GameScreen2.pointerHeld = false;
            LevelLoader.resetLevelState();
            LevelLoader.restoreLayer(13);
            GameScreen2.tickCount = 0;
            GameScreen2.quitRequested = false;
            WorldMap.resetView();
            if (GameScreen2.layerCount > 0) {
               GameScreen2.originX = GameScreen2.layers[0].getX(0);
               GameScreen2.originY = GameScreen2.layers[0].getY(0);
               Renderer.initRenderer(GameConstants.WIDTH, GameConstants.HEIGHT, GameScreen2.originX, GameScreen2.originY);

               for(int layer = 0; layer < GameScreen2.layerCount; ++layer) {
                  if (null != GameScreen2.layerInfo[layer] && GameScreen2.layerFlags != null && GameScreen2.layerFlags[layer] != null && GameScreen2.layerData[layer] != null) {
                     Renderer.prepareLayer(layer, GameScreen2.layerFlags[layer], GameScreen2.layerInfo[layer], GameScreen2.layerData[layer], GameScreen2.layers[layer]);
                  }
               }

               GameScreen2.baseX = Renderer.layerRects[0][5];
               GameScreen2.baseY = Renderer.layerRects[0][6];
            } else {
               Renderer.createBuffer(GameScreen2.screenWidth, GameScreen2.screenHeight);
               Renderer.fillBuffer(0, 30, GameScreen2.screenWidth, GameScreen2.screenHeight, 16777215);
               GameScreen2.layerCount = 1;
            }

            if (GameScreen2.staticSprites != null && GameScreen2.staticCount > 0) {
               GameLogic.sortByFirstColumn(GameScreen2.staticSprites, GameScreen2.staticCount);
            }

            if (GameScreen2.dynamicSprites != null && GameScreen2.dynamicCount > 0) {
               GameLogic.sortByFirstColumn(GameScreen2.dynamicSprites, GameScreen2.dynamicCount);
            }

            GameScreen2.moleSprites = new Sprite[GameScreen2.staticCount + GameScreen2.dynamicCount];
            int spriteIndex = 0;

            Sprite tmp;
            for(int i = 0; i < GameScreen2.staticCount; ++i) {
               (tmp = new Sprite()).setup(GameScreen2.staticSprites[i][0], GameScreen2.staticSprites[i][1], 3, GameScreen2.staticSprites[i][3]);
               tmp.refresh();
               GameScreen2.moleSprites[spriteIndex++] = tmp;
            }

            int dynamicOffset = 0;

            for(int i = 0; i < GameScreen2.dynamicCount; ++i) {
               (tmp = new Sprite()).setup(GameScreen2.dynamicSprites[i][0], GameScreen2.dynamicSprites[i][1], 4, GameScreen2.dynamicSprites[i][3]);
               tmp.refresh();
               GameScreen2.moleSprites[spriteIndex + dynamicOffset] = tmp;
               if (i % 2 == 0) {
                  dynamicOffset += 2;
               } else {
                  dynamicOffset -= 3;
               }

               ++spriteIndex;
            }

            if (GameScreen2.timeLimit <= 0) {
               GameScreen2.timeLimit = 1;
            }

            GameScreen2.collected = 0;
            GameScreen2.elapsed = 0;
            GameScreen2.hitPending = false;
            GameLogic.clearEnemyArrays();
            GameScreen2.pendingSprite = -1;
            GameScreen2.isSequencing = false;
            GameScreen2.spawnKind = -1;
            GameScreen2.waitTimer = 0;
            GameScreen2.seqIndex = 0;
            GameScreen2.seqCount = 0;
            GameScreen2.currentIndex = -1;
            GameScreen2.previousIndex = -1;
            GameScreen2.waitMode = 0;
            GameScreen2.cooldown = 0;
            GameScreen2.needsSpawn = false;
            GameScreen2.idleTime = 0;
            Renderer.updatePosition(0, 0, 0);
            GameScreen2.cursors = new Renderer[5];

            for(int i = 0; i < 5; ++i) {
               GameScreen2.cursors[i] = new Renderer(GameScreen2.sprites[4], 0, 0);
               GameScreen2.cursors[i].setAnimation(-1, -1);
            }

            GameScreen2.showBar = false;
            GameScreen2.phaseStep = 0;
            GameScreen2.scrollY = GameScreen2.startY;
            GameScreen2.holdTime = 0;
            GameLogic.drawCursor();
            GameLogic.drawEnemies();
            int firstVisit = 0;
            if (!GameScreen2.inGame && !GameScreen2.isDemo && !GameScreen2.visited[GameScreen2.cellX][GameScreen2.cellY]) {
               firstVisit = 1;
            }

            if (GameScreen2.levelPick == 1 && firstVisit != 0 || GameScreen2.isDemo) {
               GameScreen2.pendingResource = LevelLoader.getSavedCell(9, 27, 11);
               GameScreen2.phase = 6;
               GameScreen2.resourceStep = 1;
            } else {
               GameScreen2.phase = 0;
               if (firstVisit != 0) {
                  GameScreen2.visited[GameScreen2.cellX][GameScreen2.cellY] = true;
                  GameScreen2.needsRedraw = true;
               }
            }

            if (GameScreen2.useAltMenu) {
               GameScreen2.playSound(7, 1);
            } else {
               GameScreen2.playSound(6, 1);
            }

            GameScreen2.justUnlocked = false;
            break;
         }
         case 1: { // phase 1: per-frame update
            if (GameScreen2.musicEnabled && !GameScreen2.quitRequested && !GameScreen2.gameOver && GameScreen2.phase != 10 && !GameSaveManager.checkStateSafely()) {
               GameScreen2.playSound(6, 1);
            }

            int key = -1;
            if (!LevelScreen.isFrameHeld()) {
               key = GameScreen2.getPressedKey();
            }

            GameScreen2.inputAction = -1;
            switch (key) {
               case 1:
               case 8:
                  if (GameScreen2.phase == 10 && GameScreen2.endTimer <= 0) {
                     GameScreen2.menuChoice = GameRender.nextIndexWrapped((byte) GameScreen2.menuChoice, (byte)1, (byte)2, false);
                  } else if (GameScreen2.phase == 1 && !GameScreen2.quitRequested) {
                     GameScreen2.pointerHeld = true;
                     GameScreen2.cursorX = GameScreen2.screenWidth / 2;
                     GameScreen2.cursorY = GameScreen2.screenHeight / 4;
                  }
                  break;
               case 2:
               case 14:
                  if (GameScreen2.phase == 10 && GameScreen2.endTimer <= 0) {
                     GameScreen2.menuChoice = GameRender.nextIndexWrapped((byte) GameScreen2.menuChoice, (byte)1, (byte)2, true);
                  } else if (GameScreen2.phase == 1 && !GameScreen2.quitRequested) {
                     GameScreen2.pointerHeld = true;
                     GameScreen2.cursorX = GameScreen2.screenWidth / 2;
                     GameScreen2.cursorY = 4 * GameScreen2.screenHeight / 5;
                  }
                  break;
               case 3:
               case 10:
                  if (GameScreen2.phase == 1 && !GameScreen2.quitRequested) {
                     GameScreen2.pointerHeld = true;
                     GameScreen2.cursorX = GameScreen2.screenWidth / 6;
                     GameScreen2.cursorY = GameScreen2.screenHeight / 2;
                  }
                  break;
               case 4:
               case 12:
                  if (GameScreen2.phase == 1 && !GameScreen2.quitRequested) {
                     GameScreen2.pointerHeld = true;
                     GameScreen2.cursorX = 4 * GameScreen2.screenWidth / 5;
                     GameScreen2.cursorY = GameScreen2.screenHeight / 2;
                  }
                  break;
               case 5:
               case 11:
                  if (GameScreen2.phase == 1 && !GameScreen2.quitRequested) {
                     GameScreen2.pointerHeld = true;
                     GameScreen2.cursorX = GameScreen2.screenWidth / 2;
                     GameScreen2.cursorY = GameScreen2.screenHeight / 2;
                  } else {
                     GameScreen2.inputAction = 2;
                  }
                  break;
               case 7:
                  if (GameScreen2.phase == 1 && !GameScreen2.quitRequested) {
                     GameScreen2.pointerHeld = true;
                     GameScreen2.cursorX = GameScreen2.screenWidth / 5;
                     GameScreen2.cursorY = GameScreen2.screenHeight / 4;
                  }
                  break;
               case 9:
                  if (GameScreen2.phase == 1 && !GameScreen2.quitRequested) {
                     GameScreen2.pointerHeld = true;
                     GameScreen2.cursorX = 4 * GameScreen2.screenWidth / 5;
                     GameScreen2.cursorY = GameScreen2.screenHeight / 4;
                  }
                  break;
               case 13:
                  if (GameScreen2.phase == 1 && !GameScreen2.quitRequested) {
                     GameScreen2.pointerHeld = true;
                     GameScreen2.cursorX = GameScreen2.screenWidth / 8;
                     GameScreen2.cursorY = 4 * GameScreen2.screenHeight / 5;
                  }
                  break;
               case 15:
                  if (GameScreen2.phase == 1 && !GameScreen2.quitRequested) {
                     GameScreen2.pointerHeld = true;
                     GameScreen2.cursorX = 4 * GameScreen2.screenWidth / 5;
                     GameScreen2.cursorY = 4 * GameScreen2.screenHeight / 5;
                  }
                  break;
               case 18:
                  if (GameScreen2.phase == 10 && !GameScreen2.gameOver) {
                     GameScreen2.inputAction = 2;
                  } else {
                     GameScreen2.inputAction = 0;
                  }
                  break;
               default:
                  break;
            }

            if (GameScreen2.quitRequested) {
               PauseMenu.updateState();
               return;
            }

            int delta = GameScreen2.deltaTime;
            if (GameScreen2.bonusActive) {
               if (GameScreen2.bonusTimer > 0) {
                  GameScreen2.bonusTimer -= delta;
                  GameScreen2.viewOffsetX = GameScreen2.randomRange(-3, 4);
                  GameScreen2.viewOffsetY = GameScreen2.randomRange(-2, 3);
               } else {
                  WorldMap.resetView();
               }
            }

            switch (GameScreen2.phase) {
               case 0: // opening scroll
                  if (GameScreen2.holdTime >= 1000) {
                     if (GameScreen2.phaseStep == 1) {
                        GameScreen2.phase = 1;
                     } else {
                        GameScreen2.phaseStep = 1;
                        GameScreen2.scrollY = GameScreen2.startY;
                        GameScreen2.holdTime = 0;
                     }
                  } else if (GameScreen2.scrollY <= GameScreen2.targetY) {
                     GameScreen2.holdTime += GameScreen2.deltaTime;
                  } else {
                     GameScreen2.scrollY += -300 * GameScreen2.deltaTime / 1000;
                     if (GameScreen2.scrollY < GameScreen2.targetY) {
                        GameScreen2.scrollY = GameScreen2.targetY;
                     }
                  }
                  GameLogic.handleTouch();
                  GameLogic.updateEnemies();
                  break;
               case 1: {
                  GameScreen2.updateElementAnimation(9, 2);
                  if (GameScreen2.moleSprites != null) {
                     for(int i = 0; i < GameScreen2.moleSprites.length; ++i) {
                        if (GameScreen2.moleSprites[i] != null) {
                           GameScreen2.moleSprites[i].advance(GameScreen2.deltaTime);
                        }
                     }
                  }

                  for(int i = 0; i < 5; ++i) {
                     if (GameScreen2.cursors[i].target != -1) {
                        GameScreen2.cursors[i].update(GameScreen2.deltaTime);
                     }
                  }

                  int cycleTime = GameScreen2.elapsed % GameScreen2.timeLimit;
                  if (GameScreen2.isSequencing) {
                     if (GameScreen2.waitTimer > 0) {
                        GameScreen2.waitTimer -= GameScreen2.deltaTime;
                     }

                     boolean allIdle = true;

                     for(int j = GameScreen2.seqIndex; j < GameScreen2.seqCount; ++j) {
                        if (GameScreen2.moleSprites[GameScreen2.order[j]].state != 0) {
                           allIdle = false;
                           break;
                        }
                     }

                     boolean timerDone = GameScreen2.waitTimer <= 0;
                     if (allIdle && timerDone) {
                        if (GameScreen2.seqIndex >= GameScreen2.seqCount) {
                           if (GameScreen2.moleSprites[GameScreen2.pendingSprite].state == 0) {
                              GameScreen2.isSequencing = false;
                              GameScreen2.spawnKind = -1;
                           }
                        } else {
                           int index = GameScreen2.order[GameScreen2.seqIndex];
                           Sprite sprite = GameScreen2.moleSprites[index];
                           int value = GameScreen2.pattern[GameScreen2.seqIndex];
                           sprite.values[2] = value;
                           GameScreen2.moleSprites[index].apply();
                           ++GameScreen2.seqIndex;
                           GameScreen2.pendingSprite = index;
                           GameScreen2.waitTimer = GameScreen2.waitDelay;
                        }
                     }
                  } else {
                     // pick the first spawn entry whose time window is open and whose chance roll succeeds
                     int sel = -1;

                     for(int i = 0; i < GameScreen2.spawnTotal; ++i) {
                        boolean inWindow = cycleTime >= GameScreen2.spawnWindowStart[i] && cycleTime < GameScreen2.windowEnd[i] && (GameScreen2.spawnLimits[i] < 0 || GameScreen2.spawnCounts[i] < GameScreen2.spawnLimits[i]);
                        int rand = GameScreen2.randomRange(0, 10000);
                        if (inWindow && rand < GameScreen2.spawnChance[i]) {
                           sel = i;
                           break;
                        }
                     }

                     if (sel >= 0) {
                        int useStatic = 0;
                        int kind = GameScreen2.kinds[sel];
                        int mode = GameScreen2.spawnMode[sel];
                        int[] seq = null;
                        int a;
                        if (kind == 0) {
                           seq = new int[2];
                           if (GameScreen2.randomRange(0, 200) < 100) {
                              seq[0] = 0;
                              seq[1] = 1;
                           } else {
                              seq[0] = 1;
                              seq[1] = 0;
                           }
                        } else if (kind == 1) {
                           seq = new int[3];
                           seq[0] = 0;
                           seq[1] = seq[2] = 0;
                           a = GameScreen2.randomRange(0, 300);
                           if (a < 100) {
                              seq[1] = 1;
                           } else if (a < 200) {
                              seq[2] = 1;
                           }
                        } else if (kind == 2) {
                           seq = new int[4];
                           seq[0] = seq[1] = seq[2] = seq[3] = 0;
                           a = GameScreen2.randomRange(0, 100);
                           if (a < 30) {
                              seq[1] = 1;
                           } else if (a < 60) {
                              seq[2] = 1;
                           } else if (a < 90) {
                              seq[3] = 1;
                           }
                        } else if (kind == 3) {
                           seq = new int[5];
                           seq[0] = seq[1] = seq[2] = seq[3] = seq[4] = 0;
                           a = GameScreen2.randomRange(0, 100);
                           if (a < 10) {
                              seq[1] = 1;
                           } else if (a < 20) {
                              seq[2] = 1;
                           } else if (a < 30) {
                              seq[3] = 1;
                           } else if (a < 40) {
                              seq[4] = 1;
                           } else if (a < 50) {
                              seq[1] = seq[3] = 1;
                           } else if (a < 60) {
                              seq[2] = seq[4] = 1;
                           } else if (a < 70) {
                              seq[1] = seq[2] = 1;
                           } else if (a < 80) {
                              seq[2] = seq[3] = 1;
                           } else if (a < 90) {
                              seq[3] = seq[4] = 1;
                           }
                        }

                        GameScreen2.pattern = seq;
                        int created;
                        if (seq == null) {
                           created = 0;
                        } else {
                           GameScreen2.seqCount = GameScreen2.pattern.length;
                           GameScreen2.spawnKind = kind;
                           if (GameScreen2.dynamicCount >= GameScreen2.seqCount && GameScreen2.staticCount >= GameScreen2.seqCount) {
                              useStatic = GameScreen2.currentIndex >= GameScreen2.staticCount ? 1 : 0;
                           } else if (GameScreen2.staticCount >= GameScreen2.seqCount) {
                              useStatic = 1;
                           }

                           int count = GameScreen2.seqCount;
                           int[] order = new int[count];
                           int rangeSize;
                           int rangeStart;
                           if (useStatic != 0) {
                              rangeSize = GameScreen2.staticCount;
                              rangeStart = 0;
                           } else {
                              rangeSize = GameScreen2.dynamicCount;
                              rangeStart = GameScreen2.staticCount;
                           }

                           if (mode == 0) {
                              int span = rangeSize - count + 1;
                              if (span < 0) {
                                 span = 1;
                              }

                              int pos = GameScreen2.randomRange(0, span);

                              for(int i = 0; i < count; ++i) {
                                 order[i] = pos + rangeStart;
                                 ++pos;
                              }
                           } else if (mode == 1) {
                              int pos = GameScreen2.randomRange(count - 1, rangeSize);

                              for(int i = 0; i < count; ++i) {
                                 order[i] = pos + rangeStart;
                                 --pos;
                              }
                           }

                           GameScreen2.order = order;
                           created = 1;
                        }

                        if (created != 0) {
                           GameScreen2.seqIndex = 0;
                           GameScreen2.waitTimer = GameScreen2.waitDelay;
                           ++GameScreen2.spawnCounts[sel];
                           GameScreen2.isSequencing = true;
                        } else {
                           GameScreen2.spawnKind = -1;
                           GameScreen2.seqCount = 0;
                        }
                     }
                  }

                  GameScreen2.updatePhase(GameScreen2.elapsed % GameScreen2.timeLimit);
                  if (GameScreen2.needsSpawn && GameScreen2.cooldown <= 0) {
                     GameScreen2.idleTime = 0;
                     if (GameScreen2.spawnKind != 3 && GameScreen2.spawnKind != 4) {
                        int found = 0;
                        int[] buf = new int[GameScreen2.moleSprites.length];

                        for(int i = 0; i < GameScreen2.moleSprites.length; ++i) {
                           if (GameLogic.isSlotFree(i, true)) {
                              buf[found++] = i;
                           }
                        }

                        if (found <= 0) {
                           for(int i = 0; i < GameScreen2.moleSprites.length; ++i) {
                              if (GameLogic.isSlotFree(i, false)) {
                                 buf[found++] = i;
                              }
                           }
                        }

                        int spawned;
                        if (found > 0) {
                           int index = buf[GameScreen2.randomRange(0, found)];
                           int type;
                           if (GameScreen2.collected == 0) {
                              type = 0;
                           } else {
                              type = 0;
                              if (GameScreen2.randomRange(0, 100) < GameScreen2.chanceOfKind) {
                                 type = 1;
                              }
                           }

                           GameScreen2.moleSprites[index].values[2] = type;
                           GameScreen2.moleSprites[index].apply();
                           GameScreen2.previousIndex = GameScreen2.currentIndex;
                           GameScreen2.currentIndex = index;
                           spawned = 1;
                        } else {
                           spawned = 0;
                        }

                        GameScreen2.needsSpawn = spawned == 0;
                     }
                  } else if (GameScreen2.needsSpawn) {
                     GameScreen2.cooldown -= GameScreen2.deltaTime;
                  } else {
                     GameScreen2.idleTime += GameScreen2.deltaTime;
                     if (GameScreen2.currentIndex < 0) {
                        GameLogic.setCountdown(0);
                     } else if (GameScreen2.waitMode == 0) {
                        if (GameScreen2.moleSprites[GameScreen2.currentIndex].state == 0) {
                           GameScreen2.idleTime = 0;
                           GameLogic.setCountdown(GameScreen2.delayA);
                        }
                     } else if (GameScreen2.waitMode == 1) {
                        if (GameScreen2.moleSprites[GameScreen2.currentIndex].state == 4 || GameScreen2.moleSprites[GameScreen2.currentIndex].state == 3 || GameScreen2.idleTime > 2000 && GameScreen2.moleSprites[GameScreen2.currentIndex].state == 0) {
                           GameScreen2.idleTime = 0;
                           GameLogic.setCountdown(GameScreen2.delayB);
                        }
                     } else if (GameScreen2.waitMode == 2 && (GameScreen2.moleSprites[GameScreen2.currentIndex].state == 2 || GameScreen2.moleSprites[GameScreen2.currentIndex].state == 3 || GameScreen2.moleSprites[GameScreen2.currentIndex].state == 4 || GameScreen2.idleTime > 2000 && GameScreen2.moleSprites[GameScreen2.currentIndex].state == 0)) {
                        GameScreen2.idleTime = 0;
                        GameLogic.setCountdown(GameScreen2.delayC);
                     }
                  }

                  if (GameScreen2.elapsed < GameScreen2.timeLimit) {
                     GameScreen2.elapsed += GameScreen2.deltaTime;
                     if (GameScreen2.elapsed >= GameScreen2.timeLimit) {
                        GameScreen2.elapsed = GameScreen2.timeLimit;
                     }
                  } else {
                     GameScreen2.menuChoice = 1;
                     GameScreen2.gameOver = false;
                     GameScreen2.endTimer = 2000;
                     GameScreen2.phase = 10;
                     GameScreen2.stopSound();
                     GameScreen2.playSound(3, 1);
                  }

                  for(int i = 0; i < 5; ++i) {
                     if (GameScreen2.cursors[i].target != -1 && GameScreen2.cursors[i].isFinished()) {
                        GameScreen2.cursors[i].setAnimation(-1, -1);
                     }
                  }

                  if (GameScreen2.showBar) {
                     GameScreen2.flashY -= GameScreen2.deltaTime * 80 / 1000;
                     if (GameScreen2.flashY <= GameScreen2.cursorY - 25) {
                        GameScreen2.showBar = false;
                     }
                  }

                  if (GameScreen2.hitPending) {
                     GameScreen2.hitPending = false;
                     GameScreen2.moleSprites[GameScreen2.hitIndex].values[0] = 0;
                     Sprite hit;
                     (hit = GameScreen2.moleSprites[GameScreen2.hitIndex]).values[0] = 0;
                     hit.state = 4;
                     hit.animators[0].setAnimation(hit.getAnimFrame(2), 1);
                     if (GameScreen2.elapsed > 0) {
                        int points = 0;
                        if (GameScreen2.moleSprites[GameScreen2.hitIndex].values[2] == 0) {
                           points = GameScreen2.pointsNormal;
                        } else if (GameScreen2.moleSprites[GameScreen2.hitIndex].values[2] == 1) {
                           points = GameScreen2.pointsBonus;
                           GameScreen2.bonusActive = true;
                           GameScreen2.bonusTimer = 400;
                           GameScreen2.viewOffsetX = 0;
                           GameScreen2.viewOffsetY = 0;
                        }

                        GameScreen2.collected += points;
                        if (GameScreen2.collected < 0) {
                           GameScreen2.collected = 0;
                        }

                        if (GameScreen2.collected >= GameScreen2.targetScore) {
                           GameScreen2.gameOver = true;
                           GameScreen2.stopSound();

                           try {
                              Thread.sleep(200L);
                           } catch (Exception e) {
                           }

                           GameScreen2.playSound(8, 1);
                           updateDifficulty();
                           onLevelEnd();
                        }

                        for(int i = 0; i < 5; ++i) {
                           if (GameScreen2.cursors[i].target != -1 && GameScreen2.cursors[i].x > 0 && GameScreen2.cursors[i].y > 0) {
                              int popupX = GameScreen2.cursors[i].x;
                              int popupY = GameScreen2.cursors[i].y + 60;
                              GameScreen2.cursorActive[i] = true;
                              GameScreen2.cursorTimer[i] = 800;
                              if (GameScreen2.popupValue[i] == 0) {
                                 GameScreen2.popupValue[i] = points;
                              }

                              GameScreen2.popupPosX[i] = popupX;
                              GameScreen2.popupPosY[i] = popupY;
                           }
                        }
                     }
                  }

                  GameLogic.handleTouch();
                  GameLogic.updateEnemies();
                  break;
               }
               case 6:
                  if (GameScreen2.pendingResource == -1) {
                     GameScreen2.phase = 0;
                     GameScreen2.resourceStep = 0;
                     if (!GameScreen2.inGame && !GameScreen2.isDemo && !GameScreen2.visited[GameScreen2.cellX][GameScreen2.cellY]) {
                        GameScreen2.visited[GameScreen2.cellX][GameScreen2.cellY] = true;
                        GameScreen2.needsRedraw = true;
                     }
                  } else if (GameScreen2.inputAction == 2) {
                     GameScreen2.playSound(9, 1);
                     if (GameScreen2.resourceStep == 1) {
                        GameScreen2.pendingResource = 3106;
                        LevelLoader.setCell(9, 28, 6, 25);
                        LevelLoader.setCell(9, 28, 7, 0);
                        GameScreen2.resourceStep = 2;
                     } else if (GameScreen2.resourceStep == 2) {
                        GameScreen2.pendingResource = -1;
                     }
                  }

                  if (GameScreen2.pendingResource != -1) {
                     GameScreen2.updateElementAnimation(9, 29);
                  }

                  pollUnits();
                  GameScreen2.updateElementAnimation(9, 28);
                  GameLogic.updateEnemies();
                  break;
               case 7:
                  if (LevelScreen.isFrameHeld()) {
                     LevelScreen.clearFrameLock();
                  }

                  if (GameScreen2.inputAction == 2) {
                     GameScreen2.phase = 10;
                  }
                  break;
               case 8:
                  GameScreen2.phase = 9;
                  GameScreen2.updateElementAnimation(13, 57);
                  GameScreen2.updateElementAnimation(13, 58);
                  GameScreen2.updateElementAnimation(13, 59);
                  break;
               case 9: {
                  boolean timerDone = LevelLoader.advanceTimer();
                  if (GameScreen2.tickCount <= GameScreen2.tileData[13][56][12] && !timerDone) {
                     if (GameScreen2.inputAction == 2) {
                        GameScreen2.tickCount += 10000;
                     }
                  } else {
                     GameScreen2.updateElementAnimation(13, 51);
                     if (GameScreen2.inputAction == 2) {
                        if (GameScreen2.isDemo) {
                           GameScreen2.playSound(9, 1);
                           GameScreen2.exitMode = 2;
                           GameFlow.switchScreen(5, true, true);
                        } else if (GameScreen2.justUnlocked) {
                           GameScreen2.justUnlocked = false;
                           GameScreen2.labelIndex = 1053;
                           GameScreen2.phase = 12;
                        } else {
                           GameScreen2.playSound(9, 1);
                           GameFlow.switchScreen(8, true, true);
                        }
                     }
                  }

                  CellState.updateAnimations(13);
                  break;
               }
               case 10: {
                  if (!GameScreen2.gameOver) {
                     if (GameScreen2.endTimer <= 0) {
                        if (!LevelScreen.isFrameHeld()) {
                           if (GameScreen2.inputAction == 2) {
                              LevelScreen.setFrameLock();
                              GameScreen2.playSound(9, 1);
                           }
                        } else {
                           LevelScreen.tickFrameLock();
                           if (LevelScreen.isFrameFree()) {
                              if (GameScreen2.menuChoice == 1) {
                                 GameFlow.switchScreen(10, true, true);
                              } else if (GameScreen2.menuChoice == 2) {
                                 if (GameScreen2.inGame) {
                                    GameScreen2.exitMode = 4;
                                    GameFlow.switchScreen(5, true, true);
                                 } else if (GameScreen2.isDemo) {
                                    GameScreen2.exitMode = 2;
                                    GameFlow.switchScreen(5, true, true);
                                 } else {
                                    PauseMenu.updateUnlocks(false);
                                    GameFlow.switchScreen(8, true, true);
                                 }
                              }

                              LevelScreen.clearFrameLock();
                           }
                        }
                     } else {
                        GameScreen2.endTimer -= GameScreen2.deltaTime;
                     }
                  } else if (GameScreen2.inGame) {
                     if (GameSaveManager.hasReachedLevel()) {
                        if (GameScreen2.inputAction == 2) {
                           GameScreen2.playSound(9, 1);
                           if (GameScreen2.levelPick != 10) {
                              int group = GameScreen2.stageIndex;
                              if (GameScreen2.levelPick > GameScreen2.slotScores[group] && GameScreen2.score <= GameScreen2.ratingThreshold) {
                                 GameScreen2.phase = 13;
                                 break;
                              }
                           }

                           GameScreen2.exitMode = 4;
                           GameFlow.switchScreen(5, true, true);
                        }
                     } else if (GameScreen2.inputAction == 2) {
                        GameScreen2.tickCount += 10000;
                     }
                  } else {
                     GameScreen2.updateElementAnimation(13, 57);
                     GameScreen2.updateElementAnimation(13, 58);
                     GameScreen2.updateElementAnimation(13, 59);
                     short passMark = GameScreen2.tileData[13][53][12];
                     if (GameScreen2.tickCount > passMark + 10) {
                        GameScreen2.idleTimer = -50;
                        LevelLoader.endCountdown();
                        GameScreen2.phase = 9;
                        GameScreen2.tickCount = 0;
                     }
                  }
                  break;
               }
               case 12:
                  GameSaveManager.resumeGame();
                  break;
               case 13:
                  if (GameScreen2.inputAction == 2) {
                     GameScreen2.playSound(9, 1);
                     GameScreen2.exitMode = 4;
                     GameFlow.switchScreen(5, true, true);
                  }
                  break;
               default:
                  break;
            }

            if (GameScreen2.needsRedraw) {
               GameScreen2.needsRedraw = false;
               if (!GameScreen2.isDemo) {
                  if (GameScreen2.inGame) {
                     LevelLoader.saveRecord(1);
                  } else {
                     LevelLoader.saveRecord(0);
                  }
               }
            }
            break;
         }
         case 2: { // phase 2: drawing
            WorldMap.applyViewOffset();
            GameLogic.drawCursor();
            WorldMap.resetTranslation();
            if (GameScreen2.phase < 7) {
               WorldMap.applyViewOffset();
               GameLogic.drawEnemies();
               if (GameScreen2.phase == 1 && !GameScreen2.quitRequested) {
                  if (GameScreen2.moleSprites != null) {
                     for(int i = 0; i < GameScreen2.moleSprites.length; ++i) {
                        if (GameScreen2.moleSprites[i] != null && GameScreen2.moleSprites[i].state != 0 && GameScreen2.moleSprites[i].kind == 3) {
                           int[] bounds = GameScreen2.moleSprites[i].getBounds();
                           // grow the returned bounds by one pixel on every side
                           bounds[0]--;
                           bounds[1]--;
                           bounds[2]++;
                           bounds[3]++;
                           if (bounds != null) {
                              GameScreen2.moleSprites[i].hide();
                              int x = bounds[0];
                              int y = bounds[1];
                              int width = bounds[2] - bounds[0];
                              int height = bounds[3] - bounds[1];
                              GameScreen2.setClip(GameScreen2.graphics, x, y, width, height);

                              for(int j = 0; j < GameScreen2.hazards.length; ++j) {
                                 int[] hb;
                                 if (GameScreen2.hazards[j] != null && GameScreen2.hazards[j].kind == 1 && (hb = GameScreen2.hazards[j].getHitBox()) != null && LevelLoader.intersects(hb, bounds)) {
                                    GameScreen2.hazards[j].hide();
                                 }
                              }

                              int screenWidth = GameScreen2.screenWidth;
                              int screenHeight = GameScreen2.screenHeight;
                              GameScreen2.setClip(GameScreen2.graphics, 0, 0, screenWidth, screenHeight);
                           }
                        }
                     }

                     for(int i = 0; i < GameScreen2.moleSprites.length; ++i) {
                        if (GameScreen2.moleSprites[i] != null && GameScreen2.moleSprites[i].state != 0 && GameScreen2.moleSprites[i].kind == 4) {
                           int[] bounds = GameScreen2.moleSprites[i].getBounds();
                           bounds[0]--;
                           bounds[1]--;
                           bounds[2]++;
                           bounds[3]++;
                           if (bounds != null) {
                              GameScreen2.moleSprites[i].hide();
                              int x = bounds[0];
                              int y = bounds[1];
                              int width = bounds[2] - bounds[0];
                              int height = bounds[3] - bounds[1];
                              GameScreen2.setClip(GameScreen2.graphics, x, y, width, height);
                              int prevBottom = 0;
                              boolean first = true;
                              boolean lastWall = true;

                              for(int j = 0; j < GameScreen2.hazards.length; ++j) {
                                 if (GameScreen2.hazards[j] != null && GameScreen2.hazards[j].kind == 2) {
                                    int[] hb;
                                    if ((hb = GameScreen2.hazards[j].getHitBox()) != null && LevelLoader.intersects(hb, bounds)) {
                                       if (first && prevBottom - hb[1] < 1 && !lastWall) {
                                          first = false;
                                       }

                                       if (lastWall) {
                                          lastWall = false;
                                       }

                                       if (i < 6 || i > 5 && !first) {
                                          GameScreen2.hazards[j].hide();
                                       }
                                    }

                                    prevBottom = hb[3];
                                 }
                              }

                              int screenWidth = GameScreen2.screenWidth;
                              int screenHeight = GameScreen2.screenHeight;
                              GameScreen2.setClip(GameScreen2.graphics, 0, 0, screenWidth, screenHeight);
                           }
                        }
                     }
                  }

                  for(int i = 0; i < 5; ++i) {
                     if (GameScreen2.cursors[i].target != -1) {
                        GameScreen2.cursors[i].draw();
                     }
                  }
               }

               WorldMap.resetTranslation();
               if (GameScreen2.showBar) {
                  GameScreen2.mainFont.drawString(GameScreen2.graphics, GameScreen2.getText(3116), GameScreen2.cursorX, GameScreen2.flashY, 3);
               }

               for(int i = 0; i < 5; ++i) {
                  if (GameScreen2.cursors[i].target != -1 && GameScreen2.phase == 1 && !GameScreen2.quitRequested && GameScreen2.cursorActive[i]) {
                     if (GameScreen2.popupValue[i] > 0) {
                        GameScreen2.mainFont.drawString(GameScreen2.graphics, "+1", GameScreen2.popupPosX[i], GameScreen2.popupPosY[i], 0);
                     } else {
                        GameScreen2.mainFont.drawString(GameScreen2.graphics, "-1", GameScreen2.popupPosX[i], GameScreen2.popupPosY[i], 0);
                     }
                  }
               }
            }

            if (GameScreen2.quitRequested) {
               if (GameScreen2.screenMode != 4) {
                  Renderer.drawImage(GameScreen2.graphics, 0, 0, 0);
               }

               PauseMenu.drawMenu();
               return;
            }

            switch (GameScreen2.phase) {
               case 0: {
                  String msg = GameScreen2.phaseStep == 0 ? GameScreen2.getText(99) : GameScreen2.getText(101);
                  GameScreen2.mainFont.drawString(GameScreen2.graphics, msg, GameScreen2.startX, GameScreen2.scrollY, 3);
                  GameLogic.drawHud();
                  break;
               }
               case 1:
                  GameLogic.drawHud();
                  break;
               case 6:
                  if (GameScreen2.pendingResource != -1) {
                     int group = GameScreen2.pendingResource / 1024;
                     String text;
                     if ((text = GameLoop.getString(GameScreen2.pendingResource % 1024, group)) != null) {
                        CellState.showCell(9, 26);
                        GameScreen2.drawText(GameScreen2.graphics, text, 9, 27);
                        if (GameScreen2.resourceStep == 1) {
                           LevelLoader.setCell(9, 28, 6, 25);
                           CellState.showCell(9, 28);
                        } else if (GameScreen2.resourceStep == 2) {
                           LevelLoader.setCell(9, 28, 6, 25);
                           CellState.showCell(9, 28);
                        }

                        CellState.showCell(9, 29);
                     }
                  }

                  GameLogic.drawHud();
                  break;
               case 7:
                  Renderer.drawImage(GameScreen2.graphics, 0, 0, 0);
                  GameScreen2.drawElement(GameScreen2.graphics, 13, 67);
                  GameScreen2.drawText(GameScreen2.graphics, GameScreen2.getText(3115), 13, 68);
                  GameScreen2.updateElementAnimation(13, 69);
                  GameScreen2.drawElement(GameScreen2.graphics, 13, 69);
                  break;
               case 8:
                  Renderer.drawImage(GameScreen2.graphics, 0, 0, 0);
                  CellState.showCell(13, 60);
                  CellState.showCell(13, 61);
                  CellState.showCell(13, 62);
                  LevelLoader.spawnWaves(new int[]{57, 58, 59});
                  break;
               case 9: {
                  Renderer.drawImage(GameScreen2.graphics, 0, 0, 0);
                  GameScreen2.graphics.setColor(15608356);
                  int width = GameConstants.WIDTH;
                  int height = GameConstants.HEIGHT;
                  GameScreen2.fillRect(GameScreen2.graphics, 0, 0, width, height);
                  CellState.showCell(13, 51);
                  CellState.showCell(13, 52);
                  CellState.repaintCell(13, 48);
                  CellState.repaintCell(13, 53);
                  String e2 = new StringBuffer().append(LevelLoader.formatTime(GameScreen2.lastElapsed)).append("/").append(LevelLoader.formatTime(GameScreen2.timeLimit)).toString();
                  GameScreen2.drawText(GameScreen2.graphics, e2, 13, 54);
                  CellState.repaintCell(13, 55);
                  e2 = Integer.toString(GameScreen2.misses);
                  GameScreen2.drawText(GameScreen2.graphics, e2, 13, 56);
                  CellState.repaintCell(13, 63);
                  e2 = Integer.toString(GameScreen2.score);
                  GameScreen2.drawText(GameScreen2.graphics, e2, 13, 64);
                  if (GameScreen2.tickCount % 20 > 10) {
                     CellState.repaintCell(13, 70);
                  }

                  drawResults();
                  break;
               }
               case 10:
                  drawResults();
                  break;
               case 12:
                  GameSaveManager.drawHud(GameScreen2.graphics);
                  break;
               case 13:
                  GameScreen2.drawElement(GameScreen2.graphics, 7, 28);
                  GameScreen2.drawText(GameScreen2.graphics, GameScreen2.replaceToken(GameScreen2.getText(1062), "XXX", "70"), 7, 27, 0, 50);
                  if ((GameScreen2.flagBits & 512) != 0) {
                     CellState.repaintCell(16, 69);
                  }
                  break;
               default:
                  break;
            }
            break;
         }
         case 3: // phase 3: release level data
            LevelLoader.refreshLayers();
            GameScreen2.gfxCache = null;
            GameScreen2.staticSprites = null;
            GameScreen2.staticCount = 0;
            GameScreen2.dynamicSprites = null;
            GameScreen2.dynamicCount = 0;
            GameScreen2.moleSprites = null;
            GameScreen2.cursors = null;
            GameScreen2.hazards = null;
            GameScreen2.spawnWindowStart = null;
            GameScreen2.windowEnd = null;
            GameScreen2.spawnCounts = null;
            GameScreen2.spawnLimits = null;
            GameScreen2.spawnChance = null;
            GameScreen2.kinds = null;
            GameScreen2.spawnFlags = null;
            GameScreen2.spawnMode = null;
            GameScreen2.pendingResource = -1;
            GameScreen2.misses = 0;
            GameScreen2.stopSound();
            break;
         default:
            break;
      }

   }

   public static void clearSelection() {
      GameScreen2.cursorRenderer.setAnimation(0, -1);
   }

   public static void refreshCanvas() {
      Renderer.surfaces[0][0].getGraphics();
   }

   public static void selectStage(int stage) {
      GameScreen2.gameMode = 1;
      GameScreen2.stageRow = stage;
      if (stage >= 0 && GameScreen2.stageRow < GameScreen2.stageTable.length) {
         GameScreen2.levelIndex = GameScreen2.stageTable[GameScreen2.stageRow][0];
      }

   }

   private static void drawResults() {
      if (!GameScreen2.gameOver) {
         if (GameScreen2.endTimer <= 0) {
            CellState.showCell(12, 0);
            CellState.repaintCell(12, 4);
            CellState.repaintCell(12, 3);
            GameScreen2.drawElement(GameScreen2.graphics, 12, 1, LevelScreen.canShowHint(GameScreen2.menuChoice == 1));
            GameScreen2.drawElement(GameScreen2.graphics, 12, 2, LevelScreen.canShowHint(GameScreen2.menuChoice == 2));
            GameScreen2.drawText(GameScreen2.graphics, GameScreen2.getText(4), 2, 4);
            GameScreen2.drawText(GameScreen2.graphics, GameScreen2.getText(5), 2, 5);
            GameRender.drawHudButton();
            return;
         }

         CellState.showCell(9, 7);
         return;
      }

      if (GameScreen2.inGame) {
         CellState.showCell(16, 38);
         if (GameScreen2.highlightRow >= 0) {
            CellState.showCell(16, GameScreen2.highlightRow);
         }

         CellState.showCell(16, 39);
         CellState.repaintCell(16, 40);
         CellState.repaintCell(16, 47);
         CellState.repaintCell(16, 54);
         CellState.showCell(16, 61);
         CellState.showCell(16, 62);
         int slot = GameScreen2.activeIndex;

         for(int i = 0; i < GameScreen2.slotCounts[slot]; ++i) {
            GameScreen2.drawText(GameScreen2.graphics, Integer.toString(i + 1), 16, i + 41);
            GameScreen2.drawText(GameScreen2.graphics, LevelLoader.formatTime(GameScreen2.recordLevels[slot][i]), 16, i + 55);
            GameScreen2.drawText(GameScreen2.graphics, Integer.toString(GameScreen2.recordCodes[slot][i]), 16, i + 63);
            GameScreen2.drawText(GameScreen2.graphics, Integer.toString(GameScreen2.recordScores[slot][i]), 16, i + 48);
         }

         if ((GameScreen2.flagBits & 512) != 0) {
            CellState.repaintCell(16, 69);
         }

         ++GameScreen2.tickCount;
         return;
      }

      if (GameScreen2.phase != 10) {
         LevelLoader.spawnWaves(new int[]{57, 58, 59});
      }

      ++GameScreen2.tickCount;
   }

   public static void setScreen(int screen) {
      GameScreen2.gameMode = screen;
      if (screen == 4) {
         GameScreen2.menuChoice = 1;
      }

   }

   public static int placeUnit(int start, int startFlags, int goal, int[] outIndices, int[][] outFlags) {
      int hops = 0;
      GameScreen2.reachedTarget = false;
      if (start >= 0 && start < GameScreen2.units.length && goal >= 0 && goal < GameScreen2.units.length) {
         boolean[] visited = new boolean[GameScreen2.units.length];
         int current = start;
         int flags = startFlags;
         boolean ok = true;
         int link;
         if ((link = GameScreen2.units[start].findLink(startFlags)) != 0) {
            if (outIndices != null && outFlags != null) {
               outIndices[0] = start;
               outFlags[0][0] = startFlags;
               outFlags[0][1] = link;
               ++hops;
            }

            flags = mirrorFlags(link);
            if (start == goal) {
               GameScreen2.reachedTarget = true;
               ok = true;
            }
         } else {
            ok = false;
         }

         int lastHops = hops - 1;

         // follow linked neighbours until the goal is reached or no new link is found
         while(current != goal && ok && lastHops < hops) {
            lastHops = hops;

            for(int i = 0; i < GameScreen2.units.length; ++i) {
               if (i != current && !visited[i]) {
                  Sprite from = GameScreen2.units[current];
                  Sprite to = GameScreen2.units[i];
                  int incoming = 0;
                  if (to != null && to.isVisible()) {
                     if (Sprite.overlaps(from.x, from.y - 30, to.x, to.y)) {
                        incoming = 16777216;
                     } else if (Sprite.overlaps(from.x, from.y + 30, to.x, to.y)) {
                        incoming = 33554432;
                     } else if (Sprite.overlaps(from.x - 30, from.y, to.x, to.y)) {
                        incoming = 67108864;
                     } else if (Sprite.overlaps(from.x + 30, from.y, to.x, to.y)) {
                        incoming = 134217728;
                     }
                  }

                  int nextLink;
                  if (incoming == mirrorFlags(flags) && GameScreen2.units[i].connected && (nextLink = GameScreen2.units[i].findLink(flags)) != 0) {
                     if (outIndices != null && outFlags != null) {
                        outIndices[hops] = i;
                        outFlags[hops][0] = flags;
                        outFlags[hops][1] = nextLink;
                        ++hops;
                     }

                     flags = mirrorFlags(nextLink);
                     current = i;
                     visited[i] = true;
                     if (i == goal) {
                        GameScreen2.reachedTarget = true;
                        ok = true;
                        break;
                     }
                  }
               }
            }
         }
      }

      return hops;
   }

   public static void sortByHeight() {
      int i;
      for(i = 0; i < 4; ++i) {
         GameScreen2.drawOrder[i] = i;
      }

      for(i = 0; i < 4; ++i) {
         for(int j = i + 1; j < 4; ++j) {
            int a = GameScreen2.drawOrder[i];
            int b = GameScreen2.drawOrder[j];
            if (GameScreen2.trackSprites[a].y > GameScreen2.trackSprites[b].y) {
               int tmp = GameScreen2.drawOrder[i];
               GameScreen2.drawOrder[i] = b;
               GameScreen2.drawOrder[j] = tmp;
            }
         }
      }

   }

   public static boolean containsTile(int v) {
      boolean found = false;

      for (int j = getWindowStart(); j >= 0 && j <= GameScreen2.pathIndex && j < GameScreen2.path.length; j++) {
         if (GameScreen2.path[j] == v) {
            found = true;
            break;
         }
      }

      return found;
   }

   public static void onLevelEnd() {
      if (GameScreen2.inGame) {
         if (GameScreen2.levelPick == 10 || GameScreen2.score > GameScreen2.ratingThreshold) {
            GameFlow.advanceLevel(GameScreen2.stageIndex, GameScreen2.activeIndex);
         }

         LevelLoader.restoreLayer(16);
         int slot = GameScreen2.activeIndex;
         int time = GameScreen2.elapsed;
         int misses = GameScreen2.misses;
         int score = GameScreen2.score;
         int insertAt = -1;
         if (GameScreen2.slotCounts[slot] > 0) {
            for(int i = 0; i < GameScreen2.slotCounts[slot]; ++i) {
               if (GameScreen2.recordScores[slot][i] < score) {
                  insertAt = i;
                  break;
               }
            }

            if (insertAt < 0) {
               insertAt = GameScreen2.slotCounts[slot];
            }
         } else {
            insertAt = 0;
         }

         if (insertAt >= 0 && insertAt <= 5) {
            for(int i = 5; i > insertAt; --i) {
               GameScreen2.recordLevels[slot][i] = GameScreen2.recordLevels[slot][i - 1];
               GameScreen2.recordCodes[slot][i] = GameScreen2.recordCodes[slot][i - 1];
               GameScreen2.recordScores[slot][i] = GameScreen2.recordScores[slot][i - 1];
            }

            GameScreen2.recordLevels[slot][insertAt] = time;
            GameScreen2.recordCodes[slot][insertAt] = misses;
            GameScreen2.recordScores[slot][insertAt] = score;
            if (GameScreen2.slotCounts[slot] < 6) {
               ++GameScreen2.slotCounts[slot];
            }
         }

         GameScreen2.highlightRow = -1;
         if (insertAt >= 0 && insertAt < 6) {
            GameScreen2.highlightRow = insertAt + 70;
            CellState.cycleState(16, insertAt + 41, 5);
            CellState.cycleState(16, insertAt + 55, 5);
            CellState.cycleState(16, insertAt + 63, 5);
            CellState.cycleState(16, insertAt + 48, 5);
         }

         GameScreen2.needsRedraw = true;
      } else if (!GameScreen2.isDemo) {
         GameScreen2.cellFlags[GameScreen2.cellX][GameScreen2.cellY] = true;
         GameScreen2.setLevelStars(GameScreen2.cellX, GameScreen2.cellY, GameScreen2.lastRating);
         PauseMenu.updateUnlocks(true);
         if (!GameScreen2.unlockFlags[0]) {
            GameScreen2.unlockFlags[0] = true;
            GameScreen2.bonusFlags[0] = true;
            GameScreen2.justUnlocked = true;
         }

         GameScreen2.needsRedraw = true;
      }

      Renderer.surfaces[0][0].getGraphics();
      GameScreen2.phase = 7;
   }

   public static void computeRating() {
      GameScreen2.stateTimer = 0;
      GameScreen2.maxCollected = GameScreen2.maxCollected <= 0 ? 1 : GameScreen2.maxCollected;
      int remaining = GameScreen2.timeLimit - GameScreen2.elapsedTime;
      if (GameScreen2.timeLimit == 0) {
         GameScreen2.timeLimit = 360000;
      }

      GameScreen2.score = GameScreen2.collected * 200 / GameScreen2.maxCollected + GameScreen2.livesLeft * 70 / 3 + remaining * 50 / GameScreen2.timeLimit;
      if (GameScreen2.score < 0) {
         GameScreen2.score = 0;
      }

      int rating = 0;
      if (GameScreen2.score >= 250) {
         rating = 3;
      } else if (GameScreen2.score >= 180) {
         rating = 2;
      } else if (GameScreen2.score >= 110) {
         rating = 1;
      }

      GameScreen2.lastRating = rating;
      PauseMenu.applyRating(rating);
   }

   public static void drawStatus() {
      if (!GameScreen2.quitRequested) {
         GameRender.drawCursor(GameScreen2.posY, GameScreen2.posX);
         CellState.showCell(11, 0);
         CellState.showCell(11, 3);
         String text = String.valueOf(GameScreen2.collected);
         GameScreen2.drawText(GameScreen2.graphics, text, 11, 4);
         CellState.showCell(11, 1);
         int[] tiles = new int[]{6, 5, 2};

         for(int i = 0; i < tiles.length && i < GameScreen2.livesLeft; ++i) {
            CellState.showCell(11, tiles[i]);
         }

         if (GameScreen2.gameMode != 1 && GameScreen2.gameMode != 0) {
            if (GameScreen2.phaseStyle == 8) {
               GameScreen2.drawElement(GameScreen2.graphics, 11, 7, LevelScreen.canShowHint(GameScreen2.menuChoice == 8) || GameScreen2.speed > GameScreen2.baseSpeed);
            } else if (GameScreen2.phaseStyle == 7) {
               GameScreen2.drawElement(GameScreen2.graphics, 11, 8, LevelScreen.canShowHint(GameScreen2.menuChoice == 7) || GameScreen2.speed == GameScreen2.baseSpeed);
            }
         }

         GameScreen2.drawElement(GameScreen2.graphics, 6, 20, LevelScreen.canShowHint(GameScreen2.menuChoice == 20));
         if (GameScreen2.cursorRenderer != null && (!GameScreen2.reachedTarget || GameScreen2.pathIndex < GameScreen2.pathLength) && !GameScreen2.quitRequested) {
            GameScreen2.cursorRenderer.draw();
         }

      }
   }

   public static void pollMenu() {
      if (!LevelScreen.isFrameHeld()) {
         if (GameScreen2.inputAction == 0) {
            GameScreen2.menuChoice = 20;
         }

         if (GameScreen2.inputAction == 1 && GameScreen2.gameMode == 2) {
            if (GameScreen2.flipped) {
               GameScreen2.menuChoice = 8;
               GameScreen2.flipped = false;
               GameScreen2.playSound(9, 1);
            } else {
               GameScreen2.menuChoice = 7;
               GameScreen2.flipped = true;
               GameScreen2.playSound(9, 1);
            }
         }

         if (GameScreen2.menuChoice != -1 && GameScreen2.inputAction != -1) {
            LevelScreen.setFrameLock();
         }
      } else {
         LevelScreen.tickFrameLock();
         if (LevelScreen.isFrameFree()) {
            LevelScreen.clearFrameLock();
            switch (GameScreen2.menuChoice) {
               case 7:
                  GameScreen2.phaseStyle = 7;
                  GameScreen2.speed = GameScreen2.baseSpeed;
                  break;
               case 8:
                  GameScreen2.phaseStyle = 8;
                  GameScreen2.speed = GameScreen2.baseSpeed * 3;
                  break;
               case 20:
                  PauseMenu.resetGame();
                  refreshCanvas();
                  GameScreen2.quitRequested = true;
                  break;
               default:
                  break;
            }

            GameScreen2.menuChoice = -1;
         }
      }

   }

   public static void updateTarget() {
      int idx = getWindowStart();
      GameScreen2.pathLength = placeUnit(GameScreen2.pathIds[idx], GameScreen2.pathPoints[idx][0], GameScreen2.endIndex, GameScreen2.pathIds, GameScreen2.pathPoints);
      GameScreen2.pathIndex -= idx;
   }

   public static void setCameraPosition(int unitIndex, int slot) {
      GameScreen2.lastClickTime = 2000;
      if (slot < 2 && slot >= 0 && unitIndex >= 0 && unitIndex < GameScreen2.units.length) {
         GameScreen2.selectedPair[slot] = unitIndex;
         GameScreen2.swapPoints[slot][0] = GameScreen2.units[unitIndex].x;
         GameScreen2.swapPoints[slot][1] = GameScreen2.units[unitIndex].y;
         GameScreen2.wheels[slot].setPosition(GameScreen2.swapPoints[slot][0], GameScreen2.swapPoints[slot][1]);
      }

   }

   private static int getWindowStart() {
      int start = 0;
      if (GameScreen2.pathIndex >= 4) {
         start = GameScreen2.pathIndex - 4 + 1;
      }

      return start;
   }

   public static void pollUnits() {
      if (!LevelScreen.isFrameHeld()) {
         if (GameScreen2.inputAction == 0) {
            LevelScreen.setFrameLock();
            GameScreen2.playSound(9, 1);
         }
      } else {
         LevelScreen.tickFrameLock();
         if (LevelScreen.isFrameFree()) {
            LevelScreen.clearFrameLock();
            PauseMenu.resetGame();
            GameScreen2.quitRequested = true;
         }
      }

   }

   public static void renderWorld() {
      if (GameScreen2.units != null) {
         for(int i = 0; i < GameScreen2.units.length; ++i) {
            if (GameScreen2.units[i] != null && GameScreen2.units[i].connected) {
               Sprite unit;
               if ((unit = GameScreen2.units[i]).connected) {
                  if (unit.parent == null && unit.imageIndex >= 0 && GameScreen2.sprites[unit.imageIndex] != null) {
                     Renderer.drawSprite(GameScreen2.sprites[unit.imageIndex], unit.frame, unit.x, unit.y, unit.flip);
                  }

                  int frameW = GameScreen2.sprites[3].getWidth(5);
                  int frameH = GameScreen2.sprites[3].getHeight(5);
                  if (GameScreen2.minX == 0 && GameScreen2.minY == 0) {
                     GameScreen2.minX = unit.x;
                     GameScreen2.minY = unit.y;
                  }

                  if (unit.imageIndex == 3 && unit.frame < 5 && unit.x < GameConstants.WIDTH - frameW && unit.y < GameConstants.HEIGHT - frameH && unit.x > frameW && unit.y > frameH) {
                     GameScreen2.lastX = unit.x;
                     GameScreen2.lastY = unit.y;
                  }
               }

               if (GameScreen2.maxX <= GameScreen2.lastX) {
                  GameScreen2.maxX = GameScreen2.lastX;
               }

               if (GameScreen2.maxY <= GameScreen2.lastY) {
                  GameScreen2.maxY = GameScreen2.lastY;
               }

               if (GameScreen2.minX >= GameScreen2.lastX) {
                  GameScreen2.minX = GameScreen2.lastX;
               }

               if (GameScreen2.minY >= GameScreen2.lastY) {
                  GameScreen2.minY = GameScreen2.lastY;
               }
            }
         }
      }

      Renderer.drawImage(GameScreen2.graphics, 0, 0, 0);
      if (GameScreen2.selectedPair != null && GameScreen2.wheels != null) {
         for(int i = 0; i < GameScreen2.wheels.length; ++i) {
            if (GameScreen2.selectedPair[i] != -1 && GameScreen2.wheels[i] != null) {
               Sprite unit;
               if (!GameScreen2.quitRequested && (unit = GameScreen2.units[GameScreen2.selectedPair[i]]).parent == null && unit.imageIndex >= 0 && GameScreen2.sprites[unit.imageIndex] != null) {
                  GameScreen2.sprites[unit.imageIndex].drawFrame(GameScreen2.graphics, unit.frame, unit.x, unit.y, unit.flip, 0, 0);
               }

               if (!GameScreen2.quitRequested) {
                  GameScreen2.wheels[i].draw();
               }
            }
         }
      }

      if (GameScreen2.units != null && !GameScreen2.quitRequested) {
         for(int i = 0; i < GameScreen2.units.length; ++i) {
            if (GameScreen2.units[i] != null && GameScreen2.units[i].connected) {
               GameScreen2.units[i].draw();
            }
         }
      }

      if (GameScreen2.trackSprites != null && !GameScreen2.quitRequested) {
         for(int i = 0; i < 4; ++i) {
            int idx = GameScreen2.drawOrder[i];
            GameScreen2.trackSprites[idx].draw();
         }
      }

   }

   public static void drawControlHints() {
      if (!GameScreen2.isFinished) {
         CellState.showCell(12, 0);
         CellState.repaintCell(12, 4);
         CellState.repaintCell(12, 3);
         GameScreen2.drawElement(GameScreen2.graphics, 12, 1, LevelScreen.canShowHint(GameScreen2.menuChoice == 1));
         GameScreen2.drawElement(GameScreen2.graphics, 12, 2, LevelScreen.canShowHint(GameScreen2.menuChoice == 2));
         GameScreen2.drawText(GameScreen2.graphics, GameScreen2.getText(4), 2, 4);
         GameScreen2.drawText(GameScreen2.graphics, GameScreen2.getText(5), 2, 5);
         GameScreen2.menuDirty = true;
         GameRender.drawHudButton();
      } else if (GameScreen2.inGame) {
         CellState.showCell(16, 0);
         if (GameScreen2.highlightRow >= 0) {
            CellState.showCell(16, GameScreen2.highlightRow);
         }

         CellState.showCell(16, 1);
         CellState.showCell(16, 4);
         CellState.showCell(16, 5);
         CellState.repaintCell(16, 2);
         CellState.repaintCell(16, 3);
         CellState.repaintCell(16, 37);
         CellState.showCell(16, 30);
         int slot = GameScreen2.activeIndex;

         for(int i = 0; i < GameScreen2.hsCount[slot]; ++i) {
            GameScreen2.drawText(GameScreen2.graphics, Integer.toString(i + 1), 16, i + 6);
            GameScreen2.drawText(GameScreen2.graphics, Integer.toString(GameScreen2.hsCollected[slot][i]), 16, i + 12);
            GameScreen2.drawText(GameScreen2.graphics, Integer.toString(GameScreen2.hsScore[slot][i]), 16, i + 18);
            GameScreen2.drawText(GameScreen2.graphics, LevelLoader.formatTime(GameScreen2.hsTime[slot][i]), 16, i + 24);
            GameScreen2.drawText(GameScreen2.graphics, Integer.toString(GameScreen2.hsLives[slot][i]), 16, i + 31);
         }

         if ((GameScreen2.flagBits & 512) != 0) {
            CellState.repaintCell(16, 69);
         }

         ++GameScreen2.stateTimer;
      } else {
         if (GameScreen2.gameMode != 4) {
            LevelLoader.spawnWaves(new int[]{36, 37, 38});
         }

         ++GameScreen2.stateTimer;
      }

   }

   // swaps each direction bit for its opposite (up/down, left/right)
   public static int mirrorFlags(int flags) {
      int f = 0;
      if ((flags & 16777216) != 0) {
         f |= 33554432;
      }

      if ((flags & 33554432) != 0) {
         f |= 16777216;
      }

      if ((flags & 67108864) != 0) {
         f |= 134217728;
      }

      if ((flags & 134217728) != 0) {
         f |= 67108864;
      }

      return f;
   }

}
