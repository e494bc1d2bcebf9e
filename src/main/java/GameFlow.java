/*
 * Runs the game's screen-state stack and its step-by-step loading. State ids sit in column 0 of
 * Engine.grid, in rows 0 to Engine.currentRow, and most decisions here test which ids are present.
 * enterLevel picks a target state and a step list (Engine.activeMenu). updateLoadingStep then runs
 * at most one step per call through runLoadStep, advancing Engine.lastState up to
 * Engine.menuCount. Once loading is done and scrollUp is set, endCurrentState switches to
 * Engine.nextState. Saved records are decoded in cases 154 and 38 by fixed byte offsets, and all
 * shared state is static fields of Engine.
 */
import javax.microedition.lcdui.Image;

public final class GameFlow {

    // ================= STACK / STATE =================

    static void resetStateVars() {
        // Clears the selection and slot markers to -1 and the per-slot bit mask flagMask to 0.
        // After this, case 154 restores no per-slot data until bits are set again, for example by
        // case 38 reading the system record.
        Engine.selectedIndex2 = -1;
        Engine.currentSlot = -1;
        Engine.isReloadPending = false;
        Engine.flagMask = 0;
        Engine.currentSelection = -1;
    }

    public static int getPendingState() {
        // -1 means nothing is queued; handleInterrupt checks for that before it queues state 11.
        return Engine.pendingAction;
    }

    public static void queueNextState() {
        // Queues the id found at row selectedRow-1 with bonusActive2 set to true. setPendingState
        // instead clears bonusActive2 and raises pendingEvent.
        Engine.bonusActive2 = true;
        Engine.pendingAction = peekStackId();
    }

    public static int peekStackId() {
        // With selectedRow 3 this returns grid[2][0]; with selectedRow 0 or below it returns -1.
        return (Engine.selectedRow > 0) ? Engine.grid[Engine.selectedRow - 1][0] : -1;
    }

    static boolean isStateTwo(int stateId) {
        return stateId == 2;
    }

    public static int getCurrentStateId() {
        // currentRow indexes the top row; -1 means an empty stack and yields -1, which matches
        // none of the ids tested in this class.
        return (Engine.currentRow > -1) ? Engine.grid[Engine.currentRow][0] : -1;
    }

    public static boolean hasActiveState(int stateId) {
        // Scans rows 0 through currentRow inclusive, so it finds an id anywhere in the stack, not
        // only on top. An empty stack (currentRow -1) gives false.
        for (int r = 0; r <= Engine.currentRow; r++) {
            if (Engine.grid[r][0] == stateId) {
                return true;
            }
        }
        return false;
    }

    public static void setPendingState(int stateId) {
        Engine.pendingAction = stateId;
        Engine.bonusActive2 = false;
        Engine.pendingEvent = true;
    }

    public static boolean inMenuGroup() {
        // True when any one of these six ids appears anywhere in the stack.
        return hasActiveState(11)
                || hasActiveState(13)
                || hasActiveState(12)
                || hasActiveState(35)
                || hasActiveState(6)
                || hasActiveState(32);
    }

    public static void endCurrentState() {
        // Switches to the state that enterLevel or the loader chose. It then clears scrollUp,
        // which makes isLoadingDone false so this transition cannot fire a second time, and resets
        // nextState to -1.
        Engine.switchState(Engine.nextState, false);
        Engine.scrollUp = false;
        Engine.nextState = -1;
        Engine.gameFinished = false;
    }

    // ================= GAME FLOW =================

    static void renderFrame() {
        // While state 23 is present, entities are shifted by -(offset+scroll) and flag 0x2 is set
        // before saving. The same amount is added back afterwards. The two moves must stay equal
        // and opposite: with offsetX 10 and scrollX 5 they move by -15 and then +15, otherwise
        // entities drift after every save.
        if (hasActiveState(23)) {
            World.moveEntities(Engine.idleTimer, -Engine.offsetX - Engine.scrollX, -Engine.offsetY - Engine.scrollY);
            Engine.selectedMenuItem.flags |= 0x2;
        }
        SaveData.saveGame();
        SaveData.saveSettings();
        if (hasActiveState(23)) {
            World.moveEntities(Engine.idleTimer, Engine.offsetX + Engine.scrollX, Engine.offsetY + Engine.scrollY);
            Engine.selectedMenuItem.flags &= ~0x2;
        }
    }

    static void handleInterrupt(boolean isPowerTimer) {
        // Acts only while 17, 21 or 22 (the targets enterLevel can set) is in the stack and the
        // top is neither 11 nor 6. It also needs nothing pending and canInput false. Requiring
        // pendingAction -1 keeps a second interrupt from overwriting a state already queued.
        if (hasActiveState(17)
                || hasActiveState(21)
                || hasActiveState(22)) {
            if (getCurrentStateId() != 11 && getCurrentStateId() != 6) {
                if (Engine.pendingAction == -1 && !Engine.canInput) {
                    Engine.menuOpen = true;
                    if (!Engine.forceRepaint) {
                        Level.stopPlayer();
                    }
                    setPendingState(11);
                }
            }
        }
    }

    static void restartGame(int levelId, int spawnId) {
        // Each reset is followed by its save, and the saves are flushed before the run counters
        // are cleared, so the next load reads the fresh records.
        Engine.gameClock = 0;
        Engine.currentSelection = -1;
        resetStateVars();
        SaveData.resetSettings();
        SaveData.saveSettings();
        SaveData.resetProgress();
        SaveData.saveGame();
        SaveData.flushSaves();
        Engine.menuOpen = false;
        Engine.pendingAction2 = -1;
        Engine.frameCounter = 0;
        Engine.levelIndex2 = 0;
        Engine.cursor = 1;
        Engine.levelCount = 0;
        Engine.levelIndex = 0;
        // With isReloadPending true, case 154 resets progress instead of reading the record, and
        // case 152 rebuilds variants as zeros.
        Engine.isReloadPending = true;
        // -16 has its low four bits clear, so this drops the per-slot bits that case 154 tests
        // with 1 << slot for slots 0 to 3.
        Engine.flagMask &= -16;
        Engine.levelTiles = null;

        // If 17 is in the stack, the level loads with menuLayoutA and switches to state 4 at once.
        // Otherwise the colorTable2 step list is used and the switch waits for the loader.
        if (hasActiveState(17)) {
            enterLevel(Engine.mapSlotStep(Engine.frameCounter), false);
        } else {
            enterLevel(Engine.mapSlotStep(Engine.frameCounter), true);
        }
    }

    public static void swapBuffers() {
        // Toggles drawing targets. The first call keeps canvasGraphics in backGraphics and points
        // canvasGraphics at screenGraphics; the next call restores it and nulls backGraphics.
        // Calls must alternate, and a non-null backGraphics means drawing is redirected.
        if (Engine.backGraphics == null) {
            Engine.backGraphics = Engine.canvasGraphics;
            Engine.canvasGraphics = Engine.screenGraphics;
        } else {
            Engine.canvasGraphics = Engine.backGraphics;
            Engine.backGraphics = null;
        }
    }

    static int getViewBound() {
        return Engine.initialCounter;
    }

    // ================= LOADING =================

    static void enterLevel(int state, boolean useParsedWorld) {
        // The level index is kept in cursorCol for later steps (150, 152, 154, 160). It also picks
        // the target state: 0 gives 21, 2 gives 22, and any other value, such as 1, gives 17.
        Engine.cursorCol = state;

        if (state == 0) {
            Engine.nextState = 21;
        } else if (state == 2) {
            Engine.nextState = 22;
        } else {
            Engine.nextState = 17;
        }

        if (useParsedWorld) {
            Engine.activeMenu = Engine.colorTable2;
        } else {
            Engine.activeMenu = Engine.menuLayoutA;
        }

        // With the parsed world, only menuState and gameFinished are set and no switch happens
        // here; the other path enters state 4 immediately.
        if (useParsedWorld) {
            Engine.menuState = 1;
            Engine.gameFinished = true;
        } else {
            Engine.switchState(4, true);
        }
    }

    static boolean isFirstIndex(int state) {
        return state == 0;
    }

    public static void updateLoadingStep() {
        if (isLoadingDone()) {
            // For targets other than 3 and 7, finishing waits for released key 5 or 11 or for
            // continueRequested. Target 7 finishes at once, and target 3 finishes once
            // elapsedTotal reaches 9500.
            if (Engine.nextState != 3 && Engine.nextState != 7) {
                int key = Engine.findReleasedKey();
                if (key == 5 || key == 11 || Engine.continueRequested) {
                    Engine.clearKeyStates();
                    endCurrentState();
                }
            } else if (Engine.nextState == 7 || Engine.elapsedTotal >= 9500) {
                endCurrentState();
            }
        } else {
            // While loading toward state 3, any elapsedTotal of 3500 or more is set back to 2500;
            // for example 4000 becomes 2500.
            if ((Engine.nextState == 3) && Engine.elapsedTotal >= 3500) {
                Engine.elapsedTotal = 2500;
            }

            if (Engine.lastState == 0) {
                Engine.startTime = System.currentTimeMillis();
            }

            // Builds a prefix such as "Step [3/12] - " that logStep appends its label to.
            Engine.pendingKeyName = "Step [" + Engine.lastState + "/" + Engine.menuCount + "] - ";

            // A step that throws is only printed; the index still advances below, so one failing
            // step does not stop the rest of the list.
            try {
                int step = Engine.activeMenu[Engine.lastState];
                runLoadStep(step);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // If transitionDone is already set, the index stays put. With menuCount 12,
            // transitionDone becomes true after the step at index 11 runs.
            if (!Engine.transitionDone) {
                Engine.lastState++;
                Engine.stepCounter = 0;
                if (Engine.lastState >= Engine.menuCount) {
                    Engine.transitionDone = true;
                }
            }
        }
    }

    public static boolean isLoadingDone() {
        // Both flags are needed: transitionDone is set when the step list ends, and scrollUp is
        // cleared again by endCurrentState.
        return Engine.scrollUp && Engine.transitionDone;
    }

    public static void runLoadStep(int step) {
        // Dispatches on the step id taken from the active list. Ids 0, 2, 140 and 151 do nothing,
        // and unknown ids only build a log label.
        String res;
        switch (step) {
            case 0: {
                break;
            }
            case 2: {
                break;
            }
            case 20: {
                logStep("RELEASING SPRITES (NON-SYSTEM)");
                break;
            }
            case 22: {
                logStep("RELEASING ACTORS");
                Actor.releaseActors();
                break;
            }
            case 39: {
                SaveData.loadSoundTypes();
                break;
            }
            case 30: {
                logStep("COMMON TEXT");
                // Loads string table 0 from "/" plus the language code for mapId.
                Engine.loadStrings(res = "/" + Engine.getLanguageCode(Engine.mapId), 0);
                break;
            }
            case 33: {
                logStep("LOAD SPLASH IMAGE");
                // Steps that read packs follow the same order: loadResource, then readChunk or
                // createWidget on that pack, then clearEffects.
                Engine.loadResource("/4");
                Engine.cursorSprite = Engine.createWidget(0, 1, true, true);
                Engine.clearEffects();
                break;
            }
            case 31: {
                Engine.initWidgets();
                break;
            }
            case 32: {
                logStep("CHARACTER MAPPING TABLE");
                Util.initCharMap();
                break;
            }
            case 1: {
                logStep("OPEN PACK (FONT)");
                res = "/2";
                Engine.loadResource(res);
                break;
            }
            case 36: {
                logStep("PICKING NEXT STATE");
                Engine.nextState = 5;
                Engine.nextState = 3;
                break;
            }
            case 37: {
                logStep("MATH TABLES");
                break;
            }
            case 34: {
                logStep("INITIALIZE IGP");
                Engine.loadResource("/4");
                byte[] logo = Engine.readChunk(1);
                Engine.clearEffects();
                // Decodes the chunk bytes as an image; if they cannot be decoded the exception is
                // caught by updateLoadingStep.
                Engine.iconImages[1] = Image.createImage(logo, 0, logo.length);
                PromoMenu.init(GloftCSM2.midlet, Engine.instance, Engine.getCanvasWidth(), Engine.getCanvasHeight());
                break;
            }
            case 35: {
                logStep("READING JAD PARAMS");
                break;
            }
            case 40: {
                logStep("SYSTEM SPRITES");
                Engine.loadResource("/8");
                Engine.sprites2[0] = Engine.createWidget(0, 1, true, true);
                Engine.sprites2[3] = Engine.createWidget(3, 1, true, true);
                Engine.sprites2[1] = Engine.createWidget(1, 1, true, true);
                Engine.sprites2[2] = Engine.createWidget(2, 1, true, true);
                Engine.clearEffects();
                break;
            }
            case 150: {
                logStep("LOADING GAME TEXT");
                String stringPath = "/" + Engine.getLanguageCode(Engine.mapId);
                // Loads table 1 and the level's table 2+cursorCol only when missing; cursorCol 2
                // gives table 4. Case 181 later releases tables 2 through 5.
                if (!Engine.hasStringTable(1)) {
                    Engine.reloadStrings(stringPath, 1);
                }
                if (!Engine.hasStringTable(2 + Engine.cursorCol)) {
                    Engine.reloadStrings(stringPath, 2 + Engine.cursorCol);
                }
                break;
            }
            case 151: {
                break;
            }
            case 153: {
                logStep("INIT SCENE OBJECTS");
                Actor.initSceneObjects();
                break;
            }
            case 154: {
                logStep("READING GAMEPLAY RMS");
                // A pending reload replaces the stored progress with reset values and skips
                // reading the record.
                if (Engine.isReloadPending) {
                    SaveData.resetProgress();
                    Engine.isReloadPending = false;
                    break;
                }
                byte[] data = SaveData.loadData("CSM2G");
                // A missing or short record is replaced by a fresh save. The 1535-byte minimum
                // covers the furthest read below: 575 + 3*240 + 240 = 1535 for slot 3.
                if (data == null || data.length < 1535) {
                    SaveData.saveGame();
                    break;
                }
                // Header layout: int at byte 0, flag byte 4, bytes 5 and 6, int at byte 7, and
                // bytes 11 and 12 (inside the slot block).
                Engine.pendingAction2 = Engine.readIntAt(data, 0);
                Engine.actionBlocked = data[4] == 0;
                // Pause is set only when a pending action was saved and byte 4 is nonzero.
                if (Engine.pendingAction2 > -1 && !Engine.actionBlocked) {
                    Engine.paused = true;
                }
                Engine.levelIndex2 = data[5];
                Engine.cursor = data[6];
                // A slot handed over by case 172 takes priority; otherwise the level index in
                // cursorCol is used.
                int slot = Engine.currentSlot > -1 ? Engine.currentSlot : Engine.cursorCol;
                int slotBase = Engine.mapSlotBase(Engine.frameCounter);
                int slotSpan = Engine.mapSlotSpan(Engine.frameCounter);
                Engine.lastMusic = Engine.readIntAt(data, 7);
                byte[] buf;
                byte[] buf2;
                // Per-slot data is only restored when the slot's bit is set
                if ((Engine.flagMask & 1 << slot) != 0) {
                    Engine.spawnIndex = 0;
                    Engine.levelCount = data[11];
                    Engine.levelIndex = data[12];
                    buf = new byte[20];
                    // Three 20-byte tables per slot start at 263, 343 and 423; slot 2 reads bytes
                    // 303 to 322 of the first. The loops assume listLength is at most 20.
                    Util.arrayCopy(data, 263 + slot * 20, buf, 0, 20);
                    for (int i2 = 0; i2 < Engine.listLength; ++i2) {
                        Engine.sprites[i2].values[15] = buf[i2];
                    }
                    buf2 = new byte[20];
                    Util.arrayCopy(data, 343 + slot * 20, buf2, 0, 20);
                    for (int i3 = 0; i3 < Engine.listLength; ++i3) {
                        Engine.sprites[i3].values[3] = buf2[i3];
                    }
                    buf2 = new byte[20];
                    Util.arrayCopy(data, 423 + slot * 20, buf2, 0, 20);
                    for (int i4 = 0; i4 < Engine.listLength; ++i4) {
                        Engine.sprites[i4].values[5] = buf2[i4];
                    }
                    // 30 actor records of 8 bytes each
                    buf2 = new byte[240];
                    // (slot*30 << 3) equals slot*240, so slot 1 starts at byte 815.
                    Util.arrayCopy(data, 575 + (slot * 30 << 3), buf2, 0, 240);
                    for (int i5 = 0; i5 < 30; ++i5) {
                        // Record layout: short id at 0, state byte at 2, animation byte at 3,
                        // short x at 4, short y at 6. Ids with no matching actor are skipped.
                        short aID = Engine.readShortAt(buf2, i5 << 3);
                        Actor ent = Actor.findById(aID);
                        if (ent == null) {
                            continue;
                        }
                        ent.state = buf2[(i5 << 3) + 2];
                        ent.x = Engine.toFixed(Engine.readShortAt(buf2, (i5 << 3) + 4));
                        ent.y = Engine.toFixed(Engine.readShortAt(buf2, (i5 << 3) + 6));
                        ent.update();
                        if (ent.kind != 1) {
                            continue;
                        }
                        // A negative animation byte means the animation is held on its last frame:
                        // -4 selects animation 4 at its final frame. Non-negative values start the
                        // animation normally.
                        if (buf2[(i5 << 3) + 3] < 0) {
                            ent.values[1] = -1 * buf2[(i5 << 3) + 3];
                            ent.counter.setAnim(ent.values[1], 1, true);
                            ent.counter.setFrame(ent.counter.getFrameCount() - 1);
                            continue;
                        }
                        ent.values[1] = buf2[(i5 << 3) + 3];
                        ent.counter.startAnim(ent.values[1], -1);
                    }
                }
                buf = new byte[50];
                Util.arrayCopy(data, 13, buf, 0, 50);
                // Mission columns 1 and 2 come from bytes 13 to 62 and 63 to 112; each loop
                // assumes no more than 50 rows.
                for (int i6 = 0; i6 < Engine.missionTable.length; ++i6) {
                    Engine.missionTable[i6][1] = buf[i6];
                }
                buf2 = new byte[50];
                Util.arrayCopy(data, 63, buf2, 0, 50);
                for (int i7 = 0; i7 < Engine.missionTable.length; ++i7) {
                    Engine.missionTable[i7][2] = buf2[i7];
                }
                byte[] buf3 = new byte[100];
                Util.arrayCopy(data, 113, buf3, 0, 100);
                // Item column 11 comes from bytes 113 to 212, and level flags from 213 to 262.
                for (int i8 = 0; i8 < Engine.itemTable.length; ++i8) {
                    Engine.itemTable[i8][11] = buf3[i8];
                }
                buf3 = new byte[50];
                Util.arrayCopy(data, 213, buf3, 0, 50);
                for (int i9 = 0; i9 < Engine.levelFlags.length; ++i9) {
                    Engine.levelFlags[i9] = buf3[i9];
                }
                byte[] buf4 = new byte[3];
                // levelBytes is replaced by a new 3-byte array filled from bytes 507 to 509.
                Util.arrayCopy(data, 507, buf4, 0, 3);
                Engine.levelBytes = new byte[3];
                for (int i10 = 0; i10 < Engine.levelBytes.length; ++i10) {
                    Engine.levelBytes[i10] = buf4[i10];
                }
                Engine.pendingKey = Engine.readWordAt(data, 510);
                byte[] buf5 = new byte[slotSpan];
                // Both the offset and the length of the variant block depend on frameCounter
                // through mapSlotBase and mapSlotSpan.
                Util.arrayCopy(data, 511 + slotBase, buf5, 0, slotSpan);
                for (int i11 = 0; i11 < Engine.variants.length; ++i11) {
                    Engine.variants[i11] = buf5[i11];
                }
                buf4 = new byte[3];
                Util.arrayCopy(data, 515, buf4, 0, 3);
                for (int i12 = 0; i12 < Engine.extraStats.length; ++i12) {
                    Engine.extraStats[i12] = buf4[i12];
                }
                buf4 = new byte[3];
                Util.arrayCopy(data, 518, buf4, 0, 3);
                for (int i13 = 0; i13 < Engine.enabledRows.length; ++i13) {
                    // Bytes 518 to 520 become booleans; only the value 1 counts as enabled.
                    Engine.enabledRows[i13] = buf4[i13] == 1;
                }
                // Only for level index 0: two focus words at 525 and 527 shifted by frameCounter,
                // and tile column 6 from 529+slotBase. This needs levelTiles, which case 165 loads
                // only for index 0.
                if (isFirstIndex(Engine.cursorCol)) {
                    Engine.focusIndex = Engine.readWordAt(data, 525 + Engine.frameCounter);
                    Engine.secondaryFocus = Engine.readWordAt(data, 527 + Engine.frameCounter);
                    byte[] buf6 = new byte[14];
                    Util.arrayCopy(data, 529 + slotBase, buf6, 0, Engine.levelTiles.length);
                    for (int i14 = 0; i14 < Engine.levelTiles.length; ++i14) {
                        Engine.levelTiles[i14][6] = buf6[i14];
                    }
                }
                Engine.isReloadPending = false;
                break;
            }
            case 140: {
                break;
            }
            case 180: {
                logStep("UNLOAD OBJECTS FROM PREVIOUS LEVEL");
                // Drops all references to the previous level's objects. listLength 0 makes the
                // sprite loops in case 154 copy nothing until new objects exist.
                Engine.counters = null;
                Engine.levelObjects = null;
                Engine.sprites = null;
                Engine.listLength = 0;
                Engine.objectCache = null;
                Engine.focusIndex = -1;
                Actor.releaseActors();
                break;
            }
            case 181: {
                logStep("UNLOAD LEVEL SPECIFIC GAMEPLAY TEXT");
                // Releases tables 2 to 5, the per-level tables that case 150 loads.
                for (int i15 = 0; i15 < 4; ++i15) {
                    if (!Engine.hasStringTable(i15 + 2)) {
                        continue;
                    }
                    Engine.releaseStringTable(i15 + 2);
                }
                break;
            }
            case 182: {
                logStep("UNLOAD COMMON GAMEPLAY TEXT");
                if (Engine.hasStringTable(1)) {
                    Engine.releaseStringTable(1);
                }
                break;
            }
            case 183: {
                logStep("UNLOAD LEVEL SPECIFIC GAMEPLAY SPRITES");
                Level.releaseUnusedImages();
                Engine.levelSprites = null;
                Engine.levelSpriteData = null;
                break;
            }
            case 184: {
                logStep("UNLOAD COMMON GAMEPLAY SPRITES");
                // Clears the widgets case 161 created; the null guard covers the case where system
                // sprites were never built.
                if (Engine.sprites2 == null) {
                    break;
                }
                Engine.sprites2[15] = null;
                Engine.sprites2[13] = null;
                Engine.sprites2[14] = null;
                Engine.sprites2[16] = null;
                Engine.sprites2[17] = null;
                Engine.sprites2[12] = null;
                break;
            }
            case 165: {
                // Both tables are loaded only once; levelTiles are loaded only for level index 0.
                if (Engine.shortTable == null) {
                    Engine.loadResource("/5");
                    Level.loadShortTable();
                }
                if (Engine.levelTiles == null && isFirstIndex(Engine.cursorCol)) {
                    Engine.loadResource("/5");
                    Missions.loadLevelTiles();
                }
                Engine.clearEffects();
                break;
            }
            case 152: {
                logStep("LOADING LEVEL");
                Engine.loadResource("/6");
                Level.initLevelState();
                Level.parseEntries(Engine.readChunk(2 * Engine.cursorCol));
                Engine.loadResource("/9");
                Level.loadImages();
                Engine.clearEffects();
                // Variants are rebuilt as zeros sized by mapSlotSpan on a reload or first load.
                // Otherwise they are kept, so values restored by case 154 survive.
                if (Engine.isReloadPending || Engine.variants == null) {
                    Engine.variants = new int[Engine.mapSlotSpan(Engine.frameCounter)];
                    for (int i16 = 0; i16 < Engine.variants.length; ++i16) {
                        Engine.variants[i16] = 0;
                    }
                }
                break;
            }
            case 161: {
                Engine.loadResource("/10");
                Engine.sprites2[15] = Engine.createWidget(15, 1, true, true);
                Engine.sprites2[13] = Engine.createWidget(13, 1, true, true);
                Engine.sprites2[14] = Engine.createWidget(14, 1, true, true);
                Engine.sprites2[16] = Engine.createWidget(16, 1, true, true);
                Engine.sprites2[17] = Engine.createWidget(17, 1, true, true);
                Engine.sprites2[12] = Engine.createWidget(12, 1, true, true);
                Engine.clearEffects();
                break;
            }
            case 171: {
                logStep("Initialize gameplay loading");
                // Moves currentSlot aside and clears it, so case 154 uses cursorCol until case 172
                // hands cursorCol back into currentSlot.
                Engine.selectedIndex2 = Engine.currentSlot;
                Engine.currentSlot = -1;
                // Treated as a first launch when no earlier slot exists or it was slot 0.
                selectStartScene(Engine.selectedIndex2 == -1 || isFirstIndex(Engine.selectedIndex2));
                break;
            }
            case 38: {
                logStep("READING SYSTEM RMS");
                Engine.dataBytes = Engine.loadRecord("CSM2G");
                Engine.stringData = Engine.loadRecord("CSM2S");
                byte[] data = SaveData.loadData("CSM2S");
                // A system record shorter than 12 bytes resets state instead of being decoded.
                if (data == null || data.length < 12) {
                    SaveData.resetState();
                    break;
                }
                Engine.mapId = data[0];
                Engine.mapId = Engine.intTable[0];
                Engine.currentSelection = data[6];
                Engine.frameCounter = 0;
                // flagMask is the int at bytes 7 to 10, and confirmExit is byte 11 equal to 1.
                Engine.flagMask = Engine.readIntAt(data, 7);
                Engine.confirmExit = data[11] == 1;
                break;
            }
            case 160: {
                Engine.loadResource("/5");
                LevelSetup.load(Engine.cursorCol);
                LevelSetup.init(Engine.cursorCol);
                Engine.clearEffects();
                break;
            }
            case 162: {
                logStep("INIT GAME SYSTEMS");
                Engine.scrollX = 0;
                Engine.scrollY = 0;
                Engine.viewWidth = Engine.toFixed(Engine.getCanvasWidth());
                Engine.viewOffset = 0;
                Engine.spawnIndex = 0;
                Camera.reset();
                World.init();
                Engine.enabledRows = new boolean[3];
                Engine.enabledRows[0] = false;
                Engine.enabledRows[1] = true;
                Engine.enabledRows[2] = true;
                LevelSetup.reset();
                Engine.systemsReady = true;
                Engine.dialogType = -1;

                // Every cell of the 3x3 score table starts at 1000, and the three score counters
                // start at 0.
                Engine.levelScoreTable = new int[3][3];
                Engine.scoreCounters = new int[3];
                for (int row = 0; row < Engine.levelScoreTable.length; ++row) {
                    for (int col = 0; col < Engine.levelScoreTable[row].length; ++col) {
                        Engine.levelScoreTable[row][col] = 1000;
                    }
                }
                for (int slot = 0; slot < Engine.scoreCounters.length; ++slot) {
                    Engine.scoreCounters[slot] = 0;
                }
                Missions.init();
                // Level counters are zeroed only the first time, guarded by countersInitialized.
                if (!Engine.countersInitialized) {
                    Engine.levelCount = 0;
                    Engine.levelIndex = 0;
                    Engine.countersInitialized = true;
                }
                Engine.paused = false;
                Engine.scrollX = 0;
                Engine.scrollY = 0;
                // Keeps the view inside the camera's horizontal bounds
                if (!Level.checkFlag(1)) {
                    // With a camera minX of 5, a scrollX of 0 becomes 5. If the view's right edge
                    // passes maxX, the view is pulled back to end at maxX. The vertical position
                    // is then taken from spawn point 0.
                    if (Engine.scrollX < Camera.getMinX()) {
                        Engine.scrollX = Camera.getMinX();
                    } else if (Engine.scrollX + Engine.viewWidth > Camera.getMaxX()) {
                        Engine.scrollX = Camera.getMaxX() - Engine.viewWidth;
                    }
                    Engine.scrollY = Engine.spawnPoints[Engine.spawnIndex].y;
                }
                break;
            }
            case 163: {
                // Loads the item data once; on later loads it only resets it. Case 164 follows the
                // same pattern for missions.
                if (Engine.itemTable == null) {
                    Engine.loadResource("/5");
                    Items.load();
                    Engine.clearEffects();
                    break;
                }
                Items.reset();
                break;
            }
            case 164: {
                if (Engine.missionTable == null) {
                    Engine.loadResource("/5");
                    Missions.load();
                    Engine.clearEffects();
                    break;
                }
                Missions.reset();
                break;
            }
            case 166: {
                if (Engine.missionData == null) {
                    Engine.loadResource("/5");
                    Missions.loadExtra();
                    Engine.clearEffects();
                }
                break;
            }
            case 167: {
                Engine.loadResource("/8");
                // For entries 1 to 3 with a nonzero flag, creates widget i+3 (4 to 6) unless it
                // already exists.
                for (int i17 = 1; i17 < 4; ++i17) {
                    if (Engine.flags[i17] == 0 || Engine.sprites2 != null && Engine.sprites2[i17 + 3] != null) {
                        continue;
                    }
                    Engine.sprites2[i17 + 3] = Engine.createWidget(i17 + 3, 1, true, true);
                }
                Engine.clearEffects();
                break;
            }
            case 169: {
                logStep("INIT INTERROGATION SYSTEM");
                World.initInterrogation();
                break;
            }
            case 170: {
                logStep("LOAD INTERROGATION SYSTEM");
                Engine.loadResource("/DIA");
                // Loads each dialog marked pending and clears every flag, so each pending dialog
                // loads once.
                for (int i18 = 0; i18 < 3; ++i18) {
                    if (Engine.dialogPending[i18]) {
                        Engine.dialogs[i18].load(i18);
                    }
                    Engine.dialogPending[i18] = false;
                }
                break;
            }
            case 172: {
                logStep("Finalize gameplay loading");
                // Hands the level index back to currentSlot and marks cursorCol unused with -1.
                Engine.currentSlot = Engine.cursorCol;
                Engine.cursorCol = -1;
                break;
            }
            case 185: {
                // Keeps only the widget for activeSound among 4 to 6, and zeroes flags 1 to 3 when
                // the flags array exists.
                for (int i19 = 1; i19 < 4; ++i19) {
                    if (i19 != Engine.activeSound) {
                        Engine.sprites2[i19 + 3] = null;
                    }
                    if (Engine.flags == null) continue;
                    Engine.flags[i19] = 0;
                }
                break;
            }
            case 186: {
                Engine.cursorSprite = null;
                break;
            }
            default: {
                logStep("UNKNOWN!!!");
            }
        }
    }
    
    // Chooses the starting entry: the first one, or a random set and active one
    private static void selectStartScene(boolean isFirstLaunch) {
        if (isFirstLaunch) {
            Engine.activeSound = 0;
        } else {
            // Count the entries that are set and active
            int availableCount = 0;
            for (int idx = 0; idx < Engine.flags.length; ++idx) {
                if (Engine.flags[idx] == 0 || !Items.isEntryActive(idx)) continue;
                availableCount++;
            }
            
            // Pick one of them at random
            int selectionRoll = Engine.randomInt(0, availableCount);
            
            int currentAvailableIndex = 0;
            // Second pass with the same filter; it stops at the match whose position equals the
            // roll. With three matches and a roll of 1, the second qualifying index is chosen. If
            // none matches, activeSound keeps its value.
            for (int idx = 0; idx < Engine.flags.length; ++idx) {
                if (Engine.flags[idx] == 0 || !Items.isEntryActive(idx)) continue;
                if (currentAvailableIndex == selectionRoll) {
                    Engine.activeSound = idx;
                    break;
                }
                currentAvailableIndex++;
            }
        }
        
        // Copy the script data belonging to the chosen entry
        Engine.lastSound = 0;
        // Entry 0 selects id 99 and any other entry selects 100.
        Engine.pendingSlot = (Engine.activeSound == 0) ? 99 : 100;
        if (Engine.pendingSlot > -1) {
            Engine.sprites2[20].setMode(0);
            short[] scriptData = Engine.sprites2[20].readShorts(Util.resolveId(Engine.pendingSlot), 69, 0);
            // The first short is a count of three-short groups, so a count of 4 copies 13 shorts.
            Engine.dataBuffer = new short[1 + scriptData[0] * 3];
            Util.arrayCopy(scriptData, 0, Engine.dataBuffer, 0, Engine.dataBuffer.length);
        }
    }

    // Builds the step label; the result is discarded
    private static void logStep(String label) {
        new StringBuffer().append(Engine.pendingKeyName).append(label);
    }

    public static void drawBuffer() {
        // Draws the background image with its top-left corner at the origin.
        Engine.canvasGraphics.drawImage(Engine.backgroundImage, 0, 0, 0);
    }

    public static boolean setTargetPosition(int left, int right, boolean flag) {
        // Config.useAlternate swaps which argument goes to leftIndex and which to menuIndex. The
        // method returns true if either index or dirty changed.
        boolean changed = false;
        if (Config.useAlternate) {
            if (Engine.leftIndex != right) {
                Engine.leftIndex = right;
                changed = true;
            }
            if (Engine.menuIndex != left) {
                Engine.menuIndex = left;
                changed = true;
            }
        } else {
            if (Engine.leftIndex != left) {
                Engine.leftIndex = left;
                changed = true;
            }
            if (Engine.menuIndex != right) {
                Engine.menuIndex = right;
                changed = true;
            }
        }
        if (Engine.dirty != flag) {
            Engine.dirty = flag;
            changed = true;
        }
        // inGame is false only when both indices are -1; for example left -1 and right 2 still
        // counts as in game.
        if (Engine.leftIndex == -1 && Engine.menuIndex == -1) {
            Engine.inGame = false;
        } else {
            Engine.inGame = true;
        }
        return changed;
    }

    static int clampSlot(int slot) {
        // Values above 3 become -1, so 4 gives -1 and 2 gives 2; negative values pass through
        // unchanged.
        return slot <= 3 ? slot : -1;
    }
    public static void clearScreen() {
        // Fills a fixed 128x160 area with color 0 after clipping to the same rectangle.
        Engine.screenGraphics.setColor(0);
        Engine.screenGraphics.setClip(0, 0, 128, 160);
        Engine.screenGraphics.fillRect(0, 0, 128, 160);
    }
}
