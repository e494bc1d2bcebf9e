/*
 * Runs the game's loading phases, loading screen, asset request queues, menu list and scene
 * changes on a J2ME canvas, with all state held in static fields. advanceLoad walks the step list
 * in anims one entry per call and hands each step to applyLoadStep, and drawFrame paints the
 * matching screen and a progress bar from cursorIndex, listCount, focusIndex and animationCount.
 * Steps queue sprite slot and resource record requests as bit flags through setSlotState and
 * setRecordState, and hasPendingSlot and hasPendingRecord later carry them out one at a time.
 * setPageList, removeItem and moveSelectionCycle keep the current list's selection and scroll,
 * while startAction and updateAction turn actionType and nextState into calls to scheduleTarget,
 * setTargetImmediate or resetTarget.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main canvas of the game. All game state lives in static fields.
// This part holds the loader steps and loading screen, the sprite slot and
// resource record bookkeeping, list selection and the scene change actions.
public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {
    private static int frameCount;
    public static MoveQueue renderer;
    private static int accumulatedTime;
    private static int[][] enemyScale;
    private static int currentScreen2;
    static int currentLevel2;
    static int walkScale;
    private static int[] introSteps;
    private static int[] levelLoadSteps;
    private static int[] levelStartSteps;
    private static int[] extraSteps;
    /** Loader step list currently being run. */
    private static int[] anims;
    private static int nextState;
    private static boolean fadingOut;
    private static int cursorIndex;
    private static int listCount;
    /** Set once every loader step has run. */
    private static boolean soundOn;
    /** When set, a step is repeated until focusIndex passes animationCount. */
    private static boolean soundOn2;
    private static int focusIndex;
    private static int animationCount;
    private static short[] angleTable;
    private static String statusText;
    private static long seed;
    private static int lastEffect;
    private static int effectChannel;
    private static int effectSlot;
    private static short[] titleLines;
    private static short[] subtitleBytes;
    /** Per sprite slot: bits 0-2 request (load, release, keep), bits 3-5 load options. */
    private static byte[] byteBuffer;
    /** Per sprite slot: requested module mask. */
    private static short[] levelIds;
    private static boolean forceRequest;
    private static int[] fixedSlots;
    private static boolean fixedMode;
    /** Per resource record: request bits (1/4 load, 2/8 release). */
    private static byte[] byteBuffer2;
    private static int[] cursorHistory;
    private static int[] entryKeys;
    private static int[] itemFlags;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int entryCount;
    private static int visibleRows;
    private static int actionType;
    private static int currentScreen;
    private static int delayTime;
    private static int delayHold;
    private static boolean loaderClosed;
    private static short currentId;
    private static short[][] frameData;
    private static Entity[] entities;
    private static Entity[] entityCache;
    private static Entity[] entityBuffer;
    private static Entity[] entityQueue;
    private static boolean loadExtraSprite;
    static int cameraX;
    static int scrollY;
    private static Entity[] entityBackup;
    private static int[][] gridValues;
    private static int[][] gridBackup;
    private static Entity[] entityScratch;
    private static int pendingCount;
    private static int pendingIndex;
    private static int pendingValue;
    private static short[] objectIds;
    private static ResourceRecord[] records;
    private static int[] effectTimers;
    private static short[] objectParams;
    static int loadMode;
    private static ResourceRecord currentRecord;
    private static ResourceRecord nextRecord;
    private static String currentPath;
    private static String nextPath;
    private static Image[] images;
    public static Sprite[] sprites;
    public static boolean needsRedraw2;
    public static Graphics dc = null;
    static int screenWidth = 640;
    static int screenHeight = 360;
    static final int fixedOne;
    private static String pendingText;

    /**
     * Runs one loader step, or waits for a key once loading is done.
     */
    private static void advanceLoad() {
        // Once isReady holds, states 3 and 7 close by themselves: 7 at once, 3 when
        // accumulatedTime reaches 9500, both setting loaderClosed. Any other state waits for key
        // slot 5 or 11, except 30, 35 and 8, which close at once; either way sound 15 plays and
        // the key buffers are cleared before closeMenu.
        if (isReady()) {
            if (nextState != 3 && nextState != 7) {
                int safeScreenIndex;
                // findNegativeKeySlot is always called first because the assignment sits in the
                // first operand, so the key is read even in the states that close without one.
                if ((safeScreenIndex = findNegativeKeySlot()) == 5 || safeScreenIndex == 11
                        || nextState == 7 || nextState == 30 || nextState == 35 || nextState == 8) {
                    playMusic(15);
                    clearKeyBuffers();
                    closeMenu();
                }
            } else if (nextState == 7 || accumulatedTime >= 9500) {
                closeMenu();
                loaderClosed = true;
                return;
            }
            return;
        }
        // While state 3 is still loading, accumulatedTime is pulled back from 3500 to 2500, so it
        // cannot run ahead into the 3500 to 9500 windows that drawFrame and the close test above
        // measure against.
        if (nextState == 3 && accumulatedTime >= 3500) {
            accumulatedTime = 2500;
        }
        // The seed is taken only when the first step of a list starts.
        if (cursorIndex == 0) {
            seed = System.currentTimeMillis();
        }
        // Builds a prefix such as "Step [2/10] - " that appendLog puts in front of its text.
        statusText = new StringBuffer().append("Step [").append(cursorIndex).append("/").append(listCount).append("] - ").toString();
        // A failing step is swallowed, so loading always moves on to the next step.
        try {
            applyLoadStep(anims[cursorIndex]);
        } catch (Exception ex) {
        }
        // While soundOn2 stays set, the same step is run again on each call until focusIndex
        // passes animationCount. With animationCount 3 it runs five times, with focusIndex 0 to 4,
        // before cursorIndex advances.
        if (!soundOn) {
            if (soundOn2 && focusIndex <= animationCount) {
                focusIndex++;
                return;
            }
            cursorIndex++;
            focusIndex = 0;
            // After the last step, findButtonAt(cameraX, scrollY) decides whether clampPosition
            // runs, and resetScroll always follows.
            if (cursorIndex >= listCount) {
                soundOn = true;
                if (findButtonAt(cameraX, scrollY)) {
                    clampPosition();
                }
                resetScroll();
            }
        }
    }

    /**
     * Builds a step log line; the result is not kept.
     *
     * @param logText Line to append
     */
    private static void appendLog(String logText) {
        new StringBuffer().append(statusText).append(logText);
    }

    /**
     * @param defaultValue Resource index of the sprite
     * @param mask Bit mask of the modules to load
     * @param flag Unused
     * @param flag2 Load the modules shared when the slot is a fixed one
     * @return The created sprite
     */
    private static Sprite createSpriteSimple(int defaultValue, int mask, boolean flag, boolean flag2) {
        // flag is ignored and true is always passed for direct loading, so the modules load at
        // once unless fixedMode is set, and the sprite is marked auto release; x and y are passed
        // as 0 and the data is not kept.
        return createSpriteFull(defaultValue, mask, 0, 0, true, flag2, false);
    }

    /**
     * @param defaultValue Resource index of the sprite
     * @param mask Bit mask of the modules to load
     * @param x Unused
     * @param y Unused
     * @param flag Load the modules directly
     * @param flag2 Load the modules shared when the slot is a fixed one
     * @param flag4 Keep the sprite data
     * @return The created sprite
     */
    private static Sprite createSpriteFull(int defaultValue, int mask, int x, int y, boolean flag, boolean flag2, boolean flag4) {
        Sprite vSprite = new Sprite();
        vSprite.load(loadCompressedResource(defaultValue), 0);
        if (flag4) {
            vSprite.setKeepData(true);
        }
        // Visits each set bit of mask from bit 0 up and stops once no higher bit is left. Mask 15
        // loads modules 0 to 3, and mask 5 loads modules 0 and 2.
        for (int i = 0; (mask >> i) != 0; i++) {
            if (((mask >> i) & 1) != 0) {
                // In fixedMode, direct loading is skipped and each module is loaded shared
                // instead; fixedMode is set by updateSlot only for the length of this call.
                if (flag && !fixedMode) {
                    vSprite.loadModule(i, 0, -1, -1);
                }
                if (fixedMode) {
                    vSprite.loadModuleShared(i, 0, -1, false);
                }
            }
        }
        // Auto release is set when the modules were loaded directly, or when the slot is a fixed
        // one and flag2 asks for it.
        if (flag || fixedMode && flag2) {
            vSprite.setAutoRelease(true);
        }
        return vSprite;
    }

    /**
     * Render the loading screen
     */
    private static void drawFrame() {
        // The clip is reset to the whole screen before any painting.
        setClipArea(dc, 0, 0, screenWidth, screenHeight, true, screenHeight);
        // There are three layouts: the level screen for levelStartSteps and levelLoadSteps, the
        // timed intro for introSteps, and a plain black screen for any other list.
        if (anims != levelStartSteps && anims != levelLoadSteps) {
            if (anims == introSteps) {
                // Intro timeline once loading is done: sprite 81 on black before 3500, sprite 82
                // on white from 3500 to 6500, text 45 on black from 6500 to 9500, and black only
                // from 9500. While loading, sprite 81 stays shown whatever the time.
                if (accumulatedTime >= 3500 && accumulatedTime < 6500 && isReady()) {
                    dc.setColor(16777215);
                } else {
                    dc.setColor(0);
                }
                fillRect(dc, 0, 0, screenWidth, screenHeight);
                if (accumulatedTime < 9500) {
                    if (accumulatedTime >= 3500 && isReady()) {
                        if (accumulatedTime < 6500 && isReady()) {
                            sprites[82].paintFrame(dc, 0, 320, 180, 0, 0, 0);
                        } else if (accumulatedTime < 9500 && isReady()) {
                            String msg;
                            // loadSprite lays out text 45 for sprite 84 at width 600, and its line
                            // data goes to drawText along with the string.
                            short[] msgBytes = loadSprite(msg = getString(45), 84, 0, 600);
                            sprites[84].drawText(dc, msg, msgBytes, 320, 180, 0, 99, 3, -1);
                        }
                    } else {
                        sprites[81].paintFrame(dc, 0, 320, 180, 0, 0, 0);
                    }
                }
            } else {
                dc.setColor(0);
                fillRect(dc, 0, 0, screenWidth, screenHeight);
            }
        } else {
            // Level loading screen: level name, effect picture and hint text
            dc.setColor(0);
            fillRect(dc, 0, 0, screenWidth, screenHeight);
            sprites[83].setStyle(0);
            // Two bands in colour -1140224 frame the title, which is 52 px high at the top, and
            // the hint area, which is 65 px high from y 212.
            fillRectColor(0, 0, screenWidth, 52, -1140224);
            // The level name is the text id in column 2 of the frameData row for currentScreen2
            // when that is set, otherwise for currentLevel2; refreshSelection uses the same choice
            // for titleLines.
            int msgIndex = (currentScreen2 > -1) ? currentScreen2 : currentLevel2;
            sprites[84].drawText(dc, getString(frameData[msgIndex][2]), titleLines, 633, 26, 0, 2, 10, -1);
            fillRectColor(0, 212, screenWidth, 65, -1140224);
            if ((lastEffect > -1) && (effectChannel > -1)) {
                // The effect picture is sprite 14 + lastEffect, drawn at x 580, moved to 595 for
                // effect 1 and to 590 for effect 2.
                sprites[14 + lastEffect].setAnimation(effectChannel);
                sprites[14 + lastEffect].resetAnimation(effectChannel);
                int offsetX;
                switch (lastEffect) {
                    case 1:
                        offsetX = 15;
                        break;
                    case 2:
                        offsetX = 10;
                        break;
                    default:
                        offsetX = 0;
                        break;
                }
                sprites[14 + lastEffect].paintFrame(dc, effectChannel, 580 + offsetX, 276, 0, 0, 0);
            }
            String effectStr = "";
            if (lastEffect > -1) {
                // Effect titles are text ids 157 onward, one per effect, and they are drawn with
                // the subtitleBytes layout built in refreshSelection.
                effectStr = getString(157 + lastEffect);
            }
            sprites[84].drawText(dc, effectStr, subtitleBytes, 21, 244, 0, 2, 6, -1);
            // effectSlot and angleTable both come from refreshSelection, which must therefore run
            // before this screen is drawn.
            sprites[83].drawText(dc, getString(effectSlot), angleTable, 13, 73, 0, 10, 20, -1);
        }
        // Progress bar width; step 145 splits the bar into two halves
        int currentPos = 0;
        int[] objects = anims;
        int pos = -1;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == 145) {
                pos = i;
                break;
            }
        }
        if (pos > -1) {
            if (cursorIndex == pos) {
                if (soundOn2 && (animationCount > 0)) {
                    currentPos = (cursorIndex * 160) / listCount;
                    currentPos += computeBarWidth(focusIndex, animationCount, 160);
                } else {
                    currentPos = (cursorIndex * 160) / listCount;
                }
            } else if (soundOn2 && (animationCount > 0)) {
                if (cursorIndex < pos) {
                    currentPos = (cursorIndex * 160) / listCount;
                } else if (cursorIndex > pos) {
                    int next = (cursorIndex + 1 < listCount) ? cursorIndex + 1 : listCount;
                    // After step 145 with repeats, the fill covers this step's share between
                    // cursorIndex and the next step and is capped at the next step's start, so the
                    // repeats never overshoot into the following step.
                    int maxi = ((cursorIndex * 160) / listCount) + computeBarWidth(focusIndex, animationCount, (next * 160) / listCount - (cursorIndex * 160) / listCount);
                    int limit = (next * 160) / listCount;
                    currentPos = 160 + ((maxi < limit) ? maxi : limit);
                }
            } else if (cursorIndex < pos) {
                currentPos = (cursorIndex * 160) / listCount;
            } else if (cursorIndex > pos) {
                currentPos = 160 + ((cursorIndex * 160) / listCount);
            }
        } else if (soundOn2 && (animationCount > 0)) {
            currentPos = (cursorIndex * 320) / listCount;
            currentPos += computeBarWidth(focusIndex, animationCount, 320 / listCount);
        } else {
            currentPos = (cursorIndex * 320) / listCount;
        }
        // The fill is capped at the 320 px inside width of the outline.
        if (currentPos > 320) {
            currentPos = 320;
        }
        /** Draw progress bar */
        if ((nextState != -1)
                && (!isReady() || nextState != 3)) {
            /** outline */
            dc.setColor(16777215);
            drawRect(dc, 160, 312, 320, 24);
            /** fill */
            dc.setColor(9437184);
            fillRect(dc, 161, 313, currentPos - 1, 23);
        }
        // Blinking prompt once loading is done
        if (isReady() && ((System.currentTimeMillis() & 0x200L) != 0L) && nextState != 3 && nextState != 7 && nextState != 7
                && nextState != 30 && nextState != 35 && nextState != 8) {
            sprites[83].setStyle(0);
            sprites[83].drawString(dc, getString(40), 320, 326, 3);
            renderer.addEntry(0, 0, 640, 360, 0, 53, 0);
        }
    }

    /**
     * Scales (count + 1) / max onto fullSize in 8-bit fixed point, rounded.
     */
    private static int computeBarWidth(int count, int max, int fullSize) {
        int barSize = 0;
        int pomWord = 0;
        // All three inputs are moved into 8-bit fixed point. count is raised by one first, so the
        // repeat in progress counts as finished.
        max = max << 8;
        fullSize = fullSize << 8;
        count++;
        count = count << 8;
        barSize = fixedDivide(fullSize, max);
        pomWord = fixedMultiply(barSize, count);
        // Half of fixedOne is added before the 8 fraction bits are dropped, so the result is
        // rounded rather than cut off.
        pomWord += fixedOne >> 1;
        pomWord = pomWord >> 8;
        return pomWord;
    }

    /**
     * Picks the effect shown on the level loading screen and wraps its texts.
     *
     * @param r Use the first effect instead of a random valid one
     */
    private static void refreshSelection(boolean r) {
        int i, j;
        if (r) {
            lastEffect = 0;
        } else {
            j = 0;
            // First counts the effects with a nonzero timer that isValidLane accepts, then draws a
            // random index in that range and walks the same filter again to find that lane. If no
            // lane matches, lastEffect keeps its previous value.
            for (i = 0; i < effectTimers.length; i++) {
                if (effectTimers[i] != 0) {
                    if (isValidLane(i)) {
                        j++;
                    }
                }
            }
            j = randomInRange(0, j);
            i = 0;
            for (int lane = 0; lane < effectTimers.length; lane++) {
                if (effectTimers[lane] != 0) {
                    if (isValidLane(lane)) {
                        if (i == j) {
                            lastEffect = lane;
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        // Effects 0 to 3 all use channel 0. Any other effect gets -1, which stops drawFrame from
        // painting an effect picture.
        switch (lastEffect) {
            case 0:
                effectChannel = 0;
                break;
            case 1:
                effectChannel = 0;
                break;
            case 2:
                effectChannel = 0;
                break;
            case 3:
                effectChannel = 0;
                break;
            default:
                effectChannel = -1;
                break;
        }
        // Number of hint texts per effect
        switch (lastEffect) {
            case 0:
                i = 3;
                break;
            case 1:
                i = 3;
                break;
            case 2:
                i = 2;
                break;
            case 3:
                i = 2;
                break;
            default:
                i = -1;
                break;
        }
        // First hint text per effect
        int base;
        switch (lastEffect) {
            case 0:
                base = 147;
                break;
            case 1:
                base = 150;
                break;
            case 2:
                base = 153;
                break;
            case 3:
                base = 155;
                break;
            default:
                base = -1;
                break;
        }
        effectSlot = base + randomInRange(0, i);
        // The font style is set before each loadSprite call, and each width matches the area
        // drawFrame uses: 306 for the hint, 625 for the level name and 286 for the effect title.
        sprites[83].setStyle(3);
        if (effectSlot > -1) {
            angleTable = loadSprite(getString(effectSlot), 83, 0, 306);
        }
        sprites[84].setStyle(3);
        int levelIndex = (currentScreen2 > -1) ? currentScreen2 : currentLevel2;
        titleLines = loadSprite(getString(frameData[levelIndex][2]), 84, 0, 625);
        subtitleBytes = loadSprite(getString(157 + lastEffect), 84, 0, 286);
    }

    /**
     * Creates the two font sprites.
     */
    private static void createSprites() {
        // Slot 84 gets resource 0 with modules 0 to 3, and slot 83 gets resource 1 with modules 0
        // to 2, both loaded at once.
        sprites[84] = createSpriteSimple(0, 15, true, false);
        sprites[83] = createSpriteSimple(1, 7, true, false);
    }

    /**
     * Sets the palette of both font sprites.
     */
    private static void updateSpriteData() {
        // Resource 2 is used as a short palette and shared by both font sprites, so createSprites
        // must have run first.
        short[] palette = (short[]) loadResource(2);
        sprites[83].setPalette(palette);
        sprites[84].setPalette(palette);
    }

    /**
     * Requests the sprite slots needed by a loader module.
     *
     * @param listIndex Module list (0 or 1, negative for both)
     */
    private static void enableSlots(int listIndex) {
        if ((listIndex == 0) || (listIndex < 0)) {
            // Module mask 1 asks for module 0 only. Option 24 sets bits 8 and 16, meaning direct
            // load and auto release on a fixed slot, and slot 13's 56 also keeps the sprite data.
            setSlotState(0, 1, 0, 24);
            setSlotState(6, 1, 0, 24);
            setSlotState(11, 1, 0, 24);
            setSlotState(12, 1, 0, 24);
            setSlotState(7, 1, 0, 24);
            setSlotState(13, 1, 0, 56);
            setSlotState(10, 1, 0, 24);
            setSlotState(38, 1, 0, 24);
            setSlotState(2, 1, 0, 24);
        }
        // Slot 49 is requested for levels 2 and 9 whatever listIndex is.
        if ((currentLevel2 == 2) || (currentLevel2 == 9)) {
            setSlotState(49, 1, 0, 24);
        }
        if ((listIndex == 1) || (listIndex < 0)) {
            setSlotState(9, 1, 0, 24);
            setSlotState(24, 1, 0, 24);
            setSlotState(8, 1, 0, 24);
            if (loadExtraSprite) {
                setSlotState(61, 1, 0, 24);
            }
        }
    }

    /**
     * Works through the pending slot requests until one is not finished.
     *
     * @return true if a slot request is still pending
     */
    private static boolean hasPendingSlot() {
        // Slots are handled in index order and the loop stops at the first one that updateSlot
        // reports unfinished. The result tells whether findNextActiveSlot found another active
        // slot after the last one handled.
        int i = findNextActiveSlot(0);
        int failures = 0;
        boolean emptyFlag = (i == -1);
        while (!emptyFlag) {
            boolean updated = updateSlot(i);
            if (!updated) {
                failures++;
            }
            i = findNextActiveSlot(i + 1);
            emptyFlag = !updated || i == -1 || failures >= 1;
        }
        if (i >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Carries out the request of a sprite slot.
     *
     * @param currentIndex Slot index
     * @return true if the request is done
     */
    private static boolean updateSlot(int currentIndex) {
        boolean restart = false;
        // A load leaves the result false, so hasPendingSlot stops after it and at most one sprite
        // is created per pass. While forceRequest is set, a load is put off and reported as done.
        if ((byteBuffer[currentIndex] & 1) != 0) {
            if (!forceRequest) {
                // A sprite is rebuilt when the slot is empty, or when its loaded mask from
                // slotMask differs from the requested one in levelIds.
                if ((sprites[currentIndex] == null) || (levelIds[currentIndex] != slotMask(currentIndex))) {
                    /* Load new sprite */
                    boolean defaultValue = (byteBuffer[currentIndex] & 8) != 0;
                    boolean bHeld = (byteBuffer[currentIndex] & 0x10) != 0;
                    boolean flag3 = (byteBuffer[currentIndex] & 0x20) != 0;
                    int cI = currentIndex;
                    /** scan fixed slot ids */
                    boolean isFixed;
                    isFixed = false;
                    for (int i = (fixedSlots.length) - 1; i >= 0; i--) {
                        if (fixedSlots[i] == cI) {
                            isFixed = true;
                            break;
                        }
                    }
                    // fixedMode is read inside createSpriteFull, so it is set only for this call
                    // and cleared at once after it.
                    fixedMode = isFixed;
                    sprites[currentIndex] = createSpriteFull(currentIndex, levelIds[currentIndex], 0, 0, defaultValue, bHeld, flag3);
                    fixedMode = false;
                    byteBuffer[currentIndex] &= -8; // clear the request bits
                } else {
                    // The sprite already matches, so only the request bits 0 to 2 are cleared and
                    // the option bits stay.
                    byteBuffer[currentIndex] &= ~7;
                }
            } else {
                restart = true;
            }
        } else if ((byteBuffer[currentIndex] & 2) != 0) {
            /* Release sprite */
            if ((levelIds[currentIndex] & 0x0000FFFF) == 65535) {
                // if mask is -1 => full slot deletion
                sprites[currentIndex].release();
                sprites[currentIndex] = null;
                byteBuffer[currentIndex] = 0;
            } else {
                // module deletion
                int sMask = slotMask(currentIndex);
                for (int i = 0; i < 16; i++) {
                    if ((sMask & levelIds[currentIndex] & (1 << i)) != 0) {
                        sprites[currentIndex].unloadModule(i, -1);
                    }
                }
                byteBuffer[currentIndex] &= -3; // clear the release bit
            }
            // The mask is cleared after a release so a later load request starts from nothing.
            levelIds[currentIndex] = 0;
            restart = true;
        } else if (((byteBuffer[currentIndex]) & 4) != 0) {
            if (forceRequest == false) {
                restart = true;
            } else {
                restart = false;
            }
        }
        return restart;
    }

    /**
     * Requests a slot change and carries it out at once.
     *
     * @param slot Slot sprite index
     * @param modules Module mask of the slot sprite
     * @param flags Request type
     * @param forceFlags Load option bits
     */
    private static void reloadSlot(int slot, int modules, int flags, int forceFlags) {
        // updateSlot runs right away, between openLevel("/10") and releaseStreams, with garbage
        // collection before and after, instead of waiting for hasPendingSlot.
        setSlotState(slot, modules, flags, forceFlags);
        System.gc();
        openLevel("/10");
        updateSlot(slot);
        releaseStreams();
        System.gc();
    }

    /**
     * Set the request of a slot sprite
     *
     * @param slot Slot sprite index
     * @param modules Module mask of the slot sprite
     * @param flags Request type (0 load, 1 release, 2 keep)
     * @param forceFlags Load option bits
     */
    private static void setSlotState(int slot, int modules, int flags, int forceFlags) {
        boolean missingModules;
        if (flags == 0) {
            // A load is queued only when something is missing. Loaded 0b0011 with request 0b0001
            // returns at once, while current options 24 with request 56 gives new option 32 and
            // forces a reload.
            int newModules = ~slotMask(slot) & modules;
            missingModules = (newModules) != 0;
            int newOptions = ~(byteBuffer[slot] & -8) & forceFlags;
            boolean missingOptions = (newOptions != 0);
            if (((sprites[slot]) != null) && (missingModules == false) && (missingOptions == false)) {
                // Sprite already has everything requested
                return;
            }
        } else if (flags == 1) {
            // A pending load is cancelled
            if ((byteBuffer[slot] & 1) != 0) {
                byteBuffer[slot] = 0;
            }
            if (sprites[slot] == null) {
                return;
            }
        }
        // The type becomes a single request bit (0 gives 1, 1 gives 2, 2 gives 4) combined with
        // the option bits, and it replaces any earlier request on the slot.
        byteBuffer[slot] = (byte) ((1 << flags) | forceFlags);
        levelIds[slot] = (short) modules;
    }

    /**
     * Get the next slot with a load or release request
     *
     * @param index Start slot index
     * @return Next slot index (or -1 if no more slots found)
     */
    private static int findNextActiveSlot(int index) {
        // Covers 87 slots and finds only load or release requests; a keep request (bit 4) alone is
        // skipped.
        for (int i = index; i < 87; i++) {
            if ((byteBuffer[i] & 3) != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Count slots with a load request
     *
     * @return Number of slots
     */
    private static int countActiveSlots() {
        int count = 0;
        for (int i = 0; i < 87; i++) {
            if ((byteBuffer[i] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Get slot mask
     *
     * @param index Slot index
     * @return Mask of the loaded modules of the sprite
     */
    private static int slotMask(int index) {
        int mask = 0;
        /* Test if slot is free */
        if (sprites[index] == null) {
            return 0;
        }
        // When option 0x20 is set, shared modules count as loaded too, so a fixed slot's shared
        // modules satisfy a request. Only modules 0 to 15 are checked.
        boolean defaultValue = (byteBuffer[index] & 0x20) != 0;
        for (int i = 0; i < 16; i++) {
            if (((sprites[index].isModuleLoaded(i)) || (defaultValue && (sprites[index].isModuleShared(i))))) {
                mask |= (1 << i);
            }
        }
        return mask;
    }

    /**
     * Works through the pending resource requests until one is not finished.
     *
     * @return true if a resource request is still pending
     */
    private static boolean hasPendingRecord() {
        // Loads report false, so each pass opens at most one resource and stops there, while
        // releases let the loop go on to the next record.
        int i = findNextRecord(0);
        boolean emptyFlag = (i == -1);
        while (!emptyFlag) {
            boolean updated = updateRecord(i);
            i = findNextRecord(i + 1);
            emptyFlag = !updated || i == -1;
        }
        return (i >= 0);
    }

    /**
     * Carries out the request of a resource record
     *
     * @param currentIndex Resource index
     * @return true if the request is done
     */
    private static boolean updateRecord(int currentIndex) {
        boolean restart = false;
        // A record with no request counts as done.
        if (byteBuffer2[currentIndex] == 0) {
            return true;
        }
        // Bits 1 and 4 ask for a load and bits 2 and 8 for a release, and a load wins when both
        // are set. All four bits are cleared even if the call throws, so a failed request is not
        // retried.
        if ((byteBuffer2[currentIndex] & 5) != 0) {
            // Open resource
            try {
                ResourceRecord.load("/9", currentIndex, true);
            } catch (Exception ex) {
            }
            byteBuffer2[currentIndex] &= -16; // clear the request bits
            restart = false;
        } else if ((byteBuffer2[currentIndex] & 0xa) != 0) {
            // Close resource
            try {
                ResourceRecord.release(currentIndex);
            } catch (Exception ex) {
            }
            byteBuffer2[currentIndex] &= -16; // clear the request bits
            restart = true;
        }
        return restart;
    }

    /**
     * Set the request of a resource record
     *
     * @param index Resource index
     * @param flags Request type (0 load, 1 release)
     */
    private static void setRecordState(int index, int flags) {
        // A load request is dropped when the record is already loaded. A release request is
        // dropped when the record is loaded and its byte already has bit 4 set.
        switch (flags) {
            case 0:
                if (ResourceRecord.isLoaded(index)) {
                    // Resource already loaded
                    return;
                }
                break;
            case 1:
                if (ResourceRecord.isLoaded(index) && (byteBuffer2[index] & 4) == 4) {
                    return;
                }
                break;
            default:
                break;
        }
        // Writes 1 for a load or 2 for a release, replacing any earlier request on the record; 40
        // records are scanned.
        byteBuffer2[index] = (byte) (1 << flags);
    }

    /**
     * Get the next resource with a request
     *
     * @param index Start resource index
     * @return Next resource index (or -1 if none found)
     */
    private static int findNextRecord(int index) {
        for (int i = index; i < 40; i++) {
            if (byteBuffer2[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Count resources with a load request
     *
     * @return Number of resources
     */
    private static int countActiveRecords() {
        int count = 0;
        for (int i = 0; i < 40; i++) {
            if ((byteBuffer2[i] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Set the list shown on a screen and restore its selection
     *
     * @param type Screen index (0 shows all entries, negative has no stored selection)
     * @param list Text ids of the entries
     * @param focus Number of visible rows
     */
    private static void setPageList(int type, int list[], int focus) {
        // itemFlags gets a working copy of the ids and must be at least as long as list.
        entryKeys = list;
        entryCount = list.length;
        currentScreen = type;
        for (int i = 0; i < entryCount; i++) {
            itemFlags[i] = list[i];
        }
        scrollOffset = 0;
        visibleRows = focus;
        if (currentScreen == 0) {
            visibleRows = entryCount;
        }

        // The stored cursor for the screen is restored. A value above entryCount falls back to 0,
        // though a value equal to entryCount is kept.
        selectedIndex = (type < 0) ? 0 : cursorHistory[type];
        if (selectedIndex > entryCount) {
            selectedIndex = 0;
        }
        // Scrolls so the selected row is the last visible one; with 4 visible rows and selection
        // 6, scrollOffset becomes 3.
        if (selectedIndex > visibleRows - 1) {
            scrollOffset = selectedIndex - (visibleRows - 1);
        }
    }

    /**
     * Remove the item from the list
     *
     * @param item Text index of the item
     * @param backup Unused
     */
    private static void removeItem(int item, boolean backup) {
        boolean itemFound = false;
        // From the matching entry on, each entry takes the value of the next one, closing the gap,
        // and entryCount then drops by one.
        for (int i = 0; i < entryCount; i++) {
            if (itemFlags[i] == item) {
                itemFlags[i] |= 0x80000000;
                itemFound = true;
            }
            if (itemFound) {
                itemFlags[i] = itemFlags[i + 1];
            }
        }
        if (itemFound) {
            entryCount--;
            if (selectedIndex > entryCount) {
                selectedIndex = 0;
            }
            if (selectedIndex > visibleRows - 1) {
                scrollOffset = selectedIndex - (visibleRows - 1);
            }
        }
    }

    /**
     * Clears the removed mark of the list entries
     *
     * @param state Unused
     */
    private static void clearRemovedMarks(int state) {
        for (int i = 0; i < entryCount; i++) {
            if (itemFlags[i] == 167) {
                itemFlags[i] &= 0x7fffffff;
            }
        }
    }

    /**
     * Replace the text from the list
     *
     * @param oldItem Text index of the old text
     * @param newItem Text index of the new text
     */
    private static void replaceItem(int oldItem, int newItem) {
        // Only the first match is replaced, and the list stays unchanged when no entry matches.
        for (int i = 0; i < entryCount; i++) {
            if (itemFlags[i] == oldItem) {
                itemFlags[i] = newItem;
                return;
            }
        }
    }

    /**
     * Scrolls the list by the pressed key
     */
    private static void moveSelection() {
        moveSelectionCycle(true);
    }

    /**
     * Scrolls the list by the pressed key, wrapping at both ends
     *
     * @param xJump Ignore keys while an action delay is running
     */
    private static void moveSelectionCycle(boolean xJump) {
        // With xJump set, keys are ignored while delayTime is nonzero, so the list cannot move
        // while a scene action is pending.
        int i = findNegativeKeySlot();
        if (xJump && i != -1 && delayTime != 0) {
            i = -1;
        }
        // Key slots 1 and 8 scroll up and 2 and 14 scroll down, and both wrap. With 6 entries and
        // 4 rows, scrollOffset cycles from 0 to 2. Only scrollOffset moves, never selectedIndex.
        if ((i == 1) || (i == 8)) {
            playMusic(14);
            if (--scrollOffset < 0) {
                scrollOffset = entryCount - visibleRows;
            }
            needsRedraw2 = true;
        }
        if ((i == 2) || (i == 14)) {
            playMusic(14);
            if (++scrollOffset > entryCount - visibleRows) {
                scrollOffset = 0;
            }
            needsRedraw2 = true;
        }
    }

    /**
     * Runs the pending scene action once its delay has ended
     *
     * @param complete Carry out the action
     * @return true if the delay ended this call
     */
    private static boolean updateAction(boolean complete) {
        // A pending action with no delay is marked to run now; with delayHold at 0 it then runs in
        // this same call.
        if (actionType != 0 && delayTime == 0) {
            delayTime = -1;
        }
        // While entry 7 or 8 is present, any hold is dropped and the action runs at once.
        if (hasEntry(7) || hasEntry(8)) {
            delayHold = -1;
            delayTime = -1;
        }
        // A positive delay is turned into a hold of -1, so the action runs on the next call
        // instead.
        if (delayTime > 0) {
            delayHold = -1;
            delayTime = 0;
            return true;
        }
        if (delayTime < 0 && delayHold <= 0) {
            delayHold = 0;
            delayTime = 0;
            // With complete false, the delay still ends but the action is discarded, because
            // actionType is cleared either way.
            if (complete) {
                if (actionType == 2) {
                    scheduleTarget(nextState, false);
                    nextState = -1;
                } else if (actionType == 5) {
                    scheduleTarget(nextState, true);
                    nextState = -1;
                } else if (actionType == 3) {
                    setTargetImmediate(nextState);
                    nextState = -1;
                } else if (actionType == 4) {
                    resetTarget();
                    nextState = -1;
                } else if (actionType == 1) {
                    // Action 1 always schedules state 4 and uses and clears fadingOut instead of
                    // nextState.
                    scheduleTarget(4, fadingOut);
                    fadingOut = false;
                }
            }
            actionType = 0;
            return true;
        }
        return false;
    }

    /**
     * Sets the loader step list and target state and runs the action at once
     *
     * @param newAction Action type (1-5)
     * @param newDepth Target state
     * @param newDepth2 Loader step list
     * @return true if an action was run
     */
    private static boolean startAction(int newAction, int newDepth, int newDepth2[]) {
        boolean started = false;
        // anims, nextState and actionType are stored even when nothing runs, so the loader step
        // list changes in every case.
        anims = newDepth2;
        nextState = newDepth;
        actionType = newAction;
        // The action runs only for a non-negative target, and actionType is always cleared
        // afterwards, which leaves nothing for updateAction to do.
        if ((newAction != 0) && (nextState >= 0)) {
            if (newAction == 2) {
                scheduleTarget(nextState, false);
                nextState = -1;
                started = true;
            } else if (newAction == 5) {
                scheduleTarget(nextState, true);
                nextState = -1;
                started = true;
            } else if (newAction == 3) {
                setTargetImmediate(nextState);
                nextState = -1;
                started = true;
            } else if (newAction == 4) {
                resetTarget();
                nextState = -1;
                started = true;
            } else if (newAction == 1) {
                scheduleTarget(4, fadingOut);
                fadingOut = false;
                started = true;
            }
        }
        actionType = 0;
        return started;
    }
}
