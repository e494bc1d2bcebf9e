/*
 * Game canvas whose static fields hold all game state; the code here covers four sliding lanes, a
 * paged text panel, a scrolling list menu, resource tables and a blocked-cell grid for path
 * finding. Each frame, animateLanes moves every lane's current x toward its target and updateLanes
 * advances the lane widgets, both scaled by frameDelta. drawScene then draws the lanes at those
 * positions. Text shown through showTextBlock is wrapped into subOffsets, and the paging methods
 * step textStart through it three lines at a time. initGame must run after player, activeItem and
 * the effect and fx sprite lists are set, because it builds the PathFinder grid from them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {

    /**
     * Lane targets, arrow positions and the 180 list centre used below are hard-coded for this 640
     * by 360 size.
     */
    static int screenWidth = 640;
    static int screenHeight = 360;
    /**
     * Elapsed time per frame; passed to Animator.update and fixedScale, so lane speed does not
     * depend on frame rate.
     */
    static int frameDelta;
    private static int lastKey;
    public static MoveQueue renderer;
    private static boolean paused;
    private static int accumulatedTime;
    private static int[][] tileMap;
    private static int boardWidth;
    private static int boardHeight;
    private static int currentLevel;
    private static int animTick;
    private static int cameraX3;
    private static int activeCharacter;
    private static int currentScreen2;
    private static int choiceIndex;
    private static int animTick2;
    static int frameCounter;
    private static boolean cheatsEnabled;
    private static int[] timeoutsLong;
    private static boolean confirmed2;
    private static int menuPage;
    private static int currentState;
    private static boolean cancelled;
    private static int[] spriteFlags;
    private static int[] colorIndices;
    private static int[] hitPoints;
    private static int[] keyCodesJ;
    private static int[] activeLayout;
    private static int nextState;
    private static short[] angleTable;
    private static Sprite[] allSprites;
    private static Sprite activeItem;
    private static Sprite[] effectItems;
    private static Sprite[] fxSprites;
    private static int effectCount;
    private static int fxCount;
    private static Sprite[] enemies;
    private static Sprite[] buildings;
    private static Sprite[] bullets;
    static int pageSize;
    private static Animator[] markers;
    private static String message;
    private static short[] messageChars;
    private static int activeCount;
    private static int[] areaIds;
    private static int[] slotValues;
    /**
     * Current x of each lane slot; animateLanes moves it and placeLane draws from it.
     */
    private static int[] slotTargetX;
    /**
     * Target x of each lane slot, set from getLaneTarget; a slot is at rest when its current x
     * equals this.
     */
    private static int[] areaStates;
    private static Animator[] slotWidgets;
    /**
     * Marks slots whose animation must finish before updateLanes reports true; cleared once that
     * slot's widget is done.
     */
    private static boolean[] sfxEnabled;
    private static int pendingRelease;
    /**
     * The paging fields keep this relation: textStart is the first line shown, textLength the
     * total lines, and textStep the highest page number reached so far.
     */
    private static int textStart;
    private static int textMinProgress;
    private static int textStep;
    private static int textLength;
    private static int textLines;
    private static int selectedObject;
    /**
     * Set while the active slot is being swapped: it slides off-screen, takes the lane held in
     * lastKey3, then slides back.
     */
    private static boolean gridReady;
    private static int lastKey3;
    /**
     * Rows of 15 shorts; columns 0 to 13 come from resource 2 and column 14 is a status written at
     * run time.
     */
    private static short[][] enemyData;
    private static String menuText;
    private static short[] subOffsets;
    private static String subtitleText;
    private static int menuMode;
    private static int hoverCol;
    private static int hoverRow;
    private static int slideTimer;
    private static int panelHeight;
    private static int panelTop;
    private static int slidePhase;
    static int cursorOffset;
    private static byte[] bytes6;
    private static int chosenSlot;
    private static short[][] mapColumns;
    private static int visibleCount;
    private static int totalSlots;
    private static int visibleCols;
    private static Animator cursorObjLeft;
    private static Animator cursorObjRight;
    private static byte headerEnd;
    private static int[] orderList;
    private static int orderStart;
    private static int orderTicks;
    private static short[][] levelData;
    private static Sprite player;
    private static int playerState;
    private static Animator arrowLeft;
    private static Animator arrowRight;
    private static Animator arrowUp;
    private static Animator arrowDown;
    private static int anchorX;
    private static int anchorY;
    private static int cellX;
    private static int cellY;
    private static int homeX;
    private static int homeY;
    /**
     * Row-major grid of 12-pixel cells for path finding; index is row * mapStride + column, and 1
     * marks a blocked cell.
     */
    private static byte[] unitLevels;
    private static int pathStep;
    private static int offsetCellX;
    private static int offsetCellY;
    private static int mapStride;
    private static int mapHeight2;
    private static PathFinder pathFinder;
    private static int pathLength;
    private static boolean cameraLock;
    private static Sprite[] allSprites2;
    private static int[] actorIds;
    private static boolean invincible;
    static int currentLevel3;
    static int cameraMode;
    private static Animator[] buttons;
    static int difficulty6;
    static int chapterIndex;
    static int bossSpriteIndex;
    private static Animator dialogB;
    private static short[] footerGlyphs;
    private static short[] menuAnimZ;
    private static Animator bannerA;
    public static Renderer[] sprites;
    public static boolean needsRedraw2;
    public static Graphics graphics = null;
    /**
     * Positions are stored in 8.8 fixed point, so adding tileSize >> 1 (128) before >> 8 rounds to
     * the nearest pixel: 1000 becomes (1000 + 128) >> 8 = 4.
     */
    static final int tileSize = 256;

    /**
     * Advances every slot widget whose frame is not -1 by frameDelta. Only slots flagged in
     * sfxEnabled affect the result. A flagged slot whose animation is done loses its flag, and one
     * still playing makes the result false. The result is true when no flag was set at all.
     */
    private static boolean updateLanes() {
        boolean allDone = true;
        for (int index = 0; index < slotWidgets.length; index++) {
            Animator lane;
            if (slotWidgets[index] != null && (lane = slotWidgets[index]).frame != -1) {
                slotWidgets[index].update(frameDelta);
                if (sfxEnabled[index]) {
                    if (slotWidgets[index].isDone()) {
                        sfxEnabled[index] = false;
                    } else {
                        allDone = false;
                    }
                }
            }
        }
        return allDone;
    }

    /**
     * Draws one lane at its current x from slotTargetX and at y 360 for slots 0 to 3. Slots 0 and
     * 1 are first switched to play mode 2. An empty slot, with areaIds -1, is skipped. An index
     * outside 0 to 3 would be drawn at y 0 without the mode change.
     */
    private static void placeLane(int index) {
        if (areaIds[index] == -1) {
            return;
        }
        int pageIndex;
        pageIndex = index;
        int width = 0;
        switch (pageIndex) {
            case 0:
                width = 360;
                break;
            case 1:
                width = 360;
                break;
            case 2:
                width = 360;
                break;
            case 3:
                width = 360;
                break;
        }
        int widthValue = width;
        int keyIndex;
        keyIndex = index;
        int flag = 0;
        switch (keyIndex) {
            case 0:
                flag = 1;
                break;
            case 1:
                flag = 1;
                break;
            case 2:
                flag = 0;
                break;
            case 3:
                flag = 0;
                break;
        }
        int flags = flag;
        if ((flag & 1) != 0) {
            slotWidgets[index].setPlayMode(2);
        }
        Animator lane = slotWidgets[index];
        int targetX = slotTargetX[index];
        int posY = widthValue;
        int posX = targetX;
        Animator laneCopy = lane;
        lane.posX = posX;
        laneCopy.posY = posY;
        slotWidgets[index].refresh();
    }

    /**
     * Returns the on-screen x when flag is true and the off-screen x when it is false. Slots 0 and
     * 1 rest at 160 and leave to -400 on the left; slots 2 and 3 rest at 480 and leave to 1040 on
     * the right. Any other index gives 0.
     */
    private static int getLaneTarget(int index, boolean flag) {
        int target = 0;
        switch (index) {
            case 0:
                target = flag ? 160 : -400;
                break;
            case 1:
                target = flag ? 160 : -400;
                break;
            case 2:
                target = flag ? 480 : 1040;
                break;
            case 3:
                target = flag ? 480 : 1040;
                break;
        }
        return target;
    }

    /**
     * Draws the four lanes between two setClipRegion calls. Slots 0 and 1 share x 160 and slots 2
     * and 3 share x 480, so the order 1, 0, 2, 3 makes slot 0 paint over slot 1 and slot 3 over
     * slot 2.
     */
    private static void drawScene() {
        int screenW = screenWidth;
        Graphics gfx = graphics;
        int w1 = screenW;
        Graphics gfxA = gfx;
        Graphics gfxB = gfx;
        setClipRegion(gfx, 0, 0, w1, 360, true, screenHeight);
        placeLane(1);
        placeLane(0);
        placeLane(2);
        placeLane(3);
        int screenW2 = screenWidth;
        int screenH2 = screenHeight;
        int w2 = screenW2;
        Graphics gfxC = graphics;
        int h2 = screenH2;
        int w3 = w2;
        Graphics gfxD = gfxC;
        Graphics gfxE = gfxC;
        setClipRegion(gfxC, 0, 0, w3, h2, true, screenHeight);
    }

    /**
     * Adds 180 for slots 0 and 1 or 460 for slots 2 and 3 to base; for example, index 2 with base
     * 10 gives 470. An unknown index returns base unchanged.
     */
    private static int getRowOffset(int index, int base) {
        int offset;
        offset = 0;
        switch (index) {
            case 0:
                offset = 180;
                break;
            case 1:
                offset = 180;
                break;
            case 2:
                offset = 460;
                break;
            case 3:
                offset = 460;
                break;
        }
        int total;
        return total = offset + base;
    }

    /**
     * Drops the current message and its glyph array after setting the key state through
     * setLastKey.
     */
    private static void resetState2() {
        setLastKey(4);
        message = null;
        messageChars = null;
    }

    /**
     * True when three or fewer lines remain from textStart; for example, length 10 and start 7
     * leave 3 lines.
     */
    private static boolean isNearEnd() {
        if (textLength - textStart <= 3) {
            return true;
        }
        return false;
    }

    /**
     * A textStart below 3 means the first three-line page is showing.
     */
    private static boolean isAtStart() {
        if (textStart < 3) {
            return true;
        }
        return false;
    }

    /**
     * Moves down by textLines and resets pendingRelease to 0, so isSelectionSynced stays false
     * until it catches up with the new textMinProgress. If textStep shows this page was already
     * reached, syncSelection completes it at once.
     */
    private static void nextPage() {
        textStart += textLines;
        pendingRelease = 0;
        textMinProgress = getPageStart();
        if (textStep >= getPageCount()) {
            syncSelection();
        }
    }

    /**
     * Steps back three lines and always syncs, so a page returned to is complete at once.
     */
    private static void previousPage() {
        int lines;
        lines = textLines;
        textStart -= 3;
        pendingRelease = 0;
        textMinProgress = getPageStart();
        syncSelection();
    }

    private static boolean isSelectionSynced() {
        if (pendingRelease == textMinProgress) {
            return true;
        }
        return false;
    }

    /**
     * Sets pendingRelease to the page target and raises textStep to the current page number; for
     * example, textStart 6 with more than 3 lines gives page 3, so a textStep of 1 becomes 3.
     */
    private static void syncSelection() {
        pendingRelease = textMinProgress;
        if (textStep < getPageCount()) {
            textStep = getPageCount();
        }
    }

    /**
     * Gives the one-based number of the page at textStart, at three lines per page: start 0 gives
     * 1, 3 gives 2, and 6 gives 3. Text of three lines or fewer is always page 1.
     */
    private static int getPageCount() {
        if (textLength > 3) {
            return textStart / 3 + 1;
        }
        return 1;
    }

    /**
     * Measures textLines rows of messageChars from textStart; nextPage and previousPage store the
     * result as textMinProgress.
     */
    private static int getPageStart() {
        return Renderer.measureRows(messageChars, textStart, textLines);
    }

    /**
     * Puts a lane kind into slot and builds a fresh widget from sprites[lane + 14]. The widget
     * starts at frame 0, or at frame 1 for lane 0 when isActionCode(currentScreen2) holds or
     * cameraMode is nonzero. Giving the active slot a different kind sets gridReady, which starts
     * a slide-out and slide-in swap. The caller must keep lane + 14 within sprites.
     */
    private static void setLane(int lane, int slot) {
        if (slot == activeCount && lane != areaIds[slot]) {
            gridReady = true;
        }
        areaIds[slot] = lane;
        slotValues[slot] = 0;
        if (lane == 0 && (isActionCode(currentScreen2) || cameraMode != 0)) {
            slotValues[slot] = 1;
        }
        slotWidgets[slot] = new Animator(sprites[lane + 14], 0, 0);
        slotWidgets[slot].setRange(slotValues[slot], -1);
        sfxEnabled[slot] = false;
        int isLast;
        // Only the active slot with no swap pending targets its on-screen x. Every other slot, and
        // the active slot during a swap, targets its off-screen x.
        if ((isLast = slot == activeCount ? 1 : 0) != 0 && !gridReady) {
            areaStates[slot] = getLaneTarget(slot, true);
            return;
        }
        areaStates[slot] = getLaneTarget(slot, false);
    }

    /**
     * Moves each occupied slot toward its target by fixedScale(1333 << 8, frameDelta), rounded out
     * of 8.8 fixed point, and clamps so the slot never passes the target. For example, a raw step
     * of 5000 gives (5000 + 128) >> 8 = 20, and x 150 heading for 160 stops at 160 instead of 170.
     * Returns true only when every slot is at rest and no swap is pending.
     */
    private static boolean animateLanes() {
        boolean allDone = true;
        for (int index = 0; index < areaIds.length; index++) {
            if (areaIds[index] > -1) {
                if (slotTargetX[index] != areaStates[index]) {
                    allDone = false;
                    if (slotTargetX[index] < areaStates[index]) {
                        int stepA;
                        int stepB;
                        slotTargetX[index] = areaStates[index] < slotTargetX[index] + ((stepA = fixedScale(1333 << 8, frameDelta)) + (tileSize >> 1) >> 8) ? areaStates[index]
                                : slotTargetX[index] + ((stepB = fixedScale(1333 << 8, frameDelta)) + (tileSize >> 1) >> 8);
                    } else {
                        int stepA;
                        int stepB;
                        slotTargetX[index] = areaStates[index] > slotTargetX[index] - ((stepA = fixedScale(1333 << 8, frameDelta)) + (tileSize >> 1) >> 8) ? areaStates[index]
                                : slotTargetX[index] - ((stepB = fixedScale(1333 << 8, frameDelta)) + (tileSize >> 1) >> 8);
                    }
                } else if (index == activeCount && gridReady) {
                    // The active slot has reached its off-screen x during a swap. Install the
                    // waiting lane from lastKey3, mark it consumed with -1, and send the slot back
                    // on-screen; returning false keeps the caller animating.
                    setLane(lastKey3, index);
                    lastKey3 = -1;
                    allDone = false;
                    gridReady = false;
                    areaStates[index] = getLaneTarget(index, true);
                }
            }
        }
        return allDone;
    }

    static void setSpeed(int speed) {
        selectedObject = speed;
    }

    /**
     * Lane kinds 0 to 3 are the only values accepted.
     */
    private static boolean isValidLane(int lane) {
        switch (lane) {
            case 0:
            case 1:
            case 2:
            case 3:
                return true;
            default:
                return false;
        }
    }

    private static void setColor2(int color) {
        graphics.setColor(color);
    }

    private static void fillRect2(Graphics target, int x, int y, int w, int h) {
        target.fillRect(x, y, w, h);
    }

    /**
     * Fills from x 0 whatever the first argument holds, after setting the colour on the shared
     * graphics.
     */
    private static void fillRectColor(int unused1, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, y, w, h);
    }

    /**
     * Copies columns 0 to 13 of each resource-2 row into a new 15-wide row and starts the status
     * column 14 at 0. Every source row needs at least 14 entries, or the copy throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void loadSpriteTable() {
        short[][] table;
        enemyData = new short[(table = (short[][]) loadResource(2)).length][];
        for (int row = 0; row < enemyData.length; row++) {
            enemyData[row] = new short[15];
            enemyData[row][0] = table[row][0];
            enemyData[row][1] = table[row][1];
            enemyData[row][2] = table[row][2];
            enemyData[row][3] = table[row][3];
            enemyData[row][4] = table[row][4];
            enemyData[row][5] = table[row][5];
            enemyData[row][6] = table[row][6];
            enemyData[row][7] = table[row][7];
            enemyData[row][8] = table[row][8];
            enemyData[row][9] = table[row][9];
            enemyData[row][10] = table[row][10];
            enemyData[row][11] = table[row][11];
            enemyData[row][12] = table[row][12];
            enemyData[row][13] = table[row][13];
            enemyData[row][14] = 0;
        }
    }

    private static void clearSpriteFlags() {
        for (int row = 0; row < enemyData.length; row++) {
            enemyData[row][14] = 0;
        }
    }

    /**
     * The flag is narrowed to short and stored in status column 14.
     */
    static void setSpriteFlag(int row, int flag) {
        enemyData[row][14] = (short) flag;
    }

    /**
     * Counts rows whose status is exactly 1 and whose column 8 equals kind; kind 128 matches every
     * column 8 value. For example, two rows with column 8 equal to 5 and status 1, and one with
     * status 2, give 2 for kind 5.
     */
    private static int countActiveSprites(int kind, int unused) {
        int count = 0;
        for (int row = 0; row < enemyData.length; row++) {
            if ((kind == 128 || enemyData[row][8] == kind) && enemyData[row][14] == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * The row's status picks a column: status 1, 2, 4 or 8 selects column 1, 2, 3 or 4 of row
     * currentLevel3. Any other status, or a negative id, yields the empty string.
     */
    private static String getLabel(int row) {
        short label = -1;
        switch (enemyData[row][14]) {
            case 1:
                label = enemyData[currentLevel3][1];
                break;
            case 2:
                label = enemyData[currentLevel3][2];
                break;
            case 4:
                label = enemyData[currentLevel3][3];
                break;
            case 8:
                label = enemyData[currentLevel3][4];
                break;
        }
        if (label < 0) {
            return "";
        }
        return getString(label);
    }

    /**
     * Passes its first argument on as the text id, with panel mode 0, no subtitle and no icon.
     */
    private static void showMessage(int mode, boolean animate) {
        showTextIndexed(0, mode, -1, -1, -1, false, animate);
    }

    private static void showTextAt(int mode, int textIndex, int subIndex, int unused1, boolean withIcon, boolean animate) {
        showTextIndexed(0, mode, textIndex, -1, -1, false, animate);
    }

    /**
     * A negative id gives an empty string instead of a getString lookup.
     */
    private static void showTextIndexed(int mode, int textIndex, int subIndex, int col, int row, boolean withIcon, boolean animate) {
        showTextBlock(mode, textIndex < 0 ? "" : getString(textIndex), subIndex < 0 ? "" : getString(subIndex), col, row, withIcon, animate);
    }

    /**
     * Wraps the text with sprites[83], at width 441 for modes 1 to 6 and 544 otherwise. It sizes
     * the panel from the line count, centres it on y 163 and starts its slide. The panel is at
     * least 97 high. For example, width 4, height 20 and 3 lines give 24 * 3 - 20 + 69 + 12 = 133,
     * so panelTop is 163 - 66 = 97. buttons must exist, since buttons[3] is used outside the null
     * check.
     */
    private static void showTextBlock(int mode, String text, String subtitle, int col, int row, boolean withIcon, boolean animate) {
        if (animate) {
            playMusic(20);
        }
        menuMode = mode;
        menuText = text;
        sprites[83].setAlignment(0);
        short[] lines;
        switch (menuMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            {
                Renderer layout = sprites[83];
                String layoutText = menuText;
                Renderer layoutCopy = layout;
                lines = layout.layoutText(layoutText, 441, false);
                break;
            }
            default:
            {
                Renderer layout = sprites[83];
                String layoutText = menuText;
                Renderer layoutCopy = layout;
                lines = layout.layoutText(layoutText, 544, false);
                break;
            }
        }
        // lines[0] is the wrapped line count; the copy keeps that header plus three shorts per
        // line, and the height formula below reads it back from subOffsets[0].
        subOffsets = new short[1 + lines[0] * 3];
        tryDraw(lines, 0, subOffsets, 0, subOffsets.length);
        subtitleText = subtitle;
        panelHeight = 97;
        hoverCol = col;
        hoverRow = row;
        if (buttons != null && buttons[4] != null) {
            if (withIcon) {
                buttons[4].setImage(sprites[hoverCol]);
                buttons[4].setRange(hoverRow, -1);
            } else {
                buttons[4].setRange(-1, -1);
            }
        }
        int rowW = sprites[83].getWidth();
        int rowH = sprites[83].getHeight();
        int boxH = (rowW + rowH) * subOffsets[0] - rowH + 66 + 3;
        boxH += 12;
        panelHeight = panelHeight > boxH ? panelHeight : boxH;
        panelTop = 163 - (panelHeight >> 1);
        slidePhase = 1;
        slideTimer = -1;
        buttons[3].setRange(-1, -1);
        needsRedraw2 = true;
    }

    /**
     * headerEnd -1 means no list entry is marked; the six flag bytes all start at 0.
     */
    private static void initFlags() {
        headerEnd = -1;
        bytes6 = new byte[6];
        for (int index = 0; index < bytes6.length; index++) {
            bytes6[index] = 0;
        }
    }

    /**
     * Draws totalSlots rows of a circular list starting at orderStart. The rows are centred on y
     * 180 and spaced rowHeight - 1 apart, so neighbours share one pixel. For example, rowHeight 41
     * and 3 slots put the rows at 120, 160 and 200. Up and down arrows are added, and the cursor
     * row gets a filled box with the entry's name.
     */
    private static void drawMenuItems() {
        int selected = -1;
        int rowHeight = sprites[6].getHeight2(3);
        for (int slot = 0; slot < totalSlots; slot++) {
            int index;
            if ((index = orderStart + slot) >= orderList.length) {
                // Wraps past the end of orderList; for example, with length and visibleCount both
                // 8, orderStart 6 and slot 3 give 9, which becomes 1.
                index -= visibleCount;
            }
            int spriteIdx = orderList[index];
            short frameW = mapColumns[orderList[index]][2];
            int rowY = 180 - totalSlots * (rowHeight - 1) / 2 + slot * (rowHeight - 1);
            renderer.setPadding(3, 0, 0, 0, 0);
            renderer.drawItemAt(graphics, sprites[0], frameW + 12 + 6, frameW + 12, 418, rowY, 11, 53, slot, -1);
            renderer.resetPadding();
            if (slot == cursorOffset) {
                graphics.setColor(-1341058799);
                fillRect2(graphics, 181, rowY + 1 + 15, 149, 29);
                graphics.setColor(16777215);
                drawRect(graphics, 180, rowY + 15, 150, 30);
                drawText(getString(mapColumns[spriteIdx][0]), 83, 0, 255, rowY + 15 + 15 + 1, 3, 146);
            }
            // A row is marked when the current timeout is not negative and the entry is headerEnd,
            // or when cheats are on, orderTicks has reached that timeout and the entry is
            // chosenSlot. A later matching row replaces an earlier one.
            if (timeoutsLong[frameCounter] >= 0 && (spriteIdx == headerEnd || cheatsEnabled && orderTicks >= timeoutsLong[frameCounter] && spriteIdx == chosenSlot)) {
                selected = slot;
            }
        }
        if (totalSlots > 0) {
            int slotY;
            // Several rows use padded drawItemAt arrows below and above the list. A single row
            // draws frames 18 and 17 directly at the same two positions.
            if (totalSlots != 1) {
                int baseY = 180 + totalSlots * (rowHeight - 1) / 2;
                renderer.setPadding(0, 7, 0, 7, 14);
                renderer.drawItemAt(graphics, sprites[6], 10, 11, 415, baseY, 0, -2, 2, 0);
                slotY = 180 - totalSlots * (rowHeight - 1) / 2 - sprites[6].getHeight2(0);
                renderer.setPadding(0, 7, 14, 7, 0);
                renderer.drawItemAt(graphics, sprites[6], 0, 1, 415, slotY, 0, -1, 3, 0);
            } else {
                int baseY = 180 + totalSlots * (rowHeight - 1) / 2;
                Renderer layout = sprites[6];
                Graphics canvasGfx = graphics;
                int posY = baseY;
                Graphics canvasGfxCopy = canvasGfx;
                Renderer layoutCopy = layout;
                layout.drawFrame(canvasGfxCopy, 18, 415, posY, 0, 0, 0);
                slotY = 180 - totalSlots * (rowHeight - 1) / 2 - sprites[6].getHeight2(0);
                Renderer layout2 = sprites[6];
                Graphics canvasGfx2 = graphics;
                int posY2 = slotY;
                Graphics canvasGfxCopy2 = canvasGfx2;
                Renderer layoutCopy2 = layout2;
                layout2.drawFrame(canvasGfxCopy2, 17, 415, posY2, 0, 0, 0);
            }
            renderer.resetPadding();
            Renderer layout = sprites[6];
            Graphics canvasGfx = graphics;
            int cursorX = visibleCols;
            int posY = slotY;
            int drawX = cursorX;
            Graphics canvasGfxCopy = canvasGfx;
            Renderer layoutCopy = layout;
            layout.drawFrame(canvasGfxCopy, drawX, 415, posY, 0, 0, 0);
            // The right cursor is animated and drawn on the marked row only while peekCurrentId()
            // returns 20. The left cursor always follows cursorOffset, 25 pixels lower.
            if (selected > -1 && peekCurrentId() == 20) {
                int selY = 180 - totalSlots * (rowHeight - 1) / 2 + selected * (rowHeight - 1);
                Animator cursorRight = cursorObjRight;
                int posYRight = selY;
                Animator cursorCopy = cursorRight;
                cursorRight.posX = 418;
                cursorCopy.posY = posYRight;
                cursorObjRight.update(frameDelta);
                cursorObjRight.refresh();
            }
            int selY2 = 180 - totalSlots * (rowHeight - 1) / 2 + cursorOffset * (rowHeight - 1);
            Animator cursorLeft = cursorObjLeft;
            int leftY = selY2 + 25;
            Animator cursorLeftCopy = cursorLeft;
            cursorLeft.posX = 441;
            cursorLeftCopy.posY = leftY;
            cursorObjLeft.refresh();
        }
    }

    /**
     * Keeps columns 0 to 3 of each resource-5 row in a 15-wide row, leaving the rest 0. Column 0
     * is a string id and column 2 feeds drawItemAt in drawMenuItems.
     */
    private static void loadTableA() {
        short[][] table;
        mapColumns = new short[(table = (short[][]) loadResource(5)).length][];
        for (int row = 0; row < mapColumns.length; row++) {
            mapColumns[row] = new short[15];
            mapColumns[row][0] = table[row][0];
            mapColumns[row][1] = table[row][1];
            mapColumns[row][2] = table[row][2];
            mapColumns[row][3] = table[row][3];
        }
    }

    /**
     * Keeps only column 0 of each resource-3 row and adds two counters, columns 1 and 2, that
     * start at 0; clearTableB resets them and countMatching reads column 1.
     */
    private static void loadTableB() {
        short[][] table;
        levelData = new short[(table = (short[][]) loadResource(3)).length][];
        for (int row = 0; row < levelData.length; row++) {
            levelData[row] = new short[3];
            levelData[row][0] = table[row][0];
            levelData[row][1] = 0;
            levelData[row][2] = 0;
        }
    }

    private static void clearTableB() {
        for (int row = 0; row < levelData.length; row++) {
            levelData[row][1] = 0;
            levelData[row][2] = 0;
        }
    }

    private static int countMatching(int value) {
        int count = 0;
        for (int row = 0; row < levelData.length; row++) {
            if (levelData[row][1] == value) {
                count++;
            }
        }
        return count;
    }

    /**
     * Records the player's position as both current and home cells and creates a fresh PathFinder.
     * With an activeItem, it builds the blocked-cell grid over that item and initialises the
     * PathFinder with it. It always rebuilds the four edge arrows and the ten-entry actor lookup.
     */
    private static void initGame() {
        cellX = player.worldX;
        cellY = player.worldY;
        homeX = player.worldX;
        homeY = player.worldY;
        anchorX = toCellX(player.worldX);
        anchorY = toCellY(player.worldY);
        playerState = 1;
        cameraLock = false;
        pathFinder = new PathFinder();
        unitLevels = null;
        pathLength = -1;
        pathStep = 0;
        if (activeItem != null) {
            int stateX;
            // The item's state[0] and state[1] hold its size in 8.8 fixed point; they are rounded
            // here to whole pixels.
            int originX = (stateX = activeItem.state[0]) + (tileSize >> 1) >> 8;
            int stateY;
            int originY;
            // The height is raised to at least 12 so the grid has one row or more.
            if ((originY = (stateY = activeItem.state[1]) + (tileSize >> 1) >> 8) < 12) {
                originY = 12;
            }
            int itemWorldX;
            offsetCellX = (itemWorldX = activeItem.worldX) + (tileSize >> 1) >> 8;
            int itemWorldY;
            offsetCellY = (itemWorldY = activeItem.worldY) + (tileSize >> 1) >> 8;
            // Whole 12-pixel cells only, so a partial cell at the right or bottom edge is not in
            // the grid; for example, a 100-pixel width gives 8 columns.
            int cols = originX / 12;
            int rows = originY / 12;
            mapStride = cols;
            mapHeight2 = rows;
            unitLevels = new byte[cols * rows];
            // mark every 12-pixel cell covered by an effect item as blocked
            for (int effect = 0; effect < effectCount; effect++) {
                int effX;
                int effXPx = (effX = effectItems[effect].state[0]) + (tileSize >> 1) >> 8;
                int effY;
                int effYPx = (effY = effectItems[effect].state[1]) + (tileSize >> 1) >> 8;
                int cellW = effXPx / 12;
                int cellH = effYPx / 12;
                // Effect sizes round up instead, so a partly covered cell is still blocked; for
                // example, 30 pixels gives 2 cells plus 1.
                if (effXPx % 12 != 0) {
                    cellW++;
                }
                if (effYPx % 12 != 0) {
                    cellH++;
                }
                int wx = effectItems[effect].worldX;
                int wy = effectItems[effect].worldY;
                for (int cx = 0; cx < cellW; cx++) {
                    for (int cy = 0; cy < cellH; cy++) {
                        int offX;
                        int colIdx = toCellX(wx + ((offX = cx * 12) << 8));
                        int offY;
                        int rowIdx = toCellY(wy + ((offY = cy * 12) << 8));
                        // Cells whose index comes out negative are skipped.
                        if (colIdx >= 0 && rowIdx >= 0) {
                            unitLevels[rowIdx * mapStride + colIdx] = 1;
                        }
                    }
                }
            }
            // Each fx sprite's state[0..5] is read as three points, and markLine is called for the
            // three edges between them.
            for (int fx = 0; fx < fxCount; fx++) {
                int fx0;
                int fy0 = (fx0 = fxSprites[fx].state[0]) + (tileSize >> 1) >> 8;
                int fx1;
                int fyA = (fx1 = fxSprites[fx].state[1]) + (tileSize >> 1) >> 8;
                int fx2;
                int fxB = (fx2 = fxSprites[fx].state[2]) + (tileSize >> 1) >> 8;
                int fy2;
                int fyC = (fy2 = fxSprites[fx].state[3]) + (tileSize >> 1) >> 8;
                int fx3;
                int fxC = (fx3 = fxSprites[fx].state[4]) + (tileSize >> 1) >> 8;
                int fy3;
                int fyD = (fy3 = fxSprites[fx].state[5]) + (tileSize >> 1) >> 8;
                markLine(fy0, fyA, fxB, fyC);
                markLine(fy0, fyA, fxC, fyD);
                markLine(fxB, fyC, fxC, fyD);
            }
            // The anchor cells are computed again now that offsetCellX and offsetCellY hold this
            // item's origin.
            anchorX = toCellX(player.worldX);
            anchorY = toCellY(player.worldY);
            pathFinder.init(mapStride, mapHeight2, unitLevels, 10, 14, 10, 8);
        }
        // Arrows sit at the screen edges: left (0, 180), right (640, 180), top (320, 0) and bottom
        // (320, 350). Left and up use frame 0 and right and down use frame 1, and only the
        // vertical pair gets play mode 5.
        Animator arrowL = new Animator(sprites[9], 0, 180);
        arrowLeft = arrowL;
        Animator arrowLCopy = arrowL;
        arrowL.setRange(Animator.ANCHOR, 1);
        arrowLCopy.setRange(0, -1);
        Animator arrowR = new Animator(sprites[9], 640, 180);
        arrowRight = arrowR;
        Animator arrowRCopy = arrowR;
        arrowR.setRange(Animator.ANCHOR, 1);
        arrowRCopy.setRange(1, -1);
        Animator arrowU = new Animator(sprites[9], 320, 0);
        arrowUp = arrowU;
        Animator arrowUCopy = arrowU;
        arrowU.setRange(Animator.ANCHOR, 1);
        arrowUCopy.setRange(0, -1);
        arrowUp.setPlayMode(5);
        Animator arrowD = new Animator(sprites[9], 320, 350);
        arrowDown = arrowD;
        Animator arrowDCopy = arrowD;
        arrowD.setRange(Animator.ANCHOR, 1);
        arrowDCopy.setRange(1, -1);
        arrowDown.setPlayMode(5);
        allSprites2 = new Sprite[10];
        for (int index = 0; index < allSprites2.length; index++) {
            // Entry i holds the sprite found for first state i + 25, so entries 0 to 9 cover
            // states 25 to 34.
            allSprites2[index] = Sprite.findByFirstState(index + 24 + 1);
        }
        actorIds = new int[10];
        invincible = false;
    }
}
