/*
 * Runs two menu-style screens of a Canvas game, the extras menu and an entry viewer, each as one
 * static handler called with a phase number. Phase 0 resets a screen's state, phase 1 reads keys
 * and advances timers by frameDelta, phase 2 draws with the shared graphics, sprites and
 * touchPanel, and phase 4 puts back the softkeys. Transitions are driven by timers that start at
 * 300 and count down, and the same value is handed to interpolate or drawWindowTransition to place
 * things between two positions. The extras menu writes selectedMode or entryFilter and then
 * requests a new state through changeState; updateEntryViewer reads entryFilter when it builds its
 * list of entries. The dirty flag links update to paint: update sets it, and the viewer's paint
 * only runs when it or forceRedraw is set.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All fields are static, so the phase handlers keep their state between calls without an instance
 * and share values such as frameDelta, dirty and graphics.
 */
public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {
    public static TouchPanel touchPanel;
    private static boolean suspended;
    private static int pendingState;
    private static boolean interrupted;
    private static int previousState;
    private static int[][] layouts;
    static int gameState;
    private static boolean painted;
    private static boolean fullRedraw;
    private static int[] settings;
    private static int[] scores;
    private static short[] textOffsets;
    private static int frameCount;
    private static int menuIndex;
    private static int[][] rects;
    private static Layer[] backgroundLayers;
    private static Layer[] foregroundLayers;
    private static Layer[] overlayLayers;
    private static byte[] unlockData;
    private static Animator[] animators;
    static boolean loaded;
    private static int headerHeight;
    private static int selectedMode;
    private static int entryIndex;
    private static int previousEntryIndex;
    private static int entryCount;
    private static boolean[] entryUnlocked;
    private static int[] entryIds;
    private static short[] bodyTextLayout;
    private static short[] titleTextLayout;
    private static int scrollOffset;
    private static int viewerState;
    private static int requestedViewerState;
    /**
     * Countdown for the viewer's window opening and closing, reset to 300 whenever one starts.
     */
    private static int viewerTimer;
    private static int entryFilter;
    private static int totalEntries;
    private static boolean entryChanged;
    private static Animator cursorAnimator;
    private static int menuSelection;
    /**
     * Extras menu state: 1, 6, 9 and 12 are idle screens that take input; 0, 3, 5, 8 and 11 slide
     * options in; 2, 4, 7, 10 and 13 slide them out.
     */
    private static int menuState;
    /**
     * State that a slide in state 3 or 4 moves to once menuTimer runs out; -1 after init.
     */
    private static int nextMenuState;
    /**
     * Countdown for the current slide, measured in frameDelta units and reset to 300 at the start
     * of every slide, so each slide lasts 300 units.
     */
    private static int menuTimer;
    /**
     * Entries 1 to 3 are recomputed at each init as the OR of a pair in itemAvailable; entry 0 is
     * not written here.
     */
    private static boolean[] categoryAvailable;
    private static boolean[] itemAvailable;
    private static Animator leftArrowAnimator;
    private static Animator rightArrowAnimator;
    private static Animator selectAnimator;
    private static int[][][] levelData;
    private static short[] recordData;
    private static Animator backAnimator;
    private static Animator titleAnimator;
    /**
     * Filled by getFrameBounds as left, top, right and bottom, so width is [2] - [0] and height is
     * [3] - [1] when a touch area is registered.
     */
    private static int[] boundsBuffer;
    public static Sprite[] sprites;
    private static Sprite buttonSprite;
    /**
     * Set by update code whenever something must be drawn; the viewer's paint phase is skipped
     * while it and forceRedraw are both false.
     */
    public static boolean dirty;
    public static Graphics graphics = null;
    static boolean forceRedraw;
    static int clipBottom = 360;
    /**
     * Time step for this frame; every countdown and animator here is advanced by this amount.
     */
    static int frameDelta;
    static final int fixedOne;
    private static InputStream resourceStream;
    private static String loadedText;
    private static String languageCode;
    static int touchMask;

    // phase: 0 = init, 1 = update, 2 = paint, 4 = restore softkeys
    private static void updateExtrasMenu(int phase) {
        // Init always starts at the first top option in state 0, so the menu opens with its
        // slide-in animation.
        if (phase == 0) {
            menuSelection = 0;
            itemAvailable = new boolean[6];
            // Six flags in three pairs: progress of levels 7 and 8, unlocked counts for 1 and 2,
            // and record counts for 0 and 1; each pair feeds one categoryAvailable entry below.
            itemAvailable[0] = progressCount(128, 7) > 0;
            itemAvailable[1] = progressCount(128, 8) > 0;
            categoryAvailable[1] = itemAvailable[0] || itemAvailable[1];
            itemAvailable[2] = unlockedCount(1) > 0;
            itemAvailable[3] = unlockedCount(2) > 0;
            categoryAvailable[2] = itemAvailable[2] || itemAvailable[3];
            itemAvailable[4] = recordCount(0) > 0;
            itemAvailable[5] = recordCount(1) > 0;
            categoryAvailable[3] = itemAvailable[4] || itemAvailable[5];
            // These two animators are advanced at the top of every update that is not a
            // transition.
            animators[12].setAnimation(8, -1);
            animators[13].setAnimation(9, -1);
            menuState = 0;
            // With menuTimer at 300 and frameDelta of 50, for example, state 0 ends after six
            // updates.
            menuTimer = 300;
            nextMenuState = -1;
            playSound(16);
        }
        if (phase == 1) {
            Layer.beginFrame();
            Layer.setMode(1);
            boolean animateBackdrop = false;
            // Outside transitions dirty is set every frame here, so idle screens repaint even when
            // no key moved the selection.
            if (!isTransition(menuState)) {
                animators[12].update(frameDelta);
                animators[13].update(frameDelta);
                dirty = true;
            }
            // Key codes used below: 3 or 10 move to the previous option, 4 or 12 move to the next,
            // 5 or 11 confirm, and 19 leaves the current level.
            int key = readMenuKey();
            switch (menuState) {
                case 0:
                    // Once the slide-in finishes, the timer is clamped to 0 so paint draws the
                    // options at their final position, and the idle softkeys are set.
                    if ((menuTimer -= frameDelta) <= 0) {
                        menuTimer = 0;
                        menuState = 1;
                        setSoftkeys(8, 2, false);
                    }
                    dirty = true;
                    animateBackdrop = true;
                    break;
                case 1:
                    switch (key) {
                        case 3:
                        case 10:
                            playSound(14);
                            // Wraps within 0..3: moving back from 0 gives 3, and moving forward
                            // from 3 gives 0 in the next case.
                            menuSelection = menuSelection - 1 < 0 ? 3 : menuSelection - 1 > 3 ? 0 : menuSelection - 1;
                            dirty = true;
                            break;
                        case 4:
                        case 12:
                            playSound(14);
                            menuSelection = menuSelection + 1 < 0 ? 3 : menuSelection + 1 > 3 ? 0 : menuSelection + 1;
                            dirty = true;
                            break;
                        case 5:
                        case 11:
                            // A disabled option only plays sound 0 and keeps the menu where it is.
                            if (!isOptionEnabled(menuState, menuSelection)) {
                                playSound(0);
                                break;
                            }
                            switch (menuSelection) {
                                case 0:
                                    playSound(15);
                                    // Option 0 is the only top option that leaves this menu at
                                    // once instead of opening a sub-menu.
                                    openScreen(92, 0, true, true);
                                    changeState(6);
                                    break;
                                case 1:
                                    if (isOptionEnabled(menuState, menuSelection)) {
                                        playSound(15);
                                        // Opening a sub-menu first slides the top options out
                                        // (state 4); nextMenuState then names the sub-menu's
                                        // slide-in state 5, 8 or 11.
                                        menuState = 4;
                                        nextMenuState = 5;
                                        menuTimer = 300;
                                        setSoftkeys(8, -1, false);
                                    }
                                    break;
                                case 2:
                                    if (isOptionEnabled(menuState, menuSelection)) {
                                        playSound(15);
                                        menuState = 4;
                                        nextMenuState = 8;
                                        menuTimer = 300;
                                        setSoftkeys(8, -1, false);
                                    }
                                    break;
                                case 3:
                                    if (isOptionEnabled(menuState, menuSelection)) {
                                        playSound(15);
                                        menuState = 4;
                                        nextMenuState = 11;
                                        menuTimer = 300;
                                        setSoftkeys(8, -1, false);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Key 19 on the top menu starts the closing slide in state 2, which calls
                        // closeScreen when its timer ends.
                        case 19:
                            playSound(16);
                            menuState = 2;
                            menuTimer = 300;
                            setSoftkeys(8, -1, false);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    if ((menuTimer -= frameDelta) <= 0) {
                        menuTimer = 0;
                        // The screen is only closed after the full 300-unit slide-out, so the
                        // options are drawn leaving first.
                        closeScreen();
                    }
                    dirty = true;
                    break;
                case 3:
                    // State 3 ends on an idle screen, so like state 0 it clamps the timer to 0 and
                    // turns the idle softkeys back on.
                    if ((menuTimer -= frameDelta) <= 0) {
                        menuState = nextMenuState;
                        menuTimer = 0;
                        setSoftkeys(8, 2, false);
                    }
                    dirty = true;
                    break;
                case 4:
                    // Unlike state 3, the timer is reset to 300 here because the next state is
                    // itself a slide-in that counts down.
                    if ((menuTimer -= frameDelta) <= 0) {
                        menuState = nextMenuState;
                        menuTimer = 300;
                        setSoftkeys(8, -1, false);
                    }
                    dirty = true;
                    break;
                case 5:
                    // When the sub-menu slide ends, its selection starts at the first option.
                    if ((menuTimer -= frameDelta) <= 0) {
                        menuTimer = 0;
                        menuState = 6;
                        menuSelection = 0;
                        setSoftkeys(8, 2, false);
                    }
                    dirty = true;
                    animateBackdrop = true;
                    break;
                case 6:
                    switch (key) {
                        case 3:
                        case 10:
                            playSound(14);
                            // Sub-menus wrap with optionCount(menuState) instead of a fixed 3, so
                            // the limit follows however many options that state shows.
                            menuSelection = menuSelection - 1 < 0 ? optionCount(menuState) - 1 : menuSelection - 1 > optionCount(menuState) - 1 ? 0 : menuSelection - 1;
                            break;
                        case 4:
                        case 12:
                            playSound(14);
                            menuSelection = menuSelection + 1 < 0 ? optionCount(menuState) - 1 : menuSelection + 1 > optionCount(menuState) - 1 ? 0 : menuSelection + 1;
                            break;
                        case 5:
                        case 11:
                            if (isOptionEnabled(menuState, menuSelection)) {
                                playSound(15);
                                switch (menuSelection) {
                                    case 0:
                                        // The arguments 7 and 8 match the progressCount(128, 7)
                                        // and progressCount(128, 8) checks that set
                                        // itemAvailable[0] and [1] in init.
                                        loadLevel(0, 128, 7, 128, null);
                                        changeState(26);
                                        break;
                                    case 1:
                                        loadLevel(0, 128, 8, 128, null);
                                        changeState(26);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            playSound(0);
                            break;
                        case 19:
                            playSound(15);
                            menuState = 7;
                            menuTimer = 300;
                            setSoftkeys(8, -1, false);
                            break;
                        default:
                            break;
                    }
                    break;
                case 7:
                    // Leaving a sub-menu goes through state 3 back to top state 1, with
                    // menuSelection set to the top option that opened it (1 here, 2 and 3 in the
                    // other sub-menus).
                    if ((menuTimer -= frameDelta) <= 0) {
                        menuState = 3;
                        nextMenuState = 1;
                        menuTimer = 300;
                        menuSelection = 1;
                        setSoftkeys(8, -1, false);
                    }
                    dirty = true;
                    animateBackdrop = true;
                    break;
                case 8:
                    if ((menuTimer -= frameDelta) <= 0) {
                        menuTimer = 0;
                        menuState = 9;
                        menuSelection = 0;
                        setSoftkeys(8, 2, false);
                    }
                    dirty = true;
                    animateBackdrop = true;
                    break;
                case 9:
                    switch (key) {
                        case 3:
                        case 10:
                            playSound(14);
                            menuSelection = menuSelection - 1 < 0 ? optionCount(menuState) - 1 : menuSelection - 1 > optionCount(menuState) - 1 ? 0 : menuSelection - 1;
                            break;
                        case 4:
                        case 12:
                            playSound(14);
                            menuSelection = menuSelection + 1 < 0 ? optionCount(menuState) - 1 : menuSelection + 1 > optionCount(menuState) - 1 ? 0 : menuSelection + 1;
                            break;
                        case 5:
                        case 11:
                            if (isOptionEnabled(menuState, menuSelection)) {
                                playSound(15);
                                // selectedMode is only written for options 0 and 1; any other
                                // selection keeps the value it already had before changeState(27).
                                if (menuSelection == 0) {
                                    selectedMode = 1;
                                } else if (menuSelection == 1) {
                                    selectedMode = 2;
                                }
                                changeState(27);
                                break;
                            }
                            playSound(0);
                            break;
                        case 19:
                            playSound(15);
                            menuState = 10;
                            menuTimer = 300;
                            setSoftkeys(8, -1, false);
                            break;
                        default:
                            break;
                    }
                    break;
                case 10:
                    if ((menuTimer -= frameDelta) <= 0) {
                        menuState = 3;
                        nextMenuState = 1;
                        menuTimer = 300;
                        menuSelection = 2;
                        setSoftkeys(8, -1, false);
                    }
                    dirty = true;
                    animateBackdrop = true;
                    break;
                case 11:
                    if ((menuTimer -= frameDelta) <= 0) {
                        menuTimer = 0;
                        menuState = 12;
                        menuSelection = 0;
                        setSoftkeys(8, 2, false);
                    }
                    dirty = true;
                    animateBackdrop = true;
                    break;
                case 12:
                    switch (key) {
                        case 3:
                        case 10:
                            playSound(14);
                            menuSelection = menuSelection - 1 < 0 ? optionCount(menuState) - 1 : menuSelection - 1 > optionCount(menuState) - 1 ? 0 : menuSelection - 1;
                            break;
                        case 4:
                        case 12:
                            playSound(14);
                            menuSelection = menuSelection + 1 < 0 ? optionCount(menuState) - 1 : menuSelection + 1 > optionCount(menuState) - 1 ? 0 : menuSelection + 1;
                            break;
                        case 5:
                        case 11:
                            if (isOptionEnabled(menuState, menuSelection)) {
                                playSound(15);
                                // entryFilter 0 later keeps entries for which isBonusEntry is
                                // true, and 1 keeps those for which it is false, when
                                // updateEntryViewer builds its list.
                                if (menuSelection == 0) {
                                    entryFilter = 0;
                                } else if (menuSelection == 1) {
                                    entryFilter = 1;
                                }
                                changeState(25);
                                break;
                            }
                            playSound(0);
                            break;
                        case 19:
                            playSound(15);
                            menuState = 13;
                            menuTimer = 300;
                            setSoftkeys(8, -1, false);
                            break;
                        default:
                            break;
                    }
                    break;
                case 13:
                    if ((menuTimer -= frameDelta) <= 0) {
                        menuState = 3;
                        nextMenuState = 1;
                        menuTimer = 300;
                        menuSelection = 3;
                        setSoftkeys(8, -1, false);
                    }
                    dirty = true;
                    animateBackdrop = true;
                    break;
                default:
                    break;
            }
            // The backdrop and effects only advance during the slide states and state 0 that set
            // animateBackdrop, not on idle screens or in states 2, 3 and 4.
            if (animateBackdrop) {
                updateBackdrop(11, false);
                tickEffects(frameDelta);
            }
        }
        if (phase == 2) {
            dirty = true;
            // Each option is given a start and end point for the current state; interpolate places
            // it between them using menuTimer out of 300.
            for (int i = 0; i < optionCount(menuState); i++) {
                int fromX = 0;
                int toX = 0;
                int fromY = 0;
                int toY = 0;
                switch (menuState) {
                    // options slide in
                    case 0:
                    case 3:
                    case 5:
                    case 8:
                    case 11:
                        fromX = offscreenX(menuState);
                        // Options sit 58 pixels apart on y 283, starting from firstOptionX for
                        // this option count; the third option (i = 2) is 116 pixels right of the
                        // first.
                        toX = firstOptionX(optionCount(menuState)) + i * 58;
                        fromY = offscreenY(menuState);
                        toY = 283;
                        break;
                    // options at rest
                    case 1:
                    case 6:
                    case 9:
                    case 12:
                        fromX = toX = firstOptionX(optionCount(menuState)) + i * 58;
                        toY = 283;
                        fromY = 283;
                        break;
                    // options slide out
                    case 2:
                    case 4:
                    case 7:
                    case 10:
                    case 13:
                        fromX = firstOptionX(optionCount(menuState)) + i * 58;
                        toX = offscreenX(menuState);
                        fromY = 283;
                        toY = offscreenY(menuState);
                        break;
                    default:
                        break;
                }
                int x;
                // interpolate is only called when the endpoints differ, so idle states draw at the
                // fixed rest position whatever menuTimer holds.
                if (fromX != toX) {
                    x = interpolate(fromX, toX, menuTimer, 300);
                } else {
                    x = fromX;
                }
                int y;
                if (fromY != toY) {
                    y = interpolate(fromY, toY, menuTimer, 300);
                } else {
                    y = fromY;
                }
                boolean enabled = isOptionEnabled(menuState, i);
                // icon frame, the disabled variant is 10 frames further
                int frame = -1;
                // Each state group has its own icon set, chosen by option index and by whether
                // isOptionEnabled allows it.
                switch (menuState) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        switch (i) {
                            case 0:
                                frame = enabled ? 32 : 42;
                                break;
                            case 1:
                                frame = enabled ? 26 : 36;
                                break;
                            case 2:
                                frame = enabled ? 23 : 33;
                                break;
                            case 3:
                                frame = enabled ? 29 : 39;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                    case 6:
                    case 7:
                        switch (i) {
                            case 0:
                                frame = enabled ? 27 : 37;
                                break;
                            case 1:
                                frame = enabled ? 28 : 38;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 8:
                    case 9:
                    case 10:
                        switch (i) {
                            case 0:
                                frame = enabled ? 24 : 34;
                                break;
                            case 1:
                                frame = enabled ? 25 : 35;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 11:
                    case 12:
                    case 13:
                        switch (i) {
                            case 0:
                                frame = enabled ? 30 : 40;
                                break;
                            case 1:
                                frame = enabled ? 31 : 41;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                if (frame > -1) {
                    // Icons are centred in a 45 by 67 cell; a frame 40 wide that is not selected
                    // becomes 30 wide, giving an x offset of (45 - 30) >> 1 = 7.
                    int width = sprites[9].getFrameWidth(frame);
                    int height = sprites[9].getFrameHeight(frame);
                    if (i != menuSelection || isTransition(menuState)) {
                        width = width * 75 / 100;
                        height = height * 75 / 100;
                    }
                    if (i == menuSelection && !isTransition(menuState)) {
                        // Only the selected option on an idle screen is drawn at full size; all
                        // others go through drawFrameScaled at 75, which matches the 75/100 size
                        // used for centring.
                        sprites[9].drawFrame(graphics, frame, x + (45 - width >> 1), y + (67 - height >> 1), 0, 0, 0);
                        sprites[9].getFrameBounds(boundsBuffer, frame, x + (45 - width >> 1), y + (67 - height >> 1), 0);
                        touchPanel.beginGroup(0, 7, 7, 7, 7);
                        // The touch area uses option index i as its id, so a touch on an icon
                        // reports the same index that menuSelection uses.
                        touchPanel.addArea(boundsBuffer[0], boundsBuffer[1], boundsBuffer[2] - boundsBuffer[0], boundsBuffer[3] - boundsBuffer[1], 8, -5, i);
                        touchPanel.endGroup();
                        // caption of the selected option
                        int textId = -1;
                        // Captions exist only for the idle states 1, 6, 9 and 12; in any other
                        // state textId stays -1.
                        switch (menuState) {
                            case 1:
                                switch (menuSelection) {
                                    case 0:
                                        textId = 1419;
                                        break;
                                    case 1:
                                        textId = 1420;
                                        break;
                                    case 2:
                                        textId = 1423;
                                        break;
                                    case 3:
                                        textId = 1426;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 6:
                                switch (menuSelection) {
                                    case 0:
                                        textId = 1421;
                                        break;
                                    case 1:
                                        textId = 1422;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 9:
                                switch (menuSelection) {
                                    case 0:
                                        textId = 1424;
                                        break;
                                    case 1:
                                        textId = 1425;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 12:
                                switch (menuSelection) {
                                    case 0:
                                        textId = 1427;
                                        break;
                                    case 1:
                                        textId = 1428;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        String caption;
                        if ((caption = getText(textId)) != null) {
                            sprites[84].setPalette(3);
                            // x + 22 is about the middle of the 45-pixel option cell, so the
                            // caption lines up with its icon.
                            drawCaption(caption, 84, 3, x + 22, y, 33, 170);
                        }
                    } else {
                        sprites[9].drawFrameScaled(graphics, frame, x + (45 - width >> 1), y + (67 - height >> 1), 0, 75);
                        sprites[9].getFrameBounds(boundsBuffer, frame, x + (45 - width >> 1), y + (67 - height >> 1), 0);
                        touchPanel.beginGroup(0, 7, 7, 7, 7);
                        touchPanel.addArea(boundsBuffer[0], boundsBuffer[1], boundsBuffer[2] - boundsBuffer[0], boundsBuffer[3] - boundsBuffer[1], 8, -5, i);
                        touchPanel.endGroup();
                    }
                }
            }
            // disable the touch areas of unused option slots
            for (int i = optionCount(menuState); i < 4; i++) {
                touchPanel.addArea(-1, -1, 0, 0, 8, -5, i);
            }
            // Clears the bits 0x1de0 from touchMask at the end of every paint of this menu.
            touchMask &= ~0x1de0;
            fullRedraw = false;
            painted = true;
        }
        if (phase == 4) {
            // The softkeys match the ones update sets when it enters each state: 2 on idle screens
            // and -1 during slides.
            if (menuState != 1 && menuState != 6 && menuState != 9 && menuState != 12) {
                setSoftkeys(8, -1, false);
            } else {
                setSoftkeys(8, 2, false);
            }
            dirty = true;
        }
    }

    // phase: 0 = init, 1 = update, 2 = paint, 3 = redraw, 4 = restore softkeys
    private static void updateEntryViewer(int phase) {
        // Init builds the list, opens the window in state 0 with a 300-unit timer, lays out the
        // text for the first entry and starts with no scroll.
        if (phase == 0) {
            entryCount = 0;
            // Sized for the worst case of every entry passing the filter; only the first
            // entryCount slots are filled.
            entryIds = new int[totalEntries];
            for (int i = 0; i < totalEntries; i++) {
                // For example, with five entries unlocked except index 2, isBonusEntry true for 1
                // and 4, and entryFilter 0, the list is [1, 4] and entryCount is 2.
                if (entryUnlocked[i] && (entryFilter == 0 && isBonusEntry(i) || entryFilter == 1 && !isBonusEntry(i))) {
                    entryIds[entryCount] = i;
                    entryCount++;
                }
            }
            entryChanged = false;
            previousEntryIndex = -1;
            entryIndex = 0;
            setViewerState(0, true);
            viewerTimer = 300;
            layoutEntryText();
            scrollOffset = 0;
        }
        if (phase == 1) {
            Layer.beginFrame();
            Layer.setMode(1);
            // A pending request in requestedViewerState that is set (above -1) and differs from
            // viewerState replaces it at the start of update.
            if (requestedViewerState > -1 && requestedViewerState != viewerState) {
                viewerState = requestedViewerState;
                dirty = true;
            }
            // Cleared every update so the text is only laid out again on frames where the entry
            // actually changed.
            entryChanged = false;
            switch (viewerState) {
                // window opening
                case 0:
                    if ((viewerTimer -= frameDelta) > 0) {
                        // The window grows from a small rectangle at 320, 360 to its full size at
                        // 53, 70, 533 wide and 221 high, so its right edge is at 586.
                        drawWindowTransition(320, 360, 8, 4, 53, 70, 533, 221, viewerTimer, 300);
                    } else {
                        viewerTimer = 0;
                        setViewerState(2, false);
                        // Flagging a change when the window finishes opening lays out the text
                        // again and resets the scroll through the block after this switch.
                        entryChanged = true;
                        drawWindow(53, 70, 533, 221);
                    }
                    dirty = true;
                    break;
                // window closing
                case 1:
                    if ((viewerTimer -= frameDelta) > 0) {
                        drawWindowTransition(53, 70, 533, 221, 320, 360, 8, 4, viewerTimer, 300);
                    } else {
                        // The viewer closes only after the full closing animation; until then each
                        // update draws the shrinking window.
                        closeScreen();
                    }
                    dirty = true;
                    break;
                case 2: {
                    int key = readMenuKey();
                    int direction = readScrollKey();
                    switch (key) {
                        case 3:
                        case 10:
                            // With a single entry, paging does nothing and plays no sound, but
                            // still marks the screen dirty.
                            if (entryCount > 1) {
                                playSound(14);
                                // The old index is kept so paint can still show the previous entry
                                // while a state change is pending.
                                previousEntryIndex = entryIndex;
                                entryIndex = entryIndex - 1 < 0 ? entryCount - 1 : entryIndex - 1 > entryCount - 1 ? 0 : entryIndex - 1;
                                entryChanged = true;
                            }
                            dirty = true;
                            break;
                        case 4:
                        case 12:
                            if (entryCount > 1) {
                                playSound(14);
                                previousEntryIndex = entryIndex;
                                entryIndex = entryIndex + 1 < 0 ? entryCount - 1 : entryIndex + 1 > entryCount - 1 ? 0 : entryIndex + 1;
                                entryChanged = true;
                            }
                            dirty = true;
                            break;
                        case 19:
                            playSound(15);
                            // Key 19 requests the closing state and restarts the timer; update
                            // picks up the request on a later call.
                            setViewerState(1, true);
                            viewerTimer = 300;
                            break;
                        default:
                            break;
                    }
                    switch (direction) {
                        case 1:
                        case 8: {
                            // Scroll speed scales with frame time; half of fixedOne is added
                            // before the shift right by 8, which divides by 256.
                            int step = scaleByFrameTime(7680, frameDelta) + (fixedOne >> 1) >> 8;
                            if ((scrollOffset -= step) < 0) {
                                scrollOffset = 0;
                            }
                            dirty = true;
                            break;
                        }
                        case 2:
                        case 14: {
                            int step = scaleByFrameTime(7680, frameDelta) + (fixedOne >> 1) >> 8;
                            // Scrolling down only moves while scrollOffset is below the text
                            // height minus 68; paint uses the same test to decide whether to draw
                            // the down arrow.
                            int contentHeight = textHeight(bodyTextLayout[0], 83);
                            if (scrollOffset < contentHeight - 68) {
                                scrollOffset += step;
                            }
                            dirty = true;
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
            // Any change of entry resets the scroll to the top and lays out the new entry's text
            // before it is drawn.
            if (entryChanged) {
                entryChanged = false;
                scrollOffset = 0;
                layoutEntryText();
                dirty = true;
            }
            // Set again at the end of every update, so each update is followed by a full repaint
            // in phase 2.
            dirty = true;
        }
        if (phase == 2 && (dirty || forceRedraw)) {
            switch (viewerState) {
                case 0:
                case 1:
                    drawViewerBackground(true);
                    break;
                case 2: {
                    drawViewerBackground(false);
                    // While a state change is pending, the title, subtitle and body all come from
                    // previousEntryIndex, so the three stay consistent with each other.
                    int titleIndex = requestedViewerState > -1 && requestedViewerState != viewerState ? previousEntryIndex : entryIndex;
                    sprites[84].setPalette(0);
                    // Each text block is a run of ids offset by entryIds[...]: 1376 for the title,
                    // 1396 for the wrapped line under label 1429, and 1386 for the body.
                    sprites[84].drawString(graphics, getText(1376 + entryIds[titleIndex]), 320, 81, 17);
                    int subtitleIndex = requestedViewerState > -1 && requestedViewerState != viewerState ? previousEntryIndex : entryIndex;
                    sprites[83].setPalette(0);
                    sprites[83].drawString(graphics, getText(1429), 94, 154, 20);
                    sprites[83].drawWrappedText(graphics, getText(1396 + entryIds[subtitleIndex]), titleTextLayout, 68, 170, 0, 999, 20, -1);
                    int width = sprites[2].getFrameWidth(7);
                    int height = sprites[2].getFrameHeight(7);
                    // The cursor is placed from the window's right edge at 586 and its top at 70,
                    // using half the size of frame 7 of sprites[2].
                    cursorAnimator.x = 586 - (width >> 1) - 21;
                    cursorAnimator.y = 70 + (height >> 1) + 14;
                    cursorAnimator.update(frameDelta);
                    cursorAnimator.draw();
                    int bodyIndex = requestedViewerState > -1 && requestedViewerState != viewerState ? previousEntryIndex : entryIndex;
                    // body text is clipped to the scroll area
                    saveClip();
                    // The body is clipped to a box 459 by 70 at 67, 206; restoreClip must run
                    // before the arrows and buttons are drawn, or they would be clipped too.
                    clipRect(graphics, 67, 206, 459, 70, true, clipBottom);
                    sprites[83].setPalette(0);
                    // Moving the text up by scrollOffset inside the fixed clip is what makes the
                    // body scroll.
                    sprites[83].drawWrappedText(graphics, getText(1386 + entryIds[bodyIndex]), bodyTextLayout, 67, 206 - scrollOffset, 0, 999, 20, -1);
                    restoreClip();
                    // The up arrow appears once any scrolling has happened, and the down arrow
                    // only while more text lies below the limit.
                    if (scrollOffset > 0) {
                        drawScrollArrow(true);
                    }
                    int contentHeight = textHeight(bodyTextLayout[0], 83);
                    if (scrollOffset < contentHeight - 68) {
                        drawScrollArrow(false);
                    }
                    // The paging buttons are only shown when there is more than one entry, the
                    // same condition that makes paging keys work; they are told apart by -1 and
                    // -2.
                    if (entryCount > 1) {
                        touchPanel.beginGroup(0, 7, 7, 7, 7);
                        // Buttons are centred vertically in the header that starts at y 87; with
                        // headerHeight 40 and a frame 20 high, y is 87 + 10 = 97.
                        touchPanel.drawButton(graphics, buttonSprite, 34, 35, 23, 87 + (headerHeight - buttonSprite.getFrameHeight(34) >> 1), 0, 52, -1, 0);
                        touchPanel.drawButton(graphics, buttonSprite, 36, 37, 616, 87 + (headerHeight - buttonSprite.getFrameHeight(34) >> 1), 0, 54, -2, 0);
                        touchPanel.endGroup();
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (phase == 4) {
            setSoftkeys(8, 2, false);
        }
        // Phase 3 only marks the screen dirty, so the next paint draws everything again.
        if (phase == 3) {
            dirty = true;
        }
    }
}
