/*
 * Runs the results screen shown after a level as a timed state machine, plus a four-level summary
 * after the last level. All of its state is kept in static fields. A caller passes runPhase an
 * action code: 0 to start, 1 to update, 2 to paint, 3 to store the best score, 4 to clear the
 * touch point. Update counts phaseTimer down by frameDelta, moves through phase, and sets
 * resultValue to a figure that counts up. Paint picks what to draw from phase, phaseTimer and
 * resultValue. Paint also writes lastCount and previousCount, which the next update compares to
 * play a tick sound, so the two steps depend on each other. The screen is left through startSlot1,
 * tickPhase and resetTarget.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field shown is static, so the results sequence keeps its progress between calls to
 * runPhase without relying on any instance state.
 */
public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {
    private static int lastKey;
    private static int cursorX;
    /**
     * Receives the whole-screen touch area that paint registers while the blinking prompt is
     * shown.
     */
    public static MoveQueue renderer;
    private static boolean paused;
    private static int[][] tileMap;
    private static int boardWidth;
    private static int choiceIndex;
    private static int animTick2;
    /**
     * Chooses the multiplier label (0 gives "1", 1 gives one and a half with a language-dependent
     * separator, 2 gives "2"), the string shown after the score header (index 139 plus this value)
     * and the middle index of the best-score table.
     */
    static int frameCounter;
    static boolean hasBonus;
    private static boolean needsRedraw3;
    private static boolean dirty2;
    private static boolean confirmed2;
    private static int[] rayEnd;
    private static int bonusMode;
    private static Sprite[] effectItems;
    private static Sprite[] enemies;
    private static Sprite[] itemSprites;
    private static Sprite[] buildings;
    private static Sprite[] bullets;
    private static int[][] updateData;
    private static short[][] levelData;
    /**
     * Time left in the current phase, in frameDelta units. Update counts it down; paint also reads
     * it to choose between a live count and a final figure.
     */
    private static int phaseTimer;
    /**
     * Start value of phaseTimer for the three row count-ups (phases 7, 9 and 11). Keeping it lets
     * update recover the elapsed time as phaseLength minus phaseTimer.
     */
    private static int phaseLength;
    /**
     * Step of the sequence: 0 to 16 cover a single level, 17 to 19 the black exit, and 20 to 29
     * the four-level summary. Only action 0 sets it back to 0.
     */
    private static int phase;
    private static String titleText;
    private static String hintText2;
    /**
     * Line-break buffer for hintText2, built once at init with font 0 and width 306. Paint passes
     * it to drawWrappedString on every frame.
     */
    private static short[] menuAnimZ;
    /**
     * Figure currently being counted up. The value left at the end of one phase is what later
     * phases display: the bonus line in phases 15 and 16, and the summary footer in 28 and 29.
     */
    private static int resultValue;
    /**
     * Step count of the row being counted, capped at 10. Paint writes it and update compares it
     * with previousCount; any change plays one tick.
     */
    private static int lastCount;
    private static int previousCount;
    /**
     * When set, update multiplies frameDelta by 10. Action 0 clears it, and so do the confirm in
     * phase 15 and the end of phase 27.
     */
    private static boolean fastForward;
    /**
     * Fixed at init from animTick2 == 3. When the player confirms in phase 15, it chooses the
     * summary (phase 20) over the direct exit (phase 16).
     */
    private static boolean isLastLevel;
    /**
     * Indexed by level (animTick2), then by row 0 to 2. Each entry is the final figure a row
     * counts up to, and it also sets how long that count lasts.
     */
    private static int[][] levelTargets;
    /**
     * Best-score table indexed [choiceIndex][frameCounter][animTick2]. Only action 3 changes it,
     * and only upward.
     */
    private static int[][][] animFrames;
    private static short[][][] animDelay;
    private static int difficulty3;
    public static Renderer[] sprites;
    public static boolean needsRedraw;
    public static Graphics graphics = null;
    static int screenWidth = 640;
    static int screenHeight = 360;
    /**
     * Time to subtract from phaseTimer on each update, before the fast-forward factor is applied.
     */
    static int frameDelta;
    private static Hashtable textCache;
    private static String lastText;

    // Results screen: 0 initialises, 1 updates, 2 paints, 3 stores the best score, 4 clears the touch point.
    private static void runPhase(int action) {
        if (action == 0) {
            // Phase 0 has no paint case, so it shows 750 of plain black before the bar slides in
            // during phase 1.
            phase = 0;
            phaseTimer = 750;
            titleText = getString(1406);
            hintText2 = getString(1407);
            // Paint draws hintText2 with font 0 too, so the line breaks are measured with the same
            // font they are drawn in.
            sprites[84].setFont(0);
            short[] lineBreaks = sprites[84].wrapText(hintText2, 306, false);
            // Buffer size is one plus three times lineBreaks[0]; for example, 7 entries when
            // lineBreaks[0] is 2.
            menuAnimZ = new short[1 + (lineBreaks[0] * 3)];
            tryDraw(lineBreaks, 0, menuAnimZ, 0, menuAnimZ.length);
            // These are reset because update compares lastCount with previousCount. Values left
            // over from an earlier level could otherwise play a tick on the first frame.
            resultValue = 0;
            lastCount = 0;
            previousCount = 0;
            fastForward = false;
            isLastLevel = animTick2 == 3;
            playCue(10, false);
        }
        if (action == 1) {
            // Read once per update and used both for fast-forward and for the confirm steps in
            // phases 3, 15 and 28.
            int key = findNegativeKeySlot();
            // The two ranges together cover phases 4 to 27. In phase 15, the same press that
            // confirms also sets the flag here, and case 15 clears it again before leaving.
            if ((key == 5 || key == 11) && (((phase >= 4 && phase < 20) || (phase >= 20 && phase < 28)))) {
                fastForward = true;
            }
            // Example: with frameDelta 40, dt is 400 when fast-forwarding. A 750 phase then ends
            // on the second update instead of the nineteenth.
            int dt = frameDelta * (fastForward ? 10 : 1);
            switch (phase) {
                case 0:
                    phaseTimer -= dt;
                    if (phaseTimer <= 0) {
                        phaseTimer = 750;
                        phase = 1;
                        break;
                    }
                    break;
                case 1:
                    phaseTimer -= dt;
                    if (phaseTimer <= 0) {
                        phaseTimer = 750;
                        phase = 2;
                        break;
                    }
                    break;
                case 2:
                    phaseTimer -= dt;
                    if (phaseTimer <= 0) {
                        phaseTimer = 1500;
                        phase = 3;
                        break;
                    }
                    break;
                case 3:
                    // Phase 3 never counts its timer down. It waits for key 5 or 11 while paint
                    // blinks the prompt and registers the touch area.
                    if (key == 5 || key == 11) {
                        phaseTimer = 1000;
                        phase = 4;
                        break;
                    }
                    break;
                case 4:
                    // Phase 4 starts at 1000. Paint shows the level header only once phaseTimer is
                    // below 500, so the header appears halfway through.
                    phaseTimer -= dt;
                    if (phaseTimer <= 0) {
                        phaseTimer = 500;
                        phase = 5;
                        break;
                    }
                    break;
                case 5:
                    phaseTimer -= dt;
                    if (phaseTimer <= 0) {
                        phaseTimer = 500;
                        phase = 6;
                        break;
                    }
                    break;
                case 6:
                    phaseTimer -= dt;
                    if (phaseTimer <= 0) {
                        // The count-up for row 0 lasts 800 plus 200 for each unit returned by
                        // fixedBlend(target, 1000, 10). For example, a result of 3 starts the
                        // phase at 1400, and phaseLength records that value.
                        phaseTimer = (fixedBlend(levelTargets[animTick2][0], 1000, 10) * 200) + 800;
                        phaseLength = phaseTimer;
                        phase = 7;
                        resultValue = 0;
                        // During fast-forward the per-step ticks of phase 7 are skipped, so a
                        // single tick is played here instead.
                        if (fastForward) {
                            playMusic(19);
                        }
                        break;
                    }
                    break;
                case 7:
                    phaseTimer -= dt;
                    // Both values are offset by 800, so totalElapsed - elapsed equals phaseLength
                    // - phaseTimer, the time spent so far. With phaseLength 1400 and phaseTimer
                    // 1000, fixedBlend gets 400 out of 600.
                    int elapsed = phaseTimer - 800;
                    int totalElapsed = phaseLength - 800;
                    if (phaseTimer > 0) {
                        // Paint shows this live value only while phaseTimer is above 800. In the
                        // last 800 the row shows the full target, so that stretch acts as a hold.
                        resultValue = fixedBlend(totalElapsed - elapsed, totalElapsed, levelTargets[animTick2][0]);
                        // previousCount and lastCount come from the last painted frame, so one
                        // tick plays each time the drawn step count changes.
                        if (!fastForward && previousCount != lastCount) {
                            playMusic(19);
                            break;
                        }
                    } else if (phaseTimer <= 0) {
                        phaseTimer = 500;
                        phase = 8;
                        break;
                    }
                    break;
                case 8:
                    phaseTimer -= dt;
                    if (phaseTimer <= 0) {
                        // Phases 8 to 11 repeat the pattern of phases 6 and 7 for rows 1 and 2,
                        // using levelTargets columns 1 and 2.
                        phaseTimer = (fixedBlend(levelTargets[animTick2][1], 1000, 10) * 200) + 800;
                        phaseLength = phaseTimer;
                        phase = 9;
                        resultValue = 0;
                        if (fastForward) {
                            playMusic(19);
                        }
                        break;
                    }
                    break;
                case 9:
                    phaseTimer -= dt;
                    int elapsed2 = phaseTimer - 800;
                    int totalElapsed2 = phaseLength - 800;
                    if (phaseTimer > 0) {
                        resultValue = fixedBlend(totalElapsed2 - elapsed2, totalElapsed2, levelTargets[animTick2][1]);
                        if (!fastForward && previousCount != lastCount) {
                            playMusic(19);
                            break;
                        }
                    } else if (phaseTimer <= 0) {
                        phaseTimer = 500;
                        phase = 10;
                        break;
                    }
                    break;
                case 10:
                    phaseTimer -= dt;
                    if (phaseTimer <= 0) {
                        phaseTimer = (fixedBlend(levelTargets[animTick2][2], 1000, 10) * 200) + 800;
                        phaseLength = phaseTimer;
                        phase = 11;
                        resultValue = 0;
                        if (fastForward) {
                            playMusic(19);
                        }
                        break;
                    }
                    break;
                case 11:
                    phaseTimer -= dt;
                    int elapsed3 = phaseTimer - 800;
                    int totalElapsed3 = phaseLength - 800;
                    if (phaseTimer > 0) {
                        resultValue = fixedBlend(totalElapsed3 - elapsed3, totalElapsed3, levelTargets[animTick2][2]);
                        if (!fastForward && previousCount != lastCount) {
                            playMusic(19);
                            break;
                        }
                    } else if (phaseTimer <= 0) {
                        // After the third row, a 2000 count of the level total begins. Sound 19
                        // starts on channel 1, and phase 12 stops it once the count reaches the
                        // final figure.
                        phaseTimer = 2000;
                        phase = 12;
                        queueAudio(1, 19, true);
                        break;
                    }
                    break;
                case 12:
                    phaseTimer -= dt;
                    // elapsed4 equals 2000 - phaseTimer. Starting from 2000, it rises from 0 to
                    // 1250 as phaseTimer falls to 750. For the last 750 the exact total is held
                    // and channel 1 is stopped on each update.
                    int elapsed4 = 1250 - (phaseTimer - 750);
                    if (phaseTimer > 750) {
                        // Paint shows this false variant beside the total header. The true
                        // variant, counted in phase 14, appears on the bonus line followed by
                        // string 1415.
                        resultValue = fixedBlend(elapsed4, 1250, getTotalScore(animTick2, false));
                    } else {
                        resultValue = getTotalScore(animTick2, false);
                        stopChannel(1);
                    }
                    if (phaseTimer <= 0) {
                        phaseTimer = 750;
                        phase = 13;
                        break;
                    }
                    break;
                case 13:
                    phaseTimer -= dt;
                    if (phaseTimer <= 0) {
                        phaseTimer = 2000;
                        phase = 14;
                        queueAudio(1, 19, true);
                        break;
                    }
                    break;
                case 14:
                    phaseTimer -= dt;
                    int elapsed5 = 1250 - (phaseTimer - 750);
                    if (phaseTimer > 750) {
                        resultValue = fixedBlend(elapsed5, 1250, getTotalScore(animTick2, true));
                    } else {
                        resultValue = getTotalScore(animTick2, true);
                        stopChannel(1);
                    }
                    if (phaseTimer <= 0) {
                        // Phase 15 keeps the table on screen for 1750 before it accepts a confirm.
                        phaseTimer = 1750;
                        phase = 15;
                        break;
                    }
                    break;
                case 15:
                    // Until the timer runs out, paint neither blinks the prompt nor registers the
                    // touch area, and a key press here only sets fastForward.
                    if (phaseTimer <= 0) {
                        if (key == 5 || key == 11) {
                            phaseTimer = 750;
                            fastForward = false;
                            if (isLastLevel) {
                                phase = 20;
                                break;
                            } else {
                                phase = 16;
                                // startSlot1 is given the same 750 that phase 16 counts down.
                                // Phase 16 calls tickPhase on every update and calls resetTarget
                                // once that time has passed.
                                startSlot1(2, phaseTimer);
                                break;
                            }
                        }
                    } else {
                        phaseTimer -= dt;
                        break;
                    }
                    break;
                case 16:
                    phaseTimer -= dt;
                    tickPhase();
                    if (phaseTimer <= 0) {
                        // phase is not changed here, so resetTarget is called again on every later
                        // update in which phaseTimer stays at or below 0.
                        resetTarget();
                        break;
                    }
                    break;
                case 17:
                    phaseTimer -= dt;
                    if (phaseTimer <= 0) {
                        // Phase 17 is reached only from phase 29 when bonusMode is not 1. It and
                        // phase 18 show messages 94 and 93 half a second apart over a black
                        // screen.
                        showMessage(94, true);
                        setTargetImmediate(19);
                        phaseTimer = 500;
                        phase = 18;
                        break;
                    }
                    break;
                case 18:
                    phaseTimer -= dt;
                    if (phaseTimer <= 0) {
                        showMessage(93, true);
                        setTargetImmediate(19);
                        // phaseTimer is not reset for phase 19, which calls resetTarget on every
                        // update.
                        phase = 19;
                        break;
                    }
                    break;
                case 19:
                    resetTarget();
                    break;
                case 20:
                    phaseTimer -= dt;
                    if (phaseTimer <= 0) {
                        // Summary lead-in: phase 20 is blank for 750, phase 21 shows the summary
                        // title for 1750, and phase 22 adds the score header for another 1750.
                        phaseTimer = 1750;
                        phase = 21;
                        break;
                    }
                    break;
                case 21:
                    phaseTimer -= dt;
                    if (phaseTimer <= 0) {
                        phaseTimer = 1750;
                        phase = 22;
                        break;
                    }
                    break;
                case 22:
                    phaseTimer -= dt;
                    if (phaseTimer <= 0) {
                        phaseTimer = 1250;
                        phase = 23;
                        queueAudio(1, 19, true);
                        break;
                    }
                    break;
                case 23:
                    phaseTimer -= dt;
                    // elapsed6 equals 2750 - phaseTimer. It equals 2000, so the full total is
                    // reached, when phaseTimer falls to 750, and the last 750 holds that total.
                    int elapsed6 = 2000 - (phaseTimer - 750);
                    if (phaseTimer > 750) {
                        // Phases 23 to 26 count levels 0 to 3 in order, always with the true
                        // variant of getTotalScore. Each one starts channel 1 again for the next
                        // level.
                        resultValue = fixedBlend(elapsed6, 2000, getTotalScore(0, true));
                    } else {
                        resultValue = getTotalScore(0, true);
                        stopChannel(1);
                    }
                    if (phaseTimer <= 0) {
                        phase = 24;
                        phaseTimer = 2000;
                        queueAudio(1, 19, true);
                        break;
                    }
                    break;
                case 24:
                    phaseTimer -= dt;
                    // The same formula applies here as in phase 23. With a 2000 start, the first
                    // argument runs from 750 to 2000 before the hold.
                    int elapsed7 = 2000 - (phaseTimer - 750);
                    if (phaseTimer > 750) {
                        resultValue = fixedBlend(elapsed7, 2000, getTotalScore(1, true));
                    } else {
                        resultValue = getTotalScore(1, true);
                        stopChannel(1);
                    }
                    if (phaseTimer <= 0) {
                        phase = 25;
                        phaseTimer = 2000;
                        queueAudio(1, 19, true);
                        break;
                    }
                    break;
                case 25:
                    phaseTimer -= dt;
                    int elapsed8 = 2000 - (phaseTimer - 750);
                    if (phaseTimer > 750) {
                        resultValue = fixedBlend(elapsed8, 2000, getTotalScore(2, true));
                    } else {
                        resultValue = getTotalScore(2, true);
                        stopChannel(1);
                    }
                    if (phaseTimer <= 0) {
                        phase = 26;
                        phaseTimer = 2000;
                        queueAudio(1, 19, true);
                        break;
                    }
                    break;
                case 26:
                    phaseTimer -= dt;
                    int elapsed9 = 2000 - (phaseTimer - 750);
                    if (phaseTimer > 750) {
                        resultValue = fixedBlend(elapsed9, 2000, getTotalScore(3, true));
                    } else {
                        resultValue = getTotalScore(3, true);
                        stopChannel(1);
                    }
                    if (phaseTimer <= 0) {
                        // The bonus total gets a longer count of 3250. elapsed10 equals 4000 -
                        // phaseTimer and reaches 3250 when phaseTimer is 750.
                        phaseTimer = 3250;
                        phase = 27;
                        break;
                    }
                    break;
                case 27:
                    phaseTimer -= dt;
                    int elapsed10 = 3250 - (phaseTimer - 750);
                    if (phaseTimer > 750) {
                        resultValue = fixedBlend(elapsed10, 3250, getTotalBonus(true));
                    } else {
                        resultValue = getTotalBonus(true);
                        stopChannel(1);
                    }
                    if (phaseTimer <= 0) {
                        // Phase 28 lies outside the fast-forward ranges, so clearing the flag here
                        // lets its 750 lead-in run at normal speed.
                        fastForward = false;
                        phaseTimer = 750;
                        phase = 28;
                        break;
                    }
                    break;
                case 28:
                    if (phaseTimer <= 0) {
                        if (key == 5 || key == 11) {
                            // Confirming the summary starts a 1750 transition. Phase 29 then
                            // either calls resetTarget directly (bonusMode 1) or passes through
                            // the black message phases 17 to 19.
                            phaseTimer = 1750;
                            phase = 29;
                            startSlot1(2, phaseTimer);
                            break;
                        }
                    } else {
                        phaseTimer -= dt;
                        break;
                    }
                    break;
                case 29:
                    phaseTimer -= dt;
                    tickPhase();
                    if (phaseTimer <= 0) {
                        if (bonusMode == 1) {
                            resetTarget();
                            break;
                        } else {
                            phaseTimer = 500;
                            phase = 17;
                            break;
                        }
                    }
                    break;
            }
            needsRedraw = true;
        }
        if (action == 2) {
            // Each flag enables one screen element. Each phase case lists the full set to show, so
            // the table builds up row by row as phase rises.
            boolean bar = false;
            boolean title = false;
            boolean levelHdr = false;
            boolean scoreHdr = false;
            boolean row1Hdr = false;
            boolean row1 = false;
            boolean row2Hdr = false;
            boolean row2 = false;
            boolean row3Hdr = false;
            boolean row3 = false;
            boolean totalHdr = false;
            boolean totalVal = false;
            boolean mult = false;
            boolean bonusHdr = false;
            boolean flash = false;
            boolean levels = false;
            boolean levels2 = false;
            boolean sysFooter = false;
            boolean blackout = false;
            // Phases 2 and 3 draw the bar at this default of 160. Only phase 1 moves it, using
            // lerpInt between -60 and 160 driven by phaseTimer out of 750.
            int barY = 160;
            switch (phase) {
                case 1:
                    barY = lerpInt(-60, 160, phaseTimer, 750);
                    bar = true;
                    break;
                case 2:
                    bar = true;
                    title = true;
                    break;
                case 3:
                    bar = true;
                    title = true;
                    flash = true;
                    break;
                case 4:
                    if (phaseTimer < 500) {
                        levelHdr = true;
                    }
                    break;
                case 5:
                    levelHdr = true;
                    scoreHdr = true;
                    break;
                case 6:
                    levelHdr = true;
                    scoreHdr = true;
                    row1Hdr = true;
                    break;
                case 7:
                    levelHdr = true;
                    scoreHdr = true;
                    row1Hdr = true;
                    row1 = true;
                    break;
                case 8:
                    levelHdr = true;
                    scoreHdr = true;
                    row1Hdr = true;
                    row1 = true;
                    row2Hdr = true;
                    break;
                case 9:
                    levelHdr = true;
                    scoreHdr = true;
                    row1Hdr = true;
                    row1 = true;
                    row2Hdr = true;
                    row2 = true;
                    break;
                case 10:
                    levelHdr = true;
                    scoreHdr = true;
                    row1Hdr = true;
                    row1 = true;
                    row2Hdr = true;
                    row2 = true;
                    row3Hdr = true;
                    break;
                case 11:
                    levelHdr = true;
                    scoreHdr = true;
                    row1Hdr = true;
                    row1 = true;
                    row2Hdr = true;
                    row2 = true;
                    row3Hdr = true;
                    row3 = true;
                    break;
                case 12:
                    levelHdr = true;
                    scoreHdr = true;
                    row1Hdr = true;
                    row1 = true;
                    row2Hdr = true;
                    row2 = true;
                    row3Hdr = true;
                    row3 = true;
                    totalHdr = true;
                    totalVal = true;
                    break;
                case 13:
                    levelHdr = true;
                    scoreHdr = true;
                    row1Hdr = true;
                    row1 = true;
                    row2Hdr = true;
                    row2 = true;
                    row3Hdr = true;
                    row3 = true;
                    totalHdr = true;
                    totalVal = true;
                    mult = true;
                    break;
                case 14:
                    levelHdr = true;
                    scoreHdr = true;
                    row1Hdr = true;
                    row1 = true;
                    row2Hdr = true;
                    row2 = true;
                    row3Hdr = true;
                    row3 = true;
                    totalHdr = true;
                    totalVal = true;
                    mult = true;
                    bonusHdr = true;
                    break;
                case 15:
                    levelHdr = true;
                    scoreHdr = true;
                    row1Hdr = true;
                    row1 = true;
                    row2Hdr = true;
                    row2 = true;
                    row3Hdr = true;
                    row3 = true;
                    totalHdr = true;
                    totalVal = true;
                    mult = true;
                    bonusHdr = true;
                    // The confirm prompt and touch area appear only after phase 15 has counted its
                    // 1750 down, the same point at which update starts accepting the key.
                    if (phaseTimer <= 0) {
                        flash = true;
                    }
                    break;
                case 16:
                    levelHdr = true;
                    scoreHdr = true;
                    row1Hdr = true;
                    row1 = true;
                    row2Hdr = true;
                    row2 = true;
                    row3Hdr = true;
                    row3 = true;
                    totalHdr = true;
                    totalVal = true;
                    mult = true;
                    bonusHdr = true;
                    break;
                case 17:
                case 18:
                case 19:
                    // Phases 17 to 19 set no other flag. The blackout fill drawn last leaves the
                    // screen fully black while the messages are shown.
                    blackout = true;
                    break;
                case 21:
                    levels = true;
                    break;
                case 22:
                    levels = true;
                    scoreHdr = true;
                    break;
                case 23:
                case 24:
                case 25:
                case 26:
                    levels = true;
                    scoreHdr = true;
                    levels2 = true;
                    break;
                case 27:
                    levels = true;
                    scoreHdr = true;
                    levels2 = true;
                    sysFooter = true;
                    break;
                case 28:
                    levels = true;
                    scoreHdr = true;
                    levels2 = true;
                    sysFooter = true;
                    flash = true;
                    break;
                case 29:
                    levels = true;
                    scoreHdr = true;
                    levels2 = true;
                    sysFooter = true;
                    flash = true;
                    break;
                default:
                    break;
            }
            // The screen is cleared on every paint, and everything below is redrawn from the
            // flags, so no state carries over between frames.
            graphics.setColor(0);
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            if (bar) {
                sprites[14].setAnimation(0);
                sprites[14].setFrame(0);
                sprites[14].drawFrame(graphics, 0, barY, 288, 1, 0, 0);
            }
            if (title) {
                sprites[84].setFont(0);
                sprites[84].drawString(graphics, titleText, 329, 90, 20);
                sprites[84].setFont(0);
                sprites[84].drawWrappedString(graphics, hintText2, menuAnimZ, 329, 118, 0, 999, 20, -1);
            }
            if (levelHdr) {
                String format = getString(1414);
                // Levels are shown counting from 1, so animTick2 0 is drawn as "1".
                String levelNum = "" + (animTick2 + 1);
                String levelText = formatMessage(format, new String[]{levelNum});
                sprites[84].setFont(3);
                sprites[84].drawString(graphics, levelText, 320, 16, 17);
            }
            if (scoreHdr) {
                sprites[84].setFont(0);
                sprites[84].drawString(graphics, getString(1408) + " " + getString(139 + frameCounter), 320, 38, 17);
            }
            if (row1Hdr) {
                sprites[84].setFont(0);
                sprites[84].drawString(graphics, getString(1409), 40, 98, 6);
            }
            if (row1) {
                int n0 = 0;
                int n1 = 0;
                int n2 = 0;
                // This branch also writes previousCount and lastCount, which the next update
                // compares. The count is capped at 10: a fixedBlend result of 12 is drawn as 10
                // steps.
                if (phase == 7 && phaseTimer > 800) {
                    previousCount = lastCount;
                    lastCount = 10 < fixedBlend(resultValue, 1000, 10) ? 10 : fixedBlend(resultValue, 1000, 10);
                    n0 = 93;
                    n1 = 124;
                    n2 = lastCount;
                } else {
                    n0 = 93;
                    n1 = 124;
                    n2 = 10 < fixedBlend(levelTargets[animTick2][0], 1000, 10) ? 10 : fixedBlend(levelTargets[animTick2][0], 1000, 10);
                }
                // All three rows pass 93 and values 67 apart (124, 191, 258), together with their
                // step count. Outside the live stretch, the count is the capped target.
                drawPageRows(n0, n1, n2);
            }
            if (row2Hdr) {
                sprites[84].setFont(0);
                sprites[84].drawString(graphics, getString(1410), 40, 165, 6);
            }
            if (row2) {
                int n3 = 0;
                int n4 = 0;
                int n5 = 0;
                if (phase == 9 && phaseTimer > 800) {
                    previousCount = lastCount;
                    lastCount = 10 < fixedBlend(resultValue, 1000, 10) ? 10 : fixedBlend(resultValue, 1000, 10);
                    n3 = 93;
                    n4 = 191;
                    n5 = lastCount;
                } else {
                    n3 = 93;
                    n4 = 191;
                    n5 = 10 < fixedBlend(levelTargets[animTick2][1], 1000, 10) ? 10 : fixedBlend(levelTargets[animTick2][1], 1000, 10);
                }
                drawPageRows(n3, n4, n5);
            }
            if (row3Hdr) {
                sprites[84].setFont(0);
                sprites[84].drawString(graphics, getString(1411), 40, 232, 6);
            }
            if (row3) {
                int n6 = 0;
                int n7 = 0;
                int n8 = 0;
                if (phase == 11 && phaseTimer > 800) {
                    previousCount = lastCount;
                    lastCount = 10 < fixedBlend(resultValue, 1000, 10) ? 10 : fixedBlend(resultValue, 1000, 10);
                    n6 = 93;
                    n7 = 258;
                    n8 = lastCount;
                } else {
                    n6 = 93;
                    n7 = 258;
                    n8 = 10 < fixedBlend(levelTargets[animTick2][2], 1000, 10) ? 10 : fixedBlend(levelTargets[animTick2][2], 1000, 10);
                }
                drawPageRows(n6, n7, n8);
            }
            if (totalHdr) {
                sprites[84].setFont(3);
                sprites[84].drawString(graphics, getString(1412), 40, 293, 20);
            }
            if (totalVal) {
                // The total is counted live only during phase 12. Later phases recompute the final
                // figure from getTotalScore instead of relying on resultValue.
                if (phase == 12) {
                    sprites[84].setFont(3);
                    sprites[84].drawString(graphics, "" + formatNumber(resultValue, difficulty3), 440, 293, 20);
                } else {
                    sprites[84].setFont(3);
                    sprites[84].drawString(graphics, "" + formatNumber(getTotalScore(animTick2, false), difficulty3), 440, 293, 20);
                }
            }
            if (mult) {
                sprites[84].setFont(3);
                String multiplier;
                switch (frameCounter) {
                    case 0:
                        multiplier = "1";
                        break;
                    case 1:
                        {
                            // decimal separator depends on the language index
                            String separator;
                            switch (difficulty3) {
                                case 0:
                                case 7:
                                case 8:
                                case 9:
                                    separator = ".";
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                    separator = ",";
                                    break;
                                default:
                                    separator = "";
                                    break;
                            }
                            multiplier = "1" + separator + "5";
                            break;
                        }
                    case 2:
                        multiplier = "2";
                        break;
                    default:
                        multiplier = "";
                        break;
                }
                sprites[84].drawString(graphics, "x " + multiplier, 546, 293, 20);
            }
            if (bonusHdr) {
                // highlight is switched on only for the header, so the bonus value beside it is
                // drawn without it.
                sprites[84].highlight = true;
                sprites[84].setFont(3);
                sprites[84].drawString(graphics, getString(1413), 40, 315, 20);
                sprites[84].highlight = false;
                sprites[84].setFont(3);
                // resultValue is the counting bonus in phase 14 and the final figure left by that
                // phase in 15 and 16.
                sprites[84].drawString(graphics, "" + formatNumber(resultValue, difficulty3) + " " + getString(1415), 440, 315, 20);
            }
            // Bit 0x200 of the clock changes every 512 ms, so the prompt blinks on a cycle of
            // about one second.
            if (flash && (System.currentTimeMillis() & 0x200L) != 0L) {
                sprites[84].setFont(0);
                sprites[84].drawString(graphics, getString(40), 320, 338, 17);
            }
            if (flash) {
                // Added on every painted frame that has flash set, which limits it to phase 3, the
                // end of phase 15, and phases 28 and 29.
                renderer.addTouchArea(0, 0, screenWidth, screenHeight, 0, 53, 0);
            }
            if (levels) {
                sprites[84].setFont(3);
                sprites[84].drawString(graphics, getString(1416), 320, 16, 17);
            }
            if (levels2) {
                // Summary rows appear one by one as phase passes 23, 24, 25 and 26. Each row shows
                // resultValue while its own phase has more than 800 left, and otherwise the final
                // level total.
                if (phase >= 23) {
                    String format2 = getString(1414);
                    String levelNum2 = "1";
                    String levelText2 = formatMessage(format2, new String[]{levelNum2});
                    sprites[84].setFont(3);
                    sprites[84].drawString(graphics, levelText2, 266, 112, 24);
                    sprites[84].setFont(0);
                    if (phase == 23 && phaseTimer > 800) {
                        sprites[84].drawString(graphics, "" + formatNumber(resultValue, difficulty3), 453, 112, 20);
                    } else {
                        sprites[84].drawString(graphics, "" + formatNumber(getTotalScore(0, true), difficulty3), 453, 112, 20);
                    }
                }
                if (phase >= 24) {
                    String format3 = getString(1414);
                    String levelNum3 = "2";
                    String levelText3 = formatMessage(format3, new String[]{levelNum3});
                    sprites[84].setFont(3);
                    sprites[84].drawString(graphics, levelText3, 266, 145, 24);
                    sprites[84].setFont(0);
                    if (phase == 24 && phaseTimer > 800) {
                        sprites[84].drawString(graphics, "" + formatNumber(resultValue, difficulty3), 453, 145, 20);
                    } else {
                        sprites[84].drawString(graphics, "" + formatNumber(getTotalScore(1, true), difficulty3), 453, 145, 20);
                    }
                }
                if (phase >= 25) {
                    String format4 = getString(1414);
                    String levelNum4 = "3";
                    String levelText4 = formatMessage(format4, new String[]{levelNum4});
                    sprites[84].setFont(3);
                    sprites[84].drawString(graphics, levelText4, 266, 178, 24);
                    sprites[84].setFont(0);
                    if (phase == 25 && phaseTimer > 800) {
                        sprites[84].drawString(graphics, "" + formatNumber(resultValue, difficulty3), 453, 178, 20);
                    } else {
                        sprites[84].drawString(graphics, "" + formatNumber(getTotalScore(2, true), difficulty3), 453, 178, 20);
                    }
                }
                if (phase >= 26) {
                    String format5 = getString(1414);
                    String levelNum5 = "4";
                    String levelText5 = formatMessage(format5, new String[]{levelNum5});
                    sprites[84].setFont(3);
                    sprites[84].drawString(graphics, levelText5, 266, 211, 24);
                    sprites[84].setFont(0);
                    if (phase == 26 && phaseTimer > 800) {
                        sprites[84].drawString(graphics, "" + formatNumber(resultValue, difficulty3), 453, 211, 20);
                    } else {
                        sprites[84].drawString(graphics, "" + formatNumber(getTotalScore(3, true), difficulty3), 453, 211, 20);
                    }
                }
            }
            // resultValue here is the bonus being counted in phase 27, and the final bonus figure
            // left behind for phases 28 and 29.
            if (sysFooter) {
                sprites[84].setFont(3);
                sprites[84].drawString(graphics, getString(1417), 213, 288, 17);
                sprites[84].setFont(3);
                sprites[84].drawString(graphics, "" + formatNumber(resultValue, difficulty3), 453, 288, 20);
            }
            if (blackout) {
                graphics.setColor(0);
                // Painted after everything else, so it covers any element drawn above in phases 17
                // to 19.
                fillRect(graphics, 0, 0, 640, 360);
            }
            needsRedraw3 = false;
            dirty2 = false;
            // confirmed2 is true only during the two transition phases that were started through
            // startSlot1.
            if (phase == 16 || phase == 29) {
                confirmed2 = true;
            } else {
                confirmed2 = false;
            }
        }
        if (action == 3) {
            // A stored entry is replaced only by a strictly higher score. An equal or lower score
            // leaves the table unchanged.
            int currentScore = getScoreWithBonus(animTick2, frameCounter, true);
            if (currentScore > animFrames[choiceIndex][frameCounter][animTick2]) {
                animFrames[choiceIndex][frameCounter][animTick2] = currentScore;
            }
            // Called on every store, whether or not the best score changed.
            applyFlags(131072);
        }
        if (action == 4) {
            // Clears the stored touch point by setting both coordinates to -1.
            setTouchPoint(-1, -1, false);
        }
    }
}
