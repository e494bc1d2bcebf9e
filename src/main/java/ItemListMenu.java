/*
 * Keeps an inventory-style list in GameState's shared static fields and draws it as a menu.
 * itemValues holds item ids whose top bits act as markers: 0x80000000 is set by removeItem and
 * cleared by clearSpecial, 0x40000000 draws a badge, and 0x20000000 picks font frame 2. itemCount,
 * selected, scrollTop and visibleRows hold the cursor and the visible window. initList fills the
 * list, removeItem and replaceItem edit it, and drawMenu paints it. updateState runs a pending
 * action once its delay has passed. tryProcessAll walks 40 slot states, loading and unloading
 * sprites, and pollSequence matches input events against a pattern and then installs a new list.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Item list menu of the 176x204 version (its main class is called GameState there): the static half
 * that stood in ItemList, moved here. The main version's own copy is GameCore's list helpers.
 */
public class ItemListMenu {

    /**
     * Initializes the item list.
     */
    public static void initList(int firstItem, int[] items, int maxVisible) {
        // The items array is kept as given, and its values are copied into itemValues, which must
        // have room for items.length entries.
        GameState.items = items;
        GameState.itemCount = items.length;
        GameState.listStart = firstItem;

        for (int i = 0; i < GameState.itemCount; i++) {
            GameState.itemValues[i] = items[i];
        }

        // The window always shows 5 rows.
        int maxDisplayed = 5;
        int sel = firstItem;
        GameState.listReady = true;
        GameState.scrollTop = 0;
        GameState.visibleRows = maxDisplayed;
        // A negative firstItem starts the cursor on row 0; otherwise positions maps firstItem to a
        // row, and a row past the end falls back to 0.
        GameState.selected = sel < 0 ? 0 : GameState.positions[sel];

        if (GameState.selected >= GameState.itemCount) {
            GameState.selected = 0;
        }

        // Scrolls so the cursor sits on the bottom row, e.g. selected 7 with 5 rows gives
        // scrollTop 3, showing rows 3 to 7.
        if (GameState.selected > GameState.visibleRows - 1) {
            GameState.scrollTop = GameState.selected - (GameState.visibleRows - 1);
        }
    }

    /**
     * Each component should be 0..255, or it spills into its neighbour; e.g. (255, 16, 32, 48)
     * gives 0xFF102030.
     */
    static int packArgb(int a, int r, int g, int b) { return a << 24 | r << 16 | g << 8 | b; }

    /**
     * Visits the nonzero slots in order and stops after the first slot where processSlot returns
     * false (a load, or no action bits). Any number of unloads can run per call. Returns true when
     * the next nonzero slot is still unvisited, e.g. unload at 2, load at 5, slot 9 pending gives
     * true.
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
        // Both constants carry 8 fraction bits: 25600 is 100 << 8 and 1000 << 8 is 256000.
        int result = GameState.clampFixed(GameState.scaleFixed(currentPos, 25600), 1000 << 8);
        return result;
    }

    static int listOffset(int maxItems, int visibleCount) {
        int w = GameState.imageSets[39].getCellWidth();
        int h = GameState.imageSets[39].getCellSpacing();
        // Total length of maxItems cells with one spacing between neighbours, e.g. width 10,
        // spacing 2, 3 items gives 30 + 4 = 34; 0 items gives 0.
        return maxItems * w + (maxItems == 0 ? 0 : (maxItems - 1) * h);
    }

    static int percent(int part, int whole) {
        // A zero part or a zero whole gives 0, so there is no division by zero. The result is
        // truncated, e.g. 1 of 3 gives 33.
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
        // After the first match, found stays true, so each later slot takes its successor's value
        // and the gap closes. A second copy of id is shifted down before it is tested, so one call
        // removes one copy.
        boolean found = false;
        for (int i = 0; i < GameState.itemCount; i++) {
            if (GameState.itemValues[i] == id) {
                GameState.itemValues[i] |= 0x80000000;
                found = true;
            }
            if (found) {
                GameState.itemValues[i] = GameState.itemValues[i + 1];
            }
        }
        if (found) {
            // A cursor past the new end goes back to the top. Otherwise the window follows it,
            // e.g. 8 items with selected 7: after removal the count is 7, so the cursor returns to
            // 0.
            GameState.itemCount--;
            if (GameState.selected >= GameState.itemCount) {
                GameState.selected = 0;
                GameState.scrollTop = 0;
            }
            if (GameState.selected > GameState.visibleRows - 1) {
                GameState.scrollTop = GameState.selected - (GameState.visibleRows - 1);
            }
        }
    }

    static boolean inRect(int px, int py, int rx, int ry, int rw, int rh) {
        // Edges are inclusive: a rect at 0,0 of width 10 accepts px 10.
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
        for (int i = 0; i < GameState.itemCount; i++) {
            // Compares the whole value, marker bits included, so a marked entry does not match its
            // plain id. Only the first match changes.
            if (GameState.itemValues[i] == oldId) {
                GameState.itemValues[i] = newId;
                return;
            }
        }
    }

    /**
     * Updates the current state, waiting for action completion.
     */
    public static boolean updateState(boolean handleAction) {
        // A pending action whose delay has reached 0 is armed by setting actionDelay to -1.
        if (GameState.pendingKind != 0 && GameState.actionDelay == 0) {
            GameState.actionDelay = -1;
        }
        // In flow states 7 and 8, both timers are forced to -1, so a pending action runs on this
        // call.
        if (GameFlowManager.hasState(7) || GameFlowManager.hasState(8)) {
            GameState.actionTimer = -1;
            GameState.actionDelay = -1;
        }
        // A positive delay is used up: it resets to 0, and the call returns true without running
        // the action. pendingKind stays, so the next call arms it.
        if (GameState.actionDelay > 0) {
            GameState.actionTimer = -1;
            GameState.actionDelay = 0;
            return true;
        } else if (GameState.actionDelay >= 0 || GameState.actionTimer > 0) {
            return false;
        } else {
            // Armed and timer done, e.g. pendingKind 2 with pendingId 12 removes item 12 without
            // recording, and the call returns true. Kinds 5, 3, 4 and 1 record the removal, change
            // state, refresh, or remove item 4.
            GameState.actionTimer = 0;
            GameState.actionDelay = 0;
            if (handleAction) {
                if (GameState.pendingKind == 2) {
                    GameState.removeItem(GameState.pendingId, false);
                    GameState.pendingId = -1;
                } else if (GameState.pendingKind == 5) {
                    GameState.removeItem(GameState.pendingId, true);
                    GameState.pendingId = -1;
                } else if (GameState.pendingKind == 3) {
                    GameFlowManager.setNextState(GameState.pendingId);
                    GameState.pendingId = -1;
                } else if (GameState.pendingKind == 4) {
                    GameFlowManager.refreshState();
                    GameState.pendingId = -1;
                } else if (GameState.pendingKind == 1) {
                    GameState.removeItem(4, GameState.pendingFlag);
                    GameState.pendingFlag = false;
                }
            }
            GameState.pendingKind = 0;
            return true;
        }
    }

    /**
     * Gets the name of an item.
     */
    public static final String itemName(int id) {
        String name = GameState.getItemName(id);
        if (name == null) {
            // Unnamed ids show as a label, e.g. 42 gives "ID:42".
            String result = new StringBuffer().append("ID:").append(id).toString();
            return result;
        } else {
            return name;
        }
    }

    static int scaledDifference(int signedA, int signedB, int scale) {
        // The difference is B minus A, e.g. 3 and 10 give 7. It is bounded with scale in 8-bit
        // fixed point by GameState's clampFixed.
        int raw = signedB - signedA;
        int progress = GameState.clampFixed(scale << 8, 1000 << 8);
        return GameState.clampFixed(raw, progress);
    }

    /**
     * Runs a state update with pending actions handled.
     */
    public static void refresh() {
        // Calls GameState's own updateState with handleAction true, so any armed action runs.
        GameState.updateState(true);
    }

    private static void clearSpecial(int flagToClear) {
        for (int i = 0; i < GameState.itemCount; i++) {
            // Clears the 0x80000000 marker on every entry whose id, low 31 bits, is 158, marked or
            // not.
            if ((GameState.itemValues[i] & 0x7fffffff) == 158) {
                GameState.itemValues[i] &= 0x7fffffff;
            }
        }
    }

    /**
     * Draws the current inventory menu.
     */
    public static void drawMenu(int id, int startIndex, boolean origHasAll) {
        // Baseline for the plain item heading: the top half's bottom edge, 102, less the cell
        // height of font set 39.
        int footerTop = 102 - GameState.imageSets[39].getCellHeight();

        // The first call takes the else branch and sets menuDrawn; later calls take this branch,
        // which loads image sets 10 and 35 when they are first needed.
        if (GameState.menuDrawn) {
            GameState.drawBox(GameState.screen, 0, 0, 176, 102, true, GameState.backgroundColor);

            if (GameState.imageSets[10] == null) {
                GameState.loadImage(10, 3, 0, 24);
            }

            GameState.imageSets[10].setFrame(1);
            GameState.imageSets[10].draw(GameState.screen, 1, 0, 0, 0, 0, 0);
            GameState.imageSets[10].setFrame(0);
            GameState.drawBox(GameState.screen, 0, 0, 176, 204, true, GameState.backgroundColor);

            GameState.screen.setColor(0);
            GameState.drawRect(GameState.screen, 0, 102, 176, 102);
            GameState.imageSets[33].draw(GameState.screen, 0, 7, 17, 0, 0, 0);

            // striped background grid
            int color1 = 0x0F0F0F;
            int color2 = 0x181A1B;
            int x = 3;
            GameState.screen.setColor(color1);
            for (; x < 176; x += 3) {
                GameState.drawLine(GameState.screen, x + 0, 117, x + 0, 234);
            }

            boolean useFirst = true;
            for (int y = 3; y < 117; y += 3) {
                int c1 = useFirst ? color1 : color2;
                GameState.screen.setColor(c1);
                useFirst = !useFirst;
                GameState.drawLine(GameState.screen, 0, y + 117, 176, y + 117);
            }

            if (GameState.imageSets[35] == null) {
                GameState.loadImage(35, 1, 0, 24);
            }

            GameState.imageSets[35].setFrame(0);
            GameState.imageSets[35].draw(GameState.screen, 1, 115, 121, 0, 0, 0);
            GameState.drawBox(GameState.screen, 0, 0, 176, 204, true, GameState.backgroundColor);
        } else {
            // The box is 99 px wide, or 145 when the badge showed in flow state 7.
            int boxW = (GameState.badgeVisible && GameFlowManager.getActiveStateId() == 7 ? 46 : 0) + 90 + 4 + 5;
            GameState.drawBox(GameState.screen, 7, 102, boxW, 88, true, GameState.backgroundColor);
            GameState.drawRect(GameState.screen, 0, 0, 176, 204);

            // striped background grid
            int color1 = 0x0F0F0F;
            int color2 = 0x181A1B;
            int x = 3;
            GameState.screen.setColor(color1);
            for (; x < 176; x += 3) {
                GameState.drawLine(GameState.screen, x + 0, 117, x + 0, 234);
            }

            boolean useFirst = true;
            for (int y = 3; y < 117; y += 3) {
                int c1 = useFirst ? color1 : color2;
                GameState.screen.setColor(c1);
                useFirst = !useFirst;
                GameState.drawLine(GameState.screen, 0, y + 117, 176, y + 117);
            }

            if (GameState.badgeVisible) {
                if (GameState.imageSets[35] == null) {
                    GameState.loadImage(35, 1, 0, 24);
                }
                GameState.imageSets[35].setFrame(0);
                GameState.imageSets[35].draw(GameState.screen, 1, 115, 121, 0, 0, 0);
            }

            GameState.menuDrawn = true;
        }

        if (origHasAll) {
            // Item 145's name is laid out as wrapped text centred at x 54 (HCENTER|TOP, 17). Other
            // names are drawn upper case at the left (TOP|LEFT, 20).
            if (id == 145) {
                GameState.imageSets[39].setFrame(2);

                short[] layout = GameState.layoutText(itemName(id), 39, 0, 102);
                GameState.imageSets[39].drawText(GameState.screen, itemName(id), layout, 54, 108, 0, 999, 17, -1);
            } else {
                GameState.imageSets[39].setFrame(2);
                GameState.imageSets[39].drawString(GameState.screen, itemName(id).toUpperCase(), 5, footerTop - 4, 20);
            }
        }

        int menuHeight = listHeight(true);
        // Centres the rows on y 145: 5 rows give a height of 4 * 14 = 56, so the first row is at y
        // 117.
        int itemY = 145 - (menuHeight >> 1);

        if (origHasAll) {
            // A band above the first row, animated by tickCount / 4.
            GameManager.drawSlantedFill((GameState.tickCount >> 2) + 11, itemY - 7 - 2, 0, 3, 16767008);
        }

        // With no items this is 0, so the modulo below never runs with a zero divisor.
        int visibleCount = GameState.itemCount < GameState.visibleRows ? GameState.itemCount : GameState.visibleRows;

        for (int displayIndex = 0; displayIndex < visibleCount; displayIndex++) {
            int itemIndex = (GameState.scrollTop + displayIndex) % GameState.itemCount;

            if (itemIndex >= 0) {
                // The 0xfffffff mask drops the marker bits from the id. With no items array, rows
                // are named after item 0 plus a 1-based row number.
                String name = GameState.items != null ? itemName(GameState.itemValues[itemIndex] & 0xfffffff) : new StringBuffer().append(itemName(0)).append(" ").append(itemIndex + 1).toString();

                String uppercase = name.toUpperCase();
                GameState.imageSets[39].setText(uppercase, null);
                // The width measured by setText is read back from ImageSet.textWidth.
                int w = ImageSet.textWidth;

                if ((GameState.itemValues[itemIndex] & 0x80000000) == 0x80000000) {
                    GameState.imageSets[39].setFrame(1);
                    GameState.imageSets[39].setFrame(3);
                } else if (displayIndex + GameState.scrollTop == GameState.selected) {
                    // The selected row gets a frame of width w around itemY.
                    if (origHasAll) {
                        GameManager.drawFrame(7, itemY - (w >> 1), 95, w);
                    }
                } else {
                    GameState.imageSets[39].setFrame(0);
                    GameState.imageSets[39].setFrame(0);
                }

                boolean drawNew = origHasAll;
                if (drawNew) {
                    try {
                        // The icon is loaded once. If loading fails it stays null, it is retried
                        // on the next draw, and no badge is drawn meanwhile.
                        if (GameState.newIcon == null) {
                            GameState.newIcon = Image.createImage("/new.png");
                        }
                    } catch (Exception ignored) {
                    }
                    if ((GameState.itemValues[itemIndex] & 0x40000000) == 1073741824) {
                        if (GameState.newIcon != null) {
                            // The badge's result is stored in badgeVisible, which widens the box
                            // on the next first-draw branch in state 7.
                            GameState.badgeVisible = Painter.drawBadge(GameState.screen, GameState.newIcon, 107, itemY, 6);
                        }
                    }
                }

                if (origHasAll) {
                    if (displayIndex + GameState.scrollTop == GameState.selected) {
                        // For the frame, the 0x20000000 bit wins over the removal marker, and
                        // plain entries use frame 0.
                        if ((GameState.itemValues[itemIndex] & 0x20000000) == 536870912) {
                            GameState.imageSets[39].setFrame(2);
                        } else if ((GameState.itemValues[itemIndex] & 0x80000000) == 0x80000000) {
                            GameState.imageSets[39].setFrame(1);
                        } else {
                            GameState.imageSets[39].setFrame(0);
                        }
                    } else {
                        if ((GameState.itemValues[itemIndex] & 0x20000000) == 536870912) {
                            GameState.imageSets[39].setFrame(2);
                        } else if ((GameState.itemValues[itemIndex] & 0x80000000) == 0x80000000) {
                            GameState.imageSets[39].setFrame(1);
                        } else {
                            GameState.imageSets[39].setFrame(0);
                        }
                    }

                    if (displayIndex + GameState.scrollTop == GameState.selected) {
                        // Drawn centred on x 55, itemY (HCENTER|VCENTER, anchor 3).
                        GameState.imageSets[39].drawString(GameState.screen, uppercase.toUpperCase(), 55, itemY, 3);
                    } else {
                        GameState.imageSets[39].drawString(GameState.screen, name.toUpperCase(), 55, itemY, 3);
                    }

                    if (displayIndex + GameState.scrollTop == GameState.selected) {
                        if ((GameState.itemValues[itemIndex] & 0x80000000) == 0x80000000) {
                            GameState.imageSets[39].setFrame(1);
                        } else {
                            GameState.imageSets[39].setFrame(0);
                        }
                    } else {
                        if ((GameState.itemValues[itemIndex] & 0x80000000) == 0x80000000) {
                            GameState.imageSets[39].setFrame(0);
                        } else {
                            GameState.imageSets[39].setFrame(3);
                        }
                        if ((GameState.itemValues[itemIndex] & 0x20000000) == 536870912) {
                            GameState.imageSets[39].setFrame(2);
                        }
                    }
                }
            }

            // Rows are 14 px apart, matching listHeight(true).
            itemY += 14;
        }

        if (origHasAll) {
            // A matching band below the last row.
            GameManager.drawSlantedFill((GameState.tickCount >> 2) + 11, itemY - 7 + 3, 1, 3, 16767008);
        }
    }

    static int countFlagged() {
        int count = 0;
        // Counts the first 40 slots whose state has bit 1 set.
        for (int i = 0; i < 40; i++) {
            if ((GameState.itemStates[i] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    private static int indexFrom(int index) {
        // Returns the first slot at or after index with a nonzero state, or -1 when there is none
        // or index is 40 or more.
        for (int i = index; i < 40; i++) {
            if (GameState.itemStates[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets the last-position variables.
     */
    static void setPosition(int x, int y, int a, int b) {
        GameState.moveTo(x, y);
        GameState.lastX = a;
        GameState.lastY = b;
    }

    /**
     * Bit i of the result is set when image set field has flag i, over 16 flags. An unloaded set
     * gives 0, e.g. flags 0 and 3 give 9.
     */
    static int buildMask(int field) {
        if (GameState.imageSets[field] == null) {
            return 0;
        }
        int flagCount = 0;
        for (int i = 0; i < 16; i++) {
            if (!GameState.imageSets[field].hasFlag(i)) {
                if ((GameState.itemFlags[field] & 0x20) != 0) {
                }
            } else {
                flagCount |= 1 << i;
            }
        }
        return flagCount;
    }

    /**
     * Needs saveClip first. Fills the saved rectangle with the background colour, then marks the
     * saved clip empty with -1.
     */
    static void restoreClip() {
        int cachedClipX = GameState.savedClipX;
        int cachedClipY = GameState.savedClipY;
        int cachedClipW = GameState.savedClipW;
        int cachedClipH = GameState.savedClipH;
        GameState.drawBox(GameState.screen, cachedClipX, cachedClipY, cachedClipW, cachedClipH, true, GameState.backgroundColor);
        GameState.savedClipX = GameState.savedClipY = GameState.savedClipW = GameState.savedClipH = -1;
    }

    private static boolean processSlot(int i) {
        boolean caught = false;
        // A zero state counts as done.
        if (GameState.itemStates[i] == 0) {
            return true;
        }
        // Bits 1 and 4 (mask 5) load sprite i from pack "/8", and they take precedence over bits 2
        // and 8 (mask 0xa), which unload it. Either way, & -0x10 clears the low four bits and
        // keeps the higher ones. Only an unload returns true.
        if ((GameState.itemStates[i] & 5) != 0) {
            try {
                Sprite.load("/8", i, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            GameState.itemStates[i] &= -0x10;
            caught = false;
        } else if ((GameState.itemStates[i] & 0xa) != 0) {
            try {
                Sprite.unload(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
            GameState.itemStates[i] &= -0x10;
            caught = true;
        }
        return caught;
    }

    static int menuHeight(boolean flag1, boolean flag2) {
        // Rows 16 px apart plus 46, and 12 more with flag1, e.g. 5 rows give 64 + 46 = 110, or
        // 122.
        int h = listHeight(false);
        int result = h + 46;
        if (flag1) {
            result += 12;
        }
        return result;
    }

    static void saveClip() {
        // Records the current clip for restoreClip.
        GameState.savedClipX = GameState.screen.getClipX();
        GameState.savedClipY = GameState.screen.getClipY();
        GameState.savedClipW = GameState.screen.getClipWidth();
        GameState.savedClipH = GameState.screen.getClipHeight();
    }

    static void pollSequence() {
        if (!GameState.sequenceActive) {
            return;
        }
        int event = GameState.nextEvent();
        if (event == -1) {
            return;
        }
        // Each event equal to the next pattern entry advances the index; any other event resets it
        // to 0 without being tested as a new start. For pattern {1,2,3}, the events 1,2,1,2,3 do
        // not complete it.
        if (event == GameState.patternA[GameState.patternIndex]) {
            GameState.patternIndex++;
            if (GameState.patternIndex >= GameState.patternA.length) {
                GameState.sequenceActive = false;
                // On completion, state 7 gets patternB with its cursor at positions[0], and state
                // 11 gets patternC at positions[2]. Any other state only sets patternDone.
                if (GameFlowManager.getActiveStateId() == 7) {
                    initList(0, GameState.patternB, 5);
                    clearSpecial(158);

                } else if (GameFlowManager.getActiveStateId() == 11) {
                    initList(2, GameState.patternC, 5);
                    clearSpecial(158);
                }
                GameState.patternDone = true;
            }
        } else {
            GameState.patternIndex = 0;
        }
    }

    private static int listHeight(boolean flag) {
        // Spacing is 14 or 16 px. One row gives 0, and no rows give minus one row height.
        int rowHeight = flag ? 14 : 16;
        int rowsVisible = GameState.itemCount < GameState.visibleRows ? GameState.itemCount : GameState.visibleRows;
        return (rowsVisible - 1) * rowHeight;
    }

    static int interpolate(int start, int end, int t) {
        // Shifts take lower precedence than addition, so gridOffset / 2 is added before the final
        // >> 8 drops the fraction bits.
        return GameState.scaleFixed(t << 8, GameState.clampFixed(start << 8, end << 8)) + (GameState.gridOffset >> 1) >> 8;
    }
}
