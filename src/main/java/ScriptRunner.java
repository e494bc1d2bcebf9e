/*
 * Interprets compact opcode scripts for the current level using a stack of up to ten frames. The
 * frames live in parallel arrays on Game: script index, position, timer, wait, a per-frame block
 * counter and slot tables. loadLevel builds one script table, with the shared scripts after the
 * level's own, and pre-scans it to create executors and set state flags. startScript pushes
 * frames, runScriptStep executes the top frame until it waits, finishes or the stack changes, and
 * popFrame removes frames and then starts any script queued by setCurrentSlot. Each opcode word is
 * followed by opcodeLength[op] argument words, which is how every decoder here steps from one
 * opcode to the next.
 */
import javax.microedition.lcdui.Graphics;

public final class ScriptRunner {

    // Queues a script to start once the script stack is empty; ids from 5000
    // upward refer to the shared scripts stored after the level's own ones.
    static void setCurrentSlot(int scriptId) {
        // Example: with 12 level scripts, localScriptBase is 12, so id 5003 becomes 3 + 12 = 15,
        // the fourth shared script; ids below 5000 stay indexes into the level's own scripts.
        if (scriptId >= 5000) scriptId = (scriptId - 5000) + Game.localScriptBase;
        // Only one script can be queued, so a second call before the stack empties replaces the
        // first. popFrame starts the queued script and sets this back to -1.
        Game.pendingScript = scriptId;
    }

    // Resets the script stack, copies the level's scripts followed by the
    // shared ones into one table and pre-scans them for state flags and
    // executors to create.
    static void loadLevel(int level) {
        int actorState;
        int actorId;
        Game.scripts = null;
        // Every stack array has ten entries, matching startScript's limit of stackTop 9; the slot
        // tables are ten by ten.
        Game.stackScript = new int[10];
        Game.pendingScript = -1;
        Game.stackPos = new int[10];
        Game.stackTimer = new int[10];
        Game.stackWait = new int[10];
        Game.slotTable = new int[10][10];
        Game.slotValues = new int[10][10];
        Game.stackCounter = new int[10];
        // clearSlots(0) marks every frame empty: script and position -1, wait 0, timer -1.
        for (int n = 0; n < 10; n++) clearSlots(0);
        // -1 means no frame; hasActiveScript and runScriptStep test for this value.
        Game.stackTop = -1;
        // No save point is held until opcode 105 records the top frame's script, depth and
        // position.
        Game.savedScript = -1;
        Game.savedStackTop = -1;
        Game.savedPos = -1;
        Game.running = false;
        Game.levelIndex = level;
        // opcodeLength[op] is the number of argument words each opcode takes; every decoding loop
        // in this class relies on it to find the next opcode.
        Game.opcodeLength = (byte[]) Game.loadResource(0);
        // Resource 1 is indexed [level][script][word]; entry 5 holds the shared scripts, which are
        // appended after the chosen level's own.
        short[][][] scriptTable = (short[][][]) Game.loadResource(1);
        int localCount = scriptTable[Game.levelIndex].length;
        int globalCount = scriptTable[5].length;
        Game.scripts = new short[localCount + globalCount][];
        int target = 0;
        // Copies the level's scripts word by word into the front of the combined table.
        for (int n = 0; n < localCount; n++) {
            Game.scripts[target] = new short[scriptTable[Game.levelIndex][n].length];
            for (int k = 0; k < Game.scripts[target].length; k++) {
                Game.scripts[target][k] = scriptTable[Game.levelIndex][n][k];
            }
            target++;
        }
        // Shared script n ends up at localScriptBase + n, which is where the 5000-based ids are
        // translated to.
        Game.localScriptBase = target;
        for (int n = 0; n < globalCount; n++) {
            Game.scripts[target] = new short[scriptTable[5][n].length];
            for (int k = 0; k < Game.scripts[target].length; k++) {
                Game.scripts[target][k] = scriptTable[5][n][k];
            }
            target++;
        }
        // There are five flags, so every flag index written by pre-scan opcodes 24 and 27 must be
        // 0 to 4. Flag 0 starts set, though opcode 24 can clear it.
        Game.stateFlags = new int[5];
        for (int n = 0; n < Game.stateFlags.length; n++) {
            Game.stateFlags[n] = 0;
        }
        Game.stateFlags[0] = 1;
        Game.activeCount = 0;
        // pos walks through one script at a time and is reset to 0 after each one.
        int pos = 0;
        // args is reused across opcodes; for each one, only the first argCount entries are
        // overwritten.
        int[] args = new int[10];
        for (int n = 0; n < args.length; n++) {
            args[n] = 0;
        }
        // Outside a fresh start, the actor id is currentActorId, or currentState when no actor is
        // chosen. Its state comes from the active override row, or else from levelStates. A fresh
        // start uses 0 for both.
        if (!Game.fromStart) {
            actorId = Game.currentActorId > -1 ? Game.currentActorId : Game.currentState;
            actorState = Game.overrideIndex > -1 ? Game.overrideTable[Game.overrideIndex][0][1] : Game.levelStates[StateManager.validateSlot(actorId)];
        } else {
            actorId = 0;
            actorState = 0;
        }
        // Pre-scan: decodes every opcode of every script without running it, acting only on 55, 24
        // and 27 to prepare what runScriptStep will need.
        for (int scriptIndex = 0; scriptIndex < Game.scripts.length; scriptIndex++) {
            while (pos < Game.scripts[scriptIndex].length) {
                int op = Game.scripts[scriptIndex][pos];
                int argCount = Game.opcodeLength[op];
                for (int n = 0; n < argCount; n++) {
                    args[n] = Game.scripts[scriptIndex][pos + 1 + n];
                }
                switch (op) {
                    case 55:
                        // Recomputed at each 55, so the lookup below always uses the current actor
                        // and state.
                        actorId = Game.currentActorId > -1 ? Game.currentActorId : Game.currentState;
                        actorState = Game.overrideIndex > -1 ? Game.overrideTable[Game.overrideIndex][0][1] : Game.levelStates[StateManager.validateSlot(actorId)];
                        // Rows are (actor, state, executor index).
                        int mapped = -1;
                        // A matching (actor, state) row replaces the script's own executor index
                        // in args[0]; with no match, the script's argument is used as it is.
                        for (int row = 0; row < Game.levelActorMap.length; row++) {
                            if (Game.levelActorMap[row][0] == actorId && Game.levelActorMap[row][1] == actorState) {
                                mapped = Game.levelActorMap[row][2];
                                break;
                            }
                        }
                        if (mapped != -1) {
                            args[0] = mapped;
                        }
                        // Each executor index is created only once, and later 55s naming it reuse
                        // it, so activeCount counts distinct executors.
                        if (!Game.actorLoaded[args[0]]) {
                            Game.actorTable[args[0]] = new ScriptExecutor();
                            Game.actorLoaded[args[0]] = true;
                            Game.activeCount++;
                            break;
                        } else {
                            break;
                        }
                    case 24:
                        // Up to four flag indexes are checked, with -1 marking an unused slot.
                        // Each listed flag becomes 1 when Util.matchEntry accepts it for the actor
                        // id and state, and 0 otherwise, so a later 24 naming the same flag
                        // overrides an earlier one.
                        for (int k = 0; k < 4; k++) {
                            if (args[k] > -1) {
                                if (Util.matchEntry(args[k], Game.entryTable, actorId, actorState)) {
                                    Game.stateFlags[args[k]] = 1;
                                } else {
                                    Game.stateFlags[args[k]] = 0;
                                }
                            }
                        }
                        break;
                    case 27:
                        // In the pre-scan, opcode 27 only sets flag args[0]; at run time the same
                        // opcode initialises a sprite slot instead.
                        if (args[0] > -1) {
                            Game.stateFlags[args[0]] = 1;
                            break;
                        } else {
                            break;
                        }
                }
                // Skips the opcode word plus its arguments; for example, an opcode with 2
                // arguments advances pos by 3.
                pos += argCount + 1;
            }
            pos = 0;
        }
        // After the scan, game state 3 forces flag 3 on whatever the scripts set; other states
        // leave the flags as scanned.
        for (int flag = 0; flag < Game.stateFlags.length; flag++) {
            boolean forced = false;
            switch (Game.currentState) {
                case 3:
                    switch (flag) {
                        case 3:
                            forced = true;
                            break;
                    }
            }
            if (forced) {
                Game.stateFlags[flag] = 1;
            }
        }
    }

    // Creates the two labels in image set 39 for the current label index.
    static void refreshLabels() {
        // Both texts are picked with the same offset from labelOffsets[labelIndex]: base 1386 at y
        // 116 and base 1381 at y 140. Only the second label is kept, in secondaryLabel.
        Game.createLabel(Text.get(1386 + Game.labelOffsets[Game.labelIndex]), 39, 0, 116);
        Game.secondaryLabel = Game.createLabel(Text.get(1381 + Game.labelOffsets[Game.labelIndex]), 39, 0, 140);
    }

    static void unwindFrames() {
        // Pops exactly one frame; if that empties the stack, popFrame also starts the queued
        // script.
        popFrame();
    }

    static boolean isFlagSet(int index) {
        boolean result;
        // Fixed answer: indexes 0 and 1 report true, and every other index, negative ones
        // included, reports false. countMatching relies on this.
        switch (index) {
            case 0:
            case 1:
                result = true;
                break;
            case 2:
            case 3:
            case 4:
                result = false;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    // Pushes a script onto the stack, or restarts the top frame when the
    // script is already on the stack. Returns the frame index or -1.
    static int startScript(int scriptId) {
        // Returns -1 when no scripts are loaded, all ten frames are in use (stackTop 9), the id is
        // negative, or stackTop has reached the table size. The id is translated only after these
        // checks pass.
        if (Game.scripts == null || Game.stackTop >= 9 || scriptId < 0 || Game.stackTop >= Game.scripts.length) {
            return -1;
        }
        if (scriptId >= 5000) {
            scriptId = (scriptId - 5000) + Game.localScriptBase;
        }
        // StateManager.renderWithOffset runs before either the restart or the push, just as
        // popFrame calls it after each pop.
        StateManager.renderWithOffset();
        // If the id is already on any frame, nothing is pushed. Instead, the top frame's position
        // and block counter go back to 0 and the top index is returned, so this method never puts
        // a script on the stack twice.
        for (int frame = 0; frame <= Game.stackTop; frame++) {
            if (Game.stackScript[frame] == scriptId) {
                Game.stackPos[Game.stackTop] = 0;
                Game.stackCounter[Game.stackTop] = 0;
                ScriptFlags.storeValue(3);
                ScriptFlags.storeCount(0);
                return Game.stackTop;
            }
        }
        // The new frame starts at position 0 with the translated id, and runScriptStep picks it up
        // on its next call.
        Game.stackTop++;
        Game.stackPos[Game.stackTop] = 0;
        Game.stackScript[Game.stackTop] = scriptId;
        // These two ScriptFlags calls match the restart path, value 3 and count 0, so every start
        // leaves the same condition state.
        ScriptFlags.storeValue(3);
        ScriptFlags.storeCount(0);
        return Game.stackTop;
    }

    static void redrawFrame(boolean flag) {
        // The boolean is not read; this only reapplies the stored view rectangle with last
        // argument 0, exactly as redrawScreen and redrawOverlay do.
        Game.setViewport(Game.viewX0, Game.viewY0, Game.viewX1, Game.viewY1, 0);
    }

    static void initVariables() {
        // Fifty counters, all set to 0. Opcodes 87 to 94 compare, change and set them by index, so
        // those indexes must be 0 to 49.
        Game.counters = new short[50];
        for (int n = 0; n < Game.counters.length; n++) {
            Game.counters[n] = 0;
        }
    }

    // Looks up the hotspot at (x, y) in the actor's group and returns its
    // value, or -1 if none matches.
    static int findHandler(Actor actor, int x, int y) {
        // actor.data[7] selects the hotspot group; buildHotspots writes each row's group into
        // column 3.
        int tag = actor.data[7];
        for (int n = 0; n < Game.spriteLayout.length; n++) {
            // A null row ends the search with -1, as if nothing matched.
            if (Game.spriteLayout[n] == null) return -1;
            if (Game.spriteLayout[n][3] != tag) continue;
            // Only exact coordinates match, and the first row in table order with the same group
            // and point wins; for example, a row (3, 5, 42, 1) returns 42 for an actor in group 1
            // at (3, 5).
            if (Game.spriteLayout[n][0] == x && Game.spriteLayout[n][1] == y) {
                return Game.spriteLayout[n][2];
            }
        }
        return -1;
    }

    static void setViewBounds(int x0, int y0, int x1, int y1, boolean[] mask) {
        // Only stores the values; opcode 68 calls this with (1, group, 1, 128, null) before
        // switching to state 26.
        Game.clipX0 = x0;
        Game.clipY0 = y0;
        Game.clipX1 = x1;
        Game.clipY1 = y1;
        Game.clipMask = mask;
    }

    // Draws the white marker at the upper or lower position.
    static void drawLabel(boolean upper) {
        // White is set on the graphics context here and is also passed to drawSlantedFill.
        Game.graphics.setColor(0xffffff);
        // The upper marker is drawn at (88, 100) with argument 0 and the lower one at (88, 162)
        // with argument 1; both share the fourth argument 4.
        if (upper) {
            Util.drawSlantedFill(88, 100, 0, 4, 0xffffff);
        } else {
            Util.drawSlantedFill(88, 162, 1, 4, 0xffffff);
        }
    }

    // Lays out the current item's name text in image set 39.
    static void loadTextData(int unused) {
        // The parameter is not read. The item comes from currentItem, and column 0 of its itemDefs
        // row is the text id passed to Text.get, laid out with width argument 133.
        Game.imageSets[39].setMode(0);
        short[] resolved = Game.imageSets[39].loadText(Text.get(Game.itemDefs[Game.currentItem][0]), 133, false);
        // resolved[0] is the entry count, and each entry takes three shorts after it. With 2
        // entries, textData gets 2 * 3 + 1 = 7 shorts, header included.
        Game.textData = new short[(resolved[0] * 3) + 1];
        Util.arrayCopySafe(resolved, 0, Game.textData, 0, Game.textData.length);
    }

    // Builds the flat hotspot table: (x, y, value, group) per entry.
    static void buildHotspots(int level) {
        // Resource 6 is indexed [level][group], and each group is a flat run of (x, y, value)
        // triples.
        short[][][] hotspotTable = (short[][][]) Game.loadResource(6);
        // This 100-row table is replaced below once the exact size is known.
        Game.spriteLayout = new short[100][4];
        int entry = 0;
        int group = 0;
        int total = 0;
        // The first pass counts triples: a group of 6 shorts adds 2 and a group of 3 adds 1. Each
        // group's length must be a multiple of three, or the copy below reads past its end.
        for (int n = 0; n < hotspotTable[level].length; n++) {
            for (int k = 0; k < hotspotTable[level][n].length; k += 3) {
                total++;
            }
        }
        Game.spriteLayout = new short[total][4];
        // Second pass. For example, groups {10,20,7, 11,20,8} and {5,5,9} give rows (10,20,7,0),
        // (11,20,8,0) and (5,5,9,1). The group number counts from 0 in array order, which is what
        // findHandler compares with actor.data[7].
        for (int n = 0; n < hotspotTable[level].length; n++) {
            for (int k = 0; k < hotspotTable[level][n].length; k += 3) {
                Game.spriteLayout[entry][0] = hotspotTable[level][n][k];
                Game.spriteLayout[entry][1] = hotspotTable[level][n][k + 1];
                Game.spriteLayout[entry][2] = hotspotTable[level][n][k + 2];
                Game.spriteLayout[entry][3] = (short) group;
                entry++;
            }
            group++;
        }
    }

    // Runs opcodes of the top script frame until it waits, ends or another
    // frame is pushed. Returns true when no script is active.
    static boolean runScriptStep() {
        // With no scripts loaded the step reports false, as if still busy, unlike an empty stack,
        // which reports true.
        if (Game.scripts == null) {
            return false;
        }
        // An empty stack or a cleared top frame means nothing runs; this is the only path that
        // returns true.
        if (Game.stackTop == -1 || Game.stackPos[Game.stackTop] == -1 || Game.stackScript[Game.stackTop] == -1) {
            return true;
        }
        // A waiting frame advances its timer only while ScriptFlags flag 1 is set, by stepSize per
        // call. For example, timer 100 with stepSize 40 goes 60, 20, -20; it passes on the third
        // call, which sets the timer to -1 and clears flag 1.
        if (Game.stackWait[Game.stackTop] > 0) {
            if (!ScriptFlags.hasFlag(1)) {
                return false;
            }
            Game.stackTimer[Game.stackTop] = Game.stackTimer[Game.stackTop] - Game.stepSize;
            if (Game.stackTimer[Game.stackTop] > 0) {
                return false;
            }
            Game.stackTimer[Game.stackTop] = -1;
            ScriptFlags.clearFlag(1);
        }
        short op = -1;
        // flagAdvance is cleared on every call; only opcode 106 sets it.
        Game.flagAdvance = false;
        // Argument slots an opcode does not fill stay -1 for this call.
        short[] args = new short[10];
        for (int n = 0; n < 10; n++) {
            args[n] = -1;
        }
        // Guards reading the top frame: stackTop must be below the script count, and the frame's
        // script must exist.
        if (Game.stackTop >= Game.scripts.length) {
            return false;
        }
        if (Game.scripts[Game.stackScript[Game.stackTop]] == null) {
            return false;
        }
        // frame remembers which frame this call works on; any push or pop changes stackTop, and
        // that ends the loop below.
        int frame = Game.stackTop;
        while (true) {
            // Runs until the script ends or the top frame has a non-zero wait.
            if (Game.stackPos[Game.stackTop] >= Game.scripts[Game.stackScript[Game.stackTop]].length || Game.stackWait[Game.stackTop] != 0) {
                break;
            }
            op = Game.scripts[Game.stackScript[Game.stackTop]][Game.stackPos[Game.stackTop]];
            // Filters by player mode. In mode 1 on turn 0, only opcodes 36, 37, 38 and 40 execute;
            // in mode 2, only 36 and 40 do. Other opcodes are stepped over without running, so
            // block opening and closing is still tracked.
            if ((Game.getPlayerMode() == 1 && Game.getTurn() == 0 && op != 36 && op != 38 && op != 37 && op != 40) || (Game.getPlayerMode() == 2 && op != 40 && op != 36)) {
                Game.stackPos[Game.stackTop] = Game.stackPos[Game.stackTop] + 1 + Game.opcodeLength[op];
            } else {
                // Arguments are the words right after the opcode; for example, an opcode at
                // position 10 with 3 arguments reads positions 11 to 13.
                int argCount = Game.opcodeLength[op];
                for (int n = 0; n < argCount; n++) {
                    args[n] = Game.scripts[Game.stackScript[Game.stackTop]][Game.stackPos[Game.stackTop] + 1 + n];
                }
                // Many cases call StateManager.setNextState and set a single-bit ScriptFlags
                // value. Neither ends the loop, which keeps going until the stack changes or the
                // script ends or waits.
                switch (op) {
                    case 2:
                        // Opens the unlock menu. menuList holds, in order, the index of each
                        // non-zero unlockFlags entry, and selectedEntry is currentSlot's position
                        // in that list when it is unlocked.
                        short menuTarget = args[0];
                        boolean menuFlag = args[1] > 0;
                        Game.menuCursor = 0;
                        Game.menuTarget = menuTarget;
                        Game.menuFlag = menuFlag;
                        Game.menuCount = 0;
                        for (int n = 0; n < Game.unlockFlags.length; n++) {
                            if (Game.unlockFlags[n] != 0) {
                                Game.menuCount++;
                            }
                        }
                        int selectedEntry = -1;
                        Game.menuList = new int[Game.menuCount];
                        int listPos = 0;
                        for (int n = 0; n < Game.unlockFlags.length; n++) {
                            if (Game.unlockFlags[n] != 0) {
                                Game.menuList[listPos] = n;
                                if (Game.currentSlot == n) {
                                    selectedEntry = listPos;
                                }
                                listPos++;
                            }
                        }
                        // At most four rows show, and menuMaxIndex is 16 plus the last visible
                        // row, for example 16 + 4 - 1 = 19 for four rows.
                        Game.visibleCount = Game.menuCount < 4 ? Game.menuCount : 4;
                        Game.menuMaxIndex = 16 + Game.visibleCount - 1;
                        Game.cursorSprite = new Sprite(Game.imageSets[22], 141, 51);
                        Game.cursorSprite.setValue(Sprite.FLAG_VISIBLE, 1);
                        Game.cursorSprite.setValue(2, -1);
                        Game.backSprite = new Sprite(Game.imageSets[0], 0, 0);
                        Game.backSprite.setValue(Sprite.FLAG_VISIBLE, 1);
                        Game.backSprite.setValue(0, -1);
                        Game.scrollStart = 0;
                        // Centres the cursor. With 7 entries and 4 visible, menuCursor starts at 3
                        // and halfVisible is (4 - 1) / 2 = 1, so offset is 2, the cursor becomes 1
                        // and scrollOffset 2. With no entries, all of these end at 0.
                        Game.menuCursor = Game.menuCount / 2;
                        int halfVisible = (Game.visibleCount - 1) / 2;
                        if (halfVisible < 0) {
                            halfVisible = 0;
                        }
                        int offset = Game.menuCursor - halfVisible;
                        Game.menuCursor -= offset;
                        Game.scrollOffset = offset;
                        // When currentSlot is in the list, the view centres on it instead. For
                        // example, 4 visible and selectedEntry 0 give cursor 2 and scrollOffset
                        // -2, which wraps by the count of 7 to 5.
                        if (selectedEntry > -1) {
                            Game.menuCursor = Game.visibleCount / 2;
                            Game.scrollOffset = selectedEntry - (Game.visibleCount / 2);
                            if (Game.scrollOffset < 0) {
                                Game.scrollOffset += Game.menuCount;
                            }
                        }
                        Util.playSfx(22);
                        StateManager.setNextState(20);
                        ScriptFlags.setFlag(32);
                        break;
                    case 3:
                        // Opens the screen stored in column 3 of dataDefs for the menu target; a
                        // negative target does nothing.
                        if (Game.menuTarget > -1) {
                            ScriptFlags.setFlag(32);
                            Screens.openScreen(Game.dataDefs[Game.menuTarget][3], false);
                            break;
                        }
                        break;
                    case 4:
                        ScriptFlags.setFlag(args[0]);
                        break;
                    case 6:
                        // Opcodes 6 and 7 both select an item; only 6 also raises flag 2.
                        Scene.selectItem(args[0], args[1]);
                        ScriptFlags.setFlag(2);
                        break;
                    case 7:
                        Scene.selectItem(args[0], args[1]);
                        break;
                    case 8:
                        // Event kind 0. Opcodes 8, 9, 11, 13, 14, 15 and 110 launch kinds 0 to 6
                        // in that order, and each then moves to state 19 and raises flag 16.
                        short eventValue = args[0];
                        short eventText = args[1];
                        Game.launchEvent(0, eventValue, eventText, -1, -1, false, true);
                        StateManager.setNextState(19);
                        ScriptFlags.setFlag(16);
                        break;
                    case 9:
                        // Column 14 of itemDefs picks the text and sound. Value 1 uses text 1328
                        // and sets hasSpecial, 2 uses text 1329, and 8 uses text 1331 with sound
                        // 7. Any other value keeps text -1 and sound 20.
                        short[] itemDef = Game.itemDefs[args[0]];
                        int itemText = -1;
                        int itemSfx = 20;
                        switch (itemDef[14]) {
                            case 1:
                                itemText = 1328;
                                Game.hasSpecial = true;
                                break;
                            case 2:
                                itemText = 1329;
                                break;
                            case 8:
                                itemText = 1331;
                                itemSfx = 7;
                                break;
                        }

                        Util.playSfx(itemSfx);
                        // Passes columns 0, 5 and 7 of the item definition to the event.
                        Game.launchEvent(1, itemDef[0], itemText, itemDef[5], itemDef[7], true, false);
                        StateManager.setNextState(19);
                        ScriptFlags.setFlag(16);
                        break;
                    case 10:
                        SlotManager.setState(args[0], args[1]);
                        break;
                    case 11:
                        // Column 1 of entityDefs picks the event details. Value 1 gives text 1332,
                        // icon 0 and sets hasWeapon; value 2 gives text 1334, icon 2, sound 18 and
                        // sets hasArmor. Otherwise text and icon stay -1 with sound 20.
                        short[] entityDef = Game.entityDefs[args[0]];
                        int entityText = -1;
                        int entityIcon = -1;
                        int entitySfx = 20;
                        switch (entityDef[1]) {
                            case 1:
                                entityText = 1332;
                                entityIcon = 0;
                                Game.hasWeapon = true;
                                break;
                            case 2:
                                entityText = 1334;
                                entityIcon = 2;
                                entitySfx = 18;
                                Game.hasArmor = true;
                                break;
                        }
                        Util.playSfx(entitySfx);
                        Game.launchEvent(2, entityDef[0], entityText, 32, entityIcon, true, false);
                        StateManager.setNextState(19);
                        ScriptFlags.setFlag(16);
                        break;
                    case 12:
                        // Sets column 1 of entityDefs, which opcodes 11, 46 and 84 later read.
                        Game.entityDefs[args[0]][1] = (short) args[1];
                        break;
                    case 13:
                        // Skipped while mode is 1 and subMode is 0; opcode 15 uses the same test.
                        if (Game.mode != 1 || Game.subMode != 0) {
                            short[] dataDef = Game.dataDefs[args[0]];
                            Util.playSfx(20);
                            Game.launchEvent(3, dataDef[0], 1335, 0, dataDef[2], false, false);
                            StateManager.setNextState(19);
                            ScriptFlags.setFlag(16);
                            break;
                        }
                        break;
                    case 14:
                        short[] animDef = Game.animDefs[args[0]];
                        Util.playSfx(20);
                        Game.launchEvent(4, animDef[2], 1337, 32, 4, true, false);
                        StateManager.setNextState(19);
                        ScriptFlags.setFlag(16);
                        break;
                    case 15:
                        if (Game.mode != 1 || Game.subMode != 0) {
                            short messageValue = args[0];
                            Util.playSfx(20);
                            Game.launchEvent(5, messageValue, 1338, 32, 3, true, false);
                            StateManager.setNextState(19);
                            ScriptFlags.setFlag(16);
                            break;
                        }
                        break;
                    case 16:
                        // Raises column 2 of entityDefs, the value opcodes 41 to 45 compare, then
                        // queues the current actor's script from column 1 of animDefs to start
                        // once the stack empties.
                        Game.entityDefs[args[0]][2] = (short) (Game.entityDefs[args[0]][2] + 1);
                        setCurrentSlot(Game.animDefs[Game.currentActorId][1]);
                        break;
                    case 17:
                        // Actor data slots written by opcodes 17 to 21: slots 15 and 13 take the
                        // raw argument, while slots 3, 16 and 5 take 1 for any positive argument
                        // and 0 otherwise.
                        Actor.setDataSlot(Game.actors[args[0]], 15, args[1]);
                        // For actor 14, changing slot 15 also resets the viewport.
                        if (args[0] == 14) {
                            ScriptFlags.resetViewport();
                            break;
                        }
                        break;
                    case 18:
                        Actor actor = Game.actors[args[0]];
                        int enabled = args[1] <= 0 ? 0 : 1;
                        Actor.setDataSlot(actor, 3, enabled);
                        // Disabling actor 12, 10, 6 or 7 also resets the viewport; enabling them
                        // does not.
                        if ((args[0] == 12 || args[0] == 10 || args[0] == 6 || args[0] == 7) && enabled == 0) {
                            ScriptFlags.resetViewport();
                            break;
                        }
                        break;
                    case 19:
                        Actor.setDataSlot(Game.actors[args[0]], 16, args[1] <= 0 ? 0 : 1);
                        break;
                    case 20:
                        Actor.setDataSlot(Game.actors[args[0]], 13, args[1]);
                        break;
                    case 21:
                        Actor.setDataSlot(Game.actors[args[0]], 5, args[1] <= 0 ? 0 : 1);
                        break;
                    case 22:
                        // Queues message id stage + 100, for example 103 for stage 3, and flushes
                        // save data before entering the stage.
                        Game.queuedMessage = args[0] + 100;
                        StateManager.renderWithOffset();
                        Util.flushSaveData();
                        StateManager.enterStage(args[0], false);
                        break;
                    case 23:
                        // Stores the index for state 23 and sets flagPending; opcode 54 later
                        // refreshes that state while it is active.
                        Game.pendingIndex = args[0];
                        Game.flagPending = true;
                        StateManager.setNextState(23);
                        ScriptFlags.setFlag(1024);
                        break;
                    case 24:
                        // Resets the scene and sets up its slots from the four arguments; the room
                        // entry in opcode 55 does the same with the values from resultArgs.
                        Scene.resetState();
                        Scene.initSlots(args[0], args[1], args[2], args[3], true, true);
                        break;
                    case 25:
                        // Acts only in state 18: it recomputes the state of each sprite whose id
                        // is above -1 and raises flag 256.
                        if (StateManager.getActiveStateId() == 18) {
                            Game.stateAux = 2;
                            for (int n = 0; n < Game.spriteIds.length; n++) {
                                if (Game.spriteIds[n] > -1) {
                                    Game.spriteStates[n] = Game.computeSpriteState(n, false);
                                }
                            }
                            ScriptFlags.setFlag(256);
                            break;
                        }
                        break;
                    case 26:
                        // Opcodes 26 and 28 switch to state 18 only when it is not already active,
                        // so the current state is not restarted.
                        Scene.setBarValue(args[0], args[1], args[2]);
                        if (StateManager.getActiveStateId() != 18) {
                            StateManager.setNextState(18);
                        }
                        ScriptFlags.setFlag(4);
                        break;
                    case 27:
                        short spriteId = args[0];
                        short spriteSlot = args[1];
                        // Initialises the sprite slot directly unless the slot is specialId and
                        // holds a different sprite. In that case the sprite id is parked in
                        // pendingValue and pendingFlag is set.
                        if (spriteSlot != Game.specialId || spriteId == Game.spriteIds[spriteSlot]) {
                            SlotManager.initSlot(spriteId, spriteSlot);
                            break;
                        } else {
                            Game.pendingFlag = true;
                            Game.pendingValue = spriteId;
                            break;
                        }
                    case 28:
                        Scene.setBarValue(-1, args[0], -1);
                        Scene.setBarRange(args[0], args[1], args[2], true, -1);
                        if (StateManager.getActiveStateId() != 18) {
                            StateManager.setNextState(18);
                        }
                        ScriptFlags.setFlag(8);
                        break;
                    case 29:
                        Game.pendingArg = args[0];
                        break;
                    case 31:
                        Screens.openScreen(args[0], false);
                        break;
                    case 32:
                        // Opcodes 32 to 35 work on varValues and bitFlags through bitIndex. For
                        // example, with bitIndex 3, opcode 34 sets bit value 8 in bitFlags, and 35
                        // stores count 1 only when varValues[3] equals the argument.
                        Game.varValues[Game.bitIndex] = args[0];
                        ScriptFlags.setFlag(16384);
                        break;
                    case 33:
                        Game.varValues[args[0]] = args[1];
                        break;
                    case 34:
                        Game.bitFlags |= 1 << Game.bitIndex;
                        break;
                    case 35:
                        if (Game.varValues[Game.bitIndex] == args[0]) {
                            ScriptFlags.storeCount(1);
                            break;
                        } else {
                            ScriptFlags.storeCount(0);
                            break;
                        }
                    case 36:
                        // Opcode 36 opens a block and increments the frame counter. In the
                        // filtered modes (mode 1 on turn 0, or mode 2) it stores count 0 and value
                        // 2; otherwise it stores count 1 and value 0.
                        if ((Game.getPlayerMode() == 1 && Game.getTurn() == 0) || Game.getPlayerMode() == 2) {
                            Game.stackCounter[Game.stackTop]++;
                            ScriptFlags.storeCount(0);
                            ScriptFlags.storeValue(2);
                            break;
                        } else {
                            Game.stackCounter[Game.stackTop]++;
                            ScriptFlags.storeCount(1);
                            ScriptFlags.storeValue(0);
                            break;
                        }
                    case 37:
                        if (Game.getPlayerMode() == 1 && Game.getTurn() == 1) {
                            ScriptFlags.storeValue(2);
                            break;
                        } else {
                            ScriptFlags.storeCount(1);
                            ScriptFlags.storeValue(0);
                            break;
                        }
                    case 38:
                        ScriptFlags.storeValue(1);
                        // The count is 1 on turn 0 and 0 on turn 1; for example, turn 1 gives (1 +
                        // 1) % 2 = 0.
                        ScriptFlags.storeCount((Game.getTurn() + 1) % 2);
                        break;
                    case 39:
                        ScriptFlags.storeValue(1);
                        break;
                    case 40:
                        ScriptFlags.storeValue(3);
                        // Opcode 40 closes a block by decrementing the frame counter that 36
                        // raised.
                        Game.stackCounter[Game.stackTop]--;
                        // The counter is clamped back to 0 only when rewinding is allowed, a
                        // delayed script is stored, it is not instant, and the counter went
                        // negative; otherwise it can stay below 0.
                        if (Game.flagCanRewind && Game.delayedScript > -1 && !Game.flagInstant && Game.stackCounter[Game.stackTop] < 0) {
                            Game.stackCounter[Game.stackTop] = 0;
                            break;
                        }
                        break;
                    case 41:
                        // Opcodes 41 to 45 compare column 2 of entityDefs and store count 0 only
                        // when the test holds, leaving any earlier count in place otherwise. For
                        // example, 41 with value 5 and argument 3 stores 0, while with value 2 it
                        // stores nothing.
                        if (Game.entityDefs[args[0]][2] >= args[1]) {
                            ScriptFlags.storeCount(0);
                            break;
                        }
                        break;
                    case 42:
                        if (Game.entityDefs[args[0]][2] > args[1]) {
                            ScriptFlags.storeCount(0);
                            break;
                        }
                        break;
                    case 43:
                        if (Game.entityDefs[args[0]][2] != args[1]) {
                            ScriptFlags.storeCount(0);
                            break;
                        }
                        break;
                    case 44:
                        if (Game.entityDefs[args[0]][2] <= args[1]) {
                            ScriptFlags.storeCount(0);
                            break;
                        }
                        break;
                    case 45:
                        if (Game.entityDefs[args[0]][2] < args[1]) {
                            ScriptFlags.storeCount(0);
                            break;
                        }
                        break;
                    case 46:
                        // Opcodes 46 and 47 follow the same rule on entity column 1 and item
                        // column 14, clearing the count when the value differs from the argument.
                        if (Game.entityDefs[args[0]][1] != args[1]) {
                            ScriptFlags.storeCount(0);
                            break;
                        }
                        break;
                    case 47:
                        if (Game.itemDefs[args[0]][14] != args[1]) {
                            ScriptFlags.storeCount(0);
                            break;
                        }
                        break;
                    case 48:
                        // Opcodes 48 to 51 always store a count: 1 on a match and 0 otherwise.
                        if (Game.levelStates[StateManager.validateSlot(Game.currentActorId)] == args[0]) {
                            ScriptFlags.storeCount(1);
                            break;
                        } else {
                            ScriptFlags.storeCount(0);
                            break;
                        }
                    case 49:
                        ScriptFlags.storeCount(Game.levelVisited[args[0]] == args[1] ? 1 : 0);
                        break;
                    case 50:
                        ScriptFlags.storeCount(Game.modeFlag == 1 ? 1 : 0);
                        break;
                    case 51:
                        ScriptFlags.storeCount(Game.selectedId == args[0] ? 1 : 0);
                        break;
                    case 53:
                        // Jumps to the label opcode (52) carrying the given id.
                        int labelPos = 0;
                        int labelScript = Game.stackScript[Game.stackTop];
                        // Searches linearly from the start of the script. The label id must exist,
                        // or the search runs past the end of the script and throws.
                        while (Game.scripts[labelScript][labelPos] != 52 || Game.scripts[labelScript][labelPos + 1] != args[0]) {
                            labelPos += 1 + Game.opcodeLength[Game.scripts[labelScript][labelPos]];
                        }
                        Game.stackPos[Game.stackTop] = labelPos;
                        // Setting op to 52 makes the advance after the switch skip the label's own
                        // argument words, so execution resumes at the opcode after the label.
                        op = 52;
                        break;
                    case 54:
                        // Refreshes state 23 only when it is the active state, and raises flag
                        // 1024 as opcode 23 does.
                        if (StateManager.getActiveStateId() == 23) {
                            StateManager.refreshState();
                            ScriptFlags.setFlag(1024);
                            break;
                        }
                        break;
                    case 55:
                        ScriptFlags.setFlag(512);
                        StateManager.setNextState(24);
                        short roomLevel = args[0];
                        short roomEntry = args[1];
                        Game.currentLevel = roomLevel;
                        Game.entryLevel = roomLevel;
                        // A negative entry, or a level already visited, uses the level's default
                        // from entryIndexTable; only a first visit uses the given entry.
                        if (roomEntry < 0 || Game.levelVisited[Game.currentLevel] != 0) {
                            Game.entryIndex = Game.entryIndexTable[Game.currentLevel];
                        } else {
                            Game.entryIndex = roomEntry;
                        }
                        Scene.resetState();
                        // On a first visit, clears tile owners and seen cells, then marks as seen
                        // each item index whose column 14 is 1. cellSeen is indexed by item, so it
                        // needs at least as many entries as itemDefs.
                        if (Game.levelVisited[Game.currentLevel] == 0) {
                            for (int n = 0; n < Game.tileOwner.length; n++) {
                                Game.tileOwner[n] = -1;
                            }
                            for (int n = 0; n < Game.cellSeen.length; n++) {
                                Game.cellSeen[n] = false;
                            }
                            int seen = 0;
                            for (int n = 0; n < Game.itemDefs.length; n++) {
                                if (Game.itemDefs[n][14] == 1) {
                                    Game.cellSeen[n] = true;
                                    seen++;
                                }
                            }
                            Game.seenCount = seen;
                        }
                        Game.activeExec = null;
                        // The executor for this level comes from actorTable, filled during the
                        // pre-scan in loadLevel at the same index levelActorMap gave there. A
                        // level with no opcode 55 in its scripts leaves this entry unset.
                        int execIndex = Game.entryLevel;
                        int execActor = Game.currentActorId > -1 ? Game.currentActorId : Game.currentState;
                        int execState = Game.overrideIndex > -1 ? Game.overrideTable[Game.overrideIndex][0][1] : Game.levelStates[StateManager.validateSlot(execActor)];
                        for (int row = 0; row < Game.levelActorMap.length; row++) {
                            if (Game.levelActorMap[row][0] == execActor && Game.levelActorMap[row][1] == execState) {
                                execIndex = Game.levelActorMap[row][2];
                                break;
                            }
                        }
                        Game.activeExec = Game.actorTable[execIndex];
                        // The second argument is true only on a first visit, because levelVisited
                        // is set to 1 further down.
                        Game.activeExec.select(Game.entryIndex, Game.levelVisited[Game.currentLevel] == 0);
                        Game.cursorIndex = 0;
                        // Fresh zeroed result arrays are in place before RoomLoader.loadState
                        // runs, and initSlots then takes its four values from resultArgs, so
                        // loadState must come first.
                        Game.resultArgs = new int[4];
                        Game.resultArgs2 = new int[4];
                        Game.flagReady = false;
                        Game.flagVisible = true;
                        Game.flagEnabled = true;
                        Game.flagLocked = false;
                        Game.flagSaved = false;
                        Game.flagPaused = false;
                        Game.flagSkip = false;
                        Game.flagHide = false;
                        Game.flagCheck = false;
                        Game.flagDone = false;
                        Game.focusIndex = -1;
                        Game.focusSprite = null;
                        Game.focusSlot = -1;
                        Game.flagSound = false;
                        Game.commandId = 0;
                        // The level is marked visited before loading, so a later 55 into the same
                        // level takes the default entry.
                        Game.levelVisited[Game.currentLevel] = 1;
                        RoomLoader.loadState(Game.activeExec);
                        Scene.initSlots(Game.resultArgs[0], Game.resultArgs[1], Game.resultArgs[2], Game.resultArgs[3], true, true);
                        Scene.setBarValue(Game.entryCol, Game.entryRow, 0);
                        Game.hudSprite = new Sprite(Game.imageSets[29], 0, 0);
                        Game.hudSpriteAlt = new Sprite(Game.imageSets[29], 0, 0);
                        Game.hudSpriteAlt.setValue(-1, -1);
                        RoomLoader.runCommand(Game.commandId);
                        break;
                    case 56:
                        // Clears the visited mark, so the next 55 into the current level is
                        // treated as a first visit again.
                        Game.levelVisited[Game.currentLevel] = 0;
                        break;
                    case 57:
                        short unlockIndex = args[0];
                        // Unlocks menu entry args[0] and makes it the current slot, which opcode 2
                        // then centres the menu on.
                        Game.unlockFlags[unlockIndex] = 1;
                        Game.currentSlot = (byte) args[0];
                        break;
                    case 58:
                        for (int n = 0; n < Game.unlockFlags.length; n++) {
                            Game.unlockFlags[n] = 1;
                        }
                        break;
                    case 59:
                        Game.setItemFlags(args[0], args[1] == 1, args[2] == 1);
                        break;
                    case 60:
                        Util.stopSound(0);
                        break;
                    case 61:
                        Util.playSfx(args[0]);
                        break;
                    case 63:
                        Game.screenId = 7;
                        Game.nextScreen = Game.mainScreen;
                        Game.requestScreen(4, true);
                        break;
                    case 64:
                        Game.soundEnabled = args[0] > 0;
                        break;
                    case 65:
                        Game.lastValue = args[0];
                        break;
                    case 66:
                        Game.counterValue = 0;
                        break;
                    case 67:
                        Game.counterValue++;
                        break;
                    case 68:
                        // 128 matches every item group.
                        short itemGroup = args[0];
                        boolean found = false;
                        for (int n = 0; n < Game.itemDefs.length; n++) {
                            if ((itemGroup == 128 || Game.itemDefs[n][8] == itemGroup) && Game.itemDefs[n][14] == 1) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            // Passes the group, 128 included, as the second bound value.
                            setViewBounds(1, itemGroup, 1, 128, null);
                            StateManager.setNextState(26);
                            ScriptFlags.setFlag(2048);
                            break;
                        } else {
                            // With no matching item, the current frame ends at once; this pop
                            // changes stackTop, so the loop stops.
                            popFrame();
                            break;
                        }
                    case 69:
                        short screen = args[0];
                        Util.restoreMusic(0);
                        Screens.openScreen(screen, true);
                        break;
                    case 74:
                        // Writes the level state that pre-scan opcode 55 and run-time opcode 48
                        // read through validateSlot.
                        Game.levelStates[StateManager.validateSlot(args[0])] = args[1];
                        break;
                    case 77:
                        // Opcodes 77, 101 and 111 push a script. Only for 77 and 111 is the
                        // caller's position stepped past the call once the loop exits.
                        startScript(args[0]);
                        break;
                    case 78:
                        Scene.selectTarget(args[0]);
                        break;
                    case 79:
                        // An argument of -1 names the running actor, selfId; nothing happens when
                        // no actor has the id.
                        Actor linked = args[0] == -1 ? ActorRegistry.findActorById(Game.selfId) : ActorRegistry.findActorById(args[0]);
                        if (linked != null) {
                            Game.attachActor(linked, args[1]);
                            if (args[2] == 1) {
                                ScriptFlags.setFlag(4096);
                                break;
                            }
                        }
                        break;
                    case 80:
                        // Only a second argument of 1 assigns a sprite id, with -1 again meaning
                        // selfId; any other value sets nextSpriteId to -1.
                        if (args[1] != 1) {
                            Game.nextSpriteId = -1;
                            break;
                        } else if (args[0] == -1) {
                            Game.nextSpriteId = Game.selfId;
                            break;
                        } else {
                            Game.nextSpriteId = args[0];
                            break;
                        }
                    case 81:
                        Game.setVariable(StateManager.validateSlot(args[0]), args[1]);
                        if (args[1] == 2) {
                            ScriptFlags.setFlag(65536);
                            break;
                        }
                        break;
                    case 82:
                        Game.nextSprite = StateManager.validateSlot(args[0]);
                        break;
                    case 83:
                        short visibleIndex = args[0];
                        boolean visible = args[1] == 1;
                        Game.visibleFlags[visibleIndex] = visible;
                        break;
                    case 84:
                        for (int n = 0; n < Game.entityDefs.length; n++) {
                            if (Game.entityDefs[n][1] == 2) {
                                Game.entityDefs[n][1] = 3;
                            }
                        }
                        break;
                    case 85:
                        Game.currentGroup = args[0];
                        break;
                    case 86:
                        short debugCode = args[0];
                        // Acts only when flagDebug is set; code 0 also sets a 3000 debug timer.
                        if (Game.flagDebug) {
                            Game.debugCode = debugCode;
                            switch (debugCode) {
                                case 0:
                                    Game.debugTimer = 3000;
                                    break;
                            }
                        }

                        break;
                    case 87:
                        // Opcodes 87 to 91 mirror 41 to 45 on counters, storing count 0 only when
                        // the comparison holds.
                        if (Game.counters[args[0]] >= args[1]) {
                            ScriptFlags.storeCount(0);
                            break;
                        }
                        break;
                    case 88:
                        if (Game.counters[args[0]] > args[1]) {
                            ScriptFlags.storeCount(0);
                            break;
                        }
                        break;
                    case 89:
                        if (Game.counters[args[0]] != args[1]) {
                            ScriptFlags.storeCount(0);
                            break;
                        }
                        break;
                    case 90:
                        if (Game.counters[args[0]] <= args[1]) {
                            ScriptFlags.storeCount(0);
                            break;
                        }
                        break;
                    case 91:
                        if (Game.counters[args[0]] < args[1]) {
                            ScriptFlags.storeCount(0);
                            break;
                        }
                        break;
                    case 92:
                        // Opcodes 92 and 93 step the counter by one, then queue the current
                        // actor's script as opcode 16 does; 94 sets the counter with no queueing.
                        Game.counters[args[0]]++;
                        setCurrentSlot(Game.animDefs[Game.currentActorId][1]);
                        break;
                    case 93:
                        Game.counters[args[0]]--;
                        setCurrentSlot(Game.animDefs[Game.currentActorId][1]);
                        break;
                    case 94:
                        Game.counters[args[0]] = (short) args[1];
                        break;
                    case 99:
                        // Stores the delayed script for runPendingScript, plus the instant flag.
                        // If a save record exists, it is updated with the script, byte 4 is set to
                        // 0 for instant and 1 otherwise, and the record is written back.
                        Game.delayedScript = args[0];
                        Game.flagInstant = args[1] == 0;
                        byte[] record = Util.getSaveData("CSI_MIAMI_2_GAME");
                        if (record != null) {
                            Game.copyRecord(record, 0, Game.delayedScript);
                            record[4] = (byte) (Game.flagInstant ? 0 : 1);
                            Util.putSaveData("CSI_MIAMI_2_GAME", record);
                            break;
                        }

                        break;
                    case 100:
                        StateManager.renderWithOffset();
                        break;
                    case 101:
                        startScript(args[0]);
                        break;
                    case 102:
                        StateManager.setNextState(32);
                        ScriptFlags.setFlag(131072);
                        break;
                    case 103:
                        Game.tickCount++;
                        break;
                    case 105:
                        // Records the top frame's script, depth and position; loadLevel resets all
                        // three to -1.
                        Game.savedScript = Game.stackScript[Game.stackTop];
                        Game.savedStackTop = Game.stackTop;
                        Game.savedPos = Game.stackPos[Game.stackTop];
                        break;
                    case 106:
                        // Switches to state 33 and ends this frame, because op 106 makes the pop
                        // after the loop unconditional.
                        Game.lastEvent = args[0];
                        StateManager.setNextState(33);
                        ScriptFlags.setFlag(262144);
                        // Balances the block depth over the rest of the script.
                        int scanScript = Game.stackScript[Game.stackTop];
                        int scanPos = Game.stackPos[Game.stackTop];
                        int[] scanArgs = new int[10];
                        for (int n = 0; n < scanArgs.length; n++) {
                            scanArgs[n] = 0;
                        }
                        int depth = 0;
                        // Example: if the rest of the script holds 36, 36, 40, depth is 1 and the
                        // frame counter grows by 1.
                        while (scanPos < Game.scripts[scanScript].length) {
                            int scanOp = Game.scripts[scanScript][scanPos];
                            int scanLength = Game.opcodeLength[scanOp];
                            for (int n = 0; n < scanLength; n++) {
                                scanArgs[n] = Game.scripts[scanScript][scanPos + 1 + n];
                            }
                            switch (scanOp) {
                                case 36:
                                    depth++;
                                    break;
                                case 40:
                                    depth--;
                                    break;
                            }
                            scanPos += scanLength + 1;
                        }
                        Game.stackCounter[Game.stackTop] += depth;
                        Game.flagAdvance = true;
                        break;
                    case 110:
                        Game.visited[args[0]] = true;
                        if (args[1] == 1) {
                            short visitedIndex = args[0];
                            String message = Game.formatString(Text.get(1340), new String[]{Text.get(visitedIndex + 153)});
                            Util.playSfx(20);
                            Game.launchMessageEvent(6, message, Text.get(1339), 32, 5, true, false);
                            StateManager.setNextState(19);
                            ScriptFlags.setFlag(16);
                            break;
                        }
                        break;
                    case 111:
                        startScript(Game.itemDefs[Game.currentItem][9]);
                        break;
                    case 112:
                        Scene.resetQueue();
                        break;
                    case 113:
                        Scene.resetQueue();
                        break;
                    case 115:
                        short queued = args[0];
                        // The queue holds at most ten values; further ones are dropped.
                        if (Game.queueSize < 10) {
                            Game.queue[Game.queueSize++] = queued;
                            break;
                        }

                        break;
                    case 116:
                        // Starts a kind 2 timer of args[0] and tries the next queued value.
                        Game.timerValue = args[0];
                        Game.timerElapsed = 0;
                        Game.timerKind = 2;
                        Scene.tryNextQueued();
                        break;
                    case 117:
                        Game.timerElapsed = 0;
                        Game.timerValue = 0;
                        break;
                    case 123:
                        Util.clearSave();
                        Game.queuedMessage = 0;
                        Game.selectedIndex = -1;
                        Game.currentActorId = -1;
                        Game.selectedId = -1;
                        Util.saveSystemData();
                        Util.flushSaveData();
                    case 124:
                        Util.tickAnimation(args[0]);
                        break;
                    case 125:
                        Game.setSubMode(Game.subMode);
                        break;
                    case 127:
                        Game.flagWide = false;
                        // flagWide records whether the device reports being paused when screen 30
                        // is requested.
                        if (Device.isPaused()) {
                            Game.flagWide = true;
                        }
                        Game.screenId = 30;
                        Game.nextScreen = Game.mainScreen;
                        Game.requestScreen(4, true);
                        break;
                }
                // Stops as soon as the stack is empty or a frame was pushed or popped, skipping
                // the advance below; a new frame starts at position 0 on the next call.
                if (!hasActiveScript() || frame != Game.stackTop) {
                    break;
                }
                // Advances past the opcode and its arguments; for example, an opcode with 3
                // arguments at position 10 moves to 14.
                Game.stackPos[frame] = Game.stackPos[frame] + 1 + Game.opcodeLength[op];
            }
        }
        // Pops the frame when it ran off the end of its script with no wait, or when opcode 106
        // ran.
        if (frame < 0 || (frame >= 0 && Game.stackScript[frame] >= 0 && Game.stackPos[frame] >= Game.scripts[Game.stackScript[frame]].length && Game.stackWait[frame] == 0) || op == 106) {
            popFrame();
        }
        // After a push by 77 or 111, the loop exited before advancing. The caller therefore steps
        // past the call here, so it resumes after it when the child frame pops.
        if (Game.stackTop > -1 && frame != Game.stackTop && frame > -1 && (op == 77 || op == 111)) {
            Game.stackPos[frame] = Game.stackPos[frame] + 1 + Game.opcodeLength[op];
        }
        // Always false here; only the empty-stack check at the top reports true.
        return false;
    }

    // Lays out the current item's label text in image set 39.
    static void loadAnimData(int unused) {
        // Same layout as loadTextData, but with the label from SlotManager.getLabel and width
        // argument 122, stored in spriteCounts; the parameter is not read.
        Game.imageSets[39].setMode(0);
        ImageSet imageSet = Game.imageSets[39];
        String label = SlotManager.getLabel(Game.currentItem);
        short[] resolved = imageSet.loadText(label, 122, false);
        // One header word plus three shorts per entry; for example, 4 entries give 13 shorts.
        Game.spriteCounts = new short[(resolved[0] * 3) + 1];
        Util.arrayCopySafe(resolved, 0, Game.spriteCounts, 0, Game.spriteCounts.length);
    }

    static void redrawScreen(boolean flag) {
        Game.setViewport(Game.viewX0, Game.viewY0, Game.viewX1, Game.viewY1, 0);
    }

    static boolean hasActiveScript() {
        // -1 is the empty-stack value set by loadLevel and popFrame.
        return Game.stackTop != -1;
    }

    static void redrawOverlay(boolean flag) {
        Game.setViewport(Game.viewX0, Game.viewY0, Game.viewX1, Game.viewY1, 0);
    }

    // Pops the top frame; once the stack is empty, starts the queued script.
    static void popFrame() {
        if (hasActiveScript()) {
            // Clears the top frame's script, position, wait and timer before dropping it; the
            // block counter is left as it is.
            Game.stackPos[Game.stackTop] = -1;
            Game.stackScript[Game.stackTop] = -1;
            Game.stackWait[Game.stackTop] = 0;
            Game.stackTimer[Game.stackTop] = -1;
            Game.stackTop--;
            StateManager.renderWithOffset();
        }
        // Runs even when no frame was popped, so calling popFrame on an empty stack also starts a
        // pending script.
        if (Game.stackTop < 0 && Game.pendingScript != -1) {
            startScript(Game.pendingScript);
            Game.pendingScript = -1;
        }
    }

    // Starts the script stored as delayed, if any.
    static void runPendingScript() {
        // delayedScript comes from opcode 99, and -1 means none. It is cleared after the start
        // attempt even if startScript refused it.
        if (Game.delayedScript > -1) {
            startScript(Game.delayedScript);
            Game.delayedScript = -1;
        }
    }

    static void clearSlots(int from) {
        // Marks frames from index from through 9 as empty; counters and slot tables are not
        // touched.
        for (int frame = from; frame < 10; frame++) {
            Game.stackScript[frame] = -1;
            Game.stackPos[frame] = -1;
            Game.stackTimer[frame] = -1;
            Game.stackWait[frame] = 0;
        }
    }

    public static void applyState(int state, int value, boolean flag) {
        // Forwards the call with the last argument fixed to true.
        Game.setGameState(state, value, flag, true);
    }

    // Draws icon frame 132 of image set 29 count times in a row, starting at x 25.
    static void drawStack(int ignored, int y, int count) {
        // At least one icon is drawn, even for zero or negative counts; the first parameter is not
        // read.
        if (count < 1) {
            count = 1;
        }
        int x = 25;
        for (int n = 0; n < count; n++) {
            // Each icon is placed its frame width plus 3 pixels after the previous one; for
            // example, width 10 gives x 25, 38 and 51.
            int frameWidth = Game.imageSets[29].getFrameWidth(132);
            ImageSet imageSet = Game.imageSets[29];
            Graphics graphics = Game.graphics;
            imageSet.drawFrame(graphics, 132, x, y, 0, 0, 0);
            x += frameWidth + 3;
        }
    }

    // Counts visited entries whose flag is set (mode 0) or not set (mode 1).
    static int countMatching(int mode) {
        int count = 0;
        // Because isFlagSet is true only for 0 and 1, mode 0 counts visited entries among indexes
        // 0 and 1, mode 1 counts visited entries from index 2 up, and any other mode returns 0.
        for (int n = 0; n < Game.entryCount; n++) {
            if (Game.visited[n] && ((mode == 0 && isFlagSet(n + 0)) || (mode == 1 && !isFlagSet(n + 0)))) {
                count++;
            }
        }
        return count;
    }
}
