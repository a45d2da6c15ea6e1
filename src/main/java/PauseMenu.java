// The pause menu of the games (states 9, 10, 11), the queue of sprites whose places the level's layers draw again,
// and the progress: what the stars open, the level started from the world map and the level won.
public final class PauseMenu {
    // the stars of a mini-game's result: the results reveal that many (LevelLoader.advanceStarReveal)
    static void applyRating(int stars) { GameScreen.starsEarned = stars; }
   /**
    * Allocates the four parallel queue arrays with 12 slots each, so entry i of every array
    * describes one queued sprite. enqueueSprite writes at queueCount without checking the length,
    * so at most 12 sprites may be queued between two calls to flushSprites, which resets
    * queueCount to 0.
    */
   public static void allocBuffers() {
      GameScreen.spriteQueue = new SpriteSheet[12];
      GameScreen.frameQueue = new int[12];
      GameScreen.posXQueue = new int[12];
      GameScreen.posYQueue = new int[12];
   }

   /**
    * Appends one sprite to the redraw queue by copying its sheet, frame and position into the slot
    * at queueCount. A null sprite, a sheet index whose entry in GameScreen.sprites is null, or a
    * negative frame adds nothing, so flushSprites only ever reads entries with a sheet and a valid
    * frame.
    */
   public static void enqueueSprite(Sprite sprite) {
      if (sprite == null) {
         return;
      }

      // The frame and coordinates are copied as ints here, so the queued rectangle keeps the place
      // the sprite had at this call even if the sprite moves before the flush.
      SpriteSheet spriteType = GameScreen.sprites[sprite.sheetIndex];
      int frame = sprite.frameId;
      int x = sprite.x;
      int y = sprite.y;
      if (spriteType != null && frame >= 0) {
         GameScreen.spriteQueue[GameScreen.queueCount] = spriteType;
         GameScreen.frameQueue[GameScreen.queueCount] = frame;
         GameScreen.posXQueue[GameScreen.queueCount] = x;
         GameScreen.posYQueue[GameScreen.queueCount] = y;
         GameScreen.queueCount++;
      }
   }

   /**
    * Draws every layer whole, in ascending order from 0 to layerCount - 1; with layerCount 0
    * nothing is drawn.
    */
   private static void renderLayers() {
      for (int layer = 0; layer < GameScreen.layerCount; layer++) {
         Renderer.drawLayer(layer);
      }
   }

   /**
    * A slot is open when its index is not above the current world's progress value. For example,
    * progress 2 opens slots 0, 1 and 2 and keeps 3 locked. updateUnlocks raises progress to 2 and
    * then 4, and sets it to 0 for a newly opened world, which opens only slot 0.
    */
   public static boolean isUnlocked(int slot) {
      return slot <= GameScreen.worldProgress[GameScreen.currentWorld];
   }

   /**
    * Maps world 0 to 4 onto the text ids 1026, 1027, 1028, 1030 and 1032, so world 3 reads text
    * 1030. Any other world keeps textId 0 and reads text 0.
    */
   public static String getWorldName(int world) {
      int textId = 0;
      switch (world) {
         case 0:
            textId = 1026;
            break;
         case 1:
            textId = 1027;
            break;
         case 2:
            textId = 1028;
            break;
         case 3:
            textId = 1030;
            break;
         case 4:
            textId = 1032;
            break;
         default:
            break;
      }

      return GameLoop.getString(textId, 1);
   }

   /**
    * Drops the queue arrays. queueCount is not reset here, and enqueueSprite with a drawable
    * sprite writes into these arrays, so allocBuffers has to run again before sprites are queued.
    */
   public static void freeBuffers() {
      GameScreen.spriteQueue = null;
      GameScreen.frameQueue = null;
      GameScreen.posXQueue = null;
      GameScreen.posYQueue = null;
   }

   /**
    * Builds the first page of the pause menu and resets its cursor. If sound 8 or 3 is playing,
    * the current sound id is kept in savedSoundId so that choosing resume can start it again. The
    * sound is then stopped.
    */
   public static void openMenu() {
      if (GameScreen.getPlayingSoundId() == 8 || GameScreen.getPlayingSoundId() == 3) {
         GameScreen.savedSoundId = (byte)GameScreen.getCurrentSoundId();
      }

      // In state 9, opening the menu marks a restart request, which the resume choice clears
      // again.
      if (GameScreen.state == 9) {
         GameScreen.restartRequested = true;
      }

      // Resetting the count first makes each opening rebuild the item table rather than append to
      // it.
      GameScreen.menuCount = 0;
      // Quick play lists six rows with icons 33 to 38 and labels 39 to 44. The normal list has
      // seven rows: icons 0, 1, then 8 or 6, then 2 to 5.
      if (GameScreen.quickPlay) {
         addMenuItem(1, 33, 39);
         addMenuItem(2, 34, 40);
         addMenuItem(5, 35, 41);
         addMenuItem(6, 36, 42);
         addMenuItem(7, 37, 43);
         addMenuItem(8, 38, 44);
      } else {
         addMenuItem(1, 0, 11);
         addMenuItem(2, 1, 12);
         // The third row depends on where the level came from. Icon 8 later selects command 4 and
         // icon 6 command 3 in updateMenu, and drawMenu shows a different question for each.
         if (GameScreen.fromExtrasMenu) {
            addMenuItem(4, 8, 19);
         } else {
            addMenuItem(3, 6, 17);
         }

         addMenuItem(5, 2, 13);
         addMenuItem(6, 3, 14);
         addMenuItem(7, 4, 15);
         addMenuItem(8, 5, 16);
      }

      // pendingCommand -1 means no confirmed choice yet. The selection starts on the first row's
      // icon so that nextItem finds row 0.
      GameScreen.menuState = 1;
      GameScreen.pendingCommand = -1;
      GameScreen.pressAction = -1;
      if (GameScreen.quickPlay) {
         GameScreen.selectedItem = 33;
      } else {
         GameScreen.selectedItem = 0;
      }

      GameScreen.cursorColumn = 3;
      GameScreen.cursorRow = 3;
      GameScreen.scrollIndex = 0;
      GameScreen.menuDepth = 1;
      GameScreen.stopSound();
   }

   /**
    * Appends one row (option id, icon cell, label cell) unless ten rows already exist. Further
    * calls are dropped without notice.
    */
   private static void addMenuItem(int type, int icon, int label) {
      if (GameScreen.menuCount < 10) {
         GameScreen.optionIds[GameScreen.menuCount] = type;
         GameScreen.menuIcons[GameScreen.menuCount] = icon;
         GameScreen.menuLabels[GameScreen.menuCount] = label;
         GameScreen.menuCount++;
      }
   }

   /**
    * Returns bit flags: 2 when clearing a level raised the current world's progress, ORed with 4
    * when any locked world met its requirement. For example, progress 0 and a clear set progress
    * to 2, mark slots 1 and 2 for reveal and give 2; if a world also opens, the result is 6.
    * Called with false, as from the pause menu exits, only the world scan runs.
    */
   public static int updateUnlocks(boolean levelCleared) {
      int result = 0;
      if (levelCleared) {
         if (GameScreen.worldProgress[GameScreen.currentWorld] < 2) {
            GameScreen.worldProgress[GameScreen.currentWorld] = 2;
            GameScreen.revealPending[GameScreen.currentWorld][1] = true;
            GameScreen.revealPending[GameScreen.currentWorld][2] = true;
            result = 2;
         } else if (GameScreen.worldProgress[GameScreen.currentWorld] < 4 && (GameScreen.cursorIndex == 1 || GameScreen.cursorIndex == 2)) {
            GameScreen.worldProgress[GameScreen.currentWorld] = 4;
            GameScreen.revealPending[GameScreen.currentWorld][3] = true;
            GameScreen.revealPending[GameScreen.currentWorld][4] = true;
            result = 2;
         }
      }

      // Every locked world among the five is checked, so one call can open several. In that case
      // unlockedWorld keeps the highest index, while each opened world gets progress 0 and the
      // save is marked dirty.
      for (int world = 0; world < 5; world++) {
         if (!WorldMap.isUnlocked(world)) {
            int index = world;
            boolean reached = false;
            // Breaking out of this labeled block skips the star check and leaves reached false.
            checkRequirement: {
               // the last world also needs every cell of the first four cleared
               if (index == 4) {
                  for (int row = 0; row < 4; row++) {
                     for (int col = 0; col < GameScreen.clearedLevels[row].length; col++) {
                        if (!GameScreen.clearedLevels[row][col]) {
                           break checkRequirement;
                        }
                     }
                  }
               }

               if (index >= 0 && index < 5) {
                  // The star threshold for world index is read from layout group 5, cell 64,
                  // column 5 + 2 * index; world 2, for example, reads column 9. It is compared
                  // with the total from WorldMap.sumStars.
                  int required = GameScreen.layoutCells[5][64][5 + (index << 1)];
                  if (WorldMap.sumStars() >= required) {
                     reached = true;
                  }
               }
            }

            if (reached) {
               GameScreen.newWorldUnlocked = true;
               GameScreen.dirtySave = true;
               GameScreen.unlockedWorld = world;
               GameScreen.worldProgress[world] = 0;
               result |= 4;
            }
         }
      }

      return result;
   }

   /**
    * Reports whether any slot of the world still has its reveal flag, which updateUnlocks sets.
    * Nothing here clears the flags.
    */
   public static boolean hasSlotsToReveal(int world) {
      for (int i = 0; i < GameScreen.revealPending[world].length; i++) {
         if (GameScreen.revealPending[world][i]) {
            return true;
         }
      }

      return false;
   }

   /**
    * Redraws the screen areas under the queued sprites, then empties the queue. With 10 or more
    * entries, every layer is drawn whole instead and queueCount is set to 0, so the rectangle loop
    * below does no work.
    */
   public static void flushSprites() {
      if (GameScreen.queueCount >= 10) {
         for (int layer = 0; layer < GameScreen.layerCount; layer++) {
            Renderer.drawLayer(layer);
         }

         GameScreen.queueCount = 0;
      }

      // Each layer gets one drawImage call with a null image and offset 0, 0 before any area is
      // redrawn.
      for (int layer = 0; layer < GameScreen.layerCount; layer++) {
         Renderer.drawImage(null, 0, 0, layer);
      }

      // An exception from any entry ends the loop and is swallowed, so later entries get no redraw
      // in this call. queueCount is still reset below, so the next frame starts with an empty
      // queue.
      try {
         for (int i = 0; i < GameScreen.queueCount; i++) {
            if (GameScreen.spriteQueue[i] != null) {
               // The rectangle is the frame's offset plus the queued position, with the frame's
               // width and height. right and bottom are computed before the clamp to 0. For
               // example, x -5 with width 20 gives left 0 and right 15.
               int left = GameScreen.spriteQueue[i].getX(GameScreen.frameQueue[i]) + GameScreen.posXQueue[i];
               int top = GameScreen.spriteQueue[i].getY(GameScreen.frameQueue[i]) + GameScreen.posYQueue[i];
               int width = GameScreen.spriteQueue[i].getWidth(GameScreen.frameQueue[i]);
               int height = GameScreen.spriteQueue[i].getHeight(GameScreen.frameQueue[i]);
               int right = width + left;
               int bottom = height + top;
               if (left < 0) {
                  left = 0;
               }

               if (top < 0) {
                  top = 0;
               }

               // merge overlapping sprites that follow into one dirty rectangle
               for (int j = i + 1; j < GameScreen.queueCount; j++) {
                  if (GameScreen.spriteQueue[j] != null) {
                     int otherLeft = GameScreen.spriteQueue[j].getX(GameScreen.frameQueue[j]) + GameScreen.posXQueue[j];
                     int otherTop = GameScreen.spriteQueue[j].getY(GameScreen.frameQueue[j]) + GameScreen.posYQueue[j];
                     int otherWidth = GameScreen.spriteQueue[j].getWidth(GameScreen.frameQueue[j]);
                     int otherHeight = GameScreen.spriteQueue[j].getHeight(GameScreen.frameQueue[j]);
                     int otherRight = otherWidth + otherLeft;
                     int otherBottom = otherHeight + otherTop;
                     if (otherLeft < 0) {
                        otherLeft = 0;
                     }

                     if (otherTop < 0) {
                        otherTop = 0;
                     }

                     if (GameScreen.rectsOverlap(left, top, right, bottom, otherLeft, otherTop, otherRight, otherBottom)) {
                        if (otherLeft < left) {
                           left = otherLeft;
                        }

                        if (otherTop < top) {
                           top = otherTop;
                        }

                        if (otherRight > right) {
                           right = otherRight;
                        }

                        if (otherBottom > bottom) {
                           bottom = otherBottom;
                        }

                        GameScreen.spriteQueue[j] = null;
                     }
                  }
               }

               // Each merged rectangle is redrawn on every layer, with its size taken as right -
               // left by bottom - top.
               for (int layer = 0; layer < GameScreen.layerCount; layer++) {
                  Renderer.drawLayerArea(layer, left, top, right - left, bottom - top);
               }

               // Only the first rectangle redrawn while frameStarted is 0 triggers resetDrawState;
               // later ones see frameStarted 1.
               if (GameScreen.frameStarted == 0) {
                  GameScreen.frameStarted = 1;
                  GameRender.resetDrawState();
               }
            }
         }
      } catch (Exception e) {
      }

      GameScreen.queueCount = 0;
   }

   /**
    * Records the win for the level held in pendingLevel, normally set by startHiddenLevel, in the
    * current world with the given stars.
    */
   public static void saveProgress(int stars) {
      GameScreen.recordLevelWin(GameScreen.pendingLevel, GameScreen.currentWorld, stars);
   }

   /**
    * Picks the level from the world and icon, then switches to state 9. For worlds 0 to 4, icons
    * 11, 12 and 13 give levels 11 + 3 * world, +1 and +2, so world 2 with icon 13 gives 19. Any
    * other icon falls back to the first of the three. A world outside 0 to 4 leaves pendingLevel
    * at -1 and no screen change happens.
    */
   public static void startHiddenLevel(int world, int levelIcon) {
      GameScreen.pendingLevel = -1;
      switch (world) {
         case 0:
            switch (levelIcon) {
               case 11:
                  GameScreen.pendingLevel = 11;
                  break;
               case 12:
                  GameScreen.pendingLevel = 12;
                  break;
               case 13:
                  GameScreen.pendingLevel = 13;
                  break;
               default:
                  GameScreen.pendingLevel = 11;
            }
            break;
         case 1:
            switch (levelIcon) {
               case 11:
                  GameScreen.pendingLevel = 14;
                  break;
               case 12:
                  GameScreen.pendingLevel = 15;
                  break;
               case 13:
                  GameScreen.pendingLevel = 16;
                  break;
               default:
                  GameScreen.pendingLevel = 14;
            }
            break;
         case 2:
            switch (levelIcon) {
               case 11:
                  GameScreen.pendingLevel = 17;
                  break;
               case 12:
                  GameScreen.pendingLevel = 18;
                  break;
               case 13:
                  GameScreen.pendingLevel = 19;
                  break;
               default:
                  GameScreen.pendingLevel = 17;
            }
            break;
         case 3:
            switch (levelIcon) {
               case 11:
                  GameScreen.pendingLevel = 20;
                  break;
               case 12:
                  GameScreen.pendingLevel = 21;
                  break;
               case 13:
                  GameScreen.pendingLevel = 22;
                  break;
               default:
                  GameScreen.pendingLevel = 20;
            }
            break;
         case 4:
            switch (levelIcon) {
               case 11:
                  GameScreen.pendingLevel = 23;
                  break;
               case 12:
                  GameScreen.pendingLevel = 24;
                  break;
               case 13:
                  GameScreen.pendingLevel = 25;
                  break;
               default:
                  GameScreen.pendingLevel = 23;
            }
      }

      if (GameScreen.pendingLevel != -1) {
         GameFlow.switchScreen(9, true, true);
      }

   }

   // up and down on the first page step through the rows of the item table (its ids are not in order: the
   // level select row 6 or the list's 8 stands third); the other pages step through their id ranges
   private static int nextItem(byte firstItem, byte lastItem, boolean next) {
      // Pages other than the first step the selection id itself, wrapping within
      // firstItem..lastItem.
      if (GameScreen.menuState != 1) {
         return GameRender.nextIndexWrapped((byte)GameScreen.selectedItem, firstItem, lastItem, next);
      }

      // Finds the row that holds the selected icon. The row index, not the icon, is then stepped
      // with wrap over 0..menuCount - 1 and mapped back to its icon. In the normal list (icons 0,
      // 1, 6, 2, 3, 4, 5), the neighbours of icon 6 are icons 1 and 2.
      int row = 0;
      while (row < GameScreen.menuCount && GameScreen.menuIcons[row] != GameScreen.selectedItem) {
         row++;
      }

      return GameScreen.menuIcons[GameRender.nextIndexWrapped((byte)row, (byte)0, (byte)(GameScreen.menuCount - 1), next)];
   }

   /**
    * Handles one tick of the pause menu: it reads at most one key, moves the selection, and runs
    * the confirmed choice. A confirm key only starts the frame lock; the chosen action runs on a
    * later call, once isFrameLockExpired reports true. While the lock is held, no key is read.
    */
   public static void updateMenu() {
      // Any sound other than 8 or 9 is stopped while the menu is active.
      if (GameSaveManager.isSoundPlaying() && GameScreen.getCurrentSoundId() != 8 && GameScreen.getCurrentSoundId() != 9) {
         GameScreen.stopSound();
      }

      int key = -1;
      if (!LevelScreen.isFrameHeld()) {
         key = GameScreen.getPressedKey();
      }

      // Cleared on every call, so one confirm key press is seen by only one tick.
      GameScreen.pressAction = -1;
      byte firstItem = 0;
      byte lastItem = 0;
      // The step ranges depend on the page: 33..38 or 0..5 on the first page, 21..21 on the sound
      // page, 29..30 on the confirm page. Other cases keep 0..0.
      if (GameScreen.menuState == 1) {
         if (GameScreen.quickPlay) {
            firstItem = 33;
            lastItem = 38;
         } else {
            firstItem = 0;
            lastItem = 5;
         }
      } else if (GameScreen.menuState == 2) {
         if (GameScreen.helpMode == 1) {
            firstItem = 21;
            lastItem = 21;
         }
      } else if (GameScreen.menuState == 3) {
         firstItem = 29;
         lastItem = 30;
      }

      // Keys 1 and 8 step back and keys 2 and 14 step forward. Keys 3/10 and 4/12 only act on the
      // help page (state 4), where they select 62 or 61. Keys 5, 11 and 18 confirm.
      switch (key) {
         case 1:
         case 8:
            GameScreen.selectedItem = nextItem(firstItem, lastItem, false);
            break;
         case 2:
         case 14:
            GameScreen.selectedItem = nextItem(firstItem, lastItem, true);
            break;
         case 3:
         case 10:
            if (GameScreen.menuState == 4) {
               GameScreen.selectedItem = 62;
            }
            break;
         case 4:
         case 12:
            if (GameScreen.menuState == 4) {
               GameScreen.selectedItem = 61;
            }
            break;
         case 5:
         case 11:
         case 18:
            GameScreen.pressAction = 2;
            break;
         case 19:
            // On page 2, key 19 raises helpRequested whatever the help mode. With helpMode 1 it
            // also highlights button 23.
            if (GameScreen.menuState == 2) {
               GameScreen.helpRequested = true;
            }

            if (GameScreen.menuState == 4) {
               GameScreen.selectedItem = 64;
            } else if (GameScreen.menuState == 2 && GameScreen.helpMode == 1) {
               GameScreen.pressedButton = 23;
            } else if (GameScreen.menuState != 1 && GameScreen.helpMode == 1 && GameScreen.menuState != 3) {
               GameScreen.selectedItem = 21;
               GameScreen.menuState = 2;
            }
      }

      switch (GameScreen.menuState) {
         case 1:
            if (!LevelScreen.isFrameHeld()) {
               if (GameScreen.selectedItem != -1 && GameScreen.pressAction == 2) {
                  // Confirming the sound toggle (icon 3 or 36) plays no click here, because the
                  // toggle plays its own sound when it runs.
                  if (GameScreen.selectedItem != 3 && GameScreen.selectedItem != 36) {
                     GameScreen.playSound(9, 1);
                  }

                  LevelScreen.setFrameLock();
               }
            } else {
               LevelScreen.tickFrameLock();
               if (LevelScreen.isFrameLockExpired()) {
                  LevelScreen.clearFrameLock();
                  switch (GameScreen.selectedItem) {
                     // Resume. It stops sound 8 if it is the current one, restarts the sound saved
                     // by openMenu once (savedSoundId goes back to -1), and redraws the layers for
                     // states 9 and 11. In state 9 the restart request is cleared and the frame is
                     // marked started. With phaseLimit 15, the selection moves to 30 and the
                     // method returns.
                     case 0:
                     case 33:
                        GameScreen.pendingCommand = -1;
                        if (GameScreen.getCurrentSoundId() == 8) {
                           GameScreen.stopSound();
                        }

                        if (GameScreen.savedSoundId >= 0) {
                           GameScreen.playSound(GameScreen.savedSoundId, 1);
                           GameScreen.savedSoundId = -1;
                        }

                        GameScreen.quitRequested = false;
                        if (GameScreen.state == 9) {
                           renderLayers();
                           GameScreen.restartRequested = false;
                           GameRender.resetDrawState();
                           GameScreen.frameStarted = 1;
                           if (GameScreen.phaseLimit == 15) {
                              GameScreen.selectedItem = 30;
                              return;
                           }
                        } else if (GameScreen.state == 11) {
                           renderLayers();
                           Renderer.drawImage(GameScreen.drawGraphics, 0, 0, 0);
                        }
                        break;
                     // Restart (command 2), along with the items below that set commands 7, 8, 3
                     // and 4, only opens the confirm page (state 3) with 30 preselected. The
                     // command runs when 29 is confirmed there; 30 goes back.
                     case 1:
                     case 34:
                        GameScreen.pendingCommand = 2;
                        GameScreen.selectedItem = 30;
                        GameScreen.menuState = 3;
                        Renderer.drawImage(GameScreen.drawGraphics, 0, 0, 0);
                        break;
                     case 2:
                     case 35:
                        // Opens the help page (state 4) after restoring group 14 and resetting its
                        // scroll ticks.
                        LevelLoader.restoreGroup(14);
                        GameScreen.menuState = 4;
                        GameScreen.scrollTicks = 0;
                        break;
                     case 3:
                     case 36:
                        GameScreen.selectedItem = 21;
                        // Cycles three modes: sound on becomes music on (and plays 8), music on
                        // becomes both off, and both off becomes sound on (and plays 9). The
                        // selection returns to the toggle's own icon so the cursor stays on that
                        // row.
                        if (GameScreen.soundEnabled) {
                           GameScreen.musicEnabled = true;
                           GameScreen.soundEnabled = false;
                           GameScreen.stopSound();
                           GameScreen.playSound(8, 1);
                        } else if (GameScreen.musicEnabled) {
                           GameScreen.musicEnabled = false;
                           GameScreen.stopSound();
                        } else {
                           GameScreen.soundEnabled = true;
                           GameScreen.playSound(9, 1);
                        }

                        if (GameScreen.quickPlay) {
                           GameScreen.selectedItem = 36;
                           return;
                        }

                        GameScreen.selectedItem = 3;
                        break;
                     case 4:
                     case 37:
                        GameScreen.pendingCommand = 7;
                        GameScreen.selectedItem = 30;
                        GameScreen.menuState = 3;
                        Renderer.drawImage(GameScreen.drawGraphics, 0, 0, 0);
                        break;
                     case 5:
                     case 38:
                        GameScreen.pendingCommand = 8;
                        GameScreen.selectedItem = 30;
                        GameScreen.menuState = 3;
                        Renderer.drawImage(GameScreen.drawGraphics, 0, 0, 0);
                        break;
                     case 6:
                     case 8:
                        if (GameScreen.selectedItem == 6) {
                           GameScreen.pendingCommand = 3;
                        } else {
                           GameScreen.pendingCommand = 4;
                        }

                        GameScreen.selectedItem = 30;
                        GameScreen.menuState = 3;
                        Renderer.drawImage(GameScreen.drawGraphics, 0, 0, 0);
                  }
               }
            }
            break;
         case 2:
            GameScreen.updatePauseMenu();
            break;
         case 3:
            // The confirm page uses the same press-then-wait pattern with the frame lock as the
            // first page.
            if (!LevelScreen.isFrameHeld()) {
               if (GameScreen.selectedItem != -1 && GameScreen.pressAction == 2) {
                  GameScreen.playSound(9, 1);
                  LevelScreen.setFrameLock();
               }
            } else {
               LevelScreen.tickFrameLock();
               if (LevelScreen.isFrameLockExpired()) {
                  LevelScreen.clearFrameLock();
                  switch (GameScreen.selectedItem) {
                     case 29:
                        // Command 2 restarts the screen of the current state (9, 10 or 11); in
                        // state 9 quick play also resets defaults first. Command 3 stores record 0
                        // after a world scan, goes to screen 8 and then copies selectedWorld into
                        // currentWorld.
                        switch (GameScreen.pendingCommand) {
                           case 2:
                              if (GameScreen.state == 9) {
                                 if (GameScreen.quickPlay) {
                                    GameSaveManager.initDefaults();
                                 }

                                 GameFlow.switchScreen(9, true, true);
                              } else if (GameScreen.state == 10) {
                                 GameFlow.switchScreen(10, true, true);
                              } else if (GameScreen.state == 11) {
                                 GameFlow.switchScreen(11, true, true);
                              }
                              break;
                           case 3:
                              updateUnlocks(false);
                              LevelLoader.saveRecord(0);
                              GameFlow.switchScreen(8, true, true);
                              GameScreen.currentWorld = GameScreen.selectedWorld;
                              break;
                           // Command 4 goes to screen 5 with exitMode 4 and does not save here.
                           case 4:
                              GameScreen.exitMode = 4;
                              GameFlow.switchScreen(5, true, true);
                              break;
                           // Commands 7 and 8 save unless noSave or quick play is set: record 1
                           // when the level came from the extras menu, otherwise a world scan and
                           // then record 0. Command 7 then goes to screen 5; command 8 ends the
                           // application.
                           case 7:
                              GameScreen.exitMode = 0;
                              if (!GameScreen.noSave && !GameScreen.quickPlay) {
                                 if (GameScreen.fromExtrasMenu) {
                                    LevelLoader.saveRecord(1);
                                 } else {
                                    updateUnlocks(false);
                                    LevelLoader.saveRecord(0);
                                 }
                              }

                              GameFlow.switchScreen(5, true, true);
                              break;
                           case 8:
                              if (!GameScreen.noSave && !GameScreen.quickPlay) {
                                 if (GameScreen.fromExtrasMenu) {
                                    LevelLoader.saveRecord(1);
                                 } else {
                                    updateUnlocks(false);
                                    LevelLoader.saveRecord(0);
                                 }
                              }

                              GloftWWNW.midlet.destroyApp(true);
                              break;
                           default:
                              break;
                        }

                        if (GameScreen.pendingCommand == 1) {
                           GameScreen.selectedItem = 0;
                        }
                        break;
                     // Going back rebuilds nothing. It returns to the first page with the
                     // selection on the first row and resets the scroll and cursor values to the
                     // same ones openMenu uses.
                     case 30:
                        GameScreen.menuState = 1;
                        Renderer.drawImage(GameScreen.drawGraphics, 0, 0, 0);
                        if (GameScreen.quickPlay) {
                           GameScreen.selectedItem = 33;
                        } else {
                           GameScreen.selectedItem = 0;
                        }

                        GameScreen.scrollIndex = 0;
                        GameScreen.cursorColumn = 3;
                        GameScreen.cursorRow = 3;
                  }
               }
            }
            break;
         case 4:
            // Keys on the help page are also handled by GameLoop.handleHelpKeys, after the key
            // switch above has already run.
            GameLoop.handleHelpKeys();
      }
   }

   /**
    * Draws the page selected by menuState, using the same item and cell ids that updateMenu
    * selects and compares.
    */
   public static void drawMenu() {
      switch (GameScreen.menuState) {
         case 1: {
            // The row spacing is the difference in column 3 between cells 0 and 1 of group 7.
            // Every row is drawn offset by scrollIndex times it, so the first visible item lands
            // in the first slot.
            int rowSpacing = GameScreen.layoutCells[7][0][3] - GameScreen.layoutCells[7][1][3];
            for (int item = GameScreen.scrollIndex; item < GameScreen.menuCount; item++) {
               // only four rows are visible at a time
               if (item < GameScreen.scrollIndex + 4) {
                  // A negative icon or label id means the row has no such element.
                  if (GameScreen.menuIcons[item] >= 0) {
                     GameScreen.drawElement(GameScreen.drawGraphics, 7, GameScreen.menuIcons[item], LevelScreen.isHighlighted(GameScreen.selectedItem == GameScreen.menuIcons[item]), 0, GameScreen.scrollIndex * rowSpacing);
                  }

                  if (GameScreen.menuLabels[item] >= 0) {
                     // Labels 14 and 42 belong to the sound rows. Their text is built as text 112,
                     // then ": ", then text 33 if music is on, else 78 if sound is on, else 35.
                     // Column 3 of the row's own cell (14, or 42 in quick play) is copied into
                     // cell 25, the cell the built text is drawn with, so the text lands on that
                     // row.
                     if (GameScreen.menuLabels[item] == 14 || GameScreen.menuLabels[item] == 42) {
                        GameScreen.textBuffer.delete(0, GameScreen.textBuffer.length());
                        GameScreen.textBuffer.append(GameScreen.getText(112));
                        GameScreen.textBuffer.append(": ");
                        if (GameScreen.musicEnabled) {
                           GameScreen.textBuffer.append(GameScreen.getText(33));
                        } else if (GameScreen.soundEnabled) {
                           GameScreen.textBuffer.append(GameScreen.getText(78));
                        } else {
                           GameScreen.textBuffer.append(GameScreen.getText(35));
                        }

                        if (GameScreen.quickPlay) {
                           LevelLoader.setCell(7, 25, 3, GameScreen.layoutCells[7][42][3]);
                        } else {
                           LevelLoader.setCell(7, 25, 3, GameScreen.layoutCells[7][14][3]);
                        }

                        GameScreen.drawText(GameScreen.drawGraphics, GameScreen.textBuffer.toString(), 7, 25, 0, GameScreen.scrollIndex * rowSpacing);
                     } else {
                        // Other labels are drawn by passing a null string together with the
                        // label's cell id.
                        GameScreen.drawText(GameScreen.drawGraphics, (String)null, 7, GameScreen.menuLabels[item], 0, GameScreen.scrollIndex * rowSpacing);
                     }
                  }
               }
            }

            GameRender.drawMenuOverlay();
            GameRender.drawSoftKeyIcons();
            return;
         }
         case 2:
            // With helpMode 1, page 2 shows element 21 and the same three-way sound text as the
            // menu row. Here it is drawn in cell 25 without a scroll offset, and button 23 is
            // highlighted from pressedButton.
            if (GameScreen.helpMode == 1) {
               CellState.showCell(7, 20);
               CellState.drawCellText(7, 24);
               GameScreen.drawElement(GameScreen.drawGraphics, 7, 21, LevelScreen.isHighlighted(GameScreen.selectedItem == 21));
               GameScreen.textBuffer.delete(0, GameScreen.textBuffer.length());
               GameScreen.textBuffer.append(GameScreen.getText(112));
               GameScreen.textBuffer.append(": ");
               if (GameScreen.musicEnabled) {
                  GameScreen.textBuffer.append(GameScreen.getText(33));
               } else if (GameScreen.soundEnabled) {
                  GameScreen.textBuffer.append(GameScreen.getText(78));
               } else {
                  GameScreen.textBuffer.append(GameScreen.getText(35));
               }

               GameScreen.drawText(GameScreen.drawGraphics, GameScreen.textBuffer.toString(), 7, 25);
               GameScreen.drawElement(GameScreen.drawGraphics, 7, 23, LevelScreen.isHighlighted(GameScreen.pressedButton == 23));
            } else if (GameScreen.helpMode == 2) {
               // With helpMode 2, page 2 shows the confirm elements 28 to 30 with text 18.
               for (int item = 28; item <= 30; item++) {
                  GameScreen.drawElement(GameScreen.drawGraphics, 7, item, LevelScreen.isHighlighted(GameScreen.selectedItem == item));
               }

               String text = GameLoop.getString(18, 0);
               CellState.drawLabel(GameScreen.drawGraphics, text, 7, 27);
            }

            GameRender.drawSoftKeyIcons();
            break;
         case 3:
            // The confirm page highlights 28 to 30 by selection, shows texts 4 and 5, and picks
            // its question from the pending command: 2 gives 26, 3 gives 27, 7 gives 28 and 8
            // gives 25, while command 4 shows the text of cell 32.
            for (int item = 28; item <= 30; item++) {
               GameScreen.drawElement(GameScreen.drawGraphics, 7, item, LevelScreen.isHighlighted(GameScreen.selectedItem == item));
            }

            GameScreen.drawText(GameScreen.drawGraphics, GameScreen.getText(4), 2, 4);
            GameScreen.drawText(GameScreen.drawGraphics, GameScreen.getText(5), 2, 5);
            GameRender.drawSoftKeyIcons();
            switch (GameScreen.pendingCommand) {
               case 2: {
                  String text = GameLoop.getString(26, 0);
                  CellState.drawLabel(GameScreen.drawGraphics, text, 7, 27);
                  return;
               }
               case 3: {
                  String text = GameLoop.getString(27, 0);
                  CellState.drawLabel(GameScreen.drawGraphics, text, 7, 27);
                  return;
               }
               case 4:
                  CellState.drawCellText(7, 32);
                  return;
               case 7: {
                  String text = GameLoop.getString(28, 0);
                  CellState.drawLabel(GameScreen.drawGraphics, text, 7, 27);
                  return;
               }
               case 8: {
                  String text = GameLoop.getString(25, 0);
                  CellState.drawLabel(GameScreen.drawGraphics, text, 7, 27);
                  return;
               }
               default:
                  return;
            }
         case 4:
            // The help page shows cell 0 of group 4 and then lets GameLoop draw the page content.
            CellState.showCell(4, 0);
            GameLoop.drawHelpPage();
      }
   }
}
