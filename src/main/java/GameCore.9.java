/*
 * Provides the game's static helpers for solid-color fills, text layout and drawing through shared
 * Renderer objects, two-channel clip playback with a simple priority rule, rate-limited vibration,
 * and saving settings and per-slot progress into two byte records. Drawing goes through
 * screenGraphics and the Renderer pixel buffer, so screenGraphics must be set before any fill or
 * text call. The audio methods share audioState, cursorIndex2, hitCount and targetIndex: playMusic
 * and playSound tag a request with a priority, queueAudio decides whether it plays, and pauseSound
 * and resumeSound carry the last channel-0 clip across a stop. saveGame rewrites the small
 * settings record whole, while saveProgress rewrites the large game record in place and keeps the
 * blocks of other slots.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Almost all state is static, so every instance and caller shares one copy of the audio, save and
 * screen fields.
 */
public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {

    /** Text renderers, indexed by font. */
    public static Renderer[] uiSprites;

    /** Graphics context all drawing helpers render into. */
    public static Graphics screenGraphics = null;

    /**
     * Fills an axis-aligned rectangle in {@link #screenGraphics} with the
     * given ARGB color by drawing the shared pixel buffer one line at a time.
     *
     * @param x      left edge of the rectangle (pixels)
     * @param y      top edge of the rectangle (pixels)
     * @param width       width of the rectangle (pixels)
     * @param height      height of the rectangle (pixels)
     * @param argb alpha-prefixed ARGB fill color (e.g. {@code 0xFF000000} for opaque black)
     */
    private static void fillRect(final int x, final int y, final int width, final int height, final int argb) {
        // Zero or negative sizes draw nothing and leave the pixel buffer untouched.
        if (width <= 0 || height <= 0)
            return;

        // The buffer must hold at least the larger of width and height, since every branch fills
        // that many entries.
        final int[] px = Renderer.pixelBuffer;
        if (width == 1) {
            // Vertical line — fill column with pixel buffer and draw once
            for (int i = 0; i < height; i++)
                px[i] = argb;
            drawTransformedRgb(GameCore.screenGraphics, px, 0, 1, x, y, 1, height, true, true, 0, -1, true);
        } else if (height == 1) {
            // Horizontal line — fill row with pixel buffer and draw once
            for (int i = 0; i < width; i++)
                px[i] = argb;
            drawTransformedRgb(GameCore.screenGraphics, px, 0, width, x, y, width, 1, true, true, 0, -1, true);
        } else if (width > height) {
            // Wide rectangle — fill one row, draw it once per line
            for (int i = 0; i < width; i++)
                px[i] = argb;
            // One filled row is reused for every line, so a 100x3 box costs 100 buffer writes and
            // 3 draws.
            for (int i = 0; i < height; i++)
                drawTransformedRgb(GameCore.screenGraphics, px, 0, width, x, y + i, width, 1, true, true, 0, -1, true);
        } else {
            // Tall or square rectangle — fill one column, draw it once per column
            for (int i = 0; i < height; i++)
                px[i] = argb;
            // Squares fall here too; a 3x100 box fills 100 entries once and draws 3 one-pixel
            // columns.
            for (int i = 0; i < width; i++)
                drawTransformedRgb(GameCore.screenGraphics, px, 0, 1, x + i, y, 1, height, true, true, 0, -1, true);
        }
    }

    /**
     * Lays out {@code text} with the given font and returns a copy of the
     * layout table: a line count followed by three entries per line.
     */
    private static short[] wrapText(final String text, final int fontIndex, final int reserved, final int width) {
        // Layout always starts from style 0, whatever style a previous caller left on this shared
        // renderer.
        uiSprites[fontIndex].setStyle(0);
        final Renderer font = uiSprites[fontIndex];
        final short[] lines = font.layoutText(text, width, false);
        // Copying 1 + 3 * count shorts trims the renderer's table to its used part; a count of 2
        // gives a 7-element result.
        final short[] result = new short[1 + lines[0] * 3];
        copyShorts(lines, 0, result, 0, result.length);
        return result;
    }

    private static boolean comboActive;

    private static short[] costTable;
    private static int[][] levelTargets;
    private static int currentScreen2;
    private static boolean paused;
    private static boolean paused3;
    private static int activeCharacter;
    static boolean hasBonus;
    private static byte headerEnd;
    private static boolean confirmed2;
    private static boolean easyOn;
    private static int bonusMode;
    private static boolean cancelled;
    /**
     * Clip last started on channel 0; reset to -1 when that channel is stopped.
     */
    private static int hitCount;
    private static byte difficultyByte;
    static int[] ammoCounts;
    private static boolean[] boolList;
    /**
     * Clock read by vibrate; none of the methods here advance it.
     */
    private static long currentTime;
    private static boolean[] boolArray;

    private static int[] flagArray;
    private static boolean busy2;
    private static int loopCounter;
    private static int pendingSlot;
    static int[] cooldowns;
    static boolean[] activeSlots;

    private static int difficulty3;
    private static boolean needsRedraw3;
    private static short[][] enemyData;
    /**
     * Priority of the request being queued: 1 for channel-1 clips, 2 for channel-0 clips.
     */
    private static short audioState;
    /**
     * Priority recorded by the last queueAudio call that got past the drop check.
     */
    private static short cursorIndex2;
    private static Sprite[] buildings;
    private static long seed;
    private static boolean initialized;

    private static int[][] valueGrid;

    /** Clip numbers for channel 0, indexed by clip slot. */
    private static int[] soundClipIds;
    /** Clip numbers for channel 1, indexed by clip slot. */
    private static int[] musicClipIds;

    private static Sprite[] units;
    private static int actorCount;

    private static short[][] collisionMap;

    private static int buttonState;
    /**
     * Default screen size, which clearScreen splits into two halves.
     */
    static int screenWidth = 640;
    static int screenHeight = 360;

    private static int[][][] animFrames;

    private static boolean cheatsEnabled;
    static Display display;
    private static boolean adsEnabled;
    private static boolean dirty2;

    private static boolean flagL;
    private static boolean flagM;

    private static Random random;
    /**
     * Clip replayed by updateMusicLoop.
     */
    private static int lastKey2;
    /**
     * Replay interval added back after each replay.
     */
    private static int pendingAction;
    /**
     * Time left until the next replay; it can go negative by the overshoot of the last tick.
     */
    private static int pendingTarget;
    private static byte[] bytes6;
    private static int loopIndex;
    private static int bonusC;
    private static short[][] unitStats;
    private static int[] flagData;
    private static int[] rewardTable;

    private static boolean soundOn3;
    private static short[] spriteFlags;
    private static Sprite[] bullets;
    private static int cameraZ;
    /**
     * Channel-0 clip remembered by pauseSound for resumeSound.
     */
    private static int targetIndex;
    private static Sprite[] enemies;
    private static Sprite[] itemSprites;

    static int[] animSequence;

    static int cameraX5;
    static int scrollY;

    /** Fixed-point scale of positions; half of it is added for rounding. */
    static final int tileSize = 256;

    private static boolean fadingOut;

    /**
     * Slot last written by saveGame, or -1 after resetProgress.
     */
    private static int cursorX3;

    static int[] byteD;

    private static int choiceIndex;
    /**
     * Last clip passed to playSound with pauseVoices set; saveProgress stores it at offset 35.
     */
    private static int cursorY2;
    private static int animTick2;
    static int frameCounter;

    /**
     * Bit mask of saved slots, bit n for slot n; saveGame stores it as an int at offset 8 of the
     * settings record.
     */
    private static int animFrame;
    private static int cheatCode;

    private static boolean flagNoButton;

    /**
     * Clears the saved-slot mask and the remembered slot, then rewrites the settings record so the
     * cleared values persist.
     */
    private static void resetProgress() {
        initialized = false;
        animFrame = 0;
        // -1 stops saveGame from falling back to the previous slot.
        cursorX3 = -1;
        saveGame();
    }

    private static void saveGame() {
        // 60 bytes: settings at 0 to 7, with byte 5 left 0, the slot mask at 8, and 48 bytes of
        // animFrames at 12.
        final byte[] ee = new byte[60];
        ee[0] = (byte) difficulty3;
        ee[1] = (byte) (flagL ? 1 : 0);
        ee[2] = (byte) (easyOn ? 1 : 0);
        ee[3] = (byte) Animator.level;
        ee[4] = (byte) (flagM ? 1 : 0);
        // Slot choice: currentScreen2 if it is set, otherwise activeCharacter, then the previous
        // cursorX3; a cheatCode of 100 or more overrides all of them, so 103 gives slot 3.
        int z = currentScreen2 >= 0 ? currentScreen2 : activeCharacter;
        if (z < 0 && cursorX3 >= 0)
            z = cursorX3;
        if (cheatCode >= 100)
            z = cheatCode - 100;
        cursorX3 = z;
        ee[6] = (byte) cursorX3;
        ee[7] = (byte) bonusMode;
        putInt(ee, 8, animFrame);
        final byte[] uf = new byte[48];
        for (int i = 0; i < animFrames.length; ++i) {
            for (int j = 0; j < animFrames[i].length; ++j) {
                for (int k = 0; k < animFrames[i][j].length; ++k) {
                    // Packs shorts with i varying fastest, then j, then k, at twice the flat
                    // index; the 48-byte buffer holds 24 shorts, so the three dimensions must
                    // multiply to at most 24.
                    putShort(uf, (k * animFrames[i].length * animFrames.length + j * animFrames.length + i) << 1,
                            (short) animFrames[i][j][k]);
                }
            }
        }
        copyBytes(uf, 0, ee, 12, uf.length);
        saveRecord("CSI_MIAMI_2_SYSTEM", ee);
    }

    private static void saveProgress() {
        // Slot n selects the per-slot blocks below and must be non-negative.
        final int n = (currentScreen2 > -1) ? currentScreen2 : activeCharacter;
        // cw shifts the flagData and unitStats blocks by choiceIndex; l2c is how many flagData
        // entries are written.
        final int cw = blockOffset(choiceIndex);
        final int l2c = blockLength(choiceIndex);
        byte[] ab;
        // Reading the existing record keeps the blocks of other slots; a missing record starts as
        // 11147 zero bytes.
        if ((ab = loadRecord("CSI_MIAMI_2_GAME")) == null) {
            ab = new byte[11147];
        }
        // Marks slot n as saved, so slot 2 sets the value 4; only the in-memory mask changes here,
        // and saveGame is what persists it.
        animFrame |= 1 << n;
        putInt(ab, 0, pendingSlot);
        // Stored inverted: 0 when comboActive is set.
        ab[4] = (byte) (comboActive ? 0 : 1);
        ab[39] = (byte) bonusC;
        ab[40] = (byte) loopIndex;
        ab[5] = difficultyByte;
        ab[6] = (byte) choiceIndex;
        ab[7] = (byte) animTick2;
        ab[8] = (byte) frameCounter;
        ab[9] = (byte) (hasBonus ? 1 : 0);
        ab[10] = (byte) (cheatsEnabled ? 1 : 0);
        // Up to 12 shorts of levelTargets, row by row, fill offsets 11 to 34.
        final byte[] f = new byte[24];
        for (int i = 0; i < levelTargets.length; ++i) {
            for (int j = 0; j < levelTargets[i].length; ++j) {
                putShort(f, (i * levelTargets[i].length + j) << 1, (short) levelTargets[i][j]);
            }
        }
        copyBytes(f, 0, ab, 11, f.length);
        putInt(ab, 35, cursorY2);
        final byte[] bSmall = new byte[50];
        // Columns 1 and 2 of collisionMap go to 41 and 91; the 50-byte buffers expect at most 50
        // rows.
        if (collisionMap != null) {
            for (int i = 0; i < collisionMap.length; ++i) {
                bSmall[i] = (byte) collisionMap[i][1];
            }
            copyBytes(bSmall, 0, ab, 41, bSmall.length);
            final byte[] bSmall2 = new byte[50];
            for (int i = 0; i < collisionMap.length; ++i) {
                bSmall2[i] = (byte) collisionMap[i][2];
            }
            copyBytes(bSmall2, 0, ab, 91, bSmall2.length);
        }
        if (enemyData != null) {
            final byte[] array3;
            array3 = new byte[100];
            for (int j2 = 0; j2 < enemyData.length; ++j2) {
                // Column 14 of up to 100 enemyData rows, stored at 141.
                array3[j2] = (byte) enemyData[j2][14];
            }
            copyBytes(array3, 0, ab, 141, array3.length);
        }
        if (costTable != null) {
            final byte[] array4;
            array4 = new byte[50];
            for (int j2 = 0; j2 < costTable.length; ++j2) {
                array4[j2] = (byte) costTable[j2];
            }
            copyBytes(array4, 0, ab, 241, array4.length);
        }
        // Params 15, 3 and 5 of the first actorCount units form three 50-byte per-slot tables at
        // 291, 991 and 1691 plus 50 per slot, so slot 2 writes params 15 at 391.
        if (units != null) {
            final byte[] array5;
            array5 = new byte[50];
            for (int j2 = 0; j2 < actorCount; ++j2) {
                array5[j2] = (byte) units[j2].params[15];
            }
            copyBytes(array5, 0, ab, 291 + n * array5.length, array5.length);
            final byte[] array6;
            array6 = new byte[50];
            for (int j2 = 0; j2 < actorCount; ++j2) {
                array6[j2] = (byte) units[j2].params[3];
            }
            copyBytes(array6, 0, ab, 991 + n * array6.length, array6.length);
            final byte[] array7;
            array7 = new byte[50];
            for (int j2 = 0; j2 < actorCount; ++j2) {
                array7[j2] = (byte) units[j2].params[5];
            }
            copyBytes(array7, 0, ab, 1691 + n * array7.length, array7.length);
        }
        if (bytes6 != null) {
            final byte[] ari = new byte[6];
            for (int j3 = 0; j3 < 6; j3++) {
                ari[j3] = bytes6[j3];
            }
            copyBytes(ari, 0, ab, 2405, ari.length);
            // Six bytes of bytes6 followed by headerEnd fill offsets 2405 to 2411.
            putByte(ab, 2411, headerEnd);
        }
        if (flagData != null) {
            final byte[] bigger = new byte[l2c];
            for (int j3 = 0; j3 < l2c; j3++) {
                bigger[j3] = (byte) flagData[j3];
            }
            // flagData lands at 2412, shifted by cw.
            copyBytes(bigger, 0, ab, cw + 2412, bigger.length);
        }
        if (ammoCounts != null) {
            final byte[] array8;
            array8 = new byte[10];
            for (int j2 = 0; j2 < ammoCounts.length; ++j2) {
                array8[j2] = (byte) ammoCounts[j2];
            }
            copyBytes(array8, 0, ab, 2426, array8.length);
        }
        if (flagArray != null) {
            final byte[] array9;
            array9 = new byte[40];
            for (int j2 = 0; j2 < flagArray.length; ++j2) {
                putShort(array9, j2 << 1, (short) flagArray[j2]);
            }
            copyBytes(array9, 0, ab, 2436, array9.length);
        }
        if (animSequence != null) {
            final byte[] array10;
            array10 = new byte[10];
            for (int j2 = 0; j2 < animSequence.length; ++j2) {
                array10[j2] = (byte) animSequence[j2];
            }
            copyBytes(array10, 0, ab, 2476, array10.length);
        }
        if (activeSlots != null) {
            final byte[] bSets = new byte[100];
            for (int j3 = 0; j3 < activeSlots.length; j3++) {
                bSets[j3] = (byte) (activeSlots[j3] ? 1 : 0);
            }
            copyBytes(bSets, 0, ab, 2486, bSets.length);
        }
        if (cooldowns != null) {
            final byte[] array11;
            array11 = new byte[10];
            // The loop runs to 10 rather than to cooldowns.length, so cooldowns needs at least 10
            // entries.
            for (int j2 = 0; j2 < array11.length; ++j2) {
                array11[j2] = (byte) cooldowns[j2];
            }
            copyBytes(array11, 0, ab, 2586, array11.length);
        }
        if (byteD != null) {
            final byte[] array12 = new byte[byteD.length];
            for (int j3 = 0; j3 < byteD.length; j3++) {
                array12[j3] = (byte) byteD[j3];
            }
            copyBytes(array12, 0, ab, 2596, array12.length);
        }
        if (boolArray != null) {
            final byte[] bl;
            bl = new byte[4];
            for (int i3 = 0; i3 < boolArray.length; ++i3) {
                bl[i3] = (byte) (boolArray[i3] ? 1 : 0);
            }
            copyBytes(bl, 0, ab, 2603, bl.length);
        }
        if (boolList != null) {
            final byte[] equipTypes;
            equipTypes = new byte[boolList.length];
            for (int i3 = 0; i3 < boolList.length; ++i3) {
                equipTypes[i3] = (byte) (boolList[i3] ? 1 : 0);
            }
            copyBytes(equipTypes, 0, ab, 2607, equipTypes.length);
        }
        // Only for an enabled slot: loopCounter and buttonState get one byte per choiceIndex at
        // 2617 and 2619, and column 6 of unitStats goes to 2621 shifted by cw.
        if (unitStats != null && isSlotEnabled(n)) {
            putByte(ab, 2617 + choiceIndex, (byte) loopCounter);
            putByte(ab, 2619 + choiceIndex, (byte) buttonState);
            final byte[] array13;
            array13 = new byte[unitStats.length];
            for (int j2 = 0; j2 < unitStats.length; ++j2) {
                array13[j2] = (byte) unitStats[j2][6];
            }
            copyBytes(array13, 0, ab, cw + 2621, array13.length);
        }

        // Positions are stored rounded and shifted out of fixed point
        final byte[] array14;
        // Adding half of tileSize rounds to nearest: cameraX5 of 640 gives (640 + 128) >> 8 = 3,
        // while 639 gives 2.
        putInt(array14 = new byte[8], 0, (cameraX5 + (tileSize >> 1)) >> 8);
        putInt(array14, 4, (scrollY + (tileSize >> 1)) >> 8);
        // Eight bytes per slot from 2635, so slot 2 uses 2651 to 2658.
        copyBytes(array14, 0, ab, 2635 + (n << 3), array14.length);
        final byte[] array15;
        {
            array15 = new byte[600];

            // Up to 75 objects of types 1, 8, 10 and 13, eight bytes each
            int idx = 0;
            // Walks list 1 in order and keeps only types 1, 8, 10 and 13; other types are skipped
            // without using an entry.
            Sprite actor = Sprite.lists[1];
            while (actor != null && idx < 75) {
                final int at = actor.type;
                if (!(at != 1 && at != 8 && at != 10 && at != 13)) {
                    putShort(array15, idx << 3, (short) actor.code);
                    array15[(idx << 3) + 2] = (byte) actor.state;
                    int orient = 1;
                    if (actor.animator != null && actor.animator.isMirrored()) {
                        // A mirrored actor stores a negated animation number, so the sign records
                        // its facing.
                        orient = (short) -1;
                    }
                    array15[(idx << 3) + 3] = (byte) (((actor.animator != null) ? actor.animator
                            .animation : ((byte) actor.params[1])) * orient);
                    putShort(array15, (idx << 3) + 4, (short) ((actor.posX + (tileSize >> 1)) >> 8));
                    putShort(array15, (idx << 3) + 6, (short) ((actor.posY + (tileSize >> 1)) >> 8));
                    idx++;
                }
                actor = actor.next;
            }
        }
        // The block starts at 2747 + n * 600, because (n * 75) << 3 = n * 600; slot 2 starts at
        // 3947, and the 11147-byte record fits 14 such blocks.
        copyBytes(array15, 0, ab, 2747 + (n * 75 << 3), array15.length);
        saveRecord("CSI_MIAMI_2_GAME", ab);
    }

    private static void clearProgress() {
        // Same size as the fresh record saveProgress creates, so the next save finds no slot data;
        // the settings record and its slot mask are left as they are.
        final byte[] ab = new byte[11147];
        for (int i = 0; i < ab.length; ++i) {
            ab[i] = 0;
        }
        saveRecord("CSI_MIAMI_2_GAME", ab);
    }

    /**
     * Draws a string with font 84 into {@link #screenGraphics}.
     *
     * @param rowIndex not used
     * @param column   not used
     * @param text     string to render
     * @param x        x position passed to the renderer
     * @param y        y position passed to the renderer
     * @param anchor   anchor passed to the renderer
     */
    private static void drawText(final int rowIndex, final int column, final String text, final int x, final int y,
                                 final int anchor) {

        // Resets the style first because the font renderer is shared with other callers.
        uiSprites[84].setStyle(0);
        uiSprites[84].drawString(screenGraphics, text, x, y, anchor);

    }

    /**
     * Fills the top and bottom halves of the screen with opaque black.
     */
    private static void clearScreen() {
        fillBox(0, 0, screenWidth, screenHeight >> 1, 0xFF000000);
        fillBox(0, (screenHeight >> 1), screenWidth, screenHeight >> 1, 0xFF000000);
    }


    /**
     * Plays a clip on channel 1 without looping.
     *
     * @param clip clip slot to play (-1 to no-op)
     */
    private static void playMusic(final int clip) {
        if (clip > -1) {
            // Tags the request as priority 1 before queueAudio runs its drop check.
            audioState = 1;
            queueAudio(1, clip, false);
        }
    }

    /**
     * Stops channel 1.
     */
    private static void stopMusic() {
        stopChannel(1);
    }

    /**
     * Plays a clip on channel 1 and sets it up to be replayed every
     * {@code dur1} time units by {@link #updateMusicLoop(int)}.
     *
     * @param clip clip slot to play (-1 to no-op)
     * @param dur1 replay interval
     * @param dur2 not used
     */
    private static void startMusicLoop(final int clip, final int dur1, final boolean dur2) {

        // Both counters start at the interval, and the first play happens at once.
        lastKey2 = clip;
        pendingTarget = dur1;
        pendingAction = dur1;
        playMusic(lastKey2);
    }

    /**
     * Replay tick. Decrements {@code pendingTarget} by {@code elapsed}; once it
     * reaches zero or below, replays {@code lastKey2} and adds the interval
     * {@code pendingAction} back into {@code pendingTarget}.
     *
     * @param elapsed time elapsed since the last invocation
     */
    private static void updateMusicLoop(final int elapsed) {

        // Carrying the overshoot keeps the average period: with an interval of 100 and ticks of
        // 30, the counter goes 70, 40, 10, -20, replays, then continues from 80.
        if ((pendingTarget -= elapsed) <= 0) {
            playMusic(lastKey2);
            pendingTarget += pendingAction;
        }
    }

    /**
     * Plays a clip on channel 0 without remembering it.
     *
     * @param clip       clip slot to play
     * @param resumeLast not used
     */
    private static void playSoundNoRecord(final int clip, final boolean resumeLast) {
        // Passing false leaves cursorY2 unchanged.
        playSound(clip, false);
    }

    /**
     * Plays a clip on channel 0 without looping. When {@code pauseVoices} is
     * true the clip is also stored in {@code cursorY2}.
     */
    private static void playSound(final int clip, final boolean pauseVoices) {
        if (clip > -1) {
            // Priority 2 lets queueAudio skip its drop rule.
            audioState = 2;
            queueAudio(0, clip, false);
            if (pauseVoices) {
                cursorY2 = clip;
            }
        }
    }

    /**
     * Stops channel 0.
     */
    private static void stopSound() {
        stopChannel(0);
    }

    /**
     * Plays a clip slot on channel {@code type}. While a clip is still
     * playing, a new request of the same or lower priority on channel 1 is
     * dropped.
     */
    private static void queueAudio(final int type, int buttonType, final boolean animFrame) {
        // A negative slot returns before any state changes.
        if (buttonType < 0) {
            return;
        }
        if (type > 0) {
            audioState = 1;
        }
        try {
            if (Animator.isPlaying(0)) {
                // A priority-1 request is dropped while channel 0 is playing and the last recorded
                // priority is 1 or 2; priority-2 requests always pass.
                if (audioState <= cursorIndex2 && cursorIndex2 > 0
                        && audioState < 2) {
                    return;
                }
            }
        } catch (final Exception ee) {
        }
        final boolean b2 = flagL && audioState == 1;
        if (b2 && (buttonType == 26 || buttonType == 7)) {
            try {
                // With flagL on, clips 26 and 7 wait 800 ms on the calling thread before playing.
                Thread.sleep(800L);
            } catch (final Exception ex2) {
            }
        }
        // Channel 0 looks up soundClipIds and any other channel musicClipIds, so the slot must be
        // within that table.
        final int idx = (type == 0) ? soundClipIds[buttonType] : musicClipIds[buttonType];
        // easyOn gates channel-0 clips and flagL gates channel-1 clips; both play through Animator
        // slot 0, with the boolean argument choosing 0 or 1 as the third value.
        if (easyOn && audioState == 2)
            Animator.play(0, idx, animFrame ? 0 : 1, 100, 0);
        if (b2 && audioState == 1)
            Animator.play(0, idx, animFrame ? 0 : 1, 100, 0);
        // hitCount and adsEnabled record the request even when easyOn kept it silent.
        if (type == 0) {
            hitCount = buttonType;
            adsEnabled = animFrame;
        }
        // The priority is recorded whether or not a flag let the clip play.
        cursorIndex2 = (short) audioState;
    }

    /**
     * Stops playback for the given channel if that channel is enabled.
     */
    private static void stopChannel(final int type) {


        // Channel 0 stops only with easyOn; hitCount then goes to -1, so a later pauseSound keeps
        // the clip it remembered earlier.
        if (easyOn && type == 0) {
            Animator.stop(type);
            hitCount = -1;
        }


        // Channels 1 and 2 also map to Animator slot 0, so stopping them cuts whatever is playing
        // there.
        if (flagL && (type == 1 || type == 2)) {
            Animator.stop(0);
        }
    }

    /**
     * Remembers the clip playing on channel 0 in {@code targetIndex} and
     * stops that channel.
     */
    private static void pauseSound() {
        final int loop = 0;
        // Only a live clip replaces targetIndex.
        if (hitCount != -1)
            targetIndex = hitCount;
        stopChannel(loop);
    }

    /**
     * Replays the clip remembered by {@link #pauseSound()} on channel 0,
     * unless the current screen and stage rule it out.
     */
    private static void resumeSound() {
        // When cameraZ is 4, stage 21 resumes only clip 5, and every other stage never resumes
        // clip 5.
        if (cameraZ == 4
                && ((getStage() == 21 && targetIndex != 5)
                || (getStage() != 21 && targetIndex == 5)))
            return;
        // When cameraZ is 4, clip 0 resumes only at stage 7; clips outside 0 to 10 are never
        // replayed.
        if (!(cameraZ == 4 && getStage() != 7 && targetIndex == 0) && targetIndex > -1
                && targetIndex < 11) {
            playSound(targetIndex, false);
        }
    }

    /**
     * Vibrates the device when vibration is enabled ({@link #flagM}), at most
     * once every 200 ms.
     *
     * @param ms vibration duration in milliseconds
     */
    public static void vibrate(final int ms) {

        if (flagM) {
            // lastVibrateTime starts at 0, so the first call vibrates once currentTime is
            // positive; a vibration at 1000 blocks further requests until currentTime passes 1200.
            if (lastVibrateTime < currentTime) {
                display.vibrate(ms);
                lastVibrateTime = currentTime + 200L;
            }
        }

    }

    /**
     * Time until which further vibration requests are ignored; see
     * {@link #vibrate(int)}.
     */
    private static long lastVibrateTime;

}
