/*
 * Runs one game mode through a single step dispatcher over shared static state. Step 0 builds the
 * mode's animators and resets its counters, step 1 advances one frame of logic, step 2 draws, step
 * 3 tears the mode down and step 4 sets a touch point. Step 1 moves a fixed-point cursor from
 * button input, scrolling the page instead when the cursor hits its vertical limits. It also
 * drives every entry of enemies through a phase machine kept in its state array, where state[2] is
 * the kind, state[3] the phase and state[5] an accumulated time. Step 0 must run before steps 1
 * and 2, because step 3 nulls animators that those steps dereference.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so all instances share one mode state; stepState is the entry that reads
 * and writes it.
 */
public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {

    private static int menuIndex;
    private static int optionIndex;
    private static int cursorX;
    /**
     * Receives the registered hit areas and styled arrow draws issued in step 2.
     */
    public static MoveQueue renderer;
    private static int[][] tileMap;
    private static int animTick;
    static int frameCounter;
    private static boolean confirmed2;
    private static int[] spriteFlags;
    private static int[] topOffsets;
    private static int[] bottomOffsets;
    private static boolean dragging;
    private static boolean soundOn2;
    private static short[] levelData;
    private static short[] eventData;
    private static Sprite activeDialog;
    private static int popupCount;
    private static short[][] frameData;
    private static int effectCount;
    private static Sprite[] layerSprites;
    private static int coinCount;
    private static int hitCount2;
    private static Sprite[] groundSprites;
    /**
     * Parallel to overlays: index i in one always pairs with index i in the other, and only the
     * first enemyCount2 slots are visited.
     */
    private static Sprite[] enemies;
    private static int enemyCount2;
    static int scrollY;
    private static int branchFlag;
    private static boolean active;
    private static short[] scriptJumps;
    /**
     * Read by frameCounter-indexed code elsewhere; within stepState frameCounter only indexes the
     * three interval tables and is compared with 2.
     */
    static int[] animTable;
    private static String message;
    private static short[][] mapColumns;
    private static Animator arrowUp;
    private static Animator arrowDown;
    private static Animator bonusSprite;
    private static short[] hintGlyphs;
    private static String hintText2;
    /**
     * Cursor position in fixed point with 8 fractional bits; shifting right by 8 gives pixels, so
     * 320 << 8 is pixel 320.
     */
    private static int cameraX3;
    private static int cameraY5;
    /**
     * Cursor speed in fixed point, kept within ±150 << 8 by step 1.
     */
    private static int paddingW;
    /**
     * Horizontal cursor velocity: plus or minus paddingW depending on direction, or 0.
     */
    private static int maxScroll;
    /**
     * Vertical cursor velocity, derived from paddingW the same way as maxScroll.
     */
    private static int minScroll;
    /**
     * Indexed by frameCounter: the wait between two spawn attempts.
     */
    private static int[] friendlyIntervals;
    /**
     * Indexed by frameCounter: how long a kind-1 target must stay selected before step 1 forces it
     * to animation 3.
     */
    private static int[] hintIntervals;
    /**
     * Indexed by frameCounter: how long a kind-1 entry stays in phase 5 before moving to 6.
     */
    private static int[] hostileIntervals;
    /**
     * Overlay sprite per enemy slot; its view finishing is what advances most phases.
     */
    private static Sprite[] overlays;
    /**
     * Counts down after an action; while it is above zero, input and cursor movement are skipped
     * entirely.
     */
    private static int actionCooldown;
    /**
     * Grows by 10 per completed phase-6 entry; reaching 100, ten such events, calls disableAll.
     */
    private static int killCount;
    private static boolean roundFlag;
    private static int elapsedTime;
    /**
     * A value of 0 or less means the round has no time limit.
     */
    private static int timeLimit;
    private static int lastSpawn;
    /**
     * Caps both the number of spawns (counted in hostileTimer) and the number of phase-9
     * activations before enableAll.
     */
    private static int maxSpawns;
    private static int activatedCount;
    private static Animator bannerA;
    private static Sprite playerSprite;
    /**
     * Holds the folded angle in degrees, 0 to 90 after step 1's folding, and selects the player
     * animation through getDelay.
     */
    private static int heading;
    private static Animator bannerB;
    private static Animator cameraBounds;
    private static Animator bannerC;
    /**
     * Lowest-index enemy that is currently a valid action target, or -1 when none qualifies.
     */
    private static int nearestIndex;
    private static int friendlyTimer;
    private static int pendingSpawns;
    /**
     * Counts spawns performed in this round, compared against maxSpawns.
     */
    private static int hostileTimer;
    /**
     * Counts down in step 2; while positive, a full-screen colour fill is drawn.
     */
    private static int flashTimer;
    private static int hintTimer;
    /**
     * Starts at 2000 and counts down; the cursor pointer frame is drawn while it is positive, and
     * an action zeroes it at once.
     */
    private static int cursorHintTimer;
    private static Animator cursorSprite2;
    private static Animator alertSprite;
    /**
     * Filled by getBounds as two corners: entries 0 and 1 are one corner, entries 2 and 3 the
     * opposite one.
     */
    private static int[] boardOffset;
    /**
     * Sheets indexed by number; sheet 1 frame 53 gives the cursor's size for its movement limits.
     */
    public static Renderer[] sprites;
    public static boolean needsRedraw2;
    public static Graphics graphics = null;
    /**
     * Step 1's clamps and step 2's full-screen area use literal 640 and 360 rather than these
     * fields, so changing them does not move those limits.
     */
    static int screenWidth = 640;
    static int screenHeight = 360;
    /**
     * Elapsed time per step, added to or subtracted from every timer in the same units as the 250,
     * 500 and 2000 constants.
     */
    static int frameDelta;
    /**
     * Also sets the angle table's resolution: angleCache holds tileSize + 1 entries, and the
     * octant ratios are scaled to 0..tileSize.
     */
    static final int tileSize;
    private static int[] angleCache;
    /** engine angle ~ 90 degrees */      private static int        angle90;
    /** engine angle ~ 180 degrees */      private static int        angle180;
    /** engine angle ~ 270 degrees */      private static int        angle270;
    /** engine angle ~ 360 degrees */      private static int        angle360;
    private static String bannerText;
    private static String footerText;


    /**
     * The step checks are separate ifs, so a call runs only the matching block, and any value
     * outside 0 to 4 does nothing.
     */
    private static void stepState(int step) {

        if (step == 0) {
            bannerA = new Animator(sprites[1], 0, 0);
            // The cursor starts at pixel (320, 180), stored with 8 fractional bits.
            cameraX3 = 320 << 8;
            cameraY5 = 180 << 8;
            killCount = 0;
            actionCooldown = 0;
            activatedCount = 0;
            updateLinks();
            bannerA.play(30, -1);
            // Addition binds tighter than the shift, so this is (cameraX3 + tileSize / 2) >> 8, a
            // pixel position.
            bannerA.x = cameraX3 + (tileSize >> 1) >> 8;
            bannerA.y = cameraY5 + (tileSize >> 1) >> 8;
            nearestIndex = -1;
            friendlyTimer = 0;
            pendingSpawns = 0;
            // pendingSpawns starts as the number of kind-1 entries; the spawn loop later draws it
            // down.
            for (int i1 = 0; i1 < enemyCount2; i1++) {
                if (enemies[i1].state[2] == 1) {
                    pendingSpawns++;
                }
            }
            hostileTimer = 0;
            flashTimer = 0;
            // frameCounter must be a valid index into hintIntervals here and into the other
            // interval tables in step 1.
            hintTimer = hintIntervals[frameCounter];
            cursorHintTimer = 2000;
            prepareStage(32768);
            roundFlag = false;
            elapsedTime = 0;
            branchFlag = 5;
            active = false;
            playerSprite.view = new Animator(sprites[61], 93, 421);
            // getDelay reads the heading left from the previous round, before heading is reset to
            // 0 below.
            int delay = getDelay(heading, false);
            // Each animation change plays resetAnim once and then the wanted animation; count 1 is
            // used where later code waits on isDone, and -1 for looping idles.
            playerSprite.view.play(Animator.resetAnim, 1);
            playerSprite.view.play(delay, -1);
            heading = 0;
            // cameraBounds, bannerB and bannerC all anchor at the bottom centre of the screen.
            cameraBounds = new Animator(sprites[9], 0, 0);
            cameraBounds.x = screenWidth >> 1;
            cameraBounds.y = screenHeight;
            cameraBounds.play(Animator.resetAnim, 1);
            cameraBounds.play(8, 1);
            bannerB = new Animator(sprites[9], 0, 0);
            bannerB.x = screenWidth >> 1;
            bannerB.y = screenHeight;
            bannerB.play(Animator.resetAnim, 1);
            bannerB.play(11, 1);
            bannerC = new Animator(sprites[9], 0, 0);
            bannerC.x = screenWidth >> 1;
            bannerC.y = screenHeight;
            bannerC.play(Animator.resetAnim, 1);
            bannerC.play(11, -1);
        }
        if (step == 1) {
            cursorHintTimer -= frameDelta;
            cameraBounds.update(frameDelta);
            // Only the single frame in which intro animation 8 finishes skips game logic by
            // switching to 9; every other frame, including those while 8 plays, runs the else
            // branch.
            if (cameraBounds.isDone() && cameraBounds.anim == 8) {
                cameraBounds.play(9, -1);
            } else {
                // With no limit the logic always runs; otherwise it runs until elapsedTime reaches
                // timeLimit, after which disableAll is called on every frame.
                if ((elapsedTime += frameDelta) < timeLimit || timeLimit <= 0) {
                    if ((actionCooldown -= frameDelta) <= 0) {
                        int direction = getButtonTop();
                        int accel = fixedScale(375 << 8, frameDelta);
                        int decel = fixedScale(600 << 8, frameDelta);
                        int dirX = 0;
                        int dirY = 0;
                        // Two button codes map to each direction, and one code per frame means at
                        // most one axis is non-zero.
                        switch (direction) {
                            case 1:
                            case 8:
                                dirY = -1;
                                break;
                            case 2:
                            case 14:
                                dirY = 1;
                                break;
                            case 3:
                            case 10:
                                dirX = -1;
                                break;
                            case 4:
                            case 12:
                                dirX = 1;
                                break;
                            default:
                                break;
                        }
                        // An action hits every qualifying entry, not just the nearest: visible
                        // kind-0 entries in phase 1, and kind-1 entries in phase 4 or 5, either
                        // visible or within the offset area at a cost of 10.
                        switch (getButtonBottom()) {
                            case 5:
                            case 11:
                                cursorHintTimer = 0;
                                actionCooldown = 500;
                                boolean flag1 = true;
                                for (int i1 = 0; i1 < enemyCount2; i1++) {
                                    if (enemies[i1].state[2] == 0) {
                                        if (enemies[i1].state[3] == 1 && isVisible(i1)) {
                                            setSpriteFrame(i1, 2);
                                            flag1 = false;
                                        }
                                    } else if (enemies[i1].state[2] == 1 && (enemies[i1].state[3] == 5 || enemies[i1].state[3] == 4)) {
                                        if (isVisible(i1)) {
                                            setSpriteAnim(i1, 7);
                                            flag1 = false;
                                        } else if (isVisibleOffset(i1)) {
                                            setSpriteAnim(i1, 3);
                                            addScore(2, -10);
                                            flag1 = false;
                                        }
                                    }
                                }

                                // An action that hit nothing costs 25.
                                if (flag1) {
                                    addScore(2, -25);
                                }
                                int delay = getDelay(heading, true);
                                playerSprite.view.play(Animator.resetAnim, 1);
                                playerSprite.view.play(delay, 1);
                                playMusic(12);
                                vibrate(100);
                                startSlot3(0, 0, 500);
                                startFill(0, -1, 0);
                                updateFill();
                                startFill(0, 0xffffff, 250);
                                break;
                            default:
                                break;
                        }
                        // With no direction, paddingW is set to the decel amount rather than
                        // reduced by it; with a direction, accel is added each frame.
                        if (dirX == 0 && dirY == 0) {
                            paddingW = decel;
                        } else {
                            paddingW += accel;
                        }
                        if (paddingW > 150 << 8) {
                            paddingW = 150 << 8;
                        } else if (paddingW < -(150 << 8)) {
                            paddingW = -(150 << 8);
                        }
                        if (dirX > 0) {
                            maxScroll = paddingW;
                        } else if (dirX < 0) {
                            maxScroll = -paddingW;
                        } else {
                            maxScroll = 0;
                        }
                        if (dirY > 0) {
                            minScroll = paddingW;
                        } else if (dirY < 0) {
                            minScroll = -paddingW;
                        } else {
                            minScroll = 0;
                        }
                        // The old Y is kept so that an attempted move past the vertical limit can
                        // be turned into page scroll.
                        int i1 = cameraY5;
                        cameraX3 += fixedScale(maxScroll, frameDelta);
                        cameraY5 += fixedScale(minScroll, frameDelta);
                        int l1 = sprites[1].frameHeight(53);
                        int k1 = sprites[1].frameWidth(53);
                        // X is held between pixel 198 and 640 minus the cursor frame's width; a
                        // width of 40 gives a right limit of 600 << 8.
                        cameraX3 = cameraX3 < 0 + (198 << 8) ? 0 + (198 << 8) : cameraX3 > (640 - k1) << 8 ? (640 - k1) << 8 : cameraX3;
                        // Past the vertical limits, the same move dY scrolls the page, clamped to
                        // scrollTop and scrollBottom minus one 360-pixel screen, and the cursor is
                        // pinned. For a frame height of 40, the top limit is pixel 20.
                        if (cameraY5 < (l1 >> 1) << 8 || cameraY5 > 277 << 8) {
                            int dY = cameraY5 - i1;
                            if ((scrollY += dY) < scrollTop()) {
                                scrollY = scrollTop();
                            }
                            if (scrollY > scrollBottom() - (360 << 8)) {
                                scrollY = scrollBottom() - (360 << 8);
                            }
                            if (cameraY5 < (l1 >> 1) << 8) {
                                cameraY5 = (l1 >> 1) << 8;
                            }
                            if (cameraY5 > 277 << 8) {
                                cameraY5 = 277 << 8;
                            }
                        }
                    }
                    // The previous target is kept to detect a change; the scan uses the same
                    // eligibility as the action loop and stops at the first match.
                    int i1 = nearestIndex;
                    int ip = -1;
                    for (int i2 = 0; i2 < enemyCount2; i2++) {
                        if (enemies[i2].state[2] == 0) {
                            if (enemies[i2].state[3] == 1 && isVisible(i2)) {
                                ip = i2;
                                break;
                            }
                        } else if (enemies[i2].state[2] == 1 && (enemies[i2].state[3] == 5 || enemies[i2].state[3] == 4) && isVisible(i2)) {
                            ip = i2;
                            break;
                        }
                    }
                    nearestIndex = ip;
                    // Only kind-1 targets run the hint countdown; a new target restarts it, and on
                    // expiry setSpriteAnim is called every frame until the target is no longer
                    // selected.
                    if (ip != -1 && enemies[nearestIndex].state[2] == 1) {
                        if (i1 != nearestIndex) {
                            hintTimer = hintIntervals[frameCounter];
                        } else if ((hintTimer -= frameDelta) <= 0) {
                            setSpriteAnim(nearestIndex, 3);
                        }
                    }
                    bannerA.update(frameDelta);
                    // Animation 29 plays once after an action; when it has finished and the
                    // cooldown is over, the banner idles on 31 when a qualifying target exists, or
                    // on 30 otherwise.
                    if (bannerA.anim == 29) {
                        if (bannerA.isDone() && actionCooldown <= 0) {
                            if (nearestIndex > -1 && frameCounter != 2 && enemies[nearestIndex].state[5] != 1) {
                                bannerA.play(31, -1);
                            } else {
                                bannerA.play(30, -1);
                            }
                        }
                    } else if (actionCooldown > 0) {
                        bannerA.play(29, 1);
                    } else if (nearestIndex > -1 && frameCounter != 2 && enemies[nearestIndex].state[5] != 1) {
                        bannerA.play(31, -1);
                    } else {
                        bannerA.play(30, -1);
                    }
                    // Each interval, one random kind-1 entry in phase 0 is advanced while spawns
                    // remain and the cap allows it.
                    if ((friendlyTimer += frameDelta) >= friendlyIntervals[frameCounter]) {
                        friendlyTimer = 0;
                        if (pendingSpawns > 0 && hostileTimer < maxSpawns) {
                            int i2 = randomInRange(0, enemyCount2);
                            // Rejection sampling: it assumes at least one kind-1 entry is in phase
                            // 0 while pendingSpawns is above zero.
                            while (enemies[i2].state[2] != 1 || enemies[i2].state[3] != 0) {
                                i2 = randomInRange(0, enemyCount2);
                            }
                            advanceSprite(i2);
                            pendingSpawns--;
                            hostileTimer++;
                        }
                    }
                    boolean flag2 = false;

                    // Kind-0 entries only react in phase 2, once their overlay (if any) has
                    // finished. If the entry is lastSpawn, enableAll is called; otherwise state[5]
                    // equal to 1 calls disableAll. Any such change makes updateLinks run after the
                    // loop.
                    for (int i2 = 0; i2 < enemyCount2; i2++) {
                        if (enemies[i2].state[2] == 0) {
                            boolean flag4 = false;
                            switch (enemies[i2].state[3]) {
                                case 2:
                                    if (overlays[i2] != null && !overlays[i2].view.isDone()) {
                                        break;
                                    }
                                    setSpriteFrame(i2, 3);
                                    flag4 = true;
                                    if (lastSpawn == i2) {
                                        enableAll();
                                        break;
                                    }
                                    if (enemies[i2].state[5] == 1) {
                                        disableAll();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (overlays[i2] != null) {
                                overlays[i2].view.update(frameDelta);
                            }
                            flag2 |= flag4;
                            continue;
                        }
                        if (enemies[i2].state[2] != 1) {
                            continue;
                        }
                        boolean flag5 = false;

                        // For kind-1 entries, state[5] accumulates time, and the phase rules below
                        // compare against it.
                        enemies[i2].state[5] += frameDelta;
                        int j2 = enemies[i2].state[5];
                        switch (enemies[i2].state[3]) {
                            case 1:
                                setSpriteAnim(i2, 3);
                                break;
                            case 2:
                            case 3:
                                // In phase 2 or 3, an entry outside the offset area moves on after
                                // 1000; any entry moves on after 2000.
                                boolean flag6 = isVisibleOffset(i2) ? false : true;
                                if (j2 >= 1000 && flag6 || j2 >= 2000) {
                                    setSpriteAnim(i2, 4);
                                }
                                break;
                            case 4:
                                if (overlays[i2] == null || !overlays[i2].view.isDone()) {
                                    break;
                                }
                                setSpriteAnim(i2, 5);
                                break;
                            case 5:
                                // An entry left in phase 5 for the level's hostile interval moves
                                // to 6.
                                if (j2 >= hostileIntervals[frameCounter]) {
                                    setSpriteAnim(i2, 6);
                                }
                                break;
                            case 6:
                                // A finished phase-6 overlay returns the entry to 5 and applies a
                                // penalty: a 250 flash, 10 added to killCount and 50 taken from
                                // the score.
                                if (overlays[i2] == null || !overlays[i2].view.isDone()) {
                                    break;
                                }
                                setSpriteAnim(i2, 5);
                                flashTimer = 250;
                                killCount += 10;
                                vibrate(100);
                                addScore(2, -50);
                                if (killCount >= 100) {
                                    disableAll();
                                }
                                break;
                            case 7:
                                if (overlays[i2] == null || !overlays[i2].view.isDone()) {
                                    break;
                                }
                                setSpriteAnim(i2, 8);
                                break;
                            case 8:
                                if (overlays[i2] == null || !overlays[i2].view.isDone()) {
                                    break;
                                }
                                // Reaching phase 9 counts one activation; at maxSpawns
                                // activations, enableAll is called.
                                setSpriteAnim(i2, 9);
                                flag5 = true;
                                if (++activatedCount >= maxSpawns) {
                                    enableAll();
                                }
                                break;
                            case 9:
                                if (overlays[i2] == null || !overlays[i2].view.isDone()) {
                                    break;
                                }
                                // Sets bit 2 in the overlay's flags as the entry returns to phase
                                // 0.
                                overlays[i2].flags |= 2;
                                setSpriteAnim(i2, 0);
                                break;
                            default:
                                break;
                        }
                        // Unlike the phase checks above, this dereferences the overlay
                        // unconditionally, so every kind-1 entry needs one by this point.
                        overlays[i2].view.update(frameDelta);
                        flag2 |= flag5;
                    }

                    if (flag2) {
                        updateLinks();
                    }
                } else {
                    disableAll();
                }
                // Effects, movement, camera and sprite sorting still run after the time limit, so
                // the scene keeps animating.
                updateEffects();
                updateMovement();
                updateCamera();
                Sprite.updateSprites();
                Sprite.resort(1);
                needsRedraw2 = true;
                // angle from the point (0, 412) to the cursor, via a lazily built lookup table
                int j1 = cameraX3;
                // Negated so that positions above y = 412 give a positive vertical component.
                int i2 = -(cameraY5 - (412 << 8));
                int j2;
                if (j1 == 0) {
                    if (i2 >= 0) {
                        j2 = angle90;
                    } else {
                        j2 = angle270;
                    }
                } else {
                    // Built once on first use and kept for later calls.
                    if (angleCache == null) {
                        angleCache = new int[tileSize + 1];
                        for (int l3 = 0; l3 < tileSize + 1; l3++) {
                            angleCache[l3] = tileSize > 0
                                    ? l3 > 0 ? lerp(0, angle90, l3 * tileSize / tileSize)
                                    : l3 == 0 ? 0 : lerp(angle270, angle360, l3 * tileSize / tileSize)
                                    : tileSize == 0 ? l3 > 0 ? angle90 : l3 == 0 ? 0 : angle270
                                    : l3 > 0 ? lerp(angle90, angle180, l3 * tileSize / tileSize)
                                    : l3 == 0 ? angle180 : lerp(angle180, angle270, l3 * tileSize / tileSize);
                        }
                    }
                    int raw;
                    if (j1 == 0) {
                        raw = i2 > 0 ? angle90 : i2 == 0 ? 0 : angle270;
                    } else if (j1 > 0) {
                        if (i2 >= 0) {
                            // Each octant divides the smaller component by the larger, so the
                            // index stays within 0..tileSize; for x = 1000 and y = 500 it is
                            // tileSize / 2. Steeper octants subtract the value from the next
                            // quarter angle.
                            if (j1 >= i2) {
                                raw = angleCache[i2 * tileSize / j1];
                            } else {
                                raw = angle90 - angleCache[j1 * tileSize / i2];
                            }
                        } else {
                            int negY = -i2;
                            if (j1 >= negY) {
                                raw = angle360 - angleCache[negY * tileSize / j1];
                            } else {
                                raw = angle270 + angleCache[j1 * tileSize / negY];
                            }
                        }
                    } else {
                        int negX = -j1;
                        if (i2 >= 0) {
                            if (negX >= i2) {
                                raw = angle180 - angleCache[i2 * tileSize / negX];
                            } else {
                                raw = angle90 + angleCache[negX * tileSize / i2];
                            }
                        } else {
                            int negY = -i2;
                            if (negX >= negY) {
                                raw = angle180 + angleCache[negY * tileSize / negX];
                            } else {
                                raw = angle270 - angleCache[negX * tileSize / negY];
                            }
                        }
                    }
                    // Brings the octant result back into the range of one full turn.
                    j2 = wrapAngle(raw, angle360);
                }
                // Scales by 360 and shifts 8 bits, then folds the result. Values of 270 or more
                // become 360 minus the value, and values of 90 or more become 180 minus the value,
                // since the shift binds after the subtraction. So 120 gives 60, and 300 gives 60
                // as well.
                if ((heading = j2 * 360 >> 8) >= 270) {
                    heading = 360 - heading;
                }
                if (heading >= 90) {
                    heading -= heading - 90 << 1;
                }
                // The looping heading animation is restarted only when the current animation
                // number is even or finished, so the one-shot action animation from
                // getDelay(heading, true) plays out first.
                if (playerSprite.view.anim % 2 == 0 || playerSprite.view.isDone()) {
                    int delay = getDelay(heading, false);
                    playerSprite.view.play(Animator.resetAnim, 1);
                    playerSprite.view.play(delay, -1);
                }

                if (timeLimit > 0) {
                    // With timeLimit 60000, each fifth is 12000; elapsedTime 30000 gives level 2
                    // and bannerB animation 13, and the level is capped at 5.
                    int maxTick = timeLimit / 5;
                    int level = elapsedTime / maxTick < 5 ? elapsedTime / maxTick : 5;
                    if (bannerB.isDone()) {
                        bannerB.play(Animator.resetAnim, 1);
                        bannerB.play(level + 11, 1);
                    }
                    if (level == 4) {
                        bannerC.play(20, -1);
                    } else {
                        bannerC.play(11, -1);
                    }
                } else {
                    // Without a time limit, the level follows killCount in steps of 20, so 60
                    // gives level 3. Here bannerC changes only when bannerB restarts.
                    int level = killCount / 20 < 5 ? killCount / 20 : 5;
                    if (bannerB.isDone()) {
                        bannerB.play(Animator.resetAnim, 1);
                        bannerB.play(level + 11, 1);
                        if (level == 4) {
                            bannerC.play(20, -1);
                        } else {
                            bannerC.play(11, -1);
                        }
                    }
                }
                bannerB.update(frameDelta);
                bannerC.update(frameDelta);
            }
        }
        if (step == 2) {
            // The player animation advances here in the draw step, not in step 1.
            playerSprite.view.update(frameDelta);
            playerSprite.view.draw();
            bannerA.x = cameraX3 + (tileSize >> 1) >> 8;
            bannerA.y = cameraY5 + (tileSize >> 1) >> 8;
            renderer.addArea(0, 0, 640, 360, 16, -9999, -2);
            // The banner, its hit area and the scroll arrows are hidden only while a cooldown runs
            // with animation 30 showing.
            if (actionCooldown <= 0 || bannerA.anim != 30) {
                bannerA.draw();
                bannerA.sheet.getBounds(boardOffset, bannerA.anim, 0, bannerA.x, bannerA.y, 0);
                // Converts the two corners from getBounds into a position plus width and height.
                renderer.addArea(boardOffset[0], boardOffset[1], boardOffset[2] - boardOffset[0], boardOffset[3] - boardOffset[1], 16, 53, -1);
                int j1 = arrowUp.sheet.frameWidth(15);
                int j2 = arrowUp.sheet.frameHeight(15);
                // The up arrow appears only when the page can scroll up, and the down arrow only
                // when it can scroll further down. Both sit at the right edge, one above and one
                // below y = 180.
                if (scrollY > scrollTop()) {
                    arrowUp.x = 640 - j1;
                    arrowUp.y = 180 - j2;
                    renderer.beginStyle(0, 7, 7, 7, 7);
                    renderer.drawItem(graphics, arrowUp.sheet, 14, 15, 6, arrowUp.x, arrowUp.y, 5, -1, -1, 0);
                    renderer.endStyle();
                }
                if (scrollY < scrollBottom() - (360 << 8)) {
                    arrowDown.x = 640 - j1;
                    arrowDown.y = j2 + 180;
                    renderer.beginStyle(0, 7, 7, 7, 7);
                    renderer.drawItem(graphics, arrowDown.sheet, 14, 15, 5, arrowDown.x, arrowDown.y, 5, -2, -2, 0);
                    renderer.endStyle();
                }
            }
            if (cursorHintTimer > 0) {
                sprites[10].drawFrame(graphics, 10, cameraX3 + (tileSize >> 1) >> 8, cameraY5 + (tileSize >> 1) >> 8, 0, 0, 0);
            }
            cameraBounds.draw();
            // While intro animation 8 plays, only cameraBounds is drawn; frames 48 and 49 are also
            // skipped during animation 10.
            if (cameraBounds.anim != 8) {
                if (cameraBounds.anim != 8 && cameraBounds.anim != 10) {
                    sprites[9].drawFrame(graphics, 48, screenWidth >> 1, screenHeight, 0, 0, 0);
                    sprites[9].drawFrame(graphics, 49, screenWidth >> 1, screenHeight, 0, 0, 0);
                }
                bannerB.draw();
                if (bannerC.anim == 20 || bannerC.anim == 19) {
                    bannerC.draw();
                }
            }
            // The flash counts down here in the draw step, and the blend progress runs from 0 to
            // 250 as flashTimer falls from 250 to 0.
            if ((flashTimer -= frameDelta) > 0) {
                graphics.setColor(blendColor(-65536, 0xff0000, 250 - flashTimer, 250));
                fillArea(graphics, 0, 0, screenWidth, 360);
            }
            confirmed2 = true;
        }
        if (step == 4) {
            setTouchPoint(8, -1, false);
        }
        // Teardown leaves the next round untimed and nulls the animators, so step 0 must run again
        // before steps 1 or 2. Setting lastSpawn to -1 means no entry index matches it.
        if (step == 3) {
            timeLimit = 0;
            branchFlag = 0;
            bannerA = null;
            bannerB = null;
            cameraBounds = null;
            bannerC = null;
            active = true;
            lastSpawn = -1;
        }
    }
}
