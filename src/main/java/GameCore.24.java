/*
 * Runs several self-contained mini-games on one canvas, all through dispatchEvent with an event
 * code. Entry builds the chosen game's state, the per-frame update moves it on, painting draws it,
 * a post-key step records touch choices, and exit frees its buffers. All state is static, so only
 * one mini-game is live at a time. miniGame selects which branch runs and is -1 after exit.
 * frameDelta is the time step that drives every timer, and dialogMode decides whether the game
 * update runs at all.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static, so any number of instances share one set of mini-game state; a second
 * mini-game cannot be entered without overwriting the first.
 */
public final class GameCore extends Canvas
        implements BuildFlags, MoveSink, Runnable {

    private static boolean pauseRequested;
    private static int defaultAimDeltaX;
    private static int defaultAimDeltaY;
    private static int pointerMode;
    /**
     * Pointer drags are smoothed over frames: dragXOffsetNext/dragYOffsetNext hold the drag still
     * owed, dragXOffset/dragYOffset the part now being applied, and dragXCountdown the frames left
     * to spread it over. The Next fields must be reduced by the same amount as the offsets, or an
     * offset that differs from its Next value is reloaded with a fresh countdown.
     */
    private static int dragXOffset;
    private static int dragYOffset;
    private static int dragXOffsetNext;
    private static int dragYOffsetNext;
    /**
     * One countdown serves both axes; a change on either axis resets it to 2.
     */
    private static int dragXCountdown;
    private static int[][] resourceTable;
    static int activeSlot;
    private static int cameraZoom;
    static int difficulty;
    static boolean soundOn;
    private static boolean touchActive;
    private static boolean forceDraw;
    private static boolean partialDraw;
    private static boolean keysLocked;
    private static int menuCursor;
    private static int menuScroll;
    private static boolean sceneActive;
    private static int[] soundHandles;
    private static boolean vibrationOn;
    private static int stageMode;
    private static boolean hintsShown;
    private static short[] sineTable;
    private static String statusText;
    private static long lastTickTime;
    private static short[] textOffsets;
    private static byte[] textData;
    private static int[] keyCodes;
    private static int[] keyStates;
    private static int[] keyTimers;
    private static int effectTimer;
    private static int effectX;
    private static int effectY;
    private static int effectColor;
    private static int effectAlpha;
    private static int effectSize;
    private static int cameraLevel;
    private static Actor[] backgroundActors;
    private static Actor[] foregroundActors;
    private static Actor[] uiActors;
    private static Actor[] photoActors;
    static int currentMusic;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int gaugeValue;
    private static int gaugeMax;
    private static int gaugeSpeed;
    private static int listTop;
    private static int listCount;
    private static int listCursor;
    private static int scrollOffset;
    private static int scrollTarget;
    private static int scrollSpeed;
    private static int textPage;
    private static int textLine;
    private static int textTimer;
    private static int blinkTimer;
    private static short[] frameTable;
    private static short[] frameDurations;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int fadeSpeed;
    private static String scoreLabel;
    private static int messageTimer;
    private static short[][] stageTable;
    static int stageIndex;
    /**
     * -1 means no dialog is open and the active mini-game may update; 101 is a notice closed by
     * updateMenu, and 102 is a choice whose result is read from dialogType and dialogChoice.
     */
    private static int dialogMode;
    /**
     * Selects the branch in every event; games 1, 2, 4, 6, 7 and 8 have their own logic, and exit
     * resets it to -1.
     */
    private static int miniGame;
    private static boolean dlgShown;
    private static int softkeyState;
    private static boolean exitRequested;
    private static int miniGameVariant;
    private static String miniGameTitle;
    private static short[][] requirementTable;
    private static int[] miniGameTypes;
    private static boolean timerReset;
    private static int countdown;
    private static int choiceMode;
    private static int dialogType;
    private static int dialogChoice;
    static int viewMode;
    private static Actor cameraActor;
    private static int viewWidth;
    private static int viewHeight;
    private static Animator[] overlayAnims;
    private static Animator cursorAnim;
    private static String captionText;
    private static String helpText;
    private static int[] ownedItems;
    private static int itemIdBase;
    private static Actor[] pickupActors;
    private static short[] scoreTable;
    private static int cursorX;
    private static int cursorY;
    /**
     * Dust layer over the wipe area, one ARGB int per pixel with row-major index row * dustWidth +
     * col; the brush lowers the alpha byte.
     */
    private static int[] dustPixels;
    private static int dustWidth;
    private static int dustHeight;
    private static boolean randomDust;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    /**
     * Frame pixels of the wiped image in the same row-major layout, sized photoWidth by
     * photoHeight; the alpha byte rises as dust is removed, and a fixed sentinel marks pixels that
     * never count.
     */
    private static int[] photoPixels;
    private static int photoX;
    private static int photoY;
    private static int photoWidth;
    private static int photoHeight;
    private static int wipePhase;
    /**
     * cleanedPixels counts photo pixels whose alpha has reached the cap; totalPixels counts the
     * pixels that can be cleaned, and the two give the completion percentage.
     */
    private static int cleanedPixels;
    private static int totalPixels;
    private static Animator cursorSprite;
    private static int targetPercent;
    private static int wipeEndTimer;
    private static int wipeSpriteId;
    private static boolean largeBrush;
    private static boolean wipeInScene;
    /**
     * Index into photoActors when the wiped image belongs to a scene object, otherwise -1.
     */
    private static int wipeActorIndex;
    private static int wipeFrame;
    private static int wipeAreaFrame;
    /**
     * Camera zoom in the same shifted-by-8 units as aim, kept between 10240 and 200 << 8 by the
     * zoom keys.
     */
    private static int zoom;
    /**
     * Reticle centre in screen pixels shifted left 8 bits, so 320 << 8 is the middle of a 640-wide
     * screen.
     */
    private static int aimX;
    private static int aimY;
    private static int aimVelocity;
    private static int viewfinderWidth;
    private static int viewfinderHeight;
    private static int viewfinderMinWidth;
    private static int viewfinderMinHeight;
    private static int reticleWidth;
    private static int reticleHeight;
    private static Actor photoSubject;
    private static boolean subjectInFrame;
    private static boolean subjectInFocus;
    private static int shutterTimer;
    private static int lastDirection;
    private static int cameraPhase;
    private static int[] focusTolerance;
    private static int[] frameTolerance;
    private static int[] focusDelays;
    private static int focusTimer;
    private static int shotCount;
    /**
     * Aim-game offsets from the centre, in shifted-by-8 units, clamped to ±5120, which is 20 whole
     * units.
     */
    private static int aimOffsetX;
    private static int aimOffsetY;
    private static int aimResult;
    private static int gaugeLevel;
    private static int blinkState;
    private static int targetSpriteId;
    private static int targetFrame;
    private static Animator[] aimSprites;
    private static int aimPhase;
    private static int nextAimPhase;
    private static int aimTimer;
    private static boolean centeredX;
    private static boolean centeredY;
    private static int[] aimTolerance;
    private static boolean aimIntro;
    private static int waveAmplitude;
    private static int segmentCount;
    /**
     * Per-lane vertical offsets of each track segment, rebuilt every frame from lanePhases; index
     * [lane][segment] with two lanes.
     */
    private static int[][] laneOffsets;
    private static int[][] lanePhases;
    private static int[][] laneLayout;
    private static long[] laneTimes;
    private static int[] laneSegments;
    private static int trackSpeed;
    private static int trackSegment;
    private static int playerLane;
    private static int playerX;
    private static int lastPlayerX;
    private static int jumpY;
    private static boolean showPrompt;
    private static boolean awaitingInput;
    private static boolean landing;
    private static boolean jumping;
    private static boolean forcedMove;
    private static boolean scrolling;
    private static boolean timeUp;
    private static boolean finished;
    private static int landingLane;
    private static int endTimer;
    private static int elapsed;
    private static int timeLimit;
    private static int progress;
    private static int goal;
    private static boolean raceStarted;
    private static int racePhase;
    private static int centerX;
    private static int centerY;
    private static int offsetX;
    private static int offsetY;
    private static int markerWidth;
    private static int markerHeight;
    public static Renderer[] sprites;
    public static boolean needsRedraw;
    static int pointerValue;
    static boolean pointerInput;
    /**
     * Logical screen size used for centring and clamping; some clamps below use the literals 640
     * and 360 directly, so these two must stay in step with them.
     */
    static int screenWidth = 640;
    static int screenHeight = 360;
    static int frameDelta;
    /**
     * Half of this value is added before each shift right by 8 in this code, so the shift rounds
     * instead of truncating.
     */
    static final int tileSize;
    static int sceneCounter;
    private static String menuLabel;
    private static String backLabel;
    private static String okLabel;
    private static boolean targetsReady;

    // 小游戏事件分发: 0=进入, 1=更新, 2=绘制, 4=按键后处理, 3=退出
    private static void dispatchEvent(int event) {
        // The events are checked with separate ifs rather than else-if, so each call handles
        // exactly the one event passed; none of the branches changes event.
        if (event == 0) {
            sceneActive = true;
            // Cases 3 and 5 and unknown values have no entry work; they still set sceneActive and
            // needsRedraw.
            switch (miniGame) {
                case 1:
                    playSound(2, true);
                    // When dlgShown is set, a fixed sprite, frame and title replace the per-stage
                    // values taken from stageTable columns 10, 11 and 0.
                    if (dlgShown) {
                        targetSpriteId = 48;
                        targetFrame = 6;
                        miniGameTitle = "DIRT UNDER THE BOOT OF THAT GUY THAT GOT A VINYL IN HIS NECK";
                    } else {
                        targetSpriteId = stageTable[stageIndex][10];
                        targetFrame = stageTable[stageIndex][11];
                        miniGameTitle = getString(stageTable[stageIndex][0]);
                    }
                    // Sprites live in the shared sprites array and survive between entries, so
                    // loading happens only when the slot is still null.
                    if (sprites[targetSpriteId] == null) {
                        loadSprite(targetSpriteId, 1, 0, 24);
                    }
                    // aimIntro is cleared again when the aim phase 1 step runs.
                    aimIntro = true;
                    initStage();
                    break;
                case 2:
                    playSound(2, true);
                    showPrompt = false;
                    // Segment spacing is the sine of 60 degrees times 15, shifted right 14 bits;
                    // segmentCount then covers the screen width plus two spare segments, so a
                    // spacing of 13 would give 640 / 13 + 2 = 51. The spacing must not come out as
                    // zero, since it is a divisor.
                    waveAmplitude = sineDegrees(60) * 15 >> 14;
                    segmentCount = screenWidth / waveAmplitude + 2;
                    // initRace runs before the title is chosen, so the race setup does not depend
                    // on dlgShown.
                    initRace();
                    if (dlgShown) {
                        miniGameTitle = "DEAD RAT DNA";
                        break;
                    }
                    miniGameTitle = getString(stageTable[stageIndex][0]);
                    break;
                case 4:
                    playSound(2, true);
                    // The text game has no entry state of its own beyond setStage(0); its restart
                    // path uses restartText.
                    setStage(0);
                    break;
                case 6: {
                    // Every wipe flag is reset first, because the branches below only ever switch
                    // them on.
                    largeBrush = false;
                    wipeInScene = false;
                    randomDust = false;
                    wipeActorIndex = -1;
                    wipeFrame = 0;
                    wipeAreaFrame = 1;
                    if (dlgShown) {
                        // dlgShown always wipes sprite 4, whatever wipeSpriteId held.
                        wipeSpriteId = 4;
                    } else if (wipeSpriteId <= -99 && wipeSpriteId >= -103) {
                        // 负数编号指向场景中的对象
                        wipeActorIndex = -99 + -1 * wipeSpriteId;
                        // Values from -99 down to -103 select a scene object: -99 maps to
                        // photoActors[0] and -103 to photoActors[4]. Its state[0] gives the sprite
                        // to wipe and state[1] the animation it is showing. A probe Animator plays
                        // that animation only to learn the frame on screen, so the wiped image
                        // matches what the player sees.
                        wipeSpriteId = photoActors[wipeActorIndex].state[0];
                        wipeInScene = true;
                        largeBrush = true;
                        int animId = photoActors[wipeActorIndex].state[1];
                        Animator probe = new Animator(sprites[wipeSpriteId], 0, 0);
                        probe.play(animId, -1);
                        wipeFrame = probe.currentFrame();
                        // wipeAreaFrame -1 marks that the area comes from the scene object, not
                        // from a sprite frame.
                        wipeAreaFrame = -1;
                    } else if (wipeSpriteId < 0) {
                        // Any other negative id falls back to sprite 4, which the next check turns
                        // into a large-brush, random-dust wipe.
                        wipeSpriteId = 4;
                    }
                    if (wipeSpriteId == 4) {
                        largeBrush = true;
                        randomDust = true;
                    }
                    // Large-brush sprites are loaded with 3 as the second argument instead of 1;
                    // the same check-then-load pattern keeps an already loaded sprite.
                    if (sprites[wipeSpriteId] == null) {
                        if (largeBrush) {
                            loadSprite(wipeSpriteId, 3, 0, 24);
                        } else {
                            loadSprite(wipeSpriteId, 1, 0, 24);
                        }
                    }
                    // Sprite 11 supplies the wipe cursor and must be loaded before the Animator
                    // below is built on it.
                    if (sprites[11] == null) {
                        loadSprite(11, 1, 0, 24);
                    }
                    sprites[wipeSpriteId].selectFrame(0);
                    cursorX = screenWidth / 2;
                    cursorY = screenHeight / 2;
                    cursorSprite = new Animator(sprites[11], cursorX, cursorY);
                    // The large brush uses cursor animation 0 and needs 95 percent cleaned; the
                    // small brush uses animation 1 and needs 80 percent.
                    if (largeBrush) {
                        cursorSprite.play(Animator.idleAnim, 1);
                        cursorSprite.play(0, -1);
                        targetPercent = 95;
                    } else {
                        cursorSprite.play(Animator.idleAnim, 1);
                        cursorSprite.play(1, -1);
                        targetPercent = 80;
                    }
                    // In the scene the area starts at the object's screen position, rounded down
                    // from shifted-by-8 units, plus the frame's own offset, and takes the frame's
                    // size. Otherwise the area is the size of wipeAreaFrame and is centred: a
                    // 200-wide area on a 640-wide screen starts at x = 220.
                    if (wipeInScene) {
                        areaX = photoActors[wipeActorIndex].getScreenX() + (tileSize >> 1) >> 8;
                        areaY = photoActors[wipeActorIndex].getScreenY() + (tileSize >> 1) >> 8;
                        int frameX = sprites[wipeSpriteId].frameOffsetX(wipeFrame);
                        int frameY = sprites[wipeSpriteId].frameOffsetY(wipeFrame);
                        areaX += frameX;
                        areaY += frameY;
                        areaWidth = sprites[wipeSpriteId].frameWidth(wipeFrame);
                        areaHeight = sprites[wipeSpriteId].frameHeight(wipeFrame);
                    } else {
                        areaWidth = sprites[wipeSpriteId].frameWidth(wipeAreaFrame);
                        areaHeight = sprites[wipeSpriteId].frameHeight(wipeAreaFrame);
                        areaX = screenWidth / 2 - areaWidth / 2;
                        areaY = screenHeight / 2 - areaHeight / 2;
                    }
                    // The photo buffer always uses wipeFrame's size, which can differ from the
                    // area when the area comes from wipeAreaFrame.
                    photoWidth = sprites[wipeSpriteId].frameWidth(wipeFrame);
                    photoHeight = sprites[wipeSpriteId].frameHeight(wipeFrame);
                    photoPixels = new int[photoWidth * photoHeight];
                    // Off-scene the photo sits inside the area at layer 0's offset; in the scene
                    // the frame offset is already part of areaX/areaY.
                    if (wipeInScene) {
                        photoX = areaX;
                        photoY = areaY;
                    } else {
                        photoX = areaX + sprites[wipeSpriteId].layerOffsetX(wipeFrame, 0);
                        photoY = areaY + sprites[wipeSpriteId].layerOffsetY(wipeFrame, 0);
                    }
                    // 把画面绘制到图片中以取得像素
                    Image image = Image.createImage(photoWidth, photoHeight);
                    // The frame is drawn at minus its layer-0 offset so that layer's top-left
                    // lands at pixel 0,0 of the offscreen image, which lines its pixels up with
                    // photoPixels index 0.
                    Renderer r = sprites[wipeSpriteId];
                    Graphics graphics = image.getGraphics();
                    int drawX = -sprites[wipeSpriteId].layerOffsetX(wipeFrame, 0);
                    int drawY = -sprites[wipeSpriteId].layerOffsetY(wipeFrame, 0);
                    r.paintFrame(graphics, wipeFrame, drawX, drawY, 0, 0, 0);
                    if (image != null) {
                        // getImageRgb copies the image into photoPixels as ARGB ints with scan
                        // length photoWidth, one row after another.
                        getImageRgb(image, photoPixels, 0, photoWidth, 0, 0, photoWidth, photoHeight);
                    }
                    // A new mutable MIDP image starts filled with white, which reads back as -1,
                    // so -1 marks pixels the frame did not draw. Drawn pixels are counted and get
                    // alpha 0 so they start hidden; undrawn ones get the sentinel and are skipped
                    // by the brush. A one-pixel photo skips this loop and leaves totalPixels at 0.
                    totalPixels = 0;
                    if (photoPixels.length > 1) {
                        for (int i = photoPixels.length - 1; i >= 0; i--) {
                            if (photoPixels[i] != -1) {
                                totalPixels++;
                                photoPixels[i] &= 0xffffff;
                            } else {
                                photoPixels[i] = 16711935;
                            }
                        }
                    }
                    // The dust layer spans the whole area, so in the scene it matches the frame
                    // exactly, while off-scene it can extend past the photo.
                    dustWidth = areaWidth;
                    dustHeight = areaHeight;
                    int dustSize = dustWidth * dustHeight;
                    dustPixels = new int[dustSize];
                    if (randomDust) {
                        // Random dust uses a grey from 160 up to 255: a random value of 128 gives
                        // 160 + 128 * 95 / 255 = 207. A band about six pixels wide along every
                        // edge is never written and stays fully transparent.
                        for (int i = 0; i < dustSize; i++) {
                            int shade = 160 + randomInRange(0, 256) * 95 / 255 & 0xff;
                            int row = i / dustWidth;
                            int col = i % dustWidth;
                            if (row > 5 && col > 5 && row < dustHeight - 1 - 5 && col < dustWidth - 1 - 5) {
                                dustPixels[i] = 0xe0000000 | shade << 16 | shade << 8 | shade;
                            }
                        }
                    } else {
                        // Non-random dust fills every pixel, border included, with one constant
                        // colour.
                        for (int i = 0; i < dustSize; i++) {
                            dustPixels[i] = -520093697;
                        }
                    }
                    // wipePhase 1 lets the brush work; the update sets it to 2 once the target
                    // percentage is reached.
                    cleanedPixels = 0;
                    wipeEndTimer = 0;
                    wipePhase = 1;
                    break;
                }
                case 7: {
                    // Both camera games (7 and 8) switch to pointer mode 3 on entry.
                    setPointerMode(3);
                    shotCount = 0;
                    // The aim starts at the screen centre, with both coordinates shifted left 8
                    // bits.
                    zoom = 29440;
                    aimX = (screenWidth >> 1) << 8;
                    aimY = (screenHeight >> 1) << 8;
                    aimVelocity = 0;
                    // The smallest viewfinder size comes from the bases 12544 and 8704 scaled by
                    // 200 << 8 over 25600; the current size uses zoom in the same ratio. Both
                    // pairs share these bases, so changing a base moves the minimum and current
                    // size together.
                    int minScale = fixedDiv(200 << 8, 25600);
                    viewfinderMinWidth = fixedMul(12544, minScale);
                    viewfinderMinHeight = fixedMul(8704, minScale);
                    int scale = fixedDiv(zoom, 25600);
                    viewfinderWidth = fixedMul(12544, scale);
                    viewfinderHeight = fixedMul(8704, scale);
                    // Reticle size is read from frame 0 of sprite 12, which must already be
                    // loaded; it limits how close the aim can get to the screen edges.
                    reticleWidth = sprites[12].frameWidth(0);
                    reticleHeight = sprites[12].frameHeight(0);
                    subjectInFrame = false;
                    subjectInFocus = false;
                    lastDirection = -1;
                    // The focus timer starts full at the first focusDelays entry and is refilled
                    // there whenever the subject is in focus.
                    focusTimer = focusDelays[0];
                    // targetsReady lets prepareSubjects run only while the subjects are not yet
                    // prepared.
                    if (!targetsReady) {
                        prepareSubjects();
                    }
                    cameraPhase = 0;
                    break;
                }
                case 8: {
                    setPointerMode(3);
                    // Game 8 keeps its centre in shifted-by-8 units and starts with zero offset;
                    // its marker size comes from sprite 13, frame 0.
                    centerX = (screenWidth >> 1) << 8;
                    centerY = (screenHeight >> 1) << 8;
                    offsetX = 0;
                    offsetY = 0;
                    markerWidth = sprites[13].frameWidth(0);
                    markerHeight = sprites[13].frameHeight(0);
                    playEffect(26);
                    break;
                }
                default:
                    break;
            }
            // Entry always asks for a full repaint, even for games with no entry case.
            needsRedraw = true;
        }

        // 每帧更新
        if (event == 1) {
            // Overlay 14 is advanced only while it has an animation; animId -1 means nothing is
            // playing.
            if (overlayAnims[14].animId != -1) {
                overlayAnims[14].update(frameDelta);
            }
            // The dialog check runs before any game logic, so a dialog opened or closed this frame
            // decides below whether the game updates.
            dialog: switch (dialogMode) {
                case -1: {
                    // Key slot 19 closes the game: games 0 to 5 first ask for confirmation with
                    // string 1374 in a type-1 choice dialog, while games 6 to 8 call handleConfirm
                    // at once without setting exitRequested.
                    switch (findNegativeKeySlot()) {
                        case 19:
                            softkeyState = 2;
                            switch (miniGame) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    showConfirm(getString(1374), 102, 1);
                                    break;
                                case 6:
                                case 7:
                                case 8:
                                    handleConfirm();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 101: // 通知框
                    if (updateMenu()) {
                        dialogMode = -1;
                        clearMessage();
                    }
                    break;
                case 102: // 选择对话框
                    // A choice dialog resolves by type. Type 0, choice 0 restarts games 1, 2 and 4
                    // and stays in the game; type 0, choice 1, type 1, choice 0, and type 2 fall
                    // through to handleConfirm and exit; every other combination only closes the
                    // dialog.
                    if (updateMenu()) {
                        dialogMode = -1;
                        clearMessage();
                        switch (dialogType) {
                            case 0:
                                if (dialogChoice == 0) {
                                    switch (miniGame) {
                                        case 1:
                                            initStage();
                                            break;
                                        case 2:
                                            initRace();
                                            break;
                                        case 4:
                                            restartText();
                                            break;
                                        default:
                                            break;
                                    }
                                    break dialog;
                                }
                                if (dialogChoice == 1) {
                                    break;
                                }
                                break dialog;
                            case 1:
                                if (dialogChoice == 0) {
                                    break;
                                }
                                break dialog;
                            case 2:
                                break;
                            default:
                                break dialog;
                        }
                        handleConfirm();
                        // exitRequested keeps the game update from running for the rest of the
                        // session, even after the dialog closes.
                        exitRequested = true;
                    }
                    break;
                default:
                    break;
            }
            // Messages keep advancing while a dialog is open; only the game branch below is gated.
            updateMessages();
            if (dialogMode == -1 && !exitRequested) {
                game: switch (miniGame) {
                    case 1: {
                        // A queued phase (nextAimPhase above -1) takes effect at the start of the
                        // next frame rather than in the middle of this one.
                        if (nextAimPhase > -1) {
                            aimPhase = nextAimPhase;
                            nextAimPhase = -1;
                        }
                        // held drives continuous aiming; pressed drives the fire key. Both are
                        // read once so every phase sees the same input.
                        int held = findPositiveKeySlot();
                        int pressed = findNegativeKeySlot();
                        switch (aimPhase) {
                            // Phases 0 to 3 each last one frame and chain forward: gauge, hint,
                            // touch point, then the aiming phase 4.
                            case 0:
                                updateGauge();
                                setPendingIndex(1);
                                break;
                            case 1:
                                aimIntro = false;
                                setPendingIndex(2);
                                // The hint dialog shows only when canShowHint allows it, and
                                // markVisited records the game so it can be suppressed later.
                                if (canShowHint()) {
                                    showMessage(getString(1356), 101);
                                    markVisited(miniGame);
                                }
                                break;
                            case 2:
                                if (dlgShown) {
                                    setTouchPoint(-1, 2, true);
                                } else {
                                    setTouchPoint(8, 2, true);
                                }
                                setPendingIndex(3);
                                break;
                            case 3:
                                setPendingIndex(4);
                                break;
                            case 4: {
                                // aimTimer is the time left to aim; when it runs out the game
                                // moves to phase 6 and refills the timer with 2500 for the failure
                                // delay.
                                if ((aimTimer -= frameDelta) <= 0) {
                                    setPendingIndex(6);
                                    aimTimer = 2500;
                                    break;
                                }
                                // Slots 1 or 8 move the offset positively on y and 2 or 14
                                // negatively; 3 or 10 move x positively and 4 or 12 negatively.
                                // With no key the step is the default delta.
                                int dx = defaultAimDeltaX;
                                int dy = defaultAimDeltaY;
                                switch (held) {
                                    case 1:
                                    case 8:
                                        dy = fixedScale(2560, frameDelta);
                                        break;
                                    case 2:
                                    case 14:
                                        dy = fixedScale(-2560, frameDelta);
                                        break;
                                    case 3:
                                    case 10:
                                        dx = fixedScale(2560, frameDelta);
                                        break;
                                    case 4:
                                    case 12:
                                        dx = fixedScale(-2560, frameDelta);
                                        break;
                                    default:
                                        break;
                                }
                                // The offset is always changed; the tick sound plays only while
                                // the new value lies inside ±5120, so nothing sounds while pushing
                                // against the limit.
                                if (dx != 0 && (aimOffsetX += dx) >= -5120 && aimOffsetX <= 5120) {
                                    playEffect(10);
                                }
                                if (dy != 0 && (aimOffsetY += dy) >= -5120 && aimOffsetY <= 5120) {
                                    playEffect(10);
                                }
                                centeredX = false;
                                centeredY = false;
                                // Each axis is rounded to whole units and counts as centred when
                                // within aimTolerance[difficulty]. An axis that is centred and got
                                // no input this frame snaps exactly to zero, which is what makes a
                                // hit possible once the player lets go.
                                int cellX = aimOffsetX + (tileSize >> 1) >> 8;
                                if ((cellX < 0 ? -cellX : cellX) <= aimTolerance[difficulty]) {
                                    centeredX = true;
                                }
                                int cellY = aimOffsetY + (tileSize >> 1) >> 8;
                                if ((cellY < 0 ? -cellY : cellY) <= aimTolerance[difficulty]) {
                                    centeredY = true;
                                }
                                if (centeredX && dx == 0) {
                                    aimOffsetX = 0;
                                }
                                if (centeredY && dy == 0) {
                                    aimOffsetY = 0;
                                }
                                // The clamp comes after the snap, so an offset pushed past ±5120
                                // is pulled back to the limit in the same frame.
                                if (aimOffsetX < -5120) {
                                    aimOffsetX = -5120;
                                } else if (aimOffsetX > 5120) {
                                    aimOffsetX = 5120;
                                }
                                if (aimOffsetY < -5120) {
                                    aimOffsetY = -5120;
                                } else if (aimOffsetY > 5120) {
                                    aimOffsetY = 5120;
                                }
                                // The guide animation (22 on sprite 4, 23 on sprite 5) shows on
                                // every difficulty except 2 while an axis is within 512, or within
                                // the tolerance shifted left 8. Otherwise animation -1 hides it.
                                if (difficulty != 2 && ((aimOffsetX < 0 ? -aimOffsetX : aimOffsetX) <= 512
                                        || (aimOffsetX < 0 ? -aimOffsetX : aimOffsetX) <= aimTolerance[difficulty] << 8)) {
                                    if (aimSprites[4].animId != 22) {
                                        aimSprites[4].play(22, -1);
                                    }
                                } else {
                                    if (aimSprites[4].animId != -1) {
                                        aimSprites[4].play(-1, -1);
                                    }
                                }
                                // Direction sprites play animation 7, 8, 9 or 10 once and fall
                                // back to their idle animation (11 or 12) when it ends; the animId
                                // check avoids restarting an animation already running.
                                if ((aimSprites[0].animId == 8 || aimSprites[0].animId == 7) && aimSprites[0].isFinished()) {
                                    aimSprites[0].play(11, -1);
                                }
                                if (dx != 0) {
                                    if (dx < 0 && aimSprites[0].animId != 8) {
                                        aimSprites[0].play(8, 1);
                                    } else if (dx > 0 && aimSprites[0].animId != 7) {
                                        aimSprites[0].play(7, 1);
                                    }
                                }
                                if (difficulty != 2 && ((aimOffsetY < 0 ? -aimOffsetY : aimOffsetY) <= 512
                                        || (aimOffsetY < 0 ? -aimOffsetY : aimOffsetY) <= aimTolerance[difficulty] << 8)) {
                                    if (aimSprites[5].animId != 23) {
                                        aimSprites[5].play(23, -1);
                                    }
                                } else {
                                    if (aimSprites[5].animId != -1) {
                                        aimSprites[5].play(-1, -1);
                                    }
                                }
                                if ((aimSprites[1].animId == 10 || aimSprites[1].animId == 9) && aimSprites[1].isFinished()) {
                                    aimSprites[1].play(12, -1);
                                }
                                if (dy != 0) {
                                    if (dy < 0 && aimSprites[1].animId != 10) {
                                        aimSprites[1].play(10, 1);
                                    } else if (dy > 0 && aimSprites[1].animId != 9) {
                                        aimSprites[1].play(9, 1);
                                    }
                                }
                                // Only sprites 0 to 5 update here; sprite 6, the result animation,
                                // updates in phase 5.
                                for (int i = 0; i < 6; i++) {
                                    aimSprites[i].update(frameDelta);
                                }
                                // A hit needs both offsets within 512, that is two whole units.
                                // Otherwise the gauge keeps moving, and bit 0x200 of the
                                // millisecond clock clears blinkState during 512 ms of every 1024.
                                if ((aimOffsetX < 0 ? -aimOffsetX : aimOffsetX) <= 512
                                        && (aimOffsetY < 0 ? -aimOffsetY : aimOffsetY) <= 512) {
                                    aimResult = 100;
                                } else {
                                    updateGauge();
                                    if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                        blinkState = 0;
                                    }
                                }
                                // Firing moves to phase 5 and picks result animation 24 on a hit
                                // or 25 with a 150 ms vibration on a miss.
                                switch (pressed) {
                                    case 5:
                                    case 11:
                                        playEffect(10);
                                        setPendingIndex(5);
                                        if (aimResult == 100) {
                                            aimSprites[6].play(24, 1);
                                            break;
                                        }
                                        aimSprites[6].play(25, 1);
                                        vibrate(150);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 5: {
                                aimSprites[6].update(frameDelta);
                                // The result sprite is pinned 3 pixels right and below the screen
                                // centre every frame.
                                aimSprites[6].x = (screenWidth >> 1) + 3;
                                aimSprites[6].y = (screenHeight >> 1) + 3;
                                if (aimSprites[6].isFinished()) {
                                    // A hit scores from the time left on aimTimer, except when
                                    // dlgShown, and then shows the load prompt. A miss returns to
                                    // phase 4 with the result sprite hidden and aimTimer still
                                    // running.
                                    if (aimResult == 100) {
                                        if (!dlgShown) {
                                            addScore(1, computeScrollPercent(aimTimer));
                                        }
                                        showLoadPrompt();
                                        break;
                                    }
                                    setPendingIndex(4);
                                    aimSprites[6].play(-1, -1);
                                }
                                break;
                            }
                            case 6:
                                if ((aimTimer -= frameDelta) <= 0) {
                                    // In phase 6 showErrorMessage runs every frame from the moment
                                    // the 2500 ms timer ends.
                                    showErrorMessage();
                                }
                                break;
                            default:
                                break;
                        }
                        // Phase 0 leaves the effect alone; every later phase feeds gaugeLevel into
                        // both effect parameters.
                        if (aimPhase != 0) {
                            setEffectParams(gaugeLevel, gaugeLevel, 0);
                            updateEffects(frameDelta);
                        }
                        break;
                    }
                    case 2: {
                        int time = frameDelta;
                        // The jump key is read through findOneKeySlot, which differs from the
                        // query used for steering.
                        int pressed = findOneKeySlot();
                        int held = findPositiveKeySlot();
                        switch (racePhase) {
                            // Phases 0 to 2 each take one frame: optional hint, then touch point
                            // and race start, then phase 3, where the race runs.
                            case 0:
                                if (canShowHint()) {
                                    showMessage(getString(1357), 101);
                                    markVisited(miniGame);
                                }
                                racePhase = 2;
                                break;
                            case 1:
                                racePhase = 2;
                                break;
                            case 2:
                                if (dlgShown) {
                                    setTouchPoint(-1, 2, true);
                                } else {
                                    setTouchPoint(8, 2, true);
                                }
                                raceStarted = true;
                                racePhase = 3;
                                break;
                            case 3: {
                                if (!finished) {
                                    // elapsed stops growing once finished, so the final time is
                                    // fixed for scoring.
                                    elapsed += time;
                                }
                                updatePhysics();
                                // Half of sprite 47's width limits steering: with a half width of
                                // 20, playerX stays between 23 and 640 - 20 + 3 = 623. Slots 3 or
                                // 10 move left 5 pixels and 4 or 12 right 5.
                                int halfWidth = sprites[47].frameWidth(0) / 2;
                                // 移动玩家
                                if (!timeUp && !finished) {
                                    if (held != 3 && held != 10) {
                                        if ((held == 4 || held == 12) && (playerX += 5) > screenWidth - halfWidth + 3) {
                                            playerX = screenWidth - halfWidth + 3;
                                        }
                                    } else if ((playerX -= 5) < halfWidth + 3) {
                                        playerX = halfWidth + 3;
                                    }
                                    // The drag is applied over two frames: a drag of 9 moves (9 +
                                    // 1) / 2 = 5 with countdown 2, then the remaining 4 with
                                    // countdown 1. After each drag step playerX is clamped to 18
                                    // to 628.
                                    if (dragXOffset != dragXOffsetNext) {
                                        dragXOffset = dragXOffsetNext;
                                        dragXCountdown = 2;
                                    }
                                    if (dragXOffset != 0) {
                                        if (dragXCountdown == 1) {
                                            playerX += dragXOffset;
                                            dragXOffsetNext = 0;
                                            dragXOffset = 0;
                                        } else {
                                            int off = (dragXOffset < 0 ? dragXOffset - 1 : dragXOffset + 1) / dragXCountdown;
                                            if (dragXOffset != 0) {
                                                playerX += off;
                                                dragXOffset -= off;
                                                dragXOffsetNext -= off;
                                            }
                                            dragXCountdown--;
                                        }
                                        if (playerX < 18) {
                                            playerX = 18;
                                        } else if (playerX > 628) {
                                            playerX = 628;
                                        }
                                    }
                                }
                                // Prompt flags are cleared every frame and set again only in the
                                // idle branch, so they are true only while the player is on the
                                // track.
                                awaitingInput = false;
                                showPrompt = false;
                                // Only one state runs per frame, in this order of priority:
                                // finished, time up, scrolling, forced move, landing, jumping,
                                // idle. After 4000 ms of finish, the score uses the time left
                                // (timeLimit - elapsed); after 3000 ms of time-up, the failure
                                // message shows.
                                if (finished) {
                                    updateFinish(time);
                                    if ((endTimer += time) >= 4000) {
                                        if (!dlgShown) {
                                            addScore(1, computeScrollPercent(timeLimit - elapsed));
                                        }
                                        showLoadPrompt();
                                    }
                                } else if (timeUp) {
                                    if ((endTimer += time) >= 3000) {
                                        showErrorMessage();
                                    }
                                } else if (scrolling) {
                                    // The track scrolls back by one segment spacing times
                                    // trackSpeed over 500 until advanceTrack returns false; the
                                    // layout is then rebuilt for the landing lane.
                                    if (!advanceTrack(trackSegment - 1, 0, -waveAmplitude * trackSpeed, 500, time)) {
                                        scrolling = false;
                                        recomputeRaceLayout(trackSegment, trackSegment - 1, laneLayout[landingLane][trackSegment], true);
                                    }
                                } else if (forcedMove) {
                                    updateForcedMove();
                                } else if (landing) {
                                    updateChase(time);
                                } else if (jumping) {
                                    // The jump height drops 10 per frame, not scaled by
                                    // frameDelta. The jump turns into landing when it reaches the
                                    // wave offset plus 15 + 132 at the player's segment or the
                                    // next one.
                                    if ((jumpY -= 10) - 15 <= laneOffsets[playerLane][laneSegments[playerLane]] + 15 + 132
                                            || jumpY - 15 <= laneOffsets[playerLane][laneSegments[playerLane] + 1] + 15 + 132) {
                                        jumping = false;
                                        landing = true;
                                        landingLane = playerLane;
                                    }
                                } else {
                                    // When idle, the lane comes from the player's side of the
                                    // track. Reaching goal finishes the race and starts timer 6;
                                    // otherwise the racers move and the jump key begins a jump
                                    // with a 75 ms vibration.
                                    awaitingInput = true;
                                    playerLane = getSideOfTrack();
                                    if (progress >= goal) {
                                        finished = true;
                                        endTimer = 0;
                                        startTimer(6, 500, true);
                                    } else {
                                        updateRacers();
                                        showPrompt = true;
                                        if (pressed == 5 || pressed == 11) {
                                            vibrate(75);
                                            playEffect(6);
                                            jumping = true;
                                        }
                                    }
                                }
                                if (!jumping && !landing) {
                                    // lastPlayerX holds the last grounded position; it freezes
                                    // while in the air.
                                    lastPlayerX = playerX;
                                }
                                if (!finished && !timeUp) {
                                    // Wave phases advance by (time << 8) / 20 per frame: 40 ms
                                    // gives 512, two whole degrees after the shift. Both lanes
                                    // advance equally, so their relative phase never changes. Each
                                    // segment's offset is the sine of its phase times 60, shifted
                                    // right 14 bits.
                                    int stepSize = (time << 8) / 20;
                                    for (int i = 0; i < segmentCount; i++) {
                                        lanePhases[0][i] += stepSize;
                                        lanePhases[1][i] += stepSize;
                                        laneOffsets[0][i] = sineDegrees(lanePhases[0][i] + (tileSize >> 1) >> 8) * 60 >> 14;
                                        laneOffsets[1][i] = sineDegrees(lanePhases[1][i] + (tileSize >> 1) >> 8) * 60 >> 14;
                                    }
                                    // Time-up is raised only when the player is not in the air or
                                    // scrolling, so a jump already in progress can still finish.
                                    if (elapsed >= timeLimit && !finished && !scrolling && !landing && !jumping) {
                                        timeUp = true;
                                        endTimer = 0;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 4:
                        // The text game keeps its state inside updateText.
                        updateText();
                        break;
                    case 6: {
                        int held = findPositiveKeySlot();
                        // Once the target is reached (phase 2) keys stop moving the cursor;
                        // pointer drags are still applied.
                        if (wipePhase == 2) {
                            held = 0;
                        }
                        // Each held direction moves the cursor 7 pixels per frame and plays effect
                        // 8. Slots 1 or 8 move up, the reverse sign of the aim game.
                        switch (held) {
                            case 1:
                            case 8:
                                playEffect(8);
                                cursorY -= 7;
                                break;
                            case 2:
                            case 14:
                                playEffect(8);
                                cursorY += 7;
                                break;
                            case 3:
                            case 10:
                                playEffect(8);
                                cursorX -= 7;
                                break;
                            case 4:
                            case 12:
                                playEffect(8);
                                cursorX += 7;
                                break;
                            default:
                                break;
                        }
                        if (dragXOffset != dragXOffsetNext) {
                            dragXOffset = dragXOffsetNext;
                            dragXCountdown = 2;
                        }
                        if (dragYOffset != dragYOffsetNext) {
                            dragYOffset = dragYOffsetNext;
                            dragXCountdown = 2;
                        }
                        // Drag smoothing here works like the race game's, on both axes at once
                        // with the shared countdown.
                        if (dragXOffset != 0 || dragYOffset != 0) {
                            if (dragXCountdown == 1) {
                                cursorX += dragXOffset;
                                cursorY += dragYOffset;
                                dragYOffsetNext = 0;
                                dragXOffsetNext = 0;
                                dragYOffset = 0;
                                dragXOffset = 0;
                            } else {
                                int offX = (dragXOffset < 0 ? dragXOffset - 1 : dragXOffset + 1) / dragXCountdown;
                                int offY = (dragYOffset < 0 ? dragYOffset - 1 : dragYOffset + 1) / dragXCountdown;
                                if (dragXOffset != 0) {
                                    cursorX += offX;
                                    dragXOffset -= offX;
                                    dragXOffsetNext -= offX;
                                }
                                if (dragYOffset != 0) {
                                    cursorY += offY;
                                    dragYOffset -= offY;
                                    dragYOffsetNext -= offY;
                                }
                                dragXCountdown--;
                            }
                        }
                        // The cursor keeps a 30-pixel margin. In a scene with viewMode 0 that is
                        // inside 30 to 610 by 30 to 330; in other scene views it follows
                        // cameraActor's origin and view size; off-scene it stays inside the wipe
                        // area.
                        if (wipeInScene) {
                            if (viewMode == 0) {
                                cursorX = cursorX < 30 ? 30 : cursorX > 610 ? 610 : cursorX;
                                cursorY = cursorY < 30 ? 30 : cursorY > 330 ? 330 : cursorY;
                            } else {
                                cursorX = cursorX < cameraActor.origin.x + 30 ? cameraActor.origin.x + 30
                                        : cursorX > cameraActor.origin.x + viewWidth - 30 ? cameraActor.origin.x + viewWidth - 30 : cursorX;
                                cursorY = cursorY < cameraActor.origin.y + 30 ? cameraActor.origin.y + 30
                                        : cursorY > cameraActor.origin.y + viewHeight - 30 ? cameraActor.origin.y + viewHeight - 30 : cursorY;
                            }
                        } else {
                            cursorX = cursorX < areaX + 30 ? areaX + 30 : cursorX > areaX + areaWidth - 30 ? areaX + areaWidth - 30 : cursorX;
                            cursorY = cursorY < areaY + 30 ? areaY + 30 : cursorY > areaY + areaHeight - 30 ? areaY + areaHeight - 30 : cursorY;
                        }
                        cursorSprite.update(frameDelta);
                        if (wipePhase == 1) {
                            int px = cursorX;
                            int py = cursorY;
                            // The brush is 60 pixels across for the large brush and 30 for the
                            // small, and works only while the cursor is within the photo
                            // rectangle, edges included.
                            int brush = largeBrush ? 60 : 30;
                            if (px >= photoX && px <= photoX + photoWidth && (py >= photoY && py <= photoY + photoHeight)) {
                                // 用圆形笔刷擦去灰尘并显出底图
                                int left = px - areaX - brush / 2;
                                // left and top are the brush box's corner in dust coordinates. The
                                // box is clipped to the dust layer: a 30-pixel brush at areaX + 10
                                // gives left = -5, so startX becomes 5 and the part off the left
                                // edge is skipped.
                                int top = py - areaY - brush / 2;
                                int radius = brush / 2;
                                int radiusSq = radius * radius;
                                int startX = 0;
                                int endX = brush;
                                int startY = 0;
                                int endY = brush;
                                if (left < 0) {
                                    startX = 0 - left;
                                }
                                if (left + endX > dustWidth) {
                                    endX -= left + endX - dustWidth;
                                }
                                if (top < 0) {
                                    startY = 0 - top;
                                }
                                if (top + endY > dustHeight) {
                                    endY -= top + endY - dustHeight;
                                }
                                if (endX > startX && endY > startY) {
                                    for (int row = startY; row < endY; row++) {
                                        for (int col = startX; col < endX; col++) {
                                            // Each point inside the circle loses dust with a
                                            // falloff of 32 * (r² - d²) / r²: 32 at the centre and
                                            // 0 at the rim; with radius 15 and d² = 112 it is 32 *
                                            // 113 / 225 = 16.
                                            int ox = col - radius;
                                            int oy = row - radius;
                                            int distSq = ox * ox + oy * oy;
                                            if (distSq < radiusSq) {
                                                int index = (top + row) * dustWidth + (left + col);
                                                int dust = dustPixels[index];
                                                int alpha = dust >>> 24;
                                                int amount = 32 * (radiusSq - distSq) / radiusSq;
                                                int remaining;
                                                // When less dust is left than the stroke would
                                                // remove, amount shrinks to what was really removed,
                                                // so the photo never gains more than the dust lost.
                                                if ((remaining = alpha - amount) < 0) {
                                                    amount += remaining;
                                                    remaining = 0;
                                                }
                                                dustPixels[index] = dust & 0xffffff | remaining << 24;
                                                // Row and column are recovered from the dust index
                                                // and shifted by the photo's offset inside the area;
                                                // dust pixels outside the photo and photo pixels
                                                // holding the sentinel are left alone.
                                                int dustRow = index / dustWidth;
                                                int dustCol = index % dustWidth;
                                                int shiftX = photoX - areaX;
                                                int shiftY = photoY - areaY;
                                                if (dustCol >= shiftX && dustCol < photoWidth + shiftX
                                                        && dustRow >= shiftY && dustRow < photoHeight + shiftY) {
                                                    int photoIndex = (dustRow - shiftY) * photoWidth + (dustCol - shiftX);
                                                    int pixel;
                                                    if ((pixel = photoPixels[photoIndex]) != 16711935) {
                                                        int oldAlpha = pixel >>> 24;
                                                        int newAlpha;
                                                        // Photo alpha stops at 144. cleanedPixels goes up
                                                        // only on the stroke that first reaches the cap, so
                                                        // each pixel counts once however often it is wiped.
                                                        if ((newAlpha = oldAlpha + amount) >= 144) {
                                                            newAlpha = 144;
                                                            if (oldAlpha < 144) {
                                                                cleanedPixels++;
                                                            }
                                                        }
                                                        photoPixels[photoIndex] = newAlpha << 24 | pixel & 0xffffff;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Integer percentage: 950 cleaned of 1000 gives 95, which meets the
                            // large-brush target.
                            if (cleanedPixels * 100 / totalPixels >= targetPercent) {
                                wipePhase = 2;
                            }
                        }
                        // After completion the effect stops, and the load prompt follows once more
                        // than 1000 ms have passed.
                        if (wipePhase == 2) {
                            stopEffect();
                            if ((wipeEndTimer += frameDelta) > 1000) {
                                showLoadPrompt();
                            }
                        }
                        if (wipeInScene) {
                            // A scene wipe repaints every frame because the scene behind the dust
                            // is drawn as well.
                            needsRedraw = true;
                        }
                        break;
                    }
                    case 7:
                        switch (cameraPhase) {
                            case 0: {
                                int held = findPositiveKeySlot();
                                int pressed = findNegativeKeySlot();
                                int mx = 0;
                                int my = 0;
                                int mz = 0;
                                // lastDirection is reset and then set to this frame's held slot,
                                // which may be 0.
                                lastDirection = -1;
                                switch (held) {
                                    case 1:
                                    case 8:
                                        my = -1;
                                        break;
                                    case 2:
                                    case 14:
                                        my = 1;
                                        break;
                                    case 3:
                                    case 10:
                                        mx = -1;
                                        break;
                                    case 4:
                                    case 12:
                                        mx = 1;
                                        break;
                                    case 16: {
                                        // Zoom keys 16 and 17 do nothing in variant 0 unless
                                        // cameraLevel is 1. At the limits, 10240 and 200 << 8,
                                        // zoom is clamped without the zoom sound; applyZoom always
                                        // runs.
                                        if (miniGameVariant == 0 && cameraLevel != 1) {
                                            break;
                                        }
                                        int mt = fixedScale(11520, frameDelta);
                                        zoom -= mt;
                                        mz = -1;
                                        if (zoom < 10240) {
                                            zoom = 10240;
                                        } else {
                                            playEffect(28);
                                        }
                                        applyZoom(zoom);
                                        needsRedraw = true;
                                        break;
                                    }
                                    case 17: {
                                        if (miniGameVariant == 0 && cameraLevel != 1) {
                                            break;
                                        }
                                        int mt = fixedScale(11520, frameDelta);
                                        zoom += mt;
                                        mz = 1;
                                        if (zoom > 200 << 8) {
                                            zoom = 200 << 8;
                                        } else {
                                            playEffect(28);
                                        }
                                        applyZoom(zoom);
                                        needsRedraw = true;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                lastDirection = held;
                                aimVelocity = 0;
                                if (mx != 0) {
                                    int mt = fixedScale(17920, frameDelta);
                                    // aimVelocity of ±70 << 8 tells the end of the update to pan
                                    // the camera. With viewMode 0 the aim moves only when
                                    // isNearRightEdge is false or isInsideBounds is true.
                                    aimVelocity = (mx * 70) << 8;
                                    if (viewMode == 0) {
                                        if (!isNearRightEdge(aimX, aimVelocity, 25600) || isInsideBounds()) {
                                            aimX += mt * mx;
                                        }
                                    } else {
                                        aimX += mt * mx;
                                    }
                                    // A quarter of the reticle width must stay on screen: an
                                    // 80-wide reticle keeps aimX between 20 << 8 and 620 << 8.
                                    if (aimX - ((reticleWidth >> 2) << 8) < 0) {
                                        aimX = (0 + (reticleWidth >> 2)) << 8;
                                    }
                                    if (aimX + ((reticleWidth >> 2) << 8) > screenWidth << 8) {
                                        aimX = (screenWidth - (reticleWidth >> 2)) << 8;
                                    }
                                    needsRedraw = true;
                                }
                                if (my != 0) {
                                    int mt = fixedScale(17920, frameDelta);
                                    // Vertical aiming clamps the same way with a quarter of the
                                    // reticle height, but leaves aimVelocity alone, so it never
                                    // pans the camera.
                                    if ((aimY += mt * my) - ((reticleHeight >> 2) << 8) < 0) {
                                        aimY = (reticleHeight >> 2) << 8;
                                    }
                                    if (aimY + ((reticleHeight >> 2) << 8) > screenHeight << 8) {
                                        aimY = (screenHeight - (reticleHeight >> 2)) << 8;
                                    }
                                    needsRedraw = true;
                                }
                                if (dragXOffset != dragXOffsetNext) {
                                    dragXOffset = dragXOffsetNext;
                                    dragXCountdown = 2;
                                }
                                if (dragYOffset != dragYOffsetNext) {
                                    dragYOffset = dragYOffsetNext;
                                    dragXCountdown = 2;
                                }
                                if (dragXOffset != 0 || dragYOffset != 0) {
                                    if (dragXCountdown == 1) {
                                        aimX += dragXOffset << 8;
                                        aimY += dragYOffset << 8;
                                        dragYOffsetNext = 0;
                                        dragXOffsetNext = 0;
                                        dragYOffset = 0;
                                        dragXOffset = 0;
                                    } else {
                                        // Drags are whole pixels and are shifted left 8 bits
                                        // before being added to the aim.
                                        int offX = (dragXOffset < 0 ? dragXOffset - 1 : dragXOffset + 1) / dragXCountdown;
                                        int offY = (dragYOffset < 0 ? dragYOffset - 1 : dragYOffset + 1) / dragXCountdown;
                                        if (dragXOffset != 0) {
                                            aimX += offX << 8;
                                            dragXOffset -= offX;
                                            dragXOffsetNext -= offX;
                                        }
                                        if (dragYOffset != 0) {
                                            aimY += offY << 8;
                                            dragYOffset -= offY;
                                            dragYOffsetNext -= offY;
                                        }
                                        dragXCountdown--;
                                    }
                                    // After a drag, an aim within two pixels of the half-reticle
                                    // limit snaps onto it; these limits use the literals 640 and
                                    // 360.
                                    if (aimX < ((reticleWidth >> 1) + 2) << 8) {
                                        aimX = (reticleWidth >> 1) << 8;
                                    } else if (aimX > (640 - (reticleWidth >> 1) - 2) << 8) {
                                        aimX = (640 - (reticleWidth >> 1)) << 8;
                                    }
                                    if (aimY < ((reticleHeight >> 1) + 2) << 8) {
                                        aimY = (reticleHeight >> 1) << 8;
                                    } else if (aimY > (360 - (reticleHeight >> 1) - 2) << 8) {
                                        aimY = (360 - (reticleHeight >> 1)) << 8;
                                    }
                                    needsRedraw = true;
                                }
                                // 目标是否在取景框内
                                boolean inFrame;
                                // The subject counts as framed when its centre lies within
                                // state[3] and state[4], each plus frameTolerance[difficulty]
                                // whole units, of the aim on both axes. A null subject is never
                                // framed.
                                if (photoSubject != null) {
                                    int subjectWidth = photoSubject.state[0];
                                    int subjectHeight = photoSubject.state[1];
                                    // updateScreenPos is called before screenX/screenY are read,
                                    // so the check uses this frame's camera position.
                                    photoSubject.updateScreenPos();
                                    int subjectX = (photoSubject.screenX << 8) + (subjectWidth >> 1);
                                    int subjectY = (photoSubject.screenY << 8) + (subjectHeight >> 1);
                                    int rangeX = (photoSubject.state[3] + frameTolerance[difficulty]) << 8;
                                    int rangeY = (photoSubject.state[4] + frameTolerance[difficulty]) << 8;
                                    if ((subjectX - aimX < 0 ? -(subjectX - aimX) : subjectX - aimX) <= rangeX
                                            && (subjectY - aimY < 0 ? -(subjectY - aimY) : subjectY - aimY) <= rangeY) {
                                        inFrame = true;
                                    } else {
                                        inFrame = false;
                                    }
                                } else {
                                    inFrame = false;
                                }
                                subjectInFrame = inFrame;
                                // 目标是否对焦
                                boolean inFocus;
                                // Focus holds when getSwipeDelta's magnitude is under state[5]
                                // plus focusTolerance[difficulty] whole units.
                                if (photoSubject != null) {
                                    photoSubject.updateScreenPos();
                                    int range = (photoSubject.state[5] + focusTolerance[difficulty]) << 8;
                                    int swipe = getSwipeDelta();
                                    if ((swipe < 0 ? -swipe : swipe) < range) {
                                        inFocus = true;
                                    } else {
                                        inFocus = false;
                                    }
                                } else {
                                    inFocus = false;
                                }
                                subjectInFocus = inFocus;
                                // focusTimer refills while in focus and runs down only when the
                                // subject is out of focus and no zoom key was used this frame.
                                if (inFocus) {
                                    focusTimer = focusDelays[0];
                                } else if (mz == 0 && focusTimer > 0) {
                                    focusTimer -= frameDelta;
                                }
                                if (subjectInFrame) {
                                    needsRedraw = true;
                                }
                                int aimRow = aimY + (tileSize >> 1) >> 8;
                                // Redraw is also forced while the reticle reaches row 45 at the
                                // top or row 315 at the bottom.
                                if (aimRow - reticleHeight / 2 <= 45 || aimRow + reticleHeight / 2 >= 315) {
                                    needsRedraw = true;
                                }
                                // The shutter runs in two timed stages: 500 ms in phase 1, then
                                // 800 ms in phase 2 before the shot is judged.
                                switch (pressed) {
                                    case 5:
                                    case 11:
                                        playEffect(2);
                                        cameraPhase = 1;
                                        shutterTimer = 500;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 1:
                                if ((shutterTimer -= frameDelta) <= 0) {
                                    cameraPhase = 2;
                                    shutterTimer = 800;
                                }
                                needsRedraw = true;
                                break;
                            case 2:
                                if ((shutterTimer -= frameDelta) <= 0) {
                                    // Only a subject both framed and focused ends the game; break
                                    // game also skips the camera pan below. A failed shot plays
                                    // effect 24, shows notice 1342, clears key slot 19, costs 25
                                    // points and returns to aiming.
                                    if (subjectInFrame && subjectInFocus) {
                                        showLoadPrompt();
                                        break game;
                                    }
                                    playEffect(24);
                                    showNotice(1342, -1, -1, -1, false, false);
                                    resetKey(19);
                                    addScore(0, -25);
                                    cameraPhase = 0;
                                }
                                needsRedraw = true;
                                break;
                            case 100: {
                                // 检查是否拥有所需物品
                                boolean owned;
                                // An item id of 5000 or more is relative to itemIdBase, so 5003
                                // means itemIdBase + 3. A missing table or a negative id counts as
                                // not owned, and not owned sends the game back to phase 0.
                                check: {
                                    int itemId;
                                    if ((itemId = requirementTable == null ? -1 : (int) requirementTable[miniGame][0]) >= 0) {
                                        if (itemId >= 5000) {
                                            itemId = itemId - 5000 + itemIdBase;
                                        }
                                        for (int i = 0; i < ownedItems.length; i++) {
                                            if (ownedItems[i] == itemId) {
                                                owned = true;
                                                break check;
                                            }
                                        }
                                    }
                                    owned = false;
                                }
                                if (!owned) {
                                    cameraPhase = 0;
                                    break;
                                }
                                // For game types 0 to 2, a pending timerReset starts a 3000 ms
                                // countdown, and the fade begins once it runs out. timerReset is
                                // cleared afterwards so the countdown starts only once.
                                boolean reset = timerReset;
                                switch (miniGameTypes[miniGame]) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        if (reset) {
                                            countdown = 3000;
                                        }
                                        if ((countdown -= frameDelta) <= 0) {
                                            startFade(16384);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                timerReset = false;
                                break;
                            }
                            default:
                                break;
                        }
                        // The camera pans only while horizontal aiming set aimVelocity in viewMode
                        // 0; actors are updated and re-sorted so the scene matches the moved view.
                        if (aimVelocity != 0 && viewMode == 0) {
                            updateCamera();
                            Actor.updateAll();
                            Actor.sortAll(1);
                            needsRedraw = true;
                        }
                        break;
                    case 8:
                        // Game 8 keeps all its per-frame logic in updateTargetGame.
                        updateTargetGame();
                        break;
                    default:
                        break;
                }
            }
        }

        // 绘制
        if (event == 2) {
            // Both draw flags are cleared before painting, so they start false in every paint
            // call.
            forceDraw = false;
            partialDraw = false;
            switch (miniGame) {
                case 1:
                    paintStage();
                    break;
                case 2:
                    paintRace();
                    break;
                case 4:
                    paintText();
                    break;
                case 6:
                    paintWipe();
                    break;
                case 7:
                    paintCamera();
                    break;
                case 8:
                    paintTargetGame();
                    break;
                default:
                    break;
            }
            // The message box is drawn last so it covers the game; games without a painter draw
            // only the box.
            drawMessageBox();
        }

        if (event == 4) {
            // A pointer tap on a playable choice dialog maps type 0 to choice 0 and type 1 to
            // choice 1; other types give -1.
            if (pointerInput && choiceMode == 1 && isPlayableChoice(dialogType)) {
                int choice;
                switch (dialogType) {
                    case 0:
                        choice = 0;
                        break;
                    case 1:
                        choice = 1;
                        break;
                    default:
                        choice = -1;
                        break;
                }
                dialogChoice = choice;
            }
            // Games 1, 2, 4 and 5 set touch point -1 when dlgShown and 8 otherwise, with true.
            // Games 6, 7 and 8 always set 8 with false; game 6 also plays effect 8 for key input
            // unless music 12 is playing.
            switch (miniGame) {
                case 1:
                    if (dlgShown) {
                        setTouchPoint(-1, 2, true);
                        break;
                    }
                    setTouchPoint(8, 2, true);
                    break;
                case 2:
                    if (dlgShown) {
                        setTouchPoint(-1, 2, true);
                        break;
                    }
                    setTouchPoint(8, 2, true);
                    break;
                case 4:
                    if (dlgShown) {
                        setTouchPoint(-1, 2, true);
                        break;
                    }
                    setTouchPoint(8, 2, true);
                    break;
                case 5:
                    if (dlgShown) {
                        setTouchPoint(-1, 2, true);
                        break;
                    }
                    setTouchPoint(8, 2, true);
                    break;
                case 6:
                    setTouchPoint(8, 2, false);
                    if (!pointerInput && getCurrentMusic() != 12) {
                        playEffect(8);
                    }
                    break;
                case 7:
                    setTouchPoint(8, 2, false);
                    break;
                case 8:
                    setTouchPoint(8, 2, false);
                    break;
                default:
                    break;
            }
            // Any choice mode other than -1 passes the dialog type to selectChoice after the touch
            // point has been set.
            if (choiceMode != -1) {
                selectChoice(dialogType);
            }
        }

        // 退出小游戏并释放资源
        if (event == 3) {
            // sceneActive is cleared first; each game then frees what its entry built.
            sceneActive = false;
            switch (miniGame) {
                case 1:
                    releaseStage();
                    break;
                case 2:
                    releaseRace();
                    break;
                case 4:
                    releaseText();
                    break;
                case 6:
                    // The wipe game drops both pixel buffers and the cursor Animator, and stops
                    // the effect it may still be playing.
                    dustPixels = null;
                    photoPixels = null;
                    stopEffect();
                    cursorSprite = null;
                    break;
                case 7:
                    releaseCamera();
                    break;
                case 8:
                    releaseTargetGame();
                    break;
                default:
                    break;
            }
            // The selector, dlgShown and the variant are reset after release, so the next entry
            // must set them again before sending event 0.
            miniGame = -1;
            dlgShown = false;
            miniGameVariant = -1;
        }
    }
}
