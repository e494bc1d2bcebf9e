/**
 * Runs the per-frame cursor and hover-target logic, then draws the cursor, the corner frames
 * around the hovered entity and its label. `updatePlayer` packs key states into a bit mask and
 * turns it into cursor motion (`moveX`/`moveY`, fixed-point) or item-to-item stepping, depending
 * on `focusLock`. It then runs a small state machine in `GameCanvas.mode` (0 idle, 1 hovering, 2
 * waiting on an animation, 3 resolving, 4 waiting on a script frame). All state is shared through
 * static `GameCanvas` fields. `initCursor` (or `initArrays`/`setBounds` for the marker arrays)
 * must run first so that `frames`, `cameraSprite` and `pendingArgs` exist before `updatePlayer`
 * and `drawSprites` are called.
 */
public final class GameLogic2 {

    /**
     * The second argument to `handleKey` is derived from `flag1`: 1 when it is true, otherwise -1;
     * the three flags are passed on unchanged.
     */
    private static boolean applyKey(int i, boolean flag, boolean flag1, boolean flag2) {
        return GameCanvas.handleKey(i, flag1 ? 1 : -1, flag, flag1, flag2);
    }

    /**
     * With `focusLock` 0 the cursor moves freely by velocity times `frameDelta` and is then
     * clamped; with `focusLock` 1 it jumps between items, and in mouse mode it only re-centres on
     * the focused item.
     */
    private static void updateMode(boolean flag) {
        if (GameCanvas.focusLock == 0) {
            GameCanvas.scrollX2 += Strings.scale(GameCanvas.moveX, GameCanvas.frameDelta);
            GameCanvas.scrollY2 += Strings.scale(GameCanvas.moveY, GameCanvas.frameDelta);
            drawStatusBar();
        } else if (GameCanvas.focusLock == 1) {
            if (!flag) {
                int next = -1;
                if (GameCanvas.moveX != 0) {
                    // With no current profile the search starts from -1, so the first item in the
                    // `moveX` direction is found instead of a neighbour of a stale `focusIndex`.
                    if (GameCanvas.currentProfile != null) next = ResourceManager.findNearest(GameCanvas.focusIndex, GameCanvas.moveX);
                    else next = ResourceManager.findNearest(-1, GameCanvas.moveX);
                }
                // A new item plays sound 25 and is selected; otherwise the focused item is
                // re-selected only when flag 2 is set, which re-centres the cursor on it.
                if (next > -1 && next != GameCanvas.focusIndex) {
                    ResourceManager.playSound(25);
                    selectItem(next);
                } else if (GameCanvas.focusIndex > -1 && ResourceManager.testFlag(2)) {
                    selectItem(GameCanvas.focusIndex);
                }
            } else {
                selectItem(GameCanvas.focusIndex);
            }
            // The neighbour indices are recomputed only on frames with horizontal input, so they
            // follow the newly selected item.
            if (GameCanvas.moveX != 0) {
                GameCanvas.prevIndex = ResourceManager.findNearest(GameCanvas.focusIndex, -1);
                GameCanvas.nextIndex = ResourceManager.findNearest(GameCanvas.focusIndex, 1);
            }
        }
    }

    /**
     * The right edge is the back sprite's `posX` plus its width in `stats[0]`.
     */
    static int getRightEdge() {
        return GameCanvas.backSprites[GameCanvas.profileIndex].posX + GameCanvas.backSprites[GameCanvas.profileIndex].stats[0];
    }

    /**
     * Despite the name, this only clamps the cursor position to the rectangle from (0, 21) across
     * the canvas width with height 139; nothing is drawn.
     */
    private static void drawStatusBar() {
        GameCanvas.clampScroll(0, 21, GameCanvas.getCanvasWidth(), 139);
    }

    /**
     * `mouseMode` true skips all key handling and only calls `updateMode`; otherwise input,
     * motion, the mode machine, sounds and animations are updated in that order.
     */
    static void updatePlayer(boolean mouseMode) {
        int keysPressed = 0;
        // The timer stops counting once it reaches 20000; because `frameDelta` is added after the
        // check, it can end up to one `frameDelta` past that value.
        if (GameCanvas.active && !ScriptRunner.hasActiveFrame() && GameCanvas.focusLock != 2 && GameCanvas.mode != 2 && GameCanvas.stateTimer < 20000) GameCanvas.stateTimer += GameCanvas.frameDelta;

        if (!mouseMode) {
            // Input is ignored while inactive, during a script frame, with `focusLock` 2 or in
            // mode 2, so every bit test below sees 0.
            if (!GameCanvas.active) keysPressed = 0;
            else if (ScriptRunner.hasActiveFrame()) keysPressed = 0;
            else if (GameCanvas.focusLock == 2) keysPressed = 0;
            else if (GameCanvas.mode == 2) keysPressed = 0;
            else {
                // pack the three key states into one bit mask
                keysPressed = 0;
                // The mask holds three 5-bit groups: bits 0–4 come from `findPressedKey`, bits 5–9
                // from `findReleasedKey` and bits 10–14 from `findTappedKey`. Within each group
                // the bit order is: -x, +x, -y, +y, action.
                int action = GameCanvas.findPressedKey();
                int action2 = GameCanvas.findTappedKey();
                int action3 = GameCanvas.findReleasedKey();
                switch (action) {
                    // Actions 3/10 give -x (1), 4/12 give +x (2), 1/8 give -y (4) and 2/14 give +y
                    // (8). The action bit 16 is withheld while a selection is active.
                    case 1: case 8: keysPressed = 4; break;
                    case 2: case 14: keysPressed = 8; break;
                    case 3: case 10: keysPressed = 1; break;
                    case 4: case 12: keysPressed = 2; break;
                    case 5: case 11: if (!ScriptRunner.isSelectionActive()) keysPressed = 16; break;
                    // Diagonal actions combine two direction bits. For example, 7 gives 5 = -y (4)
                    // | -x (1), and 15 gives 10 = +y (8) | +x (2).
                    case 7: keysPressed = 5; break;
                    case 9: keysPressed = 6; break;
                    case 13: keysPressed = 9; break;
                    case 15: keysPressed = 10; break;
                }
                switch (action2) {
                    // The same layout is shifted left by 10. For example, action 7 gives 5120 =
                    // 4096 | 1024.
                    case 1: case 8: keysPressed |= 4096; break;
                    case 2: case 14: keysPressed |= 8192; break;
                    case 3: case 10: keysPressed |= 1024; break;
                    case 4: case 12: keysPressed |= 2048; break;
                    case 5: case 11: if (!ScriptRunner.isSelectionActive()) keysPressed |= 16384; break;
                    case 7: keysPressed |= 5120; break;
                    case 9: keysPressed |= 6144; break;
                    case 13: keysPressed |= 9216; break;
                    case 15: keysPressed |= 10240; break;
                }
                switch (action3) {
                    // The same layout is shifted left by 5, so bit 512 is the action bit from
                    // `findReleasedKey`; the mode machine and the sound logic below test it.
                    case 1: case 8: keysPressed |= 128; break;
                    case 2: case 14: keysPressed |= 256; break;
                    case 3: case 10: keysPressed |= 32; break;
                    case 4: case 12: keysPressed |= 64; break;
                    case 5: case 11: if (!ScriptRunner.isSelectionActive()) keysPressed |= 512; break;
                    case 7: keysPressed |= 160; break;
                    case 9: keysPressed |= 192; break;
                    case 13: keysPressed |= 288; break;
                    case 15: keysPressed |= 320; break;
                }
            }
            int kRaw = keysPressed;
            int kPolled = keysPressed;

            // `focusLock` 2 freezes the cursor. `focusLock` 1 steps horizontally only, reading
            // `findReleasedKey` directly, so 3/10 give -1 and 4/12 give +1. `focusLock` 0 uses
            // accelerated free movement.
            if (GameCanvas.focusLock == 2) { GameCanvas.moveX = 0; GameCanvas.moveY = 0; }
            else if (GameCanvas.focusLock == 1) {
                if (GameCanvas.mode == 2) { GameCanvas.moveX = 0; }
                else {
                    int rel = GameCanvas.findReleasedKey();
                    if (rel != 10 && rel != 3) {
                        if (rel == 12 || rel == 4) GameCanvas.moveX = 1;
                        else GameCanvas.moveX = 0;
                    } else GameCanvas.moveX = -1;
                }
            } else if (GameCanvas.focusLock == 0) {
                // Both steps are per-frame amounts scaled by `frameDelta`, so speed does not
                // depend on frame rate.
                int accelStep = Strings.scale(GameCanvas.toFixed(133), GameCanvas.frameDelta);
                int decelStep = Strings.scale(GameCanvas.toFixed(213), GameCanvas.frameDelta);
                int sx = 0; int sy = 0;
                if ((kPolled & 1) != 0) sx = -1; else if ((kPolled & 2) != 0) sx = 1;
                if ((kPolled & 4) != 0) sy = -1; else if ((kPolled & 8) != 0) sy = 1;
                // With no direction held, `accel` is reset to `decelStep` rather than reduced by
                // it. The next movement therefore starts from `decelStep` plus one `accelStep`.
                if (sx == 0 && sy == 0) GameCanvas.accel = decelStep; else GameCanvas.accel += accelStep;
                // `accel` is capped at ±`toFixed(150)`; the cap applies to both axes, so a
                // diagonal moves at that speed on each axis.
                if (GameCanvas.accel > GameCanvas.toFixed(150)) GameCanvas.accel = GameCanvas.toFixed(150);
                else if (GameCanvas.accel < -GameCanvas.toFixed(150)) GameCanvas.accel = -GameCanvas.toFixed(150);
                // A held direction sets that axis to ±`accel`; an axis with no held direction
                // stops immediately.
                if (sx > 0) GameCanvas.moveX = GameCanvas.accel; else if (sx < 0) GameCanvas.moveX = -GameCanvas.accel; else GameCanvas.moveX = 0;
                if (sy > 0) GameCanvas.moveY = GameCanvas.accel; else if (sy < 0) GameCanvas.moveY = -GameCanvas.accel; else GameCanvas.moveY = 0;
            }

            // While `idleTimer` is positive, free movement is handled here with extra boundary
            // checks. With `focusLock` 1 in this case, nothing moves the cursor.
            if (GameCanvas.idleTimer > 0) {
                if (GameCanvas.focusLock == 0) {
                    GameCanvas.scrollX2 += Strings.scale(GameCanvas.moveX, GameCanvas.frameDelta);
                    GameCanvas.scrollY2 += Strings.scale(GameCanvas.moveY, GameCanvas.frameDelta);
                    drawStatusBar();
                    // Leaving the inner rectangle (the selected item's area inset by 40 on each
                    // side) sets `fullRedraw`.
                    if (!Strings.pointInRect(GameCanvas.scrollX2, GameCanvas.scrollY2, GameCanvas.toFixed(GameCanvas.selectedMenuItem.origin.x + 40), GameCanvas.toFixed(GameCanvas.selectedMenuItem.origin.y + 40), GameCanvas.toFixed(GameCanvas.imageWidth - 80), GameCanvas.toFixed(GameCanvas.imageHeight - 80))) GameCanvas.fullRedraw = true;
                    if (!GameCanvas.fleeing) {
                        // Leaving the selected item's area entirely, unless already fleeing, sends
                        // key 7 through `applyKey` each frame.
                        if (GameCanvas.scrollX2 < GameCanvas.toFixed(GameCanvas.selectedMenuItem.origin.x) || GameCanvas.scrollX2 > GameCanvas.toFixed(GameCanvas.selectedMenuItem.origin.x + GameCanvas.imageWidth) || GameCanvas.scrollY2 < GameCanvas.toFixed(GameCanvas.selectedMenuItem.origin.y) || GameCanvas.scrollY2 > GameCanvas.toFixed(GameCanvas.selectedMenuItem.origin.y + GameCanvas.imageHeight)) applyKey(7, false, false, false);
                    }
                }
            } else updateMode(mouseMode);

            // This `findTarget` call refreshes `currentProfile` and `focusIndex` before the mode
            // checks; it clears them whenever the cursor is moving.
            if (GameCanvas.active && GameCanvas.focusLock != 2) {
                findTarget();
                // Losing the target falls back to mode 0, unless a flee or mouse latch is in
                // progress.
                if (GameCanvas.currentProfile == null && !GameCanvas.fleeing && !GameCanvas.mouseLatched) GameCanvas.mode = 0;
                switch (GameCanvas.mode) {
                    // Mode 0 goes to 1 when a target is under the cursor. Otherwise, with
                    // `idleTimer` non-zero and the action bit 512 set, it goes to 2: if the cursor
                    // is outside the selected area, `fleeing` is set first; inside, it goes to 2
                    // only with no profile.
                    case 0: if (findTarget()) { GameCanvas.mode = 1; if (GameScreen.findEntry(GameCanvas.currentProfile, GameCanvas.currentProfile.stats[15], 0) > -1); } else if (GameCanvas.idleTimer != 0 && (kRaw & 512) != 0) if (GameCanvas.scrollX2 >= GameCanvas.toFixed(GameCanvas.selectedMenuItem.origin.x) && GameCanvas.scrollX2 <= GameCanvas.toFixed(GameCanvas.selectedMenuItem.origin.x + GameCanvas.imageWidth) && GameCanvas.scrollY2 >= GameCanvas.toFixed(GameCanvas.selectedMenuItem.origin.y) && GameCanvas.scrollY2 <= GameCanvas.toFixed(GameCanvas.selectedMenuItem.origin.y + GameCanvas.imageHeight)) { if (GameCanvas.currentProfile == null) GameCanvas.mode = 2; } else { GameCanvas.fleeing = true; GameCanvas.mode = 2; } break;
                    // In mode 1 the action bit 512 starts mode 2 and clears `pendingIndex`. With
                    // the target lost, it goes to 2 when `idleTimer` is non-zero, otherwise back
                    // to 0.
                    case 1: if (GameCanvas.currentProfile != null) { if ((kRaw & 512) != 0) { if (GameFlow.isFirstIndex(GameCanvas.currentSlot)) { GameCanvas.mode = 2; GameCanvas.pendingIndex = -1; } else { GameCanvas.mode = 2; GameCanvas.pendingIndex = -1; if (GameCanvas.idleTimer == 0); } } } else if (GameCanvas.idleTimer != 0) GameCanvas.mode = 2; else GameCanvas.mode = 0; break;
                    // Mode 2 waits for an animation to finish: the focused menu item's animation
                    // in the first-index slot, otherwise `cameraSprite`. It then goes to mode 3
                    // only when `fleeing` is set or `findEntry` returns an index. That index is
                    // saved with the profile's x, width, `stats[19]` and `focusIndex` in
                    // `pendingArgs`.
                    case 2: if (GameFlow.isFirstIndex(GameCanvas.currentSlot)) { int tdx = MenuRenderer.indexOfEntry(GameCanvas.focusIndex); if (GameCanvas.menuItems[tdx].isFinished()) { if (GameCanvas.levelTiles[tdx][6] == 1) { int fdx2; if ((fdx2 = GameScreen.findEntry(GameCanvas.currentProfile, GameCanvas.currentProfile.stats[15], 1)) > -1) GameCanvas.mode = 3; else GameCanvas.mode = 0; } else GameCanvas.mode = 0; } } else if (GameCanvas.cameraSprite.isFinished()) { if (GameCanvas.fleeing) GameCanvas.mode = 3; else if (GameCanvas.currentProfile != null) { int fdx2; if ((fdx2 = GameScreen.findEntry(GameCanvas.currentProfile, GameCanvas.currentProfile.stats[15], 1)) > -1) { GameCanvas.pendingIndex = fdx2; GameCanvas.pendingArgs[0] = GameCanvas.currentProfile.posX; GameCanvas.pendingArgs[1] = GameCanvas.currentProfile.stats[0]; GameCanvas.pendingArgs[2] = GameCanvas.currentProfile.stats[19]; GameCanvas.pendingArgs[3] = GameCanvas.focusIndex; GameCanvas.mode = 3; } else GameCanvas.mode = 0; } else GameCanvas.mode = 0; if (GameCanvas.mouseLatched) GameCanvas.mouseLatched = false; } break;
                    // Mode 3 resolves the action. A flee sets `transitionPhase` to 3. Otherwise a
                    // found entry is pushed as a script frame and moves to mode 4, skipping the
                    // reset to 0 on the next line.
                    case 3: if (GameCanvas.currentProfile != null) GameCanvas.currentProfile.tick(); if (GameCanvas.fleeing) { GameCanvas.fleeing = false; GameCanvas.transitionPhase = 3; } else { GameCanvas.stateTimer = 0; GameCanvas.pendingIndex = GameScreen.findEntry(GameCanvas.currentProfile, GameCanvas.currentProfile.stats[15], 1); GameCanvas.pendingArgs[0] = GameCanvas.currentProfile.posX; GameCanvas.pendingArgs[1] = GameCanvas.currentProfile.stats[0]; GameCanvas.pendingArgs[2] = GameCanvas.currentProfile.stats[19]; GameCanvas.pendingArgs[3] = GameCanvas.focusIndex; if (GameCanvas.pendingIndex > -1) { ScriptRunner.pushFrame(GameCanvas.pendingIndex); GameCanvas.pendingIndex = -1; GameCanvas.mode = 4; break; } }
                          GameCanvas.mode = 0; break;
                    // Mode 4 waits until the script frame ends, then returns to mode 1 or 0
                    // depending on whether a target is still under the cursor.
                    case 4: if (!ScriptRunner.hasActiveFrame()) { if (findTarget()) GameCanvas.mode = 1; else GameCanvas.mode = 0; } break;
                }
                // A shown label with no profile while `idleTimer` is positive marks the canvas
                // busy.
                if (GameCanvas.idleTimer > 0 && GameCanvas.labelShown && GameCanvas.currentProfile == null) GameCanvas.busy = true;
            }

            // `keysPressed` is 0 whenever the frame began in mode 2, so this sound plays only on
            // the frame that entered mode 2. Sound 26 is for the first-index slot or a flee, 11
            // for an empty spot with `idleTimer` set, and 12 for a profile.
            if ((keysPressed & 512) != 0 && GameCanvas.mode == 2) {
                if (GameFlow.isFirstIndex(GameCanvas.currentSlot)) ResourceManager.playSound(26);
                else if (GameCanvas.fleeing) ResourceManager.playSound(26);
                else if (GameCanvas.currentProfile == null && GameCanvas.idleTimer != 0) ResourceManager.playSound(11);
                else ResourceManager.playSound(12);
            }

            if (GameCanvas.active) {
                if (GameCanvas.cameraSprite != null) GameCanvas.cameraSprite.advance(GameCanvas.frameDelta);
                // Each mode sends its own key to `handleKey`. In mode 1 this is the profile's
                // `stats[13]` with `flag1` false, so the second argument is -1; in mode 2 most
                // calls pass `flag1` true, giving +1.
                switch (GameCanvas.mode) {
                    case 0: applyKey(0, false, false, false); if (GameCanvas.idleTimer != 0 && (GameCanvas.scrollX2 < GameCanvas.toFixed(GameCanvas.selectedMenuItem.origin.x) || GameCanvas.scrollX2 > GameCanvas.toFixed(GameCanvas.selectedMenuItem.origin.x + GameCanvas.imageWidth) || GameCanvas.scrollY2 < GameCanvas.toFixed(GameCanvas.selectedMenuItem.origin.y) || GameCanvas.scrollY2 > GameCanvas.toFixed(GameCanvas.selectedMenuItem.origin.y + GameCanvas.imageHeight))) applyKey(7, false, false, false); break;
                    case 1: if (GameCanvas.currentProfile != null) applyKey(GameCanvas.currentProfile.stats[13], true, false, false); else { applyKey(0, false, false, false); GameCanvas.mode = 0; } break;
                    case 2: if (GameFlow.isFirstIndex(GameCanvas.currentSlot)) GameCanvas.handleKey(9, 2, false, true, true); else if (GameCanvas.fleeing) applyKey(7, false, true, true); else if (GameCanvas.currentProfile != null) applyKey(GameCanvas.currentProfile.stats[13], false, true, true); else if (GameCanvas.idleTimer != 0) applyKey(8, false, true, true); else applyKey(0, false, true, true); break;
                }
                // The corner frames run sequences 6–9 while a profile is hovered and are cleared
                // otherwise; all four advance by `frameDelta`.
                if (GameCanvas.frames != null) {
                    if (GameCanvas.currentProfile != null) setAnimation(0, false);
                    else setAnimation(-1, false);
                    for (int i = 0; i < GameCanvas.frames.length; i++) GameCanvas.frames[i].advance(GameCanvas.frameDelta);
                }
            }
        } else {
            // The mouse path skips key polling, motion and the mode machine entirely.
            updateMode(mouseMode);
        }
    }

    /**
     * Nothing is drawn without a `cameraSprite`, while inactive, during a script frame, with
     * `focusLock` 2 or with a pending action.
     */
    static void drawSprites() {
        if (GameCanvas.cameraSprite == null) return; if (!GameCanvas.active) return; if (ScriptRunner.hasActiveFrame()) return; if (GameCanvas.focusLock == 2) return; if (GameCanvas.pendingAction != -1) return;
        // The four corner frames are placed at the profile's corners: top-left, bottom-left,
        // top-right and bottom-right. Each goes through `gridToX`/`gridToY` and `fromFixed`, and
        // only frames with a sequence are drawn.
        if (GameCanvas.currentProfile != null && !GameFlow.isFirstIndex(GameCanvas.currentSlot)) {
            int x = GameCanvas.currentProfile.posX; int y = GameCanvas.currentProfile.posY; int w = GameCanvas.currentProfile.stats[0]; int h = GameCanvas.currentProfile.stats[1];
            if (GameCanvas.frames[0].getSequence() > -1) { GameCanvas.frames[0].setPosition(GameCanvas.fromFixed(Dialog.gridToX(x)), GameCanvas.fromFixed(Dialog.gridToY(y))); GameCanvas.frames[0].drawDefault(); }
            if (GameCanvas.frames[1].getSequence() > -1) { GameCanvas.frames[1].setPosition(GameCanvas.fromFixed(Dialog.gridToX(x)), GameCanvas.fromFixed(Dialog.gridToY(y + h))); GameCanvas.frames[1].drawDefault(); }
            if (GameCanvas.frames[2].getSequence() > -1) { GameCanvas.frames[2].setPosition(GameCanvas.fromFixed(Dialog.gridToX(x + w)), GameCanvas.fromFixed(Dialog.gridToY(y))); GameCanvas.frames[2].drawDefault(); }
            if (GameCanvas.frames[3].getSequence() > -1) { GameCanvas.frames[3].setPosition(GameCanvas.fromFixed(Dialog.gridToX(x + w)), GameCanvas.fromFixed(Dialog.gridToY(y + h))); GameCanvas.frames[3].drawDefault(); }
            // The 89×19 info box appears only in the state-two slot, in state 22, and when
            // `stats[14]` is set.
            if (GameFlow.isStateTwo(GameCanvas.currentSlot) && GameCanvas.currentProfile.stats[14] != -1 && GameFlow.getCurrentStateId() == 22) {
                int bx = GameCanvas.fromFixed(GameCanvas.currentProfile.posX - GameCanvas.scrollX - (GameCanvas.currentProfile.stats[0] >> 1)); int by = GameCanvas.fromFixed(GameCanvas.currentProfile.posY - GameCanvas.scrollY) - 19;
                // The box is kept on the 128-pixel width: a negative x becomes 0 and an
                // overflowing x becomes 37. The top is kept at or below 21.
                if (bx < 0) bx = 0; else if (bx + 89 > 128) bx = 37; if (by < 21) by = 21;
                String s = Strings.getString(GameCanvas.currentProfile.stats[2]);
                GameCanvas.sprites2[20].setAlign(0);
                String s2 = new StringBuffer().append(s).append("\n").append(Strings.getString(1193)).append(BarDrawer.formatBar(GameCanvas.currentProfile.stats[14], 1)).append("").toString();
                GameCanvas.canvasGraphics.setColor(-1341058799); BarDrawer.drawBar(GameCanvas.canvasGraphics, bx, by, 89, 19); GameCanvas.setDrawColor(16777215); GameCanvas.drawRectOnCanvas(bx, by, 89, 19);
                GameCanvas.sprites2[20].drawText(GameCanvas.canvasGraphics, s2, bx + 44 + 1, by + 9, 3);
            }
        }
        // The name label is drawn only outside menus, pending actions and the first-index and
        // state-two slots. `labelShown` is cleared only when the mode check fails.
        if (!GameCanvas.menuOpen && GameCanvas.pendingAction == -1 && !GameFlow.isFirstIndex(GameCanvas.currentSlot) && !GameFlow.isStateTwo(GameCanvas.currentSlot)) {
            if (!ScriptRunner.hasActiveFrame() && (GameCanvas.mode == 1 || GameCanvas.mode == 2 || GameCanvas.mode == 3 || GameCanvas.mode == 4)) {
                int x = 2; int y = 20;
                if (GameCanvas.currentProfile != null && GameCanvas.currentProfile.stats[2] != -1) {
                    int iB = GameCanvas.currentProfile.stats[2]; String s = Strings.getString(iB); GameCanvas.sprites2[20].setAlign(2); GameCanvas.sprites2[20].setText(s);
                    // Setting the text first makes `getTextLimit` report its width, capped at 64;
                    // the box is that width plus 26.
                    int w = Sprite.getTextLimit(); if (w > 64) w = 64; GameCanvas.currentProfile.updateLabel();
                    int bx = GameCanvas.currentProfile.labelX; int by = GameCanvas.currentProfile.labelY; int w2 = GameCanvas.fromFixed(GameCanvas.currentProfile.stats[0]); int h = GameCanvas.fromFixed(GameCanvas.currentProfile.stats[1]);
                    // As an example, on a 128-wide canvas with `labelX` 100, a 40-pixel entity and
                    // `w` 64, `bx` becomes 108. Since 108 + 95 > 128, it moves to 128 − 95 = 33.
                    // If the box would go above y 21, it is placed 10 pixels below the entity
                    // instead.
                    bx += w2/5; if (bx < 5) bx = 5; else if (bx + w + 26 + 5 > GameCanvas.getCanvasWidth()) bx = GameCanvas.getCanvasWidth()-(w+26+5);
                    by -= 15; if (by < 21) by = GameCanvas.currentProfile.labelY + h + 10;
                    GameCanvas.canvasGraphics.setColor(0); GameCanvas.canvasGraphics.fillRect(bx, by, w + 26, 15); GameCanvas.canvasGraphics.setColor(16777215); GameCanvas.canvasGraphics.drawRect(bx + 1, by + 1, (w + 26) - 3, 12);
                    GameLogic.drawText(20, Strings.getString(iB), bx + ((w + 26) >> 1), by + 7, w, 3); GameCanvas.labelShown = true;
                }
            } else GameCanvas.labelShown = false;
        }
        // In the first-index slot the cursor snaps to the focused tile's grid cell. With no valid
        // focus, the first item is selected and its tile is used.
        if (GameFlow.isFirstIndex(GameCanvas.currentSlot)) {
            int tdx = MenuRenderer.indexOfEntry(GameCanvas.focusIndex); if (tdx == -1) { selectItem(ResourceManager.findNearest(-1, 1)); tdx = MenuRenderer.indexOfEntry(GameCanvas.focusIndex); }
            int x = GameCanvas.fromFixed(Dialog.gridToX(GameCanvas.toFixed(GameCanvas.levelTiles[tdx][4]))); int y = GameCanvas.fromFixed(Dialog.gridToY(GameCanvas.toFixed(GameCanvas.levelTiles[tdx][5])));
            GameCanvas.cameraSprite.setPosition(x, y);
        } else {
            // Elsewhere the cursor is drawn at the fixed-point position held in
            // `scrollX2`/`scrollY2`.
            int x = GameCanvas.fromFixed(GameCanvas.scrollX2); int y = GameCanvas.fromFixed(GameCanvas.scrollY2);
            GameCanvas.cameraSprite.setPosition(x, y);
        }
        // In the first-index slot the cursor is positioned but drawn only in state 21.
        if (!GameFlow.isFirstIndex(GameCanvas.currentSlot) || GameFlow.getCurrentStateId() == 21) GameCanvas.cameraSprite.drawDefault();
    }

    /**
     * `initCursor` resets all cursor state for the current slot and must run before the per-frame
     * methods, since it allocates `frames`, `cameraSprite` and `pendingArgs`.
     */
    static void initCursor() {
        GameCanvas.scrollX2 = GameCanvas.toFixed(GameCanvas.getCanvasWidth() >> 1); GameCanvas.scrollY2 = GameCanvas.toFixed(GameCanvas.getCanvasHeight() >> 1);
        GameCanvas.moveX = 0; GameCanvas.moveY = 0; GameCanvas.accel = 0;
        // A `currentSlot` of -1 falls back to `defaultSlot`. The first-index slot uses item
        // stepping (`focusLock` 1); every other slot uses free movement.
        int slot = GameCanvas.currentSlot > -1 ? GameCanvas.currentSlot : GameCanvas.defaultSlot;
        GameCanvas.focusLock = GameFlow.isFirstIndex(slot) ? 1 : 0;
        GameCanvas.mode = 0; GameCanvas.currentProfile = null; GameCanvas.focusIndex = -1; GameCanvas.prevIndex = -1; GameCanvas.nextIndex = -1; GameCanvas.mouseLatched = false;
        // The first-index slot uses `sprites2[9]` for the cursor animation. The state-two and
        // default slots use `sprites2[0]` and also send key 0 with `flag` true.
        if (GameFlow.isFirstIndex(slot)) { GameCanvas.activeCursor = GameCanvas.firstIndexCursor; GameCanvas.cameraSprite = new Animation(GameCanvas.sprites2[9], GameCanvas.fromFixed(GameCanvas.scrollX2), GameCanvas.fromFixed(GameCanvas.scrollY2)); }
        else if (GameFlow.isStateTwo(slot)) { GameCanvas.activeCursor = GameCanvas.stateTwoCursor; GameCanvas.cameraSprite = new Animation(GameCanvas.sprites2[0], GameCanvas.fromFixed(GameCanvas.scrollX2), GameCanvas.fromFixed(GameCanvas.scrollY2)); applyKey(0, true, false, false); }
        else { GameCanvas.activeCursor = GameCanvas.defaultCursor; GameCanvas.cameraSprite = new Animation(GameCanvas.sprites2[0], GameCanvas.fromFixed(GameCanvas.scrollX2), GameCanvas.fromFixed(GameCanvas.scrollY2)); applyKey(0, true, false, false); }
        GameCanvas.frames = new Animation[4];
        for (int i = 0; i < GameCanvas.frames.length; i++) GameCanvas.frames[i] = new Animation(GameCanvas.sprites2[0], 0, 0);
        // Item stepping starts focused on the first item, with its neighbours cached.
        if (GameCanvas.focusLock == 1) { int first = ResourceManager.findNearest(-1, 1); selectItem(first); GameCanvas.prevIndex = ResourceManager.findNearest(first, -1); GameCanvas.nextIndex = ResourceManager.findNearest(first, 1); }
        GameCanvas.cursorDirty = false; GameCanvas.fleeing = false; GameCanvas.active = true; GameCanvas.pendingIndex = -1;
        // All four pending arguments start at -1 until mode 2 or 3 fills them.
        GameCanvas.pendingArgs = new int[4]; GameCanvas.pendingArgs[0] = -1; GameCanvas.pendingArgs[1] = -1; GameCanvas.pendingArgs[2] = -1; GameCanvas.pendingArgs[3] = -1;
        GameCanvas.stateTimer = 0;
    }

    /**
     * The four ids are always stored and the four flags cleared. `flag` resets the limits to -80
     * and 208, and `flag1` rebuilds markers for ids that are not -1.
     */
    static void setBounds(int a, int b, int c, int d, boolean flag, boolean flag1) {
        GameCanvas.menuIds[0] = a; GameCanvas.menuIds[1] = b; GameCanvas.menuIds[2] = c; GameCanvas.menuIds[3] = d;
        if (flag) { GameCanvas.limits[0] = -80; GameCanvas.limits[1] = -80; GameCanvas.limits[2] = 208; GameCanvas.limits[3] = 208; }
        if (flag1) { setSprite(0, a); setSprite(1, b); setSprite(2, c); setSprite(3, d); }
        GameCanvas.flags[0] = false; GameCanvas.flags[1] = false; GameCanvas.flags[2] = false; GameCanvas.flags[3] = false;
    }

    /**
     * Puts the cursor at the canvas centre in fixed-point, leaving velocity unchanged.
     */
    static void centerView() { GameCanvas.scrollX2 = GameCanvas.toFixed(GameCanvas.getCanvasWidth() >> 1); GameCanvas.scrollY2 = GameCanvas.toFixed(GameCanvas.getCanvasHeight() >> 1); }

    /**
     * Allocates the four-slot marker arrays and resets menu input state; `setBounds` needs these
     * arrays to exist.
     */
    static void initArrays() { GameCanvas.menuIds = new int[4]; GameCanvas.limits = new int[4]; GameCanvas.menuStates = new int[4]; GameCanvas.markers = new Animation[4]; GameCanvas.flags = new boolean[4]; GameCanvas.assetsLoaded = true; GameCanvas.menuCursor = 0; GameCanvas.menuLocked = false; GameCanvas.lastKey = -1; GameCanvas.fullRedraw = true; }

    /**
     * A target is found only while the cursor is still; any motion clears `currentProfile` and
     * returns false.
     */
    private static boolean findTarget() {
        if (GameCanvas.moveX != 0 || GameCanvas.moveY != 0) { GameCanvas.currentProfile = null; return false; }
        int x = GameCanvas.scrollX2; int y = GameCanvas.scrollY2; int i = x;
        for (int j = 0; j < GameCanvas.listLength; j++) {
            // The first sprite with `stats[3]` non-zero, a rectangle containing the cursor, and
            // `stats[12]` equal to `idleTimer` wins; later overlapping sprites are ignored.
            if (GameCanvas.sprites[j].stats[3] != 0 && GameCanvas.inRect(i, y, j >= 0 && j < GameCanvas.listLength ? GameCanvas.packLevel(GameCanvas.sprites[j]) : null) && GameCanvas.sprites[j].stats[12] == GameCanvas.idleTimer) { GameCanvas.focusIndex = j; GameCanvas.currentProfile = ResourceManager.getEntity(GameCanvas.focusIndex);
                return GameCanvas.focusIndex > -1 && GameCanvas.currentProfile != null ? true : false; }
        }
        // With no hit, `focusIndex` becomes -1 and the result is false, whatever `getEntity(-1)`
        // returns.
        GameCanvas.focusIndex = -1; GameCanvas.currentProfile = ResourceManager.getEntity(GameCanvas.focusIndex);
        return GameCanvas.focusIndex > -1 && GameCanvas.currentProfile != null ? true : false;
    }

    /**
     * Only `i` 0 maps to a sequence (6). Sequences 6–9 are started only when frame 0 is not
     * already on 6, so a running animation is not restarted each frame, and the method returns
     * true only when it restarts them. Any other `i` clears all four frames.
     */
    private static boolean setAnimation(int i, boolean flag) { int j = -1; boolean flag1 = false;
        switch (i) { case 0: j = 6; break; } if (j > -1) { if (GameCanvas.frames[0].getSequence() != 6) { GameCanvas.frames[0].setSequence(-1, 1); GameCanvas.frames[1].setSequence(-1, 1); GameCanvas.frames[2].setSequence(-1, 1); GameCanvas.frames[3].setSequence(-1, 1); GameCanvas.frames[0].setSequence(6, -1); GameCanvas.frames[1].setSequence(7, -1); GameCanvas.frames[2].setSequence(8, -1); GameCanvas.frames[3].setSequence(9, -1); flag1 = true; } } else { GameCanvas.frames[0].setSequence(-1, 1); GameCanvas.frames[1].setSequence(-1, 1); GameCanvas.frames[2].setSequence(-1, 1); GameCanvas.frames[3].setSequence(-1, 1); } return flag1; }

    /**
     * The left edge is the back sprite's `posX`, matching `getRightEdge` without the width.
     */
    static int getLeftEdge() { return GameCanvas.backSprites[GameCanvas.profileIndex].posX; }

    /**
     * Marker sprites are offset by 3 in `sprites2`. An id of -1 leaves the existing marker in
     * place.
     */
    private static void setSprite(int i, int j) { if (j != -1) { GameCanvas.markers[i] = new Animation(GameCanvas.sprites2[j + 3], 0, 0); GameCanvas.markers[i].setSequence(0, -1); } }

    /**
     * An out-of-range index, such as -1 from `findNearest`, changes nothing. Otherwise the cursor
     * centres on the sprite: `posX` plus half the width in `stats[0]`, minus the scroll offset,
     * all in fixed-point.
     */
    static void selectItem(int i) { if (i >= 0 && i < GameCanvas.listLength) { GameCanvas.currentProfile = GameCanvas.sprites[i]; GameCanvas.focusIndex = i; GameCanvas.scrollX2 = GameCanvas.sprites[i].posX + (GameCanvas.sprites[i].stats[0] >> 1) - GameCanvas.scrollX; GameCanvas.scrollY2 = GameCanvas.sprites[i].posY + (GameCanvas.sprites[i].stats[1] >> 1) - GameCanvas.scrollY;
        if (GameCanvas.focusLock == 1) { GameCanvas.prevIndex = ResourceManager.findNearest(GameCanvas.focusIndex, -1); GameCanvas.nextIndex = ResourceManager.findNearest(GameCanvas.focusIndex, 1); } } }
}
