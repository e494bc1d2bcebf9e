/*
 * Renders the screens of a canvas game built around a play area anchored at 105,70 and sized
 * areaWidth by areaHeight, framed by a header background, a five-row side list, a percentage
 * readout, a progress bar and a 90x60 window at 365,100. drawScreen picks a layout from
 * screenState2 and calls the draw helpers. All helpers share the static graphics context and reset
 * the clip to the full screen after narrowing it. computeStats turns the counts of the five listed
 * slots into effect parameters that drawHudBar reads, and scrollPixels copies the block under the
 * crosshair into the window buffer.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable
{
	private static boolean busy;
	public static MoveQueue renderer;
	private static boolean paused;
	private static boolean paused2;
	private static int[][] layerTable;
	static int frameCounter;
	private static int loadStep;
	private static Sprite[] missiles;
	private static Sprite[] enemies;
	private static int timer;
	private static int timer2;
	private static int initTimer;
	private static int screenId;
	private static int timerStep;
	private static int waveTimer;
	private static int waveCount;
	private static int spawnTimer;
	private static int spawnStep;
	private static int spawnCount;
	private static String hintText;
	private static int dragMode;
	private static int focusIndex;
	private static int frameCounter2;
	private static int dragEnabled;
	/**
	 * Each entry is an index into powerupCounts, so a slot's count is
	 * powerupCounts[powerupFlags[slot]]; drawMenuList also treats an entry of 0 specially.
	 */
	private static int[] powerupFlags;
	private static int[] powerupCounts;
	private static Animator cursorA;
	private static Animator backButton;
	private static int[] frameTable;
	private static int[] frameDistances;
	private static Animator listPanel;
	private static int centerX2;
	private static int centerY2;
	private static int markerOffsetX;
	private static int markerOffsetY;
	private static int pulseX;
	private static int pulseY;
	private static int offsetX;
	private static int offsetY;
	private static int markerX;
	private static int markerY;
	private static int cropLeft;
	private static int cropTop;
	private static int listWidth;
	private static int elapsedTime2;
	/**
	 * Recomputed by every drawPercent call, so state 3 compares against the value from the
	 * drawPercent call made earlier in the same frame.
	 */
	private static int costValue;
	private static int difficulty5;
	private static int screenState2;
	/**
	 * Play-area pixels stored row-major with a stride of areaWidth, as the index y0 * areaWidth +
	 * x0 in scrollPixels shows.
	 */
	private static int[] pixelBuffer;
	private static int areaWidth;
	private static int areaHeight;
	/**
	 * A 90x60 block (5400 ints) that is filled by scrollPixels and drawn by drawMinimap, which
	 * skips drawing while it is null.
	 */
	private static int[] frameBuffer;
	private static int scoreDisplay;
	private static int scanY;
	private static int[] effectBuffer;
	private static int gridSize;
	private static int noiseChance;
	private static int scoreRate;
	private static int sound;
	private static int fillChance;
	private static int gapChance;
	private static int minArea;
	private static int maxRows;
	private static boolean pendingReset;
	private static boolean pendingRedraw;
	private static int[] boardOffset;
	public static Renderer[] sprites;
	private static Renderer atlasImage;
	public static Graphics graphics = null;
	static int screenWidth = 640;
	static int screenHeight = 360;
	static int frameDelta;
	/**
	 * Used here only as the rounding term (tileSize >> 1) that is added before the >> 8
	 * fixed-point conversions.
	 */
	static final int tileSize;
	private static InputStream resourceStream;
	static int activeEffects;
	private static Image buffer;
	private static int resetCounter;

	private static void drawScreen()
	{
		// These run before any layout, for the same conditions under which drawHudBar applies
		// lighting and fade.
		if (sound != 0)
			enableEffect(4, false);
		if (scoreRate != 0)
			enableEffect(0, false);
		switch (screenState2)
		{
		case 0: // '\0'
			// State 0 paints the whole off-screen image with colour 0 and copies it to the screen
			// with anchor 20, which is TOP|LEFT in MIDP.
			Graphics g1 = buffer.getGraphics();
			g1.setColor(0);
			g1.fillRect(0, 0, screenWidth, screenHeight);
			Image img = buffer;
			drawImageSafe(graphics, img, 0, 0, 20, true);
			break;

		case 1: // '\001'
			renderer.addEntry(105, 70, areaWidth, areaHeight, 9, -5, -5);
			drawHeader(true);
			drawHudBar();
			drawMenuList(false);
			drawPercent();
			drawBottomBar(false);
			drawWarning();
			break;

		case 2: // '\002'
			drawHeader(true);
			drawMenuList(false);
			drawPercent();
			drawBottomBar(false);
			drawWarning();
			break;

		case 3: // '\003'
			drawHeader(true);
			drawHudBar();
			drawMenuList(false);
			drawPercent();
			drawBottomBar(false);
			// The bar at the bottom edge appears only once scanY has passed the play area. It
			// takes one colour when the percentage is exactly 100 and another otherwise.
			if (scanY > 70 + areaHeight) {
				if (difficulty5 == 100)
					graphics.setColor(65280);
				else
					graphics.setColor(16711680);
				fillRect(graphics, 105, 70 + areaHeight - 5, areaWidth, 5);
			}
			setClipRegion(graphics, 105, 70, areaWidth, areaHeight, true, screenHeight);
			// Draws the 50 rows of effectBuffer that end at scanY, clipped to the play area so the
			// part already past the bottom is hidden.
			drawTransformedRgb(graphics, effectBuffer, 0, areaWidth, 105, scanY - 50, areaWidth, 50, true, true, 0, -1, true);
			setClipRegion(graphics, 0, 0, screenWidth, screenHeight, true, screenHeight);
			if (difficulty5 != 100)
				hitTestSprite(1366, 83, 0, 320, 342, 3, 315);
			break;

		case 4: // '\004'
			drawHeader(false);
			drawMenuList(true);
			drawHudBar();
			break;

		case 5: // '\005'
			renderer.addEntry(105, 70, areaWidth, areaHeight, 9, -9999, -2);
			drawHeader(false);
			drawMenuList(true);
			drawHudBar();
			drawCrosshair();
			drawMinimap();
			if (dragMode == -1)
				hitTestSprite(1362, 83, 0, 320, 342, 3, 315);
			break;

		case 6: // '\006'
			drawHeader(false);
			drawMenuList(true);
			drawHudBar();
			drawCrosshair();
			drawMinimap();
			if (scanY > 160) {
				graphics.setColor(16711680);
				fillRect(graphics, 365, 158, 90, 2);
			}
			setClipRegion(graphics, 365, 100, 90, 60, true, screenHeight);
			drawTransformedRgb(graphics, effectBuffer, 0, 90, 365, scanY - 20, 90, 20, true, true, 0, -1, true);
			setClipRegion(graphics, 0, 0, screenWidth, screenHeight, true, screenHeight);
			break;

		case 7: // '\007'
			drawHeader(false);
			drawMenuList(true);
			drawHudBar();
			saveClip();
			drawMinimap();
			// The clip height comes from fixedBlend(scoreDisplay, 2000, 60), so the height of
			// sprite frame frameCounter2 + 1 that is shown depends on scoreDisplay.
			int i1 = fixedBlend(scoreDisplay, 2000, 60);
			setClipRegion(graphics, 365, 100, 90, i1, true, screenHeight);
			Renderer r = sprites[focusIndex];
			r.drawFrame(graphics, frameCounter2 + 1, 365, 100, 0, 0, 0);
			restoreClip();
			if (scoreDisplay < 3500)
				hitTestSprite(1368, 83, 0, 320, 342, 3, 315);
			break;

		case 8: // '\b'
			drawHeader(true);
			drawHudBar();
			drawMenuList(false);
			drawPercent();
			drawBottomBar(true);
			hitTestSprite(1371, 83, 0, 320, 342, 3, 315);
			break;

		default:
			break;
		}
		// The stage advances only after a full frame has been drawn, and pendingReset is cleared
		// along with pendingRedraw.
		if (pendingRedraw) {
			pendingRedraw = false;
			pendingReset = false;
			incrementStage();
		}
	}

	private static void drawCrosshair() {
		int x0, y0, centerX, centerY;
		graphics.setColor(14282492);
		// Registers the 90x60 frame centred on centerX2,centerY2 with renderer, then outlines it
		// twice; the += and -= shift the second rectangle one pixel inward and make it 2 pixels
		// narrower and shorter.
		renderer.addEntry(x0 = centerX2 - 45, y0 = centerY2 - 30, centerX = 90, centerY = 60, 9, -5, -1);
		drawRect(graphics, x0, y0, centerX, centerY);
		drawRect(graphics, (x0 += 1), (y0 += 1), (centerX -= 2), (centerY -= 2));

		int d1;
		int d2 = centerY2 - 1;
		// Four 2-pixel lines run from the frame's edges out to the play-area borders at 105, 105 +
		// areaWidth, 70 and 70 + areaHeight.
		fillRect(graphics, 105, d2, centerX2 - 45 - 105, 2);
		fillRect(graphics, d1 = centerX2 + 45, d2, 105 + areaWidth - d1, 2);
		fillRect(graphics, d1 = centerX2 - 1, 70, 2, centerY2 - 30 - 70);
		fillRect(graphics, d1, centerY2 + 30, 2, 70 + areaHeight - (centerY2 + 30));
		graphics.setColor(1996488704);
		// shade around the frame
		int innerX = centerX2 - 45 + 2;
		int innerY = centerY2 - 30 + 2;
		int outerX = centerX2 - 45;
		int outerY = centerY2 - 30;
		fillRect2(graphics, innerX, innerY, 87, outerY - innerY);
		fillRect2(graphics, innerX, outerY + 60, 87, -1);
		fillRect2(graphics, innerX, outerY, outerX - innerX, 60);
		fillRect2(graphics, outerX + 90, outerY, -1, 60);
		fillRect(graphics, 105, d2, centerX2 - 45 - 105, 2);
		fillRect(graphics, d1 = centerX2 + 45, d2, 105 + areaWidth - d1, 2);
		fillRect(graphics, d1 = centerX2 - 1, 70, 2, centerY2 - 30 - 70);
		fillRect(graphics, d1, centerY2 + 30, 2, 70 + areaHeight - (centerY2 + 30));
	}

	private static void drawPercent() {
		difficulty5 = 25600;
		// 25600 is 100 in 8-bit fixed point, and each counted item takes away 853, about 3.33.
		// Ignoring the rounding term, a total count of 3 gives 25600 - 2559 = 23041, and 23041 >>
		// 8 = 90.
		for (int i = 0; i < 5; i++) difficulty5 -= powerupCounts[powerupFlags[i]] * 853;
		// fixed-point (8 bits) to rounded percent
		difficulty5 = difficulty5 + (tileSize >> 1) >> 8;
		if (difficulty5 == 100) sprites[83].setFrame(2);
		else sprites[83].setFrame(0);
		sprites[83].drawText(graphics, new StringBuffer().append(difficulty5).append("%").toString(), 215, 320, 6);
	}

	private static void drawBottomBar(boolean rectOnly) {
		int dwx = 0;
		// With rectOnly true the clip width stays 0, so frame 17 is clipped away entirely.
		// Otherwise fixedBlend scales costValue against frameDistances[frameCounter] to a width
		// used with a 139-pixel bar.
		if (!rectOnly) dwx = fixedBlend(costValue, frameDistances[frameCounter], 139);
		saveClip();
		setClipRegion(graphics, 303, 315, dwx, 13, true, screenHeight);
		sprites[49].drawFrame(graphics, 17, 303, 315, 0, 0, 0);
		restoreClip();
	}

	private static void drawWarning() {
		if (dragMode == -1) hitTestSprite(1361, 83, 0, 320, 342, 3, 315);
	}

	private static void drawHeader(boolean small) {
		setClipRegion(graphics, 0, 0, screenWidth, screenHeight, true, screenHeight);
		int fid = 4;
		if (!small) fid = 5;
		// In state 2 the background frame is drawn four times through clips covering the bands
		// above, below, left and right of the play area, so the play area itself is left
		// untouched.
		if (screenState2 == 2) {
			setClipRegion(graphics, 0, 0, 640, 70, true, screenHeight);
			sprites[49].drawFrame(graphics, fid, 20, 0, 0, 0, 0);
			setClipRegion(graphics, 0, 70 + areaHeight, 640, 360, true, screenHeight);
			sprites[49].drawFrame(graphics, fid, 20, 0, 0, 0, 0);
			setClipRegion(graphics, 0, 70, 105, areaHeight, true, screenHeight);
			sprites[49].drawFrame(graphics, fid, 20, 0, 0, 0, 0);
			setClipRegion(graphics, 105 + areaWidth, 70, 640, areaHeight, true, screenHeight);
			sprites[49].drawFrame(graphics, fid, 20, 0, 0, 0, 0);
		}
		else sprites[49].drawFrame(graphics, fid, 20, 0, 0, 0, 0);
		setClipRegion(graphics, 0, 0, screenWidth, screenHeight, true, screenHeight);
		// hintText must be non-null here; resetState3 sets it to null.
		drawText(hintText.toUpperCase(), 39);
	}

	private static void drawMenuList(boolean inGame) {
		listPanel.setDelta(frameDelta);
		listPanel.advance();
		int fw = sprites[49].frameWidth(36);
		int fh = sprites[49].frameHeight(36);
		if (inGame) {
			hitTestSprite(1363, 83, 0, 406, 75, 3, 87);
			return;
		}
		int h = sprites[83].getHeight();
		// totalH is the height of the five-row block, and tpy centres that block in a band that
		// starts at y 88 and is listWidth tall. rowH is the pitch between rows.
		int totalH = h * 5 - 35 + fh * 5 + 76;
		int tpy = 88 + listWidth / 2 - totalH / 2 + 3;
		int rowH = h - 7 + fh + 19;
		tpy += 7;
		cursorA.posX = 410;
		// dragEnabled is used as the selected row index: row 2 puts the cursor two row pitches
		// below the first row.
		cursorA.posY = tpy - 7 + dragEnabled * rowH;
		cursorA.setDelta(frameDelta);
		cursorA.advance();
		hitTestSprite(1364, 83, 0, 406, 75, 3, 87);
		for (int i = 0; i < 5; i++) {
			int pc;
			if (powerupFlags[i] == 0) {
				// A slot whose powerupFlags entry is 0 uses frame 2 unless frameCounter is 2; all
				// other slots use frame 0.
				if (frameCounter != 2) pc = 2;
				else pc = 0;
			} else pc = 0;
			sprites[83].setFrame(pc);
			showMessage(getString(frameTable[i]), 83, pc, 410, tpy - 7 + 1, 3, 120);
			int rowBottom = tpy + (h - 7);
			// The selected row shows the animated backButton while its frame is not -1. Every
			// other row draws the static frame 36 and registers its bounds with id i.
			if (dragEnabled == i && backButton.frame != -1) {
				backButton.posX = 410 - (fw >> 1);
				backButton.posY = rowBottom - 7;
				backButton.advance();
			} else {
				sprites[49].drawFrame(graphics, 36, 410 - (fw >> 1), rowBottom - 7, 0, 0, 0);
				// renderFrame writes the bounds read from boardOffset[0..3] below (left, top,
				// right, bottom, judging by the differences taken).
				cursorA.renderer.renderFrame(boardOffset, cursorA.frame, 0, cursorA.posX, cursorA.posY, 0);
				renderer.addEntry(boardOffset[0], rowBottom - (boardOffset[3] - boardOffset[1] >> 1) - (h - 7), boardOffset[2] - boardOffset[0], boardOffset[3] - boardOffset[1], 9, -9999, i);
			}
			tpy = rowBottom + (fh + 19);
		}
		renderer.setPadding(0, 0, 7, 0, 7);
		// Both side items are placed using boardOffset as the most recent renderFrame call left
		// it. Each setPadding is paired with resetPadding so the padding does not carry over to
		// later renderer calls.
		renderer.drawItemAt(graphics, atlasImage, 0, 1, boardOffset[0], cursorA.posY + 7, 9, -3, -3, 0);
		renderer.resetPadding();
		renderer.setPadding(0, 0, 7, 7, 7);
		renderer.drawItemAt(graphics, atlasImage, 2, 3, boardOffset[2], cursorA.posY + 7, 9, -4, -4, 0);
		renderer.resetPadding();
	}

	private static void drawHudBar() {
		// The stride is areaWidth, which matches the row-major layout of pixelBuffer.
		drawTransformedRgb(graphics, pixelBuffer, 0, areaWidth, 105, 70, areaWidth, areaHeight, true, true, 0, -1, true);
		if (scoreRate != 0) {
			setupFade(scoreRate, scoreRate, 1);
			applyFade(graphics);
		}
		if (sound != 0) applyLighting(graphics, sound);
	}

	private static void drawMinimap() {
		if (frameBuffer == null) return;
		setClipRegion(graphics, 365, 100, 90, 60, true, screenHeight);
		drawTransformedRgb(graphics, frameBuffer, 0, 90, 365, 100, 90, 60, true, true, 0, -1, true);
		boolean blink = false;
		// Slot 0 always blinks, slot 1 needs elapsedTime2 of at least 10000 and slot 2 at least
		// 30000. Bit 256 of the clock switches every 256 ms, which makes the rectangle flash.
		if (frameCounter == 0) blink = true;
		else if (frameCounter == 1 && elapsedTime2 >= 10000) blink = true;
		else if (frameCounter == 2 && elapsedTime2 >= 30000) blink = true;
		if (blink && (System.currentTimeMillis() & 256) != 0 && screenState2 != 6 && screenState2 != 7) {
			graphics.setColor(65280);
			drawRect(graphics, 365 + pulseX, 100 + pulseY, offsetX, offsetY);
		}
		setClipRegion(graphics, 0, 0, screenWidth, screenHeight, true, screenHeight);
	}

	private static void scrollPixels() {
		// Converts the crosshair frame's top-left corner to play-area coordinates. For example,
		// centerX2 = 200 and centerY2 = 130 give x0 = 50 and y0 = 30, so the copy starts at 30 *
		// areaWidth + 50.
		int x0 = centerX2 - 105 - 45;
		int y0 = centerY2 - 70 - 30;
		if (x0 < 0) x0 = 0;
		if (y0 < 0) y0 = 0;
		int k = 0;
		int i = y0 * areaWidth + x0;
		// copy a 90x60 block of the play area into the minimap buffer
		for (int j = 59; j >= 0; j--) {
			copyPixels(pixelBuffer, i, frameBuffer, k, 90);
			k += 90;
			i += areaWidth;
		}
	}

	private static void resetState3() {
		// Of the draw paths, only drawMinimap checks for null. The other paths read these fields
		// directly, so they must be set again before the next draw.
		pixelBuffer = null;
		frameBuffer = null;
		effectBuffer = null;
		hintText = null;
		backButton = null;
		cursorA = null;
		listPanel = null;
		activeEffects = 0;
		resetCounter = 0;
	}

	private static void computeStats(int id) {
		// id selects which stat to recompute, and -99 recomputes all of them. Each stat reads the
		// count of the slot held in powerupFlags at its position.
		if (id == 4 || id == -99)
			gridSize = powerupCounts[powerupFlags[4]] << 1;
		if (id == 2 || id == -99)
			noiseChance = 13 * powerupCounts[powerupFlags[2]];
		if (id == 3 || id == -99) {
			int c = powerupCounts[powerupFlags[3]];
			if (c == 0)
				scoreRate = 0;
			else
				scoreRate = 50 + 20 * c;
		}
		if (id == 0 || id == -99) {
			int c = powerupCounts[powerupFlags[0]];
			// Packs four bytes into one value: c * 7 in bits 0-7, c * 35 in bits 8-15, c * 13 in
			// bits 16-23 and c * 27 in bits 24-31. Each byte is masked, so c = 10 gives 94 (350 &
			// 0xff) in bits 8-15. A count of 0 yields 0, which disables lighting.
			sound = (0xff & c * 7) | (((0xff & c * 13) << 16) | ((0xff & c * 27) << 24) | ((0xff & c * 35) << 8));
		}
		if (id == 1 || id == -99) {
			int c = powerupCounts[powerupFlags[1]];
			fillChance = 14 * c;
			gapChance = c << 4;
			minArea = 3 * c;
			maxRows = c;
		}
	}

	private static void computeScaledPositions()  {
		// Multiplying by 25600 / 100 turns a value into 8-bit fixed point before the rounding term
		// and the >> 8; cropLeft = 40 gives 10240, which shifts back to 40 when the rounding term
		// is ignored. The results size and place the flashing rectangle drawn by drawMinimap.
		offsetX = ((cropLeft * 25600 / 100 + (tileSize >> 1)) >> 8);
		offsetY = ((cropTop * 25600 / 100 + (tileSize >> 1)) >> 8);
		pulseX = (((markerX - centerX2 + markerOffsetX) * 25600 / 100 + (tileSize >> 1)) >> 8);
		pulseY = (((markerY - centerY2 + markerOffsetY) * 25600 / 100 + (tileSize >> 1)) >> 8);
	}

}
