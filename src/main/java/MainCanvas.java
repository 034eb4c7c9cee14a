import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    // The clip saved around a panel's tiled middle; slot 241 is the effect objects.
    private static int[] savedClip = new int[4];

	private static int         gapBeforeColumn(int x) {
		int offset = 0;
		// Cells use 8 per row, so x / 8 is the row and x % 8 the column; this counts the rows
		// below x.
		int lastC = visibleRows() - (x / 8);
		// Only one of the two scans can add to the offset, because they need opposite isFlipped
		// results for x.
		if ((lastC > 0) && !isBlinking( x)) {
			for (int row = 0; row < lastC; ++row) {
				if (cellValue(x + (row << 3)) == -1) {
					// The shift scales with animStep2 - 75 over 75: animStep2 150 gives the full
					// 24 pixels, and 75 gives none.
					offset = 24 * (animStep2 - 75) / 75;
					break;
				}
			}
		}
		// The second scan walks upward from x to row 0, stepping back 8 cells at a time.
		lastC = 1 + ( x / 8);
		if ((lastC > 0) && isBlinking(x)) {
			for (int row = 0; row < lastC; ++row) {
				if (cellValue(x - (row << 3)) == -1) {
					return offset + -24 * (animStep2 - 75) / 75;
				}
			}
		}
		return offset;
	}

	private static int findPlacementOffset(int x) {
		int offset = 0;
		int column = x % 8;
		// Columns 3 and 4 never shift; columns to the left look rightward and columns to the right
		// look leftward.
		if ((column < 3) || (column > 4)) {
			int startHeight = boardLimit() - 8 + column;
			int lastHeight = 0;
			boolean flipped = isBlinking( x);
			if (flipped) {
				startHeight = column;
			}
			// The scan length is the distance to column 4, plus one on the right side: column 0
			// checks 4 cells and column 7 checks 4 cells.
			lastHeight = column > 4 ? column - 4 : 4 - column;
			if (column > 4) {
				++lastHeight;
			}
			for (int colH = 0; colH < lastHeight; ++colH) {
				int h = startHeight + colH * (column > 4 ? -1 : 1);
				if (cellValue(h) == -1) {
					boolean canMove = true;
					// A move is allowed only when every row in that column is empty or flipped
					// (mirrored when x is flipped); the first blocking row ends the check.
					for (int row = 0; row < visibleRows(); ++row) {
						if (flipped) {
							canMove = (cellValue(column + (row << 3)
									+ colH * (column > 4 ? -1 : 1)) == -1)
									|| isHidden( column + (row << 3)
											+ colH * (column > 4 ? -1 : 1));
						} else {
							canMove = (cellValue(column + (row << 3)
									+ colH * (column > 4 ? -1 : 1)) == -1)
									|| isBlinking(column + (row << 3)
											+ colH * (column > 4 ? -1 : 1));
						}
						if (!canMove) {
							break;
						}
					}
					if (canMove) {
						// The sign follows the scan direction, so left columns shift right and
						// right columns shift left, by up to 25 pixels.
						return offset + 25 * (column > 4 ? -1 : 1)
								* (animStep2 - 75) / 75;
					}
				}
			}
		}
		return offset;
	}

	private static void drawStatusBars() {
		int x = 20 + shakeX;
		int y = boardTop + shakeY;
		int h = visibleRows() * 24;
		int w = 200;
		int imgW = getImageWidth(777);
		int imgH = getImageHeight(778);
		drawFrame(776, x, y, 40, 0);
		drawFrame(776, x + 200, y, 36, 4);
		tileImage(778, x, y - imgH, 200, getImageHeight(778));
		drawFrame(776, x, y + h, 24, 5);
		drawFrame(776, x + 200, y + h, 20, 2);
		drawTiled(778, x, y + h, 200,
				getImageHeight(778), 5);
		tileImage(777, x - imgW, y, getImageWidth(777),
				h);
		drawTiled(777, x + 200, y, getImageWidth(777),
				h, 4);
		int barX = 20 + shakeX;
		tileImage(821, barX, boardTop
				+ (visibleRows() * 24) + shakeY, 200, tightLayout ? 12 : 16);
		if ((gameMode == 3) || (gameMode == 4)) {
			int barY = boardTop + shakeY;
			int barH = compactLayout ? 12 : 16;
			tileImage(821, barX, barY - barH, 200, barH);
		}
	}

	private static void drawSelectionMarker() {
		if ((canMove) && !ending) {
			if ((!(blocked)) || (animStep2 >= 75)) {
				int rY = scrollOffset + (valueQ * 25);
				// When flags[2] is 1, boardOffset is ignored for the marker row.
				int rowY = flags[2] == 1 ? 0 : boardOffset;
				int fr = 644;
				// In mode 5 of screen state 2 with blocked2 set, the next frame id (645) is used
				// as the marker.
				if ((playType == 2) && (modeId2 == 5) && (blocked2)) {
					fr++;
				}
				// Centres the marker sprite over a 25x24 cell whatever the sprite's own size.
				int mapX = 20 + shakeX + rY + cost - ((getImageWidth(fr) - 25) >> 1);
				int mapY = boardTop + scrollColumn + rowY + shakeY
						+ spriteDx + (animationCount * 24)
						- ((getImageHeight(fr) - 24) >> 1);
				drawFrame(fr, mapX, mapY, 20, 0);
				if (flagF) {
					drawFrame(badgeBaseId + meterTarget, mapX, mapY, 20, 0);
				}
				// Four arrows sit on the marker's right, bottom, left and top edges; each side
				// gets its own anchor and transform index.
				if (fromMenu) {
					int cX = mapX + (getImageWidth(fr) >> 1);
					int cY = mapY + (getImageHeight(fr) >> 1);
					for (int cSide = 0; cSide < 4; ++cSide) {
						int cur = 6;
						int nX = cX;
						int nY = cY;
						if (cSide == 0) {
							nX += getImageWidth(fr) >> 1;
						} else if (cSide == 1) {
							nY += getImageHeight(fr) >> 1;
							cur = 17;
						} else if (cSide == 2) {
							nX -= getImageWidth(fr) >> 1;
							cur = 10;
						} else {
							nY -= getImageHeight(fr) >> 1;
							cur = 33;
						}
						drawFrame(822, nX, nY, cur, cSide);
					}
				}
			}
		}
	}

	private static void drawBoardCards() {
		// In game mode 1 the hand row is drawn only on menu state 1 or screen state 2 with mode 5.
		if ((gameMode == 1) && (menuState != 1)
				&& ((playType != 2) || (modeId2 != 5))) {
			return;
		}
		int yY = boardTop + visibleRows() * 24 + shakeY;
		// The clip limits card drawing to the strip under the board, and it is reset to the full
		// 240x300 screen afterwards.
		setClipRect( 0, yY, 240, tightLayout ? 12 : 16);
		for (int bC = 0; bC < 8; ++bC) {
			if (bC < handCount) {
				int X = 20 + (bC * 25) + shakeX;
				int ccount = 0;
				// Values below 16 are plain icons, 16 to 31 are badges except 27, 32 is blank and
				// 48 uses frame 630; any other value draws frame 0.
				if (boardCounts[bC] < 16) {
					ccount = (iconBase + boardCounts[bC]);
				} else if (boardCounts[bC] < 32) {
					if (boardCounts[bC] == 27) {
						ccount =  arrowGlyph;
					} else {
						ccount = (badgeBaseId + (boardCounts[bC] - 16));
					}
				} else if (boardCounts[bC] == 32) {
					ccount = blankSpriteId;
				} else if (boardCounts[bC] == 48) {
					ccount = 630;
				}
				drawFrame(ccount, X, yY, 20, 0);
			}
		}
		setClipRect( 0, 0, 240, 300);
	}

	private static void drawDiscardCards() {
		int yY = boardTop + shakeY;
		int h = compactLayout ? 12 : 16;
		setClipRect( 0, yY - h, 240, h);
		for (int bC = 0; bC < 8; ++bC) {
			if (bC < discardCount) {
				// Unlike the hand row, the discard x ignores offsetX and adds a fixed 1 pixel.
				int X = 20 + (bC * 25) + 1;
				int ccount = 0;
				if (boardLinks[bC] < 16) {
					ccount = iconBase
							+ boardLinks[bC];
				} else if (boardLinks[bC] == 27) {
					ccount =  arrowGlyph;
				} else {
					ccount = badgeBaseId
							+ (boardLinks[bC] - 16);
				}
				drawFrame(ccount, X, yY, 36, 0);
			}
		}
		setClipRect( 0, 0, 240, 300);
	}

	private static void drawHeaderButtons() {
		int barY = boardTop;
		if (compactLayout) {
			int barX = 70 + shakeX;
			int barY1 = barY + shakeY;
			drawFrame(757,  barX, barY1, 40, 0);
			tileImage(758,  barX, barY1 - getImageHeight(757), 100,
					getImageHeight(757));
			barX += 100;
			drawFrame(759, barX, barY1, 36, 0);
			return;
		}
		int barX = 70 + shakeX;
		int barY1 = barY + shakeY;
		drawFrame(749,  barX, barY, 40, 5);
		drawTiled(751, barX, barY1 - getImageHeight(749),
				100, getImageHeight(749), 5);
		barX += 100;
		drawFrame(752, barX, barY1, 36, 5);
	}

	private static void drawFooterButtons() {
		int barY = boardTop + visibleRows() * 24;
		if (tightLayout) {
			int barX = 70 + shakeX;
			int barY2 = barY + shakeY;
			drawFrame(754,  barX, barY2, 24, 0);
			tileImage(755, barX, barY2, 100, getImageHeight(754));
			barX += 100;
			drawFrame(756, barX, barY2, 20, 0);
			return;
		}
		int barX = 70 + shakeX;
		int barY2 = barY + shakeY;
		drawFrame(750,  barX, barY2, 24, 0);
		tileImage(751,  barX, barY2, 100, getImageHeight(749));
		barX += 100;
		drawFrame(753, barX, barY2, 20, 0);
	}

	private static void drawTileGrid() {
		if (dragType == -1) {
			return;
		}
		int xX = 26 + shakeX;
		int yY = 50 + (16 + shakeY);
		int x = xX;
		int y = yY;
		int w = 188;
		int h = 200;
		boolean sp = true;
		int type = dragType;
		int state = dragMode;
		int time = dragRange;
		int elapsed = previousNode;
		if (state > 0) {
			if (type == 1) {
				// For type 1 the progress runs backwards, so the box shrinks from full size
				// instead of growing.
				elapsed = time - elapsed;
			}
			// Progress is fixed point with 1024 as full: elapsed 250 of time 500 gives mod 512, so
			// the box is drawn at half size.
			int mod = (elapsed << 10) / time;
			int modX = xX + 94;
			int modY = yY + 100;
			if (state == 1) {
				w = (188 * mod) >> 10;
				h = (200 * mod) >> 10;
				x = modX - (w >> 1);
				y = modY - (h >> 1);
			}
			sp = false;
		} else if (elapsed < 500) {
			// The wobble amplitude falls from 15 at elapsed 0 to 0 at elapsed 500, so the grid
			// settles to its resting 188x200 size.
			int mod = (500 - elapsed) >> 5;
			// The index is masked with 0x1ff, so sinTable must hold at least 512 entries.
			int offX = (((mod * sineTable[(elapsed << 4) >> 3 & 0x1ff]) >> 12));
			// Adding 128 to the index shifts a quarter of the 512-entry table, so offY runs out of
			// phase with offX.
			int offY = (((mod * sineTable[((elapsed << 4) >> 3) + 128 & 0x1ff]) >> 12));
			w = 188 +  offX;
			h = 200 +  offY;
			x = xX -  (offX >> 1);
			y = yY -  (offY >> 1);
		}
		if (((playType == 2)
				|| (currentScreen() == 2064))
				&& (activeFlags[0] == 1)) {
			drawPanel(786, x, y, w, h, true);
		} else {
			// Only odd slots other than 4 get a background box; that leaves the four edge cells
			// around the centre of the 3x3 grid.
			for (int row = 0; row < 3 * cursorMax; ++row) {
				if ((row % 2 == 0) || (row == 4)) {
					continue;
				}
				drawPanel(786, 120 + (row % 3) * 52 - 58 + 6 - 29 - 2,
						yY + 94 + (row / 3) * 52 - 58 + 6 - 29 - 2, 62, 66, true);
			}
			tileImage(790, 88, yY + 94 + 55 - 58 + 3 - 29 - 3, 61, 61);
		}
		if ( sp) {
			for (int row = 0; row < 3 * cursorMax; ++row) {
				int curX = 0;
				int curY = 0;
				if ((((playType == 2)
						|| (currentScreen() == 2064))
						&& (activeFlags[0] == 1)) || (row == 4)) {
					curX = 120 + ((row % 3) * 58) - 58;
					curY = yY + 94 + ((row / 3) * 58) - 58;
				} else {
					// The bound is 4 unless the full 3x3 layout applies; rows past the bound are
					// skipped.
					if ((row) > ((playType != 2)
							&& (currentScreen() != 2064)
							|| (activeFlags[0] != 1) ? 4
									: 8)) {
						continue;
					}
					// Row r maps to grid cell 2r + 1, so rows 0 to 3 land on cells 1, 3, 5 and 7,
					// the edges of the 3x3 grid.
					curX = 120
							+ ((1 + (row << 1)) % 3) * 52 - 58 + 6;
					curY = yY + 94
							+ ((1 + (row << 1)) / 3) * 52 - 58 + 6;
				}
				if (row != 4) {
					drawFrame( 795, curX, curY, 3, 0);
					if ((row < drawCount)
							|| ((row > 4) && (row < drawCount + 1))) {
						// keyMap skips slot 4, the centre, so rows after it read one entry
						// earlier.
						int ind = (row) < 4 ? keyMap[(row)]
								: keyMap[(row) - 1];
						int sprNo;
						if ((((playType != 2)
								&& (currentScreen() != 2064))
								|| (activeFlags[0] != 1))) {
							// The highlighted sprite (804 + ind) is used only when this row's grid
							// cell matches the cursor column and row.
							if ((((row * 2) + 1) % 3 != cursorCol2)
									|| (((row * 2) + 1) / 3 != cursorRow2)) {
								sprNo = ind + 6;
							} else {
								sprNo = ind + 804;
							}
						} else if (row % 3 != cursorCol2
								|| row / 3 != cursorRow2) {
							sprNo = ind + 6;
						} else {
							sprNo = ind + 804;
						}
						drawFrame( sprNo, curX, curY, 3, 0);
					}
				} else {
					drawFrame( 797, curX, curY, 3, 0);
				}
			}
			int curX;
			int curY;
			if ((((playType == 2)
					|| (currentScreen() == 2064))
					&& (activeFlags[0] == 1))) {
				// The full layout spaces cells 58 pixels apart; the cross layout uses 52 with a 6
				// pixel inset.
				curX = 120 + ((cursorCol2 * 58) - 58);
				curY = yY + 94 + ((cursorRow2 * 58) - 58);
			} else {
				curX = 120 + ((cursorCol2 * 52) - 58 + 6);
				curY = yY + 94 + ((cursorRow2 * 52) - 58 + 6);
			}
			drawFrame( 796, curX, curY, 3, 0);
		}
	}

	private static void drawScoreLines() {
		resetObjects();
		for (int row = 0; row < 20; ++row) {
			if ( hasPlayedBefore) {
				spawnRandomSprite(120, currentSlot, 1, 6);
			} else {
				spawnRandomSprite(120, currentSlot, 3, 6);
			}
		}
	}

	private static void drawNumberCard(int kind, int x, int y, int type, boolean shock) {
		if (type == 2101) {
			// Offsets are scaled by 182/256, about 0.71; an offset of 256 moves the card 182
			// pixels.
			x += (bufU[((kind - 1) << 1)] * 182) >> 8;
			y += (bufU[(((kind - 1) << 1) + 1)] * 182) >> 8;
		}
		int t = 0;
		if ((type == 2101)
				&& ( hasBonusHint)
				&& (kind ==  focusedIndex)) {
			// The lift t applies only to the focused card while the bonus hint shows.
			t = approach(0, 300, bonusHintValue, 2000);
		}
		if (kind == 1) {
			// n rises and falls between 0 and 20 as comboScore climbs, giving a bob with a period
			// of 800 comboScore units.
			int n = abs(20 - (( comboScore / 20) % 40));
			if ((type != 2101) || (!( hasBonusHint))) {
				drawAnchored(960,  x, y
						- ((n * 182) >> 8), 3, 0);
			}
			drawAnchored(958,  x, y
					- ((n * 182) >> 8) - t, 3, 0);
			if ((type != 2101) || (!( hasBonusHint))) {
				drawAnchored(959,  x, y
						- ((n * 182) >> 8), 3, 0);
			}
			if (shock) {
				drawAnchored(824,  x, y
						- ((n * 182) >> 8), 3, 0);
			}
		} else if (kind == 2) {
			for (int R = 0; R < 10; ++R) {
				int ind = 966 + R;
				int n = (((sineTable[((R << 8) + ((R % 5 << 7)) +  comboScore
						* 4) >> 3 & 0x1ff] * 364) >> 8) >> 11);
				if ((type == 2101) && (( hasBonusHint))) {
					// Lower-numbered layers are lifted more than higher ones, so the card spreads
					// apart as it rises.
					n -= t + t / (1 + R / 2);
				}
				drawAnchored(ind,  x, y + n, 3, 0);
				if (shock) {
					if (R == 7) {
						drawAnchored(826, x, y + n, 3, 0);
					} else if (R == 9) {
						drawAnchored(827, x, y + n, 3, 0);
					}
				}
			}
		} else if (kind == 5) {
			for (int R = 0; R < 10; ++R) {
				int ind = 1006 + R;
				int n = (((sineTable[((R << 8) + ((R % 5 << 7)) +  comboScore
						* 4) >> 3 & 0x1ff] * 364) >> 8) >> 11);
				if ((type == 2101) && (( hasBonusHint))) {
					if (R == 6) {
						n -= t + (t >> 2);
					} else if ((R == 2)
							|| (R == 4) || (R == 7)) {
						n -= t + (t >> 3);
					} else if ((R == 1)
							|| (R == 3) || (R == 8)) {
						n -= t + (t >> 4);
					} else if ((R == 0)
							|| (R == 5) || (R == 9)) {
						n -= t + (t >> 5);
					}
				}
				drawAnchored(ind,  x, y + n, 3, 0);
			}
		} else if (kind == 100) {
			for (int R = 0; R < 10; ++R) {
				int ind = 859 + R;
				int n = (((sineTable[((R << 8) + ((R % 5 << 7)) +  comboScore
						* 4) >> 3 & 0x1ff] * 364) >> 9) >> 11);
				drawAnchored(ind,  x, y + n, 10, 0);
				if (shock && (R == 6)) {
					drawAnchored(869, x, y + n, 10, 0);
				}
			}
		} else if (kind == 3) {
			for (int R = 0; R < 20; ++R) {
				int ind = 976 + R;
				int n;
				if ((ind == 979) || (ind == 983)
						|| (ind == 987) || (ind == 990)) {
					// Each group of layers moves at its own rate against animStep3, giving a
					// parallax between layers.
					n = (((((280 * slotTimer) >> 8) >> 12) * 182) >> 8);
					if ((type == 2101) && (( hasBonusHint))) {
						n -= t + (t >> 3);
					}
				} else if ((ind == 978)
						|| (ind == 982) || (ind == 986)
						|| (ind == 991)) {
					n = (((((330 * slotTimer) >> 8) >> 12) * 182) >> 8);
					if ((type == 2101) && (( hasBonusHint))) {
						n -= t + (t >> 4);
					}
				} else if ((ind == 977)
						|| (ind == 981)
						|| (ind == 985)
						|| (ind == 992)
						|| (ind == 994)
						|| (ind == 988)) {
					n = (((((410 * slotTimer) >> 8) >> 12) * 182) >> 8);
					if ((type == 2101) && (( hasBonusHint))) {
						if ((ind == 994)
								|| (ind == 988)) {
							n -= t + (t >> 2);
						} else {
							n -= t + (t >> 5);
						}
					}
				} else if ((ind == 976)
						|| (ind == 980)
						|| (ind == 984)
						|| (ind == 993)) {
					n = (((((500 * slotTimer) >> 8) >> 12) * 182) >> 8);
					if ((type == 2101) && (( hasBonusHint))) {
						n -= t + (t >> 6);
					}
				} else {
					n = (((slotTimer >> 12) * 182) >> 8);
					if ((type == 2101) && (( hasBonusHint))) {
						n -= t + (t >> 2);
					}
				}
				drawAnchored(ind,  x, y + n, 3, 0);
			}
			if (shock) {
				for (int R = 0; R < 3; ++R) {
					int ind = 831 + R;
					int n = ((R != 2)
							? (((((410 * slotTimer) >> 8) >> 12) * 182) >> 8) : (((slotTimer >> 12) * 182) >> 8));
					drawAnchored(ind,  x, y + n, 3, 0);
				}
			}
		} else if (kind == 4) {
			for (int R = 0; R < 10; ++R) {
				int ind = 996 + R;
				int n = (((sineTable[((R << 8) + ((R % 5 << 7)) +  comboScore
						* 8) >> 3 & 0x1ff] * 364) >> 8) >> 11);
				if ((type == 2101) && (( hasBonusHint))) {
					if ((R == 4)
							|| (R == 6)) {
						n -= t + (t >> 2);
					} else if ((R == 5)
							|| (R == 2) || (R == 7)) {
						n -= t + (t >> 3);
					} else if ((R == 1)
							|| (R == 8)) {
						n -= t + (t >> 4);
					} else if ((R == 0)
							|| (R == 9)) {
						n -= t + (t >> 5);
					} else if (R == 3) {
						n -= t + (t >> 6);
					}
				}
				drawAnchored(ind,  x, y + n, 3, 0);
				if ((R == 5) && (shock)) {
					drawAnchored(837, x, y + n, 3, 0);
				}
			}
		}
	}

	private static void drawSuitIcons(int x, int y, int type) {
		for (int S = 0; S < 2; ++S) {
			int n = (((sineTable[(S + 1 << 8)
					+ (S + 1 << 7) +  comboTimer * 3 >> 3 & 0x1ff] * 364) >> 8) >> 11);
			// S == 0 draws sprite 502 and S == 1 draws 494; the badge drawn later adds bonusCount
			// or bonusLevel2 to that same base id.
			int ind = S == 0 ? 502 : 494;
			drawAnchored(ind,  x, y + n, type, 0);
			if (S == 1) {
				if ( bonusLevel2 == 0) {
					drawAnchored(510, x, y + n, type, 0);
				}
				drawAnchored(493, x, y + n, type, 0);
			}
			if ((S == 0)
					&& ( targetIndex > 0)) {
				drawAnchored((ind +  targetIndex), x, y + n,
						type, 0);
			} else if ((S == 1)
					&& ( bonusLevel2 > 0)) {
				drawAnchored((ind +  bonusLevel2), x, y + n,
						type, 0);
			}
		}
	}

	private static void drawPanel(int x, int y, int w, boolean topMode) {
		int borderId = topMode ? 39 : 37;
		int imgW = getImageWidth(borderId);
		int imgH = getImageHeight(borderId - 1);
		int startX = x - (w >> 1);
		int startY = y - (imgH >> 1);
		drawFrame(borderId,  startX, startY, 20, 0);
		int midH = imgH;
		// The middle strip is the panel width minus both border images; the right border is the
		// left one drawn with transform 4.
		int midW = w - imgW * 2;
		int midY = startY;
		int midX = startX + imgW;
		int tileId = borderId - 1;
		// The caller's clip is saved here and put back after tiling, so the strip's clip never
		// reaches the right-hand border or later drawing.
		int oldX = clipX;
		int oldY = clipY;
		int oldW = clipWidth;
		int oldH = clipHeight;
		savedClip[0] = oldX;
		savedClip[1] = oldY;
		savedClip[2] = oldW;
		savedClip[3] = oldH;
		// intersect the current clip with the middle strip
		for (int axis = 0; axis < 2; ++axis) {
			int start = axis == 0 ? midX : midY;
			int size = axis == 0 ? midW : midH;
			// Positive over means the clip reaches past the far edge of the strip on this axis, so
			// its size is cut back.
			int over = savedClip[axis] + savedClip[axis + 2] - (start + size);
			if (over > 0) {
				savedClip[axis + 2] -= over;
			}
			// Positive under means the clip starts before the strip, so its start moves forward
			// and its size shrinks by the same amount.
			int under = start - savedClip[axis];
			if (under > 0) {
				savedClip[axis] += under;
				savedClip[axis + 2] -= under;
			}
		}
		// An empty intersection skips all tile drawing; the old clip is still restored below in
		// either case.
		if ((savedClip[2] > 0) && (savedClip[3] > 0)) {
			setClipRect(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
			int tileW = getImageWidth(tileId);
			int tileH = getImageHeight(tileId);
			for (int tileY = midY; tileY < midY + midH; tileY += tileH) {
				for (int tileX = midX; tileX < midX + midW; tileX += tileW) {
					drawFrame(tileId, tileX, tileY, 20, 0);
				}
			}
		}
		setClipRect(oldX, oldY, oldW, oldH);
		drawFrame(borderId,  startX + w - imgW, startY, 20, 4);
	}

	private static void drawTiledFrame() {
		drawFrame(5,  120, 225, 17, 0);
	}

	private static void drawBackground(int rY) {
		// An rY of -1 fills the whole 240x300 screen with a gradient instead of the
		// camera-dependent band.
		if (rY == -1) {
			fillGradient(0, 0, 240, 300, 755138, 16777215, 75);
			return;
		}
		// cameraY is fixed point with 12 fractional bits; the top gradient is drawn only when the
		// whole-pixel height is above zero.
		int height = cameraY >> 12;
		if (height > 0) {
			fillGradient(0, 0, 240, height, 755138, 12377839, 37);
		}
	}

	// One particle at (x, y) thrown up and sideways at random; behaviour 6 adds gravity, set picks
	// its frame run (0: 692, 1: 712, else 727), 5 frames each.
	private static void spawnRandomSprite(int x, int y, int set, int behaviour) {
		spawnObject(behaviour, 1000 + nextRandom() % 500, nextRandom() % 200000 - 100000,
				-100000 - nextRandom() % 100000, x << 12, y << 12, (5 << 16) | set);
	}
}
