/*
 * Keeps a canvas game's shared state in static fields and runs its screens through static methods.
 * Each menu screen is one method taking a phase number: 0 opens its menu, 1 reads keys and sets
 * transition and nextScreen, 2 draws when needsRedraw or fullRedraw is set, and 4 hands over
 * through changeState. handleInput moves an 8.8 fixed-point cursor over the map, finds the enabled
 * building under it and runs that building's slot script, and renderCursor draws the cursor, the
 * selection panel and the hover marker. scrollTo tracks the view origin in a wrapping 676 by 396
 * buffer and lists in dirtyRects the strips that must be redrawn.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field and method shown is static, so all screens share one set of state through the class
 * rather than through an instance.
 */
public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {
    private static int tickCount;
    public static RenderQueue renderer;
    private static boolean paused;
    /**
     * Read by the difficulty menu's back key: 11 sends it back to screen 11, any other value to
     * screen 7.
     */
    private static int returnScreen;
    private static boolean loaded;
    private static boolean started;
    private static int[][] levelGrid;
    private static int currentLevel;
    static boolean hintsOn;
    private static boolean hintsShown;
    static int[] scores;
    private static boolean frameDrawn;
    private static boolean menuDrawn;
    private static boolean cursorDrawn;
    private static int[] keyStates;
    private static int nextScreen;
    private static int screenId;
    private static short[] tileIds;
    private static int mapColumns;
    private static int mapRows;
    private static int tileCount;
    private static short[] tileFlags;
    private static byte[] tileData;
    /**
     * Shared by every setting screen: entry id 36 switches the chosen setting on and 37 switches
     * it off, while toggleMenu preselects index 0 when the setting is on and 1 when it is off.
     */
    private static int[] toggleItems;
    private static int[] mainItems;
    private static int[] optionItems;
    private static int[] modeItems;
    private static int[] worldItems;
    private static int[] world1Items;
    private static int[] world2Items;
    private static int[] world3Items;
    private static int[] world4Items;
    private static int[] bonusWorld1Items;
    private static int[] bonusWorld2Items;
    private static int[] bonusWorld3Items;
    private static int[] bonusWorld4Items;
    /**
     * optionsMenu phase 3 keeps its cursor position in slot 1.
     */
    private static int[] savedIndices;
    /**
     * Handlers compare only the low 28 bits of an entry (mask 0xfffffff) with fixed item ids, so
     * the top four bits never affect a match.
     */
    private static int[] menuItems;
    private static int menuIndex;
    private static int menuCount;
    /**
     * Set to 2 together with nextScreen for a screen change, and to 6 when a submenu switch
     * animation starts.
     */
    private static int transition;
    /**
     * Tells toggleMenu which flag to edit: 1 effects, 2 music, 3 vibration, 5 hints, chosen in
     * optionsMenu from item ids 31, 32, 80 and 82.
     */
    private static int optionId;
    private static int menuId;
    private static int menuAnim;
    /**
     * difficultyMenu waits for this to reach zero or below before it opens the queued submenu.
     */
    private static int menuTimer;
    private static int currentTrack;
    private static boolean musicOn;
    private static boolean effectsOn;
    private static boolean vibrationOn;
    private static int pendingTrack;
    private static Sprite[] enemies;
    private static Sprite[] bullets;
    /**
     * Per building, state[0] and state[1] give the hit rectangle's size next to getX and getY,
     * state[3] is 1 when it can be hovered, and state[4] is its script slot or negative for none.
     */
    private static Sprite[] buildings;
    /**
     * Number of leading buildings entries the hover scan in handleInput visits.
     */
    private static int coinCount2;
    private static Sprite[] neighbors;
    private static int itemCount;
    private static short[] itemIds;
    private static byte[] itemTypes;
    private static short[] itemValues;
    private static int spawnX;
    private static int spawnY;
    static int[] counters;
    private static int bonusCount;
    private static int bonusTimer;
    private static byte stage;
    /**
     * 0 clamps the cursor to the screen and lets movement call updateMovement; any other value
     * clamps it to an areaWidth by areaHeight box starting at cameraTarget's view position.
     */
    static int cameraMode;
    private static Sprite cameraTarget;
    private static int areaWidth;
    private static int areaHeight;
    private static Animator[] markers;
    private static int[][][] frameTables;
    private static Animator pointer;
    /**
     * Cursor position in 8.8 fixed point, pixels shifted left by 8; for example, 12800 is pixel
     * 50.
     */
    private static int camFixedX;
    private static int camFixedY;
    /**
     * Cleared at the start of every handleInput and set to plus or minus 85<<8 (21760) while a
     * direction is held; a nonzero value in mode 0 triggers updateMovement.
     */
    private static int cameraVelX;
    private static int cameraVelY;
    /**
     * Half of this, in pixels, is the margin kept between the cursor and each clamping edge.
     */
    private static int viewWidth3;
    private static int viewHeight3;
    private static Sprite selectedEntity;
    /**
     * Rebuilt from scratch on every handleInput, so it becomes null as soon as the cursor leaves
     * all enabled buildings.
     */
    private static Sprite hoveredEntity;
    /**
     * True from the moment a submenu is queued in nextMenuId and nextMenuItems until the timer
     * runs out and openMenu is called with them.
     */
    private static boolean menuSwitching;
    private static int nextMenuId;
    private static int[] nextMenuItems;
    /**
     * 0 or 1, set from items 142 and 143 of menu 11; with 1, the world entries open the bonus
     * world lists.
     */
    private static int gameMode;
    /**
     * Stays -1 until a level entry is confirmed; any higher value makes the update phase call
     * startGame.
     */
    private static int selectedLevel;
    private static int difficulty;
    /**
     * One row of item ids per level, indexed by currentLevel in hasItem.
     */
    private static int[][] unlockTable;
    /**
     * Buffer-space origin of the view after the last scrollTo; resetScroll parks it one buffer
     * size, 676 by 396, before zero.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Four ints per rectangle (x, y, width, height) packed at index count*4; scrollTo writes at
     * most four rectangles, so 16 slots are needed.
     */
    private static int[] dirtyRects;
    private static int dirtyRectCount;
    private static boolean scrollReset;
    private static boolean dimBackground;
    public static Renderer[] sprites;
    public static boolean needsRedraw;
    public static Graphics graphics = null;
    static boolean fullRedraw;
    static int screenWidth = 640;
    static int screenHeight = 360;
    static int frameDelta;
    static final int FIXED_UNIT;
    private static InputStream resourceStream;
    private static String statusText;
    private static String titleText;
    /**
     * Holds effect bits; clearSelection zeroes the whole value.
     */
    static int activeEffects;
    /**
     * Per-effect parameter rows indexed by effect number; renderCursor writes a colour into effect
     * 8's slot 3 right after starting that effect.
     */
    static int[][] effectParams;
    private static int effectTimer;
    private static int drawCounter;

    /**
     * Runs one frame of map input in this order: cursor movement and clamping, hover scan, action
     * key, then effect and sprite updates.
     */
    private static void handleInput() {
        int pos = findPositiveKeySlot();
        int neg = findNegativeKeySlot();
        int dirX = 0;
        int dirY = 0;
        // Slot values map to eight directions with y growing downward: 2 and 14 move down, 1 and 8
        // up, 3 and 10 left, 4 and 12 right, and 7, 9, 13, 15 are the diagonals.
        switch (pos) {
            case 2:
            case 14:
                dirY = 1;
                break;
            case 1:
            case 8:
                dirY = -1;
                break;
            case 3:
            case 10:
                dirX = -1;
                break;

            case 4:
            case 12:
                dirX = 1;
                break;

            case 7:
                dirX = -1;
                dirY = -1;
                break;

            case 9:
                dirX = 1;
                dirY = -1;
                break;

            case 13:
                dirX = -1;
                dirY = 1;
                break;

            case 15:
                dirX = 1;
                dirY = 1;
                break;
        }
        // Cleared every frame so velocity exists only while a direction is held, which decides
        // whether updateMovement runs further down.
        cameraVelY = cameraVelX = 0;

        if (dirX != 0) {
            // This frame's step is 85 pixels in 8.8 form scaled by frameDelta through fixedScale,
            // so the distance follows elapsed time rather than frame count.
            int i = fixedScale(85 << 8, frameDelta);
            cameraVelX = (dirX * 85) << 8;
            // Horizontal motion is skipped when isNearRightEdge reports the cursor within the
            // 10240 margin (40<<8) unless isInsideBounds holds; vertical motion has no such check.
            if (!isNearRightEdge(camFixedX, cameraVelX, 10240) || isInsideBounds())
                camFixedX += i * dirX;
            // Shifts bind looser than + and -, so the bounds are (viewWidth3/2)<<8 and
            // (screenWidth - viewWidth3/2)<<8; with viewWidth3 at 100 the cursor stays between
            // 12800 and 151040, which is pixels 50 to 590.
            if (cameraMode == 0)
                camFixedX = (camFixedX < viewWidth3 / 2 << 8) ? viewWidth3 / 2 << 8 : ((camFixedX > screenWidth - viewWidth3 / 2 << 8) ? screenWidth - viewWidth3 / 2 << 8 : camFixedX);
            else
                camFixedX = (camFixedX < cameraTarget.view.x + viewWidth3 / 2 << 8) ? cameraTarget.view.x + viewWidth3 / 2 << 8 : ((camFixedX > cameraTarget.view.x + areaWidth - viewWidth3 / 2 << 8) ? cameraTarget.view.x + areaWidth - viewWidth3 / 2 << 8 : camFixedX);
            needsRedraw = true;
        }

        if (dirY != 0) {
            int i = fixedScale(85 << 8, frameDelta);
            camFixedY += i * dirY;
            cameraVelY = (dirY * 85) << 8;
            // Same clamp vertically, but against the literal height 360 rather than screenHeight.
            if (cameraMode == 0)
                camFixedY = (camFixedY < 0 + viewHeight3 / 2 << 8) ? 0 + viewHeight3 / 2 << 8 : ((camFixedY > 360 - viewHeight3 / 2 << 8) ? 360 - viewHeight3 / 2 << 8 : camFixedY);
            else
                camFixedY = (camFixedY < cameraTarget.view.y + viewHeight3 / 2 << 8) ? cameraTarget.view.y + viewHeight3 / 2 << 8 : ((camFixedY > cameraTarget.view.y + areaHeight - viewHeight3 / 2 << 8) ? cameraTarget.view.y + areaHeight - viewHeight3 / 2 << 8 : camFixedY);
            needsRedraw = true;
        }
        int tx = camFixedX, ty = camFixedY;

        // find the first active building under the cursor
        Sprite found = null;
        // Array order decides overlaps: the lowest index whose rectangle holds the cursor and
        // whose state[3] is 1 wins.
        for (int j = 0; j < coinCount2; j++) {
            int[] rect = null;
            Sprite building = buildings[j];
            if (building != null) {
                // The rectangle is rebuilt from the building's current position each frame, so a
                // moved building is hit-tested where it is now.
                rect = new int[4];
                rect[0] = building.getX();
                rect[1] = building.getY();
                rect[2] = building.state[0];
                rect[3] = building.state[1];
            }

            if (pointInRectArray(tx, ty, rect) && buildings[j].state[3] == 1) {
                found = buildings[j];
                break;
            }
        }
        hoveredEntity = found;

        // Slots 5 and 11 act on the hovered building: playMusic(15) and the prompt always run, and
        // only a slot of 0 or more, set by setBuildingSlot, is opened and has its script run.
        switch (neg) {
            case 5:
            case 11:
                if (hoveredEntity != null) {
                    playMusic(15);
                    if (hoveredEntity.state[4] > -1) {
                        showLoadPrompt();
                        openSlot(hoveredEntity.state[4]);
                        runScript();
                    } else {
                        showLoadPrompt();
                    }
                }
                break;
        }

        // updateMovement runs only on frames where the cursor moved and mode 0 is active.
        if ((cameraVelX != 0 || cameraVelY != 0) && cameraMode == 0) {
            updateMovement();
        }

        drawCounter = 1;
        // Effects and sprites advance every frame even with no key held, and needsRedraw is forced
        // so the next paint redraws.
        updateEffects(frameDelta);
        Sprite.updateSprites();
        Sprite.resort(1);
        needsRedraw = true;
    }

    /**
     * Draws the cursor inside effect 5, then, with a selection, a 75 by 75 panel around the cursor
     * holding the selected entity inside effect 8, then the hover marker.
     */
    private static void renderCursor() {
        // Adds half of FIXED_UNIT before dropping the 8 fraction bits, so the pixel is rounded
        // rather than truncated when FIXED_UNIT equals one pixel.
        int cx = camFixedX + (FIXED_UNIT >> 1) >> 8;
        int cy = camFixedY + (FIXED_UNIT >> 1) >> 8;
        beginEffect(5, false);
        renderer.addEntry(0, 0, 640, 360, 17, -9999, -2);
        renderer.addEntry(0, 0, 640, 360, 17, 53, -1);
        if (!cursorDrawn) {
            cursorDrawn = true;
        }
        sprites[13].drawFrame(graphics, 0, cx, cy, 0, 0, 0);
        endEffect(5, false);
        if (selectedEntity != null) {
            saveClip();
            // The offset of 37 on each side centres the 75-pixel panel: 37 + 1 + 37 = 75.
            int sx = (camFixedX + (FIXED_UNIT >> 1) >> 8) - 37;
            int sy = (camFixedY + (FIXED_UNIT >> 1) >> 8) - 37;
            drawPanel(graphics, sx, sy, 75, 75, true, screenHeight);
            beginEffect(8, false);
            effectParams[8][3] = 14803455;
            // The view is moved to the entity's drawX and drawY before drawing, so the entity
            // appears there and not at the cursor.
            Animator view = selectedEntity.view;
            view.x = selectedEntity.drawX;
            view.y = selectedEntity.drawY;
            selectedEntity.view.draw();
            endEffect(8, false);
            restoreClip();
        }
        if (hoveredEntity != null) {
            // markers[14] is moved to the cursor every frame before it is drawn.
            Animator marker = markers[14];
            marker.x = cx;
            marker.y = cy;
            markers[14].draw();
        }
        frameDrawn = true;
    }

    /**
     * With both references null, renderCursor draws neither the panel nor the marker until
     * handleInput finds a building again; itemCount 0 empties the item list without clearing its
     * arrays.
     */
    private static void clearSelection() {
        selectedEntity = null;
        hoveredEntity = null;
        itemCount = 0;
        activeEffects = 0;
        effectTimer = 0;
        activeEffects &= ~0x1de0;
        stopChannel(1);
    }

    /**
     * state[3] is the flag the hover scan in handleInput tests, so a disabled building can't be
     * hovered or activated; null arrays or entries are ignored, but the index is not
     * range-checked.
     */
    private static void setBuildingEnabled(int index, boolean enabled) {
        if (buildings != null && buildings[index] != null) {
            buildings[index].state[3] = enabled ? 1 : 0;
        }
    }

    /**
     * state[4] is the value handleInput passes to openSlot; a negative slot makes activation show
     * only the prompt.
     */
    private static void setBuildingSlot(int index, int slot) {
        if (buildings != null && buildings[index] != null) {
            buildings[index].state[4] = slot;
        }
    }

    /**
     * Drives the chain of menus 11, 12 and 13 to 16 together with the difficulty value, through
     * phases 0, 1, 2 and 4.
     */
    private static void difficultyMenu(int phase) {
        if (phase == 0) {
            openMenu(11, modeItems, 4);
            menuAnim = 1;
            menuTimer = 0;
            menuSwitching = false;
            // -1 means no level is chosen; resetting it here stops an earlier choice from starting
            // a game on the first update.
            selectedLevel = -1;
            difficulty = 0;
            needsRedraw = true;
        }
        if (phase == 1) {
            updateMenu(true);
            boolean acceptInput = true;
            // Leaving this block with break select skips the switch animation at its end, while a
            // plain break out of the inner switch falls through to it.
            select: {
                if (menuSwitching) {
                    // open the next menu once the switch animation has finished
                    if (menuTimer <= 0) {
                        menuSwitching = false;
                        menuAnim = 1;
                        menuTimer = 0;
                        openMenu(nextMenuId, nextMenuItems, 4);
                        needsRedraw = true;
                    }
                } else {
                    int key;
                    // Slots 18, 5 and 11 confirm the current entry; every other key lands in this
                    // branch, where 15 and 7 change difficulty and 19 goes back.
                    if ((key = findNegativeKeySlot()) != 18 && key != 5 && key != 11) {
                        if (key == 7) {
                            difficulty = (difficulty - 1 < 0 ? 3 : difficulty - 1 > 3 ? 0 : difficulty - 1) - 1;
                            needsRedraw = true;
                        } else if (key == 15) {
                            // Cycles 0, 1, 2 and wraps: from 2 the sum 3 is above 2, so it becomes
                            // 0.
                            difficulty = difficulty + 1 < 0 ? 2 : difficulty + 1 > 2 ? 0 : difficulty + 1;
                            needsRedraw = true;
                        } else if (key == 19) {
                            // Back from menu 11 leaves for screen 11 or 7, depending on
                            // returnScreen; a level menu goes back to 12 and menu 12 to 11, both
                            // through the switch animation.
                            switch (menuId) {
                                case 11:
                                    if (returnScreen == 11) {
                                        transition = 2;
                                        nextScreen = 11;
                                        break;
                                    }
                                    transition = 2;
                                    nextScreen = 7;
                                    break;
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                    if (menuId != 12) {
                                        nextMenuId = 12;
                                        nextMenuItems = worldItems;
                                    } else {
                                        nextMenuId = 11;
                                        nextMenuItems = modeItems;
                                    }
                                    // Input is off for this frame, and the queued menu opens only
                                    // after menuTimer runs out in the branch above.
                                    transition = 6;
                                    menuAnim = 0;
                                    acceptInput = false;
                                    menuSwitching = true;
                                    needsRedraw = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        switch (menuId) {
                            case 11:
                                // Item 194 leaves through break select, so it neither queues menu
                                // 12 nor starts the animation.
                                if ((menuItems[menuIndex] & 0xfffffff) != 194) {
                                    if ((menuItems[menuIndex] & 0xfffffff) == 142) {
                                        gameMode = 0;
                                    } else if ((menuItems[menuIndex] & 0xfffffff) == 143) {
                                        gameMode = 1;
                                    }
                                    nextMenuId = 12;
                                    nextMenuItems = worldItems;
                                    break;
                                }
                                break select;
                            case 12:
                                // World entries 168 to 171 queue menus 13 to 16, and gameMode 1
                                // swaps in the bonus list for the same world.
                                if ((menuItems[menuIndex] & 0xfffffff) == 168) {
                                    nextMenuId = 13;
                                    if (gameMode == 1) {
                                        nextMenuItems = bonusWorld1Items;
                                        break;
                                    }
                                    nextMenuItems = world1Items;
                                    break;
                                }
                                if ((menuItems[menuIndex] & 0xfffffff) == 169) {
                                    nextMenuId = 14;
                                    if (gameMode == 1) {
                                        nextMenuItems = bonusWorld2Items;
                                        break;
                                    }
                                    nextMenuItems = world2Items;
                                    break;
                                }
                                if ((menuItems[menuIndex] & 0xfffffff) == 170) {
                                    nextMenuId = 15;
                                    if (gameMode == 1) {
                                        nextMenuItems = bonusWorld3Items;
                                        break;
                                    }
                                    nextMenuItems = world3Items;
                                    break;
                                }
                                if ((menuItems[menuIndex] & 0xfffffff) == 171) {
                                    nextMenuId = 16;
                                    if (gameMode == 1) {
                                        nextMenuItems = bonusWorld4Items;
                                        break;
                                    }
                                    nextMenuItems = world4Items;
                                }
                                break;
                            case 13:
                                if (gameMode == 1) {
                                    selectedLevel = 0 + menuIndex;
                                    break select;
                                }
                                selectedLevel = 0 + menuIndex;
                                break select;
                            case 14:
                                if (gameMode == 1) {
                                    selectedLevel = 3 + menuIndex;
                                    break select;
                                }
                                selectedLevel = 3 + menuIndex;
                                break select;
                            // Each world adds a base of 0, 3, 6 or 9 to the menu index; menu 15 at
                            // index 2 gives 6 + 2 = 8, and break select skips the animation so the
                            // game starts below.
                            case 15:
                                if (gameMode == 1) {
                                    selectedLevel = 6 + menuIndex;
                                    break select;
                                }
                                selectedLevel = 6 + menuIndex;
                                break select;
                            case 16:
                                if (gameMode == 1) {
                                    selectedLevel = 9 + menuIndex;
                                    break select;
                                }
                                selectedLevel = 9 + menuIndex;
                                break select;
                            default:
                                break select;
                        }
                        transition = 6;
                        menuAnim = 0;
                        acceptInput = false;
                        menuSwitching = true;
                        needsRedraw = true;
                    }
                }
            }
            // Checked after the key handling, so startGame receives the difficulty as it stood
            // when the level was confirmed.
            if (selectedLevel > -1) {
                startGame(gameMode, difficulty);
            }
            // acceptInput is false only on the frame a submenu switch starts.
            processMenu(acceptInput);
        }
        if (phase == 2) {
            if (needsRedraw || fullRedraw) {
                // With dimBackground, a translucent colour goes over what is already drawn instead
                // of redrawing the background.
                if (dimBackground) {
                    graphics.setColor(-2146365167);
                    fillAlphaRect(graphics, 0, 0, screenWidth, 360);
                } else {
                    drawBackground();
                }
                // State 6 is the one fadeScreen sets; while it holds, the title bar and title are
                // not drawn.
                if (getState() != 6) {
                    drawTitleBar(screenHeight >> 1, -1341058799, true);
                    drawTitle(167, screenHeight >> 1);
                }
                drawPanel(graphics, 0, 0, screenWidth, screenHeight, true, screenHeight);
                sprites[84].setStyle(3);
                // x 320 is half of the 640-pixel width and serves as the anchor for both text
                // lines.
                sprites[84].drawString(graphics, "-Press 3-9 to change-", 320, 270, 3);
                sprites[84].drawString(graphics, new StringBuffer().append("Difficulty : ").append(difficulty).toString(), 320, 290, 3);
            }
            frameDrawn = false;
            menuDrawn = false;
        }
        if (phase == 4) {
            // Hands over through changeState; unless a full redraw is pending, the menu animation
            // restarts from zero.
            changeState(0, 2, true);
            if (!fullRedraw) {
                menuAnim = 1;
                menuTimer = 0;
            }
        }
    }

    /**
     * Phase 1 calls startFade and enters state 6 only once, because the state check keeps later
     * updates from restarting it; phase 2 fills the full 640 by 360 area black, and phase 4 leaves
     * through changeState(-1, -1, false).
     */
    private static void fadeScreen(int phase) {
        if (phase == 1 && getState() != 6) {
            startFade(30, 0, false, true);
            setState(6);
        }
        if (phase == 2) {
            graphics.setColor(0);
            fillRect(graphics, 0, 0, 640, 360);
        }
        if (phase == 4) {
            changeState(-1, -1, false);
            needsRedraw = true;
        }
    }

    private static void optionsMenu(int phase) {
        if (phase == 0) {
            openMenu(1, optionItems, 4);
            // Items 79 and 74 are made visible each time the options menu opens.
            setItemVisible(79, true);
            setItemVisible(74, true);
            menuAnim = 1;
            menuTimer = 0;
            needsRedraw = true;
        }
        if (phase == 3) {
            // Stores the cursor position in savedIndices[1].
            savedIndices[1] = menuIndex;
        }
        if (phase == 1) {
            updateMenu(true);
            int key;
            if ((key = findNegativeKeySlot()) != 18 && key != 5 && key != 11) {
                // Slot 19 goes back to screen 11 without changing any setting.
                if (key == 19) {
                    playMusic(15);
                    transition = 2;
                    nextScreen = 11;
                }
            } else {
                playMusic(15);
                // Each setting entry goes to screen 13, with optionId telling toggleMenu which
                // flag to edit; other entries only trigger playMusic(15).
                if ((menuItems[menuIndex] & 0xfffffff) == 31) {
                    transition = 2;
                    nextScreen = 13;
                    optionId = 1;
                } else if ((menuItems[menuIndex] & 0xfffffff) == 32) {
                    transition = 2;
                    nextScreen = 13;
                    optionId = 2;
                } else if ((menuItems[menuIndex] & 0xfffffff) == 80) {
                    transition = 2;
                    nextScreen = 13;
                    optionId = 3;
                } else if ((menuItems[menuIndex] & 0xfffffff) == 82) {
                    transition = 2;
                    nextScreen = 13;
                    optionId = 5;
                }
            }
            processMenu(true);
        }
        if (phase == 2) {
            if (needsRedraw || fullRedraw) {
                graphics.setColor(-2146365167);
                fillAlphaRect(graphics, 0, 0, screenWidth, 360);
                drawTitleBar(screenHeight >> 1, -1341058799, true);
                drawTitle(71, screenHeight >> 1);
                drawPanel(graphics, 0, 0, screenWidth, screenHeight, true, screenHeight);
            }
            menuDrawn = false;
            frameDrawn = false;
        }
        if (phase == 4) {
            changeState(0, 2, true);
            needsRedraw = true;
        }
    }

    private static void toggleMenu(int phase) {
        if (phase == 0) {
            openMenu(-1, toggleItems, 4);
            // preselect the entry matching the current setting
            if (optionId == 1) {
                // The preselected index reflects the current value: 0 when the setting is on, 1
                // when it is off.
                menuIndex = effectsOn ? 0 : 1;
            }
            if (optionId == 2) {
                menuIndex = musicOn ? 0 : 1;
            }
            if (optionId == 3) {
                menuIndex = vibrationOn ? 0 : 1;
            }
            if (optionId == 5) {
                menuIndex = hintsOn ? 0 : 1;
            }
            menuAnim = 1;
            menuTimer = 0;
            needsRedraw = true;
        }
        if (phase == 1) {
            updateMenu(true);
            int key;
            if ((key = findNegativeKeySlot()) != 18 && key != 5 && key != 11) {
                if (key == 19) {
                    playMusic(15);
                    transition = 2;
                    nextScreen = 12;
                }
            } else {
                // Entry 36 turns the chosen setting on and 37 turns it off, and each is saved at
                // once; after either, or any other entry, the screen returns to 12.
                if ((menuItems[menuIndex] & 0xfffffff) == 36) {
                    switch (optionId) {
                        case 1:
                            effectsOn = true;
                            saveSettings();
                            playMusic(15);
                            break;
                        case 2:
                            musicOn = true;
                            saveSettings();
                            // Switching music on: if effects are on or a track is pending, only
                            // playMusic(15) runs; otherwise playTrack restarts the last track, or
                            // track 0 when there is none.
                            if (effectsOn) {
                                playMusic(15);
                                break;
                            }
                            if (pendingTrack > -1) {
                                playMusic(15);
                                break;
                            }
                            if (currentTrack > -1) {
                                playTrack(currentTrack, false);
                                break;
                            }
                            playTrack(0, false);
                            break;
                        case 3:
                            vibrationOn = true;
                            saveSettings();
                            playMusic(15);
                            // Calls vibrate(300) right after enabling vibration.
                            vibrate(300);
                            break;
                        case 5:
                            hintsOn = true;
                            hintsShown = true;
                            saveSettings();
                            playMusic(15);
                            break;
                        default:
                            break;
                    }
                } else if ((menuItems[menuIndex] & 0xfffffff) == 37) {
                    switch (optionId) {
                        case 1:
                            // Switching effects, music or vibration off plays nothing; only
                            // switching hints off calls playMusic(15).
                            effectsOn = false;
                            saveSettings();
                            break;
                        case 2:
                            // Channel 0 is stopped before the music flag is cleared and saved.
                            stopChannel(0);
                            musicOn = false;
                            saveSettings();
                            break;
                        case 3:
                            vibrationOn = false;
                            saveSettings();
                            break;
                        case 5:
                            hintsOn = false;
                            hintsShown = false;
                            saveSettings();
                            playMusic(15);
                            break;
                        default:
                            break;
                    }
                }
                transition = 2;
                nextScreen = 12;
            }
            processMenu(true);
        }
        if (phase == 2) {
            if (needsRedraw || fullRedraw) {
                graphics.setColor(-2146365167);
                fillAlphaRect(graphics, 0, 0, screenWidth, 360);
                int titleId = -1;
                // Title ids match the option item ids from optionsMenu, so the toggle screen shows
                // the setting being edited; an unknown optionId leaves -1 and the title bar's flag
                // false.
                switch (optionId) {
                    case 1:
                        titleId = 31;
                        break;
                    case 2:
                        titleId = 32;
                        break;
                    case 3:
                        titleId = 80;
                        break;
                    case 5:
                        titleId = 82;
                        break;
                    default:
                        break;
                }
                drawTitleBar(screenHeight >> 1, -1341058799, titleId > -1);
                drawTitle(titleId, screenHeight >> 1);
                drawPanel(graphics, 0, 0, screenWidth, screenHeight, true, screenHeight);
            }
            frameDrawn = false;
            menuDrawn = false;
        }
        if (phase == 4) {
            changeState(0, 2, true);
            needsRedraw = true;
        }
    }

    /**
     * Returns 1 for any id of 1000 or more; otherwise it returns 1 only if
     * unlockTable[currentLevel] contains the id. With row {5, 9}, hasItem(9) is 1, hasItem(7) is 0
     * and hasItem(1200) is 1.
     */
    public static int hasItem(int id) {
        if (id >= 1000) {
            return 1;
        }
        int[] items = unlockTable[currentLevel];
        for (int i = items.length - 1; i >= 0; i--) {
            if (items[i] == id) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Parks the origin one buffer size before zero and sets scrollReset, so the next scrollTo
     * recentres and redraws the whole 676 by 396 buffer.
     */
    private static void resetScroll() {
        scrollX = -676;
        scrollY = -396;
        dirtyRectCount = 0;
        scrollReset = true;
    }

    // Computes the up to four wrapped rectangles that need redrawing after scrolling to (x, y).
    public static void scrollTo(int x, int y) {
        dirtyRectCount = 0;
        // A jump larger than one screen, 640 across or 360 down, in either axis forces a reset.
        if ((x - scrollX < 0 ? -(x - scrollX) : x - scrollX) > 640 || (y - scrollY < 0 ? -(y - scrollY) : y - scrollY) > 360) {
            scrollReset = true;
        }
        if (scrollReset) {
            // After a reset the origin sits a full buffer behind the target, so the rectangles
            // cover the whole buffer. For x 100, y 50 they are 576x346 at (100,50), 100x346 at
            // (0,50), 576x50 at (100,0) and 100x50 at (0,0).
            scrollX = x - 676;
            scrollY = y - 396;
            scrollReset = false;
        }
        boolean snappedX = false;
        // A move of 0 to 36 pixels ahead of the origin is snapped back on that axis, so nothing is
        // redrawn there. If both axes snap, the call returns with no rectangles and the origin
        // unchanged.
        if (x >= scrollX && x <= scrollX + 36) {
            x = scrollX;
            snappedX = true;
        }
        if (y >= scrollY && y <= scrollY + 36) {
            y = scrollY;
            if (snappedX) {
                return;
            }
        }
        // A move backward pushes the target 36 pixels further, so the new origin lands 36 before
        // the requested position; from scrollX 100 to x 80 it becomes 44.
        if (x < scrollX) {
            x -= 36;
        }
        if (y < scrollY) {
            y -= 36;
        }
        int dx = x - scrollX;
        int dy = y - scrollY;
        // Java's % keeps the sign of the left operand, so negative origins give negative
        // remainders; the loops below lift them into 0..675 and 0..395.
        int fromX = scrollX % 676;
        int fromY = scrollY % 396;
        int toX = x % 676;
        int toY = y % 396;
        // For a backward move the ends swap, so the range always runs from lower to higher buffer
        // position; 100 back to 44 gives the strip from 44 to 100.
        if (dx < 0) {
            int swap = fromX;
            fromX = toX;
            toX = swap;
        }
        if (dy < 0) {
            int swap = fromY;
            fromY = toY;
            toY = swap;
        }
        for (; fromX < 0; fromX += 676) {}
        for (; fromY < 0; fromY += 396) {}
        for (; toX < 0; toX += 676) {}
        for (; toY < 0; toY += 396) {}
        int endX;
        int wrapX;
        // A range that does not wrap ends at toX; otherwise it runs to the buffer edge and needs a
        // second piece from 0 to toX. An axis with no movement has from equal to to, so its range
        // spans the full buffer.
        if (toX > fromX) {
            endX = toX;
            wrapX = 0;
        } else {
            endX = 676;
            wrapX = toX;
        }
        int endY;
        int wrapY;
        if (toY > fromY) {
            endY = toY;
            wrapY = 0;
        } else {
            endY = 396;
            wrapY = toY;
        }
        // Part 0 is the main piece, 1 the piece wrapped in x, 2 the piece wrapped in y and 3 the
        // piece wrapped in both; a part whose wrap size is 0 is skipped. Scrolling from (0,0) to
        // (100,10) snaps y and yields a single 100 by 396 rectangle at (0,0).
        for (int part = 0; part < 4; part++) {
            if ((part != 1 && part != 3 || wrapX != 0) && (part != 2 && part != 3 || wrapY != 0)) {
                dirtyRects[dirtyRectCount << 2] = part != 0 && part != 2 ? 0 : fromX;
                dirtyRects[(dirtyRectCount << 2) + 1] = part != 0 && part != 1 ? 0 : fromY;
                dirtyRects[(dirtyRectCount << 2) + 2] = part != 0 && part != 2 ? wrapX : endX - fromX;
                dirtyRects[(dirtyRectCount << 2) + 3] = part != 0 && part != 1 ? wrapY : endY - fromY;
                dirtyRectCount++;
            }
        }
        // The origin is stored only after the rectangles are built, so this call's ranges are
        // measured from the previous origin.
        scrollX = x;
        scrollY = y;
    }
}
