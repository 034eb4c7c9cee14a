import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    // moved to GameScreen.java's field list at the fold
    // Bit per column that reached the top; slot 320 is the duel's turn count.
    private static int fullColumns;

   private static void chooseAction(int count, boolean special, int action) {
      int sound;
      if(colorCount<0) {
         if(count<=2) {
            sound=6;
            playSound(sound, 1, 1);
         }

         if(count>2 && count<=4) {
            sound=26;
            playSound(sound, 1, 1);
         }

         if(count>4 && count<=7) {
            sound=27;
            playSound(sound, 1, 1);
         }

         if(count>7 && count<=14) {
            sound=28;
            playSound(sound, 1, 1);
         }

         if(count>14) {
            sound=29;
            playSound(sound, 1, 1);
         }
      }

      if(action>-1 && !isWeatherWarning()) {
         if(!special && action<22) {
            if(action<6 && count>=20) {
               columnsLeft=1;
               flashColorIndex=action;
            } else if(action>=16) {
               columnsLeft=2;
               flashColorIndex=action-16;
               flashTimer=0;
            }

            if(count>=40) {
               flashShift=1;
               flashTimer=0;
            } else {
               if(count>=30) {
                  flashShift=1;
                  flashTimer=0;
                  return;
               }

               if(count>=20 || action>=16) {
                  flashShift=1;
                  flashTimer=0;
                  return;
               }
            }
         } else {
            if(special) {
               flashColorIndex=6;
               columnsLeft=0;
               flashTimer=0;
               return;
            }

            if(!special && action>=23 && action<28) {
               int color;
               flashColorIndex=color=action-16;
               if(color!=7 && color!=8) {
                  if(color==9) {
                     columnsLeft=4;
                  } else if(color==10) {
                     columnsLeft=5;
                  } else if(color==11) {
                     columnsLeft=0;
                     return;
                  }
               } else {
                  columnsLeft=3;
               }
            }
         }
      }

   }

   /**
    * Scans only the visible rows, which is 8 in playType 2 with modeId2 5 and 10 otherwise.
    */
   private static int countEmptyCells(int column) {
      int count = 0;

      for(int row = 0; row<visibleRows(); ++row) {
         if(cellValue((row<<3)+column)==-1) {
            ++count;
         }
      }

      return count;
   }

   private static int firstFilledRow(int column) {
      for(int row = 0; row<visibleRows(); ++row) {
         if(cellValue((row<<3)+column)!=-1) {
            return row;
         }
      }

      // Returns visibleRows() when the column is completely empty, one past the last valid row.
      return visibleRows();
   }

   // bit 28 of a cell marks it as ready to fire
   private static boolean isReadyToFire(int cell) {
      // A negative cell is empty (-1) and never carries state bits; bit 31 would otherwise make
      // the mask test meaningless.
      if(blinkCells[cell] < 0) {
         return false;
      } else if((blinkCells[cell] & 0x10000000)==268435456) {
         return true;
      } else {
         return false;
      }
   }

   private static void armCell(int cell) {
      // Empty cells (negative) are left unmarked, so a -1 cell stays -1 and cellValue keeps
      // reporting it as empty.
      if(blinkCells[cell] > -1) {
         blinkCells[cell] |= 0x10000000;
      }
   }

   private static void releaseCell(int cell) {
      if(isReadyToFire(cell)) {
         // Subtracting instead of masking is only correct because isReadyToFire confirmed the bit
         // is set; calling it twice is harmless for the same reason.
         blinkCells[cell] -= 268435456;
      }
   }

   // the cell's value with the state bits 28 to 30 removed
   private static int cellValue(int cell) {
      // Each flag is removed only when present, so the result is the piece value for filled cells
      // and stays -1 for empty ones.
      int value = blinkCells[cell];
      if(isReadyToFire(cell)) {
         value -= 268435456;
      }

      if(isRecovering(cell)) {
         value -= 1073741824;
      }

      if(isBlinking(cell)) {
         value -= 536870912;
      }

      return value;
   }

   // bit 30 of a cell marks it as recovering
   private static boolean isRecovering(int cell) {
      if(blinkCells[cell] < 0) {
         return false;
      } else if((blinkCells[cell] & 0x40000000)==1073741824) {
         return true;
      } else {
         return false;
      }
   }

   private static void beginRecovery(int cell) {
      if(blinkCells[cell] > -1) {
         blinkCells[cell] |= 0x40000000;
      }
   }

   private static void cancelRecovery(int cell) {
      if(isRecovering(cell)) {
         blinkCells[cell] -= 1073741824;
      }
   }

   // bit 29 of a cell marks it as blinking
   private static boolean isBlinking(int cell) {
      if(blinkCells[cell] < 0) {
         return false;
      } else if((blinkCells[cell] & 0x20000000)==536870912) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * This is the complement of isBlinking for filled cells only; an empty cell is neither hidden
    * nor blinking.
    */
   private static boolean isHidden(int cell) {
      if(blinkCells[cell] < 0) {
         return false;
      } else if((blinkCells[cell] & 0x20000000)!=536870912) {
         return true;
      } else {
         return false;
      }
   }

   private static void beginBlink(int cell) {
      if(blinkCells[cell] > -1) {
         blinkCells[cell] |= 0x20000000;
      }
   }

   private static void endBlink(int cell) {
      if(isBlinking(cell)) {
         blinkCells[cell] -= 536870912;
      }
   }

   private static boolean isAccentRow(int cell) {
      // Cells are stored row-major with 8 columns, so cell = (row<<3)+column and cell % 8 is the
      // column; e.g. cell 21 is row 2, column 5.
      int column = cell % 8;
      if((fullColumns & 1<<column)==1<<column) {
         return true;
      } else {
         return false;
      }
   }

   private static void updateRowMask() {
      // In gameMode 2 the mask is left as it was, so accent columns keep their previous state.
      if(gameMode != 2) {
         fullColumns = 0;

         for(int column = 0; column<8; ++column) {
            // Only row 0 is scanned (cells 0..7), so a column is marked when its top cell is
            // filled.
            if(cellValue(column) > -1) {
               fullColumns |= 1<<column;
            }
         }

      }
   }

   private static void moveCursorVertical(boolean up) {
      if(canMove && flags[2]==1) {
         int cell = (cursorY<<3)+cursorX2;
         if(up && cursorY > 0 && isHidden(cell)) {
            moveCursor(0, -1, false, true);
            return;
         }

         if(!up && cursorY < visibleRows()-1 && isBlinking(cell)) {
            moveCursor(0, 1, false, true);
         }
      }

   }

   /**
    * The board is 8 columns wide; rows and cell count must agree, so visibleRows()*8 equals
    * boardLimit().
    */
   private static int visibleRows() {
      return playType == 2 && modeId2 == 5 ? 8 : 10;
   }

   private static int boardLimit() {
      return playType == 2 && modeId2 == 5 ? 64 : 80;
   }

   // eases the scroll offset toward zero in steps of 15 ms
   private static void updateShake(int elapsed) {
      valueR += elapsed;

      // Leftover time below 15 ms is kept in valueR for the next call, so easing speed does not
      // depend on frame rate.
      while(valueR >= 15) {
         if(scrolling) {
            scrollStartY += 15;
            // 877/4096 is about 0.214, so each 15 ms step removes roughly a fifth of the remaining
            // offset; e.g. scrollX=-100 gives a step of -22.
            int stepX = 877*scrollOffsetX>>12;
            int stepY = 877*scrollOffset>>12;
            // Fixed-point truncation would stall small offsets at nonzero values, so at least one
            // pixel is removed per step.
            if(abs(scrollOffsetX) > 0 && stepX == 0) {
               stepX = scrollOffsetX < 0 ? -1 : 1;
            }

            if(abs(scrollOffset) > 0 && stepY == 0) {
               stepY = scrollOffset < 0 ? -1 : 1;
            }

            // The step is clamped so the offset never overshoots past zero and changes sign.
            if(abs(stepX) > abs(scrollOffsetX)) {
               stepX = scrollOffsetX;
            }

            if(abs(stepY) > abs(scrollOffset)) {
               stepY = scrollOffset;
            }

            scrollOffsetX -= stepX;
            scrollOffset -= stepY;
            if(scrollOffsetX == 0 && scrollOffset == 0) {
               scrolling = false;
            }

            // During a wrap, the cursor is drawn from its pre-wrap column until it slides off the
            // board edge, then jumps to the wrapped side.
            if(canLeft && scrollColumn*25+scrollOffsetX < 0) {
               canLeft = false;
               scrollColumn = 7;
            }

            if(flagW && scrollColumn*25+scrollOffsetX > 175) {
               flagW = false;
               scrollColumn = 0;
            }

            if(canLeft && valueQ*24+scrollOffset < 0) {
               canLeft = false;
               valueQ = visibleRows()-1;
            }

            if(flagW && valueQ*24+scrollOffset > (visibleRows()-1)*24) {
               flagW = false;
               valueQ = 0;
            }
         }

         valueR -= 15;
      }

      // Outside a wrap the drawn column follows the cursor directly.
      if(!canLeft && !flagW) {
         scrollColumn = cursorX2;
      }

      valueQ = cursorY;
   }

   private static void moveCursor(int dx, int dy, boolean clamp, boolean notify) {
      boolean blocked = false;
      cursorX2 += dx;
      // Without clamp, moving past an edge wraps to the opposite side; scrollColumn keeps the
      // off-board position for the wrap animation.
      if(cursorX2 < 0 && !clamp) {
         scrollColumn = cursorX2;
         cursorX2 = 7;
         canLeft = true;
      } else if(cursorX2 < 0) {
         cursorX2 = 0;
         blocked = true;
      }

      if(cursorX2 >= 8 && !clamp) {
         scrollColumn = cursorX2;
         cursorX2 = 0;
         flagW = true;
      } else if(cursorX2 >= 8) {
         cursorX2 = 7;
         blocked = true;
      }

      cursorY += dy;
      if(cursorY < 0 && !clamp) {
         valueQ = cursorY;
         cursorY = visibleRows()-1;
         canLeft = true;
      } else if(cursorY < 0) {
         cursorY = 0;
         blocked = true;
      }

      if(cursorY >= visibleRows() && !clamp) {
         valueQ = cursorY;
         cursorY = 0;
         flagW = true;
      } else if(cursorY >= visibleRows()) {
         cursorY = visibleRows()-1;
         blocked = true;
      }

      // A blocked move neither animates nor triggers applyCursorChoice; the scroll offset starts
      // one cell (25 by 24 pixels) back so the cursor slides in.
      if(!blocked) {
         scrolling = true;
         scrollStartY = 0;
         // Offsets accumulate, so repeated quick moves stack before updateShake eases them out.
         scrollOffsetX += -dx*25;
         scrollOffset += -dy*24;
         if(notify && cursorX2 >= 0 && cursorX2 < 8) {
            applyCursorChoice();
         }
      }

   }

   private static void enqueueMessage(int textIndex, int y, int frame) {
      // The queue holds at most 8 messages; further requests are silently dropped.
      if(animationCount < 8) {
         PooledObject entry = animations[animationCount];
         entry.elapsed = 0;
         entry.y = y;
         entry.started = false;
         entry.textIndex = textIndex;
         // A negative textIndex makes an empty entry whose duration -1 is already over when
         // elapsed is 0.
         if(textIndex < 0) {
            entry.length = 0;
            entry.revealTime = -1;
            entry.riseTime = -1;
            entry.fadeTime = -1;
            entry.duration = -1;
         } else {
            entry.length = texts[textIndex].length();
            // Each letter adds 50 ms after a 200 ms start; e.g. a 5-letter text reveals in 400 ms
            // and lasts 1400 ms in total.
            entry.revealTime = 200+(entry.length-1)*50;
            entry.riseTime = 500;
            entry.fadeTime = 500;
            entry.duration = entry.revealTime+entry.riseTime+entry.fadeTime;
         }

         entry.iconFrame = -1;
         // Only the head of the queue is started when it is added; later entries wait.
         if(animationCount == 0) {
            startFirstMessage();
         }

         ++animationCount;
      }

   }

   private static void startFirstMessage() {
      PooledObject first = animations[0];
      if(!first.started) {
         markDone(animations[0]);
      }

   }

   private static void markDone(PooledObject entry) {
      entry.elapsed = 0;
      entry.started = true;
   }

   private static boolean isActive(PooledObject entry) {
      return entry.elapsed <= entry.duration;
   }

   private static boolean isDone(PooledObject entry) {
      return entry.started;
   }

   private static boolean isPastHold(PooledObject entry) {
      return entry.elapsed >= entry.revealTime;
   }

   private static boolean advance(PooledObject entry, int elapsed) {
      entry.elapsed += elapsed;
      return entry.elapsed <= entry.duration;
   }

   // letters drop in one by one, then the text rises, then it spreads apart
   private static void drawMessage(PooledObject entry) {
      if(isActive(entry)) {
         String text = texts[entry.textIndex];
         int textWidth = stringWidth2(8196, text);
         int lineHeight = getFontHeight(8196);
         int left = 120-(textWidth>>1);
         if(entry.iconFrame > -1) {
            drawFrame(entry.iconFrame, 120, 150, 3, 0);
         }

         if(entry.elapsed < entry.revealTime) {
            int shown = 0;
            int shownWidth = 0;
            int count = entry.length;

            // the longest prefix whose letters have already landed
            while(count > 0) {
               // Letter count-1 finishes landing at 200+count*50 ms, so this finds how many
               // letters are settled.
               if(entry.elapsed < 200+count*50) {
                  count--;
                  continue;
               }

               String prefix = text.substring(0, count);
               shownWidth = stringWidth2(8196, prefix);
               drawString(8196, prefix, left, entry.y, 36);
               shown = count;
               break;
            }

            // Falling letters are clipped to the top 150 pixels, and the clip is restored to the
            // full 240 by 300 screen afterwards.
            setClipRect(0, 0, 240, 150);

            for(int index = shown; index < entry.length; ++index) {
               int start = index*50;
               int end = 200+(index+1)*50;
               if(entry.elapsed >= start && entry.elapsed <= end) {
                  String letter = text.substring(index, index+1);
                  // A letter first drops from one line above to one line below, then settles back
                  // to its rest position over the second half.
                  if(entry.elapsed <= (end+start)/2) {
                     int span = (end+start)/2-start;
                     int remaining = (end+start)/2-entry.elapsed;
                     drawString(8196, letter, left+shownWidth, entry.y-lineHeight+lineHeight*2*remaining/span, 36);
                  } else {
                     int span = (end+start)/2-start;
                     int remaining = end-entry.elapsed;
                     drawString(8196, letter, left+shownWidth, entry.y-lineHeight*remaining/span, 36);
                  }

                  shownWidth += stringWidth2(8196, letter);
               }
            }

            setClipRect(0, 0, 240, 300);
            return;
         }

         if(entry.elapsed < entry.revealTime+entry.riseTime) {
            // The rise divides by revealTime+riseTime rather than riseTime, so the text climbs
            // less than four lines before the spread phase starts.
            drawString(8196, text, left, entry.y-4*getFontHeight(8196)*(entry.elapsed-entry.revealTime)/(entry.revealTime+entry.riseTime), 36);
            return;
         }

         int fadeTime = entry.fadeTime;
         // Spread grows from 0 to 120 pixels of extra gap over fadeTime; letters further from
         // centre x=120 sit lower.
         int spread = (entry.elapsed-(entry.duration-entry.fadeTime))*120/fadeTime;
         // The start is shifted left by half the added gaps so the spreading text stays centred.
         int x = left-(entry.length-1)*spread/2;

         for(int index = 0; index < entry.length; ++index) {
            String letter = text.substring(index, index+1);
            int letterWidth = stringWidth2(8196, letter);
            drawString(8196, letter, x, entry.y-4*getFontHeight(8196)-spread*2+abs(120-x)/4, 36);
            x += spread+letterWidth;
         }
      }

   }

   private static void setupLayout() {
      rawValues = true;
      compactLayout = false;
      tightLayout = false;
      // Board rows are 24 pixels high and the screen is 240 by 300.
      int boardHeight = 24*visibleRows();
      if(gameMode != 3 && gameMode != 4) {
         // Centres the board vertically; playType 2 with modeId2 5 keeps at least 70 pixels above
         // it.
         boardTop = 300-visibleRows()*24>>1;
         if(playType == 2 && modeId2 == 5) {
            boardTop = max(boardTop, 70);
         }

         listHeight = 16;
      } else {
         // A board taller than 240 pixels sets both compact and tight layout, which shrinks
         // panelGap to 9.
         if(boardHeight > 240) {
            tightLayout = true;
            compactLayout = true;
            boardTop = 300-(visibleRows()*24+12);
         } else if(boardHeight > 228) {
            compactLayout = true;
            boardTop = 300-(visibleRows()+1)*24;
         } else {
            boardTop = 324-visibleRows()*24>>1;
         }

         if(tightLayout) {
            listHeight = 9;
         } else {
            listHeight = 16;
         }
      }

      // The layout counts as cramped unless more than 22 pixels remain below the board plus one
      // extra row.
      if(300-(boardTop+(visibleRows()+1)*24) > 22) {
         rawValues = false;
      }

      // Sprite ids are set up after boardTop is known.
      initSpriteIds();
   }

   private static void updateSparkle(int elapsed) {
      comboScore += elapsed;
      comboTimer += elapsed;

      while(comboTimer >= 15) {
         // The value swings back and forth; when it reaches the target, the sign of animSpeed
         // flips and it heads the other way.
         if((currentSlot = approach(currentSlot, slotTimer<<2<<12, 256, 128)) == slotTimer<<2<<12) {
            slotTimer = -slotTimer;
         }

         comboTimer -= 15;
      }

      int speed = 4;
      // The animation clock stops when replayAllowed is true, runs at quarter speed with no
      // offset, and at full speed otherwise.
      if(replayAllowed) {
         speed = 0;
      } else if(offsetX3 == 0 && offsetY3 == 0) {
         speed = 1;
      }

      cost += speed*elapsed;
   }

   private static void updateSpinAngle() {
      if(rank <= 75) {
         // Values are shifted into 20.12 fixed point for approach and back after; the target
         // depends on the rank band.
         experienceNeeded = approach(experienceNeeded<<12, 12288, 1024, 3072)>>12;
      } else if(rank <= 225) {
         experienceNeeded = approach(experienceNeeded<<12, -12288, 256, 1536)>>12;
      } else {
         experienceNeeded = approach(experienceNeeded<<12, 0, 1024, 3072)>>12;
      }

      // kills selects one of four diagonal directions; other values leave spriteDx and spriteDy
      // unchanged.
      switch(itemCount) {
      case 0:
         spriteDx = experienceNeeded;
         spriteDy = -experienceNeeded;
         return;
      case 1:
         spriteDx = experienceNeeded;
         spriteDy = experienceNeeded;
         return;
      case 2:
         spriteDx = -experienceNeeded;
         spriteDy = experienceNeeded;
         return;
      case 3:
         spriteDx = -experienceNeeded;
         spriteDy = -experienceNeeded;
         return;
      default:
      }
   }

   private static void drawTimeLabel() {
      String label = getLocalizedCoins(actionTimer2+bonusScore*bonusTimer2/150);
      stringWidth2(5, label);
      int x = 220+shakeX;
      int lineHeight = getFontHeight(5);
      // The label sits about one and a half lines above the board top, or half a line if that is
      // lower.
      int y = max(boardTop-lineHeight*3/2, boardTop-lineHeight>>1);
      if(gameMode != 3 && gameMode != 4) {
         y -= 2;
      } else if(compactLayout) {
         int top = boardTop-12;
         y = max(top-lineHeight*3/2, top-lineHeight>>1);
      } else {
         int top = boardTop-24;
         y = max(top-lineHeight*3/2, top-lineHeight>>1);
      }

      drawString(5, label, x, y, 24);
   }

   private static void drawScoreRow() {
      int lineHeight = getFontHeight(5);
      int y = max(boardTop-lineHeight*3/2, boardTop-lineHeight>>1);
      if(gameMode != 3 && gameMode != 4) {
         y -= 2;
      } else if(compactLayout) {
         int top = boardTop-12;
         y = max(top-lineHeight*3/2, top-lineHeight>>1);
      } else {
         int top = boardTop-24;
         y = max(top-lineHeight*3/2, top-lineHeight>>1);
      }

      drawFrame(614, 20+shakeX, y+shakeY+(lineHeight>>1), 6, 0);
      int iconWidth = getImageWidth(614);
      drawFrame(615, 20+shakeX+iconWidth, y+shakeY+(lineHeight>>1), 6, 0);
      drawString(5, replacePlaceholder(texts[203], formatNumber(blinkTimer, texts[201]), 1), iconWidth+20+6+shakeX, y+shakeY, 20);
   }

   private static void drawBonusRow() {
      int lineHeight = getFontHeight(5);
      int y = max(boardTop-lineHeight*3/2, boardTop-lineHeight>>1);
      y -= 2;
      drawFrame(614, 20+shakeX, y+shakeY+(lineHeight>>1), 6, 0);
      int iconWidth = getImageWidth(614);
      drawFrame(615, 20+shakeX+iconWidth, y+shakeY+(lineHeight>>1), 6, 0);
      // Shows Integer.MAX_VALUE minus score instead of the score itself.
      drawString(5, replacePlaceholder(texts[203], formatNumber(Integer.MAX_VALUE-blinkTimer, texts[201]), 1), iconWidth+20+6+shakeX, y+shakeY, 20);
   }

   private static void drawCountdown(int value) {
      int centerY = boardTop>>1;
      int margin;
      drawSuitIcons((margin = max(0, 3))-10, centerY, 6);
      int right = 240-margin;
      drawNumberCard(100, right+10, centerY, value, mirrored);
      int barLeft = margin+40;
      int barWidth = right-40-barLeft;
      tileImage(839, barLeft, centerY-2, barWidth, 5);
      int countX = mirrored ? barLeft+barWidth : barLeft;
      int endX = mirrored ? barLeft : barLeft+barWidth;
      drawFrame(841, countX, centerY, 3, 0);
      drawFrame(840, endX, centerY, 3, 0);
      // Counts 3, 2, 1 as beatCount advances.
      drawString(5, (new StringBuffer()).append("").append(3-(beatCount%3+1)+1).toString(), countX, centerY-(getFontHeight(5)>>1), 17);
      // spinAngle is 20.12 fixed point; a magnitude of 5000 moves the marker to the end of the
      // half bar.
      int markerX = barLeft+(barWidth>>1)+(pageX>>12)*(barWidth>>1)/5000;
      if(opponentTimer > 0) {
         // Plays the end animation, one frame per 50 ms of the 450 ms timer.
         drawAnchored(850+(450-opponentTimer)/50, markerX, centerY, 3, 0);
         return;
      }

      if(!ending) {
         drawAnchored(842, markerX, centerY-3, 3, 0);
         drawAnchored(843+drawCount/50%7, markerX, centerY-3, 3, 0);
      }

   }

   private static void drawBonusCounter() {
      int lineHeight = getFontHeight(5);
      int y = max(boardTop-lineHeight*3/2, boardTop-lineHeight>>1);
      if(gameMode != 3 && gameMode != 4) {
         y -= 2;
      } else if(compactLayout) {
         int top = boardTop-12;
         y = max(top-lineHeight*3/2, top-lineHeight>>1);
      } else {
         int top = boardTop-24;
         y = max(top-lineHeight*3/2, top-lineHeight>>1);
      }

      drawFrame(616, 20+shakeX, y+shakeY+(lineHeight>>1), 6, 0);
      drawString(5, formatTime(bonusValue), 30+shakeX+6, y+shakeY, 20);
   }

   private static void drawBestRow() {
      int lineHeight = getFontHeight(5);
      int y = max(boardTop-lineHeight*3/2, boardTop-lineHeight>>1);
      if(gameMode != 3 && gameMode != 4) {
         y -= 2;
      } else if(compactLayout) {
         int top = boardTop-12;
         y = max(top-lineHeight*3/2, top-lineHeight>>1);
      } else {
         int top = boardTop-24;
         y = max(top-lineHeight*3/2, top-lineHeight>>1);
      }

      getImageWidth(616);
      int x = 120-(stringWidth2(5, formatTime(pausePage-rightOwned))>>1)+shakeX;
      drawFrame(616, x, y+shakeY+(lineHeight>>1), 10, 0);
      drawString(5, formatTime(pausePage-rightOwned), x, y+shakeY, 20);
   }

   private static void drawResultRow(int mode) {
      // The result row is only drawn during the first 1500 ms, and it flashes between 600 and 800
      // ms in four 50 ms frames.
      if(eventTime < 1500) {
         int y = mode == 2101?75:boardTop+72;
         int value = mode == 2101?bonusLevel2:maxLineWidth;
         int lineHeight = getFontHeight(5);
         drawFrame(482, 90, y-(lineHeight>>1), 3, 0);
         drawString(5, replacePlaceholder(texts[198], formatNumber(value, texts[201]), 1), 126, y-lineHeight, 20);
         int textWidth = stringWidth2(5, replacePlaceholder(texts[198], formatNumber(value, texts[201]), 1));
         if(eventTime >= 600 && eventTime < 800) {
            int frame = eventTime-600;
            drawAnchored(483+frame/50, 90, y-(lineHeight>>1), 3, 0);
            drawFrame(487+frame/50, 126+(textWidth>>1), y-(lineHeight>>1), 3, 0);
         }
      }

   }

   private static void drawBonusFlash() {
      if(eventTime >= 600 && eventTime < 800) {
         int frame = eventTime-600;
         int x = 60;
         if(weatherType == 2) {
            x += 120;
         }

         int y = boardTop>>1;
         drawFrame(487+frame/50, x, y, 3, 0);
      }

   }

   private static void drawBarFrame() {
      int row = rowCount+1;
      int y = boardTop+row*24;
      tileImage(800, 20, y-2, 200, 4);
      drawFrame(801, 20, y, 6, 0);
      drawFrame(801, 220, y, 10, 4);
   }

   private static void drawBarFill() {
      int row = rowCount+1;
      int y = boardTop+row*24;
      // The left bar grows by 25 pixels per 150 units of repeatCount, and the right bar shrinks
      // from the right edge by the same rule using repeatStep.
      tileImage(800, 20, y-2, 25*repeatCount/150, 4);
      int rightStart = 200-25*repeatStep/150;
      tileImage(800, rightStart+20, y-2, 200-rightStart, 4);
      drawFrame(801, 20, y, 6, 0);
      drawFrame(801, 220, y, 10, 4);
   }

   private static void drawFooter(int unused) {
      drawFrame(742, 120, boardTop+visibleRows()*24+listHeight+1, 3, 0);
      if(gameMode == 3 || gameMode == 4) {
         int gap = compactLayout?10:16;
         drawFrame(742, 120, boardTop-gap, 3, 0);
      }

   }

   private static void drawBlinkLabel() {
      int y;
      drawFrame(822, 120, y = boardTop+visibleRows()*24, 33, 1);
   }

   private static void drawHintRow(boolean unused) {
      int y = boardTop+visibleRows()*24+listHeight;
      int frame = gameMode == 2?748:746;
      drawFrame(744, 45, y, 3, 0);
      if(musicTrack != -1) {
         drawFrame(frame, 195, y, 3, 0);
      }

   }

}
