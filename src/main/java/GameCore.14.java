/*
 * Interprets scripted sequences and runs a small set of timed effect slots for a canvas game, with
 * all state held in static fields. Each script is a byte stream in scriptData, and scriptJumps
 * keeps a read offset for each script index. runScriptStep decodes one step at that offset: it
 * either executes the step at once, or re-reads it to set up moves that are interpolated over the
 * step's duration. Many opcodes end in dispatchCommand, which arms one of six effect slots stored
 * in parallel arrays that initSlotArrays must allocate first. updateSlots then counts those slots
 * down by frameDelta and clears them when they finish, while resetQueue and drainQueue start
 * randomly picked queued scripts until a target count is reached.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Every field and method shown is static, so this state is shared across the whole program rather
 * than held per instance.
 */
public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {
    private static int cursorX;
    private static int cursorY;
    private static int cameraZ;
    private static int dragIndex;
    private static int dragDx;
    private static boolean paused;
    private static int dragDy;
    private static int hudTop;
    private static int hudBottom;
    private static boolean soundOn;
    private static boolean startupComplete;
    private static int[][] tileGrid;
    private static int currentScreen;
    static int cameraMode;
    static boolean hasBonus;
    private static boolean layoutDirty;
    private static int[] spriteXs;
    private static int[] spriteYs;
    private static int[] spriteFlags;
    private static short[] sinTable;
    private static int[] cellFlags;
    private static int effectTime;
    private static Actor bonusSprite;
    private static Actor[] allSprites;
    private static short[][] frameData;
    private static Actor[] enemies;
    private static Actor[] bullets;
    private static Actor[] buildings;
    private static Actor[] itemSprites;
    private static Actor[] effectSprites;
    /**
     * Camera scroll position in fixed point with 8 fractional bits, since script coordinates are
     * shifted left by 8 before they are compared with it; opcodes 11 and 12 interpolate from here
     * toward their targets.
     */
    static int scrollX;
    static int scrollY;
    /**
     * Set to 1 while a timed script camera move is set up in mode 1, and to 0 when mode 0 places
     * the camera directly.
     */
    private static int branchFlag;
    private static int hudRight;
    /**
     * Set to 2 for a timed script camera move; a direct placement restores it from
     * getOwnerFlag(currentScreen).
     */
    private static int controlMode;
    private static int bonusC;
    /**
     * Raw script bytes; multi-byte values go through readShort or readInt, and single bytes are
     * masked with 0xff so they read as 0 to 255.
     */
    private static byte[] scriptData;
    /**
     * Read offset into scriptData for each script index, kept as short, so it holds only offsets
     * up to 32767.
     */
    private static short[] scriptJumps;
    /**
     * Step duration for each script index, computed as the step's stored count times 1000 divided
     * by 25; a count of 50 gives 2000.
     */
    private static int[] scriptTimers;
    /**
     * One actor per script index; opcodes 21, 22 and 101 to 104 act on actorSprites[index].
     */
    private static Actor[] actorSprites;
    /**
     * Decremented by one each time mode 0 finishes a step for that script index.
     */
    private static short[] noteTable;
    /**
     * Ten queued script ids from which drainQueue picks at random; resetQueue sets every entry to
     * -1.
     */
    private static int[] queueBuffer;
    /**
     * Upper bound passed to randomInRange when drainQueue picks a queue entry.
     */
    private static int blinkPhase;
    /**
     * Number of queued scripts drainQueue must start before it reports done.
     */
    private static int bgOffsetX;
    /**
     * Number of queued scripts drainQueue has started so far.
     */
    private static int bgOffsetY2;
    /**
     * Per-slot state: holds the slot's own id while the slot is active and -1 while idle;
     * updateSlots switches on this value.
     */
    static int[] levelData2;
    /**
     * Per-slot mode value, where -1 makes slots 1 and 2 finish at once; slot 3 reuses its entry as
     * the countdown for its jitter.
     */
    private static int[] enemyCount;
    /**
     * Remaining time for each slot, reduced by frameDelta on every updateSlots call.
     */
    private static int[] slotTimers;
    /**
     * Duration each slot was started with.
     */
    private static int[] slotDurations;
    /**
     * Slot 5 stores the string index from opcode 163 here.
     */
    static int[] animTable;
    /**
     * Recomputed on every updateSlots call; true when slot 0 or slot 5 is active, which makes
     * updateEffects run.
     */
    private static boolean trackBusy;
    private static int fillColor;
    private static int fxStep;
    private static int bgCount;
    private static int currentBlock;
    /**
     * Random jitter offset produced by slot 3, in fixed point with 8 fractional bits.
     */
    static int anchorX3;
    static int anchorY3;
    private static String statusText2;
    private static int blockPosition;
    private static int blockLimit;
    /**
     * Set to 1 by opcode 161 and to 3 by opcode 162; updateSlots turns 3 back into 0, and
     * resetSlot(4) sets it to 0.
     */
    private static int blockState;
    private static short[] barData;
    /**
     * -1 when opcode 164 disables the choice; otherwise the chosen index, or bonusC when the
     * script gives -1.
     */
    private static int choiceIndex2;
    private static String[] choiceLabels;
    static int frameCounter;
    static boolean sceneActive;
    private static Layer mainLayer;
    private static short[] labelGlyphs;
    private static short[] hintGlyphs;
    private static Layer hudLayer;
    private static Layer menuLayer;
    private static short[] cosTable;
    /**
     * Opcode 12 centres positions on half of this width and height, and opcode 161 scales its
     * position to 640 by 360.
     */
    static int screenWidth = 640;
    static int screenHeight = 360;
    private static MIDlet midlet;
    /**
     * Elapsed time subtracted from slot timers on each update, in the same units as the durations
     * from runScriptStep.
     */
    static int frameDelta;
    private static InputStream resourceStream;


    // Mode 0 executes the current step and advances the script; mode 1 re-reads it to start timed moves.
    private static void runScriptStep(int index, int mode) {
        // The offset must point at the start of a step: a short duration count, one unsigned byte
        // giving the number of ops, and then for each op a short opcode followed by its arguments.
        int offset = scriptJumps[index];
        short s = readShort(scriptData, offset); offset += 2;
        if (mode == 0) {
            scriptTimers[index] = (s * 1000) / 25;
        } else {
            // In mode 1 the timer becomes the full duration minus the value already stored; with a
            // duration of 2000 and 500 stored it becomes 1500, and every interpolate call below
            // uses that span.
            scriptTimers[index] = ((s * 1000) / 25) - scriptTimers[index];
        }
        // The count is masked to 0 to 255; a count of zero runs no ops and leaves the offset just
        // past the header.
        byte opCount = scriptData[offset++];
        for (int op = 0; op < (opCount & 0xff); op++) {
            short opcode = readShort(scriptData, offset); offset += 2;
            // Mode 1 reads only opcodes that start a change over time and passes
            // scriptTimers[index] as the duration; mode 0 below applies changes at once and passes
            // a duration of 0.
            if (mode == 1) {
                switch (opcode) {
                case 11:
                case 12:
                    int p = readShort(scriptData, offset); offset += 2;
                    int p2 = readShort(scriptData, offset); offset += 2;
                    // opcode 12 gives a position relative to the screen centre
                    if (opcode == 12) {
                        // With a 640 by 360 screen, a script point of (400, 300) becomes (80,
                        // 120).
                        p -= (screenWidth >> 1);
                        p2 -= (screenHeight >> 1);
                    } else {
                        // Otherwise a fixed offset is applied, so (400, 300) becomes (260, 360).
                        p -= 140;
                        p2 += 60;
                    }
                    branchFlag = 1;
                    // Each axis gets a velocity from interpolate, running from the current scroll
                    // to the shifted target over the step time; the target itself is recorded by
                    // setTarget.
                    setVelocity(interpolate(scrollX, p << 8, scriptTimers[index]),
                                interpolate(scrollY, p2 << 8, scriptTimers[index]));
                    setTarget(p << 8, p2 << 8, true);
                    controlMode = 2;
                    break;
                case 21:
                    short tx = readShort(scriptData, offset); offset += 2;
                    short ty = readShort(scriptData, offset); offset += 2;
                    // The actor gets both a target and a velocity toward it, so it moves over the
                    // step instead of jumping as it does in mode 0.
                    actorSprites[index].setTarget(tx << 8, ty << 8);
                    actorSprites[index].setVelocity(interpolate(actorSprites[index].x, tx << 8, scriptTimers[index]),
                                interpolate(actorSprites[index].y, ty << 8, scriptTimers[index]));
                    break;
                case 151:
                    int b8 = scriptData[offset++] & 0xff;
                    int b9 = scriptData[offset++] & 0xff;
                    int b10;
                    // The third argument byte works as a flag here: a value of 1 skips the timed
                    // dispatch, while mode 0 ignores this byte and always dispatches.
                    if ((b10 = scriptData[offset++] & 0xff) != 1) {
                        // Opcode 151 adds 1 to its command byte, so byte 0 reaches command 1;
                        // opcode 152 passes its byte unchanged, so it can reach fill command 0.
                        dispatchCommand(b8 + 1, b9, -1, scriptTimers[index]);
                    }
                    break;
                case 152:
                    int sr1 = scriptData[offset++] & 0xff;
                    int sr2 = scriptData[offset++] & 0xff;
                    int sr3 = scriptData[offset++] & 0xff;
                    int sr4 = scriptData[offset++] & 0xff;
                    int sr5 = scriptData[offset++] & 0xff;
                    int sr6 = scriptData[offset++] & 0xff;
                    int sr7 = scriptData[offset++] & 0xff;
                    if (sr3 != 1) {
                        // sr3 is the skip flag, and the four bytes after it are packed by packArgb
                        // into the second command argument.
                        dispatchCommand(sr1 + 0, sr2, packArgb(sr4, sr5, sr6, sr7), scriptTimers[index]);
                    }
                    break;
                case 154:
                    int b11 = scriptData[offset++] & 0xff;
                    int b12 = scriptData[offset++] & 0xff;
                    int b13;
                    if ((b13 = scriptData[offset++] & 0xff) != 1) {
                        setSlot(b11, b12, scriptTimers[index]);
                    }
                    break;
                case 157:
                    short su1 = readShort(scriptData, offset); offset += 2;
                    short su2 = readShort(scriptData, offset); offset += 2;
                    short su3 = readShort(scriptData, offset); offset += 2;
                    // The sprite id is passed as read, and only the coordinates are shifted into
                    // fixed point.
                    moveSpriteTo(su1, su2 << 8, su3 << 8, scriptTimers[index]);
                    break;
                case 158:
                    short sa = readShort(scriptData, offset); offset += 2;
                    short sb = readShort(scriptData, offset); offset += 2;
                    short sc = readShort(scriptData, offset); offset += 2;
                    short sd = readShort(scriptData, offset); offset += 2;
                    short se = readShort(scriptData, offset); offset += 2;
                    short sf = readShort(scriptData, offset); offset += 2;
                    // sa and sd are sprite ids and are not shifted; the other four values are
                    // coordinates shifted by 8.
                    linkSprites(sa, sb << 8, sc << 8, sd, se << 8, sf << 8, scriptTimers[index]);
                    break;
                case 159:
                    short xsa = readShort(scriptData, offset); offset += 2;
                    short xsb = readShort(scriptData, offset); offset += 2;
                    short xsc = readShort(scriptData, offset); offset += 2;
                    short xsd = readShort(scriptData, offset); offset += 2;
                    short xse = readShort(scriptData, offset); offset += 2;
                    unlinkSprite(xsa, xsb << 8, xsc << 8, xsd << 8, xse << 8, scriptTimers[index]);
                    break;
                default:
                    break;
                }
            } else if (mode == 0) {
                switch (opcode) {
                case 11:
                case 12:
                    int p = readShort(scriptData, offset); offset += 2;
                    int p2 = readShort(scriptData, offset); offset += 2;
                    if (opcode == 12) {
                        p -= (screenWidth >> 1);
                        p2 -= (screenHeight >> 1);
                    } else {
                        p -= 140;
                        p2 += 60;
                    }
                    // Mode 0 places the camera directly: it clears branchFlag and the drag delta
                    // and restores controlMode from the current screen before setting the
                    // position.
                    branchFlag = 0;
                    controlMode = getOwnerFlag(currentScreen);
                    clearDragDelta(0, 0);
                    setPosition(p << 8, p2 << 8, false);
                    break;
                case 13:
                    // Opcodes that mode 0 does not execute have their arguments skipped by
                    // opcodeArgLength, so the next opcode is read from the correct offset.
                    offset += opcodeArgLength(opcode);
                    break;
                case 21:
                    short tx = readShort(scriptData, offset); offset += 2;
                    short ty = readShort(scriptData, offset); offset += 2;
                    // The actor is moved at once; syncPosition is called after both coordinates
                    // are written.
                    actorSprites[index].x = tx << 8;
                    actorSprites[index].y = ty << 8;
                    actorSprites[index].syncPosition();
                    break;
                case 22:
                    int anim = scriptData[offset++] & 0xff;
                    // Opcode 22 plays the animation with a second argument of -1, while opcode 101
                    // supplies that value from the script.
                    actorSprites[index].animator.play(anim, -1);
                    break;
                case 23:
                    // Opcodes 23 and 24 are skipped inline with their 4 argument bytes.
                    offset += 4;
                    break;
                case 24:
                    offset += 4;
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
                    offset += opcodeArgLength(opcode);
                    break;
                case 101:
                    int bf1 = scriptData[offset++] & 0xff;
                    short bf2 = readShort(scriptData, offset); offset += 2;
                    actorSprites[index].animator.play(bf1, bf2);
                    break;
                case 102:
                    int bf3 = scriptData[offset++] & 0xff;
                    short bf4 = readShort(scriptData, offset); offset += 2;
                    int bf5 = scriptData[offset++] & 0xff;
                    actorSprites[index].setAttribute(bf3, bf4, bf5);
                    break;
                case 103:
                    int bf6 = readInt(scriptData, offset); offset += 4;
                    // Opcode 103 sets one bit of the actor's flags and opcode 104 clears it; Java
                    // uses only the low five bits of the shift count, so a bit number of 32 refers
                    // to bit 0.
                    actorSprites[index].flags |= (1 << bf6);
                    break;
                case 104:
                    int bf7 = readInt(scriptData, offset); offset += 4;
                    actorSprites[index].flags &= ~(1 << bf7);
                    break;
                case 151:
                    int cmd1 = scriptData[offset++] & 0xff;
                    int cmdArg1 = scriptData[offset++] & 0xff;
                    // The skip-flag byte is consumed but ignored, and the command is dispatched
                    // with a duration of 0.
                    offset++;
                    dispatchCommand(cmd1 + 1, cmdArg1, -1, 0);
                    break;
                case 152:
                    int cmd2 = scriptData[offset++] & 0xff;
                    int cmdArg2 = scriptData[offset++] & 0xff;
                    offset++;
                    // Java evaluates arguments from left to right, so the four colour bytes are
                    // packed in stream order.
                    dispatchCommand(cmd2 + 0, cmdArg2,
                        packArgb(scriptData[offset++] & 0xff, scriptData[offset++] & 0xff,
                                 scriptData[offset++] & 0xff, scriptData[offset++] & 0xff), 0);
                    break;
                case 153:
                    // Opcode 153 is not executed, and its three argument bytes are skipped.
                    offset++; offset++;
                    offset++;
                    break;
                case 154:
                    int slotA = scriptData[offset++] & 0xff;
                    int slotB = scriptData[offset++] & 0xff;
                    offset++;
                    setSlot(slotA, slotB, 0);
                    break;
                case 155:
                    short spriteId = readShort(scriptData, offset); offset += 2;
                    short destX = readShort(scriptData, offset); offset += 2;
                    short destY = readShort(scriptData, offset); offset += 2;
                    // findSpriteIndex maps the script's sprite id to a position in allSprites;
                    // after placement, bit 0 of the flags is cleared, and opcode 156 sets that
                    // same bit.
                    int pos = findSpriteIndex(spriteId);
                    Actor moved = allSprites[pos];
                    placeActor(moved, destX << 8, destY << 8);
                    moved.flags &= ~1;
                    break;
                case 156:
                    short vis1 = readShort(scriptData, offset); offset += 2;
                    int posv = findSpriteIndex(vis1);
                    allSprites[posv].flags |= 1;
                    break;
                case 157:
                    short m_a = readShort(scriptData, offset); offset += 2;
                    short m_b = readShort(scriptData, offset); offset += 2;
                    short m_c = readShort(scriptData, offset); offset += 2;
                    moveSpriteTo(m_a, m_b << 8, m_c << 8, 0);
                    break;
                case 158:
                    short sa = readShort(scriptData, offset); offset += 2;
                    short sb = readShort(scriptData, offset); offset += 2;
                    short sc = readShort(scriptData, offset); offset += 2;
                    short sd = readShort(scriptData, offset); offset += 2;
                    short se = readShort(scriptData, offset); offset += 2;
                    short sf = readShort(scriptData, offset); offset += 2;
                    linkSprites(sa, sb << 8, sc << 8, sd, se << 8, sf << 8, 0);
                    break;
                case 159:
                    short xsa = readShort(scriptData, offset); offset += 2;
                    short xsb = readShort(scriptData, offset); offset += 2;
                    short xsc = readShort(scriptData, offset); offset += 2;
                    short xsd = readShort(scriptData, offset); offset += 2;
                    short xse = readShort(scriptData, offset); offset += 2;
                    unlinkSprite(xsa, xsb << 8, xsc << 8, xsd << 8, xse << 8, 0);
                    break;
                case 160:
                    short visa = readShort(scriptData, offset); offset += 2;
                    int posvs = findSpriteIndex(visa);
                    // reset the sprite's stored points to its current position and its origin
                    allSprites[posvs].state[2] = allSprites[posvs].x;
                    allSprites[posvs].state[3] = allSprites[posvs].y;
                    allSprites[posvs].state[4] = allSprites[posvs].x;
                    allSprites[posvs].state[5] = allSprites[posvs].y;
                    allSprites[posvs].state[6] = allSprites[posvs].state[0];
                    allSprites[posvs].state[7] = allSprites[posvs].state[1];
                    allSprites[posvs].state[8] = allSprites[posvs].x;
                    allSprites[posvs].state[9] = allSprites[posvs].y;
                    allSprites[posvs].state[10] = allSprites[posvs].x;
                    allSprites[posvs].state[11] = allSprites[posvs].y;
                    allSprites[posvs].state[12] = allSprites[posvs].x;
                    allSprites[posvs].state[13] = allSprites[posvs].y;
                    allSprites[posvs].state[14] = allSprites[posvs].x;
                    allSprites[posvs].state[15] = allSprites[posvs].y;
                    allSprites[posvs].state[16] = allSprites[posvs].state[0];
                    allSprites[posvs].state[17] = allSprites[posvs].state[1];
                    allSprites[posvs].state[18] = allSprites[posvs].state[0];
                    allSprites[posvs].state[19] = allSprites[posvs].state[1];
                    allSprites[posvs].state[20] = -1;
                    allSprites[posvs].state[21] = 0;
                    allSprites[posvs].state[22] = 0;
                    break;
                case 161:
                    short textId = readShort(scriptData, offset); offset += 2;
                    short px = readShort(scriptData, offset); offset += 2;
                    short py = readShort(scriptData, offset); offset += 2;
                    statusText2 = getString(textId);
                    // Converts the script's position to 640 by 360 coordinates; px 120 becomes 320
                    // and py 160 becomes 180.
                    blockPosition = (px * 640) / 240;
                    blockLimit = (py * 360) / 320;
                    blockState = 1;
                    barData = loadSprite(statusText2, 83, 0, 640);
                    // Marking slot 4 active makes updateSlots check blockState, which opcode 162
                    // later sets to 3.
                    levelData2[4] = 4;
                    startTimer(25, 20, true);
                    break;
                case 162:
                    blockState = 3;
                    break;
                case 163:
                    short strIdx = readShort(scriptData, offset); offset += 2;
                    int flg = scriptData[offset++] & 0xff;
                    if (flg == 1) {
                        // With flag 1, command 5 stores strIdx in animTable[5] and enables effect
                        // 7; any other flag value idles slot 5.
                        dispatchCommand(5, strIdx, -1, -1);
                    } else {
                        resetSlot(5);
                    }
                    break;
                case 164:
                    int enable = scriptData[offset++] & 0xff;
                    short choice = readShort(scriptData, offset); offset += 2;
                    if (enable == 0) {
                        choiceIndex2 = -1;
                    } else {
                        if (choice == -1) {
                            choiceIndex2 = bonusC;
                        } else {
                            choiceIndex2 = choice;
                        }
                    }
                    break;
                case 165:
                    int cue = scriptData[offset++] & 0xff;
                    // The middle byte is ignored, and looping is enabled only when the third byte
                    // is exactly 1.
                    offset++;
                    int loop = scriptData[offset++] & 0xff;
                    playCue(cue, loop == 1);
                    break;
                case 166:
                    stopChannel(0);
                    break;
                case 167:
                    int mus = scriptData[offset++] & 0xff;
                    playMusic(mus);
                    break;
                case 168:
                    int hud = scriptData[offset++] & 0xff;
                    hudRight = hud;
                    break;
                case 169:
                    short inps = readShort(scriptData, offset); offset += 2;
                    vibrate(inps);
                    break;
                case 200:
                    int n = scriptData[offset++] & 0xff;
                    setMoveFlag(n);
                    break;
                case 201:
                    int pss = scriptData[offset++] & 0xff;
                    clearMoveFlag(pss);
                    break;
                default:
                    break;
                }
            }
        }
        if (mode == 0) {
            // Only mode 0 stores the advanced offset, so a mode 1 pass leaves the script on the
            // same step.
            scriptJumps[index] = (short) offset;
            noteTable[index]--;
        }
    }


    /**
     * Gives the number of argument bytes each opcode carries, matching what the mode 0 readers
     * consume; any opcode not listed returns 0, meaning it is treated as having no arguments.
     */
    private static int opcodeArgLength(int opcode) {
        switch (opcode) {
        case 11: return 4;
        case 12: return 4;
        case 13: return 5;
        case 21: return 4;
        case 22: return 1;
        case 23: return 4;
        case 24: return 4;
        case 31: return 4;
        case 32: return 2;
        case 34: return 4;
        case 35: return 5;
        case 36: return 8;
        case 37: return 2;
        case 38: return 4;
        case 39: return 6;
        case 41: return 4;
        case 42: return 1;
        case 43: return 4;
        case 44: return 4;
        case 101: return 3;
        case 102: return 4;
        case 103: return 4;
        case 104: return 4;
        case 151: return 3;
        case 152: return 7;
        case 153: return 3;
        case 154: return 3;
        case 155: return 6;
        case 156: return 2;
        case 157: return 6;
        case 158: return 12;
        case 159: return 10;
        case 160: return 2;
        case 161: return 6;
        case 162: return 0;
        case 163: return 3;
        case 164: return 3;
        case 165: return 3;
        case 166: return 0;
        case 167: return 1;
        case 168: return 1;
        case 169: return 2;
        case 200: return 1;
        case 201: return 1;
        default: return 0;
        }
    }

    /**
     * After this call both counters are 0, so drainQueue reports done at once until bgOffsetX is
     * raised.
     */
    private static void resetQueue() {
        for (int i = 0; i < 10; i++) {
            queueBuffer[i] = -1;
        }
        blinkPhase = 0;
        bgOffsetX = 0;
        bgOffsetY2 = 0;
    }

    /**
     * Returns true once the started count reaches the target; otherwise each call starts one
     * randomly picked queued script in mode 0 and returns false. With bgOffsetX at 3, three calls
     * return false and the fourth returns true; a negative target never passes the done test.
     */
    private static boolean drainQueue() {
        if (bgOffsetY2 >= bgOffsetX && bgOffsetX >= 0) {
            return true;
        }
        int slot = randomInRange(0, blinkPhase);
        int script = queueBuffer[slot];
        startScript(script, 0);
        bgOffsetY2++;
        return false;
    }


    /**
     * Must run before dispatchCommand, resetSlot, isSlotActive or updateSlots, because they all
     * index these six-entry arrays; every slot starts idle.
     */
    private static void initSlotArrays() {
        levelData2 = new int[6];
        enemyCount = new int[6];
        slotTimers = new int[6];
        slotDurations = new int[6];
        animTable = new int[6];
        for (int i = 0; i < 6; i++) {
            levelData2[i] = -1;
            enemyCount[i] = -1;
            slotTimers[i] = 0;
            slotDurations[i] = 0;
            animTable[i] = -1;
        }
        trackBusy = false;
    }

    /**
     * cmd selects the slot and arg3 is its duration: mode 0 passes 0, which makes slot 2 finish on
     * its first update, and opcode 163 passes -1.
     */
    private static void dispatchCommand(int cmd, int arg1, int arg2, int arg3) {
        switch (cmd) {
        case 0:
            startFill(arg1, arg2, arg3);
            break;
        case 1:
            startSlot1(arg1, arg3);
            break;
        case 2:
            // Maps 2 and 4 to 0 and maps 3 and 5 to 1, so arg1 = 5 stores 1 and arg1 = 2 stores 0;
            // other values pass through unchanged.
            int arg1c = (arg1 == 2 || arg1 == 4) ? 0 : arg1;
            int arg1f = (arg1c == 3 || arg1c == 5) ? 1 : arg1c;
            levelData2[2] = 2;
            enemyCount[2] = arg1f;
            slotDurations[2] = arg3;
            slotTimers[2] = arg3;
            break;
        case 3:
            startSlot3(arg1, arg2, arg3);
            break;
        case 5:
            // Slot 5 uses only arg1 and ignores both the colour and the duration.
            int arg1e = arg1;
            levelData2[5] = 5;
            animTable[5] = arg1e;
            enableEffect(7, false);
            break;
        default:
            break;
        }
    }

    private static void resetAllSlots() {
        for (int i = 0; i < 6; i++) {
            resetSlot(i);
        }
    }

    /**
     * For slot 4 only blockState is reset, and levelData2[4] keeps its value.
     */
    private static void resetSlot(int id) {
        switch (id) {
        case 0:
            levelData2[0] = -1;
            enemyCount[0] = -1;
            fxStep = 0;
            fillColor = 0;
            slotDurations[0] = 0;
            slotTimers[0] = 0;
            break;
        case 1:
            clearSlot1();
            break;
        case 2:
            clearSlot2();
            break;
        case 3:
            clearSlot3();
            break;
        case 4:
            blockState = 0;
            break;
        case 5:
            levelData2[5] = -1;
            animTable[5] = 0;
            break;
        default:
            break;
        }
    }

    /**
     * A slot armed with a duration of 0 or a negative duration never counts as active.
     */
    private static boolean isSlotActive(int id) {
        return slotTimers[id] > 0;
    }

    /**
     * Visits all six slots in id order and treats each according to its levelData2 value;
     * trackBusy is cleared first and set again only by slots 0 and 5.
     */
    private static void updateSlots() {
        trackBusy = false;
        for (int slot = 0; slot < 6; slot++) {
            int id = slot;
            boolean done = false;
            switch (levelData2[id]) {
            case 0:
                trackBusy = true;
                done = updateFill();
                break;
            case 1:
                // A mode of -1 finishes the slot immediately and leaves its timer as it was.
                if (enemyCount[1] == -1) {
                    done = true;
                } else {
                    slotTimers[1] -= frameDelta;
                    if (slotTimers[1] <= 0) {
                        done = true;
                        slotTimers[1] = 0;
                        // When the timer runs out, the camera is centred with centerCameraAt(64),
                        // but only if hasActiveSlot() and testFlag(64) are both true.
                        if (hasActiveSlot() && testFlag(64)) {
                            centerCameraAt(64);
                        }
                    }
                }
                // Only modes 1 and 3 clear the slot; with any other mode it stays at state 1 with
                // a timer of 0 and is visited again on every update.
                if (done && (enemyCount[id] == 1 || enemyCount[id] == 3)) {
                    clearSlot1();
                    break;
                }
                break;
            case 2:
                if (enemyCount[2] == -1) {
                    done = true;
                } else {
                    slotTimers[2] -= frameDelta;
                    if (slotTimers[2] <= 0) {
                        done = true;
                        slotTimers[2] = 0;
                        if (hasActiveSlot() && testFlag(64)) {
                            centerCameraAt(64);
                        }
                    }
                }
                // Slot 2 clears only in mode 1, which is also what dispatchCommand produces for
                // inputs 1, 3 and 5.
                if (done && enemyCount[id] == 1) {
                    clearSlot2();
                    break;
                }
                break;
            case 3:
                slotTimers[3] -= frameDelta;
                if (slotTimers[3] <= 0) {
                    slotTimers[3] = 0;
                    done = true;
                } else {
                    // every 30 ticks pick a new random offset within the configured range
                    enemyCount[3] -= frameDelta;
                    if (enemyCount[3] <= 0) {
                        enemyCount[3] = 30;
                        int dx = randomInRange(0, (bgCount << 1) + 1) - bgCount;
                        anchorX3 = dx << 8;
                        int dy = randomInRange(0, (currentBlock << 1) + 1) - currentBlock;
                        anchorY3 = dy << 8;
                    }
                }
                if (done) {
                    clearSlot3();
                    break;
                }
                break;
            case 4:
                switch (blockState) {
                // State 3, set by opcode 162, is reset to 0 here, while the slot itself stays at
                // state 4.
                case 3:
                    blockState = 0;
                    break;
                default:
                    break;
                }
                break;
            case 5:
                // Slot 5 has no timer; it only keeps updateEffects running.
                trackBusy = true;
                break;
            default:
                break;
            }
        }
        // updateEffects runs at most once per call, however many slots set trackBusy.
        if (trackBusy) {
            updateEffects(frameDelta);
        }
    }


}
