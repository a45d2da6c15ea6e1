import java.util.Vector;

/**
 * The objects of a level: loading them from the level pack, finding them in their lists, and the
 * bookkeeping of the search list shown in the HUD and of the results.
 */
final class SpriteLookup {
    // the object with the given type (null if none)
    static Sprite findByType(Vector list, int type) {
        for (int i = 0; i < list.size(); i++) {
            Sprite sprite = (Sprite) list.elementAt(i);
            if (sprite.type == type) {
                return sprite;
            }
        }
        return null;
    }

    // the object of the given kind (attrs[4]; null if none)
    static Sprite findByKind(Vector list, int kind) {
        for (int i = 0; i < list.size(); i++) {
            Sprite sprite = (Sprite) list.elementAt(i);
            if (sprite.attrs[4] == kind) {
                return sprite;
            }
        }
        return null;
    }

    // the object with the given id (null if none)
    static Sprite find(Vector list, int id) {
        int i = findIndex(list, id);
        return i < 0 ? null : (Sprite) list.elementAt(i);
    }

    // the place of the object with the given id in the list (-1 if none)
    static int findIndex(Vector list, int id) {
        for (int i = 0; i < list.size(); i++) {
            if (((Sprite) list.elementAt(i)).id == id) {
                return i;
            }
        }
        return -1;
    }

    // The objects of pack "/4" entry key: u8 count, then count x { u8 group, u8 type, s16 id, s16 x,
    // s16 y, u8 sheet, s16 frame, s16 animation, u8 enabled, u8 n, n x s16 attrs[0..n-1] }. By group:
    // 0 the level (primaryEntity), 1 the search lists, 2 the items to find, 3 the objects (collectibles),
    // 4 the markers and scripts, 5 the map decorations (decorations, as SpriteFrame), 6 the level events
    // (Puzzle.updateEvents: the type their goal, attrs 0 the goal, 1 the object watched, 2 the script run).
    static void load(int key) {
        GameScreen.openPack("/4");
        byte[] data = GameScreen.loadEntry(key);
        GameScreen.closePack();
        GameScreen.searchLists = new Vector();
        GameScreen.entities = new Vector();
        GameScreen.objects = new Vector();
        GameScreen.entityList = new Vector();
        GameScreen.eventList = new Vector();
        // Up to 255 objects, read one after another from offset 1.
        int count = data[0] & 0xff;
        int p = 1;
        for (int i = 0; i < count; i++) {
            // Groups past 6 fall to default and are dropped; their bytes are still skipped because
            // p advances for every record.
            int group = data[p];
            Sprite sprite = new Sprite();
            sprite.type = data[p + 1] & 0xff;
            sprite.id = GameScreen.getShort(data, p + 2);
            sprite.x = GameScreen.getShort(data, p + 4);
            sprite.y = GameScreen.getShort(data, p + 6);
            sprite.sheetIndex = data[p + 8] & 0xff;
            sprite.frameId = GameScreen.getShort(data, p + 9);
            sprite.animationId = GameScreen.getShort(data, p + 11);
            sprite.enabled = data[p + 13] != 0;
            int n = data[p + 14];
            // 15 header bytes, then n two-byte attributes.
            p += 15;
            // Always 24 attributes; those the record leaves out stay 0.
            sprite.attrs = new int[24];
            for (int k = 0; k < n; k++, p += 2) {
                sprite.attrs[k] = GameScreen.getShort(data, p);
            }
            switch (group) {
                case 0:
                    GameScreen.primaryEntity = sprite;
                    break;
                case 1:
                    GameScreen.searchLists.addElement(sprite);
                    break;
                case 2:
                    GameScreen.entities.addElement(sprite);
                    break;
                case 3:
                    GameScreen.objects.addElement(sprite);
                    break;
                case 4:
                    GameScreen.entityList.addElement(sprite);
                    break;
                case 6:
                    // An event keeps its goal, watched object and script in fields as well as in
                    // attrs.
                    sprite.countGoal = sprite.timeGoal = sprite.attrs[0];
                    sprite.targetRef = sprite.targetRefB = sprite.attrs[1];
                    sprite.spawnRef = sprite.attrs[2];
                    sprite.killMode = 1;
                    sprite.timerOn = true;
                    GameScreen.eventList.addElement(sprite);
                    break;
                case 5:
                    SpriteFrame frame = new SpriteFrame();
                    frame.sheetIndex = sprite.sheetIndex;
                    frame.frameId = sprite.frameId;
                    frame.x = sprite.x;
                    frame.y = sprite.y;
                    // Decorations are appended to GameScreen.decorations; this method does not
                    // create that list.
                    GameScreen.decorations.addElement(frame);
                    break;
                default:
                    break;
            }
        }
    }

    // a combo of finds: the best one is shown in the results
    static void recordBestCombo() {
        if (GameScreen.comboCount > GameScreen.combo) {
            GameScreen.combo = GameScreen.comboCount;
        }
    }

    // the 'use hint?' yes/no (GameLoop screen 15): fire on yes (29) spends a hint, and the camera pans to
    // an item of the list not found yet; on no (30) back to the search
    static void handleHintPrompt() {
        if (GameScreen.levelCommand != 2) {
            return;
        }
        // The click sounds for yes and no alike.
        GameScreen.playSound(9, 1);
        if (GameScreen.selectedItem != 29) {
            LevelScreen.setScreen(0);
            return;
        }
        Sprite hint = new Sprite();
        hint.type = 2;
        hint.attrs = new int[24];
        // Walking down to index 0 and overwriting leaves the first unfound list item in list
        // order. With every item found, attrs[3] stays 0.
        for (int i = GameScreen.listItemCount - 1; i >= 0; i--) {
            Sprite item = (Sprite) GameScreen.entities.elementAt(i);
            if (!item.consumed) {
                hint.attrs[3] = item.id;
            }
        }
        // A hint is spent here without checking that any are left.
        GameScreen.hintsLeft--;
        // Type 2 runs the camera pan screen towards the item in attrs[3].
        hint.activate();
    }
    static void flush() { }
    static void updateSprites() { }

    // the stars of the level: the star marks of the time bar (HUD elements 6.33-6.35) that the used
    // part of the bar has not reached
    static int countStars() {
        int[] level = GameScreen.primaryEntity.attrs;
        // A level with no time bar always gives all 3 stars.
        if (level[12] <= 0) {
            return 3;
        }
        short[][] hud = GameScreen.layoutCells[6];
        int width = Puzzle.getElementWidth(6, 13) + hud[13][2] - hud[12][2];
        int left = hud[35][2] - (Puzzle.getElementHeight(6, 35) >> 1);
        // The right end of the unused part of the bar: width 120 at left 10, 30000 of 60000 ms
        // used, gives 10 + 120 - 60 = 70.
        int edge = left + width - width * level[15] / (level[12] * 1000);
        int star = GameScreen.sprites[hud[35][5]].getWidth(hud[35][7]);
        int stars = 0;
        for (int i = 33; i <= 35; i++) {
            // A star stays while the edge is past its mark's left end, x minus the star's width.
            if (edge > hud[i][2] - star) {
                stars++;
            }
        }
        return stars;
    }

    // the level is finished: the results (LevelScreen screen 10) and the stars the tally shows
    static void computeResults() {
        int[] level = GameScreen.primaryEntity.attrs;
        int found = 0;
        for (int i = 0; i < GameScreen.entities.size(); i++) {
            if (((Sprite) GameScreen.entities.elementAt(i)).consumed) {
                found++;
            }
        }
        GameScreen.playTime = GameScreen.gameTime;
        // The score so far becomes the bonus before the score is rebuilt from it.
        GameScreen.bonus = GameScreen.score;
        // One point for each tenth of a second left: 60000 - 42500 ms used gives 175.
        GameScreen.timePoints = level[12] > 0 ? (level[12] * 1000 - level[15]) / 100 : 0;
        // Seven items found with that bonus 50: 700 + 50 + 175 = 925.
        GameScreen.score = found * 100 + GameScreen.bonus + GameScreen.timePoints;
        GameScreen.starsEarned = GameScreen.levelStarsEarned;
    }

    // leaving the level: its objects go
    static void releaseSprites() {
        // searchList goes with the level, so refreshSearchList must not run until a level is
        // loaded again.
        GameScreen.primaryEntity = GameScreen.searchList = null;
        GameScreen.entities = null;
        GameScreen.objects = null;
        GameScreen.searchLists = null;
        GameScreen.labels = null;
        GameScreen.frames = null;
    }

    // The current search list first: its items lead the level's items (GameLoop looks for finds among
    // the first listItemCount only), and the HUD list shows a row for each kind of its items not found yet.
    static void refreshSearchList() {
        Sprite list = GameScreen.searchList;
        Vector items = GameScreen.entities;
        int n = 0;
        for (int slot = 2; slot < 12; slot++) {
            // Ids of 0 or less are empty slots, and ids not among the level's items are skipped;
            // found items move to the front in slot order.
            int i = list.attrs[slot] > 0 ? findIndex(items, list.attrs[slot]) : -1;
            if (i >= 0) {
                Object item = items.elementAt(i);
                items.removeElementAt(i);
                items.insertElementAt(item, n++);
            }
        }
        GameScreen.listItemCount = n;
        Vector rows = GameScreen.labels;
        rows.removeAllElements();
        for (int i = 0; i < n; i++) {
            Sprite item = (Sprite) items.elementAt(i);
            Sprite row = null;
            // A found item gets no row. Unfound items with the same sheet and frame share one row,
            // so a picture shows once.
            for (int r = 0; r < rows.size() && !item.consumed; r++) {
                Sprite first = (Sprite) ((Sprite) rows.elementAt(r)).items.elementAt(0);
                if (first.sheetIndex == item.sheetIndex && first.frameId == item.frameId) {
                    row = (Sprite) rows.elementAt(r);
                }
            }
            if (row == null && !item.consumed) {
                row = new Sprite();
                row.items = new Vector();
                // Rows are laid out left to right from HUD element 6.7, each one element width
                // apart.
                row.labelX = GameScreen.layoutCells[6][7][2] + rows.size() * Puzzle.getElementWidth(6, 7);
                row.labelY = GameScreen.layoutCells[6][7][3];
                rows.addElement(row);
            }
            if (row != null) {
                row.items.addElement(item);
            }
        }
    }

    // the stars still to be had, for the end of level count (LevelScreen screen 13)
    static void updateStarsTarget() {
        GameScreen.starsTarget = countStars();
    }

    // a puzzle level from entry key of the level pack "/4" (format: src/main/packs/puzzle.txt): its
    // tutorial rows into entityList (attrs: first text, last text, row), its pieces into stageList
    static void loadPieces(int key) {
        GameScreen.openPack("/4");
        byte[] data = GameScreen.loadEntry(key);
        GameScreen.closePack();
        GameScreen.entityList = new Vector();
        int p = 1;
        // data[0] is the tutorial row count; each row is 5 bytes: s16 first text, s16 last text,
        // byte row.
        for (int i = 0; i < data[0]; i++, p += 5) {
            Sprite row = new Sprite();
            row.attrs = new int[] {GameScreen.getShort(data, p), GameScreen.getShort(data, p + 2), data[p + 4]};
            GameScreen.entityList.addElement(row);
        }
        // The piece count follows the rows, then 9 bytes a piece.
        int count = data[p++];
        for (int i = 0; i < count; i++, p += 9) {
            Sprite piece = new Sprite();
            piece.kindTag = data[p];
            piece.x = GameScreen.getShort(data, p + 1);
            piece.y = GameScreen.getShort(data, p + 3);
            piece.imageIndex = data[p + 5];
            piece.overlaySheet = data[p + 6];
            piece.frame = data[p + 7];
            // The entry byte is a shift, 0-3 giving the up, down, left or right side bit.
            piece.entrySide = 0x1000000 << data[p + 8];
            piece.placeOnBoard();
            GameScreen.stageList.addElement(piece);
        }
    }
}
