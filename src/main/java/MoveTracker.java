/*
 * Records the screen cells drawn each frame and turns a cursor position plus a pending action into
 * calls on GameBoard. The draw methods draw a tile through TileMap and, through updateCell, record
 * or refresh that cell's bounds (grown by the margins) and its category, type and value as a
 * 12-int record in one flat array. setCursor stores the cursor and the action. dispatchMove then
 * scans the records from last to first, handles the first one that holds the cursor, and calls
 * pickCell, mergeCell, placeCell or clearCell, or runs a repeat countdown. Cells are recorded only
 * while boardVersion matches the board's version; when the version changes, dispatchMove adopts it
 * and drops all records.
 */
import javax.microedition.lcdui.Graphics;

public final class MoveTracker {

	private GameBoard board;
	// 12 ints per cell: bounds (0-3), category/type/value (4-6), state (8), layer (9), mode (10), repeat hits (11)
	private int[] cells;
	private int cellCount;
	private int layer;
	private int mode;
	private int cursorX;
	private int cursorY;
	private int pending;
	private int marginLeft;
	private int marginRight;
	private int marginTop;
	private int marginBottom;
	private int boardVersion;
	private int repeatCount;
	private int[] repeatArgs;
	private int[] lastCell;

	public MoveTracker(GameBoard board) {
		// Room for 100 cells of 12 ints each; the last is left free for the copy that moves a mode 1
		// cell to the end, so at most 99 cells are kept.
		cells = new int[1200];
		mode = -1;
		repeatCount = 0;
		repeatArgs = new int[7];
		lastCell = new int[3];
		this.board = board;
		cellCount = 0;
		// With -1, updateCell records nothing until dispatchMove copies the board's version,
		// unless the board itself reports -1.
		boardVersion = -1;
		resetMargins();
		clearCells();
	}

	/**
	 * The layer is stored in field 9 of each new cell and later becomes the repeat count for a
	 * pending 2 action. The margins widen both the recorded bounds and the hit test.
	 */
	public final void setMargins(int layer, int left, int top, int right, int bottom) {
		this.layer = layer;
		this.marginLeft = left;
		this.marginTop = top;
		this.marginRight = right;
		this.marginBottom = bottom;
	}

	public final void resetMargins() {
		layer = 0;
		marginLeft = 0;
		marginTop = 0;
		marginRight = 0;
		marginBottom = 0;
	}

	public final void drawCell(Graphics g, TileMap tilemap, int cursorTile, int flashTile, int x, int y,
			int category, int cellType, int boardValue, int reserved) {
		drawTile(g, tilemap, cursorTile, flashTile, 0, x, y, category, cellType, boardValue, false);
	}

	public final void drawCellOffset(Graphics g, TileMap tilemap, int cursorTile, int flashTile, int flags, int x, int y,
			int category, int cellType, int boardValue, int reserved) {
		drawTile(g, tilemap, cursorTile, flashTile, flags, x, y, category, cellType, boardValue, false);
	}

	/**
	 * Always passes true, so the cell it records gets mode 1 and moves to the end of the list.
	 */
	public final void drawCellMirrored(Graphics g, TileMap tilemap, int cursorTile, int flashTile, int x, int y,
			int category, int cellType, int boardValue, int reserved, boolean mirrored) {
		drawTile(g, tilemap, cursorTile, flashTile, 0, x, y, category, cellType, boardValue, true);
	}

	private void drawTile(Graphics g, TileMap tilemap, int cursorTile, int flashTile, int flags, int x, int y,
			int category, int cellType, int boardValue, boolean mirrored) {
		// The bounds come back as two corners, left, top, right and bottom, so width and height
		// are their differences.
		int[] bounds = new int[4];
		tilemap.getBounds(bounds, cursorTile, x, y, flags);
		boolean isCursorCell = contains(cursorX, cursorY, bounds[0], bounds[1], bounds[2] - bounds[0],
				bounds[3] - bounds[1]) && lastCell[0] == category && lastCell[1] == cellType
				&& lastCell[2] == boardValue;
		// During a countdown the cell matching repeatArgs flashes: an odd repeatCount (3, 1) draws
		// flashTile and an even one draws cursorTile. Other cells draw cursorTile. Nothing is
		// recorded while the countdown runs.
		if (repeatCount > 0) {
			boolean showBase = repeatArgs[0] != category || repeatArgs[1] != cellType || repeatArgs[2] != boardValue
					? true : (repeatCount % 2) == 0;
			if (showBase) {
				tilemap.drawFrame(g, cursorTile, x, y, flags, 0, 0);
			} else {
				tilemap.drawFrame(g, flashTile, x, y, flags, 0, 0);
			}
			return;
		} else if (isCursorCell && pending != 0) {
			tilemap.drawFrame(g, flashTile, x, y, flags, 0, 0);
		} else {
			int frame = cursorTile;
			// A category 11 cell whose value equals GameCanvas.lockedTile is drawn with flashTile.
			if (category == 11 && GameCanvas.lockedTile == boardValue) {
				frame = flashTile;
			}
			tilemap.drawFrame(g, frame, x, y, flags, 0, 0);
		}
		updateCell(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], category, cellType, boardValue,
				mirrored);
	}

	public final void selectCell(int x, int y, int w, int h, int category, int cellType, int boardValue) {
		updateCell(x, y, w, h, category, cellType, boardValue, false);
	}

	/**
	 * Stored bounds include the margins. With x 10, w 20, left 2 and right 3, the record holds x 8
	 * and width 25.
	 */
	private void updateCell(int x, int y, int w, int h, int category, int cellType, int boardValue, boolean mirrored) {
		if (boardVersion != board.getVersion())
			return;

		boolean found = false;
		int widthExt = w + marginLeft + marginRight;
		int heightExt = h + marginTop + marginBottom;
		x -= marginLeft;
		y -= marginTop;
		int i;
		int end = cellCount;
		for (i = 0; i < end; i++) {
			if (cells[i * 12 + 4] == category && cells[i * 12 + 5] == cellType && cells[i * 12 + 6] == boardValue) {
				// Field 11 counts consecutive records of a category 20 cell at identical bounds,
				// so five draws in place give 4. Any move resets it. Every matching record is
				// updated, not only the first.
				if (category == 20 && cells[i * 12] == x && cells[i * 12 + 1] == y && cells[i * 12 + 2] == widthExt
						&& cells[i * 12 + 3] == heightExt) {
					cells[i * 12 + 11]++;
				} else {
					cells[i * 12 + 11] = 0;
				}
				cells[i * 12] = x;
				cells[i * 12 + 1] = y;
				cells[i * 12 + 2] = widthExt;
				cells[i * 12 + 3] = heightExt;
				found = true;
			}

			// Mode 1 entries are moved to the end so the backward scan in dispatchMove tests them
			// first. Fields 8 and 11 move with the entry.
			if (cells[i * 12 + 10] == 1) {
				cells[12 * cellCount] = cells[i * 12];
				cells[12 * cellCount + 1] = cells[i * 12 + 1];
				cells[12 * cellCount + 2] = cells[i * 12 + 2];
				cells[12 * cellCount + 3] = cells[i * 12 + 3];
				cells[12 * cellCount + 4] = cells[i * 12 + 4];
				cells[12 * cellCount + 5] = cells[i * 12 + 5];
				cells[12 * cellCount + 6] = cells[i * 12 + 6];
				cells[12 * cellCount + 8] = cells[i * 12 + 8];
				cells[12 * cellCount + 11] = cells[i * 12 + 11];
				cells[12 * cellCount + 9] = cells[i * 12 + 9];
				cells[12 * cellCount + 10] = cells[i * 12 + 10];

				// The last step copies the temporary record at index cellCount into cellCount - 1,
				// so the mode 1 entry ends up last and cellCount stays the same.
				for (int j = i; j < cellCount; j++) {
					cells[j * 12] = cells[12 * (j + 1)];
					cells[j * 12 + 1] = cells[12 * (j + 1) + 1];
					cells[j * 12 + 2] = cells[12 * (j + 1) + 2];
					cells[j * 12 + 3] = cells[12 * (j + 1) + 3];
					cells[j * 12 + 4] = cells[12 * (j + 1) + 4];
					cells[j * 12 + 5] = cells[12 * (j + 1) + 5];
					cells[j * 12 + 6] = cells[12 * (j + 1) + 6];
					cells[j * 12 + 8] = cells[12 * (j + 1) + 8];
					cells[j * 12 + 11] = cells[12 * (j + 1) + 11];
					cells[j * 12 + 9] = cells[12 * (j + 1) + 9];
					cells[j * 12 + 10] = cells[12 * (j + 1) + 10];
				}
				// Shrinking end keeps the moved entries from being visited again, and i-- rechecks
				// the record that shifted into slot i.
				end--;
				i--;
			}
		}

		// A new entry is appended at cellCount. The mirrored flag forces mode 1, and the layer
		// stored in field 9 later becomes the repeat count. A new cell past the 99th is not recorded.
		if (!found && cellCount < 99) {
			i = cellCount;
			cells[i * 12] = x;
			cells[i * 12 + 1] = y;
			cells[i * 12 + 2] = widthExt;
			cells[i * 12 + 3] = heightExt;
			cells[i * 12 + 4] = category;
			cells[i * 12 + 5] = cellType;
			cells[i * 12 + 6] = boardValue;
			cells[i * 12 + 11] = 0;
			cells[i * 12 + 8] = 0;
			cells[i * 12 + 9] = layer;
			if (mirrored) {
				cells[i * 12 + 10] = 1;
			} else {
				// Cells that are not mirrored take mode, which the constructor sets to -1.
				cells[i * 12 + 10] = mode;
			}
			cellCount = i + 1;
		}
	}

	/**
	 * dispatchMove handles pending values 1, 2 and 3; 0 asks for nothing.
	 */
	public final void setCursor(int x, int y, int pending) {
		cursorX = x;
		cursorY = y;
		this.pending = pending;
	}

	public final void dispatchMove() {
		boolean handled = false;

		// A pending 2 hit on a cell with layer 3 sets repeatCount 3. The next calls step through 2
		// and 1 with stepRepeat and place the cell at 0, using the saved cursor, with pending
		// reset each time.
		if (repeatCount > 0) {
			repeatCount--;
			if (repeatCount <= 0) {
				board.placeCell(repeatArgs[0], repeatArgs[1], repeatArgs[2], repeatArgs[3], repeatArgs[4]);
			} else {
				board.stepRepeat(repeatArgs[0]);
			}
			pending = 0;
			return;
		}

		// The backward scan tests later records first, and only the first record holding the
		// cursor is handled. All other records with a nonzero state, before or after it, are
		// cleared on the board and reset.
		for (int i = cellCount - 1; i >= 0; i--) {
			if (!handled && contains(cursorX, cursorY, cells[i * 12], cells[i * 12 + 1], cells[i * 12 + 2],
					cells[i * 12 + 3])) {
				handled = true;

				for (int j = 0; j < cellCount; j++) {
					if (i != j && cells[j * 12 + 8] != 0) {
						board.clearCell(cells[j * 12 + 4], cells[j * 12 + 5]);
						cells[j * 12 + 8] = 0;
					}
				}

				// Pick then merge: pending 1 picks the cell, and its state becomes 3. If the next
				// pending 3 call hits the same cell, the state 3 there leads to mergeCell; a
				// different cell has state 0, so it is picked instead.
				if (pending == 1) {
					board.pickCell(cells[i * 12 + 4], cells[i * 12 + 5], cells[i * 12 + 6], cursorX, cursorY);
					lastCell[0] = cells[i * 12 + 4];
					lastCell[1] = cells[i * 12 + 5];
					lastCell[2] = cells[i * 12 + 6];
					pending = 3;
				} else if (pending == 3) {
					if (cells[i * 12 + 8] != 3) {
						board.pickCell(cells[i * 12 + 4], cells[i * 12 + 5], cells[i * 12 + 6], cursorX, cursorY);
					} else {
						board.mergeCell(cells[i * 12 + 4], cells[i * 12 + 5], cells[i * 12 + 6], cursorX, cursorY);
					}
					lastCell[0] = cells[i * 12 + 4];
					lastCell[1] = cells[i * 12 + 5];
					lastCell[2] = cells[i * 12 + 6];
				} else if (pending == 2) {
					// Returning here leaves pending and the cell state untouched, but the board
					// version is still synced.
					if (cells[i * 12 + 4] == 20 && cells[i * 12 + 11] < 4) {
						if (boardVersion != board.getVersion()) {
							boardVersion = board.getVersion();
							clearCells();
						}
						return;
					}

					repeatCount = cells[i * 12 + 9];
					if (repeatCount > 0) {
						repeatArgs[0] = cells[i * 12 + 4];
						repeatArgs[1] = cells[i * 12 + 5];
						repeatArgs[2] = cells[i * 12 + 6];
						repeatArgs[3] = cursorX;
						repeatArgs[4] = cursorY;
					} else {
						cells[i * 12 + 11] = 0;
						board.placeCell(cells[i * 12 + 4], cells[i * 12 + 5], cells[i * 12 + 6], cursorX, cursorY);
					}
					pending = 0;
				}

				// This stores the action as the cell's state; after a placement it is 0.
				cells[i * 12 + 8] = pending;
			} else if (cells[i * 12 + 8] != 0) {
				board.clearCell(cells[i * 12 + 4], cells[i * 12 + 5]);
				cells[i * 12 + 8] = 0;
			}
		}

		// A pending 2 that hits nothing is dropped, while pending 1 and 3 persist until a cell is
		// hit.
		if (pending == 2)
			pending = 0;
		// Records made under an old board version are discarded, and the next draws rebuild them.
		if (boardVersion != board.getVersion()) {
			boardVersion = board.getVersion();
			clearCells();
		}
	}

	public final void clearCells() {
		for (int i = 0; i < 1200; i++)
			cells[i] = 0;
		cellCount = 0;
	}

	/**
	 * Edges are inclusive. The right edge also adds the left margin, so the test spans x - left to
	 * x + w + left + right.
	 */
	private boolean contains(int px, int py, int x, int y, int w, int h) {
		return px >= x - marginLeft && px <= x + w + marginLeft + marginRight
				&& py >= y - marginTop && py <= y + h + marginTop + marginBottom;
	}
}
