/*
 * Runs the game's screens as one state machine on a MIDP Canvas. handleState takes an event code
 * and sends it to the branch for the current value of state. The branches cover loading, the
 * splash, the title and pause menus, option pages, yes/no popups, dialog boxes, an item picker,
 * map and scene views, and a zoom view. All state lives in static fields that every branch shares.
 * One branch fills in targetState, transitionType or the popup fields, and applyTransition,
 * processTransition or a later branch reads them. Each state expects an enter event before its
 * updates and paints, and its leave event gives back what enter took.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so every instance shares one game state, and the branches of handleState
 * talk to each other only through these fields.
 */
public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {
    private static boolean idleFlag;
    private static int loopCounter;
    private static int pendingValue;
    private static int queuedValue;
    private static int resultValue;
    public static Effects effects;
    /**
     * The switch in handleState dispatches on this value, and each case is one screen.
     */
    private static int state;
    private static int stateTimer;
    /**
     * The boxed popup layout reads this and moves its panel 10 pixels lower when it equals 11, 18,
     * 19, 24 or 31.
     */
    private static int previousState;
    private static boolean redrawPending;
    private static boolean skipFrame;
    private static int frameCount;
    /**
     * Drives the splash timeline in state 2, which compares it with 3500, 6500 and 9500 to choose
     * what to draw and when to leave.
     */
    private static int elapsedTime;
    private static int[][] layoutTable;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int menuTop;
    private static int menuBottom;
    private static int selectedItem;
    private static int selectedTarget;
    static int activeDialog;
    private static int currentChapter;
    static int subState;
    static boolean inputLocked;
    private static boolean touchEnabled;
    static int[] gameValues;
    /**
     * The paint branches clear repaintAll, repaintMenu and repaintHud once they have drawn. The
     * dialog state sets repaintAll to true unless its base state is 32, or 28 with a skippable
     * dialog.
     */
    private static boolean repaintAll;
    private static boolean repaintMenu;
    private static boolean repaintHud;
    private static boolean softKeysVisible;
    private static int[] titleMenuItems;
    private static int[] mainMenuItems;
    private static int[] secondaryMenuItems;
    private static int[] gameMenuItems;
    /**
     * When state 4 is entered with this array as currentMenu, the menu's entry animation is not
     * started.
     */
    private static int[] defaultMenuItems;
    /**
     * State 4 reads currentMenu.length on entry, so this must be non-null before that state
     * starts. States 1 and 2 set it to titleMenuItems before handing over.
     */
    private static int[] currentMenu;
    /**
     * targetState and transitionType are set by menu and popup branches and passed to
     * applyTransition, or read by processTransition. State 7's soft-key event treats a targetState
     * of -1 as no target pending.
     */
    private static int targetState;
    private static boolean gameStarted;
    private static int menuScroll;
    private static int menuLength;
    private static boolean menuActive;
    private static boolean menuClosing;
    private static boolean menuConfirmed;
    private static int menuOffsetX;
    private static int menuOffsetY;
    private static short[] textIndices;
    private static String inputText;
    private static boolean menuAnimating;
    private static int menuAnimStep;
    private static boolean resumeRequested;
    /**
     * Counts the update frames that state 1 waits before it allocates the shared arrays and loads
     * the startup images. It goes down by one per update.
     */
    private static int powerCooldown;
    private static int menuCursor;
    private static int menuCursorTarget;
    private static int listStart;
    private static int listEnd;
    private static byte[] spriteFlags;
    private static short[] spriteIds;
    private static byte[] soundFlags;
    private static int[] pauseMenuItems;
    private static int[] ingameMenuItems;
    private static int[] extraMenuItems;
    private static int[] optionsMenuItems;
    private static int[] packIds;
    /**
     * Remembered cursor for each menu: slot 0 is the pause menu, 1 the options menu, 2 the in-game
     * menu and 3 the level list. Each menu writes its slot on leave, and callers reset a slot to 0
     * before opening that menu fresh.
     */
    private static int[] savedCursors;
    /**
     * Entries of the menu on screen. Branches mask each entry with 0xfffffff before comparing it
     * with an entry id, so only the low 28 bits decide which action runs.
     */
    private static int[] menuEntries;
    private static int menuIndex;
    private static int menuScrollIndex;
    private static int transitionType;
    /**
     * The page state 10 shows. Options entries 31, 32 and 80 set it to 1, 2 and 3.
     */
    private static int optionPage;
    /**
     * While fadeMode is non-zero, the popup state throws away keys. Menus set it to 1 and
     * fadeProgress to 0 when they are entered.
     */
    private static int fadeMode;
    private static int fadeProgress;
    private static boolean resetMenuCursor;
    /**
     * When set, entry 167 is hidden in the pause menu and in the in-game menu, and some saves are
     * skipped.
     */
    private static boolean restrictedMode;
    private static int hiddenCount;
    private static boolean progressFlag;
    private static int chapterIndex;
    /**
     * -1 means no level is loaded. The pause menu then hides entry 87, and the options menu hides
     * entry 79 if levelStage is also 0.
     */
    private static int currentLevel;
    private static int levelStage;
    private static int lastMenuSelection;
    private static int caseProgress;
    private static boolean soundEnabled;
    private static boolean musicEnabled;
    private static boolean vibrationEnabled;
    private static int messageId;
    private static int pendingScene;
    private static int[][] levelData;
    private static Actor[] sceneActors;
    private static Actor[] backgroundActors;
    private static Actor[] foregroundActors;
    private static Actor[] effectActors;
    private static Actor[] uiActors;
    private static int actorCount;
    static int cameraX;
    static int cameraY;
    static Actor focusedActor;
    private static Animation cursorAnimation;
    private static int sceneTimer;
    private static int sceneFlags;
    static int sceneId;
    private static int sceneCounter;
    private static String sceneName;
    private static String dialogText;
    private static short[] dialogLines;
    private static String dialogTitle;
    private static int dialogType;
    /**
     * portraitSprite and portraitFrame give the sprite and frame of the dialog portrait. A value
     * of -1 in either one skips the portrait, and leaving the dialog resets both to -1.
     */
    private static int portraitSprite;
    private static int portraitFrame;
    /**
     * Goes down by frameTime while the dialog box opens. The box-size formulas read 1 as closed
     * and 0 as fully open.
     */
    private static int dialogAnimTimer;
    private static int dialogHeight;
    private static int dialogTop;
    /**
     * Phase 0 widens the dialog box, phase 1 grows its height, and phase 2 shows the text and
     * waits for a key.
     */
    private static int dialogPhase;
    /**
     * Row of the highlight among the visible item rows, from 0 to visibleItems - 1. listOffset
     * chooses which item sits in the top row and wraps around itemCount.
     */
    static int listCursor;
    /**
     * The only item id the picker in state 20 accepts. Confirming any other item counts as a wrong
     * pick.
     */
    private static int expectedItem;
    private static short[][] itemData;
    private static int itemCount;
    private static int visibleItems;
    /**
     * When set, a correct pick can fire the event stored in column 3 of itemData instead of only
     * returning. Leaving the list clears this flag together with listCursor and expectedItem.
     */
    private static boolean pickMode;
    private static Animation listAnimation;
    private static Animation listHighlight;
    /**
     * Id of the item marked as new. It is reset to -1 when that item is picked and whenever the
     * list is left.
     */
    private static byte newItem;
    private static int[] itemList;
    private static int listOffset;
    private static int listTime;
    private static Animation promptAnimation;
    private static boolean dialogSkippable;
    private static int pendingActorId;
    static int zoomActorId;
    /**
     * The actor the zoom state shows. Its flag bit 2 is cleared on entry and set again on leave.
     */
    private static Actor zoomActor;
    private static int zoomWidth;
    private static int zoomHeight;
    private static int zoomX;
    private static int zoomY;
    static int zoomMode;
    private static int zoomScale;
    private static int zoomTime;
    private static int zoomDuration;
    /**
     * zoomOffsetX and zoomOffsetY hold the shift applied to the zoomed actor on entry. The leave
     * event applies the exact negation, with the camera terms, to move it back.
     */
    private static int zoomOffsetX;
    private static int zoomOffsetY;
    private static boolean zoomAnimated;
    /**
     * Slot 3 is the dialog's continue arrow, played as animation 20 once the box is open. Slot 4
     * is the animated dialog portrait.
     */
    private static Animation[] animations;
    private static boolean dialogShown;
    private static boolean dialogWaiting;
    private static boolean dialogClosing;
    /**
     * Text id of the popup shown in state 6. It also selects the confirm action and the layout.
     */
    private static int popupId;
    private static String popupTitle;
    private static boolean popupHasChoice;
    /**
     * Holds 0 or 1. The value 1 highlights the left button, labelled with text 6. It is the
     * proceeding choice for every popup except 91, where 0 proceeds.
     */
    private static int popupChoice;
    private static boolean popupFromGame;
    /**
     * Height of the popup body text. The popup box is sized from it and the buttons are placed
     * below it.
     */
    private static int popupTextHeight;
    private static String popupText;
    private static int[][][] levelTables;
    /**
     * confirmTarget and confirmParam are passed to confirmAction when popup 44 is accepted.
     */
    private static int confirmTarget;
    private static boolean helpOpened;
    private static int confirmParam;
    private static int currentPack;
    /**
     * When set, popup 41 saves the game instead of the settings, and refusing it returns to state
     * 11. It also moves every popup into the boxed layout.
     */
    private static boolean returnToGame;
    /**
     * Three slots. Slot 0 is drawn full-screen on the title screen, and slot 2 is passed to
     * Device.drawIndicator by the pause menu.
     */
    private static Image[] images;
    /**
     * State 1 allocates 87 slots. Slots 81 and 82 hold the splash images from package /4 and are
     * dropped when the splash or title menu is left. Slots 83 and 84 draw all text in this class.
     */
    public static GlImage[] sprites;
    /**
     * buttonSprite draws the side-by-side popup buttons with frames 12 and 13. largeButtonSprite
     * draws the stacked popup buttons with frames 16 and 17.
     */
    private static GlImage buttonSprite;
    private static GlImage largeButtonSprite;
    /**
     * Most paint branches draw only when this or forceRedraw is set, and update branches set it
     * whenever something visible changes.
     */
    public static boolean needsRepaint;
    private static boolean indicatorHit;
    private static boolean featureLaunched;
    public static Graphics graphics = null;
    static int pendingCommand;
    /**
     * Besides forcing paints, a set forceRedraw makes the popup's soft-key event pick a default
     * highlighted choice, and changes how state 7 restarts its fade and music.
     */
    static boolean forceRedraw;
    /**
     * Layout assumes 640 by 360. Many branches use the literals 640, 360, 320 and 180 directly, so
     * changing these fields alone does not move every element.
     */
    static int screenWidth = 640;
    static int screenHeight = 360;
    /**
     * Set to 1 while the title menu, state 4, is active and back to -1 when it is left.
     */
    private static int menuMode = -1;
    static int frameTime;
    private static String encoding;
    private static String pendingText;

    // Dispatches an event to the current state: 0 enter, 1 update, 2 paint, 3 leave, 4 soft keys.
    private void handleState(int event) {
        // Any exception a handler throws is caught at the end and dropped, so it ends only the
        // current event call and never reaches the caller.
        try {
            switch (state) {
                case 1:
                    {
                        // The first updates only count powerCooldown down. On the update after it
                        // reaches 0, everything is loaded and the state is left at once, so this
                        // setup runs once per entry.
                        if (event == 1) {
                            if (powerCooldown > 0) {
                                powerCooldown--;
                            } else {
                                encoding = "UTF-8";
                                // Every shared table is allocated before anything reads it.
                                // sprites, spriteFlags and spriteIds are parallel arrays of 87
                                // entries.
                                images = new Image[3];
                                sprites = new GlImage[87];
                                spriteFlags = new byte[87];
                                spriteIds = new short[87];
                                soundFlags = new byte[40];
                                // Music, sound and vibration start off. Popup 30 later lets the
                                // player turn music and sound on together.
                                musicEnabled = false;
                                soundEnabled = false;
                                vibrationEnabled = false;
                                returnToGame = false;
                                // The first pack id becomes the current pack. State 2 later loads
                                // the data file named after it.
                                currentPack = packIds[0];
                                // openPackage and closePackage bracket each batch of loadSprite
                                // calls. This batch loads the two splash images and both button
                                // sheets from package /4.
                                openPackage("/4");
                                sprites[81] = loadSprite(0, 1, true, true);
                                sprites[82] = loadSprite(1, 1, true, true);
                                buttonSprite = loadSprite(2, 1, true, true);
                                largeButtonSprite = loadSprite(3, 1, true, true);
                                closePackage();
                                currentMenu = titleMenuItems;
                                changeState(4, false);
                            }
                        }
                        if (event == 2) {
                            graphics.setColor(0);
                            fillRect(graphics, 0, 0, screenWidth, screenHeight);
                            // The null checks let this paint run before the first update has
                            // allocated the sprites. In that case only the black fill is drawn.
                            if (sprites != null && sprites[81] != null) {
                                sprites[81].drawRegion(graphics, 0, 320, 180, 0, 0, 0);
                            }
                        }
                        break;
                    }
                case 2:
                    {
                        if (event == 0) {
                            // Entering the splash reloads the four package /4 images, because
                            // leaving state 2 or state 4 drops sprites 81 and 82.
                            openPackage("/4");
                            sprites[81] = loadSprite(0, 1, true, true);
                            sprites[82] = loadSprite(1, 1, true, true);
                            buttonSprite = loadSprite(2, 1, true, true);
                            largeButtonSprite = loadSprite(3, 1, true, true);
                            closePackage();
                            // initResources and initTexts run between two closePackage calls. The
                            // current pack's file is loaded last, under its pack name with a
                            // leading slash.
                            initResources();
                            initTexts();
                            closePackage();
                            loadFile(new StringBuffer().append("/").append(packName(currentPack)).toString(), 0);
                        }
                        if (event == 1) {
                            needsRepaint = true;
                            // Once elapsedTime passes 9500, the splash hands over to the title
                            // menu with titleMenuItems.
                            if (elapsedTime > 9500) {
                                currentMenu = titleMenuItems;
                                changeState(4, false);
                            }
                        }
                        if (event == 2 && (needsRepaint || forceRedraw)) {
                            // Splash timeline: below 3500, sprite 81 on black; from 3500 to 6499,
                            // sprite 82 on white (16777215 is 0xFFFFFF); from 6500 to 9499, text
                            // 45 on black. At 5000, for example, the white background and sprite
                            // 82 are drawn.
                            if (elapsedTime >= 3500 && elapsedTime < 6500) {
                                graphics.setColor(16777215);
                            } else {
                                graphics.setColor(0);
                            }
                            fillRect(graphics, 0, 0, screenWidth, screenHeight);
                            if (elapsedTime < 3500) {
                                sprites[81].drawRegion(graphics, 0, 320, 180, 0, 0, 0);
                            } else if (elapsedTime < 6500) {
                                sprites[82].drawRegion(graphics, 0, 320, 180, 0, 0, 0);
                            } else if (elapsedTime < 9500) {
                                String text = getText(45);
                                // The text is wrapped to 534 pixels with font 84, and the
                                // resulting line breaks are passed to drawWrappedText centred at
                                // 320, 180.
                                short[] lines = wrapText(text, 84, 0, 534);
                                sprites[84].drawWrappedText(graphics, text, lines, 320, 180, 0, 99, 3, -1);
                            }
                        }
                        if (event == 3) {
                            // Dropping sprites 81 and 82 frees the splash images. Any state that
                            // draws them again must reload them first, as state 2's enter event
                            // does.
                            sprites[81] = null;
                            sprites[82] = null;
                        }
                        break;
                    }
                case 3:
                    runState3(event);
                    break;
                case 4:
                    {
                        // Entering resets the menu: cursor and scroll at 0, length taken from
                        // currentMenu, nothing confirmed, empty inputText and no last selection.
                        // The entry animation starts for every menu except defaultMenuItems.
                        if (event == 0) {
                            resetInput();
                            setSoftKeys(-1, -1, false);
                            menuClosing = false;
                            menuActive = true;
                            menuScroll = 0;
                            menuLength = currentMenu.length;
                            menuConfirmed = false;
                            menuCursor = 0;
                            menuCursorTarget = 0;
                            if (currentMenu != defaultMenuItems) {
                                menuAnimating = true;
                                menuAnimStep = 0;
                            }
                            inputText = "";
                            menuMode = 1;
                            lastMenuSelection = -1;
                        }
                        if (event == 3) {
                            // Leaving the title menu also drops the splash images.
                            menuMode = -1;
                            sprites[81] = null;
                            sprites[82] = null;
                        }
                        if (event == 1) {
                            updateMenu();
                        }
                        if (event == 2) {
                            // After paintMenu all three repaint flags are cleared, so the next
                            // frame redraws only if something sets them again.
                            paintMenu();
                            repaintAll = false;
                            repaintMenu = false;
                            repaintHud = false;
                        }
                        break;
                    }
                case 5:
                    {
                        if (event == 0) {
                            // Entering the title screen starts a fade from 0 and calls playMusic
                            // for track 0.
                            fadeMode = 1;
                            fadeProgress = 0;
                            playMusic(0, false);
                        }
                        int key;
                        // Key 5 or 11 leaves the title screen for the pause menu, state 7. The
                        // region effect, refreshScreen and playMusic run in the same update.
                        if (event == 1 && ((key = readKey()) == 5 || key == 11)) {
                            changeState(7, false);
                            effects.applyRegion(0, 0, 640, 360, 1, -1, 0);
                            refreshScreen();
                            playMusic(0, false);
                        }
                        if (event == 2) {
                            // The anchor numbers used in this method equal the Graphics anchor
                            // sums: 3 is HCENTER|VCENTER, 17 is HCENTER|TOP, 20 is TOP|LEFT and 33
                            // is HCENTER|BOTTOM.
                            drawImage(graphics, images[0], 0, 0, 20, true);
                            effects.applyRegion(0, 0, screenWidth, screenHeight, 0, 53, 0);
                            // Bit 0x200 of the clock flips every 512 ms. Testing it makes the soft
                            // keys and prompt text 40 blink at that rate.
                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                drawSoftKeys(graphics, 0, 0, screenWidth, screenHeight, true, screenHeight);
                                drawText(84, 0, getText(40), screenWidth >> 1, screenHeight - 40, 3);
                            }
                            drawText(84, 0, getText(46), screenWidth >> 1, screenHeight - 3, 33);
                        }
                        if (event == 4) {
                            setSoftKeys(-1, -1, false);
                        }
                        break;
                    }
                case 6:
                    {
                        if (event == 0) {
                            fadeMode = 1;
                            fadeProgress = 0;
                        }
                        if (event == 1) {
                            int key;
                            // Keys read while a fade runs are discarded, so a popup cannot be
                            // answered before its fade has finished.
                            if ((key = readKey()) != -1 && fadeMode != 0) {
                                key = -1;
                            }
                            // With two buttons, any of keys 1, 2, 8 and 14 flips the highlight
                            // between 0 and 1 with sound 14. A popup with one button ignores them.
                            if (popupHasChoice && (key == 2 || key == 14 || key == 1 || key == 8)) {
                                playSound(14);
                                popupChoice = (popupChoice + 1) % 2;
                                needsRepaint = true;
                            }
                            // Keys 18, 5 and 11 confirm, with sound 15. Each popup id below reads
                            // popupChoice, may set transitionType and targetState, and then calls
                            // processTransition.
                            if (key == 18 || key == 5 || key == 11) {
                                playSound(15);
                                switch (popupId) {
                                    case 30:
                                        {
                                            // Popup 30 sets music and sound together: choice 1
                                            // turns them on and choice 0 turns them off. Either
                                            // way it moves to the title screen, state 5.
                                            if (popupHasChoice) {
                                                if (popupChoice == 1) {
                                                    musicEnabled = true;
                                                    soundEnabled = true;
                                                } else if (popupChoice == 0 && key != 19) {
                                                    musicEnabled = false;
                                                    soundEnabled = false;
                                                }
                                                transitionType = 5;
                                                targetState = 5;
                                            }
                                            needsRepaint = true;
                                            processTransition(true);
                                            break;
                                        }
                                    case 41:
                                        {
                                            if (popupHasChoice) {
                                                // Accepting popup 41 saves the game when
                                                // returnToGame is set, unless the game is in
                                                // restricted mode. Otherwise it saves the settings.
                                                // Then it clears pendingCommand.
                                                if (popupChoice == 1 && key != 19) {
                                                    if (returnToGame) {
                                                        if (!isRestricted()) {
                                                            saveGame();
                                                        }
                                                    } else {
                                                        saveSettings();
                                                    }
                                                    pendingCommand = -1;
                                                    // This break leaves the popup switch at once,
                                                    // skipping needsRepaint and processTransition for
                                                    // this frame.
                                                    break;
                                                }
                                                // Refusing returns to the in-game menu, state 11,
                                                // when returnToGame is set. Otherwise it uses
                                                // transition type 4.
                                                if (returnToGame) {
                                                    transitionType = 2;
                                                    targetState = 11;
                                                } else {
                                                    transitionType = 4;
                                                }
                                            }
                                            needsRepaint = true;
                                            processTransition(true);
                                            break;
                                        }
                                    case 44:
                                        {
                                            if (popupHasChoice) {
                                                // Refusing popup 44 uses transition type 4 and
                                                // returns early. Accepting calls confirmAction with
                                                // confirmTarget and confirmParam, then reaches the
                                                // shared repaint and processTransition.
                                                if (popupChoice != 1 || key == 19) {
                                                    transitionType = 4;
                                                    needsRepaint = true;
                                                    processTransition(true);
                                                    break;
                                                }
                                                confirmAction(confirmTarget, confirmParam);
                                            }
                                            needsRepaint = true;
                                            processTransition(true);
                                            break;
                                        }
                                    case 83:
                                        {
                                            if (popupHasChoice) {
                                                // Accepting popup 83 wipes all progress. Case,
                                                // level, stage, chapter and selections are reset,
                                                // actors and levels are reset, and the system record
                                                // is overwritten with 60 zero bytes. Then the
                                                // settings are saved, inventory and stats are reset,
                                                // and popup 84 opens.
                                                if (popupChoice == 1 && key != 19) {
                                                    caseProgress = 0;
                                                    levelStage = 0;
                                                    currentLevel = -1;
                                                    selectedItem = -1;
                                                    selectedTarget = -1;
                                                    progressFlag = false;
                                                    chapterIndex = 0;
                                                    currentLevel = -1;
                                                    resetActors();
                                                    resetLevels();
                                                    // A new byte array already holds zeros, and the loop
                                                    // writes 0 to each of the 60 bytes again before the
                                                    // record is written.
                                                    byte[] blank = new byte[60];
                                                    for (int i = 0; i < blank.length; i++) {
                                                        blank[i] = 0;
                                                    }
                                                    writeRecord("CSI_MIAMI_2_SYSTEM", blank);
                                                    saveSettings();
                                                    resetInventory();
                                                    resetStats();
                                                    // Moves the saved pause-menu cursor back one row.
                                                    // State 7 hides entry 87 whenever currentLevel is
                                                    // -1, which this branch has just set.
                                                    savedCursors[0]--;
                                                    setSoftKeys(1, -1, true);
                                                    openPopupDirect(84, 0, false, false);
                                                } else {
                                                    transitionType = 4;
                                                }
                                            }
                                            needsRepaint = true;
                                            processTransition(true);
                                            break;
                                        }
                                    case 84:
                                        {
                                            // Popup 84 has only one button, so any confirm key
                                            // closes it with transition type 4.
                                            transitionType = 4;
                                            needsRepaint = true;
                                            processTransition(true);
                                            break;
                                        }
                                    case 90:
                                        {
                                            if (popupHasChoice) {
                                                // Accepting popup 90 saves, except in restricted
                                                // mode, and opens the pause menu with gameMenuItems.
                                                // It marks the game as started, asks state 7 to
                                                // reset its cursor, and clears pendingScene to -1.
                                                // Refusing returns to state 11.
                                                if (popupChoice == 1 && key != 19) {
                                                    if (!isRestricted()) {
                                                        saveGame();
                                                    }
                                                    transitionType = 1;
                                                    targetState = 7;
                                                    currentMenu = gameMenuItems;
                                                    gameStarted = true;
                                                    resetMenuCursor = true;
                                                    pendingScene = -1;
                                                } else {
                                                    transitionType = 2;
                                                    targetState = 11;
                                                }
                                            }
                                            needsRepaint = true;
                                            processTransition(true);
                                            break;
                                        }
                                    case 91:
                                        {
                                            if (popupHasChoice) {
                                                // For popup 91, choice 1 refuses. Choice 0 saves
                                                // with no restricted-mode check and then opens the
                                                // pause menu the same way popup 90 does.
                                                if (popupChoice == 1) {
                                                    transitionType = 4;
                                                    needsRepaint = true;
                                                    processTransition(true);
                                                    break;
                                                }
                                                saveGame();
                                                transitionType = 1;
                                                targetState = 7;
                                                currentMenu = gameMenuItems;
                                                gameStarted = true;
                                                resetMenuCursor = true;
                                                pendingScene = -1;
                                            }
                                            needsRepaint = true;
                                            processTransition(true);
                                            break;
                                        }
                                    case 92:
                                        {
                                            if (popupHasChoice) {
                                                // Accepting popup 92 saves, then loads level 0 when
                                                // currentChapter is 0, or level 7 in any other
                                                // chapter. Refusing clears returnToGame and uses
                                                // transition type 4.
                                                if (popupChoice == 1 && key != 19) {
                                                    saveGame();
                                                    if (currentChapter == 0) {
                                                        loadLevel(0, false);
                                                    } else {
                                                        loadLevel(7, false);
                                                    }
                                                } else {
                                                    transitionType = 4;
                                                    returnToGame = false;
                                                }
                                            }
                                            needsRepaint = true;
                                            processTransition(true);
                                            break;
                                        }
                                    case 229:
                                        {
                                            // Popup 229 clears input and moves to state 40 before
                                            // processTransition runs.
                                            resetInput();
                                            changeState(40, true);
                                            needsRepaint = true;
                                            processTransition(true);
                                            break;
                                        }
                                    default:
                                        {
                                            needsRepaint = true;
                                            processTransition(true);
                                            break;
                                        }
                                }
                            } else {
                                // Frames without a confirm key still call processTransition, so a
                                // pending transition keeps advancing.
                                processTransition(true);
                            }
                        }
                        if (event == 2) {
                            // Popups 84 and 229 repaint on every frame, because their prompt
                            // blinks.
                            if (popupId == 84 || popupId == 229) {
                                needsRepaint = true;
                            }
                            if (needsRepaint || forceRedraw || popupId == 229) {
                                // There are two layouts. Without returnToGame, and for popups
                                // other than 30, 91, 92 and 229, the text is drawn over the
                                // current screen with two buttons side by side. Otherwise the
                                // screen is cleared to black and a centred panel holds the text
                                // and two stacked buttons.
                                if (!returnToGame && popupId != 30 && popupId != 91 && popupId != 229 && popupId != 92) {
                                    preparePopupText(popupId);
                                    sprites[84].prepareText(popupTitle, null);
                                    // The shift binds looser than the additions, so the whole sum
                                    // is halved. With popupTextHeight 40: (40 + 9 + 19 + 98) >> 1
                                    // = 83, so top = 248 - 83 = 165, and 171 after the 6-pixel
                                    // nudge below. The buttons then sit at 171 + 68 = 239.
                                    int top = 248 - (popupTextHeight + 9 + 19 + 98 >> 1);
                                    sprites[84].setPalette(0);
                                    top += 6;
                                    sprites[84].drawSubstring(graphics, popupText, 320, top, 3, 0, popupText.length());
                                    if (popupId == 84 || popupId == 229) {
                                        effects.applyRegion(0, 0, 640, 360, 0, 53, 0);
                                        if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                            sprites[84].drawString(graphics, getText(40), 320, 338, 17);
                                        } else {
                                            graphics.setColor(0);
                                            // In the off phase of the blink, a black strip 32
                                            // pixels high at the bottom of the screen erases the
                                            // prompt.
                                            fillRect(graphics, 0, 328, 640, 32);
                                        }
                                    }
                                    // Each button is centred half its width plus 4 pixels in from
                                    // its own screen edge. For a button 200 pixels wide, that puts
                                    // the centres at x 104 and x 536.
                                    int buttonWidth = buttonSprite.frameWidth(13);
                                    int buttonY = top + (popupTextHeight + 9 + 19);
                                    if (popupHasChoice) {
                                        String leftLabel = getText(6).toUpperCase();
                                        String rightLabel = getText(7).toUpperCase();
                                        // The highlighted label is drawn with font 84 after
                                        // prepareText, and the other label with font 83.
                                        // drawSprite gets 1 for the left button and 0 for the
                                        // right in both branches, so only the label styling
                                        // changes with the choice.
                                        if (popupChoice == 1) {
                                            sprites[84].prepareText(leftLabel, null);
                                            effects.begin(3, 0, 0, 0, 0);
                                            effects.drawSprite(graphics, buttonSprite, 12, 13, (buttonWidth >> 1) + 4, buttonY + 2, 3, 1, 0, 0);
                                            effects.end();
                                            sprites[84].setPalette(0);
                                            sprites[84].drawString(graphics, leftLabel, (buttonWidth >> 1) + 4, buttonY + 2, 3);
                                            effects.begin(3, 0, 0, 0, 0);
                                            effects.drawSprite(graphics, buttonSprite, 12, 13, 640 - (buttonWidth >> 1) - 4, buttonY + 2, 3, 0, 0, 0);
                                            effects.end();
                                            sprites[83].setPalette(0);
                                            sprites[83].drawString(graphics, rightLabel, 640 - (buttonWidth >> 1) - 4, buttonY + 2, 3);
                                        } else {
                                            effects.begin(3, 0, 0, 0, 0);
                                            effects.drawSprite(graphics, buttonSprite, 12, 13, (buttonWidth >> 1) + 4, buttonY + 2, 3, 1, 0, 0);
                                            effects.end();
                                            sprites[83].setPalette(0);
                                            sprites[83].drawString(graphics, leftLabel, (buttonWidth >> 1) + 4, buttonY + 2, 3);
                                            sprites[84].prepareText(rightLabel, null);
                                            effects.begin(3, 0, 0, 0, 0);
                                            effects.drawSprite(graphics, buttonSprite, 12, 13, 640 - (buttonWidth >> 1) - 4, buttonY + 2, 3, 0, 0, 0);
                                            effects.end();
                                            sprites[84].setPalette(0);
                                            sprites[84].drawString(graphics, rightLabel, 640 - (buttonWidth >> 1) - 4, buttonY + 2, 3);
                                        }
                                    }
                                } else {
                                    graphics.setColor(0);
                                    fillRect(graphics, 0, 0, 640, 360);
                                    int textHeight = popupTextHeight;
                                    // Box height is the text height plus 136 with buttons, or plus
                                    // 78 without; popup 44 adds 40. With buttons and a text height
                                    // of 50: height 186, boxTop = 180 - 93 = 87, text at 106,
                                    // first button at 106 + 74 = 180.
                                    int boxHeight = popupHasChoice ? textHeight + 127 + 9 : textHeight + 78;
                                    if (state == 6 && popupId == 44) {
                                        boxHeight += 40;
                                    }
                                    int boxTop = 180 - (boxHeight >> 1);
                                    if (popupId == 91) {
                                        boxTop += 12;
                                    }
                                    if (previousState == 24 || previousState == 31 || previousState == 19 || previousState == 18 || previousState == 11) {
                                        boxTop += 10;
                                    }
                                    drawPanel(screenWidth >> 1, boxTop, 630, boxHeight, -1341058799);
                                    buttonSprite.frameWidth(9);
                                    int buttonY;
                                    if (popupHasChoice) {
                                        boxTop += 19;
                                        sprites[84].setPalette(3);
                                        sprites[84].drawSubstring(graphics, popupText, screenWidth >> 1, boxTop, 17, 0, popupText.length());
                                        buttonY = boxTop + (popupTextHeight - 4 + 9 + 19);
                                    } else {
                                        // A single-button popup centres its text vertically in the
                                        // box, instead of starting it 19 pixels below the top.
                                        sprites[84].drawSubstring(graphics, popupText, screenWidth >> 1, boxTop + (boxHeight >> 1), 3, 0, popupText.length());
                                        buttonY = boxTop + (popupTextHeight + 9 + 19);
                                    }
                                    // Popup 44's extra 40 pixels go between the text and the
                                    // buttons.
                                    if (state == 6 && popupId == 44) {
                                        buttonY += 40;
                                    }
                                    buttonSprite.frameHeight(9);
                                    if (popupHasChoice) {
                                        String leftLabel = getText(6).toUpperCase();
                                        String rightLabel = getText(7).toUpperCase();
                                        if (popupChoice == 1) {
                                            sprites[84].prepareText(leftLabel, null);
                                            effects.begin(3, 0, 0, 0, 0);
                                            effects.drawSprite(graphics, largeButtonSprite, 16, 17, screenWidth >> 1, buttonY, 3, 1, 0, 0);
                                            effects.end();
                                            sprites[84].setPalette(0);
                                            sprites[84].drawString(graphics, leftLabel, screenWidth >> 1, buttonY, 3);
                                            // The second stacked button always sits 49 pixels
                                            // below the first.
                                            buttonY += 49;
                                            effects.begin(3, 0, 0, 0, 0);
                                            effects.drawSprite(graphics, largeButtonSprite, 16, 17, screenWidth >> 1, buttonY, 3, 0, 0, 0);
                                            effects.end();
                                            sprites[83].setPalette(0);
                                            sprites[83].drawString(graphics, rightLabel, screenWidth >> 1, buttonY, 3);
                                        } else {
                                            effects.begin(3, 0, 0, 0, 0);
                                            effects.drawSprite(graphics, largeButtonSprite, 16, 17, screenWidth >> 1, buttonY, 3, 1, 0, 0);
                                            effects.end();
                                            sprites[83].setPalette(0);
                                            sprites[83].drawString(graphics, leftLabel, screenWidth >> 1, buttonY, 3);
                                            buttonY += 49;
                                            effects.begin(3, 0, 0, 0, 0);
                                            effects.drawSprite(graphics, largeButtonSprite, 16, 17, screenWidth >> 1, buttonY, 3, 0, 0, 0);
                                            effects.end();
                                            sprites[84].prepareText(rightLabel, null);
                                            sprites[84].setPalette(0);
                                            sprites[84].drawString(graphics, rightLabel, screenWidth >> 1, buttonY, 3);
                                        }
                                    }
                                    // Popup 229 adds the region effect and the blinking prompt
                                    // text 40 at the bottom of the boxed layout.
                                    if (popupId == 229) {
                                        effects.applyRegion(0, 0, 640, 360, 0, 53, 0);
                                        if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                            sprites[84].drawString(graphics, getText(40), 320, 338, 17);
                                        }
                                    }
                                }
                                repaintMenu = false;
                            }
                            repaintAll = false;
                        }
                        if (event == 4) {
                            // Popups 84 and 229 use soft-key layout 1, and every other popup uses
                            // layout 0.
                            if (popupId != 84 && popupId != 229) {
                                if (popupFromGame) {
                                    setSoftKeys(0, -1, true);
                                } else {
                                    setSoftKeys(0, -1, true);
                                }
                            } else {
                                setSoftKeys(1, -1, true);
                            }
                            // On a forced redraw the highlight is reset. Popups 30, 41, 44, 83, 90
                            // and 92 get choice 0, which for all of them except 30 is the choice
                            // that does not act. Popup 91 gets 1, its own refusal. Other popups
                            // get -1, meaning no highlight.
                            if (forceRedraw) {
                                int choice;
                                switch (popupId) {
                                    case 30:
                                    case 41:
                                    case 44:
                                    case 83:
                                    case 90:
                                    case 92:
                                        choice = 0;
                                        break;
                                    case 91:
                                        choice = 1;
                                        break;
                                    default:
                                        choice = -1;
                                        break;
                                }
                                popupChoice = choice;
                                needsRepaint = true;
                            }
                            needsRepaint = true;
                        }
                        break;
                    }
                case 7:
                    {
                        if (event == 0) {
                            // The pause menu is built from pauseMenuItems with 9 rows. Entries are
                            // then hidden or relabelled: 87 when no level is loaded, 167 in
                            // restricted mode, 66 by Device.getOption and 69 by
                            // Device.isFeatureAvailable.
                            buildMenu(0, pauseMenuItems, 9);
                            fadeMode = 1;
                            fadeProgress = 0;
                            returnToGame = false;
                            needsRepaint = true;
                            if (currentLevel == -1) {
                                hideMenuEntry(87, true);
                            }
                            hiddenCount = 0;
                            if (restrictedMode) {
                                hideMenuEntry(167, true);
                            }
                            // When Device.getOption returns -1, entry 66 is hidden. For 0, 1 and
                            // 2, entry 66 gets a different text id each.
                            switch (Device.getOption()) {
                                case -1:
                                    hideMenuEntry(66, true);
                                    break;
                                case 0:
                                    setMenuEntryText(66, 1610612802);
                                    break;
                                case 1:
                                    setMenuEntryText(66, 1610612804);
                                    break;
                                case 2:
                                    setMenuEntryText(66, 1610612803);
                                    break;
                                default:
                                    break;
                            }
                            if (!Device.isFeatureAvailable()) {
                                hideMenuEntry(69, true);
                            } else {
                                setMenuEntryText(69, 536870981);
                            }
                            // resetMenuCursor is set when a game starts through popup 90 or 91.
                            // Once a level is loaded, it moves the cursor and scroll back to the
                            // top, one time only.
                            if (currentLevel != -1 && resetMenuCursor) {
                                menuIndex = 0;
                                resetMenuCursor = false;
                                menuScrollIndex = 0;
                                needsRepaint = true;
                            }
                        }
                        if (event == 3) {
                            // Leaving the pause menu stores its cursor in slot 0, so state 7 can
                            // come back to the same row.
                            savedCursors[0] = menuIndex;
                        }
                        if (event == 1) {
                            updateTimers();
                            handleMenuKeys(false);
                            int key;
                            // The back key, 19, opens popup 41 over the pause menu.
                            if ((key = readKey()) == 19) {
                                playSound(15);
                                openPopup(41, 0, true);
                                transitionType = 3;
                                targetState = 6;
                            }
                            if (key == 18 || key == 5 || key == 11) {
                                playSound(15);
                                // Confirm dispatches on the selected entry's id. 65 opens help
                                // (state 34) and 87 resumes the level. 66, 67 and 68 go to state
                                // 40, and 69 launches the device feature first. 71 opens options
                                // (state 8), 72 state 35, 113 the level list (state 16), 76 popup
                                // 41, 77 state 37 and 167 state 39. Other ids do nothing.
                                if ((menuEntries[menuIndex] & 0xfffffff) == 65) {
                                    helpOpened = true;
                                    transitionType = 2;
                                    targetState = 34;
                                } else if ((menuEntries[menuIndex] & 0xfffffff) == 87) {
                                    // Resume reloads currentLevel with its flag argument set to
                                    // true and clears returnToGame.
                                    resumeRequested = true;
                                    loadLevel(currentLevel, true);
                                    returnToGame = false;
                                } else if ((menuEntries[menuIndex] & 0xfffffff) != 66 && (menuEntries[menuIndex] & 0xfffffff) != 67
                                        && (menuEntries[menuIndex] & 0xfffffff) != 68) {
                                    if ((menuEntries[menuIndex] & 0xfffffff) == 69) {
                                        Device.launchFeature();
                                        featureLaunched = true;
                                        transitionType = 2;
                                        targetState = 40;
                                        resetInput();
                                    } else if ((menuEntries[menuIndex] & 0xfffffff) == 71) {
                                        transitionType = 2;
                                        targetState = 8;
                                        savedCursors[1] = 0;
                                    } else if ((menuEntries[menuIndex] & 0xfffffff) == 72) {
                                        changeState(35, true);
                                    } else if ((menuEntries[menuIndex] & 0xfffffff) == 113) {
                                        transitionType = 2;
                                        targetState = 16;
                                        // The level list is prepared before the transition, and
                                        // its saved cursor is reset to the top.
                                        prepareLevelList();
                                        savedCursors[3] = 0;
                                    } else if ((menuEntries[menuIndex] & 0xfffffff) == 76) {
                                        openPopup(41, 0, true);
                                        transitionType = 3;
                                        targetState = 6;
                                    } else if ((menuEntries[menuIndex] & 0xfffffff) == 77) {
                                        transitionType = 2;
                                        targetState = 37;
                                    } else if ((menuEntries[menuIndex] & 0xfffffff) == 167) {
                                        transitionType = 2;
                                        targetState = 39;
                                    }
                                } else {
                                    transitionType = 2;
                                    targetState = 40;
                                    resetInput();
                                }
                            }
                            // drawIndicator runs during the update with an off-screen position of
                            // -50, -50, and its result is kept in indicatorHit.
                            indicatorHit = Device.drawIndicator(graphics, images[2], -50, -50, 6);
                            // applyTransition runs on every update with the current transitionType
                            // and targetState, not only on frames with a confirm key.
                            applyTransition(transitionType, targetState, currentMenu);
                        }
                        if (event == 2) {
                            needsRepaint = true;
                            drawSoftKeys(graphics, 0, 0, screenWidth, screenHeight, true, screenHeight);
                            // The pause menu is drawn at x 63, y 180. The last argument is false
                            // while a popup, state 6, is the next state.
                            drawMenu(63, 180, getNextState() != 6);
                        }
                        if (event == 4) {
                            // The condition reduces to forceRedraw or a return state other than 5.
                            // Music is left alone only on a normal redraw whose return state is 5.
                            if (forceRedraw || !forceRedraw && getReturnState() != 5) {
                                playMusic(0, false);
                            }
                            refreshScreen();
                            setSoftKeys(0, 10, true);
                            // A forced redraw sets fadeMode to 1 only when no target is pending
                            // and fadeProgress is under 300, and keeps the current progress. A
                            // normal call restarts the fade from 0.
                            if (forceRedraw) {
                                if (targetState == -1 && fadeProgress < 300) {
                                    fadeMode = 1;
                                }
                            } else {
                                fadeMode = 1;
                                fadeProgress = 0;
                            }
                            refreshScreen();
                            needsRepaint = true;
                        }
                        break;
                    }
                case 8:
                    {
                        if (event == 0) {
                            buildMenu(1, optionsMenuItems, 9);
                            fadeMode = 1;
                            fadeProgress = 0;
                            needsRepaint = true;
                        }
                        if (event == 3) {
                            // Leaving the options menu stores its cursor in slot 1.
                            savedCursors[1] = menuIndex;
                        }
                        if (event == 1) {
                            handleMenuKeys(false);
                            int key;
                            // Among non-confirm keys only back, 19, acts: it returns to the pause
                            // menu, state 7.
                            if ((key = readKey()) != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    playSound(15);
                                    transitionType = 2;
                                    targetState = 7;
                                }
                            } else {
                                playSound(15);
                                // Options entries: 79 opens the reset popup, 83. 31, 32 and 80
                                // open state 10 on pages 1, 2 and 3. 74 goes to state 30.
                                if ((menuEntries[menuIndex] & 0xfffffff) == 79) {
                                    openPopup(83, 0, true);
                                    transitionType = 3;
                                    targetState = 6;
                                } else if ((menuEntries[menuIndex] & 0xfffffff) == 31) {
                                    transitionType = 2;
                                    targetState = 10;
                                    optionPage = 1;
                                } else if ((menuEntries[menuIndex] & 0xfffffff) == 32) {
                                    transitionType = 2;
                                    targetState = 10;
                                    optionPage = 2;
                                } else if ((menuEntries[menuIndex] & 0xfffffff) == 80) {
                                    transitionType = 2;
                                    targetState = 10;
                                    optionPage = 3;
                                } else if ((menuEntries[menuIndex] & 0xfffffff) == 74) {
                                    transitionType = 2;
                                    targetState = 30;
                                }
                            }
                            applyTransition(transitionType, targetState, currentMenu);
                        }
                        if (event == 2 && (needsRepaint || forceRedraw)) {
                            drawMenu(71, 180, getNextState() != 6);
                            drawSoftKeys(graphics, 0, 0, screenWidth, screenHeight, true, screenHeight);
                        }
                        if (event == 4) {
                            closeMenu();
                            setSoftKeys(0, 2, true);
                            if (!forceRedraw) {
                                fadeMode = 1;
                                fadeProgress = 0;
                            }
                            // With no level loaded and stage 0, entry 79 is hidden and the cursor
                            // goes back to the top.
                            if (currentLevel == -1 && levelStage == 0) {
                                menuIndex = 0;
                                menuScrollIndex = 0;
                                hideMenuEntry(79, true);
                            }
                            needsRepaint = true;
                        }
                        break;
                    }
                case 10:
                    runState10(event);
                    break;
                case 11:
                    {
                        if (event == 0) {
                            // The in-game menu is built from ingameMenuItems with 4 rows, and
                            // entry 167 is hidden in restricted mode.
                            buildMenu(2, ingameMenuItems, 4);
                            hiddenCount = 0;
                            if (restrictedMode) {
                                hideMenuEntry(167, true);
                            }
                            fadeMode = 1;
                            fadeProgress = 0;
                            needsRepaint = true;
                        }
                        if (event == 3) {
                            savedCursors[2] = 0;
                            // Leaving clears returnToGame unless getPreviousState returns 6, 12,
                            // 35 or 39.
                            if (getPreviousState() != 6 && getPreviousState() != 12 && getPreviousState() != 35 && getPreviousState() != 39) {
                                returnToGame = false;
                            }
                        }
                        if (event == 1) {
                            updateTimers();
                            handleListKeys();
                            int key;
                            if ((key = readKey()) != 18 && key != 5 && key != 11) {
                                if (key == 19) {
                                    closeMenu();
                                    transitionType = 4;
                                }
                            } else {
                                // Entry 88 closes the menu silently with transition type 4. Every
                                // other confirmed entry first plays sound 15.
                                if ((menuEntries[menuIndex] & 0xfffffff) != 88) {
                                    playSound(15);
                                }
                                // Entries: 88 returns to play, 71 opens options (state 12), 72
                                // state 35, 63 popup 90, 76 popup 41, 167 state 39.
                                if ((menuEntries[menuIndex] & 0xfffffff) == 88) {
                                    transitionType = 4;
                                    closeMenu();
                                } else if ((menuEntries[menuIndex] & 0xfffffff) == 71) {
                                    transitionType = 2;
                                    targetState = 12;
                                    savedCursors[1] = 0;
                                } else if ((menuEntries[menuIndex] & 0xfffffff) == 72) {
                                    transitionType = 2;
                                    targetState = 35;
                                } else if ((menuEntries[menuIndex] & 0xfffffff) == 63) {
                                    openPopup(90, 0, true);
                                    transitionType = 2;
                                    targetState = 6;
                                } else if ((menuEntries[menuIndex] & 0xfffffff) == 76) {
                                    openPopup(41, 0, true);
                                    transitionType = 2;
                                    targetState = 6;
                                } else if ((menuEntries[menuIndex] & 0xfffffff) == 167) {
                                    transitionType = 2;
                                    targetState = 39;
                                }
                                needsRepaint = true;
                            }
                            processTransition(true);
                        }
                        if (event == 2) {
                            // The translucent fill, banner, title and soft keys are skipped while
                            // a popup, state 6, is the next state.
                            if ((needsRepaint || forceRedraw) && getNextState() != 6) {
                                setFillColor(-2146365167);
                                fillAlphaRect(graphics, 0, 0, screenWidth, 360);
                                drawBanner(screenHeight >> 1, -1341058799, true);
                                drawTitle(85, screenHeight >> 1);
                                drawSoftKeys(graphics, 0, 0, screenWidth, screenHeight, true, screenHeight);
                            }
                            repaintMenu = false;
                            repaintAll = false;
                        }
                        if (event == 4) {
                            setSoftKeys(0, 2, true);
                            needsRepaint = true;
                        }
                        break;
                    }
                case 12:
                    runState12(event);
                    break;
                case 13:
                    runState13(event);
                    break;
                case 16:
                    runState16(event);
                    break;
                case 17:
                    {
                        if (event == 1) {
                            updateScene();
                        }
                        if (event == 2) {
                            paintScene();
                        }
                        break;
                    }
                case 18:
                    {
                        // The world state passes true, true to both its update and its paint, and
                        // calls leaveWorld when it is left.
                        if (event == 1) {
                            updateWorld(true, true);
                        }
                        if (event == 2) {
                            paintWorld(true, true);
                        }
                        if (event == 4) {
                            setSoftKeys(8, -1, false);
                        }
                        if (event == 3) {
                            leaveWorld();
                        }
                        break;
                    }
                case 19:
                    {
                        // The labelled block lets phase 2 break out after returnToPreviousState.
                        // That skips the animation and actor updates below for the frame.
                        dialogUpdate: {
                            if (event == 1) {
                                if (dialogAnimTimer > 0) {
                                    dialogAnimTimer -= frameTime;
                                    needsRepaint = true;
                                }
                                switch (dialogPhase) {
                                    case 0:
                                        // When the phase 0 timer runs out, it is set to 1 again
                                        // for the height phase. When that runs out, phase 2 pins
                                        // the timer at 0 and starts the continue arrow, animation
                                        // 20 on slot 3.
                                        if (dialogAnimTimer <= 0) {
                                            dialogAnimTimer = 1;
                                            dialogPhase = 1;
                                        }
                                        break;
                                    case 1:
                                        if (dialogAnimTimer <= 0) {
                                            dialogAnimTimer = 0;
                                            dialogPhase = 2;
                                            animations[3].play(20, -1);
                                        }
                                        break;
                                    case 2:
                                        {
                                            int key;
                                            // In phase 2 only keys 5 and 11 close the dialog, with
                                            // sound 4. Every other frame just requests a repaint.
                                            if ((key = readKey()) != 5 && key != 11) {
                                                needsRepaint = true;
                                                break;
                                            }
                                            playSound(4);
                                            returnToPreviousState();
                                            break dialogUpdate;
                                        }
                                    default:
                                        break;
                                }
                                // Outside phase 2 the arrow animation is stopped if it is running.
                                if (dialogPhase != 2 && animations[3].current == 20) {
                                    animations[3].play(-1, -1);
                                }
                                if (animations[3].current != -1) {
                                    animations[3].update(frameTime);
                                }
                                if (animations != null && animations[4] != null && animations[4].current != -1) {
                                    animations[4].update(frameTime);
                                }
                                // Actors keep updating behind the dialog on every frame.
                                Actor.updateAll();
                                needsRepaint = true;
                            }
                        }
                        if (event == 2) {
                            if (dialogText != null && dialogText != "") {
                                if (needsRepaint || forceRedraw) {
                                    int boxX = 52;
                                    int boxY = dialogTop;
                                    int boxWidth = 0;
                                    int boxHeight = 0;
                                    switch (dialogPhase) {
                                        case 0:
                                            // Phase 0: width is 536 times (1 - timer), height
                                            // fixed at 20. Phase 1: width 536, height from 20 at
                                            // timer 1 to dialogHeight at timer 0. Phase 2: full
                                            // size. With dialogHeight 120, phase 1 goes from 536
                                            // by 20 to 536 by 120.
                                            boxWidth = 536 * (1 - dialogAnimTimer);
                                            boxHeight = 20;
                                            break;
                                        case 1:
                                            boxWidth = 536;
                                            boxHeight = 20 + (dialogHeight - 20) * (1 - dialogAnimTimer);
                                            break;
                                        case 2:
                                            boxWidth = 536;
                                            boxHeight = dialogHeight;
                                            break;
                                        default:
                                            break;
                                    }
                                    // While the arrow plays, the box grows 9 pixels in each
                                    // direction and shifts 4 pixels left.
                                    if (animations[3].current == 20) {
                                        boxHeight += 9;
                                        boxWidth += 9;
                                        boxX -= 4;
                                    }
                                    drawDialogBox(boxX, boxY, boxWidth, boxHeight, 0);
                                    if (animations[3].current == 20) {
                                        int arrowWidth = sprites[1].frameWidth(33);
                                        int arrowHeight = sprites[1].frameHeight(33);
                                        Animation arrow = animations[3];
                                        // The arrow is centred 7 pixels in from the box's
                                        // bottom-right corner.
                                        arrow.x = boxX + boxWidth - (arrowWidth >> 1) - 7;
                                        arrow.y = boxY + boxHeight - (arrowHeight >> 1) - 7;
                                        animations[3].draw();
                                        effects.applyRegion(0, 0, 640, 360, 20, 53, 0);
                                    }
                                }
                                if (dialogPhase == 2) {
                                    int titleX;
                                    int titleY;
                                    // Dialog types 1 to 6 have a portrait on the left, so their
                                    // title and text are centred at x 361 instead of 320.
                                    switch (dialogType) {
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                            titleX = 361;
                                            titleY = dialogTop + 12;
                                            break;
                                        default:
                                            titleX = 320;
                                            titleY = dialogTop + 12;
                                            break;
                                    }
                                    sprites[84].setPalette(3);
                                    sprites[84].drawString(graphics, dialogTitle, titleX, titleY, 17);
                                    int textX;
                                    int textY;
                                    int anchor;
                                    switch (dialogType) {
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                            textX = 361;
                                            textY = dialogTop + 42;
                                            anchor = 17;
                                            break;
                                        default:
                                            textX = 320;
                                            // An untyped dialog without a title centres its text
                                            // vertically in the box with anchor 3, instead of
                                            // starting it 42 pixels below the top.
                                            if (dialogTitle != null && dialogTitle.compareTo("") != 0) {
                                                textY = dialogTop + 42;
                                                anchor = 17;
                                                break;
                                            }
                                            textY = dialogTop + (dialogHeight >> 1);
                                            anchor = 3;
                                            break;
                                    }
                                    sprites[83].drawWrappedText(graphics, dialogText, dialogLines, textX, textY, 0, 999, anchor, -1);
                                    // An animated portrait on slot 4 is drawn if one is running.
                                    // Otherwise type 3 draws frame 61 of sprites[2], and other
                                    // types draw a 74-pixel white square with a 72-pixel grey
                                    // (0x888888) one inside, centred on x 92. For portraitY 200,
                                    // the grey square runs from y 164 to 235.
                                    if (portraitSprite > -1 && portraitFrame > -1) {
                                        int portraitY = dialogTop + (dialogHeight >> 1);
                                        if (animations != null && animations[4] != null && animations[4].current != -1) {
                                            Animation portrait = animations[4];
                                            portrait.x = 92;
                                            portrait.y = portraitY;
                                            animations[4].draw();
                                        } else {
                                            if (dialogType == 3) {
                                                sprites[2].drawRegion(graphics, 61, 92, portraitY, 0, 0, 0);
                                            } else {
                                                graphics.setColor(16777215);
                                                fillRect(graphics, 55, portraitY - 36 - 1, 74, 74);
                                                graphics.setColor(8947848);
                                                fillRect(graphics, 56, portraitY - 36, 72, 72);
                                            }
                                            int frameWidth = sprites[portraitSprite].frameWidth(portraitFrame);
                                            int frameHeight = sprites[portraitSprite].frameHeight(portraitFrame);
                                            sprites[portraitSprite].drawRegion(graphics, portraitFrame, 92 - (frameWidth >> 1), portraitY - (frameHeight >> 1), 0, 0, 0);
                                        }
                                    }
                                }
                            }
                            if (needsRepaint || forceRedraw) {
                                // repaintAll stays false when the base state is 32, or 28 with a
                                // skippable dialog. Any other dialog sets it to true.
                                if (getBaseState() == 28 && dialogSkippable || getBaseState() == 32) {
                                    repaintAll = false;
                                } else {
                                    repaintAll = true;
                                }
                            }
                        }
                        if (event == 4) {
                            // The soft keys get true as their last argument only when dialogText
                            // equals text 94 or text 93, ignoring case.
                            if (dialogText.toUpperCase().compareTo(getText(94).toUpperCase()) != 0) {
                                if (dialogText.toUpperCase().compareTo(getText(93).toUpperCase()) != 0) {
                                    if (dialogText.toUpperCase().compareTo(getText(93).toUpperCase()) == 0) {
                                        setSoftKeys(8, -1, true);
                                    } else {
                                        setSoftKeys(8, -1, false);
                                    }
                                } else {
                                    setSoftKeys(8, -1, true);
                                }
                            } else {
                                setSoftKeys(8, -1, true);
                            }
                        }
                        if (event == 3) {
                            // Leaving clears flag 16, drops the wrapped lines and the portrait,
                            // stops both animations and resets the three dialog status flags, so
                            // the next dialog starts from a clean state.
                            clearFlag(16);
                            dialogLines = null;
                            portraitSprite = -1;
                            portraitFrame = -1;
                            animations[3].play(-1, -1);
                            animations[4].play(-1, -1);
                            dialogShown = false;
                            dialogWaiting = false;
                            dialogClosing = false;
                        }
                        break;
                    }
                case 20:
                    {
                        if (event == 1) {
                            switch (readKey()) {
                                // Up (keys 1, 8) moves the highlight up. On the top row it scrolls
                                // the list back one instead, wrapping from 0 to itemCount - 1.
                                // Down (keys 2, 14) does the reverse at the last visible row.
                                case 1:
                                case 8:
                                    playSound(21);
                                    if (listCursor == 0) {
                                        if (--listOffset < 0) {
                                            listOffset = itemCount - 1;
                                        }
                                        break;
                                    }
                                    listCursor--;
                                    break;
                                case 2:
                                case 14:
                                    playSound(21);
                                    if (listCursor == visibleItems - 1) {
                                        if (++listOffset >= itemCount) {
                                            listOffset = 0;
                                        }
                                        break;
                                    }
                                    listCursor++;
                                    break;
                                case 5:
                                case 11:
                                    {
                                        int slot;
                                        // The selected item is at listOffset + listCursor, moved
                                        // back by itemCount when it runs past itemList. With 5
                                        // items, offset 4 and cursor 2, the sum is 6, so slot 1 is
                                        // used.
                                        if ((slot = listOffset + listCursor) >= itemList.length) {
                                            slot -= itemCount;
                                        }
                                        int item;
                                        // A correct pick plays sound 23. In pick mode it fires the
                                        // item's event when column 3 holds one. Otherwise it
                                        // clears flag 32 and returns to the previous state.
                                        if ((item = itemList[slot]) == expectedItem) {
                                            playSound(23);
                                            if (item == newItem) {
                                                newItem = -1;
                                            }
                                            if (pickMode) {
                                                if (itemData[expectedItem][3] != -1) {
                                                    triggerEvent(itemData[expectedItem][3], true);
                                                    break;
                                                }
                                                clearFlag(32);
                                                returnToPreviousState();
                                                break;
                                            }
                                            clearFlag(32);
                                            returnToPreviousState();
                                            break;
                                        }
                                        // A wrong pick plays sound 24, queues event 1341, sets the
                                        // next state to 19 and moves the camera 50 up.
                                        playSound(24);
                                        queueEvent(1341, false);
                                        setNextState(19);
                                        offsetCamera(0, -50);
                                        break;
                                    }
                                case 19:
                                    // Back, key 19, cancels the selection with sound 22 and
                                    // returns to the previous state.
                                    playSound(22);
                                    cancelSelection();
                                    returnToPreviousState();
                                    break;
                                default:
                                    break;
                            }
                            if (listAnimation != null) {
                                listAnimation.update(frameTime);
                            }
                            // listTime builds up by frameTime on every update while the list is
                            // open.
                            listTime += frameTime;
                            needsRepaint = true;
                        }
                        if (event == 2) {
                            paintItemList();
                        }
                        if (event == 4) {
                            setSoftKeys(8, 2, false);
                        }
                        if (event == 3) {
                            // Leaving the list always clears newItem and the list animations. The
                            // pick-mode fields are reset only if pick mode was on.
                            newItem = -1;
                            if (pickMode) {
                                listCursor = 0;
                                expectedItem = -1;
                                pickMode = false;
                            }
                            listAnimation = null;
                            listHighlight = null;
                        }
                        break;
                    }
                case 21:
                    {
                        if (event == 0) {
                            // Entering the map clears currentMenu. The map cursor is painted only
                            // while no dialog is open and no menu animation runs.
                            currentMenu = null;
                            enterMap();
                        }
                        if (event == 1) {
                            updateScene();
                            updateMap();
                        }
                        if (event == 2) {
                            paintScene();
                            if (activeDialog == -1 && !menuAnimating) {
                                paintMapCursor();
                            }
                            repaintMenu = false;
                        }
                        break;
                    }
                case 22:
                    {
                        if (event == 0) {
                            currentMenu = null;
                        }
                        if (event == 1) {
                            updateScene();
                        }
                        if (event == 2) {
                            paintScene();
                            if (activeDialog == -1) {
                                repaintAll = true;
                            }
                        }
                        break;
                    }
                case 23:
                    {
                        if (event == 0) {
                            // The actor id is copied before beginZoom is called, so the rest of
                            // the setup uses the id as it stood on entry.
                            int actorId = pendingActorId;
                            beginZoom();
                            zoomActorId = actorId;
                            Actor actor = Actor.byId(actorId);
                            zoomActor = actor;
                            // Flag bit 2 of the actor stays cleared while it is zoomed, and the
                            // leave event restores it.
                            actor.flags &= ~2;
                            // Only actors with both sprite refs set are centred, using the size of
                            // their first frame. A 200 by 100 frame gives x 220 and y 130. zoomX
                            // << 8 is compared with posX on the same scale, and the move adds the
                            // camera.
                            if (zoomActor.spriteRefs[0] > -1 && zoomActor.spriteRefs[1] > -1) {
                                zoomWidth = sprites[zoomActor.spriteRefs[0]].frameWidth(0);
                                zoomHeight = sprites[zoomActor.spriteRefs[0]].frameHeight(0);
                                zoomX = (screenWidth - zoomWidth) / 2;
                                zoomY = (360 - zoomHeight) / 2;
                                zoomOffsetX = (zoomX << 8) - zoomActor.posX;
                                zoomOffsetY = (zoomY << 8) - zoomActor.posY;
                                moveActor(zoomActorId, zoomOffsetX + cameraX, zoomOffsetY + cameraY);
                            }
                            // An animated zoom starts in mode 2 with time and duration both 1000.
                            // A static zoom uses mode 0 at scale 200 with no timing.
                            if (zoomAnimated) {
                                zoomMode = 2;
                                zoomTime = 1000;
                                prepareZoom();
                                zoomDuration = 1000;
                                zoomScale = 200 - scaleValue(200, zoomDuration);
                            } else {
                                zoomMode = 0;
                                zoomScale = 200;
                                zoomTime = 0;
                                zoomDuration = 0;
                            }
                            // In restricted mode the right soft key is left out.
                            if (isRestricted()) {
                                setSoftKeys(8, -1, false);
                            } else {
                                setSoftKeys(8, 2, false);
                            }
                            repaintAll = true;
                            needsRepaint = true;
                            playSound(28);
                            // pendingActorId is reset to 0 once the zoom has taken it.
                            pendingActorId = 0;
                            updateLayers();
                        }
                        if (event == 1) {
                            updateZoom();
                        }
                        if (event == 2) {
                            paintZoom();
                        }
                        if (event == 4) {
                            if (isRestricted()) {
                                setSoftKeys(8, -1, false);
                            } else {
                                setSoftKeys(8, 2, false);
                            }
                        }
                        if (event == 3) {
                            // Leaving moves the actor by the negated stored offsets and camera,
                            // undoing the shift applied on entry.
                            moveActor(zoomActorId, -zoomOffsetX - cameraX, -zoomOffsetY - cameraY);
                            endZoom();
                            zoomActor.flags |= 2;
                            zoomActorId = 0;
                            zoomWidth = 0;
                            zoomHeight = 0;
                            clearFlag(1024);
                            zoomActor = null;
                            updateLayers();
                        }
                        break;
                    }
                case 24:
                    runState24(event);
                    break;
                case 25:
                    runState25(event);
                    break;
                case 26:
                    {
                        if (event == 0) {
                            enterState26();
                        }
                        if (event == 1) {
                            // Each update first updates all actors and advances them by one step,
                            // then runs this state's own update.
                            Actor.updateAll();
                            Actor.advanceAll(1);
                            updateState26();
                        }
                        if (event == 2) {
                            paintState26();
                        }
                        if (event == 4) {
                            setSoftKeys(8, 2, false);
                            needsRepaint = true;
                        }
                        break;
                    }
                case 27:
                    runState27(event);
                    break;
                case 28:
                    runState28(event);
                    break;
                case 29:
                    runState29(event);
                    break;
                case 30:
                    runState30(event);
                    break;
                case 31:
                    runState31(event);
                    break;
                case 32:
                    runState32(event);
                    break;
                case 33:
                    runState33(event);
                    break;
                case 34:
                    runState34(event);
                    break;
                case 35:
                    runState35(event);
                    break;
                case 36:
                    runState36(event);
                    break;
                case 37:
                    runState37(event);
                    break;
                case 38:
                    runState38(event);
                    break;
                case 39:
                    runState39(event);
                    break;
                case 40:
                    runState40(event);
                    // State 40 returns straight after its handler, and unknown states do nothing.
                    return;
                default:
                    return;
            }
        } catch (Exception e) {}
    }
}
