/*
 * Static UI helpers for a MIDP Canvas: scrolling text, a tooltip box over a unit, a cyclable list
 * of unlockable entries, sound state changes driven by a 0–100 value, a tile lookup table and
 * choice-list setup. showMessage keeps up to 8 scrolling strings in messageLines/messageTimers and
 * marks each slot it draws in keysDown, so clearMessages can free slots not drawn. flagArray is
 * the owned-id set read by isOwned and changed by addOwned/removeOwned; loadProfile,
 * nextUnlockIndex and drawUnlockList all skip owned ids. initMenuArrays must run before the
 * owned-id helpers, since it creates flagArray, and loadTiles must fill tileEntries before
 * findTileFlag is used.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas
        implements BuildFlags, MoveSink, Runnable {

    private static int savedState;
    private static boolean readyFlag;
    private static int titleValue;
    private static int subtitleValue;
    public static MoveQueue renderer;
    private static boolean redrawPending;
    private static int[][] layerTable;
    static int textIndex;
    static boolean textActive;
    private static boolean viewLocked;
    private static int[] trackList;
    private static boolean settingOn;
    private static boolean screenDirty;
    private static short[] valueTable;
    private static boolean inputLocked;
    private static int[] offsetTable;
    private static int cursorX;
    private static int cursorY;
    private static int cursorState;
    private static int[][] viewGrid;
    private static Sprite[] primarySprites;
    private static Sprite[] secondarySprites;
    static int markerIndex;
    static Sprite currentNpc;
    private static byte[] byteData;
    private static int activeCount;
    private static short[][] enemyData;
    static int currentLevel3;
    private static int choiceCursor;
    private static int[] choiceList;
    static int choiceCount;
    private static boolean initialized2;
    private static boolean menuOpen;
    private static int lastMenuIndex;
    /**
     * Up to 8 strings wider than their box, each one's slot index shared with messageTimers and
     * keysDown.
     */
    private static String[] messageLines;
    /**
     * Current horizontal scroll offset in pixels for each slot; it starts at 10 and decreases.
     */
    private static int[] messageTimers;
    /**
     * Set to true when a scrolling slot is drawn; clearMessages frees only the slots still false.
     */
    private static boolean[] keysDown;
    private static Dialogue[] dialogues;
    private static boolean[] dialogueLoaded;
    private static int loadedCount;
    public static int currentSlot;
    private static Dialogue currentDialogue;
    private static SpriteActor profileActor;
    private static int[] routeData;
    private static int cameraY4;
    private static int cameraX6;
    private static int[] unlockIds;
    private static String[] unlockNames;
    private static int itemCount2;
    /**
     * Number of entries in unlockIds that isOwned does not report, which drawUnlockList uses to
     * centre its rows.
     */
    private static int unlockAvailable;
    private static int lastKeyArg;
    private static int[] optionsList;
    /**
     * Owned-id set of 20 slots where -1 marks a free slot, so -1 itself cannot be stored as an id.
     */
    private static int[] flagArray;
    static int difficulty6;
    static int[] animSequence;
    static int[] cooldowns;
    static int[] ammoCounts;
    static boolean[] activeSlots;
    static int[] byteD;
    private static Animator dialogB;
    private static Animator animRef;
    private static boolean flagK;
    /**
     * One row per triple from the level resource: the first three shorts of the triple, then the
     * index of the source row as a group number.
     */
    private static short[][] tileEntries;
    private static int phase2;
    private static int phaseTimer2;
    private static int mode;
    private static int selectX;
    private static int extraA;
    private static int extraB;
    private static boolean[] enabledItems;
    private static int choiceIndex4;
    private static int[][] cellGrid;
    public static Renderer[] sprites;
    private static Renderer cursorWidget;
    private static Renderer atlasImage;
    /**
     * Every drawing helper here draws into this, so it must be set before any of them runs.
     */
    public static Graphics graphics = null;
    static int screenWidth = 640;
    static int screenHeight = 360;
    static int frameDelta;
    /**
     * Positions and sizes are kept in 8-bit fixed point; adding tileSize >> 1 before >> 8 rounds
     * to the nearest whole pixel, e.g. 640 gives (640 + 128) >> 8 = 3.
     */
    static final int tileSize = 256;

    // Draws a string; text wider than the given width scrolls inside a clipped area.
    private static boolean showMessage(String s, int i, int j, int k, int l, int i1, int j1) {
        // Setting the text first makes Renderer.textWidth and textHeight hold this string's size.
        GameCore.sprites[i].setFont(j);
        GameCore.sprites[i].setText(s, null);
        int k1 = Renderer.textHeight;
        int l1 = Renderer.textWidth;
        int i2 = k;
        int j2 = l;
        // Text that fits is drawn once in the else branch and nothing is stored for it.
        if (l1 > j1) {
            boolean flag = false;
            // The anchor bits match the javax.microedition.lcdui.Graphics constants (HCENTER 1,
            // VCENTER 2, RIGHT 8, BOTTOM 32), so the clip box is moved the same way the text will
            // be anchored.
            if ((i1 & 1) != 0) {
                i2 -= j1 >> 1;
            }
            if ((i1 & 8) != 0) {
                i2 -= j1;
            }
            if ((i1 & 2) != 0) {
                j2 -= k1 >> 1;
            }
            if ((i1 & 32) != 0) {
                j2 -= k1;
            }
            // A string already held keeps its slot and its scroll offset from frame to frame; a
            // new one takes the first free slot of the 8.
            flag = indexOfName(s) != -1;
            int k2 = -1;
            if (!flag) {
                k2 = -1;
                int l2 = 0;
                do {
                    if (l2 >= 8) {
                        break;
                    }
                    if (GameCore.messageLines[l2] == null) {
                        k2 = l2;
                        break;
                    }
                    l2++;
                } while (true);
                if (k2 >= 0) {
                    GameCore.messageLines[k2] = s;
                    GameCore.messageTimers[k2] = 10;
                }
            } else {
                k2 = indexOfName(s);
                if (GameCore.messageLines[k2] != null) {
                    // The step is a rounded fixed-point amount scaled by frameDelta, so the speed
                    // follows frame time rather than frame count.
                    GameCore.messageTimers[k2] -= fixedScale(7680, frameDelta) + (tileSize >> 1) >> 8;
                    int t = GameCore.messageTimers[k2];
                    // Wraps once the text plus a gap of a third of the box has fully passed; e.g.
                    // text 300 wide in a 180 box resets when the offset goes past 360.
                    if ((t < 0 ? -t : t) > l1 + j1 / 3) {
                        GameCore.messageTimers[k2] = 0;
                    }
                }
            }
            int i3 = graphics.getClipX();
            int j3 = graphics.getClipY();
            int k3 = graphics.getClipWidth();
            int l3 = graphics.getClipHeight();
            // The clip keeps 2 pixels above the text and the old clip is saved first so it can be
            // restored after drawing.
            setClipRegion(graphics, i2, j2 - 2, j1, k1 + 2, true, screenHeight);
            String s1 = GameCore.messageLines[k2];
            GameCore.sprites[i].setFont(j);
            GameCore.sprites[i].drawString(graphics, s1, k + messageTimers[k2], l, i1);
            int l4 = j1 / 3;
            // A second copy follows the first after a gap of a third of the box width. With
            // 300-wide text in a 180 box it sits at offset + 360 and is drawn only once the offset
            // reaches -60, so the loop looks seamless.
            int i5 = k + messageTimers[k2] + l1 + l4;
            int j5 = messageTimers[k2];
            if ((j5 < 0 ? -j5 : j5) <= l1 + l4 && i5 <= k + l1) {
                GameCore.sprites[i].drawString(graphics, s1, i5, l, i1);
            }
            setClipRegion(graphics, i3, j3, k3, l3, true, screenHeight);
            // Marks the slot as used this frame so clearMessages keeps it.
            keysDown[k2] = true;
            return true;
        } else {
            GameCore.sprites[i].drawString(graphics, s, k, l, i1);
            return false;
        }
    }

    /**
     * Frees every filled slot whose keysDown flag is false, which resets that string's scroll
     * offset to 0.
     */
    private static void clearMessages() {
        if (GameCore.initialized2) {
            for (int i = 0; i < 8; i++) {
                if (!keysDown[i] && GameCore.messageLines[i] != null) {
                    GameCore.messageLines[i] = null;
                    GameCore.messageTimers[i] = 0;
                    keysDown[i] = false;
                }
            }

        }
    }

    private static void drawUnitInfo(int i, int j) {
        // state[2] holds the string id of the unit's label; -1 means it has none and nothing is
        // drawn.
        if (currentNpc == null || currentNpc.state[2] == -1) {
            return;
        }
        int k = currentNpc.state[2];
        String s = getString(k);
        GameCore.sprites[84].setFont(3);
        GameCore.sprites[84].setText(s, null);
        int l = Renderer.textWidth;
        // Labels wider than 180 pixels are capped here, and showMessage-style scrolling is left to
        // the call at the end.
        if (l > 180) l = 180;
        currentNpc.resetCounters();
        int k1 = currentNpc.frameX;
        int l1 = currentNpc.frameY;
        int l0 = currentNpc.state[0];
        int j0 = currentNpc.state[1];
        // The sizeOf values are used below as horizontal steps (6 for the middle piece, 3 and 4
        // for the caps), and the advanceSize values as vertical offsets.
        int i1 = sprites[9].sizeOf(6);
        int j1 = sprites[9].sizeOf(3);
        int k2 = sprites[9].sizeOf(4);
        // The box width is a whole number of middle pieces plus both caps, so it can be a little
        // narrower than the label.
        int j21 = l / i1;
        int i22 = j21 * i1 + j1 + k2;
        // the box follows the unit horizontally but stays on screen
        int initialRenderX = k1 + (l0 + (tileSize >> 1) >> 8) / 5;
        if (initialRenderX < 5) {
            initialRenderX = 5;
        } else if (initialRenderX + i22 + 5 > screenWidth) {
            initialRenderX = screenWidth - (i22 + 5);
        }
        int k22 = initialRenderX;
        sprites[9].advanceSize(6);
        int j3 = sprites[9].advanceSize(3);
        sprites[9].advanceSize(4);
        int free = l1 - sprites[9].advanceSize(9) - (j3 << 1);
        // A box that would start above y 61 is pinned at y 66.
        if (free < 61) {
            free = 66;
        }
        int boxY = free;
        int arrowGap = sprites[9].advanceSize(3) << 1;
        int c4 = sprites[9].advanceSize(9);
        // too close to the top: place the box below the unit instead
        if (l1 - (arrowGap + c4) < 30) {
            // Below the unit, the box starts at its bottom edge less the arrow gap, and moves down
            // by one more arrow row if that still keeps it above y 300.
            boxY = l1 + (j0 + (tileSize >> 1) >> 8) - arrowGap;
            if (boxY + arrowGap + c4 < 300) {
                boxY += arrowGap + c4;
            }
        }
        int unitX = l0 + (tileSize >> 1) >> 8;
        int b4 = sprites[9].sizeOf(6);
        int b5 = sprites[9].sizeOf(3);
        int b6 = sprites[9].sizeOf(4);
        int b7 = sprites[9].sizeOf(9);
        int j4 = sprites[9].advanceSize(6);
        int k4 = sprites[9].advanceSize(3);
        sprites[9].advanceSize(4);
        sprites[9].advanceSize(9);
        int columns = l / b4;
        sprites[9].advanceSize(3);
        // True when the box ended up below the unit; it picks the flipped arrow frames 10 and 12
        // instead of 9 and 11.
        boolean flag = boxY > l1;
        int arrowY = boxY + (k4 << 1);
        // Frames 1/3, 8/6 and 2/4 are the top and bottom halves of the left cap, the repeated
        // middle and the right cap.
        sprites[9].drawFrame(graphics, 1, k22, boxY, 0, 0, 0);
        sprites[9].drawFrame(graphics, 3, k22, boxY + k4, 0, 0, 0);
        int x = k22 + b5;
        for (int j5 = 0; j5 < columns; j5++) {
            sprites[9].drawFrame(graphics, 8, x, boxY, 0, 0, 0);
            sprites[9].drawFrame(graphics, 6, x, boxY + j4, 0, 0, 0);
            x += b4;
        }
        sprites[9].drawFrame(graphics, 2, x, boxY, 0, 0, 0);
        sprites[9].drawFrame(graphics, 4, x, boxY + k4, 0, 0, 0);
        int right = x + b6;
        int boxWidth = right - k22;
        // When the box starts left of the unit, the arrow sits 5 pixels inside the unit's right
        // edge, or at the box's right end if the box is shorter; otherwise it sits at the box's
        // left edge.
        if (k22 <= k1) {
            if (k22 + boxWidth > k1 + unitX - 5) {
                sprites[9].drawFrame(graphics, flag ? 10 : 9, k1 + unitX - 5 - b7, arrowY, 0, 0, 0);
            } else {
                sprites[9].drawFrame(graphics, flag ? 10 : 9, right - b7, arrowY, 0, 0, 0);
            }
        } else if (k22 > k1) {
            sprites[9].drawFrame(graphics, flag ? 12 : 11, k22, arrowY, 0, 0, 0);
        }
        // Passes the label id, sprite 84, font 3, the box centre and anchor 3 (both centred), with
        // the capped width as the limit.
        hitTestSprite(k, 84, 3, k22 + (i22 >> 1), boxY + (arrowGap >> 1), 3, l);
        // Records that a tooltip was shown and for which string id.
        menuOpen = true;
        lastMenuIndex = k;
    }

    /**
     * enemyData must already be set, because activeSlots takes its length.
     */
    private static void initMenuArrays() {
        loadedCount = 0;
        dialogues = new Dialogue[10];
        dialogueLoaded = new boolean[10];
        cooldowns = new int[10];
        ammoCounts = new int[10];
        for (int i = 0; i < ammoCounts.length; i++) {
            ammoCounts[i] = 0;
        }
        flagArray = new int[20];
        for (int i = 0; i < flagArray.length; i++) {
            // Every owned-id slot starts free.
            flagArray[i] = -1;
        }
        animSequence = new int[10];
        activeSlots = new boolean[enemyData.length];
        byteD = new int[7];
    }

    /**
     * Steps forward or backward from lastKeyArg with wrap-around, skipping owned ids. E.g. with 4
     * entries, lastKeyArg 3 and entry 0 owned, a forward step returns 1. If every other entry is
     * owned, it stops back at lastKeyArg.
     */
    private static int nextUnlockIndex(boolean flag) {
        int k = lastKeyArg;
        if (flag) {
            do {
                k++;
                if (k >= itemCount2) {
                    k = 0;
                }
            } while (isOwned(unlockIds[k]) && k != lastKeyArg);
        } else {
            do {
                k--;
                if (k < 0) {
                    k = itemCount2 - 1;
                }
            } while (isOwned(unlockIds[k]) && k != lastKeyArg);
        }
        return k;
    }

    private static void loadProfile(Dialogue dialogue1) {
        // The four route values are read from slot 25, one index each.
        GameCore.routeData[0] = dialogue1.readSlot(25, 0);
        GameCore.routeData[1] = dialogue1.readSlot(25, 1);
        GameCore.routeData[2] = dialogue1.readSlot(25, 2);
        GameCore.routeData[3] = dialogue1.readSlot(25, 3);
        GameCore.cameraY4 = dialogue1.readStat(34);
        GameCore.cameraX6 = dialogue1.readIndex();
        if (GameCore.cameraX6 > -1) {
            // The string is fetched but the result is not kept here.
            getString(GameCore.cameraX6);
        }
        if (dialogue1.count() > 0) {
            profileActor = dialogue1.readLayer();
            GameCore.itemCount2 = dialogue1.count();
            unlockIds = dialogue1.readArray(3, 0);
            // The array read here is not kept.
            dialogue1.readArray(20, 0);
            dialogue1.skipBlock();
            optionsList = dialogue1.readIntArray(24);
            // Names are looked up once here so drawUnlockList can draw them without further
            // lookups.
            GameCore.unlockNames = new String[GameCore.itemCount2];
            for (int i = 0; i < GameCore.itemCount2; i++) {
                GameCore.unlockNames[i] = getString(unlockIds[i]);
            }

            int k = 0;
            int ai1[] = unlockIds;
            for (int l = 0; l < ai1.length; l++) {
                if (!GameCore.isOwned(ai1[l])) {
                    k++;
                }
            }

            GameCore.unlockAvailable = k;
            // Starting from -1 makes the forward search begin at index 0, so the first entry not
            // owned is selected.
            GameCore.lastKeyArg = -1;
            GameCore.lastKeyArg = nextUnlockIndex(true);
        } else {
            // With no entries, every unlock field is cleared so drawUnlockList draws no rows.
            unlockIds = null;
            GameCore.itemCount2 = 0;
            GameCore.unlockAvailable = 0;
            GameCore.unlockNames = null;
            GameCore.lastKeyArg = -1;
            optionsList = null;
        }
    }

    /**
     * A linear scan of all 20 slots; isOwned(-1) is true whenever a slot is free.
     */
    private static boolean isOwned(int i) {
        for (int j = 0; j < flagArray.length; j++) {
            if (flagArray[j] == i) {
                return true;
            }
        }

        return false;
    }

    /**
     * Takes the first free slot. When all 20 are full the id is silently dropped, and an id
     * already present is stored again.
     */
    static void addOwned(int i) {
        for (int j = 0; j < flagArray.length; j++) {
            if (flagArray[j] == -1) {
                flagArray[j] = i;
                break;
            }
        }

    }

    /**
     * Frees only the first slot holding the id, so an id added twice stays owned after one
     * removal.
     */
    static void removeOwned(int i) {
        for (int j = 0; j < flagArray.length; j++) {
            if (flagArray[j] == i) {
                flagArray[j] = -1;
                break;
            }
        }

    }

    static void setSoundActive(boolean flag) {
        // State 8 plays once on enabling, and state 10 plays on disabling only while flagK is set.
        if (flag && !flagK) {
            dialogB.setState(8, 1);
            flagK = true;
        } else if (!flag && flagK) {
            dialogB.setState(10, 1);
        }
    }

    /**
     * True while one of the two one-shot transitions from setSoundActive (state 8 or 10) is still
     * running.
     */
    private static boolean isSoundBusy() {
        Animator j1;
        Animator j2;
        if ((j1 = dialogB).state == 8 && !dialogB.isDone() || (j2 = dialogB).state == 10 && !dialogB.isDone()) {
            return true;
        } else {
            return false;
        }
    }

    private static void updateMusic(int i) {
        // Maps the value to a looping state: below 20 gives 11, 20–39 gives 12, 40–59 gives 13,
        // 60–79 gives 14, 80–89 gives 15 and 90 or more gives 16. The state is set only when it
        // differs, so a loop already playing is not restarted.
        if (i < 20) {
            if (dialogB.state != 11) {
                dialogB.setState(11, -1);
            }
        } else if (i < 40) {
            if (dialogB.state != 12) {
                dialogB.setState(12, -1);
            }
        } else if (i < 60) {
            if (dialogB.state != 13) {
                dialogB.setState(13, -1);
            }
        } else if (i < 80) {
            if (dialogB.state != 14) {
                dialogB.setState(14, -1);
            }
        } else if (i < 90) {
            if (dialogB.state != 15) {
                dialogB.setState(15, -1);
            }
        } else {
            if (dialogB.state != 16) {
                dialogB.setState(16, -1);
            }
        }
        // At both extremes animRef gets its own loop and, if flagK is set, timer 13 starts on
        // entry. E.g. 85 starts state 20 with a 1000 timer, 10 starts state 19 with 2500. Between
        // the extremes animRef is stopped with -1.
        if (i < 20) {
            if (animRef.state != 19) {
                animRef.setState(19, -1);
                if (flagK) {
                    startTimer(13, 2500, true);
                }
            }
        } else if (i >= 80) {
            if (animRef.state != 20) {
                animRef.setState(20, -1);
                if (flagK) {
                    startTimer(13, 1000, true);
                }
            }
        } else {
            if (animRef.state != -1) {
                animRef.setState(-1, -1);
            }
        }
    }

    private static void updateSound(int i) {
        dialogB.update(i);
        // The timer advances only while the current slot's value is at an extreme and flagK is
        // set.
        if ((animSequence[currentSlot] >= 80 || animSequence[currentSlot] <= 20) && flagK) {
            tickTimer(i);
        }
        animRef.update(i);
    }

    private static void playMenuSound(int i) {
        // Any value other than 0 or 1 does nothing.
        switch (i) {
            case 0:
                GameCore.setTouchPoint(8, -1, false);
                return;

            case 1:
                GameCore.setTouchPoint(8, 2, false);
                break;
        }
    }

    private static void drawUnlockList(boolean flag) {
        int j2 = difficulty6;
        // Rows start at x 280 or 305 (by difficulty) when activeCount is 0 or 1, at 15 when it is
        // 2 or 3, and at 0 otherwise.
        int left = activeCount != 0 && activeCount != 1
                ? (activeCount != 2 && activeCount != 3 ? 0 : 15)
                : (j2 == 0 ? 280 : 305);
        // For difficulty 0 the block is centred near y 120: (15 + 43 * 3) >> 1 = 72 and (5n + 43n)
        // >> 1 = 24n, so top = 120 - 24n, e.g. 48 for 3 entries. Other difficulties always start
        // at 154.
        int top = difficulty6 == 0
                ? 48 + (15 + ((difficulty6 == 0 ? 44 : 37) - 1) * 3 >> 1)
                        - (unlockAvailable * 5 + ((difficulty6 == 0 ? 44 : 37) - 1) * unlockAvailable >> 1)
                : 154;
        int boxWidth = difficulty6 == 0 ? 350 : 320;
        int rowHeight = difficulty6 == 0 ? 44 : 37;
        int anchor = difficulty6 == 0 ? 6 : 3;
        for (int i = 0; i < itemCount2; i++) {
            if (isOwned(unlockIds[i]))
                continue;
            // rows are stacked over the entries that are not owned
            int k1 = top;
            // Each earlier entry that is not owned pushes this row down by its height plus 5, so
            // owned entries leave no gaps.
            for (int l = 0; l < i && l != i; l++) {
                if (!isOwned(unlockIds[l])) {
                    k1 += 5 + (difficulty6 == 0 ? 44 : 37);
                }
            }
            // Font 2 marks the entry selected by nextUnlockIndex; all others use font 0.
            int i3 = lastKeyArg == i ? 2 : 0;
            int pad = difficulty6 == 0 ? 22 : 5;
            int x = difficulty6 == 0 ? left + 22 + 5 : left + (boxWidth >> 1);
            int y = k1 + (rowHeight >> 1) + 10;
            int textOffset = difficulty6 == 0 ? 1 : 0;
            sprites[83].setFont(i3);
            sprites[83].setText(unlockNames[i], null);
            // The shift binds after the additions, so this is boxWidth - 2 * (pad + 18): 270 for
            // difficulty 0 and 274 otherwise.
            int maxWidth = boxWidth - (pad + 3 + 13 + 2 << 1);
            if (difficulty6 == 0) {
                renderer.setPadding(3, 0, 0, 0, 0);
                renderer.drawItemAt(graphics, cursorWidget, 10, 11, x - 15, y, 20, 53, i, 0);
            } else {
                int i2 = 0;
                // optionsList picks the icon pair: 4 gives atlas frames 26/27, 2 gives 28/29 and
                // anything else 24/25. A list with a single entry uses cursorWidget frames 38/39
                // instead.
                if (optionsList[i] == 4) {
                    i2 += 2;
                } else if (optionsList[i] == 2) {
                    i2 += 4;
                }
                renderer.setPadding(3, 0, 0, 0, 0);
                if (itemCount2 == 1) {
                    renderer.drawItemAt(graphics, cursorWidget, 38, 39, x, y, 20, 53, i, 0);
                } else {
                    renderer.drawItemAt(graphics, atlasImage, i2 + 24, i2 + 25, x, y, 20, 53, i, 0);
                }
            }
            renderer.resetPadding();
            // Anchor 6 is VCENTER|LEFT and anchor 3 is HCENTER|VCENTER; names wider than maxWidth
            // scroll.
            showMessage(unlockNames[i], 83, i3, x, y + textOffset, anchor, maxWidth);
        }

    }

    private static void loadTiles(int i) {
        int l;
        // Resource 6 holds one set of rows per level i, each row a run of triples. A row length
        // that is not a multiple of 3 would index past its end in the copy loop.
        short as[][][] = (short[][][]) loadResource(6);
        tileEntries = new short[100][4];
        int k = 0;
        l = 0;
        // The first pass only counts triples so the table can be sized exactly.
        for (int k1 = 0; k1 < as[i].length; k1++) {
            for (int i3 = 0; i3 < as[i][k1].length; i3 += 3) {
                l++;
            }
        }

        tileEntries = new short[l][4];
        l = 0;
        for (int l1 = 0; l1 < as[i].length; l1++) {
            for (int j2 = 0; j2 < as[i][l1].length; j2 += 3) {
                tileEntries[l][0] = as[i][l1][j2];
                tileEntries[l][1] = as[i][l1][j2 + 1];
                tileEntries[l][2] = as[i][l1][j2 + 2];
                tileEntries[l][3] = (short) k;
                l++;
            }

            // k counts source rows, so every triple from the same row shares one group number.
            k++;
        }

    }

    private static int findTileFlag(Sprite ld, int i, int j) {
        // state[7] picks which group (source row) to search.
        int k = ld.state[7];
        for (int l = 0; l < tileEntries.length; l++) {
            // Returns -1 when nothing in the sprite's group matches both i and j.
            if (tileEntries[l] == null) {
                return -1;
            }
            if (tileEntries[l][3] == k) {
                if (tileEntries[l][0] == i && tileEntries[l][1] == j) {
                    return tileEntries[l][2];
                }
            }
        }
        return -1;
    }

    private static void startSelection() {
        // For modes 0 and 1 the list is filled by buildMatches, and the code after the branch
        // reads choiceCount and choiceList from it.
        playMusic(16);
        if (mode == 1) {
            buildMatches(selectX, extraA);
        } else if (mode == 2) {
            if (extraB > -1) {
                // A fixed target gives a one-entry list holding extraB when it is a valid
                // enemyData index.
                int i = extraB;

                choiceCursor = 0;
                choiceCount = 1;
                int j1 = i;

                choiceList = new int[choiceCount];
                int k2 = 0;
                for (int i2 = 0; i2 < enemyData.length; i2++) {
                    if (i2 != j1) {
                        continue;
                    }
                    choiceList[k2] = i2;
                    k2++;
                }

                choiceCount = 1;
                currentLevel3 = choiceList[choiceCursor];
            } else {
                // enabledItems must be at least as long as enemyData, since it is indexed by enemy
                // index; enabled indices are packed to the front of choiceList.
                boolean flag1[] = enabledItems;

                choiceCursor = 0;
                choiceCount = flag1.length;
                boolean flag2[] = flag1;

                choiceList = new int[choiceCount];
                int i2 = 0;
                for (int j2 = 0; j2 < enemyData.length; j2++) {
                    if (!flag2[j2]) {
                        continue;
                    }
                    choiceList[i2] = j2;
                    i2++;
                }

                if (choiceCount != 0) {
                    currentLevel3 = choiceList[choiceCursor];
                }
            }
        } else if (mode == 0) {
            buildMatches(128, extraA);
        }
        // An empty list resets the target instead of opening the selection view.
        if (choiceCount == 0) {
            resetTarget();
        } else {
            choiceIndex4 = 0;
            currentLevel3 = choiceList[choiceCursor];
            loadSubtitleGlyphs(485);
            loadTitleGlyphs(455);
            phase2 = 0;
            // The selection phase starts at 0 with a timer of 300.
            phaseTimer2 = 300;
            setView(320, 360, 8, 4);
        }
    }

}
