/*
 * Runs a world's level list (screen 8 of GameScreen.handleState) and holds world-map helpers.
 * Setup builds the five slot ids, clamps the cursor to worldProgress and picks a sub-state in
 * menuState: 0 browse, 1 reveal new slots, 2 count up a slot's collectibles, 3 world-collectibles
 * notice, 4 overlay menu, 5 quit wait. Updates use GameScreen's lock pattern and save record 0
 * when stateDirty is set. The other methods answer unlock and star questions from worldProgress
 * and levelStars, and draw world icons with their lock animation.
 */
import javax.microedition.lcdui.Graphics;

public final class WorldMap {
    // stars needed to open world w: layout element [5][64], slot 5 + 2w
    static int getRequiredStars(int world) {
        return GameScreen.layoutCells[5][64][5 + (world << 1)];
    }
    // the map behind the worlds: its decorations, layout 5 elements 6-19
    static void drawBackground(Graphics g) {
        for (int i = 6; i < 20; i++) {
            GameScreen.drawElement(g, 5, i);
        }
    }
   /**
    * phase is GameScreen's step: 0 setup, 1 update, 2 draw, 3 teardown.
    */
   public static void handleState(int phase) {
      int i;
      int savedX;
      int savedY;
      int vX;
      if(phase == 0) {
         LevelScreen.clearFrameLock();
         GameScreen.stateDirty = false;
         GameScreen.animSpeed = 1;
         GameScreen.musicMode = 1;
         LevelLoader.restoreGroup(8);
         GameScreen.hintShown = false;
         GameScreen.levelIds = new int[5];
         // Lock animation renderer, hidden until a lock plays.
         GameScreen.cursorRenderer = new Renderer(GameScreen.sprites[60], 0, 0);
         GameScreen.cursorRenderer.setAnimation(-1, 1);
         GameScreen.cursorSlot = -1;
         GameScreen.slotState = new int[5];
         // Slot i's element id is i + 1, which also serves as its selection value.
         GameScreen.levelIds[0] = 1;
         GameScreen.levelIds[1] = 2;
         GameScreen.levelIds[2] = 3;
         GameScreen.levelIds[3] = 4;
         GameScreen.levelIds[4] = 5;
         // Unless the overlay is open or the quit wait is active, the remembered slot is selected.
         if(!GameScreen.overlayOpen && GameScreen.menuState != 3) {
            GameScreen.selection = GameScreen.levelIds[GameScreen.selectedIndex];
         }

         // A cursor out of range or past the world's progress moves to the furthest reachable
         // slot; for example, progress 2 and cursor 4 give 2.
         if(GameScreen.cursorIndex < 0 || GameScreen.cursorIndex >= 5 || GameScreen.cursorIndex > GameScreen.worldProgress[GameScreen.currentWorld]) {
            GameScreen.cursorIndex = GameScreen.worldProgress[GameScreen.currentWorld];
         }

         GameScreen.selectedIndex = GameScreen.cursorIndex;
         // Start order: a collectible count-up first, then slots waiting to be revealed, then the
         // overlay, and otherwise browsing.
         if((GameScreen.pendingSlot = findPendingSlot()) >= 0) {
            GameScreen.phaseTimer = 150;
            GameScreen.menuState = 2;
         } else if(PauseMenu.hasSlotsToReveal(GameScreen.currentWorld)) {
            GameScreen.lastSlotDone = false;
            GameScreen.menuState = 1;
            GameScreen.animTimer = 0;
            GameScreen.overlayOpen = false;
         } else if(GameScreen.overlayOpen) {
            GameScreen.menuState = 4;
         } else {
            GameScreen.menuState = 0;
         }

         try {
            if(GameSaveManager.isSoundPlaying() && GameScreen.getCurrentSoundId() != 4) {
               GameScreen.stopSound();
            }

            GameScreen.playSound(4, 1);
         } catch (Exception e) {
            ;
         }
      } else {
         int key;
         if(phase == 1) {
            if(GameScreen.musicEnabled && !GameSaveManager.isSoundPlaying()) {
               GameScreen.playSound(4, 1);
            }

            // An open overlay takes the input whatever menuState is.
            if(GameScreen.overlayOpen) {
               handleMenuInput();
            } else {
               switch(GameScreen.menuState) {
               case 0:
                  updateLockAnimation();
                  key = -1;
                  if(!LevelScreen.isFrameHeld()) {
                     key = GameScreen.getPressedKey();
                  }

                  GameScreen.action = -1;
                  switch(key) {
                  case 1:
                  case 8:
                     // The cursor moves between slot 0 and the smaller of the world's progress and
                     // 4, with no wrap.
                     if(GameScreen.cursorIndex - 1 >= 0) {
                        --GameScreen.cursorIndex;
                        GameScreen.selection = GameScreen.levelIds[GameScreen.cursorIndex];
                     }
                     break;
                  case 2:
                  case 14:
                     if(GameScreen.cursorIndex + 1 <= GameScreen.worldProgress[GameScreen.currentWorld] && GameScreen.cursorIndex + 1 <= 4) {
                        ++GameScreen.cursorIndex;
                        GameScreen.selection = GameScreen.levelIds[GameScreen.cursorIndex];
                     }
                     break;
                  case 5:
                  case 11:
                  case 18:
                     GameScreen.action = 2;
                     break;
                  // Back picks element 6, which returns to the world map after the lock.
                  case 19:
                     GameScreen.selection = 6;
                  }

                  // Confirm and back start the lock and play sound 9; the choice is carried out
                  // when the lock expires.
                  if(!LevelScreen.isFrameHeld()) {
                     if(GameScreen.action == 2 || GameScreen.selection == 6) {
                        LevelScreen.setFrameLock();
                        GameScreen.playSound(9, 1);
                     }
                     break;
                  } else {
                     LevelScreen.tickFrameLock();
                     if(!LevelScreen.isFrameLockExpired()) {
                        break;
                     }

                     if(GameScreen.overlayOpen) {
                        if(GameScreen.selection == 11) {
                           GameFlow.switchScreen(7, false, false);
                           GameScreen.overlayOpen = false;
                        } else if(GameScreen.selection == 12) {
                           GameScreen.overlayOpen = false;
                        }
                        break;
                     } else {
                        if(GameScreen.selection == 6) {
                           GameFlow.switchScreen(7, false, false);
                           break;
                        }
                        // Selection 7 goes to the quit wait (menuState 5).
                        if(GameScreen.selection == 7) {
                           GameScreen.menuState = 5;
                           GameScreen.selection = -1;
                           break;
                        }
                        // An unlocked slot starts by its kind: a hidden-object level through
                        // PauseMenu.startHiddenLevel, the mini-game as state 10 with effect 15, or
                        // the puzzle as state 11.
                        if(GameScreen.cursorIndex >= 0 && PauseMenu.isUnlocked(GameScreen.cursorIndex)) {
                           i = GameScreen.cursorIndex;
                           int slotType = GameScreen.WORLD_LEVEL_TYPES[GameScreen.currentWorld][i];
                           // the slot played (world, slot): the mini-game and the puzzle mark it seen and cleared
                           GameScreen.curRow = GameScreen.currentWorld;
                           GameScreen.curCol = i;
                           if((GameScreen.levelPick = GameScreen.WORLD_LEVEL_IDS[GameScreen.currentWorld][i]) >= 1) {
                              switch(slotType) {
                              case 1:
                                 PauseMenu.startHiddenLevel(GameScreen.currentWorld, GameScreen.levelPick);
                                 break;
                              case 2:
                                 GameScreen.effectId = 15;
                                 GameFlow.switchScreen(10, true, true);
                                 break;
                              case 3:
                                 GameScreen.gameLevelIndex = GameScreen.levelPick - 1; // the puzzle's level, as its list sets it
                                 GameFlow.switchScreen(11, true, true);
                              }
                           }

                           GameScreen.selectedIndex = GameScreen.cursorIndex;
                           GameScreen.selection = -1;
                        }
                        break;
                     }
                  }
               case 1:
                  // Reveal: each time the timer passes 300 ms, the first pending slot is shown and
                  // 400 ms is taken off. The first slot appears after about 300 ms and each next
                  // one about 400 ms later. With none left, the list saves and returns to browsing
                  // or to the overlay.
                  if(GameScreen.lastSlotDone) {
                     GameScreen.action = -1;
                     if(GameScreen.overlayOpen) {
                        GameScreen.menuState = 4;
                        GameScreen.lastSlotDone = false;
                     } else {
                        GameScreen.stateDirty = true;
                        GameScreen.menuState = 0;
                        GameScreen.lastSlotDone = false;
                     }
                  } else {
                     GameScreen.animTimer += GameScreen.deltaTime;

                     while(GameScreen.animTimer > 300) {
                        // first slot of the stage still waiting to be revealed
                        i = 0;

                        while(true) {
                           if(i >= GameScreen.revealPending[GameScreen.currentWorld].length) {
                              i = -1;
                              break;
                           }

                           if(GameScreen.revealPending[GameScreen.currentWorld][i]) {
                              break;
                           }

                           ++i;
                        }

                        if(i < 0) {
                           GameScreen.lastSlotDone = true;
                           GameScreen.stateDirty = true;
                           break;
                        }

                        LevelLoader.restoreWholeCell(8, GameScreen.levelIds[i]);
                        GameScreen.animTimer -= 400;
                        GameScreen.revealPending[GameScreen.currentWorld][i] = false;
                     }
                  }
                  break;
               case 2:
                  // Count-up: phaseTimer drops 100 per second in whole units, for example 3 per 33
                  // ms frame, so from 150 it goes below 100 after about half a second. Frames
                  // under 10 ms subtract nothing.
                  GameScreen.phaseTimer += -100 * GameScreen.deltaTime / 1000;
                  if(GameScreen.phaseTimer < 100) {
                     GameScreen.phaseTimer = 100;
                     // The slot's shown count catches up with its found count and is saved. The
                     // next pending slot then counts up; otherwise 12 or more found in the world
                     // shows the notice (menuState 3).
                     GameScreen.collectiblesShown[GameScreen.currentWorld][GameScreen.pendingSlot] = GameScreen.collectiblesFound[GameScreen.currentWorld][GameScreen.pendingSlot];
                     GameScreen.stateDirty = true;
                     vX = 0;
                     if((GameScreen.pendingSlot = findPendingSlot()) >= 0) {
                        GameScreen.phaseTimer = 150;
                     } else {
                        for(i = 0; i < GameScreen.collectiblesFound[GameScreen.currentWorld].length; ++i) {
                           vX += GameScreen.collectiblesFound[GameScreen.currentWorld][i];
                        }
                        if(vX >= 12) {
                           GameScreen.menuState = 3;
                        } else if(PauseMenu.hasSlotsToReveal(GameScreen.currentWorld)) {
                           GameScreen.menuState = 1;
                           GameScreen.animTimer = 0;
                        } else if(GameScreen.overlayOpen) {
                           GameScreen.menuState = 4;
                        } else {
                           GameScreen.menuState = 0;
                        }
                     }
                  }
                  break;
               case 3:
                  // Notice: a confirm starts the lock, then the reveal, overlay or browse state
                  // follows, as at setup.
                  GameScreen.updateElementAnimation(8, 10);
                  key = GameScreen.getPressedKey();
                  GameScreen.action = -1;
                  switch(key) {
                  case 5:
                  case 11:
                     GameScreen.action = 2;
                     GameScreen.selection = 8;
                  }

                  if(!LevelScreen.isFrameHeld()) {
                     if(GameScreen.action == 2 || GameScreen.selection == 6) {
                        LevelScreen.setFrameLock();
                        GameScreen.playSound(9, 1);
                     }
                     break;
                  } else {
                     LevelScreen.tickFrameLock();
                     if(!LevelScreen.isFrameLockExpired()) {
                        break;
                     }

                     if(PauseMenu.hasSlotsToReveal(GameScreen.currentWorld)) {
                        GameScreen.menuState = 1;
                        GameScreen.animTimer = 0;
                     } else if(GameScreen.overlayOpen) {
                        GameScreen.menuState = 4;
                     } else {
                        GameScreen.menuState = 0;
                     }

                     GameScreen.selection = GameScreen.levelIds[GameScreen.selectedIndex];
                     if(GameScreen.menuState == 4) {
                        GameScreen.selection = 12;
                     }
                     break;
                  }
               case 4:
                  handleMenuInput();
                  break;
               case 5:
                  // Quit wait: after the lock, pendingKey 29 returns to the main menu with the
                  // sound stopped and 30 resumes browsing. pendingKey is cleared each frame.
                  if(!LevelScreen.isFrameHeld()) {
                     GameScreen.pendingKey = -1;
                  } else {
                     LevelScreen.tickFrameLock();
                     if(!LevelScreen.isFrameLockExpired()) {
                        break;
                     }

                     LevelScreen.clearFrameLock();
                     switch(GameScreen.pendingKey) {
                     case 29:
                        GameScreen.selectedLevel = 0;
                        GameFlow.switchScreen(5, false, true);
                        GameScreen.stopSound();
                        break;
                     case 30:
                        GameScreen.menuState = 0;
                     }
                  }

                  GameScreen.pendingKey = -1;
               }
            }

            // Any change flagged this frame is saved once.
            if(GameScreen.stateDirty) {
               GameScreen.stateDirty = false;
               LevelLoader.saveRecord(0);
            }
         } else if(phase == 2) {
            // Draw: a white screen, three colored panels from cells 14, 13 and 15, the world name
            // and the world's own art, then each slot's title, highlight, lock or stars, and
            // collectible badge.
            int[] rect = new int[4];
            GameScreen.drawGraphics.setColor(16777215);
            savedX = GameScreen.screenWidth;
            savedY = GameScreen.screenHeight;
            GameScreen.fillRect(GameScreen.drawGraphics, 0, 0, savedX, savedY);
            GameScreen.drawGraphics.setColor(-11483915);
            LevelLoader.getCellRect(rect, 8, 14);
            savedX = rect[0];
            savedY = rect[1];
            vX = rect[2] - rect[0];
            key = rect[3] - rect[1];
            GameScreen.fillRect(GameScreen.drawGraphics, savedX, savedY, vX, key);
            LevelLoader.getCellRect(rect, 8, 13);
            savedX = rect[0];
            savedY = rect[1];
            vX = rect[2] - rect[0];
            key = rect[3] - rect[1];
            GameScreen.fillRect(GameScreen.drawGraphics, savedX, savedY, vX, key);
            GameScreen.drawGraphics.setColor(-15529395);
            LevelLoader.getCellRect(rect, 8, 15);
            savedX = rect[0];
            savedY = rect[1];
            vX = rect[2] - rect[0];
            key = rect[3] - rect[1];
            GameScreen.fillRect(GameScreen.drawGraphics, savedX, savedY, vX, key);
            CellState.showCell(8, 16);
            GameScreen.drawText(GameScreen.drawGraphics, PauseMenu.getWorldName(GameScreen.currentWorld), 8, 13);
            CellState.showCell(8, 17 + GameScreen.currentWorld);
            for(i = 0; i < 5; ++i) {
               vX = i + 22;
               key = GameScreen.WORLD_LEVEL_TYPES[GameScreen.currentWorld][i];
               int slotCount = GameScreen.WORLD_LEVEL_IDS[GameScreen.currentWorld][i];
               GameScreen.drawText(GameScreen.drawGraphics, GameRender.levelTitle(key, slotCount), 8, vX);
               // The selected slot gets highlight cell 27 + i.
               if(GameScreen.selection == GameScreen.levelIds[i]) {
                  CellState.showCell(8, i + 27);
               }

               boolean available;
               label278: {
                  // Locked slots, and slots still waiting to be revealed during the reveal, show
                  // lock cell 62 + i and nothing more.
                  if(PauseMenu.isUnlocked(i)) {
                     available = true;
                     if(GameScreen.menuState == 1) {
                        if(GameScreen.revealPending[GameScreen.currentWorld][i]) {
                           available = false;
                        }
                     }
                  } else {
                     available = false;
                  }

                  if(available) {
                     break label278;
                  }

                  CellState.showCell(8, i + 62);
                  continue;
               }

               int j;

               // Earned stars use cells 32 + 6i + j and missing ones 35 + 6i + j; for example,
               // slot 1 with 2 stars shows 38 and 39 and the empty cell 43.
               for(j = 0; j < 3; ++j) {
                  if(j < GameScreen.levelStars[GameScreen.currentWorld][i]) {
                     CellState.showCell(8, (i << 1) * 3 + (j + 32));
                  } else {
                     CellState.showCell(8, (i << 1) * 3 + (j + 35));
                  }
               }

               // Outside world 4, a badge (cell 70 + id - 11, so only ids 11 to 13 have one) shows
               // once all three collectibles are found and shown, or while the slot counts up.
               if(GameScreen.currentWorld != 4 && GameScreen.slotState[i] != -1 && (GameScreen.collectiblesFound[GameScreen.currentWorld][i] >= 3 && GameScreen.collectiblesShown[GameScreen.currentWorld][i] >= 3 || GameScreen.pendingSlot == i)) {
                  for(j = 11; j <= 13; ++j) {
                     if(slotCount == j) {
                        CellState.showCell(8, 70 + (j - 11));
                     }
                  }
               }
            }

            if(GameScreen.menuState != 1) {
               GameScreen.drawElement(GameScreen.drawGraphics, 8, 6, LevelScreen.isHighlighted(GameScreen.selection == 6));
            }

            // An overlay still open when drawing is closed here, and browsing resumes on the
            // remembered slot.
            if(GameScreen.overlayOpen) {
               GameScreen.overlayOpen = false;
               GameScreen.menuState = 0;
               GameScreen.selection = GameScreen.levelIds[GameScreen.selectedIndex];
            }

            // Soft keys are hidden during the notice and the reveal.
            if(GameScreen.menuState != 3 && GameScreen.menuState != 1) {
               GameRender.drawSoftKeyIcons();
            }
         } else if(phase == 3) {
            GameScreen.levelIds = null;
            GameScreen.cursorRenderer = null;
         }
      }

   }

   /**
    * Highest world with non-negative progress, or 0 when there is none.
    */
   public static int lastUnlockedWorld() {
      for(int i = GameScreen.worldProgress.length - 1; i >= 0; --i) {
         if(GameScreen.worldProgress[i] >= 0) {
            return i;
         }
      }

      return 0;
   }

   /**
    * Draws group 5 elements from 6 onward: slotCountA of them in displayMode 1, slotCountB
    * otherwise.
    */
   public static void drawLevelIcons() {
      int count = GameScreen.displayMode == 1?GameScreen.slotCountA:GameScreen.slotCountB;

      for(int i = 0; i < count; ++i) {
         GameScreen.drawSprite(GameScreen.drawGraphics, 5, i + 6);
      }

   }

   /**
    * Position per slot: 4, 6, 10 and 14 for slots 1 to 4, and -1 for slot 0 and any other value.
    */
   public static int getSlotOffset(int slot) {
      int pos = -1;
      switch(slot) {
      case 0:
         pos = -1;
         break;
      case 1:
         pos = 4;
         break;
      case 2:
         pos = 6;
         break;
      case 3:
         pos = 10;
         break;
      case 4:
         pos = 14;
      }

      return pos;
   }

   /**
    * Overlay menu: items 11 and 12 with wrap-around. After the lock, 11 goes back to the world
    * map, and 12 closes the overlay and resumes a pending reveal, then a pending count-up,
    * otherwise browsing.
    */
   private static void handleMenuInput() {
      int key = -1;
      if(!LevelScreen.isFrameHeld()) {
         key = GameScreen.getPressedKey();
      }

      GameScreen.action = -1;
      switch(key) {
      case 1:
      case 8:
         GameScreen.selection = GameRender.nextIndexWrapped((byte)GameScreen.selection, (byte)11, (byte)12, false);
         break;
      case 2:
      case 14:
         GameScreen.selection = GameRender.nextIndexWrapped((byte)GameScreen.selection, (byte)11, (byte)12, true);
         break;
      case 5:
      case 11:
      case 18:
         GameScreen.action = 2;
      }

      if(!LevelScreen.isFrameHeld()) {
         if(GameScreen.action == 2) {
            LevelScreen.setFrameLock();
            GameScreen.playSound(9, 1);
         }
      } else {
         LevelScreen.tickFrameLock();
         if(LevelScreen.isFrameLockExpired()) {
            if(GameScreen.selection == 11) {
               GameFlow.switchScreen(7, false, false);
               GameScreen.overlayOpen = false;
            } else if(GameScreen.selection == 12) {
               GameScreen.overlayOpen = false;
               if(PauseMenu.hasSlotsToReveal(GameScreen.currentWorld)) {
                  GameScreen.lastSlotDone = false;
                  GameScreen.menuState = 1;
                  GameScreen.animTimer = 0;
               } else if(GameScreen.pendingSlot >= 0) {
                  GameScreen.phaseTimer = 150;
                  GameScreen.menuState = 2;
               } else {
                  GameScreen.menuState = 0;
               }

               GameScreen.selection = GameScreen.levelIds[GameScreen.selectedIndex];
            }
         }
      }

   }

   /**
    * First slot whose collectibles are all found (3) but not yet all shown, or -1 when there is
    * none.
    */
   private static int findPendingSlot() {
      for(int i = 0; i < 5; ++i) {
         if(GameScreen.collectiblesFound[GameScreen.currentWorld][i] >= 3 && GameScreen.collectiblesShown[GameScreen.currentWorld][i] < 3) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Sets the translation to the view offsets absolutely, clearing any earlier translation first.
    */
   public static void applyViewOffset() {
      resetTranslation();
      int offsetX = GameScreen.viewOffsetX;
      int offsetY = GameScreen.viewOffsetY;
      GameScreen.drawGraphics.translate(offsetX, offsetY);
   }

   /**
    * Sum of every stored star, which the world map shows out of 75.
    */
   public static int sumStars() {
      int sum = 0;

      for(int i = 0; i < GameScreen.levelStars.length; ++i) {
         for(int j = 0; j < GameScreen.levelStars[i].length; ++j) {
            sum += GameScreen.levelStars[i][j];
         }
      }

      return sum;
   }

   /**
    * Unlocked worlds draw their icon's highlight frame, except the hidden slot in displayMode 1.
    * Locked ones draw the plain icon and, from world 1 on, their lock (element 47 + i), or the
    * lock animation when cursorSlot is i.
    */
   public static void drawWorldIcons(Graphics g) {
      for(int i = 0; i < 5; ++i) {
         boolean unlocked = isUnlocked(i);
         if(unlocked && (GameScreen.displayMode != 1 || i != GameScreen.hiddenSlot)) {
            GameScreen.drawElement(g, 5, GameScreen.worldIconCells[i], true);
         } else {
            GameScreen.drawElement(g, 5, GameScreen.worldIconCells[i], false);
            if(i > 0) {
               if(i == GameScreen.cursorSlot && GameScreen.cursorRenderer != null) {
                  GameScreen.cursorRenderer.draw();
               } else {
                  GameScreen.drawElement(g, 5, i + 48 - 1, false);
               }
            }
         }
      }

   }

   /**
    * Clears the translation, scroll and view offsets, and turns bonusActive off.
    */
   public static void resetView() {
      resetTranslation();
      GameScreen.bonusActive = false;
      GameScreen.scrollOffset = 0;
      GameScreen.viewOffsetX = 0;
      GameScreen.viewOffsetY = 0;
   }

   /**
    * Translates back by the current translation, leaving the origin at 0, 0.
    */
   public static void resetTranslation() {
      int x = -GameScreen.drawGraphics.getTranslateX();
      int y = -GameScreen.drawGraphics.getTranslateY();
      GameScreen.drawGraphics.translate(x, y);
   }

   /**
    * Plays the lock animation and, once it finishes, hides it and clears cursorSlot.
    */
   public static void updateLockAnimation() {
      if(GameScreen.cursorRenderer != null && GameScreen.cursorSlot >= 0) {
         GameScreen.cursorRenderer.update(GameScreen.deltaTime);
         if(GameScreen.cursorRenderer.isFinished()) {
            GameScreen.cursorSlot = -1;
            GameScreen.cursorRenderer.setAnimation(-1, 1);
         }
      }

   }

   /**
    * A world is open when its progress is not negative.
    */
   public static boolean isUnlocked(int world) {
      if(GameScreen.worldProgress[world] >= 0) {
         return true;
      } else {
         return false;
      }
   }
}
