/*
 * A MIDP Canvas game core that keeps nearly all of its state in static fields, fills them once in
 * the class's static block, and turns touch-style events into the canvas key model. Three entry
 * points each switch on an action code from the caller. handleAction handles the start or move of
 * a gesture, handleRelease handles a plain release, and handleRepeat finishes a gesture. Along the
 * way they update cursor, camera and drag fields, set needsRedraw, and often replay a key through
 * keyPressed and keyReleased. Camera positions are kept in 8.8 fixed point (pixels shifted left by
 * 8), while event coordinates arrive as plain pixels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all instances of this canvas share one set of state; the instance
 * methods only read and write these statics.
 */
public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {
    /**
     * Set by action 21 to 32 when the current unit lies right of the touched unit and 64 when it
     * lies left; equal positions leave the previous value in place.
     */
    private static int compareResult;
    /**
     * Tap flag written by handleRepeat action 7: true when the finishing point is within 49 pixels
     * of the press point on both axes.
     */
    private static boolean busy2;
    /**
     * frameCount and scrollOffset hold the press point in plain pixels (actions 7 and 9); they
     * start at -1 and are read back by handleRepeat action 7 to measure how far the pointer moved.
     */
    private static int frameCount;
    private static int scrollOffset;
    private static int cameraX;
    private static int cameraY;
    /**
     * dragDeltaX and dragDeltaY hold a pending drag offset in pixels; both being zero means no
     * offset is recorded, and actions 9, 16 and 17 only compute a new one in that state.
     */
    private static int dragDeltaX;
    private static int dragDeltaY;
    private static int lastKey;
    private static int menuIndex;
    private static int dragDx;
    private static int optionIndex;
    private static int dragDeltaX2;
    private static int cursorX;
    private static int spareCounter;
    private static boolean paused;
    private static int cameraX2;
    private static int[][] tileMap;
    private static int boardWidth;
    private static int boardHeight;
    private static int cameraX3;
    private static int activeCharacter;
    private static int currentScreen2;
    static int currentLevel2;
    private static int choiceIndex;
    private static int animTick2;
    static int frameCounter;
    static int[] hitTable;
    private static int[] timeoutsLong;
    private static boolean needsRedraw3;
    private static int menuPage;
    private static int currentState;
    private static boolean cancelled;
    private static boolean autoReturn;
    private static int[] keyCodesA;
    private static int[] keyCodesB;
    private static int[] spriteXs;
    private static int[] spriteYs;
    private static int[] spriteFlags;
    private static int[] keyCodesF;
    private static int[] keyCodesG;
    private static int[] colorIndices;
    private static int[] hitPoints;
    private static int[] keyCodesJ;
    private static String statusText;
    private static int lastEffect;
    private static int effectChannel;
    private static int effectSlot;
    private static int[] fixedSlots;
    private static boolean fixedMode;
    private static int[] hitBoxX;
    private static int[] hitBoxY;
    private static int[] cellWidths;
    private static int[] cellFlags;
    private static int[] heldKeys;
    private static int[] cursorY;
    private static int[] hitFlags;
    private static int[] mapTable;
    private static int[] introTable;
    private static int[] menuTableE;
    private static int[] pauseMenuItems;
    private static int[] difficultyMenuItems;
    private static int[] slotTableL;
    private static int[] slotTableM;
    private static int[] slotTableN;
    private static int[] slotTableO;
    private static int[] slotTableP;
    private static int[] slotTableQ;
    private static int[] slotTableR;
    private static int[] slotTableS;
    private static int[] cursorHistory;
    private static int[] itemFlags;
    private static int menuIndex2;
    private static int cursorX4;
    private static int cursorY3;
    private static boolean firstRun;
    private static int[] bonusTable;
    private static int bgScale;
    private static int bgAlpha;
    private static int menuTop;
    private static int health;
    private static int cursorX3;
    private static int hitCount;
    private static int targetIndex;
    private static boolean adsEnabled;
    private static int[] rewardTable;
    private static int[] rewardTableExtra;
    private static short audioState;
    private static short cursorIndex2;
    private static int[][] actionTable;
    private static Sprite[] units;
    private static Sprite[] enemies;
    private static Sprite[] bullets;
    private static int cameraX4;
    private static int cameraY3;
    private static int bonusC;
    private static int[][] configTableA;
    private static int[][] configTableB;
    private static int[][] cellData;
    private static int blinkTimer;
    private static int fadeAlpha;
    private static int blinkPhase;
    private static int bgCount;
    private static boolean dirty;
    /**
     * Package-visible; written by action 11 in both handleAction and handleRepeat from the event's
     * extra argument.
     */
    static int cursorOffset;
    private static int chosenSlot;
    private static int focusIndex2;
    private static int choiceIndex2;
    private static int buttonState;
    private static boolean attackPending2;
    private static int inputState;
    private static int dragMode;
    private static int choiceSelected;
    private static int hitCounter;
    private static int lastKeyArg;
    private static int viewY;
    private static int viewHeight2;
    private static int choiceIndex5;
    private static int pendingSlot;
    private static boolean comboActive;
    private static int eventArg;
    /**
     * cameraX7 and cameraY5 are camera coordinates in 8.8 fixed point; action 16 with -2 writes
     * them straight from the touch point, and action 5 can reset cameraY5 on screens 12 and 5.
     */
    private static int cameraX7;
    private static int cameraY5;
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
    private static int lastSpawn;
    private static int minY;
    private static int maxY;
    private static int[] eventTypes;
    private static int[][][] layoutTable;
    private static int menuStateNone;
    private static int menuStateMain;
    private static int activeMinY;
    private static int activeMaxY;
    private static int columnSelect;
    private static int[] aimTolX;
    private static int[] aimTolY;
    private static int[] distanceA;
    private static boolean hideBoard;
    private static int[] bonusTable2;
    private static int[] counts;
    private static boolean adsActive;
    private static int[] sineTable;
    private static int[] baseSpeeds;
    private static int[] laneLimits;
    private static int[] gapSteps;
    private static int[] laneCounts;
    private static int[] maxSpeeds;
    private static int dragEnabled;
    private static int[] frameTable;
    private static int[] frameDistances;
    private static int centerX2;
    private static int centerY2;
    private static long startTime;
    private static int camFixedX;
    private static int camFixedY;
    private static int cheatCol;
    private static int[][] bestTimes;
    private static int[] buffer;
    private static Image backBuffer;
    public static int cameraX9;
    public static int cameraY7;
    private static int[] dirtyRects;
    private static int blinkTimer2;
    private static boolean scrollReset;
    private static int[] boardOffset;
    /**
     * Public and shared; action 5 reads entry 1 through lookupValue, so that entry must be filled
     * before such an event arrives.
     */
    public static Renderer[] sprites;
    public static boolean needsRedraw;
    private static int difficulty4;
    /**
     * layoutTable is computed from screenWidth and screenHeight while the class loads, after these
     * initializers run, so changing them later does not move the layout entries.
     */
    static int screenWidth = 640;
    static int screenHeight = 360;
    /**
     * A blank static final, so the static block must assign it exactly once; 256 is 1.0 in the 8.8
     * fixed point used for camera values, and tileSize >> 1 is half a pixel.
     */
    static final int tileSize;
    private static int angleSteps;
    private static int angle90;
    private static int angle180;
    private static int angle270;
    private static int angle360;
    private static int fixedPi;
    private static int spareValue;
    private static String encoding;
    private static String langEn;
    private static String langDe;
    private static String langFr;
    private static String langIt;
    private static String langEs;
    private static String langBr;
    private static String langPt;
    private static String langJp;
    private static String langCn;
    private static String langKr;
    private static String langRu;
    private static String langTr;
    private static String langPl;
    private static String langCz;
    private static String langNl;
    private static boolean enabledFlag;
    static final boolean buildFlag;
    private static boolean disabledFlag;
    static int sharedValue;
    static int[][] sharedTable;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    private static int imageOffsetX;
    private static int imageOffsetY;

    static {
        // Assigned first so the later arithmetic that uses tileSize sees its value.
        tileSize = 256;
        // Angles use 256 steps per full circle.
        angleSteps = 256;
        // Integer math over 256 steps gives exact quarters: 90*256/360 = 64, 180 gives 128, 270
        // gives 192 and 360 gives 256.
        angle90 = 90 * angleSteps / 360;
        angle180 = 180 * angleSteps / 360;
        angle270 = 270 * angleSteps / 360;
        angle360 = 360 * angleSteps / 360;
        fixedPi = 804;
        spareValue = 0;
        encoding = "UTF-8";
        langEn = "EN";
        langDe = "DE";
        langFr = "FR";
        langIt = "IT";
        langEs = "ES";
        langBr = "BR";
        langPt = "PT";
        langJp = "JP";
        langCn = "CN";
        langKr = "KR";
        langRu = "RU";
        langTr = "TR";
        langPl = "PL";
        langCz = "CZ";
        langNl = "NL";
        enabledFlag = true;
        buildFlag = true;
        disabledFlag = false;
        sharedValue = 0;
        sharedTable = null;
        offscreenImage = null;
        offscreenGraphics = null;
        imageOffsetX = 0;
        imageOffsetY = 0;
        compareResult = 0;
        busy2 = false;
        // -1 marks that no press point has been stored yet; handleRepeat action 7 still subtracts
        // from it if no press came first.
        frameCount = -1;
        scrollOffset = -1;
        cameraX = 0;
        cameraY = 0;
        dragDeltaX = 0;
        dragDeltaY = 0;
        lastKey = 0;
        menuIndex = 0;
        dragDx = 0;
        optionIndex = 0;
        dragDeltaX2 = 0;
        cursorX = 0;
        spareCounter = 0;
        paused = false;
        boardWidth = 10;
        boardHeight = 10;
        cameraX3 = 0;
        activeCharacter = -1;
        currentScreen2 = -1;
        currentLevel2 = -1;
        choiceIndex = -1;
        animTick2 = -1;
        frameCounter = -1;
        hitTable = new int[]{5000, 15000, -1};
        timeoutsLong = new int[]{2000, 10000, -1};
        menuPage = -1;
        currentState = -1;
        cancelled = false;
        autoReturn = false;
        keyCodesA = null;
        keyCodesB = new int[]{35, 177, 38, 37, 30, 1, 31, 32, 0, 33, 40, 2, 145, 0, 167, 175, 36, 42, 39, 150, 0, 34};
        spriteXs = new int[]{173, 186, 181, 183, 185, 188, 180, 155, 156, 157, 0, 41, 150, 39, 150, 0, 165, 166, 168, 171,
                160, 167, 172, 161, 139, 169, 2, 145, 0, 210, 158, 164, 159, 176, 174};
        spriteYs = new int[]{173, 181, 183, 185, 180, 155, 156, 157, 0, 41, 150, 39, 150, 0, 171, 160, 167, 172, 161, 139,
                169, 2, 145, 0, 210, 158, 164, 159, 174};
        spriteFlags = new int[]{182, 181, 184, 183, 185, 189, 2, 145, 0, 180, 187};
        keyCodesF = new int[]{22, 21, 20};
        keyCodesG = new int[]{2, 190, 145, 0, 194};
        colorIndices = new int[]{198, 2, 144, 0};
        hitPoints = new int[]{199, 2, 144, 0};
        keyCodesJ = new int[]{182, 181, 184, 183, 185, 144, 180, 187, 198, 2, 144, 0};
        int[] spareItemsFirst = {200, 2, 144, 0};
        int[] spareItemsSecond = {201, 2, 144, 0};
        statusText = "";
        lastEffect = -1;
        effectChannel = -1;
        effectSlot = -1;
        fixedSlots = new int[]{30, 31, 25, 32, 29, 26, 33, 27, 44};
        fixedMode = false;
        hitBoxX = new int[]{87, 65, 167, 66, 69, 71, 72, 77};
        hitBoxY = new int[]{88, 71, 72, 167, 63, 76};
        cellWidths = new int[]{115, 120, 114, 2};
        cellFlags = new int[]{36, 37};
        int[] sparePair = {6, 7};
        heldKeys = new int[]{142, 143};
        cursorY = new int[]{32, 31, 80, 79, 74};
        hitFlags = new int[]{196, 197, 198};
        mapTable = new int[]{50, 51, 52};
        introTable = new int[]{50, 51, 52};
        menuTableE = new int[]{0};
        int[] spareQuad = {96, 97, 98, 76};
        pauseMenuItems = new int[]{194, 195, 142, 143};
        difficultyMenuItems = new int[]{168, 169, 170, 171};
        slotTableL = new int[]{172, 173, 174};
        slotTableM = new int[]{175, 176, 177};
        slotTableN = new int[]{178, 179, 180};
        slotTableO = new int[]{181, 182};
        slotTableP = new int[]{183, 184, 185};
        slotTableQ = new int[]{186, 187, 188};
        slotTableR = new int[]{189, 190, 191};
        slotTableS = new int[]{192, 193};
        cursorHistory = new int[17];
        itemFlags = new int[20];
        firstRun = true;
        bonusTable = new int[]{9, 7, 15, 13};
        bgScale = -1;
        bgAlpha = -1;
        menuTop = -1;
        health = -1;
        cursorX3 = -1;
        hitCount = -1;
        targetIndex = -1;
        adsEnabled = false;
        rewardTable = new int[]{0, 1, 2, 3, 4, 5, 6, 7, -1, 9, 10};
        rewardTableExtra = new int[]{11, 12, 13, 14, 15, 16, 17, 18, 19, -1, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
                31, 32, 33, 34, -1, 36, -1, 37};
        audioState = -1;
        cursorIndex2 = -1;
        // An empty array rather than null, so a length check reads zero instead of throwing
        // NullPointerException.
        actionTable = new int[0][];
        int[] spareOffsets = {100, 0, 0, -100};
        configTableA = new int[][]{{4, 3, 7}, {6, 7, 12}, {0, 1, 0}, {8, 9, 16}, {6, 7, 12}, {4, 3, 7}, {-1, -1, -1},
                {25, 26, 43}, {27, 28, 48}, {10, 11, 39}, {-1, -1, -1}, {-1, -1, -1}};
        configTableB = new int[][]{{4, 3, 7}, {6, 7, 12}, {0, 1, 0}, {8, 9, 16}, {6, 7, 12}, {4, 3, 7}, {25, 26, 43},
                {27, 28, 48}, {10, 11, 39}, {-1, -1, -1}, {-1, -1, -1}};
        cellData = new int[][]{{4, 3, 7}, {6, 7, 12}, {0, 1, 0}, {8, 9, 16}, {6, 7, 12}, {4, 3, 7}, {25, 26, 43},
                {27, 28, 48}, {10, 11, 39}, {-1, -1, -1}, {-1, -1, -1}};
        fadeAlpha = -1;
        dirty = false;
        chosenSlot = -1;
        focusIndex2 = -1;
        choiceIndex2 = -1;
        buttonState = -1;
        attackPending2 = false;
        inputState = 0;
        dragMode = -1;
        hitCounter = 0;
        viewY = 5;
        viewHeight2 = 0;
        pendingSlot = -1;
        comboActive = false;
        stateIdle = 0;
        stateRun = 1;
        stateJump = 2;
        stateFall = 3;
        stateHit = 5;
        stateDie = 7;
        spawnIntervals = new int[]{1500, 2000, 2500};
        fireIntervals = new int[]{3000, 2500, 2000};
        growThresholds = new int[]{2500, 2000, 1500};
        offsetTable = new int[]{5000, 0, -5000};
        lastSpawn = -1;
        minY = -100;
        maxY = 421;
        eventTypes = new int[]{36, 35, 60, 39, 5, 59, 70};
        // Entries are derived from the screen size at load time; with 640 by 360, screenHeight >>
        // 1 is 180 and (screenWidth >> 1) - 148 is 172.
        layoutTable = new int[][][]{{{35, 0, 198, screenHeight >> 1, 47, screenHeight >> 1},
                {36, 0, 198, screenHeight >> 1, 47, screenHeight >> 1}},
                {{60, 0, 0, 0, -136, 0}},
                {{35, 0, (screenWidth >> 1) - 148, screenHeight >> 1, (screenWidth >> 1) + 147, screenHeight >> 1},
                {39, 0, 0, 0, -295, 0}, {39, 2, 83, 103, -212, 103}, {39, 5, 400, 76, 105, 76}},
                {{5, 6, 145, 105, -91, 105}},
                {{35, 0, screenWidth >> -59, screenHeight >> 1, (screenWidth >> 1) + 59, screenHeight >> 1},
                {59, 0, 0, 40, -119, 40}},
                {{70, 0, 0, 0, -335, 0}}};
        menuStateNone = 0;
        menuStateMain = 1;
        activeMinY = 60;
        activeMaxY = 330;
        aimTolX = new int[]{3, 0, -3};
        aimTolY = new int[]{3, 0, -3};
        distanceA = new int[]{7500, 10000, 15000};
        hideBoard = false;
        bonusTable2 = new int[]{30000, 25000, 20000};
        counts = new int[]{5, 2, 1};
        adsActive = false;
        // Sine for 0..90 degrees, 16384 = 1.0
        sineTable = new int[]{0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240,
                4516, 4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438, 8682,
                8923, 9162, 9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982,
                12176, 12365, 12551, 12733, 12911, 13085, 13255, 13421, 13583, 13741, 13894, 14044, 14189, 14330,
                14466, 14598, 14726, 14849, 14968, 15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826,
                15897, 15964, 16026, 16083, 16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382,
                16384};
        baseSpeeds = new int[]{60000, 45000, 30000};
        int[] spareSteps = {3, 4, 5};
        laneLimits = new int[]{75, 65, 50};
        gapSteps = new int[]{10, 12, 14};
        laneCounts = new int[]{5, 8, 11};
        maxSpeeds = new int[]{30, 35, 40};
        frameTable = new int[]{126, 123, 124, 122, 125};
        frameDistances = new int[]{30000, 25000, 20000};
        startTime = 0L;
        cheatCol = -1;
        bestTimes = new int[][]{new int[0], {6, 3, 95, 63, 56, 64, 83, 65}, {24}, {11, 13, 20}, {12}, {39, 44, 22},
                {64, 61, 62, 65, 66, 67, 11, 17, 52, 27, 18, 54, 51}, new int[0], {12}, {29}, {11, 13, 20}, {5, 3, 29},
                {3}, {90, 89, 3}, new int[0]};
        int[][] spareLists = {new int[0], {4, 5}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
                new int[0], new int[0], new int[0], new int[0], new int[0]};
        buffer = new int[4];
        // A mutable off-screen image allocated when the class loads, so its memory is taken before
        // any instance exists.
        backBuffer = Image.createImage(676, 396);
        cameraX9 = 0;
        cameraY7 = 0;
        dirtyRects = new int[24];
        blinkTimer2 = 0;
        scrollReset = true;
        boardOffset = new int[4];
        difficulty4 = -1;
    }

    /**
     * Returns cameraX2, the same value the handlers compare with 21 to hold back selection and
     * redraws while attackPending2 is set.
     */
    public final int getCurrentState() {
        return cameraX2;
    }

    /**
     * arg0 is usually a key code passed on to keyPressed, arg1 an index or a negative sentinel (-1
     * or -2), and x, y a point in pixels. Action codes without a case, such as 2, 4, 14 and 19,
     * change nothing.
     */
    public final void handleAction(int action, int arg0, int arg1, int x, int y) {
        switch (action) {
            case 1:
                // Wraps the index into 0..cursorY3-1 when the sum is not negative. For example,
                // arg0 3, cursorX4 4 and cursorY3 5 give 2. A zero cursorY3 throws
                // ArithmeticException, and a negative sum gives a negative result under Java's
                // remainder.
                menuIndex2 = (arg0 + cursorX4) % cursorY3;
                needsRedraw = true;
                break;
            case 3:
                choiceIndex5 = arg0;
                needsRedraw = true;
                break;
            case 5:
                // Stores the touch point in 8.8 fixed point, so x = 100 becomes 25600.
                cameraX4 = x << 8;
                cameraY3 = y << 8;
                keyPressed(arg0);
                // Only screens 12 and 5 move the vertical camera here. With arg1 -1 it goes to
                // half of the value sprites[1] returns for 53, so 300 gives 150 << 8 = 38400 and
                // 301 also gives 150. With -2 it goes to pixel 277.
                if(currentScreen2 == 12 || currentScreen2 == 5) {
                int yPos = sprites[1].lookupValue(53);
                if(arg1 == -1 ) {
                    cameraY5 = (yPos >> 1) << 8;
                } else if(arg1 == -2) {
                    cameraY5 = 277 << 8;
                }
                }
                break;
            case 6:
                needsRedraw = true;
                break;
            case 7:
                cameraX4 = x << 8;
                cameraY3 = y << 8;
                // Keeps the press point in plain pixels so handleRepeat action 7 can later decide
                // whether the gesture was a tap.
                frameCount = x;
                scrollOffset = y;
                break;
            case 8:
                eventArg = arg1;
                break;
            case 9:
                frameCount = x;
                scrollOffset = y;
                // The key is forwarded on a move only while dragMode is 1.
                if(dragMode == 1) keyPressed(arg0);
                // A non-negative arg1 both sets dragEnabled and records the raw point as the drag
                // offset, replacing any earlier one.
                if(arg1 >= 0) {
                    dragEnabled = arg1;
                    dragDeltaX = x;
                    dragDeltaY = y;
                }
                // With -1, the offset from centerX2, centerY2 is recorded only when none is
                // pending, so later moves keep the first offset. A move exactly at the centre
                // yields zeros, and the offset is computed again on the next move.
                if(arg1 == -1 && dragDeltaX == 0 &&  dragDeltaY == 0) {
                    dragDeltaX = x - centerX2;
                    dragDeltaY = y - centerY2;
                }
                break;
            case 10:
                menuIndex = y;
                lastKey = x;
                break;
            case 11:
                cursorOffset = arg1;
                break;
            case 12:
                hideBoard = true;
                menuIndex = y;
                lastKey = x;
                break;
            case 13:
                dragDeltaY = dragDeltaX = 0;
                keyPressed(arg0);
                break;
            case 15:
                lastKey = x;
                break;
            case 16:
                if(arg1 == -1 && dragDeltaX == 0 &&  dragDeltaY == 0) {
                    // Adding tileSize >> 1 before shifting rounds the fixed-point camera to the
                    // nearest pixel. For example, cameraX7 25800 gives (25800 + 128) >> 8 = 101,
                    // so a touch at x 130 records an offset of 29.
                    dragDeltaX = x - ((cameraX7 + (tileSize >> 1)) >> 8);
                    dragDeltaY = y - ((cameraY5 + (tileSize >> 1)) >> 8);
                }
                // The -2 sentinel moves the camera straight to the touch point instead of
                // recording an offset.
                if (arg1 == -2) {
                    cameraX7 = x << 8;
                    cameraY5 = y << 8;
                }
                break;
            case 17:
                if(arg1 == -1 && dragDeltaX == 0 &&  dragDeltaY == 0) {
                    // Same rounding as action 16, measured from camFixedX and camFixedY, but there
                    // is no -2 branch, so this camera never moves here.
                    dragDeltaX = x - ((camFixedX + (tileSize >> 1)) >> 8);
                    dragDeltaY = y - ((camFixedY + (tileSize >> 1)) >> 8);
                }
                break;
            case 18:
                choiceSelected = arg1;
                break;
            case 20:
                lastKeyArg = arg1;
                break;
            case 21:
                // Skipped only when cameraX2 is 21 and attackPending2 is set; any other
                // combination lets the selection go ahead.
                if (cameraX2 != 21 || !attackPending2) {
                    Sprite spriteA = units[bonusC];
                    // updateScreenPos runs before screenX is read, so the left-or-right comparison
                    // uses current positions rather than stale ones.
                    spriteA.updateScreenPos();
                    int xA = spriteA.screenX;
                    Sprite spriteB = units[arg1];
                    spriteB.updateScreenPos();
                    int xB = spriteB.screenX;
                    if(xA > xB)
                        compareResult = 32;
                    else
                        if(xA < xB)
                        compareResult = 64;
                    // updateGame(false) runs before selectUnit(arg1), so the update still sees the
                    // previous selection along with the new compareResult.
                    updateGame(false);
                    selectUnit(arg1);
                }
                break;
            case 22:
                // A press followed at once by a release replays a full key tap through the normal
                // key path.
                keyPressed(arg0);
                keyReleased(arg0);
                break;
            case 23:
                dragDeltaX = x;
                dragDeltaY = y;
                break;
            case 24:
                columnSelect = arg1;
                needsRedraw = true;
                break;
            case 0:
                // Same guard as action 21: only a redraw request, held back during the pending
                // attack in state 21.
                if (cameraX2 != 21 || !attackPending2) {
                    needsRedraw = true;
                }
                break;
            case 25:
                needsRedraw = true;
                keyPressed(arg0);
                keyReleased(arg0);
                break;
        }
    }

    /**
     * Handles a plain release; actions without a case, including 10 and 12, have no effect.
     */
    public final void handleRelease(int action, int key) {
        switch (action) {
            case 1:
                // -1 clears the menu entry that action 1 highlighted.
                menuIndex2 = -1;
                needsRedraw = true;
                break;
            case 3:
                needsRedraw = true;
                break;
            case 5:
                // The key is released before the buffers are cleared, so keyReleased still sees
                // the held state.
                keyReleased(key);
                clearKeyBuffers();
                break;
            case 10:
                break;
            case 0:
                if (cameraX2 != 21 || !attackPending2) {
                    needsRedraw = true;
                }
                break;
            case 23:
                // Action 23 is the only place in these handlers that resets cameraX and cameraY.
                cameraX = cameraY = 0;
                break;
            case 13:
                keyReleased(key);
                break;
            case 12:
                break;
        }
    }

    /**
     * Every action starts by clearing the key buffers, so any held state is dropped before a
     * branch replays a key.
     */
    public final void handleRepeat(int action, int key, int arg, int x, int y) {
        clearKeyBuffers();
        switch (action) {
            case 1:
                // Uses the same wrap as action 1, then sends 53, which is Canvas.KEY_NUM5 in MIDP,
                // as a press and release so the chosen entry is confirmed through the key path.
                menuIndex2 = (key + cursorX4) % cursorY3;
                needsRedraw = true;
                keyPressed(53);
                keyReleased(53);
                break;
            case 3:
                choiceIndex5 = key;
                needsRedraw = true;
                keyPressed(53);
                keyReleased(53);
                break;
            case 5:
                keyReleased(key);
                clearKeyBuffers();
                break;
            case 6:
            case 4:
                keyPressed(key);
                keyReleased(key);
                break;
            case 7:
                // x is reused to hold the absolute horizontal distance from the stored press
                // point. For example, a press at 100 and a finish at 130 give 30; with a vertical
                // distance of 40 both are under 50, so the gesture counts as a tap, while 60 on
                // either axis does not.
                x = frameCount - x;
                if (x < 0) {
                    x = -x;
                }
                int dy = scrollOffset - y;
                if (dy < 0) {
                    dy = -dy;
                }
                // A release close to the press point counts as a tap.
                if (x < 50 && dy < 50) {
                    busy2 = true;
                } else {
                    busy2 = false;
                }
                // The drag offset is cleared whether or not the gesture was a tap.
                dragDeltaY = dragDeltaX = 0;
                // Only a tap with a negative arg replays the key, and busy2 is then reset. A tap
                // with a non-negative arg leaves busy2 true.
                if (arg < 0 && busy2) {
                    keyPressed(key);
                    keyReleased(key);
                    busy2 = false;
                }
                break;
            case 8:
                keyPressed(key);
                keyReleased(key);
                break;
            case 17:
                // Offsets are cleared before the key is replayed here, while action 16 replays
                // first and clears afterwards.
                dragDeltaX = dragDeltaY = 0;
                keyPressed(key);
                keyReleased(key);
                break;
            case 9:
                if(arg >= 0) {
                    dragEnabled = arg;
                }
                // A pending offset is applied through computeScaledPositions and then
                // scrollPixels, in that order, before it is zeroed. With no offset, both calls are
                // skipped.
                if(dragDeltaX != 0 || dragDeltaY != 0) {
                    computeScaledPositions();
                    scrollPixels();
                }
                dragDeltaY = dragDeltaX = 0;
                keyPressed(key);
                keyReleased(key);
                break;
            case 10:
                break;
            case 11:
                cursorOffset = arg;
                keyPressed(key);
                keyReleased(key);
                break;
            case 12:
                hideBoard = false;
                break;
            case 13:
                keyReleased(key);
                break;
            case 15:
                // armed is set only when adsActive is true and the key is 53 or -5; otherwise
                // nothing changes.
                if(adsActive && (key == 53  || key == -5))
                    armed = true;
                break;
            case 16:
                keyPressed(key);
                keyReleased(key);
                dragDeltaX = dragDeltaY = 0;
                break;
            case 18:
                choiceSelected = arg;
                keyPressed(key);
                keyReleased(key);
                break;
            case 20:
                lastKeyArg = arg;
                // A negative arg is still stored in lastKeyArg but sends no key.
                if(arg >= 0) {
                    keyPressed(key);
                    keyReleased(key);
                }
                break;
            case 21:
                if (cameraX2 != 21 || !attackPending2) {
                    // selectUnit runs before the key is replayed, so the key handling sees the
                    // newly selected unit; the same state-21 guard as handleAction applies.
                    selectUnit(arg);
                    keyPressed(key);
                    keyReleased(key);
                }
                break;
            case 23:
                cameraX = cameraY = 0;
                break;
            case 0:
                // Unlike handleAction action 0, this also replays the key before asking for a
                // redraw, under the same state-21 guard.
                if (cameraX2 != 21 || !attackPending2) {
                    keyPressed(key);
                    keyReleased(key);
                    needsRedraw = true;
                }
                break;
        }
    }
}
