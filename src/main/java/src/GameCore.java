/*
 * Runs a menu screen and a dialogue screen through two static handlers, each taking a phase code:
 * phase 0 sets a screen up, 1 reads input and advances state, 2 paints, 3 tears down or saves, and
 * 4 resets the touch point. Every piece of state lives in static fields shared by the two handlers
 * and by all instances. The update phase sets needsRedraw2 whenever something changes, and the
 * paint phase draws only when needsRedraw2 or forceDraw is set. In the dialogue screen, counterH
 * picks the sub-state, and flagB asks the next update to load the next dialogue step.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {

    private static int cameraX2;
    private static int cameraY2;
    public static MoveQueue renderer;
    private static int bottomLimit;
    private static int bonusCount;
    private static int[][] tileMap;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    static int levelNumber;
    private static int animTick2;
    static int frameCounter;
    static boolean soundEnabled;
    static int[] keyCodes;
    private static boolean needsRedraw3;
    private static boolean paused;
    private static int[] hitPoints;
    private static int[] flagTable;
    private static int[] colorIndices;
    private static int[] cursorHist;
    private static boolean soundOn;
    private static boolean soundOn2;
    private static short[] angleTable;
    private static String pendingText;
    private static boolean busy;
    private static short[] cosTable;
    private static int[] menuEntries;
    private static int[] cursorHistory;
    private static int[] itemFlags;
    private static int menuIndex;
    private static int cursorX2;
    private static int actionCooldown;
    private static Sprite activeItem;
    private static Sprite[] buildings;
    private static Sprite[] enemies;
    private static Sprite[] bullets;
    private static int bonusTimer;
    static Sprite selectedSprite;
    private static Animator activeWidget;
    private static boolean hasFocus;
    private static boolean needsRedraw;
    public static int musicIndex;
    private static Dialogue currentDialogue;
    private static Layer currentNpc;
    private static int lastLevelId;
    /**
     * Dialogue sub-state read by both phases: 0 reads text, 1 picks an option, 2 applies the pick,
     * 3 closes, 4 shows a full-screen picture until it is confirmed.
     */
    private static int counterH;
    private static boolean finishedLevel;
    /**
     * When set, the next update advances currentDialogue and reloads everything before handling
     * input; each sub-state sets it to move on.
     */
    private static boolean flagB;
    private static boolean flagC;
    /**
     * Set when the dialogue is reattached in sub-state 3, so that the next load starts in
     * sub-state 1 instead of 0.
     */
    private static boolean flagD;
    static boolean flagE;
    static boolean flagF;
    static boolean flagG;
    static boolean flagH;
    static boolean booleanA;
    static boolean flagJ;
    static int activeColors;
    private static boolean exitRequested2;
    private static int[] routeData;
    private static int cameraY4;
    /**
     * Cleared to -1 before every dialogue advance; a value above -1 at findSlot(cameraY4) is
     * played as a widget animation.
     */
    static int[] cellStates;
    private static int cameraX6;
    private static int highlight;
    private static int itemCount2;
    private static int lastKeyArg;
    private static int[] optionsList;
    static int difficulty6;
    static int chapterIndex;
    static int bossSpriteIndex;
    static int bossAnimFrame;
    static int[] musicTracks;
    static boolean[] activeSlots;
    private static Animator bonusSprite;
    private static Animator dialogB;
    private static Animator animRef;
    private static boolean flagK;
    private static int[] tempBuffer;
    /**
     * Counts down by frameDelta and wraps back to 300 once it reaches -300; for example, with
     * frameDelta 50 it goes from 300 to -300 in 12 frames.
     */
    private static int shakeOffset;
    private static int introTimer;
    private static int activeCell;
    private static Animator cameraBounds;
    private static int savedPage;
    private static int savedItem;
    private static int defaultDifficulty;
    public static Renderer[] sprites;
    public static boolean needsRedraw2;
    public static Graphics graphics = null;
    static boolean forceDraw;
    /**
     * Paint code centres text on the literal x 320, which is half of this default width.
     */
    static int screenWidth = 640;
    static int screenHeight = 360;
    static int frameDelta;
    private static String statusText;

	/**
	 * Menu screen handler: phase 0 builds the entry list, 1 acts on keys, 2 paints, 3 remembers
	 * the cursor in cursorHistory[3], 4 resets the touch point.
	 */
	private static void handleCommand(int phase) {
		if(phase == 0) {
			setPageList(3, menuEntries, 4);
			cursorX2 = 1;
			actionCooldown = 0;
			defaultDifficulty = 1;
			needsRedraw2 = true;
		}

		if (phase == 3) {
			cursorHistory[3] = menuIndex;
		}

		if (phase == 1) {
			moveSelectionCycle(true);
			int key;
			// Key slots 5 and 11, the confirm keys also used by updateGame, and slot 18 run the
			// entry under menuIndex; slot 19 only plays a sound and resets the view.
			if((key = findNegativeKeySlot()) != 18 && key != 5 && key != 11) {
				if(key == 19) {
					playMusic(15);
					resetView();
					needsRedraw2 = true;
				}
			} else {
				playMusic(15);
				// the low 28 bits hold the command id of the entry
				int command = itemFlags[menuIndex] &
						268435455;
				// Saves animTick2 and frameCounter before they are reset, so command 2 can put
				// them back; with 5 and 3 saved, command 2 restores exactly 5 and 3 after the
				// reset to 0 and defaultDifficulty.
				savedItem = animTick2;
				savedPage = frameCounter;
				animTick2 = 0;
				frameCounter = defaultDifficulty;
				needsRedraw = true;
				activeCell = -1;
				// Commands 114 to 121 each start a different runPhase number; any other id keeps
				// the reset values and only requests a redraw.
				switch(command) {
				case 2: {
					animTick2 = savedItem;
					frameCounter = savedPage;
					resetView();
					break;
				}

				case 117: {
					runPhase(0, true);
					break;
				}

				case 116: {
					animTick2 = 0;
					frameCounter = defaultDifficulty;
					runPhase(3, true);
					break;
				}
				case 114: {
					runPhase(2, true);
					break;
				}
				case 115: {
					runPhase(1, true);
					break;
				}

				case 118: {
					runPhase(6, true);
					break;
				}

				case 119: {
					runPhase(7, true);
					break;
				}

				case 120: {
					runPhase(4, true);
					break;
				}

				case 121: {
					runPhase(5, true);
					break;
				}
				}

				needsRedraw2 = true;
			}
			updateAction(true);
		}

		// Draws nothing while getCurrentState() is 6, even when a redraw is pending.
		if(phase == 2 && (needsRedraw2||forceDraw) && getCurrentState() != 6) {
			drawBackdrops();
			// The panel and the entry list are both anchored at half the screen height, which is
			// 180 at the default 360.
			drawPanel(screenHeight >> 1, -1341058799, true);
			drawEntryList(113,
					screenHeight >> 1);
			sprites[84].setAlignment(3);
			sprites[84].drawString(graphics, "-Press 1-3-7-9 to change-",
					320, 250, 3);
			sprites[84].drawString(graphics,
					new StringBuffer().append("Difficulty : ")
							.append(defaultDifficulty).toString(),
							320, 270, 3);
			sprites[84].drawString(graphics,
					new StringBuffer().append("Chapter : ").append(1)
							.toString(), 320, 290, 3);
			// Resets the clip to the whole screen after the panel and text are drawn.
			setClipRegion(graphics, 0, 0, screenWidth,
					screenHeight, true, screenHeight);
		}

		if(phase == 4) {
			setTouchPoint(0, 2, true);
			needsRedraw2 = true;
		}
	}

	private static void resetView() {
		setTargetImmediate(7, false);
	}

	/**
	 * Dialogue screen handler. Phase 1 loads steps and handles input per sub-state, 2 paints the
	 * dialogue and the sub-state extras, 3 frees the animators, 4 resets the touch point.
	 */
	private static void updateGame(int phase) {
	   if(phase == 1) {
	      setTouchPoint(8, -1, false);
	      // A break out of this block skips input and music handling, but finishedLevel is still
	      // checked after it.
	      update: {
	         // While isSoundBusy() holds, only sound and sprites are updated; dialogue state is
	         // left unchanged for the frame.
	         if(!isSoundBusy()) {
	            if(flagB) {
	               if(flagD) {
	                  flagD = false;
	                  counterH = 1;
	               } else {
	                  counterH = 0;
	               }

	               boolean advanced;
	               // Each advance starts from cleared per-step flags, so values set by one step
	               // never leak into the next; the loop repeats while flagH is still set after
	               // advance().
	               do {
	                  renderer.clearEntries();

	                  for(int i = 0; i < cellStates.length; ++i) {
	                     cellStates[i] = -1;
	                  }

	                  booleanA = false;
	                  flagJ = false;
	                  exitRequested2 = false;
	                  flagE = false;
	                  flagF = false;
	                  flagG = false;
	                  flagH = false;
	                  difficulty6 = 1;
	                  bossSpriteIndex = -1;
	                  bossAnimFrame = -1;
	                  advanced = currentDialogue.advance();
	               } while(flagH);

	               boolean loaded;
	               // The level counts as finished when a bound NPC's index differs from the
	               // dialogue id and either the advance failed, the id equals the last loaded one,
	               // or nothing was loaded yet.
	               if(currentNpc != null && currentNpc.currentIndex != currentDialogue.getId() && (!advanced || lastLevelId == currentDialogue.getId() || lastLevelId == -1)) {
	                  finishedLevel = true;
	                  loaded = false;
	               } else {
	                  lastLevelId = currentDialogue.getId();
	                  loadProfile(currentDialogue);
	                  if(flagF) {
	                     setPanelRects(routeData[0], routeData[1], routeData[2], routeData[3], flagC, false);
	                  }

	                  if(flagE) {
	                     // highlight caches the last cameraX6 passed to loadDialog, so the dialog
	                     // is reloaded only when that value changes.
	                     if(highlight != cameraX6) {
	                        loadDialog(cameraX6, cameraY4, -1);
	                        highlight = cameraX6;
	                     }
	                  } else {
	                     loadDialog(-1, cameraY4, -1);
	                     highlight = -1;
	                  }

	                  if(flagG) {
	                     int slot = findSlot(cameraY4);
	                     if(cellStates[slot] > -1) {
	                        playWidgetAnim(cameraY4, cellStates[slot], 1, true, -1);
	                     }
	                  }

	                  // A boss sprite index switches to the picture sub-state, with a 300-unit
	                  // countdown and an animator centred on screen.
	                  if(bossSpriteIndex != -1) {
	                     counterH = 4;
	                     introTimer = 300;
	                     bonusSprite = new Animator(sprites[bossSpriteIndex], screenWidth >> 1, screenHeight >> 1);
	                     bonusSprite.setAnimation(bossAnimFrame, -1);
	                  }

	                  if(flagC) {
	                     flagC = false;
	                  }

	                  playMenuSound(chapterIndex);
	                  loaded = true;
	               }

	               // the level has ended: skip the rest of this frame's update
	               if(!loaded) {
	                  break update;
	               }
	               flagB = false;
	            }

	            // The key is read once per frame and shared by every sub-state below.
	            int key = findNegativeKeySlot();
	            switch(counterH) {
	            case 0:
	               updateDialog(false, false);
	               if(hasFocus) {
	                  boolean confirm = key == 5 || key == 11;
	                  boolean next = key == 4 || key == 12;
	                  boolean previous = key == 3 || key == 10;
	                  // Choices are offered only when the step has choices, difficulty6 was left
	                  // at 0, and flagE is not set.
	                  boolean hasChoices = currentDialogue.getChoiceCount() > 0 && difficulty6 == 0 && !flagE;
	                  if(isDialogOpen()) {
	                     if(isDialogOpen() && hasChoices) {
	                        counterH = 1;
	                     } else if(confirm) {
	                        // Confirm at the end of the text finishes the step: with options it
	                        // goes to sub-state 1, otherwise straight to the next step. An
	                        // unsynced selection is synced first and needs a second press.
	                        if(isNearEnd()) {
	                           if(isSelectionSynced()) {
	                              playMusic(4);
	                              if(itemCount2 > 0) {
	                                 counterH = 1;
	                              } else {
	                                 flagB = true;
	                              }
	                           } else {
	                              syncSelection();
	                           }
	                        } else if(isSelectionSynced()) {
	                           playMusic(4);
	                           nextPage();
	                        } else {
	                           syncSelection();
	                        }
	                     } else if(next) {
	                        if(!isNearEnd()) {
	                           if(isSelectionSynced()) {
	                              playMusic(4);
	                              nextPage();
	                           } else {
	                              syncSelection();
	                           }
	                        }
	                     } else if(previous && !isAtStart()) {
	                        playMusic(4);
	                        previousPage();
	                     }

	                     // After the last page, booleanA or flagJ closes the dialogue; flagJ
	                     // passes activeColors as the colour, the other path passes activeSlots.
	                     if(isNearEnd() && isSelectionSynced() && (booleanA || flagJ)) {
	                        counterH = 3;
	                        if(flagJ) {
	                           setModeFlags(2, 128, 128, activeColors, (boolean[])null);
	                        } else {
	                           setModeFlags(2, 128, 128, 128, activeSlots);
	                        }

	                        playEffect(26);
	                        scrollCamera(2048);
	                        setTouchPoint(0, 2, false);
	                     }
	                  }
	               }
	               break;
	            case 1:
	               if(isNearEnd() && isSelectionSynced()) {
	                  if(shakeOffset > -300 && (shakeOffset -= frameDelta) <= -300) {
	                     shakeOffset = 300;
	                  }

	                  boolean changed = false;
	                  // Slots 8 and 1 step the option with nextUnlockIndex(false), slots 14 and 2
	                  // with nextUnlockIndex(true); a sound plays only when the index really
	                  // changed.
	                  if(key != 8 && key != 1) {
	                     if(key != 14 && key != 2) {
	                        if(key == 5 || key == 11) {
	                           playMusic(23);
	                           if(itemCount2 > 0) {
	                              int selected = lastKeyArg;
	                              int image;
	                              if(optionsList != null) {
	                                 image = resolveImage(optionsList[selected], 1);
	                              } else {
	                                 image = resolveImage(0, 1);
	                              }
	                              // The buffer is 70 wide and 44 or 37 rows high, so it holds 3080
	                              // or 2590 ints.
	                              int rows = difficulty6 == 0 ? 44 : 37;
	                              fillBuffer(tempBuffer = new int[rows * 70], image, 70, rows, 8);
	                              shakeOffset = 300;
	                           }

	                           // Confirm always moves on to sub-state 2, even when there are no
	                           // options and lastKeyArg is unchanged.
	                           counterH = 2;
	                        }
	                     } else {
	                        int previousIndex = lastKeyArg;
	                        if((lastKeyArg = nextUnlockIndex(true)) != previousIndex) {
	                           changed = true;
	                        }
	                     }
	                  } else {
	                     int previousIndex = lastKeyArg;
	                     if((lastKeyArg = nextUnlockIndex(false)) != previousIndex) {
	                        changed = true;
	                     }
	                  }

	                  if(changed) {
	                     playMusic(14);
	                  }
	               }
	               break;
	            case 2:
	               // Applies the chosen option; flagB makes the next frame load the resulting
	               // step.
	               currentDialogue.choose(lastKeyArg);
	               flagB = true;
	               break;
	            case 3:
	               // Without an exit request, a bound NPC restarts its script and reloads in
	               // choice mode. With a request, the step reloads only once testFlag(2048) is
	               // false.
	               if(!exitRequested2) {
	                  if(currentNpc != null) {
	                     currentDialogue.attach(currentNpc);
	                     currentDialogue.getScript().restart();
	                     flagD = true;
	                     flagB = true;
	                  } else {
	                     activeColors = -1;
	                  }
	               } else if(!testFlag(2048)) {
	                  flagB = true;
	               }

	               setTouchPoint(-1, 2, false);
	               break;
	            case 4:
	               bonusSprite.update(frameDelta);
	               // With frameDelta 50, the 300 countdown runs out after 6 frames. From then on
	               // the overlay entry is added every frame, and only confirm slot 5 or 11 moves
	               // on.
	               if((introTimer -= frameDelta) <= 0) {
	                  renderer.addEntry(0, 0, 640, 360, 0, 53, 0);
	                  int confirmKey;
	                  if((confirmKey = findNegativeKeySlot()) != 5 && confirmKey != 11) {
	                     break;
	                  }
	                  playMusic(15);
	                  flagB = true;
	               }
	               break;
	            default:
	               break;
	            }

	            // While dialogB is in state 8 or 10, music changes wait until its animation
	            // finishes; finishing state 10 also clears flagK, which hides the overlay drawn
	            // below.
	            int track = musicTracks[musicIndex];
	            if(dialogB.state == 8) {
	               if(dialogB.isFinished()) {
	                  updateMusic(track);
	               }
	            } else if(dialogB.state == 10) {
	               if(dialogB.isFinished()) {
	                  updateMusic(track);
	                  flagK = false;
	               }
	            } else {
	               updateMusic(track);
	            }
	         }

	         updateSound(frameDelta);
	         Sprite.updateSprites();
	         needsRedraw2 = true;
	      }

	      // Ending the level skips the redraw request and hands control to resetTarget().
	      if(finishedLevel) {
	         resetTarget();
	         return;
	      }

	      needsRedraw2 = true;
	   }

	   if(phase == 2 && (needsRedraw2||forceDraw)) {
	      if(!isSoundBusy()) {
	         // The dialogue box is painted in every sub-state except 4, where the picture takes
	         // the screen; with flagE its two arguments depend on the sub-state.
	         if(counterH == 1 && difficulty6 == 0) {
	            paintDialog(false, true);
	         } else if(flagE) {
	            paintDialog(counterH != 2, counterH == 0);
	         } else if(counterH != 4) {
	            paintDialog(false, true);
	         }

	         switch(counterH) {
	         case 1:
	            drawUnlockList(false);
	            break;
	         case 2:
	            drawUnlockList(true);
	            break;
	         case 4:
	            int frame = bonusSprite.currentFrame();
	            int frameWidth = bonusSprite.sheet.frameWidth(frame);
	            int frameHeight = bonusSprite.sheet.frameHeight(frame);
	            // Centres the picture and lifts it 20 pixels; a 200x100 frame gets left 220 and
	            // top 110 on a 640x360 screen.
	            int left = (screenWidth - frameWidth) / 2;
	            int top = (360 - frameHeight) / 2 - 20;
	            graphics.setColor(16777215);

	            // three-pixel white frame around the picture
	            for(int i = 0; i < 3; ++i) {
	               drawRect(graphics, left - i, top - i, frameWidth + i * 2, frameHeight + i * 2);
	            }

	            // A black outline sits just outside the three white pixels.
	            graphics.setColor(0);
	            drawRect(graphics, left - 3, top - 3, frameWidth + 6, frameHeight + 6);
	            bonusSprite.x = screenWidth >> 1;
	            bonusSprite.y = (screenHeight >> 1) - 20;
	            bonusSprite.draw();
	            // blinking prompt once the intro time has run out
	            if(getCurrentState() == 24 && introTimer <= 0 && (System.currentTimeMillis() & 512L) != 0L) {
	               // Bit 512 of the clock flips every 512 ms, so the prompt shows and hides in
	               // equal halves.
	               sprites[84].setAlignment(3);
	               sprites[84].drawString(graphics, getString(40), 320, 248, 3);
	            }
	            break;
	         default:
	            break;
	         }
	      } else {
	         // While sound is busy, only the dialogue box is painted and sub-state extras are
	         // skipped.
	         paintDialog(false, true);
	      }

	      if(flagK) {
	         // Frames 48 and 49 are drawn behind the overlay only when dialogBs state is not 8 or
	         // 10.
	         if(dialogB.state != 8 && dialogB.state != 10) {
	            sprites[9].drawFrame(graphics, 48, screenWidth >> 1, screenHeight, 0, 0, 0);
	            sprites[9].drawFrame(graphics, 49, screenWidth >> 1, screenHeight, 0, 0, 0);
	         }

	         dialogB.x = screenWidth >> 1;
	         dialogB.y = screenHeight;
	         dialogB.draw();
	         animRef.x = screenWidth >> 1;
	         animRef.y = screenHeight;
	         animRef.draw();
	      }

	      // Marked for the next draw pass; needsRedraw2 itself is left as it is.
	      needsRedraw3 = true;
	   }

	   // Teardown drops the three animators so that the next setup creates fresh ones.
	   if(phase == 3) {
	      resetState2();
	      setFadeLevel(512);
	      bonusSprite = null;
	      dialogB = null;
	      animRef = null;
	   }

	   if(phase == 4) {
	      setTouchPoint(8, -1, false);
	      needsRedraw2 = true;
	   }
	}
}
