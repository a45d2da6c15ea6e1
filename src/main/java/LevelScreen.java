import javax.microedition.lcdui.Graphics;

public final class LevelScreen {

    // state change handler, called on screen transitions
    public static void setGameState(int newState) {
        GameScreen2.prevScreenId = GameScreen2.screenId;
        GameScreen2.screenId = newState;

        switch (newState) {
            case 1:
                GameScreen2.hintSprite = new Renderer();
                GameScreen2.hintSprite.setSprite(GameScreen2.sprites[37]);
                GameScreen2.hintSprite.setAnimation(1, -1);
                GameScreen2.slideState = 1;
                GameScreen2.slideTime = 0;
                GameScreen2.slidePos = 0;
                GameScreen2.slideTarget = GameScreen2.tileData[6][19][2] - GameScreen2.tileData[6][14][2];
                GameScreen2.slideSpeed = GameScreen2.slideTarget << 1;
                CellState.clearHits(6, 15);
                // a message box that names an item pans the view to it while its texts 2058-2060 show (GameLoop)
                if (GameScreen2.target != null)
                    panToTarget();
                break;
            case 18:
                LevelLoader.endCountdown();
                GameScreen2.timerRunning = false;
                break;
            case 7:
                Renderer.buffers[0][0].getGraphics();
                Renderer.drawImage(GameScreen2.drawGraphics, 0, 0, 0);
                break;
            case 17:
                Renderer.buffers[0][0].getGraphics();
                Renderer.drawImage(GameScreen2.drawGraphics, 0, 0, 0);
                GameScreen2.drawElement(GameScreen2.drawGraphics, 13, 67);
                GameScreen2.drawText(GameScreen2.drawGraphics, GameScreen2.getText(3115), 13, 68);
                break;
            case 9:
                GameScreen2.paused = true;
                break;
            case 10:
                GameScreen2.paused = true;
                LevelLoader.restoreLayer(13);
                break;
            case 12:
            case 14:
                break;
            case 13:
                if (GameScreen2.prevScreenId != 7) {
                    GameScreen2.cStatB = 0;
                    GameScreen2.starsShown = GameScreen2.starsTarget;
                    GameScreen2.starsPhase = 3;
                }
                break;
            case 15:
                break;
            case 2:
                panToTarget();
                break;
            case 6:
                // the screen shake jitters the view around where it is (GameLoop screen 6)
                GameScreen2.baseX = GameScreen2.cameraX;
                GameScreen2.baseY = GameScreen2.cameraY;
                break;
            case 8:
                // the caption of the texts attrs[0]..attrs[1] scrolls in from the screen's bottom to the script's y,
                // stays 1 s and scrolls up as far again for the next text (GameLoop screen 8)
                GameScreen2.animDistance = GameScreen2.animStep = GameConstants.HEIGHT - GameScreen2.stage.y;
                GameScreen2.animFrom = GameScreen2.animPos = GameConstants.HEIGHT;
                GameScreen2.animSpeed = GameScreen2.animDistance << 2;
                GameScreen2.animTimer = 0;
                GameScreen2.animState = 1;
                break;
            case 5:
                int group = LevelLoader.findLevelIndex(GameScreen2.stage.attrs[17]);
                for (int i = 0; i < GameScreen2.objectSizes[group]; i++) {
                    LevelLoader.setObjectActive(LevelLoader.getLevelOffset(group) + i, false);
                }
                break;
            case 16:
                GameScreen2.screenTimer = 0;
                break;
        }
    }

    // the camera pan to the item target in 1 s (GameLoop screen 2, the tutorial's texts 2058-2060)
    static void panToTarget() {
        GameScreen2.panTime = 0;
        GameScreen2.panStartX = GameScreen2.cameraX;
        GameScreen2.panStartY = GameScreen2.cameraY;
        setCameraPosition(GameScreen2.target.x - GameConstants.HALF_WIDTH,
                GameScreen2.target.y - GameConstants.HALF_HEIGHT);
        GameScreen2.panEndX = GameScreen2.cameraX;
        GameScreen2.panEndY = GameScreen2.cameraY;
        GameScreen2.camDx = GameScreen2.panEndX - GameScreen2.panStartX;
        GameScreen2.camDy = GameScreen2.panEndY - GameScreen2.panStartY;
        GameScreen2.cameraX = GameScreen2.panStartX;
        GameScreen2.cameraY = GameScreen2.panStartY;
    }

    public static void clearFrameLock() {
        GameScreen2.frameLocked = false;
        GameScreen2.frameLockCount = 0;
    }

    public static boolean isFrameHeld() {
        return GameScreen2.frameLockCount > 0 && GameScreen2.frameLocked;
    }

    public static void setFrameLock() {
        GameScreen2.frameLocked = true;
        GameScreen2.frameLockCount = 1;
    }

    /////////////////////////////////////////////////////////////////

    // render pipeline for the current screen
    public static void renderFrame() {
        if (GameScreen2.quitRequested) {
            if (GameScreen2.scoreSubState != 4) {
                Renderer.drawImage(GameScreen2.drawGraphics, 0, 0, 0);
            }
            PauseMenu.drawMenu();
            return;
        }

        // game state rendering
        if (GameScreen2.screenId != 17 && GameScreen2.screenId != 18 && !GameScreen2.paused) {
            // first-layer sprites, drawn before the map tiles
            if (GameScreen2.scrollState > 0) {
                int i;
                Sprite spr;

                for (i = 0; i < GameScreen2.entities.size(); i++) {
                    spr = (Sprite) GameScreen2.entities.elementAt(i);
                    if (spr.animationId < 0 && spr.frameId >= 0 && spr.attrs[7] == 1 && spr.attrs[0] == 1) {
                        spr.render();
                    }
                }
                for (i = 0; i < GameScreen2.entities.size(); i++) {
                    spr = (Sprite) GameScreen2.entities.elementAt(i);
                    if (spr.animationId < 0 && spr.frameId >= 0 && spr.attrs[7] != 1 && spr.enabled && spr.attrs[0] == 1) {
                        spr.render();
                    }
                }
                for (i = 0; i < GameScreen2.objects.size(); i++) {
                    spr = (Sprite) GameScreen2.objects.elementAt(i);
                    if (spr.animationId < 0 && spr.frameId >= 0 && !spr.enabled && spr.attrs[0] == 1 && spr.attrs[4] == 4) {
                        spr.render();
                    }
                }
                for (i = 0; i < GameScreen2.extras.size(); i++) {
                    spr = (Sprite) GameScreen2.extras.elementAt(i);
                    if (spr != null && spr.attrs[0] == 1 && spr.attrs[7] != 1) {
                        spr.render();
                    }
                }
                for (i = 0; i < GameScreen2.entities.size(); i++) {
                    spr = (Sprite) GameScreen2.entities.elementAt(i);
                    if (spr.type == 31 && spr.animationId < 0 && spr.frameId >= 0) {
                        spr.render();
                    }
                }
                GameScreen2.renderPass = 0;
            }

            // map tile rendering
            int[] gridCorners = new int[8];
            gridCorners[4] = GameRender.toGridIndex(GameScreen2.cameraX, GameScreen2.cameraY);
            gridCorners[5] = GameRender.toGridIndex(GameScreen2.cameraX, GameScreen2.cameraY + 320);
            gridCorners[6] = GameRender.toGridIndex(GameScreen2.cameraX + 240, GameScreen2.cameraY);
            gridCorners[7] = GameRender.toGridIndex(GameScreen2.cameraX + 240, GameScreen2.cameraY + 320);

            if (gridCorners[4] % GameScreen2.slotCols > 0) gridCorners[0] = gridCorners[4] - 1;
            else gridCorners[0] = -1;

            if (gridCorners[5] % GameScreen2.slotCols > 0) gridCorners[1] = gridCorners[5] - 1;
            else gridCorners[1] = -1;

            if (gridCorners[6] - GameScreen2.slotRows >= 0) gridCorners[2] = gridCorners[6] - GameScreen2.slotRows;
            else gridCorners[2] = -1;

            if (gridCorners[7] - GameScreen2.slotRows >= 0) gridCorners[3] = gridCorners[7] - GameScreen2.slotRows;
            else gridCorners[3] = -1;

            for (int i = 0; i < GameScreen2.slotChanged.length; i++) {
                if (gridCorners[i] < GameScreen2.slotsPrev[i]) {
                    GameScreen2.slotChanged[i] = true;
                } else {
                    GameScreen2.slotChanged[i] = false;
                }
            }
            GameScreen2.slotsPrev = gridCorners;

            for (int i = 0; i < gridCorners.length && GameScreen2.renderPass != 1; i++) {
                if (gridCorners[i] >= 0) {
                    boolean duplicate = false;
                    for (int j = 0; j < i; j++) {
                        if (gridCorners[j] == gridCorners[i]) {
                            duplicate = true;
                        }
                    }

                    if (!duplicate) {
                        int waveEnd = GameScreen2.waveEnds[gridCorners[i]];
                        int waveStart;
                        if (gridCorners[i] == 0) {
                            waveStart = 0;
                        } else {
                            waveStart = GameScreen2.waveEnds[gridCorners[i] - 1];
                        }

                        if (waveEnd >= 0) {
                            try { Thread.sleep(1L); } catch (Exception e) {}

                            for (int j = waveStart + 1; j <= waveEnd; j++) {
                                SpriteFrame sf = (SpriteFrame) GameScreen2.frames.elementAt(j);
                                int[] bounds = sf.computeFrame(GameScreen2.sprites[sf.pivotX], sf.pivotY, sf.depth & -983041); // clears bits 16-19
                                GameScreen2.frameRect = bounds;

                                boolean inView = (bounds[0] <= GameScreen2.cameraX + GameScreen2.viewHalfW)
                                        && (bounds[1] <= GameScreen2.cameraY + GameScreen2.viewHalfH)
                                        && (bounds[2] >= GameScreen2.cameraX - (GameScreen2.viewHalfW - GameConstants.WIDTH))
                                        && (bounds[3] >= GameScreen2.cameraY - (GameScreen2.viewHalfH - GameConstants.HEIGHT));

                                if (GameScreen2.renderPass == 1) {
                                    if (!inView) {
                                        if (sf.alignment != 0) {
                                            sf.alignment = 0;
                                        }
                                        continue;
                                    }
                                    int rx = GameScreen2.frameRect[0];
                                    int ry = GameScreen2.frameRect[1];
                                    int rw = GameScreen2.frameRect[2];
                                    int rh = GameScreen2.frameRect[3];
                                    int cx = GameScreen2.frameW;
                                    int cy = GameScreen2.frameH;

                                    if (rx <= GameScreen2.cameraX + GameScreen2.viewHalfW && rw + cx >= GameScreen2.cameraX + GameScreen2.viewHalfW
                                            || rx - cx <= GameScreen2.cameraX - (GameScreen2.viewHalfW - GameConstants.WIDTH) && rw >= GameScreen2.cameraX - (GameScreen2.viewHalfW - GameConstants.WIDTH)
                                            || ry <= GameScreen2.cameraY + GameScreen2.viewHalfH && rh + cy >= GameScreen2.cameraY + GameScreen2.viewHalfH
                                            || ry - cy <= GameScreen2.cameraY - (GameScreen2.viewHalfH - GameConstants.HEIGHT) && rh >= GameScreen2.cameraY - (GameScreen2.viewHalfH - GameConstants.HEIGHT)) {
                                        sf.alignment = 1;
                                    } else {
                                        if (sf.alignment == 3) {
                                            continue;
                                        }
                                        if (sf.alignment != 2) {
                                            sf.alignment = 2;
                                        }
                                    }
                                } else if (!inView) {
                                    continue;
                                }

                                int frameIdx = (sf.depth & 0xf0000) >> 16;
                                if (frameIdx >= 0) {
                                    GameScreen2.sprites[sf.pivotX].setPalette(frameIdx);
                                }
                                if (sf.pivotY >= 0) {
                                    Renderer.drawObject(GameScreen2.sprites[sf.pivotX], sf.pivotY, sf.offsetX, sf.offsetY, sf.depth & -983041, true);
                                }
                                GameScreen2.sprites[sf.pivotX].setPalette(0);

                                if (sf.alignment == 2) {
                                    sf.alignment = 3;
                                }
                            }
                        }
                    }
                }
            }
            Renderer.drawImage(GameScreen2.drawGraphics, 0, 0, 0);
            if (GameScreen2.renderPass != 1) {
                GameScreen2.forceRedraw = true;
            }

            // sprites drawn above the map tiles
            for (int i = 0; i < GameScreen2.entities.size() && GameScreen2.renderPass != 1; i++) {
                Sprite spr = (Sprite) GameScreen2.entities.elementAt(i);
                if (spr.animationId < 0 && spr.frameId >= 0 && spr.attrs[7] == 1 && spr.attrs[0] == 3) {
                    spr.render();
                }
            }
            for (int i = 0; i < GameScreen2.entities.size() && GameScreen2.renderPass != 1; i++) {
                Sprite spr = (Sprite) GameScreen2.entities.elementAt(i);
                if (spr.animationId < 0 && spr.frameId >= 0 && spr.attrs[7] != 1 && spr.enabled && spr.attrs[0] == 3) {
                    spr.render();
                }
            }
            for (int i = 0; i < GameScreen2.extras.size() && GameScreen2.renderPass != 1; i++) {
                Sprite spr = (Sprite) GameScreen2.extras.elementAt(i);
                if (spr != null && spr.attrs[0] == 3 && spr.attrs[7] != 1) {
                    spr.render();
                }
            }
            for (int i = 0; i < GameScreen2.objects.size() && GameScreen2.renderPass != 1; i++) {
                Sprite spr = (Sprite) GameScreen2.objects.elementAt(i);
                if (spr.animationId < 0 && spr.frameId >= 0 && !spr.enabled && spr.attrs[0] != 1 && spr.attrs[4] == 4) {
                    spr.render();
                }
            }

            // markers over entities
            for (int i = 0; i < GameScreen2.entities.size() && GameScreen2.renderPass != 1; i++) {
                Sprite spr = (Sprite) GameScreen2.entities.elementAt(i);
                if (spr.animationId < 0 && spr.frameId >= 0 && (!spr.enabled || spr.attrs[6] == 1)) {
                    SpriteSheet s2 = null;
                    if (spr.sheetIndex < GameScreen2.sprites.length) {
                        s2 = GameScreen2.sprites[spr.sheetIndex];
                    }
                    if (s2 != null) {
                        int frame = GameScreen2.sprites[spr.sheetIndex].getPalette();

                        if (spr.attrs[8] >= 0) {
                            GameScreen2.sprites[spr.sheetIndex].setPalette(spr.attrs[8]);
                        }
                        if (spr.isDone() && spr.enabled && spr.attrs[6] == 1) {
                            Renderer.drawObject(GameScreen2.sprites[36], 25, spr.x, spr.y, 0, GameScreen2.forceRedraw);
                        }
                        GameScreen2.sprites[spr.sheetIndex].setPalette(frame);
                    }
                }
            }
            GameScreen2.forceRedraw = false;
            GameScreen2.renderPass = 1;

            // render objects/items
            if ((GameScreen2.saveSlot.attrs[17] & 1) != 0) {
                for (int i = 0; i < GameScreen2.objects.size(); i++) {
                    Sprite spr = (Sprite) GameScreen2.objects.elementAt(i);
                    if (spr.animationId >= 0 && spr.frameId < 0 && spr.attrs[4] == 3) {
                        if (GameScreen2.subPhaseB == 2052) {
                            if (spr.attrs[4] > 0) {
                                int frame = GameScreen2.sprites[spr.sheetIndex].getPalette();

                                if (spr.attrs[8] >= 0) {
                                    GameScreen2.sprites[spr.sheetIndex].setPalette(spr.attrs[8]);
                                }
                                if (spr.animationId >= 0 && spr.animator != null) {
                                    spr.animator.tick();
                                } else {
                                    GameScreen2.sprites[spr.sheetIndex].drawFrame(GameScreen2.drawGraphics, spr.frameId, spr.x, spr.y, spr.frameIdx, 0, 0);
                                }
                                GameScreen2.sprites[spr.sheetIndex].setPalette(frame);
                            }
                        }
                    }
                }
            }

            // update and draw the cursor effect
            if (GameScreen2.cursorEffectActive && GameScreen2.cursorEffect != null) {
                GameScreen2.cursorEffect.x = GameScreen2.targetX - GameScreen2.cameraX;
                GameScreen2.cursorEffect.y = GameScreen2.targetY - GameScreen2.cameraY;
                GameScreen2.cursorEffect.update(GameScreen2.deltaTime);
                GameScreen2.cursorEffect.draw();
                if (GameScreen2.cursorEffect.isFinished()) {
                    GameScreen2.cursorEffect = null;
                    GameScreen2.cursorEffectActive = false;
                }
            }

            // phase timeout
            if (!GameScreen2.paused && GameScreen2.phase != 2) {
                if (GameScreen2.phase == 1) {
                    if (GameScreen2.phaseTimeoutSec > 0) {
                        GameScreen2.phaseTimer += GameScreen2.deltaTime;
                        if (GameScreen2.phaseTimer >= GameScreen2.phaseTimeoutSec * 1000) {
                            GameScreen2.phase = 0;
                            GameScreen2.phaseTimeoutSec = 0;
                            GameScreen2.phaseTimer = 0;
                        }
                    }
                } else if (GameScreen2.phase == 3 || GameScreen2.phase == 4 || GameScreen2.phase == 6 || GameScreen2.phase == 5) {
                    GameScreen2.renderer.update(GameScreen2.deltaTime);
                    GameScreen2.renderer.draw();
                }
            }

            // tick objects of kind 1
            if (GameScreen2.fastForward) {
                for (int i = 0; i < GameScreen2.objects.size(); i++) {
                    Sprite spr = (Sprite) GameScreen2.objects.elementAt(i);
                    if (spr.animationId >= 0 && spr.frameId < 0 && spr.attrs[4] == 1 && !spr.enabled) {
                        spr.tick();
                    }
                }
                if (GameScreen2.phase == 1 || GameScreen2.phase == 3) {
                    for (int i = 0; i < GameScreen2.objects.size(); i++) {
                        Sprite spr = (Sprite) GameScreen2.objects.elementAt(i);
                        if (spr.animationId >= 0 && spr.frameId < 0 && spr.attrs[4] == 1 && !spr.enabled) {
                            spr.tick();
                        }
                    }
                }
            }

            if (GameScreen2.scrollState > 0) {
                GameScreen2.scrollState = 0;
            }

            if (GameScreen2.needSave) {
                GameScreen2.enableEffect(13);
                GameScreen2.fxParams[13][3] = GameScreen2.saveX;
                GameScreen2.fxParams[13][4] = GameScreen2.saveY;
                GameScreen2.disableScaling();
            }
        } // end game state rendering

        switch (GameScreen2.screenId) {
            case 3:
                if (!GameScreen2.paused && GameScreen2.overlayEffect != null) {
                    GameScreen2.overlayEffect.tick();
                }
                break;
        }

        // hud rendering
        if (GameScreen2.screenId != 14 && GameScreen2.screenId != 13 && GameScreen2.screenId != 10) {
            if (GameScreen2.screenId != 7 && GameScreen2.screenId != 9 && GameScreen2.screenId != 10) {

                // count indicator
                if (GameScreen2.bonusCount > 0 && GameScreen2.phase != 1 && GameScreen2.phase != 3 && GameScreen2.phase != 5) {
                    if (GameScreen2.screenId != 14 && GameScreen2.screenId != 13 && GameScreen2.screenId != 12
                            && GameScreen2.screenId != 10 && GameScreen2.screenId != 11
                            && GameScreen2.screenId != 16 && GameScreen2.screenId != 3 && GameScreen2.screenId != 8) {
                        if (GameScreen2.hasUnlock || GameScreen2.screenId == 1) {
                            if (!(GameScreen2.hasUnlock && GameScreen2.subPhaseB >= 2058)) {
                                // nothing drawn
                            } else {
                                if (GameScreen2.screenId != 15) {
                                    GameScreen2.drawElement(GameScreen2.drawGraphics, 6, 2);
                                }

                                int numSpriteIndex = -1;
                                switch (GameScreen2.bonusCount) {
                                    case 1: numSpriteIndex = 15; break;
                                    case 2: numSpriteIndex = 16; break;
                                    case 3: numSpriteIndex = 17; break;
                                    case 4: numSpriteIndex = 18; break;
                                    case 5: numSpriteIndex = 19; break;
                                }

                                LevelLoader.setCell(6, 3, 7, numSpriteIndex);
                                if (GameScreen2.screenId != 15) {
                                    GameScreen2.secondaryFont.drawString(GameScreen2.drawGraphics, "0",
                                            GameScreen2.tileData[6][2][2] - 3, GameScreen2.tileData[6][2][3] - 15, 20);
                                }

                                if (GameScreen2.bonusCount > 1) {
                                    if (GameScreen2.screenId != 15) {
                                        CellState.showCell(6, 3);
                                    }
                                }
                            }
                        } else {
                            if (GameScreen2.screenId != 15) {
                                GameScreen2.drawElement(GameScreen2.drawGraphics, 6, 2);
                            }

                            int numSpriteIndex = -1;
                            switch (GameScreen2.bonusCount) {
                                case 1: numSpriteIndex = 15; break;
                                case 2: numSpriteIndex = 16; break;
                                case 3: numSpriteIndex = 17; break;
                                case 4: numSpriteIndex = 18; break;
                                case 5: numSpriteIndex = 19; break;
                            }

                            LevelLoader.setCell(6, 3, 7, numSpriteIndex);
                            if (GameScreen2.screenId != 15) {
                                GameScreen2.secondaryFont.drawString(GameScreen2.drawGraphics, "0",
                                        GameScreen2.tileData[6][2][2] - 3, GameScreen2.tileData[6][2][3] - 15, 20);
                            }

                            if (GameScreen2.bonusCount > 1) {
                                if (GameScreen2.screenId != 15) {
                                    CellState.showCell(6, 3);
                                }
                            }
                        }
                    }
                }

                if (GameScreen2.hintSprite != null || (GameScreen2.levelType == 11 && GameScreen2.hasUnlock
                        && SpriteLookup.findIndex(GameScreen2.slotTable, GameScreen2.saveSlot.attrs[2]) == GameScreen2.levelCode
                        && GameScreen2.checkRequired)) {
                    // no button in this case
                } else if (GameScreen2.holdMode) {
                    if ((GameScreen2.screenId != 1 || (GameScreen2.hasUnlock && GameScreen2.subPhaseB == 2055))
                            && (GameScreen2.screenId != 16 && GameScreen2.screenId != 15
                            && GameScreen2.screenId != 12 && GameScreen2.screenId != 8)) {
                        GameScreen2.drawElement(GameScreen2.drawGraphics, 6, 0, canShowHint(GameScreen2.selectedItem == 0));
                    }
                } else {
                    if ((GameScreen2.screenId != 1 || (GameScreen2.hasUnlock && GameScreen2.subPhaseB == 2055))
                            && (GameScreen2.screenId != 16 && GameScreen2.screenId != 15
                            && GameScreen2.screenId != 12 && GameScreen2.screenId != 8)) {
                        if (GameScreen2.screenId != 15 && GameScreen2.screenId != 12 && GameScreen2.screenId != 8) {
                            GameScreen2.drawElement(GameScreen2.drawGraphics, 6, 4, canShowHint(GameScreen2.selectedItem == 4));
                        }
                    }
                }

                GameScreen2.drawElement(GameScreen2.drawGraphics, 6, 20, canShowHint(GameScreen2.selectedItem == 20));
            }

            // scrolling labels
            if (GameScreen2.screenId != 7 && GameScreen2.screenId != 9 && GameScreen2.screenId != 10) {
                int maxX = -GameScreen2.holdTarget;
                if (GameScreen2.selectHold) {
                    maxX = -GameScreen2.holdBase + GameScreen2.holdTarget;
                }

                short bgX = GameScreen2.tileData[6][6][2];
                short bgY = GameScreen2.tileData[6][6][3];

                // draw scrolling background
                CellState.drawSprite(GameScreen2.drawGraphics, 6, 6, bgX + maxX, bgY);

                for (int i = 0; i < GameScreen2.labels.size(); i++) {
                    Sprite spr = (Sprite) GameScreen2.labels.elementAt(i);
                    Graphics g = GameScreen2.drawGraphics;

                    int baseX = GameScreen2.tileData[6][7][2];
                    int baseY = GameScreen2.tileData[6][7][3];
                    int limit = GameScreen2.tileData[6][11][3];
                    int endX = GameScreen2.tileData[6][25][2];
                    int endY = GameScreen2.tileData[6][25][3];
                    int dx2 = endX - baseX;
                    int dy2 = endY - baseY;

                    int dx = GameScreen2.tileData[6][25][2] - baseX;
                    int dy = GameScreen2.tileData[6][25][3] - baseY;

                    if (spr.labelY < limit) {
                        CellState.drawSprite(g, 6, 7, spr.labelX + maxX, spr.labelY);

                        Sprite sub = (Sprite) spr.items.elementAt(0);
                        int drawX = spr.labelX + dx2 + maxX;
                        int drawY = spr.labelY + dy2;

                        if (g != null) {
                            int savedFrame = GameScreen2.sprites[sub.sheetIndex].getPalette();
                            if (sub.attrs[8] >= 0) {
                                GameScreen2.sprites[sub.sheetIndex].setPalette(sub.attrs[8]);
                            }
                            GameScreen2.sprites[sub.sheetIndex].drawFrame(g, sub.frameId + 1, drawX, drawY + 5, sub.frameIdx, 0, 0);
                            GameScreen2.sprites[sub.sheetIndex].setPalette(savedFrame);
                        }

                        if (spr.items.size() > 1) {
                            SpriteSheet s2r = GameScreen2.sprites[36];
                            int frame2 = 0;
                            switch (spr.items.size()) {
                                case 2: frame2 = 16; break;
                                case 3: frame2 = 17; break;
                                case 4: frame2 = 18; break;
                                case 5: frame2 = 19; break;
                            }
                            s2r.drawFrame(g, frame2, spr.labelX + dx + maxX, spr.labelY + dy, 0, 0, 0);
                        }
                    }
                }
            }
        }

        // fill bar rendering
        if (GameScreen2.screenId != 13 && GameScreen2.screenId != 14) {
            SpriteLookup.clearCache();

            int[] slotIds = {35, 34, 33};
            int slotWidth = 0;

            int[] slotX = {
                GameScreen2.tileData[6][35][2],
                GameScreen2.tileData[6][34][2],
                GameScreen2.tileData[6][33][2]
            };

            short maxSlotRow = GameScreen2.tileData[6][35][5];
            short maxSlotCol = GameScreen2.tileData[6][35][7];
            if (GameScreen2.sprites[maxSlotRow] != null) {
                slotWidth = GameScreen2.sprites[maxSlotRow].getWidth(maxSlotCol);
            }

            if (GameScreen2.saveSlot != null) {
                if ((GameScreen2.saveSlot.attrs[17] & 1) != 0) {
                    if (GameScreen2.saveSlot.attrs[12] > 0) {
                        int barLeft = GameScreen2.tileData[6][35][2];
                        int barCenterY = GameScreen2.tileData[6][35][3];
                        int segW2 = Puzzle.lookupTile(6, 13) + GameScreen2.tileData[6][13][2] - GameScreen2.tileData[6][12][2];
                        int segH = Puzzle.getTileCost(6, 35);
                        int barY = barCenterY - (segH >> 1);
                        int barX = barLeft - (segH >> 1);

                        int maxTime = GameScreen2.saveSlot.attrs[12] * 1000;
                        int elapsed = GameScreen2.saveSlot.attrs[15];
                        int maxSegW = segW2 * elapsed / maxTime;
                        int remainingW = segW2 - maxSegW;

                        GameScreen2.setClip(GameScreen2.drawGraphics, barX, barY, remainingW, segH);
                        GameScreen2.drawGraphics.setColor(16711680);
                        for (int i = 1; i <= slotIds.length; i++) {
                            if (barX + segW2 - maxSegW > slotX[i - 1] - slotWidth) {
                                GameScreen2.drawElement(GameScreen2.drawGraphics, 6, slotIds[i - 1], false);
                            }
                        }

                        GameScreen2.setClip(GameScreen2.drawGraphics, barX + segW2 - maxSegW, barY, maxSegW, segH);
                        GameScreen2.drawGraphics.setColor(65280);
                        for (int i = 1; i <= slotIds.length; i++) {
                            if (barX + segW2 - maxSegW < slotX[i - 1] + slotWidth) {
                                GameScreen2.drawElement(GameScreen2.drawGraphics, 6, slotIds[i - 1], true);
                            }
                        }

                        GameScreen2.setClip(GameScreen2.drawGraphics, 0, 0, GameConstants.WIDTH, GameConstants.HEIGHT);
                    }
                }
            }
        }

        // screen-specific drawing
        switch (GameScreen2.screenId) {
            case 7:
                Renderer.drawImage(GameScreen2.drawGraphics, 0, 0, 0);
                PauseMenu.drawMenu();
                break;
            case 13: {
                SpriteLookup.clearCache();

                int[] slotIds = {35, 34, 33};
                for (int i = 1; i <= slotIds.length; i++) {
                    if (i < GameScreen2.starsShown) {
                        GameScreen2.drawElement(GameScreen2.drawGraphics, 6, slotIds[i - 1]);
                    } else if (i > GameScreen2.starsTarget) {
                        GameScreen2.drawElement(GameScreen2.drawGraphics, 6, slotIds[i - 1], true);
                    }
                }
                break;
            }
            case 0:
                GameRender.drawCursor(GameScreen2.viewX, GameScreen2.viewY);
                break;
            case 1:
                switch (GameScreen2.slideState) {
                    case 1:
                        if (GameScreen2.stage.attrs[22] == 2) {
                            LevelLoader.setCell(6, 19, 7, 1);
                        } else {
                            LevelLoader.setCell(6, 19, 7, 0);
                        }
                        CellState.drawSprite(GameScreen2.drawGraphics, 6, 19,
                                GameScreen2.tileData[6][19][2] - GameScreen2.slidePos, GameScreen2.tileData[6][19][3]);
                        break;
                    case 2:
                        if (GameScreen2.stage.attrs[22] == 2) {
                            LevelLoader.setCell(6, 14, 7, 1);
                        } else {
                            LevelLoader.setCell(6, 14, 7, 0);
                        }
                        CellState.showCell(6, 14);
                        break;
                    case 3:
                        if (GameScreen2.stage.attrs[22] == 2) {
                            LevelLoader.setCell(6, 14, 7, 1);
                        } else if (GameScreen2.subPhaseB == 2054) {
                            LevelLoader.setCell(6, 14, 7, 51);
                        } else {
                            LevelLoader.setCell(6, 14, 7, 0);
                        }
                        CellState.showCell(6, 14);

                        int worldIdx = GameScreen2.subPhaseB / 1024;
                        int stageIdx = GameScreen2.subPhaseB % 1024;
                        if (worldIdx >= 0 && stageIdx >= 0) {
                            String label = GameLoop.getString(stageIdx, worldIdx);
                            if (GameScreen2.subPhaseB == 2054) {
                                CellState.drawLabel(GameScreen2.drawGraphics, label, 6, 16);
                            } else {
                                CellState.drawLabel(GameScreen2.drawGraphics, label, 6, 15);
                            }
                        }

                        GameScreen2.updateElementAnimation(6, 18);
                        if (GameScreen2.subPhaseB == 2054) {
                            GameScreen2.drawElement(GameScreen2.drawGraphics, 6, 18, -33, 15);
                        } else {
                            CellState.showCell(6, 18);
                        }

                        if (GameScreen2.pendingRenderer != null && GameScreen2.subPhaseB >= 2054 && GameScreen2.subPhaseB <= 2058) {
                            GameScreen2.pendingRenderer.update(GameScreen2.deltaTime);
                            GameScreen2.pendingRenderer.draw();
                        }
                        break;
                }
                break;
            case 5:
                for (int i = 0; i < GameScreen2.objectCount; i++) {
                    if (GameScreen2.objectActive[i] && GameScreen2.objectRenderers[i] != null) {
                        GameScreen2.objectRenderers[i].update(GameScreen2.deltaTime);
                        GameScreen2.objectRenderers[i].draw();
                    }
                }
                break;
            case 8:
                GameScreen2.drawText(GameScreen2.drawGraphics, GameScreen2.getText(GameScreen2.subPhaseB), 6, 15, 0,
                        GameScreen2.animPos - GameScreen2.tileData[6][15][3]);
                break;
            case 15: {
                int[] menuItems = {28, 29, 30};
                for (int i = 0; i < menuItems.length; i++) {
                    GameScreen2.drawElement(GameScreen2.drawGraphics, 7,
                            menuItems[i], canShowHint(GameScreen2.selectedItem == menuItems[i]));
                }
                GameScreen2.drawText(GameScreen2.drawGraphics, GameScreen2.getText(4), 2, 4);
                GameScreen2.drawText(GameScreen2.drawGraphics, GameScreen2.getText(5), 2, 5);
                String label = GameLoop.getString(49, 1);
                CellState.drawLabel(GameScreen2.drawGraphics, label, 7, 27);
                break;
            }
            case 9:
                Renderer.drawImage(GameScreen2.drawGraphics, 0, 0, 0);
                GameScreen2.setFillColor(-2013265920); // 0x88000000
                GameScreen2.fillTranslucentRect(GameScreen2.drawGraphics, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                CellState.showCell(12, 0);
                GameScreen2.drawElement(GameScreen2.drawGraphics, 12, 1, canShowHint(GameScreen2.selectedItem == 1));
                GameScreen2.drawElement(GameScreen2.drawGraphics, 12, 2, canShowHint(GameScreen2.selectedItem == 2));
                CellState.repaintCell(12, 4);
                CellState.repaintCell(12, 3);
                GameScreen2.drawText(GameScreen2.drawGraphics, GameScreen2.getText(4), 2, 4);
                GameScreen2.drawText(GameScreen2.drawGraphics, GameScreen2.getText(5), 2, 5);
                GameRender.drawHudButton();
                break;
            case 10: {
                Renderer.drawImage(GameScreen2.drawGraphics, 0, 0, 0);

                GameScreen2.drawGraphics.setColor(15608356); // 0xEE2A24
                GameScreen2.fillRect(GameScreen2.drawGraphics, 0, 0, GameConstants.WIDTH, GameConstants.HEIGHT);

                CellState.showCell(13, 1);
                CellState.showCell(13, 2);
                CellState.repaintCell(13, 4);
                CellState.repaintCell(13, 5);
                String scoreStr = Integer.toString(GameScreen2.score);
                GameScreen2.drawText(GameScreen2.drawGraphics, scoreStr, 13, 6);
                CellState.repaintCell(13, 7);
                String rankStr = LevelLoader.formatTime(GameScreen2.rank);
                GameScreen2.drawText(GameScreen2.drawGraphics, rankStr, 13, 8);
                CellState.repaintCell(13, 9);
                String bonusStr = Integer.toString(GameScreen2.bonus);
                GameScreen2.drawText(GameScreen2.drawGraphics, bonusStr, 13, 10);
                CellState.repaintCell(13, 11);
                Integer.toString(GameScreen2.time); // computed but unused
                String timeStr = Integer.toString(GameScreen2.time);
                GameScreen2.drawText(GameScreen2.drawGraphics, timeStr, 13, 12);

                if (!GameScreen2.hideScore) {
                    CellState.repaintCell(13, 13);
                    GameScreen2.textBuffer.delete(0, GameScreen2.textBuffer.length());
                    GameScreen2.textBuffer.append(GameScreen2.combo);
                    GameScreen2.textBuffer.append("x");
                    GameScreen2.drawText(GameScreen2.drawGraphics, GameScreen2.textBuffer.toString(), 13, 14);
                    CellState.showCell(13, 15);
                }

                if (GameScreen2.bonusTimer % 20 > 10) {
                    CellState.repaintCell(13, 70);
                }
                CellState.showCell(13, 19);
                CellState.showCell(13, 20);
                CellState.showCell(13, 21);
                LevelLoader.spawnWaves(new int[]{16, 17, 18});
                GameScreen2.bonusTimer++;
                break;
            }
            case 11:
                Renderer.drawImage(GameScreen2.drawGraphics, 0, 0, 0);
                GameSaveManager.drawHud(GameScreen2.drawGraphics);
                break;
            case 12:
                if (GameScreen2.idleTimer <= 2000) {
                    for (int i = 0; i <= 10; i++) {
                        CellState.showCell(15, i);
                    }
                    for (int i = 11; i <= 19; i++) {
                        if (i - 11 < GameScreen2.unlockedItems[GameScreen2.currentWorld].length) {
                            if (GameScreen2.currentWorld >= 0
                                    && GameScreen2.currentWorld < 5
                                    && GameScreen2.unlockedItems[GameScreen2.currentWorld][i - 11]) {
                                CellState.showCell(15, i);
                            }
                        }
                    }

                    if (GameScreen2.idleTimer <= 2000 && GameScreen2.idleTimer >= 1750) {
                        int value = 100 + (GameScreen2.idleTimer - 1750) * 200 / 250;
                        GameScreen2.enableEffect(13);
                        GameScreen2.fxParams[13][1] = value;
                        CellState.showCell(15, GameScreen2.scoreDisplay);
                        GameScreen2.disableScaling();
                    } else {
                        CellState.showCell(15, GameScreen2.scoreDisplay);
                    }
                }
                break;
            case 14:
                break;
            case 16:
                CellState.showCell(6, 72);
                CellState.showCell(6, 73);
                CellState.repaintCell(6, 74);
                GameScreen2.drawElement(GameScreen2.drawGraphics, 6, 20, canShowHint(GameScreen2.selectedItem == 20));
                break;
            case 18:
                Renderer.drawImage(GameScreen2.drawGraphics, 0, 0, 0);
                CellState.showCell(13, 19);
                CellState.showCell(13, 20);
                CellState.showCell(13, 21);
                LevelLoader.spawnWaves(new int[]{16, 17, 18});
                break;
            case 17:
                Renderer.drawImage(GameScreen2.drawGraphics, 0, 0, 0);
                GameScreen2.drawElement(GameScreen2.drawGraphics, 13, 67);
                GameScreen2.drawText(GameScreen2.drawGraphics, GameScreen2.getText(3115), 13, 68);
                GameScreen2.updateElementAnimation(13, 69);
                GameScreen2.drawElement(GameScreen2.drawGraphics, 13, 69);
                break;
        }
    }

    public static boolean isFrameFree() {
        return GameScreen2.frameLockCount <= 0 && GameScreen2.frameLocked;
    }

    public static void tickFrameLock() {
        if (GameScreen2.frameLocked) {
            GameScreen2.frameLockCount--;
        }
    }

    public static void setCameraPosition(int x, int y) {
        GameScreen2.cameraX = x;
        GameScreen2.cameraY = y;

        int maxX = GameScreen2.mapWidth - GameScreen2.screenWidth;
        int maxY = GameScreen2.mapHeight - GameScreen2.screenHeight;

        if (GameScreen2.cameraX < 0) {
            GameScreen2.cameraX = 0;
        } else if (GameScreen2.cameraX > maxX) {
            GameScreen2.cameraX = maxX;
        }

        if (GameScreen2.cameraY < 0) {
            GameScreen2.cameraY = 0;
        }

        if (GameScreen2.cameraY > maxY) {
            GameScreen2.cameraY = maxY;
        }

        if (GameScreen2.state == 9 && GameScreen2.scrollState == 0) {
            GameScreen2.scrollState = 1;
        }
    }

    public static boolean canShowHint(boolean selected) {
        if (GameScreen2.hintsDisabled) {
            return selected;
        }
        if (selected && (!isFrameHeld()
                || (GameScreen2.frameCounter % 4 < 2 && GameScreen2.state == 9
                && (GameScreen2.selectedItem == 20 || GameScreen2.selectedItem == 0 || GameScreen2.selectedItem == 4)))) {
            return true;
        }
        return false;
    }
}
