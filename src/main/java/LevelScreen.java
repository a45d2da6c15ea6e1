/*
 * Sets up and draws the game's screens from static state shared in GameScreen. setScreen stores
 * the old and new screen ids and prepares per-screen state such as the slide, camera pan, caption
 * scroll, shake base or group deactivation. renderFrame draws one frame in a fixed order: sprites
 * below the tiles, the map tile frames of up to eight grid cells, sprites above them, effects, the
 * HUD, the time bar and then overlays for the current screen. setCameraPosition clamps the camera
 * and raises scrollState, which renderFrame consumes to redraw the layered passes. The frame lock
 * methods form a small counter that isHighlighted uses to blink selected buttons.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All members are static and read or write GameScreen fields, so the sprite sheets, layoutCells
 * pages and entity vectors must be loaded before any call.
 */
public final class LevelScreen {

    // state change handler, called on screen transitions
    public static void setScreen(int screen) {
        GameScreen.prevScreenId = GameScreen.screenId;
        GameScreen.screenId = screen;

        switch (screen) {
            case 1:
                // Case 1 builds a fresh hint renderer from sheet 37 each time it is entered and
                // replaces any earlier one; renderFrame suppresses the bottom button while
                // hintSprite is non-null.
                GameScreen.hintSprite = new Renderer();
                GameScreen.hintSprite.setSprite(GameScreen.sprites[37]);
                GameScreen.hintSprite.setAnimation(1, -1);
                GameScreen.slideState = 1;
                GameScreen.slideTime = 0;
                GameScreen.slidePos = 0;
                // The slide covers the horizontal gap between cells 19 and 14 of page 6, and
                // renderFrame's slideState 1 draws cell 19 shifted left by slidePos. Example: cell
                // 19 at x 200 and cell 14 at x 40 give slideTarget 160 and slideSpeed 320.
                GameScreen.slideTarget = GameScreen.layoutCells[6][19][2] - GameScreen.layoutCells[6][14][2];
                GameScreen.slideSpeed = GameScreen.slideTarget << 1;
                CellState.resetPage(6, 15);
                // a message box that names an item pans the view to it while its texts 2058-2060 show (GameLoop)
                if (GameScreen.target != null)
                    panToTarget();
                break;
            case 18:
                // Entering the star screen starts the reveal and stops the level timer.
                LevelLoader.startStarReveal();
                GameScreen.timerRunning = false;
                break;
            case 7:
                Renderer.buffers[0][0].getGraphics();
                Renderer.drawImage(GameScreen.drawGraphics, 0, 0, 0);
                break;
            case 17:
                Renderer.buffers[0][0].getGraphics();
                Renderer.drawImage(GameScreen.drawGraphics, 0, 0, 0);
                // Case 17 draws the panel element and text 3115 once on entry; renderFrame's case
                // 17 redraws them each frame and adds the animated element 69.
                GameScreen.drawElement(GameScreen.drawGraphics, 13, 67);
                GameScreen.drawText(GameScreen.drawGraphics, GameScreen.getText(3115), 13, 68);
                break;
            case 9:
                // Setting paused makes renderFrame skip the whole game-state block, so screen 9
                // draws over the last buffered image.
                GameScreen.paused = true;
                break;
            case 10:
                GameScreen.paused = true;
                LevelLoader.restoreGroup(13);
                break;
            case 12:
            case 14:
                break;
            case 13:
                // Coming back from screen 7 leaves the star count animation where it stopped; any
                // other entry skips it by showing starsTarget at once with starsPhase 3.
                if (GameScreen.prevScreenId != 7) {
                    GameScreen.cStatB = 0;
                    GameScreen.starsShown = GameScreen.starsTarget;
                    GameScreen.starsPhase = 3;
                }
                break;
            case 15:
                break;
            case 2:
                // Unlike case 1, this case has no null check, so GameScreen.target must be set
                // before screen 2 is entered.
                panToTarget();
                break;
            case 6:
                // the screen shake jitters the view around where it is (GameLoop screen 6)
                GameScreen.baseX = GameScreen.cameraX;
                GameScreen.baseY = GameScreen.cameraY;
                break;
            case 8:
                // the caption of the texts attrs[0]..attrs[1] scrolls in from the screen's bottom to the script's y,
                // stays 1 s and scrolls up as far again for the next text (GameLoop screen 8)
                GameScreen.animDistance = GameScreen.animStep = GameConstants.HEIGHT - GameScreen.activeScript.y;
                GameScreen.animFrom = GameScreen.animPos = GameConstants.HEIGHT;
                GameScreen.animSpeed = GameScreen.animDistance << 2;
                GameScreen.animTimer = 0;
                GameScreen.animState = 1;
                break;
            case 5:
                // The active script's attrs[17] names the group. Its objects occupy consecutive
                // indices starting at the group's first object, and each one is set inactive;
                // renderFrame's case 5 then updates and draws only the renderers of active
                // objects.
                int group = LevelLoader.findObjectGroup(GameScreen.activeScript.attrs[17]);
                for (int i = 0; i < GameScreen.objectGroupSizes[group]; i++) {
                    LevelLoader.setObjectActive(LevelLoader.getGroupFirstObject(group) + i, false);
                }
                break;
            case 16:
                // Screen 16 starts its own timer from zero on every entry.
                GameScreen.screenTimer = 0;
                break;
        }
    }

    // the camera pan to the item target in 1 s (GameLoop screen 2, the tutorial's texts 2058-2060)
    static void panToTarget() {
        GameScreen.panTime = 0;
        GameScreen.panStartX = GameScreen.cameraX;
        GameScreen.panStartY = GameScreen.cameraY;
        setCameraPosition(GameScreen.target.x - GameConstants.HALF_WIDTH,
                GameScreen.target.y - GameConstants.HALF_HEIGHT);
        GameScreen.panEndX = GameScreen.cameraX;
        GameScreen.panEndY = GameScreen.cameraY;
        GameScreen.camDx = GameScreen.panEndX - GameScreen.panStartX;
        GameScreen.camDy = GameScreen.panEndY - GameScreen.panStartY;
        // Without this restore the first pan frame would jump straight to the end point.
        GameScreen.cameraX = GameScreen.panStartX;
        GameScreen.cameraY = GameScreen.panStartY;
    }

    /**
     * Unlocks and zeroes the counter, so both isFrameHeld and isFrameLockExpired return false
     * afterwards.
     */
    public static void clearFrameLock() {
        GameScreen.frameLocked = false;
        GameScreen.frameLockCount = 0;
    }

    /**
     * True only between setFrameLock and the first tickFrameLock: the count starts at 1 and one
     * tick brings it to 0.
     */
    public static boolean isFrameHeld() {
        return GameScreen.frameLockCount > 0 && GameScreen.frameLocked;
    }

    /**
     * Sequence: setFrameLock makes the lock held; one tickFrameLock turns it into expired;
     * clearFrameLock resets both.
     */
    public static void setFrameLock() {
        GameScreen.frameLocked = true;
        GameScreen.frameLockCount = 1;
    }

    /////////////////////////////////////////////////////////////////

    // render pipeline for the current screen
    public static void renderFrame() {
        // A quit request draws the buffered image (except in scoreSubState 4), then the pause
        // menu, and returns before any other drawing.
        if (GameScreen.quitRequested) {
            if (GameScreen.scoreSubState != 4) {
                Renderer.drawImage(GameScreen.drawGraphics, 0, 0, 0);
            }
            PauseMenu.drawMenu();
            return;
        }

        // game state rendering
        if (GameScreen.screenId != 17 && GameScreen.screenId != 18 && !GameScreen.paused) {
            // first-layer sprites, drawn before the map tiles
            if (GameScreen.scrollState > 0) {
                int i;
                Sprite spr;

                for (i = 0; i < GameScreen.entities.size(); i++) {
                    spr = (Sprite) GameScreen.entities.elementAt(i);
                    // The first pass draws layer-1 entities whose attrs[7] is 1 whether or not
                    // they are enabled; the second pass draws the other layer-1 entities only when
                    // they are enabled.
                    if (spr.animationId < 0 && spr.frameId >= 0 && spr.attrs[7] == 1 && spr.attrs[0] == 1) {
                        spr.render();
                    }
                }
                for (i = 0; i < GameScreen.entities.size(); i++) {
                    spr = (Sprite) GameScreen.entities.elementAt(i);
                    if (spr.animationId < 0 && spr.frameId >= 0 && spr.attrs[7] != 1 && spr.enabled && spr.attrs[0] == 1) {
                        spr.render();
                    }
                }
                for (i = 0; i < GameScreen.objects.size(); i++) {
                    spr = (Sprite) GameScreen.objects.elementAt(i);
                    if (spr.animationId < 0 && spr.frameId >= 0 && !spr.enabled && spr.attrs[0] == 1 && spr.attrs[4] == 4) {
                        spr.render();
                    }
                }
                for (i = 0; i < GameScreen.extras.size(); i++) {
                    spr = (Sprite) GameScreen.extras.elementAt(i);
                    // The extras vector may hold null entries, which are skipped.
                    if (spr != null && spr.attrs[0] == 1 && spr.attrs[7] != 1) {
                        spr.render();
                    }
                }
                for (i = 0; i < GameScreen.entities.size(); i++) {
                    spr = (Sprite) GameScreen.entities.elementAt(i);
                    if (spr.type == 31 && spr.animationId < 0 && spr.frameId >= 0) {
                        spr.render();
                    }
                }
                // Resetting renderPass to 0 lets the tile loop and the upper sprite passes run in
                // this frame.
                GameScreen.renderPass = 0;
            }

            // map tile rendering
            int[] gridCorners = new int[8];
            gridCorners[4] = GameRender.toGridIndex(GameScreen.cameraX, GameScreen.cameraY);
            gridCorners[5] = GameRender.toGridIndex(GameScreen.cameraX, GameScreen.cameraY + 320);
            gridCorners[6] = GameRender.toGridIndex(GameScreen.cameraX + 240, GameScreen.cameraY);
            gridCorners[7] = GameRender.toGridIndex(GameScreen.cameraX + 240, GameScreen.cameraY + 320);

            if (gridCorners[4] % GameScreen.cellCountX > 0) gridCorners[0] = gridCorners[4] - 1;
            else gridCorners[0] = -1;

            if (gridCorners[5] % GameScreen.cellCountX > 0) gridCorners[1] = gridCorners[5] - 1;
            else gridCorners[1] = -1;

            if (gridCorners[6] - GameScreen.cellCountX >= 0) gridCorners[2] = gridCorners[6] - GameScreen.cellCountX;
            else gridCorners[2] = -1;

            if (gridCorners[7] - GameScreen.cellCountX >= 0) gridCorners[3] = gridCorners[7] - GameScreen.cellCountX;
            else gridCorners[3] = -1;

            // A slot is marked changed when its cell index fell since the last frame, which
            // happens when the view moved left or up.
            for (int i = 0; i < GameScreen.slotChanged.length; i++) {
                if (gridCorners[i] < GameScreen.slotsPrev[i]) {
                    GameScreen.slotChanged[i] = true;
                } else {
                    GameScreen.slotChanged[i] = false;
                }
            }
            // A new array is built every frame, so keeping this reference does not alias the next
            // frame's corners.
            GameScreen.slotsPrev = gridCorners;

            for (int i = 0; i < gridCorners.length && GameScreen.renderPass != 1; i++) {
                if (gridCorners[i] >= 0) {
                    // When the view lies inside one cell, several slots hold the same index; only
                    // the first of them is drawn, so no cell is drawn twice.
                    boolean duplicate = false;
                    for (int j = 0; j < i; j++) {
                        if (gridCorners[j] == gridCorners[i]) {
                            duplicate = true;
                        }
                    }

                    if (!duplicate) {
                        // cellDecorationEnds[c] is the last index in GameScreen.frames of cell c's
                        // frames, so the cell draws indices after the previous cell's end up to
                        // its own end. Example: ends {3, 3, 7} give cell 0 frames 1 to 3, cell 1
                        // none, and cell 2 frames 4 to 7.
                        int waveEnd = GameScreen.cellDecorationEnds[gridCorners[i]];
                        int waveStart;
                        if (gridCorners[i] == 0) {
                            waveStart = 0;
                        } else {
                            waveStart = GameScreen.cellDecorationEnds[gridCorners[i] - 1];
                        }

                        // A negative end marks a cell with no frames.
                        if (waveEnd >= 0) {
                            // Yields the thread for 1 ms before each cell's frames; an
                            // interruption is ignored.
                            try { Thread.sleep(1L); } catch (Exception e) {}

                            for (int j = waveStart + 1; j <= waveEnd; j++) {
                                SpriteFrame sf = (SpriteFrame) GameScreen.frames.elementAt(j);
                                int[] bounds = sf.computeBounds(GameScreen.sprites[sf.sheetIndex], sf.frameId, sf.drawFlags & -983041); // clears bits 16-19
                                GameScreen.frameRect = bounds;

                                // The view is widened by viewSpanW minus WIDTH (and viewSpanH
                                // minus HEIGHT) on every side. Example: with WIDTH 240 and
                                // viewSpanW 280, frames reaching up to 40 pixels beyond either
                                // edge still count as in view.
                                boolean inView = (bounds[0] <= GameScreen.cameraX + GameScreen.viewSpanW)
                                        && (bounds[1] <= GameScreen.cameraY + GameScreen.viewSpanH)
                                        && (bounds[2] >= GameScreen.cameraX - (GameScreen.viewSpanW - GameConstants.WIDTH))
                                        && (bounds[3] >= GameScreen.cameraY - (GameScreen.viewSpanH - GameConstants.HEIGHT));

                                if (GameScreen.renderPass == 1) {
                                    if (!inView) {
                                        if (sf.drawState != 0) {
                                            sf.drawState = 0;
                                        }
                                        continue;
                                    }
                                    int rx = GameScreen.frameRect[0];
                                    int ry = GameScreen.frameRect[1];
                                    int rw = GameScreen.frameRect[2];
                                    int rh = GameScreen.frameRect[3];
                                    int cx = GameScreen.frameW;
                                    int cy = GameScreen.frameH;

                                    if (rx <= GameScreen.cameraX + GameScreen.viewSpanW && rw + cx >= GameScreen.cameraX + GameScreen.viewSpanW
                                            || rx - cx <= GameScreen.cameraX - (GameScreen.viewSpanW - GameConstants.WIDTH) && rw >= GameScreen.cameraX - (GameScreen.viewSpanW - GameConstants.WIDTH)
                                            || ry <= GameScreen.cameraY + GameScreen.viewSpanH && rh + cy >= GameScreen.cameraY + GameScreen.viewSpanH
                                            || ry - cy <= GameScreen.cameraY - (GameScreen.viewSpanH - GameConstants.HEIGHT) && rh >= GameScreen.cameraY - (GameScreen.viewSpanH - GameConstants.HEIGHT)) {
                                        sf.drawState = 1;
                                    } else {
                                        if (sf.drawState == 3) {
                                            continue;
                                        }
                                        if (sf.drawState != 2) {
                                            sf.drawState = 2;
                                        }
                                    }
                                } else if (!inView) {
                                    continue;
                                }

                                // Bits 16 to 19 of drawFlags select the palette, which is a value
                                // from 0 to 15. The sheet is set back to palette 0 after drawing,
                                // so the next frame that uses the sheet starts from the default.
                                int palette = (sf.drawFlags & 0xf0000) >> 16;
                                if (palette >= 0) {
                                    GameScreen.sprites[sf.sheetIndex].setPalette(palette);
                                }
                                if (sf.frameId >= 0) {
                                    // Frames with a negative frameId only change the palette and
                                    // draw nothing.
                                    Renderer.drawObject(GameScreen.sprites[sf.sheetIndex], sf.frameId, sf.x, sf.y, sf.drawFlags & -983041, true);
                                }
                                GameScreen.sprites[sf.sheetIndex].setPalette(0);

                                if (sf.drawState == 2) {
                                    sf.drawState = 3;
                                }
                            }
                        }
                    }
                }
            }
            Renderer.drawImage(GameScreen.drawGraphics, 0, 0, 0);
            if (GameScreen.renderPass != 1) {
                // forceRedraw is raised only in frames that ran the tile pass, and it is passed to
                // the marker draw below.
                GameScreen.forceRedraw = true;
            }

            // sprites drawn above the map tiles
            for (int i = 0; i < GameScreen.entities.size() && GameScreen.renderPass != 1; i++) {
                Sprite spr = (Sprite) GameScreen.entities.elementAt(i);
                // The layer-3 passes mirror the layer-1 ones, but extras come before objects, and
                // the object pass accepts every layer except 1.
                if (spr.animationId < 0 && spr.frameId >= 0 && spr.attrs[7] == 1 && spr.attrs[0] == 3) {
                    spr.render();
                }
            }
            for (int i = 0; i < GameScreen.entities.size() && GameScreen.renderPass != 1; i++) {
                Sprite spr = (Sprite) GameScreen.entities.elementAt(i);
                if (spr.animationId < 0 && spr.frameId >= 0 && spr.attrs[7] != 1 && spr.enabled && spr.attrs[0] == 3) {
                    spr.render();
                }
            }
            for (int i = 0; i < GameScreen.extras.size() && GameScreen.renderPass != 1; i++) {
                Sprite spr = (Sprite) GameScreen.extras.elementAt(i);
                if (spr != null && spr.attrs[0] == 3 && spr.attrs[7] != 1) {
                    spr.render();
                }
            }
            for (int i = 0; i < GameScreen.objects.size() && GameScreen.renderPass != 1; i++) {
                Sprite spr = (Sprite) GameScreen.objects.elementAt(i);
                if (spr.animationId < 0 && spr.frameId >= 0 && !spr.enabled && spr.attrs[0] != 1 && spr.attrs[4] == 4) {
                    spr.render();
                }
            }

            // markers over entities
            for (int i = 0; i < GameScreen.entities.size() && GameScreen.renderPass != 1; i++) {
                Sprite spr = (Sprite) GameScreen.entities.elementAt(i);
                // Entities that are disabled, or flagged in attrs[6], are visited. Only entities
                // that are enabled, flagged and done get marker frame 25 from sheet 36 at their
                // position.
                if (spr.animationId < 0 && spr.frameId >= 0 && (!spr.enabled || spr.attrs[6] == 1)) {
                    SpriteSheet s2 = null;
                    // A sheetIndex past the end of the sprites array skips the entity.
                    if (spr.sheetIndex < GameScreen.sprites.length) {
                        s2 = GameScreen.sprites[spr.sheetIndex];
                    }
                    if (s2 != null) {
                        // The entity sheet's palette is saved, switched to attrs[8] when that is
                        // not negative, and restored afterwards, so the change never leaks to
                        // later draws.
                        int savedPalette = GameScreen.sprites[spr.sheetIndex].getPalette();

                        if (spr.attrs[8] >= 0) {
                            GameScreen.sprites[spr.sheetIndex].setPalette(spr.attrs[8]);
                        }
                        if (spr.isDone() && spr.enabled && spr.attrs[6] == 1) {
                            Renderer.drawObject(GameScreen.sprites[36], 25, spr.x, spr.y, 0, GameScreen.forceRedraw);
                        }
                        GameScreen.sprites[spr.sheetIndex].setPalette(savedPalette);
                    }
                }
            }
            GameScreen.forceRedraw = false;
            // Until the next scroll resets it, renderPass 1 keeps the tile pass and the layered
            // passes from drawing again.
            GameScreen.renderPass = 1;

            // render objects/items
            if ((GameScreen.primaryEntity.attrs[17] & 1) != 0) {
                for (int i = 0; i < GameScreen.objects.size(); i++) {
                    Sprite spr = (Sprite) GameScreen.objects.elementAt(i);
                    // Animated objects of kind 3 are advanced only while script text 2052 is
                    // active.
                    if (spr.animationId >= 0 && spr.frameId < 0 && spr.attrs[4] == 3) {
                        if (GameScreen.scriptTextId == 2052) {
                            if (spr.attrs[4] > 0) {
                                int savedPalette = GameScreen.sprites[spr.sheetIndex].getPalette();

                                if (spr.attrs[8] >= 0) {
                                    GameScreen.sprites[spr.sheetIndex].setPalette(spr.attrs[8]);
                                }
                                if (spr.animationId >= 0 && spr.animator != null) {
                                    spr.animator.tick();
                                } else {
                                    GameScreen.sprites[spr.sheetIndex].drawFrame(GameScreen.drawGraphics, spr.frameId, spr.x, spr.y, spr.drawFlags, 0, 0);
                                }
                                GameScreen.sprites[spr.sheetIndex].setPalette(savedPalette);
                            }
                        }
                    }
                }
            }

            // update and draw the cursor effect
            if (GameScreen.cursorEffectActive && GameScreen.cursorEffect != null) {
                // The effect follows the target in screen coordinates. Example: target (300, 200)
                // with the camera at (100, 50) places it at (200, 150).
                GameScreen.cursorEffect.x = GameScreen.targetX - GameScreen.cameraX;
                GameScreen.cursorEffect.y = GameScreen.targetY - GameScreen.cameraY;
                GameScreen.cursorEffect.update(GameScreen.deltaTime);
                GameScreen.cursorEffect.draw();
                // Dropping the finished effect makes it play only once; something else has to set
                // it again to repeat it.
                if (GameScreen.cursorEffect.isFinished()) {
                    GameScreen.cursorEffect = null;
                    GameScreen.cursorEffectActive = false;
                }
            }

            // phase timeout
            if (!GameScreen.paused && GameScreen.phase != 2) {
                if (GameScreen.phase == 1) {
                    if (GameScreen.phaseTimeoutSec > 0) {
                        GameScreen.phaseTimer += GameScreen.deltaTime;
                        if (GameScreen.phaseTimer >= GameScreen.phaseTimeoutSec * 1000) {
                            GameScreen.phase = 0;
                            GameScreen.phaseTimeoutSec = 0;
                            GameScreen.phaseTimer = 0;
                        }
                    }
                } else if (GameScreen.phase == 3 || GameScreen.phase == 4 || GameScreen.phase == 6 || GameScreen.phase == 5) {
                    GameScreen.renderer.update(GameScreen.deltaTime);
                    GameScreen.renderer.draw();
                }
            }

            // tick objects of kind 1
            if (GameScreen.fastForward) {
                for (int i = 0; i < GameScreen.objects.size(); i++) {
                    Sprite spr = (Sprite) GameScreen.objects.elementAt(i);
                    if (spr.animationId >= 0 && spr.frameId < 0 && spr.attrs[4] == 1 && !spr.enabled) {
                        spr.tick();
                    }
                }
                if (GameScreen.phase == 1 || GameScreen.phase == 3) {
                    for (int i = 0; i < GameScreen.objects.size(); i++) {
                        Sprite spr = (Sprite) GameScreen.objects.elementAt(i);
                        if (spr.animationId >= 0 && spr.frameId < 0 && spr.attrs[4] == 1 && !spr.enabled) {
                            spr.tick();
                        }
                    }
                }
            }

            // Consuming scrollState here means the first-layer passes and the renderPass reset
            // happen only once per camera move.
            if (GameScreen.scrollState > 0) {
                GameScreen.scrollState = 0;
            }

            // Slots 3 and 4 of effect 13 take the save point between enableEffect and
            // disableScaling; screen 12 uses the same effect with slot 1.
            if (GameScreen.needSave) {
                GameScreen.enableEffect(13);
                GameScreen.fxParams[13][3] = GameScreen.saveX;
                GameScreen.fxParams[13][4] = GameScreen.saveY;
                GameScreen.disableScaling();
            }
        } // end game state rendering

        switch (GameScreen.screenId) {
            case 3:
                // Screen 3's overlay effect advances only while the game is not paused.
                if (!GameScreen.paused && GameScreen.overlayEffect != null) {
                    GameScreen.overlayEffect.tick();
                }
                break;
        }

        // hud rendering
        if (GameScreen.screenId != 14 && GameScreen.screenId != 13 && GameScreen.screenId != 10) {
            if (GameScreen.screenId != 7 && GameScreen.screenId != 9 && GameScreen.screenId != 10) {

                // count indicator
                if (GameScreen.hintsLeft > 0 && GameScreen.phase != 1 && GameScreen.phase != 3 && GameScreen.phase != 5) {
                    if (GameScreen.screenId != 14 && GameScreen.screenId != 13 && GameScreen.screenId != 12
                            && GameScreen.screenId != 10 && GameScreen.screenId != 11
                            && GameScreen.screenId != 16 && GameScreen.screenId != 3 && GameScreen.screenId != 8) {
                        // On screen 1 or during the tutorial, the counter appears only from
                        // tutorial text 2058 on; in every other case it is always drawn. The
                        // drawing in both branches is the same.
                        if (GameScreen.tutorialRunning || GameScreen.screenId == 1) {
                            if (!(GameScreen.tutorialRunning && GameScreen.scriptTextId >= 2058)) {
                                // nothing drawn
                            } else {
                                if (GameScreen.screenId != 15) {
                                    GameScreen.drawElement(GameScreen.drawGraphics, 6, 2);
                                }

                                int numSpriteIndex = -1;
                                // Hint counts 1 to 5 map to frames 15 to 19 of cell 3, for example
                                // 3 to 17; any other count leaves -1.
                                switch (GameScreen.hintsLeft) {
                                    case 1: numSpriteIndex = 15; break;
                                    case 2: numSpriteIndex = 16; break;
                                    case 3: numSpriteIndex = 17; break;
                                    case 4: numSpriteIndex = 18; break;
                                    case 5: numSpriteIndex = 19; break;
                                }

                                LevelLoader.setCell(6, 3, 7, numSpriteIndex);
                                if (GameScreen.screenId != 15) {
                                    // The anchor 20 is Graphics.TOP | LEFT, and the digit is
                                    // placed 3 pixels left of and 15 pixels above cell 2.
                                    GameScreen.secondaryFont.drawString(GameScreen.drawGraphics, "0",
                                            GameScreen.layoutCells[6][2][2] - 3, GameScreen.layoutCells[6][2][3] - 15, 20);
                                }

                                // Cell 3 with the count frame is shown only when more than one
                                // hint is left.
                                if (GameScreen.hintsLeft > 1) {
                                    if (GameScreen.screenId != 15) {
                                        CellState.showCell(6, 3);
                                    }
                                }
                            }
                        } else {
                            if (GameScreen.screenId != 15) {
                                GameScreen.drawElement(GameScreen.drawGraphics, 6, 2);
                            }

                            int numSpriteIndex = -1;
                            switch (GameScreen.hintsLeft) {
                                case 1: numSpriteIndex = 15; break;
                                case 2: numSpriteIndex = 16; break;
                                case 3: numSpriteIndex = 17; break;
                                case 4: numSpriteIndex = 18; break;
                                case 5: numSpriteIndex = 19; break;
                            }

                            LevelLoader.setCell(6, 3, 7, numSpriteIndex);
                            if (GameScreen.screenId != 15) {
                                GameScreen.secondaryFont.drawString(GameScreen.drawGraphics, "0",
                                        GameScreen.layoutCells[6][2][2] - 3, GameScreen.layoutCells[6][2][3] - 15, 20);
                            }

                            if (GameScreen.hintsLeft > 1) {
                                if (GameScreen.screenId != 15) {
                                    CellState.showCell(6, 3);
                                }
                            }
                        }
                    }
                }

                // No bottom button is drawn while a hint sprite exists, or in a type 11 tutorial
                // level whose primary entity's lookup index equals levelCode while checkRequired
                // is set.
                if (GameScreen.hintSprite != null || (GameScreen.levelType == 11 && GameScreen.tutorialRunning
                        && SpriteLookup.findIndex(GameScreen.searchLists, GameScreen.primaryEntity.attrs[2]) == GameScreen.levelCode
                        && GameScreen.checkRequired)) {
                    // no button in this case
                } else if (GameScreen.itemPanelOpen) {
                    // Screen 1 gets the button only at tutorial text 2055. With the item panel
                    // open, element 0 is drawn; otherwise element 4 is drawn.
                    if ((GameScreen.screenId != 1 || (GameScreen.tutorialRunning && GameScreen.scriptTextId == 2055))
                            && (GameScreen.screenId != 16 && GameScreen.screenId != 15
                            && GameScreen.screenId != 12 && GameScreen.screenId != 8)) {
                        GameScreen.drawElement(GameScreen.drawGraphics, 6, 0, isHighlighted(GameScreen.selectedItem == 0));
                    }
                } else {
                    if ((GameScreen.screenId != 1 || (GameScreen.tutorialRunning && GameScreen.scriptTextId == 2055))
                            && (GameScreen.screenId != 16 && GameScreen.screenId != 15
                            && GameScreen.screenId != 12 && GameScreen.screenId != 8)) {
                        if (GameScreen.screenId != 15 && GameScreen.screenId != 12 && GameScreen.screenId != 8) {
                            GameScreen.drawElement(GameScreen.drawGraphics, 6, 4, isHighlighted(GameScreen.selectedItem == 4));
                        }
                    }
                }

                // Element 20 is drawn on every HUD screen, highlighted through isHighlighted when
                // it is the selected item.
                GameScreen.drawElement(GameScreen.drawGraphics, 6, 20, isHighlighted(GameScreen.selectedItem == 20));
            }

            // scrolling labels
            if (GameScreen.screenId != 7 && GameScreen.screenId != 9 && GameScreen.screenId != 10) {
                // The strip moves left by itemPanelOffset; while opening it uses the offset minus
                // itemPanelSlideEnd. Example: slideEnd 100 and offset 30 give -30 normally and -70
                // while opening.
                int stripOffsetX = -GameScreen.itemPanelOffset;
                if (GameScreen.itemPanelOpening) {
                    stripOffsetX = -GameScreen.itemPanelSlideEnd + GameScreen.itemPanelOffset;
                }

                short bgX = GameScreen.layoutCells[6][6][2];
                short bgY = GameScreen.layoutCells[6][6][3];

                // draw scrolling background
                CellState.drawSprite(GameScreen.drawGraphics, 6, 6, bgX + stripOffsetX, bgY);

                for (int i = 0; i < GameScreen.labels.size(); i++) {
                    Sprite spr = (Sprite) GameScreen.labels.elementAt(i);
                    Graphics g = GameScreen.drawGraphics;

                    int baseX = GameScreen.layoutCells[6][7][2];
                    int baseY = GameScreen.layoutCells[6][7][3];
                    int limit = GameScreen.layoutCells[6][11][3];
                    int endX = GameScreen.layoutCells[6][25][2];
                    int endY = GameScreen.layoutCells[6][25][3];
                    int dx2 = endX - baseX;
                    int dy2 = endY - baseY;

                    int dx = GameScreen.layoutCells[6][25][2] - baseX;
                    int dy = GameScreen.layoutCells[6][25][3] - baseY;

                    // Labels are drawn only above cell 11's y on page 6.
                    if (spr.labelY < limit) {
                        CellState.drawSprite(g, 6, 7, spr.labelX + stripOffsetX, spr.labelY);

                        // Every label must hold at least one item; its first item's next frame is
                        // drawn at the offset from cell 7 to cell 25, plus 5 pixels down.
                        Sprite sub = (Sprite) spr.items.elementAt(0);
                        int drawX = spr.labelX + dx2 + stripOffsetX;
                        int drawY = spr.labelY + dy2;

                        if (g != null) {
                            // The item sheet's palette is switched to attrs[8] only for this draw
                            // and then restored.
                            int savedPalette = GameScreen.sprites[sub.sheetIndex].getPalette();
                            if (sub.attrs[8] >= 0) {
                                GameScreen.sprites[sub.sheetIndex].setPalette(sub.attrs[8]);
                            }
                            GameScreen.sprites[sub.sheetIndex].drawFrame(g, sub.frameId + 1, drawX, drawY + 5, sub.drawFlags, 0, 0);
                            GameScreen.sprites[sub.sheetIndex].setPalette(savedPalette);
                        }

                        if (spr.items.size() > 1) {
                            SpriteSheet s2r = GameScreen.sprites[36];
                            int frame2 = 0;
                            // Item counts 2 to 5 pick badge frames 16 to 19 from sheet 36; larger
                            // counts keep frame 0.
                            switch (spr.items.size()) {
                                case 2: frame2 = 16; break;
                                case 3: frame2 = 17; break;
                                case 4: frame2 = 18; break;
                                case 5: frame2 = 19; break;
                            }
                            s2r.drawFrame(g, frame2, spr.labelX + dx + stripOffsetX, spr.labelY + dy, 0, 0, 0);
                        }
                    }
                }
            }
        }

        // fill bar rendering
        if (GameScreen.screenId != 13 && GameScreen.screenId != 14) {
            // The star target is refreshed every frame before the bar and star slots use it.
            SpriteLookup.updateStarsTarget();

            int[] slotIds = {35, 34, 33};
            int slotWidth = 0;

            int[] slotX = {
                GameScreen.layoutCells[6][35][2],
                GameScreen.layoutCells[6][34][2],
                GameScreen.layoutCells[6][33][2]
            };

            short slotSheet = GameScreen.layoutCells[6][35][5];
            short slotFrame = GameScreen.layoutCells[6][35][7];
            // A missing sheet leaves slotWidth at 0, so the slot overlap tests use the bare x
            // positions.
            if (GameScreen.sprites[slotSheet] != null) {
                slotWidth = GameScreen.sprites[slotSheet].getWidth(slotFrame);
            }

            if (GameScreen.primaryEntity != null) {
                if ((GameScreen.primaryEntity.attrs[17] & 1) != 0) {
                    if (GameScreen.primaryEntity.attrs[12] > 0) {
                        int barLeft = GameScreen.layoutCells[6][35][2];
                        int barCenterY = GameScreen.layoutCells[6][35][3];
                        int segW2 = Puzzle.getElementWidth(6, 13) + GameScreen.layoutCells[6][13][2] - GameScreen.layoutCells[6][12][2];
                        int segH = Puzzle.getElementHeight(6, 35);
                        int barY = barCenterY - (segH >> 1);
                        int barX = barLeft - (segH >> 1);

                        // attrs[12] is the time limit in seconds and attrs[15] the elapsed
                        // milliseconds. Example: a limit of 60 gives maxTime 60000; 15000 ms
                        // elapsed on a 120-pixel bar gives elapsedW 30 and remainingW 90.
                        int maxTime = GameScreen.primaryEntity.attrs[12] * 1000;
                        int elapsed = GameScreen.primaryEntity.attrs[15];
                        int elapsedW = segW2 * elapsed / maxTime;
                        int remainingW = segW2 - elapsedW;

                        // The left clip covers the remaining part of the bar and the right clip
                        // covers the used part. Each star slot is drawn in a part only if it
                        // reaches into it, plain on the left and with the flag on the right.
                        GameScreen.setClip(GameScreen.drawGraphics, barX, barY, remainingW, segH);
                        GameScreen.drawGraphics.setColor(16711680);
                        for (int i = 1; i <= slotIds.length; i++) {
                            if (barX + segW2 - elapsedW > slotX[i - 1] - slotWidth) {
                                GameScreen.drawElement(GameScreen.drawGraphics, 6, slotIds[i - 1], false);
                            }
                        }

                        GameScreen.setClip(GameScreen.drawGraphics, barX + segW2 - elapsedW, barY, elapsedW, segH);
                        GameScreen.drawGraphics.setColor(65280);
                        for (int i = 1; i <= slotIds.length; i++) {
                            if (barX + segW2 - elapsedW < slotX[i - 1] + slotWidth) {
                                GameScreen.drawElement(GameScreen.drawGraphics, 6, slotIds[i - 1], true);
                            }
                        }

                        // The clip must be reset to the whole screen, otherwise the overlays drawn
                        // later would be cut to the bar.
                        GameScreen.setClip(GameScreen.drawGraphics, 0, 0, GameConstants.WIDTH, GameConstants.HEIGHT);
                    }
                }
            }
        }

        // screen-specific drawing
        switch (GameScreen.screenId) {
            // The pause menu is drawn over the buffered image.
            case 7:
                Renderer.drawImage(GameScreen.drawGraphics, 0, 0, 0);
                PauseMenu.drawMenu();
                break;
            case 13: {
                SpriteLookup.updateStarsTarget();

                int[] slotIds = {35, 34, 33};
                for (int i = 1; i <= slotIds.length; i++) {
                    // Slots 1 to 3 use elements 35, 34 and 33. Slot i is drawn plain when it is
                    // below starsShown, flagged when it is above starsTarget, and not at all
                    // otherwise. Example: starsShown 3 and starsTarget 1 give slots 1 and 2 plain
                    // and slot 3 flagged.
                    if (i < GameScreen.starsShown) {
                        GameScreen.drawElement(GameScreen.drawGraphics, 6, slotIds[i - 1]);
                    } else if (i > GameScreen.starsTarget) {
                        GameScreen.drawElement(GameScreen.drawGraphics, 6, slotIds[i - 1], true);
                    }
                }
                break;
            }
            case 0:
                GameRender.drawCursor(GameScreen.viewX, GameScreen.viewY);
                break;
            case 1:
                // The slide states move from cell 19 sliding in (state 1) to cell 14 shown (state
                // 2) and then to the full box with text (state 3). A script attrs[22] of 2 selects
                // frame 1 of the cell.
                switch (GameScreen.slideState) {
                    case 1:
                        if (GameScreen.activeScript.attrs[22] == 2) {
                            LevelLoader.setCell(6, 19, 7, 1);
                        } else {
                            LevelLoader.setCell(6, 19, 7, 0);
                        }
                        CellState.drawSprite(GameScreen.drawGraphics, 6, 19,
                                GameScreen.layoutCells[6][19][2] - GameScreen.slidePos, GameScreen.layoutCells[6][19][3]);
                        break;
                    case 2:
                        if (GameScreen.activeScript.attrs[22] == 2) {
                            LevelLoader.setCell(6, 14, 7, 1);
                        } else {
                            LevelLoader.setCell(6, 14, 7, 0);
                        }
                        CellState.showCell(6, 14);
                        break;
                    case 3:
                        if (GameScreen.activeScript.attrs[22] == 2) {
                            LevelLoader.setCell(6, 14, 7, 1);
                        } else if (GameScreen.scriptTextId == 2054) {
                            LevelLoader.setCell(6, 14, 7, 51);
                        } else {
                            LevelLoader.setCell(6, 14, 7, 0);
                        }
                        CellState.showCell(6, 14);

                        // The text id packs a world and a stage as id / 1024 and id % 1024.
                        // Example: 2054 gives world 2 and stage 6.
                        int worldIdx = GameScreen.scriptTextId / 1024;
                        int stageIdx = GameScreen.scriptTextId % 1024;
                        if (worldIdx >= 0 && stageIdx >= 0) {
                            String label = GameLoop.getString(stageIdx, worldIdx);
                            // Text 2054 uses cell 16 for its label and draws element 18 through
                            // drawElement with -33 and 15; other texts use cell 15 and show cell
                            // 18.
                            if (GameScreen.scriptTextId == 2054) {
                                CellState.drawLabel(GameScreen.drawGraphics, label, 6, 16);
                            } else {
                                CellState.drawLabel(GameScreen.drawGraphics, label, 6, 15);
                            }
                        }

                        GameScreen.updateElementAnimation(6, 18);
                        if (GameScreen.scriptTextId == 2054) {
                            GameScreen.drawElement(GameScreen.drawGraphics, 6, 18, -33, 15);
                        } else {
                            CellState.showCell(6, 18);
                        }

                        // The tutorial pointer is animated only for texts 2054 to 2058.
                        if (GameScreen.tutorialPointer != null && GameScreen.scriptTextId >= 2054 && GameScreen.scriptTextId <= 2058) {
                            GameScreen.tutorialPointer.update(GameScreen.deltaTime);
                            GameScreen.tutorialPointer.draw();
                        }
                        break;
                }
                break;
            case 5:
                // Only objects marked active, and that have a renderer, are updated and drawn.
                for (int i = 0; i < GameScreen.objectCount; i++) {
                    if (GameScreen.objectActive[i] && GameScreen.objectRenderers[i] != null) {
                        GameScreen.objectRenderers[i].update(GameScreen.deltaTime);
                        GameScreen.objectRenderers[i].draw();
                    }
                }
                break;
            case 8:
                // The y argument is animPos minus cell 15's layout y, so the text moves relative
                // to the position of its cell; on entry animPos is HEIGHT.
                GameScreen.drawText(GameScreen.drawGraphics, GameScreen.getText(GameScreen.scriptTextId), 6, 15, 0,
                        GameScreen.animPos - GameScreen.layoutCells[6][15][3]);
                break;
            case 15: {
                int[] menuItems = {28, 29, 30};
                for (int i = 0; i < menuItems.length; i++) {
                    // Menu items 28, 29 and 30 of page 7 are each highlighted through
                    // isHighlighted when selected.
                    GameScreen.drawElement(GameScreen.drawGraphics, 7,
                            menuItems[i], isHighlighted(GameScreen.selectedItem == menuItems[i]));
                }
                GameScreen.drawText(GameScreen.drawGraphics, GameScreen.getText(4), 2, 4);
                GameScreen.drawText(GameScreen.drawGraphics, GameScreen.getText(5), 2, 5);
                String label = GameLoop.getString(49, 1);
                CellState.drawLabel(GameScreen.drawGraphics, label, 7, 27);
                break;
            }
            case 9:
                Renderer.drawImage(GameScreen.drawGraphics, 0, 0, 0);
                GameScreen.setFillColor(-2013265920); // 0x88000000
                // The translucent fill darkens the paused scene under the menu cells.
                GameScreen.fillTranslucentRect(GameScreen.drawGraphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                CellState.showCell(12, 0);
                GameScreen.drawElement(GameScreen.drawGraphics, 12, 1, isHighlighted(GameScreen.selectedItem == 1));
                GameScreen.drawElement(GameScreen.drawGraphics, 12, 2, isHighlighted(GameScreen.selectedItem == 2));
                CellState.drawCellText(12, 4);
                CellState.drawCellText(12, 3);
                GameScreen.drawText(GameScreen.drawGraphics, GameScreen.getText(4), 2, 4);
                GameScreen.drawText(GameScreen.drawGraphics, GameScreen.getText(5), 2, 5);
                GameRender.drawSoftKeyIcons();
                break;
            case 10: {
                Renderer.drawImage(GameScreen.drawGraphics, 0, 0, 0);

                GameScreen.drawGraphics.setColor(15608356); // 0xEE2A24
                // The solid fill covers the world completely before the results cells are drawn.
                GameScreen.fillRect(GameScreen.drawGraphics, 0, 0, GameConstants.WIDTH, GameConstants.HEIGHT);

                CellState.showCell(13, 1);
                CellState.showCell(13, 2);
                CellState.drawCellText(13, 4);
                CellState.drawCellText(13, 5);
                String scoreStr = Integer.toString(GameScreen.score);
                GameScreen.drawText(GameScreen.drawGraphics, scoreStr, 13, 6);
                CellState.drawCellText(13, 7);
                String rankStr = LevelLoader.formatTime(GameScreen.playTime);
                GameScreen.drawText(GameScreen.drawGraphics, rankStr, 13, 8);
                CellState.drawCellText(13, 9);
                String bonusStr = Integer.toString(GameScreen.bonus);
                GameScreen.drawText(GameScreen.drawGraphics, bonusStr, 13, 10);
                CellState.drawCellText(13, 11);
                Integer.toString(GameScreen.timePoints); // computed but unused
                String timeStr = Integer.toString(GameScreen.timePoints);
                GameScreen.drawText(GameScreen.drawGraphics, timeStr, 13, 12);

                if (!GameScreen.hideScore) {
                    CellState.drawCellText(13, 13);
                    // textBuffer is shared, so it is emptied before the combo and the x suffix are
                    // appended.
                    GameScreen.textBuffer.delete(0, GameScreen.textBuffer.length());
                    GameScreen.textBuffer.append(GameScreen.combo);
                    GameScreen.textBuffer.append("x");
                    GameScreen.drawText(GameScreen.drawGraphics, GameScreen.textBuffer.toString(), 13, 14);
                    CellState.showCell(13, 15);
                }

                // With bonusTimer going up one per frame, the text of cell 70 shows for remainders
                // 11 to 19, which is 9 of every 20 frames.
                if (GameScreen.bonusTimer % 20 > 10) {
                    CellState.drawCellText(13, 70);
                }
                CellState.showCell(13, 19);
                CellState.showCell(13, 20);
                CellState.showCell(13, 21);
                LevelLoader.drawEarnedStars(new int[]{16, 17, 18});
                GameScreen.bonusTimer++;
                break;
            }
            case 11:
                Renderer.drawImage(GameScreen.drawGraphics, 0, 0, 0);
                GameSaveManager.drawMessagePanel(GameScreen.drawGraphics);
                break;
            case 12:
                // Screen 12 draws only while idleTimer is at most 2000. Cells 0 to 10 are always
                // shown, and cells 11 to 19 only for unlocked items of worlds 0 to 4.
                if (GameScreen.idleTimer <= 2000) {
                    for (int i = 0; i <= 10; i++) {
                        CellState.showCell(15, i);
                    }
                    for (int i = 11; i <= 19; i++) {
                        if (i - 11 < GameScreen.unlockedItems[GameScreen.currentWorld].length) {
                            if (GameScreen.currentWorld >= 0
                                    && GameScreen.currentWorld < 5
                                    && GameScreen.unlockedItems[GameScreen.currentWorld][i - 11]) {
                                CellState.showCell(15, i);
                            }
                        }
                    }

                    if (GameScreen.idleTimer <= 2000 && GameScreen.idleTimer >= 1750) {
                        // Between 1750 and 2000 ms the value grows linearly from 100 to 300.
                        // Example: 1875 gives 100 + 125 * 200 / 250 = 200.
                        int value = 100 + (GameScreen.idleTimer - 1750) * 200 / 250;
                        GameScreen.enableEffect(13);
                        GameScreen.fxParams[13][1] = value;
                        CellState.showCell(15, GameScreen.collectibleCell);
                        GameScreen.disableScaling();
                    } else {
                        CellState.showCell(15, GameScreen.collectibleCell);
                    }
                }
                break;
            case 14:
                break;
            case 16:
                // Screen 16 shows its two panel cells, its text and the highlighted element 20.
                CellState.showCell(6, 72);
                CellState.showCell(6, 73);
                CellState.drawCellText(6, 74);
                GameScreen.drawElement(GameScreen.drawGraphics, 6, 20, isHighlighted(GameScreen.selectedItem == 20));
                break;
            case 18:
                // Screen 18 redraws the three star frames and the earned stars over the buffered
                // image each frame.
                Renderer.drawImage(GameScreen.drawGraphics, 0, 0, 0);
                CellState.showCell(13, 19);
                CellState.showCell(13, 20);
                CellState.showCell(13, 21);
                LevelLoader.drawEarnedStars(new int[]{16, 17, 18});
                break;
            case 17:
                Renderer.drawImage(GameScreen.drawGraphics, 0, 0, 0);
                GameScreen.drawElement(GameScreen.drawGraphics, 13, 67);
                GameScreen.drawText(GameScreen.drawGraphics, GameScreen.getText(3115), 13, 68);
                // Only element 69 is animated; the panel and text 3115 are redrawn as on entry.
                GameScreen.updateElementAnimation(13, 69);
                GameScreen.drawElement(GameScreen.drawGraphics, 13, 69);
                break;
        }
    }

    /**
     * True after the lock has been ticked down to zero or below without being cleared.
     */
    public static boolean isFrameLockExpired() {
        return GameScreen.frameLockCount <= 0 && GameScreen.frameLocked;
    }

    /**
     * The count is lowered only while locked, and further ticks take it below zero.
     */
    public static void tickFrameLock() {
        if (GameScreen.frameLocked) {
            GameScreen.frameLockCount--;
        }
    }

    /**
     * The bounds are the map size minus the screen size.
     */
    public static void setCameraPosition(int x, int y) {
        GameScreen.cameraX = x;
        GameScreen.cameraY = y;

        int maxX = GameScreen.mapWidth - GameScreen.screenWidth;
        int maxY = GameScreen.mapHeight - GameScreen.screenHeight;

        // For X, a negative value wins: when the map is narrower than the screen, cameraX ends at
        // 0.
        if (GameScreen.cameraX < 0) {
            GameScreen.cameraX = 0;
        } else if (GameScreen.cameraX > maxX) {
            GameScreen.cameraX = maxX;
        }

        // For Y, the two checks are separate, so a map shorter than the screen leaves cameraY at
        // maxY. Example: mapHeight 200 and screenHeight 320 give -120.
        if (GameScreen.cameraY < 0) {
            GameScreen.cameraY = 0;
        }

        if (GameScreen.cameraY > maxY) {
            GameScreen.cameraY = maxY;
        }

        // In state 9, a camera move raises scrollState, which makes renderFrame redraw the first
        // layer and the tiles.
        if (GameScreen.state == 9 && GameScreen.scrollState == 0) {
            GameScreen.scrollState = 1;
        }
    }

    /**
     * With hints disabled, the selection is returned as it is. Otherwise a selected item is
     * highlighted while no frame lock is held. While a lock is held, only items 20, 0 and 4 in
     * state 9 blink, 2 frames on and 2 off. Example: frameCounter 5 gives remainder 1, so the item
     * is on; frameCounter 6 gives remainder 2, so it is off.
     */
    public static boolean isHighlighted(boolean selected) {
        if (GameScreen.hintsDisabled) {
            return selected;
        }
        if (selected && (!isFrameHeld()
                || (GameScreen.frameCounter % 4 < 2 && GameScreen.state == 9
                && (GameScreen.selectedItem == 20 || GameScreen.selectedItem == 0 || GameScreen.selectedItem == 4)))) {
            return true;
        }
        return false;
    }
}
