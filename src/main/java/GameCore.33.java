/*
 * Runs a track game and a picture-puzzle stage from static state shared by every method, with no
 * instance fields. For the track, each lane keeps parallel segment arrays: advanceTrack drops
 * finished segments and adds new random ones, updateCamera eases the camera toward the current
 * segment, and the draw helpers turn the fixed-point positions into pixels. For the puzzle,
 * initLevel2 picks random effect settings and must run before updateState. initLevel2 and stage 2
 * both rebuild the picture in the same order: computeStats, then drawTileImage fills pixelBuffer,
 * then spawnObstacles alters it. updateState then moves through stages 0 to 8 using the key codes
 * it reads.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable
{
	private static int auxState;
	private static int auxIndex;
	private static int[][] dataGrid;
	private static int animTick2;
	static int frameCounter;
	private static int auxCounter;
	private static int[] dataTable;
	private static int markerX;
	private static int markerY;
	private static int markerIndex;
	private static boolean activeFlag;
	private static int selectedIndex;
	private static short[] primaryTable;
	private static short[] secondaryTable;
	private static int[] valueList;
	private static int scrollX;
	private static int scrollY;
	private static Entity[] primaryItems;
	private static Entity[] secondaryItems;
	private static int boundLeft;
	private static int boundTop;
	private static int boundRight;
	private static int boundBottom;
	private static int boundMode;
	private static int viewX;
	private static int viewY;
	private static String statusText;
	private static int livesLeft;
	private static boolean needsRedraw;
	private static int startCost;
	private static Animator mainAnimator;
	private static short[] scoreTable;
	private static int laneCount;
	private static int segmentAngle;
	private static int segmentCount;
	/**
	 * Arrays indexed [lane][segment]. segX and segAngle hold values scaled by 256, so one pixel or
	 * degree is 256 units, while segSpeed is added to pixel offsets without scaling.
	 */
	private static int[][] segX;
	private static int[][] segSpeed;
	private static int[][] segAngle;
	private static int[][] segLane;
	private static int[][] posX;
	private static int[][] posY;
	private static long[] timeStamps;
	/**
	 * Current segment index for each lane. updateCamera reads up to curSlot+2 and curSlot-1, so it
	 * must stay between 1 and segmentCount-3.
	 */
	private static int[] curSlot;
	private static int selectedSeg;
	private static int runLength;
	private static int firstVisible;
	private static int baseLevelY;
	private static int cameraX8;
	private static int cameraY6;
	private static int defaultLane;
	private static int nextLane;
	private static boolean rivalPassed;
	private static boolean blocking;
	private static boolean dropping;
	private static int activeLane;
	private static int progressNum;
	private static boolean extendRight;
	/**
	 * Only entries 0 to 90 are read, by sineDegrees.
	 */
	private static int[] sineTable;
	private static int[] laneLimits;
	private static int[] gapSteps;
	private static int[] laneCounts;
	private static int cursorX7;
	private static int cursorY6;
	private static int dragEnabled;
	/**
	 * Five option values, each kept in 0..5 by updateState. Entry 4 enables pixelation, entry 2
	 * noise and entry 1 the white blocks in spawnObstacles.
	 */
	private static int[] powerupFlags;
	private static int[] powerupCounts;
	private static Animator backButton;
	private static int[] frameDistances;
	private static Animator listPanel;
	private static int centerX2;
	private static int centerY2;
	private static int minX;
	private static int maxX;
	private static int minY2;
	private static int maxY2;
	private static int pulseX;
	private static int pulseY;
	private static int offsetX;
	private static int offsetY;
	private static boolean inBounds;
	private static int elapsedTime2;
	private static int costValue;
	private static int difficulty5;
	private static int screenState2;
	/**
	 * Row-major pixels, areaWidth to a row. drawTileImage fills it and spawnObstacles changes it
	 * in place.
	 */
	private static int[] pixelBuffer;
	private static int areaWidth;
	private static int areaHeight;
	private static int scoreDisplay;
	private static int timerB;
	private static int[] effectBuffer;
	private static long startTime;
	private static int gridSize;
	private static int noiseChance;
	private static int fillChance;
	private static int gapChance;
	private static int minArea;
	private static int maxRows;
	private static boolean pendingRedraw;
	public static Renderer[] sprites;
	public static Graphics graphics = null;
	static int baseWidth = 640;
	static int frameDelta;
	/**
	 * Half of this is added before every >> 8, so fixed-point values round to the nearest whole
	 * unit rather than being cut off.
	 */
	static final int tileSize;
	private static Random random;
	static int globalCounter;
	private static String infoText;
	private static String titleText;
	
/**
 * Counts animation steps in selectedSeg; once it reaches the length of sequence 1 of sprites[46],
 * drops runLength segments and adds as many new ones at the end.
 */
private static void advanceTrack()
{
    if (++selectedSeg >= sprites[46].getSequenceLength(1))
	{
		playMusic(5 );
		vibrate( 75 );

		blocking = false;
		dropping = true;
                            
		selectedSeg = -1;

		// Moves the kept segments down by runLength, starting at firstVisible, so the segments
		// before it stay in place.
		for ( int i = firstVisible; i < segmentCount - runLength ; ++i )
                {
			segAngle[activeLane][i] = segAngle[activeLane][i+runLength];
			segX[activeLane][i] = segX[activeLane][i+runLength];
			segLane[activeLane][i] = segLane[activeLane][i+runLength];
		}

		progressNum += runLength;
		// Base percentage for keeping the previous lane, which falls as animTick2 grows.
		int offset = laneLimits[frameCounter] - animTick2 * laneCounts[frameCounter];
		int difficulty = gapSteps[frameCounter];
		// Starting at 2 makes the first repeat carry no penalty: with offset 80 and difficulty 10,
		// the thresholds are 80, then 70, then 60 as repeats build up.
		int countSameLane = 2;

		// The first new segment follows on from the old last segment, which is still at
		// segmentCount-1 because the shift loop stops short of it.
		segAngle[activeLane][segmentCount-runLength] = segAngle[activeLane][segmentCount-1] + (30 << 8);
		segX[activeLane][segmentCount-runLength] = segX[activeLane][segmentCount-1] + ( segmentAngle << 8 );
		segLane[activeLane][segmentCount-runLength] = randomInRange( 0 , laneCount  );

		for ( int i = segmentCount-runLength+1; i < segmentCount ; ++i )
		{
			segAngle[activeLane][i] = segAngle[activeLane][i-1] + (30 << 8);
			segX[activeLane][i] = segX[activeLane][i-1] + ( segmentAngle << 8 );

			int rand = randomInRange( 0 , 100 );
			rand++;
			// The draw is raised by one before it is compared with the threshold, which shrinks by
			// difficulty for each extra repeat in a row.
			if( rand <= offset -( difficulty * (countSameLane-2) ) )
			{
				segLane[activeLane][i] = segLane[activeLane][i-1];
				countSameLane++;
				continue;
			}

			int offsetLane = randomInRange( 0 , laneCount-1  );
			offsetLane++;
			// Adding a step of at least one moves away from the previous lane. Going past the top
			// lane wraps to 0, not by modulo: with 4 lanes, previous lane 3 and step 2, dif is 5,
			// so lane 0 is chosen.
			int dif = segLane[activeLane][i-1]+offsetLane;
			int maxLane = laneCount-1;
			segLane[activeLane][i] = dif < 0 ? maxLane : dif > maxLane ? 0 : dif;
			countSameLane = 2;
		}
	}
}


/**
 * While advanceSegments returns true, eases the camera toward the midpoint of the current segment
 * pair. Otherwise it clears rivalPassed and inserts a segment using defaultLane.
 */
private static void updateCamera(int dt)
{
	if( !advanceSegments( curSlot[activeLane] , -segmentAngle/2 , segmentAngle/2 , 500 , dt ) )
        {
			rivalPassed = false;
        }
	else
	{
		int toX = (segX[activeLane][curSlot[activeLane]]+ segX[activeLane][curSlot[activeLane]+1]) / 2;

		// Rounds the midpoint from 1/256 units to whole pixels.
		int offsetCameraX = toX + (tileSize >> 1);
		offsetCameraX = offsetCameraX >> 8;
		int offsetCameraY = ((segSpeed[activeLane][curSlot[activeLane]]+ segSpeed[activeLane][curSlot[activeLane]+1])/2) + 132 ;

		// Moves at most 5 per call and stops on the target: from 97 toward 100 it goes to 102,
		// which is clamped back to 100.
		if( offsetCameraX > cameraX8 )
		{
			cameraX8 += 5;
			if( offsetCameraX < cameraX8 )
				cameraX8 = offsetCameraX;
		}
		else
		{
			cameraX8 -= 5;
			if( offsetCameraX > cameraX8 )
				cameraX8 = offsetCameraX;
		}

		// The vertical axis eases the same way, at 10 per call.
		if( offsetCameraY > cameraY6 )
		{
			cameraY6 += 10;
			if( offsetCameraY < cameraY6 )
				cameraY6 = offsetCameraY;
		}
		else
		{
			cameraY6 -= 10;
			if( offsetCameraY > cameraY6 )
				cameraY6 = offsetCameraY;
		}
	}


	if ( !rivalPassed )
	{
		// First segment scrolled past the left edge: shift the lane to the left
		if( ((segX[activeLane][0] + (tileSize >> 1) ) >> 8) <  -segmentAngle/2 )
		{
			extendRight = true;
			// Moves segments 0..curSlot down by one and rebuilds curSlot from the one before it,
			// so the lane grows to the right.
			for( int i = 0; i <= curSlot[activeLane]; ++i )
			{
				segAngle[activeLane][i] = segAngle[activeLane][i + 1];
				segX[activeLane][i] = segX[activeLane][i+1];
				segLane[activeLane][i] = segLane[activeLane][i+1];
			}
			segAngle[activeLane][curSlot[activeLane]] = segAngle[activeLane][curSlot[activeLane]-1] + ( 30 << 8 ) ;
			segX[activeLane][curSlot[activeLane]] = segX[activeLane][curSlot[activeLane]-1] + (  segmentAngle << 8 ) ;
			segLane[activeLane][curSlot[activeLane]] = defaultLane;
		}
		else // otherwise shift the lane to the right
		{
			extendRight = false;
			// Moves the segments after curSlot up by one and rebuilds curSlot+1 backwards from
			// curSlot+2, so the lane grows to the left.
			for( int i = segmentCount-1; i >= curSlot[activeLane]+1 ; --i )
			{
				segAngle[activeLane][i] = segAngle[activeLane][i-1];
				segX[activeLane][i] = segX[activeLane][i-1];
				segLane[activeLane][i] = segLane[activeLane][i-1];
			}
			segAngle[activeLane][curSlot[activeLane]+1] = segAngle[activeLane][curSlot[activeLane]+2] - ( 30 << 8 ) ;
			segX[activeLane][curSlot[activeLane]+1] = segX[activeLane][curSlot[activeLane]+2] - (  segmentAngle << 8 ) ;
			segLane[activeLane][curSlot[activeLane]+1] = defaultLane;
		}
		// The range given to scanLaneRun depends on the shift: left shift passes curSlot+1 and
		// curSlot-1, right shift passes curSlot+2 and curSlot.
		scanLaneRun( curSlot[activeLane] + 1 + ( extendRight ? 0 : 1 ) ,
				curSlot[activeLane] - ( extendRight ? 1 : 0 ) ,
				defaultLane , false );

		// After an insert the camera jumps to fixed values instead of easing.
		cameraX8 = baseLevelY;
		cameraY6 = 234;

		// The queued lane becomes the one used for the next insert, and a new lane is drawn for
		// the queue.
		defaultLane = nextLane;
		nextLane = randomInRange( 0 , laneCount );
	}
}


/**
 * Adds 166 to the next segment's angle in lane 0 (before rounding, so 166/256 of a degree) and
 * rounds it to whole degrees mod 360. Returns 0 below 180 and 1 otherwise; a negative remainder
 * also gives 0.
 */
private static int getSideOfTrack()
{
	int leftRight = ((segAngle[0][curSlot[0]+1] + 166) + (tileSize >> 1 ));
	leftRight = leftRight >> 8;
	leftRight = leftRight % 360;

	if( leftRight < 180 )
		return 0;

	return 1;
}

/**
 * Brings the angle into 0..359, then uses sin(x) = -sin(x-180) and sin(x) = sin(180-x) to look it
 * up in the 0..90 table. For example, 210 becomes -sine(30), and 120 becomes table entry 60.
 */
private static int sineDegrees( int degrees )
{
	while(true)
	{
		if (degrees >= 360 )
		{
			degrees -= 360;
			continue;
        }
        
		if( degrees < 0 ) {
			degrees += 360;
			continue;
		}
		
		if( degrees > 180 )
			return -sineDegrees( degrees - 180 );

		if( degrees <= 90 )
			return sineTable[degrees];
		else degrees = 180 - degrees;
	}
}

/**
 * Converts the segment's 1/256 x value to a rounded pixel and places y 132 pixels below segSpeed.
 * When bEx is set it adds the posX/posY offset for that segment.
 */
private static void drawSegmentSprite(
		int lane , int seg , int objType , int animType , boolean bEx )
{
	int xOffset = segX[lane][seg];
	xOffset += ( tileSize >> 1 ) ;
	xOffset = xOffset >> 8;
	int yOffset = segSpeed[lane][seg] + 132;

	if( bEx )
	{
		// Addition binds tighter than shift, so this adds (pos + half) >> 8, the rounded pixel
		// offset.
		xOffset += posX[lane][seg] +( tileSize >> 1 ) >> 8;
		yOffset += posY[lane][seg] +( tileSize >> 1 ) >> 8;
	}

	sprites[46].drawSequenceFrame(graphics, objType, animType, xOffset, yOffset, 0, 0, 0 );
}

private static void drawSpriteAt(int x , int y )
{
	sprites[46].drawFrame(graphics, 12, x , y   , 0, 0, 0 );
}

private static void setSpriteFrame( int frame )
{
	sprites[46].setFrame( frame );
}

/**
 * Prepares the puzzle stage: sets the time budget for the current level, centres the cursor, picks
 * random effect values and builds the first picture.
 */
private static void initLevel2() {
		costValue = frameDistances[frameCounter];
		startCost = costValue;
		dragEnabled = 0;
		
                centerX2 = 105 + (areaWidth >> 1);
		centerY2 = 70 + (areaHeight >> 1);
		scoreDisplay = 0;
		
		powerupFlags = new int[5];
		for( int i = 0; i < powerupFlags.length; ++i )
		{
			powerupFlags[i] = 0;
		}
		powerupCounts = new int[6];
		for( int i = 0; i < powerupCounts.length; ++i )
		{
			powerupCounts[i] = 0;
		}

		int pMax = 0;
		int pS = 0;

		// Levels 0 to 2 use a 70% chance for values 1/5 and 20% for 2/4. Any other level leaves
		// both at zero, so every non-negative draw gives 3.
		switch (frameCounter) {
		case 0:
			pMax = 70;
			pS = 20;
			break;

		case 1:
			pMax = 70;
			pS = 20;
			break;

		case 2:
			pMax = 70;
			pS = 20;
			break;

		default:
			break;
		} 
		for( int i = 0; i < 5; ++i )
		{
			int rand0 = randomInRange( 0 , 100 );
			int rand1 = randomInRange( 0 , 2 );
			// Example with pMax 70 and pS 20: a draw of 45 gives 1 or 5, 80 gives 2 or 4, and 95
			// gives 3.
			if( rand0 < pMax )
			{
				if( rand1 == 0 )
					powerupFlags[i] = 1;
				else powerupFlags[i] = 5;
			}
			else {
				if (rand0 < pMax + pS) 
				{
					if( rand1 == 0 )
						powerupFlags[i] = 2;
					else powerupFlags[i] = 4;
				} else
					powerupFlags[i] = 3;
			} 
		}		
		powerupCounts[0] = 0; 
		powerupCounts[1] = 1;
		powerupCounts[2] = 2;
		powerupCounts[3] = 3;
		powerupCounts[4] = 2;
		powerupCounts[5] = 1;
		
		// The cursor limits sit inside the area, whose top-left corner is at 105,70.
		minX = 150 ;
		maxX = 105 + areaWidth  - 45 - 1;
		minY2 = 100 ;
		maxY2 = 70 + areaHeight - 30 - 1 ;

		inBounds = false;
		elapsedTime2 = 0;
		
		// Effects must follow drawTileImage, because they change the pixels it has just drawn.
		computeStats( -99 );
		drawTileImage( cursorX7, cursorY6 );
		spawnObstacles( -1 );
		
		if( peekCurrentId() == 28 )
		{
			setStage(1);
		}
	}

/**
 * Stops at 8, the last stage.
 */
private static void incrementStage() {
		if( screenState2 < 8 )
			screenState2 += 1;
	}

	/**
	 * Values outside 0..8 are ignored and leave the stage unchanged.
	 */
	private static void setStage( int val ) {
		if( val > -1 && val < 9 )
			screenState2 = val;
	}


	/**
	 * type 0 pixelates, 1 adds noise, 2 adds white blocks, and a negative type applies all three;
	 * each effect also needs its powerupFlags entry to be non-zero.
	 */
	private static void spawnObstacles( int type ) {
		// Pixelate: every gap-sized block takes the colour of its centre pixel
        if (( type == 0 || type < 0) && (powerupFlags[4] != 0 )
				&& pixelBuffer.length > 0) {
			int gap = gridSize;
			if (gap >= 2) {
				int pos = 0;
				// middle is the centre offset of a block. For an even gap it moves back one and
				// the fill later reaches one pixel further right and down. A gap of 4 gives middle
				// 1 and covers -1..2; a gap of 5 gives middle 2 and covers -2..2.
				int middle = gap / 2;
				boolean extra = !(gap % 2 == 1);
				if (extra)
					middle -=  1 ;

				// The pixels left over after whole blocks are split between the two edges, with
				// any odd pixel going left or top: width 101 with gap 6 leaves 5, so 3 go left and
				// 2 go right.
				int xOff = areaWidth % gap;
				int yOff = areaHeight % gap;
				pos = middle + ( middle * areaWidth  );
				int xOff2 = xOff >> 1;
				int xOff3 = xOff >> 1;
				if (xOff % 2 == 1)
					xOff2++;
				int yOff2 = yOff >> 1;
				int yOff3 = yOff >> 1;
				if (yOff % 2 == 1)
					yOff2++;

				pos += xOff2 + ( yOff2 * areaWidth );
				int checkRow = pos / areaWidth;
				int note = ( pos ) / areaWidth;
				// The last row where a block centre may sit while its fill stays inside the
				// buffer.
				int rowBottomBoundary = ((pixelBuffer.length - 1) / areaWidth)
						- middle - yOff3;

				int forceOnLeft = 0;
				int forceOnRight = 0;
				int forceOnTop = 0;
				int forceOnBottom = 0;

				if (xOff2 > 0)
					forceOnLeft = 1;
				if (yOff2 > 0)
					forceOnTop = 1;

				// When there is no leftover and the gap is odd, every block is the same square and
				// no edge widening is needed.
				if ((xOff == 0) && (yOff == 0) && !extra) {
					while (pos < pixelBuffer.length) {
						checkRow = pos / areaWidth;
						// Once pos has run past the end of its row, it jumps gap rows down to the
						// first block centre of the next row of blocks.
						if (note != checkRow) {
							pos = ( (note + gap) * areaWidth ) + middle;
							checkRow = pos / areaWidth;
							if ((pos > pixelBuffer.length)
									|| (checkRow > rowBottomBoundary)) {
								break;
							}
						}
						note = checkRow;
						int pixel = pixelBuffer[pos];
						for (int fillY = -middle; fillY <= middle; fillY++) {
							for (int fillX = -middle; fillX <= middle; fillX++) {
								pixelBuffer[pos + fillX + (fillY * areaWidth)] = pixel;
							}
						}
						pos += gap;
					}
				} else {
					while (pos  < pixelBuffer.length) {
						checkRow = pos  / areaWidth;
						// At a new row of blocks, only the first row keeps the top widening. The
						// first block gets the left widening again, and the last row gets the
						// bottom widening.
						if (note != checkRow) {
							forceOnTop = 0;
							checkRow = ( (note + gap ) * areaWidth)  + middle ;
							checkRow += xOff2;
							

							pos = checkRow;
							checkRow = ( pos)  / areaWidth ;
							if ((pos  > pixelBuffer.length)
									|| (checkRow > rowBottomBoundary)) {
								break;
							}
							if (xOff2 > 0)
								forceOnLeft = 1;

							if ((yOff3 > 0)
									&& (checkRow + middle + (extra ? 1 : 0) > rowBottomBoundary))
								forceOnBottom = 1;
						}
						// A block whose next neighbour would fall on another row is the last in
						// its row, so it is widened to the right edge.
						if (xOff3 > 0) {
							if (note != (pos + gap) / areaWidth)
								forceOnRight = 1;
						}
						note = ( checkRow);
						int pixel = pixelBuffer[pos ];
						int top = -middle;
						int bottom = middle;
						int left = -middle;
						int right = middle;

						if (forceOnLeft != 0)
							left -= xOff2;
						if (forceOnRight != 0)
							right += xOff3;
						if (forceOnTop != 0)
							top -= yOff2;
						if (forceOnBottom != 0)
							bottom += yOff3;

						if (extra) {
							bottom++;
							right++;
						}

						for (int fillY = top; fillY <= bottom; fillY++) {
							for (int fillX = left; fillX <= right; fillX++) {
								pixelBuffer[pos + fillX + (fillY * areaWidth)] = pixel;
							}
						}

						// Left and right widening apply to one block only; top is reset only when
						// the row changes.
						forceOnLeft = forceOnRight = 0;

						pos = pos + gap;
					}
				}
			}
		}
		

		// Noise: brighten one random colour channel of random pixels
		if (( type == 1 || type < 0)
				&& (powerupFlags[2] != 0)) {
			int r, a, rand2, rand, chance = noiseChance;

			if (chance > 0) {
				if (chance > 100)
					chance = 100;
				// Seeding with startTime makes the noise land on the same pixels each time the
				// picture is rebuilt.
				long seed = startTime;
				{
					if (random == null) {
						random = new Random(seed);
					} else {
						random.setSeed(seed);
					}
				}
				rand = randomInRange(0, 3);
				rand2 = randomInRange(0, 162);

				if (pixelBuffer.length > 1) {
					for (int i = pixelBuffer.length - 1; i >= 0; --i) {
						if (randomInRange( 0 , 100 ) < chance) {
							a = pixelBuffer[i];
							// rand << 3 turns the channel index into a byte shift. The channel
							// value goes up by rand2 and is capped at 0xFF: 0x40 plus 0xC0 would
							// be 0x100, so it becomes 0xFF.
							r = (( a >> (rand<<3) ) & 0xFF);
							r += rand2;
							if (r > 0xFF)
								r = 0xFF;
							a = pixelBuffer[i];
							a = a | r << (rand<<3) ;
							pixelBuffer[i] = a;

							rand = randomInRange(0, 3);
							rand2 = randomInRange(0, 162);
						}
					}
				}

				// Reseeding from the clock stops later random draws from repeating the fixed
				// sequence.
				long time = System.currentTimeMillis();
				if (random == null) {
					random = new Random(time);
				} else {
					random.setSeed(time);
				}
			}
		}

		if (( type == 2 || type < 0)
				&& (powerupFlags[1] != 0)) {
			generateTerrain();
		}
	}

	/**
	 * Walks the buffer with two states. In state 1 it skips two pixels with gapChance percent
	 * probability. In state 0 it grows a block until a draw fails fillChance and the area has
	 * reached minArea, then paints the block white.
	 */
	private static void generateTerrain() {
		int pos = 0;
		int STATE = 1; 
		int wid = 1;
		int hgt = 1;
		
		int maxSize = minArea;
		int rand0, rand1, rand2, rand3;
		int size;
		{
			// startTime seeds the generator, so the same layout comes back on every rebuild.
			long seed2 = startTime;
			if (random == null) {
				random = new Random(seed2);
			} else {
				random.setSeed(seed2);
			}
		}

		while (pos < pixelBuffer.length) {
			if (STATE == 1) {
				rand0 = randomInRange( 0 , 100 );
                                if (rand0 < gapChance  )
				{
					pos += 2;
					continue;
				}
				STATE = 0;
				continue;

			}

			if (STATE == 0) {
				rand0 = randomInRange( 0 , 100 );
				if (!((rand0 < fillChance)
						|| ( (( wid * hgt ) ) < maxSize))) {

					STATE = 1;
					// Caps the block at 60 pixels wide and maxRows rows high before painting.
					if (wid > 60)
						wid = 60;
					if (hgt > maxRows)
						hgt = maxRows;

					for (int w = 0; w < hgt; ++w) {
						// Each row is widened by a random amount and shifted left by rand2. Writes
						// outside the buffer are skipped.
						rand1 = randomInRange( 0 , 11 );
						rand2 = randomInRange( 0 , 11 );

						for (int u = 0; u < (wid + rand1 + rand2); ++u) {
							size = pos + u + (w * areaWidth ) - rand2;
							if ((size > -1) && (size < pixelBuffer.length))
								pixelBuffer[size] = 0xFFFFFFFF;
						}
					}

					// Moves past the block to its right and hgt rows down, then starts growing
					// again from 1 by 1.
					pos += wid + (areaWidth * hgt);
					wid = hgt = 1;

				} else {
					rand3 = randomInRange(0, 100);
					// Draws of 50 or less widen the block, up to 75 make it taller, and higher
					// draws do both, each by 3.
					if (rand3 <= 50) // stretch width
					{
						wid += 3;

					} else {
						if (rand3 <= 75) // stretch height
						{
							hgt += 3;
						} else {
							wid += 3;
							hgt += 3;
						}
					}
				}
			}
		}

		long seed3 = System.currentTimeMillis();
		if (random == null) {
			random = new Random(seed3);
		} else {
			random.setSeed(seed3);
		}

	}
	

/**
 * Does nothing unless both the sprite index and the frame index are valid.
 */
private static void drawTileImage( int index , int frameIndex )
{
	if( index < 0 || index >= sprites.length )
		return;

	int wid , hgt;

	wid = areaWidth;
	hgt = areaHeight;

	if( frameIndex < 0 || frameIndex >= sprites[index].getFrameCount() )
		return;

	// Draws the frame onto an off-screen image the size of the area, then copies the whole area
	// into pixelBuffer with row stride wid.
	Image temp = Image.createImage(wid,hgt);
	Renderer obj = sprites[index];

        obj.drawFrame( temp.getGraphics() ,
				frameIndex, 0,  0, 0, 0, 0 );

		if(temp != null )
			getImageRgb(  temp , pixelBuffer ,0 ,  wid , 0 ,  0   ,wid , hgt );
}

/**
 * Runs one update of the puzzle stage, using frameDelta for its timers.
 */
private static void updateState() {
		int returnKey;
		String text;
		switch (screenState2) {
		case 0:
			pendingRedraw = true;
			if (canShowHint()) {
				text = getString(1358);
				showMessageWithChoices( text ,  101, -1);
			}
			break;

		case 1: { 
			// Key codes come in pairs. Up/down moves dragEnabled through 0..4, wrapping at both
			// ends, so 0 minus one gives 4.
			switch (returnKey = findNegativeKeySlot()) {
			case 1:
			case 8:
				dragEnabled = (dragEnabled - 1) < 0 ? 4 : (dragEnabled - 1)>4?0:dragEnabled - 1;
				playMusic(14);
				break;
			case 2:
			case 14:
				dragEnabled = (dragEnabled + 1) < 0 ? 4 : (dragEnabled + 1)>4?0:dragEnabled + 1;
				playMusic(14);
				break;

			case 3:
			case 10:
                                
				// Cycles the selected effect through 0..5 with wrap-around. Stage 2 then waits for
				// the backButton animation before rebuilding.
				powerupFlags[dragEnabled] = (powerupFlags[dragEnabled] - 1) < 0 ? 5 :
					(powerupFlags[dragEnabled] - 1)>5?0:powerupFlags[dragEnabled] - 1;

				backButton.play( 24 , 1 );
				setStage(2);
				playMusic(28);

				break;
			case 4:
			case 12:
                                
				powerupFlags[dragEnabled] = (powerupFlags[dragEnabled] + 1) < 0 ? 5 :
					(powerupFlags[dragEnabled] + 1)>5?0:powerupFlags[dragEnabled] + 1;

				backButton.play( 23 , 1 );
				setStage(2);
				playMusic(28);

				break;
			case 5:
			case 11:
				 timerB = (70 );

				// A band 50 rows high, green when difficulty5 is 100 and red otherwise, which
				// stage 3 then moves.
				effectBuffer = 
						new int[(50) * areaWidth];
                                              
				int colour2;
				if (difficulty5 == 100)
					colour2 = 0x00FF00;
				else
					colour2 = 0xFF0000;

				fillGradient(effectBuffer,  colour2 ,areaWidth, (50),
						32);

				setStage(3);

				if (difficulty5 != 100)
					vibrate(250);

				playMusic(16);
				break;
			} 
			// The budget falls in every stage 1 update. When it runs out, stage 8 starts with a
			// new count of 2000.
			costValue -= frameDelta;
			if (costValue <= 0) {
				costValue = 0;
				costValue = 2000;
				screenState2 = 8;
			}
		}
			break;

		case 2: {
			if( backButton.currentSequence != -1 )
				backButton.update( frameDelta );
			if( backButton.isFinished() )
			{
				// Stops the animation, then rebuilds the picture with the changed effect, in the
				// same order initLevel2 uses.
				backButton.play(-1, -1 );
				computeStats( dragEnabled );
				drawTileImage( cursorX7 , cursorY6 );
				spawnObstacles( -1 );
				setStage(1);
			}
		}
			break;

		case 3: {
			 timerB += (fixedScale(areaHeight  << 8, frameDelta)
					+ (tileSize >> 1)) >> 8;
			// The band has to pass the whole area plus 15 rows before the stage ends.
			if (timerB > (70 ) + areaHeight  + 15) {
				
				if (difficulty5 == 100)
					setStage(4);
				else
					setStage(1);
			}

		}
			break;

		case 4: {
			// Animation order is 8 to 9 to 7. When 7 finishes, incrementStage moves from 4 to 5
			// and the cursor view is computed.
			if (listPanel.isFinished()) {
				if (listPanel.currentSequence == 7) {
					incrementStage();
					computeScaledPositions();
					scrollPixels(); 
					listPanel.play(Animator.PRIORITY,1);
					listPanel.play(10,1);
					if (canShowHint()) {
						text = getString(1359);
						showMessageWithChoices( text ,  101, -1);
						markVisited(livesLeft);
					}

				}
			}
			if( listPanel.isFinished() && listPanel.currentSequence == 9 )
			{
				listPanel.play(Animator.PRIORITY,1);
				listPanel.play(7,1);
			}
			if( listPanel.currentSequence == 8)
			{
				listPanel.play(Animator.PRIORITY,1);
				listPanel.play(9,1);
			}
		}
		break;

		case 5: {
			 // Direction keys move the cursor one pixel per update, inside minX..maxX and
			 // minY2..maxY2, and the view is recomputed only when it actually moved.
			 elapsedTime2 += frameDelta;
			 returnKey = findPositiveKeySlot();
			int offset = 0;
                        
			switch (returnKey) {
			case 1:
			case 8: {
				if (centerY2 > minY2) {
					centerY2--;
					offset = 1;
				}

			}
				break;
			case 2:
			case 14: {
				if (centerY2 < maxY2) {
					centerY2++;
					offset = 1;
				}

			}
				break;
			case 3:
			case 10: {
				if (centerX2 > minX) {
					centerX2--;
					offset = 1;
				}

			}
				break;
			case 4:
			case 12: {
				if (centerX2 < maxX) {
					centerX2++;
					offset = 1;
				}

			}
				break;

			}
			if (offset != 0) {
				computeScaledPositions();
				scrollPixels(); 
			}
			int tempX = 90;
			int tempY = 60;
			tempX -= offsetX;
			tempY -= offsetY;
			// The choice counts as correct only when the pulse point is inside a 90 by 60 box,
			// reduced by the current offset.
			if (pulseX >= 0 && pulseX <= tempX && pulseY >= 0
					&& pulseY <= tempY)
				inBounds = true;
			else
				inBounds = false;

			switch (returnKey = findNegativeKeySlot()) {
			case 5:
			case 11: {
				
				if (inBounds) {
					playMusic(28);
					setStage(7);
				} else {
					 timerB = (100 );
                     // A miss shows a red flash, 90 pixels by 20 rows, and goes to stage 6.
                     effectBuffer = new int[180 * 10];                      
                     fillGradient(effectBuffer, 0xFF0000, 90  , 20 , 32);
                     setStage(6);
                     vibrate(250);
                     playMusic(16);
				}
			}
				break;

			}
		}
			break;

		case 6: {
			 // timerB runs from 100 to just past 175 and then returns to stage 5.
			 timerB  += (fixedScale(15  << 10, frameDelta)
					+ (tileSize >> 1)) >> 8;
			if (timerB  > 175)
				setStage(5);
		}
			break;

		case 7: {
			scoreDisplay += frameDelta;
			// Once it reaches 3500, every later update calls showLoadPrompt. A score is added only
			// while needsRedraw is false.
			if (scoreDisplay > 3500) {
				scoreDisplay = 3500;
				
				if (!needsRedraw) {
					addScore(1, computeScrollPercent( costValue ));
				}
				showLoadPrompt();
			}
		}
			break;

		case 8:
			// A final countdown ends in showErrorMessage.
			costValue -= frameDelta;
			if (costValue <= 0)
				showErrorMessage();
			break;
		}
	}

}
