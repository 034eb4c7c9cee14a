import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pngTable;
    private static int pngOffset;
    private static int pngLength;
    private static byte[] plteTag = "PLTE".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[86938];
    private static int imageBufferPos;
    private static int imageBufferLength;
    private static int paletteLength;
    private static byte[] resourceBuffer = new byte[86938];
    private static int resourceReadPos = 0;
    private static int resourceLength = 0;
    private static Player player;
    private static Object[] sounds;
    private static boolean soundPlaying = false;
    private static Font smallFont = Font.getFont(64, 0, 8);
    private static Font mediumFont = Font.getFont(64, 0, 0);
    private static Font boldFont = Font.getFont(32, 1, 0);
    private static Font systemFont = Font.getFont(0, 0, 8);
    private static int lastKeyCode;
    private static int paintState = -1;
    private static int pendingPaintState = -1;
    private static Graphics offscreenGraphics = null;
    private static int frameCount;
    private static int frameDelay;
    private static int currentTime;
    private static int previousTime;
    private static int frameStep;
    private static boolean textChanged;
    private static int tickCount;
    private static int elapsedTotal;
    private static int elapsedFrame;
    private static int frameStartTime;
    private static int lastFrameTime;
    private static int startTime;
    private static int[] clipRect = new int[4];
    private static byte[] options;
    private static byte[] dataBytes;
    private static short[] dataShorts;
    private static int[] dataInts;
    private static boolean initialized;
    private static boolean ready;
    private static boolean showLoading;
    private static int loadingDots;
    private static DataInputStream dataStream;
    private static String[] texts = new String[267];
    private static int[] keyQueue = new int[20];
    private static boolean[] keyDown = new boolean[135];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyQueueSize = 0;
    private static boolean repaintRequested;
    private static Graphics graphics;
    private static boolean paintPending = false;
    private static boolean paintDone;
    private static boolean gameStarted;
    private static boolean inScene;
    private static boolean loadingPaint;
    public static boolean paused;
    private static boolean needsRepaint;
    private static boolean transitioning = false;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastWaitTime;
    private static Object waitLock = new Object();
    private static boolean idle;
    private static boolean firstLaunch;
    private static boolean promptShown;
    private static boolean promptPending;
    private static boolean introShown;
    private static int currentEvent;
    private static String pendingText;
    private static int selectedItem;
    private static int screenMode;
    private static int queuedScreen;
    private static int previousScreen;
    private static int returnScreen;
    private static int resumeScreen;
    private static int pendingDialog;
    private static boolean selectionActive;
    private static Effect[] effects;
    private static int effectCount;
    private static int effectIndex;
    private static int lastKey;
    private static int heldKey;
    private static int repeatCount;
    private static int repeatTime;
    private static boolean keyConsumed;
    private static boolean keyForwarded;
    private static int objectCount;
    private static Sprite[] objects;
    private static int[] objectOrder;
    private static int hoverObject;
    private static int selectedObject;
    private static boolean inputLocked;
    private static boolean dragging;
    private static boolean autoMoving;
    private static int hoverIndex;
    private static boolean overlayDrawn;
    private static int scrollX;
    private static int scrollY;
    private static int scrollFromX;
    private static int scrollFromY;
    private static int scrollStartTime;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static boolean followSelection;
    private static int viewMargin;
    private static int scrollDuration;
    private static int listOffset;
    private static int listTop;
    private static int listStart;
    private static int listEnd;
    private static int menuFlags;
    private static int savedMenuFlags;
    private static String menuTitle;
    private static int itemCount;
    private static int savedDialogX;
    private static int savedDialogY;
    private static int savedDialogWidth;
    private static int savedDialogHeight;
    private static String savedDialogText;
    private static boolean savedDialogFlag;
    private static int savedMenuLeft;
    private static int savedMenuTop;
    private static int savedMenuRight;
    private static int savedMenuBottom;
    private static int savedMenuSelection;
    private static int savedMenuScroll;
    private static int menuLeft;
    private static int menuTop;
    private static int menuRight;
    private static int menuBottom;
    private static int menuSelection;
    private static int menuScroll;
    private static int itemIndex;
    private static String inputText;
    private static int inputSoftKeys;
    private static boolean textInputMode;
    private static int inputMaxLength;
    private static int lastDigit;
    private static int lastDigitTime;
    private static int charIndex;
    private static byte[] keyCharOffsets;
    private static byte[] keyChars;
    private static boolean inputDone;
    private static int pendingScene;
    private static int pendingSceneDelay;
    private static boolean sceneLoadRequested;
    private static boolean sceneFinished;
    private static boolean sceneExited;
    private static int[] sceneVars;
    private static int sceneTimer;
    private static int sceneFrame;
    private static int[] channelValues;
    private static int[] channelTargets;
    private static int sceneStep;
    private static int[] sceneData;
    private static int sceneFlags;
    private static boolean sceneLooping;
    private static boolean flashActive;
    private static boolean shakeActive;
    private static short[] sineTable;
    private static int[] colorComponents;
    private static int[] paletteFrom;
    private static int[] paletteTo;
    private static int timerValue;
    private static int timerLimit;
    private static boolean timerRunning;
    private static boolean timerExpired;
    private static int zoomX;
    private static int zoomY;
    private static int zoomScale;
    private static int zoomStep;
    private static int zoomAngle;
    private static int zoomTarget;
    private static boolean zoomActive;
    private static PooledObject[] pool;
    private static int poolCount;
    private static int[] counterTable;
    private static int[] statTable;
    private static int[] itemTable;
    private static int[] flagTable;
    private static int[] leftSlots;
    private static int[] rightSlots;
    private static int[] upperSlots;
    private static int[] lowerSlots;
    private static int[] rowTable;
    private static int[] columnTable;
    private static int hintCount;
    private static boolean hintShown;
    private static int hintTimer;
    private static int inputBoxWidth;

    /**
     * Drains the key queue in arrival order and empties it at the end, so each queued press or
     * release is handled exactly once per frame.
     */
    private static void processKeys() {
        for (int index = 0; index < keyQueueSize; index++) {
            int key = keyQueue[index];
            if (keyQueuePressed[index]) {
                keyDown[key] = true;
                if (textInputMode) {
                    if (keyMatches(key, 25)) {
                        lastDigit = -1;
                    } else {
                        int offset;
                        int digit;
                        // Keys 78 to 87 map to digits 0 to 9 for multi-tap text entry; any other
                        // key gives -1 and falls through to the confirm and delete checks.
                        if ((digit = (offset = key - 78) >= 0 && offset <= 9 ? offset : -1) != -1) {
                            // Multi-tap entry: the same digit pressed again within a second cycles its characters
                            if (lastDigit == digit && currentTime - lastDigitTime < 1000) {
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
                                inputText = new StringBuffer().append(inputText).append((char) keyChars[keyCharOffsets[digit] + charIndex]).toString();
                            } else if (lastDigit != digit || currentTime - lastDigitTime >= 1000) {
                                charIndex = 0;
                                // A new character at full length drops the last one first, so the
                                // text never exceeds inputMaxLength and the newest character
                                // always replaces the final one.
                                if (inputText.length() == inputMaxLength) {
                                    inputText = inputText.substring(0, inputText.length() - 1);
                                }
                                inputText = new StringBuffer().append(inputText).append((char) keyChars[keyCharOffsets[digit] + charIndex]).toString();
                            }
                            lastDigitTime = currentTime;
                            lastDigit = digit;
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
                                textChanged = true;
                            }
                            lastDigitTime = currentTime;
                            lastDigit = -1;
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
                                moveMenuCursor(4);
                                handled = true;
                            } else if (keyMatches(key, 131087)) {
                                moveMenuCursor(2);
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
                    if (!autoMoving) {
                        heldKey = key;
                        repeatCount = 0;
                        repeatTime = currentTime;
                        handleKeyPress(key);
                    }
                    // The key is passed to the screen or scene handler unless the press handler
                    // consumed it while an object is selected or forwarded it.
                    if (!keyConsumed || selectedObject == -1 && !keyForwarded) {
                        if (!inScene) {
                            handleKey(key);
                        } else {
                            handleSceneKey(key);
                        }
                    }
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
                if (!textInputMode) {
                    keyConsumed = false;
                    if (!autoMoving && (!inputLocked && objectCount > 0)) {
                        if (handleCursorRelease(key)) {
                            keyConsumed = true;
                        } else {
                            // Release actions on the selected object fire only while a selection
                            // is active. The second and third actions apply only to objects of
                            // type 1.
                            if (selectionActive && selectedObject != -1) {
                                if (keyMatches(key, 131083)) {
                                    triggerObjectAction(selectedObject, 0, 1);
                                } else if (selectedObject != -1 && objects[selectedObject].type == 1) {
                                    if (keyMatches(key, 131076)) {
                                        triggerObjectAction(selectedObject, 1, 1);
                                    } else if (keyMatches(key, 131078)) {
                                        triggerObjectAction(selectedObject, 2, 1);
                                    }
                                }
                            }
                        }
                    }
                    if (!keyConsumed || selectedObject == -1) {
                        if (!inScene) {
                            // Outside a scene, releases reach handleKeyRelease only on screen mode
                            // 2 with an item selected, and never for key 9.
                            if (screenMode == 2 && !keyMatches(key, 9) && selectedItem >= 0) {
                                handleKeyRelease(key);
                            }
                        } else {
                            handleKeyRelease(key);
                        }
                    }
                }
            }
        }
        keyQueueSize = 0;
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
                if ((key = dataShorts[(keyMask & 0xffff) + i]) < 135 && keyDown[key]) {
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
            if (dataShorts[(keyMask & 0xffff) + i] == key) {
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
        paintState = -1;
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
                int boxWidth = (textWidth = stringWidth(0, new StringBuffer().append(texts[18]).append("...").toString())) + (textWidth >> 2);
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
                drawString(0, text, 120 - (stringWidth(0, new StringBuffer().append(texts[18]).append("...").toString()) >> 1), 150, 36);
                // The text box is drawn once per request; later loading paints fall back to
                // drawLoadingFrame.
                showLoading = false;
            } else {
                drawLoadingFrame();
            }
        } else if (textInputMode) {
            drawCurrentScreen(-1);
            drawHeaderButtons();
            // The input dialog is two font lines plus 36 pixels of padding, centred on 300 / 2.
            // The inner panel is inset 9 pixels on each side.
            int boxHeight = 36 + fontHeight(8196) + fontHeight(8196);
            int top = 300 - boxHeight >> 1;
            int left = 120 - (inputBoxWidth >> 1);
            drawPanel(18, left, top, inputBoxWidth, boxHeight, true);
            int innerTop = top + 18 + fontHeight(8196);
            int innerHeight = boxHeight - (27 + fontHeight(8196));
            drawPanel(27, left + 9, innerTop, inputBoxWidth - 18, innerHeight, true);
            int labelY = innerTop - fontHeight(8196);
            drawString(8196, texts[73], 120, labelY, 17);
            int textY = top + 27 + fontHeight(8196);
            drawString(3, new StringBuffer().append(inputText).append("_").toString(), 120, textY, 17);
            drawSoftKeys(inputSoftKeys, 31);
        } else if (!inScene) {
            paintScreen();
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
        listOffset = 0;
        listEnd = 0;
        listStart = 0;
        menuTitle = null;
        try {
            // The resource holds, in order, 3923 bytes, 3965 shorts, 205 ints and then the texts.
            // Reads must follow this order. A failure leaves the remaining tables unfilled and is
            // swallowed silently.
            openResource("i", 0L);
            dataBytes = new byte[3923];
            readBytes(0, 3923, dataBytes);
            dataShorts = new short[3965];
            for (int i = 0; i < 3965; i++) {
                dataShorts[i] = dataStream.readShort();
            }
            dataInts = new int[205];
            for (int i = 0; i < 205; i++) {
                dataInts[i] = dataStream.readInt();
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
            elapsedTotal = 0;
            elapsedFrame = 0;
            clearKeys();
            // A missing options record, or one not exactly 9 bytes, is replaced by nine zero bytes
            // with byte 0 set to 1 and saved. Byte 0 is then cleared in memory only before the
            // options are applied.
            if ((options = loadRecord("ropt")) == null || options.length != 9) {
                if (options != null) {
                    options = null;
                }
                options = new byte[9];
                for (int i = 0; i < 9; i++) {
                    options[i] = 0;
                }
                options[0] = 1;
                saveOptions();
            }
            options[0] = 0;
            applyOptions(0);
            objects = new Sprite[10];
            objectOrder = new int[10];
            objectCount = 0;
            selectedObject = -1;
            hoverObject = -1;
            hoverIndex = -1;
            dragging = false;
            inputLocked = false;
            selectionActive = false;
            effects = new Effect[10];
            effectCount = 0;
            resetObjects(true);
            resetEffects();
            firstLaunch = true;
            returnScreen = -1;
            promptPending = false;
            introShown = false;
            queuedScreen = -1;
            resumeScreen = -1;
            pendingDialog = -1;
            promptShown = false;
            sceneStep = 0;
            sceneFrame = 0;
            sceneTimer = 0;
            sceneFlags = 0;
            sceneLooping = false;
            sceneData = null;
            sceneVars = new int[16];
            colorComponents = new int[4];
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
            initSceneState();
            initTransitions();
            channelValues = new int[16];
            channelTargets = new int[16];
            initChannels();
            gameStartTime = currentTime;
            zoomX = 0;
            zoomY = 0;
            zoomScale = 512;
            zoomStep = 1;
            zoomAngle = 0;
            zoomTarget = -1;
            zoomActive = false;
            paletteFrom = null;
            paletteTo = null;
            initZoom();
            initTimers();
            statTable = new int[5];
            itemTable = new int[11];
            flagTable = new int[14];
            leftSlots = new int[7];
            rightSlots = new int[7];
            columnTable = new int[5];
            rowTable = new int[8];
            upperSlots = new int[7];
            lowerSlots = new int[7];
            pool = new PooledObject[8];
            for (int i = 0; i < 8; i++) {
                pool[i] = new PooledObject();
            }
            poolCount = 0;
            selectedSlot = -1;
            slotStep = 1;
            slotOpen = false;
            slotClosing = false;
            slotValues = new int[15];
            slotChanged = false;
            activeHint = -1;
            hintIndex = 0;
            hintCount = 0;
            hintStep = 0;
            hintShown = false;
            hintPending = false;
            hintTimer = 0;
            hintVisible = false;
            initHints();
            counterTable = new int[10];
            timerLimit = 6000;
            timerRunning = false;
            timerValue = 0;
            timerExpired = false;
            // These data entries are patched after every load, so they must be set after the
            // tables are read and before any screen uses them.
            dataShorts[2584] = 39;
            if (options[7] == 1) {
                dataShorts[2651] = 0;
            }
            flashActive = false;
            shakeActive = false;
            loadTextPack(0);
            initialized = true;
            loadImages(0);
            ready = true;
        }
        gameStarted = false;
        inScene = false;
        loadingPaint = false;
        needsRepaint = false;
        textInputMode = false;
        showLoading = false;
        paused = false;
        enterMenu();
        startScreen();
        // Clearing gameThread, as stop does, ends this loop. It is rechecked after every step that
        // can block or take time, so the thread exits promptly.
        while (gameThread != null) {
            idle = false;
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) {
                    return;
                }
            }
            pollInput();
            processKeys();
            if (gameThread == null) {
                return;
            }
            if (menuFlags != 0 && (menuFlags & 1) != 0) {
                // Holding the list keys scrolls 48 pixels per frame step, only when no scroll is
                // already running and the list can still move that way.
                if (isKeyDown(131085) && !isScrolling() && (itemIndex > 0 || listOffset > 0)) {
                    scrollList(-frameStep * 48);
                }
                if (isKeyDown(131087) && !isScrolling() && itemIndex < itemCount - 1) {
                    scrollList(frameStep * 48);
                }
            }
            if (textInputMode) {
                needsRepaint = true;
            } else {
                if (autoMoving) {
                    updateAutoMove(-1);
                }
                // Scroll the view so the selected object stays inside it with a margin
                if (followSelection && selectedObject != -1 && !objects[selectedObject].fixed) {
                    int objectIndex;
                    int x = objectX(objectIndex = selectedObject) + scrollX;
                    int y = objectY(objectIndex) + scrollY;
                    int width = objects[objectIndex].width;
                    int height = objects[objectIndex].height;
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
                    int targetX = clampScrollX(newScrollX);
                    int targetY = clampScrollY(newScrollY);
                    // A change restarts a 400 ms scroll from the current on-screen position, so a
                    // scroll already in progress continues smoothly instead of jumping.
                    if (targetX != scrollX || targetY != scrollY) {
                        scrollDuration = 400;
                        scrollFromX = currentScrollX();
                        scrollFromY = currentScrollY();
                        scrollX = targetX;
                        scrollY = targetY;
                        scrollStartTime = currentTime;
                    }
                }
                for (int i = 0; i < objectCount; i++) {
                    switch (objects[i].type) {
                        case 1:
                            {
                                Sprite sprite = objects[i];
                                int state;
                                // Restarts animation 11 only when the looked-up state differs from
                                // the value cached in values[8].
                                if ((state = lookupState(objects[i].stateKey)) != sprite.values[8]) {
                                    setObjectAnimation(i, 11);
                                }
                                sprite.values[8] = state;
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
                    while ((heldTime = currentTime - repeatTime) > 400 && repeatCount < 1 || heldTime > 100 && repeatCount >= 1) {
                        handleKeyPress(heldKey);
                        if (repeatCount < 1) {
                            repeatTime += 400;
                        } else {
                            repeatTime += 100;
                        }
                        repeatCount++;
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
                        if (pendingScene >= 0 && pendingSceneDelay == 0) {
                            int scene = pendingScene;
                            pendingScene = -1;
                            loadScene(scene, 0);
                        }
                        sceneLoadRequested = false;
                    }
                    updateScene(frameStep);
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
                    clearKeys();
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
                    releaseResources(2);
                    pendingText = null;
                    clearKeys();
                    gameStarted = true;
                    startGame();
                } else if (savedDialogText != null) {
                    showDialog(savedDialogX, savedDialogY, savedDialogText, savedDialogWidth, savedDialogHeight, false, savedDialogFlag);
                    menuLeft = savedMenuLeft;
                    menuTop = savedMenuTop;
                    menuRight = savedMenuRight;
                    menuBottom = savedMenuBottom;
                    menuSelection = savedMenuSelection;
                    menuScroll = savedMenuScroll;
                    menuFlags = savedMenuFlags;
                }
                startScreen();
                transitioning = false;
            }
            if (gameThread == null) {
                return;
            }
            updateSound();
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
            if (!inScene & idle & lastWaitTime + 10000 < (int) System.currentTimeMillis()) {
                synchronized (waitLock) {
                    try {
                        waitLock.wait(10000L);
                    } catch (Exception e) {
                        lastWaitTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void stop() {
        gameThread = null;
        stopSound();
        closeResources();
    }

    private static void destroyMidlet() {
        midlet.destroyApp(false);
    }

    private static void restartGame() {
        stopSound();
        inScene = false;
        enterMenu();
    }

    private static void enterMenu() {
        // On first launch it shows screen 7 and skips the normal menu setup.
        if (firstLaunch) {
            loadImages(1);
            loadTextPack(1);
            options[0] = 0;
            showScreen(7);
            return;
        }
        menuOpen = false;
        selectedItem = -1;
        // Returning from a running game goes to the saved resume screen, used once, or to screen
        // 2.
        if (gameStarted) {
            if (resumeScreen != -1) {
                setScreen(resumeScreen);
                resumeScreen = -1;
            } else {
                setScreen(2);
            }
            stopSound();
            return;
        }
        loadTextPack(2);
        if (!introShown) {
            try {
                String appProperty;
                // A missing or empty app property, or an error reading it, sets data entry 2599 to
                // 2.
                if ((appProperty = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || appProperty.equals("")) {
                    dataShorts[2599] = 2;
                }
            } catch (Exception e) {
                dataShorts[2599] = 2;
            }
            int position = indexOfValue(0, 14);
            short listBase = dataShorts[2529];
            short value = dataShorts[2448 + (listBase + 4 + position)];
            int newEntry = 13;
            int insertAt = indexOfValue(0, value);
            short base = dataShorts[0 + 2529];
            // Shift the list entries up to make room for the new one
            for (int i = dataShorts[2448 + (base + 2)] - 1; i > insertAt; i--) {
                dataShorts[2448 + (base + i + 3)] = dataShorts[2448 + (base + i + 2)];
            }
            dataShorts[2448 + (base + insertAt + 3)] = (short) newEntry;
            if (!introShown) {
                showIntro();
                sceneExited = false;
                introShown = true;
            }
        }
        setScreen(0);
        // A pending return screen replaces screen 0 and is used only once.
        if (returnScreen != -1) {
            setScreen(returnScreen);
            returnScreen = -1;
        }
    }
}
