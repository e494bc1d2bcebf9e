/*
 * Runs a screen's timed overlay effects and a paged dialog with four side panels, and all of it
 * works through shared static state. Each effect lives in a slot: levelData2 chooses what
 * drawEffects paints for that slot, enemyCount holds its mode (-1 when idle), and slotTimers over
 * slotDurations gives its progress. Starters such as startFill, startSlot1 and startSlot3 fill
 * these arrays, and the update code counts the timers down by frameDelta. For the dialog,
 * initPanels must run first because it allocates the panel arrays. Then setPanelRects and
 * showDialog load panels and wrapped text, updateDialog advances dialogState 0, 1 or 2, and
 * paintDialog draws the matching state.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so all methods share one set of screen, effect and dialog state whatever
 * instance calls them.
 */
public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable
{
   
   public static MoveQueue renderer;
   public static Graphics screenGraphics = null;
   static int frameCounter;
   private static int cameraZ;
   private static boolean redrawPending;
   private static int cameraX;
   private static int cameraY;

   private static boolean paused;
   private static boolean pauseRequested;
   private static boolean busy;
   private static int frameCount;
   private static int accumulatedTime;
   static boolean forceDraw;

   private static int[][] tileMap;
   private static int boardHeight;
   private static int currentLevel;
   private static int lastKey;
   
   static int screenWidth = 640;
   static int screenHeight = 360;
   
   
   private static int spareValue;
   private static int animTick;
   private static int currentAction;

   /**
    * Set wherever visible state changes; paintDialog redraws the scene only when this or forceDraw
    * is set.
    */
   public static boolean needsRedraw;
   private static int lastKey3;

   private static boolean cancelled;
   private static int[] spriteFlags;
   private static int[] colorIndices;
   private static int[] hitPoints;
   private static int[] keyCodes;
   private static int[] activeLayout;
   private static int[] heldKeys;
   /**
    * Elapsed time per update, subtracted from every running slot timer and from the shake
    * countdown.
    */
   static int frameDelta;
    

   private static Sprite activeDialog;
   private static short[][] frameData;
   private static Sprite activeItem;
   private static Sprite[] enemies;
   private static Sprite[] itemSprites;
   private static Sprite[] bullets;
   static Sprite activeSound;
   private static Animator activeWidget;

   private static Animator[] markers;
   /**
    * Per-slot effect selector for six slots; drawEffects paints cases 0, 1, 2 and 4 and ignores -1
    * and any other value.
    */
   static int[] levelData2;
   static int[] animTable;
   /**
    * Per-slot mode; -1 marks the slot idle, and the clear methods restore it.
    */
   private static int[] enemyCount;
   /**
    * Remaining time per slot, counting down to 0; progress is (duration - timer) / duration.
    */
   private static int[] slotTimers;
   private static int[] slotDurations;

   /**
    * ARGB colour of the full-screen fill; slot 0 draws nothing while its top (alpha) byte is zero.
    */
   private static int fillColor;
   /**
    * Start colour of a fill blend, captured by startFill from the fillColor current at that
    * moment.
    */
   private static int bgStep;
   private static int fxStep;
   private static int bgCount;
   private static int currentBlock;
   static int anchorX3;
   static int anchorY3;

   private static String statusText2;
   private static int bgLimit;
   private static int blockPosition;
   private static int blockLimit;
   private static short[] barData;
   private static String message;
   private static short[] messageChars;
   private static int activeCount;
   /**
    * Action code shown in each of the four panels; -1 leaves a panel empty, and findSlot searches
    * these codes.
    */
   private static int[] areaIds;
   private static int[] slotValues;
   private static int[] slotTargetX;
   private static int[] areaStates;
   private static Animator[] slotWidgets;
   /**
    * Per-panel locked flag, set by playWidgetAnim and cleared by setPanelRects.
    */
   private static boolean[] sfxEnabled;
   
   /**
    * False while a locked panel animation runs; updateDialog then waits for updateLanes to
    * succeed, and the dialog box and text are not drawn.
    */
   private static boolean hasFocus;
   /**
    * Text reveal progress handed to drawMessage; updateDialog never lets it drop below
    * textMinProgress.
    */
   private static int pendingRelease;
   private static int textStart;
   private static int textMinProgress;
   private static int textStep;
   private static int textLength;
   private static int textLines;
   /**
    * 0 runs animateLanes until it finishes and then moves to 1; 1 handles shake, input and
    * buttons; 2 runs animateLanes and calls resetTarget when it finishes.
    */
   private static int dialogState;
   /**
    * Remaining shake time; while it is positive, shakeX and shakeY jitter the dialog box.
    */
   private static int selectedObject;
   private static int shakeX;
   private static int shakeY;
   /**
    * Two 15 by 15 masks built once in initPanels; cells that no loop sets stay zero.
    */
   private static int[][] gridCells;
   private static byte[] bytes6;
   private static boolean gridReady;

   /**
    * Three button animators: 0 confirm, 1 previous page (hidden at the start), 2 next page (hidden
    * near the end).
    */
   private static Animator[] buttons;
   static int cameraMode;
   static int difficulty;
   static int activeColors;
   static int bossSpriteIndex;
   private static Animator extraAnimator;
   private static short[] shortTable;
   public static Renderer[] sprites;
   private static Renderer cursorWidget;
   private static InputStream resourceStream;
   private static String resourceName;
   static int featureFlags;
   /**
    * Screen rectangle that the additive tint in drawEffects reads and rewrites.
    */
   private static int tintX;
   private static int tintY;
   private static int tintWidth;
   private static int tintHeight;

   /**
    * Walks all six slots in order, so later slots paint over earlier ones; each slot's levelData2
    * entry selects its painter.
    */
   private static void drawEffects()
   {
      for (int loop1 = 0; loop1 < 6; ++loop1)
       switch (levelData2[loop1]) {
           case 0:
              if ((fillColor & 0xff000000) != 0) {
                   int oldColor2 = 0;
                   // animTable[0] holds the fill type chosen by startFill: 0 solid fill plus
                   // overlay, 1 additive tint, 2 lighting.
                   switch (animTable[0]) {
                   case 0:
                       oldColor2 = screenGraphics.getColor();
                       screenGraphics.setColor(fillColor);
                       // The solid rectangle is painted only when alpha is at least 240; below
                       // that, only the overlay follows.
                       if (fillColor >>> 24 >= 240) fillRect(screenGraphics, 0, 0, screenWidth, screenWidth);
                       screenGraphics.setColor(oldColor2);
                       drawOverlay();
                       break;
                   case 1:
                       if ((featureFlags & 4) != 0) {
                           int[] pixels = Renderer.getPixelBuffer((int[]) null);
                           // The tint is done in horizontal bands sized to the shared pixel
                           // buffer, e.g. a 64000-int buffer at width 640 gives 100 rows per pass.
                           int rowsPerPass = pixels.length / tintWidth;
                           int rowsDone = 0;
                           boolean lastPass = false;
                           // Tint the area in bands that fit the pixel buffer
                           while (!lastPass) {
                               int rows = tintHeight - rowsDone;
                               // A band that does not fit is cut to rowsPerPass - 1 rows, and the
                               // remainder becomes the last pass; e.g. height 250 with 100 per
                               // pass runs bands of 99, 99 and 52.
                               if (rows > rowsPerPass) rows = rowsPerPass - 1;
                               else lastPass = true;
                               getScreenRGB(pixels, 0, tintWidth, tintX, tintY + rowsDone, tintWidth, rows);
                               int tintRed = fillColor >> 16 & 0xff;
                               int tintGreen = fillColor >> 8 & 0xff;
                               int tintBlue = fillColor & 0xff;
                               // Additive tint, clamped per channel
                               for (int loop2 = tintWidth * rows; --loop2 >= 0; ) {
                                   int pixel = pixels[loop2];
                                   int red = (pixel >> 16 & 0xff) + tintRed;
                                   if (red > 255) red = 255;
                                   int green = (pixel >> 8 & 0xff) + tintGreen;
                                   if (green > 255) green = 255;
                                   int blue = (pixel & 0xff) + tintBlue;
                                   if (blue > 255) blue = 255;
                                   pixels[loop2] = 0xff000000 | (red << 16) | (green << 8) | blue;
                               }
                               // Writes the band back to the same place it was read from, then
                               // moves rowsDone on so the next band starts below it.
                               drawRGB(screenGraphics, pixels, 0, tintWidth, tintX, tintY + rowsDone, tintWidth, rows, false);
                               rowsDone += rows;
                           }
                       }
                       break;
                   case 2:
                       applyLighting(screenGraphics, fillColor);
                       break;
                   }
               }
              break;
           case 1:
              if (enemyCount[1] != -1) {
                  int barHeight = 0;
                  // Bar height follows timer progress; e.g. mode 0 with duration 1000 and timer
                  // 250 gives 58 * 750 / 1000 = 43. A zero duration jumps straight to each mode's
                  // end height.
                  switch (enemyCount[1]) {
                   case 0: // Letterbox bars close in
                       barHeight = slotDurations[1] == 0 ? 58 : (58 * (slotDurations[1] - slotTimers[1]) / slotDurations[1]);
                       break;

                   case 1: // Letterbox bars open
                       barHeight = slotDurations[1] == 0 ? 0 : (58 * slotTimers[1] / slotDurations[1]);
                       break;

                   case 2: // Bars close to black
                       // 180 is half of the 360-pixel default height, so two bars of 180 cover the
                       // screen.
                       barHeight = slotDurations[1] == 0 ? 180 : (180 * (slotDurations[1] - slotTimers[1]) / slotDurations[1]);
                       break;

                   case 3: // Bars open from black
                       barHeight = slotDurations[1] == 0 ? 0 : (180 * slotTimers[1] / slotDurations[1]);
                       break;

                   case 4: // Bars close from letterbox to black
                       // Starts from the 58-pixel letterbox and adds up to 122 more, so the height
                       // runs from 58 to 180.
                       barHeight = slotDurations[1] == 0 ? 180 : (58 + (122 * (slotDurations[1] - slotTimers[1]) / slotDurations[1]));
                       break;

                   case 5: // Bars open from black to letterbox
                       barHeight = slotDurations[1] == 0 ? 58 : (58 + (122 * slotTimers[1] / slotDurations[1]));
                       break;
                   }
                  screenGraphics.setColor(0);
                  // One bar hangs from the top edge and its mirror rises from the bottom edge.
                  fillRect(screenGraphics, 0, 0, screenWidth, barHeight);
                  fillRect(screenGraphics, 0, screenHeight - barHeight, screenWidth, barHeight);
                  }
              break;
           case 2:
              if (enemyCount[2] != -1) {
                   // 320 is half of the 640-pixel default width, so two full side bars meet in the
                   // middle; any mode other than 0 or 1 leaves the width at 0.
                   int barWidth = 0;
                   if (enemyCount[2] == 0) // Side bars close to black
                       barWidth = slotDurations[2] == 0 ? 320 : (320 * (slotDurations[2] - slotTimers[2]) / slotDurations[2]);
                   else if (enemyCount[2] == 1) // Side bars open
                       barWidth = slotDurations[2] == 0 ? 0 : (320 * slotTimers[2] / slotDurations[2]);
                   screenGraphics.setColor(0);
                   fillRect(screenGraphics, 0, 0, barWidth, screenHeight);
                   fillRect(screenGraphics, screenWidth - barWidth, 0, barWidth, screenHeight);
              }
                  break;
           case 4: // Status text
              // Drawn only while blockLimit is nonzero; a barData holding two or more triples uses
              // a fixed y of 315, otherwise the y comes from blockPosition, each with its own
              // anchor argument.
              if (blockLimit != 0) {
                   if (barData.length / 3 >= 2) {
                       sprites[83].drawText(screenGraphics, statusText2, bgLimit, 315, 17);
                   } else {
                       sprites[83].drawText(screenGraphics, statusText2, bgLimit, blockPosition, 3);
                   }
              }
           }
   }

   /**
    * Blends from the current fillColor (kept in bgStep) to targetColor over duration; both timers
    * start full, so updateFill measures elapsed time from zero.
    */
   private static void startFill(int fillType, int targetColor, int duration)
   {
      levelData2[0] = 0;
      enemyCount[0] = 0;
      animTable[0] = fillType;
      bgStep = fillColor;
      fxStep = targetColor;
      slotTimers[0] = (slotDurations[0] = duration);
      resetScroll();
   }

   /**
    * Returns true when slot 0 is idle or its timer has run out. Only mode 0 blends along the way;
    * other modes keep their colour until the end, then snap to the target.
    */
   private static boolean updateFill()
   {
      if (enemyCount[0] == -1) return true;

      boolean flag = false;
      slotTimers[0] = slotTimers[0] - frameDelta;
      if (slotTimers[0] <= 0) {
          // Snaps exactly to the target and clamps the timer at 0, so later calls keep returning
          // true without going negative.
          flag = true; fillColor = fxStep; slotTimers[0] = 0;
      } else if (enemyCount[0] == 0)
          fillColor = blendColor(bgStep, fxStep, slotDurations[0] - slotTimers[0], slotDurations[0]);

      // Runs on every call while the slot is active, for fill types 1 and 2.
      switch (animTable[0]) {
       case 1:
           enableEffect(2, false);
           break;

       case 2:
           enableEffect(4, false);
           break;
       }
      return flag;
   }

   /**
    * Puts slot 1 into a bar mode for drawEffects; the timer starts full, so each mode begins at
    * its start height.
    */
   private static void startSlot1(int type, int duration)
   {
      levelData2[1] = 1;
      enemyCount[1] = type;
      slotTimers[1] = slotDurations[1] = duration;
   }

   private static void clearSlot1()
   {
      enemyCount[1] = -1;
      slotTimers[1] = (slotDurations[1] = 0);
      levelData2[1] = -1;
   }

   private static void clearSlot2()
   {
      enemyCount[2] = -1;
      slotTimers[2] = (slotDurations[2] = 0);
      levelData2[2] = -1;
   }

   /**
    * Slot 3 gets selector 3, which drawEffects has no case for, so this slot paints nothing there;
    * the event values are kept in shared fields.
    */
   private static void startSlot3(int eventType, int eventParam, int duration)
   {
      levelData2[3] = 3;
      enemyCount[3] = 30;
      currentBlock = eventType;
      bgCount = eventParam;
      anchorX3 = 0;
      anchorY3 = 0;
      slotTimers[3] = (slotDurations[3] = duration);
   }

   private static void clearSlot3()
   {
      levelData2[3] = -1;
      enemyCount[3] = -1;
      currentBlock = (bgCount = (anchorX3 = (anchorY3 = 0)));
      slotTimers[3] = (slotDurations[3] = 0);
   }

   /**
    * Allocates all per-panel arrays for four panels, so it must run before setPanelRects,
    * showDialog or findSlot; it also resets focus, shake and dialog state.
    */
   private static void initPanels()
   {
      areaIds = new int[4];
      slotValues = new int[areaIds.length];
      for (int i = 0; i < slotValues.length; i++)
          slotValues[i] = 0;
      slotTargetX = new int[areaIds.length];
      areaStates = new int[areaIds.length];
      slotWidgets = new Animator[areaIds.length];
      sfxEnabled = new boolean[areaIds.length];
      hasFocus = true;
      dialogState = 0;
      selectedObject = 0;
      shakeX = (shakeY = 0);
      // The masks are built once and kept across later calls.
      if (gridCells == null) {
          gridCells = new int[2][225];

          int flip1 = -1325400065, flip2 = -1341058799;
          // Mask 0, row r: flip1 at column 0, flip2 at columns 1 to 13 - r, and flip1 at column 14
          // - r for r < 14. Row 0 ends at column 14, row 14 holds only column 0.
          for (int loop1 = 0, loop2 = 14; loop1 < 15; loop2--, loop1++) {
              int index1 = loop1 * 15;
              gridCells[0][index1 + 0] = flip1;
              int loop3;
              for (loop3 = 1; loop3 < loop2; loop3++)
               gridCells[0][index1 + loop3] = flip2;
              if (loop1 < 14) gridCells[0][index1 + loop3] = flip1;
          }
          // Mask 1 mirrors mask 0: row r puts flip1 at column r, flip2 up to column 13, then flip1
          // at the next column, skipped when that would reach index 225.
          for (int loop1 = 0; loop1 < 15; loop1++) {
              int index1 = loop1 * 15;
              gridCells[1][index1 + loop1] = flip1;
              int loop2;
              for (loop2 = loop1 + 1; loop2 < 14; loop2++)
               gridCells[1][index1 + loop2] = flip2;
              if (index1 + loop2 < 225) gridCells[1][index1 + loop2] = flip1;
          }
      }
      lastKey3 = -1;
      gridReady = false;
      needsRedraw = true;
   }

   /**
    * leftPanels moves the panel targets off screen (-400 on the left, 1040 past the 640-pixel
    * width); rightPanels resets panel values and rebuilds widgets.
    */
   private static void setPanelRects(int area1, int area2, int area3, int area4, boolean leftPanels, boolean rightPanels)
   {
      areaIds[0] = area1;
      areaIds[1] = area2;
      areaIds[2] = area3;
      areaIds[3] = area4;
      if (leftPanels) {
          slotTargetX[0] = (slotTargetX[1] = -400);
          slotTargetX[2] = (slotTargetX[3] = 1040);
      }
      if (rightPanels) {
          for (int loop1 = 0; loop1 < slotValues.length; slotValues[loop1++] = 0);
          // Under an action or camera mode, the first panel holding code 0 starts at value 1
          // instead of 0; showDialog applies the same bump.
          if (isActionCode(currentAction) || cameraMode != 0) {
              if (areaIds[0] == 0) slotValues[0] = 1;
              else if (areaIds[1] == 0) slotValues[1] = 1;
              else if (areaIds[2] == 0) slotValues[2] = 1;
              else if (areaIds[3] == 0) slotValues[3] = 1;
          }
          loadWidget(0, area1);
          loadWidget(1, area2);
          loadWidget(2, area3);
          loadWidget(3, area4);
      }
      sfxEnabled[0] = false;
      sfxEnabled[1] = false;
      sfxEnabled[2] = false;
      sfxEnabled[3] = false;
   }

   /**
    * A panel's sprite is sprites[actionCode + 14]; with code -1 the slot keeps whatever widget it
    * had.
    */
   private static void loadWidget(int loc, int actionCode)
   {
      if (actionCode != -1) {
          slotWidgets[loc] = new Animator(sprites[actionCode + 14], 0, 0);
          slotWidgets[loc].play(slotValues[loc], -1);
      }
   }

   private static void playWidgetAnim(int actionCode, int value, int callback, boolean locked, int index)
   {
      // With index -1 the panel is found by code; if none matches, findSlot gives -1 and the
      // exception handler swallows the failed access.
      if (index == -1) index = findSlot(actionCode);

      try {
          if (value > -1) {
          Animator slot = slotWidgets[index];
          slot.play(Animator.MODE_PLAY, 1);
          slot.play(value, callback);
          sfxEnabled[index] = locked;
          // A locked animation takes focus away until updateDialog sees updateLanes succeed.
          hasFocus = !locked;
          }
       } catch (Exception ex) { }
   }

   private static void showDialog(int textId, int actionCode, int animValue)
   {
      if (textId > -1) {
          message = getDialogText(textId);
          sprites[83].setStyle(0);
          // Wraps at 492 pixels; lines[0] is the line count and three shorts follow per line, so 1
          // + 3n shorts are copied.
          short[] lines = sprites[83].wrapText(message, 492, false);
          messageChars = new short[1 + lines[0] * 3];
          copyShorts(lines, 0, messageChars, 0, messageChars.length);
          textLength = messageChars[0];
          pendingRelease = 0;
          textStart = 0;
          // At most three lines show at once, e.g. five wrapped lines show 3 and two lines show 2.
          textLines = textLength - textStart > 3 ? 3 : textLength;
          textMinProgress = getTextProgress();
          textStep = 1;
      }
      // All buttons are hidden; updateDialog shows them again once the selection is synced.
      buttons[0].play(-1, -1);
      buttons[1].play(-1, -1);
      buttons[2].play(-1, -1);
      if (actionCode > -1) {
          // While gridReady is set, the previously selected panel stays selected.
          if (!gridReady) activeCount = findSlot(actionCode);
          if (animValue > -1) {
              if (actionCode == 0 && (isActionCode(currentAction) || cameraMode != 0) && animValue == 0) animValue++;
              slotValues[findSlot(actionCode)] = animValue;
              playWidgetAnim(actionCode, animValue, -1, false, gridReady ? activeCount : -1);
          }
      } else activeCount = -1;
      // Only the selected panel gets the highlighted state; empty panels (-1) keep their old
      // state.
      for (int loop1 = 0; loop1 < areaIds.length; loop1++) {
          if (areaIds[loop1] > -1) {
              if (loop1 == activeCount && !gridReady) areaStates[loop1] = computeAreaState(loop1, true);
              else areaStates[loop1] = computeAreaState(loop1, false);
          }
      }
      // Resets to state 0, so the lanes animate again before any input is handled.
      dialogState = 0;
   }

   /**
    * Returns the first panel holding the code, or -1.
    */
   static int findSlot(int code)
   {
      for (int loop1 = 0; loop1 < areaIds.length; loop1++)
       if (areaIds[loop1] == code) return loop1;
      return -1;
   }

   private static void paintDialog(boolean bigBoxes, boolean showButtons)
   {
      if (((message != null) && (message != "")) || (!hasFocus)) {
      // States 0 and 2 only redraw the scene; the box, buttons and text belong to state 1.
      if (dialogState == 0) {
          if (needsRedraw || forceDraw) drawScene();
      } else if (dialogState == 1) {
          if (needsRedraw || forceDraw) {
          drawScene();

          if (bigBoxes && hasFocus) {
          int selCode = activeCount;
          int shakeAdj = shakeX;
          int shakeAdj2 = shakeY;
          int boxX = shakeAdj + 46, boxY = shakeAdj2 + 63;
          int boxHeight = sprites[83].getHeight(), boxWidth = sprites[83].getWidth();
             // Height for three text lines plus padding, e.g. height 20 and width 4 give (24 * 3)
             // - 4 + 18 = 86.
             int boxHeightBig = (boxHeight + boxWidth) * 3 - boxWidth + 18;

          screenGraphics.setColor(-1341058799);
          fillRect2(screenGraphics, boxX + 1, boxY + 1, 545, boxHeightBig - 1);

             // The two clipped outline passes leave a 15-pixel gap at boxOffsetX; the top edge is
             // closed by a line and the bottom is left open for the tip frame.
             int boxOffsetX = getRowOffset(selCode, shakeAdj);
          saveClip();
          setClipRegion(screenGraphics, boxX, 0, boxOffsetX - boxX, 360, true, screenHeight);
          screenGraphics.setColor(16777215);
          drawRoundedBox(screenGraphics, boxX, boxY, 546, boxHeightBig, 9, 9);

          setClipRegion(screenGraphics, (boxOffsetX + 15), 0, (546 - (boxOffsetX + 15) + boxX + 1), 360, true, screenHeight);
          screenGraphics.setColor(16777215);
          drawRoundedBox(screenGraphics, boxX, boxY, 546, boxHeightBig, 9, 9);
          restoreClip();

          screenGraphics.setColor(16777215);
          drawLine(screenGraphics, boxOffsetX, boxY, boxOffsetX + 15, boxY);
          if (selCode > -1) {
              int tipY = boxY + boxHeightBig;
                 int tileIndex = -1;
                 switch (selCode) {
                   // Panels 0 and 1 use tip frame 65 and panels 2 and 3 use frame 66.
                   case 0: case 1: tileIndex = 65; break;
                   case 2: case 3: tileIndex = 66;
                 }
               if (tileIndex != -1) sprites[1].drawFrame(screenGraphics, tileIndex, getRowOffset(selCode, shakeAdj), tipY, 0, 0, 0);
          }

          if (showButtons) {
              int btnWidth = sprites[1].getGlyphWidth(33), btnHeight = sprites[1].getGlyphHeight(33);
              int btn1y = (boxY + boxHeightBig) - (btnHeight >> 1) - 2;
              // Centres the confirm button on the box's bottom-right corner, offset 2 pixels
              // inward.
              int btn1x = (boxX + 546) - (btnWidth >> 1) - 2;
              buttons[0].x = btn1x;
              buttons[0].y = btn1y;
              buttons[0].advance();
              if (buttons[1].state != -1) {
                  renderer.setPadding(0, 7, 7, 7, 7);
                  renderer.drawItemAt(screenGraphics, cursorWidget, 34, 35, boxX - 20, boxY + (boxHeightBig >> 1), 0, 52, -1, 0);
                  renderer.resetPadding();
              }
              if (buttons[2].state != -1) {
                  renderer.setPadding(0, 7, 7, 7, 7);
                  renderer.drawItemAt(screenGraphics, cursorWidget, 36, 37, (boxX + 546) + 20, boxY + (boxHeightBig >> 1), 0, 54, -1, 0);
                  renderer.resetPadding();
              }
              renderer.addEntry(0, 0, 640, 360, 20, 53, 0);
              if (!cancelled) cancelled = true;
          }
          }
          }
      // The text is drawn on every call in state 1 while focused, even when the scene was not
      // redrawn.
      if (bigBoxes && hasFocus) {
          int shakeAdj = shakeX;
          int shakeAdj2 = shakeY;
          // Fewer than three lines sit lower (y 91) with a small inset; full pages use y 72 and
          // inset 20.
          int dialogY = textLines < 3 ? 86 + 5 : 66 + 6 ;
          int textInset = textLines < 3 ? 6 : 20;
          sprites[83].drawMessage(screenGraphics, message, messageChars, shakeAdj + 78, dialogY + shakeAdj2, textStart, textLines, textInset, pendingRelease);
      }

          } else if ((dialogState == 2) && (needsRedraw || forceDraw)) drawScene();
      }
      // The paused flag is set unless peekPreviousId returns 28.
      if (peekPreviousId() != 28) paused = true;
   }

   private static void updateDialog(boolean showButtons, boolean animReset)
   {
      switch (dialogState) {
               case 2:
                   boolean changeState2 = animateLanes();
          if (changeState2) {
              resetTarget();
          }
                   needsRedraw = true;
                   break;
          
                case 0:
          boolean changeState = animateLanes();
          if (changeState) {
              dialogState = 1;
          }
                  needsRedraw = true;
          break;
          
               case 1:
          // The shake counts down by frameDelta; on expiry the offsets return to zero so the box
          // settles exactly.
          if (selectedObject > 0) {
              selectedObject -= frameDelta;

              if (selectedObject <= 0) {
                  selectedObject = 0;
                  shakeX = (shakeY = 0);
              } else {
                  // Jitter comes from randomInRange(0, 3) shifted down by 4 on each axis.
                  shakeX = randomInRange(0, 3) - 4;
                  shakeY = randomInRange(0, 3) - 4;
              }

              needsRedraw = true;
          }
          if (!hasFocus) {
              // Focus comes back when updateLanes succeeds; key 8 is then recorded and the script
              // resumes.
              if (hasFocus = (updateLanes()))
               {
                  setLastKey(8);
                  runScript();
          }

              needsRedraw = true;
          } else {
              updateLanes();

          if (showButtons && isDialogOpen()) {
                  int updateButtons = findNegativeKeySlot();
                  // Confirm keys finish the dialog near the end (key 4, runScript) or act as next
                  // page otherwise, but only once the selection is synced; before that they only
                  // sync it.
                  if (updateButtons == 5 || updateButtons == 11) {
                       if (isNearEnd()) {
                           if (isSelectionSynced()) {
                          playMusic(4);
                          setLastKey(4);
                          runScript();
                          needsRedraw = true;
                           } else {
                               syncSelection();
                           }
                       }
                   else if (isSelectionSynced()) {
                      playMusic(4);
                      nextPage();
                      needsRedraw = true;
                       } else {
                           syncSelection();
                       }
                  }

                  if (updateButtons == 4 || updateButtons == 12) {
                      if (!isNearEnd()) {
                          if (isSelectionSynced()) {
                              playMusic(4);
                              nextPage();
                              needsRedraw = true;
                          } else syncSelection();
                      } else syncSelection();
                  }
                  // Previous-page keys work from any page but the first and do not need a synced
                  // selection.
                  if (updateButtons == 3 || updateButtons == 10) {
                      if (!isAtStart()) {
                          playMusic(4);
                          previousPage();
                          needsRedraw = true;
                      }
                  }
              }

          // Keeps reveal progress at or above the floor that showDialog computed.
          if (pendingRelease < textMinProgress) {
              pendingRelease = textMinProgress;
          }

          // Buttons show only once the selection is synced, and play is called only when the state
          // differs, so a running animation is not restarted every frame.
          if (isSelectionSynced()) {
                   if (!isAtStart()) {
                       if (buttons[1].state != 23) buttons[1].play(23, -1);
                   } else buttons[1].play(-1, -1);
                   if (!isNearEnd()) {
                       if (buttons[2].state != 24) buttons[2].play(24, -1);
                   } else buttons[2].play(-1, -1);
              if (buttons[0].state != 20) {
                 buttons[0].play(20, -1);
              }
                  } else {
              buttons[0].play(-1, -1);
                      buttons[1].play(-1, -1);
                      buttons[2].play(-1, -1);
              }
          // Each visible button advances by frameDelta and keeps the screen redrawing while it
          // animates.
          if (buttons[0].state != -1) {
              buttons[0].tick(frameDelta);
              needsRedraw = true;
          }

          if (buttons[1].state != -1) {
              buttons[1].tick(frameDelta);
              needsRedraw = true;
          }

          if (buttons[2].state != -1) {
              buttons[2].tick(frameDelta);
              needsRedraw = true;
          }
          }
                   break;
      }
      if (animReset) {
          Sprite.updateSprites();
      needsRedraw = true;
      }
   }

   /**
    * True only in the interactive state 1, where page and confirm keys are read.
    */
   private static boolean isDialogOpen()
   {
      return dialogState == 1 ;
   }
}
