/*
 * A full-screen Canvas that runs the game's screens through static update methods, each called
 * with a mode code for setup, per-frame update, drawing, leaving and touch restore. All state
 * lives in static fields shared across screens, so values one screen leaves behind (for example
 * lastDelay or pendingSlot) change what the next screen does. The title screen steps through timed
 * phases driven by frameDelta and, on confirming, writes the pending choice into the slot arrays.
 * The item menu maps selected keys to item actions and then passes actionType and nextState to
 * startAction on every update.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {

    private static int scrollOffset;
    private static int scrollLimit;
    private static int paletteIndex;
    private static int queueLength;
    private static int refreshCount;
    private static int[][] layoutTable;
    private static int viewX;
    private static int viewY;
    static int stringCount;
    private static boolean needsRedraw3;
    private static boolean confirmed2;
    private static boolean dirty2;
    private static boolean cancelled;
    private static int[] keyStates;
    private static int nextState;
    private static boolean busy;
    private static int animFrame;
    private static int[] heldKeys;
    private static int[] itemFlags;
    private static int menuIndex2;
    private static int actionType;
    private static int cursorX2;
    private static int actionCooldown;
    private static boolean gameOver;
    private static int cursorX3;
    private static int bonusMode;
    private static int targetIndex;
    private static short[][] frameData;
    private static Sprite[] bullets;
    private static Sprite[] buildings;
    private static Sprite[] overlays;
    private static String message;
    private static byte difficultyByte;
    static boolean blockInput;
    private static short[] hintGlyphs;
    private static int choiceIndex5;
    private static int[] cursorX5;
    private static int[] cursorY4;
    private static int activeCell;
    private static int pendingSlot;
    private static int hoverSlot;
    private static int focusSlot;
    private static int lastSlot;
    private static boolean inputLatched;
    private static boolean flagA;
    private static boolean buttonHeld;
    private static Animator cameraBounds;
    private static int[][][] animFrames;
    private static int phase4;
    private static int phaseTimer3;
    /**
     * Read only at title setup to pick a score adjustment, then set to -1 so that adjustment
     * applies once until something sets it again.
     */
    private static int lastDelay;
    private static int layoutIndex;
    private static boolean confirmed;
    private static Animator cursorSprite2;
    private static boolean fullRedraw;
    public static Renderer[] sprites;
    private static Renderer cursorWidget;
    public static boolean needsRedraw;
    public static Graphics graphics = null;
    static boolean forceDraw;
    /**
     * Default size; the title text is centred at x 320, which is half of this width.
     */
    static int screenWidth = 640;
    static int screenHeight = 360;
    /**
     * Per-frame time step; the title countdown subtracts it from phaseTimer3, so with frameDelta
     * 50 the 2500 countdown lasts 50 updates.
     */
    static int frameDelta;
    private static InputStream resourceStream;
    private static String statusText;
    static int[][] effectParams;

    /* ─────────────────────────────────────────────────────────────
       updateStage — title screen
         mode 0: set up the fill and start the first phase
         mode 1: advance phases 0..3
         mode 2: draw
         mode 3: leave
         mode 4: restore touch state
       ───────────────────────────────────────────────────────────── */
    private static void updateStage(int mode) {
        if (mode == 0) {
            // A value of 0 or 2 calls addScore(2, -200), 1 calls addScore(0, -200), and any other
            // value, including -1, adds nothing.
            switch (lastDelay) {
                case 0:
                case 2:
                    addScore(2, -200);
                    break;
                case 1:
                    addScore(0, -200);
                    break;
            }
            lastDelay = -1;

            resetPhase();
            // The first startFill is applied at once by updateFill, so the fill begins from that
            // state before the 2000 ms fill is started.
            startFill(0, 0, 0);
            updateFill();
            startFill(0, 0x80111111, 2000);            // fill towards this colour over 2 s
            startSlot1(0, 2000);
            phase4 = 0;
            playCue(9, false);
        }
        if (mode == 1) {
            switch (phase4) {
                default:
                    break;
                case 0:
                    moveCursor();
                    // Phase 0 keeps moving the cursor until flag 0 clears, then arms a 2500 ms
                    // countdown for phase 1.
                    if (!isFlagSet(0)) {
                        ++phase4;
                        phaseTimer3 = 2500;
                    }
                    break;
                case 1:
                    // The countdown can go below zero by up to one frameDelta; the draw code only
                    // compares it against 1500.
                    if ((phaseTimer3 -= frameDelta) <= 0) {
                        ++phase4;
                        showTitleMessage(91, 1, false, true);
                        setTargetImmediate(6);
                    }
                    break;
                case 2:
                    // Phase 2 lasts a single update, scheduling the target and moving straight on
                    // to phase 3.
                    ++phase4;
                    scheduleTarget(1, 4, -1, 500);
                    break;
                case 3:
                    moveCursor();
                    if (!isFlagSet(1)) {
                        // Choice 0 queues screen 7 and ends the game without storing any pending
                        // slot data.
                        if (choiceIndex5 == 0) {
                            queueScreen(7, true);
                            targetIndex = -1;
                            gameOver = true;
                            break;
                        }
                        cancelled = false;
                        // store the pending choice in the next slot
                        if (hoverSlot > -1) {
                            inputLatched = true;
                            // Slots after focusSlot are cleared first; the first store goes to
                            // cell 0, and later stores overwrite the cell at focusSlot.
                            clearSlots(focusSlot + 1);
                            if (activeCell == -1) {
                                activeCell = 0;
                            } else {
                                activeCell = focusSlot;
                            }
                            cursorX5[activeCell] = hoverSlot;
                            cursorY4[activeCell] = lastSlot;
                            // All three pending values go back to -1 so the same choice is not
                            // stored again on a later confirm.
                            hoverSlot = -1;
                            focusSlot = -1;
                            lastSlot = -1;
                        }
                        queueScreen(17, true);
                        busy = true;
                        animFrame = 0;
                    }
                    break;
            }
            // Set on every update whatever the phase, so the title screen redraws each frame.
            needsRedraw = true;
        }
        if (mode == 2) {
            boolean bl;
            bl = false;
            // The text shows in phase 1 only once the countdown is at or below 1500, and always in
            // phase 2.
            switch (phase4) {
                default:
                    break;
                case 1:
                    if (phaseTimer3 <= 1500) {
                        bl = true;
                    }
                    break;
                case 2:
                    bl = true;
            }
            refreshView();
            if (bl) { // text fades in over the last 1.5 s of the countdown
                String rst = getString(1418);
                sprites[84].setStyle(0);
                short[] loadedSprite = GameCore.loadSprite(rst, 84, 0, GameCore.screenWidth - 6);
                // The first argument counts fade time already elapsed: with the timer at 1500 it
                // is 0, at 750 it is 750 of 1500, and 255 is passed as the third argument.
                int n = GameCore.fixedBlend(1500 - GameCore.phaseTimer3, 1500, 255);
                Graphics graphics = GameCore.graphics;
                int b = -1;
                int n2 = 999;
                int n3 = 17;
                int n4 = 0;
                int n5 = 58;
                int n7 = n;
                // Effect 10 is switched on only around this single drawLines call, and its
                // parameter is written after enabling so that call uses the blend value.
                GameCore.enableEffect(10, false);
                GameCore.effectParams[10][1] = n7;
                // Drawn at x 320, y 58, wrapping within screenWidth minus 6.
                GameCore.sprites[84].drawLines(graphics, rst, loadedSprite, 320, n5, n4, n2, n3, b);
                GameCore.disableEffect(10, false);
            }
            // These flags are cleared after each draw whether or not the text was shown.
            dirty2 = false;
            needsRedraw3 = false;
            confirmed2 = false;
        }
        if (mode == 4) {
            setTouchPoint(8, -1, true);
        }
        if (mode == 3) {
            resetPhase();
            // The key is released only if its flag is still set when leaving.
            if (testFlag(262144)) {
                releaseKey(262144);
            }
            // A pending slot left set makes both flagA and buttonHeld true for whatever runs next.
            if (pendingSlot > -1) {
                flagA = true;
                buttonHeld = true;
            }
        }
    }

    /* ─────────────────────────────────────────────────────────────
       updateMenu — item menu screen
         mode 0: set up the page list and the cursor animator
         mode 1: handle the selected key and animate the cursor
         mode 2: draw
         mode 4: restore touch state
       ───────────────────────────────────────────────────────────── */
    private static void updateMenu(int mode) {
        if (mode == 0) {
            setPageList(9, heldKeys, 4);
            layoutIndex = -1;
            cursorX2 = 1;
            actionCooldown = 0;
            // Built once and reused across visits; entering the menu always restarts animation 33.
            if (cursorSprite2 == null) {
                cursorSprite2 = new Animator(sprites[1], 0, 0);
            }
            cursorSprite2.setAnimation(33, -1);
            needsRedraw = true;
        }
        if (mode == 1) {
            moveSelectionCycle(false);
            int txt;
            // Key slots 18, 5 and 11 all act as confirm on the highlighted item; 19 sets up the
            // move to state 7.
            if ((txt = findNegativeKeySlot()) == 18 || txt == 5 || txt == 11) {
                // Only the low 28 bits of the item's flags are compared, so the top four bits do
                // not affect whether it matches 142 or 143.
                if ((itemFlags[menuIndex2] & 0xFFFFFFF) == 142) {
                    playMusic(15);
                    // When confirmed, the layout index records which item was chosen (0 for 142, 1
                    // for 143) before the action is set to go to state 36.
                    if (confirmed) {
                        layoutIndex = 0;
                        actionType = 2;
                        nextState = 36;
                    } else {
                        setScreen(cursorX3, true);
                        fullRedraw = false;
                    }
                }
                else if ((itemFlags[menuIndex2] & 0xFFFFFFF) == 143) {
                    // With bonusMode 0, item 143 does not leave the menu; it only plays sound 0
                    // and starts cursor animation 34.
                    if (bonusMode == 0) {
                        playMusic(0);
                        cursorSprite2.setAnimation(34, 2);
                    } else {
                        playMusic(15);
                        if (confirmed) {
                            layoutIndex = 1;
                            actionType = 2;
                            nextState = 36;
                        } else {
                            setScreen(cursorX3, true);
                            fullRedraw = false;
                        }
                    }
                }
                needsRedraw = true;
            } else if (txt == 19) {
                playMusic(15);
                actionType = 2;
                nextState = 7;
                needsRedraw = true;
            }
            // startAction runs every update with whatever actionType and nextState hold, not only
            // when a key was handled this frame.
            int n3 = actionType;
            int n2 = nextState;
            startAction(n3, n2, null);
            cursorSprite2.update(frameDelta);
            // once animation 34 has finished, go back to animation 33
            if (cursorSprite2.state == 34) {
                if (cursorSprite2.isFinished()) {
                    cursorSprite2.setAnimation(33, -1);
                }
                // The menu keeps redrawing for as long as animation 34 is active.
                needsRedraw = true;
            }
        }
        if (mode == 2 && (needsRedraw || forceDraw)) {
            drawItemScreen(145, 180, peekCurrentId() != 6);
            if (peekCurrentId() != 6 && bonusMode == 0) {
                Renderer renderer = sprites[84];
                String string = getString(143).toUpperCase();
                renderer.setText(string, null);
                int b1 = cursorWidget.measure(13);
                if (menuIndex2 == 1) {
                    // The cursor sits right of the measured text: a measured width of 100 gives x
                    // 289 at y 214, and it is drawn only when menuIndex2 is 1.
                    int n2 = b1 + 114 + 75;
                    Animator animator = cursorSprite2;
                    animator.x = n2;
                    animator.y = 214;
                    cursorSprite2.render();
                }
            }
            // The whole screen is pushed out after drawing, but only on frames where the redraw
            // condition held.
            repaintArea(graphics, 0, 0, screenWidth, screenHeight, true, screenHeight);
        }
        if (mode == 4) {
            setTouchPoint(0, 2, true);
            // A forced redraw keeps the current cursorX2 and cooldown; otherwise they are reset as
            // on setup.
            if (!forceDraw) {
                cursorX2 = 1;
                actionCooldown = 0;
            }
            needsRedraw = true;
        }
    }

}
