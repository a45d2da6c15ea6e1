// The mini-game (state 10), and the helpers of the train puzzle (state 11): its path, swaps, speed, rating and results.
public final class MiniGame {
    // piece unitIndex stays where it is: not a track piece
    static boolean isFixedPiece(int unitIndex) { return unitIndex >= 0 && !GameScreen.units[unitIndex].isMobile(); }
    static void updateCards() { }
    // cheat 1131 (GameScreen): the points to collect are in, and the level is won as by the last hit
    static void collectTargetScore() { GameScreen.collected = GameScreen.targetScore; }
    /**
     * Declares the win once. The miniGameWon test keeps the sound, scoring and onLevelEnd from
     * running again on later frames while collected stays at or above targetScore. This is the
     * same win sequence as the hit handling in handleState, without the sound stop and the short
     * pause before the win sound.
     */
    static void checkWin() {
        if (GameScreen.collected >= GameScreen.targetScore && !GameScreen.miniGameWon) {
            GameScreen.miniGameWon = true;
            GameScreen.playSound(8, 1);
            computeScore();
            onLevelEnd();
        }
    }
   /**
    * Scores the run from the unused share of the time limit (up to 500), less 10 per miss, floored
    * at 0, and maps the result to a 0–3 rating. Example: timeLimit 60000, elapsed 30000 and misses
    * 3 give 30000 * 500 / 60000 - 30 = 220, rating 3. With elapsed 54000 and no misses the score
    * is 50, rating 0. timeLimit must be non-zero, which the setup step of handleState ensures.
    */
   public static void computeScore() {
      GameScreen.score = (GameScreen.timeLimit - GameScreen.elapsed) * 500 / GameScreen.timeLimit - GameScreen.misses * 10;
      if (GameScreen.score < 0) {
         GameScreen.score = 0;
      }

      // lastElapsed keeps the finishing time for the results screen. ratingThreshold 70 equals the
      // lowest one-star score, and onLevelEnd and the extras result check compare against it.
      GameScreen.lastElapsed = GameScreen.elapsed;
      GameScreen.ratingThreshold = 70;
      if (GameScreen.score >= 200) {
         GameScreen.rating = 3;
      } else if (GameScreen.score >= 140) {
         GameScreen.rating = 2;
      } else if (GameScreen.score >= 70) {
         GameScreen.rating = 1;
      } else {
         GameScreen.rating = 0;
      }

      // lastRating is what onLevelEnd stores as the level's stars.
      GameScreen.lastRating = GameScreen.rating;
      PauseMenu.applyRating(GameScreen.rating);
   }

   /**
    * Step 0 runs once to set up, step 1 runs each frame for logic, step 2 runs each frame to draw,
    * and step 3 releases the level's data. Within steps 1 and 2, GameScreen.phase selects the
    * sub-screen: 0 opening scroll, 1 play, 6 intro pages, 7 to 10 end and results, 12 and 13
    * messages.
    */
   public static void handleState(int step) {
      // MiniGame and GameLogic draw on `graphics`: this frame's drawGraphics
      GameScreen.graphics = GameScreen.drawGraphics;
      switch (step) {
         case 0: { // phase 0: initialisation
            // loadHoles fills firstHoles and secondHoles and their counts, which the sprite
            // creation below depends on. The two hole groups become one sprite array, first group
            // first.
            GameLogic.loadHoles(GameScreen.levelPick);
            GameScreen.miniGameSavePending = false;
            GameScreen.miniGameWon = false;
            // pointerHeld is cleared so no tap from before the level reaches the new run.
            GameScreen.pointerHeld = false;
            LevelLoader.resetLevelState();
            LevelLoader.restoreGroup(13);
            GameScreen.tickCount = 0;
            GameScreen.quitRequested = false;
            WorldMap.resetView();
            // With layers, the renderer takes the first layer's origin and each layer that has
            // full data is prepared. Without layers, a blank buffer is made and layerCount is set
            // to 1 so later code sees one layer.
            if (GameScreen.layerCount > 0) {
               GameScreen.originX = GameScreen.layers[0].getX(0);
               GameScreen.originY = GameScreen.layers[0].getY(0);
               Renderer.initRenderer(GameConstants.WIDTH, GameConstants.HEIGHT, GameScreen.originX, GameScreen.originY);

               for(int layer = 0; layer < GameScreen.layerCount; ++layer) {
                  if (null != GameScreen.layerInfo[layer] && GameScreen.layerFlags != null && GameScreen.layerFlags[layer] != null && GameScreen.layerData[layer] != null) {
                     Renderer.prepareLayer(layer, GameScreen.layerFlags[layer], GameScreen.layerInfo[layer], GameScreen.layerData[layer], GameScreen.layers[layer]);
                  }
               }

               GameScreen.baseX = Renderer.layerRects[0][5];
               GameScreen.baseY = Renderer.layerRects[0][6];
            } else {
               Renderer.createBuffer(GameScreen.screenWidth, GameScreen.screenHeight);
               Renderer.fillBuffer(0, 30, GameScreen.screenWidth, GameScreen.screenHeight, 16777215);
               GameScreen.layerCount = 1;
            }

            // Rows are sorted by their first column before sprites are built, so sprite indices
            // follow that order.
            if (GameScreen.firstHoles != null && GameScreen.firstHoleCount > 0) {
               GameLogic.sortByFirstColumn(GameScreen.firstHoles, GameScreen.firstHoleCount);
            }

            if (GameScreen.secondHoles != null && GameScreen.secondHoleCount > 0) {
               GameLogic.sortByFirstColumn(GameScreen.secondHoles, GameScreen.secondHoleCount);
            }

            // Both groups share one array. Indices 0 to firstHoleCount-1 hold kind 3 sprites of
            // the first group; the rest hold kind 4 sprites of the second group. Later,
            // currentIndex >= firstHoleCount means a second-group sprite.
            GameScreen.moleSprites = new Sprite[GameScreen.firstHoleCount + GameScreen.secondHoleCount];
            int spriteIndex = 0;

            Sprite tmp;
            for(int i = 0; i < GameScreen.firstHoleCount; ++i) {
               (tmp = new Sprite()).setup(GameScreen.firstHoles[i][0], GameScreen.firstHoles[i][1], 3, GameScreen.firstHoles[i][3]);
               tmp.hideInHole();
               GameScreen.moleSprites[spriteIndex++] = tmp;
            }

            // The second group is stored with a shifting offset, so its sprites are not in row
            // order. With five rows and base F = firstHoleCount, rows 0 to 4 land at F, F+3, F+1,
            // F+4 and F+2, while the offset runs 0, 2, -1, 1, -2, 0.
            int dynamicOffset = 0;

            for(int i = 0; i < GameScreen.secondHoleCount; ++i) {
               (tmp = new Sprite()).setup(GameScreen.secondHoles[i][0], GameScreen.secondHoles[i][1], 4, GameScreen.secondHoles[i][3]);
               tmp.hideInHole();
               GameScreen.moleSprites[spriteIndex + dynamicOffset] = tmp;
               if (i % 2 == 0) {
                  dynamicOffset += 2;
               } else {
                  dynamicOffset -= 3;
               }

               ++spriteIndex;
            }

            // timeLimit is a divisor in computeScore and in the elapsed % timeLimit cycle, so it
            // is raised to at least 1.
            if (GameScreen.timeLimit <= 0) {
               GameScreen.timeLimit = 1;
            }

            // Resets per-run state: the collected points, the sequence spawner (isSequencing,
            // seqIndex, seqCount), the single spawner (currentIndex, cooldown, needsSpawn,
            // idleTime) and the pending hit.
            GameScreen.collected = 0;
            GameScreen.elapsed = 0;
            GameScreen.hitPending = false;
            GameLogic.clearScorePopups();
            GameScreen.pendingSprite = -1;
            GameScreen.isSequencing = false;
            GameScreen.spawnKind = -1;
            GameScreen.waitTimer = 0;
            GameScreen.seqIndex = 0;
            GameScreen.seqCount = 0;
            GameScreen.currentIndex = -1;
            GameScreen.previousIndex = -1;
            GameScreen.waitMode = 0;
            GameScreen.cooldown = 0;
            GameScreen.needsSpawn = false;
            GameScreen.idleTime = 0;
            Renderer.updatePosition(0, 0, 0);
            // Creates five reusable hit-effect renderers. Animation -1 marks a slot as free, and
            // both the update and draw passes skip free slots.
            GameScreen.hitEffects = new Renderer[5];

            for(int i = 0; i < 5; ++i) {
               GameScreen.hitEffects[i] = new Renderer(GameScreen.sprites[4], 0, 0);
               GameScreen.hitEffects[i].setAnimation(-1, -1);
            }

            GameScreen.showMissText = false;
            GameScreen.introTextStep = 0;
            GameScreen.introTextY = GameScreen.introTextStartY;
            GameScreen.holdTime = 0;
            GameLogic.drawBackBuffer();
            GameLogic.drawScenePieces();
            // A first visit is one made from the world map (not from the extras menu, not a demo)
            // to a cell not yet marked visited.
            int firstVisit = 0;
            if (!GameScreen.fromExtrasMenu && !GameScreen.isDemo && !GameScreen.visited[GameScreen.curRow][GameScreen.curCol]) {
               firstVisit = 1;
            }

            // Level pick 1 on a first visit, or any demo, opens with the two-page intro (phase 6),
            // which marks the cell visited when it ends. Otherwise the opening scroll (phase 0)
            // starts at once, and a first visit is marked and queued for saving here.
            if (GameScreen.levelPick == 1 && firstVisit != 0 || GameScreen.isDemo) {
               GameScreen.introTextId = LevelLoader.getDefaultCellField(9, 27, 11);
               GameScreen.phase = 6;
               GameScreen.introPage = 1;
            } else {
               GameScreen.phase = 0;
               if (firstVisit != 0) {
                  GameScreen.visited[GameScreen.curRow][GameScreen.curCol] = true;
                  GameScreen.miniGameSavePending = true;
               }
            }

            // The per-frame step restarts sound 6 whenever nothing is playing, whichever of the
            // two sounds is started here.
            if (GameScreen.useAltMenu) {
               GameScreen.playSound(7, 1);
            } else {
               GameScreen.playSound(6, 1);
            }

            GameScreen.justUnlocked = false;
            break;
         }
         case 1: { // phase 1: per-frame update
            // Keeps the music going by restarting it each time it stops. This is skipped while
            // paused, after a win and on the end screen (phase 10).
            if (GameScreen.musicEnabled && !GameScreen.quitRequested && !GameScreen.miniGameWon && GameScreen.phase != 10 && !GameSaveManager.isSoundPlaying()) {
               GameScreen.playSound(6, 1);
            }

            // No key is read while a frame lock is held, so a confirmed choice cannot change
            // during its lock countdown.
            int key = -1;
            if (!LevelScreen.isFrameHeld()) {
               key = GameScreen.getPressedKey();
            }

            // inputAction is cleared each frame. Value 2 is the confirm action and 0 the pause
            // action; the key switch below is what sets them, and pollPause and the phase handlers
            // read them.
            GameScreen.inputAction = -1;
            // During play (phase 1), each direction or numeric key stands for a tap on a fixed
            // screen point: pointerHeld is set and the cursor moves to that area. For example,
            // keys 1 and 8 tap (width/2, height/4) and key 13 taps (width/8, 4*height/5). The tap
            // itself is handled later by GameLogic.handleTouch.
            switch (key) {
               case 1:
               case 8:
                  // On the lose screen, once endTimer has run out, these keys step menuChoice
                  // between 1 and 2 with wrap-around. Keys 2 and 14 pass the opposite direction
                  // flag.
                  if (GameScreen.phase == 10 && GameScreen.endTimer <= 0) {
                     GameScreen.menuChoice = GameRender.nextIndexWrapped((byte) GameScreen.menuChoice, (byte)1, (byte)2, false);
                  } else if (GameScreen.phase == 1 && !GameScreen.quitRequested) {
                     GameScreen.pointerHeld = true;
                     GameScreen.cursorX = GameScreen.screenWidth / 2;
                     GameScreen.cursorY = GameScreen.screenHeight / 4;
                  }
                  break;
               case 2:
               case 14:
                  if (GameScreen.phase == 10 && GameScreen.endTimer <= 0) {
                     GameScreen.menuChoice = GameRender.nextIndexWrapped((byte) GameScreen.menuChoice, (byte)1, (byte)2, true);
                  } else if (GameScreen.phase == 1 && !GameScreen.quitRequested) {
                     GameScreen.pointerHeld = true;
                     GameScreen.cursorX = GameScreen.screenWidth / 2;
                     GameScreen.cursorY = 4 * GameScreen.screenHeight / 5;
                  }
                  break;
               case 3:
               case 10:
                  if (GameScreen.phase == 1 && !GameScreen.quitRequested) {
                     GameScreen.pointerHeld = true;
                     GameScreen.cursorX = GameScreen.screenWidth / 6;
                     GameScreen.cursorY = GameScreen.screenHeight / 2;
                  }
                  break;
               case 4:
               case 12:
                  if (GameScreen.phase == 1 && !GameScreen.quitRequested) {
                     GameScreen.pointerHeld = true;
                     GameScreen.cursorX = 4 * GameScreen.screenWidth / 5;
                     GameScreen.cursorY = GameScreen.screenHeight / 2;
                  }
                  break;
               // Keys 5 and 11 are the centre tap during play. In every other phase, or while
               // paused, they give the confirm action.
               case 5:
               case 11:
                  if (GameScreen.phase == 1 && !GameScreen.quitRequested) {
                     GameScreen.pointerHeld = true;
                     GameScreen.cursorX = GameScreen.screenWidth / 2;
                     GameScreen.cursorY = GameScreen.screenHeight / 2;
                  } else {
                     GameScreen.inputAction = 2;
                  }
                  break;
               case 7:
                  if (GameScreen.phase == 1 && !GameScreen.quitRequested) {
                     GameScreen.pointerHeld = true;
                     GameScreen.cursorX = GameScreen.screenWidth / 5;
                     GameScreen.cursorY = GameScreen.screenHeight / 4;
                  }
                  break;
               case 9:
                  if (GameScreen.phase == 1 && !GameScreen.quitRequested) {
                     GameScreen.pointerHeld = true;
                     GameScreen.cursorX = 4 * GameScreen.screenWidth / 5;
                     GameScreen.cursorY = GameScreen.screenHeight / 4;
                  }
                  break;
               case 13:
                  if (GameScreen.phase == 1 && !GameScreen.quitRequested) {
                     GameScreen.pointerHeld = true;
                     GameScreen.cursorX = GameScreen.screenWidth / 8;
                     GameScreen.cursorY = 4 * GameScreen.screenHeight / 5;
                  }
                  break;
               case 15:
                  if (GameScreen.phase == 1 && !GameScreen.quitRequested) {
                     GameScreen.pointerHeld = true;
                     GameScreen.cursorX = 4 * GameScreen.screenWidth / 5;
                     GameScreen.cursorY = 4 * GameScreen.screenHeight / 5;
                  }
                  break;
               // Key 18 is the pause action everywhere except the lose screen, where it acts as
               // confirm.
               case 18:
                  if (GameScreen.phase == 10 && !GameScreen.miniGameWon) {
                     GameScreen.inputAction = 2;
                  } else {
                     GameScreen.inputAction = 0;
                  }
                  break;
               default:
                  break;
            }

            // While the pause menu is open only the menu is updated; the phase logic, timers and
            // spawns below are frozen.
            if (GameScreen.quitRequested) {
               PauseMenu.updateMenu();
               return;
            }

            int delta = GameScreen.deltaTime;
            // Screen shake after hitting a type-1 sprite. Each frame the view moves by a random
            // offset within the given ranges until bonusTimer (400 ms from the hit) runs out, and
            // then the view is reset.
            if (GameScreen.bonusActive) {
               if (GameScreen.bonusTimer > 0) {
                  GameScreen.bonusTimer -= delta;
                  GameScreen.viewOffsetX = GameScreen.randomRange(-3, 4);
                  GameScreen.viewOffsetY = GameScreen.randomRange(-2, 3);
               } else {
                  WorldMap.resetView();
               }
            }

            switch (GameScreen.phase) {
               case 0: // opening scroll
                  // The opening text moves up at 300 pixels per second until it reaches targetY,
                  // then holds for 1000 ms. The second text (introTextStep 1) then scrolls in the
                  // same way, and play starts after its hold. At deltaTime 50 the text moves 15
                  // pixels per frame and is clamped at targetY.
                  if (GameScreen.holdTime >= 1000) {
                     if (GameScreen.introTextStep == 1) {
                        GameScreen.phase = 1;
                     } else {
                        GameScreen.introTextStep = 1;
                        GameScreen.introTextY = GameScreen.introTextStartY;
                        GameScreen.holdTime = 0;
                     }
                  } else if (GameScreen.introTextY <= GameScreen.targetY) {
                     GameScreen.holdTime += GameScreen.deltaTime;
                  } else {
                     GameScreen.introTextY += -300 * GameScreen.deltaTime / 1000;
                     if (GameScreen.introTextY < GameScreen.targetY) {
                        GameScreen.introTextY = GameScreen.targetY;
                     }
                  }
                  GameLogic.handleTouch();
                  GameLogic.updateMoles();
                  break;
               case 1: {
                  GameScreen.updateElementAnimation(9, 2);
                  if (GameScreen.moleSprites != null) {
                     for(int i = 0; i < GameScreen.moleSprites.length; ++i) {
                        if (GameScreen.moleSprites[i] != null) {
                           GameScreen.moleSprites[i].advance(GameScreen.deltaTime);
                        }
                     }
                  }

                  for(int i = 0; i < 5; ++i) {
                     if (GameScreen.hitEffects[i].animation != -1) {
                        GameScreen.hitEffects[i].update(GameScreen.deltaTime);
                     }
                  }

                  // cycleTime is the position within the time limit. Because elapsed is kept at or
                  // below timeLimit, it only wraps to 0 on the frame where elapsed equals
                  // timeLimit.
                  int cycleTime = GameScreen.elapsed % GameScreen.timeLimit;
                  // Sequence mode pops the sprites listed in order one at a time. Each pop waits
                  // for waitDelay ms and for the sprites not yet popped to be in their holes
                  // (state 0). Before popUp, each sprite's values[2] gets its pattern entry.
                  if (GameScreen.isSequencing) {
                     if (GameScreen.waitTimer > 0) {
                        GameScreen.waitTimer -= GameScreen.deltaTime;
                     }

                     boolean allIdle = true;

                     for(int j = GameScreen.seqIndex; j < GameScreen.seqCount; ++j) {
                        if (GameScreen.moleSprites[GameScreen.order[j]].state != 0) {
                           allIdle = false;
                           break;
                        }
                     }

                     boolean timerDone = GameScreen.waitTimer <= 0;
                     if (allIdle && timerDone) {
                        // After the last sprite of the sequence has popped, sequence mode ends
                        // once that sprite (pendingSprite) is back in its hole, and spawnKind is
                        // cleared.
                        if (GameScreen.seqIndex >= GameScreen.seqCount) {
                           if (GameScreen.moleSprites[GameScreen.pendingSprite].state == 0) {
                              GameScreen.isSequencing = false;
                              GameScreen.spawnKind = -1;
                           }
                        } else {
                           int index = GameScreen.order[GameScreen.seqIndex];
                           Sprite sprite = GameScreen.moleSprites[index];
                           int value = GameScreen.pattern[GameScreen.seqIndex];
                           sprite.values[2] = value;
                           GameScreen.moleSprites[index].popUp();
                           ++GameScreen.seqIndex;
                           GameScreen.pendingSprite = index;
                           GameScreen.waitTimer = GameScreen.waitDelay;
                        }
                     }
                  } else {
                     // pick the first spawn entry whose time window is open and whose chance roll succeeds
                     int sel = -1;

                     // Entries are tried in index order, each with a fresh roll from
                     // randomRange(0, 10000) compared against spawnChance. A negative spawnLimits
                     // value means no cap; otherwise spawnCounts must still be below the limit. At
                     // most one entry starts per frame.
                     for(int i = 0; i < GameScreen.spawnTotal; ++i) {
                        boolean inWindow = cycleTime >= GameScreen.spawnWindowStart[i] && cycleTime < GameScreen.windowEnd[i] && (GameScreen.spawnLimits[i] < 0 || GameScreen.spawnCounts[i] < GameScreen.spawnLimits[i]);
                        int rand = GameScreen.randomRange(0, 10000);
                        if (inWindow && rand < GameScreen.spawnChance[i]) {
                           sel = i;
                           break;
                        }
                     }

                     // Each kind builds a pattern of type values, 0 for a normal sprite and 1 for
                     // the other sprite. Kind 0 has two sprites with the 1 either first or second.
                     // Kinds 1 to 3 have 3, 4 or 5 sprites, and the first entry is always 0.
                     if (sel >= 0) {
                        int useStatic = 0;
                        int kind = GameScreen.kinds[sel];
                        int mode = GameScreen.spawnMode[sel];
                        int[] seq = null;
                        int roll;
                        if (kind == 0) {
                           seq = new int[2];
                           if (GameScreen.randomRange(0, 200) < 100) {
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
                           // Kind 1: a roll below 100 of randomRange(0, 300) puts the 1 at
                           // position 1, below 200 at position 2, and otherwise all three entries
                           // stay 0.
                           roll = GameScreen.randomRange(0, 300);
                           if (roll < 100) {
                              seq[1] = 1;
                           } else if (roll < 200) {
                              seq[2] = 1;
                           }
                        } else if (kind == 2) {
                           seq = new int[4];
                           seq[0] = seq[1] = seq[2] = seq[3] = 0;
                           // Kind 2: rolls below 30, 60 and 90 put a single 1 at position 1, 2 or
                           // 3. A roll of 90 or more leaves none.
                           roll = GameScreen.randomRange(0, 100);
                           if (roll < 30) {
                              seq[1] = 1;
                           } else if (roll < 60) {
                              seq[2] = 1;
                           } else if (roll < 90) {
                              seq[3] = 1;
                           }
                        } else if (kind == 3) {
                           seq = new int[5];
                           seq[0] = seq[1] = seq[2] = seq[3] = seq[4] = 0;
                           // Kind 3: each band of 10 gives one pattern. The first four bands put a
                           // single 1 at positions 1 to 4, and the next five give the pairs (1,3),
                           // (2,4), (1,2), (2,3) and (3,4). A roll of 90 or more leaves all five
                           // at 0.
                           roll = GameScreen.randomRange(0, 100);
                           if (roll < 10) {
                              seq[1] = 1;
                           } else if (roll < 20) {
                              seq[2] = 1;
                           } else if (roll < 30) {
                              seq[3] = 1;
                           } else if (roll < 40) {
                              seq[4] = 1;
                           } else if (roll < 50) {
                              seq[1] = seq[3] = 1;
                           } else if (roll < 60) {
                              seq[2] = seq[4] = 1;
                           } else if (roll < 70) {
                              seq[1] = seq[2] = 1;
                           } else if (roll < 80) {
                              seq[2] = seq[3] = 1;
                           } else if (roll < 90) {
                              seq[3] = seq[4] = 1;
                           }
                        }

                        GameScreen.pattern = seq;
                        int created;
                        // Any other kind leaves seq null, so nothing is created and the spawner
                        // state is cleared below.
                        if (seq == null) {
                           created = 0;
                        } else {
                           GameScreen.seqCount = GameScreen.pattern.length;
                           GameScreen.spawnKind = kind;
                           // If both hole groups have room for the sequence, it goes to the first
                           // group when the last single spawn was in the second group (useStatic
                           // 1), and to the second group otherwise. If only the first group fits,
                           // it is used; in the remaining case the second group is used.
                           if (GameScreen.secondHoleCount >= GameScreen.seqCount && GameScreen.firstHoleCount >= GameScreen.seqCount) {
                              useStatic = GameScreen.currentIndex >= GameScreen.firstHoleCount ? 1 : 0;
                           } else if (GameScreen.firstHoleCount >= GameScreen.seqCount) {
                              useStatic = 1;
                           }

                           int count = GameScreen.seqCount;
                           int[] order = new int[count];
                           int rangeSize;
                           int rangeStart;
                           if (useStatic != 0) {
                              rangeSize = GameScreen.firstHoleCount;
                              rangeStart = 0;
                           } else {
                              rangeSize = GameScreen.secondHoleCount;
                              rangeStart = GameScreen.firstHoleCount;
                           }

                           // Mode 0 takes count consecutive holes upward from a random start. Mode
                           // 1 takes them downward from a random start no lower than count-1. Any
                           // other mode leaves every order entry at 0, which is sprite index 0.
                           // Example: rangeSize 5 and count 3 in mode 0 give span 3, and a start
                           // of 1 yields holes 1, 2 and 3 plus rangeStart.
                           if (mode == 0) {
                              int span = rangeSize - count + 1;
                              if (span < 0) {
                                 span = 1;
                              }

                              int pos = GameScreen.randomRange(0, span);

                              for(int i = 0; i < count; ++i) {
                                 order[i] = pos + rangeStart;
                                 ++pos;
                              }
                           } else if (mode == 1) {
                              int pos = GameScreen.randomRange(count - 1, rangeSize);

                              for(int i = 0; i < count; ++i) {
                                 order[i] = pos + rangeStart;
                                 --pos;
                              }
                           }

                           GameScreen.order = order;
                           created = 1;
                        }

                        // On success the sequence starts after one waitDelay, and spawnCounts of
                        // the chosen entry grows; the spawnLimits check above reads that count.
                        if (created != 0) {
                           GameScreen.seqIndex = 0;
                           GameScreen.waitTimer = GameScreen.waitDelay;
                           ++GameScreen.spawnCounts[sel];
                           GameScreen.isSequencing = true;
                        } else {
                           GameScreen.spawnKind = -1;
                           GameScreen.seqCount = 0;
                        }
                     }
                  }

                  // updatePhase gets the same cycle position. The single-sprite spawner below runs
                  // alongside sequence mode but skips its spawn while spawnKind is 3 or 4.
                  GameScreen.updatePhase(GameScreen.elapsed % GameScreen.timeLimit);
                  if (GameScreen.needsSpawn && GameScreen.cooldown <= 0) {
                     GameScreen.idleTime = 0;
                     if (GameScreen.spawnKind != 3 && GameScreen.spawnKind != 4) {
                        int freeCount = 0;
                        // Slots that pass the stricter test (isSlotFree with true) are preferred,
                        // and the looser test is tried only if none pass. One collected slot is
                        // then picked at random.
                        int[] freeSlots = new int[GameScreen.moleSprites.length];

                        for(int i = 0; i < GameScreen.moleSprites.length; ++i) {
                           if (GameLogic.isSlotFree(i, true)) {
                              freeSlots[freeCount++] = i;
                           }
                        }

                        if (freeCount <= 0) {
                           for(int i = 0; i < GameScreen.moleSprites.length; ++i) {
                              if (GameLogic.isSlotFree(i, false)) {
                                 freeSlots[freeCount++] = i;
                              }
                           }
                        }

                        int spawned;
                        if (freeCount > 0) {
                           int index = freeSlots[GameScreen.randomRange(0, freeCount)];
                           int type;
                           // Only type 0 appears until at least one point is collected. After
                           // that, otherChance is the percentage chance of type 1.
                           if (GameScreen.collected == 0) {
                              type = 0;
                           } else {
                              type = 0;
                              if (GameScreen.randomRange(0, 100) < GameScreen.otherChance) {
                                 type = 1;
                              }
                           }

                           GameScreen.moleSprites[index].values[2] = type;
                           GameScreen.moleSprites[index].popUp();
                           GameScreen.previousIndex = GameScreen.currentIndex;
                           GameScreen.currentIndex = index;
                           spawned = 1;
                        } else {
                           spawned = 0;
                        }

                        // When no slot was free, needsSpawn stays true and the spawn is retried
                        // next frame, since cooldown is already at or below 0.
                        GameScreen.needsSpawn = spawned == 0;
                     }
                  } else if (GameScreen.needsSpawn) {
                     // A scheduled spawn waits until cooldown, set through scheduleSpawn, has
                     // counted down.
                     GameScreen.cooldown -= GameScreen.deltaTime;
                  } else {
                     // With nothing scheduled, waitMode decides when the next spawn is scheduled,
                     // and each mode passes its own delay to scheduleSpawn. Mode 0 waits for the
                     // current sprite to be back in its hole. Mode 1 waits for state 3 or 4, or
                     // for 2000 ms idle with the sprite in its hole. Mode 2 also accepts state 2.
                     // With no sprite yet, the first spawn is scheduled with delay 0.
                     GameScreen.idleTime += GameScreen.deltaTime;
                     if (GameScreen.currentIndex < 0) {
                        GameLogic.scheduleSpawn(0);
                     } else if (GameScreen.waitMode == 0) {
                        if (GameScreen.moleSprites[GameScreen.currentIndex].state == 0) {
                           GameScreen.idleTime = 0;
                           GameLogic.scheduleSpawn(GameScreen.spawnDelayGone);
                        }
                     } else if (GameScreen.waitMode == 1) {
                        if (GameScreen.moleSprites[GameScreen.currentIndex].state == 4 || GameScreen.moleSprites[GameScreen.currentIndex].state == 3 || GameScreen.idleTime > 2000 && GameScreen.moleSprites[GameScreen.currentIndex].state == 0) {
                           GameScreen.idleTime = 0;
                           GameLogic.scheduleSpawn(GameScreen.spawnDelayHit);
                        }
                     } else if (GameScreen.waitMode == 2 && (GameScreen.moleSprites[GameScreen.currentIndex].state == 2 || GameScreen.moleSprites[GameScreen.currentIndex].state == 3 || GameScreen.moleSprites[GameScreen.currentIndex].state == 4 || GameScreen.idleTime > 2000 && GameScreen.moleSprites[GameScreen.currentIndex].state == 0)) {
                        GameScreen.idleTime = 0;
                        GameLogic.scheduleSpawn(GameScreen.spawnDelayUp);
                     }
                  }

                  // elapsed stops at timeLimit, and the loss is only declared on the next frame. A
                  // win in the frame that reaches the limit moves to phase 7 first, so the loss
                  // branch is not reached.
                  if (GameScreen.elapsed < GameScreen.timeLimit) {
                     GameScreen.elapsed += GameScreen.deltaTime;
                     if (GameScreen.elapsed >= GameScreen.timeLimit) {
                        GameScreen.elapsed = GameScreen.timeLimit;
                     }
                  } else {
                     // On time-out the lose screen (phase 10) opens with choice 1 selected and
                     // ignores input for 2000 ms through endTimer.
                     GameScreen.menuChoice = 1;
                     GameScreen.miniGameWon = false;
                     GameScreen.endTimer = 2000;
                     GameScreen.phase = 10;
                     GameScreen.stopSound();
                     GameScreen.playSound(3, 1);
                  }

                  // Hit effects whose animation has finished are freed for reuse.
                  for(int i = 0; i < 5; ++i) {
                     if (GameScreen.hitEffects[i].animation != -1 && GameScreen.hitEffects[i].isFinished()) {
                        GameScreen.hitEffects[i].setAnimation(-1, -1);
                     }
                  }

                  // The miss text rises at 80 pixels per second and is hidden once it is 25 pixels
                  // above the cursor's y.
                  if (GameScreen.showMissText) {
                     GameScreen.missTextY -= GameScreen.deltaTime * 80 / 1000;
                     if (GameScreen.missTextY <= GameScreen.cursorY - 25) {
                        GameScreen.showMissText = false;
                     }
                  }

                  // hitPending and hitIndex are set outside this method. The hit sprite is forced
                  // into state 4 and plays animation 2 once.
                  if (GameScreen.hitPending) {
                     GameScreen.hitPending = false;
                     GameScreen.moleSprites[GameScreen.hitIndex].values[0] = 0;
                     Sprite hit;
                     (hit = GameScreen.moleSprites[GameScreen.hitIndex]).values[0] = 0;
                     hit.state = 4;
                     hit.animators[0].setAnimation(hit.getAnimation(2), 1);
                     // No points are given while elapsed is 0. Otherwise the points depend on
                     // values[2]: type 0 gives pointsNormal, type 1 gives pointsOther and starts
                     // the shake, and any other value gives 0.
                     if (GameScreen.elapsed > 0) {
                        int points = 0;
                        if (GameScreen.moleSprites[GameScreen.hitIndex].values[2] == 0) {
                           points = GameScreen.pointsNormal;
                        } else if (GameScreen.moleSprites[GameScreen.hitIndex].values[2] == 1) {
                           points = GameScreen.pointsOther;
                           GameScreen.bonusActive = true;
                           GameScreen.bonusTimer = 400;
                           GameScreen.viewOffsetX = 0;
                           GameScreen.viewOffsetY = 0;
                        }

                        GameScreen.collected += points;
                        // collected is floored at 0, so a negative point value cannot take it
                        // below zero.
                        if (GameScreen.collected < 0) {
                           GameScreen.collected = 0;
                        }

                        if (GameScreen.collected >= GameScreen.targetScore) {
                           GameScreen.miniGameWon = true;
                           GameScreen.stopSound();

                           // The 200 ms sleep blocks the calling thread between stopping the music
                           // and playing the win sound. Any exception from the sleep is ignored.
                           try {
                              Thread.sleep(200L);
                           } catch (Exception e) {
                           }

                           GameScreen.playSound(8, 1);
                           computeScore();
                           onLevelEnd();
                        }

                        // Each live hit effect with a positive position gets a score popup 60
                        // pixels below it for 800 ms. A non-zero popupValue already in the slot is
                        // kept rather than replaced by this hit's points.
                        for(int i = 0; i < 5; ++i) {
                           if (GameScreen.hitEffects[i].animation != -1 && GameScreen.hitEffects[i].x > 0 && GameScreen.hitEffects[i].y > 0) {
                              int popupX = GameScreen.hitEffects[i].x;
                              int popupY = GameScreen.hitEffects[i].y + 60;
                              GameScreen.popupActive[i] = true;
                              GameScreen.popupTimer[i] = 800;
                              if (GameScreen.popupValue[i] == 0) {
                                 GameScreen.popupValue[i] = points;
                              }

                              GameScreen.popupPosX[i] = popupX;
                              GameScreen.popupPosY[i] = popupY;
                           }
                        }
                     }
                  }

                  GameLogic.handleTouch();
                  GameLogic.updateMoles();
                  break;
               }
               // Intro pages: on page 1, confirm switches to text 3106 and page 2; on page 2, it
               // sets introTextId to -1. On the following frame the opening scroll starts, and a
               // first visit is marked and queued for saving.
               case 6:
                  if (GameScreen.introTextId == -1) {
                     GameScreen.phase = 0;
                     GameScreen.introPage = 0;
                     if (!GameScreen.fromExtrasMenu && !GameScreen.isDemo && !GameScreen.visited[GameScreen.curRow][GameScreen.curCol]) {
                        GameScreen.visited[GameScreen.curRow][GameScreen.curCol] = true;
                        GameScreen.miniGameSavePending = true;
                     }
                  } else if (GameScreen.inputAction == 2) {
                     GameScreen.playSound(9, 1);
                     if (GameScreen.introPage == 1) {
                        GameScreen.introTextId = 3106;
                        LevelLoader.setCell(9, 28, 6, 25);
                        LevelLoader.setCell(9, 28, 7, 0);
                        GameScreen.introPage = 2;
                     } else if (GameScreen.introPage == 2) {
                        GameScreen.introTextId = -1;
                     }
                  }

                  if (GameScreen.introTextId != -1) {
                     GameScreen.updateElementAnimation(9, 29);
                  }

                  // pollPause lets the pause action open the pause menu from the intro pages.
                  pollPause();
                  GameScreen.updateElementAnimation(9, 28);
                  GameLogic.updateMoles();
                  break;
               case 7:
                  // Phase 7 is set by onLevelEnd. Any leftover frame lock is cleared, and confirm
                  // moves on to the results (phase 10).
                  if (LevelScreen.isFrameHeld()) {
                     LevelScreen.clearFrameLock();
                  }

                  if (GameScreen.inputAction == 2) {
                     GameScreen.phase = 10;
                  }
                  break;
               case 8:
                  // Phase 8 only updates the three star elements and moves on to phase 9.
                  GameScreen.phase = 9;
                  GameScreen.updateElementAnimation(13, 57);
                  GameScreen.updateElementAnimation(13, 58);
                  GameScreen.updateElementAnimation(13, 59);
                  break;
               case 9: {
                  // Until tickCount passes layoutCells[13][56][12] and advanceStarReveal reports
                  // done, confirm skips ahead by adding 10000 to tickCount. After that, confirm
                  // leaves the results. A demo goes to screen 5, a fresh unlock first shows
                  // message phase 12 with label 1053, and every other run goes to screen 8.
                  boolean timerDone = LevelLoader.advanceStarReveal();
                  if (GameScreen.tickCount <= GameScreen.layoutCells[13][56][12] && !timerDone) {
                     if (GameScreen.inputAction == 2) {
                        GameScreen.tickCount += 10000;
                     }
                  } else {
                     GameScreen.updateElementAnimation(13, 51);
                     if (GameScreen.inputAction == 2) {
                        if (GameScreen.isDemo) {
                           GameScreen.playSound(9, 1);
                           GameScreen.exitMode = 2;
                           GameFlow.switchScreen(5, true, true);
                        } else if (GameScreen.justUnlocked) {
                           GameScreen.justUnlocked = false;
                           GameScreen.labelIndex = 1053;
                           GameScreen.phase = 12;
                        } else {
                           GameScreen.playSound(9, 1);
                           GameFlow.switchScreen(8, true, true);
                        }
                     }
                  }

                  CellState.updateAnimations(13);
                  break;
               }
               case 10: {
                  // Phase 10 covers three cases: the loss menu, a won run from the extras menu,
                  // and a won level run that moves on to the star reveal.
                  if (!GameScreen.miniGameWon) {
                     // Loss menu: once endTimer has run out, confirm starts a frame lock with a
                     // click. When the lock expires, choice 1 switches to screen 10, the
                     // mini-game's own state. Choice 2 leaves to the extras menu, to the demo
                     // exit, or to screen 8 after updating unlocks.
                     if (GameScreen.endTimer <= 0) {
                        if (!LevelScreen.isFrameHeld()) {
                           if (GameScreen.inputAction == 2) {
                              LevelScreen.setFrameLock();
                              GameScreen.playSound(9, 1);
                           }
                        } else {
                           LevelScreen.tickFrameLock();
                           if (LevelScreen.isFrameLockExpired()) {
                              if (GameScreen.menuChoice == 1) {
                                 GameFlow.switchScreen(10, true, true);
                              } else if (GameScreen.menuChoice == 2) {
                                 if (GameScreen.fromExtrasMenu) {
                                    GameScreen.exitMode = 4;
                                    GameFlow.switchScreen(5, true, true);
                                 } else if (GameScreen.isDemo) {
                                    GameScreen.exitMode = 2;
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
                        GameScreen.endTimer -= GameScreen.deltaTime;
                     }
                  } else if (GameScreen.fromExtrasMenu) {
                     // Extras win: confirm only acts after isResultsDelayOver; before that it adds
                     // 10000 to tickCount to shorten the wait. A level past the group's last
                     // opened level that scored at or below ratingThreshold shows message phase 13
                     // instead of leaving. Level pick 10 always leaves.
                     if (GameSaveManager.isResultsDelayOver()) {
                        if (GameScreen.inputAction == 2) {
                           GameScreen.playSound(9, 1);
                           if (GameScreen.levelPick != 10) {
                              int group = GameScreen.extrasGameIndex;
                              if (GameScreen.levelPick > GameScreen.lastOpenLevel[group] && GameScreen.score <= GameScreen.ratingThreshold) {
                                 GameScreen.phase = 13;
                                 break;
                              }
                           }

                           GameScreen.exitMode = 4;
                           GameFlow.switchScreen(5, true, true);
                        }
                     } else if (GameScreen.inputAction == 2) {
                        GameScreen.tickCount += 10000;
                     }
                  } else {
                     // Level win: tickCount, which drawResults raises on each draw, must pass the
                     // pass mark plus 10 before the star reveal starts in phase 9 with tickCount
                     // reset.
                     GameScreen.updateElementAnimation(13, 57);
                     GameScreen.updateElementAnimation(13, 58);
                     GameScreen.updateElementAnimation(13, 59);
                     short passMark = GameScreen.layoutCells[13][53][12];
                     if (GameScreen.tickCount > passMark + 10) {
                        GameScreen.idleTimer = -50;
                        LevelLoader.startStarReveal();
                        GameScreen.phase = 9;
                        GameScreen.tickCount = 0;
                     }
                  }
                  break;
               }
               case 12:
                  GameSaveManager.confirmToLevelSelect();
                  break;
               case 13:
                  if (GameScreen.inputAction == 2) {
                     GameScreen.playSound(9, 1);
                     GameScreen.exitMode = 4;
                     GameFlow.switchScreen(5, true, true);
                  }
                  break;
               default:
                  break;
            }

            // Saving comes after the phase logic, so a flag set by onLevelEnd or by the intro is
            // written in the same frame. Demos are never saved; extras runs write record 1 and
            // world-map runs record 0.
            if (GameScreen.miniGameSavePending) {
               GameScreen.miniGameSavePending = false;
               if (!GameScreen.isDemo) {
                  if (GameScreen.fromExtrasMenu) {
                     LevelLoader.saveRecord(1);
                  } else {
                     LevelLoader.saveRecord(0);
                  }
               }
            }
            break;
         }
         case 2: { // phase 2: drawing
            // The back buffer and the scene are drawn with the shake offset applied, while texts
            // and the HUD are drawn after the translation is reset.
            WorldMap.applyViewOffset();
            GameLogic.drawBackBuffer();
            WorldMap.resetTranslation();
            if (GameScreen.phase < 7) {
               WorldMap.applyViewOffset();
               GameLogic.drawScenePieces();
               // Each popped first-group (kind 3) sprite is drawn, and then the kind 1 scene
               // pieces touching its bounds are redrawn, clipped to those bounds. This keeps those
               // pieces in front of the sprite.
               if (GameScreen.phase == 1 && !GameScreen.quitRequested) {
                  if (GameScreen.moleSprites != null) {
                     for(int i = 0; i < GameScreen.moleSprites.length; ++i) {
                        if (GameScreen.moleSprites[i] != null && GameScreen.moleSprites[i].state != 0 && GameScreen.moleSprites[i].kind == 3) {
                           int[] bounds = GameScreen.moleSprites[i].getBounds();
                           // grow the returned bounds by one pixel on every side
                           bounds[0]--;
                           bounds[1]--;
                           bounds[2]++;
                           bounds[3]++;
                           if (bounds != null) {
                              GameScreen.moleSprites[i].drawInMiniGame();
                              int x = bounds[0];
                              int y = bounds[1];
                              int width = bounds[2] - bounds[0];
                              int height = bounds[3] - bounds[1];
                              GameScreen.setClip(GameScreen.graphics, x, y, width, height);

                              for(int j = 0; j < GameScreen.scenePieces.length; ++j) {
                                 int[] hb;
                                 if (GameScreen.scenePieces[j] != null && GameScreen.scenePieces[j].kind == 1 && (hb = GameScreen.scenePieces[j].getHitBox()) != null && LevelLoader.intersects(hb, bounds)) {
                                    GameScreen.scenePieces[j].drawInMiniGame();
                                 }
                              }

                              int screenWidth = GameScreen.screenWidth;
                              int screenHeight = GameScreen.screenHeight;
                              GameScreen.setClip(GameScreen.graphics, 0, 0, screenWidth, screenHeight);
                           }
                        }
                     }

                     // Second-group (kind 4) sprites get the same treatment with kind 2 pieces.
                     // Sprites at indices 0 to 5 redraw every intersecting piece. Sprites at index
                     // 6 and above redraw a piece only after `first` has been cleared. That
                     // happens at an intersecting piece, other than the first one met, whose top y
                     // is at or below the bottom y of the kind 2 piece before it.
                     for(int i = 0; i < GameScreen.moleSprites.length; ++i) {
                        if (GameScreen.moleSprites[i] != null && GameScreen.moleSprites[i].state != 0 && GameScreen.moleSprites[i].kind == 4) {
                           int[] bounds = GameScreen.moleSprites[i].getBounds();
                           bounds[0]--;
                           bounds[1]--;
                           bounds[2]++;
                           bounds[3]++;
                           if (bounds != null) {
                              GameScreen.moleSprites[i].drawInMiniGame();
                              int x = bounds[0];
                              int y = bounds[1];
                              int width = bounds[2] - bounds[0];
                              int height = bounds[3] - bounds[1];
                              GameScreen.setClip(GameScreen.graphics, x, y, width, height);
                              int prevBottom = 0;
                              boolean first = true;
                              boolean lastWall = true;

                              for(int j = 0; j < GameScreen.scenePieces.length; ++j) {
                                 if (GameScreen.scenePieces[j] != null && GameScreen.scenePieces[j].kind == 2) {
                                    int[] hb;
                                    if ((hb = GameScreen.scenePieces[j].getHitBox()) != null && LevelLoader.intersects(hb, bounds)) {
                                       // prevBottom - hb[1] < 1 means hb[1] >= prevBottom; for
                                       // example, a piece starting at y 40 after one ending at y
                                       // 40 qualifies.
                                       if (first && prevBottom - hb[1] < 1 && !lastWall) {
                                          first = false;
                                       }

                                       if (lastWall) {
                                          lastWall = false;
                                       }

                                       if (i < 6 || i > 5 && !first) {
                                          GameScreen.scenePieces[j].drawInMiniGame();
                                       }
                                    }

                                    // prevBottom follows every kind 2 piece in array order,
                                    // whether or not it touches the sprite.
                                    prevBottom = hb[3];
                                 }
                              }

                              int screenWidth = GameScreen.screenWidth;
                              int screenHeight = GameScreen.screenHeight;
                              GameScreen.setClip(GameScreen.graphics, 0, 0, screenWidth, screenHeight);
                           }
                        }
                     }
                  }

                  for(int i = 0; i < 5; ++i) {
                     if (GameScreen.hitEffects[i].animation != -1) {
                        GameScreen.hitEffects[i].draw();
                     }
                  }
               }

               WorldMap.resetTranslation();
               if (GameScreen.showMissText) {
                  GameScreen.mainFont.drawString(GameScreen.graphics, GameScreen.getText(3116), GameScreen.cursorX, GameScreen.missTextY, 3);
               }

               // Score popups show only during play and only while their hit effect is still
               // animating. Any positive value is shown as "+1" and anything else as "-1",
               // whatever the actual points.
               for(int i = 0; i < 5; ++i) {
                  if (GameScreen.hitEffects[i].animation != -1 && GameScreen.phase == 1 && !GameScreen.quitRequested && GameScreen.popupActive[i]) {
                     if (GameScreen.popupValue[i] > 0) {
                        GameScreen.mainFont.drawString(GameScreen.graphics, "+1", GameScreen.popupPosX[i], GameScreen.popupPosY[i], 0);
                     } else {
                        GameScreen.mainFont.drawString(GameScreen.graphics, "-1", GameScreen.popupPosX[i], GameScreen.popupPosY[i], 0);
                     }
                  }
               }
            }

            // While paused, the buffer image is drawn under the pause menu (unless screenMode is
            // 4), and no phase overlay is drawn.
            if (GameScreen.quitRequested) {
               if (GameScreen.screenMode != 4) {
                  Renderer.drawImage(GameScreen.graphics, 0, 0, 0);
               }

               PauseMenu.drawMenu();
               return;
            }

            switch (GameScreen.phase) {
               case 0: {
                  // Text 99 is shown for the first scroll step and text 101 for the second.
                  String msg = GameScreen.introTextStep == 0 ? GameScreen.getText(99) : GameScreen.getText(101);
                  GameScreen.mainFont.drawString(GameScreen.graphics, msg, GameScreen.introTextX, GameScreen.introTextY, 3);
                  GameLogic.drawHud();
                  break;
               }
               case 1:
                  GameLogic.drawHud();
                  break;
               case 6:
                  if (GameScreen.introTextId != -1) {
                     // Text ids pack a group and an index as group * 1024 + index; 3106, for
                     // example, is index 34 of group 3.
                     int group = GameScreen.introTextId / 1024;
                     String text;
                     if ((text = GameLoop.getString(GameScreen.introTextId % 1024, group)) != null) {
                        CellState.showCell(9, 26);
                        GameScreen.drawText(GameScreen.graphics, text, 9, 27);
                        if (GameScreen.introPage == 1) {
                           LevelLoader.setCell(9, 28, 6, 25);
                           CellState.showCell(9, 28);
                        } else if (GameScreen.introPage == 2) {
                           LevelLoader.setCell(9, 28, 6, 25);
                           CellState.showCell(9, 28);
                        }

                        CellState.showCell(9, 29);
                     }
                  }

                  GameLogic.drawHud();
                  break;
               case 7:
                  Renderer.drawImage(GameScreen.graphics, 0, 0, 0);
                  GameScreen.drawElement(GameScreen.graphics, 13, 67);
                  GameScreen.drawText(GameScreen.graphics, GameScreen.getText(3115), 13, 68);
                  GameScreen.updateElementAnimation(13, 69);
                  GameScreen.drawElement(GameScreen.graphics, 13, 69);
                  break;
               case 8:
                  Renderer.drawImage(GameScreen.graphics, 0, 0, 0);
                  CellState.showCell(13, 60);
                  CellState.showCell(13, 61);
                  CellState.showCell(13, 62);
                  LevelLoader.drawEarnedStars(new int[]{57, 58, 59});
                  break;
               case 9: {
                  Renderer.drawImage(GameScreen.graphics, 0, 0, 0);
                  GameScreen.graphics.setColor(15608356);
                  int width = GameConstants.WIDTH;
                  int height = GameConstants.HEIGHT;
                  GameScreen.fillRect(GameScreen.graphics, 0, 0, width, height);
                  CellState.showCell(13, 51);
                  CellState.showCell(13, 52);
                  CellState.drawCellText(13, 48);
                  CellState.drawCellText(13, 53);
                  String valueText = new StringBuffer().append(LevelLoader.formatTime(GameScreen.lastElapsed)).append("/").append(LevelLoader.formatTime(GameScreen.timeLimit)).toString();
                  GameScreen.drawText(GameScreen.graphics, valueText, 13, 54);
                  CellState.drawCellText(13, 55);
                  valueText = Integer.toString(GameScreen.misses);
                  GameScreen.drawText(GameScreen.graphics, valueText, 13, 56);
                  CellState.drawCellText(13, 63);
                  valueText = Integer.toString(GameScreen.score);
                  GameScreen.drawText(GameScreen.graphics, valueText, 13, 64);
                  // Cell 70 blinks: it is shown on 9 of every 20 ticks, when the remainder is 11
                  // to 19.
                  if (GameScreen.tickCount % 20 > 10) {
                     CellState.drawCellText(13, 70);
                  }

                  drawResults();
                  break;
               }
               case 10:
                  drawResults();
                  break;
               case 12:
                  GameSaveManager.drawMessagePanel(GameScreen.graphics);
                  break;
               case 13:
                  GameScreen.drawElement(GameScreen.graphics, 7, 28);
                  // The "XXX" token in text 1062 is replaced by "70", the same value computeScore
                  // stores in ratingThreshold.
                  GameScreen.drawText(GameScreen.graphics, GameScreen.replaceToken(GameScreen.getText(1062), "XXX", "70"), 7, 27, 0, 50);
                  if ((GameScreen.flagBits & 512) != 0) {
                     CellState.drawCellText(16, 69);
                  }
                  break;
               default:
                  break;
            }
            break;
         }
         case 3: // phase 3: release level data
            // Drops the level's arrays and sprites so no state carries into the next run. misses
            // is reset here rather than in the setup step, so it stays readable on the results
            // screens until release.
            LevelLoader.refreshLayers();
            GameScreen.gfxCache = null;
            GameScreen.firstHoles = null;
            GameScreen.firstHoleCount = 0;
            GameScreen.secondHoles = null;
            GameScreen.secondHoleCount = 0;
            GameScreen.moleSprites = null;
            GameScreen.hitEffects = null;
            GameScreen.scenePieces = null;
            GameScreen.spawnWindowStart = null;
            GameScreen.windowEnd = null;
            GameScreen.spawnCounts = null;
            GameScreen.spawnLimits = null;
            GameScreen.spawnChance = null;
            GameScreen.kinds = null;
            GameScreen.spawnFlags = null;
            GameScreen.spawnMode = null;
            GameScreen.introTextId = -1;
            GameScreen.misses = 0;
            GameScreen.stopSound();
            break;
         default:
            break;
      }

   }

   /**
    * Restarts animation 0 of cursorRenderer, the renderer that drawStatus draws.
    */
   public static void restartHeadAnimation() {
      GameScreen.cursorRenderer.setAnimation(0, -1);
   }

   public static void refreshCanvas() {
      Renderer.surfaces[0][0].getGraphics();
   }

   /**
    * Switches the puzzle to screen 1 and, for a valid set index, starts levelIndex at the first
    * entry of that set's range. An out-of-range index still sets messageSet.
    */
   public static void showMessageSet(int setIndex) {
      GameScreen.puzzleScreen = 1;
      GameScreen.messageSet = setIndex;
      if (setIndex >= 0 && GameScreen.messageSet < GameScreen.messageRanges.length) {
         GameScreen.levelIndex = GameScreen.messageRanges[GameScreen.messageSet][0];
      }

   }

   /**
    * Shared by phases 9 and 10. A loss shows a waiting panel until endTimer runs out, then the
    * retry/quit menu. An extras win shows the record table with the new row highlighted, and a
    * level win draws the earned stars except in phase 10. Each draw of a won run raises tickCount,
    * which the update step uses as its clock.
    */
   private static void drawResults() {
      if (!GameScreen.miniGameWon) {
         if (GameScreen.endTimer <= 0) {
            CellState.showCell(12, 0);
            CellState.drawCellText(12, 4);
            CellState.drawCellText(12, 3);
            GameScreen.drawElement(GameScreen.graphics, 12, 1, LevelScreen.isHighlighted(GameScreen.menuChoice == 1));
            GameScreen.drawElement(GameScreen.graphics, 12, 2, LevelScreen.isHighlighted(GameScreen.menuChoice == 2));
            GameScreen.drawText(GameScreen.graphics, GameScreen.getText(4), 2, 4);
            GameScreen.drawText(GameScreen.graphics, GameScreen.getText(5), 2, 5);
            GameRender.drawSoftKeyIcons();
            return;
         }

         CellState.showCell(9, 7);
         return;
      }

      if (GameScreen.fromExtrasMenu) {
         CellState.showCell(16, 38);
         if (GameScreen.highlightRow >= 0) {
            CellState.showCell(16, GameScreen.highlightRow);
         }

         CellState.showCell(16, 39);
         CellState.drawCellText(16, 40);
         CellState.drawCellText(16, 47);
         CellState.drawCellText(16, 54);
         CellState.showCell(16, 61);
         CellState.showCell(16, 62);
         int slot = GameScreen.gameLevelIndex;

         // Row i fills group 16 cells i+41 (rank), i+55 (time), i+63 (misses) and i+48 (score),
         // the same cells that onLevelEnd makes flash.
         for(int i = 0; i < GameScreen.recordCounts[slot]; ++i) {
            GameScreen.drawText(GameScreen.graphics, Integer.toString(i + 1), 16, i + 41);
            GameScreen.drawText(GameScreen.graphics, LevelLoader.formatTime(GameScreen.recordTimes[slot][i]), 16, i + 55);
            GameScreen.drawText(GameScreen.graphics, Integer.toString(GameScreen.recordMisses[slot][i]), 16, i + 63);
            GameScreen.drawText(GameScreen.graphics, Integer.toString(GameScreen.recordScores[slot][i]), 16, i + 48);
         }

         if ((GameScreen.flagBits & 512) != 0) {
            CellState.drawCellText(16, 69);
         }

         ++GameScreen.tickCount;
         return;
      }

      if (GameScreen.phase != 10) {
         LevelLoader.drawEarnedStars(new int[]{57, 58, 59});
      }

      ++GameScreen.tickCount;
   }

   public static void setPuzzleScreen(int screen) {
      GameScreen.puzzleScreen = screen;
      if (screen == 4) {
         GameScreen.menuChoice = 1;
      }

   }

   /**
    * Follows the track from start, entering it with startFlags, and returns the number of pieces
    * recorded. Each hop stores the piece index in outIndices and its entry and exit sides in
    * outFlags. reachedTarget is set when the walk arrives at goal, or when start is goal and has a
    * valid exit. An out-of-range start or goal returns 0 with reachedTarget false.
    */
   public static int findPath(int start, int startFlags, int goal, int[] outIndices, int[][] outFlags) {
      int hops = 0;
      GameScreen.reachedTarget = false;
      if (start >= 0 && start < GameScreen.units.length && goal >= 0 && goal < GameScreen.units.length) {
         boolean[] visited = new boolean[GameScreen.units.length];
         int current = start;
         int flags = startFlags;
         boolean ok = true;
         int link;
         // exitSide gives the side a piece leads out of for the given entry, or 0 when it cannot
         // be passed; a blocked start piece ends the search with 0 hops.
         if ((link = GameScreen.units[start].exitSide(startFlags)) != 0) {
            if (outIndices != null && outFlags != null) {
               outIndices[0] = start;
               outFlags[0][0] = startFlags;
               outFlags[0][1] = link;
               ++hops;
            }

            // From here on, flags holds the mirrored exit side, which is the side the next piece
            // is entered from.
            flags = mirrorFlags(link);
            if (start == goal) {
               GameScreen.reachedTarget = true;
               ok = true;
            }
         } else {
            ok = false;
         }

         // lastHops starts one below hops so the loop runs at least once. A pass that adds no hop
         // ends the loop, and hops only grow when both output arrays are given.
         int lastHops = hops - 1;

         // follow linked neighbours until the goal is reached or no new link is found
         while(current != goal && ok && lastHops < hops) {
            lastHops = hops;

            // A neighbour must be visible and unvisited, and sit 30 pixels from the current piece
            // on the side it exits through. For example, an exit of 16777216 mirrors to 33554432,
            // and mirroring that back matches only a piece found at from.y - 30. The scan
            // continues from the new current piece within the same pass, so one pass can add
            // several hops.
            for(int i = 0; i < GameScreen.units.length; ++i) {
               if (i != current && !visited[i]) {
                  Sprite from = GameScreen.units[current];
                  Sprite to = GameScreen.units[i];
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
                  // The neighbour must also be connected and passable from the side it is entered
                  // on.
                  if (incoming == mirrorFlags(flags) && GameScreen.units[i].connected && (nextLink = GameScreen.units[i].exitSide(flags)) != 0) {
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
                        GameScreen.reachedTarget = true;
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

   /**
    * Fills drawOrder with the four car indices ordered by ascending y, so renderWorld draws cars
    * with a larger y later and on top.
    */
   public static void sortDrawOrderByY() {
      int i;
      for(i = 0; i < 4; ++i) {
         GameScreen.drawOrder[i] = i;
      }

      for(i = 0; i < 4; ++i) {
         for(int j = i + 1; j < 4; ++j) {
            int a = GameScreen.drawOrder[i];
            int b = GameScreen.drawOrder[j];
            if (GameScreen.trainCars[a].y > GameScreen.trainCars[b].y) {
               int tmp = GameScreen.drawOrder[i];
               GameScreen.drawOrder[i] = b;
               GameScreen.drawOrder[j] = tmp;
            }
         }
      }

   }

   /**
    * Looks for v among the last path entries up to pathIndex, at most four starting at
    * getWindowStart, and never past the end of path.
    */
   public static boolean containsTile(int v) {
      boolean found = false;

      for (int j = getWindowStart(); j >= 0 && j <= GameScreen.pathIndex && j < GameScreen.path.length; j++) {
         if (GameScreen.path[j] == v) {
            found = true;
            break;
         }
      }

      return found;
   }

   /**
    * Records a won run and moves to phase 7. An extras run advances the extras level when the
    * score beats ratingThreshold (or for level pick 10) and inserts the run into the score table.
    * A world-map run marks the cell cleared, stores lastRating as its stars and may flag the first
    * unlock.
    */
   public static void onLevelEnd() {
      if (GameScreen.fromExtrasMenu) {
         if (GameScreen.levelPick == 10 || GameScreen.score > GameScreen.ratingThreshold) {
            GameFlow.advanceLevel(GameScreen.extrasGameIndex, GameScreen.gameLevelIndex);
         }

         LevelLoader.restoreGroup(16);
         int slot = GameScreen.gameLevelIndex;
         // The table row stores this run's elapsed time, misses and score.
         int time = GameScreen.elapsed;
         int misses = GameScreen.misses;
         int score = GameScreen.score;
         int insertAt = -1;
         // The new run goes before the first entry with a strictly lower score, so equal scores
         // keep the older run first; scores 300, 200, 100 and a new 200 give insertAt 2.
         if (GameScreen.recordCounts[slot] > 0) {
            for(int i = 0; i < GameScreen.recordCounts[slot]; ++i) {
               if (GameScreen.recordScores[slot][i] < score) {
                  insertAt = i;
                  break;
               }
            }

            if (insertAt < 0) {
               insertAt = GameScreen.recordCounts[slot];
            }
         } else {
            insertAt = 0;
         }

         // The table holds six rows: rows from insertAt down shift by one and the sixth is
         // dropped. With six rows and a score lower than all of them, insertAt is 6 and nothing is
         // inserted or highlighted.
         if (insertAt >= 0 && insertAt <= 5) {
            for(int i = 5; i > insertAt; --i) {
               GameScreen.recordTimes[slot][i] = GameScreen.recordTimes[slot][i - 1];
               GameScreen.recordMisses[slot][i] = GameScreen.recordMisses[slot][i - 1];
               GameScreen.recordScores[slot][i] = GameScreen.recordScores[slot][i - 1];
            }

            GameScreen.recordTimes[slot][insertAt] = time;
            GameScreen.recordMisses[slot][insertAt] = misses;
            GameScreen.recordScores[slot][insertAt] = score;
            if (GameScreen.recordCounts[slot] < 6) {
               ++GameScreen.recordCounts[slot];
            }
         }

         GameScreen.highlightRow = -1;
         if (insertAt >= 0 && insertAt < 6) {
            // highlightRow is the group 16 cell for that row (70 + row), and the four cells of the
            // row flash.
            GameScreen.highlightRow = insertAt + 70;
            CellState.setHighlightFrame(16, insertAt + 41, 5);
            CellState.setHighlightFrame(16, insertAt + 55, 5);
            CellState.setHighlightFrame(16, insertAt + 63, 5);
            CellState.setHighlightFrame(16, insertAt + 48, 5);
         }

         GameScreen.miniGameSavePending = true;
      } else if (!GameScreen.isDemo) {
         GameScreen.clearedLevels[GameScreen.curRow][GameScreen.curCol] = true;
         GameScreen.setLevelStars(GameScreen.curRow, GameScreen.curCol, GameScreen.lastRating);
         PauseMenu.updateUnlocks(true);
         // Only the first win sets unlockFlags[0]; justUnlocked then routes phase 9 to the unlock
         // message.
         if (!GameScreen.unlockFlags[0]) {
            GameScreen.unlockFlags[0] = true;
            GameScreen.unlockPending[0] = true;
            GameScreen.justUnlocked = true;
         }

         GameScreen.miniGameSavePending = true;
      }

      Renderer.surfaces[0][0].getGraphics();
      GameScreen.phase = 7;
   }

   /**
    * Scores the puzzle: up to 200 for the collected share, 70 * livesLeft / 3 for lives, and up to
    * 50 for time left. Example: 10 of maxCollected 20, 3 lives and 30000 of 60000 ms left give 100
    * + 70 + 25 = 195, rating 2. One life adds 23. The bands are 250, 180 and 110 for 3, 2 and 1
    * stars.
    */
   public static void computeRating() {
      GameScreen.stateTimer = 0;
      // maxCollected is kept at least 1 and a timeLimit of 0 becomes 360000, so neither divisor
      // below is zero.
      GameScreen.maxCollected = GameScreen.maxCollected <= 0 ? 1 : GameScreen.maxCollected;
      int remaining = GameScreen.timeLimit - GameScreen.elapsedTime;
      if (GameScreen.timeLimit == 0) {
         GameScreen.timeLimit = 360000;
      }

      GameScreen.score = GameScreen.collected * 200 / GameScreen.maxCollected + GameScreen.livesLeft * 70 / 3 + remaining * 50 / GameScreen.timeLimit;
      if (GameScreen.score < 0) {
         GameScreen.score = 0;
      }

      int rating = 0;
      if (GameScreen.score >= 250) {
         rating = 3;
      } else if (GameScreen.score >= 180) {
         rating = 2;
      } else if (GameScreen.score >= 110) {
         rating = 1;
      }

      GameScreen.lastRating = rating;
      PauseMenu.applyRating(rating);
   }

   /**
    * Draws the puzzle HUD only when not paused: the collected count, one life icon per remaining
    * life up to three, the speed button on puzzle screens other than 0 and 1, the pause button,
    * and the head cursor. The cursor shows while the target is unreached or path is left.
    */
   public static void drawStatus() {
      if (!GameScreen.quitRequested) {
         GameRender.drawCursor(GameScreen.gridCursorX, GameScreen.gridCursorY);
         CellState.showCell(11, 0);
         CellState.showCell(11, 3);
         String text = String.valueOf(GameScreen.collected);
         GameScreen.drawText(GameScreen.graphics, text, 11, 4);
         CellState.showCell(11, 1);
         int[] tiles = new int[]{6, 5, 2};

         for(int i = 0; i < tiles.length && i < GameScreen.livesLeft; ++i) {
            CellState.showCell(11, tiles[i]);
         }

         if (GameScreen.puzzleScreen != 1 && GameScreen.puzzleScreen != 0) {
            if (GameScreen.speedMode == 8) {
               // The speed button is lit while its choice is pending or while the matching speed
               // is active.
               GameScreen.drawElement(GameScreen.graphics, 11, 7, LevelScreen.isHighlighted(GameScreen.menuChoice == 8) || GameScreen.speed > GameScreen.baseSpeed);
            } else if (GameScreen.speedMode == 7) {
               GameScreen.drawElement(GameScreen.graphics, 11, 8, LevelScreen.isHighlighted(GameScreen.menuChoice == 7) || GameScreen.speed == GameScreen.baseSpeed);
            }
         }

         GameScreen.drawElement(GameScreen.graphics, 6, 20, LevelScreen.isHighlighted(GameScreen.menuChoice == 20));
         if (GameScreen.cursorRenderer != null && (!GameScreen.reachedTarget || GameScreen.pathIndex < GameScreen.pathLength) && !GameScreen.quitRequested) {
            GameScreen.cursorRenderer.draw();
         }

      }
   }

   /**
    * Handles puzzle input in two stages, like pollPause. A pause action or a speed toggle picks
    * menuChoice and starts a frame lock; when the lock expires the choice is applied and reset to
    * -1. Choice 8 triples the speed (baseSpeed 4 gives 12), choice 7 restores baseSpeed, and
    * choice 20 opens the pause menu.
    */
   public static void pollMenu() {
      if (!LevelScreen.isFrameHeld()) {
         if (GameScreen.inputAction == 0) {
            GameScreen.menuChoice = 20;
         }

         // normalSpeed flips on each toggle, so the toggle alternates between choices 8 and 7.
         if (GameScreen.inputAction == 1 && GameScreen.puzzleScreen == 2) {
            if (GameScreen.normalSpeed) {
               GameScreen.menuChoice = 8;
               GameScreen.normalSpeed = false;
               GameScreen.playSound(9, 1);
            } else {
               GameScreen.menuChoice = 7;
               GameScreen.normalSpeed = true;
               GameScreen.playSound(9, 1);
            }
         }

         // The lock starts only if this frame produced both a choice and an input.
         if (GameScreen.menuChoice != -1 && GameScreen.inputAction != -1) {
            LevelScreen.setFrameLock();
         }
      } else {
         LevelScreen.tickFrameLock();
         if (LevelScreen.isFrameLockExpired()) {
            LevelScreen.clearFrameLock();
            switch (GameScreen.menuChoice) {
               case 7:
                  GameScreen.speedMode = 7;
                  GameScreen.speed = GameScreen.baseSpeed;
                  break;
               case 8:
                  GameScreen.speedMode = 8;
                  GameScreen.speed = GameScreen.baseSpeed * 3;
                  break;
               case 20:
                  PauseMenu.openMenu();
                  refreshCanvas();
                  GameScreen.quitRequested = true;
                  break;
               default:
                  break;
            }

            GameScreen.menuChoice = -1;
         }
      }

   }

   /**
    * Rebuilds the path from the start of the four-entry window, keeping that piece's entry side,
    * and rewrites pathPieces and pathSides from index 0. pathIndex drops by the same amount so it
    * stays on the same piece. Example: pathIndex 6 gives a window start of 3, so old entry 3
    * becomes entry 0 and pathIndex becomes 3.
    */
   public static void retracePath() {
      int idx = getWindowStart();
      GameScreen.pathLength = findPath(GameScreen.pathPieces[idx], GameScreen.pathSides[idx][0], GameScreen.endIndex, GameScreen.pathPieces, GameScreen.pathSides);
      GameScreen.pathIndex -= idx;
   }

   /**
    * Slot 0 or 1 remembers a piece and its position and moves that slot's marker there.
    * lastClickTime is reset to 2000 even when the arguments are out of range.
    */
   public static void selectSwapPiece(int unitIndex, int slot) {
      GameScreen.lastClickTime = 2000;
      if (slot < 2 && slot >= 0 && unitIndex >= 0 && unitIndex < GameScreen.units.length) {
         GameScreen.selectedPair[slot] = unitIndex;
         GameScreen.swapPoints[slot][0] = GameScreen.units[unitIndex].x;
         GameScreen.swapPoints[slot][1] = GameScreen.units[unitIndex].y;
         GameScreen.swapMarkers[slot].setPosition(GameScreen.swapPoints[slot][0], GameScreen.swapPoints[slot][1]);
      }

   }

   /**
    * Returns the first index of a window of up to four path entries ending at pathIndex: pathIndex
    * 2 gives 0, and pathIndex 6 gives 3.
    */
   private static int getWindowStart() {
      int start = 0;
      if (GameScreen.pathIndex >= 4) {
         start = GameScreen.pathIndex - 4 + 1;
      }

      return start;
   }

   /**
    * The pause action starts a frame lock with a click. When the lock expires the pause menu opens
    * and quitRequested is set, which routes later update steps to the pause menu.
    */
   public static void pollPause() {
      if (!LevelScreen.isFrameHeld()) {
         if (GameScreen.inputAction == 0) {
            LevelScreen.setFrameLock();
            GameScreen.playSound(9, 1);
         }
      } else {
         LevelScreen.tickFrameLock();
         if (LevelScreen.isFrameLockExpired()) {
            LevelScreen.clearFrameLock();
            PauseMenu.openMenu();
            GameScreen.quitRequested = true;
         }
      }

   }

   /**
    * Draws connected top-level pieces into the renderer's buffer, which is then drawn to the
    * screen. On top follow the two selected swap pieces and their markers, all connected units,
    * and the four train cars in drawOrder. minX, minY, maxX and maxY widen to cover the positions
    * of qualifying pieces.
    */
   public static void renderWorld() {
      if (GameScreen.units != null) {
         for(int i = 0; i < GameScreen.units.length; ++i) {
            if (GameScreen.units[i] != null && GameScreen.units[i].connected) {
               Sprite unit;
               if ((unit = GameScreen.units[i]).connected) {
                  if (unit.parent == null && unit.imageIndex >= 0 && GameScreen.sprites[unit.imageIndex] != null) {
                     Renderer.drawSprite(GameScreen.sprites[unit.imageIndex], unit.frame, unit.x, unit.y, unit.flip);
                  }

                  int frameW = GameScreen.sprites[3].getWidth(5);
                  int frameH = GameScreen.sprites[3].getHeight(5);
                  // The minimum values are seeded from a connected unit only while both are still
                  // 0.
                  if (GameScreen.minX == 0 && GameScreen.minY == 0) {
                     GameScreen.minX = unit.x;
                     GameScreen.minY = unit.y;
                  }

                  // lastX and lastY follow the latest image-3 piece with a frame below 5 that lies
                  // more than one frame size from every screen edge. The bounds below extend from
                  // that point, so a unit that does not qualify repeats the previous point.
                  if (unit.imageIndex == 3 && unit.frame < 5 && unit.x < GameConstants.WIDTH - frameW && unit.y < GameConstants.HEIGHT - frameH && unit.x > frameW && unit.y > frameH) {
                     GameScreen.lastX = unit.x;
                     GameScreen.lastY = unit.y;
                  }
               }

               if (GameScreen.maxX <= GameScreen.lastX) {
                  GameScreen.maxX = GameScreen.lastX;
               }

               if (GameScreen.maxY <= GameScreen.lastY) {
                  GameScreen.maxY = GameScreen.lastY;
               }

               if (GameScreen.minX >= GameScreen.lastX) {
                  GameScreen.minX = GameScreen.lastX;
               }

               if (GameScreen.minY >= GameScreen.lastY) {
                  GameScreen.minY = GameScreen.lastY;
               }
            }
         }
      }

      Renderer.drawImage(GameScreen.graphics, 0, 0, 0);
      if (GameScreen.selectedPair != null && GameScreen.swapMarkers != null) {
         for(int i = 0; i < GameScreen.swapMarkers.length; ++i) {
            if (GameScreen.selectedPair[i] != -1 && GameScreen.swapMarkers[i] != null) {
               Sprite unit;
               if (!GameScreen.quitRequested && (unit = GameScreen.units[GameScreen.selectedPair[i]]).parent == null && unit.imageIndex >= 0 && GameScreen.sprites[unit.imageIndex] != null) {
                  GameScreen.sprites[unit.imageIndex].drawFrame(GameScreen.graphics, unit.frame, unit.x, unit.y, unit.flip, 0, 0);
               }

               if (!GameScreen.quitRequested) {
                  GameScreen.swapMarkers[i].draw();
               }
            }
         }
      }

      if (GameScreen.units != null && !GameScreen.quitRequested) {
         for(int i = 0; i < GameScreen.units.length; ++i) {
            if (GameScreen.units[i] != null && GameScreen.units[i].connected) {
               GameScreen.units[i].draw();
            }
         }
      }

      // trainCars are drawn in the order set by sortDrawOrderByY, so drawOrder must have been
      // filled first.
      if (GameScreen.trainCars != null && !GameScreen.quitRequested) {
         for(int i = 0; i < 4; ++i) {
            int idx = GameScreen.drawOrder[i];
            GameScreen.trainCars[idx].draw();
         }
      }

   }

   /**
    * Draws the puzzle results. A loss shows the retry/quit menu at once and marks menuDirty. An
    * extras win shows the high-score table, and a level win draws the stars unless puzzleScreen is
    * 4. stateTimer counts the draws of a won run.
    */
   public static void drawPuzzleResults() {
      if (!GameScreen.puzzleWon) {
         CellState.showCell(12, 0);
         CellState.drawCellText(12, 4);
         CellState.drawCellText(12, 3);
         GameScreen.drawElement(GameScreen.graphics, 12, 1, LevelScreen.isHighlighted(GameScreen.menuChoice == 1));
         GameScreen.drawElement(GameScreen.graphics, 12, 2, LevelScreen.isHighlighted(GameScreen.menuChoice == 2));
         GameScreen.drawText(GameScreen.graphics, GameScreen.getText(4), 2, 4);
         GameScreen.drawText(GameScreen.graphics, GameScreen.getText(5), 2, 5);
         GameScreen.menuDirty = true;
         GameRender.drawSoftKeyIcons();
      } else if (GameScreen.fromExtrasMenu) {
         CellState.showCell(16, 0);
         if (GameScreen.highlightRow >= 0) {
            CellState.showCell(16, GameScreen.highlightRow);
         }

         CellState.showCell(16, 1);
         CellState.showCell(16, 4);
         CellState.showCell(16, 5);
         CellState.drawCellText(16, 2);
         CellState.drawCellText(16, 3);
         CellState.drawCellText(16, 37);
         CellState.showCell(16, 30);
         int slot = GameScreen.gameLevelIndex;

         // Row i fills group 16 cells i+6 (rank), i+12 (collected), i+18 (score), i+24 (time) and
         // i+31 (lives).
         for(int i = 0; i < GameScreen.hsCount[slot]; ++i) {
            GameScreen.drawText(GameScreen.graphics, Integer.toString(i + 1), 16, i + 6);
            GameScreen.drawText(GameScreen.graphics, Integer.toString(GameScreen.hsCollected[slot][i]), 16, i + 12);
            GameScreen.drawText(GameScreen.graphics, Integer.toString(GameScreen.hsScore[slot][i]), 16, i + 18);
            GameScreen.drawText(GameScreen.graphics, LevelLoader.formatTime(GameScreen.hsTime[slot][i]), 16, i + 24);
            GameScreen.drawText(GameScreen.graphics, Integer.toString(GameScreen.hsLives[slot][i]), 16, i + 31);
         }

         if ((GameScreen.flagBits & 512) != 0) {
            CellState.drawCellText(16, 69);
         }

         ++GameScreen.stateTimer;
      } else {
         if (GameScreen.puzzleScreen != 4) {
            LevelLoader.drawEarnedStars(new int[]{36, 37, 38});
         }

         ++GameScreen.stateTimer;
      }

   }

   // swaps each direction bit for its opposite (up/down, left/right)
   public static int mirrorFlags(int flags) {
      // Bits other than the four direction bits are dropped, and each set bit maps to its partner,
      // so 16777216 | 67108864 gives 33554432 | 134217728. Applying the method twice returns the
      // direction bits unchanged.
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
