import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
        extends GameCanvas
        implements Runnable {

    /**
     * Opening does nothing when the menu is already visible, so repeated calls do not reset it.
     * Hiding always closes the menu, even if it was not open.
     */
    private static void setMenuVisible(boolean visible) {
        if (!visible) {
            stopMusic();
            rawValues = false;
        }
        if ((visible) && (!rawValues)) {
            stopMusic();
            playMusic(7, 0);
            rawValues = true;
        }
    }

    /**
     * index must be 0..31, since the mask is one int. Shifting by 32 or more wraps around in Java.
     */
    private static void markAvailable(int index) {
        availableMask |= 1 << index;
    }

    /**
     * Writes the defaults and saves at once, so the reset survives a restart.
     */
    private static void resetSettings() {
        flags[2] = 1;
        flags[3] = 0;
        flags[4] = 0;
        saveOptions();
    }

    /**
     * Draws the whole play screen for states 2001 to 2006 and 2150, and nothing for any other
     * state. The order matters because each later draw paints over the earlier ones: background,
     * cells, darkness overlay, panels, cursor, effects, entities, then the mode banner.
     */
    private static void drawPlayfield(int state) {
        if ((state >= 2001) && (state <= 2006) || (state == 2150)) {
            int level = currentLevel;
            if (playType == 1) {
                level = 0;
            }
            int theme = mapLevelToIndex(level);
            fillGradient(0, 0, 240, 300, colOffsets[(theme << 1)], colOffsets[((theme << 1) + 1)], 37);
            drawBoardBackground(currentLevel);
            // The clip covers one extra row, starting 12 px above the board. This lets bobbing or
            // shaking cells poke above boardTop without spilling further.
            setClipRect(0, boardTop - 12, 240, 24 * (visibleRows() + 1));
            if (!flagD) {
                for (int cell = 0; cell < boardLimit(); cell++) {
                    if (cellValue(cell) > -1) {
                        int bob = 0;
                        if (!ending && gameMode != 2 && gameMode != 3
                                && (isAccentRow(cell) || cellValue(8 + cell % 8) > -1)) {
                            if (isAccentRow(cell)) {
                                // The sine table has 512 entries, so the index is masked to
                                // 0..511. Offsetting by cell spreads the phase so neighbouring
                                // cells do not bob in step. The >>11 gives a larger swing than the
                                // >>12 used for the slower bob.
                                bob = sineTable[12 * (animTick + cell * 50) >> 3 & 0x1ff] >> 11;
                            } else {
                                bob = sineTable[5 * (animTick + cell * 25) >> 3 & 0x1ff] >> 12;
                            }
                        } else if (!ending && gameMode == 3 && countEmptyCells(cell % 8) < 2) {
                            if (countEmptyCells(cell % 8) == 0) {
                                bob = sineTable[12 * (animTick + cell * 50) >> 3 & 0x1ff] >> 11;
                            } else {
                                bob = sineTable[5 * (animTick + cell * 25) >> 3 & 0x1ff] >> 12;
                            }
                        }
                        int riseOffset = isBlinking(cell) ? mainRiseOffset : boardOffset;
                        // The shake decays linearly with shakeTimer. At 150 the shake is 24 px,
                        // one full row height; at 75 it is 12 px.
                        int shake = dropLimit == cell % 8 ? 24 * colorCount / 150 : 0;
                        int offsetY = riseOffset + shakeY + shake;
                        int offsetX = shakeX + bob;
                        // Jitter applies only while effectTimer is strictly between 75 and 150.
                        if (blocked && animStep2 > 75 && animStep2 < 150) {
                            offsetY += gapBeforeColumn(cell);
                            offsetX += findPlacementOffset(cell);
                        }
                        // The board is 8 cells wide and cells are stored row by row. Column is
                        // cell % 8, 25 px apart starting at x=20. Row is cell / 8, 24 px apart
                        // from boardTop. For example, cell 19 sits at column 3, row 2, which is
                        // x=95 and y=boardTop+48 before offsets.
                        int x = 20 + cell % 8 * 25 + offsetX;
                        int y = boardTop + cell / 8 * 24 + offsetY;
                        // A cell takes its normal sprite when it is neither matched nor selected.
                        // It also does so while an effect is running, during early clear stages,
                        // or when showAllCells forces it. The else branch draws the selected
                        // variant.
                        if (!isReadyToFire(cell) && (!isRecovering(cell) || animStep2 != 0)
                                || cleared < 3 && !boardChanged || eventMirrored) {
                            int frame = 0;
                            int value;
                            // Values below 16 are plain icons, and 16..31 are badges with 27 as an
                            // arrow. 32 and 64 draw the blank sprite, and 48 has its own frame.
                            // Any other value draws nothing, since frame stays 0 or becomes -1.
                            if ((value = cellValue(cell)) < 16) {
                                frame = iconBase + value;
                            } else if (value < 32) {
                                if (value == 27) {
                                    frame = arrowGlyph;
                                } else {
                                    frame = badgeBaseId + (value - 16);
                                }
                            } else if (value != 32 && value != 64) {
                                if (value == 48) {
                                    frame = 630;
                                } else if (isCellMarked(cell, 1)) {
                                    frame = -1;
                                }
                            } else {
                                frame = blankSpriteId;
                            }
                            // A frame of 0 or less means there is nothing to draw.
                            if (doubleScore && (!ending || eventMirrored) && frame > 0) {
                                drawFrame(frame, x, y, 20, 0);
                            }
                        } else if (animStep2 == 0 && (animStep2 <= 0 || !isReadyToFire(cell)) && !cellsLocked
                                && isRecovering(cell) && !ending) {
                            int value;
                            int frame;
                            if ((value = cellValue(cell)) < 16) {
                                frame = iconSpecial + cellValue(cell);
                            } else if (value == 32) {
                                frame = blankSpriteId;
                            } else if (isCellMarked(cell, 1)) {
                                frame = -1;
                            } else if (value == 27) {
                                frame = dashGlyph;
                            } else {
                                frame = spriteHeartBase + (value - 16);
                            }
                            if (frame > -1) {
                                drawFrame(frame, x, y, 20, 0);
                            }
                        }
                    }
                }
                if (cellEffectsEnabled) {
                    for (int cell = 0; cell < boardLimit(); cell++) {
                        if (markState(cell) == 1) {
                            int bob = 0;
                            if (!ending && gameMode != 2 && gameMode != 3
                                    && (isAccentRow(cell) || cellValue(8 + cell % 8) > -1)) {
                                bob = sineTable[5 * (animTick + cell * 25) >> 3 & 0x1ff] >> 12;
                            }
                            int offsetY = (isBlinking(cell) ? mainRiseOffset : boardOffset) + shakeY;
                            int offsetX = shakeX + bob;
                            if (blocked && animStep2 > 75 && animStep2 < 150) {
                                offsetY += gapBeforeColumn(cell);
                                offsetX += findPlacementOffset(cell);
                            }
                            int x = 20 + cell % 8 * 25 + offsetX;
                            int y = boardTop + cell / 8 * 24 + offsetY;
                            drawFrame(cursorGlyphBase + pageX / 100 % 8, x + 12, y + 24, 33, 0);
                        }
                    }
                }
            }
            setClipRect(0, 0, 240, 300);
            if (weatherActive && modeId2 == 4 && cellEffectsEnabled) {
                int shiftX = 0;
                int shiftY = 0;
                int shiftIndex = 0;
                int nextThreshold = particleShifts[0];
                // walk the linked particle list; shifts are (threshold, dx, dy) triples
                for (int node = clipRect[2]; node != 0; node = clipRect[node + 2]) {
                    int key = clipRect[node + 1];
                    // Shifts apply as keys grow. A particle whose key has reached a threshold
                    // takes that triple's dx and dy, and keeps them until the next threshold. This
                    // only works if nodes come in ascending key order. A threshold of 0 or less
                    // stops the advance for the rest of the list.
                    for (; nextThreshold > 0 && key >= nextThreshold; nextThreshold = particleShifts[shiftIndex]) {
                        shiftX = particleShifts[shiftIndex + 1];
                        shiftY = particleShifts[shiftIndex + 2];
                        shiftIndex += 3;
                    }
                    drawObject(node, shiftX, shiftY);
                }
                if (doubleScore && !ending) {
                    int cursorX = scrollOffsetX + scrollColumn * 25;
                    // When settings[2] is 1, the cursor ignores the main rise offset and stays
                    // where it is while the board rises.
                    int riseOffset = flags[2] == 1 ? 0 : boardOffset;
                    int centerX = 20 + shakeX + cursorX + cursorOffsetX + 12;
                    int centerY = boardTop + scrollOffset + riseOffset + shakeY + shakeAmount + valueQ * 24 + 12;
                    drawFrame(836, centerX, centerY, 3, 0);
                    // The window spans centerX-35 to centerX+35, which is 71 px including the
                    // centre pixel. The four tiles cover left, right, above and below it without
                    // overlap.
                    int left = centerX - 35;
                    int top = centerY - 35;
                    // darken everything outside the 71x71 window around the cursor
                    tileImage(835, 0, 0, left, 300);
                    tileImage(835, left + 71, 0, 240 - (left + 71), 300);
                    tileImage(835, left, 0, 71, top);
                    tileImage(835, left, top + 71, 71, 300 - (top + 71));
                }
            }
            drawStatusBars();
            if (gameMode != 2) {
                drawBoardCards();
            }
            if (gameMode == 4 || gameMode == 3) {
                drawHeaderButtons();
                drawDiscardCards();
            }
            drawTimeLabel();
            if (inputState != 1 && inputState != 2 || goalAchieved) {
                if (inputState == 1 && goalAchieved && replayAllowed) {
                    drawSwapHint();
                }
            } else {
                drawTileGrid();
            }
            drawSelectionMarker();
            if (currentScreen() == 2002) {
                if (playerWon) {
                    drawTutorialArrow();
                }
                if (gameMode != 2 && (playType != 2 || modeId2 != 5)) {
                    drawFooter(0);
                }
                if (popupVisible) {
                    drawHintRow(false);
                }
            }
            if (playType != 2 || modeId2 != 5) {
                drawResultRow(state);
            }
            if (weatherActive) {
                drawEvent(state);
            }
            if (gameMode2 != 3 || !compactLayout) {
                if (weatherActive && modeId2 == 4 && cellEffectsEnabled) {
                    renderUnlinked(0, 0);
                } else {
                    renderObjects(0, 0);
                }
            }
            drawBonusFlash();
            drawTargets();
            if (state == 2002 && !finished3 && !gameOver) {
                for (int index = 0; index < animationCount; index++) {
                    drawMessage(animations[index]);
                }
            }
            if (playType == 2 && modeId2 == 5) {
                drawCountdown(state);
                drawBestRow();
            } else {
                if (gameMode != 0 && gameMode != 1 && gameMode != 4 && gameMode != 3) {
                    if (gameMode == 5) {
                        drawBonusRow();
                    } else if (gameMode == 6) {
                        drawBonusCounter();
                    }
                } else {
                    drawScoreRow();
                }
                if (inputState == 0 && cellTotal < messageIndex) {
                    drawBlinkLabel();
                }
                drawFooterButtons();
            }
            drawAnimatedCells();
            if (editing) {
                String title = texts[40 + gameMode];
                int fontHeight = getFontHeight(8196);
                drawString(8196, title, 120, 150 - (fontHeight >> 1), 17);
                if (playType == 1 && gameMode != 5 && gameMode != 6) {
                    drawString(3, replacePlaceholder(texts[49], "" + (levelIndex2 + 1), 1), 120, fontHeight + 150,
                            17);
                    // Returns early, so the rest of the banner logic is skipped once the level
                    // number is drawn.
                    return;
                }
                if (playType == 1 && (gameMode == 5 || gameMode == 6)) {
                    if (bestScores[gameMode] > 0) {
                        String text = getLocalizedCoins(bestScores[gameMode]);
                        // Centres the coin icon and text as one block 20 px of icon plus 6 px gap
                        // plus text width. The text is then drawn 26 px to the right of the icon.
                        int textLeft = 240 - (stringWidth2(3, text) + 6 + 20) >> 1;
                        drawFrame(481, textLeft, 150 + fontHeight + (getFontHeight(3) >> 1), 6, 0);
                        textLeft += 26;
                        drawString(3, text, textLeft, fontHeight + 150, 20);
                        // Returns early, but only when a stored score exists. With no score,
                        // nothing below the banner title is drawn.
                        return;
                    }
                } else {
                    int entry = getGroupStart(currentLevel) + levelOffset;
                    int kind;
                    if ((kind = bufS[entry * 11 + 2]) >= 15 && kind <= 19) {
                        drawString(3, texts[51 + mapLevelToIndex(getGroup(entry))], 120, fontHeight + 150, 17);
                    }
                }
            }
        }
    }

    /**
     * time is in 1/1024-second units, so >>10 gives whole seconds. For example, 75776 becomes 74
     * s, which fills the template as minutes 1, tens 1, ones 4. The seconds are split into two
     * digits so that 4 s shows as "04".
     */
    private static String formatTime(int time) {
        int seconds = time >> 10;
        int minutes = seconds / 60;
        int remainder = seconds - minutes * 60;
        int tens = remainder / 10;
        int ones = remainder - tens * 10;
        String str = texts[204];
        str = replacePlaceholder(str, "" + minutes, 1);
        str = replacePlaceholder(str, "" + tens, 2);
        str = replacePlaceholder(str, "" + ones, 3);
        return str;
    }

    private static String getLocalizedCoins(int value) {
        String str = formatNumber(value, texts[201]);
        return replacePlaceholder(texts[202], str, 1);
    }

    /**
     * Paints the board background as two gradient bands split at split. A stripe sprite is drawn
     * along the seam. The blend between the "empty" and "full" colours follows fillLevel, survival
     * progress or the time-attack timer.
     */
    private static void drawBoardBackground(int level) {
        int top = boardTop - 1;
        int height = 24 * visibleRows() + 2;

        int stripe = 0;
        int split = 0;
        int gap = 0;
        if (playType == 1) {
            level = 0;
        }
        int theme;
        switch (theme = mapLevelToIndex(level)) {
            case 0:
                stripe = 823;
                split = height >> 1;
                gap = getImageHeight(823) / 3;
                break;
            case 1:
                stripe = 825;
                split = height >> 1;
                break;
            case 2:
                stripe = 830;
                split = height / 3;
                break;
            case 3:
                stripe = 834;
                split = height / 3;
                break;
            case 4:
                stripe = 838;
                split = height >> 1;
                gap = getImageHeight(838) / 3;
                break;
            default:
                break;
        }
        // Saves the caller's clip and restores it at the end, so callers keep their own clip after
        // this returns.
        int savedX = clipX;
        int savedY = clipY;
        int savedWidth = clipWidth;
        int savedHeight = clipHeight;
        setClipRect(19, top, 202, height);

        boolean rising = !(playType == 2 && modeId2 == 5 || !flagE && !flagF);
        int blend;
        if (rising) {
            int riseTimer = flagE ? pushTimer : iconLeft;
            // blend is a weight out of 256. While rising, it moves ahead by one fill step, minus
            // what the rise timer has not yet covered (timer 0..150). For example, with fillLevel
            // 2, timer 75 and parameter 12 equal to 8, the result is (768 - 128) / 8 = 80.
            blend = ((pendingMoves + 1 << 8) - (riseTimer << 8) / 150) / getLevelValue(12);
        } else if (playType == 2 && modeId2 == 5) {
            blend = 128 - opponentTimer / 40;
        } else {
            blend = (pendingMoves << 8) / getLevelValue(12);
        }
        // Mode 2 and play type 1 override any weather or rise blend. Play type 1 comes last and
        // always wins with 0.
        if (gameMode == 2) {
            blend = (boardSize << 8) / 80;
        }
        if (playType == 1) {
            blend = 0;
        }

        for (int band = 0; band < 2; band++) {
            int fullTop = flashColors[(theme << 3) + (band << 1)];
            int emptyTop = flashColors[(theme << 3) + 4 + (band << 1)];
            int fullBottom = flashColors[(theme << 3) + 1 + (band << 1)];
            int emptyBottom = flashColors[(theme << 3) + 5 + (band << 1)];
            // mix two packed RGB colours, weight out of 256
            int topColor = ((emptyTop & 0xff00ff) * (256 - blend) + (fullTop & 0xff00ff) * blend & ~0xff00ff
                    | (emptyTop & 0xff00) * (256 - blend) + (fullTop & 0xff00) * blend & 0xff0000) >> 8;
            int bottomColor = ((emptyBottom & 0xff00ff) * (256 - blend) + (fullBottom & 0xff00ff) * blend & ~0xff00ff
                    | (emptyBottom & 0xff00) * (256 - blend) + (fullBottom & 0xff00) * blend & 0xff0000) >> 8;

            int flash = 0;
            if (isWeatherWarning()) {
                // This is a triangle wave from 256 down to 0 and back over 512 ticks, giving a
                // flash weight in the same 0..256 range as blend.
                flash = abs(256 - totalTime % 512);
            } else if (cameraShift < (playType == 2 && activeFlags[3] == 1 ? 15000 : 10000)) {
                flash = 256;
            } else if (flagD) {
                flash = abs(175 - actionTimer2);
            } else if (columnsLeft > -1 && flashTimer < 512) {
                if (columnsLeft != 0 && columnsLeft != 2 && columnsLeft != 3) {
                    if (columnsLeft == 1 || columnsLeft == 6 || columnsLeft == 5) {
                        int phase = flashTimer / 256;
                        // With flashShift 1, the period is 256 and flash ramps up, then down on
                        // alternate 256-tick halves of flashTimer.
                        int period = 512 >> flashShift;
                        flash = (flashTimer >> flashShift) % period;
                        if (phase % 2 == 1) {
                            flash = period - flash;
                        }
                    }
                } else {
                    flash = abs(256 - (flashTimer << 2) % 512);
                }
            }

            // Band 0 is the upper part, which gets its bottom colour tinted. Band 1 starts below
            // split plus gap and gets its top colour tinted, so the tint meets at the seam.
            if (band == 0) {
                boolean drawn = false;
                // The low-fill pulse runs only in normal modes when fillLevel is 5 or less. It
                // runs at a quarter of the weather flash speed.
                if ((playType != 2 || modeId2 != 5) && gameMode != 2 && gameMode != 5 && gameMode != 6
                        && pendingMoves <= 5) {
                    int pulse = abs(256 - (totalTime >> 2) % 512);
                    bottomColor = ((bottomColor & 0xff00ff) * (256 - pulse) + pulse * 16711811 & ~0xff00ff
                            | (bottomColor & 0xff00) * (256 - pulse) + pulse * 35072 & 0xff0000) >> 8;
                }
                if (isWeatherWarning()) {
                    bottomColor = ((bottomColor & 0xff00ff) * (256 - flash) + flash * 13369344 & ~0xff00ff
                            | (bottomColor & 0xff00) * (256 - flash) + flash * 13056 & 0xff0000) >> 8;
                } else if (cameraShift < (playType == 2 && activeFlags[3] == 1 ? 15000 : 10000)) {
                    int introColor = 6651801;
                    // cameraShift >> 2 maps the first 1024 ticks to a 0..256 fade-in weight. The
                    // branch below mirrors it as a fade-out over the last 1024 ticks.
                    if (cameraShift < 1024) {
                        introColor = ((topColor & 0xff00ff) * (256 - (cameraShift >> 2)) + 6619289 * (cameraShift >> 2)
                                & ~0xff00ff
                                | (topColor & 0xff00) * (256 - (cameraShift >> 2)) + 32512 * (cameraShift >> 2)
                                & 0xff0000) >> 8;
                    } else if (cameraShift > (playType == 2 && activeFlags[3] == 1 ? 15000 : 10000) - 1024) {
                        introColor = ((topColor & 0xff00ff)
                                * (256 - ((playType == 2 && activeFlags[3] == 1 ? 15000 : 10000) - cameraShift >> 2))
                                + 6619289 * ((playType == 2 && activeFlags[3] == 1 ? 15000 : 10000) - cameraShift >> 2)
                                & ~0xff00ff | (topColor & 0xff00)
                                * (256 - ((playType == 2 && activeFlags[3] == 1 ? 15000 : 10000) - cameraShift >> 2))
                                + 32512 * ((playType == 2 && activeFlags[3] == 1 ? 15000 : 10000) - cameraShift >> 2)
                                & 0xff0000) >> 8;
                    }
                    fillGradient(19, top, 202, split, introColor, bottomColor, 37);
                    drawn = true;
                } else if (flagD) {
                    bottomColor = ((bottomColor & 0xff00ff) * (256 - flash) + (cellIndex[9] & 0xff00ff) * flash
                            & ~0xff00ff
                            | (bottomColor & 0xff00) * (256 - flash) + (cellIndex[9] & 0xff00) * flash
                            & 0xff0000) >> 8;
                } else if (columnsLeft > -1 && flashTimer < 512) {
                    bottomColor = ((bottomColor & 0xff00ff) * (256 - flash)
                            + (cellIndex[flashColorIndex] & 0xff00ff) * flash & ~0xff00ff
                            | (bottomColor & 0xff00) * (256 - flash) + (cellIndex[flashColorIndex] & 0xff00) * flash
                            & 0xff0000) >> 8;
                }
                if (!drawn) {
                    fillGradient(19, top, 202, split, topColor, bottomColor, 37);
                }
            } else {
                boolean drawn = false;
                if ((playType != 2 || modeId2 != 5) && gameMode != 2 && gameMode != 5 && gameMode != 6
                        && pendingMoves <= 5) {
                    int pulse = abs(256 - (totalTime >> 2) % 512);
                    topColor = ((topColor & 0xff00ff) * (256 - pulse) + pulse * 16711811 & ~0xff00ff
                            | (topColor & 0xff00) * (256 - pulse) + pulse * 35072 & 0xff0000) >> 8;
                }
                if (isWeatherWarning()) {
                    topColor = ((topColor & 0xff00ff) * (256 - flash) + flash * 13369344 & ~0xff00ff
                            | (topColor & 0xff00) * (256 - flash) + flash * 13056 & 0xff0000) >> 8;
                } else if (cameraShift < (playType == 2 && activeFlags[3] == 1 ? 15000 : 10000)) {
                    int introColor = 6651801;
                    if (cameraShift < 1024) {
                        introColor = ((bottomColor & 0xff00ff) * (256 - (cameraShift >> 2))
                                + 6619289 * (cameraShift >> 2) & ~0xff00ff
                                | (bottomColor & 0xff00) * (256 - (cameraShift >> 2)) + 32512 * (cameraShift >> 2)
                                & 0xff0000) >> 8;
                    } else if (cameraShift > (playType == 2 && activeFlags[3] == 1 ? 15000 : 10000) - 1024) {
                        introColor = ((bottomColor & 0xff00ff)
                                * (256 - ((playType == 2 && activeFlags[3] == 1 ? 15000 : 10000) - cameraShift >> 2))
                                + 6619289 * ((playType == 2 && activeFlags[3] == 1 ? 15000 : 10000) - cameraShift >> 2)
                                & ~0xff00ff | (bottomColor & 0xff00)
                                * (256 - ((playType == 2 && activeFlags[3] == 1 ? 15000 : 10000) - cameraShift >> 2))
                                + 32512 * ((playType == 2 && activeFlags[3] == 1 ? 15000 : 10000) - cameraShift >> 2)
                                & 0xff0000) >> 8;
                    }
                    fillGradient(19, top + split + gap, 202, height - split, topColor, introColor, 37);
                    drawn = true;
                } else if (flagD) {
                    topColor = ((topColor & 0xff00ff) * (256 - flash) + (cellIndex[9] & 0xff00ff) * flash
                            & ~0xff00ff
                            | (topColor & 0xff00) * (256 - flash) + (cellIndex[9] & 0xff00) * flash
                            & 0xff0000) >> 8;
                } else if (columnsLeft > -1 && flashTimer < 512) {
                    topColor = ((topColor & 0xff00ff) * (256 - flash)
                            + (cellIndex[flashColorIndex] & 0xff00ff) * flash & ~0xff00ff
                            | (topColor & 0xff00) * (256 - flash) + (cellIndex[flashColorIndex] & 0xff00) * flash
                            & 0xff0000) >> 8;
                }
                if (!drawn) {
                    fillGradient(19, top + split + gap, 202, height - split, topColor, bottomColor, 37);
                }
            }
        }

        for (int x = 19; x < 221; x += getImageWidth(stripe)) {
            drawFrame(stripe, x, top + split, 6, 0);
        }
        setClipRect(savedX, savedY, savedWidth, savedHeight);
    }

    /**
     * Returns true during the last 2500 time units of every weather cycle. Weather type 2 is
     * different: it only warns once, in the 5000 units before its first period ends. Unknown
     * weather types never warn.
     */
    private static boolean isWeatherWarning() {
        int period = 0;
        switch (modeId2) {
            case 1:
                period = 25000;
                break;
            case 2:
                period = 15000;
                break;
            case 3:
                period = 20000;
                break;
            case 4:
                period = 10000;
                break;
            default:
                break;
        }

        if (period == 0)
            return false;

        if (weatherActive) {
            if (modeId2 != 2) {
                if ((pageX % period > period - 2500) && (pageX % period < period)) {
                    return true;
                }

            } else if ((pageX > period - 5000) && (pageX < period)) {
                return true;
            }

        }

        return false;
    }

    /**
     * A target of -1 plays the short 250-unit animation type 3 in place. Otherwise the move lasts
     * 250 plus up to 150 more, scaled by distance as a 12-bit fixed-point fraction of the board
     * size. Rows are divided by rowSpan() and columns by 8.
     */
    private static void animateCellMove(int cell, int target) {
        if (target != -1) {
            int duration;
            if (cell % 8 == target % 8) {
                duration = 250 + (300 * (abs((cell / 8 - target / 8 << 12) / visibleRows()) / 2) >> 12);
            } else {
                // For example, a magnitude of 4<<12 over 8 columns gives 2048. Halved, that is
                // 1024, and 300*1024>>12 is 75, so the duration is 325.
                duration = 250 + (300 * (abs(cell % 8 - target % 8 << 12) / 8) / 2 >> 12);
            }
            int overlay;
            // Any overlay on the moving cell is released first, so it is not left behind at the
            // old position.
            if ((overlay = markState(cell)) > -1) {
                unmarkCell(cell, overlay);
            }
            // The fourth argument is the extra time beyond the base 250.
            spawnObject(10, duration, cell, duration - 250, cellValue(cell), 0, 0);
            return;
        }
        spawnObject(3, 250, cell, 0, 0, 0, 0);
    }

    // Tutorial pointer: a bobbing arrow above the cursor's cell, pointing down at it.
    private static void drawTutorialArrow() {
        int bob = sineTable[animTick >> 1 & 0x1ff] >> 13;
        int x = 20 + cursorX2 * 25 + 12 + shakeX;
        int y = boardTop + cursorY * 24 + shakeY + bob;
        drawFrame(822, x, y, 33, 1);
    }

    // Swap hint: blinking arrows on both sides of the cursor's cell.
    private static void drawSwapHint() {
        if ((animTick / 250 & 1) == 0) {
            int y = boardTop + cursorY * 24 + 12 + shakeY;
            int x = 20 + cursorX2 * 25 + shakeX;
            drawFrame(822, x + 25, y, 6, 0);
            drawFrame(822, x, y, 10, 2);
        }
    }
}
