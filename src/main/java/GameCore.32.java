/*
 * Runs two game screens on a Canvas, with all game state held in static fields. The aiming screen
 * draws a crosshair and two offset markers, two clipped sliders, and a timer bar. Each slider
 * registers its arrow buttons and a touch region with the shared renderer, and the screen ends
 * with text chosen by aimState. The lane game builds two mirrored rows of coloured segments placed
 * by angle in 8-bit fixed point and paints them in angle bands. It also slides part of a row
 * around a pivot over 500 ms, finds runs of one colour, and bounces per-segment offsets inside a
 * range set by speed. Each init method must run before the paint, update and dispose code that
 * reads the arrays and sprites it allocates.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all instances share one set of state, and the dispose methods release
 * per-screen objects by setting them to null.
 */
public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {
    private static int pendingState;
    public static MoveQueue renderer;
    private static boolean needsRedraw;
    private static boolean paused;
    private static int[][] tileMap;
    static int level;
    private static int menuIndex;
    private static Sprite[] bullets;
    private static int cameraX;
    private static int cameraY;
    private static int bgX;
    private static int bgY;
    private static int hudTop;
    private static int guiPadding;
    private static int bottomUI;
    private static boolean backgroundLoaded;
    private static String titleText;
    private static int levelGoal;
    private static int activeDialog;
    private static Animator[] buttons;
    private static Animator bonusSprite;
    private static int aimMode;
    private static int crossX;
    private static int crossY;
    private static int offsetX;
    private static int offsetY;
    private static Animator[] sliderSprites;
    private static int aimState;
    private static int aimSubState;
    private static int timerValue;
    private static int[] timerLimits;
    private static Animator[] crosshairSprites;
    private static boolean fadeActive;
    private static int colorCount;
    private static int segmentAngle;
    private static int segmentCount;
    /**
     * Indexed [row][segment] with two rows; positions and angles carry 8 fraction bits, and
     * segLane holds a colour index from 0 to colorCount - 1.
     */
    private static int[][] segX;
    private static int[][] segY;
    private static int[][] segAngle;
    private static int[][] segLane;
    /**
     * Per-segment offsets and velocities, moved each update by updatePhysics.
     */
    private static int[][] posX;
    private static int[][] posY;
    private static int[][] velX;
    private static int[][] velY;
    private static int accel;
    private static int brake;
    /**
     * One timer per row for advanceSegments: 0 means no shift is under way, otherwise it holds the
     * milliseconds counted from a start value of 1.
     */
    private static long[] lapTimers;
    /**
     * Per row, the index of the segment just left of cameraX8, set by findLaneStarts.
     */
    private static int[] curSlot2;
    /**
     * Snapshot taken when a shift starts; both rows share one array, so it always belongs to the
     * row that was active at that moment.
     */
    private static int[] savedPosX;
    private static int[] savedAngle;
    private static int highlightFrame;
    /**
     * runLength, firstVisible and runEnd are outputs of scanLaneRun, read later by paintLaneGame.
     */
    private static int runLength;
    private static int firstVisible;
    private static int runEnd;
    private static int playerLane;
    private static int launcherX;
    private static int cameraX8;
    private static int cameraY6;
    private static int ballColor;
    private static Animator objA;
    private static int nextBallColor;
    private static boolean aimingActive;
    private static boolean shotFired;
    private static boolean shotLanded;
    private static boolean blocking;
    private static boolean collapsing;
    private static boolean finished;
    private static boolean clearing;
    private static int activeLane;
    private static int elapsed;
    private static int playerSpeed;
    private static int baseSpeed;
    private static int clearedCount;
    private static int clearTarget;
    private static boolean showHint;
    private static int[] levelGoals;
    private static int[] repeatChances;
    private static int[] repeatPenalties;
    private static int[] levelTargets;
    private static int comboCount;
    /**
     * Scratch array filled by the bounds calls and read as left, top, right, bottom; every call
     * overwrites it, so read it before the next one.
     */
    private static int[] bounds;
    public static Renderer[] sprites;
    private static Renderer atlasImage;
    public static Graphics screenGraphics = null;
    static int screenWidth = 640;
    static int screenHeight = 360;
    static int frameDelta;
    static final int FIXED_ONE;
    private static InputStream resourceStream;
    static int viewMode;
    private static Image offscreenImage;
    private static int aimTimer;

    /**
     * Paints the aiming screen back to front: background and crosshair, sliders, arrow buttons and
     * regions, timer bar, then the per-state text.
     */
    private static void paintTargetScreen() {
        enableEffect(0, false);
        screenGraphics.setColor(0);
        fillArea(screenGraphics, 0, 0, screenWidth, screenHeight);
        sprites[48].drawFrame(screenGraphics, 25, crossX, crossY, 0, 0, 0);
        if (aimMode != 1) {
            Animator marker = crosshairSprites[0];
            marker.x = crossX;
            marker.y = crossY;
            crosshairSprites[0].update(frameDelta);
            crosshairSprites[0].draw();
            // offsets are fixed point, rounded to whole pixels
            marker = crosshairSprites[1];
            marker.x = crossX + (offsetX + (FIXED_ONE >> 1) >> 8);
            marker.y = crossY;
            crosshairSprites[1].update(frameDelta);
            crosshairSprites[1].draw();
            // The vertical marker uses the same rounding on offsetY and moves only along y.
            marker = crosshairSprites[2];
            marker.x = crossX;
            marker.y = crossY + (offsetY + (FIXED_ONE >> 1) >> 8);
            crosshairSprites[2].update(frameDelta);
            crosshairSprites[2].draw();
        }
        drawOverlay(screenGraphics);
        sprites[48].drawFrame(screenGraphics, 0, crossX, crossY, 0, 0, 0);
        sprites[49].drawFrame(screenGraphics, 6, 20, 0, 0, 0, 0);
        drawCenteredText(titleText.toUpperCase(), 11);
        screenGraphics.setColor(65535);
        drawLine(screenGraphics, crossX - 3, crossY, crossX + 3, crossY);
        drawLine(screenGraphics, crossX, crossY - 3, crossX, crossY + 3);
        // Slider 0 is clipped to a 135 by 13 strip and slider 1 to a 13 by 135 strip; other
        // sliders draw unclipped, and each saveClip is paired with restoreClip so later drawing
        // keeps the full clip.
        for (int i = 0; i < sliderSprites.length; i++) {
            boolean clipped = false;
            if (i == 0) {
                clipped = true;
                saveClip();
                setClipRegion(screenGraphics, 255, 45, 135, 13, true, screenHeight);
            } else if (i == 1) {
                clipped = true;
                saveClip();
                setClipRegion(screenGraphics, 145, 110, 13, 135, true, screenHeight);
            }
            sliderSprites[i].draw();
            if (clipped) {
                restoreClip();
            }
        }
        sprites[48].getFrameBounds(bounds, 25, crossX, crossY, 0);
        // The region covers the bounds of frame 25 drawn at the crosshair.
        renderer.addRegion(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], 0, -5, 0);

        // horizontal slider with its left and right arrows
        sliderSprites[2].sheet.getAnimationBounds(bounds, sliderSprites[2].animation, 0, sliderSprites[2].x,
                sliderSprites[2].y, 0);
        // The arrows are placed half an arrow frame width outside the slider's left and right
        // bounds.
        int halfArrowWidth = atlasImage.frameWidth(7) >> 1;
        renderer.addButton(screenGraphics, atlasImage, 6, 7, bounds[0] - halfArrowWidth, sliderSprites[2].y, 13, 52, 0,
                0);
        renderer.addButton(screenGraphics, atlasImage, 8, 9, bounds[2] + halfArrowWidth, sliderSprites[2].y, 13, 54, 0,
                0);
        renderer.setKeyMapping(0, 0, 5, 0, 5);
        renderer.addRegion(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], 23, -9999, -1);
        // Commit closes this slider's buttons and region before the vertical slider repeats the
        // same add, map, region and commit sequence.
        renderer.commit();

        // vertical slider with its up and down arrows
        sliderSprites[3].sheet.getAnimationBounds(bounds, sliderSprites[3].animation, 0, sliderSprites[3].x,
                sliderSprites[3].y, 0);
        int halfArrowHeight = atlasImage.frameHeight(11) >> 1;
        renderer.addButton(screenGraphics, atlasImage, 10, 11, sliderSprites[3].x, bounds[1] - halfArrowHeight, 13, 50,
                0, 0);
        renderer.addButton(screenGraphics, atlasImage, 12, 13, sliderSprites[3].x, bounds[3] + halfArrowHeight, 13, 56,
                0, 0);
        renderer.setKeyMapping(0, 5, 0, 5, 0);
        renderer.addRegion(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], 23, -9999, -2);
        renderer.commit();

        // The bar is drawn at full size and clipped to barWidth, so the visible part follows
        // fixedBlend; in state 6 the width is 0 and the bar disappears.
        int barWidth = fixedBlend(timerValue, timerLimits[0], 139);
        if (aimState == 6 || aimSubState == 6) {
            barWidth = 0;
        }
        saveClip();
        setClipRegion(screenGraphics, 257, 318, barWidth, 9, true, screenHeight);
        sprites[49].drawFrame(screenGraphics, 17, 257, 318, 0, 0, 0);
        restoreClip();
        // The switch is the last step, so its early returns only end the branch; state 0 with
        // fadeActive clears the offscreen image to black and draws it over the whole frame.
        switch (aimState) {
            case 0:
                if (fadeActive) {
                    Image image = offscreenImage;
                    Graphics imageGraphics = image.getGraphics();
                    imageGraphics.setColor(0);
                    imageGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawImage(screenGraphics, image, 0, 0, 20, true);
                    return;
                }
                break;
            case 1:
                return;
            case 4:
                if (activeDialog == -1) {
                    sprites[83].selectPalette(0);
                    drawCenteredText(getString(1370), 345);
                    // Switches the button to animation 20 only once, so the animation does not
                    // restart every frame.
                    if (buttons[0].animation != 20) {
                        buttons[0].setAnimation(20, -1);
                        return;
                    }
                }
                break;
            case 5:
                return;
            case 6:
                sprites[83].selectPalette(0);
                sprites[83].drawString(screenGraphics, getString(1371), 320, 345, 3);
                break;
            default:
                break;
        }
    }

    /**
     * The resource is unloaded only when backgroundLoaded says it was loaded; aimTimer is reset
     * for the next visit.
     */
    private static void disposeTargetScreen() {
        sliderSprites = null;
        titleText = null;
        crosshairSprites = null;
        if (backgroundLoaded) {
            unloadResource(49, 65535, 1, 0);
        }
        aimTimer = 0;
    }

    /**
     * Allocates every lane array at segmentCount and loads the per-level values; levelGoals[level]
     * must not be 0, because updatePhysics divides by baseSpeed.
     */
    private static void initLaneGame() {
        segX = new int[2][segmentCount];
        segY = new int[2][segmentCount];
        segAngle = new int[2][segmentCount];
        segLane = new int[2][segmentCount];
        posX = new int[2][segmentCount];
        posY = new int[2][segmentCount];
        velX = new int[2][segmentCount];
        velY = new int[2][segmentCount];
        lapTimers = new long[2];
        curSlot2 = new int[2];
        savedPosX = new int[segmentCount];
        savedAngle = new int[segmentCount];
        playerSpeed = 0;
        int goal = levelGoals[level];
        baseSpeed = goal;
        levelGoal = goal;
        clearedCount = 0;
        clearTarget = levelTargets[level];
        colorCount = 3;
        highlightFrame = -1;
        accel = 0;
        brake = 0;
        int repeatChance = repeatChances[level];
        int repeatPenalty = repeatPenalties[level];
        int[] runs = new int[2];
        for (int i = 0; i < runs.length - 1; i++) {
            runs[i] = 2;
        }
        for (int i = 0; i < segmentCount; i++) {
            // Each segment sits 30 degrees further on with 8 fraction bits; for example, i = 1
            // gives (180 << 8) / 6 = 7680 = 30 << 8. Since x advances by segmentAngle per segment,
            // 30 degrees matches segmentAngle in x, and advanceSegments uses that ratio.
            segAngle[0][i] = (i * 180 << 8) / 6;
            segX[0][i] = i * segmentAngle << 8;
            // y is the sine of the rounded angle, multiplied by 60 and shifted right 14 bits.
            segY[0][i] = sineDegrees(segAngle[0][i] + (FIXED_ONE >> 1) >> 8) * 60 >> 14;
            // Row 1 is half a turn ahead, with the same x and mirrored y.
            segAngle[1][i] = segAngle[0][i] + (180 << 8);
            segX[1][i] = segX[0][i];
            segY[1][i] = -1 * segY[0][i];
            for (int row = 0; row < 2; row++) {
                // The first segment takes a random colour. A later segment repeats the previous
                // colour when randomInRange(0, 100) + 1 is at most repeatChance minus
                // repeatPenalty for each step runs[row] is past 2. For example, chance 70, penalty
                // 20 and runs 3 give a limit of 50.
                if (i == 0) {
                    segLane[row][i] = randomInRange(0, colorCount);
                } else if (randomInRange(0, 100) + 1 <= repeatChance - (runs[row] - 2) * repeatPenalty) {
                    // repeat the previous colour, less likely the longer the run gets
                    segLane[row][i] = segLane[row][i - 1];
                    runs[row]++;
                } else {
                    // Otherwise the colour moves at least one step from the previous one, a value
                    // past the last colour wraps to 0, and the run count resets to 2.
                    int next = segLane[row][i - 1] + randomInRange(0, colorCount - 1) + 1;
                    int last = colorCount - 1;
                    segLane[row][i] = next < 0 ? last : next > last ? 0 : next;
                    runs[row] = 2;
                }
            }
            velX[0][i] = randomInRange(0, 255);
            velY[0][i] = randomInRange(0, 255);
            velX[1][i] = randomInRange(0, 255);
            velY[1][i] = randomInRange(0, 255);
        }
        // Launcher and token start at x 320. findLaneStarts needs segX and curSlot2 already
        // filled, and it runs before getSideOfTrack.
        launcherX = 320;
        objA = new Animator(sprites[47], launcherX, 264);
        objA.setAnimation(0, -1);
        cameraX8 = 320;
        cameraY6 = 236;
        ballColor = randomInRange(0, colorCount);
        nextBallColor = randomInRange(0, colorCount);
        findLaneStarts();
        playerLane = getSideOfTrack();
        shotFired = false;
        shotLanded = false;
        blocking = false;
        collapsing = false;
        finished = false;
        clearing = false;
        aimingActive = false;
        comboCount = 0;
        showHint = false;
    }

    /**
     * Paints the lane game: the segment bands under a clip band, then the frame, speed bar,
     * launcher, token, hint, next-token preview and progress text.
     */
    private static void paintLaneGame() {
        setClipRegion(screenGraphics, 0, 0, screenWidth, screenHeight, true, screenHeight);
        sprites[49].drawFrame(screenGraphics, 1, 20, 0, 0, 0, 0);
        setClipRegion(screenGraphics, 0, 35, 640, 198, true, screenHeight);
        // Number of segments swept so far while clearing. For example, with 24 segments at elapsed
        // 1000: (24 * 1000 << 1) / 4000 = 12, and blinkPhase is 0.
        int consumed = (segmentCount * elapsed << 1) / 4000;
        int blinkPhase = consumed % 4;
        // draw back to front in 30 degree bands
        for (int band = -15; band < 195; band += 30) {
            for (int i = 0; i < segmentCount; i++) {
                for (int row = 0; row < 2; row++) {
                    int angle = (segAngle[row][i] + (FIXED_ONE >> 1) >> 8) % 360;
                    // A segment draws in the band holding its angle or its mirror 360 - angle. For
                    // example, 350 gives 10 in the first band [-15, 15), 200 gives 160 in [135,
                    // 165), and 180 falls in the last band [165, 195).
                    if (angle >= band && angle < band + 30 || 360 - angle >= band && 360 - angle < band + 30) {
                        setSpriteFrame(segLane[row][i]);
                        // A blocked run in the active row is drawn with highlightFrame, ahead of
                        // the clearing and aiming cases.
                        if (blocking && activeLane == row && i >= firstVisible && i <= runEnd) {
                            drawSegmentSprite(row, i, 1, highlightFrame, true);
                        } else if (clearing) {
                            // While clearing, row 0 is swept upward from index 0 and row 1
                            // downward from the top by the same count. Swept segments use the
                            // alternate frame at the sweep front and where their distance modulo 4
                            // equals blinkPhase.
                            if (row == 0) {
                                if (i <= consumed) {
                                    if (i != consumed && i % 4 != blinkPhase) {
                                        drawSegmentSprite(row, i, 0, 3, false);
                                    } else {
                                        drawSegmentSprite(row, i, 1, 1, false);
                                    }
                                } else {
                                    drawSegmentSprite(row, i, 0, 3, true);
                                }
                            } else if (i >= segmentCount - consumed) {
                                if (i != segmentCount - consumed && (segmentCount - i) % 4 != blinkPhase) {
                                    drawSegmentSprite(row, i, 0, 3, false);
                                } else {
                                    drawSegmentSprite(row, i, 1, 1, false);
                                }
                            } else {
                                drawSegmentSprite(row, i, 0, 3, true);
                            }
                        } else if (aimingActive && row == playerLane
                                && (i == curSlot2[playerLane] || i == curSlot2[playerLane] + 1)) {
                            // While aiming, the player's row marks the segment at curSlot2 and the
                            // one after it.
                            drawSegmentSprite(row, i, 1, 0, true);
                        } else {
                            drawSegmentSprite(row, i, 0, 3, true);
                        }
                    }
                }
            }
        }
        setClipRegion(screenGraphics, 0, 0, screenWidth, screenHeight, true, screenHeight);
        sprites[49].drawFrame(screenGraphics, 2, 20, 0, 0, 0, 0);
        sprites[83].drawString(screenGraphics, titleText.toUpperCase(), 320, 18, 3);
        int barWidth = sprites[49].frameWidth(17);
        int progress = percent(playerSpeed, baseSpeed);
        // For example, a 100 pixel bar at 40 percent gives filled 40 and remaining 60, so the clip
        // shows less of the bar as playerSpeed approaches baseSpeed.
        int filled = barWidth != 0 && progress != 0 ? progress == 100 ? barWidth : barWidth * progress / 100 : 0;
        int remaining = barWidth - filled > 0 ? barWidth - filled : 0;
        setClipRegion(screenGraphics, 300, 0, remaining, 360, true, screenHeight);
        sprites[49].drawFrame(screenGraphics, 17, 300, 294, 0, 0, 0);
        setClipRegion(screenGraphics, 0, 0, screenWidth, screenHeight, true, screenHeight);
        // The launcher, its full-width input region and the current token are drawn only while
        // play continues.
        if (!finished && !clearing) {
            objA.x = launcherX;
            objA.y = 264;
            objA.update(frameDelta);
            objA.draw();
            objA.sheet.getAnimationBounds(bounds, objA.animation, 0, launcherX, 264, 0);
            renderer.setKeyMapping(0, 0, 11, 0, 22);
            renderer.addRegion(0, bounds[1], 640, bounds[3] - bounds[1], 15, -5, -1);
            renderer.commit();
            setSpriteFrame(ballColor);
            drawTokenAt(cameraX8, cameraY6);
            sprites[83].selectPalette(0);
            if (showHint && activeDialog == -1) {
                drawWrappedString(1369, 83, 0, 320, 333, 3, 280);
            }
        }
        sprites[83].selectPalette(0);
        sprites[83].drawString(screenGraphics, getString(1367), 480, 299, 6);
        sprites[83].measureString(getString(1367), null);
        // The preview token sits after the measured label width plus half a token frame and 2
        // pixels.
        int nextX = 480 + Renderer.measuredWidth + (sprites[46].frameWidth(12) >> 1) + 2;
        setSpriteFrame(nextBallColor);
        drawTokenAt(nextX, 298);
        // Progress is capped at 100 percent.
        sprites[83].drawString(screenGraphics, new StringBuffer()
                .append(percent(clearedCount, clearTarget) < 100 ? percent(clearedCount, clearTarget) : 100)
                .append("%").toString(), 235, 299, 3);
        if (finished) {
            sprites[83].selectPalette(0);
            sprites[83].drawString(screenGraphics, getString(1371), 320, 333, 3);
        }
    }

    /**
     * Unloads the background only if it was loaded, and drops the title and launcher.
     */
    private static void disposeLaneGame() {
        if (backgroundLoaded) {
            unloadResource(49, 65535, 1, 0);
        }
        titleText = null;
        objA = null;
    }

    /**
     * Called each frame with the elapsed milliseconds; returns true while the activeLane shift
     * runs and false on the call that ends it.
     */
    private static boolean advanceSegments(int pivot, int lowerShift, int upperShift, int span, int elapsedMs) {
        if (lapTimers[activeLane] == 0L) {
            lapTimers[activeLane] = 1L;
            // On the first call the whole row is saved, and the timer is set to 1 so that a
            // non-zero value marks the shift as started.
            for (int i = pivot + 1; i < segmentCount; i++) {
                savedPosX[i] = segX[activeLane][i];
                savedAngle[i] = segAngle[activeLane][i];
            }
            for (int i = pivot; i >= 0; i--) {
                savedPosX[i] = segX[activeLane][i];
                savedAngle[i] = segAngle[activeLane][i];
            }
        } else {
            lapTimers[activeLane] += (long) elapsedMs;
        }

        // after 500 ms the shift is complete: snap to the final positions
        if (lapTimers[activeLane] > 500) {
            lapTimers[activeLane] = 0L;
            // The final positions come from the snapshot plus the whole shift, so rounding in the
            // per-frame steps does not add up. The shift is turned into degrees at 30 degrees per
            // segmentAngle, then 6400 is added.
            int upperAngle = (upperShift << 8) * 180 / (6 * segmentAngle) + 6400;
            int lowerAngle = (lowerShift << 8) * 180 / (6 * segmentAngle) + 6400;

            for (int i = pivot + 1; i < segmentCount; i++) {
                segX[activeLane][i] = savedPosX[i] + (upperShift << 8);
                segAngle[activeLane][i] = savedAngle[i] + upperAngle;
            }
            for (int i = pivot; i >= 0; i--) {
                segX[activeLane][i] = savedPosX[i] + (lowerShift << 8);
                segAngle[activeLane][i] = savedAngle[i] + lowerAngle;
            }
            return false;
        }

        // For example, upperShift 40 over 50 ms gives (40 * 50 << 8) / 500 = 1024, which is 4
        // pixels.
        int upperStep = (upperShift * elapsedMs << 8) / 500;
        int upperAngleStep = upperStep * 180 / (6 * segmentAngle);
        // Segments above the pivot take upperShift; the pivot and those below take lowerShift.
        for (int i = pivot + 1; i < segmentCount; i++) {
            segX[activeLane][i] += upperStep;
            segAngle[activeLane][i] += upperAngleStep;
        }
        int lowerStep = (lowerShift * elapsedMs << 8) / 500;
        int lowerAngleStep = lowerStep * 180 / (6 * segmentAngle);
        for (int i = pivot; i >= 0; i--) {
            segX[activeLane][i] += lowerStep;
            segAngle[activeLane][i] += lowerAngleStep;
        }
        return true;
    }

    /**
     * Counts same-coloured segments in activeLane upward from upperStart and downward from
     * lowerStart; runLength starts at 1 when player is false and at 0 when it is true.
     */
    private static void scanLaneRun(int upperStart, int lowerStart, int color, boolean player) {
        runLength = player ? 0 : 1;

        // If upperStart is at or past segmentCount, the loop never runs and runEnd keeps its old
        // value; firstVisible behaves the same way when lowerStart is negative.
        for (int i = upperStart; i < segmentCount; i++) {
            if (segLane[activeLane][i] != color) {
                runEnd = i - 1;
                break;
            }
            runLength++;
            if (i == segmentCount-1)
                runEnd = i;
        }
        for (int i = lowerStart; i >= 0; i--) {
            if (segLane[activeLane][i] != color) {
                firstVisible = i + 1;
                break;
            }
            runLength++;
            if (i == 0)
                firstVisible = 0;
        }
        // A player run must also reach both starting indices. For example, with lowerStart 4,
        // upperStart 5 and matching segments 3 to 5, we get runEnd 5, firstVisible 3 and runLength
        // 3, so blocking is set. Nothing here ever clears blocking.
        if (!player && runLength >= 3 || player && runLength >= 3 && !((firstVisible > lowerStart) | (runEnd < upperStart))) {
            blocking = true; // Block
        }
    }

    /**
     * For each row, stores one less than the first segment whose rounded x is past cameraX8. That
     * gives -1 if segment 0 is already past it, and the row is left unchanged if no segment is.
     */
    private static void findLaneStarts() {
        for (int lane = 0; lane < 2; lane++) {
            for (int i = 0; i < segmentCount; i++) {
                if ((segX[lane][i] + (FIXED_ONE >> 1)) >> 8 > cameraX8) {
                    curSlot2[lane] = i - 1;
                    break;
                }
            }
        }
    }

    /**
     * Scales each step by speed and keeps offsets within plus or minus laneRange while play goes
     * on; after finishing, offsets move freely.
     */
    private static void updatePhysics() {
        // Movement physics update
        if (finished)
            accel = 1 + 2 * (3000 - elapsed) * (3000 - elapsed) / 3000 / 3000;
        else
            accel = 0 + 2 * playerSpeed / baseSpeed;

        // With playerSpeed equal to baseSpeed, accel is 2, brake is 3 and laneRange is 3 << 8 =
        // 768.
        brake = 3 * playerSpeed / baseSpeed;

        int laneRange = brake << 8;

        for (int i = 0; i < segmentCount; i++) {
            posX[0][i] += velX[0][i] * accel;
            posY[0][i] += velY[0][i] * accel;
            posX[1][i] += velX[1][i] * accel;
            posY[1][i] += velY[1][i] * accel;

            if (!finished) {
                for (int side = 0; side < 2; side++) {
                    // Out of side bounds?
                    if (posX[side][i] > laneRange) {
                        posX[side][i] = laneRange;
                        velX[side][i] = -velX[side][i];
                    }
                    if (posX[side][i] < -laneRange) {
                        posX[side][i] = -laneRange;
                        velX[side][i] = -velX[side][i];
                    }
                    // Out of top / bottom bounds?
                    if (posY[side][i] > laneRange) {
                        posY[side][i] = laneRange;
                        velY[side][i] = -velY[side][i];
                    }
                    if (posY[side][i] < -laneRange) {
                        posY[side][i] = -laneRange;
                        velY[side][i] = -velY[side][i];
                    }
                }
            }
        }
    }
}
