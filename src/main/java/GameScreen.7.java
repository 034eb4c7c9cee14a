import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    // moved to GameScreen.java's field list at the fold
    // Counts the splash screen (0) down from 6000 ms; its own field, since the board mode, level
    // and play type fill the slots around it.
    private static int splashTimer;
    // The board shake's own flag: slot 363 is the board layout flag that GameScreen.14 sets.
    private static boolean shaking;
    // The spin that updateSpinAngle steps (GameScreen.12 starts it on a refused move); slot 441 is
    // the shop's leave flag.
    private static boolean spinActive;
    // The round clock and the bonus challenge time only count up here; their former slots are the
    // shop's selection and the map's selected node.
    private static int roundClock;
    private static int challengeTime;

	/**
	 * Advances the dialog's open or close transition, runs the end-of-round results tally and
	 * swaps in a queued dialog. dialog[9] holds the direction: -1 none, 0 opening, 1 closing.
	 */
	private static void updateState(int deltaTime) {
		if (dialog[9] > -1) {
			int direction = dialog[9];
			// dialog[10] (transition kind) and dialog[11] (duration in ms) pack one 16-bit value
			// per direction, read here by direction.
			int transition = unpackHalf(dialog[10], direction);
			int time = dialog[12] + deltaTime;
			if (transition > 0) {
				// When the transition time is used up, its kind is zeroed so later frames treat
				// the dialog as fully open or fully closed.
				if (time >= unpackHalf(dialog[11], direction)) {
					time = 0;
					transition = 0;
					dialog[10] = packHalf(dialog[10], direction, 0);
				}
			} else if (gameMode2 == 3 && !resultsStarted) {
				int margin = getElementOffset(200, dialog[15] & 0x7fff);
				int rowY = boxY + margin + getFontHeight(8196) + 26 + 4;
				resultsStarted = true;
				// Both flags become true together when no slot is used, so the slide-in and
				// slide-out phases are skipped.
				resultsFinished = tallyDone = countAchievements() == 0;
				itemRowCount = rowY;
				if (!resultsFinished) {
					for (int slot = 0; slot < 10; slot++) {
						if (isFlagSet(slot)) {
							currentSlot = slot;
							break;
						}
					}
					playSound(47, 1, 1);
					slotTimer = 0;
					comboScore = 0;
				} else {
					finishScoreTally();
				}
			}

			// Results tally: slides the used slots in one by one, then moves them all off screen
			if (gameMode2 == 3 && resultsStarted && !resultsFinished) {
				eventTime += deltaTime;
				// Fixed 15 ms steps keep slide speed independent of frame rate. Leftover time
				// carries over in comboTimer.
				while (eventTime >= 15) {
					comboScore += 15;
					if (!tallyDone) {
						int before = countFlags(currentSlot, false);
						int image = 870 + currentSlot;
						// Slot positions hold the right edge of each image, since drawing
						// subtracts the width. For example, with one earlier slot the target is 95
						// + 25/2 = 107 plus half the image width.
						int targetX = 95 + 25 / (before + 1) + (getImageWidth(image) >> 1);
						// Positions are eased in 12-bit fixed point (<<12 / >>12), so sub-pixel
						// steps are not lost on each frame.
						slotPositions[currentSlot] = approach(slotPositions[currentSlot] << 12, targetX << 12, 1024, 4096) >> 12;
						if (before > 0) {
							before++;
							int count = 0;
							for (int slot = currentSlot - 1; slot >= 0; slot--) {
								if (isFlagSet(slot)) {
									count++;
									// Earlier slots are spread again so the row stays balanced as
									// each new slot arrives.
									int slotX = 120 + count * 25 / before + (getImageWidth(slot + 870) >> 1);
									slotPositions[slot] = approach(slotPositions[slot] << 12, slotX << 12, 1024, 4096) >> 12;
								}
							}
						}

						if (slotPositions[currentSlot] == targetX) {
							// Each slot rests 1000 ms before the next one comes in. After the last
							// slot the wait is 1500 ms before slide-out.
							if (slotTimer >= 1000) {
								if (countFlags(currentSlot, true) > 0) {
									for (int slot = currentSlot + 1; slot < 10; slot++) {
										if (isFlagSet(slot)) {
											currentSlot = slot;
											break;
										}
									}
									playSound(47, 1, 1);
									slotTimer = 0;
								} else if (slotTimer >= 1500) {
									tallyDone = true;
									slotTimer = 0;
									playSound(47, 1, 1);
								} else {
									slotTimer += 15;
								}
							} else {
								slotTimer += 15;
							}
						}
					} else {
						int arrived = 0;
						for (int slot = 0; slot < 10; slot++) {
							int exitX = 240 + getImageWidth(slot + 870);
							if (isFlagSet(slot)) {
								int[] positions = slotPositions;
								int current = slotPositions[slot] << 12;
								int target = exitX << 12;
								// 983040 is 240 << 12, the screen width in the same fixed point as
								// current and target.
								int distance = 983040 - (target - current);
								int sign = distance < 0 ? -1 : 1;
								int magnitude = sign * distance;
								// The step is a fraction of the distance plus one whole pixel
								// (4096), so the motion never stalls short of the target.
								int step = fixedMul(512, magnitude) + 4096;
								positions[slot] = (step >= magnitude ? target : current + sign * step) >> 12;
							}
							if (slotPositions[slot] >= exitX) {
								arrived++;
							}
						}

						// slotTimer only starts counting toward the 500 ms hold once every used
						// slot is off screen.
						if (arrived >= countAchievements() && (slotTimer += 15) >= 500) {
							resultsFinished = true;
							finishScoreTally();
							playSound(46, 1, 1);
						}
					}
					eventTime -= 15;
				}
			}

			dialog[12] = time;
			// A closing dialog whose transition has ended is removed, and the close callback
			// fires.
			if (transition == 0 && direction == 1) {
				dialog[9] = -1;
				setScrollTarget(0, true);
			}
		}

		// A queued dialog only takes over once no dialog is showing. Its layout is copied and the
		// queue slot is marked empty with -1.
		if (dialog[9] <= -1 && messagePanel[9] > -1) {
			for (int i = 0; i < 16; i++) {
				dialog[i] = messagePanel[i];
			}
			fillArray(messagePanel, 0);
			messagePanel[9] = -1;
			titleText = messageText;
			messageText = "";
			layoutPanel(0);
		}

		if (dialog[9] <= -1) {
			actionDone = false;
		}
	}

	private static void drawHud(boolean withArrows) {
		graphics.setColor((dialog[15] & 0x7fff) == 4 ? 0 : paintDone && (gameStarted || !paintDone) && currentScreen() == 2064 ? 16743282 : 16777215);
		// scrollOffset is in 10-bit fixed point, so >> 10 gives whole text lines or pixels.
		drawTextBox(textFont, textX, textY, scrollPos >> 10);
		if (withArrows) {
			drawScrollArrows(currentPage > 0 || scrollPos > 0, currentPage < pageCount - 1);
		}
	}

	/**
	 * Draws the dialog box with its open/close scaling or wobble, then its text. Text is drawn
	 * only while no transition is running.
	 */
	private static void drawDialog() {
		boolean contentVisible;
		if (dialog[9] > -1) {
			int style = dialog[15] & 0x7fff;
			int margin = getElementOffset(200, style);
			int x = boxX - margin;
			int y = boxY - margin;
			int width = boxWidth + (margin << 1);
			int height = boxHeight + (margin << 1);
			boolean visible = true;
			int direction = dialog[9];
			int transition = unpackHalf(dialog[10], direction);
			int duration = unpackHalf(dialog[11], direction);
			int time = dialog[12];
			if (transition > 0) {
				if (direction == 1) {
					// Closing plays the opening animation in reverse.
					time = duration - time;
				}

				// progress runs from 0 to 1024 over the transition. duration must be non-zero
				// whenever a transition kind is set. For example, time 150 of 300 gives 512, which
				// is half size.
				int progress = (time << 10) / duration;
				int centerX = x + (width >> 1);
				int centerY = y + (height >> 1);
				if (transition == 1) {
					width = width * progress >> 10;
					height = height * progress >> 10;
					x = centerX - (width >> 1);
					y = centerY - (height >> 1);
				} else if (transition == 2) {
					// Grows from the packed source rectangle in dialog[13] and dialog[14]
					int fromX = dialog[13] >> 16;
					// The source rectangle packs x and width in the high 16 bits and y and height
					// in the low 16 bits. Casting to short keeps the sign of the low half.
					short fromY = (short) dialog[13];
					int fromWidth = dialog[14] >> 16;
					short fromHeight = (short) dialog[14];
					int midX = fromX + ((centerX - fromX) * progress >> 10);
					int midY = fromY + ((centerY - fromY) * progress >> 10);
					width = fromWidth + ((width - fromWidth) * progress >> 10);
					height = fromHeight + ((height - fromHeight) * progress >> 10);
					x = midX - (width >> 1);
					y = midY - (height >> 1);
				}
				visible = false;
			} else if ((dialog[15] & 0x8000) != 0 && time < 500) {
				// Wobble that fades out during the first 500 ms
				int amplitude = 500 - time >> 5;
				// time << 4 >> 3 is time * 2, wrapped into the 512-entry sine table. Adding 128, a
				// quarter turn, gives a cosine so width and height wobble out of phase.
				int wobbleX = sineTable[time << 4 >> 3 & 0x1ff] * amplitude >> 12;
				int wobbleY = sineTable[(time << 4 >> 3) + 128 & 0x1ff] * amplitude >> 12;
				width += wobbleX;
				height += wobbleY;
				// Half the size change is shifted onto the position, so the box wobbles about its
				// centre.
				x -= wobbleX >> 1;
				y -= wobbleY >> 1;
			}

			paintElement(3000, style, x, y, width, height);
			contentVisible = visible;
		} else {
			contentVisible = false;
		}

		if (contentVisible) {
			if (gameMode2 == 3) {
				int margin = getElementOffset(200, dialog[15] & 0x7fff);
				int top = boxY + margin;
				// Slot images are drawn only while the tally is in progress. After it finishes the
				// box shows a title and the scrolled text, and before it starts the box shows
				// nothing.
				if (!resultsStarted || resultsFinished) {
					if (resultsFinished) {
						renderObjects(0, 0);
						String title;
						if (gameMode != 5 && gameMode != 6 || !editing) {
							if (playType == 2 && editing) {
								title = texts[234];
							} else if (currentScreen() == 2150) {
								title = texts[40 + gameMode];
							} else {
								title = texts[235];
							}
						} else {
							title = texts[236];
						}

						drawString(8196, title, 120, top - 4, 17);
						int bodyTop = top + getFontHeight(8196);
						setClipRect(0, bodyTop, 240, 300 - bodyTop);
						drawHud(false);
						setClipRect(0, 0, 240, 300);
						drawScrollArrows(currentPage > 0 || scrollPos > 0, currentPage < pageCount - 1);
					}
					return;
				}

				int rowTop = top + getFontHeight(8196);
				int labelY = rowTop - 4;
				for (int slot = 0; slot < 10; slot++) {
					if (isFlagSet(slot)) {
						int image = slot + 870;
						drawFrame(image, slotPositions[slot] - getImageWidth(image), itemRowCount, 6, 0);
					}
				}

				drawString(8196, texts[98 + currentSlot], 120, labelY, 33);
				// The text is clipped to begin 52 pixels below the title, under the row of slot
				// images.
				setClipRect(0, rowTop + 52, 240, 300 - (rowTop + 52));
				drawHud(false);
				setClipRect(0, 0, 240, 300);
			} else {
				if (currentScreen() == 2006) {
					int margin = getElementOffset(200, dialog[15] & 0x7fff);
					int top = boxY + margin;
					drawString(8196, texts[218], 120, top - 4, 17);
					int bodyTop = top + getFontHeight(8196);
					setClipRect(0, bodyTop, 240, 300 - bodyTop);
					drawHud(false);
					setClipRect(0, 0, 240, 300);
					drawScrollArrows(currentPage > 0 || scrollPos > 0, currentPage < pageCount - 1);
					return;
				}
				drawHud(true);
			}
		}
	}

	/**
	 * Returns how far the opening transition has run through the window [start, start + total], in
	 * 12-bit fixed point from 0 to 4096. For example, start 100, total 400 and time 300 give (200
	 * << 12) / 400 = 2048. It returns 0 when the dialog is not opening or the arguments are out of
	 * range.
	 */
	private static int progressRatio(int start, int total) {
		if (dialog[9] == 0 && start >= 0 && total > 0) {
			int time = dialog[12];
			int end = start + total;
			int clamped = time <= start ? start : time >= end ? end : time;
			return (clamped - start << 12) / total;
		}

		return 0;
	}

	/**
	 * In mode 1, clears the current direction's half of dialog[10]: the upper 16 bits while
	 * opening, the lower 16 while closing. It also resets key repeat. Returns true only if that
	 * half was non-zero.
	 */
	private static boolean consumeBonus(int mode) {
		if (mode == 1) {
			int direction;
			if ((direction = dialog[9]) == 0) {
				if (dialog[9] == 0 && dialog[10] >> 16 != 0) {
					dialog[10] = dialog[10] & 0xffff;
					actionTimer = 0;
					return true;
				}
			} else if (direction == 1 && (short) dialog[10] != 0) {
				dialog[10] = dialog[10] & ~0xffff;
				actionTimer = 0;
				return true;
			}
		}

		return false;
	}

	private static void loadResources() {
		if (loadPhase == 0) {
			loadState();
			loadModules(1);
			bufS = loadIntBlock(0, 9614, 3916, (int[]) null);
			bufV = loadIntBlock(0, 26702, 256, (int[]) null);
			bufT = loadIntBlock(0, 25094, 1568, (int[]) null);
			bufU = loadIntBlock(0, 26662, 40, (int[]) null);
			cellData = loadIntBlock(0, 13530, 11564, (int[]) null);
			ready = false;
			linkPoints = loadIntBlock(0, 27270, 24, (int[]) null);
			spreadCells = loadIntBlock(0, 27294, 24, (int[]) null);
			paletteIdx = loadIntBlock(0, 27206, 64, (int[]) null);
		}
	}

	/**
	 * Per-frame update. A screen change first rebuilds the dialog margins and the screen-specific
	 * state.
	 */
	private static void tick(int deltaTime) {
		if (screenChanged) {
			// Margins are written to both the queued and the live dialog, so a dialog swapped in
			// later keeps the same layout.
			messagePanel[4] = 15;
			for (int i = 0; i < 4; i++) {
				int value = i < 2 ? min(max(30, -10), 300 - max(getFontHeight(3), 36) + 12) : min(30, max(24, 0));
				if (currentScreen() == 2080 && i < 2) {
					value = max(value, 35);
				}
				messagePanel[i + 5] = value;
				dialog[i + 5] = value;
			}
			layoutPanel(1);
			layoutPanel(0);
			int state = currentScreen();
			offsetY3 = 1;
			if (state == 2064 || state == 2069) {
				buildScreen();
			}
			if (state == 2096) {
				buildMenuLayout(false);
			}
			if (state >= 2001 && state <= 2006 || state == 2080 && previousScreen() >= 2001 && previousScreen() <= 2006) {
				setupLayout();
			}
			screenChanged = false;
		}

		refreshSoftKeys(currentScreen());
		// Elapsed time is capped at 400 ms, so a long stall does not run a large burst of catch-up
		// steps.
		int step = min(deltaTime, 400);
		if (actionTimer > 0) {
			if (dirX != -1) {
				if ((actionTimer -= step) <= 0) {
					repeatInput = true;
					updateKeyState(dirX);
					// After the first repeat, a held key repeats every 200 ms.
					actionTimer = 200;
				}
			} else {
				resetKeyState();
			}
		}

		gameTime += step;
		lastDigitTime += step;
		int state = currentScreen();
		switch (state) {
			case 0:
				if ((splashTimer -= step) < 0) {
					// When the splash timer runs out, a key press is faked so the splash is left
					// as if the player had pressed a key.
					instance.keyPressed(gameData[17] - 30);
					return;
				}
				break;
			case 2001:
				if ((buttonX += step) > 3000) {
					buttonX = 0;
					showScreen(2006, false);
				}
				break;
			case 2002:
				if (state >= 2001 && state <= 2006) {
					if ((flashTimer += step) >= 8000) {
						flashTimer = 0;
						nextRandom();
					}

					if (!eventMirrored && !gameOver) {
						if (roundStarted && !weatherActive) {
							tryClaimFlag(0);
							queueUnlock(29);
							tryClaimFlag(1 + gameMode);
							int chain;
							// The chain awards read the larger of the best recorded chain and the
							// current stat sum.
							if ((chain = max(cursorCol2, keyMap[0] + keyMap[3] + keyMap[1] + keyMap[4])) >= 1 && gameMode != 2) {
								tryClaimFlag(9);
							}
							if (chain >= 4 && gameMode != 2) {
								tryClaimFlag(10);
							}
							if (chain >= 5 && gameMode != 2) {
								tryClaimFlag(11);
							}
							if (chain >= 6 && gameMode != 2) {
								tryClaimFlag(12);
							}
							if (chain >= 7 && gameMode != 1 && gameMode != 2) {
								tryClaimFlag(13);
							}
							if (previousNode != -1) {
								tryClaimFlag(15 + previousNode);
							}
							if (previousNode == 0) {
								tryClaimFlag(25);
								queueUnlock(30);
							}
							if (playType == 2 && modeId2 == 5) {
								tryClaimFlag(28);
							}

							// Fixed 15 ms simulation steps
							simAccumulator += step;
							while (simAccumulator >= 15) {
								tickMode(15);
								simAccumulator -= 15;
							}

							if (ending) {
								// When a turn is ending, falling and clearing are run to
								// completion in one frame before endTurn below.
								while (flagB || boardChanged || handCount != 0 || pendingMoves != 0) {
									tickMode(15);
								}
							}

							if (doubleScore) {
								updateEvent(step);
								if (actionTimer2 > -1) {
									pushTimer -= step;
								}
								if (playType == 2 && modeId2 == 5) {
									if (cellEffectsEnabled && musicTrack != -1) {
										musicTrack = -1;
									}
									if (!cellEffectsEnabled && musicTrack == -1 && pushRemaining > 0) {
										musicTrack = 70;
									}
								}
							}

							if (gameMode == 2) {
								if (flagD && !dirty) {
									musicTrack = 71;
									dirty = true;
								} else if (!flagD && dirty) {
									musicTrack = -1;
									dirty = false;
								}
							}

							if (roundStarted && gameMode != 2 && musicTrack == -1 && pushRemaining > 0 && playType == 2) {
								musicTrack = 70;
							}
						} else if (roundStarted && doubleScore) {
							// Scales elapsed time by 300/512. For example, a 512 ms step adds 300.
							weatherType += step * 300 >> 9;
						}

						if (animationCount > 0) {
							// Only the head of the queue is updated here. Later entries start once
							// the one before them allows it.
							if (!advance(animations[0], step)) {
								// First animation finished: shift the queue down by one
								if (animationCount > 1) {
									// Fields are copied down rather than moving references, so
									// each array slot keeps its own PooledObject object for reuse.
									for (int i = 1; i < animationCount; i++) {
										PooledObject source = animations[i];
										PooledObject previous = animations[i - 1];
										previous.y = source.y;
										previous.started = source.started;
										previous.textIndex = source.textIndex;
										previous.length = source.length;
										previous.riseTime = source.riseTime;
										previous.fadeTime = source.fadeTime;
										previous.iconFrame = source.iconFrame;
										previous.elapsed = source.elapsed;
										previous.duration = source.duration;
										previous.revealTime = source.revealTime;
									}
									startFirstMessage();
								}

								animationCount--;
								for (int i = 0; i < animationCount; i++) {
									if (isDone(animations[i]) && isActive(animations[i])) {
										advance(animations[i], step);
										if (i + 1 < animationCount && !isDone(animations[i + 1]) && isPastHold(animations[i])) {
											markDone(animations[i + 1]);
										}
									}
								}
							} else if (animationCount > 1) {
								for (int i = 0; i < animationCount; i++) {
									if (isDone(animations[i]) && isActive(animations[i])) {
										if (i > 0) {
											advance(animations[i], step);
										}
										if (i + 1 < animationCount && !isDone(animations[i + 1]) && isPastHold(animations[i])) {
											markDone(animations[i + 1]);
										}
									}
								}
							}
						}

						moveObjects(step);
						if (shaking) {
							// The shake lasts 300 ms: it eases to +3 pixels until 75 ms, swings to
							// -3 until 225 ms, then settles to 0.
							if ((shakeTime += step) >= 300) {
								shaking = false;
								shakeX = 0;
								shakeY = 0;
							} else {
								shakeStep += step;
								while (shakeStep >= 15) {
									if (shakeTime <= 75) {
										shakeAmount = approach(shakeAmount << 12, 12288, 1024, 3072) >> 12;
									} else if (shakeTime <= 225) {
										shakeAmount = approach(shakeAmount << 12, -12288, 256, 1536) >> 12;
									} else {
										shakeAmount = approach(shakeAmount << 12, 0, 1024, 3072) >> 12;
									}

									// The direction picks the diagonal; values outside 0 to 3
									// leave the offsets unchanged.
									switch (cursorOffsetX) {
										case 0:
											shakeX = shakeAmount;
											shakeY = -shakeAmount;
											break;
										case 1:
											shakeX = shakeAmount;
											shakeY = shakeAmount;
											break;
										case 2:
											shakeX = -shakeAmount;
											shakeY = shakeAmount;
											break;
										case 3:
											shakeX = -shakeAmount;
											shakeY = -shakeAmount;
											break;
										default:
											break;
									}
									shakeStep -= 15;
								}
							}
						}

						if (spinActive) {
							if ((rank += step) >= 300) {
								spinActive = false;
								spriteDx = 0;
								spriteDy = 0;
							} else {
								achievementQueue += step;
								while (achievementQueue >= 15) {
									updateSpinAngle();
									achievementQueue -= 15;
								}
							}
						}

						roundClock += step;
						if (playType == 2 && modeId2 == 5) {
							challengeTime += step;
							if (unlockIndex > 0) {
								unlockIndex -= step;
							}
						}

						updateSparkle(step);
						updateShake(step);
						advancePhase(step);
					}

					if (!eventMirrored) {
						advanceAnimation(step);
					}

					updateState2(step);
					// The turn ends only after the board is settled, unless the game is already
					// over.
					if (roundStarted && !weatherActive && ending && (gameOver || !flagB && !boardChanged && handCount == 0 && pendingMoves == 0)) {
						finishLevel(gameOver);
						ending = false;
					}

					cursorX2 += step;
					if (isWeatherWarning()) {
						if (!blocked) {
							playEffect(37);
							blocked = true;
						}
					} else {
						blocked = false;
					}
				}

				cleared += step;
				// The round result is acted on only after queued animations have finished. Result
				// 1 shows the results tally; any other non-zero result goes to state 2004.
				if (levelResult != 0 && animationCount == 0) {
					if (levelResult == 1) {
						gameMode2 = 3;
						showScreen(2003, false);
						break;
					}
					showScreen(2004, false);
					levelResult = 2;
				}
				break;
			case 2064:
				refreshDialog();
				handleBack(state);
				break;
			case 2069:
				refreshDialog();
				handleBack(state);
				break;
			case 2096:
				applyModeChange();
				break;
			case 2101:
				update(step, state);
				updateUnlocks();
				break;
			case 2144:
				labelRefresh();
				break;
			case 2149:
				updateState2(step);
				break;
			case 2160:
				updateMenuCursor();
				break;
			default:
				break;
		}

		updateTransition(step);
		updateState(step);
	}

	// Ends the award tally: the result text is shown again from its first page.
	private static void finishScoreTally() {
		currentPage = 0;
		startScroll(250, -scrollPos);
	}

	// Draws the up/down arrows above and below the text box when more text lies that way.
	private static void drawScrollArrows(boolean up, boolean down) {
		int centerX = boxX + (boxWidth >> 1);
		if (up) {
			drawFrame(3, centerX, boxY, 33, 1);
		}
		if (down) {
			drawFrame(3, centerX, boxY + boxHeight, 17, 3);
		}
	}

	// Per-frame step every screen shares: moves the text scroll and times the board reveal.
	private static void updateTransition(int deltaTime) {
		updateScroll();
		advanceCountdown(deltaTime);
	}
}
