import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    // moved to GameScreen.java's field list at the fold
    // Set when play is left or restarted; slot 88 is the first-launch flag (sound prompt).
    private static boolean resetPending;

    // Fills the given rectangle with copies of an image, restoring the previous clip afterwards.
    private static void drawTiled(int imageId, int x, int y, int width, int height, int transform) {
        // The clip is saved from the cached fields, not from the Graphics object. This relies on
        // setClipArea keeping those fields current.
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipWidth = clipWidth;
        int savedClipHeight = clipHeight;
        setClipRect(x, y, width, height);
        int tileWidth = getImageWidth(imageId);
        int tileHeight = getImageHeight(imageId);
        // Tiles start at the top-left corner with anchor 20 (top and left) and may run past the
        // edge, where the clip cuts them off. The image must have a non-zero size, or these loops
        // never end.
        for (int tileY = y; tileY < y + height; tileY += tileHeight) {
            for (int tileX = x; tileX < x + width; tileX += tileWidth) {
                drawFrame(imageId, tileX, tileY, 20, transform);
            }
        }
        setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static void setupScreen(int screen, boolean resume) {
        resetKeys();
        clearSelection();
        boolean restored = false;
        switch (screen) {
            case 2001:
                gameData[2639] = 2;
                gameData[2651] = 2;
                if (playType == 2) {
                    gameData[2584] = 38;
                }
                levelResult = 0;
                buttonX = 0;
                // falls through to set the left soft key
            case 2003:
            case 2004:
            case 2006:
            case 2069:
            case 2080:
            case 2149:
            case 2150:
            case 2161:
            case 2162:
                musicTrack = 25;
                break;
            case 2002:
                menuTopMargin = 28;
                break;
            case 2005:
                musicTrack = 29;
                menuTopMargin = 30;
                break;
            case 2064:
                menuTopMargin = 5;
                musicTrack = 25;
                break;
            case 2096:
                loadScreenGroups(screen);
                gameData[2639] = 2;
                gameData[2584] = 39;
                rebuildLayout(resume, false, true);
                setMenuVisible(true);
                menuTopMargin = 5;
                musicTrack = 25;
                break;
            case 2101:
                musicTrack = 25;
                menuTopMargin = 5;
                // restored holds whether a checkpoint was resumed. The second switch reads it
                // under case 2101 to skip beginPlay, so the assignment has to stay in the first
                // switch.
                if (!(restored = tryStartPhase(true))) {
                    loadScreenGroups(screen);
                }
                gameTime = 101;
                gameData[2584] = 39;
                gameData[2639] = 0;
                if (flags[7] == 1) {
                    gameData[2651] = 0;
                }
                break;
            case 2144:
                menuTopMargin = 5;
                break;
            case 2160:
                menuTopMargin = 5;
                break;
            case 2:
            case 1000:
            case 2000:
                openMenuList(menuListOf(screen));
                break;
            default:
                break;
        }
        applySoftKeys();
        // When resuming, only the soft keys and the per-screen data set above are applied. The
        // screen's initialisation and message below are skipped.
        if (resume) {
            return;
        }
        // This is cleared before any message is built, so each screen sets its own display time
        // from zero.
        messageDuration = 0;
        switch (screen) {
            case 0:
                setMenuVisible(true);
                return;
            case 1000:
                resetTiming();
                gameData[2643] = 0;
                if (flags[7] == 1) {
                    gameData[2651] = 0;
                    return;
                }
                break;
            case 2000:
                if (playType != 1) {
                    setMenuVisible(false);
                }
                gameData[2643] = 2;
                gameData[2635] = 2;
                resetTiming();
                // Stage 16 is the value set by selectChallengeMode. Leaving screen 2000 in that
                // state jumps straight to play: screen 2101 for play type 2, otherwise screen 2096.
                if (gameTime == 16) {
                    if (playType == 2) {
                        int nextScreen = 2101;
                        showScreen(2101, true);
                        return;
                    }
                    int nextScreen = 2096;
                    showScreen(2096, true);
                    return;
                }
                break;
            case 2001:
                resetTiming();
                loadScreenGroups(screen);
                gameData[2635] = 0;
                gameTime = 1;
                resetObjects();
                bonusShown = false;
                bonusCollected = false;
                bonusExpired = false;
                loadingStep = 0;
                badgeBaseId = 0;
                endingActive = false;
                animTicks = 0;
                iconBase = 0;
                clearRecentTimes();
                simAccumulator = 0;
                animationCount = 0;
                shaking = false;
                shakeTime = 0;
                cursorOffsetX = 0;
                shakeAmount = 0;
                fillArray(slotPositions, 0);
                currentSlot = 0;
                itemRowCount = 0;
                resultsStarted = false;
                tallyDone = false;
                slotTimer = 0;
                resultsFinished = false;
                comboScore = 0;
                comboTimer = 0;
                cost = 0;
                dropsDone = 1500;
                spriteDx = 0;
                spriteDy = 1;
                experienceNeeded = 0;
                rank = 0;
                itemCount = 0;
                boardTop = 0;
                listHeight = 0;
                eventType = 0;
                eventTime = 0;
                eventClock = 0;
                flashColor = 0;
                statsPage = 0;
                eventActive = false;
                shakeStep = 0;
                clearRecentCounts();
                return;
            case 2002:
                return;
            case 2003:
                {
                    rawValues = false;
                    messageDuration = 0;
                    String header = texts[243];
                    String text;
                    // Modes 5 and 6 compare against a best score, so a met goal there gets its
                    // own text, 236. Every other case picks 234 or 235.
                    if (gameMode != 5 && gameMode != 6 || !goalAchieved) {
                        if (playType == 2 && goalAchieved) {
                            text = new StringBuffer().append(header).append(texts[234]).toString();
                        } else {
                            text = new StringBuffer().append(header).append(texts[235]).toString();
                        }
                    } else {
                        text = new StringBuffer().append(header).append(texts[236]).toString();
                    }
                    String withSeparator = new StringBuffer().append(text).append(texts[242]).toString();
                    String withFooter = new StringBuffer().append(withSeparator).append(texts[237]).toString();
                    // Each optional part of the message can only lengthen the display time,
                    // because max keeps the longest requirement. The result is at least 2500 ms,
                    // or 2750 ms in play type 2.
                    messageDuration = max(messageDuration, 2000);
                    String message;
                    if (gameMode == 2) {
                        message = new StringBuffer().append(withFooter).append(texts[239]).toString();
                        messageDuration = max(messageDuration, 2500);
                    } else {
                        message = new StringBuffer().append(withFooter).append(texts[238]).toString();
                        messageDuration = max(messageDuration, 2500);
                    }
                    if (playType == 2) {
                        message = new StringBuffer().append(message).append(texts[240]).toString();
                        messageDuration = max(messageDuration, 2750);
                    }
                    showMessage(message);
                    setMessageStyle(3);
                    setMessageFrame(4);
                    selectNode(true, goalAchieved);
                    saveState();
                    return;
                }
            case 2004:
                showMessage(texts[244]);
                setMessageFrame(4);
                return;
            case 2005:
                showMessage(texts[197]);
                setMessageFrame(4);
                return;
            case 2006:
                {
                    String header = texts[219];
                    String text = new StringBuffer().append(header)
                            .append(playType == 2 && modeId2 == 5 ? texts[190] : texts[220 + gameMode])
                            .toString();
                    if (playType == 2) {
                        text = new StringBuffer().append(text).append(texts[227 + phase]).toString();
                    } else if (gameMode == 2) {
                        String goalTemplate = texts[50];
                        String withNewline = new StringBuffer().append(text).append("\n").toString();
                        text = new StringBuffer().append(withNewline)
                                .append(replacePlaceholder(goalTemplate,
                                        new StringBuffer().append("").append(characterTable[levelIndex2]).toString(), 1))
                                .toString();
                    }
                    showMessage(text);
                    setMessageStyle(3);
                    setMessageFrame(25);
                    return;
                }
            case 2064:
                saveState();
                setColumnMode(screen);
                buildScreen();
                return;
            case 2069:
                setColumnMode(screen);
                buildScreen();
                return;
            case 2080:
                {
                    // Maps the tip index to its text entry.
                    int textId = -1;
                    if (tipIndex == 0) {
                        textId = 119;
                    } else if (tipIndex < 8) {
                        textId = 128 + tipIndex - 1;
                    } else if (tipIndex == 8) {
                        textId = 184;
                    } else if (tipIndex < 15) {
                        textId = 178 + tipIndex - 9;
                    } else if (tipIndex < 21) {
                        textId = 135 + tipIndex - 15;
                    } else if (tipIndex == 21) {
                        textId = 185;
                    } else if (tipIndex == 27) {
                        textId = 189;
                    } else if (tipIndex == 28) {
                        textId = 188;
                    } else if (tipIndex == 26) {
                        textId = 186;
                    } else if (tipIndex == 25) {
                        textId = 191;
                    }
                    if (textId > -1) {
                        showMessage(texts[textId]);
                        setMessageStyle(2);
                        setMessageFrame(4);
                        return;
                    }
                    break;
                }
            case 2096:
                return;
            case 2101:
                if (textInputMode) {
                    ready = true;
                }
                startLevel(screen);
                if (!restored) {
                    beginPlay();
                    return;
                }
                break;
            case 2144:
                loadModules(16);
                gameTime = 144;
                layoutInit();
                return;
            case 2149:
                if (dragType == 0 || dragType == 1) {
                    loadModules(32);
                }
                endTurn();
                return;
            case 2150:
                {
                    int levelBit;
                    // levelBit is the mode's bit in the unlockedLevels mask. When that bit is
                    // clear, the mode is unlocked now, an announcement is shown and the mode is
                    // not reset. When the bit is already set, the mode is reset and replayed.
                    if ((((levelBit = 1 << gameMode) & keyBase) != levelBit ? 1 : 0) != 0) {
                        markAvailable(gameMode);
                        showMessage(new StringBuffer().append(texts[243]).append(texts[40 + gameMode]).append("\n")
                                .append(texts[176]).toString());
                        setMessageFrame(4);
                        setMessageStyle(3);
                        return;
                    }
                    resetForLevel();
                    break;
                }
            case 2160:
                layoutMenu();
                return;
            case 2161:
                {
                    int textId;
                    if (showScrollbar) {
                        // Feature unlocks use texts 92 and up, and the other unlocks use 94 and
                        // up. aiState is checked for -1 before the text is shown.
                        textId = 92 + aiState;
                        setMessageFrame(8);
                    } else {
                        textId = 94 + aiState;
                        setMessageFrame(6);
                    }
                    if (aiState > -1 && textId > -1) {
                        showMessage(texts[textId]);
                        setMessageStyle(2);
                        if (showScrollbar) {
                            if (aiState == 0) {
                                // Feature 0 also sets gameData[2651] to 0, the same step screens
                                // 1000 and 2101 take when this flag is set. The flag change is
                                // saved right away.
                                flags[7] = 1;
                                gameData[2651] = 0;
                            } else if (aiState == 1) {
                                flags[8] = 1;
                            }
                            saveOptions();
                        }
                        // The unlock state is cleared only after the message has been shown, so
                        // the same unlock is not announced twice.
                        showScrollbar = false;
                        aiState = -1;
                        scoreCounter = -1;
                        mirrored = false;
                        return;
                    }
                    break;
                }
            case 2162:
                if (inputBoxWidth > -1) {
                    int textId = 96 + inputBoxWidth;
                    showMessage(texts[textId]);
                    setMessageStyle(2);
                    setMessageFrame(4);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static void paintScreen(int screen) {
        if (screen == 0) {
            render(-1);
            // The splash runs 6000 ms in two 3000 ms halves. For example, splashTimer 4500 gives
            // an elapsed 1500, so fadeIn is 1500 and fadeOut is 1500, and both are clamped to 1024
            // below.
            int fadeIn = (6000 - splashTimer) % 3000;
            int fadeOut = 3000 - (6000 - splashTimer) % 3000;
            if (fadeIn > 1024) {
                fadeIn = 1024;
            }
            if (fadeOut > 1024) {
                fadeOut = 1024;
            }
            // Ease factor in 1/1024 units for the splash: both curves are quadratic in the time
            // left to the nearest 3000 ms phase boundary. Mid-phase, with fadeIn and fadeOut both
            // clamped to 1024, the result is 1024 and the image sits at its full height; at a
            // phase edge it drops to 0.
            int scale = 1024 - ((1024 - (1024 - fadeIn) * (1024 - fadeIn) >> 10)
                    + ((1024 - fadeOut) * (1024 - fadeOut) >> 10));
            // The first half of the splash, while more than 3000 ms remain, shows image 462 with
            // its bottom edge at scale * 163 / 1024. The second half shows image 49 with its
            // bottom edge at scale * 193 / 1024.
            if (splashTimer > 3000) {
                drawFrame(462, 120, scale * 163 >> 10, 33, 0);
                return;
            }
            drawFrame(49, 120, scale * 193 >> 10, 33, 0);
            return;
        }
        // Overlay screens 2080, 2162 and 2161 first draw the screen beneath them. Pause screens
        // 2064 and 2069 draw the play screen 2101 under the menu.
        if (screen != 2096 && screen != 2101 && !isBonusReady(screen)) {
            if (screen != 2080 && screen != 2162) {
                if (screen == 2161) {
                    paintScreen(previousScreen());
                } else if (screen != 2064 && screen != 2069) {
                    if (screen == 2149) {
                        if (dragType == 0) {
                            drawBackground(-1);
                        } else if (dragType == 1) {
                            drawBackground(-1);
                            if (selectedNode == 1) {
                                drawString(8196, texts[168], 120, 150 - getFontHeight(8196), 17);
                            }
                        }
                    } else {
                        drawPlayfield(screen);
                    }
                } else {
                    paintScreen(2101);
                    if (columnMode == 0) {
                        int fontHeight = getFontHeight(8196);
                        int lineHeight = menuTop();
                        int maxWidth = 0;
                        int optionCount = 0;
                        for (int option = 0; option < 3; option++) {
                            String text;
                            if ((text = dialogLabel(option)) != null) {
                                optionCount++;
                                if (stringWidth2(8196, text) > maxWidth) {
                                    maxWidth = stringWidth2(8196, text);
                                }
                            }
                        }
                        // The selection bar is the widest option plus 30, and the panel is the
                        // widest option plus 60, with a minimum of 150. Both are centred on x 120
                        // of the 240-wide screen.
                        int barWidth = maxWidth + 30;
                        maxWidth += 60;
                        int panelWidth = max(maxWidth, 150);
                        int panelX = 120 - (panelWidth >> 1);
                        int panelHeight = optionCount * lineHeight + 30;
                        drawPanel(18, panelX, 150 - (panelHeight >> 1), panelWidth, panelHeight, true);
                        // This centres the option block vertically in the 300-high screen; each
                        // text is drawn half a font height above its line centre.
                        int textY = (300 - optionCount * lineHeight >> 1) + lineHeight / 2;
                        for (int option = 0; option < 3; option++) {
                            String text;
                            if ((text = dialogLabel(option)) != null) {
                                drawPanel(120, textY, barWidth, dialogChoice2 == option);
                                drawString(8196, text, 120, textY - (fontHeight >> 1), 17);
                                textY += lineHeight;
                            }
                        }
                    } else if (columnMode == 2) {
                        // The panel height is the font height plus 126, centred vertically. The
                        // inner panel starts below the title and is 25 pixels shorter than the
                        // space left for it.
                        drawPanel(18, 10, 300 - (getFontHeight(8196) + 90 + 20 + 16) >> 1, 220,
                                getFontHeight(8196) + 90 + 20 + 16, true);
                        int innerHeight = getFontHeight(8196) + 90 + 20 + 16 - 15 - getFontHeight(8196);
                        drawPanel(27, 20, (300 - (getFontHeight(8196) + 90 + 20 + 16) >> 1) + 15
                                + getFontHeight(8196) + 10, 200, innerHeight - 25, true);
                        drawString(8196, texts[66], 120, (300 - (getFontHeight(8196) + 90 + 20 + 16) >> 1) + 15, 17);
                    } else {
                        drawPanel(18, 10, 29, 220, 261, true);
                        drawAnchored(934, 54, 17, 3, 0);
                        String countText = new StringBuffer().append("").append(drawCount).toString();
                        int countWidth = 8 + stringWidth2(5, countText) + 10;
                        drawFrame(492, 230 - countWidth, 29, 6, 0);
                        drawString(5, countText, 230 - countWidth + 8 + 5, 29 - (getFontHeight(5) >> 1), 20);
                    }
                    if (columnMode == 1) {
                        // Inventory grid: two rows, four or eight slots depending on the upgrade.
                        int slotX = 120 - (getImageWidth(463) + 5);
                        if ((playType == 2 || currentScreen() == 2064) && activeFlags[0] == 1) {
                            slotX -= getImageWidth(463) + 11;
                        }
                        int slotY = 219;
                        int filled = 0;
                        drawPanel(27, 20, 120, 200, 84, true);
                        // The slot count is 4 or 8, and the row breaks at half of it. The same
                        // condition is repeated everywhere, so any change must be made in all of
                        // them.
                        for (int slot = 0; slot < (playType != 2 && currentScreen() != 2064
                                || activeFlags[0] != 1 ? 4 : 8); slot++) {
                            if (slot == (playType != 2 && currentScreen() != 2064
                                    || activeFlags[0] != 1 ? 4 : 8) / 2) {
                                slotY += 8 + getImageHeight(463);
                                slotX = 120 - (getImageWidth(463) + 5);
                                if ((playType == 2 || currentScreen() == 2064) && activeFlags[0] == 1) {
                                    slotX -= getImageWidth(463) + 11;
                                }
                            }
                            drawPanel(27, slotX - 6, slotY - 6, getImageWidth(463) + 12, getImageHeight(463) + 12,
                                    true);
                            slotX += 11 + getImageWidth(463);
                        }
                        // Items are packed into the slots in order, and empty entries (value 0)
                        // are skipped. A row breaks after half the slot count has been filled, not
                        // after half the slots have been read.
                        int itemX = 120 - (getImageWidth(463) + 5);
                        if ((playType == 2 || currentScreen() == 2064) && activeFlags[0] == 1) {
                            itemX -= getImageWidth(463) + 11;
                        }
                        int itemY = 219;
                        for (int slot = 0; slot < (playType != 2 && currentScreen() != 2064
                                || activeFlags[0] != 1 ? 4 : 8); slot++) {
                            int item;
                            if ((item = extraSlots[slot] - 1) >= 0) {
                                // Inventory values are 1-based, and image 463 is item 0.
                                drawFrame(item + 463, itemX, itemY, 20, 0);
                                itemX += 11 + getImageWidth(463);
                                filled++;
                                if (filled == (playType != 2 && currentScreen() != 2064
                                        || activeFlags[0] != 1 ? 4 : 8) / 2) {
                                    itemY += 8 + getImageHeight(463);
                                    itemX = 120 - (getImageWidth(463) + 5);
                                    if ((playType == 2 || currentScreen() == 2064) && activeFlags[0] == 1) {
                                        itemX -= getImageWidth(463) + 11;
                                    }
                                }
                            }
                        }
                    }
                    if (columnMode == 3) {
                        drawPanel(27, 20, 160, 200, 90, true);
                    }
                }
            } else {
                paintScreen(previousScreen());
            }
        } else {
            render(screen);
            if (screen == 2101) {
                renderObjects(0, 0);
            }
            if (isBonusReady(screen) && eventMirrored) {
                // Map objects are stored in records of 11 values: x, y, type, ...
                for (int index = 0; index < 979; index += 11) {
                    // Positions are scaled by 182/256, about 0.71, to map size. The offsets are
                    // fixed-point with 12 fractional bits, so they are shifted right by 12 to get
                    // pixels.
                    int markerX = (offsetX3 >> 12) + (cellData[index] * 182 >> 8);
                    int markerY = (offsetY3 >> 12) + (cellData[index + 1] * 182 >> 8);
                    int objectType;
                    // Only object types 15 to 21 get a marker, and the marker id is 1 to 7.
                    if ((objectType = cellData[index + 2]) > 14 && objectType <= 21) {
                        int markerId;
                        drawCellIcon(markerId = objectType - 14, markerX, markerY);
                    }
                }
            }
        }
        if (screen != 2161) {
            handleInput();
        }
    }

    private static void paintElement(int type, int id, int x, int y, int width, int height) {
        if (type == 1000) {
            if (id == 1001) {
                if (!imagesLoaded) {
                    graphics.setColor(6989998);
                    graphics.fillRect(0, 0, 240, 300);
                    return;
                }
                drawBackground(-1);
                drawTiledFrame();
                if (!promptHidden) {
                    // A prompt type is read only while a prompt is visible and promptIndex is
                    // valid. Type 0 means the title image is drawn instead of text.
                    int promptType = headerVisible && headerIndex >= 0 ? headerHeights[headerIndex] : 0;
                    int offset = getElementOffset(100, promptType);
                    if (promptType != 0) {
                        int textId = promptTextId;
                        int textY = offset - getFontHeight(8196) >> 1;
                        if (textId != -1) {
                            drawString(8196, texts[textId], 120, textY, 17);
                        }
                        return;
                    }
                    drawFrame(49, 120, offset, 33, 0);
                }
            } else if (id == 1002) {
                return;
            }
        } else {
            if (type == 1100) {
                // Menu entries take four values each: kind, flag index, unused here, text index.
                String label = texts[gameData[2545 + ((id << 2) + 3)]];
                if (gameData[2545 + (id << 2)] == 4) {
                    String template;
                    label = replacePlaceholder(template = replacePlaceholder(texts[199], label, 1),
                            flags[gameData[2545 + ((id << 2) + 1)]] == 1 ? texts[9] : texts[10], 2);
                }
                int barWidth = stringWidth2(8196, label) + 30;
                int selected = menuItems[selectedItem];
                int lineHeight = menuTop();
                int fontHeight = getFontHeight(8196);
                drawPanel(x, y + (lineHeight >> 1), barWidth, id == selected);
                drawString(8196, label, x, y + (lineHeight - fontHeight >> 1), 17);
                return;
            }
            // Type 2000 draws nothing.
            if (type != 2000 && type == 3000) {
                if (id == 2) {
                    drawPanel(18, x, y, width, height, true);
                    if (currentScreen() == 2080 && aiTarget == 1) {
                        drawFrame(491, x + (width >> 1), y + 13, 33, 0);
                        return;
                    }
                } else if (id == 4) {
                    drawPanel(940, x, y, width, height, true);
                    if (dragType != 9) {
                        drawFrame(949, x + width * 3 / 5, y + height - 3, 20, 0);
                        return;
                    }
                    drawFrame(949, x + width - width * 3 / 5, y + height - 3, 20, 4);
                } else if (id == 3) {
                    int viewW = viewWidth;
                    int viewH = viewHeight;
                    int titleHeight = getFontHeight(8196) + 18;
                    drawPanel(18, x, y, width, height, true);
                    drawPanel(27, x + viewW / 20, y + titleHeight, width - viewW / 10,
                            height - max(viewH / 10, 10) - titleHeight, true);
                }
            }
        }
    }

    /**
     * Returns the vertical offset for a layout element. Type 100 with variant 0 uses a fixed 86.
     * Otherwise it is a text band two font heights tall, or one font height on the pause screens,
     * plus half of that again with a minimum of 4.
     */
    private static int getElementOffset(int type, int variant) {
        if (type == 100) {
            if (variant == 0) {
                return 86;
            }
            int textSpace;
            if (currentScreen() != 2064 && currentScreen() != 2069) {
                textSpace = getFontHeight(8196) << 1;
            } else {
                textSpace = getFontHeight(8196);
            }
            return textSpace + max(textSpace >> 1, 4);
        }
        if (type == 200) {
            if (variant == 2) {
                return 10;
            }
            if (variant == 3) {
                return 10;
            }
            if (variant == 4) {
                return 10;
            }
        }
        return 0;
    }

    private static void resetForMenu() {
        resetPending = true;
        clearPanels();
        unloadModules(-2);
        sceneFinished = true;
        setMenuVisible(true);
    }

    private static void resetForLevel() {
        resetPending = true;
        resetTiming();
        clearPanels();
        unloadModules(8);
        for (int group = 0; group < 5; group++) {
            // Groups 23 to 27 are the five difficulty groups that loadScreenGroups selects by bit.
            unloadModules(1 << group + 23);
        }
        unloadModules(16);
        stateReset();
        gameData[2635] = 2;
        beginPlay();
    }

    private static void loadScreenGroups(int screen) {
        if (screen == 2096) {
            loadModules(4);
            loadModules(128);
            return;
        }
        if (screen == 2101) {
            loadModules(4);
            loadModules(268435456);
            loadModules(536870912);
            loadModules(64);
            // Bits 7 to 22 are loaded for play on screen 2101 and unloaded again on screen 2001.
            for (int bit = 7; bit <= 22; bit++) {
                loadModules(1 << bit);
            }
            return;
        }
        if (screen == 2001) {
            unloadModules(64);
            for (int bit = 7; bit <= 22; bit++) {
                unloadModules(1 << bit);
            }
            loadModules(8);
            // Play type 2 loads only the group chosen for the difficulty. Other types always load group
            // 0.
            for (int group = 0; group < 5; group++) {
                if (playType == 2) {
                    if (group == mapLevelToIndex(currentLevel)) {
                        loadModules(1 << group + 23);
                    }
                } else if (group == 0) {
                    loadModules(1 << group + 23);
                }
            }
            loadModules(16);
        }
    }

    private static void restartLevel(boolean flag) {
        resetForLevel();
        confirmSelection(flag);
    }

    private static void selectChallengeMode() {
        gameTime = 16;
        playType = 2;
        resetPending = true;
    }

    private static void returnToFirstStage() {
        gameTime = 1;
        if (currentScreen() == 2149) {
            showScreen(2001, false);
            return;
        }
        pushScreen(2001);
    }

    private static void finishLevel(boolean won) {
        if (won) {
            // Modes 5 and 6 are won by matching or beating a positive best score. Other modes
            // are won in play type 1, or in challenge types 0, 1, 2 and 5 when no goal was missed. Any
            // other challenge type keeps the previous goalAchieved.
            if (gameMode != 5 && gameMode != 6) {
                if (playType == 1) {
                    goalAchieved = true;
                } else {
                    switch (phase) {
                        case 0:
                        case 1:
                        case 2:
                        case 5:
                            if (!hasPlayedBefore) {
                                goalAchieved = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else if (bonusScore > 0 && bonusScore >= bestScores[gameMode]) {
                goalAchieved = true;
            } else {
                goalAchieved = false;
            }
            for (int slot = 0; slot < 10; slot++) {
                if (isFlagSet(slot)) {
                    setVisible(slot);
                }
            }
            if (won && playType == 2) {
                // The play type 2 reward is 5 coins per difficulty step plus 5, and it is doubled when
                // the goal is met. For example, difficulty 2 gives 15 coins, or 30 with the goal
                // met.
                int reward = 5 + currentLevel * 5;
                if (goalAchieved) {
                    reward <<= 1;
                }
                coinCount += reward;
            }
            levelResult = 1;
        } else {
            levelResult = 2;
        }
        // The best score is updated in play type 1 even when the level is lost. This runs after the win
        // check, so a score that only ties the best still counts as a goal met in modes 5 and 6.
        if (playType == 1 && bonusScore > bestScores[gameMode]) {
            bestScores[gameMode] = bonusScore;
        }
    }

    // Hands the label ids just set (left, right) to the soft-key commands.
    private static void applySoftKeys() {
        setCommands(musicTrack, menuTopMargin);
    }

    // Map play: back from a stage the map under it is resumed (its modules reloaded); then the area's music starts.
    private static void beginPlay() {
        if (currentScreen() != 2101 && previousScreen() == 2101) {
            popScreen();
        }
        applyMenuChoice();
    }

    // Text alignment of the queued message (layoutTextBox bits: 1/2 width, 4 bottom, 8 top); showMessage sets 15.
    private static void setMessageFrame(int align) {
        messagePanel[4] = align;
    }
}
