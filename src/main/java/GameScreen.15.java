import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

   private static void rebuildLayout(boolean keepLevel, boolean reuse, boolean animate) {
      layoutReady = false;
      eventDropping = false;
      itemRowCount = 1;
      switch(gameMode) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
         // Gated modes 0..4 show gateTable[mode] + 1 rows, capped at 20. For example, a gate value
         // of 3 gives 4 rows, and a gate value of 25 gives 20.
         itemRowCount = min(gateTable[gameMode] + 1, 20);
         break;
      case 5:
         // Modes 5 and 6 always show a single row. The row is marked unusable through hasNone
         // unless the matching owned flag is exactly 1.
         if(leftOwned != 1) {
            eventDropping = true;
         }

         itemRowCount = 1;
         break;
      case 6:
         if(rightOwned != 1) {
            eventDropping = true;
         }

         itemRowCount = 1;
      }

      // Every one of the five entries gets the cap computed from the current gameMode, not from
      // its own index. gateTable must therefore hold at least gameMode + 1 entries.
      for(int mode = 0; mode < 5; ++mode) {
         unlockedLevels[mode] = min(gateTable[gameMode] + 1, 20);
      }

      buildMenuLayout(true);
      if(keepLevel) {
         if(levelIndex2 >= 0) {
            int previous = levelIndex2;
            // levelIndex2 is clamped to the last row, while snapItem still receives the unclamped
            // earlier value.
            if(levelIndex2 >= itemRowCount) {
               levelIndex2 = itemRowCount - 1;
            }

            snapItem(0, previous);
         }

         saveState();
      } else if(gameMode < 5) {
         snapItem(0, unlockedLevels[gameMode]);
      }

      layoutReady = true;
   }

   private static void buildMenuLayout(boolean animate) {
      int rows = itemRowCount;
      resetWidgets();
      // All positions assume a 300-pixel-tall screen. The list height is whatever remains after
      // the footer (at least 36), the top margin of 18, the 38-pixel header strip, the font line
      // and a gap of 22.
      listHeight = 300 - max(getFontHeight(3), 36) - 18 - 38 - getFontHeight(3) - 22;
      // The list is centred vertically but pushed down so it never overlaps the header, and never
      // extends into the footer. The max with the header bound wins when the two conflict.
      int listY = max(18 + getFontHeight(3) + 38 + 22, min(300 - listHeight >> 1, 300 - max(getFontHeight(3), 36) - listHeight));
      layoutItem(0, rows, false, true, 5, 20, 30, listY, 180, listHeight);
      getFontHeight(3);
      int headerY = 18 + (getFontHeight(8196) >> 1);
      layoutItem(6, 7, true, false, 5, 20, 0, headerY - 19, 240, 38);
      if(animate) {
         snapItem(6, gameMode);
      }

      addButton(1, null, 5, 6, 0, headerY, 37, 42);
      addButton(2, null, 5, 10, 240, headerY, 37, 42);
      addButton(3, null, 5, 33, 120, listY, 42, 42);
      addButton(4, null, 5, 17, 120, listY + listHeight, 42, 42);
      addButton(5, null, 5, 3, 0, 0, 1, 1);
      // Raising the sprites in this order leaves the two header arrows and sprite 5 drawn above
      // the list.
      moveToBack(1);
      moveToBack(2);
      moveToBack(5);
   }

   private static void applyModeChange() {
      if(layoutReady) {
         // The mode change is ignored while rebuildLayout is still running, because layoutReady is
         // false until its final step.
         int newMode = selectedIndexOf(6);
         if(gameMode != newMode) {
            int selected = selectedIndexOf(0);
            // The row selected in the mode being left is remembered, so switching back to it
            // restores that row.
            if(gameMode < 5) {
               unlockedLevels[gameMode] = selected;
            }

            gameMode = selectedIndexOf(6);
            eventDropping = false;
            int removed;
            if((removed = indexOfId(0)) != -1) {
               int kept = 0;

               // Since kept is always 0, this loop removes every effect, not just the ones tied to
               // the removed sprite.
               for(int e = 0; e < effectCount; ++e) {
                  if(kept == 0) {
                     effects[e] = null;

                     for(int k = e; k < effectCount - 1; ++k) {
                        effects[k] = effects[k + 1];
                     }

                     --effectCount;
                     --e;
                  }
               }

               releaseWidget(widgets[removed]);
               widgets[removed] = null;

               // Sprites are kept contiguous. Every stored sprite index above the removed one must
               // drop by one, including the columnHeights2 entries and the activeItem,
               // pressedSprite, focusedSprite and fadeTimer indices.
               for(int k = removed; k < spriteCount - 1; ++k) {
                  widgets[k] = widgets[k + 1];
               }

               int pos;
               for(pos = 0; pos < spriteCount && drawOrder[pos] != removed; ++pos) {
               }

               for(int k = pos; k < spriteCount - 1; ++k) {
                  drawOrder[k] = drawOrder[k + 1];
               }

               --spriteCount;

               for(int k = 0; k < spriteCount; ++k) {
                  if(drawOrder[k] > removed) {
                     --drawOrder[k];
                  }
               }

               // If the active sprite itself was removed, it is cleared rather than shifted.
               if(focusIndex == removed) {
                  focusIndex = -1;
               }

               if(focusIndex > removed) {
                  --focusIndex;
               }

               if(pressedSprite > removed) {
                  --pressedSprite;
               }

               if(focusedSprite > removed) {
                  --focusedSprite;
               }

               if(scrollY > removed) {
                  --scrollY;
               }
            }

            switch(gameMode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
               itemRowCount = min(gateTable[gameMode] + 1, 20);
               break;
            case 5:
               if(leftOwned != 1) {
                  eventDropping = true;
               }

               itemRowCount = 1;
               break;
            case 6:
               if(rightOwned != 1) {
                  eventDropping = true;
               }

               itemRowCount = 1;
            }

            // The y position is the same formula that buildMenuLayout uses, so the rebuilt list
            // lines up with the original layout.
            layoutItem(0, itemRowCount, false, true, 5, 20, 30, max(18 + getFontHeight(3) + 38 + 22, min(300 - listHeight >> 1, 300 - max(getFontHeight(3), 36) - listHeight)), 180, listHeight);
            if(gameMode < 5) {
               snapItem(0, unlockedLevels[gameMode]);
            }

         }
      }
   }

   private static void beginLevel() {
      // A mode the player does not own (hasNone) cannot be started.
      if(!eventDropping) {
         bonusTimer2 = 0;
         int selected = selectedIndexOf(0);
         levelIndex2 = selected;
         playType = 1;
         returnToFirstStage();
      }
   }

   private static void resetAll() {
      unlockMask = 0;
      cloudCount = 0;
      skyColor = 0;
      currentLevel = 0;
      levelOffset = 0;
      visibleMask = 0;
      eventX = 0;
      eventY = 0;
      drawCount = 0;
      fillArray(activeSlots, 0);
      fillArray(itemTable, 0);
      fillArray(lineD, 0);
      fillArray(doorCounters, 0);
      fillArray(extraSlots, 0);
      fillArray(activeFlags, 0);
      fillArray(bestScores, 0);
      bonusLevel2 = 0;
      targetIndex = 0;
      lineD[0] = 1;
      fillArray(gateTable, 0);
      leftOwned = 0;
      rightOwned = 0;
      keyBase = 0;
      achievementMask = 0;
      availableMask = 0;
      cellTotal = 0;
      resetState();
      resetState2();
   }

   // Reads the "col" record in the same field order that saveState writes it.
   private static boolean loadState() {
      // Fields are cleared first, so a missing record leaves everything at its reset values and a
      // record that ends early keeps zeros for every field after the last one read.
      resetAll();
      byte[] data;
      if((data = readRecord("col")) == null) {
         return false;
      } else {
         try {
            byteIn = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(byteIn);
            cloudCount = dataIn.readByte();
            skyColor = dataIn.readByte();
            currentLevel = dataIn.readByte();
            levelOffset = dataIn.readByte();
            unlockMask = dataIn.readInt();
            visibleMask = dataIn.readInt();
            eventX = dataIn.readInt();
            eventY = dataIn.readInt();
            drawCount = dataIn.readInt();

            // The field order and widths here must match saveState exactly. Adding or moving a
            // field breaks every stored "col" record, because nothing in the record marks where
            // each field begins.
            for(int k = 0; k < 14; ++k) {
               itemTable[k] = dataIn.readInt();
            }

            for(int k = 0; k < 7; ++k) {
               lineD[k] = dataIn.readInt();
            }

            for(int k = 0; k < 11; ++k) {
               activeSlots[k] = dataIn.readByte();
            }

            for(int k = 0; k < 7; ++k) {
               doorCounters[k] = dataIn.readByte();
            }

            for(int k = 0; k < 7; ++k) {
               bestScores[k] = dataIn.readInt();
            }

            for(int k = 0; k < 7; ++k) {
               gateTable[k] = dataIn.readInt();
            }

            bonusLevel2 = dataIn.readInt();
            targetIndex = dataIn.readInt();

            for(int k = 0; k < 5; ++k) {
               activeFlags[k] = dataIn.readInt();
            }

            for(int k = 0; k < 8; ++k) {
               extraSlots[k] = dataIn.readInt();
            }

            keyBase = dataIn.readInt();
            leftOwned = dataIn.readInt();
            rightOwned = dataIn.readInt();
            achievementMask = dataIn.readInt();
            availableMask = dataIn.readInt();
            cellTotal = dataIn.readInt();
            byteIn = null;
            dataIn = null;
         } catch (Exception e) {
         }

         // This returns true whenever a record exists, even if reading it threw partway through.
         return true;
      }
   }

   /**
    * Fields written with writeByte keep only their low 8 bits, so currentLevel, levelOffset,
    * powerup1, powerup2, activeSlots and doorCounters must stay within -128..127 to survive a save
    * and load.
    */
   private static void saveState() {
      try {
         outputBuffer = new ByteArrayOutputStream();
         dataOut = new DataOutputStream(outputBuffer);
         dataOut.writeByte(cloudCount);
         dataOut.writeByte(skyColor);
         dataOut.writeByte(currentLevel);
         dataOut.writeByte(levelOffset);
         dataOut.writeInt(unlockMask);
         dataOut.writeInt(visibleMask);
         dataOut.writeInt(eventX);
         dataOut.writeInt(eventY);
         dataOut.writeInt(drawCount);

         for(int k = 0; k < 14; ++k) {
            dataOut.writeInt(itemTable[k]);
         }

         for(int k = 0; k < 7; ++k) {
            dataOut.writeInt(lineD[k]);
         }

         for(int k = 0; k < 11; ++k) {
            dataOut.writeByte(activeSlots[k]);
         }

         for(int k = 0; k < 7; ++k) {
            dataOut.writeByte(doorCounters[k]);
         }

         for(int k = 0; k < 7; ++k) {
            dataOut.writeInt(bestScores[k]);
         }

         for(int k = 0; k < 7; ++k) {
            dataOut.writeInt(gateTable[k]);
         }

         dataOut.writeInt(bonusLevel2);
         dataOut.writeInt(targetIndex);

         for(int k = 0; k < 5; ++k) {
            dataOut.writeInt(activeFlags[k]);
         }

         for(int k = 0; k < 8; ++k) {
            dataOut.writeInt(extraSlots[k]);
         }

         dataOut.writeInt(keyBase);
         dataOut.writeInt(leftOwned);
         dataOut.writeInt(rightOwned);
         dataOut.writeInt(achievementMask);
         dataOut.writeInt(availableMask);
         dataOut.writeInt(cellTotal);
         byte[] data = outputBuffer.toByteArray();
         outputBuffer = null;
         dataOut = null;
         // The record is written only after every field has been serialized. Any exception before
         // this point skips the write and leaves the previously stored record unchanged.
         writeRecord("col", data);
      } catch (Exception e) {
      }
   }

   private static void setPhase(int newPhase, int limit) {
      // Phase setup applies only when gameMode2 is 2. In any other mode the call does nothing.
      if(playType == 2) {
         turn = 0;
         isConfirming = false;
         hasPlayedBefore = false;
         goalAchieved = true;
         phase = newPhase;
         isPhaseActive = false;
         switch(newPhase) {
         case 0:
            pausePage = limit;
            break;
         case 1:
            rowCount = limit;
            repeatCount = 0;
            repeatStep = 0;
            break;
         case 2:
            rowCount = limit;
            break;
         case 3:
            bonusKind = limit;
            break;
         case 4:
            // Phase 4 takes no limit and returns before any state beyond the shared resets is
            // changed.
            return;
         case 5:
            maxTurns = limit;
         }

      }
   }

   private static void advancePhase(int delta) {
      if(goalAchieved) {
         turn += delta;
         if(!isConfirming && !hasPlayedBefore) {
            int column = 0;
            switch(phase) {
            case 0:
               if(turn >= pausePage) {
                  isConfirming = true;
               }
               break;
            case 1:
               for(column = 0; column < 8; ++column) {
                  // Each row of the board holds 8 cells, so the index is rowCount * 8 + column.
                  // For example, row 2, column 3 is cell 19.
                  int cell = (rowCount << 3) + column;
                  if(cellValue(cell) != -1 && cellValue(cell) != 48) {
                     isConfirming = true;
                     isPhaseActive = true;
                     // The two counters measure the distance, in steps of 150, from the first
                     // occupied column to the left and right edges. For column 0 that gives 75 and
                     // 1125.
                     repeatCount = (column + 1) * 150 - 75;
                     repeatStep = (8 - column) * 150 - 75;
                     break;
                  }
               }
               break;
            case 2:
               // The phase completes once all 8 cells of the row report -1 from cellValue.
               for(column = 0; column < 8 && cellValue((rowCount << 3) + column) == -1; ++column) {
               }

               if(column == 8) {
                  isConfirming = true;
               }
               break;
            case 3:
               if(coinCount >= bonusKind) {
                  hasPlayedBefore = true;
               }
               break;
            case 5:
               // Case 5 falls through into case 4, which does nothing.
               if(beatCount > maxTurns) {
                  isConfirming = true;
               }
            case 4:
            }
         }

         if(isPhaseActive) {
            // The flash sweep ends once both counters have run down to 0.
            if(repeatCount == 0 && repeatStep == 0) {
               isPhaseActive = false;
               return;
            }

            repeatCount -= delta;
            repeatStep -= delta;
            int y = boardTop + (rowCount + 1) * 24;
            if(repeatCount < 0) {
               repeatCount = 0;
            } else {
               // Every 150 counter units moves the flash 25 pixels. The left sweep starts at x =
               // 20 and the right sweep ends at x = 220.
               int x = 20 + 25 * repeatCount / 150;
               spawnFlash(x, y);
            }

            if(repeatStep < 0) {
               repeatStep = 0;
               return;
            }

            spawnFlash(220 - 25 * repeatStep / 150, y);
         }
      }

   }

   private static void setColumnMode(int key) {
      // Key 2069 opens the dialog directly on the two-list screen, columnMode 2. Every other key
      // opens it on the chooser.
      if(key == 2069) {
         columnMode = 2;
      } else {
         columnMode = 0;
      }

      ready = false;
   }

   private static void buildScreen() {
      ready = false;
      resetWidgets();
      if(columnMode == 1) {
         layoutItem(3, 11, true, false, 5, 20, 30, 59, 180, 80);
         resetItemSpeed(3, 1536);
         setItemSpeed(3, 300);
         addButton(6, null, 5, 20, 10, 59, 220, 80);
         focusById(3);
         showMessage(texts[251]);
         setMessageStyle(0);
         matrixA[0] = 126;
         matrixA[1] = 102;
         matrixA[2] = 26;
         matrixA[3] = 26;
         setMessageMargins(matrixA, 15);
         messagePanel[10] = 0;
         dialog[10] = 0;
         ready = true;
      } else if(columnMode == 2) {
         // Both lists are sized to 3 + keyBase + 1 entries and sit 46 pixels apart vertically,
         // inside a block of 90 + 20 + 16 pixels that is centred on the 300-pixel screen beneath
         // the title font.
         layoutItem(4, 3 + keyBase + 1, true, false, 5, 20, 30, (300 - (getFontHeight(8196) + 90 + 20 + 16) >> 1) + getFontHeight(8196) + 30, 180, 80);
         snapItem(4, bonusLevel2);
         setItemSpeed(4, 300);
         layoutItem(5, 3 + keyBase + 1, true, false, 5, 20, 30, (300 - (getFontHeight(8196) + 90 + 20 + 16) >> 1) + getFontHeight(8196) + 30 + 16 + 30, 180, 80);
         snapItem(5, targetIndex);
         setItemSpeed(5, 300);
         resetItemSpeed(4, 1536);
         resetItemSpeed(5, 1536);
         focusById(4);
      } else if(columnMode == 3) {
         layoutItem(9, 5, true, false, 5, 20, 30, 59, 180, 80);
         resetItemSpeed(9, 1536);
         setItemSpeed(9, 300);
         focusById(9);
         refreshTitlePanel();
         showMessage(texts[262]);
         setMessageStyle(0);
         matrixA[0] = 166;
         matrixA[1] = 56;
         matrixA[2] = 26;
         matrixA[3] = 26;
         setMessageMargins(matrixA, 15);
         messagePanel[10] = 0;
         dialog[10] = 0;
         ready = true;
      }

      if(columnMode != 0) {
         int leftX = 0;
         int leftY = 0;
         int rightX = 0;
         int rightY = 0;
         if(columnMode == 1) {
            leftX = 10;
            leftY = 74;
            rightX = 230;
            rightY = 74;
         } else if(columnMode == 2) {
            leftX = 10;
            leftY = (300 - (getFontHeight(8196) + 90 + 20 + 16) >> 1) + getFontHeight(8196) + 30 + getImageHeight(494) / 4;
            rightX = 230;
            rightY = (300 - (getFontHeight(8196) + 90 + 20 + 16) >> 1) + getFontHeight(8196) + 30 + getImageHeight(494) / 4;
         } else if(columnMode == 3) {
            leftX = 10;
            leftY = 78;
            rightX = 230;
            rightY = 78;
         }

         if(columnMode == 2) {
            int firstRowY = (300 - (getFontHeight(8196) + 90 + 20 + 16) >> 1) + getFontHeight(8196) + 30 + (getImageHeight(494) >> 1);
            addButton(10, null, 5, 3, 10, firstRowY, 42, 42);
            addButton(11, null, 5, 3, 230, firstRowY, 42, 42);
            int secondRowY = (300 - (getFontHeight(8196) + 90 + 20 + 16) >> 1) + getFontHeight(8196) + 30 + 16 + 30 + (getImageHeight(502) >> 1);
            addButton(12, null, 5, 3, 10, secondRowY, 42, 42);
            addButton(13, null, 5, 3, 230, secondRowY, 42, 42);
         } else {
            addButton(10, null, 5, 3, leftX, leftY, 42, 42);
            addButton(11, null, 5, 3, rightX, rightY, 42, 42);
         }

         navigationEnabled = true;
      } else {
         navigationEnabled = false;
      }
   }

   private static void refreshDialog() {
      if(columnMode == 1 || columnMode == 3) {
         // The sound and relabel run only when the selection differs from lastChoice, so holding a
         // position does not retrigger them.
         dropTimer2 = selectedIndexOf(columnMode == 1?3:9);
         if(lastChoice != dropTimer2) {
            playSound(2, 1, 1);
            if(columnMode == 1) {
               refreshTitlePanel();
               // Labels start at index 251 for mode 1 and at index 262 for mode 3. The selection
               // index must stay inside the strings array of 267 entries.
               String label = texts[251 + dropTimer2];
               showMessage(label);
               setMessageStyle(0);
               matrixA[0] = 126;
               matrixA[1] = 102;
               matrixA[2] = 26;
               matrixA[3] = 26;
               setMessageMargins(matrixA, 15);
               messagePanel[10] = 0;
               dialog[10] = 0;
            } else if(columnMode == 3) {
               refreshTitlePanel();
               String label = texts[262 + dropTimer2];
               showMessage(label);
               setMessageStyle(0);
               matrixA[0] = 166;
               matrixA[1] = 56;
               matrixA[2] = 26;
               matrixA[3] = 26;
               setMessageMargins(matrixA, 15);
               messagePanel[10] = 0;
               dialog[10] = 0;
            }

            lastChoice = dropTimer2;
         }
      }

   }

   private static String dialogLabel(int index) {
      return index == 0?texts[247]:(index == 1?texts[248]:(index == 2?texts[249]:null));
   }

   private static void handleKey(int key, int delta) {
      boolean isBack = key == 4;
      boolean isSelect = key == 1 || key == 3;
      boolean isMove = key == 2;
      if(isSelect && columnMode == 2) {
         setDefaultCursors();
      } else if(columnMode != 2 && isBack) {
         cursorReset = true;
      } else {
         if(columnMode == 0) {
            if(isMove) {
               // wrap the choice into 0..2
               dialogChoice2 = (byte)((dialogChoice2 + delta) % 3);
               // Java's % can return a negative result, so a negative value is shifted back into
               // the range 0..2.
               if(dialogChoice2 < 0) {
                  dialogChoice2 += 3;
               }
            } else if(isSelect) {
               if(dialogChoice2 == 0) {
                  columnMode = 1;
                  buildScreen();
                  return;
               }

               if(dialogChoice2 == 1) {
                  columnMode = 2;
                  buildScreen();
                  return;
               }

               if(dialogChoice2 == 2) {
                  columnMode = 3;
                  buildScreen();
               }
            }
         } else {
            if(columnMode == 1) {
               if(isSelect) {
                  handleKeyAction(3);
                  return;
               }
            } else if(columnMode == 3 && isSelect) {
               handleKeyAction(9);
            }

         }
      }
   }

   private static void handleBack(int actualKey) {
      if(cursorReset) {
         cursorReset = false;
         // The dialog closes and saves from the chooser, or from the two-list screen when it was
         // opened with key 2069. Any other sub-screen returns to the chooser instead.
         if(columnMode == 0 || actualKey == 2069 && columnMode == 2) {
            saveState();
            popScreen();
            resetWidgets();
            if(actualKey == 2069 && markSecondary) {
               gameTime = 0;
               restoreScreen();
               return;
            }
         } else if(columnMode == 1 || columnMode == 2 || columnMode == 3) {
            columnMode = 0;
            refreshTitlePanel();
            clearPanels();
            buildScreen();
         }
      }

   }

   // Spawns one frame of the goal-row flash sweep at screen x, y (4-frame flash, 200 ms).
   private static void spawnFlash(int x, int y) {
      spawnObject(25, 200, x << 12, y << 12, 0, 0, 0);
   }

   // Returns to the world map after the avatar screen, keeping the map camera.
   private static void restoreScreen() {
      needsRedraw2 = true;
      showScreen(2101, true);
   }
}
