import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

   private static int floodFill(int cell, int color, boolean extraRow) {
      for(int i = 0; i < boardLimit(); ++i) {
         boardLinks[i] = cellValue(i);
      }

      // The first activeState() entries mirror lastInput, and the 8 entries after them come from
      // boardCounts, so the board holds one extra row of 8 cells that the extraRow flag can bring
      // into play.
      System.arraycopy(boardCounts, 0, boardLinks, boardLimit(), 8);
      fillArray(frameA, -1);
      int count;
      // Colors below 16 are plain pieces and clear the orthogonally connected group. Values from
      // 16 up are special pieces whose kind is color - 16.
      if(color < 16) {
         count = 0 + fillConnected(boardLinks, cell, color, frameA, 0, extraRow);
      } else {
         int[] board = boardLinks;
         int[] removed = frameA;
         int removedPos = 0;
         int special = color - 16;
         int extra = extraRow ? 1 : 0;
         // The tapped cell is cleared and recorded before the effect runs, and it is not included
         // in cleared. An effect that reaches the tapped cell again skips it because it is already
         // -1.
         board[cell] = -1;
         int cleared = 0;
         removed[0] = cell;
         ++removedPos;
         if(special < 6) {
            // clears every piece of the given color
            for(int i = 0; i < boardLimit() + (extra << 3); ++i) {
               // A piece matches either as a plain color or as its special form, which is the
               // color plus 16.
               if(board[i] == special || board[i] - 16 == special) {
                  board[i] = -1;
                  ++cleared;
                  // Every removed entry is filled with the tapped cell rather than i, so removed
                  // lists cell once per cleared piece.
                  removed[removedPos] = cell;
                  ++removedPos;
               }
            }
         } else if(special == 6) {
            // clears the area around the cell
            int col = cell % 8;
            int row = cell / 8;

            for(int i = 0; i < boardLimit() + (extra << 3); ++i) {
               int otherCol = i % 8;
               int otherRow = i / 8;
               // This covers a 5x5 square minus its four corners, which is 21 cells at most. Rows
               // and columns are compared separately, so the 8-wide row wrap cannot pull in cells
               // from the next row.
               if((abs(col - otherCol) <= 1 && abs(row - otherRow) <= 2 || abs(col - otherCol) <= 2 && abs(row - otherRow) <= 1) && board[i] > -1) {
                  board[i] = -1;
                  ++cleared;
                  removed[removedPos] = cell;
                  ++removedPos;
               }
            }
         } else if(special == 7) {
            // clears the cell's row and column
            int col = cell % 8;
            int row = cell / 8;

            for(int i = 0; i < 8; ++i) {
               // The row loop only reads indices inside row, so it stays within the board while
               // row is valid. The column loop below can reach the extra row when extraRow is set.
               int index = (row << 3) + i;
               if(board[index] > -1) {
                  board[index] = -1;
                  ++cleared;
                  removed[removedPos] = cell;
                  ++removedPos;
               }
            }

            for(int i = 0; i < visibleRows() + extra; ++i) {
               int index = col + i * 8;
               if(board[index] > -1) {
                  board[index] = -1;
                  ++cleared;
                  removed[removedPos] = cell;
                  ++removedPos;
               }
            }
         } else if(special == 8) {
            // clears the cell's row
            int row = cell / 8;

            for(int i = 0; i < 8; ++i) {
               int index = (row << 3) + i;
               if(board[index] > -1) {
                  board[index] = -1;
                  ++cleared;
                  removed[removedPos] = cell;
                  ++removedPos;
               }
            }
         }

         // For special pieces the count leaves out the tapped cell. fillConnected's count includes
         // it.
         count = 0 + cleared;
      }

      return count;
   }

   private static int fillConnected(int[] board, int cell, int color, int[] removed, int removedPos, boolean extraRow) {
      int extra = extraRow ? 1 : 0;
      int col = cell % 8;
      int row = cell / 8;
      int count = 0;
      // A column from cell % 8 is always in range. Only the row check can stop the recursion at
      // the top or bottom edge.
      if(col >= 0 && col < 8 && row >= 0 && row < visibleRows() + extra) {
         if(board[cell] == color) {
            // The cell is marked -1 before recursing, so it is visited only once and the recursion
            // ends even though neighbours point back at each other.
            board[cell] = -1;
            ++count;
            removed[removedPos] = cell;
            // removedPos is passed by value, so sibling calls write to the same slots of removed.
            // Only the count is summed across the whole group.
            ++removedPos;
            if(col - 1 >= 0) {
               // The left step runs first, so assigning 1 plus its result keeps the count the same
               // as adding to it.
               count = 1 + fillConnected(board, cell - 1, color, removed, removedPos, extraRow);
            }

            if(col + 1 < 8) {
               count += fillConnected(board, cell + 1, color, removed, removedPos, extraRow);
            }

            if(row - 1 >= 0) {
               count += fillConnected(board, cell - 8, color, removed, removedPos, extraRow);
            }

            if(row + 1 < visibleRows() + extra) {
               count += fillConnected(board, cell + 8, color, removed, removedPos, extraRow);
            }
         }

         return count;
      }

      return 0;
   }

   // flags below 30 live in flags2, the rest in flags3
   private static boolean isFlagClear(int flag) {
      if(flag < 30) {
         int mask;
         if(((mask = 1 << flag) & eventX) != mask) {
            return true;
         }

         return false;
      }

      flag -= 30;
      int mask;
      if(((mask = 1 << flag) & eventY) != mask) {
         return true;
      }

      return false;
   }

   private static void setFlag(int flag) {
      if(flag < 30) {
         eventX |= 1 << flag;
         return;
      }

      flag -= 30;
      eventY |= 1 << flag;
   }

   private static boolean tryClaimFlag(int flag) {
      if(isFlagClear(flag)) {
         int candidate = flag;
         int claimed;
         // Only one 2080 action may be at the top at a time, and tipIndex holds its argument.
         // Values outside 0 to 30 are turned away, so flag 31 and above can never be claimed here.
         if(currentScreen() != 2080) {
            if(candidate > -1 && candidate < 31) {
               tipIndex = candidate;
               pushScreen(2080);
               claimed = 1;
            } else {
               claimed = 0;
            }
         } else {
            claimed = 0;
         }

         if(claimed != 0) {
            setFlag(flag);
            return true;
         }
      }

      return false;
   }

   /**
    * This only records the unlock. The flag bit is set later by flushQueuedUnlocks, and the method
    * returns true for any clear flag, not just 29 and 30.
    */
   private static boolean queueUnlock(int flag) {
      if(isFlagClear(flag)) {
         if(flag == 30) {
            goalAchieved = true;
         }

         if(flag == 29) {
            isConfirming = true;
         }

         return true;
      } else {
         return false;
      }
   }

   private static void flushQueuedUnlocks() {
      if(goalAchieved) {
         setFlag(30);
         goalAchieved = false;
      }

      if(isConfirming) {
         setFlag(29);
         isConfirming = false;
      }

   }

   private static void layoutMenu() {
      moveFlags = -1;

      for(int option = 0; option < 4; ++option) {
         int width;
         // The width is the widest of the unlocked and locked labels across the 4 options, plus 18
         // for padding. It is never less than 192.
         if((width = stringWidth2(8196, texts[getOptionLabelId(option, false)]) + 18) > moveFlags) {
            moveFlags = width;
         }

         int lockedWidth;
         if((lockedWidth = stringWidth2(8196, texts[getOptionLabelId(option, true)]) + 18) > moveFlags) {
            moveFlags = lockedWidth;
         }
      }

      moveFlags = max(192, moveFlags);
      isPhaseActive = false;
      cameraY = 0;
      selectedByUser = 0;
      cares = -1;
      aiState = -1;
      showScrollbar = false;
      isCRC = false;
      menuScroll = -1;
      // With a font height of 36 or less, this gives min(240, 300 - 36 - 14) = 240.
      panelHeight = min(240, 300 - max(getFontHeight(3), 36) - 14);
      resetWidgets();
      layoutItem(0, 4, true, false, 5, 20, 0, 0, 240, panelHeight);
      // Shift binds looser than subtraction, so this is (300 - max(...)) / 2, which centres the
      // arrows vertically.
      int arrowY = 300 - max(getFontHeight(3), 36) >> 1;
      addButton(1, null, 5, 6, 0, arrowY, 37, 42);
      addButton(2, null, 5, 10, 240, arrowY, 37, 42);
      addButton(3, null, 5, 3, 0, 0, 1, 1);
      moveToBack(1);
      moveToBack(2);
      moveToBack(3);
   }

   private static void handleScroll(int horizontal, int vertical) {
      if(horizontal > 0) {
         focusById(2);
         incrementItem(0);
      }

      if(horizontal < 0) {
         focusById(1);
         decrementItem(0);
      }

      // Vertical scrolling only moves the selection after updateMenuCursor has set hasPlanned once
      // the text box has scrolled into place.
      if(!isPhaseActive || vertical == 0) {
         return;
      }

      if(vertical < 0) {
         scrollPage(4);
         return;
      }

      if(vertical > 0) {
         scrollPage(2);
      }

   }

   private static void loadSelectedSlot() {
      if(selectedByUser < 2) {
         if(!isSlotUnlocked(selectedByUser)) {
            checkSlotName(selectedByUser);
         }

      }
   }

   private static boolean isSlotUnlocked(int slot) {
      boolean unlocked = false;
      switch(slot) {
      case 0:
         if(flags[7] == 1) {
            unlocked = true;
         }
         break;
      case 1:
         if(flags[8] == 1) {
            unlocked = true;
         }
         break;
      case 2:
         if(flags[5] == 1) {
            unlocked = true;
         }
         break;
      case 3:
         if(flags[6] == 1) {
            unlocked = true;
         }
      }

      return unlocked;
   }

   private static void updateMenuCursor() {
      if(aiState > -1) {
         pushScreen(2161);
         return;
      }

      int offsetY = cameraY;
      selectedByUser = selectedIndexOf(0);
      if(cares != selectedByUser) {
         boolean unlocked = isSlotUnlocked(selectedByUser);
         // Both shifts give (300 - menuHeight) / 4. With menuHeight 240 this is 15 before the font
         // height and 18 are added.
         int textY = (300 - panelHeight >> 1 >> 1) + getFontHeight(8196) + 18;
         int textHeight = panelHeight - getFontHeight(8196) - 54;
         int textWidth = moveFlags - 18;
         int boxX = 120 - (moveFlags >> 1) + offsetY;
         // Only the first two slots can be unlocked by code, so only they set aside room below the
         // text for that entry.
         if(selectedByUser < 2 && !unlocked) {
            textHeight -= menuTop();
         }

         // Locked slots use strings 77 and up, and unlocked slots use 81 and up, offset by the
         // slot index.
         layoutTextBox(3, !unlocked ? texts[77 + selectedByUser] : texts[81 + selectedByUser], boxX + 9, textY, textWidth, textHeight, 9, 0, 0, true);
         cares = selectedByUser;
         isPhaseActive = false;
         return;
      }

      if(offsetY == 0) {
         setScrollTarget(-1, true);
         isPhaseActive = true;
      }
   }

   private static int getOptionLabelId(int option, boolean locked) {
      switch(option) {
      case 0:
         if(!locked) {
            return 85;
         }

         return 75;
      case 1:
         if(!locked) {
            return 86;
         }

         return 75;
      case 2:
         if(!locked) {
            return 76;
         }

         return 88;
      case 3:
         if(!locked) {
            return 76;
         }

         return 89;
      default:
         return -1;
      }
   }

   private static void checkSlotName(int slot) {
      isCRC = true;
      String input = editText(texts[73], "", 25, 12);
      isCRC = false;
      String upper = input.toUpperCase();
      // The code is compared in upper case, so lowercase input matches. It is accepted only for
      // slot 0 or 1.
      showScrollbar = slot == 0 && upper.equals(texts[90]) || slot == 1 && upper.equals(texts[91]);
      aiState = slot;
   }

   private static void drawStatusScreen() {
      // The progress bar cycles every 1000 time units across 120 pixels. For example, a time of
      // 1500 gives 60.
      int progress = currentTime % 1000 * 120 / 1000;
      if(imagesLoaded) {
         drawImageBackground(-1);
         drawFrame(41, 60, 135, 20, 0);
         setClipRect(82, 135, 76, 30);

         for(int x = 82; x <= 158; x += 22) {
            drawFrame(42, x, 135, 20, 0);
         }

         setClipRect(0, 0, 240, 300);
         drawFrame(43, 180, 135, 24, 0);
         // The middle pieces are clipped to at most 98 pixels, and the left cap is clipped to the
         // full progress.
         setClipRect(60, 135, min(progress, 98), 30);

         for(int x = 82; x <= 158; x += 22) {
            drawFrame(45, x, 135, 20, 0);
         }

         setClipRect(60, 135, progress, 30);
         drawFrame(44, 60, 135, 20, 0);
         drawFrame(46, 180, 135, 24, 0);
         setClipRect(0, 0, 240, 300);
         drawString(3, texts[18], 120, 135, 33);
         return;
      }

      // This branch is reached only when imagesLoaded is false, so only the else path runs.
      if(imagesLoaded) {
         drawBackground(-1);
         drawTiledFrame();
      } else {
         drawBackground(-1);
      }

      graphics.setColor(16711680);
      graphics.fillRect(60, 135, 120, 30);
      graphics.setColor(16777215);
      graphics.fillRect(60, 135, progress, 30);
      graphics.setColor(16777215);
      graphics.drawRect(60, 135, 120, 30);
   }

   // Loading-screen background once images are in: the full-screen gradient with the banner frame, as on the title.
   private static void drawImageBackground(int rY) {
      drawBackground(rY);
      drawTiledFrame();
   }
}
