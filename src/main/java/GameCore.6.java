/*
 * Runs the numbered steps that load and unload a game's resources, keeping all state in static
 * fields that every method shares. runLoadStep does one unit of work per call. It logs a label
 * through appendLog, opens a resource pack with openLevel, reads entries by index with
 * loadCompressedResource or loadResource, and closes the pack with releaseStreams. Steps depend on
 * each other only through the shared fields, so the caller must run them in a workable order; for
 * example, step 156 opens the pack that step 157 reads. Steps 144 to 150 span several calls and
 * use soundOn2 to remember that one of them is still in progress.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A Canvas that also implements Runnable, BuildFlags and MoveSink. Every field is static, so all
 * state is held by the class and not by an instance.
 */
public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {

    private static int displayMode;

    private static int menuIndex;

    private static int menuCount;

    private static int menuOffset;

    private static boolean paused;

    private static boolean interrupted;

    private static boolean showHud;

    private static int[][] gridValues;

    private static int selectionIndex;

    private static int previousLevel;

    private static int currentScreen2;

    static int currentLevel2;

    private static int choiceIndex;

    private static int difficulty3;

    static int frameCounter;

    /**
     * Set from gameplay save byte 9; true only when that byte is exactly 1.
     */
    static boolean hasBonus;

    /**
     * Set from gameplay save byte 10; true only when that byte is exactly 1.
     */
    private static boolean cheatsEnabled;

    private static boolean soundEnabled;

    private static int scrollOffset;

    private static int scrollLimit;

    private static int[] keyCodes;

    private static int[] keyStates;

    private static int[] keyTimes;

    /**
     * Assigned by step 36, which leaves it at 3.
     */
    private static int nextState;

    /**
     * True while a multi-call step from 144 to 150 is in progress. The first call of such a step
     * sees false, does its setup and sets this flag. The flag goes false again when the pending
     * work reports done or, for steps 146 to 149, when the part's call quota is used up.
     */
    private static boolean soundOn2;

    /**
     * Shown as focusIndex + 1 in the progress logs of steps 144 to 149; runLoadStep reads it but
     * never changes it.
     */
    private static int focusIndex;

    /**
     * Number of calls expected for the current multi-call step; steps 146 to 149 end a part when
     * lifeCount reaches it.
     */
    private static int animationCount;

    private static boolean loadingDone;

    /**
     * Total of active slots counted at step 146, which steps 146 to 149 split into quarters.
     */
    private static int pendingMoves;

    /**
     * Calls made so far in the current part of steps 146 to 149; reset to 0 when the part ends.
     */
    private static int lifeCount;

    /**
     * Portrait index that step 185 skips when it releases portrait slots.
     */
    private static int lastEffect;

    private static int loadStep;

    /**
     * Per-slot flag bytes; step 20 reads the first 81 and keeps only the slots whose byte has bit
     * 0x04 or bit 0x40 set.
     */
    private static byte[] byteBuffer;

    /**
     * Raised only around the first hasPendingSlot call of steps 144, 145 and 146, and lowered
     * right after that call.
     */
    private static boolean forceRequest;

    private static int[] menuTableE;

    private static int timerValue;

    private static int timerLimit;

    private static int frameTime;

    private static int lastFrameTime;

    /**
     * When true, step 157 reallocates flagData and step 159 clears the gameplay save instead of
     * reading it; step 159 then sets it back to false.
     */
    private static boolean hasHeapSnapshot;

    private static int animFrame;

    /**
     * Byte 6 of the system record. Values below 7 give choiceIndex 0 and all others give 1.
     */
    private static int cheatCode;

    /**
     * Byte 7 of the system record.
     */
    private static int bonusMode;

    /**
     * Int read from gameplay save offset 35.
     */
    private static int savedCounter;

    private static int messageTimer;

    /**
     * True only when byte 4 of the system record is 1.
     */
    private static boolean longMode;

    private static int messageIndex;

    /**
     * Record ids that step 39 requests with state 0; negative entries are skipped.
     */
    private static int[] rewardTable;

    /**
     * Requested with state 0 by step 39 and with state 1 by step 41; negative entries are skipped
     * in both steps.
     */
    private static int[] rewardTableExtra;

    private static int[] counters;

    private static Sprite activeDialog;

    /**
     * Step 159 indexes this from 0 to actorCount - 1 and restores state slots 15, 3 and 5 of each
     * entry.
     */
    private static Sprite[] units;

    private static int actorCount;

    private static Sprite[] allSprites;

    private static int popupCount;

    private static short[][] frameData;

    private static int[] flagData;

    private static Sprite activeItem;

    private static Sprite[] effectItems;

    private static Sprite[] dispatchCommand;

    private static int itemCount;

    private static Sprite[] enemies;

    private static int coinCount;

    private static Sprite[] actors;

    private static Sprite[] extraSprites;

    private static int extraSpriteCount;

    private static Sprite[] sceneSprites;

    private static int sceneSpriteCount;

    private static Sprite[] itemSprites;

    private static int actorCount2;

    private static int bonusCount;

    /**
     * Camera x in 8-bit fixed point: a saved value of 100 becomes 100 << 8 = 25600. Step 164
     * resets it to 0.
     */
    static int cameraX5;

    /**
     * Same fixed-point scale as cameraX5; step 159 restores it from the per-level camera section.
     */
    static int scrollY;

    /**
     * Screen size in 8-bit fixed point, set by step 164: 640 << 8 = 163840.
     */
    private static int viewWidth;

    private static int viewHeight;

    private static int targetX;

    private static int targetY;

    private static int accelX;

    private static int accelY;

    private static int branchFlag;

    private static int hudTop;

    private static int hudRight;

    private static Sprite[] overlaySprites;

    /**
     * Step 159 uses (cameraX4 + tileSize / 2) >> 8 as the pixel point that decides a restored
     * character's animation.
     */
    private static int cameraX4;

    static Sprite activeSound;

    /**
     * Step 180 sets it to -1 when a level is unloaded. On top-row levels, step 159 restores it
     * from save byte 2617 + choiceIndex.
     */
    private static int bonusC;

    private static int[][] slotTable;

    private static Sprite[] actorSprites;

    private static int packIndex;

    private static short[] slotLinks;

    private static int portraitIndex;

    private static Animator[] slotWidgets;

    private static boolean[] sfxEnabled;

    private static int portraitCount;

    /**
     * Used at indices 1 to 9. A nonzero entry makes step 169 request slot index + 14, and step 185
     * zeroes them all.
     */
    private static int[] effectTimers;

    /**
     * Step 165 loads this when it is null. Column 14 of each row is restored from one byte of the
     * gameplay save.
     */
    private static short[][] enemyData;

    /**
     * Restored from save byte 39. Step 164 zeroes it, together with loopIndex, only while dirty is
     * false.
     */
    private static int loopCounter;

    private static int loopIndex;

    /**
     * Set by the first run of step 164, so later runs keep the current loopCounter and loopIndex.
     */
    private static boolean dirty;

    /**
     * Six bytes copied from save offset 2405 into a newly allocated array.
     */
    private static byte[] bytes6;

    private static short[][] mapColumns;

    private static byte headerEnd;

    /**
     * Columns 1 and 2 of each row come from save offsets 41 and 91. Step 166 loads it when null
     * and clears it otherwise.
     */
    private static short[][] collisionMap;

    /**
     * On levels where isFree holds, its world position seeds the cell, anchor and home points
     * after a restore; step 183 drops the reference.
     */
    private static Sprite player;

    /**
     * Either 0 or 1, matching the animation that step 159 plays on the restored character.
     */
    private static int activeCharacter;

    private static Animator arrowLeft;

    private static Animator arrowRight;

    /**
     * Cell coordinates computed by toCellX and toCellY from the player's world position.
     */
    private static int homeX;

    private static int homeY;

    private static int cellX;

    private static int cellY;

    private static int anchorX;

    private static int anchorY;

    private static Sprite[] levelSprites;

    private static int[] actorIds;

    private static int buttonState;

    /**
     * Column 6 of each row is restored from the save only on top-row levels; step 167 loads the
     * table only for those levels.
     */
    private static short[][] unitStats;

    private static int livesLeft;

    private static boolean needsRedraw;

    /**
     * Step 160 calls loadIconTable only while this is null.
     */
    private static short[][] enemyTable;

    /**
     * Byte 5 of the gameplay save.
     */
    private static byte difficultyByte;

    static boolean drawingOverlay;

    private static Animator[] buttons;

    /**
     * Step 172 loads entry i from the '/DIA' pack when dialogueLoaded[i] is set.
     */
    private static Interrogation[] dialogues;

    /**
     * Load requests for dialogues. Step 172 clears all ten after handling them, so each request is
     * served once.
     */
    private static boolean[] dialogueLoaded;

    private static Interrogation currentDialogue;

    private static Npc currentNpc;

    /**
     * Restored as 16-bit values from 40 bytes at save offset 2436, two bytes per entry.
     */
    private static int[] flagArray;

    static int[] animSequence;

    static int[] cooldowns;

    /**
     * Restored from 10 signed bytes at save offset 2426.
     */
    static int[] ammoCounts;

    /**
     * Restored from 100 bytes at save offset 2486; only a stored 1 becomes true.
     */
    static boolean[] activeSlots;

    static int[] byteD;

    private static Animator hintAnimation;

    /**
     * Step 164 reallocates it with 10 entries; step 159 restores it from offset 2607, one byte per
     * entry.
     */
    private static boolean[] boolList;

    private static short[] cellColumns;

    private static int flagCount;

    private static Animator cursorSprite;

    private static short[] cellRows;

    private static short[] costTable;

    private static int pendingSlot;

    private static boolean comboActive;

    private static boolean flagA;

    private static boolean buttonHeld;

    /**
     * Step 164 sets it to false, true, true, true; step 159 restores it from 4 bytes at offset
     * 2603.
     */
    private static boolean[] boolArray;

    private static Animator bannerSprite;

    private static int cameraTargetX;

    private static int cameraTargetY;

    private static int textStartX;

    private static int textStartY;

    private static int textEndX;

    private static int textEndY;

    private static boolean cutsceneActive;

    private static boolean fadeActive;

    private static int dragFlag;

    /**
     * A 4 by 3 array allocated by step 177. It is restored as 12 shorts stored row by row, so
     * entry [x][y] sits at byte offset (y + 3x) * 2; for example, [2][1] is read at offset 14.
     */
    private static int[][] levelTargets;

    /**
     * A 2 by 3 by 4 array allocated by step 177 and filled by step 38 from 48 bytes of the system
     * record.
     */
    private static int[][][] animFrames;

    /**
     * Sprite ids that step 198 requests when they are not yet loaded.
     */
    private static int[] eventTypes;

    /**
     * Parallel to eventTypes. An entry is true only when step 198 itself requested that id because
     * its sheet was missing.
     */
    private static boolean[] spriteLoaded;

    /**
     * A value of -1 means nothing is pending. Step 176 acts only when cheatCol is above -1 and
     * then resets both cheatRow and cheatCol to -1.
     */
    private static int cheatRow;

    private static int cheatCol;

    private static int[][] textBlocks;

    private static int hitCount;

    /**
     * Index 0 holds the splash image from step 33, which step 186 drops; index 2 holds the image
     * decoded in step 34.
     */
    private static Image[] images;

    /**
     * Indexed by slot id. A null entry means the sheet is not loaded, and several unload steps
     * test for that before releasing.
     */
    public static SpriteSheet[] sprites;

    public static Graphics graphics = null;

    /**
     * Step 164 turns these into the fixed-point view size, and step 34 passes them to Dialog.init.
     */
    static int screenWidth = 640;
    static int screenHeight = 360;

    // Host MIDlet.
    private static MIDlet midlet;

    // Singleton instance.
    static GameCore instance;

    /**
     * Step 159 halves it to offset cameraX4 before comparing with a sprite's screen x.
     */
    static final int tileSize;

    // Shared random generator.
    private static Random random;

    /**
     * Resource 0 of the pack that step 37 opens as '/1'.
     */
    private static int[] mathSin;

    /**
     * Resource 1 of the same pack that step 37 reads.
     */
    private static int[] lookupTable;

    /**
     * Step 164 calls initEffects only while this is false; step 183 calls releaseEffects only
     * while it is true.
     */
    private static boolean effectsReady;

    /**
     * Performs the single load or unload step named by stepId; an unknown id only logs. Cases that
     * open a pack usually close it with releaseStreams before returning. Steps 1, 2, 150, 156, 172
     * and 175 open a pack and leave it open, and step 0 only closes one, so the result of a
     * sequence depends on call order.
     */
    private static void runLoadStep(int stepId) {
        switch (stepId) {
        case 0:
            appendLog("CLOSING PACKAGE");
            // Closes whatever pack an earlier step left open.
            releaseStreams();
            break;
        case 1:
            appendLog("OPEN PACK (FONT)");
            openLevel("/3");
            break;
        case 2:
            appendLog("OPEN PACK (SPRITES)");
            openLevel("/10");
            break;
        case 20:
            appendLog("RELEASING SPRITES (NON-SYSTEM)");
            // Scans slots 0 to 80. For example, a flag byte of 0x41 keeps its slot because 0x41 &
            // 0x44 = 0x40, while 0x21 & 0x44 = 0 releases it.
            for (int i = 0; i < 81; i++) {
                if ((byteBuffer[i] & 0x44) == 0) {
                    setSlotState(i, 0xFFFF, 1, 0);
                }
            }
            // Feeds each slot that findNextActiveSlot returns back into it, starting from 0, and
            // updates every slot until the search returns -1.
            for (int slot = findNextActiveSlot(0); slot != -1; slot = findNextActiveSlot(slot)) {
                updateSlot(slot);
            }
            break;
        case 22:
            appendLog("RELEASING ACTORS");
            Sprite.removeAll();
            break;
        case 30:
            appendLog("COMMON TEXT");
            // Builds the pack path from "/" and getLabel2(hitCount), so hitCount must already hold
            // its final value; the strings go into block 0.
            loadStrings("/".concat(String.valueOf(getLabel2(hitCount))), 0);
            break;
        case 31:
            createSprites();
            break;
        case 32:
            appendLog("CHARACTER MAPPING TABLE");
            updateSpriteData();
            break;
        case 33:
            int resourceStart;

            // Loads the first splash image from the image pack
            appendLog("LOAD SPLASH IMAGE");
            openLevel("/5");
            resourceStart = 0;
            // Image.createImage decodes the whole array and throws if the bytes are not a
            // supported image format.
            byte[] splashBitmap = loadCompressedResource(resourceStart);
            images[resourceStart] = Image.createImage(splashBitmap, 0, splashBitmap.length);
            releaseStreams();

            // Loads the splash sprites from the sprite pack
            openLevel("/10");
            sprites[5] = createSpriteSimple(5, 1, true, true);
            sprites[4] = createSpriteSimple(4, 4, true, true);
            releaseStreams();
            break;
        case 34:
            appendLog("INITIALIZE IGP");
            openLevel("/5");
            int igpLoadIndex = 1;
            // Resource 1 is read and the pack is closed before decoding, because the decode needs
            // only the byte array; the result goes into images[2].
            byte[] igpBitmap = loadCompressedResource(igpLoadIndex);
            releaseStreams();
            images[2] = Image.createImage(igpBitmap, 0, igpBitmap.length);
            Dialog.init(GloftCSM2.instance, instance, screenWidth, screenHeight);
            break;
        case 35:
            appendLog("READING JAD PARAMS");
            break;
        case 36:
            appendLog("PICKING NEXT STATE");
            nextState = 5;
            nextState = 3;
            break;
        case 37:
            appendLog("MATH TABLES");
            int mathResource = 1;
            int tableCount = 0;
            String tableIndex = "/1";
            // Both entries are cast to int[], so each resource must decode to an int array or the
            // cast throws ClassCastException.
            openLevel(tableIndex);
            mathSin = (int[])loadResource(0);
            lookupTable = (int[])loadResource(1);
            releaseStreams();
            break;
        case 38:
            appendLog("READING SYSTEM RMS");
            String recordName = "CSI_MIAMI_2_SYSTEM";
            byte[] recordData = readRecordBytes(recordName);
            // A missing record, or one shorter than 60 bytes, resets progress instead of reading
            // fields from it.
            if (recordData == null || recordData.length < 60) {
                resetProgress();
            } else {
                hitCount = recordData[0];
                // System record layout used here: byte 3 is the volume, byte 4 sets longMode,
                // bytes 6 and 7 are cheatCode and bonusMode, offset 8 holds an int, and 48 bytes
                // from offset 12 fill animFrames.
                longMode = recordData[4] == 1;
                hitCount = menuTableE[0];
                // An exception from setVolume is swallowed so the rest of the record still loads.
                try {
                    Animator.setVolume(recordData[3]);
                } catch (Exception ignored) {
                }
                cheatCode = recordData[6];
                bonusMode = recordData[7];
                // For example, cheatCode 6 gives choiceIndex 0, and 7 or more gives 1.
                choiceIndex = cheatCode < 7 ? 0 : 1;
                // Step 159 treats this int as a bit set in which bit n marks level n as having
                // saved per-level data.
                animFrame = readInt(recordData, 8);
                byte[] cheatData = new byte[48];
                tryDraw(recordData, 12, cheatData, 0, 48);
                // animFrames must already be allocated, as step 177 does: 2 × 3 × 4 = 24 shorts,
                // matching the 48 bytes. The flat index runs x fastest, then y, then z. For x = 1,
                // y = 2, z = 3 it is 3 × 3 × 2 + 2 × 2 + 1 = 23, read at byte offset 46.
                for (int x = 0; x < animFrames.length; x++) {
                    for (int y = 0; y < animFrames[x].length; y++) {
                        for (int z = 0; z < animFrames[x][y].length; z++) {
                            int idx = (z * animFrames[x].length * animFrames.length)
                                    + (y * animFrames.length) + x;
                            animFrames[x][y][z] = readShort(cheatData, idx << 1);
                        }
                    }
                }
            }
            break;
        case 39:
            appendLog("REQUESTING LOAD SOUNDS");
            for (int i = 0; i < rewardTable.length; i++) {
                if (rewardTable[i] > -1) {
                    setRecordState(rewardTable[i], 0);
                }
            }
            for (int i = 0; i < rewardTableExtra.length; i++) {
                if (rewardTableExtra[i] > -1) {
                    setRecordState(rewardTableExtra[i], 0);
                }
            }
            break;
        case 40:
            appendLog("SYSTEM SPRITES");
            // Sheets are requested with setSlotState(id, n, 0, 24), where slot 4 passes 7 and the
            // others pass 1. Release steps use setSlotState(id, 0xFFFF, 1, 0) instead.
            setSlotState(1, 1, 0, 24);
            setSlotState(14, 1, 0, 24);
            setSlotState(4, 7, 0, 24);
            setSlotState(5, 1, 0, 24);
            setSlotState(3, 1, 0, 24);
            setSlotState(2, 1, 0, 24);
            setSlotState(0, 1, 0, 24);
            break;
        case 41:
            // Only the extra table moves to state 1; this step leaves rewardTable entries alone.
            for (int i = 0; i < rewardTableExtra.length; i++) {
                if (rewardTableExtra[i] > -1) {
                    setRecordState(rewardTableExtra[i], 1);
                }
            }
            break;
        case 42:
            appendLog("INITING SOUND ENGINE");
            Animator.initSound(40);
            Animator.setVolume(100);
            break;
        case 139:
            appendLog("REQUESTING SPRITES FOR LEVEL");
            // bonusCount is cleared before activateFlagged runs with 999, the same argument that
            // step 141 passes.
            bonusCount = 0;
            activateFlagged(999);
            // Slots 46 to 53 are requested only when isAlternateSlot holds for the level being
            // loaded; slots 1, 9 and 10 are added only when needsRedraw is also set.
            if (isAlternateSlot(currentLevel2)) {
                if (needsRedraw) {
                    setSlotState(1, 1, 0, 24);
                    setSlotState(9, 1, 0, 24);
                    setSlotState(10, 1, 0, 24);
                }
                setSlotState(49, 1, 0, 24);
                setSlotState(48, 1, 0, 24);
                setSlotState(47, 1, 0, 24);
                setSlotState(46, 7, 0, 24);
                setSlotState(53, 1, 0, 24);
                setSlotState(52, 1, 0, 24);
                setSlotState(50, 1, 0, 24);
                setSlotState(51, 1, 0, 24);
            }
            break;
        case 140:
            appendLog("LEVEL SPRITES 1 OUT OF 2");
            bonusCount = 0;
            // Splits the flagged entries across two calls. With countFlagged() at 7, this step
            // passes 7 / 2 = 3 and step 141 passes 999.
            activateFlagged(countFlagged() / 2);
            break;
        case 141:
            appendLog("LEVEL SPRITES 2 OUT OF 2");
            activateFlagged(999);
            break;
        case 144:
        case 145:
            if (!soundOn2) {
                soundOn2 = true;
                // First call: counts the active slots for the progress label, then primes the
                // queue with one hasPendingSlot call while forceRequest is raised.
                animationCount = countActiveSlots();
                appendLog("[1/".concat(String.valueOf(animationCount)).concat("] - EXEC SPRITE REQ"));
                forceRequest = true;
                hasPendingSlot();
                forceRequest = false;
            } else {
                appendLog("[".concat(String.valueOf(focusIndex + 1)).concat("/")
                        .concat(String.valueOf(animationCount)).concat("] - EXEC SPRITE REQ"));
            }
            // soundOn2 stays true while hasPendingSlot reports more work, so repeating the step
            // continues it; a false result ends it.
            soundOn2 = hasPendingSlot();
            break;
        case 146:
        case 147:
        case 148:
        case 149:
            // Steps 146 to 149 share one slot queue, counted at 146 and split into four parts by
            // call count. With pendingMoves at 10, parts 146, 147 and 148 each allow 10 / 4 = 2
            // calls and part 149 allows 10 - 2 × 3 = 4, covering all 10.
            String partSuffix = "";
            if (!soundOn2) {
                soundOn2 = true;
                if (stepId == 146) {
                    // Only step 146 counts and primes the queue; steps 147 to 149 reuse its
                    // pendingMoves, so step 146 must run first.
                    pendingMoves = countActiveSlots();
                    animationCount = pendingMoves / 4;
                    forceRequest = true;
                    hasPendingSlot();
                    forceRequest = false;
                } else if (stepId == 147) {
                    animationCount = pendingMoves / 4;
                    partSuffix = "2";
                } else if (stepId == 148) {
                    animationCount = pendingMoves / 4;
                    partSuffix = "3";
                } else if (stepId == 149) {
                    animationCount = pendingMoves - (pendingMoves / 4) * 3;
                    partSuffix = "4";
                }
                appendLog("[1/".concat(String.valueOf(animationCount)).concat("] - EXEC REQ ")
                        .concat(partSuffix).concat(" OF 4"));
            } else {
                partSuffix = "".concat(String.valueOf(149 - stepId + 1));
                appendLog("[".concat(String.valueOf(focusIndex + 1)).concat("/")
                        .concat(String.valueOf(animationCount)).concat("] - EXEC REQ ")
                        .concat(partSuffix).concat(" OF 4"));
            }

            // Each call adds one to lifeCount. When it reaches animationCount, the part ends by
            // clearing soundOn2 and lifeCount even if slots are still pending. With fewer than 4
            // slots, parts 146 to 148 get 0 and end after one call.
            soundOn2 = hasPendingSlot();
            lifeCount++;
            if (lifeCount < animationCount) {
                break;
            }
            soundOn2 = false;
            lifeCount = 0;
            break;
        case 150:
            if (!soundOn2) {
                // The sound pack is opened only on the first call; later calls continue until
                // hasPendingRecord reports nothing left.
                openSoundPack("/0");
                soundOn2 = true;
                animationCount = countActiveRecords();
                appendLog("[0/".concat(String.valueOf(animationCount)).concat("] - EXECUTE SOUND REQUESTS"));
            } else {
                appendLog("EXECUTE SOUND REQUESTS");
            }
            soundOn2 = hasPendingRecord();
            break;
        case 155:
            appendLog("LOADING GAME TEXT");
            String textBundle = "/".concat(String.valueOf(getLabel2(hitCount)));
            // Loads block 1 and block 2 + currentLevel2 (level 3 uses block 5), each only when not
            // already present, so running the step again reloads nothing.
            if (!isStringBlockLoaded(1)) {
                loadStringsIfAbsent(textBundle, 1);
            }
            if (!isStringBlockLoaded(2 + currentLevel2)) {
                loadStringsIfAbsent(textBundle, 2 + currentLevel2);
            }
            break;
        case 156:
            appendLog("OPEN PACK (LEVELS)");
            openLevel("/7");
            break;
        case 157:
            appendLog("LOADING LEVEL");
            // Allocates a zeroed flagData when none exists or when hasHeapSnapshot asks for a
            // fresh start. Its length comes from getBankBase(choiceIndex), the same measure that
            // step 159 uses for the flag section.
            if (hasHeapSnapshot || flagData == null) {
                flagData = new int[getBankBase(choiceIndex)];
                for (int i = 0; i < flagData.length; i++) {
                    flagData[i] = 0;
                }
            }
            resetState();
            // Reads from the pack that step 156 opened. Level n uses resource 2n for its
            // definition and 2n + 1 for its script, so level 3 reads resources 6 and 7.
            int levelDefinitionId = 2 * currentLevel2;
            parseRecords(loadCompressedResource(levelDefinitionId));
            int levelScriptId = (2 * currentLevel2) + 1;
            loadScript(loadCompressedResource(levelScriptId));
            break;
        case 158:
            appendLog("INIT SCENE OBJECTS");
            Sprite.initViews();
            break;
        case 159:
            appendLog("READING GAMEPLAY RMS");
            // With hasHeapSnapshot set, the saved game is cleared instead of read. A missing
            // record, or one under 11147 bytes, is replaced through saveGameSlot.
            if (hasHeapSnapshot) {
                clearGameSave();
            } else {
                String saveName = "CSI_MIAMI_2_GAME";
                byte[] saveData = readRecordBytes(saveName);
                if (saveData == null || saveData.length < 11147) {
                    saveGameSlot();
                } else {
                    difficultyByte = saveData[5];
                    // Save header: the int at offset 0 is pendingSlot, byte 4 set to zero means
                    // comboActive, and byte 5 is difficultyByte. buttonHeld is set when a slot is
                    // pending and comboActive is false.
                    pendingSlot = readInt(saveData, 0);
                    comboActive = saveData[4] == 0;
                    if (pendingSlot > -1 && !comboActive) {
                        buttonHeld = true;
                    }
                    choiceIndex = saveData[6];
                    difficulty3 = saveData[7];
                    frameCounter = saveData[8];
                    hasBonus = saveData[9] == 1;
                    cheatsEnabled = saveData[10] == 1;
                    // Uses the screen currently shown when there is one, otherwise the level being
                    // loaded, because step 173 sets currentScreen2 to -1 while loading.
                    int levelIdentifier = currentScreen2 > -1
                            ? currentScreen2
                            : currentLevel2;

                    // choiceIndex selects a bank: getBankOffset gives where its flag section
                    // starts after byte 2412, and getBankBase gives its length.
                    int bankOffset = getBankOffset(choiceIndex);
                    int bankLength = getBankBase(choiceIndex);
                    byte[] targetBuffer = new byte[24];
                    tryDraw(saveData, 11, targetBuffer, 0, 24);
                    for (int x = 0; x < levelTargets.length; x++) {
                        for (int y = 0; y < levelTargets[x].length; y++) {
                            levelTargets[x][y] = readShort(targetBuffer, (y + (x * levelTargets[x].length)) << 1);
                        }
                    }

                    savedCounter = readInt(saveData, 35);
                    // Bit levelIdentifier of animFrame tells whether this level has saved
                    // per-level data; level 2 tests 1 << 2 = 4. Without that bit, only the shared
                    // sections below are restored.
                    if ((animFrame & (1 << levelIdentifier)) != 0) {
                        hudRight = 0;
                        loopCounter = saveData[39];
                        loopIndex = saveData[40];
                        byte[] levelBuffer = new byte[50];
                        // Per-level sections are 50 bytes each, one byte per unit, at bases 291,
                        // 991 and 1691. Level 2 reads state[15] from 391, state[3] from 1091 and
                        // state[5] from 1791, using only the first actorCount bytes.
                        tryDraw(saveData, 291 + (levelIdentifier * 50), levelBuffer, 0, 50);
                        for (int i = 0; i < actorCount; i++) {
                            units[i].state[15] = levelBuffer[i];
                        }
                        levelBuffer = new byte[50];
                        tryDraw(saveData, 991 + (levelIdentifier * 50), levelBuffer, 0, 50);
                        for (int i = 0; i < actorCount; i++) {
                            units[i].state[3] = levelBuffer[i];
                        }
                        levelBuffer = new byte[50];
                        tryDraw(saveData, 1691 + (levelIdentifier * 50), levelBuffer, 0, 50);
                        for (int i = 0; i < actorCount; i++) {
                            units[i].state[5] = levelBuffer[i];
                        }
                        byte[] cameraBuffer = new byte[8];
                        // The camera has 8 bytes per level at 2635 + 8 × level: two ints, each
                        // converted to fixed point with << 8.
                        tryDraw(saveData, 2635 + (levelIdentifier << 3), cameraBuffer, 0, 8);
                        cameraX5 = (readInt(cameraBuffer, 0)) << 8;
                        scrollY = (readInt(cameraBuffer, 4)) << 8;
                        byte[] actorBuffer = new byte[600];
                        // Actors take 75 records of 8 bytes per level, 600 bytes at 2747 + 600 ×
                        // level, so level 2 starts at 3947. Each record holds a short id at 0, a
                        // flags byte at 2, an animation byte at 3, and short x and y at 4 and 6.
                        // Records whose id Sprite.findById does not find are skipped.
                        tryDraw(saveData, 2747 + ((levelIdentifier * 75) << 3), actorBuffer, 0, 600);
                        for (int i = 0; i < 75; i++) {
                            Sprite sprite;
                            if ((sprite = Sprite.findById(readShort(actorBuffer, i << 3))) != null) {
                                sprite.flags = actorBuffer[(i << 3) + 2];
                                sprite.worldX = readShort(actorBuffer, (i << 3) + 4) << 8;
                                sprite.worldY = readShort(actorBuffer, (i << 3) + 6) << 8;
                                // Screen position is recomputed from the new world coordinates
                                // before any animation choice reads screenX.
                                sprite.updateScreenPos();
                                if (sprite.type == 1) {
                                    if (sprite.state[0] == 24) {
                                        if (pendingSlot != -1) {
                                            int direction;
                                            // With a pending slot, the saved animation byte is
                                            // taken by magnitude. Values 1, 3 and 7 select
                                            // animation 1, and 0, 2 and 6 select animation 0. Any
                                            // other value leaves both the animation and
                                            // activeCharacter unchanged.
                                            if ((direction = actorBuffer[(i << 3) + 3]) < 0) {
                                                direction = -direction;
                                            }
                                            if (direction == 7 || direction == 1 || direction == 3 || direction == 7) {
                                                sprite.view.play(1, -1);
                                                activeCharacter = 1;
                                            } else if (direction == 6 || direction == 0
                                                    || direction == 2 || direction == 6) {
                                                sprite.view.play(0, -1);
                                                activeCharacter = 0;
                                            }
                                        }

                                        if (pendingSlot == -1) {
                                            // Without a pending slot, the pixel point (cameraX4 +
                                            // tileSize / 2) >> 8 is compared with the sprite's
                                            // screen x. A sprite left of that point plays
                                            // animation 1, otherwise animation 0.
                                            if ((cameraX4 + (tileSize >> 1)) >> 8 > sprite.screenX) {
                                                sprite.view.play(1, -1);
                                                activeCharacter = 1;
                                            } else {
                                                sprite.view.play(0, -1);
                                                activeCharacter = 0;
                                            }
                                        }
                                    } else if (actorBuffer[(i << 3) + 3] < 0) {
                                        sprite.state[1] = -1 * actorBuffer[(i << 3) + 3];
                                        Animator view = sprite.view;
                                        int animation = sprite.state[1];
                                        view.play(Animator.modeHold, 1);
                                        view.play(animation, 1);
                                        sprite.view.setFrame(sprite.view.getFrame() - 1);
                                    } else {
                                        sprite.state[1] = actorBuffer[(i << 3) + 3];
                                        sprite.view.play(sprite.state[1], -1);
                                    }
                                }
                            }
                        }
                        // On levels where isFree holds, the restored player position becomes both
                        // the cell and anchor points, and homeX and homeY become its cell
                        // coordinates. player must be non-null here.
                        if (isFree(levelIdentifier)) {
                            cellX = player.worldX;
                            cellY = player.worldY;
                            anchorX = player.worldX;
                            anchorY = player.worldY;
                            homeX = toCellX(player.worldX);
                            homeY = toCellY(player.worldY);
                        }
                    }
                    // Shared sections follow at fixed offsets 41, 91, 141, 241 and from 2405 on.
                    // Signed bytes widened to short keep their sign, so a stored 0xFF becomes -1.
                    byte[] collisionFirst = new byte[50];
                    tryDraw(saveData, 41, collisionFirst, 0, 50);
                    for (int i = 0; i < collisionMap.length; i++) {
                        collisionMap[i][1] = (short) (collisionFirst[i]);
                    }
                    byte[] collisionSecond = new byte[50];
                    tryDraw(saveData, 91, collisionSecond, 0, 50);
                    for (int i = 0; i < collisionMap.length; i++) {
                        collisionMap[i][2] = (short) (collisionSecond[i]);
                    }
                    byte[] enemyBuffer = new byte[100];
                    tryDraw(saveData, 141, enemyBuffer, 0, 100);
                    // Each enemyData row takes one byte from the 100-byte section at offset 141.
                    for (int i = 0; i < enemyData.length; i++) {
                        enemyData[i][14] = (short) (enemyBuffer[i]);
                    }
                    byte[] costBuffer = new byte[50];
                    tryDraw(saveData, 241, costBuffer, 0, 50);
                    for (int i = 0; i < costTable.length; i++) {
                        costTable[i] = (short) (costBuffer[i]);
                    }
                    byte[] headerBuffer = new byte[6];
                    tryDraw(saveData, 2405, headerBuffer, 0, 6);
                    bytes6 = new byte[6];
                    for (int i = 0; i < bytes6.length; i++) {
                        bytes6[i] = headerBuffer[i];
                    }
                    int headerIndex = 2411;
                    headerEnd = saveData[headerIndex];
                    byte[] flagBuffer = new byte[bankLength];
                    // Restores the level status section from the gameplay save
                    tryDraw(saveData, 2412 + bankOffset, flagBuffer, 0, bankLength);
                    for (int i = 0; i < flagData.length; i++) {
                        flagData[i] = flagBuffer[i];
                    }
                    byte[] ammoBuffer = new byte[10];
                    tryDraw(saveData, 2426, ammoBuffer, 0, 10);
                    for (int i = 0; i < ammoCounts.length; i++) {
                        ammoCounts[i] = ammoBuffer[i];
                    }
                    byte[] arrayBuffer = new byte[40];
                    tryDraw(saveData, 2436, arrayBuffer, 0, 40);
                    for (int i = 0; i < flagArray.length; i++) {
                        // Two bytes per entry, read by readShort at offsets 0, 2, 4 and so on.
                        flagArray[i] = readShort(arrayBuffer, i << 1);
                    }
                    byte[] sequenceBuffer = new byte[10];
                    tryDraw(saveData, 2476, sequenceBuffer, 0, 10);
                    for (int i = 0; i < animSequence.length; i++) {
                        animSequence[i] = sequenceBuffer[i];
                    }
                    byte[] slotBuffer = new byte[100];
                    tryDraw(saveData, 2486, slotBuffer, 0, 100);
                    for (int i = 0; i < activeSlots.length; i++) {
                        // Only a stored 1 becomes true; every other byte reads as false.
                        activeSlots[i] = slotBuffer[i] == 1;
                    }
                    byte[] cooldownBuffer = new byte[10];
                    tryDraw(saveData, 2586, cooldownBuffer, 0, 10);
                    for (int i = 0; i < cooldowns.length; i++) {
                        cooldowns[i] = cooldownBuffer[i];
                    }
                    byte[] byteDBuffer = new byte[7];
                    tryDraw(saveData, 2596, byteDBuffer, 0, 7);
                    for (int i = 0; i < byteD.length; i++) {
                        byteD[i] = byteDBuffer[i];
                    }
                    byte[] boolBuffer = new byte[4];
                    tryDraw(saveData, 2603, boolBuffer, 0, 4);
                    for (int i = 0; i < boolArray.length; i++) {
                        boolArray[i] = boolBuffer[i] == 1;
                    }
                    byte[] boolListBuffer = new byte[boolList.length];
                    tryDraw(saveData, 2607, boolListBuffer, 0, boolList.length);
                    for (int i = 0; i < boolList.length; i++) {
                        boolList[i] = boolListBuffer[i] == 1;
                    }
                    // Top-row levels also restore one byte per choiceIndex at 2617 and 2619, plus
                    // one stat byte per unitStats row, read from 2621 + bankOffset into column 6.
                    if (isTopRowSlot(currentLevel2)) {
                        bonusC = saveData[2617 + choiceIndex];
                        buttonState = saveData[2619 + choiceIndex];
                        byte[] statsBuffer = new byte[14];
                        tryDraw(saveData, 2621 + bankOffset, statsBuffer, 0,
                                unitStats.length);
                        for (int i = 0; i < unitStats.length; i++) {
                            unitStats[i][6] = (short) (statsBuffer[i]);
                        }
                    }
                }
            }

            // Cleared on every path, so a fresh start requested through hasHeapSnapshot applies to
            // one load only.
            hasHeapSnapshot = false;
            break;
        case 160:
            openLevel("/6");
            // Pack '/6' stays open for the map, the tiles and, on first use, the icon table, and
            // closes once at the end.
            loadMap(currentLevel2);
            loadTiles(currentLevel2);
            if (enemyTable == null) {
                loadIconTable();
            }
            releaseStreams();
            break;
        case 161:
            appendLog("REQUEST COMMON SPRITES");
            // Passes -1 for the whole request; steps 162 and 163 pass 0 and 1, which their logs
            // label as the two halves.
            enableSlots(-1);
            break;
        case 162:
            appendLog("REQUEST COMMON SPRITES 1 OF 2");
            enableSlots(0);
            break;
        case 163:
            appendLog("REQUEST COMMON SPRITES 2 OF 2");
            enableSlots(1);
            break;
        case 164:
            appendLog("INIT GAME SYSTEMS");
            cameraX5 = 0;
            scrollY = 0;
            // View size in 8-bit fixed point: 640 × 360 gives 163840 × 92160.
            viewWidth = (screenWidth) << 8;
            viewHeight = (screenHeight) << 8;
            targetX = 0;
            targetY = 0;
            accelX = 0;
            accelY = 0;
            branchFlag = 0;
            hudTop = 0;
            hudRight = 0;
            resetOptions();
            resetCounters();
            drawingOverlay = false;
            resetRowBuffer();
            boolArray = new boolean[4];
            boolArray[0] = false;
            boolArray[0 + 1] = true;
            boolArray[0 + 2] = true;
            boolArray[0 + 3] = true;
            resetCounters2();
            resetTimer();
            fadeActive = true;
            dragFlag = -1;
            resetScores();
            flagCount = 10;
            boolList = new boolean[10];
            // cursorSprite is built on sprites[2], so that sheet is loaded first if it is missing.
            if (sprites[2] == null) {
                loadSprite(2, 1, 0, 24);
            }
            cursorSprite = new Animator(sprites[2], 0, 0);
            cursorSprite.play(0 + 5, -1);
            initFlags();
            // Only the first run zeroes these; once dirty is true, later runs keep whatever values
            // they hold.
            if (!dirty) {
                loopCounter = 0;
                loopIndex = 0;
                dirty = true;
            }
            resetTimer2();
            cameraTargetX = 0;
            cameraTargetY = 0;
            textStartX = 0;
            textStartY = 0;
            textEndX = 0;
            textEndY = 0;
            cutsceneActive = false;
            loadSprites();
            if (!effectsReady) {
                initEffects();
            }
            if (isFree(currentLevel2)) {
                initGame();
            }
            hudRight = 0;
            // Fixed-point arguments: -140 << 8 is -35840, and 15360 is 60 << 8.
            setPosition((-140 << 8), 15360, true);
            buttonHeld = false;
            flagA = false;
            break;
        case 165:
            // Steps 165 to 168 open pack '/6' only when their table is still null. Steps 165 and
            // 166 clear an existing table instead of reading it again.
            if (enemyData == null) {
                openLevel("/6");
                loadSpriteTable();
                releaseStreams();
            } else {
                clearSpriteFlags();
            }
            break;
        case 166:
            if (collisionMap == null) {
                openLevel("/6");
                loadTableB();
                releaseStreams();
            } else {
                clearTableB();
            }
            break;
        case 167:
            if (frameData == null) {
                openLevel("/6");
                loadShapeTable();
            }
            // unitStats loads only for top-row levels, the same levels on which step 159 restores
            // its column 6. releaseStreams runs even when neither table needed loading.
            if (unitStats == null && isTopRowSlot(currentLevel2)) {
                openLevel("/6");
                loadFrames();
            }
            releaseStreams();
            break;
        case 168:
            if (mapColumns == null) {
                openLevel("/6");
                loadTableA();
                releaseStreams();
            }
            break;
        case 169:
            appendLog("REQUEST PORTRAITS");
            // Portrait slots are 15 to 23, that is index 1 to 9 plus 14; this loop never reads
            // index 0.
            for (int i = 1; i < 10; i++) {
                if (effectTimers[i] != 0) {
                    setSlotState(i + 14, 1, 0, 24);
                }
            }
            break;
        case 171:
            appendLog("INIT INTERROGATION SYSTEM");
            initMenuArrays();
            break;
        case 172:
            appendLog("LOAD INTERROGATION SYSTEM");
            openLevel("/DIA");
            // Each flagged dialogue loads from the '/DIA' pack; the flag is cleared for all ten,
            // whether loaded or not.
            for (int i = 0; i < 10; i++) {
                if (dialogueLoaded[i]) {
                    dialogues[i].load(i);
                }
                dialogueLoaded[i] = false;
            }
            break;
        case 173:
            appendLog("Initialize gameplay loading");
            // Remembers the screen being left. currentScreen2 stays -1 until step 174, and
            // refreshSelection receives true when there was no previous screen or it was a top-row
            // level.
            previousLevel = currentScreen2;
            currentScreen2 = -1;
            refreshSelection(previousLevel == -1 || isTopRowSlot(previousLevel));
            break;
        case 174:
            appendLog("Finalize gameplay loading");
            // Completes the hand-over: the loaded level becomes currentScreen2 and currentLevel2
            // returns to -1. This step must therefore run after every step that reads
            // currentLevel2.
            currentScreen2 = currentLevel2;
            currentLevel2 = -1;
            break;
        case 175:
            appendLog("LOADING CHEATS");
            openLevel("/6");
            loadFrames2();
            break;
        case 176:
            appendLog("EXECUTE CHEATS");
            if (cheatCol > -1) {
                int cheatGroup;
                // Both rows map columns the same way: 0 to 2 give group 0, 3 to 5 give group 1, 6
                // to 8 give group 2, and 9 or 10 give group 3. Any other column or row gives -1;
                // for example, column 7 gives 2.
                switch (cheatRow) {
                case 0:
                    switch (cheatCol) {
                    case 0:
                    case 1:
                    case 2:
                        cheatGroup = 0;
                        break;
                    case 3:
                    case 4:
                    case 5:
                        cheatGroup = 1;
                        break;
                    case 6:
                    case 7:
                    case 8:
                        cheatGroup = 2;
                        break;
                    case 9:
                    case 10:
                        cheatGroup = 3;
                        break;
                    default:
                        cheatGroup = -1;
                    }
                    break;
                case 1:
                    switch (cheatCol) {
                    case 0:
                    case 1:
                    case 2:
                        cheatGroup = 0;
                        break;
                    case 3:
                    case 4:
                    case 5:
                        cheatGroup = 1;
                        break;
                    case 6:
                    case 7:
                    case 8:
                        cheatGroup = 2;
                        break;
                    case 9:
                    case 10:
                        cheatGroup = 3;
                        break;
                    default:
                        cheatGroup = -1;
                    }
                    break;
                default:
                    cheatGroup = -1;
                }
                // difficulty3 takes the group before loadLevelData runs with the pending row and
                // column. Both are then reset to -1, so the step acts once per request.
                difficulty3 = cheatGroup;
                loadLevelData(cheatRow, cheatCol);
                cheatRow = -1;
                cheatCol = -1;
            }
            break;
        case 177:
            appendLog("LOADING PERMANENT GAME SYSTEMS");
            // Allocates the arrays that steps 38 and 159 fill; running this step again discards
            // their contents.
            levelTargets = new int[4][3];

            animFrames = new int[1 + 1][3][4];
            resetScores();
            initPermanentSystems();
            break;
        case 180:
            appendLog("UNLOAD OBJECTS FROM PREVIOUS LEVEL");
            // Drops the level's object references and resets its counts, with bonusCount left
            // alone and bonusC set to -1.
            counters = null;
            activeDialog = null;
            units = null;
            actorCount = 0;
            activeSound = null;
            bonusC = -1;
            allSprites = null;
            popupCount = 0;
            effectItems = null;
            dispatchCommand = null;
            activeItem = null;
            enemies = null;
            coinCount = 0;
            itemSprites = null;
            actorCount2 = 0;
            Sprite.removeAll();
            dialogues = null;
            currentDialogue = null;
            currentNpc = null;
            break;
        case 181:
            appendLog("UNLOAD LEVEL SPECIFIC GAMEPLAY TEXT");
            // Releases string blocks 2 to 15, which covers every 2 + currentLevel2 block that step
            // 155 loads for levels 0 to 13.
            for (int i = 0; i < 12 + 2; i++) {
                if (isStringBlockLoaded(i + 2)) {
                    releaseStrings(i + 2);
                }
            }
            break;
        case 182:
            appendLog("UNLOAD COMMON GAMEPLAY TEXT");
            if (isStringBlockLoaded(1)) {
                releaseStrings(1);
            }
            break;
        case 183:
            appendLog("UNLOAD LEVEL SPECIFIC GAMEPLAY SPRITES");
            if (effectsReady) {
                releaseEffects();
            }
            releaseFlags();
            if (!isAlternateSlot(currentLevel2)) {
                setSlotState(49, 65535, 1, 0);
                setSlotState(48, 65535, 1, 0);
                setSlotState(47, 65535, 1, 0);
                setSlotState(46, 65535, 1, 0);
                setSlotState(53, 65535, 1, 0);
                setSlotState(52, 65535, 1, 0);
                setSlotState(50, 65535, 1, 0);
                setSlotState(51, 65535, 1, 0);
            }
            if (sprites[61] != null) {
                setSlotState(61, 65535, 1, 0);
            }
            arrowLeft = null;
            arrowRight = null;
            slotWidgets = null;
            sfxEnabled = null;
            levelSprites = null;
            actorIds = null;
            player = null;
            bannerSprite = null;
            // Entries are nulled in place, so each array keeps its length while no longer holding
            // the level's objects.
            if (actors != null) {
                for (int i = 0; i < actors.length; i++) {
                    actors[i] = null;
                }
            }
            if (actorSprites != null) {
                for (int i = 0; i < actorSprites.length; i++) {
                    actorSprites[i] = null;
                }
            }
            if (buttons != null) {
                for (int i = 0; i < buttons.length; i++) {
                    buttons[i] = null;
                }
            }
            break;
        case 184:
            appendLog("UNLOAD COMMON GAMEPLAY SPRITES");
            // Each common sheet is released only if loaded, and the outer check skips everything
            // when the sheet array itself is null.
            if (sprites != null) {
                if (sprites[9] != null) {
                    setSlotState(9, 65535, 1, 0);
                }
                if (sprites[6] != null) {
                    setSlotState(6, 65535, 1, 0);
                }
                if (sprites[7] != null) {
                    setSlotState(7, 65535, 1, 0);
                }
                if (sprites[10] != null) {
                    setSlotState(10, 65535, 1, 0);
                }
                if (sprites[2] != null) {
                    setSlotState(2, 65535, 1, 0);
                }
                if (sprites[0] != null) {
                    setSlotState(0, 65535, 1, 0);
                }
                if (sprites[11] != null) {
                    setSlotState(11, 65535, 1, 0);
                }
                if (sprites[12] != null) {
                    setSlotState(12, 65535, 1, 0);
                }
                if (sprites[13] != null) {
                    setSlotState(13, 65535, 1, 0);
                }
                if (sprites[24] != null) {
                    setSlotState(24, 65535, 1, 0);
                }
                if (sprites[61] != null) {
                    setSlotState(61, 65535, 1, 0);
                }
            }
            break;
        case 185:
            appendLog("UNLOAD PORTRAITS");
            // Releases portrait slots 15 to 23 except the one for lastEffect, and zeroes the
            // matching timers when effectTimers exists.
            for (int i = 1; i < 10; i++) {
                if (i != lastEffect) {
                    setSlotState(i + 14, 65535, 1, 0);
                }
                if (effectTimers != null) {
                    effectTimers[i] = 0;
                }
            }
            break;
        case 186:
            appendLog("UNLOAD SPLASH");
            // Reverses step 33 by dropping the splash image and releasing slots 5 and 4.
            if (images[0] != null) {
                images[0] = null;
            }
            setSlotState(5, 65535, 1, 0);
            setSlotState(4, 65535, 1, 0);
            break;
        case 187:
            if (isScriptRunning()) {
                stopScript();
            }
            break;
        case 188:
            appendLog("UNLOAD TITLE SPRITES");
            // Step 189 requests slots 4, 3, 5, 2 and 0, but this unload releases only slots 3 and
            // 5.
            setSlotState(3, 65535, 1, 0);
            setSlotState(5, 65535, 1, 0);
            break;
        case 189:
            appendLog("LOAD TITLE SPRITES");
            setSlotState(4, 7, 0, 24);
            setSlotState(3, 1, 0, 24);
            setSlotState(5, 1, 0, 24);
            setSlotState(2, 1, 0, 24);
            setSlotState(0, 1, 0, 24);
            break;
        case 190:
            appendLog("MINIGAME SPRITE REQ");
            // Uses the same -1, 0 and 1 split as steps 161 to 163, applied to the entry selected
            // by livesLeft.
            loadMenuIcons(livesLeft, -1);
            break;
        case 191:
            appendLog("MINIGAME SPRITE 1 OF 2");
            loadMenuIcons(livesLeft, 0);
            break;
        case 192:
            appendLog("MINIGAME SPRITE 2 OF 2");
            loadMenuIcons(livesLeft, 1);
            break;
        case 193:
            appendLog("LOAD MINIGAME TEXT");
            break;
        case 194:
            appendLog("LOAD MINIGAME MISC");
            openPhotoView(livesLeft, -1);
            break;
        case 198:
            // The array is rebuilt on every run, so it records only the requests made by the
            // latest run.
            spriteLoaded = new boolean[eventTypes.length];
            for (int i = 0; i < eventTypes.length; i++) {
                if (sprites[eventTypes[i]] == null) {
                    setSlotState(eventTypes[i], 1, 0, 24);
                    spriteLoaded[i] = true;
                }
            }
            break;
        case 199:
            releaseImages(false);
            break;
        case 200:
            ensureSprites(true);
            break;
        case 201:
            ensureSprites(false);
            break;
        case 210:
            // Loads the two extra parts of sprite 24 and picks its variant for the level
            openLevel("/8");
            if (sprites[24] != null) {
                int partIndex = 0;
                byte[] partData = (byte[]) loadCompressedResource(partIndex);
                sprites[24].setPart(partIndex, partData);
                partIndex = 1;
                partData = (byte[]) loadCompressedResource(partIndex);
                sprites[24].setPart(partIndex, partData);
                // isActionCode(currentLevel2) selects variant 1, otherwise 0. When sprites[24] is
                // absent nothing is read, but the pack is still closed.
                boolean useAlternate = isActionCode(currentLevel2);
                sprites[24].setVariant(useAlternate ? 1 : 0);
            }
            releaseStreams();
            break;
        default:
            appendLog("UNKNOWN!!!");
            break;
        }
    }

}
