/*
 * Interprets command scripts for numbered script slots and keeps all game state in static fields
 * that the commands read and change. Each script is a flat array of shorts in which an opcode is
 * followed by exactly opcodeArgCounts[opcode] arguments. For every slot, the slot arrays hold the
 * script id, the position of the next command, wait bits, block depth and a countdown.
 * processScripts runs the current slot's commands until one adds a wait bit, switches to another
 * slot or reaches the end. Commands that open a screen usually call setGameState and then add a
 * wait bit, so the next call resumes at the same position only after other code clears that bit.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * All state is static, so every instance and helper shares one copy, and script commands write
 * many of these fields directly.
 */
public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {
    private static int viewState;
    private static int scrollState;
    private static int inputDelay;
    private static int loadStep;
    private static int menuCursor;
    private static int menuTop;
    private static int menuCount;
    private static boolean paused;
    private static boolean soundOn;
    private static int frameCount;
    private static int[][] layerData;
    private static int currentArea;
    private static int currentLocation;
    private static int currentChapter;
    private static int scriptCounter;
    static int playerSlot;
    private static boolean vibrationOn;
    private static boolean hintsOn;
    private static boolean needsRepaint;
    private static int[] lineWidths;
    private static int[] pauseMenuItems;
    private static int[] activeMenuItems;
    private static int menuId;
    private static boolean redrawAll;
    private static boolean loading;
    private static short[] textOffsets;
    private static byte[] textData;
    private static int[] scoreTable;
    private static int[] bonusTable;
    /**
     * Bit field of progress; command 125 sets bit currentChapter + 14, so chapter 0 uses bit 14
     * and chapter 2 uses bit 16.
     */
    private static int progressFlags;
    private static int previousLocation;
    private static int chapterState;
    private static int nextScreen;
    private static int screenTimer;
    private static Actor[] actors;
    private static Actor[] props;
    private static short[][] locationData;
    private static int[] locationStates;
    private static Actor cursorActor;
    private static Actor[] speakerActors;
    private static Actor[] partnerActors;
    private static Actor[] extraActors;
    private static Actor[] effectActors;
    static int cameraX;
    static int cameraY;
    private static int viewWidth;
    private static int viewHeight;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int sceneVariant;
    private static int activeActorId;
    private static AnimSprite[] effectSprites;
    private static boolean cutsceneMode;
    private static int[][] tileMap;
    /**
     * Fixed queue filled by command 115, with eventQueueSize counting the used entries; once ten
     * are stored, further events are dropped.
     */
    private static int[] eventQueue;
    private static int eventQueueSize;
    private static int transitionType;
    private static int transitionTimer;
    static int[] savedValues;
    private static int lastKey;
    static int volume;
    private static int selectedSlot;
    /**
     * Item held by each slot, -1 when empty; command 25 computes a result only for entries above
     * -1.
     */
    private static int[] slotItems;
    /**
     * Result per slot, written by computeSlotValue when command 25 runs in game state 18.
     */
    private static int[] slotResults;
    private static int slotPhase;
    private static int slotGoal;
    /**
     * Set with pendingSlotItem by command 27 when the selected slot should receive a different
     * item, so that placement happens later rather than at once.
     */
    private static boolean slotChangePending;
    private static int pendingSlotItem;
    /**
     * Rows indexed by evidence id; commands read column 0 as name text, 5 and 7 as image and
     * frame, 8 as category, 9 as a script id, 13 as a highlight value and 14 as status, where
     * status 1 counts as found.
     */
    private static short[][] evidenceData;
    private static int objectiveId;
    private static int objectiveProgress;
    static int listCursor;
    /**
     * One byte per item, nonzero meaning unlocked; commands 57 and 58 write 1 and command 2 builds
     * its list from the nonzero entries.
     */
    private static byte[] unlockedItems;
    private static int selectionContext;
    private static short[][] contextData;
    private static int unlockedCount;
    private static int visibleCount;
    private static int listLastRow;
    private static boolean selectionCancelable;
    private static AnimSprite listArrowSprite;
    private static AnimSprite listCursorSprite;
    /**
     * Index given to the latest command 57; command 2 opens the list on this item if it is still
     * unlocked.
     */
    private static byte lastUnlockedItem;
    /**
     * Maps each list row to an item index, holding only unlocked items in ascending order, so its
     * length equals unlockedCount.
     */
    private static int[] unlockedIndices;
    private static int listScroll;
    private static int listAnimFrame;
    /**
     * Task rows: column 0 is name text, column 1 a status (1 and 2 pick the popup, command 84
     * turns every 2 into 3) and column 2 a counter raised by 16 and compared by 41 to 45.
     */
    private static short[][] taskData;
    private static int followedActorId;
    private static int selectedLocation;
    private static short[][] locationInfo;
    static int selectedEvidence;
    static int foundEvidenceCount;
    private static int questionIndex;
    private static int answerResult;
    private static int questionCount;
    /**
     * One bit per question index, set by command 34; a byte has room for indexes 0 to 7.
     */
    private static byte answeredMask;
    /**
     * Answer per question index, written by commands 32 and 33 and compared by 35.
     */
    private static int[] answers;
    private static boolean answerPending;
    private static int dialogId;
    private static boolean dialogActive;
    private static boolean taskStartedShown;
    private static boolean taskDoneShown;
    private static boolean evidenceFoundShown;
    private static CaseFile[] cases;
    private static int caseIndex;
    private static int caseStage;
    public static int caseNumber;
    private static CaseFile currentCase;
    private static Interaction currentInteraction;
    private static int caseTimer;
    private static boolean caseIntroShown;
    private static boolean caseHudVisible;
    private static boolean caseInputEnabled;
    private static boolean caseFinished;
    static boolean hintShown;
    static boolean toolUsed;
    static boolean evidenceCollected;
    static boolean labVisited;
    static boolean suspectQuestioned;
    static boolean reportFiled;
    static int selectedClue;
    private static int[] caseView;
    private static int caseSpawnPoint;
    static int[] caseScores;
    private static int caseSpawnRoom;
    private static int caseSelection;
    private static int[] caseLinks;
    static int casePage;
    static int[] caseDefaultStages;
    /**
     * Per-case state: 0 makes command 55 start the case afresh, 55 then sets it to 1, 56 resets it
     * to 0 and 49 tests it.
     */
    static int[] caseStates;
    /**
     * Marks evidence ids in the current case; rebuilt from evidence status 1 only when a case
     * starts fresh.
     */
    static boolean[] evidenceInCase;
    private static AnimSprite caseTitleSprite;
    private static AnimSprite casePanelSprite;
    private static AnimSprite caseIconSprite;
    private static boolean caseSummaryShown;
    private static boolean[] unlockedFeatures;
    /**
     * Script counters tested by commands 87 to 91 and changed by 92 to 94.
     */
    private static short[] scriptVars;
    /**
     * Script bodies indexed by script id; when the whole table is null, processScripts returns
     * before touching any slot.
     */
    private static short[][] scripts;
    /**
     * Number of argument shorts after each opcode; every skip, jump and scan steps by 1 plus this
     * count, so a wrong count misreads every later command of that script.
     */
    private static byte[] opcodeArgCounts;
    /**
     * Script id run by each slot, with -1 meaning no script and ending the slot's turn.
     */
    private static int[] slotScript;
    /**
     * Index of the slot's next command; it stays on a command that switched slots until the step
     * at the end of processScripts moves past it.
     */
    private static int[] slotPosition;
    /**
     * Bits that pause the slot; commands only run while this is zero, and bit 1 is the timed wait
     * counted down through slotTimer.
     */
    private static int[] slotWaitFlags;
    /**
     * Block nesting of the slot, raised by 36, lowered by 40 and shifted by command 106 by the net
     * change of the rest of the script.
     */
    private static int[] slotDepth;
    /**
     * Countdown of the timed wait, lowered by frameDelta on each call and set to -1 when it runs
     * out.
     */
    private static int[] slotTimer;
    private static int currentScriptSlot;
    /**
     * Progress value stored by command 99 together with progressNew; together with resumed it lets
     * command 40 clamp negative depth to 0.
     */
    private static int savedProgress;
    private static boolean progressNew;
    /**
     * With markedSlot and markedPosition, records where command 105 ran.
     */
    private static int markedScript;
    private static int markedSlot;
    private static int markedPosition;
    private static boolean resumed;
    private static boolean scriptSkipped;
    /**
     * Switches written by command 83; an entry is true only when the argument is exactly 1.
     */
    private static boolean[] switches;
    private static boolean optionalFlag;
    private static AnimSprite hintSprite;
    /**
     * Bounds from which command 122 picks a shake duration, passing rangeEnd + 1 to randomInRange.
     */
    private static int rangeStart;
    private static int rangeEnd;
    private static int shakeType;
    private static int shakeTimer;
    private static int shakeDuration;
    private static boolean shakeActive;
    /**
     * Base per player slot that command 98 adds to its argument to give targetScore.
     */
    private static int[] slotProgressBase;
    private static boolean bonusAvailable;
    private static int targetScore;
    private static int timeLimit;
    private static int timeBonus;
    private static Actor popupActor;
    private static int popupType;
    private static AnimSprite frameSprite;
    private static int popupX;
    private static int popupY;
    private static boolean tutorialEnabled;
    private static int tutorialStep;
    private static int tutorialTimer;
    private static int choiceId;
    private static boolean featureSupported;
    private static int highlightValue;
    private static Actor currentSpeaker;
    private static AnimSprite arrowLeftSprite;
    private static AnimSprite arrowRightSprite;
    private static Actor currentPartner;
    public static int score;
    public static SpriteSheet[] spriteSheets;
    private static int transitionPhase;
    /**
     * Amount subtracted from a timed wait's countdown each time processScripts runs.
     */
    static int frameDelta;
    private static Random random;

    /**
     * Runs the commands of the active script slot until it waits, jumps or ends.
     * Returns true when no script slot is active.
     */
    private static boolean processScripts() {
        // With no script table loaded this returns false, the same value a busy slot returns.
        if (scripts == null) {
            return false;
        }
        // A slot runs only when one is selected and it has both a position and a script; otherwise
        // control falls to the final return true.
        if (currentScriptSlot != -1 && slotPosition[currentScriptSlot] != -1 && slotScript[currentScriptSlot] != -1) {
            // Of all wait bits, only the timed wait is resolved here; any other bit makes the call
            // return at once and stays until the code owning it clears it.
            if (slotWaitFlags[currentScriptSlot] > 0) {
                if (!hasWaitFlag(1)) {
                    return false;
                }
                // Worked example: timer 500 with frameDelta 40 leaves 20 after twelve calls and
                // -20 after the thirteenth, which ends the wait.
                slotTimer[currentScriptSlot] -= frameDelta;
                if (slotTimer[currentScriptSlot] > 0) {
                    return false;
                }
                slotTimer[currentScriptSlot] = -1;
                // If other wait bits were set together with bit 1, the loop below still does not
                // run after this.
                clearWaitFlag(1);
            }
            // Only command 106 sets this flag, so it reports a skip for the current call only.
            scriptSkipped = false;
            // args is filled once per call and only overwritten up to each command's count, so
            // entries past that count hold -1 or a value from an earlier command in the same run.
            short[] args = new short[10];
            for (int i = 0; i < 10; i++) {
                args[i] = -1;
            }
            short opcode = -1;
            if (currentScriptSlot >= scripts.length) {
                return false;
            }
            if (scripts[slotScript[currentScriptSlot]] == null) {
                return false;
            }
            // Remembers the starting slot; a command that starts or calls another script may
            // change currentScriptSlot, and the check after the switch then stops the loop.
            int slot = currentScriptSlot;
            // The loop ends when the script runs out or a command adds a wait bit to this slot.
            while (slotPosition[currentScriptSlot] < scripts[slotScript[currentScriptSlot]].length
                    && slotWaitFlags[currentScriptSlot] == 0) {
                opcode = scripts[slotScript[currentScriptSlot]][slotPosition[currentScriptSlot]];
                // inside a branch that is not taken only the block commands are read
                if (getBlockMode() == 1 && getConditionValue() == 0 && opcode != 36 && opcode != 38 && opcode != 37 && opcode != 40
                        || getBlockMode() == 2 && opcode != 40 && opcode != 36) {
                    // Mode 1 with condition 0 is a branch whose test failed, so only 36, 37, 38
                    // and 40 still run to track nesting and later branches; mode 2 skips to the
                    // block end and lets only 36 and 40 through so the depth stays in step.
                    slotPosition[currentScriptSlot] += 1 + opcodeArgCounts[opcode];
                    continue;
                }
                byte argCount = opcodeArgCounts[opcode];
                for (int i = 0; i < argCount; i++) {
                    // Arguments are the shorts directly after the opcode.
                    args[i] = scripts[slotScript[currentScriptSlot]][slotPosition[currentScriptSlot] + 1 + i];
                }
                switch (opcode) {
                    case 2:
                        {
                            short context = args[0];
                            boolean cancelable = args[1] > 0;
                            listCursor = 0;
                            selectionContext = context;
                            selectionCancelable = cancelable;
                            unlockedCount = 0;
                            // First pass counts unlocked items so unlockedIndices can be sized
                            // exactly.
                            for (int i = 0; i < unlockedItems.length; i++) {
                                if (unlockedItems[i] != 0) {
                                    unlockedCount++;
                                }
                            }
                            int lastIndex = -1;
                            unlockedIndices = new int[unlockedCount];
                            int count = 0;
                            // Second pass fills row-to-item indices and finds lastIndex, the row
                            // of lastUnlockedItem, leaving it at -1 when that item is not
                            // unlocked.
                            for (int i = 0; i < unlockedItems.length; i++) {
                                if (unlockedItems[i] != 0) {
                                    unlockedIndices[count] = i;
                                    if (lastUnlockedItem == i) {
                                        lastIndex = count;
                                    }
                                    count++;
                                }
                            }
                            // At most two rows are visible; listLastRow is 12 + visibleCount - 1,
                            // giving 13 for two rows, 12 for one and 11 for an empty list.
                            visibleCount = unlockedCount < 2 ? unlockedCount : 2;
                            listLastRow = 12 + visibleCount - 1;
                            AnimSprite arrow = new AnimSprite(spriteSheets[6], 415, 119);
                            listArrowSprite = arrow;
                            arrow.setAnimation(AnimSprite.DEFAULT_ANIMATION, 1);
                            arrow.setAnimation(0, -1);
                            AnimSprite cursor = new AnimSprite(spriteSheets[0], 0, 0);
                            listCursorSprite = cursor;
                            cursor.setAnimation(AnimSprite.DEFAULT_ANIMATION, 1);
                            cursor.setAnimation(0, -1);
                            listAnimFrame = 0;
                            // Starts in the middle: the cursor first becomes unlockedCount / 2 and
                            // is then split so the cursor ends at half and listScroll holds the
                            // rest; with five items and two visible, the cursor is 2, half is 0,
                            // the scroll becomes 2 and the cursor 0.
                            listCursor = unlockedCount / 2;
                            int half;
                            if ((half = (visibleCount - 1) / 2) < 0) {
                                half = 0;
                            }
                            int scroll = listCursor - half;
                            listCursor -= scroll;
                            listScroll = scroll;
                            // start the list on the item unlocked last
                            if (lastIndex > -1) {
                                // Worked example: five items with lastIndex 0 give cursor 1 and
                                // scroll -1, which the negative check turns into 4 by adding
                                // unlockedCount.
                                listCursor = visibleCount / 2;
                                if ((listScroll = lastIndex - visibleCount / 2) < 0) {
                                    listScroll += unlockedCount;
                                }
                            }
                            // The script waits on bit 32 while the selection screen of state 20 is
                            // open.
                            playSound(22);
                            setGameState(20);
                            addWaitFlag(32);
                            break;
                        }
                    case 3:
                        // Starts the script at column 3 of the selected context row only when a
                        // selection exists; the wait bit is added first, to the slot that issued
                        // the command.
                        if (selectionContext > -1) {
                            addWaitFlag(32);
                            startScript(contextData[selectionContext][3], false);
                        }
                        break;
                    case 4:
                        // Waits on whatever bits the script supplies.
                        addWaitFlag(args[0]);
                        break;
                    case 5:
                        // Timed wait: bit 1 with args[0] as the countdown, which the top of this
                        // method counts down on later calls.
                        addWaitFlag(1);
                        slotTimer[currentScriptSlot] = args[0];
                        break;
                    case 6:
                        // Stops all actors, starts the walk and waits on bit 2; command 7 walks
                        // without stopping others or waiting.
                        haltActors();
                        walkTo(args[0], args[1]);
                        addWaitFlag(2);
                        break;
                    case 7:
                        walkTo(args[0], args[1]);
                        break;
                    case 8:
                        // Message, like the popup commands below, enters state 19 and waits on bit
                        // 16.
                        showMessage(args[0], args[1], -1, -1, false, true);
                        setGameState(19);
                        addWaitFlag(16);
                        break;
                    case 9:
                        {
                            short[] evidence = evidenceData[args[0]];
                            // The evidence status picks the popup title: 1 also sets
                            // evidenceFoundShown, 8 changes the sound from 20 to 7, and other
                            // values keep title -1.
                            short status = evidence[14];
                            short nameId = evidence[0];
                            int title = -1;
                            short imageId = evidence[5];
                            short imageFrame = evidence[7];
                            int sound = 20;
                            switch (status) {
                                case 1:
                                    title = 1328;
                                    evidenceFoundShown = true;
                                    break;
                                case 2:
                                    title = 1329;
                                    break;
                                case 8:
                                    title = 1331;
                                    sound = 7;
                                    break;
                                default:
                                    break;
                            }
                            playSound(sound);
                            showPopup(1, nameId, title, imageId, imageFrame, true, false);
                            setGameState(19);
                            addWaitFlag(16);
                            break;
                        }
                    case 10:
                        triggerActor(args[0], args[1]);
                        break;
                    case 11:
                        {
                            short[] task = taskData[args[0]];
                            // Task status 1 shows frame 0 and sets taskStartedShown; status 2
                            // shows frame 2 with sound 18 and sets taskDoneShown; other values
                            // keep title and frame at -1.
                            short status = task[1];
                            short nameId = task[0];
                            int title = -1;
                            int imageFrame = -1;
                            int sound = 20;
                            switch (status) {
                                case 1:
                                    title = 1332;
                                    imageFrame = 0;
                                    taskStartedShown = true;
                                    break;
                                case 2:
                                    title = 1334;
                                    imageFrame = 2;
                                    sound = 18;
                                    taskDoneShown = true;
                                    break;
                                default:
                                    break;
                            }
                            playSound(sound);
                            showPopup(2, nameId, title, 2, imageFrame, true, false);
                            setGameState(19);
                            addWaitFlag(16);
                            break;
                        }
                    case 12:
                        // Writes the task status that later popups and command 46 read.
                        taskData[args[0]][1] = args[1];
                        break;
                    case 13:
                        {
                            // While chapterState is 1 in chapter 0, this popup is neither shown
                            // nor waited on, so the script continues at once; command 15 uses the
                            // same rule.
                            if (chapterState == 1 && currentChapter == 0) {
                                break;
                            }
                            short[] context = contextData[args[0]];
                            short nameId = context[0];
                            playSound(20);
                            showPopup(3, nameId, 1335, 0, context[2], false, false);
                            setGameState(19);
                            addWaitFlag(16);
                            break;
                        }
                    case 14:
                        {
                            // Uses column 2 of the location row as the name text.
                            short nameId = locationData[args[0]][2];
                            playSound(20);
                            showPopup(4, nameId, 1337, 2, 4, true, false);
                            setGameState(19);
                            addWaitFlag(16);
                            break;
                        }
                    case 15:
                        {
                            if (chapterState == 1 && currentChapter == 0) {
                                break;
                            }
                            short nameId = args[0];
                            playSound(20);
                            showPopup(5, nameId, 1338, 2, 3, true, false);
                            setGameState(19);
                            addWaitFlag(16);
                            break;
                        }
                    case 16:
                        // Raises the task counter and refreshes with column 1 of the current
                        // location's row so anything depending on the counter updates at once.
                        taskData[args[0]][2]++;
                        refreshLocation(locationData[currentLocation][1]);
                        break;
                    case 17:
                        // Commands 17 and 20 pass the value unchanged, while 18, 19 and 21 reduce
                        // it so any positive argument becomes 1 and anything else 0.
                        Actor.setProperty(actors[args[0]], 15, args[1]);
                        break;
                    case 18:
                        Actor.setProperty(actors[args[0]], 3, args[1] <= 0 ? 0 : 1);
                        break;
                    case 19:
                        Actor.setProperty(actors[args[0]], 16, args[1] <= 0 ? 0 : 1);
                        break;
                    case 20:
                        Actor.setProperty(actors[args[0]], 13, args[1]);
                        break;
                    case 21:
                        Actor.setProperty(actors[args[0]], 5, args[1] <= 0 ? 0 : 1);
                        break;
                    case 22:
                        // nextScreen is the area plus 100, so area 3 gives 103; the screen is
                        // cleared before the area loads.
                        nextScreen = args[0] + 100;
                        clearScreen();
                        loadArea(args[0], false);
                        break;
                    case 23:
                        // Dialog opens in state 23 and waits on bit 1024; command 54 closes it and
                        // waits on the same bit.
                        dialogId = args[0];
                        dialogActive = true;
                        setGameState(23);
                        addWaitFlag(1024);
                        break;
                    case 24:
                        // View is reset before the four arguments set the new one.
                        resetView();
                        setView(args[0], args[1], args[2], args[3], true, true);
                        break;
                    case 25:
                        // Works only in state 18, which commands 26 and 28 enter; it sets phase 2,
                        // computes results for occupied slots and waits on bit 256.
                        if (getGameState() == 18) {
                            slotPhase = 2;
                            for (int i = 0; i < slotItems.length; i++) {
                                if (slotItems[i] > -1) {
                                    slotResults[i] = computeSlotValue(i, false);
                                }
                            }
                            addWaitFlag(256);
                        }
                        break;
                    case 26:
                        // Enters state 18 only when not already in it, so an open lab is not
                        // re-entered, then waits on bit 4.
                        prepareLab(args[0], args[1], args[2]);
                        if (getGameState() != 18) {
                            setGameState(18);
                        }
                        addWaitFlag(4);
                        break;
                    case 27:
                        {
                            short item = args[0];
                            short targetSlot = args[1];
                            // the selected slot is changed later
                            if (targetSlot == selectedSlot && item != slotItems[targetSlot]) {
                                slotChangePending = true;
                                pendingSlotItem = item;
                                break;
                            }
                            // Same item or another slot: placed at once.
                            placeInSlot(item, targetSlot);
                            break;
                        }
                    case 28:
                        // Prepares the lab with args[0] as its only given value, starts the
                        // analysis and waits on bit 8.
                        prepareLab(-1, args[0], -1);
                        startAnalysis(args[0], args[1], args[2], true, -1);
                        if (getGameState() != 18) {
                            setGameState(18);
                        }
                        addWaitFlag(8);
                        break;
                    case 29:
                        slotGoal = args[0];
                        break;
                    case 30:
                        questionCount = args[0];
                        break;
                    case 31:
                        // If startScript changes currentScriptSlot, the loop stops after this
                        // command.
                        startScript(args[0], false);
                        break;
                    case 32:
                        // Stores the answer for the current question, marks it pending and waits
                        // on bit 16384.
                        answerPending = true;
                        answers[questionIndex] = args[0];
                        addWaitFlag(16384);
                        break;
                    case 33:
                        answers[args[0]] = args[1];
                        break;
                    case 34:
                        // Sets the current question's bit; indexes above 7 do not fit the byte.
                        answeredMask |= 1 << questionIndex;
                        break;
                    case 35:
                        // Writes the condition both ways, unlike the comparison commands that can
                        // only clear it.
                        if (answers[questionIndex] == args[0]) {
                            setCondition(1);
                            break;
                        }
                        setCondition(0);
                        break;
                    case 36:
                        // Block open: depth rises; if reached while skipping, the new level skips
                        // to its own end (mode 2, condition 0), otherwise condition starts at 1 so
                        // following tests can only lower it.
                        if (getBlockMode() == 1 && getConditionValue() == 0 || getBlockMode() == 2) {
                            slotDepth[currentScriptSlot]++;
                            setCondition(0);
                            setBlockMode(2);
                            break;
                        }
                        slotDepth[currentScriptSlot]++;
                        setCondition(1);
                        setBlockMode(0);
                        break;
                    case 37:
                        // Next-branch test: if the previous branch ran (mode 1, condition 1), the
                        // rest of the block is skipped; otherwise condition resets to 1 for the
                        // new tests.
                        if (getBlockMode() == 1 && getConditionValue() == 1) {
                            setBlockMode(2);
                            break;
                        }
                        setCondition(1);
                        setBlockMode(0);
                        break;
                    case 38:
                        // Else branch: flips the condition, so it runs only when no earlier branch
                        // did.
                        setBlockMode(1);
                        setCondition((getConditionValue() + 1) % 2);
                        break;
                    case 39:
                        // Enters the branch body gated by the current condition.
                        setBlockMode(1);
                        break;
                    case 40:
                        // Block end: mode 3 and depth falls by one.
                        setBlockMode(3);
                        slotDepth[currentScriptSlot]--;
                        // When resuming saved progress, a run that starts inside a block can meet
                        // ends without their opens, so depth is clamped at 0.
                        if (resumed && savedProgress > -1 && !progressNew && slotDepth[currentScriptSlot] < 0) {
                            slotDepth[currentScriptSlot] = 0;
                        }
                        break;
                    case 41:
                        // Commands 41 to 45 only clear the condition on failure, so several in a
                        // row act as an and; they pass while the counter is below, at most, equal
                        // to, above, and at least the argument; counter 3 with argument 3 fails 41
                        // and passes 42.
                        if (taskData[args[0]][2] >= args[1]) {
                            setCondition(0);
                        }
                        break;
                    case 42:
                        if (taskData[args[0]][2] > args[1]) {
                            setCondition(0);
                        }
                        break;
                    case 43:
                        if (taskData[args[0]][2] != args[1]) {
                            setCondition(0);
                        }
                        break;
                    case 44:
                        if (taskData[args[0]][2] <= args[1]) {
                            setCondition(0);
                        }
                        break;
                    case 45:
                        if (taskData[args[0]][2] < args[1]) {
                            setCondition(0);
                        }
                        break;
                    case 46:
                        // Status tests for tasks (46) and evidence column 14 (47), passing only on
                        // equality.
                        if (taskData[args[0]][1] != args[1]) {
                            setCondition(0);
                        }
                        break;
                    case 47:
                        if (evidenceData[args[0]][14] != args[1]) {
                            setCondition(0);
                        }
                        break;
                    case 48:
                        // Location state is found through indexOfLocation and overwrites the
                        // condition.
                        if (locationStates[indexOfLocation(currentLocation)] == args[0]) {
                            setCondition(1);
                            break;
                        }
                        setCondition(0);
                        break;
                    case 49:
                        setCondition(caseStates[args[0]] == args[1] ? 1 : 0);
                        break;
                    case 50:
                        setCondition(answerResult == 1 ? 1 : 0);
                        break;
                    case 51:
                        setCondition(currentArea == args[0] ? 1 : 0);
                        break;
                    case 53:
                        {
                            // jump to the label command (52) with the given id
                            int position = 0;
                            int script = slotScript[currentScriptSlot];
                            // Scans from the script start command by command; the label must exist
                            // in this script because the scan has no end check.
                            for (; scripts[script][position] != 52 || scripts[script][position + 1] != args[0];
                                    position += 1 + opcodeArgCounts[scripts[script][position]]) {}
                            slotPosition[currentScriptSlot] = position;
                            // Set to 52 so the usual step after the switch moves past the label
                            // and its argument.
                            opcode = 52;
                            break;
                        }
                    case 54:
                        // Only closes when the dialog state is active, then waits on bit 1024.
                        if (getGameState() == 23) {
                            closeDialog();
                            addWaitFlag(1024);
                        }
                        break;
                    case 55:
                        {
                            // Case start: waits on bit 512 in state 24.
                            addWaitFlag(512);
                            setGameState(24);
                            short caseId = args[0];
                            short stage = args[1];
                            caseNumber = caseId;
                            caseIndex = caseId;
                            // The stage argument applies only to a case starting fresh and only
                            // when not negative; otherwise caseDefaultStages decides.
                            if (stage >= 0 && caseStates[caseNumber] == 0) {
                                caseStage = stage;
                            } else {
                                caseStage = caseDefaultStages[caseNumber];
                            }
                            resetView();
                            // A fresh case clears links and rebuilds evidenceInCase from evidence
                            // with status 1, counting it in foundEvidenceCount.
                            if (caseStates[caseNumber] == 0) {
                                for (int i = 0; i < caseLinks.length; i++) {
                                    caseLinks[i] = -1;
                                }
                                for (int i = 0; i < evidenceInCase.length; i++) {
                                    evidenceInCase[i] = false;
                                }
                                int found = 0;
                                for (int i = 0; i < evidenceData.length; i++) {
                                    if (evidenceData[i][14] == 1) {
                                        evidenceInCase[i] = true;
                                        found++;
                                    }
                                }
                                foundEvidenceCount = found;
                            }
                            currentCase = null;
                            (currentCase = cases[caseIndex]).begin(caseStage, caseStates[caseNumber] == 0);
                            caseTimer = 0;
                            // View and scores get new arrays on every case start.
                            caseView = new int[4];
                            caseScores = new int[4];
                            caseIntroShown = false;
                            caseHudVisible = true;
                            caseInputEnabled = true;
                            caseFinished = false;
                            suspectQuestioned = false;
                            reportFiled = false;
                            hintShown = false;
                            toolUsed = false;
                            evidenceCollected = false;
                            labVisited = false;
                            selectedClue = -1;
                            currentInteraction = null;
                            caseSelection = -1;
                            caseSummaryShown = false;
                            casePage = 0;
                            // Marked started before loading, so a later command 55 for this case
                            // keeps its links and uses the default stage.
                            caseStates[caseNumber] = 1;
                            loadCase(currentCase);
                            // Reads caseView after loadCase, the only call between the new zeroed
                            // array and this line.
                            setView(caseView[0], caseView[1], caseView[2], caseView[3], true, true);
                            // Places the lab at the case spawn room and point with 0 as the third
                            // value.
                            prepareLab(caseSpawnRoom, caseSpawnPoint, 0);
                            casePanelSprite = new AnimSprite(spriteSheets[9], 0, 0);
                            (caseIconSprite = new AnimSprite(spriteSheets[9], 0, 0)).setAnimation(-1, -1);
                            showCasePage(casePage);
                            break;
                        }
                    case 56:
                        caseStates[caseNumber] = 0;
                        break;
                    case 57:
                        unlockedItems[args[0]] = 1;
                        // Recorded so command 2 opens the list on this item.
                        lastUnlockedItem = (byte) args[0];
                        break;
                    case 58:
                        for (int i = 0; i < unlockedItems.length; i++) {
                            unlockedItems[i] = 1;
                        }
                        break;
                    case 59:
                        // The second parameter is true only when args[2] is 1; args[1] is not
                        // read.
                        playMusic(args[0], args[2] == 1);
                        break;
                    case 60:
                        openReport(0);
                        break;
                    case 61:
                        playSound(args[0]);
                        break;
                    case 62:
                        // Commands 62 and 75 pick speaker and partner from their tables by index.
                        currentSpeaker = speakerActors[args[0]];
                        break;
                    case 63:
                        // Menu 7 uses the pause menu items.
                        menuId = 7;
                        activeMenuItems = pauseMenuItems;
                        openMenu(4, true);
                        break;
                    case 64:
                        cutsceneMode = args[0] > 0;
                        break;
                    case 65:
                        objectiveId = args[0];
                        break;
                    case 66:
                        objectiveProgress = 0;
                        break;
                    case 67:
                        objectiveProgress++;
                        break;
                    case 68:
                        {
                            short category = args[0];
                            // 128 stands for any category
                            boolean found = false;
                            for (int i = 0; i < evidenceData.length; i++) {
                                // Stops at the first found piece of evidence in the category; 128
                                // matches any category.
                                if ((category == 128 || evidenceData[i][8] == category) && evidenceData[i][14] == 1) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                // With a match the list opens in state 26 and waits on bit 2048;
                                // with none the script ends without waiting.
                                openEvidenceList(1, category, 1, 128, null);
                                setGameState(26);
                                addWaitFlag(2048);
                                break;
                            }
                            endScript();
                            break;
                        }
                    case 69:
                        {
                            short script = args[0];
                            // Every slot is cleared before the new script starts.
                            clearScripts();
                            startScript(script, true);
                            break;
                        }
                    case 70:
                        setActorPosition(args[0], args[1], args[2]);
                        break;
                    case 71:
                        setCondition(optionalFlag ? 1 : 0);
                        break;
                    case 72:
                        setGameState(31);
                        addWaitFlag(32768);
                        break;
                    case 73:
                        openMap(args[0]);
                        break;
                    case 74:
                        locationStates[indexOfLocation(args[0])] = args[1];
                        break;
                    case 75:
                        currentPartner = partnerActors[args[0]];
                        break;
                    case 76:
                        if (args[1] == 1) {
                            setActorVisible(args[0], true);
                            setActorAnimation(args[0], args[2]);
                            break;
                        }
                        setActorVisible(args[0], false);
                        setActorAnimation(args[0], -1);
                        break;
                    case 77:
                        callScript(args[0]);
                        break;
                    case 78:
                        hideActor(args[0]);
                        break;
                    case 79:
                        {
                            // move the camera to the centre of an actor
                            Actor actor;
                            // An argument of -1 uses the active actor; if no actor is found,
                            // nothing moves and no wait is added.
                            if (args[0] == -1) {
                                actor = findActor(activeActorId);
                            } else {
                                actor = findActor(args[0]);
                            }
                            if (actor != null) {
                                short speed = args[1];
                                // Aims the camera so the actor's centre sits mid-view: x 300,
                                // width 40 and view width 240 give centre 320 and target 200.
                                int centerX = actor.x + (actor.size[0] >> 1);
                                int centerY = actor.y + (actor.size[1] >> 1);
                                // Speed is shifted by 8, so speed 2 gives a step of 512.
                                int speedY = speed << 8;
                                int speedX = speed << 8;
                                setCameraTarget(centerX - (viewWidth >> 1), centerY - (viewHeight >> 1), true);
                                // Zero speed pins that axis by setting its target to the current
                                // camera value.
                                if (speedX == 0) {
                                    cameraTargetX = cameraX;
                                }
                                if (speedY == 0) {
                                    cameraTargetY = cameraY;
                                }
                                int stepX = speedX;
                                int stepY = speedY;
                                // Step sign follows the direction to the target, and an axis
                                // already on target gets step 0.
                                if (cameraTargetX < cameraX) {
                                    stepX = -speedX;
                                }
                                if (cameraTargetY < cameraY) {
                                    stepY = -speedY;
                                }
                                if (cameraTargetX == cameraX) {
                                    stepX = 0;
                                }
                                if (cameraTargetY == cameraY) {
                                    stepY = 0;
                                }
                                setCameraSpeed(stepX, stepY);
                                // Waits on bit 4096 only when args[2] is 1.
                                if (args[2] == 1) {
                                    addWaitFlag(4096);
                                }
                            }
                            break;
                        }
                    case 80:
                        // With args[1] equal to 1 the camera follows the given actor, or the
                        // active one for -1; any other value stops following.
                        if (args[1] == 1) {
                            if (args[0] == -1) {
                                followedActorId = activeActorId;
                                break;
                            }
                            followedActorId = args[0];
                            break;
                        }
                        followedActorId = -1;
                        break;
                    case 81:
                        {
                            int index = indexOfLocation(args[0]);
                            // Column 6 of the location info row; value 2 also waits on bit 65536.
                            locationInfo[index][6] = args[1];
                            if (args[1] == 2) {
                                addWaitFlag(65536);
                            }
                            break;
                        }
                    case 82:
                        selectedLocation = indexOfLocation(args[0]);
                        break;
                    case 83:
                        switches[args[0]] = args[1] == 1;
                        break;
                    case 84:
                        // Every task with status 2 moves to status 3.
                        for (int i = 0; i < taskData.length; i++) {
                            if (taskData[i][1] == 2) {
                                taskData[i][1] = 3;
                            }
                        }
                        break;
                    case 85:
                        sceneVariant = args[0];
                        break;
                    case 86:
                        {
                            short step = args[0];
                            // Ignored when the tutorial is disabled; step 0 also starts a
                            // countdown of 3000.
                            if (tutorialEnabled) {
                                tutorialStep = step;
                                switch (step) {
                                    case 0:
                                        tutorialTimer = 3000;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                    case 87:
                        // Commands 87 to 91 apply the rules of 41 to 45 to script counters.
                        if (scriptVars[args[0]] >= args[1]) {
                            setCondition(0);
                        }
                        break;
                    case 88:
                        if (scriptVars[args[0]] > args[1]) {
                            setCondition(0);
                        }
                        break;
                    case 89:
                        if (scriptVars[args[0]] != args[1]) {
                            setCondition(0);
                        }
                        break;
                    case 90:
                        if (scriptVars[args[0]] <= args[1]) {
                            setCondition(0);
                        }
                        break;
                    case 91:
                        if (scriptVars[args[0]] < args[1]) {
                            setCondition(0);
                        }
                        break;
                    case 92:
                        // Commands 92 and 93 refresh the current location as command 16 does.
                        scriptVars[args[0]]++;
                        refreshLocation(locationData[currentLocation][1]);
                        break;
                    case 93:
                        scriptVars[args[0]]--;
                        refreshLocation(locationData[currentLocation][1]);
                        break;
                    case 94:
                        scriptVars[args[0]] = args[1];
                        break;
                    case 95:
                        setCondition(bonusAvailable ? 1 : 0);
                        break;
                    case 96:
                        timeLimit = args[0];
                        break;
                    case 97:
                        timeBonus = args[0];
                        break;
                    case 98:
                        // Worked example: argument 50 with a base of 20 gives target 70.
                        targetScore = args[0] + slotProgressBase[playerSlot];
                        break;
                    case 99:
                        {
                            // Fields change even when no record loads; a loaded record gets the
                            // progress as an int at offset 0 and byte 4 set to 1 when not new.
                            savedProgress = args[0];
                            progressNew = args[1] == 0;
                            byte[] record;
                            if ((record = loadRecord("CSI_MIAMI_2_GAME")) != null) {
                                writeInt(record, 0, savedProgress);
                                record[4] = (byte) (progressNew ? 0 : 1);
                                saveRecord("CSI_MIAMI_2_GAME", record);
                            }
                            break;
                        }
                    case 100:
                        clearScreen();
                        break;
                    case 101:
                        callScript(args[0]);
                        break;
                    case 102:
                        setGameState(32);
                        addWaitFlag(131072);
                        break;
                    case 103:
                        scriptCounter++;
                        break;
                    case 104:
                        {
                            short value;
                            // Values of -99 and below are stored as they are; others are evidence
                            // ids whose column 13 is stored.
                            if ((value = args[0]) <= -99) {
                                highlightValue = value;
                                break;
                            }
                            highlightValue = evidenceData[value][13];
                            break;
                        }
                    case 105:
                        // Records the current script, slot and position for later use.
                        markedScript = slotScript[currentScriptSlot];
                        markedSlot = currentScriptSlot;
                        markedPosition = slotPosition[currentScriptSlot];
                        break;
                    case 106:
                        {
                            // Enters state 33 and waits on bit 262144; the rest of the script is
                            // not run, only scanned.
                            choiceId = args[0];
                            setGameState(33);
                            addWaitFlag(262144);
                            int script = slotScript[currentScriptSlot];
                            int position = slotPosition[currentScriptSlot];
                            int[] commandArgs = new int[10];
                            for (int i = 0; i < commandArgs.length; i++) {
                                commandArgs[i] = 0;
                            }
                            // depth change of the rest of the script
                            int depth = 0;
                            byte commandArgCount;
                            // Counts opens (36) and ends (40) from here to the end to find the net
                            // depth change left behind.
                            for (; position < scripts[script].length; position += commandArgCount + 1) {
                                short command = scripts[script][position];
                                commandArgCount = opcodeArgCounts[command];
                                for (int i = 0; i < commandArgCount; i++) {
                                    commandArgs[i] = scripts[script][position + 1 + i];
                                }
                                switch (command) {
                                    case 36:
                                        depth++;
                                        break;
                                    case 40:
                                        depth--;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Worked example: a rest holding 36, 36, 40 adds 1, keeping depth as
                            // if the skipped commands had run.
                            slotDepth[currentScriptSlot] += depth;
                            // Because opcode is 106, the check after the loop ends this script.
                            scriptSkipped = true;
                            break;
                        }
                    case 107:
                        {
                            // Clears bit 2 of the popup actor's flags, moves it to 93, 421 and
                            // waits on bit 524288; command 108 moves it to x -100 and waits on the
                            // same bit.
                            popupActor.flags &= ~2;
                            popupX = 93;
                            popupY = 421;
                            AnimSprite sprite = popupActor.sprite;
                            int frame = getPopupFrame(popupType, false);
                            sprite.setAnimation(AnimSprite.DEFAULT_ANIMATION, 1);
                            sprite.setAnimation(frame, -1);
                            addWaitFlag(524288);
                            break;
                        }
                    case 108:
                        popupX = -100;
                        popupY = 421;
                        addWaitFlag(524288);
                        break;
                    case 109:
                        // Hides at once with no wait: flag bit 2 is set and the actor is moved to
                        // -25600 on both axes.
                        popupActor.flags |= 2;
                        popupX = -100;
                        popupY = 421;
                        popupActor.x = -25600;
                        popupActor.y = -25600;
                        break;
                    case 110:
                        // The feature is always unlocked; the popup appears only when args[1] is
                        // 1, with the name text at the feature id plus 157, so feature 3 uses text
                        // 160.
                        unlockedFeatures[args[0]] = true;
                        if (args[1] == 1) {
                            short feature = args[0];
                            String template = getText(1340);
                            String featureName = getText(feature + 157);
                            String text = formatText(template, new String[]{featureName});
                            playSound(20);
                            showTextPopup(6, text, getText(1339), 2, 5, true, false);
                            setGameState(19);
                            addWaitFlag(16);
                        }
                        break;
                    case 111:
                        // The called script comes from column 9 of the selected evidence; the
                        // caller's position is stepped past this command at the end of the method.
                        callScript(evidenceData[selectedEvidence][9]);
                        break;
                    case 112:
                        refreshObjectives();
                        break;
                    case 113:
                        refreshObjectives();
                        break;
                    case 115:
                        {
                            short event = args[0];
                            // Events beyond the tenth are dropped silently.
                            if (eventQueueSize >= 10) {
                                break;
                            }
                            eventQueue[eventQueueSize++] = event;
                            break;
                        }
                    case 116:
                        // Phase 2 is set before startTransition runs.
                        transitionType = args[0];
                        transitionTimer = 0;
                        transitionPhase = 2;
                        startTransition();
                        break;
                    case 117:
                        // Timer and type are both reset to 0.
                        transitionTimer = 0;
                        transitionType = 0;
                        break;
                    case 118:
                        setBlinkTimes(args[0], args[1]);
                        break;
                    case 119:
                        setFlickerTimes(args[0], args[1]);
                        break;
                    case 120:
                        setPulseTimes(args[0], args[1]);
                        break;
                    case 121:
                        // Restores 1000 and 2000 for blink, flicker and pulse together.
                        setBlinkTimes(1000, 2000);
                        setFlickerTimes(1000, 2000);
                        setPulseTimes(1000, 2000);
                        break;
                    case 122:
                        shakeActive = true;
                        shakeType = args[0];
                        shakeTimer = 0;
                        // Shake starts at time 0 with a duration taken from the configured range,
                        // then waits on bit 4194304.
                        shakeDuration = randomInRange(rangeStart, rangeEnd + 1);
                        addWaitFlag(4194304);
                        break;
                    case 123:
                        // nextScreen depends on the location before it is reset: location 5 gives
                        // 113, any other gives 0; there is no break, so command 124 also runs with
                        // args[0].
                        leaveLocation();
                        if (currentLocation == 5) {
                            nextScreen = 113;
                        } else {
                            nextScreen = 0;
                        }
                        previousLocation = -1;
                        currentLocation = -1;
                        currentArea = -1;
                        returnToMap();
                    case 124:
                        showChapter(args[0]);
                        break;
                    case 125:
                        // + binds tighter than <<, so the bit is currentChapter + 14.
                        progressFlags |= 1 << currentChapter + 14;
                        chapterState = 1;
                        break;
                    case 126:
                        // Resets progress for the player slot and marks saved progress as new at
                        // 0.
                        resetProgress(1, playerSlot);
                        savedProgress = 0;
                        progressNew = true;
                        break;
                    case 127:
                        // The flag is true only when Device reports the feature, and menu 30 then
                        // opens with the pause items.
                        featureSupported = false;
                        if (Device.isFeatureAvailable()) {
                            featureSupported = true;
                        }
                        menuId = 30;
                        activeMenuItems = pauseMenuItems;
                        openMenu(4, true);
                        break;
                    default:
                        break;
                }
                // Stops after any command that leaves the slot unable to continue or switches to
                // another slot, leaving the position on that command.
                if (!canContinue() || slot != currentScriptSlot) {
                    break;
                }
                // Steps past the opcode and its arguments to the next command.
                slotPosition[slot] += 1 + opcodeArgCounts[opcode];
            }
            // Ends the script when its last command ran with no wait pending, or after command
            // 106.
            if (slot < 0 || slot >= 0 && slotScript[slot] >= 0 && slotPosition[slot] >= scripts[slotScript[slot]].length
                    && slotWaitFlags[slot] == 0
                    || opcode == 106) {
                endScript();
            }
            // a called script returns behind the call command
            if (currentScriptSlot > -1 && slot != currentScriptSlot && slot > -1 && (opcode == 77 || opcode == 111)) {
                slotPosition[slot] += 1 + opcodeArgCounts[opcode];
            }
            // A slot was active, so the caller treats scripts as still busy.
            return false;
        }
        // No runnable slot: the only path that returns true.
        return true;
    }
}
