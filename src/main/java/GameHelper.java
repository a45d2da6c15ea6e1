import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameHelper {
    static void releaseMenu() { }
    // drops the tile layers of the game played last; the next level loads its own (at most 5)
    static void releaseGame() {
        // These are fresh arrays, not cleared ones, sized for the five layers a level may use.
        GameScreen.layerInfo = new byte[5][];
        GameScreen.layerData = new byte[5][];
        GameScreen.layers = new SpriteSheet[5];
        GameScreen.layerFlags = null;
        GameScreen.layerCount = 0;
    }
    static int[] concat(int[] first, int[] second) {
        // A null side returns the other array itself, not a copy. Both null gives null.
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        int[] out = new int[first.length + second.length];
        System.arraycopy(first, 0, out, 0, first.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }
    static boolean retainSprite(int spriteId) { return false; }
    static void loadSprites(int[] spriteIds) { }
    // The map decorations of the level by the 240 x 320 cell of the map they stand in (LevelScreen draws
    // the cells under the view): frames holds them from index 1 on, cell by cell, and cellDecorationEnds[c] is
    // the index of the last one of cell c (frames 1..cellDecorationEnds[0] for cell 0).
    static void loadDecorations(Vector decorations) {
        GameScreen.frames = new Vector();
        // Index 0 is a blank frame so that cell ends can count from 1. A cell without decorations
        // ends where the cell before it did, or at 0 for cell 0.
        GameScreen.frames.addElement(new SpriteFrame());
        // This scans all decorations once per cell. A decoration outside cells 0 to cellTotal - 1
        // is never added.
        for (int cell = 0; cell < GameScreen.cellTotal; cell++) {
            for (int i = 0; i < decorations.size(); i++) {
                SpriteFrame frame = (SpriteFrame) decorations.elementAt(i);
                if (GameRender.toGridIndex(frame.x, frame.y) == cell) {
                    GameScreen.frames.addElement(frame);
                }
            }
            GameScreen.cellDecorationEnds[cell] = GameScreen.frames.size() - 1;
        }
        // Remembers the level's own layer count.
        GameScreen.levelLayerCount = GameScreen.layerCount;
        GameScreen.slotsPrev = new int[8];
        GameScreen.slotChanged = new boolean[8];
        GameScreen.viewSpanW = GameConstants.WIDTH;
        GameScreen.viewSpanH = GameConstants.HEIGHT;
    }
    private static Graphics screen;

    // draw into the back buffer (made on first use) instead of the screen
    static void lockBuffer() {
        if (GameScreen.backBuffer == null) {
            GameScreen.backBuffer = Image.createImage(GameConstants.WIDTH, GameConstants.HEIGHT);
            GameScreen.backBufferGraphics = GameScreen.backBuffer.getGraphics();
        }
        // The screen is saved only when switching, so a second lock does not overwrite it with the
        // back buffer.
        if (GameScreen.drawGraphics != GameScreen.backBufferGraphics) {
            screen = GameScreen.drawGraphics;
            GameScreen.drawGraphics = GameScreen.backBufferGraphics;
        }
    }

    // draw on the screen again
    static void unlockBuffer() {
        // Without an earlier lock, screen is null and nothing changes.
        if (GameScreen.drawGraphics == GameScreen.backBufferGraphics && screen != null) {
            GameScreen.drawGraphics = screen;
        }
    }

    // copy the back buffer to the screen
    static void restoreBuffer() {
        if (GameScreen.backBuffer != null) {
            // This draws onto whatever drawGraphics is, so unlock first to reach the screen.
            GameScreen.drawGraphics.drawImage(GameScreen.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    // state 6: the "more games" module's page (stubs/Platform); back returns to the main menu
    static void handleMoreGames(int step) {
        if (step == 0) {
            Platform.enter(GameScreen.moreGamesShowsExtras);
        } else if (step == 1) {
            // A true result from update means back was taken.
            if (Platform.update(GameScreen.getPressedKey())) {
                GameFlow.switchScreen(5, false, false);
            }
        } else if (step == 2) {
            Platform.paint(GameScreen.drawGraphics);
        }
    }

    // the ending (state 14), layout group 17. endingPage: 0 the ending page, 1 the credits roll
    // (its text element scrolls; holding down speeds it up), 2 the last page with button 9 (the credits
    // again) and button 10 (main menu), 3 / 4 button 10 / 9 pressed
    static void handleCredits(int step) {
        if (step == 0) {
            LevelLoader.restoreGroup(17);
            LevelScreen.clearFrameLock();
            GameScreen.endingPage = 0;
            GameScreen.selection = -1;
            GameScreen.playSound(5, 1);
        } else if (step == 1) {
            int key = -1;
            // While the frame is held no key is read, so selection changes and action 2 wait for
            // it.
            if (!LevelScreen.isFrameHeld()) {
                key = GameScreen.getPressedKey();
            }
            // action is reset every tick, so only this tick's keys set it.
            GameScreen.action = -1;
            switch (key) {
                case 1:
                case 8:
                    if (GameScreen.endingPage == 2) {
                        GameScreen.selection = GameRender.nextIndexWrapped((byte) GameScreen.selection, (byte) 9, (byte) 10, false);
                    }
                    break;
                case 2:
                case 14:
                    if (GameScreen.endingPage == 2) {
                        GameScreen.selection = GameRender.nextIndexWrapped((byte) GameScreen.selection, (byte) 9, (byte) 10, true);
                    }
                    break;
                case 5:
                case 11:
                case 18:
                    GameScreen.action = 2;
                    break;
                default:
                    break;
            }
            key = GameScreen.getHeldKey();
            // Holding down on the credits page sets action 4 after the press switch, so it
            // replaces an action 2 from the same tick.
            if (GameScreen.endingPage == 1 && (key == 2 || key == 14)) {
                GameScreen.action = 4;
            }
            switch (GameScreen.endingPage) {
                case 0:
                    if (GameScreen.action == 2) {
                        GameScreen.playSound(9, 1);
                        startCredits();
                    }
                    break;
                case 1:
                    // skipped, or the text has come round to its start once
                    if (GameScreen.action == 2 || GameScreen.scrollTextOffset < GameScreen.lastCreditsScroll) {
                        GameScreen.endingPage = 2;
                        GameScreen.selection = 10;
                    }
                    GameScreen.lastCreditsScroll = GameScreen.scrollTextOffset;
                    break;
                case 2:
                    // With selection -1 (nothing chosen yet) the select key is ignored.
                    if (GameScreen.selection != -1 && GameScreen.action == 2) {
                        LevelScreen.setFrameLock();
                        GameScreen.playSound(9, 1);
                        GameScreen.endingPage = GameScreen.selection == 10 ? 3 : 4;
                    }
                    break;
                default:
                    // Pages 3 and 4 wait for the frame lock set on page 2 before acting.
                    LevelScreen.tickFrameLock();
                    if (LevelScreen.isFrameLockExpired()) {
                        LevelScreen.clearFrameLock();
                        if (GameScreen.endingPage == 3) {
                            GameFlow.switchScreen(5, true, true);
                        } else {
                            // Page 4 (button 9) plays the credits again.
                            startCredits();
                        }
                        GameScreen.selection = -1;
                    }
                    break;
            }
        } else if (step == 2) {
            Graphics g = GameScreen.drawGraphics;
            g.setColor(-15529395);
            GameScreen.fillRect(g, 0, 0, GameConstants.WIDTH, GameConstants.HEIGHT);
            GameScreen.drawElement(g, 17, 0);
            switch (GameScreen.endingPage) {
                case 0:
                    GameScreen.drawText(g, null, 17, 1);
                    GameScreen.drawText(g, null, 17, 2);
                    for (int i = 3; i <= 7; i++) {
                        GameScreen.drawElement(g, 17, i);
                    }
                    // Text 8 shows only while bit 9 of totalTime is set, so it blinks.
                    if ((GameScreen.totalTime & 0x200) != 0) {
                        GameScreen.drawText(g, null, 17, 8);
                    }
                    break;
                case 1:
                    GameScreen.drawText(g, null, 17, 12);
                    GameScreen.drawText(g, null, 17, 11);
                    break;
                default:
                    GameScreen.drawText(g, null, 17, 13);
                    GameScreen.drawElement(g, 17, 9, LevelScreen.isHighlighted(GameScreen.selection == 9));
                    GameScreen.drawElement(g, 17, 10, LevelScreen.isHighlighted(GameScreen.selection == 10));
                    GameScreen.drawText(g, null, 17, 14);
                    GameScreen.drawText(g, null, 17, 15);
                    break;
            }
            GameRender.drawSoftKeyIcons();
        }
    }

    // the credits roll from the bottom of their text box
    private static void startCredits() {
        GameScreen.scrollTextOffset = -GameScreen.layoutCells[17][11][6];
        // Both start equal, so the first tick does not see a drop and end the roll at once.
        GameScreen.lastCreditsScroll = GameScreen.scrollTextOffset;
        GameScreen.endingPage = 1;
    }
    // a key on the about page (GameScreen.updateAboutPage, after it clears action): down scrolls the about text
    // faster, as GameScreen.drawTextBox reads action 4 there (and the page lights its down arrow for keys 2 and 14)
    static void handleAboutKey(int key) {
        if (key == 2 || key == 14) {
            GameScreen.action = 4;
        }
    }
}
