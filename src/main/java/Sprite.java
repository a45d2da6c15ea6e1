import java.util.Vector;

final class Sprite {
    Sprite() { }

    Sprite(int animId, int frame) {
        this.overlaySheet = animId;
        this.frame = frame;
    }

    // draws frame of the sheet overlaySheet on the screen, where the view (viewX, viewY) shows it
    void draw() {
        if (visible && overlaySheet >= 0) {
            GameScreen.sprites[overlaySheet].drawFrame(GameScreen.drawGraphics, frame, x - GameScreen.viewX, y - GameScreen.viewY, flip, 0, 0);
        }
    }
    // the level: counts the time used while the time bar runs (intro over, level not finished); when
    // the bar is used up in play, the time is up: retry or quit (GameLoop screen 9, retry selected)
    void updateLevelTimer() {
        // The bar runs only while attrs[17] bit 0x1 is set and 0x10 is clear, and only with a
        // length attrs[12] (seconds) above 0.
        if ((attrs[17] & 1) == 0 || (attrs[17] & 0x10) != 0 || attrs[12] <= 0) {
            return;
        }
        // attrs[15] counts used ms and is clamped at the bar's end: a 90-second bar stops at
        // 90000.
        if ((attrs[15] += GameScreen.deltaTime) >= attrs[12] * 1000) {
            attrs[15] = attrs[12] * 1000;
            // Only the play screen shows time up; on another screen the used time stays at its
            // limit and is handled no further here.
            if (GameScreen.screenId == 0) {
                GameScreen.selectedItem = 1;
                LevelScreen.setScreen(9);
            }
        }
    }
    // a level script: it has run, so the level's triggers (Puzzle.processTriggers) no longer find it
    // and count it done; processTriggers goes on to the script attrs[2]
    int finishScript() {
        // Out of entityList, the triggers can no longer find the script and so count it done.
        GameScreen.entityList.removeElement(this);
        return markDone();
    }
    // the level: the id of the first search list not done yet, 0 when every list is done
    int firstOpenListId() {
        for (int i = 0; i < GameScreen.searchLists.size(); i++) {
            Sprite list = (Sprite) GameScreen.searchLists.elementAt(i);
            if (!list.isComplete()) {
                return list.id;
            }
        }
        // List ids must not be 0, or a list not done could not be told from all lists done.
        return 0;
    }
    // a search list: all its items found (or its time up)
    boolean isComplete() {
        return (attrs[17] & 0x4000) != 0;
    }
    int markDone() {
        // Bit 2 of attrs[23] is done; bit 1 is set by activate when the script starts. The new
        // attrs[23] is returned.
        return attrs[23] |= 2;
    }
    // takes the look and place of a template piece
    void copyFrom(Sprite template) {
        kindTag = template.kindTag;
        x = template.x;
        y = template.y;
        imageIndex = template.imageIndex;
        overlaySheet = template.overlaySheet;
        frame = template.frame;
        entrySide = template.entrySide;
    }
    // on the board and shown
    void placeOnBoard() {
        visible = true;
        connected = true;
    }
    int x;
    int y;
    int[] attrs;
    int id;
    int hitCount;
    boolean consumed;
    static int animFrame;
    static int ownerId;
    int kind;
    int spriteIndex;
    int posX;
    int posY;
    int frame;
    int state;
    int[] values;
    Renderer[] animators;
    Sprite parent;
    boolean connected;
    int imageIndex;
    int flip;
    boolean done;
    int killMode;
    int type;
    int targetRefB;
    boolean timerOn;
    int elapsed;
    int countGoal;
    int timeGoal;
    int targetRef;
    int count;
    int repeatCount;
    int spawnRef;
    int kindTag;
    boolean visible;
    int animationId;
    int overlaySheet;
    int frameId;
    boolean enabled;
    int sheetIndex;
    Renderer animator;
    int drawFlags;
    int labelY;
    int labelX;
    Vector items;
    int entrySide;
    boolean selectable;
    // a search list: marks its item with this id found
    void markTarget(int id) {
        // attrs[2..11] hold the list's ten item ids; slot i sets bit i of attrs[17], and every
        // slot with the id is marked.
        for (int i = 0; i < 10; i++) {
            if (attrs[i + 2] == id) {
                attrs[17] |= 1 << i;
            }
        }
    }
    // a track piece (kinds 1-6): it can be picked and swapped
    boolean isMobile() {
        return kindTag >= 1 && kindTag <= 6;
    }
    // back on the board after a swap
    void reconnect() {
        connected = true;
    }
    void setPosition(int newX, int newY) {
        x = newX;
        y = newY;
    }
    // an item or object: under the search cursor (GameScreen.viewX, viewY on the screen)
    boolean isUnderCursor() {
        SpriteSheet sheet = GameScreen.sprites[sheetIndex];
        if (sheet == null || frameId < 0) {
            return false;
        }
        // The cursor's map point relative to the frame's top-left corner, so the test below is a
        // half-open box of the frame's size.
        int cx = GameScreen.cameraX + GameScreen.viewX - x - sheet.getX(frameId);
        int cy = GameScreen.cameraY + GameScreen.viewY - y - sheet.getY(frameId);
        return cx >= 0 && cy >= 0 && cx < sheet.getWidth(frameId) && cy < sheet.getHeight(frameId);
    }
    void update(int dt) { }
    boolean isVisible() {
        return visible;
    }
    // an item or object: found
    boolean isDone() {
        return consumed;
    }
    // a level event (Puzzle.updateEvents): its goal is met, the level script spawnRef runs
    int trigger() {
        done = true;
        // With no script of that id, the event is only marked done.
        Sprite script = SpriteLookup.find(GameScreen.entityList, spawnRef);
        if (script != null) {
            GameScreen.pendingQueue.addElement(script);
        }
        return 0;
    }
    // a level script (entityList) starts: the play screen of its type runs it (LevelScreen.setScreen):
    // 1 message box of the texts attrs[0]..attrs[1] (panel style attrs[22]), 2 camera pan to the item
    // attrs[3], 5 cut-scene: the scripted objects of group attrs[17] move and the play waits for them
    void activate() {
        // Started bit; markDone adds bit 2 when the script ends.
        attrs[23] |= 1;
        GameScreen.activeScript = GameScreen.currentSprite = this;
        GameScreen.scriptTextId = attrs[0];
        GameScreen.target = SpriteLookup.find(GameScreen.entities, attrs[3]);
        // The script's type is the id of the screen that runs it.
        LevelScreen.setScreen(type);
    }
    // the sides of the track pieces of kinds 1-6: up-down, left-right, left-up, up-right, left-down, right-down
    // (sides: 0x1000000 up, 0x2000000 down, 0x4000000 left, 0x8000000 right)
    static final int[] SIDES = {0, 0x3000000, 0xC000000, 0x5000000, 0x9000000, 0x6000000, 0xA000000};
    // the side the train leaves by when it comes in by the given side; 0 when it cannot come in there
    int exitSide(int side) {
        int sides = isMobile() ? SIDES[kindTag] : 0;
        if ((sides & side) == 0) {
            return 0;
        }
        // The piece's other side: kind 3 entered from the left (0x4000000) leaves by up
        // (0x1000000).
        return sides & ~side;
    }
    // moves distance pixels towards the given side, or away from it when away
    void moveTowardSide(int side, int distance, boolean away) {
        // away turns the move round so the same side bits step back.
        int d = away ? -distance : distance;
        if ((side & 0x1000000) != 0) {
            y -= d;
        }
        if ((side & 0x2000000) != 0) {
            y += d;
        }
        if ((side & 0x4000000) != 0) {
            x -= d;
        }
        if ((side & 0x8000000) != 0) {
            x += d;
        }
    }
    // the train: the side it comes into its first piece by
    int getEntrySide() {
        return entrySide;
    }
    // the 30-pixel cells at (x1, y1) and (x2, y2) overlap
    static boolean overlaps(int x1, int y1, int x2, int y2) {
        // Strict comparisons: cells exactly 30 pixels apart touch but do not overlap.
        return x1 < x2 + 30 && x2 < x1 + 30 && y1 < y2 + 30 && y2 < y1 + 30;
    }
    boolean overlaps(Sprite other) {
        return overlaps(x, y, other.x, other.y);
    }
    // draws this object into the scene's back buffer; a taken item (kind 2) or collected object (kind 4) is gone
    void render() {
        SpriteSheet sheet = GameScreen.sprites[sheetIndex];
        // Only found items of kind 2 or 4 are hidden; other found objects are still drawn.
        if (sheet == null || consumed && (attrs[4] == 2 || attrs[4] == 4)) {
            return;
        }
        // The sheet is shared, so its palette is restored after; attrs[8] below 0 keeps the
        // current one.
        int palette = sheet.getPalette();
        if (attrs[8] >= 0) {
            sheet.setPalette(attrs[8]);
        }
        Renderer.drawObject(sheet, frameId, x, y, drawFlags, true);
        sheet.setPalette(palette);
    }
    void tick() {
        if (animator != null) {
            animator.tick();
        }
    }

    // The mini-game (MiniGame, GameLogic): a character in its hole at x, y, of kind 3 (a hole of firstHoles)
    // or 4 (of secondHoles), played by animators[0]; values: [0] time left up, [1] delay before it rises,
    // [2] which character (0 the one to hit, 1 the other), [3] time hidden, [4] size (100: the rim hides 17 px
    // of it, else 6). A scene piece (GameScreen.scenePieces) is frame `frame` of sheet spriteIndex at posX, posY, of
    // kind 1 (in front of the holes of kind 3) or 2 (of kind 4).
    void setup(int x, int y, int kind, int size) {
        this.x = x;
        this.y = y;
        this.kind = kind;
        values = new int[5];
        values[4] = size;
        // Every character is played from sheet 28.
        animators = new Renderer[] {new Renderer(GameScreen.sprites[28], x, y)};
    }

    // hidden in its hole
    void hideInHole() {
        state = 0;
        values[3] = 0;
        // Animation -1 draws nothing, so a hidden character is not shown.
        animators[0].setAnimation(-1, 1);
    }

    // pops up: it rises when the delay values[1] is over (GameLogic.updateMoles)
    void popUp() {
        state = 5;
        values[1] = 0;
    }

    void advance(int dt) {
        animators[0].update(dt);
    }

    // the character's animation for step 0 rising, 1 hiding, 2 hit, 3 up (four for each character)
    int getAnimation(int step) {
        // Character 1's hit animation is 1 * 4 + 2 = 6.
        return values[2] * 4 + step;
    }

    // {left, top, right, bottom} of the character (frame 0 of its sheet at x, y)
    int[] getBounds() {
        return box(animators[0].sprite, x, y);
    }

    // {left, top, right, bottom} of a scene piece
    int[] getHitBox() {
        SpriteSheet sheet = GameScreen.sprites[spriteIndex];
        // null when the piece's sheet is not loaded.
        return sheet == null ? null : box(sheet, posX, posY);
    }

    private static int[] box(SpriteSheet sheet, int x, int y) {
        int left = x + sheet.getX(0);
        int top = y + sheet.getY(0);
        return new int[] {left, top, left + sheet.getWidth(0), top + sheet.getHeight(0)};
    }

    // draws a character or a scene piece
    void drawInMiniGame() {
        // Only characters made by setup have animators; anything else is drawn as a scene piece.
        if (animators != null) {
            animators[0].draw();
        } else if (GameScreen.sprites[spriteIndex] != null) {
            GameScreen.sprites[spriteIndex].drawFrame(GameScreen.drawGraphics, frame, posX, posY);
        }
    }
}
