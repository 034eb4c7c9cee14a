import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	// 현재 동작 상태에 따라 목록, 탭, 선택 패널을 그린다
    private static void drawCurrentScreen(int index) {
		int slot = widgets[index].id;
		int drawX = getScreenX(index);
		int drawY = getScreenY(index);
		int width = widgets[index].width;
		int height = widgets[index].height;
		// The low 10 bits give the fractional part of the offset, used to shift rows smoothly
		// between whole items; the high bits give the whole item.
		int frameIndex = getItemOffset(index) 
				&  1023;
		int frame = clampIndex(index,
				getItemOffset(index) 
						>> 10);
		boolean wrap = widgets[index].data[1] != 0;
		// Without wrap, a negative offset marks the strip as before its first item, and frame -1
		// moves every drawn row one step.
		if (!wrap && getItemOffset(index) < 0) {
			frame = -1;
		}

		if (currentScreen() == 2144) {
			int rowHeight = labelWidth + 18;
			for (int currentRow = frame - 1; currentRow <= frame + 2; ++currentRow) {
				// Row spacing is scaled by the fraction, for example with rowHeight 100 and
				// fraction 512 the rows shift left by 50 px.
				int rowOffset = (currentRow - frame) * rowHeight
						- (frameIndex * rowHeight >> 10);
				// The % operator keeps the sign, so negative rows are brought back into 0..9
				// before they pick a mask bit and a string.
				int row = currentRow % 10;
				if (row < 0) {
					row += 10;
				}
				int bit = 1 << row;
				// A row counts as visible only when its bit is set in visibleMask, and this picks
				// between image groups 870+ and 880+.
				boolean visible = (bit & visibleMask) == bit;
				int labelCenterX = rowOffset + 120;
				int panelTop = 300 - panelHeight >> 1 >> 1;
				int panelWidth = labelWidth;
				int panelH = panelHeight;
				drawPanel(18,
						labelCenterX - (panelWidth >> 1),
						panelTop,
						panelWidth, panelH,
						true);
				int panelLeft = labelCenterX - (labelWidth >> 1);
				int innerTop = panelTop + aiState + (aiState + getFontHeight(8196));
				drawPanel(27, panelLeft + 9,
						innerTop,
						panelWidth - 18,
						panelH - ((aiState << 1)
								+ 9
								+ getFontHeight(8196)),
						true);
				drawFrame((visible ? 870 : 880) + row, labelCenterX,
						innerTop + aiState, 17, 0);
				drawString(8196,
						texts[row + 98],
						labelCenterX,
						innerTop - getFontHeight(8196),
						17);
			}

			labelOffset = -(frameIndex * rowHeight >> 10);
			// The scene is drawn inside the panel only when the selected label is the one the
			// scene belongs to.
			if (lastLabel == currentLabel) {
				int labelX = (currentLabel - frame) * rowHeight + labelOffset;
				int textTop = (300 - panelHeight >> 1 >> 1) + getFontHeight(8196);
				int originY = textTop + 61 + 2 * aiState + 9;
				moveText(120 - (labelWidth >> 1) 
								+ labelX 
								+ 18,
						originY);
				drawTextBox(boxWidth,
						boxX,
						boxY,
						scrollPos >> 10);
			}

			if (showScrollbar) {
				drawScrollArrows(currentPage > 0 || scrollPos > 0,
						currentPage < pageCount - 1);
			}

			menuScroll = -(frameIndex * rowHeight >> 10);
		} else if (currentScreen() != 2160 && previousScreen() != 2160) {
			if (currentScreen() == 2096) {
				if (slot == 0) {
					setClipRect(drawX, drawY, width, height);
					int rowHeight = menuTop();
					if (itemRowCount > 1) {
						int range = gameTime / rowHeight;
						for (int item = frame - range;
								item <= frame + range;
								++item) {
							int rowOffset = (item - frame) * rowHeight
									- (frameIndex * rowHeight >> 10);
							// Rows other than the selected one are pushed further away from centre
							// by its distance from half a row, which opens a gap around the
							// selected button.
							if (item != selectedIndexOf(0)) {
								int selectedOffset = abs((selectedIndexOf(0) - frame) * rowHeight
										- (frameIndex * rowHeight >> 10));
								if (rowOffset < 0) {
									rowOffset -= abs(selectedOffset - (rowHeight >> 1));
								} else {
									rowOffset += abs(selectedOffset - (rowHeight >> 1));
								}
							}

							if (item >= 0
									&& item < itemRowCount) {
								String label = replacePlaceholder(texts[49],
										new StringBuffer()
												.append("")
												.append(item + 1)
												.toString(),
										1);
								drawPanel(120,
										drawY + (height >> 1) + rowOffset,
										stringWidth2(8196, label) + 30,
										item == selectedIndexOf(0));
								drawString(8196,
										label,
										120,
										drawY + (height >> 1) + rowOffset
												- (getFontHeight(8196) >> 1),
										17);
							}
						}
					} else if (!eventDropping) {
						// Inside this branch hasNone is always false, so the label is always
						// strings[23].
						String label;
						if (eventDropping) {
							label = texts[56];
						} else {
							label = texts[23];
						}
						int slotIndex;
						drawPanel(120, drawY + (height >> 1),
								stringWidth2(8196, label) + 30,
								slot == -1 ? focusIndex == -1
										: (slotIndex = indexOfId(slot)) != -1 && focusIndex == slotIndex);
						drawString(8196, label, 120,
								drawY + (height >> 1) - (getFontHeight(8196) >> 1), 17);
					} else if (eventDropping) {
						drawFrame(40, 120,
								drawY + (height >> 1),
								3, 0);
					}

					setClipRect(0, 0, 240, 300);
				}

				if (slot == 6) {
					setClipRect(drawX, drawY, width, height);

					for (int tab = frame - 1;
							tab <= frame + 1;
							++tab) {
						int tabOffset = (tab - frame) * 240
								- (frameIndex * 240 >> 10);
						// Seven tabs wrap around, and negative values are corrected the same way
						// as the rows.
						int tabIndex = tab % 7;
						if (tabIndex < 0) {
							tabIndex += 7;
						}

						if (tabIndex >= 0 && tabIndex < 7) {
							int labelCenterX = tabOffset + 120;
							String label = texts[tabIndex + 40];
							int labelWidthPx = stringWidth2(8196, label);
							int labelY = 18 + (getFontHeight(8196) >> 1);
							int tabWidth = labelWidthPx + 30;
							int tabLeft = labelCenterX - (tabWidth >> 1);
							int tabTop = labelY - 19;
							// Each tab uses three consecutive images: left cap, tiled middle,
							// right cap.
							int tabImage = 529 + tabIndex * 3;
							// 탭 왼쪽, 오른쪽 끝 이미지와 가운데 반복 이미지
							drawFrame(tabImage, tabLeft, tabTop, 20, 0);
							drawFrame(tabImage + 2, tabLeft + tabWidth, tabTop, 24, 0);
							int leftWidth = getImageWidth(tabImage);
							int middleWidth = tabWidth - leftWidth - getImageWidth(tabImage + 2);
							int middleHeight = getImageHeight(tabImage + 1);
							tileImage(tabImage + 1, tabLeft + leftWidth, tabTop,
									middleWidth, middleHeight);
							drawString(8196, label, labelCenterX, 18, 17);
						}
					}

					setClipRect(0, 0, 240, 300);
					// The level label is drawn only once the strip is resting on a whole tab.
					if (frameIndex == 0) {
						if (unlockedLevels[frame] > 0) {
							String cur = getLocalizedCoins(unlockedLevels[frame]);
							int labelX = 240 - (stringWidth2(3, cur) + 6 + 20) >> 1;
							drawFrame(481, labelX,
									56 + (getFontHeight(3) >> 1), 6, 0);
							labelX += 26;
							drawString(3, cur, labelX, 56, 20);
						}
					}
				}
				return;
			}

			drawNumberWheel(slot, frame, frameIndex, 10, drawY);
		} else {
			if (!isCRC) {
				int rowHeight = gemCount + 18;
				for (int option = frame - 1; option <= frame + 1; ++option) {
					int rowOffset = (option - frame) * rowHeight
							- (frameIndex * rowHeight >> 10);
					int row = option % 4;
					if (row < 0) {
						row += 4;
					}

					int labelCenterX = rowOffset + 120;
					int panelTop = 300 - tipIndex >> 1
							>> 1;
					int panelLeft = labelCenterX - (gemCount >> 1);
					int panelWidth = gemCount;
					int panelH = tipIndex;
					boolean unlocked = isSlotUnlocked(row);
					drawPanel(18, panelLeft,
							panelTop, panelWidth, panelH,
							true);
					int innerLeft = labelCenterX - (gemCount >> 1);
					int innerTop = panelTop + 9 + (9 + getFontHeight(8196));
					int innerHeight = panelH - (27 + getFontHeight(8196));
					// The first two options, while locked, give up one button height of the inner
					// panel for the unlock button.
					if (row < 2 && !unlocked) {
						innerHeight -= menuTop();
					}
					drawPanel(27, innerLeft + 9,
							innerTop,
							gemCount - 18,
							innerHeight - 9,
							true);
					int titleY = innerTop - getFontHeight(8196);
					int labelId = getOptionLabelId(row, unlocked);
					if (labelId > -1) {
						drawString(8196, texts[labelId], labelCenterX, titleY, 17);
					}

					if (row < 2 && !unlocked) {
						int buttonTop = innerTop + innerHeight;
						String label = texts[87];
						int labelWidthPx = stringWidth2(8196, label);
						drawPanel(labelCenterX, buttonTop + (menuTop() >> 1),
								labelWidthPx + 15,
								true);
						drawString(8196,
								label,
								labelCenterX,
								buttonTop + (menuTop()
										- getFontHeight(8196) >> 1),
								17);
					}
				}

				menuScroll = -(frameIndex * rowHeight >> 10);
				// The scene is drawn on top only when the anchored option is the target.
				if (currentScreen() != 2161
						&& aiTarget == spreadParticleTimer) {
					int anchorOffset = (spreadParticleTimer - frame) * rowHeight + menuScroll;
					int originY = (300 - tipIndex >> 1 >> 1) + getFontHeight(8196) + 27;
					moveText(120 - (gemCount >> 1) + anchorOffset + 18,
							originY);
					drawTextBox(boxWidth, boxX, boxY,
							scrollPos >> 10);
				}

				// Arrows appear only when the strip is not mid-scroll.
				if (menuScroll == 0 && ready) {
					drawScrollArrows(currentPage > 0 || scrollPos > 0,
							currentPage < pageCount - 1);
				}

			}
		}
	}

	/**
	 * Maps a position to a valid index for the sprite: without wrap it clamps to 0..count-1; with
	 * wrap it takes the position modulo count, so count must be above zero. For a negative
	 * position with count 10, -1 gives -1 - 10*((0/10)-1) = 9 and -11 gives -11 - 10*(-1-1) = 9.
	 */
	private static int clampIndex(int index, int position) {
	      boolean wrap = widgets[index].data[1] != 0;
	      int count = widgets[index].data[0];
	      if (!wrap) {
	         if (position < 0) {
	            return 0;
	         } else {
	            return position > count - 1 ? count - 1 : position;
	         }
	      } else if (position >= 0) {
	         return position % count;
	      } else {
	         // Java division truncates toward zero, so the (position + 1) / count - 1 form is what
	         // lifts negative positions into 0..count-1, for example -10 with count 10 becomes -10
	         // - 10*(-1) = 0.
	         return position - count * ((position + 1) / count - 1);
	      }
	   }

	/**
	 * Adding 512 (half of 1024) rounds the fixed-point offset to the nearest item, so 1.6 items
	 * (1638) selects index 2.
	 */
	private static int selectedIndexOf(int id) {
	      int index = indexOfId(id);
	      return clampIndex(index, getItemOffset(index) + 512 >> 10);
	   }

    private static int maxIndexOf(int id) {
        int index = indexOfId(id);
        return clampIndex(index, widgets[index].data[2] + 512 >> 10);
    }

    private static void resetItemSpeed(int id, int unusedArg) {
        int index = indexOfId(id);
        if (index != -1) {
           int[] values = widgets[index].data;
           widgets[index].data[7] = 1536;
           values[10] = 1536;
        }

     }

    /**
     * This uses the target and not the animated offset, so repeated steps accumulate even while
     * the animation is still running.
     */
    private static int getItemIndex(int index) {
        int target = widgets[index].data[2];
        return target >> 10;
     }

     /**
      * Positions are fixed point with 10 fraction bits (1024 = one item). The current offset is
      * interpolated from the start offset values[5] to the target values[2] over values[3] time
      * units starting at values[4].
      */
     private static int getItemOffset(int index) {
        Widget sprite = widgets[index];
        int offset = easeOut(sprite.data[5],
        		sprite.data[2],
        		currentTime - sprite.data[4],
        		sprite.data[3]);
        return offset;
     }

     /**
      * Without wrap the target is clamped to the item range before it is shifted into fixed point.
      * The current interpolated offset becomes the new start, so a retarget in mid-animation
      * continues from where the item is drawn rather than jumping.
      */
     private static void setItemIndex(int index, int position) {
        if (widgets[index].data[1] == 0) {
           position = position < 0 ? 0
        		   : position > widgets[index].data[0] - 1
        		   ? widgets[index].data[0] - 1
        				   : position;
        }
        // This must be read before values[2] and values[4] are overwritten, because getItemOffset
        // depends on both.
        widgets[index].data[5] = getItemOffset(index);
        widgets[index].data[2] = position << 10;
        widgets[index].data[4] = currentTime;
     }

     private static void decrementItem(int id) {
         int index = indexOfId(id);
         if (index != -1) {
            setItemIndex(index, getItemIndex(index) - 1);
         }

      }

     private static void incrementItem(int id) {
         int index = indexOfId(id);
         if (index != -1) {
            setItemIndex(index, getItemIndex(index) + 1);
         }

      }

     /**
      * Moving the start time back by the whole duration makes the interpolation already finished,
      * so the item jumps straight to the position.
      */
     private static void snapItem(int id, int position) {
         int index = indexOfId(id);
         setItemIndex(index, position);
         widgets[index].data[4] -= widgets[index].data[3];
         handleEvent(index, 11, false);
      }

     private static void setItemSpeed(int id, int unusedArg) {
        int index = indexOfId(id);
        widgets[index].data[3] = 300;
     }

     /**
      * Builds a scroll-strip sprite with default timing (duration 500, speeds 1024) and hands it
      * to addWidget. values is nulled afterwards, so the placed sprite has to keep its own
      * array.
      */
     private static void layoutItem(int slot, int count, boolean wrap, boolean sideRight,
           int unusedX, int unusedY, int x, int y, int width, int height) {
        Widget sprite = new Widget();
        sprite.type = 1;
        sprite.id = slot;
        sprite.x = x;
        sprite.y = y;
        sprite.width = width;
        sprite.height = height;
        sprite.text = "";
        sprite.actionFlags = 1;
        sprite.anchor = 5;
        sprite.toggled = !sideRight;
        sprite.selected = sideRight;
        sprite.data = new int[14];
        sprite.data[0] = count;
        sprite.data[1] = wrap ? 1 : 0;
        sprite.data[2] = 0;
        sprite.data[5] = 0;
        sprite.data[8] = 0;
        sprite.data[3] = 500;
        sprite.data[4] = 0;
        sprite.data[6] = sideRight ? 1 : 0;
        sprite.data[7] = 1024;
        sprite.data[10] = 1024;
        sprite.data[9] = 512;
        sprite.data[12] = 0;
        sprite.data[11] = 1;
        sprite.data[13] = 512;
        addWidget(sprite, 20, false);
        sprite.data = null;
     }

     // mode 0에서만 명령을 실행하고, mode 2는 mode 0으로 한 번 실행한다
     private static void runItemCommand(int index, int command, int mode) {
         if (index == -1) {
            return;
         }
         if (mode == 2) {
            runItemCommand(index, command, 0);
            mode = 1;
         }
         switch(command) {
         case 0:
            if (mode == 0) {
               handleEvent(index, 1, true);
            }
            break;
         case 1:
            if (mode == 0) {
               decrementItem(widgets[index].id);
            }
            break;
         case 2:
            if (mode == 0) {
               incrementItem(widgets[index].id);
            }
            break;
         default:
            break;
         }
      }

     private static boolean triggerItemAction(int target) {
         boolean triggered = false;
         horizontalNavigation = true;

         // The same check runs effectCount times, so an action can be triggered more than once.
         for(int i = 0; i < selectedItem; ++i) {
            if (keyMatches(target, 0)) {
               int index = indexOfId(0);
               runItemCommand(index, 0, 1);
               triggered = true;
            }
         }

         horizontalNavigation = false;
         return triggered;
      }

     private static void updateItem(int index) {
         if (widgets[index].enabled) {
            setFocus(index);
         }

      }

     /**
      * The transition runs only once until inputLocked is cleared. It cancels any pending fade,
      * and with nothing active it focuses item id 0.
      */
     private static void finishTransition(boolean unusedFlag) {
         if (!focusFirst) {
            focusFirst = true;
            if (widgetCount > 0) {
               if (fadeTimer != -1) {
                  handleEvent(fadeTimer, 9, false);
                  fadeTimer = -1;
               }

               overlayDrawn = false;
               if (focusIndex == -1) {
                  int index;
                  if ((index = indexOfId(0)) != -1) {
                     updateItem(index);
                  }
               }
            }

         }
      }

     private static int getItemX(int item) {
         int screenX = getScreenX(item);
         // Masking with 0xf0ffffff clears bits 24..27 of the item handle before it is used as a
         // sprite index.
         boolean wrapped = widgets[item & 0xf0ffffff].fixed;
         if (!wrapped) {
            return screenX;
         } else if (screenX < viewX + (viewWidth >> 1)) {
            return screenX - hiddenLeft;
         } else {
            return screenX + hiddenRight;
         }
      }

      private static int getItemY(int item) {
         int screenY = getScreenY(item);
         boolean wrapped = widgets[item & 0xf0ffffff].fixed;
         if (!wrapped) {
            return screenY;
         } else if (screenY < viewY + (viewHeight >> 1)) {
            return screenY - hiddenTop;
         } else {
            return screenY + hiddenBottom;
         }
      }

      // 기준 위치에 더 가까운 쪽을 고른다: 첫 번째가 가까우면 -1, 두 번째면 1, 같으면 0
      private static int pickNearerItem(int base, int baseSize, int first, int firstSize, int second, int secondSize,
            int reserved, int baseCross, int baseCrossSize, int firstCross, int firstCrossSize, int secondCross,
            int secondCrossSize) {
          int firstDistance = base + (baseSize >> 1) - (first + (firstSize >> 1));
          if (firstDistance < 0) {
             firstDistance = -firstDistance;
          }

          int secondDistance = base + (baseSize >> 1) - (second + (secondSize >> 1));
          if (secondDistance < 0) {
             secondDistance = -secondDistance;
          }

          int firstCrossDistance = baseCross + (baseCrossSize >> 1) - (firstCross + (firstCrossSize >> 1));
          if (firstCrossDistance < 0) {
             firstCrossDistance = -firstCrossDistance;
          }

          int secondCrossDistance = baseCross + (baseCrossSize >> 1) - (secondCross + (secondCrossSize >> 1));
          if (secondCrossDistance < 0) {
             secondCrossDistance = -secondCrossDistance;
          }

          // The score is distance/(distance squared + cross distance squared) scaled by 2^16, so a
          // larger cross offset lowers it. If both distances are zero this divides by zero.
          int firstScore = (firstDistance << 16)
                / (firstDistance * firstDistance + firstCrossDistance * firstCrossDistance);
          int secondScore = (secondDistance << 16)
                / (secondDistance * secondDistance + secondCrossDistance * secondCrossDistance);
          if (firstScore == secondScore) {
             return 0;
          } else {
             return firstScore > secondScore ? -1 : 1;
          }
       }

       private static int chooseItemFocus(int dx, int dy, int fromX, int fromY, int fromWidth, int fromHeight,
             int x, int y, int width, int height, int candidate, int best) {
           // Candidates that do not extend past the current edge in the move direction, or that
           // cannot update, are skipped.
           if (dx > 0 && x + width <= fromX + fromWidth
                 || dx < 0 && x >= fromX
                 || dy > 0 && y + height <= fromY + fromHeight
                 || dy < 0 && y >= fromY
                 || !widgets[candidate & 0xf0ffffff].enabled) {
              return best;
           } else if (best == -1) {
              return candidate;
           } else {
              int active = focusIndex;
              int activeX = getItemX(active);
              int activeY = getItemY(active);
              int activeWidth = widgets[active & 0xf0ffffff].width;
              int activeHeight = widgets[active & 0xf0ffffff].height;
              int candidateX = getItemX(candidate);
              int candidateY = getItemY(candidate);
              int candidateWidth = widgets[candidate & 0xf0ffffff].width;
              int candidateHeight = widgets[candidate & 0xf0ffffff].height;
              int bestX = getItemX(best);
              int bestY = getItemY(best);
              int bestWidth = widgets[best & 0xf0ffffff].width;
              int bestHeight = widgets[best & 0xf0ffffff].height;
              // Fast mode flattens the horizontal geometry so only vertical positions are
              // compared.
              if (inputLocked) {
                 activeX = 0;
                 candidateX = 0;
                 bestX = 0;
                 activeWidth = 1;
                 candidateWidth = 1;
                 bestWidth = 1;
              }

              boolean candidateNearer;
              if (dy == 0) {
                 candidateNearer = pickNearerItem(activeX, activeWidth, candidateX, candidateWidth, bestX, bestWidth,
                       0, activeY, activeHeight, candidateY, candidateHeight, bestY, bestHeight) == -1;
              } else if (dx == 0) {
                 candidateNearer = pickNearerItem(activeY, activeHeight, candidateY, candidateHeight, bestY,
                       bestHeight, 0, activeX, activeWidth, candidateX, candidateWidth, bestX, bestWidth) == -1;
              } else {
                 candidateNearer = false;
              }

              if (candidateNearer) {
                 return candidate;
              }
              return best;
           }
        }


}
