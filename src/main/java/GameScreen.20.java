import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Advances the timeline of the current board event. eventTime is rebased after each pass by
     * subtracting the drop or arrival time, so any overshoot carries into the next cycle.
     * eventClock is never rebased, so the times stored in eventTargets stay comparable.
     */
    private static void updateEvent(int delta) {
        eventTime += delta;
        eventClock += delta;
        if (isPhaseActive) {
            dropTimer2 += delta;
        }
        switch (modeId2) {
            case 1:
            case 4:
                {
                    // Types 1 and 4 share one timeline with different constants. For type 1, marks
                    // last 10000 ms and drops start at 25000. For type 4, the effect lasts 5000 ms
                    // and drops start at 10000.
                    int markDuration = modeId2 == 1 ? 10000 : 5000;
                    int dropStart = modeId2 == 1 ? 25000 : 10000;
                    int eventHeight = modeId2 == 1 ? 125 : 100;
                    // When the mark phase expires, type 1 clears every marked cell among the 80
                    // and releases it. Type 4 only turns off the mirrored flag that it switched on
                    // when its phase began.
                    if (isPhaseActive && dropTimer2 > markDuration) {
                        if (modeId2 == 1) {
                            for (int cell = 0; cell < 80; cell++) {
                                if (isCellMarked(cell, modeId2)) {
                                    unmarkCell(cell, modeId2);
                                    releaseCell(cell);
                                }
                            }
                        } else {
                            eventMirrored = false;
                        }
                        isPhaseActive = false;
                        playEffect(34);
                    }
                    // The approach begins 1851 ms before dropStart: a 651 ms entry plus the 1100
                    // ms glide with 100 ms of slack. That is 23149 for type 1 and 8149 for type 4.
                    int approachStart = dropStart - 1651 - 200;
                    if (!eventActive) {
                        // eventStartNow jumps the timeline straight to the approach, so the event
                        // appears on the next update.
                        if (editing) {
                            eventTime = approachStart;
                            editing = false;
                        }
                        if (eventTime >= approachStart) {
                            eventActive = true;
                            // If nextRandom is non-negative this gives 3 to 5 drops. At most 5
                            // entries fit in the 15 slots of eventTargets at stride 3, or 10 slots
                            // at stride 2.
                            drawCount = 3 + nextRandom() % 3;
                        }
                    } else if (eventTime > dropStart) {
                        // Drops are spread over the first 1000 ms after dropStart.
                        if (eventTime < dropStart + 1000 && dropsDone < drawCount) {
                            eventDropping = true;
                            if (modeId2 == 1) {
                                eventMirrored = true;
                            }
                        } else if (dropsDone < drawCount) {
                            // drop window is over: place all remaining drops at once
                            int missing = drawCount - dropsDone;
                            for (int k = 0; k < missing; k++) {
                                if (modeId2 == 1) {
                                    int target;
                                    // Type 1 stores (cell, clock, effect step). The step starts at
                                    // 0 and drives the staged cell effect further down.
                                    if ((target = pickMarkTarget(eventX, eventY + (eventHeight >> 1))) > -1) {
                                        eventTargets[targetIndex] = target;
                                        eventTargets[targetIndex + 1] = eventClock;
                                        eventTargets[targetIndex + 2] = 0;
                                        targetIndex += 3;
                                    }
                                } else {
                                    int target;
                                    // Type 4 stores (cell, clock) pairs only. A target of -1 from
                                    // the picker is skipped, but it still counts as a drop.
                                    if ((target = pickDropTarget(eventX, eventY + (eventHeight >> 1))) > -1) {
                                        eventTargets[targetIndex] = target;
                                        eventTargets[targetIndex + 1] = eventClock;
                                        targetIndex += 2;
                                    }
                                }
                            }
                            dropsDone = drawCount;
                        }
                        if (eventDropping) {
                            // The window is split into dropCount + 1 gaps. With 3 drops the
                            // interval is 250 ms and drops fall at 250, 500 and 750 ms; with 5
                            // drops it is 166 ms.
                            int dropInterval = 1000 / (drawCount + 1);
                            if (eventTime - dropStart > dropInterval * (dropsDone + 1) && dropsDone < drawCount) {
                                if (modeId2 == 1) {
                                    int target;
                                    if ((target = pickMarkTarget(eventX, eventY + (eventHeight >> 1))) > -1) {
                                        eventTargets[targetIndex] = target;
                                        eventTargets[targetIndex + 1] = eventClock;
                                        eventTargets[targetIndex + 2] = 0;
                                        targetIndex += 3;
                                    }
                                } else {
                                    int target;
                                    if ((target = pickDropTarget(eventX, eventY + (eventHeight >> 1))) > -1) {
                                        eventTargets[targetIndex] = target;
                                        eventTargets[targetIndex + 1] = eventClock;
                                        targetIndex += 2;
                                    }
                                }
                                dropsDone++;
                                playEffect(36);
                            } else {
                                // phase is the time since the previous drop. Half an interval is
                                // spent going 12 px down and half coming back up.
                                int phase = eventTime - dropStart - dropInterval * dropsDone;
                                if (modeId2 == 1) {
                                    // bob up and down between drops
                                    if (phase < dropInterval >> 1) {
                                        eventY = interpolate(boardTop + 120, boardTop + 120 + 12, phase, dropInterval >> 1);
                                    } else {
                                        eventY = interpolate(boardTop + 120 + 12, boardTop + 120, phase - (dropInterval >> 1), dropInterval >> 1);
                                    }
                                }
                            }
                            if (dropsDone >= drawCount) {
                                eventDropping = false;
                                if (modeId2 == 1) {
                                    eventMirrored = false;
                                }
                            }
                        }
                        if (!eventDropping) {
                            // The marks are applied 100 ms after the drop window closes, and only
                            // once, because markPhase guards the repeat.
                            if (eventTime > dropStart + 1000 + 100 && !isPhaseActive) {
                                if (modeId2 == 1) {
                                    for (int slot = 0; slot < 15; slot += 3) {
                                        int target;
                                        // Only slots that hold a target that is still occupied and
                                        // not busy get marked. Slots that are -1 are unused.
                                        if ((target = eventTargets[slot]) > -1 && cellValue(target) > -1 && !isReadyToFire(target)) {
                                            markCell(target, modeId2);
                                        }
                                    }
                                } else {
                                    eventMirrored = true;
                                }
                                dropTimer2 = 0;
                                isPhaseActive = true;
                            }
                            // The exit runs in three legs after dropStart + 1100. The first leg is
                            // 1000 ms. The second leg starts 100 ms later, and the third leg lasts
                            // 651 ms and leaves the screen at x = -43.
                            if (eventTime < dropStart + 2000 + 651 + 1000 + 400) {
                                if (eventTime < dropStart + 1000 + 100 + 1000) {
                                    int elapsed = eventTime - (dropStart + 1000 + 100);
                                    eventX = interpolate(156, 108, elapsed, 1000);
                                    eventY = interpolate(boardTop + 120, boardTop + 120 - 24, elapsed, 1000);
                                    if (modeId2 == 1) {
                                        eventMirrored = false;
                                    }
                                } else if (eventTime < dropStart + 1000 + 2200) {
                                    int elapsed = eventTime - (dropStart + 1000 + 1000 + 200);
                                    eventX = interpolate(108, 20, elapsed, 1000);
                                    eventY = interpolate(boardTop + 120 - 24, boardTop + 120 - 36, elapsed, 1000);
                                    if (modeId2 == 1) {
                                        eventMirrored = true;
                                    }
                                } else {
                                    int elapsed = eventTime - (dropStart + 1000 + 2000 + 300);
                                    eventX = interpolate(20, -43, elapsed, 651);
                                    eventY = interpolate(boardTop + 120 - 36, boardTop + 120 - 48, elapsed, 651);
                                    if (modeId2 == 1) {
                                        eventMirrored = false;
                                    }
                                }
                            } else {
                                // Reset for the next cycle. Targets are filled with -1 so that
                                // later loops treat the slots as empty.
                                eventActive = false;
                                eventTime -= dropStart;
                                dropsDone = 0;
                                targetIndex = 0;
                                fillArray(eventTargets, -1);
                            }
                        }
                    } else if (eventTime < dropStart) {
                        // Entry runs in two legs: 651 ms in from x = 283, then a 1000 ms glide to
                        // x = 156 that ends right at dropStart.
                        if (eventTime < dropStart - 1100) {
                            int elapsed = eventTime - approachStart;
                            eventX = interpolate(283, 204, elapsed, 651);
                            eventY = interpolate(boardTop + 120 - 48, boardTop + 120 - 24, elapsed, 651);
                            if (modeId2 == 1) {
                                eventMirrored = true;
                            }
                        } else {
                            // This is eventTime - (dropStart - 1100), the start of the second
                            // approach leg.
                            int elapsed = eventTime - dropStart + 1000 + 100;
                            eventX = interpolate(204, 156, elapsed, 1000);
                            eventY = interpolate(boardTop + 120 - 24, boardTop + 120, elapsed, 1000);
                            if (modeId2 == 1) {
                                eventMirrored = false;
                            }
                        }
                    }
                    if (modeId2 == 1) {
                        // entries are (cell, drop time, effect step)
                        for (int slot = 0; slot < 15; slot += 3) {
                            // Each drop plays five effect steps, 50 ms apart after its drop time,
                            // and the argument counts down from 4 to 0.
                            if (eventTargets[slot] > -1 && eventTargets[slot + 2] < 5 && eventClock - eventTargets[slot + 1] > eventTargets[slot + 2] * 50) {
                                showCellEffect(eventTargets[slot], 156, boardTop + 120 + 62, 4 - eventTargets[slot + 2]);
                                eventTargets[slot + 2] = eventTargets[slot + 2] + 1;
                            }
                        }
                        return;
                    }
                    break;
                }
            case 2:
                {
                    if (!eventActive) {
                        eventActive = true;
                        int bestColumn = -1;
                        int bestHeight = -1;
                        // The tallest column is preferred while the best height is below 7. Among
                        // ties or lower columns, a coin flip can still switch the choice, so the
                        // pick is not deterministic.
                        for (int column = 0; column < 8; column++) {
                            int height;
                            if ((height = firstFilledRow(column)) > bestHeight && bestHeight < 7) {
                                bestHeight = height;
                                bestColumn = column;
                            } else if (height >= bestHeight && nextRandom() % 2 == 1) {
                                bestHeight = height;
                                bestColumn = column;
                            }
                        }
                        eventColumn = bestColumn;
                        // This is the entry distance times 20 ms per pixel, computed in 12-bit
                        // fixed point so that the division by 25 keeps its fraction. With a width
                        // of 240 and column 0, (240 + 53 - 75) * 20 = 4360 ms.
                        eventTravelTime = (min(240, 320) + 53 - (20 + eventColumn * 25 + 55) << 12) / 25 * 500 >> 12;
                        if (editing) {
                            // The event starts arriving immediately instead of waiting for the
                            // 15000 ms mark.
                            eventTime = 15000 - eventTravelTime;
                            editing = false;
                        }
                        return;
                    }
                    int arriveStart = 15000 - eventTravelTime;
                    if (eventTime > 15000) {
                        if (!busy) {
                            busy = true;
                            // 3 to 6 pieces are pushed, one every 150 ms. The first push happens
                            // at once when pushing begins.
                            inputState = pushRemaining = 3 + nextRandom() % 4;
                            pushIntoColumn(eventColumn, 1);
                            pushRemaining--;
                            eventX = 20 + actionTimer2 * 25 + 55;
                            // The sprite rides the column up as pushTimer counts 150 down to 0,
                            // covering one 24 px row.
                            eventY = boardTop + cursorRow2 * 24 + pushTimer * 24 / 150 - 40;
                            eventDropping = true;
                            eventMirrored = true;
                            playEffect(35);
                            break;
                        }
                        // Each later push waits for the previous column shift to finish. The
                        // sprite then moves one row up.
                        if (busy && pushRemaining > 0 && pushTimer <= 0) {
                            applyCursorChoice();
                            pushIntoColumn(actionTimer2, 1);
                            pushTimer = 150;
                            pushRemaining--;
                            cursorRow2--;
                            eventY = boardTop + cursorRow2 * 24 + pushTimer * 24 / 150 - 40;
                            break;
                        }
                        if (busy && pushRemaining > 0) {
                            eventY = boardTop + cursorRow2 * 24 + pushTimer * 24 / 150 - 40;
                            break;
                        }
                        // After the last push has settled, pushColumn is cleared so that no shift
                        // is left pending, and the drop flags end.
                        if (eventDropping && busy && pushRemaining == 0 && pushTimer <= 0) {
                            actionTimer2 = -1;
                            pushTimer = 150;
                            applyCursorChoice();
                            eventDropping = false;
                            eventMirrored = false;
                            break;
                        }
                        if (!eventDropping) {
                            int pushDuration = inputState * 150;
                            // The exit distance is 53 px past the left edge, again at 20 ms per
                            // pixel. For column 0 that is 128 * 20 = 2560 ms.
                            eventTravelTime = (53 + (20 + eventColumn * 25 + 55) << 12) / 25 * 500 >> 12;
                            int leaveEnd = 15000 + eventTravelTime + pushDuration;
                            if (eventTime >= leaveEnd) {
                                eventActive = false;
                                // Rebasing by 15000 keeps any overshoot for the next cycle.
                                // eventRow is set to -1 so that the next arrival measures the
                                // column height again.
                                eventTime -= 15000;
                                actionTimer2 = -1;
                                busy = false;
                                cursorRow2 = -1;
                                break;
                            }
                            int elapsed = eventTime - (pushDuration + 15000);
                            eventX = interpolate(20 + eventColumn * 25 + 55, -53, easeOut(elapsed, eventTravelTime), eventTravelTime);
                            eventY = interpolate(boardTop + cursorRow2 * 24, -34, elapsed, eventTravelTime);
                            eventMirrored = false;
                        }
                    } else if (eventTime < 15000 && eventTime >= arriveStart) {
                        if (cursorRow2 < 0) {
                            // The column height is sampled once, at the start of arrival, and then
                            // fixed for the whole visit.
                            cursorRow2 = firstFilledRow(eventColumn);
                        }
                        int elapsed = eventTime - arriveStart;
                        eventX = interpolate(min(240, 320) + 53, 20 + eventColumn * 25 + 55, easeOut(elapsed, eventTravelTime), eventTravelTime);
                        eventY = interpolate(boardTop - 72, boardTop + cursorRow2 * 24, elapsed, eventTravelTime);
                        eventMirrored = false;
                    }
                    return;
                }
            case 3:
                if (!eventActive) {
                    if (editing) {
                        // Type 3 appears at 17555 ms, drops 3 items between 20000 and 21000, and
                        // is gone by 23445 ms.
                        eventTime = 17555;
                        editing = false;
                    }
                    if (eventTime >= 17555) {
                        eventActive = true;
                        return;
                    }
                    break;
                }
                if (eventTime > 20000) {
                    if (eventTime < 21000 && dropsDone < 3) {
                        eventDropping = true;
                        eventMirrored = true;
                    } else if (dropsDone < 3) {
                        // If frames skipped the drop window, the remaining items are spawned at
                        // once.
                        spawnItems(3 - dropsDone);
                        dropsDone = 3;
                    }
                    if (eventDropping) {
                        // One item is dropped every 250 ms. Between drops the sprite bobs 24 px
                        // over two halves of 125 ms each.
                        if (eventTime - 20000 > 250 * (dropsDone + 1)) {
                            spawnItems(1);
                            dropsDone++;
                            playEffect(36);
                        } else {
                            int phase;
                            if ((phase = eventTime - 20000 - 250 * dropsDone) < 125) {
                                eventY = interpolate(boardTop + 120, boardTop + 120 + 24, phase, 125);
                            } else {
                                eventY = interpolate(boardTop + 120 + 24, boardTop + 120, phase - 125, 125);
                            }
                        }
                    }
                    if (dropsDone >= 3) {
                        eventDropping = false;
                        eventMirrored = false;
                    }
                    if (!eventDropping) {
                        if (eventTime < 23445) {
                            if (eventTime < 21750) {
                                int elapsed = eventTime - 21000;
                                eventX = interpolate(120, 95, easeOut(elapsed, 750), 750);
                                eventY = interpolate(boardTop + 120, boardTop + 120 - 24, elapsed, 750);
                                eventMirrored = false;
                                break;
                            }
                            if (eventTime < 22750) {
                                int elapsed = eventTime - 21750;
                                eventX = interpolate(95, 45, easeOut(elapsed, 1000), 1000);
                                eventY = interpolate(boardTop + 120 - 24, boardTop + 120 - 48, elapsed, 1000);
                                eventMirrored = true;
                                break;
                            }
                            int elapsed = eventTime - 22750;
                            eventX = interpolate(45, -54, easeOut(elapsed, 695), 695);
                            eventY = interpolate(boardTop + 120 - 48, boardTop + 120 - 72, elapsed, 695);
                            eventMirrored = false;
                            break;
                        }
                        eventActive = false;
                        // Only the overshoot past 20000 is kept for the next cycle.
                        eventTime -= 20000;
                        dropsDone = 0;
                        return;
                    }
                    break;
                }
                if (eventTime < 20000) {
                    if (eventTime < 18250) {
                        eventMirrored = false;
                        int elapsed = eventTime - 17555;
                        eventX = interpolate(294, 195, easeOut(elapsed, 695), 695);
                        eventY = interpolate(boardTop + 120 - 72, boardTop + 120 - 48, elapsed, 695);
                        return;
                    }
                    if (eventTime < 19250) {
                        eventMirrored = true;
                        // This is the time since 18250, the start of the second approach leg.
                        int elapsed = eventTime - 20000 + 750 + 1000;
                        eventX = interpolate(195, 145, easeOut(elapsed, 1000), 1000);
                        eventY = interpolate(boardTop + 120 - 48, boardTop + 120 - 24, elapsed, 1000);
                        return;
                    }
                    eventMirrored = false;
                    // This is the time since 19250, the start of the final approach leg.
                    int elapsed = eventTime - 20000 + 750;
                    eventX = interpolate(145, 120, easeOut(elapsed, 750), 750);
                    eventY = interpolate(boardTop + 120 - 24, boardTop + 120, elapsed, 1000);
                    return;
                }
                break;
            case 5:
                updateDuel(delta);
                break;
            default:
                break;
        }
    }

    // shifts the column up by one row and puts a new piece into the bottom row
    private static void pushIntoColumn(int column, int mode) {
        // The outer loop runs exactly once. cells uses 8 columns with index (row << 3) + col, and
        // row 0 is the top.
        for (int pass = 0; pass < 1; pass++) {
            int col = column;
            int newValue = pickRandomPieceType(column, true);
            int row = 0;
            int pushed;
            while (true) {
                // Each cell takes the value from the cell below it. When the bottom row is
                // reached, it gets the new piece and a 150 ms shift animation starts.
                if (row >= visibleRows() - 1) {
                    blinkCells[boardLimit() - 8 + col] = newValue;
                    actionTimer2 = col;
                    pushTimer = 150;
                    pushed = 1;
                    break;
                }
                int index = (row << 3) + col;
                // An occupied top cell means the column is full. Rows may already have been
                // shifted up by then, and the overflow handler runs instead of a push.
                if (row == 0 && cellValue(index) != -1) {
                    pushed = 0;
                    break;
                }
                blinkCells[index] = blinkCells[index + 8];
                row++;
            }
            if (pushed == 0) {
                startTurn(false);
            }
        }
    }

    private static void markCell(int cell, int mode) {
        cancelRecovery(cell);
        if (mode == 1) {
            // Bit 27 (0x8000000 = 134217728) marks a cell. Negative values are empty cells and
            // never count as marked.
            blinkCells[cell] |= 0x8000000;
        }
    }

    private static int markState(int cell) {
        if (blinkCells[cell] < 0) {
            return -1;
        }
        if ((blinkCells[cell] & 0x8000000) == 134217728) {
            return 1;
        }
        return -1;
    }

    private static boolean isCellMarked(int cell, int mode) {
        if (mode == 1) {
            if (blinkCells[cell] < 0) {
                return false;
            }
            if ((blinkCells[cell] & 0x8000000) == 134217728) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void unmarkCell(int cell, int mode) {
        if (mode == 1 && isCellMarked(cell, mode)) {
            // Subtracting is the same as clearing bit 27, because the check above guarantees that
            // the bit is set.
            blinkCells[cell] -= 134217728;
        }
    }

    // eased progress for a time value within the given duration
    private static int easeOut(int time, int duration) {
        // The curve runs 0 to duration with a fast start. For example, with duration 1000: t = 0
        // gives 0, t = 500 gives 834, t = 1000 gives 1000. The result is fed back to lerp over the
        // same duration.
        return (time << 1) - ((time * time << 2) / duration - time) / 3;
    }

    private static void drawEvent(int time) {
        if (eventActive || eventDropping) {
            drawNumberCard(modeId2, eventX, eventY, time, eventMirrored);
        }
    }

    /**
     * Runs the duel against the computer opponent. balance is clamped to ±5000 and reaching either
     * end decides the winner. balanceDisplay follows it in 12-bit fixed point.
     */
    private static void updateDuel(int delta) {
        duelClock += delta;
        if (balance >= 5000) {
            balance = 5000;
        }
        if (balance <= -5000) {
            balance = -5000;
        }
        balanceDisplay = approach(balanceDisplay, balance << 12, 512, 256);
        // Nothing happens until opponentTimer has built up 500 ms. Each opponent move or turn
        // switch subtracts 500 to create this pause.
        if (!duelFinished && opponentTimer < 500) {
            opponentTimer += delta;
            return;
        }
        if (!duelFinished) {
            if (balance >= 5000) {
                duelFinished = true;
                playerWon = true;
                finishDelay = 450;
                int sound = 32;
                playSound(32, 1, 1);
                return;
            }
            if (balance <= -5000) {
                duelFinished = true;
                playerWon = false;
                finishDelay = 450;
                int sound = 32;
                playSound(32, 1, 1);
                return;
            }
            // After 100 turns the opponent falls back to strategy 0. Otherwise it switches to
            // strategy 2 whenever the player is ahead.
            if (turnCounter > 100) {
                aiStrategy = 0;
            } else if (balance > 0) {
                aiStrategy = 2;
            }
            // A turn ends only when the signal matches the side that is to move: 2 for the
            // opponent, 1 for the player.
            if (showScrollbar && inputBoxWidth == 2 || !showScrollbar && inputBoxWidth == 1) {
                maxLineWidth++;
                turnCounter++;
                inputBoxWidth = 0;
            }
            // Sides alternate every three turns. Turns 0–2 belong to the player and 3–5 to the
            // opponent, and so on.
            if (turnCounter / 3 % 2 == 1) {
                setOpponentTurn(true);
            } else if (turnCounter / 3 % 2 == 0) {
                setOpponentTurn(false);
            }
            // The opponent acts only once a running clear has reached 75 ms and input is free.
            // aiState goes 0 pick, 1 walk, 2 activate, 3 wait.
            if (showScrollbar && (!boardChanged || bonusTimer2 >= 75) && !flagD) {
                int step = delta;
                if (aiState == 0) {
                    // pick the cell with the largest match
                    int bestSize = 0;
                    int bestCell = -1;
                    int bestValue = -1;
                    for (int cell = 0; cell < boardLimit(); cell++) {
                        int value;
                        int size;
                        // A cell qualifies when its match has at least 3 cells or its value is 16
                        // or more. Special pieces therefore qualify even when alone.
                        if ((value = cellValue(cell)) > -1 && ((size = floodFill(cell, value, false)) >= 3 || value >= 16) && size > bestSize) {
                            bestSize = size;
                            bestCell = cell;
                            bestValue = value;
                        }
                    }
                    int chosen;
                    choose: {
                        // turnCounter % 3 + 1 is the move number within a three-turn block, 1 to
                        // 3. Strategy 0 picks the smallest match on the second move.
                        if (aiStrategy == 0 && turnCounter % 3 + 1 == 2) {
                            int smallestSize = boardLimit();
                            int smallestCell = -1;
                            for (int cell = 0; cell < boardLimit(); cell++) {
                                int value;
                                int size;
                                if ((value = cellValue(cell)) > -1 && ((size = floodFill(cell, value, false)) >= 3 || value >= 16)
                                        && size < smallestSize) {
                                    smallestSize = size;
                                    smallestCell = cell;
                                }
                            }
                            if (smallestCell > -1) {
                                chosen = smallestCell;
                            } else {
                                chosen = bestCell;
                            }
                        } else if (aiStrategy == 2 && turnCounter % 3 + 1 < 3) {
                            int column = 0;
                            while (true) {
                                int topFilled;
                                if (column < 8) {
                                    if (cellValue(column) <= -1) {
                                        column++;
                                        continue;
                                    }
                                    topFilled = 1;
                                } else {
                                    topFilled = 0;
                                }
                                if (topFilled == 0) {
                                    int wideSize = bestSize;
                                    int wideCell = -1;
                                    int wideValue = -1;
                                    // The wider scan goes 8 cells past the board and uses the wide
                                    // match mode. The board's top row must be empty for this scan
                                    // to run.
                                    for (int cell = 0; cell < boardLimit() + 8; cell++) {
                                        int value;
                                        int size;
                                        if ((value = cellValue(cell)) > -1 && ((size = floodFill(cell, value, true)) >= 3 || value >= 16)
                                                && size > wideSize) {
                                            wideSize = size;
                                            wideCell = cell;
                                            wideValue = value;
                                        }
                                    }
                                    if (wideCell != bestCell && wideValue != bestValue + 16) {
                                        break;
                                    }
                                    int secondSize = 0;
                                    int secondCell = -1;
                                    for (int cell = 0; cell < boardLimit(); cell++) {
                                        int value;
                                        int size;
                                        if ((value = cellValue(cell)) > -1 && value != bestCell
                                                && ((size = floodFill(cell, value, false)) >= 3 || value >= 16) && size > secondSize) {
                                            secondSize = size;
                                            secondCell = cell;
                                        }
                                    }
                                    if (secondCell > -1) {
                                        chosen = secondCell;
                                        break choose;
                                    }
                                }
                                break;
                            }
                            chosen = bestCell;
                        } else {
                            chosen = bestCell;
                        }
                    }
                    aiTarget = chosen;
                    if (chosen > -1) {
                        aiState = 1;
                        return;
                    }
                } else if (aiState == 1) {
                    // walk the cursor one step at a time towards the target
                    if ((moveFlags += step) >= 300 && aiTarget != (cursorY << 3) + cursorX2) {
                        int targetX = aiTarget % 8;
                        int targetY = aiTarget / 8;
                        int dx = targetX - cursorX2;
                        int dy = targetY - cursorY;
                        int stepX;
                        int stepY;
                        if (abs(dx) >= abs(dy)) {
                            stepX = dx < 0 ? -1 : 1;
                            stepY = 0;
                        } else {
                            stepX = 0;
                            stepY = dy < 0 ? -1 : 1;
                        }
                        tryMoveCursor(stepX, stepY);
                        moveFlags -= 300;
                    }
                    // The opponent activates the target only after the cursor has stopped on it.
                    if (!compactLayout && aiTarget == (cursorY << 3) + cursorX2) {
                        aiState = 2;
                        return;
                    }
                } else {
                    if (aiState == 2) {
                        // The target may have been cleared while the cursor walked to it. In that
                        // case the opponent picks again.
                        if (cellValue(aiTarget) > -1) {
                            tryDropCursor();
                            // On moves 2 and 3 the opponent waits another 500 ms before acting.
                            if (turnCounter % 3 + 1 != 1) {
                                opponentTimer -= 500;
                            }
                            aiState = 3;
                            return;
                        }
                        aiState = 0;
                        return;
                    }
                    if (aiState == 3 && opponentTimer >= 500) {
                        aiState = 0;
                    }
                }
                return;
            }
            aiState = 0;
            return;
        }
        // finishDelay must have counted down before the round ends. It is set to 450 when the
        // balance hits its limit.
        if (finishDelay <= 0) {
            weatherActive = true;
            if (playerWon) {
                evaluateEnding();
                return;
            }
            finishLevel(false);
        }
    }

    private static void setOpponentTurn(boolean turn) {
        isHighlightDisabled = showScrollbar;
        showScrollbar = turn;
        // The message, the sound and the 500 ms pause happen only when the side actually changes,
        // not on every call.
        if (turn != isHighlightDisabled) {
            if (turn) {
                enqueueMessage(195, 150, -1);
            } else {
                enqueueMessage(196, 150, -1);
            }
            opponentTimer -= 500;
            int sound = 33;
            playSound(33, 1, 1);
        }
    }

    // Type-1 target: a random occupied cell that is not covered yet and not already a target.
    // The creature's drop point (x, y) is where the shots start, not a limit on the pick.
    private static int pickMarkTarget(int x, int y) {
        return pickTarget(true);
    }

    // Type-4 target: a random cell that is not already a target.
    private static int pickDropTarget(int x, int y) {
        return pickTarget(false);
    }

    // Picks uniformly among the eligible cells (occupied and uncovered ones only, if asked),
    // skipping cells already stored as targets; -1 when there is none.
    private static int pickTarget(boolean occupied) {
        int stride = modeId2 == 1 ? 3 : 2;
        int pick = -1;
        for (int pass = 0; pass < 2; pass++) {
            int n = 0;
            for (int cell = 0; cell < boardLimit(); cell++) {
                boolean ok = !occupied || cellValue(cell) > -1 && !isCellMarked(cell, 1);
                for (int slot = 0; ok && slot < targetIndex; slot += stride) {
                    ok = eventTargets[slot] != cell;
                }
                if (ok) {
                    if (n == pick) {
                        return cell;
                    }
                    n++;
                }
            }
            if (n == 0) {
                return -1;
            }
            pick = nextRandom() % n;
        }
        return -1;
    }

    // One shot (kind 17) from the creature at (x, y) to the cell, then a hit effect there. The
    // five shots of a drop are fired 50 ms apart with step 4..0, so all land at the same time.
    private static void showCellEffect(int cell, int x, int y, int step) {
        int flight = 200 + step * 50;
        spawnObject(17, flight + 200, x << 12, y << 12, flight, cell, 6);
    }

    // Type-3 creature drops n coins (kind 15) that fall onto the board and pay out on landing.
    private static void spawnItems(int n) {
        for (int k = 0; k < n; k++) {
            int dx = nextRandom() % 81 - 40;
            spawnObject(15, 800, eventX << 12, eventY << 12, 1, dx << 12, 120 << 12);
        }
    }
}
