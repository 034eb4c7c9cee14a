import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

    // Start-up state of the hint slots, set in run(); no slot of the list holds it.
    private static int gameStartTime;
    private static int selectedSlot;
    private static int slotStep;
    private static boolean slotOpen;
    private static boolean slotClosing;
    private static boolean slotChanged;
    private static int activeHint;
    private static int hintIndex;
    private static int hintStep;
    private static boolean hintPending;
    private static boolean hintVisible;

    /**
     * Drains the key queue in arrival order and empties it at the end, so each queued press or
     * release is handled exactly once per frame.
     */
    private static void processKeys() {
        for (int index = 0; index < keyCount; index++) {
            int key = keyBuffer[index];
            if (keyEventPressed[index]) {
                keyDown[key] = true;
                if (textInputMode) {
                    if (keyMatches(key, 25)) {
                        rightSoftKey = -1;
                    } else {
                        int offset;
                        int digit;
                        // Keys 78 to 87 map to digits 0 to 9 for multi-tap text entry; any other
                        // key gives -1 and falls through to the confirm and delete checks.
                        if ((digit = (offset = key - 78) >= 0 && offset <= 9 ? offset : -1) != -1) {
                            // Multi-tap entry: the same digit pressed again within a second cycles its characters
                            if (rightSoftKey == digit && currentTime - lastDigitTime < 1000) {
                                // The character index wraps when it reaches the number of
                                // characters stored for this digit, the gap between its offset and
                                // the next digit's offset. Cycling therefore needs keyCharOffsets
                                // to hold one more entry than there are digits.
                                if (++charIndex == keyCharOffsets[digit + 1] - keyCharOffsets[digit]) {
                                    charIndex = 0;
                                }
                                // Replaces the character added by the previous tap of the same
                                // digit rather than appending, so repeated taps never grow the
                                // text.
                                if (inputText.length() > 0) {
                                    inputText = inputText.substring(0, inputText.length() - 1);
                                }
                                inputText = new StringBuffer().append(inputText).append((char) inputChars[keyCharOffsets[digit] + charIndex]).toString();
                            } else if (rightSoftKey != digit || currentTime - lastDigitTime >= 1000) {
                                charIndex = 0;
                                // A new character at full length drops the last one first, so the
                                // text never exceeds inputMaxLength and the newest character
                                // always replaces the final one.
                                if (inputText.length() == leftSoftKey) {
                                    inputText = inputText.substring(0, inputText.length() - 1);
                                }
                                inputText = new StringBuffer().append(inputText).append((char) inputChars[keyCharOffsets[digit] + charIndex]).toString();
                            }
                            lastDigitTime = currentTime;
                            rightSoftKey = digit;
                        } else if (keyMatches(key, 196625)) {
                            inputDone = true;
                        } else if (keyMatches(key, 9)) {
                            // Delete on empty text ends input. With text present it removes one
                            // character and breaks any multi-tap run, so the next digit starts a
                            // fresh character.
                            if (inputText.length() == 0) {
                                inputDone = true;
                            }
                            if (inputText.length() > 0) {
                                inputText = inputText.substring(0, inputText.length() - 1);
                                charIndex = 0;
                                blinkState = true;
                            }
                            lastDigitTime = currentTime;
                            rightSoftKey = -1;
                        }
                    }
                } else {
                    if (menuFlags != 0) {
                        if (menuFlags == 0) {
                            continue;
                        }
                        boolean handled;
                        if ((menuFlags & 1) == 1) {
                            if (keyMatches(key, 131085)) {
                                scrollPage(4);
                                handled = true;
                            } else if (keyMatches(key, 131087)) {
                                scrollPage(2);
                                handled = true;
                            } else {
                                handled = false;
                            }
                        } else {
                            handled = false;
                        }
                        if (handled) {
                            continue;
                        }
                    }
                    // Both flags are cleared before handleKeyPress so the test below sees only
                    // what this press set.
                    keyConsumed = false;
                    keyForwarded = false;
                    if (!timeUp) {
                        heldKey = key;
                        spriteCount = 0;
                        repeatTime = currentTime;
                        handleNavigation(key);
                    }
                    // The key is passed to the screen or scene handler unless the press handler
                    // consumed it while an object is selected or forwarded it.
                    if (!keyConsumed || focusIndex == -1 && !keyForwarded) {
                        if (!inScene) {
                            handleMenuKey(key);
                        } else {
                            updateKeyState(key);
                        }
                    }
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
                if (!textInputMode) {
                    keyConsumed = false;
                    if (!timeUp && (!inputLocked && widgetCount > 0)) {
                        if (triggerItemAction(key)) {
                            keyConsumed = true;
                        } else {
                            // Release actions on the selected object fire only while a selection
                            // is active. The second and third actions apply only to objects of
                            // type 1.
                            if (navigationEnabled && focusIndex != -1) {
                                if (keyMatches(key, 131083)) {
                                    runItemCommand(focusIndex, 0, 1);
                                } else if (focusIndex != -1 && widgets[focusIndex].type == 1) {
                                    if (keyMatches(key, 131076)) {
                                        runItemCommand(focusIndex, 1, 1);
                                    } else if (keyMatches(key, 131078)) {
                                        runItemCommand(focusIndex, 2, 1);
                                    }
                                }
                            }
                        }
                    }
                    if (!keyConsumed || focusIndex == -1) {
                        if (!inScene) {
                            // Outside a scene, releases reach handleKeyRelease only on screen mode
                            // 2 with an item selected, and never for key 9.
                            if (leftGap == 2 && !keyMatches(key, 9) && selectedItem >= 0) {
                                repeatKey(key);
                            }
                        } else {
                            repeatKey(key);
                        }
                    }
                }
            }
        }
        keyCount = 0;
    }

    // A mask of 65536 or more names a key list in dataShorts: count in the high half, offset in the low half
    private static boolean isKeyDown(int keyMask) {
        if (keyMask < 65536) {
            if (keyMask < 135) {
                return keyDown[keyMask];
            }
        } else {
            for (int i = 0; i < keyMask >> 16; i++) {
                short key;
                if ((key = gameData[(keyMask & 0xffff) + i]) < 135 && keyDown[key]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same mask encoding as isKeyDown. A mask below 65536 is a single code compared
     * exactly, with no range check.
     */
    private static boolean keyMatches(int key, int keyMask) {
        if (keyMask < 65536) {
            if (key == keyMask) {
                return true;
            }
            return false;
        }
        for (int i = 0; i < keyMask >> 16; i++) {
            if (gameData[(keyMask & 0xffff) + i] == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * paintDone is cleared before the repaint request. Callers then spin until paint sets it
     * again, so serviceRepaints plus the flag make the frame synchronous.
     */
    private void requestRepaint() {
        paintDone = false;
        paintPending = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        // A paint call not requested through requestRepaint leaves the screen untouched, because
        // paintPending is false.
        fontId = -1;
        if (!paintPending) {
            return;
        }
        paintPending = false;
        graphics = g;
        overlayDrawn = false;
        if (loadingPaint) {
            if (showLoading) {
                String text = texts[18];
                // One to three dots cycle with loadingDots, advanced once per loading paint.
                for (int i = 0; i < 1 + loadingDots % 3; i++) {
                    text = new StringBuffer().append(text).append(".").toString();
                }
                loadingDots++;
                int textWidth;
                // The box is sized for the longest form, the text plus three dots, and adds a
                // quarter of that width. It stays the same size as the dots change; a text width
                // of 80 gives a box of 100.
                int boxWidth = (textWidth = stringWidth2(0, new StringBuffer().append(texts[18]).append("...").toString())) + (textWidth >> 2);
                int height = smallFont.getHeight();
                // The two-line box is centred vertically on y 150. It is drawn as a black shadow
                // offset one pixel left and two down, then a grey fill and a white border.
                int top = 150 - (height >> 1) - height;
                graphics.setColor(0);
                graphics.fillRect(120 - (boxWidth >> 1) - 1, top + 2, boxWidth, height << 1);
                graphics.setColor(7829367);
                graphics.fillRect(120 - (boxWidth >> 1), top, boxWidth, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect(120 - (boxWidth >> 1), top, boxWidth, height << 1);
                drawString(0, text, 120 - (stringWidth2(0, new StringBuffer().append(texts[18]).append("...").toString()) >> 1), 150, 36);
                // The text box is drawn once per request; later loading paints fall back to
                // drawTiledFrame.
                showLoading = false;
            } else {
                drawTiledFrame();
            }
        } else if (textInputMode) {
            drawBackground(-1);
            drawTiledFrame();
            // The input dialog is two font lines plus 36 pixels of padding, centred on 300 / 2.
            // The inner panel is inset 9 pixels on each side.
            int boxHeight = 36 + getFontHeight(8196) + getFontHeight(8196);
            int top = 300 - boxHeight >> 1;
            int left = 120 - (inputBoxWidth >> 1);
            drawPanel(18, left, top, inputBoxWidth, boxHeight, true);
            int innerTop = top + 18 + getFontHeight(8196);
            int innerHeight = boxHeight - (27 + getFontHeight(8196));
            drawPanel(27, left + 9, innerTop, inputBoxWidth - 18, innerHeight, true);
            int labelY = innerTop - getFontHeight(8196);
            drawString(8196, texts[73], 120, labelY, 17);
            int textY = top + 27 + getFontHeight(8196);
            drawString(3, new StringBuffer().append(inputText).append("_").toString(), 120, textY, 17);
            drawSoftKeys(inputMaxLength, 31);
        } else if (!inScene) {
            paintMenu();
        } else {
            paintScene();
        }
        // Items are drawn last unless a screen already drew an overlay during this paint.
        if (!overlayDrawn) {
            drawItems();
        }
        paintDone = true;
    }

    /**
     * Does nothing while a paint is still running; otherwise it forces a loading paint and spins
     * until it completes.
     */
    private static void waitForFrame() {
        if (!paintDone) {
            return;
        }
        needsRepaint = false;
        loadingPaint = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {}
        } while (!paintDone);
        loadingPaint = false;
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMidlet midlet2) {
        super(false);
        midlet = midlet2;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    /**
     * Returns true whenever platformRequest does not throw. The midlet is destroyed only when the
     * platform reports that it must exit before the request can proceed.
     */
    private static boolean openUrl(String url) {
        try {
            if (midlet.platformRequest(url)) {
                destroyMidlet();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void run() {
        initialized = false;
        paintDone = true;
        menuFlags = 0;
        setCommands(0, 0);
        comboCount2 = 0;
        countdownTicks = 0;
        bonusTotal = 0;
        playerName = null;
        try {
            // The resource holds, in order, 3923 bytes, 3965 shorts, 205 ints and then the texts.
            // Reads must follow this order. A failure leaves the remaining tables unfilled and is
            // swallowed silently.
            openResource("i", 0L);
            compressedData = new byte[3923];
            readFully(0, 3923, compressedData);
            gameData = new short[3965];
            for (int i = 0; i < 3965; i++) {
                gameData[i] = resourceStream.readShort();
            }
            randomTable = new int[205];
            for (int i = 0; i < 205; i++) {
                randomTable[i] = resourceStream.readInt();
            }
            loadTexts();
        } catch (Exception e) {}
        gameStarted = false;
        inScene = false;
        loadingPaint = false;
        needsRepaint = false;
        if (!initialized) {
            startTime = (int) System.currentTimeMillis();
            currentTime = 0;
            realTime = 0;
            previousTime = 0;
            resetKeys();
            // A missing options record, or one not exactly 9 bytes, is replaced by nine zero bytes
            // with byte 0 set to 1 and saved. Byte 0 is then cleared in memory only before the
            // options are applied.
            if ((flags = readRecord("ropt")) == null || flags.length != 9) {
                if (flags != null) {
                    flags = null;
                }
                flags = new byte[9];
                for (int i = 0; i < 9; i++) {
                    flags[i] = 0;
                }
                flags[0] = 1;
                saveOptions();
            }
            flags[0] = 0;
            applyOptions(0);
            widgets = new Widget[10];
            drawOrder = new int[10];
            widgetCount = 0;
            focusIndex = -1;
            focusedSprite = -1;
            pendingId = -1;
            horizontalNavigation = false;
            inputLocked = false;
            navigationEnabled = false;
            effects = new Shortcut[10];
            effectCount = 0;
            resetWidgets();
            resetEffects();
            locked = true;
            returnScreen = -1;
            headerVisible = false;
            introShown = false;
            promptTextId = -1;
            resumeScreen = -1;
            pendingDialog = -1;
            promptHidden = false;
            loadPhase = 0;
            screenTimer = 0;
            screenStackSize = 0;
            levelIndex = 0;
            repeatInput = false;
            bonusThresholdTable = null;
            sceneObjectList = new int[16];
            matrixA = new int[4];
            // Sine table: 512 steps per turn, scaled by 4096, built by a recurrence
            short[] table = new short[512];
            // Chebyshev recurrence c(n+1) = 2cos(t)c(n) - c(n-1) in 2^30 fixed point, where
            // 2147321946 / 2^30 is about 2cos(2pi/512). Shifting right by 18 rescales to 4096. It
            // fills indices 128 to 255 with the descending quarter of the sine.
            long previous = 1073741824L;
            long current = 1073660973L;
            table[128] = 4096;
            table[129] = 4095;
            for (int i = 2; i < 128; i++) {
                long next = (current * 2147321946L >> 30) - previous;
                table[i + 128 & 0x1ff] = (short) (int) (next >> 18);
                previous = current;
                current = next;
            }
            // Mirrors that quarter negated into 257 to 384, so table[384] = -4096.
            for (int i = 127; i >= 0; i--) {
                table[384 - i & 0x1ff] = (short) -table[i + 128 & 0x1ff];
            }
            // Fills 385 to 511 and 0 to 127 as the negation of the half a half-turn away. Index
            // 256 is never written, stays 0, and so gives table[0] = 0.
            for (int i = 255; i > 0; i--) {
                table[i + 384 & 0x1ff] = (short) -table[i + 128 & 0x1ff];
            }
            sineTable = table;
            resetKeyState();
            clearSelection();
            dialog = new int[16];
            messagePanel = new int[16];
            clearPanels();
            gameStartTime = currentTime;
            maxLineWidth = 0;
            scanY = 0;
            introTimer = 512;
            discardCount = 1;
            cameraShift = 0;
            pauseTimer = -1;
            weatherActive = false;
            entityData = null;
            flashColors = null;
            initZoom();
            resetTiming();
            unlockedLevels = new int[5];
            activeSlots = new int[11];
            itemTable = new int[14];
            lineD = new int[7];
            doorCounters = new int[7];
            activeFlags = new int[5];
            extraSlots = new int[8];
            bestScores = new int[7];
            gateTable = new int[7];
            animations = new PooledObject[8];
            for (int i = 0; i < 8; i++) {
                animations[i] = new PooledObject();
            }
            animationCount = 0;
            selectedSlot = -1;
            slotStep = 1;
            slotOpen = false;
            slotClosing = false;
            eventTargets = new int[15];
            slotChanged = false;
            activeHint = -1;
            hintIndex = 0;
            gemCount = 0;
            hintStep = 0;
            blocked2 = false;
            hintPending = false;
            opponentTimer = 0;
            hintVisible = false;
            initHints();
            slotPositions = new int[10];
            pushTimer = 6000;
            flagF = false;
            bonusTimer2 = 0;
            flagG = false;
            // These data entries are patched after every load, so they must be set after the
            // tables are read and before any screen uses them.
            gameData[2584] = 39;
            if (flags[7] == 1) {
                gameData[2651] = 0;
            }
            screenChanged = false;
            shakeActive = false;
            loadStrings(0);
            initialized = true;
            loadImageGroup(0);
            imagesLoaded = true;
        }
        gameStarted = false;
        inScene = false;
        loadingPaint = false;
        needsRepaint = false;
        textInputMode = false;
        showLoading = false;
        isHidden2 = false;
        enterMenu();
        startScreen();
        // Clearing gameThread, as stop does, ends this loop. It is rechecked after every step that
        // can block or take time, so the thread exits promptly.
        while (gameThread != null) {
            fadeIn = false;
            while (isHidden2) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) {
                    return;
                }
            }
            updateTiming();
            processKeys();
            if (gameThread == null) {
                return;
            }
            if (menuFlags != 0 && (menuFlags & 1) != 0) {
                // Holding the list keys scrolls 48 pixels per frame step, only when no scroll is
                // already running and the list can still move that way.
                if (isKeyDown(131085) && !isScrollDone() && (itemIndex > 0 || comboCount2 > 0)) {
                    addFling(-frameDelta * 48);
                }
                if (isKeyDown(131087) && !isScrollDone() && itemIndex < commandCount - 1) {
                    addFling(frameDelta * 48);
                }
            }
            if (textInputMode) {
                needsRepaint = true;
            } else {
                if (timeUp) {
                    updateAutoMove(-1);
                }
                // Scroll the view so the selected object stays inside it with a margin
                if (followSelection && focusIndex != -1 && !widgets[focusIndex].fixed) {
                    int objectIndex;
                    int x = getWidgetX(objectIndex = focusIndex) + scrollX;
                    int y = getWidgetY(objectIndex) + scrollY;
                    int width = widgets[objectIndex].width;
                    int height = widgets[objectIndex].height;
                    int dx = 0;
                    int dy = 0;
                    // The left and top checks come after the right and bottom ones. When an object
                    // plus its margins is larger than the view, its left and top edges win.
                    if (x + width + viewMargin > viewX + viewWidth) {
                        dx = viewX + viewWidth - x - width - viewMargin;
                    }
                    if (y + height + viewMargin > viewY + viewHeight) {
                        dy = viewY + viewHeight - y - height - viewMargin;
                    }
                    if (x - viewMargin < viewX) {
                        dx = viewX - x + viewMargin;
                    }
                    if (y - viewMargin < viewY) {
                        dy = viewY - y + viewMargin;
                    }
                    int newScrollX = scrollX + dx;
                    int newScrollY = scrollY + dy;
                    int targetX = clampVertical(newScrollX);
                    int targetY = clampHorizontal(newScrollY);
                    // A change restarts a 400 ms scroll from the current on-screen position, so a
                    // scroll already in progress continues smoothly instead of jumping.
                    if (targetX != scrollX || targetY != scrollY) {
                        scrollDuration = 400;
                        scrollFromX = getLeftScrollPos();
                        scrollFromY = getRightScrollPos();
                        scrollX = targetX;
                        scrollY = targetY;
                        scrollStartTime = currentTime;
                    }
                }
                for (int i = 0; i < widgetCount; i++) {
                    switch (widgets[i].type) {
                        case 1:
                            {
                                Widget sprite = widgets[i];
                                int state;
                                // Restarts animation 11 only when the looked-up state differs from
                                // the value cached in values[8].
                                if ((state = selectedIndexOf(widgets[i].id)) != sprite.data[8]) {
                                    fireEvent(i, 11);
                                }
                                sprite.data[8] = state;
                                break;
                            }
                        default:
                            break;
                    }
                }
                if (!isKeyDown(heldKey)) {
                    heldKey = 0;
                } else {
                    // Key repeat: first after 400 ms, then every 100 ms
                    int heldTime;
                    // Repeats fire first when the key has been held more than 400 ms, then every
                    // 100 ms. Starting at 0, they come after 400, 500, 600 and so on. The loop
                    // catches up on several repeats after a long frame.
                    while ((heldTime = currentTime - repeatTime) > 400 && spriteCount < 1 || heldTime > 100 && spriteCount >= 1) {
                        handleNavigation(heldKey);
                        if (spriteCount < 1) {
                            repeatTime += 400;
                        } else {
                            repeatTime += 100;
                        }
                        spriteCount++;
                    }
                }
            }
            if (inScene) {
                boolean running;
                if (sceneFinished) {
                    sceneExited = true;
                    running = false;
                } else {
                    if (sceneLoadRequested) {
                        // A pending scene loads only once its delay has reached zero. The request
                        // flag is cleared either way.
                        if (musicId >= 0 && musicLoopCount == 0) {
                            int scene = musicId;
                            musicId = -1;
                            playMusic(scene, 0);
                        }
                        sceneLoadRequested = false;
                    }
                    tick(frameDelta);
                    needsRepaint = !sceneFinished;
                    if (!sceneFinished) {
                        running = true;
                    } else {
                        running = false;
                    }
                }
                // Ending a scene waits a second, drops queued keys and returns to the menu.
                // transitioning is set for the whole switch.
                if (!running) {
                    transitioning = true;
                    if (gameThread == null) {
                        return;
                    }
                    delay(1000);
                    resetKeys();
                    gameStarted = false;
                    inScene = false;
                    needsRepaint = false;
                    enterMenu();
                    startScreen();
                    transitioning = false;
                }
            } else if (!updateMenu()) {
                transitioning = true;
                if (gameThread == null) {
                    return;
                }
                needsRepaint = false;
                inScene = true;
                // The first leave from the menu starts the game. Later leaves resume and restore
                // the dialog and menu state saved when the menu was entered.
                if (!gameStarted) {
                    clearStrings(2);
                    pendingText = null;
                    resetKeys();
                    gameStarted = true;
                    loadResources();
                } else if (savedDialogText != null) {
                    layoutText(levelIndex3, lastLineY, savedDialogText, alignMode, lastPage, false, restartRequested);
                    boxX = savedBoxX;
                    boxY = savedBoxY;
                    boxWidth = savedBoxWidth;
                    boxHeight = savedBoxHeight;
                    textX = savedMenuSelection;
                    textY = savedMenuScroll;
                    menuFlags = cursorRow;
                }
                startScreen();
                transitioning = false;
            }
            if (gameThread == null) {
                return;
            }
            loadSounds();
            if (needsRepaint) {
                instance.requestRepaint();
                // Spins until the paint finishes and no further repaint was requested during it.
                do {
                    repaintRequested = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {}
                } while (!paintDone || repaintRequested);
                needsRepaint = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception e) {}
            }
            // Only on menu screens while idle, and at most once per 10 s window measured from
            // lastWaitTime, the thread sleeps on waitLock for up to 10 s unless notified.
            if (!inScene & fadeIn & lastWaitTime + 10000 < (int) System.currentTimeMillis()) {
                synchronized (keyLock) {
                    try {
                        keyLock.wait(10000L);
                    } catch (Exception e) {
                        lastWaitTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void stop() {
        gameThread = null;
        stopAllSounds();
        closeResource();
    }

    private static void destroyMidlet() {
        midlet.destroyApp(false);
    }

    private static void restartGame() {
        stopAllSounds();
        inScene = false;
        enterMenu();
    }

    private static void enterMenu() {
        // On first launch it shows screen 7 and skips the normal menu setup.
        if (locked) {
            loadImageGroup(1);
            loadStrings(1);
            flags[0] = 0;
            openScreen(7);
            return;
        }
        keySoftLeft = false;
        selectedItem = -1;
        // Returning from a running game goes to the saved resume screen, used once, or to screen
        // 2.
        if (gameStarted) {
            if (resumeScreen != -1) {
                pushScreen(resumeScreen);
                resumeScreen = -1;
            } else {
                pushScreen(2);
            }
            stopAllSounds();
            return;
        }
        loadStrings(2);
        if (!introShown) {
            try {
                String appProperty;
                // A missing or empty app property, or an error reading it, sets data entry 2599 to
                // 2.
                if ((appProperty = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || appProperty.equals("")) {
                    gameData[2599] = 2;
                }
            } catch (Exception e) {
                gameData[2599] = 2;
            }
            int position = indexOfValue(0, 14);
            short listBase = gameData[2529];
            short value = gameData[2448 + (listBase + 4 + position)];
            int newEntry = 13;
            int insertAt = indexOfValue(0, value);
            short base = gameData[0 + 2529];
            // Shift the list entries up to make room for the new one
            for (int i = gameData[2448 + (base + 2)] - 1; i > insertAt; i--) {
                gameData[2448 + (base + i + 3)] = gameData[2448 + (base + i + 2)];
            }
            gameData[2448 + (base + insertAt + 3)] = (short) newEntry;
            if (!introShown) {
                showIntro();
                sceneExited = false;
                introShown = true;
            }
        }
        openScreen(0);
        // A pending return screen replaces screen 0 and is used only once.
        if (returnScreen != -1) {
            openScreen(returnScreen);
            returnScreen = -1;
        }
    }

    // Empties the key-shortcut list (the class's "effects") before any screen adds its own
    private static void resetEffects() {
        for (int i = 0; i < effects.length; i++) {
            effects[i] = null;
        }
        effectCount = 0;
    }

    // Reads the always-loaded texts that follow the int table in "i" (those before text pack 0)
    private static void loadTexts() throws Exception {
        for (int i = 0; i < gameData[1344]; i++) {
            texts[i] = resourceStream.readUTF();
        }
        closeResource();
    }

    // Applies option byte n: option 0 (sound) silences everything when off, else loads the requested sounds
    private static void applyOptions(int option) {
        if (option == 0) {
            if (flags[0] == 0) {
                stopAllSounds();
            } else {
                loadSounds();
            }
        }
    }

    // Sets the left and right soft-key labels (text ids, -1 for none) that handleInput draws
    private static void setCommands(int left, int right) {
        musicTrack = left;
        menuTopMargin = right;
    }

    // Draws the soft-key labels (text ids, -1 for none) in the bottom corners
    private static void drawSoftKeys(int left, int right) {
        if (left != -1) {
            drawString(3, texts[left], 2, 298, 36);
        }
        if (right != -1) {
            drawString(3, texts[right], 238, 298, 40);
        }
    }

    // Sleeps about ms milliseconds, returning early once stop clears gameThread
    private static void delay(int ms) {
        long end = System.currentTimeMillis() + ms;
        while (gameThread != null && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10L);
            } catch (Exception e) {}
        }
    }

    // Position of value among the items of menu list n (-1 if absent)
    private static int indexOfValue(int list, int value) {
        int base = gameData[2529 + list];
        for (int i = 0; i < gameData[2448 + (base + 2)]; i++) {
            if (gameData[2448 + (base + i + 3)] == value) {
                return i;
            }
        }
        return -1;
    }

    // Puts the zoom effect at rest: full scale, no target, not running
    private static void initZoom() {
        introTimer = 512;
        pauseTimer = -1;
        weatherActive = false;
    }

    // Starts with every hint slot empty and no hint active
    private static void initHints() {
        for (int i = 0; i < eventTargets.length; i++) {
            eventTargets[i] = -1;
        }
        activeHint = -1;
    }

    // Arms the splash (screen 0) for its full 6000 ms run, once per start
    private static void showIntro() {
        splashTimer = 6000;
    }

    // Marks the shown screen as newly entered, so the next frame rebuilds its layout and repaints
    private static void startScreen() {
        screenChanged = true;
        screenTimer = 0;
        needsRepaint = true;
    }

    // Ends an automatic view move once its eased scroll has run; unless index is -1 that widget then takes the focus
    private static void updateAutoMove(int index) {
        if (currentTime - scrollStartTime >= scrollDuration) {
            timeUp = false;
            if (index != -1) {
                setFocus(index);
            }
        }
    }

    // One menu-loop frame: the first-launch question, the splash, the title and the pause menu
    // run here; any other screen (the main menu 2000 and the game) leaves for the scene.
    private static boolean updateMenu() {
        int screen = currentScreen();
        if (screen != 7 && screen != 0 && screen != 1000 && screen != 2) {
            return false;
        }
        if (screen != 7) {
            // The splash counts down and fakes a key in the state machine's update.
            tick(frameDelta);
        }
        needsRepaint = true;
        return true;
    }

    // Menu-loop keys: on 7 confirm turns sound on and back leaves it off; the other menu screens
    // take the actions of the game's own key mapping
    private static void handleMenuKey(int key) {
        boolean confirm = keyMatches(key, 131083) || keyMatches(key, 196625);
        if (currentScreen() != 7) {
            updateKeyState(key);
        } else if (confirm || keyMatches(key, 9)) {
            flags[0] = (byte) (confirm ? 1 : 0);
            saveOptions();
            applyOptions(0);
            locked = false;
            enterMenu();
            startScreen();
        }
    }

    // Paints the menu loop's screen: the first-launch question (text pack 1) with Yes/No, or the
    // shown screen as the scene paints it
    private static void paintMenu() {
        if (currentScreen() != 7) {
            paintScene();
            return;
        }
        drawBackground(-1);
        drawTiledFrame();
        drawString(3, texts[gameData[1345]], 120, 130, 3);
        drawString(0, texts[gameData[1345] + 1], 120, 150, 17);
        drawSoftKeys(29, 30);
    }

    // Paints the shown screen: a menu screen as its backdrop, header and list with the soft keys,
    // any other as the game paints it
    private static void paintScene() {
        int screen = currentScreen();
        if (menuListOf(screen) == -1) {
            paintScreen(screen);
            return;
        }
        drawMenuBackground();
        handleInput();
    }

    // The data list that a menu screen shows: the title 1000, the main menu 2000, the pause menu 2
    private static int menuListOf(int screen) {
        return screen == 1000 ? 4 : screen == 2000 ? 0 : screen == 2 ? 2 : -1;
    }

    // Shows data menu list n: its shown entries go to menuItems, its title to the header (list 0
    // has the logo instead) and the selection to the first entry
    private static void openMenuList(int list) {
        int base = gameData[2529 + list];
        int count = 0;
        for (int i = 0; i < gameData[2448 + (base + 2)]; i++) {
            int entry = gameData[2448 + (base + i + 3)];
            // State 2 hides an entry.
            if (entry >= 0 && gameData[2545 + (entry << 2) + 2] != 2 && count < menuItems.length) {
                menuItems[count++] = entry;
            }
        }
        for (int i = count; i < menuItems.length; i++) {
            menuItems[i] = -1;
        }
        headerIndex = list;
        headerHeights[list] = list == 0 || list == 4 ? 0 : 1;
        promptTextId = gameData[2448 + base];
        headerVisible = true;
        leftGap = 0;
        selectedItem = 0;
        musicTrack = 25;
        menuTopMargin = list == menuListOf(currentScreen()) ? -1 : 5;
    }

    // Runs one action on the shown menu list: up and down move the selection, confirm chooses the
    // entry, the right soft key goes back to the screen's own list
    private static void menuAction(int action) {
        int count = 0;
        while (count < menuItems.length && menuItems[count] != -1) {
            count++;
        }
        if (action == 2 && dirY != 0 && count > 0) {
            selectedItem = (selectedItem + dirY + count) % count;
            playEffect(2);
        } else if ((action == 1 || action == 3) && count > 0) {
            chooseMenuEntry(menuItems[selectedItem]);
        } else if (action == 4 && headerIndex != menuListOf(currentScreen())) {
            openMenuList(menuListOf(currentScreen()));
        }
    }

    // Carries out menu entry e: kind 1 opens the list named in its option, kind 4 switches its
    // option byte, kind 0 is the entry's own action
    private static void chooseMenuEntry(int entry) {
        int kind = gameData[2545 + (entry << 2)];
        int option = gameData[2545 + (entry << 2) + 1];
        if (kind == 1) {
            openMenuList(option);
            return;
        }
        if (kind == 4) {
            flags[option] = (byte) (flags[option] == 1 ? 0 : 1);
            saveOptions();
            applyOptions(option);
            return;
        }
        switch (entry) {
            case 0:
                // Adventure: setupScreen(2000) then jumps to the world map
                selectChallengeMode();
                showScreen(2000, true);
                break;
            case 1:
                // Free play: the same jump goes to the mode and level list
                gameTime = 16;
                playType = 1;
                showScreen(2000, true);
                break;
            case 2:
                pushScreen(2144);
                break;
            case 3:
                pushScreen(2160);
                break;
            case 5:
            case 14:
                // Help and About are the two texts of text pack 2, shown in the message box
                showMessage(texts[gameData[1346] + (entry == 5 ? 0 : 1)]);
                break;
            case 7:
                destroyMidlet();
                break;
            case 8:
                popScreen();
                break;
            case 9:
                popScreen();
                resetForMenu();
                break;
            case 13:
                openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"));
                break;
            case 15:
                resetSettings();
                break;
            case 18:
                resetAll();
                saveState();
                openMenuList(menuListOf(currentScreen()));
                break;
            case 24:
                // Start leaves the menu loop for the main menu, which loads the game
                openScreen(2000);
                break;
            default:
                // Back and No return to the screen's own list
                openMenuList(menuListOf(currentScreen()));
                break;
        }
    }

    // Draws the shown list's entries as rows under the header, as many as fit, keeping the
    // selected one in view
    private static void drawMenuList() {
        int rowHeight = menuTop();
        int top = headerHeight();
        int rows = (300 - max(getFontHeight(3), 36) - top) / rowHeight;
        int count = 0;
        while (count < menuItems.length && menuItems[count] != -1) {
            count++;
        }
        int first = max(0, min(selectedItem - (rows >> 1), count - rows));
        int shown = min(rows, count);
        int y = top + (300 - max(getFontHeight(3), 36) - top - shown * rowHeight >> 1);
        for (int i = 0; i < shown; i++) {
            paintElement(1100, menuItems[first + i], 120, y + i * rowHeight, 0, rowHeight);
        }
    }
}
