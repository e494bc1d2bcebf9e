/**
 * Keeps game sprites in four layer lists, each a doubly linked chain ordered by a key built from
 * depth, row and column. create builds a sprite from a parameter array, applies per-level scale
 * and offset tables, and inserts it into layer 1, which is also the only layer the find methods
 * and resort scan. initViews attaches animation players to sprites already in the lists,
 * updateSprites advances motion and animation each frame, and renderAll draws through renderLayer.
 * Positions are fixed point with 8 fractional bits and are rounded to pixels by adding half of
 * GameCore.tileSize before shifting right by 8. Most per-type data lives in the state array, whose
 * slots mean different things for each type.
 */
final class Sprite {
static final int TYPE_NONE = -1;
static final int TYPE_OBJECT = 0;
static final int TYPE_OBJECT_PLATFORM = 1;
static final int TYPE_PLAYER = 2;
static final int TYPE_PORTAL = 3;
static final int TYPE_TREASURE = 4;
static final int TYPE_DUMMY = 5;
static final int TYPE_ITEM = 6;
static final int TYPE_AREA = 7;
static final int TYPE_GATE = 8;
static final int TYPE_MOVING_OBJ = 9;
static final int TYPE_OBJECT_DEBRIS = 10;
static final int TYPE_SUMMON = 11;
static final int TYPE_TRAP = 12;
static final int TYPE_DEBRIS = 13;

static final int LAYERS = 4;
/**
 * Heads of the four layer chains; a null head means the layer is empty.
 */
static Sprite[] layers = new Sprite[4];

int type;
int id;
int worldX;
int worldY;
/**
 * Highest part of the sort key, so it orders sprites within a layer before position does.
 */
private int speed;
private int limitX;
private int limitY;
int group;
private int velX;
private int velY;
int screenX;
int screenY;
private int sortKey;
/**
 * Index of the layer the sprite is linked into, or -1 once unlinked; unlink uses it to reset the
 * layer head.
 */
private int layer = -1;
Sprite next;
private Sprite prev;
AdpcmPlayer view;
int[] state;
/**
 * Bit 1 skips update, bit 2 stops the generic view update and platform drawing, bits 4 and 8 pick
 * view transforms, bit 32 moves the sprite toward limitX/limitY.
 */
int flags;
/**
 * Set by renderAll around the passes that draw only sprites for which GameCore.hasItem returns a
 * positive value.
 */
private static boolean secondPass = false;

/**
 * Each row is a level, an x and y pixel shift, then the sprite ids from index 3 that get the shift
 * when created on that level.
 */
private static int[][] offsetTable =
{
	{ 1, 0, 30, 63, 26 },
	{ 1, -20, 0, 52 },
	{ 1, 0, -20, 27, 41, 30, 53, 28, 43, 42, 103, 29, 109, 38 },
	{ 1, 80, 0, 37 },
	{ 13, 0, -10, 35, 28, 26, 6 },
	{ 6, -20, 0, 36 },
	{ 6, 0, 0, 56 },
	{ 6, 0, 10, 101 },
	{ 6, 0, -15, 73, 74 },
	{ 11, -20, 0, 19 },
	{ 11, 10, 0, 10 }
};

/**
 * Same layout as offsetTable, but subtracted from a player's state[0] and state[1] instead of its
 * position.
 */
private static int[][] extraOffsets =
{
};

/**
 * Each row is a level, a scale out of 256, then the sprite ids from index 2 whose position is
 * scaled on that level.
 */
private static int[][] sizeTable =
{
	{ 6, 384, 69, 63, 40, 71, 48, 47, 87, 72 },
	{ 6, 384, 44, 75, 76, 45, 74, 73, 41, 86, 43 },
	{ 13, 512, 45, 46, 50, 51 }
};

/**
 * Same layout as sizeTable; lookupScale reads it to scale the state[0..1] sizes of players and
 * summons.
 */
private static int[][] altSizeTable =
{
	{ 6, 384, 48, 47, 87, 72 },
	{ 6, 384, 44, 45, 74, 73, 86, 43 },
	{ 13, 512, 50, 51 }
};

static void initViews()
{
	for (int i = 0; i < 4; i++)
	{
		Sprite s = layers[i];
		while (s != null)
		{
			// The next link is saved first so the walk does not depend on the current sprite's
			// links.
			Sprite n = s.next;
			switch (s.type)
			{
			case TYPE_OBJECT_PLATFORM:
			case TYPE_PLAYER:
			case TYPE_OBJECT_DEBRIS:
				s.updateScreenPos();
				switch (s.type)
				{
				case TYPE_OBJECT_PLATFORM:
					// state[0] indexes GameCore.sprites and state[1] is the starting animation;
					// both must be non-negative or the sprite gets no view.
					if (s.state[0] > -1 && s.state[1] > -1)
					{
						s.view = new AdpcmPlayer(GameCore.sprites[s.state[0]], s.screenX, s.screenY);
						s.view.start(s.state[1], -1);
					}
					break;

				case TYPE_PLAYER:
					s.view = new AdpcmPlayer(GameCore.sprites[7], 0, 0);
					break;

				case TYPE_OBJECT_DEBRIS:
					if (s.state[0] > -1 && s.state[1] > -1)
					{
						s.view = new AdpcmPlayer(GameCore.sprites[s.state[0]], s.screenX, s.screenY);
						s.view.start(s.state[1], -1);
					}
					break;

				case TYPE_DEBRIS:
					if (s.state[0] > -1 && s.state[1] > -1)
					{
						s.view = new AdpcmPlayer(GameCore.sprites[s.state[0]], s.screenX, s.screenY);
						s.view.start(s.state[1], -1);
					}
					break;
				}
				break;
			}
			s = n;
		}
	}
}

static void updateSprites()
{
	for (int i = 0; i < 4; i++)
	{
		Sprite s = layers[i];
		while (s != null)
		{
			// Saved before the switch because TYPE_NONE sprites unlink themselves, which nulls
			// their next link.
			Sprite n = s.next;
			if ((s.flags & 1) == 0)
			{
				// When cameraMode is positive, only the types accepted by isInteractive are
				// advanced.
				if (GameCore.cameraMode <= 0 || s.isInteractive())
				{
					int delta = GameCore.frameDelta;
					// With bit 2 set, a player's view is updated further down instead, and only
					// while an animation runs.
					if (s.view != null && (s.flags & 2) == 0)
						s.view.update(delta);
					switch (s.type)
					{
					case TYPE_NONE:
						s.unlink();
						break;
						
					case TYPE_OBJECT_PLATFORM:
						int oX;
						int oY;

						// A platform only moves and animates while its state[3] equals the camera
						// mode; its screen position is still refreshed below.
						if (s.state[3] != GameCore.cameraMode)
							break;
						delta = GameCore.frameDelta;
						oX = s.worldX;
						oY = s.worldY;
						
						if ((s.flags & 32) != 0)
						{
							s.worldX += GameCore.fixedScale(s.velX, delta);
							s.worldY += GameCore.fixedScale(s.velY, delta);
							// Each axis is clamped only when it has passed the limit in its
							// direction of travel, so a zero velocity leaves that axis alone.
							if ((s.velX > 0 && s.worldX > s.limitX) || (s.velX < 0 && s.worldX < s.limitX))
								s.worldX = s.limitX;
							if ((s.velY > 0 && s.worldY > s.limitY) || (s.velY < 0 && s.worldY < s.limitY))
								s.worldY = s.limitY;
							// Reaching both limits clears bit 32 and zeroes velocity, so motion
							// stops on the next frame.
							if (s.worldX == s.limitX && s.worldY == s.limitY)
							{
								s.clearFollowing();
								s.setVelocity(0, 0);
							}
							if (s.worldX == oX && s.worldY != oY)
								;
						}
						
						// state[2] holds an animation queued to follow the current one; it is
						// reset to -1 so it starts once.
						if (s.view != null && s.view.isFinished() && s.state[2] != -1)
						{
							s.view.start(s.state[2], -1);
							s.state[2] = -1;
						}
						
						if (s.view != null && s.view.animId != -1)
						{
							int actor;
							// state[6] picks the swing amplitude in pixels: 0 gives 7, 1 gives 6,
							// 2 gives 5, anything else 0.
							switch (s.state[6])
							{
							case 0:
								actor = 7;
								break;
							case 1:
								actor = 6;
								break;
							case 2:
								actor = 5;
								break;
							default:
								actor = 0;
								break;
							}
							if (s.state[4] == 1)
							{
								// state[5] only ever grows by step; it wraps from actor+1 to
								// -actor and snaps to 0 when it climbs back past zero, so its
								// absolute value, drawn by renderLayer, runs 0 up to actor and
								// back down to 0, for example 0..7 then 7..0 with actor 7.
								int step = GameCore.fixedLerp(0, actor << 8, delta, 1500);
								// swings between -actor and actor, then settles back at zero
								if (s.state[5] + (GameCore.tileSize >> 1) >> 8 >= 0)
								{
									if ((s.state[5] += step) + (GameCore.tileSize >> 1) >> 8 >= actor + 1)
										s.state[5] = -actor << 8;
								}
								else if ((s.state[5] += step) + (GameCore.tileSize >> 1) >> 8 >= 0)
									s.state[5] = 0;
							}
						}
						break;
						
					case TYPE_PLAYER:
						// state[12] ties a player to one camera mode; in any other mode its logic
						// is skipped.
						if (s.state[12] != GameCore.cameraMode)
							break;
						if (s.state[3] != 0)
						{
							// An animation starts only when state[5] is set, a bonus is active and
							// frameCount3 has reached the non-negative threshold in hitTable for
							// the current frameCounter.
							if (s.state[5] == 1 && GameCore.hasBonus && GameCore.hitTable[GameCore.frameCounter] >= 0 && GameCore.frameCount3 >= GameCore.hitTable[GameCore.frameCounter])
							{
								if (s.view != null && s.view.animId == -1)
								{
									Sprite s2;
									// state[17] names a linked sprite whose state[4] is set to 1,
									// which for a platform turns its swing on.
									if (s.state[17] > -1 && (s2 = findByIdOrNull(s.state[17])) != null)
										s2.setToggled(true);
									s.view.start(GameCore.markerIndex, -1);
									int nextIndex;
									// The index is raised once by the first test, and the second
									// test checks the raised value.
									if (GameCore.markerIndex++ < 0)
										nextIndex = s.view.frames.getSequenceCount() - 1;
									else if (GameCore.markerIndex > s.view.frames.getSequenceCount() - 1)
										nextIndex = 0;
									else
										nextIndex = GameCore.markerIndex;
									GameCore.markerIndex = nextIndex;
								}
							}
						}
						if (s.view != null && s.view.animId != -1)
						{
							// The running animation is stopped and the linked sprite toggled off
							// once any start condition stops holding.
							if (s.state[3] == 0 || s.state[5] == 0 || !GameCore.hasBonus || (GameCore.hitTable[GameCore.frameCounter] >= 0 && GameCore.frameCount3 < GameCore.hitTable[GameCore.frameCounter]) || s.state[12] != GameCore.cameraMode)
							{
								Sprite s2;
								if (s.state[17] > -1 && (s2 = findByIdOrNull(s.state[17])) != null)
									s2.setToggled(false);
								s.view.start(-1, -1);
							}
						}
						if (s.view != null && s.view.animId != -1 && (s.flags & 2) != 0)
							s.view.update(GameCore.frameDelta);
						break;
						
					case TYPE_ITEM:
						if ((s.flags & 1) == 0)
						{
							// state[21] is a countdown reduced by the frame delta; when it reaches
							// zero or less the item is snapped to its target.
							if (s.state[21] > 0 && s.state[22] > 0)
							{
								GameCore.updateSprite(s);
								
								if ((s.state[21] -= delta) <= 0)
									GameCore.snapToTarget(s);
							}
							oX = s.state[2];
							oY = s.state[3];
							if ((s.flags & 32) != 0)
							{
								// Item motion moves the offset in state[2] and state[3], not
								// worldX and worldY, scaling velocity by delta/1000.
								s.state[2] += s.velX * delta / 1000;
								s.state[3] += s.velY * delta / 1000;
								if ((s.velX > 0 && s.state[2] > s.limitX) || (s.velX < 0 && s.state[2] < s.limitX))
									s.state[2] = s.limitX;
								if ((s.velY > 0 && s.state[3] > s.limitY) || (s.velY < 0 && s.state[3] < s.limitY))
									s.state[3] = s.limitY;
								if (s.state[2] == s.limitX && s.state[3] == s.limitY)
								{
									s.clearFollowing();
									s.setVelocity(0, 0);
								}
								if (s.state[2] == oX && s.state[3] != oY)
									;
							}
						}
						break;
					}
					s.updateScreenPos();
				}
			}
			s = n;
		}
	}
}

static void renderAll()
{
	int x;
	int y;
	
	// Camera x and scrollY rounded to whole pixels; x feeds the first scroll and y the second, and
	// both go to the background.
	x = GameCore.cameraX5 + (GameCore.tileSize >> 1) >> 8;
	y = GameCore.scrollY + (GameCore.tileSize >> 1) >> 8;
	GameCore.scrollTo(x, GameCore.cameraY7);
	secondPass = true;
	// Both extra passes draw only layers 0 and 1, and only sprites that hasItem reports positive
	// for.
	for (int i = 0; i <= 1; i++)
		renderLayer(i);
	secondPass = false;
	GameCore.scrollTo(GameCore.cameraX9, y);
	secondPass = true;
	for (int i = 0; i <= 1; i++)
		renderLayer(i);
	secondPass = false;
	// The background is drawn in any mode other than 2, and in mode 2 only while paused or locked.
	if ((GameCore.paused || GameCore.isLocked) && GameCore.mode == 2)
		GameCore.drawScrollBackground(x, y);
	else if (GameCore.mode != 2)
		GameCore.drawScrollBackground(x, y);
	// The final pass draws all four layers with secondPass cleared, so only sprites hasItem
	// reports as zero or less.
	for (int i = 0; i < 4; i++)
		renderLayer(i);
}

private static void renderLayer(int i)
{
	Sprite s = layers[i];
	boolean flag0 = false;
	
	while (s != null)
	{
		// Effects are drawn once per layer, just before the first platform whose state[0] lies in
		// 24..34, and never during the extra passes.
		if (s.type == 1 && s.state[0] >= 24 && s.state[0] <= 34 && !flag0 && !secondPass)
		{
			GameCore.drawEffects();
			flag0 = true;
		}

		if (GameCore.cameraMode <= 0 || s.isInteractive())
		{
			final int cachedGroup = GameCore.hasItem(s.id);
			// Each sprite is drawn in exactly one kind of pass: positive hasItem values in the
			// extra passes, the rest in the final pass.
			if (!(secondPass && cachedGroup <= 0 || !secondPass && cachedGroup > 0))
			{
				if (GameCore.levelData2[5] == 5 && (s.flags & 2) == 0)
				{
					GameCore.enableEffect(7, false);
					GameCore.effectParams[7][1] = -1;
					GameCore.effectParams[7][2] = GameCore.animTable[5];
				}
				GameCore.renderer.addEntry(0, 0, GameCore.screenWidth, GameCore.screenHeight, 7, -5, -1);
				
				switch (s.type)
				{
				case TYPE_OBJECT_PLATFORM:
					if (s.state[4] == 1)
					{
						int localB;
						
						GameCore.enableEffect(8, false);
						// The current frame's height lifts the effect's second parameter above its
						// base of 10000.
						localB = s.view.frames.getFrameHeight(s.view.frames.getFrameId(s.view.animId, s.view.frameIndex));
						GameCore.effectParams[8][1] = -5000;
						GameCore.effectParams[8][2] = 10000 + localB;
						// The rounded absolute swing value from state[5], so the effect strength
						// rises and falls with the swing.
						GameCore.effectParams[8][5] = (s.state[5] + (GameCore.tileSize >> 1) >> 8  < 0 ? -(s.state[5] + (GameCore.tileSize >> 1) >> 8) : s.state[5] + (GameCore.tileSize >> 1) >> 8);
						GameCore.effectParams[8][3] = 0x00ffffcc;
					}
					if (s.view != null && (s.flags & 2) == 0)
					{
						if ((s.flags & 4) != 0)
							s.view.setTransform(2);
						else
							s.view.setTransform(0);
						// Bit 8 overrides bit 4, so bitsFor(3), which sets both, ends with
						// transform 3.
						if ((s.flags & 8) != 0)
							s.view.setTransform(3);
						if (cachedGroup == 0)
						{
							s.view.posX = s.screenX;
							s.view.posY = s.screenY;
							s.view.render();
						}
						else
						{
							int localA = s.view.animId;
							int localB = s.view.frames.getFrameId(localA, 0);

							// Grouped platforms draw the first frame of the current animation at
							// the world pixel position plus the sequence's own offsets.
							GameCore.drawWrappedSprite(s.view.frames, localB, s.view.frames.getSequenceOffsetX(localA, 0) + (s.worldX + (GameCore.tileSize >> 1) >> 8), s.view.frames.getSequenceOffsetY(localA, 0) + (s.worldY + (GameCore.tileSize >> 1) >> 8), 0);
						}
					}
					if (s.state[4] == 1)
						GameCore.disableEffect(8, false);
					break;
				
				case TYPE_PLAYER:
					if (s.state[12] != GameCore.cameraMode)
						break;
					Sprite s2 = findByIdOrNull(s.state[17]);
					if (s.view != null && s.view.animId != -1 && s2 == null)
					{
						// state[0] and state[1] hold the player's size in fixed point, so half of
						// each centres the view on the sprite.
						s.view.posX = (s.screenX + ((s.state[0] >> 1) + (GameCore.tileSize >> 1) >> 8));
						s.view.posY = (s.screenY + ((s.state[1] >> 1) + (GameCore.tileSize >> 1) >> 8));
						s.view.render();
					}
					if (s == GameCore.focusedActor)
						;
					break;
					
				case TYPE_ITEM:
					if (GameCore.drawingOverlay || (s.flags & 1) != 0)
						break;
					
					GameCore.drawSprite(s);
					break;
				}
				
				GameCore.activeEffects &= ~0x00001DE0;
				GameCore.activeEffects = 0;
			}
		}
		s = s.next;
	}
}

static void removeAll()
{
	// Unlinking the head moves the next sprite into the head slot, so each layer is emptied one
	// sprite at a time.
	for (int i = 0; i < LAYERS; i++)
		while (layers[i] != null)
			layers[i].unlink();
}

private static void insert(Sprite s, int i)
{
	Sprite sOld = null;
	Sprite sNew;
	
	// The layer must be set before linking so a later unlink can update the right head.
	s.layer = i;
	s.sortKey = s.computeSortKey();
	// Stops at the first sprite whose key is not smaller, so a new sprite goes before others with
	// an equal key.
	for (sNew = layers[i]; sNew != null && s.sortKey > sNew.computeSortKey(); sNew = (sOld = sNew).next);
	s.prev = sOld;
	s.next = sNew;
	if (sOld == null)
		layers[i] = s;
	else
		sOld.next = s;
	if (sNew != null)
		sNew.prev = s;
}

static void resort(int i)
{
	Sprite sNewKey = null;
	Sprite s;
	Sprite n;
	
	int originalKey;
	// Sprites whose key changed are unlinked and pushed onto a temporary chain through next, then
	// re-inserted into layer 1 in sorted place.
	for (s = layers[1]; s != null; s = n)
	{
		n = s.next;
		if ((originalKey = s.computeSortKey()) != s.sortKey)
		{
			s.sortKey = originalKey;
			s.unlink();
			s.next = sNewKey;
			sNewKey = s;
		}
	}
	for (s = sNewKey; s != null; s = n)
	{
		// next is read before insert overwrites it with the sprite's new neighbour.
		n = s.next;
		insert(s, 1);
	}
}

private void unlink()
{
	// The sprite must still be linked; with no predecessor it is the head, so the head moves to
	// its successor.
	if (prev != null)
		prev.next = next;
	else
		layers[layer] = next;
	if (next != null)
		next.prev = prev;
	layer = -1;
	next = prev = null;
}

static Sprite findById(int id)
{
	Sprite s = layers[1];
	
	while (s != null)
	{
		if (s.id == id)
			return s;
		s = s.next;
	}
	return null;
}

static Sprite findByAttr(int att)
{
	Sprite s = layers[1];
	
	while (s != null)
	{
		if (s.type == TYPE_OBJECT_PLATFORM && s.state[3] == att)
			return s;
		s = s.next;
	}
	return null;
}

static Sprite findByFirstState(int firstState)
{
	Sprite s = layers[1];
	
	while (s != null)
	{
		if (s.state[0] == firstState)
			return s;
		s = s.next;
	}
	return null;
}

/**
 * Returns 256, a scale of one, when the current level has no row listing the id.
 */
private static int lookupScale(int id)
{
	for (int i = 0; i < altSizeTable.length; i++)
		if (altSizeTable[i][0] == GameCore.currentLevel2)
			for (int j = 2; j < altSizeTable[i].length; j++)
				if (altSizeTable[i][j] == id)
					return altSizeTable[i][1];
	return 256;
}

private int computeSortKey()
{
	// With speed 1, y pixel 3 and x pixel 5 the key is 1048576 + 3072 + 5 = 1051653; the parts
	// stay separate only while both pixel values are below 1024.
	return ((speed << 20) + (((worldY + (GameCore.tileSize >> 1) >> 8) << 10) + (worldX + (GameCore.tileSize >> 1) >> 8)));
}

/**
 * Only platforms, players, gates, object debris and summons count; cameraMode above zero hides and
 * freezes every other type.
 */
private boolean isInteractive()
{
	switch (type)
	{
	case TYPE_OBJECT_PLATFORM:
	case TYPE_PLAYER:
	case TYPE_GATE:
	case TYPE_OBJECT_DEBRIS:
	case TYPE_SUMMON:
		return true;
	}
	return false;
}

final void updateScreenPos()
{
	screenX = (toScreenX(worldX) + (GameCore.tileSize >> 1) >> 8);
	screenY = (toScreenY(worldY) + (GameCore.tileSize >> 1) >> 8);
}

static int toScreenX(final int x)
{
	// Result is still fixed point; cameraParam shifts the view origin on screen.
	return x - GameCore.cameraX5 + GameCore.cameraParam;
}

static int toScreenY(final int y)
{
	return y - GameCore.scrollY + GameCore.cameraValue;
}

final int getScreenX()
{
	return toScreenX(worldX);
}

static int toScreenYCached(final int y)
{
	return y - GameCore.scrollY + GameCore.cameraValue;
}

final int getScreenY()
{
	return toScreenYCached(worldY);
}

final void setLimits(int x, int y)
{
	limitX = x;
	limitY = y;
	flags |= 32;
}

final void clearFollowing()
{
	flags &= ~32;
}

final void setVelocity(int x, int y)
{
	velX = x;
	velY = y;
}

/**
 * Only players accept writes, to slots 0 to 19; true is returned for any player even when the
 * index is out of range.
 */
static boolean setAttribute(Sprite s, int i, int v)
{
	if (s == null)
		return false;
	switch (s.type)
	{
	case TYPE_PLAYER:
		if (s.state != null && i >= 0 && i < 20)
			s.state[i] = v;
		return true;
	}
	return false;
}

private static Sprite findByIdOrNull(int id)
{
	if (id < 0)
		return null;
	return findById(id);
}

final void setFrame(final int anim, final int frame, final int speed)
{
	view.start(anim, frame);
	// For a platform, state[2] is the animation started once the current one finishes.
	state[2] = speed;
}

/**
 * Maps 1, 2 and 3 to flag bits 4, 8 and both; any other value adds no bits.
 */
private static int bitsFor(int value)
{
	int bits = 0;
	
	switch (value)
	{
	case 1:
		bits = 4;
		break;
		
	case 2:
		bits = 8;
		break;
		
	case 3:
		bits = 12;
		break;
	}
	return bits;
}

private void setToggled(boolean flag)
{
	state[4] = flag ? 1 : 0;
}

final void triggerOnce()
{
	// The slot sound or effect starts only on the first call; the counter still grows on every
	// call.
	if (state[18] == 0)
		GameCore.startSlot1(0, 50);
	state[18]++;
}

public static Sprite create(int type, int[] p)
{
	Sprite s = new Sprite();
	Sprite first = s;
	s.type = type;
	s.id = p[0];
	// positions are kept in fixed point with 8 fractional bits
	s.worldX = (p[1] << 8);
	s.worldY = (p[2] << 8);
	s.group = -1;
	
	int sp = 256;
	int spEntity = s.id;
	
_aSprites:
	for (int i = 0; i < sizeTable.length; i++)
		if (sizeTable[i][0] == GameCore.currentLevel2)
			for (int j = 2; j < sizeTable[i].length; j++)
				if (sizeTable[i][j] == spEntity)
				{
					sp = sizeTable[i][1];
					break _aSprites;
				}
	// With scale 384, worldX 10<<8 = 2560 becomes 2560 * 384 >> 8 = 3840, about 15 pixels, before
	// the rounding term.
	if (sp != 256)
	{
		s.worldX = s.worldX * sp + (GameCore.tileSize >> 1) >> 8;
		s.worldY = s.worldY * sp + (GameCore.tileSize >> 1) >> 8;
	}

	// Every matching row and every matching id entry adds its shift, so shifts accumulate.
	for (int q = 0; q < offsetTable.length; q++)
	{
		if (offsetTable[q][0] == GameCore.currentLevel2)
			for (int r = 3; r < offsetTable[q].length; r++)
				if (offsetTable[q][r] == s.id)
				{
					s.worldX += (offsetTable[q][1] << 8);
					s.worldY += (offsetTable[q][2] << 8);
				}
	}

	switch (s.type)
	{
	case Sprite.TYPE_OBJECT:
		s.state = new int[3];
		s.state[0] = (p[3] << 8);
		s.state[1] = (p[4] << 8);
		s.state[2] = p[5];
		break;
		
	case Sprite.TYPE_OBJECT_PLATFORM:
		s.group = p[3];
		s.speed = p[4];
		// A zero p[8] sets bit 2, which keeps the view from being updated by the generic step and
		// from being drawn.
		s.flags |= (p[8] == 0 ? 2 : 0);
		s.flags |= bitsFor(p[9]);
		s.state = new int[7];
		s.state[0] = p[5];
		s.state[1] = p[6];
		s.state[2] = -1;
		s.state[3] = p[7];
		s.state[4] = 0;
		s.state[5] = 0;
		s.state[6] = p[10];
		break;
		
	case Sprite.TYPE_PLAYER:
		s.group = p[3];
		s.speed = 2000;
		s.state = new int[20];
		s.state[0] = (p[4] << 8);
		s.state[1] = (p[5] << 8);
		s.state[2] = p[6];
		s.state[3] = p[7];
		for (int i = 0; i < extraOffsets.length; i++)
		{
			if (extraOffsets[i][0] == GameCore.currentLevel2)
				for (int j = 3; j < extraOffsets[i].length; j++)
					if (extraOffsets[i][j] == s.id)
					{
						s.state[0] -= (extraOffsets[i][1] << 8);
						s.state[1] -= (extraOffsets[i][2] << 8);
					}
		}
		s.state[4] = p[8];
		// Creating the player with state[4] equal to 1 also sets state[5], which the animation
		// trigger in updateSprites requires.
		if (s.state[4] == 1)
			s.state[5] = 1;
		s.state[6] = p[9];
		s.state[7] = p[10];
		s.state[8] = p[11];
		s.state[9] = p[12];
		s.state[10] = p[13];
		s.state[11] = p[14];
		s.state[12] = p[15];
		s.state[13] = p[16];
		s.state[14] = p[17];
		s.state[17] = p[18];
		s.state[19] = p[19];
		s.state[15] = 0;
		s.state[18] = 0;
		s.state[16] = 1;
		// The scaled sizes are recomputed from p[4] and p[5], replacing any extraOffsets shift
		// applied above.
		if ((spEntity = lookupScale(s.id)) != 256)
		{
			s.state[0] = ((p[4] << 8) * spEntity + (GameCore.tileSize >> 1) >> 8);
			s.state[1] = ((p[5] << 8) * spEntity + (GameCore.tileSize >> 1) >> 8);
		}
		break;
		
	case Sprite.TYPE_TREASURE:
		s.state = new int[2];
		s.state[0] = (p[3] << 8);
		s.state[1] = (p[4] << 8);
		break;
		
	case Sprite.TYPE_PORTAL:
		s.state = new int[2];
		s.state[0] = (p[3] << 8);
		s.state[1] = (p[4] << 8);
		break;
		
	case Sprite.TYPE_DUMMY:
		s.state = new int[2];
		// A width under 640 is raised to 640 and the sprite moved left by half the difference;
		// p[3] of 400 shifts it by 120 pixels. The caller's array is changed.
		if (p[3] < 640)
		{
			s.worldX -= (((640 - p[3]) << 8) / 2);
			p[3] = 640;
		}
		if (p[4] < 360)
		{
			s.worldY -= (((360 - p[4]) << 8) / 2);
			p[4] = 360;
		}
		s.state[0] = (p[3] << 8);
		s.state[1] = (p[4] << 8);
		break;
		
	case Sprite.TYPE_ITEM:
		s.speed = p[5];
		s.state = new int[23];
		s.state[0] = (p[3] << 8);
		s.state[1] = (p[4] << 8);
		// state[2] and state[3] start at zero because slots 4 and 5 are read before they are
		// written; slots 4 and 5 then keep the start position.
		s.state[2] = s.state[4];
		s.state[3] = s.state[5];
		s.state[4] = s.worldX;
		s.state[5] = s.worldY;
		s.state[6] = s.state[0];
		s.state[7] = s.state[1];
		s.state[20] = -1;
		s.state[21] = 0;
		s.state[22] = 0;
		s.group = 2;
		// Bit 1 keeps the item out of updateSprites and out of drawing until it is cleared.
		s.flags |= 1;
		break;
		
	case Sprite.TYPE_AREA:
		s.state = new int[6];
		s.state[0] = (p[3] << 8);
		s.state[1] = (p[4] << 8);
		s.state[2] = (p[5] << 8);
		s.state[3] = (p[6] << 8);
		s.state[4] = (p[7] << 8);
		s.state[5] = (p[8] << 8);
		break;
		
	case Sprite.TYPE_GATE:
		s.group = p[3];
		s.speed = p[4];
		s.state = new int[6];
		s.state[0] = (p[5] << 8);
		s.state[1] = (p[6] << 8);
		s.state[2] = p[7];
		s.state[3] = p[8];
		s.state[4] = p[9];
		s.state[5] = p[10];
		break;
		
	case Sprite.TYPE_MOVING_OBJ:
		s.group = p[3];
		s.speed = p[4];
		s.state = new int[9];
		s.state[0] = (p[5] << 8);
		s.state[1] = (p[6] << 8);
		s.state[2] = 0;
		s.state[3] = 0;
		s.state[4] = p[7];
		s.state[5] = p[8];
		s.state[6] = p[9];
		s.state[7] = p[10];
		s.state[8] = p[11];
		break;
			
	case Sprite.TYPE_OBJECT_DEBRIS:
		s.group = p[3];
		s.speed = p[4];
		s.flags |= (p[8] == 0 ? 2 : 0);
		s.flags |= bitsFor(p[9]);
		s.state = new int[3];
		s.state[0] = p[5];
		s.state[1] = p[6];
		s.state[2] = p[7];
		break;
		
	case Sprite.TYPE_SUMMON:
		s.group = p[3];
		s.speed = p[4];
		s.state = new int[5];
		s.state[0] = (p[5] << 8);
		s.state[1] = (p[6] << 8);
		s.state[2] = p[7];
		s.state[3] = p[8];
		s.state[4] = -1;
		if ((spEntity = lookupScale(s.id)) != 256)
		{
			s.state[0] = ((p[5] << 8) * spEntity + (GameCore.tileSize >> 1) >> 8);
			s.state[1] = ((p[6] << 8) * spEntity + (GameCore.tileSize >> 1) >> 8);
		}
		break;
		
	case Sprite.TYPE_TRAP:
		s.group = p[3];
		s.speed = p[4];
		s.state = new int[7];
		s.state[0] = (p[5] << 8);
		s.state[1] = (p[6] << 8);
		s.state[2] = 1;
		s.state[3] = 0;
		s.state[4] = p[7];
		s.state[5] = (p[8] * 1000);
		s.state[6] = p[9];
		break;
		
	case Sprite.TYPE_DEBRIS:
		s.group = p[3];
		s.speed = p[4];
		s.flags |= (p[8] == 0 ? 2 : 0);
		s.flags |= bitsFor(p[9]);
		s.state = new int[3];
		s.state[0] = p[5];
		s.state[1] = p[6];
		s.state[2] = p[7];
		break;
		
	default:
		// An unknown type becomes TYPE_NONE, which updateSprites unlinks on its next pass.
		s.type = TYPE_NONE;
		break;
	}
	// Every created sprite goes into layer 1, the only layer the find methods search.
	insert(first, 1);
	return first;
}

}
