/*
 * Keeps the game's shared tables and animation counters in static fields on Game, and draws list,
 * grid and panel overlays onto Game.screen. The loaders fill states, entries and items from
 * Game.loadArray and add zeroed runtime columns, which the setter, counter and reset helpers later
 * read or clear. A tick counter, elapsedTicks, is eased through Game.curve into currentMark.
 * markFrame copies that value to lastMark, so isSynced can tell whether the latest frame has been
 * marked. Each slot has a type, a sprite and a target position. initSlot sets these up, and
 * animateSlots steps each position toward its target, applying a deferred type swap on the active
 * slot once it arrives.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Static helpers for the game's state tables, slot animation, list
 * drawing and screen overlays.
 */
public final class GameLogic {

    /**
     * Advances by tickStep, clears lastMark and recomputes currentMark. It only marks the frame
     * when targetMark has already reached the limit, so between marks isSynced stays false.
     */
    static void tick() {
        Game.elapsedTicks += Game.tickStep;
        Game.lastMark = 0;
        Game.currentMark = currentFrame();
        if (Game.targetMark >= computeLimit()) {
            markFrame();
        }
    }

    /**
     * Column 14 of row index holds a single-bit state, 1, 2, 4 or 8. That state picks column 1, 2,
     * 3 or 4 of the Game.selectedId row as the text id. Any other state, or a negative id, yields
     * the empty string.
     */
    static String getLabel(final int index) {
        short textId = -1;
        switch (Game.states[index][14]) {
            case 1: {
                textId = Game.states[Game.selectedId][1];
                break;
            }
            case 2: {
                textId = Game.states[Game.selectedId][2];
                break;
            }
            case 4: {
                textId = Game.states[Game.selectedId][3];
                break;
            }
            case 8: {
                textId = Game.states[Game.selectedId][4];
                break;
            }
        }
        if (textId < 0) {
            return "";
        }
        return ScriptNode.itemName(textId);
    }

    /**
     * Column 14 is the runtime state column that loadStates zeroes; the other columns are loaded
     * data and stay as they are.
     */
    static void clearStates() {
        for (int i = 0; i < Game.states.length; ++i) {
            Game.states[i][14] = 0;
        }
    }

    static void setState(final int index, final int value) {
        Game.states[index][14] = (short) value;
    }

    /**
     * Types 0 and 1 share base 58, types 2 and 3 share base 118, and any other type adds nothing.
     * For example, type 3 with offset 5 gives 123.
     */
    static int computeOffset(final int type, final int offset) {
        int base = 0;
        switch (type) {
            case 0:
            case 1: {
                base = 58;
                break;
            }
            case 2:
            case 3: {
                base = 118;
                break;
            }
        }
        return base + offset;
    }

    /**
     * Makes isSynced true and raises targetMark to the current limit, but never lowers it.
     */
    static void markFrame() {
        Game.lastMark = Game.currentMark;
        if (Game.targetMark < computeLimit()) {
            Game.targetMark = computeLimit();
        }
    }

    static void fillRectColor(final int x, final int y, final int width, final int height, final int color) {
        Game.screen.setColor(color);
        Game.screen.fillRect(x, y, width, height);
    }

    /**
     * Also true once elapsedTicks has passed totalTicks, since the difference is then negative.
     */
    static boolean isAlmostDone() {
        if (Game.totalTicks - Game.elapsedTicks <= 3) {
            return true;
        }
        return false;
    }

    /**
     * Compares only column 1, the runtime column that resetEntries and loadEntries set to 0.
     */
    static int countMatching(final int value) {
        int count = 0;
        for (int i = 0; i < Game.entries.length; ++i) {
            if (Game.entries[i][1] == value) {
                ++count;
            }
        }
        return count;
    }

    static void resetEntries() {
        for (int i = 0; i < Game.entries.length; ++i) {
            Game.entries[i][1] = 0;
            Game.entries[i][2] = 0;
        }
    }

    /**
     * When the active slot changes type, the swap is deferred. The slot first moves to the
     * computeSlot(slot, false) target, and animateSlots calls this again with swapType once it
     * arrives.
     */
    static void initSlot(final int type, final int slot) {
        if (slot == Game.activeSlot && type != Game.slotTypes[slot]) {
            Game.pendingSwap = true;
        }
        Game.slotTypes[slot] = type;
        Game.slotFlags[slot] = 0;
        // Type 0 starts on animation 1 on a bonus level or when cheat is nonzero; otherwise it
        // uses animation 0.
        if (type == 0 && (GameState.isBonusLevel(Game.levelId) || Game.cheat != 0)) {
            Game.slotFlags[slot] = 1;
        }
        // Slot sprites use images from index 2 onward, one per type.
        Game.sprites[slot] = new Sprite(Game.images[type + 2], 0, 0);
        Game.sprites[slot].setAnim(Game.slotFlags[slot], -1);
        Game.slotDone[slot] = false;
        if (slot == Game.activeSlot && !Game.pendingSwap) {
            Game.slotTarget[slot] = Game.computeSlot(slot, true);
        } else {
            Game.slotTarget[slot] = Game.computeSlot(slot, false);
        }
    }

    /**
     * currentFrame reads Game.curve, which is cleared here, so the curve has to be set again
     * before the tick helpers run.
     */
    static void clearResources() {
        ResourceCache.clearFlag(4);
        Game.cache = null;
        Game.curve = null;
    }

    /**
     * Group 128 matches every row; otherwise column 8 must equal group. Only rows whose state
     * column holds exactly 1 are counted.
     */
    static int countActive(final int group, final int reserved) {
        int count = 0;
        for (int i = 0; i < Game.states.length; ++i) {
            if ((group == 128 || Game.states[i][8] == group) && Game.states[i][14] == 1) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Draws Game.count rows from Game.order, starting at Game.start and wrapping by Game.size past
     * the end of the array. Rows are 26 px apart from y 51, so row 2 sits at y 103.
     */
    static void drawList() {
        int markedRow = -1;
        for (int i = 0; i < Game.count; ++i) {
            int orderIndex;
            if ((orderIndex = Game.start + i) >= Game.order.length) {
                orderIndex -= Game.size;
            }
            final int itemId = Game.order[orderIndex];
            final short frame = Game.items[Game.order[orderIndex]][2];
            final int rowY = 51 + i * 26;
            // Item column 2 gives the frame. The selected row uses frame + 12 and the other rows
            // use frame + 18.
            Game.images[0].draw(Game.screen, frame + 12 + ((i == Game.selected) ? 0 : 6), 143, rowY, 0, 0, 0);
            if (i == Game.selected) {
                Game.screen.setColor(-1341058799);
                fillRectGfx(Game.screen, 59, rowY + 1 + 7, 72, 13);
                Game.screen.setColor(16777215);
                Game.drawFrame(Game.screen, 58, rowY + 7, 73, 14);
                Game.drawText(ScriptNode.itemName(Game.items[itemId][0]), 39, 0, 94, rowY + 7 + 7 + 1 - 1, 3, 69);
            }
            // A negative current threshold disables marking. Otherwise the last row holding either
            // the focused item, or the hovered item after enough hover time, becomes the marked
            // row.
            if (Game.thresholds[Game.thresholdIndex] >= 0 && (itemId == Game.focusIndex || (Game.hoverEnabled && Game.hoverTime >= Game.thresholds[Game.thresholdIndex] && itemId == Game.hoverSlot))) {
                markedRow = i;
            }
        }
        if (Game.count > 0) {
            Game.images[22].draw(Game.screen, Game.posX, 141, 37, 0, 0, 0);
            // The marker sprite is drawn only while the game is in state 20.
            if (markedRow > -1 && GameState.getCurrentState() == 20) {
                final int markY = 51 + markedRow * 26;
                Game.spriteA.posX = 143;
                Game.spriteA.posY = markY;
                Game.spriteA.setFrame(Game.frameTime);
                Game.spriteA.draw();
            }
            final int selectedY = 51 + Game.selected * 26;
            Game.spriteB.posX = 154;
            Game.spriteB.posY = selectedY + 7;
            Game.spriteB.draw();
        }
    }

    static boolean isNearZero() {
        if (Game.elapsedTicks < 3) {
            return true;
        }
        return false;
    }

    static void setDrawColor(final int color) {
        Game.screen.setColor(color);
    }

    /**
     * Returns true only when every slot with a type of -1 or more is at its target and no swap is
     * pending, so callers can loop until it settles.
     */
    static boolean animateSlots() {
        boolean settled = true;
        for (int i = 0; i < Game.slotTypes.length; ++i) {
            if (Game.slotTypes[i] > -1) {
                if (Game.slotPos[i] != Game.slotTarget[i]) {
                    settled = false;
                    // move towards the target by one fixed-point step without overshooting
                    if (Game.slotPos[i] < Game.slotTarget[i]) {
                        // The step is scaledStep plus half of stepBias, shifted right by 8 to drop
                        // the fixed-point fraction. For example, 1000 with no bias gives a step of
                        // 3, so a position of 10 aiming at 12 is clamped to 12.
                        Game.slotPos[i] = ((Game.slotTarget[i] < Game.slotPos[i] + (ScriptNode.scaledStep(366 << 8, Game.frameTime) + (Game.stepBias >> 1) >> 8)) ? Game.slotTarget[i] : (Game.slotPos[i] + (ScriptNode.scaledStep(366 << 8, Game.frameTime) + (Game.stepBias >> 1) >> 8)));
                    } else {
                        Game.slotPos[i] = ((Game.slotTarget[i] > Game.slotPos[i] - (ScriptNode.scaledStep(366 << 8, Game.frameTime) + (Game.stepBias >> 1) >> 8)) ? Game.slotTarget[i] : (Game.slotPos[i] - (ScriptNode.scaledStep(366 << 8, Game.frameTime) + (Game.stepBias >> 1) >> 8)));
                    }
                } else if (i == Game.activeSlot && Game.pendingSwap) {
                    // initSlot computes a provisional target because pendingSwap is still true at
                    // this point. Clearing the flag afterwards and recomputing with true gives the
                    // final target.
                    initSlot(Game.swapType, i);
                    Game.swapType = -1;
                    settled = false;
                    Game.pendingSwap = false;
                    Game.slotTarget[i] = Game.computeSlot(i, true);
                }
            }
        }
        return settled;
    }

    /**
     * focusIndex of -1 matches no item id, so drawList marks no row for focus until it is set.
     */
    static void loadDefinitions() {
        Game.focusIndex = -1;
        Game.ticks = new byte[6];
        for (int i = 0; i < Game.ticks.length; ++i) {
            Game.ticks[i] = 0;
        }
    }

    /**
     * Only column 0 comes from data. Columns 1 and 2 are runtime counters, starting at 0.
     */
    static void loadEntries() {
        final short[][] array = (short[][]) Game.loadArray(3);
        Game.entries = new short[array.length][];
        for (int i = 0; i < Game.entries.length; ++i) {
            Game.entries[i] = new short[3];
            Game.entries[i][0] = array[i][0];
            Game.entries[i][1] = 0;
            Game.entries[i][2] = 0;
        }
    }

    static boolean isBasicType(final int type) {
        switch (type) {
            case 0:
            case 1: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Columns 0 to 13 are copied from the loaded table. Column 14 is the runtime state used by
     * getLabel, setState, clearStates and countActive.
     */
    static void loadStates() {
        final short[][] array = (short[][]) Game.loadArray(2);
        Game.states = new short[array.length][];
        for (int i = 0; i < Game.states.length; ++i) {
            Game.states[i] = new short[15];
            Game.states[i][0] = array[i][0];
            Game.states[i][1] = array[i][1];
            Game.states[i][2] = array[i][2];
            Game.states[i][3] = array[i][3];
            Game.states[i][4] = array[i][4];
            Game.states[i][5] = array[i][5];
            Game.states[i][6] = array[i][6];
            Game.states[i][7] = array[i][7];
            Game.states[i][8] = array[i][8];
            Game.states[i][9] = array[i][9];
            Game.states[i][10] = array[i][10];
            Game.states[i][11] = array[i][11];
            Game.states[i][12] = array[i][12];
            Game.states[i][13] = array[i][13];
            Game.states[i][14] = 0;
        }
    }

    /**
     * With more than 3 total ticks, the limit grows by one every 3 elapsed ticks; for example, 7
     * elapsed ticks give 3. Otherwise it stays at 1.
     */
    private static int computeLimit() {
        if (Game.totalTicks > 3) {
            return Game.elapsedTicks / 3 + 1;
        }
        return 1;
    }

    /**
     * The area is the current clip intersected with the band x 0 to 176, y 30 to 171. Lines are
     * drawn on every second row from y 30 to y 170, and the caller's clip is restored at the end.
     */
    static void drawGrid(final Graphics graphics, final int x, final int y, final int width, final int height) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int left = clipX < 0 ? 0 : clipX;
        final int top = 30 > clipY ? 30 : clipY;
        final int areaWidth = (176 < clipX + clipWidth ? 176 : clipX + clipWidth) - left;
        final int areaHeight = (171 < clipY + clipHeight ? 171 : clipY + clipHeight) - top;
        graphics.setColor(0);
        graphics.setClip(left, top, areaWidth, areaHeight);
        if (Game.mode == 2) {
            // leave a gap around the highlighted range
            for (int i = 0; i < 141; i += 2) {
                // Rows within 3 px of the range from pivotY to pivotY + rangeHeight are split,
                // leaving out x from pivotX - 3 to pivotX + rangeWidth + 3.
                if (i + 30 >= Game.pivotY - 3 && i + 30 <= Game.pivotY + Game.rangeHeight + 3) {
                    graphics.drawLine(0, i + 30, 0 + Game.pivotX - 3, i + 30);
                    graphics.drawLine(Game.pivotX + Game.rangeWidth + 3, i + 30, 176, i + 30);
                } else {
                    graphics.drawLine(0, i + 30, 176, i + 30);
                }
            }
        } else {
            for (int j = 0; j < 141; j += 2) {
                graphics.drawLine(0, j + 30, 176, j + 30);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    static int currentFrame() {
        return SpriteSheet.easeValue(Game.curve, Game.elapsedTicks, Game.tickStep);
    }

    static void fillRectGfx(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Steps back 3 ticks and marks the frame at once, so isSynced is true afterwards and
     * targetMark is at least the new limit.
     */
    static void rewind() {
        final int step = Game.tickStep;
        Game.elapsedTicks -= 3;
        Game.lastMark = 0;
        Game.currentMark = currentFrame();
        markFrame();
    }

    static boolean isSynced() {
        if (Game.lastMark == Game.currentMark) {
            return true;
        }
        return false;
    }

    /**
     * Dispatches with only the target and direction set; the other arguments are passed as -1 or
     * false.
     */
    static void triggerEvent(final int target, final boolean reverse) {
        Game.dispatch(0, target, -1, -1, -1, false, reverse);
    }

    /**
     * A request turns into an active panel once. From then on, every call repaints the panel in
     * the play band and then the whole screen, clearing RoadRenderer flags 0 to 3 in between.
     */
    static void drawPanel() {
        if (Game.panelRequested) {
            Game.panelActive = true;
            Game.panelRequested = false;
        }
        if (!Game.panelActive) {
            return;
        }
        Game.fillPanel(Game.screen, 0, 30, 176, 141, true, Game.panelColor);
        RoadRenderer.clearFlag(1);
        RoadRenderer.clearFlag(0);
        RoadRenderer.clearFlag(2);
        RoadRenderer.clearFlag(3);
        Game.fillPanel(Game.screen, 0, 0, 176, 204, true, Game.panelColor);
    }

    /**
     * Rows get 15 columns, but only columns 0 to 3 are loaded; drawList reads column 0 as the name
     * id and column 2 as the frame.
     */
    static void loadDefinitions2() {
        final short[][] array = (short[][]) Game.loadArray(5);
        Game.items = new short[array.length][];
        for (int i = 0; i < Game.items.length; ++i) {
            Game.items[i] = new short[15];
            Game.items[i][0] = array[i][0];
            Game.items[i][1] = array[i][1];
            Game.items[i][2] = array[i][2];
            Game.items[i][3] = array[i][3];
        }
    }


}
