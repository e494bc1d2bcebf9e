/*
 * Builds a level's sprites from a packed byte stream and moves a view rectangle whose top-left
 * corner is (cameraX5, scrollY) and whose size is sW by sH. parseRecords sorts each created sprite
 * into per-type arrays, fills entries, and marks slotFlags; activateFlagged, countFlagged and
 * releaseFlags later walk those flags. findEntry, findNearest and getEntryInfo query entries.
 * updateMovement picks a velocity from branchFlag, applies it scaled by frameDelta, and snaps to
 * the target while move flag 4 is set. All state is static, so the typed arrays and counters must
 * be allocated before parsing.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {

    private static int stepCounter;
    private static int frameCounter;
    private static int tickCounter;
    private static int pendingAction;
    private static boolean pausedFlag;
    private static boolean repaintFlag;
    private static boolean busyFlag;
    private static int[][] grid;
    static int currentLevel;
    private static boolean initialized;
    private static int[] tempValues;
    private static int[] savedValues;
    private static short[] shortTable;
    private static String message;
    private static long lastTime;
    private static byte[] rawData;
    private static byte[] recordData;
    private static int[] indexTable;
    /**
     * Rows read as level, header dx, header dy, payload dx, payload dy, then from index 5 the
     * sprite ids the row applies to.
     */
    private static int[][] levelOffsets;
    /**
     * Per-kind values handed out by takeCounter; a record's kind byte indexes this array, so it
     * must cover every kind present.
     */
    private static int[] counters;
    private static Sprite type0Sprite;
    /**
     * Type-2 sprites in parse order; bonusCount is both their number and the index the next one
     * receives.
     */
    private static Sprite[] entries;
    private static int bonusCount;
    private static Sprite[] type6Sprites;
    private static int type6Count;
    /**
     * One flag per slot id that a type 1, 10 or 13 record claimed through state[0].
     */
    private static boolean[] slotFlags;
    private static Sprite type3Sprite;
    private static Sprite[] type4Sprites;
    private static Sprite[] type7Sprites;
    private static int type4Count;
    private static int type7Count;
    private static Sprite[] type8Sprites;
    private static int type8Count;
    private static Sprite[] type10Sprites;
    private static int type10Count;
    private static Sprite[] type11Sprites;
    private static int type11Count;
    private static Sprite[] type13Sprites;
    private static int type13Count;
    private static Sprite[] type9Sprites;
    private static int type9Count;
    /**
     * Cursor into slotFlags for activateFlagged; it is only ever advanced, never reset.
     */
    private static int nextSlot;
    static int cameraX5;
    static int scrollY;
    private static int sW;
    private static int sH;
    private static int targetX;
    private static int targetY;
    private static int accelX;
    private static int accelY;
    private static int branchFlag;
    /**
     * Bit 1 turns off clamping, bit 2 marks the view as moving, and bit 4 marks a pending target.
     */
    private static int moveFlags;
    private static Sprite[] type5Sprites;
    private static int type5Count;
    private static int dx;
    private static int ammo;
    private static int controlMode;
    private static int[] hudPosition;
    private static short[] shortBuffer;
    private static short[] shortValues;
    private static int[][] matrix;
    private static Sprite sprite24;
    private static Animator mainAnimator;
    private static boolean panToTarget;
    private static Sprite[] spritePool;
    static int selectedIndex;
    private static int livesLeft;
    static int cameraMode;
    static int statusValue;
    public static int resultValue;
    private static int cameraX7;
    private static int holdY;
    private static Sprite sprite61;
    private static Animator effectAnimator;
    private static int aimX;
    private static int aimY;
    private static int camFixedX;
    private static int camFixedY;
    private static int cameraVelX;
    private static int cameraVelY;
    static int frameDelta;

    // Parses packed records and stores each created sprite by its record type.
    private static void parseRecords(byte[] buffer) {
    	// Each record has an 8-byte header: a kind byte, an id masked to 0..65535, two 16-bit
    	// position values, and a skipped byte. The payload after it depends on the kind.
    	int offset = 0;
    	while (offset < buffer.length) {
    		int recordType = buffer[offset] & 0xff;
    		offset++;
    		int spriteId = readShort(buffer, offset) & 0xffff;
    		offset += 2;
    		int textDir = readShort(buffer, offset);
    		offset += 2;
    		int textOfs = readShort(buffer, offset);
    		offset += 2;
    		offset++;
    		// An unknown kind keeps size 0, so params holds only the header. No payload is read,
    		// and the created sprite is stored nowhere.
    		int size = 0;
    		switch (recordType) {
    		case 0:
    			size = 6;
    			break;
    		case 1:
    			size = 11;
    			break;
    		case 2:
    			size = 20;
    			break;
    		case 3:
    			size = 5;
    			break;
    		case 4:
    			size = 5;
    			break;
    		case 5:
    			size = 5;
    			break;
    		case 6:
    			size = 6;
    			break;
    		case 7:
    			size = 9;
    			break;
    		case 8:
    			size = 11;
    			break;
    		case 9:
    			size = 12;
    			break;
    		case 10:
    			size = 10;
    			break;
    		case 11:
    			size = 9;
    			break;
    		case 12:
    			size = 10;
    			break;
    		case 13:
    			size = 10;
    			break;
    		}
    		int[] params;
    		int d2 = 0;
    		int d3 = 0;
    		// The header fills slots 0..2 and the payload fills slots from 3 on. Any slot a case
    		// never writes stays zero; for kind 2, slot 9 and slots 20..22 stay zero.
    		params = new int[size + 3];
    		params[0] = spriteId;
    		params[1] = textDir;
    		params[2] = textOfs;
    		switch (recordType) {
    		case 0:
    			params[3] = readShort(buffer, offset);
    			offset += 2;
    			params[4] = readShort(buffer, offset);
    			offset += 2;
    			params[5] = readShort(buffer, offset);
    			offset += 2;
    			break;
    		case 1:
    			// Single bytes are widened as signed Java bytes, so 0x80..0xFF arrive as -128..-1.
    			params[3] = buffer[offset];
    			offset++;
    			// Each takeCounter call uses up a value, so kind-1 records are numbered in stream
    			// order.
    			params[4] = takeCounter(params[3]);
    			params[5] = buffer[offset];
    			offset++;
    			params[6] = buffer[offset];
    			offset++;
    			params[7] = buffer[offset];
    			offset++;
    			params[8] = buffer[offset];
    			offset++;
    			params[9] = buffer[offset];
    			offset++;
    			params[10] = buffer[offset];
    			offset++;
    			// A positive params[7] forces kind 3 and takes a second value. The counter of the
    			// original kind has already advanced by then.
    			if (params[7] > 0) {
    				params[3] = 3;
    				params[4] = takeCounter(params[3]);
    			}
    			break;
    		case 2:
    			params[3] = buffer[offset];
    			offset++;
    			params[4] = readShort(buffer, offset);
    			offset += 2;
    			params[5] = readShort(buffer, offset);
    			offset += 2;
    			params[6] = readShort(buffer, offset);
    			offset += 2;
    			params[7] = buffer[offset];
    			offset++;
    			params[8] = buffer[offset];
    			offset++;
    			params[11] = readShort(buffer, offset);
    			offset += 2;
    			params[12] = readShort(buffer, offset);
    			offset += 2;
    			params[13] = readShort(buffer, offset);
    			offset += 2;
    			params[14] = readShort(buffer, offset);
    			offset += 2;
    			params[15] = buffer[offset];
    			offset++;
    			params[16] = buffer[offset];
    			offset++;
    			params[17] = buffer[offset];
    			offset++;
    			params[18] = readShort(buffer, offset);
    			offset += 2;
    			params[19] = readShort(buffer, offset);
    			offset += 2;
    			// Stores the index this sprite will get in entries; the entries[bonusCount++]
    			// below keeps the two equal.
    			params[10] = bonusCount;
    			break;
    		case 3:
    			params[3] = readShort(buffer, offset);
    			offset += 2;
    			params[4] = readShort(buffer, offset);
    			offset += 2;
    			break;
    		case 4:
    			params[3] = readShort(buffer, offset);
    			offset += 2;
    			params[4] = readShort(buffer, offset);
    			offset += 2;
    			break;
    		case 5: {
    			int offsetX = readShort(buffer, offset);
    			offset += 2;
    			int offsetY = readShort(buffer, offset);
    			offset += 2;
    			d2 = 0;
    			d3 = 0;
    			// Apply per-level position offsets to the listed sprite ids
    			for (int l = 0; l < levelOffsets.length; l++) {
    				if (levelOffsets[l][0] == currentLevel) {
    					for (int l2 = 5; l2 < levelOffsets[l].length; l2++) {
    						if (levelOffsets[l][l2] == params[0]) {
    							params[1] += levelOffsets[l][1];
    							params[2] += levelOffsets[l][2];
    							d2 = levelOffsets[l][3];
    							d3 = levelOffsets[l][4];
    						}
    					}
    				}
    			}
    			params[3] = offsetX + d2;
    			params[4] = offsetY + d3;
    			break;
    		}
    		case 6:
    			params[3] = readShort(buffer, offset);
    			offset += 2;
    			params[4] = readShort(buffer, offset);
    			offset += 2;
    			// takeCounter never advances counter 2, so every type-6 record gets the same
    			// value.
    			params[5] = takeCounter(2);
    			break;
    		case 7:
    			params[3] = readShort(buffer, offset);
    			offset += 2;
    			params[4] = readShort(buffer, offset);
    			offset += 2;
    			params[5] = readShort(buffer, offset);
    			offset += 2;
    			params[6] = readShort(buffer, offset);
    			offset += 2;
    			params[7] = readShort(buffer, offset);
    			offset += 2;
    			params[8] = readShort(buffer, offset);
    			offset += 2;
    			break;
    		case 8:
    			params[3] = buffer[offset];
    			offset++;
    			params[4] = takeCounter(params[3]);
    			params[5] = readShort(buffer, offset);
    			offset += 2;
    			params[6] = readShort(buffer, offset);
    			offset += 2;
    			params[7] = buffer[offset];
    			offset++;
    			params[8] = buffer[offset];
    			offset++;
    			params[9] = buffer[offset];
    			offset++;
    			params[10] = buffer[offset];
    			offset++;
    			break;
    		case 9:
    			params[3] = buffer[offset];
    			offset++;
    			params[4] = takeCounter(params[3]);
    			params[5] = readShort(buffer, offset);
    			offset += 2;
    			params[6] = readShort(buffer, offset);
    			offset += 2;
    			params[7] = readShort(buffer, offset);
    			offset += 2;
    			params[8] = buffer[offset];
    			offset++;
    			params[9] = readShort(buffer, offset);
    			offset += 2;
    			params[10] = readShort(buffer, offset);
    			offset += 2;
    			params[11] = readShort(buffer, offset);
    			offset += 2;
    			break;
    		case 10:
    			params[3] = buffer[offset];
    			offset++;
    			params[4] = takeCounter(params[3]);
    			params[5] = buffer[offset];
    			offset++;
    			params[6] = buffer[offset];
    			offset++;
    			params[7] = buffer[offset];
    			offset++;
    			params[8] = buffer[offset];
    			offset++;
    			params[9] = buffer[offset];
    			offset++;
    			break;
    		case 11:
    			params[3] = buffer[offset];
    			offset++;
    			params[4] = takeCounter(params[3]);
    			params[5] = readShort(buffer, offset);
    			offset += 2;
    			params[6] = readShort(buffer, offset);
    			offset += 2;
    			params[7] = buffer[offset];
    			offset++;
    			params[8] = buffer[offset];
    			offset++;
    			break;
    		case 12:
    			params[3] = buffer[offset];
    			offset++;
    			params[4] = takeCounter(params[3]);
    			params[5] = readShort(buffer, offset);
    			offset += 2;
    			params[6] = readShort(buffer, offset);
    			offset += 2;
    			params[7] = readShort(buffer, offset);
    			offset += 2;
    			params[8] = readShort(buffer, offset);
    			offset += 2;
    			params[9] = readShort(buffer, offset);
    			offset += 2;
    			break;
    		case 13:
    			params[3] = buffer[offset];
    			offset++;
    			params[4] = takeCounter(params[3]);
    			params[5] = buffer[offset];
    			offset++;
    			params[6] = buffer[offset];
    			offset++;
    			params[7] = buffer[offset];
    			offset++;
    			params[8] = buffer[offset];
    			offset++;
    			params[9] = buffer[offset];
    			offset++;
    			break;
    		}
    		Sprite created = Sprite.create(recordType, params);
    		switch (recordType) {
    		case 0:
    			type0Sprite = created;
    			break;
    		case 1:
    			// state[0] is used directly as a slotFlags index, so any value of 0 or more must
    			// be below slotFlags.length. The slots 24 and 61 are also kept as sprite24 and
    			// sprite61.
    			if (created.state[0] > -1) {
    				slotFlags[created.state[0]] = true;
    			}
    			if (created.state[0] == 24) {
    				sprite24 = created;
    			}
    			if (created.state[0] == 61) {
    				sprite61 = created;
    			}
    			break;
    		case 2:
    			// Each typed array must have room for the level's records of that kind, or this
    			// store throws ArrayIndexOutOfBoundsException.
    			entries[bonusCount++] = created;
    			break;
    		case 3:
    			type3Sprite = created;
    			break;
    		case 4:
    			type4Sprites[type4Count++] = created;
    			break;
    		case 5:
    			type5Sprites[type5Count++] = created;
    			break;
    		case 6:
    			type6Sprites[type6Count++] = created;
    			break;
    		case 7:
    			type7Sprites[type7Count++] = created;
    			break;
    		case 8:
    			type8Sprites[type8Count++] = created;
    			break;
    		case 9:
    		// Kinds 9 and 12 share one array and one count.
    		case 12:
    			type9Sprites[type9Count++] = created;
    			break;
    		case 10:
    			type10Sprites[type10Count++] = created;
    			if (created.state[0] > -1) {
    				slotFlags[created.state[0]] = true;
    			}
    			break;
    		case 11:
    			type11Sprites[type11Count++] = created;
    			break;
    		case 13:
    			type13Sprites[type13Count++] = created;
    			if (created.state[0] > -1) {
    				slotFlags[created.state[0]] = true;
    			}
    			break;
    		}
    	}
	}

	/**
	 * Activates up to l flagged slots from nextSlot onward, calling setSlotState(slot, 1, 0, 24)
	 * on each. Unflagged slots are passed over but still use up the cursor, so a later call
	 * continues where this one stopped. A value of l at or below 0 does nothing.
	 */
	private static void activateFlagged(int l) {
    	int l2 = 0;
		while (l2 < l && nextSlot < slotFlags.length) {
			if (slotFlags[nextSlot]) {
				setSlotState(nextSlot, 1, 0, 24);
				l2++;
			}
			nextSlot++;
		}
	}

	/**
	 * Counts every set flag, whatever the value of nextSlot.
	 */
	private static int countFlagged() {
    	int l = 0;
		for (int i2 = 0; i2 < slotFlags.length; i2++) {
			if (slotFlags[i2]) {
				l++;
			}
		}
		return l;
	}

	/**
	 * Does nothing when slotFlags is null. Each flagged slot gets setSlotState(i, 65535, 1, 0) and
	 * its flag is cleared, after which countFlagged returns 0; nextSlot is left unchanged.
	 */
	private static void releaseFlags() {
    	if (slotFlags == null) {
			return;
		}
		for (int i2 = 0; i2 < slotFlags.length; i2++) {
			if (slotFlags[i2]) {
				setSlotState(i2, 65535, 1, 0);
				slotFlags[i2] = false;
			}
		}
	}

	// Returns the current counter value; every counter except index 2 advances by 5.
	private static int takeCounter(int l) {
    	// Example: with counters[1] at 10, this returns 10 and leaves 15 behind.
    	int l2 = counters[l];
		if (l != 2) {
			counters[l] += 5;
		}
		return l2;
	}

	/**
	 * Returns null for an index outside 0..bonusCount-1 or a null entry. Otherwise it returns
	 * screen x, screen y, state[0] and state[1]. Unlike findEntry, it does not check cameraMode.
	 */
	private static int[] getEntryInfo(int l) {
    	int[] i2 = null;
		if (l < 0 || l >= bonusCount) {
			return i2;
		}
		Sprite j = entries[l];
		if (j == null) {
			return null;
		}
		i2 = new int[4];
		i2[0] = Sprite.toScreenX(j.worldX);
		i2[1] = Sprite.toScreenYCached(j.worldY);
		i2[2] = j.state[0];
		i2[3] = j.state[1];
		return i2;
	}

	/**
	 * Returns the entry only when the index is in range and its state[12] equals cameraMode, and
	 * null otherwise. An in-range entries[l] must not be null, since it is read without a check.
	 */
	private static Sprite findEntry(int l) {
    	Sprite i2 = null;
		if (l > -1 && l < bonusCount && entries[l].state[12] == cameraMode) {
			i2 = entries[l];
		}
		return i2;
	}

	/**
	 * Only entries with a nonzero state[3] and the current cameraMode count. With l at -1, dir
	 * above 0 picks the smallest worldX, dir below 0 the largest, and dir 0 the first eligible
	 * entry. Otherwise it returns the entry nearest to entries[l] strictly to its right (dir above
	 * 0) or left (dir below 0), or -1 if there is none. Dir 0 with a given l always yields -1.
	 */
	private static int findNearest(int l, int dir) {
    	int i2 = -1;
		int j = -1;
		for (int k2 = 0; k2 < bonusCount; k2++) {
			if (entries[k2].state[3] == 0 || entries[k2].state[12] != cameraMode) {
				continue;
			}
			if (l == -1) {
				if (i2 == -1 || dir > 0 && entries[k2].worldX < j || dir < 0 && entries[k2].worldX > j) {
					i2 = k2;
					j = entries[k2].worldX;
				}
				continue;
			}
			// After the first candidate, an entry replaces it only if it lies between entries[l]
			// and that candidate. Example: l at x=100 and others at 150, 120 and 80 with dir 1
			// give 150 first, then 120, which is returned.
			if (i2 != -1) {
				if ((dir <= 0 || entries[k2].worldX <= entries[l].worldX || entries[k2].worldX >= entries[i2].worldX)
						&& (dir >= 0 || entries[k2].worldX >= entries[l].worldX || entries[k2].worldX <= entries[i2].worldX)) {
					continue;
				}
				i2 = k2;
				j = entries[k2].worldX;
				continue;
			}
			if (k2 == l || dir <= 0 || entries[k2].worldX <= entries[l].worldX) {
				if (dir >= 0 || entries[k2].worldX >= entries[l].worldX) {
					continue;
				}
				i2 = k2;
				j = entries[k2].worldX;
			} else {
				i2 = k2;
				j = entries[k2].worldX;
			}
		}
		return i2;
	}

	/**
	 * Returns true only when the view actually moved this frame.
	 */
	private static boolean updateMovement() {
    	switch (branchFlag) {
		case 0: // '\0'
			if (controlMode == 0) {
				if (canScrollRight()) {
					setVelocity(dx, 0);
					if (canScrollDown()) {
						setVelocity(dx, ammo);
					}
				} else if (canScrollDown()) {
					setVelocity(0, ammo);
				} else {
					setVelocity(0, 0);
				}
			} else if (controlMode == 1) {
				if (hasMoveFlag(4)) {
					setVelocity(accelX, accelY);
				} else {
					setVelocity(0, 0);
				}
			}
			break;

		case 1: // '\001'
			setVelocity(accelX, accelY);
			break;

		// The pan speed is 130<<8 = 33280 per unit, horizontal only. When already at targetX, the
		// previous velocity is kept.
		case 2: // '\002'
			if (panToTarget) {
				if (targetX > cameraX5) {
					setVelocity(130 << 8, 0);
				} else if (targetX < cameraX5) {
					setVelocity(-130 << 8, 0);
				}
			} else {
				setVelocity(0, 0);
			}
			break;

		case 3: // '\003'
			setVelocity(0, 0);
			switch (livesLeft) {
			case 7: // '\007'
				if (isNearRightEdge(aimX, aimY, 25600)) {
					setVelocity(aimY, 0);
				}
				break;

			case 8: // '\b'
				if (isNearRightEdge(camFixedX, cameraVelX, 2560 * 4)) {
					setVelocity(cameraVelX, 0);
				} else if (isNearBottomEdge(camFixedY, cameraVelY, 2560 * 4)) {
					setVelocity(0, cameraVelY);
				}
				break;
			}
			break;

		case 4: // '\004'
			if (targetX > cameraX5) {
				setVelocity(130 << 8, 0);
			} else if (targetX < cameraX5) {
				setVelocity(-130 << 8, 0);
			} else if (targetX == cameraX5 && targetY == scrollY) {
				clearPending(0x1000);
				branchFlag = 0;
				selectUnit(hudPosition[3]);
			}
			break;

		case 5: // '\005'
			if (isNearRightEdge(cameraX7, holdY, (198 << 8) + 1)) {
				setVelocity(holdY, 0);
			} else {
				setVelocity(0, 0);
			}
			break;
		}
		// Saves the old position so the return value can report real movement.
		int i = cameraX5;
		int j = scrollY;
		if (accelX != 0 || accelY != 0 || hasMoveFlag(4)) {
			if (accelX != 0 || accelY != 0) {
				setMoveFlag(2);
			} else {
				clearMoveFlag(2);
			}
			// The step is the velocity scaled by frameDelta through fixedScale, so speed does not
			// depend on frame length.
			cameraX5 += fixedScale(accelX, frameDelta);
			scrollY += fixedScale(accelY, frameDelta);
			if (hasMoveFlag(4)) {
				// Snap to the target once it has been reached or overshot
				if (targetX != cameraX5 && (accelX > 0 && cameraX5 > targetX || accelX < 0 && cameraX5 < targetX || accelX == 0 && cameraX5 != targetX)) {
					cameraX5 = targetX;
				}
				if (targetY != scrollY && (accelY > 0 && scrollY > targetY || accelY < 0 && scrollY < targetY || accelY == 0 && scrollY != targetY)) {
					scrollY = targetY;
				}
				// On arrival the motion and target bits are cleared and the velocity is set to
				// zero, so the next frame stays put unless a branch sets a new velocity.
				if (cameraX5 == targetX && scrollY == targetY) {
					clearMoveFlag(2);
					clearMoveFlag(4);
					if (hasActiveSlot() && testFlag(0x1000)) {
						clearPending(0x1000);
						branchFlag = 0;
						panToTarget = false;
						selectUnit(hudPosition[3]);
					}
					setVelocity(0, 0);
				}
			}
			// Move flag 1 lets the view leave the bounds.
			if (!hasMoveFlag(1)) {
				clampPosition();
			}
			// Clamping can cancel a step, and then this returns false even though velocity was
			// nonzero.
			if (cameraX5 != i || scrollY != j) {
				return true;
			}
		}
		return false;
	}

	private static void setMoveFlag(int l) {
    	moveFlags |= l;
	}

	private static void clearMoveFlag(int l) {
    	moveFlags &= ~l;
	}

	private static boolean hasMoveFlag(int l) {
    	return (moveFlags & l) != 0;
	}

	private static void setVelocity(int l, int i2) {
    	accelX = l;
		accelY = i2;
	}

	/**
	 * Places the view at once with no animation, clamping unless move flag 1 is set.
	 */
	private static void setPosition(int l, int i2, boolean flag) {
    	cameraX5 = l;
		scrollY = i2;
		if (!hasMoveFlag(1)) {
			clampPosition();
		}
	}

	/**
	 * Keeps the sW by sH view inside the bounds from getButtonLeft/Right/Top/Bottom. The low edge
	 * is checked first, so a position below the left edge is set to that edge, and the right edge
	 * is not checked in that call.
	 */
	private static void clampPosition() {
    	if (cameraX5 < getButtonLeft()) {
			cameraX5 = getButtonLeft();
		} else if (cameraX5 + sW > getButtonRight()) {
			cameraX5 = getButtonRight() - sW;
		}
		if (scrollY < getButtonTop()) {
			scrollY = getButtonTop();
		} else if (scrollY + sH > getButtonBottom()) {
			scrollY = getButtonBottom() - sH;
		}
	}

	/**
	 * Uses the same rule as clampPosition, applied to the target so a chase never aims at a spot
	 * the view clamp would refuse.
	 */
	private static void clampTarget() {
    	if (targetX < getButtonLeft()) {
			targetX = getButtonLeft();
		} else if (targetX + sW > getButtonRight()) {
			targetX = getButtonRight() - sW;
		}
		if (targetY < getButtonTop()) {
			targetY = getButtonTop();
		} else if (targetY + sH > getButtonBottom()) {
			targetY = getButtonBottom() - sH;
		}
	}

	/**
	 * Sets bit 4 so updateMovement begins chasing. The target is clamped only when flag is true
	 * and move flag 1 is clear.
	 */
	private static void setTarget(int l, int i2, boolean flag) {
    	targetX = l;
		targetY = i2;
		setMoveFlag(4);
		if (flag && !hasMoveFlag(1)) {
			clampTarget();
		}
	}
}
