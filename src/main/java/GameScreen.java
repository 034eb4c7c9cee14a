import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// The game's canvas: the whole game's state and logic, as static fields and methods.
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int crc;
    private static int pngLength;
    private static int pngSize;
    private static byte[] chunkTypeHeader = "IHDR".getBytes();
    private static byte[] pltChunkType = "PLTE".getBytes();
    private static byte[] transparencyChunkTag = "tRNS".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static short[][] palettes;
    private static boolean palettesLoaded = false;
    private static byte[] chunkData = new byte[4096];
    private static byte[] imageData = new byte[86938];
    private static int paletteIndex;
    private static boolean transposed;
    private static int frameWidth;
    private static int frameHeight;
    private static byte[] imageBackup = new byte[86938];
    private static int imageDataOffset;
    private static Image[] frames = new Image[1019];
    private static int[] frameTransforms = new int[1019];
    private static int pixelOffset;
    private static int soundEndTime = 0;
    private static int soundPriority = 0;
    private static byte[] soundGroupStates;
    private static Player player;
    private static Object[] soundCache;
    private static boolean soundsInitialized = false;
    private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int screenWidth;
    private static int fontId = -1;
    private static int fontFrame = -1;
    private static Graphics fontGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameCount;
    private static int currentTime;
    private static int playTime;
    private static int frameDelta;
    private static boolean blinkState;
    private static int animTick;
    private static boolean timingFlag;
    private static int realTime;
    private static int previousTime;
    private static int sampleCount;
    private static int averageInterval;
    private static int startTime;
    private static int[] timeSamples = new int[4];
    private static byte[] flags;
    private static byte[] dataBytes;
    private static short[] gameData;
    private static int[] dataInts;
    private static boolean initialized;
    private static boolean imagesLoaded;
    private static long lastTickTime;
    private static boolean showLoading;
    private static int loadingDots;
    private static DataInputStream resourceStream;
    private static String[] texts = new String[267];
    private static int[] keyBuffer = new int[20];
    private static boolean[] keyDown = new boolean[135];
    private static boolean[] keyEventPressed = new boolean[20];
    private static int keyCount = 0;
    private static boolean repaintRequested;
    private static Graphics graphics;
    private static boolean paintPending = false;
    private static boolean paintDone;
    private static ByteArrayOutputStream outputBuffer;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static boolean gameStarted;
    private static boolean inScene;
    private static boolean loadingPaint;
    public static boolean hidden;
    private static boolean needsRepaint;
    private static boolean transitioning = false;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastWaitTime;
    private static Object keyLock = new Object();
    private static boolean fadeIn;
    private static boolean locked;
    private static boolean promptHidden;
    private static boolean headerVisible;
    private static boolean introShown;
    private static boolean keySoftLeft;
    private static int gameMode93;
    private static String pendingText;
    private static int[] headerHeights = new int[5];
    private static int[] menuValues = new int[5];
    private static int[] menuItems = new int[9];
    private static int headerIndex;
    private static int selectedItem;
    private static int menuListState;
    private static int promptTextId;
    private static int animStep;
    private static int returnScreen;
    private static int resumeScreen;
    private static int pendingDialog;
    private static int textY106;
    private static int textScroll;
    private static int textLines;
    private static boolean navigationEnabled;
    private static Shortcut[] keyShortcuts;
    private static int shortcutCount;
    private static boolean wrapNavigation;
    private static int hiddenLeft;
    private static int hiddenRight;
    private static int heldKey;
    private static int keyRepeatCount;
    private static int repeatTime;
    private static int hiddenBottom;
    private static int cellOffsetY;
    private static boolean keyConsumed;
    private static boolean keyForwarded;
    private static int boundsLeft;
    private static int boundsRight;
    private static int boundsTop;
    private static int boundsBottom;
    private static int widgetCount;
    private static Widget[] widgets;
    private static int[] drawOrder;
    private static boolean focusFirst;
    private static int focusedSprite;
    private static int focusIndex;
    private static boolean inputLocked;
    private static int pressedSprite;
    private static boolean horizontalNavigation;
    private static boolean verticalOnly;
    private static boolean navigating;
    private static boolean dialogOpen;
    private static boolean autoMoveActive;
    private static boolean allowNoFocus;
    private static boolean gameWon;
    private static int pendingId;
    private static int fadeTimer;
    private static boolean overlayDrawn;
    private static boolean continueAvailable;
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
    private static boolean clipEnabled;
    private static int viewMargin;
    private static int scrollDuration;
    private static int textScrollDuration;
    private static int textScrollStartTime;
    private static int textScrollDistance;
    private static int flingVelocity;
    private static int flingTime;
    private static int textKeyMode;
    private static int savedTextKeyMode;
    private static int totalScore;
    private static int lastScore;
    private static int scoreDisplay;
    private static String laidOutText;
    private static short[] commandStream = new short[1800];
    private static short[] lineTops = new short[300];
    private static short[] textImages = new short[80];
    private static int commandCount;
    private static int imageCount;
    private static int pageCount;
    private static int textLineCount;
    private static int textViewHeight;
    private static int textContentHeight;
    private static int layoutKind;
    private static int savedLayoutKind;
    private static int linesPerPage;
    private static int textPageCount;
    private static int lastPage;
    private static int savedLayoutFont;
    private static int savedLayoutWidth;
    private static int savedLayoutHeight;
    private static String savedDialogText;
    private static boolean savedLayoutCentered;
    private static int savedBoxX;
    private static int savedBoxY;
    private static int savedBoxWidth;
    private static int savedBoxHeight;
    private static int savedMenuSelection;
    private static int savedMenuScroll;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int textX;
    private static int textY;
    private static int itemIndex;
    private static int textFont;
    private static int currentPage;
    private static boolean textLaidOut;
    // Set when the game is shown again or sound is switched on: the music named is to be started.
    private static boolean resumeMusicPending;
    private static String inputText;
    private static int inputSoftKeyLabel;
    private static boolean textInputMode;
    private static int inputLengthLimit;
    private static int lastDigitKey;
    private static int lastDigitTime;
    private static int charIndex;
    private static byte[] keyCharOffsets;
    private static byte[] inputChars;
    private static boolean inputDone;
    private static Random random;
    private static int musicId;
    private static int musicLoopCount;
    private static boolean musicRestartRequested;
    private static boolean sceneFinished;
    private static boolean sceneExited;
    private static int[] screenStack;
    private static int screenStackSize;
    private static int screenTimer;
    private static String titleText;
    private static int[] dialog;
    private static String messageText;
    private static int[] messagePanel;
    private static boolean actionDone;
    private static int gameTime;
    // The stage the game goes to from the main menu: 16 jumps on to the map or the level list
    private static int stageId;
    // The last key handed to the screens, -1 when none is held; a repeat needs the same key
    private static int lastKey;
    private static int dirX;
    private static int dirY;
    private static int actionTimer;
    private static int leftSoftKeyLabel;
    private static int rightSoftKeyLabel;
    private static int loadPhase;
    private static int[] bonusThresholdTable;
    private static int levelIndex;
    private static boolean repeatInput;
    private static boolean screenChanged;
    private static boolean shakeActive;
    private static short[] sineTable;
    private static int[] objectPool;
    private static int[] particleShifts;
    private static int[] frameOffsets;
    private static int[] enemyState;
    // 3 from a win until the results' box (or the ending after them) is gone: the box then shows
    // the tally and the results' title.
    private static int resultsMode;
    private static int stageType;
    private static int gameMode;
    private static int levelInMode;
    private static int playType;
    private static boolean rawValues;
    // The value widgets' numbers end at the right of the 40-pixel box the text leaves for them
    // (frame 494's width); the coins one shows the level's coin reward.
    private static int firstValueOffset = 40;
    private static int secondValueOffset = 40;
    private static int thirdValueOffset = 40;
    private static int levelValueOffset = 40;
    private static int levelResult;
    private static boolean popupVisible;
    private static int bannerTimer;
    private static int messageDuration;
    private static int[] messageMargins;
    private static int[] entityData;
    private static byte[] compressedBuf;
    private static boolean ended;
    private static int stageCounter;
    private static int[] flashColors;
    private static int[] colOffsets;
    private static int[] cellIndex;
    private static int totalTime;
    private static int pickupTimer;
    private static int flashTimer;
    private static int flashShift;
    private static int shieldTimer;
    private static boolean shieldActive;
    private static int flashColorIndex;
    private static int flashType;
    private static int stageReward;
    private static int explosionY;
    private static int explosionFrame;
    private static int explosionTimer;
    private static int explosionSize;
    private static int[] boardCells;
    private static int[] boardFlags;
    private static int[] bottomRowCells;
    private static int[] topRowCells;
    private static int cleared;
    private static int cursorCol;
    private static int cursorY;
    private static int clearAnimTime;
    private static boolean blocked;
    private static boolean shuffleClearing;
    private static int bottomRowTime;
    private static int scoreRollTime;
    private static int pendingScore;
    private static int roundScore;
    private static int coinCount;
    private static boolean boardChanged;
    private static int bottomRowFilled;
    private static int pendingMoves;
    private static int pendingShuffleCell;
    private static boolean shuffling;
    private static int shuffleTimer;
    private static int blinkTimer;
    private static int boardSize;
    private static int chosenOption;
    private static boolean flagE;
    private static int pushTimer;
    private static int boardOffset;
    private static boolean topRowSliding;
    private static int iconLeft;
    private static int mainRiseOffset;
    private static int ladderBottom;
    private static boolean lineClearActive;
    private static boolean topRowReached;
    private static boolean chain;
    private static int sideRiseTimer;
    private static boolean undoAvailable;
    private static boolean placingMagic;
    private static int bonusValue;
    private static int lastColumn;
    private static int menuState;
    // The levers of rooms 1 and 3 (1 once pulled).
    private static int leverOneState;
    private static int leverTwoState;
    private static boolean cellsLocked;
    // The left soft key asks for the item menu; the play loop opens it.
    private static boolean itemMenuAsked;
    private static int dropLimit;
    private static int colorCount;
    // The map's node that pulses after a reveal (a lever or gate now in reach), and the node
    // that flashes when a trigger fires; -1 for none.
    private static int highlightedNode;
    private static int flashNode;
    private static boolean gameOver;
    private static int turnCounter;
    private static int maxLineWidth;
    private static int amountValue;
    // The guardian tour: the guardian's node in its room, the tour's type, the guardian's place,
    // the camera before the tour and the tour's camera.
    private static int transitionTarget;
    private static int transitionType;
    private static int transitionNodeX;
    private static int transitionNodeY;
    private static int transitionStartX;
    private static int transitionStartY;
    private static int transitionTargetX;
    private static int transitionTargetY;
    private static int transitionCameraX;
    private static int transitionCameraY;
    private static boolean transitionActive;
    private static boolean[] powerUsed;
    private static int beatCount;
    private static int scanY;
    private static int topRowTime;
    private static int topRowFilled;
    private static int rowFreezeTime;
    private static int pauseTimer;
    private static boolean ending;
    private static int lineClearCell;
    private static boolean weatherActive;
    // Set when a won turn is postponed; shiftBoardRow then shifts no row in.
    private static boolean rowsHeld;
    private static int lastCleared;
    private static boolean dirty;
    private static boolean flagP;
    private static int[] clearScores;
    private static byte[] characterTable;
    private static int simAccumulator;
    private static int savedCleared;
    // Clean up's score before the last move, which undo brings back.
    private static int savedScore;
    private static boolean boardVisible;
    private static boolean roundStarted;
    private static boolean textWaiting;
    private static boolean textSkip;
    private static int textDelay;
    private static boolean arrowVisible;
    private static int[] boardScratch;
    private static int[] boardBackup;
    private static boolean canMove;
    private static int scrollOffsetX;
    private static int scrollOffset;
    private static boolean scrolling;
    private static boolean wrappingForward;
    private static boolean wrappingBack;
    private static int scrollColumn;
    private static int scrollRow;
    private static int scrollStartY;
    private static int cursorSlideClock;
    private static PooledObject[] animations;
    private static int animationCount;
    private static int shakeX;
    private static int shakeY;
    // The map camera's pan still to ease off onto its target (12-bit fixed point).
    private static int mapPanX;
    private static int mapPanY;
    private static boolean compactLayout;
    private static int shakeTime;
    private static int cursorOffsetX;
    private static int shakeAmount;
    private static boolean tightLayout;
    private static boolean purchaseDone;
    private static int[] slotPositions;
    private static int currentSlot;
    // The award the tally is sliding in; the box shows its name.
    private static int tallyAward;
    private static boolean resultsStarted;
    private static boolean tallyDone;
    private static int slotTimer;
    private static int comboScore;
    private static boolean resultsFinished;
    // Set once the awards tally has run out; the results' title and text show then.
    private static boolean tallyFinished;
    // Time left over from the tally's 15 ms steps.
    private static int tallyClock;
    private static int comboTimer;
    private static int cost;
    private static int spriteDx;
    private static int spriteDy;
    private static int spinAmount;
    private static int spinTime;
    private static int spinDirection;
    private static int boardTop;
    private static int listHeight;
    private static int eventType;
    private static int eventTime;
    private static int eventClock;
    private static int statsPage;
    private static int flashColor;
    private static boolean eventActive;
    private static int dropsDone;
    // Set to 1500 as a stage starts.
    private static int timeLimit;
    private static int itemRowCount;
    private static int shakeStep;
    private static int sparkleCount;
    private static int burstTime;
    private static int achievementShown;
    private static int spinStep;
    private static boolean eventDropping;
    // The guardian's creature: where it is drawn and whether mirrored, its drops this pass, the
    // next free entry of eventTargets, the marks' phase and its clock, its pushes, the row it
    // stands on, and a start straight at its approach.
    private static int creatureX;
    private static int creatureY;
    private static boolean creatureMirrored;
    private static int dropCount;
    private static int nextTarget;
    private static boolean markPhase;
    private static int markTimer;
    private static int pushTotal;
    private static boolean eventPushing;
    private static int eventRow;
    private static boolean eventStartNow;
    private static boolean layoutReady;
    private static int[] unlockedLevels;
    private static int[] itemStock;
    private static int[] visitedBits;
    private static int[] openLinks;
    private static int[] doorCounters;
    private static int[] bestScores;
    private static int heldItemCount;
    private static int levelOffset;
    private static int visibleMask;
    private static int avatarRoom;
    private static int avatarNode;
    private static int seenTips;
    private static int seenTipsHigh;
    private static int drawCount;
    private static int unlockMask;
    private static int[] gateTable;
    private static int avatarPartA;
    private static int avatarPartB;
    private static int[] inventorySlots;
    private static int[] upgradesOwned;
    private static int keyBase;
    private static int leftOwned;
    private static int rightOwned;
    private static int availableMask;
    private static int cellTotal;
    private static int achievementMask;
    private static int turn;
    // The stage's challenge is being checked (set by setPhase).
    private static boolean phaseRunning;
    private static boolean goalAchieved;
    private static boolean isConfirming;
    // Tips 30 and 29 met in play; the next move or drop marks them seen, unshown (markQueuedTipsSeen).
    private static boolean queuedFlag30;
    private static boolean queuedFlag29;
    private static int phase;
    private static int pausePage;
    private static int rowCount;
    private static int bonusKind;
    private static int maxTurns;
    private static boolean isPhaseActive;
    private static int repeatCount;
    private static int repeatStep;
    private static int[] costs;
    private static int columnMode;
    private static int lastChoice;
    private static boolean cursorReset;
    private static int currentChoice;
    private static boolean markSecondary;
    private static byte chooserOption;
    private static boolean musicPlaying;
    private static int selectedNode;
    private static int pushRemaining;
    // The creature's column push (column, -1 when none, and its 150 ms shift countdown).
    private static int pushColumn = -1;
    private static int columnPushTimer;
    private static boolean musicLooping;
    private static int inputState;
    private static int messageIndex;
    private static int messageCount;
    private static int actionSlot;
    private static int stateStartTime;
    private static int flashTimeLeft;
    private static int flashTickTimer;
    private static boolean busy;
    private static int eventColumn;
    private static int eventTravelTime;
    private static int highlightTimeLeft;
    private static int highlightTickTimer;
    private static int respawnX;
    private static int respawnY;
    private static int continueTimer;
    private static int continueCount;
    private static boolean replayAllowed;
    private static boolean overlaysHidden;
    private static int frameAccum;
    private static int gameOverIndex;
    private static int[] keyMap;
    // The map avatar's cell, in map units
    private static int avatarX;
    private static int avatarY;
    // The item menu's cursor: column and row in its 3-wide grid, apart from the avatar's cell
    private static int itemCol;
    private static int itemRow;
    private static int cursorMax;
    private static boolean editing;
    // Set while the stage intro shows the mode's and level's banner over the board.
    private static boolean showModeBanner;
    private static int previousNode;
    private static int dragMode;
    private static int dragRange;
    private static int dragType;
    private static int meterTarget;
    private static int[] paletteIdx;
    private static int[] paletteTmp;
    private static int recentIndex;
    private static int recentCountTotal;
    private static int roundAwardMask;
    private static int revealTicks;
    private static boolean eventMirrored;
    private static int mapCameraX;
    private static int mapCameraY;
    private static int guardStartCell;
    private static boolean isGuarding;
    private static boolean finishAnim;
    private static boolean endingActive;
    private static int animTicks;
    private static int iconBase;
    private static int badgeBaseId;
    private static int iconSpecial;
    private static int spriteHeartBase;
    private static int blankSpriteId;
    private static int cursorGlyphBase;
    private static int arrowGlyph;
    private static int dashGlyph;
    private static int mapShakeY;
    private static int titleTimer;
    private static int titleFrame;
    private static int titleX;
    private static int pressKeyTimer;
    private static int introStep;
    private static int introTimer507;
    private static int introScroll;
    private static boolean bonusShown;
    private static int introLength;
    private static boolean bonusCollected;
    private static int cutsceneId;
    private static int cameraX;
    private static int cameraY;
    private static int selectedByUser;
    private static int laidOutSlot;
    private static int actorTargetX;
    private static int actorTargetY;
    private static int actorSpeed;
    private static int actorDelay;
    private static boolean bonusExpired;
    private static int loadingStep;
    private static int offsetX3;
    private static int offsetY3;
    // Set on each screen change.
    private static int screenPhase;
    private static boolean needsRedraw2;
    private static boolean refreshPending;
    private static boolean exitScroll;
    private static boolean fastScroll;
    private static boolean textsLoaded;
    private static boolean mapLoaded533;
    private static boolean objectsLoaded;
    private static int idleTicks;
    private static boolean cursorSnapPending;
    private static boolean skipSpreadTick;
    private static int[] eventTargets;
    private static int[] mapNodes;
    private static int[] mapLinks;
    private static int[] mapCardOffsets;
    private static int[] mapTileFrames;
    private static int panelHeight;
    private static int currentLabel;
    private static int lastLabel;
    private static int labelOffset;
    private static boolean showScrollbar;
    private static boolean isHighlightDisabled;
    private static int aiState;
    private static int labelWidth;
    private static int[] nodeData;
    private static int[] linkPoints;
    private static int[] spreadCells;
    private static int spreadProgress;
    // The terrain grid's origin on the map.
    private static int gridLeft;
    private static int gridTop;
    private static boolean ready;
    // The fog reveal spreads over the map after a win.
    private static boolean spreadActive;
    private static int menuScroll;
    private static int spreadParticleTimer;
    private static int spreadParticleBudget;
    private static int[] cellData;
    private static int guardianKind;
    private static int aiTarget;
    private static int tipIndex;
    private static int animDelay;
    private static int effectAccum;
    // The duel: the rival's turn (its bar and count are drawn mirrored).
    private static boolean mirrored;
    private static boolean codeEntryOpen;
    private static int hoverX;
    private static int hoverY;
    private static int nodeX;
    private static int gemCount;
    private static boolean bonusActive;
    private static int weatherType;
    private static int pageX;
    private static int pageY;
    private static boolean cellEffectsEnabled;
    private static int unlockIndex;
    private static boolean pageTurning;
    private static boolean needsReload;
    private static int focusedIndex;
    private static boolean hasBonusHint;
    private static int bonusHintValue;
    private static int[] entities;
    private static boolean blocked2;
    private static boolean fromMenu;
    private static int moveFlags;
    private static int balance;
    private static int statusHeight;
    private static int opponentTimer;
    private static int inputBoxWidth;
    // The duel's move that has just ended: 1 the player's, 2 the rival's, 0 none to count.
    private static int turnEndSignal;
    // floodFill's board with the incoming row under it, and the cells a move there removes.
    private static int[] matchBoard = new int[88];
    private static int[] matchCells = new int[88];
    private static int aiStrategy;
    private static int duelClock;
    private static int balanceDisplay;
    private static int finishDelay;
    // A tutorial's arrow bobs over the board cursor while this is set; no tutorial sets it yet.
    private static boolean tutorialArrow;
    private static boolean playerWon;
    private static boolean duelFinished;
    private static int frameTicks2;
    private static int livesX;
    private static boolean isMoving;
    private static boolean dragging2;
    private static boolean weaponVisible;
    private static int shakeMin;
    private static int shakeMax;
    private static int coinsY;
    private static int weaponX;
    private static boolean ammoVisible;
    private static int weaponY;
    private static int ammoX;
    private static boolean softKeysVisible;
    private static int ammoY;
    private static int softKeyHeight;
    // The gap above the view that hidden widgets leave.
    private static int hiddenTop;
    // The text scroll: position and the start of the running scroll.
    private static int scrollPos;
    private static int scrollStart;
    // Counts the splash screen (0) down from 6000 ms.
    private static int splashTimer;
    // Set while the board shakes.
    private static boolean shaking;
    // Set while the spin that stepMarkerNudge steps runs, started by a refused move.
    private static boolean spinActive;
    // Set once the weather warning has sounded, until the warning ends.
    private static boolean warningPlayed;
    // Set while a placement's cells wait to be emptied; a placement does not end the turn.
    private static boolean animatingRows;
    // The drop-speed threshold.
    private static int dropThreshold;
    // Power pieces the level may still hand out.
    private static int powerBudget;
    // Bit per column that reached the top.
    private static int fullColumns;
    // The clip saved around a panel's tiled middle.
    private static int[] savedClip = new int[4];
    // When a load last painted its progress.
    private static int loadPaintTime;
    // A move with piece 27 doubles its particles.
    private static boolean doubleParticles;

    // CRC-32 over the given bytes, continuing from the running crc value.
    private static void updateCrc(byte[] data, int length) {
        // The table is built once on first use from the reflected polynomial 0xEDB88320, which is
        // the standard CRC-32 used by PNG.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int value = n;
                for (int bit = 0; bit < 8; bit++) {
                    if ((value & 1) != 0) {
                        value = 0xedb88320 ^ value >>> 1;
                    } else {
                        value >>>= 1;
                    }
                }
                crcTable[n] = value;
            }
        }
        for (int n = 0; n < length; n++) {
            // Each step folds one byte into the low 8 bits and shifts the remainder right, which
            // is the table-driven form of reflected CRC-32.
            crc = crcTable[(crc ^ data[n]) & 0xff] ^ crc >>> 8;
        }
    }

    private static void putInt(int position, int value) {
        // The value is stored big-endian, as PNG stores all multi-byte integers. Only positions up
        // to chunkData.length-4 are valid.
        chunkData[position] = (byte) (value >> 24);
        chunkData[position + 1] = (byte) (value >>> 16);
        chunkData[position + 2] = (byte) (value >>> 8);
        chunkData[position + 3] = (byte) value;
    }

    private static void appendBytes(byte[] data, int length) {
        for (int n = 0; n < length; n++) {
            // There is no bounds check here. Callers have to keep pngLength within imageData,
            // which also holds the pixel bytes starting at imageDataOffset.
            imageData[pngLength++] = data[n];
        }
    }

    private static void appendInt(int value) {
        imageData[pngLength++] = (byte) (value >> 24);
        imageData[pngLength++] = (byte) (value >>> 16);
        imageData[pngLength++] = (byte) (value >>> 8);
        imageData[pngLength++] = (byte) value;
    }

    // Writes one PNG chunk: length, type, the first bytes of chunkData and the CRC.
    private static void writeChunk(byte[] type, int length) {
        // The CRC starts at all ones and is inverted when written. It covers the type and the data
        // but not the length, as PNG requires.
        crc = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(chunkData, length);
        updateCrc(type, 4);
        updateCrc(chunkData, length);
        appendInt(~crc);
    }

    // Builds an indexed PNG at the start of imageData from the frame's pixels at the given offset
    // and returns the offset after the pixels read. The image data is stored in uncompressed deflate blocks.
    private static int encodePng(int offset) {
        pngLength = 0;
        appendBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        // After copyRotated the pixels in imageData are laid out with the axes swapped, so the PNG
        // dimensions are swapped as well.
        int width = transposed ? frameHeight : frameWidth;
        int height = transposed ? frameWidth : frameHeight;
        int palette = paletteIndex;
        putInt(0, width);
        putInt(4, height);
        // IHDR requests bit depth 8, colour type 3 (indexed), deflate compression, filter method 0
        // and no interlace.
        chunkData[8] = 8;
        chunkData[9] = 3;
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(chunkTypeHeader, 13);
        // Palette entries are RGB565 values expanded to 8 bits per channel.
        for (int entry = 1; entry < palettes[palette].length; entry++) {
            short color;
            int red = (color = palettes[palette][entry]) >> 11 & 0x1f;
            chunkData[entry * 3] = (byte) ((red << 3) + (red >> 2));
            int green = color >> 5 & 0x3f;
            chunkData[entry * 3 + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = color & 0x1f;
            chunkData[entry * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
        }
        writeChunk(pltChunkType, palettes[palette].length * 3);
        // A one-byte tRNS chunk sets alpha 0 only for palette index 0, using whatever chunkData[0]
        // holds at this point. All other indices stay opaque.
        writeChunk(transparencyChunkTag, 1);
        // pixelOffset must be set before the copy helpers run, since they place pixels at
        // imageDataOffset + pixelOffset. encodePng reads from that same absolute position in imageData.
        pixelOffset = offset - imageDataOffset;
        // These two bytes are the zlib header (0x78, 0xDA). They go out as their own IDAT chunk so
        // that the stored blocks that follow can start at chunkData[0].
        chunkData[0] = 120;
        chunkData[1] = -38;
        writeChunk(idatChunkType, 2);
        int adlerA = 1;
        int adlerB = 0;
        // Each row carries one leading filter byte plus width index bytes. A 10x4 frame gives
        // (10+1)*4 = 44 bytes of raw zlib data.
        int remaining = (width + 1) * height;
        int written = 0;
        do {
            int blockSize = remaining;
            // A block holds at most 4087 bytes, so with the 5-byte stored-block header each IDAT
            // chunk fills at most 4092 of the 4096 bytes of chunkData.
            if (remaining > 4087) {
                blockSize = 4087;
            }
            remaining -= blockSize;
            for (int n = 0; n < blockSize; n++) {
                // Each row starts with a zero filter byte.
                int value = 0;
                // The position of the running byte count within a row decides whether this is the
                // filter byte (value 0) or a pixel. Only pixel bytes advance offset, so the
                // returned offset moves forward by exactly width*height.
                if (written % (width + 1) != 0) {
                    value = imageData[offset];
                    offset++;
                }
                written++;
                chunkData[n + 5] = (byte) value;
                if (value < 0) {
                    value += 256;
                }
                int sumA = adlerA + value;
                int sumB = adlerB + sumA;
                // Adler-32 is taken over the uncompressed stream, filter bytes included, modulo
                // 65521. Both sums stay far below int overflow because they are reduced after
                // every byte.
                adlerA = sumA % 65521;
                adlerB = sumB % 65521;
            }
            // The first header byte of a stored deflate block is BFINAL plus BTYPE 00. It is 1
            // only on the last block, which keeps the stream well formed when several blocks are
            // needed.
            if (remaining == 0) {
                chunkData[0] = 1;
            } else {
                chunkData[0] = 0;
            }
            // LEN is little-endian, and NLEN is its ones' complement. For example, 4087 gives LEN
            // bytes 0xF7 0x0F and NLEN bytes 0x08 0xF0.
            chunkData[1] = (byte) blockSize;
            chunkData[2] = (byte) (blockSize >>> 8);
            chunkData[3] = (byte) (65535 - blockSize);
            chunkData[4] = (byte) (65535 - blockSize >>> 8);
            writeChunk(idatChunkType, blockSize + 5);
        } while (remaining > 0);
        // Adler-32 checksum closing the zlib stream.
        putInt(0, (adlerB << 16) + adlerA);
        writeChunk(idatChunkType, 4);
        writeChunk(iendTag, 0);
        // pngSize records the finished file length so that it can be passed as the length to
        // Image.createImage.
        pngSize = pngLength;
        return offset;
    }

    private static Image createImage(byte[] data, int offset, int length) {
        // The offset argument is ignored, so decoding always starts at index 0 of data.
        return Image.createImage(data, 0, length);
    }

    // Copies the frame's pixels from imageBackup into imageData, mirrored as requested.
    private static void copyFlipped(boolean mirrorX, boolean mirrorY) {
        transposed = false;
        int step = 1;
        int rowSkip = 0;
        int target = imageDataOffset + pixelOffset;
        int source = pixelOffset;
        if (mirrorX) {
            step = -1;
            target += frameWidth - 1;
            if (!mirrorY) {
                // After a reversed row, target sits one before that row's start. Adding 2*width
                // moves it to the end of the next row.
                rowSkip = frameWidth << 1;
            }
        }
        if (mirrorY) {
            target += frameWidth * (frameHeight - 1);
            if (!mirrorX) {
                // After a forward row, target sits at the start of the next row. Subtracting
                // 2*width moves it to the start of the row above.
                rowSkip = -frameWidth << 1;
            }
        }
        for (int row = 0; row < frameHeight; row++) {
            for (int column = 0; column < frameWidth; column++) {
                imageData[target] = imageBackup[source];
                target += step;
                source++;
            }
            target += rowSkip;
        }
    }

    // Copies the frame's pixels from imageBackup into imageData with width and height swapped.
    private static void copyRotated(boolean mirrorX, boolean mirrorY) {
        transposed = true;
        int step = frameHeight;
        int rowSkip = -frameWidth * frameHeight + 1;
        int target = imageDataOffset + pixelOffset;
        int source = pixelOffset;
        if (mirrorX && mirrorY) {
            step = -frameHeight;
            rowSkip = frameHeight * frameWidth - 1;
            target += frameWidth * frameHeight - 1;
        } else if (mirrorX) {
            rowSkip = -frameHeight * frameWidth - 1;
            target += frameHeight - 1;
        } else if (mirrorY) {
            rowSkip = frameHeight * frameWidth + 1;
            step = -frameHeight;
            target += frameHeight * (frameWidth - 1);
        }
        for (int row = 0; row < frameHeight; row++) {
            for (int column = 0; column < frameWidth; column++) {
                imageData[target] = imageBackup[source];
                target += step;
                source++;
            }
            target += rowSkip;
        }
    }

    // Finds the frame of the given type in an image's frame list, which ends at type 15.
    private static int findFrameIndex(int image, int type) {
        // gameData from 1378 onward holds the first frame slot of each image.
        int index = gameData[image + 1378];
        if (type != 0) {
            int frameType;
            while ((frameType = frameTransforms[index]) != 15) {
                index++;
                if (frameType == type) {
                    return index;
                }
            }
        }
        return index;
    }

    private static int getImageHeight(int image) {
        int index = findFrameIndex(image, 0);
        // This assumes the image's group is loaded. Otherwise frames[index] is null.
        return frames[index].getHeight();
    }

    private static int getImageWidth(int image) {
        int index = findFrameIndex(image, 0);
        return frames[index].getWidth();
    }

    private static void loadImageGroup(int group) {
        // gameData from 1349 onward holds the first frame slot of each group. The next entry
        // bounds the group, so the table needs one more entry than there are groups.
        int index = gameData[group + 1349];
        // Palettes are read once, from resource "p". If reading fails, palettesLoaded stays false
        // and the next call tries again.
        if (!palettesLoaded) {
            try {
                openResource("p", 0L);
                int paletteCount;
                palettes = new short[paletteCount = resourceStream.readUnsignedByte()][];
                for (int palette = 0; palette < paletteCount; palette++) {
                    int colorCount = resourceStream.readUnsignedByte();
                    palettes[palette] = new short[colorCount];
                    // Colour 0 is never read from the stream and stays 0. It is the transparent
                    // index in the tRNS chunk.
                    for (int color = 1; color < colorCount; color++) {
                        palettes[palette][color] = resourceStream.readShort();
                    }
                }
                palettesLoaded = true;
            } catch (Exception e) {}
        }
        // A group counts as loaded when its first frame is present. Partially loaded groups are
        // therefore not retried.
        if (frames[index] != null) {
            return;
        }
        try {
            openResource(new StringBuffer().append("g").append(group).toString(), 0L);
            for (; index < gameData[1349 + (group + 1)]; index = decodeImageFrames(index)) {
                tickFrame(2, index);
            }
            closeResource();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void unloadImageGroup(int group) {
        // Clearing the frames lets the images be collected, and it makes loadImageGroup reload the
        // group on its next call.
        for (int index = gameData[group + 1349]; index < gameData[1349 + (group + 1)]; index++) {
            frames[index] = null;
        }
    }

    /**
     * Reads one image record from resourceStream and stores it in frames[frameIndex], followed by
     * one extra frame per transform listed after the pixels. Returns the index just past the last
     * frame written. Any read or decode failure is swallowed and still advances the index by at
     * least one.
     */
    private static int decodeImageFrames(int frameIndex) {
        try {
            frameWidth = resourceStream.readUnsignedShort();
            frameHeight = resourceStream.readUnsignedShort();
            // format 255 stores four bytes per pixel
            int dataLength = ((paletteIndex = resourceStream.readUnsignedByte()) == 255 ? frameWidth << 2 : frameWidth) * frameHeight;
            int dataOffset;
            // the raw data goes to the end of the buffer, the PNG is built at its start
            readFully(dataOffset = 86938 - dataLength - 1, dataLength, imageData);
            transposed = false;
            int length = dataLength;
            int offset = dataOffset;
            imageDataOffset = dataOffset;
            // imageBackup keeps the untransformed pixels, because each variant below transforms
            // the buffer in place.
            for (int k = 0; k < length; k++) {
                imageBackup[k] = imageData[k + offset];
            }
            encodePng(dataOffset);
            frames[frameIndex] = createImage(imageData, 0, pngSize);
            int variantCount;
            // The low four bits of the header byte hold the number of transformed variants. Zero
            // means the image has no variants and no transform list.
            if ((variantCount = resourceStream.readByte() & 0xf) > 0) {
                int[] transforms = new int[variantCount];
                for (int k = 0; k < variantCount; k++) {
                    transforms[k] = resourceStream.readByte();
                }
                for (int k = 0; k < variantCount; k++) {
                    int transform = transforms[k];
                    // pixelOffset is 0 here (encodePng sets it before it reads any pixel), so this
                    // copies nothing; the copy helpers read the untransformed pixels from imageBackup.
                    for (int m = 0; m < pixelOffset; m++) {
                        imageData[m + imageDataOffset] = imageBackup[m];
                    }
                    switch (transform) {
                        case 1:
                            copyRotated(true, false);
                            break;
                        case 2:
                            copyFlipped(true, true);
                            break;
                        case 3:
                            copyRotated(false, true);
                            break;
                        case 4:
                            copyFlipped(true, false);
                            break;
                        case 5:
                            copyFlipped(false, true);
                            break;
                        case 6:
                            copyRotated(false, false);
                            break;
                        case 7:
                            copyRotated(true, true);
                            break;
                        default:
                            break;
                    }
                    encodePng(imageDataOffset);
                    frames[frameIndex + 1] = createImage(imageData, 0, pngSize);
                    // The transform code is recorded at the slot of the frame before the variant
                    // it produced. The code of frame i+1 is therefore read from
                    // frameTransforms[i].
                    frameTransforms[frameIndex] = transforms[k];
                    frameIndex++;
                }
                // end marker of the transform list
                frameTransforms[frameIndex] = 15;
            }
        } catch (Exception e) {
            // ignore
        }
        // The extra one accounts for the base frame, so the next image's frames start right after
        // this image's last variant.
        return frameIndex + 1;
    }

    /**
     * Draws only the part of the frame that lies inside both the current clip rectangle and the w
     * x h window at the anchored position. The frame itself is shifted by offsetX/offsetY within
     * that window. The window is rejected early when it lies fully off a 240x300 area.
     */
    private static void drawSpriteClipped(int image, int destX, int destY, int anchor, int width, int height, int offsetX, int offsetY) {
        int dx = destX - alignX(anchor, width);
        int dy = destY - alignY(anchor, height);
        if (dx < 240 && dy < 300 && dx + width >= 0 && dy + height >= 0) {
            int top = dy;
            int left = dx;
            int right = dx + width;
            int bottom = top + height;
            if (left < clipX) {
                left = clipX;
            }
            if (top < clipY) {
                top = clipY;
            }
            if (right > clipWidth + clipX) {
                right = clipWidth + clipX;
            }
            if (bottom > clipHeight + clipY) {
                bottom = clipHeight + clipY;
            }
            graphics.setClip(left, top, right - left, bottom - top);
            drawFrame(image, dx - offsetX, dy - offsetY, 0, 0);
            // Restores the clip stored by setClipRect, so the temporary clip does not leak into
            // later drawing.
            applyClip();
        }
    }

    /**
     * Draws the frame variant matching transform, anchored after any width/height swap. The swap
     * makes anchoring work on the rotated size.
     */
    private static void drawFrame(int image, int destX, int destY, int anchor, int transform) {
        int w = getImageWidth(image);
        int h = getImageHeight(image);
        // these transforms turn the image by 90 degrees
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = w;
            w = h;
            h = swap;
        }
        int ix = destX - alignX(anchor, w);
        int iy = destY - alignY(anchor, h);
        int frame = findFrameIndex(image, transform);
        graphics.drawImage(frames[frame], ix, iy, 0);
    }

    private static String getMimeType(int soundType) {
        switch (soundType) {
            case 1: return "audio/midi";
            case 4: return "audio/amr";
            case 3: return "audio/x-wav";
            case 9: return "audio/mpeg";
            case 15: return "audio/aac";
            case 16: return "audio/mp4";
            default: return null;
        }
    }

    private static void initSounds() {
        soundGroupStates = new byte[3];
        soundCache = new Object[29];

        for (int i = 0; i < 3; ++i) {
            soundGroupStates[i] = 0;
        }

        soundsInitialized = true;
    }

    private static void loadSounds() {
        // The sound tables are created lazily on first use, so every entry point checks this flag
        // first.
        if (!soundsInitialized) {
            initSounds();
        }

        // soundGroupStates holds one state per sound group: 0 means not requested, 1 means requested but
        // not loaded, and 2 means loaded.
        for (int i = 0; i < 3; ++i) {
            if (soundGroupStates[i] == 1) {
                short startIdx = gameData[i + 2397];
                short count = gameData[i + 2394];
                // A group's sounds lie one after another in resource "s", starting at the offset
                // of its first sound. That is why they are read in index order without seeking.
                openResource("s", dataInts[startIdx + 4]);
                System.gc();

                for (int idx = startIdx; idx < startIdx + count; ++idx) {
                    // Lets the timer and the loading paint keep running while a long sound load blocks the
                    // caller.
                    tickFrame(3, idx);
                    byte soundType;
                    if ((soundType = dataBytes[idx + 3875]) != 0) {
                        int length = dataInts[idx + 100];
                        short slot = gameData[idx + 2400];

                        try {
                            byte[] soundData = new byte[length];
                            // The bytes are always read, even if caching fails, so the stream
                            // stays positioned at the next sound.
                            readFully(0, length, soundData);

                            try {
                                if (soundType == 0) {
                                    soundCache[slot] = null;
                                } else if (soundType != 3) {
                                    soundCache[slot] = soundData;
                                } else {
                                    soundCache[slot] = Manager.createPlayer(new ByteArrayInputStream(soundData), getMimeType(soundType));
                                    ((Player) soundCache[slot]).prefetch();
                                }
                            } catch (Exception e) {
                                // ignore
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }

                soundGroupStates[i] = 2;
            }
        }
    }

    private static void requestSound(int group) {
        if (!soundsInitialized) {
            initSounds();
        }
        if (soundGroupStates[group] > 0) {
            return;
        }
        soundGroupStates[group] = 1;
        // Loading happens only while flags[0] is nonzero; otherwise the group stays requested for
        // a later load.
        if (flags[0] != 0) {
            loadSounds();
        }

    }

    private static void releaseSound(int group) {
        if (!soundsInitialized) {
            return;
        }
        stopSound(group);
        // Only loaded groups hold cache entries. The state drops to 0 in any case, so a later
        // request loads the group again.
        if (soundGroupStates[group] == 2) {
            short startIdx = gameData[group + 2397];
            short count = gameData[group + 2394];
            for (int idx = startIdx; idx < startIdx + count; ++idx) {
                byte soundType;
                if ((soundType = dataBytes[idx + 3875]) == 1 || soundType == 4 || soundType == 3 || soundType == 9 || soundType == 16 || soundType == 15) {
                    short slot = gameData[idx + 2400];
                    try {
                        if (soundCache[slot] instanceof Player) {
                            ((Player) soundCache[slot]).close();
                        }

                        soundCache[slot] = null;
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }

        soundGroupStates[group] = 0;
    }

    /**
     * Plays a sound. A loopCount of 0 means loop forever; otherwise it is the number of plays.
     * Priority only matters for non-type-3 sounds, which share a single channel.
     */
    private static void playSound(int soundIndex, int priority, int loopCount) {
        byte soundType = dataBytes[soundIndex + 3875];
        if (flags[0] == 0 || soundType == 0) {
            return;
        }
        // a lower priority sound does not cut a running one
        if (soundType != 3 && priority < soundPriority && currentTime < soundEndTime) {
            return;
        }
        if (soundType != 3) {
            // The channel stays busy for the length per play times the number of plays. For
            // example, 400 ms with 3 loops blocks lower priorities for 1200 ms. Endless play
            // blocks them for good, until stopSound resets the end time.
            soundEndTime = loopCount == 0 ? Integer.MAX_VALUE : currentTime + dataInts[soundIndex + 52] * loopCount;
            soundPriority = priority;
        }
        short slot = gameData[soundIndex + 2400];
        if (soundType == 1 || soundType == 4 || soundType == 3 || soundType == 9 || soundType == 16 || soundType == 15) {
            try {
                if (soundCache[slot] instanceof Player) {
                    if (loopCount != 1) {
                        try {
                            ((Player) soundCache[slot]).setLoopCount(loopCount == 0 ? -1 : loopCount);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    ((Player) soundCache[slot]).setMediaTime(0L);
                    ((Player) soundCache[slot]).start();
                } else {
                    // Only one player built from bytes exists at a time; the previous one is
                    // closed before its replacement is made.
                    if (player != null) {
                        player.close();
                    }
                    player = Manager.createPlayer(new ByteArrayInputStream((byte[]) soundCache[slot]), getMimeType(soundType));
                    player.realize();
                    player.prefetch();
                    if (loopCount != 1) {
                        player.setLoopCount(loopCount == 0 ? -1 : loopCount);
                    }
                    player.setMediaTime(0L);
                    player.start();
                }
            } catch (Exception e) {
                // ignore
            }

        }
    }

    private static void stopSound(int group) {
        if (soundGroupStates[group] == 2) {
            short startIdx = gameData[group + 2397];
            short count = gameData[group + 2394];
            for (int idx = startIdx; idx < startIdx + count; ++idx) {
                short slot = gameData[idx + 2400];
                byte soundType = dataBytes[idx + 3875];
                if (soundsInitialized && (soundType == 1 || soundType == 4 || soundType == 3 || soundType == 9 || soundType == 16 || soundType == 15)) {
                    if (soundType != 3) {
                        // Marks the shared channel free so any priority can play next.
                        soundEndTime = -2147483647;
                    }
                    try {
                        if (soundCache[slot] instanceof Player) {
                            ((Player) soundCache[slot]).stop();
                        } else if (player != null) {
                            player.close();
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }

    }

    private static void stopAllSounds() {
        if (soundsInitialized) {
            for (int i = 0; i < 3; ++i) {
                stopSound(i);
            }
        }

    }

    /**
     * Anchor bit 1 centres horizontally and bit 8 aligns to the right edge. Centring wins when
     * both are set.
     */
    private static int alignX(int anchor, int w) {
        if ((anchor & 1) != 0) {
            return w >> 1;
        } else {
            return (anchor & 8) != 0 ? w : 0;
        }
    }

    /**
     * Anchor bit 2 centres vertically and bit 32 aligns to the bottom edge. Centring wins when
     * both are set.
     */
    private static int alignY(int anchor, int h) {
        if ((anchor & 2) != 0) {
            return h >> 1;
        } else {
            return (anchor & 32) != 0 ? h : 0;
        }
    }

    /**
     * fontDescriptor holds the font number in its low 7 bits. Bit 8192 forces upper case, bit
     * 16384 forces lower case, and bit 1024 adds a black outline. When both case bits are set,
     * lower case wins.
     */
    private static void drawString(int fontDescriptor, String text, int x, int y, int anchor) {
        Graphics g;
        int f;
        if (text == null) {
            text = "";
        }
        if ((fontDescriptor & 8192) != 0) {
            text = text.toUpperCase();
        }
        if ((fontDescriptor & 16384) != 0) {
            text = text.toLowerCase();
        }
        // fonts from 3 up are bitmap fonts that ignore the anchor
        if ((f = fontDescriptor & 127) >= 3) {
            x -= alignX(anchor, getStringWidth(fontDescriptor, text));
            y -= alignY(anchor, getFontHeight(fontDescriptor));
        }
        g = graphics;
        f = fontDescriptor & 127;
        // setFont runs at most once per frame, graphics context and font.
        if (fontGraphics != g || fontFrame != frameCount || fontId != f) {
            fontGraphics = g;
            fontFrame = frameCount;
            fontId = f;
            g.setFont(getFont(f));
        }
        int col = graphics.getColor();
        // The outline is four copies offset by one pixel in each axis, drawn before the main text
        // so the text covers them.
        graphics.setColor(0);
        // outline in black
        if ((fontDescriptor & 1024) != 0) {
            if ((fontDescriptor & 127) >= 3) {
                drawBitmapString(fontDescriptor & 127, text, x - 1, y);
            } else {
                graphics.drawString(text, x - 1, y, anchor);
            }
            if ((fontDescriptor & 127) >= 3) {
                drawBitmapString(fontDescriptor & 127, text, x, y - 1);
            } else {
                graphics.drawString(text, x, y - 1, anchor);
            }
            if ((fontDescriptor & 127) >= 3) {
                drawBitmapString(fontDescriptor & 127, text, x + 1, y);
            } else {
                graphics.drawString(text, x + 1, y, anchor);
            }
            if ((fontDescriptor & 127) >= 3) {
                drawBitmapString(fontDescriptor & 127, text, x, y + 1);
            } else {
                graphics.drawString(text, x, y + 1, anchor);
            }
        }
        // Restores the caller's colour for the main pass.
        graphics.setColor(col);
        if ((fontDescriptor & 127) >= 3) {
            drawBitmapString(fontDescriptor & 127, text, x, y);
        } else {
            graphics.drawString(text, x, y, anchor);
        }
    }

    private static int getStringWidth(int fontDescriptor, String text) {
        if ((fontDescriptor & 8192) != 0) {
            text = text.toUpperCase();
        }
        if ((fontDescriptor & 16384) != 0) {
            text = text.toLowerCase();
        }

        if ((fontDescriptor & 127) >= 3) {
            String s = text;
            int f = fontDescriptor & 127;
            int w = 0;
            for (int i = 0; i < s.length(); ++i) {
                int cw = glyphIndex(f, s.charAt(i));
                // Bitmap glyph widths come one byte per glyph, from a per-font table whose start
                // is stored at gameData[30 + font - 3].
                w += dataBytes[0 + (gameData[30 + (f - 3)] + cw)];
            }
            return w;
        }
        return getFont(fontDescriptor).stringWidth(text);
    }

    private static Font getFont(int fontDescriptor) {
        int f = fontDescriptor & 127;
        switch (f) {
            case 0:
                return smallFont;
            case 1:
                return mediumFont;
            case 2:
                return boldFont;
            case 16:
                return systemFont;
            default:
                // MIDP reads null as the default font; MicroEmulator needs that spelled out.
                return Font.getDefaultFont();
        }
    }

    private static int getFontHeight(int fontDescriptor) {
        int f;
        if ((f = fontDescriptor & 127) >= 3) {
            return dataBytes[3870 + (f - 3)];
        }

        switch (f) {
            case 0:
                return smallFont.getHeight();
            case 1:
                return mediumFont.getHeight();
            case 2:
                return boldFont.getHeight();
            case 16:
                return systemFont.getHeight();
            default:
                return -1;
        }
    }

    private static void setClipRect(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void resetTiming() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        playTime = 0;
        timingFlag = false;
        // Starts the smoothed clock at real time, so the first updateTiming sees no jump.
        currentTime = (int) System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; ++i) {
            timeSamples[i] = 0;
        }

        blinkState = true;
        animTick = 0;
    }

    private static void updateTiming() {
        frameCount++;
        previousTime = currentTime;
        int elapsed = (realTime = (int) System.currentTimeMillis() - startTime) - previousTime;
        for (int i = 0; i < 3; i++) {
            timeSamples[i] = timeSamples[i + 1];
        }
        timeSamples[3] = realTime;
        if (sampleCount < 4) {
            sampleCount++;
        }
        if (sampleCount > 1) {
            // This is the average interval over up to the last four samples. For example, samples
            // at 100, 133, 166 and 200 give (200 - 100) / 3 = 33.
            averageInterval = (realTime - timeSamples[4 - sampleCount]) / (sampleCount - 1);
        } else {
            averageInterval = 0;
        }
        // advance by the average interval and pull a quarter of the way towards real time
        frameDelta = currentTime;
        frameDelta = (currentTime = (currentTime += averageInterval) + (realTime - currentTime >> 2)) - frameDelta;

        // A jump of more than one second either way, such as after a pause or a clock change,
        // counts as a normal 10 ms step instead.
        if (elapsed < -1000 || elapsed > 1000) {
            frameDelta = 10;
        }

        if (frameDelta < 0) {
            frameDelta = 0;
        }

        if (inScene) {
            playTime += frameDelta;
        }

        // blinkState toggles roughly every 300 ms of smoothed time.
        if (currentTime - animTick > 300) {
            blinkState = !blinkState;
            animTick = currentTime;
        }
    }

    private static void saveOptions() {
        writeRecord("ropt", flags);
    }

    private static void tickFrame(int stage, int progress) {
        long sinceLast;
        // Returns early when called again within 50 ms. A negative gap, such as after a clock
        // change, does not block.
        if ((sinceLast = System.currentTimeMillis() - lastTickTime) >= 0L && sinceLast < 50L) {
            return;
        }
        if (!initialized) {
            return;
        }
        updateTiming();
        // If the clock went backwards, the check below is forced to paint a loading frame at once.
        if (loadPaintTime > currentTime) {
            loadPaintTime = currentTime - 1000;
        }

        if (currentTime - loadPaintTime > 200) {
            waitForFrame();
            loadPaintTime = currentTime;
        }
        lastTickTime = System.currentTimeMillis();
    }

    public final void hideNotify() {
        if (fadeIn && !locked && !transitioning) {
            // Key code gameData[17] is offset by -30 here because keyPressed adds 30 back.
            instance.keyPressed(gameData[17] - 30);
        }
        stopAllSounds();
        if (inScene) {
            pauseToMenu();
        }
        hidden = true;
    }

    public final void showNotify() {
        if (!transitioning) {
            resumeMusicPending = true;
        }
        resetKeys();
        needsRepaint = true;
        if (fadeIn && !locked && !transitioning) {
            instance.keyPressed(gameData[17] - 30);
        }
        hidden = false;
    }

    /**
     * Returns record 1 of the store, or null if the store or record is missing. The store is
     * closed in either case.
     */
    private static byte[] readRecord(String recordStoreName) {
        RecordStore store = null;
        byte[] data = null;

        try {
            store = RecordStore.openRecordStore(recordStoreName, false);
            data = store.getRecord(1);
        } catch (Exception e) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return data;
    }

    private static boolean writeRecord(String recordStoreName, byte[] data) {
        RecordStore store = null;
        boolean ok = true;

        try {
            // The store is created when it is missing. The first write adds record 1 and later
            // writes overwrite it.
            store = RecordStore.openRecordStore(recordStoreName, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(data, 0, data.length);
            byte[] bytes = stream.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            ok = false;
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return ok;
    }

    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }

            resourceStream = null;
        }
    }

    private static void openResource(String name, long skip) {
        try {
            tickFrame(4, (int) skip);
            closeResource();
            // Resources are named by a one-letter prefix at the jar root.
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/" + name));

            // skip may move fewer bytes than asked, so it repeats until the offset is reached.
            while (skip > 0L) {
                skip -= stream.skip(skip);
            }

            resourceStream = stream;
        } catch (Exception e) {
        }

    }

    /**
     * Loops because read may return fewer bytes than requested. A return of -1 at end of stream is
     * not handled here.
     */
    private static void readFully(int offset, int length, byte[] buffer) throws IOException {
        while (length > 0) {
            int read = resourceStream.read(buffer, offset, length);
            offset += read;
            length -= read;
        }

    }

    private static byte[] loadBlock(int blockIndex, int offset, int length, byte[] unused) {
        byte[] dst = new byte[length];
        try {
            openResource(new StringBuffer().append("b").append(blockIndex).toString(), offset);
            readFully(0, length, dst);
            closeResource();
        } catch (Exception e) {
        }
        return dst;
    }

    private static int[] loadIntBlock(int blockIndex, int offset, int length, int[] buffer) {
        // The caller's array is reused when it is big enough. Length should be a multiple of four.
        if (buffer == null || buffer.length < length >> 2) {
            buffer = new int[length >> 2];
        }
        byte[] blk = loadBlock(blockIndex, offset, length, null);
        // big-endian ints
        for (int i = 0; i < length; i += 4)
            buffer[i >> 2] = ((blk[i] & 255) << 24) + ((blk[i + 1] & 255) << 16) + ((blk[i + 2] & 255) << 8) + ((blk[i + 3] & 255));
        return buffer;
    }

    private static void clearStrings(int idx) {
        // Strings for group idx occupy the index range from gameData[1344 + idx] up to, but not
        // including, gameData[1344 + idx + 1].
        for (int i = gameData[idx + 1344]; i < gameData[1344 + (idx + 1)]; ++i)
            texts[i] = null;
    }

    private static void loadStrings(int idx) {
        String[] str = texts;
        // A loaded first entry marks the whole group as loaded.
        if (str[gameData[idx + 1344]] != null)
            return;
        try {
            openResource("l", dataInts[idx + 0]);
            for (int i = gameData[idx + 1344]; i < gameData[1344 + (idx + 1)]; ++i)
                str[i] = resourceStream.readUTF();
            closeResource();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces only the first "%idx" found. Note that "%1" also matches the front of "%10".
     */
    private static String replacePlaceholder(String str, String repl, int idx) {
        String srch = new StringBuffer().append("%").append(idx).toString();
        int foundIndex = str.indexOf(srch);
        if (foundIndex == -1) return str;
        return new StringBuffer().append((foundIndex > 0) ? str.substring(0, foundIndex) : "").append(repl).append(str.substring(foundIndex + srch.length(), str.length())).toString();
    }

    private static void resetKeys() {
        keyCount = 0;
        for (int i = 0; i < 135; ++i)
            keyDown[i] = false;
    }

    // The code reads this build's soft keys as -22 (left) and -21 (right); hosts such as
    // MicroEmulator send -6 and -7.
    private static int softKeyCode(int k) {
        return k == -6 ? -22 : k == -7 ? -21 : k;
    }

    public final void keyPressed(int k) {
        lastWaitTime = (int) System.currentTimeMillis();
        boolean outOfRange;
        synchronized (keyLock) {
            keyLock.notifyAll();
            // Key codes from -30 to 104 map to slots 0 to 134 of keyDown.
            outOfRange = k + 30 >= 135 || k < -30;
        }
        if (outOfRange) {
            return;
        }
        repaintRequested = true;
        // Keys are buffered up to 19 events. On overflow the buffer is cleared, losing the pending
        // events, so the array is never overrun.
        if (keyCount >= 19)
            resetKeys();
        k = softKeyCode(k) + 30;
        keyBuffer[keyCount] = k;
        keyEventPressed[keyCount] = true;
        keyCount++;
    }

    public final void keyReleased(int k) {
        if (k + 30 >= 135 || k < -30) {
            return;
        }
        repaintRequested = true;
        if (keyCount >= 19)
            resetKeys();
        k = softKeyCode(k) + 30;
        keyBuffer[keyCount] = k;
        keyEventPressed[keyCount] = false;
        keyCount++;
    }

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
                        lastDigitKey = -1;
                    } else {
                        int offset;
                        int digit;
                        // Keys 78 to 87 map to digits 0 to 9 for multi-tap text entry; any other
                        // key gives -1 and falls through to the confirm and delete checks.
                        if ((digit = (offset = key - 78) >= 0 && offset <= 9 ? offset : -1) != -1) {
                            // Multi-tap entry: the same digit pressed again within a second cycles its characters
                            if (lastDigitKey == digit && currentTime - lastDigitTime < 1000) {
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
                            } else if (lastDigitKey != digit || currentTime - lastDigitTime >= 1000) {
                                charIndex = 0;
                                // A new character at full length drops the last one first, so the
                                // text never exceeds the limit in inputLengthLimit and the newest character
                                // always replaces the final one.
                                if (inputText.length() == inputLengthLimit) {
                                    inputText = inputText.substring(0, inputText.length() - 1);
                                }
                                inputText = new StringBuffer().append(inputText).append((char) inputChars[keyCharOffsets[digit] + charIndex]).toString();
                            }
                            lastDigitTime = currentTime;
                            lastDigitKey = digit;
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
                            lastDigitKey = -1;
                        }
                    }
                } else {
                    // The text box's key mode from setTextKeyMode (-1: the up/down keys page the
                    // shown dialog)
                    if (textKeyMode != 0) {
                        if (textKeyMode == 0) {
                            continue;
                        }
                        boolean handled;
                        if ((textKeyMode & 1) == 1) {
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
                    // Both flags are cleared before handleNavigation so the test below sees only
                    // what this press set.
                    keyConsumed = false;
                    keyForwarded = false;
                    if (!autoMoveActive) {
                        heldKey = key;
                        keyRepeatCount = 0;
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
                    if (!autoMoveActive && (!inputLocked && widgetCount > 0)) {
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
                            if (menuListState == 2 && !keyMatches(key, 9) && selectedItem >= 0) {
                                handleKeyRelease(key);
                            }
                        } else {
                            handleKeyRelease(key);
                        }
                    }
                }
            }
        }
        keyCount = 0;
    }

    // A mask of 65536 or more names a key list in gameData: count in the high half, offset in the low half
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
                int boxWidth = (textWidth = getStringWidth(0, new StringBuffer().append(texts[18]).append("...").toString())) + (textWidth >> 2);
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
                drawString(0, text, 120 - (getStringWidth(0, new StringBuffer().append(texts[18]).append("...").toString()) >> 1), 150, Graphics.BOTTOM | Graphics.LEFT);
                // The text box is drawn once per request; later loading paints show the loading
                // screen with its progress bar.
                showLoading = false;
            } else {
                drawLoadingScreen();
            }
        } else if (textInputMode) {
            drawBackground(-1);
            drawBanner();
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
            drawString(8196, texts[73], 120, labelY, Graphics.TOP | Graphics.HCENTER);
            int textY = top + 27 + getFontHeight(8196);
            drawString(3, new StringBuffer().append(inputText).append("_").toString(), 120, textY, Graphics.TOP | Graphics.HCENTER);
            drawSoftKeys(inputSoftKeyLabel, 31);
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

    public GameScreen(GameMidlet gameMidlet) {
        super(false);
        midlet = gameMidlet;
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
        flingTime = 0;
        setCommands(0, 0);
        textScrollDuration = 0;
        flingVelocity = 0;
        textScrollDistance = 0;
        laidOutText = null;
        try {
            // The resource holds, in order, 3923 bytes, 3965 shorts, 205 ints and then the texts.
            // Reads must follow this order. A failure leaves the remaining tables unfilled and is
            // swallowed silently.
            openResource("i", 0L);
            dataBytes = new byte[3923];
            readFully(0, 3923, dataBytes);
            gameData = new short[3965];
            for (int i = 0; i < 3965; i++) {
                gameData[i] = resourceStream.readShort();
            }
            dataInts = new int[205];
            for (int i = 0; i < 205; i++) {
                dataInts[i] = resourceStream.readInt();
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
            keyShortcuts = new Shortcut[10];
            shortcutCount = 0;
            resetWidgets();
            resetShortcuts();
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
            screenStack = new int[16];
            messageMargins = new int[4];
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
                table[i + 128 & 0x1ff] = (short) (next >> 18);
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
            clearSoftKeyLabels();
            dialog = new int[16];
            messagePanel = new int[16];
            clearPanels();
            maxLineWidth = 0;
            scanY = 0;
            topRowTime = 512;
            topRowFilled = 1;
            rowFreezeTime = 0;
            pauseTimer = -1;
            weatherActive = false;
            entityData = null;
            flashColors = null;
            initZoom();
            resetTiming();
            unlockedLevels = new int[5];
            itemStock = new int[11];
            visitedBits = new int[14];
            openLinks = new int[7];
            doorCounters = new int[7];
            upgradesOwned = new int[5];
            inventorySlots = new int[8];
            bestScores = new int[7];
            gateTable = new int[7];
            animations = new PooledObject[8];
            for (int i = 0; i < 8; i++) {
                animations[i] = new PooledObject();
            }
            animationCount = 0;
            eventTargets = new int[15];
            gemCount = 0;
            blocked2 = false;
            opponentTimer = 0;
            clearEventTargets();
            slotPositions = new int[10];
            pushTimer = 6000;
            topRowSliding = false;
            scoreRollTime = 0;
            lineClearActive = false;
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
        hidden = false;
        enterMenu();
        startScreen();
        // Clearing gameThread, as stop does, ends this loop. It is rechecked after every step that
        // can block or take time, so the thread exits promptly.
        while (gameThread != null) {
            fadeIn = false;
            while (hidden) {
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
            if (textKeyMode != 0 && (textKeyMode & 1) != 0) {
                // Holding the list keys scrolls 48 pixels per frame step, only when no scroll is
                // already running and the list can still move that way.
                if (isKeyDown(131085) && !isScrolling() && (itemIndex > 0 || textScrollDuration > 0)) {
                    addFling(-frameDelta * 48);
                }
                if (isKeyDown(131087) && !isScrolling() && itemIndex < commandCount - 1) {
                    addFling(frameDelta * 48);
                }
            }
            if (textInputMode) {
                needsRepaint = true;
            } else {
                if (autoMoveActive) {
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
                    int targetX = clampScrollX(newScrollX);
                    int targetY = clampScrollY(newScrollY);
                    // A change restarts a 400 ms scroll from the current on-screen position, so a
                    // scroll already in progress continues smoothly instead of jumping.
                    if (targetX != scrollX || targetY != scrollY) {
                        scrollDuration = 400;
                        scrollFromX = getScrollX();
                        scrollFromY = getScrollY();
                        scrollX = targetX;
                        scrollY = targetY;
                        scrollStartTime = currentTime;
                    }
                }
                for (int i = 0; i < widgetCount; i++) {
                    switch (widgets[i].type) {
                        case 1:
                            {
                                Widget widget = widgets[i];
                                int state;
                                // Fires event 11 only when the looked-up state differs from the
                                // value cached in data[8].
                                if ((state = selectedIndexOf(widgets[i].id)) != widget.data[8]) {
                                    fireEvent(i, 11);
                                }
                                widget.data[8] = state;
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
                    while ((heldTime = currentTime - repeatTime) > 400 && keyRepeatCount < 1 || heldTime > 100 && keyRepeatCount >= 1) {
                        handleNavigation(heldKey);
                        if (keyRepeatCount < 1) {
                            repeatTime += 400;
                        } else {
                            repeatTime += 100;
                        }
                        keyRepeatCount++;
                    }
                }
            }
            if (inScene) {
                boolean running;
                if (sceneFinished) {
                    sceneExited = true;
                    running = false;
                } else {
                    if (musicRestartRequested) {
                        // A request restarts the current music if it loops forever; musicId is cleared
                        // first so that playMusic does not skip it. The request flag is cleared either way.
                        if (musicId >= 0 && musicLoopCount == 0) {
                            int track = musicId;
                            musicId = -1;
                            playMusic(track, 0);
                        }
                        musicRestartRequested = false;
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
                    layoutText(savedLayoutKind, savedLayoutFont, savedDialogText, savedLayoutWidth, savedLayoutHeight, false, savedLayoutCentered);
                    boxX = savedBoxX;
                    boxY = savedBoxY;
                    boxWidth = savedBoxWidth;
                    boxHeight = savedBoxHeight;
                    textX = savedMenuSelection;
                    textY = savedMenuScroll;
                    // the key mode setTextKeyMode kept for the dialog
                    textKeyMode = savedTextKeyMode;
                }
                startScreen();
                transitioning = false;
            }
            if (gameThread == null) {
                return;
            }
            loadSounds();
            resumePendingMusic();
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
            // lastWaitTime, the thread sleeps on keyLock for up to 10 s unless notified.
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

    private static void pauseToMenu() {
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
            // The menu's up/down move its list, not the game's dialog; savedTextKeyMode keeps the
            // dialog's key mode for the resume to restore
            setTextKeyMode(0, false);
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
            short base = gameData[2529];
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

    // Empties the key-shortcut list before any screen adds its own
    private static void resetShortcuts() {
        for (int i = 0; i < keyShortcuts.length; i++) {
            keyShortcuts[i] = null;
        }
        shortcutCount = 0;
    }

    // Reads the always-loaded texts that follow the int table in "i" (those before text pack 0)
    private static void loadTexts() throws Exception {
        for (int i = 0; i < gameData[1344]; i++) {
            texts[i] = resourceStream.readUTF();
        }
        closeResource();
    }

    // Applies the given option byte: option 0 (sound) silences everything when off, else asks for the menus' sounds and loads the requested ones
    private static void applyOptions(int option) {
        if (option == 0) {
            if (flags[0] == 0) {
                stopAllSounds();
            } else {
                requestSound(0);
                loadSounds();
            }
        }
    }

    // Sets the left and right soft-key labels (text ids, -1 for none) that drawScreenSoftKeys draws
    private static void setCommands(int left, int right) {
        leftSoftKeyLabel = left;
        rightSoftKeyLabel = right;
    }

    // Draws the soft-key labels (text ids, -1 for none) in the bottom corners
    private static void drawSoftKeys(int left, int right) {
        if (left != -1) {
            drawString(3, texts[left], 2, 298, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != -1) {
            drawString(3, texts[right], 238, 298, Graphics.BOTTOM | Graphics.RIGHT);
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

    // Position of value among the items of the given menu list (-1 if absent)
    private static int indexOfValue(int list, int value) {
        int base = gameData[2529 + list];
        for (int i = 0; i < gameData[2448 + (base + 2)]; i++) {
            if (gameData[2448 + (base + i + 3)] == value) {
                return i;
            }
        }
        return -1;
    }

    // run() puts the zoom effect at rest itself just before this call
    private static void initZoom() {
    }

    // The creature's targets start empty (-1)
    private static void clearEventTargets() {
        fillArray(eventTargets, -1);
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
            autoMoveActive = false;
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
        if (screen != 7 && screen != 2) {
            // The splash counts down and fakes a key in the state machine's update. The paused
            // game's tick stays still: it would lay its dialog out again and give it the keys.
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
        drawBanner();
        drawString(3, texts[gameData[1345]], 120, 130, Graphics.HCENTER | Graphics.VCENTER);
        drawString(0, texts[gameData[1345] + 1], 120, 150, Graphics.TOP | Graphics.HCENTER);
        drawSoftKeys(29, 30);
    }

    // Paints the shown screen: a menu screen as its backdrop, header and list with the soft keys,
    // any other as the game paints it
    private static void paintScene() {
        int screen = currentScreen();
        if (menuListOf(screen) == -1) {
            paintScreen(screen);
        } else {
            drawMenuBackground();
            drawScreenSoftKeys();
        }
        // The popup dialog (story, goal, results, tips) lies over the screen; the extras screens
        // draw it among their widgets instead. The pause menu hides the paused game's dialog.
        if (screen != 2160 && previousScreen() != 2160 && screen != 2) {
            drawDialog();
        }
    }

    // The data list that a menu screen shows: the title 1000, the main menu 2000, the pause menu 2
    private static int menuListOf(int screen) {
        return screen == 1000 ? 4 : screen == 2000 ? 0 : screen == 2 ? 2 : -1;
    }

    // Shows the given data menu list: its shown entries go to menuItems, its title to the header (list 0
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
        menuListState = 0;
        selectedItem = 0;
        leftSoftKeyLabel = 25;
        rightSoftKeyLabel = list == menuListOf(currentScreen()) ? -1 : 5;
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

    // Carries out the given menu entry: kind 1 opens the list named in its option, kind 4 switches its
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
            // Sound switched on: the music already named starts as it does after a hide, at once
            // in the menus, in a level once play goes on from the pause menu
            if (option == 0 && flags[0] == 1) {
                resumeMusicPending = true;
            }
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
                stageId = 16;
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
                // Help and About are the two texts of text pack 2, shown in the message box; the
                // pack is freed when the scene first starts, which the main menu already runs in
                loadStrings(2);
                showMessage(texts[gameData[1346] + (entry == 5 ? 0 : 1)]);
                // No screen owns this box: handleAction's dialog path takes the keys and closes it
                actionDone = true;
                break;
            case 7:
                destroyMidlet();
                break;
            case 8:
                popScreen();
                break;
            case 9:
                // In an adventure level the entry reads Back to map (text 38): the level is left
                // for the map under it, as after a lost level
                if (gameData[2584] == 38) {
                    popScreen();
                    returnToMapAfterStage(false);
                    break;
                }
                // The main menu, not the game's own screen, shows while the finished scene ends:
                // resetForMenu frees the modules that the game's screens paint from
                openScreen(2000);
                resetForMenu();
                break;
            case 22:
                // The level starts again from its goal screen, as a retry after a lost level does
                popScreen();
                scoreRollTime = 0;
                if (roundStarted) {
                    resetEventAndDuel();
                }
                showScreen(2001, false);
                break;
            case 23:
                // The avatar screen opens over the map
                popScreen();
                pushScreen(2069);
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
                // From the pause menu the running level goes with the progress: the game leaves it
                // for the main menu, as Quit does
                if (currentScreen() == 2) {
                    openScreen(2000);
                    resetForMenu();
                    break;
                }
                openMenuList(menuListOf(currentScreen()));
                break;
            case 19:
                // No goes back to the list the question was asked from
                openMenuList(gameData[2448 + gameData[2529 + headerIndex] + 1]);
                break;
            case 24:
                // Start leaves the menu loop for the main menu, which loads the game; a scene
                // that ended before (resetForMenu) must not end this one at once
                returnToMainMenu();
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
        // A list opened by a key while this paint runs may already have cleared its later slots.
        for (int i = 0, entry; i < shown && (entry = menuItems[first + i]) != -1; i++) {
            paintElement(1100, entry, 120, y + i * rowHeight, 0, rowHeight);
        }
    }

    /** Handles shortcut keys and moves the focus between widgets. */
    private static void handleNavigation(int keyCode) {
        // Nothing happens while input is locked or when there are no widgets.
        if (!inputLocked && widgetCount > 0) {
            int key = keyCode;
            boolean triggered = false;
            // The navigating flag stays set while focus changes run, and it is cleared on every
            // path that leaves the method after this point.
            navigating = true;
            // Each shortcut entry presses whatever widget has id 0, and any trigger ends
            // navigation for this key after a stopKeyRepeat.
            for (int s = 0; s < shortcutCount; s++) {
                if (keyMatches(key, 0)) {
                    runItemCommand(indexOfId(0), 0, 0);
                    triggered = true;
                }
            }
            navigating = false;
            if (triggered) {
                keyConsumed = true;
                stopKeyRepeat();
                return;
            }
            if (!navigationEnabled) {
                return;
            }
            boolean hadFocus = focusIndex != -1;
            navigating = true;
            if (focusFirst && focusIndex == -1) {
                setFocus(0);
            }
            if (!focusFirst) {
                finishTransition(true);
                if (focusIndex == -1) {
                    focusIfEnabled(0);
                }
            }
            boolean handled = false;
            // Activation and arrow moves act only if something already had focus before this key.
            // The first press after no focus only sets up a focus and moves nothing.
            if (hadFocus) {
                // On a type 1 widget, left and right are sent to the widget itself as sub-actions
                // 1 and 2 and are not used for moving focus.
                if (keyMatches(keyCode, 131083)) {
                    runItemCommand(focusIndex, 0, 0);
                    handled = true;
                } else if (focusIndex != -1 && widgets[focusIndex].type == 1) {
                    if (keyMatches(keyCode, 131076)) {
                        runItemCommand(focusIndex, 1, 0);
                        handled = true;
                    } else if (keyMatches(keyCode, 131078)) {
                        runItemCommand(focusIndex, 2, 0);
                        handled = true;
                    }
                }
                if (!handled) {
                    int moveX = 0;
                    int moveY = 0;
                    if (keyMatches(keyCode, 131076) && horizontalNavigation) {
                        moveX--;
                    }
                    if (keyMatches(keyCode, 131078) && horizontalNavigation) {
                        moveX++;
                    }
                    if (keyMatches(keyCode, 131072)) {
                        moveY--;
                    }
                    if (keyMatches(keyCode, 131074)) {
                        moveY++;
                    }
                    if (moveX != 0 || moveY != 0) {
                        int dy = moveY;
                        int dx = moveX;
                        int best = -1;
                        int focusX;
                        int focusY;
                        int focusWidth;
                        int focusHeight;
                        if (focusIndex != -1) {
                            focusX = getItemX(focusIndex);
                            focusY = getItemY(focusIndex);
                            focusWidth = widgets[focusIndex].width;
                            focusHeight = widgets[focusIndex].height;
                        } else {
                            focusX = 0;
                            focusY = 0;
                            focusHeight = 1;
                            focusWidth = 1;
                        }
                        // The four hidden gaps are reset before every move so values from an
                        // earlier layout never carry over.
                        hiddenLeft = 0;
                        hiddenRight = 0;
                        hiddenBottom = 0;
                        hiddenTop = 0;
                        // measure how far fixed widgets reach outside the view
                        for (int i = 0; i < widgetCount; i++) {
                            if (widgets[i].fixed && widgets[i].visible) {
                                int x = getWidgetX(i);
                                int y = getWidgetY(i);
                                int width = widgets[i].width;
                                if (y + widgets[i].height > boundsTop && y < boundsBottom) {
                                    if (x < viewX && x > boundsLeft) {
                                        int gap;
                                        if ((gap = x - boundsLeft) > hiddenLeft) {
                                            hiddenLeft = gap;
                                        }
                                    } else {
                                        int gap;
                                        if (x > viewX + viewWidth && x < boundsRight && (gap = boundsRight - x) > hiddenRight) {
                                            hiddenRight = gap;
                                        }
                                    }
                                }
                                if (x + width > boundsLeft && x < boundsRight) {
                                    if (y < viewY && y > boundsTop) {
                                        int gap;
                                        if ((gap = y - boundsTop) > hiddenTop) {
                                            hiddenTop = gap;
                                        }
                                    } else {
                                        int gap;
                                        if (y > viewY + viewHeight && y < boundsBottom && (gap = boundsBottom - y) > hiddenBottom) {
                                            hiddenBottom = gap;
                                        }
                                    }
                                }
                            }
                        }
                        for (int i = 0; i < widgetCount; i++) {
                            if (i != focusIndex && widgets[i].enabled) {
                                int candidateX = getItemX(i);
                                int candidateY = getItemY(i);
                                int candidateWidth = widgets[i].width;
                                int candidateHeight = widgets[i].height;
                                // In vertical-only mode both rectangles collapse to width 1 at x
                                // 0, so horizontal position has no effect on which widget is
                                // chosen.
                                if (verticalOnly) {
                                    best = chooseItemFocus(0, dy, 0, focusY, 1, focusHeight, 0, candidateY, 1, candidateHeight, i, best);
                                } else {
                                    best = chooseItemFocus(dx, dy, focusX, focusY, focusWidth, focusHeight, candidateX, candidateY,
                                            candidateWidth, candidateHeight, i, best);
                                }
                                if (wrapNavigation) {
                                    // also consider the copies wrapped around the content edges
                                    if (dy > 0) {
                                        // Bit 0x2000000 names the copy shifted down by four times the
                                        // content height, but getScreenY masks the wrap bits off before
                                        // getWidgetY sees them, so the copy keeps the widget's position.
                                        candidateY = getItemY(i | 0x2000000);
                                        best = chooseItemFocus(dx, dy, focusX, focusY, focusWidth, focusHeight, candidateX, candidateY,
                                                candidateWidth, candidateHeight, i | 0x2000000, best);
                                    }
                                    if (dy < 0) {
                                        // Bit 0x1000000 asks for the copy shifted the other way,
                                        // used only when moving up.
                                        candidateY = getItemY(i | 0x1000000);
                                        best = chooseItemFocus(dx, dy, focusX, focusY, focusWidth, focusHeight, candidateX, candidateY,
                                                candidateWidth, candidateHeight, i | 0x1000000, best);
                                    }
                                    // Horizontal wrap copies are only tried when horizontal
                                    // movement is allowed, which matches the dx guards above.
                                    if (horizontalNavigation) {
                                        if (dx < 0) {
                                            best = chooseItemFocus(dx, dy, focusX, focusY, focusWidth, focusHeight,
                                                    getItemX(i | 0x4000000), candidateY, candidateWidth, candidateHeight,
                                                    i | 0x4000000, best);
                                        }
                                        if (dx > 0) {
                                            best = chooseItemFocus(dx, dy, focusX, focusY, focusWidth, focusHeight,
                                                    getItemX(i | 0x8000000), candidateY, candidateWidth, candidateHeight,
                                                    i | 0x8000000, best);
                                        }
                                    }
                                }
                            }
                        }
                        if (best != -1) {
                            // The wrap bits are masked off so the focus stores a plain widget
                            // index, even when the winner was a wrapped copy.
                            setFocus(best & 0xf0ffffff);
                        }
                    }
                }
            }
            navigating = false;
            return;
        }
    }

    /** Eases from start to end over duration, clamped to the range between them. */
    private static int easeOut(int start, int end, int time, int duration) {
        // Times before the start return start, and times past duration return end, so a later step
        // never divides by a duration smaller than time. A duration of zero with time exactly zero
        // still reaches the division.
        if (time < 0) {
            return start;
        }
        if (time > duration) {
            return end;
        }
        int value;
        // Blend weight is t*(2-t) in 8.8 fixed point with t = time/duration, so motion slows
        // toward the end. Example: start 0, end 100, time 5, duration 10 gives weight
        // 5*(-128+512)>>8 = 7, and (0*3 + 100*7)/10 = 70.
        if ((value = (start * (duration - (time * (-(time << 8) / duration + 512) >> 8))
                + end * (time * (-(time << 8) / duration + 512) >> 8)) / duration)
                < (start < end ? start : end)) {
            value = start < end ? start : end;
        }
        if (value > (start > end ? start : end)) {
            value = start > end ? start : end;
        }
        return value;
    }

    private static int getFocusedId() {
        if (focusIndex == -1) {
            return -1;
        }
        return widgets[focusIndex].id;
    }

    private static int indexOfId(int id) {
        for (int i = 0; i < widgetCount; i++) {
            if (widgets[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    private static void moveToBack(int id) {
        int depth = Integer.MAX_VALUE;
        int index;
        if ((index = indexOfId(id)) != -1) {
            // The depth is set before the comparison, so the comparison always fails and
            // resortWidget is never reached.
            widgets[index].depth = depth;
            if (depth > widgets[index].depth) {
                resortWidget(index);
            }
        }
    }

    /** Moves the entry at position further back in the draw order until the depths are sorted. */
    private static void sinkInOrder(int position) {
        int widgetIndex = drawOrder[position];
        int end;
        // Scans forward past entries whose depth is not greater than this widget's depth. Equal
        // depths are passed over, so the widget ends up after its equals.
        for (end = position + 1; end < widgetCount && widgets[widgetIndex].depth >= widgets[drawOrder[end]].depth; end++) {}
        for (int k = position; k < end - 1; k++) {
            drawOrder[k] = drawOrder[k + 1];
        }
        // The widget is placed in the last slot that was passed, which keeps drawOrder sorted by
        // ascending depth for its part of the list.
        drawOrder[end - 1] = widgetIndex;
    }

    /**
     * Does nothing if the index is not in drawOrder.
     */
    private static void resortWidget(int index) {
        for (int i = 0; i < widgetCount; i++) {
            if (drawOrder[i] == index) {
                sinkInOrder(i);
                return;
            }
        }
    }

    /** Adds a copy of the template widget, positioned according to its anchor and the given alignment. */
    private static void addWidget(Widget widget, int align, boolean fixed) {
        widget.baseX = widget.x;
        widget.baseY = widget.y;
        widget.align = align;
        int alignment = widget.align;
        int anchor = widget.anchor;
        int shiftX = 0;
        int shiftY = 0;
        // Without anchor bit 0x10, shiftX counts half-widths: 2 puts the reference at the far edge
        // and 1 centres it. Anchor bit 8 negates the shift because x is measured from the right
        // edge.
        if ((anchor & 0x10) == 0) {
            if ((alignment & 8) != 0) {
                shiftX = 2;
            }
            if ((alignment & 1) != 0) {
                shiftX = 1;
            }
            if ((anchor & 8) != 0) {
                shiftX = -shiftX;
            }
        } else {
            // With anchor bit 0x10 (centred), alignment moves the widget half its width one way or
            // the other. Bit 8 is checked last, so it wins if both bits are set.
            if ((alignment & 4) != 0) {
                shiftX = 1;
            }
            if ((alignment & 8) != 0) {
                shiftX = -1;
            }
        }
        // The vertical rules mirror the horizontal ones. Anchor bit 2 flips the direction, and
        // anchor bit 0x20 marks centring.
        if ((anchor & 0x20) == 0) {
            if ((alignment & 0x20) != 0) {
                shiftY = 2;
            }
            if ((alignment & 2) != 0) {
                shiftY = 1;
            }
            if ((anchor & 2) != 0) {
                shiftY = -shiftY;
            }
        } else {
            if ((alignment & 0x10) != 0) {
                shiftY = 1;
            }
            if ((alignment & 0x20) != 0) {
                shiftY = -1;
            }
        }
        // Example: width 40 and shiftX 1 gives 40>>1 = 20, so a base x of 100 becomes 80.
        widget.x = widget.baseX - (shiftX * widget.width >> 1);
        widget.y = widget.baseY - (shiftY * widget.height >> 1);
        // The template is copied, not stored, so the caller may reuse it. The widgets and
        // drawOrder arrays must have room for one more entry.
        widgets[widgetCount] = new Widget();
        widgets[widgetCount].eventTimes = new int[12];
        for (int i = 0; i < 12; i++) {
            // Every event slot starts at Integer.MIN_VALUE, meaning the event has never happened,
            // so elapsed-time checks see it as long past.
            widgets[widgetCount].eventTimes[i] = Integer.MIN_VALUE;
        }
        Widget copy = widgets[widgetCount];
        copy.type = widget.type;
        copy.id = widget.id;
        copy.index = widget.index;
        copy.anchor = widget.anchor;
        copy.align = widget.align;
        copy.x = widget.x;
        copy.y = widget.y;
        copy.width = widget.width;
        copy.height = widget.height;
        copy.text = widget.text;
        copy.actionFlags = widget.actionFlags;
        copy.toggled = widget.toggled;
        copy.selected = widget.selected;
        if (widget.data == null) {
            copy.data = null;
        } else {
            // The data array is copied element by element, so the copy never shares it with the
            // template.
            copy.data = new int[widget.data.length];
            for (int i = 0; i < widget.data.length; i++) {
                copy.data[i] = widget.data[i];
            }
        }
        widgets[widgetCount].index = widgetCount;
        widgets[widgetCount].event = -1;
        widgets[widgetCount].enabled = true;
        widgets[widgetCount].visible = true;
        widgets[widgetCount].live = true;
        widgets[widgetCount].depth = 0;
        widgets[widgetCount].held = false;
        // The new entry goes in at the front of drawOrder and is then sunk into place after its
        // create event, with depth 0.
        for (int i = widgetCount - 1; i >= 0; i--) {
            drawOrder[i + 1] = drawOrder[i];
        }
        drawOrder[0] = widgetCount;
        widgets[widgetCount].fixed = fixed;
        // Only non-fixed widgets grow the content bounds. These bounds set the wrap span and the
        // hidden-gap limits.
        if (!fixed) {
            int left = getWidgetX(widgetCount);
            int top = getWidgetY(widgetCount);
            int right = left + widget.width;
            int bottom = top + widget.height;
            if (left < boundsLeft) {
                boundsLeft = left;
            }
            if (top < boundsTop) {
                boundsTop = top;
            }
            if (right > boundsRight) {
                boundsRight = right;
            }
            if (bottom > boundsBottom) {
                boundsBottom = bottom;
            }
        }
        // widgetCount is raised before the create event, so the handler can already see the new
        // widget.
        handleEvent(++widgetCount - 1, 6, false);
        sinkInOrder(0);
    }

    private static void releaseWidget(Widget widget) {
        if (widget.data != null) {
            widget.data = null;
        }
        widget.text = null;
        widget.eventTimes = null;
    }

    private static void resetWidgets() {
        for (int i = 0; i < widgetCount; i++) {
            releaseWidget(widgets[i]);
            widgets[i] = null;
        }
        widgetCount = 0;
        focusIndex = -1;
        focusedSprite = -1;
        dialogOpen = false;
        pendingId = 0;
        allowNoFocus = true;
        // widgetCount was set to 0 just above, so this loop never runs.
        if (inputLocked) {
            for (int i = 0; i < widgetCount; i++) {
                handleEvent(i, 6, false);
            }
        }
        inputLocked = false;
        navigationEnabled = false;
        for (int i = 0; i < shortcutCount; i++) {
            keyShortcuts[i] = null;
        }
        shortcutCount = 0;
        horizontalNavigation = true;
        verticalOnly = false;
        viewMargin = 0;
        inputSoftKeyLabel = 400;
        wrapNavigation = false;
        clipEnabled = false;
        viewX = 0;
        viewY = 0;
        // Layout constants: the view is 240 by 300. getWidgetX and getWidgetY use 120 and 150, the
        // centre of this area.
        viewWidth = 240;
        viewHeight = 300;
        scrollStartTime = 0;
        scrollFromY = 0;
        scrollFromX = 0;
        scrollY = 0;
        scrollX = 0;
        followSelection = false;
        autoMoveActive = false;
        cellOffsetY = 0;
        navigating = false;
        horizontalNavigation = true;
        overlayDrawn = false;
        // The bounds start inverted so the first non-fixed widget added sets all four edges.
        boundsLeft = Integer.MAX_VALUE;
        boundsTop = Integer.MAX_VALUE;
        boundsRight = Integer.MIN_VALUE;
        boundsBottom = Integer.MIN_VALUE;
    }

    private static void addButton(int id, String text, int kind, int align, int x, int y, int width, int height) {
        Widget widget;
        (widget = new Widget()).type = 0;
        widget.id = id;
        widget.x = x;
        widget.y = y;
        widget.width = width;
        widget.height = height;
        widget.text = text;
        widget.actionFlags = 1;
        widget.anchor = 5;
        widget.data = null;
        widget.toggled = false;
        widget.selected = false;
        addWidget(widget, align, false);
    }

    /** Layout x of a widget; the 0x4000000 and 0x8000000 bits select a copy wrapped to the left or right. */
    private static int getWidgetX(int ref) {
        int span = boundsRight - boundsLeft;
        int shift = 0;
        if ((ref & 0x4000000) != 0) {
            // The wrap shift is four times the content span, not one span.
            shift = -span << 2;
        }
        if ((ref & 0x8000000) != 0) {
            shift = span << 2;
        }
        int index = ref & 0xf0ffffff;
        int width = widgets[index].width;
        // Anchor bit 4 measures x from the left and bit 0x10 centres it on 120. Otherwise x is
        // measured inward from the right edge at 240.
        if ((widgets[index].anchor & 4) != 0) {
            return widgets[index].x + shift;
        }
        if ((widgets[index].anchor & 0x10) != 0) {
            return 120 + widgets[index].x - (width >> 1) + shift;
        }
        return 240 - widgets[index].x + shift;
    }

    /** Layout y of a widget; the 0x1000000 and 0x2000000 bits select a copy wrapped above or below. */
    private static int getWidgetY(int ref) {
        int span = boundsBottom - boundsTop;
        int shift = 0;
        if ((ref & 0x1000000) != 0) {
            shift = -span << 2;
        }
        if ((ref & 0x2000000) != 0) {
            shift = span << 2;
        }
        int index = ref & 0xf0ffffff;
        int height = widgets[index].height;
        // Anchor bit 1 measures y from the top and bit 0x20 centres it on 150. Otherwise y is
        // measured upward from 300.
        if ((widgets[index].anchor & 1) != 0) {
            return widgets[index].y + shift;
        }
        if ((widgets[index].anchor & 0x20) != 0) {
            return 150 + widgets[index].y - (height >> 1) + shift;
        }
        return 300 - widgets[index].y + shift;
    }

    private static int getScreenX(int ref) {
        int index = ref & 0xf0ffffff;
        // Fixed widgets ignore scrolling, and all other widgets are shifted by the current scroll.
        if (!widgets[index].fixed) {
            return getWidgetX(index) + getScrollX();
        }
        return getWidgetX(index);
    }

    private static int getScreenY(int ref) {
        int index = ref & 0xf0ffffff;
        if (!widgets[index].fixed) {
            return getWidgetY(index) + getScrollY();
        }
        return getWidgetY(index);
    }

    private static void focusById(int id) {
        // An id of -1 clears the focus, then the id lookup runs anyway and usually finds nothing.
        if (id == -1) {
            setFocus(-1);
        }
        int index;
        if ((index = indexOfId(id)) != -1) {
            setFocus(index);
        }
    }

    private static void setFocus(int index) {
        // Clearing the focus is refused unless allowNoFocus is set, and disabled widgets can never
        // take the focus.
        if (index == -1 && !allowNoFocus) {
            return;
        }
        if (index != -1 && !widgets[index].enabled) {
            return;
        }
        if (focusIndex != index) {
            // focusIndex is updated before the events are sent, so the blur handler for the old
            // widget already sees the new focus. Event 5 means blur and event 4 means focus.
            int previous = focusIndex;
            focusIndex = index;
            handleEvent(previous, 5, false);
            handleEvent(focusIndex, 4, false);
        }
        if (index != -1) {
            // The focused widget is moved within the draw order even when it was already focused.
            resortWidget(index);
        }
    }

    private static void fireEvent(int index, int event) {
        handleEvent(index, event, false);
    }

    private static void handleEvent(int index, int event, boolean flag) {
        // Events are dropped while input is locked or for a negative index. A disabled widget
        // receives only event 7.
        if (!inputLocked && index >= 0) {
            if (!widgets[index].enabled && event != 7) {
                return;
            }
            keyConsumed = true;
            if (event == 1) {
                keyForwarded = true;
            }
            widgets[index].event = event;
            widgets[index].eventTime = animTick;
            // Event codes start at 1 and index eventTimes at event minus 1, so codes must lie
            // between 1 and 12.
            widgets[index].eventTimes[event - 1] = animTick;
            switch (event) {
                case 1:
                    if ((widgets[index].actionFlags & 1) != 0) {
                        int id = widgets[index].id;
                        int found = indexOfId(id);
                        if (found < -1 || widgets[found].enabled) {
                            // These three ids clear every widget before changing screens, so the
                            // click ends there.
                            if (id == 268435456) {
                                resetWidgets();
                                showScreen(11, true);
                                return;
                            } else if (id == 268435457) {
                                resetWidgets();
                                showScreen(12, true);
                                return;
                            } else if (id == 268435458) {
                                resetWidgets();
                                showScreen(10, true);
                                return;
                            }
                            if (widgets[found].type == 1) {
                                snapScroller(found);
                            }
                            int buttonId = id;
                            if (currentScreen() == 2144) {
                                if (buttonId == 1) {
                                    decrementItem(0);
                                    actionDone = false;
                                } else {
                                    if (buttonId != 2) {
                                        if (buttonId == 0) {
                                            setHighlightDisabled(buttonId);
                                        }
                                        break;
                                    }
                                    incrementItem(0);
                                    actionDone = false;
                                }
                            } else if (currentScreen() != 2160 && currentScreen() != 2161) {
                                if (currentScreen() == 2096) {
                                    if (buttonId == 1) {
                                        decrementItem(6);
                                    } else if (buttonId == 2) {
                                        incrementItem(6);
                                    }
                                    if (buttonId == 3) {
                                        decrementItem(0);
                                    } else if (buttonId == 4) {
                                        incrementItem(0);
                                    } else if (buttonId == 0) {
                                        beginLevel();
                                    }
                                    // On screen 2096, every click ends with the focus cleared.
                                    focusById(-1);
                                    break;
                                }
                                handleKeyAction(buttonId);
                            } else {
                                if (currentScreen() == 2161) {
                                    playSound(5, 1, 1);
                                    popScreen();
                                } else if (buttonId == 1) {
                                    decrementItem(0);
                                } else {
                                    if (buttonId != 2) {
                                        // A slot is loaded only if it is below 2, not yet used,
                                        // and no load is already running.
                                        if (buttonId == 0 && currentSlot < 2 && !isSlotUnlocked(currentSlot) && !busy) {
                                            askUnlockCode(currentSlot);
                                        }
                                        break;
                                    }
                                    incrementItem(0);
                                }
                            }
                        }
                        return;
                    }
                    break;
                case 2:
                    return;
                case 3:
                    return;
                case 6:
                    return;
                case 9:
                    {
                        setWidgetHeld(widgets[index].id, false);
                        int id = widgets[index].id;
                        if (currentScreen() == 2144) {
                            setHighlightDisabled(id);
                        }
                        if (currentScreen() == 2096) {
                            if (id == 0) {
                                focusById(-1);
                            }
                        }
                        break;
                    }
                case 10:
                    setWidgetHeld(widgets[index].id, true);
                    return;
                default:
                    return;
            }
            return;
        }
    }

    private static void setWidgetHeld(int id, boolean held) {
        int index;
        if ((index = indexOfId(id)) != -1) {
            widgets[index].held = held;
            if (held) {
                widgets[index].dragX = 0;
                widgets[index].dragY = 0;
            }
            if (widgets[index].type == 1) {
                Widget widget = widgets[index];
                if (held) {
                    // data[12] records the drag state and data[5] records the scroll position at
                    // grab time. Both require a data array of at least 13 entries on type 1
                    // widgets.
                    widget.data[12] = 1;
                    // held is cleared while the position is read and set again after;
                    // getItemOffset does not read it.
                    widget.held = false;
                    widget.data[5] = getItemOffset(index);
                    widget.held = true;
                    return;
                }
                // When the widget is released, any update that was put off during the hold is
                // applied once, then cleared.
                if (pendingId != 0) {
                    setTextKeyMode(pendingId, true);
                    pendingId = 0;
                }
                boolean wasDragged = widget.data[12] != 0;
                widget.data[12] = 0;
                // A release without dragging snaps the scroller. After a drag the scroller is left
                // where it is.
                if (!wasDragged) {
                    snapScroller(index);
                }
            }
        }
    }

    // Stops key repeat, so a fired shortcut acts once per press
    private static void stopKeyRepeat() {
        heldKey = 0;
    }

    // Snaps strip widget index to its nearest whole item (1024 per item) with the usual eased move
    private static void snapScroller(int index) {
        setItemIndex(index, getItemOffset(index) + 512 >> 10);
    }

    private static void drawItems() {
        verticalOnly = true;
        if (inputLocked) return;

        int savedX = clipX;
        int savedY = clipY;
        int savedW = clipWidth;
        int savedH = clipHeight;
        int lastClip = 0;

        for (int slot = 0; slot < widgetCount; slot++) {
            int i = drawOrder[slot];
            int widgetId = widgets[i].id;
            int x = getScreenX(i);
            int y = getScreenY(i);
            int sw = widgets[i].width;
            int sh = widgets[i].height;

            if (!widgets[i].visible) continue;

            if (!widgets[i].fixed) {
                // The clip is set only when a sprite's kind differs from the previous one, which
                // avoids setting it again for every sprite; the saved clip is restored at the end
                // only if it was changed.
                if (lastClip !=1){
                setClipRect(viewX, viewY, viewWidth, viewHeight);
				lastClip =1;
                }
            } else {
                  if (lastClip !=2){
                     setClipRect(0, 0, 240, 300);
                     lastClip =2;
                  }  
            }

            switch (widgets[i].type) {
                case 1:
                    drawStripWidget(i);
                    continue;
                case 0:
                    break;
                default:
                    continue;
            }

            String label = widgets[i].text;
            int lastEvent = widgets[i].event;
            int focused = (focusedSprite == i) ? 1 : 0;
            int lastTime = widgets[i].eventTime;
            int timer = (currentTime - lastTime);
            // The screen selects which button layout is drawn; a highlighted button shows
            // frame 4 instead of 3 during the first 200 ms after it is pressed.
            if (currentScreen() == (2048 + 96)) {

                if (widgetId == 1) {
                    drawFrame(
                        3 + ((focused!=0 && !ready && timer < 200 ) ? 1 : 0),
                        x + (sw >> 2),
                        y + (sh >> 1),
                        Graphics.VCENTER | Graphics.LEFT, 0
                    );
                } else if (widgetId == 2) {
                    drawFrame(
                        3 + ((focused!=0 && !ready && timer < 200) ? 1 : 0),
                        x + sw - (sw >> 2),
                        y + (sh >> 1),
                        Graphics.VCENTER | Graphics.RIGHT, 2
                    );
                }
            } else if (currentScreen() != (2048 + 112) && previousScreen() != (2048 + 112)) {
                if (currentScreen() == (2048 + 48)) {
                    if (widgetId == 1) {
                        drawFrame(
                            3 + ((focused!=0  && timer < 200) ? 1 : 0),
                            x + sw / 2,
                            y + sh / 2,
                            Graphics.HCENTER | Graphics.VCENTER, 0
                        );
					} else if (widgetId == 2) {
						drawFrame(
							3 + ((focused!=0 && timer < 200) ? 1 : 0),
							x + sw / 2,
							y + sh / 2,
							Graphics.HCENTER | Graphics.VCENTER, 2
						);
                    }
                    // scroll arrows, only when there is more than one row
                    if (itemRowCount > 1) {

						if ((widgetId == 3) && (selectedIndexOf(0) > 0)) {
                            drawFrame(
                                3 + ((focused!=0  && timer < 200) ? 1 : 0),
                                x + sw / 2,
                                y + sh,
                                Graphics.BOTTOM | Graphics.HCENTER, 1
                            );
						} else if ((widgetId == 4) && (selectedIndexOf(0) < (itemRowCount - 1))) {
                            drawFrame(
                                3 + ((focused!=0  && timer < 200) ? 1 : 0),
                                x + sw / 2,
                                y,
                                Graphics.TOP | Graphics.HCENTER, 3
                            );
                        }
                    }
                } else if (widgetId == 10 || widgetId == 12) {
                    // In column mode 2 only the button that matches the focused id is drawn.
                    if (columnMode == 2 && (widgetId != 10 || getFocusedId() != 4) && (widgetId != 12 || getFocusedId() != 5)) continue;
                    drawFrame(
                        3 + ((focused!=0  && timer < 200) ? 1 : 0),
                        x + sw / 2,
                        y + sh / 2,
                        Graphics.HCENTER | Graphics.VCENTER, 0
                    );
                } else if (widgetId == 11 || widgetId == 13) {
                    if (columnMode != 2 || (widgetId == 11 && getFocusedId() == 4) || (widgetId == 13 && getFocusedId() == 5)) {
                        drawFrame(
                            3 + ((focused!=0  && timer < 200) ? 1 : 0),
                            x + sw / 2,
                            y + sh / 2,
                            Graphics.HCENTER | Graphics.VCENTER, 2
                        );
                    }
                }
            } else {
                if (!codeEntryOpen && (currentScreen() != (2048 + 113))) {
                    if (widgetId == 1) {
                        drawFrame(
                            3 + ((focused!=0  && timer < 200) ? 1 : 0),
                            x + sw / 2,
                            y + sh / 2,
                            Graphics.HCENTER | Graphics.VCENTER, 0
                        );
					} else if (widgetId == 2) {
						drawFrame(
							3 + ((focused!=0 && timer < 200) ? 1 : 0),
							x + sw / 2,
							y + sh / 2,
							Graphics.HCENTER | Graphics.VCENTER, 2
						);
                    }
                }
                if (widgetId == 3) {
                    drawDialog();
                }
            }
        }
        if (lastClip!=0) setClipRect(savedX, savedY, savedW, savedH);
    }

    private static int getScrollX() {
        return easeOut(scrollFromX, scrollX, (currentTime - scrollStartTime), scrollDuration);
    }

    private static int getScrollY() {
        return easeOut(scrollFromY, scrollY, (currentTime - scrollStartTime), scrollDuration);
    }

    private static int clampScrollX(int newCam) {
        // When movement is off the camera stays on its current tile.
        if (!horizontalNavigation) return scrollX;
            int contentWidth = (boundsRight - boundsLeft + 2 * viewMargin);
            boolean gapLeft = (boundsLeft - viewMargin + newCam > viewX);
            boolean gapRight = (boundsRight + viewMargin + newCam < viewX + viewWidth);
        // Content smaller than the view is kept pinned to one edge, one pixel inside the margin;
        // larger content may scroll but cannot leave a gap at either edge.
        if (contentWidth < viewWidth) {
            if (gapLeft && !gapRight) newCam = viewX + viewWidth - viewMargin - boundsRight - 1;
            if (!gapLeft && gapRight || !gapLeft) newCam = viewX + viewMargin - boundsLeft + 1;
        } else {
            if (gapLeft && !gapRight) newCam = viewX + viewMargin - boundsLeft;
            if (!gapLeft && gapRight) newCam = viewX + viewWidth - viewMargin - boundsRight;
        }
        return newCam;
    }

    private static int clampScrollY(int newCam) {
        int contentHeight = boundsBottom - boundsTop + 2 * viewMargin;
        boolean above = boundsTop - viewMargin + newCam > viewY;
        boolean below = boundsBottom + viewMargin + newCam < viewY + viewHeight;
        if (contentHeight < viewHeight) {
            if (above && !below) newCam = viewY + viewHeight - viewMargin - boundsBottom - 1;
            if (!above && below || !above) newCam = viewY + viewMargin - boundsTop + 1;
        } else {
            if (above && !below) newCam = viewY + viewMargin - boundsTop;
            if (!above && below) newCam = viewY + viewHeight - viewMargin - boundsBottom;
        }
        return newCam;
    }

    private static boolean isScrolling() {
        // The scroll is still running while the start time plus duration lies in the future.
        if ((textScrollStartTime + textScrollDuration) > currentTime) {
            return true;
        }
        return false;
    }


    private static void startScroll(int duration, int distance) {
        scrollStart = scrollPos;
        textScrollStartTime = currentTime;
        textScrollDistance = distance;
        textScrollDuration = duration;
        flingVelocity = 0;
    }


    private static void addFling(int deltaY) {
        flingVelocity += deltaY;
        textScrollDistance = 0;
    }


    private static void clampScrollPos() {
        if (scrollPos < 0) {
            scrollPos = 0;
        } else if (pageCount > 0 && scrollPos > (lineTops[pageCount - 1] << 10)) {
            scrollPos = (lineTops[pageCount - 1] << 10);
        }
    }


    private static void updateScroll() {
		if (laidOutText==null) return;
        if ((textScrollStartTime + textScrollDuration) > currentTime && textScrollDuration != 0) {
            // Eased animation from the start position to the goal
            // The eased move is symmetric around the midpoint of the duration: the curve speeds up
            // in the first half and slows in the second, reaching half the distance at the
            // midpoint and the full distance at the end.
            int distance = (currentTime - textScrollStartTime - (textScrollDuration>>1));
            int absDistance = (distance < 0) ? -distance : distance;
            int k = (((textScrollDuration>>1)) - absDistance);
            int curve = ((k * k) / (textScrollDuration>>1));
            int step = ((textScrollDuration>>1) - curve);
            if (distance < 0) step = -step;
            // textScrollDistance is the total distance of the eased move and textScrollDuration its duration; the
            // result is added to the position held when the move started.
            scrollPos = scrollStart + ( ((textScrollDuration>>1) + step) * textScrollDistance / textScrollDuration );
            return;
        }
        // Inertia - apply pending flingVelocity with friction
        if (flingVelocity != 0) {
            flingTime += frameDelta;
            // Time is spent in fixed 10-unit steps so the decay does not depend on frame rate; any
            // remainder is kept in flingTime for the next call.
            while (flingTime > 10) {
                scrollPos += flingVelocity;
                scrollStart = scrollPos;

                // Friction multiplies the pending velocity by 920/1024, about 0.9, per 10-tick
                // step; a velocity of 100 becomes 89, then 79, and stops once it falls between -10
                // and 10.
                flingVelocity = (flingVelocity * 920) >> 10;
                if (flingVelocity > -10 && flingVelocity < 10) {
                    flingVelocity = 0;
                }
                clampScrollPos();
                flingTime -= 10;
            }
        } else {
            scrollPos = (scrollStart + textScrollDistance);
        }
        clampScrollPos();

        // Update current page index based on scrollPos
        for (int i = 0; i < pageCount; i++) {
            // Reads lineTops[i + 1], so the line table needs one more entry than pageCount; the
            // entry written after the last line provides it.
            if (lineTops[i] <= scrollPos >> 10 && lineTops[i + 1] > scrollPos >> 10) {
                currentPage = i;
                return;
            }
        }
    }

    private static void setTextKeyMode(int mode, boolean save) {
        if (save) { savedTextKeyMode = mode; }
        textKeyMode = mode;
    }


    // Lays the text out and counts the pages of the given height
    private static void wrapTextPages(int font, String text, int width, int height, boolean save) {
        layoutText(-1, font, text, width - 2, height, save, true);
        linesPerPage = (height / getFontHeight(font));
        if (linesPerPage < 1) linesPerPage = 1;
        textPageCount = 1;
        for (int i = 1; i < textLineCount; i++) {
            if ((lineTops[i] - lineTops[currentPage]) >= textViewHeight) {
                currentPage = i - 1;
                textPageCount++;
            }
        }
        lastPage = pageCount - 1;
    }

	
    // Lays text out into the command stream (words), the image list and the line positions
    private static void layoutText(int kind, int font, String text, int wrapWidth, int pageHeight, boolean save, boolean centered) {
        currentPage = 0;
        textLineCount = 0;
        scrollPos = 0;
        startScroll(0, 0);
        int lastYield = (int)System.currentTimeMillis();
        textLaidOut = false;
		if (save){
	        savedLayoutKind			= kind;
            savedLayoutFont			= font;
            savedLayoutWidth			= wrapWidth;
            savedLayoutHeight			= pageHeight;
            savedDialogText				= text;
            savedLayoutCentered		= centered;
        }
        layoutKind	= kind;
        laidOutText	= null;
        laidOutText	= text;
        textViewHeight		= pageHeight;
        commandCount			= 0;
        pageCount			= 0;
        itemIndex			= 0;
        int cmdPos		= 0;
        int pos		= 0;
        int itemX		= 0;
        int lineY		= 0;
        int fontHeight			= getFontHeight(font);
        int space		= getStringWidth(font, " ");
        int lineHeight	= 0;
        int align		= (centered?2:0);
        lineTops[0] = 0;
        int lineCount = 1;
        int cursorX = 0;
        int rightLimit = wrapWidth;
        int imagePos = 0;
        int floatLeft = 0;
        int floatRight = wrapWidth;
        int floatBottom = -1;
        int vAlignImage = 0;
        int hAlignImage = 0;
        int wordWidth = 0;
        int vAlignCmd = 0;
        boolean alignChanged = false;
        int hAlignCmd = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = align;

        int textLength	= text.length();
        while (pos < textLength) {
            // Yield if too long
            if ((!gameStarted || (!inScene && gameStarted))
                && (int)(System.currentTimeMillis() - lastYield) > 250) {
                showLoading = true;
				waitForFrame();
                lastYield = (int)System.currentTimeMillis();
            }

            char ch = text.charAt(pos);
            pos++;
            boolean pause = false;
			boolean hardBreak = false;

            switch (ch) {
                case '\n':
                    if (lineY < (floatBottom - lineHeight)) {
                        lineY = (floatBottom - lineHeight);
                    }
                    floatBottom = -1;
                    pause = true;
					hardBreak = true;
                    break;

                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c': {
                    // command code followed by a decimal number and ':'
                   	int cmdStart = pos - 1;
                    int code = 0;
					// The number after the escape is read as decimal digits up to ':', with no
					// bound check, so a command without a closing ':' runs past the end of the
					// string.
					while (text.charAt(pos) != ':') {
                        code = code * 10 + (text.charAt(pos) - 48);
						pos++;
                   	}
                    pos++;
                    if (ch != '\u0019' && ch != '\u001c') {
                        if (ch == '\u001b') {
                            // Escape 0x1B stores the negated code offset by 16383 so it stays
                            // apart from the font-change marker below; both are negative, which is
                            // how the alignment passes tell markers from six-short word entries.
                            commandStream[cmdPos++] = (short)-(code + 1 + 16383);
                            break;
                        }
                        // A negative entry is a one-short marker for a font change by code; word
                        // entries always start with a non-negative string offset, so the two can
                        // share one stream.
                        commandStream[cmdPos++] = (short)-(code + 1);
                        space = getStringWidth(font = fontForStyle(code), " ");
                    	fontHeight = getFontHeight(font);
                        if (cursorX == lineStartX) lineHeight = fontHeight;
                        break;
                    }
                    int imageSize = getInlineImageSize(code);
                    int imageW = (imageSize >> 16) & 0xFFFF;
                    int imageH = (imageSize & 0xFFFF);
                    if (ch == '\u0019') {
                        // inline image
                        itemX = cursorX;
                        // An inline image that does not fit moves to the next line by rewinding to
                        // the escape, unless the image is wider than the whole line, in which case
                        // it is placed anyway.
                        if ((cursorX += imageW) > rightLimit && wrapWidth >= imageW) {
                            pos = cmdStart;
                            pause = true;
                            cursorX -= imageW;
                            break;
                        }
                        textImages[imagePos++] = (short)code;
                        textImages[imagePos++] = (short)itemX;
                        textImages[imagePos++] = (short)lineY;
                        textImages[imagePos++] = (short)imageH;
                        if (lineHeight < imageH) lineHeight = imageH;
                        lineEndX = cursorX;
                        if (pos == textLength) pause = true;
                        break;
                    }
                    // floating image, placed only at the start of a line
                    if (cursorX == 0) {
                        switch (align) {
                            case 0:
                                itemX = 0;
                                floatLeft = imageW;
                                cursorX = imageW;
                                break;
                            case 1: {
                                int left = wrapWidth - imageW;
                                itemX = left;
                                floatRight = left;
                                rightLimit = left;
                                break;
                            }
                            case 2:
                                itemX = (wrapWidth - imageW) / 2;
                                lineHeight = imageH;
                                pause = true;
                                hardBreak = true;
                                // A centred float fills the lines beside it with empty rows, since
                                // no text flows next to it.
                                for (int dy = fontHeight; dy < imageH; dy += fontHeight) {
                                    lineTops[lineCount] = (short)(lineY + dy);
                                    lineCount++;
                                }
                                break;
                            default:
                                break;
                        }
                        lineStartX = cursorX;
                        // Lines above floatBottom keep the narrowed margins; two extra pixels
                        // leave a small gap below the image.
                        floatBottom = lineY + imageH + 2;
                        textImages[imagePos++] = (short)code;
                        textImages[imagePos++] = (short)itemX;
                        textImages[imagePos++] = (short)lineY;
                        textImages[imagePos++] = (short)imageH;
                        vAlignImage = imagePos;
                        hAlignImage = imagePos;
                        break;
                    }
                    pause = true;
                    hardBreak = true;
                    pos = cmdStart;
                    break;
                }

                case '\u0014':
                case '\u0015':
                case '\u0016':
                    // alignment change: 0 left, 1 right, 2 center
                    alignChanged = true;
                    // The escape codes 0x14, 0x15 and 0x16 map to alignments 0, 1 and 2 by
                    // subtracting 20.
                    nextAlign = ch - 20;
                    if (centered && align == 1 && nextAlign == 0 && cursorX > lineStartX) {
                        pause = true;
                    }
                    if (align == 2 && nextAlign != 2 && cursorX > lineStartX) {
                        pause = true;
                    }
                    break;

                case ' ':
                    if (cursorX > lineStartX) {
                        cursorX += space;
                    }
                    while (pos < textLength && text.charAt(pos) == ' ') {
                        pos++;
                    }
                    break;

                default: {
                    pos--;
                    int wordStart = pos;
                    int lastFit = -1;
                    int available = rightLimit - cursorX;
                    boolean breakAfter = false;
                    int fullWidth = floatRight - floatLeft;
                    for (; pos <= textLength; pos++) {
                        int nextChar = (pos == textLength ? -1 : text.charAt(pos));
						if (nextChar == ' ' || nextChar == '\n' || nextChar == '\t'
							|| (nextChar >= 19 && nextChar <= 28) || nextChar == -1) {
	                        int width = getStringWidth(font, text.substring(wordStart, pos));
	                        if (width > available) {
								if (lastFit >= 0) {
	                                pos = lastFit;
	                                // Breaking at an earlier word fit; the next line is forced
	                                // when the word that did not fit would still fit on a full
	                                // line.
	                                if (nextChar == ' ' && (width - wordWidth) < fullWidth) breakAfter = true;
	                                break;
	                            }
	                            // A word that fits a full line but not the rest of this one moves
	                            // to the next line whole.
	                            if (available < fullWidth && width < fullWidth) {
	                                pos = wordStart;
                                    pause = true;
	                                break;
	                            }
	                            // the word is wider than a whole line: split it
	                            pos = wordStart + 1;
	                            int partWidth = getStringWidth(font, text.substring(wordStart, pos));
	                            int fitWidth = partWidth;
	                            for (; partWidth < available; partWidth = getStringWidth(font, text.substring(wordStart, pos))) {
	                                pos++;
	                                fitWidth = partWidth;
	                            }
	                            wordWidth = fitWidth;
	                            if (wordStart == --pos) {
	                                if (partWidth < fullWidth) {
		                                pause = true;
	                                    break;
	                                }
	                                pos++;
	                                wordWidth = getStringWidth(font, text.substring(wordStart, pos));
	                            }
	                            break;
	                        }
                            lastFit = pos;
	                        wordWidth = width;
							if (nextChar != ' ') {
								// Trailing spaces are left out of the word width when the word
								// ends at a newline, tab or escape.
								while (text.charAt(pos - 1) == ' ') {
	                                pos--;
	                            }
	                            wordWidth = pos > wordStart ? getStringWidth(font, text.substring(wordStart, pos)) : 0;
	                            break;
							}
                        }
                    }

                    if (!pause) {
                        itemX = cursorX;
                        lineEndX = cursorX += wordWidth;
                        commandStream[cmdPos++] = (short)wordStart;
                        commandStream[cmdPos++] = (short)(pos - wordStart);
                        commandStream[cmdPos++] = (short)itemX;
                        commandStream[cmdPos++] = (short)lineY;
                        commandStream[cmdPos++] = (short)wordWidth;
                        commandStream[cmdPos++] = (short)fontHeight;
                        if (breakAfter) pause = true;
		                if (lineHeight < fontHeight) lineHeight = fontHeight;
                    }
                    break;
                }
            }

            if (pos == textLength) {
                pause = true;
            }

            // Horizontal alignment of the finished run
            if (alignChanged || pause) {
                if (itemIndex < cursorX) itemIndex = cursorX;

                if (align != 0) {
                    // Right alignment shifts the run by the whole free space; centring uses half
                    // of it, rounded up, so a free space of 7 moves the run by 4.
                    int shift = rightLimit - lineEndX;
                    if (align == 2) shift = (shift + 1) / 2;
                    while (hAlignCmd < cmdPos) {
                        // Word entries are six shorts long and start non-negative; marker entries
                        // are one short long, so the walk steps by 6 or by 1 depending on the
                        // sign.
                        if (commandStream[hAlignCmd] >= 0) {
                            commandStream[hAlignCmd + 2] += shift;
                            hAlignCmd += 6;
                            continue;
                        }
                        hAlignCmd++;
                    }
                    for (; hAlignImage < imagePos; hAlignImage += 4) {
                        textImages[hAlignImage + 1] += shift;
                    }
                    if (align == 1) {
                        itemIndex = rightLimit;
                        cursorX = lineStartX;
                        // After a right-aligned run the right edge shrinks to the run's start, so
                        // text that follows on the same line stays to the left of it.
                        rightLimit = lineStartX + shift;
                    } else if (nextAlign == 1) {
                        cursorX = lineEndX;
                    } else {
                        cursorX = lineStartX;
                        rightLimit -= lineEndX;
                    }
                } else {
                    hAlignCmd = cmdPos;
                    hAlignImage = imagePos;
                }
                lineStartX = cursorX;
                alignChanged = false;
                align = nextAlign;
            }

            // Vertical centering within the line and move to the next line
            if (pause) {
                // Each word on the finished line is moved down by half the gap between the line
                // height and its own font height, so mixed fonts and inline images share a common
                // centre line.
                while (vAlignCmd < cmdPos) {
                    if (commandStream[vAlignCmd] >= 0) {
                        commandStream[vAlignCmd + 3] += (lineHeight - commandStream[vAlignCmd + 5]) / 2;
                        vAlignCmd += 6;
                        continue;
                    }
                    vAlignCmd++;
                }
                for (; vAlignImage < imagePos; vAlignImage += 4) {
                    textImages[vAlignImage + 2] += (lineHeight - textImages[vAlignImage + 3]) / 2;
                }
                lineY += lineHeight;
                lineHeight = fontHeight;
                // Once the text has passed the bottom of a float, the line regains the full width;
                // otherwise it stays between the float margins.
                if (lineY > floatBottom) {
                    cursorX = 0;
                    rightLimit = wrapWidth;
                    floatLeft = 0;
                    floatRight = wrapWidth;
                } else {
                    cursorX = floatLeft;
                    rightLimit = floatRight;
                }
                lineStartX = cursorX;
                lineEndX = cursorX;
                lineTops[lineCount] = (short)lineY;
                lineCount++;
            }
        }

        // Extend the lines past the last floating image
        while (lineY <= floatBottom) {
            lineY += fontHeight;
            lineTops[lineCount] = (short)lineY;
            lineCount++;
        }

        textContentHeight = lineY;
        commandCount = cmdPos;
        imageCount = imagePos;
        textLineCount = lineCount;
        // Last line from which the rest still fits in the visible height
        while (lineCount > 1) {
            lineCount--;
            // With line tops 0, 12, 24, 36, 48 and height 30, the walk stops when the span exceeds
            // 30, leaving the last start line at top 24.
            if (lineTops[textLineCount - 1] - lineTops[lineCount - 1] > pageHeight) {
                lineCount++;
                break;
            }
        }
        pageCount = lineCount;
		textLaidOut=true;
        showLoading = false;
    }

    // A 0x13 text escape's number is the font descriptor itself (low 7 bits the font, 8192
    // upper case, 1024 outline)
    private static int fontForStyle(int style) {
        return style;
    }

   private static void drawTextBox(int font, int x, int y, int scroll) {
      if (!textLaidOut) {
         return;
      }
      int savedColor = graphics.getColor();
      int defaultFont = font;
      int index = 0;
      int oldClipX = clipX;
      int oldClipY = clipY;
      int oldClipWidth = clipWidth;
      int oldClipHeight = clipHeight;
      int clipRight = oldClipX + oldClipWidth;
      int clipBottom = oldClipY + oldClipHeight;
      int top;
      // The clip band starts one pixel above y and spans the box height minus twice the top
      // padding (textY - boxY), plus two pixels of slack.
      int bottom = (top = y - 1) + boxHeight - (textY - boxY << 1) + 2;
      int left = oldClipX < 0 ? 0 : oldClipX;
      int upper = top > oldClipY ? top : oldClipY;
      // Clip is intersected with the caller's clip and the 240-pixel screen width, so text never
      // spills outside either; the old clip is restored at the end.
      setClipRect(left, upper, (240 < clipRight ? 240 : clipRight) - left, (bottom < clipBottom ? bottom : clipBottom) - upper);
      // text runs take 6 entries (start, length, x, y, -, height); a negative entry switches font or colour
      while (index < commandCount) {
         if (commandStream[index] >= 0) {
            int lineY;
            // A run is drawn only if any part of it is inside the view; runs are sorted by y, so
            // the first one fully below the view ends the loop. The view is as high as the
            // laid-out page.
            if ((lineY = commandStream[index + 3] - scroll) > -commandStream[index + 5] && lineY <= textViewHeight) {
               int drawY = lineY + y;
               int drawX = x + commandStream[index + 2];
               short start = commandStream[index];
               drawString(font, laidOutText.substring(start, start + commandStream[index + 1]), drawX, drawY, Graphics.TOP | Graphics.LEFT);
            } else if (lineY >= 0) {
               break;
            }
            index += 6;
            continue;
         }
         int code;
         // Codes below 16383 select a font (0 restores the font passed in); codes from 16383 up
         // select a colour, with 0 restoring the colour in effect on entry.
         if ((code = -commandStream[index] - 1) < 16383) {
            font = code == 0 ? defaultFont : fontForStyle(code);
         } else {
            code -= 16383;
            int color;
            if (code == 0) {
               color = savedColor;
            } else {
               color = code == 3 ? 14191616 : code == 4 ? 16761650 : code == 1 ? 16777215 : 16743282;
            }
            graphics.setColor(color);
         }
         index++;
      }
      // widgets take 4 entries (type, x, y, height)
      for (int widget = 0; widget < imageCount; widget += 4) {
         int widgetY;
         // Widgets are also sorted by y: the first widget starting below the view stops the loop,
         // while ones scrolled above are skipped.
         if ((widgetY = textImages[widget + 2] - scroll) >= -textImages[widget + 3] && widgetY < textViewHeight) {
            int drawX = x + textImages[widget + 1];
            short type = textImages[widget];
            int drawY = widgetY + y;
            switch (type) {
               case 1:
                  // Unless rawValues is set, the value is scaled by a 12-bit fixed-point factor: a
                  // factor of 4096 leaves it unchanged, 2048 halves it.
                  drawString(3, getLocalizedCoins(rawValues ? roundScore : roundScore * progressRatio(200, 1800) >> 12), drawX + firstValueOffset, drawY, Graphics.TOP | Graphics.RIGHT);
                  break;
               case 2:
                  {
                     int score = rawValues ? validMovePercent() : validMovePercent() * progressRatio(2000, 500) >> 12;
                     drawString(3, replacePlaceholder(texts[205], "" + score, 1), drawX + secondValueOffset, drawY,
                           Graphics.TOP | Graphics.RIGHT);
                     break;
                  }
               case 3:
                  {
                     int amount = rawValues ? stageReward : stageReward * progressRatio(2000, 500) >> 12;
                     drawString(3, "" + amount, drawX + thirdValueOffset, drawY, Graphics.TOP | Graphics.RIGHT);
                     break;
                  }
               case 5:
                  drawString(3, "" + turnCounter, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                  break;
               case 6:
                  drawString(3, "" + characterTable[levelInMode], drawX + levelValueOffset, drawY, Graphics.TOP | Graphics.RIGHT);
                  break;
               case 7:
                  {
                     // In count mode 2 one fewer item is reported as remaining than in other
                     // modes.
                     int remaining = drawCount == 2 ? levelCount() - repeatCount - 1 : levelCount() - repeatCount;
                     drawString(3, "" + remaining, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                     break;
                  }
               case 8:
                  drawString(3, formatTime(rightOwned), drawX, drawY, Graphics.TOP | Graphics.LEFT);
                  break;
               case 9:
                  drawString(3, getLocalizedCoins(pushRemaining), drawX, drawY, Graphics.TOP | Graphics.LEFT);
                  break;
               case 10:
                  drawString(3, "" + (levelInMode + 1), drawX, drawY, Graphics.TOP | Graphics.LEFT);
                  break;
               case 11:
                  drawFrame(798, drawX, drawY + 9, Graphics.TOP | Graphics.LEFT, 0);
                  break;
               case 12:
                  drawFrame(799, drawX, drawY + 9, Graphics.TOP | Graphics.LEFT, 0);
                  break;
               case 15:
                  {
                     int icon = resultsFinished ? 803 : 802;
                     // On screen 2150 the active icon is always shown, whatever resultsFinished says.
                     if (currentScreen() == 2150) {
                        icon = 803;
                     }
                     if (boardVisible) {
                        drawFrame(icon, drawX, drawY + 4, Graphics.TOP | Graphics.LEFT, 0);
                     }
                     break;
                  }
               case 16:
                  drawString(3, getLocalizedCoins(rawValues ? maxLineWidth : maxLineWidth * progressRatio(2500, 250) >> 12), drawX + boardOffset, drawY, Graphics.TOP | Graphics.RIGHT);
                  break;
               case 18:
                  drawString(3, getLocalizedCoins(bestScores[gameMode]), drawX, drawY, Graphics.TOP | Graphics.LEFT);
                  break;
               case 20:
                  {
                     int icon = -1;
                     if (dragType == 9) {
                        icon = 6;
                     } else if (dragType == 10) {
                        icon = 12;
                     } else if (dragType == 11) {
                        icon = 16;
                     } else if (dragType == 12) {
                        icon = 820;
                     } else if (dragType == 13) {
                        icon = 15;
                     }
                     if (icon > -1) {
                        drawFrame(icon, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                     }
                     break;
                  }
               case 21:
                  {
                     // The five layers are drawn back to front at the same spot, shifted 8 pixels
                     // left of the widget position; the last two layers depend on scrollOffsetX.
                     int spriteX = drawX - 8;
                     drawAnchored(494, spriteX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                     drawAnchored(502, spriteX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                     drawAnchored(493, spriteX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                     drawAnchored(497 + scrollOffsetX, spriteX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                     drawAnchored(505 + scrollOffsetX, spriteX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                     break;
                  }
               case 61:
                  drawFrame(6, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                  break;
               case 62:
                  drawFrame(12, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                  break;
               case 63:
                  drawFrame(16, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                  break;
               case 64:
                  drawFrame(820, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                  break;
               case 65:
                  drawFrame(15, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                  break;
               case 66:
                  drawFrame(14, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                  break;
               case 67:
                  drawFrame(13, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                  break;
               case 68:
                  drawFrame(17, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                  break;
               default:
                  break;
            }
         } else if (widgetY >= 0) {
            break;
         }
      }
      setClipRect(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
      graphics.setColor(savedColor);
   }

   private static void layoutTextBox(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean save) {
      // Wrapping uses the box size less padding on both sides, so padX 4 on a 100-wide box wraps
      // at 92 pixels.
      wrapTextPages(font, text, width - (padX << 1), height - (padY << 1), save);
      boxX = x + padX;
      boxY = y + padY;
      boxWidth = width - (padX << 1);
      boxHeight = height - (padY << 1);
      textX = boxX;
      textY = boxY;
      int contentHeight;
      // The laid-out text's full height
      if ((contentHeight = textContentHeight) < boxHeight) {
         // Text shorter than the box is centred vertically by default: 40 pixels of text in a
         // 100-pixel box starts 30 pixels down.
         textY += boxHeight - contentHeight >> 1;
      }
      if (align != 0) {
         // Align bits 4 and 8 shrink the box to the text height, and only do so when textPageCount
         // (the page count) is 1: both bits centre, 4 alone pins to the bottom, 8 alone to the top.
         if (textPageCount == 1) {
            int spareHeight = height - (padY << 1) - contentHeight;
            if ((align & 4) != 0 && (align & 8) != 0) {
               boxY += spareHeight >> 1;
               boxHeight -= spareHeight;
            } else if ((align & 4) != 0) {
               boxY = textY = boxY + boxHeight - contentHeight;
               boxHeight = contentHeight;
            } else if ((align & 8) != 0) {
               textY = boxY;
               boxHeight = contentHeight;
            }
         }
         int spareWidth = width - (padX << 1) - itemIndex;
         // Align bits 1 and 2 shrink the box width to the text: both bits centre it, bit 1 alone
         // trims half the spare width from the left, bit 2 alone trims half from the right.
         if ((align & 1) != 0 && (align & 2) != 0) {
            boxX += spareWidth >> 1;
            boxWidth -= spareWidth;
         } else if ((align & 1) != 0) {
            boxX += spareWidth >> 1;
            boxWidth -= spareWidth >> 1;
         } else if ((align & 2) != 0) {
            boxWidth -= spareWidth >> 1;
         }
      }
      // Padding is added back after alignment so the box covers the padded area while textX/textY
      // stay at the inner origin.
      boxX -= padX;
      boxY -= padY;
      boxWidth += padX << 1;
      boxHeight += padY << 1;
      textFont = font;
      currentPage = 0;
      if (save) {
         savedBoxX = boxX;
         savedBoxY = boxY;
         savedBoxWidth = boxWidth;
         savedBoxHeight = boxHeight;
         savedMenuSelection = textX;
         savedMenuScroll = textY;
      }
   }

   private static boolean scrollPage(int direction) {
      // scrollPos is in 22.10 fixed point (pixels << 10). Moving back while part-way into a
      // page and not already scrolling first snaps to the start of the current page instead of
      // going back a page.
      if (direction == 4 && (scrollPos & 0x3ff) != 0 && !isScrolling()) {
         startScroll(250, -(scrollPos - (lineTops[currentPage] << 10)));
         return true;
      }
      // Paging past either end clamps currentPage and returns false without scrolling.
      if (direction == 2 && ++currentPage > lastPage) {
         currentPage = lastPage;
         return false;
      }
      if (direction == 4 && --currentPage < 0) {
         currentPage = 0;
         return false;
      }
      startScroll(250, (lineTops[currentPage] << 10) - scrollPos);
      return true;
   }

   private static void moveText(int newX, int newY) {
      // The box keeps its offset from the text, so moving one moves both.
      int deltaX = newX - textX;
      int deltaY = newY - textY;
      textX = newX;
      textY = newY;
      boxX += deltaX;
      boxY += deltaY;
   }

   private static String editText(String title, String initial, int inputMode, int inputLimit) {
      // The mode and limit arguments are not used. inputSoftKeyLabel is the left soft-key label shown
      // while editing, and inputLengthLimit (12) caps the text length.
      inputSoftKeyLabel = 25;
      // The paint's entry box: the title's width plus margins, at least 150 wide
      inputBoxWidth = max(getStringWidth(8196, title) + 60, 150);
      inputChars = loadBlock(0, 0, 51, null);
      keyCharOffsets = loadBlock(0, 51, 11, null);
      inputLengthLimit = 12;
      if (initial == null) {
         inputText = "";
      } else {
         inputText = initial;
      }
      charIndex = 0;
      textInputMode = true;
      inputDone = false;
      lastDigitKey = -1;
      lastDigitTime = currentTime;
      // Normal gameplay is suspended while editing and restored on return.
      boolean wasActive = gameStarted;
      gameStarted = false;
      resetKeys();
      needsRepaint = true;
      // This runs its own frame loop and blocks until input finishes or gameThread is cleared; a
      // null gameThread ends it at once, even while paused.
      while (!inputDone && gameThread != null) {
         while (hidden) {
            try {
               Thread.sleep(100L);
            } catch (Exception e) {}
            if (gameThread == null) {
               break;
            }
         }
         processKeys();
         updateTiming();
         if (gameThread == null) {
            break;
         }
         do {
            instance.requestRepaint();
            repaintRequested = false;
            try {
               Thread.yield();
            } catch (Exception e) {}
         } while (!paintDone || repaintRequested);
         needsRepaint = false;
      }
      inputChars = null;
      keyCharOffsets = null;
      textInputMode = false;
      gameStarted = wasActive;
      return inputText;
   }

   private static int glyphIndex(int font, char ch) {
      // gameData from 48 holds per-font start offsets for fonts 3 and up; the next font's start
      // bounds the current font's glyph range.
      for (int i = 0; i < gameData[48 + (font + 1 - 3)] - gameData[48 + (font - 3)]; i++) {
         if (gameData[54 + (gameData[48 + (font - 3)] + i)] == ch) {
            return i;
         }
      }
      // A character not in the font maps to glyph 0.
      return 0;
   }

   private static void drawBitmapString(int font, String text, int x, int y) {
      for (int i = 0; i < text.length(); i++) {
         int glyph = glyphIndex(font, text.charAt(i));
         short image;
         // Image entries are stored plus one, so 0 means the glyph has no image; the pen still
         // advances.
         if ((image = gameData[2675 + (gameData[2669 + (font - 3)] + glyph)]) > 0) {
            drawFrame(image - 1, x + dataBytes[1290 + (gameData[36 + (font - 3)] + glyph)], y + dataBytes[2580 + (gameData[42 + (font - 3)] + glyph)], Graphics.TOP | Graphics.LEFT,
                  0);
         }
         x += dataBytes[0 + (gameData[30 + (font - 3)] + glyph)];
      }
   }

   private static int abs(int value) {
      if (value < 0) {
         return -value;
      }
      return value;
   }

   private static int interpolate(int from, int to, int step, int steps) {
      if (step < 0) {
         return from;
      }
      if (step > steps) {
         return to;
      }
      // Linear blend clamped to the ends: from 0 to 100 at step 1 of 4 gives 25.
      return (from * (steps - step) + to * step) / steps;
   }

   private static int nextRandom() {
      if (random == null) {
         random = new Random();
      }
      // Masking the sign bit keeps the result in 0..2^31-1.
      return random.nextInt() & 0x7fffffff;
   }

   private static String groupDigits(String digits, String separator) {
      StringBuffer buffer = new StringBuffer();
      int length;
      // The first group holds length % 3 digits so the rest come in threes: "1234567" with ","
      // gives "1,234,567". A leading minus sign counts as a digit, so -123 becomes "-,123".
      int pos = (length = digits.length()) % 3;
      buffer.append(digits.substring(0, pos));
      for (; pos < length; pos += 3) {
         if (pos > 0) {
            buffer.append(separator);
         }
         buffer.append(digits.substring(pos, pos + 3));
      }
      return buffer.toString();
   }

   private static String formatNumber(int value, String separator) {
      return groupDigits("" + value, separator);
   }

   private static void tileImage(int image, int x, int y, int width, int height) {
      int oldClipX = clipX;
      int oldClipY = clipY;
      int oldClipWidth = clipWidth;
      int oldClipHeight = clipHeight;
      setClipRect(x, y, width, height);
      int tileWidth = getImageWidth(image);
      int tileHeight = getImageHeight(image);
      // Tiles overlap the right and bottom edges; the clip cuts them off.
      for (int rowY = y; rowY < y + height; rowY += tileHeight) {
         for (int colX = x; colX < x + width; colX += tileWidth) {
            drawFrame(image, colX, rowY, Graphics.TOP | Graphics.LEFT, 0);
         }
      }
      setClipRect(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
   }

   private static void fillGradient(int x, int y, int width, int height, int topColor, int bottomColor, int steps) {
      if (x < 240 && x + width >= 0 && y < 300 && y + height >= 0 && width >= 0 && height >= 0) {
         int stepHeight;
         // Band height rounds up by one pixel so fractional steps leave no gaps between bands.
         int bandHeight = ((stepHeight = (height << 8) / steps) >> 8) + 1;
         int red = topColor >> 16 & 0xff;
         int green = topColor >> 8 & 0xff;
         int blue = topColor & 0xff;
         int redStep = ((bottomColor >> 16 & 0xff) - red << 8) / steps;
         int greenStep = ((bottomColor >> 8 & 0xff) - green << 8) / steps;
         int blueStep = ((bottomColor & 0xff) - blue << 8) / steps;
         int redFixed = red << 8;
         int greenFixed = green << 8;
         int blueFixed = blue << 8;
         // positions and colour channels are kept in 8.8 fixed point
         for (int bandY = y << 8; bandY < y + height << 8; bandY += stepHeight) {
            // Drawing stops at the 300-pixel screen bottom.
            if (bandY >> 8 >= 300) {
               return;
            }
            graphics.setColor(redFixed << 8 & 0xff0000 | greenFixed & 0xff00 | blueFixed >> 8 & 0xff);
            graphics.fillRect(x, bandY >> 8, width, bandHeight);
            redFixed += redStep;
            greenFixed += greenStep;
            blueFixed += blueStep;
         }
      }
   }

   private static void stopMusic() {
      stopAllSounds();
      musicId = -1;
      musicRestartRequested = false;
   }

   private static void playMusic(int id, int loops) {
      // Asking for the track already playing does nothing, so it is not restarted.
      if (musicId != id) {
         stopMusic();
         musicId = id;
         musicLoopCount = loops;
         resumeMusic();
      }
   }

   private static void playEffect(int id) {
      playSound(id, 1, 1);
   }

   private static void resumeMusic() {
      if (musicId != -1) {
         playSound(musicId, 200, musicLoopCount);
      }
   }

   private static void returnToMainMenu() {
      clearPanels();
      if (playType != 1) {
         stopMusic();
      }
      showScreen(2000, true);
      sceneFinished = false;
   }

   private static void drawMenuBackground() {
      paintElement(1000, 1001, 0, 0, 240, 300);
      if (menuListState == 0 && !locked) {
         int titleFont = 8196;
         // Menu entries take 4 shorts in gameData from 2545: type, option index, unused here,
         // text index. Type 4 is an on/off option and shows texts[9] or texts[10].
         int entry = menuItems[selectedItem] << 2;
         short option = gameData[2545 + (entry + 1)];
         StringBuffer buffer = new StringBuffer();
         buffer.append(texts[gameData[2545 + (entry + 3)]]);
         if (gameData[entry + 2545] == 4) {
            buffer.append(" : ");
            buffer.append(flags[option] != 0 ? texts[9] : texts[10]);
         }
         int width = getStringWidth(titleFont, buffer.toString());
         int top = cellOffsetY;
         int left = 120 - width / 2;
         int height = cellOffsetY + getFontHeight(titleFont) - top;
         int headerBottom = headerHeight();
         // The title is clipped between the header and the bottom bar, which is at least 36 pixels
         // high.
         setClipRect(0, headerBottom, 240, 300 - max(getFontHeight(3), 36) - headerBottom);
         paintElement(1000, 1002, left, top, width, height);
         setClipRect(0, 0, 240, 300);
         drawMenuList();
      }
   }

   private static int headerHeight() {
      if (locked) {
         return 18;
      }
      return getElementOffset(100, headerVisible && headerIndex >= 0 ? headerHeights[headerIndex] : 0);
   }

   private static int menuTop() {
      return max(getFontHeight(8196) + 15, 47);
   }

   private static void openScreen(int screen) {
      showScreen(screen, true);
   }

   private static void showScreen(int screen, boolean clearStack) {
      if (clearStack) {
         screenStackSize = 0;
      } else {
         // Without clearing, the top screen is replaced rather than stacked.
         screenStackSize--;
      }
      pushScreen(screen);
   }

   private static void pushScreen(int screen) {
      // No bounds check: the caller must not push past the length of screenStack.
      screenStack[screenStackSize++] = screen;
      screenTimer = 0;
      resetScreenState();
      // Screen 2161 keeps the current selection when entered.
      if (screen != 2161) {
         resetWidgets();
      }
      setupScreen(screen, false);
   }

   private static void popScreen() {
      // Returning to screen 2160 keeps its selection; re-entry passes true so the screen knows it
      // is being returned to.
      screenStackSize--;
      screenTimer = 0;
      resetScreenState();
      if (currentScreen() != 2160) {
         resetWidgets();
      }
      setupScreen(currentScreen(), true);
   }

   private static int currentScreen() {
      // An empty stack reports -1.
      if (screenStackSize <= 0) {
         return -1;
      }
      return screenStack[screenStackSize - 1];
   }

   private static int previousScreen() {
      if (screenStackSize <= 1) {
         return -1;
      }
      return screenStack[screenStackSize - 2];
   }

   private static int fixedMul(int a, int b) {
      // Each operand loses 6 fractional bits before multiplying, trading precision for overflow
      // room: 4096 × 4096 gives 64 × 64 = 4096.
      return (a >> 6) * (b >> 6);
   }

   // two 16-bit values packed in one int: even index is the high half, odd index the low half
   private static int unpackHalf(int packed, int index) {
      if ((index & 1) == 0) {
         return packed >> 16;
      }
      // The casts sign-extend, so each half holds a value from -32768 to 32767.
      return (short) packed;
   }

   private static int packHalf(int packed, int index, int value) {
      if ((index & 1) == 0) {
         // The low half is kept and the value is shifted into the high half; bits of value above
         // 16 are lost.
         return packed & 0xffff | value << 16;
      }
      return packed & ~0xffff | value & 0xffff;
   }

   private static void clearPanels() {
      // Index 9 is the panel state: -1 hidden, 0 opening or open, 1 closing.
      dialog[9] = -1;
      titleText = "";
      messagePanel[9] = -1;
      messageText = "";
      setTextKeyMode(0, true);
      // The results' title goes with their box.
      resultsMode = 0;
      wrapTextPages(3, "", 1, 1, true);
      actionDone = false;
   }

   private static void closeDialog() {
      if (dialog[9] == 0) {
         dialog[9] = 1;
         dialog[12] = 0;
      }
      setTextKeyMode(0, true);
   }

   private static void showMessage(String text) {
      gameTime = 0;
      messageText = text;
      fillArray(messagePanel, 0);
      for (int i = 0; i < 4; i++) {
         messageMargins[i] = -2;
      }
      setMessageMargins(messageMargins, 15);
      setMessageStyle(2);
      setPanelAnimation(1, 0, 1, 250, 0, 0);
      // Bit 15 of index 15 is a flag; the low 15 bits hold the style, which setMessageStyle keeps
      // separate.
      messagePanel[15] |= 0x8000;
      setPanelAnimation(1, 1, 1, 150, 0, 0);
      messagePanel[9] = 0;
      if (dialog[9] > -1) {
         closeDialog();
      }
   }

   private static void setMessageStyle(int style) {
      int flags = messagePanel[15] & ~0x7fff;
      messagePanel[15] = flags | style;
   }

   // a margin of -2 picks the default, a negative one keeps the current value
   private static void setMessageMargins(int[] margins, int flags) {
      messagePanel[4] = 15;
      for (int i = 0; i < 4; i++) {
         int margin;
         if ((margin = margins[i]) == -2) {
            // Defaults for the first two margins keep them clear of the bottom bar; for the last
            // two they are 30 pixels. Screen 2080 needs at least 35 for the first two.
            int value = i < 2 ? min(max(30, -10), 300 - max(getFontHeight(3), 36) + 12) : min(30, max(24, 0));
            if (currentScreen() == 2080 && i < 2) {
               value = max(value, 35);
            }
            messagePanel[i + 5] = value;
         } else if (margin >= 0) {
            messagePanel[i + 5] = margin;
         }
      }
      layoutPanel(1);
   }

   private static void setPanelAnimation(int which, int half, int mode, int duration, int start, int end) {
      int[] target;
      (target = messagePanel)[10] = packHalf(target[10], half, 1);
      target[11] = packHalf(target[11], half, duration);
      target[12] = 0;
      if (half == 0) {
         target[13] = 0;
         target[14] = 0;
      }
   }

   private static void layoutPanel(int which) {
      int[] panel;
      while (true) {
         // Any value other than 0 or 1 lays out the message panel first, then the title panel.
         if (which == 0) {
            panel = dialog;
            break;
         }
         if (which == 1) {
            panel = messagePanel;
            break;
         }
         layoutPanel(1);
         which = 0;
      }
      if (panel[9] != -1) {
         int top = panel[5];
         int left = panel[7];
         // The bottom edge never overlaps the bottom text bar.
         int bottom = min(300 - getFontHeight(3), 300 - panel[6]);
         int right;
         int width = (right = 240 - panel[8]) - left;
         int height = bottom - top;
         panel[0] = right;
         panel[1] = top;
         panel[2] = width;
         panel[3] = height;
         if (which == 0) {
            int inset = getElementOffset(200, panel[15] & 0x7fff);
            layoutTextBox(3, titleText, left, top, width, height, inset, inset, panel[4], true);
            setTextKeyMode(-1, true);
         }
      }
   }

   // Only value widget 7 reads this, and no text shows that widget.
   private static int levelCount() {
      return 0;
   }

   // A pushed or popped screen has tick() rebuild its dialog margins and per-screen state.
   private static void resetScreenState() {
      screenChanged = true;
      // No menu list is shown until the new screen's setup opens one.
      menuListState = 1;
   }

	/**
	 * Advances the dialog's open or close transition, runs the end-of-round results tally and
	 * swaps in a queued dialog. dialog[9] holds the direction: -1 none, 0 opening, 1 closing.
	 */
	private static void updateDialog(int deltaTime) {
		if (dialog[9] > -1) {
			int direction = dialog[9];
			// dialog[10] (transition kind) and dialog[11] (duration in ms) pack one 16-bit value
			// per direction, read here by direction.
			int transition = unpackHalf(dialog[10], direction);
			int time = dialog[12] + deltaTime;
			if (transition > 0) {
				// When the transition time is used up, its kind is zeroed so later frames treat
				// the dialog as fully open or fully closed.
				if (time >= unpackHalf(dialog[11], direction)) {
					time = 0;
					transition = 0;
					dialog[10] = packHalf(dialog[10], direction, 0);
				}
			} else if (resultsMode == 3 && !resultsStarted) {
				int margin = getElementOffset(200, dialog[15] & 0x7fff);
				int rowY = boxY + margin + getFontHeight(8196) + 26 + 4;
				resultsStarted = true;
				// Both flags become true together when no slot is used, so the slide-in and
				// slide-out phases are skipped.
				tallyFinished = tallyDone = countAchievements() == 0;
				itemRowCount = rowY;
				if (!tallyFinished) {
					for (int slot = 0; slot < 10; slot++) {
						if (isRoundAwardEarned(slot)) {
							tallyAward = slot;
							break;
						}
					}
					playSound(47, 1, 1);
					slotTimer = 0;
					comboScore = 0;
				} else {
					finishScoreTally();
				}
			}

			// Results tally: slides the used slots in one by one, then moves them all off screen
			if (resultsMode == 3 && resultsStarted && !tallyFinished) {
				tallyClock += deltaTime;
				// Fixed 15 ms steps keep slide speed independent of frame rate. Leftover time
				// carries over in tallyClock.
				while (tallyClock >= 15) {
					comboScore += 15;
					if (!tallyDone) {
						int before = countRoundAwardsBeside(tallyAward, false);
						int image = 870 + tallyAward;
						// Slot positions hold the right edge of each image, since drawing
						// subtracts the width. For example, with one earlier slot the target is 95
						// + 25/2 = 107 plus half the image width.
						int targetX = 95 + 25 / (before + 1) + (getImageWidth(image) >> 1);
						// Positions are eased in 12-bit fixed point (<<12 / >>12), so sub-pixel
						// steps are not lost on each frame.
						slotPositions[tallyAward] = approach(slotPositions[tallyAward] << 12, targetX << 12, 1024, 4096) >> 12;
						if (before > 0) {
							before++;
							int count = 0;
							for (int slot = tallyAward - 1; slot >= 0; slot--) {
								if (isRoundAwardEarned(slot)) {
									count++;
									// Earlier slots are spread again so the row stays balanced as
									// each new slot arrives.
									int slotX = 120 + count * 25 / before + (getImageWidth(slot + 870) >> 1);
									slotPositions[slot] = approach(slotPositions[slot] << 12, slotX << 12, 1024, 4096) >> 12;
								}
							}
						}

						if (slotPositions[tallyAward] == targetX) {
							// Each slot rests 1000 ms before the next one comes in. After the last
							// slot the wait is 1500 ms before slide-out.
							if (slotTimer >= 1000) {
								if (countRoundAwardsBeside(tallyAward, true) > 0) {
									for (int slot = tallyAward + 1; slot < 10; slot++) {
										if (isRoundAwardEarned(slot)) {
											tallyAward = slot;
											break;
										}
									}
									playSound(47, 1, 1);
									slotTimer = 0;
								} else if (slotTimer >= 1500) {
									tallyDone = true;
									slotTimer = 0;
									playSound(47, 1, 1);
								} else {
									slotTimer += 15;
								}
							} else {
								slotTimer += 15;
							}
						}
					} else {
						int arrived = 0;
						for (int slot = 0; slot < 10; slot++) {
							int exitX = 240 + getImageWidth(slot + 870);
							if (isRoundAwardEarned(slot)) {
								int[] positions = slotPositions;
								int current = slotPositions[slot] << 12;
								int target = exitX << 12;
								// 983040 is 240 << 12, the screen width in the same fixed point as
								// current and target.
								int distance = 983040 - (target - current);
								int sign = distance < 0 ? -1 : 1;
								int magnitude = sign * distance;
								// The step is a fraction of the distance plus one whole pixel
								// (4096), so the motion never stalls short of the target.
								int step = fixedMul(512, magnitude) + 4096;
								positions[slot] = (step >= magnitude ? target : current + sign * step) >> 12;
							}
							if (slotPositions[slot] >= exitX) {
								arrived++;
							}
						}

						// slotTimer only starts counting toward the 500 ms hold once every used
						// slot is off screen.
						if (arrived >= countAchievements() && (slotTimer += 15) >= 500) {
							tallyFinished = true;
							finishScoreTally();
							playSound(46, 1, 1);
						}
					}
					tallyClock -= 15;
				}
			}

			dialog[12] = time;
			// A closing dialog whose transition has ended is removed, and the text box key mode
			// goes back to 0.
			if (transition == 0 && direction == 1) {
				dialog[9] = -1;
				setTextKeyMode(0, true);
			}
		}

		// A queued dialog only takes over once no dialog is showing. Its layout is copied and the
		// queue slot is marked empty with -1.
		if (dialog[9] <= -1 && messagePanel[9] > -1) {
			for (int i = 0; i < 16; i++) {
				dialog[i] = messagePanel[i];
			}
			fillArray(messagePanel, 0);
			messagePanel[9] = -1;
			titleText = messageText;
			messageText = "";
			layoutPanel(0);
		}

		if (dialog[9] <= -1) {
			actionDone = false;
		}
	}

	private static void drawDialogText(boolean withArrows) {
		graphics.setColor((dialog[15] & 0x7fff) == 4 ? 0 : gameStarted && (inScene || !gameStarted) && currentScreen() == 2064 ? 16743282 : 16777215);
		// scrollPos is in 10-bit fixed point, so >> 10 gives whole text lines or pixels.
		drawTextBox(textFont, textX, textY, scrollPos >> 10);
		if (withArrows) {
			drawScrollArrows(currentPage > 0 || scrollPos > 0, currentPage < pageCount - 1);
		}
	}

	/**
	 * Draws the dialog box with its open/close scaling or wobble, then its text. Text is drawn
	 * only while no transition is running.
	 */
	private static void drawDialog() {
		boolean contentVisible;
		if (dialog[9] > -1) {
			int style = dialog[15] & 0x7fff;
			int margin = getElementOffset(200, style);
			int x = boxX - margin;
			int y = boxY - margin;
			int width = boxWidth + (margin << 1);
			int height = boxHeight + (margin << 1);
			boolean visible = true;
			int direction = dialog[9];
			int transition = unpackHalf(dialog[10], direction);
			int duration = unpackHalf(dialog[11], direction);
			int time = dialog[12];
			if (transition > 0) {
				if (direction == 1) {
					// Closing plays the opening animation in reverse.
					time = duration - time;
				}

				// progress runs from 0 to 1024 over the transition. duration must be non-zero
				// whenever a transition kind is set. For example, time 150 of 300 gives 512, which
				// is half size.
				int progress = (time << 10) / duration;
				int centerX = x + (width >> 1);
				int centerY = y + (height >> 1);
				if (transition == 1) {
					width = width * progress >> 10;
					height = height * progress >> 10;
					x = centerX - (width >> 1);
					y = centerY - (height >> 1);
				} else if (transition == 2) {
					// Grows from the packed source rectangle in dialog[13] and dialog[14]
					int fromX = dialog[13] >> 16;
					// The source rectangle packs x and width in the high 16 bits and y and height
					// in the low 16 bits. Casting to short keeps the sign of the low half.
					short fromY = (short) dialog[13];
					int fromWidth = dialog[14] >> 16;
					short fromHeight = (short) dialog[14];
					int midX = fromX + ((centerX - fromX) * progress >> 10);
					int midY = fromY + ((centerY - fromY) * progress >> 10);
					width = fromWidth + ((width - fromWidth) * progress >> 10);
					height = fromHeight + ((height - fromHeight) * progress >> 10);
					x = midX - (width >> 1);
					y = midY - (height >> 1);
				}
				visible = false;
			} else if ((dialog[15] & 0x8000) != 0 && time < 500) {
				// Wobble that fades out during the first 500 ms
				int amplitude = 500 - time >> 5;
				// time << 4 >> 3 is time * 2, wrapped into the 512-entry sine table. Adding 128, a
				// quarter turn, gives a cosine so width and height wobble out of phase.
				int wobbleX = sineTable[time << 4 >> 3 & 0x1ff] * amplitude >> 12;
				int wobbleY = sineTable[(time << 4 >> 3) + 128 & 0x1ff] * amplitude >> 12;
				width += wobbleX;
				height += wobbleY;
				// Half the size change is shifted onto the position, so the box wobbles about its
				// centre.
				x -= wobbleX >> 1;
				y -= wobbleY >> 1;
			}

			paintElement(3000, style, x, y, width, height);
			contentVisible = visible;
		} else {
			contentVisible = false;
		}

		if (contentVisible) {
			if (resultsMode == 3) {
				int margin = getElementOffset(200, dialog[15] & 0x7fff);
				int top = boxY + margin;
				// Slot images are drawn only while the tally is in progress. After it finishes the
				// box shows a title and the scrolled text, and before it starts the box shows
				// nothing.
				if (!resultsStarted || tallyFinished) {
					if (tallyFinished) {
						renderObjects(0, 0);
						String title;
						if (gameMode != 5 && gameMode != 6 || !goalAchieved) {
							if (playType == 2 && goalAchieved) {
								title = texts[234];
							} else if (currentScreen() == 2150) {
								title = texts[40 + gameMode];
							} else {
								title = texts[235];
							}
						} else {
							title = texts[236];
						}

						drawString(8196, title, 120, top - 4, Graphics.TOP | Graphics.HCENTER);
						int bodyTop = top + getFontHeight(8196);
						setClipRect(0, bodyTop, 240, 300 - bodyTop);
						drawDialogText(false);
						setClipRect(0, 0, 240, 300);
						drawScrollArrows(currentPage > 0 || scrollPos > 0, currentPage < pageCount - 1);
					}
					return;
				}

				int rowTop = top + getFontHeight(8196);
				int labelY = rowTop - 4;
				for (int slot = 0; slot < 10; slot++) {
					if (isRoundAwardEarned(slot)) {
						int image = slot + 870;
						drawFrame(image, slotPositions[slot] - getImageWidth(image), itemRowCount, Graphics.VCENTER | Graphics.LEFT, 0);
					}
				}

				drawString(8196, texts[98 + tallyAward], 120, labelY, Graphics.BOTTOM | Graphics.HCENTER);
				// The text is clipped to begin 52 pixels below the title, under the row of slot
				// images.
				setClipRect(0, rowTop + 52, 240, 300 - (rowTop + 52));
				drawDialogText(false);
				setClipRect(0, 0, 240, 300);
			} else {
				if (currentScreen() == 2006) {
					int margin = getElementOffset(200, dialog[15] & 0x7fff);
					int top = boxY + margin;
					drawString(8196, texts[218], 120, top - 4, Graphics.TOP | Graphics.HCENTER);
					int bodyTop = top + getFontHeight(8196);
					setClipRect(0, bodyTop, 240, 300 - bodyTop);
					drawDialogText(false);
					setClipRect(0, 0, 240, 300);
					drawScrollArrows(currentPage > 0 || scrollPos > 0, currentPage < pageCount - 1);
					return;
				}
				drawDialogText(true);
			}
		}
	}

	/**
	 * Returns how far the opening transition has run through the window [start, start + total], in
	 * 12-bit fixed point from 0 to 4096. For example, start 100, total 400 and time 300 give (200
	 * << 12) / 400 = 2048. It returns 0 when the dialog is not opening or the arguments are out of
	 * range.
	 */
	private static int progressRatio(int start, int total) {
		if (dialog[9] == 0 && start >= 0 && total > 0) {
			int time = dialog[12];
			int end = start + total;
			int clamped = time <= start ? start : time >= end ? end : time;
			return (clamped - start << 12) / total;
		}

		return 0;
	}

	/**
	 * For action 1, clears the current direction's half of dialog[10]: the upper 16 bits while
	 * opening, the lower 16 while closing. It also resets key repeat. Returns true only if that
	 * half was non-zero.
	 */
	private static boolean skipDialogTransition(int action) {
		if (action == 1) {
			int direction;
			if ((direction = dialog[9]) == 0) {
				if (dialog[9] == 0 && dialog[10] >> 16 != 0) {
					dialog[10] = dialog[10] & 0xffff;
					actionTimer = 0;
					return true;
				}
			} else if (direction == 1 && (short) dialog[10] != 0) {
				dialog[10] = dialog[10] & ~0xffff;
				actionTimer = 0;
				return true;
			}
		}

		return false;
	}

	private static void loadResources() {
		if (loadPhase == 0) {
			loadState();
			loadModules(1);
			mapNodes = loadIntBlock(0, 9614, 3916, null);
			mapTileFrames = loadIntBlock(0, 26702, 256, null);
			mapLinks = loadIntBlock(0, 25094, 1568, null);
			mapCardOffsets = loadIntBlock(0, 26662, 40, null);
			cellData = loadIntBlock(0, 13530, 11564, null);
			ready = false;
			linkPoints = loadIntBlock(0, 27270, 24, null);
			spreadCells = loadIntBlock(0, 27294, 24, null);
			costs = loadIntBlock(0, 27206, 64, null);
		}
	}

	/**
	 * Per-frame update. A screen change first rebuilds the dialog margins and the screen-specific
	 * state.
	 */
	private static void tick(int deltaTime) {
		if (screenChanged) {
			// Margins are written to both the queued and the live dialog, so a dialog swapped in
			// later keeps the same layout.
			messagePanel[4] = 15;
			for (int i = 0; i < 4; i++) {
				int value = i < 2 ? min(max(30, -10), 300 - max(getFontHeight(3), 36) + 12) : min(30, max(24, 0));
				if (currentScreen() == 2080 && i < 2) {
					value = max(value, 35);
				}
				messagePanel[i + 5] = value;
				dialog[i + 5] = value;
			}
			layoutPanel(1);
			layoutPanel(0);
			int state = currentScreen();
			screenPhase = 1;
			if (state == 2064 || state == 2069) {
				buildScreen();
			}
			if (state == 2096) {
				buildMenuLayout(false);
			}
			if (state >= 2001 && state <= 2006 || state == 2080 && previousScreen() >= 2001 && previousScreen() <= 2006) {
				setupLayout();
			}
			screenChanged = false;
		}

		// Elapsed time is capped at 400 ms, so a long stall does not run a large burst of catch-up
		// steps.
		int step = min(deltaTime, 400);
		if (actionTimer > 0) {
			if (dirX != -1) {
				if ((actionTimer -= step) <= 0) {
					repeatInput = true;
					updateKeyState(dirX);
					// After the first repeat, a held key repeats every 200 ms.
					actionTimer = 200;
				}
			} else {
				resetKeyState();
			}
		}

		gameTime += step;
		lastDigitTime += step;
		int state = currentScreen();
		switch (state) {
			case 0:
				if ((splashTimer -= step) < 0) {
					// When the splash timer runs out, a key press is faked so the splash is left
					// as if the player had pressed a key.
					instance.keyPressed(gameData[17] - 30);
					return;
				}
				break;
			case 2001:
				if ((bannerTimer += step) > 3000) {
					bannerTimer = 0;
					showModeBanner = false;
					showScreen(2006, false);
				}
				break;
			case 2002:
				if (state >= 2001 && state <= 2006) {
					if ((flashTimer += step) >= 8000) {
						flashTimer = 0;
						nextRandom();
					}

					if (!eventMirrored && !gameOver) {
						if (roundStarted && !weatherActive) {
							tryShowTip(0);
							queueTipSeen(29);
							tryShowTip(1 + gameMode);
							int chain;
							// These tips follow the player's progress, the same tier the incoming
							// rows read: the larger of the map's cleared count and the levels
							// cleared in free-play modes 0, 1, 3 and 4.
							if ((chain = max(cellTotal, gateTable[0] + gateTable[3] + gateTable[1] + gateTable[4])) >= 1 && gameMode != 2) {
								tryShowTip(9);
							}
							if (chain >= 4 && gameMode != 2) {
								tryShowTip(10);
							}
							if (chain >= 5 && gameMode != 2) {
								tryShowTip(11);
							}
							if (chain >= 6 && gameMode != 2) {
								tryShowTip(12);
							}
							if (chain >= 7 && gameMode != 1 && gameMode != 2) {
								tryShowTip(13);
							}
							// Each challenge type has its tip, and the one against the clock a
							// second one.
							if (phase != -1) {
								tryShowTip(15 + phase);
							}
							if (phase == 0) {
								tryShowTip(25);
								queueTipSeen(30);
							}
							if (playType == 2 && guardianKind == 5) {
								tryShowTip(28);
							}

							// Fixed 15 ms simulation steps
							simAccumulator += step;
							while (simAccumulator >= 15) {
								tickMode(15);
								simAccumulator -= 15;
							}

							if (ending) {
								// When a turn is ending, falling and clearing are run to
								// completion in one frame before finishLevel below.
								while (shuffleClearing || boardChanged || bottomRowFilled != 0 || pendingMoves != 0) {
									tickMode(15);
								}
							}

							if (boardVisible) {
								updateEvent(step);
								if (pushColumn > -1) {
									columnPushTimer -= step;
								}
								if (playType == 2 && guardianKind == 5) {
									if (cellEffectsEnabled && leftSoftKeyLabel != -1) {
										leftSoftKeyLabel = -1;
									}
									if (!cellEffectsEnabled && leftSoftKeyLabel == -1 && heldItemCount > 0) {
										leftSoftKeyLabel = 70;
									}
								}
							}

							if (gameMode == 2) {
								if (shuffling && !dirty) {
									leftSoftKeyLabel = 71;
									dirty = true;
								} else if (!shuffling && dirty) {
									leftSoftKeyLabel = -1;
									dirty = false;
								}
							}

							if (roundStarted && gameMode != 2 && leftSoftKeyLabel == -1 && heldItemCount > 0 && playType == 2) {
								leftSoftKeyLabel = 70;
							}
						} else if (roundStarted && boardVisible) {
							// Scales elapsed time by 300/512. For example, a 512 ms step adds 300.
							weatherType += step * 300 >> 9;
						}

						if (animationCount > 0) {
							// Only the head of the queue is updated here. Later entries start once
							// the one before them allows it.
							if (!advance(animations[0], step)) {
								// First animation finished: shift the queue down by one
								if (animationCount > 1) {
									// Fields are copied down rather than moving references, so
									// each array slot keeps its own PooledObject object for reuse.
									for (int i = 1; i < animationCount; i++) {
										PooledObject source = animations[i];
										PooledObject previous = animations[i - 1];
										previous.y = source.y;
										previous.started = source.started;
										previous.textIndex = source.textIndex;
										previous.length = source.length;
										previous.riseTime = source.riseTime;
										previous.spreadTime = source.spreadTime;
										previous.iconFrame = source.iconFrame;
										previous.elapsed = source.elapsed;
										previous.duration = source.duration;
										previous.revealTime = source.revealTime;
									}
									startFirstMessage();
								}

								animationCount--;
								for (int i = 0; i < animationCount; i++) {
									if (isMessageStarted(animations[i]) && isActive(animations[i])) {
										advance(animations[i], step);
										if (i + 1 < animationCount && !isMessageStarted(animations[i + 1]) && isPastHold(animations[i])) {
											startMessage(animations[i + 1]);
										}
									}
								}
							} else if (animationCount > 1) {
								for (int i = 0; i < animationCount; i++) {
									if (isMessageStarted(animations[i]) && isActive(animations[i])) {
										if (i > 0) {
											advance(animations[i], step);
										}
										if (i + 1 < animationCount && !isMessageStarted(animations[i + 1]) && isPastHold(animations[i])) {
											startMessage(animations[i + 1]);
										}
									}
								}
							}
						}

						moveObjects(step);
						if (shaking) {
							// The shake lasts 300 ms: it eases to +3 pixels until 75 ms, swings to
							// -3 until 225 ms, then settles to 0.
							if ((shakeTime += step) >= 300) {
								shaking = false;
								shakeX = 0;
								shakeY = 0;
							} else {
								shakeStep += step;
								while (shakeStep >= 15) {
									if (shakeTime <= 75) {
										shakeAmount = approach(shakeAmount << 12, 12288, 1024, 3072) >> 12;
									} else if (shakeTime <= 225) {
										shakeAmount = approach(shakeAmount << 12, -12288, 256, 1536) >> 12;
									} else {
										shakeAmount = approach(shakeAmount << 12, 0, 1024, 3072) >> 12;
									}

									// The direction picks the diagonal; values outside 0 to 3
									// leave the offsets unchanged.
									switch (cursorOffsetX) {
										case 0:
											shakeX = shakeAmount;
											shakeY = -shakeAmount;
											break;
										case 1:
											shakeX = shakeAmount;
											shakeY = shakeAmount;
											break;
										case 2:
											shakeX = -shakeAmount;
											shakeY = shakeAmount;
											break;
										case 3:
											shakeX = -shakeAmount;
											shakeY = -shakeAmount;
											break;
										default:
											break;
									}
									shakeStep -= 15;
								}
							}
						}

						if (spinActive) {
							if ((spinTime += step) >= 300) {
								spinActive = false;
								spriteDx = 0;
								spriteDy = 0;
							} else {
								spinStep += step;
								while (spinStep >= 15) {
									stepMarkerNudge();
									spinStep -= 15;
								}
							}
						}

						if (playType == 2 && guardianKind == 5) {
							if (finishDelay > 0) {
								finishDelay -= step;
							}
						}

						updateSparkle(step);
						updateCursorSlide(step);
						advancePhase(step);
					}

					if (!eventMirrored) {
						advanceAnimation(step);
					}

					if (itemMenuAsked) {
						itemMenuAsked = false;
						openItemMenu(true);
					}
					// The item menu's open/close meter runs in play; the 2149 story machine does not.
					stepItemMenuAnim(step);
					// The turn ends only after the board is settled, unless the game is already
					// over.
					if (roundStarted && !weatherActive && ending && (gameOver || !shuffleClearing && !boardChanged && bottomRowFilled == 0 && pendingMoves == 0)) {
						finishLevel(gameOver);
						ending = false;
					}

					if (isWeatherWarning()) {
						if (!warningPlayed) {
							playEffect(37);
							warningPlayed = true;
						}
					} else {
						warningPlayed = false;
					}
				}

				// The round result is acted on only after queued animations have finished. Result
				// 1 shows the results tally; any other non-zero result goes to screen 2004.
				if (levelResult != 0 && animationCount == 0) {
					if (levelResult == 1) {
						resultsMode = 3;
						showScreen(2003, false);
						break;
					}
					showScreen(2004, false);
					levelResult = 2;
				}
				break;
			case 2064:
				refreshDialog();
				handleBack(state);
				break;
			case 2069:
				refreshDialog();
				handleBack(state);
				break;
			case 2096:
				applyModeChange();
				break;
			case 2101:
				updateMap(step, state);
				updateUnlocks();
				break;
			case 2144:
				labelRefresh();
				break;
			case 2149:
				updateTutorial(step);
				break;
			case 2160:
				updateMenuCursor();
				break;
			default:
				break;
		}

		updateTransition(step);
		updateDialog(step);
	}

	// Ends the award tally: the result text is shown again from its first page.
	private static void finishScoreTally() {
		currentPage = 0;
		startScroll(250, -scrollPos);
	}

	// Draws the up/down arrows above and below the text box when more text lies that way.
	private static void drawScrollArrows(boolean up, boolean down) {
		int centerX = boxX + (boxWidth >> 1);
		if (up) {
			drawFrame(3, centerX, boxY, Graphics.BOTTOM | Graphics.HCENTER, 1);
		}
		if (down) {
			drawFrame(3, centerX, boxY + boxHeight, Graphics.TOP | Graphics.HCENTER, 3);
		}
	}

	// Per-frame step every screen shares: moves the text scroll and times the board reveal.
	private static void updateTransition(int deltaTime) {
		updateScroll();
		advanceCellReveal(deltaTime);
	}

    // Draws the soft keys that suit the current screen
    private static void drawScreenSoftKeys() {
        int screen;
        // Screen 0 draws no soft keys here at all.
        screen = currentScreen();
        if (screen != 0 && screen != 2002) {
            // On screen 2064 in column mode 2 only the left key is shown, with no right-side
            // label.
            if (screen == 2064 && columnMode == 2) {
                drawSoftKeys(leftSoftKeyLabel, -1);
            } else {
                int hideLeftKey;
                // hideLeftKey set to 1 hides the left soft key (drawSoftKeys gets -1). This can only
                // happen on screen 2064 with ready set.
                if (gameStarted && (inScene || !gameStarted) && currentScreen() == 2064 && ready) {
                    if (columnMode == 1) {
                        int index = targetIndexOf(3);
                        // The threshold is 8 only when upgradesOwned[0] is 1 and either playType is
                        // 2 or the screen is 2064. Otherwise it is 4. The left key is hidden if
                        // heldItemCount reaches the threshold or if drawCount cannot cover
                        // costs[index].
                        if (heldItemCount >= ((playType != 2 && currentScreen() != 2064) || upgradesOwned[0] != 1 ? 4 : 8) || drawCount < costs[index]) {
                            hideLeftKey = 1;
                        } else {
                            hideLeftKey = 0;
                        }
                    } else if (columnMode == 3) {
                        int index = targetIndexOf(9);
                        // In column mode 3 the left key is hidden when the selected entry is
                        // already flagged or when drawCount is below 200.
                        if (upgradesOwned[index] != 0 || drawCount < 200) {
                            hideLeftKey = 1;
                        } else {
                            hideLeftKey = 0;
                        }
                    } else {
                        hideLeftKey = 0;
                    }
                } else {
                    hideLeftKey = 0;
                }

                if (hideLeftKey != 0) {
                    drawSoftKeys(-1, rightSoftKeyLabel);
                } else {
                    drawSoftKeys(leftSoftKeyLabel, rightSoftKeyLabel);
                }
            }
        }

        // Screen 2002 skips the branch above, so both keys are drawn here, unless the game has
        // ended.
        if (screen == 2002 && !ended) {
            drawSoftKeys(leftSoftKeyLabel, rightSoftKeyLabel);
        }
    }

    private static void updateKeyState(int key) {
        int previous = lastKey;
        boolean hasDirectionalInput = false;
        lastKey = key;

        // Each axis is -1, 0 or +1. If both keys of an axis are held, the negative direction wins.
        dirX = keyMatches(key, 131076) ? -1 : keyMatches(key, 131078) ? 1 : 0;
        dirY = keyMatches(key, 131072) ? -1 : keyMatches(key, 131074) ? 1 : 0;

        // Action keys have priority over direction: 8 gives action 3, 9 gives action 4, and 131083
        // gives action 1. Only when none of these is held is the direction looked at.
        if (keyMatches(key, 8)) {
            handleAction(3);
        } else if (keyMatches(key, 9)) {
            handleAction(4);
        } else if (keyMatches(key, 131083)) {
            handleAction(1);
        } else if (dirX == 0 && dirY == 0) {
            // Key 72 maps to action 5 only when there is no direction. It is ignored while screen
            // 2101 is shown.
            if (keyMatches(key, 72)) {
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
        if (hasDirectionalInput && ((previous == -1) || (previous == key))) {
            actionTimer = 200;
        }
    }

    private static void handleKeyRelease(int key) {
        // Key state is cleared once the repeat timer has run out, or when the released key is the
        // one being tracked.
        if ((actionTimer <= 0) || (lastKey == key)) {
            resetKeyState();
        }
    }

    private static void handleAction(int action) {
        // While a dialog is showing (dialog[9] at least 0) and actionDone is set, input only skips
        // its transition or closes it. Only actions 1, 3 with a left key, and 4 with a right key
        // close it.
        if (dialog[9] > -1 && actionDone) {
            if (skipDialogTransition(action)) return;
            if (action != 1
                    && ((action != 3) || (leftSoftKeyLabel == -1))
                    && (action != 4 || rightSoftKeyLabel == -1)) {
                return;
            } else {
                closeDialog();
                return;
            }
        } else if (dialog[9] == 1 && (short) dialog[10] != 0) {
            return;
        } else if (dialog[9] == 0 && dialog[10] >> 16 != 0) {
            return;
        }

        int screen = currentScreen();

        if (skipDialogTransition(action)) return;

        // Actions 1 and 3 both confirm. Only action 3, the left soft key, also takes the special
        // undo and magic-hold paths below.
        boolean yes = ((action == 1) || (action == 3));
        boolean no = action == 4;
        boolean move = action == 2;
        boolean cancel = action == 5;

        if (action == 3) playEffect(1);
        if (no) playEffect(0);

        switch (screen) {
            default:
                return;

            case 0:
                // A key, or the one the splash fakes when it ends, goes on to the title.
                openScreen(1000);
                return;

            case 2:
            case 1000:
            case 2000:
                menuAction(action);
                return;

            case 2001:
                if (yes) bannerTimer = 3001;
                return;

            case 2006:
                if (yes) {
                    // The goal box closes as play starts, and the keys go to the board again.
                    closeDialog();
                    resultsMode = 2;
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
                    pauseToMenu();
                    return;
                }
                if (yes) {
                    if (action == 3) {
                        // In an adventure level, with items in the bag and a move allowed, the left
                        // key only asks for the item menu, which the play loop opens.
                        if (playType == 2 && gameMode != 2 && heldItemCount > 0 && canMove && !editing && (playType != 2 || guardianKind != 5 || !mirrored)) {
                            itemMenuAsked = true;
                            return;
                        }

                        if (gameMode == 2) {
                            // Undo: restore the backed-up board
                            if (undoAvailable) {
                                // Undo copies only boardLimit() cells back from boardScratch. It
                                // also reverses the counters the placement step increased: scanY,
                                // beatCount and boardSize, using savedCleared.
                                System.arraycopy(boardScratch, 0, boardCells, 0, boardLimit());
                                roundScore = savedScore;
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
                        if (!editing && (playType != 2 || guardianKind != 5 || !mirrored) && !placingMagic) {
                            tryActivateCursorCell();
                            markQueuedTipsSeen();
                            return;
                        }
                        if (placingMagic) {
                            // The cursor maps to a cell as row*8 + col. For example, row 2, col 3
                            // gives 19.
                            int pos = (cursorY << 3) + cursorCol;
                            if (pos >= 0 && pos < 80) {
                                int magicType = meterTarget;
                                // boardSize counts occupied cells, so it grows only when the
                                // target cell was empty (-1).
                                if (cellValue(pos) == -1) {
                                    boardSize++;
                                }
                                // Magic pieces are stored as their level plus 16, the same offset
                                // passed to playClearEffect.
                                boardCells[pos] = magicType + 16;
                                activateCell(pos, true);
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
                            int selectedIndex = itemRow * 3 + itemCol;
                            if (((playType != 2 && currentScreen() != 2064) || upgradesOwned[0] != 1) && selectedIndex != 4) {
                                selectedIndex >>= 1;
                            }
                            if (selectedIndex != 4) {
                                // A slot can be used only while its index is below heldItemCount.
                                // Slots past the centre get one more place.
                                if (selectedIndex < heldItemCount || selectedIndex < heldItemCount + 1 && selectedIndex > 4) {
                                    int level = selectedIndex < 4 ? keyMap[selectedIndex] : keyMap[selectedIndex - 1];
                                    // Levels 6 to 8 first need a target cell chosen
                                    if (level < 6 || level > 8) {
                                        startItemMenuAnim(false);
                                        removeHeldItem(level);
                                        int usedLevel = level;
                                        scanY++;
                                        beatCount++;
                                        chain = false;
                                        doubleParticles = false;
                                        boolean flag = false;
                                        for (int i = 0; i < boardLimit(); i++) {
                                            unmarkForRemoval(i);
                                            unhighlightCell(i);
                                            cleared = 0;
                                        }

                                        // Level 9 removes its piece type without setting blocked.
                                        // Levels below 10 (here 0 to 5) set blocked, and levels 0
                                        // to 5 never set flag. Level 10 and above shuffles the
                                        // board instead.
                                        if (usedLevel == 9) {
                                            removePieceType(usedLevel);
                                        } else if (usedLevel < 10) {
                                            flag = usedLevel >= 6;
                                            removePieceType(usedLevel);
                                            blocked = true;
                                        } else {
                                            pendingScore = -1;
                                            shuffleBoard(-1);
                                            boardChanged = true;
                                            shuffleTimer = 0;
                                        }

                                        // Scoring runs only while clearAnimTime is below 75. Otherwise
                                        // the cell reset is done again so nothing is scored.
                                        if (blocked && clearAnimTime < 75) {
                                            applyPieceEffectsOnPlace(-1);
                                            addScore(cleared);
                                            // The cells cleared are removed from boardSize, which
                                            // is the reverse of the increment made when a piece is
                                            // placed.
                                            boardSize -= cleared;
                                            checkMilestones();

                                            playClearEffect(cleared, flag, usedLevel + 16);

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
                                                unmarkForRemoval(i);
                                                unhighlightCell(i);
                                                cleared = 0;
                                            }
                                        }

                                        if (gameMode == 1) {
                                            dirty = true;
                                        }

                                        if (playType == 2 && guardianKind == 5) {
                                            opponentTimer = 0;
                                        }
                                        return;
                                    }
                                    startItemMenuAnim(false);
                                    removeHeldItem(level);
                                    // Levels 6 to 8 only arm the placement. The piece is placed
                                    // later by the confirm path through placingMagic.
                                    meterTarget = level;
                                    placingMagic = true;
                                    for (int i = 0; i < boardLimit(); ++i) {
                                        unhighlightCell(i);
                                    }
                                }
                                return;
                            }
                            startItemMenuAnim(false);
                        }
                    }
                } else if (move) {
                    if (!editing && (playType != 2 || guardianKind != 5 || !mirrored) && !placingMagic) {
                        tryMoveCursor(dirX, dirY);
                        markQueuedTipsSeen();
                        return;
                    }
                    if (placingMagic) {
                        moveCursor(dirX, dirY, repeatInput, false);
                        return;
                    }
                    if (editing) {
                        int dx = dirX;
                        int dy = dirY;
                        if ((playType != 2 && currentScreen() != 2064) || upgradesOwned[0] != 1) {
                            // Cross-shaped selection: moves only pass through the centre cell
                            if (itemCol == 1 && itemRow == 1) {
                                itemCol += dx;
                                itemRow += dy;
                                return;
                            }
                            if (itemCol != 1) {
                                if (dy != 0) {
                                    itemRow += dy;
                                    itemCol = 1;
                                }
                                if (dx != 0 && itemCol + dx >= 0 && itemCol + dx <= 2) {
                                    itemCol += dx;
                                    return;
                                }
                            } else if (itemRow != 1) {
                                if (dx != 0) {
                                    itemRow = 1;
                                    itemCol += dx;
                                    return;
                                }
                                if (dy != 0 && itemRow + dy >= 0 && itemRow + dy <= 2) {
                                    itemRow += dy;
                                }
                            }
                        } else if (itemCol + dx >= 0 && itemCol + dx < 3 && itemRow + dy >= 0 && itemRow + dy < cursorMax) {
                            itemCol += dx;
                            itemRow += dy;
                            return;
                        }
                        return;
                    }
                } else if (cancel && (playType != 2 || guardianKind != 5)) {
                    forceNextRow();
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

                    scoreRollTime = 0;
                    if (roundStarted) {
                        resetEventAndDuel();
                    }

                    showScreen(2001, false);
                } else if (no) {
                    playEffect(5);
                    if (playType == 2) {
                        returnToMapAfterStage(false);
                        return;
                    }
                    resetForMenu();
                }
                return;

            case 2003:
                if (yes) {
                    if (resultsStarted && !tallyFinished) {
                        tallyDone = true;
                        tallyFinished = true;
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
                        returnToMapAfterStage(true);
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

                    // levelInMode is increased before the comparison. With a floor of 20, a level
                    // index of 18 goes to 19 and continues, and 19 goes to 20 and reaches the
                    // ending screen 2150.
                    if (++levelInMode < survivalFloor) {
                        showScreen(2001, false);
                    } else {
                        // This was the last level
                        if (gameMode == 5 || gameMode == 6 || levelInMode != survivalFloor) {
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
                    // true, so 2096 always reaches returnToMainMenu.
                    if (screen != 2096) {
                        actionTimer = 0;
                        pauseToMenu();
                        return;
                    }
                    if (screen != 2096) {
                        if (screen == 2101) {
                            eventMirrored = true;
                        }
                        return;
                    }
                    returnToMainMenu();
                } else {
                    if (move) {
                        handleMove(screen, dirX, dirY);
                        return;
                    }
                    if (yes) {
                        if (screen != 2101) {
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
                    clearPanels();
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
                    clearPanels();
                    return;
                }
                if (yes) {
                    promptCodeIfLocked();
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
                    // The tip's box closes with the tip, so it does not stay over the board.
                    closeDialog();
                    popScreen();
                    // moveFlags is set only when screen 2080 is dismissed.
                    moveFlags = 1;
                    return;
                }
                return;

            case 2161:
                if (yes) {
                    playEffect(5);
                    // The notice's box closes with it; the screen below would go on drawing it
                    closeDialog();
                    popScreen();
                    return;
                }
                return;

            case 2162:
                if (yes) {
                    playEffect(5);
                    closeDialog();
                    popScreen();
                    return;
                }
                return;

            case 2064:
            case 2069:
                handleKey(action, dirY);
                return;

            case 2149:
                handleTutorialKey(action);
                return;

            case 2150:
                resetForMenu();
                return;
        }
    }

    private static void clearSoftKeyLabels() {
        leftSoftKeyLabel = -1;
        rightSoftKeyLabel = -1;
    }

    private static void resetKeyState() {
        lastKey = -1;
        dirX = 0;
        dirY = 0;
        actionTimer = 0;
        repeatInput = false;
    }

    // Loads, for each bit set in mask, the module not loaded yet: allocates its memory and reads its data.
    private static void loadModules(int mask) {
        // Each bit of mask selects one module (bit n is case n). A module is loaded only if its
        // bit is set in mask and not already set in loadPhase, so calling this again with the same
        // mask does nothing.
        for (int base = 0, bit = 1; base <= 31; ++base, bit <<= 1) {
            if ((mask & bit) != 0 && (loadPhase & bit) == 0) {
                switch (base) {
                    case 0:
                        messageMargins = new int[4];
                        // frameOffsets is zero-filled before loadIntBlock writes into it, so any slots
                        // the block does not cover stay at 0.
                        fillArray(frameOffsets = new int[2240], 0);
                        // Module 0 reads its source location from dataInts entries 154 to 156,
                        // so dataInts must already be filled before bit 0 is loaded.
                        loadIntBlock(dataInts[154], dataInts[155], dataInts[156], frameOffsets);
                        objectPool = new int[6144];
                        particleShifts = new int[30];
                        resetObjects();
                        nodeData = new int[2891];
                        resetMapState();
                        break;
                    case 2:
                        loadImageGroup(2);
                        loadStrings(3);
                        // The board arrays hold 80 cells, and the placement code indexes them as
                        // (row << 3) + col. That gives 8 columns and rows 0 to 9, and the code
                        // checks that the index is below 80.
                        boardScratch = new int[80];
                        boardBackup = new int[80];
                        boardCells = new int[80];
                        boardFlags = new int[64];
                        powerUsed = new boolean[12];
                        bottomRowCells = new int[8];

                        dropLimit = -1;

                        topRowCells = new int[8];
                        paletteIdx = new int[5];
                        paletteTmp = new int[6];

                        // This assumes animations already holds at least 8 non-null entries. Module
                        // 2 only resets their fields and never creates them.
                        for (int i = 0; i < 8; i++) {
                            animations[i].started = false;
                            animations[i].elapsed = 0;
                            animations[i].textIndex = -1;
                        }

                        keyMap = new int[8];
                        // Edit-cursor and drag state start at 0. dragType and meterTarget start at
                        // -1, the value the placement code also uses for "no magic piece pending".
                        itemCol = itemRow = cursorMax = previousNode = dragMode = dragRange = 0;
                        dragType = meterTarget = -1;

                        editing = false;
                        turn = 0;
                        phaseRunning = false;
                        goalAchieved = false;
                        isConfirming = false;
                        phase = -1;
                        pausePage = rowCount = bonusKind = 0;
                        isPhaseActive = false;
                        repeatCount = repeatStep = 0;

                        // Passing null asks loadIntBlock/loadBlock to return a newly sized array.
                        // The three numbers are passed through unchanged, as in the filled-array
                        // call above.
                        entityData = loadIntBlock(0, 4054, 5340, null);
                        clearScores = loadIntBlock(0, 9394, 200, null);
                        characterTable = loadBlock(0, 9594, 20, null);
                        compressedBuf = loadBlock(0, 2454, 1600, null);
                        flashColors = loadIntBlock(0, 26958, 160, null);
                        colOffsets = loadIntBlock(0, 27118, 40, null);
                        cellIndex = loadIntBlock(0, 27158, 48, null);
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

    // Releases, for each bit set in mask, the module that is loaded.
    private static void unloadModules(int mask) {
        // Mirrors loadModules: a module is released only if its bit is set in mask and also in
        // loadPhase, so releasing twice or releasing something never loaded is a no-op.
        for (int base = 0, bit = 1; base <= 31; ++base, bit <<= 1) {
            if ((mask & bit) != 0 && (loadPhase & bit) != 0) {
                switch (base) {
                    case 0:
                        messageMargins = null;
                        frameOffsets = null;
                        objectPool = null;
                        particleShifts = null;
                        itemStock = null;
                        visitedBits = null;
                        openLinks = null;
                        doorCounters = null;
                        upgradesOwned = null;
                        inventorySlots = null;
                        bestScores = null;
                        gateTable = null;
                        // The animations entries are cleared before the array reference itself.
                        // After this, loading module 2 dereferences animations[i], so animations has
                        // to be reassigned before bit 2 is loaded again.
                        for (int j = 0; j < 8; ++j) {
                            animations[j] = null;
                        }
                        animations = null;
                        cellData = null;
                        nodeData = null;
                        linkPoints = null;
                        spreadCells = null;
                        mapTileFrames = null;
                        eventTargets = null;
                        mapNodes = null;
                        mapLinks = null;
                        mapCardOffsets = null;
                        costs = null;
                        entities = null;
                        unlockedLevels = null;
                        slotPositions = null;
                        break;
                    case 2:
                        unloadImageGroup(2);
                        clearStrings(3);
                        boardCells = null;
                        boardFlags = null;
                        powerUsed = null;
                        bottomRowCells = null;
                        topRowCells = null;
                        boardScratch = null;
                        boardBackup = null;
                        clearScores = null;
                        characterTable = null;
                        paletteIdx = null;
                        paletteTmp = null;
                        entityData = null;
                        compressedBuf = null;
                        flashColors = null;
                        colOffsets = null;
                        cellIndex = null;
                        keyMap = null;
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

    // --- HELPERS ---
    private static void resumePendingMusic() {
        // The music comes back in play, or in the menus before a game has started; over the pause
        // menu it waits until play goes on.
        if (resumeMusicPending && (inScene || !gameStarted)) {
            resumeMusicPending = false;
            resumeMusic();
        }
    }

    private static int sign(int v) {
        return v < 0 ? -1 : (v > 0 ? 1 : 0);
    }

    private static int max(int a, int b) {
        return a > b ? a : b;
    }

    private static int min(int a, int b) {
        return a < b ? a : b;
    }

    private static int approach(int cur, int target, int speed, int minStep) {
        int diff = target - cur;
        int sign = diff < 0 ? -1 : 1;
        int dist = diff * sign;
        int step = fixedMul(speed, dist) + minStep;
        // The result snaps to the target when the step would reach or pass it, so it never
        // overshoots.
        return step >= dist ? target : cur + sign * step;
    }

    /**
     * Fills the whole array with the given value.
     */
    private static void fillArray(int[] arr, int value) {
        for (int i = 0, n = arr.length; i < n; i++)
            arr[i] = value;
    }

    /**
     * Clears the object list and the layer table.
     */
    private static void resetObjects() {
        fillArray(particleShifts, 0);
        fillArray(objectPool, 0);
        // This nonzero marker keeps allocObject from returning slot 0, so index 0 can mean "end of
        // list". The value is negative as an int, so the expiry check in moveObjects (word [0] >
        // 0) never clears the header.
        objectPool[0] = 0xDEAD00FF;
    }

    /**
     * Finds a free record in the list; if there is none, doubles the array to make room.
     */
    private static int allocObject(int typeFlags) {
        // If every record is taken, the array doubles and the scan runs again. The first free
        // record is then at the old length. New records start zeroed, and word [0] == 0 is what
        // marks a record free.
        while (true) {
            int n = objectPool.length;
            for (int i = 0; i < n; i += 12) {
                if (objectPool[i] == 0) {
                    objectPool[i] = typeFlags;
                    return i;
                }
            }
            int[] bigger = new int[n << 1];
            fillArray(bigger, 0);
            System.arraycopy(objectPool, 0, bigger, 0, n);
            objectPool = null;
            objectPool = bigger;
        }
    }

    /**
     * Finds the object in the linked list and removes it from the list.
     */
    private static void unlinkObject(int idx) {
        // Starting with prev = 0 lets the header's word [2] act as the link to patch when the head
        // itself is removed. An index that is not in the list is ignored.
        int prev = 0;
        int cur = objectPool[2];
        while (cur > 0) {
            if (cur == idx) {
                // This only bypasses the record; it does not clear its words. moveObjects zeroes
                // the record after calling this.
                objectPool[prev + 2] = objectPool[cur + 2];
                return;
            }
            prev = cur;
            cur = objectPool[cur + 2];
        }
    }

    /**
     * Draws the objects with depth 0 (those not in the sorted list).
     */
    private static void renderUnlinked(int ofsX, int ofsY) {
        int n = objectPool.length;
        for (int i = 0; i < n; i += 12) {
            if (objectPool[i] != 0 && objectPool[i + 1] == 0) {
                drawObject(i, 0, 0);
            }
        }
    }

    /**
     * The animation kind is stored in bits 8 and up, and type 3 is in the low byte. Word [3] is
     * elapsed time and word [4] is the total duration. The duration is forced to at least 1
     * because moveObjects divides by it. The record is not linked into the depth list here, so
     * word [1] stays 0 and it is drawn by the unsorted pass.
     */
    private static int spawnObject(int kind, int duration, int ex, int ey, int ox, int oy, int flags) {
        int idx = allocObject(3 | (kind << 8));
        objectPool[idx + 3] = 0;
        objectPool[idx + 4] = max(1, duration);
        objectPool[idx + 7] = ex;
        objectPool[idx + 8] = ey;
        objectPool[idx + 9] = ox;
        objectPool[idx + 10] = oy;
        objectPool[idx + 11] = flags;
        return idx;
    }

    /**
     * Draws the objects in depth order, applying the offsets from the layer table.
     */
    private static void renderObjects(int bx, int by) {
        int ofsX = 0, ofsY = 0;
        int shiftIndex = 0;
        // particleShifts holds triples of (depth threshold, x offset, y offset) in ascending
        // threshold order. A threshold of 0 or less ends the table. The table needs that
        // terminator within bounds, or the read at shiftIndex runs past the end.
        int nextThreshold = particleShifts[shiftIndex];

        for (int n = objectPool[2]; n != 0; n = objectPool[n + 2]) {
            int depth = objectPool[n + 1];
            // The list is walked in depth order, so once a threshold is passed its offsets hold
            // for every later object. Several thresholds may be crossed at once.
            while (nextThreshold > 0 && depth >= nextThreshold) {
                ofsX = particleShifts[shiftIndex + 1];
                ofsY = particleShifts[shiftIndex + 2];
                shiftIndex += 3;
                nextThreshold = particleShifts[shiftIndex];
            }
            drawObject(n, ofsX, ofsY);
        }

        // Records with depth 0 are never linked into the list. They are drawn last, with no layer
        // offset, so they appear above the sorted objects.
        int len = objectPool.length;
        for (int pos = 0; pos < len; pos += 12) {
            if (objectPool[pos] != 0 && objectPool[pos + 1] == 0) {
                drawObject(pos, 0, 0);
            }
        }
    }

    /**
     * Draws the object in the given record according to its type.
     */
    private static void drawObject(int i, int ofsX, int ofsY) {
        int ex = objectPool[i + 3] + ofsX;
        int ey = objectPool[i + 4] + ofsY;
        int typ = objectPool[i] & 0xFF;

        if (typ == 1) {
            int key = objectPool[i + 5];
            if (key == -1) return;
            int repeat = objectPool[i + 6];
            if (repeat == 0) {
                drawFrame(key, ex, ey, Graphics.TOP | Graphics.LEFT, objectPool[i + 7]);
                return;
            }
            int tileWidth = getImageWidth(key), tileHeight = getImageHeight(key);
            // repeat packs the column count in its high 16 bits and a signed row count in its low
            // 16 bits. For example, 0x00030002 draws 3 columns by 2 rows, stepping by the image
            // width and height.
            int cols = repeat >> 16;
            int rows = (short) repeat;
            int rot = objectPool[i + 7];
            int oy = ey;
            for (int r = 0; r < rows; r++) {
                int ox = ex;
                for (int c = 0; c < cols; c++) {
                    drawFrame(key, ox, oy, Graphics.TOP | Graphics.LEFT, rot);
                    ox += tileWidth;
                }
                oy += tileHeight;
            }
        } else if (typ == 4) {
            int w = objectPool[i + 5] >> 16;
            int h = (short) objectPool[i + 5];
            int col = objectPool[i + 6];
            int mode = objectPool[i + 7];
            graphics.setColor(col);
            if (mode != -1) graphics.fillRect(ex, ey, w, h);
            else graphics.drawRect(ex, ey, w, h);
        } else if (typ == 2) {
            paintElement(2000, objectPool[i + 5], ex, ey, -1, -1);
        } else if (typ == 3) {
            int beh = objectPool[i] >> 8;
            int elapsed = objectPool[i + 3];
            int dur = objectPool[i + 4];
            int slot7 = objectPool[i + 7];
            int slot8 = objectPool[i + 8];
            int slot9 = objectPool[i + 9];
            int slot10 = objectPool[i + 10];
            int slot11 = objectPool[i + 11];
            int key = -1;
            // This gives the centre of a board cell: 8 columns, each 25 px wide, starting at x =
            // 20, and rows 24 px tall starting at boardTop. The +12 moves to the cell centre. Cell
            // 9 maps to (20+25+12, boardTop+24+12).
            int mx = 20 + slot7 % 8 * 25 + 12;
            int my = boardTop + slot7 / 8 * 24 + 12;
            int anc = Graphics.HCENTER | Graphics.VCENTER;
            int transform = 0;

            if (beh == 3) {
                // Here the animation shows one frame per 50 time units, cycling through 5 frames.
                // For example, elapsed = 275 gives 275/50 = 5, 5 % 5 = 0, so key = 646. A negative
                // elapsed time draws nothing.
                if (elapsed >= 0) key = 646 + elapsed / 50 % 5;
            } else if (beh == 10) {
                if (elapsed >= 0) {
                    if (elapsed >= slot8) key = 646 + (elapsed - slot8) / 50 % 5;
                    else key = iconSpecial + slot9;
                    mx += shakeX;
                    my += shakeY;
                }
            } else if (beh == 7) {
                if (elapsed >= 0) key = 781 + elapsed / 50 % 5;
            } else if (beh == 4) {
                // Positions for these behaviours are kept in 12-bit fixed point, so >> 12 converts
                // them to pixels.
                mx = slot9 >> 12;
                my = slot10 >> 12;
                int size = slot11 >> 16;
                int color = (short) slot11;
                if (elapsed >= 0) {
                    int arm = size * 2 - 1;
                    key = 651 + (color * 6 + elapsed / 50 % arm);
                    // Once the frame count reaches size, the frame index runs back down, so the
                    // sequence plays forward and then in reverse. That is why arm is 2*size-1.
                    if (elapsed / 50 >= size) {
                        key = key - elapsed / 50 % arm + (size - 1) + (size - elapsed / 50);
                    }
                }
            } else if (beh == 11) {
                mx = slot9 >> 12;
                my = slot10 >> 12;
                int delay = slot11 >> 16;
                int color = (short) slot11;
                if (elapsed >= 0 && elapsed < delay) {
                    key = iconSpecial + color;
                    mx += shakeX;
                    my += shakeY;
                } else if (elapsed >= delay) {
                    key = 651 + (color * 6 + (elapsed - delay) / 50 % 5);
                    if ((elapsed - delay) / 50 >= 3) key = key - (elapsed - delay) / 50 % 5 + 2 + (3 - (elapsed - delay) / 50);
                }
            } else if (beh == 5) {
                mx = slot9 >> 12;
                my = slot10 >> 12;
                if (elapsed >= 0) key = 780;
            } else if (beh == 6) {
                mx = slot9 >> 12;
                my = slot10 >> 12;
                int frames = slot11 >> 16;
                int variant = (short) slot11;
                if (elapsed >= 0) {
                    int baseFrame = variant == 0 ? 692 : (variant == 1 ? 712 : 727);
                    key = baseFrame + elapsed / 50 % frames;
                }
            } else if (beh == 9) {
                mx = slot7 >> 12;
                my = slot8 >> 12;
                key = 687;
                if (slot9 == 0) transform = 0;
                else if (slot9 == 1) transform = 4;
                else if (slot9 == 2) transform = 1;
                else if (slot9 == 3) transform = 3;
            } else if (beh == 14 || beh == 29) {
                mx = slot7 >> 12;
                my = slot8 >> 12;
                int sz = (short) slot9;
                if (beh == 29) {
                    drawString(5, "" + sz, mx, my - (getFontHeight(5) >> 1), Graphics.TOP | Graphics.HCENTER);
                } else if (sz > 0) {
                    int fnt = 5;
                    if (sz >= 50) fnt = 6;
                    if (sz >= 1000) fnt = 7;
                    drawString(fnt, "" + sz, mx, my, Graphics.BOTTOM | Graphics.HCENTER);
                }
            } else if (beh == 15) {
                mx = slot7 >> 12;
                my = slot8 >> 12;
                if (elapsed >= 0) {
                    key = 474 + elapsed / 50 % 7;
                    anc = Graphics.BOTTOM | Graphics.HCENTER;
                }
            } else if (beh == 20) {
                // The addition is done before the shift, so the camera offset must also be in
                // 12-bit fixed point.
                mx = cameraX + slot7 >> 12;
                my = cameraY + slot8 >> 12;
                if (elapsed >= 0) key = 928 + elapsed / slot10 % 6;
            } else if (beh == 28) {
                mx = slot7 >> 12;
                my = slot8 >> 12;
                if (elapsed >= 0) key = 773 + elapsed / 50 % 3;
            } else if (beh == 22) {
                mx = slot7 >> 12;
                my = slot8 >> 12;
                if (elapsed >= 0) key = 768;
            } else if (beh == 26) {
                // dur must be at least 5 here, at least 4 for behaviour 25, and slot8 must be at
                // most dur for behaviour 18. Otherwise the frame divisor is zero.
                if (elapsed >= 0) key = 961 + elapsed / (dur / 5) % 5;
            } else if (beh == 30) {
                mx = slot7 >> 12;
                my = slot8 >> 12;
                if (elapsed >= 0) key = 961 + elapsed / (dur / 5) % 5;
            } else if (beh == 25) {
                mx = slot7 >> 12;
                my = slot8 >> 12;
                if (elapsed >= 0) key = 772 - elapsed / (dur / 4) % 4;
            } else if (beh == 23) {
                mx = slot7 >> 12;
                my = slot8 >> 12;
                if (elapsed >= 0) key = slot11;
            } else if (beh == 21) {
                mx = slot7 >> 12;
                my = slot8 >> 12;
                drawFrame(828 + slot10, mx, my, Graphics.HCENTER | Graphics.VCENTER, 0);
            } else if (beh == 17) {
                int sx = 20 + slot10 % 8 * 25 + 12 << 12;
                int sy = boardTop + slot10 / 8 * 24 + 12 << 12;
                int sub = cellValue(slot10);
                // For the first slot9 time units the sprite moves linearly from (slot7, slot8) to
                // the target cell. It then plays a 4-frame effect at the cell for 200 more units
                // before disappearing.
                if (elapsed >= 0 && elapsed < slot9) {
                    if (sub < 6) {
                        key = 651 + sub * slot11 + elapsed / (slot9 / slot11) % slot11;
                        mx = slot7 + (sx - slot7) * elapsed / slot9 >> 12;
                        my = slot8 + (sy - slot8) * elapsed / slot9 >> 12;
                    }
                } else if (elapsed >= 0 && elapsed < slot9 + 200) {
                    key = 688 + (elapsed - slot9) / 50 % 4;
                    mx = sx >> 12;
                    my = sy >> 12;
                }
            } else if (beh == 18) {
                key = 688 + elapsed / (dur / slot8) % slot8;
            } else if (beh == 19) {
                if (elapsed <= dur) {
                    // This interpolates linearly between board cells slot7 and slot8 over dur. It
                    // draws with a top-left anchor rather than the centre.
                    mx = 20 + slot7 % 8 * 25 + (slot8 % 8 * 25 - slot7 % 8 * 25) * elapsed / dur;
                    my = boardTop + slot7 / 8 * 24 + (slot8 / 8 * 24 - slot7 / 8 * 24) * elapsed / dur;
                    if (slot9 < 16) key = iconBase + slot9;
                    else if (slot9 < 32) {
                        if (slot9 == 27) key = arrowGlyph;
                        else key = badgeBaseId + (slot9 - 16);
                    } else if (slot9 == 32) key = blankSpriteId;
                    anc = Graphics.TOP | Graphics.LEFT;
                }
            }

            if (key != -1) drawFrame(key, mx, my, anc, transform);
        }
    }

    /**
     * Advances the time of every animation object by dt, updates their movement and removes the expired ones.
     */
    private static void moveObjects(int dt) {
        int len = objectPool.length;
        for (int i = 0; i < len; i += 12) {
            int typ = objectPool[i] & 0xFF;
            if (typ == 3) {
                int maxDur = objectPool[i + 4];
                // Elapsed time is clamped to the duration, so the equality test at the end
                // reliably detects expiry.
                int newT = min(objectPool[i + 3] + dt, maxDur);
                objectPool[i + 3] = newT;

                int beh = objectPool[i] >> 8;
                int slot7 = objectPool[i + 7];
                int slot8 = objectPool[i + 8];
                int slot9 = objectPool[i + 9];
                int slot10 = objectPool[i + 10];
                int slot11 = objectPool[i + 11];

                if (beh == 4 || beh == 5 || beh == 6) {
                    // Velocity is applied as velocity*dt/256. Each step it is then damped by
                    // 242/256, about 0.945. Behaviour 6 instead adds dt*100 to the vertical
                    // velocity, like gravity.
                    int nx = slot9 + (slot7 * dt >> 8);
                    int ny = slot10 + (slot8 * dt >> 8);
                    int newVelX = slot7 * 242 >> 8;
                    int newVelY;
                    if (beh == 6) newVelY = slot8 + dt * 100;
                    else newVelY = slot8 * 242 >> 8;
                    objectPool[i + 7] = newVelX;
                    objectPool[i + 8] = newVelY;
                    objectPool[i + 9] = nx;
                    objectPool[i + 10] = ny;
                }

                if (beh == 11) {
                    int delay = slot11 >> 16;
                    if (newT > delay) {
                        int nx = slot9 + (slot7 * dt >> 8);
                        int ny = slot10 + (slot8 * dt >> 8);
                        int newVelX = slot7 * 242 >> 8;
                        int newVelY = slot8 * 242 >> 8;
                        objectPool[i + 7] = newVelX;
                        objectPool[i + 8] = newVelY;
                        objectPool[i + 9] = nx;
                        objectPool[i + 10] = ny;
                    }
                }

                if (beh == 9) {
                    int direction = slot9, s7 = slot7, s8 = slot8, s10 = slot10, s11 = slot11;
                    // The offset is a fraction of the duration in 12-bit fixed point, times 200.
                    // At newT == maxDur it is 4096*200, which is 200 px after >> 12.
                    if (direction == 0) s7 = s10 - (newT << 12) / maxDur * 200;
                    else if (direction == 1) s7 = s10 + (newT << 12) / maxDur * 200;
                    else if (direction == 2) s8 = s11 - (newT << 12) / maxDur * 200;
                    else if (direction == 3) s8 = s11 + (newT << 12) / maxDur * 200;
                    objectPool[i + 7] = s7;
                    objectPool[i + 8] = s8;
                }

                if (beh == 14 || beh == 29) {
                    if (beh == 14) {
                        int sz = (short) slot9;
                        int dp = slot9 >> 16;
                        if (sz == 0 && pendingScore == 0 && bonusValue > 0) {
                            slot9 = bonusValue & 0xFFFF | (dp << 16 & 0xFFFF0000);
                            objectPool[i + 9] = slot9;
                        }
                    }
                    int nx = slot7 + slot10 * dt / maxDur;
                    int ny = slot8 + slot11 * dt / maxDur;
                    objectPool[i + 7] = nx;
                    objectPool[i + 8] = ny;
                }

                if (beh == 15) {
                    int nx = slot7 + slot10 * dt / maxDur;
                    int ny = slot8 + slot11 * dt / maxDur;
                    int ct = slot9;
                    // The counter drops once it enters the window that starts 800-maxDur before
                    // the end. eventTime is also reset to 600.
                    if (ct > 1 && newT >= maxDur - (800 - maxDur)) {
                        ct--;
                        eventTime = 600;
                    }
                    // The bonus is paid at most once: ct is set to 0 afterward, so later frames
                    // skip this branch.
                    if (newT >= maxDur && ct > 0) {
                        int bon;
                        if (currentScreen() == 2101) {
                            bon = getGroup(guardianKind) == 6 ? 10 : 5;
                            drawCount += bon;
                        } else {
                            bon = 1;
                            roundScore += bon;
                            scoreRollTime = 0;
                        }
                        playSound(8, 1, 1);
                        ct = 0;
                    }
                    objectPool[i + 7] = nx;
                    objectPool[i + 8] = ny;
                    objectPool[i + 9] = ct;
                }

                // && binds tighter than ||, so the newT >= 500 condition applies only to behaviour
                // 21.
                if (beh == 20 || beh == 21 && newT >= 500 || beh == 28 || beh == 30) {
                    int ny = slot8 + slot9 * dt / maxDur;
                    objectPool[i + 8] = ny;
                    if (beh == 21 && ending) {
                        slot9 = slot9 + (slot9 * dt >> 8);
                        objectPool[i + 9] = slot9;
                    }
                }

                if (beh == 22 || beh == 25) {
                    int nx = slot7 + slot9 * dt / maxDur;
                    int ny = slot8 + slot10 * dt / maxDur;
                    objectPool[i + 7] = nx;
                    objectPool[i + 8] = ny;
                }

                if (beh == 23) {
                    int nx = slot7 + slot9 * dt / 500;
                    int ny = slot8 + slot10 * dt / 500;
                    objectPool[i + 7] = nx;
                    objectPool[i + 8] = ny;
                }

                if (currentScreen() == 2002 && beh == 24) {
                    if (scrolling) {
                        objectPool[i + 3] -= clipWidth;
                    } else {
                        int fromX = slot7 >> 16;
                        int toX = (short) slot7;
                        int fromY = slot8 >> 16;
                        int toY = (short) slot8;
                        int nx = slot9, ny = slot10;
                        if (toX - fromX != 0) nx = fromX + (toX - fromX) * newT / maxDur;
                        if (toY - fromY != 0) ny = fromY + (toY - fromY) * newT / maxDur;
                        objectPool[i + 9] = nx;
                        objectPool[i + 10] = ny;
                    }
                }

                // The record is unlinked before it is zeroed, because unlinking reads its next
                // pointer from word [2].
                if (newT == maxDur && objectPool[i] > 0) {
                    unlinkObject(i);
                    for (int k = 0; k < 12; k++) objectPool[i + k] = 0;
                }
            }
        }
    }

    /**
     * Returns the size of frame 494 (width << 16 | height); if frameOffsets has no entry for it, uses the image size.
     */
    private static int getInlineImageSize(int id) {
        // The id argument is not used; the lookup is always for frame 494. frameOffsets rows are 5
        // ints each: id, dx, dy, width, height.
        int n = frameOffsets.length;
        for (int i = 0; i < n; i += 5) {
            if (frameOffsets[i] == 494) {
                return ((frameOffsets[i + 3] << 16) & 0xFFFF0000) | (frameOffsets[i + 4] & 0xFFFF);
            }
        }
        return ((getImageWidth(494) << 16) & 0xFFFF0000) | (getImageHeight(494) & 0xFFFF);
    }

    /**
     * Draws the frame; if frameOffsets has an entry for it, aligns it by that entry's offset and size.
     */
    private static void drawAnchored(int id, int x, int y, int anc, int flags) {
        if (id >= 0) {
            int n = frameOffsets.length;
            for (int i = 0; i < n; i += 5) {
                if (frameOffsets[i] == id) {
                    int dx = frameOffsets[i + 1];
                    int dy = frameOffsets[i + 2];
                    int ww = frameOffsets[i + 3];
                    int hh = frameOffsets[i + 4];
                    int rx = x + dx, ry = y + dy;
                    // The anchor is resolved here using the stored size, and the frame is then
                    // drawn at TOP|LEFT.
                    if ((anc & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == Graphics.RIGHT) rx -= ww;
                    else if ((anc & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == Graphics.HCENTER) rx -= ww >> 1;
                    if ((anc & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER)) == Graphics.BOTTOM) ry -= hh;
                    else if ((anc & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER)) == Graphics.VCENTER) ry -= hh >> 1;
                    drawFrame(id, rx, ry, Graphics.TOP | Graphics.LEFT, 0);
                    return;
                }
            }
            drawFrame(id, x, y, anc, 0);
        }
    }

    /**
     * This is a nine-slice panel. Frames id, id+6, id+2 and id+8 are the corners. id+3 and id+5
     * are the top and bottom edges, id+1 and id+7 the left and right edges, and id+4 is the centre
     * fill. stretchX is not used.
     */
    private static void drawPanel(int id, int x, int y, int w, int h, boolean stretchX) {
        int lw = getImageWidth(id + 1);
        int rw = getImageWidth(id + 7);
        int th = getImageHeight(id + 3);
        int bh = getImageHeight(id + 5);
        int minW = lw + rw, minH = th + bh;
        int sw = w - minW, sh = h - minH;
        // A panel smaller than its corners is grown to the minimum size and shifted by half the
        // shortfall, so it stays centred. For example, w = 10 with minW = 16 moves x left by 3.
        if (sw < 0) {
            x += sw >> 1;
            w = minW;
            sw = 0;
        }
        if (sh < 0) {
            y += sh >> 1;
            h = minH;
            sh = 0;
        }
        drawFrame(id, x, y, Graphics.TOP | Graphics.LEFT, 0);
        // Each corner is anchored at the matching corner of the panel, so it sits flush with the
        // panel edge.
        drawFrame(id + 6, x + w, y, Graphics.TOP | Graphics.RIGHT, 0);
        drawFrame(id + 2, x, y + h, Graphics.BOTTOM | Graphics.LEFT, 0);
        drawFrame(id + 8, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT, 0);
        tileImage(id + 3, x + lw, y, sw, getImageHeight(id + 3));
        tileImage(id + 1, x, y + th, getImageWidth(id + 1), sh);
        tileImage(id + 7, x + w - rw, y + th, getImageWidth(id + 7), sh);
        tileImage(id + 5, x + lw, y + h - bh, sw, getImageHeight(id + 5));
        tileImage(id + 4, x + lw, y + th, sw, sh);
    }

    // Fills the given rectangle with copies of an image, restoring the previous clip afterwards.
    private static void drawTiled(int imageId, int x, int y, int width, int height, int transform) {
        // The clip is saved from the cached fields, not from the Graphics object. This relies on
        // setClipRect keeping those fields current.
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipWidth = clipWidth;
        int savedClipHeight = clipHeight;
        setClipRect(x, y, width, height);
        int tileWidth = getImageWidth(imageId);
        int tileHeight = getImageHeight(imageId);
        // Tiles start at the top-left corner, anchored at their top left, and may run past the
        // edge, where the clip cuts them off. The image must have a non-zero size, or these loops
        // never end.
        for (int tileY = y; tileY < y + height; tileY += tileHeight) {
            for (int tileX = x; tileX < x + width; tileX += tileWidth) {
                drawFrame(imageId, tileX, tileY, Graphics.TOP | Graphics.LEFT, transform);
            }
        }
        setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static void setupScreen(int screen, boolean resume) {
        resetKeys();
        clearSoftKeyLabels();
        boolean restored = false;
        switch (screen) {
            case 2001:
                gameData[2639] = 2;
                gameData[2651] = 2;
                if (playType == 2) {
                    gameData[2584] = 38;
                }
                levelResult = 0;
                bannerTimer = 0;
                showModeBanner = true;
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
                leftSoftKeyLabel = 25;
                break;
            case 2002:
                rightSoftKeyLabel = 28;
                break;
            case 2005:
                leftSoftKeyLabel = 29;
                rightSoftKeyLabel = 30;
                break;
            case 2064:
                rightSoftKeyLabel = 5;
                leftSoftKeyLabel = 25;
                // The pause dropped the shop's lists; they stand again before the first paint.
                if (resume) {
                    buildScreen();
                }
                break;
            case 2096:
                loadScreenGroups(screen);
                gameData[2639] = 2;
                gameData[2584] = 39;
                rebuildLayout(resume, false, true);
                setMenuMusic(true);
                rightSoftKeyLabel = 5;
                leftSoftKeyLabel = 25;
                break;
            case 2101:
                leftSoftKeyLabel = 25;
                rightSoftKeyLabel = 5;
                // restored holds whether a checkpoint was resumed. The second switch reads it
                // under case 2101 to skip beginPlay, so the assignment has to stay in the first
                // switch.
                if (!(restored = tryStartStory(true))) {
                    loadScreenGroups(screen);
                }
                stageId = 101;
                gameData[2584] = 39;
                gameData[2639] = 0;
                if (flags[7] == 1) {
                    gameData[2651] = 0;
                }
                break;
            case 2144:
                rightSoftKeyLabel = 5;
                break;
            case 2160:
                rightSoftKeyLabel = 5;
                break;
            case 2:
            case 1000:
            case 2000:
                openMenuList(menuListOf(screen));
                break;
            default:
                break;
        }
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
                setMenuMusic(true);
                return;
            case 1000:
                resetTiming();
                gameData[2643] = 0;
                // Start shows again (2000 hid it), so the list opened above is built anew
                openMenuList(4);
                if (flags[7] == 1) {
                    gameData[2651] = 0;
                    return;
                }
                break;
            case 2000:
                if (playType != 1) {
                    setMenuMusic(false);
                }
                gameData[2643] = 2;
                gameData[2635] = 2;
                gameData[2639] = 2;
                gameData[2584] = 39;
                resetTiming();
                // Stage 16 is the value set by selectChallengeMode. Leaving screen 2000 in that
                // state jumps straight to play: screen 2101 for play type 2, otherwise screen 2096.
                // The jump is made once, so that Back from there stays on this menu.
                if (stageId == 16) {
                    stageId = 0;
                    if (playType == 2) {
                        showScreen(2101, true);
                        return;
                    }
                    showScreen(2096, true);
                    return;
                }
                break;
            case 2001:
                resetTiming();
                loadScreenGroups(screen);
                // The stage's challenge, from its level values; its score counts from zero. A
                // guardian's node names no level, so its challenge is just to win (type 4).
                coinCount = 0;
                setPhase(guardianKind == -1 ? getLevelValue(10) % 10 : 4, getLevelValue(10) / 10);
                gameData[2635] = 0;
                stageId = 1;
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
                tallyAward = 0;
                itemRowCount = 0;
                resultsStarted = false;
                resultsMode = 0;
                tallyDone = false;
                slotTimer = 0;
                tallyFinished = false;
                comboScore = 0;
                comboTimer = 0;
                cost = 0;
                timeLimit = 1500;
                spriteDx = 0;
                spriteDy = 1;
                spinAmount = 0;
                spinTime = 0;
                spinDirection = 0;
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
                startRound();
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
                    setMessageAlign(4);
                    // Only a won adventure stage clears its node on the map.
                    if (playType == 2) {
                        markNodeCleared(true, goalAchieved);
                    }
                    saveState();
                    return;
                }
            case 2004:
                showMessage(texts[244]);
                setMessageAlign(4);
                return;
            case 2005:
                showMessage(texts[197]);
                setMessageAlign(4);
                return;
            case 2006:
                {
                    String header = texts[219];
                    String text = new StringBuffer().append(header)
                            .append(playType == 2 && guardianKind == 5 ? texts[190] : texts[220 + gameMode])
                            .toString();
                    if (playType == 2) {
                        text = new StringBuffer().append(text).append(texts[227 + phase]).toString();
                    } else if (gameMode == 2) {
                        String goalTemplate = texts[50];
                        String withNewline = new StringBuffer().append(text).append("\n").toString();
                        text = new StringBuffer().append(withNewline)
                                .append(replacePlaceholder(goalTemplate,
                                        new StringBuffer().append("").append(characterTable[levelInMode]).toString(), 1))
                                .toString();
                    }
                    showMessage(text);
                    setMessageStyle(3);
                    setMessageAlign(25);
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
                        setMessageAlign(4);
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
                setupWorldMap(screen);
                if (!restored) {
                    beginPlay();
                    return;
                }
                break;
            case 2144:
                loadModules(16);
                stageId = 144;
                layoutInit();
                return;
            case 2149:
                if (actionSlot == 0 || actionSlot == 1) {
                    loadModules(32);
                }
                openTutorialPages();
                return;
            case 2150:
                {
                    int levelBit;
                    // levelBit is the mode's bit in availableMask, the mask markAvailable sets.
                    // When that bit is clear, the mode is unlocked now, an announcement is shown
                    // and the mode is not reset. When the bit is already set, the mode is reset
                    // and replayed.
                    if (((levelBit = 1 << gameMode) & availableMask) != levelBit) {
                        markAvailable(gameMode);
                        showMessage(new StringBuffer().append(texts[243]).append(texts[40 + gameMode]).append("\n")
                                .append(texts[176]).toString());
                        setMessageAlign(4);
                        setMessageStyle(3);
                        return;
                    }
                    teardownStage();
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
                        setMessageAlign(8);
                    } else {
                        textId = 94 + aiState;
                        setMessageAlign(6);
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
                        // the same unlock is not announced twice; the panel below lays its own
                        // text out again.
                        showScrollbar = false;
                        aiState = -1;
                        laidOutSlot = -1;
                        isPhaseActive = false;
                        return;
                    }
                    break;
                }
            case 2162:
                if (inputBoxWidth > -1) {
                    int textId = 96 + inputBoxWidth;
                    showMessage(texts[textId]);
                    setMessageStyle(2);
                    setMessageAlign(4);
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
                drawFrame(462, 120, scale * 163 >> 10, Graphics.BOTTOM | Graphics.HCENTER, 0);
                return;
            }
            drawFrame(49, 120, scale * 193 >> 10, Graphics.BOTTOM | Graphics.HCENTER, 0);
            return;
        }
        // Overlay screens 2080, 2162 and 2161 first draw the screen beneath them. Pause screens
        // 2064 and 2069 draw the play screen 2101 under the menu.
        if (screen != 2096 && screen != 2101 && !isMapTutorialScreen(screen)) {
            if (screen != 2080 && screen != 2162) {
                if (screen == 2161) {
                    paintScreen(previousScreen());
                } else if (screen != 2064 && screen != 2069) {
                    if (screen == 2149) {
                        if (actionSlot == 0) {
                            drawBackground(-1);
                        } else if (actionSlot == 1) {
                            drawBackground(-1);
                            if (inputState == 1) {
                                drawString(8196, texts[168], 120, 150 - getFontHeight(8196), Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                    } else {
                        // drawPlayfield paints only the stage screens: the awards and extras
                        // strips lie on the backdrop 2149 uses
                        if (screen == 2144 || screen == 2160) {
                            drawBackground(-1);
                        }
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
                                if (getStringWidth(8196, text) > maxWidth) {
                                    maxWidth = getStringWidth(8196, text);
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
                                drawPanel(120, textY, barWidth, chooserOption == option);
                                drawString(8196, text, 120, textY - (fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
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
                        drawString(8196, texts[66], 120, (300 - (getFontHeight(8196) + 90 + 20 + 16) >> 1) + 15, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        drawPanel(18, 10, 29, 220, 261, true);
                        drawAnchored(934, 54, 17, Graphics.HCENTER | Graphics.VCENTER, 0);
                        String countText = new StringBuffer().append("").append(drawCount).toString();
                        int countWidth = 8 + getStringWidth(5, countText) + 10;
                        drawFrame(492, 230 - countWidth, 29, Graphics.VCENTER | Graphics.LEFT, 0);
                        drawString(5, countText, 230 - countWidth + 8 + 5, 29 - (getFontHeight(5) >> 1), Graphics.TOP | Graphics.LEFT);
                    }
                    if (columnMode == 1) {
                        // Inventory grid: two rows, four or eight slots depending on the upgrade.
                        int slotX = 120 - (getImageWidth(463) + 5);
                        if ((playType == 2 || currentScreen() == 2064) && upgradesOwned[0] == 1) {
                            slotX -= getImageWidth(463) + 11;
                        }
                        int slotY = 219;
                        int filled = 0;
                        drawPanel(27, 20, 120, 200, 84, true);
                        // The slot count is 4 or 8, and the row breaks at half of it. The same
                        // condition is repeated everywhere, so any change must be made in all of
                        // them.
                        for (int slot = 0; slot < (playType != 2 && currentScreen() != 2064
                                || upgradesOwned[0] != 1 ? 4 : 8); slot++) {
                            if (slot == (playType != 2 && currentScreen() != 2064
                                    || upgradesOwned[0] != 1 ? 4 : 8) / 2) {
                                slotY += 8 + getImageHeight(463);
                                slotX = 120 - (getImageWidth(463) + 5);
                                if ((playType == 2 || currentScreen() == 2064) && upgradesOwned[0] == 1) {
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
                        if ((playType == 2 || currentScreen() == 2064) && upgradesOwned[0] == 1) {
                            itemX -= getImageWidth(463) + 11;
                        }
                        int itemY = 219;
                        for (int slot = 0; slot < (playType != 2 && currentScreen() != 2064
                                || upgradesOwned[0] != 1 ? 4 : 8); slot++) {
                            int item;
                            if ((item = inventorySlots[slot] - 1) >= 0) {
                                // Inventory values are 1-based, and image 463 is item 0.
                                drawFrame(item + 463, itemX, itemY, Graphics.TOP | Graphics.LEFT, 0);
                                itemX += 11 + getImageWidth(463);
                                filled++;
                                if (filled == (playType != 2 && currentScreen() != 2064
                                        || upgradesOwned[0] != 1 ? 4 : 8) / 2) {
                                    itemY += 8 + getImageHeight(463);
                                    itemX = 120 - (getImageWidth(463) + 5);
                                    if ((playType == 2 || currentScreen() == 2064) && upgradesOwned[0] == 1) {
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
            if (isMapTutorialScreen(screen) && eventMirrored) {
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
                        drawCellIcon(objectType - 14, markerX, markerY);
                    }
                }
            }
        }
        if (screen != 2161) {
            drawScreenSoftKeys();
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
                if (!promptHidden) {
                    // A prompt type is read only while a prompt is visible and headerIndex is
                    // valid. Type 0 means the title image is drawn instead of text.
                    int promptType = headerVisible && headerIndex >= 0 ? headerHeights[headerIndex] : 0;
                    int offset = getElementOffset(100, promptType);
                    if (promptType != 0) {
                        int textId = promptTextId;
                        int textY = offset - getFontHeight(8196) >> 1;
                        if (textId != -1) {
                            drawString(8196, texts[textId], 120, textY, Graphics.TOP | Graphics.HCENTER);
                        }
                        return;
                    }
                    // The strip goes with the title picture: under a text header (pause, options)
                    // it would stand as an empty box below the list's last entry
                    drawBanner();
                    drawFrame(49, 120, offset, Graphics.BOTTOM | Graphics.HCENTER, 0);
                }
            } else if (id == 1002) {
                return;
            }
        } else {
            if (type == 1100) {
                // Menu entries take four values each: kind, flag index, unused here, text index.
                String label = texts[gameData[2545 + ((id << 2) + 3)]];
                if (gameData[2545 + (id << 2)] == 4) {
                    label = replacePlaceholder(replacePlaceholder(texts[199], label, 1),
                            flags[gameData[2545 + ((id << 2) + 1)]] == 1 ? texts[9] : texts[10], 2);
                }
                int barWidth = getStringWidth(8196, label) + 30;
                int selected = menuItems[selectedItem];
                int lineHeight = menuTop();
                int fontHeight = getFontHeight(8196);
                drawPanel(x, y + (lineHeight >> 1), barWidth, id == selected);
                drawString(8196, label, x, y + (lineHeight - fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                return;
            }
            // Type 2000 draws nothing.
            if (type != 2000 && type == 3000) {
                if (id == 2) {
                    drawPanel(18, x, y, width, height, true);
                    if (currentScreen() == 2080 && aiTarget == 1) {
                        drawFrame(491, x + (width >> 1), y + 13, Graphics.BOTTOM | Graphics.HCENTER, 0);
                        return;
                    }
                } else if (id == 4) {
                    drawPanel(940, x, y, width, height, true);
                    if (actionSlot != 9) {
                        drawFrame(949, x + width * 3 / 5, y + height - 3, Graphics.TOP | Graphics.LEFT, 0);
                        return;
                    }
                    drawFrame(949, x + width - width * 3 / 5, y + height - 3, Graphics.TOP | Graphics.LEFT, 4);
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
        clearPanels();
        unloadModules(-2);
        sceneFinished = true;
        setMenuMusic(true);
    }

    private static void teardownStage() {
        resetTiming();
        clearPanels();
        unloadModules(8);
        for (int group = 0; group < 5; group++) {
            // Groups 23 to 27 are the five difficulty groups that loadScreenGroups selects by bit.
            unloadModules(1 << group + 23);
        }
        unloadModules(16);
        resetEventAndDuel();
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
                    if (group == mapLevelToIndex(avatarRoom)) {
                        loadModules(1 << group + 23);
                    }
                } else if (group == 0) {
                    loadModules(1 << group + 23);
                }
            }
            loadModules(16);
        }
    }

    private static void returnToMapAfterStage(boolean flag) {
        teardownStage();
        applyStageOutcomeOnMap(flag);
    }

    private static void selectChallengeMode() {
        stageId = 16;
        playType = 2;
    }

    private static void openStageIntro() {
        stageId = 1;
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
                            if (!isConfirming) {
                                goalAchieved = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else if (roundScore > 0 && roundScore >= bestScores[gameMode]) {
                goalAchieved = true;
            } else {
                goalAchieved = false;
            }
            for (int slot = 0; slot < 10; slot++) {
                if (isRoundAwardEarned(slot)) {
                    markAwardEarned(slot);
                }
            }
            if (won && playType == 2) {
                // The play type 2 reward is 5 coins per difficulty step plus 5, and it is doubled when
                // the goal is met. For example, difficulty 2 gives 15 coins, or 30 with the goal
                // met.
                int reward = 5 + avatarRoom * 5;
                if (goalAchieved) {
                    reward <<= 1;
                }
                // Paid by markNodeCleared when the map marks the node cleared.
                stageReward += reward;
            }
            levelResult = 1;
        } else {
            levelResult = 2;
        }
        // The best score is updated in play type 1 even when the level is lost. This runs after the win
        // check, so a score that only ties the best still counts as a goal met in modes 5 and 6.
        if (playType == 1 && roundScore > bestScores[gameMode]) {
            bestScores[gameMode] = roundScore;
        }
    }

    // Map play: back from a stage the map under it is resumed (its modules reloaded); then the area's music starts.
    private static void beginPlay() {
        if (currentScreen() != 2101 && previousScreen() == 2101) {
            popScreen();
        }
        playAreaMusic();
    }

    // Text alignment of the queued message (layoutTextBox bits: 1/2 width, 4 bottom, 8 top); showMessage sets 15.
    private static void setMessageAlign(int align) {
        messagePanel[4] = align;
    }

    /**
     * Opening does nothing when the menu is already visible, so repeated calls do not reset it.
     * Hiding always closes the menu, even if it was not open.
     */
    private static void setMenuMusic(boolean visible) {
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
            int level = avatarRoom;
            if (playType == 1) {
                level = 0;
            }
            int theme = mapLevelToIndex(level);
            fillGradient(0, 0, 240, 300, colOffsets[(theme << 1)], colOffsets[((theme << 1) + 1)], 37);
            drawBoardBackground(avatarRoom);
            // The clip covers one extra row, starting 12 px above the board. This lets bobbing or
            // shaking cells poke above boardTop without spilling further.
            setClipRect(0, boardTop - 12, 240, 24 * (visibleRows() + 1));
            if (!shuffling) {
                for (int cell = 0; cell < boardLimit(); cell++) {
                    if (cellValue(cell) > -1) {
                        int bob = 0;
                        if (!ending && gameMode != 2 && gameMode != 3
                                && (isColumnFull(cell) || cellValue(8 + cell % 8) > -1)) {
                            if (isColumnFull(cell)) {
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
                        int riseOffset = isRisingPiece(cell) ? mainRiseOffset : boardOffset;
                        // The shake decays linearly with colorCount. At 150 the shake is 24 px,
                        // one full row height; at 75 it is 12 px.
                        int shake = dropLimit == cell % 8 ? 24 * colorCount / 150 : 0;
                        int offsetY = riseOffset + shakeY + shake;
                        int offsetX = shakeX + bob;
                        // Jitter applies only while clearAnimTime is strictly between 75 and 150.
                        if (blocked && clearAnimTime > 75 && clearAnimTime < 150) {
                            offsetY += settleOffsetY(cell);
                            offsetX += settleOffsetX(cell);
                        }
                        // The board is 8 cells wide and cells are stored row by row. Column is
                        // cell % 8, 25 px apart starting at x=20. Row is cell / 8, 24 px apart
                        // from boardTop. For example, cell 19 sits at column 3, row 2, which is
                        // x=95 and y=boardTop+48 before offsets.
                        int x = 20 + cell % 8 * 25 + offsetX;
                        int y = boardTop + cell / 8 * 24 + offsetY;
                        // A cell takes its normal sprite when it is neither matched nor selected.
                        // It also does so while an effect is running, during early clear stages,
                        // or when eventMirrored forces it. The else branch draws the selected
                        // variant.
                        if (!isMarkedForRemoval(cell) && (!isHighlighted(cell) || clearAnimTime != 0)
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
                            if (boardVisible && (!ending || eventMirrored) && frame > 0) {
                                drawFrame(frame, x, y, Graphics.TOP | Graphics.LEFT, 0);
                            }
                        } else if (clearAnimTime == 0 && (clearAnimTime <= 0 || !isMarkedForRemoval(cell)) && !cellsLocked
                                && isHighlighted(cell) && !ending) {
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
                                drawFrame(frame, x, y, Graphics.TOP | Graphics.LEFT, 0);
                            }
                        }
                    }
                }
                if (cellEffectsEnabled) {
                    for (int cell = 0; cell < boardLimit(); cell++) {
                        if (markState(cell) == 1) {
                            int bob = 0;
                            if (!ending && gameMode != 2 && gameMode != 3
                                    && (isColumnFull(cell) || cellValue(8 + cell % 8) > -1)) {
                                bob = sineTable[5 * (animTick + cell * 25) >> 3 & 0x1ff] >> 12;
                            }
                            int offsetY = (isRisingPiece(cell) ? mainRiseOffset : boardOffset) + shakeY;
                            int offsetX = shakeX + bob;
                            if (blocked && clearAnimTime > 75 && clearAnimTime < 150) {
                                offsetY += settleOffsetY(cell);
                                offsetX += settleOffsetX(cell);
                            }
                            int x = 20 + cell % 8 * 25 + offsetX;
                            int y = boardTop + cell / 8 * 24 + offsetY;
                            drawFrame(cursorGlyphBase + eventClock / 100 % 8, x + 12, y + 24, Graphics.BOTTOM | Graphics.HCENTER, 0);
                        }
                    }
                }
            }
            setClipRect(0, 0, 240, 300);
            if (boardVisible && guardianKind == 4 && cellEffectsEnabled) {
                int shiftX = 0;
                int shiftY = 0;
                int shiftIndex = 0;
                int nextThreshold = particleShifts[0];
                // walk the linked particle list; shifts are (threshold, dx, dy) triples
                for (int node = objectPool[2]; node != 0; node = objectPool[node + 2]) {
                    int key = objectPool[node + 1];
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
                if (boardVisible && !ending) {
                    int cursorX = scrollOffsetX + scrollColumn * 25;
                    // When flags[2] is 1, the cursor ignores the main rise offset and stays
                    // where it is while the board rises.
                    int riseOffset = flags[2] == 1 ? 0 : boardOffset;
                    int centerX = 20 + shakeX + cursorX + cursorOffsetX + 12;
                    int centerY = boardTop + scrollOffset + riseOffset + shakeY + shakeAmount + scrollRow * 24 + 12;
                    drawFrame(836, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER, 0);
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
            drawBoardFrame();
            if (gameMode != 2) {
                drawIncomingBottomRow();
            }
            if (gameMode == 4 || gameMode == 3) {
                drawBoardTopTab();
                drawIncomingTopRow();
            }
            drawScoreLabel();
            if (phase != 1 && phase != 2 || isConfirming) {
                if (phase == 1 && isConfirming && isPhaseActive) {
                    drawBarFill();
                }
            } else {
                drawBarFrame();
            }
            drawSelectionMarker();
            if (currentScreen() == 2002) {
                if (tutorialArrow) {
                    drawTutorialArrow();
                }
                if (gameMode != 2 && (playType != 2 || guardianKind != 5)) {
                    drawFooter(0);
                }
                if (popupVisible) {
                    drawHintRow(false);
                }
            }
            if (playType != 2 || guardianKind != 5) {
                drawResultRow(state);
            }
            if (boardVisible) {
                drawEvent(state);
            }
            if (resultsMode != 3 || !compactLayout) {
                if (boardVisible && guardianKind == 4 && cellEffectsEnabled) {
                    renderUnlinked(0, 0);
                } else {
                    renderObjects(0, 0);
                }
            }
            drawBonusFlash();
            drawCellReveal();
            if (state == 2002 && !overlaysHidden && !gameOver) {
                for (int index = 0; index < animationCount; index++) {
                    drawMessage(animations[index]);
                }
            }
            if (playType == 2 && guardianKind == 5) {
                drawCountdown(state);
                // The time row stands only for a challenge against the clock, as on other boards.
                if (phase == 0 && turn < pausePage) {
                    drawPhaseTimeLeft();
                }
            } else {
                if (gameMode != 0 && gameMode != 1 && gameMode != 4 && gameMode != 3) {
                    if (gameMode == 5) {
                        drawRowsUsed();
                    } else if (gameMode == 6) {
                        drawTimeLeft();
                    }
                } else {
                    drawRowsLeft();
                }
                if (phase == 0 && turn < pausePage) {
                    drawPhaseTimeLeft();
                }
                drawBoardBottomTab();
            }
            drawAnimatedCells();
            // The item menu lies over the board and its cursor while it opens, stands and closes.
            drawItemMenu();
            if (showModeBanner) {
                String title = texts[40 + gameMode];
                int fontHeight = getFontHeight(8196);
                drawString(8196, title, 120, 150 - (fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                if (playType == 1 && gameMode != 5 && gameMode != 6) {
                    drawString(3, replacePlaceholder(texts[49], "" + (levelInMode + 1), 1), 120, fontHeight + 150,
                            Graphics.TOP | Graphics.HCENTER);
                    // Returns early, so the rest of the banner logic is skipped once the level
                    // number is drawn.
                    return;
                }
                if (playType == 1 && (gameMode == 5 || gameMode == 6)) {
                    if (bestScores[gameMode] > 0) {
                        String text = getLocalizedCoins(bestScores[gameMode]);
                        // Centres the coin icon and text as one block 20 px of icon plus 6 px gap
                        // plus text width. The text is then drawn 26 px to the right of the icon.
                        int textLeft = 240 - (getStringWidth(3, text) + 6 + 20) >> 1;
                        drawFrame(481, textLeft, 150 + fontHeight + (getFontHeight(3) >> 1), Graphics.VCENTER | Graphics.LEFT, 0);
                        textLeft += 26;
                        drawString(3, text, textLeft, fontHeight + 150, Graphics.TOP | Graphics.LEFT);
                        // Returns early, but only when a stored score exists. With no score,
                        // nothing below the banner title is drawn.
                        return;
                    }
                } else {
                    int entry = getGroupStart(avatarRoom) + avatarNode;
                    int kind;
                    if ((kind = mapNodes[entry * 11 + 2]) >= 15 && kind <= 19) {
                        drawString(3, texts[51 + mapLevelToIndex(getGroup(entry))], 120, fontHeight + 150, Graphics.TOP | Graphics.HCENTER);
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
     * along the seam. The blend between the "empty" and "full" colours follows pendingMoves, survival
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

        boolean rising = !(playType == 2 && guardianKind == 5 || !flagE && !topRowSliding);
        int blend;
        if (rising) {
            int riseTimer = flagE ? pushTimer : iconLeft;
            // blend is a weight out of 256. While rising, it moves ahead by one fill step, minus
            // what the rise timer has not yet covered (timer 0..150). For example, with pendingMoves
            // 2, timer 75 and parameter 12 equal to 8, the result is (768 - 128) / 8 = 80.
            blend = ((pendingMoves + 1 << 8) - (riseTimer << 8) / 150) / getLevelValue(12);
        } else if (playType == 2 && guardianKind == 5) {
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
            } else if (rowFreezeTime < (playType == 2 && upgradesOwned[3] == 1 ? 15000 : 10000)) {
                flash = 256;
            } else if (shuffling) {
                flash = abs(175 - shuffleTimer);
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
                    flash = abs(256 - (flashTimer << 2) % 512);
                }
            }

            // Band 0 is the upper part, which gets its bottom colour tinted. Band 1 starts below
            // split plus gap and gets its top colour tinted, so the tint meets at the seam.
            if (band == 0) {
                boolean drawn = false;
                // The low-fill pulse runs only in normal modes when pendingMoves is 5 or less. It
                // runs at a quarter of the weather flash speed.
                if ((playType != 2 || guardianKind != 5) && gameMode != 2 && gameMode != 5 && gameMode != 6
                        && pendingMoves <= 5) {
                    int pulse = abs(256 - (totalTime >> 2) % 512);
                    bottomColor = ((bottomColor & 0xff00ff) * (256 - pulse) + pulse * 16711811 & ~0xff00ff
                            | (bottomColor & 0xff00) * (256 - pulse) + pulse * 35072 & 0xff0000) >> 8;
                }
                if (isWeatherWarning()) {
                    bottomColor = ((bottomColor & 0xff00ff) * (256 - flash) + flash * 13369344 & ~0xff00ff
                            | (bottomColor & 0xff00) * (256 - flash) + flash * 13056 & 0xff0000) >> 8;
                } else if (rowFreezeTime < (playType == 2 && upgradesOwned[3] == 1 ? 15000 : 10000)) {
                    int introColor = 6651801;
                    // rowFreezeTime >> 2 maps the first 1024 ticks to a 0..256 fade-in weight. The
                    // branch below mirrors it as a fade-out over the last 1024 ticks.
                    if (rowFreezeTime < 1024) {
                        introColor = ((topColor & 0xff00ff) * (256 - (rowFreezeTime >> 2)) + 6619289 * (rowFreezeTime >> 2)
                                & ~0xff00ff
                                | (topColor & 0xff00) * (256 - (rowFreezeTime >> 2)) + 32512 * (rowFreezeTime >> 2)
                                & 0xff0000) >> 8;
                    } else if (rowFreezeTime > (playType == 2 && upgradesOwned[3] == 1 ? 15000 : 10000) - 1024) {
                        introColor = ((topColor & 0xff00ff)
                                * (256 - ((playType == 2 && upgradesOwned[3] == 1 ? 15000 : 10000) - rowFreezeTime >> 2))
                                + 6619289 * ((playType == 2 && upgradesOwned[3] == 1 ? 15000 : 10000) - rowFreezeTime >> 2)
                                & ~0xff00ff | (topColor & 0xff00)
                                * (256 - ((playType == 2 && upgradesOwned[3] == 1 ? 15000 : 10000) - rowFreezeTime >> 2))
                                + 32512 * ((playType == 2 && upgradesOwned[3] == 1 ? 15000 : 10000) - rowFreezeTime >> 2)
                                & 0xff0000) >> 8;
                    }
                    fillGradient(19, top, 202, split, introColor, bottomColor, 37);
                    drawn = true;
                } else if (shuffling) {
                    bottomColor = ((bottomColor & 0xff00ff) * (256 - flash) + (cellIndex[9] & 0xff00ff) * flash
                            & ~0xff00ff
                            | (bottomColor & 0xff00) * (256 - flash) + (cellIndex[9] & 0xff00) * flash
                            & 0xff0000) >> 8;
                } else if (flashType > -1 && flashTimer < 512) {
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
                if ((playType != 2 || guardianKind != 5) && gameMode != 2 && gameMode != 5 && gameMode != 6
                        && pendingMoves <= 5) {
                    int pulse = abs(256 - (totalTime >> 2) % 512);
                    topColor = ((topColor & 0xff00ff) * (256 - pulse) + pulse * 16711811 & ~0xff00ff
                            | (topColor & 0xff00) * (256 - pulse) + pulse * 35072 & 0xff0000) >> 8;
                }
                if (isWeatherWarning()) {
                    topColor = ((topColor & 0xff00ff) * (256 - flash) + flash * 13369344 & ~0xff00ff
                            | (topColor & 0xff00) * (256 - flash) + flash * 13056 & 0xff0000) >> 8;
                } else if (rowFreezeTime < (playType == 2 && upgradesOwned[3] == 1 ? 15000 : 10000)) {
                    int introColor = 6651801;
                    if (rowFreezeTime < 1024) {
                        introColor = ((bottomColor & 0xff00ff) * (256 - (rowFreezeTime >> 2))
                                + 6619289 * (rowFreezeTime >> 2) & ~0xff00ff
                                | (bottomColor & 0xff00) * (256 - (rowFreezeTime >> 2)) + 32512 * (rowFreezeTime >> 2)
                                & 0xff0000) >> 8;
                    } else if (rowFreezeTime > (playType == 2 && upgradesOwned[3] == 1 ? 15000 : 10000) - 1024) {
                        introColor = ((bottomColor & 0xff00ff)
                                * (256 - ((playType == 2 && upgradesOwned[3] == 1 ? 15000 : 10000) - rowFreezeTime >> 2))
                                + 6619289 * ((playType == 2 && upgradesOwned[3] == 1 ? 15000 : 10000) - rowFreezeTime >> 2)
                                & ~0xff00ff | (bottomColor & 0xff00)
                                * (256 - ((playType == 2 && upgradesOwned[3] == 1 ? 15000 : 10000) - rowFreezeTime >> 2))
                                + 32512 * ((playType == 2 && upgradesOwned[3] == 1 ? 15000 : 10000) - rowFreezeTime >> 2)
                                & 0xff0000) >> 8;
                    }
                    fillGradient(19, top + split + gap, 202, height - split, topColor, introColor, 37);
                    drawn = true;
                } else if (shuffling) {
                    topColor = ((topColor & 0xff00ff) * (256 - flash) + (cellIndex[9] & 0xff00ff) * flash
                            & ~0xff00ff
                            | (topColor & 0xff00) * (256 - flash) + (cellIndex[9] & 0xff00) * flash
                            & 0xff0000) >> 8;
                } else if (flashType > -1 && flashTimer < 512) {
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
            drawFrame(stripe, x, top + split, Graphics.VCENTER | Graphics.LEFT, 0);
        }
        setClipRect(savedX, savedY, savedWidth, savedHeight);
    }

    /**
     * Returns true during the last 2500 ms of every period of the event's clock, just before the
     * creature comes in again. Weather type 2 is different: it only warns once, in the 5000 ms
     * before its first period ends. Unknown weather types never warn.
     */
    private static boolean isWeatherWarning() {
        int period = 0;
        switch (guardianKind) {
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

        if (boardVisible) {
            if (guardianKind != 2) {
                if ((eventClock % period > period - 2500) && (eventClock % period < period)) {
                    return true;
                }

            } else if ((eventClock > period - 5000) && (eventClock < period)) {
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
        int x = 20 + cursorCol * 25 + 12 + shakeX;
        int y = boardTop + cursorY * 24 + shakeY + bob;
        drawFrame(822, x, y, Graphics.BOTTOM | Graphics.HCENTER, 1);
    }

    // The step argument is not used: every timer advances by 15 per call.
    private static void tickMode(int step) {
        // Case 6 counts blinkTimer down and then deliberately falls through, so it also runs the
        // same row-growth logic as modes 0 and 5.
        switch (gameMode) {
        case 6:
            blinkTimer -= 15;
            if (blinkTimer <= 0) {
                endLevel(true);
            }
            // fall through
        case 0:
        case 5:
            // bottomRowTime cannot advance until rowFreezeTime has ramped up: 10000 normally, or 15000 when
            // playType is 2 and upgradesOwned[3] is 1. startPause resets rowFreezeTime to 0, which
            // restarts this delay.
            if (rowFreezeTime < ((playType == 2 && upgradesOwned[3] == 1) ? 15000 : 10000)) {
                rowFreezeTime += 15;
            } else {
                flagP = false;
                bottomRowTime += 15;
            }
            // This fills the incoming row one cell at a time as bottomRowTime passes each ninth of
            // dropThreshold. For example, with dropThreshold 900 the cells fill at 100, 200, ... 800, so
            // all 8 are filled before bottomRowTime reaches 900. When pendingMoves is 1 or less, fillCell
            // is called with its third argument set to true.
            if (bottomRowFilled < 8 && bottomRowTime > (bottomRowFilled + 1) * dropThreshold / 9) {
                if (pendingMoves > 1) {
                    fillCell(bottomRowFilled, true, false);
                    bottomRowFilled++;
                } else {
                    fillCell(bottomRowFilled, true, true);
                    bottomRowFilled++;
                }
            }
            if (!blocked && !shuffling) {
                if (bottomRowTime >= dropThreshold) {
                    if (pendingMoves > 1) {
                        // If the row cannot be shifted in, the turn ends. In mode 5 endLevel gets
                        // true, in mode 0 it gets false.
                        if (!shiftBoardRow(true)) {
                            endLevel(gameMode == 5);
                        } else {
                            int limit = getLevelValue(2);
                            if (flags[3] == 1 && gameMode == 0) {
                                // This lowers the floor that dropThreshold may shrink toward, by less
                                // as levelInMode grows. For example, levelInMode 10 gives
                                // 10*5*1500 >> 8 = 292, so the limit drops by 1500 - 292 = 1208.
                                // At levelInMode 52 or more the term is 0 or negative.
                                limit -= (1500 - (levelInMode * 5 * 1500 >> 8));
                            }
                            // dropThreshold only shrinks while it is above the limit. One step can
                            // still take it below the limit, because the reduction is not clamped.
                            if (dropThreshold > limit) {
                                int reduction = getLevelValue(1);
                                dropThreshold -= reduction;
                            }
                            highlightGroupAtCursor();
                        }
                    } else {
                        endLevel(true);
                    }
                    // Both the growth timer and the partially filled row restart after every drop
                    // attempt, whether it succeeded or not.
                    bottomRowTime = 0;
                    bottomRowFilled = 0;
                } else if (bottomRowTime >= dropThreshold) {
                }
            }
            break;
        case 3:
            if (rowFreezeTime < ((playType == 2 && upgradesOwned[3] == 1) ? 15000 : 10000)) {
                rowFreezeTime += 15;
            } else {
                flagP = false;
                // Mode 3 runs a second timer, topRowTime, which feeds a second row (fillCell with
                // false as the second argument). Both timers advance together.
                topRowTime += 15;
                bottomRowTime += 15;
            }
            if (bottomRowFilled < 8 && bottomRowTime > (bottomRowFilled + 1) * dropThreshold / 9) {
                if (pendingMoves > 1) {
                    fillCell(bottomRowFilled, true, false);
                    bottomRowFilled++;
                } else {
                    fillCell(bottomRowFilled, true, true);
                    bottomRowFilled++;
                }
            }
            // In mode 3 the second row only fills while pendingMoves is above 1.
            if (topRowFilled < 8 && topRowTime > (topRowFilled + 1) * dropThreshold / 9 && pendingMoves > 1) {
                fillCell(topRowFilled, false, false);
                topRowFilled++;
            }
            if (!blocked && !shuffling && bottomRowTime >= dropThreshold) {
                if (pendingMoves > 1) {
                    if (!shiftBoardRow(true)) {
                        endLevel(false);
                    } else {
                        int limit = getLevelValue(2);
                        if (flags[3] == 1) {
                            limit -= (3000 - (levelInMode * 5 * 3000 >> 8));
                        }
                        if (dropThreshold > limit) {
                            int reduction = getLevelValue(1);
                            dropThreshold -= reduction;
                        }
                        highlightGroupAtCursor();
                    }
                } else {
                    endLevel(true);
                }
                bottomRowTime = 0;
                bottomRowFilled = 0;
            }
            if (!blocked && !shuffling && topRowTime >= dropThreshold) {
                if (pendingMoves > 1) {
                    if (!shiftBoardRow(false)) {
                        endLevel(false);
                    } else {
                        int limit = getLevelValue(2);
                        if (flags[3] == 1) {
                            limit -= (3000 - (levelInMode * 5 * 3000 >> 8));
                        }
                        if (dropThreshold > limit) {
                            int reduction = getLevelValue(1);
                            dropThreshold -= reduction;
                        }
                        highlightGroupAtCursor();
                    }
                } else {
                    endLevel(true);
                }
                topRowTime = 0;
                topRowFilled = 0;
            }
            if (topRowSliding) {
                iconLeft += 15;
                if (iconLeft >= 150) {
                    topRowSliding = false;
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
            if (rowFreezeTime < ((playType == 2 && upgradesOwned[3] == 1) ? 15000 : 10000)) {
                rowFreezeTime += 15;
            } else {
                flagP = false;
                bottomRowTime += 15;
                // In mode 4, topRowTime is frozen while pauseTimer is still positive.
                if (pauseTimer > 0) {
                    pauseTimer -= 15;
                } else {
                    pauseTimer = 0;
                    topRowTime += 15;
                }
            }
            if (bottomRowFilled < 8 && bottomRowTime > (bottomRowFilled + 1) * dropThreshold / 9) {
                if (pendingMoves > 1) {
                    fillCell(bottomRowFilled, true, false);
                    bottomRowFilled++;
                } else {
                    fillCell(bottomRowFilled, true, true);
                    bottomRowFilled++;
                }
            }
            // Mode 4's second row fills against twice dropThreshold, so it lowers half as often as the
            // main row.
            if (topRowFilled < 8 && topRowTime > (topRowFilled + 1) * (dropThreshold << 1) / 9 && pendingMoves > 1) {
                fillCell(topRowFilled, false, false);
                topRowFilled++;
            }
            if (!blocked && !shuffling && bottomRowTime >= dropThreshold) {
                if (pendingMoves > 1) {
                    if (!shiftBoardRow(true)) {
                        endLevel(gameMode == 5);
                    } else {
                        int limit = getLevelValue(2);
                        if (flags[3] == 1) {
                            limit -= (2500 - (levelInMode * 5 * 2500 >> 8));
                        }
                        if (dropThreshold > limit) {
                            int reduction = getLevelValue(1);
                            dropThreshold -= reduction;
                        }
                        highlightGroupAtCursor();
                    }
                } else {
                    endLevel(true);
                }
                bottomRowTime = 0;
                bottomRowFilled = 0;
            }
            // A successful lower in mode 4 does not adjust dropThreshold. It clears the marks on every
            // cell and starts the blocked animation at 75.
            if (!blocked && !shuffling && topRowTime >= dropThreshold << 1) {
                if (pendingMoves > 1) {
                    if (!shiftBoardRow(false)) {
                        endLevel(false);
                    } else {
                        cleared = 0;
                        for (int i = 0; i < boardLimit(); i++) {
                            unmarkForRemoval(i);
                            unhighlightCell(i);
                        }
                        blocked = true;
                        clearAnimTime = 75;
                    }
                } else {
                    endLevel(true);
                }
                topRowTime = 0;
                topRowFilled = 0;
            }
            break;
        }

        // A value of 26 placed by activateCell is stored in pendingShuffleCell and handled here on the next
        // tick. The shuffle then holds input through shuffling for 350 ticks before the board is
        // checked.
        if (pendingShuffleCell > -1) {
            shuffleBoard(pendingShuffleCell);
            pendingShuffleCell = -1;
            shuffling = true;
        } else if (shuffling) {
            shuffleTimer += 15;
            if (shuffleTimer >= 350) {
                shuffling = false;
                shuffleTimer = 0;
                if (gameMode == 1) {
                    blocked = true;
                    dirty = true;
                    resolveBoard();
                } else {
                    if (canShiftSideways()) {
                        blocked = true;
                        shuffleClearing = true;
                        clearAnimTime = 75;
                    }
                }
            }
        } else if (blocked) {
            clearAnimTime += 15;
            // The blocked animation has two stages. At 75, removable cells are emptied once,
            // guarded by animatingRows. At 150 the board settles. If clearAnimTime starts at -225 the
            // wait is longer: 375 ticks, or 25 calls, to reach 150.
            if (clearAnimTime >= 75 && animatingRows) {
                for (int i = boardLimit() - 1; i >= 0; i--) {
                    if (isMarkedForRemoval(i)) {
                        boardCells[i] = -1;
                    }
                }
                animatingRows = false;
            } else if (clearAnimTime >= 150) {
                resolveBoard();
            }
        }

        scoreRollTime += 15;
        // scoreRollTime is capped at 150. addScore and resolveBoard reset it to 0.
        if (scoreRollTime > 150) {
            scoreRollTime = 150;
        }

        if (flagE) {
            pushTimer += 15;
            if (pushTimer >= 150) {
                flagE = false;
                boardOffset = 0;
            } else {
                // This is the same 24-to-0 ease as mainRiseOffset, with the opposite sign.
                boardOffset = 24 - (98304 * pushTimer / 150 >> 12);
            }
        }

        {
            boolean anyCell = false;
            // Only modes outside 2 to 5 raise topRowReached when the top row (cells 0 to 7) holds any
            // piece. The exception is playType 2 with guardianKind 5.
            if (gameMode != 2 && gameMode != 3 && gameMode != 4 && gameMode != 5) {
                for (int i = 0; i < 8; i++) {
                    if (cellValue(i) > -1) {
                        anyCell = true;
                        break;
                    }
                }
            }
            if (anyCell && (playType != 2 || guardianKind != 5)) {
                topRowReached = true;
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
            if (isMarkedForRemoval(i)) {
                boardCells[i] = -1;
            }
        }
        // The scan runs bottom-up, so a piece moves at most one row per pass.
        for (int r = boardLimit() - 1; r >= 8; r--) {
            if (cellValue(r) == -1 && isFallingPiece(r - 8)) {
                boardCells[r] = boardCells[r - 8];
                boardCells[r - 8] = -1;
            }
        }
        for (int r = 0; r < boardLimit() - 8; r++) {
            if (cellValue(r) == -1 && isRisingPiece(r + 8)) {
                boardCells[r] = boardCells[r + 8];
                boardCells[r + 8] = -1;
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
            for (int row = 0; row < visibleRows() && (allLifted = !(cellValue((row << 3) + col) != -1 && !isRisingPiece((row << 3) + col))); row++) {
            }
            if (allLifted) {
                for (int row = 0; row < visibleRows(); row++) {
                    int cell = base - (row << 3);
                    if (!isRisingPiece(cell - 1) && cellValue(cell) == -1) {
                        boardCells[cell] = boardCells[cell - 1];
                        boardCells[cell - 1] = -1;
                    }
                }
            }
            boolean allDropped = true;
            for (int row = 0; row < visibleRows() && (allDropped = !(cellValue((row << 3) + col) != -1 && !isFallingPiece((row << 3) + col))); row++) {
            }
            if (allDropped) {
                int columnCellIndex = col;
                for (int row = 0; row < visibleRows(); row++) {
                    int cell = columnCellIndex + (row << 3);
                    if (isRisingPiece(cell - 1) && cellValue(cell) == -1) {
                        boardCells[cell] = boardCells[cell - 1];
                        boardCells[cell - 1] = -1;
                    }
                }
            }
        }
        for (int col = 7 - 3; col < 7; col++) {
            int base = boardLimit() - 8 + col;
            boolean allLifted = true;
            for (int row = 0; row < visibleRows() && (allLifted = !(cellValue((row << 3) + col) != -1 && !isRisingPiece((row << 3) + col))); row++) {
            }
            if (allLifted) {
                for (int row = 0; row < visibleRows(); row++) {
                    int cell = base - (row << 3);
                    if (!isRisingPiece(cell + 1) && cellValue(cell) == -1) {
                        boardCells[cell] = boardCells[cell + 1];
                        boardCells[cell + 1] = -1;
                    }
                }
            }
            boolean allDropped = true;
            for (int row = 0; row < visibleRows() && (allDropped = !(cellValue((row << 3) + col) != -1 && !isFallingPiece((row << 3) + col))); row++) {
            }
            if (allDropped) {
                int columnCellIndex = col;
                for (int row = 0; row < visibleRows(); row++) {
                    int cell = columnCellIndex + (row << 3);
                    if (isRisingPiece(cell + 1) && cellValue(cell) == -1) {
                        boardCells[cell] = boardCells[cell + 1];
                        boardCells[cell + 1] = -1;
                    }
                }
            }
        }
        // Score earned during the cascade is only banked here, into roundScore and coinCount, once per
        // pass.
        updateFullColumns();
        for (int i = 0; i < boardLimit(); i++) {
            unmarkForRemoval(i);
            unhighlightCell(i);
        }
        roundScore += pendingScore;
        coinCount += pendingScore;

        // In playType 2 with guardianKind 5, the banked score moves the balance toward the side whose
        // turn it is (mirrored: the rival's), ends that side's move and restarts the rival's wait.
        if (playType == 2 && guardianKind == 5 && pendingScore > 0) {
            if (mirrored) {
                balance -= pendingScore;
            } else {
                balance += pendingScore;
            }
            if (playType == 2 && guardianKind == 5) {
                opponentTimer = 0;
                turnEndSignal = mirrored ? 2 : 1;
            }
        }

        if (pendingScore > 0) {
            bonusValue = pendingScore;
        }
        pendingScore = 0;
        scoreRollTime = 0;

        // The board counts as still moving if any piece can still step down or up into an empty
        // cell. Only when nothing can move and no line combo exists does the cascade end and
        // unblock input.
        boolean reactionPossible = false;
        for (int i = 0; i < boardLimit() - 8; i++) {
            if (cellValue(i) != -1 && !isRisingPiece(i) && cellValue(i + 8) == -1) {
                reactionPossible = true;
                break;
            }
        }
        if (!reactionPossible) {
            for (int i = boardLimit() - 1; i >= 8; i--) {
                if (cellValue(i) != -1 && isRisingPiece(i) && cellValue(i - 8) == -1) {
                    reactionPossible = true;
                    break;
                }
            }
        }
        if (!reactionPossible && !canShiftSideways()) {
            lineClearActive = false;
            boardChanged = false;
            shuffleClearing = false;
            blocked = false;
            clearAnimTime = 0;
            highlightGroupAtCursor();
            if (gameMode == 1 && dirty) {
                dirty = false;
                boolean spawn = true;
                if (pendingMoves > 1) {
                    if (menuState != 2 && (playType != 2 || guardianKind != 5)) {
                        // In mode 1, rows keep being pushed in until a removable run exists. This
                        // stops when the game is ending or pendingMoves falls to 1 or less. A
                        // failed shift ends the turn.
                        while (!hasRemovableRun() && !weatherActive && pendingMoves > 1) {
                            for (int col = 0; col < 8; col++) {
                                fillCell(col, true, false);
                            }
                            if (!shiftBoardRow(true)) {
                                spawn = false;
                                endLevel(false);
                            }
                        }
                    } else if (!shiftBoardRow(true)) {
                        spawn = false;
                        endLevel(false);
                    } else {
                        for (int col = 0; col < 8; col++) {
                            fillCell(col, true, false);
                        }
                        // With one move left, the partly filled row is discarded by resetting
                        // bottomRowFilled.
                        if (pendingMoves == 1) {
                            bottomRowFilled = 0;
                        }
                        while (!hasRemovableRun() && !weatherActive) {
                            if (!shiftBoardRow(true)) {
                                spawn = false;
                                endLevel(false);
                            } else if (pendingMoves > 1) {
                                for (int col = 0; col < 8; col++) {
                                    fillCell(col, true, false);
                                }
                            } else {
                                spawn = false;
                                endLevel(true);
                            }
                        }
                    }
                } else {
                    spawn = false;
                    endLevel(true);
                }
                if (spawn) {
                    highlightGroupAtCursor();
                }
                return;
            }
            if (gameMode == 2) {
                if (boardSize == 0) {
                    endLevel(true);
                    return;
                }
                // With no group left, the level is won when no more pieces are left than its goal
                if (!hasRemovableRun()) {
                    endLevel(boardSize <= characterTable[levelInMode]);
                    return;
                }
                highlightGroupAtCursor();
                return;
            }
            return;
        }
        clearAnimTime = 75;
        highlightGroupAtCursor();
    }

    private static void tryMoveCursor(int dx, int dy) {
        if (canMove && !weatherActive && (!blocked || clearAnimTime >= 75) && !shuffling) {
            // Moves within the board just move the cursor. Stepping past the bottom instead forces
            // the next row in at once, unless flags[4] is 1.
            if (cursorY + dy >= 0 && cursorY + dy < visibleRows()) {
                moveCursor(dx, dy, actionDone, true);
                return;
            }
            if (cursorY + dy >= visibleRows() && !actionDone && (playType != 2 || guardianKind != 5)) {
                if (flags[4] != 1) {
                    forceNextRow();
                } else {
                    moveCursor(dx, dy, actionDone, true);
                }
                return;
            }
            if (gameMode == 3 && cursorY + dy < 0 && !actionDone) {
                if (flags[4] != 1) {
                    if (gameMode == 3) {
                        // In mode 3, stepping above the top fills the whole second row and sets
                        // topRowTime to dropThreshold, so the next tick lowers it.
                        while (topRowFilled < 8) {
                            if (pendingMoves > 1) {
                                fillCell(topRowFilled, false, false);
                                topRowFilled++;
                            } else {
                                fillCell(topRowFilled, false, true);
                                topRowFilled++;
                            }
                        }
                        topRowTime = dropThreshold;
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

    private static void tryActivateCursorCell() {
        // Placement is also refused while dropLimit (the blocked cell) is not -1.
        if (canMove && !weatherActive && (!blocked || clearAnimTime >= 75) && !shuffling && dropLimit == -1) {
            activateCell((cursorY << 3) + cursorCol, false);
        }
    }

    private static void activateCell(int cellIndex, boolean resolveFirst) {
        if (gameMode == 2 && blocked) {
            return;
        }
        // Empty cells and out-of-range indexes are ignored. A negative index is not checked here.
        if (cellIndex >= boardLimit() || cellValue(cellIndex) == -1) {
            return;
        }

        doubleParticles = false;

        if (!resolveFirst) {
            // Any pending cascade is settled before the new placement is evaluated, unless the
            // caller says it is already resolved.
            resolveBoard();
        }

        scanY++;
        for (int i = 0; i < boardLimit(); i++) {
            unmarkForRemoval(i);
        }
        cleared = 0;

        if (gameMode == 2) {
            int n = boardLimit();
            // Mode 2 keeps a copy of the board from before the move. It is copied into
            // boardScratch along with the score, if the move counts.
            System.arraycopy(boardCells, 0, boardBackup, 0, n);
        }

        boolean specialMove = false;
        boolean strongEffect = false;
        int cellValue;
        // Cell values below 16 are plain pieces and are flood-filled. Values 16 to 25 and 27 use
        // piece effect cellValue - 16. Values 22 to 24, and 27, count as strong. Value 26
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
            pendingShuffleCell = cellIndex;
            shuffleTimer = 0;
            chain = false;
        } else if (cellValue == 27) {
            applyPieceEffect(cellIndex, cellValue - 16, true);
            specialMove = true;
            chain = false;
            doubleParticles = true;
            strongEffect = true;
        }

        // A move only counts if it connects at least 3 cells or uses a special piece.
        blocked = cleared >= 3 || specialMove;

        // On a move that does not count, the marks are undone and clearAnimTime is set to 150, so the
        // next tick settles without removing anything.
        if (!blocked) {
            for (int i = 0; i < boardLimit(); i++) {
                unmarkForRemoval(i);
            }
            cleared = 0;
            blocked = true;
            clearAnimTime = 150;
            spinActive = true;
            spinTime = 0;
            spinDirection = nextRandom() % 4;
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
                // This indexes powerUsed by cellValue - 16. For value 26, specialMove stays
                // false, so it is not reached.
                powerUsed[cellValue - 16] = false;
                shaking = true;
                shakeTime = 0;
                cursorOffsetX = nextRandom() % 4;
            }

            if (gameMode == 2) {
                int clearedNow = cleared;
                System.arraycopy(boardBackup, 0, boardScratch, 0, boardLimit());
                savedScore = roundScore;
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
        playClearEffect(cleared, strongEffect, cellValue);
    }

    /**
     * This marks the start of the removal animation. Row and column clears (8, 7 and 11) set
     * clearAnimTime to -225 to lengthen it. Values 9 and 10 remove only the placed cell, and other
     * specials clear the area around it.
     */
    private static void applyPieceEffectsOnPlace(int pieceIndex) {
        clearAnimTime = 0;
        animatingRows = true;
        lineClearCell = -1;
        if (pieceIndex > -1) {
            int special;
            if ((special = cellValue(pieceIndex) - 16) >= 0) {
                if (special == 8) {
                    boardChanged = true;
                    lineClearActive = true;
                    lineClearCell = pieceIndex;
                    clearRowAt(pieceIndex);
                    clearAnimTime = -225;
                    for (int i = 0; i < boardLimit(); i++) {
                        unhighlightCell(i);
                    }
                    playSound(39, 1, 1);
                } else if (special == 7) {
                    boardChanged = true;
                    lineClearActive = true;
                    lineClearCell = pieceIndex;
                    clearCrossAt(pieceIndex);
                    clearAnimTime = -225;
                    for (int i = 0; i < boardLimit(); i++) {
                        unhighlightCell(i);
                    }
                    playSound(40, 1, 1);
                } else if (special == 11) {
                    boardChanged = true;
                    lineClearActive = true;
                    lineClearCell = pieceIndex;
                    clearCrossAt(pieceIndex);
                    clearAround(pieceIndex);
                    clearAnimTime = -225;
                    for (int i = 0; i < boardLimit(); i++) {
                        unhighlightCell(i);
                    }
                    playSound(40, 1, 1);
                } else if (special != 9 && special != 10) {
                    clearAround(pieceIndex);
                    if (special < 6) {
                        playSound(42, 1, 1);
                    }
                    playSound(41, 1, 1);
                } else {
                    animateCellMove(pieceIndex, lineClearCell);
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
            if ((i != pieceIndex || cellValue(pieceIndex) < 16) && isMarkedForRemoval(i)) {
                // Big clears of 4 or more basic colours (values below 6) burst into particles
                // instead of being removed directly. Bursts grow at 6 and 8 cells. This happens
                // only when clearAnimTime is not negative.
                if (cleared >= 4 && cellValue(i) < 6 && clearAnimTime >= 0) {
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
                        spawnPieceBurst(i, cellValue(i), size, lineClearCell);
                    }
                    for (int k = 0; k < 2; k++) {
                        spawnSpark(i, 500, lineClearCell);
                        spawnDebris(i, nextRandom() % 3, 3000);
                    }
                } else {
                    animateCellMove(i, lineClearCell);
                    if (doubleParticles) {
                        for (int k = 0; k < 2; k++) {
                            spawnSpark(i, 500, lineClearCell);
                            spawnDebris(i, nextRandom() % 3, 3000);
                        }
                    }
                }
            }
        }
    }

    private static void startLowering() {
        topRowTime = 0;
        topRowFilled = 0;
        setPauseTimer(false);
    }

    private static void setPauseTimer(boolean on) {
        pauseTimer = on ? 3000 : 1000;
    }

    private static void startPause() {
        flagP = true;
        rowFreezeTime = 0;
    }

    /**
     * Returns the percentage of placements that counted (beatCount) out of all attempts (scanY).
     * It returns 0 before the first attempt.
     */
    private static int validMovePercent() {
        if (scanY > 0) {
            return 100 * beatCount / scanY;
        }
        return 0;
    }

    /**
     * clearScores is indexed by cells cleared minus 1. Clearing 0 cells scores nothing. Past 50 cells,
     * each extra cell adds 1000 to clearScores[49]. For example, clearing 53 cells gives clearScores[49] +
     * 2000.
     */
    private static void addScore(int cells) {
        scoreRollTime = 0;
        cells--;
        if (cells >= 0) {
            if (cells < 50) {
                pendingScore += clearScores[cells];
            } else {
                pendingScore += clearScores[49] + (cells - 50) * 1000;
            }
        }
    }

    /**
     * Outside mode 1, this fills the rest of the incoming row and sets bottomRowTime to dropThreshold, so the
     * next tick drops it. In mode 1 it shifts a row in immediately.
     */
    private static void forceNextRow() {
        if (canMove) {
            if (gameMode != 1) {
                while (bottomRowFilled < 8) {
                    if (pendingMoves > 1) {
                        fillCell(bottomRowFilled, true, false);
                        bottomRowFilled++;
                    } else {
                        fillCell(bottomRowFilled, true, true);
                        bottomRowFilled++;
                    }
                }
                bottomRowTime = dropThreshold;
            } else if (pendingMoves > 1) {
                if (!shiftBoardRow(true)) {
                    endLevel(false);
                } else {
                    for (int col = 0; col < 8; col++) {
                        fillCell(col, true, false);
                    }
                }
            } else {
                endLevel(true);
            }
        }
    }

    // Level value k of the current level, from the level table in entityData (b0@4054): 13 ints
    // a level, modes 0-4 have 20 levels each, endless mode 5 and timed mode 6 one row.
    private static int getLevelValue(int k) {
        int row = gameMode < 5 ? gameMode * 20 + levelInMode : 100 + gameMode - 5;
        return entityData[row * 13 + k];
    }

    // Starts the round of the level just entered: an empty board, then rows left, row time,
    // colours, power pieces and time limit from the level values, its starting rows pushed in
    private static void startRound() {
        // The starting rows are not rows left and hold no power pieces; no cell stays blocked
        // from the last round's overflow.
        canMove = false;
        dropLimit = -1;
        fillArray(boardCells, -1);
        fillArray(bottomRowCells, -1);
        fillArray(topRowCells, -1);
        // The cursor stays where the last board left it, held to this board's rows: the duel's
        // board has 8, and a cursor left below them by a 10-row board could neither move nor fire.
        moveCursor(0, 0, true, false);
        pendingMoves = getLevelValue(12);
        dropThreshold = getLevelValue(0);
        colorCount = getLevelValue(3);
        blinkTimer = getLevelValue(8);
        powerBudget = getLevelValue(11);
        bottomRowTime = 0;
        bottomRowFilled = 0;
        // A win postponed in the last level must not hold this level's rows.
        rowsHeld = false;
        // The last round's end froze play (the tick runs the board only while this is clear),
        // and each round scores from zero.
        weatherActive = false;
        roundScore = 0;
        // Each round tallies only its own awards and counts only its own moves.
        roundAwardMask = 0;
        beatCount = 0;
        scanY = 0;
        // boardSize counts the pieces on the board (Clean up is won at 0); each row pushed in adds 8.
        boardSize = 0;
        // No shuffle piece is pending (tickMode shuffles when this is a cell index).
        pendingShuffleCell = -1;
        for (int row = 0; row < getLevelValue(7); row++) {
            for (int col = 0; col < 8; col++) {
                fillCell(col, true, false);
            }
            shiftBoardRow(true);
        }
        // Step by step's next row stands ready before the move that brings it in.
        if (gameMode == 1) {
            for (int col = 0; col < 8; col++) {
                fillCell(col, true, false);
            }
        }
        // Bombs come only in the colours in play; each power piece is free again.
        for (int i = 0; i < 12; i++) {
            powerUsed[i] = i >= colorCount && i < 6;
        }
        canMove = true;
        boardVisible = true;
        roundStarted = true;
    }

    // Row beam: two beams fly left and right from the piece's cell (object kind 9).
    private static void clearRowAt(int cell) {
        int x = 20 + cell % 8 * 25 + 12 << 12;
        int y = boardTop + cell / 8 * 24 + 12 << 12;
        spawnObject(9, 375, x, y, 0, x, y);
        spawnObject(9, 375, x, y, 1, x, y);
    }

    // Cross beam: beams fly left, right, up and down from the piece's cell.
    private static void clearCrossAt(int cell) {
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
            unmarkForRemoval(i);
            unhighlightCell(i);
        }
        for (int i = 0; i < boardLimit(); ++i) {
            // Values 6 and up are power pieces, except 32, the bonus piece, which cannot be used
            // directly.
            if (cellValue(i) >= 6 && cellValue(i) != 32) {
                // a power piece can always be used
                cleared = 3;
            } else if (cellValue(i) != -1 && cellValue(i)
                    != 32) {
                cleared = 0;
                // The fill is run only as a dry count here. The scan still goes on when the group
                // is smaller than 3, so flags from that attempt stay until the final reset.
                floodFillPiece(i, cellValue(i),
                        false);
            }
            // A group of 3 is the smallest that counts as a move. For example, a fill that
            // reaches 2 cells does not end the scan.
            if (cleared >= 3) {
                cleared = 0;
                for (int j = 0; j < boardLimit(); j++) {
                    unmarkForRemoval(j);
                    unhighlightCell(j);
                }
                return true;
            }
        }
        cleared = 0;
        for (int i = 0; i < boardLimit(); i++) {
            unmarkForRemoval(i);
            unhighlightCell(i);
        }
        return false;
    }

    private static void highlightGroupAtCursor() {
        // The cursor maps to a cell as column plus 8 times the row. With cursor (3, 2), the cell
        // is 3 + 16 = 19.
        int i = cursorCol + 8 * cursorY;

        // An index outside the board only drops the highlights and selects nothing.
        if (i == -1 || i >= boardLimit()) {
            for (int j = 0; j < boardLimit(); j++) {
                unhighlightCell(j);
            }
            return;
        }

        if (i < boardLimit() && cellValue(i) != -1) {

            for (int j = 0; j < boardLimit(); j++) {
                unhighlightCell(j);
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
                unhighlightCell(j);
            }
        }
    }

    private static boolean canShiftSideways() {
        // The index of the first cell of the bottom row.
        int lastRow = boardLimit() - 8;
        // columns left of the middle
        for (int col = 3; col > 0; col--) {
            boolean columnFree = true;
            for (int row = 0; row < visibleRows()
                    && (columnFree = cellValue((row << 3) + col) == -1 || isRisingPiece((row << 3) + col)); row++) {
            }
            if (columnFree) {
                for (int c = col - 1; c >= 0; c--) {
                    if (cellValue(lastRow + c) != -1 && isFallingPiece(lastRow + c)) {
                        return true;
                    }
                }
            }
            for (int row = 0; row < visibleRows()
                    && (columnFree = cellValue((row << 3) + col) == -1 || isFallingPiece((row << 3) + col)); row++) {
            }
            if (columnFree) {
                for (int c = col - 1; c >= 0; c--) {
                    if (cellValue(c) != -1 && isRisingPiece(c)) {
                        return true;
                    }
                }
            }
        }
        // columns right of the middle
        for (int col = 4; col < 7; col++) {
            boolean columnFree = true;
            for (int row = 0; row < visibleRows()
                    && (columnFree = cellValue((row << 3) + col) == -1 || isRisingPiece((row << 3) + col)); row++) {
            }
            if (columnFree) {
                for (int c = col + 1; c < 8; c++) {
                    if (cellValue(lastRow + c) != -1 && isFallingPiece(lastRow + c)) {
                        return true;
                    }
                }
            }
            for (int row = 0; row < visibleRows()
                    && (columnFree = cellValue((row << 3) + col) == -1 || isFallingPiece((row << 3) + col)); row++) {
            }
            if (columnFree) {
                for (int c = col + 1; c < 8; c++) {
                    if (cellValue(c) != -1 && isRisingPiece(c)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Ends the level, won or lost; won picks jingle 24 or 23. Mode
     * 2 always ends. The other modes end only when no shift is pending (blocked, flagE, and topRowSliding
     * in mode 3).
     */
    private static void endLevel(boolean won) {
        leftSoftKeyLabel = -1;

        if (gameMode == 2) {
            weatherActive = true;

            finishLevel(won);

            // unlock the next level
            if (playType == 1 && gateTable[gameMode] <= levelInMode) {
                gateTable[gameMode] = levelInMode + 1;
            }

        } else if ((!blocked && !flagE)
                && (gameMode != 3 || !topRowSliding)) {

            weatherActive = true;

            if (won) {
                // In mode 5 the move counter carries over between turns.
                if (gameMode != 5) {
                    pendingMoves = 0;
                }

                // unlock the next level
                if (playType == 1 && (gameMode
                        != 5 && gameMode != 6)
                        && gateTable[gameMode] <= levelInMode) {
                    gateTable[gameMode] = levelInMode + 1;
                }

                // finishLevel runs only when evaluateEnding reports that it did not handle the
                // ending itself.
                if (!evaluateEnding()) {
                    finishLevel(won);
                }
            } else {
                startLossAnimation();
            }
        } else if (won) {
            // The player's turn is postponed: rows stop shifting in, but play goes on (weatherActive
            // would freeze it), so the next drop attempt ends the turn again.
            rowsHeld = true;
        } else {
            weatherActive = true;

            startLossAnimation();
        }

        if (weatherActive) {
            if (won) {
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
     * returns false and sets dropLimit when a piece cannot move. When it returns false the
     * board may already be partly shifted, because cells are moved in place as the loop runs.
     */
    private static boolean shiftBoardRow(boolean isRunning) {
        if (!rowsHeld) {
            boolean bonusSummonConsumed = false;

            if (isRunning) {
                // move every piece one row up
                for (int i = 0; i < boardLimit() - 8; i++) {
                    if (cellValue(i
                            + 8) == -1) {
                        continue;
                    }

                    if (i < 8 && !isRisingPiece(i)
                            && cellValue(i)
                            != -1) {
                        // a loose piece on the top row ends the turn, except in the bonus mode
                        if (playType != 2 || guardianKind != 5) {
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

                        boardCells[i] = -1;
                    } else {
                        // An anchored piece cannot be pushed up by a loose one below it.
                        if (cellValue(i) != -1 && isRisingPiece(i) && !isRisingPiece(i + 8)) {
                            dropLimit = i;
                            return false;
                        }
                        // Anchored pieces stay where they are. Only loose cells take the value
                        // from below.
                        if (isRisingPiece(i) && cellValue(i) != -1) {
                            continue;
                        }
                        boardCells[i] = boardCells[i + 8];
                        if (isRisingPiece(i + 8)) {
                            makeRising(i);
                        } else {
                            makeFalling(i);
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
                            && isRisingPiece(i) && cellValue(i) != -1) {
                        dropLimit = i;
                        return false;
                    } else if (cellValue(i) != -1 && !isRisingPiece(i) && isRisingPiece(i - 8)) {
                        dropLimit = i;
                        return false;
                    } else if (!isRisingPiece(i) && cellValue(i) != -1) {
                        continue;
                    } else {
                        boardCells[i] = boardCells[i - 8];
                        if (isRisingPiece(i - 8)) {
                            makeRising(i);
                        } else {
                            makeFalling(i);
                        }
                    }
                }
            }

            // insert the prepared row
            if (isRunning) {
                for (int i = 0; i < 8; i++) {
                    // The new bottom row comes from bottomRowCells and is always loose.
                    // The cursor then moves with the pieces when that option is on.
                    boardCells[i + boardLimit() - 8] = bottomRowCells[i];
                    makeFalling(i + boardLimit() - 8);
                }
                moveCursorVertical(isRunning);
            } else {
                for (int i = 0; i < 8; i++) {
                    boardCells[i] = topRowCells[i];
                    // In mode 4 the new top row stays loose.
                    if (gameMode != 4) {
                        makeRising(i);
                    }
                }
                moveCursorVertical(isRunning);
            }

            // Counts cells added, 8 per shifted row.
            boardSize += 8;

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

                updateFullColumns();
            } else {
                topRowSliding = true;
                iconLeft = 0;

                updateFullColumns();
            }

            if (canMove) {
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
    private static int pickRandomPieceType(int col, boolean isPreview) {

        int topPiece = cellValue(col);
        int bottomPiece = cellValue(boardLimit() - 8
                + col);

        int randNum = nextRandom()
                % 100;
        int threshold = 20;
        if (flags[3] == 1) {
            if (gameMode == 5
                    || gameMode == 6) {
                threshold = 10;
            } else if (gameMode == 1) {
                // In mode 1 the repeat chance grows with the level number.
                threshold = levelInMode;
            }
        }

        // repeat the left neighbour, or the piece in the same column
        int[] newRow = isPreview ? bottomRowCells : topRowCells;
        if (col > 0 && randNum < threshold
                && newRow[col - 1] < colorCount
                && newRow[col - 1] >= 0) {
            return newRow[col - 1];
        } else if (isPreview && bottomPiece > -1 && bottomPiece
                < colorCount && randNum >= threshold && randNum < (threshold << 1)) {
            return bottomPiece;
        } else if (!isPreview && topPiece > -1 && topPiece
                < colorCount && randNum >= threshold && randNum < (threshold << 1)) {
            return topPiece;
        } else {
            return nextRandom()
                    % colorCount;
        }
    }

    /**
     * Fills one cell of the next row, into bottomRowCells for the preview or topRowCells otherwise. It
     * may then replace that value with the bonus piece or a power piece. When clearFix is set, the
     * cell gets value 48 and no bonus or power piece.
     */
    private static void fillCell(int col, boolean isPreview, boolean clearFix) {

        if (gameMode == 1) {
            // In mode 1 only one row is filled per preparation. Filling index 7 sets flagP, which
            // blocks any further fills until shiftBoardRow clears it.
            if (flagP) {
                return;
            } else if (col == 7) {
                flagP = true;
            }
        }

        int boardValue;
        if (!clearFix) {
            boardValue = pickRandomPieceType(col, isPreview);
        } else {
            boardValue = 48;
        }

        if (isPreview) {
            bottomRowCells[col] = boardValue;
        } else {
            topRowCells[col] = boardValue;
        }

        int tier = max(cellTotal,
                (gateTable[0] + gateTable[3] + gateTable[1] + gateTable[4]));
        int bonusRoll = -1;
        if (tier >= 4
                && (playType != 2
                || guardianKind != 5)) {
            // There is a 1 in 200 chance per cell of a bonus piece, but only at high tiers and
            // outside the bonus mode.
            bonusRoll = nextRandom()
                    % 200;
        }

        // rare bonus piece
        if (isPreview && bonusRoll == 0 && !clearFix) {
            bottomRowCells[col] = 32;
        }

        // power pieces
        if (canMove
                && (powerBudget > 0)
                && !clearFix) {
            int movesUsed;
            // Moves used so far. Modes 5 and 6 count down from Integer.MAX_VALUE because they have
            // no move limit.
            movesUsed = (gameMode
                    != 5 && gameMode != 6)
                    ? getLevelValue(12)
                    - pendingMoves : Integer.MAX_VALUE
                    - pendingMoves;

            // Moves are grouped into cycles of level value 5. A power piece can appear only during
            // the first j steps of a cycle, and the roll is more likely near the end of the row
            // and late in that window.
            int k = movesUsed
                    / getLevelValue(5);
            int j = getLevelValue(6)
                    - getLevelValue(5);
            int step = movesUsed % getLevelValue(5);

            if (k >= getLevelValue(11) - powerBudget + 1 && step <= j && (nextRandom()
                    % ((8 - col) + ((j - step) << 3)) == 0)) {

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
                    int powerSlot;

                    do {
                        // This variant picks from slots 0 to 6 half the time and from 6 to 11
                        // otherwise, so slot 6 is the most likely.
                        if (playType == 2 && upgradesOwned[1] == 1) {
                            if (nextRandom() % 4 < 2) {
                                powerSlot = nextRandom() % 7;
                            } else {
                                powerSlot = 6 + (nextRandom() % 6);
                            }
                        } else {
                            powerSlot = nextRandom() % 12;
                        }

                    } while (powerUsed[powerSlot]);

                    // The slot is marked before any remap, so slot 9 stays reserved even though
                    // mode 1 shows slot 10 in its place.
                    powerUsed[powerSlot] = true;

                    if (gameMode == 1 && powerSlot == 9) {
                        ++powerSlot;
                    }

                    if (isPreview) {
                        bottomRowCells[col] = 16 + powerSlot;
                    } else {
                        topRowCells[col] = 16 + powerSlot;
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
    private static void removePieceType(int color) {

        if (color < 6) {
            for (int j = 0; j < boardLimit(); ++j) {
                if (cellValue(j) == color || cellValue(j)
                        - 16 == color) {
                    markForRemoval(j);
                }
                if (isMarkedForRemoval(j)) {
                    if (cellValue(j) == color) {
                        ++cleared;
                    } else {
                        boardChanged = true;
                        ++cleared;
                    }
                }
            }
            return;
        }
        if (color == 9) {
            startPause();
        }
    }

    /**
     * Carries out power effect routine at pieceCell. When scoreMode is true, cells are only
     * marked and counted, and used power slots are freed. Otherwise they are cleared. cleared
     * counts every cell hit.
     */
    private static void applyPieceEffect(int pieceCell, int routine, boolean scoreMode) {

        if (routine < 6) {
            // every piece of one color
            for (int j = 0; j < boardLimit(); ++j) {
                int value;
                if ((value = cellValue(j)) == routine || value - 16 == routine) {
                    if (scoreMode) {
                        markForRemoval(j);
                    } else {
                        highlightCell(j);
                    }
                }
                // Counts the cells this pass has touched. Any cell that differs from the color
                // sets boardChanged.
                if (isMarkedForRemoval(j) || isHighlighted(j)) {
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
            int col = pieceCell % 8;
            int row = pieceCell / 8;

            for (int cell = 0; cell < boardLimit(); ++cell) {
                int value = cellValue(cell);
                int cellCol = cell % 8;
                int cellRow = cell / 8;
                // The hit area is a 5x5 square in the bonus variant. Otherwise it is a plus-shaped
                // area: a 3x5 box joined with a 5x3 box.
                if ((playType == 2 && upgradesOwned[4] == 1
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
                                    spawnCoin(cell);
                                } else {
                                    pendingScore += 1000;
                                }
                            }
                            ++cleared;
                        }
                    } else {
                        ++cleared;
                    }
                    if (scoreMode) {
                        markForRemoval(cell);
                    } else {
                        highlightCell(cell);
                    }
                }
            }
            boardChanged = true;
            return;
        }
        if (routine == 11) {
            // area around the piece, then its row and column
            int col = pieceCell % 8;
            int row = pieceCell / 8;

            for (int cell = 0; cell < boardLimit(); ++cell) {
                int value = cellValue(cell);
                int cellCol = cell % 8;
                int cellRow = cell / 8;
                if ((playType == 2 && upgradesOwned[4] == 1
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
                                    spawnCoin(cell);
                                } else {
                                    pendingScore += 1000;
                                }
                            }
                            ++cleared;
                        }
                    } else {
                        ++cleared;
                    }
                    if (scoreMode) {
                        markForRemoval(cell);
                    } else {
                        highlightCell(cell);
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
                                    spawnCoin(cell);
                                } else {
                                    pendingScore += 1000;
                                }
                            }
                            ++cleared;
                        }
                    } else {
                        ++cleared;
                    }
                    if (scoreMode) {
                        markForRemoval(cell);
                    } else {
                        highlightCell(cell);
                    }
                }
            }
            for (int k = 0; k < visibleRows(); ++k) {
                int cell;
                int value = cellValue(
                        cell = col
                                + k * 8);
                // The piece's own cell is skipped, because the row pass has already handled it.
                if (cell != pieceCell && value > -1) {
                    if (value >= 6) {
                        if (scoreMode) {
                            if (value < 32) {
                                powerUsed[value
                                        - 16] = false;
                            } else if (value
                                    == 32) {
                                if (playType == 2) {
                                    spawnCoin(cell);
                                } else {
                                    pendingScore += 1000;
                                }
                            }
                            ++cleared;
                        }
                    } else {
                        ++cleared;
                    }
                    if (scoreMode) {
                        markForRemoval(cell);
                    } else {
                        highlightCell(cell);
                    }
                }
            }
            return;
        }
        if (routine == 7) {
            // row and column of the piece
            int col = pieceCell % 8;
            int row = pieceCell / 8;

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
                                    spawnCoin(cell);
                                } else {
                                    pendingScore += 1000;
                                }
                            }
                            ++cleared;
                        }
                    } else {
                        ++cleared;
                    }
                    if (scoreMode) {
                        markForRemoval(cell);
                    } else {
                        highlightCell(cell);
                    }
                }
            }
            for (int k = 0; k < visibleRows(); ++k) {
                int cell;
                int value = cellValue(
                        cell = col
                                + k * 8);
                if (cell != pieceCell && value > -1) {
                    if (value >= 6) {
                        if (scoreMode) {
                            if (value < 32) {
                                powerUsed[value
                                        - 16] = false;
                            } else if (value
                                    == 32) {
                                if (playType == 2) {
                                    spawnCoin(cell);
                                } else {
                                    pendingScore += 1000;
                                }
                            }
                            ++cleared;
                        }
                    } else {
                        ++cleared;
                    }
                    if (scoreMode) {
                        markForRemoval(cell);
                    } else {
                        highlightCell(cell);
                    }
                }
            }
            return;
        }
        if (routine == 8) {
            // row of the piece
            int row = pieceCell / 8;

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
                                    spawnCoin(cell);
                                } else {
                                    pendingScore += 1000;
                                }
                            }
                            ++cleared;
                        }
                    } else {
                        ++cleared;
                    }
                    if (scoreMode) {
                        markForRemoval(cell);
                    } else {
                        highlightCell(cell);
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
                powerUsed[cellValue(pieceCell)
                        - 16] = false;
                markForRemoval(pieceCell);
                return;
            }
            highlightCell(pieceCell);
        }
    }

    /**
     * Shuffles all pieces into the occupied cells and keeps each cell's anchored/loose state. It
     * removes the piece at pieceCell first when that index is 0 or more. It then animates each
     * piece from the cell it came from.
     */
    private static void shuffleBoard(int pieceCell) {

        if (pieceCell
                > -1) {
            boardCells[pieceCell] = -1;
        }
        int fillPosition = 0;

        System.arraycopy(boardCells, 0, boardScratch, 0, boardLimit());
        System.arraycopy(boardCells, 0, boardBackup, 0, boardLimit());

        // shuffle the copied pieces
        int[] order = boardScratch;
        int num = boardLimit();
        // A Fisher-Yates shuffle over the copy, using nextRandom modulo the remaining length.
        for (int i = 0; i < num
                - 1; ++i) {
            int swapWith = i + (nextRandom()
                    % (num - i));
            int piece = order[i];
            order[i] = order[swapWith];
            order[swapWith] = piece;
        }

        // give every occupied cell the next shuffled piece
        for (int j = 0; j < boardLimit(); j++) {

            if (cellValue(j) <= -1) {
                continue;
            }

            for (int pos = fillPosition; pos < boardLimit(); pos++) {

                if (boardScratch[pos] > -1) {
                    fillPosition = pos + 1;

                    // find where the piece came from
                    int sourceIndex = 0;
                    // Equal values are matched to the first unused source cell. Clearing
                    // boardBackup[origin] keeps duplicate colors from sharing one origin.
                    for (int origin = 0; origin < boardLimit(); origin++) {
                        if (boardScratch[pos]
                                == boardBackup[origin]) {
                            sourceIndex = origin;
                            boardBackup[origin] = -1;
                            break;
                        }
                    }

                    if (isRisingPiece(j)) {
                        boardCells[j] = boardScratch[pos];
                        makeRising(j);
                    } else {
                        boardCells[j] = boardScratch[pos];
                        makeFalling(j);
                    }

                    // animation of the piece moving from its old cell
                    int node = spawnObject(19, 350, sourceIndex,
                            j, cellValue(j), 0, 0);

                    // A node that is already linked (nonzero priority) is unlinked before it is
                    // inserted again.
                    if (objectPool[node
                            + 1] != 0) {
                        unlinkObject(node);
                    }

                    // insert the object into the list sorted by priority
                    int priority = 1;
                    int prev = 0;
                    int next = objectPool[2];
                    // The list starts at objectPool[2] and ends at 0. The new node goes after all
                    // nodes with priority ≤ 1, so the order stays stable.
                    for (; next > 0; next = objectPool[prev
                            + 2]) {
                        if (priority < objectPool[next + 1]) {
                            break;
                        }
                        prev = next;
                    }
                    objectPool[node
                            + 2] = next;
                    objectPool[prev
                            + 2] = node;
                    objectPool[node + 1] = priority;

                    break;
                }
            }
        }

        // The slot of the shuffle power piece is freed once the shuffle has run.
        powerUsed[10] = false;

        playSound(44, 1, 1);
    }

    /**
     * A recursive 4-way flood fill over cells of colorID. It clears cells, or only marks them when
     * scoreMode is true, and counts them in cleared. Cells that are already marked stop the fill,
     * which keeps it from running forever. Recursion depth can reach the full board size.
     */
    private static void floodFillPiece(int cell, int colorID, boolean scoreMode) {

        if (cellValue(cell) == -1) {
            return;
        }

        int col = cell % 8;
        int row = cell / 8;

        // The bounds check runs after cellValue has already been read, so the caller must pass an
        // index that is on the board.
        if (col < 0 || col >= 8 || row < 0
                || row >= visibleRows()) {
            return;
        }

        if (cellValue(cell)
                != colorID) {
            return;
        }

        if (!scoreMode) {
            if (isHighlighted(cell)
                    || isMarkedForRemoval(cell)) {
                return;
            }
            highlightCell(cell);
        } else {
            if (isMarkedForRemoval(cell)) {
                return;
            }
            markForRemoval(cell);
        }

        ++cleared;

        if (col - 1 >= 0) {
            floodFillPiece(cell - 1, colorID, scoreMode);
        }
        if (col + 1 < 8) {
            floodFillPiece(cell + 1, colorID, scoreMode);
        }
        if (row - 1 >= 0) {
            floodFillPiece(cell - 8, colorID, scoreMode);
        }

        if (row + 1 < visibleRows()) {
            floodFillPiece(cell + 8, colorID, scoreMode);
        }
    }

    // Collectible coin (kind 15) from a bonus piece: flies from the cell to the score and pays
    // out when it arrives.
    private static void spawnCoin(int cell) {
        int x = 20 + cell % 8 * 25 + 12;
        int y = boardTop + cell / 8 * 24 + 12;
        spawnObject(15, 800, x << 12, y << 12, 1, 200 - x << 12, boardTop - 12 - y << 12);
    }

   private static void playClearEffect(int count, boolean special, int action) {
      if(colorCount<0) {
         if(count<=2) {
            playSound(6, 1, 1);
         }

         if(count>2 && count<=4) {
            playSound(26, 1, 1);
         }

         if(count>4 && count<=7) {
            playSound(27, 1, 1);
         }

         if(count>7 && count<=14) {
            playSound(28, 1, 1);
         }

         if(count>14) {
            playSound(29, 1, 1);
         }
      }

      if(action>-1 && !isWeatherWarning()) {
         if(!special && action<22) {
            if(action<6 && count>=20) {
               flashType=1;
               flashColorIndex=action;
            } else if(action>=16) {
               flashType=2;
               flashColorIndex=action-16;
               flashTimer=0;
            }

            if(count>=40) {
               flashShift=1;
               flashTimer=0;
            } else {
               if(count>=30) {
                  flashShift=1;
                  flashTimer=0;
                  return;
               }

               if(count>=20 || action>=16) {
                  flashShift=1;
                  flashTimer=0;
                  return;
               }
            }
         } else {
            if(special) {
               flashColorIndex=6;
               flashType=0;
               flashTimer=0;
               return;
            }

            if(!special && action>=23 && action<28) {
               int color;
               flashColorIndex=color=action-16;
               if(color!=7 && color!=8) {
                  if(color==9) {
                     flashType=4;
                  } else if(color==10) {
                     flashType=5;
                  } else if(color==11) {
                     flashType=0;
                     return;
                  }
               } else {
                  flashType=3;
               }
            }
         }
      }

   }

   /**
    * Scans only the visible rows, which is 8 in playType 2 with guardianKind 5 and 10 otherwise.
    */
   private static int countEmptyCells(int column) {
      int count = 0;

      for(int row = 0; row<visibleRows(); ++row) {
         if(cellValue((row<<3)+column)==-1) {
            ++count;
         }
      }

      return count;
   }

   private static int firstFilledRow(int column) {
      for(int row = 0; row<visibleRows(); ++row) {
         if(cellValue((row<<3)+column)!=-1) {
            return row;
         }
      }

      // Returns visibleRows() when the column is completely empty, one past the last valid row.
      return visibleRows();
   }

   // bit 28 of a cell marks it for removal
   private static boolean isMarkedForRemoval(int cell) {
      // A negative cell is empty (-1) and never carries state bits; bit 31 would otherwise make
      // the mask test meaningless.
      if(boardCells[cell] < 0) {
         return false;
      } else if((boardCells[cell] & 0x10000000)==268435456) {
         return true;
      } else {
         return false;
      }
   }

   private static void markForRemoval(int cell) {
      // Empty cells (negative) are left unmarked, so a -1 cell stays -1 and cellValue keeps
      // reporting it as empty.
      if(boardCells[cell] > -1) {
         boardCells[cell] |= 0x10000000;
      }
   }

   private static void unmarkForRemoval(int cell) {
      if(isMarkedForRemoval(cell)) {
         // Subtracting instead of masking is only correct because isMarkedForRemoval confirmed the bit
         // is set; calling it twice is harmless for the same reason.
         boardCells[cell] -= 268435456;
      }
   }

   // the cell's value with the state bits 28 to 30 removed
   private static int cellValue(int cell) {
      // Each flag is removed only when present, so the result is the piece value for filled cells
      // and stays -1 for empty ones.
      int value = boardCells[cell];
      if(isMarkedForRemoval(cell)) {
         value -= 268435456;
      }

      if(isHighlighted(cell)) {
         value -= 1073741824;
      }

      if(isRisingPiece(cell)) {
         value -= 536870912;
      }

      return value;
   }

   // bit 30 of a cell marks it as highlighted (the group under the cursor)
   private static boolean isHighlighted(int cell) {
      if(boardCells[cell] < 0) {
         return false;
      } else if((boardCells[cell] & 0x40000000)==1073741824) {
         return true;
      } else {
         return false;
      }
   }

   private static void highlightCell(int cell) {
      if(boardCells[cell] > -1) {
         boardCells[cell] |= 0x40000000;
      }
   }

   private static void unhighlightCell(int cell) {
      if(isHighlighted(cell)) {
         boardCells[cell] -= 1073741824;
      }
   }

   // bit 29 of a cell marks it as a piece that rises instead of falling
   private static boolean isRisingPiece(int cell) {
      if(boardCells[cell] < 0) {
         return false;
      } else if((boardCells[cell] & 0x20000000)==536870912) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * This is the complement of isRisingPiece for filled cells only; an empty cell is neither falling
    * nor rising.
    */
   private static boolean isFallingPiece(int cell) {
      if(boardCells[cell] < 0) {
         return false;
      } else if((boardCells[cell] & 0x20000000)!=536870912) {
         return true;
      } else {
         return false;
      }
   }

   private static void makeRising(int cell) {
      if(boardCells[cell] > -1) {
         boardCells[cell] |= 0x20000000;
      }
   }

   private static void makeFalling(int cell) {
      if(isRisingPiece(cell)) {
         boardCells[cell] -= 536870912;
      }
   }

   private static boolean isColumnFull(int cell) {
      // Cells are stored row-major with 8 columns, so cell = (row<<3)+column and cell % 8 is the
      // column; e.g. cell 21 is row 2, column 5.
      int column = cell % 8;
      if((fullColumns & 1<<column)==1<<column) {
         return true;
      } else {
         return false;
      }
   }

   private static void updateFullColumns() {
      // In gameMode 2 the mask is left as it was, so accent columns keep their previous state.
      if(gameMode != 2) {
         fullColumns = 0;

         for(int column = 0; column<8; ++column) {
            // Only row 0 is scanned (cells 0..7), so a column is marked when its top cell is
            // filled.
            if(cellValue(column) > -1) {
               fullColumns |= 1<<column;
            }
         }

      }
   }

   private static void moveCursorVertical(boolean up) {
      if(canMove && flags[2]==1) {
         int cell = (cursorY<<3)+cursorCol;
         if(up && cursorY > 0 && isFallingPiece(cell)) {
            moveCursor(0, -1, false, true);
            return;
         }

         if(!up && cursorY < visibleRows()-1 && isRisingPiece(cell)) {
            moveCursor(0, 1, false, true);
         }
      }

   }

   /**
    * The board is 8 columns wide; rows and cell count must agree, so visibleRows()*8 equals
    * boardLimit().
    */
   private static int visibleRows() {
      return playType == 2 && guardianKind == 5 ? 8 : 10;
   }

   private static int boardLimit() {
      return playType == 2 && guardianKind == 5 ? 64 : 80;
   }

   // eases the scroll offset toward zero in steps of 15 ms
   private static void updateCursorSlide(int elapsed) {
      cursorSlideClock += elapsed;

      // Leftover time below 15 ms is kept in cursorSlideClock for the next call, so easing speed does not
      // depend on frame rate.
      while(cursorSlideClock >= 15) {
         if(scrolling) {
            scrollStartY += 15;
            // 877/4096 is about 0.214, so each 15 ms step removes roughly a fifth of the remaining
            // offset; e.g. scrollOffsetX=-100 gives a step of -22.
            int stepX = 877*scrollOffsetX>>12;
            int stepY = 877*scrollOffset>>12;
            // Fixed-point truncation would stall small offsets at nonzero values, so at least one
            // pixel is removed per step.
            if(abs(scrollOffsetX) > 0 && stepX == 0) {
               stepX = scrollOffsetX < 0 ? -1 : 1;
            }

            if(abs(scrollOffset) > 0 && stepY == 0) {
               stepY = scrollOffset < 0 ? -1 : 1;
            }

            // The step is clamped so the offset never overshoots past zero and changes sign.
            if(abs(stepX) > abs(scrollOffsetX)) {
               stepX = scrollOffsetX;
            }

            if(abs(stepY) > abs(scrollOffset)) {
               stepY = scrollOffset;
            }

            scrollOffsetX -= stepX;
            scrollOffset -= stepY;
            if(scrollOffsetX == 0 && scrollOffset == 0) {
               scrolling = false;
            }

            // During a wrap, the cursor is drawn from its pre-wrap column until it slides off the
            // board edge, then jumps to the wrapped side.
            if(wrappingBack && scrollColumn*25+scrollOffsetX < 0) {
               wrappingBack = false;
               scrollColumn = 7;
            }

            if(wrappingForward && scrollColumn*25+scrollOffsetX > 175) {
               wrappingForward = false;
               scrollColumn = 0;
            }

            if(wrappingBack && scrollRow*24+scrollOffset < 0) {
               wrappingBack = false;
               scrollRow = visibleRows()-1;
            }

            if(wrappingForward && scrollRow*24+scrollOffset > (visibleRows()-1)*24) {
               wrappingForward = false;
               scrollRow = 0;
            }
         }

         cursorSlideClock -= 15;
      }

      // Outside a wrap the drawn column follows the cursor directly.
      if(!wrappingBack && !wrappingForward) {
         scrollColumn = cursorCol;
      }

      scrollRow = cursorY;
   }

   private static void moveCursor(int dx, int dy, boolean clamp, boolean notify) {
      boolean blocked = false;
      cursorCol += dx;
      // Without clamp, moving past an edge wraps to the opposite side; scrollColumn keeps the
      // off-board position for the wrap animation.
      if(cursorCol < 0 && !clamp) {
         scrollColumn = cursorCol;
         cursorCol = 7;
         wrappingBack = true;
      } else if(cursorCol < 0) {
         cursorCol = 0;
         blocked = true;
      }

      if(cursorCol >= 8 && !clamp) {
         scrollColumn = cursorCol;
         cursorCol = 0;
         wrappingForward = true;
      } else if(cursorCol >= 8) {
         cursorCol = 7;
         blocked = true;
      }

      cursorY += dy;
      if(cursorY < 0 && !clamp) {
         scrollRow = cursorY;
         cursorY = visibleRows()-1;
         wrappingBack = true;
      } else if(cursorY < 0) {
         cursorY = 0;
         blocked = true;
      }

      if(cursorY >= visibleRows() && !clamp) {
         scrollRow = cursorY;
         cursorY = 0;
         wrappingForward = true;
      } else if(cursorY >= visibleRows()) {
         cursorY = visibleRows()-1;
         blocked = true;
      }

      // A blocked move neither animates nor triggers highlightGroupAtCursor; the scroll offset starts
      // one cell (25 by 24 pixels) back so the cursor slides in.
      if(!blocked) {
         scrolling = true;
         scrollStartY = 0;
         // Offsets accumulate, so repeated quick moves stack before updateCursorSlide eases them out.
         scrollOffsetX += -dx*25;
         scrollOffset += -dy*24;
         if(notify && cursorCol >= 0 && cursorCol < 8) {
            highlightGroupAtCursor();
         }
      }

   }

   private static void enqueueMessage(int textIndex, int y, int frame) {
      // The queue holds at most 8 messages; further requests are silently dropped.
      if(animationCount < 8) {
         PooledObject entry = animations[animationCount];
         entry.elapsed = 0;
         entry.y = y;
         entry.started = false;
         entry.textIndex = textIndex;
         // A negative textIndex makes an empty entry whose duration -1 is already over when
         // elapsed is 0.
         if(textIndex < 0) {
            entry.length = 0;
            entry.revealTime = -1;
            entry.riseTime = -1;
            entry.spreadTime = -1;
            entry.duration = -1;
         } else {
            entry.length = texts[textIndex].length();
            // Each letter adds 50 ms after a 200 ms start; e.g. a 5-letter text reveals in 400 ms
            // and lasts 1400 ms in total.
            entry.revealTime = 200+(entry.length-1)*50;
            entry.riseTime = 500;
            entry.spreadTime = 500;
            entry.duration = entry.revealTime+entry.riseTime+entry.spreadTime;
         }

         entry.iconFrame = -1;
         // Only the head of the queue is started when it is added; later entries wait.
         if(animationCount == 0) {
            startFirstMessage();
         }

         ++animationCount;
      }

   }

   private static void startFirstMessage() {
      if(!animations[0].started) {
         startMessage(animations[0]);
      }

   }

   private static void startMessage(PooledObject entry) {
      entry.elapsed = 0;
      entry.started = true;
   }

   private static boolean isActive(PooledObject entry) {
      return entry.elapsed <= entry.duration;
   }

   private static boolean isMessageStarted(PooledObject entry) {
      return entry.started;
   }

   private static boolean isPastHold(PooledObject entry) {
      return entry.elapsed >= entry.revealTime;
   }

   private static boolean advance(PooledObject entry, int elapsed) {
      entry.elapsed += elapsed;
      return entry.elapsed <= entry.duration;
   }

   // letters drop in one by one, then the text rises, then it spreads apart
   private static void drawMessage(PooledObject entry) {
      if(isActive(entry)) {
         String text = texts[entry.textIndex];
         int textWidth = getStringWidth(8196, text);
         int lineHeight = getFontHeight(8196);
         int left = 120-(textWidth>>1);
         if(entry.iconFrame > -1) {
            drawFrame(entry.iconFrame, 120, 150, Graphics.HCENTER | Graphics.VCENTER, 0);
         }

         if(entry.elapsed < entry.revealTime) {
            int shown = 0;
            int shownWidth = 0;
            int count = entry.length;

            // the longest prefix whose letters have already landed
            while(count > 0) {
               // Letter count-1 finishes landing at 200+count*50 ms, so this finds how many
               // letters are settled.
               if(entry.elapsed < 200+count*50) {
                  count--;
                  continue;
               }

               String prefix = text.substring(0, count);
               shownWidth = getStringWidth(8196, prefix);
               drawString(8196, prefix, left, entry.y, Graphics.BOTTOM | Graphics.LEFT);
               shown = count;
               break;
            }

            // Falling letters are clipped to the top 150 pixels, and the clip is restored to the
            // full 240 by 300 screen afterwards.
            setClipRect(0, 0, 240, 150);

            for(int index = shown; index < entry.length; ++index) {
               int start = index*50;
               int end = 200+(index+1)*50;
               if(entry.elapsed >= start && entry.elapsed <= end) {
                  String letter = text.substring(index, index+1);
                  // A letter first drops from one line above to one line below, then settles back
                  // to its rest position over the second half.
                  if(entry.elapsed <= (end+start)/2) {
                     int span = (end+start)/2-start;
                     int remaining = (end+start)/2-entry.elapsed;
                     drawString(8196, letter, left+shownWidth, entry.y-lineHeight+lineHeight*2*remaining/span, Graphics.BOTTOM | Graphics.LEFT);
                  } else {
                     int span = (end+start)/2-start;
                     int remaining = end-entry.elapsed;
                     drawString(8196, letter, left+shownWidth, entry.y-lineHeight*remaining/span, Graphics.BOTTOM | Graphics.LEFT);
                  }

                  shownWidth += getStringWidth(8196, letter);
               }
            }

            setClipRect(0, 0, 240, 300);
            return;
         }

         if(entry.elapsed < entry.revealTime+entry.riseTime) {
            // The rise divides by revealTime+riseTime rather than riseTime, so the text climbs
            // less than four lines before the spread phase starts.
            drawString(8196, text, left, entry.y-4*getFontHeight(8196)*(entry.elapsed-entry.revealTime)/(entry.revealTime+entry.riseTime), Graphics.BOTTOM | Graphics.LEFT);
            return;
         }

         // Spread grows from 0 to 120 pixels of extra gap over spreadTime; letters further from
         // centre x=120 sit lower.
         int spread = (entry.elapsed-(entry.duration-entry.spreadTime))*120/entry.spreadTime;
         // The start is shifted left by half the added gaps so the spreading text stays centred.
         int x = left-(entry.length-1)*spread/2;

         for(int index = 0; index < entry.length; ++index) {
            String letter = text.substring(index, index+1);
            int letterWidth = getStringWidth(8196, letter);
            drawString(8196, letter, x, entry.y-4*getFontHeight(8196)-spread*2+abs(120-x)/4, Graphics.BOTTOM | Graphics.LEFT);
            x += spread+letterWidth;
         }
      }

   }

   private static void setupLayout() {
      rawValues = true;
      compactLayout = false;
      tightLayout = false;
      // Board rows are 24 pixels high and the screen is 240 by 300.
      int boardHeight = 24*visibleRows();
      if(gameMode != 3 && gameMode != 4) {
         // Centres the board vertically; playType 2 with guardianKind 5 keeps at least 70 pixels above
         // it.
         boardTop = 300-visibleRows()*24>>1;
         if(playType == 2 && guardianKind == 5) {
            boardTop = max(boardTop, 70);
         }

         listHeight = 16;
      } else {
         // A board taller than 240 pixels sets both compact and tight layout, which shrinks
         // listHeight to 9.
         if(boardHeight > 240) {
            tightLayout = true;
            compactLayout = true;
            boardTop = 300-(visibleRows()*24+12);
         } else if(boardHeight > 228) {
            compactLayout = true;
            boardTop = 300-(visibleRows()+1)*24;
         } else {
            boardTop = 324-visibleRows()*24>>1;
         }

         if(tightLayout) {
            listHeight = 9;
         } else {
            listHeight = 16;
         }
      }

      // The layout counts as cramped unless more than 22 pixels remain below the board plus one
      // extra row.
      if(300-(boardTop+(visibleRows()+1)*24) > 22) {
         rawValues = false;
      }

      // Sprite ids are set up after boardTop is known.
      initSpriteIds();
   }

   private static void updateSparkle(int elapsed) {
      comboScore += elapsed;
      comboTimer += elapsed;

      while(comboTimer >= 15) {
         // The value swings back and forth; when it reaches the target, the sign of slotTimer
         // flips and it heads the other way.
         if((currentSlot = approach(currentSlot, slotTimer<<2<<12, 256, 128)) == slotTimer<<2<<12) {
            slotTimer = -slotTimer;
         }

         comboTimer -= 15;
      }

      int speed = 4;
      // The animation clock stops when replayAllowed is true, runs at quarter speed with no
      // offset, and at full speed otherwise.
      if(replayAllowed) {
         speed = 0;
      } else if(offsetX3 == 0 && offsetY3 == 0) {
         speed = 1;
      }

      cost += speed*elapsed;
   }

   private static void stepMarkerNudge() {
      if(spinTime <= 75) {
         // Values are shifted into 20.12 fixed point for approach and back after; the target
         // depends on the spinTime band.
         spinAmount = approach(spinAmount<<12, 12288, 1024, 3072)>>12;
      } else if(spinTime <= 225) {
         spinAmount = approach(spinAmount<<12, -12288, 256, 1536)>>12;
      } else {
         spinAmount = approach(spinAmount<<12, 0, 1024, 3072)>>12;
      }

      // spinDirection selects one of four diagonal directions; other values leave spriteDx and spriteDy
      // unchanged.
      switch(spinDirection) {
      case 0:
         spriteDx = spinAmount;
         spriteDy = -spinAmount;
         return;
      case 1:
         spriteDx = spinAmount;
         spriteDy = spinAmount;
         return;
      case 2:
         spriteDx = -spinAmount;
         spriteDy = spinAmount;
         return;
      case 3:
         spriteDx = -spinAmount;
         spriteDy = -spinAmount;
         return;
      default:
      }
   }

   private static void drawScoreLabel() {
      String label = getLocalizedCoins(roundScore+pendingScore*scoreRollTime/150);
      getStringWidth(5, label);
      int x = 220+shakeX;
      int lineHeight = getFontHeight(5);
      // The label sits about one and a half lines above the board top, or half a line if that is
      // lower.
      int y = max(boardTop-lineHeight*3/2, boardTop-lineHeight>>1);
      if(gameMode != 3 && gameMode != 4) {
         y -= 2;
      } else if(compactLayout) {
         int top = boardTop-12;
         y = max(top-lineHeight*3/2, top-lineHeight>>1);
      } else {
         int top = boardTop-24;
         y = max(top-lineHeight*3/2, top-lineHeight>>1);
      }

      drawString(5, label, x, y, Graphics.TOP | Graphics.RIGHT);
   }

   private static void drawRowsLeft() {
      int lineHeight = getFontHeight(5);
      int y = max(boardTop-lineHeight*3/2, boardTop-lineHeight>>1);
      if(gameMode != 3 && gameMode != 4) {
         y -= 2;
      } else if(compactLayout) {
         int top = boardTop-12;
         y = max(top-lineHeight*3/2, top-lineHeight>>1);
      } else {
         int top = boardTop-24;
         y = max(top-lineHeight*3/2, top-lineHeight>>1);
      }

      drawFrame(614, 20+shakeX, y+shakeY+(lineHeight>>1), Graphics.VCENTER | Graphics.LEFT, 0);
      int iconWidth = getImageWidth(614);
      drawFrame(615, 20+shakeX+iconWidth, y+shakeY+(lineHeight>>1), Graphics.VCENTER | Graphics.LEFT, 0);
      drawString(5, replacePlaceholder(texts[203], formatNumber(pendingMoves, texts[201]), 1), iconWidth+20+6+shakeX, y+shakeY, Graphics.TOP | Graphics.LEFT);
   }

   private static void drawRowsUsed() {
      int lineHeight = getFontHeight(5);
      int y = max(boardTop-lineHeight*3/2, boardTop-lineHeight>>1);
      y -= 2;
      drawFrame(614, 20+shakeX, y+shakeY+(lineHeight>>1), Graphics.VCENTER | Graphics.LEFT, 0);
      int iconWidth = getImageWidth(614);
      drawFrame(615, 20+shakeX+iconWidth, y+shakeY+(lineHeight>>1), Graphics.VCENTER | Graphics.LEFT, 0);
      // Endless counts its rows down from Integer.MAX_VALUE, so this shows the rows used.
      drawString(5, replacePlaceholder(texts[203], formatNumber(Integer.MAX_VALUE-pendingMoves, texts[201]), 1), iconWidth+20+6+shakeX, y+shakeY, Graphics.TOP | Graphics.LEFT);
   }

   private static void drawCountdown(int screen) {
      int centerY = boardTop>>1;
      int margin;
      drawAvatar((margin = max(0, 3))-10, centerY, 6);
      int right = 240-margin;
      drawCreature(100, right+10, centerY, screen, mirrored);
      int barLeft = margin+40;
      int barWidth = right-40-barLeft;
      tileImage(839, barLeft, centerY-2, barWidth, 5);
      int countX = mirrored ? barLeft+barWidth : barLeft;
      int endX = mirrored ? barLeft : barLeft+barWidth;
      drawFrame(841, countX, centerY, Graphics.HCENTER | Graphics.VCENTER, 0);
      drawFrame(840, endX, centerY, Graphics.HCENTER | Graphics.VCENTER, 0);
      // Counts 3, 2, 1 as beatCount advances.
      drawString(5, (new StringBuffer()).append("").append(3-(beatCount%3+1)+1).toString(), countX, centerY-(getFontHeight(5)>>1), Graphics.TOP | Graphics.HCENTER);
      // balanceDisplay is 20.12 fixed point; a magnitude of 5000 moves the marker to the end of the
      // half bar.
      int markerX = barLeft+(barWidth>>1)+(balanceDisplay>>12)*(barWidth>>1)/5000;
      if(finishDelay > 0) {
         // Plays the end animation, one frame per 50 ms of the 450 ms timer.
         drawAnchored(850+(450-finishDelay)/50, markerX, centerY, Graphics.HCENTER | Graphics.VCENTER, 0);
         return;
      }

      if(!ending) {
         drawAnchored(842, markerX, centerY-3, Graphics.HCENTER | Graphics.VCENTER, 0);
         drawAnchored(843+duelClock/50%7, markerX, centerY-3, Graphics.HCENTER | Graphics.VCENTER, 0);
      }

   }

   private static void drawTimeLeft() {
      int lineHeight = getFontHeight(5);
      int y = max(boardTop-lineHeight*3/2, boardTop-lineHeight>>1);
      if(gameMode != 3 && gameMode != 4) {
         y -= 2;
      } else if(compactLayout) {
         int top = boardTop-12;
         y = max(top-lineHeight*3/2, top-lineHeight>>1);
      } else {
         int top = boardTop-24;
         y = max(top-lineHeight*3/2, top-lineHeight>>1);
      }

      drawFrame(616, 20+shakeX, y+shakeY+(lineHeight>>1), Graphics.VCENTER | Graphics.LEFT, 0);
      drawString(5, formatTime(max(blinkTimer, 0)), 30+shakeX+6, y+shakeY, Graphics.TOP | Graphics.LEFT);
   }

   private static void drawPhaseTimeLeft() {
      int lineHeight = getFontHeight(5);
      int y = max(boardTop-lineHeight*3/2, boardTop-lineHeight>>1);
      if(gameMode != 3 && gameMode != 4) {
         y -= 2;
      } else if(compactLayout) {
         int top = boardTop-12;
         y = max(top-lineHeight*3/2, top-lineHeight>>1);
      } else {
         int top = boardTop-24;
         y = max(top-lineHeight*3/2, top-lineHeight>>1);
      }

      getImageWidth(616);
      // Time left: the phase's limit less the time advancePhase has counted.
      int x = 120-(getStringWidth(5, formatTime(pausePage-turn))>>1)+shakeX;
      drawFrame(616, x, y+shakeY+(lineHeight>>1), Graphics.VCENTER | Graphics.RIGHT, 0);
      drawString(5, formatTime(pausePage-turn), x, y+shakeY, Graphics.TOP | Graphics.LEFT);
   }

   private static void drawResultRow(int screen) {
      // The result row is only drawn during the first 1500 ms, and it flashes between 600 and 800
      // ms in four 50 ms frames.
      if(eventTime < 1500) {
         int y = screen == 2101?75:boardTop+72;
         int value = screen == 2101?avatarPartA:maxLineWidth;
         int lineHeight = getFontHeight(5);
         drawFrame(482, 90, y-(lineHeight>>1), Graphics.HCENTER | Graphics.VCENTER, 0);
         drawString(5, replacePlaceholder(texts[198], formatNumber(value, texts[201]), 1), 126, y-lineHeight, Graphics.TOP | Graphics.LEFT);
         int textWidth = getStringWidth(5, replacePlaceholder(texts[198], formatNumber(value, texts[201]), 1));
         if(eventTime >= 600 && eventTime < 800) {
            int frame = eventTime-600;
            drawAnchored(483+frame/50, 90, y-(lineHeight>>1), Graphics.HCENTER | Graphics.VCENTER, 0);
            drawFrame(487+frame/50, 126+(textWidth>>1), y-(lineHeight>>1), Graphics.HCENTER | Graphics.VCENTER, 0);
         }
      }

   }

   private static void drawBonusFlash() {
      if(eventTime >= 600 && eventTime < 800) {
         int frame = eventTime-600;
         int x = 60;
         if(weatherType == 2) {
            x += 120;
         }

         int y = boardTop>>1;
         drawFrame(487+frame/50, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
      }

   }

   private static void drawBarFrame() {
      int row = rowCount+1;
      int y = boardTop+row*24;
      tileImage(800, 20, y-2, 200, 4);
      drawFrame(801, 20, y, Graphics.VCENTER | Graphics.LEFT, 0);
      drawFrame(801, 220, y, Graphics.VCENTER | Graphics.RIGHT, 4);
   }

   private static void drawBarFill() {
      int row = rowCount+1;
      int y = boardTop+row*24;
      // The left bar grows by 25 pixels per 150 units of repeatCount, and the right bar shrinks
      // from the right edge by the same rule using repeatStep.
      tileImage(800, 20, y-2, 25*repeatCount/150, 4);
      int rightStart = 200-25*repeatStep/150;
      tileImage(800, rightStart+20, y-2, 200-rightStart, 4);
      drawFrame(801, 20, y, Graphics.VCENTER | Graphics.LEFT, 0);
      drawFrame(801, 220, y, Graphics.VCENTER | Graphics.RIGHT, 4);
   }

   private static void drawFooter(int unused) {
      drawFrame(742, 120, boardTop+visibleRows()*24+listHeight+1, Graphics.HCENTER | Graphics.VCENTER, 0);
      if(gameMode == 3 || gameMode == 4) {
         int gap = compactLayout?10:16;
         drawFrame(742, 120, boardTop-gap, Graphics.HCENTER | Graphics.VCENTER, 0);
      }

   }

   private static void drawBlinkLabel() {
      drawFrame(822, 120, boardTop+visibleRows()*24, Graphics.BOTTOM | Graphics.HCENTER, 1);
   }

   private static void drawHintRow(boolean unused) {
      int y = boardTop+visibleRows()*24+listHeight;
      int frame = gameMode == 2?748:746;
      drawFrame(744, 45, y, Graphics.HCENTER | Graphics.VCENTER, 0);
      if(leftSoftKeyLabel != -1) {
         drawFrame(frame, 195, y, Graphics.HCENTER | Graphics.VCENTER, 0);
      }

   }

   private static void rebuildLayout(boolean keepLevel, boolean reuse, boolean animate) {
      layoutReady = false;
      eventDropping = false;
      itemRowCount = 1;
      switch(gameMode) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
         // Gated modes 0..4 show gateTable[mode] + 1 rows, capped at 20. For example, a gate value
         // of 3 gives 4 rows, and a gate value of 25 gives 20.
         itemRowCount = min(gateTable[gameMode] + 1, 20);
         break;
      case 5:
         // Modes 5 and 6 always show a single row. The row is marked unusable through eventDropping
         // unless the matching owned flag is exactly 1.
         if(leftOwned != 1) {
            eventDropping = true;
         }

         itemRowCount = 1;
         break;
      case 6:
         if(rightOwned != 1) {
            eventDropping = true;
         }

         itemRowCount = 1;
      }

      // Each mode's list starts on its own newest unlocked level.
      for(int mode = 0; mode < 5; ++mode) {
         unlockedLevels[mode] = min(gateTable[mode] + 1, 20);
      }

      buildMenuLayout(true);
      if(keepLevel) {
         if(levelInMode >= 0) {
            int previous = levelInMode;
            // levelInMode is clamped to the last row, while snapItem still receives the unclamped
            // earlier value.
            if(levelInMode >= itemRowCount) {
               levelInMode = itemRowCount - 1;
            }

            snapItem(0, previous);
         }

         saveState();
      } else if(gameMode < 5) {
         snapItem(0, unlockedLevels[gameMode]);
      }

      layoutReady = true;
   }

   private static void buildMenuLayout(boolean animate) {
      int rows = itemRowCount;
      resetWidgets();
      // All positions assume a 300-pixel-tall screen. The list height is whatever remains after
      // the footer (at least 36), the top margin of 18, the 38-pixel header strip, the font line
      // and a gap of 22.
      listHeight = 300 - max(getFontHeight(3), 36) - 18 - 38 - getFontHeight(3) - 22;
      // The list is centred vertically but pushed down so it never overlaps the header, and never
      // extends into the footer. The max with the header bound wins when the two conflict.
      int listY = max(18 + getFontHeight(3) + 38 + 22, min(300 - listHeight >> 1, 300 - max(getFontHeight(3), 36) - listHeight));
      layoutItem(0, rows, false, true, 5, 20, 30, listY, 180, listHeight);
      getFontHeight(3);
      int headerY = 18 + (getFontHeight(8196) >> 1);
      layoutItem(6, 7, true, false, 5, 20, 0, headerY - 19, 240, 38);
      if(animate) {
         snapItem(6, gameMode);
      }

      addButton(1, null, 5, 6, 0, headerY, 37, 42);
      addButton(2, null, 5, 10, 240, headerY, 37, 42);
      addButton(3, null, 5, 33, 120, listY, 42, 42);
      addButton(4, null, 5, 17, 120, listY + listHeight, 42, 42);
      addButton(5, null, 5, 3, 0, 0, 1, 1);
      // Raising the sprites in this order leaves the two header arrows and sprite 5 drawn above
      // the list.
      moveToBack(1);
      moveToBack(2);
      moveToBack(5);
   }

   private static void applyModeChange() {
      if(layoutReady) {
         // The mode change is ignored while rebuildLayout is still running, because layoutReady is
         // false until its final step.
         int newMode = selectedIndexOf(6);
         if(gameMode != newMode) {
            int selected = selectedIndexOf(0);
            // The row selected in the mode being left is remembered, so switching back to it
            // restores that row.
            if(gameMode < 5) {
               unlockedLevels[gameMode] = selected;
            }

            gameMode = selectedIndexOf(6);
            eventDropping = false;
            int removed;
            if((removed = indexOfId(0)) != -1) {
               int kept = 0;

               // Since kept is always 0, this loop removes every effect, not just the ones tied to
               // the removed sprite.
               for(int e = 0; e < shortcutCount; ++e) {
                  if(kept == 0) {
                     keyShortcuts[e] = null;

                     for(int k = e; k < shortcutCount - 1; ++k) {
                        keyShortcuts[k] = keyShortcuts[k + 1];
                     }

                     --shortcutCount;
                     --e;
                  }
               }

               releaseWidget(widgets[removed]);
               widgets[removed] = null;

               // Sprites are kept contiguous. Every stored sprite index above the removed one must
               // drop by one, including the drawOrder entries and the focusIndex,
               // pressedSprite, focusedSprite and scrollY indices.
               for(int k = removed; k < widgetCount - 1; ++k) {
                  widgets[k] = widgets[k + 1];
               }

               int pos;
               for(pos = 0; pos < widgetCount && drawOrder[pos] != removed; ++pos) {
               }

               for(int k = pos; k < widgetCount - 1; ++k) {
                  drawOrder[k] = drawOrder[k + 1];
               }

               --widgetCount;

               for(int k = 0; k < widgetCount; ++k) {
                  if(drawOrder[k] > removed) {
                     --drawOrder[k];
                  }
               }

               // If the active sprite itself was removed, it is cleared rather than shifted.
               if(focusIndex == removed) {
                  focusIndex = -1;
               }

               if(focusIndex > removed) {
                  --focusIndex;
               }

               if(pressedSprite > removed) {
                  --pressedSprite;
               }

               if(focusedSprite > removed) {
                  --focusedSprite;
               }

               if(scrollY > removed) {
                  --scrollY;
               }
            }

            switch(gameMode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
               itemRowCount = min(gateTable[gameMode] + 1, 20);
               break;
            case 5:
               if(leftOwned != 1) {
                  eventDropping = true;
               }

               itemRowCount = 1;
               break;
            case 6:
               if(rightOwned != 1) {
                  eventDropping = true;
               }

               itemRowCount = 1;
            }

            // The y position is the same formula that buildMenuLayout uses, so the rebuilt list
            // lines up with the original layout.
            layoutItem(0, itemRowCount, false, true, 5, 20, 30, max(18 + getFontHeight(3) + 38 + 22, min(300 - listHeight >> 1, 300 - max(getFontHeight(3), 36) - listHeight)), 180, listHeight);
            if(gameMode < 5) {
               snapItem(0, unlockedLevels[gameMode]);
            }

         }
      }
   }

   private static void beginLevel() {
      // A mode the player does not own (eventDropping) cannot be started.
      if(!eventDropping) {
         scoreRollTime = 0;
         levelInMode = selectedIndexOf(0);
         playType = 1;
         // A free-play level has no guardian's event nor challenge, whatever stage came before.
         guardianKind = -1;
         phase = -1;
         openStageIntro();
      }
   }

   private static void resetAll() {
      unlockMask = 0;
      avatarRoom = 0;
      avatarNode = 0;
      heldItemCount = 0;
      levelOffset = 0;
      visibleMask = 0;
      seenTips = 0;
      seenTipsHigh = 0;
      drawCount = 0;
      fillArray(itemStock, 0);
      fillArray(visitedBits, 0);
      fillArray(openLinks, 0);
      fillArray(doorCounters, 0);
      fillArray(inventorySlots, 0);
      fillArray(upgradesOwned, 0);
      fillArray(bestScores, 0);
      avatarPartA = 0;
      avatarPartB = 0;
      openLinks[0] = 1;
      fillArray(gateTable, 0);
      leftOwned = 0;
      rightOwned = 0;
      keyBase = 0;
      achievementMask = 0;
      availableMask = 0;
      cellTotal = 0;
      resetTutorialState();
      resetMapState();
   }

   // Reads the "col" record in the same field order that saveState writes it.
   private static boolean loadState() {
      // Fields are cleared first, so a missing record leaves everything at its reset values and a
      // record that ends early keeps zeros for every field after the last one read.
      resetAll();
      byte[] data;
      if((data = readRecord("col")) == null) {
         return false;
      } else {
         try {
            byteIn = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(byteIn);
            avatarRoom = dataIn.readByte();
            avatarNode = dataIn.readByte();
            heldItemCount = dataIn.readByte();
            levelOffset = dataIn.readByte();
            unlockMask = dataIn.readInt();
            visibleMask = dataIn.readInt();
            seenTips = dataIn.readInt();
            seenTipsHigh = dataIn.readInt();
            drawCount = dataIn.readInt();

            // The field order and widths here must match saveState exactly. Adding or moving a
            // field breaks every stored "col" record, because nothing in the record marks where
            // each field begins.
            for(int k = 0; k < 14; ++k) {
               visitedBits[k] = dataIn.readInt();
            }

            for(int k = 0; k < 7; ++k) {
               openLinks[k] = dataIn.readInt();
            }

            for(int k = 0; k < 11; ++k) {
               itemStock[k] = dataIn.readByte();
            }

            for(int k = 0; k < 7; ++k) {
               doorCounters[k] = dataIn.readByte();
            }

            for(int k = 0; k < 7; ++k) {
               bestScores[k] = dataIn.readInt();
            }

            for(int k = 0; k < 7; ++k) {
               gateTable[k] = dataIn.readInt();
            }

            avatarPartA = dataIn.readInt();
            avatarPartB = dataIn.readInt();

            for(int k = 0; k < 5; ++k) {
               upgradesOwned[k] = dataIn.readInt();
            }

            for(int k = 0; k < 8; ++k) {
               inventorySlots[k] = dataIn.readInt();
            }

            keyBase = dataIn.readInt();
            leftOwned = dataIn.readInt();
            rightOwned = dataIn.readInt();
            achievementMask = dataIn.readInt();
            availableMask = dataIn.readInt();
            cellTotal = dataIn.readInt();
            byteIn = null;
            dataIn = null;
         } catch (Exception e) {
         }

         // This returns true whenever a record exists, even if reading it threw partway through.
         return true;
      }
   }

   /**
    * Fields written with writeByte keep only their low 8 bits, so avatarRoom, avatarNode,
    * heldItemCount, levelOffset, itemStock and doorCounters must stay within -128..127 to survive
    * a save and load.
    */
   private static void saveState() {
      try {
         outputBuffer = new ByteArrayOutputStream();
         dataOut = new DataOutputStream(outputBuffer);
         dataOut.writeByte(avatarRoom);
         dataOut.writeByte(avatarNode);
         dataOut.writeByte(heldItemCount);
         dataOut.writeByte(levelOffset);
         dataOut.writeInt(unlockMask);
         dataOut.writeInt(visibleMask);
         dataOut.writeInt(seenTips);
         dataOut.writeInt(seenTipsHigh);
         dataOut.writeInt(drawCount);

         for(int k = 0; k < 14; ++k) {
            dataOut.writeInt(visitedBits[k]);
         }

         for(int k = 0; k < 7; ++k) {
            dataOut.writeInt(openLinks[k]);
         }

         for(int k = 0; k < 11; ++k) {
            dataOut.writeByte(itemStock[k]);
         }

         for(int k = 0; k < 7; ++k) {
            dataOut.writeByte(doorCounters[k]);
         }

         for(int k = 0; k < 7; ++k) {
            dataOut.writeInt(bestScores[k]);
         }

         for(int k = 0; k < 7; ++k) {
            dataOut.writeInt(gateTable[k]);
         }

         dataOut.writeInt(avatarPartA);
         dataOut.writeInt(avatarPartB);

         for(int k = 0; k < 5; ++k) {
            dataOut.writeInt(upgradesOwned[k]);
         }

         for(int k = 0; k < 8; ++k) {
            dataOut.writeInt(inventorySlots[k]);
         }

         dataOut.writeInt(keyBase);
         dataOut.writeInt(leftOwned);
         dataOut.writeInt(rightOwned);
         dataOut.writeInt(achievementMask);
         dataOut.writeInt(availableMask);
         dataOut.writeInt(cellTotal);
         byte[] data = outputBuffer.toByteArray();
         outputBuffer = null;
         dataOut = null;
         // The record is written only after every field has been serialized. Any exception before
         // this point skips the write and leaves the previously stored record unchanged.
         writeRecord("col", data);
      } catch (Exception e) {
      }
   }

   private static void setPhase(int newPhase, int limit) {
      // Phase setup applies only when playType is 2. In any other mode the call does nothing.
      if(playType == 2) {
         turn = 0;
         isConfirming = false;
         goalAchieved = false;
         phaseRunning = true;
         phase = newPhase;
         isPhaseActive = false;
         switch(newPhase) {
         case 0:
            pausePage = limit;
            break;
         case 1:
            rowCount = limit;
            repeatCount = 0;
            repeatStep = 0;
            break;
         case 2:
            rowCount = limit;
            break;
         case 3:
            bonusKind = limit;
            break;
         case 4:
            // Phase 4 takes no limit and returns before any state beyond the shared resets is
            // changed.
            return;
         case 5:
            maxTurns = limit;
         }

      }
   }

   private static void advancePhase(int delta) {
      if(phaseRunning) {
         turn += delta;
         if(!isConfirming && !goalAchieved) {
            int column = 0;
            switch(phase) {
            case 0:
               if(turn >= pausePage) {
                  isConfirming = true;
               }
               break;
            case 1:
               for(column = 0; column < 8; ++column) {
                  // Each row of the board holds 8 cells, so the index is rowCount * 8 + column.
                  // For example, row 2, column 3 is cell 19.
                  int cell = (rowCount << 3) + column;
                  if(cellValue(cell) != -1 && cellValue(cell) != 48) {
                     isConfirming = true;
                     isPhaseActive = true;
                     // The two counters measure the distance, in steps of 150, from the first
                     // occupied column to the left and right edges. For column 0 that gives 75 and
                     // 1125.
                     repeatCount = (column + 1) * 150 - 75;
                     repeatStep = (8 - column) * 150 - 75;
                     break;
                  }
               }
               break;
            case 2:
               // The phase completes once all 8 cells of the row report -1 from cellValue.
               for(column = 0; column < 8 && cellValue((rowCount << 3) + column) == -1; ++column) {
               }

               if(column == 8) {
                  isConfirming = true;
               }
               break;
            case 3:
               if(coinCount >= bonusKind) {
                  goalAchieved = true;
               }
               break;
            case 5:
               // Case 5 falls through into case 4, which does nothing.
               if(beatCount > maxTurns) {
                  isConfirming = true;
               }
            case 4:
            }
         }

         if(isPhaseActive) {
            // The flash sweep ends once both counters have run down to 0.
            if(repeatCount == 0 && repeatStep == 0) {
               isPhaseActive = false;
               return;
            }

            repeatCount -= delta;
            repeatStep -= delta;
            int y = boardTop + (rowCount + 1) * 24;
            if(repeatCount < 0) {
               repeatCount = 0;
            } else {
               // Every 150 counter units moves the flash 25 pixels. The left sweep starts at x =
               // 20 and the right sweep ends at x = 220.
               int x = 20 + 25 * repeatCount / 150;
               spawnFlash(x, y);
            }

            if(repeatStep < 0) {
               repeatStep = 0;
               return;
            }

            spawnFlash(220 - 25 * repeatStep / 150, y);
         }
      }

   }

   private static void setColumnMode(int key) {
      // Key 2069 opens the dialog directly on the two-list screen, columnMode 2. Every other key
      // opens it on the chooser.
      if(key == 2069) {
         columnMode = 2;
      } else {
         columnMode = 0;
      }

      ready = false;
   }

   private static void buildScreen() {
      ready = false;
      resetWidgets();
      if(columnMode == 1) {
         layoutItem(3, 11, true, false, 5, 20, 30, 59, 180, 80);
         resetItemSpeed(3, 1536);
         setItemSpeed(3, 300);
         addButton(6, null, 5, 20, 10, 59, 220, 80);
         focusById(3);
         showMessage(texts[251]);
         setMessageStyle(0);
         messageMargins[0] = 126;
         messageMargins[1] = 102;
         messageMargins[2] = 26;
         messageMargins[3] = 26;
         setMessageMargins(messageMargins, 15);
         messagePanel[10] = 0;
         dialog[10] = 0;
         ready = true;
      } else if(columnMode == 2) {
         // Both lists are sized to 3 + keyBase + 1 entries and sit 46 pixels apart vertically,
         // inside a block of 90 + 20 + 16 pixels that is centred on the 300-pixel screen beneath
         // the title font.
         layoutItem(4, 3 + keyBase + 1, true, false, 5, 20, 30, (300 - (getFontHeight(8196) + 90 + 20 + 16) >> 1) + getFontHeight(8196) + 30, 180, 80);
         snapItem(4, avatarPartA);
         setItemSpeed(4, 300);
         layoutItem(5, 3 + keyBase + 1, true, false, 5, 20, 30, (300 - (getFontHeight(8196) + 90 + 20 + 16) >> 1) + getFontHeight(8196) + 30 + 16 + 30, 180, 80);
         snapItem(5, avatarPartB);
         setItemSpeed(5, 300);
         resetItemSpeed(4, 1536);
         resetItemSpeed(5, 1536);
         focusById(4);
      } else if(columnMode == 3) {
         layoutItem(9, 5, true, false, 5, 20, 30, 59, 180, 80);
         resetItemSpeed(9, 1536);
         setItemSpeed(9, 300);
         focusById(9);
         closeDialog();
         showMessage(texts[262]);
         setMessageStyle(0);
         messageMargins[0] = 166;
         messageMargins[1] = 56;
         messageMargins[2] = 26;
         messageMargins[3] = 26;
         setMessageMargins(messageMargins, 15);
         messagePanel[10] = 0;
         dialog[10] = 0;
         ready = true;
      }

      if(columnMode != 0) {
         int leftX = 0;
         int leftY = 0;
         int rightX = 0;
         int rightY = 0;
         if(columnMode == 1) {
            leftX = 10;
            leftY = 74;
            rightX = 230;
            rightY = 74;
         } else if(columnMode == 2) {
            leftX = 10;
            leftY = (300 - (getFontHeight(8196) + 90 + 20 + 16) >> 1) + getFontHeight(8196) + 30 + getImageHeight(494) / 4;
            rightX = 230;
            rightY = (300 - (getFontHeight(8196) + 90 + 20 + 16) >> 1) + getFontHeight(8196) + 30 + getImageHeight(494) / 4;
         } else if(columnMode == 3) {
            leftX = 10;
            leftY = 78;
            rightX = 230;
            rightY = 78;
         }

         if(columnMode == 2) {
            int firstRowY = (300 - (getFontHeight(8196) + 90 + 20 + 16) >> 1) + getFontHeight(8196) + 30 + (getImageHeight(494) >> 1);
            addButton(10, null, 5, 3, 10, firstRowY, 42, 42);
            addButton(11, null, 5, 3, 230, firstRowY, 42, 42);
            int secondRowY = (300 - (getFontHeight(8196) + 90 + 20 + 16) >> 1) + getFontHeight(8196) + 30 + 16 + 30 + (getImageHeight(502) >> 1);
            addButton(12, null, 5, 3, 10, secondRowY, 42, 42);
            addButton(13, null, 5, 3, 230, secondRowY, 42, 42);
         } else {
            addButton(10, null, 5, 3, leftX, leftY, 42, 42);
            addButton(11, null, 5, 3, rightX, rightY, 42, 42);
         }

         navigationEnabled = true;
      } else {
         navigationEnabled = false;
      }
   }

   private static void refreshDialog() {
      if(columnMode == 1 || columnMode == 3) {
         // The sound and relabel run only when the selection differs from lastChoice, so holding a
         // position does not retrigger them.
         currentChoice = selectedIndexOf(columnMode == 1?3:9);
         if(lastChoice != currentChoice) {
            playSound(2, 1, 1);
            if(columnMode == 1) {
               closeDialog();
               // Labels start at index 251 for mode 1 and at index 262 for mode 3. The selection
               // index must stay inside the strings array of 267 entries.
               showMessage(texts[251 + currentChoice]);
               setMessageStyle(0);
               messageMargins[0] = 126;
               messageMargins[1] = 102;
               messageMargins[2] = 26;
               messageMargins[3] = 26;
               setMessageMargins(messageMargins, 15);
               messagePanel[10] = 0;
               dialog[10] = 0;
            } else if(columnMode == 3) {
               closeDialog();
               showMessage(texts[262 + currentChoice]);
               setMessageStyle(0);
               messageMargins[0] = 166;
               messageMargins[1] = 56;
               messageMargins[2] = 26;
               messageMargins[3] = 26;
               setMessageMargins(messageMargins, 15);
               messagePanel[10] = 0;
               dialog[10] = 0;
            }

            lastChoice = currentChoice;
         }
      }

   }

   private static String dialogLabel(int index) {
      return index == 0?texts[247]:(index == 1?texts[248]:(index == 2?texts[249]:null));
   }

   private static void handleKey(int key, int delta) {
      boolean isBack = key == 4;
      boolean isSelect = key == 1 || key == 3;
      boolean isMove = key == 2;
      if(isSelect && columnMode == 2) {
         commitAvatarParts();
      } else if(columnMode != 2 && isBack) {
         cursorReset = true;
      } else {
         if(columnMode == 0) {
            if(isMove) {
               // wrap the choice into 0..2
               chooserOption = (byte)((chooserOption + delta) % 3);
               // Java's % can return a negative result, so a negative value is shifted back into
               // the range 0..2.
               if(chooserOption < 0) {
                  chooserOption += 3;
               }
            } else if(isSelect) {
               if(chooserOption == 0) {
                  columnMode = 1;
                  buildScreen();
                  return;
               }

               if(chooserOption == 1) {
                  columnMode = 2;
                  buildScreen();
                  return;
               }

               if(chooserOption == 2) {
                  columnMode = 3;
                  buildScreen();
               }
            }
         } else {
            if(columnMode == 1) {
               if(isSelect) {
                  handleKeyAction(3);
                  return;
               }
            } else if(columnMode == 3 && isSelect) {
               handleKeyAction(9);
            }

         }
      }
   }

   private static void handleBack(int actualKey) {
      if(cursorReset) {
         cursorReset = false;
         // The dialog closes and saves from the chooser, or from the two-list screen when it was
         // opened with key 2069. Any other sub-screen returns to the chooser instead.
         if(columnMode == 0 || actualKey == 2069 && columnMode == 2) {
            saveState();
            popScreen();
            resetWidgets();
            if(actualKey == 2069 && markSecondary) {
               gameTime = 0;
               returnToWorldMap();
               return;
            }
         } else if(columnMode == 1 || columnMode == 2 || columnMode == 3) {
            columnMode = 0;
            closeDialog();
            clearPanels();
            buildScreen();
         }
      }

   }

   // Spawns one frame of the goal-row flash sweep at screen x, y (4-frame flash, 200 ms).
   private static void spawnFlash(int x, int y) {
      spawnObject(25, 200, x << 12, y << 12, 0, 0, 0);
   }

   // Returns to the world map after the avatar screen, keeping the map camera.
   private static void returnToWorldMap() {
      needsRedraw2 = true;
      showScreen(2101, true);
   }

    /**
     * Draws one of four horizontally scrolling selectors (kind 3, 4, 5 or 9) showing the entry at
     * index and two neighbours on each side, 70 pixels apart. value with bits is the fractional
     * scroll offset: value * 70 >> bits, so with bits 12 and value 2048 entries shift left by 35
     * pixels. The caller's clip rectangle is saved first and restored at the end.
     */
    private static void drawNumberWheel( int kind, int index, int value, int bits, int yOff ) {
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipW = clipWidth;
        int savedClipH = clipHeight;
        if( kind == 3 ) {
            setClipRect(20, 29, 200, 261);
            int rowY = yOff + ( getImageHeight(6) >> 1 );
            for( int k = index - 2; k <= index + 2; ++k ) {
                // Horizontal offset of entry k from the centre column at x 120; only the centred
                // entry reaches exactly 0 once the scroll offset is 0.
                int entryX = ( k - index ) * 70 - ( value * 70 >> bits );
                int level;
                // Java's % keeps the sign of the dividend, so a negative k would give a negative
                // remainder; adding 11 wraps it into 0..10 so the selector loops around.
                if( ( level = k % 11 ) < 0 ) {
                    level += 11;
                }
                // Entry 10 uses image 16 instead of 6 + 10, so images 6..15 cover entries 0..9.
                if( level == 10 ) {
                    drawFrame(16, entryX + 120, rowY, Graphics.HCENTER | Graphics.VCENTER, 0);
                } else {
                    drawFrame(level + 6, entryX + 120, rowY, Graphics.HCENTER | Graphics.VCENTER, 0);
                }
                // The price button appears only while the centred entry is at rest, not
                // mid-scroll.
                if( k == index && entryX == 0 ) {
                    int cost = costs[level];
                    // Button width is the text width plus 8 pixels on the left and 5 on the right;
                    // a width of 40 puts the button at x (240 - 40) >> 1 = 100, centred on the
                    // 240-wide screen.
                    int buttonWidth = 8 + getStringWidth(5, new StringBuffer().append("").append(cost).toString()) + 5;
                    drawFrame(492, 240 - buttonWidth >> 1, 90 + ( getFontHeight(5) >> 1 ), Graphics.VCENTER | Graphics.LEFT, 0);
                    drawString(5, new StringBuffer().append("").append(cost).toString(), buttonWidth + 240 >> 1, 90, Graphics.TOP | Graphics.RIGHT);
                }
            }
        } else if( kind == 4 ) {
            // The clip box is vertically centred in a 300-pixel height on a block of the font
            // height plus 126 pixels.
            setClipRect(20, 300 - ( getFontHeight(8196) + 90 + 20 + 16 ) >> 1, 200, getFontHeight(8196) + 90 + 20 + 16);
            for( int k = index - 2; k <= index + 2; ++k ) {
                int entryX = ( k - index ) * 70 - ( value * 70 >> bits );
                int entry;
                // The selector wraps over 4 + keyBase entries, so raising keyBase lengthens it;
                // the wrapped value goes into 0..3 + keyBase in the same way as above.
                if( ( entry = k % ( 3 + keyBase + 1 ) ) < 0 ) {
                    entry += 3 + keyBase + 1;
                }
                int rowY = yOff + ( (short) getInlineImageSize(494) >> 1 );
                // Here the index is compared with the wrapped entry, not with k, so the box is
                // drawn at the centre for each visible copy whose wrapped value equals index while
                // this selector is active.
                if( entry == index && 4 == getFocusedId() ) {
                    drawCursorBox(120, rowY - 6);
                }
                drawAnchored(494, entryX + 120, rowY, Graphics.HCENTER | Graphics.VCENTER, 0);
                drawAnchored(493, entryX + 120, rowY, Graphics.HCENTER | Graphics.VCENTER, 0);
                // Entry 0 uses sprite 510; entries 1 and up use 494 + entry, so they follow the
                // frame sprite 494.
                if( entry == 0 ) {
                    drawAnchored(510, entryX + 120, rowY, Graphics.HCENTER | Graphics.VCENTER, 0);
                } else {
                    drawAnchored(entry + 494, entryX + 120, rowY, Graphics.HCENTER | Graphics.VCENTER, 0);
                }
            }
        } else if( kind == 5 ) {
            setClipRect(20, 300 - ( getFontHeight(8196) + 90 + 20 + 16 ) >> 1, 208, getFontHeight(8196) + 90 + 20 + 16);
            int rowY = yOff;
            for( int k = index - 2; k <= index + 2; ++k ) {
                int entryX = ( k - index ) * 70 - ( value * 70 >> bits );
                int entry;
                if( ( entry = k % ( 3 + keyBase + 1 ) ) < 0 ) {
                    entry += 3 + keyBase + 1;
                }
                if( entry == index && 5 == getFocusedId() ) {
                    drawCursorBox(120, rowY + 12);
                }
                drawAnchored(502, entryX + 120, rowY, Graphics.HCENTER | Graphics.VCENTER, 0);
                drawAnchored(entry + 502, entryX + 120, rowY, Graphics.HCENTER | Graphics.VCENTER, 0);
            }
        } else if( kind == 9 ) {
            setClipRect(20, 29, 200, 261);
            int rowY = yOff + ( getImageHeight(935) >> 1 );
            for( int k = index - 2; k <= index + 2; ++k ) {
                int entryX = ( k - index ) * 70 - ( value * 70 >> bits );
                int entry;
                // This selector always has 5 entries, matching upgradesOwned[0..4] and images
                // 935..939.
                if( ( entry = k % 5 ) < 0 ) {
                    entry += 5;
                }
                drawFrame(entry + 935, entryX + 120, rowY, Graphics.HCENTER | Graphics.VCENTER, 0);
                if( k == index && entryX == 0 ) {
                    // Entries that are not yet owned show the fixed price 200, which
                    // handleKeyAction also charges; owned entries show text texts[250] instead.
                    if( upgradesOwned[entry] == 0 ) {
                        String price = new StringBuffer().append("").append(200).toString();
                        int buttonWidth = 8 + getStringWidth(5, price) + 5;
                        drawFrame(492, 240 - buttonWidth >> 1, yOff + 39 + 5, Graphics.TOP | Graphics.LEFT, 0);
                        drawString(5, price, buttonWidth + 240 >> 1, yOff + 39 + 2, Graphics.TOP | Graphics.RIGHT);
                    } else {
                        drawString(3, texts[250], 120, yOff + 39 + 2, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
        }
        // Restores the caller's clip so that drawing after this call is not cut to the selector
        // box.
        setClipRect(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /**
     * Maps a key code to selector actions depending on columnMode. Codes 10 and 11 scroll the
     * mode's own selector and then also selector 4, because they fall through to the shared checks
     * below.
     */
    private static void handleKeyAction( int keyCode ) {
        // In mode 2 a press (Fire on either list) commits the current cursors and nothing else
        // happens.
        if( columnMode == 2 && keyForwarded ) {
            commitAvatarParts();
            return;
        }
        if( columnMode == 1 ) {
            if( keyCode == 3 ) {
                int group = selectedIndexOf(3);
                // A purchase needs heldItemCount under the cap and enough drawCount. The cap is 8
                // only when upgradesOwned[0] is 1 and either playType is 2 or screen 2064 is on top;
                // otherwise it is 4.
                if( heldItemCount < ( playType != 2 && currentScreen() != 2064 || upgradesOwned[0] != 1 ? 4 : 8 ) && drawCount >= costs[group] ) {
                    addHeldItem(group);
                    playSound(14, 1, 1);
                    // The cost is subtracted after addHeldItem, using the same group index that was
                    // checked.
                    drawCount -= costs[group];
                }
            } else if( keyCode == 10 ) {
                decrementItem(3);
            } else if( keyCode == 11 ) {
                incrementItem(3);
            }
        } else if( columnMode == 3 ) {
            if( keyCode == 9 ) {
                int entry = selectedIndexOf(9);
                // Each entry can be bought once, for 200, only if drawCount covers it.
                if( upgradesOwned[entry] == 0 && drawCount >= 200 ) {
                    upgradesOwned[entry] = 1;
                    playSound(14, 1, 1);
                    drawCount -= 200;
                }
            } else if( keyCode == 10 ) {
                decrementItem(9);
            } else if( keyCode == 11 ) {
                incrementItem(9);
            }
        }
        if( keyCode == 10 ) {
            decrementItem(4);
            return;
        }
        if( keyCode == 11 ) {
            incrementItem(4);
            return;
        }
        // Codes 12 and 13 only scroll selector 5.
        if( keyCode == 12 ) {
            decrementItem(5);
            return;
        }
        if( keyCode == 13 ) {
            incrementItem(5);
        }
    }

    /**
     * Copies the selections of selectors 4 and 5 into the cursor fields and flags that the cursor
     * was reset.
     */
    private static void commitAvatarParts() {
        avatarPartA = selectedIndexOf(4);
        avatarPartB = selectedIndexOf(5);
        cursorReset = true;
    }

    /**
     * Draws a 40x40 box with a black frame and a 2-pixel white inner border. The horizontal
     * position is fixed at x 100..140, which centres it on x 120, so unusedX is not used; y is
     * the centre y.
     */
    private static void drawCursorBox( int unusedX, int y ) {
        y -= 20;
        graphics.setColor(0);
        graphics.drawRect(100, y, 40, 40);
        graphics.drawRect(103, y + 2 + 1, 34, 34);
        graphics.setColor(0xffffff);
        graphics.fillRect(101, y + 1, 2, 38);
        graphics.fillRect(101, y + 1, 38, 2);
        graphics.fillRect(101, y + 40 - 2, 38, 2);
        graphics.fillRect(138, y + 1, 2, 38);
    }

    private static void updateUnlocks() {
        // Bit 17 makes this one-time action fire only once: it needs bit 0 set, no action running,
        // and zero offsets.
        if( !busy && ( achievementMask & 1 << 17 ) == 0 && ( achievementMask & 1 ) != 0 && ( offsetX3 == 0 && offsetY3 == 0 ) ) {
            achievementMask |= 1 << 17;
            startTutorial(17);
        }
        // A started level action ends the update for this call; during a celebration level actions
        // are not tried.
        if( !hasBonusHint && tryStartRoomTutorial(avatarRoom) ) {
            return;
        }
        if( currentScreen() == 2101 ) {
            // Each reward is granted once, guarded by flags[5] or flags[6]; inputBoxWidth picks
            // which one action 2162 shows.
            if( ( achievementMask & 0x80 ) != 0 && flags[5] != 1 ) {
                inputBoxWidth = 0;
                flags[5] = 1;
                pushScreen(2162);
                saveOptions();
            } else if( ( achievementMask & 0x400 ) != 0 && flags[6] != 1 ) {
                inputBoxWidth = 1;
                flags[6] = 1;
                pushScreen(2162);
                saveOptions();
            }
        }
        if( isRoomCleared(6) ) {
            tryStartStory(false);
        }
    }

    /**
     * Acts on the node under the cursor in the current level. Types below 7 and 15..19 start a
     * stage; 7 pushes action 2064; 10 and 11 jump the cursor to the node index stored in slot 10
     * or 8. Type 20 and types 8, 9, 12..14 do nothing here.
     */
    private static void enterNode() {
        int node = getGroupStart(avatarRoom) + avatarNode;
        int type = mapNodes[node * 11 + 2];
        // The stage reward starts from nothing on each node; finishLevel adds to it.
        stageReward = 0;
        if( type < 7 ) {
            gameMode = type;
            levelInMode = mapNodes[node * 11 + 3];
            playType = 2;
            guardianKind = -1;
            openStageIntro();
            return;
        }
        if( type > 14 && type < 21 ) {
            if( type == 15 || type == 16 || type == 17 || type == 18 || type == 19 ) {
                gameMode = mapNodes[node * 11 + 3];
                // guardianKind is 1..5 for types 15..19; -1 marks a plain stage.
                guardianKind = type - 14;
                resetEventAndDuel();
                playType = 2;
                openStageIntro();
                return;
            }
        } else {
            if( type == 7 ) {
                pushScreen(2064);
                return;
            }
            if( type == 10 ) {
                avatarNode = mapNodes[node * 11 + 10];
                cursorSnapPending = true;
                mapPanX = 1;
                return;
            }
            if( type == 11 ) {
                avatarNode = mapNodes[node * 11 + 8];
                cursorSnapPending = true;
                mapPanX = 1;
            }
        }
    }

    /**
     * Marks the cursor node as cleared. It pays the stage reward, plus 5 in mode 2 with
     * upgradesOwned[2] set. If the node's target link was still closed, it starts the reveal of the
     * matching cells. Finally it records the visit and link bits.
     */
    private static void markNodeCleared( boolean primary, boolean secondary ) {
        int node = getGroupStart(avatarRoom) + avatarNode;
        int nodeX = mapNodes[node * 11];
        int nodeY = mapNodes[node * 11 + 1];
        idleTicks = nodeX;
        panelHeight = nodeY;
        markSecondary = secondary;
        drawCount += stageReward + ( playType == 2 && upgradesOwned[2] == 1 ? 5 : 0 );
        selectedNode = node;
        int group = getGroup(node);
        int target = mapNodes[node * 11 + 6];
        int linkA = mapNodes[node * 11 + 4];
        int linkB = mapNodes[node * 11 + 5];
        // Links that are not yet open are set to -1, so that no cell index can match them below.
        if( !isLinkOpen(group, linkA) ) {
            linkA = -1;
        }
        if( !isLinkOpen(group, linkB) ) {
            linkB = -1;
        }
        if( !isLinkOpen(group, target) ) {
            // Resets every cell: cells of this group on the target link become 0 and all others
            // become -1; open neighbouring links are then marked 64 and revealed. Both passes
            // assume cellData and nodeData hold 2891 entries.
            for( int cell = 0; cell < 2891; cell++ ) {
                // cellData packs the group in bits 8..15 and the link in bits 16..23.
                int cellGroup = cellData[cell] >> 8 & 0xff;
                int cellLink = cellData[cell] >> 16 & 0xff;
                if( group == cellGroup && target == cellLink ) {
                    nodeData[cell] = 0;
                } else {
                    nodeData[cell] = -1;
                }
            }
            for( int cell = 0; cell < 2891; cell++ ) {
                int cellGroup = cellData[cell] >> 8 & 0xff;
                int cellLink = cellData[cell] >> 16 & 0xff;
                if( group == cellGroup && ( linkA == cellLink && isLinkOpen(cellGroup, cellLink) || linkB == cellLink && isLinkOpen(cellGroup, cellLink) ) ) {
                    nodeData[cell] = 64;
                    spreadToNeighbors(cell);
                }
            }
            spreadProgress = 0;
            menuScroll = group;
            spreadActive = true;
            spreadParticleTimer = 0;
            spreadParticleBudget = 500;
            isHighlightDisabled = true;
            // Mode 2 clears do not raise cellTotal.
            if( gameMode != 2 ) {
                cellTotal++;
            }
        }
        int selected = selectedNode;
        int selGroup = getGroup(selected);
        int selIndex = getIndexInGroup(selected);
        int selTarget = mapNodes[selected * 11 + 6];
        if( !isLinkOpen(selGroup, selTarget) ) {
            int start = getGroupStart(selGroup);
            // The last group runs up to node 89, the end of mapNodes.
            int end = selGroup >= 6 ? 89 : getGroupStart(selGroup + 1);
            for( int i = start; i < end; i++ ) {
                // Looks for the first node in the group of type 8 that touches the newly opened
                // link; it is stored in pushRemaining.
                if( ( mapNodes[i * 11 + 4] == selTarget || mapNodes[i * 11 + 5] == selTarget ) && mapNodes[i * 11 + 2] == 8 ) {
                    pushRemaining = i;
                    break;
                }
            }
        }
        // Must run after the isLinkOpen checks above, which need the link still closed to trigger
        // the reveal.
        openLinks[selGroup] |= 1 << selTarget;
        int bit = 1 << selIndex;
        // visitedBits holds two words per group: index 2g means visited and 2g+1 is the secondary
        // mark. Both are indexed by position in the group, so a group can have at most 32 nodes.
        visitedBits[selGroup << 1] |= bit;
        if( markSecondary ) {
            visitedBits[( selGroup << 1 ) + 1] |= bit;
        }
        int type;
        // Bonus nodes (types 15..19) and nodes 27 and 53 finish the level: all its links are
        // opened with MAX_VALUE, and the next level gets link bit 0 if it has none yet.
        if( ( type = mapNodes[selected * 11 + 2] ) > 14 && type <= 19 || selected == 27 || selected == 53 ) {
            unlockMask |= 1 << avatarRoom;
            openLinks[avatarRoom] = Integer.MAX_VALUE;
            if( avatarRoom < 6 && openLinks[avatarRoom + 1] < 1 ) {
                openLinks[avatarRoom + 1] = 1;
            }
        }
        mapPanX = 1;
    }

    /**
     * On the first call, it runs the bonus celebration and applies effects unless monsters are
     * pending. On later calls, it moves the cursor back off a bonus node that has not been visited
     * yet: one node back, or two for type 16.
     */
    private static void applyStageOutcomeOnMap( boolean isFirstTime ) {
        if( isFirstTime ) {
            int selected = selectedNode;
            int type;
            if( ( type = mapNodes[selected * 11 + 2] ) > 14 && type <= 19 || selected == 27 || selected == 53 ) {
                int nodeX = mapNodes[selected * 11];
                int nodeY = mapNodes[selected * 11 + 1];
                if( type > 14 && type <= 19 ) {
                    int bonus = type - 14;
                    if( bonus == 1 ) {
                        for( int i = 0; i < 40; ++i ) {
                            // Node coordinates are scaled by 182/256, about 0.71, and added to the
                            // camera's integer part; positions use 12 fractional bits.
                            int px = ( cameraX >> 12 ) + ( nodeX * 182 >> 8 );
                            int py = ( cameraY >> 12 ) + ( nodeY * 182 >> 8 );
                            spawnObject(30, 300, ( px << 12 ) - ( 17 << 12 ) + ( nextRandom() % 35 << 12 ),
                                    ( py << 12 ) - ( nextRandom() % 35 << 12 ), -2048 * 35 - 2048 * ( nextRandom() % 35 ), 0, 0);
                        }
                    }
                    hasBonusHint = true;
                    // The beaten guardian's card is the one that lifts; set here, after the return
                    // to the map cleared it (resetEventAndDuel), not when the node was marked.
                    focusedIndex = bonus;
                    playSound(15, 1, 1);
                    bonusHintValue = 0;
                }
            }
            if( !spreadActive ) {
                applyNodeEffects();
            }
            return;
        }
        int node = getGroupStart(avatarRoom) + avatarNode;
        int type;
        // Types 15..19 written out, equal to 14 < type <= 19 elsewhere.
        if( ( ( type = mapNodes[node * 11 + 2] ) == 15 || type == 16 || type == 17 || type == 18 || type == 19 ) && !isVisited(node, 1) ) {
            node--;
            if( type == 16 ) {
                node--;
            }
            selectedNode = node;
            idleTicks = mapNodes[node * 11];
            panelHeight = mapNodes[node * 11 + 1];
            avatarNode = getIndexInGroup(node);
        }
    }

    private static void applyNodeEffects() {
        int selected = selectedNode;
        int group = getGroup(selected);
        int type;
        if( ( type = mapNodes[selected * 11 + 2] ) > 14 && type <= 19 || selected == 27 || selected == 53 ) {
            tryStartRoomTutorial(group);
        }
        // Promotes the pending node found during selection, and clears the pending value so it is
        // not handled twice.
        highlightedNode = pushRemaining;
        pushRemaining = -1;
        highlightTimeLeft = 2000;
        int node = getGroupStart(avatarRoom) + avatarNode;
        int target = mapNodes[node * 11 + 6];
        if( isLinkOpen(avatarRoom, target) ) {
            int level = avatarRoom;
            int start = getGroupStart(level);
            int end = level >= 6 ? 89 : getGroupStart(level + 1);
            for( int other = start; other < end; ++other ) {
                if( mapNodes[other * 11 + 4] == target || mapNodes[other * 11 + 5] == target ) {
                    int linkedType;
                    if( ( linkedType = mapNodes[other * 11 + 2] ) == 7 ) {
                        tryShowTip(27);
                    } else if( linkedType == 8 ) {
                        // Hint 26 is shown only while dialog[9] is -1 or lower.
                        if( dialog[9] <= -1 ) {
                            tryShowTip(26);
                        }
                    } else if( linkedType == 15 ) {
                        tryShowTip(8);
                    }
                }
            }
        }
    }

    private static void spawnParticles( int nodeId ) {
        if( nodeId > -1 ) {
            // Converts node coordinates to the 12-bit fixed-point world scale, e.g. x 100 gives
            // (100*182>>8) = 71, then 71<<12.
            int x = mapNodes[nodeId * 11] * 182 >> 8 << 12;
            int y = mapNodes[nodeId * 11 + 1] * 182 >> 8 << 12;
            spawnObject(20, 1200, x - 81920 + ( nextRandom() % 40 << 12 ), y + 40960 - ( nextRandom() % 20 << 12 ),
                    -245760 - ( 3 * ( nextRandom() % 20 ) << 12 ), 200, 0);
        }
    }

    private static boolean hasNodeLink( int node ) {
        int group = getGroup(node);
        return isLinkOpen(group, mapNodes[node * 11 + 4]) || isLinkOpen(group, mapNodes[node * 11 + 5]);
    }

    /**
     * Nodes 0..88 are split into seven groups that start at 0, 8, 17, 28, 41, 54 and 70. Values
     * above 6 return the end, 89; negative values return 0. This must stay in step with getGroup
     * and getIndexInGroup.
     */
    private static int getGroupStart( int group ) {
        if( group == 1 ) {
            return 8;
        } else if( group == 2 ) {
            return 17;
        } else if( group == 3 ) {
            return 28;
        } else if( group == 4 ) {
            return 41;
        } else if( group == 5 ) {
            return 54;
        } else if( group == 6 ) {
            return 70;
        } else {
            if( group > 6 ) {
                return 89;
            }
            return 0;
        }
    }

    private static int getGroup( int node ) {
        if( node < 8 ) {
            return 0;
        } else if( node < 17 ) {
            return 1;
        } else if( node < 28 ) {
            return 2;
        } else if( node < 41 ) {
            return 3;
        } else if( node < 54 ) {
            return 4;
        } else if( node < 70 ) {
            return 5;
        } else {
            return 6;
        }
    }

    private static int getIndexInGroup( int node ) {
        if( node < 8 ) {
            return node;
        } else if( node < 17 ) {
            return node - 8;
        } else if( node < 28 ) {
            return node - 17;
        } else if( node < 41 ) {
            return node - 28;
        } else if( node < 54 ) {
            return node - 41;
        } else if( node < 70 ) {
            return node - 54;
        } else {
            return node - 70;
        }
    }

    /**
     * Type 1 needs only the visited bit; any other type also needs the secondary bit.
     */
    private static boolean isVisited( int nodeId, int type ) {
        int group = getGroup(nodeId);
        int index = getIndexInGroup(nodeId);
        if( type == 1 ) {
            if( ( visitedBits[group << 1] & 1 << index ) != 0 ) {
                return true;
            }
        } else if( ( visitedBits[group << 1] & 1 << index ) != 0 && ( visitedBits[( group << 1 ) + 1] & 1 << index ) != 0 ) {
            return true;
        }
        return false;
    }

    /**
     * An index of -1 marks a closed or absent link and is never set. Indices above 31 wrap,
     * because Java masks shift counts to 5 bits.
     */
    private static boolean isLinkOpen( int group, int index ) {
        if( index != -1 && ( 1 << index & openLinks[group] ) == 1 << index ) {
            return true;
        }
        return false;
    }

    /**
     * Level 0 is only reachable while it is the current level; level n > 0 is also reachable once
     * level n-1 has its unlock bit.
     */
    private static boolean canAccess( int level ) {
        if( level == 0 ) {
            return avatarRoom == level;
        }
        return isRoomCleared(level - 1) || avatarRoom == level;
    }

    private static boolean isRoomCleared( int room ) {
        if( ( unlockMask & 1 << room ) == 1 << room ) {
            return true;
        }
        return false;
    }

    private static void resetTutorialState() {
        inputState = 0;
        messageIndex = 0;
        messageCount = 0;
        actionSlot = 0;
        stateStartTime = 0;
        busy = false;
        replayAllowed = false;
        overlaysHidden = false;
        frameAccum = 0;
    }

    private static void openTutorialPages() {
        messageCount = pageCountFor(actionSlot);
        if( actionSlot != 0 && actionSlot != 1 && !isCheckpoint(actionSlot) ) {
            drawMessage(actionSlot);
            if( pageCountFor(actionSlot) > 1 ) {
                ++keyBase;
            }
        }
        stateStartTime = gameTime;
        frameAccum = 0;
    }

    private static void startTutorial( int slot ) {
        actionSlot = slot;
        messageIndex = 0;
        if( slot == 1 ) {
            inputState = 1;
        } else {
            // The return value is ignored; every slot other than 1 starts in input state 2.
            isCheckpoint(slot);
            inputState = 2;
        }
        stateStartTime = gameTime;
        messageCount = pageCountFor(slot);
        busy = true;
        pushScreen(2149);
    }

    /**
     * Each of the phases starts at most once, recorded in achievementMask bit 0 or bit 1. The
     * second phase also needs bit 16.
     */
    private static boolean tryStartStory( boolean firstPhase ) {
        if( busy ) {
            return false;
        }
        int bit = firstPhase ? 0 : 1;
        if( !firstPhase && ( achievementMask & 0x10000 ) == 0 ) {
            return false;
        }
        if( ( achievementMask & 1 << bit ) == 0 ) {
            achievementMask |= 1 << bit;
            if( firstPhase ) {
                startTutorial(0);
                replayAllowed = true;
            } else {
                stopMusic();
                playMusic(7, 0);
                startTutorial(1);
            }
            return true;
        }
        return false;
    }

    /**
     * Starts at most one tutorial action per call, using ids 2..16 from mapLevelToIndex(type)*3 +
     * setIndex, each once via achievementMask. Set 1 is never tried; set 0 runs only with
     * avatarRoom under 110, with the cursor at the group start and zero offsets.
     */
    private static boolean tryStartRoomTutorial( int type ) {
        if( busy ) {
            return false;
        }
        for( int setIndex = 0; setIndex < 3; setIndex++ ) {
            if( setIndex == 0 && avatarRoom < 110 || setIndex == 2 ) {
                if( setIndex == 0 ) {
                    if( avatarNode != 0 || offsetX3 != 0 || offsetY3 != 0 ) {
                        continue;
                    }
                    if( type == 3 || type == 5 ) {
                        return false;
                    }
                }
                if( setIndex == 2 ) {
                    if( !isRoomCleared(type) ) {
                        return false;
                    }
                    if( ( type == 2 || type == 3 ) && !isRoomCleared(3) ) {
                        return false;
                    }
                    if( ( type == 4 || type == 5 ) && !isRoomCleared(5) ) {
                        return false;
                    }
                }
                int actionId = 2 + mapLevelToIndex(type) * 3 + setIndex;
                if( ( achievementMask & 1 << actionId ) == 0 && actionId >= 2 && actionId <= 16 ) {
                    achievementMask |= 1 << actionId;
                    startTutorial(actionId);
                    return true;
                }
            }
        }
        return false;
    }

    private static void updateTutorial( int deltaT ) {
        // Time spent in the current input state, measured from stateStartTime in gameTime units.
        final int timeInState = gameTime - stateStartTime;
        if( actionSlot == 0 ) {
            int step = -1;
            if( inputState == 2 ) {
                if( dialog[9] <= -1 ) {
                    drawMessage(actionSlot);
                }
            } else if( inputState == 1 ) {
                step = 4;
            } else if( inputState == 3 ) {
                step = 1;
            } else if( inputState == 4 ) {
                finishTutorial();
            }
            if( step != -1 ) {
                inputState = step;
                stateStartTime = gameTime;
            }
        } else if( actionSlot == 1 ) {
            int step = -1;
            if( inputState == 1 ) {
                // Slot 1 waits 15000 time units before moving to state 2.
                if( timeInState >= 15000 ) {
                    step = 2;
                }
            } else if( inputState == 2 ) {
                if( dialog[9] <= -1 ) {
                    drawMessage(actionSlot);
                }
            } else if( inputState == 4 ) {
                finishTutorial();
            }
            if( step != -1 ) {
                inputState = 2;
                stateStartTime = gameTime;
            }
        } else {
            if( isCheckpoint(actionSlot) ) {
                if( inputState == 2 ) {
                    if( dialog[9] <= -1 ) {
                        drawMessage(actionSlot);
                    }
                    moveObjects(deltaT);
                    cameraX = transitionCameraX;
                    cameraY = transitionCameraY;
                    cameraX += mapPanX;
                    cameraY += mapPanY;
                    clampMapCamera();
                    frameAccum += deltaT;
                    // Offsets ease toward 0 in fixed 15-unit steps, so the speed does not depend
                    // on frame rate; leftover time carries over in frameAccum.
                    while( frameAccum >= 15 ) {
                        mapPanX = approach(mapPanX, 0, 32, 4096);
                        mapPanY = approach(mapPanY, 0, 32, 4096);
                        frameAccum -= 15;
                    }
                } else if( inputState == 4 ) {
                    finishTutorial();
                }
            } else if( inputState == 4 ) {
                finishTutorial();
            }
        }
    }

    private static void handleTutorialKey(int action) { boolean skip = action == 4; boolean confirm = action == 1 || action == 3;
        // A visible overlay on a checkpoint slot skips the paging and resolves at once.
        if(dialog[9] > -1 && isCheckpoint(actionSlot))
        {
            finishTutorial();
            return;
        }
        if(confirm)
            if(inputState == 4)
                finishTutorial();
            else
            if(inputState == 2)
                drawMessage(actionSlot);
            else
            {
                inputState = nextTutorialState();
                stateStartTime = gameTime;
            }
        if(skip)
            finishTutorial();
    }

    private static void drawMessage(int slot)
    {
        if(dialog[9] > -1)
            closeDialog();
        // When the pages run out, this advances the phase instead of drawing.
        if(messageIndex >= messageCount)
        {
            inputState = nextTutorialState();
            stateStartTime = gameTime;
            return;
        }
        // Pick the text line for the current slot and page of the message
        int index;
        // Slot 0 pages from line 146, and slot 17 always uses line 145; slots 2 to 16 get one
        // extra line for each group of three, so slot 5 with page 0 maps to 5 + 147 + 1 = 153.
        if(slot == 0)
            index = 146 + messageIndex;
        else
        if(slot == 17)
            index = 145;
        else
        {
            int group = 0;
            if(slot >= 2 && slot <= 16)
                group = (slot - 2) / 3;
            index = slot + 147 + messageIndex + group;
        }
        showMessage(texts[index]);
        // Checkpoint slots lay out a response row instead of playing the page sound.
        if(isCheckpoint(slot))
        {
            setMessageStyle(4);
            messageMargins[0] = 30;
            messageMargins[1] = 150;
            messageMargins[2] = 24;
            messageMargins[3] = 24;
            setMessageMargins(messageMargins, 15);
            dialog[10] = 0;
            messagePanel[10] = 0;
        } else
        {
            playSound(4, 1, 1);
        }
        messageIndex++;
    }

    private static boolean isMapTutorialScreen(int screen){
        if(screen == 2149)
        {
            if(actionSlot > 1)
                return true;
            return false;
        }
        return false;
    }

    private static int pageCountFor(int slot){
        switch(slot)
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
     * else ends at phase 4, which finishTutorial handles.
     */
    private static int nextTutorialState(){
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

    private static void finishTutorial(){
        needsRedraw2 = true;
        busy = false;
        overlaysHidden = false;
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
            avatarNode = transitionTarget;
            cameraX = transitionStartX;
            cameraY = transitionStartY;
            restoreCheckpoint();
        } else
        if(actionSlot > 2 && actionSlot <= 16 || actionSlot == 17)
        {
            clearPanels();
            playSound(5, 1, 1);
            popScreen();
            if(actionSlot == 4 || actionSlot == 7 || actionSlot == 10 || actionSlot == 13 || actionSlot == 17)
            {
                markSecondary = false;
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

    private static boolean isCheckpoint(int slot){
        return slot == 3 || slot == 6 || slot == 9 || slot == 12 || slot == 15;
    }

    /**
     * Once the meter progress (previousNode) passes dragRange, the active meter stops; a type 1
     * meter then ends editing, while a type 0 meter stays in editing.
     */
    private static void stepItemMenuAnim(int elapsed){
        if(editing)
        {
            previousNode += elapsed;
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

    private static void startItemMenuAnim(boolean staysEditing){
        previousNode = 0;
        dragMode = 1;
        if(staysEditing)
        {
            dragType = 0;
            dragRange = 250;
        } else
        {
            dragType = 1;
            dragRange = 150;
        }
        meterTarget = -1;
        placingMagic = false;
    }

    private static void openItemMenu(boolean queueTarget){
        if(queueTarget && meterTarget > -1)
            addHeldItem(meterTarget);
        // keyMap receives each index repeated itemStock[index] times, in index order; keyMap must
        // hold at least the sum of the first 11 counts.
        int count = 0;
        for(int index = 0; index < 11; index++)
            if(itemStock[index] > 0)
            {
                for(int n = itemStock[index]; n > 0; n--)
                {
                    keyMap[count] = index;
                    count++;
                }

            }

        if(count > 0)
        {
            cursorMax = 3;
            itemCol = 1;
            itemRow = 1;
            startItemMenuAnim(true);
            editing = true;
        }
    }

    private static void addHeldItem(int index){
        // heldItemCount counts all queued entries across itemStock; removeHeldItem lowers it and clears
        // the Items label once it reaches zero.
        heldItemCount++;
        itemStock[index]++;
        int entry = index + 1;
        // Eight slots are available in the extended mode, four otherwise
        for(int slot = 0; slot < ((playType == 2 || currentScreen() == 2064) && upgradesOwned[0] == 1 ? 8 : 4); slot++)
            if(inventorySlots[slot] == 0)
            {
                inventorySlots[slot] = entry;
                return;
            }

    }

    private static boolean removeHeldItem(int index){
        if(itemStock[index] > 0)
        {
            itemStock[index]--;
            heldItemCount--;
            if(heldItemCount <= 0)
                leftSoftKeyLabel = -1;
            int entry = index + 1;
            // The bound must match the one in addHeldItem, or an entry added in extended mode could
            // be left behind in the slots.
            for(int slot = 0; slot < ((playType == 2 || currentScreen() == 2064) && upgradesOwned[0] == 1 ? 8 : 4); slot++)
            {
                if(inventorySlots[slot] != entry)
                    continue;
                int start = slot;
                // tail counts the slots from the match to the array end; the first loop shifts the
                // later entries left by one and the second clears only the last of those tail slots.
                int tail = inventorySlots.length - start;
                for(int n = 0; n < tail - 1; n++)
                    inventorySlots[start + n] = inventorySlots[start + n + 1];

                for(int n = tail - 1; n < tail; n++)
                    inventorySlots[start + n] = 0;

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

    private static void awardBonus(int tier){
        pendingScore += 500;
        scoreRollTime = 0;
        switch(tier)
        {
        case 0:
            enqueueMessage(98, 150, -1);
            markAwardEarned(0);
            break;

        case 1:
            enqueueMessage(99, 150, -1);
            markAwardEarned(1);
            break;

        case 2:
            enqueueMessage(100, 150, -1);
            markAwardEarned(2);
            break;
        }
    }

    private static void startBonusFlash(){
        if(!isWeatherWarning())
        {
            flashColorIndex = 3;
            flashType = 6;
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
                roundAwardMask |= 4;
                awardBonus(2);
                playSound(30, 1, 1);
            } else
            if(cleared >= 30)
            {
                chosenOption = 1;
                roundAwardMask |= 2;
                awardBonus(1);
                playSound(30, 1, 1);
            } else
            if(cleared >= 20)
            {
                chosenOption = 0;
                roundAwardMask |= 1;
                awardBonus(0);
                playSound(30, 1, 1);
            }
        }
        for(int bonus = 3; bonus < 6; bonus++)
            switch(bonus)
            {
            default:
                break;

            case 3:
                if(gameMode == 2)
                    break;
                boolean allReady = false;
                if(flagE)
                {
                    allReady = false;
                } else
                {
                    allReady = true;
                    int cell = 0;
                    // The all-solved result is cached in flagE, so once set this bonus
                    // cannot fire again; that same cached value then makes allReady false.
                    do
                    {
                        if(cell >= boardLimit())
                        {
                            flagE = true;
                            break;
                        }
                        if(cellValue(cell) != -1 && !isMarkedForRemoval(cell))
                        {
                            allReady = false;
                            break;
                        }
                        cell++;
                    } while(true);
                }
                if(allReady)
                {
                    chosenOption = bonus;
                    roundAwardMask |= 1 << bonus;
                    pendingScore += 500;
                    scoreRollTime = 0;
                    enqueueMessage(101, 150, -1);
                    markAwardEarned(3);
                    startBonusFlash();
                    playSound(31, 1, 1);
                }
                break;

            case 4:
                // paletteIdx works as a five-entry ring of timestamps; (recentIndex - 5) % 5 is
                // the oldest of the last five, so five events within 4000 ms earn the bonus.
                if(gameMode != 2 && recentIndex >= 5 && animTick - paletteIdx[(recentIndex - 5) % 5] < 4000)
                {
                    chosenOption = bonus;
                    roundAwardMask |= 1 << bonus;
                    pendingScore += 500;
                    scoreRollTime = 0;
                    enqueueMessage(102, 150, -1);
                    markAwardEarned(4);
                    startBonusFlash();
                    clearRecentTimes();
                    playSound(31, 1, 1);
                }
                break;

            case 5:
                if(gameMode != 2 && recentCountTotal >= colorCount)
                {
                    int colours = colorCount;
                    int earliest = animTick;
                    int seen = 0;
                    for(int colour = 0; colour < colours; colour++)
                    {
                        int time = paletteTmp[colour];
                        if(time > 0)
                        {
                            seen++;
                            if(time < earliest)
                                earliest = time;
                        }
                    }

                    // This needs every colour seen at least once, with the earliest stored time no
                    // more than (colours - 1) seconds ago; for example, 4 colours must all fall
                    // within 3000 ms.
                    if(seen == colours && animTick - earliest < (colours - 1) * 1000)
                    {
                        chosenOption = bonus;
                        roundAwardMask |= 1 << bonus;
                        pendingScore += 500;
                        scoreRollTime = 0;
                        enqueueMessage(103, 150, -1);
                        markAwardEarned(5);
                        startBonusFlash();
                        clearRecentCounts();
                        playSound(31, 1, 1);
                    }
                }
                break;
            }

    }

    private static void advanceCellReveal(int elapsed){
        if(eventMirrored)
        {
            revealTicks += elapsed;
            if(revealTicks >= 1500)
            {
                gameOver = true;
                eventMirrored = false;
            }
        }
    }

    private static void drawCellReveal(){
        if(eventMirrored)
        {
            // Mode 3 also reveals the first boardSize cells; every mode reveals the last boardSize
            // cells.
            int passes = gameMode != 3 ? 1 : 2;
            for(int pass = 0; pass < passes; pass++)
            {
                int first = 0;
                int end = boardSize;
                if(pass == 0)
                {
                    first = boardLimit() - boardSize;
                    end = boardLimit();
                }
                for(int cell = first; cell < end; cell++)
                {
                    int value = cellValue(cell);
                    if(value > -1)
                    {
                        int colour = value;
                        // Values 16 and up are folded back into the colour range for the fly-in
                        // frames, and any result outside colorCount falls back to colour 0.
                        if(value >= 16)
                        {
                            colour -= 16;
                            if(colour >= colorCount)
                                colour = 0;
                        }
                        int startCell = isRisingPiece(cell) ? mainRiseOffset : boardOffset;
                        // Index to grid uses 8 columns, so column = cell % 8 and row = cell / 8; the
                        // same layout is assumed across all board drawing.
                        int distance = abs(cell % 8 - startCell % 8) + abs(cell / 8 - startCell / 8);
                        // Each cell's reveal is delayed by 1000 ms per step of Manhattan distance
                        // from the start cell, divided by (rows + 8); for example, a 64-cell board
                        // gives a divisor of 16, so a distance of 4 waits 250 ms.
                        int t = revealTicks - (distance * 1000) / (boardSize / 8 + 8);
                        if(t < 0)
                            continue;
                        // Cell centres lie on a 25 by 24 grid starting at x = 20 and y = boardTop,
                        // plus half a cell of 12.
                        int centerX = 20 + (cell % 8) * 25 + 12;
                        int centerY = boardTop + (cell / 8) * 24 + 12;
                        int drawX = centerX;
                        int drawY = centerY;
                        int frame = -1;
                        // During the first 300 ms the cell moves from an edge point to its slot;
                        // after that, four 50 ms frames play from 688 up to 500 ms, and then the
                        // static icon is shown.
                        if(t < 300)
                        {
                            // Cells fly in from the nearest board edge
                            int midY = boardTop + visibleRows() * 12;
                            // Offsets from the board centre (x 116, y at mid-height) are in 20.12
                            // fixed point; the larger normalised offset decides whether the cell
                            // enters from the side or from the top or bottom.
                            int offsetX = (centerX - 116) << 12;
                            int offsetY = (centerY - midY) << 12;
                            int normX = abs(offsetX / 96);
                            int normY = abs(offsetY / (visibleRows() * 12));
                            if(normX >= normY)
                            {
                                // The x values 81920 and 901120 are 20 << 12 and 220 << 12, the
                                // left and right board edges, picked by which half of the columns
                                // the cell lies in.
                                int startX = cell % 8 >= 4 ? 901120 : 81920;
                                int startY = (centerY << 12) + fixedMul(4096 - normX, offsetY);
                                startX >>= 12;
                                startY >>= 12;
                                // The frame advances every 50 ms across six frames per colour,
                                // covering 0 to 299 ms.
                                frame = 651 + colour * 6 + t / 50;
                                drawX = interpolate(startX, centerX, t, 300);
                                drawY = interpolate(startY, centerY, t, 300);
                            } else
                            {
                                int edgeY = cell / 8 >= visibleRows() >> 1 ? (boardTop + visibleRows() * 24) << 12 : boardTop << 12;
                                int startX = (centerX << 12) + fixedMul(4096 - normY, offsetX);
                                int startY = edgeY;
                                startX >>= 12;
                                startY >>= 12;
                                frame = 651 + colour * 6 + t / 50;
                                drawX = interpolate(startX, centerX, t, 300);
                                drawY = interpolate(startY, centerY, t, 300);
                            }
                        } else
                        if(t < 500)
                        {
                            frame = 688 + ((t - 300) / 50) % 4;
                        } else
                        if(value < 16)
                            frame = iconBase + value;
                        else
                        if(value < 32)
                        {
                            if(value == 11)
                                frame = arrowGlyph;
                            else
                                frame = badgeBaseId + (value - 16);
                        } else
                        if(value == 32 || value == 64)
                            frame = blankSpriteId;
                        if(frame > -1)
                            drawFrame(frame, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                }

            }

        }
    }

    private static boolean startLossAnimation(){
        if(gameMode == 3)
        {
            if(dropLimit != -1)
            {
                guardStartCell = dropLimit;
                isGuarding = true;
                animTicks = 0;
                return true;
            }
        } else
        {
            for(int cell = 0; cell < 8; cell++)
            {
                if(cellValue(cell) == -1)
                    continue;
                guardStartCell = cell;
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
        // 2 and guardianKind is 5.
        if(boardLimit() - boardSize <= 0 && (playType != 2 || guardianKind != 5))
            endingActive = false;
        return endingActive;
    }

    /**
     * Phases run in order: guard for 2000 ms, then finish for 2000 ms, which ends with
     * finishLevel(false); the ending phase is handled separately and calls finishLevel(true) at
     * 2000 ms.
     */
    private static void advanceAnimation(int elapsed){
        if(isGuarding)
        {
            animTicks += elapsed;
            if(animTicks >= 2000)
            {
                isGuarding = false;
                finishAnim = true;
                animTicks = 0;
            }
        } else
        if(finishAnim)
        {
            animTicks += elapsed;
            if(animTicks >= 2000)
            {
                finishAnim = false;
                finishLevel(false);
            }
        } else
        if(endingActive)
        {
            animTicks += elapsed;
            if(gameMode == 3)
            {
                for(int step = 0; step < boardLimit() / 2; step++)
                {
                    int t = 0;
                    if(cellValue(boardLimit() / 2 - 1 - step) == -1)
                    {
                        // Mode 3 spreads the blinking outward from the centre of the cell list,
                        // both halves together; the other modes sweep from index 0, spread over
                        // 2000 ms.
                        t = animTicks - (step * 2000) / (boardLimit() >> 1);
                        if(t > 0)
                            boardCells[boardLimit() / 2 - 1 - step] = 48;
                    }
                    if(cellValue(boardLimit() / 2 + step) == -1)
                    {
                        t = animTicks - (step * 2000) / (boardLimit() >> 1);
                        if(t > 0)
                            boardCells[boardLimit() / 2 + step] = 48;
                    }
                }

            } else{
                for(int cell = 0; cell < boardLimit(); cell++)
                    if(cellValue(cell) == -1)
                    {
                        int t = animTicks - (cell * 2000) / boardLimit();
                        if(t > 0)
                            boardCells[cell] = 48;
                    }
            }
            if(animTicks >= 2000)
                finishLevel(true);
        }
    }

    private static void drawAnimatedCells(){
        if(isGuarding)
        {
            for(int cell = 0; cell < boardLimit(); cell++)
            {
                int value = cellValue(cell);
                if(value > -1)
                {
                    int distance = abs(cell % 8 - guardStartCell % 8) + abs(cell / 8 - guardStartCell / 8);
                    int t = animTicks - (distance * 1800) / (boardLimit() / 8 + 8);
                    int centerX = 20 + (cell % 8) * 25 + 12;
                    int centerY = boardTop + (cell / 8) * 24 + 12;
                    int frame = -1;
                    if(t >= 0)
                    {
                        if(t < 200)
                            frame = 688 + (t / 50) % 4;
                        else
                            frame = blankSpriteId;
                    } else
                    if(value < 16)
                        frame = iconBase + value;
                    else
                    if(value < 32)
                    {
                        if(value == 11)
                            frame = arrowGlyph;
                        else
                            frame = badgeBaseId + (value - 16);
                    } else
                    if(value == 32 || value == 64)
                        frame = blankSpriteId;
                    if(frame > -1)
                        drawFrame(frame, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER, 0);
                }
            }

        } else
        if(finishAnim)
        {
            for(int cell = 0; cell < boardLimit(); cell++)
            {
                int value = cellValue(cell);
                if(value > -1)
                {
                    int centerX = 20 + (cell % 8) * 25 + 12;
                    int centerY = boardTop + (cell / 8) * 24 + 12;
                    int originCell = boardLimit() - 4;
                    int distance = abs(cell / 8 - originCell / 8) + abs(cell % 8 - originCell % 8);
                    int t = animTicks - distance * 75;
                    if(t < 0)
                        t = 0;
                    // The expression (4t² / 1000 - t) / 3 dips a little negative early on and then
                    // grows, so cells lift slightly before falling by up to about 300 pixels; each
                    // cell starts 75 ms later per grid step from the cell four before the end.
                    t = interpolate(0, 300, ((t * 4 * t) / 1000 - t) / 3, 1000);
                    drawFrame(blankSpriteId, centerX, centerY + t, Graphics.HCENTER | Graphics.VCENTER, 0);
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

    private static void resetMapState(){
        dragging2 = false;
        cameraX = 0;
        cameraY = 0;
        selectedByUser = cameraX;
        laidOutSlot = cameraY;
        needsReload = false;
        pageX = 0;
        pageY = 0;
        unlockIndex = 0;
        pageTurning = false;
        mapPanX = 0;
        mapPanY = 0;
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
        currentChoice = -1;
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
        rowFreezeTime = 0;
        slotTimer = 1;
        idleTicks = 0;
        isMoving = false;
        isHighlightDisabled = false;
        aiState = 0;
        labelWidth = 0;
        guardianKind = 0;
    }

    private static void setupWorldMap(int screen){
        idleTicks = 0;
        // updateMap seats the avatar on its node before it is drawn.
        cursorSnapPending = true;
        shakeMin = -20;
        shakeMax = 10;
        duelFinished = false;
        listHeight = 1500;
        // Returning to screen 2101 with a pending redraw keeps the current camera and only resets
        // the timing values; every other entry rebuilds the camera from scratch.
        if(screen == 2101 && needsRedraw2)
        {
            needsRedraw2 = false;
            aiTarget = 200;
            animDelay = 2000;
        } else
        {
            int anchorY = 132;
            cameraX = 0;
            cameraY = 0;
            needsReload = false;
            pageX = 0;
            pageY = 0;
            unlockIndex = 0;
            pageTurning = false;
            if(screen == 2096 || screen == 2101)
            {
                fromMenu = true;
                selectedByUser = cameraX;
                laidOutSlot = cameraY;
                int posX = 0;
                int posY = 0;
                if(screen == 2101)
                {
                    int node = getGroupStart(avatarRoom) + avatarNode;
                    // Path entries are 11 ints wide, and the first two of each entry are the
                    // node's x and y.
                    posX = mapNodes[node * 11];
                    posY = mapNodes[node * 11 + 1];
                    nodeX = posX;
                    gemCount = posY;
                    anchorY = 150;
                } else
                {
                    // This branch always throws NullPointerException, because it indexes a null
                    // array cast; only the 2101 path above produces usable coordinates.
                    posX = ((int[]) null)[0];
                    posY = ((int[]) null)[1];
                    anchorY = 132;
                }
                mapPanX = 0;
                mapPanY = 0;
                if(screen == 2101)
                {
                    offsetX3 = 0;
                    offsetY3 = 0;
                } else
                {
                    pageX = 0;
                    pageY = 0;
                }
                // Coordinates are scaled by 364/512 (about 0.71), subtracted from the anchor (120
                // horizontally, anchorY vertically), then shifted into 20.12 fixed point; for
                // example posX = 100 gives 120 - 71 = 49, stored as 49 << 12.
                cameraX = (120 - (posX * 364 >> 9) << 12) + mapPanX;
                cameraY = (anchorY - (posY * 364 >> 9) << 12) + mapPanY;
                if(screen == 2096)
                    clampLevelListCamera();
                else
                    clampMapCamera();
            }
        }
    }

    // Ends a guided camera tour: closes its text and returns from 2149 to the map with the camera just restored;
    // the avatar is seated on the guardian's node.
    private static void restoreCheckpoint()
    {
        refreshPending = true;
        clearPanels();
        playSound(5, 1, 1);
        popScreen();
    }

   private static void updateMap(int elapsed, int screen) {
      if (screen == 2101) {
         if (spreadActive) {
            if (!skipSpreadTick) {
               spreadParticleTimer += elapsed;
               // Particles are emitted every 100 ms, but only while the budget that each 500 ms
               // phase resets to 500 is still positive, which allows at most five bursts per
               // phase.
               while (spreadParticleTimer >= 100) {
                  if (spreadParticleBudget > 0) {
                     for (int cell = 0; cell < 2891; cell++) {
                        if (nodeData[cell] > 0 && nodeData[cell] != 64) {
                           int coord = cellToCoord(cell);
                           // The cell position is packed as x in the high 16 bits and a signed y
                           // in the low 16 bits. Both are shifted into 12-bit fixed point for
                           // spawnObject.
                           int cellX = coord >> 16 << 12;
                           int cellY = (short) coord << 12;
                           spawnObject(20, 450, cellX - (20 << 12) + (nextRandom() % 40 << 12),
                                 cellY + (10 << 12) - (nextRandom() % 20 << 12), -2048 * 20 - 2048 * (nextRandom() % 20), 75,
                                 0);
                        }
                     }
                  }
                  spreadParticleTimer -= 100;
                  spreadParticleBudget -= 100;
               }
               if ((spreadProgress += elapsed) >= 500) {
                  spreadParticleBudget = 500;
                  spreadProgress -= 500;
                  // Two passes are used: every live cell is first marked 64, then each marked cell
                  // spreads to its neighbours. spreadToNeighbors therefore only runs once all live
                  // cells have been marked, and any cell spreadToNeighbors itself sets to 64 in the
                  // meantime spreads as well.
                  for (int cell = 0; cell < 2891; cell++) {
                     if (nodeData[cell] > 0 && nodeData[cell] != 64) {
                        nodeData[cell] = 64;
                     }
                  }
                  for (int cell = 0; cell < 2891; cell++) {
                     if (nodeData[cell] == 64) {
                        spreadToNeighbors(cell);
                     }
                  }
               }
               // The spread ends once no cell holds a positive value other than 64.
               // applyNodeEffects then runs once, because spreadActive becomes false and this block
               // is skipped afterwards.
               boolean anyActive = false;
               for (int cell = 0; cell < 2891; cell++) {
                  if (nodeData[cell] > 0 && nodeData[cell] != 64) {
                     anyActive = true;
                     break;
                  }
               }
               spreadActive = anyActive;
               if (!anyActive) {
                  applyNodeEffects();
               }
            } else {
               // Consumes exactly one skipped tick. Elapsed time for that tick is neither added to
               // the spread timers nor carried over.
               skipSpreadTick = false;
            }
         }
         idleTicks += elapsed;
         totalTime += elapsed;
         moveObjects(elapsed);
         if (leverOneState == 1 && isTipUnseen(22)) {
            markTipSeen(22);
            showMessage(texts[142]);
            playSound(4, 1, 1);
            // No screen owns the notice: handleAction's dialog path takes the keys and closes it
            actionDone = true;
         }
         if (leverTwoState == 1 && isTipUnseen(23)) {
            markTipSeen(23);
            showMessage(texts[143]);
            playSound(4, 1, 1);
            actionDone = true;
         }
         if (highlightedNode > -1) {
            highlightTickTimer += elapsed;
            // Ticks of 25 ms. The highlight keeps pulsing until its duration runs out, and the
            // node is cleared on the first tick after that.
            while (highlightTickTimer >= 25) {
               if (highlightTimeLeft > 0) {
                  spawnParticles(highlightedNode);
               } else {
                  highlightedNode = -1;
               }
               highlightTickTimer -= 25;
               highlightTimeLeft -= 25;
            }
         }
         flashTickTimer += elapsed;
         // Ticks of 5 ms. With the flash duration (flashTimeLeft) set to 200, the node pulses 40 times
         // and is then reset to -1.
         while (flashTickTimer >= 5) {
            if (flashTimeLeft > 0) {
               spawnParticles(flashNode);
            } else {
               flashNode = -1;
            }
            flashTickTimer -= 5;
            flashTimeLeft -= 5;
         }
         if (resultsFinished) {
            int burstNodeIndex = selectedNode;
            int group = getGroup(burstNodeIndex);
            // A new sparkle appears every 150 ms of burst time: sparkle n is spawned once
            // the burst timer (burstTime) passes n * 150.
            if (burstTime > sparkleCount * 150) {
               // The factor 182 / 256 (about 0.71) scales node map coordinates to screen pixels.
               // For example, a node x of 256 gives 182.
               int offsetX = mapNodes[burstNodeIndex * 11] * 182 >> 8;
               int offsetY = mapNodes[burstNodeIndex * 11 + 1] * 182 >> 8;
               spawnSparkle((cameraX >> 12) + offsetX, (cameraY >> 12) + offsetY, true);
               sparkleCount++;
            }
            // The number of sparkles depends on the node's group: 5 by default, 10 for group 2, 15
            // for group 5 and 20 for group 6.
            int burstLimit = 5;
            if (group == 2) {
               burstLimit = 10;
            } else if (group == 5) {
               burstLimit = 15;
            } else if (group == 6) {
               burstLimit = 20;
            }
            if (sparkleCount >= burstLimit) {
               resultsFinished = false;
               burstTime = 0;
            } else {
               burstTime += elapsed;
            }
         }
         // A beaten guardian's celebration ends 2000 ms after it starts, and its card
         // (focusedIndex) goes back to -1.
         if (hasBonusHint && (bonusHintValue += elapsed) >= 2000) {
            hasBonusHint = false;
            bonusHintValue = 0;
            focusedIndex = -1;
         }
      }
      currentSlot += elapsed;
      // Fixed 15 ms simulation steps. Leftover time below one step carries into the next call, and
      // after an exit scroll finishes the loop stops without consuming the remaining time.
      while (currentSlot > 15) {
         if (screen == 2101) {
            int node = getGroupStart(avatarRoom) + avatarNode;
            // The cursor snaps to the node only after the cursor easing has settled and no link
            // travel is pending.
            if (cursorSnapPending && cursorOffsetX == 0 && shakeAmount == 0 && !editing) {
               cursorSnapPending = false;
               int nodeX = mapNodes[node * 11];
               int nodeY = mapNodes[node * 11 + 1];
               avatarX = nodeX;
               avatarY = nodeY;
            }
            // At the end of the first leg of a move (the node to the link point), the second leg
            // starts from the link point toward the new node. The cursor offset and the scroll
            // delta are re-seeded so both ease toward the node.
            if (cursorOffsetX == 0 && shakeAmount == 0 && editing) {
               editing = false;
               int nodeX = mapNodes[node * 11];
               int nodeY = mapNodes[node * 11 + 1];
               avatarX = nodeX;
               avatarY = nodeY;
               int linkX = nodeX;
               int linkY = nodeY;
               // mapLinks stores each link once, with the lower node index first. The lookup
               // therefore compares in an order that depends on which node index is larger. 392
               // ints is 98 links. If no link matches, the node position itself is used.
               for (int link = 0; link < 392; link += 4) {
                  if (node > previousNode) {
                     if (mapLinks[link] == previousNode && mapLinks[link + 1] == node) {
                        linkX = mapLinks[link + 2];
                        linkY = mapLinks[link + 3];
                        break;
                     }
                  } else if (mapLinks[link + 1] == previousNode && mapLinks[link] == node) {
                     linkX = mapLinks[link + 2];
                     linkY = mapLinks[link + 3];
                     break;
                  }
               }
               cursorOffsetX = nodeX - linkX << 12;
               shakeAmount = nodeY - linkY << 12;
               // Centers the point at screen (120, 150). 364 / 512 equals 182 / 256, the same
               // map-to-screen scale used elsewhere.
               int targetX = 120 - (nodeX * 364 >> 9);
               int targetY = 150 - (nodeY * 364 >> 9);
               scrollColumn = cameraX;
               scrollStartY = cameraY;
               mapPanX = scrollColumn - (targetX << 12);
               mapPanY = scrollStartY - (targetY << 12);
               // The result is that cameraX equals scrollColumn, so the view does not jump.
               // The delta then eases to zero and pans the camera onto the target.
               cameraX = (targetX << 12) + mapPanX;
               cameraY = (targetY << 12) + mapPanY;
            }
         }
         if (mapPanX != 0 || mapPanY != 0) {
            int anchorX;
            int anchorY;
            int centerY;
            if (screen == 2101) {
               int node = getGroupStart(avatarRoom) + avatarNode;
               anchorX = mapNodes[node * 11];
               anchorY = mapNodes[node * 11 + 1];
               if (editing) {
                  for (int link = 0; link < 392; link += 4) {
                     if (node > previousNode) {
                        if (mapLinks[link] == previousNode && mapLinks[link + 1] == node) {
                           anchorX = mapLinks[link + 2];
                           anchorY = mapLinks[link + 3];
                           editing = true;
                           break;
                        }
                     } else if (mapLinks[link + 1] == previousNode && mapLinks[link] == node) {
                        anchorX = mapLinks[link + 2];
                        anchorY = mapLinks[link + 3];
                        editing = true;
                        break;
                     }
                  }
               }
               centerY = 150;
            } else {
               anchorX = ((int[]) null)[0];
               anchorY = ((int[]) null)[1];
               centerY = 132;
            }
            // The camera is re-centered on the anchor every step, and the easing delta is added on
            // top of that position.
            cameraX = (120 - (anchorX * 364 >> 9) << 12) + mapPanX;
            cameraY = (centerY - (anchorY * 364 >> 9) << 12) + mapPanY;
         }
         int shiftY;
         int shiftX;
         if (fastScroll) {
            shiftY = 5;
            shiftX = 0;
         } else {
            shiftY = 3;
            shiftX = 3;
         }
         if (exitScroll) {
            // move the vertical offset towards 921600, slowing down near the end
            int remaining = 921600 - mapPanY;
            int direction = remaining < 0 ? -1 : 1;
            int distance = direction * remaining;
            // Worked numbers: with mapPanY at 0, distance is 921600 and step is 0 / 34 + 4096
            // = 4096, and at 460800 the step is 460800 / 34 + 4096 = 17649.
            int step = (921600 - distance) / 34 + 4096;
            // Once a step would reach or pass the remaining distance, the offset snaps to exactly
            // 921600 so it never overshoots or oscillates. The step shrinks as the remaining
            // distance grows, with a floor of 4096, i.e. one whole unit in 12-bit fixed point.
            mapPanY = step >= distance ? 921600 : mapPanY + direction * step;
         } else {
            if (screen == 2101 && !fastScroll) {
               // In screen 2101 a normal scroll eases with a fixed 16, while other cases use a rate
               // that depends on fastScroll through the shift.
               mapPanX = approach(mapPanX, 0, 16, 4096);
               mapPanY = approach(mapPanY, 0, 16, 4096);
            } else {
               mapPanX = approach(mapPanX, 0, 4096 >> shiftX, 4096);
               mapPanY = approach(mapPanY, 0, 4096 >> shiftY, 4096);
            }
            cursorOffsetX = approach(cursorOffsetX, 0, 64, 4096);
            shakeAmount = approach(shakeAmount, 0, 64, 4096);
         }
         if (screen == 2096) {
            if (offsetX3 == 0 && mapShakeY == 0) {
               // The bob motion ping-pongs between 0 and 81920, and it runs only while there is no
               // map shake.
               if (offsetY3 <= 0) {
                  needsRedraw2 = true;
               } else if (offsetY3 >= 81920) {
                  needsRedraw2 = false;
               }
               if (needsRedraw2) {
                  offsetY3 = approach(offsetY3, 81920, 16, 2048);
               } else {
                  offsetY3 = approach(offsetY3, 0, 16, 2048);
               }
            }
            offsetX3 = approach(offsetX3, 0, 128, 4096);
            mapShakeY = approach(mapShakeY, 0, 128, 4096);
         }
         if (fastScroll) {
            fastScroll = false;
         }
         boolean stop;
         // Finishing the exit scroll ends stepping for this call, so refreshRoom and the clamps
         // are skipped on that step.
         if (exitScroll) {
            exitScroll = false;
            returnToMainMenu();
            stop = true;
         } else {
            if (refreshPending) {
               refreshRoom();
               refreshPending = false;
            }
            if (screen == 2096) {
               clampLevelListCamera();
            } else {
               clampMapCamera();
            }
            stop = false;
         }
         if (stop) {
            break;
         }
         currentSlot -= 15;
      }
      if (exitScroll && mapPanX == 0 && mapPanY == 0) {
         exitScroll = false;
      }
   }

   private static void handleMove(int screen, int dx, int dy) {
      if (!ended) {
         if (screen == 2101) {
            // Moves are accepted only when the cursor is at rest on a node. Input during travel is
            // ignored.
            if (cursorOffsetX == 0 && shakeAmount == 0 && !editing) {
               int node;
               int fromNode = node = getGroupStart(avatarRoom) + avatarNode;
               // Neighbour slots: 7 is up, 8 is down, 9 is left, 10 is right. The value is a node
               // index within the room, or -2 or -3 for the room exits.
               int linkLeft = mapNodes[node * 11 + 9];
               int linkRight = mapNodes[node * 11 + 10];
               int linkUp = mapNodes[node * 11 + 7];
               int linkDown = mapNodes[node * 11 + 8];
               int target = -1;
               if (dx < 0) {
                  target = linkLeft;
               } else if (dx > 0) {
                  target = linkRight;
               } else if (dy < 0) {
                  target = linkUp;
               } else if (dy > 0) {
                  target = linkDown;
               }
               // -2 leads to the previous room, -3 to the next one
               if (target >= 0 && hasNodeLink(getGroupStart(avatarRoom) + target) || target == -2 && isRoomCleared(avatarRoom - 1) || target == -3 && isRoomCleared(avatarRoom)) {
                  if (target == -3) {
                     // Room exits step to the adjacent global node index, which is assumed to be
                     // the first or last node of the neighbouring room.
                     node++;
                  } else if (target == -2) {
                     node--;
                  } else {
                     node = getGroupStart(avatarRoom) + target;
                  }
                  int nodeType;
                  // Types 8 and 12 are activated in place rather than entered.
                  if ((nodeType = mapNodes[node * 11 + 2]) != 8 && nodeType != 12) {
                     // Node types 15 to 19 while their room is locked start a transition. For
                     // example, type 15 maps to transitionType 3 and type 19 maps to 15.
                     if (nodeType >= 15 && nodeType <= 19 && !isRoomCleared(getGroup(node))) {
                        transitionTarget = target;
                        transitionNodeX = mapNodes[node * 11] * 182 >> 8;
                        transitionNodeY = mapNodes[node * 11 + 1] * 182 >> 8;
                        startTutorial(transitionType = (nodeType - 14 - 1) * 3 + 3);
                        transitionStartX = cameraX;
                        transitionStartY = cameraY;
                        if (transitionType != 15) {
                           transitionTargetX = 205 - transitionNodeX << 12;
                           transitionTargetY = 180 - transitionNodeY << 12;
                           int deltaX = cameraX - transitionTargetX;
                           int deltaY = cameraY - transitionTargetY;
                           transitionCameraX = transitionType == 3 ? transitionTargetX : cameraX;
                           transitionCameraY = transitionTargetY;
                           cameraX = transitionType == 3 ? transitionTargetX : cameraX;
                           cameraY = transitionTargetY;
                           mapPanX = transitionType == 3 ? deltaX : 0;
                           mapPanY = deltaY;
                        } else {
                           transitionCameraX = cameraX;
                           transitionCameraY = cameraY;
                        }
                        transitionActive = true;
                     } else {
                        int fromType;
                        // A move between two nodes that are both of type 10 or 11 is not allowed.
                        if (nodeType != 10 && nodeType != 11 || (fromType = mapNodes[fromNode * 11 + 2]) != 10 && fromType != 11) {
                           int currentIndex = getGroupStart(avatarRoom) + avatarNode;
                           int currentX = mapNodes[currentIndex * 11];
                           int currentY = mapNodes[currentIndex * 11 + 1];
                           if (target == -2) {
                              // When entering the previous room, the node index is made relative
                              // to that room's start. The -1 assumes the exit lands on the node
                              // just before the current one.
                              changeRoom(-1, currentIndex - getGroupStart(avatarRoom - 1) - 1);
                           } else if (target == -3) {
                              changeRoom(1, 0);
                           } else {
                              avatarNode = target;
                           }
                           scrollColumn = cameraX;
                           scrollStartY = cameraY;
                           int linkX = mapNodes[node * 11];
                           int linkY = mapNodes[node * 11 + 1];
                           for (int link = 0; link < 392; link += 4) {
                              if (node > currentIndex) {
                                 if (mapLinks[link] == currentIndex && mapLinks[link + 1] == node) {
                                    linkX = mapLinks[link + 2];
                                    linkY = mapLinks[link + 3];
                                    editing = true;
                                    break;
                                 }
                              } else if (mapLinks[link + 1] == currentIndex && mapLinks[link] == node) {
                                 linkX = mapLinks[link + 2];
                                 linkY = mapLinks[link + 3];
                                 editing = true;
                                 break;
                              }
                           }
                           previousNode = currentIndex;
                           avatarX = linkX;
                           avatarY = linkY;
                           // The cursor offset starts at the full node-to-link distance and eases
                           // to zero in updateMap. updateMap then continues from the link point to the
                           // node.
                           cursorOffsetX = linkX - currentX << 12;
                           shakeAmount = linkY - currentY << 12;
                           int targetX = 120 - (linkX * 364 >> 9);
                           int targetY = 150 - (linkY * 364 >> 9);
                           mapPanX = scrollColumn - (targetX << 12);
                           mapPanY = scrollStartY - (targetY << 12);
                           cameraX = (120 - (linkX * 364 >> 9) << 12) + mapPanX;
                           cameraY = (150 - (linkY * 364 >> 9) << 12) + mapPanY;
                           return;
                        }
                     }
                  } else {
                     if (avatarRoom == 1) {
                        if (leverOneState != 1) {
                           playSound(8, 1, 1);
                        }
                        leverOneState = 1;
                        return;
                     }
                     if (avatarRoom == 3) {
                        if (leverTwoState != 1) {
                           playSound(8, 1, 1);
                        }
                        leverTwoState = 1;
                        return;
                     }
                     if (avatarRoom == 5 && nodeType == 8) {
                        // Room 5 counts its triggers at index avatarRoom - 1, while the other
                        // rooms use avatarRoom. Each room triggers at most once.
                        if (doorCounters[avatarRoom - 1] < 1) {
                           selectedNode = node;
                           resultsFinished = true;
                           sparkleCount = 0;
                           doorCounters[avatarRoom - 1]++;
                           if (doorCounters[avatarRoom - 1] >= 1) {
                              flashNode = node;
                              flashTimeLeft = 200;
                              playSound(8, 1, 1);
                              return;
                           }
                        }
                     } else if (!resultsFinished && doorCounters[avatarRoom] < 1) {
                        selectedNode = node;
                        resultsFinished = true;
                        sparkleCount = 0;
                        doorCounters[avatarRoom]++;
                        if (doorCounters[avatarRoom] >= 1) {
                           flashNode = node;
                           flashTimeLeft = 200;
                           playSound(8, 1, 1);
                        }
                     }
                  }
               } else if (target == -2 && isRoomCleared(avatarRoom - 1)) {
                  avatarRoom--;
               }
               return;
            }
         } else {
            if (dx > 0) {
               incrementItem(6);
            }
            if (dx < 0) {
               decrementItem(6);
            }
            if (dy > 0) {
               incrementItem(0);
            }
            if (dy < 0) {
               decrementItem(0);
            }
         }
      }
   }

   private static boolean changeRoom(int step, int node) {
      // The room index wraps to 0 after room 6.
      if ((avatarRoom += step) >= 7) {
         avatarRoom = 0;
      }
      avatarNode = node;
      // A nonzero delta of 1 is enough to make updateMap re-anchor the camera on the next step.
      mapPanX = 1;
      playAreaMusic();
      return false;
   }

   private static void clampMapCamera() {
      // The offsets are in 12-bit fixed point. For example, -1998848 is -488 pixels and -1650688
      // is -403 pixels.
      if (cameraX > 0) {
         cameraX = 0;
      } else if (cameraX < -1998848) {
         cameraX = -1998848;
      }

      if (cameraY > 0) {
         cameraY = 0;
      } else if (cameraY < -1650688) {
         cameraY = -1650688;
      }
   }

   private static void clampLevelListCamera() {
      int leftX = ((int[]) null)[0];
      int rightX = ((int[]) null)[12];
      int topY = ((int[]) null)[3];
      int bottomY = ((int[]) null)[13];
      if (cameraX > -(leftX * 182 >> 8) + 60 << 12) {
         cameraX = -(leftX * 182 >> 8) + 60 << 12;
      } else if (cameraX < -(rightX * 182 >> 8) + 120 + 60 << 12) {
         cameraX = -(rightX * 182 >> 8) + 120 + 60 << 12;
      }

      if (cameraX >= -(leftX * 182 >> 8) + 60 << 12 && cameraX <= -(rightX * 182 >> 8) + 120 + 60 << 12) {
         cameraX = -(leftX * 182 >> 8) - (rightX * 182 >> 8) + 240 >> 1 << 12;
      }

      if (cameraY > -(topY * 182 >> 8) + 150 - 18 << 12) {
         cameraY = -(topY * 182 >> 8) + 150 - 18 << 12;
      } else if (cameraY < -(bottomY * 182 >> 8) + 150 << 12) {
         cameraY = -(bottomY * 182 >> 8) + 150 << 12;
      }
   }

   private static void render(int screen) {
      if (screen != 2096 && screen != 2101 && !isMapTutorialScreen(screen)) {
         drawBackground(screen);
         drawMenuBackground();
      } else {
         if (screen == 2096) {
            drawBackground(-1);
            drawMenuBackground();
            return;
         }
         if (screen == 2096) {
            graphics.setColor(16185078);
            graphics.fillRect(0, 0, 240, 300);
         } else {
            int camX = cameraX >> 12;
            int camY = cameraY >> 12;

            for (int i = 0; i < 2891; ++i) {
               int coord = cellToCoord(i);
               int x = camX + (coord >> 16);
               int y = camY + (short) coord;
               if (x > -10 && x < 250 && y > -6 && y < 306) {
                  // Each tile packs a frame in the low byte, its group in bits 8..15 and its link
                  // in bits 16..23. An odd frame drops to the even frame below it once that link
                  // is open.
                  int frame = cellData[i] & 255;
                  int group = cellData[i] >> 8 & 255;
                  int link = cellData[i] >> 16 & 255;
                  if (frame % 2 == 1 && isLinkOpen(group, link)) {
                     --frame;
                  }

                  drawFrame(frame + 890, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
               }
            }

            if (spreadActive) {
               // The partial sprite size grows with spreadProgress over the 500 ms phase, up to 21
               // by 12 pixels.
               int pieceWidth = spreadProgress * 21 / 500;
               int pieceHeight = spreadProgress * 12 / 500;
               int frameBase = 890 + 2 * menuScroll;

               for (int i = 0; i < 2891; ++i) {
                  int coord = cellToCoord(i);
                  int tileX = camX + (coord >> 16) - 10;
                  int tileY = camY + (short) coord - 6;
                  if (nodeData[i] >= 0 && nodeData[i] != 64) {
                     int edges = nodeData[i];
                     drawFrame(frameBase + 1, tileX, tileY, Graphics.TOP | Graphics.LEFT, 0);
                     if (edges > 0) {
                        // Each bit of the cell value selects one edge piece. The pieces are
                        // anchored at the left, right, top or bottom so they grow inward from the
                        // tile edges.
                        if ((edges & 1) == 1) {
                           drawSpriteClipped(frameBase, tileX, tileY, Graphics.TOP | Graphics.LEFT, pieceWidth, pieceHeight, 0, 0);
                        }

                        if ((edges & 2) == 2) {
                           drawSpriteClipped(frameBase, tileX, tileY, Graphics.TOP | Graphics.LEFT, 21, pieceHeight, 0, 0);
                        }

                        if ((edges & 4) == 4) {
                           drawSpriteClipped(frameBase, tileX + 21, tileY, Graphics.TOP | Graphics.RIGHT, pieceWidth, pieceHeight, 21 - pieceWidth, 0);
                        }

                        if ((edges & 8) == 8) {
                           drawSpriteClipped(frameBase, tileX, tileY + 12, Graphics.BOTTOM | Graphics.LEFT, pieceWidth, pieceHeight, 0, 12 - pieceHeight);
                        }

                        if ((edges & 16) == 16) {
                           drawSpriteClipped(frameBase, tileX, tileY + 12, Graphics.BOTTOM | Graphics.LEFT, 21, pieceHeight, 0, 12 - pieceHeight);
                        }

                        if ((edges & 32) == 32) {
                           drawSpriteClipped(frameBase, tileX + 21, tileY + 12, Graphics.BOTTOM | Graphics.RIGHT, pieceWidth, pieceHeight, 21 - pieceWidth, 12 - pieceHeight);
                        }
                     }
                  }
               }
            }
         }

         drawBackground(screen);
         if (fastScroll) {
            drawGrid(screen);
            if (screen != 2096) {
               drawMapNodes();
            }

            drawSpecialIcons(screen);
            drawBackdrop(screen);
         } else if (exitScroll) {
            drawFrame(5, 120, 0, Graphics.TOP | Graphics.HCENTER, 0);
         } else {
            drawGrid(screen);
            if (screen != 2096) {
               drawMapNodes();
            }

            drawSpecialIcons(screen);
            drawBackdrop(screen);
            if (screen == 2101 || isMapTutorialScreen(currentScreen())) {
               if (!cursorSnapPending) {
                  drawAvatar((cameraX >> 12) + (avatarX * 182 >> 8) - ((cursorOffsetX >> 12) * 182 >> 8),
                        (cameraY >> 12) + (avatarY * 182 >> 8) - ((shakeAmount >> 12) * 182 >> 8), Graphics.BOTTOM | Graphics.HCENTER);
               }

               drawMapObjects(screen);
               if (currentScreen() == 2101) {
                  int node = getGroupStart(avatarRoom) + avatarNode;
                  int type = mapNodes[node * 11 + 2];
                  String label = "";
                  // Labels: types 0 to 6 use strings 40 to 46, type 7 uses string 37, and types 15
                  // to 19 use strings 51 to 55.
                  if (type >= 0 && type < 7) {
                     label = texts[type + 40];
                  } else if (type == 7) {
                     label = texts[37];
                  } else if (type >= 15 && type <= 19) {
                     label = texts[type - 14 - 1 + 51];
                  }

                  drawString(3, label, 5, 5, Graphics.TOP | Graphics.LEFT);
                  drawFrame(492, 240 - getStringWidth(5, "" + drawCount) - 10, 9, Graphics.TOP | Graphics.RIGHT, 0);
                  drawString(5, "" + drawCount, 235, 5, Graphics.TOP | Graphics.RIGHT);
               }
            }
         }
      }
   }

   // Spawns a sparkle at screen x, y: a rising one (like the boss-clear sparkles) or one that stays in place.
   private static void spawnSparkle(int x, int y, boolean rising) {
      if (rising) {
         spawnObject(30, 300, (x << 12) - (17 << 12) + (nextRandom() % 35 << 12), (y << 12) - (nextRandom() % 35 << 12),
               -2048 * 35 - 2048 * (nextRandom() % 35), 0, 0);
      } else {
         spawnObject(26, 300, x << 12, y << 12, 0, 0, 0);
      }
   }

   // Re-seats the avatar on the current node and re-centres the map camera on it (clamped after).
   private static void refreshRoom() {
      int node = getGroupStart(avatarRoom) + avatarNode;
      avatarX = mapNodes[node * 11];
      avatarY = mapNodes[node * 11 + 1];
      cameraX = 120 - (avatarX * 364 >> 9) << 12;
      cameraY = 150 - (avatarY * 364 >> 9) << 12;
   }

   // Draws the map particles on a map-based tutorial screen (paintScreen draws them itself on 2101).
   private static void drawMapObjects(int screen) {
      if (screen != 2101) {
         renderObjects(0, 0);
      }
   }

    private static void drawMapNodes() {
        int spriteId;
        int node;
        int kind;
        int y;
        int x;
        // each node takes 11 ints; the first three are x, y and kind
        for (int i = 0; i < 979;) {
            // Node coordinates are scaled by 182/256 before the camera offset (cameraX in 20.12
            // fixed point) is added; e.g. a node x of 256 lands 182 pixels right of the camera
            // origin.
            x = (cameraX >> 12) + ((mapNodes[i] * 182) >> 8);
            y = (cameraY >> 12) + ((mapNodes[i + 1] * 182) >> 8);
            kind = mapNodes[i + 2];

            // The node index, not the raw offset, is what hasNodeLink, isVisited and getGroup
            // take.
            node = i / 11;
            spriteId = -1;
            // Kinds 0 to 6 share a block of four sprites per kind starting at 904; the frame
            // advances once per satisfied stage (linked, visited 1, visited 2), so each stage
            // requires the one before.
            if (kind < 7) {
                // These sprites are lifted 5 pixels above the node position.
                y -= 5;

                spriteId = 904;
                spriteId += kind * 4;
                if (hasNodeLink(node)) {
                    spriteId++;
                    if (isVisited(node, 1)) {
                        spriteId++;
                        if (isVisited(node, 2)) {
                            spriteId++;
                        }
                    }
                }
            } else if (kind == 7) {
                spriteId = 924;
            } else if (kind == 8) {
                // Node indices 17, 28, 41 and 70 match none of these ranges and fall through to
                // the final branch with sprite 515.
                if (node > 17 && node < 28) {
                    spriteId = 564;
                    if (hasNodeLink(node)) {
                        if (doorCounters[getGroup(node)] >= 1)
                            spriteId++;
                    }
                } else if (node > 8 && node < 17) {
                    spriteId = 955;
                    if (hasNodeLink(node)) {
                        spriteId++;
                    }
                    if (leverOneState == 1) {
                        spriteId++;
                    }
                } else if (node > 28 && node < 41) {
                    spriteId = 579;
                    if (hasNodeLink(node)) {
                        spriteId++;
                    }
                    if (leverTwoState == 1) {
                        spriteId++;
                    }
                } else if (node > 41 && node < 70) {
                    spriteId = 595;
                    if (hasNodeLink(node)) {
                        spriteId++;
                    }
                    // This range reads the counter one group below its own, so getGroup must
                    // return at least 1 for these nodes.
                    if (doorCounters[getGroup(node) - 1] >= 1) {
                        spriteId++;
                    }
                } else if (node > 70) {
                    spriteId = 611;
                    if (hasNodeLink(node)) {
                        spriteId++;
                    }
                    if (doorCounters[getGroup(node)] >= 1) {
                        spriteId++;
                    }
                } else {
                    spriteId = 515;
                    if (hasNodeLink(node)) {
                        if (doorCounters[getGroup(node)] >= 1)
                            spriteId++;
                    }
                }
            } else if (kind == 10 || kind == 11) {
                spriteId = 601;
                if (hasNodeLink(node)) {
                    spriteId++;
                }
            } else if (kind == 12) {
                spriteId = 598;
                if (hasNodeLink(node)) {
                    spriteId++;
                }
                if (doorCounters[getGroup(node)] >= 1) {
                    spriteId++;
                }
            } else if (!overlaysHidden) {
                if (kind > 14 && kind <= 21) {
                    drawCellIcon(kind - 14, x, y);
                }
            }
            if (spriteId > -1) {
                int width = getImageWidth(spriteId);
                int height = getImageHeight(spriteId);
                // The test uses the full sprite size as margin around the centre, so it culls only
                // sprites wholly outside the 240 by 300 screen.
                if (x + width > 0 &&
                        y + height > 0 &&
                        x - width < 240 &&
                        y - height < 300) {
                    drawFrame(spriteId, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
                }
            }
            i = i + 11;
        }
    }

    private static void drawSpecialIcons(int screen) {
        // Only screen 2096 has these icons; any other screen returns at once.
        if (screen != 2096) {
            return;
        }
        if (leverTwoState == 0) {
            drawFrame(40,
                    (cameraX >> 12) + ((((int[]) null)[12] * 182) >> 8) + 3,
                    (cameraY >> 12) + ((((int[]) null)[13] * 182) >> 8) + 18,
                    Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
        if (leverOneState == 0) {
            drawFrame(40,
                    (cameraX >> 12) + ((((int[]) null)[10] * 182) >> 8) + 3,
                    (cameraY >> 12) + ((((int[]) null)[11] * 182) >> 8) + 18,
                    Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
    }

    private static void drawCellIcon(int slot, int x, int y) {

        int icon = -1;
        if (slot == 1) {
            // Slot 1 shows the plain marker when its flag is set and it is not focused, and
            // otherwise the number card only if it is accessible; the other slots test access
            // first.
            if (isRoomCleared(slot - 1) && focusedIndex != slot) {
                icon = 954;
            } else if (canAccess(slot - 1)) {
                drawCreature(slot, x, y, 2101, false);
            }
        } else if (slot < 3) {
            if (canAccess(slot - 1)) {
                if (isRoomCleared(slot - 1) && focusedIndex != slot) {
                    icon = 954;
                } else {
                    drawCreature(slot, x, y, 2101, false);
                }
            }
        } else if (slot == 3) {
            // Slots 3 to 5 look at flag and access indices shifted from the slot number, so slot
            // and flag index do not line up one to one past slot 2.
            if (canAccess(slot - 1) || canAccess(slot)) {
                if (isRoomCleared(slot) && focusedIndex != slot) {
                    icon = 954;
                } else {
                    drawCreature(slot, x, y, 2101, false);
                }
            }
        } else if (slot == 4) {
            if (canAccess(slot) || canAccess(slot + 1)) {
                if (isRoomCleared(slot + 1) && focusedIndex != slot) {
                    icon = 954;
                } else {
                    drawCreature(slot, x, y, 2101, false);
                }
            }
        } else if (slot == 5) {
            // Slots 6 and 7, which kinds 20 and 21 would pass, match no branch and draw nothing.
            if (canAccess(slot + 1)) {
                if (isRoomCleared(slot + 1) && focusedIndex != slot) {
                    icon = 954;
                } else {
                    drawCreature(slot, x, y, 2101, false);
                }
            }
        }
        if (icon > -1) {
            drawFrame(icon, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
        }
    }

    private static int mapLevelToIndex(int level) {
        // Levels 0 and 1 map to themselves, 2 and 3 to 2, 4 and 5 to 3, 6 to 4; any other level
        // also returns 0.
        if (level == 0) {
            return 0;
        }
        if (level == 1) {
            return 1;
        }
        switch (level) {
            case 2:
            case 3:
                return 2;
            case 4:
            case 5:
                return 3;
            case 6:
                return 4;
        }
        return 0;
    }

    private static void playAreaMusic() {
        int choice = -1;
        // Outside play type 2 the choice stays -1, and the last branch restarts the menu music
        // (track 7) through setMenuMusic.
        if (playType == 2) {
            choice = mapLevelToIndex(avatarRoom);
        }
        // Each choice stops the current music before starting the new one, giving tracks 9 to 13
        // for choices 0 to 4.
        if (choice == 0) {
            stopMusic();
            playMusic(9, 0);

        } else if (choice == 1) {
            stopMusic();
            playMusic(10, 0);

        } else if (choice == 2) {
            stopMusic();
            playMusic(11, 0);

        } else if (choice == 3) {
            stopMusic();
            playMusic(12, 0);
        } else if (choice == 4) {
            stopMusic();
            playMusic(13, 0);
        }
        if (choice == -1) {
            rawValues = false;
            setMenuMusic(true);
        }
    }

    private static void drawGrid(int screen) {
        int x;
        int y;
        int col;
        int row;
        if (screen == 2096) {

            // Index bits 0 to 2 are the column and bits 3 and up the row of an 8 by 8 grid of
            // 91-pixel tiles; screen 2096 draws only columns 2 to 5 of rows 0 to 2.
            for (int idx = 0; idx < 64; idx++) {
                col = idx & 7;
                row = idx >> 3;
                if (col >= 2 && col < 6) {
                    if (row >= 0 && row < 3) {
                        x = (cameraX >> 12) + col * 91;
                        y = (cameraY >> 12) + row * 91;
                        // A tile is skipped once it lies fully off the 240 by 300 screen; the -91
                        // bound keeps partly visible tiles.
                        if (x > -91 && y > -91 && x < 240 && y < 300) {
                            // A negative tile id means an empty tile in screen 2096; the other
                            // branch draws every entry with no such check.
                            if (mapTileFrames[idx] > -1) {
                                drawFrame(mapTileFrames[idx], x, y, Graphics.TOP | Graphics.LEFT, 0);
                            }
                        }
                    }
                }
            }
        } else {
            for (int idx = 0; idx < 64; idx++) {
                x = (cameraX >> 12) + (idx % 8) * 91;
                y = (cameraY >> 12) + (idx >> 3) * 91;
                if (x > -91 && y > -91 && x < 240 && y < 300) {
                    drawFrame(mapTileFrames[idx], x, y, Graphics.TOP | Graphics.LEFT, 0);
                }
            }
        }
    }

    private static void drawBackdrop(int screen) {
        int leftEdge;
        int rightEdge;
        int topEdge;
        int bottomEdge;
        graphics.setColor(16185078);
        if (screen == 2096) {
            // The framed area spans from 212 to 546 pixels right of the camera origin, and down to
            // 251 pixels below it; the fills clear everything outside it.
            leftEdge = (cameraX >> 12) + 182 + 30;
            rightEdge = (cameraX >> 12) + 546;
            topEdge = cameraY >> 12;
            bottomEdge = (cameraY >> 12) + 273 - 22;
            graphics.fillRect(0, 0, leftEdge, 300);
            // Each edge strip is 40 pixels deep and drawn inward from the fill edge; the last
            // argument picks the strip orientation.
            drawTiled(953, leftEdge, topEdge, 40, 300, 1);
            graphics.fillRect(rightEdge, 0, 240 - rightEdge, 300);
            drawTiled(953, rightEdge - 40, topEdge, 40, 300, 3);
            graphics.fillRect(0, 0, 240, topEdge);
            drawTiled(953, leftEdge, topEdge, rightEdge - leftEdge, 40, 2);
            graphics.fillRect(0, bottomEdge, 240, 300 - bottomEdge);
            tileImage(953, leftEdge, bottomEdge - 40, rightEdge - leftEdge, 40);
            // Corner frames are drawn last so they sit over the ends of the edge strips.
            drawFrame(952, leftEdge, bottomEdge, Graphics.BOTTOM | Graphics.LEFT, 0);
            drawFrame(952, rightEdge, bottomEdge, Graphics.BOTTOM | Graphics.RIGHT, 3);
            drawFrame(952, rightEdge, topEdge, Graphics.BOTTOM | Graphics.LEFT, 2);
            drawFrame(952, leftEdge, topEdge, Graphics.BOTTOM | Graphics.RIGHT, 1);
        }
    }

    private static void layoutInit() {
        // The panel height is capped at 250, and then at the space left above the bottom bar (at
        // least 36 pixels tall) less 14 more pixels.
        panelHeight = min(280, min(250, 300 - max(getFontHeight(3), 36)));
        panelHeight = min(panelHeight, 300 - max(getFontHeight(3), 36) - 14);
        aiState = 9;
        currentLabel = 0;
        lastLabel = -1;
        labelOffset = 0;
        resetWidgets();
        layoutItem(0, 10, true, false, 5, 20, 0, 0, 240, 300 - max(getFontHeight(3), 36));
        // The two arrow sprites are centred vertically in the area above the bottom bar, one at
        // each screen edge.
        int listY = (300 - max(getFontHeight(3), 36)) >> 1;
        addButton(1, null, 5, 6, 0, listY, 37, 42);
        addButton(2, null, 5, 10, 240, listY, 37, 42);
        moveToBack(1);
        moveToBack(2);
        showScrollbar = false;
        isHighlightDisabled = false;
        labelWidth = -1;
        // Label width is the widest of strings 98 to 107 plus 18 pixels of padding, but never
        // under 192.
        for (int index = 0; index < 10; index++) {
            int w = getStringWidth(8196, texts[index + 98]) + 18;
            if (w > labelWidth) {
                labelWidth = w;
            }
        }
        labelWidth = max(192, labelWidth);
    }

    private static void handleScrollInput(int dx, int dy) {
        if (dx > 0) {
            focusById(2);
            incrementItem(0);
        }
        if (dx < 0) {
            focusById(1);
            decrementItem(0);
        }
        // Vertical input only scrolls while the scrollbar is shown; up steps with 4 and down with
        // 2.
        if (showScrollbar && dy != 0) {
            if (dy < 0) {
                scrollPage(4);
                return;
            }
            if (dy > 0) {
                scrollPage(2);
            }
        }
    }

    private static void labelRefresh() {
        int label;
        int boxHeight;
        int boxY;
        int savedOffset = labelOffset;
        currentLabel = selectedIndexOf(0);
        // A selection change redraws the description from strings 108 and up and hides the
        // scrollbar; only when the selection is unchanged and the offset is zero is the scrollbar
        // shown.
        if (lastLabel != currentLabel) {
            label = currentLabel;
            // This value goes into layoutTextBox as the box's y, and the one computed below as its
            // height.
            boxY = ((300 - panelHeight >> 1 >> 1) + getFontHeight(8196)) + 61 + 2 * aiState + 4;
            boxHeight = panelHeight - 61 - getFontHeight(8196) - 3 * aiState - 9;
            int boxWidth = labelWidth - 18;
            // The box is centred on the 240-pixel screen, shifted by the label offset, with a
            // 9-pixel inset.
            int boxX = 120 - (labelWidth >> 1) + savedOffset + 9;
            String s = new StringBuffer().append("").append(texts[label + 108]).toString();
            layoutTextBox(3, s, boxX, boxY, boxWidth,
                    boxHeight, 9, 4, 0, true);
            lastLabel = currentLabel;
            showScrollbar = false;
            return;
        }
        if (savedOffset == 0) {
            setTextKeyMode(-1, true);
            showScrollbar = true;
        }
    }

    private static void setHighlightDisabled(int value) {
        if (value == 0) {
            isHighlightDisabled = true;
        }
    }

    private static void markAwardEarned(int bit) {
        // Bits are only ever set here, never cleared.
        visibleMask |= 1 << bit;
    }

    /**
     * Slots 0 to 5 come straight from roundAwardMask bits; slots 6 to 9 are derived from game
     * state by isRoundAwardEarned.
     */
    private static int countAchievements() {
        int count = 0;
        for (int i = 0; i < 6; i++) {
            if ((roundAwardMask & 1 << i) != 0) {
                count++;
            }
        }
        int total = count;
        for (int slot = 6; slot < 10; slot++) {
            if (isRoundAwardEarned(slot)) {
                total++;
            }
        }
        return total;
    }

    /**
     * Counts the set slots strictly after or strictly before index, over slots 0 to 9; the index
     * itself is never counted.
     */
    private static int countRoundAwardsBeside(int index, boolean forward) {
        int count = 0;
        int slot;
        int i;
        if (forward) {
            for (i = index + 1; i < 6; i++) {
                if ((roundAwardMask & 1 << i) != 0) {
                    count++;
                }
            }
        } else {
            for (i = index - 1; i >= 0; i--) {
                if ((roundAwardMask & 1 << i) != 0) {
                    count++;
                }
            }
        }
        i = count;
        if (forward) {
            for (slot = max(index + 1, 6); slot < 10; slot++) {
                if (isRoundAwardEarned(slot)) {
                    i++;
                }
            }
        } else {
            for (slot = index - 1; slot >= 6; slot--) {
                if (isRoundAwardEarned(slot)) {
                    i++;
                }
            }
        }
        return i;
    }

    private static boolean isRoundAwardEarned(int slot) {
        if (slot < 6) {
            if ((roundAwardMask & 1 << slot) != 0) {
                return true;
            }
            return false;
        }
        switch (slot) {
            case 6:
                // Slot 6 holds when not in mode 2 and beatCount equals scanY; slot 9 holds in mode
                // 2 with beatCount at most maxTurns.
                if (gameMode == 2 || beatCount != scanY) {
                    return false;
                }
                return true;

            case 7:
                // A guardian (map kinds 15 to 19) is beaten by winning its stage.
                return playType == 2 && guardianKind > 0;

            case 8:
                return chain;

            case 9:
                if (gameMode == 2 && beatCount <= maxTurns) {
                    return true;
                }
                return false;
        }
        return false;
    }

    private static void spreadToNeighbors(int cell) {
        int base = cell;
        int target;
        // Rows are 49 cells wide; even columns step back a row first so odd and even columns share
        // the offset table linkPoints, with offsets 1 and 4 moved a row down for them.
        if ((base % 49) % 2 == 0) {
            base -= 49;
        }
        for (int i = 0; i < linkPoints.length; i++) {
            if ((cell % 49) % 2 != 0 || !(i == 1 || i == 4)) {
                target = base + linkPoints[i];
            } else {
                target = base + linkPoints[i] + 49;
            }
            // Targets outside the 2891-cell board (59 rows of 49) or holding -1 or 64 are left
            // untouched; others gain the bits from spreadCells for that direction.
            if (target >= 0 && target < 2891 && nodeData[target] != -1 && nodeData[target] != 64) {
                nodeData[target] |= spreadCells[i];
            }
        }
    }

    private static int cellToCoord(int cell) {
        int baseX = gridLeft;
        int baseY = gridTop;
        int col = cell % 49;
        int row = cell / 49;

        int px = baseX + (col << 4);
        // Cells are 16 pixels wide and 12 high, and odd columns drop 6 pixels; e.g. cell 50
        // (column 1, row 1) gives px gridLeft+16 and py gridTop+18.
        int py = baseY + row * 12;
        if (col % 2 == 1) {
            py += 6;
        }
        // x in the high 16 bits, y in the low 16 bits
        return ((px << 16) & 0xFFFF0000) | (py & 0xFFFF);
    }

    private static void resetEventAndDuel() {
        eventTime = 0;
        eventClock = 0;
        eventActive = false;
        dropsDone = 0;
        eventDropping = false;
        creatureX = 480;
        creatureY = 0;
        dropCount = 0;
        nextTarget = 0;
        markPhase = false;
        markTimer = 0;
        fillArray(eventTargets, -1);
        eventPushing = false;
        eventColumn = 0;
        eventTravelTime = 0;
        pushRemaining = 0;
        pushTotal = 0;
        eventRow = -1;

        // Every counter is cleared and the creature's targets set to -1; the creature starts
        // at its approach.
        eventStartNow = true;
        creatureMirrored = false;
        focusedIndex = -1;
        // A duel starts level, with the player to move.
        balance = balanceDisplay = turnCounter = turnEndSignal = opponentTimer = 0;
        duelFinished = false;
    }

    /**
     * Advances the timeline of the current board event. eventTime is rebased after each pass by
     * subtracting the drop or arrival time, so any overshoot carries into the next cycle.
     * eventClock is never rebased, so the times stored in eventTargets stay comparable.
     */
    private static void updateEvent(int delta) {
        eventTime += delta;
        eventClock += delta;
        if (markPhase) {
            markTimer += delta;
        }
        switch (guardianKind) {
            case 1:
            case 4:
                {
                    // Types 1 and 4 share one timeline with different constants. For type 1, marks
                    // last 10000 ms and drops start at 25000. For type 4, the effect lasts 5000 ms
                    // and drops start at 10000.
                    int markDuration = guardianKind == 1 ? 10000 : 5000;
                    int dropStart = guardianKind == 1 ? 25000 : 10000;
                    int eventHeight = guardianKind == 1 ? 125 : 100;
                    // When the mark phase expires, type 1 clears every marked cell among the 80
                    // and releases it. Type 4 only turns off the mirrored flag that it switched on
                    // when its phase began.
                    if (markPhase && markTimer > markDuration) {
                        if (guardianKind == 1) {
                            for (int cell = 0; cell < 80; cell++) {
                                if (isCellMarked(cell, guardianKind)) {
                                    unmarkCell(cell, guardianKind);
                                    unmarkForRemoval(cell);
                                }
                            }
                        } else {
                            creatureMirrored = false;
                        }
                        markPhase = false;
                        playEffect(34);
                    }
                    // The approach begins 1851 ms before dropStart: a 651 ms entry, a 100 ms pause,
                    // the 1000 ms glide and 100 ms at rest. That is 23149 for type 1 and 8149 for
                    // type 4.
                    int approachStart = dropStart - 1651 - 200;
                    if (!eventActive) {
                        // eventStartNow jumps the timeline straight to the approach, so the event
                        // appears on the next update.
                        if (eventStartNow) {
                            eventTime = approachStart;
                            eventStartNow = false;
                        }
                        if (eventTime >= approachStart) {
                            eventActive = true;
                            // If nextRandom is non-negative this gives 3 to 5 drops. At most 5
                            // entries fit in the 15 slots of eventTargets at stride 3, or 10 slots
                            // at stride 2.
                            dropCount = 3 + nextRandom() % 3;
                        }
                    } else if (eventTime > dropStart) {
                        // Drops are spread over the first 1000 ms after dropStart.
                        if (eventTime < dropStart + 1000 && dropsDone < dropCount) {
                            eventDropping = true;
                            if (guardianKind == 1) {
                                creatureMirrored = true;
                            }
                        } else if (dropsDone < dropCount) {
                            // drop window is over: place all remaining drops at once
                            int missing = dropCount - dropsDone;
                            for (int k = 0; k < missing; k++) {
                                if (guardianKind == 1) {
                                    int target;
                                    // Type 1 stores (cell, clock, effect step). The step starts at
                                    // 0 and drives the staged cell effect further down.
                                    if ((target = pickMarkTarget(creatureX, creatureY + (eventHeight >> 1))) > -1) {
                                        eventTargets[nextTarget] = target;
                                        eventTargets[nextTarget + 1] = eventClock;
                                        eventTargets[nextTarget + 2] = 0;
                                        nextTarget += 3;
                                    }
                                } else {
                                    int target;
                                    // Type 4 stores (cell, clock) pairs only. A target of -1 from
                                    // the picker is skipped, but it still counts as a drop.
                                    if ((target = pickDropTarget(creatureX, creatureY + (eventHeight >> 1))) > -1) {
                                        eventTargets[nextTarget] = target;
                                        eventTargets[nextTarget + 1] = eventClock;
                                        nextTarget += 2;
                                    }
                                }
                            }
                            dropsDone = dropCount;
                        }
                        if (eventDropping) {
                            // The window is split into dropCount + 1 gaps. With 3 drops the
                            // interval is 250 ms and drops fall at 250, 500 and 750 ms; with 5
                            // drops it is 166 ms.
                            int dropInterval = 1000 / (dropCount + 1);
                            if (eventTime - dropStart > dropInterval * (dropsDone + 1) && dropsDone < dropCount) {
                                if (guardianKind == 1) {
                                    int target;
                                    if ((target = pickMarkTarget(creatureX, creatureY + (eventHeight >> 1))) > -1) {
                                        eventTargets[nextTarget] = target;
                                        eventTargets[nextTarget + 1] = eventClock;
                                        eventTargets[nextTarget + 2] = 0;
                                        nextTarget += 3;
                                    }
                                } else {
                                    int target;
                                    if ((target = pickDropTarget(creatureX, creatureY + (eventHeight >> 1))) > -1) {
                                        eventTargets[nextTarget] = target;
                                        eventTargets[nextTarget + 1] = eventClock;
                                        nextTarget += 2;
                                    }
                                }
                                dropsDone++;
                                playEffect(36);
                            } else {
                                // phase is the time since the previous drop. Half an interval is
                                // spent going 12 px down and half coming back up.
                                int phase = eventTime - dropStart - dropInterval * dropsDone;
                                if (guardianKind == 1) {
                                    // bob up and down between drops
                                    if (phase < dropInterval >> 1) {
                                        creatureY = interpolate(boardTop + 120, boardTop + 120 + 12, phase, dropInterval >> 1);
                                    } else {
                                        creatureY = interpolate(boardTop + 120 + 12, boardTop + 120, phase - (dropInterval >> 1), dropInterval >> 1);
                                    }
                                }
                            }
                            if (dropsDone >= dropCount) {
                                eventDropping = false;
                                if (guardianKind == 1) {
                                    creatureMirrored = false;
                                }
                            }
                        }
                        if (!eventDropping) {
                            // The marks are applied 100 ms after the drop window closes, and only
                            // once, because markPhase guards the repeat.
                            if (eventTime > dropStart + 1000 + 100 && !markPhase) {
                                if (guardianKind == 1) {
                                    for (int slot = 0; slot < 15; slot += 3) {
                                        int target;
                                        // Only slots that hold a target that is still occupied and
                                        // not busy get marked. Slots that are -1 are unused.
                                        if ((target = eventTargets[slot]) > -1 && cellValue(target) > -1 && !isMarkedForRemoval(target)) {
                                            markCell(target, guardianKind);
                                        }
                                    }
                                } else {
                                    creatureMirrored = true;
                                }
                                markTimer = 0;
                                markPhase = true;
                            }
                            // The exit runs in three legs after dropStart + 1100. The first leg is
                            // 1000 ms. The second leg starts 100 ms later, and the third leg lasts
                            // 651 ms and leaves the screen at x = -43.
                            if (eventTime < dropStart + 2000 + 651 + 1000 + 400) {
                                if (eventTime < dropStart + 1000 + 100 + 1000) {
                                    int elapsed = eventTime - (dropStart + 1000 + 100);
                                    creatureX = interpolate(156, 108, elapsed, 1000);
                                    creatureY = interpolate(boardTop + 120, boardTop + 120 - 24, elapsed, 1000);
                                    if (guardianKind == 1) {
                                        creatureMirrored = false;
                                    }
                                } else if (eventTime < dropStart + 1000 + 2200) {
                                    int elapsed = eventTime - (dropStart + 1000 + 1000 + 200);
                                    creatureX = interpolate(108, 20, elapsed, 1000);
                                    creatureY = interpolate(boardTop + 120 - 24, boardTop + 120 - 36, elapsed, 1000);
                                    if (guardianKind == 1) {
                                        creatureMirrored = true;
                                    }
                                } else {
                                    int elapsed = eventTime - (dropStart + 1000 + 2000 + 300);
                                    creatureX = interpolate(20, -43, elapsed, 651);
                                    creatureY = interpolate(boardTop + 120 - 36, boardTop + 120 - 48, elapsed, 651);
                                    if (guardianKind == 1) {
                                        creatureMirrored = false;
                                    }
                                }
                            } else {
                                // Reset for the next cycle. Targets are filled with -1 so that
                                // later loops treat the slots as empty.
                                eventActive = false;
                                eventTime -= dropStart;
                                dropsDone = 0;
                                nextTarget = 0;
                                fillArray(eventTargets, -1);
                            }
                        }
                    } else if (eventTime < dropStart) {
                        // Entry runs in two legs: 651 ms in from x = 283, then a 1000 ms glide to
                        // x = 156 that ends 100 ms before dropStart.
                        if (eventTime < dropStart - 1100) {
                            int elapsed = eventTime - approachStart;
                            creatureX = interpolate(283, 204, elapsed, 651);
                            creatureY = interpolate(boardTop + 120 - 48, boardTop + 120 - 24, elapsed, 651);
                            if (guardianKind == 1) {
                                creatureMirrored = true;
                            }
                        } else {
                            // This is eventTime - (dropStart - 1100), the start of the second
                            // approach leg.
                            int elapsed = eventTime - dropStart + 1000 + 100;
                            creatureX = interpolate(204, 156, elapsed, 1000);
                            creatureY = interpolate(boardTop + 120 - 24, boardTop + 120, elapsed, 1000);
                            if (guardianKind == 1) {
                                creatureMirrored = false;
                            }
                        }
                    }
                    if (guardianKind == 1) {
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
                        if (eventStartNow) {
                            // The event starts arriving immediately instead of waiting for the
                            // 15000 ms mark.
                            eventTime = 15000 - eventTravelTime;
                            eventStartNow = false;
                        }
                        return;
                    }
                    int arriveStart = 15000 - eventTravelTime;
                    if (eventTime > 15000) {
                        if (!eventPushing) {
                            eventPushing = true;
                            // 3 to 6 pieces are pushed, one every 150 ms. The first push happens
                            // at once when pushing begins.
                            pushTotal = pushRemaining = 3 + nextRandom() % 4;
                            pushIntoColumn(eventColumn, 1);
                            pushRemaining--;
                            creatureX = 20 + pushColumn * 25 + 55;
                            // The sprite rides the column up as columnPushTimer counts 150 down to 0,
                            // covering one 24 px row.
                            creatureY = boardTop + eventRow * 24 + columnPushTimer * 24 / 150 - 40;
                            eventDropping = true;
                            creatureMirrored = true;
                            playEffect(35);
                            break;
                        }
                        // Each later push waits for the previous column shift to finish. The
                        // sprite then moves one row up.
                        if (eventPushing && pushRemaining > 0 && columnPushTimer <= 0) {
                            highlightGroupAtCursor();
                            pushIntoColumn(pushColumn, 1);
                            columnPushTimer = 150;
                            pushRemaining--;
                            eventRow--;
                            creatureY = boardTop + eventRow * 24 + columnPushTimer * 24 / 150 - 40;
                            break;
                        }
                        if (eventPushing && pushRemaining > 0) {
                            creatureY = boardTop + eventRow * 24 + columnPushTimer * 24 / 150 - 40;
                            break;
                        }
                        // After the last push has settled, pushColumn is cleared so that no shift
                        // is left pending, and the drop flags end.
                        if (eventDropping && eventPushing && pushRemaining == 0 && columnPushTimer <= 0) {
                            pushColumn = -1;
                            columnPushTimer = 150;
                            highlightGroupAtCursor();
                            eventDropping = false;
                            creatureMirrored = false;
                            break;
                        }
                        if (!eventDropping) {
                            int pushDuration = pushTotal * 150;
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
                                pushColumn = -1;
                                eventPushing = false;
                                eventRow = -1;
                                break;
                            }
                            int elapsed = eventTime - (pushDuration + 15000);
                            creatureX = interpolate(20 + eventColumn * 25 + 55, -53, easeOut(elapsed, eventTravelTime), eventTravelTime);
                            creatureY = interpolate(boardTop + eventRow * 24, -34, elapsed, eventTravelTime);
                            creatureMirrored = false;
                        }
                    } else if (eventTime < 15000 && eventTime >= arriveStart) {
                        if (eventRow < 0) {
                            // The column height is sampled once, at the start of arrival, and then
                            // fixed for the whole visit.
                            eventRow = firstFilledRow(eventColumn);
                        }
                        int elapsed = eventTime - arriveStart;
                        creatureX = interpolate(min(240, 320) + 53, 20 + eventColumn * 25 + 55, easeOut(elapsed, eventTravelTime), eventTravelTime);
                        creatureY = interpolate(boardTop - 72, boardTop + eventRow * 24, elapsed, eventTravelTime);
                        creatureMirrored = false;
                    }
                    return;
                }
            case 3:
                if (!eventActive) {
                    if (eventStartNow) {
                        // Type 3 appears at 17555 ms, drops 3 items between 20000 and 21000, and
                        // is gone by 23445 ms.
                        eventTime = 17555;
                        eventStartNow = false;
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
                        creatureMirrored = true;
                    } else if (dropsDone < 3) {
                        // If frames skipped the drop window, the remaining items are spawned at
                        // once.
                        dropCreatureCoins(3 - dropsDone);
                        dropsDone = 3;
                    }
                    if (eventDropping) {
                        // One item is dropped every 250 ms. Between drops the sprite bobs 24 px
                        // over two halves of 125 ms each.
                        if (eventTime - 20000 > 250 * (dropsDone + 1)) {
                            dropCreatureCoins(1);
                            dropsDone++;
                            playEffect(36);
                        } else {
                            int phase;
                            if ((phase = eventTime - 20000 - 250 * dropsDone) < 125) {
                                creatureY = interpolate(boardTop + 120, boardTop + 120 + 24, phase, 125);
                            } else {
                                creatureY = interpolate(boardTop + 120 + 24, boardTop + 120, phase - 125, 125);
                            }
                        }
                    }
                    if (dropsDone >= 3) {
                        eventDropping = false;
                        creatureMirrored = false;
                    }
                    if (!eventDropping) {
                        if (eventTime < 23445) {
                            if (eventTime < 21750) {
                                int elapsed = eventTime - 21000;
                                creatureX = interpolate(120, 95, easeOut(elapsed, 750), 750);
                                creatureY = interpolate(boardTop + 120, boardTop + 120 - 24, elapsed, 750);
                                creatureMirrored = false;
                                break;
                            }
                            if (eventTime < 22750) {
                                int elapsed = eventTime - 21750;
                                creatureX = interpolate(95, 45, easeOut(elapsed, 1000), 1000);
                                creatureY = interpolate(boardTop + 120 - 24, boardTop + 120 - 48, elapsed, 1000);
                                creatureMirrored = true;
                                break;
                            }
                            int elapsed = eventTime - 22750;
                            creatureX = interpolate(45, -54, easeOut(elapsed, 695), 695);
                            creatureY = interpolate(boardTop + 120 - 48, boardTop + 120 - 72, elapsed, 695);
                            creatureMirrored = false;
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
                        creatureMirrored = false;
                        int elapsed = eventTime - 17555;
                        creatureX = interpolate(294, 195, easeOut(elapsed, 695), 695);
                        creatureY = interpolate(boardTop + 120 - 72, boardTop + 120 - 48, elapsed, 695);
                        return;
                    }
                    if (eventTime < 19250) {
                        creatureMirrored = true;
                        // This is the time since 18250, the start of the second approach leg.
                        int elapsed = eventTime - 20000 + 750 + 1000;
                        creatureX = interpolate(195, 145, easeOut(elapsed, 1000), 1000);
                        creatureY = interpolate(boardTop + 120 - 48, boardTop + 120 - 24, elapsed, 1000);
                        return;
                    }
                    creatureMirrored = false;
                    // This is the time since 19250, the start of the final approach leg.
                    int elapsed = eventTime - 20000 + 750;
                    creatureX = interpolate(145, 120, easeOut(elapsed, 750), 750);
                    creatureY = interpolate(boardTop + 120 - 24, boardTop + 120, elapsed, 750);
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
                    boardCells[boardLimit() - 8 + col] = newValue;
                    pushColumn = col;
                    columnPushTimer = 150;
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
                boardCells[index] = boardCells[index + 8];
                row++;
            }
            if (pushed == 0) {
                endLevel(false);
            }
        }
    }

    private static void markCell(int cell, int mode) {
        unhighlightCell(cell);
        if (mode == 1) {
            // Bit 27 (0x8000000 = 134217728) marks a cell. Negative values are empty cells and
            // never count as marked.
            boardCells[cell] |= 0x8000000;
        }
    }

    private static int markState(int cell) {
        if (boardCells[cell] < 0) {
            return -1;
        }
        if ((boardCells[cell] & 0x8000000) == 134217728) {
            return 1;
        }
        return -1;
    }

    private static boolean isCellMarked(int cell, int mode) {
        if (mode == 1) {
            if (boardCells[cell] < 0) {
                return false;
            }
            if ((boardCells[cell] & 0x8000000) == 134217728) {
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
            boardCells[cell] -= 134217728;
        }
    }

    // eased progress for a time value within the given duration
    private static int easeOut(int time, int duration) {
        // The curve runs 0 to duration with a fast start. For example, with duration 1000: t = 0
        // gives 0, t = 500 gives 834, t = 1000 gives 1000. The result is fed back to lerp over the
        // same duration.
        return (time << 1) - ((time * time << 2) / duration - time) / 3;
    }

    private static void drawEvent(int screen) {
        if (eventActive || eventDropping) {
            drawCreature(guardianKind, creatureX, creatureY, screen, creatureMirrored);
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
                playSound(32, 1, 1);
                return;
            }
            if (balance <= -5000) {
                duelFinished = true;
                playerWon = false;
                finishDelay = 450;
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
            if (mirrored && turnEndSignal == 2 || !mirrored && turnEndSignal == 1) {
                maxLineWidth++;
                turnCounter++;
                turnEndSignal = 0;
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
            if (mirrored && (!boardChanged || scoreRollTime >= 75) && !shuffling) {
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
                                        if ((value = cellValue(cell)) > -1 && value != bestValue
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
                    if ((moveFlags += step) >= 300 && aiTarget != (cursorY << 3) + cursorCol) {
                        int targetX = aiTarget % 8;
                        int targetY = aiTarget / 8;
                        int dx = targetX - cursorCol;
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
                    if (!compactLayout && aiTarget == (cursorY << 3) + cursorCol) {
                        aiState = 2;
                        return;
                    }
                } else {
                    if (aiState == 2) {
                        // The target may have been cleared while the cursor walked to it. In that
                        // case the opponent picks again.
                        if (cellValue(aiTarget) > -1) {
                            tryActivateCursorCell();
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
        isHighlightDisabled = mirrored;
        mirrored = turn;
        // The message, the sound and the 500 ms pause happen only when the side actually changes,
        // not on every call.
        if (turn != isHighlightDisabled) {
            if (turn) {
                enqueueMessage(195, 150, -1);
            } else {
                enqueueMessage(196, 150, -1);
            }
            opponentTimer -= 500;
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
        int stride = guardianKind == 1 ? 3 : 2;
        int pick = -1;
        for (int pass = 0; pass < 2; pass++) {
            int n = 0;
            for (int cell = 0; cell < boardLimit(); cell++) {
                boolean ok = !occupied || cellValue(cell) > -1 && !isCellMarked(cell, 1);
                for (int slot = 0; ok && slot < nextTarget; slot += stride) {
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
    private static void dropCreatureCoins(int n) {
        for (int k = 0; k < n; k++) {
            int dx = nextRandom() % 81 - 40;
            spawnObject(15, 800, creatureX << 12, creatureY << 12, 1, dx << 12, 120 << 12);
        }
    }

   private static int floodFill(int cell, int color, boolean extraRow) {
      for(int i = 0; i < boardLimit(); ++i) {
         matchBoard[i] = cellValue(i);
      }

      // The first boardLimit() entries copy the board cells, and the 8 entries after them come
      // from bottomRowCells, the row shown below the board, so the board holds one extra row of 8
      // cells that the extraRow flag can bring into play.
      System.arraycopy(bottomRowCells, 0, matchBoard, boardLimit(), 8);
      fillArray(matchCells, -1);
      int count;
      // Colors below 16 are plain pieces and clear the orthogonally connected group. Values from
      // 16 up are special pieces whose kind is color - 16.
      if(color < 16) {
         count = 0 + fillConnected(matchBoard, cell, color, matchCells, 0, extraRow);
      } else {
         int[] board = matchBoard;
         int[] removed = matchCells;
         int removedPos = 0;
         int special = color - 16;
         int extra = extraRow ? 1 : 0;
         // The tapped cell is cleared and recorded before the effect runs, and it is not included
         // in cleared. An effect that reaches the tapped cell again skips it because it is already
         // -1.
         board[cell] = -1;
         int cleared = 0;
         removed[0] = cell;
         ++removedPos;
         if(special < 6) {
            // clears every piece of the given color
            for(int i = 0; i < boardLimit() + (extra << 3); ++i) {
               // A piece matches either as a plain color or as its special form, which is the
               // color plus 16.
               if(board[i] == special || board[i] - 16 == special) {
                  board[i] = -1;
                  ++cleared;
                  // Every removed entry is filled with the tapped cell rather than i, so removed
                  // lists cell once per cleared piece.
                  removed[removedPos] = cell;
                  ++removedPos;
               }
            }
         } else if(special == 6) {
            // clears the area around the cell
            int col = cell % 8;
            int row = cell / 8;

            for(int i = 0; i < boardLimit() + (extra << 3); ++i) {
               int otherCol = i % 8;
               int otherRow = i / 8;
               // This covers a 5x5 square minus its four corners, which is 21 cells at most. Rows
               // and columns are compared separately, so the 8-wide row wrap cannot pull in cells
               // from the next row.
               if((abs(col - otherCol) <= 1 && abs(row - otherRow) <= 2 || abs(col - otherCol) <= 2 && abs(row - otherRow) <= 1) && board[i] > -1) {
                  board[i] = -1;
                  ++cleared;
                  removed[removedPos] = cell;
                  ++removedPos;
               }
            }
         } else if(special == 7) {
            // clears the cell's row and column
            int col = cell % 8;
            int row = cell / 8;

            for(int i = 0; i < 8; ++i) {
               // The row loop only reads indices inside row, so it stays within the board while
               // row is valid. The column loop below can reach the extra row when extraRow is set.
               int index = (row << 3) + i;
               if(board[index] > -1) {
                  board[index] = -1;
                  ++cleared;
                  removed[removedPos] = cell;
                  ++removedPos;
               }
            }

            for(int i = 0; i < visibleRows() + extra; ++i) {
               int index = col + i * 8;
               if(board[index] > -1) {
                  board[index] = -1;
                  ++cleared;
                  removed[removedPos] = cell;
                  ++removedPos;
               }
            }
         } else if(special == 8) {
            // clears the cell's row
            int row = cell / 8;

            for(int i = 0; i < 8; ++i) {
               int index = (row << 3) + i;
               if(board[index] > -1) {
                  board[index] = -1;
                  ++cleared;
                  removed[removedPos] = cell;
                  ++removedPos;
               }
            }
         }

         // For special pieces the count leaves out the tapped cell. fillConnected's count includes
         // it.
         count = 0 + cleared;
      }

      return count;
   }

   private static int fillConnected(int[] board, int cell, int color, int[] removed, int removedPos, boolean extraRow) {
      int extra = extraRow ? 1 : 0;
      int col = cell % 8;
      int row = cell / 8;
      int count = 0;
      // A column from cell % 8 is always in range. Only the row check can stop the recursion at
      // the top or bottom edge.
      if(col >= 0 && col < 8 && row >= 0 && row < visibleRows() + extra) {
         if(board[cell] == color) {
            // The cell is marked -1 before recursing, so it is visited only once and the recursion
            // ends even though neighbours point back at each other.
            board[cell] = -1;
            ++count;
            removed[removedPos] = cell;
            // removedPos is passed by value, so sibling calls write to the same slots of removed.
            // Only the count is summed across the whole group.
            ++removedPos;
            if(col - 1 >= 0) {
               // The left step runs first, so assigning 1 plus its result keeps the count the same
               // as adding to it.
               count = 1 + fillConnected(board, cell - 1, color, removed, removedPos, extraRow);
            }

            if(col + 1 < 8) {
               count += fillConnected(board, cell + 1, color, removed, removedPos, extraRow);
            }

            if(row - 1 >= 0) {
               count += fillConnected(board, cell - 8, color, removed, removedPos, extraRow);
            }

            if(row + 1 < visibleRows() + extra) {
               count += fillConnected(board, cell + 8, color, removed, removedPos, extraRow);
            }
         }

         return count;
      }

      return 0;
   }

   // flags below 30 live in seenTips, the rest in seenTipsHigh
   private static boolean isTipUnseen(int flag) {
      if(flag < 30) {
         int mask;
         if(((mask = 1 << flag) & seenTips) != mask) {
            return true;
         }

         return false;
      }

      flag -= 30;
      int mask;
      if(((mask = 1 << flag) & seenTipsHigh) != mask) {
         return true;
      }

      return false;
   }

   private static void markTipSeen(int flag) {
      if(flag < 30) {
         seenTips |= 1 << flag;
         return;
      }

      flag -= 30;
      seenTipsHigh |= 1 << flag;
   }

   private static boolean tryShowTip(int flag) {
      if(isTipUnseen(flag)) {
         int candidate = flag;
         int claimed;
         // Only one 2080 action may be at the top at a time, and tipIndex holds its argument.
         // Values outside 0 to 30 are turned away, so flag 31 and above can never be claimed here.
         if(currentScreen() != 2080) {
            if(candidate > -1 && candidate < 31) {
               tipIndex = candidate;
               pushScreen(2080);
               claimed = 1;
            } else {
               claimed = 0;
            }
         } else {
            claimed = 0;
         }

         if(claimed != 0) {
            markTipSeen(flag);
            return true;
         }
      }

      return false;
   }

   /**
    * This only records the unlock. The flag bit is set later by markQueuedTipsSeen, and the method
    * returns true for any clear flag, not just 29 and 30.
    */
   private static boolean queueTipSeen(int flag) {
      if(isTipUnseen(flag)) {
         if(flag == 30) {
            queuedFlag30 = true;
         }

         if(flag == 29) {
            queuedFlag29 = true;
         }

         return true;
      } else {
         return false;
      }
   }

   private static void markQueuedTipsSeen() {
      if(queuedFlag30) {
         markTipSeen(30);
         queuedFlag30 = false;
      }

      if(queuedFlag29) {
         markTipSeen(29);
         queuedFlag29 = false;
      }

   }

   private static void layoutMenu() {
      moveFlags = -1;

      for(int option = 0; option < 4; ++option) {
         int width;
         // The width is the widest of the unlocked and locked labels across the 4 options, plus 18
         // for padding. It is never less than 192.
         if((width = getStringWidth(8196, texts[getOptionLabelId(option, false)]) + 18) > moveFlags) {
            moveFlags = width;
         }

         int lockedWidth;
         if((lockedWidth = getStringWidth(8196, texts[getOptionLabelId(option, true)]) + 18) > moveFlags) {
            moveFlags = lockedWidth;
         }
      }

      moveFlags = max(192, moveFlags);
      isPhaseActive = false;
      menuScroll = 0;
      selectedByUser = 0;
      laidOutSlot = -1;
      aiState = -1;
      showScrollbar = false;
      codeEntryOpen = false;
      // With a font height of 36 or less, this gives min(240, 300 - 36 - 14) = 240.
      panelHeight = min(240, 300 - max(getFontHeight(3), 36) - 14);
      resetWidgets();
      layoutItem(0, 4, true, false, 5, 20, 0, 0, 240, panelHeight);
      // Shift binds looser than subtraction, so this is (300 - max(...)) / 2, which centres the
      // arrows vertically.
      int arrowY = 300 - max(getFontHeight(3), 36) >> 1;
      addButton(1, null, 5, 6, 0, arrowY, 37, 42);
      addButton(2, null, 5, 10, 240, arrowY, 37, 42);
      addButton(3, null, 5, 3, 0, 0, 1, 1);
      moveToBack(1);
      moveToBack(2);
      moveToBack(3);
   }

   private static void handleScroll(int horizontal, int vertical) {
      if(horizontal > 0) {
         focusById(2);
         incrementItem(0);
      }

      if(horizontal < 0) {
         focusById(1);
         decrementItem(0);
      }

      // Vertical scrolling pages the text box only after updateMenuCursor has set isPhaseActive,
      // once the strip has come to rest.
      if(!isPhaseActive || vertical == 0) {
         return;
      }

      if(vertical < 0) {
         scrollPage(4);
         return;
      }

      if(vertical > 0) {
         scrollPage(2);
      }

   }

   private static void promptCodeIfLocked() {
      if(selectedByUser < 2) {
         if(!isSlotUnlocked(selectedByUser)) {
            askUnlockCode(selectedByUser);
         }

      }
   }

   private static boolean isSlotUnlocked(int slot) {
      boolean unlocked = false;
      switch(slot) {
      case 0:
         if(flags[7] == 1) {
            unlocked = true;
         }
         break;
      case 1:
         if(flags[8] == 1) {
            unlocked = true;
         }
         break;
      case 2:
         if(flags[5] == 1) {
            unlocked = true;
         }
         break;
      case 3:
         if(flags[6] == 1) {
            unlocked = true;
         }
      }

      return unlocked;
   }

   private static void updateMenuCursor() {
      if(aiState > -1) {
         pushScreen(2161);
         return;
      }

      // The strip's scroll offset, which the 2160 paint keeps in menuScroll
      int stripOffset = menuScroll;
      selectedByUser = selectedIndexOf(0);
      if(laidOutSlot != selectedByUser) {
         boolean unlocked = isSlotUnlocked(selectedByUser);
         // Both shifts give (300 - panelHeight) / 4. With panelHeight 240 this is 15 before the
         // font height and 18 are added.
         int textY = (300 - panelHeight >> 1 >> 1) + getFontHeight(8196) + 18;
         int textHeight = panelHeight - getFontHeight(8196) - 54;
         int textWidth = moveFlags - 18;
         int boxX = 120 - (moveFlags >> 1) + stripOffset;
         // Only the first two slots can be unlocked by code, so only they set aside room below the
         // text for that entry.
         if(selectedByUser < 2 && !unlocked) {
            textHeight -= menuTop();
         }

         // Locked slots use strings 77 and up, and unlocked slots use 81 and up, offset by the
         // slot index.
         layoutTextBox(3, !unlocked ? texts[77 + selectedByUser] : texts[81 + selectedByUser], boxX + 9, textY, textWidth, textHeight, 9, 0, 0, true);
         laidOutSlot = selectedByUser;
         isPhaseActive = false;
         return;
      }

      if(stripOffset == 0) {
         setTextKeyMode(-1, true);
         isPhaseActive = true;
      }
   }

   private static int getOptionLabelId(int option, boolean locked) {
      switch(option) {
      case 0:
         if(!locked) {
            return 85;
         }

         return 75;
      case 1:
         if(!locked) {
            return 86;
         }

         return 75;
      case 2:
         if(!locked) {
            return 76;
         }

         return 88;
      case 3:
         if(!locked) {
            return 76;
         }

         return 89;
      default:
         return -1;
      }
   }

   private static void askUnlockCode(int slot) {
      codeEntryOpen = true;
      String input = editText(texts[73], "", 25, 12);
      codeEntryOpen = false;
      String upper = input.toUpperCase();
      // The code is compared in upper case, so lowercase input matches. It is accepted only for
      // slot 0 or 1.
      showScrollbar = slot == 0 && upper.equals(texts[90]) || slot == 1 && upper.equals(texts[91]);
      aiState = slot;
   }

   private static void drawLoadingScreen() {
      // The progress bar cycles every 1000 time units across 120 pixels. For example, a time of
      // 1500 gives 60.
      int progress = currentTime % 1000 * 120 / 1000;
      if(imagesLoaded) {
         drawImageBackground(-1);
         drawFrame(41, 60, 135, Graphics.TOP | Graphics.LEFT, 0);
         setClipRect(82, 135, 76, 30);

         for(int x = 82; x <= 158; x += 22) {
            drawFrame(42, x, 135, Graphics.TOP | Graphics.LEFT, 0);
         }

         setClipRect(0, 0, 240, 300);
         drawFrame(43, 180, 135, Graphics.TOP | Graphics.RIGHT, 0);
         // The middle pieces are clipped to at most 98 pixels, and the left cap is clipped to the
         // full progress.
         setClipRect(60, 135, min(progress, 98), 30);

         for(int x = 82; x <= 158; x += 22) {
            drawFrame(45, x, 135, Graphics.TOP | Graphics.LEFT, 0);
         }

         setClipRect(60, 135, progress, 30);
         drawFrame(44, 60, 135, Graphics.TOP | Graphics.LEFT, 0);
         drawFrame(46, 180, 135, Graphics.TOP | Graphics.RIGHT, 0);
         setClipRect(0, 0, 240, 300);
         drawString(3, texts[18], 120, 135, Graphics.BOTTOM | Graphics.HCENTER);
         return;
      }

      // This branch is reached only when imagesLoaded is false, so only the else path runs.
      if(imagesLoaded) {
         drawBackground(-1);
         drawBanner();
      } else {
         drawBackground(-1);
      }

      graphics.setColor(16711680);
      graphics.fillRect(60, 135, 120, 30);
      graphics.setColor(16777215);
      graphics.fillRect(60, 135, progress, 30);
      graphics.setColor(16777215);
      graphics.drawRect(60, 135, 120, 30);
   }

   // Loading-screen background once images are in: the full-screen gradient with the banner frame, as on the title.
   private static void drawImageBackground(int screen) {
      drawBackground(screen);
      drawBanner();
   }

	private static int         settleOffsetY(int cell) {
		int offset = 0;
		// Cells use 8 per row, so cell / 8 is the row and cell % 8 the column; this counts the rows
		// below cell.
		int rowCount = visibleRows() - (cell / 8);
		// Only one of the two scans can add to the offset, because they need opposite isRisingPiece
		// results for cell.
		if ((rowCount > 0) && !isRisingPiece( cell)) {
			for (int row = 0; row < rowCount; ++row) {
				if (cellValue(cell + (row << 3)) == -1) {
					// The shift scales with clearAnimTime - 75 over 75: clearAnimTime 150 gives the full
					// 24 pixels, and 75 gives none.
					offset = 24 * (clearAnimTime - 75) / 75;
					break;
				}
			}
		}
		// The second scan walks upward from cell to row 0, stepping back 8 cells at a time.
		rowCount = 1 + ( cell / 8);
		if ((rowCount > 0) && isRisingPiece(cell)) {
			for (int row = 0; row < rowCount; ++row) {
				if (cellValue(cell - (row << 3)) == -1) {
					return offset + -24 * (clearAnimTime - 75) / 75;
				}
			}
		}
		return offset;
	}

	private static int settleOffsetX(int cell) {
		int offset = 0;
		int column = cell % 8;
		// Columns 3 and 4 never shift; columns to the left look rightward and columns to the right
		// look leftward.
		if ((column < 3) || (column > 4)) {
			int scanStart = boardLimit() - 8 + column;
			int scanLength = 0;
			boolean flipped = isRisingPiece( cell);
			if (flipped) {
				scanStart = column;
			}
			// The scan length is the distance to column 4, plus one on the right side: column 0
			// checks 4 cells and column 7 checks 4 cells.
			scanLength = column > 4 ? column - 4 : 4 - column;
			if (column > 4) {
				++scanLength;
			}
			for (int step = 0; step < scanLength; ++step) {
				int scanCell = scanStart + step * (column > 4 ? -1 : 1);
				if (cellValue(scanCell) == -1) {
					boolean canMove = true;
					// A move is allowed only when every row in that column is empty or flipped
					// (mirrored when cell is flipped); the first blocking row ends the check.
					for (int row = 0; row < visibleRows(); ++row) {
						if (flipped) {
							canMove = (cellValue(column + (row << 3)
									+ step * (column > 4 ? -1 : 1)) == -1)
									|| isFallingPiece( column + (row << 3)
											+ step * (column > 4 ? -1 : 1));
						} else {
							canMove = (cellValue(column + (row << 3)
									+ step * (column > 4 ? -1 : 1)) == -1)
									|| isRisingPiece(column + (row << 3)
											+ step * (column > 4 ? -1 : 1));
						}
						if (!canMove) {
							break;
						}
					}
					if (canMove) {
						// The sign follows the scan direction, so left columns shift right and
						// right columns shift left, by up to 25 pixels.
						return offset + 25 * (column > 4 ? -1 : 1)
								* (clearAnimTime - 75) / 75;
					}
				}
			}
		}
		return offset;
	}

	private static void drawBoardFrame() {
		int x = 20 + shakeX;
		int y = boardTop + shakeY;
		int h = visibleRows() * 24;
		int imgW = getImageWidth(777);
		int imgH = getImageHeight(778);
		drawFrame(776, x, y, Graphics.BOTTOM | Graphics.RIGHT, 0);
		drawFrame(776, x + 200, y, Graphics.BOTTOM | Graphics.LEFT, 4);
		tileImage(778, x, y - imgH, 200, getImageHeight(778));
		drawFrame(776, x, y + h, Graphics.TOP | Graphics.RIGHT, 5);
		drawFrame(776, x + 200, y + h, Graphics.TOP | Graphics.LEFT, 2);
		drawTiled(778, x, y + h, 200,
				getImageHeight(778), 5);
		tileImage(777, x - imgW, y, getImageWidth(777),
				h);
		drawTiled(777, x + 200, y, getImageWidth(777),
				h, 4);
		int barX = 20 + shakeX;
		tileImage(821, barX, boardTop
				+ (visibleRows() * 24) + shakeY, 200, tightLayout ? 12 : 16);
		if ((gameMode == 3) || (gameMode == 4)) {
			int barY = boardTop + shakeY;
			int barH = compactLayout ? 12 : 16;
			tileImage(821, barX, barY - barH, 200, barH);
		}
	}

	private static void drawSelectionMarker() {
		if ((canMove) && !ending) {
			if ((!(blocked)) || (clearAnimTime >= 75)) {
				int columnX = scrollOffsetX + (scrollColumn * 25);
				// When flags[2] is 1, boardOffset is ignored for the marker row.
				int rowY = flags[2] == 1 ? 0 : boardOffset;
				int markerFrame = 644;
				// In the duel, on the rival's turn (mirrored), the next frame id (645) is used
				// as the marker.
				if ((playType == 2) && (guardianKind == 5) && (mirrored)) {
					markerFrame++;
				}
				// Centres the marker sprite over a 25x24 cell whatever the sprite's own size.
				int markerX = 20 + shakeX + columnX + spriteDx - ((getImageWidth(markerFrame) - 25) >> 1);
				int markerY = boardTop + scrollOffset + rowY + shakeY
						+ spriteDy + (scrollRow * 24)
						- ((getImageHeight(markerFrame) - 24) >> 1);
				drawFrame(markerFrame, markerX, markerY, Graphics.TOP | Graphics.LEFT, 0);
				if (placingMagic) {
					drawFrame(badgeBaseId + meterTarget, markerX, markerY, Graphics.TOP | Graphics.LEFT, 0);
				}
				// Four arrows sit on the marker's right, bottom, left and top edges; each side
				// gets its own anchor and transform index.
				if (fromMenu) {
					int centerX = markerX + (getImageWidth(markerFrame) >> 1);
					int centerY = markerY + (getImageHeight(markerFrame) >> 1);
					for (int edge = 0; edge < 4; ++edge) {
						int arrowAnchor = Graphics.VCENTER | Graphics.LEFT;
						int arrowX = centerX;
						int arrowY = centerY;
						if (edge == 0) {
							arrowX += getImageWidth(markerFrame) >> 1;
						} else if (edge == 1) {
							arrowY += getImageHeight(markerFrame) >> 1;
							arrowAnchor = Graphics.TOP | Graphics.HCENTER;
						} else if (edge == 2) {
							arrowX -= getImageWidth(markerFrame) >> 1;
							arrowAnchor = Graphics.VCENTER | Graphics.RIGHT;
						} else {
							arrowY -= getImageHeight(markerFrame) >> 1;
							arrowAnchor = Graphics.BOTTOM | Graphics.HCENTER;
						}
						drawFrame(822, arrowX, arrowY, arrowAnchor, edge);
					}
				}
			}
		}
	}

	private static void drawIncomingBottomRow() {
		// In game mode 1 the hand row is drawn only when menuState is 1 or in the duel (playType 2
		// with guardianKind 5).
		if ((gameMode == 1) && (menuState != 1)
				&& ((playType != 2) || (guardianKind != 5))) {
			return;
		}
		int rowY = boardTop + visibleRows() * 24 + shakeY;
		// The clip limits card drawing to the strip under the board, and it is reset to the full
		// 240x300 screen afterwards.
		setClipRect( 0, rowY, 240, tightLayout ? 12 : 16);
		for (int slot = 0; slot < 8; ++slot) {
			if (slot < bottomRowFilled) {
				int cardX = 20 + (slot * 25) + shakeX;
				int cardFrame = 0;
				// Values below 16 are plain icons, 16 to 31 are badges except 27, 32 is blank and
				// 48 uses frame 630; any other value draws frame 0.
				if (bottomRowCells[slot] < 16) {
					cardFrame = (iconBase + bottomRowCells[slot]);
				} else if (bottomRowCells[slot] < 32) {
					if (bottomRowCells[slot] == 27) {
						cardFrame =  arrowGlyph;
					} else {
						cardFrame = (badgeBaseId + (bottomRowCells[slot] - 16));
					}
				} else if (bottomRowCells[slot] == 32) {
					cardFrame = blankSpriteId;
				} else if (bottomRowCells[slot] == 48) {
					cardFrame = 630;
				}
				drawFrame(cardFrame, cardX, rowY, Graphics.TOP | Graphics.LEFT, 0);
			}
		}
		setClipRect( 0, 0, 240, 300);
	}

	private static void drawIncomingTopRow() {
		int rowY = boardTop + shakeY;
		int h = compactLayout ? 12 : 16;
		setClipRect( 0, rowY - h, 240, h);
		for (int slot = 0; slot < 8; ++slot) {
			if (slot < topRowFilled) {
				// Unlike the hand row, the discard x ignores shakeX and adds a fixed 1 pixel.
				int cardX = 20 + (slot * 25) + 1;
				int cardFrame = 0;
				if (topRowCells[slot] < 16) {
					cardFrame = iconBase
							+ topRowCells[slot];
				} else if (topRowCells[slot] == 27) {
					cardFrame =  arrowGlyph;
				} else {
					cardFrame = badgeBaseId
							+ (topRowCells[slot] - 16);
				}
				drawFrame(cardFrame, cardX, rowY, Graphics.BOTTOM | Graphics.LEFT, 0);
			}
		}
		setClipRect( 0, 0, 240, 300);
	}

	private static void drawBoardTopTab() {
		int barY = boardTop;
		if (compactLayout) {
			int barX = 70 + shakeX;
			int barBottom = barY + shakeY;
			drawFrame(757,  barX, barBottom, Graphics.BOTTOM | Graphics.RIGHT, 0);
			tileImage(758,  barX, barBottom - getImageHeight(757), 100,
					getImageHeight(757));
			barX += 100;
			drawFrame(759, barX, barBottom, Graphics.BOTTOM | Graphics.LEFT, 0);
			return;
		}
		int barX = 70 + shakeX;
		int barBottom = barY + shakeY;
		drawFrame(749,  barX, barBottom, Graphics.BOTTOM | Graphics.RIGHT, 5);
		drawTiled(751, barX, barBottom - getImageHeight(749),
				100, getImageHeight(749), 5);
		barX += 100;
		drawFrame(752, barX, barBottom, Graphics.BOTTOM | Graphics.LEFT, 5);
	}

	private static void drawBoardBottomTab() {
		int barY = boardTop + visibleRows() * 24;
		if (tightLayout) {
			int barX = 70 + shakeX;
			int barTop = barY + shakeY;
			drawFrame(754,  barX, barTop, Graphics.TOP | Graphics.RIGHT, 0);
			tileImage(755, barX, barTop, 100, getImageHeight(754));
			barX += 100;
			drawFrame(756, barX, barTop, Graphics.TOP | Graphics.LEFT, 0);
			return;
		}
		int barX = 70 + shakeX;
		int barTop = barY + shakeY;
		drawFrame(750,  barX, barTop, Graphics.TOP | Graphics.RIGHT, 0);
		tileImage(751,  barX, barTop, 100, getImageHeight(749));
		barX += 100;
		drawFrame(753, barX, barTop, Graphics.TOP | Graphics.LEFT, 0);
	}

	private static void drawItemMenu() {
		if (dragType == -1) {
			return;
		}
		int gridX = 26 + shakeX;
		int gridY = 50 + (16 + shakeY);
		int x = gridX;
		int y = gridY;
		int w = 188;
		int h = 200;
		boolean showItems = true;
		int type = dragType;
		int state = dragMode;
		int time = dragRange;
		int elapsed = previousNode;
		if (state > 0) {
			if (type == 1) {
				// For type 1 the progress runs backwards, so the box shrinks from full size
				// instead of growing.
				elapsed = time - elapsed;
			}
			// Progress is fixed point with 1024 as full: elapsed 250 of time 500 gives scale 512, so
			// the box is drawn at half size.
			int scale = (elapsed << 10) / time;
			int centerX = gridX + 94;
			int centerY = gridY + 100;
			if (state == 1) {
				w = (188 * scale) >> 10;
				h = (200 * scale) >> 10;
				x = centerX - (w >> 1);
				y = centerY - (h >> 1);
			}
			showItems = false;
		} else if (elapsed < 500) {
			// The wobble amplitude falls from 15 at elapsed 0 to 0 at elapsed 500, so the grid
			// settles to its resting 188x200 size.
			int amplitude = (500 - elapsed) >> 5;
			// The index is masked with 0x1ff, so sineTable must hold at least 512 entries.
			int offX = (((amplitude * sineTable[(elapsed << 4) >> 3 & 0x1ff]) >> 12));
			// Adding 128 to the index shifts a quarter of the 512-entry table, so offY runs out of
			// phase with offX.
			int offY = (((amplitude * sineTable[((elapsed << 4) >> 3) + 128 & 0x1ff]) >> 12));
			w = 188 +  offX;
			h = 200 +  offY;
			x = gridX -  (offX >> 1);
			y = gridY -  (offY >> 1);
		}
		if (((playType == 2)
				|| (currentScreen() == 2064))
				&& (upgradesOwned[0] == 1)) {
			drawPanel(786, x, y, w, h, true);
		} else {
			// Only odd slots other than 4 get a background box; that leaves the four edge cells
			// around the centre of the 3x3 grid.
			for (int row = 0; row < 3 * cursorMax; ++row) {
				if ((row % 2 == 0) || (row == 4)) {
					continue;
				}
				drawPanel(786, 120 + (row % 3) * 52 - 58 + 6 - 29 - 2,
						gridY + 94 + (row / 3) * 52 - 58 + 6 - 29 - 2, 62, 66, true);
			}
			tileImage(790, 88, gridY + 94 + 55 - 58 + 3 - 29 - 3, 61, 61);
		}
		if ( showItems) {
			for (int row = 0; row < 3 * cursorMax; ++row) {
				int curX = 0;
				int curY = 0;
				if ((((playType == 2)
						|| (currentScreen() == 2064))
						&& (upgradesOwned[0] == 1)) || (row == 4)) {
					curX = 120 + ((row % 3) * 58) - 58;
					curY = gridY + 94 + ((row / 3) * 58) - 58;
				} else {
					// The bound is 4 unless the full 3x3 layout applies; rows past the bound are
					// skipped.
					if ((row) > ((playType != 2)
							&& (currentScreen() != 2064)
							|| (upgradesOwned[0] != 1) ? 4
									: 8)) {
						continue;
					}
					// Row r maps to grid cell 2r + 1, so rows 0 to 3 land on cells 1, 3, 5 and 7,
					// the edges of the 3x3 grid.
					curX = 120
							+ ((1 + (row << 1)) % 3) * 52 - 58 + 6;
					curY = gridY + 94
							+ ((1 + (row << 1)) / 3) * 52 - 58 + 6;
				}
				if (row != 4) {
					drawFrame( 795, curX, curY, Graphics.HCENTER | Graphics.VCENTER, 0);
					if ((row < heldItemCount)
							|| ((row > 4) && (row < heldItemCount + 1))) {
						// keyMap skips slot 4, the centre, so rows after it read one entry
						// earlier.
						int icon = (row) < 4 ? keyMap[(row)]
								: keyMap[(row) - 1];
						int iconFrame;
						if ((((playType != 2)
								&& (currentScreen() != 2064))
								|| (upgradesOwned[0] != 1))) {
							// The highlighted sprite (804 + icon) is used only when this row's grid
							// cell matches the cursor column and row.
							if ((((row * 2) + 1) % 3 != itemCol)
									|| (((row * 2) + 1) / 3 != itemRow)) {
								iconFrame = icon + 6;
							} else {
								iconFrame = icon + 804;
							}
						} else if (row % 3 != itemCol
								|| row / 3 != itemRow) {
							iconFrame = icon + 6;
						} else {
							iconFrame = icon + 804;
						}
						drawFrame( iconFrame, curX, curY, Graphics.HCENTER | Graphics.VCENTER, 0);
					}
				} else {
					drawFrame( 797, curX, curY, Graphics.HCENTER | Graphics.VCENTER, 0);
				}
			}
			int curX;
			int curY;
			if ((((playType == 2)
					|| (currentScreen() == 2064))
					&& (upgradesOwned[0] == 1))) {
				// The full layout spaces cells 58 pixels apart; the cross layout uses 52 with a 6
				// pixel inset.
				curX = 120 + ((itemCol * 58) - 58);
				curY = gridY + 94 + ((itemRow * 58) - 58);
			} else {
				curX = 120 + ((itemCol * 52) - 58 + 6);
				curY = gridY + 94 + ((itemRow * 52) - 58 + 6);
			}
			drawFrame( 796, curX, curY, Graphics.HCENTER | Graphics.VCENTER, 0);
		}
	}

	private static void spawnCelebration() {
		resetObjects();
		for (int row = 0; row < 20; ++row) {
			if ( goalAchieved) {
				spawnRandomSprite(120, currentSlot, 1, 6);
			} else {
				spawnRandomSprite(120, currentSlot, 3, 6);
			}
		}
	}

	private static void drawCreature(int kind, int x, int y, int screen, boolean shock) {
		if (screen == 2101) {
			// Offsets are scaled by 182/256, about 0.71; an offset of 256 moves the card 182
			// pixels.
			x += (mapCardOffsets[((kind - 1) << 1)] * 182) >> 8;
			y += (mapCardOffsets[(((kind - 1) << 1) + 1)] * 182) >> 8;
		}
		int lift = 0;
		if ((screen == 2101)
				&& ( hasBonusHint)
				&& (kind ==  focusedIndex)) {
			// The lift applies only to the focused card while the bonus hint shows.
			lift = approach(0, 300, bonusHintValue, 2000);
		}
		if (kind == 1) {
			// offsetY rises and falls between 0 and 20 as comboScore climbs, giving a bob with a
			// period of 800 comboScore units.
			int offsetY = abs(20 - (( comboScore / 20) % 40));
			if ((screen != 2101) || (!( hasBonusHint))) {
				drawAnchored(960,  x, y
						- ((offsetY * 182) >> 8), Graphics.HCENTER | Graphics.VCENTER, 0);
			}
			drawAnchored(958,  x, y
					- ((offsetY * 182) >> 8) - lift, Graphics.HCENTER | Graphics.VCENTER, 0);
			if ((screen != 2101) || (!( hasBonusHint))) {
				drawAnchored(959,  x, y
						- ((offsetY * 182) >> 8), Graphics.HCENTER | Graphics.VCENTER, 0);
			}
			if (shock) {
				drawAnchored(824,  x, y
						- ((offsetY * 182) >> 8), Graphics.HCENTER | Graphics.VCENTER, 0);
			}
		} else if (kind == 2) {
			for (int layer = 0; layer < 10; ++layer) {
				int frame = 966 + layer;
				int offsetY = (((sineTable[((layer << 8) + ((layer % 5 << 7)) +  comboScore
						* 4) >> 3 & 0x1ff] * 364) >> 8) >> 11);
				if ((screen == 2101) && (( hasBonusHint))) {
					// Lower-numbered layers are lifted more than higher ones, so the card spreads
					// apart as it rises.
					offsetY -= lift + lift / (1 + layer / 2);
				}
				drawAnchored(frame,  x, y + offsetY, Graphics.HCENTER | Graphics.VCENTER, 0);
				if (shock) {
					if (layer == 7) {
						drawAnchored(826, x, y + offsetY, Graphics.HCENTER | Graphics.VCENTER, 0);
					} else if (layer == 9) {
						drawAnchored(827, x, y + offsetY, Graphics.HCENTER | Graphics.VCENTER, 0);
					}
				}
			}
		} else if (kind == 5) {
			for (int layer = 0; layer < 10; ++layer) {
				int frame = 1006 + layer;
				int offsetY = (((sineTable[((layer << 8) + ((layer % 5 << 7)) +  comboScore
						* 4) >> 3 & 0x1ff] * 364) >> 8) >> 11);
				if ((screen == 2101) && (( hasBonusHint))) {
					if (layer == 6) {
						offsetY -= lift + (lift >> 2);
					} else if ((layer == 2)
							|| (layer == 4) || (layer == 7)) {
						offsetY -= lift + (lift >> 3);
					} else if ((layer == 1)
							|| (layer == 3) || (layer == 8)) {
						offsetY -= lift + (lift >> 4);
					} else if ((layer == 0)
							|| (layer == 5) || (layer == 9)) {
						offsetY -= lift + (lift >> 5);
					}
				}
				drawAnchored(frame,  x, y + offsetY, Graphics.HCENTER | Graphics.VCENTER, 0);
			}
		} else if (kind == 100) {
			for (int layer = 0; layer < 10; ++layer) {
				int frame = 859 + layer;
				int offsetY = (((sineTable[((layer << 8) + ((layer % 5 << 7)) +  comboScore
						* 4) >> 3 & 0x1ff] * 364) >> 9) >> 11);
				drawAnchored(frame,  x, y + offsetY, Graphics.VCENTER | Graphics.RIGHT, 0);
				if (shock && (layer == 6)) {
					drawAnchored(869, x, y + offsetY, Graphics.VCENTER | Graphics.RIGHT, 0);
				}
			}
		} else if (kind == 3) {
			for (int layer = 0; layer < 20; ++layer) {
				int frame = 976 + layer;
				int offsetY;
				if ((frame == 979) || (frame == 983)
						|| (frame == 987) || (frame == 990)) {
					// Each group of layers moves at its own rate against slotTimer, giving a
					// parallax between layers.
					offsetY = (((((280 * slotTimer) >> 8) >> 12) * 182) >> 8);
					if ((screen == 2101) && (( hasBonusHint))) {
						offsetY -= lift + (lift >> 3);
					}
				} else if ((frame == 978)
						|| (frame == 982) || (frame == 986)
						|| (frame == 991)) {
					offsetY = (((((330 * slotTimer) >> 8) >> 12) * 182) >> 8);
					if ((screen == 2101) && (( hasBonusHint))) {
						offsetY -= lift + (lift >> 4);
					}
				} else if ((frame == 977)
						|| (frame == 981)
						|| (frame == 985)
						|| (frame == 992)
						|| (frame == 994)
						|| (frame == 988)) {
					offsetY = (((((410 * slotTimer) >> 8) >> 12) * 182) >> 8);
					if ((screen == 2101) && (( hasBonusHint))) {
						if ((frame == 994)
								|| (frame == 988)) {
							offsetY -= lift + (lift >> 2);
						} else {
							offsetY -= lift + (lift >> 5);
						}
					}
				} else if ((frame == 976)
						|| (frame == 980)
						|| (frame == 984)
						|| (frame == 993)) {
					offsetY = (((((500 * slotTimer) >> 8) >> 12) * 182) >> 8);
					if ((screen == 2101) && (( hasBonusHint))) {
						offsetY -= lift + (lift >> 6);
					}
				} else {
					offsetY = (((slotTimer >> 12) * 182) >> 8);
					if ((screen == 2101) && (( hasBonusHint))) {
						offsetY -= lift + (lift >> 2);
					}
				}
				drawAnchored(frame,  x, y + offsetY, Graphics.HCENTER | Graphics.VCENTER, 0);
			}
			if (shock) {
				for (int layer = 0; layer < 3; ++layer) {
					int frame = 831 + layer;
					int offsetY = ((layer != 2)
							? (((((410 * slotTimer) >> 8) >> 12) * 182) >> 8) : (((slotTimer >> 12) * 182) >> 8));
					drawAnchored(frame,  x, y + offsetY, Graphics.HCENTER | Graphics.VCENTER, 0);
				}
			}
		} else if (kind == 4) {
			for (int layer = 0; layer < 10; ++layer) {
				int frame = 996 + layer;
				int offsetY = (((sineTable[((layer << 8) + ((layer % 5 << 7)) +  comboScore
						* 8) >> 3 & 0x1ff] * 364) >> 8) >> 11);
				if ((screen == 2101) && (( hasBonusHint))) {
					if ((layer == 4)
							|| (layer == 6)) {
						offsetY -= lift + (lift >> 2);
					} else if ((layer == 5)
							|| (layer == 2) || (layer == 7)) {
						offsetY -= lift + (lift >> 3);
					} else if ((layer == 1)
							|| (layer == 8)) {
						offsetY -= lift + (lift >> 4);
					} else if ((layer == 0)
							|| (layer == 9)) {
						offsetY -= lift + (lift >> 5);
					} else if (layer == 3) {
						offsetY -= lift + (lift >> 6);
					}
				}
				drawAnchored(frame,  x, y + offsetY, Graphics.HCENTER | Graphics.VCENTER, 0);
				if ((layer == 5) && (shock)) {
					drawAnchored(837, x, y + offsetY, Graphics.HCENTER | Graphics.VCENTER, 0);
				}
			}
		}
	}

	private static void drawAvatar(int x, int y, int anchor) {
		for (int icon = 0; icon < 2; ++icon) {
			int offsetY = (((sineTable[(icon + 1 << 8)
					+ (icon + 1 << 7) +  comboTimer * 3 >> 3 & 0x1ff] * 364) >> 8) >> 11);
			// icon == 0 draws sprite 502 and icon == 1 draws 494; the badge drawn later adds
			// avatarPartB or avatarPartA to that same base id.
			int frame = icon == 0 ? 502 : 494;
			drawAnchored(frame,  x, y + offsetY, anchor, 0);
			if (icon == 1) {
				if ( avatarPartA == 0) {
					drawAnchored(510, x, y + offsetY, anchor, 0);
				}
				drawAnchored(493, x, y + offsetY, anchor, 0);
			}
			if ((icon == 0)
					&& ( avatarPartB > 0)) {
				drawAnchored((frame +  avatarPartB), x, y + offsetY,
						anchor, 0);
			} else if ((icon == 1)
					&& ( avatarPartA > 0)) {
				drawAnchored((frame +  avatarPartA), x, y + offsetY,
						anchor, 0);
			}
		}
	}

	private static void drawPanel(int x, int y, int w, boolean selected) {
		int borderId = selected ? 39 : 37;
		int imgW = getImageWidth(borderId);
		int imgH = getImageHeight(borderId - 1);
		int startX = x - (w >> 1);
		int startY = y - (imgH >> 1);
		drawFrame(borderId,  startX, startY, Graphics.TOP | Graphics.LEFT, 0);
		int midH = imgH;
		// The middle strip is the panel width minus both border images; the right border is the
		// left one drawn with transform 4.
		int midW = w - imgW * 2;
		int midY = startY;
		int midX = startX + imgW;
		int tileId = borderId - 1;
		// The caller's clip is saved here and put back after tiling, so the strip's clip never
		// reaches the right-hand border or later drawing.
		int oldX = clipX;
		int oldY = clipY;
		int oldW = clipWidth;
		int oldH = clipHeight;
		savedClip[0] = oldX;
		savedClip[1] = oldY;
		savedClip[2] = oldW;
		savedClip[3] = oldH;
		// intersect the current clip with the middle strip
		for (int axis = 0; axis < 2; ++axis) {
			int start = axis == 0 ? midX : midY;
			int size = axis == 0 ? midW : midH;
			// Positive over means the clip reaches past the far edge of the strip on this axis, so
			// its size is cut back.
			int over = savedClip[axis] + savedClip[axis + 2] - (start + size);
			if (over > 0) {
				savedClip[axis + 2] -= over;
			}
			// Positive under means the clip starts before the strip, so its start moves forward
			// and its size shrinks by the same amount.
			int under = start - savedClip[axis];
			if (under > 0) {
				savedClip[axis] += under;
				savedClip[axis + 2] -= under;
			}
		}
		// An empty intersection skips all tile drawing; the old clip is still restored below in
		// either case.
		if ((savedClip[2] > 0) && (savedClip[3] > 0)) {
			setClipRect(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
			int tileW = getImageWidth(tileId);
			int tileH = getImageHeight(tileId);
			for (int tileY = midY; tileY < midY + midH; tileY += tileH) {
				for (int tileX = midX; tileX < midX + midW; tileX += tileW) {
					drawFrame(tileId, tileX, tileY, Graphics.TOP | Graphics.LEFT, 0);
				}
			}
		}
		setClipRect(oldX, oldY, oldW, oldH);
		drawFrame(borderId,  startX + w - imgW, startY, Graphics.TOP | Graphics.LEFT, 4);
	}

	private static void drawBanner() {
		drawFrame(5,  120, 225, Graphics.TOP | Graphics.HCENTER, 0);
	}

	private static void drawBackground(int screen) {
		// A screen of -1 fills the whole 240x300 screen with a gradient instead of the
		// camera-dependent band.
		if (screen == -1) {
			fillGradient(0, 0, 240, 300, 755138, 16777215, 75);
			return;
		}
		// cameraY is fixed point with 12 fractional bits; the top gradient is drawn only when the
		// whole-pixel height is above zero.
		int height = cameraY >> 12;
		if (height > 0) {
			fillGradient(0, 0, 240, height, 755138, 12377839, 37);
		}
	}

	// One particle at (x, y) thrown up and sideways at random; behaviour 6 adds gravity, set picks
	// its frame run (0: 692, 1: 712, else 727), 5 frames each.
	private static void spawnRandomSprite(int x, int y, int set, int behaviour) {
		spawnObject(behaviour, 1000 + nextRandom() % 500, nextRandom() % 200000 - 100000,
				-100000 - nextRandom() % 100000, x << 12, y << 12, (5 << 16) | set);
	}

	// Draws a scroll strip for the current screen: the label panels, the list and tabs, the number
	// wheel or the option panels.
    private static void drawStripWidget(int index) {
		int slot = widgets[index].id;
		int drawX = getScreenX(index);
		int drawY = getScreenY(index);
		int width = widgets[index].width;
		int height = widgets[index].height;
		// The low 10 bits give the fractional part of the offset, used to shift rows smoothly
		// between whole items; the high bits give the whole item.
		int fraction = getItemOffset(index) 
				&  1023;
		int baseItem = clampIndex(index,
				getItemOffset(index) 
						>> 10);
		boolean wrap = widgets[index].data[1] != 0;
		// Without wrap, a negative offset marks the strip as before its first item, and a baseItem
		// of -1 moves every drawn row one step.
		if (!wrap && getItemOffset(index) < 0) {
			baseItem = -1;
		}

		if (currentScreen() == 2144) {
			int rowHeight = labelWidth + 18;
			for (int currentRow = baseItem - 1; currentRow <= baseItem + 2; ++currentRow) {
				// Row spacing is scaled by the fraction, for example with rowHeight 100 and
				// fraction 512 the rows shift left by 50 px.
				int rowOffset = (currentRow - baseItem) * rowHeight
						- (fraction * rowHeight >> 10);
				// The % operator keeps the sign, so negative rows are brought back into 0..9
				// before they pick a mask bit and a string.
				int row = currentRow % 10;
				if (row < 0) {
					row += 10;
				}
				int bit = 1 << row;
				// A row counts as visible only when its bit is set in visibleMask, and this picks
				// between image groups 870+ and 880+.
				boolean visible = (bit & visibleMask) == bit;
				int labelCenterX = rowOffset + 120;
				int panelTop = 300 - panelHeight >> 1 >> 1;
				int panelWidth = labelWidth;
				int panelH = panelHeight;
				drawPanel(18,
						labelCenterX - (panelWidth >> 1),
						panelTop,
						panelWidth, panelH,
						true);
				int panelLeft = labelCenterX - (labelWidth >> 1);
				int innerTop = panelTop + aiState + (aiState + getFontHeight(8196));
				drawPanel(27, panelLeft + 9,
						innerTop,
						panelWidth - 18,
						panelH - ((aiState << 1)
								+ 9
								+ getFontHeight(8196)),
						true);
				drawFrame((visible ? 870 : 880) + row, labelCenterX,
						innerTop + aiState, Graphics.TOP | Graphics.HCENTER, 0);
				drawString(8196,
						texts[row + 98],
						labelCenterX,
						innerTop - getFontHeight(8196),
						Graphics.TOP | Graphics.HCENTER);
			}

			labelOffset = -(fraction * rowHeight >> 10);
			// The scene is drawn inside the panel only when the selected label is the one the
			// scene belongs to.
			if (lastLabel == currentLabel) {
				int labelX = (currentLabel - baseItem) * rowHeight + labelOffset;
				int textTop = (300 - panelHeight >> 1 >> 1) + getFontHeight(8196);
				int originY = textTop + 61 + 2 * aiState + 9;
				moveText(120 - (labelWidth >> 1) 
								+ labelX 
								+ 18,
						originY);
				// The description, at the text origin just set
				drawTextBox(textFont,
						textX,
						textY,
						scrollPos >> 10);
			}

			if (showScrollbar) {
				drawScrollArrows(currentPage > 0 || scrollPos > 0,
						currentPage < pageCount - 1);
			}

			menuScroll = -(fraction * rowHeight >> 10);
		} else if (currentScreen() != 2160 && previousScreen() != 2160) {
			if (currentScreen() == 2096) {
				if (slot == 0) {
					setClipRect(drawX, drawY, width, height);
					int rowHeight = menuTop();
					if (itemRowCount > 1) {
						int range = height / rowHeight;
						for (int item = baseItem - range;
								item <= baseItem + range;
								++item) {
							int rowOffset = (item - baseItem) * rowHeight
									- (fraction * rowHeight >> 10);
							// Rows other than the selected one are pushed further away from centre
							// by its distance from half a row, which opens a gap around the
							// selected button.
							if (item != selectedIndexOf(0)) {
								int selectedOffset = abs((selectedIndexOf(0) - baseItem) * rowHeight
										- (fraction * rowHeight >> 10));
								if (rowOffset < 0) {
									rowOffset -= abs(selectedOffset - (rowHeight >> 1));
								} else {
									rowOffset += abs(selectedOffset - (rowHeight >> 1));
								}
							}

							if (item >= 0
									&& item < itemRowCount) {
								String label = replacePlaceholder(texts[49],
										new StringBuffer()
												.append("")
												.append(item + 1)
												.toString(),
										1);
								drawPanel(120,
										drawY + (height >> 1) + rowOffset,
										getStringWidth(8196, label) + 30,
										item == selectedIndexOf(0));
								drawString(8196,
										label,
										120,
										drawY + (height >> 1) + rowOffset
												- (getFontHeight(8196) >> 1),
										Graphics.TOP | Graphics.HCENTER);
							}
						}
					} else if (!eventDropping) {
						// Inside this branch eventDropping is always false, so the label is always
						// texts[23].
						String label;
						if (eventDropping) {
							label = texts[56];
						} else {
							label = texts[23];
						}
						int slotIndex;
						drawPanel(120, drawY + (height >> 1),
								getStringWidth(8196, label) + 30,
								slot == -1 ? focusIndex == -1
										: (slotIndex = indexOfId(slot)) != -1 && focusIndex == slotIndex);
						drawString(8196, label, 120,
								drawY + (height >> 1) - (getFontHeight(8196) >> 1), Graphics.TOP | Graphics.HCENTER);
					} else if (eventDropping) {
						drawFrame(40, 120,
								drawY + (height >> 1),
								Graphics.HCENTER | Graphics.VCENTER, 0);
					}

					setClipRect(0, 0, 240, 300);
				}

				if (slot == 6) {
					setClipRect(drawX, drawY, width, height);

					for (int tab = baseItem - 1;
							tab <= baseItem + 1;
							++tab) {
						int tabOffset = (tab - baseItem) * 240
								- (fraction * 240 >> 10);
						// Seven tabs wrap around, and negative values are corrected the same way
						// as the rows.
						int tabIndex = tab % 7;
						if (tabIndex < 0) {
							tabIndex += 7;
						}

						if (tabIndex >= 0 && tabIndex < 7) {
							int labelCenterX = tabOffset + 120;
							String label = texts[tabIndex + 40];
							int labelWidthPx = getStringWidth(8196, label);
							int labelY = 18 + (getFontHeight(8196) >> 1);
							int tabWidth = labelWidthPx + 30;
							int tabLeft = labelCenterX - (tabWidth >> 1);
							int tabTop = labelY - 19;
							// Each tab uses three consecutive images: left cap, tiled middle,
							// right cap.
							int tabImage = 529 + tabIndex * 3;
							drawFrame(tabImage, tabLeft, tabTop, Graphics.TOP | Graphics.LEFT, 0);
							drawFrame(tabImage + 2, tabLeft + tabWidth, tabTop, Graphics.TOP | Graphics.RIGHT, 0);
							int leftWidth = getImageWidth(tabImage);
							int middleWidth = tabWidth - leftWidth - getImageWidth(tabImage + 2);
							int middleHeight = getImageHeight(tabImage + 1);
							tileImage(tabImage + 1, tabLeft + leftWidth, tabTop,
									middleWidth, middleHeight);
							drawString(8196, label, labelCenterX, 18, Graphics.TOP | Graphics.HCENTER);
						}
					}

					setClipRect(0, 0, 240, 300);
					// The level label is drawn only once the strip is resting on a whole tab.
					if (fraction == 0) {
						if (bestScores[baseItem] > 0) {
							String coins = getLocalizedCoins(bestScores[baseItem]);
							int labelX = 240 - (getStringWidth(3, coins) + 6 + 20) >> 1;
							drawFrame(481, labelX,
									56 + (getFontHeight(3) >> 1), Graphics.VCENTER | Graphics.LEFT, 0);
							labelX += 26;
							drawString(3, coins, labelX, 56, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				return;
			}

			drawNumberWheel(slot, baseItem, fraction, 10, drawY);
		} else {
			if (!codeEntryOpen) {
				// Options lie the menu panel's width plus 18 apart
				int rowHeight = moveFlags + 18;
				for (int option = baseItem - 1; option <= baseItem + 1; ++option) {
					int rowOffset = (option - baseItem) * rowHeight
							- (fraction * rowHeight >> 10);
					int row = option % 4;
					if (row < 0) {
						row += 4;
					}

					int labelCenterX = rowOffset + 120;
					int panelTop = 300 - panelHeight >> 1
							>> 1;
					int panelLeft = labelCenterX - (moveFlags >> 1);
					int panelWidth = moveFlags;
					int panelH = panelHeight;
					boolean unlocked = isSlotUnlocked(row);
					drawPanel(18, panelLeft,
							panelTop, panelWidth, panelH,
							true);
					int innerLeft = labelCenterX - (moveFlags >> 1);
					int innerTop = panelTop + 9 + (9 + getFontHeight(8196));
					int innerHeight = panelH - (27 + getFontHeight(8196));
					// The first two options, while locked, give up one button height of the inner
					// panel for the unlock button.
					if (row < 2 && !unlocked) {
						innerHeight -= menuTop();
					}
					drawPanel(27, innerLeft + 9,
							innerTop,
							moveFlags - 18,
							innerHeight - 9,
							true);
					int titleY = innerTop - getFontHeight(8196);
					int labelId = getOptionLabelId(row, unlocked);
					if (labelId > -1) {
						drawString(8196, texts[labelId], labelCenterX, titleY, Graphics.TOP | Graphics.HCENTER);
					}

					if (row < 2 && !unlocked) {
						int buttonTop = innerTop + innerHeight;
						String label = texts[87];
						int labelWidthPx = getStringWidth(8196, label);
						drawPanel(labelCenterX, buttonTop + (menuTop() >> 1),
								labelWidthPx + 15,
								true);
						drawString(8196,
								label,
								labelCenterX,
								buttonTop + (menuTop()
										- getFontHeight(8196) >> 1),
								Graphics.TOP | Graphics.HCENTER);
					}
				}

				menuScroll = -(fraction * rowHeight >> 10);
				// The text is drawn only when the option updateMenuCursor laid it out for (laidOutSlot)
				// is the selected one.
				if (currentScreen() != 2161
						&& selectedByUser == laidOutSlot) {
					int anchorOffset = (laidOutSlot - baseItem) * rowHeight + menuScroll;
					int originY = (300 - panelHeight >> 1 >> 1) + getFontHeight(8196) + 27;
					moveText(120 - (moveFlags >> 1) + anchorOffset + 18,
							originY);
					drawTextBox(textFont, textX, textY,
							scrollPos >> 10);
				}

				// Arrows appear only when the strip is not mid-scroll.
				if (menuScroll == 0 && isPhaseActive) {
					drawScrollArrows(currentPage > 0 || scrollPos > 0,
							currentPage < pageCount - 1);
				}

			}
		}
	}

	/**
	 * Maps a position to a valid index for the widget: without wrap it clamps to 0..count-1; with
	 * wrap it takes the position modulo count, so count must be above zero. For a negative
	 * position with count 10, -1 gives -1 - 10*((0/10)-1) = 9 and -11 gives -11 - 10*(-1-1) = 9.
	 */
	private static int clampIndex(int index, int position) {
	      boolean wrap = widgets[index].data[1] != 0;
	      int count = widgets[index].data[0];
	      if (!wrap) {
	         if (position < 0) {
	            return 0;
	         } else {
	            return position > count - 1 ? count - 1 : position;
	         }
	      } else if (position >= 0) {
	         return position % count;
	      } else {
	         // Java division truncates toward zero, so the (position + 1) / count - 1 form is what
	         // lifts negative positions into 0..count-1, for example -10 with count 10 becomes -10
	         // - 10*(-1) = 0.
	         return position - count * ((position + 1) / count - 1);
	      }
	   }

	/**
	 * Adding 512 (half of 1024) rounds the fixed-point offset to the nearest item, so 1.6 items
	 * (1638) selects index 2.
	 */
	private static int selectedIndexOf(int id) {
	      int index = indexOfId(id);
	      return clampIndex(index, getItemOffset(index) + 512 >> 10);
	   }

    private static int targetIndexOf(int id) {
        int index = indexOfId(id);
        return clampIndex(index, widgets[index].data[2] + 512 >> 10);
    }

    private static void resetItemSpeed(int id, int unusedArg) {
        int index = indexOfId(id);
        if (index != -1) {
           int[] values = widgets[index].data;
           widgets[index].data[7] = 1536;
           values[10] = 1536;
        }

     }

    /**
     * This uses the target and not the animated offset, so repeated steps accumulate even while
     * the animation is still running.
     */
    private static int getItemIndex(int index) {
        return widgets[index].data[2] >> 10;
     }

     /**
      * Positions are fixed point with 10 fraction bits (1024 = one item). The current offset is
      * interpolated from the start offset data[5] to the target data[2] over data[3] time
      * units starting at data[4].
      */
     private static int getItemOffset(int index) {
        Widget widget = widgets[index];
        return easeOut(widget.data[5],
        		widget.data[2],
        		currentTime - widget.data[4],
        		widget.data[3]);
     }

     /**
      * Without wrap the target is clamped to the item range before it is shifted into fixed point.
      * The current interpolated offset becomes the new start, so a retarget in mid-animation
      * continues from where the item is drawn rather than jumping.
      */
     private static void setItemIndex(int index, int position) {
        if (widgets[index].data[1] == 0) {
           position = position < 0 ? 0
        		   : position > widgets[index].data[0] - 1
        		   ? widgets[index].data[0] - 1
        				   : position;
        }
        // This must be read before data[2] and data[4] are overwritten, because getItemOffset
        // depends on both.
        widgets[index].data[5] = getItemOffset(index);
        widgets[index].data[2] = position << 10;
        widgets[index].data[4] = currentTime;
     }

     private static void decrementItem(int id) {
         int index = indexOfId(id);
         if (index != -1) {
            setItemIndex(index, getItemIndex(index) - 1);
         }

      }

     private static void incrementItem(int id) {
         int index = indexOfId(id);
         if (index != -1) {
            setItemIndex(index, getItemIndex(index) + 1);
         }

      }

     /**
      * Moving the start time back by the whole duration makes the interpolation already finished,
      * so the item jumps straight to the position.
      */
     private static void snapItem(int id, int position) {
         int index = indexOfId(id);
         setItemIndex(index, position);
         widgets[index].data[4] -= widgets[index].data[3];
         handleEvent(index, 11, false);
      }

     private static void setItemSpeed(int id, int unusedArg) {
        int index = indexOfId(id);
        widgets[index].data[3] = 300;
     }

     /**
      * Builds a scroll-strip widget with default timing (duration 500, speeds 1024) and hands it
      * to addWidget, which copies it and its data array; data is nulled afterwards.
      */
     private static void layoutItem(int slot, int count, boolean wrap, boolean sideRight,
           int unusedX, int unusedY, int x, int y, int width, int height) {
        Widget widget = new Widget();
        widget.type = 1;
        widget.id = slot;
        widget.x = x;
        widget.y = y;
        widget.width = width;
        widget.height = height;
        widget.text = "";
        widget.actionFlags = 1;
        widget.anchor = 5;
        widget.toggled = !sideRight;
        widget.selected = sideRight;
        widget.data = new int[14];
        widget.data[0] = count;
        widget.data[1] = wrap ? 1 : 0;
        widget.data[2] = 0;
        widget.data[5] = 0;
        widget.data[8] = 0;
        widget.data[3] = 500;
        widget.data[4] = 0;
        widget.data[6] = sideRight ? 1 : 0;
        widget.data[7] = 1024;
        widget.data[10] = 1024;
        widget.data[9] = 512;
        widget.data[12] = 0;
        widget.data[11] = 1;
        widget.data[13] = 512;
        addWidget(widget, 20, false);
        widget.data = null;
     }

     // A command acts only in mode 0; mode 2 runs it once in mode 0 and then goes on as mode 1.
     private static void runItemCommand(int index, int command, int mode) {
         if (index == -1) {
            return;
         }
         if (mode == 2) {
            runItemCommand(index, command, 0);
            mode = 1;
         }
         switch(command) {
         case 0:
            if (mode == 0) {
               handleEvent(index, 1, true);
            }
            break;
         case 1:
            if (mode == 0) {
               decrementItem(widgets[index].id);
            }
            break;
         case 2:
            if (mode == 0) {
               incrementItem(widgets[index].id);
            }
            break;
         default:
            break;
         }
      }

     private static boolean triggerItemAction(int target) {
         boolean triggered = false;
         horizontalNavigation = true;

         // The same check runs selectedItem times, so an action can be triggered more than once.
         for(int i = 0; i < selectedItem; ++i) {
            if (keyMatches(target, 0)) {
               int index = indexOfId(0);
               runItemCommand(index, 0, 1);
               triggered = true;
            }
         }

         horizontalNavigation = false;
         return triggered;
      }

     private static void focusIfEnabled(int index) {
         if (widgets[index].enabled) {
            setFocus(index);
         }

      }

     /**
      * The transition runs only once until focusFirst is cleared. It cancels any pending fade,
      * and with nothing active it focuses item id 0.
      */
     private static void finishTransition(boolean unusedFlag) {
         if (!focusFirst) {
            focusFirst = true;
            if (widgetCount > 0) {
               if (fadeTimer != -1) {
                  handleEvent(fadeTimer, 9, false);
                  fadeTimer = -1;
               }

               overlayDrawn = false;
               if (focusIndex == -1) {
                  int index;
                  if ((index = indexOfId(0)) != -1) {
                     focusIfEnabled(index);
                  }
               }
            }

         }
      }

     private static int getItemX(int item) {
         int screenX = getScreenX(item);
         // Masking with 0xf0ffffff clears bits 24..27 of the item handle before it is used as a
         // widget index.
         if (!widgets[item & 0xf0ffffff].fixed) {
            return screenX;
         } else if (screenX < viewX + (viewWidth >> 1)) {
            return screenX - hiddenLeft;
         } else {
            return screenX + hiddenRight;
         }
      }

      private static int getItemY(int item) {
         int screenY = getScreenY(item);
         if (!widgets[item & 0xf0ffffff].fixed) {
            return screenY;
         } else if (screenY < viewY + (viewHeight >> 1)) {
            return screenY - hiddenTop;
         } else {
            return screenY + hiddenBottom;
         }
      }

      // Picks which item is nearer the base: -1 if the first one is, 1 if the second, 0 if they tie.
      private static int pickNearerItem(int base, int baseSize, int first, int firstSize, int second, int secondSize,
            int reserved, int baseCross, int baseCrossSize, int firstCross, int firstCrossSize, int secondCross,
            int secondCrossSize) {
          int firstDistance = base + (baseSize >> 1) - (first + (firstSize >> 1));
          if (firstDistance < 0) {
             firstDistance = -firstDistance;
          }

          int secondDistance = base + (baseSize >> 1) - (second + (secondSize >> 1));
          if (secondDistance < 0) {
             secondDistance = -secondDistance;
          }

          int firstCrossDistance = baseCross + (baseCrossSize >> 1) - (firstCross + (firstCrossSize >> 1));
          if (firstCrossDistance < 0) {
             firstCrossDistance = -firstCrossDistance;
          }

          int secondCrossDistance = baseCross + (baseCrossSize >> 1) - (secondCross + (secondCrossSize >> 1));
          if (secondCrossDistance < 0) {
             secondCrossDistance = -secondCrossDistance;
          }

          // The score is distance/(distance squared + cross distance squared) scaled by 2^16, so a
          // larger cross offset lowers it. If both distances are zero this divides by zero.
          int firstScore = (firstDistance << 16)
                / (firstDistance * firstDistance + firstCrossDistance * firstCrossDistance);
          int secondScore = (secondDistance << 16)
                / (secondDistance * secondDistance + secondCrossDistance * secondCrossDistance);
          if (firstScore == secondScore) {
             return 0;
          } else {
             return firstScore > secondScore ? -1 : 1;
          }
       }

       private static int chooseItemFocus(int dx, int dy, int fromX, int fromY, int fromWidth, int fromHeight,
             int x, int y, int width, int height, int candidate, int best) {
           // Candidates that do not extend past the current edge in the move direction, or that
           // cannot update, are skipped.
           if (dx > 0 && x + width <= fromX + fromWidth
                 || dx < 0 && x >= fromX
                 || dy > 0 && y + height <= fromY + fromHeight
                 || dy < 0 && y >= fromY
                 || !widgets[candidate & 0xf0ffffff].enabled) {
              return best;
           } else if (best == -1) {
              return candidate;
           } else {
              int active = focusIndex;
              int activeX = getItemX(active);
              int activeY = getItemY(active);
              int activeWidth = widgets[active & 0xf0ffffff].width;
              int activeHeight = widgets[active & 0xf0ffffff].height;
              int candidateX = getItemX(candidate);
              int candidateY = getItemY(candidate);
              int candidateWidth = widgets[candidate & 0xf0ffffff].width;
              int candidateHeight = widgets[candidate & 0xf0ffffff].height;
              int bestX = getItemX(best);
              int bestY = getItemY(best);
              int bestWidth = widgets[best & 0xf0ffffff].width;
              int bestHeight = widgets[best & 0xf0ffffff].height;
              // While inputLocked is set the horizontal geometry is flattened, so only vertical
              // positions are compared.
              if (inputLocked) {
                 activeX = 0;
                 candidateX = 0;
                 bestX = 0;
                 activeWidth = 1;
                 candidateWidth = 1;
                 bestWidth = 1;
              }

              boolean candidateNearer;
              if (dy == 0) {
                 candidateNearer = pickNearerItem(activeX, activeWidth, candidateX, candidateWidth, bestX, bestWidth,
                       0, activeY, activeHeight, candidateY, candidateHeight, bestY, bestHeight) == -1;
              } else if (dx == 0) {
                 candidateNearer = pickNearerItem(activeY, activeHeight, candidateY, candidateHeight, bestY,
                       bestHeight, 0, activeX, activeWidth, candidateX, candidateWidth, bestX, bestWidth) == -1;
              } else {
                 candidateNearer = false;
              }

              if (candidateNearer) {
                 return candidate;
              }
              return best;
           }
        }
}
