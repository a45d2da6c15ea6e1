import javax.microedition.lcdui.Graphics;

public final class WorldMap {
    // stars needed to open world w: layout element [5][64], slot 5 + 2w
    static int getRequiredStars(int world) {
        return GameScreen2.tileData[5][64][5 + (world << 1)];
    }
    // the map behind the worlds: its decorations, layout 5 elements 6-19
    static void drawBackground(Graphics g) {
        for (int i = 6; i < 20; i++) {
            GameScreen2.drawElement(g, 5, i);
        }
    }
   public static void runPhase(int phase) {
      int i;
      int savedX;
      int savedY;
      int vX;
      if(phase == 0) {
         LevelScreen.clearFrameLock();
         GameScreen2.stateDirty = false;
         GameScreen2.animSpeed = 1;
         GameScreen2.musicMode = 1;
         LevelLoader.restoreLayer(8);
         GameScreen2.hintShown = false;
         GameScreen2.levelIds = new int[5];
         GameScreen2.cursorRenderer = new Renderer(GameScreen2.sprites[60], 0, 0);
         GameScreen2.cursorRenderer.setAnimation(-1, 1);
         GameScreen2.cursorSlot = -1;
         GameScreen2.slotState = new int[5];
         GameScreen2.levelIds[0] = 1;
         GameScreen2.levelIds[1] = 2;
         GameScreen2.levelIds[2] = 3;
         GameScreen2.levelIds[3] = 4;
         GameScreen2.levelIds[4] = 5;
         if(!GameScreen2.overlayOpen && GameScreen2.menuState != 3) {
            GameScreen2.selection = GameScreen2.levelIds[GameScreen2.selectedIndex];
         }

         if(GameScreen2.cursorIndex < 0 || GameScreen2.cursorIndex >= 5 || GameScreen2.cursorIndex > GameScreen2.worldProgress[GameScreen2.currentWorld]) {
            GameScreen2.cursorIndex = GameScreen2.worldProgress[GameScreen2.currentWorld];
         }

         GameScreen2.selectedIndex = GameScreen2.cursorIndex;
         if((GameScreen2.pendingSlot = findPendingSlot()) >= 0) {
            GameScreen2.phaseTimer = 150;
            GameScreen2.menuState = 2;
         } else if(PauseMenu.hasAnyFlag(GameScreen2.currentWorld)) {
            GameScreen2.lastSlotDone = false;
            GameScreen2.menuState = 1;
            GameScreen2.animTimer = 0;
            GameScreen2.overlayOpen = false;
         } else if(GameScreen2.overlayOpen) {
            GameScreen2.menuState = 4;
         } else {
            GameScreen2.menuState = 0;
         }

         try {
            if(GameSaveManager.checkStateSafely() && GameScreen2.getCurrentSoundId() != 4) {
               GameScreen2.stopSound();
            }

            GameScreen2.playSound(4, 1);
         } catch (Exception e) {
            ;
         }
      } else {
         int key;
         if(phase == 1) {
            if(GameScreen2.musicEnabled && !GameSaveManager.checkStateSafely()) {
               GameScreen2.playSound(4, 1);
            }

            if(GameScreen2.overlayOpen) {
               handleMenuInput();
            } else {
               switch(GameScreen2.menuState) {
               case 0:
                  updateAnimation();
                  key = -1;
                  if(!LevelScreen.isFrameHeld()) {
                     key = GameScreen2.getPressedKey();
                  }

                  GameScreen2.action = -1;
                  switch(key) {
                  case 1:
                  case 8:
                     if(GameScreen2.cursorIndex - 1 >= 0) {
                        --GameScreen2.cursorIndex;
                        GameScreen2.selection = GameScreen2.levelIds[GameScreen2.cursorIndex];
                     }
                     break;
                  case 2:
                  case 14:
                     if(GameScreen2.cursorIndex + 1 <= GameScreen2.worldProgress[GameScreen2.currentWorld] && GameScreen2.cursorIndex + 1 <= 4) {
                        ++GameScreen2.cursorIndex;
                        GameScreen2.selection = GameScreen2.levelIds[GameScreen2.cursorIndex];
                     }
                     break;
                  case 5:
                  case 11:
                  case 18:
                     GameScreen2.action = 2;
                     break;
                  case 19:
                     GameScreen2.selection = 6;
                  }

                  if(!LevelScreen.isFrameHeld()) {
                     if(GameScreen2.action == 2 || GameScreen2.selection == 6) {
                        LevelScreen.setFrameLock();
                        GameScreen2.playSound(9, 1);
                     }
                     break;
                  } else {
                     LevelScreen.tickFrameLock();
                     if(!LevelScreen.isFrameFree()) {
                        break;
                     }

                     if(GameScreen2.overlayOpen) {
                        if(GameScreen2.selection == 11) {
                           GameFlow.switchScreen(7, false, false);
                           GameScreen2.overlayOpen = false;
                        } else if(GameScreen2.selection == 12) {
                           GameScreen2.overlayOpen = false;
                        }
                        break;
                     } else {
                        if(GameScreen2.selection == 6) {
                           GameFlow.switchScreen(7, false, false);
                           break;
                        }
                        if(GameScreen2.selection == 7) {
                           GameScreen2.menuState = 5;
                           GameScreen2.selection = -1;
                           break;
                        }
                        if(GameScreen2.cursorIndex >= 0 && PauseMenu.isUnlocked(GameScreen2.cursorIndex)) {
                           i = GameScreen2.cursorIndex;
                           int slotType = GameScreen2.WORLD_LEVEL_TYPES[GameScreen2.currentWorld][i];
                           // the slot played: the mini-game and the puzzle mark it seen and cleared under these names
                           GameScreen2.cellX = GameScreen2.curRow = GameScreen2.currentWorld;
                           GameScreen2.cellY = GameScreen2.curCol = i;
                           if((GameScreen2.levelPick = GameScreen2.WORLD_LEVEL_ICONS[GameScreen2.currentWorld][i]) >= 1) {
                              switch(slotType) {
                              case 1:
                                 PauseMenu.setSelection(GameScreen2.currentWorld, GameScreen2.levelPick);
                                 break;
                              case 2:
                                 GameScreen2.effectId = 15;
                                 GameFlow.switchScreen(10, true, true);
                                 break;
                              case 3:
                                 GameScreen2.activeIndex = GameScreen2.levelPick - 1; // the puzzle's level, as its list sets it
                                 GameFlow.switchScreen(11, true, true);
                              }
                           }

                           GameScreen2.selectedIndex = GameScreen2.cursorIndex;
                           GameScreen2.selection = -1;
                        }
                        break;
                     }
                  }
               case 1:
                  if(GameScreen2.lastSlotDone) {
                     GameScreen2.action = -1;
                     if(GameScreen2.overlayOpen) {
                        GameScreen2.menuState = 4;
                        GameScreen2.lastSlotDone = false;
                     } else {
                        GameScreen2.stateDirty = true;
                        GameScreen2.menuState = 0;
                        GameScreen2.lastSlotDone = false;
                     }
                  } else {
                     GameScreen2.animTimer += GameScreen2.deltaTime;

                     while(GameScreen2.animTimer > 300) {
                        // first slot of the stage still waiting to be revealed
                        i = 0;

                        while(true) {
                           if(i >= GameScreen2.unlockedFlags[GameScreen2.currentWorld].length) {
                              i = -1;
                              break;
                           }

                           if(GameScreen2.unlockedFlags[GameScreen2.currentWorld][i]) {
                              break;
                           }

                           ++i;
                        }

                        if(i < 0) {
                           GameScreen2.lastSlotDone = true;
                           GameScreen2.stateDirty = true;
                           break;
                        }

                        LevelLoader.restoreCellStack(8, GameScreen2.levelIds[i]);
                        GameScreen2.animTimer -= 400;
                        GameScreen2.unlockedFlags[GameScreen2.currentWorld][i] = false;
                     }
                  }
                  break;
               case 2:
                  GameScreen2.phaseTimer += -100 * GameScreen2.deltaTime / 1000;
                  if(GameScreen2.phaseTimer < 100) {
                     GameScreen2.phaseTimer = 100;
                     GameScreen2.slotProgress[GameScreen2.currentWorld][GameScreen2.pendingSlot] = GameScreen2.slotMax[GameScreen2.currentWorld][GameScreen2.pendingSlot];
                     GameScreen2.stateDirty = true;
                     vX = 0;
                     if((GameScreen2.pendingSlot = findPendingSlot()) >= 0) {
                        GameScreen2.phaseTimer = 150;
                     } else {
                        for(i = 0; i < GameScreen2.slotMax[GameScreen2.currentWorld].length; ++i) {
                           vX += GameScreen2.slotMax[GameScreen2.currentWorld][i];
                        }
                        if(vX >= 12) {
                           GameScreen2.menuState = 3;
                        } else if(PauseMenu.hasAnyFlag(GameScreen2.currentWorld)) {
                           GameScreen2.menuState = 1;
                           GameScreen2.animTimer = 0;
                        } else if(GameScreen2.overlayOpen) {
                           GameScreen2.menuState = 4;
                        } else {
                           GameScreen2.menuState = 0;
                        }
                     }
                  }
                  break;
               case 3:
                  GameScreen2.updateElementAnimation(8, 10);
                  key = GameScreen2.getPressedKey();
                  GameScreen2.action = -1;
                  switch(key) {
                  case 5:
                  case 11:
                     GameScreen2.action = 2;
                     GameScreen2.selection = 8;
                  }

                  if(!LevelScreen.isFrameHeld()) {
                     if(GameScreen2.action == 2 || GameScreen2.selection == 6) {
                        LevelScreen.setFrameLock();
                        GameScreen2.playSound(9, 1);
                     }
                     break;
                  } else {
                     LevelScreen.tickFrameLock();
                     if(!LevelScreen.isFrameFree()) {
                        break;
                     }

                     if(PauseMenu.hasAnyFlag(GameScreen2.currentWorld)) {
                        GameScreen2.menuState = 1;
                        GameScreen2.animTimer = 0;
                     } else if(GameScreen2.overlayOpen) {
                        GameScreen2.menuState = 4;
                     } else {
                        GameScreen2.menuState = 0;
                     }

                     GameScreen2.selection = GameScreen2.levelIds[GameScreen2.selectedIndex];
                     if(GameScreen2.menuState == 4) {
                        GameScreen2.selection = 12;
                     }
                     break;
                  }
               case 4:
                  handleMenuInput();
                  break;
               case 5:
                  if(!LevelScreen.isFrameHeld()) {
                     GameScreen2.pendingKey = -1;
                  } else {
                     LevelScreen.tickFrameLock();
                     if(!LevelScreen.isFrameFree()) {
                        break;
                     }

                     LevelScreen.clearFrameLock();
                     switch(GameScreen2.pendingKey) {
                     case 29:
                        GameScreen2.selectedLevel = 0;
                        GameFlow.switchScreen(5, false, true);
                        GameScreen2.stopSound();
                        break;
                     case 30:
                        GameScreen2.menuState = 0;
                     }
                  }

                  GameScreen2.pendingKey = -1;
               }
            }

            if(GameScreen2.stateDirty) {
               GameScreen2.stateDirty = false;
               LevelLoader.saveRecord(0);
            }
         } else if(phase == 2) {
            int[] rect = new int[4];
            GameScreen2.drawGraphics.setColor(16777215);
            savedX = GameScreen2.screenWidth;
            savedY = GameScreen2.screenHeight;
            GameScreen2.fillRect(GameScreen2.drawGraphics, 0, 0, savedX, savedY);
            GameScreen2.drawGraphics.setColor(-11483915);
            LevelLoader.getTileRect(rect, 8, 14);
            savedX = rect[0];
            savedY = rect[1];
            vX = rect[2] - rect[0];
            key = rect[3] - rect[1];
            GameScreen2.fillRect(GameScreen2.drawGraphics, savedX, savedY, vX, key);
            LevelLoader.getTileRect(rect, 8, 13);
            savedX = rect[0];
            savedY = rect[1];
            vX = rect[2] - rect[0];
            key = rect[3] - rect[1];
            GameScreen2.fillRect(GameScreen2.drawGraphics, savedX, savedY, vX, key);
            GameScreen2.drawGraphics.setColor(-15529395);
            LevelLoader.getTileRect(rect, 8, 15);
            savedX = rect[0];
            savedY = rect[1];
            vX = rect[2] - rect[0];
            key = rect[3] - rect[1];
            GameScreen2.fillRect(GameScreen2.drawGraphics, savedX, savedY, vX, key);
            CellState.showCell(8, 16);
            GameScreen2.drawText(GameScreen2.drawGraphics, PauseMenu.getMenuLabel(GameScreen2.currentWorld), 8, 13);
            CellState.showCell(8, 17 + GameScreen2.currentWorld);
            for(i = 0; i < 5; ++i) {
               vX = i + 22;
               key = GameScreen2.WORLD_LEVEL_TYPES[GameScreen2.currentWorld][i];
               int slotCount = GameScreen2.WORLD_LEVEL_ICONS[GameScreen2.currentWorld][i];
               GameScreen2.drawText(GameScreen2.drawGraphics, GameRender.levelTitle(key, slotCount), 8, vX);
               if(GameScreen2.selection == GameScreen2.levelIds[i]) {
                  CellState.showCell(8, i + 27);
               }

               boolean available;
               label278: {
                  if(PauseMenu.isUnlocked(i)) {
                     available = true;
                     if(GameScreen2.menuState == 1) {
                        if(GameScreen2.unlockedFlags[GameScreen2.currentWorld][i]) {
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

               for(j = 0; j < 3; ++j) {
                  if(j < GameScreen2.levelStars[GameScreen2.currentWorld][i]) {
                     CellState.showCell(8, (i << 1) * 3 + (j + 32));
                  } else {
                     CellState.showCell(8, (i << 1) * 3 + (j + 35));
                  }
               }

               if(GameScreen2.currentWorld != 4 && GameScreen2.slotState[i] != -1 && (GameScreen2.slotMax[GameScreen2.currentWorld][i] >= 3 && GameScreen2.slotProgress[GameScreen2.currentWorld][i] >= 3 || GameScreen2.pendingSlot == i)) {
                  for(j = 11; j <= 13; ++j) {
                     if(slotCount == j) {
                        CellState.showCell(8, 70 + (j - 11));
                     }
                  }
               }
            }

            if(GameScreen2.menuState != 1) {
               GameScreen2.drawElement(GameScreen2.drawGraphics, 8, 6, LevelScreen.canShowHint(GameScreen2.selection == 6));
            }

            if(GameScreen2.overlayOpen) {
               GameScreen2.overlayOpen = false;
               GameScreen2.menuState = 0;
               GameScreen2.selection = GameScreen2.levelIds[GameScreen2.selectedIndex];
            }

            if(GameScreen2.menuState != 3 && GameScreen2.menuState != 1) {
               GameRender.drawHudButton();
            }
         } else if(phase == 3) {
            GameScreen2.levelIds = null;
            GameScreen2.cursorRenderer = null;
         }
      }

   }

   public static int lastUnlockedLevel() {
      for(int i = GameScreen2.worldProgress.length - 1; i >= 0; --i) {
         if(GameScreen2.worldProgress[i] >= 0) {
            return i;
         }
      }

      return 0;
   }

   public static void drawLevelIcons() {
      int count = GameScreen2.displayMode == 1?GameScreen2.slotCountA:GameScreen2.slotCountB;

      for(int i = 0; i < count; ++i) {
         GameScreen2.drawSprite(GameScreen2.drawGraphics, 5, i + 6);
      }

   }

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

   private static void handleMenuInput() {
      int key = -1;
      if(!LevelScreen.isFrameHeld()) {
         key = GameScreen2.getPressedKey();
      }

      GameScreen2.action = -1;
      switch(key) {
      case 1:
      case 8:
         GameScreen2.selection = GameRender.nextIndexWrapped((byte)GameScreen2.selection, (byte)11, (byte)12, false);
         break;
      case 2:
      case 14:
         GameScreen2.selection = GameRender.nextIndexWrapped((byte)GameScreen2.selection, (byte)11, (byte)12, true);
         break;
      case 5:
      case 11:
      case 18:
         GameScreen2.action = 2;
      }

      if(!LevelScreen.isFrameHeld()) {
         if(GameScreen2.action == 2) {
            LevelScreen.setFrameLock();
            GameScreen2.playSound(9, 1);
         }
      } else {
         LevelScreen.tickFrameLock();
         if(LevelScreen.isFrameFree()) {
            if(GameScreen2.selection == 11) {
               GameFlow.switchScreen(7, false, false);
               GameScreen2.overlayOpen = false;
            } else if(GameScreen2.selection == 12) {
               GameScreen2.overlayOpen = false;
               if(PauseMenu.hasAnyFlag(GameScreen2.currentWorld)) {
                  GameScreen2.lastSlotDone = false;
                  GameScreen2.menuState = 1;
                  GameScreen2.animTimer = 0;
               } else if(GameScreen2.pendingSlot >= 0) {
                  GameScreen2.phaseTimer = 150;
                  GameScreen2.menuState = 2;
               } else {
                  GameScreen2.menuState = 0;
               }

               GameScreen2.selection = GameScreen2.levelIds[GameScreen2.selectedIndex];
            }
         }
      }

   }

   private static int findPendingSlot() {
      for(int i = 0; i < 5; ++i) {
         if(GameScreen2.slotMax[GameScreen2.currentWorld][i] >= 3 && GameScreen2.slotProgress[GameScreen2.currentWorld][i] < 3) {
            return i;
         }
      }

      return -1;
   }

   public static void applyViewOffset() {
      resetTranslation();
      int offsetX = GameScreen2.viewOffsetX;
      int offsetY = GameScreen2.viewOffsetY;
      GameScreen2.drawGraphics.translate(offsetX, offsetY);
   }

   public static int sumStars() {
      int sum = 0;

      for(int i = 0; i < GameScreen2.levelStars.length; ++i) {
         for(int j = 0; j < GameScreen2.levelStars[i].length; ++j) {
            sum += GameScreen2.levelStars[i][j];
         }
      }

      return sum;
   }

   public static void paintSlots(Graphics g) {
      for(int i = 0; i < 5; ++i) {
         boolean unlocked = isUnlocked(i);
         if(unlocked && (GameScreen2.displayMode != 1 || i != GameScreen2.hiddenSlot)) {
            GameScreen2.drawElement(g, 5, GameScreen2.worldNumbers[i], true);
         } else {
            GameScreen2.drawElement(g, 5, GameScreen2.worldNumbers[i], false);
            if(i > 0) {
               if(i == GameScreen2.cursorSlot && GameScreen2.cursorRenderer != null) {
                  GameScreen2.cursorRenderer.draw();
               } else {
                  GameScreen2.drawElement(g, 5, i + 48 - 1, false);
               }
            }
         }
      }

   }

   public static void resetView() {
      resetTranslation();
      GameScreen2.bonusActive = false;
      GameScreen2.scrollOffset = 0;
      GameScreen2.viewOffsetX = 0;
      GameScreen2.viewOffsetY = 0;
   }

   public static void resetTranslation() {
      int x = -GameScreen2.drawGraphics.getTranslateX();
      int y = -GameScreen2.drawGraphics.getTranslateY();
      GameScreen2.drawGraphics.translate(x, y);
   }

   public static void updateAnimation() {
      if(GameScreen2.cursorRenderer != null && GameScreen2.cursorSlot >= 0) {
         GameScreen2.cursorRenderer.update(GameScreen2.deltaTime);
         if(GameScreen2.cursorRenderer.isFinished()) {
            GameScreen2.cursorSlot = -1;
            GameScreen2.cursorRenderer.setAnimation(-1, 1);
         }
      }

   }

   public static boolean isUnlocked(int slot) {
      if(GameScreen2.worldProgress[slot] >= 0) {
         return true;
      } else {
         return false;
      }
   }
}
