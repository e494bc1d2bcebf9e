/*
 * Runs map-cursor control, unit selection, command-widget targeting and timed scripts for a canvas
 * game whose state lives entirely in static fields. Positions are 8.8 fixed point, so a value
 * shifted left by 8 is a pixel count, and adding TILE_SIZE >> 1 before shifting right by 8 rounds
 * to the nearest pixel. handleMapInput moves the cursor by the drag deltas or hops between units.
 * updateCursors then places the corner markers and the command widget on what is selected and
 * draws unit info boxes. Scripts must be parsed by loadScript before startScript, and
 * advanceScript is then called once per frame until it returns false.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {
    private static int menuIndex;
    private static int lastKey;
    private static int rowHeight;
    private static int depth;
    private static int uiTimer;
    /**
     * Any value other than -1 makes updateCursors return before drawing anything, and it also
     * disables the info drawn for the free cursor.
     */
    private static int cameraY2;
    private static int[][] tileMap;
    private static int currentScreen2;
    static int spriteCount;
    private static boolean hold;
    private static boolean showText;
    private static int[] spriteXs;
    private static int[] spriteYs;
    private static int[] spriteFlags;
    private static short[] unitLevels;
    private static long seed;
    private static int enemyCount;
    private static byte[] byteBuffer;
    private static byte[] byteBuffer2;
    private static int[] cellFlags;
    private static short cursorIndex;
    private static Sprite activeDialog;
    private static Sprite[] units;
    private static int actorCount;
    private static Sprite[] enemies;
    private static Sprite[] itemSprites;
    private static Sprite[] bullets;
    private static Sprite[] buildings;
    static int cameraX5;
    static int scrollY;
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Cursor X in screen space as 8.8 fixed point; camera offsets are subtracted when a unit is
     * selected so it stays relative to the view.
     */
    private static int cameraX4;
    private static int cameraY3;
    /**
     * Horizontal input delta in fixed point per unit of frameDelta; in unit-hopping mode only its
     * sign matters, as the direction passed to findNearest.
     */
    private static int dragDeltaX3;
    /**
     * Vertical counterpart of dragDeltaX3: it is added to cameraY3 and checked against the bottom
     * edge.
     */
    private static int ammo;
    /**
     * Frame bounds of the current command icon, filled by applyCommand in free-cursor mode and
     * used by clampCamera: this one is the left edge, bombCount the top and pathStart the bottom.
     */
    private static int frameCounter2;
    private static int bombCount;
    private static int pathStart;
    private static int controlMode;
    private static int activeScreen;
    static Sprite selectedUnit;
    /**
     * Index into units of the selected unit, or -1 when none is under the cursor.
     */
    private static int bonusC;
    private static int altTarget;
    private static int iconScale;
    private static Animator activeWidget;
    private static Animator[] markers;
    private static boolean isSelecting;
    private static boolean active;
    private static int[][] activeMap;
    private static int menusCount;
    /**
     * Index of the running script, or -1 when none runs; isScriptRunning tests only this.
     */
    private static int fadeAlpha;
    private static byte[] scriptData;
    private static boolean scriptPaused;
    /**
     * For each script, the byte offset into scriptData of each entry header, built by loadScript.
     */
    private static short[][] levelData;
    private static short[] noteTable;
    private static int[] scriptTimers;
    /**
     * Per-entry type byte of the running script; type 2 entries are bound to a sprite in
     * actorSprites.
     */
    private static byte[] musicBuffer;
    private static Sprite[] actorSprites;
    /**
     * Per-entry count read from the entry header; zero marks the entry as finished in
     * stepScriptCommand.
     */
    private static short[] barData;
    /**
     * Per-script flags given to startScript; bit 0 is read by isScriptRepeating.
     */
    private static byte[] scriptFlags;
    private static int[] queueBuffer;
    private static short[] costTable;
    private static int[][] gridCells;
    static int frameCounter;
    private static Animator bonusFrame;
    private static byte[] scriptFrames;
    private static short[][] unitStats;
    private static Animator cursorSprite;
    private static short[] animLengths;
    static int cameraMode;
    private static boolean menuOpen;
    private static Animator hoverCursor;
    private static short[] menuAnimY;
    private static short[] angleTable;
    private static Animator mapCursor;
    private static short[] menuAnimSpeeds;
    private static boolean fullRedraw;
    public static Renderer[] spriteSystem;
    private static Renderer hudRenderer;
    public static Graphics graphics = null;
    static int screenWidth = 640;
    static int screenHeight = 360;
    /**
     * Elapsed time for this frame; used to scale cursor velocity and to count script timers down.
     */
    static int frameDelta;
    static final int TILE_SIZE = 256;

    /**
     * Both deltas are zeroed regardless of the x and y arguments, which are not used.
     */
    private static void clearDragDelta(int x, int y) {
        dragDeltaX3 = 0;
        ammo = 0;
    }

    /**
     * In mode 0 the cursor moves freely by the deltas and is clamped; in mode 1 a horizontal delta
     * hops to the nearest unit in that direction, and the camera glides to centre it.
     */
    private static void handleMapInput(boolean keepSelection) {
        if (controlMode == 0) {
            // Horizontal movement is blocked only when the cursor is within the edge margin in the
            // direction of travel and isEdgeScrollAllowed is false; vertical movement has no such
            // check.
            if (!canScrollRight() || isEdgeScrollAllowed()) {
                cameraX4 += scaleVelocity(dragDeltaX3, frameDelta);
            }

            cameraY3 += scaleVelocity(ammo, frameDelta);

            clampCamera();
        } else if (controlMode == 1) {
            if (!keepSelection) {
                int target = -1;
                if (dragDeltaX3 != 0) {
                    if (selectedUnit != null) {
                        target = findNearest(bonusC, dragDeltaX3);
                    } else {
                        target = findNearest(-1, dragDeltaX3);
                    }
                }
                // A hop counts only when it lands on a different unit; otherwise the current unit
                // is reselected when move flag 2 is set, which recentres the cursor on it.
                if ((target > -1) && (target != bonusC)) {
                    playSound(14);
                    // The glide target places the unit centre (position plus half its state[0]
                    // width and state[1] height) in the middle of the view.
                    int centerX = units[target].worldX + (units[target].state[0] >> 1);
                    int centerY = units[target].worldY + (units[target].state[1] >> 1);
                    startMove(centerX - (viewWidth / 2), centerY - (viewHeight / 2), 130 << 8, 130 << 8, true);
                    selectUnit(target);
                } else if ((bonusC > -1) && (hasMoveFlag(2))) {
                    selectUnit(bonusC);
                }
            } else {
                selectUnit(bonusC);
            }
            // The neighbours on each side are cached after every hop so the next hop and the icons
            // know them.
            if (dragDeltaX3 != 0) {
                altTarget = findNearest(bonusC, -1);
                iconScale = findNearest(bonusC, 1);
            }
        }
    }

    private static boolean selectCommand(int command, boolean force, boolean selecting, boolean alternate) {
        return applyCommand(command, selecting ? 1 : -1, force, selecting, alternate);
    }

    /**
     * Command 10 hides the widget. Otherwise the slot comes from the selected unit's stats on the
     * top-row screen, or from activeMap[command][0 or 1] on other screens. A slot of -1 hides the
     * widget and zeroes the frame bounds. The return is true only when the widget was retargeted.
     */
    private static boolean applyCommand(int command, int direction, boolean force, boolean selecting, boolean alternate) {
        if (command == 10) {
            isSelecting = false;
            activeWidget.setTarget(-1, -1);
            return true;
        }

        boolean wasTargeted = false;
        isSelecting = selecting;
        int slot;
        if (isTopRowSlot(currentScreen2)) {
            slot = -1;
            int unitIndex = bonusC;
            if ((unitIndex >= 0) && (unitIndex < actorCount)) {
                int frameIndex = findFrameIndex(unitIndex);
                if (frameIndex >= 0) {
                    slot = unitStats[frameIndex][2];
                }
            }
        } else {

            // In camera mode 0, command 0 is served by row 5 of activeMap.
            if ((cameraMode == 0) && (command == 0)) {
                command = 5;
            }
            int column = (alternate ? 1 : 0);
            slot = activeMap[command][column];
        }

        if (slot != -1) {

            // Unless forced, retargeting is skipped when the widget already shows this slot, which
            // avoids restarting its animation.
            if ((force || (!force && (activeWidget.target != slot)))) {

                // The widget is first set to Animator.tableState and only then to the slot, so the
                // new target starts from that state.
                activeWidget.setTarget(Animator.tableState, 1);

                activeWidget.setTarget(slot, direction);
                wasTargeted = true;

                if (controlMode == 0) {
                    int frame = activeMap[command][2];

                    frameCounter2 = spriteSystem[1].getFrameLeft(frame);
                    spriteSystem[1].getFrameWidth(frame);
                    bombCount = spriteSystem[1].getFrameTop(frame);
                    pathStart = bombCount + spriteSystem[1].getFrameHeight(frame);
                }
            }
        } else {
            activeWidget.setTarget(-1, 1);
            frameCounter2 = 0;
            bombCount = 0;
            pathStart = 0;
        }
        return wasTargeted;
    }

    /**
     * Only state 0 shows the four markers, as targets 12 to 15. They are reset first and assigned
     * only when marker 0 is not already at 12, so repeated calls return true only on the first
     * change. Any other state hides all four.
     */
    private static boolean setSoftCursorState(int cursorState, boolean force) {
        boolean changed = false;
        int firstTarget = -1;
        switch (cursorState) {
            case 0:
                firstTarget = 12;
                break;
            default:
                break;
        }
        if (firstTarget <= -1) {

            markers[0].setTarget(-1, 1);
            markers[1].setTarget(-1, 1);
            markers[2].setTarget(-1, 1);
            markers[3].setTarget(-1, 1);
        } else if (markers[0].target != 12) {

            markers[0].setTarget(-1, 1);
            markers[1].setTarget(-1, 1);
            markers[2].setTarget(-1, 1);
            markers[3].setTarget(-1, 1);

            markers[0].setTarget(12, -1);
            markers[1].setTarget(13, -1);
            markers[2].setTarget(14, -1);
            markers[3].setTarget(15, -1);
            changed = true;
        }
        return changed;
    }

    private static boolean canScrollDown() {
        return isNearBottomEdge(cameraY3, ammo, 9472);
    }

    private static boolean isNearBottomEdge(int position, int delta, int margin) {
        // Margins are fixed point: 9472 is 37 << 8, so with a 360 pixel screen, moving down is
        // near the edge once the position passes 323 pixels, and moving up is near the edge below
        // 37 pixels.
        return (((delta > 0) && (((screenHeight << 8) - position) < margin)) || ((delta) < 0 && (position < margin)));
    }

    private static boolean canScrollRight() {
        return isNearRightEdge(cameraX4, dragDeltaX3, 9472);
    }

    /**
     * With the default 640 pixel width and a positive delta, a cursor at 610 << 8 is 30 pixels
     * from the right edge, less than the 37 pixel margin, so this returns true.
     */
    private static boolean isNearRightEdge(int position, int delta, int margin) {
        return (((delta > 0) && (((screenWidth << 8) - position) < margin)) || ((delta) < 0 && (position < margin)));
    }

    private static void updateCursors() {
        if (!active) {
            return;
        }
        // Nothing is drawn while a script runs, a slot is active, control mode 2 is set or
        // cameraY2 is in use.
        if (isScriptRunning() || hasActiveSlot() || (controlMode == 2) || (cameraY2 != -1)) {
            return;
        }
        if (selectedUnit != null) {
            if (!isTopRowSlot(currentScreen2)) {

                int unitX = selectedUnit.worldX;
                int unitY = selectedUnit.worldY;

                int unitWidth = selectedUnit.state[0];
                int unitHeight = selectedUnit.state[1];

                // Markers 0 to 3 go to the unit's top-left, bottom-left, top-right and
                // bottom-right corners, using state[0] as width and state[1] as height.
                if (markers[0].target > -1) {
                    markers[0].x = Sprite.toScreenX(unitX) + (TILE_SIZE >> 1) >> 8;
                    markers[0].y = Sprite.toScreenY(unitY) + (TILE_SIZE >> 1) >> 8;
                    markers[0].refresh();
                }
                if (markers[1].target > -1) {
                    markers[1].x = Sprite.toScreenX(unitX) + (TILE_SIZE >> 1) >> 8;
                    markers[1].y = Sprite.toScreenY(unitY + unitHeight) + (TILE_SIZE >> 1) >> 8;
                    markers[1].refresh();
                }
                if (markers[2].target > -1) {
                    markers[2].x = Sprite.toScreenX(unitX + unitWidth) + (TILE_SIZE >> 1) >> 8;
                    markers[2].y = Sprite.toScreenY(unitY) + (TILE_SIZE >> 1) >> 8;
                    markers[2].refresh();
                }
                if (markers[3].target > -1) {
                    markers[3].x = Sprite.toScreenX(unitX + unitWidth) + (TILE_SIZE >> 1) >> 8;
                    markers[3].y = Sprite.toScreenY(unitY + unitHeight) + (TILE_SIZE >> 1) >> 8;
                    markers[3].refresh();
                }

                if ((isAlternateSlot(currentScreen2) && selectedUnit.state[14] != -1) && (peekCurrentId() == 22)) {
                    // info box drawn above the selected unit, kept inside the screen width
                    int boxX = selectedUnit.worldX - cameraX5 - (selectedUnit.state[0] >> 1) + (TILE_SIZE >> 1) >> 8;
                    int boxY = (selectedUnit.worldY - scrollY + (TILE_SIZE >> 1) >> 8) - 52;

                    // The 187 pixel box is kept on a 640 pixel screen: a box at x = 500 would end
                    // at 687, so it is moved to 453, which is 640 - 187.
                    if (boxX < 0) {
                        boxX = 0;
                    } else if ((boxX + 187) > 640) {
                        boxX = 453;
                    }

                    String title = getString(selectedUnit.state[2]);
                    spriteSystem[83].setIndex(0);

                    // The detail line is string 1327 followed by the number of active sprites
                    // counted for the unit's state[14] group.
                    String detail = getString(1327) + " " + countActiveSprites(selectedUnit.state[14], 1);
                    int boxHeight = 52;
                    int boxWidth = 187;

                    graphics.setColor(-1341058799);
                    fillRect2(graphics, boxX, boxY, boxWidth, boxHeight);
                    graphics.setColor(16777215);
                    drawRect(graphics, boxX, boxY, boxWidth, boxHeight);
                    showMessage(title, 83, 0, boxX + 4, boxY + 6, 20, 179);

                    showMessage(detail, 83, 2, boxX + 4, boxY + boxHeight - 6 + 2, 36, 179);
                } else if ((isAlternateSlot(currentScreen2)
                        && (selectedUnit.state[14] == -1) && (!hasActiveSlot()) && (!isScriptRunning())) && ((activeScreen == 1) || (activeScreen == 2) || (activeScreen == 3) || (activeScreen == 4)
                )) {
                    drawUnitInfo(84, 3);
                }
            }
        }
        // Over empty map on a normal screen, unit info is drawn only on active screens 1 to 4
        // while no slot or script is active; otherwise menuOpen is cleared.
        if ((!fullRedraw && (cameraY2 == -1) && !isTopRowSlot(currentScreen2)) && (!isAlternateSlot(currentScreen2))) {
            if ((!hasActiveSlot() && !isScriptRunning()) && ((activeScreen == 1) || (activeScreen == 2) || (activeScreen == 3) || (activeScreen == 4)
            )) {
                drawUnitInfo(84, 3);
            } else {
                menuOpen = false;
            }
        }
        if (isTopRowSlot(currentScreen2)) {
            int frameIndex = findFrameIndex(bonusC);
            if (frameIndex == -1) {
                selectUnit(findNearest(-1, 1));
            }
            // On the top-row screen the widget follows the stored stats position of the selected
            // unit; stats positions are whole pixels, so they are shifted into fixed point before
            // conversion.
            int cursorX = Sprite.toScreenX(unitStats[frameIndex][4] << 8) + (TILE_SIZE >> 1) >> 8;
            int cursorY = Sprite.toScreenY(unitStats[frameIndex][5] << 8) + (TILE_SIZE >> 1) >> 8;
            activeWidget.x = cursorX;
            activeWidget.y = cursorY;
        } else {
            int cursorX = cameraX4 + (TILE_SIZE >> 1) >> 8;
            int cursorY = cameraY3 + (TILE_SIZE >> 1) >> 8;
            activeWidget.x = cursorX;
            activeWidget.y = cursorY;
        }
        // On the top-row screen the widget is refreshed only when the current id is 21.
        if (!isTopRowSlot(currentScreen2) || peekCurrentId() == 21) {
            activeWidget.refresh();
        }
    }

    /**
     * Picks the first unit, in array order, that is active (state[3] non-zero), contains the
     * cursor and belongs to the current camera mode (state[12]). Both bonusC and selectedUnit are
     * overwritten even when nothing is found.
     */
    private static boolean findHoveredUnit() {

        int found = -1;
        int pointX = cameraX4;
        int pointY = cameraY3;
        for (int index = 0; index < actorCount; index++) {
            if ((units[index].state[3] != 0)
                    && containsPoint(pointX, pointY, getEntryInfo(index))
                    && (units[index].state[12] == cameraMode)) {
                found = index;
                break;
            }
        }
        bonusC = found;
        selectedUnit = findEntry(found);

        return ((bonusC > -1) && (null != selectedUnit));
    }

    private static void selectUnit(int index) {
        // Out-of-range indices, including the -1 that findNearest can return, leave the selection
        // unchanged.
        if ((index < 0) || (index >= actorCount)) {
            return;
        }
        selectedUnit = units[index];
        bonusC = index;

        // The cursor is put on the unit's centre in screen space, its world position minus the
        // camera offset.
        cameraX4 = units[index].worldX + (units[index].state[0] >> 1) - cameraX5;
        cameraY3 = units[index].worldY + (units[index].state[1] >> 1) - scrollY;

        if (controlMode == 1) {

            altTarget = findNearest(bonusC, -1);
            iconScale = findNearest(bonusC, 1);
        }
    }

    /**
     * Clamping happens only while a dialog is shown. X is kept between 9 pixels (2304 is 9 << 8)
     * and the screen width, and is pushed right of the dialog's lower-left area plus the icon's
     * left offset.
     */
    private static void clampCamera() {
        int camRight = screenWidth;
        if (activeDialog != null) {
            int dialogHalfWidth = hudRenderer.getFrameWidth(14);
            int dialogHalfHeight = hudRenderer.getFrameHeight(14);

            if ((cameraX4 - 2304) < 0) {
                cameraX4 = 2304;
            } else if (cameraX4 > (camRight << 8)) {
                cameraX4 = camRight << 8;
            } else if ((cameraX4 < ((dialogHalfWidth + (frameCounter2 < 0 ? -frameCounter2 : frameCounter2)) << 8))
                    && (cameraY3 > ((360 - dialogHalfHeight) << 8))) {
                cameraX4 = (dialogHalfWidth + (frameCounter2 < 0 ? -frameCounter2 : frameCounter2)) << 8;
            }
            // Hitting the top limit returns at once, so the bottom limit is not applied in the
            // same call.
            if ((cameraY3 - 2304) < 0) {
                cameraY3 = 2304;
                return;
            }
            // The bottom limit leaves half the icon height below the cursor: with pathStart -
            // bombCount = 40 the cursor stops at 340 << 8.
            if ((cameraY3 + ((pathStart - bombCount) >> 1 << 8)) > (360 << 8)) {
                cameraY3 = (360 - ((pathStart - bombCount) >> 1)) << 8;
            }
        }
    }

    private static void centerCamera() {
        cameraX4 = screenWidth >> 1 << 8;
        cameraY3 = screenHeight >> 1 << 8;
    }

    private static int getOwnerFlag(int screen) {
        if (isTopRowSlot(screen)) {
            return 1;
        }
        return 0;
    }

    private static boolean isHoveredDepleted() {
        if (isAlternateSlot(currentScreen2) && (selectedUnit.state[14] != -1) && (peekCurrentId() == 22)
                && (countActiveSprites(selectedUnit.state[14], 1) < 1)) {
            return true;
        }
        return false;
    }

    /**
     * Makes one pass over the script data to record entry offsets and size the per-entry buffers.
     * The layout read is: a 16-bit script count, then per script a skipped 16-bit field, an entry
     * count byte and another skipped 16-bit field. Each entry holds a type byte, a skipped byte
     * and a type-dependent field, then a 16-bit block count. Each block holds a skipped 16-bit
     * field, an unsigned op count and 16-bit opcodes with their argument bytes.
     */
    private static void loadScript(byte[] data) {
        byte maxEntries = 0;
        int pos = 0;
        scriptData = data;
        menusCount = readShort(data, 0);
        pos += 2;
        levelData = new short[menusCount][];

        for (int i = 0; i < menusCount; i++) {

            pos += 2;

            byte entryCount = data[pos++];

            pos += 2;
            if (entryCount > maxEntries) {
                maxEntries = entryCount;
            }

            levelData[i] = new short[entryCount];

            // The offset stored is the entry's type byte, so startScript can decode the header
            // again from there.
            for (int z = 0; z < entryCount; z++) {

                levelData[i][z] = (short) pos;

                byte entryType = data[pos++];

                pos++;
                if (entryType == 2) {

                    pos += 2;
                } else if (entryType == 3) {

                    pos += 2;
                }

                short blockCount = readShort(data, pos);
                pos += 2;

                for (int zz = 0; zz < blockCount; zz++) {

                    pos += 2;

                    int opCount = data[pos++] & 0xff;

                    for (int zzz = 0; zzz < opCount; zzz++) {
                        short opcode = readShort(data, pos);
                        pos += 2;

                        // Arguments vary by opcode, so opcodeArgLength must cover every opcode in
                        // the data or every later offset is misaligned.
                        pos += opcodeArgLength(opcode);
                    }
                }
            }
        }

        // The per-entry buffers are sized to the largest entry count, so any script fits without
        // reallocation.
        musicBuffer = new byte[maxEntries];
        actorSprites = new Sprite[maxEntries];
        noteTable = new short[maxEntries];
        scriptTimers = new int[maxEntries];
        barData = new short[maxEntries];

        scriptFlags = new byte[menusCount];

        fadeAlpha = -1;
        scriptPaused = false;
        queueBuffer = new int[10];

        initScripts();
    }

    /**
     * Any running script is stopped first. Each entry header of the new script is then decoded
     * into the per-entry arrays. noteTable keeps the offset just after the header count, and
     * timers start at 0 so every entry acts on its first step.
     */
    private static void startScript(int scriptIndex, int flags) {
        stopScript();

        fadeAlpha = scriptIndex;
        scriptPaused = false;
        scriptFlags[scriptIndex] = (byte) flags;
        for (int i = 0; i < levelData[fadeAlpha].length; i++) {
            int pos = levelData[fadeAlpha][i];
            musicBuffer[i] = scriptData[pos++];
            pos++;
            if (musicBuffer[i] == 2) {
                short spriteId = readShort(scriptData, pos);
                pos += 2;
                actorSprites[i] = Sprite.findById(spriteId);
            } else {
                actorSprites[i] = null;
            }
            if (musicBuffer[i] == 3) {
                pos++;
            }
            scriptTimers[i] = 0;
            barData[i] = readShort(scriptData, pos);
            pos += 2;
            noteTable[i] = (short) pos;
        }
    }

    private static boolean isScriptRunning() {
        return fadeAlpha > -1;
    }

    private static boolean isScriptRepeating() {
        int script = fadeAlpha;
        if ((script >= 0) && (script < menusCount)) {
            return (scriptFlags[script] & 1) != 0;
        }
        return false;
    }

    /**
     * With skipToEnd, each entry is stepped until it finishes, then the script ends as usual and
     * false is returned. Otherwise each entry is stepped once, and the return says whether any
     * entry is still active. On finishing, key 2 is pressed, the script is stopped and a move
     * begins when the current screen is free.
     */
    private static boolean advanceScript(boolean skipToEnd) {
        if (skipToEnd) {
            if ((fadeAlpha != -1) && (menusCount >= 1)) {
                for (int i = 0; i < levelData[fadeAlpha].length; i++) {
                    while (stepScriptCommand(i)) {
                    }
                }
                pressKey(2);
                stopScript();

                if (isFree(currentScreen2)) {
                    beginMove();
                }
            }
            return false;
        }
        if ((fadeAlpha == -1) || (menusCount < 1)) {
            return false;
        }
        boolean stillRunning = false;

        for (int i = 0; i < levelData[fadeAlpha].length; i++) {
            if (stepScriptCommand(i)) {
                stillRunning = true;
            }
        }
        if (!stillRunning) {

            pressKey(2);
            stopScript();

            if (isFree(currentScreen2)) {
                beginMove();
            }
        }
        return stillRunning;
    }

    /**
     * Ending is only the reset of fadeAlpha to -1; the per-entry arrays keep their values until
     * the next startScript.
     */
    private static void stopScript() {
        if (fadeAlpha == -1) {
            return;
        }
        fadeAlpha = -1;
    }

    /**
     * An entry is inactive when it is type 2 without a found sprite, or when its count is zero.
     * When its timer has run out, setScriptFlag is called with 0 and then with 1. The count is
     * checked between the two calls, so an entry whose count reaches zero ends before the second
     * call.
     */
    private static boolean stepScriptCommand(int index) {
        if ((musicBuffer[index] == 2) && (actorSprites[index] == null)) {
            return false;
        }
        if (barData[index] == 0) {
            return false;
        }
        if (scriptTimers[index] <= 0) {
            setScriptFlag(index, 0);
            if (barData[index] == 0) {
                return false;
            }
            setScriptFlag(index, 1);
        }
        // The timer counts down by frame time, so one entry step spans several frames until it
        // drops to zero or below.
        scriptTimers[index] -= frameDelta;

        return true;
    }
}
