/*
 * Draws and drives a small game screen on a Canvas. renderFrame paints either a mask strip or an
 * outlined icon and then moves the alert sprite, drawMenu paints a framed panel whose look depends
 * on innerState, and initStage with updateGauge sets up and scores randomly offset sprites. All
 * state is static and shared. Values kept shifted left 8 bits are rounded to pixels with (v + 128)
 * >> 8 before drawing. Every draw path queues rectangles on moveQueue while painting through
 * screenGraphics, so screenGraphics must be assigned before any draw method runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {

	public static MoveQueue moveQueue;
	private static int[][] gridData;
	private static int stepCount;
	private static boolean needsRedraw3;
	private static int selectedIndex;
	private static boolean cancelled;
	private static int bonusMode;
	private static Sprite[] actors;
	private static Sprite[] effects;
	private static Sprite[] overlays;
	private static int regionLeft;
	private static int regionTop;
	private static int regionRight;
	private static int regionBottom;
	private static int cursorX;
	private static int cursorY;
	private static int branchFlag;
	private static int bonusCount;
	private static int wave;
	private static int fireHeld;
	private static int activeDelay;
	private static int[] counters2;
	private static int elapsedMs;
	private static Animator pointerSprite;
	private static String titleText;
	private static String bodyText;
	private static int heroX;
	private static int heroY;
	private static int anchorX2;
	private static int anchorY2;
	private static int[] maskPixels;
	private static int stripX;
	private static int stripY;
	private static int stripWidth;
	private static int stripHeight;
	private static int phase3;
	private static Animator alertSprite;
	private static int activeSpriteIndex;
	private static boolean isMapMode;
	private static int iconX;
	private static int iconFrame;
	private static int aimX;
	private static int camTop;
	private static int bgX1;
	private static int bgY1;
	private static int frameW;
	private static int frameH;
	private static Sprite hitSprite;
	private static boolean menuActive;
	private static boolean highlightOn;
	private static int fadeProgress;
	private static int lastDir;
	private static int innerState;
	private static int coolDown;
	private static boolean hideBoard;
	private static int phase5;
	private static int centerX;
	private static int centerY;
	private static int laneOffsetX;
	private static int laneOffsetY;
	private static int accumX;
	private static int accumY;
	private static int aimFlag;
	private static int gauge;
	private static int bonus;
	private static int spawnFlag;
	private static Animator[] buttonSprites;
	private static int selectedTarget;
	private static int nextState3;
	private static int wobble;
	private static int delay2;
	private static int[] bonusTable2;
	private static boolean onLeft;
	private static boolean lostFlag;
	private static Animator[] ballSprites;
	/**
	 * Output buffer for frameBounds; drawPanel reads index 0 and 1 as the left and top of the
	 * frame it measured.
	 */
	private static int[] boardOffset;
	public static Renderer[] uiSprites;
	public static boolean needsRedraw;
	/**
	 * Stays null until assigned, and every drawing method dereferences it.
	 */
	public static Graphics screenGraphics = null;
	static int frameCount;
	static boolean forceDraw;
	static int screenWidth = 640;
	static int screenHeight = 360;
	/**
	 * One whole unit in the 8-bit fixed-point values; tileSize >> 1 (128) is the half unit added
	 * for rounding.
	 */
	static final int tileSize = 256;
	private static int[] lookupTable;
	private static boolean effectsReady;
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;

	/**
	 * In map mode only the mask strip is drawn. Otherwise the icon at anchorX2/anchorY2 gets a
	 * black border and white matte sized from frame iconFrame, its region is queued, and layer 0
	 * is drawn; the mask strip follows, or, when phase3 is 2, layer 1 with frame iconX on top. The
	 * camera sync is skipped whenever phase3 is 2.
	 */
	private static void renderFrame() {
		if (isMapMode) {
			drawMask(screenGraphics, maskPixels, 0, stripWidth, stripX, stripY, stripWidth, stripHeight,
					true, true, 0, -1, true);
			if (phase3 != 2)
				syncCamera();
		} else {
			int gridWidth = uiSprites[activeSpriteIndex].frameWidth(iconFrame);
			int gridHeight = uiSprites[activeSpriteIndex].frameHeight(iconFrame);
			// black outline, then white background behind the icon
			screenGraphics.setColor(0);
			// The black fill is 4 pixels larger than the frame and starts 2 up-left, e.g. 44x34
			// for a 40x30 frame; the white 42x32 fill inset by one leaves a 1-pixel black ring.
			fillRect(screenGraphics, anchorX2 - 2, anchorY2 - 2, gridWidth + 4, gridHeight + 4);

			screenGraphics.setColor(0xFFFFFF);
			fillRect(screenGraphics, anchorX2 - 1, anchorY2 - 1, gridWidth + 2, gridHeight + 2);

			moveQueue.addRegion(anchorX2, anchorY2, gridWidth, gridHeight, 10, -5, -2);

			uiSprites[activeSpriteIndex].setLayer(0);
			uiSprites[activeSpriteIndex].drawFrame(screenGraphics, iconFrame, anchorX2, anchorY2, 0, 0, 0);

			if (phase3 != 2) {
				drawMask(screenGraphics, maskPixels, 0, stripWidth, stripX, stripY, stripWidth, stripHeight,
						true, true, 0, -1, true);
			} else if (isMapMode) {
				drawMask(screenGraphics, maskPixels, 0, stripWidth, stripX, stripY, stripWidth, stripHeight,
						true, true, 0, -1, true);
			} else {
				uiSprites[activeSpriteIndex].setLayer(1);
				uiSprites[activeSpriteIndex].drawFrame(screenGraphics, iconX, anchorX2, anchorY2, 0, 0, 0);
			}

			if (phase3 != 2) {
				syncCamera();
			}
		}
		// Both drawers raise needsRedraw3 the same way whenever a redraw is requested or forced.
		if (needsRedraw || forceDraw) {
			needsRedraw3 = true;

		}
	}

	/**
	 * Bounds are measured before the sprite moves, so boardOffset holds the alert sprite's
	 * rectangle at its old position; then the whole 640x360 screen is queued, and the sprite is
	 * moved to heroX/heroY and painted.
	 */
	private static void syncCamera() {
		Animator sprite = alertSprite;
		sprite.renderer.frameBounds(
				boardOffset,
				sprite.renderer.animationFrame(sprite.animation, 0),
				sprite.x, sprite.y, 0);

		moveQueue.addRegion(0, 0, 640, 360, 10, -9999, -1);

		if (!cancelled) {
			cancelled = true;
		}

		sprite = alertSprite;
		sprite.x = (heroX);
		sprite.y = (heroY);
		sprite.paint();

	}

	private static void drawMenu() {
		// fixed-point coordinates rounded to pixels
		int hudX = (bgX1
				+ (tileSize >> 1)) >> 8;
		int hudY = (bgY1
				+ (tileSize >> 1)) >> 8;
		int menuX = (aimX
				+ (tileSize >> 1)) >> 8;
		int menuY = (camTop
				+ (tileSize >> 1)) >> 8;

		// These pixel nudges apply only to states 0 to 2; case 100 recomputes the same four values
		// without them.
		menuX += 1;
		hudX += 3;
		hudY += 4;

		int accentLabel = -1;
		// Frame 1 shows only when fireHeld is 0 and bonusMode is 0, else frame 0; the same index
		// is the anchor range for the queued sprite region.
		boolean spearMenuVisible = fireHeld == 0 && bonusMode == 0;
		int menuAnchorFrame = spearMenuVisible ? 1 : 0;
		if (menuActive && peekCurrentId() == 28) {
			accentLabel = 2;
		}

		switch (innerState) {
		case 0:
			moveQueue.addRegion(0, 0, 640, 360, 12, -9999, -2);

			moveQueue.addSpriteRegion(screenGraphics, uiSprites[12], menuAnchorFrame, menuAnchorFrame,
					menuX, menuY, 12, -5, -1, 0);

			moveQueue.addRegion(0, 0, 640, 360, 12, -5, -1);

			if (!cancelled) {
				cancelled = true;
			}

			drawPanel(menuX, menuY, hudX, hudY);

			if (fireHeld != 0 || bonusMode == 1) {
				uiSprites[12].frameWidth(14);
				// pushInsets must stay paired with the popInsets below so the 7-pixel insets apply
				// only to these two regions.
				moveQueue.pushInsets(0, 7, 7, 7, 7);
				moveQueue.addSpriteRegion(screenGraphics, uiSprites[12],
						14,
						16, menuX, menuY, 13, 42, 0, 0);

				moveQueue.addSpriteRegion(screenGraphics, uiSprites[12],
						15,
						18, menuX, menuY, 13, 35, 1, 0);

				moveQueue.popInsets();
			}

			drawIcon(menuX, menuY, lastDir, false);

			if (accentLabel > -1) {
				uiSprites[12].drawFrame(screenGraphics, accentLabel, menuX, menuY, 0, 0, 0);
			}

			// blinking direction hint for the current swipe
			if (coolDown <= 0 && !highlightOn) {
				int dir = getSwipeDelta();
				if (dir > 0) {
					// Bit 9 of the clock flips every 512 ms, giving 512 ms on and 512 ms off.
					if ((System.currentTimeMillis() & 512L) != 0L) {
						drawIcon(menuX, menuY, 17, true);
					}
				} else if (dir < 0) {
					if ((System.currentTimeMillis() & 512L) != 0L) {
						drawIcon(menuX, menuY, 16, true);
					}
				}
			}

			if (highlightOn && menuActive && (System.currentTimeMillis() & 512L) != 0L && peekCurrentId() == 28) {
				// Half the glyph size is subtracted so frame 33 is centred on the menu point.
				int glyphW = uiSprites[1].frameWidth(33);
				int glyphH = uiSprites[1].frameHeight(33);
				uiSprites[1].drawFrame(
						screenGraphics,
						33,
						menuX - (glyphW >> 1),
						menuY - (glyphH >> 1),
						0, 0, 0);
			}
			break;

		case 1:
		{
			drawPanel(menuX, menuY, hudX, hudY);

			int panelWidth = frameW;
			// Bars shrink as fadeProgress grows. With frameH 200 and fadeProgress 250, each bar is
			// 100 * 250 / 500 = 50 pixels tall, one from the top edge and one from the bottom; at
			// 500 both vanish.
			int revealHeight = ((frameH >> 1) * (500 - fadeProgress)) / 500;
			screenGraphics.setColor(0);
			fillRect(screenGraphics, menuX - (panelWidth >> 1),
					menuY - (frameH >> 1), panelWidth, revealHeight);
			fillRect(screenGraphics, menuX - (panelWidth >> 1),
					menuY + (frameH >> 1) - revealHeight, panelWidth, revealHeight);

			uiSprites[12].drawFrame(
					screenGraphics,
					menuAnchorFrame,
					menuX, menuY, 0, 0, 0);

			if (accentLabel > -1) {
				uiSprites[12].drawFrame(screenGraphics, 2, menuX, menuY, 0, 0, 0);
			}
			break;
		}

		case 2:
			// Once fadeProgress passes 500 the whole screen is white and nothing else is drawn.
			if (fadeProgress > 500) {
				screenGraphics.setColor(0xFFFFFF);
				fillRect(screenGraphics, 0, 0, screenWidth, 360);
				break;
			}
			if (menuActive && highlightOn) {
				// fade towards white
				if (fadeProgress > 0) {
					// Weight is 500 - fadeProgress out of 500; at fadeProgress 0 or below no fill
					// is drawn.
					int blend = blendColor(0xFFFFFFFF, 0xFFFFFF, 500
							- fadeProgress, 500);
					screenGraphics.setColor(blend);
					fillRect2(
							screenGraphics, 0, 0, screenWidth, 360);
				}
				break;
			}

			drawPanel(menuX, menuY, hudX, hudY);

			if (menuAnchorFrame > -1) {
				uiSprites[12].drawFrame(
						screenGraphics,
						menuAnchorFrame, menuX, menuY, 0, 0, 0);
			}
			break;

		case 100:
		{
			// counters2[wave] picks the hint pair; values outside 0 to 2 draw only the frame and
			// panel.
			int junction = counters2[wave];
			int hintX = (aimX
					+ (tileSize >> 1)) >> 8;
			int hintY = (camTop
					+ (tileSize >> 1)) >> 8;
			int panelW = (bgX1
					+ (tileSize >> 1)) >> 8;
			int panelH = (bgY1
					+ (tileSize >> 1)) >> 8;

			uiSprites[12].drawFrame(screenGraphics, 0,
					hintX, hintY, 0, 0, 0);

			drawPanel(hintX, hintY, panelW, panelH);

			// blinking tutorial gesture hints
			switch (junction) {
			case 0:
				// Hints are visible for the first 500 ms of each 1000 ms of elapsedMs.
				if ((elapsedMs % 1000) < 500) {
					drawIcon(hintX, hintY, 10, false);
					drawIcon(hintX, hintY, 12, false);
				}
				break;
			case 1:
				if ((elapsedMs % 1000) < 500) {
					drawIcon(hintX, hintY, 8, false);
					drawIcon(hintX, hintY, 14, false);
				}
				break;
			case 2:
				if ((elapsedMs % 1000) < 500) {
					drawIcon(hintX, hintY, 17, false);
					drawIcon(hintX, hintY, 16, false);
				}
				break;
			default:
				break;
			}
			break;
		}
		default:
			break;
		}

		if (needsRedraw || forceDraw) {
			needsRedraw3 = true;
		}
	}

	/**
	 * The first two arguments are the panel centre and the last two its half extents, so the
	 * outline spans 2*cx by 2*cy.
	 */
	private static void drawPanel(int hudX, int hudY, int cx, int cy) {
		int borderColor;
		// Highlight switches to green and corner frames 10 to 13 instead of white and frames 6 to
		// 9.
		if (highlightOn) {
			screenGraphics.setColor(0x00FF00);
			borderColor = 10;
		} else {
			screenGraphics.setColor(0xFFFFFF);
			borderColor = 6;
		}

		int panelW = (cx << 1);
		int panelH = (cy << 1);

		int left = hudX - cx;
		int top = hudY - cy;
		drawRect(screenGraphics, left, top, panelW, panelH);

		uiSprites[12].frameBounds(boardOffset, 0, hudX, hudY, 0);

		if (!hideBoard) {
			// The queued region is frame 0's rectangle inset 33 pixels per side, e.g. centre 320
			// with left 200 gives x 233 and width 240 - 66 = 174.
			moveQueue.addRegion(boardOffset[0] + 33,
					boardOffset[1] + 33, ((hudX - boardOffset[0]) << 1) - 66,
					((hudY - boardOffset[1]) << 1) - 66, 0, -5, -3);
		} else {
			// Hidden boards still queue a call, with a zero-sized region.
			moveQueue.addRegion(0, 0, 0, 0, 0, -5, -3);
		}

		// four corner pieces
		uiSprites[12].drawFrame(screenGraphics,
				borderColor, left - 1, top - 1, 0, 0, 0);
		uiSprites[12]
				.drawFrame(screenGraphics,
						borderColor + 1, hudX + cx + 1, top - 1, 0, 0, 0);
		uiSprites[12].drawFrame(screenGraphics,
				borderColor + 2, left - 1, hudY + cy + 1, 0, 0, 0);
		uiSprites[12].drawFrame(screenGraphics, borderColor + 3, hudX + cx + 1, hudY
				+ cy + 1, 0, 0, 0);
	}

	/**
	 * Frame 5 is used when direct is true, else frame 4. Each type pair places it at a fixed
	 * offset from the centre (left, right, up, down, or upper corners for 16 and 17), and any
	 * other type draws nothing.
	 */
	private static void drawIcon(int x, int y, int iconType, boolean direct) {
		int icon = direct
				? 5
				: 4;

		switch (iconType) {
		case 3:
		case 10:
			uiSprites[12].drawFrame(screenGraphics, icon, x - 109, y,
					0, 0, 0);
			break;
		case 4:
		case 12:
			uiSprites[12].drawFrame(screenGraphics, icon, x + 111, y,
					0, 0, 0);
			break;
		case 1:
		case 8:
			uiSprites[12].drawFrame(screenGraphics, icon, x, y - 84,
					0, 0, 0);
			break;
		case 2:
		case 14:
			uiSprites[12].drawFrame(screenGraphics, icon, x + 1,
					y + 85, 0, 0, 0);
			break;
		case 17:
		case 16:
			if (fireHeld != 0
					|| bonusMode == 1) {
				uiSprites[12].drawFrame(screenGraphics, icon, x
						+ (iconType == 17
								? 113 : -112),
						y - 83, 0, 0, 0);
			}
			break;
		}
	}

	/**
	 * getSwipeDelta dereferences hitSprite, so it must not run again until hitSprite is
	 * reassigned.
	 */
	private static void resetSelection() {
		hitSprite = null;
		branchFlag = 0;
	}

	/**
	 * Scales two fixed extents by scaleF relative to 25600; drawMenu rounds the resulting
	 * bgX1/bgY1 to half extents of the panel.
	 */
	private static void setViewOffset(int scaleF) {
		int scale = fixedDivide(scaleF, 25600);

		bgX1 = fixedMultiply(
				12544, scale);
		bgY1 = fixedMultiply(
				8704, scale);

	}

	/**
	 * Returns the hit's state[1] minus twice bgY1 and clears the hit, so a second call sees the
	 * cleared state.
	 */
	private static int getSwipeDelta() {
		int swipeY = hitSprite.state[1];
		hitSprite.clear();
		return swipeY - (bgY1 << 1);
	}

	/**
	 * Sets up phase5 = 2, which makes updateGauge use its per-axis branch, then places three
	 * balls, seven buttons and a 160x160 box centred on (screenWidth/2, 180).
	 */
	private static void initStage() {

		phase5 = 2;

		centerX = (screenWidth >> 1);
		centerY = 180;
		// Magnitude is drawn from randomInRange(10, 21), shifted into fixed point, and negated
		// when randomInRange(0, 2) returns 0.
		laneOffsetX = randomInRange(10, 21);
		laneOffsetX <<= 8;
		laneOffsetX *= ((randomInRange(0, 2) == 0)
				? -1 : 1);
		laneOffsetY = randomInRange(10, 21);
		laneOffsetY <<= 8;
		laneOffsetY *= ((randomInRange(0, 2) == 0)
				? -1 : 1);
		accumX = 0;
		accumY = 0;
		aimFlag = 0;
		gauge = 100;
		bonus = 0;
		onLeft = false;
		lostFlag = false;

		ballSprites = new Animator[3];

		ballSprites[0] = new Animator(uiSprites[48], 0,
				0);
		ballSprites[0].setAnimation(spawnFlag, -1);
		ballSprites[0].x = centerX;
		ballSprites[0].y = centerY;

		ballSprites[1] = new Animator(uiSprites[48], 0,
				0);
		ballSprites[1]
				.setAnimation(spawnFlag, -1);
		// The rounded offset shifts ball 1 horizontally and ball 2 vertically, e.g. laneOffsetX =
		// -3840 gives (-3840 + 128) >> 8 = -15 pixels.
		ballSprites[1].x = centerX + ((laneOffsetX + (tileSize >> 1)) >> 8);
		ballSprites[1].y = centerY;

		ballSprites[2] = new Animator(uiSprites[48], 0,
				0);
		ballSprites[2]
				.setAnimation(spawnFlag, -1);
		ballSprites[2].x = centerX;
		ballSprites[2].y = centerY + ((laneOffsetY + (tileSize >> 1)) >> 8);

		// Slots 0, 2 and 4 share the point 129 above centre, slots 1, 3 and 5 the point 169 left
		// of it; 4 to 6 get no animation here.
		buttonSprites = new Animator[3 + 4];

		buttonSprites[2] = new Animator(uiSprites[48],
				centerX, centerY - 129);
		buttonSprites[2].setAnimation(13, -1);

		buttonSprites[3] =
				new Animator(uiSprites[48],
						centerX - 129 - 40, centerY);
		buttonSprites[3].setAnimation(14, -1);

		buttonSprites[0] = new Animator(uiSprites[48],
				centerX, centerY - 129);
		buttonSprites[0].setAnimation(11, -1);

		buttonSprites[1] =
				new Animator(uiSprites[48],
						centerX - 129 - 40, centerY);
		buttonSprites[1].setAnimation(12, -1);

		buttonSprites[4] = new Animator(uiSprites[48],
				centerX, centerY - 129);

		buttonSprites[5] =
				new Animator(uiSprites[48],
						centerX - 129 - 40, centerY);

		buttonSprites[6] =
				new Animator(uiSprites[48],
						(screenWidth >> 1) + 3, (screenHeight >> 1) + 3);

		// effectsReady gates initEffects so repeated stages skip it.
		if (!effectsReady) {
			initEffects();
		}

		boxX = centerX - (80);
		boxY = centerY - (80);
		boxWidth = 160;
		boxHeight = 160;

		wobble = 0;

		// Both delays start from the first table entry.
		int firstDelay = bonusTable2[0];
		delay2 = firstDelay;
		activeDelay = firstDelay;

		selectedTarget = -1;
		nextState3 = -1;

		// This overrides the -1 just assigned, so nextState3 ends at 0.
		setPendingIndex(0);

	}

	/**
	 * Negative masks leave nextState3 unchanged.
	 */
	private static void setPendingIndex(int mask) {
		if (mask < 0)
			return;

		nextState3 = mask;
	}

	/**
	 * Gauge rises from 0 to 100 with the rounded lane offset size: Euclidean distance when phase5
	 * is 1, otherwise per-axis closeness.
	 */
	private static void updateGauge() {

		if (phase5 == 1) {

			// Squared pixel distance from the rounded offsets, e.g. 6 and 8 give 36 + 64 = 100.
			int distSqr =
					((laneOffsetX
							+ (tileSize >> 1)) >> 8)
							* ((laneOffsetX
									+ (tileSize >> 1)) >> 8)
							+ ((laneOffsetY
									+ (tileSize >> 1)) >> 8)
									* ((laneOffsetY
											+ (tileSize >> 1)) >> 8);

			// integer square root through the lookup table
			int propDist;

			// Each branch shifts distSqr right by an even 2k so the index stays under 256, then
			// rescales by 2^k against the base >> 4 of the smallest case, since sqrt(d) = 2^k *
			// sqrt(d >> 2k).
			if (distSqr >= 65536) {
				if (distSqr >= 16777216) {
					if (distSqr >= 268435456) {
						if (distSqr >= 1073741824) {
							propDist = lookupTable[(distSqr >> 24)];
							propDist <<= 8;
						} else {
							propDist = lookupTable[(distSqr >> 22)];
							propDist <<= 7;
						}
					} else {
						if (distSqr >= 67108864) {
							propDist = lookupTable[(distSqr >> 20)];
							propDist <<= 6;
						} else {
							propDist = lookupTable[(distSqr >> 18)];
							propDist <<= 5;
						}
					}
				} else {
					if (distSqr >= 1048576) {
						if (distSqr >= 4194304) {
							propDist = lookupTable[(distSqr >> 16)];
							propDist <<= 4;
						} else {
							propDist = lookupTable[(distSqr >> 14)];
							propDist <<= 3;
						}
					} else {
						if (distSqr >= 262144) {
							propDist = lookupTable[(distSqr >> 12)];
							propDist <<= 2;
						} else {
							propDist = lookupTable[(distSqr >> 10)];
							propDist <<= 1;
						}
					}
				}
			} else {
				if (distSqr >= 256) {
					if (distSqr >= 4096) {
						if (distSqr >= 16384) {
							propDist = lookupTable[(distSqr >> 8)];
						} else {
							propDist = lookupTable[(distSqr >> 6)];
							propDist >>= 1;
						}
					} else {
						if (distSqr >= 1024) {
							propDist = lookupTable[(distSqr >> 4)];
							propDist >>= 2;
						} else {
							propDist = lookupTable[(distSqr >> 2)];
							propDist >>= 3;
						}
					}
				} else if (distSqr >= 0) {
					propDist = lookupTable[distSqr];
					propDist >>= 4;
				} else {
					// Only a negative distSqr reaches here and yields 0.
					propDist = 0;
				}
			}

			// Piecewise linear: 15 or more gives 100, 12 gives 100 - 20 * 3 / 5 = 88, 5 gives 80 -
			// 80 * 5 / 10 = 40, and 2 or less gives 0.
			if (propDist >= 15) {
				gauge = 100;
			} else if (propDist > 10) {

				gauge = 100 - (100 - 80) * (5 - (propDist - 10)) / 5;

			} else if (propDist > 2) {

				gauge = 80 - (80 - 0) * (10 - propDist) / 10;

			} else {
				gauge = 0;
			}

		} else {

			// Each axis scores 50 at zero offset down to 0 at 15 pixels or more, e.g. |dx| = 6
			// gives 50 * 9 / 15 = 30.
			int propX = ((50) * (15 - (((laneOffsetX + (tileSize >> 1)) >> 8) < 0
					? -((laneOffsetX + (tileSize >> 1)) >> 8) : ((laneOffsetX + (tileSize >> 1)) >> 8)))
							/ 15);

			int propY =
					((50) * (15 - (((laneOffsetY + (tileSize >> 1)) >> 8) < 0
							? -((laneOffsetY + (tileSize >> 1)) >> 8) : ((laneOffsetY + (tileSize >> 1)) >> 8)))
									/ 15);

			if (propX < 0) {
				propX = 0;
			}
			if (propY < 0) {
				propY = 0;
			}

			aimFlag = propX + propY;

			// The sum is subtracted from 100, e.g. offsets 6 and 3 score 30 + 40 = 70, leaving a
			// gauge of 30.
			gauge = (100) - (((100) * aimFlag)
					/ (100));

			if (gauge < 0) {
				gauge = 0;
			}
		}

	}

}
