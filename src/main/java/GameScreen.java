import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

// Holds the PNG writing helpers, the image group loader and unloader, and the static state they share.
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
    private static short[][] frameTable;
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
    private static byte[] rawBytes;
    private static Player player;
    private static Object[] cacheObjects;
    private static boolean isGameOver2 = false;
    private static Font smallFont = Font.getFont(64, 0, 8);
    private static Font mediumFont = Font.getFont(64, 0, 0);
    private static Font boldFont = Font.getFont(32, 1, 0);
    private static Font systemFont = Font.getFont(0, 0, 8);
    private static int screenWidth;
    private static int fontId = -1;
    private static int fontFrame = -1;
    private static Graphics fontGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameCount2;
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
    private static byte[] compressedData;
    private static short[] gameData;
    private static int[] randomTable;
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
    public static boolean isHidden2;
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
    private static int leftGap;
    private static int promptTextId;
    private static int animStep;
    private static int returnScreen;
    private static int resumeScreen;
    private static int pendingDialog;
    private static int textY106;
    private static int textScroll;
    private static int textLines;
    private static boolean navigationEnabled;
    private static Shortcut[] effects;
    private static int effectCount;
    private static boolean wrapNavigation;
    private static int hiddenLeft;
    private static int hiddenRight;
    private static int heldKey;
    private static int spriteCount;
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
    private static boolean autoMoving;
    private static boolean navigating;
    private static boolean dialogOpen;
    private static boolean timeUp;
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
    private static int comboCount2;
    private static int bestCombo;
    private static int bonusTotal;
    private static int countdownTicks;
    private static int menuFlags;
    private static int cursorRow;
    private static int cursorIndex;
    private static int totalScore;
    private static int lastScore;
    private static int scoreDisplay;
    private static String playerName;
    private static short[] commandStream = new short[1800];
    private static short[] levelData = new short[300];
    private static short[] keyStates = new short[80];
    private static int commandCount;
    private static int imageCount;
    private static int pageCount;
    private static int activeTab;
    private static int lastKeyCode;
    private static int pageCount_half;
    private static int levelIndex3;
    private static int menuKind;
    private static int lastLineY;
    private static int alignMode;
    private static int lastPage;
    private static int menuSetup;
    private static int menuParamP;
    private static int hitCount;
    private static String savedDialogText;
    private static boolean restartRequested;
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
    private static boolean mapLoaded;
    private static String inputText;
    private static int inputMaxLength;
    private static boolean textInputMode;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int lastDigitTime;
    private static int charIndex;
    private static byte[] keyCharOffsets;
    private static byte[] inputChars;
    private static boolean inputDone;
    private static Random random;
    private static int musicId;
    private static int musicLoopCount;
    private static boolean sceneLoadRequested;
    private static boolean sceneFinished;
    private static boolean sceneExited;
    private static int[] sceneObjectList;
    private static int screenStackSize;
    private static int screenTimer;
    private static String titleText;
    private static int[] dialog;
    private static String messageText;
    private static int[] messagePanel;
    private static boolean actionDone;
    private static int gameTime;
    private static int dirX;
    private static int dirY;
    private static int actionTimer;
    private static int musicTrack;
    private static int menuTopMargin;
    private static int loadPhase;
    private static int[] bonusThresholdTable;
    private static int levelIndex;
    private static boolean repeatInput;
    private static boolean screenChanged;
    private static boolean shakeActive;
    private static short[] sineTable;
    private static int[] clipRect;
    private static int[] particleShifts;
    private static int[] endFlags;
    private static int[] enemyState;
    private static int gameMode2;
    private static int stageType;
    private static int gameMode;
    private static int levelIndex2;
    private static int playType;
    private static boolean rawValues;
    private static int levelResult;
    private static boolean popupVisible;
    private static int buttonX;
    private static int messageDuration;
    private static int[] matrixA;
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
    private static int columnsLeft;
    private static int clearStage;
    private static int explosionY;
    private static int explosionFrame;
    private static int explosionTimer;
    private static int explosionSize;
    private static int[] blinkCells;
    private static int[] boardFlags;
    private static int[] boardCounts;
    private static int[] boardLinks;
    private static int cleared;
    private static int cursorX2;
    private static int cursorY;
    private static int animStep2;
    private static boolean blocked;
    private static boolean flagB;
    private static int countA;
    private static int bonusTimer2;
    private static int bonusScore;
    private static int baseTimer;
    private static int coinCount;
    private static boolean boardChanged;
    private static int handCount;
    private static int pendingMoves;
    private static int blockWidth;
    private static boolean flagD;
    private static int actionTimer2;
    private static int blinkTimer;
    private static int boardSize;
    private static int chosenOption;
    private static boolean flagE;
    private static int pushTimer;
    private static int boardOffset;
    private static boolean flagF;
    private static int iconLeft;
    private static int mainRiseOffset;
    private static int ladderBottom;
    private static boolean flagG;
    private static boolean flagH;
    private static boolean chain;
    private static int sideRiseTimer;
    private static boolean undoAvailable;
    private static boolean placingMagic;
    private static int bonusValue;
    private static int lastColumn;
    private static int menuState;
    private static boolean cellsLocked;
    private static int dropLimit;
    private static int colorCount;
    private static boolean gameOver;
    private static int turnCounter;
    private static int maxLineWidth;
    private static int amountValue;
    private static int transitionCameraX;
    private static boolean[] powerUsed;
    private static int beatCount;
    private static int scanY;
    private static int introTimer;
    private static int discardCount;
    private static int cameraShift;
    private static int pauseTimer;
    private static boolean ending;
    private static int pickA;
    private static boolean weatherActive;
    private static int lastCleared;
    private static boolean dirty;
    private static boolean flagP;
    private static int[] frameA;
    private static byte[] characterTable;
    private static int simAccumulator;
    private static int savedCleared;
    private static boolean doubleScore;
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
    private static boolean flagW;
    private static boolean canLeft;
    private static int scrollColumn;
    private static int valueQ;
    private static int scrollStartY;
    private static int valueR;
    private static PooledObject[] animations;
    private static int animationCount;
    private static int shakeX;
    private static int shakeY;
    private static boolean compactLayout;
    private static int shakeTime;
    private static int cursorOffsetX;
    private static int shakeAmount;
    private static boolean tightLayout;
    private static boolean purchaseDone;
    private static int[] slotPositions;
    private static int currentSlot;
    private static boolean resultsStarted;
    private static boolean tallyDone;
    private static int slotTimer;
    private static int comboScore;
    private static boolean resultsFinished;
    private static int comboTimer;
    private static int cost;
    private static int spriteDx;
    private static int spriteDy;
    private static int experienceNeeded;
    private static int rank;
    private static int itemCount;
    private static int boardTop;
    private static int listHeight;
    private static int eventType;
    private static int eventTime;
    private static int eventClock;
    private static int statsPage;
    private static int flashColor;
    private static boolean eventActive;
    private static int dropsDone;
    private static int itemRowCount;
    private static int shakeStep;
    private static int achievementX;
    private static int achievementY;
    private static int achievementShown;
    private static int achievementQueue;
    private static boolean eventDropping;
    private static boolean layoutReady;
    private static int[] unlockedLevels;
    private static int[] activeSlots;
    private static int[] itemTable;
    private static int[] lineD;
    private static int[] doorCounters;
    private static int[] bestScores;
    private static int currentLevel;
    private static int levelOffset;
    private static int visibleMask;
    private static int cloudCount;
    private static int skyColor;
    private static int eventX;
    private static int eventY;
    private static int drawCount;
    private static int unlockMask;
    private static int[] gateTable;
    private static int bonusLevel2;
    private static int targetIndex;
    private static int[] extraSlots;
    private static int[] activeFlags;
    private static int keyBase;
    private static int leftOwned;
    private static int rightOwned;
    private static int availableMask;
    private static int cellTotal;
    private static int achievementMask;
    private static int turn;
    private static boolean goalAchieved;
    private static boolean hasPlayedBefore;
    private static boolean isConfirming;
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
    private static int dropTimer2;
    private static boolean markSecondary;
    private static byte dialogChoice2;
    private static boolean musicPlaying;
    private static int selectedNode;
    private static int pushRemaining;
    private static boolean musicLooping;
    private static int inputState;
    private static int messageIndex;
    private static int messageCount;
    private static int actionSlot;
    private static int actionTimer3;
    private static int hitSound;
    private static int deathSound;
    private static boolean busy;
    private static int eventColumn;
    private static int eventTravelTime;
    private static int deathY;
    private static int respawnTimer;
    private static int respawnX;
    private static int respawnY;
    private static int continueTimer;
    private static int continueCount;
    private static boolean replayAllowed;
    private static boolean finished3;
    private static int frameAccum;
    private static int gameOverIndex;
    private static int[] keyMap;
    private static int cursorCol2;
    private static int cursorRow2;
    private static int cursorMax;
    private static boolean editing;
    private static int previousNode;
    private static int dragMode;
    private static int dragRange;
    private static int dragType;
    private static int meterTarget;
    private static int[] paletteIdx;
    private static int[] paletteTmp;
    private static int recentIndex;
    private static int recentCountTotal;
    private static int achievementMask2;
    private static int revealTicks;
    private static boolean eventMirrored;
    private static int mapCameraX;
    private static int mapCameraY;
    private static int mapZoom;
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
    private static int logoY;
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
    private static int cameraX2;
    private static int cameraY;
    private static int selectedByUser;
    private static int cares;
    private static int offsetX2;
    private static int offsetY2;
    private static int actorTargetX;
    private static int actorTargetY;
    private static int actorSpeed;
    private static int actorDelay;
    private static boolean bonusExpired;
    private static int loadingStep;
    private static int offsetX3;
    private static int offsetY3;
    private static int nodeTimer;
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
    private static int[] bufS;
    private static int[] bufT;
    private static int[] bufU;
    private static int[] bufV;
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
    private static boolean ready;
    private static int menuScroll;
    private static int spreadParticleTimer;
    private static int spreadParticleBudget;
    private static int[] cellData;
    private static int modeId2;
    private static int aiTarget;
    private static int tipIndex;
    private static int animDelay;
    private static int effectAccum;
    private static boolean mirrored;
    private static int scoreCounter;
    private static boolean isCRC;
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
    private static int laneLength;
    private static int laneRow;
    private static boolean pageTurning;
    private static boolean needsReload;
    private static int focusedIndex;
    private static boolean hasBonusHint;
    private static int bonusHintValue;
    private static int[] entities;
    private static boolean blocked2;
    private static boolean fromMenu;
    private static int pendingTicks;
    private static int moveFlags;
    private static int balance;
    private static int statusHeight;
    private static int opponentTimer;
    private static int inputBoxWidth;
    private static int aiStrategy;
    private static int duelClock;
    private static int balanceDisplay;
    private static int finishDelay;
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
            // which also holds the pixel bytes starting at pixelBase.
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
        for (int entry = 1; entry < frameTable[palette].length; entry++) {
            short color;
            int red = (color = frameTable[palette][entry]) >> 11 & 0x1f;
            chunkData[entry * 3] = (byte) ((red << 3) + (red >> 2));
            int green = color >> 5 & 0x3f;
            chunkData[entry * 3 + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = color & 0x1f;
            chunkData[entry * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
        }
        writeChunk(pltChunkType, frameTable[palette].length * 3 + 3);
        // A one-byte tRNS chunk sets alpha 0 only for palette index 0, using whatever chunkData[0]
        // holds at this point. All other indices stay opaque.
        writeChunk(transparencyChunkTag, 1);
        // pixelOffset must be set before the copy helpers run, since they place pixels at
        // pixelBase + pixelOffset. encodePng reads from that same absolute position in imageData.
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

    // Copies the frame's pixels from sourceData into imageData, mirrored as requested.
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

    // Copies the frame's pixels from sourceData into imageData with width and height swapped.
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
        // resourceIndex from 1378 onward holds the first frame slot of each image.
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
        // resourceIndex from 1349 onward holds the first frame slot of each group. The next entry
        // bounds the group, so the table needs one more entry than there are groups.
        int index = gameData[group + 1349];
        // Palettes are read once, from resource "p". If reading fails, palettesLoaded stays false
        // and the next call tries again.
        if (!palettesLoaded) {
            try {
                openResource("p", 0L);
                int paletteCount;
                frameTable = new short[paletteCount = resourceStream.readUnsignedByte()][];
                for (int palette = 0; palette < paletteCount; palette++) {
                    int colorCount = resourceStream.readUnsignedByte();
                    frameTable[palette] = new short[colorCount];
                    // Colour 0 is never read from the stream and stays 0. It is the transparent
                    // index in the tRNS chunk.
                    for (int color = 1; color < colorCount; color++) {
                        frameTable[palette][color] = resourceStream.readShort();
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
}
