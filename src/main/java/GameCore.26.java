/*
 * Runs a level-select screen as a mode handler with separate steps. Step 0 collects the maps of
 * the current group and starts a panel-growing animation. Step 1 advances the grow or shrink
 * animation, or reacts to keys once the panel is open. Step 2 draws the panel, page counter, group
 * icon, level name and arrows. The steps share static fields, so step 0 must run before steps 1
 * and 2 because it fills levelIndices, selectedIndex and selectedCharWidths.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {
    private static int currentMode;
    private static int[][] tileMap;
    static int tickCount;
    private static int[] spriteFlags;
    private static int[][] layoutRects;
    private static Sprite[] enemies;
    private static Sprite[] bullets;
    private static short[][] collisionMap;
    private static int panelHeight;
    private static int[] levelIndices;
    private static int levelCount;
    private static int selectedIndex;
    private static short[] selectedCharWidths;
    private static String pageLabel;
    private static int phase;
    private static int animTimer;
    private static int levelGroup;
    private static Animator levelRepository;
    public static Renderer[] uiSprites;
    private static Renderer metricsSprite;
    public static boolean needsRedraw;

    public static MoveQueue renderer;
    public static Graphics screenGraphics = null;
    static int frameDelta;
    private static String pendingText;

    /**
     * modeId picks the step; values without a case, such as 3, do nothing.
     */
    private static void updateMode(int modeId) {
        switch (modeId) {
            case 0: // LEVEL_SELECT - set up
                // The loop below stores one index per map whose entry [1] equals levelGroup, so a
                // count smaller than that number would overflow levelIndices.
                levelCount = countMatching(levelGroup);
                levelIndices = new int[levelCount];
                int slot = 0;

                // collect the maps that belong to the chosen group
                if (levelGroup != 2) {
                    // Entry [0] of a map row is the string id of its name and entry [1] its group;
                    // matching indices are kept in ascending map order.
                    for (int map = 0; map < collisionMap.length; map++) {
                        if (collisionMap[map][1] == levelGroup) {
                            levelIndices[slot++] = map;
                        }
                    }
                }
                else {
                    for (int map = 0; map < collisionMap.length; map++) {
                        if (collisionMap[map][1] == levelGroup) {
                            levelIndices[slot++] = map;
                        }
                    }
                }

                // group 2 starts at the last entry, the others at the first
                if (levelGroup==2) {
                    selectedIndex = levelCount - 1;
                }
                else {
                    selectedIndex = 0;
                }

                // prepare name text
                if (levelCount > 0) {
                    // Name widths are computed here and again only when the selection changes, so
                    // the draw step reuses them every frame.
                    selectedCharWidths = reloadSlot(getString(collisionMap[levelIndices[selectedIndex]][0]), 83, 0, 459);
                }

                // then play zoom animation
                phase = 0;
                // animTimer counts down from 300 by frameDelta, so 300 is the animation length in
                // the same units.
                animTimer = 300; // timer

                // The view starts as a tiny 8x4 box that the grow phase widens to the full panel.
                setView(320, 360, 8, 4);
                break;
            case 1: // LEVEL_SELECT - update
                Sprite.updateSprites();
                Sprite.resort(1);

                boolean levelChanged = false;
                switch (phase) {
                    case 0: // grow the panel out of the centre
                        // With frameDelta 50 the timer goes 250, 200, 150, 100, 50, then 0 on the
                        // sixth update, which snaps the view to 46,90,546x112 and opens phase 2
                        // for keys.
                        if ((animTimer -= frameDelta) > 0) {
                            setViewInterpolated(320, 360, 8, 4, 46, 90, 546, 112, animTimer, 300);
                        } else {
                            animTimer = 0;
                            phase = 2;
                            setView(46, 90, 546, 112);
                        }
                        needsRedraw = true;
                        break;
                    case 1: // shrink the panel back to the centre
                        if ((animTimer -= frameDelta) > 0) {
                            setViewInterpolated(46, 90, 546, 112, 320, 360, 8, 4, animTimer, 300);
                        } else {
                            // The shrink ends by calling resetTarget instead of moving to another
                            // phase.
                            resetTarget();
                        }
                        needsRedraw = true;
                        break;
                    case 2: // wait for keypress

                        // Keys 3 and 10 step back, 4 and 12 step forward, and 19 starts the
                        // shrink.
                        switch (findNegativeKeySlot()) {
                            case 3: // previous entry
                            case 10:
                                if (levelCount > 1) {
                                    // The sound plays only when there is another entry to move to.
                                    playMusic(14);
                                }
                                // Wraps around: with 5 levels, stepping back from index 0 gives
                                // -1, which becomes 4.
                                selectedIndex = --selectedIndex < 0 ? (levelCount - 1) : (selectedIndex > (levelCount - 1) ? 0 : selectedIndex);
                                levelChanged = true;
                                needsRedraw = true;
                                break;
                            case 4: // next entry
                            case 12:
                                if (levelCount > 1) {
                                    playMusic(14);
                                }
                                // With 5 levels, stepping forward from index 4 gives 5, which is
                                // past 4 and becomes 0.
                                selectedIndex = ++selectedIndex < 0 ? (levelCount - 1) : (selectedIndex > (levelCount - 1) ? 0 : selectedIndex);
                                levelChanged = true;
                                needsRedraw = true;
                                break;
                            case 19: // close the list with the shrinking animation
                                playMusic(15);
                                // Phase 1 reuses the 300 timer so the shrink lasts as long as the
                                // grow.
                                phase = 1;
                                animTimer = 300; // timer
                                needsRedraw = true;
                                break;
                        }
                        needsRedraw = true;
                        break;
                }

                // The levelCount check keeps an empty group from indexing levelIndices.
                if (levelChanged && levelCount > 0) {
                    selectedCharWidths = reloadSlot(getString(collisionMap[levelIndices[selectedIndex]][0]), 83, 0, 459);
                }
                break;
            case 2: // LEVEL_SELECT - draw
                switch (phase) {
                    case 0:
                    case 1:
                        // jeśli animacja tworzenia boxa
                        drawScreen(true);
                        break;
                    case 2:
                        // draw menu
                        drawScreen(false);

                        String levelText = getString(1318);
                        pageLabel = levelText;
                        // Message 1318 gets the page text; for index 2 of 7 levels the argument is
                        // "3 / 7".
                        pageLabel = formatMessage(levelText,
                            new String[]{String.valueOf(selectedIndex + 1) + " / " + String.valueOf(levelCount)});

                        uiSprites[84].drawString(screenGraphics, pageLabel, 320, 101, 17);

                        int selectedIconId = -1;
                        // Group 1 shows frame 5 and group 2 frame 6; any other group shows no
                        // icon.
                        switch (levelGroup)
                        {
                            case 1:
                                selectedIconId = 5;
                                break;
                            case 2:
                                selectedIconId = 6;
                                break;
                        }

                        if (selectedIconId > -1) {
                            uiSprites[2].drawFrame(screenGraphics, selectedIconId, 90, 146, 0, 0, 0);
                        }

                        // --- DRAW LEVEL NAME
                        uiSprites[83].setStyle(0);

                        // The widths passed here were computed for this same name string, so both
                        // must come from the same selectedIndex.
                        uiSprites[83].drawText(screenGraphics,
                                // level name to write
                                getString(collisionMap[levelIndices[selectedIndex]][0]),
                                // array of character widths
                                selectedCharWidths,
                                130, 140,
                                0,
                                999, 20,
                                -1);

                        // narysowanie strzalek
                        MoveQueue activeRenderer = renderer;

                        // Arrows appear only when there is more than one level. Their y is 109
                        // plus half the space left in the panel: with panelHeight 112 and a frame
                        // height of 40 it is 109 + 36 = 145, because subtraction binds before the
                        // shift.
                        if (levelCount > 1) {
                            // left arrow for the previous level
                            activeRenderer.drawItemAt(screenGraphics, metricsSprite, 34, 35,
                                26,
                                // vertically centred in the panel
                                109 + (panelHeight - metricsSprite.frameHeight(4) >> 1),
                                0,
                                52,
                                -1, 0);

                            // --- RIGHT ARROW ---
                            activeRenderer.drawItemAt(screenGraphics, metricsSprite, 36, 37,
                                612, 109 + (panelHeight - metricsSprite.frameHeight(4) >> 1),
                                0,
                                54,
                                -2, 0);
                        }
                        break;
                }
                break;
            case 4:
                // Step 4 sets touch point 8, 2 and asks for a redraw.
                setTouchPoint(8, 2, false);
                needsRedraw = true;
                break;
        }
    }
}
