/**
 * Runs a selection menu over a row of slots and a two-label choice box, with all of its state held
 * in static GameState fields. refreshCursorTargets allocates a pair of sprites for each slot and
 * centres the view on the focused actor. updateCursorTargets then picks each pair's frames from
 * the slot table's state columns and the hovered row, and updateLayout places those sprites over
 * their actors on each call. handleSelectionKeys moves the choice cursor or scrolls by key code,
 * while changeMode, openScreen and clearSelectionState switch screenState and screen ids. Item
 * filtering fills matchFlags, matchIndices and selectedItem, which the script and message calls
 * read.
 */
public final class GameScreen {
   /**
    * Draws two stacked labels at x 88 with a bar behind the row the menu cursor points at; only
    * modes 0 and 1 draw anything, and labels needs at least two entries. The second row is one
    * line plus a pixel lower. With lineHeight 12 and baseY 100 the labels land at 100 and 113, and
    * the bar starts at 94 for row 0 or 107 for row 1, half a line above the label it backs.
    */
   static void drawChoiceLabels(int mode, int baseY) {
      int y;
      switch (mode) {
         case 0:
         case 1:
            if (GameState.menuCursor == 0) {
               // setText is given the highlighted label before rowWidth and lineHeight are read,
               // so the bar is sized from whatever that call leaves in them.
               GameState.imageSets[39].setText(GameState.labels[0], null);
               int rowWidth = ImageSet.rowWidth;
               int rowHeight = ImageSet.lineHeight;
               GameManager.drawScrollBar(13, baseY - (rowHeight >> 1), 151, rowHeight, rowWidth);
               GameState.imageSets[39].setAlignment(0);
               GameState.imageSets[39].draw(GameState.graphics, GameState.labels[0], 88, baseY, 3);
               y = baseY + (rowHeight + 1);
               GameState.imageSets[39].setAlignment(0);
               GameState.imageSets[39].draw(GameState.graphics, GameState.labels[1], 88, y, 3);
            } else {
               GameState.imageSets[39].setText(GameState.labels[1], null);
               int rowWidth = ImageSet.rowWidth;
               int rowHeight = ImageSet.lineHeight;
               // Same bar moved down by one row height plus one pixel so it backs labels[1]; any
               // cursor value other than 0 lands here.
               GameManager.drawScrollBar(13, baseY - (rowHeight >> 1) + rowHeight + 1, 151, rowHeight, rowWidth);
               GameState.imageSets[39].setAlignment(0);
               GameState.imageSets[39].draw(GameState.graphics, GameState.labels[0], 88, baseY, 3);
               y = baseY + (rowHeight + 1);
               GameState.imageSets[39].setAlignment(0);
               GameState.imageSets[39].draw(GameState.graphics, GameState.labels[1], 88, y, 3);
            }
      }

   }

   /**
    * Rebuilds the frames of every slot's two cursor sprites and places the slider pair on the
    * focused actor. Row 0 of slotTable is skipped; column 6 holds a slot state and column 7 a step
    * passed to stepCursor.
    */
   static void updateCursorTargets() {
      if (GameState.focusActor > -1) {
         // hoverIndex and pendingHover are only refreshed when the focus differs from the one
         // prevHover recorded at the end of the previous call; an unchanged focus keeps the old
         // hoverIndex.
         if (GameState.prevHover != GameState.focusActor) {
            GameState.pendingHover = GameState.focusActor;
            GameState.hoverIndex = findEntryIndex(GameState.focusActor);
         }
      } else {
         GameState.hoverIndex = -1;
      }

      for(int idx = 1; idx < GameState.slotTable.length; ++idx) {
         int choice;
         boolean flag;
         int hover = GameState.hoverIndex;
         int row = idx;
         label115: {
            flag = false;
            // State 0 shows frame 10. State 2 holds frame 12 until spritesA's animation ends, then
            // takes the stepCursor frame and becomes state 1. Any other state uses stepCursor
            // directly.
            if (GameState.slotTable[row][6] != 0) {
               if (GameState.slotTable[row][6] == 2) {
                  if (GameState.spritesA[row].isAnimationDone()) {
                     choice = stepCursor(GameState.slotTable[row][7], row == hover);
                     // Switching to state 1 here makes the animation wait happen once; later calls
                     // take the plain stepCursor branch.
                     GameState.slotTable[row][6] = 1;
                     RoadRenderer.clearFlag(65536);
                  } else {
                     // flag marks the only case on this sprite whose frame is set with 1 rather
                     // than -1 as the second setFrame argument.
                     choice = 12;
                     flag = true;
                  }
               } else {
                  choice = stepCursor(GameState.slotTable[row][7], row == hover);
               }
               break label115;
            }

            choice = 10;
         }

         Sprite spr;
         int arg1;
         int arg2;
         // -1 hides the sprite on every call, while a real frame is only passed to setFrame when
         // it differs from the frame already shown.
         if (choice == -1) {
            spr = GameState.spritesA[row];
            arg1 = -1;
            arg2 = -1;
            spr.setFrame(arg1, arg2);
         } else {
            Sprite cur;
            if (choice != (cur = GameState.spritesA[row]).frame) {
               spr = GameState.spritesA[row];
               arg1 = choice;
               if (flag) {
                  arg2 = 1;
               } else {
                  arg2 = -1;
               }

               spr.setFrame(arg1, arg2);
            }
         }

         int hover1 = GameState.hoverIndex;
         int col = idx;
         flag = false;
         byte choice2;
         label91: {
            // For the hovered row with hoverMode 2, state 0 gives 16 and state 1 gives 15, both
            // with flag set, and any other state hides the sprite even on lastHover's row. In
            // every other case lastHover's row gets 13 and the rest are hidden with -1.
            if (col == hover1) {
               if (GameState.hoverMode == 2) {
                  if (GameState.slotTable[col][6] == 0) {
                     choice2 = 16;
                     flag = true;
                     break label91;
                  }

                  if (GameState.slotTable[col][6] == 1) {
                     choice2 = 15;
                     flag = true;
                     break label91;
                  }

                  choice2 = -1;
                  break label91;
               }

               if (col == GameState.lastHover) {
                  choice2 = 13;
                  break label91;
               }

               choice2 = -1;
            } else {
               choice2 = (byte) (col == GameState.lastHover ? 13 : -1);
            }
         }

         Sprite spr1;
         int arg3;
         int arg4;
         if (choice2 == -1) {
            spr1 = GameState.spritesB[col];
            arg3 = -1;
            arg4 = -1;
            spr1.setFrame(arg3, arg4);
         } else {
            Sprite cur2;
            if (choice2 != (cur2 = GameState.spritesB[col]).frame) {
               spr1 = GameState.spritesB[col];
               arg3 = choice2;
               if (flag) {
                  arg4 = 1;
               } else {
                  arg4 = -1;
               }

               spr1.setFrame(arg3, arg4);
            }
         }

         // Both sprites of every row are put back on baseLayer on each call.
         GameState.spritesA[idx].setLayer(GameState.baseLayer);
         GameState.spritesB[idx].setLayer(GameState.baseLayer);
      }

      int avId;
      if ((avId = GameState.focusActor) >= 0) {
         Actor actor;
         (actor = GameState.allActors[avId]).updateScreenPos();
         int fx = actor.screenX;
         int gy = actor.screenY;
         int dataX;
         // + binds tighter than >>, so this is (data[0] + spriteOffset / 2) >> 8. data[0] 5120 and
         // spriteOffset 256 give 5248 >> 8 = 20, so the slider pair is centred at screenX + 10 and
         // its last argument is 24.
         int offX = (dataX = actor.data[0]) + (GameState.spriteOffset >> 1) >> 8;
         int dataY;
         int offY = (dataY = actor.data[1]) + (GameState.spriteOffset >> 1) >> 8;
         GameState.cursorSprites[10].setFrame(8, -1);
         GameState.cursorSprites[11].setFrame(9, -1);
         MenuHelper.setSliderBounds(10, 11, fx + (offX >> 1), gy + (offY >> 1), offX + 4);
      }

      MenuHelper.applyToPair(10, 11, GameState.baseLayer);
      // Recorded last so the next call can tell whether the focus changed.
      GameState.prevHover = GameState.focusActor;
   }

   /**
    * On screens 0 to 6, a compact layout jumps to screen 16. Otherwise state is refreshed: input
    * mode 1 starts the script in the selected item's column 9 when that is not -1, and any other
    * mode pops a script frame. Other screen ids do nothing.
    */
   static void handleMenuInput() {
      switch (GameState.screenId) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
            if (GameState.compact) {
               GameState.goToScreen(16, true);
            } else {
               GameFlowManager.refreshState();
               if (GameState.inputMode == 1) {
                  if (GameState.selectedItem > -1 && GameState.itemTable[GameState.selectedItem][9] > -1) {
                     ScriptRunner.startScript(GameState.itemTable[GameState.selectedItem][9]);
                     RoadRenderer.setFlag(256);
                  }
               } else {
                  ScriptRunner.popFrame();
               }
            }
         default:
      }
   }

   static void drawHighlightFrame(boolean on) {
      // 16777215 is 0xFFFFFF, plain white, used for both the graphics colour and the fill.
      GameState.graphics.setColor(16777215);
      if (on) {
         GameManager.drawSlantedFill(88, 71, 0, 4, 16777215);
      } else {
         GameManager.drawSlantedFill(88, 133, 1, 4, 16777215);
      }

   }

   static boolean isPrimaryOption(int option) {
      switch (option) {
         case 0:
         case 1:
            return true;
         default:
            return false;
      }
   }

   /**
    * Each setLayoutSlotN helper writes a pair into data[N] and data[N+1]; slot 2 holds the
    * position that moveSprite reads back.
    */
   static void setLayoutSlot18(Actor actor, int v1, int v2) {
      actor.data[18] = v1;
      actor.data[19] = v2;
   }

   static void setLayoutSlot12(Actor actor, int v1, int v2) {
      actor.data[12] = v1;
      actor.data[13] = v2;
   }

   /**
    * Maps a sub mode to a viewport call: -1 and 2 pass 1, 0 and 1 pass 0, and any other value
    * makes no call. Sub modes -1 and 2 are also the ones in which handleSelectionKeys scrolls
    * horizontally instead of moving the cursor.
    */
   static void playMenuSound(int sound) {
      switch (sound) {
         case -1:
            GameFlowManager.updateViewport(1, -1, true);
            break;
         case 0:
            GameFlowManager.updateViewport(0, -1, true);
            break;
         case 1:
            GameFlowManager.updateViewport(0, -1, true);
            break;
         case 2:
            GameFlowManager.updateViewport(1, -1, true);
            break;
      }

   }

   /**
    * Sets input mode 1 and, on screens 0 to 7, shows a two-line message: an upper-cased first line
    * with item name 1372 below it. The compact layout uses titleText; otherwise the first line is
    * the name from selectedItem's column 0, so selectedItem must index itemTable.
    */
   static void showItemDetails() {
      GameState.inputMode = 1;
      switch (GameState.screenId) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
            if (GameState.compact) {
               String message;
               GameState.showMessage(message = (new StringBuffer()).append(GameState.titleText.toUpperCase()).append("\n").append(ItemList.itemName(1372)).toString(), 102, 2);
            } else {
               GameState.showMessage((new StringBuffer()).append(ItemList.itemName(GameState.itemTable[GameState.selectedItem][0]).toUpperCase()).append("\n").append(ItemList.itemName(1372)).toString(), 102, 2);
            }
         default:
      }
   }

   /**
    * Linear search of slotTable column 0, row 0 included; the first matching row wins. A null
    * table, a negative id or no match all give -1.
    */
   static int findEntryIndex(int id) {
      if (GameState.slotTable != null && id >= 0) {
         for(int idx = 0; idx < GameState.slotTable.length; ++idx) {
            if (GameState.slotTable[idx][0] == id) {
               return idx;
            }
         }

         return -1;
      } else {
         return -1;
      }
   }

   /**
    * Marks, in a newly allocated matchFlags array, every itemTable row whose column 8 equals typeA
    * and whose column 14 shares a bit with typeB, and returns how many rows it marked. typeB 6
    * matches a column 14 value of 4 (4 & 6 = 4) but not 8, and typeB 0 matches no row.
    */
   static int countMatchingItems(int typeA, int typeB) {
      GameState.matchFlags = new boolean[GameState.itemTable.length];

      for(int idx = 0; idx < GameState.matchFlags.length; ++idx) {
         GameState.matchFlags[idx] = false;
      }

      int count = 0;

      // 128 acts as a wildcard for either filter
      for(int idx2 = 0; idx2 < GameState.itemTable.length; ++idx2) {
         if ((typeA == 128 || GameState.itemTable[idx2][8] == typeA) && (typeB == 128 || (GameState.itemTable[idx2][14] & typeB) != 0)) {
            GameState.matchFlags[idx2] = true;
            ++count;
         }
      }

      return count;
   }

   static void setLayoutSlot14(Actor actor, int v1, int v2) {
      actor.data[14] = v1;
      actor.data[15] = v2;
   }

   /**
    * Returns to input mode 0 with nine zeroed counters and no pending index. The counters array is
    * replaced rather than cleared, so any older reference to it keeps its values.
    */
   static void resetSelection() {
      GameState.inputMode = 0;
      GameState.counters = new int[9];

      for(int idx = 0; idx < GameState.counters.length; ++idx) {
         GameState.counters[idx] = 0;
      }

      GameState.pendingIndex = -1;
   }

   /**
    * Returns the position within the first activeCount entries of activeActors whose id matches,
    * not the id itself; -1 when none matches.
    */
   static int findSpriteIndex(int group) {
      for(int idx = 0; idx < GameState.activeCount; ++idx) {
         Actor actor;
         if ((actor = GameState.activeActors[idx]).id == group) {
            return idx;
         }
      }

      return -1;
   }

   /**
    * Turns a slot step from 0 to 4 into a pair of frames: an even frame when unhovered and the
    * next odd one when hovered, so step 2 gives 4, or 5 when hovered. Any other step gives -1,
    * which updateCursorTargets uses to hide the sprite.
    */
   static int stepCursor(int step, boolean flag) {
      switch (step) {
         case 0:
            return flag ? 1 : 0;
         case 1:
            return flag ? 3 : 2;
         case 2:
            return flag ? 5 : 4;
         case 3:
            return flag ? 7 : 6;
         case 4:
            return flag ? 9 : 8;
         default:
            return -1;
      }
   }

   /**
    * Stores the same value in both data[21] and data[22].
    */
   static void setLayoutSlot21(Actor actor, int v) {
      int[] data = actor.data;
      actor.data[22] = v;
      data[21] = v;
   }

   /**
    * Collects the matching itemTable indices in ascending order and selects the first. Matches at
    * rows 2, 5 and 9 give matchIndices {2, 5, 9} and selectedItem 2. matchCursor is reset to 0
    * even when nothing matches; in that case matchIndices and selectedItem keep their previous
    * values.
    */
   static void selectItemGroup(int group, int flag) {
      GameState.matchCursor = 0;
      if ((GameState.matchCount = countMatchingItems(group, flag)) == 0) {
      } else {
         GameState.matchIndices = new int[GameState.matchCount];
         int idx = 0;

         for(int idx2 = 0; idx2 < GameState.itemTable.length; ++idx2) {
            if (GameState.matchFlags[idx2]) {
               GameState.matchIndices[idx] = idx2;
               ++idx;
            }
         }

         GameState.selectedItem = GameState.matchIndices[GameState.matchCursor];
      }
   }

   /**
    * Returns true only in screenState 2. State 0 moves to state 1 and returns false. State 1
    * handles both the vertical and the horizontal key in one call and still returns false. Any
    * other state does nothing.
    */
   static boolean handleSelectionKeys() {
      boolean result = false;
      switch (GameState.screenState) {
         case 0:
            changeMode(1);
            break;
         case 1:
            int vKey = GameState.getVerticalKey();
            int hKey = GameState.getHorizontalKey();
            switch (vKey) {
               case 1:
               case 8:
                  // Sub modes -1 and 2 lock the cursor; in those modes the horizontal keys scroll
                  // instead.
                  if (GameState.subMode == -1 || GameState.subMode == 2) {
                     break;
                  }

                  GameManager.playSfx(14);
                  // Wraps around labels: with two labels, up from 0 gives 1 and down from 1 gives
                  // 0. labels must be non-null here.
                  GameState.menuCursor = GameState.menuCursor - 1 < 0 ? GameState.labels.length - 1 : (GameState.menuCursor - 1 > GameState.labels.length - 1 ? 0 : GameState.menuCursor - 1);
                  break;
               case 2:
               case 14:
                  if (GameState.subMode == -1 || GameState.subMode == 2) {
                     break;
                  }

                  GameManager.playSfx(14);
                  GameState.menuCursor = GameState.menuCursor + 1 < 0 ? GameState.labels.length - 1 : (GameState.menuCursor + 1 > GameState.labels.length - 1 ? 0 : GameState.menuCursor + 1);
                  break;
               case 5:
               case 11:
               case 18:
                  // Confirm keys play sound 15 and switch to state 2, so the next call returns
                  // true; falling into the empty cases below has no effect.
                  GameManager.playSfx(15);
                  changeMode(2);
               case 3:
               case 4:
               case 6:
               case 7:
               case 9:
               case 10:
               case 12:
               case 13:
               case 15:
               case 16:
               case 17:
            }

            switch (hKey) {
               case 1:
               case 8:
                  // Scrolling works only in sub modes -1 and 2, and only when contentHeight is
                  // above 58.
                  if (GameState.subMode != -1 && GameState.subMode != 2) {
                     return result;
                  }

                  if (GameState.contentHeight <= 58) {
                     return result;
                  }

                  int step;
                  // Moves back by one item width plus gap and clamps at 0, then falls into default
                  // and returns false.
                  if ((GameState.scrollOffset -= step = GameState.imageSets[39].getItemWidth() + GameState.imageSets[39].getItemGap()) < 0) {
                     GameState.scrollOffset = 0;
                  }
               default:
                  return result;
               case 2:
               case 14:
                  if (GameState.subMode != -1 && GameState.subMode != 2) {
                     return result;
                  }

                  if (GameState.contentHeight <= 58) {
                     return result;
                  }

                  // Steps forward only while the offset is below contentHeight - 58, so it can end
                  // up to one step above that. contentHeight 100 with steps of 20 goes 0, 20, 40,
                  // 60.
                  if (GameState.scrollOffset < GameState.contentHeight - 58) {
                     GameState.scrollOffset += step = GameState.imageSets[39].getItemWidth() + GameState.imageSets[39].getItemGap();
                  }
               case 3:
               case 4:
               case 5:
               case 6:
               case 7:
               case 9:
               case 10:
               case 11:
               case 12:
               case 13:
            }
            break;
         case 2:
            // State 2 is the confirmed state that changeMode(2) sets in the confirm case above.
            result = true;
      }

      return result;
   }

   /**
    * id must belong to one of the first activeCount actors, because the index from findSpriteIndex
    * is used directly. Mode 0 places the actor at once through data[2] and data[3]. Any other mode
    * sets a move target: mode -1 uses a velocity of 50 on both axes, and other modes take each
    * axis's velocity from scaledDifference between current data[2]/data[3] and the target, with
    * mode as its third argument.
    */
   static void moveSprite(int id, int x, int y, int mode) {
      int spriteIndex = findSpriteIndex(id);
      Actor actor = GameState.activeActors[spriteIndex];
      if (mode == 0) {
         setLayoutSlot2(actor, x, y);
      } else {
         int yv = y;
         int xv = x;
         Actor actor1 = actor;
         actor.setMoveTarget(xv, yv);
         if (mode == -1) {
            int speedX = 50;
            int speedY = 50;
            Actor actor2 = actor;
            actor.setVelocity(speedY, speedX);
         } else {
            int dx = ItemList.scaledDifference(actor.data[2], x, mode);
            int dy = ItemList.scaledDifference(actor.data[3], y, mode);
            int vx = dx;
            Actor actor3 = actor;
            actor.setVelocity(vx, dy);
         }
      }
   }

   /**
    * Clearing prevHover makes the next updateCursorTargets treat any focus as new. Both sprite
    * arrays are rebuilt with one hidden sprite per slot from image set 30; index 0 is allocated
    * although the per-row loops start at 1.
    */
   static void refreshCursorTargets() {
      GameState.pendingHover = -1;
      GameState.prevHover = -1;
      int count;
      GameState.spritesA = new Sprite[count = GameState.countSlots(GameState.slotSource)];
      GameState.spritesB = new Sprite[count];

      for(int idx = 0; idx < count; ++idx) {
         GameState.spritesA[idx] = new Sprite(GameState.imageSets[30], 0, 0);
         GameState.spritesA[idx].setFrame(-1, -1);
         GameState.spritesB[idx] = new Sprite(GameState.imageSets[30], 0, 0);
         GameState.spritesB[idx].setFrame(-1, -1);
      }

      int focus = GameState.focusActor;
      // In camera mode 1, a missing focus is replaced by findAdjacent(-1, 1), and that target
      // drives the scroll below. leftId and rightId are still looked up from GameState.focusActor
      // as it stands after selectTarget.
      if (GameState.cameraMode == 1) {
         int target;
         if (GameState.focusActor < 0) {
            target = MenuCamera.findAdjacent(-1, 1);
            BattleEffects.selectTarget(target);
            focus = target;
         } else {
            BattleEffects.selectTarget(GameState.focusActor);
         }

         GameState.leftId = MenuCamera.findAdjacent(GameState.focusActor, -1);
         GameState.rightId = MenuCamera.findAdjacent(GameState.focusActor, 1);
      }

      if (focus != -1) {
         // The actor's world position plus half its data[0]/data[1], minus half the view, puts it
         // in the middle of the screen. 130 << 8 is 33280, passed for both axes.
         int x = GameState.allActors[focus].worldX + (GameState.allActors[focus].data[0] >> 1);
         int y = GameState.allActors[focus].worldY + (GameState.allActors[focus].data[1] >> 1);
         GameState.scrollTo(x - GameState.viewWidth / 2, y - GameState.viewHeight / 2, 130 << 8, 130 << 8, true);
      }

   }

   /**
    * Screens 2 and 3 store nextScreen 28 and defaultScreen as the return screen, then switch to
    * screen 4; in the compact layout they only store that route with pendingMode 1 and
    * returnPending set, without switching. Every other screen goes to 28, at once when immediate
    * is true and through setNextState otherwise. immediate has no effect for 2 and 3.
    */
   static void openScreen(int screen, boolean immediate) {
      GameState.inputMode = 0;
      GameState.forceRedraw = false;
      GameState.screenId = screen;
      int flag;
      switch (screen) {
         default:
            flag = 0;
            break;
         case 2:
         case 3:
            flag = 1;
            break;
         case 7:
            flag = 0;
      }

      if (flag != 0) {
         if (GameState.compact) {
            GameState.pendingMode = 1;
            GameState.nextScreen = 28;
            GameState.returnScreen = GameState.defaultScreen;
            GameState.returnPending = true;
         } else {
            GameState.nextScreen = 28;
            GameState.returnScreen = GameState.defaultScreen;
            GameState.goToScreen(4, false);
         }
      } else if (immediate) {
         GameState.goToScreen(28, false);
      } else {
         GameFlowManager.setNextState(28);
      }

   }

   static void setLayoutSlot2(Actor actor, int v1, int v2) {
      actor.data[2] = v1;
      actor.data[3] = v2;
   }

   /**
    * Loads table 8 as rows of shorts and keeps only the first value of each row, so every row
    * needs at least one entry; row {5, 9, 3} becomes {5}.
    */
   static void loadSpriteTable() {
      short[][] source;
      GameState.shortTable = new short[(source = (short[][])GameState.loadTable(8)).length][];

      for(int idx = 0; idx < GameState.shortTable.length; ++idx) {
         GameState.shortTable[idx] = new short[1];
         GameState.shortTable[idx][0] = source[idx][0];
      }

   }

   /**
    * Calls the camera update first. Then, while a hover is pending and state 21 is active with no
    * selection and no script, the camera is aimed at that hover. pendingHover is not cleared here,
    * so this repeats on each call while those conditions hold.
    */
   static void updateLayout() {
      MenuCamera.updateAll();
      if (GameState.pendingHover > -1 && !BattleEffects.hasSelection() && !ScriptRunner.hasActiveScript() && GameFlowManager.getActiveStateId() == 21) {
         int hov = GameState.pendingHover;
         GameState.applyCamera(MenuCamera.getCameraPos(hov));
      }

      for(int idx = 1; idx < GameState.slotTable.length; ++idx) {
         int row = idx;
         Actor actor;
         (actor = GameState.allActors[GameState.slotTable[row][0]]).updateScreenPos();
         int fx = actor.screenX;
         int gy = actor.screenY;
         int offX;
         // Same offset rule as in updateCursorTargets: screenX 40 with data[0] 5120 and
         // spriteOffset 256 gives ax 20 and a sprite x of 50.
         int ax = (offX = actor.data[0] + (GameState.spriteOffset >> 1)) >> 8;
         int offY;
         int ay = (offY = actor.data[1] + (GameState.spriteOffset >> 1)) >> 8;

         Sprite spr;
         // While spritesB shows frame 16, the spritesA sprite is neither moved nor committed.
         if ((spr = GameState.spritesB[row]).frame != 16) {
            Sprite spr1 = GameState.spritesA[row];
            int py = gy + (ay >> 1);
            ax = fx + (ax >> 1);
            Sprite spr2 = spr1;
            spr1.x = ax;
            spr2.y = py;
            GameState.spritesA[row].commit();
         }

         int col;
         (actor = GameState.allActors[GameState.slotTable[col = idx][0]]).updateScreenPos();
         fx = actor.screenX;
         gy = actor.screenY;
         offX = (offX = actor.data[0] + (GameState.spriteOffset >> 1)) >> 8;
         offY = (offY = actor.data[1] + (GameState.spriteOffset >> 1)) >> 8;
         // With frame 16, spritesB is centred on the actor like spritesA; any other frame puts it
         // at the horizontal centre, 10 above screenY.
         if ((spr = GameState.spritesB[col]).frame == 16) {
            Sprite spr3 = GameState.spritesB[col];
            int py = gy + (offY >> 1);
            ax = fx + (offX >> 1);
            Sprite spr5 = spr3;
            spr3.x = ax;
            spr5.y = py;
         } else {
            Sprite spr4 = GameState.spritesB[col];
            int py = gy - 10;
            ax = fx + (offX >> 1);
            Sprite spr6 = spr4;
            spr4.x = ax;
            spr6.y = py;
         }

         GameState.spritesB[col].commit();
      }

      byte btnA;
      byte btnB;
      // Button 10 is passed when a left neighbour exists and 11 when a right one does; -1 stands
      // in for a missing side.
      if (!BattleEffects.hasSelection() && !ScriptRunner.hasActiveScript() && GameFlowManager.getActiveStateId() == 21) {
         if (GameState.leftId > -1) {
            btnA = 10;
         } else {
            btnA = -1;
         }

         if (GameState.rightId > -1) {
            btnB = 11;
         } else {
            btnB = -1;
         }

         MenuHelper.releaseButtons(btnA, btnB);
      }

   }

   static void setLayoutSlot16(Actor actor, int v1, int v2) {
      actor.data[16] = v1;
      actor.data[17] = v2;
   }

   static void clearSelectionState() {
      // Sets screenState straight to -1 instead of calling changeMode, so no sound or sub mode
      // viewport call happens. With labels null, drawChoiceLabels needs labels set again before it
      // can run.
      GameState.screenState = -1;
      GameState.pendingTable = null;
      GameState.cachedTable = null;
      GameState.labels = null;
      if (GameState.compact) {
         GameFlowManager.updateViewport(-1, 2, true);
      }

   }

   /**
    * A repeat of the current state is ignored. Entering 0 or 2 plays sound 20. Entering 1 applies
    * the sub mode's viewport through playMenuSound. Entering any state other than 1 or -1 calls
    * updateViewport(-1, -1, false), and entering -1 does nothing more.
    */
   static void changeMode(int state) {
      if (state != GameState.screenState) {
         GameState.screenState = state;
         if (state == 0 || GameState.screenState == 2) {
            GameManager.playSfx(20);
         }

         if (GameState.screenState == 1) {
            playMenuSound(GameState.subMode);
         } else if (GameState.screenState != -1) {
            GameFlowManager.updateViewport(-1, -1, false);
         }
      }

   }
}
