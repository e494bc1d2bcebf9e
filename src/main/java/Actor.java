/*
 * Keeps the game's actors in sorted doubly linked lists, advances them once per frame, and draws
 * them. Each actor carries world coordinates in fixed point (pixel values shifted left by 8), a
 * type that decides what its per-type data array holds, and a flag word read by both update and
 * render. create builds an actor from a row of integers and inserts it by sort key, createSprites
 * attaches sprites once actors exist, updateEntities moves and animates them, and render draws
 * them. render runs foreground actors first, redrawing them into the wrapped back buffer's dirty
 * rectangles, copies that buffer to the screen, then draws everything else on top.
 */
import javax.microedition.lcdui.Graphics;

final class Actor {

	/**
	 * Heads of the actor lists, each kept in ascending sortKey order; insert is private and its
	 * only callers here pass 1, so actors created by this class all land in bucket 1.
	 */
	static Actor[] buckets = new Actor[4];

	/**
	 * True while render draws the foreground-only passes; renderBucket draws an actor only when
	 * its foreground status matches this value.
	 */
	private static boolean foregroundPass = false;

	Actor next;

	private Actor prev;

	/**
	 * Index into buckets of the list holding this actor, or -1 when unlinked; unlink relies on it
	 * to fix the list head.
	 */
	private int bucket = -1;

	int type;

	int id;

	int worldX;

	int worldY;

	/**
	 * Highest-weighted part of the sort key, shifted left by 20, so it orders actors before their
	 * position does.
	 */
	private int extra;

	/**
	 * Move target used while flag 32 is set: a world position for type 1, but a draw position
	 * (data[2], data[3]) for type 6.
	 */
	private int limitX;

	private int limitY;

	int tag;

	private int speedX;

	private int speedY;

	int screenX;

	int screenY;

	/**
	 * Sort key cached at insertion or resort; resort compares it with a freshly computed key to
	 * find actors that moved.
	 */
	private int sortKey;

	/**
	 * Bit flags: 1 skips update (and drawing for type 6), 2 stops the shared sprite update and
	 * hides type 1 sprites, 4 and 8 choose the sprite transform, 32 marks an active move target.
	 */
	int flags;

	/**
	 * Per-type payload sized by create; its slot layout differs for each type, so indices only
	 * make sense together with type.
	 */
	int[] data;

	Sprite sprite;

	/**
	 * Gives types 1 and 2 their sprites; the screen position is refreshed first so a type 1 sprite
	 * starts at the actor's current screen spot.
	 */
	static void createSprites() {
		for (int bucketIndex = 0; bucketIndex < buckets.length; bucketIndex++) {
			Actor actor = buckets[bucketIndex];
			while (actor != null) {
				// The next link is read before the body runs, matching the loop pattern used by
				// updateEntities.
				Actor next = actor.next;
				switch (actor.type) {
					case 1:
					case 2:
						actor.updateScreenPos();
						switch (actor.type) {
							case 1:
								// A type 1 actor gets a sprite only when both its image index
								// (data[0]) and start animation (data[1]) are non-negative;
								// otherwise sprite stays null and later code checks for that.
								if (actor.data[0] > -1 && actor.data[1] > -1) {
									actor.sprite = new Sprite(GameState.spriteImages[actor.data[0]], actor.screenX, actor.screenY);
									actor.sprite.setAnimation(actor.data[1], -1);
								}
								break;
							case 2:
								actor.sprite = new Sprite(GameState.spriteImages[28], 0, 0);
								break;
						}
						break;
				}
				actor = next;
			}
		}
	}

	/**
	 * Runs one frame of logic for every actor, skipping those with flag 1 and, when currentRoom is
	 * above zero, every type but 1 and 2. Screen positions are recomputed at the end of each
	 * processed actor so render sees this frame's positions.
	 */
	static void updateEntities() {
		for (int bucketIndex = 0; bucketIndex < buckets.length; bucketIndex++) {
			Actor actor = buckets[bucketIndex];
			while (actor != null) {
				// Captured first because the type -1 case unlinks the actor, which clears its next
				// link.
				Actor next = actor.next;
				if ((actor.flags & 1) == 0 && (GameState.currentRoom <= 0 || actor.isInteractive())) {
					if (actor.sprite != null && (actor.flags & 2) == 0) {
						actor.sprite.update(GameState.frameTime);
					}
					switch (actor.type) {
						case -1:
							actor.unlink();
							break;
						case 1:
							if (actor.data[3] == GameState.currentRoom) {
								int time = GameState.frameTime;
								int oldWorldX = actor.worldX;
								int oldWorldY = actor.worldY;
								// Moves by scaleByTime of the speed, then clamps only on overshoot
								// in the direction of travel. Arrival needs both axes equal to
								// their limits, so an axis with zero speed must already sit on its
								// limit for the move to end; arrival clears flag 32 and zeroes the
								// speed.
								if ((actor.flags & 32) != 0) {
									actor.worldX += ItemList.scaleByTime(actor.speedX, time);
									actor.worldY += ItemList.scaleByTime(actor.speedY, time);
									if (actor.speedX > 0 && actor.worldX > actor.limitX || actor.speedX < 0 && actor.worldX < actor.limitX) {
										actor.worldX = actor.limitX;
									}
									if (actor.speedY > 0 && actor.worldY > actor.limitY || actor.speedY < 0 && actor.worldY < actor.limitY) {
										actor.worldY = actor.limitY;
									}
									if (actor.worldX == actor.limitX && actor.worldY == actor.limitY) {
										actor.clearMoveTarget();
										actor.setVelocity(0, 0);
									}
									if (actor.worldX == oldWorldX && actor.worldY != oldWorldY) {
									}
								}
								// play the queued animation once the current one has finished
								if (actor.sprite != null && actor.sprite.isAnimationDone() && actor.data[2] != -1) {
									actor.sprite.setAnimation(actor.data[2], -1);
									actor.data[2] = -1;
								}
							}
							break;
						case 2:
							if (actor.data[12] == GameState.currentRoom) {
								// When the stage counter reaches the current stage limit, an idle
								// sprite (animation -1) starts the shared animationCycle, and the
								// cycle advances with wraparound: with 4 animations, cycle 3 moves
								// to 0.
								if (actor.data[3] != 0 && actor.data[5] == 1 && GameState.sequenceActive && GameState.stageLimits[GameState.stageIndex] >= 0 && GameState.stageCounter >= GameState.stageLimits[GameState.stageIndex] && actor.sprite != null && actor.sprite.currentAnimation == -1) {
									actor.sprite.setAnimation(GameState.animationCycle, -1);
									GameState.animationCycle = (GameState.animationCycle + 1 < 0 ? actor.sprite.imageSet.getAnimationCount() - 1 : GameState.animationCycle + 1 > actor.sprite.imageSet.getAnimationCount() - 1 ? 0 : GameState.animationCycle + 1);
								}
								// Any of the start conditions failing stops a running animation by
								// setting it to -1, so the sprite is drawn only while the sequence
								// is live.
								if (actor.sprite != null && actor.sprite.currentAnimation != -1 && (actor.data[3] == 0 || actor.data[5] == 0 || !GameState.sequenceActive || GameState.stageLimits[GameState.stageIndex] >= 0 && GameState.stageCounter < GameState.stageLimits[GameState.stageIndex] || actor.data[12] != GameState.currentRoom)) {
									actor.sprite.setAnimation(-1, -1);
								}
								// Flag 2 suppressed the shared sprite update above, so such actors
								// are advanced here, but only while an animation is running.
								if (actor.sprite != null && actor.sprite.currentAnimation != -1 && (actor.flags & 2) != 0) {
									actor.sprite.update(GameState.frameTime);
								}
							}
							break;
						case 6:
							if ((actor.flags & 1) == 0) {
								// interpolate position, size and draw position between start and end values
								if (actor.data[21] > 0 && actor.data[22] > 0) {
									// With a target index in data[20], the end position follows
									// GameState.targetActors, read afresh each frame so a moving
									// target is tracked.
									if (actor.data[20] > -1) {
										int remaining = actor.data[21];
										int duration = actor.data[22];
										int targetIndex = actor.data[20];
										Actor target = GameState.targetActors[targetIndex];
										int startX = actor.worldX;
										int startY = actor.worldY;
										int startWidth = actor.data[16];
										int startHeight = actor.data[17];
										int startDrawX = actor.data[12];
										int startDrawY = actor.data[13];
										int endX = target.worldX;
										int endY = target.worldY;
										int endWidth = actor.data[18];
										int endHeight = actor.data[19];
										int endDrawX = actor.data[14];
										int endDrawY = actor.data[15];
										int deltaX = endX - startX;
										int deltaY = endY - startY;
										int deltaWidth = endWidth - startWidth;
										int deltaHeight = endHeight - startHeight;
										int deltaDrawX = endDrawX - startDrawX;
										int deltaDrawY = endDrawY - startDrawY;
										// Progress is the elapsed share of the duration: duration
										// 400 with 100 left gives elapsed 300, so each value has
										// gone three quarters of the way from start to end.
										int elapsed = duration - remaining;
										int progress = GameState.fixedDiv(elapsed * 256, duration * 256);
										actor.data[4] = startX + GameState.fixedMul(deltaX, progress);
										actor.data[5] = startY + GameState.fixedMul(deltaY, progress);
										actor.data[6] = actor.data[16] + GameState.fixedMul(deltaWidth, progress);
										actor.data[7] = actor.data[17] + GameState.fixedMul(deltaHeight, progress);
										actor.data[2] = startDrawX + GameState.fixedMul(deltaDrawX, progress);
										actor.data[3] = startDrawY + GameState.fixedMul(deltaDrawY, progress);
									} else {
										// Without a target, the end position is data[8], data[9]
										// shifted by the same amount the draw position travels
										// (data[14] minus data[12], data[15] minus data[13]).
										int remaining = actor.data[21];
										int duration = actor.data[22];
										int startX = actor.data[8];
										int startY = actor.data[9];
										int startWidth = actor.data[16];
										int startHeight = actor.data[17];
										int startDrawX = actor.data[12];
										int startDrawY = actor.data[13];
										int endX = actor.data[8] + (actor.data[14] - actor.data[12]);
										int endY = actor.data[9] + (actor.data[15] - actor.data[13]);
										int endWidth = actor.data[18];
										int endHeight = actor.data[19];
										int endDrawX = actor.data[14];
										int endDrawY = actor.data[15];
										int deltaX = endX - startX;
										int deltaY = endY - startY;
										int deltaWidth = endWidth - startWidth;
										int deltaHeight = endHeight - startHeight;
										int deltaDrawX = endDrawX - startDrawX;
										int deltaDrawY = endDrawY - startDrawY;
										int elapsed = duration - remaining;
										int progress = GameState.fixedDiv(elapsed * 256, duration * 256);
										actor.data[4] = startX + GameState.fixedMul(deltaX, progress);
										actor.data[5] = startY + GameState.fixedMul(deltaY, progress);
										actor.data[6] = actor.data[16] + GameState.fixedMul(deltaWidth, progress);
										actor.data[7] = actor.data[17] + GameState.fixedMul(deltaHeight, progress);
										actor.data[2] = startDrawX + GameState.fixedMul(deltaDrawX, progress);
										actor.data[3] = startDrawY + GameState.fixedMul(deltaDrawY, progress);
									}
									// The countdown is reduced after this frame's values are
									// written; when it reaches zero or below, the values snap
									// exactly to their end points so rounding in fixedMul leaves
									// no gap.
									actor.data[21] = actor.data[21] - GameState.frameTime;
									if (actor.data[21] <= 0) {
										if (actor.data[20] > -1) {
											Actor target = GameState.targetActors[actor.data[20]];
											int endX = target.worldX;
											int endY = target.worldY;
											int endWidth = actor.data[18];
											int endHeight = actor.data[19];
											int endDrawX = actor.data[14];
											int endDrawY = actor.data[15];
											actor.data[4] = endX;
											actor.data[5] = endY;
											actor.data[6] = endWidth;
											actor.data[7] = endHeight;
											actor.data[2] = endDrawX;
											actor.data[3] = endDrawY;
										} else {
											int endX = actor.data[8];
											int endY = actor.data[9];
											int endWidth = actor.data[18];
											int endHeight = actor.data[19];
											int endDrawX = actor.data[14];
											int endDrawY = actor.data[15];
											endX += actor.data[14] - actor.data[12];
											endY += actor.data[15] - actor.data[13];
											actor.data[4] = endX;
											actor.data[5] = endY;
											actor.data[6] = endWidth;
											actor.data[7] = endHeight;
											actor.data[2] = endDrawX;
											actor.data[3] = endDrawY;
										}
									}
								}
								// Type 6 moves its draw position rather than its world position,
								// using speed times frameTime divided by 1000 with integer
								// truncation: speed 300 and frameTime 50 give a step of 15. It
								// runs after the interpolation, so both can change data[2] and
								// data[3] in the same frame.
								int time = GameState.frameTime;
								int oldDrawX = actor.data[2];
								int oldDrawY = actor.data[3];
								if ((actor.flags & 32) != 0) {
									int stepX = actor.speedX * time / 1000;
									int stepY = actor.speedY * time / 1000;
									actor.data[2] += stepX;
									actor.data[3] += stepY;
									if (actor.speedX > 0 && actor.data[2] > actor.limitX || actor.speedX < 0 && actor.data[2] < actor.limitX) {
										actor.data[2] = actor.limitX;
									}
									if (actor.speedY > 0 && actor.data[3] > actor.limitY || actor.speedY < 0 && actor.data[3] < actor.limitY) {
										actor.data[3] = actor.limitY;
									}
									if (actor.data[2] == actor.limitX && actor.data[3] == actor.limitY) {
										actor.clearMoveTarget();
										actor.setVelocity(0, 0);
									}
									if (actor.data[2] == oldDrawX && actor.data[3] != oldDrawY) {
									}
								}
							}
							break;
					}
					actor.updateScreenPos();
				}
				actor = next;
			}
		}
	}

	/**
	 * Renders the frame in three stages: two foreground-only passes with different view origins,
	 * then the copy of the wrapped back buffer to the screen, and finally a normal pass over all
	 * buckets.
	 */
	static void render() {
		// Camera coordinates are fixed point; adding half of fixedOne before shifting right by 8
		// rounds them to pixels.
		int cameraPixelX = (GameState.cameraX + (GameState.fixedOne >> 1)) >> 8;
		int cameraPixelY = (GameState.cameraY + (GameState.fixedOne >> 1)) >> 8;
		// The first foreground pass pairs the camera's X with the previous view Y, and the second
		// pairs the previous view X with the camera's Y.
		RoadRenderer.setViewOrigin(cameraPixelX, GameState.viewY);
		foregroundPass = true;
		for (int bucketIndex = 0; bucketIndex <= 1; bucketIndex++) {
			renderBucket(bucketIndex);
		}
		foregroundPass = false;
		RoadRenderer.setViewOrigin(GameState.viewX, cameraPixelY);
		foregroundPass = true;
		for (int bucketIndex = 0; bucketIndex <= 1; bucketIndex++) {
			renderBucket(bucketIndex);
		}
		foregroundPass = false;
		int shiftX = cameraPixelX - GameState.viewX;
		int shiftY = cameraPixelY - GameState.viewY;
		// Java's % keeps the dividend's sign, so negative view offsets are brought back into the
		// buffer: viewX -10 with bufferWidth 256 gives -10, then 246.
		int wrapX = GameState.viewX % GameState.bufferWidth;
		int wrapY = GameState.viewY % GameState.bufferHeight;
		if (wrapX < 0) {
			wrapX += GameState.bufferWidth;
		}
		if (wrapY < 0) {
			wrapY += GameState.bufferHeight;
		}
		// copy the wrapped back buffer to the screen in four parts
		GameState.copyBufferRegion(GameState.backBuffer, wrapX + shiftX, wrapY + shiftY, GameState.bufferWidth - wrapX - shiftX, GameState.bufferHeight - wrapY - shiftY, 0, 0, 30, 20);
		GameState.copyBufferRegion(GameState.backBuffer, wrapX + shiftX, 0, GameState.bufferWidth - wrapX - shiftX, wrapY, 0, 0, GameState.bufferHeight - wrapY - shiftY + 30, 20);
		GameState.copyBufferRegion(GameState.backBuffer, 0, wrapY + shiftY, wrapX, GameState.bufferHeight - wrapY - shiftY, 0, GameState.bufferWidth - wrapX - shiftX, 30, 20);
		GameState.copyBufferRegion(GameState.backBuffer, 0, 0, wrapX, wrapY, 0, GameState.bufferWidth - wrapX - shiftX, GameState.bufferHeight - wrapY - shiftY + 30, 20);
		for (int bucketIndex = 0; bucketIndex < buckets.length; bucketIndex++) {
			renderBucket(bucketIndex);
		}
	}

	/**
	 * Draws one bucket's actors whose foreground status matches foregroundPass, applying the same
	 * type and room filters as updateEntities.
	 */
	private static void renderBucket(int bucketIndex) {
		Actor actor = buckets[bucketIndex];
		while (actor != null) {
			if (GameState.currentRoom <= 0 || actor.isInteractive()) {
				boolean inForeground = false;
				int actorId = actor.id;
				// IDs of 1000 or more are always foreground; other IDs are foreground only when
				// listed in the active foreground set, and index -1 means no set is active.
				if (actorId >= 1000) {
					inForeground = true;
				} else if (GameState.foregroundSetIndex != -1) {
					int foregroundIds[] = GameState.foregroundSets[GameState.foregroundSetIndex];
					for (int index = foregroundIds.length - 1; index >= 0; index--) {
						if (foregroundIds[index] != actorId) {
							continue;
						}
						inForeground = true;
						break;
					}
				}
				// The condition reduces to foregroundPass equal to inForeground, so each actor is
				// drawn in only one kind of pass.
				if ((!foregroundPass || inForeground) && (foregroundPass || !inForeground)) {
					switch (actor.type) {
						case 1:
							if (actor.data[3] == GameState.currentRoom && actor.sprite != null && (actor.flags & 2) == 0) {
								int actorFlags = actor.flags;
								// Flag 4 picks transform 2 and otherwise 0; flag 8 then overrides
								// with transform 3, so flags 12 ends in transform 3.
								if ((actorFlags & 4) != 0) {
									actor.sprite.setTransform(2);
								} else {
									actor.sprite.setTransform(0);
								}
								if ((actorFlags & 8) != 0) {
									actor.sprite.setTransform(3);
								}
								Sprite sprite = actor.sprite;
								int spriteX = actor.screenX;
								int spriteY = actor.screenY;
								sprite.x = spriteX;
								sprite.y = spriteY;
								// Background actors draw through the sprite at their screen
								// position; foreground ones skip that and are painted straight
								// into the back buffer below.
								if (!inForeground) {
									actor.sprite.draw();
									break;
								}
								// Foreground redraw uses frame 0 of the current animation and its
								// offset, placed at the actor's rounded pixel position in world
								// space.
								int animation = actor.sprite.currentAnimation;
								int frame = actor.sprite.imageSet.getFrame(animation, 0);
								int offsetX = actor.sprite.imageSet.getFrameOffsetX(animation, 0);
								int offsetY = actor.sprite.imageSet.getFrameOffsetY(animation, 0);
								ImageSet imageSet = actor.sprite.imageSet;
								int ox = (actor.worldX + (GameState.fixedOne >> 1)) >> 8;
								int oy = (actor.worldY + (GameState.fixedOne >> 1)) >> 8;
								ox += offsetX;
								oy += offsetY;
								// With no dirty rectangles there is nothing in the back buffer to
								// repaint, so the foreground redraw is skipped.
								if (GameState.dirtyRectCount == 0) {
									break;
								}
								imageSet.getFrameBounds(frame, 0, GameState.frameBounds, 0);
								int boundsX = GameState.frameBounds[0];
								int boundsY = GameState.frameBounds[1];
								int boundsWidth = GameState.frameBounds[2];
								int boundsHeight = GameState.frameBounds[3];
								int viewX = GameState.viewX;
								int viewY = GameState.viewY;
								// ox and oy become relative to the view; the view position is then
								// wrapped into the buffer so wrapX and wrapY mark where the view's
								// origin sits inside the circular back buffer.
								ox -= viewX;
								oy -= viewY;
								if (viewX < 0) {
									viewX = GameState.bufferWidth + viewX % GameState.bufferWidth;
								}
								if (viewY < 0) {
									viewY = GameState.bufferHeight + viewY % GameState.bufferHeight;
								}
								int wrapX = viewX % GameState.bufferWidth;
								int wrapY = viewY % GameState.bufferHeight;
								// splitX and splitY are the view-relative distances at which the
								// buffer wraps; parts of the frame beyond them land in the
								// buffer's left or top strips.
								int splitX = GameState.bufferWidth - wrapX;
								int splitY = GameState.bufferHeight - wrapY;
								Graphics graphics = GameState.backBuffer.getGraphics();
								int bufferWidth = GameState.bufferWidth;
								int bufferHeight = GameState.bufferHeight;
								// redraw the frame into every buffer rect it overlaps, in each wrapped quadrant
								for (int rect = GameState.dirtyRectCount; --rect >= 0; ) {
									int rectX = GameState.dirtyRects[rect << 2];
									int rectY = GameState.dirtyRects[(rect << 2) + 1];
									int rectWidth = GameState.dirtyRects[(rect << 2) + 2];
									int rectHeight = GameState.dirtyRects[(rect << 2) + 3];
									int shiftedX = rectX - wrapX;
									if (rectX < wrapX) {
										shiftedX += GameState.bufferWidth;
									}
									if (ox + boundsX >= shiftedX + rectWidth || ox + boundsX + boundsWidth < shiftedX) {
										continue;
									}
									int shiftedY = rectY - wrapY;
									if (rectY < wrapY) {
										shiftedY += GameState.bufferHeight;
									}
									if (oy + boundsY >= shiftedY + rectHeight || oy + boundsY + boundsHeight < shiftedY) {
										continue;
									}
									if (ox + boundsX < splitX) {
										if (oy + boundsY < splitY) {
											GameState.setClip(graphics, 0, 0, bufferWidth, bufferHeight, true, GameState.clipOffset);
											GameState.clipRect(graphics, wrapX, wrapY, splitX, splitY, false, GameState.clipOffset);
											GameState.clipRect(graphics, rectX, rectY, rectWidth, rectHeight, false, GameState.clipOffset);
											// Drawing is skipped when the combined clip is empty,
											// which happens when the rectangle lies in another
											// quadrant.
											if (graphics.getClipWidth() > 0 && graphics.getClipHeight() > 0) {
												imageSet.drawFrame(graphics, frame, wrapX + ox, wrapY + oy, 0, 0, 0);
											}
										}
										if (oy + boundsY + boundsHeight >= splitY && wrapY != 0) {
											GameState.setClip(graphics, 0, 0, bufferWidth, bufferHeight, true, GameState.clipOffset);
											GameState.clipRect(graphics, wrapX, 0, splitX, wrapY, false, GameState.clipOffset);
											GameState.clipRect(graphics, rectX, rectY, rectWidth, rectHeight, false, GameState.clipOffset);
											if (graphics.getClipWidth() > 0 && graphics.getClipHeight() > 0) {
												imageSet.drawFrame(graphics, frame, wrapX + ox, oy - splitY, 0, 0, 0);
											}
										}
									}
									// The right-hand quadrants exist only when the buffer actually
									// wraps horizontally (wrapX non-zero) and the frame reaches
									// past splitX.
									if (ox + boundsX + boundsWidth < splitX || wrapX == 0) {
										continue;
									}
									if (oy + boundsY < splitY) {
										GameState.setClip(graphics, 0, 0, bufferWidth, bufferHeight, true, GameState.clipOffset);
										GameState.clipRect(graphics, 0, wrapY, wrapX, splitY, false, GameState.clipOffset);
										GameState.clipRect(graphics, rectX, rectY, rectWidth, rectHeight, false, GameState.clipOffset);
										if (graphics.getClipWidth() > 0 && graphics.getClipHeight() > 0) {
											imageSet.drawFrame(graphics, frame, ox - splitX, wrapY + oy, 0, 0, 0);
										}
									}
									if (oy + boundsY + boundsHeight < splitY || wrapY == 0) {
										continue;
									}
									GameState.setClip(graphics, 0, 0, bufferWidth, bufferHeight, true, GameState.clipOffset);
									GameState.clipRect(graphics, 0, 0, wrapX, wrapY, false, GameState.clipOffset);
									GameState.clipRect(graphics, rectX, rectY, rectWidth, rectHeight, false, GameState.clipOffset);
									if (graphics.getClipWidth() > 0 && graphics.getClipHeight() > 0) {
										imageSet.drawFrame(graphics, frame, ox - splitX, oy - splitY, 0, 0, 0);
									}
								}

								// Resets the clip to the whole buffer so later drawing into
								// backBuffer is not limited to the last rectangle.
								GameState.setClip(graphics, 0, 0, bufferWidth, bufferHeight, true, GameState.clipOffset);
							}
							break;
						case 2:
							if (actor.data[12] == GameState.currentRoom) {
								if (actor.sprite != null && actor.sprite.currentAnimation != -1) {
									// Offsets the sprite by half of data[0] and data[1], which
									// create stored in fixed point, rounded to whole pixels.
									actor.sprite.x = actor.screenX + ((actor.data[0] >> 1) + (GameState.fixedOne >> 1) >> 8);
									actor.sprite.y = actor.screenY + ((actor.data[1] >> 1) + (GameState.fixedOne >> 1) >> 8);
									actor.sprite.draw();
								}
								if (actor == GameState.selectedActor) {
								}
							}
							break;
						case 6:
							// Type 6 is drawn at its interpolated draw position with the
							// interpolated size, unless shapes are hidden globally or flag 1 is
							// set.
							if (!GameState.shapesHidden && (actor.flags & 1) == 0) {
								int drawX = actor.data[2];
								int drawY = actor.data[3];
								GameState.drawShape(actor, drawX, drawY, actor.data[6], actor.data[7]);
							}
							break;
					}
				}
			}
			actor = actor.next;
		}
	}

	/**
	 * Empties every bucket by unlinking its head until the head becomes null; each unlink moves
	 * the head to the following actor.
	 */
	static void removeAll() {
		for (int i = 0; i < buckets.length; i++) {
			int j = i;
			while (buckets[j] != null) {
				buckets[j].unlink();
			}
		}
	}

	/**
	 * Walks the list to the first actor whose freshly computed key is not smaller than the new one
	 * and links in before it, so among equal keys the newest actor comes first.
	 */
	private static void insert(Actor newActor, int bucketId) {
		newActor.bucket = bucketId;
		newActor.sortKey = newActor.computeSortKey();
		Actor node = buckets[bucketId];
		Actor prevNode = null;
		while (node != null && newActor.sortKey > node.computeSortKey()) {
			prevNode = node;
			node = node.next;
		}
		newActor.prev = prevNode;
		newActor.next = node;
		if (prevNode == null) {
			buckets[bucketId] = newActor;
		} else {
			prevNode.next = newActor;
		}
		if (node != null) {
			node.prev = newActor;
		}
	}

	// always re-sorts bucket 1, whatever bucketId is
	static void resort(int bucketId) {
		// Actors whose key changed are unlinked and gathered on a temporary list chained through
		// next; re-inserting only after the walk keeps moved actors from being met again during
		// it. next is saved before unlink because unlink clears it.
		Actor actor = buckets[1];
		Actor dirtyList = null;
		while (actor != null) {
			Actor next = actor.next;
			int newKey = actor.computeSortKey();
			if (newKey != actor.sortKey) {
				actor.sortKey = newKey;
				actor.unlink();
				actor.next = dirtyList;
				dirtyList = actor;
			}
			actor = next;
		}
		while (dirtyList != null) {
			Actor next = dirtyList.next;
			insert(dirtyList, 1);
			dirtyList = next;
		}
	}

	/**
	 * The actor must be linked: with no prev it is taken to be the head of buckets[bucket]. All
	 * three links are reset so the actor can be inserted again.
	 */
	final void unlink() {
		if (prev != null) {
			prev.next = next;
		} else {
			buckets[bucket] = next;
		}
		if (next != null) {
			next.prev = prev;
		}
		bucket = -1;
		next = null;
		prev = null;
	}

	/**
	 * Searches bucket 1 only, returning the first match in sort order or null.
	 */
	static Actor findById(int id) {
		for (Actor actor = buckets[1]; actor != null; actor = actor.next) {
			if (actor.id == id) {
				return actor;
			}
		}
		return null;
	}

	static Actor findByGroup(int group) {
		for (Actor actor = buckets[1]; actor != null; actor = actor.next) {
			// Matches type 1 actors by data[3], the same slot updateEntities compares with
			// currentRoom.
			if (actor.type == 1 && actor.data[3] == group) {
				return actor;
			}
		}
		return null;
	}

	private boolean isInteractive() {
		switch (type) {
			case 1:
			case 2:
				return true;
			default:
				return false;
		}
	}

	final void updateScreenPos() {
		// Converts world to screen in fixed point, then rounds to pixels by adding half of
		// fixedOne and shifting right by 8.
		screenX = (toScreenX(this.worldX) + (GameState.fixedOne >> 1)) >> 8;
		screenY = (toScreenY(this.worldY) + (GameState.fixedOne >> 1)) >> 8;
	}

	static int toScreenY(int i) {
		return i - GameState.cameraY + GameState.screenOffsetY + 7680;
	}

	static int toScreenX(int i) {
		return i - GameState.cameraX + GameState.screenOffsetX;
	}

	/**
	 * Performs the same arithmetic as toScreenY.
	 */
	static int toScreenYAlt(int i) {
		return (i - GameState.cameraY) + GameState.screenOffsetY + 7680;
	}

	private int computeSortKey() {
		// Packs extra, pixel Y and pixel X into one int: extra 1 at pixel (3, 5) gives 1048576 +
		// 5120 + 3. The fields stay apart only while X and Y stay within 0 to 1023.
		return (extra << 20) + (((worldY + (GameState.fixedOne >> 1)) >> 8) << 10) + ((worldX + (GameState.fixedOne >> 1)) >> 8);
	}

	final void setMoveTarget(int limitX, int limitY) {
		this.limitX = limitX;
		this.limitY = limitY;
		flags |= 32;
	}

	final void clearMoveTarget() {
		// The mask clears bit 32 only, leaving every other flag.
		flags &= 0xffffffdf;
	}

	final void setVelocity(int speedX, int speedY) {
		this.speedX = speedX;
		this.speedY = speedY;
	}

	/**
	 * Writes only into type 2 actors and indices 0 to 19, the size of their data array. It returns
	 * true for any type 2 actor even if the index was out of range, and false for null or any
	 * other type.
	 */
	static boolean setDataSlot(Actor actor, int index, int value) {
		if (actor == null) {
			return false;
		}
		switch (actor.type) {
			case 2:
				if (actor.data != null && (index >= 0 && index < 20)) {
					actor.data[index] = value;
				}
				return true;
		}
		return false;
	}

	/**
	 * Needs a sprite. For type 1 actors data[2] holds the animation queued to start once the
	 * current one finishes, so entityId is played next.
	 */
	final void setSpritePos(int spriteId, int frame, int entityId) {
		sprite.setAnimation(spriteId, frame);
		data[2] = entityId;
	}

	final void trigger() {
		// Only the first call starts the RoadRenderer effect; later calls just raise the counter
		// in data[18], which needs a data array of at least 19 slots (types 2 and 6).
		if (data[18] == 0) {
			RoadRenderer.startEffect(0, 50);
		}
		data[18]++;
	}

	/**
	 * values holds the ID, then pixel X and Y, then per-type fields; pixel values are shifted left
	 * by 8 into fixed point. The actor is always inserted into bucket 1 before being returned.
	 */
	public static Actor create(int type, int values[]) {
		Actor actor = new Actor();
		actor.type = type;
		actor.id = values[0];
		actor.worldX = (values[1] << 8);
		actor.worldY = (values[2] << 8);
		actor.tag = -1;
		switch (actor.type) {
			case 0:
				actor.data = new int[3];
				actor.data[0] = (values[3] << 8);
				actor.data[1] = (values[4] << 8);
				actor.data[2] = values[5];
				break;
			case 1:
				actor.tag = values[3];
				actor.extra = values[4];
				// Flag 2 is set when values[8] is 0, so that actor's sprite neither updates
				// through the shared path nor draws.
				actor.flags |= values[8] != 0 ? 0 : 2;
				byte transformFlags = 0;
				// values[9] selects transform bits: 1 gives flag 4, 2 gives flag 8, 3 gives both.
				switch (values[9]) {
					case 1:
						transformFlags = 4;
						break;
					case 2:
						transformFlags = 8;
						break;
					case 3:
						transformFlags = 12;
						break;
				}
				actor.flags |= transformFlags;
				actor.data = new int[7];
				actor.data[0] = values[5];
				actor.data[1] = values[6];
				// No animation is queued at creation; -1 tells updateEntities there is nothing to
				// start.
				actor.data[2] = -1;
				actor.data[3] = values[7];
				actor.data[4] = 0;
				actor.data[5] = 0;
				actor.data[6] = values[10];
				break;
			case 2:
				actor.tag = values[3];
				actor.extra = GameState.layerFor(actor.tag, false);
				actor.data = new int[20];
				actor.data[0] = (values[4] << 8);
				actor.data[1] = (values[5] << 8);
				actor.data[2] = values[6];
				actor.data[3] = values[7];
				actor.data[4] = values[8];
				// data[5] is set to 1 only when data[4] is 1, and updateEntities needs data[5]
				// equal to 1 before the cycle can start.
				if (actor.data[4] == 1) {
					actor.data[5] = 1;
				}
				actor.data[6] = values[9];
				actor.data[7] = values[10];
				actor.data[8] = values[11];
				actor.data[9] = values[12];
				actor.data[10] = values[13];
				actor.data[11] = values[14];
				actor.data[12] = values[15];
				actor.data[13] = values[16];
				actor.data[14] = values[17];
				actor.data[17] = values[18];
				actor.data[19] = values[19];
				actor.data[15] = 0;
				actor.data[18] = 0;
				actor.data[16] = 1;
				break;
			case 3:
				actor.data = new int[2];
				actor.data[0] = (values[3] << 8);
				actor.data[1] = (values[4] << 8);
				break;
			case 4:
				actor.data = new int[2];
				actor.data[0] = (values[3] << 8);
				actor.data[1] = (values[4] << 8);
				break;
			case 5:
				actor.data = new int[2];
				// Sizes below 176 by 141 are raised to that minimum and the position moves back by
				// half the added amount, keeping the same centre: width 100 adds 76, so worldX
				// drops by 38 pixels (9728 in fixed point).
				if (values[3] < 176) {
					int missing = 176 - values[3];
					actor.worldX -= (missing << 8) / 2;
					values[3] = 176;
				}
				if (values[4] < 141) {
					int missing = 141 - values[4];
					actor.worldY -= (missing << 8) / 2;
					values[4] = 141;
				}
				actor.data[0] = (values[3] << 8);
				actor.data[1] = (values[4] << 8);
				break;
			case 6:
				actor.extra = values[5];
				actor.data = new int[23];
				actor.data[0] = (values[3] << 8);
				actor.data[1] = (values[4] << 8);
				actor.data[2] = actor.data[4];
				actor.data[3] = actor.data[5];
				actor.data[4] = actor.worldX;
				actor.data[5] = actor.worldY;
				actor.data[6] = actor.data[0];
				actor.data[7] = actor.data[1];
				actor.data[20] = -1;
				actor.data[21] = 0;
				actor.data[22] = 0;
				// Type 6 starts with flag 1 set, so it is neither updated nor drawn until that
				// flag is cleared; data[20] of -1 means no interpolation target.
				actor.tag = 2;
				actor.flags |= 1;
				break;
			case 7:
				actor.data = new int[6];
				actor.data[0] = (values[3] << 8);
				actor.data[1] = (values[4] << 8);
				actor.data[2] = (values[5] << 8);
				actor.data[3] = (values[6] << 8);
				actor.data[4] = (values[7] << 8);
				actor.data[5] = (values[8] << 8);
				break;
			default:
				// Unknown types become -1, and updateEntities unlinks them on its next run.
				actor.type = -1;
				break;
		}
		insert(actor, 1);
		return actor;
	}

}
