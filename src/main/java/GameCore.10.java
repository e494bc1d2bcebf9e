/*
 * Runs one frame of a touch-driven game canvas, with all state held in static fields that every
 * method of the class reads and writes. updateFrame first turns released, dragged or pending input
 * into slot actions, then steps the script, looping while it repeats and starting a screen fill
 * that pauses the rest of the frame. It then updates the scene, an enemy progress timer, the
 * player's turning and its stepwise walk along a path to a home point, the camera, sprites, timers
 * and a wait delay. updateGame(false) runs before movement and updateGame(true) after the sprites,
 * and the frame ends by choosing the touch point hint.
 */
import javax.microedition.lcdui.Canvas;

/**
 * All fields are static, so every method and any instance share the same game state.
 */
public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable {
  private static int hostage;
  private static int surrenderFlag;
  private static int maxAmmo;
  private static int ammoCount;
  private static int jerryCanFlag;
  private static int specialCount;
  private static int lastKey;
  private static int lastDirection;
  private static int[][] slotTable;
  private static int currentScreen2;
  private static int currentState;
  private static boolean autoAdvance;
  private static int[] scriptRegs;
  private static int actorCount;
  private static boolean autoRoute;
  private static int enterTimer;
  private static short[] hintGlyphs;
  private static boolean transitionActive;
  /**
   * Counts up to 1 at the end of each frame; while below 1, transitionActive is set again, and
   * once it reaches 1 the pressed-slot state is cleared.
   */
  private static int transitionFrameIndex;
  private static boolean dragging;
  private static int minimapTimer;
  private static int dragDeltaX;
  private static int pressedSlot;
  private static int pressedX;
  private static int transitionType;
  private static int[] effectTimers;
  private static int[] cellFlags;
  private static int[] hitFlags;
  private static int[] cursorY;
  private static int[] markerIds;
  private static int cursorY2;
  private static int dragDeltaY;
  private static int moveDeltaX;
  private static short bannerId;
  private static int moveDeltaY;
  private static boolean[] slotVisible;
  /**
   * Row per screen, indexed by currentScreen2; columns 0 and 1 hold slot ids that updateFrame
   * opens or queues, with -1 meaning none.
   */
  private static short[][] screenSlots;
  private static Actor[] enemies;
  private static Actor[] buildings;
  private static int cursorIndex;
  private static Actor[] bullets;
  private static Actor[] itemSprites;
  static int cameraX5;
  static int scrollY;
  private static int screenWidth;
  private static int branchFlag;
  private static int controlMode;
  private static int actionState;
  private static boolean active;
  private static int queuedSlot;
  private static int[] hudPosition;
  private static short[] footerGlyphs;
  private static int[] enemyCount;
  private static int[] slotStates;
  private static Actor player;
  private static int playerState;
  private static int cellX;
  private static int cellY;
  /**
   * Next waypoint in fixed point with 8 fractional bits; the player walks toward it each frame
   * until it equals homeX/homeY.
   */
  private static int anchorX;
  private static int anchorY;
  private static int homeX;
  private static int homeY;
  /**
   * Index of the next path node, counted down to 0; -1 means no path is being followed.
   */
  private static int pathStep;
  private static int offsetCellX;
  private static int offsetCellY;
  private static PathFinder pathFinder;
  private static boolean cameraLock;
  private static boolean autoPlayMoveMode;
  private static boolean invincible;
  /**
   * Per-enemy state: -1 idle, 0 makes enemyProgress rise toward 100, 1 makes it fall toward 0,
   * while enemyTimer counts down from enemyDuration.
   */
  private static int[] enemyState;
  private static int[] enemyTimer;
  private static int[] enemyDuration;
  private static int[] enemyProgress;
  static int bossAnimFrame;
  private static Animation cursorSprite;
  private static Animation bannerSprite;
  private static short[] menuAnimX;
  private static short[] menuAnimY;
  private static short[] menuAnimZ;
  private static short[] angleTable;
  private static Animation buttonSprite;
  private static short[] hitDistances;
  private static short[][] cellTypes;
  private static int[] cursorX5;
  private static int[] cursorY4;
  private static int activeCell;
  private static int pendingSlot;
  private static boolean comboActive;
  private static boolean inputLatched;
  private static boolean pendingInput;
  private static boolean buttonHeld;
  private static int dialogChoice;
  private static Animation bonusSprite;
  private static int cameraTargetX;
  private static int cameraTargetY;
  private static int textStartX;
  private static int textStartY;
  private static int textEndX;
  private static int textEndY;
  private static int fadeTarget;
  private static int fadeStep;
  private static int fadeId;
  private static boolean cutsceneActive;
  private static Animation animRef;
  private static int waitMode;
  private static int delay;
  private static Animation menuBox;
  /**
   * Script stepping phase used by updateFrame: -1 idle, 0 run the script, 1 wait for the screen
   * fill, 2 wait for the script and banner to finish.
   */
  private static int hitCount2;
  /**
   * Time elapsed this frame; subtracted from every countdown and scaled into the movement budget.
   */
  static int frameDelta;
  static final int tileSize;
  private static String pendingText;

  /**
   * Runs once per frame and returns early, skipping all later steps, while the screen fill started
   * by a repeating script is still running.
   */
  private static void updateFrame() {
    if (!transitionActive) {
      // Outside a transition, with no latched or dragged input, only a pending input flag can
      // flush the pending slot, and only when no combo is active.
      if (!inputLatched && !dragging) {
        if (pendingInput) {
          pendingInput = false;

          if (pendingSlot > -1 && !comboActive) {
            if (cursorY2 > -1) {
              playCue(cursorY2, false);
            }

            flushPendingSlot();
          }
        }
      } else {
        if (cursorY2 > -1) {
          playCue(cursorY2, false);
        }

        // A latched or dragged input is consumed here, so it acts only once; with no pending slot,
        // column 1 of the current screen's row is opened instead.
        inputLatched = false;
        dragging = false;

        if (pendingSlot > -1 && !comboActive) {
          flushPendingSlot();
        } else if (pendingSlot == -1 && screenSlots[currentScreen2][1] > -1) {
          openSlot(screenSlots[currentScreen2][1]);
        }
      }
    } else if (transitionFrameIndex == 0) {
      // On the first transition frame, a pending slot is flushed only during a combo; otherwise
      // column 0 of the screen row is opened, or else column 1 is queued.
      if (!inputLatched && !dragging) {
        if (pendingSlot > -1 && comboActive) {
          if (cursorY2 > -1) {
            playCue(cursorY2, false);
          }

          flushPendingSlot();
        } else if (pendingSlot <= -1 || comboActive) {
          if (screenSlots[currentScreen2][0] > -1) {
            openSlot(screenSlots[currentScreen2][0]);
          } else if (screenSlots[currentScreen2][1] > -1) {
            queueSlot(screenSlots[currentScreen2][1]);
          }
        }
      } else if (pendingSlot > -1 && comboActive) {
        flushPendingSlot();
      } else if (cursorY2 > -1) {
        playCue(cursorY2, false);
      }
    }

    // The state that counts as the auto-advance prompt is 9, or 8 when notDebug is set.
    int promptState = 9;
    if (BuildFlags.notDebug) {
      promptState = 8;
    }

    // Auto-advance jumps to target 29 only when no script runs; otherwise the same 19 result just
    // arms phase 0 while the phase is idle.
    if (autoAdvance && currentState == promptState && findNegativeKeySlot() == 19 && !isScriptRunning()) {
      if (isFree(currentScreen2)) {
        resetMove();
      }
      setTargetImmediate(29);
    } else if (hitCount2 == -1 && findNegativeKeySlot() == 19) {
      hitCount2 = 0;
    }

    // set while the screen fill is still running; the rest of the frame is skipped then
    boolean waiting = false;

    switch (hitCount2) {
      case 0: {
        int repeatCount = 0;
        boolean again;

        // keep stepping the script while it repeats on a cell of type 6
        do {
          runScript();
          boolean repeating = isScriptRepeating();

          if (repeating) {
            repeatCount++;
          }

          // Loops again only when the script repeated and the active cell's type is 6; any -1
          // index or a null cellTypes yields -1 and ends the loop.
          again = repeating && (activeCell != -1 && cursorY4[activeCell] != -1 && cursorX5[activeCell] != -1
              ? (cellTypes == null ? -1 : cellTypes[cursorX5[activeCell]][cursorY4[activeCell]]) : -1) == 6;
          advanceScript(repeating);
        } while (again);

        // A repeat starts music 15 and a fill that is set to 0 at once, then fades to 16777215
        // with 750 as its duration, holding the frame in phase 1.
        if (repeatCount > 0) {
          playMusic(15);
          prepareScene();
          startFill(0, -1, 0);
          updateFill();
          startFill(0, 16777215, 750);
          hitCount2 = 1;
          break;
        }

        hitCount2 = -1;
        break;
      }
      case 1:
        // Sprites keep animating during the fill; while updateFill returns false the rest of the
        // frame is skipped.
        Actor.updateSprites();
        Actor.resort(1);

        if (!updateFill()) {
          waiting = true;
          break;
        }

        hitCount2 = -1;
        break;
      default:
        runScript();
        advanceScript(false);

        // Phase 2 stays until the script stops and the banner is done; every other phase returns
        // to -1 after one step.
        if (hitCount2 == 2 && (isScriptRunning() || !isBannerDone())) {
          break;
        }

        hitCount2 = -1;
        break;
    }

    if (waiting) {
      return;
    }

    updateScene();

    for (int i = 0; i < 1; ++i) {
      if (enemyState[i] == -1) {
        continue;
      }

      enemyTimer[i] -= frameDelta;

      if (enemyTimer[i] <= 0) {
        enemyTimer[i] = 0;
        enemyDuration[i] = 0;

        // On expiry, progress snaps to its end value, 100 or 0, and the enemy goes idle.
        if (enemyState[i] == 0) {
          enemyProgress[i] = 100;
        } else if (enemyState[i] == 1) {
          enemyProgress[i] = 0;
        }

        enemyState[i] = -1;
      } else if (enemyState[i] == 0) {
        // Rising progress example: duration 500 and timer 200 give 100*300/500 = 60; the falling
        // case at 266 gives 100*200/500 = 40.
        enemyProgress[i] = 100 * (enemyDuration[i] - enemyTimer[i]) / enemyDuration[i];
      } else if (enemyState[i] == 1) {
        enemyProgress[i] = 100 * enemyTimer[i] / enemyDuration[i];
      }
    }

    if (!buttonHeld) updateGame(false);

    if (isFree(currentScreen2)) {
      boolean canMove = true;

      // While flag 0x100000 is set and 1<<12 is clear, the player turns to face the HUD focus and
      // does not walk; the flag is cleared once facing is settled.
      if (testFlag(0x100000) && !testFlag(1 << 12)) {
        if (player != null) {
          if (hudPosition[0] == -1 || hudPosition[1] == -1) {
            applyFlag(0x100000);
          } else {
            int nextSequence = -1;
            int nextState = 0;
            int currentSequence = player.anim.sequence;
            int frame = player.anim.frame;
            // Focus is the HUD left edge relative to the camera plus half its width, e.g. 1000 -
            // 200 + 100/2 = 850, compared with offsetFromTarget to choose a side.
            int focusX = hudPosition[0] - cameraX5 + (hudPosition[1] / 2);

            if (focusX <= offsetFromTarget() && playerState != 4) {
              if (isTransition(playerState, 4)) {
                nextSequence = 6;
                nextState = 4;
              } else {
                nextSequence = 0;
                nextState = 0;
              }
            } else if (focusX > offsetFromTarget() && playerState != 5) {
              if (isTransition(playerState, 5)) {
                nextSequence = 7;
                nextState = 5;
              } else {
                nextSequence = 1;
                nextState = 1;
              }
            }

            if (nextSequence == currentSequence) {
              applyFlag(0x100000);
            } else {
              if (nextSequence != -1) {
                if (currentSequence == 6 || currentSequence == 7) {
                  // reverse the turn animation that is already playing
                  int frameOffset = 4 - (frame * 2);

                  if (currentSequence == 6) {
                    playerState = 5;
                    player.anim.setParam(Animation.defaultParam, 1);
                    player.anim.setParam(7, 1);
                    player.anim.setFrame(frame + frameOffset);
                  } else if (currentSequence == 7) {
                    playerState = 4;
                    player.anim.setParam(Animation.defaultParam, 1);
                    player.anim.setParam(6, 1);
                    player.anim.setFrame(frame + frameOffset);
                  }
                } else {
                  setPlayerState(nextState);
                }
              }

              // A finished turn sequence settles the player into standing state 0 or 1, which ends
              // the facing step.
              if (playerState == 4 && player.anim.sequence == 6 && player.anim.isFinished()) {
                playerState = 0;
              }

              if (playerState == 5 && player.anim.sequence == 7 && player.anim.isFinished()) {
                playerState = 1;
              }

              if (playerState == 0 || playerState == 1) {
                applyFlag(0x100000);
              }
            }
          }
        } else applyFlag(0x100000);

        canMove = false;
      }

      // Without cameraLock no walking happens; the animation state is updated only when no path,
      // script, screen block or held button is pending.
      if (!cameraLock) {
        if (!hasPendingPath() && !isScriptRunning() && isFree(currentScreen2) && !buttonHeld) {
          updateAnimationState();
        }

        canMove = false;
      }

      // Turning states 5 and 4 switch to walking states 3 and 2 once the turn ends, or at once
      // when invincible, unless the player is already home.
      if (playerState == 5) {
        if ((player.anim.isFinished() || invincible) && (player.x != homeX || player.y != homeY)) {
          setPlayerState(3);
        }

        canMove = false;
      } else if (playerState == 4) {
        if ((player.anim.isFinished() || invincible) && (player.x != homeX || player.y != homeY)) {
          setPlayerState(2);
        }

        canMove = false;
      }

      if (canMove && cameraLock) {
        autoPlayMoveMode = false;
        int step;

        // When invincible, the huge budget lets the loop cover the whole way in one frame;
        // otherwise the budget comes from fixedScale(30720, frameDelta).
        if (invincible) {
          step = 1000000;
        } else {
          step = fixedScale(30720, frameDelta);
        }

        // Spends the step budget on x, then y, then the next waypoint; each axis subtracts its
        // full distance, so only the leftover moves on.
        while (step > 0 || invincible) {
          if (player.x < anchorX) {
            // If setPlayerState returns true the loop stops before moving, so the move resumes on
            // a later frame.
            if (setPlayerState(3)) break;
            int distance = anchorX - player.x;
            player.x += step < distance ? step : distance;
            step -= distance;

            if (player.x > anchorX) {
              player.x = anchorX;
            }

            // Adds half a tile to offsetFromTarget and drops the 8 fractional bits before
            // comparing with 320.
            if (offsetFromTarget() + (tileSize >> 1) >> 8 > 320) {
              autoPlayMoveMode = true;
            }
          } else if (player.x > anchorX) {
            if (setPlayerState(2)) break;
            int distance = player.x - anchorX;
            player.x -= step < distance ? step : distance;
            step -= distance;

            if (player.x < anchorX) {
              player.x = anchorX;
            }

            if (offsetFromTarget() + (tileSize >> 1) >> 8 < 320) {
              autoPlayMoveMode = true;
            }
          }

          if (step > 0 || invincible) {
            if (player.y < anchorY) {
              int distance = anchorY - player.y;

              // A vertical move from standing first switches to a walking state that faces by
              // anchorX and stops, so vertical motion starts on a later frame.
              if (distance > 0 && (playerState == 0 || playerState == 1)) {
                if (anchorX <= offsetFromTarget()) {
                  setPlayerState(2);
                } else {
                  setPlayerState(3);
                }

                break;
              }

              player.y += step < distance ? step : distance;
              step -= distance;

              if (player.y > anchorY) {
                player.y = anchorY;
              }
            } else if (player.y > anchorY) {
              int distance = player.y - anchorY;

              if (distance > 0 && (playerState == 0 || playerState == 1)) {
                if (anchorX <= offsetFromTarget()) {
                  setPlayerState(2);
                } else {
                  setPlayerState(3);
                }

                break;
              }

              player.y -= step < distance ? step : distance;
              step -= distance;

              if (player.y < anchorY) {
                player.y = anchorY;
              }
            }
          }

          // At a waypoint, the next path cell is taken and pathStep decremented; only a changed
          // axis gets a new anchor, e.g. offset 10 and cell 3 give (10+36)<<8 = 11776.
          if (player.x == anchorX && player.y == anchorY && hasPathStep()) {
            if (cameraLock && pathStep > 0) {
              int previousCellX = cellX;
              int previousCellY = cellY;
              cellX = pathFinder.getPathX(pathStep);
              cellY = pathFinder.getPathY(pathStep);
              --pathStep;

              if (previousCellX != cellX) {
                anchorX = (offsetCellX + cellX * 12) << 8;
              }

              if (previousCellY != cellY) {
                anchorY = (offsetCellY + cellY * 12) << 8;
              }
            } else if (pathStep == 0) {
              if (player.x != homeX || player.y != homeY) {
                anchorX = homeX;
                anchorY = homeY;
              }
            }
          }

          if (invincible) {
            // Invincibility ends once the player is within 5120 left of the camera or right of it
            // up to screenWidth + 5120, and movement stops for this frame.
            if (player.x >= cameraX5 - 5120 && player.x < cameraX5 || player.x <= cameraX5 + screenWidth + 5120 && player.x > cameraX5) {
              invincible = false;
              step = 0;
            }
          }

          // Arriving home ends the loop with a step of -1, snaps the cell, then raises flag 0x80
          // for a pending path or opens the queued slot and recenters the camera.
          if (player.x == homeX && player.y == homeY) {
            step = -1;
            clearMoveFlags();

            cellX = toCellX(player.x);
            cellY = toCellY(player.y);

            if (hasPendingPath()) {
              applyFlag(0x80);
            } else if (queuedSlot > -1) {
              openSlot(queuedSlot);
              queuedSlot = -1;
              clearFlag(1 << 12);
              clearFlag(0x100000);
              branchFlag = 4;

              if (hudPosition[2] > -1) {
                setTarget(hudPosition[2] << 8, scrollY, true);
              } else {
                centerOnPlayer();
              }

              actionState = 4;
            } else if (actionState != 2) actionState = 0;

            pathStep = -1;

            // Walking states 2 and 3 become standing states 0 and 1 on arrival.
            if (playerState == 2) {
              setPlayerState(0);
            } else if (playerState == 3) {
              setPlayerState(1);
            }

            if (active) {
              controlMode = 0;
            }
          }
        }
      }

      updateFacing();
    }

    updateMovement();

    // The camera is only updated on screens 5 and 12.
    if (currentScreen2 == 5 || currentScreen2 == 12) {
      updateCamera();
    }

    Actor.updateSprites();
    Actor.resort(1);

    if (!buttonHeld) {
      updateGame(true);
    }

    if (isTimerActive()) {
      // In a cutscene with no dialog choice, fadeId counts down, then restarts timer 5 with random
      // ranges until fadeStep reaches fadeTarget, and then the timer ends.
      if (cutsceneActive) {
        int elapsed = frameDelta;

        if (dialogChoice == -1) {
          if ((fadeId -= elapsed) <= 0) {
            if (fadeStep < fadeTarget) {
              startTimer(5, randomInRange(textStartX, textStartY + 1), randomInRange(textEndX, textEndY + 1));
              fadeId = randomInRange(cameraTargetX, cameraTargetY + 1);
            } else {
              endTimer();
            }
          }
        } else {
          updateTimer();
        }
      } else {
        updateTimer();
      }
    }

    if (hasTarget()) {
      boolean finished = false;

      // Only wait mode 0 counts the delay down; any other mode never finishes here.
      switch (waitMode) {
        case 0:
          finished = (delay -= frameDelta) <= 0;
          break;
        default:
          break;
      }

      if (finished) {
        waitMode = -1;
      }
    }

    if (transitionFrameIndex < 1) {
      ++transitionFrameIndex;
      transitionActive = true;
    } else {
      transitionActive = false;

      // A pressed slot above 0 whose state is 0 is reloaded as slot 14 + pressedSlot before the
      // press is cleared.
      if (pressedSlot > 0 && slotStates[pressedSlot] == 0) {
        reloadSlot(14 + pressedSlot, 65535, 1, 0);
      }

      pressedSlot = -1;
      pressedX = -1;
      transitionType = -1;
    }

    // The touch point hint 8 gets 5 while a running script repeats, and 9 when there is no pending
    // path unless lastDirection is 31 and lastKey is 33; otherwise it gets -1, with the flag taken
    // from whether enemyCount[1] is set.
    if (hasPendingPath()) {
      if (isTimerActive()) {
        setTouchPoint(8, -1, false);
      } else if (isScriptRunning()) {
        if (isScriptRepeating()) {
          setTouchPoint(8, 5, enemyCount[1] != -1);
        } else {
          setTouchPoint(8, -1, enemyCount[1] != -1);
        }
      } else if (enemyCount[1] == -1) {
        setTouchPoint(8, -1, false);
      } else {
        setTouchPoint(8, -1, true);
      }
    } else if (lastDirection == 31 && lastKey == 33) {
      setTouchPoint(8, -1, false);
    } else {
      setTouchPoint(8, 9, false);
    }
  }
}
