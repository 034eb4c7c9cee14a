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
    private static byte[] sourceData = new byte[86938];
    private static int pixelBase;
    private static Image[] frames = new Image[1019];
    private static int[] frameTypes = new int[1019];
    private static int pixelOffset;
    private static int imageCount = 0;
    private static int soundCount = 0;
    private static byte[] soundBytes;
    private static Player player;
    private static Object[] soundCache;
    private static boolean soundEnabled = false;
    private static Font smallFont = Font.getFont(64, 0, 8);
    private static Font mediumFont = Font.getFont(64, 0, 0);
    private static Font boldFont = Font.getFont(32, 1, 0);
    private static Font systemFont = Font.getFont(0, 0, 8);
    private static int screenWidth;
    private static int currentSound = -1;
    private static int nextSound = -1;
    private static Graphics graphics = null;
    private static int screenHeight;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int offsetX;
    private static int offsetY;
    private static int frameCounter;
    private static boolean repaintNeeded;
    private static int tickCount;
    private static boolean fullRedraw;
    private static int keyCode;
    private static int gameAction;
    private static int keysDown;
    private static int keysPressed;
    private static int keysReleased;
    private static int[] softKeyCodes = new int[4];
    private static byte[] mapData;
    private static byte[] tileData;
    private static short[] resourceIndex;
    private static int[] colors;
    private static boolean loading;
    private static boolean loaded;
    private static long lastTime;
    private static boolean paused;
    private static int state;
    private static DataInputStream resourceStream;
    private static String[] strings = new String[267];
    private static int[] keyBuffer = new int[20];
    private static boolean[] flags = new boolean[135];
    private static boolean[] keyPressed = new boolean[20];
    private static int keyCount = 0;
    private static boolean doubleBuffered;
    private static Graphics bufferGraphics;
    private static boolean saveLoaded = false;
    private static boolean saveDirty;
    private static ByteArrayOutputStream saveByteStream;
    private static DataOutputStream saveOutput;
    private static ByteArrayInputStream loadByteStream;
    private static DataInputStream loadInput;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean musicOn;
    public static boolean active;
    private static boolean started;
    private static boolean exitRequested = false;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int frameDelay;
    private static Object lock = new Object();
    private static boolean keyUp;
    private static boolean keyDown;
    private static boolean keyLeft;
    private static boolean keyRight;
    private static boolean keyFire;
    private static boolean keySoftLeft;
    private static int gameMode;
    private static String message;
    private static int[] menuItems = new int[5];
    private static int[] menuValues = new int[5];
    private static int[] settings = new int[9];
    private static int menuIndex;
    private static int menuCount;
    private static int menuScroll;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int titleY;
    private static int textY;
    private static int textScroll;
    private static int textLines;
    private static boolean menuVisible;
    private static Actor[] actors;
    private static int actorCount;
    private static boolean playerAlive;
    private static int playerX;
    private static int playerY;
    private static int playerSpeedX;
    private static int playerSpeedY;
    private static int playerFrame;
    private static int playerDirection;
    private static int playerState;
    private static boolean playerJumping;
    private static boolean playerFalling;
    private static int cameraX;
    private static int cameraY;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileSize;
    private static Effect[] effects;
    private static int[] effectTimers;
    private static boolean shaking;
    private static int shakeX;
    private static int shakeY;
    private static boolean flashing;
    private static int flashTimer;
    private static boolean levelComplete;
    private static boolean levelFailed;
    private static boolean bossActive;
    private static boolean bonusActive;
    private static boolean timeUp;
    private static boolean gameOver;
    private static boolean gameWon;
    private static int lives;
    private static int score;
    private static boolean hiScoreReached;
    private static boolean continueAvailable;
    private static int level;
    private static int stage;
    private static int timeLeft;
    private static int bonus;
    private static int coins;
    private static int energy;
    private static int maxEnergy;
    private static int ammo;
    private static int weapon;
    private static boolean invincible;
    private static boolean hurt;
    private static int invincibleTimer;
    private static int hurtTimer;
    private static int comboCount;
    private static int comboTimer;
    private static int killCount;
    private static int bonusCount;
    private static int secretCount;
    private static int bestScore;
    private static int bestLevel;
    private static int totalScore;
    private static int lastScore;
    private static int scoreDisplay;
    private static String levelName;
    private static short[] mapTiles = new short[1800];
    private static short[] objectData = new short[300];
    private static short[] triggerData = new short[80];
    private static int tileCountX;
    private static int tileCountY;
    private static int objectCount;
    private static int triggerCount;
    private static int viewWidth;
    private static int viewHeight;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int scrollLimitX;
    private static int scrollLimitY;
    private static int backgroundId;
    private static int foregroundId;
    private static int musicId;
    private static String dialogText;
    private static boolean dialogVisible;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogLine;
    private static int dialogLineCount;
    private static int dialogSpeaker;
    private static int dialogTimer;
    private static int dialogPage;
    private static int dialogPageCount;
    private static int textColor;
    private static int textShadowColor;
    private static int backgroundColor;
    private static int borderColor;
    private static int highlightColor;
    private static boolean hintVisible;
    private static String hintText;
    private static int hintTimer;
    private static boolean tutorialActive;
    private static int tutorialStep;
    private static int tutorialTimer;
    private static int tutorialX;
    private static int tutorialY;
    private static byte[] saveData;
    private static byte[] settingsData;
    private static boolean saveExists;
    private static Random random;
    private static int randomSeed;
    private static int randomValue;
    private static boolean cheatEnabled;
    private static boolean demoMode;
    private static boolean trialMode;
    private static int[] highScores;
    private static int highScoreCount;
    private static int highScoreIndex;
    private static String playerName;
    private static int[] levelScores;
    private static String versionText;
    private static int[] levelStars;
    private static boolean levelUnlocked;
    private static int unlockedLevel;
    private static int selectedLevel;
    private static int levelPage;
    private static int levelPageCount;
    private static int levelGridX;
    private static int levelGridY;
    private static int levelCursor;
    private static int[] levelOrder;
    private static int transitionTimer;
    private static boolean transitionIn;
    private static boolean transitionOut;
    private static boolean fadeActive;
    private static short[] pathData;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemyType;
    private static int[] enemyState;
    private static int enemyCount;
    private static int enemySpawnTimer;
    private static int enemyWave;
    private static int enemyWaveCount;
    private static int enemyKilled;
    private static boolean bossDefeated;
    private static int bossHealth;
    private static boolean bossVisible;
    private static int bossX;
    private static int bossY;
    private static int[] bulletX;
    private static int[] bulletY;
    private static byte[] bulletType;
    private static boolean shooting;
    private static int bulletCount;
    private static int[] pickupX;
    private static int[] pickupY;
    private static int[] pickupType;
    private static int pickupCount;
    private static int pickupTimer;
    private static int powerUpType;
    private static int powerUpTimer;
    private static int shieldTimer;
    private static boolean shieldActive;
    private static int particleCount;
    private static int particleTimer;
    private static int explosionX;
    private static int explosionY;
    private static int explosionFrame;
    private static int explosionTimer;
    private static int explosionSize;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleSpeedX;
    private static int[] particleSpeedY;
    private static int platformCount;
    private static int platformTimer;
    private static int doorCount;
    private static int switchCount;
    private static boolean doorOpen;
    private static boolean switchOn;
    private static int checkpointX;
    private static int checkpointY;
    private static int checkpointLevel;
    private static int exitX;
    private static int exitY;
    private static boolean checkpointReached;
    private static int keyItemCount;
    private static int gemCount;
    private static int starCount;
    private static boolean allGemsCollected;
    private static int windX;
    private static int windY;
    private static int gravity;
    private static int friction;
    private static boolean onGround;
    private static int groundY;
    private static int ceilingY;
    private static boolean onLadder;
    private static int ladderX;
    private static int ladderTop;
    private static int ladderBottom;
    private static boolean inWater;
    private static boolean swimming;
    private static boolean climbing;
    private static int airTimer;
    private static boolean sliding;
    private static boolean crouching;
    private static int slideTimer;
    private static int crouchTimer;
    private static int attackTimer;
    private static boolean attacking;
    private static int attackFrame;
    private static int attackPower;
    private static boolean charging;
    private static int chargeTimer;
    private static int chargeLevel;
    private static int throwX;
    private static int throwY;
    private static boolean[] collected;
    private static int collectedCount;
    private static int animationFrame;
    private static int animationTimer;
    private static int animationSpeed;
    private static int blinkTimer;
    private static int blinkState;
    private static boolean blinkVisible;
    private static int pauseTimer;
    private static boolean pauseMenuOpen;
    private static int pauseIndex;
    private static boolean confirmExit;
    private static boolean confirmRestart;
    private static int[] confirmOptions;
    private static byte[] textBuffer;
    private static int textLength;
    private static int textOffset;
    private static boolean textComplete;
    private static boolean textScrolling;
    private static boolean textWaiting;
    private static boolean textSkip;
    private static int textDelay;
    private static boolean arrowVisible;
    private static int[] lineStarts;
    private static int[] lineWidths;
    private static boolean wrapText;
    private static int lineCount;
    private static int lineHeight;
    private static boolean centerText;
    private static boolean boldText;
    private static boolean shadowText;
    private static int fontIndex;
    private static int charSpacing;
    private static int wordSpacing;
    private static int lineSpacing;
    private static Item[] items;
    private static int itemCount;
    private static int itemIndex;
    private static int itemScroll;
    private static boolean inventoryOpen;
    private static int inventoryX;
    private static int inventoryY;
    private static int inventoryCursor;
    private static boolean shopOpen;
    private static boolean purchaseDone;
    private static int[] shopPrices;
    private static int shopCursor;
    private static boolean shopConfirm;
    private static boolean notEnoughMoney;
    private static int money;
    private static int moneyDisplay;
    private static boolean moneyChanged;
    private static int statStrength;
    private static int statSpeed;
    private static int statDefense;
    private static int statLuck;
    private static int experience;
    private static int nextLevelExperience;
    private static int playerLevel;
    private static int skillPoints;
    private static int upgradeCursor;
    private static int upgradeCost;
    private static int upgradeLevel;
    private static int upgradeMax;
    private static int statsPage;
    private static int statsScroll;
    private static boolean upgradeAvailable;
    private static int achievementCount;
    private static int achievementIndex;
    private static int achievementTimer;
    private static int achievementX;
    private static int achievementY;
    private static int achievementShown;
    private static int achievementQueue;
    private static boolean achievementVisible;
    private static boolean achievementSound;
    private static int[] weatherX;
    private static int[] weatherY;
    private static int[] weatherSpeed;
    private static int[] cloudX;
    private static int[] cloudY;
    private static int[] cloudSpeed;
    private static int weatherType;
    private static int weatherCount;
    private static int weatherTimer;
    private static int cloudCount;
    private static int skyColor;
    private static int dayTime;
    private static int dayLength;
    private static int lightLevel;
    private static int lightTimer;
    private static int[] backgroundLayers;
    private static int layerCount;
    private static int layerOffset;
    private static int[] layerSpeeds;
    private static int[] layerHeights;
    private static int parallaxX;
    private static int parallaxY;
    private static int horizonY;
    private static int groundLevel;
    private static int waterLevel;
    private static int lavaLevel;
    private static int fogLevel;
    private static boolean waterVisible;
    private static boolean lavaVisible;
    private static boolean fogVisible;
    private static int waveTimer;
    private static int waveHeight;
    private static int waveSpeed;
    private static int tideTimer;
    private static int tideLevel;
    private static boolean tideRising;
    private static int splashX;
    private static int splashY;
    private static int[] splashFrames;
    private static int splashTimer;
    private static int splashCount;
    private static boolean splashActive;
    private static int soundVolume;
    private static boolean soundPlaying;
    private static byte soundPriority;
    private static boolean musicPlaying;
    private static int musicVolume;
    private static int musicTrack;
    private static boolean musicLooping;
    private static int effectSound;
    private static int effectTimer;
    private static int menuSound;
    private static int selectSound;
    private static int jumpSound;
    private static int hitSound;
    private static int deathSound;
    private static boolean deathAnimation;
    private static int deathTimer;
    private static int deathX;
    private static int deathY;
    private static int respawnTimer;
    private static int respawnX;
    private static int respawnY;
    private static int continueTimer;
    private static int continueCount;
    private static boolean respawning;
    private static boolean continuing;
    private static int gameOverTimer;
    private static int gameOverIndex;
    private static int[] gameOverOptions;
    private static int resultTimer;
    private static int resultStep;
    private static int resultScore;
    private static boolean resultShown;
    private static int resultBonus;
    private static int resultTime;
    private static int resultKills;
    private static int resultGems;
    private static int resultRank;
    private static int[] rankScores;
    private static int[] rankTimes;
    private static int rankIndex;
    private static int rankTimer;
    private static int medalType;
    private static int medalTimer;
    private static boolean medalShown;
    private static int creditsScroll;
    private static int creditsTimer;
    private static int creditsLine;
    private static boolean creditsShown;
    private static boolean aboutShown;
    private static boolean helpShown;
    private static int helpPage;
    private static int helpPageCount;
    private static int helpScroll;
    private static int helpLineCount;
    private static int aboutScroll;
    private static int aboutLineCount;
    private static int logoTimer;
    private static int logoFrame;
    private static int logoX;
    private static int logoY;
    private static int titleTimer;
    private static int titleFrame;
    private static int titleX;
    private static int pressKeyTimer;
    private static int introStep;
    private static int introTimer;
    private static int introScroll;
    private static boolean introSkipped;
    private static int introLength;
    private static boolean introFinished;
    private static int cutsceneId;
    private static int cutsceneStep;
    private static int cutsceneTimer;
    private static int cutsceneX;
    private static int cutsceneY;
    private static int cutsceneFrame;
    private static int actorTarget;
    private static int actorTargetX;
    private static int actorTargetY;
    private static int actorSpeed;
    private static int actorDelay;
    private static boolean cutsceneActive;
    private static int loadingStep;
    private static int loadingTotal;
    private static int loadingProgress;
    private static int loadingTimer;
    private static boolean loadingDone;
    private static boolean levelLoaded;
    private static boolean graphicsLoaded;
    private static boolean soundsLoaded;
    private static boolean textsLoaded;
    private static boolean mapLoaded;
    private static boolean objectsLoaded;
    private static int loadingLevel;
    private static boolean reloadNeeded;
    private static boolean resetNeeded;
    private static int[] triggerX;
    private static int[] triggerY;
    private static int[] triggerWidth;
    private static int[] triggerHeight;
    private static int[] triggerAction;
    private static int triggerIndex;
    private static int eventId;
    private static int eventStep;
    private static int eventTimer;
    private static boolean eventActive;
    private static boolean eventWaiting;
    private static int scriptPosition;
    private static int scriptLength;
    private static int[] scriptData;
    private static int[] scriptStack;
    private static int[] scriptVariables;
    private static int scriptStackPointer;
    private static boolean scriptRunning;
    private static int scriptTimer;
    private static int scriptTarget;
    private static int scriptValue;
    private static int[] questStates;
    private static int questIndex;
    private static int questCount;
    private static int questTimer;
    private static int questTarget;
    private static int questProgress;
    private static boolean questComplete;
    private static int questReward;
    private static boolean rewardShown;
    private static int rewardTimer;
    private static int rewardType;
    private static int rewardAmount;
    private static int rewardX;
    private static boolean mapOpen;
    private static int mapCursorX;
    private static int mapCursorY;
    private static int mapZoom;
    private static boolean mapScrolling;
    private static int mapScrollX;
    private static int mapScrollY;
    private static int mapMarker;
    private static boolean markerVisible;
    private static boolean compassVisible;
    private static int compassAngle;
    private static boolean radarVisible;
    private static int radarRange;
    private static int[] radarBlips;
    private static boolean minimapVisible;
    private static boolean statusVisible;
    private static int statusX;
    private static int statusY;
    private static int statusWidth;
    private static int statusHeight;
    private static int healthBarWidth;
    private static int energyBarWidth;
    private static int bossBarWidth;
    private static int timerX;
    private static int timerY;
    private static int scoreX;
    private static boolean timerVisible;
    private static boolean scoreVisible;
    private static int scoreY;
    private static int livesX;
    private static boolean livesVisible;
    private static boolean coinsVisible;
    private static boolean weaponVisible;
    private static int livesY;
    private static int coinsX;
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
        pixelOffset = offset - pixelBase;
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
        int target = pixelBase + pixelOffset;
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
                imageData[target] = sourceData[source];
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
        int target = pixelBase + pixelOffset;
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
                imageData[target] = sourceData[source];
                target += step;
                source++;
            }
            target += rowSkip;
        }
    }

    // Finds the frame of the given type in an image's frame list, which ends at type 15.
    private static int findFrameIndex(int image, int type) {
        // resourceIndex from 1378 onward holds the first frame slot of each image.
        int index = resourceIndex[image + 1378];
        if (type != 0) {
            int frameType;
            while ((frameType = frameTypes[index]) != 15) {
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
        int index = resourceIndex[group + 1349];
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
            for (; index < resourceIndex[1349 + (group + 1)]; index = decodeImageFrames(index)) {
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
        for (int index = resourceIndex[group + 1349]; index < resourceIndex[1349 + (group + 1)]; index++) {
            frames[index] = null;
        }
    }
}
