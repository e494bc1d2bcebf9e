/*
 * Routes pointer, gesture and command input into shared static state for a canvas, and keeps a
 * stack of integer state tokens. The pointer callbacks set a pause flag, pass the coordinates to
 * the renderer's cursor with a code for the event type, and then hand them to PointerInput.
 * onInputEvent turns gesture events into accumulated drag deltas, clamped 24.8 fixed-point camera
 * and pan positions, and synthesized key presses, all measured from the dragDeltaX/dragDeltaY
 * anchor. pushState and popState keep currentState, stackTop and stackCursor in step and call
 * dispatchPhase around each change, while the scheduling helpers only record a target token and
 * flags. Every field is static, so all instances share this state.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {

    private static int frameCount;
    private static int scrollOffset;
    private static int cameraX;
    private static int cameraY;
    private static int dragDeltaX;
    private static int dragDeltaY;
    private static int lastKey;
    private static int menuIndex;
    /**
     * cursorX accumulates vertical drag movement despite its name; together with dragDeltaX2 it is
     * measured against the last position kept in lastKey and menuIndex.
     */
    private static int dragDeltaX2, cursorX;
    public static MoveQueue renderer;
    private static boolean paused;

    private static int currentState;            // state on top of the stack
    private static int targetState;
    private static int previousState;           // state that was on top before the last pop
    private static boolean transitionDeferred;
    private static boolean transitionRequested;
    private static boolean transitionSnap;
    private static int[][] stateStack;           // one row per pushed state, token in column 0
    private static int stackCapacity;
    private static int stackRowLength;
    private static int stackTop;                // -1 when the stack is empty
    /**
     * Push and pop keep this equal to stackTop, and peekPreviousId reads the row below it.
     */
    private static int stackCursor;
    private static int[] intBuffer;
    private static short[] shortBuffer;
    private static Sprite[] firstSprites;
    private static Sprite[] secondSprites;
    private static Sprite[] thirdSprites;
    private static Sprite[] fourthSprites;
    static int tickCounter;
    private static int anchorFixedX;
    private static int anchorFixedY;
    static int stepCounter;
    private static int layoutStart;
    private static int layoutEnd;
    private static int dragMode;
    static int cameraMode;
    private static Sprite cameraAnchor;         // sprite whose view bounds limit the camera
    private static int mapWidth, mapHeight;
    private static int driftX, driftY;
    private static int scrollAreaTop, scrollAreaBottom;
    private static int swipeIndex;
    private static int panX, panY;
    private static int panMinX, panMaxX, panMinY, panMaxY;
    private static int elapsedTime2;
    private static int camFixedX, camFixedY;     // 24.8 fixed point
    private static int viewWidth3, viewHeight3;
    public static boolean touchUsed;
    static int frameDelta;
    static final int cursorSize;

    /* ================================================================ */
    /*  INPUT GATEWAYS
    /* ================================================================ */

    // Touch / scroll gesture events, relative to the drag anchor.
    public final void onInputEvent(int kind, int keyCode, int action, int x, int y) {
        switch (kind) {
            /* remember anchor position in fixed point */
            case 7:
                // Shifting left by 8 stores the position with eight fractional bits, so 10 becomes
                // 2560.
                anchorFixedX = x << 8;
                anchorFixedY = y << 8;
                return;

            case 12:
                // accumulate drag deltas
                dragDeltaX2 += x - lastKey;
                cursorX += y - menuIndex;
                lastKey = x;
                menuIndex = y;
                return;

            case 10:
                dragDeltaX2 += x - lastKey;
                cursorX += y - menuIndex;
                lastKey = x;
                menuIndex = y;
                // Music cue 8 plays only when some drag distance has built up in either direction;
                // a motionless event falls through to the final return.
                if (dragDeltaX2 != 0 || cursorX != 0) { playMusic(8); return; }
                break;

            case 25:
                touchUsed = true;
                // A paired press and release makes the key act as a single tap through the normal
                // key handlers.
                keyPressed(keyCode);
                keyReleased(keyCode);
                break;

            case 15: {
                // horizontal drag only
                dragDeltaX2 += x - lastKey;
                lastKey = x;
            }
                return;

            case 17: {
                /* move the camera cursor */
                if (dragDeltaX == 0 && dragDeltaY == 0) {
                    /* no anchor yet */
                    break;
                }

                camFixedX = (x - dragDeltaX) << 8;
                camFixedY = (y - dragDeltaY) << 8;

                /* clamp at screen edges */
                int i6 = x - dragDeltaX;
                int j6 = y - dragDeltaY;
                /* left */
                if (i6 < 37) {
                    // 9472 is 37 << 8, so the left and top limits match the 37-pixel check above;
                    // the raw offset is held within 37..603 horizontally and 37..323 vertically.
                    camFixedX = 9472;
                }
                /* right */
                else if (i6 > 603) {
                    camFixedX = 603 << 8;
                }
                /* up */
                if (j6 < 37) {
                    camFixedY = 9472;
                }
                /* down */
                else if (j6 > 323) {
                    camFixedY = 323 << 8;
                }

                /* mode 0: clamp to the fixed screen bounds */
                if (cameraMode == 0) {
                    /* left */
                    if (camFixedX + (cursorSize >> 1) >> 8 < (viewWidth3 >> 1)) {
                        camFixedX = (viewWidth3 >> 1) << 8;
                    }
                    /* right */
                    else if (camFixedX + (cursorSize >> 1) >> 8 > 640 - (viewWidth3 >> 1)) {
                        camFixedX = (640 - (viewWidth3 >> 1)) << 8;
                    }
                    /* up */
                    if (camFixedY + (cursorSize >> 1) >> 8 < 0 + (viewHeight3 >> 1)) {
                        camFixedY = (0 + (viewHeight3 >> 1)) << 8;
                    }
                    /* down */
                    else if (camFixedY + (cursorSize >> 1) >> 8 > 360 - (viewHeight3 >> 1)) {
                        camFixedY = (360 - (viewHeight3 >> 1)) << 8;
                    }
                }

                /* other modes: clamp to the anchor sprite's view bounds */
                else if (cameraAnchor != null) {
                    /* left */
                    if (camFixedX + (cursorSize >> 1) >> 8 < cameraAnchor.view.x + (viewWidth3 >> 1)) {
                        camFixedX = (cameraAnchor.view.x + (viewWidth3 >> 1)) << 8;
                    }
                    /* right */
                    else if (camFixedX + (cursorSize >> 1) >> 8 > cameraAnchor.view.x + mapWidth - (viewWidth3 >> 1)) {
                        camFixedX = (cameraAnchor.view.x + mapWidth - (viewWidth3 >> 1)) << 8;
                    }
                    /* up */
                    if (camFixedY + (cursorSize >> 1) >> 8 < cameraAnchor.view.y + (viewHeight3 >> 1)) {
                        camFixedY = (cameraAnchor.view.y + (viewHeight3 >> 1)) << 8;
                    }
                    /* down */
                    else if (camFixedY + (cursorSize >> 1) >> 8 > cameraAnchor.view.y + mapHeight - (viewHeight3 >> 1)) {
                        camFixedY = (cameraAnchor.view.y + mapHeight - (viewHeight3 >> 1)) << 8;
                    }
                }
            }
            break;

            case 9: { // drag: pan the playfield
                if (dragDeltaX != 0 || dragDeltaY != 0) {
                    panX = x - dragDeltaX;
                    panY = y - dragDeltaY;

                    /* clamp pan offset to its range */
                    if (panX < panMinX) {
                        panX = panMinX;
                    } else if (panX > panMaxX) {
                        panX = panMaxX;
                    }
                    if (panY < panMinY) {
                        panY = panMinY;
                    } else if (panY > panMaxY) {
                        panY = panMaxY;
                    }

                    /* a large enough horizontal drag
                       synthesizes a left/right key press */
                    if (swipeIndex >= 0 && action >= 0
                            && (x - dragDeltaX) > 18 | (-(x - dragDeltaX)) > 18) {
                        if ((x - dragDeltaX) < 0) {
                            keyPressed(52);
                            keyReleased(52);
                        } else {
                            keyPressed(54);
                            keyReleased(54);
                        }
                        // Moving the anchor to the current x means a further swipe needs another
                        // 19 pixels of travel before it fires again.
                        dragDeltaX = x;
                    }
                    computeScaledPositions();
                    scrollPixels();
                }
                elapsedTime2 += frameDelta;
                // The raw coordinates of the last drag event are kept whether or not an anchor
                // exists.
                frameCount = x;
                scrollOffset = y;
                if (dragMode == 1) {
                    keyPressed(keyCode);
                }
            }
            break;

            case 16: {
                // seed drift position with the delta from the anchor
                if (dragDeltaX == 0 && dragDeltaY == 0) break;
                // The offset is stored with eight fractional bits, matching the other fixed-point
                // positions.
                int dx = x - dragDeltaX;
                driftX = dx << 8;
                int dy = y - dragDeltaY;
                driftY = dy << 8;
            }
            return;

            case 23: {
                // action -1: horizontal swipe, action -2: vertical swipe
                if (action == -1) {
                    // This is an absolute-value test: only a horizontal move of more than 18
                    // pixels from the anchor sets a camera velocity scaled by frameDelta,
                    // otherwise the velocity is zeroed.
                    if ((x - dragDeltaX) > 18 | (-(x - dragDeltaX)) > 18) {
                        if ((x - dragDeltaX) < 0) {
                            cameraX = fixedScale(2560, frameDelta);
                        } else {
                            cameraX = fixedScale(-2560, frameDelta);
                        }
                        dragDeltaX = x;
                    } else {
                        cameraX = 0;
                    }
                } else if (action == -2) {
                    if ((y - dragDeltaY) > 18 | (-(y - dragDeltaY)) > 18) {
                        int dy = y - dragDeltaY;
                        cameraY = fixedScale(2560, frameDelta);
                        dragDeltaY = y;
                    } else {
                        cameraY = 0;
                    }
                }
            }
            return;

            default:
                return;
        }

        return;
    }

    /* ================================================================ */
    /*  STATE STACK
    /* ================================================================ */

    // Push a new state token and make it current.
    private void pushState(int tok) {
        // The state that is currently on top receives phase 5 before it is covered; nothing is
        // sent when the stack is empty.
        if (!isStackEmpty()) {
            dispatchPhase(5);
        }
        stackTop++;
        if (stackTop >= stackCapacity) {
            // Indexes at or beyond stackCapacity are pulled back to stackCapacity instead of
            // growing the array.
            stackTop = stackCapacity;
        }
        // Only column 0 holds the token; the other columns of the row are left as they were.
        stateStack[stackTop][0] = tok;
        currentState = tok;
        stackCursor = stackTop;
        dispatchPhase(0);
        dispatchPhase(4);
    }

    // Pop the current state and return to the one below it.
    private void popState() {
        // Phase 3 is sent while the outgoing state is still current, before its row is wiped.
        dispatchPhase(3);
        for (int k = 0; k < stackRowLength; k++) {
            // Every column of the popped row is reset to -1, the same value the peek helpers
            // return for no state.
            stateStack[stackTop][k] = -1;
        }
        stackTop--;
        previousState = currentState;
        if (isStackEmpty()) {
            currentState = -1;
            stackCursor = -1;
        } else {
            currentState = stateStack[stackTop][0];
            stackCursor = stackTop;
        }
        // The uncovered state gets phase 4 again unless a snap transition was requested through
        // scheduleTarget.
        if (!isStackEmpty() && !transitionSnap) {
            dispatchPhase(4);
        }
    }

    // === State stack ===
    private static void scheduleTarget(int targetY, boolean paramBoolean) {
        targetState = targetY;
        transitionRequested = true;
        if (paramBoolean) {
            transitionSnap = paramBoolean;
            transitionDeferred = false;
        } else {
            transitionDeferred = true;
        }
    }

    private static void setTargetImmediate(int targetY) {
        targetState = targetY;
        transitionDeferred = false;
        transitionRequested = true;
    }

    /**
     * The target becomes the token below the cursor, or -1 with one entry or none;
     * transitionRequested is not changed here.
     */
    private static void resetTarget() {
        transitionDeferred = true;
        targetState = peekPreviousId();
    }

    private static int getTarget() {
        return targetState;
    }

    private static int getPreviousId() {
        return previousState;
    }

    private static boolean isStackEmpty() {
        return !((stackTop != -1));
    }

    private static int peekCurrentId() {
        // Reads the stack directly instead of currentState, so it returns -1 once the stack is
        // empty.
        if (stackTop > -1) {
            return stateStack[stackTop][0];
        }
        return -1;
    }

    private static int peekPreviousId() {
        if (stackCursor > 0) {
            return stateStack[stackCursor - 1][0];
        }
        return -1;
    }

    public final void onCommand(int cmd) {
        switch (cmd) {
            // Commands 1 and 3 both only record that touch input was used; every other command is
            // ignored.
            case 1:
                touchUsed = true;
                break;
            case 3:
                touchUsed = true;
                break;
            default:
                break;
        }
    }

    public final void pointerPressed(int x, int y) {
        // Inside state 30, a press between scrollAreaTop and 30 pixels above scrollAreaBottom
        // pauses; any other press clears the pause.
        if (currentState == 30 && y >= scrollAreaTop && y <= scrollAreaBottom - 30) {
            paused = true;
        } else {
            paused = false;
        }
        // Cursor code 1 marks a press, 2 a release and 3 a drag in the three pointer callbacks.
        renderer.setCursor(x, y, 1);
        PointerInput.handlePress(x, y);
    }

    public final void pointerReleased(int x, int y) {
        // A release always ends the pause, wherever it happens.
        paused = false;
        renderer.setCursor(x, y, 2);
        PointerInput.handleRelease(x, y);
    }

    public final void pointerDragged(int x, int y) {
        if (currentState == 30 && y >= scrollAreaTop && y <= scrollAreaBottom - 30) {
            paused = true;
        } else {
            paused = false;
        }
        renderer.setCursor(x, y, 3);
        PointerInput.handleDrag(x, y);
    }


}
