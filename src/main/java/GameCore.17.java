/*
 * Runs a menu-to-scene flow on a MIDP Canvas. Rows of entryTable are filtered by category and flag
 * mask into a selectable list, and startScene moves the state machine toward state 28. The scene's
 * renderers are queued by requestSceneAssets and set up by initSceneAssets; for the photo scene
 * (kind 4) this includes sprites, buffers and the photo frame's bounds. Results go through a modal
 * dialog that animates open, takes input for a choice or scrolling, then animates closed, after
 * which closeScene picks the next state from sceneResult and storyMode. Everything is static
 * shared state: openDialogWithChoice must run before updateDialog or paintDialog, and
 * requestSceneAssets must run before initSceneAssets reads photoImage and photoFrame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {
    private static int cursorIndex;
    private static int cursorTop;
    private static int cursorCount;
    /**
     * In this code mw is used only as a drawing helper: it is cleared each dialog frame, given a
     * viewport, and wraps button and arrow drawing in beginLayer/endLayer pairs.
     */
    public static MoveQueue mw;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static int[][] layoutTable;
    private static int layoutMode;
    static int frameCounter;
    private static boolean loadingDone;
    private static boolean inputLocked;
    private static boolean repaintNeeded;
    private static int[] soundIds;
    private static int[] savedStateQueue;
    private static int[] stateQueue;
    private static int nextState;
    private static boolean stateChangePending;
    private static boolean stateLocked;
    private static short[] timeTable;
    private static int[] rowBuffer;
    private static int[] columnBuffer;
    private static int offsetX;
    private static int offsetY;
    private static int targetX;
    private static int loadPhase;
    private static int targetY;
    private static int scrollX;
    private static int scrollY;
    private static int loadStep;
    private static int gameMode;
    private static int menuState;
    private static Entity[] actors;
    private static Entity[] props;
    private static Entity[] effects;
    private static int sceneTimer;
    static int overlayState;
    private static int packState;
    private static String statusText;
    private static int bufferState;
    private static int[] unlockedItems;
    /**
     * One row per entry. Column 0 is the title text id, 8 the category, 9 an action id (values
     * above -1 trigger applyEntryAction on success), 10 and 11 the photo image index and frame,
     * and 14 a bit mask tested against filter flags.
     */
    private static short[][] entryTable;
    private static AnimatedSprite cursorSprite;
    static int selectedEntry;
    private static int filteredCursor;
    /**
     * Indices into entryTable, in table order, of the rows that passed the last filter;
     * filteredCursor indexes this array.
     */
    private static int[] filteredEntries;
    static int filteredCount;
    /**
     * Parallel to entryTable and rebuilt by every markMatches call; true marks a row that passed
     * the current filter.
     */
    private static boolean[] entryMatches;
    private static int dialogType;
    private static int sceneType;
    private static boolean storyMode;
    /**
     * 1 after showSuccessMessage and 0 after showFailureMessage; closeScene reads it to choose the
     * follow-up screen.
     */
    private static int sceneResult;
    private static boolean sceneStarted;
    private static int selectedSlot;
    private static String photoTitle;
    private static int totalTime;
    private static short[][] firstColumns;
    /**
     * Bit n is set once scene type n has been passed to markSeen; needsIntro tests the bit for the
     * current sceneType.
     */
    private static byte seenScenes;
    private static int[] slotCounts;
    private static int slotCursor;
    /**
     * -1 closed, 0 opening animation, 1 waiting for input, 2 closing animation; setDialogState
     * drives the transitions.
     */
    private static int dialogState;
    private static AnimatedSprite dialogSprite;
    private static String dialogText;
    private static short[] dialogLines;
    private static int dialogScroll;
    private static int dialogTextHeight;
    /**
     * -1 means no choices, 0 and 1 show two labelled buttons (1 preselects the second), and 2
     * shows none and disables up/down navigation.
     */
    private static int dialogChoiceSet;
    private static String[] choiceLabels;
    private static int choiceIndex;
    static boolean resumePending;
    private static String headerText;
    private static Entity[] dialogActors;
    private static boolean introsEnabled;
    private static short[] scoreTable;
    private static int photoImage;
    private static int photoFrame;
    private static int menuRowIndex;
    private static AnimatedSprite lowerSprite;
    private static AnimatedSprite frameSprite;
    private static AnimatedSprite upperSprite;
    private static int photoX;
    private static int photoY;
    private static int photoWidth;
    private static int photoHeight;
    private static int markerHeight;
    private static int[] photoPixels;
    private static int photoFrameWidth;
    private static int photoFrameHeight;
    private static int[] workBuffer;
    private static long sceneStartTime;
    private static int[][] gridData;
    private static int packIndex;
    private static Image[] loadedImages;
    public static Renderer[] images;
    private static Renderer arrowRenderer;
    private static Renderer buttonRenderer;
    public static Graphics graphics = null;
    static int screenWidth = 640;
    static int screenHeight = 360;
    static int frameDelta;
    /**
     * Half of this value is added before a right shift by 8, so that fixed-point results round to
     * the nearest integer instead of truncating.
     */
    static final int FIXED_UNIT;
    private static String leftLabel;
    private static String rightLabel;
    private static boolean buffersReady;
    private static int photoAreaX;
    private static int photoAreaY;
    private static int photoAreaWidth;
    private static int photoAreaHeight;

    // Maps a kind (0..4) to its image index, the flag selecting the second variant.
    private static int variantIndex(int kind, boolean alternate) {
        // Each kind owns two adjacent indices: the base is 2*kind and the alternate flag adds 1.
        // For example, kind 3 gives 6, or 7 with the flag set. Kinds outside 0..4 return -1.
        switch (kind) {
            case 0:
                if (alternate) {
                    return 1;
                }
                return 0;
            case 1:
                if (alternate) {
                    return 3;
                }
                return 2;
            case 2:
                if (alternate) {
                    return 5;
                }
                return 4;
            case 3:
                if (alternate) {
                    return 7;
                }
                return 6;
            case 4:
                if (alternate) {
                    return 9;
                }
                return 8;
            default:
                return -1;
        }
    }

    /**
     * Resets the cursor, then counts matching rows. When nothing matches it returns early, so
     * filteredEntries and selectedEntry keep whatever values they held before.
     */
    private static void buildFilteredList(int category, int flags) {
        filteredCursor = 0;
        if ((filteredCount = markMatches(category, flags)) == 0) {
            return;
        }
        filteredEntries = new int[filteredCount];
        int next = 0;
        // The second pass copies matching indices in table order. If rows 2 and 5 match,
        // filteredEntries becomes {2, 5} and selectedEntry becomes 2.
        for (int i = 0; i < entryTable.length; i++) {
            if (entryMatches[i]) {
                filteredEntries[next] = i;
                next++;
            }
        }
        selectedEntry = filteredEntries[filteredCursor];
    }

    // 128 acts as a wildcard for both the category and the flag mask.
    private static int markMatches(int category, int flags) {
        // A fresh array sized to entryTable is allocated on every call, so no marks carry over
        // from an earlier filter.
        entryMatches = new boolean[entryTable.length];
        for (int i = 0; i < entryMatches.length; i++) {
            entryMatches[i] = false;
        }
        int count = 0;
        for (int i = 0; i < entryTable.length; i++) {
            // Both tests must pass. The flag test succeeds when any bit overlaps: flags 0x3 accept
            // a row whose column 14 is 0x2, but reject one whose column 14 is 0x4.
            if ((category == 128 || entryTable[i][8] == category) && (flags == 128 || (entryTable[i][14] & flags) != 0)) {
                entryMatches[i] = true;
                count++;
            }
        }
        return count;
    }

    /**
     * Clears the nine slot counters and the cursor. A dialogType of -1 makes paintDialog skip the
     * dialog body and draw only the overlay, and -1 in selectedSlot means no slot is picked.
     */
    private static void resetSelection() {
        sceneResult = 0;
        slotCounts = new int[9];
        for (int i = 0; i < slotCounts.length; i++) {
            slotCounts[i] = 0;
        }
        slotCursor = 0;
        dialogType = -1;
        selectedSlot = -1;
    }

    private static void loadFirstColumn() {
        // The loaded data is cast to short[][] and only element 0 of each row is kept, each
        // wrapped in its own one-element array.
        short[][] source = (short[][]) loadData(8);
        firstColumns = new short[source.length][];
        for (int i = 0; i < firstColumns.length; i++) {
            firstColumns[i] = new short[1];
            firstColumns[i][0] = source[i][0];
        }
    }

    private static void startScene(int type, boolean direct) {
        sceneResult = 0;
        sceneStarted = false;
        sceneType = type;
        boolean loadsAssets;
        // Scene types 0 to 5 need assets loaded before state 28 can be entered; other types go
        // straight to it.
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                loadsAssets = true;
                break;
            default:
                loadsAssets = false;
                break;
        }
        if (loadsAssets) {
            // In story mode the state change is only flagged as pending, with loadPhase set to 1
            // and 28 queued as nextState, so it takes effect later instead of immediately. The
            // saved state queue is restored in both branches.
            if (storyMode) {
                loadPhase = 1;
                nextState = 28;
                stateQueue = savedStateQueue;
                stateChangePending = true;
                return;
            }
            nextState = 28;
            stateQueue = savedStateQueue;
            // Outside story mode the code passes through state 4 first, with 28 already stored in
            // nextState.
            switchState(4, false);
            return;
        }
        // Asset-free scenes either switch state at once (direct) or call enterState(28).
        if (direct) {
            switchState(28, false);
            return;
        }
        enterState(28);
    }

    // A negative phase requests the assets of both phases.
    private static void requestSceneAssets(int kind, int phase) {
        // Phase 0 queues the shared story-mode renderers and phase 1 queues the kind-specific
        // ones; a negative phase passes both tests and queues everything. Renderer 49 is queued
        // here for kinds 1, 2 and 4 because the dialog and photo sprites are built from it.
        if ((phase == 0 || phase < 0) && storyMode) {
            queueRenderer(1, 1, 0, 24);
            queueRenderer(9, 1, 0, 24);
            queueRenderer(10, 1, 0, 24);
            switch (kind) {
                case 1:
                    queueRenderer(49, 1, 0, 24);
                    break;
                case 2:
                    queueRenderer(49, 1, 0, 24);
                    break;
                case 4:
                    queueRenderer(49, 1, 0, 24);
                    break;
                default:
                    break;
            }
        }
        if (phase == 1 || phase < 0) {
            switch (kind) {
                case 0:
                    return;
                case 1:
                    queueRenderer(48, 1, 0, 24);
                    return;
                case 2:
                    queueRenderer(47, 1, 0, 24);
                    queueRenderer(46, 7, 0, 24);
                    return;
                case 3:
                    return;
                case 4:
                    queueRenderer(10, 1, 0, 24);
                    // The photo comes from entry columns 10 and 11 unless in story mode, where it
                    // is fixed to image 53, frame 0. It is queued only when images does not
                    // already hold it.
                    if (storyMode) {
                        photoImage = 53;
                    } else {
                        photoImage = entryTable[selectedEntry][10];
                    }
                    if (storyMode) {
                        photoFrame = 0;
                    } else {
                        photoFrame = entryTable[selectedEntry][11];
                    }
                    if (images[photoImage] == null) {
                        queueRenderer(photoImage, 1, 0, 24);
                    }
                    break;
                case 6:
                    return;
                case 7:
                    return;
                default:
                    break;
            }
        }
    }

    private static void initSceneAssets(int kind, int phase) {
        // Story mode first loads section 2 of pack "/6", then renderers 14 to 23 for each of the
        // ten unlocked items not yet present. Checking images for null first keeps the lookup from
        // failing before any renderer exists.
        if (storyMode) {
            openPack("/6");
            loadPackSection(2);
            preparePack();
            for (int i = 0; i < 10; i++) {
                if (unlockedItems[i] != 0 && (images == null || images[i + 14] == null)) {
                    loadRenderer(i + 14, 1, 0, 24);
                }
            }
            // Sections 4 and 1 of the pack named by packIndex load only when missing, so repeated
            // scene starts do not reload them.
            String packPath = "/" + packName(packIndex);
            if (!isPackLoaded(4)) {
                loadPack(packPath, 4);
            }
            if (!isPackLoaded(1)) {
                loadPack(packPath, 1);
            }
            loadRenderer(9, 1, 0, 24);
            loadRenderer(1, 1, 0, 24);
            loadRenderer(0, 1, 0, 24);
            finishLoading();
        }
        switch (kind) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                // In story mode, kind 3 reopens pack "/6" with its default section and makes sure
                // section 1 of the current pack is loaded.
                if (storyMode) {
                    openPack("/6");
                    loadDefaultPack();
                    preparePack();
                    String packPath = "/" + packName(packIndex);
                    if (!isPackLoaded(1)) {
                        loadPack(packPath, 1);
                        return;
                    }
                }
                break;
            case 4:
                {
                    if (frameSprite == null) {
                        frameSprite = new AnimatedSprite(images[49], 0, 0);
                    }
                    // The frame size is read only when photoImage and photoFrame index a valid
                    // renderer frame. photoPixels is allocated only once, so it keeps the size of
                    // the first photo it was sized for.
                    if (photoImage >= 0 && photoImage < images.length
                            && (photoFrame >= 0 && photoFrame < images[photoImage].frameCount())) {
                        photoFrameWidth = images[photoImage].frameWidth(photoFrame);
                        photoFrameHeight = images[photoImage].frameHeight(photoFrame);
                        if (photoPixels == null) {
                            photoPixels = new int[photoFrameWidth * photoFrameHeight];
                        }
                    }
                    workBuffer = new int[5400];
                    // The start time is recorded here so the scene's timing starts after asset
                    // setup, not when the scene was requested.
                    sceneStartTime = System.currentTimeMillis();
                    if (!buffersReady) {
                        prepareBuffers();
                    }
                    photoAreaX = 105;
                    photoAreaY = 70;
                    photoAreaWidth = photoFrameWidth;
                    photoAreaHeight = photoFrameHeight;
                    upperSprite = new AnimatedSprite(images[49], 0, 0);
                    upperSprite.setAnimation(AnimatedSprite.defaultAnim, 1);
                    upperSprite.setAnimation(8, -1);
                    upperSprite.x = 410;
                    upperSprite.y = 88;
                    lowerSprite = new AnimatedSprite(images[49], 0, 0);
                    lowerSprite.setAnimation(AnimatedSprite.defaultAnim, 1);
                    lowerSprite.setAnimation(16, -1);
                    // Each menu row below the first moves the lower marker down by 19 pixels plus
                    // the font's line height. For example, row 2 with a line height of 20 gives y
                    // = 88 + 2 * 39 = 166.
                    int lowerY = 88 + menuRowIndex * (19 + images[83].lineHeight());
                    lowerSprite.x = 410;
                    lowerSprite.y = lowerY;
                    markerHeight = images[49].frameHeight(10);
                    if (storyMode) {
                        // Story-mode titles cover only images 50 to 53; any other image leaves
                        // photoTitle unchanged from before.
                        if (photoImage == 53) {
                            photoTitle = "South Beach Photo";
                        } else if (photoImage == 52) {
                            photoTitle = "Overtown Photo";
                        } else if (photoImage == 50) {
                            photoTitle = "Cell Phone Photo";
                        } else if (photoImage == 51) {
                            photoTitle = "Motorcycle Photo";
                        }
                    } else {
                        photoTitle = text(entryTable[selectedEntry][0]);
                    }
                    // bounds come back as left, top, right, bottom
                    int[] bounds = images[photoImage].frameBounds(photoFrame, null, 0, -1);
                    int left = bounds[0];
                    int top = bounds[1];
                    int right = bounds[2];
                    int bottom = bounds[3];
                    // The bounds become an origin plus a size. For example, {10, 20, 110, 80}
                    // gives photoX 10, photoY 20, width 100 and height 60.
                    photoX = left;
                    photoY = top;
                    photoWidth = right - left;
                    photoHeight = bottom - top;
                    // beginScene runs last, after every photo field and sprite above has been set.
                    beginScene();
                    break;
                }
            case 6:
                return;
            case 7:
                return;
            default:
                break;
        }
    }

    private static int progressPercent(int value) {
        // Zero or negative input gives 0. A reserved share is taken from totalTime via fixedMul
        // and rounded back to an integer. Values beyond the remaining span clamp to 100, and
        // anything between is scaled by ratio to 0..100.
        if (value <= 0) {
            return 0;
        }
        int reserved = (fixedMul(totalTime << 8, 768) + (FIXED_UNIT >> 1)) >> 8;
        int span = totalTime - reserved;
        if (value > span) {
            return 100;
        }
        return ratio(value, span, 100);
    }

    private static void paintDialog() {
        // Only dialog types 101 and 102 draw anything. The move queue is cleared every frame, and
        // the text and choices appear only while waiting for input (state 1).
        switch (dialogType) {
            case 101:
            case 102:
                mw.clear();
                if (dialogState != -1) {
                    // The dialog sprite sits at x 20, centred vertically: y 180 on a 360-pixel
                    // screen.
                    int spriteY = screenHeight >> 1;
                    dialogSprite.x = 20;
                    dialogSprite.y = spriteY;
                    dialogSprite.draw();
                    switch (dialogState) {
                        case 1:
                            {
                                // Choices add the height of text id 2 plus a 20-pixel gap.
                                // Anything over 160 pixels switches to the clipped, scrolling
                                // layout.
                                int contentHeight = textHeight(dialogLines[0], 83);
                                if (hasChoices(dialogChoiceSet)) {
                                    contentHeight += textHeight(2, 83) + 20;
                                }
                                if (contentHeight > 160) {
                                    // too tall: draw the text clipped and scrollable
                                    setClip(graphics, 0, 140, 640, 160, true, screenHeight);
                                    if (dialogText != null) {
                                        mw.setViewport(0, 0, screenWidth, screenHeight, 0, 53, 0);
                                        // The text is drawn at 140 minus dialogScroll, so a larger
                                        // scroll shifts it up inside the 140..300 clip band.
                                        images[83].drawWrapped(graphics, dialogText, dialogLines, screenWidth >> 1,
                                                140 - dialogScroll, 0, 999, 17, -1);
                                    }
                                    // The full-screen clip is restored before the choices and
                                    // arrows, so they are not cut off by the text band.
                                    setClip(graphics, 0, 0, screenWidth, screenHeight, true, screenHeight);
                                    if (dialogChoiceSet != -1) {
                                        int choicesY = 140 + (textHeight(dialogLines[0], 83) + 20);
                                        paintChoices(dialogChoiceSet, choicesY);
                                    }
                                    // The up arrow shows while some text is scrolled off the top.
                                    // The down arrow shows while dialogScroll has not yet reached
                                    // the text height minus the 160-pixel window.
                                    if (dialogScroll > 0) {
                                        paintScrollArrow(true);
                                    }
                                    if (dialogScroll < dialogTextHeight - 160) {
                                        paintScrollArrow(false);
                                    }
                                } else {
                                    // The block is centred vertically: a 100-pixel block on a
                                    // 360-pixel screen starts at y 130.
                                    int top = (screenHeight >> 1) - (contentHeight >> 1);
                                    if (hasChoices(dialogChoiceSet)) {}
                                    if (dialogText != null) {
                                        mw.setViewport(0, 0, screenWidth, screenHeight, 0, 53, 0);
                                        images[83].drawWrapped(graphics, dialogText, dialogLines, screenWidth >> 1, top, 0,
                                                999, 17, -1);
                                    }
                                    if (dialogChoiceSet != -1) {
                                        int choicesY = top + (textHeight(dialogLines[0], 83) + 20);
                                        paintChoices(dialogChoiceSet, choicesY);
                                    }
                                }
                                // blinking prompt when there is nothing to choose
                                if (!hasChoices(dialogChoiceSet) && (System.currentTimeMillis() & 0x200L) != 0L) {
                                    int promptY = 345;
                                    images[83].setStyle(2);
                                    // The prompt sits at y 345, at 333 for scene type 2, and at
                                    // 343 for scene type 4.
                                    if (sceneType == 2) {
                                        promptY = 333;
                                    } else if (sceneType == 4) {
                                        promptY -= 2;
                                    }
                                    images[83].drawString(graphics, text(40), 320, promptY, 3);
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        // The overlay is painted on every call, even when no dialog type matches.
        paintOverlay();
    }

    private static void showSuccessMessage() {
        // sceneResult is set before the dialog opens, so closeScene sees success once the dialog
        // is dismissed.
        sceneResult = 1;
        switch (sceneType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                if (storyMode) {
                    // Story mode titles the message with photoTitle; otherwise the entry's own
                    // title text is used. Both are uppercased and use choice set 2, which has no
                    // navigation.
                    String message = photoTitle.toUpperCase() + "\n" + text(1372);
                    openDialogWithChoice(message, 102, 2);
                    return;
                }
                openDialogWithChoice(text(entryTable[selectedEntry][0]).toUpperCase() + "\n" + text(1372), 102, 2);
                break;
            case 6:
            case 7:
            case 8:
                // Scene types 6 to 8 skip the dialog and go straight to screen 32.
                releaseScene();
                requestScreen(32);
                return;
            default:
                break;
        }
    }

    private static void showFailureMessage() {
        sceneResult = 0;
        switch (sceneType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                {
                    String message = "The " + text(1373);
                    // Failures offer the two-choice set 0. Outside story mode they also call
                    // adjustStat(1, -200).
                    openDialogWithChoice(message, 102, 0);
                    if (!storyMode) {
                        adjustStat(1, -200);
                    }
                    break;
                }
            case 6:
            case 7:
            case 8:
                // Types 6 to 8 have no failure dialog and close the scene immediately.
                closeScene();
                return;
            default:
                break;
        }
    }

    private static void closeScene() {
        switch (sceneType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // Story mode always returns to state 16, whatever the result.
                if (storyMode) {
                    switchState(16, true);
                    return;
                }
                releaseScene();
                // On success, an entry with an action id in column 9 applies it and schedules
                // screen 256. Success without an action only releases the scene. Failure returns
                // to the menu.
                if (sceneResult == 1) {
                    if (selectedEntry > -1 && entryTable[selectedEntry][9] > -1) {
                        applyEntryAction(entryTable[selectedEntry][9]);
                        scheduleScreen(256);
                        return;
                    }
                    break;
                }
                returnToMenu();
                break;
            case 6:
            case 7:
            case 8:
                if (storyMode) {
                    switchState(16, true);
                    return;
                }
                releaseScene();
                // For types 6 to 8, success goes to screen 32 and failure returns to the menu.
                if (sceneResult == 1) {
                    requestScreen(32);
                    return;
                }
                returnToMenu();
                return;
            default:
                break;
        }
    }

    private static boolean needsIntro() {
        // Game mode 1 never shows intros; otherwise an intro is needed only when intros are
        // enabled and this scene type's seen bit is clear.
        if (gameMode == 1) {
            return false;
        }
        if (introsEnabled && (seenScenes & 1 << sceneType) == 0) {
            return true;
        }
        return false;
    }

    private static void openDialog(String message, int type) {
        openDialogWithChoice(message, type, -1);
    }

    private static void openDialogWithChoice(String message, int type, int choiceSet) {
        // dialogState is set to -1 first so that setDialogState(0) counts as a change, which
        // starts the opening animation and sound.
        dialogScroll = 0;
        dialogState = -1;
        // The sprite is only rebuilt when renderer 49 exists. updateDialog uses dialogSprite
        // without a null check, so that renderer has to be loaded before a dialog runs.
        if (images[49] != null) {
            dialogSprite = new AnimatedSprite(images[49], 0, 0);
        }
        dialogText = message;
        if (message != null) {
            // The message is wrapped to 290 pixels with renderer 83; the height read from the
            // first entry of the result decides whether paintDialog scrolls.
            dialogLines = wrapText(dialogText, 83, 0, 290);
            dialogTextHeight = textHeight(dialogLines[0], 83);
        }
        dialogChoiceSet = choiceSet;
        if (choiceSet > -1) {
            // Sets 0 and 1 both label their buttons with text 6 and 7; they differ only in which
            // one starts highlighted.
            switch (dialogChoiceSet) {
                case 0:
                    choiceLabels = new String[2];
                    choiceLabels[0] = text(6);
                    choiceLabels[1] = text(7);
                    break;
                case 1:
                    choiceLabels = new String[2];
                    choiceLabels[0] = text(6);
                    choiceLabels[1] = text(7);
                    break;
                default:
                    break;
            }
        }
        if (dialogChoiceSet == 1) {
            choiceIndex = 1;
        } else {
            choiceIndex = 0;
        }
        setDialogState(0);
        // dialogType is assigned after the state change, so paintDialog draws nothing until this
        // point.
        dialogType = type;
    }

    private static void closeDialog() {
        // Dropping the references closes the dialog fully; openDialogWithChoice has to run again
        // before updateDialog can be used.
        dialogState = -1;
        dialogSprite = null;
        dialogText = null;
        dialogLines = null;
        choiceLabels = null;
        if (storyMode) {
            setSoftKeyLabels(-1, 2, true);
            return;
        }
        setSoftKeyLabels(8, 2, true);
    }

    // Returns true once the closing animation has finished.
    private static boolean updateDialog() {
        boolean finished = false;
        // The sprite advances every frame in every state, because the opening and closing states
        // finish only when its animation does.
        dialogSprite.update(frameDelta);
        switch (dialogState) {
            case 0:
                if (dialogSprite.isFinished()) {
                    setDialogState(1);
                }
                break;
            case 1:
                {
                    int pressed = pressedKey();
                    int held = heldKey();
                    switch (pressed) {
                        case 1:
                        case 8:
                            // Navigation wraps around: key 1 or 8 on index 0 jumps to the last
                            // label, and key 2 or 14 on the last label jumps back to 0. Choice
                            // sets -1 and 2 ignore these keys.
                            if (dialogChoiceSet != -1 && dialogChoiceSet != 2) {
                                playSound(14);
                                choiceIndex = choiceIndex - 1 < 0 ? choiceLabels.length - 1
                                        : choiceIndex - 1 > choiceLabels.length - 1 ? 0 : choiceIndex - 1;
                            }
                            break;
                        case 2:
                        case 14:
                            if (dialogChoiceSet != -1 && dialogChoiceSet != 2) {
                                playSound(14);
                                choiceIndex = choiceIndex + 1 < 0 ? choiceLabels.length - 1
                                        : choiceIndex + 1 > choiceLabels.length - 1 ? 0 : choiceIndex + 1;
                            }
                            break;
                        case 5:
                        case 11:
                        case 18:
                            // Any confirm key starts the closing animation; choiceIndex then holds
                            // the picked option for whoever reads it after updateDialog returns
                            // true.
                            playSound(15);
                            setDialogState(2);
                            mw.clear();
                            break;
                        default:
                            break;
                    }
                    switch (held) {
                        case 1:
                        case 8:
                            {
                                // Held keys scroll only when there are no navigable choices and
                                // the text is taller than the 160-pixel window.
                                if (dialogChoiceSet != -1 && dialogChoiceSet != 2 || dialogTextHeight <= 160) {
                                    break;
                                }
                                // The step scales 7680 by the frame time and rounds away 8
                                // fractional bits. Scrolling up clamps at 0, and scrolling down
                                // stops adding once the bottom limit is reached.
                                int step = (scaleByTime(7680, frameDelta) + (FIXED_UNIT >> 1)) >> 8;
                                if ((dialogScroll -= step) < 0) {
                                    dialogScroll = 0;
                                }
                                break;
                            }
                        case 2:
                        case 14:
                            {
                                if (dialogChoiceSet != -1 && dialogChoiceSet != 2 || dialogTextHeight <= 160) {
                                    break;
                                }
                                int step = (scaleByTime(7680, frameDelta) + (FIXED_UNIT >> 1)) >> 8;
                                if (dialogScroll < dialogTextHeight - 160) {
                                    dialogScroll += step;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                }
            case 2:
                // True is returned only after the closing animation ends, so callers keep drawing
                // the dialog until then.
                if (dialogSprite.isFinished()) {
                    finished = true;
                }
                break;
            default:
                break;
        }
        return finished;
    }

    private static void paintChoices(int choiceSet, int y) {
        switch (choiceSet) {
            case 0:
            case 1:
                {
                    mw.setViewport(0, 0, 640, 360, -1, -1, 0);
                    mw.beginLayer(3, 0, 0, 0, 0);
                    // Both rows are placed at the horizontal screen centre. The second row's y is
                    // the first row's y plus the measured label height plus 13; a 24-pixel label
                    // puts it 37 pixels lower.
                    mw.drawButton(graphics, buttonRenderer, 14, 15, screenWidth >> 1, y, 18, 53, 0, 0);
                    mw.endLayer();
                    // The highlighted label is drawn with renderer 84 and the other with renderer
                    // 83. Renderer.measuredHeight is the static result of the measure call just
                    // before it.
                    if (choiceIndex == 0) {
                        images[84].measure(choiceLabels[0], null);
                        int labelHeight = Renderer.measuredHeight;
                        images[84].setStyle(0);
                        images[84].drawString(graphics, choiceLabels[0], screenWidth >> 1, y, 3);
                        int secondY = y + labelHeight;
                        secondY += 13;
                        mw.beginLayer(3, 0, 0, 0, 0);
                        mw.drawButton(graphics, buttonRenderer, 14, 15, screenWidth >> 1, secondY, 18, 53, 1, 0);
                        mw.endLayer();
                        images[83].setStyle(0);
                        images[83].drawString(graphics, choiceLabels[1], screenWidth >> 1, secondY, 3);
                        return;
                    }
                    images[84].measure(choiceLabels[1], null);
                    int labelHeight = Renderer.measuredHeight;
                    images[83].setStyle(0);
                    images[83].drawString(graphics, choiceLabels[0], screenWidth >> 1, y + 1, 3);
                    int secondY = y + labelHeight;
                    secondY += 13;
                    mw.beginLayer(3, 0, 0, 0, 0);
                    mw.drawButton(graphics, buttonRenderer, 14, 15, screenWidth >> 1, secondY, 18, 53, 1, 0);
                    mw.endLayer();
                    images[84].setStyle(0);
                    images[84].drawString(graphics, choiceLabels[1], screenWidth >> 1, secondY, 3);
                    break;
                }
            default:
                break;
        }
    }

    // 0 = opening, 1 = waiting for input, 2 = closing
    private static void setDialogState(int state) {
        // Repeating the current state does nothing, so calling this every frame does not restart
        // the animation or replay the sound.
        if (state != dialogState) {
            dialogState = state;
            if (dialogSprite != null) {
                switch (dialogState) {
                    case 0:
                        // Animations 17, 18 and 19 are the opening, looping idle and closing
                        // animations. The closing one plays once, which is what lets updateDialog
                        // detect its end.
                        dialogSprite.setAnimation(17, 1);
                        break;
                    case 1:
                        dialogSprite.setAnimation(18, -1);
                        break;
                    case 2:
                        dialogSprite.setAnimation(19, 1);
                        break;
                    default:
                        break;
                }
            }
            if (dialogState == 0 || dialogState == 2) {
                playSound(20);
            }
            // Waiting for input shows soft keys that depend on the choice set. The other
            // non-closed states hide them.
            if (dialogState == 1) {
                setSoftKeys(dialogChoiceSet);
                return;
            }
            if (dialogState != -1) {
                setSoftKeyLabels(-1, -1, false);
            }
        }
    }

    private static void setSoftKeys(int choiceSet) {
        // Dialogs without navigable choices (-1 and 2) get soft-key label 1; two-choice dialogs (0
        // and 1) get label 0.
        switch (choiceSet) {
            case -1:
                {
                    setSoftKeyLabels(1, -1, true);
                    return;
                }
            case 0:
                {
                    setSoftKeyLabels(0, -1, true);
                    return;
                }
            case 1:
                {
                    setSoftKeyLabels(0, -1, true);
                    break;
                }
            case 2:
                {
                    setSoftKeyLabels(1, -1, true);
                    return;
                }
            default:
                break;
        }
    }

    private static boolean hasChoices(int choiceSet) {
        switch (choiceSet) {
            case 0:
            case 1:
                return true;
            default:
                return false;
        }
    }

    private static void drawCenteredText(String message, int y) {
        // Uses renderer 83, centred on x 320, which is the middle of the 640-pixel screen.
        drawWrappedText(message, 83, 0, 320, y, 3, 273);
    }

    private static void markSeen(int scene) {
        // Sets bit scene in seenScenes; needsIntro then stops requesting the intro for that scene
        // type.
        seenScenes |= 1 << scene;
    }

    private static void paintScrollArrow(boolean up) {
        // The arrows are drawn in white, 0xFFFFFF. The up arrow sits at y 90 and the down arrow at
        // y 350, both at x 310.
        graphics.setColor(16777215);
        if (up) {
            mw.beginLayer(0, 7, 7, 7, 7);
            mw.drawArrow(graphics, arrowRenderer, 34, 35, 6, 310, 90, 9, 50, 0, 0);
            mw.endLayer();
            return;
        }
        mw.beginLayer(0, 7, 7, 7, 7);
        mw.drawArrow(graphics, arrowRenderer, 34, 35, 5, 310, 350, 9, 56, 0, 0);
        mw.endLayer();
    }
}
