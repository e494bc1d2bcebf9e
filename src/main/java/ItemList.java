import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Item list menu handling and the entry list data of a node.
 */
public class ItemList {

    /** The owning navigator, used to resolve entries. */
    Navigator owner;
    ItemData[] headers;
    int index;
    boolean loaded;
    boolean dirty;
    int[] ids;
    ItemData[][] itemLists;
    /** Validity flag per ids[] entry. */
    boolean[] valid;
    int validCount;
    boolean finished;

    /**
     * No-op constructor.
     */
    public ItemList() {}

    /**
     * Initializes the item list.
     */
    public static void initList(int firstItem, int[] items, int maxVisible) {
        // Keeps the caller's array and copies its values into itemValues, which must hold at least
        // items.length entries.
        GameCore.items = items;
        GameCore.itemCount = items.length;
        GameCore.listStart = firstItem;

        for (int i = 0; i < GameCore.itemCount; i++) {
            GameCore.itemValues[i] = items[i];
        }

        int maxDisplayed = 5;
        int sel = firstItem;
        GameCore.listReady = true;
        GameCore.scrollTop = 0;
        GameCore.visibleRows = maxDisplayed;
        // A negative firstItem selects row 0. Otherwise the row is looked up through
        // positions[firstItem].
        GameCore.selected = sel < 0 ? 0 : GameCore.positions[sel];

        if (GameCore.selected > GameCore.itemCount) {
            GameCore.selected = 0;
        }

        // Scrolls so the selection becomes the last visible row. For example, selected 7 with 5
        // visible rows gives scrollTop 3, showing rows 3 to 7.
        if (GameCore.selected > GameCore.visibleRows - 1) {
            GameCore.scrollTop = GameCore.selected - (GameCore.visibleRows - 1);
        }
    }

    /**
     * Each component must be 0 to 255, or its high bits spill into the next field. For example,
     * 255, 16, 32, 48 gives 0xFF102030.
     */
    static int packArgb(int a, int r, int g, int b) { return a << 24 | r << 16 | g << 8 | b; }

    /**
     * Stops after the first slot for which processSlot returns false. Returns true only if another
     * nonzero slot follows that slot. A pass with no false result ends at -1 and returns false.
     */
    static boolean tryProcessAll() {
        int i = indexFrom(0);
        boolean flag = i == -1;
        while (!flag) {
            boolean caught;
            if (!processSlot(i)) {
                caught = true;
            } else {
                caught = false;
            }
            i = indexFrom(i + 1);
            flag = caught || i == -1;
        }
        return i >= 0;
    }

    static int scaleToProgress(int currentPos, int speed) {
        int result = GameCore.clampFixed(GameCore.scaleFixed(currentPos, 25600), 1000 << 8);
        return result;
    }

    /**
     * Total width of maxItems cells with spacing only between them. For example, 3 cells of width
     * 10 with spacing 2 gives 34. Zero items gives 0.
     */
    static int listOffset(int maxItems, int visibleCount) {
        int w = GameCore.imageSets[39].getCellWidth();
        int h = GameCore.imageSets[39].getCellSpacing();
        return maxItems * w + (maxItems == 0 ? 0 : (maxItems - 1) * h);
    }

    /**
     * Truncating integer percent, so 1 of 3 gives 33. A zero whole returns 0 instead of dividing.
     * part * 100 must fit in an int.
     */
    static int percent(int part, int whole) {
        if (part == 0) return 0;
        else if (whole == 0) {
            return 0;
        } else {
            return part * 100 / whole;
        }
    }

    /**
     * Removes an item from the inventory.
     */
    public static void removeItem(int id, boolean record) {
        boolean found = false;
        for (int i = 0; i < GameCore.itemCount; i++) {
            if (GameCore.itemValues[i] == id) {
                GameCore.itemValues[i] |= 0x80000000;
                found = true;
            }
            if (found) {
                GameCore.itemValues[i] = GameCore.itemValues[i + 1];
            }
        }
        // Clamps the selection and scroll position the same way initList does.
        if (found) {
            GameCore.itemCount--;
            if (GameCore.selected > GameCore.itemCount) {
                GameCore.selected = 0;
            }
            if (GameCore.selected > GameCore.visibleRows - 1) {
                GameCore.scrollTop = GameCore.selected - (GameCore.visibleRows - 1);
            }
        }
    }

    /**
     * All four edges are inclusive, so a rectangle at 0 with width 10 accepts 0 through 10.
     */
    static boolean inRect(int px, int py, int rx, int ry, int rw, int rh) {
        if (px >= rx && py >= ry && px <= rx + rw && py <= ry + rh) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces the first occurrence of one item with another.
     */
    public static void replaceItem(int oldId, int newId) {
        // Only the first exact match is replaced. Entries carrying flag bits do not compare equal.
        for (int i = 0; i < GameCore.itemCount; i++) {
            if (GameCore.itemValues[i] == oldId) {
                GameCore.itemValues[i] = newId;
                return;
            }
        }
    }

    /**
     * Updates the current state, waiting for action completion.
     */
    public static boolean updateState(boolean handleAction) {
        // A pending action with no delay left is marked ready by setting the delay to -1.
        if (GameCore.pendingKind != 0 && GameCore.actionDelay == 0) {
            GameCore.actionDelay = -1;
        }
        // States 7 and 8 force the pending action to complete at once.
        if (GameFlowManager.hasState(7) || GameFlowManager.hasState(8)) {
            GameCore.actionTimer = -1;
            GameCore.actionDelay = -1;
        }
        // A positive delay is consumed in one call and returns true without running the pending
        // action.
        if (GameCore.actionDelay > 0) {
            GameCore.actionTimer = -1;
            GameCore.actionDelay = 0;
            return true;
        } else if (GameCore.actionDelay >= 0 || GameCore.actionTimer > 0) {
            return false;
        } else {
            GameCore.actionTimer = 0;
            GameCore.actionDelay = 0;
            if (handleAction) {
                // Kinds 2 and 5 remove pendingId with different record flags. Kind 3 switches
                // state. Kind 4 refreshes. Kind 1 removes item 4.
                if (GameCore.pendingKind == 2) {
                    GameCore.removeItem(GameCore.pendingId, false);
                    GameCore.pendingId = -1;
                } else if (GameCore.pendingKind == 5) {
                    GameCore.removeItem(GameCore.pendingId, true);
                    GameCore.pendingId = -1;
                } else if (GameCore.pendingKind == 3) {
                    GameFlowManager.setNextState(GameCore.pendingId);
                    GameCore.pendingId = -1;
                } else if (GameCore.pendingKind == 4) {
                    GameFlowManager.refreshState();
                    GameCore.pendingId = -1;
                } else if (GameCore.pendingKind == 1) {
                    GameCore.removeItem(4, GameCore.pendingFlag);
                    GameCore.pendingFlag = false;
                }
            }
            // The pending kind is cleared even when handleAction is false, which discards the
            // action.
            GameCore.pendingKind = 0;
            return true;
        }
    }

    /**
     * Gets the name of an item.
     */
    public static final String itemName(int id) {
        String name = GameCore.getItemName(id);
        // Never returns null. An unnamed id 12 becomes "ID:12".
        if (name == null) {
            String result = new StringBuffer().append("ID:").append(id).toString();
            return result;
        } else {
            return name;
        }
    }

    static int scaledDifference(int signedA, int signedB, int scale) {
        int raw = signedB - signedA;
        int progress = GameCore.clampFixed(scale << 8, 1000 << 8);
        return GameCore.clampFixed(raw, progress);
    }

    /**
     * Runs a state update with pending actions handled.
     */
    public static void refresh() {
        GameCore.updateState(true);
    }

    private static void clearSpecial(int flagToClear) {
        for (int i = 0; i < GameCore.itemCount; i++) {
            if (GameCore.itemValues[i] == 158) {
                GameCore.itemValues[i] &= 0x7fffffff;
            }
        }
    }

    /**
     * Draws the current inventory menu.
     */
    public static void drawMenu(int id, int startIndex, boolean origHasAll) {
        int footerTop = 102 - GameCore.imageSets[39].getCellHeight();

        // The first call sees menuDrawn false, takes the else branch and sets the flag. Later
        // calls take this full redraw.
        if (GameCore.menuDrawn) {
            GameCore.drawBox(GameCore.screen, 0, 0, 176, 102, true, GameCore.backgroundColor);

            if (GameCore.imageSets[10] == null) {
                GameCore.loadImage(10, 3, 0, 24);
            }

            GameCore.imageSets[10].setFrame(1);
            GameCore.imageSets[10].draw(GameCore.screen, 1, 0, 0, 0, 0, 0);
            GameCore.imageSets[10].setFrame(0);
            GameCore.drawBox(GameCore.screen, 0, 0, 176, 204, true, GameCore.backgroundColor);

            GameCore.screen.setColor(0);
            GameCore.drawRect(GameCore.screen, 0, 102, 176, 102);
            GameCore.imageSets[33].draw(GameCore.screen, 0, 7, 17, 0, 0, 0);

            // striped background grid
            int color1 = 0x0F0F0F;
            int color2 = 0x181A1B;
            int x = 3;
            GameCore.screen.setColor(color1);
            for (; x < 176; x += 3) {
                GameCore.drawLine(GameCore.screen, x + 0, 117, x + 0, 234);
            }

            boolean useFirst = true;
            for (int y = 3; y < 117; y += 3) {
                int c1 = useFirst ? color1 : color2;
                GameCore.screen.setColor(c1);
                useFirst = !useFirst;
                GameCore.drawLine(GameCore.screen, 0, y + 117, 176, y + 117);
            }

            if (GameCore.imageSets[35] == null) {
                GameCore.loadImage(35, 1, 0, 24);
            }

            GameCore.imageSets[35].setFrame(0);
            GameCore.imageSets[35].draw(GameCore.screen, 1, 115, 121, 0, 0, 0);
            GameCore.drawBox(GameCore.screen, 0, 0, 176, 204, true, GameCore.backgroundColor);
        } else {
            // Box width is 99, or 145 when the badge is shown in state 7.
            int boxW = (GameCore.badgeVisible && GameFlowManager.getActiveStateId() == 7 ? 46 : 0) + 90 + 4 + 5;
            GameCore.drawBox(GameCore.screen, 7, 102, boxW, 88, true, GameCore.backgroundColor);
            GameCore.drawRect(GameCore.screen, 0, 0, 176, 204);

            // striped background grid
            int color1 = 0x0F0F0F;
            int color2 = 0x181A1B;
            int x = 3;
            GameCore.screen.setColor(color1);
            for (; x < 176; x += 3) {
                GameCore.drawLine(GameCore.screen, x + 0, 117, x + 0, 234);
            }

            boolean useFirst = true;
            for (int y = 3; y < 117; y += 3) {
                int c1 = useFirst ? color1 : color2;
                GameCore.screen.setColor(c1);
                useFirst = !useFirst;
                GameCore.drawLine(GameCore.screen, 0, y + 117, 176, y + 117);
            }

            if (GameCore.badgeVisible) {
                if (GameCore.imageSets[35] == null) {
                    GameCore.loadImage(35, 1, 0, 24);
                }
                GameCore.imageSets[35].setFrame(0);
                GameCore.imageSets[35].draw(GameCore.screen, 1, 115, 121, 0, 0, 0);
            }

            GameCore.menuDrawn = true;
        }

        if (origHasAll) {
            if (id == 145) {
                GameCore.imageSets[39].setFrame(2);

                short[] layout = GameCore.layoutText(itemName(id), 39, 0, 102);
                GameCore.imageSets[39].drawText(GameCore.screen, itemName(id), layout, 54, 108, 0, 999, 17, -1);
            } else {
                GameCore.imageSets[39].setFrame(2);
                GameCore.imageSets[39].drawString(GameCore.screen, itemName(id).toUpperCase(), 5, footerTop - 4, 20);
            }
        }

        int menuHeight = listHeight(true);
        // Centres the rows on y 145. For example, 5 rows span 56 pixels, so the first row sits at
        // 117.
        int itemY = 145 - (menuHeight >> 1);

        if (origHasAll) {
            GameManager.drawSlantedFill((GameCore.tickCount >> 2) + 11, itemY - 7 - 2, 0, 3, 16767008);
        }

        // With no items the loop does not run, so the modulo below never divides by zero.
        int visibleCount = GameCore.itemCount < GameCore.visibleRows ? GameCore.itemCount : GameCore.visibleRows;

        for (int displayIndex = 0; displayIndex < visibleCount; displayIndex++) {
            // The modulo wraps rows past the end back to the start of the list.
            int itemIndex = (GameCore.scrollTop + displayIndex) % GameCore.itemCount;

            if (itemIndex >= 0) {
                // The mask strips the top four flag bits to recover the item id.
                String name = GameCore.items != null ? itemName(GameCore.itemValues[itemIndex] & 0xfffffff) : new StringBuffer().append(itemName(0)).append(" ").append(itemIndex + 1).toString();

                String uppercase = name.toUpperCase();
                GameCore.imageSets[39].setText(uppercase, null);
                int w = ImageSet.textWidth;

                if ((GameCore.itemValues[itemIndex] & 0x80000000) == 0x80000000) {
                    GameCore.imageSets[39].setFrame(1);
                    GameCore.imageSets[39].setFrame(3);
                } else if (displayIndex + GameCore.scrollTop == GameCore.selected) {
                    if (origHasAll) {
                        GameManager.drawFrame(7, itemY - (w >> 1), 95, w);
                    }
                } else {
                    GameCore.imageSets[39].setFrame(0);
                    GameCore.imageSets[39].setFrame(0);
                }

                boolean drawNew = origHasAll;
                if (drawNew) {
                    try {
                        // The icon is loaded lazily. A failed load is ignored, so the badge is
                        // skipped and the load is retried on the next row.
                        if (GameCore.newIcon == null) {
                            GameCore.newIcon = Image.createImage("/new.png");
                        }
                    } catch (Exception ignored) {
                    }
                    if ((GameCore.itemValues[itemIndex] & 0x40000000) == 1073741824) {
                        if (GameCore.newIcon != null) {
                            GameCore.badgeVisible = Painter.drawBadge(GameCore.screen, GameCore.newIcon, 107, itemY, 6);
                        }
                    }
                }

                if (origHasAll) {
                    if (displayIndex + GameCore.scrollTop == GameCore.selected) {
                        if ((GameCore.itemValues[itemIndex] & 0x20000000) == 536870912) {
                            GameCore.imageSets[39].setFrame(2);
                        } else if ((GameCore.itemValues[itemIndex] & 0x80000000) == 0x80000000) {
                            GameCore.imageSets[39].setFrame(1);
                        } else {
                            GameCore.imageSets[39].setFrame(0);
                        }
                    } else {
                        if ((GameCore.itemValues[itemIndex] & 0x20000000) == 536870912) {
                            GameCore.imageSets[39].setFrame(2);
                        } else if ((GameCore.itemValues[itemIndex] & 0x80000000) == 0x80000000) {
                            GameCore.imageSets[39].setFrame(1);
                        } else {
                            GameCore.imageSets[39].setFrame(0);
                        }
                    }

                    if (displayIndex + GameCore.scrollTop == GameCore.selected) {
                        GameCore.imageSets[39].drawString(GameCore.screen, uppercase.toUpperCase(), 55, itemY, 3);
                    } else {
                        GameCore.imageSets[39].drawString(GameCore.screen, name.toUpperCase(), 55, itemY, 3);
                    }

                    if (displayIndex + GameCore.scrollTop == GameCore.selected) {
                        if ((GameCore.itemValues[itemIndex] & 0x80000000) == 0x80000000) {
                            GameCore.imageSets[39].setFrame(1);
                        } else {
                            GameCore.imageSets[39].setFrame(0);
                        }
                    } else {
                        if ((GameCore.itemValues[itemIndex] & 0x80000000) == 0x80000000) {
                            GameCore.imageSets[39].setFrame(0);
                        } else {
                            GameCore.imageSets[39].setFrame(3);
                        }
                        if ((GameCore.itemValues[itemIndex] & 0x20000000) == 536870912) {
                            GameCore.imageSets[39].setFrame(2);
                        }
                    }
                }
            }

            // The 14-pixel step must match the row height passed to listHeight(true).
            itemY += 14;
        }

        if (origHasAll) {
            GameManager.drawSlantedFill((GameCore.tickCount >> 2) + 11, itemY - 7 + 3, 1, 3, 16767008);
        }
    }

    static int countFlagged() {
        int count = 0;
        // Only the fixed 40 slots are counted, using bit 0 of each.
        for (int i = 0; i < 40; i++) {
            if ((GameCore.itemStates[i] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    private static int indexFrom(int index) {
        // Returns -1 when no slot at or after index is nonzero, including when index is 40 or
        // more.
        for (int i = index; i < 40; i++) {
            if (GameCore.itemStates[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets the last-position variables.
     */
    static void setPosition(int x, int y, int a, int b) {
        GameCore.moveTo(x, y);
        // Stores a and b, not the x and y passed to moveTo.
        GameCore.lastX = a;
        GameCore.lastY = b;
    }

    static int buildMask(int field) {
        if (GameCore.imageSets[field] == null) {
            return 0;
        }
        int flagCount = 0;
        // Bit i of the result is set when flag i, for i from 0 to 15, is present. A missing image
        // set gives 0.
        for (int i = 0; i < 16; i++) {
            if (!GameCore.imageSets[field].hasFlag(i)) {
                if ((GameCore.itemFlags[field] & 0x20) != 0) {
                }
            } else {
                flagCount |= 1 << i;
            }
        }
        return flagCount;
    }

    static void restoreClip() {
        // saveClip must run first. The -1 values written afterwards mark that nothing is saved.
        int cachedClipX = GameCore.savedClipX;
        int cachedClipY = GameCore.savedClipY;
        int cachedClipW = GameCore.savedClipW;
        int cachedClipH = GameCore.savedClipH;
        GameCore.drawBox(GameCore.screen, cachedClipX, cachedClipY, cachedClipW, cachedClipH, true, GameCore.backgroundColor);
        GameCore.savedClipX = GameCore.savedClipY = GameCore.savedClipW = GameCore.savedClipH = -1;
    }

    private static boolean processSlot(int i) {
        boolean caught = false;
        if (GameCore.itemStates[i] == 0) {
            return true;
        }
        // Bits 0x5 request a load and bits 0xa request an unload. A load takes precedence when
        // both are set.
        if ((GameCore.itemStates[i] & 5) != 0) {
            try {
                Sprite.load("/8", i, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The low four bits are cleared even after an exception, so a failed request is not
            // retried.
            GameCore.itemStates[i] &= -0x10;
            caught = false;
        } else if ((GameCore.itemStates[i] & 0xa) != 0) {
            try {
                Sprite.unload(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
            GameCore.itemStates[i] &= -0x10;
            caught = true;
        }
        // True only after an unload, so tryProcessAll handles at most one load per call.
        return caught;
    }

    static int menuHeight(boolean flag1, boolean flag2) {
        int h = listHeight(false);
        // Uses 16-pixel rows plus 46, and 12 more with flag1. For example, 5 rows give 64 + 46 =
        // 110, or 122.
        int result = h + 46;
        if (flag1) {
            result += 12;
        }
        return result;
    }

    static void saveClip() {
        GameCore.savedClipX = GameCore.screen.getClipX();
        GameCore.savedClipY = GameCore.screen.getClipY();
        GameCore.savedClipW = GameCore.screen.getClipWidth();
        GameCore.savedClipH = GameCore.screen.getClipHeight();
    }

    static void pollSequence() {
        if (!GameCore.sequenceActive) {
            return;
        }
        int event = GameCore.nextEvent();
        if (event == -1) {
            return;
        }
        // A mismatching event resets progress to 0 and does not count as the start of a new
        // attempt.
        if (event == GameCore.patternA[GameCore.patternIndex]) {
            GameCore.patternIndex++;
            if (GameCore.patternIndex >= GameCore.patternA.length) {
                GameCore.sequenceActive = false;
                if (GameFlowManager.getActiveStateId() == 7) {
                    initList(0, GameCore.patternB, 5);
                    clearSpecial(158);

                } else if (GameFlowManager.getActiveStateId() == 11) {
                    initList(2, GameCore.patternC, 5);
                    clearSpecial(158);
                }
                // The sequence is marked done even when the active state is neither 7 nor 11.
                GameCore.patternDone = true;
            }
        } else {
            GameCore.patternIndex = 0;
        }
    }

    private static int listHeight(boolean flag) {
        int rowHeight = flag ? 14 : 16;
        int rowsVisible = GameCore.itemCount < GameCore.visibleRows ? GameCore.itemCount : GameCore.visibleRows;
        // Distance from the first row to the last row. Zero rows give minus one row height.
        return (rowsVisible - 1) * rowHeight;
    }

    static int interpolate(int start, int end, int t) {
        // The addition binds before the shift, so half of gridOffset is added before the 8
        // fractional bits are dropped.
        return GameCore.scaleFixed(t << 8, GameCore.clampFixed(start << 8, end << 8)) + (GameCore.gridOffset >> 1) >> 8;
    }

    /** Constructor bound to a known navigator. */
    ItemList(Navigator nav) {
        // -1 means no index has been assigned yet.
        index = -1;
        loaded = false;
        dirty = false;
        this.owner = nav;
    }

    void loadFlags() {
        loaded = GameCore.readLittleInt() != 0;
        dirty = GameCore.readLittleInt() != 0;
    }

    /**
     * The read order of flags, headers and entries must match the stream layout.
     */
    void setIndex(int i) {
        index = i;
        loadFlags();
        headers = ItemData.loadAll(owner);
        loadEntries();
    }

    void loadEntries() {
        int count = GameCore.readLittleInt();
        // A count of zero or less keeps the previous arrays and validCount.
        if (count <= 0) {
            return;
        }
        validCount = 0;
        ids = new int[count];
        itemLists = new ItemData[count][];
        // Every entry starts invalid until refreshValid runs.
        valid = new boolean[count];
        for (int i = 0; i < count; i++) {
            // Ids are sign-extended shorts. entryAt treats a negative id as having no node.
            ids[i] = (short) GameCore.readLittleShort();
            itemLists[i] = ItemData.loadAll(owner);
        }
    }

    void reload() {
        // Validity is recomputed before the headers are released.
        refreshValid();
        unloadHeaders();
    }

    void markFinished(boolean b) {
        finished = true;
    }

    boolean isFinished() {
        return finished;
    }

    void unloadHeaders() {
        ItemData.releaseAll(headers);
    }

    void loadHeaders() {
        ItemData.acquireAll(headers);
    }

    /** Returns the first valid entry. */
    ItemList firstEntry() {
        return entryAt(0);
    }

    /** Returns the entry at the given position among the entries, or null. */
    ItemList entryAt(int index) {
        if (valid == null) {
            return null;
        }
        int skipped = 0;
        int i = 0;
        do {
            if (!valid[i]) skipped++;
            i++;
        } while (i < valid.length && (i - 1) - skipped < index);
        i--;
        if (ids[i] >= 0 && valid[i]) {
            return owner.nodeAt(ids[i]);
        }
        return null;
    }

    void refreshValid() {
        validCount = 0;
        if (valid == null) return;
        // An entry is valid when it has no list or when releasing its list returns true.
        for (int i = 0; i < valid.length; i++) {
            boolean b = (itemLists[i] != null) ? ItemData.releaseAll(itemLists[i]) : true;
            valid[i] = b;
            if (b) validCount++;
        }
    }
}
