import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
        extends GameCanvas
        implements Runnable {

    private static int[] lookupTable;
    private static int loadStep;
    private static int loadTotal;
    private static byte[] idatTag = "IDAT".getBytes();
    private static int chunkLength;
    private static byte[] resourceBuffer = new byte[86938];
    private static int resourceOffset = 0;
    private static int loadedPack = -1;
    private static int loadedImage = -1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameTick;
    private static int pressedKeys;
    private static int releasedKeys;
    private static byte[] settings;
    private static boolean soundEnabled;
    private static DataInputStream resourceIn;
    private static String[] texts = new String[267];
    private static ByteArrayOutputStream saveBuffer;
    private static DataInputStream dataIn;
    private static boolean vibrationEnabled;
    private static boolean paintPending;
    private static int menuIndex;
    private static int menuCount;
    private static int menuScroll;
    private static int menuTimer;
    private static boolean running;
    private static boolean pausedByHide;
    private static int comboCount;
    private static int chainCount;
    private static boolean swapPending;
    private static int swapTimer;
    private static boolean dropPending;
    private static boolean matchPending;
    private static boolean boardSettled;
    private static boolean levelComplete;
    private static boolean levelFailed;
    private static int selectedCell;
    private static int targetCell;
    private static boolean hintShown;
    private static int hintCell;
    private static int hintTimer;
    private static int score;
    private static int displayedScore;
    private static int bestScore;
    private static int movesLeft;
    private static int timeLeft;
    private static int targetCount;
    private static int collectedCount;
    private static int bonusPoints;
    private static int multiplier;
    private static String statusText;
    private static short[] effectBuffer = new short[300];
    private static int effectCount;
    private static int labelX;
    private static int labelY;
    private static String messageText;
    private static int[] columnHeights;
    private static int[] cellStates;
    private static String titleText;
    private static short[] sineTable;
    private static int[] particleList;
    private static int[] particleShifts;
    private static int cursorMode;
    private static int gameMode;
    private static int levelIndex;
    private static int playType;
    private static boolean menuVisible;
    private static boolean popupVisible;
    private static int[] bandColors;
    private static int[] backgroundColors;
    private static int[] flashColors;
    private static int animTick;
    private static int flashTimer;
    private static int flashShift;
    private static int flashColorIndex;
    private static int flashType;
    private static int clearStage;
    private static int effectTimer;
    private static boolean jitterEnabled;
    private static boolean clearingDone;
    private static int fillLevel;
    private static boolean warningActive;
    private static int warningTimer;
    private static int survivalProgress;
    private static boolean mainRising;
    private static int mainRiseTimer;
    private static int mainRiseOffset;
    private static boolean sideRising;
    private static int sideRiseTimer;
    private static int sideRiseOffset;
    private static boolean cellsLocked;
    private static int shakeColumn;
    private static int shakeTimer;
    private static boolean gameOver;
    private static int introTimer;
    private static boolean boardFrozen;
    private static boolean weatherActive;
    private static boolean boardVisible;
    private static int cursorBaseX;
    private static int cursorBaseY;
    private static int cursorColumn;
    private static int cursorRow;
    private static Entity[] entities;
    private static int entityCount;
    private static int boardOffsetX;
    private static int boardOffsetY;
    private static boolean cursorHidden;
    private static int cursorOffsetX;
    private static int cursorOffsetY;
    private static int boardTop;
    private static int[] scores;
    private static int currentLevel;
    private static int levelOffset;
    private static int[] upgradeFlags;
    private static int availableMask;
    private static int hintDelay;
    private static boolean selectionConfirmed;
    private static int selectionState;
    private static int hintThreshold;
    private static boolean swapAllowed;
    private static boolean entitiesHidden;
    private static boolean showModeBanner;
    private static boolean showAllCells;
    private static int iconBase;
    private static int badgeBaseId;
    private static int iconSpecial;
    private static int spriteHeartBase;
    private static int blankSpriteId;
    private static int cursorGlyphBase;
    private static int arrowGlyph;
    private static int dashGlyph;
    private static int[] levelData;
    private static int weatherType;
    private static int weatherTime;
    private static boolean cellEffectsEnabled;
    private static int timeAttackTimer;
    private static boolean tutorialActive;

    /**
     * Opening does nothing when the menu is already visible, so repeated calls do not reset it.
     * Hiding always closes the menu, even if it was not open.
     */
    private static void setMenuVisible(boolean visible) {
        if (!visible) {
            closeMenu();
            menuVisible = false;
        }
        if ((visible) && (!menuVisible)) {
            closeMenu();
            openMenu(7, 0);
            menuVisible = true;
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
        settings[2] = 1;
        settings[3] = 0;
        settings[4] = 0;
        saveSettings();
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
            int theme = mapIndex(level);
            fillGradient(0, 0, 240, 300, backgroundColors[(theme << 1)], backgroundColors[((theme << 1) + 1)], 37);
            drawBoardBackground(currentLevel);
            // The clip covers one extra row, starting 12 px above the board. This lets bobbing or
            // shaking cells poke above boardTop without spilling further.
            setClipRect(0, boardTop - 12, 240, 24 * (rowSpan() + 1));
            if (!warningActive) {
                for (int cell = 0; cell < cellCount(); cell++) {
                    if (getCellValue(cell) > -1) {
                        int bob = 0;
                        if (!boardFrozen && gameMode != 2 && gameMode != 3
                                && (isCellBouncing(cell) || getCellValue(8 + cell % 8) > -1)) {
                            if (isCellBouncing(cell)) {
                                // The sine table has 512 entries, so the index is masked to
                                // 0..511. Offsetting by cell spreads the phase so neighbouring
                                // cells do not bob in step. The >>11 gives a larger swing than the
                                // >>12 used for the slower bob.
                                bob = sineTable[12 * (frameTick + cell * 50) >> 3 & 0x1ff] >> 11;
                            } else {
                                bob = sineTable[5 * (frameTick + cell * 25) >> 3 & 0x1ff] >> 12;
                            }
                        } else if (!boardFrozen && gameMode == 3 && columnState(cell % 8) < 2) {
                            if (columnState(cell % 8) == 0) {
                                bob = sineTable[12 * (frameTick + cell * 50) >> 3 & 0x1ff] >> 11;
                            } else {
                                bob = sineTable[5 * (frameTick + cell * 25) >> 3 & 0x1ff] >> 12;
                            }
                        }
                        int riseOffset = isSideCell(cell) ? sideRiseOffset : mainRiseOffset;
                        // The shake decays linearly with shakeTimer. At 150 the shake is 24 px,
                        // one full row height; at 75 it is 12 px.
                        int shake = shakeColumn == cell % 8 ? 24 * shakeTimer / 150 : 0;
                        int offsetY = riseOffset + boardOffsetY + shake;
                        int offsetX = boardOffsetX + bob;
                        // Jitter applies only while effectTimer is strictly between 75 and 150.
                        if (jitterEnabled && effectTimer > 75 && effectTimer < 150) {
                            offsetY += jitterY(cell);
                            offsetX += jitterX(cell);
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
                        if (!isCellMatched(cell) && (!isCellSelected(cell) || effectTimer != 0)
                                || clearStage < 3 && !clearingDone || showAllCells) {
                            int frame = 0;
                            int value;
                            // Values below 16 are plain icons, and 16..31 are badges with 27 as an
                            // arrow. 32 and 64 draw the blank sprite, and 48 has its own frame.
                            // Any other value draws nothing, since frame stays 0 or becomes -1.
                            if ((value = getCellValue(cell)) < 16) {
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
                                } else if (hasCellFlag(cell, 1)) {
                                    frame = -1;
                                }
                            } else {
                                frame = blankSpriteId;
                            }
                            // A frame of 0 or less means there is nothing to draw.
                            if (boardVisible && (!boardFrozen || showAllCells) && frame > 0) {
                                drawFrame(frame, x, y, 20, 0);
                            }
                        } else if (effectTimer == 0 && (effectTimer <= 0 || !isCellMatched(cell)) && !cellsLocked
                                && isCellSelected(cell) && !boardFrozen) {
                            int value;
                            int frame;
                            if ((value = getCellValue(cell)) < 16) {
                                frame = iconSpecial + getCellValue(cell);
                            } else if (value == 32) {
                                frame = blankSpriteId;
                            } else if (hasCellFlag(cell, 1)) {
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
                    for (int cell = 0; cell < cellCount(); cell++) {
                        if (getCellOverlay(cell) == 1) {
                            int bob = 0;
                            if (!boardFrozen && gameMode != 2 && gameMode != 3
                                    && (isCellBouncing(cell) || getCellValue(8 + cell % 8) > -1)) {
                                bob = sineTable[5 * (frameTick + cell * 25) >> 3 & 0x1ff] >> 12;
                            }
                            int offsetY = (isSideCell(cell) ? sideRiseOffset : mainRiseOffset) + boardOffsetY;
                            int offsetX = boardOffsetX + bob;
                            if (jitterEnabled && effectTimer > 75 && effectTimer < 150) {
                                offsetY += jitterY(cell);
                                offsetX += jitterX(cell);
                            }
                            int x = 20 + cell % 8 * 25 + offsetX;
                            int y = boardTop + cell / 8 * 24 + offsetY;
                            drawFrame(cursorGlyphBase + weatherTime / 100 % 8, x + 12, y + 24, 33, 0);
                        }
                    }
                }
            }
            setClipRect(0, 0, 240, 300);
            if (weatherActive && weatherType == 4 && cellEffectsEnabled) {
                int shiftX = 0;
                int shiftY = 0;
                int shiftIndex = 0;
                int nextThreshold = particleShifts[0];
                // walk the linked particle list; shifts are (threshold, dx, dy) triples
                for (int node = particleList[2]; node != 0; node = particleList[node + 2]) {
                    int key = particleList[node + 1];
                    // Shifts apply as keys grow. A particle whose key has reached a threshold
                    // takes that triple's dx and dy, and keeps them until the next threshold. This
                    // only works if nodes come in ascending key order. A threshold of 0 or less
                    // stops the advance for the rest of the list.
                    for (; nextThreshold > 0 && key >= nextThreshold; nextThreshold = particleShifts[shiftIndex]) {
                        shiftX = particleShifts[shiftIndex + 1];
                        shiftY = particleShifts[shiftIndex + 2];
                        shiftIndex += 3;
                    }
                    drawParticle(node, shiftX, shiftY);
                }
                if (boardVisible && !boardFrozen) {
                    int cursorX = cursorBaseX + cursorColumn * 25;
                    // When settings[2] is 1, the cursor ignores the main rise offset and stays
                    // where it is while the board rises.
                    int riseOffset = settings[2] == 1 ? 0 : mainRiseOffset;
                    int centerX = 20 + boardOffsetX + cursorX + cursorOffsetX + 12;
                    int centerY = boardTop + cursorBaseY + riseOffset + boardOffsetY + cursorOffsetY + cursorRow * 24 + 12;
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
            drawStatusBar();
            if (gameMode != 2) {
                drawNextPreview();
            }
            if (gameMode == 4 || gameMode == 3) {
                drawTargetPanel();
                drawTargetCounters();
            }
            drawScorePanel();
            if (selectionState != 1 && selectionState != 2 || selectionConfirmed) {
                if (selectionState == 1 && selectionConfirmed && swapAllowed) {
                    drawSwapHint();
                }
            } else {
                drawSelectionHint();
            }
            drawComboText();
            if (getState() == 2002) {
                if (tutorialActive) {
                    drawTutorialArrow();
                }
                if (gameMode != 2 && (playType != 2 || weatherType != 5)) {
                    drawTimerBar(0);
                }
                if (popupVisible) {
                    drawPopup(false);
                }
            }
            if (playType != 2 || weatherType != 5) {
                drawLevelInfo(state);
            }
            if (weatherActive) {
                drawWeather(state);
            }
            if (cursorMode != 3 || !cursorHidden) {
                if (weatherActive && weatherType == 4 && cellEffectsEnabled) {
                    drawCursorInDark(0, 0);
                } else {
                    drawCursor(0, 0);
                }
            }
            drawFloatingTexts();
            drawEffects();
            if (state == 2002 && !entitiesHidden && !gameOver) {
                for (int index = 0; index < entityCount; index++) {
                    drawEntity(entities[index]);
                }
            }
            if (playType == 2 && weatherType == 5) {
                drawTimeAttackInfo(state);
                drawTimeAttackBar();
            } else {
                if (gameMode != 0 && gameMode != 1 && gameMode != 4 && gameMode != 3) {
                    if (gameMode == 5) {
                        drawPuzzleGoals();
                    } else if (gameMode == 6) {
                        drawSurvivalGoals();
                    }
                } else {
                    drawGoals();
                }
                if (selectionState == 0 && hintDelay < hintThreshold) {
                    drawMovesWarning();
                }
                drawMenuButtons();
            }
            drawTransition();
            if (showModeBanner) {
                String title = texts[40 + gameMode];
                int fontHeight = getFontHeight(8196);
                drawString(8196, title, 120, 150 - (fontHeight >> 1), 17);
                if (playType == 1 && gameMode != 5 && gameMode != 6) {
                    drawString(3, replacePlaceholder(texts[49], "" + (levelIndex + 1), 1), 120, fontHeight + 150,
                            17);
                    // Returns early, so the rest of the banner logic is skipped once the level
                    // number is drawn.
                    return;
                }
                if (playType == 1 && (gameMode == 5 || gameMode == 6)) {
                    if (scores[gameMode] > 0) {
                        String text = getLocalizedCoins(scores[gameMode]);
                        // Centres the coin icon and text as one block 20 px of icon plus 6 px gap
                        // plus text width. The text is then drawn 26 px to the right of the icon.
                        int textLeft = 240 - (stringWidth(3, text) + 6 + 20) >> 1;
                        drawFrame(481, textLeft, 150 + fontHeight + (getFontHeight(3) >> 1), 6, 0);
                        textLeft += 26;
                        drawString(3, text, textLeft, fontHeight + 150, 20);
                        // Returns early, but only when a stored score exists. With no score,
                        // nothing below the banner title is drawn.
                        return;
                    }
                } else {
                    int entry = levelStartIndex(currentLevel) + levelOffset;
                    int kind;
                    if ((kind = levelData[entry * 11 + 2]) >= 15 && kind <= 19) {
                        drawString(3, texts[51 + mapIndex(levelTheme(entry))], 120, fontHeight + 150, 17);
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
        String str = formatWithSeparator(value, texts[201]);
        return replacePlaceholder(texts[202], str, 1);
    }

    /**
     * Paints the board background as two gradient bands split at split. A stripe sprite is drawn
     * along the seam. The blend between the "empty" and "full" colours follows fillLevel, survival
     * progress or the time-attack timer.
     */
    private static void drawBoardBackground(int level) {
        int top = boardTop - 1;
        int height = 24 * rowSpan() + 2;

        int stripe = 0;
        int split = 0;
        int gap = 0;
        if (playType == 1) {
            level = 0;
        }
        int theme;
        switch (theme = mapIndex(level)) {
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

        boolean rising = !(playType == 2 && weatherType == 5 || !mainRising && !sideRising);
        int blend;
        if (rising) {
            int riseTimer = mainRising ? mainRiseTimer : sideRiseTimer;
            // blend is a weight out of 256. While rising, it moves ahead by one fill step, minus
            // what the rise timer has not yet covered (timer 0..150). For example, with fillLevel
            // 2, timer 75 and parameter 12 equal to 8, the result is (768 - 128) / 8 = 80.
            blend = ((fillLevel + 1 << 8) - (riseTimer << 8) / 150) / getParameter(12);
        } else if (playType == 2 && weatherType == 5) {
            blend = 128 - timeAttackTimer / 40;
        } else {
            blend = (fillLevel << 8) / getParameter(12);
        }
        // Mode 2 and play type 1 override any weather or rise blend. Play type 1 comes last and
        // always wins with 0.
        if (gameMode == 2) {
            blend = (survivalProgress << 8) / 80;
        }
        if (playType == 1) {
            blend = 0;
        }

        for (int band = 0; band < 2; band++) {
            int fullTop = bandColors[(theme << 3) + (band << 1)];
            int emptyTop = bandColors[(theme << 3) + 4 + (band << 1)];
            int fullBottom = bandColors[(theme << 3) + 1 + (band << 1)];
            int emptyBottom = bandColors[(theme << 3) + 5 + (band << 1)];
            // mix two packed RGB colours, weight out of 256
            int topColor = ((emptyTop & 0xff00ff) * (256 - blend) + (fullTop & 0xff00ff) * blend & ~0xff00ff
                    | (emptyTop & 0xff00) * (256 - blend) + (fullTop & 0xff00) * blend & 0xff0000) >> 8;
            int bottomColor = ((emptyBottom & 0xff00ff) * (256 - blend) + (fullBottom & 0xff00ff) * blend & ~0xff00ff
                    | (emptyBottom & 0xff00) * (256 - blend) + (fullBottom & 0xff00) * blend & 0xff0000) >> 8;

            int flash = 0;
            if (isWeatherWarning()) {
                // This is a triangle wave from 256 down to 0 and back over 512 ticks, giving a
                // flash weight in the same 0..256 range as blend.
                flash = absValue(256 - animTick % 512);
            } else if (introTimer < (playType == 2 && upgradeFlags[3] == 1 ? 15000 : 10000)) {
                flash = 256;
            } else if (warningActive) {
                flash = absValue(175 - warningTimer);
            } else if (flashType > -1 && flashTimer < 512) {
                if (flashType != 0 && flashType != 2 && flashType != 3) {
                    if (flashType == 1 || flashType == 6 || flashType == 5) {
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
                    flash = absValue(256 - (flashTimer << 2) % 512);
                }
            }

            // Band 0 is the upper part, which gets its bottom colour tinted. Band 1 starts below
            // split plus gap and gets its top colour tinted, so the tint meets at the seam.
            if (band == 0) {
                boolean drawn = false;
                // The low-fill pulse runs only in normal modes when fillLevel is 5 or less. It
                // runs at a quarter of the weather flash speed.
                if ((playType != 2 || weatherType != 5) && gameMode != 2 && gameMode != 5 && gameMode != 6
                        && fillLevel <= 5) {
                    int pulse = absValue(256 - (animTick >> 2) % 512);
                    bottomColor = ((bottomColor & 0xff00ff) * (256 - pulse) + pulse * 16711811 & ~0xff00ff
                            | (bottomColor & 0xff00) * (256 - pulse) + pulse * 35072 & 0xff0000) >> 8;
                }
                if (isWeatherWarning()) {
                    bottomColor = ((bottomColor & 0xff00ff) * (256 - flash) + flash * 13369344 & ~0xff00ff
                            | (bottomColor & 0xff00) * (256 - flash) + flash * 13056 & 0xff0000) >> 8;
                } else if (introTimer < (playType == 2 && upgradeFlags[3] == 1 ? 15000 : 10000)) {
                    int introColor = 6651801;
                    // introTimer >> 2 maps the first 1024 ticks to a 0..256 fade-in weight. The
                    // branch below mirrors it as a fade-out over the last 1024 ticks.
                    if (introTimer < 1024) {
                        introColor = ((topColor & 0xff00ff) * (256 - (introTimer >> 2)) + 6619289 * (introTimer >> 2)
                                & ~0xff00ff
                                | (topColor & 0xff00) * (256 - (introTimer >> 2)) + 32512 * (introTimer >> 2)
                                & 0xff0000) >> 8;
                    } else if (introTimer > (playType == 2 && upgradeFlags[3] == 1 ? 15000 : 10000) - 1024) {
                        introColor = ((topColor & 0xff00ff)
                                * (256 - ((playType == 2 && upgradeFlags[3] == 1 ? 15000 : 10000) - introTimer >> 2))
                                + 6619289 * ((playType == 2 && upgradeFlags[3] == 1 ? 15000 : 10000) - introTimer >> 2)
                                & ~0xff00ff | (topColor & 0xff00)
                                * (256 - ((playType == 2 && upgradeFlags[3] == 1 ? 15000 : 10000) - introTimer >> 2))
                                + 32512 * ((playType == 2 && upgradeFlags[3] == 1 ? 15000 : 10000) - introTimer >> 2)
                                & 0xff0000) >> 8;
                    }
                    fillGradient(19, top, 202, split, introColor, bottomColor, 37);
                    drawn = true;
                } else if (warningActive) {
                    bottomColor = ((bottomColor & 0xff00ff) * (256 - flash) + (flashColors[9] & 0xff00ff) * flash
                            & ~0xff00ff
                            | (bottomColor & 0xff00) * (256 - flash) + (flashColors[9] & 0xff00) * flash
                            & 0xff0000) >> 8;
                } else if (flashType > -1 && flashTimer < 512) {
                    bottomColor = ((bottomColor & 0xff00ff) * (256 - flash)
                            + (flashColors[flashColorIndex] & 0xff00ff) * flash & ~0xff00ff
                            | (bottomColor & 0xff00) * (256 - flash) + (flashColors[flashColorIndex] & 0xff00) * flash
                            & 0xff0000) >> 8;
                }
                if (!drawn) {
                    fillGradient(19, top, 202, split, topColor, bottomColor, 37);
                }
            } else {
                boolean drawn = false;
                if ((playType != 2 || weatherType != 5) && gameMode != 2 && gameMode != 5 && gameMode != 6
                        && fillLevel <= 5) {
                    int pulse = absValue(256 - (animTick >> 2) % 512);
                    topColor = ((topColor & 0xff00ff) * (256 - pulse) + pulse * 16711811 & ~0xff00ff
                            | (topColor & 0xff00) * (256 - pulse) + pulse * 35072 & 0xff0000) >> 8;
                }
                if (isWeatherWarning()) {
                    topColor = ((topColor & 0xff00ff) * (256 - flash) + flash * 13369344 & ~0xff00ff
                            | (topColor & 0xff00) * (256 - flash) + flash * 13056 & 0xff0000) >> 8;
                } else if (introTimer < (playType == 2 && upgradeFlags[3] == 1 ? 15000 : 10000)) {
                    int introColor = 6651801;
                    if (introTimer < 1024) {
                        introColor = ((bottomColor & 0xff00ff) * (256 - (introTimer >> 2))
                                + 6619289 * (introTimer >> 2) & ~0xff00ff
                                | (bottomColor & 0xff00) * (256 - (introTimer >> 2)) + 32512 * (introTimer >> 2)
                                & 0xff0000) >> 8;
                    } else if (introTimer > (playType == 2 && upgradeFlags[3] == 1 ? 15000 : 10000) - 1024) {
                        introColor = ((bottomColor & 0xff00ff)
                                * (256 - ((playType == 2 && upgradeFlags[3] == 1 ? 15000 : 10000) - introTimer >> 2))
                                + 6619289 * ((playType == 2 && upgradeFlags[3] == 1 ? 15000 : 10000) - introTimer >> 2)
                                & ~0xff00ff | (bottomColor & 0xff00)
                                * (256 - ((playType == 2 && upgradeFlags[3] == 1 ? 15000 : 10000) - introTimer >> 2))
                                + 32512 * ((playType == 2 && upgradeFlags[3] == 1 ? 15000 : 10000) - introTimer >> 2)
                                & 0xff0000) >> 8;
                    }
                    fillGradient(19, top + split + gap, 202, height - split, topColor, introColor, 37);
                    drawn = true;
                } else if (warningActive) {
                    topColor = ((topColor & 0xff00ff) * (256 - flash) + (flashColors[9] & 0xff00ff) * flash
                            & ~0xff00ff
                            | (topColor & 0xff00) * (256 - flash) + (flashColors[9] & 0xff00) * flash
                            & 0xff0000) >> 8;
                } else if (flashType > -1 && flashTimer < 512) {
                    topColor = ((topColor & 0xff00ff) * (256 - flash)
                            + (flashColors[flashColorIndex] & 0xff00ff) * flash & ~0xff00ff
                            | (topColor & 0xff00) * (256 - flash) + (flashColors[flashColorIndex] & 0xff00) * flash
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
        switch (weatherType) {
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
            if (weatherType != 2) {
                if ((weatherTime % period > period - 2500) && (weatherTime % period < period)) {
                    return true;
                }

            } else if ((weatherTime > period - 5000) && (weatherTime < period)) {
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
                duration = 250 + (300 * (magnitude((cell / 8 - target / 8 << 12) / rowSpan()) / 2) >> 12);
            } else {
                // For example, a magnitude of 4<<12 over 8 columns gives 2048. Halved, that is
                // 1024, and 300*1024>>12 is 75, so the duration is 325.
                duration = 250 + (300 * (magnitude(cell % 8 - target % 8 << 12) / 8) / 2 >> 12);
            }
            int overlay;
            // Any overlay on the moving cell is released first, so it is not left behind at the
            // old position.
            if ((overlay = getCellOverlay(cell)) > -1) {
                releaseOverlay(cell, overlay);
            }
            // The fourth argument is the extra time beyond the base 250.
            addAnimation(10, duration, cell, duration - 250, getCellValue(cell), 0, 0);
            return;
        }
        addAnimation(3, 250, cell, 0, 0, 0, 0);
    }

}
