/*
 * Static helpers that drive a list menu, its tooltip and a level intro, all through shared
 * GameState fields. queuedItems is a 20-slot pool of item ids in which -1 marks a free slot.
 * insertSlot, selectBackground and isQueued maintain and query that pool, and stepSelection and
 * drawList skip every entry whose item id is in it. loadState copies a ScriptExecutor's results
 * into the entry arrays and picks the first selection, which drawList then renders. enterLevel
 * sets up the intro, and updateState advances it once per frame. initEntries must run before any
 * queue method, because those methods index queuedItems, and initButtons or updateStateAlt must
 * run before the sprite helpers that index GameState.sprites.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuHelper
{
    // Moves the selection forward or backward, skipping queued entries and wrapping around.
    static int stepSelection(final boolean forward) {
        // The search starts from the current selection and never tests it first. Both loops test
        // the same stop rules, so forward and backward differ only in the direction of the wrap.
        int index = GameState.selectedIndex;
        int steps = 0;
        if (forward) {
            while (true) {
                // With 4 entries and the selection at 3, the next index is 4, which wraps to 0.
                if (++index >= GameState.entryCount) {
                    index = 0;
                }
                // The loop ends on the first entry that is not queued, or when it comes back to
                // the starting index. With selectedIndex at -1 the start is never met again, so
                // after a full pass with no such entry it returns -1.
                if (!isQueued(GameState.entryItems[index]) || index == GameState.selectedIndex) {
                    return index;
                }
                // This caps the search at entryCount probes when selectedIndex lies outside the
                // entries. It then falls back to the old selection.
                if (++steps >= GameState.entryCount) {
                    return GameState.selectedIndex;
                }
            }
        }
        while (true) {
            // Stepping back from index 0 wraps to the last entry.
            if (--index < 0) {
                index = GameState.entryCount - 1;
            }
            if (!isQueued(GameState.entryItems[index]) || index == GameState.selectedIndex) {
                return index;
            }
            if (++steps >= GameState.entryCount) {
                return GameState.selectedIndex;
            }
        }
    }
    
    /**
     * Each slot array gets a single element. A slot id of -1 means the slot is empty, and the
     * limit starts at 100. Any slot index passed to setSlotValue must therefore be 0 until these
     * arrays are replaced.
     */
    private static void resetSlots() {
        GameState.slotIds = new int[1];
        GameState.slotValues = new int[1];
        GameState.slotTargets = new int[1];
        GameState.slotLimits = new int[1];
        for (int i = 0; i < GameState.slotIds.length; GameState.slotIds[i] = -1, ++i) {}
        for (int j = 0; j < GameState.slotValues.length; GameState.slotValues[j] = 0, ++j) {}
        for (int k = 0; k < GameState.slotTargets.length; GameState.slotTargets[k] = 0, ++k) {}
        for (int l = 0; l < GameState.slotLimits.length; GameState.slotLimits[l] = 100, ++l) {}
    }
    
    static void insertSlot(final int itemId) {
        // The id goes into the first free slot of the queue. When all 20 slots are taken the call
        // does nothing. An id that is already queued is stored again, so selectBackground must be
        // called once per copy.
        for (int i = 0; i < GameState.queuedItems.length; ++i) {
            if (GameState.queuedItems[i] == -1) {
                GameState.queuedItems[i] = itemId;
                return;
            }
        }
    }
    
    static void loadState(final ScriptExecutor scriptExecutor) {
        // The four values in row 25 of the executor cache become scriptParams. Row 34 gives the
        // mode.
        GameState.scriptParams[0] = scriptExecutor.getCacheValue(25, 0);
        GameState.scriptParams[1] = scriptExecutor.getCacheValue(25, 1);
        GameState.scriptParams[2] = scriptExecutor.getCacheValue(25, 2);
        GameState.scriptParams[3] = scriptExecutor.getCacheValue(25, 3);
        GameState.scriptMode = scriptExecutor.getCacheValue(34, 0);
        // When cacheArrays[3] is absent the item is -1, and the name lookup below is skipped.
        GameState.scriptItem = ((scriptExecutor.cacheArrays[3] != null) ? scriptExecutor.cacheArrays[3][0] : -1);
        if (GameState.scriptItem > -1) {
            ItemList.itemName(GameState.scriptItem);
        }
        // A count of zero or less clears every entry field. drawList then draws no rows, and
        // stepSelection is never reached from here.
        if (scriptExecutor.getCount() > 0) {
            GameState.currentSide = scriptExecutor.currentSide();
            GameState.entryCount = scriptExecutor.getCount();
            GameState.entryItems = scriptExecutor.collectValuesFor(3, 0);
            scriptExecutor.collectValuesFor(20, 0);
            scriptExecutor.collectFlags();
            GameState.entryStyles = scriptExecutor.collectAllValues(24);
            GameState.entryNames = new String[GameState.entryCount];
            for (int i = 0; i < GameState.entryCount; ++i) {
                GameState.entryNames[i] = ItemList.itemName(GameState.entryItems[i]);
            }
            // visibleCount counts only entries that are not queued. drawList uses it for the
            // vertical centring and to decide whether to draw the scroll arrows.
            final int[] items = GameState.entryItems;
            int visible = 0;
            for (int j = 0; j < items.length; ++j) {
                if (!isQueued(items[j])) {
                    ++visible;
                }
            }
            GameState.visibleCount = visible;
            // The selection is set to -1 before the step, so the forward search begins at index 0
            // and picks the first visible entry. Because the search never meets its start index,
            // an all-queued list leaves the selection at -1.
            GameState.selectedIndex = -1;
            GameState.selectedIndex = stepSelection(true);
        }
        else {
            GameState.entryItems = null;
            GameState.entryCount = 0;
            GameState.visibleCount = 0;
            GameState.entryNames = null;
            GameState.selectedIndex = -1;
            GameState.entryStyles = null;
        }
    }
    
    /**
     * Mode 0 moves the actor straight to the destination and copies the target's data[6] and
     * data[7]. In that case offsetX and offsetY are not used. Any other mode sets up a movement
     * linked to the target instead.
     */
    static void relinkSprite(final int actorId, final int offsetX, final int offsetY, final int targetId, final int destX, final int destY, final int mode) {
        final int actorIndex = GameScreen.indexOf(actorId);
        final int targetIndex = GameScreen.indexOf(targetId);
        final Actor actor = GameState.actors[actorIndex];
        final Actor actor2 = GameState.actors[targetIndex];
        if (mode == 0) {
            GameScreen.placeAt(actor, destX, destY);
            actor.data[6] = actor2.data[6];
            actor.data[7] = actor2.data[7];
        }
        else {
            // data[20] keeps the target's array index. attachNode puts -1 here when there is no
            // target.
            actor.data[20] = targetIndex;
            // The actor is unlinked using its current data[6] and data[7] before they are replaced
            // with the target's values.
            GameScreen.unlink(actor, actor.data[6], actor.data[7]);
            GameScreen.setAnchor(actor, actor2.data[6], actor2.data[7]);
            GameScreen.setOffset(actor, offsetX, offsetY);
            GameScreen.setDestination(actor, destX, destY);
            GameScreen.setMode(actor, mode);
            final Actor[] actors = GameState.actors;
            final int index = actorIndex;
            // Clearing bit 0 of flags is the last step after the actor is reconfigured. attachNode
            // ends the same way.
            actors[index].flags &= 0xFFFFFFFE;
        }
    }
    
    /**
     * This builds the 15 button sprites and clears the eight slot labels, states and busy marks,
     * plus the request flags. It ends by setting buttonsReady.
     */
    static void initButtons() {
        GameState.sprites = new Sprite[15];
        for (int i = 0; i < GameState.sprites.length; ++i) {
            // Sprites 5 to 9 use image set 29, sprites 10 to 13 use set 31, and sprite 4 uses set
            // 0. Sprites 0 to 3 and 14 fall to default and use set 1. In a switch, the position of
            // default among the cases does not affect which case matches.
            switch (i) {
                case 5:
                case 6:
                case 7:
                case 8:
                case 9: {
                    GameState.sprites[i] = new Sprite(GameState.images[29], 0, 0);
                    break;
                }
                case 10:
                case 11:
                case 12:
                case 13: {
                    GameState.sprites[i] = new Sprite(GameState.images[31], 0, 0);
                    break;
                }
                default: {
                    GameState.sprites[i] = new Sprite(GameState.images[1], 0, 0);
                    break;
                }
                case 4: {
                    GameState.sprites[i] = new Sprite(GameState.images[0], 0, 0);
                    break;
                }
            }
            // Every sprite first gets sequence -1. Afterwards only sprites 5, 6, 7, 8 and 14
            // receive a real sequence.
            GameState.sprites[i].setSequence(-1, -1);
        }
        GameState.sprites[5].setSequence(3, -1);
        GameState.sprites[6].setSequence(5, -1);
        GameState.sprites[7].setSequence(0, -1);
        GameState.sprites[8].setSequence(1, -1);
        GameState.sprites[14].setSequence(22, -1);
        GameState.slotNames = new String[8];
        for (int j = 0; j < GameState.slotNames.length; j += 0) {
            GameState.slotNames[j] = null;
            ++j;
        }
        GameState.slotStates = new int[8];
        for (int k = 0; k < GameState.slotStates.length; k += 0) {
            GameState.slotStates[k] = 0;
            ++k;
        }
        GameState.slotBusy = new boolean[8];
        for (int l = 0; l < GameState.slotBusy.length; l += 0) {
            GameState.slotBusy[l] = false;
            ++l;
        }
        GameState.openRequested = false;
        GameState.closeRequested = false;
        GameState.confirmRequested = false;
        GameState.tooltipShown = false;
        GameState.redrawRequested = false;
        GameState.tooltipItem = -1;
        resetSlots();
        GameState.buttonsReady = true;
    }
    
    static void drawDialog(final int x, final int y) {
        // Nothing is drawn, and the tooltip fields are left unchanged, when there is no active
        // entry or its item id in data[2] is -1.
        if (GameState.activeEntry == null || GameState.activeEntry.data[2] == -1) {
            return;
        }
        final int itemId = GameState.activeEntry.data[2];
        final String itemName = ItemList.itemName(itemId);
        GameState.images[39].setStyle(2);
        // Right after this drawString call, ImageSet.fontHeight is read and capped at 88. That
        // value is the width the box is built around.
        GameState.images[39].drawString(itemName, null);
        final int textWidth = (ImageSet.fontHeight > 88) ? 88 : ImageSet.fontHeight;
        GameState.activeEntry.updateScreenPos();
        final int screenX = GameState.activeEntry.screenX;
        final int screenY = GameState.activeEntry.screenY;
        final int posX = GameState.activeEntry.data[0];
        final int posY = GameState.activeEntry.data[1];
        final int tileWidth = GameState.images[29].frameWidth(6);
        final int leftWidth = GameState.images[29].frameWidth(3);
        final int rightWidth = GameState.images[29].frameWidth(4);
        // Integer division drops the remainder. A width of 88 with 10-pixel tiles gives 8 tiles,
        // so the middle part is 80 pixels plus the two end caps.
        final int tiles = textWidth / tileWidth;
        final int boxWidth = tiles * tileWidth + leftWidth + rightWidth;
        // positions are fixed point with 8 fraction bits, rounded to whole pixels
        final int pixelX = posX + (GameState.fixedScale >> 1) >> 8;
        int boxX;
        // The box starts at the entry's screen x plus a fifth of its rounded offset. It is kept at
        // least 5 pixels from both edges of a 176-pixel width. For example, a 100-pixel box at x
        // 80 would end at 185, so it moves to 71.
        if ((boxX = screenX + pixelX / 5) < 5) {
            boxX = 5;
        }
        else if (boxX + boxWidth + 5 > 176) {
            boxX = 176 - (boxWidth + 5);
        }
        GameState.images[29].frameHeight(6);
        final int cornerHeight = GameState.images[29].frameHeight(3);
        GameState.images[29].frameHeight(4);
        int boxY;
        // The box first sits above the entry, lifted by the pointer height and two corner rows. If
        // that puts its top above y 30, it moves to y 35.
        if ((boxY = screenY - GameState.images[29].frameHeight(9) - (cornerHeight << 1)) < 30) {
            boxY = 35;
        }
        final int boxHeight = GameState.images[29].frameHeight(3) << 1;
        final int pointerHeight = GameState.images[29].frameHeight(9);
        final int pixelY = posY + (GameState.fixedScale >> 1) >> 8;
        // When the box plus its pointer would reach past the entry's rounded y, the box moves
        // below that point, one pointer height down.
        if (boxY + boxHeight + pointerHeight > screenY + pixelY) {
            boxY = screenY + pixelY + pointerHeight;
        }
        final int tileStep = GameState.images[29].frameWidth(6);
        final int leftStep = GameState.images[29].frameWidth(3);
        final int rightStep = GameState.images[29].frameWidth(4);
        final int pointerWidth = GameState.images[29].frameWidth(9);
        final int bottomOffset = GameState.images[29].frameHeight(6);
        final int rowHeight = GameState.images[29].frameHeight(3);
        GameState.images[29].frameHeight(4);
        GameState.images[29].frameHeight(9);
        final int tileCount = textWidth / tileStep;
        // The box is two rows tall. The top row uses frames 1, 8 and 2, and the bottom row uses
        // frames 3, 6 and 4, with the middle tiles placed between the two end caps.
        GameState.images[29].drawFrame(GameState.graphics, 1, boxX, boxY, 0, 0, 0);
        final int lowerY = boxY + rowHeight;
        GameState.images[29].drawFrame(GameState.graphics, 3, boxX, lowerY, 0, 0, 0);
        int cursorX = boxX + leftStep;
        for (int i = 0; i < tileCount; ++i) {
            GameState.images[29].drawFrame(GameState.graphics, 8, cursorX, boxY, 0, 0, 0);
            GameState.images[29].drawFrame(GameState.graphics, 6, cursorX, boxY + bottomOffset, 0, 0, 0);
            cursorX += tileStep;
        }
        GameState.images[29].drawFrame(GameState.graphics, 2, cursorX, boxY, 0, 0, 0);
        GameState.images[29].drawFrame(GameState.graphics, 4, cursorX, lowerY, 0, 0, 0);
        final int boxRight = cursorX + rightStep;
        final int drawnWidth = boxRight - boxX;
        // This is true when the box ended up below the entry. In that case the pointer frames
        // chosen below are 10 and 12 instead of 9 and 11.
        final boolean pointerUp = boxY > screenY + pixelY - (GameState.images[29].frameHeight(3) << 1);
        // When the box starts at or left of the entry, the pointer goes just left of the entry's
        // x, pulled back by 5 pixels. If the box does not reach that far, the pointer sits at the
        // box's right edge instead. A box that starts right of the entry gets frames 11 or 12 at
        // its left edge.
        if (boxX <= screenX) {
            if (boxX + drawnWidth > screenX + pixelX - 5) {
                final ImageSet imageSet = GameState.images[29];
                final Graphics graphics = GameState.graphics;
                final int pointerY = boxY + (rowHeight << 1);
                final int pointerX = screenX + pixelX - 5 - pointerWidth;
                int frame;
                if (pointerUp) {
                    frame = 10;
                }
                else {
                    frame = 9;
                }
                imageSet.drawFrame(graphics, frame, pointerX, pointerY, 0, 0, 0);
            }
            else {
                final ImageSet imageSet2 = GameState.images[29];
                final Graphics graphics2 = GameState.graphics;
                final int pointerY = boxY + (rowHeight << 1);
                final int pointerX = boxRight - pointerWidth;
                int frame;
                if (pointerUp) {
                    frame = 10;
                }
                else {
                    frame = 9;
                }
                imageSet2.drawFrame(graphics2, frame, pointerX, pointerY, 0, 0, 0);
            }
        }
        else if (boxX > screenX) {
            final ImageSet imageSet3 = GameState.images[29];
            final Graphics graphics3 = GameState.graphics;
            final int pointerY = boxY + (rowHeight << 1);
            int frame;
            if (pointerUp) {
                frame = 12;
            }
            else {
                frame = 11;
            }
            imageSet3.drawFrame(graphics3, frame, boxX, pointerY, 0, 0, 0);
        }
        // The name is centred in the box. The box is then recorded as shown, together with the
        // item it names.
        drawSprite(itemId, 39, 2, boxX + (boxWidth >> 1), boxY + (boxHeight >> 1), 3, textWidth);
        GameState.tooltipShown = true;
        GameState.tooltipItem = itemId;
    }
    
    static boolean drawSprite(final int itemId, final int font, final int style, final int x, final int y, final int anchor, final int maxWidth) {
        // The item's name is looked up and drawn. The result is drawLabelText's flag, which
        // drawList treats as meaning the text was clipped to maxWidth.
        return GameState.drawLabelText(ItemList.itemName(itemId), font, style, x, y, anchor, maxWidth);
    }
    
    static void releaseButtons(final int first, final int second) {
        // A negative index means no button, so either argument may be -1.
        if (first > -1) {
            GameState.sprites[first].reset();
        }
        if (second > -1) {
            GameState.sprites[second].reset();
        }
    }
    
    static void applyToPair(final int first, final int second, final int value) {
        GameState.sprites[first].tick(value);
        GameState.sprites[second].tick(value);
    }
    
    static void updateGauge(final int level) {
        // The main sprite's sequence is chosen by band: below 20 gives 11, below 40 gives 12,
        // below 60 gives 13, below 80 gives 14, below 90 gives 15, and anything else gives 16. A
        // sequence is set only when it differs, so a running animation is not restarted each call.
        GameState.gaugeChanged = false;
        if (level < 20) {
            if (GameState.mainSprite.sequence != 11) {
                GameState.mainSprite.setSequence(11, -1);
            }
        }
        else if (level < 40) {
            if (GameState.mainSprite.sequence != 12) {
                GameState.mainSprite.setSequence(12, -1);
            }
        }
        else if (level < 60) {
            if (GameState.mainSprite.sequence != 13) {
                GameState.mainSprite.setSequence(13, -1);
            }
        }
        else if (level < 80) {
            if (GameState.mainSprite.sequence != 14) {
                GameState.mainSprite.setSequence(14, -1);
            }
        }
        else if (level < 90) {
            if (GameState.mainSprite.sequence != 15) {
                GameState.mainSprite.setSequence(15, -1);
            }
        }
        else if (GameState.mainSprite.sequence != 16) {
            GameState.mainSprite.setSequence(16, -1);
        }
        // The sub sprite shows 17 below 20 and 18 from 80 up, and is hidden in between. Stage 13
        // is started only on the change into a band, with 2500 for low levels and 1000 for high
        // ones. For example, level 85 gives main 15 and sub 18.
        if (level < 20) {
            if (GameState.subSprite.sequence != 17) {
                GameState.subSprite.setSequence(17, -1);
                if (GameState.soundEnabled) {
                    GameManager.setCurrentStage(13, 2500, true);
                }
            }
        }
        else if (level >= 80) {
            if (GameState.subSprite.sequence != 18) {
                GameState.subSprite.setSequence(18, -1);
                if (GameState.soundEnabled) {
                    GameManager.setCurrentStage(13, 1000, true);
                }
            }
        }
        else if (GameState.subSprite.sequence != -1) {
            GameState.subSprite.setSequence(-1, -1);
        }
    }
    
    static boolean isBusy() {
        // The screen counts as busy only while the main sprite is playing sequence 8 or 10 and has
        // not finished it.
        if ((GameState.mainSprite.sequence == 8 && !GameState.mainSprite.isFinished()) || (GameState.mainSprite.sequence == 10 && !GameState.mainSprite.isFinished())) {
            return true;
        }
        return false;
    }
    
    static void initEntries() {
        // This sets up five script slots with zeroed timers. The queue is filled with -1, which is
        // the free-slot marker that insertSlot looks for. stageFlags gets one entry per stage.
        GameState.scriptCount = 0;
        GameState.scripts = new ScriptExecutor[5];
        GameState.scriptRunning = new boolean[5];
        GameState.scriptIds = new int[5];
        GameState.scriptTimers = new int[5];
        for (int i = 0; i < GameState.scriptTimers.length; GameState.scriptTimers[i] = 0, ++i) {}
        GameState.queuedItems = new int[20];
        for (int j = 0; j < GameState.queuedItems.length; GameState.queuedItems[j] = -1, ++j) {}
        GameState.gaugeLevels = new int[5];
        GameState.stageFlags = new boolean[GameState.stages.length];
        GameState.stageCounters = new int[7];
    }
    
    static void reinit() {
        GameState.resetAll();
    }
    
    static void updateState() {
        // The phases run in order: 0 fades in, 1 slides in, 2 is interactive, and 3 leaves the
        // intro. Phases 0 and 1 each last until 1000 of accumulated frame time.
        switch (GameState.introPhase) {
            case 0: {
                GameState.fadeTime += GameState.frameTime;
                if (GameState.fadeTime >= 1000) {
                    GameState.fadeTime = 1000;
                    GameState.introPhase = 1;
                    GameState.layoutDirty = true;
                    break;
                }
                break;
            }
            case 1: {
                GameState.slideTime += GameState.frameTime;
                if (GameState.slideTime >= 1000) {
                    GameState.slideTime = 1000;
                    RoadRenderer.clearFlag(1024);
                    GameState.introPhase = 2;
                    BattleEffects.setDefaultOffsets();
                    GameState.layoutDirty = true;
                    GameState.needsRedraw = true;
                }
                // slideOffset counts down from 200 as slideTime grows. enterLevel sets it to 200
                // when the intro is not skipped.
                GameState.slideOffset = 200 - ItemList.scaleToProgress(200, GameState.slideTime);
                Actor.updateEntities();
                Actor.resort(1);
                break;
            }
            case 2: {
                ScriptRunner.runScriptStep();
                // Scrolling is sampled before and after updateSlots. A redraw is therefore
                // triggered while scrolling continues, and once more in the frame it stops.
                final boolean wasScrolling = GameState.scrollX != 0 || GameState.scrollY != 0;
                BattleEffects.updateSlots();
                final boolean scrollChanged = (wasScrolling && GameState.scrollX == 0 && GameState.scrollY == 0) || GameState.scrollX != 0 || GameState.scrollY != 0;
                final boolean focusChanged = GameState.focusIndex != GameState.lastFocusIndex;
                GameState.applyFlags(false);
                Camera.update(false);
                if (!GameState.skipIntro) {
                    Actor.updateEntities();
                    Actor.resort(1);
                }
                // Key 19 leaves the intro only when no script is active and layerDepth is at most
                // 1.
                if (GameState.pollKey() == 19 && !ScriptRunner.hasActiveScript() && GameState.layerDepth <= 1) {
                    GameState.introPhase = 3;
                    GameManager.playSfx(28);
                }
                if (scrollChanged || focusChanged) {
                    GameState.needsRedraw = true;
                }
                // The viewport is updated with -1 while a script runs and with 2 otherwise. Only
                // the second form requests a redraw when it reports a change.
                if (ScriptRunner.hasActiveScript()) {
                    GameFlowManager.updateViewport(8, -1, false);
                }
                else {
                    int moved;
                    if (GameFlowManager.updateViewport(8, 2, false)) {
                        moved = 1;
                    }
                    else {
                        moved = 0;
                    }
                    if (moved != 0) {
                        GameState.needsRedraw = true;
                    }
                }
                break;
            }
            case 3: {
                BattleEffects.setDefaultOffsets();
                GameState.fadeTime = 0;
                GameFlowManager.refreshState();
                RoadRenderer.clearFlag(1024);
                break;
            }
        }
        if (GameState.skipIntro) {
            RoadRenderer.clearFlag(1024);
        }
        // This update runs for every phase while a script is active, and in phase 2 otherwise.
        if (ScriptRunner.hasActiveScript()) {
            GameFlowManager.updateViewport(8, -1, false);
        }
        else if (GameState.introPhase == 2) {
            GameFlowManager.updateViewport(8, 2, false);
        }
        // redrawRequested is a one-shot flag. It is cleared here as it is turned into needsRedraw.
        if (GameState.redrawRequested) {
            GameState.redrawRequested = false;
            GameState.needsRedraw = true;
        }
    }
    
    static void enterLevel(final int group) {
        GameState.levelGroup = group;
        GameState.levelActor = Actor.findByGroup(group);
        // Clearing bit 1 of the level actor's flags happens before any placement.
        GameState.levelActor.flags &= 0xFFFFFFFD;
        // The actor is centred only when both data[0] and data[1] are set. data[0] also selects
        // the image whose frame 0 sets the portrait size.
        if (GameState.levelActor.data[0] > -1 && GameState.levelActor.data[1] > -1) {
            GameState.portraitWidth = GameState.images[GameState.levelActor.data[0]].frameWidth(0);
            GameState.portraitHeight = GameState.images[GameState.levelActor.data[0]].frameHeight(0);
            // The portrait is centred in a 176 by 141 area that starts 30 pixels down. For
            // example, 100 by 81 gives x 38 and y 60.
            GameState.portraitX = (176 - GameState.portraitWidth) / 2;
            GameState.portraitY = (141 - GameState.portraitHeight) / 2 + 30;
            // Both shifts are in fixed point with 8 fraction bits. 7680 is 30 << 8, so the
            // vertical shift lifts the group a further 30 pixels.
            GameState.shiftX = (GameState.portraitX << 8) - GameState.levelActor.worldX;
            GameState.shiftY = (GameState.portraitY << 8) - GameState.levelActor.worldY - 7680;
            shiftTagged(GameState.levelGroup, GameState.shiftX + GameState.cameraX, GameState.shiftY + GameState.cameraY);
        }
        // Skipping the intro jumps straight to phase 2 with both timers full. Otherwise the fade
        // starts from 0.
        if (GameState.skipIntro) {
            GameState.introPhase = 2;
            GameState.fadeTime = 1000;
            GameState.slideTime = 1000;
            GameState.slideOffset = 200 - ItemList.scaleToProgress(200, GameState.slideTime);
        }
        else {
            GameState.introPhase = 0;
            GameState.slideOffset = 200;
            GameState.fadeTime = 0;
            GameState.slideTime = 0;
        }
        if (ScriptRunner.hasActiveScript()) {
            GameFlowManager.updateViewport(8, -1, false);
        }
        else {
            GameFlowManager.updateViewport(8, 2, false);
        }
        GameState.layoutDirty = true;
        GameState.needsRedraw = true;
        GameManager.playSfx(28);
    }
    
    static void selectBackground(final int itemId) {
        // Only the first queue slot holding the id is freed. Any duplicate copies stay queued.
        for (int i = 0; i < GameState.queuedItems.length; ++i) {
            if (GameState.queuedItems[i] == itemId) {
                GameState.queuedItems[i] = -1;
                return;
            }
        }
    }
    
    static void runCommand(final int command) {
        // Command 0 updates the viewport with -1 and command 1 with 2. Any other value is ignored.
        switch (command) {
            case 0: {
                GameFlowManager.updateViewport(8, -1, false);
                break;
            }
            case 1: {
                GameFlowManager.updateViewport(8, 2, false);
                break;
            }
        }
    }
    
    static void setSliderBounds(final int left, final int right, final int centerX, final int y, final int width) {
        // The two sprites are placed half the width either side of centerX. With centerX 88 and
        // width 51, width >> 1 is 25, so they land at 63 and 113.
        GameState.sprites[left].x = centerX - (width >> 1);
        GameState.sprites[left].y = y;
        GameState.sprites[right].x = centerX + (width >> 1);
        GameState.sprites[right].y = y;
    }
    
    static void setSlotValue(final int slot, final int id, final int value) {
        GameState.slotIds[slot] = id;
        final int[] slotValues = GameState.slotValues;
        final int[] slotTargets = GameState.slotTargets;
        final int index = slot;
        final int newValue = value;
        // The target and current value are set equal, so the slot starts with no pending change.
        slotTargets[index] = newValue;
        slotValues[index] = newValue;
    }
    
    /**
     * This builds the same sprites and slot state as initButtons. The only difference is that no
     * case matches index 4, so sprite 4 takes image set 1 rather than set 0.
     */
    static void updateStateAlt() {
        GameState.sprites = new Sprite[15];
        for (int i = 0; i < GameState.sprites.length; ++i) {
            switch (i) {
                case 5:
                case 6:
                case 7:
                case 8:
                case 9: {
                    GameState.sprites[i] = new Sprite(GameState.images[29], 0, 0);
                    break;
                }
                case 10:
                case 11:
                case 12:
                case 13: {
                    GameState.sprites[i] = new Sprite(GameState.images[31], 0, 0);
                    break;
                }
                default: {
                    GameState.sprites[i] = new Sprite(GameState.images[1], 0, 0);
                    break;
                }
            }
            GameState.sprites[i].setSequence(-1, -1);
        }
        GameState.sprites[5].setSequence(3, -1);
        GameState.sprites[6].setSequence(5, -1);
        GameState.sprites[7].setSequence(0, -1);
        GameState.sprites[8].setSequence(1, -1);
        GameState.sprites[14].setSequence(22, -1);
        GameState.slotNames = new String[8];
        for (int j = 0; j < GameState.slotNames.length; j += 0) {
            GameState.slotNames[j] = null;
            ++j;
        }
        GameState.slotStates = new int[8];
        for (int k = 0; k < GameState.slotStates.length; k += 0) {
            GameState.slotStates[k] = 0;
            ++k;
        }
        GameState.slotBusy = new boolean[8];
        for (int l = 0; l < GameState.slotBusy.length; l += 0) {
            GameState.slotBusy[l] = false;
            ++l;
        }
        GameState.openRequested = false;
        GameState.closeRequested = false;
        GameState.confirmRequested = false;
        GameState.tooltipShown = false;
        GameState.redrawRequested = false;
        GameState.tooltipItem = -1;
        resetSlots();
        GameState.buttonsReady = true;
    }
    
    /**
     * This is a linear scan of all 20 slots. Since free slots hold -1, isQueued(-1) is true
     * whenever any slot is free.
     */
    static boolean isQueued(final int itemId) {
        for (int i = 0; i < GameState.queuedItems.length; ++i) {
            if (GameState.queuedItems[i] == itemId) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * This matches relinkSprite's linked mode, but with no target. data[20] becomes -1, the offset
     * comes from the actor's own data[2] and data[3], and data[4] and data[5] are copied into
     * data[8] and data[9].
     */
    static void attachNode(final int actorId, final int destX, final int destY, final int anchorX, final int anchorY, final int mode) {
        final int actorIndex = GameScreen.indexOf(actorId);
        final Actor actor = GameState.actors[actorIndex];
        actor.data[20] = -1;
        GameScreen.unlink(actor, actor.data[6], actor.data[7]);
        GameScreen.setAnchor(actor, anchorX, anchorY);
        GameScreen.setOffset(actor, actor.data[2], actor.data[3]);
        GameScreen.setDestination(actor, destX, destY);
        actor.data[8] = actor.data[4];
        actor.data[9] = actor.data[5];
        GameScreen.setMode(actor, mode);
        final Actor[] actors = GameState.actors;
        actors[actorIndex].flags &= 0xFFFFFFFE;
    }
    
    static void removeSlot(final int delta) {
        // The main sprite and the sub sprite are always advanced. The countdown advances only when
        // the current gauge is at 80 or more, or at 20 or less, and sound is on.
        GameState.mainSprite.tick(delta);
        if ((GameState.gaugeLevels[GameState.gaugeIndex] >= 80 || GameState.gaugeLevels[GameState.gaugeIndex] <= 20) && GameState.soundEnabled) {
            GameManager.tickCountdown(delta);
        }
        GameState.subSprite.tick(delta);
    }
    
    static void drawCursor() {
        GameState.graphics.setColor(16777215);
        // Three white outlines are drawn, each one pixel further out than the last. A black
        // outline follows three pixels out. All of them follow the rounded scroll offset.
        for (int i = 0; i < 3; ++i) {
            GameState.drawBox(GameState.graphics, GameState.portraitX + (GameState.scrollX + (GameState.fixedScale >> 1) >> 8) - i, GameState.portraitY + (GameState.scrollY + (GameState.fixedScale >> 1) >> 8) - i, GameState.portraitWidth + i * 2, GameState.portraitHeight + i * 2);
        }
        GameState.graphics.setColor(0);
        GameState.drawBox(GameState.graphics, GameState.portraitX - 3 + (GameState.scrollX + (GameState.fixedScale >> 1) >> 8), GameState.portraitY - 3 + (GameState.scrollY + (GameState.fixedScale >> 1) >> 8), GameState.portraitWidth + 6, GameState.portraitHeight + 6);
    }
    
    static void drawList(final boolean hideCursor) {
        final int layout = GameState.listLayout;
        final int mode = GameState.screenMode;
        int left;
        // Modes 0 and 1 place the list at x 5, or at 61 when the layout is not 0. Modes 2 and 3
        // use 7, and every other mode uses 0.
        if (mode != 0 && mode != 1) {
            if (mode != 2 && mode != 3) {
                left = 0;
            }
            else {
                left = 7;
            }
        }
        else if (layout == 0) {
            left = 5;
        }
        else {
            left = 61;
        }
        final int visible = GameState.visibleCount;
        int startY;
        if (GameState.listLayout == 0) {
            // centres the visible rows vertically
            startY = 35 + (9 + (((GameState.listLayout == 0) ? 16 : 15) - 1) * 3 >> 1) - (visible * 3 + (((GameState.listLayout == 0) ? 16 : 15) - 1) * visible >> 1);
        }
        else {
            startY = 92;
        }
        int rowY = startY;
        int width;
        if (GameState.listLayout == 0) {
            width = 161;
        }
        else {
            width = 108;
        }
        int height;
        if (GameState.listLayout == 0) {
            height = 16;
        }
        else {
            height = 15;
        }
        int anchor;
        if (GameState.listLayout == 0) {
            anchor = 6;
        }
        else {
            anchor = 3;
        }
        // The up and down markers are drawn only when more than one entry is visible.
        if (GameState.visibleCount > 1) {
            GameManager.drawSlantedFill(left + (width >> 1), rowY - 3, 0, 3, 16767008);
        }
        for (int i = 0; i < GameState.entryCount; ++i) {
            // Queued entries take no row. slotY computes each visible row's y position from
            // startY.
            if (!isQueued(GameState.entryItems[i])) {
                rowY = GameState.slotY(GameState.listLayout, GameState.entryItems, i, startY);
                final int style = (GameState.selectedIndex == i) ? 2 : 0;
                // When styles are present, a filled row is drawn with a frame inset by one pixel.
                // Without styles, only a frame in style 0 is drawn.
                if (GameState.entryStyles != null) {
                    GameState.fillRow(left, rowY, width, height, GameState.entryStyles[i], GameState.selectedIndex == i);
                    GameState.drawRowFrame(left + 1, rowY + 1, width - 2, height - 2, GameState.entryStyles[i], GameState.selectedIndex == i);
                }
                else {
                    GameState.drawRowFrame(left, rowY, width, height, 0, GameState.selectedIndex == i);
                }
                int margin;
                if (GameState.listLayout == 0) {
                    margin = 11;
                }
                else {
                    margin = 5;
                }
                int textX;
                if (GameState.listLayout == 0) {
                    textX = left + 11 + 5;
                }
                else {
                    textX = left + (width >> 1);
                }
                final int textY = rowY + (height >> 1);
                GameState.images[39].setStyle(style);
                GameState.images[39].drawString(GameState.entryNames[i], null);
                final int fontHeight = ImageSet.fontHeight;
                // For layout 0 this is 161 - 38 = 123. For layout 1 it is 108 - 26 = 82.
                final int maxWidth = width - 2 * (margin + 3 + 3 + 2);
                final boolean clipped = GameState.drawLabelText(GameState.entryNames[i], 39, style, textX, textY, anchor, maxWidth);
                if (hideCursor || GameState.selectedIndex != i) {
                    continue;
                }
                // When the label was clipped, the cursor spans maxWidth. Otherwise it uses the
                // font value read after drawString.
                final int textWidth = clipped ? maxWidth : fontHeight;
                int centerX = textX;
                // When anchor bit 4 is set, as in layout 0, the text starts at textX. The centre
                // is then moved right by half the width.
                if ((anchor & 0x4) != 0x0) {
                    centerX += textWidth >> 1;
                }
                int pulse;
                // The magnitude of cursorPulse selects how far the markers are pushed out: 0 below
                // 100, 1 below 200, and 2 otherwise.
                if (((GameState.cursorPulse < 0) ? (-GameState.cursorPulse) : GameState.cursorPulse) < 100) {
                    pulse = 0;
                }
                else if (((GameState.cursorPulse < 0) ? (-GameState.cursorPulse) : GameState.cursorPulse) < 200) {
                    pulse = 1;
                }
                else {
                    pulse = 2;
                }
                GameManager.drawSlantedFill(centerX - (textWidth >> 1) - 3 - 3 - pulse, textY, 3, 3, 16767008);
                GameManager.drawSlantedFill(centerX + (textWidth >> 1) + 3 + 3 + pulse, textY, 2, 3, 16767008);
            }
        }
        // rowY is the last drawn row's y, or startY if no row was drawn, so the down marker sits 3
        // pixels below it.
        final int bottomY = rowY + height;
        if (GameState.visibleCount > 1) {
            GameManager.drawSlantedFill(left + (width >> 1), bottomY + 3, 1, 3, 16767008);
        }
    }
    
    static void shiftTagged(final int group, final int worldX, final int worldY) {
        // Scene actors tag their group in data[12]. Actors of type 1 in bucket 1 tag it in
        // data[3]. Both kinds get the same fixed-point shift.
        for (int i = 0; i < GameState.actorCount; ++i) {
            if (GameState.sceneActors[i].data[12] == group) {
                final Actor[] sceneActors = GameState.sceneActors;
                final int index = i;
                sceneActors[index].worldX += worldX;
                final Actor[] sceneActors2 = GameState.sceneActors;
                final int index2 = i;
                sceneActors2[index2].worldY += worldY;
            }
        }
        for (Actor actor = Actor.buckets[1]; actor != null; actor = actor.next) {
            if (actor.type == 1) {
                if (actor.data[3] == group) {
                    actor.worldX += worldX;
                    actor.worldY += worldY;
                }
            }
        }
    }
}
