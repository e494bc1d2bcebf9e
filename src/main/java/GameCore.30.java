/*
 * Runs four menu screens of the canvas as phase handlers that share static state: an info list
 * with paged, scrollable detail text, a level-choice screen, a table of numbered values picked by
 * two selectors, and a plain entry list. Each run*Logic method takes a phase. Phase 0 sets up the
 * screen, phase 1 reads keys and updates the selection, phase 2 paints into screenGraphics only
 * when needsRedraw or forceDraw is set, and phase 4 restores touch input and forces a repaint.
 * Phase 0 must run before 1 and 2, because it sets the fields they read. Key code 19 backs out of
 * a screen and 5, 11 or 18 confirm; leaving is requested through actionType and nextState, or
 * through startAction.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field below is static, so each screen keeps one shared copy of its state, which the phase
 * handlers read and write directly.
 */
public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {
    public static MoveQueue renderer;
    private static boolean paused;
    /**
     * Holds the state that the stage, select and intro screens return to when backing out.
     */
    private static int cameraZ;
    private static boolean paused2;
    private static int[][] tileMap;
    private static int cameraX;
    private static int cameraY;
    private static int activeCharacter;
    private static int choiceIndex;
    static int tickCount;
    static int[] trackTable;
    private static boolean dirty2;
    private static boolean needsRedraw3;
    private static int[] spriteFlags;
    private static int[] activeLayout;
    private static int nextState;
    private static short[] angleTable;
    private static int[] hitFlags;
    private static int[] mapTable;
    private static int[] introTable;
    private static int[] itemFlags;
    private static int menuIndex2;
    private static int actionType;
    private static int cursorX2;
    private static int actionCooldown;
    /**
     * One bit per level, tested as 1 << level when a level is chosen on the level-choice screen.
     */
    private static int levelMask;
    private static int bonusMode;
    private static int hitCount;
    private static int targetIndex;
    private static boolean adsEnabled;
    private static int[][] actionTable;
    private static Sprite[] bullets;
    private static Sprite[] enemies;
    private static Sprite[] buildings;
    private static Sprite[] itemSprites;
    private static Animator arrowLeft;
    private static int viewX;
    private static int viewY;
    private static int viewWidth2;
    private static int viewHeight2;
    private static int[][][] animFrames;
    private static int layoutIndex;
    private static Animator cursorSprite2;
    /**
     * -1 while the info list is shown; 0 to 2 select a detail view in runStageLogic.
     */
    private static int selectedOption;
    /**
     * Current page of the detail view, from 0 to (rowEnd - rowStart) / 2; option 1 also uses it as
     * an icon frame index.
     */
    private static int scrollIndex;
    /**
     * String index of the first page's title; each page is a pair of strings, a title and then its
     * body.
     */
    private static int rowStart;
    private static int rowEnd;
    /**
     * Title layout of the current detail page, rebuilt only when redrawNeeded is set.
     */
    private static short[] labelGlyphs;
    /**
     * Body layout of the current detail page; its height decides whether the body scrolls.
     */
    private static short[] maskTiles;
    /**
     * Requests a new text layout, separate from needsRedraw, which only requests a repaint.
     */
    private static boolean redrawNeeded;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    /**
     * Vertical offset of the body text, kept between 145 - textHeight and 0.
     */
    private static int scrollPixels;
    private static int lastLevel;
    /**
     * columnSelect (0 or 1) chooses which selector the up and down keys change: rowSelect (0 or 1)
     * or valueSelect (0 to 2).
     */
    private static int columnSelect;
    private static int rowSelect;
    private static int valueSelect;
    private static int[][] bestTimes;
    private static int difficulty3;
    /**
     * When set, the stage screen paints a single colour fill instead of the backdrops, and its
     * back key returns straight to cameraZ.
     */
    private static boolean fullRedraw;
    public static Renderer[] uiSprites;
    private static Renderer metricsSprite;
    public static boolean needsRedraw;
    public static Graphics screenGraphics = null;
    static boolean forceDraw;
    /**
     * The layouts below use fixed coordinates for a 640 by 360 screen, for example centre x 320
     * and centre y 180.
     */
    static int screenWidth = 640;
    static int screenHeight = 360;
    /**
     * Elapsed frame time; it scales the body scroll step so scrolling speed follows time.
     */
    static int frameDelta;
    private static Hashtable cache;
    /**
     * Half of this value is added to the scroll step before the right shift by 8.
     */
    static final int tileSize;
    private static String bannerText;
    private static String statusText3;

    /**
     * Info screen with two modes chosen by selectedOption. At -1 it shows the paged entry list; at
     * 0 to 2 it shows a detail view whose pages are consecutive string pairs from rowStart to
     * rowEnd, with the title at rowStart + 2*page and its body right after.
     */
    private static void runStageLogic(int phase) {
        if (phase == 0) {
            // Registers the list entries and resets to list mode on the first page with no scroll
            // offset.
            setPageList(5, hitFlags, 4);
            cursorX2 = 1;
            actionCooldown = 0;
            selectedOption = -1;
            scrollIndex = 0;
            redrawNeeded = true;
            scrollPixels = 0;
            needsRedraw = true;
        }

        if (phase == 1) {
            if (selectedOption == -1) {
                moveSelectionCycle(true);
                int key = findNegativeKeySlot();
                // Confirm keys open a detail view only while cursorX2 is 0.
                if (cursorX2 == 0 && (key == 11 || key == 5 || key == 18)) {
                    playMusic(15);
                    int pageHeight = 0;
                    // The low 28 bits of the highlighted entry's flags pick the detail set. Any
                    // other value leaves selectedOption at -1 and pageHeight at 0, yet the box
                    // fields below are still reset.
                    if ((itemFlags[menuIndex2] & 0xfffffff) == 196) {
                        selectedOption = 0;
                        // Pages 199 to 209 give (209 - 199) / 2 + 1 = 6 pages, while 223 to 227
                        // give 3.
                        rowStart = 199;
                        rowEnd = 209;
                        pageHeight = 232;
                    } else if ((itemFlags[menuIndex2] & 0xfffffff) == 197) {
                        selectedOption = 1;
                        rowStart = 211;
                        rowEnd = 221;
                        pageHeight = 232;
                    } else if ((itemFlags[menuIndex2] & 0xfffffff) == 198) {
                        selectedOption = 2;
                        rowStart = 223;
                        rowEnd = 227;
                        pageHeight = 232;
                    }

                    renderer.clear();
                    scrollIndex = 0;
                    redrawNeeded = true;
                    needsRedraw = true;
                    setTouchPoint(-1, 2, true);
                    boxX = 15;
                    // Subtraction binds before the shift, so (360 - 232) >> 1 = 64 centres the
                    // 232-pixel box; boxX 15 with width 610 leaves 15 pixels on each side of 640.
                    boxY = screenHeight - pageHeight >> 1;
                    boxW = 610;
                    boxH = pageHeight;
                    scrollPixels = 0;
                } else if (key == 19) {
                    playMusic(15);
                    if (fullRedraw) {
                        actionType = 2;
                        nextState = cameraZ;
                    } else {
                        scheduleTarget(7, true);
                        targetIndex = 0;
                        adsEnabled = false;
                        hitCount = 0;
                    }

                    needsRedraw = true;
                }

                updateAction(true);
            } else {
                // the body text only scrolls when it is taller than its 145-pixel area
                boolean scrollable = false;
                int textHeight;
                // maskTiles is always laid out before this branch runs, because opening a detail
                // view sets redrawNeeded and the layout block at the end of that same tick fills
                // it.
                if ((textHeight = rowY(maskTiles[0], 83)) > 145) {
                    scrollable = true;
                }

                int key = findNegativeKeySlot();
                // Continuous scrolling reads findPositiveKeySlot, while page turns use the
                // findNegativeKeySlot result taken above.
                switch (findPositiveKeySlot()) {
                    case 1:
                    case 8:
                        if (scrollable) {
                            // The step is fixedScale(15360, frameDelta) plus half of tileSize,
                            // shifted right by 8, since + binds tighter than >>. Scrolling up
                            // stops at offset 0, the top of the text.
                            if ((scrollPixels += fixedScale(15360, frameDelta) + (tileSize >> 1) >> 8) > 0) {
                                scrollPixels = 0;
                            }

                            needsRedraw = true;
                        }
                        break;
                    case 2:
                    case 14:
                        if (scrollable) {
                            scrollPixels -= fixedScale(15360, frameDelta) + (tileSize >> 1) >> 8;
                            // Scrolling down stops when the text bottom reaches the area bottom;
                            // with textHeight 200 the offset is held at 145 - 200 = -55.
                            if (textHeight + scrollPixels < 145) {
                                scrollPixels = 145 - textHeight;
                            }

                            needsRedraw = true;
                        }
                        break;
                    default:
                        break;
                }

                switch (key) {
                    case 3:
                    case 10:
                        playMusic(14);
                        // Page turns wrap around. With rowStart 199 and rowEnd 209 the last page
                        // is 5, so page 0 minus 1 gives 5 and page 5 plus 1 gives 0; the offset is
                        // reset so each page starts at its top.
                        scrollIndex = scrollIndex - 1 < 0 ? (rowEnd - rowStart) / 2 : (scrollIndex - 1 > (rowEnd - rowStart) / 2 ? 0 : scrollIndex - 1);
                        scrollPixels = 0;
                        redrawNeeded = true;
                        needsRedraw = true;
                        break;
                    case 4:
                    case 12:
                        playMusic(14);
                        scrollIndex = scrollIndex + 1 < 0 ? (rowEnd - rowStart) / 2 : (scrollIndex + 1 > (rowEnd - rowStart) / 2 ? 0 : scrollIndex + 1);
                        scrollPixels = 0;
                        redrawNeeded = true;
                        needsRedraw = true;
                        break;
                    case 19:
                        playMusic(15);
                        // Back from a detail view returns to the list with cursorX2 at 1, as in
                        // phase 0.
                        selectedOption = -1;
                        cursorX2 = 1;
                        needsRedraw = true;
                        setTouchPoint(0, 2, true);
                        break;
                    default:
                        break;
                }
            }

            // Lays out the current page's title at width 533 and its body at width 413 once per
            // change, so phase 2 and the scroll limits reuse labelGlyphs and maskTiles. Each array
            // holds one slot plus three shorts for every entry counted in layout[0].
            if (redrawNeeded) {
                uiSprites[84].setAlignment(3);
                short[] layout = uiSprites[84].layoutText(getString(rowStart + (scrollIndex << 1)), 533, false);
                labelGlyphs = new short[1 + layout[0] * 3];
                tryDraw(layout, 0, labelGlyphs, 0, labelGlyphs.length);
                uiSprites[83].setAlignment(0);
                layout = uiSprites[83].layoutText(getString(rowStart + (scrollIndex << 1) + 1), 413, false);
                maskTiles = new short[1 + layout[0] * 3];
                tryDraw(layout, 0, maskTiles, 0, maskTiles.length);
                redrawNeeded = false;
            }
        }

        if (phase == 2) {
            if (needsRedraw || forceDraw) {
                // fullRedraw swaps the backdrop images for a single colour fill over the top 360
                // rows.
                if (fullRedraw) {
                    screenGraphics.setColor(-2146365167);
                    fillRect2(screenGraphics, 0, 0, screenWidth, 360);
                } else {
                    drawBackdrops();
                }

                if (selectedOption == -1) {
                    drawPanel(screenHeight >> 1, -1341058799, true);
                    drawEntryList(72, screenHeight >> 1);
                } else {
                    fillHighlight(boxX, boxY, boxW, boxH, 0);
                    uiSprites[84].setAlignment(3);
                    uiSprites[84].drawLabel(screenGraphics, getString(rowStart + (scrollIndex << 1)), labelGlyphs, screenWidth >> 1, boxY + 19, 0, 999, 3, -1);
                    // The body starts 15 pixels below the title line and is shifted by
                    // scrollPixels, which is zero or negative.
                    int textTop = boxY + 19 + 15;
                    boolean scrollable = false;
                    int textHeight;
                    if ((textHeight = rowY(maskTiles[0], 83)) > 145) {
                        scrollable = true;
                        // Only text taller than 145 pixels is clipped, to the band starting at x
                        // 150; saveClip and restoreClip bracket it so the arrows and footer draw
                        // unclipped.
                        saveClip();
                        setClipRegion(screenGraphics, 150, textTop, 640, 145, true, screenHeight);
                    }

                    uiSprites[83].setAlignment(0);
                    uiSprites[83].drawLabel(screenGraphics, getString(rowStart + (scrollIndex << 1) + 1), maskTiles, 150, textTop + scrollPixels, 0, 999, 20, -1);
                    if (scrollable) {
                        restoreClip();
                        int arrowHeight = metricsSprite.frameHeight(34);
                        int arrowWidth = metricsSprite.frameWidth(34);
                        // An arrow above the centre line (y 180) shows while text is hidden above,
                        // and one below it shows while text remains below the 145-pixel window.
                        if (scrollPixels < 0) {
                            renderer.setPadding(0, 14, 14, 14, 14);
                            renderer.drawItemTransformed(screenGraphics, metricsSprite, 34, 35, 6, boxX + boxW - arrowWidth - 5, 180 - (arrowHeight >> 1), 13, 50, 0, 0);
                            renderer.resetPadding();
                        }

                        if (scrollPixels > 145 - textHeight) {
                            renderer.setPadding(0, 14, 14, 14, 14);
                            renderer.drawItemTransformed(screenGraphics, metricsSprite, 34, 35, 5, boxX + boxW - arrowWidth - 5, 180 + (arrowHeight >> 1), 13, 56, 0, 0);
                            renderer.resetPadding();
                        }
                    }

                    // Draws the detail icon at 80,135. Option 1 also centres frame scrollIndex of
                    // uiSprites[0] on it, so that sheet needs a frame for every page.
                    switch (selectedOption) {
                        case 0:
                            uiSprites[2].drawSpriteFrame(screenGraphics, 7, 80, 135, 0, 0, 0);
                            break;
                        case 1: {
                            uiSprites[2].drawSpriteFrame(screenGraphics, 61, 80, 135, 0, 0, 0);
                            int iconWidth = uiSprites[0].frameWidth(scrollIndex);
                            int iconHeight = uiSprites[0].frameHeight(scrollIndex);
                            uiSprites[0].drawSpriteFrame(screenGraphics, scrollIndex, 80 - (iconWidth >> 1), 135 - (iconHeight >> 1), 0, 0, 0);
                            break;
                        }
                        case 2:
                            uiSprites[2].drawSpriteFrame(screenGraphics, 7, 80, 135, 0, 0, 0);
                            break;
                        default:
                            break;
                    }

                    // Footer arrows at x 268 and 372 frame the page counter, drawn as current
                    // page, ' / ' at x 320, then total; scrollIndex 2 of pages 199 to 209 reads '3
                    // / 6'.
                    int arrowHeight = metricsSprite.frameHeight(34);
                    renderer.setPadding(0, 14, 14, 14, 14);
                    renderer.drawItemAt(screenGraphics, metricsSprite, 34, 35, 268, boxY + boxH - (arrowHeight + 7 >> 1) - 3, 0, 52, 0, 0);
                    renderer.drawItemAt(screenGraphics, metricsSprite, 36, 37, 372, boxY + boxH - (arrowHeight + 7 >> 1) - 3, 0, 54, 0, 0);
                    renderer.resetPadding();
                    uiSprites[83].setAlignment(0);
                    uiSprites[83].drawString(screenGraphics, " / ", 320, boxY + boxH - 36, 17);
                    uiSprites[83].drawString(screenGraphics, "" + (scrollIndex + 1), 314, boxY + boxH - 36, 24);
                    uiSprites[83].drawString(screenGraphics, "" + ((rowEnd - rowStart) / 2 + 1), 326, boxY + boxH - 36, 20);
                }

                // Resets the clip to the full screen so later drawing is not limited to the last
                // region set.
                setClipRegion(screenGraphics, 0, 0, screenWidth, screenHeight, true, screenHeight);
            }

            // These flags are cleared on every draw tick, whether or not anything was painted.
            needsRedraw3 = false;
            dirty2 = false;
        }

        if (phase == 4) {
            // Re-entry restores the touch setup for whichever mode is currently showing.
            if (selectedOption == -1) {
                setTouchPoint(0, 2, true);
            } else {
                setTouchPoint(-1, 2, true);
            }

            needsRedraw = true;
        }
    }

    /**
     * With load set, requests sprite slots 2 and 0 only where uiSprites holds null, so repeated
     * calls do not request them again; without it, both slots get the 65535, 1, 0 state.
     * runStageLogic's detail view draws from both slots.
     */
    private static void ensureSprites(boolean load) {
        if (load) {
            if (uiSprites[2] == null) {
                setSlotState(2, 1, 0, 24);
            }

            if (uiSprites[0] == null) {
                setSlotState(0, 1, 0, 24);
                return;
            }
        } else {
            setSlotState(2, 65535, 1, 0);
            setSlotState(0, 65535, 1, 0);
        }
    }

    /**
     * Level-choice screen. Confirming an entry starts a session for bank layoutIndex and level
     * menuIndex2; if any level of that bank already has its levelMask bit set, it shows message 44
     * and moves to state 6 instead.
     */
    private static void runMapLogic(int phase) {
        if (phase == 0) {
            setPageList(6, mapTable, 4);
            lastLevel = 0;
            menuIndex2 = 1;
            cursorX2 = 1;
            actionCooldown = 0;
            // The cursor animator is built once and kept across visits; every entry restarts its
            // looping animation 33.
            if (cursorSprite2 == null) {
                cursorSprite2 = new Animator(uiSprites[1], 0, 0);
            }

            cursorSprite2.setAnimation(33, -1);
            needsRedraw = true;
        }

        if (phase == 1) {
            moveSelectionCycle(false);
            int key;
            if ((key = findNegativeKeySlot()) == 19) {
                playMusic(15);
                actionType = 2;
                nextState = 34;
                needsRedraw = true;
            } else if (key == 18 || key == 5 || key == 11) {
                lastLevel = menuIndex2;
                // An entry whose low 28 flag bits equal 52 is refused while bonusMode is 0: sound
                // 0 plays and the cursor runs animation 34 instead.
                if ((itemFlags[menuIndex2] & 0xfffffff) != 52 || bonusMode != 0) {
                    int bank = 0 + layoutIndex;
                    int first = getBankBase(bank);
                    // A bank's levels run from getBankBase to that base plus getBankOffset minus
                    // one; with base 4 and offset 3, bits 4, 5 and 6 of levelMask are tested.
                    int last = first + getBankOffset(bank) - 1;
                    boolean anyDone = false;

                    for (int level = first; level <= last; level++) {
                        if ((levelMask & 1 << level) != 0) {
                            anyDone = true;
                            break;
                        }
                    }

                    if (anyDone) {
                        playMusic(15);
                        showTitleMessage(44, 0, true, true);
                        actionType = 3;
                        nextState = 6;
                    } else {
                        playMusic(15);
                        startSession(0 + layoutIndex, 0 + menuIndex2);
                    }
                } else {
                    playMusic(0);
                    cursorSprite2.setAnimation(34, 2);
                }
            }

            // startAction receives actionType and nextState on every tick, including values set
            // just above.
            startAction(actionType, nextState, activeLayout);
            cursorSprite2.update(frameDelta);
            // While animation 34 plays the screen repaints each tick; once it finishes, the cursor
            // falls back to looping animation 33.
            if (cursorSprite2.currentAnimation == 34) {
                if (cursorSprite2.isFinished()) {
                    cursorSprite2.setAnimation(33, -1);
                }

                needsRedraw = true;
            }
        }

        if (phase == 2) {
            if (needsRedraw || forceDraw) {
                // The third argument is false in state 6, which also skips the label and cursor
                // drawing below.
                drawMapScreen(54, 180, getCurrentState() != 6);
                if (getCurrentState() != 6 && bonusMode == 0) {
                    uiSprites[84].setText(getString(52).toUpperCase(), null);
                    // setText with string 52 runs before frame 13's width is read. The cursor for
                    // entry 2 sits at that width plus 194 (114 + 75 + 5), at y 214.
                    int labelWidth = metricsSprite.frameWidth(13);
                    if (menuIndex2 == 2) {
                        cursorSprite2.posX = labelWidth + 114 + 75 + 5;
                        cursorSprite2.posY = 214;
                        cursorSprite2.redraw();
                    }
                }

                setClipRegion(screenGraphics, 0, 0, screenWidth, screenHeight, true, screenHeight);
            }

            needsRedraw3 = false;
            dirty2 = false;
        }

        if (phase == 4) {
            setTouchPoint(0, 2, true);
            // cursorX2 and actionCooldown are reset only when re-entry is not a forced redraw.
            if (!forceDraw) {
                cursorX2 = 1;
                actionCooldown = 0;
            }

            needsRedraw = true;
        }
    }

    /**
     * Table screen with two selectors. columnSelect picks which one the up and down keys change,
     * and the rowSelect and valueSelect pair indexes animFrames for the numbered values listed
     * with their total.
     */
    private static void runSelectLogic(int phase) {
        if (phase == 0) {
            // String block 1 is loaded, from a path built from difficulty3, only if it is absent,
            // so re-entering keeps the loaded block.
            if (!isStringBlockLoaded(1)) {
                loadStringsIfAbsent("/" + getLabel2(difficulty3), 1);
            }

            columnSelect = 0;
            rowSelect = 0;
            valueSelect = 0;
            setView(15, 22, 610, 271);
            needsRedraw = true;
        }

        if (phase == 1) {
            switch (findNegativeKeySlot()) {
                case 1:
                case 8:
                    // Left and right flip columnSelect between 0 and 1, wrapping at both ends.
                    columnSelect = columnSelect - 1 < 0 ? 1 : (columnSelect - 1 > 1 ? 0 : columnSelect - 1);
                    needsRedraw = true;
                    break;
                case 2:
                case 14:
                    columnSelect = columnSelect + 1 < 0 ? 1 : (columnSelect + 1 > 1 ? 0 : columnSelect + 1);
                    needsRedraw = true;
                    break;
                case 3:
                case 10:
                    if (columnSelect == 0) {
                        rowSelect = rowSelect - 1 < 0 ? 1 : (rowSelect - 1 > 1 ? 0 : rowSelect - 1);
                    } else {
                        // valueSelect wraps over three values: 0 minus 1 gives 2, and 2 plus 1
                        // gives 0.
                        valueSelect = valueSelect - 1 < 0 ? 2 : (valueSelect - 1 > 2 ? 0 : valueSelect - 1);
                    }

                    needsRedraw = true;
                    break;
                case 4:
                case 12:
                    if (columnSelect == 0) {
                        rowSelect = rowSelect + 1 < 0 ? 1 : (rowSelect + 1 > 1 ? 0 : rowSelect + 1);
                    } else {
                        valueSelect = valueSelect + 1 < 0 ? 2 : (valueSelect + 1 > 2 ? 0 : valueSelect + 1);
                    }

                    needsRedraw = true;
                    break;
                case 19:
                    playMusic(15);
                    needsRedraw = true;
                    // Back leaves directly through startAction to the state held in cameraZ.
                    startAction(2, cameraZ, null);
                    break;
                default:
                    break;
            }
        }

        if (phase == 2 && (needsRedraw || forceDraw)) {
            drawBackdrops();
            fillHighlight(viewX, viewY, viewWidth2, viewHeight2, 0);
            uiSprites[84].setAlignment(3);
            uiSprites[84].drawString(screenGraphics, getString(77), 320, 40, 3);
            int lineHeight = Renderer.textHeight;
            uiSprites[83].setAlignment(0);
            uiSprites[83].drawString(screenGraphics, getString(144), 187, 76, 6);
            // Renderer.textWidth, read after setText, sizes the cursor box and places the arrows
            // around the text centred on x 400.
            String modeText = getString(142 + rowSelect);
            uiSprites[83].setText(modeText, null);
            int modeWidth = Renderer.textWidth;
            uiSprites[83].drawString(screenGraphics, modeText, 400, 76, 3);
            renderer.setPadding(0, 0, 7, 0, 7);
            renderer.setCursor(400 - (modeWidth >> 1), 76 - (lineHeight >> 1), modeWidth, lineHeight, 24, -1, 0);
            // Arrows frame only the row whose column is active, set 7 pixels of padding plus 15
            // outside the text.
            if (columnSelect == 0) {
                renderer.setPadding(0, 7, 7, 7, 7);
                renderer.drawItemAt(screenGraphics, metricsSprite, 34, 35, 400 - (modeWidth >> 1) - 7 - 15, 76, 0, 52, -1, 0);
                renderer.drawItemAt(screenGraphics, metricsSprite, 36, 37, 400 + (modeWidth >> 1) + 7 + 15, 76, 0, 54, -1, 0);
            }

            renderer.resetPadding();
            uiSprites[83].setAlignment(0);
            uiSprites[83].drawString(screenGraphics, getString(1408), 187, 112, 6);
            String valueText = getString(50 + valueSelect);
            uiSprites[83].setText(valueText, null);
            int valueWidth = Renderer.textWidth;
            uiSprites[83].drawString(screenGraphics, valueText, 405, 112, 3);
            int valueHeight = Renderer.textHeight;
            renderer.setPadding(0, 0, 7, 0, 7);
            renderer.setCursor(405 - (valueWidth >> 1), 112 - (valueHeight >> 1), valueWidth, lineHeight, 24, -1, 1);
            if (columnSelect == 1) {
                renderer.setPadding(0, 7, 7, 7, 7);
                renderer.drawItemAt(screenGraphics, metricsSprite, 34, 35, 405 - (valueWidth >> 1) - 7 - 15, 112, 0, 52, -1, 0);
                renderer.drawItemAt(screenGraphics, metricsSprite, 36, 37, 405 + (valueWidth >> 1) + 7 + 15, 112, 0, 54, -1, 0);
            }

            renderer.resetPadding();
            int rowTop = 153;
            int total = 0;

            // Rows start at y 153 and step by 22. Each shows its 1-based number through string
            // 1414 and its value formatted for difficulty3, and the values are summed for the
            // total line.
            for (int entry = 0; entry < animFrames[rowSelect][valueSelect].length; entry++) {
                String label = formatMessage(getString(1414), new String[]{"" + (entry + 1)});
                uiSprites[83].setAlignment(0);
                uiSprites[83].drawString(screenGraphics, label, 106, rowTop, 6);
                uiSprites[83].setAlignment(2);
                uiSprites[83].drawString(screenGraphics, formatNumber(animFrames[rowSelect][valueSelect][entry], difficulty3), 473, rowTop, 3);
                total += animFrames[rowSelect][valueSelect][entry];
                rowTop += 22;
            }

            // rowTop - 22 is the last row's y, so the total sits 33 pixels below it. Three rows at
            // 153, 175 and 197 put it at 230; with no rows it lands at 164 and shows 0.
            int totalTop = rowTop - 22 + 33;
            uiSprites[84].setAlignment(0);
            uiSprites[84].drawString(screenGraphics, getString(1413), 87, totalTop, 6);
            uiSprites[83].setAlignment(2);
            uiSprites[83].drawString(screenGraphics, formatNumber(total, difficulty3), 473, totalTop, 3);
        }

        if (phase == 4) {
            setTouchPoint(-1, 2, true);
            needsRedraw = true;
        }
    }

    /**
     * Plain paged list from introTable with no detail view. Back returns to the state in cameraZ,
     * and it draws like the list mode of runStageLogic but always over the backdrop images.
     */
    private static void runIntroLogic(int phase) {
        if (phase == 0) {
            setPageList(10, introTable, 4);
            cursorX2 = 1;
            actionCooldown = 0;
            needsRedraw = true;
        }

        if (phase == 1) {
            moveSelectionCycle(true);
            if (findNegativeKeySlot() == 19) {
                playMusic(15);
                actionType = 2;
                nextState = cameraZ;
                needsRedraw = true;
            }

            updateAction(true);
        }

        if (phase == 2) {
            if (needsRedraw || forceDraw) {
                drawBackdrops();
                drawPanel(screenHeight >> 1, -1341058799, true);
                drawEntryList(72, screenHeight >> 1);
                setClipRegion(screenGraphics, 0, 0, screenWidth, screenHeight, true, screenHeight);
            }

            needsRedraw3 = false;
            dirty2 = false;
        }

        if (phase == 4) {
            // Unlike the other screens, re-entry here uses touch point 8 with the last argument
            // false.
            setTouchPoint(8, 2, false);
            needsRedraw = true;
        }
    }
}
