/*
 * Game canvas controller that keeps all of its state in static fields and moves between screens by
 * target ids. hasEntry searches the rows of tileMap that are in use. tryOpenMenu and startSession
 * both use it to decide whether a screen switch happens now or is scheduled. startSession picks a
 * slot bank and sets choiceIndex before setScreen, because getStartFrame reads choiceIndex.
 * setScreen stores the id in nextState, and closeMenu later passes it to scheduleTarget. Touch
 * coordinates recorded by setTouchPoint control what drawOverlay draws.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {

    public static MoveQueue renderer;
    public static Graphics graphics = null;

    private static boolean cheatsEnabled;
    private static boolean toggled;

    private static int animTick2;

    static boolean pauseHandled;
    private static Animator cursorSprite;

    private static int animFrame;
    private static int loopCounter;

    /**
     * Points at either spriteXs or spriteYs, chosen by the immediate flag in setScreen.
     */
    private static int[] activeLayout;
    private static int[] spriteXs;
    private static int[] spriteYs;

    private static int[][] tileMap;
    private static int[][] cellData;

    private static Sprite[] enemies;
    private static Sprite[] itemSprites;
    private static Sprite[] buildings;
    private static Sprite[] bullets;
    private static Sprite[] actors;

    private static short[][] enemyData;
    private static short[][] collisionMap;
    private static short[][] unitStats;
    private static short[][][] frameData2;

    public static Renderer[] sprites;
    private static Renderer cursorWidget;
    private static Sprite cameraTarget;

    private static byte difficultyByte;
    private static int actionType;
    private static int currentLevel;
    private static int currentScreen2;
    private static int pendingSlot;
    /**
     * Holds entry id 17, 21 or 22 chosen by setScreen until closeMenu consumes it; -1 means
     * nothing is pending.
     */
    private static int nextState;

    private static int cursorIndex;
    private static int loopIndex;
    private static int activeCharacter;
    private static int listCount;
    private static int cheatCol;
    private static int choiceIndex;

    private static int menuPage;
    private static int currentState;
    private static int focusPadding;

    private static int shiftX;
    private static int shiftY;
    static int cameraMode;
    private static int dragMode;
    private static int cameraX2;
    private static int cameraY2;
    static int currentLevel2;
    static int frameCounter;
    static int cameraX5;
    static int scrollY;
    static int anchorX3;
    static int anchorY3;

    private static boolean needsRedraw;
    private static boolean fullRedraw;
    static boolean hasBonus;
    private static boolean busy;
    private static boolean dragging;
    private static boolean cancelled;
    private static boolean autoReturn;
    private static boolean fadingOut;
    private static boolean initialized;

    private static boolean soundOn;



    /**
     * Scans rows 0 through currentLevel inclusive, comparing column 0 with id. tileMap needs at
     * least currentLevel+1 non-empty rows, or indexing throws. A negative currentLevel returns
     * false.
     */
    private static boolean hasEntry(int id) {
        for (int i = 0; i <= currentLevel; i++)
            if (tileMap[i][0] == id)
                return true;
        return false;
    }

    /**
     * Opens screen 11 only if entry 17, 21 or 22 exists, the current id is neither 11 nor 6, and
     * dragMode and cameraY2 are both -1. When busy, it calls resumeAudio and returns without
     * switching.
     */
    private static void tryOpenMenu(boolean noAnim) {
        if ((hasEntry(17) || hasEntry(21) || hasEntry(22))
                && peekCurrentId() != 11
                && peekCurrentId() != 6
                && dragMode == -1
                && cameraY2 == -1) {
            if (busy) {
                resumeAudio();
                return;
            }
            fullRedraw = true;
            // rememberAndStop runs only if pauseHandled is still false, so the stop happens at
            // most once per pause.
            if (!pauseHandled) rememberAndStop();
            setTargetImmediate(11);
        }
    }

    /**
     * Maps the slot to the entry id that hasEntry checks: slots 0 and 7 give 21, slots 2 and 9
     * give 22, and any other slot gives 17. The immediate path sets actionType and fadingOut; the
     * other path schedules target 4.
     */
    private static void setScreen(int screen, boolean immediate) {
        // resetMove is called only on the scheduled path, and only when isFree(currentScreen2)
        // holds.
        if (!immediate && isFree(currentScreen2)) resetMove();
        currentLevel2 = screen;
        if (isTopRowSlot(screen))             nextState = 21;
        else if (isAlternateSlot(screen))     nextState = 22;
        else                                  nextState = 17;
        activeLayout = immediate ? spriteXs : spriteYs;
        if (immediate) {
            actionType = 1;
            fadingOut  = true;
        } else {
            scheduleTarget(4, true);
        }
    }

    private static void startSession(int menuIdx, int slotType) {
        needsRedraw = false;
        fullRedraw  = false;
        pendingSlot = -1;
        choiceIndex = menuIdx;
        animTick2   = 0;
        frameCounter = slotType;

        // Slot types 0 and 1 both turn bonus and cheats on, and 2 turns them off. Any other value
        // keeps the previous flags, although frameCounter still records it.
        switch (slotType) {
            case 0: hasBonus = true;  cheatsEnabled = true;  break;
            case 1: hasBonus = true;  cheatsEnabled = true;  break;
            case 2: hasBonus = false; cheatsEnabled = false; break;
        }

        difficultyByte = 0;
        loopCounter    = 0;
        loopIndex      = 0;

        if (enemyData    != null) clearSpriteFlags();
        if (collisionMap != null) clearTableB();

        initialized = true;

        // clear the seven slot bits that belong to the chosen bank
        int slotMask = 0;
        if (menuIdx == 0)
            for (int i = 0; i < 7; i++) slotMask |= (1 << i);
        else
            for (int i = 7; i < 14; i++) slotMask |= (1 << i);
        
        animFrame &= ~slotMask;
        unitStats  = null;

        // getStartFrame depends on choiceIndex, which was set above. When entry 17 exists the
        // switch is scheduled, otherwise it is immediate.
        if (hasEntry(17)) setScreen(getStartFrame(), false);
        else              setScreen(getStartFrame(), true);
    }

    private static int getBankOffset(int bank) {
        switch (bank) {
            case 0: return 7;
            case 1: return 7;
            default: return -1;
        }
    }

    /**
     * The base values 0 and 7 match toLocalSlot, which puts slots 0-6 in bank 0 and slots 7-13 in
     * bank 1.
     */
    private static int getBankBase(int bank) {
        switch (bank) {
            case 0: return 0;
            case 1: return 7;
            default: return -1;
        }
    }

    /**
     * Base row is 0 for choice 0 and 11 for choice 1. With cheatCol 2 and choice 1, the result is
     * read from frameData2[13][0][0]. If cheatCol is -1 or lower, the defaults 1 or 13 apply, and
     * any other choice gives -1.
     */
    private static int getStartFrame() {
        int base = 0;
        switch (choiceIndex) {
            case 0: base =  0; break;
            case 1: base = 11; break;
        }
        if (cheatCol > -1)
            return frameData2[cheatCol + base][0][0];

        switch (choiceIndex) {
            case 0: return 1;
            case 1: return 13;
            default: return -1;
        }
    }

    /**
     * Example: slot 9 becomes 2. Negative slots pass through unchanged, and slots from 14 up give
     * -1.
     */
    private static int toLocalSlot(int slot) {
        if (slot <= 6)  return slot;
        if (slot <= 13) return slot - 7;
        return -1;
    }

    /**
     * Slots 0 and 7 are local slot 0 in each bank; slots 2 and 9 in the next method are local slot
     * 2.
     */
    private static boolean isTopRowSlot(int slot) {
        return (slot == 0 || slot == 7);
    }

    private static boolean isAlternateSlot(int slot) {
        return (slot == 2 || slot == 9);
    }

    /**
     * Returns true for codes 2, 3, 4, 6, 8, 9, 10 and 13.
     */
    private static boolean isActionCode(int code) {
        switch (code) {
            case 13:
            case  6:
            case  3:
            case  2:
            case  9:
            case 10:
            case  8:
            case  4:
                return true;
        }
        return false;
    }

    private static void updateCursorOffset() {
        // temporarily move the layer back while the state is saved
        if (hasEntry(23)) {
            offsetLayer(cameraMode, -shiftX - cameraX5, -shiftY - scrollY);
            unmarkNeighbors();
            cameraTarget.flags |= 2;
        }
		saveGameSlot();
        saveGame();
        if (hasEntry(23)) {
            offsetLayer(cameraMode,  shiftX + cameraX5,  shiftY + scrollY);
            markNeighborsBusy();
            cameraTarget.flags &= ~2;
        }
    }

    private static boolean setTouchPoint(int x, int y, boolean cancel) {
        boolean changed = false;

        // x and y are swapped when BuildFlags.notDebug is false. The return value is true if any
        // of the three fields changed.
        if (BuildFlags.notDebug) {
            if (menuPage != x)    { menuPage     = x; changed = true; }
            if (currentState != y){ currentState = y; changed = true; }
        } else {
            if (menuPage != y)    { menuPage     = y; changed = true; }
            if (currentState != x){ currentState = x; changed = true; }
        }
        if (cancelled != cancel)  { cancelled    = cancel; changed = true; }

        // autoReturn is false only when both coordinates are -1.
        autoReturn = (menuPage == -1 && currentState == -1) ? false : true;
        return changed;
    }

    private static void drawOverlay() {
        // currentState is read into mp and menuPage into cs. Nothing is drawn unless cancelled is
        // true and sprites has a non-null entry 83.
        int mp = currentState, cs = menuPage;
        boolean canc = cancelled;

        if (canc && sprites != null && sprites[83] != null) {
            sprites[83].setFrameIndex(0);
            int cx = 611, cy = 332, cyBack = 327;
            if (mp != -1) {
                // mp values 0 and 1 count as no selection, so only mp of 2 or more draws the 14/15
                // pair at (29, 332).
                if (mp == 0 || mp == 1) mp = -1;
                if (mp >= 0) {
                    // Padding is set before each draw and reset after it, so other drawing is not
                    // affected.
                    renderer.setPadding(0, 7, 7, 7, 7);
                    renderer.drawItemHeld(graphics, cursorWidget, 14, 15, 29, 332, 0, -6, 0, 0, true);
                    renderer.resetPadding();
                }
            }

            if (cs != -1 && cs >= 0) {
                renderer.setPadding(0, 7, 7, 7, 7);
                // Group A ids (7, 8, 10, 34, 36, 37) use frames 33/32 at y 332. Group B ids (11,
                // 12, 13, 16, 35, 39) use 41/40 at y 327. All other ids use 19/18 at y 332.
                // Example: cameraX2 = 12 gives dobj 40, df 41, dy 327.
                int df = (cameraX2 == 7  || cameraX2 == 8  || cameraX2 == 10 ||
                          cameraX2 == 34 || cameraX2 == 36 || cameraX2 == 37) ? 33
                       : (cameraX2 == 11 || cameraX2 == 12 || cameraX2 == 13 ||
                          cameraX2 == 16 || cameraX2 == 35 || cameraX2 == 39) ? 41
                       : 19;

                int dobj = (cameraX2 == 7  || cameraX2 == 8  || cameraX2 == 10 ||
                             cameraX2 == 34 || cameraX2 == 36 || cameraX2 == 37) ? 32
                          : (cameraX2 == 11 || cameraX2 == 12 || cameraX2 == 13 ||
                             cameraX2 == 16 || cameraX2 == 35 || cameraX2 == 39) ? 40
                          : 18;

                int dy = (cameraX2 == 11 || cameraX2 == 12 || cameraX2 == 13 ||
                          cameraX2 == 16 || cameraX2 == 35 || cameraX2 == 39) ? cyBack : cy;

                // cs 5 and cs 10 use fixed pairs at cy and ignore the cameraX2 groups.
                if (cs == 5) {
                    renderer.drawItemHeld(graphics, cursorWidget, 28, 29, cx, cy, 0, -7, 0, 0, true);
                } else if (cs == 10) {
                    renderer.drawItemHeld(graphics, cursorWidget, 30, 31, cx, cy, 0, -7, 0, 0, true);
                } else {
                    renderer.drawItemHeld(graphics, cursorWidget, dobj, df, cx, dy, 0, -7, 0, 0, true);
                }
                renderer.resetPadding();
            }
        }
    }

    private static void closeMenu() {
        // nextState must be handed to scheduleTarget before it is cleared to -1.
        scheduleTarget(nextState, false);
        dragging    = false;
        nextState   = -1;
        fadingOut   = false;
    }

    /**
     * True only when dragging and soundOn are both set.
     */
    private static boolean isReady() {
        return dragging && soundOn;
    }
}
