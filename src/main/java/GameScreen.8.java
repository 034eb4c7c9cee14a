import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    //根据当前状态刷新软键
    private static void handleInput() {
        int gamestate;
        // The soft keys are refreshed for the current action before anything else. Action 0 draws
        // no soft keys here at all.
        refreshSoftKeys(gamestate = currentScreen());
        if (gamestate != 0 && gamestate != 2002) {
            // On action 2064 in column mode 2 only the left key is shown, with no right-side
            // label.
            if (gamestate == 2064 && columnMode == 2) {
                drawSoftKeys(musicTrack, -1);
            } else {
                int bObTime;
                // bObTime set to 1 hides the left soft key (drawSoftKeys gets -1). This can only
                // happen on action 2064 with ready set.
                if (repaintRequested && (paintDone || !repaintRequested) && currentScreen() == 2064 && cursorReset) {
                    if (columnMode == 1) {
                        int index = maxIndexOf(3);
                        // The threshold is 8 only when activeFlags[0] is 1 and either gameMode is
                        // 2 or the action is 2064. Otherwise it is 4. The left key is hidden if
                        // alertTimer reaches the threshold or if drawCount cannot cover
                        // costs[index].
                        if (currentLevel >= ((playType != 2 && currentScreen() != 2064) || activeFlags[0] != 1 ? 4 : 8) || drawCount < costs[index]) {
                            bObTime = 1;
                        } else {
                            bObTime = 0;
                        }
                    } else if (columnMode == 3) {
                        int index = maxIndexOf(9);
                        // In column mode 3 the left key is hidden when the selected entry is
                        // already flagged or when drawCount is below 200.
                        if (activeFlags[index] != 0 || drawCount < 200) {
                            bObTime = 1;
                        } else {
                            bObTime = 0;
                        }
                    } else {
                        bObTime = 0;
                    }
                } else {
                    bObTime = 0;
                }

                if (bObTime != 0) {
                    drawSoftKeys(-1, menuTopMargin);
                } else {
                    drawSoftKeys(musicTrack, menuTopMargin);
                }
            }
        }

        // Action 2002 skips the branch above, so both keys are drawn here, unless the game has
        // ended.
        if (gamestate == 2002 && !ended) {
            drawSoftKeys(musicTrack, menuTopMargin);
        }
    }

    private static void updateKeyState(int k) {
        int previous = gameTime;
        boolean hasDirectionalInput = false;
        gameTime = k;

        // Each axis is -1, 0 or +1. If both keys of an axis are held, the negative direction wins.
        dirX = keyMatches(k, 131076) ? -1 : keyMatches(k, 131078) ? 1 : 0;
        dirY = keyMatches(k, 131072) ? -1 : keyMatches(k, 131074) ? 1 : 0;

        // Action keys have priority over direction: 8 gives action 3, 9 gives action 4, and 131083
        // gives action 1. Only when none of these is held is the direction looked at.
        if (keyMatches(k, 8)) {
            handleAction(3);
        } else if (keyMatches(k, 9)) {
            handleAction(4);
        } else if (keyMatches(k, 131083)) {
            handleAction(1);
        } else if (dirX == 0 && dirY == 0) {
            // Key 72 maps to action 5 only when there is no direction. It is ignored while action
            // 2101 is active.
            if (keyMatches(k, 72)) {
                if (currentScreen() != 2101) {
                    handleAction(5);
                }
            }
        } else {
            handleAction(2);
            hasDirectionalInput = true;
        }

        // The repeat timer is armed only for a fresh press (no previous key) or a repeat of the
        // same key. Changing from one direction to another does not rearm it.
        if (hasDirectionalInput && ((previous == -1) || (previous == k))) {
            actionTimer = 200;
        }
    }

    private static void repeatKey(int flag) {
        // Key state is cleared once the repeat timer has run out, or when the released key is the
        // one being tracked.
        if ((actionTimer <= 0) || (gameTime == flag)) {
            resetKeyState();
        }
    }

    private static void handleAction(int s) {
        // While activeState[9] is at least 0 and a redraw is pending, input goes only to the bonus
        // handler or the left-layout path. Only actions 1, 3 with a left key, and 4 with a right
        // key get through.
        if (dialog[9] > -1 && actionDone) {
            if (consumeBonus(s)) return;
            if (s != 1
                    && ((s != 3) || (musicTrack == -1))
                    && (s != 4 || menuTopMargin == -1)) {
                return;
            } else {
                refreshTitlePanel();
                return;
            }
        } else if (dialog[9] == 1 && (short) dialog[10] != 0) {
            return;
        } else if (dialog[9] == 0 && dialog[10] >> 16 != 0) {
            return;
        }

        int testPara = currentScreen();

        if (consumeBonus(s)) return;

        // Actions 1 and 3 both confirm. Only action 3, the left soft key, also takes the special
        // undo and magic-hold paths below.
        boolean yes = ((s == 1) || (s == 3));
        boolean no = s == 4;
        boolean move = s == 2;
        boolean cancel = s == 5;

        if (s == 3) playEffect(1);
        if (no) playEffect(0);

        switch (testPara) {
            default:
                return;

            case 0:
                // A key, or the one the splash fakes when it ends, goes on to the title.
                openScreen(1000);
                return;

            case 2:
            case 1000:
            case 2000:
                menuAction(s);
                return;

            case 2001:
                if (yes) buttonX = 3001;
                return;

            case 2006:
                if (yes) {
                    gameMode2 = 2;
                    showScreen(2002, false);
                    playEffect(5);
                }
                return;

            case 2002:
                if (no) {
                    if (editing) {
                        return;
                    }
                    actionTimer = 0;
                    restartGame();
                    return;
                }
                if (yes) {
                    if (s == 3) {
                        // In game mode 2, with alertTimer above 0 and a move allowed, the left key
                        // only queues a placement that is handled later.
                        if (playType == 2 && gameMode != 2 && currentLevel > 0 && canMove && !editing && (playType != 2 || modeId2 != 5 || !blocked2)) {
                            cellsLocked = true;
                            return;
                        }

                        if (gameMode == 2) {
                            //撤销到备份的盘面
                            if (undoAvailable) {
                                // Undo copies only countActive() cells back from boardScratch. It
                                // also reverses the counters the placement step increased: scanY,
                                // beatCount and boardSize, using savedCleared.
                                System.arraycopy(boardScratch, 0, blinkCells, 0, boardLimit());
                                bonusTimer2 = simAccumulator;
                                scanY--;
                                beatCount--;
                                boardSize += savedCleared;
                            }
                            // undoAvailable is cleared even when no undo took place, so there is
                            // only ever one undo step.
                            undoAvailable = false;
                            return;
                        }
                    } else {
                        if (!editing && (playType != 2 || modeId2 != 5 || !blocked2) && !placingMagic) {
                            tryDropCursor();
                            flushQueuedUnlocks();
                            return;
                        }
                        if (placingMagic) {
                            // The cursor maps to a cell as row*8 + col. For example, row 2, col 3
                            // gives 19.
                            int pos = (cursorY << 3) + cursorX2;
                            if (pos >= 0 && pos < 80) {
                                int magicType = meterTarget;
                                // boardSize counts occupied cells, so it grows only when the
                                // target cell was empty (-1).
                                if (cellValue(pos) == -1) {
                                    boardSize++;
                                }
                                // Magic pieces are stored as their level plus 16, the same offset
                                // passed to playClearEffect.
                                blinkCells[pos] = magicType + 16;
                                placePiece(pos, true);
                                meterTarget = -1;
                                placingMagic = false;
                                return;
                            }
                        } else if (editing) {
                            // The edit menu is a 3-wide grid read row by row, and index 4 is the
                            // centre cell. In the cross-shaped layout only the even indices 0, 2,
                            // 6, 8 are corners, so halving turns them into 0, 1, 3, 4. Because the
                            // centre is excluded, slot 4 (from index 8) is reached through
                            // keyMap[3].
                            int selectedIndex = cursorRow2 * 3 + cursorCol2;
                            if (((playType != 2 && currentScreen() != 2064) || activeFlags[0] != 1) && selectedIndex != 4) {
                                selectedIndex >>= 1;
                            }
                            if (selectedIndex != 4) {
                                // A slot can be used only while its index is below alertTimer.
                                // Slots past the centre get one more place.
                                if (selectedIndex < currentLevel || selectedIndex < currentLevel + 1 && selectedIndex > 4) {
                                    int level = selectedIndex < 4 ? keyMap[selectedIndex] : keyMap[selectedIndex - 1];
                                    //6~8需要先选择放置位置
                                    if (level < 6 || level > 8) {
                                        resetMeter(false);
                                        popQueued(level);
                                        int tempLevel = level;
                                        scanY++;
                                        beatCount++;
                                        chain = false;
                                        doubleScore = false;
                                        boolean flag = false;
                                        for (int i = 0; i < boardLimit(); i++) {
                                            releaseCell(i);
                                            cancelRecovery(i);
                                            cleared = 0;
                                        }

                                        // Level 9 removes its piece type without setting blocked.
                                        // Levels below 10 (here 0 to 5) set blocked, and levels 0
                                        // to 5 never set flag. Level 10 and above shuffles the
                                        // board instead.
                                        if (tempLevel == 9) {
                                            removePieceType(tempLevel);
                                        } else if (tempLevel < 10) {
                                            flag = tempLevel >= 6;
                                            removePieceType(tempLevel);
                                            blocked = true;
                                        } else {
                                            bonusScore = -1;
                                            shuffleBoard(-1);
                                            boardChanged = true;
                                            actionTimer2 = 0;
                                        }

                                        // Scoring runs only while animStep2 is below 75. Otherwise
                                        // the cell reset is done again so nothing is scored.
                                        if (blocked && animStep2 < 75) {
                                            applyPieceEffectsOnPlace(-1);
                                            addScore(cleared);
                                            // The cells cleared are removed from boardSize, which
                                            // is the reverse of the increment made when a piece is
                                            // placed.
                                            boardSize -= cleared;
                                            checkMilestones();

                                            chooseAction(cleared, flag, tempLevel + 16);

                                            if (gameMode == 4) {
                                                // In mode 4, clearing 7 or more lowers the board,
                                                // and clearing 5 or 6 pauses it.
                                                if (cleared >= 7) {
                                                    startLowering();
                                                } else if (cleared >= 5) {
                                                    setPauseTimer(true);
                                                }
                                            }
                                        } else {
                                            for (int i = 0; i < boardLimit(); ++i) {
                                                releaseCell(i);
                                                cancelRecovery(i);
                                                cleared = 0;
                                            }
                                        }

                                        if (gameMode == 1) {
                                            dirty = true;
                                        }

                                        if (playType == 2 && modeId2 == 5) {
                                            pendingTicks = 0;
                                        }
                                        return;
                                    }
                                    resetMeter(false);
                                    popQueued(level);
                                    // Levels 6 to 8 only arm the placement. The piece is placed
                                    // later by the confirm path through placingMagic.
                                    meterTarget = level;
                                    placingMagic = true;
                                    for (int i = 0; i < boardLimit(); ++i) {
                                        cancelRecovery(i);
                                    }
                                }
                                return;
                            }
                            resetMeter(false);
                        }
                    }
                } else if (move) {
                    if (!editing && (playType != 2 || modeId2 != 5 || !blocked2) && !placingMagic) {
                        tryMoveCursor(dirX, dirY);
                        flushQueuedUnlocks();
                        return;
                    }
                    if (placingMagic) {
                        moveCursor(dirX, dirY, repeatInput, false);
                        return;
                    }
                    if (editing) {
                        int dx = dirX;
                        int dy = dirY;
                        if ((playType != 2 && currentScreen() != 2064) || activeFlags[0] != 1) {
                            //十字形选择：只能经过中心格移动
                            if (cursorCol2 == 1 && cursorRow2 == 1) {
                                cursorCol2 += dx;
                                cursorRow2 += dy;
                                return;
                            }
                            if (cursorCol2 != 1) {
                                if (dy != 0) {
                                    cursorRow2 += dy;
                                    cursorCol2 = 1;
                                }
                                if (dx != 0 && cursorCol2 + dx >= 0 && cursorCol2 + dx <= 2) {
                                    cursorCol2 += dx;
                                    return;
                                }
                            } else if (cursorRow2 != 1) {
                                if (dx != 0) {
                                    cursorRow2 = 1;
                                    cursorCol2 += dx;
                                    return;
                                }
                                if (dy != 0 && cursorRow2 + dy >= 0 && cursorRow2 + dy <= 2) {
                                    cursorRow2 += dy;
                                }
                            }
                        } else if (cursorCol2 + dx >= 0 && cursorCol2 + dx < 3 && cursorRow2 + dy >= 0 && cursorRow2 + dy < cursorMax) {
                            cursorCol2 += dx;
                            cursorRow2 += dy;
                            return;
                        }
                        return;
                    }
                } else if (cancel && (playType != 2 || modeId2 != 5)) {
                    lowerPieces();
                    return;
                }
                return;

            case 2004:
                if (yes) {
                    playEffect(5);
                    showScreen(2005, false);
                }
                return;

            case 2005:
                if (yes) {
                    playEffect(5);

                    bonusTimer2 = 0;
                    if (roundStarted) {
                        stateReset();
                    }

                    showScreen(2001, false);
                } else if (no) {
                    playEffect(5);
                    if (playType == 2) {
                        restartLevel(false);
                        return;
                    }
                    resetForMenu();
                }
                return;

            case 2003:
                if (yes) {
                    if (resultsStarted && !resultsFinished) {
                        tallyDone = true;
                        resultsFinished = true;
                        rawValues = true;
                        finishScoreTally();
                        playEffect(46);
                        return;
                    }

                    if (dialog[9] == 0 && dialog[12] < messageDuration) {
                        dialog[12] = messageDuration;
                        return;
                    }

                    playEffect(5);
                    if (playType == 2) {
                        restartLevel(true);
                        return;
                    }

                    int survivalFloor = 0;
                    switch (gameMode) {
                        case 0:
                            survivalFloor = 20;
                            break;
                        case 1:
                            survivalFloor = 20;
                            break;
                        case 2:
                            survivalFloor = 20;
                            break;
                        case 3:
                            survivalFloor = 20;
                            break;
                        case 4:
                            survivalFloor = 20;
                            break;
                        case 5:
                            survivalFloor = 1;
                            break;
                        case 6:
                            survivalFloor = 1;
                            break;
                        default:
                            break;
                    }

                    // levelIndex2 is increased before the comparison. With a floor of 20, a level
                    // index of 18 goes to 19 and continues, and 19 goes to 20 and reaches the
                    // ending screen 2150.
                    if (++levelIndex2 < survivalFloor) {
                        showScreen(2001, false);
                    } else {
                        //最后一关了
                        if (gameMode == 5 || gameMode == 6 || levelIndex2 != survivalFloor) {
                            resetForMenu();
                            return;
                        }
                        showScreen(2150, false);
                    }
                }
                return;

            case 2096:
            case 2101:
                if (no) {
                    // For 2101 the cancel key ends the move. The second check below can never be
                    // true, so 2096 always reaches cancelAction.
                    if (testPara != 2096) {
                        actionTimer = 0;
                        restartGame();
                        return;
                    }
                    if (testPara != 2096) {
                        if (testPara == 2101) {
                            eventMirrored = true;
                        }
                        return;
                    }
                    returnToMainMenu();
                } else {
                    if (move) {
                        handleMove(testPara, dirX, dirY);
                        return;
                    }
                    if (yes) {
                        if (testPara != 2101) {
                            beginLevel();
                            return;
                        }
                        enterNode();
                    }
                }
                return;

            case 2144:
                if (no) {
                    popScreen();
                    resetKeys();
                    resetWidgets();
                    // Leaving screen 2144 releases module bit 4, which is loadImageGroup(23).
                    unloadModules(16);
                    return;
                }
                if (move) {
                    handleScrollInput(dirX, dirY);
                    return;
                }
                return;

            case 2160:
                if (no) {
                    popScreen();
                    resetKeys();
                    resetWidgets();
                    return;
                }
                if (yes) {
                    loadSelectedSlot();
                    return;
                }
                if (move) {
                    handleScroll(dirX, dirY);
                    return;
                }
                return;

            case 2080:
                if (yes) {
                    playEffect(5);
                    popScreen();
                    // resumeFlag is set only when screen 2080 is dismissed.
                    moveFlags = 1;
                    return;
                }
                return;

            case 2161:
                if (yes) {
                    playEffect(5);
                    popScreen();
                    return;
                }
                return;

            case 2162:
                if (yes) {
                    playEffect(5);
                    popScreen();
                    return;
                }
                return;

            case 2064:
            case 2069:
                handleKey(s, dirY);
                return;

            case 2149:
                handleInput(s);
                return;

            case 2150:
                resetForMenu();
                return;
        }
    }

    private static void clearSelection() {
        musicTrack = -1;
        menuTopMargin = -1;
    }

    private static void resetKeyState() {
        gameTime = -1;
        dirX = 0;
        dirY = 0;
        actionTimer = 0;
        repeatInput = false;
    }

    //按位掩码加载尚未加载的模块，申请内存并载入
    private static void loadModules(int mask) {
        // Each bit of mask selects one module (bit n is case n). A module is loaded only if its
        // bit is set in mask and not already set in loadPhase, so calling this again with the same
        // mask does nothing.
        for (int base = 0, bit = 1; base <= 31; ++base, bit <<= 1) {
            if ((mask & bit) != 0 && (loadPhase & bit) == 0) {
                switch (base) {
                    case 0:
                        matrixA = new int[4];
                        // endFlags is zero-filled before loadIntBlock writes into it, so any slots
                        // the block does not cover stay at 0.
                        fillArray(endFlags = new int[2240], 0);
                        // Module 0 reads its source location from randomTable entries 154 to 156,
                        // so randomTable must already be filled before bit 0 is loaded.
                        loadIntBlock(randomTable[154], randomTable[155], randomTable[156], endFlags);
                        clipRect = new int[6144];
                        particleShifts = new int[30];
                        resetObjects();
                        nodeData = new int[2891];
                        resetState2();
                        break;
                    case 2:
                        loadImageGroup(2);
                        loadStrings(3);
                        // The board arrays hold 80 cells, and the placement code indexes them as
                        // (row << 3) + col. That gives 8 columns and rows 0 to 9, and the code
                        // checks that the index is below 80.
                        boardScratch = new int[80];
                        boardBackup = new int[80];
                        blinkCells = new int[80];
                        boardFlags = new int[64];
                        powerUsed = new boolean[12];
                        boardCounts = new int[8];

                        dropLimit = -1;

                        boardLinks = new int[8];
                        paletteIdx = new int[5];
                        paletteTmp = new int[6];

                        // This assumes sprites2 already holds at least 8 non-null entries. Module
                        // 2 only resets their fields and never creates them.
                        for (int i = 0; i < 8; i++) {
                            animations[i].started = false;
                            animations[i].elapsed = 0;
                            animations[i].textIndex = -1;
                        }

                        keyMap = new int[8];
                        // Edit-cursor and drag state start at 0. dragType and meterTarget start at
                        // -1, the value the placement code also uses for "no magic piece pending".
                        cursorCol2 = cursorRow2 = cursorMax = previousNode = dragMode = dragRange = 0;
                        dragType = meterTarget = -1;

                        editing = false;
                        turn = 0;
                        goalAchieved = false;
                        hasPlayedBefore = false;
                        isConfirming = false;
                        phase = -1;
                        pausePage = rowCount = bonusKind = 0;
                        isPhaseActive = false;
                        repeatCount = repeatStep = 0;

                        // Passing null asks loadIntBlock/loadBlock to return a newly sized array.
                        // The three numbers are passed through unchanged, as in the filled-array
                        // call above.
                        entityData = loadIntBlock(0, 4054, 5340, (int[]) null);
                        frameA = loadIntBlock(0, 9394, 200, (int[]) null);
                        characterTable = loadBlock(0, 9594, 20, (byte[]) null);
                        compressedBuf = loadBlock(0, 2454, 1600, (byte[]) null);
                        flashColors = loadIntBlock(0, 26958, 160, (int[]) null);
                        colOffsets = loadIntBlock(0, 27118, 40, (int[]) null);
                        cellIndex = loadIntBlock(0, 27158, 48, (int[]) null);
                        break;
                    case 3:
                        loadImageGroup(17);
                        requestSound(2);
                        break;
                    case 4:
                        loadImageGroup(23);
                        break;
                    case 6:
                        requestSound(1);
                        break;
                    case 7:
                        loadImageGroup(5);
                        break;
                    case 8:
                        loadImageGroup(24);
                        break;
                    case 9:
                        loadImageGroup(3);
                        break;
                    case 10:
                        loadImageGroup(25);
                        break;
                    case 11:
                        loadImageGroup(7);
                        break;
                    case 12:
                        loadImageGroup(12);
                        break;
                    case 13:
                        loadImageGroup(8);
                        break;
                    case 14:
                        loadImageGroup(15);
                        break;
                    case 15:
                        loadImageGroup(16);
                        break;
                    case 16:
                        loadImageGroup(4);
                        break;
                    case 17:
                        loadImageGroup(6);
                        break;
                    case 18:
                        loadImageGroup(11);
                        break;
                    case 19:
                        loadImageGroup(9);
                        break;
                    case 20:
                        loadImageGroup(14);
                        break;
                    case 21:
                        loadImageGroup(10);
                        break;
                    case 22:
                        loadImageGroup(13);
                        break;
                    case 23:
                        loadImageGroup(18);
                        break;
                    case 24:
                        loadImageGroup(19);
                        break;
                    case 25:
                        loadImageGroup(20);
                        break;
                    case 26:
                        loadImageGroup(21);
                        break;
                    case 27:
                        loadImageGroup(22);
                        break;
                    case 28:
                        loadImageGroup(26);
                        break;
                    case 29:
                        loadImageGroup(27);
                        break;
                    default:
                        break;
                }

                // The bit is recorded after the switch even for bit numbers with no case (1, 5,
                // 30, 31), so those bits count as loaded without allocating anything.
                loadPhase |= bit;
            }
        }
    }

    //按位掩码释放已加载的模块
    private static void unloadModules(int mask) {
        // Mirrors loadModules: a module is released only if its bit is set in mask and also in
        // loadPhase, so releasing twice or releasing something never loaded is a no-op.
        for (int base = 0, bit = 1; base <= 31; ++base, bit <<= 1) {
            if ((mask & bit) != 0 && (loadPhase & bit) != 0) {
                switch (base) {
                    case 0:
                        matrixA = null;
                        endFlags = null;
                        endFlags = null;
                        clipRect = null;
                        clipRect = null;
                        particleShifts = null;
                        particleShifts = null;
                        activeSlots = null;
                        itemTable = null;
                        lineD = null;
                        doorCounters = null;
                        activeFlags = null;
                        extraSlots = null;
                        bestScores = null;
                        gateTable = null;
                        // The sprites2 entries are cleared before the array reference itself.
                        // After this, loading module 2 dereferences sprites2[i], so sprites2 has
                        // to be reassigned before bit 2 is loaded again.
                        for (int j = 0; j < 8; ++j) {
                            animations[j] = null;
                        }
                        animations = null;
                        cellData = null;
                        cellData = null;
                        nodeData = null;
                        nodeData = null;
                        linkPoints = null;
                        linkPoints = null;
                        spreadCells = null;
                        spreadCells = null;
                        bufV = null;
                        bufV = null;
                        eventTargets = null;
                        eventTargets = null;
                        bufS = null;
                        bufS = null;
                        bufT = null;
                        bufT = null;
                        bufU = null;
                        bufU = null;
                        costs = null;
                        costs = null;
                        entities = null;
                        unlockedLevels = null;
                        slotPositions = null;
                        break;
                    case 2:
                        unloadImageGroup(2);
                        clearStrings(3);
                        blinkCells = blinkCells = null;
                        boardFlags = boardFlags = null;
                        powerUsed = powerUsed = null;
                        boardCounts = boardCounts = null;
                        boardLinks = boardLinks = null;
                        boardScratch = boardScratch = null;
                        boardBackup = boardBackup = null;
                        frameA = frameA = null;
                        characterTable = characterTable = null;
                        paletteIdx = paletteIdx = null;
                        paletteTmp = paletteTmp = null;
                        entityData = entityData = null;
                        compressedBuf = compressedBuf = null;
                        flashColors = flashColors = null;
                        colOffsets = colOffsets = null;
                        cellIndex = cellIndex = null;
                        keyMap = keyMap = null;
                        break;
                    case 3:
                        unloadImageGroup(17);
                        releaseSound(2);
                        break;
                    case 4:
                        unloadImageGroup(23);
                        break;
                    case 6:
                        releaseSound(1);
                        break;
                    case 7:
                        unloadImageGroup(5);
                        break;
                    case 8:
                        unloadImageGroup(24);
                        break;
                    case 9:
                        unloadImageGroup(3);
                        break;
                    case 10:
                        unloadImageGroup(25);
                        break;
                    case 11:
                        unloadImageGroup(7);
                        break;
                    case 12:
                        unloadImageGroup(12);
                        break;
                    case 13:
                        unloadImageGroup(8);
                        break;
                    case 14:
                        unloadImageGroup(15);
                        break;
                    case 15:
                        unloadImageGroup(16);
                        break;
                    case 16:
                        unloadImageGroup(4);
                        break;
                    case 17:
                        unloadImageGroup(6);
                        break;
                    case 18:
                        unloadImageGroup(11);
                        break;
                    case 19:
                        unloadImageGroup(9);
                        break;
                    case 20:
                        unloadImageGroup(14);
                        break;
                    case 21:
                        unloadImageGroup(10);
                        break;
                    case 22:
                        unloadImageGroup(13);
                        break;
                    case 23:
                        unloadImageGroup(18);
                        break;
                    case 24:
                        unloadImageGroup(19);
                        break;
                    case 25:
                        unloadImageGroup(20);
                        break;
                    case 26:
                        unloadImageGroup(21);
                        break;
                    case 27:
                        unloadImageGroup(22);
                        break;
                    case 28:
                        unloadImageGroup(26);
                        break;
                    case 29:
                        unloadImageGroup(27);
                        break;
                    default:
                        break;
                }
                // Clearing the bit lets a later loadModules call with the same bit allocate and
                // load that module again.
                loadPhase &= ~bit;
            }
        }
    }

    // Per frame: passes the labels, which play may change mid-screen, on to the soft-key commands; the splash (0) has none.
    private static void refreshSoftKeys(int screen) {
        if (screen != 0) {
            applySoftKeys();
        }
    }
}
