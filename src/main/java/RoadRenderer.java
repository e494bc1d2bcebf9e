/*
 * Keeps a two-row road of tiles in parallel GameState arrays indexed [row][column] and handles
 * building it, animating it and drawing it. X positions and angles are fixed point with 8
 * fractional bits and are read back as (value + (scrollOffset >> 1)) >> 8. Y positions are stored
 * as whole pixels. initLevel fills both rows, and updateCamera uses moveSegment to open a gap at
 * currentIdx over 500 time units. updateCamera then inserts the queued tile and calls scanVisible,
 * which sets highlight on a run of three or more. advanceRoad plays the highlight and removes that
 * run, while drawScene paints tiles in angle bands. The remaining helpers handle wrap-around
 * viewport clip rectangles, the title image and script-gated slot flags.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoadRenderer {

	/**
	 * Returns true only when a script is active and the current slot's flags share at least one
	 * bit with mask.
	 */
	static boolean hasFlag(int mask) {
		if (ScriptRunner.hasActiveScript()) {
			if ((GameState.flags[GameState.currentSlot] & mask) != 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * The screen position comes from sx and sy. The x and y parameters go straight to
	 * drawAnimFrame as its first two values, and callers pass small indices there, such as 1 with
	 * highlightTimer.
	 */
	private static void drawTile(int side, int index, int x, int y, boolean withOffset) {
		// positions are 8-bit fixed point; the alternate offsets are added only when requested
		int px = (GameState.posX[side][index] + (GameState.scrollOffset >> 1)) >> 8;
		// posY is not shifted because initLevel stores it already reduced to pixels (sin * 24 >>
		// 14).
		int py = GameState.posY[side][index] + 61;
		if (withOffset) {
			px += (GameState.posXAlt[side][index] + (GameState.scrollOffset >> 1)) >> 8;
			py += (GameState.posYAlt[side][index] + (GameState.scrollOffset >> 1)) >> 8;
		}
		ImageSet imageSet = GameState.imageSets[19];
		Graphics screen = GameState.screenGraphics;
		int sy = py;
		int sx = px;
		Graphics graphics = screen;
		ImageSet set = imageSet;
		imageSet.drawAnimFrame(graphics, x, y, sx, sy, 0, 0, 0);
	}

	/**
	 * Puts the view origin one full view size up and to the left and marks it dirty, so the next
	 * updateViewport re-anchors on its point. Clearing clipCount drops any pending rectangles.
	 */
	public static void resetViewport() {
		GameState.viewX = -GameState.viewW;
		GameState.viewY = -GameState.viewH;
		GameState.clipCount = 0;
		GameState.viewDirty = true;
	}

	static void switchScreen() {
		int stage = 7;
		GameState.setStageFlag(7, false);
	}

	/**
	 * The old buffer reference is cleared before createImage so the previous image is unreachable
	 * during the new 176x190 allocation. Frames 0 and 1 of set 21 form the backdrop, and then the
	 * upper-cased title and text entry 1367 are drawn over it.
	 */
	static void renderTitle() {
		GameState.buffer = null;
		Graphics graphics;
		GameState.buffer = Image.createImage(176, 190);
		graphics = GameState.buffer.getGraphics();
		graphics.setClip(0, 0, 176, 190);
		ImageSet imageSet = GameState.imageSets[21];
		Graphics graphics1 = graphics;
		ImageSet set = imageSet;
		imageSet.drawFrame(graphics1, 0, 0, 0, 0, 0, 0);
		imageSet = GameState.imageSets[21];
		graphics1 = graphics;
		set = imageSet;
		imageSet.drawFrame(graphics1, 1, 0, 0, 0, 0, 0);
		GameState.imageSets[39].setPalette(0);
		GameState.imageSets[39].drawString(graphics, GameState.title.toUpperCase(), 88, 8, 3);
		GameState.imageSets[39].drawString(graphics, TextList.get(1367), 102, 153, 6);
	}

	// table lookup for 0..90 degrees, mirrored for the other quadrants
	static int sin(int angle) {
		// The loop first brings the angle into 0..359. Angles above 180 recurse on angle - 180 and
		// negate the result, and 91..180 reflect to 180 - angle. For example, -30 becomes 330,
		// which gives -sin(150), then -sin(30). The value 135 reflects to 45 and returns
		// sinTable[45]. sinTable therefore needs indices 0..90.
		while (true) {
			if (angle >= 360) {
				angle -= 360;
				continue;
			}
			if (angle < 0) {
				angle += 360;
				continue;
			}
			if (angle > 180) {
				return -sin(angle - 180);
			}
			if (angle <= 90) {
				return GameState.sinTable[angle];
			}
			angle = 180 - angle;
		}
	}

	/**
	 * Writes at the current slot's countIndex position without advancing countIndex, so repeated
	 * calls overwrite the same cell; storeCount below does the same in labels.
	 */
	static void storeValue(int value) {
		GameState.values[GameState.currentSlot][GameState.countIndex[GameState.currentSlot]] = value;
	}

	static void drawAt(int x, int y) {
		ImageSet imageSet = GameState.imageSets[19];
		Graphics screen = GameState.screenGraphics;
		ImageSet set = imageSet;
		imageSet.drawFrame(screen, 12, x, y, 0, 0, 0);
	}

	static void updateCamera(int arg) {
		// The row is split at currentIdx: tiles after it slide right by tileSize / 2 and tiles at
		// or before it slide left by the same amount over 500 time units of arg. When moveSegment
		// reports completion, scrolling is cleared.
		if (!moveSegment(GameState.currentIdx[GameState.side], -GameState.tileSize / 2, GameState.tileSize / 2, 500, arg)) {
			GameState.scrolling = false;
		} else {
			// While the slide runs, the camera eases toward the midpoint of the two tiles on
			// either side of the gap, 10 px per call in X and 15 in Y, clamped so it cannot pass
			// the target. For example, with mid 100 and camX 95, camX becomes 105 and is then
			// clamped to 100.
			int mid = ((GameState.posX[GameState.side][GameState.currentIdx[GameState.side]] + GameState.posX[GameState.side][GameState.currentIdx[GameState.side] + 1]) / 2 + (GameState.scrollOffset >> 1)) >> 8;
			if (mid > GameState.camX) {
				GameState.camX += 10;
				if (mid < GameState.camX) {
					GameState.camX = mid;
				}
			} else {
				GameState.camX -= 10;
				if (mid > GameState.camX) {
					GameState.camX = mid;
				}
			}
			int angleMid = ((GameState.posY[GameState.side][GameState.currentIdx[GameState.side]] + GameState.posY[GameState.side][GameState.currentIdx[GameState.side] + 1]) / 2 + 61);
			if (angleMid > GameState.camY) {
				GameState.camY += 15;
				if (angleMid < GameState.camY) {
					GameState.camY = angleMid;
				}
			} else {
				GameState.camY -= 15;
				if (angleMid > GameState.camY) {
					GameState.camY = angleMid;
				}
			}
		}
		// The insertion below runs only once scrolling is false after this step.
		if (GameState.scrolling) {
			return;
		}
		// If the first tile has moved more than half a tile off the left edge, columns
		// 0..currentIdx shift down one and tile 0 is dropped. The new tile is placed at
		// currentIdx, one tile right of its neighbour and 11520 further in angle (45 << 8, the
		// same per-column step initLevel uses). Otherwise the tail shifts up one, dropping the
		// last tile, and the new tile goes at currentIdx + 1, one step left of its right
		// neighbour.
		if ((GameState.posX[GameState.side][0] + (GameState.scrollOffset >> 1)) >> 8 < -GameState.tileSize / 2) {
			GameState.goingLeft = true;
			for (int k = 0; k <= GameState.currentIdx[GameState.side]; k++) {
				GameState.angle[GameState.side][k] = GameState.angle[GameState.side][k + 1];
				GameState.posX[GameState.side][k] = GameState.posX[GameState.side][k + 1];
				GameState.laneType[GameState.side][k] = GameState.laneType[GameState.side][k + 1];
			}
			GameState.angle[GameState.side][GameState.currentIdx[GameState.side]] = GameState.angle[GameState.side][GameState.currentIdx[GameState.side] - 1] + 11520;
			GameState.posX[GameState.side][GameState.currentIdx[GameState.side]] = GameState.posX[GameState.side][GameState.currentIdx[GameState.side] - 1] + (GameState.tileSize << 8);
			GameState.laneType[GameState.side][GameState.currentIdx[GameState.side]] = GameState.nextLane;
		} else {
			GameState.goingLeft = false;
			for (int k = GameState.laneCount - 1; k >= GameState.currentIdx[GameState.side] + 1; k--) {
				GameState.angle[GameState.side][k] = GameState.angle[GameState.side][k - 1];
				GameState.posX[GameState.side][k] = GameState.posX[GameState.side][k - 1];
				GameState.laneType[GameState.side][k] = GameState.laneType[GameState.side][k - 1];
			}
			GameState.angle[GameState.side][GameState.currentIdx[GameState.side] + 1] = GameState.angle[GameState.side][GameState.currentIdx[GameState.side] + 2] - 11520;
			GameState.posX[GameState.side][GameState.currentIdx[GameState.side] + 1] = GameState.posX[GameState.side][GameState.currentIdx[GameState.side] + 2] - (GameState.tileSize << 8);
			GameState.laneType[GameState.side][GameState.currentIdx[GameState.side] + 1] = GameState.nextLane;
		}
		// Searches outward from the inserted tile: from and to are its right and left neighbours
		// for either insertion point. Non-strict mode starts the run at 1 so the inserted tile is
		// counted.
		scanVisible(GameState.currentIdx[GameState.side] + 1 + (GameState.goingLeft ? 0 : 1), GameState.currentIdx[GameState.side] - (GameState.goingLeft ? 1 : 0), GameState.nextLane, false);
		GameState.camX = GameState.camXBase;
		GameState.camY = 123;
		// Advances the two-deep queue of upcoming tile types and draws a fresh second entry.
		GameState.nextLane = GameState.nextLane2;
		GameState.nextLane2 = GameState.randomRange(0, GameState.typeCount);
	}

	/**
	 * Like setFlag, this does nothing while no script is active.
	 */
	static void clearFlag(int mask) {
		if (ScriptRunner.hasActiveScript()) {
			GameState.flags[GameState.currentSlot] &= ~mask;
		}
	}

	/**
	 * For scripts 0..max inclusive, the first array holds (slot, word) pairs written to wordTable
	 * through validateSlot, and the optional second array holds pairs passed to
	 * GameLogic.setState. Both arrays must have even length, and max must be below scripts.length.
	 */
	static void loadTiles(int max) {
		for (int i = 0; i <= max; i++) {
			short[] first = GameState.scripts[i][0];
			for (int j = 0; j < first.length; j += 2) {
				int slot = GameFlowManager.validateSlot(first[j]);
				GameState.wordTable[slot] = first[j + 1];
			}
			if (GameState.scripts[i].length > 1) {
				short[] second = GameState.scripts[i][1];
				for (int j = 0; j < second.length; j += 2) {
					GameLogic.setState(second[j], second[j + 1]);
				}
			}
		}
		for (int i = 0; i < GameState.roadFlags.length; i++) {
			GameState.roadFlags[i] = 1;
		}
	}

	static void drawScene() {
		Graphics screen = GameState.screenGraphics;
		Graphics graphics = screen;
		Graphics graphics1 = screen;
		// Fills the road area before any tile is drawn.
		GameState.drawBackground(screen, 0, 17, 176, 126, true, GameState.bgColor);
		// edge is the number of columns the corner effect has reached, and phase picks every
		// fourth column within it. For example, laneCount 12 and cornerTime 1000 give 24000 / 4000
		// = 6 and phase 2.
		int edge = (GameState.laneCount * GameState.cornerTime << 1) / 4000;
		int phase = edge % 4;
		// Draws back to front by angle. Five 45-degree bands start at -22, 23, 68, 113 and 158,
		// and a tile lands in a band when its degree or 360 minus its degree falls inside. Tiles
		// near 0/360 are therefore drawn first and tiles near 180 last.
		for (int band = -22; band < 202; band += 45) {
			for (int col = 0; col < GameState.laneCount; col++) {
				for (int row = 0; row < 2; row++) {
					int deg = (GameState.angle[row][col] + (GameState.scrollOffset >> 1)) >> 8;
					deg %= 360;
					if ((deg >= band && deg < band + 45) || (360 - deg >= band && 360 - deg < band + 45)) {
						// Sets the palette for the tile's lane type before each draw.
						drawLayer(GameState.laneType[row][col]);
						// Tiles in the highlighted run on the active side play animation 1 at
						// frame highlightTimer.
						if (GameState.highlight && GameState.side == row && col >= GameState.hlStart && col <= GameState.hlEnd) {
							drawTile(row, col, 1, GameState.highlightTimer, true);
						} else if (GameState.cornerMode) {
							// Row 0 fills from the left up to edge, and row 1 mirrors it from the
							// right end. With laneCount 12, edge 6 and phase 2, row 0 accents
							// columns 2 and 6, and row 1 accents columns 6 and 10. Accented
							// columns use (1, 1) and the rest of the covered span uses (0, 3)
							// without the alternate offset.
							if (row == 0) {
								if (col <= edge) {
									if (col == edge || col % 4 == phase) {
										drawTile(row, col, 1, 1, false);
									} else {
										drawTile(row, col, 0, 3, false);
									}
								} else {
									drawTile(row, col, 0, 3, true);
								}
							} else if (col >= GameState.laneCount - edge) {
								if (col == GameState.laneCount - edge || (GameState.laneCount - col) % 4 == phase) {
									drawTile(row, col, 1, 1, false);
								} else {
									drawTile(row, col, 0, 3, false);
								}
							} else {
								drawTile(row, col, 0, 3, true);
							}
						} else {
							// In marker mode, the two tiles flanking the gap at currentIdx on
							// markerSide get the (1, 0) frame.
							if (GameState.markerMode && row == GameState.markerSide && (col == GameState.currentIdx[GameState.markerSide] || col == GameState.currentIdx[GameState.markerSide] + 1)) {
								drawTile(row, col, 1, 0, true);
							} else {
								drawTile(row, col, 0, 3, true);
							}
						}
					}
				}
			}
		}
		screen = GameState.screenGraphics;
		graphics = screen;
		graphics1 = screen;
		GameState.drawBackground(screen, 0, 0, 176, 204, true, GameState.bgColor);
	}

	static void initLevel() {
		// Every per-column array is sized to laneCount, so laneCount must be set before this runs.
		GameState.posX = new int[2][GameState.laneCount];
		GameState.posY = new int[2][GameState.laneCount];
		GameState.angle = new int[2][GameState.laneCount];
		GameState.laneType = new int[2][GameState.laneCount];
		GameState.posXAlt = new int[2][GameState.laneCount];
		GameState.posYAlt = new int[2][GameState.laneCount];
		GameState.coinX = new int[2][GameState.laneCount];
		GameState.coinY = new int[2][GameState.laneCount];
		GameState.lockTime = new long[2];
		GameState.currentIdx = new int[2];
		GameState.clipIndexX = new int[GameState.laneCount];
		GameState.clipIndexY = new int[GameState.laneCount];
		GameState.roadCounter = 0;
		int startSpeed = GameState.startSpeed[GameState.level];
		GameState.speedInit = startSpeed;
		int clipStart = startSpeed;
		GameState.clipIndex = startSpeed;
		GameState.passed = 0;
		GameState.timeLimit = GameState.baseTime[GameState.level];
		GameState.typeCount = 3;
		GameState.highlightTimer = -1;
		GameState.scoreA = 0;
		GameState.scoreB = 0;
		int total = GameState.totalLength[GameState.level];
		int step = GameState.stepLen[GameState.level];
		int[] runs = new int[2];
		// Each row's run length starts at 2, which makes the first repeat threshold equal to
		// total.
		for (int r = 0; r < runs.length; r++) {
			runs[r] = 2;
		}
		for (int col = 0; col < GameState.laneCount; col++) {
			// Adjacent columns differ by 45 degrees (col * 180 / 4, in 8-bit fixed point). Row 1
			// is the same column turned 180 degrees, with Y mirrored.
			GameState.angle[0][col] = (col * 180 << 8) / 4;
			GameState.posX[0][col] = col * GameState.tileSize << 8;
			GameState.posY[0][col] = sin(GameState.angle[0][col] + (GameState.scrollOffset >> 1) >> 8) * 24 >> 14;
			GameState.angle[1][col] = GameState.angle[0][col] + (180 << 8);
			GameState.posX[1][col] = GameState.posX[0][col];
			GameState.posY[1][col] = -1 * GameState.posY[0][col];
			for (int row = 0; row < 2; row++) {
				if (col == 0) {
					GameState.laneType[row][col] = GameState.randomRange(0, GameState.typeCount);
				} else if (GameState.randomRange(0, 100) + 1 <= total - (runs[row] - 2) * step) {
					GameState.laneType[row][col] = GameState.laneType[row][col - 1];
					runs[row]++;
				} else {
					// Otherwise a different type is chosen by adding at least 1 to the previous
					// type. Any result above typeCount - 1 wraps straight to 0 rather than by
					// modulo.
					int lane = GameState.laneType[row][col - 1] + GameState.randomRange(0, GameState.typeCount - 1) + 1;
					int max = GameState.typeCount - 1;
					GameState.laneType[row][col] = lane < 0 ? max : lane > max ? 0 : lane;
					runs[row] = 2;
				}
			}
			GameState.coinX[0][col] = GameState.randomRange(0, 255);
			GameState.coinY[0][col] = GameState.randomRange(0, 255);
			GameState.coinX[1][col] = GameState.randomRange(0, 255);
			GameState.coinY[1][col] = GameState.randomRange(0, 255);
		}
		// 88 is half the 176-pixel width used for drawing elsewhere in this class.
		GameState.camXBase = 88;
		GameState.leftSprite = new Sprite(GameState.imageSets[20], GameState.camXBase, 139);
		GameState.leftSprite.setAnimation(0, -1);
		GameState.rightSprite = new Sprite(GameState.imageSets[20], GameState.camXBase, 139);
		GameState.rightSprite.setAnimation(1, -1);
		GameState.camX = 88;
		GameState.camY = 125;
		GameState.nextLane = GameState.randomRange(0, GameState.typeCount);
		GameState.nextLane2 = GameState.randomRange(0, GameState.typeCount);
		// camX must be set before this, because updateIndices compares tile X positions with it.
		// currentSide then reads the currentIdx values it produces.
		updateIndices();
		GameState.markerSide = currentSide();
		GameState.scrolling = false;
		GameState.sliding = false;
		GameState.highlight = false;
		GameState.flagX = false;
		GameState.matchPending = false;
		GameState.cornerMode = false;
		GameState.markerMode = false;
		GameState.levelTimer = 0;
		GameState.levelDone = false;
	}

	// computes up to four clip rectangles for the area scrolled into view
	public static void updateViewport(int px, int py) {
		int inX;
		GameState.clipCount = 0;
		// A jump of more than one view size on either axis re-anchors the origin one view behind
		// the point instead of emitting strips.
		if ((px - GameState.viewX < 0 ? -(px - GameState.viewX) : px - GameState.viewX) > GameState.viewW || (py - GameState.viewY < 0 ? -(py - GameState.viewY) : py - GameState.viewY) > GameState.viewH) {
			GameState.viewDirty = true;
		}
		if (GameState.viewDirty) {
			GameState.viewX = px - GameState.viewW;
			GameState.viewY = py - GameState.viewH;
			GameState.viewDirty = false;
		}
		inX = 0;
		// Movement of 0..17 past the origin on an axis snaps back to the origin on that axis. When
		// both axes snap, nothing is emitted and viewX and viewY stay unchanged.
		if (px >= GameState.viewX && px <= GameState.viewX + 17) {
			inX = 1;
			px = GameState.viewX;
		}
		if (py >= GameState.viewY && py <= GameState.viewY + 17) {
			py = GameState.viewY;
			if (inX != 0) {
				return;
			}
		}
		// Moving backwards extends the strip a further 17 units behind the point.
		if (px < GameState.viewX) {
			px -= 17;
		}
		if (py < GameState.viewY) {
			py -= 17;
		}
		int dx = px - GameState.viewX;
		int dy = py - GameState.viewY;
		// The buffer wraps with the view size. Java's % keeps the sign of negative operands, so
		// the while loops below bring each value into 0..size-1, and the swaps order start and end
		// for backwards movement.
		int startX = GameState.viewX % GameState.viewW;
		int startY = GameState.viewY % GameState.viewH;
		int endX = px % GameState.viewW;
		int endY = py % GameState.viewH;
		if (dx < 0) {
			int tmp = startX;
			startX = endX;
			endX = tmp;
		}
		if (dy < 0) {
			int tmp = startY;
			startY = endY;
			endY = tmp;
		}
		while (startX < 0) {
			startX += GameState.viewW;
		}
		while (startY < 0) {
			startY += GameState.viewH;
		}
		while (endX < 0) {
			endX += GameState.viewW;
		}
		while (endY < 0) {
			endY += GameState.viewH;
		}
		int maxX, minX;
		// If end lies after start, the strip is one span, start..end. Otherwise it wraps as
		// start..size plus 0..end. For example, with viewW 100, start 90 and end 30, the spans are
		// 90..100 and 0..30.
		if (endX > startX) {
			maxX = endX;
			minX = 0;
		} else {
			maxX = GameState.viewW;
			minX = endX;
		}
		int maxY, minY;
		if (endY > startY) {
			maxY = endY;
			minY = 0;
		} else {
			maxY = GameState.viewH;
			minY = endY;
		}
		// The passes emit (x, y, w, h) quads: the main span, the wrapped X part, the wrapped Y
		// part and the corner part. The wrapped passes are skipped when their minimum is 0.
		for (int pass = 0; pass < 4; pass++) {
			if ((pass != 1 && pass != 3 || minX != 0) && (pass != 2 && pass != 3 || minY != 0)) {
				GameState.clipData[GameState.clipCount << 2] = pass == 0 || pass == 2 ? startX : 0;
				GameState.clipData[(GameState.clipCount << 2) + 1] = pass == 0 || pass == 1 ? startY : 0;
				GameState.clipData[(GameState.clipCount << 2) + 2] = pass == 0 || pass == 2 ? maxX - startX : minX;
				GameState.clipData[(GameState.clipCount << 2) + 3] = pass == 0 || pass == 1 ? maxY - startY : minY;
				GameState.clipCount++;
			}
		}
		// The new point becomes the origin that the next call measures from.
		GameState.viewX = px;
		GameState.viewY = py;
	}

	static boolean hasPending() {
		// Any selection index of 0 or more counts as pending.
		if (GameState.selected > -1) {
			return true;
		}
		return false;
	}

	/**
	 * When on, the two sets are loaded only if still null. When off, both loadImage calls run with
	 * different arguments whether or not the sets are loaded.
	 */
	static void loadSprites(boolean on) {
		if (on) {
			if (GameState.imageSets[32] == null) {
				GameState.loadImage(32, 1, 0, 24);
			}
			if (GameState.imageSets[0] == null) {
				GameState.loadImage(0, 1, 0, 24);
			}
		} else {
			GameState.loadImage(32, 65535, 1, 0);
			GameState.loadImage(0, 65535, 1, 0);
		}
	}

	/**
	 * Only columns 0..2 of each row are set, to 500, 500 and 1000; any further columns keep their
	 * values.
	 */
	static void resetCounts() {
		for (int i = 0; i < GameState.counts.length; i++) {
			for (int j = 0; j < GameState.counts[i].length; j++) {
				switch (j) {
				case 0:
					GameState.counts[i][j] = 500;
					break;
				case 1:
					GameState.counts[i][j] = 500;
					break;
				case 2:
					GameState.counts[i][j] = 1000;
					break;
				}
			}
		}
	}

	/**
	 * Counts a run of value on the active side, scanning right from from and left from to, and
	 * records the run's bounds in hlStart and hlEnd. For example, with types [0,1,1,_,1,2], from
	 * 4, to 2 and value 1, the right scan stops at 5 (hlEnd 4) and the left scan at 0 (hlStart 1),
	 * giving runLength 4 and a highlight.
	 */
	static void scanVisible(int from, int to, int value, boolean strict) {
		GameState.runLength = strict ? 0 : 1;
		for (int k = from; k < GameState.laneCount; k++) {
			if (GameState.laneType[GameState.side][k] != value) {
				GameState.hlEnd = k - 1;
				break;
			}
			GameState.runLength++;
			if (k == GameState.laneCount - 1) {
				GameState.hlEnd = k;
			}
		}
		for (int k = to; k >= 0; k--) {
			if (GameState.laneType[GameState.side][k] != value) {
				GameState.hlStart = k + 1;
				break;
			}
			GameState.runLength++;
			if (k == 0) {
				GameState.hlStart = 0;
			}
		}
		// Strict mode also requires the run to span the from/to pair.
		if (!strict && GameState.runLength >= 3) {
			GameState.highlight = true;
		} else if (strict && GameState.runLength >= 3 && GameState.hlStart <= to && GameState.hlEnd >= from) {
			GameState.highlight = true;
		}
	}

	static void storeCount(int count) {
		GameState.labels[GameState.currentSlot][GameState.countIndex[GameState.currentSlot]] = count;
	}

	static void advanceRoad() {
		// Each call advances the highlight one frame. When the frame count of animation 1 in set
		// 19 is reached, the run is removed and refilled.
		GameState.highlightTimer++;
		if (GameState.highlightTimer >= GameState.imageSets[19].getFrameCount(1)) {
			GameManager.playSfx(5);
			GameManager.tickAnimation(300);
			GameState.highlight = false;
			GameState.flagX = true;
			GameState.highlightTimer = -1;
			// Tiles after the run move down runLength indices but keep their own positions and
			// angles.
			for (int dx = GameState.hlStart; dx < GameState.laneCount - GameState.runLength; dx++) {
				GameState.angle[GameState.side][dx] = GameState.angle[GameState.side][dx + GameState.runLength];
				GameState.posX[GameState.side][dx] = GameState.posX[GameState.side][dx + GameState.runLength];
				GameState.laneType[GameState.side][dx] = GameState.laneType[GameState.side][dx + GameState.runLength];
			}
			GameState.passed += GameState.runLength;
			// The repeat threshold here is reduced by multiplier * factor for the level.
			int total = GameState.totalLength[GameState.level] - GameState.multiplier * GameState.factor[GameState.level];
			int step = GameState.stepLen[GameState.level];
			int run = 2;
			// The last slot still holds the old final tile, so the first refill tile goes one
			// column step (tileSize px, 11520 angle) past it. Each following tile steps from the
			// previous one, using the same run-biased type rule as initLevel.
			GameState.angle[GameState.side][GameState.laneCount - GameState.runLength] = GameState.angle[GameState.side][GameState.laneCount - 1] + 11520;
			GameState.posX[GameState.side][GameState.laneCount - GameState.runLength] = GameState.posX[GameState.side][GameState.laneCount - 1] + (GameState.tileSize << 8);
			GameState.laneType[GameState.side][GameState.laneCount - GameState.runLength] = GameState.randomRange(0, GameState.typeCount);
			for (int k = GameState.laneCount - GameState.runLength + 1; k < GameState.laneCount; k++) {
				GameState.angle[GameState.side][k] = GameState.angle[GameState.side][k - 1] + 11520;
				GameState.posX[GameState.side][k] = GameState.posX[GameState.side][k - 1] + (GameState.tileSize << 8);
				if (GameState.randomRange(0, 100) + 1 <= total - (run - 2) * step) {
					GameState.laneType[GameState.side][k] = GameState.laneType[GameState.side][k - 1];
					run++;
				} else {
					int lane = GameState.laneType[GameState.side][k - 1] + GameState.randomRange(0, GameState.typeCount - 1) + 1;
					int max = GameState.typeCount - 1;
					GameState.laneType[GameState.side][k] = lane < 0 ? max : lane > max ? 0 : lane;
					run = 2;
				}
			}
		}
	}

	/**
	 * lockTime[side] acts as the slide's elapsed time, with 0 meaning idle. The first call
	 * snapshots every tile's posX and angle into clipIndexX and clipIndexY. Tiles after index then
	 * move by startY and tiles at or before it by startX, scaled by delta / 500. Angles change by
	 * px * 180 / (4 * tileSize), which is 45 degrees per tile width.
	 */
	static boolean moveSegment(int index, int startX, int startY, int speed, int delta) {
		if (GameState.lockTime[GameState.side] == 0L) {
			GameState.lockTime[GameState.side] = 1L;
			for (int k = index + 1; k < GameState.laneCount; k++) {
				GameState.clipIndexX[k] = GameState.posX[GameState.side][k];
				GameState.clipIndexY[k] = GameState.angle[GameState.side][k];
			}
			for (int k = index; k >= 0; k--) {
				GameState.clipIndexX[k] = GameState.posX[GameState.side][k];
				GameState.clipIndexY[k] = GameState.angle[GameState.side][k];
			}
		} else {
			GameState.lockTime[GameState.side] += delta;
		}
		// After more than 500 the slide ends: the timer resets, and tiles are set from the
		// snapshot plus the full offset, so rounding from partial steps does not build up. The
		// final angle adds the offset in angle plus 6400. For example, with tileSize 32 and an
		// offset of 16, that is 4096 * 180 / 128 = 5760, plus 6400.
		if (GameState.lockTime[GameState.side] > 500) {
			GameState.lockTime[GameState.side] = 0L;
			int sx = startY;
			int ax = (sx << 8) * 180 / (4 * GameState.tileSize) + 6400;
			int sy = startX;
			int ay = (sy << 8) * 180 / (4 * GameState.tileSize) + 6400;
			for (int k = index + 1; k < GameState.laneCount; k++) {
				GameState.posX[GameState.side][k] = GameState.clipIndexX[k] + (sx << 8);
				GameState.angle[GameState.side][k] = GameState.clipIndexY[k] + ax;
			}
			for (int k = index; k >= 0; k--) {
				GameState.posX[GameState.side][k] = GameState.clipIndexX[k] + (sy << 8);
				GameState.angle[GameState.side][k] = GameState.clipIndexY[k] + ay;
			}
			return false;
		}
		// Per-step movement, for example with startY 16, delta 50 and tileSize 32: dA = 16 * 50 *
		// 256 / 500 = 409 and stepA = 409 * 180 / 128 = 575.
		int dA = (startY * delta << 8) / 500;
		int stepA = dA * 180 / (4 * GameState.tileSize);
		for (int k = index + 1; k < GameState.laneCount; k++) {
			GameState.posX[GameState.side][k] += dA;
			GameState.angle[GameState.side][k] += stepA;
		}
		int dB = (startX * delta << 8) / 500;
		int stepB = dB * 180 / (4 * GameState.tileSize);
		for (int k = index; k >= 0; k--) {
			GameState.posX[GameState.side][k] += dB;
			GameState.angle[GameState.side][k] += stepB;
		}
		return true;
	}

	static int currentSide() {
		// Uses the angle of the tile just after currentIdx[0] on row 0, in whole degrees. Values
		// of 0..179 give side 0, and a negative remainder also counts as below 180.
		int ang = GameState.angle[0][GameState.currentIdx[0] + 1] + 64;
		if ((((ang + (GameState.scrollOffset >> 1)) >> 8) % 360) < 180) {
			return 0;
		}
		return 1;
	}

	static void updateIndices() {
		// For each row, currentIdx becomes the column before the first tile whose X is past camX.
		// That is -1 if column 0 is already past, and the old value is kept if none is.
		for (int row = 0; row < 2; row++) {
			for (int col = 0; col < GameState.laneCount; col++) {
				int x = (GameState.posX[row][col] + (GameState.scrollOffset >> 1)) >> 8;
				if (x > GameState.camX) {
					GameState.currentIdx[row] = col - 1;
					break;
				}
			}
		}
	}

	/**
	 * Only the first two arrays of each loaded entry are copied. The new array keeps the source
	 * length, so any further slots stay null.
	 */
	static void loadTileSets() {
		short[][][] data = (short[][][]) GameState.loadRaw(9);
		GameState.scripts = new short[data.length][][];
		for (int i = 0; i < GameState.scripts.length; i++) {
			GameState.scripts[i] = new short[data[i].length][];
			GameState.scripts[i][0] = data[i][0];
			if (GameState.scripts[i].length > 1) {
				GameState.scripts[i][1] = data[i][1];
			}
		}
	}

	static void setFlag(int mask) {
		if (ScriptRunner.hasActiveScript()) {
			GameState.flags[GameState.currentSlot] |= mask;
		}
	}

	/**
	 * Type 1 has ids for frames 0..3, and types 6, 9 and 12 for frames 0..1, matching the counts
	 * from getCount. Any other pair returns -1.
	 */
	static int getAnimId(int type, int frame) {
		switch (type) {
		case 1:
			switch (frame) {
			case 0:
				return 1404;
			case 1:
				return 1405;
			case 2:
				return 1408;
			case 3:
				return 1411;
			}
			break;
		case 6:
			switch (frame) {
			case 0:
				return 1406;
			case 1:
				return 1407;
			}
			break;
		case 9:
			switch (frame) {
			case 0:
				return 1409;
			case 1:
				return 1410;
			}
			break;
		case 12:
			switch (frame) {
			case 0:
				return 1412;
			case 1:
				return 1413;
			}
			break;
		}
		return -1;
	}

	static void playEffect(int first, int second) {
		// Passes both values on together with the current multiplier.
		GameState.recordResult(GameState.multiplier, first, second);
	}

	static int getCount(int type) {
		switch (type) {
		case 1:
			return 4;
		case 6:
			return 2;
		case 9:
			return 2;
		case 12:
			return 2;
		}
		return 0;
	}

	static void drawLayer(int type) {
		GameState.imageSets[19].setPalette(type);
	}

	static void clearArrays() {
		for (int i = 0; i < GameState.gridData.length; i++) {
			for (int j = 0; j < GameState.gridData[i].length; j++) {
				for (int k = 0; k < GameState.gridData[i][j].length; k++) {
					GameState.gridData[i][j][k] = 0;
				}
			}
		}
	}

	/**
	 * Type 1 depends on enabled[index], and index 0 is off on the first level; otherwise it falls
	 * through to true. Types 6, 9 and 12 read two flags each, starting at offsets 0, 2 and 4. Any
	 * other type is enabled.
	 */
	static boolean isEnabled(int type, int index) {
		switch (type) {
		case 1:
			if (!GameState.enabled[index]) {
				return false;
			}
			if (index == 0 && GameFlowManager.isFirstLevel(GameState.stageId)) {
				return false;
			}
			break;
		case 6:
			return GameState.enabledFlags[index];
		case 9:
			return GameState.enabledFlags[index + 2];
		case 12:
			return GameState.enabledFlags[index + 4];
		}
		return true;
	}

}
