import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static void handleInput(int i) { boolean flag = i == 4; boolean flag1 = i == 1 || i == 3;
        // A visible overlay on a checkpoint slot skips the paging and resolves at once.
        if(dialog[9] > -1 && isCheckpoint(actionSlot))
            enterPhase();
        if(flag1)
            if(inputState == 4)
                enterPhase();
            else
            if(inputState == 2)
                drawMessage(actionSlot);
            else
            {
                inputState = nextPhase();
                actionTimer3 = gameTime;
            }
        if(flag)
            enterPhase();
    }

    private static void drawMessage(int i)
    {
        if(dialog[9] > -1)
            refreshTitlePanel();
        // When the pages run out, this advances the phase instead of drawing.
        if(messageIndex >= messageCount)
        {
            inputState = nextPhase();
            actionTimer3 = gameTime;
            return;
        }
        // Pick the text line for the current slot and page of the message
        int index;
        // Slot 0 pages from line 146, and slot 17 always uses line 145; slots 2 to 16 get one
        // extra line for each group of three, so slot 5 with page 0 maps to 5 + 147 + 1 = 153.
        if(i == 0)
            index = 146 + messageIndex;
        else
        if(i == 17)
            index = 145;
        else
        {
            int group = 0;
            if(i >= 2 && i <= 16)
                group = (i - 2) / 3;
            index = i + 147 + messageIndex + group;
        }
        showMessage(texts[index]);
        // Checkpoint slots lay out a response row instead of playing the page sound.
        if(isCheckpoint(i))
        {
            setMessageStyle(4);
            matrixA[0] = 30;
            matrixA[1] = 150;
            matrixA[2] = 24;
            matrixA[3] = 24;
            setMessageMargins(matrixA, 15);
            dialog[10] = 0;
            messagePanel[10] = 0;
        } else
        {
            playSound(4, 1, 1);
        }
        messageIndex++;
    }

    private static boolean isBonusReady(int i){
        if(i == 2149)
        {
            if(actionSlot > 1)
                return true;
            return false;
        }
        return false;
    }

    private static int speedFor(int i){
        switch(i)
        {
        case 0:
            return 2;

        case 4:
        case 7:
        case 10:
        case 13:
            return 2;
        }
        return 1;
    }

    /**
     * For slot 0, phase 2 goes to 3 and then 3 goes to 1; for slot 1, phase 1 goes to 2; anything
     * else ends at phase 4, which enterPhase handles.
     */
    private static int nextPhase(){
        if(actionSlot == 0)
        {
            if(inputState == 2)
                return 3;
            if(inputState == 3)
                return 1;
        } else
        if(actionSlot == 1)
        {
            if(inputState == 1)
                return 2;
        }
        return 4;
    }

    private static void enterPhase(){
        needsRedraw2 = true;
        busy = false;
        finished3 = false;
        // Slot 0 returns to screen 2101 and slot 2 pops the screen; checkpoints restore the camera
        // and level offset saved earlier, and the other slots up to 17 pop the screen, with slots
        // 4, 7, 10, 13 and 17 also queueing action 2069.
        if(actionSlot == 2 || actionSlot == 0)
        {
            clearPanels();
            if(actionSlot == 2)
            {
                replayAllowed = false;
                playSound(5, 1, 1);
                popScreen();
            } else
            {
                showScreen(2101, true);
            }
            return;
        }
        if(isCheckpoint(actionSlot))
        {
            skyColor = frameAccum;
            cameraX2 = eventColumn;
            cameraY = eventTravelTime;
            restoreCheckpoint();
        } else
        if(actionSlot > 2 && actionSlot <= 16 || actionSlot == 17)
        {
            clearPanels();
            playSound(5, 1, 1);
            popScreen();
            if(actionSlot == 4 || actionSlot == 7 || actionSlot == 10 || actionSlot == 13 || actionSlot == 17)
            {
                goalAchieved = false;
                pushScreen(2069);
            }
        } else
        if(actionSlot == 1)
        {
            clearPanels();
            playSound(5, 1, 1);
            returnToMainMenu();
        }
    }

    private static boolean isCheckpoint(int i){
        return i == 3 || i == 6 || i == 9 || i == 12 || i == 15;
    }

    /**
     * Once dragPos passes dragRange, the active meter stops; a type 1 meter then ends editing,
     * while a type 0 meter stays in editing.
     */
    private static void advanceMeter(int i){
        if(editing)
        {
            previousNode += i;
            if(dragMode > 0 && previousNode >= dragRange)
            {
                previousNode = 0;
                dragMode = 0;
            }
            if(dragMode == 0 && dragType == 1)
                dragType = -1;
            editing = dragType != -1;
        }
    }

    private static void resetMeter(boolean flag){
        previousNode = 0;
        dragMode = 1;
        if(flag)
        {
            dragType = 0;
            dragRange = 250;
        } else
        {
            dragType = 1;
            dragRange = 150;
        }
        meterTarget = -1;
        flagF = false;
    }

    private static void buildQueue(boolean flag){
        if(flag && meterTarget > -1)
            pushQueued(meterTarget);
        // keyMap receives each index j repeated activeSlots[j] times, in index order; keyMap must
        // hold at least the sum of the first 11 counts.
        int i = 0;
        for(int j = 0; j < 11; j++)
            if(activeSlots[j] > 0)
            {
                for(int k = activeSlots[j]; k > 0; k--)
                {
                    keyMap[i] = j;
                    i++;
                }

            }

        if(i > 0)
        {
            cursorMax = 3;
            cursorCol2 = 1;
            cursorRow2 = 1;
            resetMeter(true);
            editing = true;
        }
    }

    private static void pushQueued(int i){
        // currentLevel counts all queued entries across activeSlots; popQueued lowers it and clears
        // dirX once it reaches zero.
        currentLevel++;
        activeSlots[i]++;
        int j = i + 1;
        // Eight slots are available in the extended mode, four otherwise
        for(int k = 0; k < ((playType == 2 || currentScreen() == 2064) && activeFlags[0] == 1 ? 8 : 4); k++)
            if(extraSlots[k] == 0)
            {
                extraSlots[k] = j;
                return;
            }

    }

    private static boolean popQueued(int i){
        if(activeSlots[i] > 0)
        {
            activeSlots[i]--;
            currentLevel--;
            if(currentLevel <= 0)
                dirX = -1;
            int j = i + 1;
            // The bound must match the one in pushQueued, or an entry added in extended mode could
            // be left behind in the slots.
            for(int k = 0; k < ((playType == 2 || currentScreen() == 2064) && activeFlags[0] == 1 ? 8 : 4); k++)
            {
                if(extraSlots[k] != j)
                    continue;
                int l = k;
                // i1 counts the slots from the match to the array end; the first loop shifts the
                // later entries left by one and the second clears only the last of those i1 slots.
                int i1 = extraSlots.length - l;
                for(int j1 = 0; j1 < i1 - 1; j1++)
                    extraSlots[l + j1] = extraSlots[l + j1 + 1];

                for(int j1 = i1 - 1; j1 < i1; j1++)
                    extraSlots[l + j1] = 0;

                break;
            }

            return true;
        } else
        {
            return false;
        }
    }

    private static void clearRecentTimes(){
        fillArray(paletteIdx, 0);
        recentIndex = 0;
    }

    private static void clearRecentCounts(){
        fillArray(paletteTmp, 0);
        recentCountTotal = 0;
    }

    private static void awardBonus(int i){
        bonusScore += 500;
        bonusTimer2 = 0;
        switch(i)
        {
        case 0:
            enqueueMessage(98, 150, -1);
            setVisible(0);
            break;

        case 1:
            enqueueMessage(99, 150, -1);
            setVisible(1);
            break;

        case 2:
            enqueueMessage(100, 150, -1);
            setVisible(2);
            break;
        }
    }

    private static void resetPenalty(){
        if(!isWeatherWarning())
        {
            flashColorIndex = 3;
            columnsLeft = 6;
            flashTimer = 0;
            flashShift = 1;
        }
    }

    private static void checkMilestones(){
        chosenOption = -1;
        if(gameMode != 2)
        {
            // Only the highest tier reached is awarded per call, 40, 30 or 20 cleared, each
            // setting its own bit 0 to 2; the loop below uses bits 3 to 5.
            if(cleared >= 40)
            {
                chosenOption = 2;
                achievementMask2 |= 4;
                awardBonus(2);
                playSound(30, 1, 1);
            } else
            if(cleared >= 30)
            {
                chosenOption = 1;
                achievementMask2 |= 2;
                awardBonus(1);
                playSound(30, 1, 1);
            } else
            if(cleared >= 20)
            {
                chosenOption = 0;
                achievementMask2 |= 1;
                awardBonus(0);
                playSound(30, 1, 1);
            }
        }
        for(int i = 3; i < 6; i++)
            switch(i)
            {
            default:
                break;

            case 3:
                if(gameMode == 2)
                    break;
                boolean flag = false;
                if(flagE)
                {
                    flag = false;
                } else
                {
                    flag = true;
                    int j = 0;
                    // The all-solved result is cached in allCellsHit, so once set this bonus
                    // cannot fire again; that same cached value then makes flag false.
                    do
                    {
                        if(j >= boardLimit())
                        {
                            flagE = true;
                            break;
                        }
                        int k = cellValue(j);
                        if(k != -1 && !isReadyToFire(j))
                        {
                            flag = false;
                            break;
                        }
                        j++;
                    } while(true);
                }
                if(flag)
                {
                    chosenOption = i;
                    achievementMask2 |= 1 << i;
                    bonusScore += 500;
                    bonusTimer2 = 0;
                    enqueueMessage(101, 150, -1);
                    setVisible(3);
                    resetPenalty();
                    playSound(31, 1, 1);
                }
                break;

            case 4:
                // paletteIdx works as a five-entry ring of timestamps; (recentIndex - 5) % 5 is
                // the oldest of the last five, so five events within 4000 ms earn the bonus.
                if(gameMode != 2 && recentIndex >= 5 && animTick - paletteIdx[(recentIndex - 5) % 5] < 4000)
                {
                    chosenOption = i;
                    achievementMask2 |= 1 << i;
                    bonusScore += 500;
                    bonusTimer2 = 0;
                    enqueueMessage(102, 150, -1);
                    setVisible(4);
                    resetPenalty();
                    clearRecentTimes();
                    playSound(31, 1, 1);
                }
                break;

            case 5:
                if(gameMode != 2 && recentCountTotal >= colorCount)
                {
                    int l = colorCount;
                    int i1 = animTick;
                    int l1 = 0;
                    for(int j2 = 0; j2 < l; j2++)
                    {
                        int i3 = paletteTmp[j2];
                        if(i3 > 0)
                        {
                            l1++;
                            if(i3 < i1)
                                i1 = i3;
                        }
                    }

                    // This needs every colour seen at least once, with the earliest stored time no
                    // more than (colours - 1) seconds ago; for example, 4 colours must all fall
                    // within 3000 ms.
                    boolean flag1 = l1 == l && animTick - i1 < (l - 1) * 1000;
                    if(flag1)
                    {
                        chosenOption = i;
                        achievementMask2 |= 1 << i;
                        bonusScore += 500;
                        bonusTimer2 = 0;
                        enqueueMessage(103, 150, -1);
                        setVisible(5);
                        resetPenalty();
                        clearRecentCounts();
                        playSound(31, 1, 1);
                    }
                }
                break;
            }

    }

    private static void advanceCountdown(int i){
        if(eventMirrored)
        {
            revealTicks += i;
            if(revealTicks >= 1500)
            {
                gameOver = true;
                eventMirrored = false;
            }
        }
    }

    private static void drawTargets(){
        if(eventMirrored)
        {
            // Mode 3 also reveals the first boardSize cells; every mode reveals the last boardSize
            // cells.
            int l = gameMode != 3 ? 1 : 2;
            for(int j1 = 0; j1 < l; j1++)
            {
                int i2 = 0;
                int j2 = boardSize;
                if(j1 == 0)
                {
                    i2 = boardLimit() - boardSize;
                    j2 = boardLimit();
                }
                for(int k2 = i2; k2 < j2; k2++)
                {
                    int l2 = cellValue(k2);
                    if(l2 > -1)
                    {
                        int i3 = l2;
                        // Values 16 and up are folded back into the colour range for the fly-in
                        // frames, and any result outside colorCount falls back to colour 0.
                        if(l2 >= 16)
                        {
                            i3 -= 16;
                            if(i3 >= colorCount)
                                i3 = 0;
                        }
                        int j3 = isBlinking(k2) ? mainRiseOffset : boardOffset;
                        // Index to grid uses 8 columns, so column = k % 8 and row = k / 8; the
                        // same layout is assumed across all board drawing.
                        int k3 = abs(k2 % 8 - j3 % 8) + abs(k2 / 8 - j3 / 8);
                        // Each cell's reveal is delayed by 1000 ms per step of Manhattan distance
                        // from the start cell, divided by (rows + 8); for example, a 64-cell board
                        // gives a divisor of 16, so a distance of 4 waits 250 ms.
                        int l3 = revealTicks - (k3 * 1000) / (boardSize / 8 + 8);
                        if(l3 < 0)
                            continue;
                        // Cell centres lie on a 25 by 24 grid starting at x = 20 and y = boardTop,
                        // plus half a cell of 12.
                        int i4 = 20 + (k2 % 8) * 25 + 12;
                        int j4 = boardTop + (k2 / 8) * 24 + 12;
                        int k4 = i4;
                        int l4 = j4;
                        int i5 = -1;
                        // During the first 300 ms the cell moves from an edge point to its slot;
                        // after that, four 50 ms frames play from 688 up to 500 ms, and then the
                        // static icon is shown.
                        if(l3 < 300)
                        {
                            // Cells fly in from the nearest board edge
                            int j5 = boardTop + visibleRows() * 12;
                            // Offsets from the board centre (x 116, y at mid-height) are in 20.12
                            // fixed point; the larger normalised offset decides whether the cell
                            // enters from the side or from the top or bottom.
                            int k5 = (i4 - 116) << 12;
                            int l5 = (j4 - j5) << 12;
                            int i6 = abs(k5 / 96);
                            int j6 = abs(l5 / (visibleRows() * 12));
                            if(i6 >= j6)
                            {
                                // The x values 81920 and 901120 are 20 << 12 and 220 << 12, the
                                // left and right board edges, picked by which half of the columns
                                // the cell lies in.
                                int k6 = k2 % 8 >= 4 ? 901120 : 81920;
                                int l6 = (j4 << 12) + fixedMul(4096 - i6, l5);
                                k6 >>= 12;
                                l6 >>= 12;
                                // The frame advances every 50 ms across six frames per colour,
                                // covering 0 to 299 ms.
                                i5 = 651 + i3 * 6 + l3 / 50;
                                k4 = interpolate(k6, i4, l3, 300);
                                l4 = interpolate(l6, j4, l3, 300);
                            } else
                            {
                                int i7 = k2 / 8 >= visibleRows() >> 1 ? (boardTop + visibleRows() * 24) << 12 : boardTop << 12;
                                int k6 = (i4 << 12) + fixedMul(4096 - j6, k5);
                                int l6 = i7;
                                k6 >>= 12;
                                l6 >>= 12;
                                i5 = 651 + i3 * 6 + l3 / 50;
                                k4 = interpolate(k6, i4, l3, 300);
                                l4 = interpolate(l6, j4, l3, 300);
                            }
                        } else
                        if(l3 < 500)
                        {
                            i5 = 688 + ((l3 - 300) / 50) % 4;
                        } else
                        if(l2 < 16)
                            i5 = iconBase + l2;
                        else
                        if(l2 < 32)
                        {
                            if(l2 == 11)
                                i5 = arrowGlyph;
                            else
                                i5 = badgeBaseId + (l2 - 16);
                        } else
                        if(l2 == 32 || l2 == 64)
                            i5 = blankSpriteId;
                        if(i5 > -1)
                            drawFrame(i5, k4, l4, 3, 0);
                    }
                }

            }

        }
    }

    private static boolean startSelection(){
        if(gameMode == 3)
        {
            if(dropLimit != -1)
            {
                mapZoom = dropLimit;
                isGuarding = true;
                animTicks = 0;
                return true;
            }
        } else
        {
            for(int i = 0; i < 8; i++)
            {
                if(cellValue(i) == -1)
                    continue;
                mapZoom = i;
                isGuarding = true;
                animTicks = 0;
                return true;
            }

        }
        return false;
    }

    private static boolean evaluateEnding(){
        endingActive = true;
        animTicks = 0;
        // Ending is skipped when no cells lie beyond the first boardSize, unless the play mode is
        // 2 and modeId2 is 5.
        if(boardLimit() - boardSize <= 0 && (playType != 2 || modeId2 != 5))
            endingActive = false;
        return endingActive;
    }

    /**
     * Phases run in order: guard for 2000 ms, then finish for 2000 ms, which ends with
     * setDrawState(false); the ending phase is handled separately and calls setDrawState(true) at
     * 2000 ms.
     */
    private static void advanceAnimation(int i){
        if(isGuarding)
        {
            animTicks += i;
            if(animTicks >= 2000)
            {
                isGuarding = false;
                finishAnim = true;
                animTicks = 0;
            }
        } else
        if(finishAnim)
        {
            animTicks += i;
            if(animTicks >= 2000)
            {
                finishAnim = false;
                finishLevel(false);
            }
        } else
        if(endingActive)
        {
            animTicks += i;
            if(gameMode == 3)
            {
                for(int j = 0; j < boardLimit() / 2; j++)
                {
                    int k = 0;
                    if(cellValue(boardLimit() / 2 - 1 - j) == -1)
                    {
                        // Mode 3 spreads the blinking outward from the centre of the cell list,
                        // both halves together; the other modes sweep from index 0, spread over
                        // 2000 ms.
                        k = animTicks - (j * 2000) / (boardLimit() >> 1);
                        if(k > 0)
                            blinkCells[boardLimit() / 2 - 1 - j] = 48;
                    }
                    if(cellValue(boardLimit() / 2 + j) == -1)
                    {
                        k = animTicks - (j * 2000) / (boardLimit() >> 1);
                        if(k > 0)
                            blinkCells[boardLimit() / 2 + j] = 48;
                    }
                }

            } else{
                for(int l = 0; l < boardLimit(); l++)
                    if(cellValue(l) == -1)
                    {
                        int i1 = animTicks - (l * 2000) / boardLimit();
                        if(i1 > 0)
                            blinkCells[l] = 48;
                    }
            }
            if(animTicks >= 2000)
                finishLevel(true);
        }
    }

    private static void drawAnimatedCells(){
        if(isGuarding)
        {
            for(int i = 0; i < boardLimit(); i++)
            {
                int j = cellValue(i);
                if(j > -1)
                {
                    int k = abs(i % 8 - mapZoom % 8) + abs(i / 8 - mapZoom / 8);
                    int l = animTicks - (k * 1800) / (boardLimit() / 8 + 8);
                    int i1 = 20 + (i % 8) * 25 + 12;
                    int j1 = boardTop + (i / 8) * 24 + 12;
                    int k1 = -1;
                    if(l >= 0)
                    {
                        if(l < 200)
                            k1 = 688 + (l / 50) % 4;
                        else
                            k1 = blankSpriteId;
                    } else
                    if(j < 16)
                        k1 = iconBase + j;
                    else
                    if(j < 32)
                    {
                        if(j == 11)
                            k1 = arrowGlyph;
                        else
                            k1 = badgeBaseId + (j - 16);
                    } else
                    if(j == 32 || j == 64)
                        k1 = blankSpriteId;
                    if(k1 > -1)
                        drawFrame(k1, i1, j1, 3, 0);
                }
            }

        } else
        if(finishAnim)
        {
            for(int l = 0; l < boardLimit(); l++)
            {
                int i1 = cellValue(l);
                if(i1 > -1)
                {
                    int j1 = 20 + (l % 8) * 25 + 12;
                    int k1 = boardTop + (l / 8) * 24 + 12;
                    int l1 = boardLimit() - 4;
                    int i2 = abs(l / 8 - l1 / 8) + abs(l % 8 - l1 % 8);
                    int j2 = animTicks - i2 * 75;
                    if(j2 < 0)
                        j2 = 0;
                    // The expression (4t² / 1000 - t) / 3 dips a little negative early on and then
                    // grows, so cells lift slightly before falling by up to about 300 pixels; each
                    // cell starts 75 ms later per grid step from the cell four before the end.
                    j2 = interpolate(0, 300, ((j2 * 4 * j2) / 1000 - j2) / 3, 1000);
                    drawFrame(blankSpriteId, j1, k1 + j2, 3, 0);
                }
            }

        }
    }

    private static void initSpriteIds(){
        iconBase = 617;
        iconSpecial = 623;
        badgeBaseId = 463;
        spriteHeartBase = 632;
        blankSpriteId = 629;
        cursorGlyphBase = 760;
        arrowGlyph = 631;
        dashGlyph = 643;
    }

    private static void resetState2(){
        dragging2 = false;
        cameraX2 = 0;
        cameraY = 0;
        selectedByUser = cameraX2;
        cares = cameraY;
        needsReload = false;
        pageX = 0;
        pageY = 0;
        unlockIndex = 0;
        pageTurning = false;
        offsetX2 = 0;
        offsetY2 = 0;
        offsetX3 = 0;
        offsetY3 = 0;
        nodeX = 0;
        gemCount = 0;
        bonusActive = false;
        weatherType = 0;
        hoverX = 0;
        hoverY = 0;
        playerWon = false;
        blocked2 = false;
        fromMenu = true;
        hasBonusHint = false;
        needsRedraw2 = false;
        duelFinished = false;
        lastChoice = -1;
        dropTimer2 = -1;
        pushRemaining = -1;
        markSecondary = false;
        selectedNode = 0;
        comboScore = 0;
        comboTimer = 0;
        frameTicks2 = 0;
        aiTarget = 200;
        animDelay = 2000;
        tipIndex = 0;
        effectAccum = 0;
        cameraShift = 0;
        slotTimer = 1;
        idleTicks = 0;
        isMoving = false;
        isHighlightDisabled = false;
        aiState = 0;
        labelWidth = 0;
        modeId2 = 0;
    }

    private static void startLevel(int i){
        idleTicks = 0;
        shakeMin = -20;
        shakeMax = 10;
        duelFinished = false;
        listHeight = 1500;
        // Returning to screen 2101 with a pending redraw keeps the current camera and only resets
        // the timing values; every other entry rebuilds the camera from scratch.
        if(i == 2101 && needsRedraw2)
        {
            needsRedraw2 = false;
            aiTarget = 200;
            animDelay = 2000;
        } else
        {
            int j = 132;
            cameraX2 = 0;
            cameraY = 0;
            needsReload = false;
            pageX = 0;
            pageY = 0;
            unlockIndex = 0;
            pageTurning = false;
            if(i == 2096 || i == 2101)
            {
                fromMenu = true;
                selectedByUser = cameraX2;
                cares = cameraY;
                int k = 0;
                int l = 0;
                if(i == 2101)
                {
                    int i1 = getGroupStart(cloudCount);
                    int j1 = i1 + skyColor;
                    // Path entries are 11 ints wide, and the first two of each entry are the
                    // node's x and y.
                    k = bufS[j1 * 11];
                    l = bufS[j1 * 11 + 1];
                    nodeX = k;
                    gemCount = l;
                    j = 150;
                } else
                {
                    // This branch always throws NullPointerException, because it indexes a null
                    // array cast; only the 2101 path below produces usable coordinates.
                    k = ((int[]) null)[0];
                    l = ((int[]) null)[1];
                    j = 132;
                }
                offsetX2 = 0;
                offsetY2 = 0;
                if(i == 2101)
                {
                    offsetX3 = 0;
                    offsetY3 = 0;
                } else
                {
                    pageX = 0;
                    pageY = 0;
                }
                // Coordinates are scaled by 364/512 (about 0.71), subtracted from the anchor (120
                // horizontally, j vertically), then shifted into 20.12 fixed point; for example k
                // = 100 gives 120 - 71 = 49, stored as 49 << 12.
                cameraX2 = (120 - (k * 364 >> 9) << 12) + offsetX2;
                cameraY = (j - (l * 364 >> 9) << 12) + offsetY2;
                if(i == 2096)
                    clamp();
                else
                    clamp2();
            }
        }
    }

    // Ends a guided camera tour: closes its text and returns from 2149 to the map with the camera just restored.
    private static void restoreCheckpoint()
    {
        clearPanels();
        playSound(5, 1, 1);
        popScreen();
    }
}
