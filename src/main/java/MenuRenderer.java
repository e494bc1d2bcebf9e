/**
 * Draws a scrolling item list and a map of level entries with per-entry animations, and loads the
 * tables both read from objects returned by Game.readObject. The loaders fill missionTable,
 * itemRecords and levelTiles, where levelTiles takes only the slice chosen by frameCounter.
 * initSprites sizes bodyAnims and iconAnims to that same span, so entry row n and animation slot n
 * line up. Each frame, updateSelection picks and advances sequences from entry state, focus and
 * hover, then layoutSprites positions and draws them; both loops start at row 1. All state lives
 * in static Game fields shared with other classes.
 */
public final class MenuRenderer
{
    static void renderMenu()
    {
        // Stays -1 unless some visible row matches; when several rows match, the last one wins.
        int highlightRow = -1;
        for (int row = 0; row < Game.listVisible; row++)
        {
            int slot;
            // wrap around to the start of the list
            if ((slot = Game.listTop + row) >= Game.listItems.length)
            {
                // When listTop + row runs past the array end, listLength2 is subtracted to wrap
                // the index, e.g. listTop 8, row 3 and length 10 give 11 - listLength2.
                slot -= Game.listLength2;
            }
            int item = Game.listItems[slot];
            short frame = Game.itemRecords[Game.listItems[slot]][2];
            // Rows are 19 pixels apart from y 34, so row 2 sits at 72.
            int y = 34 + row * 19;
            // The cursor row uses frame 6 + frame; every other row adds 3 to pick a different
            // frame.
            Game.sprites2[12].drawFrame(Game.canvasGraphics, 6 + frame + (row == Game.listOffset ? 0 : 3), 81, y, 0);
            if (row == Game.listOffset)
            {
                Game.canvasGraphics.setColor(-1341058799);
                Painter.drawBar(Game.canvasGraphics, 12, 1 + y + 5, 61, 11);
                Game.setDrawColor(16777215);
                Game.setClipRect(11, y + 5, 62, 12);
                // The clip set just before keeps the name inside the 62-pixel-wide bar.
                Hud.drawText(20, TextStore.getString(Game.itemRecords[item][0]), 42, 5 + y + 6, 62, 3);
            }
            // && binds tighter than ||, so pendingKey alone is enough, while listSelected counts
            // only once listTicks reaches 5000.
            if (item == Game.pendingKey || Game.listTicks >= 5000 && item == Game.listSelected)
            {
                highlightRow = row;
            }
        }
        Game.sprites2[13].drawFrame(Game.canvasGraphics, Game.headerFrame, 80, 24, 0);
        // The pending timer is drawn and advanced only on screen 20, and only when a row matched.
        if (highlightRow > -1 && ScreenManager.getScreen() == 20)
        {
            Game.pendingTimer.setPosition(81, 34 + highlightRow * 19);
            Game.pendingTimer.advance(Game.frameDelta);
            Game.pendingTimer.drawDefault();
        }
        // The active timer is drawn on the cursor row every call but never advanced here.
        int cursorY = 34 + Game.listOffset * 19;
        Game.activeTimer.setPosition(89, cursorY + 5);
        Game.activeTimer.drawDefault();
    }

    static void layoutSprites()
    {
        MapView.drawSprites();
        // Details for the pending target appear only on screen 21 while no selection is active.
        if (Game.pendingTarget > -1 && !Controller.isSelectionActive() && ScreenManager.getScreen() == 21)
        {
            int target = Game.pendingTarget;
            Game.showDetails(Navigator.describe(target));
        }

        for (int entry = 1; entry < Game.levelTiles.length; entry++)
        {
            // Each entry's sprite is looked up through column 0; width and height are halved below
            // to find its centre.
            int width = Game.fromFixed(Game.sprites[Game.levelTiles[entry][0]].size[0]);
            int height = Game.fromFixed(Game.sprites[Game.levelTiles[entry][0]].size[1]);
            // Sequence 16 on the icon hides the body animation for that entry.
            if (Game.iconAnims[entry].getSequence() != 16)
            {
                Game.bodyAnims[entry].setPosition(Game.sprites[Game.levelTiles[entry][0]].posX + (width >> 1),
                        Game.sprites[Game.levelTiles[entry][0]].posY + (height >> 1));
                Game.bodyAnims[entry].drawDefault();
            }
            width = Game.fromFixed(Game.sprites[Game.levelTiles[entry][0]].size[0]);
            height = Game.fromFixed(Game.sprites[Game.levelTiles[entry][0]].size[1]);
            // Sequence 16 centres the icon on the sprite; any other sequence places it 10 pixels
            // above the sprite's top edge.
            if (Game.iconAnims[entry].getSequence() == 16)
            {
                Game.iconAnims[entry].setPosition(Game.sprites[Game.levelTiles[entry][0]].posX + (width >> 1),
                        Game.sprites[Game.levelTiles[entry][0]].posY + (height >> 1));
            }
            else
            {
                Game.iconAnims[entry].setPosition(Game.sprites[Game.levelTiles[entry][0]].posX + (width >> 1),
                        Game.sprites[Game.levelTiles[entry][0]].posY - 10);
            }
            Game.iconAnims[entry].drawDefault();
        }
        if (!Controller.isSelectionActive())
        {
            // An arrow is passed as 10 or 11 only when that neighbour exists, else -1.
            Hud.showNavArrows(Game.prevNeighbor > -1 ? 10 : -1, Game.nextNeighbor > -1 ? 11 : -1);
        }
    }

    static void initSprites()
    {
        Game.pendingTarget = -1;
        Game.prevSelected = -1;
        int count;
        // Uses the same mapSlotSpan as loadEntryTable, so the arrays match levelTiles only while
        // frameCounter is unchanged between the two calls.
        Game.bodyAnims = new Animation[count = Game.mapSlotSpan(Game.frameCounter)];
        Game.iconAnims = new Animation[count];
        for (int slot = 0; slot < count; slot++)
        {
            Game.bodyAnims[slot] = new Animation(Game.sprites2[1], 0, 0);
            // Both animations start with sequence -1, the same value updateSelection uses to clear
            // them.
            Game.bodyAnims[slot].setSequence(-1, -1);
            Game.iconAnims[slot] = new Animation(Game.sprites2[1], 0, 0);
            Game.iconAnims[slot].setSequence(-1, -1);
        }
        if (Game.focusLock == 1)
        {
            if (Game.focusIndex < 0)
            {
                // With no focus yet, the nearest entry searched forward from -1 is selected.
                MapView.selectItem(Navigator.findNearest(-1, 1));
            }
            else
            {
                MapView.selectItem(Game.focusIndex);
            }
            // Neighbours are read from Game.focusIndex after the selection call above.
            Game.prevNeighbor = Navigator.findNearest(Game.focusIndex, -1);
            Game.nextNeighbor = Navigator.findNearest(Game.focusIndex, 1);
        }
    }

    static void loadFlagTable()
    {
        short[][] source;
        Game.missionTable = new short[(source = (short[][]) Game.readObject(3)).length][];
        for (int row = 0; row < Game.missionTable.length; row++)
        {
            // Only column 0 comes from the source; columns 1 and 2 start at zero.
            Game.missionTable[row] = new short[3];
            Game.missionTable[row][0] = source[row][0];
            Game.missionTable[row][1] = 0;
            Game.missionTable[row][2] = 0;
        }
    }

    static void resetFlagTable()
    {
        // Keeps column 0 and expects missionTable to exist already, as loadFlagTable builds it.
        for (int row = 0; row < Game.missionTable.length; row++)
        {
            Game.missionTable[row][1] = 0;
            Game.missionTable[row][2] = 0;
        }
    }

    static void loadSpeciesTable()
    {
        short[][] source;
        Game.itemRecords = new short[(source = (short[][]) Game.readObject(5)).length][];
        for (int row = 0; row < Game.itemRecords.length; row++)
        {
            // Twelve columns, but only the first four are copied; source rows need at least four
            // entries, and columns 4 to 11 stay zero.
            Game.itemRecords[row] = new short[12];
            Game.itemRecords[row][0] = source[row][0];
            Game.itemRecords[row][1] = source[row][1];
            Game.itemRecords[row][2] = source[row][2];
            Game.itemRecords[row][3] = source[row][3];
        }
    }

    /**
     * Linear search on column 0 returning the first matching row, including row 0; gives -1 for a
     * null table, a negative id or no match.
     */
    static int indexOfEntry(int entryId)
    {
        if (Game.levelTiles == null || entryId < 0)
        {
            return -1;
        }
        for (int row = 0; row < Game.levelTiles.length; row++)
        {
            if (Game.levelTiles[row][0] == entryId)
            {
                return row;
            }
        }
        return -1;
    }

    static void updateSelection()
    {
        if (Game.focusIndex > -1)
        {
            // Only a change of focus since the last call sets pendingTarget and looks the row up
            // again, so the search is not repeated every frame.
            if (Game.prevSelected != Game.focusIndex)
            {
                Game.pendingTarget = Game.focusIndex;
                Game.activeIndex = indexOfEntry(Game.focusIndex);
            }
        }
        else
        {
            // A negative focus clears the active row but leaves pendingTarget as it was.
            Game.activeIndex = -1;
        }
        for (int entry = 1; entry < Game.levelTiles.length; entry++)
        {
            boolean bodyOnce = false;
            int iconSequence = -1;
            int bodySequence;
            // Column 6 is the entry's state: 0 shows sequence 10; 2 plays sequence 12 once and,
            // when that animation reports it has finished, moves the entry to state 1 and
            // clears flag 65536; any other value uses column 7 through mapStateIndex.
            if (Game.levelTiles[entry][6] == 0)
            {
                bodySequence = 10;
            }
            else if (Game.levelTiles[entry][6] == 2)
            {
                if (Game.bodyAnims[entry].isFinished())
                {
                    bodySequence = mapStateIndex(Game.levelTiles[entry][7], entry == Game.activeIndex);
                    Game.levelTiles[entry][6] = 1;
                    Controller.clearFlags(65536);
                }
                else
                {
                    bodySequence = 12;
                    bodyOnce = true;
                }
            }
            else
            {
                bodySequence = mapStateIndex(Game.levelTiles[entry][7], entry == Game.activeIndex);
            }
            boolean iconOnce = false;
            // The active entry in mode 2 plays 16 once in state 0 or 15 once in state 1, and gets
            // no icon in any other state even when hovered.
            if (Game.activeIndex == entry)
            {
                if (Game.mode == 2)
                {
                    if (Game.levelTiles[entry][6] == 0)
                    {
                        iconSequence = 16;
                        iconOnce = true;
                    }
                    else if (Game.levelTiles[entry][6] == 1)
                    {
                        iconSequence = 15;
                        iconOnce = true;
                    }
                }
                else if (entry == Game.hoverIndex)
                {
                    iconSequence = 13;
                }
            }
            else if (entry == Game.hoverIndex)
            {
                iconSequence = 13;
            }
            // A sequence is set only when it differs from the current one, so running animations
            // are not restarted each frame; -1 is always applied.
            if (bodySequence == -1)
            {
                Game.bodyAnims[entry].setSequence(-1, -1);
            }
            else if (bodySequence != Game.bodyAnims[entry].getSequence())
            {
                Game.bodyAnims[entry].setSequence(bodySequence, bodyOnce ? 1 : -1);
            }
            if (iconSequence == -1)
            {
                Game.iconAnims[entry].setSequence(-1, -1);
            }
            else if (iconSequence != Game.iconAnims[entry].getSequence())
            {
                Game.iconAnims[entry].setSequence(iconSequence, iconOnce ? 1 : -1);
            }
            // Both animations advance every call, which lets the play-once sequence 12 finish and
            // move state 2 to 1 on a later call.
            Game.bodyAnims[entry].advance(Game.frameDelta);
            Game.iconAnims[entry].advance(Game.frameDelta);
        }
        int focused;
        if ((focused = Game.focusIndex) >= 0)
        {
            int width = Game.fromFixed(Game.sprites[focused].size[0]);
            int height = Game.fromFixed(Game.sprites[focused].size[1]);
            // Arrow items 10 and 11 take sequences 8 and 9 and are placed around the focused
            // sprite, with height + 4 passed for spacing.
            Game.menuItems[10].setSequence(8, -1);
            Game.menuItems[11].setSequence(9, -1);
            Hud.setPairPosition(10, 11, Game.sprites[focused].posX + (width >> 1), Game.sprites[focused].posY + (width >> 1), height + 4);
        }
        Hud.setPairFlag(10, 11, Game.frameDelta);
        // Stored so the next call can tell whether the focus changed.
        Game.prevSelected = Game.focusIndex;
    }

    static void loadEntryTable()
    {
        short[][] source = (short[][]) Game.readObject(7);
        // Copies source rows base through base + span - 1, e.g. base 20 and span 5 take rows 20 to
        // 24; the source must hold that many rows.
        int base = Game.mapSlotBase(Game.frameCounter);
        Game.levelTiles = new short[Game.mapSlotSpan(Game.frameCounter)][];
        for (int row = 0; row < Game.levelTiles.length; row++)
        {
            Game.levelTiles[row] = new short[8];
            Game.levelTiles[row][0] = source[base + row][0];
            Game.levelTiles[row][1] = source[base + row][1];
            Game.levelTiles[row][2] = source[base + row][2];
            Game.levelTiles[row][3] = source[base + row][3];
            Game.levelTiles[row][4] = source[base + row][4];
            Game.levelTiles[row][5] = source[base + row][5];
            Game.levelTiles[row][6] = source[base + row][6];
            Game.levelTiles[row][7] = source[base + row][7];
        }
    }

    static int countFlagged(int value)
    {
        // Counts rows whose column 1 equals value; an empty table gives 0.
        int count = 0;
        for (int row = 0; row < Game.missionTable.length; row++)
        {
            if (Game.missionTable[row][1] == value)
            {
                count++;
            }
        }
        return count;
    }

    static int mapStateIndex(int state, boolean highlighted)
    {
        // States 0 to 4 map to 2 * state, plus 1 when highlighted, e.g. state 3 highlighted gives
        // 7; any other state gives -1, which clears the body animation.
        switch (state)
        {
            case 0:
                return highlighted ? 1 : 0;
            case 1:
                return highlighted ? 3 : 2;
            case 2:
                return highlighted ? 5 : 4;
            case 3:
                return highlighted ? 7 : 6;
            case 4:
                return highlighted ? 9 : 8;
        }
        return -1;
    }

    static void resetState()
    {
        // -1 marks no pending key, so renderMenu highlights only through listSelected.
        Game.pendingKey = -1;
        // A fresh three-entry array replaces the old one rather than clearing it in place.
        Game.flags = new byte[3];
        for (int index = 0; index < Game.flags.length; index++)
        {
            Game.flags[index] = 0;
        }
    }

    static void initSelectionList(int filterKind, int filterArg)
    {
        Game.selectedIndex = 0;
        // A zero count returns early, leaving selectionList and selectedItem from any earlier
        // call.
        if ((Game.selectionCount = Hud.filterEntries(filterKind, filterArg)) == 0)
        {
            return;
        }
        Game.selectionList = new int[Game.selectionCount];
        // filterArg is reused as the index over itemTable, so flagged indices are stored in
        // ascending order and the first becomes selectedItem.
        for (int filled = filterArg = 0; filterArg < Game.itemTable.length; filterArg++)
        {
            if (Game.selectedFlags[filterArg])
            {
                Game.selectionList[filled++] = filterArg;
            }
        }
        Game.selectedItem = Game.selectionList[Game.selectedIndex];
    }

    static void setFlagValue(int row, int value)
    {
        // The cast keeps only the low 16 bits, e.g. 70000 is stored as 4464; countFlagged compares
        // against this column.
        Game.missionTable[row][1] = (short) value;
    }
}
