import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] crcTable;
	private static int bitBuffer;
	private static int bitCount;
	private static int inputOffset;
	private static byte[] pngEndChunk = "IEND".getBytes();
	private static byte[] pngDataChunk = "IDAT".getBytes();
	private static byte[] chunkBuffer = new byte[4096];
	private static byte[] compressedData = new byte[86938];
	private static int compressedLength;
	private static byte[] pixelData = new byte[86938];
	private static int readOffset = 0;
	private static int writeOffset = 0;
	private static int loadedImage = -1;
	private static int frameCount;
	private static int lastFrameTime;
	private static int frameDelay;
	private static int frameSkip;
	private static short[] keyMap;
	private static int[] colorTable;
	private static boolean soundEnabled;
	private static boolean vibrationEnabled;
	private static boolean hasSavedGame;
	private static int loadProgress;
	private static String[] texts = new String[267];
	private static int textCount = 0;
	private static boolean interrupted;
	private static Graphics graphics;
	private static boolean running = false;
	private static boolean highlightEnabled;
	private static boolean highlightForced;
	public static boolean isHidden2;
	private static GameScreen instance;
	private static int focusIndex;
	private static int[] menuItems = new int[5];
	private static int[] menuItemOffsets = new int[5];
	private static int[] softKeyLabels = new int[9];
	private static int menuIndex;
	private static int menuCount;
	private static int menuTop;
	private static int menuScroll;
	private static int menuTimer;
	private static int listIndex;
	private static int listCount;
	private static int listTop;
	private static int listScroll;
	private static int optionIndex;
	private static int optionCount;
	private static int helpPage;
	private static int helpPageCount;
	private static int creditsOffset;
	private static int scrollOffset;
	private static int creditsTimer;
	private static int shopIndex;
	private static int shopCount;
	private static int shopScroll;
	private static int coins;
	private static int pageCount;
	private static int itemPrice;
	private static String statusText;
	private static int statusTimer;
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	private static int textLeft;
	private static int textTop;
	private static int textOffset;
	private static int pageIndex;
	private static int stateTime;
	private static String dialogText;
	private static int[] dialog;
	private static String pendingDialogText;
	private static int[] pendingDialog;
	private static boolean dialogVisible;
	private static int totalTime;
	private static int repeatKey;
	private static int keyRepeatTimer;
	private static int musicTrack;
	private static int loadStep;
	private static boolean isRepeatKey;
	private static boolean screenChanged;
	private static short[] sineTable;
	private static int endMode;
	private static int stageType;
	private static int gameRules;
	private static int splashTimer;
	private static int roundResult;
	private static int introTimer;
	private static int[] highScores;
	private static int ambientTimer;
	private static int[] awardFlags;
	private static int[] progressFlags;
	private static int sessionTime;
	private static int roundTime;
	private static boolean alertPlayed;
	private static boolean piecesFalling;
	private static boolean piecesClearing;
	private static int pendingDrops;
	private static int pendingClears;
	private static boolean feverActive;
	private static int warningIndex;
	private static int warningTimer;
	private static boolean gameOver;
	private static boolean turnEnding;
	private static boolean roundEnded;
	private static boolean feverMusicPlaying;
	private static int simAccumulator;
	private static boolean timerRunning;
	private static boolean roundStarted;
	private static Animation[] animations;
	private static int animationCount;
	private static int shakeX;
	private static int shakeY;
	private static boolean shaking;
	private static int shakeTime;
	private static int shakeDirection;
	private static int shakeAmount;
	private static int[] slotPositions;
	private static int currentSlot;
	private static boolean resultsStarted;
	private static boolean tallyDone;
	private static int slotTimer;
	private static int resultsElapsed;
	private static boolean resultsFinished;
	private static int comboTimer;
	private static int slotRowY;
	private static int shakeStep;
	private static int cameraX;
	private static int cameraY;
	private static int cameraTime;
	private static int cameraStep;
	private static boolean cameraMoving;
	private static int playTime;
	private static int challengeTime;
	private static int remainingTime;
	private static int[] stats;
	private static int bestChain;
	private static boolean stageCleared;
	private static int medalRank;
	private static int[] medalTable;
	private static boolean gamePaused;
	private static int screenPhase;
	private static int[] levelTable;
	private static int[] scoreTable;
	private static int[] bonusTable;
	private static int[] rankTable;
	private static int[] speedTable;
	private static int[] timeTable;
	private static boolean patternsReady;
	private static int[] patternTable;
	private static int ruleVariant;
	private static int idleTime;
	private static boolean musicSuppressed;
	private static int challengeCooldown;

	/**
	 * Advances the dialog's open or close transition, runs the end-of-round results tally and
	 * swaps in a queued dialog. dialog[9] holds the direction: -1 none, 0 opening, 1 closing.
	 */
	private static void updateState(int deltaTime) {
		if (dialog[9] > -1) {
			int direction = dialog[9];
			// dialog[10] (transition kind) and dialog[11] (duration in ms) pack one 16-bit value
			// per direction, read here by direction.
			int transition = extractHalf(dialog[10], direction);
			int time = dialog[12] + deltaTime;
			if (transition > 0) {
				// When the transition time is used up, its kind is zeroed so later frames treat
				// the dialog as fully open or fully closed.
				if (time >= extractHalf(dialog[11], direction)) {
					time = 0;
					transition = 0;
					dialog[10] = packHalf(dialog[10], direction, 0);
				}
			} else if (endMode == 3 && !resultsStarted) {
				int margin = getBoxMargin(200, dialog[15] & 0x7fff);
				int rowY = boxY + margin + getFontHeight(8196) + 26 + 4;
				resultsStarted = true;
				// Both flags become true together when no slot is used, so the slide-in and
				// slide-out phases are skipped.
				resultsFinished = tallyDone = getUsedSlotCount() == 0;
				slotRowY = rowY;
				if (!resultsFinished) {
					for (int slot = 0; slot < 10; slot++) {
						if (isSlotUsed(slot)) {
							currentSlot = slot;
							break;
						}
					}
					playSound(47, 1, 1);
					slotTimer = 0;
					resultsElapsed = 0;
				} else {
					finishScoreTally();
				}
			}

			// Results tally: slides the used slots in one by one, then moves them all off screen
			if (endMode == 3 && resultsStarted && !resultsFinished) {
				comboTimer += deltaTime;
				// Fixed 15 ms steps keep slide speed independent of frame rate. Leftover time
				// carries over in comboTimer.
				while (comboTimer >= 15) {
					resultsElapsed += 15;
					if (!tallyDone) {
						int before = countUsedSlots(currentSlot, false);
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
								if (isSlotUsed(slot)) {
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
								if (countUsedSlots(currentSlot, true) > 0) {
									for (int slot = currentSlot + 1; slot < 10; slot++) {
										if (isSlotUsed(slot)) {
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
							if (isSlotUsed(slot)) {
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
						if (arrived >= getUsedSlotCount() && (slotTimer += 15) >= 500) {
							resultsFinished = true;
							finishScoreTally();
							playSound(46, 1, 1);
						}
					}
					comboTimer -= 15;
				}
			}

			dialog[12] = time;
			// A closing dialog whose transition has ended is removed, and the close callback
			// fires.
			if (transition == 0 && direction == 1) {
				dialog[9] = -1;
				onDialogClosed(0, true);
			}
		}

		// A queued dialog only takes over once no dialog is showing. Its layout is copied and the
		// queue slot is marked empty with -1.
		if (dialog[9] <= -1 && pendingDialog[9] > -1) {
			for (int i = 0; i < 16; i++) {
				dialog[i] = pendingDialog[i];
			}
			applyDialogLayout(pendingDialog, 0);
			pendingDialog[9] = -1;
			dialogText = pendingDialogText;
			pendingDialogText = "";
			layoutDialog(0);
		}

		if (dialog[9] <= -1) {
			dialogVisible = false;
		}
	}

	private static void drawHud(boolean withArrows) {
		graphics.setColor((dialog[15] & 0x7fff) == 4 ? 0 : highlightEnabled && (highlightForced || !highlightEnabled) && getState() == 2064 ? 16743282 : 16777215);
		// scrollOffset is in 10-bit fixed point, so >> 10 gives whole text lines or pixels.
		drawTextLines(textOffset, textLeft, textTop, scrollOffset >> 10);
		if (withArrows) {
			drawScrollArrows(pageIndex > 0 || scrollOffset > 0, pageIndex < pageCount - 1);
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
			int margin = getBoxMargin(200, style);
			int x = boxX - margin;
			int y = boxY - margin;
			int width = boxWidth + (margin << 1);
			int height = boxHeight + (margin << 1);
			boolean visible = true;
			int direction = dialog[9];
			int transition = extractHalf(dialog[10], direction);
			int duration = extractHalf(dialog[11], direction);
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

			drawBox(3000, style, x, y, width, height);
			contentVisible = visible;
		} else {
			contentVisible = false;
		}

		if (contentVisible) {
			if (endMode == 3) {
				int margin = getBoxMargin(200, dialog[15] & 0x7fff);
				int top = boxY + margin;
				// Slot images are drawn only while the tally is in progress. After it finishes the
				// box shows a title and the scrolled text, and before it starts the box shows
				// nothing.
				if (!resultsStarted || resultsFinished) {
					if (resultsFinished) {
						fillBackground(0, 0);
						String title;
						if (stageType != 5 && stageType != 6 || !stageCleared) {
							if (gameRules == 2 && stageCleared) {
								title = texts[234];
							} else if (getState() == 2150) {
								title = texts[40 + stageType];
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
						drawScrollArrows(pageIndex > 0 || scrollOffset > 0, pageIndex < pageCount - 1);
					}
					return;
				}

				int rowTop = top + getFontHeight(8196);
				int labelY = rowTop - 4;
				for (int slot = 0; slot < 10; slot++) {
					if (isSlotUsed(slot)) {
						int image = slot + 870;
						drawFrame(image, slotPositions[slot] - getImageWidth(image), slotRowY, 6, 0);
					}
				}

				drawString(8196, texts[98 + currentSlot], 120, labelY, 33);
				// The text is clipped to begin 52 pixels below the title, under the row of slot
				// images.
				setClipRect(0, rowTop + 52, 240, 300 - (rowTop + 52));
				drawHud(false);
				setClipRect(0, 0, 240, 300);
			} else {
				if (getState() == 2006) {
					int margin = getBoxMargin(200, dialog[15] & 0x7fff);
					int top = boxY + margin;
					drawString(8196, texts[218], 120, top - 4, 17);
					int bodyTop = top + getFontHeight(8196);
					setClipRect(0, bodyTop, 240, 300 - bodyTop);
					drawHud(false);
					setClipRect(0, 0, 240, 300);
					drawScrollArrows(pageIndex > 0 || scrollOffset > 0, pageIndex < pageCount - 1);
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
					keyRepeatTimer = 0;
					return true;
				}
			} else if (direction == 1 && (short) dialog[10] != 0) {
				dialog[10] = dialog[10] & ~0xffff;
				keyRepeatTimer = 0;
				return true;
			}
		}

		return false;
	}

	private static void loadResources() {
		if (loadStep == 0) {
			initGameData();
			loadStage(1);
			levelTable = readIntTable(0, 9614, 3916, (int[]) null);
			rankTable = readIntTable(0, 26702, 256, (int[]) null);
			scoreTable = readIntTable(0, 25094, 1568, (int[]) null);
			bonusTable = readIntTable(0, 26662, 40, (int[]) null);
			patternTable = readIntTable(0, 13530, 11564, (int[]) null);
			patternsReady = false;
			speedTable = readIntTable(0, 27270, 24, (int[]) null);
			timeTable = readIntTable(0, 27294, 24, (int[]) null);
			medalTable = readIntTable(0, 27206, 64, (int[]) null);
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
			pendingDialog[4] = 15;
			for (int i = 0; i < 4; i++) {
				int value = i < 2 ? min(max(30, -10), 300 - max(getFontHeight(3), 36) + 12) : min(30, max(24, 0));
				if (getState() == 2080 && i < 2) {
					value = max(value, 35);
				}
				pendingDialog[i + 5] = value;
				dialog[i + 5] = value;
			}
			layoutDialog(1);
			layoutDialog(0);
			int state = getState();
			screenPhase = 1;
			if (state == 2064 || state == 2069) {
				initMenuScreen();
			}
			if (state == 2096) {
				initListScreen(false);
			}
			if (state >= 2001 && state <= 2006 || state == 2080 && getPreviousState() >= 2001 && getPreviousState() <= 2006) {
				initGameplay();
			}
			screenChanged = false;
		}

		pollInput();
		// Elapsed time is capped at 400 ms, so a long stall does not run a large burst of catch-up
		// steps.
		int step = min(deltaTime, 400);
		if (keyRepeatTimer > 0) {
			if (repeatKey != -1) {
				if ((keyRepeatTimer -= step) <= 0) {
					isRepeatKey = true;
					handleKey(repeatKey);
					// After the first repeat, a held key repeats every 200 ms.
					keyRepeatTimer = 200;
				}
			} else {
				stopKeyRepeat();
			}
		}

		totalTime += step;
		stateTime += step;
		int state = getState();
		switch (state) {
			case 0:
				if ((splashTimer -= step) < 0) {
					// When the splash timer runs out, a key press is faked so the splash is left
					// as if the player had pressed a key.
					instance.keyPressed(keyMap[17] - 30);
					return;
				}
				break;
			case 2001:
				if ((introTimer += step) > 3000) {
					introTimer = 0;
					setState(2006, false);
				}
				break;
			case 2002:
				if (state >= 2001 && state <= 2006) {
					if ((ambientTimer += step) >= 8000) {
						ambientTimer = 0;
						nextRandom();
					}

					if (!gamePaused && !gameOver) {
						if (roundStarted && !roundEnded) {
							unlockAward(0);
							markProgress(29);
							unlockAward(1 + stageType);
							int chain;
							// The chain awards read the larger of the best recorded chain and the
							// current stat sum.
							if ((chain = max(bestChain, stats[0] + stats[3] + stats[1] + stats[4])) >= 1 && stageType != 2) {
								unlockAward(9);
							}
							if (chain >= 4 && stageType != 2) {
								unlockAward(10);
							}
							if (chain >= 5 && stageType != 2) {
								unlockAward(11);
							}
							if (chain >= 6 && stageType != 2) {
								unlockAward(12);
							}
							if (chain >= 7 && stageType != 1 && stageType != 2) {
								unlockAward(13);
							}
							if (medalRank != -1) {
								unlockAward(15 + medalRank);
							}
							if (medalRank == 0) {
								unlockAward(25);
								markProgress(30);
							}
							if (gameRules == 2 && ruleVariant == 5) {
								unlockAward(28);
							}

							// Fixed 15 ms simulation steps
							simAccumulator += step;
							while (simAccumulator >= 15) {
								stepSimulation(15);
								simAccumulator -= 15;
							}

							if (turnEnding) {
								// When a turn is ending, falling and clearing are run to
								// completion in one frame before endTurn below.
								while (piecesFalling || piecesClearing || pendingDrops != 0 || pendingClears != 0) {
									stepSimulation(15);
								}
							}

							if (timerRunning) {
								updateRoundTimer(step);
								if (warningIndex > -1) {
									warningTimer -= step;
								}
								if (gameRules == 2 && ruleVariant == 5) {
									if (musicSuppressed && musicTrack != -1) {
										musicTrack = -1;
									}
									if (!musicSuppressed && musicTrack == -1 && remainingTime > 0) {
										musicTrack = 70;
									}
								}
							}

							if (stageType == 2) {
								if (feverActive && !feverMusicPlaying) {
									musicTrack = 71;
									feverMusicPlaying = true;
								} else if (!feverActive && feverMusicPlaying) {
									musicTrack = -1;
									feverMusicPlaying = false;
								}
							}

							if (roundStarted && stageType != 2 && musicTrack == -1 && remainingTime > 0 && gameRules == 2) {
								musicTrack = 70;
							}
						} else if (roundStarted && timerRunning) {
							// Scales elapsed time by 300/512. For example, a 512 ms step adds 300.
							idleTime += step * 300 >> 9;
						}

						if (animationCount > 0) {
							// Only the head of the queue is updated here. Later entries start once
							// the one before them allows it.
							if (!updateAnimation(animations[0], step)) {
								// First animation finished: shift the queue down by one
								if (animationCount > 1) {
									// Fields are copied down rather than moving references, so
									// each array slot keeps its own Animation object for reuse.
									for (int i = 1; i < animationCount; i++) {
										Animation source = animations[i];
										Animation previous = animations[i - 1];
										previous.type = source.type;
										previous.target = source.target;
										previous.subtype = source.subtype;
										previous.fromX = source.fromX;
										previous.fromY = source.fromY;
										previous.toX = source.toX;
										previous.toY = source.toY;
										previous.elapsed = source.elapsed;
										previous.duration = source.duration;
										previous.delay = source.delay;
									}
									onAnimationDequeued();
								}

								animationCount--;
								for (int i = 0; i < animationCount; i++) {
									if (isAnimationStarted(animations[i]) && isAnimationActive(animations[i])) {
										updateAnimation(animations[i], step);
										if (i + 1 < animationCount && !isAnimationStarted(animations[i + 1]) && canStartNext(animations[i])) {
											startAnimation(animations[i + 1]);
										}
									}
								}
							} else if (animationCount > 1) {
								for (int i = 0; i < animationCount; i++) {
									if (isAnimationStarted(animations[i]) && isAnimationActive(animations[i])) {
										if (i > 0) {
											updateAnimation(animations[i], step);
										}
										if (i + 1 < animationCount && !isAnimationStarted(animations[i + 1]) && canStartNext(animations[i])) {
											startAnimation(animations[i + 1]);
										}
									}
								}
							}
						}

						updateEffects(step);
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
									switch (shakeDirection) {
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

						if (cameraMoving) {
							if ((cameraTime += step) >= 300) {
								cameraMoving = false;
								cameraX = 0;
								cameraY = 0;
							} else {
								cameraStep += step;
								while (cameraStep >= 15) {
									moveCamera();
									cameraStep -= 15;
								}
							}
						}

						playTime += step;
						if (gameRules == 2 && ruleVariant == 5) {
							challengeTime += step;
							if (challengeCooldown > 0) {
								challengeCooldown -= step;
							}
						}

						updateBoard(step);
						updateCursor(step);
						updateMessages(step);
					}

					if (!gamePaused) {
						updatePlayer(step);
					}

					updateHints(step);
					// The turn ends only after the board is settled, unless the game is already
					// over.
					if (roundStarted && !roundEnded && turnEnding && (gameOver || !piecesFalling && !piecesClearing && pendingDrops == 0 && pendingClears == 0)) {
						endTurn(gameOver);
						turnEnding = false;
					}

					roundTime += step;
					if (isTimeRunningOut()) {
						if (!alertPlayed) {
							playAlert(37);
							alertPlayed = true;
						}
					} else {
						alertPlayed = false;
					}
				}

				sessionTime += step;
				// The round result is acted on only after queued animations have finished. Result
				// 1 shows the results tally; any other non-zero result goes to state 2004.
				if (roundResult != 0 && animationCount == 0) {
					if (roundResult == 1) {
						endMode = 3;
						setState(2003, false);
						break;
					}
					setState(2004, false);
					roundResult = 2;
				}
				break;
			case 2064:
				updateMenuScroll();
				updateMenu(state);
				break;
			case 2069:
				updateMenuScroll();
				updateMenu(state);
				break;
			case 2096:
				updateListScreen();
				break;
			case 2101:
				updateShop(step, state);
				refreshShop();
				break;
			case 2144:
				updateCredits();
				break;
			case 2149:
				updateHelp(step);
				break;
			case 2160:
				updateEnding();
				break;
			default:
				break;
		}

		updateTransition(step);
		updateState(step);
	}
}
