/*
 * Holds the game's shared run-time state as static fields of a final MIDP Canvas that also
 * implements Runnable. One class is therefore the drawing surface, the body a thread can run, and
 * the place other code reads and writes state. The fields cover screen and camera positions, key
 * and touch input, menus and popups, Sprite and Animator collections, byte and short tables,
 * resource streams and string blocks, a RecordStore, and off-screen Image and Graphics objects.
 * Nearly every field is static, so all code and instances share one copy; lastFrameTime is the
 * only per-instance field. Fields without an initializer start at Java defaults (0, false or
 * null), so arrays and objects must be allocated before anything indexes or dereferences them.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Because GameCore is final, it cannot be subclassed. As a Canvas it is a Displayable that a MIDP
 * Display can show and that receives paint and key callbacks. As a non-abstract class implementing
 * Runnable it must define run(), so an instance can be passed to a Thread. BuildFlags and MoveSink
 * add whatever constants or methods they declare.
 */
public final class GameCore
extends Canvas
implements BuildFlags, MoveSink, Runnable {
    /**
     * Static int and boolean fields such as tickState and started hold one value shared by every
     * GameCore instance and every caller. Until assigned they read 0 and false, so a test of
     * started made before anything sets it sees false.
     */
    private static int tickState;
    private static boolean started;
    private static int frameCount;
    private static int loadStep;
    private static int loadTotal;
    private static int menuState;
    private static int menuCursor;
    private static int menuScroll;
    private static int menuTimer;
    private static int popupTimer;
    private static int popupState;
    private static int scoreValue;
    private static int scoreShown;
    private static int comboCount;
    private static int comboTimer;
    /**
     * renderer is public and static, so any class can read or replace it as GameCore.renderer. It
     * is null until assigned, and dereferencing it earlier throws NullPointerException.
     */
    public static MoveQueue renderer;
    private static boolean paused;
    private static int pauseTimer;
    private static int pauseCursor;
    private static int cameraZ;
    private static boolean paused2;
    private static boolean paused3;
    private static boolean soundOn3;
    private static int soundVolume;
    private static int musicVolume;
    /**
     * A Java int[][] is an array of separate row arrays. Rows of spawnPoints may therefore differ
     * in length, or be null on their own, and spawnPoints[i].length, not a shared width, bounds
     * each row.
     */
    private static int[][] spawnPoints;
    private static int cameraX;
    private static int cameraY;
    private static int cameraX2;
    private static int cameraY2;
    private static int cameraDx;
    private static int cameraDy;
    private static int cameraX3;
    static int levelIndex;
    private static int levelTimer;
    private static int levelGoal;
    /**
     * frameCounter is a package-visible int. Incrementing it past 2147483647 wraps it to
     * -2147483648, so any comparison that assumes it only grows changes result at that point.
     */
    static int frameCounter;
    static boolean hasBonus;
    private static boolean cheatsEnabled;
    /**
     * hitTable has package access while missTable is private. Classes in the same package can read
     * or replace hitTable directly, but only GameCore's own code can reach missTable.
     */
    static int[] hitTable;
    private static int[] missTable;
    private static boolean needsRedraw3;
    private static boolean dirty2;
    private static boolean confirmed2;
    private static int stateTimer;
    private static int currentState;
    private static boolean cancelled;
    private static boolean menuLocked;
    /**
     * Canvas key codes for the numeric keys equal their character values, KEY_NUM0 = 48 through
     * KEY_NUM9 = 57, with KEY_STAR = 42 and KEY_POUND = 35. Other keys may report device-specific
     * codes, including negative ones, so int arrays holding key codes must allow any int.
     */
    private static int[] keyCodes;
    private static int[] keyActions;
    private static int[] spriteXs;
    private static int[] spriteYs;
    private static int[] spriteFlags;
    private static int[] keyStates;
    private static int[] keyRepeats;
    private static int[] colorIndices;
    private static int[] hitPoints;
    private static int[] keyDelays;
    private static int[] activeLayout;
    private static int nextState;
    private static boolean fadingOut;
    private static int fadeTimer;
    private static int listCount;
    private static boolean dragging;
    private static boolean soundOn;
    private static boolean soundOn2;
    private static int focusIndex;
    private static int animationCount;
    /**
     * Elements of a short[] range from -32768 to 32767. Storing a larger int needs a cast that
     * keeps only the low 16 bits, so (short) 40000 becomes -25536. The same limit holds for every
     * short array and short field here.
     */
    private static short[] angleTable;
    private static String statusText;
    private static long seed;
    private static boolean busy;
    private static int busyTimer;
    private static boolean shaking;
    private static int shakeTimer;
    private static int pendingMoves;
    private static int lifeCount;
    private static int scoreX;
    private static int scoreY;
    private static int scoreWidth;
    private static short[] scoreDigits;
    private static short[] subtitleBytes;
    /**
     * byte elements are signed, from -128 to 127. A width of 200 stored as (byte) 200 reads back
     * as -56, and (digitWidths[i] & 0xFF) recovers 200. Any read that expects 0 to 255 needs that
     * mask.
     */
    private static byte[] digitWidths;
    private static short[] hudLayout;
    private static boolean forceRequest;
    private static int[] fixedSlots;
    private static boolean fixedMode;
    private static byte[] slotKinds;
    /**
     * slotX, slotY, slotW and slotH are four independently allocated arrays. Treating one index as
     * a single rectangle across them works only while all four have at least that many elements;
     * otherwise ArrayIndexOutOfBoundsException is thrown.
     */
    private static int[] slotX;
    private static int[] slotY;
    private static int[] slotW;
    private static int[] slotH;
    private static int[] heldKeys;
    private static int[] keyTimes;
    private static int[] keyRepeat;
    private static int[] touchX;
    private static int[] touchY;
    private static int[] touchIds;
    private static int[] tileIds;
    private static int[] tileFlags;
    private static int[] tileTimers;
    private static int[] layerX;
    private static int[] layerY;
    private static int[] layerSpeed;
    private static int[] layerIds;
    /**
     * Each path array is null until allocated. new int[n] fills it with zeros, so a fresh entry in
     * pathCost, pathParent, pathOpen or pathClosed reads 0 rather than any marker value until code
     * writes one.
     */
    private static int[] pathX;
    private static int[] pathY;
    private static int[] pathCost;
    private static int[] pathParent;
    private static int[] pathOpen;
    private static int[] pathClosed;
    private static int menuIndex2;
    private static int menuItems2;
    private static int menuOffset2;
    private static int hudY;
    private static int hudX;
    private static int hudWidth;
    private static int hudHeight;
    private static int actionTimer;
    private static int actionCooldown;
    private static boolean gameOver;
    private static boolean firstRun;
    private static int[] bonusTable;
    private static int bgOffsetY;
    private static int bgScale;
    private static int bgAlpha;
    private static int menuTop;
    private static int health;
    private static boolean initialized;
    private static int animFrame;
    private static int animDelay;
    private static int bonusMode;
    private static int bonusTimer;
    private static int bonusValue;
    private static boolean easyOn;
    private static boolean easyLocked;
    private static boolean hardLocked;
    private static int targetPosX;
    private static int targetPosY;
    private static int targetTimer;
    private static int targetIndex;
    private static int targetCount;
    private static boolean adsEnabled;
    private static int[] rewardTable;
    private static int[] rewardCounts;
    /**
     * audioState and audioTrack are shorts. audioState++ and audioState += 1 compile with an
     * implicit narrowing cast and wrap from 32767 to -32768. audioState = audioState + 1 does not
     * compile without an explicit (short) cast, because the sum is an int.
     */
    private static short audioState;
    private static short audioTrack;
    private static int[][] routeTable;
    private static int[] routeLengths;
    /**
     * Single Sprite references such as activeDialog start null. An array created as new Sprite[n]
     * holds null in every slot until each is filled, so loops over units, allSprites or enemies
     * meet nulls in unfilled slots.
     */
    private static Sprite activeDialog;
    private static Sprite[] units;
    private static int actorCount;
    private static Sprite[] allSprites;
    private static int popupCount;
    private static boolean[] spriteVisible;
    private static short[][] frameData;
    private static int[] flagData;
    private static Sprite activeItem;
    private static Sprite[] effectItems;
    private static Sprite[] effectPool;
    /**
     * Counts such as effectCount and fxCount are plain ints with no link to any array's length. A
     * count larger than the length of the array it is used with makes indexing at that count throw
     * ArrayIndexOutOfBoundsException.
     */
    private static int effectCount;
    private static int fxCount;
    private static Sprite[] enemies;
    private static int coinCount;
    private static Sprite[] itemSprites;
    private static int hitCount2;
    private static Sprite[] buildings;
    private static int coinCount2;
    private static Sprite[] bullets;
    private static int barCount;
    /**
     * pageSize, like every field declared without private, can be read and changed by any class in
     * the same package, not only by GameCore.
     */
    static int pageSize;
    private static Sprite[] actors;
    private static int actorCount2;
    private static boolean isLocked;
    private static int bonusCount;
    static int cameraX5;
    static int scrollY;
    private static int viewWidth;
    private static int viewHeight;
    private static int targetY;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int worldWidth;
    private static int bulletCount;
    private static Sprite[] bulletList;
    private static int cueCount;
    private static int cameraX4;
    private static int cameraY3;
    private static int cameraSpeed;
    private static int cameraAccel;
    private static int ammo;
    private static int ammoMax;
    private static int pathStart;
    private static int bombCount;
    private static int bombTimer;
    private static int bombRange;
    static Sprite activeSound;
    private static int bonusSlot;
    private static int altTarget;
    private static int altTimer;
    private static Animator activeWidget;
    private static Animator[] widgets;
    private static boolean isSelecting;
    private static boolean attackPending;
    private static boolean retreatPending;
    static int frameCount3;
    private static boolean retreatDone;
    private static int minimapTimer;
    private static int[][] minimapCells;
    private static int[] minimapColors;
    private static int[][] minimapMarks;
    private static int[][] minimapPaths;
    private static int[][] minimapZones;
    private static int blinkTimer;
    private static int fadeAlpha;
    /**
     * Values read from scriptCode are signed bytes, so a stored 0x90 reads as -112. Code that uses
     * such a byte as an unsigned index or compares it with values above 127 must first mask it
     * with & 0xFF.
     */
    private static byte[] scriptCode;
    private static boolean scriptPaused;
    private static short[][] scriptTables;
    private static short[] scriptArgs;
    private static int[] scriptVars;
    private static byte[] scriptFlags;
    private static Sprite[] scriptSprites;
    private static short[] scriptPositions;
    private static byte[] scriptStates;
    private static int[] scriptTimers;
    private static int scriptPc;
    private static int scriptWait;
    private static int scriptLength;
    static int[] levelData2;
    private static int[] enemyCount;
    private static int[] slotTimers;
    private static int[] slotDurations;
    static int[] animTable;
    private static boolean trackBusy;
    private static int fillColor;
    private static int bgStep;
    private static int fxStep;
    private static int bgCount;
    private static int currentBlock;
    static int anchorX3;
    static int anchorY3;
    private static String statusText2;
    private static int blockPosition;
    private static int blockCount;
    private static int blockSize;
    private static short[] barData;
    private static String message;
    private static short[] messageChars;
    private static int activeCount;
    private static int[] areaIds;
    private static int[] slotValues;
    private static int[] slotTargetX;
    private static int[] areaStates;
    private static Animator[] slotWidgets;
    private static boolean[] sfxEnabled;
    private static boolean hasFocus;
    private static int pendingRelease;
    private static int textStart;
    private static int textMinProgress;
    private static int textStep;
    private static int[] effectTimers;
    private static int textLength;
    private static int textLines;
    private static int dialogState;
    private static int selectedObject;
    private static int shakeX;
    private static int shakeY;
    private static int[][] gridCells;
    private static boolean gridReady;
    private static int gridSize;
    private static short[][] enemyData;
    private static int loopCounter;
    private static int loopIndex;
    private static boolean dirty;
    private static String menuText;
    private static short[] subOffsets;
    private static String subtitleText;
    private static int menuMode;
    private static int hoverCol;
    private static int hoverRow;
    private static int slideTimer;
    private static int panelHeight;
    private static int panelTop;
    private static int panelBottom;
    static int cursorOffset;
    private static byte[] textBytes;
    private static int chosenSlot;
    private static short[][] mapColumns;
    private static int visibleCount;
    private static int totalSlots;
    private static int visibleCols;
    private static boolean inSlotMode;
    private static Animator cursorObjLeft;
    private static Animator cursorObjRight;
    /**
     * headerEnd is a single byte. An int constant from -128 to 127 can be assigned to it without a
     * cast, but a larger value needs an explicit (byte) cast that keeps only the low eight bits:
     * (byte) 300 is 44.
     */
    private static byte headerEnd;
    private static int[] slotOrder;
    private static int orderStart;
    private static int orderTicks;
    private static short[][] collisionMap;
    private static Sprite player;
    private static int playerState;
    private static Animator arrowLeft;
    private static Animator arrowRight;
    private static Animator arrowUp;
    private static Animator arrowDown;
    private static int cellX;
    private static int cellY;
    private static int anchorX;
    private static int anchorY;
    private static int homeX;
    private static int homeY;
    private static byte[] unitLevels;
    private static int moveX;
    private static int moveY;
    private static int moveDx;
    private static int moveDy;
    private static int moveSteps;
    private static PathFinder pathFinder;
    private static int pathLength;
    private static boolean autoRoute;
    private static boolean routeDone;
    private static Sprite[] allSprites2;
    private static int[] actorIds;
    private static boolean invincible;
    private static int focusIndex2;
    private static int choiceIndex2;
    private static int buttonState;
    private static int lastFocus;
    private static Animator[] healthBars;
    private static Animator[] attackBars;
    private static short[][] unitStats;
    private static boolean attackPending2;
    static int currentLevel3;
    private static int levelCount2;
    private static int[] choiceList;
    static int choiceCount;
    /**
     * A boolean[] created with new boolean[n] starts with every element false, so matched reports
     * nothing as set until code stores true.
     */
    private static boolean[] matched;
    private static int pendingScreen;
    private static int livesLeft;
    private static boolean needsRedraw;
    private static int inputState;
    private static boolean exitRequested;
    private static int exitTimer;
    private static String exitText;
    private static int baseSpeed;
    private static short[][] enemyTable;
    private static byte difficultyByte;
    private static int[] counters2;
    private static boolean slotSet;
    private static int slotIndex;
    private static int dragMode;
    private static Animator hoverCursor;
    private static String messageText;
    private static short[] messageLayout;
    private static int scrollOffset2;
    private static int scrollMax2;
    private static int scrollStep2;
    private static String[] choiceLabels;
    private static int choiceSelected;
    static boolean drawingOverlay;
    private static int pendingLevel;
    static int cameraMode;
    private static Sprite cameraTarget;
    private static int mapHeight;
    private static int cursorX6;
    private static int cursorY5;
    private static int mapWidth;
    static int gameState2;
    private static int fadeAlpha2;
    private static int fadeSpeed2;
    private static int scrollSpeed;
    private static int shiftX;
    private static int shiftY;
    private static boolean scrollEnabled;
    private static int hitCounter;
    private static boolean initialized2;
    private static int[] enemyState;
    private static int[] enemyTimer;
    private static int[] enemyDuration;
    private static int[] enemyProgress;
    private static Animator[] buttons;
    private static boolean allyActive;
    private static boolean rivalActive;
    private static boolean bossActive;
    private static boolean menuOpen;
    private static boolean alarm;
    private static int lastMenuIndex;
    private static String[] messageLines;
    private static int[] messageTimers;
    private static boolean[] keysDown;
    /**
     * A Dialogue slot stays null and a dialogueLoaded entry stays false until each is written.
     * They are set independently, so a true entry and a non-null slot at the same index do not
     * imply each other.
     */
    private static Dialogue[] dialogues;
    private static boolean[] dialogueLoaded;
    private static int spawnIndex;
    private static int spawnTimer;
    private static int spawnDelay;
    public static int bottomLimit;
    private static Dialogue currentDialogue;
    private static Layer currentNpc;
    private static int spawnCounter;
    private static int counterLimit;
    private static boolean finishedLevel;
    private static boolean levelFailed;
    private static boolean levelPaused;
    private static boolean levelSkipped;
    /**
     * optionMusic through optionSubtitles are package-visible static flags that all start false.
     * Any class in the package can flip them, and every reader sees the same value.
     */
    static boolean optionMusic;
    static boolean optionSound;
    static boolean optionVibrate;
    static boolean optionHints;
    static boolean optionTutorial;
    static boolean optionSubtitles;
    static int activeColors;
    private static boolean exitRequested2;
    private static int[] routeData;
    private static int cameraY4;
    static int[] cellStates;
    private static int cameraX6;
    private static int cameraZoom;
    private static int[] unlockIds;
    private static String[] unlockNames;
    private static int itemCount2;
    private static int unlockAvailable;
    private static int lastKeyArg;
    private static int[] optionsList;
    private static int[] flagArray;
    static int difficulty6;
    static int chapterIndex;
    static int bossSpriteIndex;
    static int bossAnimFrame;
    static int[] animSequence;
    static int[] animDelays;
    static int[] ammoCounts;
    static boolean[] activeSlots;
    static int[] slotAmmo;
    private static Animator bonusSprite;
    private static Animator dialogIcon;
    private static Animator animRef;
    private static boolean bonusActive;
    private static int[] tempBuffer;
    private static int shakeOffset;
    private static int introTimer;
    private static short[][] tileEntries;
    private static int phase2;
    private static int phaseTimer2;
    private static int viewX;
    private static int viewY;
    private static int viewWidth2;
    private static int viewHeight2;
    private static int mode;
    private static int selectX;
    private static int selectY;
    private static int selectTimer;
    private static boolean[] enabledItems;
    private static short[] menuAnimX;
    private static short[] menuAnimY;
    private static int levelCursor;
    private static int[] levelIndices;
    private static int levelCount;
    private static int selectedIndex;
    private static short[] opcodeArgLength;
    private static String pageLabel;
    private static int phase;
    private static int animTimer;
    private static int previousIndex;
    private static int itemCount;
    private static int pageIndex;
    private static int pageCount;
    private static boolean[] boolList;
    private static int[] themeOffsets;
    private static short[] hintGlyphs;
    private static short[] footerGlyphs;
    private static int scrollOffset3;
    private static int scrollTarget3;
    private static int transitionTime;
    private static int sideChoice;
    private static int entryCount;
    private static int entryOffset;
    private static boolean selectionChanged;
    private static Animator cursorSprite;
    private static int phaseLength;
    private static int phaseStep;
    private static int phaseTimer;
    private static String titleText;
    private static String hintText2;
    private static short[] menuAnimZ;
    private static int resultValue;
    private static int lastCount;
    private static int previousCount;
    private static boolean fastForward;
    private static boolean isLastLevel;
    private static short[] costTable;
    private static int costIndex;
    private static String costLabel;
    private static boolean choiceConfirmed;
    private static int choiceTimer;
    private static boolean choiceCancelled;
    private static int menuHeight;
    private static String menuTitle;
    private static short[][] mapRows;
    /**
     * opcodeLengths holds signed bytes, capped at 127 unless masked, and opcodeArgLength holds
     * shorts, capped at 32767. An entry above those limits cannot be stored without wrapping.
     */
    private static byte[] opcodeLengths;
    private static int[] scriptStack;
    private static int[] scriptReturn;
    private static int[] attributeFlags;
    private static int[][] slotLinks;
    private static int[][] slotTargets;
    private static int[] slotSources;
    private static int cursorY4;
    private static int[] eventQueue;
    private static int scriptDepth;
    private static int idOffset;
    private static int scriptTimer;
    private static int mapIndex;
    private static boolean inputLatched;
    private static int activeCell;
    private static int eventArg;
    private static int eventType;
    private static boolean eventPending;
    private static boolean eventDone;
    private static boolean eventSkipped;
    private static int eventTimer;
    private static int eventX;
    private static int eventY;
    private static int eventTarget;
    private static boolean[] boolArray;
    private static boolean[] itemEnabled;
    private static int dialogChoice;
    private static int progress;
    private static int progressMax;
    private static int progressMin;
    private static int progressCount;
    private static boolean bannerVisible;
    private static Animator bannerSprite;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int textStartX;
    private static int textStartY;
    private static int textEndX;
    private static int textEndY;
    private static int fadeTarget;
    private static int fadeStep;
    private static int fadeId;
    private static boolean cutsceneActive;
    private static int cameraX7;
    private static int cameraY5;
    private static int tilt;
    private static int holdY;
    private static int tiltY;
    private static int stateIdle;
    private static int stateRun;
    private static int stateJump;
    private static int stateFall;
    private static int stateHit;
    private static int stateDie;
    private static int[] spawnIntervals;
    private static int[] fireIntervals;
    private static int[] growThresholds;
    private static int[] offsetTable;
    private static Sprite[] overlays;
    private static int idleTimer;
    private static int killCount;
    private static boolean spawnPaused;
    private static int elapsedTime;
    private static int timeLimit;
    private static int timeBonus;
    private static int maxSpawns;
    private static int activatedCount;
    private static Animator titleBanner;
    private static Sprite playerSprite;
    private static int heading;
    private static Animator infoBanner;
    private static Animator cameraBounds;
    private static Animator warningBanner;
    private static int extraX;
    private static int extraY;
    private static int minY;
    private static int maxY;
    private static int nearestIndex;
    private static int spawnTick;
    private static int pendingSpawns;
    private static int spawnedCount;
    private static int flashTimer;
    private static int flashColor;
    private static int flashCount;
    private static boolean fadeActive;
    private static int targetLevel;
    private static int targetStep;
    private static int[][] levelTargets;
    /**
     * animFrames is three levels deep, so animFrames[a][b][c] needs both animFrames[a] and
     * animFrames[a][b] to be non-null. Each level may have its own length, and the same holds for
     * animOffsets and layoutTable.
     */
    private static int[][][] animFrames;
    private static int animIndex;
    private static int animTick;
    private static int animLength;
    private static short[][][] animOffsets;
    private static boolean animLoop;
    private static int[] eventTypes;
    private static boolean[] spriteLoaded;
    private static int[][][] layoutTable;
    private static int layoutIndex;
    private static int layoutCount;
    private static short[] paletteTable;
    private static String errorMessage;
    private static int menuStateMain;
    private static int savedPage;
    private static int savedItem;
    private static int menuStateSub;
    private static int menuPage;
    private static int menuItem;
    private static int menuItemCount;
    private static int menuBlink;
    private static boolean confirmed;
    private static Animator cursorSprite2;
    private static int selectedOption;
    private static int scrollIndex;
    private static int rowEnd;
    private static int rowStart;
    private static short[] labelGlyphs;
    private static short[] maskTiles;
    private static boolean redrawNeeded;
    private static int boxY;
    private static int boxX;
    private static int boxH;
    private static int boxW;
    private static int scrollPixels;
    private static int columnSelect;
    private static int rowSelect;
    private static int valueSelect;
    private static int heroX;
    private static int heroY;
    private static int noisyFill;
    private static int[] stripHeights;
    private static int stripX;
    private static int stripY;
    private static boolean stripActive;
    private static int stripHeight;
    private static int filledCount;
    private static int mapW;
    private static int mapH;
    private static int[] mapCells;
    private static int mapX;
    private static int mapY;
    private static int mapScroll;
    private static int mapCursor;
    private static int mapTimer;
    private static int mapZoom;
    private static int mapMarker;
    private static Animator alertSprite;
    private static int timeLeft;
    private static int timeTotal;
    private static int timeWarning;
    private static boolean hasTarget;
    private static boolean isMapMode;
    private static int iconY;
    private static int zoomValue;
    private static int aimY;
    private static int aimY2;
    private static int bgY2;
    private static int frameH;
    private static int frameW;
    private static int aimX;
    private static int aimX2;
    private static int bgX2;
    private static int iconX;
    private static int zoomTarget;
    private static int zoomStep;
    private static Sprite hitSprite;
    private static boolean hitFlash;
    private static boolean hitShake;
    private static int hitTimer;
    private static int hitX;
    private static int hitY;
    private static int[] laneX;
    private static int[] laneY;
    private static int[] laneSpeed;
    private static int laneTimer;
    private static int laneIndex;
    private static boolean laneLocked;
    private static int fadeProgress;
    private static int innerState;
    private static int coolDown;
    private static int phase5;
    private static int laneOffsetX;
    private static int laneOffsetY;
    private static int accumX;
    private static int accumY;
    private static int aimFlag;
    private static int gauge;
    private static int bonus;
    private static int tileCount;
    private static Animator[] buttonSprites;
    private static int gameState;
    private static int nextState3;
    private static int wobble;
    private static int laneCount;
    private static int[] bonusTable2;
    private static boolean lostFlag;
    private static boolean wonFlag;
    private static int[] counts;
    private static Animator[] ballSprites;
    private static boolean ballsReady;
    private static int ballCount;
    private static int ballTimer;
    private static int ballSpeed;
    private static int[][] trackX;
    private static int[][] trackY;
    private static int[][] trackZ;
    private static int[][] trackSpeed;
    private static int[][] trackCurve;
    private static int[][] trackWidth;
    private static int[][] trackColor;
    private static int[][] trackObjects;
    private static int trackLength;
    private static int trackIndex;
    /**
     * lapTimes uses long elements, which can hold millisecond timestamps such as
     * System.currentTimeMillis() returns. An int would overflow on those.
     */
    private static long[] lapTimes;
    private static int[] lapCounts;
    private static int[] racerPositions;
    private static int[] racerSpeeds;
    private static int accel;
    private static int brake;
    private static int selectedSeg;
    private static int runLength;
    private static int runEnd;
    private static int playerLane;
    private static int baseLevelY;
    private static int cameraX8;
    private static int cameraY6;
    private static Animator laneMarker;
    private static boolean raceStarted;
    private static int nextLane;
    private static boolean rivalPassed;
    private static boolean blocking;
    private static boolean dropping;
    private static boolean finished;
    private static boolean failed;
    private static boolean boosting;
    private static boolean crashed;
    private static int activeLane;
    private static int elapsed;
    private static int goal;
    private static int progressNum;
    private static int bonusGoal;
    private static int bonusTimer2;
    private static boolean extendRight;
    private static boolean hasBonus2;
    private static int[] sineTable;
    private static int[] baseSpeeds;
    private static int[] laneLimits;
    private static int[] gapSteps;
    private static int[] laneCounts;
    private static int[] maxSpeeds;
    private static int phase22;
    private static int dragX;
    private static int dragY;
    private static int dragTimer;
    private static int[] powerupFlags;
    private static int[] powerupCounts;
    private static Animator cursorIcon;
    private static Animator backButton;
    private static int[] frameTable;
    private static int[] frameDistances;
    private static Animator listPanel;
    private static int maxX;
    private static int minY2;
    private static int maxY2;
    private static int offsetX;
    private static int offsetY;
    private static int baseW;
    private static int baseH;
    private static int baseX;
    private static int baseY;
    private static int costValue;
    private static int difficulty5;
    private static int screenState2;
    private static int areaWidth;
    private static int areaHeight;
    private static boolean timerRunning;
    private static int timerValue;
    private static int timerLimit;
    private static int timerStep;
    private static int timerTicks;
    private static int timerDisplay;
    private static int[] digitValues;
    private static int digitCount;
    private static int digitWidth;
    private static int[] scoreHistory;
    private static int historyCount;
    private static int historyIndex;
    private static int[] entityIds;
    private static long startTime;
    private static int entityX;
    private static int entityY;
    private static int entityDx;
    private static int entityDy;
    private static int entityCount;
    private static int entityIndex;
    private static int entityTimer;
    private static int entityState;
    private static boolean entityMoving;
    private static boolean entityHit;
    private static int selectX2;
    private static int selectY2;
    private static int hoverX;
    private static int hoverY;
    private static int dragStartX;
    private static int dragStartY;
    private static Sprite selectedEntity;
    private static Sprite hoveredEntity;
    private static boolean pendingReset;
    private static int difficulty2;
    private static int[] blinkTimer2;
    private static int difficulty3;
    private static int difficulty4;
    private static int frameRate;
    private static int[][] bestTimes;
    private static int[] buffer;
    /**
     * Image.getGraphics works only on a mutable Image, such as one made with
     * Image.createImage(width, height). Calling it on an immutable image throws
     * IllegalStateException, so backBuffer, backImage and offscreenImage can supply a Graphics
     * only if they were created mutable.
     */
    private static Image backBuffer;
    public static int cameraX9;
    public static int cameraY7;
    private static int[] dirtyRects;
    private static int dirtyCount;
    private static boolean scrollReset;
    private static int[] boardOffset;
    private static int boardSize;
    private static boolean fullRedraw;
    private static Image[] images;
    /**
     * sprites is public, while images is private. A SpriteSheet array allocated with new
     * SpriteSheet[n] has null elements until each sheet is stored.
     */
    public static SpriteSheet[] sprites;
    private static SpriteSheet cursorWidget;
    private static SpriteSheet atlasImage;
    public static boolean needsRedraw2;
    private static boolean flashPending;
    private static boolean flashVisible;
    private static int flashFrames;
    /**
     * graphics, bufferGraphics and overlayGraphics are set to null explicitly, which is the same
     * as the default. Static field initializers run once, in textual order, when the class is
     * initialized.
     */
    public static Graphics graphics = null;
    private static Graphics bufferGraphics = null;
    private static Graphics overlayGraphics = null;
    static boolean isSuspended;
    static int lastKey;
    /**
     * currentTime, startTime, timerStart and prevTime are longs. The difference of two of them
     * stays a long. Casting such a difference to int is exact only below 2147483647, which as
     * milliseconds is about 24.8 days.
     */
    private static long currentTime;
    static boolean keepFlag;
    /**
     * screenWidth and screenHeight start at 640 and 360 but are not final, so any class in the
     * package may overwrite them. An int pixel array covering that area would hold 640 × 360 =
     * 230400 elements.
     */
    static int screenWidth = 640;
    static int screenHeight = 360;
    /**
     * display and midlet start null. The MIDP call Display.getDisplay takes a MIDlet argument, so
     * a Display can be obtained from it only by passing a MIDlet reference.
     */
    static Display display;
    private static boolean isStarting;
    private static MIDlet midlet;
    /**
     * frameRate2 starts at 40 rather than 0. fixedFrameDelay2 starts at -1, so a test such as
     * fixedFrameDelay2 >= 0 is false until a non-negative value is stored.
     */
    private static int frameRate2 = 40;
    /**
     * lastFrameTime is the only field without static, so each GameCore object keeps its own copy.
     * Static code can reach it only through an object reference such as instance.lastFrameTime.
     * lastFrameTime2 is a separate static long.
     */
    private long lastFrameTime;
    private static int fixedFrameDelay2 = -1;
    private static Image backImage = null;
    private static Graphics imageGraphics = null;
    /**
     * keepRunning starts true, unlike the other static booleans, which start false.
     */
    private static boolean keepRunning = true;
    static int frameDelta;
    private static long lastFrameTime2;
    private static int scratchX;
    private static int scratchY;
    /**
     * instance is a static GameCore reference. It stays null until an object is stored in it, and
     * while it holds one, that object remains reachable.
     */
    static GameCore instance;
    private static byte[] boolArrayBytes;
    private static byte[] keyHeldCounts;
    /**
     * invalidValue starts at -9999. Because it is not final, it is not a compile-time constant:
     * every read fetches the field's current value, which other GameCore code may have reassigned.
     */
    private static int invalidValue = -9999;
    private static int frameStep;
    /**
     * cache and codeToKeyMap are java.util.Hashtable instances once created. Their methods are
     * synchronized, put rejects a null key or value with NullPointerException, and get returns
     * null for a missing key.
     */
    private static Hashtable cache;
    private static Hashtable codeToKeyMap;
    /**
     * saveSlotSize starts at 24 and is not final, so it can be changed at run time like any other
     * static int.
     */
    private static int saveSlotSize = 24;
    /**
     * tileSize is a blank static final. Java requires it to be assigned exactly once in a static
     * initializer before class initialization completes. With no constant initializer, its value
     * is not inlined into other classes at compile time.
     */
    static final int tileSize;
    private static Random random;
    /**
     * mathSin, lookupTable and angleCache read all zeros once allocated with new int[n]. baseUnit
     * and angle90 through angle360 are ordinary ints that read 0 until assigned.
     */
    private static int[] mathSin;
    private static int[] lookupTable;
    private static int[] angleCache;
    private static int baseUnit;
    private static int angle90;
    private static int angle180;
    private static int angle270;
    private static int angle360;
    private static int unitHeight;
    private static String currentResourceName;
    /**
     * resourceStream can keep an InputStream referenced between calls. Such a stream stays open
     * until close() is called on it, and InputStream.read returns -1 once the end is reached.
     */
    private static InputStream resourceStream;
    private static int streamMode;
    /**
     * resourceBuffer, readOffset and bytesRead are separate fields. An offset in readOffset is a
     * valid index into resourceBuffer only while it is non-negative and below
     * resourceBuffer.length.
     */
    private static byte[] resourceBuffer;
    private static int readOffset;
    private static int bytesRead;
    private static short tileBits;
    private static int[] blockOffsets;
    private static short rowDelta;
    private static short[] colorTable;
    private static int currentSection;
    static int angleScale;
    private static boolean compressed;
    private static byte[] skipBuffer;
    /**
     * byteTables is a byte[][], so each inner table is allocated on its own, may differ in length
     * and holds signed values from -128 to 127.
     */
    private static byte[][] byteTables;
    private static byte[] decodeBuffer;
    private static int decodeOffset;
    private static long timerStart;
    private static long prevTime;
    private static byte[] outputBuffer;
    private static int inputPos;
    private static short[] shortTable;
    private static long lastVibrateTime;
    private static int bytesConsumed;
    /**
     * charsetName is a String. Passing a name the platform does not support to new String(bytes,
     * name) throws UnsupportedEncodingException.
     */
    private static String charsetName;
    private static int[] stringBlockIndex;
    /**
     * stringBlocks, stringOffsets and stringCache are arrays of arrays. Each block, offset list
     * and cache row is allocated separately and may be null while the others are filled.
     */
    private static byte[][] stringBlocks;
    private static int[] stringCounts;
    private static int[][] stringOffsets;
    private static String[][] stringCache;
    private static String label0;
    private static String label1;
    private static String label2;
    private static String label3;
    private static String label4;
    private static String countryBr;
    private static String countryPt;
    private static String countryJp;
    private static String bannerText;
    private static String countryKr;
    private static String statusText3;
    private static String countryTr;
    private static String countryPl;
    private static String countryCz;
    private static String countryNl;
    /**
     * recordStore holds a javax.microedition.rms.RecordStore once opened. Record ids in a
     * RecordStore start at 1, not 0, and an opened store stays open until closeRecordStore has
     * been called as many times as it was opened.
     */
    private static RecordStore recordStore;
    private static int currentColor;
    /**
     * If colorBuffer is passed to Image.createRGBImage or Graphics.drawRGB, each element is read
     * as 0xAARRGGBB, so the top eight bits act as alpha.
     */
    private static int[] colorBuffer;
    private static Image tileImage;
    private static boolean offscreenEnabled;
    /**
     * debugMode2 is a blank static final boolean assigned once during class initialization. It is
     * not a compile-time constant, so the compiler cannot drop code guarded by it the way it can
     * for a literal constant.
     */
    static final boolean debugMode2;
    private static boolean effectsReady;
    static int activeEffects;
    static int[][] effectParams;
    static boolean processed;
    static int outWidth;
    static int outHeight;
    private static Image offscreenImage;
    private static Graphics bufferGraphics2;
    /**
     * clipX, clipY, clipW and clipH are plain ints. Graphics.setClip replaces the whole clip
     * rectangle rather than intersecting it, and a width or height of 0 leaves nothing drawable.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    /**
     * Graphics.translate adds to the current origin rather than replacing it, so translate(10, 0)
     * called twice shifts drawing by 20. Undoing a shift means translating by the negated amount.
     */
    private static int translateX;
    private static int translateY;
    /**
     * Graphics.setColor(int) uses only the low 24 bits as 0xRRGGBB, so 0xFF00FF00 and 0x0000FF00
     * produce the same green.
     */
    private static int textColor;
}
