public final class PauseMenu {
    // the stars of a mini-game's result: the results reveal that many (LevelLoader.advanceTimer)
    static void applyRating(int a0) { GameScreen2.maxSlots = a0; }
   public static void allocBuffers() {
      GameScreen2.spriteQueue = new SpriteSheet[12];
      GameScreen2.frameQueue = new int[12];
      GameScreen2.posXQueue = new int[12];
      GameScreen2.posYQueue = new int[12];
   }

   public static void enqueueSprite(Sprite sprite) {
      if (sprite == null) {
         return;
      }

      SpriteSheet spriteType = GameScreen2.sprites[sprite.sheetIndex];
      int frame = sprite.frameId;
      int x = sprite.x;
      int y = sprite.y;
      int posX = x;
      int frameIndex = frame;
      SpriteSheet queuedType = spriteType;
      if (spriteType != null && frameIndex >= 0) {
         GameScreen2.spriteQueue[GameScreen2.queueCount] = queuedType;
         GameScreen2.frameQueue[GameScreen2.queueCount] = frameIndex;
         GameScreen2.posXQueue[GameScreen2.queueCount] = posX;
         GameScreen2.posYQueue[GameScreen2.queueCount] = y;
         GameScreen2.queueCount++;
      }
   }

   private static void renderLayers() {
      for (int layer = 0; layer < GameScreen2.layerCount; layer++) {
         Renderer.drawLayer(layer);
      }
   }

   public static boolean isUnlocked(int stars) {
      return stars <= GameScreen2.worldProgress[GameScreen2.currentWorld];
   }

   public static String getMenuLabel(int index) {
      int textId = 0;
      switch (index) {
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

   public static void freeBuffers() {
      GameScreen2.spriteQueue = null;
      GameScreen2.frameQueue = null;
      GameScreen2.posXQueue = null;
      GameScreen2.posYQueue = null;
   }

   public static void resetGame() {
      if (GameScreen2.getPlayingSoundId() == 8 || GameScreen2.getPlayingSoundId() == 3) {
         GameScreen2.savedSoundId = (byte)GameScreen2.getCurrentSoundId();
      }

      if (GameScreen2.state == 9) {
         GameScreen2.restartRequested = true;
      }

      GameScreen2.menuCount = 0;
      if (GameScreen2.locked) {
         addMenuItem(1, 33, 39);
         addMenuItem(2, 34, 40);
         addMenuItem(5, 35, 41);
         addMenuItem(6, 36, 42);
         addMenuItem(7, 37, 43);
         addMenuItem(8, 38, 44);
      } else {
         addMenuItem(1, 0, 11);
         addMenuItem(2, 1, 12);
         if (GameScreen2.inGame) {
            addMenuItem(4, 8, 19);
         } else {
            addMenuItem(3, 6, 17);
         }

         addMenuItem(5, 2, 13);
         addMenuItem(6, 3, 14);
         addMenuItem(7, 4, 15);
         addMenuItem(8, 5, 16);
      }

      GameScreen2.menuState = 1;
      GameScreen2.pendingCommand = -1;
      GameScreen2.pressAction = -1;
      if (GameScreen2.locked) {
         GameScreen2.selectedItem = 33;
      } else {
         GameScreen2.selectedItem = 0;
      }

      GameScreen2.cursorColumn = 3;
      GameScreen2.cursorRow = 3;
      GameScreen2.scrollIndex = 0;
      GameScreen2.menuDepth = 1;
      GameScreen2.stopSound();
   }

   private static void addMenuItem(int type, int icon, int label) {
      if (GameScreen2.menuCount < 10) {
         GameScreen2.optionIds[GameScreen2.menuCount] = type;
         GameScreen2.menuIcons[GameScreen2.menuCount] = icon;
         GameScreen2.menuLabels[GameScreen2.menuCount] = label;
         GameScreen2.menuCount++;
      }
   }

   public static int updateUnlocks(boolean levelCleared) {
      int result = 0;
      if (levelCleared) {
         if (GameScreen2.worldProgress[GameScreen2.currentWorld] < 2) {
            GameScreen2.worldProgress[GameScreen2.currentWorld] = 2;
            GameScreen2.unlockedFlags[GameScreen2.currentWorld][1] = true;
            GameScreen2.unlockedFlags[GameScreen2.currentWorld][2] = true;
            result = 2;
         } else if (GameScreen2.worldProgress[GameScreen2.currentWorld] < 4 && (GameScreen2.cursorIndex == 1 || GameScreen2.cursorIndex == 2)) {
            GameScreen2.worldProgress[GameScreen2.currentWorld] = 4;
            GameScreen2.unlockedFlags[GameScreen2.currentWorld][3] = true;
            GameScreen2.unlockedFlags[GameScreen2.currentWorld][4] = true;
            result = 2;
         }
      }

      for (int world = 0; world < 5; world++) {
         if (!WorldMap.isUnlocked(world)) {
            int index = world;
            boolean reached = false;
            checkRequirement: {
               // the last world also needs every cell of the first four cleared
               if (index == 4) {
                  for (int row = 0; row < 4; row++) {
                     for (int col = 0; col < GameScreen2.cellFlags[row].length; col++) {
                        if (!GameScreen2.cellFlags[row][col]) {
                           break checkRequirement;
                        }
                     }
                  }
               }

               if (index >= 0 && index < 5) {
                  int required = GameScreen2.tileData[5][64][5 + (index << 1)];
                  if (WorldMap.sumStars() >= required) {
                     reached = true;
                  }
               }
            }

            if (reached) {
               GameScreen2.newWorldUnlocked = true;
               GameScreen2.dirtySave = true;
               GameScreen2.unlockedWorld = world;
               GameScreen2.worldProgress[world] = 0;
               result |= 4;
            }
         }
      }

      return result;
   }

   public static boolean hasAnyFlag(int level) {
      for (int i = 0; i < GameScreen2.unlockedFlags[level].length; i++) {
         if (GameScreen2.unlockedFlags[level][i]) {
            return true;
         }
      }

      return false;
   }

   public static void flushSprites() {
      if (GameScreen2.queueCount >= 10) {
         for (int layer = 0; layer < GameScreen2.layerCount; layer++) {
            Renderer.drawLayer(layer);
         }

         GameScreen2.queueCount = 0;
      }

      for (int layer = 0; layer < GameScreen2.layerCount; layer++) {
         Renderer.drawImage(null, 0, 0, layer);
      }

      try {
         for (int i = 0; i < GameScreen2.queueCount; i++) {
            if (GameScreen2.spriteQueue[i] != null) {
               int left = GameScreen2.spriteQueue[i].getX(GameScreen2.frameQueue[i]) + GameScreen2.posXQueue[i];
               int top = GameScreen2.spriteQueue[i].getY(GameScreen2.frameQueue[i]) + GameScreen2.posYQueue[i];
               int width = GameScreen2.spriteQueue[i].getWidth(GameScreen2.frameQueue[i]);
               int height = GameScreen2.spriteQueue[i].getHeight(GameScreen2.frameQueue[i]);
               int right = width + left;
               int bottom = height + top;
               if (left < 0) {
                  left = 0;
               }

               if (top < 0) {
                  top = 0;
               }

               // merge overlapping sprites that follow into one dirty rectangle
               for (int j = i + 1; j < GameScreen2.queueCount; j++) {
                  if (GameScreen2.spriteQueue[j] != null) {
                     int otherLeft = GameScreen2.spriteQueue[j].getX(GameScreen2.frameQueue[j]) + GameScreen2.posXQueue[j];
                     int otherTop = GameScreen2.spriteQueue[j].getY(GameScreen2.frameQueue[j]) + GameScreen2.posYQueue[j];
                     int otherWidth = GameScreen2.spriteQueue[j].getWidth(GameScreen2.frameQueue[j]);
                     int otherHeight = GameScreen2.spriteQueue[j].getHeight(GameScreen2.frameQueue[j]);
                     int otherRight = otherWidth + otherLeft;
                     int otherBottom = otherHeight + otherTop;
                     if (otherLeft < 0) {
                        otherLeft = 0;
                     }

                     if (otherTop < 0) {
                        otherTop = 0;
                     }

                     if (GameScreen2.rectsOverlap(left, top, right, bottom, otherLeft, otherTop, otherRight, otherBottom)) {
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

                        GameScreen2.spriteQueue[j] = null;
                     }
                  }
               }

               for (int layer = 0; layer < GameScreen2.layerCount; layer++) {
                  Renderer.markDirty(layer, left, top, right - left, bottom - top);
               }

               if (GameScreen2.frameStarted == 0) {
                  GameScreen2.frameStarted = 1;
                  GameRender.resetDrawState();
               }
            }
         }
      } catch (Exception e) {
      }

      GameScreen2.queueCount = 0;
   }

   public static void saveProgress(int value) {
      GameScreen2.saveLevel(GameScreen2.pendingTarget, GameScreen2.currentWorld, value);
   }

   public static void setSelection(int group, int item) {
      GameScreen2.pendingTarget = -1;
      switch (group) {
         case 0:
            switch (item) {
               case 11:
                  GameScreen2.pendingTarget = 11;
                  break;
               case 12:
                  GameScreen2.pendingTarget = 12;
                  break;
               case 13:
                  GameScreen2.pendingTarget = 13;
                  break;
               default:
                  GameScreen2.pendingTarget = 11;
            }
            break;
         case 1:
            switch (item) {
               case 11:
                  GameScreen2.pendingTarget = 14;
                  break;
               case 12:
                  GameScreen2.pendingTarget = 15;
                  break;
               case 13:
                  GameScreen2.pendingTarget = 16;
                  break;
               default:
                  GameScreen2.pendingTarget = 14;
            }
            break;
         case 2:
            switch (item) {
               case 11:
                  GameScreen2.pendingTarget = 17;
                  break;
               case 12:
                  GameScreen2.pendingTarget = 18;
                  break;
               case 13:
                  GameScreen2.pendingTarget = 19;
                  break;
               default:
                  GameScreen2.pendingTarget = 17;
            }
            break;
         case 3:
            switch (item) {
               case 11:
                  GameScreen2.pendingTarget = 20;
                  break;
               case 12:
                  GameScreen2.pendingTarget = 21;
                  break;
               case 13:
                  GameScreen2.pendingTarget = 22;
                  break;
               default:
                  GameScreen2.pendingTarget = 20;
            }
            break;
         case 4:
            switch (item) {
               case 11:
                  GameScreen2.pendingTarget = 23;
                  break;
               case 12:
                  GameScreen2.pendingTarget = 24;
                  break;
               case 13:
                  GameScreen2.pendingTarget = 25;
                  break;
               default:
                  GameScreen2.pendingTarget = 23;
            }
      }

      if (GameScreen2.pendingTarget != -1) {
         GameFlow.switchScreen(9, true, true);
      }

   }

   // up and down on the first page step through the rows of the item table (its ids are not in order: the
   // level select row 6 or the list's 8 stands third); the other pages step through their id ranges
   private static int nextItem(byte firstItem, byte lastItem, boolean next) {
      if (GameScreen2.menuState != 1) {
         return GameRender.nextIndexWrapped((byte)GameScreen2.selectedItem, firstItem, lastItem, next);
      }

      int row = 0;
      while (row < GameScreen2.menuCount && GameScreen2.menuIcons[row] != GameScreen2.selectedItem) {
         row++;
      }

      return GameScreen2.menuIcons[GameRender.nextIndexWrapped((byte)row, (byte)0, (byte)(GameScreen2.menuCount - 1), next)];
   }

   public static void updateState() {
      if (GameSaveManager.checkStateSafely() && GameScreen2.getCurrentSoundId() != 8 && GameScreen2.getCurrentSoundId() != 9) {
         GameScreen2.stopSound();
      }

      int key = -1;
      if (!LevelScreen.isFrameHeld()) {
         key = GameScreen2.getPressedKey();
      }

      GameScreen2.pressAction = -1;
      byte firstItem = 0;
      byte lastItem = 0;
      if (GameScreen2.menuState == 1) {
         if (GameScreen2.locked) {
            firstItem = 33;
            lastItem = 38;
         } else {
            firstItem = 0;
            lastItem = 5;
         }
      } else if (GameScreen2.menuState == 2) {
         if (GameScreen2.helpMode == 1) {
            firstItem = 21;
            lastItem = 21;
         }
      } else if (GameScreen2.menuState == 3) {
         firstItem = 29;
         lastItem = 30;
      }

      switch (key) {
         case 1:
         case 8:
            GameScreen2.selectedItem = nextItem(firstItem, lastItem, false);
            break;
         case 2:
         case 14:
            GameScreen2.selectedItem = nextItem(firstItem, lastItem, true);
            break;
         case 3:
         case 10:
            if (GameScreen2.menuState == 4) {
               GameScreen2.selectedItem = 62;
            }
            break;
         case 4:
         case 12:
            if (GameScreen2.menuState == 4) {
               GameScreen2.selectedItem = 61;
            }
            break;
         case 5:
         case 11:
         case 18:
            GameScreen2.pressAction = 2;
            break;
         case 19:
            if (GameScreen2.menuState == 2) {
               GameScreen2.helpRequested = true;
            }

            if (GameScreen2.menuState == 4) {
               GameScreen2.selectedItem = 64;
            } else if (GameScreen2.menuState == 2 && GameScreen2.helpMode == 1) {
               GameScreen2.popupType = 23;
            } else if (GameScreen2.menuState != 1 && GameScreen2.helpMode == 1 && GameScreen2.menuState != 3) {
               GameScreen2.selectedItem = 21;
               GameScreen2.menuState = 2;
            }
      }

      switch (GameScreen2.menuState) {
         case 1:
            if (!LevelScreen.isFrameHeld()) {
               if (GameScreen2.selectedItem != -1 && GameScreen2.pressAction == 2) {
                  if (GameScreen2.selectedItem != 3 && GameScreen2.selectedItem != 36) {
                     GameScreen2.playSound(9, 1);
                  }

                  LevelScreen.setFrameLock();
               }
            } else {
               LevelScreen.tickFrameLock();
               if (LevelScreen.isFrameFree()) {
                  LevelScreen.clearFrameLock();
                  switch (GameScreen2.selectedItem) {
                     case 0:
                     case 33:
                        GameScreen2.pendingCommand = -1;
                        if (GameScreen2.getCurrentSoundId() == 8) {
                           GameScreen2.stopSound();
                        }

                        if (GameScreen2.savedSoundId >= 0) {
                           GameScreen2.playSound(GameScreen2.savedSoundId, 1);
                           GameScreen2.savedSoundId = -1;
                        }

                        GameScreen2.quitRequested = false;
                        if (GameScreen2.state == 9) {
                           renderLayers();
                           GameScreen2.restartRequested = false;
                           GameRender.resetDrawState();
                           GameScreen2.frameStarted = 1;
                           if (GameScreen2.phaseLimit == 15) {
                              GameScreen2.selectedItem = 30;
                              return;
                           }
                        } else if (GameScreen2.state == 11) {
                           renderLayers();
                           Renderer.drawImage(GameScreen2.drawGraphics, 0, 0, 0);
                        }
                        break;
                     case 1:
                     case 34:
                        GameScreen2.pendingCommand = 2;
                        GameScreen2.selectedItem = 30;
                        GameScreen2.menuState = 3;
                        Renderer.drawImage(GameScreen2.drawGraphics, 0, 0, 0);
                        break;
                     case 2:
                     case 35:
                        LevelLoader.restoreLayer(14);
                        GameScreen2.menuState = 4;
                        GameScreen2.scrollTicks = 0;
                        break;
                     case 3:
                     case 36:
                        GameScreen2.selectedItem = 21;
                        if (GameScreen2.soundEnabled) {
                           GameScreen2.musicEnabled = true;
                           GameScreen2.soundEnabled = false;
                           GameScreen2.stopSound();
                           GameScreen2.playSound(8, 1);
                        } else if (GameScreen2.musicEnabled) {
                           GameScreen2.musicEnabled = false;
                           GameScreen2.stopSound();
                        } else {
                           GameScreen2.soundEnabled = true;
                           GameScreen2.playSound(9, 1);
                        }

                        if (GameScreen2.locked) {
                           GameScreen2.selectedItem = 36;
                           return;
                        }

                        GameScreen2.selectedItem = 3;
                        break;
                     case 4:
                     case 37:
                        GameScreen2.pendingCommand = 7;
                        GameScreen2.selectedItem = 30;
                        GameScreen2.menuState = 3;
                        Renderer.drawImage(GameScreen2.drawGraphics, 0, 0, 0);
                        break;
                     case 5:
                     case 38:
                        GameScreen2.pendingCommand = 8;
                        GameScreen2.selectedItem = 30;
                        GameScreen2.menuState = 3;
                        Renderer.drawImage(GameScreen2.drawGraphics, 0, 0, 0);
                        break;
                     case 6:
                     case 8:
                        if (GameScreen2.selectedItem == 6) {
                           GameScreen2.pendingCommand = 3;
                        } else {
                           GameScreen2.pendingCommand = 4;
                        }

                        GameScreen2.selectedItem = 30;
                        GameScreen2.menuState = 3;
                        Renderer.drawImage(GameScreen2.drawGraphics, 0, 0, 0);
                  }
               }
            }
            break;
         case 2:
            GameScreen2.updatePauseMenu();
            break;
         case 3:
            if (!LevelScreen.isFrameHeld()) {
               if (GameScreen2.selectedItem != -1 && GameScreen2.pressAction == 2) {
                  GameScreen2.playSound(9, 1);
                  LevelScreen.setFrameLock();
               }
            } else {
               LevelScreen.tickFrameLock();
               if (LevelScreen.isFrameFree()) {
                  LevelScreen.clearFrameLock();
                  switch (GameScreen2.selectedItem) {
                     case 29:
                        switch (GameScreen2.pendingCommand) {
                           case 2:
                              if (GameScreen2.state == 9) {
                                 if (GameScreen2.locked) {
                                    GameSaveManager.initDefaults();
                                 }

                                 GameFlow.switchScreen(9, true, true);
                              } else if (GameScreen2.state == 10) {
                                 GameFlow.switchScreen(10, true, true);
                              } else if (GameScreen2.state == 11) {
                                 GameFlow.switchScreen(11, true, true);
                              }
                              break;
                           case 3:
                              updateUnlocks(false);
                              LevelLoader.saveRecord(0);
                              GameFlow.switchScreen(8, true, true);
                              GameScreen2.currentWorld = GameScreen2.selectedWorld;
                              break;
                           case 4:
                              GameScreen2.exitMode = 4;
                              GameFlow.switchScreen(5, true, true);
                              break;
                           case 7:
                              GameScreen2.exitMode = 0;
                              if (!GameScreen2.noSave && !GameScreen2.locked) {
                                 if (GameScreen2.inGame) {
                                    LevelLoader.saveRecord(1);
                                 } else {
                                    updateUnlocks(false);
                                    LevelLoader.saveRecord(0);
                                 }
                              }

                              GameFlow.switchScreen(5, true, true);
                              break;
                           case 8:
                              if (!GameScreen2.noSave && !GameScreen2.locked) {
                                 if (GameScreen2.inGame) {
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

                        if (GameScreen2.pendingCommand == 1) {
                           GameScreen2.selectedItem = 0;
                        }
                        break;
                     case 30:
                        GameScreen2.menuState = 1;
                        Renderer.drawImage(GameScreen2.drawGraphics, 0, 0, 0);
                        if (GameScreen2.locked) {
                           GameScreen2.selectedItem = 33;
                        } else {
                           GameScreen2.selectedItem = 0;
                        }

                        GameScreen2.scrollIndex = 0;
                        GameScreen2.cursorColumn = 3;
                        GameScreen2.cursorRow = 3;
                  }
               }
            }
            break;
         case 4:
            GameLoop.handleKeys();
      }
   }

   public static void drawMenu() {
      switch (GameScreen2.menuState) {
         case 1: {
            int rowSpacing = GameScreen2.tileData[7][0][3] - GameScreen2.tileData[7][1][3];
            for (int item = GameScreen2.scrollIndex; item < GameScreen2.menuCount; item++) {
               // only four rows are visible at a time
               if (item < GameScreen2.scrollIndex + 4) {
                  if (GameScreen2.menuIcons[item] >= 0) {
                     GameScreen2.drawElement(GameScreen2.drawGraphics, 7, GameScreen2.menuIcons[item], LevelScreen.canShowHint(GameScreen2.selectedItem == GameScreen2.menuIcons[item]), 0, GameScreen2.scrollIndex * rowSpacing);
                  }

                  if (GameScreen2.menuLabels[item] >= 0) {
                     if (GameScreen2.menuLabels[item] == 14 || GameScreen2.menuLabels[item] == 42) {
                        GameScreen2.labelBuffer.delete(0, GameScreen2.labelBuffer.length());
                        GameScreen2.labelBuffer.append(GameScreen2.getText(112));
                        GameScreen2.labelBuffer.append(": ");
                        if (GameScreen2.musicEnabled) {
                           GameScreen2.labelBuffer.append(GameScreen2.getText(33));
                        } else if (GameScreen2.soundEnabled) {
                           GameScreen2.labelBuffer.append(GameScreen2.getText(78));
                        } else {
                           GameScreen2.labelBuffer.append(GameScreen2.getText(35));
                        }

                        if (GameScreen2.locked) {
                           LevelLoader.setCell(7, 25, 3, GameScreen2.tileData[7][42][3]);
                        } else {
                           LevelLoader.setCell(7, 25, 3, GameScreen2.tileData[7][14][3]);
                        }

                        GameScreen2.drawText(GameScreen2.drawGraphics, GameScreen2.labelBuffer.toString(), 7, 25, 0, GameScreen2.scrollIndex * rowSpacing);
                     } else {
                        GameScreen2.drawText(GameScreen2.drawGraphics, (String)null, 7, GameScreen2.menuLabels[item], 0, GameScreen2.scrollIndex * rowSpacing);
                     }
                  }
               }
            }

            GameRender.drawMenuOverlay();
            GameRender.drawHudButton();
            return;
         }
         case 2:
            if (GameScreen2.helpMode == 1) {
               CellState.showCell(7, 20);
               CellState.repaintCell(7, 24);
               GameScreen2.drawElement(GameScreen2.drawGraphics, 7, 21, LevelScreen.canShowHint(GameScreen2.selectedItem == 21));
               GameScreen2.labelBuffer.delete(0, GameScreen2.labelBuffer.length());
               GameScreen2.labelBuffer.append(GameScreen2.getText(112));
               GameScreen2.labelBuffer.append(": ");
               if (GameScreen2.musicEnabled) {
                  GameScreen2.labelBuffer.append(GameScreen2.getText(33));
               } else if (GameScreen2.soundEnabled) {
                  GameScreen2.labelBuffer.append(GameScreen2.getText(78));
               } else {
                  GameScreen2.labelBuffer.append(GameScreen2.getText(35));
               }

               GameScreen2.drawText(GameScreen2.drawGraphics, GameScreen2.labelBuffer.toString(), 7, 25);
               GameScreen2.drawElement(GameScreen2.drawGraphics, 7, 23, LevelScreen.canShowHint(GameScreen2.popupType == 23));
            } else if (GameScreen2.helpMode == 2) {
               for (int item = 28; item <= 30; item++) {
                  GameScreen2.drawElement(GameScreen2.drawGraphics, 7, item, LevelScreen.canShowHint(GameScreen2.selectedItem == item));
               }

               String text = GameLoop.getString(18, 0);
               CellState.drawLabel(GameScreen2.drawGraphics, text, 7, 27);
            }

            GameRender.drawHudButton();
            break;
         case 3:
            for (int item = 28; item <= 30; item++) {
               GameScreen2.drawElement(GameScreen2.drawGraphics, 7, item, LevelScreen.canShowHint(GameScreen2.selectedItem == item));
            }

            GameScreen2.drawText(GameScreen2.drawGraphics, GameScreen2.getText(4), 2, 4);
            GameScreen2.drawText(GameScreen2.drawGraphics, GameScreen2.getText(5), 2, 5);
            GameRender.drawHudButton();
            switch (GameScreen2.pendingCommand) {
               case 2: {
                  String text = GameLoop.getString(26, 0);
                  CellState.drawLabel(GameScreen2.drawGraphics, text, 7, 27);
                  return;
               }
               case 3: {
                  String text = GameLoop.getString(27, 0);
                  CellState.drawLabel(GameScreen2.drawGraphics, text, 7, 27);
                  return;
               }
               case 4:
                  CellState.repaintCell(7, 32);
                  return;
               case 7: {
                  String text = GameLoop.getString(28, 0);
                  CellState.drawLabel(GameScreen2.drawGraphics, text, 7, 27);
                  return;
               }
               case 8: {
                  String text = GameLoop.getString(25, 0);
                  CellState.drawLabel(GameScreen2.drawGraphics, text, 7, 27);
                  return;
               }
               default:
                  return;
            }
         case 4:
            CellState.showCell(4, 0);
            GameLoop.drawStageMenu();
      }
   }
}
