/*
 * Runs the staged loading sequence and the state-stack glue around it. updateLoading is called
 * each frame and runs one entry of Game.loadSteps through runLoadStep, advancing Game.loadStep, or
 * Game.subStep while a step leaves Game.subStepActive set. paintScreen draws the loading, splash
 * or menu backdrop and a progress bar from those same counters, and finishLoading switches to
 * Game.pendingState once the list is done. enterStage and setupLevel pick the step list and target
 * state for a level. Sprite slots are queued in Game.spriteFlags and later built or released by
 * updateSpriteSlot.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Static-only holder: every method reads and writes shared fields on Game, so the order of calls
 * between methods matters, not instance state.
 */
public final class GameFlowManager {
    /**
     * Returns column 0 of the entry just below stateDepth, or -1 when that depth is 0; it reads
     * stateDepth, while getActiveStateId reads stateTop.
     */
    public static int peekStateId() {
        return Game.stateDepth > 0 ? Game.stateStack[Game.stateDepth - 1][0] : -1;
    }

    /**
     * Queues a return to the id currently on top with the pop flag set; with an empty stack the
     * queued id is -1.
     */
    public static void refreshState() {
        Game.nextStateIsPop = true;
        Game.nextState = peekStateId();
    }

    /**
     * Scans slots from startIndex inclusive up to 42 for the first slot with flag bit 0 (load) or
     * bit 1 (release) set, and returns -1 when none remain. Because startIndex itself is checked,
     * a caller that passes back the slot it just handled moves on only if that slot's bits were
     * cleared.
     */
    static int findNextActiveSprite(int startIndex) {
        for (int index = startIndex; index < 43; index++) {
            if ((Game.spriteFlags[index] & 3) != 0) {
                return index;
            }
        }
        return -1;
    }

    static void openPauseMenu(boolean force) {
        // Pausing needs one of states 17, 21 or 22 (the targets enterStage sets) on the stack. It
        // also needs an active state other than 11 and 6, no open popup and no queued state
        // change. && binds tighter than ||, so the three hasState tests group together before the
        // other clauses.
        if (!hasState(17) && 
            !hasState(21) && 
            !hasState(22) || 
            getActiveStateId() == 11 || 
            getActiveStateId() == 6 || 
            Game.activePopup != -1 || 
            Game.nextState != -1) {
            return;
        } else {
            // When pausing is blocked, GameLogic.interruptBlocked gets the request and state 11 is
            // not queued.
            if (!Game.pauseBlocked) {
                Game.pausedByUser = true;
                // pausedByUser records that this path paused the game (setupLevel clears it);
                // audio is paused only when sound is on.
                if (!Game.soundOff) {
                    GameLogic.pause(0);
                }
                setNextState(11);
            } else {
                GameLogic.interruptBlocked();
            }
        }
    }

    /**
     * Resets both palette groups and reapplies their colours. It then makes each loaded sprite
     * listed in spriteGroups drop its cached palette data and rebind to its group. Many load steps
     * call this right before opening a pack, so sprites built afterwards see current palettes.
     */
    static void refreshSprites() {
        for (int group = 0; group < 2; group++) {
            Sprite.resetPalette(group);
            Sprite.setPalette(group, Game.paletteColors[group]);
        }

        for (int group = 0; group < 2; group++) {
            for (int entry = 0; entry < Game.spriteGroups[group].length; entry++) {
                int spriteId = Game.spriteGroups[group][entry];
                // Slots listed in a group may not be loaded yet, and the sprites array itself can
                // still be null, so both are checked.
                if (Game.sprites != null && Game.sprites[spriteId] != null) {
                    Game.sprites[spriteId].clearPaletteCache();
                    Game.sprites[spriteId].usePaletteGroup(group);
                }
            }
        }
    }

    /**
     * Chooses the backdrop by comparing the active step list by reference with the known lists,
     * then overlays a progress bar and a blinking prompt. The in-game and level lists draw their
     * full layout only while loadingScreenDirty is set, so later frames leave it on screen and
     * repaint only the bar area.
     */
    static void paintScreen() {
        // Clips to the full 176x204 screen before any drawing.
        Game.setClip(Game.graphics, 0, 0, 176, 204, true, Game.screenClip);
        if (Game.loadSteps == Game.inGameLoadSteps || Game.loadSteps == Game.levelLoadSteps) {
            if (Game.loadingScreenDirty) {
                Game.loadingScreenDirty = false;
                Game.graphics.setColor(0);
                Game.fillRect(Game.graphics, 0, 0, 176, 204);
                Game.sprites[39].setTextPalette(0);
                Gui.fillBlendRect(0, 0, 176, 25, -1140224);
                // lastLevel wins because step 174 moves currentLevel into lastLevel and sets
                // currentLevel to -1 when loading ends.
                int level = Game.currentLevel;
                if (Game.lastLevel > -1) {
                    level = Game.lastLevel;
                }

                Game.sprites[39].drawWrappedText(Game.graphics, Resources.getString(Game.levelInfo[level][2]), Game.levelTitleLayout, 173, 12, 0, 2, 10, -1);
                Gui.fillBlendRect(0, 147, 176, 25, -1140224);
                // Drawn only when chooseWorldPortrait produced both an id and a frame; it gives
                // frame 0 to ids 0 and 1 and frame -1 to all others.
                if (Game.portraitId > -1 && Game.portraitFrame > -1) {
                    // Portrait sprites live at slot 2 + portraitId, the same slots step 169
                    // requests as index + 2.
                    Game.sprites[2 + Game.portraitId].buildFrame(Game.portraitFrame);
                    Game.sprites[2 + Game.portraitId].cacheFrame(Game.portraitFrame);
                    Game.sprites[2 + Game.portraitId].paintFrame(Game.graphics, Game.portraitFrame, 126, 171, 0, 0, 0);
                }

                // Names are strings 153 + portraitId; with no portrait the name stays empty.
                String portraitName = "";
                if (Game.portraitId > -1) {
                    portraitName = Resources.getString(153 + Game.portraitId);
                }

                Game.sprites[39].drawWrappedText(Game.graphics, portraitName, Game.portraitNameLayout, 5, 159, 0, 2, 6, -1);
                Game.sprites[39].drawWrappedText(Game.graphics, Resources.getString(Game.hintTextId), Game.hintLayout, 3, 31, 0, 10, 20, -1);
            }
        } else if (Game.loadSteps == Game.splashLoadSteps) {
            // Splash timeline in milliseconds: below 4500 sprite 37 on black, 4500 to 7500 sprite
            // 38 on white, 7500 to 10500 string 45, then black. The later phases also need
            // isGameRunning, so until loading is done sprite 37 stays up at any time value.
            if (Game.splashTime >= 4500 && Game.splashTime < 7500 && isGameRunning()) {
                Game.graphics.setColor(16777215);
            } else {
                Game.graphics.setColor(0);
            }

            Game.fillRect(Game.graphics, 0, 0, 176, 204);
            if (Game.splashTime < 10500) {
                if (Game.splashTime >= 4500 && isGameRunning()) {
                    if (Game.splashTime < 7500 && isGameRunning()) {
                        Game.sprites[38].paintFrame(Game.graphics, 0, 88, 102, 0, 0, 0);
                    } else if (Game.splashTime < 10500 && isGameRunning()) {
                        String caption = Resources.getString(45);
                        // This caption layout is rebuilt every frame of its phase, unlike the
                        // in-game layouts built once in chooseWorldPortrait.
                        short[] captionLayout = Game.layoutText(caption, 39, 0, 136);
                        Game.sprites[39].drawWrappedText(Game.graphics, caption, captionLayout, 88, 102, 0, 99, 3, -1);
                    }
                } else {
                    Game.sprites[37].paintFrame(Game.graphics, 0, 88, 102, 0, 0, 0);
                }
            }
        } else if (Game.loadSteps == Game.menuLoadSteps) {
            Game.graphics.setColor(0);
            Game.fillRect(Game.graphics, 0, 0, 176, 204);
            // While the menu list is still running, every frame forces the target state to 5.
            if (!isGameRunning()) {
                Game.pendingState = 5;
            }
        } else {
            Game.graphics.setColor(0);
            Game.fillRect(Game.graphics, 0, 0, 176, 204);
        }

        // Progress bar: when the step list has a sprite request step (145), that step fills one half of the bar
        int spriteStepIndex = -1;
        // Finds the first step whose value is 145; later duplicates are ignored.
        for (int step = 0; step < Game.loadSteps.length; step++) {
            if (Game.loadSteps[step] == 145) {
                spriteStepIndex = step;
                break;
            }
        }
        int barWidth = 0;
        if (spriteStepIndex > -1) {
            // With step 145 present, the bar is two 44-pixel halves. Steps before it are scaled
            // into the first half, step 145 adds its sub-step share of 44, and steps after it sit
            // at 44 plus their own scaled position.
            if (Game.loadStep == spriteStepIndex) {
                if (!Game.subStepActive || Game.subStepCount <= 0) {
                    barWidth = 44 * Game.loadStep / Game.loadStepCount;
                } else {
                    barWidth = 44 * Game.loadStep / Game.loadStepCount + computeBarWidth(Game.subStep, Game.subStepCount, 44);
                }
            } else if (Game.subStepActive && Game.subStepCount > 0) {
                if (Game.loadStep < spriteStepIndex) {
                    barWidth = 44 * Game.loadStep / Game.loadStepCount;
                } else if (Game.loadStep > spriteStepIndex) {
                    // For a later step that is running sub-steps, the share is capped at the
                    // scaled position of loadStep + 1, or at the full 44 on the last step, so it
                    // cannot run into the next step's slice.
                    int stepSpan = 0;
                    int stepEnd = 0;
                    int stepProgress = 0;
                    if (Game.loadStep + 1 < Game.loadStepCount) {
                        stepSpan = 44 * (Game.loadStep + 1) / Game.loadStepCount - 44 * Game.loadStep / Game.loadStepCount;
                        stepProgress = 44 * Game.loadStep / Game.loadStepCount + computeBarWidth(Game.subStep, Game.subStepCount, stepSpan);
                        stepEnd = 44 * (Game.loadStep + 1) / Game.loadStepCount;
                        if (stepProgress > stepEnd) {
                            stepProgress = stepEnd;
                        }
                    } else {
                        stepSpan = 44 * Game.loadStepCount / Game.loadStepCount - 44 * Game.loadStep / Game.loadStepCount;
                        stepProgress = 44 * Game.loadStep / Game.loadStepCount + computeBarWidth(Game.subStep, Game.subStepCount, stepSpan);
                        stepEnd = 44 * Game.loadStepCount / Game.loadStepCount;
                        if (stepProgress > stepEnd) {
                            stepProgress = stepEnd;
                        }
                    }

                    // The fixed 44 stands for the finished sprite-request half.
                    barWidth = 44 + stepProgress;
                }
            } else if (Game.loadStep < spriteStepIndex) {
                barWidth = 44 * Game.loadStep / Game.loadStepCount;
            } else if (Game.loadStep > spriteStepIndex) {
                barWidth = 44 + 44 * Game.loadStep / Game.loadStepCount;
            }
        } else if (!Game.subStepActive || Game.subStepCount <= 0) {
            // Without step 145 the whole 88 pixels are scaled: 3 of 8 steps gives 88 * 3 / 8 = 33.
            // With sub-steps the slice 88 / 8 = 11 is shared out, so sub-step 1 of 4 adds
            // computeBarWidth(1, 4, 11) = 6 for a bar of 39.
            barWidth = 88 * Game.loadStep / Game.loadStepCount;
        } else {
            barWidth = 88 * Game.loadStep / Game.loadStepCount + computeBarWidth(Game.subStep, Game.subStepCount, 88 / Game.loadStepCount);
        }
        // 44 plus a late step's position, plus a sub-step share, can pass 88; e.g. step 7 of 8
        // gives 44 + 38 = 82 before any share.
        if (barWidth > 88) {
            barWidth = 88;
        }

        // The bar shows only while a target state is set, and disappears once loading is finished
        // for target 3.
        if (Game.pendingState != -1 && (!isGameRunning() || Game.pendingState != 3)) {
            Game.graphics.setColor(16777215);
            Game.drawRect(Game.graphics, 44, 183, 88, 11);
            Game.graphics.setColor(9437184);
            Game.fillRect(Game.graphics, 45, 184, barWidth - 1, 10);
        }

        // After loading, prompt string 40 blinks on bit 9 of the clock, toggling every 512 ms. It
        // is not shown for targets 3, 7, 30, 35 and 8, which updateLoading finishes without
        // waiting for a key.
        if (isGameRunning() && (System.currentTimeMillis() & 512L) != 0L && Game.pendingState != 3 && Game.pendingState != 7 && Game.pendingState != 7 && Game.pendingState != 30 && Game.pendingState != 35 && Game.pendingState != 8) {
            Game.sprites[39].setTextPalette(0);
            Game.sprites[39].drawString(Game.graphics, Resources.getString(40), 88, 188, 3);
        }
    }

    /**
     * True once a step list has run to its end while loading is still flagged; finishLoading
     * clears loading, so it turns false again after the switch.
     */
    public static boolean isGameRunning() {
        return Game.loading && Game.loadComplete;
    }

    /**
     * Queues the common gameplay sprites in two halves: filter 0 for step 162, 1 for step 163, and
     * a negative filter for step 161 queues both. Slots 0, 22 and 23 are skipped on level 3, and
     * slot 21 is queued on level 2 whichever half is asked for.
     */
    private static void drawSystemIcons(int passFilter) {
        if (passFilter == 0 || passFilter < 0) {
            if (Game.currentLevel != 3) {
                Game.requestSprite(0, 1, 0, 24);
                Game.requestSprite(22, 1, 0, 24);
            }
            Game.requestSprite(28, 1, 0, 24);
            Game.requestSprite(31, 1, 0, 24);
            Game.requestSprite(30, 1, 0, 24);
            Game.requestSprite(32, 1, 0, 24);
        }

        if (Game.currentLevel == 2) {
            Game.requestSprite(21, 1, 0, 24);
        }

        if (passFilter == 1 || passFilter < 0) {
            Game.requestSprite(29, 1, 0, 24);
            if (Game.currentLevel != 3) {
                Game.requestSprite(23, 1, 0, 24);
            }
        }
    }

    /**
     * Executes one step id. Most ids finish in one call, but 144 to 150 set Game.subStepActive and
     * are called again by updateLoading until their queue reports completion. Pack readers usually
     * collect garbage and refresh palettes before opening a pack and close it afterwards, though
     * some steps leave the pack open. Unknown ids only log. IOException from pack or image loading
     * reaches updateLoading, which prints it and still counts the step.
     */
    public static void runLoadStep(int actionId) throws IOException {
        int index;
        switch (actionId) {
            case 0: {
                logStep("CLOSING PACKAGE");

                Game.closePack();
                System.gc();
                return;
            }
            case 1: {
                logStep("OPEN PACK (FONT)");

                System.gc();
                refreshSprites();
                Game.openPack("/3");
                return;
            }
            case 2: {
                logStep("OPEN PACK (SPRITES)");

                System.gc();
                refreshSprites();
                Game.openPack("/9");
                return;
            }
            case 20: {
                logStep("RELEASING SPRITES (NON-SYSTEM)");

                refreshSprites();
                // Queues release for slots 0 to 36 unless flag bits 2 or 6 (0x44) are set; 65535
                // is the value every unload step here passes. The loop below then applies all
                // pending slot bits at once instead of waiting for step 145.
                for (index = 0; index < 37; index++) {
                    if ((Game.spriteFlags[index] & 0x44) == 0) {
                        Game.requestSprite(index, 65535, 1, 0);
                    }
                }

                // Each pass restarts from the slot just handled and relies on updateSpriteSlot
                // having cleared that slot's request bits.
                for (int slot = findNextActiveSprite(0); slot != -1; slot = findNextActiveSprite(slot)) {
                    updateSpriteSlot(slot);
                }
                return;
            }
            case 22: {
                logStep("RELEASING ACTORS");

                Actor.releaseAll();
                return;
            }
            case 30: {
                logStep("COMMON TEXT");

                // The text path comes from the language folder; this step loads group 0, while
                // step 155 loads banks 1 and 2 + currentLevel.
                String textPath = "/" + Game.languageFolder(Game.language);
                Game.loadTextGroup(textPath, 0);
                return;
            }
            case 31: {
                loadFont();
                return;
            }
            case 32: {
                logStep("CHARACTER MAPPING TABLE");

                loadCharacterMap();
                return;
            }
            case 33: {
                logStep("LOAD SPLASH IMAGE");

                // Slot 36 is loaded from the sprite pack, which is then closed and collected
                // before a fresh open loads slots 10 and 35.
                System.gc();
                refreshSprites();
                Game.openPack("/9");

                Game.sprites[36] = Game.loadSprite(36, 1, true, true);
                Game.closePack();
                System.gc();
                System.gc();
                refreshSprites();
                Game.openPack("/9");

                Game.sprites[10] = Game.loadSprite(10, 2, true, true);
                Game.sprites[35] = Game.loadSprite(35, 1, true, true);
                Game.closePack();
                System.gc();
                return;
            }
            case 34: {
                logStep("INITIALIZE IGP");

                // Loaded only when absent. updateLoading nulls this image after every step of the
                // in-game, level, title and splash lists.
                if (Game.igpImage == null) {
                    Game.igpImage = Image.createImage("/new.png");
                }

                Igp.init(GloftCSM2.midlet, Game.igpCanvas, 176, 204);
                return;
            }
            case 35: {
                logStep("READING JAD PARAMS");

                return;
            }
            case 36: {
                logStep("PICKING NEXT STATE");
                Game.pendingState = 5;
                Game.pendingState = 3;
                return;
            }
            case 37: {
                logStep("MATH TABLES");

                Game.loadTable("/1", 0, 1);
                return;
            }
            case 38: {
                logStep("READING SYSTEM RMS");

                // Settings are read only when the system record has at least 36 bytes; otherwise
                // flags are reset. Offsets: byte 0 language, 3 volume, 4 vibration (1 is on), 6
                // and 7 resume values, an int at 8 for the saved-level bit mask, and 24 bytes from
                // 12 holding the record table as shorts.
                Game.hasGameSave = Game.recordStoreExists("CSI_MIAMI_2_GAME");
                Game.hasSystemSave = Game.recordStoreExists("CSI_MIAMI_2_SYSTEM");
                byte[] buffer = GameLogic.getSaveData("CSI_MIAMI_2_SYSTEM");
                if (buffer != null && buffer.length >= 36) {
                    Game.language = buffer[0];
                    Game.vibration = buffer[4] == 1;
                    Game.language = Game.languages[0];
                    // A failure while setting the volume is swallowed, so the rest of the record
                    // is still read.
                    try {
                        Animation.setVolume(buffer[3]);
                    }
                    catch (Exception ignored) {}

                    Game.resumeCase = buffer[6];
                    Game.resumeOption = buffer[7];
                    Game.caseIndex = 0;
                    Game.savedLevelMask = Game.readInt(buffer, 8);
                    byte[] recordBytes = new byte[24];
                    GameLogic.copyBytes(buffer, 12, recordBytes, 0, 24);

                    for (index = 0; index < Game.recordTable.length; index++) {
                        for (int row = 0; row < Game.recordTable[index].length; row++) {
                            for (int column = 0; column < Game.recordTable[index][row].length; column++) {
                                // Stored with the first index fastest. With the [1][3][4] shape
                                // from step 177, cell (0, row, column) is short column * 3 + row,
                                // so (0, 2, 1) is short 5 at bytes 10 and 11. This needs step 177
                                // to have allocated the table first.
                                int cellIndex = column * Game.recordTable[index].length * Game.recordTable.length + row * Game.recordTable.length + index;
                                Game.recordTable[index][row][column] = Game.readShort(recordBytes, cellIndex << 1);
                            }
                        }
                    }
                } else {
                    GameLogic.resetFlags();
                }
                return;
            }
            case 39: {
                logStep("REQUESTING LOAD SOUNDS");

                // Negative ids mark unused entries and are skipped; effects are requested here
                // with 0 and again in step 41 with 1.
                for (index = 0; index < Game.musicIds.length; index++) {
                    if (Game.musicIds[index] > -1) {
                        Game.requestSound(Game.musicIds[index], 0);
                    }
                }

                for (index = 0; index < Game.effectIds.length; index++) {
                    if (Game.effectIds[index] > -1) {
                        Game.requestSound(Game.effectIds[index], 0);
                    }
                }
                return;
            }
            case 40: {
                logStep("SYSTEM SPRITES");

                Game.requestSprite(1, 1, 0, 24);
                Game.requestSprite(2, 1, 0, 24);
                Game.requestSprite(35, 1, 0, 24);
                Game.requestSprite(10, 2, 0, 24);
                Game.requestSprite(33, 1, 0, 24);
                Game.requestSprite(32, 1, 0, 24);
                Game.requestSprite(0, 1, 0, 24);

                return;
            }
            case 41: {
                for (index = 0; index < Game.effectIds.length; index++) {
                    if (Game.effectIds[index] > -1) {
                        Game.requestSound(Game.effectIds[index], 1);
                    }
                }
                return;
            }
            case 42: {
                logStep("INITING SOUND ENGINE");

                Animation.initSound(40);
                Animation.setVolume(100);
                return;
            }
            case 139: {
                logStep("REQUESTING SPRITES FOR LEVEL");

                // Resets the level sprite cursor and passes 999 as the count, where step 140
                // passes only half of countLevelSprites. Level 2 then adds slot 21, and also slots
                // 1, 29 and 31 when extraSprites is set.
                Game.levelSpriteCursor = 0;
                Game.requestLevelSprites(999);
                if (isLevelTwo(Game.currentLevel)) {
                    if (Game.extraSprites) {
                        Game.requestSprite(1, 1, 0, 24);
                        Game.requestSprite(29, 1, 0, 24);
                        Game.requestSprite(31, 1, 0, 24);
                    }

                    Game.requestSprite(21, 1, 0, 24);
                }

                return;
            }
            case 140: {
                logStep("LEVEL SPRITES 1 OUT OF 2");

                // Step 141 continues from the cursor this step leaves without resetting it, so 140
                // must run before 141.
                Game.levelSpriteCursor = 0;
                Game.requestLevelSprites(GameLogic.countLevelSprites() / 2);
                return;
            }
            case 141: {
                logStep("LEVEL SPRITES 2 OUT OF 2");

                Game.requestLevelSprites(999);
                return;
            }
            case 144:
            case 145: {
                // On the first call, queued requests are counted into subStepCount, and
                // processSpriteRequests runs once with dryRun set, the flag updateSpriteSlot
                // checks to report without building. Real processing then happens on this call and
                // each later one. The step stays active while processSpriteRequests returns true.
                if (!Game.subStepActive) {
                    refreshSprites();
                    Game.subStepActive = true;
                    Game.subStepCount = Game.countSpriteRequests();
                    logStep("[1/" + Game.subStepCount + "] - EXECUTE SPRITE REQUESTS");
                    Game.dryRun = true;
                    Game.processSpriteRequests(1);
                    Game.dryRun = false;
                } else {
                    logStep("[" + (Game.subStep + 1) + "/" + Game.subStepCount + "] - EXECUTE SPRITE REQUESTS");
                }

                Game.subStepActive = Game.processSpriteRequests(1);
                return;
            }
            case 146:
            case 147:
            case 148:
            case 149: {
                // Splits the queue over four steps: 146 counts the total and takes a quarter, 147
                // and 148 a quarter each, and 149 the rest; e.g. 10 requests give 2, 2, 2 and 10 -
                // 6 = 4. requestBatch counts calls and ends the step once it reaches subStepCount,
                // even if processSpriteRequests still reports work.
                String part = "";
                if (!Game.subStepActive) {
                    Game.subStepActive = true;
                    if (actionId == 146) {
                        Game.requestTotal = Game.countSpriteRequests();
                        Game.subStepCount = Game.requestTotal / 4;
                        Game.dryRun = true;
                        Game.processSpriteRequests(1);
                        Game.dryRun = false;
                    } else if (actionId == 147) {
                        Game.subStepCount = Game.requestTotal / 4;
                        part = "2";
                    } else if (actionId == 148) {
                        Game.subStepCount = Game.requestTotal / 4;
                        part = "3";
                    } else if (actionId == 149) {
                        Game.subStepCount = Game.requestTotal - Game.requestTotal / 4 * 3;
                        part = "4";
                    }

                    logStep("[1/" + Game.subStepCount + "] - EXEC REQ " + part + " OF 4");
                } else {
                    part = "" + (149 - actionId + 1);
                    logStep("[" + (Game.subStep + 1) + "/" + Game.subStepCount + "] - EXEC REQ " + part + " OF 4");
                }

                Game.subStepActive = Game.processSpriteRequests(1);
                ++Game.requestBatch;
                if (Game.requestBatch >= Game.subStepCount) {
                    Game.subStepActive = false;
                    Game.requestBatch = 0;
                }

                return;
            }
            case 150: {
                // The first call opens the sound pack and counts queued sound requests. Each call
                // then processes sounds until processSoundRequests returns false.
                if (!Game.subStepActive) {
                    Game.openSoundPack("/0");
                    Game.subStepActive = true;
                    Game.subStepCount = Resources.countSoundRequests();
                    logStep("[0/" + Game.subStepCount + "] - EXECUTE SOUND REQUESTS");
                } else {
                    logStep("EXECUTE SOUND REQUESTS");
                }

                Game.subStepActive = Resources.processSoundRequests();
                return;
            }
            case 155: {
                logStep("LOADING GAME TEXT");

                String textPath = "/" + Game.languageFolder(Game.language);
                // Each bank is loaded only if it is not already present, so rerunning the step
                // does not load a bank twice.
                if (!Game.isTextLoaded(1)) {
                    Game.loadTextBank(textPath, 1);
                }

                if (!Game.isTextLoaded(2 + Game.currentLevel)) {
                    Game.loadTextBank(textPath, 2 + Game.currentLevel);
                }

                return;
            }
            case 156: {
                logStep("OPEN PACK (LEVELS)");

                System.gc();
                refreshSprites();
                Game.openPack("/7");
                return;
            }
            case 157: {
                logStep("LOADING LEVEL");

                // A new game, or a missing evidence array, gets a fresh array sized for caseIndex;
                // otherwise the existing array, possibly filled from a save, is kept. Level data
                // comes in pairs: entry 2 * level goes to loadLevel and 2 * level + 1 to
                // Script.load, so level 2 uses entries 4 and 5.
                if (!Game.newGame && Game.evidenceState != null) {
                    GameLogic.clearLevel();
                    GameLogic.loadLevel(Game.getLevelData(2 * Game.currentLevel));
                    Script.load(Game.getLevelData(2 * Game.currentLevel + 1));
                } else {
                    Game.evidenceState = new int[Game.caseDataSize(Game.caseIndex)];

                    for (int evidenceIndex = 0; evidenceIndex < Game.evidenceState.length; evidenceIndex++) {
                        Game.evidenceState[evidenceIndex] = 0;
                    }

                    GameLogic.clearLevel();
                    GameLogic.loadLevel(Game.getLevelData(2 * Game.currentLevel));
                    Script.load(Game.getLevelData(2 * Game.currentLevel + 1));
                }

                return;
            }
            case 158: {
                logStep("INIT SCENE OBJECTS");

                Actor.initAll();
                return;
            }
            case 159: {
                logStep("READING GAMEPLAY RMS");

                // A new game resets progress without reading. Otherwise the game record must hold
                // at least 2256 bytes, or the scene is rebuilt with defaults. newGame is cleared
                // at the end either way, so later loads take the save path.
                if (Game.newGame) {
                    Game.caseScore = 0;
                    Game.resumeCase = -1;
                    Game.lastLevel = -1;
                    Game.previousLevel = -1;
                    GameLogic.resetProgress();
                    GameLogic.refreshScene();
                    GameLogic.resetCase();
                } else {
                    byte[] saveData = GameLogic.getSaveData("CSI_MIAMI_2_GAME");
                    if (saveData == null || saveData.length < 2256) {
                        GameLogic.rebuildScene();
                    } else {
                        // Header offsets: int at 0 for the resume point, byte 4 for the case flag
                        // (0 reads as closed), 5 for progress, 6 for the case index, 7 for the
                        // chapter, 8 for the bonus type, and 9 and 10 for the hint and tutorial
                        // switches (1 is on).
                        Game.caseProgress = saveData[5];
                        Game.resumePoint = Game.readInt(saveData, 0);
                        Game.caseClosed = saveData[4] == 0;
                        if (Game.resumePoint > -1 && !Game.caseClosed) {
                            Game.resumeAvailable = true;
                        }

                        Game.caseIndex = saveData[6];
                        Game.chapter = saveData[7];
                        Game.bonusType = saveData[8];
                        Game.hintsEnabled = saveData[9] == 1;
                        Game.tutorialEnabled = saveData[10] == 1;
                        // Per-level blocks are indexed by lastLevel when set, else currentLevel,
                        // the same choice paintScreen makes.
                        int levelSlot = Game.lastLevel > -1 ? Game.lastLevel : Game.currentLevel;
                        int dataOffset = Game.caseDataOffset(Game.caseIndex);
                        int dataSize = Game.caseDataSize(Game.caseIndex);
                        byte[] statsBytes = new byte[24];
                        GameLogic.copyBytes(saveData, 11, statsBytes, 0, 24);

                        for (int row = 0; row < Game.caseStats.length; row++) {
                            for (int column = 0; column < Game.caseStats[row].length; column++) {
                                // caseStats is row-major, unlike the record table: with its [4][3]
                                // shape, cell (2, 1) is short 7 at bytes 14 and 15 of the 24-byte
                                // slice.
                                int cellIndex = row * Game.caseStats[row].length + column;
                                Game.caseStats[row][column] = Game.readShort(statsBytes, cellIndex << 1);
                            }
                        }

                        // Play time is the int at 35, right after the 24 stats bytes that start at
                        // 11.
                        Game.playTime = Game.readInt(saveData, 35);
                        byte[] chunk;
                        // Scene positions are restored only if savedLevelMask, read in step 38,
                        // has this level's bit; e.g. level 2 needs the bit of value 4.
                        if ((Game.savedLevelMask & 1 << levelSlot) != 0) {
                            Game.scrollSpeed = 0;
                            Game.savedCursorX = saveData[39];
                            Game.savedCursorY = saveData[40];
                            chunk = new byte[22];
                            // Three 22-byte per-level arrays start at 161, 271 and 381, one byte
                            // per actor, feeding params 15, 3 and 5. For level 1 the first one
                            // starts at 183. Only the first actorCount bytes are used.
                            GameLogic.copyBytes(saveData, 161 + levelSlot * 22, chunk, 0, 22);

                            int actorIndex;
                            for (actorIndex = 0; actorIndex < Game.actorCount; actorIndex++) {
                                Game.actors[actorIndex].params[15] = chunk[actorIndex];
                            }

                            chunk = new byte[22];
                            GameLogic.copyBytes(saveData, 271 + levelSlot * 22, chunk, 0, 22);

                            for (actorIndex = 0; actorIndex < Game.actorCount; actorIndex++) {
                                Game.actors[actorIndex].params[3] = chunk[actorIndex];
                            }

                            chunk = new byte[22];
                            GameLogic.copyBytes(saveData, 381 + levelSlot * 22, chunk, 0, 22);

                            for (actorIndex = 0; actorIndex < Game.actorCount; actorIndex++) {
                                Game.actors[actorIndex].params[5] = chunk[actorIndex];
                            }

                            chunk = new byte[8];
                            GameLogic.copyBytes(saveData, 616 + (levelSlot << 3), chunk, 0, 8);
                            // The camera is stored as whole ints and shifted left 8 into the 8.8
                            // fixed point the camera uses, as the view size of 176 << 8 set in
                            // step 164 shows.
                            Game.cameraX = Game.readInt(chunk, 0) << 8;
                            Game.cameraY = Game.readInt(chunk, 4) << 8;
                            chunk = new byte[320];
                            // Each level's 320-byte block of 40 records starts at 656 + level *
                            // 320; e.g. level 1 starts at 976.
                            GameLogic.copyBytes(saveData, 656 + (levelSlot * 40 << 3), chunk, 0, 320);

                            // Each saved actor record is 8 bytes: id, flags, animation, x, y
                            for (int record = 0; record < 40; record++) {
                                /**
                                 * Records whose id matches no actor are skipped.
                                 */
                                Actor actor = Actor.findById(Game.readShort(chunk, record << 3));
                                if (actor != null) {
                                    actor.flags = chunk[(record << 3) + 2];
                                    actor.x = Game.readShort(chunk, (record << 3) + 4) << 8;
                                    actor.y = Game.readShort(chunk, (record << 3) + 6) << 8;
                                    actor.refreshPosition();
                                    if (actor.kind == 1) {
                                        // For kind 1, a negative animation byte holds the index
                                        // negated. The actor then switches to the default
                                        // animation, then to that index with argument 1, and is
                                        // parked on its last frame. A non-negative byte starts the
                                        // animation with -1.
                                        if (chunk[(record << 3) + 3] < 0) {
                                            actor.params[1] = -1 * chunk[(record << 3) + 3];
                                            actor.animation.setAnimation(Animation.defaultAnim, 1);
                                            actor.animation.setAnimation(actor.params[1], 1);
                                            actor.animation.setFrame(actor.animation.getFrameCount() - 1);
                                        } else {
                                            actor.params[1] = chunk[(record << 3) + 3];
                                            actor.animation.setAnimation(actor.params[1], -1);
                                        }
                                    }
                                }
                            }
                        }

                        // Fixed-offset tables follow: suspect columns 1 and 2 at 41 and 61,
                        // evidence column 14 at 81, and dialog flags at 111. Each copies one byte
                        // per entry, up to the target array's length.
                        chunk = new byte[20];
                        GameLogic.copyBytes(saveData, 41, chunk, 0, 20);

                        for (int entry = 0; entry < Game.suspectTable.length; entry++) {
                            Game.suspectTable[entry][1] = chunk[entry];
                        }

                        chunk = new byte[20];
                        GameLogic.copyBytes(saveData, 61, chunk, 0, 20);

                        for (int entry = 0; entry < Game.suspectTable.length; entry++) {
                            Game.suspectTable[entry][2] = chunk[entry];
                        }

                        chunk = new byte[30];
                        GameLogic.copyBytes(saveData, 81, chunk, 0, 30);

                        for (int entry = 0; entry < Game.evidenceTable.length; entry++) {
                            Game.evidenceTable[entry][14] = chunk[entry];
                        }

                        chunk = new byte[50];
                        GameLogic.copyBytes(saveData, 111, chunk, 0, 50);

                        for (int entry = 0; entry < Game.dialogFlags.length; entry++) {
                            Game.dialogFlags[entry] = chunk[entry];
                        }

                        chunk = new byte[6];
                        GameLogic.copyBytes(saveData, 496, chunk, 0, 6);
                        Game.labResults = new byte[6];

                        for (int entry = 0; entry < Game.labResults.length; entry++) {
                            Game.labResults[entry] = chunk[entry];
                        }

                        // Lab progress at 502 sits after the six lab result bytes at 496; the case
                        // data region after it moves with caseIndex through caseDataOffset.
                        Game.labProgress = Game.readByte(saveData, 502);
                        chunk = new byte[dataSize];
                        GameLogic.copyBytes(saveData, dataOffset + 503, chunk, 0, dataSize);

                        for (int entry = 0; entry < Game.evidenceState.length; entry++) {
                            Game.evidenceState[entry] = chunk[entry];
                        }

                        chunk = new byte[5];
                        GameLogic.copyBytes(saveData, 508, chunk, 0, 5);

                        for (int entry = 0; entry < Game.toolCharges.length; entry++) {
                            Game.toolCharges[entry] = chunk[entry];
                        }

                        chunk = new byte[40];
                        GameLogic.copyBytes(saveData, 513, chunk, 0, 40);

                        // Clue times are two-byte shorts, so the 40-byte slice at 513 holds up to
                        // 20 of them.
                        for (int entry = 0; entry < Game.clueTimes.length; entry++) {
                            Game.clueTimes[entry] = Game.readShort(chunk, entry << 1);
                        }

                        chunk = new byte[5];
                        GameLogic.copyBytes(saveData, 553, chunk, 0, 5);

                        for (int entry = 0; entry < Game.toolLevels.length; entry++) {
                            Game.toolLevels[entry] = chunk[entry];
                        }

                        chunk = new byte[30];
                        GameLogic.copyBytes(saveData, 558, chunk, 0, 30);

                        // For the boolean tables, only byte value 1 reads as true.
                        for (int entry = 0; entry < Game.cluesFound.length; entry++) {
                            Game.cluesFound[entry] = chunk[entry] == 1;
                        }

                        chunk = new byte[5];
                        GameLogic.copyBytes(saveData, 588, chunk, 0, 5);

                        for (int entry = 0; entry < Game.toolUses.length; entry++) {
                            Game.toolUses[entry] = chunk[entry];
                        }

                        chunk = new byte[7];
                        GameLogic.copyBytes(saveData, 593, chunk, 0, 7);

                        for (int entry = 0; entry < Game.sceneVisits.length; entry++) {
                            Game.sceneVisits[entry] = chunk[entry];
                        }

                        chunk = new byte[4];
                        GameLogic.copyBytes(saveData, 600, chunk, 0, 4);

                        for (int entry = 0; entry < Game.sceneUnlocked.length; entry++) {
                            Game.sceneUnlocked[entry] = chunk[entry] == 1;
                        }

                        // The tutorial flag count follows the current array length, which step 164
                        // sets to 5.
                        chunk = new byte[Game.tutorialsShown.length];
                        GameLogic.copyBytes(saveData, 604, chunk, 0, Game.tutorialsShown.length);

                        for (int entry = 0; entry < Game.tutorialsShown.length; entry++) {
                            Game.tutorialsShown[entry] = chunk[entry] == 1;
                        }

                        // First-level extras: bytes at 609 and 610 offset by caseIndex, and
                        // firstCaseTable column 6 read from dataOffset + 611.
                        if (isFirstLevel(Game.currentLevel)) {
                            Game.selectedTool = Game.readByte(saveData, 609 + Game.caseIndex);
                            Game.toolMode = Game.readByte(saveData, 610 + Game.caseIndex);
                            chunk = new byte[5];
                            GameLogic.copyBytes(saveData, dataOffset + 611, chunk, 0, Game.firstCaseTable.length);

                            for (int entry = 0; entry < Game.firstCaseTable.length; entry++) {
                                Game.firstCaseTable[entry][6] = chunk[entry];
                            }
                        }
                    }
                }

                Game.newGame = false;
                return;
            }
            case 160: {
                // Reads this level's clue and scene data from pack /6, plus HUD data only on first
                // use, then closes the pack.
                System.gc();
                refreshSprites();
                Game.openPack("/6");
                CaseData.loadClues(Game.currentLevel);
                CaseData.loadScenes(Game.currentLevel);
                if (Game.hudData == null) {
                    Hud.load();
                }

                Game.closePack();
                System.gc();
                return;
            }
            case 161: {
                logStep("REQUEST COMMON SPRITES");

                drawSystemIcons(-1);
                return;
            }
            case 162: {
                logStep("REQUEST COMMON SPRITES 1 OF 2");

                drawSystemIcons(0);
                return;
            }
            case 163: {
                logStep("REQUEST COMMON SPRITES 2 OF 2");

                drawSystemIcons(1);
                return;
            }
            case 164: {
                logStep("INIT GAME SYSTEMS");

                // Camera motion is zeroed, and the view is set to 176 by 141 pixels in 8.8 fixed
                // point.
                Game.cameraX = 0;
                Game.cameraY = 0;
                Game.viewWidth = 176 << 8;
                Game.viewHeight = 141 << 8;
                Game.cameraVelX = 0;
                Game.cameraVelY = 0;
                Game.cameraAccelX = 0;
                Game.cameraAccelY = 0;
                Game.cameraTargetX = 0;
                Game.cameraTargetY = 0;
                Game.scrollSpeed = 0;
                Effects.reset();
                Script.reset();
                Game.interrogationActive = false;
                // Level 3 uses the alternate interrogation setup; every other level uses the
                // standard one.
                if (Game.currentLevel == 3) {
                    Interrogation.initAlternate();
                } else {
                    Interrogation.initStandard();
                }

                // Scene 0 starts locked and scenes 1 to 3 unlocked; step 159 overwrites this only
                // if it runs after this step.
                Game.sceneUnlocked = new boolean[4];
                Game.sceneUnlocked[0] = false;
                Game.sceneUnlocked[1] = true;
                Game.sceneUnlocked[2] = true;
                Game.sceneUnlocked[3] = true;
                Hud.reset();
                CaseData.reset();
                Game.hudVisible = true;
                Game.selectedItem = -1;
                Extras.reset();
                Game.hintCount = 5;
                Game.tutorialsShown = new boolean[5];
                // The cursor animation needs sprite 32, so it is loaded immediately if the request
                // queue has not built it yet.
                if (Game.sprites[32] == null) {
                    Game.loadSpriteNow(32, 1, 0, 24);
                }

                Game.cursorAnimation = new Animation(Game.sprites[32], 0, 0);
                Game.cursorAnimation.setAnimation(5, -1);
                Gui.init();
                // The cursor resets only on the first run; after that the values from step 159 or
                // setupLevel are kept.
                if (!Game.cursorInitialized) {
                    Game.savedCursorX = 0;
                    Game.savedCursorY = 0;
                    Game.cursorInitialized = true;
                }

                Game.scrollSpeed = 0;
                Effects.startFade(0, 3840, true);
                Game.resumeAvailable = false;
                Game.resumeShown = false;
                return;
            }
            case 165: {
                // Evidence data is read from pack /6 only while the table is null; later runs only
                // reset it. Step 166 does the same for suspects.
                if (Game.evidenceTable == null) {
                    System.gc();
                    refreshSprites();
                    Game.openPack("/6");
                    Gui.loadEvidence();
                    Game.closePack();
                    System.gc();
                    return;
                } else {
                    Gui.resetEvidence();
                    return;
                }
            }
            case 166: {
                if (Game.suspectTable == null) {
                    System.gc();
                    refreshSprites();
                    Game.openPack("/6");
                    Gui.loadSuspects();
                    Game.closePack();
                    System.gc();
                    return;
                } else {
                    Gui.resetSuspects();
                    return;
                }
            }
            case 167: {
                // Either load may open pack /6, and the single close after both covers whichever
                // did; close is reached even when neither opened it.
                if (Game.levelInfo == null) {
                    System.gc();
                    refreshSprites();
                    Game.openPack("/6");
                    GameLogic.loadLevelInfo();
                }

                if (Game.firstCaseTable == null && isFirstLevel(Game.currentLevel)) {
                    System.gc();
                    refreshSprites();
                    Game.openPack("/6");
                    Game.loadFirstCaseTable();
                }

                Game.closePack();
                System.gc();
                return;
            }
            case 168: {
                if (Game.noteTable == null) {
                    System.gc();
                    refreshSprites();
                    Game.openPack("/6");
                    Gui.loadNotes();
                    Game.closePack();
                    System.gc();
                }
                break;
            }
            case 169: {
                logStep("REQUEST PORTRAITS");

                // Requests slot index + 2 for each nonzero portraitSlots entry from 1 to 4; entry
                // 0 is never requested here.
                for (index = 1; index < 5; index++) {
                    if (Game.portraitSlots[index] != 0) {
                        Game.requestSprite(index + 2, 1, 0, 24);
                    }
                }
                break;
            }
            case 171: {
                logStep("INIT INTERROGATION SYSTEM");

                Interrogation.init();
                return;
            }
            case 172: {
                logStep("LOAD INTERROGATION SYSTEM");

                System.gc();
                refreshSprites();
                Game.openPack("/DIA");

                // Loads each dialog flagged as pending from pack /DIA and clears all five flags,
                // loaded or not; the pack is left open.
                for (index = 0; index < 5; index++) {
                    if (Game.dialogPending[index]) {
                        Game.dialogs[index].load(index);
                    }

                    Game.dialogPending[index] = false;
                }
                break;
            }
            case 173: {
                logStep("Initialize gameplay loading");

                // Moves lastLevel into previousLevel and clears it. A fresh start or a first level
                // then makes chooseWorldPortrait use portrait 0.
                Game.previousLevel = Game.lastLevel;
                Game.lastLevel = -1;
                chooseWorldPortrait(Game.previousLevel == -1 || isFirstLevel(Game.previousLevel));
                return;
            }
            case 174: {
                logStep("Finalize gameplay loading");

                // Marks the loaded level as lastLevel and clears currentLevel, which is why
                // drawing and save code fall back to lastLevel.
                Game.lastLevel = Game.currentLevel;
                Game.currentLevel = -1;
                return;
            }
            case 175: {
                logStep("LOADING CHEATS");

                System.gc();
                refreshSprites();
                Game.openPack("/6");
                Extras.loadCheats();
                return;
            }
            case 176: {
                logStep("EXECUTE CHEATS");

                if (Game.cheatCode > -1) {
                    int chapter;
                    // Cheat codes map to chapters in groups: 0 and 1 to chapter 0, 2 and 3 to 1, 4
                    // to 6 to 2, 7 and 8 to 3, and any other code to -1. The code is reset to -1
                    // once applied.
                    switch (Game.cheatCode) {
                        case 0:
                        case 1:
                            chapter = 0;
                            break;
                        case 2:
                        case 3:
                            chapter = 1;
                            break;
                        case 4:
                        case 5:
                        case 6:
                            chapter = 2;
                            break;
                        case 7:
                        case 8:
                            chapter = 3;
                            break;
                        default:
                            chapter = -1;
                    }

                    Game.chapter = chapter;
                    Extras.applyCheat(Game.cheatCode);
                    Game.cheatCode = -1;
                    return;
                }
                break;
            }
            case 177: {
                logStep("LOADING PERMANENT GAME SYSTEMS");

                // Allocates the 4x3 stats table and the 1x3x4 record table, each 12 shorts or 24
                // bytes, whose shapes drive the save readers in steps 38 and 159. It must
                // therefore run before them.
                Game.caseStats = new int[4][3];
                Game.recordTable = new int[1][3][4];
                Extras.reset();
                Extras.loadPermanent();
                return;
            }
            case 180: {
                logStep("UNLOAD OBJECTS FROM PREVIOUS LEVEL");

                // Drops level object references and releases actors so they can be collected;
                // selectedTool and activeZone go back to -1.
                Game.levelObjects = null;
                Game.levelTriggers = null;
                Game.actors = null;
                Game.actorCount = 0;
                Game.actorData = null;
                Game.selectedTool = -1;
                Game.propData = null;
                Game.propCount = 0;
                Game.zoneData = null;
                Game.pathData = null;
                Game.activeZone = -1;
                Game.dialogScripts = null;
                Game.dialogs = null;
                Game.dialogNodes = null;
                Actor.releaseAll();
                System.gc();
                return;
            }
            case 181: {
                logStep("UNLOAD LEVEL SPECIFIC GAMEPLAY TEXT");

                // Level text banks are 2 to 6, one per level; each one currently loaded is
                // unloaded.
                for (index = 0; index < 5; index++) {
                    if (Game.isTextLoaded(index + 2)) {
                        Game.unloadText(index + 2);
                    }
                }
                break;
            }
            case 182: {
                logStep("UNLOAD COMMON GAMEPLAY TEXT");

                if (Game.isTextLoaded(1)) {
                    Game.unloadText(1);
                }

                return;
            }
            case 183: {
                logStep("UNLOAD LEVEL SPECIFIC GAMEPLAY SPRITES");

                GameLogic.unloadLevelSprites();
                // Slots 19 to 21 stay loaded when the current level is 2, where step 139 requests
                // slot 21.
                if (!isLevelTwo(Game.currentLevel)) {
                    Game.requestSprite(21, 65535, 1, 0);
                    Game.requestSprite(20, 65535, 1, 0);
                    Game.requestSprite(19, 65535, 1, 0);
                }

                Game.backgroundTiles = null;
                Game.backgroundMap = null;
                if (Game.levelImages != null) {
                    for (index = 0; index < Game.levelImages.length; index++) {
                        Game.levelImages[index] = null;
                    }
                }

                if (Game.levelLayers != null) {
                    for (index = 0; index < Game.levelLayers.length; index++) {
                        Game.levelLayers[index] = null;
                    }
                }
                break;
            }
            case 184: {
                logStep("UNLOAD COMMON GAMEPLAY SPRITES");

                // Only slots that are currently loaded are queued for release.
                if (Game.sprites != null) {
                    if (Game.sprites[29] != null) {
                        Game.requestSprite(29, 65535, 1, 0);
                    }

                    if (Game.sprites[22] != null) {
                        Game.requestSprite(22, 65535, 1, 0);
                    }

                    if (Game.sprites[28] != null) {
                        Game.requestSprite(28, 65535, 1, 0);
                    }

                    if (Game.sprites[31] != null) {
                        Game.requestSprite(31, 65535, 1, 0);
                    }

                    if (Game.sprites[32] != null) {
                        Game.requestSprite(32, 65535, 1, 0);
                    }

                    if (Game.sprites[0] != null) {
                        Game.requestSprite(0, 65535, 1, 0);
                    }

                    if (Game.sprites[23] != null) {
                        Game.requestSprite(23, 65535, 1, 0);
                    }

                    return;
                }
                break;
            }
            case 185: {
                logStep("UNLOAD PORTRAITS");

                // Releases portrait slots 3 to 6 except the one shown on the loading screen, and
                // zeroes portraitSlots entries 1 to 4.
                for (index = 1; index < 5; index++) {
                    if (index != Game.portraitId) {
                        Game.requestSprite(index + 2, 65535, 1, 0);
                    }

                    if (Game.portraitSlots != null) {
                        Game.portraitSlots[index] = 0;
                    }
                }
                break;
            }
            case 186: {
                logStep("UNLOAD SPLASH");

                // Queues release of the splash slots 36, 10 and 35 loaded in step 33.
                Game.requestSprite(36, 65535, 1, 0);
                Game.requestSprite(10, 65535, 1, 0);
                Game.requestSprite(35, 65535, 1, 0);
                return;
            }
            case 187: {
                if (Script.isRunning()) {
                    Script.stop();
                }

                return;
            }
            case 188: {
                logStep("UNLOAD TITLE SPRITES");

                Game.requestSprite(33, 65535, 1, 0);
                Game.requestSprite(10, 65535, 1, 0);
                return;
            }
            case 189: {
                logStep("LOAD TITLE SPRITES");

                Game.requestSprite(35, 1, 0, 24);
                Game.requestSprite(33, 1, 0, 24);
                Game.requestSprite(10, 2, 0, 24);
                Game.requestSprite(32, 1, 0, 24);
                Game.requestSprite(0, 1, 0, 24);
                return;
            }
            case 190: {
                logStep("MINIGAME SPRITE REQ");

                // -1 requests every minigame sprite, and 0 and 1 request the two halves, the same
                // pattern drawSystemIcons uses.
                Game.requestMinigameSprites(Game.minigameId, -1);
                return;
            }
            case 191: {
                logStep("MINIGAME SPRITE 1 OF 2");

                Game.requestMinigameSprites(Game.minigameId, 0);
                return;
            }
            case 192: {
                logStep("MINIGAME SPRITE 2 OF 2");

                Game.requestMinigameSprites(Game.minigameId, 1);
                return;
            }
            case 193: {
                logStep("LOAD MINIGAME TEXT");
                return;
            }
            case 194: {
                logStep("LOAD MINIGAME MISC");

                Game.loadMinigameData(Game.minigameId);
                return;
            }
            case 200: {
                Extras.setEnabled(true);
                return;
            }
            case 201: {
                Extras.setEnabled(false);
                return;
            }
            default: {
                logStep("UNKNOWN!!!");
                return;
            }
        }
    }

    // Share of the given width covered after (step + 1) of total sub-steps, in 8.8 fixed point
    private static int computeBarWidth(int step, int total, int width) {
        // Divides width into total equal parts, multiplies by step + 1, and adds half of fixedOne
        // before shifting down to round. E.g. step 1, total 4, width 44 gives 44 / 4 * 2 = 22.
        // Callers pass it only when subStepCount is above 0, so total is never 0.
        int step1 = step + 1;
        int step1Fixed = step1 << 8;
        int totalFixed = total << 8;
        int ratioFixed = Game.fixedDiv(width << 8, totalFixed);
        int progressW = Game.fixedMul(ratioFixed, step1Fixed);
        int rounding = Game.fixedOne >> 1;
        return progressW + rounding >> 8;
    }

    public static void finishLoading() {
        // Enters the queued target state, then clears the loading flags. pendingState ends as -1,
        // the value paintScreen treats as no target.
        Game.changeState(Game.pendingState, false);
        Game.loading = false;
        Game.pendingState = -1;
        Game.loadingActive = false;
    }

    public static int getActiveStateId() {
        // Uses stateTop as the index of the top entry, unlike peekStateId, which uses stateDepth -
        // 1.
        return Game.stateTop > -1 ? Game.stateStack[Game.stateTop][0] : -1;
    }

    public static void updateLoading() {
        // Called each frame while loading. Until completion it runs exactly one step or sub-step
        // per call; after completion it checks the exit condition and calls finishLoading.
        int key;
        if (isGameRunning()) {
            // Targets other than 3 and 7 wait for key 5 or 11, except targets 30, 35 and 8, which
            // finish at once.
            if (Game.pendingState != 3 && Game.pendingState != 7) {
                if ((key = Game.getKey()) == 5 || key == 11 || Game.pendingState == 7 || Game.pendingState == 30 || Game.pendingState == 35 || Game.pendingState == 8) {
                    GameLogic.playEffect(15);
                    Game.clearKeys();
                    finishLoading();
                }

                return;
            } else {
                // Target 7 finishes immediately, while target 3 waits for the splash timeline in
                // paintScreen to reach 10500 ms.
                if (Game.pendingState == 7 || Game.splashTime >= 10500) {
                    finishLoading();
                    Game.splashDone = true;
                }

                return;
            }
        } else {
            // While loading is still running for target 3, splash time is pulled back to 3500, so
            // the first image phase holds instead of reaching phases that need loading done.
            if (Game.pendingState == 3 && Game.splashTime >= 4500) {
                Game.splashTime = 3500;
            }

            if (Game.loadStep == 0) {
                Game.loadStartTime = System.currentTimeMillis();
            }

            // Prefix picked up by logStep for this step.
            Game.logPrefix = "Step [" + Game.loadStep + "/" + Game.loadStepCount + "] - ";

            try {
                // Any exception is printed, and the step is still counted as done below.
                runLoadStep(Game.loadSteps[Game.loadStep]);
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }

            if (!Game.loadComplete) {
                // These lists drop the HUD and scene buffers and the image after every step; the
                // buffers are recreated only at completion below.
                if (Game.loadSteps == Game.inGameLoadSteps || Game.loadSteps == Game.levelLoadSteps || Game.loadSteps == Game.titleLoadSteps || Game.loadSteps == Game.splashLoadSteps) {
                    Game.hudBuffer = null;
                    Game.sceneBuffer = null;
                    System.gc();
                    Game.igpImage = null;
                    System.gc();
                }

                // A step that leaves subStepActive set runs again next call with subStep
                // incremented. Only when it clears the flag does loadStep advance and subStep go
                // back to 0.
                if (Game.subStepActive) {
                    ++Game.subStep;
                } else {
                    ++Game.loadStep;
                    Game.subStep = 0;
                    if (Game.loadStep >= Game.loadStepCount) {
                        Game.loadComplete = true;
                        Extras.onLoadComplete();
                        refreshSprites();
                        System.gc();
                        // At the end of the in-game or level list, a 176x33 HUD buffer is made,
                        // and the scene buffer is sized by level: 176x190 for level 2, 176x141 for
                        // level 3, 193x158 otherwise.
                        if ((Game.loadSteps == Game.inGameLoadSteps || Game.loadSteps == Game.levelLoadSteps) && Game.lastLevel != -1) {
                            Game.hudBuffer = Image.createImage(176, 33);
                            Game.hudBufferDirty = true;
                            if (Game.lastLevel == 2) {
                                Game.sceneBufferWidth = 176;
                                Game.sceneBufferHeight = 190;
                            } else if (Game.lastLevel == 3) {
                                Game.sceneBufferWidth = 176;
                                Game.sceneBufferHeight = 141;
                            } else {
                                Game.sceneBufferWidth = 193;
                                Game.sceneBufferHeight = 158;
                            }

                            Game.sceneBuffer = Image.createImage(Game.sceneBufferWidth, Game.sceneBufferHeight);
                        }
                    }
                }
            }
        }
    }

    static void loadFont() {
        // The font goes into slot 39 from resource 1 with argument 7 and is bound to palette group
        // 2, outside the two groups refreshSprites resets.
        Game.sprites[39] = Game.loadSprite(1, 7, false, false);
        Game.sprites[39].usePaletteGroup(2);
    }

    public static boolean hasState(int stateId) {
        // Scans from the bottom of the stack up to stateTop inclusive, so a state buried under
        // others still counts.
        for (int index = 0; index <= Game.stateTop; index++) {
            if (Game.stateStack[index][0] == stateId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Prepares a fresh case and starts loading its level. bonusType 0 and 1 turn hints and
     * tutorial on, 2 turns both off, and other values leave them unchanged. For case 0 the low
     * five bits of savedLevelMask are cleared, so step 159 skips saved positions for levels 0 to
     * 4. With state 17 on the stack it loads through the in-game list, otherwise through the level
     * list.
     */
    static void setupLevel(int levelIndex, int bonusType) {
        Game.extraSprites = false;
        Game.pausedByUser = false;
        Game.resumePoint = -1;
        Game.caseIndex = levelIndex;
        Game.chapter = 0;
        Game.bonusType = bonusType;
        switch (bonusType) {
            case 0:
                Game.hintsEnabled = true;
                Game.tutorialEnabled = true;
                break;
            case 1:
                Game.hintsEnabled = true;
                Game.tutorialEnabled = true;
                break;
            case 2:
                Game.hintsEnabled = false;
                Game.tutorialEnabled = false;
                break;
            default:
                break;
        }

        Game.caseProgress = 0;
        Game.savedCursorX = 0;
        Game.savedCursorY = 0;
        if (Game.evidenceTable != null) {
            Gui.resetEvidence();
        }

        if (Game.suspectTable != null) {
            Gui.resetSuspects();
        }

        Game.newGame = true;
        int clearMask = 0;
        if (levelIndex == 0) {
            for (int bit = 0; bit < 5; bit++) {
                clearMask |= 1 << bit;
            }
        }

        Game.savedLevelMask &= ~clearMask;
        Game.firstCaseTable = null;
        if (hasState(17)) {
            enterStage(Game.levelForCase(Game.caseIndex), false);
        } else {
            enterStage(Game.levelForCase(Game.caseIndex), true);
        }
    }

    /**
     * Stores the two labels, swapped when Config.swapSoftkeys is set, plus the highlight flag, and
     * returns whether any of the three changed. softkeysShown is false only when both labels are
     * -1.
     */
    public static boolean updateViewport(int left, int right, boolean highlight) {
        boolean changed = false;
        if (Config.swapSoftkeys) {
            if (Game.leftSoftkey != right) {
                Game.leftSoftkey = right;
                changed = true;
            }

            if (Game.rightSoftkey != left) {
                Game.rightSoftkey = left;
                changed = true;
            }
        } else {
            if (Game.leftSoftkey != left) {
                Game.leftSoftkey = left;
                changed = true;
            }

            if (Game.rightSoftkey != right) {
                Game.rightSoftkey = right;
                changed = true;
            }
        }

        if (Game.softkeyHighlight != highlight) {
            Game.softkeyHighlight = highlight;
            changed = true;
        }

        if (Game.leftSoftkey == -1 && Game.rightSoftkey == -1) {
            Game.softkeysShown = false;
        } else {
            Game.softkeysShown = true;
        }

        return changed;
    }

    static int validateSlot(int slotIndex) {
        // Values up to 4 pass through, negatives included; anything larger becomes -1.
        return slotIndex <= 4 ? slotIndex : -1;
    }

    static void loadCharacterMap() {
        // Needs the font in slot 39 from step 31 first; resource 2 is read as a short array.
        short[] charMap = (short[]) Game.getResource(2);
        Game.sprites[39].setCharMap(charMap);
    }

    /**
     * Applies one slot's pending request. Bit 0 builds the sprite, unless dryRun is set, when it
     * is missing or its modules differ from Resources.requiredModules, then binds it to the group
     * listing the slot. Bit 1 releases it, fully when the module value is 65535, else only modules
     * present in both masks. It returns true for a release, for bit 2 outside dryRun, and for bit
     * 0 during dryRun; a real build returns false.
     */
    static boolean updateSpriteSlot(int slotIndex) {
        boolean changed = false;
        if ((Game.spriteFlags[slotIndex] & 1) != 0) {
            if (!Game.dryRun) {
                if (Game.sprites[slotIndex] == null || Game.spriteModules[slotIndex] != Resources.requiredModules(slotIndex)) {
                    boolean bit3Set = (Game.spriteFlags[slotIndex] & 8) != 0;
                    boolean bit4Set = (Game.spriteFlags[slotIndex] & 16) != 0;
                    boolean bit5Set = (Game.spriteFlags[slotIndex] & 32) != 0;
                    Game.sprites[slotIndex] = Game.createSprite(slotIndex, Game.spriteModules[slotIndex], 0, 0, bit3Set, bit4Set, bit5Set);
                    int paletteGroup = -1;

                    int group;
                    // Takes the first group listing this slot; a slot in neither group is not
                    // rebound.
                    findGroup: for (group = 0; group < 2; group++) {
                        int length = Game.spriteGroups[group].length;

                        for (int entry = 0; entry < length; entry++) {
                            if (Game.spriteGroups[group][entry] == slotIndex) {
                                paletteGroup = group;
                                break findGroup;
                            }
                        }
                    }

                    if (paletteGroup >= 0) {
                        Game.sprites[slotIndex].usePaletteGroup(paletteGroup);
                    }

                    // -8 clears bits 0 to 2, so the load, release and bit-2 requests all end here.
                    Game.spriteFlags[slotIndex] &= -8;
                } else {
                    changed = false;
                    Game.spriteFlags[slotIndex] &= -8;
                }
            } else {
                changed = true;
            }
        } else if ((Game.spriteFlags[slotIndex] & 2) != 0) {
            // The 0xFFFF mask compares only the low 16 bits with 65535.
            if ((Game.spriteModules[slotIndex] & '\uffff') == 65535) {
                Game.sprites[slotIndex].release();
                Game.sprites[slotIndex] = null;
                Game.spriteFlags[slotIndex] = 0;
            } else {
                int moduleMask = Resources.requiredModules(slotIndex);

                for (int module = 0; module < 16; module++) {
                    if ((moduleMask & Game.spriteModules[slotIndex] & 1 << module) != 0) {
                        Game.sprites[slotIndex].releaseModule(module, -1);
                    }
                }

                // -3 clears only bit 1 and keeps the other flag bits.
                Game.spriteFlags[slotIndex] &= -3;
            }

            // Both release paths leave the stored module value at 0.
            Game.spriteModules[slotIndex] = 0;
            changed = true;
        } else if ((Game.spriteFlags[slotIndex] & 4) != 0) {
            if (!Game.dryRun) {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Picks the loading-screen portrait: 0 on a first level, otherwise a random pick among nonzero
     * slots that Gui reports available, counted once and then walked to the chosen index. Only ids
     * 0 and 1 get frame 0 and a hint count of 3, with bases 147 and 150. Layouts are then built
     * for the hint, level title and portrait name at widths 84, 169 and 51.
     */
    private static void chooseWorldPortrait(boolean isFirstLevel) {
        if (isFirstLevel) {
            Game.portraitId = 0;
        } else {
            int candidates = 0;

            for (int slot = 0; slot < Game.portraitSlots.length; slot++) {
                if (Game.portraitSlots[slot] != 0 && Gui.isPortraitAvailable(slot)) {
                    ++candidates;
                }
            }

            // With no candidates the walk below never matches, and portraitId keeps its previous
            // value.
            int pick = Game.randomInt(0, candidates);
            candidates = 0;

            for (int slot = 0; slot < Game.portraitSlots.length; slot++) {
                if (Game.portraitSlots[slot] != 0 && Gui.isPortraitAvailable(slot)) {
                    if (candidates == pick) {
                        Game.portraitId = slot;
                        break;
                    }

                    ++candidates;
                }
            }
        }

        int frame;
        switch (Game.portraitId) {
            case 0:
                frame = 0;
                break;
            case 1:
                frame = 0;
                break;
            default:
                frame = -1;
        }

        Game.portraitFrame = frame;
        int hintCount;
        switch (Game.portraitId) {
            case 0:
                hintCount = 3;
                break;
            case 1:
                hintCount = 3;
                break;
            default:
                hintCount = -1;
        }

        int hintBase;
        switch (Game.portraitId) {
            case 0:
                hintBase = 147;
                break;
            case 1:
                hintBase = 150;
                break;
            default:
                hintBase = -1;
        }

        Game.hintTextId = hintBase + Game.randomInt(0, hintCount);
        Game.sprites[39].setTextPalette(2);
        // Only a non-negative hint id gets a layout.
        if (Game.hintTextId > -1) {
            Game.hintLayout = Game.layoutText(Resources.getString(Game.hintTextId), 39, 0, 84);
        }

        Game.sprites[39].setTextPalette(2);
        int level = Game.currentLevel;
        if (Game.lastLevel > -1) {
            level = Game.lastLevel;
        }

        Game.levelTitleLayout = Game.layoutText(Resources.getString(Game.levelInfo[level][2]), 39, 0, 169);
        Game.portraitNameLayout = Game.layoutText(Resources.getString(153 + Game.portraitId), 39, 0, 51);
    }

    static boolean isLevelTwo(int levelIndex) {
        return levelIndex == 2;
    }

    static boolean isFirstLevel(int levelIndex) {
        return levelIndex == 0;
    }

    static boolean isBonusLevel(int levelId) {
        // True for level ids 2, 3 and 4 only.
        switch (levelId) {
            case 2:
            case 3:
            case 4:
                return true;
            default:
                return false;
        }
    }

    private static void logStep(String message) {
        new StringBuffer().append(Game.logPrefix).append(message);
    }

    static int getProgressCounter() {
        return Game.progressCounter;
    }

    public static int getCurrentState() {
        // Returns the queued next state, not the one on the stack.
        return Game.nextState;
    }

    /**
     * Sets the level and the state to enter after loading: 21 for level 0, 22 for level 2, 17
     * otherwise. goLeft selects the level list and starts the loading transition directly;
     * otherwise the in-game list is used and state 4 is entered.
     */
    static void enterStage(int stageId, boolean goLeft) {
        Game.currentLevel = stageId;
        if (isFirstLevel(stageId)) {
            Game.pendingState = 21;
        } else if (isLevelTwo(stageId)) {
            Game.pendingState = 22;
        } else {
            Game.pendingState = 17;
        }

        if (goLeft) {
            Game.loadSteps = Game.levelLoadSteps;
        } else {
            Game.loadSteps = Game.inGameLoadSteps;
        }

        if (goLeft) {
            Game.transitionMode = 1;
            Game.loadingActive = true;
        } else {
            Game.changeState(4, true);
        }
    }

    public static void restoreSoftkeys() {
        // Reapplies the values last stored by updateViewport.
        Game.setSoftkeys(Game.leftSoftkey, Game.rightSoftkey, Game.softkeyHighlight);
    }

    /**
     * When state 23 is on the stack, the overlay layer is shifted out by the overlay and camera
     * offsets and the overlay actor's bit value 2 is set for the rebuild. Afterwards the layer is
     * moved back and the bit cleared.
     */
    static void redrawSceneUnderOverlay() {
        if (hasState(23)) {
            Interrogation.moveLayer(Game.overlayLayer, -Game.overlayX - Game.cameraX, -Game.overlayY - Game.cameraY);
            Game.overlayActor.flags |= 2;
        }

        GameLogic.rebuildScene();
        GameLogic.refreshScene();
        if (hasState(23)) {
            Interrogation.moveLayer(Game.overlayLayer, Game.overlayX + Game.cameraX, Game.overlayY + Game.cameraY);
            Game.overlayActor.flags &= -3;
        }
    }

    public static void setNextState(int nextState) {
        // Queues a non-pop change for the main loop; openPauseMenu refuses to act while nextState
        // is not -1.
        Game.nextState = nextState;
        Game.nextStateIsPop = false;
        Game.stateChangePending = true;
    }
}
