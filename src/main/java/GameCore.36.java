/*
 * Runs a full-screen MIDP canvas game on its own thread. The constructor builds key lookup tables
 * and pushes the first state. startGameLoop seeds the random source and starts a thread that runs
 * run() until lastKey4 goes negative. Each frame repaints, applies any state-stack change flagged
 * by paused2, paused3 or soundOn3 toward cameraY2, dispatches phases, updates the MoveQueue
 * entries and sound, then sleeps to hold the frame rate. hideNotify and showNotify suspend and
 * resume that thread through isSuspended and a wait/notifyAll on instance. Scrolling backgrounds
 * live in a back buffer that wraps at 676 by 396 pixels; drawWrappedSprite patches it and
 * drawScrollBackground copies it out.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Almost all state is static and shared. The constructor stores itself in instance, and later code
 * synchronizes on that object.
 */
public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable
{
	public static MoveQueue renderer;

	private static int cameraX2;
	private static int cameraY2;
	private static int previousState;
	private static boolean paused2;
	private static boolean paused3;
	private static boolean soundOn3;
	private static int frameCount2;
	private static int accumulatedTime;
	private static int[][] tileMap;
	private static int boardWidth;
	private static int boardHeight;
	private static int currentLevel;
	private static int animTick;
	static int currentLevel2;
	static int frameCounter;
	static boolean hasBonus;
	private static boolean needsRedraw3;
	private static boolean dirty2;
	private static boolean confirmed2;
	private static int menuPage;
	private static int currentState;
	private static boolean cancelled;
	private static boolean autoReturn;
	private static boolean fadingOut;
	private static int animTick3;
	private static int lifeCount;
	private static int[] cellFlags;
	private static int actionType;
	private static int cursorX2;
	private static int cursorX;
	private static int targetIndex;
	private static boolean adsEnabled;
	private static Sprite[] itemSprites;
	private static Sprite[] buildings;
	private static Sprite[] bullets;
	static int frameCount3;
	private static int fxStep;
	private static int bgCount;
	private static String statusText2;
	private static boolean[] sfxEnabled;
	private static String menuText;
	private static String subtitleText;
	private static boolean initialized2;
	private static int[] enemyProgress;
	private static boolean actorAActive;
	private static boolean actorBActive;
	private static boolean actorCActive;
	private static boolean[] keysDown;
	private static int[] attributeFlags;
	private static int activeCell;
	private static int aimY;
	private static int[] buffer;
	private static Image backBuffer;
	/**
	 * Scroll position. It is taken modulo 676 and 396 to find where the view origin falls inside
	 * the wrapping back buffer.
	 */
	public static int cameraX9;
	public static int cameraY7;
	/**
	 * Holds blinkTimer2 rectangles as consecutive x, y, width, height quadruples in back-buffer
	 * coordinates.
	 */
	private static int[] dirtyRects;
	/**
	 * Number of valid rectangles in dirtyRects. Zero makes drawWrappedSprite return at once.
	 */
	private static int blinkTimer2;
	private static boolean fullRedraw;
	public static boolean needsRedraw2;
	private static boolean exitRequested3;
	private static int difficulty4;
	public static Graphics graphics = null;
	/**
	 * Set by releaseSound and cleared by resumeGame. While true, run() waits instead of producing
	 * frames.
	 */
	static boolean isSuspended;
	/**
	 * Negative means no loop is running or the loop has ended. startGameLoop sets it to 0, and
	 * run() keeps going while it is 0 or more.
	 */
	static int lastKey4;
	private static long currentTime;
	static boolean forceDraw;
	static int screenWidth = 640;
	static int screenHeight = 360;
	static Display display;
	private static boolean isStarting;
	private static MIDlet midlet;
	/**
	 * Target milliseconds per frame, used only while fixedFrameDelay is negative.
	 */
	private static int frameRate = 40;
	private long lastFrameTime;
	/**
	 * When 0 or more, this replaces the adaptive sleep: 0 yields and a positive value sleeps that
	 * many milliseconds.
	 */
	private static int fixedFrameDelay = -1;
	static int frameDelta;
	private static long lastFrameTime2;
	static GameCore instance;
	/**
	 * Both arrays are sized by saveSlotSize in startGameLoop and dropped when run() finishes.
	 */
	private static byte[] keyPressCounts;
	private static byte[] keyHeldCounts;
	private static Hashtable cache;
	private static Hashtable codeToKeyMap;
	private static int saveSlotSize = 24;
	private static Random random;
	private static byte[][] byteTables;
	private static String statusText3;

	// Draws a frame into the wrapping back buffer for every dirty rectangle it overlaps.
	public static void drawWrappedSprite(Renderer renderer, int attr, int x, int y, int transform)
	{
		if (blinkTimer2 == 0)
			return;

		// buffer[0..3] are read as the frame's x, y, width and height relative to the draw point.
		renderer.getFrameBounds(attr, 0, buffer, 0);

		int clipX = buffer[0];
		int clipY = buffer[1];
		int clipW = buffer[2];
		int clipH = buffer[3];
		int originX = cameraX9;
		int originY = cameraY7;
		int offsetX = x - originX;
		int offsetY = y - originY;

		// Java's % keeps the sign, so this folds a negative origin into range. For example, -10
		// gives 676 - 10 = 666, while -676 gives 676, which the modulo below turns into 0.
		if (originX < 0)
			originX = 676 + originX % 676;

		if (originY < 0)
			originY = 396 + originY % 396;

		originX %= 676;
		originY %= 396;

		// These are the pixels from the origin to the buffer's right and bottom edges; sprite
		// parts beyond them wrap to the left or top.
		int spanX = 676 - originX;
		int spanY = 396 - originY;

		Graphics g = backBuffer.getGraphics();

		for (int i = blinkTimer2; --i >= 0; )
		{
			int dirtyX = dirtyRects[i << 2];
			int dirtyY = dirtyRects[(i << 2) + 1];
			int dirtyW = dirtyRects[(i << 2) + 2];
			int dirtyH = dirtyRects[(i << 2) + 3];
			// Dirty rectangles left of or above the origin are shifted by one buffer size, so they
			// compare in the same unwrapped space as offsetX and offsetY.
			int relX = dirtyX - originX;
			int relY = dirtyY - originY;

			if (dirtyX < originX)
				relX += 676;

			// A rectangle that misses the sprite horizontally is skipped before the vertical test
			// is done.
			if (offsetX + clipX >= relX + dirtyW || offsetX + clipX + clipW < relX)
				continue;

			if (dirtyY < originY)
				relY += 396;

			if (offsetY + clipY >= relY + dirtyH || offsetY + clipY + clipH < relY)
				continue;

			// The sprite may straddle the right edge, the bottom edge or both. Each of up to four
			// quadrants is clipped separately and the frame is drawn with the matching shift.
			if (offsetX + clipX < spanX)
			{
				if (offsetY + clipY < spanY)
				{
					// The clip starts as the whole buffer and is narrowed to this quadrant and
					// this dirty rectangle, so only dirty pixels there change.
					setClipRegion(g, 0, 0, 676, 396, true, screenHeight);
					intersectClip(g, originX, originY, spanX, spanY, false, screenHeight);
					intersectClip(g, dirtyX, dirtyY, dirtyW, dirtyH, false, screenHeight);

					if (g.getClipWidth() > 0 && g.getClipHeight() > 0)
					{
						renderer.drawFrame(g, attr, originX + offsetX, originY + offsetY, 0, 0, 0);
					}
				}

				if (offsetY + clipY + clipH >= spanY && originY != 0)
				{
					setClipRegion(g, 0, 0, 676, 396, true, screenHeight);
					intersectClip(g, originX, 0, spanX, originY, false, screenHeight);
					intersectClip(g, dirtyX, dirtyY, dirtyW, dirtyH, false, screenHeight);

					if (g.getClipWidth() > 0 && g.getClipHeight() > 0)
					{
						// The part below spanY wraps to the top rows, so y becomes offsetY -
						// spanY.
						renderer.drawFrame(g, attr, originX + offsetX, offsetY - spanY, 0, 0, 0);
					}
				}
			}

			if (offsetX + clipX + clipW >= spanX && originX != 0)
			{
				if (offsetY + clipY < spanY)
				{
					setClipRegion(g, 0, 0, 676, 396, true, screenHeight);
					intersectClip(g, 0, originY, originX, spanY, false, screenHeight);
					intersectClip(g, dirtyX, dirtyY, dirtyW, dirtyH, false, screenHeight);

					if (g.getClipWidth() > 0 && g.getClipHeight() > 0)
					{
						renderer.drawFrame(g, attr, offsetX - spanX, originY + offsetY, 0, 0, 0);
					}
				}

				if (offsetY + clipY + clipH >= spanY && originY != 0)
				{
					setClipRegion(g, 0, 0, 676, 396, true, screenHeight);
					intersectClip(g, 0, 0, originX, originY, false, screenHeight);
					intersectClip(g, dirtyX, dirtyY, dirtyW, dirtyH, false, screenHeight);

					if (g.getClipWidth() > 0 && g.getClipHeight() > 0)
					{
						renderer.drawFrame(g, attr, offsetX - spanX, offsetY - spanY, 0, 0, 0);
					}
				}
			}
		}

		// Leaves the clip covering the whole buffer for later drawing.
		setClipRegion(g, 0, 0, 676, 396, true, screenHeight);
	}

	static void drawScrollBackground(int viewX, int viewY)
	{
		// startX and startY are the view offset from the camera. canvasWidth and imageWidth hold
		// the camera position wrapped into 0..675 and 0..395.
		int startX = viewX - cameraX9;
		int startY = viewY - cameraY7;
		int canvasWidth = cameraX9 % 676;
		int imageWidth = cameraY7 % 396;

		if (canvasWidth < 0)
			canvasWidth += 676;

		if (imageWidth < 0)
			imageWidth += 396;

		// Four copies with a top-left anchor stitch the wrapped buffer back into screen order. For
		// example, camera x 700 gives canvasWidth 24, so buffer columns 24..675 land at screen x 0
		// and columns 0..23 land at screen x 652.
		drawImageRegion(backBuffer, canvasWidth + startX, imageWidth + startY, 676 - canvasWidth - startX, 396 - imageWidth - startY, 0, 0, 0, 20);
		drawImageRegion(backBuffer, canvasWidth + startX, 0, 676 - canvasWidth - startX, imageWidth, 0, 0, 396 - imageWidth - startY, 20);
		drawImageRegion(backBuffer, 0, imageWidth + startY, canvasWidth, 396 - imageWidth - startY, 0, 676 - canvasWidth - startX, 0, 20);
		drawImageRegion(backBuffer, 0, 0, canvasWidth, imageWidth, 0, 676 - canvasWidth - startX, 396 - imageWidth - startY, 20);
	}

	private static void handleMenuAction(int x)
	{
		// Each value of x selects one action. Action 0 clears the touch point and shows string 38
		// unless an exit request is pending.
		if (x == 0)
		{
			setTouchPoint(-1, -1, false);

			if (!exitRequested3)
			{
				Dialog.showMessage(getString(38), 0);
			}
		}

		if (x == 1)
		{
			// Maps the slot to dialog content. Unlisted slots leave contentId at 0, which is still
			// passed to Dialog.open.
			int slot = findNegativeKeySlot();
			int contentId = 0;

			switch (slot)
			{
				case 1:
				case 8:
					contentId = 21;
					break;

				case 2:
				case 14:
					contentId = 32;
					break;

				case 3:
				case 10:
					contentId = 23;
					break;

				case 4:
				case 12:
					contentId = 24;
					break;

				case 5:
				case 11:
				case 18:
					contentId = 25;
					break;

				case 19:
					contentId = 26;
					break;

				default:
			}

			// Only a dialog that opens schedules target 7 and resets the exit, target and ads
			// flags.
			if (Dialog.open(contentId))
			{
				scheduleTarget(7, false);
				exitRequested3 = false;
				targetIndex = 0;
				adsEnabled = false;
			}
		}

		if (x == 2)
		{
			Dialog.draw(graphics);
		}

		if (x == 4)
			Dialog.setActive(false);

		if (x == 5)
			Dialog.setActive(true);
	}

	GameCore(Object arg0, Object arg1)
	{
		super();
		// instance is published first because resumeGame and run() synchronize on it.
		instance = this;
		lastKey4 = -1;
		isStarting = true;
		midlet = (MIDlet) arg0;
		display = null;
		enableFullScreen();
		codeToKeyMap = new Hashtable();
		cache = new Hashtable();
		// cache maps the Canvas digit, star and pound key codes, plus two negative codes, to
		// internal key indices. codeToKeyMap maps the codes -1 to -5.
		cache.put(new Integer(48), new Integer(6));
		cache.put(new Integer(49), new Integer(7));
		cache.put(new Integer(50), new Integer(1));
		cache.put(new Integer(51), new Integer(9));
		cache.put(new Integer(52), new Integer(3));
		cache.put(new Integer(53), new Integer(5));
		cache.put(new Integer(54), new Integer(4));
		cache.put(new Integer(55), new Integer(13));
		cache.put(new Integer(56), new Integer(2));
		cache.put(new Integer(57), new Integer(15));
		cache.put(new Integer(35), new Integer(17));
		cache.put(new Integer(42), new Integer(16));
		cache.put(new Integer(-6), new Integer(18));
		cache.put(new Integer(-7), new Integer(19));
		codeToKeyMap.put(new Integer(-5), new Integer(5));
		codeToKeyMap.put(new Integer(-1), new Integer(1));
		codeToKeyMap.put(new Integer(-2), new Integer(2));
		codeToKeyMap.put(new Integer(-3), new Integer(3));
		codeToKeyMap.put(new Integer(-4), new Integer(4));
		lastFrameTime2 = System.currentTimeMillis();
		lastFrameTime = lastFrameTime2;
		setKeyState(false, 50, 8);
		setKeyState(false, 52, 10);
		setKeyState(false, 54, 12);
		setKeyState(false, 56, 14);
		setKeyState(false, 53, 11);
		animTick3 = 10;
		GameCore self = this;
		// cameraY2 = -1 means no pending state target. run() compares it with the current id once
		// a change flag is set.
		cameraX2 = 1;
		cameraY2 = -1;
		previousState = -1;
		paused2 = false;
		paused3 = false;
		frameCount2 = 0;
		accumulatedTime = 0;
		tileMap = new int[boardWidth][boardHeight];
		currentLevel = -1;
		animTick = -1;
		self.pushState(1);
		renderer = new MoveQueue(this);
	}

	public final void hideNotify()
	{
		try
		{
			// Interruptions of the pause are ignored. Sound is then paused, which also marks the
			// game suspended, and phase 5 is dispatched.
			Thread.sleep(500L);
		}
		catch (Exception exception)
		{
		}

		rememberAndStop();
		releaseSound();
		dispatchPhase(5);
	}

	public final void showNotify()
	{
		// resumeGame wakes the loop. The branches below then pick a resume action from menuPage
		// and the current state id.
		resumeGame();
		forceDraw = true;

		if (menuPage == 8 && forceDraw)
		{
			if (!fullRedraw)
			{
				tryOpenMenu(false);
			}
		}
		else if (forceDraw && tileMap != null && peekCurrentId() == 11)
		{
			// State 11 resets the cursor and action fields instead of resuming audio.
			cursorX2 = 1;
			cursorX = 0;
			actionType = 0;
		}
		else if (!fullRedraw && tileMap != null && peekCurrentId() != 40 && tileMap != null && peekCurrentId() != 4)
		{
			// For other states except 40 and 4, and only without a full redraw, this waits half a
			// second before restarting audio and flushing keys pressed while hidden.
			try
			{
				Thread.sleep(500L);
			}
			catch (Exception exception)
			{
			}

			resumeAudio();
			clearKeyBuffers();
		}

		// Clears the renderer's entries on every show, whichever branch ran.
		renderer.clearEntries();
	}

	protected final void startGameLoop()
	{
		// A running loop has lastKey4 of 0 or more, so a second call starts no second thread.
		if (lastKey4 >= 0)
			return;

		screenWidth = 640;
		screenHeight = 360;

		keyPressCounts = new byte[saveSlotSize];
		keyHeldCounts = new byte[saveSlotSize];

		// Reseeds from the clock on every start, reusing an existing Random.
		long seed = System.currentTimeMillis();

		if (random == null)
		{
			random = new Random(seed);
		}
		else
			random.setSeed(seed);

		// This must be set before the thread starts, because run() exits at once while it is
		// negative.
		lastKey4 = 0;
		(new Thread(this)).start();
	}

	protected static void releaseSound()
	{
		// The guard means repeated hide events pause sound only once; the same flag parks the game
		// thread in run().
		if (!isSuspended)
		{
			isSuspended = true;
			SoundManager.pause();
		}
	}

	protected final void resumeGame()
	{
		if (isSuspended)
		{
			// All frame timestamps are reset to now, so the paused time is not counted as elapsed
			// on the first frame.
			long t = currentTime = System.currentTimeMillis();
			lastFrameTime2 = t;
			lastFrameTime = t;
			isSuspended = false;
			enableFullScreen();
			forceDraw = true;

			// No repaint happens while isStarting; run() clears that flag once the loop begins.
			if (!isStarting)
				repaint();

			clearKeyBuffers();
		}

		// Wakes the thread parked in run()'s wait on the same monitor.
		if (lastKey4 >= 0)
		{
			synchronized (instance)
			{
				try
				{
					notifyAll();
				}
				catch (IllegalMonitorStateException e)
				{
				}
			}
		}
	}

	public final void sizeChanged(int newWidth, int newHeight)
	{
		// Only records the size. startGameLoop resets it to 640 by 360.
		screenWidth = newWidth;
		screenHeight = newHeight;
	}

	private void enableFullScreen()
	{
		setFullScreenMode(true);

		// The display switches only when a display is set and shows another screen; the
		// constructor's null display skips this.
		if (display != null && display.getCurrent() != this)
		{
			display.setCurrent(this);
		}
	}

	public final void run()
	{
		try
		{
			enableFullScreen();
			isStarting = false;

			// Each pass is one frame while not suspended. While suspended, the thread waits on
			// instance until resumeGame notifies it.
			while (lastKey4 >= 0)
			{
				if (!isSuspended)
				{
					repaint();
					serviceRepaints();
					GameCore self2 = this;

					// paused2 pops one state, paused3 dispatches phase 5 on a non-empty stack, and
					// soundOn3 empties the stack; all three then reach the target check below.
					if (paused2)
					{
						self2.popState();
					}

					if (paused3 && !isStackEmpty())
					{
						self2.dispatchPhase(5);
					}

					if (soundOn3)
					{
						GameCore self3 = self2;

						while (!isStackEmpty())
						{
							self3.popState();
						}
					}

					if (paused2 || paused3 || soundOn3)
					{
						// If the stack top already equals cameraY2, the state is re-entered with
						// phase 4 instead of being pushed again. Either way the flags and counters
						// reset and cameraY2 returns to -1.
						if (cameraY2 == peekCurrentId())
						{
							paused2 = false;
							paused3 = false;
							soundOn3 = false;
							cameraY2 = -1;
							frameCount2 = 0;
							accumulatedTime = 0;
							self2.dispatchPhase(4);
						}
						else
						{
							self2.pushState(cameraY2);
							paused2 = false;
							paused3 = false;
							soundOn3 = false;
							cameraY2 = -1;
							frameCount2 = 0;
							accumulatedTime = 0;
						}

						if (attributeFlags != null && hasActiveSlot())
						{
							// Clears bit 0x100 of the active cell's attributes after every state
							// change.
							attributeFlags[activeCell] &= ~0x100;
						}

						needsRedraw2 = true;
					}

					cameraX2 = tileMap[currentLevel][0];
					animTick = currentLevel;
					renderer.updateEntries();

					// forceDraw, set by showNotify and resumeGame, adds a phase 4 dispatch before
					// the regular phase 1 update.
					if (forceDraw)
					{
						self2.dispatchPhase(4);
					}

					self2.dispatchPhase(1);

					if (initialized2)
					{
						// When initialized2 is set, the first eight keysDown entries are cleared
						// after the update, so they last one frame.
						for (int i = 0; i < 8; i++)
						{
							keysDown[i] = false;
						}
					}

					if (hasEntry(17) || hasEntry(21) || hasEntry(22))
					{
						int flag = actorAActive || actorBActive || actorCActive ? 1 : 0;
						boolean flag0 = flag != 0;

						if (flag0)
						{
							needsRedraw2 = true;
						}
					}

					int index = findNegativeKeySlot();

					int targetPage = BuildFlags.DEBUG ? currentState : menuPage;

					// The menu opens automatically only on page 8 with slot 18 and difficulty
					// other than 1, and then only with progress of at least 50, no progress array,
					// or a cancel.
					if (autoReturn && targetPage == 8 && index == 18 && difficulty4 != 1 && (enemyProgress != null && enemyProgress[0] >= 50 || enemyProgress == null || cancelled))
					{
						tryOpenMenu(false);
					}

					SoundManager.update();
					needsRedraw3 = false;
					dirty2 = false;
					confirmed2 = false;
					frameCount2++;
					accumulatedTime += frameDelta;
					forceDraw = false;
					long now = System.currentTimeMillis();
					// Taking the minimum keeps the elapsed time from going negative if the clock
					// steps back.
					lastFrameTime = Math.min(lastFrameTime, now);

					if (fixedFrameDelay >= 0)
					{
						if (fixedFrameDelay == 0)
						{
							Thread.yield();
						}
						else
						{
							Thread.sleep(fixedFrameDelay);
						}
					}
					else
					{
						// Sleeps the rest of the frame budget, at least 1 ms. With frameRate 40, a
						// 15 ms frame sleeps 25 ms and a 60 ms frame sleeps 1 ms.
						Thread.sleep(Math.max(1L, (long) frameRate - (now - lastFrameTime)));
					}

					lastFrameTime = System.currentTimeMillis();
				}
				else
					synchronized (instance)
					{
						if (isSuspended)
						{
							wait();
						}
					}
			}
		}
		catch (Exception exception)
		{
			// Any exception, including an interrupted sleep or wait, ends the loop.
			lastKey4 = -1;
		}

		// Large arrays are dropped and a collection is requested before the MIDlet reports itself
		// destroyed.
		keyPressCounts = null;
		keyHeldCounts = null;
		byteTables = null;
		System.gc();
		midlet.notifyDestroyed();
	}

}
