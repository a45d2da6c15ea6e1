/*
 * Runs the whole game as one full-screen canvas whose static fields hold the shared state of every
 * screen. start queues run through Display.callSerially. Each run asks for a repaint, sleeps to
 * keep about 33 ms per frame and queues itself again. Each paint snapshots the keys and measures
 * deltaTime, then calls handleState with step 0 once when a screen begins, step 1 to update, step
 * 2 to draw and step 3 just before switching to nextState. handleState runs the boot, loading,
 * sound-choice, logo and world-map screens itself and hands the others to their own classes. The
 * class also packs sound requests for the MIDlet's sound thread, reads resource packs (including
 * an LZMA decoder, text tables and typed arrays), and draws layout elements, scrolling text and
 * pixel effects.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameScreen extends Canvas implements Runnable {
    static SpriteSheet[] sprites;
    public static String appVersion;
    /**
     * Set by the constructor and by paint after each state switch. paint clears it and runs
     * handleState(0) before that frame's update, so a screen's setup step comes before its first
     * update.
     */
    private static boolean stateInitPending;
    /**
     * Checked by paint after the draw step. When set, the current screen gets handleState(3), then
     * previousState takes state, state takes nextState and nextState goes back to -1.
     */
    public static boolean stateChangePending;
    /**
     * Screen id that handleState switches on. It is -1 until the constructor sets 0, the boot
     * screen.
     */
    public static int state;
    public static int previousState;
    public static int nextState;
    /**
     * Destination of the loading screen (state 1). It picks the sprite, layer and sound lists to
     * fetch and is the state finishLoading switches to. Targets 9 to 12 also reload
     * spritesToReload and worldSpritesToReload.
     */
    public static int loadTarget;
    public static int elapsedTime;
    private static boolean cheatsEnabled;
    private static int logoPhase;
    private static int logoFrameWidth;
    private static int logoFrameHeight;
    private static int logoMode;
    public static int frameCounter;
    static SpriteSheet[] systemSprites;
    /**
     * Idle frames left before loading work begins. It is set to 1 after the loading screen purges
     * sprites, so that frame only draws, and the progress bar counts it as (1 - loadingDelay).
     */
    private static int loadingDelay;
    /**
     * Sprite sheet ids the loading screen fetches one per frame through GameFlow.loadNextResource,
     * which advances loadCursor; spriteLoadCount copies the length.
     */
    public static int[] spriteIdsToLoad;
    public static int spriteLoadCount;
    /**
     * Layer entries that LevelLoader.loadLevelData works through while layerEntryIndex is below
     * layerEntryCount; the loading screen handles all of them before any sprite.
     */
    public static int[] layerEntryIds;
    public static int layerEntryCount;
    /**
     * Level resource passed to LevelLoader.loadLevel in the loading screen's final step, and only
     * while loadLevelResource is set.
     */
    private static int levelResourceId;
    public static boolean loadLevelResource;
    /**
     * Index of the next sprite in spriteIdsToLoad. The loading screen resets it and
     * layerEntryIndex to 0 when it leaves, so the next load starts from the beginning.
     */
    public static int loadCursor;
    public static int layerEntryIndex;
    /**
     * Units of loading work done. The final step starts only once it equals layerEntryCount +
     * spriteLoadCount, and loading the level resource adds one more unit, which the bar's total
     * counts.
     */
    public static int loadProgress;
    /**
     * When set, loading purges unused sprites, draws the progress bar and, for most targets, waits
     * for a confirm key. When clear, it loads without a screen and leaves as soon as it is done.
     */
    public static boolean showLoadingScreen;
    /**
     * Set by the final loading step. After that the update step only waits to leave, and the draw
     * step stops drawing the bar.
     */
    public static boolean loadingDone;
    /**
     * Element id highlighted on menu screens, with -1 for none. Screens compare it with element
     * ids; on the world map, 0 is quit, 56 back and 55 leave-intro.
     */
    public static int selection;
    public static int menuScroll;
    public static int subScreen;
    /**
     * Parallel arrays of touch rectangles filled by addTouchZone. zoneCount is the number in use
     * and zoneIds.length is the capacity.
     */
    public static int[] zoneIds;
    public static int[] zoneX;
    public static int[] zoneWidth;
    public static int[] zoneY;
    public static int[] zoneHeight;
    public static int zoneCount;
    /**
     * Set by finishLoading from GameFlow.isGameState(state). A load into 5, 7 or 8 with it set
     * reloads the menu sprites and clears it.
     */
    public static boolean returningFromGame;
    public static Renderer[] renderers;
    public static int[] markerXs;
    public static int[] markerYs;
    public static int[] markerTimers;
    public static int[] markerStates;
    public static boolean resumePending;
    public static int scoreValue;
    public static int bonusValue;
    public static int comboValue;
    public static int comboTimerValue;
    public static int scrollOffset;
    public static String scoreText;
    public static boolean[] foundFlags;
    public static boolean[] hintFlags;
    public static int[] itemCounts;
    public static boolean[] collectedFlags;
    public static boolean gamePaused;
    /**
     * Selects the string table the loading screen makes sure of while stringsLoaded is clear:
     * table 1 with GameData.loadAltData when altStringPack is set, otherwise table 0 with the menu
     * data.
     */
    public static boolean altStringPack;
    public static boolean stringsLoaded;
    public static int currentItem;
    public static int scrollSpeed;
    public static int scrollTarget;
    public static int scrollLimit;
    public static int quickPlayWorld;
    /**
     * World and stage used in place of currentWorld and levelPick when quickPlay is set; boot sets
     * both to -1.
     */
    public static int quickPlayStage;
    public static int levelTimer;
    public static boolean timerRunning;
    public static String levelName;
    public static int levelScore;
    public static boolean bonusUnlocked;
    public static int difficulty;
    public static int lives;
    public static int hits;
    /**
     * Hidden-object level id (11 to 25 in the loading tables) that the loading screen prepares for
     * target 9.
     */
    public static int pendingLevel;
    /**
     * Scratch buffer shared by the star counters and the placeholder helpers. Each use clears it
     * first, so nothing may be kept in it across those calls.
     */
    static StringBuffer textBuffer;
    /**
     * Touch state: the last point, and the press point kept for drag distance tests when it falls
     * inside LevelLoader's bounds.
     */
    private static int pointerStartX;
    private static int pointerStartY;
    private static int pointerX;
    private static int pointerY;
    private static boolean pointerActive;
    static byte[][] saveData;
    static byte[][] saveHeaders;
    static byte[][] saveBackup;
    static SpriteSheet[] cachedSprites;
    public static int menuX;
    public static int menuY;
    public static int bonusStage;
    static int scrollX;
    static int introTextY;
    /**
     * Fonts for text elements. Font type 1 in a layout element picks secondaryFont and every other
     * value picks mainFont; currentFont is the one chosen last.
     */
    public static SpriteSheet mainFont;
    public static SpriteSheet secondaryFont;
    public static SpriteSheet currentFont;
    public static short[][][] defaultLayoutCells;
    /**
     * Layout elements indexed [group][element], each a short[] read by field index. drawElement
     * uses 2/3 as x/y, 5 sprite, 6 animation, 7 frame, 8 highlight frame, 9 palette, 11 required
     * level and 15 as a draw counter. updateElementAnimation also uses 0 as an enable flag and 10
     * as a timer. Text elements use 13 (must be 1), 12 required level, 11 text id, 5/6 box size, 9
     * alignment, 7 font, 10 mode, 14-17 scroll state and 20 a draw counter.
     */
    public static short[][][] layoutCells;
    /**
     * Milliseconds per unit of a sprite frame's duration in updateElementAnimation; a frame of
     * duration 3 lasts 186 ms.
     */
    public static final int FRAME_DURATION;
    /**
     * Centre of highlightRect, computed when the star count-up reaches a newly unlocked world.
     */
    private static int[] highlightCenter;
    /**
     * Elements whose required level (drawElement field 11, drawText field 12) is positive are
     * drawn only while that level is below visibilityLevel; for example, required level 2 shows
     * once visibilityLevel is 3.
     */
    public static int visibilityLevel;
    /**
     * Bounds of the new world's lock element filled by LevelLoader.getCellRect; entries 2 and 3
     * serve as the right and bottom edges when the centre is computed.
     */
    public static int[] highlightRect;
    public static boolean highlightActive;
    public static int gridColumns;
    public static int gridRows;
    public static int gridSize;
    public static int cursorOffsetX;
    public static int cursorOffsetY;
    public static int[] targetRect;
    public static int[] targetPath;
    public static boolean[][] unlockedItems;
    public static int selectedItem;
    public static int idleTimer;
    public static boolean idleHint;
    public static Sprite searchList;
    public static Sprite target;
    public static Vector activeItems;
    public static Vector hiddenItems;
    public static Vector foundItems;
    public static Vector decorations;
    public static Vector effects;
    public static Vector particles;
    public static Vector popups;
    public static Vector hints;
    public static int effectTimer;
    public static int effectIndex;
    public static boolean effectsEnabled;
    public static Vector pendingItems;
    public static Vector removedItems;
    public static Entity focusedEntity;
    public static boolean focusLocked;
    public static Entity draggedEntity;
    public static Vector triggers;
    public static boolean zoomActive;
    public static boolean debugOverlay;
    public static boolean zoomIn;
    public static boolean zoomOut;
    public static int cursorX;
    public static int cursorY;
    public static int cursorTargetX;
    public static int cursorTargetY;
    public static int hintLevel;
    public static int zoomLevel;
    public static int zoomTimer;
    public static boolean cursorVisible;
    public static boolean cursorMoving;
    public static boolean cursorLocked;
    public static int[] comboScores;
    public static boolean[] comboFlags;
    public static int comboIndex;
    public static int comboMultiplier;
    public static int comboTimer;
    public static int bonusTimer;
    public static int bonusScore;
    public static boolean bonusActive;
    public static int bonusIndex;
    public static Renderer bonusRenderer;
    public static int hintsLeft;
    /**
     * Lock animation on the world map and the level list. It is drawn in place of a world's lock
     * element while cursorSlot names that world, and animation -1 hides it.
     */
    public static Renderer cursorRenderer;
    public static boolean cursorAnimating;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static int shakePower;
    public static boolean shaking;
    public static int shakeIndex;
    public static Vector animations;
    public static Vector finishedAnimations;
    public static int starCount;
    public static int starMultiplier;
    public static int timeBonus;
    public static int timeBonusTarget;
    public static int foundCount;
    public static int totalCount;
    public static int missCount;
    public static int missLimit;
    public static int hintCount;
    public static int hintCooldown;
    public static int hintTimer;
    public static int hintX;
    public static int hintY;
    public static int hintRadius;
    public static Renderer hintRenderer;
    public static int resultScore;
    public static int resultTime;
    public static int resultStars;
    public static int resultBonus;
    public static int resultTotal;
    public static int resultDisplayScore;
    public static int resultDisplayTime;
    public static int resultDisplayBonus;
    public static int resultDisplayTotal;
    public static int resultPhase;
    public static Renderer resultRenderer;
    public static Renderer starRenderer;
    public static int resultTimer;
    public static int resultIndex;
    public static boolean resultShown;
    /**
     * Button id pressed in the pause menu: 23 leads back to the menu's first page, and -1 means
     * none.
     */
    public static int pressedButton;
    public static boolean popupVisible;
    public static boolean popupClosing;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static boolean popupBlocking;
    public static int hintTokens;
    public static Entity popupEntity;
    static int selectedCardA;
    static int selectedCardB;
    static int cardRows;
    static int cardColumns;
    static int cardWidth;
    static int cardHeight;
    static int cardSpacing;
    static int[] cardValues;
    static int[][] cardLayout;
    static int pairsFound;
    static int pairsTotal;
    static Entity[] cards;
    static Entity[] cardBacks;
    static Renderer cardRenderer;
    static Entity[] cardEffects;
    static int[] cardOrder;
    static Vector cardQueue;
    public static int matchTimer;
    public static int matchDelay;
    public static int[] matchScores;
    public static int[] selectedCards;
    public static int[][] matchGrid;
    public static int flipTimer;
    public static int mistakesLeft;
    public static int streak;
    public static boolean timeFrozen;
    public static int roundTimer;
    public static int roundLevel;
    public static int roundTime;
    public static int roundScore;
    public static int roundTarget;
    public static int roundBonus;
    public static int roundPenalty;
    public static int[][] tileGrid;
    public static int tileRows;
    public static int tileColumns;
    public static int bonusGameIndex;
    public static int bonusGameStage;
    public static int tileWidth;
    public static int tileHeight;
    static int dragX;
    static int dragY;
    public static int[][] tileTargets;
    public static int tileCount;
    public static int[][] tilePositions;
    public static int tileMoves;
    public static Entity[] tiles;
    public static int tileSelected;
    public static Entity[] tileEffects;
    public static Renderer[] tileRenderers;
    public static boolean tilesShuffled;
    public static int spawnCount;
    public static int spawnTimer;
    public static int spawnInterval;
    public static int spawnX;
    public static int spawnY;
    public static int spawnSpeed;
    public static int listItemCount;
    public static int caughtCount;
    public static int missedCount;
    public static int catchTarget;
    public static int catchScore;
    public static int catchBonus;
    public static int catchCombo;
    public static int catchTimer;
    public static boolean[] spawnActive;
    public static int[] spawnXs;
    public static int[] spawnYs;
    public static int[] spawnSpeedsX;
    public static int[] spawnSpeedsY;
    public static boolean spawningEnabled;
    public static int gameScore;
    public static int gameTarget;
    public static int gameTimeLeft;
    public static int gameTimeTotal;
    public static int[] objectXs;
    public static int[] objectYs;
    public static int[] objectTypes;
    public static int[] objectStates;
    public static int[] objectTimers;
    public static int[] objectSpeeds;
    public static int[] objectTargetsX;
    public static int[] objectTargetsY;
    public static int objectCount;
    public static int objectCapacity;
    public static boolean objectsActive;
    public static int waveIndex;
    public static int waveTimer;
    public static int waveCount;
    public static int waveDelay;
    public static int[] waveSizes;
    public static int[] waveTypes;
    public static int[] phaseStarts;
    public static int[] phaseEnds;
    public static int[] phaseValues;
    public static int phaseCount;
    public static int phaseTimer;
    public static int phaseIndex;
    public static int phaseDuration;
    public static boolean phaseChanged;
    public static int speedLevel;
    public static int speedTimer;
    public static int bonusMultiplier;
    public static int bonusRounds;
    public static int slowTimer;
    public static int slowFactor;
    public static int slowLevel;
    public static boolean slowActive;
    public static int targetScore;
    public static int targetBonus;
    public static int targetTime;
    /**
     * Consumed by the world map's setup to start the star count-up toward the newest world.
     */
    public static boolean newWorldUnlocked;
    public static boolean worldCompleted;
    private static int previousWorld;
    /**
     * World highlighted on the map and whose level list is open. It is -1 during the star
     * count-up, so no world panel is drawn.
     */
    public static int currentWorld;
    /**
     * Element ids of the five world icons, built in the world map's setup step and dropped in its
     * teardown.
     */
    public static int[] worldIconCells;
    /**
     * Per world, the info panel element and its text element, shown when the chosen world is past
     * the last unlocked one; worlds 0 and 1 share a pair.
     */
    private static int[] worldInfoIds;
    private static int[] worldInfoTextIds;
    /**
     * World map sub-phase: 0 browsing, 1 counting stars up to a newly unlocked world, 2 paging
     * through a world's intro text, 3 a fade timed by worldIntroTimer that returns to 0.
     */
    public static int worldMapPhase;
    /**
     * Index of the highest unlocked world from WorldMap.lastUnlockedWorld; starTarget holds that
     * world's star requirement.
     */
    public static int newestWorld;
    /**
     * Star count shown in phase 1. It climbs by one every 150 ms from the previous world's
     * requirement up to starTarget.
     */
    public static int starCounter;
    public static int starTarget;
    private static int starCountTimer;
    private static int starCountPhase;
    private static int worldIntroTimer;
    private static int totalStars;
    public static int selectedWorld;
    public static boolean showWorldInfo;
    /**
     * Per world, whether its intro text has been paged through. When set, confirming the world
     * skips phase 2 and opens the level list.
     */
    public static boolean[] worldIntroSeen;
    /**
     * Per world: a negative value means locked (WorldMap.isUnlocked); otherwise it is the furthest
     * slot the level-list cursor may reach.
     */
    public static int[] worldProgress;
    public static boolean[][] levelSeenFlags;
    public static int[] levelScores;
    public static int[] levelTimes;
    /**
     * Stars per [world][slot], 0 to 3. setLevelStars only raises them, and the world map shows
     * each world's sum out of 15 and the overall total out of 75.
     */
    public static int[][] levelStars;
    public static int[][] levelBestTimes;
    public static int objectGroupCount;
    public static int levelOffset;
    /**
     * Id of the slot being played, copied from WORLD_LEVEL_IDS: 11 to 13 for hidden-object slots,
     * otherwise 1 to 5, which picks the mini-game or puzzle content.
     */
    public static int levelPick;
    public static boolean[][] levelCompleted;
    public static int[][] itemScores;
    public static int rewardIndex;
    public static int rewardCount;
    public static boolean[][] rewardsClaimed;
    public static boolean rewardPending;
    public static int rewardTimer;
    public static SpriteSheet[] rewardSprites;
    public static int[] rewardIds;
    public static int[] rewardXs;
    public static int[] rewardYs;
    /**
     * When set, hideNotify does not copy the current sound into savedSoundId.
     */
    public static boolean musicResumeBlocked;
    public static boolean quitConfirmShown;
    public static int pausePage;
    public static int pauseSelection;
    public static int pauseHighlight;
    public static int pauseScroll;
    public static int[] optionIds;
    public static int[] menuIcons;
    public static int[] menuLabels;
    public static int pauseMenuType;
    private static boolean cheatMode;
    /**
     * Cheat digits typed so far, as a decimal number such as 1231. cheatTimer counts milliseconds
     * since the last digit, and after 3000 ms paint calls Records.clearCheatInput.
     */
    public static int cheatCode;
    public static int cheatTimer;
    static byte[] mapData;
    static int mapWidth;
    static short[] mapTiles;
    static byte[] mapFlags;
    static int mapHeight;
    static short[] mapObjects;
    static short[] mapCollisions;
    static int[] mapOffsets;
    static byte[] mapTypes;
    static int[] mapPalette;
    static boolean[] mapVisible;
    static int[] mapXs;
    static int[] mapYs;
    static int[] mapFrames;
    public static Renderer[] mapRenderers;
    public static int[] mapAnimIds;
    public static int[] mapAnimFrames;
    static int[] mapAnimTimers;
    public static int statsGames;
    public static int statsWins;
    public static int powerLevel;
    public static int statsTime;
    public static int statsItems;
    public static int statsHints;
    public static int statsMisses;
    public static int statsBest;
    public static int statsStreak;
    public static int statsTotal;
    public static boolean allItemsRevealed;
    public static byte[] defaultRecord;
    public static byte[] profileData;
    public static byte[] progressData;
    /**
     * Set by the world map when progress changes; the end of its update step then saves record 0
     * and clears the flag.
     */
    public static boolean saveRequested;
    public static byte[] optionsData;
    /**
     * Sound switches checked by playSound. Category-0 ids need either switch on (and while
     * soundEnabled is set, id 6 is refused); every other id needs soundEnabled.
     */
    public static boolean musicEnabled;
    public static boolean soundEnabled;
    /**
     * Whether a request was already accepted this frame. paint, suspend and resume clear it; until
     * then, playSound only lets a request with a lower priority number replace queuedSound.
     */
    public static boolean soundQueuedThisFrame;
    public static int queuedSound;
    public static int soundVolume;
    public static int[] scoreTable;
    public static int[][] comboTable;
    public static int[][] bonusTable;
    public static int[][] penaltyTable;
    public static int[] rankThresholds;
    public static int[][] rankTable;
    public static int[][] rewardTable;
    public static int[][] medalTable;
    public static int[][] trophyTable;
    public static int lastCreditsScroll;
    public static boolean creditsLoaded;
    public static boolean creditsFinished;
    static final int CONTENT_X;
    static final int CONTENT_HEIGHT;
    static final int CONTENT_Y;
    public static int selectionBlink;
    /**
     * Number of intro pages per world, compared with the page counter kept in field 17 of element
     * [5][58].
     */
    private static byte[] worldIntroPages;
    /**
     * When 1, a load into 5, 7 or 8 fetches the menu sprites even when not returning from a game;
     * the loading screen then resets it to 0.
     */
    public static byte forceReload;
    public static byte levelLoadFlag;
    public static byte menuFlag;
    static byte worldMapRedraw;
    private static byte worldInfoRedraw;
    static byte optionsRedraw;
    private static byte soundPromptRedraw;
    static int logoRedraw;
    static Image backBuffer;
    /**
     * The logo screen points drawGraphics here for one draw so that the logo lands in the back
     * buffer.
     */
    static Graphics backBufferGraphics;
    static Graphics overlayGraphics;
    /**
     * Set by resume; the loading screen then repaints its whole background once and clears it.
     */
    private static byte fullRedraw;
    /**
     * Result of this frame's key handling in many screens: 2 confirm, -1 nothing. Mode-4 scrolling
     * text speeds up while it is 4.
     */
    static byte action;
    static byte dialogAction;
    static byte pauseRedraw;
    static byte pauseBackgroundRedraw;
    static boolean dialogOpen;
    static byte dialogRedraw;
    static byte dialogType;
    static byte dialogResult;
    /**
     * Vertical offset of mode-4 scrolling text, shared by every such element. It starts at 65
     * minus the screen height, so the text first appears lower than its anchor.
     */
    static int scrollTextOffset;
    public static boolean vibrationEnabled;
    public static boolean vibrating;
    public static int vibrationTimer;
    public static int flashTimer;
    public static int flashColor;
    public static int flashAlpha;
    public static final int GRID_CELL_WIDTH;
    public static final int GRID_CELL_HEIGHT;
    static Vector messageQueue;
    static int[] messageTimers;
    public static int messageX;
    public static int messageY;
    public static int messageIndex;
    public static int[] messageIds;
    /**
     * Slot kind per [world][slot]: 1 hidden-object level, 2 mini-game (state 10), 3 puzzle (state
     * 11), as the level list dispatches them.
     */
    static final int[][] WORLD_LEVEL_TYPES;
    /**
     * Level id per [world][slot], copied into levelPick. Slots 0, 1 and 4 use hidden-object ids 11
     * to 13; slots 2 and 3 use the world number plus one.
     */
    static final int[][] WORLD_LEVEL_IDS;
    /**
     * Sprite ids unloaded and then loaded afresh on each load into states 9 to 12.
     * worldSpritesToReload adds the level's world sprites and is cleared after one use.
     */
    private static int[] spritesToReload;
    private static int[] worldSpritesToReload;
    static byte soundState;
    /**
     * Next sound request: bits 0-7 id (255 for none), 8-11 priority, 12-15 loop count. Bit 16 asks
     * updateSound to stop the player first.
     */
    public static int pendingSound;
    /**
     * The request last started, packed the same way; its low byte is the id, and 255 means nothing
     * has started yet.
     */
    private static int currentSound;
    private static Player musicPlayer;
    /**
     * Sound data for ids 0 to 22 held in memory. loadSoundStreams fills and frees them per loading
     * target, and startSound rewinds one for each play. soundFormats holds each entry's index into
     * the mime-type table.
     */
    public static ByteArrayInputStream[] soundStreams;
    public static byte[] soundFormats;
    /**
     * Graphics that every drawing helper targets. paint sets it to the frame's Graphics, and
     * screens swap it temporarily to draw into a buffer.
     */
    public static Graphics drawGraphics = null;
    private static boolean suspended;
    /**
     * Loop control: -1 before start and after any exception in paint or run, which ends the
     * callSerially loop and destroys the MIDlet; 0 while running.
     */
    static int runState;
    private static long frameTime;
    static boolean needsFullRepaint;
    static int screenWidth = 240;
    static int screenHeight = 320;
    private static Display display;
    /**
     * True while paint runs. The constructor starts it as true, so no frame is painted until run
     * first clears it.
     */
    private static boolean painting;
    private static MIDlet midlet;
    /**
     * Target frame time in milliseconds, used by run's sleep when fixedSleep is negative.
     */
    private static int frameInterval = 33;
    private long lastFrameTime;
    /**
     * -1 sleeps adaptively to frameInterval, 0 only yields, and a positive value sleeps that many
     * milliseconds each frame.
     */
    private static int fixedSleep = -1;
    /**
     * Milliseconds since the previous paint, clamped to 0..1000 so that a stall moves the timers
     * by at most one second.
     */
    static int deltaTime;
    /**
     * Time of the previous paint, from which deltaTime is measured; resume resets it to now.
     */
    private static long previousTime;
    static int totalTime;
    static int frameCount;
    /**
     * Key bit sets indexed by mapped key. keyPressed and keyReleased fill the pending sets between
     * frames, and paint copies the presses and the held set into keysPressedFrame and
     * keysHeldFrame, which the query methods read.
     */
    private static int keysPressedFrame;
    private static int keysHeldFrame;
    private static int keysHeld;
    private static int keysPressedPending;
    private static int keysReleasedPending;
    /**
     * While positive, paint clears all keys each frame and subtracts deltaTime from it.
     * Integer.MAX_VALUE blocks input without counting down, and boot sets -1.
     */
    private static int inputBlockTimer;
    /**
     * Device key code to mapped key index, checked before gameActionMap; codes in neither table
     * map to 0.
     */
    private static Hashtable keyMap;
    private static Hashtable gameActionMap;
    /**
     * Number of key bits that getPressedKey and getHeldKey scan, from keyCount - 1 down to 0.
     */
    private static int keyCount = 25;
    private static Random random;
    /**
     * The open pack: its name, stream, source kind (1 reads a class-path resource), byte position
     * in the current file, entry count, chunk table and the current chunk's offsets.
     */
    private static String packName;
    private static InputStream packStream;
    private static int packSource;
    private static int packPosition;
    private static short packEntryCount;
    private static int[] entryOffsets;
    private static short chunkCount;
    private static short[] chunkFirstEntries;
    private static int currentChunk;
    /**
     * Format of the entry sought last, with the compression marker removed; entryCompressed tells
     * readEntry to run the LZMA decoder.
     */
    private static int entryFormat;
    private static boolean entryCompressed;
    private static byte[] skipBuffer;
    private static byte[][] soundMimeTypes;
    /**
     * Range decoder state for readEntry: the compressed input and read position, the 32-bit range
     * and code held in longs, the output buffer and the adaptive bit probabilities.
     */
    private static byte[] rangeInput;
    private static int rangeInputLength;
    private static long rangeSize;
    private static long rangeCode;
    private static byte[] decodeOutput;
    private static int rangeInputPos;
    private static short[] probabilities;
    /**
     * Bytes consumed by the readStream helpers. It is used to advance packPosition after
     * readObject or readStreamFully read straight from the pack.
     */
    private static int bytesRead = 0;
    private static String textEncoding = "UTF-8";
    /**
     * Loaded text tables: textPackSlots maps a pack entry index to the slot number read from the
     * data, and each slot keeps its string count, offsets and bytes.
     */
    private static int[] textPackSlots;
    private static byte[][] textPackData;
    private static int[] textPackCounts;
    private static int[][] textPackOffsets;
    /**
     * ARGB color held in fillBuffer, 256 pixels that fillTranslucentRect blits as 16x16 tiles.
     */
    private static int fillColor;
    private static int[] fillBuffer;
    /**
     * Pixel effect state: fxFlags bits select effects, fxParams holds per-effect settings (12
     * alpha, 13 scale), and applyEffects reports the output size and alpha handling in the other
     * fields.
     */
    static final boolean FX_SUPPORTED;
    static int fxFlags;
    static int[][] fxParams;
    static boolean fxProcessAlpha;
    static int fxWidth;
    static int fxHeight;
    static int fxScaledWidth;
    static int fxScaledHeight;
    private static int fxUsedFlags;

    static int menuPage;
    static int idleCount;
    static int levelCommand;
    // quick play: a random hidden-object level started from the main menu (GameFlow); no progress is saved
    static boolean quickPlay;
    static Graphics graphics;
    static boolean[][] visited;
    static boolean saveNeeded;
    static boolean focusPlayer;
    static int camDx;
    static int camDy;
    static boolean paused;
    static int prevKey;
    static boolean hasPrimary;
    static boolean isBonus;
    static boolean hasSecret;
    static int phase;
    static int missLockReturnScreen;
    static boolean tutorialRunning;
    static int levelType;
    static int worldIndex;
    static int levelIndex;
    static Vector searchLists;
    static Sprite activeScript;
    static boolean hasSavedSearchList;
    static Sprite savedSearchList;
    static boolean itemPanelSliding;
    static boolean itemPanelOpening;
    static boolean frozen;
    static boolean itemPanelOpen;
    static int itemPanelSlideTime;
    static int fadeValue;
    static int itemPanelSlideEnd;
    static int itemPanelSlideSpeed;
    static int itemPanelOffset;
    static int subPhase;
    static Renderer tutorialPointer;
    static Renderer renderer;
    static int viewX;
    static Vector entities;
    static int cameraX;
    static int viewY;
    static int cameraY;
    static Renderer hintSprite;
    static boolean levelWon;
    static int pendingAction;
    static int scriptTextId;
    static int edgeY = 60;
    static int scrollDirty;
    static int edgeX = 60;
    static int tileMap;
    static Vector playerSlots;
    static int gameTime;
    static boolean targetLost;
    static int comboCount;
    static int score;
    static int hitMultiplier;
    static int pickupTimer;
    static int pickupFrame;
    static int transitionTimer;
    static int cooldown;
    static int blinkTimer;
    static int blinkState;
    static boolean blinkOn;
    static int blinkStep;
    static int fadeTimer;
    static int slideState;
    static int slidePos;
    static int slideTime;
    static int slideSpeed;
    static int slideTarget;
    static int panTime;
    static int panStartX;
    static int panStartY;
    static int panEndX;
    static int panEndY;
    static Renderer effect;
    static boolean[][] slotFlags;
    static boolean stageDoneFlag;
    static int jitterCount;
    static int baseX;
    static int baseY;
    static int animTimer;
    static int animState;
    static int animSpeed;
    static int animPos;
    static int animFrom;
    static int animDistance;
    static int animStep;
    static int waitTimer;
    static int waitLeft;
    static int waitCount;
    static int frameTimer;
    static int levelLayerCount;
    static int levelStarsEarned;
    static Vector pickups;
    static boolean blockExit;
    static Renderer[] slideRowAnims;
    static int[] slideRowButtons;
    static int[] slideRowLabels;
    static int[] slideRowIcons;
    static int[] slideRowBadges;
    static int spawnBase;
    static int maxSpawns;
    static Graphics drawLayer;
    static int swapPending;
    static boolean menuSavePending;
    static boolean moreGamesVisited;
    static int windowStart;
    static Renderer cursorEffect;
    static boolean cursorEffectActive;
    static byte cursor;
    static String progressBadgeText;
    static int actionRequest;
    static int repeatDelay;
    static int repeatDelayB;
    static int dialogY;
    static boolean actionQueued;
    static boolean hasSave;
    static boolean fromExtrasMenu;
    static boolean isDemo;
    static boolean inputLocked;
    static int[] mainMenuKinds;
    static int[] mainMenuButtons;
    static int[] mainMenuIcons;
    static int[] mainMenuLabels;
    static int[] mainMenuBadges;
    static int mainMenuCount;
    static int extrasGameButton;
    static int extrasLevel;
    static int extrasGameIndex;
    /**
     * Main menu page. Page 5 makes vertical text scroll at a fixed rate, and page 7 lets cheat
     * 1322 open extras levels.
     */
    static int menuType;
    static int redrawPending;
    static boolean hintShown;
    static boolean offscreen;
    static int introPhase;
    static int introTimer;
    static int introSpeed;
    static int introFrame;
    static int focusIndex;
    static int focusRow;
    static int focusCol;
    static boolean restartPending;
    static int scrollTicks;
    static boolean moreGamesShowsExtras;
    static int stageState;
    static int stageTimer;
    static String aboutText;
    static boolean[] unlockFlags;
    static int gameLevelIndex;
    static int loadStep;
    static boolean hasDrawn;
    static int stageOption;
    static int endingPage;
    static int transitionIndex;
    static Renderer[] hitEffects;
    static int collected;
    static int timeLimit;
    static int currentMode;
    static int minShowTime;
    static int maxShowTime;
    static int[] slotsA;
    static int[] slotsB;
    static int[] slotsC;
    static int[] slotsD;
    static int[] slotsE;
    static int[] slotsF;
    static int[] slotsG;
    static int[] slotsH;
    static boolean hasExclusions;
    static int exclusionCount;
    static int[] exclusions;
    static Sprite[] moleSprites;
    static int[] spawnWindowStart;
    static int[] spawnCounts;
    static int[] spawnLimits;
    static int[] popupPosX;
    static int[] popupPosY;
    static int[] recordCounts;
    static int protectedA;
    static int protectedB;
    static int protectedC;
    static int[] frameBox = new int[4];
    static boolean wasCompleted;
    static int checkpoint;
    /**
     * Per [world][slot] cleared flags; recordLevelWin sets them for story wins.
     */
    static boolean[][] clearedLevels;
    static boolean[][] cellDone;
    static int[][] cellTimers;
    static int[][] gridA;
    static int[][] gridB;
    static boolean isReady;
    static boolean[] unlockPending;
    static int[] lastOpenLevel;
    static boolean[] levelOpenPending;
    static byte[] progressBuffer;
    static int saveVersion;
    static boolean progressLoaded;
    static byte[] stateBuffer;
    static byte[] recordBuffer;
    /**
     * Sub-state shared by the level list (0 to 5, see WorldMap) and the pause menu, which sets 1
     * and 4.
     */
    static int menuState;
    static int resumeCount;
    static int labelIndex;
    static boolean soundDisabled;
    static int selectedSlot;
    static int layerTileWidth;
    static SpriteSheet[] layers = new SpriteSheet[5];
    static int layerTileHeight;
    static int layerCount;
    static byte[][] layerInfo = new byte[5][];
    static byte[][] layerFlags;
    static byte[][] layerData = new byte[5][];
    static int cellCountX;
    static int cellCountY;
    static int cellTotal;
    static int elapsed;
    static int misses;
    static int lastElapsed;
    static int ratingThreshold;
    static int rating;
    static int lastRating;
    static boolean miniGameSavePending;
    static boolean miniGameWon;
    static boolean pointerHeld;
    static int tickCount;
    static boolean quitRequested;
    static int originX;
    static int originY;
    static int[][] firstHoles;
    static int firstHoleCount;
    static int[][] secondHoles;
    static int secondHoleCount;
    static boolean hitPending;
    static int pendingSprite;
    static boolean isSequencing;
    static int spawnKind;
    static int seqIndex;
    static int seqCount;
    static int currentIndex;
    static int previousIndex;
    static int waitMode;
    static boolean needsSpawn;
    static int idleTime;
    static boolean showMissText;
    static int introTextStep;
    static int introTextStartY;
    static int holdTime;
    static int introTextId;
    static int introPage;
    static boolean useAltMenu;
    static boolean justUnlocked;
    static int inputAction;
    static int endTimer;
    static int menuChoice;
    static int targetY;
    static int[] order;
    static int[] pattern;
    static int waitDelay;
    static int spawnTotal;
    static int[] windowEnd;
    static int[] spawnChance;
    static int[] kinds;
    static int[] spawnMode;
    static int otherChance;
    static int spawnDelayGone;
    static int spawnDelayHit;
    static int spawnDelayUp;
    static int missTextY;
    static int hitIndex;
    static int pointsNormal;
    static int pointsOther;
    static boolean[] popupActive;
    static int[] popupTimer;
    static int[] popupValue;
    static int exitMode;
    static Sprite[] scenePieces;
    static int screenMode;
    static int introTextX;
    static int flagBits;
    static Object gfxCache;
    static int[] spawnFlags;
    static int highlightRow;
    static int[][] recordTimes;
    static int[][] recordMisses;
    static int[][] recordScores;
    static boolean reachedTarget;
    static Sprite[] units;
    static int[] drawOrder;
    static int pathIndex;
    static int[] path;
    static int combo;
    static int pathLength;
    static boolean normalSpeed;
    static int[][] pathSides;
    static int trainEntrySide;
    static int lastClickTime;
    static int minX;
    static int minY;
    static int lastX;
    static int lastY;
    static int maxX;
    static int maxY;
    static boolean menuDirty;
    static int levelTickA;
    static int levelTickB;
    static byte[] levelData;
    static short[] objectGroupIds;
    static int[] levelIds;
    static byte[] objectGroupSizes;
    static short[] objectStart;
    static boolean[] objectActive;
    static short[] objectLength;
    static int[] objectTime;
    static int[] objectElapsed;
    static byte[] objectType;
    static int[] objectFlags;
    static int[] objectResume;
    static int[] objectDx;
    static int[] objectDy;
    static int[] objectStartX;
    static int[] objectStartY;
    static Renderer[] objectRenderers;
    static StringBuffer timeBuilder = new StringBuffer();
    static int hitsA;
    static int hitsB;
    static int timerA;
    static int timerB;
    static int timerC;
    static int timerD;
    static int selectedIndex;
    static int starsEarned;
    static boolean recordsLoaded;
    static int lastStarShown;
    static Sprite primaryEntity;
    static Vector entityList;
    static Vector pendingQueue;
    static Sprite currentSprite;
    static Renderer stageRenderer;
    static int stageStep;
    static Renderer cameraRenderer;
    static boolean pendingUnlock;
    static boolean isBoss;
    static int curRow;
    static int curCol;
    static boolean puzzleSavePending;
    static Vector refreshList;
    static Vector eventList;
    static Vector npcSet;
    static int lockTimer;
    static int gameSpeedTick;
    static int startDelay;
    static int[][] messageRanges;
    static int messageSet;
    static int speed;
    static int trainHoldTimer;
    static int speedMode;
    static int scrollDelta;
    static int puzzleScreen;
    static int pathProgress;
    static Sprite[] trainCars;
    static int[] pathPieces;
    static int[] pieceItems;
    static boolean puzzleWon;
    static int baseSpeed;
    static int carsArrived;
    static int livesLeft;
    static int subMode;
    static int trainRestartFrame;
    static int startIndex;
    static int stateTimer;
    static Vector stageList;
    static int gridStepX;
    static int gridStepY;
    static boolean startNormalSpeed;
    static boolean canScrollRight;
    static int[] selectedPair;
    static int[][] swapPoints;
    static int lifeLostTimer;
    static int spriteCount;
    static int endIndex;
    static int gridCursorY;
    static int gridCursorX;
    static int panelOffset;
    static boolean showTip;
    static int maxCollected;
    static Sprite[] swapMarkers;
    static int startProgress;
    static int[] hsCount;
    static int[][] hsScore;
    static int[][] hsCollected;
    static int[][] hsLives;
    static int[][] hsTime;
    static int prevScreenId;
    static int screenId;
    static int cStatB;
    static int starsShown;
    static int starsTarget;
    static int starsPhase;
    static int screenTimer;
    static boolean frameLocked;
    static int frameLockCount;
    static int scoreSubState;
    static int scrollState;
    static Vector objects;
    static Vector extras;
    static int renderPass;
    static boolean[] slotChanged;
    static int[] slotsPrev;
    static int[] cellDecorationEnds;
    static Vector frames;
    static int[] frameRect;
    static int viewSpanW;
    static int viewSpanH;
    static int frameW;
    static int frameH;
    static boolean forceRedraw;
    static int targetX;
    static int phaseTimeoutSec;
    static boolean fastForward;
    static boolean needSave;
    static int saveX;
    static int saveY;
    static Renderer overlayEffect;
    static int levelCode;
    static boolean checkRequired;
    static Vector labels;
    static int playTime;
    static int bonus;
    static int timePoints;
    static boolean hideScore;
    static int collectibleCell;
    static boolean hintsDisabled;
    static SpriteSheet[] spriteQueue;
    static int[] frameQueue;
    static int[] posXQueue;
    static int[] posYQueue;
    static int queueCount;
    static byte savedSoundId;
    static boolean restartRequested;
    static int menuCount;
    static int pendingCommand;
    static int pressAction;
    static int cursorColumn;
    static int cursorRow;
    static int scrollIndex;
    static int menuDepth;
    /**
     * Per [world][slot], slots waiting for the level list's reveal animation; each is cleared as
     * it appears.
     */
    static boolean[][] revealPending;
    static boolean dirtySave;
    static int unlockedWorld;
    static int frameStarted;
    static int helpMode;
    static boolean helpRequested;
    static int phaseLimit;
    static boolean noSave;
    /**
     * Level list save flag. It is set when a reveal or count changes, and at the end of the update
     * it saves record 0 and is cleared.
     */
    static boolean stateDirty;
    static int musicMode;
    /**
     * World or slot whose lock animation is playing, or -1 for none.
     */
    static int cursorSlot;
    /**
     * Per slot of the level list; -1 hides that slot's collectible badge. Setup fills it with
     * zeros.
     */
    static int[] slotState;
    /**
     * Level list overlay with items 11 and 12; while it is set, input goes to
     * WorldMap.handleMenuInput.
     */
    static boolean overlayOpen;
    /**
     * Level list cursor, 0 to 4, limited by the world's progress.
     */
    static int cursorIndex;
    /**
     * Slot whose collectibles are counting up on the level list, or -1 for none.
     */
    static int pendingSlot;
    /**
     * Set when the reveal finds no slot left; the next update leaves the reveal state.
     */
    static boolean lastSlotDone;
    static int effectId;
    /**
     * Per [world][slot]: collectibles found, and how many of them the level list has shown. A slot
     * counts up when found reaches 3 while shown is still below 3.
     */
    static int[][] collectiblesShown;
    static int[][] collectiblesFound;
    /**
     * Choice acted on when the level list's quit wait expires: 29 returns to the main menu and 30
     * resumes browsing.
     */
    static int pendingKey;
    static int selectedLevel;
    static int displayMode;
    static int slotCountA;
    static int slotCountB;
    static int viewOffsetX;
    static int viewOffsetY;
    static int hiddenSlot;
    /**
     * Whether the key was held at the start of this frame, read from the snapshot that paint
     * takes.
     */
    static boolean isKeyHeld(int key) {
        return (keysHeldFrame & 1 << key) != 0;
    }
    static boolean playSuspended;
    // adds a main-menu item: its kind, button element, label element, icon element and badge element (-1: none)
    static void addMainMenuItem(int kind, int cell, int label, int icon, int badge) {
        // The arrays must already exist with room for one more item; mainMenuCount is the next
        // free index and grows by one.
        mainMenuKinds[mainMenuCount] = kind;
        mainMenuButtons[mainMenuCount] = cell;
        mainMenuLabels[mainMenuCount] = label;
        mainMenuIcons[mainMenuCount] = icon;
        mainMenuBadges[mainMenuCount] = badge;
        mainMenuCount++;
    }
    static void rebuildMenu() { }
    static void setDrawPosition(int group, int cell) { }
    // the saved progress goes: the next save makes the store again
    static void deleteSaveStore() {
        try {
            // Any failure, such as the store not existing, is ignored.
            RecordStore.deleteRecordStore("WhereIsWally");
        } catch (Exception e) {}
    }
    // a hidden-object level won: its stars, and in the story its slot cleared, what that opens (as the other two
    // games' wins do) and the save the level's frame makes (quick play's progress is not the story's)
    static void recordLevelWin(int level, int world, int stars) {
        int slot = Records.levelSlot(world, level);
        // setLevelStars keeps the best result, so replaying with fewer stars changes nothing.
        setLevelStars(world, slot, stars);
        if (!quickPlay) {
            clearedLevels[world][slot] = true;
            PauseMenu.updateUnlocks(true);
            saveNeeded = true;
        }
    }
    static void restoreLevel(int map, Vector entities) { }
    static void drawSprite(Graphics graphics, int group, int cell) { }
    static {
        FX_SUPPORTED = true;
        fxFlags = 0;
        fxParams = null;
        fxUsedFlags = 0;
        stateInitPending = false;
        stateChangePending = false;
        // No screen is active until the constructor sets state 0.
        state = -1;
        previousState = -1;
        nextState = -1;
        loadTarget = -1;
        cheatsEnabled = false;
        systemSprites = new SpriteSheet[3];
        bonusUnlocked = false;
        difficulty = 1;
        // First hidden-object level id; the loading screen's level tables cover ids 11 to 25.
        pendingLevel = 11;
        textBuffer = new StringBuffer();
        saveData = new byte[5][];
        saveHeaders = new byte[5][4];
        saveBackup = new byte[5][];
        cachedSprites = new SpriteSheet[5];
        bonusStage = 0;
        mainFont = null;
        secondaryFont = null;
        currentFont = null;
        FRAME_DURATION = 62;
        highlightCenter = new int[2];
        highlightRect = new int[4];
        targetRect = new int[4];
        targetPath = null;
        unlockedItems = new boolean[5][9];
        selectedItem = -1;
        // updateIdleTimer counts this down and restarts it at 3000 ms.
        idleTimer = 3000;
        idleHint = false;
        String[] praises = {"GOOD!", "COOL!", "VERY GOOD!", "FANTASTIC!", "AWESOME!"};
        primaryEntity = null;
        searchList = null;
        target = null;
        activeItems = new Vector<>();
        hiddenItems = new Vector<>();
        foundItems = new Vector<>();
        decorations = new Vector<>();
        effects = new Vector<>();
        particles = new Vector<>();
        popups = new Vector<>();
        hints = new Vector<>();
        effectsEnabled = false;
        pendingItems = new Vector<>();
        removedItems = new Vector<>();
        focusedEntity = null;
        focusLocked = false;
        draggedEntity = null;
        triggers = new Vector<>();
        zoomActive = false;
        debugOverlay = false;
        zoomIn = false;
        zoomOut = false;
        cursorVisible = false;
        cursorLocked = false;
        comboScores = new int[8];
        comboFlags = new boolean[8];
        comboIndex = 0;
        comboMultiplier = 2;
        bonusActive = false;
        bonusRenderer = null;
        hintsLeft = 10;
        cursorRenderer = null;
        cursorAnimating = false;
        shaking = false;
        animations = new Vector<>();
        finishedAnimations = new Vector<>();
        starMultiplier = 1;
        hintRenderer = null;
        resultRenderer = null;
        starRenderer = null;
        resultShown = false;
        pressedButton = -1;
        popupVisible = false;
        popupClosing = false;
        popupBlocking = false;
        popupEntity = null;
        worldIntroSeen = new boolean[5];
        quitConfirmShown = false;
        pausePage = 1;
        pauseSelection = -1;
        pauseHighlight = -1;
        optionIds = new int[10];
        menuIcons = new int[10];
        menuLabels = new int[10];
        savedSoundId = -1;
        pauseMenuType = 1;
        // PauseMenu's menu keeps its page, selection and page-2 kind in menuState, selectedItem and helpMode
        // (pausePage, pauseSelection and pauseMenuType are set here but never read); page 2 is the sound page
        helpMode = 1;
        cheatMode = false;
        defaultRecord = new byte[1];
        profileData = null;
        progressData = null;
        optionsData = null;
        CONTENT_X = GameConstants.MARGIN_X;
        CONTENT_HEIGHT = GameConstants.HEIGHT - 20;
        CONTENT_Y = GameConstants.MARGIN_Y;
        worldIntroPages = new byte[]{1, 2, 1, 1, 1};
        scrollTextOffset = -GameConstants.HEIGHT + 65;
        // Grid cells are one seventh of the screen in each direction.
        GRID_CELL_WIDTH = GameConstants.WIDTH / 7;
        GRID_CELL_HEIGHT = GameConstants.HEIGHT / 7;
        WORLD_LEVEL_TYPES = new int[][]{{1, 1, 2, 3, 1}, {1, 1, 2, 3, 1}, {1, 1, 2, 3, 1}, {1, 1, 2, 3, 1}, {1, 1, 2, 3, 1}};
        WORLD_LEVEL_IDS = new int[][]{{11, 12, 1, 1, 13}, {11, 12, 2, 2, 13}, {11, 12, 3, 3, 13}, {11, 12, 4, 4, 13},
                {11, 12, 5, 5, 13}};
        spritesToReload = new int[]{2, 11};
        worldSpritesToReload = null;
        // 255 in the low byte marks both the pending and the current request as empty.
        pendingSound = 255;
        currentSound = 255;
    }

    /**
     * Runs before the canvas is hidden. If the current sound is id 8 or 3 and resumption is not
     * blocked, it is kept in savedSoundId; then the player is stopped and the loop suspended.
     */
    public final void hideNotify() {
        if (((currentSound & 0xff) == 8 || (currentSound & 0xff) == 3) && !musicResumeBlocked) {
            savedSoundId = (byte) currentSound;
        }
        GameScreen.stopSound();
        suspend();
    }

    /**
     * Resumes the loop when the canvas is shown again.
     */
    public final void showNotify() {
        resume();
    }

    /**
     * Ends a load by switching to targetState. returningFromGame follows
     * GameFlow.isGameState(state), and a load into state 5 while that holds also sets
     * resumePending.
     */
    private static void finishLoading(int targetState) {
        if (GameFlow.isGameState(state)) {
            returningFromGame = true;
            if (targetState == 5) {
                resumePending = true;
            }
        } else {
            returningFromGame = false;
        }
        GameFlow.switchScreen(targetState, false, false);
    }

    /**
     * Runs one step of the current screen: 0 setup, 1 update, 2 draw, 3 teardown, in the order
     * paint calls them. States 2, 5, 6, 8 to 11 and 14 are handled by other classes.
     */
    private void handleState(int step) {
        switch (state) {
            case 0:
                if (step == 0) {
                    // 66 sheet slots; drawElement treats sprite index 66 as systemSprites[2]
                    // instead.
                    sprites = new SpriteSheet[66];
                    try {
                        appVersion = ((MIDlet) GloftWWNW.midlet).getAppProperty("MIDlet-Version");
                    } catch (Exception e) {}
                    // Without the MIDlet-Version property, a fixed version string is used.
                    if (appVersion == null || appVersion.length() == 0) {
                        appVersion = new String("0.0.1");
                    }
                    SpriteSheet.initCache();
                    SpriteSheet.setCacheSize(0, 300);
                    SpriteSheet.setCacheSize(1, 100);
                    // No input blocking.
                    inputBlockTimer = -1;
                    // The four key codes that the constructor maps to 1-4 are remapped to 8, 14,
                    // 10 and 12. Screens accept each pair (1/8, 2/14, 3/10, 4/12), so both these
                    // keys and the device game actions, which still give 1-4, drive the same
                    // moves.
                    remapKey(false, 50, 8);
                    remapKey(false, 56, 14);
                    remapKey(false, 52, 10);
                    remapKey(false, 54, 12);
                    resumePending = true;
                    GameSaveManager.initState();
                    quickPlayWorld = -1;
                    quickPlayStage = -1;
                    Platform.init(midlet, this, screenWidth, screenHeight);
                    return;
                }
                // The boot screen's first update moves straight to the splash screen (state 2).
                if (step == 1) {
                    GameFlow.switchScreen(2, true, false);
                }
                return;
            case 1:
                {
                    if (step == 0) {
                        // Leaving the puzzle drops its card art.
                        if (previousState == 11) {
                            cardBacks = null;
                            cardRenderer = null;
                        }
                        // Leaving a hidden-object level frees the sound streams the new target
                        // does not want, without reading new ones.
                        if (previousState == 9) {
                            loadSoundStreams(true);
                            System.gc();
                        }
                        GameFlow.resetLoadState();
                        // Per destination: which sprites, layer entries and level resource to
                        // load, and which string table to make sure of.
                        switch (loadTarget) {
                            case 2:
                                {
                                    spriteIdsToLoad = new int[0];
                                    Records.loadStringPack(0);
                                    GameData.loadMenuData();
                                    break;
                                }
                            case 3:
                                GameHelper.releaseMenu();
                                spriteIdsToLoad = new int[]{38, 34, 37, 33};
                                break;
                            case 4:
                                spriteIdsToLoad = new int[]{1, 2, 11, 39, 29, 47, 49, 51, 52, 10, 60, 59, 61};
                                break;
                            case 5:
                            case 7:
                            case 8:
                                // Menu targets reload the menu sprites only when coming back from
                                // a game or when forceReload is 1; otherwise nothing is chosen
                                // here.
                                if (!returningFromGame && forceReload != 1) {
                                    break;
                                }
                                if (forceReload == 1) {
                                    forceReload = 0;
                                }
                                GameHelper.releaseMenu();
                                returningFromGame = false;
                                if (!altStringPack && !stringsLoaded) {
                                    Records.loadStringPack(0);
                                    GameData.loadMenuData();
                                }
                                spriteIdsToLoad = new int[]{2, 11, 34, 33, 37, 39, 29, 47, 49, 51, 52, 10, 60, 59, 61, 27};
                                break;
                            case 9:
                                {
                                    GameHelper.releaseGame();
                                    if (!stringsLoaded && !quickPlay) {
                                        Records.loadStringPack(0);
                                        GameData.loadMenuData();
                                    }
                                    // Hidden-object level: pendingLevel chooses the lists, and
                                    // every entity vector is replaced so nothing of the previous
                                    // level remains.
                                    int level = pendingLevel;
                                    levelLoadFlag = 1;
                                    activeItems = new Vector<>();
                                    hiddenItems = new Vector<>();
                                    foundItems = new Vector<>();
                                    decorations = new Vector<>();
                                    effects = new Vector<>();
                                    particles = new Vector<>();
                                    popups = new Vector<>();
                                    hints = new Vector<>();
                                    pendingItems = new Vector<>();
                                    removedItems = new Vector<>();
                                    triggers = new Vector<>();
                                    // Level ids come in groups of three that share a sprite list:
                                    // 11-13, 14-16, 17-19, 20-22 and 23-25.
                                    switch (level) {
                                        case 11:
                                        case 12:
                                        case 13:
                                            spriteIdsToLoad = new int[]{6, 7, 8, 9, 10, 41, 12, 29, 36, 37, 34, 62};
                                            break;
                                        case 14:
                                        case 15:
                                        case 16:
                                            spriteIdsToLoad = new int[]{14, 15, 16, 17, 18, 10, 29, 36, 37, 34, 35, 62};
                                            break;
                                        case 17:
                                        case 18:
                                        case 19:
                                            spriteIdsToLoad = new int[]{19, 20, 21, 22, 23, 24, 10, 29, 36, 37, 34, 62};
                                            break;
                                        case 20:
                                        case 21:
                                        case 22:
                                            spriteIdsToLoad = new int[]{30, 31, 63, 35, 10, 29, 36, 37, 34, 53, 62};
                                            break;
                                        case 23:
                                        case 24:
                                        case 25:
                                            spriteIdsToLoad = new int[]{44, 46, 45, 10, 29, 36, 37, 34, 62};
                                            break;
                                        default:
                                            break;
                                    }
                                    // Per-level layer entries: 12 for ids 11 to 13 and 8 for the
                                    // others.
                                    switch (level) {
                                        case 11:
                                            layerEntryIds = new int[]{55, 57, 56, 1, 58, 60, 59, 2, 61, 63, 62, 2};
                                            break;
                                        case 12:
                                            layerEntryIds = new int[]{64, 66, 65, 1, 67, 69, 68, 2, 70, 72, 71, 2};
                                            break;
                                        case 13:
                                            layerEntryIds = new int[]{73, 75, 74, 1, 76, 78, 77, 2, 79, 81, 80, 2};
                                            break;
                                        case 14:
                                            layerEntryIds = new int[]{82, 84, 83, 3, 85, 87, 86, 4};
                                            break;
                                        case 15:
                                            layerEntryIds = new int[]{88, 90, 89, 3, 91, 93, 92, 4};
                                            break;
                                        case 16:
                                            layerEntryIds = new int[]{94, 96, 95, 3, 97, 99, 98, 4};
                                            break;
                                        case 17:
                                            layerEntryIds = new int[]{100, 102, 101, 5, 103, 105, 104, 6};
                                            break;
                                        case 18:
                                            layerEntryIds = new int[]{106, 108, 107, 5, 109, 111, 110, 6};
                                            break;
                                        case 19:
                                            layerEntryIds = new int[]{112, 114, 113, 5, 115, 117, 116, 6};
                                            break;
                                        case 20:
                                            layerEntryIds = new int[]{118, 120, 119, 7, 121, 123, 122, 8};
                                            break;
                                        case 21:
                                            layerEntryIds = new int[]{124, 126, 125, 7, 130, 132, 131, 8};
                                            break;
                                        case 22:
                                            layerEntryIds = new int[]{133, 135, 134, 7, 136, 138, 137, 8};
                                            break;
                                        case 23:
                                            layerEntryIds = new int[]{139, 141, 140, 9, 142, 144, 143, 10};
                                            break;
                                        case 24:
                                            layerEntryIds = new int[]{145, 147, 146, 9, 148, 150, 149, 10};
                                            break;
                                        case 25:
                                            layerEntryIds = new int[]{151, 153, 152, 9, 154, 156, 155, 10};
                                            break;
                                        default:
                                            break;
                                    }
                                    levelResourceId = level;
                                    loadLevelResource = true;
                                    // Each level id loads pack level + 22; for example, 11 loads
                                    // 33 and 25 loads 47.
                                    switch (level) {
                                        case 11:
                                            Records.loadLevelPack(33);
                                            break;
                                        case 12:
                                            Records.loadLevelPack(34);
                                            break;
                                        case 13:
                                            Records.loadLevelPack(35);
                                            break;
                                        case 14:
                                            Records.loadLevelPack(36);
                                            break;
                                        case 15:
                                            Records.loadLevelPack(37);
                                            break;
                                        case 16:
                                            Records.loadLevelPack(38);
                                            break;
                                        case 17:
                                            Records.loadLevelPack(39);
                                            break;
                                        case 18:
                                            Records.loadLevelPack(40);
                                            break;
                                        case 19:
                                            Records.loadLevelPack(41);
                                            break;
                                        case 20:
                                            Records.loadLevelPack(42);
                                            break;
                                        case 21:
                                            Records.loadLevelPack(43);
                                            break;
                                        case 22:
                                            Records.loadLevelPack(44);
                                            break;
                                        case 23:
                                            Records.loadLevelPack(45);
                                            break;
                                        case 24:
                                            Records.loadLevelPack(46);
                                            break;
                                        case 25:
                                            Records.loadLevelPack(47);
                                            break;
                                        case 26:
                                            Records.loadLevelPack(48);
                                            break;
                                        default:
                                            break;
                                    }
                                    int[] worldSprites = null;
                                    // These three sheets are reloaded for every level.
                                    worldSpritesToReload = new int[]{56, 5, 3};
                                    int stage;
                                    int world;
                                    // Quick play takes the world and stage from its own fields
                                    // instead of the story's.
                                    if (quickPlay) {
                                        stage = quickPlayStage;
                                        world = quickPlayWorld;
                                    } else {
                                        stage = levelPick;
                                        world = currentWorld;
                                    }
                                    // Stages below 13 (level ids 11 and 12) add one world sheet,
                                    // except world 3, which adds none.
                                    if (stage < 13) {
                                        switch (world) {
                                            case 0:
                                                worldSprites = new int[]{41};
                                                break;
                                            case 1:
                                                worldSprites = new int[]{18};
                                                break;
                                            case 2:
                                                worldSprites = new int[]{23};
                                                break;
                                            case 3:
                                                worldSprites = new int[0];
                                                break;
                                            case 4:
                                                worldSprites = new int[]{45};
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    worldSpritesToReload = GameHelper.concat(worldSpritesToReload, worldSprites);
                                    break;
                                }
                            // Mini-game: levelPick 1 to 5 picks the sprite list and level
                            // resource; any other value uses resource 26, as 1 does.
                            case 10:
                                GameHelper.releaseGame();
                                if (!stringsLoaded) {
                                    if (altStringPack) {
                                        Records.loadStringPack(1);
                                        GameData.loadAltData();
                                    } else {
                                        Records.loadStringPack(0);
                                        GameData.loadMenuData();
                                    }
                                }
                                // bonusStage restarts at 0 for each mini-game load.
                                bonusStage = 0;
                                switch (levelPick) {
                                    case 1:
                                        spriteIdsToLoad = new int[]{28, 4, 29, 34, 37, 56, 40, 53, 62, 26};
                                        levelResourceId = 26;
                                        loadLevelResource = true;
                                        break;
                                    case 2:
                                        spriteIdsToLoad = new int[]{28, 4, 29, 34, 37, 56, 40, 53, 62, 65};
                                        levelResourceId = 129;
                                        loadLevelResource = true;
                                        break;
                                    case 3:
                                        spriteIdsToLoad = new int[]{28, 4, 29, 34, 37, 56, 40, 53, 62, 25};
                                        levelResourceId = 27;
                                        loadLevelResource = true;
                                        break;
                                    case 4:
                                        spriteIdsToLoad = new int[]{28, 4, 6, 29, 34, 37, 56, 40, 53, 62, 55};
                                        levelResourceId = 28;
                                        loadLevelResource = true;
                                        break;
                                    case 5:
                                        spriteIdsToLoad = new int[]{28, 4, 29, 34, 37, 56, 40, 53, 62, 54};
                                        levelResourceId = 32;
                                        loadLevelResource = true;
                                        break;
                                    default:
                                        spriteIdsToLoad = new int[]{28, 4, 26, 29, 34, 37, 56, 40, 53, 62};
                                        levelResourceId = 26;
                                        loadLevelResource = true;
                                        break;
                                }
                                break;
                            case 11:
                                GameHelper.releaseGame();
                                if (!stringsLoaded) {
                                    if (altStringPack) {
                                        Records.loadStringPack(1);
                                        GameData.loadAltData();
                                    } else {
                                        Records.loadStringPack(0);
                                        GameData.loadMenuData();
                                    }
                                }
                                // Puzzle: levelPick 1 picks puzzle 0, 2 picks 1, and so on; an
                                // index past the table falls back to 0.
                                if ((bonusGameIndex = levelPick - 1) >= GameConstants.PUZZLE_SPRITE_SHEETS.length) {
                                    bonusGameIndex = 0;
                                }
                                spriteIdsToLoad = GameConstants.PUZZLE_SPRITE_SHEETS[bonusGameIndex];
                                layerEntryIds = GameConstants.PUZZLE_LAYER_ENTRIES[bonusGameIndex];
                                break;
                            // Credits load a fixed sprite set and no level resource.
                            case 14:
                                GameHelper.releaseGame();
                                returningFromGame = false;
                                if (!altStringPack && !stringsLoaded) {
                                    Records.loadStringPack(0);
                                    GameData.loadMenuData();
                                }
                                spriteIdsToLoad = new int[]{34, 37, 3, 28, 10, 7, 15, 20, 30, 44};
                                loadLevelResource = false;
                                break;
                            default:
                                break;
                        }
                        // Totals for the progress bar; a null list keeps the previous count.
                        if (spriteIdsToLoad != null) {
                            spriteLoadCount = spriteIdsToLoad.length;
                        }
                        if (layerEntryIds != null) {
                            layerEntryCount = layerEntryIds.length;
                        }
                        loadingDelay = 0;
                        // With the loading screen shown, memory is rearranged before loading.
                        // Sound stops unless the target is 4 or sound 9 is current. Every module
                        // of sprite pool 0 is loaded afresh, the fonts and sheets 34 and 37 are
                        // prepared, and any other sheet not in spriteIdsToLoad is dropped.
                        if (showLoadingScreen) {
                            if (loadTarget != 4 && (currentSound & 0xff) != 9) {
                                GameScreen.stopSound();
                            }
                            SpriteSheet[] pool = SpriteSheet.pools[0];
                            SpriteSheet.clearCache();
                            for (int i = 0; i < pool.length; i++) {
                                if (pool[i] != null) {
                                    pool[i].prepareModules(-1);
                                    for (int module = 0; module < pool[i].moduleCount; module++) {
                                        pool[i].loadModule(module);
                                    }
                                }
                            }
                            // The cache limit returns to 300 after the pool reload.
                            SpriteSheet.setCacheSize(0, 300);
                            mainFont.prepareModules(0);
                            secondaryFont.prepareModules(0);
                            sprites[34].prepareModules(0);
                            sprites[37].prepareModules(0);
                            cachedSprites = new SpriteSheet[5];
                            for (int i = 0; i < sprites.length; i++) {
                                // Kept whatever the list says: persistent and shared sheets, and
                                // sheet 1 when the target is below 5.
                                if (sprites[i] != null && !GameFlow.isPersistentSprite(i) && !GameFlow.isSharedSprite(i)
                                        && (loadTarget >= 5 || i != 1)) {
                                    boolean needed = false;
                                    for (int k = 0; k < spriteIdsToLoad.length; k++) {
                                        if (spriteIdsToLoad[k] == i) {
                                            needed = true;
                                            break;
                                        }
                                    }
                                    if (!needed) {
                                        sprites[i] = null;
                                    } else if (!GameHelper.retainSprite(i)) {
                                        sprites[i].prepareModules(0);
                                    }
                                }
                            }
                            // One idle frame lets the screen draw before any loading work.
                            loadingDelay = 1;
                            GameFlow.preloadResources();
                        } else {
                            // Without the loading screen, every sheet goes through
                            // GameHelper.retainSprite instead of the purge.
                            for (int i = 0; i < sprites.length; i++) {
                                GameHelper.retainSprite(i);
                            }
                        }
                        // Game targets 9 to 12 unload and reload the listed sheets so they start
                        // fresh.
                        if (loadTarget >= 9 && loadTarget <= 12) {
                            if (spritesToReload != null) {
                                for (int i = 0; i < spritesToReload.length; i++) {
                                    if (sprites[spritesToReload[i]] != null) {
                                        sprites[spritesToReload[i]].unload();
                                        sprites[spritesToReload[i]] = null;
                                    }
                                }
                                GameHelper.loadSprites(spritesToReload);
                            }
                            if (worldSpritesToReload != null) {
                                for (int i = 0; i < worldSpritesToReload.length; i++) {
                                    if (sprites[worldSpritesToReload[i]] != null) {
                                        sprites[worldSpritesToReload[i]].unload();
                                        sprites[worldSpritesToReload[i]] = null;
                                    }
                                }
                                GameHelper.loadSprites(worldSpritesToReload);
                                // Cleared after one use, so the next load starts again from its
                                // own list.
                                worldSpritesToReload = null;
                                return;
                            }
                        }
                    } else if (step == 1) {
                        // Only keys 5 and 11 confirm; 18 and 19 do nothing here.
                        int key = getPressedKey();
                        action = -1;
                        switch (key) {
                            case 5:
                            case 11:
                                action = 2;
                                break;
                            case 18:
                            case 19:
                                action = -1;
                                break;
                            default:
                                break;
                        }
                        // Once loading is done, the screen leaves when confirm is pressed, at once
                        // when there is no loading screen, or at once for targets that need no
                        // confirm: a quick-play game, 3, 4, or 5 when coming from 6. The cursors
                        // reset for the next load.
                        if (loadingDone) {
                            if (showLoadingScreen && action == 2) {
                                finishLoading(loadTarget);
                                loadCursor = 0;
                                layerEntryIndex = 0;
                                return;
                            }
                            if (!showLoadingScreen) {
                                finishLoading(loadTarget);
                                loadCursor = 0;
                                layerEntryIndex = 0;
                                return;
                            }
                            if (quickPlay && GameFlow.isGameState(loadTarget) || loadTarget == 4 || loadTarget == 3
                                    || loadTarget == 5 && previousState == 6) {
                                finishLoading(loadTarget);
                                loadCursor = 0;
                                layerEntryIndex = 0;
                                return;
                            }
                        } else if (loadingDelay > 0) {
                            loadingDelay--;
                        } else if (layerEntryCount != 0 && layerEntryIndex < layerEntryCount) {
                            int before = layerEntryIndex;
                            LevelLoader.loadLevelData();
                            // Progress grows by the number of entries LevelLoader advanced.
                            loadProgress += layerEntryIndex - before;
                        } else if (spriteLoadCount != 0 && loadCursor < spriteLoadCount) {
                            int before = loadCursor;
                            // One sprite per frame; the loop bound sets how many.
                            for (int i = 0; i < 1; i++) {
                                if (loadCursor < spriteIdsToLoad.length) {
                                    GameFlow.loadNextResource();
                                }
                            }
                            loadProgress += loadCursor - before;
                        } else if (loadProgress == layerEntryCount + spriteLoadCount) {
                            loadSoundStreams(false);
                            if (loadLevelResource) {
                                LevelLoader.loadLevel(levelResourceId);
                                loadProgress++;
                            }
                            loadingDone = true;
                            // For a hidden-object level, the pack stream is closed and memory
                            // collected before and after LevelLoader.setupLevel, then the
                            // decorations are loaded.
                            if (loadTarget == 9) {
                                closePackStream();
                                System.gc();
                                LevelLoader.setupLevel();
                                closePackStream();
                                System.gc();
                                if (decorations != null) {
                                    GameHelper.loadDecorations(decorations);
                                }
                            }
                        }
                        if (showLoadingScreen) {
                            return;
                        }
                    } else if (step == 2) {
                        if (showLoadingScreen) {
                            // The background is repainted only on the first frame, when loading
                            // ends, or after a resume.
                            if (loadProgress == 0 || loadingDone || needsFullRepaint || fullRedraw == 1) {
                                fullRedraw = 0;
                                drawGraphics.setColor(-15529395);
                                fillRect(drawGraphics, 0, 0, GameConstants.WIDTH, GameConstants.HEIGHT);
                                CellState.showCell(1, 1);
                            }
                            if (!loadingDone) {
                                CellState.showCell(1, 2);
                                // Bar fraction = done / total, where total also counts the final
                                // step. For example, 8 layers and 12 sprites give a total of 21,
                                // and with 10 units done a 200-pixel bar is clipped to 200*10/21 =
                                // 95 pixels.
                                int total = layerEntryCount + spriteLoadCount + 1;
                                int done = loadProgress + (1 - loadingDelay);
                                // The bar is element 3 of group 1, clipped to the filled width
                                // before it is drawn.
                                short barX = layoutCells[1][3][2];
                                short barY = layoutCells[1][3][3];
                                int barWidth = Puzzle.getElementWidth(1, 3);
                                int barHeight = Puzzle.getElementHeight(1, 3);
                                int filledWidth = barWidth * done / total;
                                setClip(drawGraphics, barX, barY, filledWidth, barHeight);
                                CellState.showCell(1, 3);
                                return;
                            }
                            // Targets that wait for confirm blink the prompt, visible while bit 9
                            // of totalTime is set (512 ms on, 512 ms off).
                            if ((!quickPlay || !GameFlow.isGameState(loadTarget)) && loadTarget != 4 && loadTarget != 3
                                    && (totalTime & 0x200) != 0 && (loadTarget != 5 || previousState != 6)) {
                                CellState.drawCellText(1, 6);
                                return;
                            }
                        }
                    } else if (step == 3) {
                        // Entering a game state releases every cached sheet not in the load list.
                        if (GameFlow.isGameState(nextState)) {
                            GameFlow.releaseCachesExcept(spriteIdsToLoad);
                        }
                        GameFlow.resetLoadState();
                        showLoadingScreen = false;
                        System.gc();
                    }
                    return;
                }
            case 2:
                GameFlow.handleSplash(step);
                return;
            case 3:
                {
                    if (step == 0) {
                        soundPromptRedraw = 1;
                        // The prompt's two buttons are selections 1 and 2, and 1 starts
                        // highlighted.
                        selection = 1;
                        return;
                    }
                    if (step == 1) {
                        int key = -1;
                        // Keys are read only while LevelScreen's lock is not held. The recurring
                        // pattern: a confirm calls setFrameLock, later frames call tickFrameLock,
                        // and the choice is carried out once isFrameLockExpired reports true.
                        if (!LevelScreen.isFrameHeld()) {
                            key = getPressedKey();
                        }
                        action = -1;
                        switch (key) {
                            case 1:
                            case 8:
                                // The selection wraps between 1 and 2.
                                selection = GameRender.nextIndexWrapped((byte) selection, (byte) 1, (byte) 2, false);
                                break;
                            case 2:
                            case 14:
                                selection = GameRender.nextIndexWrapped((byte) selection, (byte) 1, (byte) 2, true);
                                break;
                            case 5:
                            case 11:
                            case 18:
                                action = 2;
                                break;
                            default:
                                break;
                        }
                        if (!LevelScreen.isFrameHeld()) {
                            if (selection != -1 && action == 2) {
                                LevelScreen.setFrameLock();
                                // Choosing 1 turns music off and sound on, then plays sound 9;
                                // choosing 2 leaves both switches as they were.
                                if (selection == 1) {
                                    musicEnabled = false;
                                    soundEnabled = true;
                                    playSound(9, 1);
                                    return;
                                }
                            }
                        } else {
                            LevelScreen.tickFrameLock();
                            // When the lock expires, the logo screen (state 4) follows for either
                            // choice.
                            if (LevelScreen.isFrameLockExpired()) {
                                LevelScreen.clearFrameLock();
                                GameFlow.switchScreen(4, true, true);
                                selection = -1;
                                return;
                            }
                        }
                    } else if (step == 2) {
                        // The static parts are drawn once between GameHelper.lockBuffer and
                        // unlockBuffer; later frames call restoreBuffer and draw only the buttons
                        // and texts.
                        if (soundPromptRedraw == 1) {
                            GameHelper.lockBuffer();
                            drawGraphics.setColor(-15529395);
                            int width = GameConstants.WIDTH;
                            int height = GameConstants.HEIGHT;
                            fillRect(drawGraphics, 0, 0, width, height);
                            CellState.showCell(2, 0);
                            drawText(drawGraphics, getText(1), 2, 3);
                            GameHelper.unlockBuffer();
                            soundPromptRedraw = 0;
                        }
                        GameHelper.restoreBuffer();
                        drawElement(drawGraphics, 2, 1, LevelScreen.isHighlighted(selection == 1));
                        drawElement(drawGraphics, 2, 2, LevelScreen.isHighlighted(selection == 2));
                        drawText(drawGraphics, getText(4), 2, 4);
                        drawText(drawGraphics, getText(5), 2, 5);
                        GameRender.drawSoftKeyIcons();
                    }
                    return;
                }
            case 4:
                {
                    if (step == 0) {
                        GameHelper.releaseMenu();
                        GameHelper.lockBuffer();
                        logoRedraw = 1;
                        GameHelper.unlockBuffer();
                        // Logo setup; logoPhase 1 moves to 3 on the first update.
                        if (logoMode != 35) {
                            logoMode = 35;
                        }
                        logoPhase = 1;
                        return;
                    }
                    if (step == 1) {
                        int key = getPressedKey();
                        action = -1;
                        switch (key) {
                            case 5:
                            case 11:
                                action = 2;
                                break;
                            default:
                                break;
                        }
                        switch (logoPhase) {
                            case 0:
                                {
                                    int animation = ((Renderer) null).animation;
                                    SpriteSheet logoSprite = ((Renderer) null).sprite;
                                    ((Renderer) null).update(deltaTime);
                                    logoPhase = 1;
                                    int frameWidth = logoSprite.getFrameOffsetX(animation, logoSprite.getFrameCount(animation) - 1);
                                    if (logoFrameWidth != frameWidth) {
                                        logoFrameWidth = frameWidth;
                                    }
                                    int frameHeight = logoSprite.getFrameOffsetY(animation, logoSprite.getFrameCount(animation) - 1);
                                    if (logoFrameHeight != frameHeight) {
                                        logoFrameHeight = frameHeight;
                                    }
                                    return;
                                }
                            case 1:
                                logoPhase = 3;
                                return;
                            case 3:
                                // In phase 3, a confirm goes to the main menu (state 5).
                                if (action == 2) {
                                    GameFlow.switchScreen(5, false, false);
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    if (step == 2) {
                        // The logo is drawn once into the back buffer by swapping drawGraphics,
                        // which is restored afterwards.
                        if (logoRedraw > 0) {
                            logoRedraw = 0;
                            Graphics savedGraphics = drawGraphics;
                            drawGraphics = backBufferGraphics;
                            systemSprites[2].drawFrame(drawGraphics, 0, GameConstants.WIDTH / 2, GameConstants.HEIGHT / 2 - 25, 0, 0, 0);
                            drawGraphics = savedGraphics;
                        }
                        switch (logoPhase) {
                            case 0:
                                return;
                            case 1:
                                return;
                            case 3:
                                {
                                    // Phase 3 repaints the background, draws the logo 25 pixels
                                    // above the centre and shows a prompt that blinks every 512
                                    // ms.
                                    drawGraphics.setColor(-15529395);
                                    int width = GameConstants.WIDTH;
                                    int height = GameConstants.HEIGHT;
                                    fillRect(drawGraphics, 0, 0, width, height);
                                    systemSprites[2].drawFrame(drawGraphics, 0, GameConstants.WIDTH / 2, GameConstants.HEIGHT / 2 - 25, 0, 0, 0);
                                    if ((totalTime & 0x200) != 0) {
                                        CellState.drawCellText(3, 1);
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        return;
                    }
                    return;
                }
            case 5:
                GameFlow.handleMainMenu(step);
                return;
            case 6:
                GameHelper.handleMoreGames(step);
                break;
            case 7:
                {
                    if (step == 0) {
                        saveRequested = false;
                        // World map setup: redraw flags, element tables, the starting world taken
                        // from selectedWorld, and the star totals.
                        worldMapRedraw = 1;
                        worldInfoRedraw = 1;
                        LevelScreen.clearFrameLock();
                        LevelLoader.restoreGroup(5);
                        (worldIconCells = new int[5])[0] = 1;
                        worldIconCells[1] = 2;
                        worldIconCells[2] = 3;
                        worldIconCells[3] = 4;
                        worldIconCells[4] = 5;
                        (worldInfoIds = new int[5])[0] = 40;
                        worldInfoIds[1] = 40;
                        worldInfoIds[2] = 42;
                        worldInfoIds[3] = 44;
                        worldInfoIds[4] = 46;
                        (worldInfoTextIds = new int[5])[0] = 41;
                        worldInfoTextIds[1] = 41;
                        worldInfoTextIds[2] = 43;
                        worldInfoTextIds[3] = 45;
                        worldInfoTextIds[4] = 47;
                        showWorldInfo = false;
                        // Both start at selectedWorld, so the first frame sees no move.
                        previousWorld = currentWorld = selectedWorld;
                        selection = -1;
                        worldIntroTimer = 2000;
                        // Stars across all worlds, shown by the total counter.
                        totalStars = WorldMap.sumStars();
                        (cursorRenderer = new Renderer(sprites[60], 0, 0)).setAnimation(-1, 1);
                        cursorSlot = -1;
                        // starTarget is the requirement of the highest unlocked world.
                        starTarget = WorldMap.getRequiredStars(newestWorld = WorldMap.lastUnlockedWorld());
                        // A fresh unlock of a world past 0 starts phase 1, counting from the
                        // previous world's requirement with no world selected.
                        if (newWorldUnlocked) {
                            newWorldUnlocked = false;
                            if (newestWorld - 1 >= 0) {
                                currentWorld = -1;
                                previousWorld = -1;
                                starCounter = WorldMap.getRequiredStars(newestWorld - 1);
                                starCountTimer = 0;
                                starCountPhase = 0;
                                worldMapPhase = 1;
                            }
                        } else {
                            worldMapPhase = 0;
                        }
                        try {
                            // Sound 4 is restarted only if another sound is playing; otherwise it
                            // is simply requested.
                            if (GameSaveManager.isSoundPlaying() && (currentSound & 0xff) != 4) {
                                GameScreen.stopSound();
                            }
                            playSound(4, 1);
                        } catch (Exception e) {}
                        worldMapRedraw = 1;
                        return;
                    }
                    if (step == 1) {
                        // Requests sound 4 again when music is on and nothing is playing.
                        if (musicEnabled && !GameSaveManager.isSoundPlaying()) {
                            playSound(4, 1);
                        }
                        action = -1;
                        int key = -1;
                        if (!LevelScreen.isFrameHeld()) {
                            key = getPressedKey();
                        }
                        // Each direction pair maps every world to a fixed neighbour, but only in
                        // phase 0; from world 0, key 1/8 goes to 3, 2/14 to 4, 3/10 to 4 and 4/12
                        // to 1. Any move closes the info panel.
                        switch (key) {
                            case 1:
                            case 8:
                                showWorldInfo = false;
                                if (worldMapPhase == 0) {
                                    switch (currentWorld) {
                                        case 0:
                                            currentWorld = 3;
                                            break;
                                        case 1:
                                            currentWorld = 2;
                                            break;
                                        case 2:
                                            currentWorld = 1;
                                            break;
                                        case 3:
                                            currentWorld = 4;
                                            break;
                                        case 4:
                                            currentWorld = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 2:
                            case 14:
                                showWorldInfo = false;
                                if (worldMapPhase == 0) {
                                    switch (currentWorld) {
                                        case 0:
                                            currentWorld = 4;
                                            break;
                                        case 1:
                                            currentWorld = 2;
                                            break;
                                        case 2:
                                            currentWorld = 1;
                                            break;
                                        case 3:
                                            currentWorld = 0;
                                            break;
                                        case 4:
                                            currentWorld = 3;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 3:
                            case 10:
                                showWorldInfo = false;
                                if (worldMapPhase == 0) {
                                    switch (currentWorld) {
                                        case 0:
                                            currentWorld = 4;
                                            break;
                                        case 1:
                                            currentWorld = 0;
                                            break;
                                        case 2:
                                            currentWorld = 3;
                                            break;
                                        case 3:
                                            currentWorld = 4;
                                            break;
                                        case 4:
                                            currentWorld = 3;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 4:
                            case 12:
                                showWorldInfo = false;
                                if (worldMapPhase == 0) {
                                    switch (currentWorld) {
                                        case 0:
                                            currentWorld = 1;
                                            break;
                                        case 1:
                                            currentWorld = 2;
                                            break;
                                        case 2:
                                            currentWorld = 1;
                                            break;
                                        case 3:
                                            currentWorld = 2;
                                            break;
                                        case 4:
                                            currentWorld = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            // Confirm in phase 0 accepts a world up to lastUnlockedWorld; a later
                            // world opens its info panel, playing sound 16 only when the panel was
                            // closed. In phase 2, confirm turns the page, except with key 18.
                            case 5:
                            case 11:
                            case 18:
                                if (worldMapPhase == 0) {
                                    if (currentWorld <= WorldMap.lastUnlockedWorld()) {
                                        action = 2;
                                        break;
                                    }
                                    if (!showWorldInfo) {
                                        playSound(16, 1);
                                    }
                                    showWorldInfo = true;
                                    break;
                                }
                                if (worldMapPhase == 2 && key != 18) {
                                    action = 2;
                                }
                                break;
                            // Back in phase 0 closes an open info panel, otherwise it picks
                            // selection 0, which quits to the main menu after the lock. In phase 2
                            // it picks 56, which returns to browsing.
                            case 19:
                                if (worldMapPhase == 0) {
                                    if (showWorldInfo) {
                                        selection = 56;
                                        showWorldInfo = false;
                                        break;
                                    }
                                    if (!showWorldInfo) {
                                        selection = 0;
                                    }
                                    break;
                                }
                                if (worldMapPhase == 2) {
                                    selection = 56;
                                    showWorldInfo = false;
                                }
                                break;
                            default:
                                break;
                        }
                        if (previousWorld != currentWorld) {
                            previousWorld = currentWorld;
                        }
                        CellState.updateAnimations(5);
                        switch (worldMapPhase) {
                            case 0:
                                WorldMap.updateLockAnimation();
                                if (!LevelScreen.isFrameHeld()) {
                                    // A quit starts the lock and plays sound 9; the switch to the
                                    // main menu waits for the lock to expire.
                                    if (selection == 0) {
                                        LevelScreen.setFrameLock();
                                        playSound(9, 1);
                                        showWorldInfo = false;
                                        break;
                                    }
                                    // A confirm acts at once, without the lock. A world whose
                                    // intro was seen opens its level list (state 8) and saves; an
                                    // unseen one opens its intro (phase 2); a locked one plays the
                                    // lock animation.
                                    if (action == 2) {
                                        if (currentWorld != -1) {
                                            if (WorldMap.isUnlocked(currentWorld)) {
                                                if (WorldMap.isUnlocked(currentWorld) && previousWorld == currentWorld) {
                                                    // The intro flag is read only within the array's
                                                    // bounds; anything outside counts as unseen.
                                                    if (worldIntroSeen != null && currentWorld < worldIntroSeen.length
                                                            && worldIntroSeen[currentWorld]) {
                                                        saveRequested = true;
                                                        selectedWorld = currentWorld;
                                                        cursorIndex = 0;
                                                        selectedIndex = 0;
                                                        GameFlow.switchScreen(8, false, false);
                                                    } else {
                                                        LevelLoader.restoreWholeCell(5, 58);
                                                        worldMapPhase = 2;
                                                    }
                                                }
                                                showWorldInfo = false;
                                            } else {
                                                cursorSlot = currentWorld;
                                                cursorRenderer.setAnimation(1, 1);
                                                Renderer renderer = cursorRenderer;
                                                // Locks sit at elements 47 + world, and the lock
                                                // renderer is moved onto that one.
                                                short lockX = layoutCells[5][48 + currentWorld - 1][2];
                                                short lockY = layoutCells[5][48 + currentWorld - 1][3];
                                                renderer.x = lockX;
                                                renderer.y = lockY;
                                            }
                                        }
                                        previousWorld = currentWorld;
                                        playSound(9, 1);
                                    }
                                    break;
                                }
                                // After a quit's lock expires, the main menu opens and the sound
                                // stops.
                                LevelScreen.tickFrameLock();
                                if (LevelScreen.isFrameLockExpired()) {
                                    if (selection == 0) {
                                        GameFlow.switchScreen(5, false, false);
                                        GameScreen.stopSound();
                                    }
                                    selection = -1;
                                }
                                break;
                            case 1:
                                // Phase 1: starCounter climbs one star per 150 ms; for example,
                                // from 10 to 15 takes five 150 ms steps. On reaching the target,
                                // the new world's lock rectangle and centre are stored and a 450
                                // ms pause starts.
                                if (starCountPhase == 0) {
                                    starCountTimer += deltaTime;
                                    while (starCountTimer > 150) {
                                        if (starCounter < starTarget) {
                                            starCounter++;
                                            starCountTimer -= 150;
                                            continue;
                                        }
                                        starCounter = starTarget;
                                        int elementIndex = 48 + newestWorld - 1;
                                        short[] element = layoutCells[5][elementIndex];
                                        highlightRect[0] = element[2];
                                        highlightRect[1] = element[3];
                                        highlightRect[2] = highlightRect[0];
                                        highlightRect[3] = highlightRect[1];
                                        LevelLoader.getCellRect(highlightRect, 5, elementIndex);
                                        // Centre = (left + right) / 2, since + binds before >>.
                                        highlightCenter[0] = highlightRect[0] + highlightRect[2] >> 1;
                                        highlightCenter[1] = highlightRect[1] + highlightRect[3] >> 1;
                                        starCountPhase = 1;
                                        starCountTimer = 450;
                                        break;
                                    }
                                    break;
                                }
                                // After the pause, the new world becomes selected and is saved,
                                // and browsing resumes.
                                if (starCountPhase == 1 && (starCountTimer -= deltaTime) <= 0) {
                                    selectedWorld = newestWorld;
                                    previousWorld = currentWorld = newestWorld;
                                    saveRequested = true;
                                    worldMapPhase = 0;
                                }
                                break;
                            case 2:
                                WorldMap.updateLockAnimation();
                                if (!LevelScreen.isFrameHeld()) {
                                    if (selection != 56 && action != 2) {
                                        break;
                                    }
                                    // Confirm turns the page kept in element 58 field 17, treating
                                    // a negative page as 0. On the last page the counter stays put
                                    // and selection 55 leaves for the level list after the lock;
                                    // world 1 has 2 pages, so the first confirm shows page 2 and
                                    // the second picks 55.
                                    if (action == 2) {
                                        short[] element;
                                        if ((element = layoutCells[5][58])[17] < 0) {
                                            element[17] = 0;
                                        }
                                        byte pages = 0;
                                        // pages is the count for currentWorld; a world outside 0-4
                                        // gets 0 and turns no pages.
                                        for (int world = 0; world <= 4; world++) {
                                            if (currentWorld == world) {
                                                pages = worldIntroPages[world];
                                            }
                                        }
                                        if (pages > 0) {
                                            element[17]++;
                                            if (element[17] >= pages) {
                                                selection = 55;
                                                element[17]--;
                                            }
                                        }
                                        if (selection == 55) {
                                            LevelScreen.setFrameLock();
                                        }
                                        worldInfoRedraw = 1;
                                    } else {
                                        // Back (56) also waits for the lock to expire before
                                        // returning to phase 0.
                                        LevelScreen.setFrameLock();
                                    }
                                    playSound(9, 1);
                                    break;
                                }
                                LevelScreen.tickFrameLock();
                                if (LevelScreen.isFrameLockExpired()) {
                                    if (selection == 56) {
                                        worldMapPhase = 0;
                                        worldMapRedraw = 1;
                                    }
                                    // Leaving the intro marks it as seen and saves, so later
                                    // visits skip it.
                                    if (selection == 55) {
                                        selectedWorld = currentWorld;
                                        cursorIndex = 0;
                                        selectedIndex = 0;
                                        GameFlow.switchScreen(8, false, false);
                                        worldIntroSeen[currentWorld] = true;
                                        saveRequested = true;
                                    }
                                    selection = -1;
                                }
                                break;
                            case 3:
                                // Phase 3 ends after worldIntroTimer's 2000 ms, restarting sound 4
                                // and redrawing the map.
                                if ((worldIntroTimer -= deltaTime) <= 0) {
                                    worldIntroTimer = 2000;
                                    worldMapPhase = 0;
                                    GameScreen.stopSound();
                                    playSound(4, 1);
                                    worldMapRedraw = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        // Progress changes from any phase are saved once, at the end of the
                        // update.
                        if (saveRequested) {
                            saveRequested = false;
                            LevelLoader.saveRecord(0);
                            return;
                        }
                    } else {
                        if (step == 2) {
                            // A full redraw starts by clearing the screen inside the locked
                            // buffer.
                            if (worldMapRedraw == 1) {
                                GameHelper.lockBuffer();
                                drawGraphics.setColor(-15529395);
                                fillRect(drawGraphics, 0, 0, GameConstants.WIDTH, GameConstants.HEIGHT);
                            }
                            if (worldMapPhase == 3) {
                                if (worldMapRedraw == 1) {
                                    GameHelper.unlockBuffer();
                                    worldMapRedraw = 0;
                                }
                                GameHelper.restoreBuffer();
                                // Phase 3 sets the scale parameter from 220 at 2000 ms down toward
                                // 20 near 500 ms, as 20 + (timer - 500) * 200 / 1500. In the last
                                // 1000 ms it also covers the screen with black whose alpha is
                                // (1000 - timer) * 255 / 1000, which is 127 at 500 ms.
                                int scale = 20;
                                if (worldIntroTimer > 500) {
                                    scale = 20 + (worldIntroTimer - 500) * 200 / 1500;
                                    enableEffect(13);
                                    fxParams[13][1] = scale;
                                    disableScaling();
                                }
                                if (worldIntroTimer <= 1000) {
                                    enableEffect(13);
                                    fxParams[13][1] = scale;
                                    disableScaling();
                                    setFillColor((1000 - worldIntroTimer) * 255 / 1000 << 24);
                                    fillTranslucentRect(drawGraphics, 0, 0, GameConstants.WIDTH, GameConstants.HEIGHT);
                                }
                                return;
                            }
                            if (worldMapRedraw == 1) {
                                GameHelper.unlockBuffer();
                                worldMapRedraw = 0;
                            }
                            GameHelper.restoreBuffer();
                            if (worldMapPhase != 2) {
                                WorldMap.drawBackground(drawGraphics);
                                WorldMap.drawWorldIcons(GameScreen.drawGraphics);
                            }
                            // Panel of the highlighted world: its name, and its stars out of 15
                            // (five slots of three).
                            if (worldMapPhase != 2 && currentWorld >= 0 && currentWorld < 5) {
                                CellState.showCell(5, 20 + currentWorld);
                                drawText(drawGraphics, PauseMenu.getWorldName(currentWorld), 5, 25 + currentWorld);
                                int world = currentWorld;
                                int stars = 0;
                                // Sums the world's five slots.
                                for (int i = 0; i < 5; i++) {
                                    stars += levelStars[world][i];
                                }
                                int worldStars = stars;
                                textBuffer.delete(0, textBuffer.length());
                                textBuffer.append(worldStars);
                                textBuffer.append(" / ");
                                textBuffer.append(15);
                                drawText(drawGraphics, textBuffer.toString(), 5, 30 + currentWorld);
                                CellState.showCell(5, 35 + currentWorld);
                                CellState.showCell(5, 95 + currentWorld);
                                // Info panel for a world past the unlocked range: XXX becomes the
                                // world's name string and YYY the stars it needs, read from
                                // element [5][64] field 5 + 2w, as WorldMap.getRequiredStars reads
                                // it.
                                if (currentWorld >= 0 && showWorldInfo) {
                                    CellState.showCell(5, worldInfoIds[currentWorld]);
                                    Graphics savedGraphics = drawGraphics;
                                    int infoWorld = currentWorld;
                                    // The info text id comes from the default field 11 of the
                                    // world's text element.
                                    String info = getText(LevelLoader.getDefaultCellField(5, worldInfoTextIds[infoWorld], 11));
                                    int nameId = 0;
                                    switch (infoWorld) {
                                        case 0:
                                            nameId = 1074;
                                            break;
                                        case 1:
                                            nameId = 1075;
                                            break;
                                        case 2:
                                            nameId = 1076;
                                            break;
                                        case 3:
                                            nameId = 1078;
                                            break;
                                        case 4:
                                            nameId = 1080;
                                            break;
                                        default:
                                            break;
                                    }
                                    String name;
                                    if ((name = GameLoop.getString(nameId, 1)) != null) {
                                        info = replaceToken(info, "XXX", name);
                                    }
                                    int starWorld = currentWorld;
                                    short required = 0;
                                    if (starWorld >= 0 && starWorld < 5) {
                                        required = layoutCells[5][64][5 + (starWorld << 1)];
                                    }
                                    short requiredStars = required;
                                    String placeholder = "YYY";
                                    String source = info;
                                    int indexOf = info.indexOf(placeholder);
                                    textBuffer.delete(0, textBuffer.length());
                                    textBuffer.append(source);
                                    if (indexOf >= 0) {
                                        textBuffer.delete(indexOf, indexOf + 3);
                                        textBuffer.insert(indexOf, requiredStars);
                                    }
                                    drawText(savedGraphics, textBuffer.toString(), 5, worldInfoTextIds[currentWorld]);
                                }
                            }
                            CellState.showCell(5, 61);
                            CellState.showCell(5, 62);
                            // Total stars of all worlds, shown out of 75.
                            textBuffer.delete(0, textBuffer.length());
                            textBuffer.append(totalStars);
                            textBuffer.append(" / ");
                            textBuffer.append(75);
                            drawText(drawGraphics, textBuffer.toString(), 5, 63);
                            // Phase 2: the intro panel with the world name and the intro text is
                            // drawn once into the buffer. Each frame then adds the back button,
                            // element 57's label centred in its box, and element 60.
                            if (worldMapPhase == 2) {
                                if (worldInfoRedraw == 1) {
                                    GameHelper.lockBuffer();
                                    WorldMap.drawBackground(drawGraphics);
                                    WorldMap.drawWorldIcons(GameScreen.drawGraphics);
                                    CellState.showCell(5, 52);
                                    CellState.showCell(5, 54);
                                    drawText(drawGraphics, PauseMenu.getWorldName(currentWorld), 5, 59);
                                    Graphics savedGraphics = drawGraphics;
                                    int introId = 0;
                                    switch (currentWorld) {
                                        case 0:
                                            introId = 1033;
                                            break;
                                        case 1:
                                            introId = 1034;
                                            break;
                                        case 2:
                                            introId = 1035;
                                            break;
                                        case 3:
                                            introId = 1038;
                                            break;
                                        case 4:
                                            introId = 1040;
                                            break;
                                        default:
                                            break;
                                    }
                                    drawText(savedGraphics, GameLoop.getString(introId, 1), 5, 58);
                                    GameHelper.unlockBuffer();
                                    worldInfoRedraw = 0;
                                }
                                // The back button is highlighted while it is selected.
                                drawElement(drawGraphics, 5, 56, selection == 56);
                                short[] element = layoutCells[5][57];
                                String label = null;
                                if (element[11] >= 0) {
                                    // Text ids hold a table number in id / 1024 and an entry in id
                                    // % 1024.
                                    label = GameLoop.getString(element[11] % 1024, element[11] / 1024);
                                }
                                if (label != null) {
                                    (currentFont = mainFont).resetTextState();
                                    currentFont.drawString(drawGraphics, label, element[2] + element[5] / 2, element[3] + element[6] / 2, 3);
                                }
                                CellState.showCell(5, 60);
                                return;
                            }
                            // Outside phase 2 the intro is marked for redraw, so it is repainted
                            // when it opens again.
                            worldInfoRedraw = 1;
                            if (selection == 56) {
                                drawElement(drawGraphics, 5, 56, LevelScreen.isHighlighted(selection == 56));
                                selection = -1;
                            } else {
                                if (selection == 0) {
                                    // A selected quit sets quitConfirmShown.
                                    quitConfirmShown = true;
                                }
                                if (worldMapPhase != 1) {
                                    drawElement(drawGraphics, 5, 0, LevelScreen.isHighlighted(selection == 0));
                                }
                            }
                            if (!showWorldInfo && worldMapPhase != 1) {
                                GameRender.drawSoftKeyIcons();
                            }
                            return;
                        }
                        // Teardown drops the world map's element tables and lock renderer.
                        if (step == 3) {
                            worldIconCells = null;
                            cursorRenderer = null;
                            worldInfoIds = null;
                            worldInfoTextIds = null;
                        }
                    }
                    return;
                }
            case 8:
                WorldMap.handleState(step);
                return;
            case 9:
                GameLoop.handleState(step);
                return;
            case 10:
                MiniGame.handleState(step);
                return;
            case 11:
                Puzzle.handleState(step);
                return;
            case 14:
                GameHelper.handleCredits(step);
                return;
            default:
                break;
        }
    }

    /**
     * Marks the loop as suspended. run then only sleeps 1 ms per pass, and paint draws nothing
     * until resume.
     */
    public static void suspend() {
        if (!suspended) {
            suspended = true;
        }
        soundQueuedThisFrame = false;
    }

    /**
     * Coming back from a suspend resets every frame clock to now, so the first deltaTime is small;
     * it also retakes the display, asks for a full repaint and drops keys pressed meanwhile.
     * fullRedraw and GameFlow.onResume follow on every call.
     */
    public final void resume() {
        if (suspended) {
            long currentTimeMillis;
            frameTime = currentTimeMillis = System.currentTimeMillis();
            previousTime = currentTimeMillis;
            lastFrameTime = currentTimeMillis;
            suspended = false;
            showFullScreen();
            needsFullRepaint = true;
            clearKeys();
        }
        fullRedraw = 1;
        soundQueuedThisFrame = false;
        GameFlow.onResume();
    }

    /**
     * About-page update using the lock pattern: keys go to GameHelper.handleAboutKey, and when
     * selection is 105 the lock starts; once it expires, GameLoop enters mode 3.
     */
    public static void updateAboutPage() {
        int key = getPressedKey();
        action = -1;
        GameHelper.handleAboutKey(key);
        if (!LevelScreen.isFrameHeld()) {
            if (selection == 105) {
                LevelScreen.setFrameLock();
                playSound(9, 1);
                return;
            }
        } else {
            LevelScreen.tickFrameLock();
            if (LevelScreen.isFrameLockExpired()) {
                LevelScreen.clearFrameLock();
                if (selection == 105) {
                    dialogRedraw = 0;
                    GameLoop.enterMode(3);
                }
                selection = -1;
            }
        }
    }

    /**
     * Adds a touch rectangle. It is dropped without notice when the arrays are not allocated or
     * all zoneIds.length slots are used.
     */
    public static void addTouchZone(int id, int x, int y, int width, int height) {
        if (zoneX != null && zoneCount < zoneIds.length) {
            zoneX[zoneCount] = x;
            zoneY[zoneCount] = y;
            zoneWidth[zoneCount] = width;
            zoneHeight[zoneCount] = height;
            zoneIds[zoneCount] = id;
            zoneCount++;
            return;
        }
    }

    /**
     * Text ids carry a table number above 1024; for example, 2051 asks GameLoop.getString for
     * entry 3 of table 2. Any failure returns null.
     */
    public static String getText(int textId) {
        try {
            return GameLoop.getString(textId % 1024, textId / 1024);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces the first "YYY" with value; with no match, a copy of text comes back. The result is
     * built in the shared textBuffer.
     */
    static String replacePlaceholder(String text, String value) {
        int indexOf = text.indexOf("YYY");
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(text);
        if (indexOf < 0) {
            return textBuffer.toString();
        }
        textBuffer.delete(indexOf, indexOf + 3);
        textBuffer.insert(indexOf, value);
        return textBuffer.toString();
    }

    /**
     * Replaces the first occurrence of token by deleting three characters at the match, so tokens
     * are three characters long, as "XXX" and "YYY" are.
     */
    static String replaceToken(String text, String token, String value) {
        int indexOf = text.indexOf(token);
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(text);
        if (indexOf >= 0) {
            textBuffer.delete(indexOf, indexOf + 3);
            textBuffer.insert(indexOf, value);
        }
        return textBuffer.toString();
    }

    /**
     * Records the press point. The start point for drag distance tests is kept only when
     * LevelLoader.isInBounds accepts it.
     */
    public final void pointerPressed(int x, int y) {
        pointerActive = true;
        pointerX = x;
        pointerY = y;
        // the mini-game's tap: the point GameLogic.handleTouch hits, as a keypad key gives it
        cursorX = x;
        cursorY = y;
        pointerHeld = true;
        if (LevelLoader.isInBounds(x, y)) {
            pointerStartX = pointerX;
            pointerStartY = pointerY;
        }
    }

    /**
     * In state 6, drags are handed to Platform.onDrag. Inside the bounds, a squared distance of 25
     * or less (5 pixels) from the press point returns early.
     */
    public final void pointerDragged(int x, int y) {
        pointerActive = true;
        if (state == 6) {
            Platform.onDrag();
        }
        pointerX = x;
        pointerY = y;
        if (LevelLoader.isInBounds(x, y)) {
            int deltaX = pointerX - pointerStartX;
            int deltaY = pointerY - pointerStartY;
            if (deltaX * deltaX + deltaY * deltaY <= 25) {
                return;
            }
        }
    }

    public final void pointerReleased(int x, int y) {
        pointerActive = true;
        pointerX = x;
        pointerY = y;
    }

    /**
     * Overloads that fill in no highlight and a zero offset for the full drawElement.
     */
    public static void drawElement(Graphics graphics, int group, int index) {
        drawElement(graphics, group, index, false, 0, 0);
    }

    public static void drawElement(Graphics graphics, int group, int index, boolean highlighted) {
        drawElement(graphics, group, index, highlighted, 0, 0);
    }

    public static void drawElement(Graphics graphics, int group, int index, int offsetX, int offsetY) {
        drawElement(graphics, group, index, false, offsetX, offsetY);
    }

    /**
     * Draws a layout image element at its stored position plus the offset. It is skipped when
     * hidden by its required level or when its sprite is not loaded. A highlighted element with
     * field 8 set draws that frame as a plain frame instead of the animation. The palette in field
     * 9 is applied and then restored, and field 15 counts draws up to 5000.
     */
    public static void drawElement(Graphics graphics, int group, int index, boolean highlighted, int offsetX, int offsetY) {
        short[] element;
        short spriteIndex = (element = layoutCells[group][index])[5];
        short animation = element[6];
        short frame = element[7];
        short palette = element[9];
        short requiredLevel;
        if ((requiredLevel = element[11]) > 0 && requiredLevel >= visibilityLevel) {
            return;
        }
        SpriteSheet sprite;
        if (spriteIndex == 66) {
            sprite = systemSprites[2];
        } else {
            sprite = sprites[spriteIndex];
        }
        if (sprite == null) {
            return;
        }
        if (highlighted && element[8] >= 0) {
            frame = element[8];
        }
        int savedPalette = sprite.getPalette();
        if (palette >= 0) {
            sprite.setPalette(palette);
        }
        if (animation >= 0 && !highlighted) {
            sprite.drawAnimationFrame(graphics, animation, frame, element[2] + offsetX, element[3] + offsetY, 0, 0, 0);
        } else {
            sprite.drawFrame(graphics, frame, element[2] + offsetX, element[3] + offsetY, 0, 0, 0);
        }
        sprite.setPalette(savedPalette);
        element[15]++;
        if (element[15] > 5000) {
            element[15] = 5000;
        }
    }

    public static void drawDefaultText(Graphics graphics) {
        drawText(graphics, null, 17, 24, 0, 0);
    }

    public static void drawText(Graphics graphics, String text, int group, int index) {
        drawText(graphics, text, group, index, 0, 0);
    }

    /**
     * Draws a layout text element. Field 13 must be 1 and the required level in field 12 must
     * allow it. A null or empty text falls back to the string id in field 11 before drawTextBox
     * lays it out.
     */
    public static void drawText(Graphics graphics, String text, int group, int index, int offsetX, int offsetY) {
        short[] element;
        if ((element = layoutCells[group][index])[13] != 1) {
            return;
        }
        short requiredLevel;
        if ((requiredLevel = element[12]) > 0 && requiredLevel >= visibilityLevel) {
            return;
        }
        if ((text == null || text.length() == 0) && element[11] >= 0) {
            text = GameLoop.getString(element[11] % 1024, element[11] / 1024);
        }
        drawTextBox(graphics, text, element[2] + offsetX, element[3] + offsetY, element[5], element[6], element[9], element[7], element[10], group, index);
    }

    /**
     * Lays text into a box. align 0-8 is a 3x3 grid: 0-2 left, 3-5 centre and 6-8 right columns,
     * with value mod 3 giving top, middle or bottom; for example, 4 anchors at the box centre.
     * mode 2 wraps, 5 pages, 3 scrolls one line sideways, 4 scrolls vertically, and any other
     * value draws one line.
     */
    public static void drawTextBox(Graphics graphics, String text, int x, int y, int width, int height, int align, int fontType,
            int mode, int group, int index) {
        short[] element = layoutCells[group][index];
        if (text == null) {
            return;
        }
        int layoutAlign = align;
        int anchorX = 0;
        int anchorY = 0;
        // Vertical part: Graphics TOP (16), VCENTER (2) or BOTTOM (32), anchored at the top,
        // middle or bottom of the box.
        switch (align) {
            case 0:
            case 3:
            case 6:
                align = 16;
                anchorY = y;
                break;
            case 1:
            case 4:
            case 7:
                align = 2;
                anchorY = y + (height >> 1);
                break;
            case 2:
            case 5:
            case 8:
                align = 32;
                anchorY = y + height;
                break;
            default:
                break;
        }
        // Horizontal part, ORed in: LEFT (4), HCENTER (1) or RIGHT (8).
        switch (layoutAlign) {
            case 0:
            case 1:
            case 2:
                align |= 4;
                anchorX = x;
                break;
            case 3:
            case 4:
            case 5:
                align |= 1;
                anchorX = x + (width >> 1);
                break;
            case 6:
            case 7:
            case 8:
                align |= 8;
                anchorX = x + width;
                break;
            default:
                break;
        }
        // Font type 1 uses the secondary font and any other value the main one.
        if (fontType == 1) {
            currentFont = secondaryFont;
        } else {
            currentFont = mainFont;
        }
        currentFont.resetTextState();
        if (mode == 2) {
            short[] lines = currentFont.wrapText(text, width, false);
            currentFont.drawWrappedText(graphics, text, lines, anchorX, anchorY, 0, -1, align, -1, false);
        } else if (mode == 5) {
            // paged text: element[17] holds the current page
            short page;
            if ((page = element[17]) < 0) {
                page = 0;
            }
            short[] lines = currentFont.wrapText(text, width, false);
            int lineHeight = currentFont.getLineHeight() + currentFont.getLineSpacing();
            short lineCount = lines[0];
            int linesPerPage;
            if ((linesPerPage = height / lineHeight) <= 0) {
                linesPerPage = 1;
            }
            int pageCount = (lineCount + linesPerPage - 1) / linesPerPage;
            int firstLine;
            if ((firstLine = page * linesPerPage) >= 0 && firstLine < pageCount * linesPerPage) {
                currentFont.drawWrappedText(graphics, text, lines, anchorX, anchorY, firstLine, linesPerPage, align, -1, false);
            }
        } else if (mode == 3) {
            // horizontally scrolling single line
            setClip(drawGraphics, x, y, width, height);
            // Width is the sum of the character widths.
            int measuredWidth;
            if (text == null) {
                measuredWidth = 0;
            } else {
                int sum = 0;
                for (int i = 0; i < text.length(); i++) {
                    sum += currentFont.getCharWidth(text.charAt(i));
                }
                measuredWidth = sum;
            }
            int textWidth = measuredWidth;
            if (measuredWidth <= width) {
                currentFont.drawString(graphics, text, anchorX, anchorY, align);
            } else {
                // Text wider than the box loops with a gap of a quarter box: it is drawn at
                // -scroll and again one loop later, so the wrap is seamless. For example,
                // 300-pixel text in a 200-pixel box loops every 350 pixels, and the second copy
                // appears once scroll reaches 150.
                int loopWidth = textWidth + (width >> 2);
                short scroll = element[16];
                short speed = element[15];
                int pause = element[14];
                if (speed < 0) {
                    speed = 0;
                }
                if (pause < 0) {
                    pause = 0;
                }
                currentFont.drawString(graphics, text, anchorX - scroll, anchorY, align);
                if (scroll < loopWidth && scroll + width >= loopWidth) {
                    currentFont.drawString(graphics, text, anchorX + loopWidth - scroll, anchorY, align);
                }
                // Each draw first uses up the pause in field 14, then advances field 16 by the
                // speed in field 15. After a whole loop the offset returns to its default and the
                // pause is restored.
                if (pause <= 0) {
                    int newScroll = scroll + speed;
                    int startScroll = LevelLoader.getDefaultCellField(group, index, 16);
                    if (newScroll - startScroll >= loopWidth) {
                        newScroll = startScroll;
                        LevelLoader.restoreCell(group, index, 14);
                    }
                    LevelLoader.setCell(group, index, 16, newScroll);
                } else {
                    pause--;
                    LevelLoader.setCell(group, index, 14, pause);
                }
            }
            // Restores a full-screen clip on drawGraphics.
            int fullWidth = screenWidth;
            int fullHeight = screenHeight;
            setClip(drawGraphics, 0, 0, fullWidth, fullHeight);
        } else if (mode == 4) {
            // vertically scrolling text block
            int pause = element[14];
            short speed = element[15];
            short[] lines = currentFont.wrapText(text, width, false);
            int lineHeight = currentFont.getLineHeight() + currentFont.getLineSpacing();
            // The vertical scroll loops over the text height plus half the box. Text that fits
            // does not move and sets the shared offset to 0.
            int loopHeight = lines[0] * lineHeight + (height >> 1);
            setClip(drawGraphics, x, y, width, height);
            boolean scrolling = true;
            if (lines[0] * lineHeight <= height) {
                scrolling = false;
                scrollTextOffset = 0;
            }
            currentFont.drawWrappedText(graphics, text, lines, anchorX, anchorY - scrollTextOffset, 0, -1, align, -1, false);
            if (lines[0] * lineHeight > height && scrollTextOffset < loopHeight && scrollTextOffset + height >= loopHeight) {
                currentFont.drawWrappedText(graphics, text, lines, anchorX, anchorY + loopHeight - scrollTextOffset, 0, -1, align, -1, false);
            }
            // On main menu page 5 and ending page 1, the pause is ignored and the scroll moves one
            // pixel per draw for a nonzero speed, or speed + 1 while action is 4.
            if (state == 5 && menuType == 5 || state == 14 && endingPage == 1) {
                int startScroll = LevelLoader.getDefaultCellField(group, index, 16);
                int step = element[15] / element[15];
                if (action == 4) {
                    step = element[15] + 1;
                }
                if (scrolling) {
                    scrollTextOffset += step;
                }
                if (scrollTextOffset - startScroll >= loopHeight) {
                    scrollTextOffset = startScroll;
                    LevelLoader.restoreCell(group, index, 14);
                }
                LevelLoader.setCell(group, index, 16, scrollTextOffset);
            } else if (pause <= 0) {
                if (scrolling) {
                    scrollTextOffset += speed;
                }
                int startScroll = LevelLoader.getDefaultCellField(group, index, 16);
                if (scrollTextOffset - startScroll >= loopHeight) {
                    scrollTextOffset = startScroll;
                    LevelLoader.restoreCell(group, index, 14);
                }
                LevelLoader.setCell(group, index, 16, scrollTextOffset);
            } else {
                if (scrolling) {
                    pause--;
                }
                LevelLoader.setCell(group, index, 14, pause);
            }
            int fullWidth = screenWidth;
            int fullHeight = screenHeight;
            setClip(drawGraphics, 0, 0, fullWidth, fullHeight);
        } else {
            currentFont.drawString(graphics, text, anchorX, anchorY, align);
        }
        // Field 20 counts text draws, capped at 5000.
        element[20]++;
        if (element[20] > 5000) {
            element[20] = 5000;
        }
    }

    /**
     * Advances an element's frame, only for elements with field 0 equal to 1 and an animation.
     * Field 10 accumulates milliseconds, and once it reaches the frame's duration times 62 the
     * frame moves on, wrapping; duration 2 switches after 124 ms. The timer restarts at 0,
     * dropping any excess.
     */
    public static void updateElementAnimation(int group, int index) {
        if (index >= layoutCells[group].length) {
            return;
        }
        short[] element;
        if ((element = layoutCells[group][index])[0] == 1) {
            short animation = element[6];
            short frame = element[7];
            if (animation >= 0) {
                short spriteIndex = element[5];
                SpriteSheet sprite;
                if ((sprite = sprites[spriteIndex]) == null) {
                    return;
                }
                int timer = element[10] + deltaTime;
                int frameCount = sprite.getFrameCount(animation);
                if (timer >= sprite.getFrameDuration(animation, frame) * FRAME_DURATION) {
                    timer = 0;
                    element[7] = (short) ((frame + 1) % frameCount);
                }
                element[10] = (short) timer;
            }
        }
    }

    /**
     * Creates the canvas in full-screen mode; runState -1 and painting true keep run and paint
     * idle until start. keyMap and gameActionMap translate device codes to key indices, boot state
     * 0 is queued for setup, and an app property equal to "1" enables cheat input.
     */
    public GameScreen(Object midletObject, Object displayObject) {
        super();
        runState = -1;
        painting = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        showFullScreen();
        gameActionMap = new Hashtable<>();
        (keyMap = new Hashtable<>()).put(new Integer(48), new Integer(6));
        keyMap.put(new Integer(49), new Integer(7));
        keyMap.put(new Integer(50), new Integer(1));
        keyMap.put(new Integer(51), new Integer(9));
        keyMap.put(new Integer(52), new Integer(3));
        keyMap.put(new Integer(53), new Integer(5));
        keyMap.put(new Integer(54), new Integer(4));
        keyMap.put(new Integer(55), new Integer(13));
        keyMap.put(new Integer(56), new Integer(2));
        keyMap.put(new Integer(57), new Integer(15));
        keyMap.put(new Integer(35), new Integer(17));
        keyMap.put(new Integer(42), new Integer(16));
        keyMap.put(new Integer(-21), new Integer(18));
        keyMap.put(new Integer(-22), new Integer(19));
        keyMap.put(new Integer(-8), new Integer(24));
        gameActionMap.put(new Integer(-5), new Integer(5));
        gameActionMap.put(new Integer(-1), new Integer(1));
        gameActionMap.put(new Integer(-2), new Integer(2));
        gameActionMap.put(new Integer(-3), new Integer(3));
        gameActionMap.put(new Integer(-4), new Integer(4));
        previousTime = System.currentTimeMillis();
        lastFrameTime = previousTime;
        state = 0;
        previousState = -1;
        nextState = -1;
        stateChangePending = false;
        stateInitPending = true;
        loadTarget = -1;
        String appProperty;
        if ((appProperty = ((MIDlet) GloftWWNW.midlet).getAppProperty("HAS-CHEATS")) != null) {
            cheatsEnabled = appProperty.equals("1");
        }
    }

    /**
     * Every 3000 ms of accumulated frame time it calls LevelScreen.setScreen(0) and restarts.
     */
    public static void updateIdleTimer() {
        if ((idleTimer -= deltaTime) < 0) {
            idleTimer = 3000;
            LevelScreen.setScreen(0);
        }
    }

    /**
     * Moves all items from source to destination, replacing destination's contents and emptying
     * source; does nothing when either is null.
     */
    public static void moveElements(Vector source, Vector destination) {
        if (source != null && destination != null) {
            destination.removeAllElements();
            for (int i = 0; i < source.size(); i++) {
                destination.addElement(source.elementAt(i));
            }
            source.removeAllElements();
            return;
        }
    }

    /**
     * On confirm, tests the point 15 pixels into the grid cursor plus the cursor offset against
     * each visible unit's 30x30 box from its x, y; only the first hit counts. A movable unit that
     * is neither card A nor B becomes the second swap piece when a movable first piece waits with
     * no second, setting flipTimer to 2000 and making both unselectable. Otherwise it becomes the
     * first piece and flipTimer is 0.
     */
    public static void handlePieceSelect() {
        int key;
        if ((key = getPressedKey()) == 5 || key == 11) {
            int baseX = gridCursorX;
            int baseY = gridCursorY;
            int pointX = baseX + (15 + cursorOffsetX);
            int pointY = baseY + (15 + cursorOffsetY);
            for (int i = 0; i < units.length; i++) {
                if (units[i].isVisible()) {
                    int pieceX = units[i].x;
                    int pieceY = units[i].y;
                    int relativeX = pointX - pieceX;
                    int relativeY = pointY - pieceY;
                    if (relativeX >= 0 && relativeX <= 30 && relativeY >= 0 && relativeY <= 30) {
                        int cardIndex = i;
                        if (!MiniGame.isFixedPiece(i) && cardIndex != selectedCardA && cardIndex != selectedCardB) {
                            if (!MiniGame.isFixedPiece(selectedPair[0]) && selectedPair[0] != -1) {
                                if (selectedPair[1] == -1) {
                                    flipTimer = 2000;
                                    MiniGame.selectSwapPiece(cardIndex, 1);
                                    MiniGame.updateCards();
                                    WorldInfo.takeOffBoard(units[selectedPair[0]]);
                                    WorldInfo.takeOffBoard(units[selectedPair[1]]);
                                    units[selectedPair[0]].selectable = false;
                                    units[selectedPair[1]].selectable = false;
                                    MiniGame.updateCards();
                                }
                            } else {
                                MiniGame.selectSwapPiece(cardIndex, 0);
                                flipTimer = 0;
                            }
                        }
                        playSound(18, 1);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Sets waitMode from phase windows [start, end), where a negative end never closes, and later
     * windows win. For example, [0,5000) with 1 and [3000,-1) with 2 give 2 at time 4000. Does
     * nothing when there is no table.
     */
    public static void updatePhase(int time) {
        if (phaseStarts == null) {
            return;
        }
        for (int i = 0; i < phaseCount; i++) {
            if (time >= phaseStarts[i] && (phaseEnds[i] < 0 || time < phaseEnds[i])) {
                waitMode = phaseValues[i];
            }
        }
    }

    /**
     * Raises a slot's stars, capped at 3; lower or equal values and out-of-range indices are
     * ignored. For example, 2 then 5 stores 3, and 3 then 1 keeps 3.
     */
    public static void setLevelStars(int world, int level, int stars) {
        if (world >= 0 && world < levelStars.length && level >= 0 && level < levelStars[world].length
                && stars > levelStars[world][level]) {
            levelStars[world][level] = stars > 3 ? 3 : stars;
        }
    }

    /**
     * Pause menu update using the lock pattern. On the sound page (helpMode 1), item 21 changes
     * the sound switches, button 23 and item 23 return to menuState 1, and item 2 opens menuState
     * 4 with the scroll reset. Page 2 resets difficulty for items 29 and 30.
     */
    public static void updatePauseMenu() {
        if (helpMode == 1) {
            if (!LevelScreen.isFrameHeld()) {
                if (pressAction == 2 || pressedButton == 23) {
                    // The cycle runs: sound on → music on with sound off → both off → sound on.
                    if (selectedItem == 21 && pressAction == 2) {
                        if (soundEnabled) {
                            musicEnabled = true;
                            soundEnabled = false;
                            playSound(9, 1);
                        } else if (musicEnabled) {
                            musicEnabled = false;
                        } else {
                            soundEnabled = true;
                            playSound(9, 1);
                        }
                    }
                    LevelScreen.setFrameLock();
                    return;
                }
            } else {
                LevelScreen.tickFrameLock();
                if (LevelScreen.isFrameLockExpired()) {
                    LevelScreen.clearFrameLock();
                    if (pressedButton == 23) {
                        menuState = 1;
                        Renderer.drawImage(drawGraphics, 0, 0, 0);
                        // Quick play starts the first page on item 33, the story on item 0.
                        if (quickPlay) {
                            selectedItem = 33;
                        } else {
                            selectedItem = 0;
                        }
                        pauseRedraw = 3;
                        pauseBackgroundRedraw = 3;
                        dialogRedraw = 0;
                        pressedButton = -1;
                        quitConfirmShown = false;
                        return;
                    }
                    if (selectedItem == 23) {
                        menuState = 1;
                        if (sprites[44] != null) {
                            sprites[44].unload();
                            sprites[44] = null;
                        }
                        Renderer.drawImage(drawGraphics, 0, 0, 0);
                        return;
                    }
                    if (selectedItem == 2) {
                        menuState = 4;
                        scrollOffset = 0;
                        return;
                    }
                }
            }
        } else if (helpMode == 2) {
            if (!LevelScreen.isFrameHeld()) {
                if (selectedItem != -1 && pressAction == 2) {
                    playSound(9, 1);
                    LevelScreen.setFrameLock();
                    return;
                }
            } else {
                LevelScreen.tickFrameLock();
                if (LevelScreen.isFrameLockExpired()) {
                    LevelScreen.clearFrameLock();
                    // Item 29 resets the session and falls through to 30, so both set difficulty
                    // to 1.
                    switch (selectedItem) {
                        case 29:
                            LevelLoader.resetSession();
                        case 30:
                            difficulty = 1;
                            break;
                        default:
                            break;
                    }
                    selectedItem = 0;
                }
            }
        }
    }

    /**
     * Saves records 0, 1 and 2.
     */
    public static void saveAllRecords() {
        for (int i = 0; i < 3; i++) {
            LevelLoader.saveRecord(i);
        }
    }

    /**
     * Queues a sound request for updateSound. Ids 0-8, 14, 15 and 22 form category 0: they are
     * dropped when music and sound are both off, and while sound is on id 6 is refused. All other
     * ids need soundEnabled.
     */
    public static void playSound(int soundId, int loops) {
        if (soundId < 0) {
            return;
        }
        int category;
        switch (soundId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 14:
            case 15:
            case 22:
                category = 0;
                break;
            default:
                category = 1;
                break;
        }
        int soundCategory = category;
        int priority = GameSaveManager.getSoundPriority(soundId);
        if (soundCategory == 0) {
            if (!musicEnabled && !soundEnabled) {
                return;
            }
            if (soundEnabled) {
                boolean allowed;
                switch (soundId) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    case 8:
                    case 14:
                    case 15:
                    case 22:
                        allowed = true;
                        break;
                    default:
                        allowed = false;
                        break;
                }
                if (!allowed) {
                    return;
                }
            }
        }
        if (!soundEnabled && soundCategory == 1) {
            return;
        }
        // Within one frame, a later request replaces the queued one only with a lower priority
        // number; for example, with priority 3 queued, a priority 1 request passes, while an equal
        // priority or the same id is refused.
        if (soundQueuedThisFrame) {
            int queued = queuedSound;
            if ((GameSaveManager.getSoundPriority(soundId) < GameSaveManager.getSoundPriority(queued) ? soundId : queued) != soundId
                    || queuedSound == soundId) {
                return;
            }
            queuedSound = soundId;
        } else {
            soundQueuedThisFrame = true;
            queuedSound = soundId;
        }
        // pending request: bits 0-7 sound id, 8-11 priority, 12-15 loop count
        if ((pendingSound & 0xff) == 255) {
            // An empty slot takes the request with loop count 1 in bits 12-15.
            pendingSound &= ~0xffff;
            pendingSound |= soundId;
            pendingSound |= priority << 8;
            pendingSound |= 0x1000;
            return;
        }
        // A stored request is replaced only by a lower priority number; for example, a pending
        // priority 3 yields to 1 but not to 3 or 5.
        if ((pendingSound >> 8 & 0xf) > priority) {
            pendingSound &= ~0xffff;
            pendingSound |= soundId;
            pendingSound |= priority << 8;
            pendingSound |= 0x1000;
        }
    }

    /**
     * Keeps in memory exactly the sound streams the loading target wants. Missing ones are read
     * from pack "/6" with their format unless releaseOnly is set, and unwanted ones are closed.
     * Targets with no list change nothing.
     */
    private static void loadSoundStreams(boolean releaseOnly) {
        // A load from the logo screen (4) into the main menu keeps the current streams.
        if (loadTarget == 5 && previousState == 4) {
            return;
        }
        int[] wanted = new int[0];
        switch (loadTarget) {
            case 3:
                wanted = new int[]{9};
                break;
            case 4:
                wanted = new int[]{4, 5, 9, 16};
                break;
            case 5:
            case 7:
            case 8:
            case 14:
                wanted = new int[]{4, 5, 9, 16};
                break;
            case 9:
                {
                    // A hidden-object level adds two world sounds to the common set; world 2, for
                    // example, wants 8, 3, 9, 10, 11, 12, 16, 17, 0 and 4.
                    int[] common = {8, 3, 9, 10, 11, 12, 16, 17, 17};
                    int[] worldSounds = new int[0];
                    int world;
                    if (quickPlay) {
                        world = quickPlayWorld;
                    } else {
                        world = currentWorld;
                    }
                    switch (world) {
                        case 0:
                            worldSounds = new int[]{14, 4};
                            break;
                        case 1:
                            worldSounds = new int[]{15, 4};
                            break;
                        case 2:
                            worldSounds = new int[]{0, 4};
                            break;
                        case 3:
                            worldSounds = new int[]{2, 4};
                            break;
                        case 4:
                            worldSounds = new int[]{1, 4};
                            break;
                        default:
                            break;
                    }
                    wanted = GameHelper.concat(common, worldSounds);
                    break;
                }
            case 10:
                wanted = new int[]{8, 3, 6, 9, 10, 11, 12, 20, 21, 16, 7};
                break;
            case 11:
                wanted = new int[]{8, 3, 6, 9, 10, 11, 12, 19, 13, 18, 22};
                break;
            case 12:
                wanted = new int[]{8, 3, 9, 10, 11, 12};
                break;
            default:
                break;
        }
        if (wanted.length > 0) {
            if (!releaseOnly) {
                openPack("/6");
            }
            // Each of the ids 0 to 22 is either kept, read or released.
            for (int soundId = 0; soundId < 23; soundId++) {
                boolean needed = false;
                for (int i = 0; i < wanted.length; i++) {
                    if (soundId == wanted[i]) {
                        needed = true;
                        break;
                    }
                }
                if (needed) {
                    if (soundStreams[soundId] == null && !releaseOnly) {
                        try {
                            soundStreams[soundId] = new ByteArrayInputStream(readEntry(soundId));
                            soundFormats[soundId] = (byte) entryFormat;
                        } catch (Exception e) {}
                    }
                } else if (soundStreams[soundId] != null) {
                    try {
                        soundStreams[soundId].close();
                        soundStreams[soundId] = null;
                    } catch (Exception e) {}
                }
            }
            closePackStream();
        }
    }

    /**
     * Runs on the sound thread when paint wakes it. While a player is started (Player.STARTED is
     * 400), the request plays only with a lower priority number than the current one. With no
     * player started it plays at once, and the started request becomes currentSound with its id
     * byte set to 255.
     */
    public static void updateSound() {
        boolean stopped = false;
        // A stop request clears bit 16 and notes that the player has already been stopped.
        if ((pendingSound >> 16 & 1) != 0) {
            stopSound();
            pendingSound &= 0xffff;
            stopped = true;
        }
        if ((pendingSound & 0xff) != 255) {
            if (musicPlayer != null && musicPlayer.getState() == 400) {
                if ((pendingSound >> 8 & 0xf) < (currentSound >> 8 & 0xf)) {
                    if (!stopped) {
                        stopSound();
                    }
                    startSound(pendingSound & 0xff, pendingSound >> 12 & 0xf);
                    currentSound = pendingSound;
                    pendingSound |= 0xff;
                    return;
                }
                // A refused request gets id 255 and priority 15, so the next request of any
                // priority replaces it.
                pendingSound |= 0xfff;
                return;
            }
            startSound(pendingSound & 0xff, pendingSound >> 12 & 0xf);
            currentSound = pendingSound;
            pendingSound |= 0xff;
        }
    }

    /**
     * Plays one stream from its start; loop count 15 means loop forever (-1). A missing stream or
     * a player error is ignored.
     */
    private static void startSound(int soundId, int loops) {
        try {
            if (musicPlayer != null) {
                stopSound();
            }
            if (soundStreams[soundId] == null) {
                return;
            }
            // Rewinding lets the same stream play again.
            soundStreams[soundId].reset();
            musicPlayer = Manager.createPlayer(soundStreams[soundId], getMimeType(soundFormats[soundId]));
            if (loops == 15) {
                musicPlayer.setLoopCount(-1);
            } else {
                musicPlayer.setLoopCount(loops);
            }
            musicPlayer.start();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Stops, deallocates and closes the player, then forgets it; errors are ignored.
     */
    public static void stopSound() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static boolean isSoundPlaying() {
        if (musicPlayer == null) {
            return false;
        }
        if (musicPlayer.getState() == 400) {
            return true;
        }
        return false;
    }

    /**
     * Id of the last started request, even if it has finished.
     */
    public static int getCurrentSoundId() {
        return currentSound & 0xff;
    }

    /**
     * Id only while the player is in the STARTED state, otherwise -1.
     */
    public static int getPlayingSoundId() {
        if (musicPlayer != null && musicPlayer.getState() == 400) {
            return currentSound & 0xff;
        }
        return -1;
    }

    /**
     * Runs once because of the runState guard: seeds the random generator with the time and queues
     * run on the display's event thread.
     */
    protected final void start() {
        if (runState >= 0) {
            return;
        }
        screenWidth = 240;
        screenHeight = 320;
        long currentTimeMillis = System.currentTimeMillis();
        if (random == null) {
            random = new Random(currentTimeMillis);
        } else {
            random.setSeed(currentTimeMillis);
        }
        runState = 0;
        if (display != null) {
            display.callSerially(this);
        }
    }

    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    private void showFullScreen() {
        ((Canvas) this).setFullScreenMode(true);
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
    }

    /**
     * One loop pass: ask for a repaint, sleep the rest of frameInterval (at least 1 ms), then
     * queue itself again with callSerially. For example, 10 ms after the last frame it sleeps 23
     * ms, and the min with now guards against a clock moving back. Suspended passes only sleep 1
     * ms. A negative runState or an exception destroys the MIDlet.
     */
    public final void run() {
        try {
            painting = false;
            if (runState >= 0) {
                if (!suspended) {
                    ((Canvas) this).repaint();
                    needsFullRepaint = false;
                    long currentTimeMillis = System.currentTimeMillis();
                    lastFrameTime = Math.min(lastFrameTime, currentTimeMillis);
                    if (fixedSleep >= 0) {
                        if (fixedSleep == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep(fixedSleep);
                        }
                    } else {
                        Thread.sleep(Math.max(1L, frameInterval - (currentTimeMillis - lastFrameTime)));
                    }
                    lastFrameTime = System.currentTimeMillis();
                } else {
                    lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
                display.callSerially(this);
                return;
            }
        } catch (Exception e) {
            runState = -1;
        }
        soundMimeTypes = null;
        midlet.notifyDestroyed();
    }

    /**
     * One frame, skipped while suspended or already painting. Keys pressed since the last frame
     * become this frame's presses and deltaTime is measured; then setup (once per state), update,
     * cheat input, draw, waking the sound thread and any pending state switch run in that order.
     * An exception sets runState to -1, ending the loop.
     */
    public final void paint(Graphics g) {
        if (!suspended && !painting) {
            painting = true;
            // Presses since the last frame become this frame's presses, the held set is copied,
            // and the pending sets start empty again.
            keysPressedFrame = keysPressedPending;
            keysHeldFrame = keysHeld;
            keysPressedPending = 0;
            keysReleasedPending = 0;
            // Blocked input is cleared before any screen sees it.
            if (inputBlockTimer > 0) {
                if (inputBlockTimer != Integer.MAX_VALUE) {
                    inputBlockTimer -= deltaTime;
                }
                clearKeys();
            }
            // For example, after a 5-second stall deltaTime is 1000, and a clock moving back gives
            // 0.
            if ((deltaTime = (int) ((frameTime = System.currentTimeMillis()) - previousTime)) < 0) {
                deltaTime = 0;
            }
            if (deltaTime > 1000) {
                deltaTime = 1000;
            }
            previousTime = frameTime;
            totalTime += deltaTime;
            frameCount++;
            try {
                drawGraphics = g;
                // Each frame may accept a new sound request.
                soundQueuedThisFrame = false;
                if (pointerActive) {
                    pointerActive = false;
                }
                if (stateInitPending) {
                    stateInitPending = false;
                    handleState(0);
                }
                // Forces a garbage collection every 500 frames.
                if (frameCount > 0 && frameCount % 500 == 0) {
                    System.gc();
                }
                handleState(1);
                // Cheat input from screen 3 on. Key 7 appends digit 1; key 8 appends 2 only after
                // "1" or in cheat mode; key 9 appends 3 only after "12" or in cheat mode. Outside
                // cheat mode any other key calls Records.clearCheatInput, and inside it only key
                // 16 does. So 7, 8, 9, 7 gives 1231, which toggles cheat mode.
                if (state >= 3 && cheatsEnabled) {
                    // cheat codes are typed with keys mapped to 7, 8 and 9
                    if (getPressedKey() != -1) {
                        if (isKeyPressed(7)) {
                            cheatCode = cheatCode * 10 + 1;
                            cheatTimer = 0;
                        } else if (!cheatMode && cheatCode != 1 || !isKeyPressed(8)) {
                            if (!cheatMode && cheatCode != 12 || !isKeyPressed(9)) {
                                if (cheatMode && isKeyPressed(16)) {
                                    Records.clearCheatInput();
                                } else if (!cheatMode) {
                                    Records.clearCheatInput();
                                }
                            } else {
                                cheatCode = cheatCode * 10 + 3;
                                cheatTimer = 0;
                            }
                        } else {
                            cheatCode = cheatCode * 10 + 2;
                            cheatTimer = 0;
                        }
                    }
                    if (cheatCode == 1231) {
                        cheatMode = !cheatMode;
                        Records.clearCheatInput();
                    }
                    // In cheat mode, a four-digit code acts in the matching screen and is then
                    // cleared.
                    if (cheatMode) {
                        if (cheatCode == 1111) {
                            if (state == 7) {
                                // 1111 on the world map opens the first world with negative
                                // progress at slot 0, then refreshes the target and unlocks and
                                // saves; 1112 opens every locked world.
                                for (int i = 0; i < worldProgress.length; i++) {
                                    if (worldProgress[i] < 0) {
                                        worldProgress[i] = 0;
                                        break;
                                    }
                                }
                                starTarget = WorldMap.getRequiredStars(newestWorld = WorldMap.lastUnlockedWorld());
                                PauseMenu.updateUnlocks(false);
                                LevelLoader.saveRecord(0);
                            }
                        } else if (cheatCode == 1112) {
                            if (state == 7) {
                                for (int i = 0; i < worldProgress.length; i++) {
                                    if (worldProgress[i] < 0) {
                                        worldProgress[i] = 0;
                                    }
                                }
                                starTarget = WorldMap.getRequiredStars(newestWorld = WorldMap.lastUnlockedWorld());
                                PauseMenu.updateUnlocks(false);
                                LevelLoader.saveRecord(0);
                            }
                        } else if (cheatCode == 1113) {
                            // 1113 on the level list raises progress below 2 to 2, otherwise below
                            // 4 to 4.
                            if (state == 8) {
                                LevelLoader.restoreGroup(8);
                                if (worldProgress[currentWorld] < 4) {
                                    if (worldProgress[currentWorld] < 2) {
                                        worldProgress[currentWorld] = 2;
                                    } else if (worldProgress[currentWorld] < 4) {
                                        worldProgress[currentWorld] = 4;
                                    } else {
                                        worldProgress[currentWorld] = 5;
                                    }
                                }
                                PauseMenu.updateUnlocks(false);
                                LevelLoader.saveRecord(0);
                            }
                        } else if (cheatCode == 1121) {
                            // 1121 sets the level list's progress to 5.
                            if (state == 8 && worldProgress[currentWorld] < 5) {
                                worldProgress[currentWorld] = 5;
                                LevelLoader.restoreGroup(8);
                                PauseMenu.updateUnlocks(false);
                                LevelLoader.saveRecord(0);
                            }
                        } else if (cheatCode == 1131) {
                            // 1131 wins at once. The mini-game gets 3 stars, power 4 and a 35000
                            // ms clock; the puzzle is rated from 3 lives, 5 collected and 20000
                            // ms; a hidden-object level reveals everything and stores its counted
                            // stars. 1132 ends the same screens with a loss for the mini-game and
                            // puzzle and a won, fully revealed hidden-object level.
                            if (state == 10) {
                                puzzleWon = true;
                                WorldInfo.saveHiddenLevelStars(3);
                                // the mini-game's clock (elapsed, which GameLogic.drawHud shows as timeLimit - elapsed): the win's time
                                elapsed = 35000;
                                powerLevel = 4;
                                MiniGame.collectTargetScore();
                                MiniGame.checkWin();
                            } else if (state == 11) {
                                puzzleWon = true;
                                WorldInfo.saveHiddenLevelStars(3);
                                MiniGame.setPuzzleScreen(4);
                                livesLeft = 3;
                                collected = 5;
                                elapsedTime = 20000;
                                MiniGame.computeRating();
                                Puzzle.recordScore();
                                MiniGame.refreshCanvas();
                                MiniGame.setPuzzleScreen(7);
                            } else if (state == 9) {
                                primaryEntity.attrs[17] |= 4;
                                primaryEntity.attrs[17] |= 0x10;
                                allItemsRevealed = true;
                                WorldInfo.saveHiddenLevelStars(levelStarsEarned = SpriteLookup.countStars());
                                SpriteLookup.computeResults();
                            }
                            playSound(8, 1);
                        } else if (cheatCode == 1132) {
                            if (state == 10) {
                                miniGameWon = false;
                                endTimer = 2000;
                                phase = 10;
                            } else if (state == 11) {
                                puzzleWon = false;
                                puzzleScreen = 4;
                            } else if (state == 9) {
                                primaryEntity.attrs[17] |= 4;
                                primaryEntity.attrs[17] |= 0x10;
                                allItemsRevealed = true;
                                levelWon = true;
                                LevelScreen.setScreen(10);
                            }
                            playSound(3, 1);
                        } else if (cheatCode == 1133) {
                            // 1133 adds 10 hints and then caps the count at 5.
                            if ((hintsLeft += 10) > 5) {
                                hintsLeft = 5;
                            }
                        } else if (cheatCode == 1133) {
                            if ((hintTokens += 10) > 5) {
                                hintTokens = 5;
                            }
                        } else if (cheatCode != 1211) {
                            // 1313 toggles debugOverlay, 1321 sets every main-menu unlock flag,
                            // 1322 opens extras level 10, 1323 unlocks the world's items and fills
                            // its collectibles, and 1331 gives 3 stars to every level.
                            if (cheatCode == 1313) {
                                debugOverlay = !debugOverlay;
                            } else if (cheatCode == 1321) {
                                if (state == 5) {
                                    if (unlockFlags != null) {
                                        for (int i = 0; i < unlockFlags.length; i++) {
                                            unlockFlags[i] = true;
                                        }
                                    }
                                    menuSavePending = true;
                                }
                            } else if (cheatCode == 1322) {
                                if (state == 5 && menuType == 7) {
                                    if (lastOpenLevel != null) {
                                        lastOpenLevel[extrasGameIndex] = 10;
                                    }
                                    menuSavePending = true;
                                }
                            } else if (cheatCode == 1323) {
                                if (state == 9 && !quickPlay) {
                                    for (int i = 0; i < unlockedItems[currentWorld].length; i++) {
                                        unlockedItems[currentWorld][i] = true;
                                    }
                                    for (int i = 0; i < 5; i++) {
                                        collectiblesFound[currentWorld][i] = 3;
                                    }
                                }
                            } else if (cheatCode == 1331) {
                                for (int world = 0; world < 5; world++) {
                                    for (int level = 0; level < 5; level++) {
                                        levelStars[world][level] = 3;
                                    }
                                }
                            }
                        }
                        // Any code above 1000 is used once and cleared.
                        if (cheatCode > 1000) {
                            Records.clearCheatInput();
                        }
                    } else if (cheatCode != 1 && cheatCode != 12 && cheatCode != 123) {
                        Records.clearCheatInput();
                    }
                    // Input is also dropped 3000 ms after the last digit.
                    if (cheatCode > 0 && (cheatTimer += deltaTime) > 3000) {
                        Records.clearCheatInput();
                    }
                }
                handleState(2);
                // Cheat mode draws the four touch boxes of layout group 10, labelled 1, 2, 3 and
                // Clear, and the code typed so far at the top left.
                if (state >= 3 && cheatMode) {
                    currentFont = mainFont;
                    for (int i = 0; i <= 3; i++) {
                        short buttonX = layoutCells[10][i][2];
                        short buttonY = layoutCells[10][i][3];
                        short buttonWidth = layoutCells[10][i][5];
                        short buttonHeight = layoutCells[10][i][6];
                        drawGraphics.setColor(16711680);
                        drawRect(drawGraphics, buttonX, buttonY, buttonWidth, buttonHeight);
                        String label = Integer.toString(i + 1);
                        if (i == 3) {
                            label = "Clear";
                        }
                        if (currentFont != null) {
                            currentFont.drawString(drawGraphics, label, buttonX + (buttonWidth >> 1), buttonY + (buttonHeight >> 1), 3);
                        }
                    }
                    currentFont.drawString(drawGraphics, Integer.toString(cheatCode), 10, 10, 20);
                }
                // A pending request wakes the sound thread, which plays it through updateSound.
                if ((pendingSound & 0xff) != 255) {
                    synchronized (GloftWWNW.soundThread) {
                        GloftWWNW.soundThread.notifyAll();
                    }
                }
                // The state switch happens after drawing, so the old screen's teardown (step 3)
                // runs before the new screen's setup on the next frame.
                if (stateChangePending) {
                    handleState(3);
                    stateChangePending = false;
                    stateInitPending = true;
                    previousState = state;
                    state = nextState;
                    nextState = -1;
                }
                // elapsedTime accumulates frame time across all states.
                elapsedTime += deltaTime;
            } catch (Exception e) {
                runState = -1;
            }
            painting = false;
            return;
        }
    }

    /**
     * Sets the mapped key's bit in both the pending presses and the held set; unmapped codes use
     * bit 0.
     */
    protected final void keyPressed(int keyCode) {
        int bit = 1 << mapKeyCode(keyCode);
        keysPressedPending |= bit;
        keysHeld |= bit;
    }

    /**
     * Clears the held bit and records the release.
     */
    protected final void keyReleased(int keyCode) {
        int bit = 1 << mapKeyCode(keyCode);
        keysReleasedPending |= bit;
        keysHeld &= ~bit;
    }

    /**
     * Replaces a key code's mapping in keyMap.
     */
    private static void remapKey(boolean unused, int keyCode, int gameKey) {
        Integer integer = new Integer(keyCode);
        Hashtable map;
        if ((Integer) (map = keyMap).get(integer) != null) {
            map.remove(integer);
        }
        map.put(integer, new Integer(gameKey));
    }

    /**
     * Looks in keyMap first, then gameActionMap; returns 0 when neither knows the code or before
     * the constructor builds the tables.
     */
    private static byte mapKeyCode(int keyCode) {
        Integer integer = new Integer(keyCode);
        if (keyMap == null) {
            return 0;
        }
        Integer mapped;
        if ((mapped = (Integer) keyMap.get(integer)) != null) {
            return mapped.byteValue();
        }
        Integer gameAction;
        if ((gameAction = (Integer) gameActionMap.get(integer)) != null) {
            return gameAction.byteValue();
        }
        return 0;
    }

    public static void clearKeys() {
        keysPressedFrame = 0;
        keysHeldFrame = 0;
        keysHeld = 0;
        keysPressedPending = 0;
        keysReleasedPending = 0;
    }

    /**
     * Returns the highest held key index, scanning down from keyCount - 1, or -1 when none is
     * held.
     */
    public static int getHeldKey() {
        int key = keyCount;
        while (--key >= 0) {
            if ((keysHeldFrame & 1 << key) != 0) {
                return key;
            }
        }
        return -1;
    }

    /**
     * The highest pressed index this frame wins, so presses of 2 and 11 together report 11;
     * returns -1 when nothing was pressed.
     */
    public static int getPressedKey() {
        if (keysPressedFrame == 0) {
            return -1;
        }
        int key = keyCount;
        while (--key >= 0) {
            if ((keysPressedFrame & 1 << key) != 0) {
                return key;
            }
        }
        return -1;
    }

    public static boolean isKeyPressed(int key) {
        if ((keysPressedFrame & 1 << key) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns min plus a value in [0, max - min); for example, (3, 7) gives 3 to 6. Equal bounds
     * return max.
     */
    static int randomRange(int min, int max) {
        if (max != min) {
            int nextInt;
            if ((nextInt = random.nextInt()) < 0) {
                nextInt = -nextInt;
            }
            return min + nextInt % (max - min);
        }
        return max;
    }

    /**
     * Edges count as overlap, so rectangles that meet at right1 == left2 still overlap.
     */
    static final boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        if (right1 < left2) {
            return false;
        }
        if (left1 > right2) {
            return false;
        }
        if (bottom1 < top2) {
            return false;
        }
        if (top1 > bottom2) {
            return false;
        }
        return true;
    }

    // Reads one pack entry; compressed entries are LZMA streams.
    private static byte[] readEntry(int index) {
        // Compressed data is an LZMA stream: a properties byte, four dictionary bytes, an
        // eight-byte size, then the range-coded data from offset 13. An error leaves the result
        // null.
        int size = seekEntry(index);
        byte[] data = null;
        if (entryCompressed) {
            try {
                InputStream in = packStream;
                // One extra byte, set to -1, pads the input so the decoder can read just past the
                // end.
                byte[] input = new byte[size + 1];
                readStreamFully(in, input, 0, size);
                int outSize = 0;
                // Only the low four bytes of the size, at offsets 5 to 8, are used.
                for (int i = 0; i < 4; i++) {
                    outSize += (input[i + 5] & 0xff) << (i << 3);
                }
                int props;
                // The properties byte is (pb * 5 + lp) * 9 + lc; for example, 93 gives lc 3, lp 0
                // and pb 2, and 1846 + (768 << 3) = 7990 probabilities.
                int pb = (props = input[0] & 0xff) / 45;
                int rest;
                int lp = (rest = props % 45) / 9;
                int lc = rest % 9;
                int probCount = 1846 + (768 << lc + lp);
                decodeOutput = new byte[outSize];
                probabilities = new short[probCount];
                short[] probs = probabilities;
                // The decoder starts in state 0 with no previous byte and all four repeat
                // distances at 1.
                int lzmaState = 0;
                boolean afterMatch = false;
                int prevByte = 0;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int pos = 0;
                // posMask keeps the pb low bits of the position, and literalPosMask keeps lp bits.
                int posMask = (1 << pb) - 1;
                int literalPosMask = (1 << lp) - 1;
                // Every probability starts at 1024, an even chance on the 11-bit scale.
                for (int i = 0; i < probCount; i++) {
                    probs[i] = 1024;
                }
                rangeInput = input;
                rangeInputLength = input.length;
                rangeInputPos = 13;
                rangeCode = 0L;
                rangeSize = 4294967295L;
                input[rangeInputLength - 1] = -1;
                // The range code is primed from five input bytes.
                for (int i = 0; i < 5; i++) {
                    rangeCode = rangeCode << 8 | rangeInput[rangeInputPos++] & 0xff;
                }
                while (pos < outSize) {
                    int posState = pos & posMask;
                    // The first bit for each (state, position state) chooses between a literal and
                    // a match.
                    if (decodeBit(0 + (lzmaState << 4) + posState) == 0) {
                        // A literal's probability table is chosen by the low lp bits of the
                        // position and the top lc bits of the previous byte.
                        int literalBase = 1846 + 768 * (((pos & literalPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
                        // State after a literal: 0-3 become 0, 4-9 drop by 3, and 10-11 drop by 6.
                        if (lzmaState < 4) {
                            lzmaState = 0;
                        } else if (lzmaState < 10) {
                            lzmaState -= 3;
                        } else {
                            lzmaState -= 6;
                        }
                        // Right after a match, the literal is decoded against the byte at distance
                        // rep0 until the first differing bit, then as a plain literal.
                        if (afterMatch) {
                            byte matchByte = decodeOutput[pos - rep0];
                            int symbol = 1;
                            do {
                                int matchBit = matchByte >> 7 & 1;
                                matchByte <<= 1;
                                int bit = decodeBit(literalBase + (matchBit + 1 << 8) + symbol);
                                symbol = symbol << 1 | bit;
                                if (matchBit != bit) {
                                    for (; symbol < 256; symbol = symbol << 1 | decodeBit(literalBase + symbol)) {}
                                    break;
                                }
                            } while (symbol < 256);
                            prevByte = symbol & 0xff;
                            afterMatch = false;
                        } else {
                            int symbol = 1;
                            while ((symbol = symbol << 1 | decodeBit(literalBase + symbol)) < 256) {}
                            prevByte = symbol & 0xff;
                        }
                        decodeOutput[pos++] = (byte) prevByte;
                        continue;
                    }
                    // A match or repeat follows; the next literal will use the matched-byte
                    // coding.
                    afterMatch = true;
                    int length;
                    // Repeats reuse a recent distance. For rep0, a further 0 bit copies just one
                    // byte; otherwise rep1, rep2 or rep3 moves to the front of the list.
                    if (decodeBit(lzmaState + 192) == 1) {
                        if (decodeBit(lzmaState + 204) == 0) {
                            if (decodeBit(240 + (lzmaState << 4) + posState) == 0) {
                                // Short repeat: one byte copied from rep0.
                                lzmaState = lzmaState < 7 ? 9 : 11;
                                prevByte = decodeOutput[pos - rep0] & 0xff;
                                decodeOutput[pos++] = (byte) prevByte;
                                continue;
                            }
                        } else {
                            int distance;
                            if (decodeBit(lzmaState + 216) == 0) {
                                distance = rep1;
                            } else {
                                if (decodeBit(lzmaState + 228) == 0) {
                                    distance = rep2;
                                } else {
                                    distance = rep3;
                                    rep3 = rep2;
                                }
                                rep2 = rep1;
                            }
                            rep1 = rep0;
                            rep0 = distance;
                        }
                        // The repeat's length comes from the second length coder.
                        length = decodeLength(1332, posState);
                        lzmaState = lzmaState < 7 ? 8 : 11;
                    } else {
                        rep3 = rep2;
                        rep2 = rep1;
                        rep1 = rep0;
                        lzmaState = lzmaState < 7 ? 7 : 10;
                        length = decodeLength(818, posState);
                        int posSlot;
                        if ((posSlot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6)) >= 4) {
                            // Slots 4 and up: base (2 | low bit) << directBits plus extra bits,
                            // read from a reverse bit tree below slot 14 and otherwise as direct
                            // bits plus four aligned bits. Slots 0-3 are the distance itself. For
                            // example, slot 6 has 2 extra bits and base 8, giving 8 to 11 before
                            // the +1.
                            int directBits = (posSlot >> 1) - 1;
                            int base = (2 | posSlot & 1) << directBits;
                            if (posSlot < 14) {
                                rep0 = base + decodeReverseBitTree(base + 688 - posSlot - 1, directBits);
                            } else {
                                long range = rangeSize;
                                long code = rangeCode;
                                int bits = 0;
                                // Direct bits split the range evenly without probabilities,
                                // working on local copies of range and code.
                                for (int i = directBits - 4; i > 0; i--) {
                                    range >>= 1;
                                    bits <<= 1;
                                    if (code >= range) {
                                        code -= range;
                                        bits |= 1;
                                    }
                                    if (range < 16777216L) {
                                        range <<= 8;
                                        code = code << 8 | rangeInput[rangeInputPos++] & 0xff;
                                    }
                                }
                                rangeSize = range;
                                rangeCode = code;
                                rep0 = base + (bits << 4) + decodeReverseBitTree(802, 4);
                            }
                        } else {
                            rep0 = posSlot;
                        }
                        // Distances are stored minus one.
                        rep0++;
                    }
                    // Lengths are coded from 2, and the copy stops early if the output is full.
                    length += 2;
                    do {
                        prevByte = decodeOutput[pos - rep0] & 0xff;
                        decodeOutput[pos++] = (byte) prevByte;
                    } while (--length > 0 && pos < outSize);
                }
                probabilities = null;
                rangeInput = null;
                // readStreamFully does not move packPosition, so the entry size is added here.
                packPosition += size;
                data = decodeOutput;
                decodeOutput = null;
            } catch (Exception e) {}
        } else {
            // Stored entries are read as they are.
            readFully(data = new byte[size], 0, data.length);
        }
        return data;
    }

    /**
     * Reads entries + 1 little-endian 32-bit offsets for the current chunk; entry i spans offsets
     * i to i + 1, so the last offset marks the end.
     */
    private static void readChunkOffsets() {
        int entries;
        if (currentChunk == chunkCount - 1) {
            entries = packEntryCount - chunkFirstEntries[currentChunk];
        } else {
            entries = chunkFirstEntries[currentChunk + 1] - chunkFirstEntries[currentChunk];
        }
        entryOffsets = new int[entries + 1];
        for (int i = 0; i < entries + 1; i++) {
            entryOffsets[i] = readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
        }
    }

    /**
     * Opens a pack from a resource unless a pack of that name is already open. Header: a 16-bit
     * entry count, the chunk count and the first entry of each chunk, then chunk 0's offsets.
     */
    static final void openPack(String name) {
        packSource = 1;
        if (packName == null || name == null || name.compareTo(packName) != 0) {
            closePackStream();
            packName = name;
            packStream = openStream(name);
            packEntryCount = (short) readShort();
            chunkFirstEntries = new short[chunkCount = (short) readShort()];
            for (int i = 0; i < chunkCount; i++) {
                chunkFirstEntries[i] = (short) readShort();
            }
            currentChunk = 0;
            readChunkOffsets();
        }
    }

    /**
     * Source 1 reads the named class-path resource.
     */
    private static InputStream openStream(String name) {
        InputStream stream = null;
        if (packSource == 3) {
            stream = new ByteArrayInputStream(null, 0, ((Object[]) null).length);
        } else if (packSource != 2 && packSource == 1) {
            stream = "".getClass().getResourceAsStream(name);
        }
        return stream;
    }

    static final void closePack() {
        closePackStream();
    }

    /**
     * Closes the stream and resets the position, so the next read reopens the file.
     */
    private static final void closePackStream() {
        if (packStream != null) {
            try {
                packStream.close();
            } catch (Exception e) {}
            packStream = null;
        }
        packPosition = 0;
    }

    /**
     * Positions the stream at an entry and returns its payload size. The chunk is the last one
     * whose first entry is at or below index. Streams only move forward, so a target behind the
     * current position reopens the file and skips from its start. A non-empty entry's first byte
     * is its format, and 127 or more means compressed.
     */
    private static int seekEntry(int index) {
        int chunk;
        for (chunk = chunkCount - 1; chunk >= 0 && chunkFirstEntries[chunk] > index; chunk--) {}
        if (currentChunk != chunk) {
            currentChunk = chunk;
            closePackStream();
            // Chunk 0 is reopened through openPack, which rereads its header and offsets; clearing
            // packName forces that.
            if (currentChunk == 0) {
                String name = packName;
                packName = null;
                openPack(name);
            } else {
                // Later chunks live in files named after the pack plus "." and the chunk number,
                // starting directly with their offsets.
                packStream = openStream(new StringBuffer().append(packName).append(".").append(currentChunk).toString());
                readChunkOffsets();
            }
        } else if (packStream == null) {
            if (currentChunk == 0) {
                String name = packName;
                packName = null;
                openPack(name);
            } else {
                packStream = openStream(new StringBuffer().append(packName).append(".").append(currentChunk).toString());
            }
        }
        // For example, with offsets 40 and 100 for the entry and the stream at 10, 30 bytes are
        // skipped and the size is 60, or 59 after the format byte.
        int localIndex = index - chunkFirstEntries[currentChunk];
        int offset = entryOffsets[localIndex];
        int size = entryOffsets[localIndex + 1] - entryOffsets[localIndex];
        if (packPosition != offset) {
            if (packPosition > offset) {
                closePackStream();
                if (currentChunk == 0) {
                    packStream = openStream(packName);
                } else {
                    packStream = openStream(new StringBuffer().append(packName).append(".").append(currentChunk).toString());
                }
            } else {
                offset -= packPosition;
            }
            skipBytes(offset);
        }
        entryCompressed = false;
        if (size > 0) {
            // For example, a byte of 130 means format 3, compressed.
            if ((entryFormat = readByte() & 0xff) >= 127) {
                entryFormat -= 127;
                entryCompressed = true;
            }
            size--;
        }
        return size;
    }

    static final byte[] loadEntry(int index) {
        return readEntry(index);
    }

    /**
     * Source 3 uses skip(); other sources read through a 256-byte scratch buffer.
     */
    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        if (packSource == 3) {
            packPosition += count;
            try {
                for (; count > 0; count = (int) (count - packStream.skip(count))) {}
                return;
            } catch (Exception e) {
                return;
            }
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        for (; count > 256; count -= 256) {
            readFully(skipBuffer, 0, 256);
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    /**
     * The position advances even when the read fails or hits the end.
     */
    private static int readByte() {
        int value = 0;
        try {
            value = packStream.read();
        } catch (Exception e) {}
        packPosition++;
        return value;
    }

    private static int readShort() {
        return readByte() & 0xff | (readByte() & 0xff) << 8;
    }

    /**
     * Loops until length bytes have arrived, then advances the position by length.
     */
    private static int readFully(byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = packStream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {}
        packPosition += length;
        return length;
    }

    /**
     * Reads entry 2 as a tree of typed arrays (see readObject). An uncompressed entry is parsed
     * straight from the stream, and packPosition advances by the bytes counted.
     */
    static final Object loadArrayEntry(int unused) {
        seekEntry(2);
        bytesRead = 0;
        Object result;
        if (entryCompressed) {
            byte[] data = readEntry(2);
            result = readObject(new ByteArrayInputStream(data));
        } else {
            result = readObject(packStream);
            packPosition += bytesRead;
        }
        return result;
    }

    /**
     * Loads the mime-type table once from its own resource: a count byte, then length-prefixed
     * strings. The pack stream is put back afterwards.
     */
    static void loadMimeTypes(String name) {
        if (soundMimeTypes == null) {
            InputStream savedStream = packStream;
            packStream = openStream(name);
            int count;
            soundMimeTypes = new byte[count = readByte()][];
            for (int i = 0; i < count; i++) {
                int length = readByte();
                soundMimeTypes[i] = new byte[length];
                readFully(soundMimeTypes[i], 0, length);
            }
            try {
                packStream.close();
            } catch (Exception e) {}
            packStream = savedStream;
        }
    }

    /**
     * Mime type for a sound format, or an empty string when the index is past the table or
     * decoding fails.
     */
    private static String getMimeType(int index) {
        if (index >= soundMimeTypes.length) {
            return "";
        }
        try {
            return new String(soundMimeTypes[index], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Decodes one bit with an 11-bit probability p: bound = (range >> 11) * p. Below the bound the
     * bit is 0 and p rises by (2048 - p) / 32; otherwise it is 1 and p falls by p / 32. When the
     * range drops below 2^24, one more input byte is shifted in. A p of 1024 splits the range in
     * half.
     */
    private static int decodeBit(int probIndex) {
        long bound = (rangeSize >> 11) * probabilities[probIndex];
        if (rangeCode < bound) {
            rangeSize = bound;
            probabilities[probIndex] += 2048 - probabilities[probIndex] >> 5;
            if (rangeSize < 16777216L) {
                rangeCode = rangeCode << 8 | rangeInput[rangeInputPos++] & 0xff;
                rangeSize <<= 8;
            }
            return 0;
        }
        rangeSize -= bound;
        rangeCode -= bound;
        probabilities[probIndex] -= probabilities[probIndex] >> 5;
        if (rangeSize < 16777216L) {
            rangeCode = rangeCode << 8 | rangeInput[rangeInputPos++] & 0xff;
            rangeSize <<= 8;
        }
        return 1;
    }

    /**
     * Reads bitCount bits, most significant first, walking a probability tree from node 1; the
     * result drops the leading 1. For example, 3 bits ending at node 13 return 5.
     */
    private static int decodeBitTree(int base, int bitCount) {
        int symbol = 1;
        for (int i = bitCount; i > 0; i--) {
            symbol = (symbol << 1) + decodeBit(base + symbol);
        }
        return symbol - (1 << bitCount);
    }

    /**
     * Length in three ranges: 0-7 and 8-15 from 3-bit trees per position state, and 16-271 from an
     * 8-bit tree; callers add 2.
     */
    private static int decodeLength(int base, int posState) {
        if (decodeBit(base) == 0) {
            return decodeBitTree(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(base + 258, 8);
    }

    /**
     * Like decodeBitTree, but the first bit read is the least significant.
     */
    private static int decodeReverseBitTree(int base, int bitCount) {
        int index = 1;
        int symbol = 0;
        for (int i = 0; i < bitCount; i++) {
            int bit = decodeBit(base + index);
            index = (index << 1) + bit;
            symbol |= bit << i;
        }
        return symbol;
    }

    private static void setColor(Graphics graphics, int red, int green, int blue) {
        graphics.setColor(red << 16 | green << 8 | blue);
    }

    static final int getClipX(Graphics graphics) {
        return graphics.getClipX();
    }

    static final int getClipY(Graphics graphics) {
        return graphics.getClipY();
    }

    static final int getClipWidth(Graphics graphics) {
        return graphics.getClipWidth();
    }

    static final int getClipHeight(Graphics graphics) {
        return graphics.getClipHeight();
    }

    static final void clipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
    }

    static final void setClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    static final boolean isValid(Graphics graphics) {
        if (graphics != null) {
            return true;
        }
        return false;
    }

    static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    static final void drawRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    static final void fillArc(Graphics graphics, int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawArc(Graphics graphics, int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawImage(Graphics graphics, Image image, int x, int y) {
        try {
            graphics.drawImage(image, x, y, 20);
            return;
        } catch (Exception e) {
            return;
        }
    }

    static final void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        drawLine(graphics, x1, y1, x2, y2);
        drawLine(graphics, x1, y1, x3, y3);
        drawLine(graphics, x3, y3, x2, y2);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static final Image createImage(int[] rgb, int width, int height, boolean processAlpha) {
        return Image.createRGBImage(rgb, width, height, processAlpha);
    }

    /**
     * Pixels go through SpriteSheet.transformPixels when transform is nonzero; with the 4 flag
     * set, width and height are exchanged around that call.
     */
    static final void drawRgb(Graphics graphics, int[] rgb, int scanLength, int x, int y, int width, int height,
            boolean processAlpha, boolean unused, int transform) {
        if (transform != 0) {
            int savedHeight = 0;
            if ((transform & 4) != 0) {
                savedHeight = width;
                width = height;
                height = scanLength;
                scanLength = width;
            }
            rgb = SpriteSheet.transformPixels(rgb, width, height, transform, null);
            if ((transform & 4) != 0) {
                height = savedHeight;
            }
        }
        graphics.drawRGB(rgb, 0, scanLength, x, y, width, height, processAlpha);
    }

    static int writeByte(byte[] buffer, int offset, byte value) {
        buffer[offset++] = value;
        return offset;
    }

    /**
     * Writes little-endian and returns the next offset.
     */
    static int writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        buffer[offset++] = (byte) (value >>> 16);
        buffer[offset++] = (byte) (value >> 24);
        return offset;
    }

    static byte getByte(byte[] buffer, int offset) {
        return buffer[offset];
    }

    /**
     * Little-endian reads; getShort sign-extends through the cast.
     */
    static short getShort(byte[] buffer, int offset) {
        return (short) (buffer[offset++] & 0xff | (buffer[offset] & 0xff) << 8);
    }

    static int getInt(byte[] buffer, int offset) {
        return buffer[offset++] & 0xff | (buffer[offset++] & 0xff) << 8 | (buffer[offset++] & 0xff) << 16 | (buffer[offset] & 0xff) << 24;
    }

    // Header byte: bits 0-2 element type, bit 3 wide length, bits 4+ value width.
    private static Object readObject(InputStream stream) {
        Object result = null;
        try {
            int header;
            int valueWidth = (header = readStreamByte(stream)) >> 4;
            int type = header & 7;
            int count;
            if ((header & 8) != 0) {
                count = readStreamShort(stream);
            } else {
                count = readStreamByte(stream);
            }
            // Type 0 gives bytes, 1 shorts and 2 ints. For shorts, value width 0 reads signed
            // bytes and anything else 16 bits; for ints, width 0 reads bytes, 1 shorts and more 32
            // bits. Higher types are arrays of sub-objects whose base type comes from type & 3.
            // For example, header 0x1A means a 16-bit count and an int[] of sign-extended shorts.
            // A read error returns null.
            switch (type) {
                case 0:
                    {
                        byte[] bytes = new byte[count];
                        for (int i = 0; i < count; i++) {
                            bytes[i] = (byte) readStreamByte(stream);
                        }
                        result = bytes;
                        break;
                    }
                case 1:
                    {
                        short[] shorts = new short[count];
                        if (valueWidth == 0) {
                            for (int i = 0; i < count; i++) {
                                shorts[i] = (byte) readStreamByte(stream);
                            }
                        } else {
                            for (int i = 0; i < count; i++) {
                                shorts[i] = (short) readStreamShort(stream);
                            }
                        }
                        result = shorts;
                        break;
                    }
                case 2:
                    {
                        int[] ints = new int[count];
                        if (valueWidth == 0) {
                            for (int i = 0; i < count; i++) {
                                ints[i] = (byte) readStreamByte(stream);
                            }
                        } else if (valueWidth == 1) {
                            for (int i = 0; i < count; i++) {
                                ints[i] = (short) readStreamShort(stream);
                            }
                        } else {
                            for (int i = 0; i < count; i++) {
                                ints[i] = readStreamInt(stream);
                            }
                        }
                        result = ints;
                        break;
                    }
                default:
                    {
                        Object[] objects;
                        switch (type & 3) {
                            case 0:
                                if (valueWidth == 2) {
                                    objects = (Object[]) new byte[count][];
                                    break;
                                }
                                objects = (Object[]) new byte[count][][];
                                break;
                            case 1:
                                if (valueWidth == 2) {
                                    objects = (Object[]) new short[count][];
                                    break;
                                }
                                objects = (Object[]) new short[count][][];
                                break;
                            default:
                                if (valueWidth == 2) {
                                    objects = (Object[]) new int[count][];
                                    break;
                                }
                                objects = (Object[]) new int[count][][];
                                break;
                        }
                        for (int i = 0; i < count; i++) {
                            objects[i] = readObject(stream);
                        }
                        result = objects;
                        break;
                    }
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * Counts only bytes actually read.
     */
    private static int readStreamByte(InputStream stream) throws IOException {
        int read;
        if ((read = stream.read()) >= 0) {
            bytesRead++;
        }
        return read;
    }

    private static int readStreamShort(InputStream stream) throws IOException {
        return readStreamByte(stream) & 0xff | (readStreamByte(stream) & 0xff) << 8;
    }

    private static int readStreamInt(InputStream stream) throws IOException {
        return readStreamByte(stream) & 0xff | (readStreamByte(stream) & 0xff) << 8
                | ((readStreamByte(stream) & 0xff) << 16 | (readStreamByte(stream) & 0xff) << 24);
    }

    private static int readStreamFully(InputStream stream, byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = stream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {}
        bytesRead += length;
        return length;
    }

    /**
     * Parses a text table: a slot byte, a string count capped at 1024, each string's end offset
     * (the first start is 0), then the bytes, whose length is the last offset.
     */
    private static int readTextPack(InputStream stream) {
        int slot = 0;
        try {
            slot = readStreamByte(stream);
            textPackCounts[slot] = readStreamInt(stream);
            if (textPackCounts[slot] > 1024) {
                textPackCounts[slot] = 1024;
            }
            textPackOffsets[slot] = new int[textPackCounts[slot] + 1];
            for (int i = 1; i < textPackCounts[slot] + 1; i++) {
                textPackOffsets[slot][i] = readStreamInt(stream);
            }
            textPackData[slot] = new byte[textPackOffsets[slot][textPackCounts[slot]]];
            readStreamFully(stream, textPackData[slot], 0, textPackData[slot].length);
        } catch (Exception e) {}
        return slot;
    }

    /**
     * Loads text table index from the named pack. The slot previously used by this index is freed
     * first, and afterwards textPackSlots[index] holds the slot read from the data; there are 32
     * indices.
     */
    static void loadTextPack(String name, int index) {
        int slot;
        if (textPackSlots != null && (slot = textPackSlots[index]) != -1) {
            textPackOffsets[slot] = null;
            textPackData[slot] = null;
            textPackCounts[slot] = 0;
            textPackSlots[index] = -1;
        }
        openPack(name);
        seekEntry(index);
        if (textPackSlots == null) {
            textPackSlots = new int[32];
            for (int i = 0; i < 32; i++) {
                textPackSlots[i] = -1;
            }
            textPackData = new byte[32][];
            textPackOffsets = new int[32][];
            textPackCounts = new int[32];
        }
        if (entryCompressed) {
            byte[] data = readEntry(index);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            textPackSlots[index] = readTextPack(stream);
        } else {
            textPackSlots[index] = readTextPack(packStream);
        }
        closePackStream();
    }

    /**
     * Text id = slot << 10 | string; for example, 2051 is slot 2, string 3. Empty strings,
     * unloaded slots and bad ids return null.
     */
    static String getPackText(int textId) {
        int slot = textId >> 10;
        int index = textId & 0x3ff;
        try {
            int length;
            if ((length = textPackOffsets[slot][index + 1] - textPackOffsets[slot][index]) == 0) {
                return null;
            }
            return new String(textPackData[slot], textPackOffsets[slot][index], length, textEncoding);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills the 256-pixel buffer with an ARGB color, but only when the color changes.
     */
    public static void setFillColor(int color) {
        if (color != fillColor || fillBuffer == null) {
            fillColor = color;
            if (fillBuffer == null) {
                fillBuffer = new int[256];
            }
            int i = 256;
            while (i > 0) {
                int[] buffer = fillBuffer;
                i--;
                buffer[i] = color;
            }
        }
    }

    /**
     * Blends fillBuffer's color over the rectangle cut to the clip. Areas under 256 pixels go out
     * in one drawRGB with the visible width as the scan length; larger ones go out as 16x16 tiles
     * that the temporary clip trims. For example, 100x30 takes 7 x 2 = 14 tiles. The clip is
     * restored afterwards.
     */
    public static void fillTranslucentRect(Graphics graphics, int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int left = x > clipX ? x : clipX;
        int top = y > clipY ? y : clipY;
        int visibleWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - left;
        int visibleHeight = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - top;
        if (visibleWidth > 0 && visibleHeight > 0) {
            setClip(graphics, left, top, visibleWidth, visibleHeight);
            if (visibleWidth * visibleHeight < 256) {
                drawRgb(graphics, fillBuffer, visibleWidth, left, top, visibleWidth, visibleHeight, true, true, 0);
            } else {
                int right = visibleWidth + left;
                int bottom = visibleHeight + top;
                for (int tileX = left; tileX < right; tileX += 16) {
                    for (int tileY = top; tileY < bottom; tileY += 16) {
                        drawRgb(graphics, fillBuffer, 16, tileX, tileY, 16, 16, true, true, 0);
                    }
                }
            }
            setClip(graphics, clipX, clipY, clipWidth, clipHeight);
            return;
        }
    }

    /**
     * Outline from four soft lines at the color's own alpha.
     */
    static void drawSoftRect(Graphics graphics, int x, int y, int width, int height, int argb) {
        int alpha = argb >>> 24;
        int color = argb & 0xffffff;
        drawSoftLine(graphics, x + 1, y, x + width, y, color, alpha, alpha);
        drawSoftLine(graphics, x, y, x, y + height, color, alpha, alpha);
        drawSoftLine(graphics, x + width, y + height, x + width, y, color, alpha, alpha);
        drawSoftLine(graphics, x + width + 1, y + height, x, y + height, color, alpha, alpha);
    }

    private static final void drawRgbBlock(Graphics graphics, int[] rgb, int scanLength, int x, int y, int width, int height,
            boolean processAlpha) {
        drawRgb(graphics, rgb, scanLength, x, y, width, height, processAlpha, true, 0);
    }

    /**
     * 17 effect slots, of which only 12 (alpha) and 13 (scale) get parameters, reset to their
     * defaults.
     */
    static final void initEffects() {
        fxFlags = 0;
        (fxParams = new int[17][])[12] = new int[2];
        resetEffect(12);
        fxParams[13] = new int[5];
        resetEffect(13);
        fxUsedFlags = 0;
    }

    /**
     * Defaults: effect 12 has alpha 255 and mode -1; effect 13 has scale 100, alpha -1 (none),
     * blend -1 and axis scales of 100.
     */
    private static void resetEffect(int effect) {
        switch (effect) {
            case 0:
                return;
            case 1:
                return;
            case 9:
                return;
            case 10:
                return;
            case 11:
                return;
            case 12:
                fxParams[12][1] = 255;
                fxParams[12][0] = -1;
                return;
            case 13:
                fxParams[13][1] = 100;
                fxParams[13][2] = -1;
                fxParams[13][0] = -1;
                fxParams[13][3] = 100;
                fxParams[13][4] = 100;
                return;
            case 16:
                fxParams[16][0] = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Sets the effect's bit. Effects 0-8 and 11 (mask 0x9ff) exclude each other, so enabling one
     * clears the others, and effects 0-4 are also recorded in fxUsedFlags. For example, enabling 3
     * and then 5 leaves only 5 of that group, while 13 is outside it.
     */
    static final void enableEffect(int effect) {
        fxFlags |= 1 << effect;
        if ((1 << effect & 0x9ff) != 0) {
            fxFlags &= ~0x9ff | 1 << effect;
        }
        if ((1 << effect & 0x1f) != 0) {
            fxUsedFlags |= 1 << effect;
        }
    }

    static final void disableScaling() {
        fxFlags &= ~0x2000;
    }

    static final boolean isEffectEnabled(int effect) {
        if ((fxFlags & 1 << effect) != 0) {
            return true;
        }
        return false;
    }

    /**
     * A uniform scale other than 100 wins; otherwise the per-axis value is used.
     */
    static final int getScaleX() {
        int scale;
        if ((scale = fxParams[13][1]) != 100) {
            return scale;
        }
        return fxParams[13][3];
    }

    static final int getScaleY() {
        int scale;
        if ((scale = fxParams[13][1]) != 100) {
            return scale;
        }
        return fxParams[13][4];
    }

    static final void setScale(int scale) {
        fxParams[13][1] = scale;
        fxParams[13][3] = scale;
        fxParams[13][4] = scale;
    }

    /**
     * Setting 1 forces false, 2 forces true, and anything else keeps the default.
     */
    private static final boolean resolveFlag(boolean defaultValue, int setting) {
        if (setting == 1) {
            return false;
        }
        if (setting == 2) {
            return true;
        }
        return defaultValue;
    }

    /**
     * Copies the image's pixels into SpriteSheet's shared buffer and runs applyEffects, which
     * draws the result.
     */
    static final int[] drawImageEffect(Graphics graphics, Image image, int x, int y, int width, int height, int transform,
            boolean processAlpha, boolean blend) {
        int[] pixels = SpriteSheet.getPixelBuffer((int[]) null);
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return applyEffects(graphics, pixels, x, y, width, height, transform, processAlpha, blend, true);
    }

    // Applies the enabled pixel effects (transform, scaling, alpha) and optionally draws the result.
    static final int[] applyEffects(Graphics graphics, int[] pixels, int x, int y, int width, int height, int flags,
            boolean processAlpha, boolean blendFlag, boolean draw) {
        // Pixels are transformed first when any of bits 9, 10, 12 or 14 is set; the 4 flag
        // exchanges the dimensions.
        fxProcessAlpha = processAlpha;
        fxWidth = width;
        fxHeight = height;
        fxScaledWidth = width;
        fxScaledHeight = height;
        if ((fxFlags & 0x5600) != 0) {
            if ((flags & 4) != 0) {
                fxWidth = height;
                fxHeight = width;
                width = fxWidth;
                height = fxHeight;
            }
            pixels = SpriteSheet.transformPixels(pixels, width, height, flags, null);
        }
        int[] out = SpriteSheet.getOutputBuffer(pixels);
        // Scaling (bit 13): the output size rounds up, so width 10 at 33% gives 4 and at 150%
        // gives 15. Source steps are 8-bit fixed point, the result is cut to SpriteSheet's canvas,
        // and rows go out in blocks that fit the output buffer. Returns null when it draws or when
        // everything is off the canvas.
        if ((fxFlags & 0x2000) != 0) {
            boolean blend = resolveFlag(blendFlag, fxParams[13][0]);
            int scaleX = getScaleX();
            int scaleY = getScaleY();
            int alpha = fxParams[13][2];
            int outIndex = 0;
            int transform = flags & ~1;
            if ((flags & 4) != 0) {
                transform = flags;
                flags = 0;
            }
            if (transform != 0) {
                if ((transform & 4) != 0) {
                    fxWidth = height;
                    fxHeight = width;
                    width = fxWidth;
                    height = fxHeight;
                }
                out = SpriteSheet.getOutputBuffer(pixels = SpriteSheet.transformPixels(pixels, width, height, transform, null));
            }
            int scaledWidth = width * scaleX / 100 + (width * scaleX % 100 != 0 ? 1 : 0);
            int scaledHeight = height * scaleY / 100 + (height * scaleY % 100 != 0 ? 1 : 0);
            fxScaledWidth = scaledWidth;
            fxScaledHeight = scaledHeight;
            if (scaledWidth > 0 && scaledHeight > 0) {
                // For example, 20 source pixels scaled to 30 step by 170 (about 0.66) per output
                // pixel.
                int stepX = (width << 8) / scaledWidth;
                int stepY = (height << 8) / scaledHeight;
                int maxX = SpriteSheet.canvasWidth;
                int maxY = SpriteSheet.canvasHeight;
                int fullWidth = scaledWidth;
                int startCol = 0;
                int endCol = scaledWidth;
                int startRow = 0;
                // Parts left of or above the canvas are skipped by starting further into the
                // columns or rows.
                if (x < 0) {
                    if ((scaledWidth += x) <= 0) {
                        return null;
                    }
                    startCol = -x;
                    x = 0;
                }
                if (y < 0) {
                    if ((scaledHeight += y) <= 0) {
                        return null;
                    }
                    startRow = -y;
                    y = 0;
                }
                if (x + scaledWidth > maxX) {
                    if ((scaledWidth = maxX - x) <= 0) {
                        return null;
                    }
                    endCol = startCol + scaledWidth;
                }
                if (y + scaledHeight > maxY && (scaledHeight = maxY - y) <= 0) {
                    return null;
                }
                int rowsPerBlock;
                // Rows per block = output buffer size / scaled width; a width larger than the
                // buffer draws nothing.
                if ((rowsPerBlock = out.length / scaledWidth) <= 0) {
                    return null;
                }
                int rowsLeft = rowsPerBlock;
                int blockY = y;
                // Without a scale alpha, the buffer fills from the bottom row up and each full
                // block is drawn, ending at the top.
                if (alpha < 0) {
                    int blockSize = rowsPerBlock * scaledWidth;
                    int srcStart;
                    int srcStep;
                    if ((flags & 1) != 0) {
                        srcStart = (fullWidth - endCol) * stepX;
                        srcStep = stepX;
                    } else {
                        srcStart = (endCol - 1) * stepX;
                        srcStep = -stepX;
                    }
                    int blockRows;
                    if ((blockRows = scaledHeight - scaledHeight / rowsPerBlock * rowsPerBlock) == 0) {
                        blockRows = rowsPerBlock;
                    }
                    int drawRows = blockRows;
                    int outPos = blockRows * scaledWidth;
                    int drawY = y + scaledHeight - blockRows;
                    int row = scaledHeight;
                    int srcY = (scaledHeight + startRow) * stepY;
                    while (--row >= 0) {
                        int srcPos = (((srcY -= stepY) >> 8) * width << 8) + srcStart;
                        int col = endCol;
                        while (--col >= startCol) {
                            outPos--;
                            out[outPos] = pixels[srcPos >> 8];
                            srcPos += srcStep;
                        }
                        if (--blockRows == 0) {
                            if (draw) {
                                drawRgbBlock(graphics, out, scaledWidth, x, drawY, scaledWidth, drawRows, processAlpha);
                            }
                            drawRows = rowsPerBlock;
                            drawY -= rowsPerBlock;
                            blockRows = rowsPerBlock;
                            outPos = blockSize;
                        }
                    }
                } else {
                    int srcStart;
                    int srcStep;
                    if ((flags & 1) != 0) {
                        srcStart = (fullWidth - startCol - 1) * stepX;
                        srcStep = -stepX;
                    } else {
                        srcStart = startCol * stepX;
                        srcStep = stepX;
                    }
                    // With an alpha: opaque sources get the constant alpha, color-keyed sources
                    // make pixels equal to 16711935 transparent, and blending multiplies each
                    // pixel's alpha by alpha / 256.
                    if (!blend && !processAlpha) {
                        int alphaBits = (alpha & 0xff) << 24;
                        int row = 0;
                        int srcY = startRow * stepY;
                        while (row < scaledHeight) {
                            int rowStart = (srcY >> 8) * width;
                            int col = 0;
                            int srcX = srcStart;
                            while (col < scaledWidth) {
                                out[outIndex++] = alphaBits | pixels[rowStart + (srcX >> 8)] & 0xffffff;
                                col++;
                                srcX += srcStep;
                            }
                            if (--rowsLeft == 0) {
                                if (draw) {
                                    drawRgbBlock(graphics, out, scaledWidth, x, blockY, scaledWidth, rowsPerBlock, true);
                                }
                                blockY += rowsPerBlock;
                                rowsLeft = rowsPerBlock;
                                outIndex = 0;
                            }
                            row++;
                            srcY += stepY;
                        }
                    } else if (!blend && processAlpha) {
                        int alphaBits = (alpha & 0xff) << 24;
                        int row = 0;
                        int srcY = startRow * stepY;
                        while (row < scaledHeight) {
                            int rowStart = (srcY >> 8) * width;
                            int col = 0;
                            int srcX = srcStart;
                            while (col < scaledWidth) {
                                int color;
                                if ((color = pixels[rowStart + (srcX >> 8)] & 0xffffff) != 16711935) {
                                    out[outIndex++] = alphaBits | color;
                                } else {
                                    out[outIndex++] = 0;
                                }
                                col++;
                                srcX += srcStep;
                            }
                            if (--rowsLeft == 0) {
                                if (draw) {
                                    drawRgbBlock(graphics, out, scaledWidth, x, blockY, scaledWidth, rowsPerBlock, true);
                                }
                                blockY += rowsPerBlock;
                                rowsLeft = rowsPerBlock;
                                outIndex = 0;
                            }
                            row++;
                            srcY += stepY;
                        }
                    } else {
                        int row = 0;
                        int srcY = startRow * stepY;
                        while (row < scaledHeight) {
                            int rowStart = (srcY >> 8) * width;
                            int col = 0;
                            int srcX = srcStart;
                            while (col < scaledWidth) {
                                int srcIndex = rowStart + (srcX >> 8);
                                int alphaBits = ((pixels[srcIndex] >>> 24) * alpha >> 8 & 0xff & 0xff) << 24;
                                out[outIndex++] = alphaBits | pixels[srcIndex] & 0xffffff;
                                col++;
                                srcX += srcStep;
                            }
                            if (--rowsLeft == 0) {
                                if (draw) {
                                    drawRgbBlock(graphics, out, scaledWidth, x, blockY, scaledWidth, rowsPerBlock, true);
                                }
                                blockY += rowsPerBlock;
                                rowsLeft = rowsPerBlock;
                                outIndex = 0;
                            }
                            row++;
                            srcY += stepY;
                        }
                    }
                    // A final partial block is drawn.
                    if (draw && rowsLeft != rowsPerBlock) {
                        drawRgbBlock(graphics, out, scaledWidth, x, blockY, scaledWidth, rowsPerBlock - rowsLeft, true);
                    }
                }
                if (draw) {
                    return null;
                }
                return out;
            }
            return null;
        }
        // Alpha effect (bit 12, unless bit 16 is set): the alpha is clamped to 0..255 and either
        // replaces or scales each pixel's own, while fully transparent pixels stay 0. The buffer
        // is returned for the caller to draw.
        if ((fxFlags & 0x10000) == 0 && (fxFlags & 0x1000) != 0) {
            boolean blend = resolveFlag(blendFlag, fxParams[12][0]);
            int alphaSetting = fxParams[12][1];
            int remaining = width * height;
            int alpha = (alphaSetting < 0 ? 0 : alphaSetting > 255 ? 255 : alphaSetting) & 0xff;
            if (blend) {
                while (remaining > 0) {
                    remaining--;
                    int pixelAlpha;
                    if ((pixelAlpha = pixels[remaining] >>> 24) != 0) {
                        out[remaining] = pixels[remaining] & 0xffffff | (pixelAlpha * alpha >> 8 & 0xff) << 24;
                        continue;
                    }
                    out[remaining] = 0;
                }
            } else if (processAlpha) {
                int alphaBits = alpha << 24;
                while (remaining > 0) {
                    remaining--;
                    if ((pixels[remaining] & ~0xffffff) != 0) {
                        out[remaining] = pixels[remaining] & 0xffffff | alphaBits;
                        continue;
                    }
                    out[remaining] = 0;
                }
            } else {
                int alphaBits = alpha << 24;
                while (remaining > 0) {
                    remaining--;
                    out[remaining] = pixels[remaining] & 0xffffff | alphaBits;
                }
            }
            fxProcessAlpha = true;
            return out;
        }
        return null;
    }

    /**
     * Fills with one-pixel lines, stepping each channel in 16.16 fixed point. direction 4 runs
     * right to left starting from fromColor, 8 left to right, 16 bottom to top and 32 top to
     * bottom; other values draw nothing. For example, red 0 to 255 over 101 columns steps by
     * 167116, and the last column gets 254 from truncation.
     */
    public static void fillGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor,
            int direction) {
        int fromRed = fromColor >> 16 & 0xff;
        int fromGreen = fromColor >> 8 & 0xff;
        int fromBlue = fromColor & 0xff;
        int toRed = toColor >> 16 & 0xff;
        int toGreen = toColor >> 8 & 0xff;
        int toBlue = toColor & 0xff;
        int deltaRed = toRed - fromRed;
        int deltaGreen = toGreen - fromGreen;
        int deltaBlue = toBlue - fromBlue;
        int right = x + width - 1;
        int bottom = y + height - 1;
        int red = fromRed << 16;
        int green = fromGreen << 16;
        int blue = fromBlue << 16;
        if (direction == 4) {
            int span = right - x;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;
            for (int lineX = right; lineX >= x; lineX--) {
                setColor(graphics, red >> 16, green >> 16, blue >> 16);
                drawLine(graphics, lineX, y, lineX, bottom);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
            return;
        }
        if (direction == 8) {
            int span = right - x;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;
            for (int lineX = x; lineX <= right; lineX++) {
                setColor(graphics, red >> 16, green >> 16, blue >> 16);
                drawLine(graphics, lineX, y, lineX, bottom);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
            return;
        }
        if (direction == 16) {
            int span = bottom - y;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;
            for (int lineY = bottom; lineY >= y; lineY--) {
                setColor(graphics, red >> 16, green >> 16, blue >> 16);
                drawLine(graphics, x, lineY, right, lineY);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
            return;
        }
        if (direction == 32) {
            int span = bottom - y;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;
            for (int lineY = y; lineY <= bottom; lineY++) {
                setColor(graphics, red >> 16, green >> 16, blue >> 16);
                drawLine(graphics, x, lineY, right, lineY);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        }
    }

    public final void addCommand(Command command) {
        super.addCommand(command);
    }

    // Anti-aliased line drawn two pixels at a time with alpha interpolated from startAlpha to endAlpha.
    private static void drawSoftLine(Graphics graphics, int x1, int y1, int x2, int y2, int color, int startAlpha, int endAlpha) {
        int deltaX = x2 - x1;
        int deltaY = y2 - y1;
        // Mostly horizontal lines: endpoints are ordered by x along with their alphas, and each
        // column gets two stacked pixels whose alphas split the current alpha by the fractional y.
        // For example, alpha 200 with a quarter fraction gives 149 above and 50 below.
        if ((deltaX < 0 ? -deltaX : deltaX) > (deltaY < 0 ? -deltaY : deltaY)) {
            if (x2 < x1) {
                int swapX = x1;
                x1 = x2;
                x2 = swapX;
                int swapY = y1;
                y1 = y2;
                y2 = swapY;
                int swapAlpha = startAlpha;
                startAlpha = endAlpha;
                endAlpha = swapAlpha;
            }
            int spanX = x2 - x1;
            int spanY = y2 - y1;
            int slope = 0;
            if (spanX != 0) {
                slope = (spanY << 16) / spanX;
            }
            int startX = x1;
            int fixedY = y1 << 16;
            int lineY = fixedY + slope;
            int alphaStep = 0;
            if (spanX != 0) {
                alphaStep = (endAlpha - startAlpha << 16) / spanX;
            }
            int[] pixels = SpriteSheet.getPixelBuffer((int[]) null);
            int alpha = startAlpha << 16;
            boolean drawn = false;
            int currentX = startX > graphics.getClipX() ? startX : graphics.getClipX();
            int endX = x2 < graphics.getClipX() + graphics.getClipWidth() ? x2
                    : graphics.getClipX() + graphics.getClipWidth();
            // Drawing starts at the clip's left edge, skipping the slope steps before it, and y
            // begins one slope step past y1. Once something is drawn, leaving the clip vertically
            // ends the line.
            int skipped = currentX - startX;
            int currentY = lineY + slope * skipped;
            int currentAlpha = alpha + alphaStep * skipped;
            int clipBottom = graphics.getClipY() + graphics.getClipHeight();
            int clipY = graphics.getClipY();
            for (; currentX < endX; currentX++) {
                int pixelY;
                if ((pixelY = currentY >> 16) >= clipY && pixelY < clipBottom) {
                    drawn = true;
                    int fraction = currentY & 0xffff;
                    pixels[0] = (65535 - fraction >> 8) * currentAlpha & ~0xffffff | color;
                    pixels[1] = (fraction >> 8) * currentAlpha & ~0xffffff | color;
                    drawRgb(graphics, pixels, 1, currentX, pixelY, 1, 2, true, true, 0);
                    currentY += slope;
                    currentAlpha += alphaStep;
                } else {
                    currentY += slope;
                    currentAlpha += alphaStep;
                    if (drawn) {
                        return;
                    }
                }
            }
            return;
        }
        // Mostly vertical lines: the same with x and y exchanged, drawing two side-by-side pixels
        // per row.
        if (y2 < y1) {
            int swapX = x1;
            x1 = x2;
            x2 = swapX;
            int swapY = y1;
            y1 = y2;
            y2 = swapY;
            int swapAlpha = startAlpha;
            startAlpha = endAlpha;
            endAlpha = swapAlpha;
        }
        int spanX = x2 - x1;
        int spanY = y2 - y1;
        int slope = 0;
        if (spanY != 0) {
            slope = (spanX << 16) / spanY;
        }
        int startY = y1;
        int fixedX = x1 << 16;
        int lineX = fixedX + slope;
        int lastY = y2;
        int alphaStep = 0;
        if (spanY != 0) {
            alphaStep = (endAlpha - startAlpha << 16) / spanY;
        }
        int alpha = startAlpha << 16;
        int[] pixels = SpriteSheet.pixelBuffer;
        boolean drawn = false;
        int currentY = startY > graphics.getClipY() ? startY : graphics.getClipY();
        int endY = lastY < graphics.getClipY() + graphics.getClipHeight() ? lastY
                : graphics.getClipY() + graphics.getClipHeight();
        int skipped = currentY - startY;
        int currentX = lineX + slope * skipped;
        int currentAlpha = alpha + alphaStep * skipped;
        int clipRight = graphics.getClipX() + graphics.getClipWidth();
        int clipX = graphics.getClipX();
        for (; currentY < endY; currentY++) {
            int pixelX;
            if ((pixelX = currentX >> 16) >= clipX && pixelX < clipRight) {
                drawn = true;
                int fraction = currentX & 0xffff;
                pixels[0] = (65535 - fraction >> 8) * currentAlpha & ~0xffffff | color;
                pixels[1] = (fraction >> 8) * currentAlpha & ~0xffffff | color;
                drawRgb(graphics, pixels, 2, pixelX, currentY, 2, 1, true, true, 0);
                currentX += slope;
                currentAlpha += alphaStep;
            } else {
                currentX += slope;
                currentAlpha += alphaStep;
                if (drawn) {
                    return;
                }
            }
        }
    }
}
