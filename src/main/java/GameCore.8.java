/*
 * Draws the menu screens of a Canvas-based game: framed panels, a scrolling single-column entry
 * list, and a two-column item screen, plus integer and colour arithmetic helpers. All state is
 * static, and graphics must be set before any drawing method runs. The list routines share five
 * values: cursorY3 is the entry count, hudX the number of visible slots, cursorX4 the scroll
 * offset, menuIndex2 the highlighted index, and itemFlags the per-entry flags and string ids. Text
 * goes through sprites[84] and sprites[83], and rows and arrows are passed to the shared renderer
 * by slot index. drawFramedBox leaves the clip narrowed, and saveClip/restoreClip must be called
 * in pairs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements BuildFlags, MoveSink and Runnable, but only static drawing and math helpers are shown
 * here.
 */
public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {
    private static boolean paused;
    public static MoveQueue renderer;
    private static boolean paused2;
    private static int cameraX2;
    private static boolean paused3;
    /**
     * Every field below is static, so all instances and all drawing calls share one set of screen
     * state.
     */
    private static int[][] tileMap;
    static int frameCounter;
    static boolean needsRedraw2;
    static int[] hitTable;
    private static int[] unlockTable;
    private static int[] entryValues;
    private static short[] spriteTypes;
    private static String statusText;
    private static int[] hitBoxX;
    private static int[] hitBoxY;
    private static int[] entryKeys;
    // Per entry: low 28 bits hold a string id, high bits hold flags
    private static int[] itemFlags;
    /**
     * Absolute index, compared against cursorX4 + row, of the entry drawn as the highlighted row
     * in drawEntryList.
     */
    private static int menuIndex2;
    /**
     * Scroll offset: visible row k shows entry (cursorX4 + k) % cursorY3, so the list wraps past
     * its last entry.
     */
    private static int cursorX4;
    /**
     * Number of entries in the current list; visible rows are min(cursorY3, hudX), so a count of 0
     * skips the row loops and their modulo.
     */
    private static int cursorY3;
    /**
     * Number of row slots a list can show; a count above this turns on the scroll arrows and the
     * extra 98 px of panel height.
     */
    private static int hudX;
    private static int currentScreen;
    private static boolean firstRun;
    /**
     * Key sequence that checkUnlockSequence matches in order while firstRun is set; bgOffsetY
     * counts how many keys have matched so far.
     */
    private static int[] bonusTable;
    private static int bgOffsetY;
    /**
     * bgScale, bgAlpha, menuTop and health double as the clip rectangle stored by saveClip and are
     * set to -1 by restoreClip.
     */
    private static int bgScale;
    private static int bgAlpha;
    private static int menuTop;
    private static int health;
    private static int[][] stateShape;
    private static Sprite[] enemies;
    private static Sprite[] itemSprites;
    private static Sprite[] buildings;
    private static Sprite[] bullets;
    private static short[][] collisionMap;
    private static int viewX;
    private static int viewY;
    private static int viewWidth2;
    private static int viewHeight2;
    private static String hintText;
    private static String hintText2;
    private static Image[] images;
    public static Renderer[] sprites;
    private static Renderer cursorWidget;
    public static boolean needsRedraw;
    /**
     * One-shot flag: drawItemScreen draws the images[2] icon for the first flagged entry and then
     * clears it.
     */
    private static boolean flashPending;
    public static Graphics graphics = null;
    static int screenWidth = 640;
    static int screenHeight = 360;
    static final int tileSize;
    private static String adHint;

    /**
     * Returns the panel height in pixels, not a row count, and ignores hasHeader. Rows are 49 px
     * plus 78 px of margins, 24 px more with a footer, and 98 px more for scroll arrows, capped at
     * 360. Example: 3 entries with hudX 5 and a footer give 49*2+78+24 = 200; 8 entries with hudX
     * 5 and no footer give 274+98 = 372, cut to 360.
     */
    private static int getVisibleRowCount(boolean hasFooter, boolean hasHeader) {
        int headerHeight = 0;
        int rowHeight = headerHeight == 0 ? 49 : 50;
        int visibleRows = (cursorY3 < hudX) ? cursorY3 : hudX;
        int totalHeight = rowHeight * (visibleRows - 1) + 78;
        
        if (hasFooter) {
            totalHeight += 24;
        }
        
        // Only an overflowing list gets the arrow space, and only that case is capped at the 360
        // px screen height.
        if (cursorY3 > hudX) {
            totalHeight += 98;
            if (totalHeight > 360) {
                totalHeight = 360;
            }
        }
        
        return totalHeight;
    }

    /**
     * Centres the panel vertically on centerY with the same height drawEntryList uses, so the
     * frame and the rows line up.
     */
    private static void drawPanel(int centerY, int color, boolean hasFooter) {
        int panelHeight = getVisibleRowCount(hasFooter, false);
        int panelY = centerY - (panelHeight >> 1);
        
        // Screen 0 always takes the whole screen height, whatever the row count.
        if (currentScreen == 0) {
            panelHeight = screenHeight;
            panelY = 0;
        }
        
        drawFramedBox(screenWidth >> 1, panelY, screenWidth, panelHeight, color);
    }

    /**
     * Clips to the column [left, left+width) before filling, so the full-width fill only paints
     * inside that column. Content must be drawn after this call, because the clip is left 3 px
     * inside each side edge.
     */
    private static void drawFramedBox(int centerX, int y, int width, int height, int color) {
        int screenH = screenHeight;
        int left = centerX - (width >> 1);
        
        // Fill the band with the given color
        setClipRegion(graphics, left, 0, width, screenH, true, screenHeight);
        graphics.setColor(color);
        fillRect2(graphics, 0, y, screenWidth, height);
        
        // Draw white border
        graphics.setColor(0xFFFFFF);
        // The border is inset by 1 px and shrunk by 3 so that it falls within the clipped column.
        drawRect(graphics, left + 1, y + 1, width - 3, height - 3);
        
        // Set narrow clip strip for drawing content (the dialog's inner area)
        setClipRegion(graphics, left + 3, 0, width - 6, screenHeight, true, screenHeight);
    }

    /**
     * Lays out rows from the top of the panel sized by getVisibleRowCount. A non-negative titleId
     * adds a title and the footer height. Overflowing lists draw up and down arrows (ids 50 and
     * 56); other lists register placeholders with addEntry instead, so the renderer gets entries
     * for them either way.
     */
    private static void drawEntryList(int titleId, int centerY) {
        boolean hasExtra = titleId >= 0;
        int panelH = getVisibleRowCount(hasExtra, false);
        int topY = centerY - (panelH >> 1);
        int bottomY = centerY + (getVisibleRowCount(hasExtra, false) >> 1);
        
        // With a title, topY moves down 62 px in total (label at +19-7, rows at +62) and bottomY
        // moves up 27 px (-62+22+13); without a title each moves 39 px.
        if (hasExtra) {
            topY += 19;
            sprites[84].setState(3);
            sprites[84].drawLabel(graphics, getString(titleId).toUpperCase(), 
                screenWidth >> 1, topY - 7, 17);
            topY += 43;
            bottomY = bottomY - 62 + 22 + 13;
        } else {
            topY += 39;
            bottomY -= 39;
        }
        
        if (cursorY3 > hudX) {
            renderer.setPadding(0, 14, 14, 14, 14);
            renderer.drawItemAt(graphics, cursorWidget, 0, 1, 
                screenWidth >> 1, topY, 0, 50, -1, 0);
            renderer.drawItemAt(graphics, cursorWidget, 2, 3, 
                screenWidth >> 1, bottomY, 0, 56, -2, 0);
            renderer.resetPadding();
            // Arrows push the first row down by a further 49 px, the same as one row pitch.
            topY = topY + 27 + 22;
        } else {
            renderer.addEntry(-1, -1, 0, 0, 0, 50, -1);
            renderer.addEntry(-1, -1, 0, 0, 0, 56, -2);
        }
        
        int visibleRows = (cursorY3 < hudX) ? cursorY3 : hudX;
        for (int k = 0; k < visibleRows; k++) {
            int itemIdx;
            // A negative index can only come from a negative cursorX4, because Java's % keeps the
            // dividend's sign; that row is left blank but still takes its 49 px.
            if ((itemIdx = (cursorX4 + k) % cursorY3) < 0) {
                topY += 49;
            } else {
                // With entryKeys set, the label is the string whose id is in the low 28 bits of
                // the flags; otherwise it is string 0 plus the 1-based entry number, e.g. entry 2
                // gives "<string0> 3".
                String itemText = entryKeys != null ? 
                    getString(itemFlags[itemIdx] & 0x0FFFFFFF) : 
                    getString(0) + " " + (itemIdx + 1);
                
                sprites[84].setText(itemText.toUpperCase(), null);
                
                // Bit 31 keeps the label states from the previous row; bit 29 switches both label
                // sprites to their alternate states.
                if ((itemFlags[itemIdx] & 0x80000000) != 0x80000000) {
                    if (k + cursorX4 == menuIndex2) {
                        sprites[84].setState(0);
                        sprites[83].setState(0);
                        if ((itemFlags[itemIdx] & 0x20000000) == 0x20000000) {
                            sprites[84].setState(3);
                            sprites[83].setState(2);
                        }
                    } else {
                        sprites[84].setState(0);
                        sprites[83].setState(0);
                        if ((itemFlags[itemIdx] & 0x20000000) == 0x20000000) {
                            sprites[84].setState(3);
                            sprites[83].setState(2);
                        }
                    }
                }
                
                // Row box
                renderer.setPadding(3, 0, 0, 0, 0);
                cursorWidget.pickOffset(9);
                cursorWidget.setLayer(9);
                // The row box is registered under the row position k, not the entry index, so
                // renderer entries follow screen slots.
                renderer.drawItemAt(graphics, cursorWidget, 8, 9, 
                    screenWidth >> 1, topY, 1, k, 0, 0);
                renderer.resetPadding();
                
                // Row label
                sprites[84].drawLabel(graphics, itemText.toUpperCase(), 
                    screenWidth >> 1, topY, 3);
                
                topY += 49;
            }
        }
        
        // Fills the unused slots from cursorY3 up to hudX with empty entries, so the renderer gets
        // one entry per slot on short lists.
        for (int emptyRow = cursorY3; emptyRow < hudX; emptyRow++) {
            renderer.addEntry(-1, -1, 0, 0, 1, emptyRow, 0);
        }
    }

    /**
     * Draws the header artwork in the top 135 px, blacks out the rest, and then places the entries
     * in two columns. Sprite slots 3, 4 and 5 are loaded on demand through reloadSlot if they are
     * still null. Rows are drawn only when showStatus is true; otherwise the loop only sets label
     * text and states.
     */
    private static void drawItemScreen(int unlockIndex, int layout, boolean showStatus) {
        int w1 = sprites[84].getHeight();
        // y = 180 minus the label height; the status label is drawn 43 px above it.
        int y = 180 - w1;
        setClipRegion(graphics, 0, 0, 640, 135, true, screenHeight);
        
        if (sprites[5] == null) {
            reloadSlot(5, 1, 0, 24);
        }
        sprites[5].drawFrame(graphics, 6, 0, 0, 0, 0, 0);
        
        setClipRegion(graphics, 0, 0, screenWidth, screenHeight, true, screenHeight);
        graphics.setColor(0);
        fillRect(graphics, 0, 135, 640, 225);
        
        if (sprites[3] == null) {
            reloadSlot(3, 1, 0, 24);
        }
        sprites[3].drawFrame(graphics, 0, 26, 5, 0, 0, 0);
        
        if (sprites[4] == null) {
            reloadSlot(4, 4, 0, 24);
        }
        
        sprites[4].setState(2);
        sprites[4].drawFrame(graphics, 2, 266, 196, 0, 0, 0);
        
        if (showStatus) {
            // Id 145 gets the title from drawTitle plus a wrapped body text, measured by
            // loadSprite for a 595 px width and centred at x 320.
            if (unlockIndex == 145) {
                drawTitle(145);
                short[] wrapData = loadSprite(getString(unlockIndex), 
                    84, 0, 595);
                sprites[84].drawLabelWrapped(graphics, getString(unlockIndex), 
                    wrapData, 320, 159, 0, 999, 3, -1);
            } else {
                sprites[84].setState(3);
                sprites[84].drawLabel(graphics, getString(unlockIndex).toUpperCase(), 
                    12, y - 43, 20);
            }
        }
        
        y = 180;
        // Screens 34 and 36 start both columns 37 px lower.
        if (cameraX2 == 34 || cameraX2 == 36) {
            y += 37;
        }
        
        // Entries below half the count go in the left column, the rest in the right
        int halfCount = (cursorY3 + 1) >> 1;
        int nextRowY0 = y;
        int nextRowY1 = y;
        // y is reused from here as the top of the centred column, which starts at 28.
        y = 28;
        
        int visibleRows = (cursorY3 < hudX) ? cursorY3 : hudX;
        for (int i = 0; i < visibleRows; i++) {
            int itemIdx = (cursorX4 + i) % cursorY3;
            if (itemIdx >= 0) {
                String itemText = entryKeys != null
                    ? getString(itemFlags[itemIdx] & 0x0FFFFFFF) 
                    : getString(0) + " " + (itemIdx + 1);
                
                sprites[84].setText(itemText.toUpperCase(), null);
                int w3 = cursorWidget.pickOffset(13);
                
                sprites[83].setText(itemText.toUpperCase(), null);
                
                if ((itemFlags[itemIdx] & 0x80000000) == 0x80000000) {
                    sprites[84].setState(2);
                    sprites[83].setState(3);
                }
                
                // The icon is placed at the offset picked for layer 13, minus 100 plus 114, on the
                // current left-column row.
                if (showStatus && (itemFlags[itemIdx] & 0x40000000) == 0x40000000) {
                    int iconX = w3 - 100;
                    if (flashPending) {
                        Dialog.drawIconAt(graphics, images[2], iconX + 114, nextRowY0, 6);
                        flashPending = false;
                    }
                }
                
                if (showStatus) {
                    if ((itemFlags[itemIdx] & 0x20000000) == 0x20000000) {
                        sprites[83].setState(2);
                    } else {
                        sprites[83].setState(0);
                    }
                    
                    // This compares the whole flags word, not the masked id, against 167 and 113.
                    if (167 != itemFlags[itemIdx] && itemFlags[itemIdx] != 113) {
                        if (itemIdx < halfCount) {
                            renderer.setPadding(3, 0, 0, 0, 0);
                            renderer.drawItemAt(graphics, cursorWidget, 12, 13, 114, nextRowY0, 1, i, 0, 0);
                            renderer.resetPadding();
                            sprites[83].drawLabel(graphics, itemText.toUpperCase(), 114, nextRowY0, 3);
                            nextRowY0 += 50;
                        } else {
                            renderer.setPadding(3, 0, 0, 0, 0);
                            renderer.drawItemAt(graphics, cursorWidget, 12, 13, 526, nextRowY1, 1, i, 0, 0);
                            renderer.resetPadding();
                            sprites[83].drawLabel(graphics, itemText.toUpperCase(), 526, nextRowY1, 3);
                            nextRowY1 += 50;
                        }
                    } else {
                        // Entries 167 and 113 are centered at the top
                        renderer.setPadding(3, 0, 0, 0, 0);
                        renderer.drawItemAt(graphics, cursorWidget, 12, 13, 320, y, 1, i, 0, 0);
                        renderer.resetPadding();
                        sprites[83].drawLabel(graphics, itemText.toUpperCase(), 320, y, 3);
                        y += 50;
                    }
                }
            }
        }
        
        // Adds the renderer's default entries after the rows.
        renderer.addDefaultEntries();
    }

    /**
     * Maps a screen id to a heading string (41 to 76, 44 to 65, 83 to 79, 145 to 146) and draws it
     * at x 12, 45 px above the label line. Any other id draws nothing.
     */
    private static void drawTitle(int id) {
        String s = null;

        switch (id) {
            case 41:
                s = getString(76);
                break;
            case 44:
                s = getString(65);
                break;
            case 83:
                s = getString(79);
                break;
            case 145:
                s = getString(146);
                break;
            default:
                break;
        }
        
        if (s != null) {
            int y = 180 - sprites[84].getHeight();
            sprites[84].setState(3);
            sprites[84].drawLabel(graphics, s.toUpperCase(), 12, y - 45, 20);
        }
    }

    /**
     * Does nothing once firstRun is false, and returns without change when findNegativeKeySlot
     * reports -1.
     */
    private static void checkUnlockSequence() {
        if (!firstRun) {
            return;
        }
        
        int currentKey;
        if ((currentKey = findNegativeKeySlot()) != -1) {
            // A matching key advances bgOffsetY. A wrong key resets it to 0 without counting that
            // key as a new first match, so for a table {a,b,c} the input a,b,x,a,b,c still
            // completes.
            if (currentKey == bonusTable[bgOffsetY]) {
                // After the last key matches, the check turns itself off for good, sets the page
                // list for id 7 or 11, and asks for a redraw.
                if (++bgOffsetY >= bonusTable.length) {
                    firstRun = false;
                    
                    if (peekCurrentId() == 7) {
                        setPageList(0, hitBoxX, 4);
                        clearRemovedMarks(167);
                    } else if (peekCurrentId() == 11) {
                        setPageList(2, hitBoxY, 4);
                        clearRemovedMarks(167);
                    }
                    
                    needsRedraw = true;
                    return;
                }
            } else {
                bgOffsetY = 0;
                return;
            }
        }
    }

    /**
     * Never returns null: an id with no decoded text gives "ID:" plus the id, so callers can call
     * toUpperCase on the result directly.
     */
    private static String getString(int id) {
        String text;

        if ((text = decodeString(id)) == null) {
            String fallback = "ID:" + id;
            return fallback;
        }
        
        return text;
    }

    /**
     * Offset of bar barIdx: each bar adds one cell width, and every bar after the first also adds
     * one spacing per step beyond the first. With width 40 and spacing 5, bars 0, 1 and 2 give 0,
     * 40 and 85.
     */
    private static int rowY(int barIdx, int sign) {
        int totalH = sprites[83].getCellWidth();
        int gap = sprites[83].getCellSpacing();
        
        return barIdx * totalH + (barIdx == 0 ? 0 : (barIdx - 1) * gap);
    }

    /**
     * Inclusive on all four edges, so the rectangle (10,10,5,5) contains both (10,10) and (15,15).
     */
    private static boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh) {
        return px >= rx && py >= ry && px <= rx + rw && py <= ry + rh;
    }

    /**
     * rect must hold at least x, y, width and height in its first four elements.
     */
    private static boolean pointInRectArray(int x, int y, int[] rect) {
        return pointInRect(x, y, rect[0], rect[1], rect[2], rect[3]);
    }
    
    /**
     * Any exception thrown by copyArray is caught and dropped, so the caller gets no sign that the
     * copy failed.
     */
    private static void tryDraw(Object src, int srcPos, Object dst, int dstPos, int length) {
        try {
            copyArray(src, srcPos, dst, dstPos, length);
        } catch (Exception e) {
            return;
        }
    }

    // ============================================================================
    // NUMERIC HELPERS (bit shifts, color lerps)
    // ============================================================================

    private static int interpolate(int start, int end, int step) {
        // The result is end - start divided by the ratio step/1000, with both ratio operands
        // shifted left by 8 before fixedDivide; start is not added back.
        int delta = end - start;
        
        return fixedDivide(delta, fixedDivide(step << 8, 1000 << 8));
    }

    /**
     * Scales value by factor/1000 through fixedMultiply and fixedDivide, shifting factor and 1000
     * left by 8 to match.
     */
    static int fixedScale(int value, int factor) {
        return fixedDivide(fixedMultiply(value, factor << 8), 1000 << 8);
    }

    /**
     * Scales param1 by param2/1500; base and param3 do not affect the result.
     */
    static int fixedLerp(int base, int param1, int param2, int param3) {
        return fixedMultiply(param1, fixedDivide(param2 << 8, 1500 << 8));
    }

    /**
     * Channels are not masked, so each must be in 0..255, or it spills into the neighbouring byte.
     */
    private static int packArgb(int alpha, int red, int green, int blue) {
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * step counts down: step == total returns start, step == 0 returns end. Example: 10 to 50 with
     * step 1 of 4 gives 10 + 40*3/4 = 40. total must be nonzero.
     */
    private static int lerpInt(int start, int end, int step, int total) {
        return start + ((end - start) * (total - step)) / total;
    }

    /**
     * Blends channel by channel using the fraction step/total. Alpha is read with >>> so it stays
     * in 0..255 even when the colour is negative as an int. Each delta is added to the shifted
     * start channel along with tileSize >> 1, and the sum is shifted back down by 8.
     */
    private static int blendColor(int colorFrom, int colorTo, int step, int total) {
        int frac = fixedDivide(step << 8, total << 8);
        
        int a1 = colorFrom >>> 24;
        int r1 = (colorFrom >> 16) & 0xFF;
        int g1 = (colorFrom >> 8) & 0xFF;
        int b1 = colorFrom & 0xFF;
        
        int a2 = colorTo >>> 24;
        int r2 = (colorTo >> 16) & 0xFF;
        int g2 = (colorTo >> 8) & 0xFF;
        int b2 = colorTo & 0xFF;
        
        int aDelta = fixedMultiply(((a2 - a1) << 8), frac);
        int rDelta = fixedMultiply(((r2 - r1) << 8), frac);
        int gDelta = fixedMultiply(((g2 - g1) << 8), frac);
        int bDelta = fixedMultiply(((b2 - b1) << 8), frac);
        
        int aFinal = ((a1 << 8) + aDelta + (tileSize >> 1)) >> 8;
        int rFinal = ((r1 << 8) + rDelta + (tileSize >> 1)) >> 8;
        int gFinal = ((g1 << 8) + gDelta + (tileSize >> 1)) >> 8;
        int bFinal = ((b1 << 8) + bDelta + (tileSize >> 1)) >> 8;
        
        return packArgb(aFinal, rFinal, gFinal, bFinal);
    }

    /**
     * Writes colour plus a stepped alpha into dst. Direction 16 fills forward and 32 fills
     * backward through the array, lowering alpha by 255/height in bands of period elements.
     * Directions 4 and 8 treat dst as height rows of period columns and lower alpha by 255/period
     * per column, left to right or right to left. Any other direction leaves dst untouched.
     */
    private static void fillGradient(int[] dst, int color, int period, int height, int direction) {
        int alpha, step2;
        int counter;
        int i;

        if (direction == 16) {
            alpha = 255;
            step2 = 255 / height;
            counter = 0;
            
            for (i = 0; i < dst.length; ++i) {
                dst[i] = (alpha << 24) | (color & 0x00FFFFFF);
                
                // counter is tested before it is incremented, so the first band has period + 1
                // elements; with period 2, elements 0 to 2 get 255 and elements 3 and 4 the next
                // value.
                if (counter == period) {
                    counter = 0;
                    alpha -= step2;
                }
                
                ++counter;
            }
        } else if (direction == 32) {
            alpha = 255;
            step2 = 255 / height;
            counter = 0;
            
            for (i = dst.length - 1; i >= 0; --i) {
                dst[i] = (alpha << 24) | (color & 0x00FFFFFF);
                
                if (counter == period) {
                    counter = 0;
                    alpha -= step2;
                }
                
                ++counter;
            }
        } else if (direction == 4) {
            alpha = 255;
            step2 = 255 / period;
            
            // dst must hold at least period * height elements, since column i of row r is written
            // at r * period + i.
            for (i = 0; i < period; ++i) {
                for (int row = 0; row < height; ++row) {
                    dst[row * period + i] = (alpha << 24) | (color & 0x00FFFFFF);
                }
                
                alpha -= step2;
            }
        } else if (direction == 8) {
            alpha = 255;
            step2 = 255 / period;
            
            for (i = period - 1; i >= 0; --i) {
                for (int row = 0; row < height; ++row) {
                    dst[row * period + i] = (alpha << 24) | (color & 0x00FFFFFF);
                }
                
                alpha -= step2;
            }
        }
    }

    /**
     * Integer percentage truncated toward zero, e.g. 1 of 3 gives 33. A zero total returns 0
     * instead of dividing by zero.
     */
    private static int percent(int value, int total) {
        if (value == 0) {
            return 0;
        }
        
        if (total == 0) {
            return 0;
        }
        
        return value * 100 / total;
    }

    /**
     * Overwrites the four shared fields, so a second saveClip before restoreClip loses the first
     * saved clip.
     */
    private static void saveClip() {
        bgScale = graphics.getClipX();
        bgAlpha = graphics.getClipY();
        menuTop = graphics.getClipWidth();
        health = graphics.getClipHeight();
    }

    private static void restoreClip() {
        // Must follow saveClip; the fields are then set to -1, so the stored rectangle can be
        // restored only once.
        setClipRegion(graphics, bgScale, bgAlpha, menuTop, health, true, screenHeight);
        bgScale = -1;
        bgAlpha = -1;
        menuTop = -1;
        health = -1;
    }

    /**
     * Computes value1/value2 times extra with operands shifted left by 8, then adds tileSize >> 1
     * and shifts back down by 8.
     */
    private static int fixedBlend(int value1, int value2, int extra) {
        int result = fixedDivide(value1 << 8, value2 << 8);
        
        result = fixedMultiply(extra << 8, result);
        return (result + (tileSize >> 1)) >> 8;
    }

    private static void setView(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        viewWidth2 = w;
        viewHeight2 = h;
    }

    /**
     * The span is a fixed 300 steps: stepCount 300 gives the start view and 0 gives the target.
     * Example: x from 0 to 600 with stepCount 100 gives 600*200/300 = 400.
     */
    private static void setViewInterpolated(int startX, int startY, int startW, int startH,
                                             int targetX, int targetY, int targetW, int targetH,
                                             int stepCount, int stepTotal) {
        
        setView(
                startX + ((targetX - startX) * (300 - stepCount)) / 300,
                startY + ((targetY - startY) * (300 - stepCount)) / 300,
                startW + ((targetW - startW) * (300 - stepCount)) / 300,
                startH + ((targetH - startH) * (300 - stepCount)) / 300
        );
    }

    /**
     * Fills the area with a fixed translucent colour, then frames it with palette pos.
     */
    private static void fillHighlight(int x, int y, int w, int h, int pos) {
        graphics.setColor(-1341058799);
        fillRect2(graphics, x, y, w, h);
        drawBevelBox(x, y, w, h, pos, false);
    }

    private static void drawPlainPanel(int x, int y, int width, int height, int unused) {
        drawBevelBox(x, y, width, height, 0, false);
    }

    /**
     * Both branches draw a 1 px outline just outside and just inside the rectangle in palette
     * colour 1. The middle rectangle is white when highlight is set and palette colour 0
     * otherwise.
     */
    private static void drawBevelBox(int x, int y, int width, int height, int palette, boolean highlight) {
        if (highlight) {
            graphics.setColor(0xFFFFFF);
            drawRect(graphics, x, y, width - 1, height - 1);
            drawRectOutline(x - 1, y - 1, width + 2 - 1, height + 2 - 1, getPaletteColor(palette, 1));
            drawRectOutline(x + 1, y + 1, width - 2 - 1, height - 2 - 1, getPaletteColor(palette, 1));
        } else {
            int fillColor = getPaletteColor(palette, 0);
            graphics.setColor(fillColor);
            drawRect(graphics, x, y, width - 1, height - 1);
            drawRectOutline(x - 1, y - 1, width + 2 - 1, height + 2 - 1, getPaletteColor(palette, 1));
            drawRectOutline(x + 1, y + 1, width - 2 - 1, height - 2 - 1, getPaletteColor(palette, 1));
        }
    }

    /**
     * Valid palettes are 0 to 4 and valid indexes 0 to 3; anything else returns 0.
     */
    private static int getPaletteColor(int palette, int index) {
        switch (palette) {
            case 0:
                switch (index) {
                    case 0: return 16777178;
                    case 1: return -1207969760;
                    case 2: return 1744820256;
                    case 3: return 402642976;
                }
                break;
                
            case 1:
                switch (index) {
                    case 0: return 16763594;
                    case 1: return -1208344030;
                    case 2: return 1744445986;
                    case 3: return 402268706;
                }
                break;
                
            case 2:
                switch (index) {
                    case 0: return 13290239;
                    case 1: return -1222499590;
                    case 2: return 1730290426;
                    case 3: return 539108090;
                }
                break;
                
            case 3:
                switch (index) {
                    case 0: return 13303754;
                    case 1: return -1222444510;
                    case 2: return 1730345506;
                    case 3: return 388168226;
                }
                break;
                
            case 4:
                switch (index) {
                    case 0: return 16777162;
                    case 1: return -1207994607;
                    case 2: return 1744795409;
                    case 3: return 402618129;
                }
                break;
        }
        
        return 0;
    }

    /**
     * Draws four 1 px strips covering a (w+1) by (h+1) area. With w 4 and h 3 at the origin, the
     * top and bottom rows are y 0 and 3 across x 0 to 4, and the sides are columns 0 and 4 over y
     * 1 and 2.
     */
    private static void drawRectOutline(int x, int y, int w, int h, int color) {
        fillColorRect(x, y, w + 1, 1, color);
        fillColorRect(x, y + h, w + 1, 1, color);
        fillColorRect(x, y + 1, 1, h - 2 + 1, color);
        fillColorRect(x + w, y + 1, 1, h - 2 + 1, color);
    }
}
