/*
 * Static helpers read and update the per-cell short arrays in GameScreen.layoutCells, addressed by
 * row and column, where fixed slots hold size, sprite, animation, frame, timer, paging and
 * visibility values. The paging helpers keep slot 17 as a page counter, and isAtLastPage compares
 * it with a page count worked out from the wrapped cell text. updateAnimations advances sprite
 * frames for a whole row using GameScreen.deltaTime, while the draw helpers pass the cell values
 * to GameScreen or SpriteSheet.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Static helpers operating on the per-cell data held in {@link GameScreen#layoutCells}.
 */
public final class CellState {
    public static void resetPage(int i, int j) {
       GameScreen.layoutCells[i][j][17] = 0;
    }

    public static void nextPage(int i, int j) {
       // A negative counter is first raised to 0, so the next page after any negative value is
       // always 1.
       if (GameScreen.layoutCells[i][j][17] < 0) {
          GameScreen.layoutCells[i][j][17] = 0;
       }
       GameScreen.layoutCells[i][j][17]++;
    }

    public static void drawCellText(int i, int j) {
       GameScreen.drawText(GameScreen.drawGraphics, null, i, j, 0, 0);
    }

    public static boolean isAtLastPage(int i, int j, String text) {
       // Both names refer to the same array, so slot 17 is read from the cell whose text is
       // measured.
       short[] counterCell = GameScreen.layoutCells[i][j];
       short[] cell = GameScreen.layoutCells[i][j];
       // slot 11 packs the text id as (index + table * 1024)
       if (text == null && cell[11] >= 0) {
          text = GameLoop.getString(cell[11] % 1024, cell[11] / 1024);
       }

       int pageCount;
       // With no text the page count is 0, so the method returns true whenever the counter is at
       // least -1.
       if (text == null || text.length() == 0) {
          pageCount = 0;
       } else {
          int width = cell[5];
          int height = cell[6];
          short[] wrapped = GameScreen.currentFont.wrapText(text, width, false);
          int lineHeight = GameScreen.currentFont.getLineHeight() + GameScreen.currentFont.getLineSpacing();
          int lineCount = wrapped[0];
          int linesPerPage = height / lineHeight;
          // Forcing at least one line per page keeps the division below from dividing by zero when
          // the box is shorter than one line.
          if (linesPerPage <= 0) {
             linesPerPage = 1;
          }

          // Ceiling division, e.g. 7 lines with height 40 and line height 12 gives 3 lines per
          // page and (7+2)/3 = 3 pages, so the last page is reached at counter 2.
          pageCount = (lineCount + linesPerPage - 1) / linesPerPage;
       }

       return counterCell[17] >= pageCount - 1;
    }

    public static void setHighlightFrame(int i, int j, int unused) {
       // Slot 7 values 0, 2 and 3 map to 2, 3 and 1, stored in slot 8; any other value leaves the
       // cell untouched.
       int nextState = -1;
       if (GameScreen.layoutCells[i][j][7] == 0) {
          nextState = 2;
       } else if (GameScreen.layoutCells[i][j][7] == 2) {
          nextState = 3;
       } else if (GameScreen.layoutCells[i][j][7] == 3) {
          nextState = 1;
       }

       if (nextState != -1) {
          LevelLoader.setCell(i, j, 8, nextState);
       }
    }

    public static void updateAnimations(int i) {
       for (int index = 0; index < GameScreen.layoutCells[i].length; index++) {
          short[] cell = GameScreen.layoutCells[i][index];
          if (cell[0] == 1) {
             int animation = cell[6];
             int frame = cell[7];
             if (animation >= 0) {
                int spriteIndex = cell[5];
                SpriteSheet sprite = GameScreen.sprites[spriteIndex];
                if (sprite != null) {
                   // Slot 10 accumulates elapsed time; once it reaches the frame duration times
                   // FRAME_DURATION the frame wraps modulo the frame count and the timer restarts
                   // at 0, discarding any overshoot.
                   int elapsed = cell[10] + GameScreen.deltaTime;
                   int frameCount = sprite.getFrameCount(animation);
                   int duration = sprite.getFrameDuration(animation, frame);
                   if (elapsed >= duration * GameScreen.FRAME_DURATION) {
                      elapsed = 0;
                      frame = (frame + 1) % frameCount;
                      cell[7] = (short)frame;
                   }
                   cell[10] = (short)elapsed;
                }
             }
          }
       }
    }

    public static void showCell(int i, int j) {
       GameScreen.drawElement(GameScreen.drawGraphics, i, j, false, 0, 0);
    }

    public static void drawSprite(Graphics g, int row, int col, int x, int y) {
       short[] cell = GameScreen.layoutCells[6][col];
       int spriteIndex = cell[5];
       int animation = cell[6];
       int frame = cell[7];
       int palette = cell[9];
       int hideLevel = cell[11];
       // The cell is drawn only when its hide level is unset (0 or less) or below the current
       // visibility level.
       if (hideLevel <= 0 || hideLevel < GameScreen.visibilityLevel) {
          SpriteSheet sprite = GameScreen.sprites[spriteIndex];
          if (sprite != null) {
             int previousPalette = sprite.getPalette();
             if (palette >= 0) {
                sprite.setPalette(palette);
             }

             // A negative animation means slot 7 is a plain frame index rather than a frame within
             // an animation.
             if (animation < 0) {
                sprite.drawFrame(g, frame, x, y, 0, 0, 0);
             } else {
                sprite.drawAnimationFrame(g, animation, frame, x, y, 0, 0, 0);
             }

             // Restoring the earlier palette keeps this cell's palette from leaking into later
             // draws of the shared sprite sheet.
             sprite.setPalette(previousPalette);
             cell[15]++;
             // The draw count in slot 15 is capped at 5000 so it stays well inside the short
             // range.
             if (cell[15] > 5000) {
                cell[15] = 5000;
             }
          }
       }
    }

    public static void drawLabel(Graphics g, String text, int row, int col) {
       short[] cell = GameScreen.layoutCells[row][col];
       // Labels are drawn only when slot 13 is exactly 1, then filtered by the same hide-level
       // rule using slot 12.
       boolean visible = cell[13] == 1;
       if (visible) {
          int hideLevel = cell[12];
          if (hideLevel <= 0 || hideLevel < GameScreen.visibilityLevel) {
             int x = cell[2];
             int y = cell[3];
             int width = cell[5];
             int height = cell[6];
             int color = cell[9];
             int style = cell[7];
             int offset = cell[10];
             GameScreen.drawTextBox(g, text, x, y, width, height, color, style, offset, row, col);
          }
       }
    }
}
