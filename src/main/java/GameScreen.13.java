import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    // moved to GameScreen.java's field list at the fold
    // Power pieces the level may still hand out; slot 320 is the duel's turn count.
    private static int powerBudget;

    /**
     * Reports whether the player has any move left: a power piece anywhere, or a group of 3 or
     * more same-colored pieces. Every exit resets all cell flags and sets cleared to 0, so the
     * probe leaves no marks on the board.
     */
    private static boolean hasRemovableRun() {
        cleared = 0;
        // Clears marks left from an earlier pass, because floodFillPiece stops at cells that are
        // already locked or fixed.
        for (int i = 0; i < boardLimit(); ++i) {
            releaseCell(i);
            cancelRecovery(i);
        }
        for (int i = 0; i < boardLimit(); ++i) {
            // Values 6 and up are power pieces, except 32, the bonus piece, which cannot be used
            // directly.
            if (cellValue(i) >= 6 && cellValue(i) != 32) {
                // a power piece can always be used
                return true;
            } else if (cellValue(i) != -1 && cellValue(i)
                    != 32) {
                cleared = 0;
                // The fill is run only as a dry count here. The scan still goes on when the group
                // is smaller than 3, so flags from that attempt stay until the final reset.
                floodFillPiece(i, cellValue(i),
                        false);
                // A group of 3 is the smallest that counts as a move. For example, a fill that
                // reaches 2 cells does not end the scan.
                if (cleared >= 3) {
                    cleared = 0;
                    for (int j = 0; j < boardLimit(); j++) {
                        releaseCell(j);
                        cancelRecovery(j);
                    }
                    return true;
                }
            }
        }
        cleared = 0;
        for (int i = 0; i < boardLimit(); i++) {
            releaseCell(i);
            cancelRecovery(i);
        }
        return false;
    }

    private static void applyCursorChoice() {
        // The cursor maps to a cell as column plus 8 times the row. With cursor (3, 2), the cell
        // is 3 + 16 = 19.
        int i = cursorX2 + 8 * cursorY;

        // An index outside the board only drops the highlights and selects nothing.
        if (i == -1 || i >= boardLimit()) {
            for (int j = 0; j < boardLimit(); j++) {
                cancelRecovery(j);
            }
            return;
        }

        if (i < boardLimit() && cellValue(i) != -1) {

            for (int j = 0; j < boardLimit(); j++) {
                cancelRecovery(j);
            }

            cleared = 0;

            // Values below 16 are treated as colors and flood-filled. Values of 16 and up are
            // power pieces and go to applyPieceEffect with their slot index (value - 16).
            if (cellValue(i) < 16) {

                floodFillPiece(i, cellValue(i),
                        false);

                // A plain color group is not a board change. Only power effects set boardChanged.
                boardChanged = false;
            } else {
                // using a power piece
                applyPieceEffect(i, cellValue(i) - 16,
                        false);
            }

        } else if (i < boardLimit() && cellValue(i) == -1) {

            for (int j = 0; j < boardLimit(); j++) {
                cancelRecovery(j);
            }
        }
    }

    private static boolean hasLineCombo() {
        // The index of the first cell of the bottom row.
        int lastRow = boardLimit() - 8;
        // columns left of the middle
        for (int col = 3; col > 0; col--) {
            boolean columnFree = true;
            for (int row = 0; row < visibleRows()
                    && (columnFree = cellValue((row << 3) + col) == -1 || isBlinking((row << 3) + col)); row++) {
            }
            if (columnFree) {
                for (int c = col - 1; c >= 0; c--) {
                    if (cellValue(lastRow + c) != -1 && isHidden(lastRow + c)) {
                        return true;
                    }
                }
            }
            for (int row = 0; row < visibleRows()
                    && (columnFree = cellValue((row << 3) + col) == -1 || isHidden((row << 3) + col)); row++) {
            }
            if (columnFree) {
                for (int c = col - 1; c >= 0; c--) {
                    if (cellValue(c) != -1 && isBlinking(c)) {
                        return true;
                    }
                }
            }
        }
        // columns right of the middle
        for (int col = 4; col < 7; col++) {
            boolean columnFree = true;
            for (int row = 0; row < visibleRows()
                    && (columnFree = cellValue((row << 3) + col) == -1 || isBlinking((row << 3) + col)); row++) {
            }
            if (columnFree) {
                for (int c = col + 1; c < 8; c++) {
                    if (cellValue(lastRow + c) != -1 && isHidden(lastRow + c)) {
                        return true;
                    }
                }
            }
            for (int row = 0; row < visibleRows()
                    && (columnFree = cellValue((row << 3) + col) == -1 || isHidden((row << 3) + col)); row++) {
            }
            if (columnFree) {
                for (int c = col + 1; c < 8; c++) {
                    if (cellValue(c) != -1 && isBlinking(c)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Ends the current turn. isPlayerTurn decides between modes 24 and 23 when the turn ends. Mode
     * 2 always ends. The other modes end only when no shift is pending (blocked, flagE, and flagF
     * in mode 3).
     */
    private static void startTurn(boolean isPlayerTurn) {
        musicTrack = -1;

        if (gameMode == 2) {
            ending = true;

            finishLevel(isPlayerTurn);

            // unlock the next level
            if (playType == 1 && unlockedLevels[gameMode] <= levelIndex2) {
                unlockedLevels[gameMode] = levelIndex2 + 1;
            }

        } else if ((!blocked && !flagE)
                && (gameMode != 3 || !flagF)) {

            ending = true;

            if (isPlayerTurn) {
                // In mode 5 the move counter carries over between turns.
                if (gameMode != 5) {
                    pendingMoves = 0;
                }

                // unlock the next level
                if (playType == 1 && (gameMode
                        != 5 && gameMode != 6)
                        && unlockedLevels[gameMode] <= levelIndex2) {
                    unlockedLevels[gameMode] = levelIndex2 + 1;
                }

                // setDrawState runs only when evaluateEnding reports that it did not handle the
                // ending itself.
                if (!evaluateEnding()) {
                    finishLevel(isPlayerTurn);
                }
            } else {
                startSelection();
            }
        } else if (isPlayerTurn) {
            // The player's turn is postponed, and flagS makes the next shiftBoardRow do nothing.
            weatherActive = true;
        } else {
            ending = true;

            startSelection();
        }

        if (ending) {
            if (isPlayerTurn) {
                stopMusic();
                playMusic(24, 1);
            } else {
                stopMusic();
                playMusic(23, 1);
            }
        }
    }

    /**
     * Shifts the board one row: upward when isRunning is true, otherwise downward, or only an
     * empty-top check in mode 4. It then inserts the prepared row and counts down the moves. It
     * returns false and sets blockedColumn when a piece cannot move. When it returns false the
     * board may already be partly shifted, because cells are moved in place as the loop runs.
     */
    private static boolean shiftBoardRow(boolean isRunning) {
        if (!weatherActive) {
            boolean bonusSummonConsumed = false;

            if (isRunning) {
                // move every piece one row up
                for (int i = 0; i < boardLimit() - 8; i++) {
                    if (cellValue(i
                            + 8) == -1) {
                        continue;
                    }

                    if (i < 8 && !isBlinking(i)
                            && cellValue(i)
                            != -1) {
                        // a loose piece on the top row ends the turn, except in the bonus mode
                        if (playType != 2 || modeId2 != 5) {
                            dropLimit = i;
                            return false;
                        }

                        weatherType = bonusActive ? 2 : 1;
                        bonusSummonConsumed = true;

                        // The bonus mode turns an overflowing loose piece into 25 shots and 2
                        // marker/burst pairs, then removes it.
                        for (int k = 0; k < 25; k++) {
                            spawnPieceBurst(i, cellValue(i),
                                    3, -1);
                        }

                        for (int k = 0; k < 2; k++) {
                            spawnSpark(i, 500,
                                    -1);
                            spawnDebris(i, nextRandom()
                                    % 3,
                                    3000);
                        }

                        blinkCells[i] = -1;
                    } else {
                        // An anchored piece cannot be pushed up by a loose one below it.
                        if (cellValue(i) != -1 && isBlinking(i) && !isBlinking(i + 8)) {
                            dropLimit = i;
                            return false;
                        }
                        // Anchored pieces stay where they are. Only loose cells take the value
                        // from below.
                        if (isBlinking(i) && cellValue(i) != -1) {
                            continue;
                        }
                        blinkCells[i] = blinkCells[i + 8];
                        if (isBlinking(i + 8)) {
                            beginBlink(i);
                        } else {
                            endBlink(i);
                        }
                    }
                }

                menuState = 0;

            } else if (gameMode == 4) {
                // the top row has to be empty
                for (int i = 0; i < 8; i++) {
                    if (cellValue(i) != -1) {
                        return false;
                    }
                }
            } else {
                // move every piece one row down
                for (int i = boardLimit() - 1; i >= 8; i--) {
                    if (cellValue(i
                            - 8) == -1) {
                        continue;
                    }
                    if (i >= boardLimit() - 8
                            && isBlinking(i) && cellValue(i) != -1) {
                        dropLimit = i;
                        return false;
                    } else if (cellValue(i) != -1 && !isBlinking(i) && isBlinking(i - 8)) {
                        dropLimit = i;
                        return false;
                    } else if (!isBlinking(i) && cellValue(i) != -1) {
                        continue;
                    } else {
                        blinkCells[i] = blinkCells[i - 8];
                        if (isBlinking(i - 8)) {
                            beginBlink(i);
                        } else {
                            endBlink(i);
                        }
                    }
                }
            }

            // insert the prepared row
            if (isRunning) {
                for (int i = 0; i < 8; i++) {
                    // The new bottom row comes from boardCounts and is always loose.
                    // prepareNextRow then refills the preview for the next shift.
                    blinkCells[i + boardLimit() - 8] = boardCounts[i];
                    endBlink(i + boardLimit() - 8);
                }
                prepareNextRow(isRunning);
            } else {
                for (int i = 0; i < 8; i++) {
                    blinkCells[i] = boardLinks[i];
                    // In mode 4 the new top row stays loose.
                    if (gameMode != 4) {
                        beginBlink(i);
                    }
                }
                prepareNextRow(isRunning);
            }

            // Counts cells added, 8 per shifted row.
            blockWidth += 8;

            if (canMove && (isRunning || gameMode != 4)) {
                pendingMoves--;
                // add a new color every few moves
                if ((getLevelValue(12) - pendingMoves) % getLevelValue(9) == 0 && getLevelValue(4) > colorCount) {
                    powerUsed[colorCount] = false;
                    colorCount++;
                }
                // The warning text shows when 5 moves remain.
                if (pendingMoves == 5) {
                    enqueueMessage(245, 150, -1);
                }
            }

            if (isRunning) {
                if (bonusSummonConsumed) {
                    int size = 60;
                    if (weatherType == 2) {
                        size += 120;
                    }
                    int centerX = scrollOffsetX >> 1;
                    // Positions and size are in 20.12 fixed point (shift by 12). The speed has the
                    // sign opposite to centerX, so the object heads toward x = 0.
                    int sizeFixed = size << 12;
                    int centerFixed = centerX << 12;
                    int offset = -centerFixed;
                    int speed = sign(offset) * min(abs(offset), 307200);
                    spawnObject(29, 1000, sizeFixed, centerFixed, 65535, 0, speed);
                    eventTime = 600;
                }

                flagE = true;

                pushTimer = 0;

                updateRowMask();
            } else {
                flagF = true;
                iconLeft = 0;

                updateRowMask();
            }

            if (canMove) {
                int index = 38;
                playSound(38, 1, 1);
            }

            flagP = false;
        }
        return true;
    }

    /**
     * Chooses a color for a new cell. Below threshold, it repeats the left neighbour in the new
     * row. Between threshold and 2×threshold, it repeats the piece in the same column (the bottom
     * row for the preview, the top row otherwise). Anything else is uniform over colorCount. With
     * the default threshold of 20, that is 20%, 20% and 60%. When the branch it hits cannot be
     * used, it falls through to a uniform pick.
     */
    private static int pickRandomPieceType(int pickedIndex, boolean isPreview) {

        int currentState = cellValue(pickedIndex);
        int nextState = cellValue(boardLimit() - 8
                + pickedIndex);

        int randNum = nextRandom()
                % 100;
        int threshold = 20;
        if (flags[3] == 1) {
            if (gameMode == 5
                    || gameMode == 6) {
                threshold = 10;
            } else if (gameMode == 1) {
                // In mode 1 the repeat chance grows with the level number.
                threshold = levelIndex2;
            }
        }

        // repeat the left neighbour, or the piece in the same column
        if (pickedIndex > 0 && randNum < threshold
                && boardCounts[pickedIndex - 1] < colorCount
                && boardCounts[pickedIndex - 1] >= 0) {
            return boardCounts[pickedIndex - 1];
        } else if (isPreview && nextState > -1 && nextState
                < colorCount && randNum >= threshold && randNum < (threshold << 1)) {
            return nextState;
        } else if (!isPreview && currentState > -1 && currentState
                < colorCount && randNum >= threshold && randNum < (threshold << 1)) {
            return currentState;
        } else {
            return nextRandom()
                    % colorCount;
        }
    }

    /**
     * Fills one cell of the next row, into boardCounts for the preview or boardLinks otherwise. It
     * may then replace that value with the bonus piece or a power piece. When clearFix is set, the
     * cell gets value 48 and no bonus or power piece.
     */
    private static void fillCell(int pickedIndex, boolean isPreview, boolean clearFix) {

        if (gameMode == 1) {
            // In mode 1 only one row is filled per preparation. Filling index 7 sets flagT, which
            // blocks any further fills until shiftBoardRow clears it.
            if (flagP) {
                return;
            } else if (pickedIndex == 7) {
                flagP = true;
            }
        }

        int boardValue;
        if (!clearFix) {
            boardValue = pickRandomPieceType(pickedIndex, isPreview);
        } else {
            boardValue = 48;
        }

        if (isPreview) {
            boardCounts[pickedIndex] = boardValue;
        } else {
            boardLinks[pickedIndex] = boardValue;
        }

        int tier = max(cellTotal,
                (unlockedLevels[0] + unlockedLevels[3] + unlockedLevels[1] + unlockedLevels[4]));
        int bonusRoll = -1;
        if (tier >= 4
                && (playType != 2
                || modeId2 != 5)) {
            // There is a 1 in 200 chance per cell of a bonus piece, but only at high tiers and
            // outside the bonus mode.
            bonusRoll = nextRandom()
                    % 200;
        }

        // rare bonus piece
        if (isPreview && bonusRoll == 0 && !clearFix) {
            boardCounts[pickedIndex] = 32;
        }

        // power pieces
        if (canMove
                && (powerBudget > 0)
                && !clearFix) {
            int levelCount2;
            // Moves used so far. Modes 5 and 6 count down from Integer.MAX_VALUE because they have
            // no move limit.
            levelCount2 = (gameMode
                    != 5 && gameMode != 6)
                    ? getLevelValue(12)
                    - pendingMoves : Integer.MAX_VALUE
                    - pendingMoves;

            // Moves are grouped into cycles of level value 5. A power piece can appear only during
            // the first j steps of a cycle, and the roll is more likely near the end of the row
            // and late in that window.
            int k = levelCount2
                    / getLevelValue(5);
            int j = getLevelValue(6)
                    - getLevelValue(5);
            int step = levelCount2 % getLevelValue(5);

            if (k >= getLevelValue(11) - powerBudget + 1 && step <= j && (nextRandom()
                    % ((8 - pickedIndex) + ((j - step) << 3)) == 0)) {

                // at least two power pieces must still be free
                int limit = 2;
                boolean limitSet = false;
                // Two free slots out of the 12 are needed, so the retry loop below always ends.
                for (int i = 0; i < 12; ++i) {
                    if (!powerUsed[i]) {
                        --limit;
                    }
                    if (limit == 0) {
                        limitSet = true;
                        break;
                    }
                }

                if (limitSet) {
                    int pickedIndex3;

                    do {
                        // This variant picks from slots 0 to 6 half the time and from 6 to 11
                        // otherwise, so slot 6 is the most likely.
                        if (playType == 2 && activeFlags[1] == 1) {
                            if (nextRandom() % 4 < 2) {
                                pickedIndex3 = nextRandom() % 7;
                            } else {
                                pickedIndex3 = 6 + (nextRandom() % 6);
                            }
                        } else {
                            pickedIndex3 = nextRandom() % 12;
                        }

                    } while (powerUsed[pickedIndex3]);

                    // The slot is marked before any remap, so slot 9 stays reserved even though
                    // mode 1 shows slot 10 in its place.
                    powerUsed[pickedIndex3] = true;

                    if (gameMode == 1 && pickedIndex3 == 9) {
                        ++pickedIndex3;
                    }

                    if (isPreview) {
                        boardCounts[pickedIndex] = 16 + pickedIndex3;
                    } else {
                        boardLinks[pickedIndex] = 16 + pickedIndex3;
                    }
                    --powerBudget;
                }
            }
        }
    }

    /**
     * A color index below 6 marks every piece of that color, including its power form (value -
     * 16). Index 9 starts a pause, and other indexes do nothing.
     */
    private static void removePieceType(int pickedIndex) {

        if (pickedIndex < 6) {
            for (int j = 0; j < boardLimit(); ++j) {
                if (cellValue(j) == pickedIndex || cellValue(j)
                        - 16 == pickedIndex) {
                    armCell(j);
                }
                if (isReadyToFire(j)) {
                    if (cellValue(j) == pickedIndex) {
                        ++cleared;
                    } else {
                        boardChanged = true;
                        ++cleared;
                    }
                }
            }
            return;
        }
        if (pickedIndex == 9) {
            startPause();
        }
    }

    /**
     * Carries out power effect routine at pickedIndex. When scoreMode is true, cells are only
     * marked and counted, and used power slots are freed. Otherwise they are cleared. cleared
     * counts every cell hit.
     */
    private static void applyPieceEffect(int pickedIndex, int routine, boolean scoreMode) {

        if (routine < 6) {
            // every piece of one color
            for (int j = 0; j < boardLimit(); ++j) {
                int value;
                if ((value = cellValue(j)) == routine || value - 16 == routine) {
                    if (scoreMode) {
                        armCell(j);
                    } else {
                        beginRecovery(j);
                    }
                }
                // Counts the cells this pass has touched. Any cell that differs from the color
                // sets boardChanged.
                if (isReadyToFire(j) || isRecovering(j)) {
                    if (value != routine) {
                        boardChanged = true;
                    }
                    ++cleared;
                }
            }
            return;
        }
        if (routine == 6) {
            // area around the piece
            int col = pickedIndex % 8;
            int row = pickedIndex / 8;

            for (int cell = 0; cell < boardLimit(); ++cell) {
                int value = cellValue(cell);
                int cellCol = cell % 8;
                int cellRow = cell / 8;
                // The hit area is a 5x5 square in the bonus variant. Otherwise it is a plus-shaped
                // area: a 3x5 box joined with a 5x3 box.
                if ((playType == 2 && activeFlags[4] == 1
                    ? abs(col - cellCol) <= 2 && abs(row - cellRow) <= 2
                    : abs(col - cellCol) <= 1 && abs(row - cellRow) <= 2
                        || abs(col - cellCol) <= 2 && abs(row - cellRow) <= 1) && value > -1) {
                    // In scoreMode, power pieces free their slot, and the bonus piece gives a
                    // label or 1000 points. Outside scoreMode only plain colors are counted,
                    // though power pieces are still cleared.
                    if (value >= 6) {
                        if (scoreMode) {
                            if (value < 32) {
                                powerUsed[value
                                        - 16] = false;
                            } else if (value
                                    == 32) {
                                if (playType == 2) {
                                    spawnLabel(cell);
                                } else {
                                    bonusScore += 1000;
                                }
                            }
                            ++cleared;
                        }
                    } else {
                        ++cleared;
                    }
                    if (scoreMode) {
                        armCell(cell);
                    } else {
                        beginRecovery(cell);
                    }
                }
            }
            boardChanged = true;
            return;
        }
        if (routine == 11) {
            // area around the piece, then its row and column
            int col = pickedIndex % 8;
            int row = pickedIndex / 8;

            for (int cell = 0; cell < boardLimit(); ++cell) {
                int value = cellValue(cell);
                int cellCol = cell % 8;
                int cellRow = cell / 8;
                if ((playType == 2 && activeFlags[4] == 1
                    ? abs(col - cellCol) <= 2 && abs(row - cellRow) <= 2
                    : abs(col - cellCol) <= 1 && abs(row - cellRow) <= 2
                        || abs(col - cellCol) <= 2 && abs(row - cellRow) <= 1) && value > -1) {
                    if (value >= 6) {
                        if (scoreMode) {
                            if (value < 32) {
                                powerUsed[value
                                        - 16] = false;
                            } else if (value
                                    == 32) {
                                if (playType == 2) {
                                    spawnLabel(cell);
                                } else {
                                    bonusScore += 1000;
                                }
                            }
                            ++cleared;
                        }
                    } else {
                        ++cleared;
                    }
                    if (scoreMode) {
                        armCell(cell);
                    } else {
                        beginRecovery(cell);
                    }
                }
            }
            boardChanged = true;
            // Routine 11 then also sweeps the full row and column. Cells already cleared above
            // read as -1 and are skipped, so they are not counted twice.
            for (int k = 0; k < 8; ++k) {
                int cell;
                int value;
                if ((value = cellValue(
                        cell = (row << 3)
                                + k)) > -1) {
                    if (value >= 6) {
                        if (scoreMode) {
                            if (value < 32) {
                                powerUsed[value
                                        - 16] = false;
                            } else if (value
                                    == 32) {
                                if (playType == 2) {
                                    spawnLabel(cell);
                                } else {
                                    bonusScore += 1000;
                                }
                            }
                            ++cleared;
                        }
                    } else {
                        ++cleared;
                    }
                    if (scoreMode) {
                        armCell(cell);
                    } else {
                        beginRecovery(cell);
                    }
                }
            }
            for (int k = 0; k < visibleRows(); ++k) {
                int cell;
                int value = cellValue(
                        cell = col
                                + k * 8);
                // The piece's own cell is skipped, because the row pass has already handled it.
                if (cell != pickedIndex && value > -1) {
                    if (value >= 6) {
                        if (scoreMode) {
                            if (value < 32) {
                                powerUsed[value
                                        - 16] = false;
                            } else if (value
                                    == 32) {
                                if (playType == 2) {
                                    spawnLabel(cell);
                                } else {
                                    bonusScore += 1000;
                                }
                            }
                            ++cleared;
                        }
                    } else {
                        ++cleared;
                    }
                    if (scoreMode) {
                        armCell(cell);
                    } else {
                        beginRecovery(cell);
                    }
                }
            }
            return;
        }
        if (routine == 7) {
            // row and column of the piece
            int col = pickedIndex % 8;
            int row = pickedIndex / 8;

            for (int k = 0; k < 8; ++k) {
                int cell;
                int value;
                if ((value = cellValue(
                        cell = (row << 3)
                                + k)) > -1) {
                    if (value >= 6) {
                        if (scoreMode) {
                            if (value < 32) {
                                powerUsed[value
                                        - 16] = false;
                            } else if (value
                                    == 32) {
                                if (playType == 2) {
                                    spawnLabel(cell);
                                } else {
                                    bonusScore += 1000;
                                }
                            }
                            ++cleared;
                        }
                    } else {
                        ++cleared;
                    }
                    if (scoreMode) {
                        armCell(cell);
                    } else {
                        beginRecovery(cell);
                    }
                }
            }
            for (int k = 0; k < visibleRows(); ++k) {
                int cell;
                int value = cellValue(
                        cell = col
                                + k * 8);
                if (cell != pickedIndex && value > -1) {
                    if (value >= 6) {
                        if (scoreMode) {
                            if (value < 32) {
                                powerUsed[value
                                        - 16] = false;
                            } else if (value
                                    == 32) {
                                if (playType == 2) {
                                    spawnLabel(cell);
                                } else {
                                    bonusScore += 1000;
                                }
                            }
                            ++cleared;
                        }
                    } else {
                        ++cleared;
                    }
                    if (scoreMode) {
                        armCell(cell);
                    } else {
                        beginRecovery(cell);
                    }
                }
            }
            return;
        }
        if (routine == 8) {
            // row of the piece
            int row = pickedIndex / 8;

            for (int k = 0; k < 8; ++k) {
                int cell;
                int value;
                if ((value = cellValue(
                        cell = (row << 3)
                                + k)) > -1) {
                    if (value >= 6) {
                        if (scoreMode) {
                            if (value < 32) {
                                powerUsed[value
                                        - 16] = false;
                            } else if (value
                                    == 32) {
                                if (playType == 2) {
                                    spawnLabel(cell);
                                } else {
                                    bonusScore += 1000;
                                }
                            }
                            ++cleared;
                        }
                    } else {
                        ++cleared;
                    }
                    if (scoreMode) {
                        armCell(cell);
                    } else {
                        beginRecovery(cell);
                    }
                }
            }
            return;
        }
        // Routine 9 pauses the game only when scoring. Otherwise it just clears the piece.
        if (routine == 9) {
            ++cleared;
            if (scoreMode) {
                startPause();
                powerUsed[cellValue(pickedIndex)
                        - 16] = false;
                armCell(pickedIndex);
                return;
            }
            beginRecovery(pickedIndex);
        }
    }

    /**
     * Shuffles all pieces into the occupied cells and keeps each cell's anchored/loose state. It
     * removes the piece at pickedIndex first when that index is 0 or more. It then animates each
     * piece from the cell it came from.
     */
    private static void shuffleBoard(int pickedIndex) {

        if (pickedIndex
                > -1) {
            blinkCells[pickedIndex] = -1;
        }
        int fillPosition = 0;

        System.arraycopy(blinkCells, 0, boardScratch, 0, boardLimit());
        System.arraycopy(blinkCells, 0, boardBackup, 0, boardLimit());

        // shuffle the copied pieces
        int[] order = boardScratch;
        int num = boardLimit();
        // A Fisher-Yates shuffle over the copy, using randomTable modulo the remaining length.
        for (int i = 0; i < num
                - 1; ++i) {
            int swapWith = i + (nextRandom()
                    % (num - i));
            int temp = order[i];
            order[i] = order[swapWith];
            order[swapWith] = temp;
        }

        // give every occupied cell the next shuffled piece
        for (int j = 0; j < boardLimit(); j++) {

            if (cellValue(j) <= -1) {
                continue;
            }

            for (int k2 = fillPosition; k2 < boardLimit(); k2++) {

                if (boardScratch[k2] > -1) {
                    fillPosition = k2 + 1;

                    // find where the piece came from
                    int sourceIndex = 0;
                    // Equal values are matched to the first unused source cell. Clearing
                    // boardBackup[j3] keeps duplicate colors from sharing one origin.
                    for (int j3 = 0; j3 < boardLimit(); j3++) {
                        if (boardScratch[k2]
                                == boardBackup[j3]) {
                            sourceIndex = j3;
                            boardBackup[j3] = -1;
                            break;
                        }
                    }

                    if (isBlinking(j)) {
                        blinkCells[j] = boardScratch[k2];
                        beginBlink(j);
                    } else {
                        blinkCells[j] = boardScratch[k2];
                        endBlink(j);
                    }

                    // animation of the piece moving from its old cell
                    int node = spawnObject(19, 350, sourceIndex,
                            j, cellValue(j), 0, 0);

                    // A node that is already linked (nonzero priority) is unlinked before it is
                    // inserted again.
                    if (clipRect[node
                            + 1] != 0) {
                        unlinkObject(node);
                    }

                    // insert the object into the list sorted by priority
                    int priority = 1;
                    int prev = 0;
                    int next = clipRect[2];
                    // The list starts at endPos[2] and ends at 0. The new node goes after all
                    // nodes with priority ≤ 1, so the order stays stable.
                    for (; next > 0; next = clipRect[prev
                            + 2]) {
                        if (priority < clipRect[next + 1]) {
                            break;
                        }
                        prev = next;
                    }
                    clipRect[node
                            + 2] = next;
                    clipRect[prev
                            + 2] = node;
                    clipRect[node + 1] = priority;

                    break;
                }
            }
        }

        // The slot of the shuffle power piece is freed once the shuffle has run.
        powerUsed[10] = false;

        int index = 44;
        playSound(44, 1, 1);
    }

    /**
     * A recursive 4-way flood fill over cells of colorID. It clears cells, or only marks them when
     * scoreMode is true, and counts them in cleared. Cells that are already marked stop the fill,
     * which keeps it from running forever. Recursion depth can reach the full board size.
     */
    private static void floodFillPiece(int pickedIndex, int colorID, boolean scoreMode) {

        if (cellValue(pickedIndex) == -1) {
            return;
        }

        int k = pickedIndex % 8;
        int l = pickedIndex / 8;

        // The bounds check runs after cellValue has already been read, so the caller must pass an
        // index that is on the board.
        if (k < 0 || k >= 8 || l < 0
                || l >= visibleRows()) {
            return;
        }

        if (cellValue(pickedIndex)
                != colorID) {
            return;
        }

        if (!scoreMode) {
            if (isRecovering(pickedIndex)
                    || isReadyToFire(pickedIndex)) {
                return;
            }
            beginRecovery(pickedIndex);
        } else {
            if (isReadyToFire(pickedIndex)) {
                return;
            }
            armCell(pickedIndex);
        }

        ++cleared;

        if (k - 1 >= 0) {
            floodFillPiece(pickedIndex - 1, colorID, scoreMode);
        }
        if (k + 1 < 8) {
            floodFillPiece(pickedIndex + 1, colorID, scoreMode);
        }
        if (l - 1 >= 0) {
            floodFillPiece(pickedIndex - 8, colorID, scoreMode);
        }

        if (l + 1 < visibleRows()) {
            floodFillPiece(pickedIndex + 8, colorID, scoreMode);
        }
    }

    // Empties the incoming row that was just pushed in: bottom (boardCounts) or top (boardLinks).
    private static void prepareNextRow(boolean bottom) {
        fillArray(bottom ? boardCounts : boardLinks, -1);
    }

    // Collectible coin (kind 15) from a bonus piece: flies from the cell to the score and pays
    // out when it arrives.
    private static void spawnLabel(int cell) {
        int x = 20 + cell % 8 * 25 + 12;
        int y = boardTop + cell / 8 * 24 + 12;
        spawnObject(15, 800, x << 12, y << 12, 1, 200 - x << 12, boardTop - 12 - y << 12);
    }
}
