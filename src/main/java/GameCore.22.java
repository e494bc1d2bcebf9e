/*
 * Drives a Java ME game canvas whose state lives entirely in static fields, so every helper here
 * reads and writes the same shared data rather than per-instance state. The code covers several
 * areas: layout of a row of slots, a timed press-the-right-key challenge, open/build animations
 * for level objects and the dependencies between them, camera movement of the player sprite, a
 * per-row score table with an optional fixed-point multiplier, applying level script pairs to the
 * variable table, and an event handler for on/off option menus. Per-cell data (attributeFlags,
 * slotLinks, activeLayout, scriptDepth) is always addressed through activeCell. Order matters in a
 * few places: the challenge needs resetTimer before setState, because setState animates
 * bannerSprite, and building animations need loadObjectSprites first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {
    private static int layoutLeft;
    private static int layoutTop;
    private static int layoutRight;
    private static int layoutBottom;
    private static int layoutWidth;
    private static int layoutHeight;
    private static boolean paused;
    private static boolean gameStarted;
    private static int[][] tileGrid;
    private static int currentLevel;
    private static int scoreRow;
    static int frameCounter;
    static boolean hintsOn;
    private static boolean inputLocked;
    private static boolean touchActive;
    private static boolean keyRepeat;
    private static int[] keyStates;
    private static int[] optionsMenu;
    private static int menuItem;
    private static boolean redrawAll;
    private static boolean redrawHud;
    private static boolean redrawMenu;
    private static boolean redrawBackground;
    private static short[] angleTable;
    private static boolean dataLoaded;
    private static short[] cosTable;
    private static int[] optionsItems;
    private static int[] menuItemX;
    private static int[] menuItemY;
    private static int[] menuEntries;
    private static int menuSelection;
    private static int menuScreen;
    private static int optionId;
    private static int menuScroll;
    private static int menuOffset;
    private static boolean musicOn;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static int spawnX;
    private static int spawnY;
    private static int spawnDirection;
    private static Sprite[] backgroundSprites;
    private static int backgroundCount;
    private static int[] variables;
    private static int mapWidth;
    private static int mapHeight;
    private static Sprite[] decorSprites;
    private static int decorCount;
    private static int layerTime;
    private static Sprite[] enemySprites;
    private static int enemyCount;
    private static Sprite[] itemSprites;
    private static int itemCount;
    private static Sprite[] objects;
    private static int objectCount;
    static int originX;
    static int originY;
    private static int[][] collisionMap;
    private static int[][] heightMap;
    private static byte[] tileFlags;
    private static short[][] tileScripts;
    static int[] palette;
    private static String levelName;
    private static byte[] dirtyFlags;
    private static Animator cursorAnimator;
    private static String statusText;
    private static int[] attributeFlags;
    private static int[][] activeLayout;
    private static int[][] slotLinks;
    private static int[] scriptDepth;
    private static int activeCell;
    private static boolean[] boolArray;
    private static boolean[] itemEnabled;
    private static int timerPhase;
    private static int progress;
    private static int progressMax;
    private static int progressMin;
    private static int expectedAction;
    private static boolean conditionFlag;
    private static Animator bannerSprite;
    private static int textStartX;
    private static int textStartY;
    private static int textEndX;
    private static int textEndY;
    private static int textOffsetX;
    private static int textOffsetY;
    private static int successCount;
    private static int fadeId;
    private static boolean cutsceneActive;
    private static int pointerX;
    private static int pointerY;
    private static int openAnim;
    private static int activeAnim;
    private static int doneAnim;
    private static int loopAnim;
    private static Sprite[] objectSprites;
    private static boolean objectsForced;
    private static Sprite playerSprite;
    private static Animator hintAnimator;
    private static Animator arrowAnimator;
    private static int cameraCurX;
    private static int cameraCurY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int selectedObject;
    private static int[][] levelTargets;
    private static int[][][] animFrames;
    private static short[][][] levelScripts;
    private static Animator iconAnimator;
    private static Animator alertSprite;
    private static Animator listPanel;
    private static Animator backButton;
    private static Animator confirmButton;
    public static int keyCode;
    public static AnimationSet[] animationSets;
    public static boolean needsRepaint;
    public static Graphics graphics = null;
    static boolean forceDraw;
    static int screenWidth = 640;
    static int screenHeight = 360;
    static int frameDelta;
    /**
     * One unit in 8-bit fixed point (1 << 8); tileSize >> 1 (128) is used below as the half unit
     * that rounds a fixed-point value to the nearest whole pixel before shifting right by 8.
     */
    static final int tileSize = 256;
    private static String hintText;

    /**
     * Does nothing when hasActiveSlot is false, so callers may set flags without first checking
     * that a cell is active; clearAttributeFlag and testFlag follow the same rule, and testFlag
     * returns false in that case.
     */
    private static void setAttributeFlag(int flag) {
        if (hasActiveSlot()) {
            attributeFlags[activeCell] |= flag;
        }
    }

    private static void clearAttributeFlag(int flag) {
        if (hasActiveSlot()) {
            attributeFlags[activeCell] &= ~flag;
        }
    }

    private static boolean testFlag(int flags) {
        if (!hasActiveSlot()) return false;
        return (attributeFlags[activeCell] & flags) != 0;
    }

    /**
     * Unlike the flag helpers, these slot accessors do not call hasActiveSlot, so activeCell and
     * its scriptDepth entry must already index valid rows before any of them is called.
     */
    private static void setSlotB(int val) {
        slotLinks[activeCell][scriptDepth[activeCell]] = val;
    }

    private static int getSlotB() {
        return slotLinks[activeCell][scriptDepth[activeCell]];
    }

    private static void setSlotA(int val) {
        activeLayout[activeCell][scriptDepth[activeCell]] = val;
    }

    private static int getSlotA() {
        return activeLayout[activeCell][scriptDepth[activeCell]];
    }

    /**
     * Types 1, 6, 9 and 12 are the ones rejected; all other values, including unknown ones, count
     * as passable.
     */
    private static boolean isPassable(int i) {
        switch (i) {
            case 1:
            case 6:
            case 9:
            case 12:
                return false;
            default:
                return true;
        }
    }

    /**
     * Types 0–4 form a group four slots wide and types 5–13 form three groups two slots wide; any
     * other type gives width 0.
     */
    private static int getSlotWidth(int slotType) {
        switch (slotType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return 4;
            case 5:
            case 6:
            case 7:
                return 2;
            case 8:
            case 9:
            case 10:
                return 2;
            case 11:
            case 12:
            case 13:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Types 0 and 2 sit at a fixed x of 590; the other listed types are centred on one 45 px slot,
     * e.g. (640 − 45) >> 1 = 297 on the default screen; types 1, 6, 9, 12 and unknown types fall
     * to 0.
     */
    private static int getColumnX(int slotType) {
        switch (slotType) {
            case 0:
            case 2:
                return 590;
            case 3:
            case 4:
                return (screenWidth - 45) >> 1;
            case 5:
            case 7:
            case 8:
            case 10:
            case 11:
            case 13:
                return (screenWidth - 45) >> 1;
            default:
                return 0;
        }
    }

    /**
     * Width 4 gives 180 + 39 = 219 px, halved to 109, so the row starts at 320 − 109 = 211; width
     * 2 gives (90 + 13) >> 1 = 51, so it starts at 269.
     */
    private static int getCenteredX(int slotWidth) {
        // slots are 45 px wide with 13 px gaps, centred on the screen
        return (screenWidth >> 1) - (((45 * slotWidth) + (13 * (slotWidth - 1))) >> 1);
    }

    /**
     * Types 0 and 2 sit ten pixels lower than the rest of the known types; unknown types return 0.
     */
    private static int getRowY(int slotType) {
        switch (slotType) {
            case 0:
            case 2:
                return 293;
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                return 283;
            default:
                return 0;
        }
    }

    /**
     * Each two-wide group reads its own pair of itemEnabled entries: idx 0–1 maps to entries 0–1
     * for types 5–7, 2–3 for types 8–10 and 4–5 for types 11–13. The four-wide group checks
     * boolArray instead, and also disables slot 0 when isTopRowSlot holds for the current level.
     * Unknown types are always enabled.
     */
    private static boolean isEnabled(int slotType, int idx) {
        switch (slotType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                if (!boolArray[idx]) return false;
                if (idx == 0 && isTopRowSlot(currentLevel)) return false;
                break;
            case 5:
            case 6:
            case 7:
                return itemEnabled[idx];
            case 8:
            case 9:
            case 10:
                return itemEnabled[idx + 2];
            case 11:
            case 12:
            case 13:
                return itemEnabled[idx + 4];
            default:
                break;
        }
        return true;
    }

    /**
     * Phase −1 means idle. A new banner is created from animationSets[9] on every call, so the
     * animation sets must be loaded before any challenge starts.
     */
    private static void resetTimer() {
        timerPhase = -1;
        progress = 0;
        progressMax = 0;
        expectedAction = -1;
        conditionFlag = false;
        bannerSprite = new Animator(animationSets[9], 0, 0);
    }

    /**
     * The window opens with progress = duration + bonus ms, and only the final bonus ms count as
     * on time. For example, duration 1500 and bonus 300 start at 1800, and a correct press scores
     * only once progress has fallen to 300 or below. expectedAction comes from getTimerDuration,
     * which gives 11 for slots 0–4 and −1 for unknown slots.
     */
    private static void startTimer(int targetSlot, int duration, int bonus) {
        resetTimer();
        expectedAction = getTimerDuration(targetSlot);
        progressMax = duration + bonus;
        progressMin = bonus;
        setState(0, progressMax);
    }

    /**
     * Stays true during a cutscene even after the countdown reaches zero.
     */
    private static boolean isTimerRunning() {
        if (progress <= 0 && !cutsceneActive) {
            return false;
        }
        return true;
    }

    /**
     * The 100 ms clamp writes the shared frameDelta field, so code that runs later in the same
     * frame also sees the clamped value.
     */
    private static void updateTimer() {
        if (frameDelta > 100) {
            frameDelta = 100;
        }
        // In phase 0, running out of time before any press counts as a failure and moves to the
        // two-second result phase.
        progress -= frameDelta;
        switch (timerPhase) {
            case 0: {
                if (progress <= 0) {
                    conditionFlag = false;
                    setState(1, 2000);
                    return;
                }
                // Raw codes 1–5 are translated to action codes, and any other code passes through
                // unchanged. Since expectedAction is 11, either raw 5 or code 11 can match.
                int action = pollAction();
                int mapped;
                // translate raw input codes into action codes
                switch (action) {
                    case 1:
                        mapped = 8;
                        break;
                    case 2:
                        mapped = 14;
                        break;
                    case 3:
                        mapped = 10;
                        break;
                    case 4:
                        mapped = 12;
                        break;
                    case 5:
                        mapped = 11;
                        break;
                    default:
                        mapped = action;
                        break;
                }
                // −1, 18 and 19 are ignored, so the window stays open. Any other press ends the
                // window at once, and a wrong key or an early press counts as a failure.
                if (mapped != -1 && mapped != 18 && mapped != 19) {
                    // The early return above leaves progress positive at this point, so the
                    // absolute value reduces to progress ≤ progressMin.
                    if (mapped == expectedAction && (progress < 0 ? -progress : progress) <= progressMin) {
                        conditionFlag = true;
                        playSound(1);
                    } else {
                        conditionFlag = false;
                        playSound(0);
                    }
                    setState(1, 2000);
                    return;
                }
                break;
            }
            // After the 2000 ms result phase, a cutscene counts the success or ends the cutscene
            // on a failure. The timer then returns to idle and drops the banner, so the next round
            // must go through startTimer or resetTimer again.
            case 1:
                bannerSprite.update(frameDelta);
                if (progress <= 0) {
                    if (cutsceneActive) {
                        if (conditionFlag) {
                            successCount++;
                        } else {
                            endTimer();
                        }
                    }
                    timerPhase = -1;
                    expectedAction = -1;
                    progressMax = 0;
                    progress = 0;
                    bannerSprite = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Entering phase 1 vibrates and shows banner animation 17 on success or 18 on failure.
     * bannerSprite must be non-null here, which resetTimer guarantees.
     */
    private static void setState(int phase, int time) {
        timerPhase = phase;
        progress = time;
        if (timerPhase == 1) {
            vibrate(200);
            if (conditionFlag) {
                bannerSprite.setAnimation(17, -1);
                return;
            }
            bannerSprite.setAnimation(18, -1);
        }
    }

    /**
     * Input 5 picks a random slot and switches on it again; if the draw is 5 once more the loop
     * repeats, and any value 0–4 ends it with 11.
     */
    private static int getTimerDuration(int i) {
        while (true) {
            switch (i) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    return 11;
                case 5:
                    i = randomInRange(0, 5);
                    break;
                default:
                    return -1;
            }
        }
    }

    private static void setTextStart(int x, int y) {
        textStartX = x;
        textStartY = y;
    }

    private static void setTextEnd(int x, int y) {
        textEndX = x;
        textEndY = y;
    }

    private static void setTextOffset(int x, int y) {
        textOffsetX = x;
        textOffsetY = y;
    }

    /**
     * Ends the cutscene and clears bit 1 << 22 of the active cell, so isTimerRunning then depends
     * only on the countdown.
     */
    private static void endTimer() {
        fadeId = 0;
        cutsceneActive = false;
        clearAttributeFlag(4194304);
    }

    /**
     * Building objects (props[2] == 1) get sprite flag bit 2 set and are put back to state 0,
     * which plays no animation. Their sprite must be non-null, because flags and animator are read
     * without a check.
     */
    private static void forceObjectsOpen() {
        objectsForced = true;
        for (int i = 0; i < objectCount; i++) {
            if (objects[i].props[2] == 1) {
                objectSprites[i].flags |= 2;
                setBuildingState(i, 0);
            }
        }
        clearAttributeFlag(32768);
        invalidateView();
    }

    /**
     * Building objects go to state 0 with no animation, while other objects go through
     * setObjectState(0) and so replay animation 0. Both this method and forceObjectsOpen clear bit
     * 1 << 15 of the active cell and invalidate the view.
     */
    private static void resetObjects() {
        objectsForced = false;
        for (int i = 0; i < objectCount; i++) {
            if (objects[i].props[2] == 1) {
                setBuildingState(i, 0);
            } else {
                setObjectState(i, 0);
            }
        }
        clearAttributeFlag(32768);
        invalidateView();
    }

    /**
     * An entry stays null when props[4] is not positive or the lookup fails. playObjectAnimation
     * and unlockObject skip null entries, but setBuildingState and forceObjectsOpen do not.
     */
    private static void loadObjectSprites() {
        objectSprites = new Sprite[objectCount];
        for (int i = 0; i < objectCount; i++) {
            Sprite sprite;
            if (objects[i].props[4] > 0 && (sprite = Sprite.forId(objects[i].props[4])) != null) {
                objectSprites[i] = sprite;
            }
        }
    }

    private static boolean isPointerOnObject(int index) {
        boolean hit = false;
        // Position, props[0] (width) and props[1] (height) are compared in the same 8-bit
        // fixed-point units as the pointer.
        if (pointInRect(pointerX, pointerY, objects[index].getX(), objects[index].getY(), objects[index].props[0], objects[index].props[1])) {
            hit = true;
        }
        return hit;
    }

    private static boolean isPointerNearObject(int index) {
        boolean hit = false;
        // the object's rectangle grown by 30 px (fixed point) on each axis
        if (pointInRect(pointerX, pointerY, objects[index].getX() - 7680, objects[index].getY() - 7680, objects[index].props[0] + 15360, objects[index].props[1] + 15360)) {
            hit = true;
        }
        return hit;
    }

    /**
     * props[5] is zeroed on every state change. States 2–9 map to building animations 0–7, while
     * states 0, 1 and any other value only store the state.
     */
    private static void setBuildingState(int index, int state) {
        objects[index].props[3] = state;
        objects[index].props[5] = 0;
        int anim = -1;
        switch (state) {
            case 2:
                anim = 2;
                break;
            case 3:
                anim = 7;
                break;
            case 4:
                anim = 6;
                break;
            case 5:
                anim = 0;
                break;
            case 6:
                anim = 1;
                break;
            case 7:
                anim = 3;
                break;
            case 8:
                anim = 4;
                break;
            case 9:
                anim = 5;
                break;
            default:
                break;
        }
        // animations 8 and up are the mirrored set
        boolean mirrored = objectSprites[index].animator.currentAnim >= 8;
        if (anim > -1) {
            if (mirrored) {
                anim += 8;
            }
            playObjectAnimation(index, anim);
        }
    }

    /**
     * Switches to Animator.RESET for one loop before the requested animation. loopAnim plays three
     * times and every other animation plays once; a null sprite is skipped silently.
     */
    private static void playObjectAnimation(int index, int anim) {
        Sprite sprite;
        if ((sprite = objectSprites[index]) != null) {
            Animator animator = sprite.animator;
            int loops = anim == loopAnim ? 3 : 1;
            animator.setAnimation(Animator.RESET, 1);
            animator.setAnimation(anim, loops);
        }
    }

    /**
     * Plain objects use fixed animation 0 for state 0 and the configurable openAnim, activeAnim
     * and doneAnim for states 1–3; other states store the value without animating.
     */
    private static void setObjectState(int index, int state) {
        objects[index].props[3] = state;
        int anim = -1;
        switch (state) {
            case 0:
                anim = 0;
                break;
            case 1:
                anim = openAnim;
                break;
            case 2:
                anim = activeAnim;
                break;
            case 3:
                anim = doneAnim;
                break;
            default:
                break;
        }
        if (anim > -1) {
            playObjectAnimation(index, anim);
        }
    }

    /**
     * Only plain objects (props[2] == 0) still in state 0 are checked. Each is unlocked once every
     * listed prerequisite is in state 3. The cost is three scans of the whole object list per
     * object, so it grows with the square of objectCount.
     */
    private static void updateObjectDependencies() {
        for (int i = 0; i < objectCount; i++) {
            if (objects[i].props[3] == 0 && objects[i].props[2] == 0) {
                boolean ready = true;
                // props[6..8] hold the ids of objects that must be finished first
                for (int dep = 0; dep < 3; dep++) {
                    int requiredId = objects[i].props[dep + 6];
                    int requiredState = -1;
                    if (requiredId > -1) {
                        for (int other = 0; other < objectCount; other++) {
                            if (objects[other].id == requiredId) {
                                requiredState = objects[other].props[3];
                            }
                        }
                    }
                    // A prerequisite id of −1 means "none". An id that matches no object leaves
                    // requiredState at −1 and blocks the object for good, and if ids repeat, the
                    // last match wins.
                    if (requiredId != -1 && requiredState != 3) {
                        ready = false;
                    }
                }
                if (ready) {
                    unlockObject(i);
                }
            }
        }
    }

    /**
     * Clears sprite flag bit 2, the bit that forceObjectsOpen sets. A plain object then moves to
     * state 1 (openAnim), and a building moves to state 2, animation 2 or 10 when mirrored. Other
     * object kinds are left unchanged.
     */
    private static void unlockObject(int index) {
        if (objects[index].props[2] == 0) {
            Sprite sprite;
            if ((sprite = objectSprites[index]) != null) {
                sprite.flags &= ~2;
            }
            setObjectState(index, 1);
            return;
        }
        if (objects[index].props[2] == 1) {
            Sprite sprite;
            if ((sprite = objectSprites[index]) != null) {
                sprite.flags &= ~2;
            }
            setBuildingState(index, 2);
        }
    }

    /**
     * Results run from 2 to 13, with even values for no bonus and odd values for bonus. For
     * example, 50 falls in the ≥ 45 band, giving 6, and the bonus makes it 7.
     */
    private static int gradeIndex(int experience, boolean bonus) {
        int column;
        if (experience >= 75) column = 2;
        else if (experience >= 60) column = 4;
        else if (experience >= 45) column = 6;
        else if (experience >= 30) column = 8;
        else if (experience >= 15) column = 10;
        else column = 12;
        if (bonus) column += 1;
        return column;
    }

    /**
     * Screen 31 pins the sprite at pixel (93, 421); 23808 is 93 << 8. Otherwise the camera moves
     * toward its target by up to step px on each axis independently, so one axis can arrive before
     * the other. The result is written back in fixed point relative to originX and originY.
     */
    private static void movePlayer() {
        if (playerSprite != null && playerSprite.animator != null) {
            if (getCurrentScreen() == 31) {
                playerSprite.posX = 23808 + originX;
                playerSprite.posY = (421 << 8) + originY;
                return;
            }
            if (cameraCurX == cameraTargetX && cameraCurY == cameraTargetY) {
                clearAttributeFlag(524288);
            } else {
                // 300 px per second, rounded from fixed point
                int step = scaleByDelta(300 << 8, frameDelta) + (tileSize >> 1) >> 8;
                if (cameraCurX < cameraTargetX) {
                    cameraCurX = cameraCurX + step < cameraTargetX ? cameraCurX + step : cameraTargetX;
                } else if (cameraCurX > cameraTargetX) {
                    cameraCurX = cameraCurX - step > cameraTargetX ? cameraCurX - step : cameraTargetX;
                }
                if (cameraCurY < cameraTargetY) {
                    cameraCurY = cameraCurY + step < cameraTargetY ? cameraCurY + step : cameraTargetY;
                } else if (cameraCurY > cameraTargetY) {
                    cameraCurY = cameraCurY - step > cameraTargetY ? cameraCurY - step : cameraTargetY;
                }
                playerSprite.posX = (cameraCurX << 8) + originX;
                playerSprite.posY = (cameraCurY << 8) + originY;
                // On arrival, bit 1 << 19 is cleared. Sprite flag bit 2 is set unless the arrival
                // point is (93, 421).
                if (cameraCurX == cameraTargetX && cameraCurY == cameraTargetY) {
                    clearAttributeFlag(524288);
                    if (cameraCurX != 93 || cameraCurY != 421) {
                        playerSprite.flags |= 2;
                        return;
                    }
                }
            }
        }
    }

    private static boolean hasSelectedObject() {
        // −1 means nothing is selected.
        if (selectedObject > -1) {
            return true;
        }
        return false;
    }

    /**
     * Every row restarts at 500 + 500 + 1000 = 2000 across its first three columns; any further
     * columns keep their values.
     */
    private static void resetLevelTargets() {
        for (int row = 0; row < levelTargets.length; row++) {
            for (int col = 0; col < levelTargets[row].length; col++) {
                switch (col) {
                    case 0:
                        levelTargets[row][col] = 500;
                        break;
                    case 1:
                        levelTargets[row][col] = 500;
                        break;
                    case 2:
                        levelTargets[row][col] = 1000;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static void clearAnimFrames() {
        for (int i = 0; i < animFrames.length; i++) {
            for (int j = 0; j < animFrames[i].length; j++) {
                for (int k = 0; k < animFrames[i][j].length; k++) {
                    animFrames[i][j][k] = 0;
                }
            }
        }
    }

    /**
     * Changes the row chosen by scoreRow and floors the result at 0; there is no upper cap.
     */
    static void addScore(int column, int delta) {
        levelTargets[scoreRow][column] += delta;
        if (levelTargets[scoreRow][column] < 0) {
            levelTargets[scoreRow][column] = 0;
        }
    }

    /**
     * frameCounter is passed as the factor selector, so only values 0–2 give a real multiplier.
     */
    private static int getTotalScore(int row, boolean withBonus) {
        return getScoreWithBonus(row, frameCounter, withBonus);
    }

    /**
     * Sums the first three columns. With the bonus on, the sum becomes 8-bit fixed point, is
     * multiplied by the Offsets factor for kind 0–2, and is rounded back with +128 >> 8. Any other
     * kind uses factor 0, so the bonus result is then 0.
     */
    private static int getScoreWithBonus(int row, int kind, boolean withBonus) {
        int total = 0;
        for (int i = 0; i < 3; i++) {
            total += levelTargets[row][i];
        }
        if (withBonus) {
            int scaled = total << 8;
            int factor;
            switch (kind) {
                case 0:
                    factor = Offsets.baseA;
                    break;
                case 1:
                    factor = Offsets.baseB;
                    break;
                case 2:
                    factor = Offsets.baseC;
                    break;
                default:
                    factor = 0;
                    break;
            }
            total = fixedMultiply(scaled, factor) + (tileSize >> 1) >> 8;
        }
        return total;
    }

    // the bonus is always applied to every row
    private static int getTotalBonus(boolean withBonus) {
        // Rows 0–3 are fixed, so levelTargets must have at least four rows.
        int kindValue = frameCounter;
        int sum = 0;
        for (int row = 0; row < 4; row++) {
            sum += getScoreWithBonus(row, kindValue, true);
        }
        return sum;
    }

    private static void loadLevelScripts() {
        // Only the first two sub-arrays of each entry are carried over, and they are shared by
        // reference rather than copied. An entry that had more than two keeps its length, but the
        // extra slots stay null.
        short[][][] source = (short[][][]) loadResource(9);
        levelScripts = new short[source.length][][];
        for (int i = 0; i < levelScripts.length; i++) {
            levelScripts[i] = new short[source[i].length][];
            levelScripts[i][0] = source[i][0];
            if (levelScripts[i].length > 1) {
                levelScripts[i][1] = source[i][1];
            }
        }
    }

    /**
     * Mode 1 starts at entry 11 and every other mode at 0. Entries start through start + last are
     * applied inclusively, so mode 1 with last 2 applies entries 11, 12 and 13, and last 0 applies
     * one entry.
     */
    private static void applyLevelScripts(int mode, int last) {
        int start = 0;
        switch (mode) {
            case 0:
                start = 0;
                break;
            case 1:
                start = 11;
                break;
            default:
                break;
        }
        for (int i = start; i <= last + start; i++) {
            // pairs of (variable, value)
            short[] values = levelScripts[i][0];
            // Each array holds (variable, value) pairs, so an odd length would read past its end.
            for (int j = 0; j < values.length; j += 2) {
                int index = variableIndex(values[j]);
                variables[index] = values[j + 1];
            }
            if (levelScripts[i].length > 1) {
                short[] extra = levelScripts[i][1];
                for (int j = 0; j < extra.length; j += 2) {
                    applyScriptValue(extra[j], extra[j + 1]);
                }
            }
        }
        // Every dirty flag is set after the pass, so everything is refreshed whichever variables
        // changed.
        for (int i = 0; i < dirtyFlags.length; i++) {
            dirtyFlags[i] = 1;
        }
    }

    private static void handleOptionsMenu(int event) {
        // Opening the menu preselects entry 0 when the option is on and entry 1 when it is off,
        // for sound, music, vibration or hints as chosen by optionId.
        if (event == 0) {
            buildMenu(-1, optionsItems, 4);
            if (optionId == 1) {
                menuSelection = soundOn ? 0 : 1;
            }
            if (optionId == 2) {
                menuSelection = musicOn ? 0 : 1;
            }
            if (optionId == 3) {
                menuSelection = vibrationOn ? 0 : 1;
            }
            if (optionId == 5) {
                menuSelection = hintsOn ? 0 : 1;
            }
            menuScroll = 1;
            menuOffset = 0;
            needsRepaint = true;
        }
        if (event == 1) {
            // Actions 18, 5 and 11 confirm the highlighted entry, and 19 goes back to screen 2,
            // item 8, with sound 15. Any other action changes nothing, but showMenu is still
            // called below.
            setInputEnabled(false);
            int action;
            if ((action = pollAction()) != 18 && action != 5 && action != 11) {
                if (action == 19) {
                    playSound(15);
                    menuScreen = 2;
                    menuItem = 8;
                }
            } else {
                // entry 36 switches the option on, entry 37 switches it off
                if ((menuEntries[menuSelection] & 0xfffffff) == 36) {
                    switch (optionId) {
                        case 1:
                            // The flag is set before the sound plays so that the confirmation can
                            // be heard. When music is turned off, stopMusic runs before the flag
                            // is cleared. Each change is saved at once through saveSettings.
                            soundOn = true;
                            saveSettings();
                            playSound(15);
                            break;
                        case 2:
                            musicOn = true;
                            saveSettings();
                            playMusic(0, false);
                            break;
                        case 3:
                            vibrationOn = true;
                            saveSettings();
                            playSound(15);
                            vibrate(300);
                            break;
                        default:
                            break;
                    }
                } else if ((menuEntries[menuSelection] & 0xfffffff) == 37) {
                    switch (optionId) {
                        case 1:
                            soundOn = false;
                            saveSettings();
                            break;
                        case 2:
                            stopMusic(0);
                            musicOn = false;
                            saveSettings();
                            break;
                        case 3:
                            vibrationOn = false;
                            saveSettings();
                            break;
                        default:
                            break;
                    }
                }
                // Both confirm branches leave the menu for screen 2, item 8.
                menuScreen = 2;
                menuItem = 8;
            }
            showMenu(menuScreen, menuItem, optionsMenu);
        }
        // Drawing happens only when a repaint is pending or forced. Options other than 1–3 get
        // title −1.
        if (event == 2 && (needsRepaint || forceDraw)) {
            int title = -1;
            switch (optionId) {
                case 1:
                    title = 31;
                    break;
                case 2:
                    title = 32;
                    break;
                case 3:
                    title = 80;
                    break;
                default:
                    break;
            }
            drawHeader(title, 180, getCurrentScreen() != 6);
            drawPanel(graphics, 0, 0, screenWidth, screenHeight, true, screenHeight);
        }
        // Event 4 opens screen 0 and requests a repaint.
        if (event == 4) {
            openScreen(0, 2, true);
            needsRepaint = true;
        }
    }
}
