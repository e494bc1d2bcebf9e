/*
 * Runs a screen whose text scrolls upward, built from text 95 filled with the MIDlet-Version
 * property, while a background index cycles and black bars frame the view, then hands control to a
 * menu. aboutScreen is called with a phase code. Scroll position and the visible line window are
 * static fields shared by the update and paint phases, so init must run first. stopLoopingCues
 * silences every cue flagged as looping.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {
   private static int pendingState;
   public static MoveQueue renderer;
   private static boolean paused;
   private static int returnScreen;
   private static int tileMap[][];
   static int uiScreen;
   private static int cursorHistory[];
   private static int spriteYs[];
   private static int scrollY;
   private static int menuSelection[];
   private static int menuScroll;
   private static int menuCursor;
   private static boolean menuOpen;
   private static Sprite buildings[];
   private static Sprite bullets[];
   private static int layoutTable[][][];
   private static boolean endingMode;
   private static int activeCues[];
   private static boolean cueLooping[];
   private static int animFrames[][][];
   private static int stageIndex;
   private static int stageTimer;
   private static short[] lineBreaks;
   private static String scrollText;
   /**
    * firstLine and lastLine bound a half-open window of wrapped lines: paint draws lastLine -
    * firstLine lines starting at firstLine, placed at y = scrollY.
    */
   private static int firstLine;
   private static int lastLine;
   private static int activeMinY;
   private static int activeMaxY;
   public static Renderer []sprites;
   private static Renderer cursorWidget;
   public static Graphics graphics = null;
   static int screenWidth = 640;
   static int screenHeight = 360;
   private static MIDlet midlet;
   static int frameTime;
   private static String statusText;

   // phase: 0 = init, 1 = update, 2 = paint, 4 = leave
   private static void aboutScreen(int phase) {
      if (phase == 0) {
         String template = getText(95);
         scrollText = template;
         String version = midlet.getAppProperty("MIDlet-Version");
         lineBreaks = wrapText(scrollText = formatText(template, new String[]{version}), 83, 0, screenWidth - 20);
         scrollY = activeMaxY;
         firstLine = 0;
         lastLine = 1;
         stageIndex = 0;
         stageTimer = 9000;
      }

      if (phase == 1) {
         // cycle the background every 9 seconds
         if ((stageTimer -= frameTime) <= 0) {
            // Advances the background index with wrap-around: with three frame sets, index 2
            // becomes 3, which exceeds 2 and returns to 0.
            stageIndex = stageIndex + 1 < 0 ? animFrames.length - 1 : stageIndex + 1 > animFrames.length - 1 ? 0 : stageIndex + 1;
            stageTimer = 9000;
         }

         int key = pollKey();
         int scrollSpeed = 4;
         // In ending mode this branch skips key 19, which is instead handled below, where it ends
         // the sequence.
         if (key == 19 && !endingMode) {
            playSound(15);
            if (returnScreen == 8) {
               setScreen(8, true);
            } else {
               menuSelection[0] = 0;
               setScreen(7, true);
            }

            menuCursor = 0;
            menuOpen = false;
            menuScroll = 0;
         } else if (key == 14 || key == 2) {
            scrollSpeed = 12;
         }

         if (!paused) {
            scrollY -= scrollSpeed;
         }

         int lineHeight = sprites[83].getHeight();
         int lineSpacing = sprites[83].getSpacing();
         boolean finished = false;
         if (!paused) {
            // A new line is revealed once the shown block has risen past its own height: with
            // activeMaxY 300, line height 20, spacing 4 and one line shown, lastLine grows when
            // scrollY drops below 276.
            if (scrollY > activeMinY && scrollY < activeMaxY - (lastLine - firstLine) * (lineHeight + lineSpacing)) {
               lastLine++;
            } else if (scrollY < activeMinY - (lineHeight + lineSpacing)) {
               scrollY = activeMinY;
               firstLine++;
               lastLine++;
            }

            // lineBreaks[0] holds the number of lines
            if (lastLine > lineBreaks[0]) {
               if (firstLine < lastLine - 1) {
                  lastLine--;
               } else {
                  firstLine = 0;
                  lastLine = 1;
                  scrollY = activeMaxY;
                  finished = true;
               }
            }
         }

         if ((key == 19 || finished) && endingMode) {
            endingMode = false;
            showTitleMessage(229, 0, false, false);
            enterState(6);
         }
      }

      if (phase == 2) {
         graphics.setColor(0);
         fillRect(graphics, 0, 0, screenWidth, screenHeight);
         // Text is drawn only while currentPhase() returns 30; otherwise the screen stays black.
         if (currentPhase() == 30) {
            sprites[83].drawLines(graphics, scrollText, lineBreaks, screenWidth >> 1, scrollY, firstLine, lastLine - firstLine, 17, -1);
            // The bars and strips are painted after the text, so lines that scroll into the top or
            // bottom 60 px are covered.
            fillRect(graphics, 0, 0, screenWidth, 60);
            drawGradientStrips(0, 60, screenWidth, 90, -16777216, 0, 32);
            drawGradientStrips(0, screenHeight - 150, screenWidth, 90, -16777216, 0, 16);
            fillRect(graphics, 0, screenHeight - 60, screenWidth, 60);
            int frameHeight = cursorWidget.getFrameHeight(34);
            renderer.begin(0, 14, 14, 14, 7);
            // Uses fixed x 320 and base 360, the centre and full height of the default 640x360
            // screen.
            renderer.drawFrames(graphics, cursorWidget, 34, 35, 5, 320, 360 - (frameHeight >> 1) - 7, 25, 56, 0, 0);
            renderer.end();
            sprites[84].setPalette(3);
            sprites[84].drawString(graphics, getText(74), screenWidth >> 1, 5, 17);
         }
      }

      if (phase == 4) {
         // Leaving goes to menu 5 in ending mode and to menu 2 otherwise.
         clearLayer(2, false);
         if (endingMode) {
            switchMenu(-1, 5, true);
            return;
         }

         switchMenu(-1, 2, true);
      }
   }

   private static void stopLoopingCues(boolean flag) {
      for (int i = 0; i < activeCues.length; i++) {
         if (cueLooping[i]) {
            setSlotState(activeCues[i], 65535, 1, 0);
         }
      }

      // With the flags discarded, a later call fails on the null array unless cueLooping is
      // reallocated first.
      cueLooping = null;
   }
}
