/*
 * Runs one item-detail screen on a J2ME canvas, and also sets up message boxes and a stack of
 * script slots loaded per map. doGameLogic and render share d_phase: phase 0 animates the panel
 * open over 300 time units, phase 2 handles paging, text scrolling and confirm or back keys, and
 * phase 1 animates the panel closed. Item text is laid out once per page change by loadTitleGlyphs
 * and loadSubtitleGlyphs, and render only draws those cached layouts. loadMap must run before
 * openSlot, because openSlot returns -1 while scripts is null.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so every screen and script helper below shares one copy of it.
 */
public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {
    private static boolean initialized;
    private static int tickCount;
    private static int lastTick;
    private static int frameCounter;
    private static int keyState;
    private static int keyPressed;
    private static int keyReleased;
    private static int pointerX;
    private static int pointerY;
    public static MoveQueue renderer;
    private static boolean optionEnabled;
    private static boolean optionChanged;
    private static int[][] tileMap;
    private static int selectedId;
    static int worldIndex;
    static int levelIndex;
    private static int[] keyCodes;
    private static int[] keyTimes;
    private static boolean keyLocked;
    private static short[] angleTable;
    private static int[] scrollLimits;
    private static int[] scrollOffsets;
    private static int cameraX;
    private static int cameraY;
    private static int dragStartX;
    private static int dragStartY;
    private static int lastKey;
    private static int menuIndex;
    private static int repeatTimer;
    private static int[][] layoutBoxes;
    private static Sprite[] sprites;
    private static Sprite[] effectSprites;
    private static Sprite[] hudSprites;
    static int currentLevel;
    private static boolean specialEventFound;
    static int stageIndex;
    private static int[] usedTypes;
    private static short[][] itemTable;
    static int selectedItem;
    private static int pageIndex;
    private static int[] pageItems;
    static int pageCount;
    private static Animator[] animators;
    private static Dialogue[] dialogues;
    private static boolean[] dialogueLoaded;
    private static int dialogueCount;
    private static boolean d_exit;
    /**
     * Screen phase: 0 is the opening transition, 1 is the closing transition and 2 is interactive;
     * any other value does nothing in either doGameLogic or render.
     */
    private static int d_phase;
    /**
     * Counts down by frameDelta from 300 during phases 0 and 1.
     */
    private static int transitionTime;
    private static int d_viewX;
    private static int d_viewY;
    private static int d_viewW;
    private static int d_viewH;
    /**
     * 0 is view-only, 1 adds a selection list with confirm, and 2 adds scrolling and a confirm
     * that sets d_exit.
     */
    private static int d_mode;
    private static int selectAction;
    private static int selectParam;
    private static int selectExtra;
    private static boolean[] rowUsed;
    private static short[] titleGlyphs;
    private static short[] subtitleGlyphs;
    private static int textScroll;
    private static int themeIndex;
    private static boolean[] rowEnabled;
    private static int[] themeOffsets;
    private static short[] themeTextNarrow;
    private static short[] themeTextWide;
    private static int selection;
    private static int pendingSelection;
    private static int rowCount;
    private static short[] rowBuffer;
    private static int messageId;
    private static String messageText;
    private static boolean messageHasControls;
    private static int messageBarY;
    private static boolean messageHasButton;
    private static int messageHeight;
    private static String wrappedMessage;
    private static short[][] scripts;
    private static byte[] opcodeArgCounts;
    private static int[] slotScript;
    private static int[] slotPosition;
    private static int[] slotTimer;
    private static int[][] slotLocals;
    private static int[][] slotStack;
    private static int[] slotWait;
    private static int levelScriptCount;
    private static int[] slotState;
    private static int scriptSet;
    /**
     * Index of the top script slot, or -1 when the stack is empty; it never goes past 9 through
     * openSlot's bounds check.
     */
    private static int activeSlot;
    private static int queuedScript;
    /**
     * Script id that clearSlotsPending opens once and then clears.
     */
    private static int pendingScript;
    private static int scriptTarget;
    private static int scriptSource;
    private static int scriptCounter;
    private static boolean scriptHalted;
    private static Animator cursorAnimator;
    private static int[][][] pathTable;
    private static short[] pathLengths;
    private static Animator markerAnimator;
    private static boolean fullWidthText;
    public static Renderer[] renderers;
    private static Renderer uiRenderer;
    public static boolean needsRedraw;
    public static Graphics graphics = null;
    static int screenHeight = 360;
    static int frameDelta;
    /**
     * Fixed-point scale of 8 fractional bits; half of it is added before a shift by 8 to round to
     * the nearest whole pixel.
     */
    static final int roundingUnit = 256;
    private static String statusText;
    private static String promptText;

    /**
     * Advances the screen by one frame of frameDelta, changing phase and view rectangle and
     * applying the key slots found this frame.
     */
    private static void doGameLogic() {
        switch (d_phase) {
            case 0:
                // Passes the small start rectangle, the full panel rectangle and the remaining
                // time out of 300 to setViewInterpolated while time remains.
                if ((transitionTime -= frameDelta) > 0)
                    setViewInterpolated(320, 360, 8, 4, 46, 67, 546, 169, transitionTime, 300);
                else {
                    // Snaps exactly to the final rectangle when the countdown overshoots below
                    // zero, so the interactive phase always starts from the same view.
                    transitionTime = 0;
                    d_phase = 2;
                    setView(46, 67, 546, 169);
                    animators[3].play(20, -1);
                }
                needsRedraw = true;
                break;
            case 1:
                // The closing animation runs from a panel 221 high back to the small rectangle,
                // then resetTarget ends the screen.
                if ((transitionTime -= frameDelta) > 0)
                    setViewInterpolated(46, 67, 546, 221, 320, 360, 8, 4, transitionTime, 300);
                else
                    resetTarget();
                needsRedraw = true;
                break;
            case 2: {
                boolean temp = false;
                int baseY;
                // The title text may scroll only when its laid-out bottom, from rowY, goes past
                // 110, which is the height of the clip box used in render.
                if ((baseY = rowY(titleGlyphs[0], 83)) > 110)
                    temp = true;
                int up = findNegativeKeySlot();
                int down = findPositiveKeySlot();
                switch (up) {
                    case 3:
                    case 10:
                        if (pageCount > 1)
                            playMusic(14);
                        // Steps back one page with wraparound; with pageCount 3, index 0 becomes
                        // -1 and then 2.
                        pageIndex = --pageIndex < 0 ? pageCount - 1 : pageIndex > pageCount - 1 ? 0 : pageIndex;
                        selectedItem = pageItems[pageIndex];
                        // Both layouts depend on selectedItem, so they are rebuilt after every
                        // page change, and the scroll is reset to the top.
                        loadSubtitleGlyphs(485);
                        loadTitleGlyphs(455);
                        textScroll = 0;
                        needsRedraw = true;
                        break;
                    case 4:
                    case 12:
                        if (pageCount > 1)
                            playMusic(14);
                        // Steps forward with wraparound; with pageCount 3, index 2 becomes 3 and
                        // then 0.
                        pageIndex = ++pageIndex < 0 ? pageCount - 1 : pageIndex > pageCount - 1 ? 0 : pageIndex;
                        selectedItem = pageItems[pageIndex];
                        loadSubtitleGlyphs(485);
                        loadTitleGlyphs(455);
                        textScroll = 0;
                        needsRedraw = true;
                        break;
                    default:
                        break;
                }
                switch (down) {
                    case 1:
                    case 8:
                        // Scrolls back toward the top by the rounded result of (fixedScale(10240,
                        // frameDelta) + 128) >> 8 and clamps at 0, so textScroll is never
                        // positive.
                        if (temp && (textScroll += fixedScale(10240, frameDelta) + (roundingUnit >> 1) >> 8) > 0)
                            textScroll = 0;
                        break;
                    case 2:
                    case 14:
                        if (temp) {
                            textScroll -= fixedScale(10240, frameDelta) + (roundingUnit >> 1) >> 8;
                            // Clamps the downward scroll so the text bottom stops at 110; with
                            // baseY 150, textScroll stays between -40 and 0.
                            if (baseY + textScroll < 110) {
                                textScroll = 110 - baseY;
                            }
                        }
                        break;
                    default:
                        break;
                }
                if ((d_mode == 1) || (d_mode == 2))
                    switch (up) {
                        case 5:
                        case 11:
                            playMusic(15);
                            // In mode 2, confirm always leaves the screen with d_exit set, and
                            // holdKey(2048) is applied before returning.
                            if (d_mode == 2) {
                                d_exit = true;
                                resetTarget();
                                holdKey(2048);
                                break;
                            }
                            // In mode 1, confirm works only when the selected id is available and
                            // a script slot is open; action 5 also closes the screen.
                            if (isAvailable(selectedId) && hasOpenSlot()) {
                                if (selectAction == 5) {
                                    resetTarget();
                                    holdKey(2048);
                                    break;
                                }
                                holdKey(2048);
                            }
                            break;
                        case 19:
                            playMusic(15);
                            // Back on screen 24 clears d_exit, and on any other screen it pops the
                            // top script slot first; either way the screen then closes.
                            if (currentScreen() == 24) {
                                d_exit = false;
                            } else {
                                closeSlot();
                            }
                            resetTarget();
                            break;
                        default:
                            break;
                    }
                else if (d_mode == 0 && up == 19) {
                    d_phase = 1;
                    transitionTime = 300;
                    needsRedraw = true;
                }
                animators[3].update(frameDelta);
                needsRedraw = true;
                break;
            }
            default:
                break;
        }
        // These mode updates run every frame whatever the phase, including during transitions.
        if (d_mode == 1)
            updateListCursor();

        if (d_mode == 2)
            updateScroll(frameDelta);
    }

    /**
     * Draws the current phase; the transition phases draw only the animated panel, and phase 2
     * draws the item details inside it.
     */
    private static void render() {
        switch (d_phase) {
            case 0:
            case 1:
                renderBackground(true);
                return;
            case 2: {
                renderBackground(false);

                int titleY = 82;
                // subtitleGlyphs[0] holds the line count, so a subtitle of two or more lines moves
                // the title up by 5.
                if (subtitleGlyphs[0] > 1)
                    titleY -= 5;

                renderers[84].selectStyle(0);
                Renderer item = renderers[84];
                Graphics gfx = graphics;

                String aLabel = getString(itemTable[selectedItem][0]);
                item.drawText(gfx, aLabel, subtitleGlyphs, 320, titleY, 0, 999, 17, -1);
                // The page counter is hidden only when flag 24 is set and there is exactly one
                // page.
                if (!hasFlag(24) || pageCount != 1) {
                    // Zero-pads both numbers to two digits, so page 3 of 12 shows as "03/12".
                    aLabel = new StringBuffer().append("").append(pageIndex + 1 < 10 ? "0" : "")
                            .append(pageIndex + 1).append("/").append(pageCount < 10 ? "0" : "")
                            .append(pageCount).toString();
                    renderers[84].drawString(graphics, aLabel, 319, 233, 33);
                }
                // Column 5 of the item row chooses the renderer and column 6 chooses its frame for
                // the item picture.
                renderers[itemTable[selectedItem][5]].drawFrame(graphics, itemTable[selectedItem][6], 90, 151, 0, 0, 0);

                int index = -1;
                // Maps column 14 values 1, 2 and 4 to badge frames 0, 1 and 2; any other value
                // draws no badge.
                switch (itemTable[selectedItem][14]) {
                    case 1:
                        index = 0;
                        break;
                    case 2:
                        index = 1;
                        break;
                    case 4:
                        index = 2;
                        break;
                    default:
                        break;
                }

                if (index > -1) {
                    renderers[2].frameWidth(index);
                    renderers[2].frameHeight(index);
                    renderers[2].drawFrame(graphics, index, 53, 114, 0, 0, 0);
                }
                int baseY = rowY(titleGlyphs[0], 83);
                boolean clipped = false;
                // Overflowing text is clipped to a 546 by 110 box starting at y 133 and drawn
                // shifted by textScroll; saveClip and restoreClip must stay paired.
                if (baseY > 110) {
                    clipped = true;

                    saveClip();
                    setClipRegion(graphics, 46, 133, 546, 110, true, screenHeight);
                }

                renderers[83].drawText(graphics, getLabel(selectedItem), titleGlyphs, 130, 133 + textScroll, 0, 999, 20, -1);

                if (clipped)
                    restoreClip();

                if (pageCount > 1) {
                    renderer.beginGroup(0, 7, 7, 7, 7);

                    // Centres the arrows in the panel height; with d_viewH 169 and a frame height
                    // of 29, arrowY is 86 + 70 = 156.
                    int arrowY = 86 + (d_viewH - uiRenderer.frameHeight(4) >> 1);
                    renderer.drawItemAt(graphics, uiRenderer, 34, 35, 26, arrowY, 0, 52, -1, 0);
                    renderer.drawItemAt(graphics, uiRenderer, 36, 37, 612, arrowY, 0, 54, -2, 0);

                    renderer.endGroup();
                }
                if (d_mode != 0) {
                    int w = renderers[1].frameWidth(33);
                    int h = renderers[1].frameHeight(33);

                    // Places animator 3 so its centre sits 10 pixels inside the bottom-right
                    // corner of the panel.
                    animators[3].x = 592 - (w >> 1) - 10;
                    animators[3].y = d_viewY + d_viewH - (h >> 1) - 10;

                    animators[3].draw();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Queues a full 640 by 360 backdrop entry, then either a plain panel when the overlay is
     * wanted or a highlight fill, both at the current view rectangle.
     */
    private static void renderBackground(boolean withOverlay) {
        renderer.addEntry(0, 0, 640, 360, 0, 53, 0);
        if (withOverlay)
            drawPlainPanel(d_viewX, d_viewY, d_viewW, d_viewH, 0);
        else
            fillHighlight(d_viewX, d_viewY, d_viewW, d_viewH, 0);
    }

    /**
     * Sets the mode and selection values that phase 2 reads; the usedRows array is kept by
     * reference and is not copied.
     */
    private static void setModeFlags(int mode, int action, int param, int extra, boolean[] usedRows) {
        d_mode = mode;
        selectAction = action;
        selectParam = param;
        selectExtra = extra;
        rowUsed = usedRows;
    }

    /**
     * Lays the title out 455 wide and keeps only the header and three shorts per line, so 4 lines
     * keep 1 + 4 * 3 = 13 entries.
     */
    private static void loadTitleGlyphs(int atlasId) {
        renderers[83].selectStyle(0);
        Renderer item = renderers[83];
        String label = getLabel(selectedItem);
        short[] glyphs = item.layoutLines(label, 455, false);
        titleGlyphs = new short[1 + glyphs[0] * 3];
        copyArray(glyphs, 0, titleGlyphs, 0, titleGlyphs.length);
    }

    /**
     * Lays the subtitle out 485 wide with renderer 84, using the same header-plus-three-per-line
     * trim as the title.
     */
    private static void loadSubtitleGlyphs(int atlasId) {
        renderers[84].selectStyle(0);
        Renderer item = renderers[84];
        String subtitle = getString(itemTable[selectedItem][0]);
        short[] glyphs = item.layoutLines(subtitle, 485, false);
        subtitleGlyphs = new short[1 + glyphs[0] * 3];
        copyArray(glyphs, 0, subtitleGlyphs, 0, subtitleGlyphs.length);
    }

    /**
     * Same drawing as renderBackground: a full-screen entry, then a panel or a highlight at the
     * view rectangle.
     */
    private static void drawScreen(boolean withBorder) {
        renderer.addEntry(0, 0, 640, 360, 0, 53, 0);
        if (withBorder)
            drawPlainPanel(d_viewX, d_viewY, d_viewW, d_viewH, 0);
        else
            fillHighlight(d_viewX, d_viewY, d_viewW, d_viewH, 0);
    }

    /**
     * Counts enabled rows among the first rowCount entries; filter 0 counts indices 0 to 3, filter
     * 1 counts the rest, and any other filter value yields 0.
     */
    private static int countRows(int subtypeFilter) {
        int count = 0;
        for (int i = 0; i < rowCount; ++i) {
            if (rowEnabled[i] &&
                            (subtypeFilter == 0 && isSolidTile(i) ||
                            subtypeFilter == 1 && !isSolidTile(i)))
                ++count;
        }
        return count;
    }

    /**
     * With preloadFonts true both the current and pending selection are forced to mode; otherwise
     * only a different mode is queued as pending.
     */
    private static void setSelection(int mode, boolean preloadFonts) {
        if (preloadFonts) {
            selection = mode;
            pendingSelection = mode;
        } else if (mode != selection) {
            pendingSelection = mode;
        }
    }

    private static void loadFontGlyphs() {
        // Both text ids are shifted by the current theme's offset, and the results are laid out
        // 579 and 459 wide.
        themeTextWide = loadSprite(getString(1396 + themeOffsets[themeIndex]), 83, 0, 579);
        themeTextNarrow = loadSprite(getString(1386 + themeOffsets[themeIndex]), 83, 0, 459);
    }

    private static void drawOverlay(boolean fullscreen) {
        if (fullscreen)
            drawPlainPanel(d_viewX, d_viewY, d_viewW, d_viewH, 0);
        else
            fillHighlight(d_viewX, d_viewY, d_viewW, d_viewH, 0);
    }

    /**
     * The button's x position depends on frame 34's height; the highlighted state draws frame 6 at
     * y 216, and the other state draws frame 5 at y 266.
     */
    private static void drawPanelButton(boolean highlighted) {
        uiRenderer.frameWidth(34);
        int size = uiRenderer.frameHeight(34);
        int x = 586 - (size >> 1) - 7;
        graphics.setColor(16777215);

        if (highlighted) {
            renderer.beginGroup(0, 7, 7, 7, 7);

            renderer.drawItem(graphics, uiRenderer, 34, 35, 6, x, 216, 13, 50, 0, 0);

            renderer.endGroup();

        } else {
            renderer.beginGroup(0, 7, 7, 7, 7);

            renderer.drawItem(graphics, uiRenderer, 34, 35, 5, x, 266, 13, 56, 0, 0);

            renderer.endGroup();
        }
    }

    /**
     * Only indices 0 to 3 count as solid; every other index, including negatives, is not solid.
     */
    private static boolean isSolidTile(int index) {
        switch (index) {
            case 0:
            case 1:
            case 2:
            case 3:
                return true;

            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                return false;
            default:
                return false;
        }
    }

    /**
     * Draws count copies of frame 143 in a row from x 93, each one 13 pixels after the previous
     * frame's width.
     */
    private static void drawPageRows(int styleId, int y, int count) {
        int x = 93;

        for (int i = 0; i < count; ++i) {
            int width = renderers[9].frameWidth(143);

            renderers[9].drawFrame(graphics, 143, x, y, 0, 0, 0);

            x += width + 13;
        }
    }

    /**
     * Replaces rowBuffer with a new 50-entry array of zeros.
     */
    private static void resetRowBuffer() {
        rowBuffer = new short[50];

        for (int i = 0; i < rowBuffer.length; ++i)
            rowBuffer[i] = 0;
    }

    /**
     * Same as showTitleMessage with the control hints turned on.
     */
    private static void showMessage(int textId, int barY, boolean hasButton) {
        showTitleMessage(textId, barY, hasButton, true);
    }

    private static void showTitleMessage(int textId, int barY, boolean hasButton, boolean hasControls) {
        messageHasButton = hasButton;
        messageId = textId;
        messageText = getString(textId);
        messageBarY = barY;
        messageHasControls = hasControls;

        renderers[84].selectStyle(0);

        // Wraps to 595 pixels, or to 610 pixels when fullWidthText is set or for message ids 30
        // and 91.
        if (!fullWidthText && messageId != 30 && messageId != 91)
            wrappedMessage = renderers[84].wrapText(messageText, 595);
        else {
            wrappedMessage = renderers[84].wrapText(messageText, 610);
        }
        Renderer item = renderers[84];
        item.measure(wrappedMessage, null);

        // The stored height ends up as frame 9's height, because the second assignment replaces
        // the measured text height.
        messageHeight = Renderer.lastHeight;
        messageHeight = uiRenderer.frameHeight(9);
        needsRedraw = true;
    }

    /**
     * Resets script, position, state and timer for slots j to 9; wait counters, locals and stacks
     * are left as they are.
     */
    private static void clearSlots(int j) {
        for (int i = j; i < 10; ++i) {
            slotScript[i] = -1;
            slotPosition[i] = -1;
            slotState[i] = -1;
            slotTimer[i] = 0;
        }
    }

    /**
     * Builds fresh slot arrays, copies the map's scripts and the shared set into scripts, and
     * scans them to record which types, dialogues and events the map uses.
     */
    private static void loadMap(int mapId) {
        scripts = null;

        slotScript = new int[10];
        queuedScript = -1;
        slotPosition = new int[10];
        slotState = new int[10];
        slotTimer = new int[10];
        slotStack = new int[10][10];
        slotLocals = new int[10][10];
        slotWait = new int[10];
        for (int j = 0; j < 10; ++j) {
            clearSlots(0);
        }
        activeSlot = -1;
        scriptTarget = -1;
        scriptSource = -1;
        scriptCounter = -1;
        scriptHalted = false;
        scriptSet = mapId;

        opcodeArgCounts = (byte[]) loadResource(0);

        // The map's own scripts come first, followed by the shared set 14.
        short[][][] scriptSets = (short[][][]) loadResource(1);
        // Each script is copied element by element, so later changes to scripts do not touch the
        // loaded resource.
        int levelCount = scriptSets[scriptSet].length;
        int commonCount = scriptSets[14].length;
        scripts = new short[levelCount + commonCount][];
        int row = 0;
        for (int i = 0; i < levelCount; ++i) {
            scripts[row] = new short[scriptSets[scriptSet][i].length];
            for (int j = 0; j < scripts[row].length; ++j) {
                scripts[row][j] = scriptSets[scriptSet][i][j];
            }
            ++row;
        }
        // levelScriptCount marks where the shared scripts begin, and ids from 5000 are mapped onto
        // it; with 6 level scripts, id 5002 becomes index 8.
        levelScriptCount = row;
        for (int i = 0; i < commonCount; ++i) {
            scripts[row] = new short[scriptSets[14][i].length];
            for (int j = 0; j < scripts[row].length; ++j)
                scripts[row][j] = scriptSets[14][i][j];
            ++row;
        }
        usedTypes = new int[10];
        for (int i = 0; i < usedTypes.length; ++i) {
            usedTypes[i] = 0;
        }
        // Type 0 is always marked as used, whatever the scripts reference.
        usedTypes[0] = 1;
        // dialogueCount restarts at 0, but dialogueLoaded is not reset here, so only dialogues
        // created by this scan are counted.
        dialogueCount = 0;
        specialEventFound = false;
        int current = 0;
        int[] args = new int[10];
        for (int i = 0; i < args.length; ++i) {
            args[i] = 0;
        }
        // Scan every opcode for referenced types, dialogues and special events.
        for (int script = 0; script < scripts.length; ++script) {
            byte length;
            // Each instruction is an opcode followed by opcodeArgCounts[op] arguments, so the
            // cursor moves forward by that count plus one.
            for (; current < scripts[script].length; current += length + 1) {
                short op = scripts[script][current];
                length = opcodeArgCounts[op];
                for (int h = 0; h < length; ++h) {
                    args[h] = scripts[script][current + 1 + h];
                }
                switch (op) {
                    case 24:
                        for (int h = 0; h < 4; ++h) {
                            // Opcode 24 carries four type slots, and a negative entry means that
                            // slot is empty.
                            if (args[h] > -1) {
                                usedTypes[args[h]] = 1;
                            }
                        }
                        break;
                    case 27:
                        if (args[0] > -1) {
                            usedTypes[args[0]] = 1;
                        }
                        break;
                    case 55:
                        // Opcode 55 creates each dialogue only once, however many times scripts
                        // refer to it.
                        if (!dialogueLoaded[args[0]]) {
                            dialogues[args[0]] = new Dialogue();
                            dialogueLoaded[args[0]] = true;
                            dialogueCount++;
                        }
                        break;
                    case 72:
                        specialEventFound = true;
                        break;
                    default:
                        break;
                }
            }
            current = 0;
        }
        // Worlds 4 and 5 also need each other's type.
        for (int i = 0; i < usedTypes.length; ++i) {
            boolean linked;
            switch (worldIndex) {
                case 4:
                    linked = i == 5;
                    break;
                case 5:
                    linked = i == 4;
                    break;
                default:
                    linked = false;
                    break;
            }
            if (linked) {
                usedTypes[i] = 1;
            }
        }
    }

    /**
     * Opens the pending script if one is set, and clears it so it runs only once.
     */
    private static void clearSlotsPending() {
        if (pendingScript > -1) {
            openSlot(pendingScript);
            pendingScript = -1;
        }
    }

    private static boolean hasOpenSlot() {
        return activeSlot != -1;
    }

    /**
     * Pushes a script onto the slot stack and returns its slot, or -1 when no map is loaded, the
     * id is negative or the stack is full.
     */
    private static int openSlot(int map) {
        if (scripts == null)
            return -1;

        if ((activeSlot >= 10) || (map < 0) || (activeSlot >= scripts.length))
            return -1;

        // Ids from 5000 on refer to the shared scripts.
        if (map >= 5000)
            map = (map - 5000) + levelScriptCount;

        updateCursorOffset();
        // When the script is already somewhere in the stack, the top slot is restarted at position
        // 0 with no wait and nothing new is pushed.
        for (int j = 0; j <= activeSlot; ++j) {
            if (slotScript[j] == map) {
                slotPosition[activeSlot] = 0;
                slotWait[activeSlot] = 0;
                setSlotA(3);
                setSlotB(0);

                return activeSlot;
            }
        }
        ++activeSlot;
        slotPosition[activeSlot] = 0;
        slotScript[activeSlot] = map;
        setSlotA(3);
        setSlotB(0);

        return activeSlot;
    }

    /**
     * Stores a script to open as soon as closeSlot empties the stack; shared ids are mapped the
     * same way as in openSlot.
     */
    private static void queueSlot(int map) {
        if (map >= 5000)
            map = (map - 5000) + levelScriptCount;

        queuedScript = map;
    }

    /**
     * Pops the top slot and clears it; once the stack is empty, a queued script is opened into
     * slot 0 and the queue is cleared.
     */
    private static void closeSlot() {
        if (hasOpenSlot()) {
            slotPosition[activeSlot] = -1;
            slotScript[activeSlot] = -1;
            slotTimer[activeSlot] = 0;
            slotState[activeSlot] = -1;
            --activeSlot;
            updateCursorOffset();
        }

        if ((activeSlot < 0) &&
                        (queuedScript != -1)) {
            openSlot(queuedScript);

            queuedScript = -1;
        }
    }

    /**
     * Does exactly what closeSlot does.
     */
    private static void dismissSlot() {
        closeSlot();
    }
}
