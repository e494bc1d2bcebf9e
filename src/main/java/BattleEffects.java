/*
 * Runs six timed screen-effect slots, a byte-coded cutscene script interpreter, and four slot
 * sprites, all through static arrays in GameState. Slot k is started by startSlot or a script
 * command, updated each frame by loadLevel2, and drawn by drawEffects. Each slot keeps a type, a
 * sub-mode, a countdown timer and its starting duration. parseScript must run before selectItem,
 * which loads one script's blocks. advanceEntry then steps each block through runScript in two
 * phases: apply the current step at once, then start timed moves toward the next one. initSlots,
 * setupSlotBar, setBarValue and updateBars create, place and animate the four slot sprites.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleEffects {
    /**
     * Index must be an effect slot 0–5, the size of the arrays made by resetSlot0Arrays. Zero or a
     * negative timer counts as not running, which covers both a finished slot and one never
     * started.
     */
    static boolean isSlotRunning(int i1) {
        if (GameState.slotTimer[i1] <= 0)
            return false;
        return true;
    }

    /**
     * Sets activeSlot to -1, the "no script selected" value that hasActiveSlot tests. The early
     * return changes nothing, since the result is -1 either way.
     */
    static void clearSelection() {
        if (GameState.activeSlot == -1)
            return;
        GameState.activeSlot = -1;
    }

    /**
     * Resets the four sprite-slot arrays, the counters and the focus state. It builds the two
     * 15×15 tables in grid only once; the null check keeps them across later resets.
     */
    static void resetState() {
        GameState.slotIds = new int[4];
        GameState.slotFlags = new int[4];
        for (int i1 = 0; i1 < GameState.slotFlags.length; i1++)
            GameState.slotFlags[i1] = 0;

        GameState.slotPos = new int[4];
        GameState.slotOffset = new int[4];
        GameState.sprites = new Sprite[4];
        GameState.spriteBusy = new boolean[4];
        GameState.slotsFree = true;
        GameState.actionState = 0;
        GameState.countB = 0;
        GameState.countC = 0;
        GameState.countD = 0;
        if (GameState.grid == null) {
            GameState.grid = new int[2][225];
            // j1 marks the edges of each row and k1 fills the cells between them; any cell neither
            // loop writes stays 0.
            int j1 = 0xB0FFFFFF;
            int k1 = 0xB0111111;
            // l1 is the right edge column of the current row of table 0, starting at 14 and
            // shrinking by one per row.
            int l1 = 14;
            int i2 = 0;
            // Table 0 is a triangle. Row r holds j1 at column 0 and at column 14-r, with k1
            // between. Row 0 is j1, thirteen k1, j1. Row 13 is j1, j1. Row 14 only sets column 0,
            // because the i2 < 14 test skips its closing edge.
            do {
                if (i2 >= 15)
                    break;
                int j2 = i2 * 15;
                GameState.grid[0][0 + j2] = j1;
                int k2;
                for (k2 = 1; k2 < l1; k2++)
                    GameState.grid[0][k2 + j2] = k1;

                if (i2 < 14)
                    GameState.grid[0][k2 + j2] = j1;
                l1--;
                i2++;
            } while (true);
            // Table 1 is the opposite triangle. Row r holds j1 on the diagonal at column r, k1
            // through column 13, and j1 at column 14. Row 13 is j1 at columns 13 and 14.
            i2 = 0;
            do {
                if (i2 >= 15)
                    break;
                int l2 = i2 * 15;
                GameState.grid[1][i2 + l2] = j1;
                int i3;
                for (i3 = i2 + 1; i3 < 14; i3++)
                    GameState.grid[1][i3 + l2] = k1;

                // For row 14 the inner loop leaves i3 at 15, so the index is 225. The bound check
                // keeps that write off the end of the 225-cell table, so the last row holds only
                // its diagonal cell.
                i3 += l2;
                if (i3 < 225)
                    GameState.grid[1][i3] = j1;
                i2++;
            } while (true);
        }
        // Focus is unlocked and forgotten, so the next loadLevel picks the focus slot again from
        // its slot id.
        GameState.lockFocus = false;
        GameState.lastFocus = -1;
        GameState.needsInit = true;
    }

    /**
     * True only after selectItem has chosen a script and before clearSelection.
     */
    static boolean hasActiveSlot() {
        if (GameState.activeSlot > -1)
            return true;
        return false;
    }

    /**
     * Linear search over the four slot ids. If ids repeat, the lowest index wins. An absent id
     * gives -1, which callers that index arrays with the result must not receive.
     */
    static int indexOf(int i1) {
        for (int j1 = 0; j1 < GameState.slotIds.length; j1++)
            if (GameState.slotIds[j1] == i1)
                return j1;

        return -1;
    }

    /**
     * Each slot's type decides how it is drawn. A type k is only ever stored at index k, so the
     * fixed indexes into slotSub, slotTimer and slotDuration below match the slot being drawn.
     */
    static void drawEffects() {
        for (int i1 = 0; i1 < 6; i1++)
            switch (GameState.slotType[i1]) {
                default:
                    break;
                case 0:
                    // The grid is drawn only while the faded color has a nonzero top byte and the
                    // slot's parameter is 0. startMainEffect folds parameters 1 and 2 into 0, so
                    // those draw as well.
                    if ((GameState.colorOut & 0xff000000) != 0) {
                        switch (GameState.slotParam[0]) {
                            case 0:
                                GameLogic.drawGrid(GameState.gfx, 0, 30, 176, 141);
                                break;

                            default:
                                break;
                        }
                    }
                    break;

                case 1:
                    if (GameState.slotSub[1] != -1) {
                        // j1 is the height of each horizontal band. Even sub-modes grow over time
                        // and odd ones shrink: 0→40, 40→0, 0→102, 102→0, 40→102 and 102→40. For
                        // example, sub 0 with duration 1000 and timer 250 gives 40*750/1000 = 30.
                        // A zero duration gives the end value at once and avoids dividing by zero.
                        int j1 = 0;
                        switch (GameState.slotSub[1]) {
                            case 0:
                                if (GameState.slotDuration[1] == 0) {
                                    j1 = 40;
                                    break;
                                }
                                int k1 = GameState.slotDuration[1];
                                j1 = 40 * (k1 - GameState.slotTimer[1]) / k1;
                                break;

                            case 1:
                                if (GameState.slotDuration[1] == 0) {
                                    j1 = 0;
                                    break;
                                }
                                j1 = (40 * GameState.slotTimer[1]) / GameState.slotDuration[1];
                                break;

                            case 2:
                                if (GameState.slotDuration[1] == 0) {
                                    j1 = 102;
                                    break;
                                }
                                int l1 = GameState.slotDuration[1];
                                j1 = 102 * (l1 - GameState.slotTimer[1]) / l1;
                                break;

                            case 3:
                                if (GameState.slotDuration[1] == 0) {
                                    j1 = 0;
                                    break;
                                }
                                j1 = (102 * GameState.slotTimer[1]) / GameState.slotDuration[1];
                                break;

                            case 4:
                                if (GameState.slotDuration[1] == 0) {
                                    j1 = 102;
                                    break;
                                }
                                int i2 = GameState.slotDuration[1];
                                j1 = 40 + (62 * (i2 - GameState.slotTimer[1])) / i2;
                                break;

                            case 5:
                                if (GameState.slotDuration[1] == 0) {
                                    j1 = 40;
                                    break;
                                }
                                j1 = 40 + (62 * GameState.slotTimer[1]) / GameState.slotDuration[1];
                                break;
                        }
                        // Fills the top band, 8 pixels taller in display modes 1 and 2, and a
                        // matching bottom band that ends at 204. At j1 = 102 the two bands meet in
                        // the middle.
                        GameState.gfx.setColor(0);
                        if (GameState.displayMode == 2 || GameState.displayMode == 1)
                            GameState.fillRect(GameState.gfx, 0, 0, 176, j1 + 8);
                        else
                            GameState.fillRect(GameState.gfx, 0, 0, 176, j1);
                        GameState.fillRect(GameState.gfx, 0, 204 - j1, 176, j1);
                        if (GameState.screenId == 21 || GameState.screenId == 17)
                            GameState.pendingRedraw = false;
                    }
                    break;

                case 2:
                    if (GameState.slotSub[2] != -1) {
                        // k1 is the width of each side band: sub 0 grows 0→88 and sub 1 shrinks
                        // 88→0. 88 is half of the 176 width, so the full value covers the screen.
                        // Any other sub-mode leaves the width at 0, which is why startSlot folds
                        // modes into 0 and 1.
                        int k1 = 0;
                        if (GameState.slotSub[2] == 0) {
                            if (GameState.slotDuration[2] == 0) {
                                k1 = 88;
                            } else {
                                int l2 = GameState.slotDuration[2];
                                k1 = 88 * (l2 - GameState.slotTimer[2]) / l2;
                            }
                        } else if (GameState.slotSub[2] == 1) {
                            if (GameState.slotDuration[2] == 0) {
                                k1 = 0;
                            } else {
                                k1 = (88 * GameState.slotTimer[2]) / GameState.slotDuration[2];
                            }
                        }
                        GameState.gfx.setColor(0);
                        GameState.fillRect(GameState.gfx, 0, 0, k1, 204);
                        GameState.fillRect(GameState.gfx, 176 - k1, 0, k1, 204);
                    }
                    break;

                case 3:
                    break;

                case 4:
                    // The banner is drawn whenever bannerState is not 0. The y is set to 177
                    // before every draw, and the x comes from bannerX.
                    if (GameState.bannerState != 0) {
                        GameState.bannerY = 177;
                        ImageSet h1 = GameState.images[39];
                        Graphics g1 = GameState.gfx;
                        String s2 = GameState.text;
                        short aword9[] = GameState.palette;
                        int k1 = GameState.bannerX;
                        int l2 = GameState.bannerY;
                        int i3 = 0;
                        int j3 = 5;
                        int k3 = 3;
                        int l3 = -1;
                        h1.drawText(g1, s2, aword9, k1, l2, i3, j3, k3, l3);
                    }
                    break;
            }
    }

    /**
     * Starts a color fade on slot 0, from the current output color to j1 over k1 time units.
     * Because it starts from colorOut, a fade started partway through another continues from the
     * color now shown.
     */
    static void startMainEffect(int i1, int j1, int k1) {
        GameState.slotType[0] = 0;
        GameState.slotSub[0] = 0;
        GameState.slotParam[0] = i1;
        if (GameState.slotParam[0] == 1)
            GameState.slotParam[0] = 0;
        if (GameState.slotParam[0] == 2)
            GameState.slotParam[0] = 0;
        GameState.colorFrom = GameState.colorOut;
        GameState.colorTo = j1;
        GameState.slotTimer[0] = k1;
        GameState.slotDuration[0] = k1;
    }

    /**
     * Makes script i1 the active one and loads every block's header. It reads the same layout that
     * parseScript scanned: a type byte, one skipped byte, two more bytes for types 2 and 3, then a
     * 2-byte step count. parseScript must have run first, so that the block arrays are as long as
     * the largest script.
     */
    static void selectItem(int i1, int j1) {
        clearSelection();
        GameState.activeSlot = i1;
        GameState.skipSave = false;
        GameState.stateChanged = true;
        GameState.scriptFlags[i1] = (byte) j1;
        for (int k1 = 0; k1 < GameState.scriptTable[GameState.activeSlot].length; k1++) {
            int l1 = k1;
            int j2 = GameState.scriptTable[GameState.activeSlot][l1];
            GameState.blockType[l1] = GameState.scriptData[j2++];
            j2++;
            // In type 2 blocks the 2 bytes hold an actor id. A block whose actor is not found
            // keeps null here, and advanceEntry then refuses to run it.
            if (GameState.blockType[l1] == 2) {
                short word1 = GameState.readShort(GameState.scriptData, j2);
                j2 += 2;
                GameState.scriptActors[l1] = Actor.findById(word1);
            } else {
                GameState.scriptActors[l1] = null;
            }
            if (GameState.blockType[l1] == 3)
                j2 += 2;
            // A zero timer makes the next advanceEntry run the first step at once.
            GameState.blockTimer[l1] = 0;
            GameState.blockCount[l1] = GameState.readShort(GameState.scriptData, j2);
            j2 += 2;
            // blockPos now points at the block's first step: a 2-byte time, a 1-byte command
            // count, then the commands.
            GameState.blockPos[l1] = (short) j2;
        }
    }

    // Phase 0 applies a block's commands at once and advances it; phase 1 starts timed moves over the block's duration.
    private static void runScript(int i1, int j1) {
        // A step's time is an absolute timestamp. It is multiplied by 1000/25 (40), so time 50
        // becomes 2000. Phase 0 stores that value. Phase 1 runs right after on the following step,
        // because phase 0 has already moved blockPos on, and stores the gap between the two. For
        // example, steps at 50 and 75 give 3000 - 2000 = 1000.
        int l1 = GameState.blockPos[i1];
        short word0 = GameState.readShort(GameState.scriptData, l1);
        l1 += 2;
        if (j1 == 0) {
            GameState.blockTimer[i1] = (word0 * 1000) / 25;
        } else {
            int i2 = (word0 * 1000) / 25;
            GameState.blockTimer[i1] = i2 - GameState.blockTimer[i1];
        }
        // The command count is read as an unsigned byte. Each command is a 2-byte id followed by
        // argument bytes whose count getDuration gives.
        int j2 = GameState.scriptData[l1++] & 0xff;
        for (int k2 = 0; k2 < j2; k2++) {
            int i3 = GameState.readShort(GameState.scriptData, l1);
            l1 += 2;
            // Phase 1 only starts moves toward the next step's values over blockTimer. Any command
            // without a timed form is skipped by its argument size, so the read position stays in
            // step.
            if (j1 == 1) {
                switch (i3) {
                    default:
                        l1 += getDuration(i3);
                        break;

                    case 11:
                    case 12:
                        int j4 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        int j5 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        // Command 12 subtracts 88 and 102, half of the 176×204 area, from the
                        // target. Command 11 adds 15 to y instead. Coordinates are shifted left 8
                        // into the fixed-point form the camera uses.
                        if (i3 == 12) {
                            j4 -= 88;
                            j5 -= 102;
                        } else {
                            j5 += 15;
                        }
                        GameState.cameraMode = 1;
                        // The velocity is computed from the current camera position to the target
                        // over the gap time. The camera is then given the target through snapTo.
                        Camera.setVelocity(ItemList.scaledDifference(GameState.camX, j4 << 8, GameState.blockTimer[i1]), ItemList.scaledDifference(GameState.camY, j5 << 8, GameState.blockTimer[i1]));
                        Camera.snapTo(j4 << 8, j5 << 8, true);
                        GameState.cameraState = 2;
                        break;

                    case 21:
                        short word3 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word4 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        // Command 21 needs the block's actor. advanceEntry checks for null only in
                        // type 2 blocks.
                        GameState.scriptActors[i1].setMoveTarget(word3 << 8, word4 << 8);
                        GameState.scriptActors[i1].setVelocity(ItemList.scaledDifference(GameState.scriptActors[i1].worldX, word3 << 8, GameState.blockTimer[i1]), ItemList.scaledDifference(GameState.scriptActors[i1].worldY, word4 << 8, GameState.blockTimer[i1]));
                        break;

                    case 151:
                        int j11 = GameState.scriptData[l1++] & 0xff;
                        int l11 = GameState.scriptData[l1++] & 0xff;
                        int j12 = GameState.scriptData[l1++] & 0xff;
                        // A third byte of 1 turns off the timed start, so the change appears only
                        // when phase 0 reaches the step. The first byte picks the slot: 151 adds
                        // 1, so 0 means slot 1; 152 adds 0, so 0 means slot 0.
                        if (j12 != 1)
                            startSlot(1 + j11, l11, -1, GameState.blockTimer[i1]);
                        break;

                    case 152:
                        int k11 = GameState.scriptData[l1++] & 0xff;
                        int i12 = GameState.scriptData[l1++] & 0xff;
                        int k12 = GameState.scriptData[l1++] & 0xff;
                        int j15 = GameState.scriptData[l1++] & 0xff;
                        int i17 = GameState.scriptData[l1++] & 0xff;
                        int j19 = GameState.scriptData[l1++] & 0xff;
                        int myChar3 = GameState.scriptData[l1++] & 0xff;
                        if (k12 != 1)
                            startSlot(0 + k11, i12, ItemList.packArgb(j15, i17, j19, myChar3), GameState.blockTimer[i1]);
                        break;

                    case 154:
                        int i10 = GameState.scriptData[l1++] & 0xff;
                        int i11 = GameState.scriptData[l1++] & 0xff;
                        int k11_3 = GameState.scriptData[l1++] & 0xff;
                        // Same opt-out rule as 151: a third byte of 1 skips the timed change.
                        if (k11_3 != 1)
                            MenuHelper.setSlotValue(i10, i11, GameState.blockTimer[i1]);
                        break;

                    case 157:
                        short word7 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word9 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word10 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        GameScreen.moveSprite(word7, word9 << 8, word10 << 8, GameState.blockTimer[i1]);
                        break;

                    case 158:
                        short word13 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word14 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word15 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word16 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word17 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word18 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        MenuHelper.relinkSprite(word13, word14 << 8, word15 << 8, word16, word17 << 8, word18 << 8, GameState.blockTimer[i1]);
                        break;

                    case 159:
                        short word19 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word20 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word21 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word22 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word23 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        MenuHelper.attachNode(word19, word20 << 8, word21 << 8, word22 << 8, word23 << 8, GameState.blockTimer[i1]);
                        break;
                }
            } else if (j1 == 0) {
                switch (i3) {
                    default:
                        break;

                    case 11:
                    case 12:
                        int k5 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        int k6 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        if (i3 == 12) {
                            k5 -= 88;
                            k6 -= 102;
                        } else {
                            k6 += 15;
                        }
                        // Instant camera placement clears any target and moves without the timed
                        // flag. cameraState is 1 only when GameFlowManager reports the first
                        // level.
                        GameState.cameraMode = 0;
                        GameState.cameraState = boolToInt(GameState.stageId);
                        Camera.setTarget(0, 0);
                        Camera.moveTo(k5 << 8, k6 << 8, false);
                        break;

                    case 13:
                        l1 += getDuration(i3);
                        break;

                    case 21:
                        short word2 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word4 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        // Places the actor exactly at the step's position and drops any move
                        // target that phase 1 gave it.
                        GameState.scriptActors[i1].worldX = word2 << 8;
                        GameState.scriptActors[i1].worldY = word4 << 8;
                        GameState.scriptActors[i1].clearMoveTarget();
                        break;

                    case 22:
                        int l3 = GameState.scriptData[l1++] & 0xff;
                        GameState.scriptActors[i1].sprite.setAnim(l3, -1);
                        break;

                    case 23:
                        l1 += 4;
                        break;

                    case 24:
                        l1 += 4;
                        break;

                    case 31:
                    case 32:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                        l1 += getDuration(i3);
                        break;

                    case 101:
                        int l4 = GameState.scriptData[l1++] & 0xff;
                        short word6 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        GameState.scriptActors[i1].sprite.setAnim(l4, word6);
                        break;

                    case 102:
                        int i6 = GameState.scriptData[l1++] & 0xff;
                        short word8 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        int k7 = GameState.scriptData[l1++] & 0xff;
                        GameState.scriptActors[i1].setSpritePos(i6, word8, k7);
                        break;

                    case 103:
                        int j6 = GameState.readInt(GameState.scriptData, l1);
                        l1 += 4;
                        // 103 sets and 104 clears the actor flag bit numbered by a 4-byte value.
                        GameState.scriptActors[i1].flags |= 1 << j6;
                        break;

                    case 104:
                        int k6_6 = GameState.readInt(GameState.scriptData, l1);
                        l1 += 4;
                        GameState.scriptActors[i1].flags &= ~(1 << k6_6);
                        break;

                    case 151:
                        int j11 = GameState.scriptData[l1++] & 0xff;
                        int l11 = GameState.scriptData[l1++] & 0xff;
                        int i12 = GameState.scriptData[l1++] & 0xff;
                        // Duration 0 makes the slot show its end state at once. Unlike phase 1,
                        // the opt-out byte is read but not checked.
                        startSlot(1 + j11, l11, -1, 0);
                        break;

                    case 152:
                        int k11 = GameState.scriptData[l1++] & 0xff;
                        int i12_10 = GameState.scriptData[l1++] & 0xff;
                        int k12 = GameState.scriptData[l1++] & 0xff;
                        int j15 = GameState.scriptData[l1++] & 0xff;
                        int i17 = GameState.scriptData[l1++] & 0xff;
                        int j19 = GameState.scriptData[l1++] & 0xff;
                        int myChar2 = GameState.scriptData[l1++] & 0xff;
                        startSlot(0 + k11, i12_10, ItemList.packArgb(j15, i17, j19, myChar2), 0);
                        break;

                    case 153:
                        // The three argument bytes are read only to keep the position in step;
                        // nothing is done with them.
                        int j12 = GameState.scriptData[l1++] & 0xff;
                        int l12 = GameState.scriptData[l1++] & 0xff;
                        int j14 = GameState.scriptData[l1++] & 0xff;
                        break;

                    case 154:
                        int i10 = GameState.scriptData[l1++] & 0xff;
                        int i11_5 = GameState.scriptData[l1++] & 0xff;
                        int k11_5 = GameState.scriptData[l1++] & 0xff;
                        MenuHelper.setSlotValue(i10, i11_5, 0);
                        break;

                    case 155:
                        short word11 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word12 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word13_14 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        // The 2-byte sprite id is turned into an actor pool index through
                        // GameScreen.findSpriteIndex. 155 places that actor and clears flag bit 0;
                        // 156 sets bit 0.
                        Actor b6 = GameState.actorPool[GameScreen.findSpriteIndex(word11)];
                        GameScreen.setLayoutSlot2(b6, word12 << 8, word13_14 << 8);
                        b6.flags &= 0xfffffffe;
                        break;

                    case 156:
                        short word13 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        Actor b6_11 = GameState.actorPool[GameScreen.findSpriteIndex(word13)];
                        b6_11.flags |= 1;
                        break;

                    case 157:
                        short word7 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word9 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word10 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        GameScreen.moveSprite(word7, word9 << 8, word10 << 8, 0);
                        break;

                    case 158:
                        short word13_17 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word14_18 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word15_19 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word16_20 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word17_21 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word18_22 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        MenuHelper.relinkSprite(word13_17, word14_18 << 8, word15_19 << 8, word16_20, word17_21 << 8, word18_22 << 8, 0);
                        break;

                    case 159:
                        short word19 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word20 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word21 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word22 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word23 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        MenuHelper.attachNode(word19, word20 << 8, word21 << 8, word22 << 8, word23 << 8, 0);
                        break;

                    case 160:
                        short word16 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        GameState.setStageFlag(word16);
                        break;

                    case 161:
                        short word24 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word25 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        short word26 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        // Banner coordinates are scaled from a 240×320 space to 176×204. For
                        // example, x 120 becomes 88 and y 160 becomes 102. Setting slotType[4]
                        // lets drawEffects and loadLevel2 handle the banner.
                        GameState.text = ItemList.itemName(word24);
                        GameState.bannerX = word25 * 176 / 240;
                        GameState.bannerY = word26 * 204 / 320;
                        GameState.bannerState = 1;
                        GameState.palette = GameState.buildPalette(GameState.text, 39, 0, 166);
                        GameState.slotType[4] = 4;
                        GameManager.setCurrentStage(25, 20, true);
                        break;

                    case 162:
                        // State 3 asks loadLevel2 to turn the banner off on its next update.
                        GameState.bannerState = 3;
                        break;

                    case 163:
                        short word28 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        int l14 = GameState.scriptData[l1++] & 0xff;
                        // A byte of 1 calls startSlot(5, …) and anything else calls resetSlot(5).
                        // Neither startSlot nor resetSlot has an action for slot 5.
                        if (l14 == 1) {
                            startSlot(5, word28, -1, -1);
                            break;
                        }
                        resetSlot(5);
                        break;

                    case 164:
                        int i15 = GameState.scriptData[l1++] & 0xff;
                        short word30 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        // A zero first byte clears the target. Otherwise an id of -1 means the
                        // current list index.
                        if (i15 == 0) {
                            GameState.selectedTarget = -1;
                            break;
                        }
                        if (word30 == -1) {
                            GameState.selectedTarget = GameState.currentIndex;
                            break;
                        }
                        GameState.selectedTarget = word30;
                        break;

                    case 165:
                        int i16 = GameState.scriptData[l1++] & 0xff;
                        boolean flag1 = (GameState.scriptData[l1++] & 0xff) == 1;
                        boolean flag2 = (GameState.scriptData[l1++] & 0xff) == 1;
                        GameState.setFlags(i16, flag1, flag2);
                        break;

                    case 166:
                        GameManager.stopSound(0);
                        break;

                    case 167:
                        int k16 = GameState.scriptData[l1++] & 0xff;
                        GameManager.playSfx(k16);
                        break;

                    case 168:
                        int word29 = GameState.scriptData[l1++] & 0xff;
                        GameState.currentValue = word29;
                        break;

                    case 169:
                        short word27 = GameState.readShort(GameState.scriptData, l1);
                        l1 += 2;
                        GameManager.tickAnimation(word27);
                        break;

                    case 200:
                        int j16 = GameState.scriptData[l1++] & 0xff;
                        Camera.setMode(j16);
                        break;

                    case 201:
                        int l16 = GameState.scriptData[l1++] & 0xff;
                        Camera.setRate(l16);
                        break;
                }
            }
        }

        // Only phase 0 moves the block to the next step and uses up one count; phase 1 only reads
        // ahead. When the count reaches 0, advanceEntry stops the block.
        if (j1 == 0) {
            GameState.blockPos[i1] = (short) l1;
            GameState.blockCount[i1]--;
        }
    }

    static void drawBackdrop() {
        // Clears the area below the 30-pixel top strip.
        GameState.clearArea(0, 30, 176, 171);
    }

    /**
     * Gives 1 for the stage GameFlowManager calls the first level and 0 otherwise. runScript
     * stores it as the camera state.
     */
    static int boolToInt(int stageId) {
        if (GameFlowManager.isFirstLevel(stageId))
            return 1;
        else
            return 0;
    }

    /**
     * Resets effect slots 0 through 5; slots 4 and 5 keep their type.
     */
    static void resetAllSlots() {
        for (int i1 = 0; i1 < 6; i1++)
            BattleEffects.resetSlot(i1);

    }

    /**
     * All ten queue entries become -1 and the head, tail and count go back to zero. The queue
     * array must already exist, as parseScript makes it.
     */
    static void resetQueue() {
        for (int i1 = 0; i1 < 10; i1++)
            GameState.queue[i1] = -1;

        GameState.queueHead = 0;
        GameState.queueTail = 0;
        GameState.queueCount = 0;
    }

    /**
     * Returns false without changing anything when the block has used all its steps, or is a type
     * 2 block with no actor. When the timer has run out, it applies the current step. If steps
     * remain, it also starts the timed moves toward the next one. Otherwise it returns false
     * straight away.
     */
    static boolean advanceEntry(int i1) {
        if (GameState.blockType[i1] == 2 && GameState.scriptActors[i1] == null || GameState.blockCount[i1] == 0)
            return false;

        if (GameState.blockTimer[i1] <= 0) {
            runScript(i1, 0);
            if (GameState.blockCount[i1] == 0)
                return false;
            runScript(i1, 1);
        }
        // The timer counts down by the frame time. A 1000 gap with frameDelta 40 lasts 25 calls.
        // Anything left over below zero is dropped when phase 0 sets the next timestamp.
        GameState.blockTimer[i1] -= GameState.frameDelta;
        return true;
    }

    static void setDefaultOffsets() {
        // These equal 88<<8 and 102<<8: half of 176 and 204 in the 8-bit fixed point used for
        // positions.
        GameState.viewX = 22528;
        GameState.viewY = 26112;
    }

    /**
     * Records the id shown in each of the four sprite slots, with -1 for an empty slot. flag2
     * starts slots 0 and 1 at x -110 and slots 2 and 3 at x 286, both outside the 0–176 width.
     * flag3 rebuilds the sprites.
     */
    static void initSlots(int i1, int j1, int k1, int l1, boolean flag2, boolean flag3) {
        GameState.slotIds[0] = i1;
        GameState.slotIds[1] = j1;
        GameState.slotIds[2] = k1;
        GameState.slotIds[3] = l1;
        if (flag2) {
            GameState.slotPos[0] = -110;
            GameState.slotPos[1] = -110;
            GameState.slotPos[2] = 286;
            GameState.slotPos[3] = 286;
        }
        if (flag3) {
            for (int i2 = 0; i2 < GameState.slotFlags.length; i2++)
                GameState.slotFlags[i2] = 0;
            // On a bonus level or with debugFlag set, the first slot whose id is 0 gets starting
            // animation 1 instead of 0. loadLevel applies the same bump.
            if ((GameFlowManager.isBonusLevel(GameState.stageId) || GameState.debugFlag != 0)) {
                if (GameState.slotIds[0] == 0)
                    GameState.slotFlags[0] = 1;
                else if (GameState.slotIds[1] == 0)
                    GameState.slotFlags[1] = 1;
                else if (GameState.slotIds[2] == 0)
                    GameState.slotFlags[2] = 1;
                else if (GameState.slotIds[3] == 0)
                    GameState.slotFlags[3] = 1;
            }
            // slotFlags must be set before this, because createBar uses it as each sprite's first
            // animation.
            createBar(0, i1);
            createBar(1, j1);
            createBar(2, k1);
            createBar(3, l1);
        }
        // No sprite is marked busy, so updateBars reports done until setBarValue marks one busy.
        GameState.spriteBusy[0] = false;
        GameState.spriteBusy[1] = false;
        GameState.spriteBusy[2] = false;
        GameState.spriteBusy[3] = false;
    }

    /**
     * resetState and loadLevel both set actionState back to 0.
     */
    static boolean isPending() {
        return (GameState.actionState == 1);
    }

    static boolean isPendingAlt() {
        // True only on the stage GameFlowManager calls level two, while state 22 is active. The
        // current list's entry 14 must not be -1, and GameLogic.countActive must report fewer than
        // one active item for it.
        return (GameFlowManager.isLevelTwo(GameState.stageId) && GameState.currentList.itemLists[14] != -1 && GameFlowManager.getActiveStateId() == 22 && GameLogic.countActive(GameState.currentList.itemLists[14], 1) < 1);
    }

    /**
     * Slots with id -1 have no sprite, so they are skipped. Every slot gets y 170, and slots 0 and
     * 1 also get state 2 before starting. The x comes from slotPos, which initSlots may have set
     * off-screen.
     */
    static void setupSlotBar(int i1) {
        if (GameState.slotIds[i1] == -1)
            return;
        int j1 = 0;
        switch (i1) {
            case 0:
                j1 = 170;
                break;
            case 1:
                j1 = 170;
                break;
            case 2:
                j1 = 170;
                break;
            case 3:
                j1 = 170;
                break;
            default:
                break;
        }
        int k1 = 0;
        switch (i1) {
            case 0:
                k1 = 1;
                break;
            case 1:
                k1 = 1;
                break;
            case 2:
                k1 = 0;
                break;
            case 3:
                k1 = 0;
                break;
            default:
                break;
        }
        if ((k1 & 1) != 0)
            GameState.sprites[i1].setState(2);
        GameState.sprites[i1].x = GameState.slotPos[i1];
        GameState.sprites[i1].y = j1;
        GameState.sprites[i1].start();
    }

    static void resetSlot0Arrays() {
        // Six fresh arrays with -1 as the idle type, sub-mode and parameter. drawEffects and
        // loadLevel2 read these arrays, so this must run before them.
        GameState.slotType = new int[6];
        GameState.slotSub = new int[6];
        GameState.slotTimer = new int[6];
        GameState.slotDuration = new int[6];
        GameState.slotParam = new int[6];
        for (int i1 = 0; i1 < 6; i1++) {
            GameState.slotType[i1] = -1;
            GameState.slotSub[i1] = -1;
            GameState.slotTimer[i1] = 0;
            GameState.slotDuration[i1] = 0;
            GameState.slotParam[i1] = -1;
        }

        // Cleared here and set again by loadLevel2 only while slot 0 is active.
        GameState.hasAnimation = false;
    }

    static boolean tryNextQueued() {
        // While fewer entries have been played than queueTail, or the tail is negative, selects a
        // queued script at index randomRange(0, queueHead). It counts the play and returns false.
        // Otherwise it returns true to say the queue is used up.
        if (GameState.queueCount < GameState.queueTail || GameState.queueTail < 0) {
            int i1 = GameState.randomRange(0, GameState.queueHead);
            selectItem(GameState.queue[i1], 0);
            GameState.queueCount++;
            return false;
        }
        return true;
    }

    /**
     * Advances every created sprite with an animation set. A busy sprite becomes free once its
     * animation is done. The result stays true only if no sprite is still busy after this frame.
     */
    static boolean updateBars() {
        boolean flag2 = true;
        for (int i1 = 0; i1 < GameState.sprites.length; i1++) {
            if (GameState.sprites[i1] == null || GameState.sprites[i1].animId == -1)
                continue;
            GameState.sprites[i1].advance(GameState.frameDelta);
            if (GameState.spriteBusy[i1]) {
                if (GameState.sprites[i1].isDone())
                    GameState.spriteBusy[i1] = false;
                else
                    flag2 = false;
            }
        }

        return flag2;
    }

    // Number of argument bytes that follow a script command.
    private static int getDuration(int i1) {
        switch (i1) {
            case 0:
            case 10:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 33:
            case 40:
            case 150:
            case 170:
            default:
                return 0;

            case 13:
                return 5;
            case 11:
                return 4;
            case 12:
                return 4;
            case 21:
                return 4;
            case 24:
                return 4;
            case 23:
                return 4;
            case 101:
                return 3;
            case 102:
                return 4;
            case 103:
                return 4;
            case 104:
                return 4;
            case 22:
                return 1;
            case 151:
                return 3;
            case 152:
                return 7;
            case 153:
                return 3;
            case 154:
                return 3;
            case 155:
                return 6;
            case 156:
                return 2;
            case 157:
                return 6;
            case 158:
                return 12;
            case 159:
                return 10;
            case 39:
                return 6;
            case 38:
                return 4;
            case 37:
                return 2;
            case 36:
                return 8;
            case 35:
                return 5;
            case 34:
                return 4;
            case 32:
                return 2;
            case 44:
                return 4;
            case 42:
                return 1;
            case 43:
                return 4;
            case 41:
                return 4;
            case 31:
                return 4;
            case 160:
                return 2;
            case 161:
                return 6;
            case 162:
                return 0;
            case 163:
                return 3;
            case 164:
                return 3;
            case 165:
                return 3;
            case 166:
                return 0;
            case 167:
                return 1;
            case 168:
                return 1;
            case 169:
                return 2;
            case 200:
                return 1;
            case 201:
                return 1;
        }
    }

    static void selectTarget(int i1) {
        // Out-of-range indexes are ignored and leave the current list as it was.
        if (i1 < 0 || i1 >= GameState.listCount) {
            return;
        } else {
            GameState.currentList = GameState.lists[i1];
            GameState.currentIndex = i1;
            // The view point is the middle of the list's box relative to the camera. For example,
            // x 1000 with width 200 and camX 500 gives 1000 + 100 - 500 = 600.
            GameState.viewX = GameState.lists[i1].finished + (GameState.lists[i1].itemLists[0] >> 1) - GameState.camX;
            GameState.viewY = GameState.lists[i1].anchorY + (GameState.lists[i1].itemLists[1] >> 1) - GameState.camY;
            // Neighbor views on both sides are worked out only in camera state 1.
            if (GameState.cameraState == 1) {
                GameState.leftCam = Camera.viewAt(GameState.currentIndex, -1);
                GameState.rightCam = Camera.viewAt(GameState.currentIndex, 1);
            }
        }
    }

    static void loadLevel(int i1, int j1, int k1) {
        // i1 > -1 loads a text entry table. Its first short is the count n, followed by three
        // shorts per entry, so 1 + n*3 shorts are copied. At most three entries are visible: n = 5
        // gives 3, n = 2 gives 2.
        if (i1 > -1) {
            GameState.stageText = ItemList.itemName(i1);
            GameState.images[39].setPalette(0);
            ImageSet h1 = GameState.images[39];
            String s1 = GameState.stageText;
            short aword7[] = h1.loadTable(s1, 149, false);
            GameState.textEntries = new short[1 + aword7[0] * 3];
            GameManager.arrayCopySafe(aword7, 0, GameState.textEntries, 0, GameState.textEntries.length);
            GameState.totalEntries = GameState.textEntries[0];
            GameState.currentEntry = 0;
            GameState.entryBase = 0;
            GameState.visibleEntries = GameState.totalEntries - GameState.entryBase <= 3 ? GameState.totalEntries : 3;
            GameState.startFrame = GameLogic.currentFrame();
            GameState.entryReady = 1;
        }
        // All three bar positions are reset to -1 whether or not text was loaded.
        GameState.bars[0].setPosition(-1, -1);
        GameState.bars[1].setPosition(-1, -1);
        GameState.bars[2].setPosition(-1, -1);
        if (j1 > -1) {
            // A locked focus keeps its earlier slot; otherwise focus follows the slot showing id
            // j1.
            if (!GameState.lockFocus)
                GameState.focusSlot = indexOf(j1);
            if (k1 > -1) {
                // Matches initSlots: on a bonus level or with debugFlag set, id 0 asking for
                // animation 0 gets 1. j1 must be one of slotIds here, because indexOf's -1 would
                // index past the array.
                if (j1 == 0 && (GameFlowManager.isBonusLevel(GameState.stageId) || GameState.debugFlag != 0) && k1 == 0)
                    k1++;
                GameState.slotFlags[indexOf(j1)] = k1;
                setBarValue(j1, k1, -1, false, GameState.lockFocus ? GameState.focusSlot : -1);
            }
        } else {
            GameState.focusSlot = -1;
        }
        boolean flag2 = false;
        // Each occupied slot gets its offset from resolveSlot. Only the focused slot, and only
        // while focus is unlocked, asks for the true variant.
        for (int l1 = 0; l1 < GameState.slotIds.length; l1++) {
            if (GameState.slotIds[l1] <= -1)
                continue;
            if (l1 == GameState.focusSlot)
                flag2 = true;
            else
                flag2 = false;
            if (flag2 && !GameState.lockFocus)
                GameState.slotOffset[l1] = GameState.resolveSlot(l1, true);
            else
                GameState.slotOffset[l1] = GameState.resolveSlot(l1, false);
        }

        GameState.actionState = 0;
    }

    /**
     * Scans the whole script buffer once, without running anything. It records where each block of
     * each script starts and finds the largest block count. Header layout: a 2-byte script count,
     * then per script 2 skipped bytes, a 1-byte block count and 2 more skipped bytes.
     */
    static void parseScript(byte abyte0[]) {
        byte byte0 = 0;
        int i1 = 0;
        GameState.scriptData = abyte0;
        GameState.scriptCount = GameState.readShort(abyte0, i1);
        i1 += 2;
        GameState.scriptTable = new short[GameState.scriptCount][];
        for (int j1 = 0; j1 < GameState.scriptCount; j1++) {
            i1 += 2;
            byte byte2 = abyte0[i1++];
            i1 += 2;
            if (byte2 > byte0)
                byte0 = byte2;
            GameState.scriptTable[j1] = new short[byte2];
            // Block layout matches selectItem and runScript. getDuration gives each command's
            // argument size, so an unknown id with arguments would push every later offset off.
            for (int k1 = 0; k1 < byte2; k1++) {
                GameState.scriptTable[j1][k1] = (short) i1;
                byte byte1 = abyte0[i1++];
                i1++;
                if (byte1 == 2)
                    i1 += 2;
                else if (byte1 == 3)
                    i1 += 2;
                short word0 = GameState.readShort(abyte0, i1);
                i1 += 2;
                for (int l1 = 0; l1 < word0; l1++) {
                    i1 += 2;
                    int i2 = abyte0[i1++] & 0xff;
                    for (int j2 = 0; j2 < i2; j2++) {
                        short word1 = GameState.readShort(abyte0, i1);
                        i1 += 2;
                        i1 += getDuration(word1);
                    }

                }
            }
        }

        // Per-block arrays hold as many blocks as the largest script, so any script chosen later
        // fits.
        GameState.blockType = new byte[byte0];
        GameState.scriptActors = new Actor[byte0];
        GameState.blockPos = new short[byte0];
        GameState.blockTimer = new int[byte0];
        GameState.blockCount = new short[byte0];
        GameState.scriptFlags = new byte[GameState.scriptCount];
        GameState.activeSlot = -1;
        GameState.skipSave = false;
        GameState.queue = new int[10];
        resetQueue();
    }

    /**
     * Returns true when slot 0 is idle or its fade has just ended. On ending, the output is set
     * exactly to the target color, so no rounding is left over.
     */
    static boolean updateFirstSlot() {
        boolean flag = false;
        if (GameState.slotSub[0] == -1) {
            flag = true;
        } else {
            GameState.slotTimer[0] -= GameState.frameDelta;
            if (GameState.slotTimer[0] <= 0) {
                flag = true;
                GameState.colorOut = GameState.colorTo;
                GameState.slotTimer[0] = 0;
            } else if (GameState.slotSub[0] == 0) {
                int j1 = GameState.colorFrom;
                int k1 = GameState.colorTo;
                // The elapsed and total times are passed to blend in the same 8-bit fixed point.
                // Its result scales each channel's difference.
                int l1 = GameState.blend(GameState.slotDuration[0] - GameState.slotTimer[0] << 8, GameState.slotDuration[0] << 8);
                // The top byte is taken with an unsigned shift so a value of 0x80 or more stays
                // positive. The other channels are masked to 0–255.
                int i2 = j1 >>> 24;
                int j2 = j1 >> 16 & 0xff;
                int k2 = j1 >> 8 & 0xff;
                int l2 = j1 & 0xff;
                int i3 = k1 >>> 24;
                int j3 = k1 >> 16 & 0xff;
                int k3 = k1 >> 8 & 0xff;
                int l3 = k1 & 0xff;
                int i4 = GameState.scaleChannel(i3 - i2 << 8, l1);
                int j4 = GameState.scaleChannel(j3 - j2 << 8, l1);
                int k4 = GameState.scaleChannel(k3 - k2 << 8, l1);
                int l4 = GameState.scaleChannel(l3 - l2 << 8, l1);
                // Each channel is start<<8 plus its scaled change plus half of blendBias, then
                // shifted back down by 8. Adding half before the shift rounds instead of cutting
                // off.
                GameState.colorOut = ItemList.packArgb((((i2 << 8) + i4 + (GameState.blendBias >> 1)) >> 8), (((j2 << 8) + j4 + (GameState.blendBias >> 1)) >> 8), (((k2 << 8) + k4 + (GameState.blendBias >> 1)) >> 8), (((l2 << 8) + l4 + (GameState.blendBias >> 1)) >> 8));
            }

        }
        return flag;
    }

    static void setBarValue(int i1, int j1, int k1, boolean flag, int index) {
        // A given index skips the id search. loadLevel passes the locked focus slot this way.
        int slot = index == -1 ? indexOf(i1) : index;
        try {
            if (j1 > -1) {
                // The sprite is first put in once mode with value 1, then given animation j1 with
                // argument k1. flag marks it busy, so updateBars waits for it, and it also sets
                // slotsFree to the opposite.
                GameState.sprites[slot].setAnim(Sprite.MODE_ONCE, 1);
                GameState.sprites[slot].setAnim(j1, k1);
                GameState.spriteBusy[slot] = flag;
                GameState.slotsFree = !flag;
            }
        } catch (Exception exception) {
        }
    }

    private static void createBar(int i1, int j1) {
        // No sprite is made for an empty slot, so that slot's sprite entry keeps whatever
        // resetState or an earlier call left there.
        if (j1 == -1)
            return;
        // The sprite uses image set j1+2, so slot id 0 uses images[2].
        GameState.sprites[i1] = new Sprite(GameState.images[j1 + 2], 0, 0);
        GameState.sprites[i1].setAnim(GameState.slotFlags[i1], -1);
    }

    static void startTimedEffect(int i1, int j1) {
        // Slot 1 bands: i1 picks one of the six height modes that drawEffects uses, and j1 is both
        // the timer and the duration.
        GameState.slotType[1] = 1;
        GameState.slotSub[1] = i1;
        GameState.slotTimer[1] = j1;
        GameState.slotDuration[1] = j1;
    }

    static void startSlot(int i1, int j1, int k1, int l1) {
        // Sends a start request to a slot. Indexes other than 0–3 do nothing.
        switch (i1) {
            case 0:
                startMainEffect(j1, k1, l1);
                break;
            case 1:
                startTimedEffect(j1, l1);
                break;
            case 2:
                // The side-band drawing has only open (0) and close (1) modes, so the other height
                // modes are folded in by whether they are even or odd.
                int effect = j1;
                if (effect == 2 || effect == 4)
                    effect = 0;
                if (effect == 3 || effect == 5)
                    effect = 1;
                GameState.slotType[2] = 2;
                GameState.slotSub[2] = effect;
                GameState.slotTimer[2] = l1;
                GameState.slotDuration[2] = l1;
                break;
            case 3:
                GameState.slotType[3] = 3;
                // slotSub is reused here as a 30-unit countdown to the next random offset. moveX
                // and moveY hold the offset ranges.
                GameState.slotSub[3] = 30;
                GameState.moveX = j1;
                GameState.moveY = k1;
                GameState.stepX = 0;
                GameState.stepY = 0;
                GameState.slotTimer[3] = l1;
                GameState.slotDuration[3] = l1;
                break;
        }
    }

    /**
     * Puts a slot back to idle. Slot 4 only turns the banner off and keeps its type. Slot 5 has
     * nothing to reset.
     */
    private static void resetSlot(int i1) {
        switch (i1) {
            case 0:
                GameState.slotType[0] = -1;
                GameState.slotSub[0] = -1;
                GameState.colorTo = 0;
                GameState.colorOut = 0;
                GameState.slotTimer[0] = 0;
                GameState.slotDuration[0] = 0;
                break;

            case 1:
                resetSlot1();
                break;

            case 2:
                resetSlot2();
                break;

            case 3:
                resetSlot3();
                break;

            case 4:
                GameState.bannerState = 0;
                break;

            case 5:
                break;
        }
    }

    private static void resetSlot3() {
        GameState.slotType[3] = -1;
        GameState.slotSub[3] = -1;
        GameState.moveX = 0;
        GameState.moveY = 0;
        GameState.stepX = 0;
        GameState.stepY = 0;
        GameState.slotTimer[3] = 0;
        GameState.slotDuration[3] = 0;
    }

    private static void resetSlot2() {
        GameState.slotSub[2] = -1;
        GameState.slotTimer[2] = 0;
        GameState.slotDuration[2] = 0;
        GameState.slotType[2] = -1;
    }

    private static void resetSlot1() {
        GameState.slotSub[1] = -1;
        GameState.slotTimer[1] = 0;
        GameState.slotDuration[1] = 0;
        GameState.slotType[1] = -1;
    }

    /**
     * Per-frame update for all six slots. Timers count down by frameDelta and stop at 0.
     * hasAnimation is rebuilt each frame, so tickSlots runs only on frames when slot 0 has a fade
     * type.
     */
    static void loadLevel2() {
        GameState.hasAnimation = false;
        for (int i1 = 0; i1 < 6; i1++) {
            boolean flag = false;
            switch (GameState.slotType[i1]) {
                case 0:
                    GameState.hasAnimation = true;
                    flag = updateFirstSlot();
                    break;

                case 1:
                    if (GameState.slotSub[1] == -1) {
                        flag = true;
                    } else {
                        GameState.slotTimer[1] -= GameState.frameDelta;
                        if (GameState.slotTimer[1] <= 0) {
                            flag = true;
                            GameState.slotTimer[1] = 0;
                            // When a band timer ends during an active script, flag 64 is cleared
                            // in RoadRenderer if it is set.
                            if (ScriptRunner.hasActiveScript() && RoadRenderer.hasFlag(64))
                                RoadRenderer.clearFlag(64);
                        }
                    }
                    // Only the closing modes 1 and 3 end at height 0 and are reset. Opening modes
                    // keep their full bands: with the timer at 0, drawEffects gives 40 or 102, and
                    // mode 5 stays at 40.
                    if (flag && (GameState.slotSub[i1] == 1 || GameState.slotSub[i1] == 3))
                        resetSlot1();
                    break;

                case 2:
                    if (GameState.slotSub[2] == -1) {
                        flag = true;
                    } else {
                        GameState.slotTimer[2] -= GameState.frameDelta;
                        if (GameState.slotTimer[2] <= 0) {
                            flag = true;
                            GameState.slotTimer[2] = 0;
                            if (ScriptRunner.hasActiveScript() && RoadRenderer.hasFlag(64))
                                RoadRenderer.clearFlag(64);
                        }
                    }
                    // Only the closing side-band mode is reset. An opened mode 0 keeps its full
                    // 88-wide bands on screen.
                    if (flag && GameState.slotSub[i1] == 1)
                        resetSlot2();
                    break;

                case 3:
                    GameState.slotTimer[3] -= GameState.frameDelta;
                    if (GameState.slotTimer[3] <= 0) {
                        flag = true;
                        GameState.slotTimer[3] = 0;
                    } else {
                        // Every 30 units a new offset is chosen from randomRange(0, 2*moveX+1) -
                        // moveX and shifted into fixed point. For example, moveX 3 uses
                        // randomRange(0, 7) - 3.
                        GameState.slotSub[3] -= GameState.frameDelta;
                        if (GameState.slotSub[3] <= 0) {
                            GameState.slotSub[3] = 30;
                            GameState.stepX = (GameState.stepX = GameState.randomRange(0, (GameState.moveX << 1) + 1) - GameState.moveX) << 8;
                            GameState.stepY = (GameState.stepY = GameState.randomRange(0, (GameState.moveY << 1) + 1) - GameState.moveY) << 8;
                        }
                    }
                    if (flag)
                        resetSlot3();
                    break;

                case 4:
                    switch (GameState.bannerState) {
                        case 1:
                        case 2:
                            break;
                        case 3:
                            // The 3 set by command 162 becomes 0 here, so drawEffects stops
                            // drawing the banner from the next frame.
                            GameState.bannerState = 0;

                        case 0:
                        default:
                            break;
                    }
                    break;

                case 5:
                    break;
            }
            flag = false;
        }

        if (GameState.hasAnimation) {
            GameState.tickSlots(GameState.frameDelta);
        }
    }

}
