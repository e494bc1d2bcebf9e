/**
 * Steps and draws one sprite animation: a sequence id on a SpriteSheet, a current frame, a
 * position, a transform and an optional palette. Callers give it a sheet with setTarget, begin a
 * sequence with start, feed time through update and draw with render. update advances frames by
 * each frame's duration times timeScale and counts down loops. Before drawing, render writes
 * effect slots in GameCore's shared tables, and after drawing it clears a set of bits in
 * GameCore.activeEffects. The static sound methods and run have empty bodies.
 */
final class AdpcmPlayer implements Runnable {

	AdpcmPlayer() {
		// Leaves finished true and animId at noAnim, so update and render do nothing until a real
		// sequence is started.
		resetState();
	}

	AdpcmPlayer(SpriteSheet tilemap, int posX, int posY) {
		resetState();
		this.posX = posX;
		this.posY = posY;
		// Through setTarget, a non-null sheet runs start(noAnim, -1), which keeps animId at -1, so
		// the player stays idle.
		setTarget(tilemap);
	}

	private void resetState() {
		posX = 0;
		posY = 0;
		animId = noAnim;
		frameIndex = 0;
		frames = null;
		transform = 0;
		elapsed = 0;
		loopsLeft = 1;
		palette = -1;
		finished = true;
		secondaryId = -1;
		overlayId = -1;
	}

	// empty sound hooks
	static void playSound(String filename, int volume, boolean loop) {}
	static boolean isPlaying(int i) { return false; }
	static void stop() {}
	static void release() {}
	static void setVolume(int i) {}
	static void setPan(int i) {}
	static void setMute(int i) {}
	public final void run() {}

	final void setTarget(SpriteSheet tilemap) {
		frames = tilemap;
		if (frames != null) {
			start(noAnim, -1);
		} else {
			animId = noAnim;
		}
	}

	/**
	 * A sequence restarts only after the previous run finished or when a different id is given.
	 * loops 3 gives loopsLeft 2 and three plays, loops 1 plays once, and loops 0 or less leaves
	 * loopsLeft negative, which update never counts down, so the sequence repeats endlessly.
	 */
	final void start(int animId, int loops) {
		if (finished || animId != this.animId) {
			this.animId = animId;
			seekFrame(0);
			loopsLeft = loops - 1;
			finished = false;
		}
	}

	/**
	 * Wraps by subtracting the count while frame is larger. With count 5, frame 12 becomes 7 and
	 * then 2. A frame equal to the count, or a negative frame, is kept as given.
	 */
	final int seekFrame(int frame) {
		if (animId < 0)
			return -1;

		int count = getAnimFrameCount();
		while (frame > count)
			frame -= count;

		frameIndex = frame;
		elapsed = 0;
		return frame;
	}

	final int getFrameId() {
		if (frames != null && animId != noAnim)
			return frames.getFrameId(animId, frameIndex);
		return -1;
	}

	final void setTransform(int mode) {
		// The mapping swaps 1 and 2, 4 and 5, and 6 and 7, while 0 and 3 map to themselves.
		// Unknown values keep the previous transform.
		switch (mode) {
			default :
				break;
			case 0 : // '\000'
				transform = 0;
				break;
			case 1 : // '\001'
				transform = 2;
				break;
			case 2 : // '\002'
				transform = 1;
				break;
			case 3 : // '\003'
				transform = 3;
				break;
			case 4 : // '\004'
				transform = 5;
				break;
			case 5 : // '\005'
				transform = 4;
				break;
			case 6 : // '\006'
				transform = 7;
				break;
			case 7 : // '\007'
				transform = 6;
				break;
		}
	}

	final int getAnimFrameCount() {
		if (animId >= 0)
			return frames.getSequenceLength(animId);
		else
			return -1;
	}

	final boolean isFinished() {
		if (animId < 0)
			return true;
		// An endless run, with negative loopsLeft, never reports finished.
		if (loopsLeft < 0)
			return false;
		else
			return finished;
	}

	final void render() {
		if (animId < 0)
			return;

		if(secondaryId != -1) {
			GameCore.enableEffect(11, false);
			GameCore.slotTable[11][1] = secondaryId;
			if(overlayId != -1)
				GameCore.slotTable[11][2] = overlayId;
		} else {
			if(overlayId != -1) {
				GameCore.enableEffect(10, false);
				GameCore.slotTable[10][1] = overlayId;
			}
		}

		// The SpriteSheet's palette is swapped only for this draw and then restored, so shared
		// state is unchanged.
		if (palette != -1) {
			int prevPalette = frames.getPaletteIndex();
			frames.setPaletteIndex(palette);
			frames.drawSequenceFrame(GameCore.graphics, animId, frameIndex, posX, posY, transform, 0, 0);
			frames.setPaletteIndex(prevPalette);
		} else {
			frames.drawSequenceFrame(GameCore.graphics, animId, frameIndex, posX, posY, transform, 0, 0);
		}

		// The mask 0x1de0 covers bits 5 to 8 and 10 to 12.
		GameCore.activeEffects &= ~0x1de0;
	}

	/**
	 * Stored time is used up before the new time is added, so a frame change shows one call later.
	 * A frame duration of 2 gives 2*40 = 80; with 100 stored, the frame advances once and 20 is
	 * kept.
	 */
	final void update(int elapsed) {
		if (finished || animId < 0)
			return;
		int duration;
		if (animId >= 0)
			duration = frames.getFrameDuration(animId, frameIndex) * timeScale;
		else
			duration = 0;
		if (duration == 0)
			return;
		while (this.elapsed >= duration) {
			this.elapsed -= duration;
			if (frameIndex < frames.getSequenceLength(animId) - UNIT)
				frameIndex += UNIT;
			else if (loopsLeft == 0) {
				finished = true;
				break;
			} else {
				if (loopsLeft > 0)
					loopsLeft -= UNIT;
				frameIndex = 0;
			}
			if (animId >= 0)
				duration = frames.getFrameDuration(animId, frameIndex) * timeScale;
			else
				duration = 0;
			// A zero-length frame halts the advance, which also keeps the loop from spinning
			// forever.
			if (duration == 0)
				break;
		}
		this.elapsed += elapsed;
	}

	/**
	 * Multiplier from sheet frame durations to update time units.
	 */
	private static int timeScale = 40;
	public static int noAnim = -1;
	private static final int UNIT = 1;
	private static boolean active = false;
	private static short[] indexTable = new short[]{-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
	private static short[] stepTable = new short[]{7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34,
			37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
			337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878,
			2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493,
			10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
	private int transform;
	private int elapsed;
	private int loopsLeft;
	private boolean finished;
	private int secondaryId;
	private int overlayId;
	private int palette;
	int posX;
	int posY;
	SpriteSheet frames;
	int animId;
	int frameIndex;
}
