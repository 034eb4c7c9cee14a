import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Board cells are indexed row * 8 + column (so "<< 3" is row times 8), and a cell value of -1
 * means empty. All timers here advance by 15 per tick.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    // moved to GameScreen.java's field list at the fold
    // The drop-speed threshold; slot 317 (dropLimit) is the blocked cell that GameScreen.13 sets.
    private static int dropThreshold;

    // The step argument is not used: every timer advances by 15 per call.
    private static void tickMode(int step) {
        // Case 6 counts blinkTimer down and then deliberately falls through, so it also runs the
        // same row-growth logic as modes 0 and 5.
        switch (gameMode) {
        case 6:
            blinkTimer -= 15;
            if (blinkTimer <= 0) {
                startTurn(true);
            }
            // fall through
        case 0:
        case 5:
            // countA cannot advance until cameraShift has ramped up: 10000 normally, or 15000 when
            // playType is 2 and activeFlags[3] is 1. startPause resets cameraShift to 0, which
            // restarts this delay.
            if (cameraShift < ((playType == 2 && activeFlags[3] == 1) ? 15000 : 10000)) {
                cameraShift += 15;
            } else {
                flagP = false;
                countA += 15;
            }
            // This fills the incoming row one cell at a time as countA passes each ninth of
            // dropThreshold. For example, with dropThreshold 900 the cells fill at 100, 200, ... 800, so
            // all 8 are filled before countA reaches 900. When pendingMoves is 1 or less, fillCell
            // is called with its third argument set to true.
            if (handCount < 8 && countA > (handCount + 1) * dropThreshold / 9) {
                if (pendingMoves > 1) {
                    fillCell(handCount, true, false);
                    handCount++;
                } else {
                    fillCell(handCount, true, true);
                    handCount++;
                }
            }
            if (!blocked && !flagD) {
                if (countA >= dropThreshold) {
                    if (pendingMoves > 1) {
                        // If the row cannot be shifted in, the turn ends. In mode 5 startTurn gets
                        // true, in mode 0 it gets false.
                        if (!shiftBoardRow(true)) {
                            startTurn(gameMode == 5);
                        } else {
                            int limit = getLevelValue(2);
                            if (flags[3] == 1 && gameMode == 0) {
                                // This lowers the floor that dropThreshold may shrink toward, by less
                                // as levelIndex2 grows. For example, levelIndex2 10 gives
                                // 10*5*1500 >> 8 = 292, so the limit drops by 1500 - 292 = 1208.
                                // At levelIndex2 52 or more the term is 0 or negative.
                                limit -= (1500 - (levelIndex2 * 5 * 1500 >> 8));
                            }
                            // dropThreshold only shrinks while it is above the limit. One step can
                            // still take it below the limit, because the reduction is not clamped.
                            if (dropThreshold > limit) {
                                int reduction = getLevelValue(1);
                                dropThreshold -= reduction;
                            }
                            applyCursorChoice();
                        }
                    } else {
                        startTurn(true);
                    }
                    // Both the growth timer and the partially filled row restart after every drop
                    // attempt, whether it succeeded or not.
                    countA = 0;
                    handCount = 0;
                } else if (countA >= dropThreshold) {
                }
            }
            break;
        case 3:
            if (cameraShift < ((playType == 2 && activeFlags[3] == 1) ? 15000 : 10000)) {
                cameraShift += 15;
            } else {
                flagP = false;
                // Mode 3 runs a second timer, lowerTimer, which feeds a second row (fillCell with
                // false as the second argument). Both timers advance together.
                introTimer += 15;
                countA += 15;
            }
            if (handCount < 8 && countA > (handCount + 1) * dropThreshold / 9) {
                if (pendingMoves > 1) {
                    fillCell(handCount, true, false);
                    handCount++;
                } else {
                    fillCell(handCount, true, true);
                    handCount++;
                }
            }
            // In mode 3 the second row only fills while pendingMoves is above 1.
            if (discardCount < 8 && introTimer > (discardCount + 1) * dropThreshold / 9 && pendingMoves > 1) {
                fillCell(discardCount, false, false);
                discardCount++;
            }
            if (!blocked && !flagD && countA >= dropThreshold) {
                if (pendingMoves > 1) {
                    if (!shiftBoardRow(true)) {
                        startTurn(false);
                    } else {
                        int limit = getLevelValue(2);
                        if (flags[3] == 1) {
                            limit -= (3000 - (levelIndex2 * 5 * 3000 >> 8));
                        }
                        if (dropThreshold > limit) {
                            int reduction = getLevelValue(1);
                            dropThreshold -= reduction;
                        }
                        applyCursorChoice();
                    }
                } else {
                    startTurn(true);
                }
                countA = 0;
                handCount = 0;
            }
            if (!blocked && !flagD && introTimer >= dropThreshold) {
                if (pendingMoves > 1) {
                    if (!shiftBoardRow(false)) {
                        startTurn(false);
                    } else {
                        int limit = getLevelValue(2);
                        if (flags[3] == 1) {
                            limit -= (3000 - (levelIndex2 * 5 * 3000 >> 8));
                        }
                        if (dropThreshold > limit) {
                            int reduction = getLevelValue(1);
                            dropThreshold -= reduction;
                        }
                        applyCursorChoice();
                    }
                } else {
                    startTurn(true);
                }
                introTimer = 0;
                discardCount = 0;
            }
            if (flagF) {
                iconLeft += 15;
                if (iconLeft >= 150) {
                    flagF = false;
                    mainRiseOffset = 0;
                } else {
                    // The icon slides from -24 to 0 over 150 ticks, because 98304 >> 12 is 24. For
                    // example, iconLeft 75 gives 98304*75/150 = 49152, and 49152 >> 12 = 12, so
                    // the offset is -12.
                    mainRiseOffset = -(24 - (98304 * iconLeft / 150 >> 12));
                }
            }
            break;
        case 4:
            if (cameraShift < ((playType == 2 && activeFlags[3] == 1) ? 15000 : 10000)) {
                cameraShift += 15;
            } else {
                flagP = false;
                countA += 15;
                // In mode 4, lowerTimer is frozen while pauseTimer is still positive.
                if (pauseTimer > 0) {
                    pauseTimer -= 15;
                } else {
                    pauseTimer = 0;
                    introTimer += 15;
                }
            }
            if (handCount < 8 && countA > (handCount + 1) * dropThreshold / 9) {
                if (pendingMoves > 1) {
                    fillCell(handCount, true, false);
                    handCount++;
                } else {
                    fillCell(handCount, true, true);
                    handCount++;
                }
            }
            // Mode 4's second row fills against twice dropThreshold, so it lowers half as often as the
            // main row.
            if (discardCount < 8 && introTimer > (discardCount + 1) * (dropThreshold << 1) / 9 && pendingMoves > 1) {
                fillCell(discardCount, false, false);
                discardCount++;
            }
            if (!blocked && !flagD && countA >= dropThreshold) {
                if (pendingMoves > 1) {
                    if (!shiftBoardRow(true)) {
                        startTurn(gameMode == 5);
                    } else {
                        int limit = getLevelValue(2);
                        if (flags[3] == 1) {
                            limit -= (2500 - (levelIndex2 * 5 * 2500 >> 8));
                        }
                        if (dropThreshold > limit) {
                            int reduction = getLevelValue(1);
                            dropThreshold -= reduction;
                        }
                        applyCursorChoice();
                    }
                } else {
                    startTurn(true);
                }
                countA = 0;
                handCount = 0;
            }
            // A successful lower in mode 4 does not adjust dropThreshold. It clears the marks on every
            // cell and starts the blocked animation at 75.
            if (!blocked && !flagD && introTimer >= dropThreshold << 1) {
                if (pendingMoves > 1) {
                    if (!shiftBoardRow(false)) {
                        startTurn(false);
                    } else {
                        cleared = 0;
                        for (int i = 0; i < boardLimit(); i++) {
                            releaseCell(i);
                            cancelRecovery(i);
                        }
                        blocked = true;
                        animStep2 = 75;
                    }
                } else {
                    startTurn(true);
                }
                introTimer = 0;
                discardCount = 0;
            }
            break;
        }

        // A value of 26 placed by placePiece is stored in blockWidth and handled here on the next
        // tick. The shuffle then holds input through flagD for 350 ticks before the board is
        // checked.
        if (blockWidth > -1) {
            shuffleBoard(blockWidth);
            blockWidth = -1;
            flagD = true;
        } else if (flagD) {
            actionTimer2 += 15;
            if (actionTimer2 >= 350) {
                flagD = false;
                actionTimer2 = 0;
                if (gameMode == 1) {
                    blocked = true;
                    dirty = true;
                    resolveBoard();
                } else {
                    if (hasLineCombo()) {
                        blocked = true;
                        flagB = true;
                        animStep2 = 75;
                    }
                }
            }
        } else if (blocked) {
            animStep2 += 15;
            // The blocked animation has two stages. At 75, removable cells are emptied once,
            // guarded by animatingRows. At 150 the board settles. If animStep2 starts at -225 the
            // wait is longer: 375 ticks, or 25 calls, to reach 150.
            if (animStep2 >= 75 && ending) {
                for (int i = boardLimit() - 1; i >= 0; i--) {
                    if (isReadyToFire(i)) {
                        blinkCells[i] = -1;
                    }
                }
                ending = false;
            } else if (animStep2 >= 150) {
                resolveBoard();
            }
        }

        bonusTimer2 += 15;
        // bonusTimer2 is capped at 150. addScore and resolveBoard reset it to 0.
        if (bonusTimer2 > 150) {
            bonusTimer2 = 150;
        }

        if (flagE) {
            pushTimer += 15;
            if (pushTimer >= 150) {
                flagE = false;
                boardOffset = 0;
            } else {
                // This is the same 24-to-0 ease as iconOffsetY, with the opposite sign.
                boardOffset = 24 - (98304 * pushTimer / 150 >> 12);
            }
        }

        {
            boolean anyCell = false;
            // Only modes outside 2 to 5 raise flagH when the top row (cells 0 to 7) holds any
            // piece. The exception is playType 2 with modeId2 5.
            if (gameMode != 2 && gameMode != 3 && gameMode != 4 && gameMode != 5) {
                for (int i = 0; i < 8; i++) {
                    if (cellValue(i) > -1) {
                        anyCell = true;
                        break;
                    }
                }
            }
            if (anyCell && (playType != 2 || modeId2 != 5)) {
                flagH = true;
            }
        }
    }

    /**
     * This is one settle pass. It empties removable cells, then moves pieces one step only: down
     * from the row above, then up from the row below, then sideways. It repeats through the
     * blocked animation until no move or line combo remains.
     */
    private static void resolveBoard() {
        for (int i = boardLimit() - 1; i >= 0; i--) {
            if (isReadyToFire(i)) {
                blinkCells[i] = -1;
            }
        }
        // The scan runs bottom-up, so a piece moves at most one row per pass.
        for (int r = boardLimit() - 1; r >= 8; r--) {
            if (cellValue(r) == -1 && isHidden(r - 8)) {
                blinkCells[r] = blinkCells[r - 8];
                blinkCells[r - 8] = -1;
            }
        }
        for (int r = 0; r < boardLimit() - 8; r++) {
            if (cellValue(r) == -1 && isBlinking(r + 8)) {
                blinkCells[r] = blinkCells[r + 8];
                blinkCells[r + 8] = -1;
            }
        }
        // Columns 3 to 1 may shift their pieces toward lower columns, and columns 4 to 6 toward
        // higher ones. A shift happens only when every cell in the column is empty or marked as
        // able to rise, or able to fall, for the second check.
        for (int col = 3; col > 0; col--) {
            int base = boardLimit() - 8 + col;
            boolean allLifted = true;
            // The assignment inside the loop condition stops the scan at the first cell that
            // breaks the rule, leaving allLifted false.
            for (int row = 0; row < visibleRows() && (allLifted = (cellValue((row << 3) + col) != -1 && !isBlinking((row << 3) + col)) ? false : true); row++) {
            }
            if (allLifted) {
                for (int row = 0; row < visibleRows(); row++) {
                    int cell = base - (row << 3);
                    if (!isBlinking(cell - 1) && cellValue(cell) == -1) {
                        blinkCells[cell] = blinkCells[cell - 1];
                        blinkCells[cell - 1] = -1;
                    }
                }
            }
            boolean allDropped = true;
            for (int row = 0; row < visibleRows() && (allDropped = (cellValue((row << 3) + col) != -1 && !isHidden((row << 3) + col)) ? false : true); row++) {
            }
            if (allDropped) {
                int columnCellIndex = col;
                for (int row = 0; row < visibleRows(); row++) {
                    int cell = columnCellIndex + (row << 3);
                    if (isBlinking(cell - 1) && cellValue(cell) == -1) {
                        blinkCells[cell] = blinkCells[cell - 1];
                        blinkCells[cell - 1] = -1;
                    }
                }
            }
        }
        for (int col = 7 - 3; col < 7; col++) {
            int base = boardLimit() - 8 + col;
            boolean allLifted = true;
            for (int row = 0; row < visibleRows() && (allLifted = (cellValue((row << 3) + col) != -1 && !isBlinking((row << 3) + col)) ? false : true); row++) {
            }
            if (allLifted) {
                for (int row = 0; row < visibleRows(); row++) {
                    int cell = base - (row << 3);
                    if (!isBlinking(cell + 1) && cellValue(cell) == -1) {
                        blinkCells[cell] = blinkCells[cell + 1];
                        blinkCells[cell + 1] = -1;
                    }
                }
            }
            boolean allDropped = true;
            for (int row = 0; row < visibleRows() && (allDropped = (cellValue((row << 3) + col) != -1 && !isHidden((row << 3) + col)) ? false : true); row++) {
            }
            if (allDropped) {
                int col2 = col;
                for (int row = 0; row < visibleRows(); row++) {
                    int cell = col2 + (row << 3);
                    if (isBlinking(cell + 1) && cellValue(cell) == -1) {
                        blinkCells[cell] = blinkCells[cell + 1];
                        blinkCells[cell + 1] = -1;
                    }
                }
            }
        }
        // Score earned during the cascade is only banked here, into baseTimer and countD, once per
        // pass.
        updateRowMask();
        for (int i = 0; i < boardLimit(); i++) {
            releaseCell(i);
            cancelRecovery(i);
        }
        baseTimer += bonusScore;
        coinCount += bonusScore;

        // In playType 2 with modeId2 5, the banked score moves scoreCounter in the direction set
        // by flagAA and resets pendingTicks.
        if (playType == 2 && modeId2 == 5 && bonusScore > 0) {
            if (mirrored) {
                scoreCounter -= bonusScore;
            } else {
                scoreCounter += bonusScore;
            }
            if (playType == 2 && modeId2 == 5) {
                pendingTicks = 0;
            }
        }

        if (bonusScore > 0) {
            bonusValue = bonusScore;
        }
        bonusScore = 0;
        bonusTimer2 = 0;

        // The board counts as still moving if any piece can still step down or up into an empty
        // cell. Only when nothing can move and no line combo exists does the cascade end and
        // unblock input.
        boolean reactionPossible = false;
        for (int i = 0; i < boardLimit() - 8; i++) {
            if (cellValue(i) != -1 && !isBlinking(i) && cellValue(i + 8) == -1) {
                reactionPossible = true;
                break;
            }
        }
        if (!reactionPossible) {
            for (int i = boardLimit() - 1; i >= 8; i--) {
                if (cellValue(i) != -1 && isBlinking(i) && cellValue(i - 8) == -1) {
                    reactionPossible = true;
                    break;
                }
            }
        }
        if (!reactionPossible && !hasLineCombo()) {
            flagG = false;
            boardChanged = false;
            flagB = false;
            blocked = false;
            animStep2 = 0;
            applyCursorChoice();
            if (gameMode == 1 && dirty) {
                dirty = false;
                boolean spawn = true;
                if (pendingMoves > 1) {
                    if (menuState != 2 && (playType != 2 || modeId2 != 5)) {
                        // In mode 1, rows keep being pushed in until a removable run exists. This
                        // stops when the game is ending or pendingMoves falls to 1 or less. A
                        // failed shift ends the turn.
                        while (!hasRemovableRun() && !weatherActive && pendingMoves > 1) {
                            for (int col = 0; col < 8; col++) {
                                fillCell(col, true, false);
                            }
                            if (!shiftBoardRow(true)) {
                                spawn = false;
                                startTurn(false);
                            }
                        }
                    } else if (!shiftBoardRow(true)) {
                        spawn = false;
                        startTurn(false);
                    } else {
                        for (int col = 0; col < 8; col++) {
                            fillCell(col, true, false);
                        }
                        // With one move left, the partly filled row is discarded by resetting
                        // handCount.
                        if (pendingMoves == 1) {
                            handCount = 0;
                        }
                        while (!hasRemovableRun() && !weatherActive) {
                            if (!shiftBoardRow(true)) {
                                spawn = false;
                                startTurn(false);
                            } else if (pendingMoves > 1) {
                                for (int col = 0; col < 8; col++) {
                                    fillCell(col, true, false);
                                }
                            } else {
                                spawn = false;
                                startTurn(true);
                            }
                        }
                    }
                } else {
                    spawn = false;
                    startTurn(true);
                }
                if (spawn) {
                    applyCursorChoice();
                }
                return;
            }
            if (gameMode == 2) {
                if (boardSize == 0) {
                    startTurn(true);
                    return;
                }
                if (!hasRemovableRun()) {
                    startTurn(false);
                    return;
                }
                applyCursorChoice();
                return;
            }
            return;
        }
        animStep2 = 75;
        applyCursorChoice();
    }

    private static void tryMoveCursor(int dx, int dy) {
        if (canMove && !weatherActive && (!blocked || animStep2 >= 75) && !flagD) {
            // Moves within the board just move the cursor. Stepping past the bottom instead forces
            // the next row in at once, unless flags[4] is 1.
            if (cursorY + dy >= 0 && cursorY + dy < visibleRows()) {
                moveCursor(dx, dy, actionDone, true);
                return;
            }
            if (cursorY + dy >= visibleRows() && !actionDone && (playType != 2 || modeId2 != 5)) {
                if (flags[4] != 1) {
                    lowerPieces();
                } else {
                    moveCursor(dx, dy, actionDone, true);
                }
                return;
            }
            if (gameMode == 3 && cursorY + dy < 0 && !actionDone) {
                if (flags[4] != 1) {
                    if (gameMode == 3) {
                        // In mode 3, stepping above the top fills the whole second row and sets
                        // lowerTimer to dropThreshold, so the next tick lowers it.
                        while (discardCount < 8) {
                            if (pendingMoves > 1) {
                                fillCell(discardCount, false, false);
                                discardCount++;
                            } else {
                                fillCell(discardCount, false, true);
                                discardCount++;
                            }
                        }
                        introTimer = dropThreshold;
                    }
                    return;
                }
                moveCursor(dx, dy, actionDone, true);
                return;
            }
            if (flags[4] == 1 && cursorY + dy < 0 && !actionDone && gameMode != 3) {
                moveCursor(dx, dy, actionDone, true);
            }
        }
    }

    private static void tryDropCursor() {
        // Placement is also refused while dropLimit (the blocked cell) is not -1.
        if (canMove && !weatherActive && (!blocked || animStep2 >= 75) && !flagD && dropLimit == -1) {
            int cellIndex = (cursorY << 3) + cursorX2;
            placePiece(cellIndex, false);
        }
    }

    private static void placePiece(int cellIndex, boolean resolveFirst) {
        if (gameMode == 2 && blocked) {
            return;
        }
        // Empty cells and out-of-range indexes are ignored. A negative index is not checked here.
        if (cellIndex >= boardLimit() || cellValue(cellIndex) == -1) {
            return;
        }

        doubleScore = false;

        if (!resolveFirst) {
            // Any pending cascade is settled before the new placement is evaluated, unless the
            // caller says it is already resolved.
            resolveBoard();
        }

        scanY++;
        for (int i = 0; i < boardLimit(); i++) {
            releaseCell(i);
        }
        cleared = 0;

        if (gameMode == 2) {
            int n = boardLimit();
            // Mode 2 keeps a copy of the board from before the move. It is copied into
            // boardScratch along with the score, if the move counts.
            System.arraycopy(blinkCells, 0, boardBackup, 0, n);
        }

        boolean specialMove = false;
        boolean strongEffect = false;
        int cellValue;
        // Cell values below 16 are plain pieces and are flood-filled. Values 16 to 25 and 27 use
        // piece effect cellValue - 16. Values 22 and above, and 27, count as strong. Value 26
        // defers a shuffle to tickMode. Value 27 also doubles the particles.
        if ((cellValue = cellValue(cellIndex)) < 16) {
            floodFillPiece(cellIndex, cellValue(cellIndex), true);
        } else if (cellValue < 25) {
            strongEffect = cellValue >= 22;
            applyPieceEffect(cellIndex, cellValue - 16, true);
            specialMove = true;
            chain = false;
        } else if (cellValue < 26) {
            applyPieceEffect(cellIndex, cellValue - 16, true);
            specialMove = true;
            chain = false;
        } else if (cellValue == 26) {
            blockWidth = cellIndex;
            actionTimer2 = 0;
            chain = false;
        } else if (cellValue == 27) {
            applyPieceEffect(cellIndex, cellValue - 16, true);
            specialMove = true;
            chain = false;
            doubleScore = true;
            strongEffect = true;
        }

        // A move only counts if it connects at least 3 cells or uses a special piece.
        blocked = cleared >= 3 || specialMove;

        // On a move that does not count, the marks are undone and animStep2 is set to 150, so the
        // next tick settles without removing anything.
        if (!blocked) {
            for (int i = 0; i < boardLimit(); i++) {
                releaseCell(i);
            }
            cleared = 0;
            blocked = true;
            animStep2 = 150;
            spinActive = true;
            rank = 0;
            itemCount = nextRandom() % 4;
        } else {
            lastCleared = cleared;
            applyPieceEffectsOnPlace(cellIndex);

            int t = animTick;
            // paletteIdx is a ring of the last 5 animTick values.
            paletteIdx[recentIndex % 5] = t;
            recentIndex++;

            int ci = cellValue(cellIndex);
            if (ci < 6) {
                int idx = ci;
                // recentCountTotal counts how many of the colours 0 to 5 have been hit at least
                // once.
                if (paletteTmp[idx] == 0) {
                    recentCountTotal++;
                }
                paletteTmp[idx] = animTick;
            }

            beatCount++;
            menuState++;

            placingMagic = false;

            if (specialMove) {
                // This indexes lockedCells by cellValue - 16. For value 26, specialMove stays
                // false, so it is not reached.
                powerUsed[cellValue - 16] = false;
                shaking = true;
                shakeTime = 0;
                cursorOffsetX = nextRandom() % 4;
            }

            if (gameMode == 2) {
                int clearedNow = cleared;
                System.arraycopy(boardBackup, 0, boardScratch, 0, boardLimit());
                simAccumulator = baseTimer;
                savedCleared = clearedNow;
                undoAvailable = true;
            }

            // Score is added before boardSize is reduced. checkMilestones runs after both.
            addScore(cleared);
            boardSize -= cleared;

            checkMilestones();

            if (gameMode == 4) {
                // In mode 4, clearing 7 or more cells resets the lower timer and sets a 1000
                // pause. Clearing 5 or 6 sets a 3000 pause.
                if (cleared >= 7) {
                    startLowering();
                } else if (cleared >= 5) {
                    setPauseTimer(true);
                }
            } else if (gameMode == 1) {
                dirty = true;
            }
        }
        chooseAction(cleared, strongEffect, cellValue);
    }

    /**
     * This marks the start of the removal animation. Row and column clears (8, 7 and 11) set
     * animStep2 to -225 to lengthen it. Values 9 and 10 remove only the placed cell, and other
     * specials clear the area around it.
     */
    private static void applyPieceEffectsOnPlace(int pieceIndex) {
        animStep2 = 0;
        ending = true;
        pickA = -1;
        if (pieceIndex > -1) {
            int special;
            if ((special = cellValue(pieceIndex) - 16) >= 0) {
                if (special == 8) {
                    boardChanged = true;
                    flagG = true;
                    pickA = pieceIndex;
                    clearRowAt(pieceIndex);
                    animStep2 = -225;
                    for (int i = 0; i < boardLimit(); i++) {
                        cancelRecovery(i);
                    }
                    playSound(39, 1, 1);
                } else if (special == 7) {
                    boardChanged = true;
                    flagG = true;
                    pickA = pieceIndex;
                    clearColumnAt(pieceIndex);
                    animStep2 = -225;
                    for (int i = 0; i < boardLimit(); i++) {
                        cancelRecovery(i);
                    }
                    playSound(40, 1, 1);
                } else if (special == 11) {
                    boardChanged = true;
                    flagG = true;
                    pickA = pieceIndex;
                    clearColumnAt(pieceIndex);
                    clearAround(pieceIndex);
                    animStep2 = -225;
                    for (int i = 0; i < boardLimit(); i++) {
                        cancelRecovery(i);
                    }
                    playSound(40, 1, 1);
                } else if (special != 9 && special != 10) {
                    clearAround(pieceIndex);
                    if (special < 6) {
                        playSound(42, 1, 1);
                    }
                    playSound(41, 1, 1);
                } else {
                    animateCellMove(pieceIndex, pickA);
                    if (special == 9) {
                        playSound(43, 1, 1);
                    } else if (special == 10) {
                        playSound(44, 1, 1);
                    }
                }
            }
            // fixed-point (<< 12) position of the piece's cell
            int startX = (20 + pieceIndex % 8 * 25 + 12) << 12;
            int startY = (boardTop + pieceIndex / 8 * 24) << 12;
            int deltaY = ((boardTop + getFontHeight(7)) << 12) - startY;
            int direction = sign(deltaY);
            spawnObject(14, 1000, startX, startY, 0, 491520 - startX, direction * min(abs(deltaY), 307200));
        }
        for (int i = 0; i < boardLimit(); i++) {
            if ((i != pieceIndex || cellValue(pieceIndex) < 16) && isReadyToFire(i)) {
                // Big clears of 4 or more basic colours (values below 6) burst into particles
                // instead of being removed directly. Bursts grow at 6 and 8 cells. This happens
                // only when animStep2 is not negative.
                if (cleared >= 4 && cellValue(i) < 6 && animStep2 >= 0) {
                    int bursts = 2;
                    int size = 4;
                    if (cleared >= 6) {
                        size = 5;
                        bursts = 3;
                    }
                    if (cleared >= 8) {
                        size = 6;
                        bursts = 4;
                    }
                    for (int k = 0; k < bursts; k++) {
                        spawnPieceBurst(i, cellValue(i), size, pickA);
                    }
                    for (int k = 0; k < 2; k++) {
                        spawnSpark(i, 500, pickA);
                        spawnDebris(i, nextRandom() % 3, 3000);
                    }
                } else {
                    animateCellMove(i, pickA);
                    if (doubleScore) {
                        for (int k = 0; k < 2; k++) {
                            spawnSpark(i, 500, pickA);
                            spawnDebris(i, nextRandom() % 3, 3000);
                        }
                    }
                }
            }
        }
    }

    private static void startLowering() {
        introTimer = 0;
        discardCount = 0;
        setPauseTimer(false);
    }

    private static void setPauseTimer(boolean on) {
        pauseTimer = on ? 3000 : 1000;
    }

    private static void startPause() {
        flagP = true;
        cameraShift = 0;
    }

    /**
     * Returns the percentage of placements that counted (beatCount) out of all attempts (scanY).
     * It returns 0 before the first attempt.
     */
    private static int getLockRate() {
        if (scanY > 0) {
            return 100 * beatCount / scanY;
        }
        return 0;
    }

    /**
     * frameA is indexed by cells cleared minus 1. Clearing 0 cells scores nothing. Past 50 cells,
     * each extra cell adds 1000 to frameA[49]. For example, clearing 53 cells gives frameA[49] +
     * 2000.
     */
    private static void addScore(int score) {
        bonusTimer2 = 0;
        score--;
        if (score >= 0) {
            if (score < 50) {
                bonusScore += frameA[score];
            } else {
                bonusScore += frameA[49] + (score - 50) * 1000;
            }
        }
    }

    /**
     * Outside mode 1, this fills the rest of the incoming row and sets countA to dropThreshold, so the
     * next tick drops it. In mode 1 it shifts a row in immediately.
     */
    private static void lowerPieces() {
        if (canMove) {
            if (gameMode != 1) {
                while (handCount < 8) {
                    if (pendingMoves > 1) {
                        fillCell(handCount, true, false);
                        handCount++;
                    } else {
                        fillCell(handCount, true, true);
                        handCount++;
                    }
                }
                countA = dropThreshold;
            } else if (pendingMoves > 0) {
                if (!shiftBoardRow(true)) {
                    startTurn(false);
                } else {
                    for (int col = 0; col < 8; col++) {
                        fillCell(col, true, false);
                    }
                }
            } else {
                startTurn(true);
            }
        }
    }

    // Level parameter k of the current level, from the level table in entityData (b0@4054):
    // 13 ints per level, modes 0-4 have 20 levels each, endless mode 5 and timed mode 6 one row.
    private static int getLevelValue(int k) {
        int row = gameMode < 5 ? gameMode * 20 + levelIndex2 : 100 + gameMode - 5;
        return entityData[row * 13 + k];
    }

    // Row beam: two beams fly left and right from the piece's cell (object kind 9).
    private static void clearRowAt(int cell) {
        int x = 20 + cell % 8 * 25 + 12 << 12;
        int y = boardTop + cell / 8 * 24 + 12 << 12;
        spawnObject(9, 375, x, y, 0, x, y);
        spawnObject(9, 375, x, y, 1, x, y);
    }

    // Cross beam: beams fly left, right, up and down from the piece's cell.
    private static void clearColumnAt(int cell) {
        int x = 20 + cell % 8 * 25 + 12 << 12;
        int y = boardTop + cell / 8 * 24 + 12 << 12;
        for (int dir = 0; dir < 4; dir++) {
            spawnObject(9, 375, x, y, dir, x, y);
        }
    }

    // Explosion at the power piece's cell (object kind 7, 5 frames of 50 ms).
    private static void clearAround(int cell) {
        spawnObject(7, 250, cell, 0, 0, 0, 0);
    }

    // A coloured shard thrown out of the cell (kind 4); away from the trigger cell when there is
    // one. size is its frame count, so the forward-and-back animation lasts (2*size-1)*50 ms.
    private static void spawnPieceBurst(int cell, int color, int size, int trigger) {
        int x = 20 + cell % 8 * 25 + 12 << 12;
        int y = boardTop + cell / 8 * 24 + 12 << 12;
        int vx = nextRandom() % 81 - 40 << 12;
        int vy = nextRandom() % 81 - 40 << 12;
        if (trigger > -1) {
            vx += cell % 8 - trigger % 8 << 13;
            vy += cell / 8 - trigger / 8 << 13;
        }
        spawnObject(4, (2 * size - 1) * 50, vx, vy, x, y, size << 16 | color);
    }

    // A spark (kind 5) that flies toward the trigger cell, or in a random direction without one.
    private static void spawnSpark(int cell, int duration, int trigger) {
        int x = 20 + cell % 8 * 25 + 12 << 12;
        int y = boardTop + cell / 8 * 24 + 12 << 12;
        int vx;
        int vy;
        if (trigger > -1) {
            vx = (trigger % 8 - cell % 8) * 25 << 11;
            vy = (trigger / 8 - cell / 8) * 24 << 11;
        } else {
            vx = nextRandom() % 61 - 30 << 12;
            vy = nextRandom() % 61 - 30 << 12;
        }
        spawnObject(5, duration, vx, vy, x, y, 0);
    }

    // Debris (kind 6) thrown up from the cell and falling back; variant 0..2 picks its frames.
    private static void spawnDebris(int cell, int variant, int duration) {
        int x = 20 + cell % 8 * 25 + 12 << 12;
        int y = boardTop + cell / 8 * 24 + 12 << 12;
        int vx = nextRandom() % 31 - 15 << 12;
        int vy = -(20 + nextRandom() % 31) << 12;
        // frames per variant: 692..711, 712..726, 727..741
        int frames = variant == 0 ? 20 : 15;
        spawnObject(6, duration, vx, vy, x, y, frames << 16 | variant);
    }
}
