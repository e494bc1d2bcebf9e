/*
 * Runs the game canvas. Each paint call turns key events into per-frame key counts, measures frame
 * time, draws the layered scene and the sliding soft-key HUD, and then may copy an offscreen image
 * to the screen. keyPressed and keyReleased write only keyHeldCounts. paint copies these into
 * keyPressCounts, and the find*KeySlot helpers scan that copy. Fixed-point helpers use 8
 * fractional bits and a quarter-wave sine table. Resources come from a sectioned archive:
 * openLevel reads its header, and loadCompressedResource returns one section, either raw or
 * unpacked by a range decoder that keeps its state in static fields.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all instances share one set of key, timing and loader state.
 */
public final class GameCore
    extends Canvas
    implements BuildFlags, MoveSink, Runnable {
  private static int stateTimer;

  private static int pendingState;

  public static HudPainter renderer;

  private static int cameraX2;

  private static int cameraY2;

  private static int[][] tileMap;

  private static int currentLevel;

  private static int animTick;

  static int selectedIndex;

  static boolean paused;

  static int[] scoreValues;

  private static boolean needsRedraw3;

  private static boolean hasBonus;

  private static boolean confirmed2;

  private static int menuPage;

  private static int currentState;

  private static String statusText;

  private static int[] columnOffsets;

  private static int[] rowOffsets;

  private static int messageCount;

  private static Entity[] entities;

  private static Entity[] activeEntities;

  private static int actionState;

  static Entity activeSound;

  private static int cursorX;

  private static int cursorY;

  static int tickCount;

  private static int scrollX;

  private static int scrollY;

  private static Animator[] menuItems;

  private static short[][] mapColumns;

  private static int loopCounter;

  private static int sticksCount;

  private static short[][] enemyData;

  private static Animator selector;

  private static Entity playerEntity;

  static int cameraMode;

  private static int[] enemyProgress;

  private static Animator[] buttons;

  private static boolean actorAActive;

  private static boolean actorBActive;

  private static boolean actorCActive;

  private static Animator text;

  private static Animator hintText;

  private static String bannerText;

  private static String statusText2;

  private static String statusText3;

  private static boolean buttonHeld;

  private static Animator text2;

  private static String debugHintText;

  private static Image backgroundImage;

  private static boolean redrawBackground;

  private static Image[] images;

  public static Renderer[] sprites;

  private static Renderer cursorWidget;

  public static boolean needsRedraw;

  public static Graphics graphics = null;

  private static Graphics bufferGraphics = null;

  private static Graphics overlayGraphics = null;

  static boolean isSuspended;

  static int lastKey4;

  private static long currentTime;

  static boolean forceDraw;

  /**
   * The soft keys drawn at x 29 and 611 sit the same distance from each edge of this 640-wide
   * screen.
   */
  static int screenWidth = 640;

  static int screenHeight = 360;

  /**
   * Set while paint runs. A paint that arrives while it is set returns at once, so frames never
   * overlap.
   */
  private static boolean isStarting;

  /**
   * Milliseconds since the previous paint, clamped to 0..1000, so a clock jump or long pause moves
   * timers by at most one second.
   */
  static int frameDelta;

  private static long lastFrameTime2;

  private static int elapsedTotal;

  private static int frameTally;

  /**
   * Per-frame copy of keyHeldCounts. A positive value means held for that many frames, a negative
   * value means released since the last frame, and zero means idle.
   */
  private static byte[] keyPressCounts;

  private static byte[] keyHeldCounts;

  /**
   * While positive, all key input is discarded every frame. The value 2147483647 is never
   * decremented, so it blocks input until it is changed elsewhere.
   */
  private static int delayTicks;

  /**
   * Overrides from key code to slot, written by setKeyState and checked before codeToKeyMap.
   */
  private static Hashtable cache;

  private static Hashtable codeToKeyMap;

  private static int keyCount = 24;

  static final int tileSize;

  private static Random random;

  /**
   * Quarter-wave table indexed 0..angle90. sineLookup mirrors it into the other three quadrants.
   */
  private static int[] mathSin;

  private static int angle90;

  private static int angle180;

  private static int angle270;

  /**
   * Used as a bit mask (angle360 - 1), so the wrap is only correct when it is a power of two.
   */
  private static int angle360;

  private static String currentResourceName;

  private static InputStream resourceStream;

  /**
   * Chooses the source in openStream: 1 is a classpath resource, 3 is resourceBuffer from
   * resourcePos, and 2 gives no stream.
   */
  private static int loadingMode;

  private static byte[] resourceBuffer;

  private static int resourcePos;

  private static int bytesRead;

  private static short lastOffset;

  private static int[] blockOffsets;

  private static short offsetCount;

  /**
   * Start index of each section. buildOffsetTable takes the difference of neighbouring entries to
   * get a section's entry count.
   */
  private static short[] offsetTable2;

  private static int currentSection;

  private static boolean compressed;

  /**
   * The compressed input, with its cursor inputPos, rangeLow and rangeCode, is shared with
   * decodeBit, so only one decode can run at a time.
   */
  private static byte[] decodeBuffer;

  private static int decodeLimit;

  private static long rangeLow;

  private static long rangeCode;

  private static byte[] decodedData;

  private static int inputPos;

  private static short[] bitProbs;

  private static String countryKr;

  private static String countryEn;

  private static String countryCn;

  private static String countryPl;

  private static boolean offscreenEnabled;

  private static boolean effectsReady;

  /**
   * paint reads and clears entry [1][4]; a nonzero value skips one offscreen copy.
   */
  static int[][] effectParams;

  private static Image offscreenImage;

  private static Graphics bufferGraphics2;

  private static int resetCounter;

  private static int drawCounter;

  public final void paint(Graphics g) {
    overlayGraphics = g;
    if (isSuspended || isStarting) {
      return;
    }
    isStarting = true;
    // The copy is taken before the update, so a fresh press is seen as 1 this frame and as 2 the
    // next. A release (negative) is reported once and then cleared. Counts stop at 126 so the byte
    // never wraps. Slots 18 and up are negated right after counting, so they show as pressed for
    // one frame and released the next, even while the key stays down.
    for (int i = 0; i < keyCount; i++) {
      keyPressCounts[i] = keyHeldCounts[i];
      if (keyHeldCounts[i] != 0) {
        if (keyHeldCounts[i] < 0) {
          keyHeldCounts[i] = 0;
        }
        else if (keyHeldCounts[i] < 126) {
          keyHeldCounts[i]++;
          if (i >= 18) {
            keyHeldCounts[i] = (byte) ( -keyHeldCounts[i]);
          }
        }
      }
    }
    if (delayTicks > 0) {
      if (delayTicks != 2147483647) {
        // This uses the previous frame's frameDelta, because the new value is only computed below.
        delayTicks -= frameDelta;
      }
      clearKeyBuffers();
    }
    currentTime = System.currentTimeMillis();
    frameDelta = (int) (currentTime - lastFrameTime2);
    if (frameDelta < 0) {
      frameDelta = 0;
    }
    if (frameDelta > 1000) {
      frameDelta = 1000;
    }
    lastFrameTime2 = currentTime;
    elapsedTotal += frameDelta;
    frameTally++;
    try {
      // The offscreen buffer is drawn into only while drawCounter or resetCounter is nonzero;
      // otherwise drawing goes straight to the screen Graphics.
      if (offscreenEnabled &&
          (drawCounter != 0 || resetCounter != 0) ? true : false) {
        bufferGraphics = bufferGraphics2;
        graphics = bufferGraphics;
      }
      else {
        bufferGraphics = g;
        graphics = bufferGraphics;
      }
      setClipRegion(graphics, 0, 0, screenWidth, screenHeight, true,
                    screenHeight);
      // A normal frame draws only layer currentLevel. A requested redraw repaints layers 0 through
      // currentLevel in order, setting cameraX2 and animTick before each dispatchPhase(2) call.
      if (!needsRedraw && !forceDraw) {
        cameraX2 = tileMap[currentLevel][0];
        animTick = currentLevel;
        if (confirmed2) {
          refreshView();
          confirmed2 = false;
        }
        dispatchPhase(2);
      }
      else {
        for (int i1 = 0; i1 <= currentLevel; i1++) {
          cameraX2 = tileMap[i1][0];
          animTick = i1;
          // During a full redraw, the view refresh happens once, at the top layer, and only when
          // redrawBackground is set.
          if (i1 == currentLevel && redrawBackground && confirmed2) {
            refreshView();
            confirmed2 = false;
          }
          dispatchPhase(2);
        }
      }
      setClipRegion(graphics, 0, 0, screenWidth, screenHeight, true,
                    screenHeight);
      if (confirmed2) {
        refreshView();
      }
      if (needsRedraw3) {
        // enemyProgress[0] is used as a percentage that slides the HUD into place. i2 runs from
        // -61 at 0 to 0 at 100, and by_2 runs from the bar height plus one down to 0. For by = 41
        // and phase 50, by_2 = 41 - 20 = 21.
        int phase = enemyProgress[0];
        int i2 = -(61 - (phase * 61) / 100);
        int by = sprites[9].getFrameHeight(0) + 1;
        int by_2 = by - (by * phase) / 100;
        sprites[9].drawFrame(graphics, 0, screenWidth >> 1, screenHeight + by_2, 0, 0, 0);
        // soft key layout, mirrored when the flag is set
        int rightState = 9;
        int leftPage = 8;
        int rightFrom = 16;
        int leftFrom = 14;
        int rightTo = 17;
        int leftTo = 15;
        if (BuildFlags.notDebug) {
          rightState = 8;
          leftPage = 9;
          rightFrom = 14;
          leftFrom = 16;
          rightTo = 15;
          leftTo = 17;
        }
        // Both soft keys are drawn at y = by_2 + 332, so they slide together with the bar.
        if (menuPage == leftPage) {
          renderer.setPadding(0, 7, 7, 7, 7);
          renderer.drawItemHeld(graphics, cursorWidget,
                                leftFrom, leftTo,
                                29, by_2 + 332, 0, -6, 0, 0,
                                true);
          renderer.resetPadding();
        }
        if (currentState == rightState) {
          renderer.setPadding(0, 7, 7, 7, 7);
          if (cameraX2 != 17 || cameraY2 != 33) {
            renderer.drawItemHeld(graphics, cursorWidget,
                                  rightFrom, rightTo,
                                  611, by_2 + 332,
                                  0, -7, 0, 0, true);
          }
          renderer.resetPadding();
        }
        // Frames 18..19 go on the left for menuPage 2 in the flagged build, and otherwise on the
        // right for currentState 2. The else keeps them from appearing on both sides.
        if (BuildFlags.notDebug && menuPage == 2) {
          renderer.setPadding(0, 7, 7, 7, 7);
          renderer.drawItemHeld(graphics, cursorWidget,
                                18, 19,
                                29, by_2 + 332, 0, -6, 0, 0,
                                true);
          renderer.resetPadding();
        }
        else if (currentState == 2) {
          renderer.setPadding(0, 7, 7, 7, 7);
          renderer.drawItemHeld(graphics, cursorWidget,
                                18, 19,
                                611, by_2 + 332, 0, -7, 0, 0,
                                true);
          renderer.resetPadding();
        }
        int i3 = countMatching(2);
        int j3 = countMatching(1);
        int k1 = i2 + 30 - 15;
        sprites[84].fixedWidth = true;
        sprites[84].setPalette(3);
        sprites[84].drawString(graphics, "/", 103, k1, 3);
        // Bit 8 of the millisecond clock flips every 256 ms, so an active flag makes the number
        // alternate between palette 3 and palette 2 about twice a second.
        if ( (actorCActive && (System.currentTimeMillis() & 256L) != 0L) ||
            !actorCActive) {
          sprites[84].setPalette(3);
        }
        else {
          sprites[84].setPalette(2);
        }
        sprites[84].drawString(graphics, "" + sticksCount, 96, k1, 10);
        sprites[84].setPalette(3);
        sprites[84].drawString(graphics, "" + loopCounter, 110, k1, 6);
        sprites[84].setPalette(3);
        sprites[84].drawString(graphics, "/", 547, k1, 3);
        if ( (actorBActive && (System.currentTimeMillis() & 256L) != 0L) ||
            !actorBActive) {
          sprites[84].setPalette(3);
        }
        else {
          sprites[84].setPalette(2);
        }
        sprites[84].drawString(graphics, "" + "" + i3, 540, k1, 10);
        if ( (actorAActive && (System.currentTimeMillis() & 256L) != 0L) ||
            !actorAActive) {
          sprites[84].setPalette(3);
        }
        else {
          sprites[84].setPalette(2);
        }
        sprites[84].drawString(graphics, "" + (i3 + j3), 554, k1, 6);
        sprites[84].fixedWidth = false;
        sprites[9].getFrameWidth(17);
        int leftHeight = sprites[9].getFrameHeight(17);
        int rightWidth = sprites[9].getFrameWidth(19);
        int rightHeight = sprites[9].getFrameHeight(19);
        // buttons[5] and buttons[6] are placed 13 px in from each edge, centred vertically on the
        // counter row, and then refreshed.
        Animator widget1 = buttons[5];
        widget1.x = 13;
        widget1.y = k1 - leftHeight / 2 + 15;
        widget1 = buttons[6];
        widget1.x = screenWidth - 13 - rightWidth;
        widget1.y = k1 - rightHeight / 2 + 15;
        buttons[5].refresh();
        buttons[6].refresh();
        if ( (actionState == 1) || (actionState == 2) ||
            (actionState == 3)) {
          if (activeSound != null) {
            switch (activeSound.state[13]) {
              case 0:
                getString(1321);
                break;

              case 1:
                getString(1322);
                break;

              case 2:
                getString(1323);
                break;

              case 3:
                getString(1324);
                break;

              case 4:
                getString(1322);
                break;

              case 6:
                getString(1325);
                break;

              case 7:
                getString(1326);
                break;
            }
          }
        }
        else if ( (actionState == 0) && (cameraMode == 0)) {
          getString(1321);
        }
      }
      if (hasBonus && !buttonHeld) {
        showBonus();
      }
      if (!redrawBackground && isScriptRunning()) {
        if (isScriptRunning()) {
          drawOverlay();
        }
      }
      else {
        drawOverlay();
      }
      // Cleared after every frame, so a request for a full-layer redraw lasts one frame; forceDraw
      // is not cleared here.
      needsRedraw = false;
      clearMessages();
      // drawCounter is reset whether or not the copy was skipped. Anchor 20 is TOP | LEFT, so the
      // image covers the screen from the origin.
      if (offscreenEnabled && effectsReady) {
        boolean skipBlit = false;
        if (effectParams[1][4] != 0) {
          skipBlit = true;
        }
        effectParams[1][4] = 0;
        if (drawCounter != 0 || resetCounter != 0) {
          if (!skipBlit) {
            g.drawImage(offscreenImage, 0, 0, 20);
          }
          drawCounter = 0;
        }
      }
    }
    catch (Exception exception1) {
      lastKey4 = -1;
    }
    isStarting = false;
    overlayGraphics = null;
  }

  /**
   * Records a new press as count 1. A key already counted as held is ignored, so repeated press
   * events do not restart the count, and a pending release is overwritten. Unmapped codes land in
   * slot 0.
   */
  protected final void keyPressed(int i) {
    byte j = getKeyState(i);
    if (keyHeldCounts == null) {
      return;
    }
    if (keyHeldCounts[j] > 0) {
      return;
    }
    else {
      if (keyHeldCounts[j] < 0) {
        keyHeldCounts[j] = 0;
      }
      if (keyHeldCounts[j] < 126) {
        keyHeldCounts[j]++;
      }
      else {
        return;
      }
    }
  }

  /**
   * Negates the held count, so the next paint reports a release for one frame. A release without a
   * counted press is ignored.
   */
  protected final void keyReleased(int i) {
    byte j = getKeyState(i);
    if (keyHeldCounts == null) {
      return;
    }
    if (keyHeldCounts[j] > 0) {
      keyHeldCounts[j] = (byte) ( -keyHeldCounts[j]);
    }
    else {
      return;
    }
  }

  /**
   * Replaces any existing override for key code i with slot j. The flag is not read.
   */
  private static void setKeyState(boolean flag, int i, int j) {
    Integer integer = new Integer(i);
    if ( (Integer) cache.get(integer) != null) {
      cache.remove(integer);
    }
    cache.put(integer, new Integer(j));
  }

  /**
   * Overrides in cache take priority over codeToKeyMap. An uninitialised cache or an unknown code
   * gives slot 0, and the slot is narrowed to a byte.
   */
  private static byte getKeyState(int i) {
    Integer key = new Integer(i);
    Integer integer;
    if (cache == null) {
      return (byte) 0;
    }
    if ( (integer = (Integer) cache.get(key)) != null) {
      return integer.byteValue();
    }
    if ( (integer = (Integer) codeToKeyMap.get(key)) != null) {
      return integer.byteValue();
    }
    return (byte) 0;
  }

  /**
   * Drops pending presses and releases. Does nothing before both arrays exist.
   */
  private static void clearKeyBuffers() {
    if (keyPressCounts == null || keyHeldCounts == null) {
      return;
    }
    for (int i = 0; i < keyCount; i++) {
      keyPressCounts[i] = 0;
      keyHeldCounts[i] = 0;
    }
  }

  /**
   * Scans from the highest slot down, so when several keys are held the highest index wins.
   * Returns -1 when none is held.
   */
  private static int findPositiveKeySlot() {
    int index = keyCount;
    while ( (--index) >= 0) {
      if (keyPressCounts[index] > 0) {
        return index;
      }
    }
    return -1;
  }

  /**
   * A count of exactly 1 marks the first frame of a press, so this finds keys pressed this frame.
   */
  private static int findOneKeySlot() {
    int index = keyCount;
    while ( (--index) >= 0) {
      if (keyPressCounts[index] == 1) {
        return index;
      }
    }
    return -1;
  }

  /**
   * A negative count marks a key released since the previous frame.
   */
  private static int findNegativeKeySlot() {
    int index = keyCount;
    while ( (--index) >= 0) {
      if (keyPressCounts[index] < 0) {
        return index;
      }
    }
    return -1;
  }

  /**
   * Returns min + |nextInt| % (max - min), which lies in [min, max) when max > min; for example,
   * min 3 and max 7 give 3 to 6. Equal bounds return max without drawing a number.
   */
  private static int randomInRange(int min, int max) {
    if (min != max) {
      int val;
      if ( (val = random.nextInt()) < 0) {
        val = -val;
      }
      return min + val % (max - min);
    }
    return max;
  }

  /**
   * Folds the masked angle onto the table. With angle360 = 256 and angle90 = 64, angle 200 is past
   * angle270 (192), so it returns mathSin[56].
   */
  private static int sineLookup(int angle) {
    if (angle < 0) {
      angle = -angle;
    }
    angle &= angle360 - 1;
    if (angle <= angle90) {
      return mathSin[angle];
    }
    else if (angle < angle180) {
      return -mathSin[angle180 - angle];
    }
    else if (angle <= angle270) {
      return -mathSin[angle - angle180];
    }
    else {
      return mathSin[angle360 - angle];
    }
  }

  /**
   * Returns cosine over sine scaled by 256, taking the cosine as the sine of angle90 - angle. A
   * zero sine returns Integer.MAX_VALUE instead of dividing.
   */
  private static int cotangentLookup(int angle) {
    int denom;
    if ( (denom = sineLookup(angle)) == 0) {
      return 2147483647;
    }
    int nom = sineLookup(angle90 - angle);
    int result;
    result = (nom << 8) / denom;
    return result;
  }

  /**
   * Bisects [lo, hi], raising result while value exceeds the cotangent at mid and lowering hi
   * otherwise, until the two are adjacent. hi wins if value also reaches its cotangent. mid is
   * (result + hi) >> 1, because + binds tighter than >>.
   */
  private static int binarySearchAngle(int lo, int hi, int value) {
    int result = lo;
    while ( (result + 1) < hi) {
      int mid = result + hi >> 1;
      if (value > cotangentLookup(mid)) {
        result = mid;
        continue;
      }
      hi = mid;
    }
    if (value >= cotangentLookup(hi)) {
      return hi;
    }
    return result;
  }

  /**
   * Multiplies two 8.8 fixed-point values in 64 bits, so the product cannot overflow before the
   * shift. tileSize >> 1 is added as the rounding term.
   */
  private static int fixedMultiply(int a, int b) {
    return (int) ( ( (long) a * (long) b + (long) (tileSize >> 1)) >> 8);
  }

  /**
   * Divides in 8.8 fixed point and rounds half up. For a = 768 (3.0) and b = 512 (2.0): 393216 /
   * 512 = 768, plus 1 is 769, shifted right once gives 384 (1.5).
   */
  private static int fixedDivide(int a, int b) {
    return (int) ( ( ( (long) a << 8 << 1) / (long) b + 1L) >> 1);
  }

  // Reads one section; packed sections are LZMA-style range coded
  private static byte[] loadCompressedResource(int i) {
    // j is the stored byte length of the section, as given by selectSection.
    int j = selectSection(i);
    byte abyte0[] = null;
    if (compressed) {
      // Any exception while reading or decoding is swallowed, and the method then returns null.
      try {
        // One spare byte is allocated and later set to 0xFF, so a read just past the stored bytes
        // still returns a value.
        byte abyte1[] = new byte[j + 1];
        readFully(resourceStream, abyte1, 0, j);
        int l = 0;
        // Bytes 5..8 hold the unpacked size, little-endian. Byte 0 is the properties byte, and the
        // coded data starts at byte 13.
        for (int k = 0; k < 4; k++) {
          l += (abyte1[k + 5] & 0xff) << (k << 3);
        }
        // The properties byte packs (k1 * 5 + i2) * 9 + lc. For 93: k1 = 2, and the remainder 3
        // gives i2 = 0 and lc = 3, so 1846 + (768 << 3) = 7990 probabilities are allocated; the
        // shift is by lc + i2.
        int props = abyte1[0] & 0xff;
        int k1 = props / 45;
        int rest = props % 45;
        int i2 = rest / 9;
        int lc = rest % 9;
        int j2 = 1846 + (768 << lc + i2);
        decodedData = new byte[l];
        bitProbs = new short[j2];
        int probBytes = j2 << 1;
        int probsNeeded = 1846 + (768 << lc + i2);
        int state = 0;
        int matchFlag = 0;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outPos = 0;
        // posMask keeps the low k1 bits of the output position for match contexts, and
        // literalPosMask keeps i2 bits for literal contexts.
        int posMask = (1 << k1) - 1;
        int literalPosMask = (1 << i2) - 1;
        if (probBytes >= probsNeeded << 1) {
          for (int k4 = 0; k4 < probsNeeded; k4++) {
            bitProbs[k4] = 1024;
          }
          decodeBuffer = abyte1;
          decodeLimit = abyte1.length;
          inputPos = 13;
          rangeCode = 0L;
          rangeLow = 4294967295L;
          abyte1[decodeLimit - 1] = -1;
          for (int l4 = 0; l4 < 5; l4++) {
            rangeCode = rangeCode << 8 |
                (long) (decodeBuffer[inputPos++] & 0xff);
          }
          while (outPos < l) {
            int posState = outPos & posMask;
            // A 0 bit means a literal. Its 768-entry probability block is chosen from the low
            // position bits and the top lc bits of the previous byte.
            if (decodeBit( (state << 4) + posState) == 0) {
              int probBase = 1846 + 768 *
                  ( ( (outPos & literalPosMask) << lc) +
                   ( (prevByte & 0xff) >> 8 - lc));
              // After a literal the state steps back: states below 4 become 0, states 4..9 lose 3,
              // and higher states lose 6.
              if (state < 4) {
                state = 0;
              }
              else if (state < 10) {
                state -= 3;
              }
              else {
                state -= 6;
              }
              // Straight after a match, the literal is decoded against the byte at distance rep0,
              // using each matched bit as context until the first mismatch. From there, plain
              // decoding finishes the remaining bits.
              if (matchFlag != 0) {
                byte matchByte = decodedData[outPos - rep0];
                int symbol = 1;
                do {
                  int matchBit = matchByte >> 7 & 1;
                  matchByte <<= 1;
                  int bit = decodeBit(probBase + (matchBit + 1 << 8) + symbol);
                  symbol = symbol << 1 | bit;
                  if (matchBit != bit) {
                    for (;
                         symbol < 256;
                         symbol = symbol << 1 | decodeBit(probBase + symbol)) {
                    }
                    break;
                  }
                }
                while (symbol < 256);
                prevByte = symbol & 0xff;
                matchFlag = 0;
              }
              else {
                // Builds the byte most significant bit first: symbol starts at 1 and stops at 256
                // after eight bits.
                int symbol = 1;
                while ( (symbol = symbol << 1 |
                         decodeBit(probBase + symbol)) < 256) {
                }
                prevByte = symbol & 0xff;
              }
              decodedData[outPos++] = (byte) prevByte;
              continue;
            }
            matchFlag = 1;
            int len;
            // A 1 here means a repeated distance. The nested bits choose between copying a single
            // byte at rep0, reusing rep0 with a decoded length, or moving rep1, rep2 or rep3 to
            // the front.
            if (decodeBit(state + 192) == 1) {
              if (decodeBit(state + 204) == 0) {
                if (decodeBit(240 + (state << 4) + posState) == 0) {
                  state = state < 7 ? 9 : 11;
                  prevByte = decodedData[outPos - rep0] & 0xff;
                  decodedData[outPos++] = (byte) prevByte;
                  continue;
                }
              }
              else {
                // The chosen older distance becomes rep0 and the distances ahead of it shift down
                // one place, keeping the four most recent distances in order.
                int dist;
                if (decodeBit(state + 216) == 0) {
                  dist = rep1;
                }
                else {
                  if (decodeBit(state + 228) == 0) {
                    dist = rep2;
                  }
                  else {
                    dist = rep3;
                    rep3 = rep2;
                  }
                  rep2 = rep1;
                }
                rep1 = rep0;
                rep0 = dist;
              }
              len = decodeLength(1332, posState);
              state = state < 7 ? 8 : 11;
            }
            else {
              // New match: the recent distances shift down, and a fresh rep0 is decoded from a
              // 6-bit slot. Lengths of 3 and above share one slot table.
              rep3 = rep2;
              rep2 = rep1;
              rep1 = rep0;
              state = state < 7 ? 7 : 10;
              len = decodeLength(818, posState);
              int posSlot;
              if ( (posSlot = decodeBitTree(432 + ( (len < 4 ? len : 3) << 6),
                                            6)) >= 4) {
                // Slots 4 and up give base (2 or 3) << numDirectBits plus extra bits. Slot 6 gives
                // numDirectBits = 2 and base = 8, so rep0 is 8..11 before the increment.
                int numDirectBits = (posSlot >> 1) - 1;
                int base = (2 | posSlot & 1) << numDirectBits;
                if (posSlot < 14) {
                  rep0 = base + decodeReverseBits(base + 688 - posSlot - 1,
                                                  numDirectBits);
                }
                else {
                  // Large distances take their middle bits straight from the coder by halving the
                  // range, and their last four bits from a reversed bit tree. range and code are
                  // copied into locals and written back afterwards.
                  long range = rangeLow;
                  long code = rangeCode;
                  int direct = 0;
                  for (int n = numDirectBits - 4; n > 0; n--) {
                    range >>= 1;
                    direct <<= 1;
                    if (code >= range) {
                      code -= range;
                      direct |= 1;
                    }
                    // Renormalises when the range drops below 2^24, shifting in the next input
                    // byte.
                    if (range < 16777216L) {
                      range <<= 8;
                      code = code << 8 |
                          (long) (decodeBuffer[inputPos++] & 0xff);
                    }
                  }
                  rangeLow = range;
                  rangeCode = code;
                  rep0 = base + (direct << 4) + decodeReverseBits(802, 4);
                }
              }
              else {
                rep0 = posSlot;
              }
              // Stored distances are one less than the real distance, so rep0 = 0 copies the
              // previous byte.
              rep0++;
            }
            // Lengths are stored minus 2. The copy stops at the declared size, even when the match
            // would run past it.
            len += 2;
            do {
              prevByte = decodedData[outPos - rep0] & 0xff;
              decodedData[outPos++] = (byte) prevByte;
            }
            while (--len > 0 && outPos < l);
          }
        }
        // The tables are released before returning. Only the output is handed back, and its static
        // reference is cleared.
        bitProbs = null;
        decodeBuffer = null;
        System.gc();
        bytesRead += j;
        abyte0 = decodedData;
        decodedData = null;
      }
      catch (Exception _ex) {
      }
    }
    else {
      abyte0 = new byte[j];
      readBytesInto(abyte0, 0, (abyte0).length);
    }
    return abyte0;
  }

  /**
   * Finds the current section's entry count from offsetTable2, using lastOffset as the end of the
   * last section, and reads that many little-endian ints plus one. For example, starts 0 and 5
   * give 6 ints.
   */
  private static void buildOffsetTable() {
    int j;
    if (currentSection == offsetCount - 1) {
      j = lastOffset - offsetTable2[currentSection];
    }
    else {
      j = offsetTable2[currentSection + 1] -
          offsetTable2[currentSection];
    }
    blockOffsets = new int[j + 1];
    for (int k_1 = 0; k_1 < j + 1; k_1++) {
      blockOffsets[k_1] = readLittleInt();
    }
  }

  /**
   * Reopens only when the name differs from the open one; a null name always reopens. It then
   * reads, in order: lastOffset, the section count, one start index per section, and section 0's
   * block offsets.
   */
  static final void openLevel(String s) {
    // Set before releaseStreams, so that call keeps resourceBuffer; the buffer is cleared
    // explicitly just after.
    loadingMode = 1;
    if (currentResourceName == null || s == null ||
        s.compareTo(currentResourceName) != 0) {
      releaseStreams();
      currentResourceName = s;
      resourceBuffer = null;
      resourcePos = 0;
      resourceStream = openStream(currentResourceName);
      lastOffset = (short) readLittleShort();
      offsetTable2 = new short[
          (offsetCount = (short) readLittleShort())];
      for (int i = 0; i < offsetCount; i++) {
        offsetTable2[i] = (short) readLittleShort();
      }

      currentSection = 0;
      buildOffsetTable();
    }
  }

  /**
   * Returns null for mode 2 and for any unknown mode. Mode 3 wraps the rest of resourceBuffer
   * without copying. Mode 1 looks the name up through String's class, so a name without a leading
   * / resolves under java/lang.
   */
  private static InputStream openStream(String s) {
    InputStream inputstream = null;
    if (loadingMode == 3) {
      inputstream = new ByteArrayInputStream(resourceBuffer,
          resourcePos,
          resourceBuffer.length -
          resourcePos);
    }
    else if (loadingMode == 2) {
      inputstream = null;
    }
    else if (loadingMode == 1) {
      inputstream = "".getClass().getResourceAsStream(s);
    }
    return inputstream;
  }

  /**
   * Closes the current stream, also drops the buffer for in-memory loading, and then requests
   * garbage collection.
   */
  private static void releaseStreams() {
    closeStreamHandle();
    if (loadingMode == 3) {
      resourceBuffer = null;
    }
    System.gc();
  }

  /**
   * Errors from close are ignored. bytesRead is reset even when no stream was open.
   */
  private static final void closeStreamHandle() {
    if (resourceStream != null) {
      try {
        resourceStream.close();
      }
      catch (Exception _ex) {
      }
      resourceStream = null;
    }
    bytesRead = 0;
  }

}
