/*
 * Drives a MIDP canvas game entirely through static state: tickState advances a four-phase state
 * machine each tick, and paintState draws the matching frame into the shared graphics field. Each
 * Sprite keeps its animation in an int state array. The link, unlink and move helpers write start
 * values, end values and tick counts there, and updateSprite and snapToTarget turn them into the
 * current position, target and offset that drawSprite reads. Coordinates get half of TILE added
 * and are shifted right by 8 before they are used as pixel positions. initTables must run before
 * the slot and message helpers, because it allocates the arrays they index.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {
    private static int frameCounter;
    private static int actionCooldown;
    private static boolean paused;
    private static boolean drawingOverlay;
    private static int[][] gridData;
    static int selectedIndex;
    static int[] sharedValues;
    private static boolean needsRedraw3;
    private static boolean confirmed2;
    private static boolean dirty2;
    private static int[] heldKeys;
    private static short[] angleTable;
    private static String pendingText;
    private static int[] slotValues;
    private static int[] slotFlags;
    private static int regionX;
    private static int regionY;
    private static int regionWidth;
    private static int regionHeight;
    private static short activeFrame;
    private static int[][] layerData;
    private static Sprite[] units;
    /**
     * Number of used entries in units; shiftSpritesById walks only this many. The same pairing
     * holds for coinCount with enemies, hitCount2 with itemSprites, coinCount2 with buildings and
     * barCount with bullets.
     */
    private static int actorCount;
    private static Sprite[] allSprites;
    /**
     * Number of live entries at the front of allSprites; findSpriteIndex searches no further than
     * this.
     */
    private static int popupCount;
    private static Sprite[] effectSprites;
    private static Sprite[] enemies;
    private static int coinCount;
    private static Sprite[] itemSprites;
    private static int hitCount2;
    private static Sprite[] buildings;
    private static int coinCount2;
    private static Sprite[] bullets;
    private static int barCount;
    static int cameraX5;
    static int scrollY;
    private static int cameraX4;
    private static int cameraY3;
    private static int actionState;
    private static int targetValue;
    private static int shownValue;
    /**
     * Offset added to the cursor frame in drawCursor after rounding; tickState compares it with
     * zero before and after updateAnchor to detect movement.
     */
    static int anchorX3;
    static int anchorY3;
    private static String[] textLines;
    /**
     * True only while the renderAll call inside drawSprite runs.
     */
    static boolean forceDraw;
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Top-left corner of the rectangle that drawCursor frames and that paintState fills or leaves
     * free of scanlines; mapWidth and mapHeight give its size.
     */
    private static int cursorX6;
    private static int cursorY5;
    /**
     * Phase for tickState and paintState: 0 and 1 are timed phases, 2 runs the script and sprite
     * updates, and 3 is entered only from 2.
     */
    static int gameState2;
    /**
     * Computed in phase 1 as 200 minus a value scaled by scrollSpeed, and painted as the top byte
     * of the overlay colour.
     */
    private static int fadeAlpha2;
    /**
     * Accumulated frameDelta for phase 0, capped at 1000 and reset to 0 in state 3.
     */
    private static int scrollTarget;
    /**
     * Accumulated frameDelta for phase 1, capped at 1000.
     */
    private static int scrollSpeed;
    private static boolean scrollEnabled;
    /**
     * Consecutive paint frames in state 2 with the rounded camera point inside the cursor
     * rectangle.
     */
    private static int hitCounter;
    private static boolean initialized;
    /**
     * Per-slot state, starting at -1 after initTables; it is parallel with enemyTimer,
     * enemyDuration and enemyProgress at the same index.
     */
    private static int[] enemyState;
    private static int[] enemyTimer;
    private static int[] enemyDuration;
    private static int[] enemyProgress;
    private static Animator[] buttons;
    private static boolean actorAActive;
    private static boolean actorBActive;
    private static boolean actorCActive;
    private static boolean menuOpen;
    private static boolean alarm;
    private static int menuFocus;
    /**
     * Eight message slots searched by indexOfName, with messageTimers as a parallel array of the
     * same length.
     */
    private static String[] messageLines;
    private static int[] messageTimers;
    private static boolean[] keysDown;
    private static Entry[] entries;
    private static String statusText;
    private static String titleText;
    private static short[] valueTable;
    public static Renderer[] sprites;
    public static boolean needsRedraw;
    public static Graphics graphics = null;
    static boolean fullRepaint;
    /**
     * Defaults to 640 by 360; the scanline pass in paintState draws across this width.
     */
    static int screenWidth = 640;
    static int screenHeight = 360;
    /**
     * Added to the phase counters each tick in states 0 and 1.
     */
    static int frameDelta;
    static final int TILE;
    private static String labelText;

    // --- sprite engine helpers ----------------------------------------------

    private static int findSpriteIndex(int m) {
        // Linear scan matching the Sprite id field. The first match wins, and -1 is returned when
        // no live sprite has that id. Callers get an array index, which is also what state[20]
        // stores.
        for (int i = 0; i < popupCount; i++)
            if (allSprites[i].id == m) return i;
        return -1;
    }

    // state[2..3]: current offset
    private static void setOffset(Sprite sprite, int x, int y) {
        sprite.state[2] = x;
        sprite.state[3] = y;
    }

    // state[16..17]: target point at the start of a move
    private static void setTargetStart(Sprite sprite, int x, int y) {
        sprite.state[16] = x;
        sprite.state[17] = y;
    }

    // state[18..19]: target point at the end of a move
    private static void setTargetEnd(Sprite sprite, int x, int y) {
        sprite.state[18] = x;
        sprite.state[19] = y;
    }

    // state[12..13]: offset at the start of a move
    private static void setOffsetStart(Sprite sprite, int x, int y) {
        sprite.state[12] = x;
        sprite.state[13] = y;
    }

    // state[14..15]: offset at the end of a move
    private static void setOffsetEnd(Sprite sprite, int x, int y) {
        sprite.state[14] = x;
        sprite.state[15] = y;
    }

    // state[21]: remaining ticks, state[22]: total ticks
    private static void setDuration(Sprite sprite, int duration) {
        // Both counters start equal, so the elapsed part in updateSprite (total minus remaining)
        // begins at zero.
        int[] state = sprite.state;
        sprite.state[22] = duration;
        state[21] = duration;
    }

    private static void moveSpriteTo(int spriteId, int x, int y, int duration) {
        int id = findSpriteIndex(spriteId);
        Sprite so = allSprites[id];

        // A zero duration places the offset at once and skips setLimits and setVelocity entirely.
        if (duration == 0) {
            setOffset(so, x, y);
            return;
        }

        so.setLimits(x, y);

        // Duration -1 uses a fixed velocity of 50 on both axes instead of one derived from the
        // distance.
        if (duration == -1) {
            int r = 50;
            int i = 50;
            so.setVelocity(i, r);
            return;
        }

        // Per-axis velocity from the current offset in state[2] and state[3] towards the requested
        // point, passed through interpolate together with the duration.
        int r = interpolate(so.state[2], x, duration);
        int i = interpolate(so.state[3], y, duration);

        so.setVelocity(r, i);
    }

    private static void linkSprites(int spriteId, int startX, int startY, int targetId, int endX, int endY, int duration) {
        // so and to are indices into allSprites. The value stored in state[20] is to, so
        // updateSprite reads the linked sprite straight from that array position, and that
        // position must keep holding the same sprite while the link lasts.
        int so = findSpriteIndex(spriteId);
        int to = findSpriteIndex(targetId);
        Sprite ai = allSprites[so];
        Sprite bn = allSprites[to];

        // Immediate link: only the offset and the target point change, with the target copied from
        // the other sprite's state[6..7]. state[20] and the timers are left as they were, and
        // startX and startY are not used.
        if (duration == 0) {
            setOffset(ai, endX, endY);
            int targetX = bn.state[6];
            int targetY = bn.state[7];
            ai.state[6] = targetX;
            ai.state[7] = targetY;
            return;
        }

        // Timed link: the target point runs from this sprite's current state[6..7] to the other
        // sprite's, and the offset runs from startX,startY to endX,endY, over duration ticks.
        ai.state[20] = to;
        setTargetStart(ai, ai.state[6], ai.state[7]);
        setTargetEnd(ai, bn.state[6], bn.state[7]);
        setOffsetStart(ai, startX, startY);
        setOffsetEnd(ai, endX, endY);
        setDuration(ai, duration);
        // Bit 0x01 of flags is cleared whenever a timed move is set up; unlinkSprite does the
        // same.
        allSprites[so].flags &= ~0x01;
    }

    private static void unlinkSprite(int spriteId, int endX, int endY, int targetX, int targetY, int duration) {
        int so = findSpriteIndex(spriteId);
        Sprite ai = allSprites[so];

        // A value of -1 sends updateSprite and snapToTarget down their unlinked branch, where the
        // position is derived from state[8..9] rather than from another sprite.
        ai.state[20] = -1;
        setTargetStart(ai, ai.state[6], ai.state[7]);
        setTargetEnd(ai, targetX, targetY);
        // The offset starts from its current value, so the move begins without a jump.
        setOffsetStart(ai, ai.state[2], ai.state[3]);
        setOffsetEnd(ai, endX, endY);
        // The current position is captured in state[8..9] as the fixed start. The end position is
        // that start shifted by the change in offset; for example, start 100 with offsets 20 to 50
        // ends at 130.
        int posX = ai.state[4];
        int posY = ai.state[5];
        ai.state[8] = posX;
        ai.state[9] = posY;
        setDuration(ai, duration);
        allSprites[so].flags &= ~0x01;
    }

    // interpolates position, target and offset by the elapsed part of the move
    static void updateSprite(Sprite sprite) {
        // Linked branch: the position goes from this sprite's worldX/worldY to the linked sprite's
        // worldX/worldY, both read fresh on each call, so a moving target is followed.
        if (sprite.state[20] > -1) {
            int remaining = sprite.state[21];
            int duration = sprite.state[22];
            Sprite target = allSprites[sprite.state[20]];
            int startX = sprite.worldX;
            int startY = sprite.worldY;
            int fromTargetX = sprite.state[16];
            int fromTargetY = sprite.state[17];
            int fromOffsetX = sprite.state[12];
            int fromOffsetY = sprite.state[13];
            int endX = target.worldX;
            int endY = target.worldY;
            int toTargetX = sprite.state[18];
            int toTargetY = sprite.state[19];
            int toOffsetX = sprite.state[14];
            int toOffsetY = sprite.state[15];
            // Shifts bind looser than subtraction, so this compares (duration - remaining) << 8
            // with duration << 8. With duration 10 and 4 ticks remaining, the arguments are 1536
            // and 2560; a duration of 0 passes 0 as the second argument.
            int progress = fixedDivide(duration - remaining << 8, duration << 8);
            // Each value is start plus (end minus start) scaled by progress; state[16] here holds
            // the same value as fromTargetX.
            sprite.state[4] = startX + fixedMultiply(endX - startX, progress);
            sprite.state[5] = startY + fixedMultiply(endY - startY, progress);
            sprite.state[6] = sprite.state[16] + fixedMultiply(toTargetX - fromTargetX, progress);
            sprite.state[7] = sprite.state[17] + fixedMultiply(toTargetY - fromTargetY, progress);
            sprite.state[2] = fromOffsetX + fixedMultiply(toOffsetX - fromOffsetX, progress);
            sprite.state[3] = fromOffsetY + fixedMultiply(toOffsetY - fromOffsetY, progress);
            return;
        }
        // Unlinked branch. Position and offset move by the same scaled amount, (toOffset -
        // fromOffset) times progress, so the origin drawSprite computes (position minus offset)
        // stays at state[8] - state[12] for the whole move.
        int remaining = sprite.state[21];
        int duration = sprite.state[22];
        int startX = sprite.state[8];
        int startY = sprite.state[9];
        int fromTargetX = sprite.state[16];
        int fromTargetY = sprite.state[17];
        int fromOffsetX = sprite.state[12];
        int fromOffsetY = sprite.state[13];
        int endX = sprite.state[8] + (sprite.state[14] - sprite.state[12]);
        int endY = sprite.state[9] + (sprite.state[15] - sprite.state[13]);
        int toTargetX = sprite.state[18];
        int toTargetY = sprite.state[19];
        int toOffsetX = sprite.state[14];
        int toOffsetY = sprite.state[15];
        int progress = fixedDivide(duration - remaining << 8, duration << 8);
        sprite.state[4] = startX + fixedMultiply(endX - startX, progress);
        sprite.state[5] = startY + fixedMultiply(endY - startY, progress);
        sprite.state[6] = sprite.state[16] + fixedMultiply(toTargetX - fromTargetX, progress);
        sprite.state[7] = sprite.state[17] + fixedMultiply(toTargetY - fromTargetY, progress);
        sprite.state[2] = fromOffsetX + fixedMultiply(toOffsetX - fromOffsetX, progress);
        sprite.state[3] = fromOffsetY + fixedMultiply(toOffsetY - fromOffsetY, progress);
    }

    static void snapToTarget(Sprite sprite) {
        // Writes the values updateSprite would reach at full progress without going through
        // fixedMultiply, so the last frame lands directly on the end points.
        if (sprite.state[20] > -1) {
            int index = sprite.state[20];
            Sprite q = allSprites[index];
            int posX = q.worldX;
            int posY = q.worldY;
            int t = sprite.state[18];
            int u = sprite.state[19];
            int x = sprite.state[14];
            int y = sprite.state[15];
            sprite.state[4] = posX;
            sprite.state[5] = posY;
            sprite.state[6] = t;
            sprite.state[7] = u;
            sprite.state[2] = x;
            sprite.state[3] = y;
            return;
        }
        // Same end position as the unlinked branch of updateSprite: the captured start moved by
        // the change in offset.
        int posX = sprite.state[8] + (sprite.state[14] - sprite.state[12]);
        int posY = sprite.state[9] + (sprite.state[15] - sprite.state[13]);
        int t = sprite.state[18];
        int u = sprite.state[19];
        int x = sprite.state[14];
        int y = sprite.state[15];
        sprite.state[4] = posX;
        sprite.state[5] = posY;
        sprite.state[6] = t;
        sprite.state[7] = u;
        sprite.state[2] = x;
        sprite.state[3] = y;
    }

    static void drawSprite(Sprite sprite) {
        int offsetX = sprite.state[2];
        int offsetY = sprite.state[3];
        int targetX = sprite.state[6];
        int targetY = sprite.state[7];
        // The origin is the position minus the offset, and the camera is moved there for the draw.
        // The previous cameraX5 and scrollY are saved first so they can be passed back to
        // setPosition at the end.
        int originX = sprite.state[4] - offsetX;
        int originY = sprite.state[5] - offsetY;
        int savedX = cameraX5;
        int savedY = scrollY;
        setPosition(originX, originY, false);
        saveClip();
        graphics.setColor(0xff0000);

        // Red frame one pixel outside the rounded offset-to-target box. Each value gets half of
        // TILE added before the right shift by 8, because the shift binds looser than the
        // addition.
        int left = (offsetX + (TILE >> 1) >> 8) - 1;
        int top = (offsetY + (TILE >> 1) >> 8) - 1;
        int right = (targetX + (TILE >> 1) >> 8) + 1;
        int bottom = (targetY + (TILE >> 1) >> 8) + 1;
        drawRect(graphics, left, top, right, bottom);
        // The clip region is built from the same rounded values, without the one-pixel widening.
        left = offsetX + (TILE >> 1) >> 8;
        top = offsetY + (TILE >> 1) >> 8;
        right = targetX + (TILE >> 1) >> 8;
        bottom = targetY + (TILE >> 1) >> 8;
        setClipRegion(graphics, left, top, right, bottom, true, screenHeight);
        // forceDraw is raised only around this renderAll call. restoreClip and then setPosition
        // undo the clip and camera changes in the reverse order of setting them.
        forceDraw = true;
        Sprite.renderAll();
        forceDraw = false;
        restoreClip();
        setPosition(savedX, savedY, false);
    }

    // --- state tick / paint --------------------------------------------------

    private static void tickState() {
        // gameState2 runs 0, then 1, then 2, and 2 may move on to 3. States 0 and 1 each
        // accumulate frameDelta up to a cap of 1000.
        switch (gameState2) {
            case 0: {
                // For example, with frameDelta 40, phase 0 ends after 25 ticks. Clamping to 1000
                // keeps a large step from overshooting.
                scrollTarget += frameDelta;
                if (scrollTarget >= 1000) {
                    scrollTarget = 1000;
                    gameState2 = 1;
                    needsRedraw3 = true;
                }
                break;
            }
            case 1: {
                scrollSpeed += frameDelta;
                if (scrollSpeed >= 1000) {
                    scrollSpeed = 1000;
                    setScale(1024);
                    gameState2 = 2;
                    centerCamera();
                    needsRedraw3 = true;
                    needsRedraw = true;
                }
                // Recomputed after the clamp, so the last tick of phase 1 uses the capped
                // scrollSpeed.
                fadeAlpha2 = 200 - fixedScale(200, scrollSpeed);
                Sprite.updateSprites();
                Sprite.resort(1);
                break;
            }
            case 2: {
                runScript();
                // Records whether the anchor was nonzero before updateAnchor, to catch the tick on
                // which it returns to zero.
                boolean wasMoving = !(anchorX3 == 0 && anchorY3 == 0);
                updateAnchor();
                // True while the anchor is off zero, and also on the single tick it comes back to
                // zero, so the settled frame is still repainted.
                boolean moved = wasMoving && anchorX3 == 0 && anchorY3 == 0 || anchorX3 != 0 || anchorY3 != 0;
                boolean valueChanged = targetValue != shownValue;
                cursorIndex2Update(false);
                updateGame(false);
                if (!scrollEnabled) {
                    Sprite.updateSprites();
                    Sprite.resort(1);
                }
                // The move to state 3 and the playMusic call need all three conditions on the same
                // tick: findNegativeKeySlot returns 19, no slot is active, and actionState is at
                // most 1.
                if (findNegativeKeySlot() == 19 && !hasActiveSlot() && actionState <= 1) {
                    gameState2 = 3;
                    playMusic(28);
                }
                if (moved || valueChanged) {
                    needsRedraw = true;
                }
                // Touch point 8 is set to -1 while a slot is active and to 2 otherwise; a true
                // result from the second call forces a repaint.
                if (hasActiveSlot()) {
                    setTouchPoint(8, -1, false);
                    break;
                }
                if (setTouchPoint(8, 2, false)) {
                    needsRedraw = true;
                }
                break;
            }
            case 3: {
                centerCamera();
                scrollTarget = 0;
                resetTarget();
                setScale(1024);
                break;
            }
            default:
                break;
        }
        // These steps run after every state. An active slot clears touch point 8 in any state, but
        // point 8 is set to 2 only in state 2.
        if (scrollEnabled)
            setScale(1024);
        if (hasActiveSlot()) {
            setTouchPoint(8, -1, false);
        }
        else {
            if (gameState2 == 2)
                setTouchPoint(8, 2, false);
        }
        // alarm is a one-shot request: it is cleared here and turned into a repaint.
        if (alarm) {
            alarm = false;
            needsRedraw = true;
        }
    }

    private static void paintState() {
        switch (gameState2) {
            // States 0 and 3 draw nothing here and only raise needsRedraw3.
            case 0:
            case 3:
                needsRedraw3 = true;
                break;
            case 1: {
                drawCursor();
                Sprite.renderAll();
                // The shift binds tighter than the OR, so fadeAlpha2 lands in the top byte above
                // white.
                int pa = fadeAlpha2 << 24 | 0xffffff;
                graphics.setColor(pa);
                fillRect2(graphics, cursorX6, cursorY5, mapWidth, mapHeight);
                needsRedraw3 = true;
                break;
            }
            case 2: {
                // The counter grows on each consecutive frame with the rounded cameraX4,cameraY3
                // point inside the cursor rectangle, and drops to 0 on any frame outside it.
                if (pointInRect(cameraX4 + (TILE >> 1) >> 8, cameraY3 + (TILE >> 1) >> 8, cursorX6, cursorY5, mapWidth, mapHeight)) {
                    hitCounter++;
                }
                else {
                    hitCounter = 0;
                }
                if (!needsRedraw && !fullRepaint) {
                    // When no full repaint is pending, drawing is clipped to the cursor rectangle
                    // only when hitCounter is exactly 2. Any other count clips to the whole screen
                    // and forces needsRedraw, so the scanline pass below runs too. From the third
                    // frame inside, the count exceeds 2 and full-screen clipping resumes.
                    if (hitCounter == 2) {
                        setClipRegion(graphics, cursorX6, cursorY5, mapWidth, mapHeight, true, screenHeight);
                    }
                    else {
                        setClipRegion(graphics, 0, 0, screenWidth, screenHeight, true, screenHeight);
                        needsRedraw = true;
                    }
                }
                Sprite.renderAll();
                if (needsRedraw || fullRepaint) {
                    Graphics g = graphics;
                    int width = screenWidth;
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    // Intersects the current clip with the screen. For example, a clip at x -10
                    // with width 100 gives left 0 and a visible width of min(640, 90) - 0 = 90.
                    int left = clipX < 0 ? 0 : clipX;
                    int top = clipY < 0 ? 0 : clipY;
                    int visibleWidth = (width + 0 < clipX + clipWidth ? width + 0 : clipX + clipWidth) - left;
                    int visibleHeight = (360 < clipY + clipHeight ? 360 : clipY + clipHeight) - top;
                    if (width != 0) {
                        // The clip is narrowed only for the scanline pass; the saved clip is put
                        // back afterwards so later drawing is unaffected.
                        g.setColor(0);
                        g.setGrayScale(0);
                        g.setClip(left, top, visibleWidth, visibleHeight);
                        // scanlines over the screen, leaving the cursor frame clear
                        if (gameState2 == 2) {
                            for (int y = 0; y < 360; y += 3) {
                                // Rows from 3 above to 3 below the cursor rectangle are split into
                                // two segments that skip the rectangle plus a 3-pixel margin on
                                // each side; all other rows span the full width.
                                if (y + 0 >= cursorY5 - 3 && y + 0 <= cursorY5 + mapHeight + 3) {
                                    g.drawLine(0, y + 0, 0 + cursorX6 - 3, y + 0);
                                    g.drawLine(cursorX6 + mapWidth + 3, y + 0, width, y + 0);
                                }
                                else {
                                    g.drawLine(0, y + 0, width + 0, y + 0);
                                }
                            }
                        }
                        else {
                            for (int y = 0; y < 360; y += 3) {
                                g.drawLine(0, y + 0, width + 0, y + 0);
                            }
                        }
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                    needsRedraw3 = true;
                }
                drawCursor();
                break;
            }
            default:
                break;
        }
        // Set after every paint. scrollEnabled is cleared here, so its effect in tickState lasts
        // only until the next paint.
        dirty2 = true;
        if (needsRedraw || fullRepaint)
            needsRedraw3 = true;
        if (gameState2 == 2)
            confirmed2 = true;
        scrollEnabled = false;
    }

    private static void drawCursor() {
        // Three white rectangles, each one pixel further out than the last, then a black one at 3
        // pixels out. All are shifted by the rounded anchorX3/anchorY3.
        int color = 0xffffff;
        graphics.setColor(color);
        for (int i = 0; i < 3; i++) {
            int x = cursorX6 + (anchorX3 + (TILE >> 1) >> 8) - i;
            int y = cursorY5 + (anchorY3 + (TILE >> 1) >> 8) - i;
            // Width and height grow by 2i because x and y move out by i. For example, with a zero
            // anchor, i = 2 draws at cursorX6 - 2 with width mapWidth + 4.
            int w = mapWidth + i * 2;
            int h = mapHeight + i * 2;
            drawRect(graphics, x, y, w, h);
        }
        color = 0;
        graphics.setColor(color);

        int x = cursorX6 - 3 + (anchorX3 + (TILE >> 1) >> 8);
        int y = cursorY5 - 3 + (anchorY3 + (TILE >> 1) >> 8);
        int w = mapWidth + 6;
        int h = mapHeight + 6;
        drawRect(graphics, x, y, w, h);
    }

    // --- small helpers -------------------------------------------------------

    private static void shiftSpritesById(int id, int x, int y) {
        // Adds the same delta to worldX/worldY of every sprite whose owner field equals id. The
        // owner field is state[12] for units, state[2] for the other four arrays, and state[3] for
        // type-1 sprites in the layer-1 list.
        int dx = x;
        int dy = y;
        int owner = id;
        for (int i = 0; i < actorCount; i++) {
            if (units[i].state[12] == owner) {
                units[i].worldX = units[i].worldX + dx;
                units[i].worldY = units[i].worldY + dy;
            }
        }
        for (int i = 0; i < coinCount; i++) {
            if (enemies[i].state[2] == owner) {
                enemies[i].worldX = enemies[i].worldX + dx;
                enemies[i].worldY = enemies[i].worldY + dy;
            }
        }
        for (int i = 0; i < hitCount2; i++) {
            if (itemSprites[i].state[2] == owner) {
                itemSprites[i].worldX = itemSprites[i].worldX + dx;
                itemSprites[i].worldY = itemSprites[i].worldY + dy;
            }
        }
        for (int i = 0; i < coinCount2; i++) {
            if (buildings[i].state[2] == owner) {
                buildings[i].worldX = buildings[i].worldX + dx;
                buildings[i].worldY = buildings[i].worldY + dy;
            }
        }
        for (int i = 0; i < barCount; i++) {
            if (bullets[i].state[2] == owner) {
                bullets[i].worldX = bullets[i].worldX + dx;
                bullets[i].worldY = bullets[i].worldY + dy;
            }
        }
        // Layer 1 is a linked list followed through next until null, with no count field.
        for (Sprite v = Sprite.layers[1]; v != null; v = v.next) {
            if (v.type == 1 && v.state[3] == owner) {
                v.worldX += dx;
                v.worldY += dy;
            }
        }
    }

    private static void initTables() {
        // Index 4 uses sprites[0], indices 5 to 9 use sprites[9], 10 to 13 use sprites[10], and
        // the rest use sprites[1], so sprites must hold at least 11 entries before this runs.
        buttons = new Animator[15];
        for (int i = 0; i < buttons.length; i++) {
            switch (i) {
                case 4:
                    buttons[i] = new Animator(sprites[0], 0, 0);
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    buttons[i] = new Animator(sprites[9], 0, 0);
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                    buttons[i] = new Animator(sprites[10], 0, 0);
                    break;
                default:
                    buttons[i] = new Animator(sprites[1], 0, 0);
                    break;
            }
            // Every animator first gets setAnimation(-1, -1); only indices 5 to 8 and 14 are then
            // given a specific first argument.
            buttons[i].setAnimation(-1, -1);
        }
        buttons[5].setAnimation(3, -1);
        buttons[6].setAnimation(5, -1);
        buttons[7].setAnimation(0, -1);
        buttons[8].setAnimation(1, -1);
        buttons[14].setAnimation(20, -1);

        // indexOfName scans exactly eight entries, so this length must stay at least 8.
        messageLines = new String[8];
        for (int i = 0; i < messageLines.length; i++) {
            messageLines[i] = null;
        }
        messageTimers = new int[8];
        for (int i = 0; i < messageTimers.length; i++) {
            messageTimers[i] = 0;
        }
        keysDown = new boolean[8];
        for (int i = 0; i < keysDown.length; i++) {
            keysDown[i] = false;
        }
        actorAActive = false;
        actorBActive = false;
        actorCActive = false;
        menuOpen = false;
        alarm = false;
        menuFocus = -1;

        // The slot arrays have length 1, so setSlot only accepts index 0. State starts at -1 and
        // progress at 100.
        enemyState = new int[1];
        enemyTimer = new int[1];
        enemyDuration = new int[1];
        enemyProgress = new int[1];
        for (int i = 0; i < enemyState.length; i++) {
            enemyState[i] = -1;
        }
        for (int i = 0; i < enemyTimer.length; i++) {
            enemyTimer[i] = 0;
        }
        for (int i = 0; i < enemyDuration.length; i++) {
            enemyDuration[i] = 0;
        }
        for (int i = 0; i < enemyProgress.length; i++) {
            enemyProgress[i] = 100;
        }
        // Set last, after every table exists.
        initialized = true;
    }

    // sets a slot's state and restarts its timer with the given duration
    private static void setSlot(int index, int timer, int duration) {
        // The timer argument goes into enemyState, while duration fills both enemyDuration and
        // enemyTimer, so the countdown starts full.
        enemyState[index] = timer;
        int[] timers = enemyTimer;
        enemyDuration[index] = duration;
        timers[index] = duration;
    }

    private static int indexOfName(String label) {
        // Null entries are skipped. compareTo returning 0 means the strings are equal; the lowest
        // matching slot is returned, or -1 if none matches.
        for (int i = 0; i < 8; i++) {
            if (messageLines[i] != null && messageLines[i].compareTo(label) == 0) {
                return i;
            }
        }
        return -1;
    }

    // --- tiny geometry helpers -----------------------------------------------

    private static boolean hitTestSprite(int m, int x, int n, int p, int f, int bounds, int tileSet) {
        // Resolves the string via getString, then defers to hitTestRect with 3 in the sixth
        // position.
        return hitTestRect(getString(m), x, n, p, f, 3, tileSet);
    }
}
