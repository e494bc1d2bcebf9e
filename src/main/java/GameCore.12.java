/*
 * Turns key and pointer input into cursor movement and actions on map objects for a canvas-based
 * game, keeping all of its state in static fields. initLevel resets the cursor, chooses the active
 * map and widgets for the current level, and allocates the markers and hudPosition arrays that
 * updateGame later reads, so it must run first. Each updateGame call packs the key slots into a
 * bit mask, moves the fixed-point cursor, and advances an actionState machine: idle, hovering an
 * object, waiting for an animation, resolving the action, and waiting for an opened slot. It then
 * picks a command and a sound to match the state. The small helpers handle camera targets,
 * velocity and hit tests against rectangles held in bulletList.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCore
        extends Canvas
        implements BuildFlags, MoveSink, Runnable {
    /**
     * Input mask that replaces the key-derived mask for one updateGame call when nonzero;
     * updateGame clears it to 0 on exit, so an injected value is used once.
     */
    private static int compareResult;
    private static int scrollOffset;
    private static int cameraX;
    private static int cameraY;
    private static int dragDeltaY;
    private static boolean paused3;
    private static int[][] tileMap;
    private static int currentScreen2;
    static int currentLevel2;
    private static boolean cheatsEnabled;
    private static boolean needsRedraw3;
    private static int[] spriteFlags;
    private static int[] keyCodesF;
    private static int[] keyCodesG;
    private static int cursorIndex;
    private static short[] angleTable;
    private static long seed;
    private static int pendingMoves;
    private static int lifeCount;
    private static int[] fixedSlots;
    private static int[] cellFlags;
    private static short audioState;
    private static GameObject[] units;
    private static int actorCount;
    private static GameObject[] enemies;
    private static GameObject[] itemSprites;
    private static GameObject[] buildings;
    private static GameObject[] bullets;
    static int cameraX5;
    static int scrollY;
    private static int viewWidth;
    private static int viewHeight;
    private static int targetX;
    private static int targetY;
    private static int branchFlag;
    /**
     * Index into bulletList of the rectangle last hit by findButtonAt; the getButton* methods read
     * this index without checking it.
     */
    private static int hudRight;
    private static GameObject[] bulletList;
    /**
     * Cursor position in fixed point with 8 fractional bits (pixel << 8); cameraY3 below holds the
     * y value.
     */
    private static int cameraX4;
    private static int cameraY3;
    private static int cameraSpeed;
    /**
     * Horizontal cursor velocity; in controlMode 1 it holds only -1, 0 or 1 as a step direction,
     * in controlMode 0 a fixed-point speed.
     */
    private static int dragDeltaX3;
    /**
     * Vertical cursor velocity in controlMode 0, set from cameraSpeed with the sign of the pressed
     * direction.
     */
    private static int ammo;
    /**
     * Control scheme taken from getOwnerFlag in initLevel: 0 moves the cursor freely, 1 steps
     * between units, 2 ignores cursor movement and does not advance frameCount3.
     */
    private static int controlMode;
    /**
     * Step of the selection state machine in updateGame, from 0 to 4; 2 means an action was
     * confirmed and the game is waiting for its animation to finish.
     */
    private static int actionState;
    static GameObject activeSound;
    private static int bonusC;
    private static int altTarget;
    private static int iconScale;
    private static AnimPlayer activeWidget;
    private static AnimPlayer[] markers;
    private static boolean isSelecting;
    private static boolean attackPending;
    private static boolean retreatPending;
    /**
     * Frames of input time added up by frameDelta while input is allowed; it stops growing once it
     * reaches 20000 and is reset when an object is acted on.
     */
    static int frameCount3;
    private static boolean active;
    /**
     * Tile flag of a slot waiting to open, or -1 when none is pending; openSlot is called with it
     * once the cursor object is reached.
     */
    private static int minimapTimer;
    private static int[][] activeMap;
    /**
     * Four values recorded when a slot is chosen: object worldX, state[0], state[19] and bonusC;
     * initLevel sets all of them to -1.
     */
    private static int[] hudPosition;
    private static int[][] configTableA;
    private static int[][] configTableB;
    private static int[][] cellData;
    private static short[] noteTable;
    private static short[] barData;
    static int cursorOffset;
    private static byte headerEnd;
    private static GameObject player;
    private static int focusIndex2;
    private static AnimPlayer[] attackBars;
    private static short[][] unitStats;
    private static short[] messageLayout;
    static int cameraMode;
    private static GameObject cameraTarget;
    private static int mapWidth;
    private static int mapHeight;
    static int gameState2;
    private static boolean menuOpen;
    private static boolean alarm;
    private static int lastMenuIndex;
    public static int sharedValue;
    static boolean[] activeSlots;
    private static AnimPlayer animRef;
    private static AnimPlayer cursorSprite;
    private static short[] costTable;
    private static int dragFlag;
    private static AnimPlayer cursorA;
    public static AnimSet[] sprites;
    public static boolean needsRedraw2;
    /**
     * Default canvas size; initLevel puts the cursor at half of it, so 640 x 360 gives a start of
     * (320 << 8, 180 << 8) = (81920, 46080).
     */
    static int screenWidth = 640;
    static int screenHeight = 360;
    static int frameDelta;
    static final int tileSize;
    private static String bannerText;
    private static String countryKr;
    private static String statusText3;

    /**
     * Sets a target and a velocity toward it. Each speed component gets its sign from comparing
     * the target with the current cameraX5/scrollY and is zeroed when they are equal. For example,
     * target x 100 with cameraX5 300 and speedX 4 gives velX -4. clampTarget runs only when move
     * flag 1 is not set, so the sign is taken from the clamped target. The snap argument is not
     * read.
     */
    private static void startMove(int newX, int newY, int speedX, int speedY, boolean snap) {
        targetX = newX;
        targetY = newY;
        // Flag 4 is set before the hasMoveFlag check and does not change which flag is tested.
        setMoveFlag(4);
        if (!hasMoveFlag(1)) {
            clampTarget();
        }
        int velX = speedX;
        int velY = speedY;
        if (targetX < cameraX5) {
            velX = -speedX;
        }
        if (targetX == cameraX5) {
            velX = 0;
        }
        if (targetY < scrollY) {
            velY = -speedY;
        }
        if (targetY == scrollY) {
            velY = 0;
        }
        setVelocity(velX, velY);
    }

    /**
     * Returns false only when cameraX5 is strictly inside the horizontal span of the bulletList
     * rectangle at hudRight, and true otherwise. findButtonAt must have set hudRight first.
     */
    private static boolean isInsideBounds() {
        if (cameraX5 > getButtonLeft() && cameraX5 + viewWidth < getButtonRight()) {
            return false;
        }
        return true;
    }

    /**
     * The target x puts the player at the horizontal middle of the view; the target y is the
     * player's worldY minus the full viewHeight, so the player sits at the bottom edge.
     */
    private static void centerOnPlayer() {
        setTarget(player.worldX - (viewWidth >> 1), player.worldY - viewHeight, true);
    }

    /**
     * Hit-tests (x, y) against each bulletList entry, using state[0] as width and state[1] as
     * height. Comparisons are strict, so a point on an edge misses. The first hit's index goes
     * into hudRight. Null entries or entries without state are skipped, and a null list returns
     * false.
     */
    private static boolean findButtonAt(int x, int y) {
        if (bulletList == null) {
            return false;
        }
        for (int i = 0; i < bulletList.length; i++) {
            if (bulletList[i] == null || bulletList[i].state == null || x <= bulletList[i].worldX || x >= bulletList[i].worldX + bulletList[i].state[0]
                    || y <= bulletList[i].worldY || y >= bulletList[i].worldY + bulletList[i].state[1]) continue;
            hudRight = i;
            return true;
        }
        return false;
    }

    /**
     * These four bounds read the entry at hudRight and are valid only after findButtonAt has
     * returned true.
     */
    private static int getButtonLeft() {
        return bulletList[hudRight].worldX;
    }

    private static int getButtonRight() {
        return bulletList[hudRight].worldX + bulletList[hudRight].state[0];
    }

    private static int getButtonTop() {
        return bulletList[hudRight].worldY;
    }

    private static int getButtonBottom() {
        return bulletList[hudRight].worldY + bulletList[hudRight].state[1];
    }

    private static void setPointerMode(int mode) {
        branchFlag = mode;
    }

    /**
     * Resets cursor, velocities, selection and pending flags for the level in currentScreen2, or
     * currentLevel2 when currentScreen2 is -1 or lower. It chooses activeMap and the cursor widget
     * sprite from the slot kind. It also allocates the four marker players and hudPosition that
     * updateGame uses without null checks.
     */
    private static void initLevel() {
        int halfW;
        // The cursor starts at the screen centre in fixed point; the widget is then placed at that
        // point plus half a tileSize, shifted back down by 8.
        cameraX4 = (halfW = screenWidth >> 1) << 8;
        int halfH;
        cameraY3 = (halfH = screenHeight >> 1) << 8;
        dragDeltaX3 = 0;
        ammo = 0;
        cameraSpeed = 0;
        int level;
        int mode;
        controlMode = mode = getOwnerFlag(level = currentScreen2 > -1 ? currentScreen2 : currentLevel2);
        actionState = 0;
        activeSound = null;
        bonusC = -1;
        altTarget = -1;
        iconScale = -1;
        isSelecting = false;
        // Top-row levels use configTableA and sprite 37 and skip the selectCommand reset that the
        // other two branches do.
        if (isTopRowSlot(level)) {
            activeMap = configTableA;
            int startX;
            int startY;
            activeWidget = new AnimPlayer(sprites[37], (startX = cameraX4) + (tileSize >> 1) >> 8, (startY = cameraY3) + (tileSize >> 1) >> 8);
        } else if (isAlternateSlot(level)) {
            activeMap = cellData;
            int startX;
            int startY;
            activeWidget = new AnimPlayer(sprites[1], (startX = cameraX4) + (tileSize >> 1) >> 8, (startY = cameraY3) + (tileSize >> 1) >> 8);
            selectCommand(0, true, false, false);
        } else {
            activeMap = configTableB;
            int startX;
            int startY;
            activeWidget = new AnimPlayer(sprites[1], (startX = cameraX4) + (tileSize >> 1) >> 8, (startY = cameraY3) + (tileSize >> 1) >> 8);
            selectCommand(0, true, false, false);
        }
        markers = new AnimPlayer[4];
        for (int i = 0; i < markers.length; ++i) {
            markers[i] = new AnimPlayer(sprites[1], 0, 0);
        }
        // In step mode the nearest unit is selected, and its neighbours in each search direction
        // are kept in altTarget and iconScale.
        if (controlMode == 1) {
            int nearest;
            selectUnit(nearest = findNearest(-1, 1));
            altTarget = findNearest(nearest, -1);
            iconScale = findNearest(nearest, 1);
        }
        attackPending = false;
        retreatPending = false;
        active = true;
        minimapTimer = -1;
        (hudPosition = new int[4])[0] = -1;
        hudPosition[1] = -1;
        hudPosition[2] = -1;
        hudPosition[3] = -1;
        frameCount3 = 0;
    }

    /**
     * Runs one frame of input. With mapInput true, all input goes to handleMapInput. Otherwise it
     * builds a key mask, moves the cursor according to controlMode, advances the actionState
     * machine, plays the sound for a newly confirmed action, and refreshes the command, widget and
     * markers. compareResult is always cleared at the end.
     */
    private static void updateGame(boolean mapInput) {
        // Input time only counts while the player can act: not blocked, no open slot, not control
        // mode 2 and not waiting on an action animation.
        if (active && !isInputBlocked() && !hasActiveSlot() && controlMode != 2 && actionState != 2 && frameCount3 < 20000) {
            frameCount3 += frameDelta;
        }
        if (!mapInput) {
            // Translate the three key slots into one bit mask of pressed directions and actions
            int keys = 0;
            if (active) {
                if (isInputBlocked()) {
                    keys = 0;
                } else if (hasActiveSlot()) {
                    keys = 0;
                } else if (controlMode != 2) {
                    if (actionState == 2) {
                        keys = 0;
                    } else {
                        // The three key slots use the same codes but map to separate bit groups.
                        // Codes 1/8, 2/14, 3/10 and 4/12 are single directions, 5/11 is an action,
                        // and 7, 9, 13 and 15 are combinations. For example, posKey 7 gives 5,
                        // which is 4 | 1.
                        int posKey = findPositiveKeySlot();
                        int oneKey = findOneKeySlot();
                        int negKey = findNegativeKeySlot();
                        // The low group feeds controlMode 0: bit 1 gives dirX -1, bit 2 dirX +1,
                        // bit 4 dirY -1 and bit 8 dirY +1.
                        switch (posKey) {
                            case 1:
                            case 8: {
                                keys = 4;
                                break;
                            }
                            case 2:
                            case 14: {
                                keys = 8;
                                break;
                            }
                            case 3:
                            case 10: {
                                keys = 1;
                                break;
                            }
                            case 4:
                            case 12: {
                                keys = 2;
                                break;
                            }
                            case 5:
                            case 11: {
                                keys = 16;
                                break;
                            }
                            case 7: {
                                keys = 5;
                                break;
                            }
                            case 9: {
                                keys = 6;
                                break;
                            }
                            case 13: {
                                keys = 9;
                                break;
                            }
                            case 15: {
                                keys = 10;
                            }
                        }
                        switch (oneKey) {
                            case 1:
                            case 8: {
                                keys |= 0x1000;
                                break;
                            }
                            case 2:
                            case 14: {
                                keys |= 0x2000;
                                break;
                            }
                            case 3:
                            case 10: {
                                keys |= 0x400;
                                break;
                            }
                            case 4:
                            case 12: {
                                keys |= 0x800;
                                break;
                            }
                            case 5:
                            case 11: {
                                keys |= 0x4000;
                                break;
                            }
                            case 7: {
                                keys |= 0x1400;
                                break;
                            }
                            case 9: {
                                keys |= 0x1800;
                                break;
                            }
                            case 13: {
                                keys |= 0x2400;
                                break;
                            }
                            case 15: {
                                keys |= 0x2800;
                            }
                        }
                        // The negative slot's action code 5 or 11 sets 0x200, the confirm bit
                        // tested throughout the rest of this method.
                        switch (negKey) {
                            case 1:
                            case 8: {
                                keys |= 0x80;
                                break;
                            }
                            case 2:
                            case 14: {
                                keys |= 0x100;
                                break;
                            }
                            case 3:
                            case 10: {
                                keys |= 0x20;
                                break;
                            }
                            case 4:
                            case 12: {
                                keys |= 0x40;
                                break;
                            }
                            case 5:
                            case 11: {
                                keys |= 0x200;
                                break;
                            }
                            case 7: {
                                keys |= 0xA0;
                                break;
                            }
                            case 9: {
                                keys |= 0xC0;
                                break;
                            }
                            case 13: {
                                keys |= 0x120;
                                break;
                            }
                            case 15: {
                                keys |= 0x140;
                            }
                        }
                    }
                }
            }
            int input = keys;
            // An injected mask fully replaces the key mask instead of being merged with it.
            if (compareResult != 0) {
                input = compareResult;
            }
            // dragFlag is set to -1 when confirm is pressed while dragFlag is 0; other values are
            // left as they are.
            if (dragFlag == 0 && (input & 0x200) != 0) {
                dragFlag = -1;
            }
            int pressed = input;
            if (controlMode == 2) {
                clearDragDelta(0, 0);
            } else if (controlMode == 1) {
                if (actionState == 2) {
                    dragDeltaX3 = 0;
                } else if (actionState == 1 && !isInputBlocked() && !hasActiveSlot()) {
                    int negKey = findNegativeKeySlot();
                    if ((pressed & 0x200) == 0) {
                        if (negKey == 10 || negKey == 3) {
                            dragDeltaX3 = -1;
                        } else if (negKey == 12 || negKey == 4) {
                            dragDeltaX3 = 1;
                        } else {
                            dragDeltaX3 = 0;
                        }
                    } else {
                        dragDeltaX3 = 0;
                    }
                    // Injected input carries no key slot, so the step direction is read from its
                    // bits instead: 0x20 gives left and 0x40 gives right.
                    if (compareResult != 0) {
                        dragDeltaX3 = 0;
                        if ((pressed & 0x20) != 0) {
                            dragDeltaX3 = -1;
                        } else if ((pressed & 0x40) != 0) {
                            dragDeltaX3 = 1;
                        }
                    }
                }
            } else if (controlMode == 0) {
                // Both rates come from frameDelta through fixedScale. scaleB is the speed used
                // while no direction is held; scaleA is added each frame a direction is held.
                int scaleA = fixedScale(375 << 8, frameDelta);
                int scaleB = fixedScale(600 << 8, frameDelta);
                int dirX = 0;
                int dirY = 0;
                if ((pressed & 1) != 0) {
                    dirX = -1;
                } else if ((pressed & 2) != 0) {
                    dirX = 1;
                }
                if ((pressed & 4) != 0) {
                    dirY = -1;
                } else if ((pressed & 8) != 0) {
                    dirY = 1;
                }
                if (dirX == 0 && dirY == 0) {
                    cameraSpeed = scaleB;
                } else {
                    cameraSpeed += scaleA;
                }
                // The speed is capped at 150 << 8 = 38400 in either sign before it is applied to
                // an axis.
                if (cameraSpeed > 150 << 8) {
                    cameraSpeed = 150 << 8;
                } else if (cameraSpeed < -(150 << 8)) {
                    cameraSpeed = -(150 << 8);
                }
                // One shared speed drives both axes, so a diagonal moves by the same amount on x
                // and on y.
                if (dirX > 0) {
                    dragDeltaX3 = cameraSpeed;
                } else if (dirX < 0) {
                    dragDeltaX3 = -cameraSpeed;
                } else {
                    dragDeltaX3 = 0;
                }
                if (dirY > 0) {
                    ammo = cameraSpeed;
                } else if (dirY < 0) {
                    ammo = -cameraSpeed;
                } else {
                    ammo = 0;
                }
            }
            if (cameraMode > 0) {
                if (controlMode == 0) {
                    // The cursor only moves on a camera layer (cameraMode > 0) in free mode; on
                    // layer 0, handleMapInput gets the input.
                    cameraX4 += fixedScale(dragDeltaX3, frameDelta);
                    cameraY3 += fixedScale(ammo, frameDelta);
                    clampCamera();
                    int vx;
                    int vy;
                    int vw;
                    int vh;
                    // Redraw is requested once the cursor enters the 40-pixel margin inside the
                    // target view, that is, when it leaves the rectangle inset by 40 on each side.
                    if (!pointInRect(cameraX4, cameraY3, (vx = cameraTarget.view.x + 40) << 8, (vy = cameraTarget.view.y + 40) << 8, (vw = mapWidth - 80) << 8, (vh = mapHeight - 80) << 8)) {
                        needsRedraw2 = true;
                    }
                    int l;
                    int r;
                    int t;
                    int b;
                    // When the cursor is outside the view rectangle, command 7 is shown, unless a
                    // retreat is already pending.
                    if (!retreatPending && (cameraX4 < (l = cameraTarget.view.x) << 8 || cameraX4 > (r = cameraTarget.view.x + mapWidth) << 8 || cameraY3 < (t = cameraTarget.view.y) << 8 || cameraY3 > (b = cameraTarget.view.y + mapHeight) << 8)) {
                        selectCommand(7, false, false, false);
                    }
                }
            } else {
                handleMapInput(mapInput);
            }
            int actionBits = input;
            if (active && !isInputBlocked() && controlMode != 2) {
                // findHoveredUnit is also called again inside case 0 and later, where its result
                // decides the next state.
                findHoveredUnit();
                // With no object, no pending attack or retreat and no selection in progress, the
                // machine falls back to idle.
                if (activeSound == null && !attackPending && !retreatPending && !isSelecting) {
                    actionState = 0;
                }
                switch (actionState) {
                    case 0: {
                        // State 0: a hovered object moves the machine to 1. If that object has a
                        // tile flag for mode 0 and bounds, the cursor moves toward its area
                        // (state[8] to state[11] shifted to fixed point) and the machine goes to
                        // 4. Otherwise, a confirm either starts an attack move or triggers a
                        // retreat.
                        if (findHoveredUnit()) {
                            actionState = 1;
                            if (findTileFlag(activeSound, activeSound.state[15], 0) > -1) {
                                frameCount3 = 0;
                                if (hasBounds(activeSound)) {
                                    moveTowardArea(activeSound.state[8] << 8, activeSound.state[9] << 8, activeSound.state[10] << 8, activeSound.state[11] << 8, true);
                                    if (hasPendingPath()) {
                                        addFlags(128);
                                    }
                                    actionState = 4;
                                    break;
                                }
                                resetMove();
                            }
                            break;
                        }
                        // On map layer 0, confirm marks an attack and measures the distance from
                        // the player to the tapped point.
                        if (cameraMode == 0) {
                            if ((actionBits & 0x200) != 0) {
                                int tapX = cameraX4 + cameraX5;
                                int tapY = cameraY3 + scrollY;
                                attackPending = true;
                                actionState = 2;
                                int dx = tapX - player.worldX < 0 ? -(tapX - player.worldX) : tapX - player.worldX;
                                int dy = tapY - player.worldY < 0 ? -(tapY - player.worldY) : tapY - player.worldY;
                                boolean near = false;
                                // Distance is a Manhattan sum of both axes, each with half a
                                // tileSize added and shifted right by 8; a sum below 20 counts as
                                // near, and then the move is reset instead of pathing.
                                if (((dx + (tileSize >> 1)) >> 8) + ((dy + (tileSize >> 1)) >> 8) < 20) {
                                    near = true;
                                }
                                if (!near) {
                                    // Moving away clears the slot, the hovered object and bonusC,
                                    // so state 2 only waits for the move to be acknowledged.
                                    moveToTile(tapX, tapY, true);
                                    if (!hasPendingPath()) {
                                        resetMove();
                                    }
                                    minimapTimer = -1;
                                    activeSound = null;
                                    bonusC = -1;
                                    break;
                                }
                                resetMove();
                            }
                            break;
                        }
                        if ((actionBits & 0x200) != 0) {
                            int l;
                            int r;
                            int t;
                            int b;
                            // On a camera layer, confirm inside the view does nothing else while
                            // an object is hovered; outside the view it starts a retreat.
                            if (cameraX4 >= (l = cameraTarget.view.x) << 8 && cameraX4 <= (r = cameraTarget.view.x + mapWidth) << 8 && cameraY3 >= (t = cameraTarget.view.y) << 8 && cameraY3 <= (b = cameraTarget.view.y + mapHeight) << 8) {
                                if (activeSound == null) {
                                    actionState = 2;
                                }
                                break;
                            }
                            retreatPending = true;
                            actionState = 2;
                        }
                        break;
                    }
                    // State 1: an object is hovered. Confirm moves to 2. When the object has a
                    // mode-1 tile flag, either its area is walked toward or the slot is recorded
                    // in minimapTimer and hudPosition for later. Losing the object returns to 0 on
                    // layer 0, or moves to 2 on a camera layer.
                    case 1: {
                        if (activeSound != null) {
                            if ((actionBits & 0x200) != 0) {
                                // On top-row screens confirm only starts the attack bar animation;
                                // state 2 resolves it.
                                if (isTopRowSlot(currentScreen2)) {
                                    actionState = 2;
                                    minimapTimer = -1;
                                    break;
                                }
                                actionState = 2;
                                minimapTimer = -1;
                                int tileFlag = findTileFlag(activeSound, activeSound.state[15], 1);
                                if (cameraMode == 0) {
                                    // On a depleted target, confirm only resets the move; nothing
                                    // is recorded.
                                    if (isHoveredDepleted()) {
                                        if (isFree(currentScreen2)) {
                                            resetMove();
                                        }
                                        break;
                                    }
                                    if (isFree(currentScreen2)) {
                                        resetMove();
                                        if (hasBounds(activeSound)) {
                                            if (!isInArea(activeSound.state[8] << 8, activeSound.state[9] << 8, activeSound.state[10] << 8, activeSound.state[11] << 8)) {
                                                moveTowardArea(activeSound.state[8] << 8, activeSound.state[9] << 8, activeSound.state[10] << 8, activeSound.state[11] << 8, true);
                                                if (hasPendingPath()) {
                                                    updateLeavingFlag();
                                                }
                                            }
                                            break;
                                        }
                                        minimapTimer = tileFlag;
                                        hudPosition[0] = activeSound.worldX;
                                        hudPosition[1] = activeSound.state[0];
                                        hudPosition[2] = activeSound.state[19];
                                        hudPosition[3] = bonusC;
                                    }
                                }
                            }
                            break;
                        }
                        if (cameraMode != 0) {
                            actionState = 2;
                            break;
                        }
                        actionState = 0;
                        break;
                    }
                    // State 2 waits for an animation. Top-row screens watch the attack bar at the
                    // focus frame and move to 3 only when unitStats column 6 is 1 and a tile flag
                    // exists. Other screens watch activeWidget and then resolve a pending attack
                    // or retreat, record a slot, or pick up a new object under the cursor.
                    case 2: {
                        if (isTopRowSlot(currentScreen2)) {
                            int frame = findFrameIndex(bonusC);
                            if (attackBars[frame].isDone()) {
                                if (unitStats[frame][6] == 1) {
                                    if (findTileFlag(activeSound, activeSound.state[15], 1) > -1) {
                                        actionState = 3;
                                    } else {
                                        actionState = 0;
                                    }
                                } else {
                                    actionState = 0;
                                }
                            }
                        } else if (activeWidget.isDone()) {
                            if (!attackPending && !retreatPending) {
                                if (activeSound != null) {
                                    int tileFlag;
                                    if ((tileFlag = findTileFlag(activeSound, activeSound.state[15], 1)) > -1 && !isHoveredDepleted()) {
                                        minimapTimer = tileFlag;
                                        hudPosition[0] = activeSound.worldX;
                                        hudPosition[1] = activeSound.state[0];
                                        hudPosition[2] = activeSound.state[19];
                                        hudPosition[3] = bonusC;
                                        actionState = 3;
                                    } else {
                                        int px = cameraX4;
                                        int py = cameraY3;
                                        int idx = 0;
                                        GameObject hit;
                                        // Find the first unit under the cursor on the current camera layer
                                        while (true) {
                                            if (idx >= actorCount) {
                                                hit = null;
                                                break;
                                            }
                                            // A unit counts as hit only when state[3] is nonzero,
                                            // the cursor lies in its entry rectangle, and its
                                            // state[12] matches cameraMode. The first match in
                                            // index order wins.
                                            if (units[idx].state[3] != 0 && pointInRectArray(px, py, getEntryInfo(idx)) && units[idx].state[12] == cameraMode) {
                                                hit = units[idx];
                                                break;
                                            }
                                            ++idx;
                                        }
                                        activeSound = hit;
                                        if (activeSound != null) {
                                            selectCommand(activeSound.state[13], true, false, false);
                                            actionState = 1;
                                        } else {
                                            actionState = 0;
                                        }
                                    }
                                } else {
                                    actionState = 0;
                                }
                            } else {
                                actionState = 3;
                            }
                            if (isSelecting) {
                                isSelecting = false;
                            }
                        }
                        break;
                    }
                    // State 3 resolves the confirmed action: it finishes an attack move, switches
                    // gameState2 to 3 after playing sound 28 for a retreat, or acts on the object.
                    case 3: {
                        if (activeSound != null) {
                            activeSound.triggerOnce();
                        }
                        if (attackPending) {
                            attackPending = false;
                            if (hasPendingPath()) {
                                updateLeavingFlag();
                            }
                            break;
                        }
                        if (retreatPending) {
                            playMusic(28);
                            retreatPending = false;
                            gameState2 = 3;
                        } else {
                            if (activeSound == null) break;
                            if (isHoveredDepleted()) break;
                            frameCount3 = 0;
                            minimapTimer = findTileFlag(activeSound, activeSound.state[15], 1);
                            hudPosition[0] = activeSound.worldX;
                            hudPosition[1] = activeSound.state[0];
                            hudPosition[2] = activeSound.state[19];
                            hudPosition[3] = bonusC;
                            // The object is treated as a place to walk to when it has bounds or a
                            // non-negative state[19]. Inside its area the recorded slot opens at
                            // once and the camera moves to state[19] or to the player. Outside it
                            // the cursor walks there first.
                            boolean hasTarget = hasBounds(activeSound);
                            GameObject current = activeSound;
                            boolean hasAnchor = current != null && current.state[19] >= 0;
                            if (hasTarget || hasAnchor) {
                                if (isInArea(activeSound.state[8] << 8, activeSound.state[9] << 8, activeSound.state[10] << 8, activeSound.state[11] << 8)) {
                                    if (minimapTimer > -1) {
                                        openSlot(minimapTimer);
                                        minimapTimer = -1;
                                        addFlags(4096);
                                        branchFlag = 4;
                                        if (hasAnchor) {
                                            setTarget(activeSound.state[19] << 8, scrollY, true);
                                        } else {
                                            centerOnPlayer();
                                        }
                                        actionState = 4;
                                        // The slot has opened, so the move flags are cleared
                                        // before flag 1048576 is added; state 4 then waits for the
                                        // slot to close.
                                        clearMoveFlags();
                                        addFlags(1048576);
                                        break;
                                    }
                                    if (findHoveredUnit()) {
                                        actionState = 1;
                                        break;
                                    }
                                    actionState = 0;
                                    break;
                                }
                                moveTowardArea(activeSound.state[8] << 8, activeSound.state[9] << 8, activeSound.state[10] << 8, activeSound.state[11] << 8, true);
                                if (hasPendingPath()) {
                                    if (findHoveredUnit()) {
                                        actionState = 1;
                                    } else {
                                        actionState = 0;
                                    }
                                    updateLeavingFlag();
                                    break;
                                }
                                // A slot can also open when no path was produced, so the action is
                                // not lost when the target cannot be walked to.
                                if (minimapTimer > -1) {
                                    openSlot(minimapTimer);
                                    minimapTimer = -1;
                                    actionState = 4;
                                    break;
                                }
                                if (findHoveredUnit()) {
                                    actionState = 1;
                                    break;
                                }
                                actionState = 0;
                                break;
                            }
                            // Objects without bounds or an anchor open their slot in place,
                            // without moving.
                            clearMoveFlags();
                            if (minimapTimer > -1) {
                                openSlot(minimapTimer);
                                minimapTimer = -1;
                                actionState = 4;
                                break;
                            }
                        }
                        actionState = 0;
                        break;
                    }
                    // State 4 waits until no slot is active and then goes back to hovering or
                    // idle.
                    case 4: {
                        if (!hasActiveSlot()) {
                            if (findHoveredUnit()) {
                                actionState = 1;
                                break;
                            }
                            actionState = 0;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The alarm is raised when a menu is open on a camera layer and the hovered object
                // is gone or has a different state[2] than lastMenuIndex.
                if (cameraMode > 0 && menuOpen && (activeSound == null || lastMenuIndex != activeSound.state[2])) {
                    alarm = true;
                }
            }
            int inputCopy = input;
            // The sound is chosen by the same priority order that picks the state 2 command below,
            // so what is heard matches the command shown. In that order, sound 0 goes with the
            // cases that use command 8.
            if ((input & 0x200) != 0 && actionState == 2) {
                if (isTopRowSlot(currentScreen2)) {
                    // On top-row screens the sound depends on column 6 of the focused unit's
                    // stats: 0 plays sound 0, any other value plays sound 15.
                    if (unitStats[focusIndex2][6] == 0) {
                        playMusic(0);
                    } else {
                        playMusic(15);
                    }
                } else if (retreatPending) {
                    playMusic(15);
                } else if (attackPending) {
                    if (!hasPendingPath()) {
                        playMusic(0);
                    } else {
                        playMusic(1);
                    }
                } else if (activeSound != null) {
                    if (isHoveredDepleted()) {
                        playMusic(0);
                    } else {
                        playMusic(1);
                    }
                } else if (cameraMode != 0) {
                    playMusic(0);
                } else {
                    playMusic(1);
                }
            }
            if (active) {
                int l;
                int r;
                int t;
                int b;
                if (activeWidget != null) {
                    activeWidget.update(frameDelta);
                }
                // The command shown each frame follows the state: 0 shows the idle or out-of-view
                // command, 1 shows the hovered object's state[13], and 2 shows the command of the
                // confirmed action. States 3 and 4 leave the previous command in place.
                switch (actionState) {
                    case 0: {
                        selectCommand(0, false, false, false);
                        if (cameraMode == 0 || cameraX4 >= (l = cameraTarget.view.x) << 8 && cameraX4 <= (r = cameraTarget.view.x + mapWidth) << 8 && cameraY3 >= (t = cameraTarget.view.y) << 8 && cameraY3 <= (b = cameraTarget.view.y + mapHeight) << 8)
                            break;
                        selectCommand(7, false, false, false);
                        break;
                    }
                    case 1: {
                        if (activeSound != null) {
                            selectCommand(activeSound.state[13], true, false, false);
                            break;
                        }
                        selectCommand(0, false, false, false);
                        actionState = 0;
                        break;
                    }
                    case 2: {
                        if (isTopRowSlot(currentScreen2)) {
                            applyCommand(9, 2, false, true, true);
                            break;
                        }
                        if (retreatPending) {
                            selectCommand(7, false, true, true);
                            break;
                        }
                        if (attackPending) {
                            if (hasPendingPath()) {
                                selectCommand(5, false, true, true);
                                break;
                            }
                            selectCommand(8, false, true, true);
                            break;
                        }
                        if (activeSound != null) {
                            if (isHoveredDepleted()) {
                                selectCommand(8, false, true, true);
                                break;
                            }
                            selectCommand(activeSound.state[13], false, true, true);
                            break;
                        }
                        if (cameraMode != 0) {
                            selectCommand(8, false, true, true);
                            break;
                        }
                        selectCommand(0, false, true, true);
                    }
                }
                // The soft cursor shows state 0 while an object is hovered and -1 otherwise, and
                // every marker advances by the same frameDelta.
                if (markers != null) {
                    if (activeSound != null) {
                        setSoftCursorState(0, false);
                    } else {
                        setSoftCursorState(-1, false);
                    }
                    for (int i = 0; i < markers.length; ++i) {
                        markers[i].update(frameDelta);
                    }
                }
            }
        } else {
            handleMapInput(mapInput);
        }
        // The injected mask is cleared on every path, including map input, so it affects a single
        // call.
        compareResult = 0;
    }

}
