/*
 * Keeps hit regions for drawn items and turns cursor input over them into calls on a MoveSink.
 * Each frame the draw methods paint an item's normal or selected frame and register its bounds.
 * setCursor then stores the cursor and a mode, and updateEntries hit-tests the regions, most
 * recent first, and reports start, redo, finish or stop. A finish on a region with a positive
 * stored tick count is deferred for that many updates; meanwhile the held item blinks and no
 * regions are registered. A change in sink.currentState() discards all regions.
 */
import javax.microedition.lcdui.Graphics;

public final class MoveQueue
{
    public MoveQueue(MoveSink sink)
    {
        // 1100 ints at 11 per entry hold 100 slots; the last is left free for the copy that moves
        // a flagged entry to the end, so at most 99 entries are kept.
        entries = new int[1100];
        lastDirection = -1;
        holdTicks = 0;
        holdArgs = new int[7];
        lastTarget = new int[3];
        this.sink = sink;
        entryCount = 0;
        // With -1 here, insertEntry rejects every region until the first updateEntries copies the
        // sink's state, unless currentState itself returns -1.
        lastState = -1;
        resetPadding();
        clearEntries();
    }

    /**
     * offset becomes the hold tick count stored with each later region. The other four values
     * widen a region, once when it is stored and again in hitTest. Example: an item at x 100,
     * width 40, left 5, right 3 is stored as x 95, width 48 and is hit for cursor x 90 to 151.
     */
    public final void setPadding(int offset, int left, int top, int right, int bottom)
    {
        offsetX = offset;
        marginX = left;
        marginY = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public final void resetPadding()
    {
        offsetX = 0;
        marginX = 0;
        marginY = 0;
        paddingRight = 0;
        paddingBottom = 0;
    }

    /**
     * The trailing parameter is not read; the item is drawn with direction 0 and registered as an
     * ordinary region.
     */
    public final void drawItemAt(Graphics g, SpriteSheet anim, int normalFrame, int selectedFrame, int x, int y, int category, int slot, int itemId, 
            int dummy)
    {
        draw(g, anim, normalFrame, selectedFrame, 0, x, y, category, slot, itemId, false);
    }

    public final void drawItem(Graphics g, SpriteSheet anim, int normalFrame, int selectedFrame, int direction, int x, int y, int category, int slot, int itemId, 
            int dummy)
    {
        draw(g, anim, normalFrame, selectedFrame, direction, x, y, category, slot, itemId, false);
    }

    /**
     * Of the ids only slot is kept: category and item id are registered as 0. The region is
     * flagged to stay at the end of the list, so updateEntries tests it before all others.
     */
    public final void drawItemHeld(Graphics g, SpriteSheet anim, int normalFrame, int selectedFrame, int x, int y, int dummy1, int slot, int dummy2, int dummy3, 
            boolean flag)
    {
        draw(g, anim, normalFrame, selectedFrame, 0, x, y, 0, slot, 0, true);
    }

    private void draw(Graphics g, SpriteSheet anim, int normalFrame, int selectedFrame, int direction, int x, int y, int category, int slot, int itemId, 
            boolean isSpecial)
    {
        int bounds[] = new int[4];
        // Bounds come back as left, top, right, bottom, hence the subtractions for width and
        // height.
        anim.getFrameBounds(bounds, normalFrame, x, y, direction);
        boolean hasTarget = hitTest(cursorX, cursorY, bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]) && lastTarget[0] == category && lastTarget[1] == slot && lastTarget[2] == itemId;
        // During a hold the held item shows its selected frame on odd tick counts and its normal
        // frame on even ones, and every other item shows its normal frame. The early return means
        // nothing is registered until the hold ends.
        if (holdTicks > 0)
        {
            boolean highlight = true;
            if (holdArgs[0] == category && holdArgs[1] == slot && holdArgs[2] == itemId)
            {
                highlight = holdTicks % 2 == 0;
            }
            if (highlight)
            {
                anim.drawFrame(g, normalFrame, x, y, direction, 0, 0);
            } else
            {
                anim.drawFrame(g, selectedFrame, x, y, direction, 0, 0);
            }
            return;
        } else if (hasTarget && pendingMode != 0)
        {
            // The selected frame is drawn only for the item last passed to the sink, while the
            // cursor is over it and a mode is pending.
            anim.drawFrame(g, selectedFrame, x, y, direction, 0, 0);
        } else
        {
            // In category 11 the item equal to GameCore.listCursor is always drawn with its selected
            // frame.
            if (category == 11 && GameCore.listCursor == itemId)
            {
                normalFrame = selectedFrame;
            }
            anim.drawFrame(g, normalFrame, x, y, direction, 0, 0);
        }
        insertEntry(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], category, slot, itemId, isSpecial);
    }

    public final void addEntry(int x, int y, int width, int height, int category, int slot, int itemId)
    {
        insertEntry(x, y, width, height, category, slot, itemId, false);
    }

    public final void addDefaultEntries()
    {
        addEntry(0, 0, 90, 57, 0, 49, -9999);
        addEntry(550, 0, 90, 57, 0, 51, -9999);
        addEntry(0, 59, 90, 57, 0, 55, -9999);
        addEntry(550, 59, 90, 57, 0, 57, -9999);
    }

    // each entry takes 11 ints: 0-3 bounds, 4-6 ids, 8 state, 9 hold ticks, 10 keep-last flag
    private void insertEntry(int x, int y, int width, int height, int category, int slot, int itemId, boolean isSpecial)
    {
        // Regions drawn after the sink's state changed but before updateEntries has synced
        // lastState are dropped, so none from the old state survive its clear.
        if (lastState != sink.currentState())
        {
            return;
        }
        boolean updated = false;
        x -= marginX;
        y -= marginY;
        width += marginX + paddingRight;
        height += marginY + paddingBottom;
        int i;
        int moved = 0;
        // Every entry with the same three ids gets the new bounds. moved shrinks the range, so
        // entries already sent to the end are not visited again.
        for (i = 0; i < entryCount - moved; i++)
        {
            if (entries[i * 11 + 4] == category && entries[i * 11 + 5] == slot && entries[i * 11 + 6] == itemId)
            {
                entries[i * 11] = x;
                entries[i * 11 + 1] = y;
                entries[i * 11 + 2] = width;
                entries[i * 11 + 3] = height;
                updated = true;
            }
            // A flagged entry is copied into the spare slot at entryCount, then all later entries
            // shift down one. That leaves it at the last index with the others in order, and since
            // updateEntries scans from the end it wins overlaps. i-- rechecks the entry shifted
            // into position i.
            if (entries[i * 11 + 10] == 1)
            {
                entries[11 * entryCount] = entries[i * 11];
                entries[11 * entryCount + 1] = entries[i * 11 + 1];
                entries[11 * entryCount + 2] = entries[i * 11 + 2];
                entries[11 * entryCount + 3] = entries[i * 11 + 3];
                entries[11 * entryCount + 4] = entries[i * 11 + 4];
                entries[11 * entryCount + 5] = entries[i * 11 + 5];
                entries[11 * entryCount + 6] = entries[i * 11 + 6];
                entries[11 * entryCount + 8] = entries[i * 11 + 8];
                entries[11 * entryCount + 9] = entries[i * 11 + 9];
                entries[11 * entryCount + 10] = entries[i * 11 + 10];
                for (int e = i; e < entryCount; e++)
                {
                    entries[e * 11] = entries[11 * (e + 1)];
                    entries[e * 11 + 1] = entries[11 * (e + 1) + 1];
                    entries[e * 11 + 2] = entries[11 * (e + 1) + 2];
                    entries[e * 11 + 3] = entries[11 * (e + 1) + 3];
                    entries[e * 11 + 4] = entries[11 * (e + 1) + 4];
                    entries[e * 11 + 5] = entries[11 * (e + 1) + 5];
                    entries[e * 11 + 6] = entries[11 * (e + 1) + 6];
                    entries[e * 11 + 8] = entries[11 * (e + 1) + 8];
                    entries[e * 11 + 9] = entries[11 * (e + 1) + 9];
                    entries[e * 11 + 10] = entries[11 * (e + 1) + 10];
                }
                i--;
                moved++;

            }
        }

        i = entryCount;
        // A new item past the 99th is not registered.
        if (!updated && entryCount < 99)
        {
            entries[i * 11] = x;
            entries[i * 11 + 1] = y;
            entries[i * 11 + 2] = width;
            entries[i * 11 + 3] = height;
            entries[i * 11 + 4] = category;
            entries[i * 11 + 5] = slot;
            entries[i * 11 + 6] = itemId;
            entries[i * 11 + 8] = 0;
            entries[i * 11 + 9] = offsetX;
            if (isSpecial)
            {
                entries[i * 11 + 10] = 1;
            } else
            {
                entries[i * 11 + 10] = lastDirection;
            }
            entryCount = i + 1;
        }
    }

    /**
     * state is the mode updateEntries acts on: 1 starts a move on the hit entry and becomes 3, 3
     * continues it, 2 finishes it, and 0 does nothing.
     */
    public final void setCursor(int x, int y, int state)
    {
        cursorX = x;
        cursorY = y;
        pendingMode = state;
    }

    public final void updateEntries()
    {
        // Example with 3 ticks: the next two calls send pauseMove (ticks 2 and 1), and the third
        // sends finishMove with the saved ids and cursor. Any mode set meanwhile is cleared.
        if (holdTicks > 0)
        {
            if (--holdTicks <= 0)
            {
                sink.finishMove(holdArgs[0], holdArgs[1], holdArgs[2], holdArgs[3], holdArgs[4]);
            } else
            {
                sink.pauseMove(holdArgs[0]);
            }
            pendingMode = 0;
            return;
        }
        boolean hitAny = false;
        // Scanning from the last entry makes the most recently registered region win where regions
        // overlap; only the first hit is acted on.
        for (int i = entryCount - 1; i >= 0; i--)
        {
            if (!hitAny && hitTest(cursorX, cursorY, entries[i * 11], entries[i * 11 + 1], entries[i * 11 + 2], entries[i * 11 + 3]))
            {
                hitAny = true;
                // Every other entry with an active move is stopped, so after a hit only this entry
                // can hold a nonzero state.
                for (int j = 0; j < entryCount; j++)
                {
                    if (i != j && entries[j * 11 + 8] != 0)
                    {
                        sink.stopMove(entries[j * 11 + 4], entries[j * 11 + 5]);
                        entries[j * 11 + 8] = 0;
                    }
                }

                if (pendingMode == 1)
                {
                    sink.startMove(entries[i * 11 + 4], entries[i * 11 + 5], entries[i * 11 + 6], cursorX, cursorY);
                    lastTarget[0] = entries[i * 11 + 4];
                    lastTarget[1] = entries[i * 11 + 5];
                    lastTarget[2] = entries[i * 11 + 6];
                    pendingMode = 3;
                } else if (pendingMode == 3)
                {
                    // redoMove goes out when this entry already carried mode 3 from an earlier
                    // update, and startMove when the cursor has just reached it.
                    if (entries[i * 11 + 8] != 3)
                    {
                        sink.startMove(entries[i * 11 + 4], entries[i * 11 + 5], entries[i * 11 + 6], cursorX, cursorY);
                    } else
                    {
                        sink.redoMove(entries[i * 11 + 4], entries[i * 11 + 5], entries[i * 11 + 6], cursorX, cursorY);
                    }
                    lastTarget[0] = entries[i * 11 + 4];
                    lastTarget[1] = entries[i * 11 + 5];
                    lastTarget[2] = entries[i * 11 + 6];
                } else if (pendingMode == 2)
                {
                    // A stored count of 0 or less finishes at once. Otherwise the ids and cursor
                    // are saved and finishMove waits out the hold.
                    holdTicks = entries[i * 11 + 9];
                    if (holdTicks > 0)
                    {
                        holdArgs[0] = entries[i * 11 + 4];
                        holdArgs[1] = entries[i * 11 + 5];
                        holdArgs[2] = entries[i * 11 + 6];
                        holdArgs[3] = cursorX;
                        holdArgs[4] = cursorY;
                    } else
                    {
                        sink.finishMove(entries[i * 11 + 4], entries[i * 11 + 5], entries[i * 11 + 6], cursorX, cursorY);
                    }
                    pendingMode = 0;
                }
                // Stores the mode after handling, so mode 1 is kept as 3 and mode 2 as 0.
                entries[i * 11 + 8] = pendingMode;
            } else if (entries[i * 11 + 8] != 0)
            {
                sink.stopMove(entries[i * 11 + 4], entries[i * 11 + 5]);
                entries[i * 11 + 8] = 0;
            }
        }

        // A mode 2 that hit nothing is dropped, whereas modes 1 and 3 persist until the cursor
        // reaches an entry.
        if (pendingMode == 2)
        {
            pendingMode = 0;
        }
        // Done last so that regions registered under the old state are cleared, and only those
        // drawn after this call count.
        if (lastState != sink.currentState())
        {
            lastState = sink.currentState();
            clearEntries();
        }
    }

    public final void clearEntries()
    {
        for (int i = 0; i < 1100; i++)
        {
            entries[i] = 0;
        }

        entryCount = 0;
    }

    private boolean hitTest(int curX, int curY, int left, int top, int width, int height)
    {
        // Edges are inclusive, and the margins widen the already padded stored bounds once more.
        if (curX < left - marginX || curX > left + width + marginX + paddingRight)
        {
            return false;
        }
        if (curY < top - marginY || curY > top + height + marginY + paddingBottom)
        {
            return false;
        } else
        {
            return true;
        }
    }

    private MoveSink sink;
    private int entries[];
    private int entryCount;
    /**
     * Hold tick count copied into slot 9 of each new region.
     */
    private int offsetX;
    /**
     * Written to slot 10 of regions that are not special; only the value 1 sends a region to the
     * end.
     */
    private int lastDirection;
    private int cursorX;
    private int cursorY;
    private int pendingMode;
    private int marginX;
    private int paddingRight;
    private int marginY;
    private int paddingBottom;
    private int lastState;
    private int holdTicks;
    private int holdArgs[];
    /**
     * Ids of the entry last passed to startMove or redoMove; draw compares them to choose the
     * selected frame.
     */
    private int lastTarget[];
}
