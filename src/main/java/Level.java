import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen 240x320 canvas whose game loop runs on its own thread. Almost all state is static,
 * so every Level instance shares it.
 */
public final class Level extends Canvas implements Runnable {
    public static final int[] labelXs = {147, 148, 147};
    public static final int[] sineTable = {203, 208, 213, 216, 219, 223, 226, 229, 232, 234, 236, 239, 241, 243, 245, 247, 249, 251, 252, 253, 255, 257, 258, 260, 261, 262, 263, 264, 265, 266, 267, 268, 270, 271, 272, 273, 274, 275, 275, 276, 277, 278, 278, 279, 279, 280, 280, 280, 281, 281, 281, 282, 282, 282, 283, 283, 283, 283, 283, 283, 283, 283, 283, 283, 283, 283, 283, 282, 282, 282, 281, 281, 281, 280, 280, 280, 280, 279, 279, 278, 278, 277, 277, 276, 276, 275, 275, 274, 273, 273, 272, 271, 270, 270, 269, 268, 267, 266, 265, 264, 263, 262, 261, 260, 259, 258, 257, 256, 254, 253, 251, 250, 248, 246, 245, 243, 243, 240, 238, 232, 236, 232, 231, 229, 227, 225, 223, 221, 218, 215, 213, 211, 208, 205, 202, 199, 196, 193, 190, 186, 183, 180, 177, 174, 172, 170, 168, 166};
    public static final int[] frameCounts = {2, 2, 2, 2, 3, 2};
    public static final int[] rowOffsets = {4, 4, 4, 3, 2, 1, 6};
    public static final int[] highBounds = {10, 11, 12, 13, 14, 15, 8};
    public static final int[] colOffsets = {6, 6, 6, 6, 6, 6, 6};
    public static final int[] keyMap4 = {9, 10, 11, 12, 13, 14, 8};
    public static final int[] colStart = {9, 13, 36};
    public static final int[] keyMap6 = {86, 87, 88};
    public static final int[] altValueXs = {155, 156, 155};
    public static final int[] keyMap8 = {53, 2, 56};
    /**
     * Holds the same values as keyMap8 but is a separate array, so writing to one leaves the other
     * unchanged.
     */
    public static final int[] gridSizes = {53, 2, 56};
    public static final int[] keyMap10 = {7, 15, 13, 14, 22};
    public static final int[] colEnd = {17, 1, 2, 27, 12};
    public static final int[] cellMap = {106, 107, 113};
    public static final int[] itemCounts = {12, 15, 13, 15, 15, 15, 15, 15, 14, 15, 14, 14, 14, 14, 13, 13, 15, 15, 15, 14, 13, 15, 15, 15, 15, 14, 15, 15, 14, 13, 12, 12};
    public static String[] itemNames = {"C", "PF", "SG", "PG", "SF"};
    public static GameMidlet midlet;
    public static Display display;
    public static Graphics graphics;
    public static boolean gameActive;
    public static int screenId;
    public static int frameTicks;
    public static long lastTickTime;
    public static long frameTick;
    public static Random random = new Random();
    public static long frameDelta;
    public static boolean paused;
    public static int currentRound;
    public static int pendingAction;
    public static int cursorPosition;
    public static int baseOffset;
    public static int levelIndex;
    public static int hintCount;
    public static int keyRepeat;
    public static int comboCounter;
    public static Gauge[] sprites;
    /**
     * Final, and assigned once in a later static block. Java runs static initializers in source
     * order, so this field is set only after the first block has finished.
     */
    static final String[] labels;
    public static int cameraX2;
    public static int cameraY2;
    public static byte[] byteBuffer;
    public static byte[] dataBufferB;
    public static byte[] dataBufferC;
    public static Sound renderThread;
    public static int bgScroll;
    static int activeSceneId;
    static int animFrame4;
    static byte[] dataBuffer;
    static int cameraX3;
    static int cameraY3;
    static int rowCount;
    static int colCount;
    static Fighter[] sprites2;
    static Fighter[] actorsB;
    static Entity[] players;
    static Entity[] activeSlots;
    static Entity[] extraSprites;
    static Vehicle controller;
    static Image splashImage;
    static int phase;
    static int frameTimer;
    public static int selectedMode;
    public static int cursorY4;
    public static int cursorX3;
    public static int cursorY5;
    public static int activeSide;
    static int fadeStep;
    static int endSlot;
    public static boolean flipped;
    public static boolean gameOverFlag;
    public static int activeMenuIndex;
    static int[][] menuTable;
    static int scrollOffset;
    static int eventTimer;
    static boolean paused2;
    static int bonusCount;
    static int comboCount;
    static int mapIndex;
    static int lastMenuId;
    static int comboCount2;
    static short[] candidates;
    static int animFrame;
    static int lastSelection;
    static int bonusTimer;
    static int confirmState;
    static int cachedIndex;
    static short[] bandCoords;
    static final int[] sizeTable;
    static int bannerX;
    static int scoreLimit;
    static byte[][] textData;
    public static int savedScreen;
    public static int difficulty;
    public static boolean statusFlag;
    static int[] classCounts;
    static final int[] cursorCoords;
    static final int[] markerCoords;
    static int[] speedTable;
    static int[] attackTable;
    static int[] ammo;
    static byte[][][] seasonData;
    static byte[] positions;
    static byte[] inventory;
    static String[] labels2;
    static String[] labelsB;
    static boolean flagA;
    static boolean backAllowed;
    static int cursorX;
    static int cursorY;
    static int gameMode;
    static boolean autoPlay;
    static boolean wasPressed;
    static boolean isPaused;
    static Fighter activeSheet;
    static boolean flagF;
    static int countdown;
    static int lastInput;
    static int pickY;
    static int lastIndex;
    static boolean dateField;
    static int bossPhase;
    static int blinkTimer;
    static long animTick2;
    static boolean finished;
    public static String statusText;
    public static int hudLeft;
    public static int hudRight;
    public static int effectVolume;
    public static int brightness;
    public static int cursorColumn;
    static int cursorRow;
    static int achievementCount;
    static int animPhase;
    static int activeLevel;
    static int activeIndex;
    static int actorScreenX;
    static boolean awaitingInput;
    static short[] columnNames;
    static int carryCount;
    static int[] tileOrder;
    static int[] soundIds;
    static int[] pairBuffer;
    static boolean flagJ;
    static int pendingSound;
    static int actorScreenY;
    static final int[] jumpTable;
    static boolean[] enabledFlags;
    static int[] meterValues;
    static int frameIndex;
    static int animTick;
    static int bossPhase2;
    static int animationFrame;
    static int gestureSlot;
    static boolean flagK;
    static int pauseTimer;
    static int busyFlag;
    static boolean flagL;
    static boolean flagM;
    static int deathTimer;
    static int endingBoost;
    static int delayTicks;
    static boolean cheatsOn;
    static boolean dead;
    static int chosenSprite;
    public static int bombTimer;
    static final int MAX_ITEMS;
    static final int maxHealth;
    static final int maxItems;
    static int flowState;
    static int flowTicks;
    static int cursorY2;
    static boolean flagP;
    static int focusIndex;
    static int lineIndex;
    static boolean flagQ;
    static Fighter currentCharacter;
    public static short[] mapTiles;
    public static short[] pixelsB;
    public static short[] historyBuffer;
    public static boolean exitRequested;
    public static int historyHead;
    public static int historyTail;
    public static int hudWidth;
    public static boolean animating;
    public static boolean flagT;
    public static int readIndex;
    public static boolean confirmed;
    public static short[] pixelsD;
    public static boolean confirmedNew;
    public static int[] drawOrder;
    public static int[] drawPriority;
    public static int focusedActor;
    public static int focusUnit;
    public static boolean drawingOverlay;
    static int fadeLevel;
    static byte[] eventQueue;
    static int eventCount;
    public static long savedTime;
    public static boolean flagX;
    public static boolean flagY;
    public static boolean flagZ;
    public static boolean flagAa;
    public static int hpMax;
    public static int currentPosition;
    public static int elapsedMs;
    public static boolean flagAb;
    public static final int[] timeLimits;
    public static int cellX;
    public static int cellY;
    public static int activeSlot;
    public static int activePlayer;
    public static int animFrame2;
    public static int cellPadY;
    public static int cellCount;
    public static long bytesRead;
    public static byte[] byteBuffer2;
    public static long bytesWritten;
    public static int tileIndex;
    static final int[] distanceTable;
    static byte[] itemBuffer;
    static final byte[] emptyBytes;
    static byte[][] countsA;
    static byte[][] countsB;
    static final byte[] codeTableA;
    static final byte[] codeTableB;
    static int codeIndex;
    static int altRotation;
    static int codeLength;
    static int codeChecksum;
    static int codeState;
    static int codeFlags;
    public static boolean flagAc;
    public static int autoPlayDelay;
    static boolean flagAd;
    static boolean canScroll;
    static int cameraX;
    static int cameraY;
    static int cameraTargetX;
    static int cameraTargetY;
    static int cameraBaseY;
    public static short mapColumn;
    public static short mapRowWidth;
    static short columnCount;
    public static boolean comboCount3Flag;
    public static Image imageA;
    public static Image imageB;
    public static int imageWidth;
    public static int imageHeight;
    static int mapHeightPx;
    static Image backBuffer;
    public static Graphics backGraphics;
    static Image imageD;
    public static Graphics graphicsB;
    static int drawX;
    static int drawY;
    static int drawWidth;
    static int blinkTimer2;
    static int drawIndex;
    static final int[] fontTable;
    static final int[][] fontMetrics;
    private static final byte[] keyTable;
    private static final short[] codeShorts;
    public static int drawOffsetX;
    public static int menuY;
    public static boolean drawingPopup;
    public static int bonusA;
    public static int bonusB;
    public static boolean bonusReady;
    public static int menuAnimStep;
    public static boolean drawOnlyMode;
    static final int[][] menuLayouts;
    static int[] menuValues;
    public static int nextScreen;
    public static boolean hidden;
    public static int messageTarget;
    public static String[] messages;
    public static int dateFormat;
    static String lastResourcePath;
    static String currentResourcePath;
    static DataInputStream inputStream;
    static int currentEntry;
    static boolean inputActive;
    static boolean inputReady;
    protected static int entrySize;
    protected static byte[] lastBuffer;
    static int mode;
    static int heroIndex;
    static int cursorRow2;
    static int cursorTeam;
    static int bonusFlag2;
    static int groupIndex;
    static int bonusType;
    static int[][] highScoreRows;
    static int activeRow;
    static int scrollSpeed;
    static short[] tileSpeeds;
    static byte[] entryBuffer;
    static int screenId2;
    static int cursorIndex;
    static int highlightIndex;
    static int itemCount;
    static int lastScreen;
    static int lastCursor;
    static int animFrame3;
    static boolean clipActive;
    static int idleTicks;
    static int flipFrame;
    static int offsetX;
    static int offsetY;
    static int highlightColor;
    static int overrideColor;
    static int cursorX2;
    static int cursorY3;
    static int blinkCounter;
    static boolean flagAg;
    static boolean allowConfirm;
    static boolean bonusFlag;
    static short[] hudCoords;
    static byte[] debugBuffer;
    static byte[] boardBackup;
    static boolean flagAj;
    static int bestPage;
    public static byte[] paletteA;
    public static byte[] paletteB;
    static final int[] widths;
    public static int currentIndex;
    public static int hudPhase;
    public static int changedTile;
    public static int hudLimit;
    public static int hudScale;
    public static int buildYear;
    public static int buildMonth;
    public static int buildDay;
    public static int buildRevision;
    public static int debugLevel;
    public static int debugFlags;
    public static int[] nameLengths;
    public static int audioChannel;
    public static int audioVolume;
    public static int audioPan;
    public static int audioPitch;
    public static int cachedCursor;
    public static int cursorCell;
    static final boolean[] dayFlags;
    static final boolean[] dayMask;
    public static byte[][] itemData;
    public static final byte[] monthDays;
    public static final byte[] startTable;
    static RecordStore recordStore;
    static RecordEnumeration recordEnum;
    static byte[] saveBuffer;
    // Read or written only by Vehicle (the ball) and Gauge.
    static int endMode;
    static boolean showResult;
    static int winner;
    static int hitCount;
    static int x;
    static int y;

    static {
        phase = -1;
        activeMenuIndex = -1;
        // In every row the second value equals the number of values after the first three: 8, 5, 8
        // and 9 for rows 0 to 3. Keep it matched when adding or removing entries.
        menuTable = new int[][]{{23, 8, -1, 104, 106, 356, 364, 77, 78, 105, 86}, {23, 5, -1, 104, 77, 78, 105, 86},
                {27, 8, -1, 73, 74, 75, 76, 77, 78, 79, 86}, {27, 9, -1, 73, 74, 75, 76, 81, 77, 78, 79, 86}};
        scrollOffset = 0;
        animFrame = -1;
        sizeTable = new int[]{30, 25, 20, 15, 10};
        scoreLimit = 29;
        cursorCoords = new int[]{76032, 43264, 59904, 43264, 43520, 43264, 51712, 63744, 67840, 63744, 108288, 43264, 124416,
                43264, 140800, 43264, 132608, 63744, 116480, 63744};
        markerCoords = new int[]{56320, 55552, 35584, 48128, 30208, 64000, 66560, 41216, 66560, 72448, 25344, 48128, 19200,
                64000, 54784, 41216, 40960, 64000, 76032, 57088};
        flagF = false;
        countdown = -1;
        bossPhase = -1;
        cursorColumn = -1;
        tileOrder = new int[]{0, 10, 15, 5, 18, 2, 17, 3, 16, 4};
        soundIds = new int[]{427, 422, 425, 424, 423};
        pairBuffer = new int[]{0, 0};
        flagJ = false;
        pendingSound = -1;
        actorScreenY = -1;
        jumpTable = new int[]{32, 37, 33};
        dead = false;
        chosenSprite = -1;
        // Reading GameData.entries here forces GameData to initialize first. With 10 entries,
        // MAX_ITEMS and maxHealth would be 40 and maxItems 800.
        MAX_ITEMS = GameData.entries.length * 4;
        maxHealth = MAX_ITEMS;
        maxItems = 20 * MAX_ITEMS;
        mapTiles = new short[6500];
        pixelsB = new short[780];
        historyBuffer = new short[260];
        pixelsD = new short[1300];
        drawOrder = new int[13];
        drawPriority = new int[13];
        drawingOverlay = false;
        fadeLevel = 0;
        flagAb = false;
        timeLimits = new int[]{90000, 300000, 600000, 720000, 90000, 120000, 300000, 300000};
        byteBuffer2 = new byte[9];
        distanceTable = new int[]{28100, 45600, 24900, 55680, 21700, 67104, 38580, 45600, 38580, 55680, 38580, 67104, 36080,
                39552, 60240, 39552, 54540, 45600, 68220, 45600, 54540, 55680, 68220, 55680, 54540, 67104, 68220, 67104,
                29680, 75840, 60240, 75840, 156220, 45600, 159420, 55680, 162620, 67104, 145740, 45600, 145740, 55680,
                145740, 67104, 148240, 39552, 124080, 39552, 129780, 45600, 116100, 45600, 129780, 55680, 116100, 55680,
                129780, 67104, 116100, 67104, 154640, 75840, 124080, 75840, 92160, 58368};
        itemBuffer = new byte[33];
        // 33 entries, the same length as itemBuffer, every byte -1.
        emptyBytes = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1};
        codeTableA = new byte[]{2, 0, 6, 1, 4, 0, 2, 3, 2, 2, 0, 7, 1, 4, 1, 2, 3, 3, 3, 0, 1, 4, 1, 2, 3, 1, 4, 4, 1, 3, 3, 5,
                5, 4, 5, 6, 3, 2, 8, 4, 2, 7, 3, 3, 10, 4, 2, 9, 5, 6, 0};
        codeTableB = new byte[]{1, 3, 14, 8, 12, 0, 14, 10, 9, 13, 0, 14, 8, 12, 11, 0, 2, 8, 12, 11, 6, 1, 14, 8, 12, 1, 2,
                10, 8, 12, 0, 1, 11, 8, 12, 1, 14, 11, 8, 12, 1, 0, 2, 8, 12, 1, 0, 5, 8, 10, 1, 3, 2, 10, 12, 1, 8, 10,
                12, 32, 0, 8, 4, 14, 11, 14, 3, 4, 12, 11, 0, 2, 8, 12, 11, 6, 1, 8, 12, 11, 1, 14, 8, 12, 11, 6, 1, 14,
                8, 12, 6, 1, 5, 8, 12, 3, 1, 14, 8, 12, 2, 3, 7, 10, 21};
        mapColumn = 0;
        mapRowWidth = 320;
        // number of 16-pixel columns, rounded up
        columnCount = (short) ((mapRowWidth + 16 - 1) / 16);
        // For a 320 row width, columnCount is (320 + 15) / 16 = 20. mapHeightPx is then (20 + 1) *
        // 16 = 336, one column more than the width needs.
        mapHeightPx = (columnCount + 1) * 16;
        drawIndex = -1;
        fontTable = new int[]{0, 13, 1};
        fontMetrics = new int[][]{{11, 5, 1}, {38, 5, 0}, {20, 11, 1}, {10, 11, 0}, {35, 5, 2}, {36, 5, 1}, {35, 5, 2}};
        keyTable = new byte[]{118, 100, 101, 122, 102, 103, 0, 0, 104, 105, 106, 107, 0, 108, 109, 0, 0, 0, 116, 110, 111,
                121, 120, 112, 0, 0, 113, 114, 0, 115, 98, 0, 117, 100, 101, 122, 102, 103, 0, 0, 104, 105, 106, 107,
                99, 108, 109, 0, 0, 0, 116, 110, 111, 121, 120, 112, 0, 0, 113, 114, 0, 115, 98, 0, 117};
        codeShorts = new short[]{169, 92, 170, 94, 176, 93, 186, 93, 161, 119, 260, 160, 261, 160, 280, 161, 281, 161, 262,
                162, 263, 162, 321, 163, 322, 163, 323, 164, 324, 164, 346, 165, 347, 165, 377, 166, 378, 166, 379, 167,
                380, 167, 304, 168, 305, 40, 286, 169, 287, 169, 350, 170, 351, 170, 268, 171, 269, 171, 270, 172, 271,
                172, 282, 173, 283, 173, 327, 174, 328, 174, 344, 175, 345, 175, 352, 176, 353, 176, 356, 177, 357, 177,
                366, 178, 367, 178, 381, 179, 382, 179};
        // Every value is a single power of two, from 512 (1 << 9) up to 524288 (1 << 19), so each
        // can be tested or combined as one bit.
        menuLayouts = new int[][]{{262144, 524288, 8192, 16384, 524288}, {524288, 16384, 8192, 524288, 262144},
                {16384, 524288, 8192, 262144, 16384}, {262144, 524288, 4096, 16384, 524288},
                {4096, 524288, 262144, 262144, 16384}, {65536, 262144, 524288, 524288, 16384},
                {262144, 524288, 512, 2048, 32768}, {262144, 524288, 512, 2048, 131072}};
        menuValues = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        messageTarget = -1;
        dateFormat = 0;
        lastResourcePath = "";
        currentResourcePath = "";
        inputStream = null;
        currentEntry = -1;
        inputActive = false;
        inputReady = false;
        bonusType = -1;
        activeRow = 0;
        scrollSpeed = 2;
        highlightColor = -1;
        bonusFlag = true;
        flagAj = false;
        bestPage = -1;
        paletteA = new byte[30];
        paletteB = new byte[90];
        widths = new int[]{10, 40, 30, 70, 55, 110, 60, 150};
        buildYear = 2008;
        buildMonth = 9;
        buildDay = 27;
        buildRevision = 2;
        cachedCursor = 8;
        cursorCell = 32;
        dayFlags = new boolean[]{true, true, false, false, true, false, true};
        dayMask = new boolean[]{true, true, false, false, false, true, true};
        monthDays = new byte[]{31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        startTable = new byte[]{2, 5, 6, 2, 4, 0, 2, 5, 1, 3, 6, 1, 4, 0, 0, 3, 5, 1, 3, 6, 2, 4, 0, 2};
        saveBuffer = new byte[2839];
    }

    static {
        // Same five strings as itemNames but in a different order ("SF" second here, last there).
        // An index into one array gives a different string in the other.
        String[] items = {"C", "SF", "PF", "SG", "PG"};
        labels = items;
    }

    static {
        // bgScroll is the minimum number of milliseconds per pass of run(). 72 ms gives at most
        // about 13.9 frames per second.
        int origin = 72;
        bgScroll = origin;
    }

    static {
        drawOnlyMode = true;
    }

    /**
     * Ordering rule: midlet and gameActive must be set before the loop thread starts. The loop
     * exits at once if gameActive is false, and it uses midlet when shutting down.
     */
    public Level(GameMidlet _midlet) {
        // Switched to full screen before becoming the current displayable, so the canvas is shown
        // at full size from the first paint.
        setFullScreenMode(true);
        midlet = _midlet;
        gameActive = true;
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
        renderThread = new Sound();
        renderThread.start();
        screenId = 0;
        // run() executes on this new thread, while paint() is called by the display system. Both
        // read and write the same static fields.
        new Thread(this).start();
    }

    /**
     * Repaints while shown, then waits until bgScroll ms have passed since the pass began. It
     * stops only once gameActive is false.
     */
    public final void run() {
        while (gameActive) {
            long currentTime = System.currentTimeMillis();
            // On the first pass lastTickTime is still 0, so frameDelta holds the whole clock
            // value. Afterwards it is the time since the previous pass.
            frameDelta = currentTime - lastTickTime;
            // Adding the delta leaves lastTickTime equal to currentTime, the start of this pass.
            lastTickTime += frameDelta;
            if (isShown()) {
                // repaint() only queues a paint request. Anything it throws is dropped so that the
                // loop keeps running.
                try {
                    repaint();
                } catch (Throwable th) {
                }
                // wait out the rest of the frame interval
                do {
                    // Yields rather than sleeping, so paint() can run on the display thread during
                    // the wait.
                    yieldThread();
                } while (System.currentTimeMillis() < lastTickTime + bgScroll);
            } else {
                // While the canvas is not shown there is no repaint and no frame wait. Each pass
                // yields once and moves on.
                yieldThread();
            }
            // Counts every pass, including passes made while hidden.
            frameTick += 1L;
            // Setting paused ends the loop after this pass, and the MIDlet is then torn down
            // below.
            if (paused) {
                yieldThread();
                gameActive = false;
            }
        }
        // Shutdown order: clear the current displayable, call destroyApp(true), then
        // notifyDestroyed. midlet is nulled last because each earlier step uses it.
        Display.getDisplay(midlet).setCurrent(null);
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        midlet = null;
    }

    /**
     * paint() must stay short because the loop thread waits on frame timing while it runs. All
     * per-frame logic goes through updateState().
     */
    public final void paint(Graphics p) {
        // Stored for the drawing code this paint call invokes. A Graphics handed to paint is only
        // valid until paint returns.
        graphics = p;
        // When hidden is set, input is reset and the full 240x320 scene is redrawn once. The flag
        // is then cleared.
        if (hidden) {
            resetInput();
            setClipRect(graphics, 0, 0, 240, 320);
            drawFilledRect(0, -1, 0, 0, 240, 320);
            // A queued message sound is skipped on screens 33 to 36. messageTarget is cleared only
            // once Sound reports it as the current id. Otherwise it stays queued until hidden is
            // set again.
            if (messageTarget >= 0 && (screenId < 33 || screenId > 36)) {
                Sound.playMusic(messageTarget, false);
                if (Sound.currentId == messageTarget) {
                    messageTarget = -1;
                }
            }
            hidden = false;
        }
        // An exception in updateState() also skips updateKeys() for that frame. The exception is
        // printed and painting continues on the next frame.
        try {
            updateState();
            updateKeys();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Requests a collection, then yields so other threads can run before the caller continues.
     */
    public static void collectGarbage() {
        System.gc();
        yieldThread();
    }

    /**
     * An interruption is swallowed, so the call may return before ms have passed.
     */
    public static void sleepMillis(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /**
     * Any exception from Thread.yield is ignored. Callers never see a failure.
     */
    public static void yieldThread() {
        try {
            Thread.yield();
        } catch (Exception e) {
        }
    }

    /**
     * On a tie, a is returned.
     */
    private static int max(int a, int b) {
        return a >= b ? a : b;
    }

    private static int min(int a, int b) {
        return a <= b ? a : b;
    }

    /**
     * Changes only screenId. Nothing else is reset when the screen changes.
     */
    private static void setState(int next) {
        screenId = next;
    }

    /**
     * Draws one frame of the match, called once per tick by updateGame. advance is false only on
     * the tick the pause screen opens, so the players, hoops and ball keep the frame the pause
     * screen is drawn over. The HUD, the overlays and the flow step come last, on top of the court.
     */
    static void processInput(boolean advance) {
        updateJitter();
        drawBackground(advance);
        if (gameMode <= 4) {
            drawRoundTimer();
            // The close-up window slides with the scoreboard: drawRoundTimer moves it left by
            // (cameraX3 - 240) * 55 / 188.
            drawTransition((cameraX3 - 240) * 55 / 188);
        } else if (gameMode == 8) {
            drawStatus();
        } else if (gameMode == 16) {
            drawOverlay();
        }
        drawMatchHud();
        drawTutorialOverlay();
        runFlowStep();
    }

    /**
     * Draws the court and everything on it: the tile map at the camera (shake included), the
     * scenery of activeSlots, then the players, hoops and ball from the back of the court to the
     * front. computeDrawOrigin runs first because the map and every object also copy themselves
     * into the 60x75 close-up window at drawX, drawY. With advance false no animation moves on.
     */
    static void drawBackground(boolean advance) {
        computeDrawOrigin();
        updateScroll(cameraX3 - colCount, cameraY3 - rowCount);
        // updateScroll leaves the clip on the last map region it drew.
        setClipRect(graphics, 0, 0, 240, 320);
        sortDrawOrder();
        drawSprites();
        drawSprites(advance);
    }

    /**
     * Called every tick while flagAd is set. dispatchAction sets it when it has reset the players
     * for a restart (a contest start or tip-off, or after free throws) and leaves the rest of play
     * to the players themselves, so finishing the restart only clears the flag. The argument is
     * false at the one caller and changes nothing.
     */
    static void resetMatch(boolean full) {
        flagAd = false;
    }

    /**
     * Steps 0 to 8 of the match loader (phase - base): the court sheets that onPhaseChange frees
     * when a match ends, and sheet 33 (team logos), which closeMenu frees when one starts.
     */
    static void loadMenuSprites(int base, int phase) {
        switch (phase - base) {
            case 0:
                loadSheet(7, 8, true);
                break;
            case 1:
                loadSheet(8, 9, true);
                break;
            case 2:
                loadSheet(9, 10, true);
                break;
            case 3:
                loadSheet(21, 16, true);
                break;
            case 4:
                loadSheet(22, 17, true);
                break;
            case 5:
                loadSheet(23, 18, true);
                break;
            case 6:
                loadSheet(33, 21, true);
                break;
            case 7:
                loadSheet(37, 22, true);
                break;
            case 8:
                loadSheet(17, 14, true);
                break;
            default:
                break;
        }
    }

    /**
     * Steps 0 to 8 of the match loader after loadMenuSprites (phase - base): the digit and
     * text sheets and the animation sheets that onPhaseChange frees when a match ends, and the
     * players' sheet 0, which it frees too and reloads (loadShowSprites) only when it loads the
     * menu sheets. Steps 7 and 8 load nothing.
     */
    static void loadHudSprites(int base, int phase) {
        switch (phase - base) {
            case 0:
                loadSheet(10, 11, true);
                break;
            case 1:
                loadSheet(35, 19, true);
                break;
            case 2:
                loadSheet(36, 20, true);
                break;
            case 3:
                loadSheet(13, 12, true);
                break;
            case 4:
                loadSheet(14, 13, true);
                break;
            case 5:
                loadSheet(18, 15, true);
                break;
            case 6:
                loadSheet(0, 6, false);
                break;
            default:
                break;
        }
    }

    /**
     * One load step of a sheet the menus or the match loader bring back: sheet from the string
     * table's path at entry, its images built and, when free is true, its pixel data dropped.
     */
    static void loadSheet(int sheet, int entry, boolean free) {
        openResource(messages[entry]);
        sprites[sheet] = new Gauge(readResource(0));
        sprites[sheet].buildImages(0, 0, -1, -1, free);
    }

    /**
     * Last step of loading the menu sheets, and run again after a match before the player of the
     * game is shown. The preview figure activeSheet is drawn from sheet 0 or 1 (its spriteBase),
     * which onPhaseChange and initEntities free; it is made anew here. Sheet 0 keeps its pixel
     * data, which initEntities releases.
     */
    static void loadShowSprites() {
        loadSheet(0, 6, false);
        loadSheet(1, 7, true);
        activeSheet = new Fighter(0, 1);
    }

    /**
     * Loads the roster of team into seasonData[0] and opens screen with its cursor on cursor.
     * cursorTeam is the team the screen shows; countdown remembers whose roster is loaded.
     */
    static void showTeamScreen(int team, int screen, int cursor) {
        cursorTeam = team;
        countdown = team;
        loadPortraits(team, -1, false);
        changeScreen(screen, cursor);
    }

    /**
     * Draws the preview figure activeSheet, which the caller has just tuned to the player, at the
     * packed position (x in the low 16 bits, y in the high 16 bits), and steps its animation.
     * playerId, the player's index in the whole roster table, changes nothing in the figure.
     */
    static void drawPlayerPortrait(int packed, int playerId) {
        sprites[activeSheet.spriteIndex].drawEntryGroup(graphics, activeSheet.kind, activeSheet.frame, packed & 0xFFFF, packed >> 16,
                activeSheet.facing, 0, 0, activeSheet.palette, activeSheet.paletteAlt);
        activeSheet.advanceFrame(true);
    }

    /**
     * initEntities calls this for each of the 30 roster players with its side, variant, roster
     * index, hitPower and spriteBase. variant and hitPower are 0 for every player and nothing
     * reads back what this could set, so there is nothing to do.
     */
    static void placeCell(boolean team, int variant, int index, int hitPower, int spriteBase) {
    }

    /**
     * Vehicle asks this after a basket with winner (0 for the first side, 1 for the second, as
     * savedScreen counts) and the scoring side, and ignores the answer: true when the scoring side
     * is the winner's.
     */
    static boolean resolveRound(int winner, boolean team) {
        return (winner == 0) == team;
    }


    private static void updateState() {
        if (bgScroll == 320) {
            bgScroll = 72;
        }
        // While the lock counts down, keys are cleared every tick before the state runs, so no
        // state sees input.
        if (nextScreen > 0) {
            resetInput();
            nextScreen--;
        }
        switch (screenId) {
            case 0:
                runIntroStep();
                return;
            case 2:
                updateSoundPrompt();
                return;
            case 3:
                updateMenu();
                return;
            case 4:
                Sound.stopAll();
                // Sound is stopped on every paused tick, and the pause screen is drawn before its
                // input is handled.
                runProgressStep();
                runGameStartStep();
                return;
            case 5:
                updatePlaying();
                return;
            case 6:
                updateScreen();
                return;
            case 8:
                advancePhase();
                return;
            case 9:
                handleBoxScore();
                return;
            case 10:
                handleTeamSelect();
                return;
            case 14:
                updateMatchSetup();
                return;
            case 16:
                updateOptionToggles();
                return;
            case 17:
                updateCharacterSelect();
                return;
            case 19:
                return;
            case 21:
                updateResults();
                return;
            case 22:
                handlePlayerDetail();
                return;
            case 25:
                updateHighScores();
                return;
            case 26:
                updateLevelSelect();
                return;
            case 29:
                updateTitleScreen();
                return;
            case 31:
                {
                    // translate the pressed key into the code the promotion screen expects
                    int promoKey = 0;
                    // The first matching mask wins; if no mask matches, promoKey stays 0.
                    if (cursorPosition != 0) {
                        int key;
                        if (hasPendingFlag(4100)) {
                            key = 23;
                            promoKey = key;
                        } else if (hasPendingFlag(16392)) {
                            key = 24;
                            promoKey = key;
                        } else if (hasPendingFlag(1025)) {
                            key = 21;
                            promoKey = key;
                        } else if (hasPendingFlag(65538)) {
                            key = 32;
                            promoKey = key;
                        } else if (hasPendingFlag(1048576)) {
                            key = 26;
                            promoKey = key;
                        } else if (hasPendingFlag(2097152) || hasPendingFlag(2105360)) {
                            key = 25;
                            promoKey = key;
                        }
                    }
                    Promo.paint(graphics);
                    // When the promotion screen reports it is done, control goes through the
                    // transition state (8) to screen 27.
                    if (Promo.update(promoKey)) {
                        flagA = true;
                        backAllowed = true;
                        cursorX = 27;
                        cursorY = -1;
                        // scoreLimit is reset only after the state switch, so a later visit starts
                        // from 0.
                        setState(8);
                        scoreLimit = 0;
                        return;
                    }
                    break;
                }
            case 33:
                handleInput();
                return;
            case 34:
                updateOptionsScreen();
                return;
            case 35:
                drawRosterScreen();
                return;
            case 36:
                updateSettingsMenu();
                return;
            case 37:
                handleMainMenu();
                return;
            case 38:
                updateSelectionScreen();
                return;
            case 39:
                drawStatsScreen();
                return;
            case 42:
                drawSummaryScreen();
                return;
            case 43:
                drawDetailScreen();
                return;
            case 44:
                drawSelectScreen();
                return;
            case 45:
                drawMainMenu();
                return;
            case 49:
                updateTitle();
                return;
            case 50:
                updateStartMenu();
                return;
            case 51:
                handleSeasonMenu();
                break;
            case 100:
                runSplashStep();
                return;
            default:
                break;
        }
    }

    private static void handleRoundEnd() {
        if (screenId == 9 && confirmState == 2 || screenId == 10 || screenId == 21) {
            phase = -3;
            if (screenId == 21) {
                if (deathTimer != -1) {
                    // onPhaseChange runs for phase -3 through 6, ten calls in all, before the saved
                    // mode and players are restored. A deathTimer of -1 means nothing was saved.
                    while (phase <= 6) {
                        onPhaseChange(true, false);
                        phase++;
                    }
                    phase = 0;
                    gameMode = deathTimer;
                    cursorX3 = endingBoost;
                    cursorY5 = delayTicks;
                    flipped = cheatsOn;
                    if (deathTimer == 16) {
                        busyFlag = 0;
                    }
                    changeScreen(25, 0);
                    return;
                }
                flagA = true;
                backAllowed = true;
                cursorX = 53;
                cursorY = -1;
            } else {
                // Coming from the round intro (state 9), no outgoing transition is played.
                flagA = screenId != 9;
                backAllowed = true;
                cursorX = -1;
                cursorY = screenId;
                if (screenId == 10) {
                    // In story mode a won round advances the chapter, then returns through state
                    // 37 with the difficulty read from saveBuffer[41].
                    if (autoPlay) {
                        setCurrentDay(currentIndex + 1);
                        cursorY = 37;
                        selectedMode = saveBuffer[41];
                        saveOrLoad(true);
                    } else {
                        changeScreen(gameMode == 16 ? 45 : 43, mapIndex);
                    }
                }
            }
            setState(8);
        }
    }

    private static void handleGameKeys() {
        if (hasPendingFlag(2097152) && bonusFlag && screenId == 5) {
            changeScreen(23, 0);
            Sound.stopAll();
            Sound.stopMusic();
        }
        // This casts sprites2[focusUnit] to Entity, so in modes 0-4 that slot must hold an
        // Entity. Nothing fires during replay, after time runs out, or while the action is 36 or
        // -1.
        if (hasPendingFlag(524288) && gameMode <= 4 && screenId == 5 && !animating && sprites2[focusUnit].flags != 36 && sprites2[focusUnit].flags != -1 && bytesWritten > 0L) {
            int cooldown;
            // If any of bits 16-30 of the fighter flags are set, action 5 runs, bits 7-8 of
            // codeState are cleared and the cooldown becomes 0. Otherwise the special needs
            // specialReady, and without it the method returns with activeIndex unchanged.
            if ((sprites2[focusUnit].stateTime & 0x7fff0000) != 0) {
                applyLayout(5);
                codeState &= ~0x180;
                cooldown = 0;
            } else {
                if (!sprites2[focusUnit].specialReady) {
                    return;
                }
                applyLayout(7);
                cooldown = 800;
            }
            activeIndex = cooldown;
        }
    }

    private static void updateGame() {
        Fighter.activeCount = 0;
        for (int index = 0; index < 10; index++) {
            // Only the slots listed for the current game mode are updated. Mode 32 adds slot 2
            // only from wave 9 on.
            if (gameMode == 2 || gameMode == 1 || gameMode == 4 || gameMode == 16 && (index == 0 || index == 5) || (gameMode == 8 || gameMode == 64) && index == 0
                    || gameMode == 32 && (index == 0 || index == 1 || index == 2 && busyFlag >= 9 || index == 5 || index == 6)) {
                sprites2[index].update();
            }
        }
        // Every 40 frames, except during replay, the pool entries referenced by positions 5..14
        // and 20..29 gain one energy, capped at Fighter.maxEnergy.
        if (!animating && frameTick % 40L == 0L) {
            for (int index = 5; index < 15; index++) {
                actorsB[positions[index]].energy++;
                if (actorsB[positions[index]].energy > Fighter.maxEnergy) {
                    actorsB[positions[index]].energy = Fighter.maxEnergy;
                }
            }
            for (int index = 20; index < 30; index++) {
                actorsB[positions[index]].energy++;
                if (actorsB[positions[index]].energy > Fighter.maxEnergy) {
                    actorsB[positions[index]].energy = Fighter.maxEnergy;
                }
            }
            int chance;
            // This is roughly an 8% chance per 40-frame check. It needs a valid time-limit index,
            // checked before timeLimits is read, and bytesWritten at least 30000 below its starting
            // limit. It spawns kinds 15..19 and stops once more than 4 kind-2 actors exist.
            if (gameMode <= 4 && (chance = Entity.randomRange(0, 1000) % 100) < 8 && cursorY4 > -1 && bytesWritten <= timeLimits[cursorY4] - 30000 && countEntries(2) <= 4) {
                int kind;
                int position = pickFreeSlot(kind = Entity.randomRange(0, 100) % 5 + 15);
                addQueueEntry(2, kind, position, 0, 0);
            }
        }
        recountSlots();
        // updatePlaying resets cellX to -1 every tick, so the event lookup runs at most once
        // per tick.
        if (bytesWritten >= 0L && cellX == -1) {
            cellX = pickAction();
            if (cellX >= 0 && activeSlot >= 0) {
                sprites2[activeSlot].queueAction(30, 1);
            }
        }
        recountSlots();
        controller.update();
        recountSlots();
        if (exitRequested) {
            // Each slot takes two shorts, x at 2*i and y at 2*i+1, so historyBuffer needs at
            // least 260 entries. The position is stored before updateCamera runs this tick, and
            // the casts keep only the low 16 bits.
            historyBuffer[historyTail << 1] = (short) cameraX3;
            historyBuffer[(historyTail << 1) + 1] = (short) cameraY3;
        }
        updateCamera(false);
        // This passes false only when pause is pressed, allowed and state is 5. That is the same
        // condition under which handleGameKeys opens the pause screen.
        processInput(!hasPendingFlag(2097152) || !bonusFlag || screenId != 5);
        if (exitRequested) {
            // ring buffer of 130 recorded positions
            historyTail = (historyTail + 130 + 1) % 130;
            // When the write index catches up with the start, the oldest slot is dropped, so at
            // most 129 positions are kept. For example, with start 0 and end 129, end wraps to 0,
            // which equals start, so start moves to 1.
            if (historyTail == historyHead) {
                historyHead = (historyHead + 130 + 1) % 130;
            }
        }
        if (animating) {
            if (hasPendingFlag(1048576)) {
                // If the cursor is not already on the newest slot (end - 1), it moves to the slot
                // before that. With historyTail 0, the newest is 129 and the cursor goes to 128.
                if (readIndex != (historyTail - 1 + 130) % 130) {
                    readIndex = (historyTail - 1 - 1 + 130) % 130;
                }
                confirmed = false;
                confirmedNew = true;
                Sound.stopAll();
            }
            updateTitleMenu();
        }
        handleGameKeys();
        handleRoundEnd();
    }

    private static void updatePlaying() {
        animTick2 += 1L;
        if (gameMode == 16 && sprites2[0].subState != 117 && sprites2[0].subState != 112 || gameMode == 8 && sprites2[0].subState != 105 && sprites2[0].subState != 104) {
            Sound.playMusic(-1, true);
        }
        if (flagAd) {
            resetMatch(false);
        }
        Fighter.inGame = true;
        // The queue runs first: an event 30 queued last tick reads the code pickAction left in cellX.
        tickEventQueue();
        cellX = -1;
        if (gameMode == 32 || gameMode == 16 && busyFlag != 0) {
            updateScene();
        }
        updateGame();
    }

    private static void updateSoundPrompt() {
        runScript(8, true);
        drawTextAt(messages[289], 8, 4, false);
        if (hasPendingFlag(66563)) {
            moveCursorStep();
            return;
        }
        if (hasPendingFlag(2105360)) {
            // Selection 0 turns sound on. Any other selection leaves gameOverFlag as it was.
            if (cursorIndex == 0) {
                gameOverFlag = true;
            }
            clearSprite(24);
            // The loader starts with frameTick at 0 and no pending keys.
            screenId = 100;
            Sound.playEffect(13);
            resetInput();
            frameTick = 0L;
        }
    }

    private static void updateTitleScreen() {
        // messageTarget is cleared only once Sound reports it as current, so playback is retried
        // every frame until then.
        if (messageTarget == 7) {
            Sound.playMusic(messageTarget, false);
            if (Sound.currentId == messageTarget) {
                messageTarget = -1;
            }
        }
        drawImageAt(splashImage, 0, 0);
        // blinking prompt
        if (frameTick % 12L < 6L) {
            // The prompt is visible for 6 frames out of every 12.
            drawTextLine(messages[388], 120, 285, 18);
        }
        if (cursorPosition != 0) {
            resetInput();
            changeScreen(27, 0);
            // The title image is dropped once the title screen is left and is not used again.
            splashImage = null;
        }
    }

    private static void setMenuEntry(int value) {
        // Slot 7 is the fifth item of menu 3, since items start at slot 3.
        menuTable[3][7] = value;
    }

    private static int currentMenuItem() {
        // Slot 1 of a menu holds its item count and items start at slot 3. The count is added so
        // the index wraps. With count 5, selection 3 and offset 4, (3+4+5)%5 = 2, so menuTable[m][5]
        // is returned.
        return menuTable[activeMenuIndex][3 + (cursorIndex + scrollOffset + menuTable[activeMenuIndex][1]) % menuTable[activeMenuIndex][1]];
    }

    private static void updateMenu() {
        drawMenu();
        handleMenuSelect();
    }

    private static void drawMenu() {
        if (messageTarget == 7 && screenId2 == 27) {
            Sound.playMusic(messageTarget, false);
            if (Sound.currentId == messageTarget) {
                messageTarget = -1;
            }
        }
        switch (frameTicks) {
            // The layout is loaded on entering the menu, and the figure cycle restarts at 0.
            case 0:
                if (gameActive) {
                    runScript(screenId2, true);
                }
                frameTicks = 1;
                blinkCounter = 0;
                return;
            case 1:
                if (gameActive) {
                    runScript(screenId2, true);
                }
                if (screenId2 != 13) {
                    drawMenuItems(15, 20);
                    return;
                }
                break;
            // frameTicks 2 opens the queued cursorX with the menu offset reset.
            case 2:
                runScript(screenId2, false);
                scrollOffset = 0;
                changeScreen(cursorX, 0);
                break;
            default:
                break;
        }
    }

    private static void handleMenuSelect() {
        if (frameTicks != 1) {
            return;
        }
        if (hasPendingFlag(2105360)) {
            if (screenId2 == 13) {
                if (cursorIndex == 0) {
                    gameActive = false;
                    return;
                }
                changeScreen(27, 0);
                return;
            }
            Sound.stopAll();
            Sound.playEffect(13);
            if (highlightIndex == 73) {
                gameMode = 2;
                applyPreset(0);
                selectedMode = saveBuffer[0];
                cursorY4 = saveBuffer[13];
                cursorX3 = keyMap10[Entity.randomRange(0, 40) % 5];
                // Redraws until the two differ. The loop ends only if the two choice tables allow
                // different picks.
                do {
                    cursorY5 = colEnd[Entity.randomRange(0, 40) % 5];
                } while (cursorX3 == cursorY5);
                // saveBuffer[6] picks the next screen: 0 shows the option toggles (16), otherwise
                // the story text (25).
                changeScreen(saveBuffer[6] == 0 ? 16 : 25, 0);
                flipped = true;
                activeSide = cursorX3;
                phase = 0;
                return;
            }
            if (highlightIndex == 74) {
                cursorIndex = 0;
                gameMode = 1;
                setState(17);
                cursorX3 = 0;
                cursorY5 = 1;
                paused2 = true;
                applyPreset(0);
                selectedMode = saveBuffer[0];
                cursorY4 = saveBuffer[13];
                flipped = true;
                phase = 0;
                return;
            }
            if (highlightIndex == 75) {
                gameMode = 4;
                setState(6);
                // Below 30 in saveBuffer[40] the tournament starts at step 0. Otherwise progress is
                // reset and saved, and play resumes at step 2.
                if (saveBuffer[40] < 30) {
                    frameTimer = 0;
                } else {
                    frameTimer = 2;
                    cursorX3 = 0;
                    resetSeason(false);
                    saveOrLoad(true);
                }
                cursorIndex = 0;
                applyPreset(1);
                selectedMode = saveBuffer[41];
                cursorY4 = saveBuffer[42];
                phase = 0;
                return;
            }
            if (highlightIndex == 76) {
                autoPlay = false;
                changeScreen(9, 0);
                flipped = true;
                phase = 0;
                return;
            }
            if ((highlightIndex == 81 || highlightIndex == 82 || highlightIndex == 83) && Promo.isAvailable()) {
                String loadingText = messages[363];
                System.out.println("IGP.enterIGP(loadingStr, 0);");
                Promo.enter(loadingText, 0);
                // The flag in saveBuffer[11] is cleared and saved only once.
                if (saveBuffer[11] == 1) {
                    saveBuffer[11] = 0;
                    saveOrLoad(true);
                }
                flipped = true;
                phase = 0;
                screenId = 31;
                return;
            }
            if (highlightIndex == 77) {
                changeScreen(29, 0);
                return;
            }
            if (highlightIndex == 78) {
                changeScreen(19, 0);
                return;
            }
            if (highlightIndex == 79) {
                changeScreen(3, 0);
                return;
            }
            if (highlightIndex == 86) {
                changeScreen(13, 1);
                return;
            }
        } else {
            // On screen 27 the other keys scroll the menu instead of moving the selection.
            if (screenId2 == 27) {
                moveCursorWrap(menuTable[activeMenuIndex][1]);
                return;
            }
            moveCursorVertical();
        }
    }

    /**
     * Sprites go in slots 27..32, and a slot is loaded only while it is empty.
     */
    private static void loadManSprites() {
        for (int index = 0; index < 6; index++) {
            if (sprites[27 + index] == null) {
                Gauge[] target = sprites;
                openResource(new StringBuffer().append("/man_").append(1 + index).append(".bin").toString());
                target[27 + index] = new Gauge(readResource(0));
                sprites[27 + index].buildImages(0, 0, -1, -1, true);
            }
        }
    }

    private static void releaseManSprites(boolean releaseAll) {
        // Without releaseAll, one figure is picked at random and kept while the other five are
        // freed. With releaseAll, the pick is cleared and all six are freed.
        if (!releaseAll && eventTimer == -1) {
            eventTimer = Entity.randomRange(0, 100) % 6;
        }
        if (releaseAll) {
            eventTimer = -1;
        }
        for (int index = 0; index < 6; index++) {
            if (index != eventTimer) {
                clearSprite(27 + index);
            }
        }
    }

    private static void drawManSprite() {
        int slide = 255;
        int man = eventTimer;
        if (eventTimer == -1) {
            // cycle through the six figures, sliding each one in and out
            if (++blinkCounter > 1085) {
                blinkCounter = 0;
            }
            // The timer runs 0..1085, which is 6 figures times 181 frames, so man is always 0..5.
            man = blinkCounter / 181;
            int phase;
            int value;
            // Per 181-frame phase: frames 0-4 give slide 0, which draws the figure 146 px right of
            // its layout x. Frames 5-77 raise slide by 2 per frame. Frames 78-107 hold 146, which
            // is in place. Frames 108-180 fall back toward 0. Phase 40 gives slide 70, drawn 76 px
            // right.
            if ((phase = blinkCounter % 181) < 5) {
                value = 0;
                slide = value;
            } else if (phase >= 78 && phase < 108) {
                value = 146;
                slide = value;
            } else {
                int high;
                int low;
                if (phase >= 5 && phase < 78) {
                    high = phase;
                    low = 5;
                    value = (high - low) * 2;
                    slide = value;
                } else if (phase >= 108 && phase < 181) {
                    high = 181;
                    low = phase;
                    value = (high - low) * 2;
                    slide = value;
                }
            }
        }
        // packed position: x in the low 16 bits, y in the high 16 bits
        int position = packedItemPosition(27, 2 + man);
        int yOffset = 0;
        // A fixed figure gets no horizontal slide and is raised by the height of layout item 4 of
        // screen 25.
        if (eventTimer != -1) {
            slide = 146;
            yOffset = -itemY(25, 4);
        }
        // The clip stops the figure above the bottom 9 rows. The full 240x320 clip is restored
        // right after so later drawing is not cut.
        graphics.setClip(0, 0, 240, 311);
        sprites[27 + man].drawFrame(graphics, 0, (position & 0xffff) + 146 - slide, (position >> 16 & 0xffff) + yOffset, 0, 0, 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    private static void updateCharacterSelect() {
        // The roster has 30 characters, or 32 when saveBuffer[18] is nonzero. Names and indices wrap
        // over that count.
        int characterCount = saveBuffer[18] == 0 ? 30 : 32;
        runScript(14, true);
        drawTextAt(paused2 ? null : messages[139], 14, 3, false);
        for (int side = 0; side < 2; side++) {
            boolean first;
            int base = (first = side == 0) ? 6 : 16;
            if (first == paused2) {
                showItem(-1, 14, base);
                drawSprite(-1, -1, 14, base + 8);
                drawSprite(-1, -1, 14, base + 9);
            }
            drawScriptItem(14, base + 2);
            drawScriptItem(14, base + 3);
            // Adding characterCount keeps the modulo nonnegative, so with 30 characters the name
            // before index 0 is 29.
            drawSpriteFrame(((first ? cursorX3 : cursorY5) + characterCount - 1) % characterCount, 14, base + 4, false);
            drawSpriteFrame(((first ? cursorX3 : cursorY5) + characterCount + 1) % characterCount, 14, base + 5, false);
            String[] labels;
            int labelIndex;
            if (first) {
                labels = messages;
                labelIndex = 180;
            } else {
                labels = messages;
                labelIndex = 181;
            }
            drawTextAt(labels[labelIndex], 14, base + 1, false);
            drawScriptItem(14, base + 6);
            drawSpriteFrame(first ? cursorX3 : cursorY5, 14, base + 7, false);
        }
        for (int stat = 0; stat < 7; stat++) {
            byte value;
            highlightColor = levelColor(value = readRecord(cursorX3)[12 + stat]);
            drawTextAt(new StringBuffer().append("").append(value).toString(), 14, 48 + stat, false);
            highlightColor = -1;
            int position;
            int barX = (position = packedItemPosition(14, 41 + stat)) & 0xffff;
            // Bar width is value*64/100, so a stat of 100 shows 64 px and 50 shows 32. The y half
            // of the packed position is read from the high 16 bits.
            graphics.setClip(barX, (position & ~0xffff) >> 16, value * 64 / 100, 4);
            drawScriptItem(14, 41 + stat);
            graphics.setClip(0, 0, 240, 320);
        }
        for (int stat = 0; stat < 7; stat++) {
            byte value;
            highlightColor = levelColor(value = readRecord(cursorY5)[12 + stat]);
            drawTextAt(new StringBuffer().append("").append(value).toString(), 14, 69 + stat, false);
            highlightColor = -1;
            int position;
            int barX = (position = packedItemPosition(14, 62 + stat)) & 0xffff;
            graphics.setClip(barX, (position & ~0xffff) >> 16, value * 64 / 100, 4);
            drawScriptItem(14, 62 + stat);
            graphics.setClip(0, 0, 240, 320);
        }
        // Confirming is allowed only when the two picks differ.
        if (cursorX3 != cursorY5) {
            drawScriptItem(14, 4);
        }
        if (hasPendingFlag(2105360) && cursorX3 != cursorY5) {
            changeScreen(15, 0);
            Sound.playEffect(13);
        } else {
            if (hasPendingFlag(66563)) {
                paused2 = !paused2;
                return;
            }
            // Holding the key repeats the step on every third repeat tick.
            if (hasPendingFlag(16392) || hasRoundFlag(16392) && comboCounter > 0 && comboCounter % 3 == 0) {
                if (paused2) {
                    cursorX3 = (cursorX3 + 1) % characterCount;
                    return;
                }
                cursorY5 = (cursorY5 + 1) % characterCount;
                return;
            }
            if (hasPendingFlag(4100) || hasRoundFlag(4100) && comboCounter > 0 && comboCounter % 3 == 0) {
                if (paused2) {
                    cursorX3 = (cursorX3 - 1 + characterCount) % characterCount;
                    return;
                }
                cursorY5 = (cursorY5 - 1 + characterCount) % characterCount;
                return;
            }
            if (!hasPendingFlag(1048576)) {
                return;
            }
            changeScreen(27, 0);
        }
        resetInput();
    }

    private static void updateMatchSetup() {
        runScript(15, true);
        // selectedMode must stay 0..2 and cursorY4 0..3, because they index text entries.
        drawTextAt(messages[58 + selectedMode], 15, 15, cursorIndex == 0);
        drawTextAt(saveBuffer[2] == 1 ? null : messages[56], 15, 16, cursorIndex == 1);
        drawTextAt(messages[61 + cursorY4], 15, 17, cursorIndex == 2);
        drawTextAt(flipped ? null : messages[176], 15, 18, cursorIndex == 3);
        drawSprite(-1, -1, 15, 20 + cursorIndex * 2);
        drawSprite(-1, -1, 15, 20 + cursorIndex * 2 + 1);
        setClipRect(graphics, 0, 0, 240, 320);
        if (cursorIndex != 4) {
            drawScriptItem(15, 3);
        } else {
            drawTextAt(messages[385], 15, 3, false);
        }
        // The confirm key does nothing on row 4. Difficulty and time limit are stored in
        // saveBuffer[0] and saveBuffer[13] before leaving.
        if (hasPendingFlag(2097152) && cursorIndex != 4) {
            saveBuffer[0] = (byte) selectedMode;
            saveBuffer[13] = (byte) cursorY4;
            activeSide = flipped ? cursorX3 : cursorY5;
            saveOrLoad(true);
            changeScreen(saveBuffer[7] == 0 ? 16 : 25, 0);
            Sound.playEffect(13);
        } else if (hasPendingFlag(1048576)) {
            saveBuffer[0] = (byte) selectedMode;
            saveBuffer[13] = (byte) cursorY4;
            saveOrLoad(true);
            setState(17);
        } else if (hasRoundFlag(4100)) {
            if (cursorIndex == 0) {
                selectedMode = (selectedMode - 1 + 3) % 3;
            } else if (cursorIndex == 1) {
                saveBuffer[2] = (byte) (saveBuffer[2] == 1 ? 0 : 1);
            } else if (cursorIndex == 2) {
                // Wraps within the four time limits, so 0 steps back to 3.
                cursorY4 = (cursorY4 - 1 + 4) % 4;
            } else if (cursorIndex == 3) {
                flipped = !flipped;
            }
        } else if (hasRoundFlag(16392)) {
            if (cursorIndex == 0) {
                selectedMode = (selectedMode + 1) % 3;
            } else if (cursorIndex == 1) {
                saveBuffer[2] = (byte) (saveBuffer[2] == 1 ? 0 : 1);
            } else if (cursorIndex == 2) {
                cursorY4 = (cursorY4 + 1) % 4;
            } else if (cursorIndex == 3) {
                flipped = !flipped;
            }
        } else if (cursorIndex == 4 && hasPendingFlag(2105360)) {
            saveBuffer[0] = (byte) selectedMode;
            saveBuffer[13] = (byte) cursorY4;
            saveOrLoad(true);
            changeScreen(6, 0);
        } else {
            moveCursorVertical();
        }
        if (cursorPosition != 0) {
            resetInput();
        }
    }

    private static void updateOptionToggles() {
        runScript(6, true);
        int count = itemCount;
        for (int index = 0; index < count; index++) {
            drawTextAt(byteBuffer2[index] == 0 ? null : messages[56], 6, 23 + index, cursorIndex == index);
        }
        drawSprite(-1, -1, 6, 32 + cursorIndex * 2);
        drawSprite(-1, -1, 6, 32 + cursorIndex * 2 + 1);
        if (hasRoundFlag(4100)) {
            // Both direction keys flip the same flag.
            byteBuffer2[cursorIndex] = (byte) (byteBuffer2[cursorIndex] == 1 ? 0 : 1);
        } else if (hasRoundFlag(16392)) {
            byteBuffer2[cursorIndex] = (byte) (byteBuffer2[cursorIndex] == 1 ? 0 : 1);
        } else if (hasPendingFlag(1048576)) {
            // Tournament mode keeps its nine flags in saveBuffer[28..36], other modes in
            // saveBuffer[19..27], so byteBuffer2 needs at least nine entries.
            if (gameMode == 4) {
                setState(6);
                frameTimer = 3;
                System.arraycopy(byteBuffer2, 0, saveBuffer, 28, 9);
                cursorIndex = 0;
            } else {
                System.arraycopy(byteBuffer2, 0, saveBuffer, 19, 9);
                changeScreen(15, 4);
            }
            saveOrLoad(true);
        }
        // Selection moves on every tick, including the tick a flag is flipped.
        moveCursorVertical();
        if (cursorPosition != 0) {
            resetInput();
        }
    }
  private static void handleInput() {
    runScript(screenId2, true);
    int pageCount = 0;
    if (screenId2 == 23) {
      drawMenuItems(11, 16);
    } else if (screenId2 == 22) {
      int firstMessage;
      boolean lastPageSingle;
      if (gameMode >= 8 && gameMode <= 16) {
        if (gameMode == 8) {
          pageCount = mapIndex < 4 ? 1 : 2;
          // Each page shows two consecutive messages, so page n starts at base + 2n.
          firstMessage = 338 + (cursorIndex << 1);
          // The numbers work out as 339-338+1 = 2 messages (one full page) when mapIndex < 4, and
          // 340-338+1 = 3 messages (two pages) otherwise. Only in the second case does the last
          // page hold a single message.
          lastPageSingle = ((mapIndex < 4 ? 339 : 340) - 338 + 1) % 2 == 1;
        } else {
          firstMessage = 329 + (cursorIndex << 1);
          pageCount = 5;
          lastPageSingle = true;
        }
      } else {
        firstMessage = 316 + (cursorIndex << 1);
        pageCount = 7;
        lastPageSingle = true;
      }

      drawTextAt(messages[firstMessage], 22, 6, false);
      int secondMessage = firstMessage + 1;
      // the last page may hold a single message
      if (!lastPageSingle || cursorIndex + 1 < pageCount) {
        drawScriptItem(22, 7);
        drawTextAt(messages[secondMessage], 22, 8, false);
      }

      if (pageCount > 1) {
        drawTextAt((new StringBuffer()).append(cursorIndex + 1).append("/").append(pageCount).toString(), 22, 9, false);
        drawScriptItem(22, 10);
        drawScriptItem(22, 11);
      }
    } else if (screenId2 == 8) {
      drawTextAt(messages[111], 8, 4, false);
    }

    if (clipActive) {
      resetInput();
    }

    if (hasPendingFlag(2105360) && screenId2 == 23) {
      if (highlightIndex == 104) {
        screenId = 5;
        savedTime = lastTickTime;
        animFrame3 = 50;
        actorScreenY = 16;
        resetInput();
      } else {
        if (highlightIndex == 86) {
          changeScreen(13, 1);
        } else if (highlightIndex == 105) {
          changeScreen(8, 1);
        } else if (highlightIndex == 106) {
          changeScreen(52, 0);
          flagAg = true;
        } else if (highlightIndex == 356) {
          changeScreen(7, 0);
          flagAg = true;
        } else if (highlightIndex == 364) {
          confirmState = 0;
          changeScreen(31, 0);
        } else if (highlightIndex == 77) {
          flagAg = true;
          changeScreen(24, 0);
        } else if (highlightIndex == 78) {
          changeScreen(22, 0);
        }
      }

      Sound.playEffect(13);
    } else if (hasPendingFlag(2105360) && (screenId2 == 8 || screenId2 == 13)) {
      if (screenId2 == 8 && cursorIndex == 0) {
        releaseManSprites(true);
        nextScreen = 5;
        flagA = true;
        backAllowed = true;
        cursorX = 27;
        cursorY = -1;
        setState(8);
        cursorIndex = 0;
        Sound.playEffect(13);
        autoPlay = false;
      } else if (screenId2 == 13 && cursorIndex == 0) {
        gameActive = false;
      } else {
        changeScreen(23, 0);
      }

      resetInput();
    } else if (hasPendingFlag(1048576) && screenId2 != 8 && screenId2 != 13) {
      if (screenId2 == 23) {
        screenId = 5;
        savedTime = lastTickTime;
        animFrame3 = 50;
        actorScreenY = 16;
      } else {
        changeScreen(23, 0);
      }
    } else if (screenId2 == 22) {
      if (hasPendingFlag(4100)) {
        // Adds pageCount before subtracting, so page 0 wraps to the last page instead of going
        // negative. pageCount is at least 1 on screen 22, so the modulo is safe here.
        cursorIndex = (cursorIndex + pageCount - 1) % pageCount;
        resetInput();
      } else if (hasPendingFlag(16392)) {
        cursorIndex = (cursorIndex + 1) % pageCount;
        resetInput();
      }
    } else if (screenId2 == 23 && (hasPendingFlag(1025) || hasPendingFlag(65538))) {
      moveCursorWrap(menuTable[activeMenuIndex][1]);
    } else {
      moveCursorVertical();
    }

  }

  private static void updateOptionsScreen() {
    runScript(52, true);

    for (int option = 0; option < 9; option++) {
      drawSpriteFrame(-1, 52, 26 + option, (codeState & 1 << option) != 0);
      if (option == cursorIndex) {
        drawScriptItem(52, 37 + 2 * option);
        drawScriptItem(52, 38 + 2 * option);
      }
    }

    drawTextAt(labelsB[cursorX3 * 3], 52, 4, false);
    drawTextAt(messages[flagAg ? 71 : 66], 52, 3, false);
    drawTextAt(messages[299 + cursorIndex], 52, 36, false);
    if (hasPendingFlag(20492)) {
      int newState;
      // options 0-2 and 5-8 are exclusive groups, 3 and 4 are plain toggles
      if (cursorIndex >= 0 && cursorIndex <= 2) {
        // Selecting the option that is already set clears the whole group, leaving no option in it
        // chosen.
        if ((codeState & 1 << cursorIndex) == 0) {
          codeState &= ~7;
          newState = codeState | 1 << cursorIndex;
        } else {
          // -8 is the same mask as ~7, and -481 below is ~0x1e0.
          newState = codeState & -8;
        }

        codeState = newState;
      } else if (cursorIndex == 3) {
        codeState ^= 8;
      } else if (cursorIndex == 4) {
        codeState ^= 16;
      } else if (cursorIndex >= 5 && cursorIndex <= 8) {
        if ((codeState & 1 << cursorIndex) == 0) {
          codeState &= ~0x1e0;
          newState = codeState | 1 << cursorIndex;
        } else {
          newState = codeState & -481;
        }

        codeState = newState;
      }

      Sound.playEffect(13);
    } else if (hasPendingFlag(2105360)) {
      if (flagAg) {
        changeScreen(23, 0);
        if (gameMode == 4) {
          // The option bits are stored into saveBuffer at offset 45 and synced, but only from the
          // pause menu in gameMode 4.
          writeShortBE(saveBuffer, 45, codeState);
          saveOrLoad(true);
        }
      } else {
        screenId = 5;
        savedTime = lastTickTime;
      }

      Sound.playEffect(13);
    } else {
      moveCursorVertical();
      if (hasPendingFlag(66563)) {
        idleTicks = 0;
      }
    }

  }

  private static void drawRosterScreen() {
    runScript(7, true);
    drawTextAt(labelsB[cursorX3 * 3], 7, 4, false);
    drawSpriteFrame(cursorX3, 7, 5, false);
    // Each codeIndex owns a block of 6 sprites. Offsets 1..5 are added only when the cursor sits
    // on one of the five starting slots.
    int spriteIndex = 0 + codeIndex * 6;
    int rosterSize = itemCounts[cursorX3];
    int rowPosition = packedItemPosition(7, 13);
    int rowWidth = itemX(7, 13);
    int rowHeight = itemY(7, 13);
    // Packed positions hold x in the low 16 bits and y in the high 16 bits. The row spacing is the
    // y distance between items 14 and 15.
    int rowStep = (packedItemPosition(7, 15) >> 16 & 0xffff) - (packedItemPosition(7, 14) >> 16 & 0xffff);

    for (int row = 0; row < itemCount && row + scrollOffset < rosterSize; row++) {
      int slot = row + scrollOffset;
      int labelId = readUShortBE(textData[0], 12 + positions[slot] * 2);
      if (slot < 5 && cursorIndex == row) {
        spriteIndex += row + 1;
      }

      drawOnlyMode = false;
      drawTextLine(labels2[labelId], 0, 0, 0);
      drawOnlyMode = true;
      if (drawOffsetX >= rowWidth) {
        // names wider than the row scroll back and forth
        int range = drawOffsetX + 12 - rowWidth;
        int phase = animFrame3 % range;
        offsetX = animFrame3 / range % 2 == 0 ? phase : range - phase;
        if (animFrame3 / range % 4 > 1) {
          offsetX = -offsetX;
        }
        graphics.setClip(rowPosition & 0xffff, (rowPosition >> 16 & 0xffff) + rowStep * row, rowWidth, rowHeight);
      }

      if (inventory[slot] == 4) {
        highlightColor = 4;
      }

      if (bonusCount == slot) {
        highlightColor = 5;
      }

      drawTextAt(labels2[labelId], 7, 14 + row, slot < 5);
      graphics.setClip(0, 0, 240, 320);
      highlightColor = -1;
      offsetX = 0;
      drawTextAt(labels[seasonData[0][positions[slot]][0]], 7, 26 + row, false);
      if (inventory[slot] != 0 && inventory[slot] != 4) {
        offsetY = rowStep * row;
        drawSprite(30 + inventory[slot] - 1, 0, 7, 95);
        offsetY = 0;
      } else {
        int condition = actorsB[positions[slot]].energy;
        // Shown as a truncated whole percentage of maxEnergy. For example, 37 of 50 shows 74%.
        drawTextAt((new StringBuffer()).append("").append(condition * 100 / Fighter.maxEnergy).append("%").toString(), 7, 20 + row, false);
      }
    }

    // The up and down markers appear only while the cursor or the scroll can still move in that
    // direction.
    if (cursorIndex > 0 || scrollOffset != 0) {
      drawScriptItem(7, 32);
    }

    if (cursorIndex < itemCount - 1 || scrollOffset < rosterSize - itemCount) {
      drawScriptItem(7, 33);
    }

    drawSprite(spriteIndex, -1, 7, 56);
    drawTextAt(messages[193 + codeIndex], 7, 60, false);

    for (int stat = 0; stat < 7; ++stat) {
      if (cursorIndex >= 0) {
        byte value = seasonData[0][positions[cursorIndex + scrollOffset]][4 + stat];
        if (bonusCount == -1) {
          // The bar is half the stat value in pixels, so a stat of 80 draws 40.
          int barWidth = value * 50 / 100;
          drawScriptItem(7, 63 + stat);
          int barPosition = packedItemPosition(7, 70 + stat);
          graphics.setClip(barPosition & 0xffff, (barPosition & ~0xffff) >> 16, barWidth, 4);
          drawScriptItem(7, 70 + stat);
          graphics.setClip(0, 0, 240, 320);
          highlightColor = levelColor(value);
          drawTextAt((new StringBuffer()).append("").append(value).toString(), 7, 42 + stat, false);
          highlightColor = -1;
        } else {
          drawScriptItem(7, 77 + stat);
          byte otherValue = seasonData[0][positions[bonusCount]][4 + stat];
          drawTextAt((new StringBuffer()).append("").append(otherValue).toString(), 7, 49 + stat, otherValue > value);
          drawTextAt((new StringBuffer()).append("").append(value).toString(), 7, 42 + stat, value > otherValue);
          drawSpriteFrame(getRecordByte(7, 96), 7, 84 + stat, false);
          int barPosition = packedItemPosition(7, 84 + stat);
          // The comparison bar splits 36 pixels by share. For example, 60 against 30 gives the
          // other value 24 pixels.
          graphics.setClip(barPosition & 0xffff, (barPosition & ~0xffff) >> 16, otherValue * 36 / (value + otherValue), 4);
          drawScriptItem(7, 84 + stat);
          graphics.setClip(0, 0, 240, 320);
        }
      } else {
        drawScriptItem(7, 63 + stat);
      }
    }

    if (cursorIndex >= 0) {
      activeSheet.applyTuning(seasonData[0][positions[cursorIndex + scrollOffset]]);
      activeSheet.palette = activeSheet.spriteBase;
      activeSheet.rosterIndex = positions[cursorIndex + scrollOffset];
      drawPlayerPortrait(packedItemPosition(7, 92), sumPageSizes(cursorX3) + cursorIndex + scrollOffset);
    }

    // confirming is blocked while a starting slot is still marked with 4
    boolean canConfirm = true;
    if (flagAg && allowConfirm) {
      for (int slot = 0; slot < 5; ++slot) {
        if (inventory[slot] == 4) {
          canConfirm = false;
          break;
        }
      }
    }

    if (canConfirm) {
      drawTextAt(flagAg ? messages[71] : null, 7, 3, false);
    }

    // bonusCount is -1 when nothing is marked. The first press marks a slot whose inventory is 0 or
    // 4. A second press on the same slot unmarks it. A press on a different free slot swaps, and
    // two bench slots (5 and above) just clear the mark.
    if (hasPendingFlag(8208)) {
      int slot = cursorIndex + scrollOffset;
      if (cursorIndex < 0 && !flagAg) {
        changeScreen(52, 0);
        comboCount3Flag = true;
      } else if (bonusCount == -1) {
        if (inventory[slot] == 0 || inventory[slot] == 4) {
          bonusCount = slot;
        }
      } else if (slot != bonusCount) {
        if (inventory[slot] == 0 || inventory[slot] == 4) {
          byte first = (byte) slot;
          byte second = (byte) bonusCount;
          if (first < 5 || second < 5) {
            if (first < 5 && second < 5) {
              // Both slots are starting slots, so the sprites2 entries swap their roster positions
              // along with the positions and inventory arrays.
              int firstEntry = actorsB[positions[slot]].id;
              int secondEntry = actorsB[positions[bonusCount]].id;
              sprites2[firstEntry].rosterIndex = bonusCount;
              sprites2[secondEntry].rosterIndex = slot;
              swapRange(positions, slot, bonusCount, 1);
              swapRange(inventory, slot, bonusCount, 1);
            } else {
              int benchSlot;
              int teamSlot;
              if (first < 5) {
                benchSlot = bonusCount;
                teamSlot = slot;
              } else {
                teamSlot = bonusCount;
                benchSlot = slot;
              }

              // From the pause menu the substitution is only queued and both slots are marked.
              // positions stays as it is until the queued entry is handled.
              if (flagAg) {
                addQueueEntry(2, teamSlot, benchSlot, 0, 0);
                if (first != second) {
                  inventory[benchSlot] = 2;
                  inventory[teamSlot] = 1;
                }
              } else {
                // The bench actor takes over the starting actor's sprites2 entry, and the replaced
                // actor gets id 100.
                int teamEntry = actorsB[positions[teamSlot]].id;
                actorsB[positions[teamSlot]].id = 100;
                actorsB[positions[benchSlot]].id = teamEntry;
                sprites2[teamEntry].copyFrom(positions[benchSlot]);
                swapRange(positions, slot, bonusCount, 1);
                inventory[benchSlot] = 0;
                inventory[teamSlot] = (byte) (actorsB[positions[teamSlot]].enrageFlag ? 3 : 0);
              }
            }
          }

          bonusCount = -1;
        }
      } else {
        bonusCount = -1;
      }

      Sound.playEffect(13);
    } else if (hasPendingFlag(2097152)) {
      if (!flagAg) {
        changeScreen(52, 0);
      } else if (allowConfirm) {
        if (canConfirm) {
          // allowConfirm is cleared, so confirming from the pause menu happens once. A
          // pendingSound of -1 means nothing is pending.
          allowConfirm = false;
          if (pendingSound != -1) {
            setFlow(3);
            pendingSound = -1;
          } else {
            dispatchAction(activeSlot, 3);
          }

          actorScreenY = 16;
          screenId = 5;
          savedTime = lastTickTime;
          animFrame3 = 50;
        }
      } else {
        changeScreen(23, 0);
      }
    } else if (hasPendingFlag(4100)) {
      // Adding 5 before the modulo keeps the index in 0..4 when it wraps below 0.
      codeIndex = (codeIndex - 1 + 5) % 5;
    } else if (hasPendingFlag(16392)) {
      codeIndex = (codeIndex + 1) % 5;
    } else {
      moveCursorWrap(rosterSize);
    }

  }

  private static int levelColor(int value) {
    // 80 and above gives colour 2, 60-79 gives 4, and anything lower gives 0.
    if (value >= 80) {
      return 2;
    } else {
      return value >= 60 ? 4 : 0;
    }
  }

  private static void updateSettingsMenu() {
    // comboCount counts down on every call. After toggling option 1 or 2 it is set to 10, so the
    // next toggle waits at least 11 calls. Option 0 sets no delay.
    comboCount--;
    runScript(screenId2, true);
    if (screenId2 == 8) {
      drawTextAt(messages[110], 8, 4, false);
    } else {
      drawTextAt(saveBuffer[2] == 1 ? null : messages[56], screenId2, 9, cursorIndex == 0);
      drawTextAt(gameOverFlag ? null : messages[56], screenId2, 10, cursorIndex == 1);
      if (cursorIndex != 2) {
        drawScriptItem(screenId2, 11 + cursorIndex * 2);
        drawScriptItem(screenId2, 12 + cursorIndex * 2);
      } else {
        drawScriptItem(screenId2, 17);
      }
    }

    if (hasPendingFlag(20492) && comboCount < 0) {
      if (cursorIndex == 0) {
        // Any value other than 1 becomes 1.
        saveBuffer[2] = (byte)(saveBuffer[2] == 1 ? 0 : 1);
      } else if (cursorIndex == 1) {
        gameOverFlag = !gameOverFlag;
        comboCount = 10;
        if (!gameOverFlag) {
          Sound.stopAll();
        }
      } else if (cursorIndex == 2) {
        saveBuffer[4] = (byte)(saveBuffer[4] == 1 ? 0 : 1);
        comboCount = 10;
      }

      if (cursorIndex == 1) {
        Sound.playEffect(13);
      }
    } else if (hasPendingFlag(2105360) && screenId2 == 8) {
      // Only cursor 0 resets and saves the state, but every choice returns to screen 29.
      if (cursorIndex == 0) {
        resetSaveData();
        saveOrLoad(true);
      }

      changeScreen(29, 0);
    } else if (hasPendingFlag(2105360) && cursorIndex == 2 && screenId2 == 29) {
      changeScreen(8, 1);
    } else if (hasPendingFlag(1048576) && screenId2 != 8) {
      changeScreen(flagAg ? 23 : 27, 0);
      saveOrLoad(true);
    }

    moveCursorStep();
  }

  // Replaces each "~" plus code character in a message with the text it stands for.
  private static String expandPlaceholders(int messageId) {
    String text = messages[messageId];
    int pos = 0;
    int length = text.length();
    int leftIndex = cursorX3;
    int rightIndex = cursorY5;
    // When not flipped, home and away trade sides, so "~0" always names the left team and "~1" the
    // right one.
    if (!flipped) {
      leftIndex = cursorY5;
      rightIndex = cursorX3;
    }

    while (pos < length) {
      if (text.charAt(pos) == 126) {
        // A "~" must always be followed by a code character; a "~" at the very end of a message
        // makes charAt throw.
        char ext = text.charAt(pos + 1);
        String replacement;
        if (ext == 48) {
          replacement = labelsB[leftIndex * 3];
        } else if (ext == 49) {
          replacement = labelsB[rightIndex * 3];
        } else if (ext == 50) {
          replacement = wrapFirstWord(labels2[fadeStep]);
        } else if (ext == 51) {
          replacement = wrapFirstWord(labels2[endSlot]);
        } else if (ext == 56) {
          // Scans a block of 15 entries at a stride of 31 shorts: entries 0-14 when flipped,
          // otherwise 15-29. The comparison is strict, so ties keep the earliest entry, and
          // bestIndex stays 0 when no value is above 0.
          int table = flipped ? 0 : 1;
          int first = flipped ? 0 : 15;
          int bestIndex = 0;
          short bestValue = 0;

          for (int idx = first; idx < first + 15; ++idx) {
            if (bandCoords[idx * 31 + 0] > bestValue) {
              bestIndex = idx - first;
              bestValue = bandCoords[idx * 31 + 0];
            }
          }

          int labelId = readUShortBE(textData[table], 12 + bestIndex * 2);
          replacement = wrapFirstWord(labels2[labelId]);
        } else {
          if (ext == 54) {
            replacement = labelsB[saveBuffer[44] * 3];
          } else if (ext == 55) {
            replacement = wrapFirstWord(labels2[bestPage]);
          } else if (ext == 57) {
            replacement = (new StringBuffer()).append("").append(findIndex(cursorX3, 0, null) + 1).toString();
          } else if (ext == 65) {
            replacement = wrapFirstWord(labels2[comboCount2]);
          } else {
            // An unrecognised code character is replaced by "XXXX" rather than left in place.
            replacement = "XXXX";
          }

        }

        // The replacement is spliced in and pos steps back one (clamped at 0), so the scan resumes
        // just before the inserted text and any "~" inside a replacement is expanded as well.
        // length moves by the size change: replacing "~0" with a 5-character name adds 3.
        text = text.substring(0, pos) + replacement + text.substring(pos + 2);
        pos--;
        length += replacement.length() - 2;
        if (pos < 0) {
          pos = 0;
        }
      } else {
        pos++;
      }
    }

    return text;
  }

  private static String wrapFirstWord(String text) {
    int loc = text.indexOf(32);
    if (loc == -1) {
      return text;
    } else {
      // Inserts "[" right after the first space only, so "Ab Cd Ef" becomes "Ab [Cd Ef". Text with
      // no space is returned unchanged.
      return (new StringBuffer()).append(text.substring(0, loc + 1)).append("[").append(text.substring(loc + 1)).toString();
    }
  }
	private static void handleTeamSelect() {
		int team = cursorTeam;
		int rosterSize = itemCounts[team];
		runScript(screenId2, true);
		if (screenId2 == 4) {
			drawTextAt(messages[143 + divideByFive(team)], 4, 5, false);
			drawScriptItem(4, 10);
			drawScriptItem(4, 7);
			drawScriptItem(4, 6);
			// Neighbouring teams wrap around the 30 teams, so team 0 shows 29 and 1 beside it.
			drawSpriteFrame((team - 1 + 30) % 30, 4, 8, false);
			drawSpriteFrame((team + 1 + 30) % 30, 4, 9, false);
			drawScriptItem(4, 11);
			drawSpriteFrame(team, 4, 12, false);
			if (!autoPlay) {
				drawScriptItem(4, 13);
				drawScriptItem(4, 14);
				drawScriptItem(4, 45);
			} else {
				drawTextAt(messages[312], 4, 45, false);
			}
			for (int row = 0; row < itemCount && row + scrollOffset < rosterSize; row++) {
				int index = row + scrollOffset;
				int playerId = sumPageSizes(team) + index;
				drawTextAt(labels2[playerId], 4, 23 + row, false);
				drawTextAt(labels[seasonData[0][index][0]], 4, 29 + row, false);
			}
			// Scroll arrows
			if (cursorIndex > 0 || scrollOffset > 0) {
				drawScriptItem(4, 35);
			}
			if (scrollOffset + itemCount < rosterSize) {
				drawScriptItem(4, 36);
			}
			// Mode 16 shows roster byte 7 with label 123; other modes show byte 5 with label 121.
			byte rating = seasonData[0][cursorIndex + scrollOffset][gameMode == 16 ? 7 : 5];
			int labelIndex = gameMode == 16 ? 123 : 121;
			drawTextAt(messages[labelIndex], 4, 38, false);
			highlightColor = levelColor(rating);
			drawTextAt("" + rating, 4, 39, false);
			highlightColor = -1;
			drawScriptItem(4, 40);
			int bounds = packedItemPosition(4, 41);
			// Rating bar, clipped to half the rating in pixels
			graphics.setClip(bounds & 0xffff, (bounds & ~0xffff) >> 16, rating * 50 / 100, 4);
			drawScriptItem(4, 41);
			// Restores the full 240x320 clip so that later draws are not cut to the rating bar.
			graphics.setClip(0, 0, 240, 320);
			activeSheet.applyTuning(seasonData[0][cursorIndex + scrollOffset]);
			activeSheet.palette = activeSheet.spriteBase;
			activeSheet.rosterIndex = cursorIndex + scrollOffset;
			drawPlayerPortrait(packedItemPosition(4, 43), sumPageSizes(cursorTeam) + cursorIndex + scrollOffset);
			if (hasPendingFlag(20492) && !autoPlay) {
				cursorIndex = 0;
				scrollOffset = 0;
				// Adding 30 before subtracting keeps the result non-negative, so stepping back
				// from team 0 gives 29.
				cursorTeam = (hasPendingFlag(4100) ? cursorTeam + 30 - 1 : cursorTeam + 1) % 30;
				showTeamScreen(cursorTeam, 4, 0);
			}
			moveCursorWrap(rosterSize);
		} else if (screenId2 == 45) {
			// The number of visible slots comes from saveBuffer[14] plus one, capped at the 5 slots
			// drawn. Slots past it get element 17.
			itemCount = saveBuffer[14] + 1;
			if (itemCount > 5) {
				itemCount = 5;
			}
			// The row pitch is the y gap between the first two slot elements. Each slot then
			// shifts the shared elements down by slot times this pitch.
			int rowHeight = (packedItemPosition(45, 12) >> 16 & 0xffff) - (packedItemPosition(45, 11) >> 16 & 0xffff);
			for (int slot = 0; slot < 5; slot++) {
				drawTextAt(null, 45, 11 + slot, slot == cursorIndex);
				highlightColor = -1;
				offsetY = rowHeight * slot;
				if (slot >= itemCount) {
					drawScriptItem(45, 17);
				} else if (slot == saveBuffer[16]) {
					drawScriptItem(45, 16);
				}
				// Resets the offset so that draws after the loop are not shifted.
				offsetY = 0;
			}
		} else if (screenId2 == 43) {
			itemCount = saveBuffer[15] + 1;
			if (itemCount > 8) {
				itemCount = 8;
			}
			int rowHeight = (packedItemPosition(43, 15) >> 16 & 0xffff) - (packedItemPosition(43, 14) >> 16 & 0xffff);
			for (int slot = 0; slot < 8; slot++) {
				drawTextAt(null, 43, 14 + slot, slot == cursorIndex);
				highlightColor = -1;
				offsetY = rowHeight * slot;
				if (slot >= itemCount) {
					drawScriptItem(43, 23);
				} else if (slot == saveBuffer[17]) {
					drawScriptItem(43, 22);
				}
				offsetY = 0;
			}
		}
		if (hasPendingFlag(2105360)) {
			boolean startMatch = false;
			if (screenId2 == 9) {
				if (cursorIndex == 0) {
					gameMode = 8;
				} else if (cursorIndex == 1) {
					gameMode = 16;
				}
				showTeamScreen(0, 4, 0);
			} else if (screenId2 == 4) {
				fadeStep = sumPageSizes(team) + cursorIndex + scrollOffset;
				if (gameMode == 16) {
					if (!autoPlay) {
						changeScreen(45, 0);
					} else {
						mapIndex = selectedMode == 0 ? 0 : selectedMode == 1 ? 2 : 4;
						startMatch = true;
					}
				} else if (!autoPlay) {
					changeScreen(43, 0);
				} else {
					mapIndex = selectedMode == 0 ? 0 : selectedMode == 1 ? 3 : 7;
					startMatch = true;
				}
			} else {
				mapIndex = cursorIndex;
				startMatch = true;
			}
			if (startMatch) {
				busyFlag = 0;
				phase = 0;
				if (gameMode == 8) {
					changeScreen(25, 0);
					// Re-rolls until the opponent is not the selected player. The pool must
					// therefore hold at least one other player, or this never ends.
					do {
						endSlot = pickOpponent(0);
					} while (endSlot == fadeStep);
					// In a non-league match at the level stored in saveBuffer[17], that byte is set
					// to 100 and the save is written at once.
					if (!autoPlay && saveBuffer[17] == mapIndex) {
						saveBuffer[17] = 100;
						saveOrLoad(true);
					}
					flipped = true;
				} else if (gameMode == 16) {
					do {
						endSlot = pickOpponent(1);
					} while (endSlot == fadeStep);
					changeScreen(saveBuffer[10] == 0 ? 16 : 25, 0);
					if (!autoPlay && saveBuffer[16] == mapIndex) {
						saveBuffer[16] = 100;
						saveOrLoad(true);
					}
					flipped = true;
				}
				// Home is always the user's selected player's team and away the opponent's.
				cursorX3 = findPageIndex(fadeStep);
				cursorY5 = findPageIndex(endSlot);
			}
			Sound.playEffect(13);
			return;
		}
		if (hasPendingFlag(1048576)) {
			if (screenId2 == 9) {
				changeScreen(27, 0);
			} else if (screenId2 == 4) {
				if (autoPlay) {
					openSubMenu(hudLimit, 0);
					gameMode = 4;
					autoPlay = false;
				} else {
					changeScreen(9, 0);
				}
			} else if (screenId2 == 45 || screenId2 == 43) {
				showTeamScreen(0, 4, 0);
			}
			resetInput();
			return;
		}
		// The roster screen handles its own navigation through moveCursorWrap above.
		if (screenId2 != 4) {
			moveCursorVertical();
		}
	}

	// Picks a random opponent player id from the pool for the given mode
	private static int pickOpponent(int mode) {
		byte[] pool = Fighter.randomOpponents;
		if (mode == 1) {
			pool = Fighter.rankedOpponents;
		}
		// The pool holds (team, roster index) byte pairs, so it has length / 2 entries. A
		// non-league mode-1 pick is confined to the entries starting at aiLevel * 2.
		int entry = !autoPlay && mode == 1 ? Entity.randomRange(0, 2) + mapIndex * 2 : Entity.randomRange(0, pool.length / 2);
		return sumPageSizes(pool[2 * entry]) + pool[2 * entry + 1];
	}

	private static void handleSeasonMenu() {
		drawBackground(false);
		graphics.setColor(0);
		graphics.fillRect(0, 306, 20, 14);
		runScript(8, true);
		drawTextAt(messages[263], 8, 4, false);
		if (hasPendingFlag(2105360)) {
			if (cursorIndex == 0) {
				initBattle();
				initRound();
				setupMode();
				screenId = 5;
				savedTime = lastTickTime;
			} else {
				nextScreen = 5;
				flagA = true;
				backAllowed = true;
				cursorX = 27;
				cursorY = -1;
				setState(8);
				resetInput();
			}
			Sound.playEffect(13);
			drawFrame();
		}
		moveCursorStep();
	}

	private static void handleBoxScore() {
		if (confirmState != 0) {
			Sound.playMusic(difficulty != 1 ? 5 : 6, true);
		}
		runScript(31, true);
		drawTextAt(labelsB[animFrame * 3], 31, 5, false);
		drawSpriteFrame(animFrame, 31, 6, false);
		if (gameMode == 4) {
			drawTextAt(dateString(hudLimit), 31, 10, false);
		}
		int ownTeam = activeSide;
		int otherTeam = activeSide == cursorX3 ? cursorY5 : cursorX3;
		int side = animFrame == cursorX3 ? 0 : 1;
		drawTextAt(labelsB[otherTeam * 3 + 1], 31, 18, false);
		drawTextAt(labelsB[ownTeam * 3 + 1], 31, 19, false);
		if (!statusFlag) {
			for (int period = 0; period <= 3; period++) {
				drawScriptItem(31, 11 + period);
			}
			for (int period = 0; period <= difficulty; period++) {
				// The extra period headers for periods 4 and 5 are drawn only once the match has
				// reached them.
				if (period == 4 || period == 5) {
					drawScriptItem(31, 8 + period - 4);
					drawScriptItem(31, 11 + period);
				}
				drawTextAt("" + teamStat(1 + period, otherTeam == cursorX3), 31, 20 + period, false);
				drawTextAt("" + teamStat(1 + period, ownTeam == cursorX3), 31, 27 + period, false);
			}
		}
		drawTextAt("" + teamStat(0, otherTeam == cursorX3), 31, 26, false);
		drawTextAt("" + teamStat(0, ownTeam == cursorX3), 31, 33, false);
		int rowHeight = (packedItemPosition(31, 43) >> 16 & 0xffff) - (packedItemPosition(31, 39) >> 16 & 0xffff);
		for (int row = 0; row + lastSelection < itemCounts[animFrame] && row < 9; row++) {
			if ((row + lastSelection) % 2 == 1) {
				highlightColor = 4;
			}
			int index = row + lastSelection;
			// Away entries of positions sit at 15 and up and hold values offset by 15.
			// Subtracting 15 turns them back into roster indices.
			int player = positions[side == 0 ? index : index + 15] - (side == 0 ? 0 : 15);
			int nameId = readUShortBE(textData[side], 12 + player * 2);
			offsetY = row * rowHeight;
			drawTextAt(labels2[nameId], 31, 39, false);
			// Only 3 of the 11 stat columns are shown at once, so bonusTimer stays in 0..8.
			for (int column = 0; column < 3 && column + bonusTimer < 11; column++) {
				highlightColor = -1;
				if (row == 0) {
					drawTextAt(messages[417 + bonusTimer + column], 31, 35 + column, false);
				}
				if ((row + lastSelection) % 2 == 1) {
					highlightColor = 4;
				}
				int stat = column + bonusTimer;
				String value;
				if (stat == 0) {
					// Playing time in seconds, shown as minutes with one rounded decimal
					int time = playerStat(7, player, side == 0);
					int minutes = time / 60;
					// Seconds become tenths of a minute, rounded up when the leftover seconds
					// exceed 2. For example, 125 s gives 2 min and 5 s, which is 0 tenths plus 1,
					// shown as "2.1".
					int tenths = time % 60 / 6 + (time % 6 > 2 ? 1 : 0);
					// Rounding can reach ten tenths; for example, 59 s becomes 9 + 1, so it
					// carries over and shows "1.0".
					if (tenths >= 10) {
						tenths = 0;
						minutes++;
					}
					value = minutes + "." + tenths;
				} else if (stat >= 1 && stat <= 3) {
					// Shot stats come in pairs: made at slot 9 + 2k and attempted at slot 8 + 2k,
					// shown as "made-attempted".
					value = playerStat(9 + (stat - 1) * 2, player, side == 0) + "-" + playerStat(8 + (stat - 1) * 2, player, side == 0);
				} else if (stat == 10) {
					value = "" + playerStat(0, player, side == 0);
				} else {
					value = "" + playerStat(14 + stat - 4, player, side == 0);
				}
				drawTextAt(value, 31, 40 + column, false);
				highlightColor = -1;
				if (row == 0) {
					String total = "";
					if (stat >= 1 && stat <= 3) {
						total = candidates[side * 31 + 9 + (stat - 1) * 2] + "-" + candidates[side * 31 + 8 + (stat - 1) * 2];
					} else if (stat == 10) {
						total = "" + candidates[side * 31];
					} else if (stat != 0) {
						total = "" + candidates[side * 31 + 14 + stat - 4];
					}
					drawTextAt(total, 31, 50 + column, false);
					String percent = "";
					if (stat >= 1 && stat <= 3 && candidates[side * 31 + 8 + (stat - 1) * 2] != 0) {
						// The percentage is kept in tenths, e.g. 7 made of 12 gives 583, shown as
						// "58.3". The check above skips it when there are no attempts.
						int permille = candidates[side * 31 + 9 + (stat - 1) * 2] * 1000 / candidates[side * 31 + 8 + (stat - 1) * 2];
						percent = permille / 10 + "." + permille % 10;
					}
					drawTextAt(percent, 31, 53 + column, false);
				}
			}
		}
		offsetY = 0;
		// Scroll arrows
		if (lastSelection > 0) {
			drawScriptItem(31, 46);
		}
		// Nine rows are shown, so the largest row offset is the roster size minus 9.
		if (lastSelection < itemCounts[animFrame] - 9) {
			drawScriptItem(31, 47);
		}
		if (bonusTimer > 0) {
			drawScriptItem(31, 44);
		}
		if (bonusTimer + 3 < 11) {
			drawScriptItem(31, 45);
		}
		drawScriptItem(31, confirmState == 0 ? 4 : 3);
		if (hasPendingFlag(2105360) && (confirmState == 2 || confirmState == 1)) {
			Sound.playEffect(13);
			if (confirmState == 2) {
				loadShowSprites();
				activeSheet.applyTuning(seasonData[0][cachedIndex]);
				activeSheet.palette = activeSheet.spriteBase;
				activeSheet.rosterIndex = cachedIndex;
				Sound.stopMusic();
				changeScreen(0, 0);
				return;
			}
			if (confirmState == 1) {
				Sound.stopMusic();
				actorScreenY |= 0x10;
				setFlow(2);
				screenId = 5;
				actorScreenY |= 0x10;
				return;
			}
		} else {
			if (hasPendingFlag(1048576) && confirmState == 0) {
				changeScreen(23, 0);
				Sound.stopMusic();
				return;
			}
			if (hasPendingFlag(262144)) {
				animFrame = animFrame == cursorX3 ? cursorY5 : cursorX3;
				return;
			}
			if (hasPendingFlag(1025)) {
				lastSelection = lastSelection > 0 ? lastSelection - 1 : 0;
				return;
			}
			if (hasPendingFlag(65538)) {
				lastSelection = lastSelection < itemCounts[animFrame] - 9 ? lastSelection + 1 : itemCounts[animFrame] - 9;
				return;
			}
			if (hasPendingFlag(4100)) {
				bonusTimer = bonusTimer > 0 ? bonusTimer - 1 : 0;
				return;
			}
			if (hasPendingFlag(16392)) {
				bonusTimer = bonusTimer + 3 < 11 ? bonusTimer + 1 : 8;
			}
		}
	}

	// Adds to a stat of a player and of that player's team; stat 0 is points
	static void addStat(int player, int stat, int amount) {
		if (player != -1) {
			if (stat == 0) {
				int scoringTeam;
				if (sprites2[player].team) {
					// The shown score is taken before this point is added, and its timer set to
					// 24.
					hudLeft = candidates[0];
					effectVolume = 24;
					scoringTeam = 0;
				} else {
					hudRight = candidates[31];
					brightness = 24;
					scoringTeam = 1;
				}
				cursorColumn = scoringTeam;
				// Points also go into the per-period slot difficulty + 1, so period 0 uses slot
				// 1. Slot 0 keeps the match total.
				candidates[difficulty + 1 + (sprites2[player].team ? 0 : 31)] += amount;
				bandCoords[difficulty + 1 + (sprites2[player].team ? sprites2[player].rosterIndex : sprites2[player].rosterIndex + 15) * 31] += amount;
			}
			candidates[stat + (sprites2[player].team ? 0 : 31)] += amount;
			bandCoords[(sprites2[player].team ? sprites2[player].rosterIndex : sprites2[player].rosterIndex + 15) * 31 + stat] += amount;
		}
	}

	private static int teamStat(int stat, boolean home) {
		return candidates[(home ? 0 : 31) + stat];
	}

	private static int playerStat(int stat, int player, boolean home) {
		return bandCoords[((home ? 0 : 15) + player) * 31 + stat];
	}

	private static void handlePlayerDetail() {
		if (screenId2 == 44) {
			drawRankingScreen(hudLimit, cursorX3);
		} else {
			runScript(0, screenId2 == 0);
			int team = cursorX3;
			int nameId = readUShortBE(textData[0], 12 + cachedIndex * 2);
			drawTextAt(labels2[nameId], 0, 5, false);
			drawSpriteFrame(team, 0, 24, false);
			for (int stat = 0; stat <= 9; stat++) {
				String value;
				if (stat == 0) {
					value = "" + playerStat(0, cachedIndex, true);
				} else if (stat >= 1 && stat <= 3) {
					value = playerStat(9 + (stat - 1) * 2, cachedIndex, true) + "-" + playerStat(8 + (stat - 1) * 2, cachedIndex, true);
				} else {
					value = "" + bandCoords[cachedIndex * 31 + 15 + stat - 4];
				}
				drawTextAt(value, 0, 15 + stat, false);
			}
			drawPlayerPortrait(packedItemPosition(0, 26), nameId);
			if (screenId2 == 54) {
				drawOverlay();
			}
		}
		if (hasPendingFlag(2105360)) {
			boolean leaveScreen = true;
			if (gameMode == 4) {
				// In league mode the standings screen 44 comes first whenever the round's array
				// length divided by 4 is not 1. Confirming there moves on.
				if (screenId2 != 44 && collectEntries(hudLimit, false).length / 4 != 1) {
					changeScreen(44, 0);
					leaveScreen = false;
				} else {
					hudLimit = currentIndex;
					if (currentIndex > debugLevel) {
						groupIndex = flagAj ? audioChannel - 1 : audioChannel;
						changeScreen(47, bracketPosition(groupIndex, cursorX3));
						screenId = 44;
					} else if (currentIndex == debugLevel) {
						changeScreen(37, divideByFifteen(cursorX3));
					} else {
						advanceDay(1);
					}
				}
			}
			if (leaveScreen) {
				Sound.stopMusic();
				if (gameMode != 4) {
					changeScreen(27, 0);
				}
				// The match rosters and stats are dropped on leaving, so they must be loaded again
				// before the next match.
				seasonData = (byte[][][]) null;
				textData = (byte[][]) null;
				teamStats_release();
			}
		}
	}

	private static void teamStats_release() {
		candidates = null;
		bandCoords = null;
		positions = null;
		inventory = null;
	}

	// Picks a player of the team: by match stats, or by weighted random over starters ranked by attributes
	private static int pickBestPlayer(int team, boolean random, boolean record) {
		int best = -1;
		int count = itemCounts[team];
		if (!random) {
			int[] scores = new int[count * 2];
			for (int i = 0; i < count; i++) {
				scores[2 * i] = i;
				scores[2 * i + 1] = playerStat(0, i, true);
				scores[2 * i + 1] += playerStat(15, i, true) * 2;
				scores[2 * i + 1] += playerStat(18, i, true) * 3;
				scores[2 * i + 1] += playerStat(17, i, true) * 2;
				scores[2 * i + 1] -= playerStat(19, i, true) * 2;
			}
			int bestScore = -1;
			for (int i = 0; i < count; i++) {
				if (scores[2 * i + 1] > bestScore) {
					bestScore = scores[2 * i + 1];
					best = i;
				}
			}
		} else {
			loadPortraits(team, -1, false);
			int[] ranking = new int[10];
			// Only the first five roster entries are ranked, each by the sum of its seven
			// attribute bytes 4..10.
			for (int i = 0; i < 5; i++) {
				ranking[i * 2] = i;
				for (int j = 0; j < 7; j++) {
					ranking[i * 2 + 1] += seasonData[0][i][4 + j];
				}
			}
			int[] rolls = new int[5];
			for (int i = 0; i < 5; i++) {
				rolls[i] = Entity.randomRange(0, sizeTable[i]);
			}
			int bestRoll = 0;
			// A selection sort runs inside the same loop, so the ranking is fully ordered by the
			// time best is mapped. best is a rank position: rank 0 is the highest attribute sum
			// and uses sizeTable[0].
			for (int i = 0; i < 5; i++) {
				if (rolls[i] > bestRoll) {
					bestRoll = rolls[i];
					best = i;
				}
				for (int j = i + 1; j < 5; j++) {
					if (ranking[2 * j + 1] > ranking[2 * i + 1]) {
						int swapIndex = ranking[2 * i];
						int swapScore = ranking[2 * i + 1];
						ranking[2 * i] = ranking[2 * j];
						ranking[2 * i + 1] = ranking[2 * j + 1];
						ranking[2 * j] = swapIndex;
						ranking[2 * j + 1] = swapScore;
					}
				}
			}
			// At least one roll must exceed 0; otherwise best is still -1 here.
			best = ranking[2 * best];
		}
		if (record) {
			// Stores the pick under the current round's slot and counts how many times each pick
			// was made.
			saveBuffer[137 + dateField(currentIndex, 3)] = (byte) best;
			saveBuffer[148 + best]++;
		}
		return best;
	}
  private static void runIntroStep() {
    // phase counts steps, one per call, so loading is spread over many frames; -1 only clears the
    // screen.
    if (phase == -1)
      drawFilledRect(0, -1, 0, 0, 240, 320);
    else if (phase == 0) {
      // Records are synced before saveBuffer[44] is checked. A non-negative value resets state and
      // syncs again with true.
      saveOrLoad(false);

      if (saveBuffer[44] >= 0) {
        resetSeason(true);
        saveOrLoad(true);
      }

      // The string table must load in this phase, because every later phase takes its resource
      // names from messages.
      messages = loadStrings("/0str.bin");
      dateFormat = countryIndex(messages[54]);
      // dateFormat chooses imperial or metric output in formatDistance and formatWeight.
      saveBuffer[5] = (byte) dateFormat;
      sprites = new Gauge[39];
      openResource(messages[0]);
      sprites[24] = new Gauge(readResource(0));
      sprites[24].buildImages(0, 0, -1, -1, true);
      drawFilledRect(0, -1, 0, 0, 240, 320);
    } else if (phase >= 41 && phase < 64) {
      // Phases 41..63 call pages 0 to 22 in turn; all sounds are stopped once, at phase 41, before
      // the first.
      if (phase == 41) showMenuPage(-1);
      showMenuPage(phase - 40 - 1);
    } else if (phase == 64) {
      openResource(messages[31]);
      sprites[11] = new Gauge(readResource(0));
      sprites[11].loadImages(messages[31], 6, true);
      sprites[11].releasePixelData();
    } else if (phase == 65) {
      loadScript();

      openResource(messages[46]);
      sprites[25] = new Gauge(readResource(0));
      sprites[25].buildImages(0, 0, -1, -1, true);
      System.out.println("IGP.initialize");

      try {
        Promo.initialize(midlet, GameMidlet.canvas, 240, 320);
      } catch (Exception ex) {
        ex.printStackTrace();
      }


      System.out.println("--IGP.initialize");
    } else if (phase == 66) {
      openResource(messages[48]);
      sprites[26] = new Gauge(readResource(0));
      sprites[26].buildImages(0, 0, -1, -1, true);
      openResource(messages[45]);
      loadLevelData(readResource(0));
    } else if (phase == 67) {
      openResource(messages[33]);
      sprites[38] = new Gauge(readResource(0));
      sprites[38].loadImages(messages[33], 4, true);
    } else if (phase == 68) {
      openResource(messages[32]);
      sprites[20] = new Gauge(readResource(0));
      sprites[20].buildImages(0, 0, -1, -1, true);
      openResource(messages[25]);
      sprites[19] = new Gauge(readResource(0));
      sprites[19].buildImages(0, 0, -1, -1, true);
    } else if (phase >= 108) {
      // The increment at the end turns -1 into 0, so the next screen's steps start from phase 0.
      phase = -1;
      screenId = 2;
      changeScreen(8, 1);
      nextScreen = 5;
    }

    if (phase >= 1) {
      drawFilledRect(0xFFFFFF, -1, 0, 0, 240, 320);
      drawAnimatedSprite(24, 0, phase - 1, 120, 160, 0, 0);
      if (phase >= 40 && phase < 40 + 38) {
        drawFilledRect(-1, 0, 59, 240 + 50, 122, 4);
        // The bar fills over 38 phases: phase 40 draws 3 pixels and phase 77 draws the full 120.
        drawFilledRect(0xFF0000, -1, 59 + 1, 240 + 51, 120 * (phase - 40 + 1) / 38, 2);
      } else if (phase >= 40 + 38) runScript(1, true);
    }

    phase++;
  }

  private static void runSplashStep() {
    if (phase != 0) {
      if (phase == 1) {
        labels2 = loadStrings(messages[38]);
        labelsB = loadStrings(messages[43]);
      } else if (phase == 2) {
        try {
          splashImage = Image.createImage("/splash.png");
        } catch (Exception ex) { }
      } else if (phase == 3) {
        loadManSprites();
      } else if (phase == 4) {

      } else if (phase == 5) {
        openResource(messages[50]);
        sprites[34] = new Gauge(readResource(0));
        for (int frame = 0; frame < 3; frame++)
          sprites[34].buildImages(frame, 0, -1, -1, frame == 2);
      } else if (phase == 6) {
        openResource(messages[21]);
        sprites[33] = new Gauge(readResource(0));
        sprites[33].buildImages(0, 0, -1, -1, true);
      } else if (phase == 7) {
        loadShowSprites();
      } else if (phase == 8) {
        openResource(messages[5]);
        byteBuffer = readResource(0);
        openResource(messages[39]);
        dataBufferC = readResource(0);
      } else if (phase == 9) {
        openResource(messages[4]);
        dataBufferB = readResource(0);
      } else if (phase >= 12) {
        attackTable = new int[5];
        ammo = new int[5];
        for (int idx = 10; idx <= 14; idx++) {
          int packed = packedItemPosition(10, idx);
          // Each packed value holds two 16-bit fields, with the low half first.
          attackTable[idx - 10] = packed & 0xFFFF;
          ammo[idx - 10] = packed >> 16 & 0xFFFF;
        }

        classCounts = new int[20];
        for (int idx = 0; idx < 10; idx++) {
          int packed = packedItemPosition(17, 0 + idx);
          // Values are stored with 8 fractional bits, so 48 becomes 12288.
          classCounts[(idx << 1) + 0] = (packed & 0xFFFF) << 8;
          classCounts[(idx << 1) + 1] = (packed >> 16 & 0xFFFF) << 8;
        }

        speedTable = new int[10];
        for (int idx = 0; idx <= 4; idx++) {
          int packed = packedItemPosition(11, idx);
          speedTable[idx << 1] = (packed & 0xFFFF) << 8;
          speedTable[(idx << 1) + 1] = (packed >> 16 & 0xFFFF) << 8;
        }

        // After the increment phase is 0, and the bar is not drawn on this last step.
        phase = -1;
        screenId = 29;
        Sound.playMusic(7, false);
        nextScreen = 5;
      }
    }

    if (phase >= 0) {
      runScript(25, true);
      drawLoadingBar(phase * 100 / 10);
    }

    phase++;
    resetInput();
    collectGarbage();
  }

  private static void drawLoadingBar(int percent) {
    // The bar is five segments of 20 percent each: 55 percent gives two full segments and 15 of
    // the 20 pixels of the third.
    final int units = percent / 20;
    final int frac = percent % 20;
    int barRecord = getRecordByte(25, 11);

    for (int row = 0; row < 5; row++) {
      int packed = packedItemPosition(25, 6 + row);

      if (row < units) {
        drawSpriteFrame(barRecord, 25, 6 + row, false);
      } else {
        drawScriptItem(25, 6 + row);

        if (row == units && frac != 0) {
          // draw only the filled part of the current segment
          setClipRect(graphics, packed & 0xFFFF, packed >> 16 & 0xFFFF, 20 * frac / 20, 21);
          drawSpriteFrame(barRecord, 25, 6 + row, false);
          setClipRect(graphics, 0, 0, 240, 320);
        }
      }
    }
  }

  private static void runProgressStep() {
    runScript(25, true);

    if (phase <= 25 + scoreLimit) {
      drawLoadingBar(phase * 100 / (25 + scoreLimit));
    } else if (frameTick % 8L < 5L) {
      drawScriptItem(25, 5);
    }

    setClipRect(graphics, 0, 0, 240, 320);
    drawTextAt(messages[bannerX], 25, 3, false);

    if (phase > 25 + scoreLimit + 1) {
      // phase is held one past the end of the bar so that waiting for a key cannot push it higher.
      phase = 25 + scoreLimit + 2;

      if (hasPendingFlag(8208)) {
        if (gameMode <= 4) changeScreen(7, -1);
        else screenId = 5;

        if (gameMode != 32 && gameMode != 16) releaseManSprites(true);

        phase = 0;
        resetInput();
      }
    }
  }

  private static void runGameStartStep() {
    // Loading advances only while screen 4 is shown and not hidden.
    if (screenId != 4 || hidden)
      return;
  
    if (phase == 0) {
      closeMenu();
    } else if (phase < 1 || phase > 1 + scoreLimit) {
      if (phase == 1 + scoreLimit + 1) {
        mapColumn = 0;
        mapRowWidth = 320;
        // The height is rounded up to whole 16-pixel tiles: 320 gives 20.
        columnCount = (short) (mapRowWidth + 16 - 1 >> 4);
        mapHeightPx = columnCount + 1 << 4;
        mapHeightPx = 320;
        // The back buffer is created once and reused on later calls.
        if (backBuffer == null)
          backBuffer = Image.createImage(256, mapHeightPx);
  
        backGraphics = backBuffer.getGraphics();
      } else if (phase == 1 + scoreLimit + 2) {
        try {
          int pos, col;
          if (gameMode == 32) {
            pos = cursorX3;
            // The chosen position is reduced to one of 30 frames, and the same frame is used for
            // both images below.
            col = pos % 30;
          } else if (isSpecialScreen()) {
            col = cachedCursor;
          } else {
            pos = flipped ? cursorX3 : cursorY5;
            col = pos % 30;
          }

          cameraY2 = col;
          DataInputStream stream = openResource(messages[1]);
          byte[] buf = new byte[46686];
          stream.read(buf, 0, buf.length);
          closeResource();
          imageA = loadFrameImage(buf, cameraY2);
        } catch (Exception ex) { }
      } else if (phase == 1 + scoreLimit + 3) {
        try {
          DataInputStream stream = openResource(messages[2]);
          byte[] buf = new byte[46686];
          stream.read(buf, 0, buf.length);
          closeResource();
          imageB = loadFrameImage(buf, cameraY2);
          imageWidth = imageA.getWidth() / 16;
          imageHeight = imageB.getWidth() / 16;
          cameraTargetY = -1;
          cameraY = -1;
          cameraBaseY = -1;
          cameraTargetX = -1;
        } catch (Exception ex) { }
      } else if (phase == 1 + scoreLimit + 4) {
        try {
          openResource(messages[3]);
          dataBuffer = readResource(0);
          // The header holds two big-endian sizes in 16-pixel tiles. Shifting the data down four
          // bytes puts the tile data at index 0, and the last four bytes keep their old contents.
          activeSceneId = readUShortBE(dataBuffer, 0);
          animFrame4 = readUShortBE(dataBuffer, 2);
          System.arraycopy(dataBuffer, 4, dataBuffer, 0, dataBuffer.length - 4);
          imageD = Image.createImage(60, 75);
          graphicsB = imageD.getGraphics();
        } catch (Exception ex) { }
      } else if (phase >= 1 + scoreLimit + 5 && phase <= 1 + scoreLimit + 13) {
        loadMenuSprites(1 + scoreLimit + 5, phase);
      } else if (phase >= 1 + scoreLimit + 14 && phase <= 1 + scoreLimit + 22) {
        loadHudSprites(1 + scoreLimit + 14, phase);
      } else if (phase == 1 + scoreLimit + 23) {
        initBattle();
        loadPortraits(cursorX3, cursorY5, false);
      } else if (phase == 1 + scoreLimit + 24) {
        initEntities();
        initPlayers();
      } else if (phase == 1 + scoreLimit + 25) {
        initRound();
        setupMode();
        activeSheet = new Fighter(0, 1);
        activeSheet.applyTuning(seasonData[0][0]);
        activeSheet.posX = activeSheet.homeX;
        activeSheet.rosterIndex = 0;
      }
    }
  
    collectGarbage();
    phase++;
  }

  private static void showMenuPage(int page) {
    if (page == -1) Sound.stopAll();
    else Sound.playSound(page);
  }

  private static byte[] readRecord(int index) {
    byte[] record = new byte[19];
    // Records are fixed 19-byte slots, so index 2 covers bytes 38 to 56. An index past the end of
    // the buffer makes arraycopy throw.
    System.arraycopy(dataBufferB, index * 19, record, 0, 19);
    return record;
  }

  private static byte[] readStringRecord(int index) {
    byte[] record = new byte[12];
    // This uses the same layout with 12-byte slots in byteBuffer.
    System.arraycopy(byteBuffer, index * 12, record, 0, 12);
    return record;
  }

  private static int sumPageSizes(int count) {
    int total = 0;
    for (int i = 0; i < count; i++)
      total += itemCounts[i];

    return total;
  }

  private static int findPageIndex(int offset) {
    int idx = 0;
    // Page sizes are subtracted until the offset goes negative, which returns the page that holds
    // it: with itemCounts {3, 4}, offset 5 gives page 1. A negative offset gives -1. An offset at
    // or past the total of all pages runs off the end of itemCounts and throws.
    while (offset >= 0)
      if ((offset -= itemCounts[idx]) < 0) return idx;
      else idx++;

    return -1;
  }

  private static int localPageIndex(int offset) {
    // This is the position inside the page: offset 5 with {3, 4} gives 5 - 3 = 2. For a negative
    // offset sumPageSizes(-1) is 0, so the offset comes back unchanged.
    return offset - sumPageSizes(findPageIndex(offset));
  }

  private static String formatStatText(int stat, int type) {
    if (dataBufferC == null) return null;

    // Each stat owns ten bytes and the type picks the field. Type 6 reads two bytes, type 8 a
    // big-endian short, and type 1 three bytes with the year counted from 1900. The result is null
    // before dataBufferC is loaded and for any other type.
    int index = stat * 10 + type;
    if (type == 4)
      return "" + dataBufferC[index];

    else if (type == 5)
      return itemNames[dataBufferC[index]];

    else if (type == 0)
      return messages[451 + dataBufferC[index]];

    else if (type == 6)
      return formatDistance(dataBufferC[index], dataBufferC[index + 1]);

    else if (type == 8)
      return formatWeight(readShortBE(dataBufferC, index));

    else if (type == 1)
        return formatDate(1900 + dataBufferC[index + 2], dataBufferC[index], dataBufferC[index + 1]);

    else
      return null;
  }

  private static String formatDistance(int feet, int inches) {
    // dateFormat 0 keeps imperial units; any other value converts to metric.
    if (dateFormat == 0)
      return "" + feet + "'" + inches + "\"";

    int mm;
    // Inches go to millimetres by ×25.4, then to centimetres rounded half up, printed as metres
    // with a comma: 6'2" is 74 in, 1879 mm, 188 cm, "1,88 M".
    int rounded = (mm = (feet * 12 + inches) * 254 / 10) / 10 + (mm % 10 > 4 ? 1 : 0);
    return new StringBuffer().append("").append(rounded / 100).append(",")
        .append(rounded % 100 < 10 ? "0" : "").append(rounded % 100).append(" M").toString();
  }

  private static String formatWeight(int lbs) {
    if (dateFormat == 0) return "" + lbs + " LBS";
    long scaled;
    // Pounds go to tenths of a kilogram, rounded half up: 200 lbs gives 9072, then 907, printed
    // "90,7 KG".
    int kg = (int) ((scaled = lbs * 4536 / 100) / 10L + (scaled % 10L > 4L ? 1 : 0));
    String sep = ",";
    String unit = " KG";
    if (dateFormat == 9) unit = " KG";
    return new StringBuffer().append("").append(kg / 10).append(sep).append(kg % 10).append(unit).toString();
  }

  private static void loadPortraits(int leftIndex, int rightIndex, boolean noScale) {
    // textData holds the first 12 bytes of the team record, then up to 15 big-endian item
    // positions (12 + 15 * 2 = 42 bytes). seasonData holds up to 15 item records of 12 bytes for
    // each side.
    textData = new byte[2][42];
    seasonData = new byte[2][15][12];

    int slot = 0;
    // An index outside 0..32 leaves that side all zeros.
    if (leftIndex >= 0 && leftIndex <= 32) {
      System.arraycopy(readRecord(leftIndex), slot, textData[0], 0, 12);
      for (int j = 0; j < itemCounts[leftIndex]; j++) {
        int pos = sumPageSizes(leftIndex) + j;
        seasonData[0][j] = readStringRecord(pos);
        writeShortBE(textData[0], 12 + j * 2, pos);
      }
    }

    if (rightIndex >= 0 && rightIndex <= 32) {
      System.arraycopy(readRecord(rightIndex), slot, textData[1], 0, 12);
      for (int j = 0; j < itemCounts[rightIndex]; j++) {
        int pos = sumPageSizes(rightIndex) + j;
        seasonData[1][j] = readStringRecord(pos);
        writeShortBE(textData[1], 12 + j * 2, pos);
      }

      // These overrides and early returns apply only when rightIndex is valid, and they skip the
      // scaling below.
      if (gameMode == 16) {
        seasonData[0][0] = readStringRecord(fadeStep);
        seasonData[1][0] = readStringRecord(endSlot);
        return;
      }

      if (gameMode == 8) {
        seasonData[0][0] = readStringRecord(fadeStep);
        return;
      }

      // Bytes 4..11 of each right-side row are scaled by a percentage: 80 at 120 percent becomes
      // 96. A result above 127 wraps when cast to byte.
      if (!noScale)
        for (int row = 0; row < 15; row++)
          for (int col = 4; col <= 11; col++)
            seasonData[1][row][col] = (byte) ((seasonData[1][row][col] * Fighter.tuningPct[selectedMode]) / 100);
    }
  }

  private static void initBattle() {
    cameraX3 = 240;
    // The cameras start at the far edges. With 40 tile rows, cameraY3 is 640 - 320 = 320; cameraX
    // is the map width minus the 240-pixel screen.
    cameraY3 = animFrame4 * 16 - 320;
    flagAd = false;
    canScroll = true;

    cameraX = activeSceneId * 16 - 240;

    sprites[0].mode = 6;
    sprites[8].mode = 6;
    sprites[8].current_sid = 1;
    // This starts at -1 so that the first initRound raises it to 0.
    difficulty = -1;
    cachedIndex = -1;
    drawWidth = 0;
    animationFrame = 0;
    meterValues = new int[2];
    enabledFlags = new boolean[2];
    candidates = new short[62];
    bandCoords = new short[930];

    if (gameMode == 2 || gameMode == 4 || gameMode == 1) {
      flagP = true;
      focusIndex = flipped ? 0 : 5;
      lineIndex = 0;
      flagQ = false;
    }

    Fighter.lastHitBy = -1;
    Fighter.lastHitTo = -1;
    flagK = false;
    columnNames = new short[75];
    inventory = new byte[15];
    codeIndex = 0;
    codeLength = 5;
    codeState = 33;
    int tuning = readShortBE(saveBuffer, 45);

    // codeState defaults to 33. In mode 4 the saved short at saveBuffer[45] replaces it when that
    // value is non-zero.
    if (gameMode == 4 && tuning != 0) codeState = tuning;

    int roll = Entity.randomRange(0, 6);
    altRotation = 0;
    codeChecksum = 5;
    codeFlags = 18;

    // A roll below 5 offsets altRotation, and codeChecksum by 3 per step. Otherwise flag bit 0x80
    // is set and the defaults stay.
    if (roll < 5) {
      altRotation = 0 + roll;
      codeChecksum = 5 + roll * 3;
    } else {
      codeFlags |= 0x80;
    }

    statusFlag = false;
    Fighter.baseSpeed = Fighter.speedByLevel[cursorY4];
    hudRight = 0;
    hudLeft = 0;
    cursorColumn = -1;
  }

  private static void initRound() {
    autoPlayDelay = 0;
    flowState = 0;
    cellPadY = -1;
    achievementCount = -1;
    animPhase = -1;
    blinkTimer2 = -1;
    activeLevel = -1;
    activeIndex = -1;
    actorScreenX = -1;
    bombTimer = 0;
    effectVolume = -1;
    brightness = -1;
    flagAc = true;
    eventQueue = new byte[45];
    Fighter.comboHits = 0;
    Fighter.lastAction = -1;
    Entity.lastSpawnId = -1;
    Fighter.lockedTarget = -1;
    Fighter.bonusHits = 0;
    Fighter.tauntCount = 0;
    Fighter.defeatCount = 0;
    Fighter.streakCount = 0;
    Fighter.roundOver = false;
    Fighter.matchOver = false;
    Entity.windDrift = Entity.randomRange(0, 100) % 8 - 2;
    blinkTimer = 0;

    // This needs both itemBuffer and emptyBytes to hold at least 33 bytes.
    System.arraycopy(emptyBytes, 0, itemBuffer, 0, 33);

    hpMax = 24;
    currentPosition = hpMax;
    elapsedMs = 5500;
    flagAb = false;
    flagAa = false;
    savedTime = lastTickTime;
    flagX = false;
    bgScroll = 72;
    // difficulty counts the rounds since initBattle.
    difficulty++;

    // Rounds 0..3 use timeLimits[cursorY4]. Later rounds use the entries from index 4 on, and the
    // counter is capped at 5. From the seventh round on, every round is a bonus round.
    if (difficulty < 4) {
      bytesWritten = timeLimits[cursorY4];
      // The meters are reset at the start of round 2.
      if (difficulty == 2) {
        meterValues = new int[2];
        enabledFlags = new boolean[2];
      }
    } else {
      if (difficulty > 5)
        statusFlag = true;

      difficulty = difficulty <= 5 ? difficulty : 5;
      bytesWritten = timeLimits[4 + cursorY4];
    }

    boolean leftSide = differs(flipped, difficulty == 2 || difficulty == 3);
    // Fighters 0-4 and 5-9 are two teams on opposite sides. Before round 4 the side comes from
    // differs(flipped, round is 2 or 3); from round 4 on it follows flipped directly.
    for (int i = 0; i < 10; i++) {
      if (difficulty < 4)
        sprites2[i].isRightSide = i < 5 ? leftSide : !leftSide;
      else
        sprites2[i].isRightSide = i < 5 ? flipped : !flipped;

      // facing is 0 on the right side and 1 on the left.
      sprites2[i].facing = sprites2[i].isRightSide ? 0 : 1;
      sprites2[i].setAnimation(0, sprites2[i].facing);
      sprites2[i].applyDamage(-Fighter.baseSpeed / 10);
      sprites2[i].tierLevel = 100;
      // Team i / 5 takes its item record from its own row of seasonData.
      sprites2[i].applyTuning(seasonData[i / 5][sprites2[i].rosterIndex]);
      sprites2[i].idleTimer = 3500L;
      sprites2[i].pendingAnim = -1;
    }

    exitRequested = false;
    historyHead = 0;
    historyTail = historyHead;
    hudWidth = 0;
    animating = false;
    readIndex = 0;
    bonusFlag = true;
  }

    private static void initEntities() {
        positions = new byte[30];
        for (int i = 0; i < 30; i++) {
            positions[i] = (byte) i;
        }

        sprites2 = new Fighter[10];
        // originCount is never changed, so every fighter is constructed at (0, 0) and positioned
        // later.
        int originCount = 0;
        for (int i = 0; i < 10; i++) {
            sprites2[i] = new Fighter(originCount, originCount);
            int helperIndex;
            // Slots 0-4 form the active side and 5-9 the inactive one; the two sides always mirror
            // opposite ways, whatever flipped is.
            if (i < 5) {
                sprites2[i].palette = 0;
                sprites2[i].stateTime = 4;
                sprites2[i].team = true;
                sprites2[i].mirrored = flipped;
                helperIndex = i;
            } else {
                sprites2[i].palette = 2;
                sprites2[i].stateTime = 262144;
                sprites2[i].team = false;
                sprites2[i].mirrored = !flipped;
                helperIndex = i - 5;
            }
            // This is reset on every pass, so after the loop it is always -1.
            focusedActor = -1;
            sprites2[i].id = i;
            sprites2[i].maxStep = 128;
            sprites2[i].bounds = new int[]{-4608, -2560, 5120, 2048};
            sprites2[i].guardLevel = Fighter.baseSpeed;
            sprites2[i].slot = helperIndex;
            sprites2[i].rosterIndex = helperIndex;
            // Row 0 of seasonData serves the first side and row 1 the second, so it needs at least
            // two rows of five entries.
            sprites2[i].applyTuning(seasonData[i / 5][helperIndex]);
            sprites2[i].formationSlot = helperIndex;
            sprites2[i].variant = 0;
            // This adds whatever spriteBase applyTuning left, so it must stay after that call.
            sprites2[i].palette += sprites2[i].spriteBase;
            sprites2[i].elapsedTime = 0L;
            sprites2[i].limits = new int[]{-25, 25};
        }

        actorsB = new Fighter[30];
        for (int i = 0; i < 30; i++) {
            actorsB[i] = new Fighter(originCount, originCount);
            int offset;
            if (i < 15) {
                actorsB[i].palette = 0;
                actorsB[i].stateTime = 4;
                actorsB[i].team = true;
                offset = 0;
                actorsB[i].rosterIndex = i;
                actorsB[i].id = i < 5 ? i : 100;
            } else {
                actorsB[i].palette = 2;
                actorsB[i].stateTime = 262144;
                actorsB[i].team = false;
                offset = 15;
                actorsB[i].rosterIndex = i - 15;
                // Only the first five of each side get distinct ids, 0-4 and 5-9, matching
                // sprites2; the rest share 100 or 200.
                actorsB[i].id = i < 20 ? i - 10 : 200;
            }
            actorsB[i].maxStep = 128;
            actorsB[i].guardLevel = Fighter.baseSpeed;
            actorsB[i].tierLevel = 100;
            actorsB[i].slot = i - offset;
            // The same seasonData is indexed here with up to 15 entries per row, so each row needs
            // at least 15.
            actorsB[i].applyTuning(seasonData[i / 15][i - offset]);
            actorsB[i].variant = 0;
            actorsB[i].palette += actorsB[i].spriteBase;
            actorsB[i].elapsedTime = 0L;
            placeCell(actorsB[i].team, actorsB[i].variant, actorsB[i].rosterIndex,
                    actorsB[i].hitPower, actorsB[i].spriteBase);
        }

        clearSprite(1);
        sprites[0].releasePixelData();
    }

    /***
     * Initialize player characters.
     */
    private static void initPlayers() {
        controller = new Vehicle(7, 0);
        // Coordinates are fixed point with 8 fractional bits: 92160 = 360 << 8.
        controller.posX = 92160;
        controller.posY = 58368;
        controller.flags = 0;
        controller.mode = 0;
        controller.targetIndex = controller.ownIndex = -1;
        controller.id = 12;
        controller.bounds = new int[]{-1024, -1024, 1024, 1024};

        players = new Entity[2];
        players[0] = new Entity(8, 0);
        players[0].posX = 22016;
        players[0].posY = 55808;
        players[0].altitude = 27648;
        players[0].facing = 1;
        players[0].id = 10;
        players[0].limits = new int[]{-50, 50};
        // Player slot 2
        players[1] = new Entity(8, 0);
        players[1].posX = 162048;
        players[1].posY = 55808;
        players[1].altitude = 27648;
        players[1].facing = 0;
        players[1].id = 11;
        players[1].limits = new int[]{-50, 50};

        // Actual entities
        int countDown = 0;
        // Only slots 8-19 and 22 get entities; every other slot stays null, so readers must check.
        activeSlots = new Entity[33];
        for (int i = 0; i < 33; i++) {
            if (i == 22 || (19 >= i && 8 <= i)) {
                // The +1 skips the byte at the item offset, so command, id and visual sit at
                // offset +1..+3, and movement is read at offset +8, skipping four bytes.
                int entityOffset = findItemOffset(2, i) + 1;
                byte command = entryBuffer[entityOffset++];
                byte id = entryBuffer[entityOffset++];
                byte visual = entryBuffer[entityOffset++];
                byte movement = entryBuffer[entityOffset + 4];

                activeSlots[i] = new Entity(commandLayer(command), id);
                int pxy = packedItemPosition(2, i);
                // Packed positions hold x in the low 16 bits and y in the high 16, each scaled by
                // 256 into fixed point; e.g. pxy 0x00500030 gives posX 48 << 8 = 12288 and posY 80
                // << 8 = 20480.
                activeSlots[i].posX = (pxy & 0xFFFF) << 8;
                activeSlots[i].posY = ((pxy >> 16) & 0xFFFF) << 8;
                activeSlots[i].limits = new int[]{-20, 20};

                int anim = 0;
                // Only bits 0 and 1 of visual reach facing; higher bits are ignored.
                if ((visual & 1) != 0) {
                    anim = 1;
                }
                if ((visual & 2) != 0) {
                    anim |= 2;
                }
                activeSlots[i].facing = anim;

                // Slots 8-12 and 13-17 take opposite kinds, and flipped swaps them; slots 18 and
                // 19 use the item's movement byte.
                if (19 >= i && 8 <= i) {
                    if (8 <= i && 13 > i) {
                        activeSlots[i].palette = flipped ? 1 : 0;
                    } else if (13 <= i && 17 >= i) {
                        activeSlots[i].palette = flipped ? 0 : 1;
                    } else {
                        activeSlots[i].palette = movement;
                    }
                    activeSlots[i].limits = new int[]{-10, 10};
                } else if (22 == i) {
                    // Slot 22 aims at cursorX3 or cursorY5 depending on flipped, and special mode
                    // overrides both with cursorCell.
                    activeSlots[i].targetX = flipped ? cursorX3 : cursorY5;
                    if (isSpecialScreen()) {
                        activeSlots[i].targetX = cursorCell;
                    }
                    activeSlots[i].targetY = 0;
                    activeSlots[i].limits = new int[]{-90, 90};
                }
            }
        }
    }

    /***
     * Releases or loads resources for the current loading phase.
     * @param freeData whether level data is released in phase 1
     * @param loadAssets whether images are loaded in phases 4 to 6
     */
    private static void onPhaseChange(boolean freeData, boolean loadAssets) {
        // Phase 0 and below stop and release audio.
        switch (phase) {
            case -3:
            case -2:
            case -1:
            case 0:
                Sound.stopAll();
                Sound.release();
                flagJ = false;
                break;
            case 1:
                clearSprite(0);
                // freeData gates only the release of level data; the sprite is cleared either way.
                if (freeData) {
                    seasonData = (byte[][][]) null;
                    textData = (byte[][]) null;
                    candidates = null;
                    bandCoords = null;
                    positions = null;
                    inventory = null;
                }
                break;
            case 2:
                clearSprite(36);
                clearSprite(35);
                clearSprite(7);
                clearSprite(8);
                clearSprite(9);
                clearSprite(23);
                clearSprite(10);
                clearSprite(13);
                clearSprite(14);
                clearSprite(17);
                clearSprite(37);
                clearSprite(18);
                clearSprite(21);
                clearSprite(22);
                imageD = null;
                graphicsB = null;
                break;
            case 3:
                backBuffer = null;
                backGraphics = null;
                imageA = null;
                imageB = null;
                sprites2 = null;
                actorsB = null;
                currentCharacter = null;
                controller = null;
                players = null;
                activeSlots = null;
                extraSprites = null;
                countsA = (byte[][]) null;
                countsB = (byte[][]) null;
                eventQueue = null;
                columnNames = null;
                meterValues = null;
                enabledFlags = null;
                dataBuffer = null;
                break;
            case 4:
                if (loadAssets) {
                    clearSprite(25);
                    openResource(messages[46]);
                    sprites[25] = new Gauge(readResource(0));
                    sprites[25].buildImages(0, 0, -1, -1, true);

                    // closeMenu clears only images 2 and 3 of sprite 38, so a surviving instance
                    // reloads just those two.
                    if (sprites[38] == null) {
                        openResource(messages[33]);
                        sprites[38] = new Gauge(readResource(0));
                        sprites[38].loadImages(messages[33], 4, true);
                    } else {
                        sprites[38].loadImages(messages[33], 2, false);
                        sprites[38].loadImages(messages[33], 3, false);
                    }

                    openResource(messages[21]);
                    sprites[33] = new Gauge(readResource(0));
                    sprites[33].buildImages(0, 0, -1, -1, true);
                    openResource(messages[50]);
                    sprites[34] = new Gauge(readResource(0));

                    // Only the third frame passes true.
                    for (int i = 0; i < 3; ++i) {
                        sprites[34].buildImages(i, 0, -1, -1, i == 2);
                    }
                }
                break;
            case 5:
                if (loadAssets) {
                    openResource(messages[48]);
                    sprites[26] = new Gauge(readResource(0));
                    sprites[26].buildImages(0, 0, -1, -1, true);
                    loadManSprites();
                }
                break;
            case 6:
                if (loadAssets) {
                    loadShowSprites();
                }
                break;
            default:
                break;
        }

        // Runs after every phase so references dropped above can be reclaimed before later phases
        // load.
        collectGarbage();
    }

    private static void closeMenu() {
        // These are the images that case 4 of onPhaseChange reloads when sprite 38 already exists.
        sprites[38].clearImage(2);
        sprites[38].clearImage(3);
        clearSprite(33);
        clearSprite(34);
        clearSprite(26);
        releaseManSprites(false);
        resetInput();
        sprites[25].clearImageRange(0, 2, -1);
    }

    private static void advancePhase() {
        // The flags are read before being cleared at the end of the cycle, so every phase up to 8
        // sees the same values.
        onPhaseChange(flagA, backAllowed);
        runScript(25, true);
        if (phase <= 8) {
            int pr = phase;
            // Negative phases show as 0%; phase 4 shows 100 * 4 / 8 = 50.
            if (pr < 0) {
                pr = 0;
            }
            drawLoadingBar((100 * pr) / 8);
        }
        // Once phase 8 has run, a pending state in cursorY wins over a screen in cursorX, and
        // screens below 3 are ignored. Both targets then go back to -1 and phase restarts at 0.
        if (phase >= 8) {
            if (cursorY >= 0) {
                setState(cursorY);
                if (cursorY == 9) {
                    loadPortraits(cursorX3, cursorY5, false);
                }
                if (autoPlay) {
                    // The bonus screen opens only when hudLimit equals audioVolume or audioPan,
                    // but autoPlay always ends with gameMode 4.
                    if (hudLimit == audioVolume
                            || hudLimit == audioPan) {
                        bonusType = 7;
                        changeScreen(34, 0);
                    }
                    autoPlay = false;
                    gameMode = 4;
                }
            } else if (cursorX >= 3) {
                changeScreen(cursorX, 0);
            }
            flagA = false;
            backAllowed = false;
            phase = 0;
            cursorX = -1;
            cursorY = -1;
        } else {
            ++phase;
        }
    }

    private static void setupMode() {
        wasPressed = false;
        isPaused = false;
        bonusFlag = true;
        actorScreenY |= 16;
        if (gameMode <= 4) {
            wasPressed = true;
            isPaused = true;
            if (flagP) {
                currentCharacter = new Fighter(0, 0);
                currentCharacter.posX = cursorCoords[0];
                currentCharacter.posY = cursorCoords[1];
                currentCharacter.step = 1536;
                for (int i = 0; i < 10; i++) {
                    sprites2[i].setState(35);
                    // When not flipped, fighter i takes its counterpart's home on the other side
                    // (i + 5 or i - 5). cursorCoords holds x, y pairs for ten fighters, so it
                    // needs 20 ints.
                    sprites2[i].homeX = flipped ? cursorCoords[i << 1] : cursorCoords[(i < 5 ? i + 5 : i - 5) << 1];
                    sprites2[i].homeY = flipped ? cursorCoords[(i << 1) + 1] : cursorCoords[((i < 5 ? i + 5 : i - 5) << 1) + 1];
                    // Fighters start 30-150 units to one side of 92160, the side chosen by team
                    // and flipped.
                    sprites2[i].posX = flipped && i < 5 || !flipped && i >= 5 ? 92160 - (Entity.randomRange(30, 150) << 8) : 92160 + (Entity.randomRange(30, 150) << 8);
                    // Rows start one step below 79872 and are 70 units apart; i = 0 and i = 5 both
                    // land at 79872 + (70 << 8) = 97792.
                    sprites2[i].posY = 79872 + ((i % 5 * 70 + 70) << 8);
                }
                focusedActor = -1;
                if (Fighter.pauseLatch) {
                    Fighter.pauseLatch = false;
                }
                setFlow(4);
                cursorY2 = 0;
                controller.posX = -25600;
                controller.flags = 0;
                cameraX3 = 120;
            } else {
                currentCharacter = null;
                cameraX3 = 240;

                for (int i = 0; i < 10; ++i) {
                    sprites2[i].setAnimation(0, sprites2[i].facing);
                    sprites2[i].setState(36);
                    sprites2[i].homeX = flipped ? classCounts[i << 1] : classCounts[(i < 5 ? i + 5 : i - 5) << 1];
                    sprites2[i].homeY = flipped ? classCounts[(i << 1) + 1] : classCounts[((i < 5 ? i + 5 : i - 5) << 1) + 1];
                    sprites2[i].posX = flipped && i < 5 || !flipped && i >= 5 ? 92160 - (Entity.randomRange(30, 150) << 8) : 92160 + (Entity.randomRange(30, 150) << 8);
                    // Multiplication binds before the shift, so rows sit 100 units apart from
                    // 79872; e.g. i = 7 gives 79872 + (200 << 8) = 131072.
                    sprites2[i].posY = 79872 + (i % 5 * 100 << 8);
                    sprites2[i].subState = 301;
                }
                sprites2[0].stateTime = 2;
                controller.posX = -25600;
            }

            busyFlag = 0;

        } else if (gameMode == 64) {
            wasPressed = true;
            isPaused = true;
            meterValues = new int[2];
            enabledFlags = new boolean[2];
            dispatchAction(0, 10);
        } else if (gameMode == 8) {
            setFlow(5);
            dispatchAction(0, 0);
            for (int i = 0; i < 10; i++) {
                sprites2[i].setState(-1);
                // -128000 is -500 << 8; all fighters are parked and hidden before the ones used in
                // this mode are placed.
                sprites2[i].posX = -128000;
                sprites2[i].posY = -128000;
                sprites2[i].hidden = true;
            }
            int packed = packedItemPosition(10, 0);
            sprites2[0].stateTime = 2;
            sprites2[0].setState(32);
            sprites2[0].hidden = false;
            sprites2[0].subState = 0;
            sprites2[0].posX = (packed & 0xFFFF) << 8;
            // The arithmetic right shift keeps the sign of the upper half, unlike the 0xFFFF mask
            // in initPlayers, so a y above 0x7FFF comes out negative here.
            sprites2[0].posY = ((packed & ~0xFFFF) >> 16) << 8;
            sprites2[0].inMatch = true;
            sprites2[0].setAnimation(0, sprites2[0].facing);
            controller.flags = 1;
            controller.targetIndex = controller.ownIndex = 0;
            extraSprites = new Entity[5];
            for (int i = 0; i < 5; ++i) {
                packed = packedItemPosition(10, 5 + i);
                extraSprites[i] = new Entity(7, 6);
                extraSprites[i].posX = (packed & 0xFFFF) << 8;
                extraSprites[i].posY = ((packed & ~0xFFFF) >> 16) << 8;
                extraSprites[i].limits = new int[]{-20, 20};
            }
            extraSprites[0].facing = 1;
            extraSprites[1].facing = 1;
            activeSlots[18].setAnimation(0, 0);
            activeSlots[19].setAnimation(0, 0);
            updateCamera(true);
            Fighter.roundCounter = 25;
            Fighter.stageIndex = 0;
            // The value depends only on whether mapIndex is at least 4.
            bytesWritten = mapIndex >= 4 ? 55000L : 60000L;
            busyFlag = 0;
            resetCounters();
        } else if (gameMode == 16) {
            setFlow(5);
            dispatchAction(0, 0);
            Fighter.stageIndex = 0;
            Fighter.stageBonus = 0;
            Fighter.zoneData = new byte[16];
            Fighter.stageTotal = 0;
            Fighter.scores = new int[12];
            Fighter.finished = false;
            for (int i = 0; i < 10; ++i) {
                sprites2[i].setState(-1);
                sprites2[i].posX = -128000;
                sprites2[i].posY = -128000;
                sprites2[i].hidden = true;
            }
            sprites2[0].stateTime = 2;
            sprites2[0].setState(33);
            sprites2[0].facingDir = 1;
            sprites2[0].hidden = false;
            sprites2[5].setState(33);
            sprites2[5].isRightSide = true;
            sprites2[5].facing = 0;
            sprites2[5].facingDir = 1;
            sprites2[5].hidden = false;
            controller.flags = 1;

            Fighter textSprite;
            int activeIndex, form;

            // busyFlag picks the moving fighter. With 0, sprite 5 moves with subState 0 while
            // sprite 0 holds 113. Otherwise sprite 0 moves with 114 while sprite 5 holds 113.
            if (busyFlag == 0) {
                activeIndex = 5;
                sprites2[0].subState = 113;
                textSprite = sprites2[5];
                form = 0;
            } else {
                activeIndex = 0;
                sprites2[5].subState = 113;
                textSprite = sprites2[0];
                form = 114;
            }
            textSprite.subState = form;
            // speedTable holds x, y pairs per stage; stageIndex was just set to 0, so the first
            // pair is used.
            sprites2[activeIndex].posX = speedTable[Fighter.stageIndex << 1];
            sprites2[activeIndex].posY = speedTable[(Fighter.stageIndex << 1) + 1];
            sprites2[activeIndex].inMatch = true;
            sprites2[activeIndex].setAnimation(1, sprites2[activeIndex].facing);
            controller.targetIndex = controller.ownIndex = activeIndex;
            extraSprites = new Entity[1];
            extraSprites[0] = new Entity(22, Entity.randomRange(0, 2) == 0 ? 17 : 18);
            // Additive operators bind tighter than shift, so this is (attackTable[stageIndex] +
            // 37) << 8: the 37 is added in whole units before scaling. The next line likewise
            // scales (ammo[0] - 10).
            extraSprites[0].posX = attackTable[Fighter.stageIndex] + 37 + 0 << 8;
            extraSprites[0].posY = ammo[0] - 10 << 8;
            extraSprites[0].limits = new int[]{-20, 20};
            activeSlots[18].setAnimation(0, 0);
            activeSlots[19].setAnimation(0, 0);
            Fighter.roundCounter = 5;
            Fighter.dead = false;
            selectedMode = 0;
            updateCamera(true);
        } else if (gameMode == 32) {
            for (int i = 0; i < 10; i++) {
                sprites2[i].setState(-1);
                sprites2[i].posX = -128000;
                sprites2[i].posY = -128000;
            }
            sprites2[0].stateTime = 2;
            sprites2[0].setState(28);
            sprites2[5].setState(28);

            controller.posX = 92160;
            controller.flags = 16384;

            sprites2[0].posX = classCounts[0 << 1];
            sprites2[0].posY = classCounts[(0 << 1) + 1];
            sprites2[5].posX = classCounts[5 << 1];
            sprites2[5].posY = classCounts[(5 << 1) + 1];

            sprites2[1].posX = classCounts[1 << 1];
            sprites2[1].posY = classCounts[(1 << 1) + 1];
            sprites2[6].posX = classCounts[6 << 1];
            sprites2[6].posY = classCounts[(6 << 1) + 1];

            sprites2[2].posX = 92160;
            sprites2[2].posY = 97792;

            busyFlag = 0;
        }

        // drawOrder goes back to identity after every mode, including a gameMode that matches no
        // branch.
        for (int i = 0; i < drawOrder.length; ++i) {
            drawOrder[i] = i;
        }
    }

    /**
     * Safe on an empty slot; the slot is always null afterwards.
     */
    private static void clearSprite(int index) {
        if (sprites[index] != null) {
            sprites[index].clear();
        }
        sprites[index] = null;
    }

    private static void drawSprites(boolean tinted) {
        // When true, each sprites2 actor is drawn with targetFlag forced to 4, and targetFlag is set
        // to -1 afterwards, not back to its earlier value.
        boolean snapshot =
            (Fighter.targetFlag != 4
                && gameMode == 8
                && Fighter.roundCounter % 5 == 1
                && (sprites2[0].subState == 101
                || sprites2[0].subState == 102
                && !controller.isAirborne())
            );

        // Draw-order codes: below 10 index sprites2, 10 and 11 index players[0] and players[1],
        // and anything else draws the controller.
        for (int i = 0; i < drawOrder.length; i++)
            if (drawOrder[i] < 10) {
                if (snapshot)
                    Fighter.targetFlag = 4;

                sprites2[drawOrder[i]].render(graphics, tinted);

                if (snapshot)
                    Fighter.targetFlag = -1;
            } else if (drawOrder[i] < 12) {
                players[drawOrder[i] - 10].render(graphics, tinted);

                // A finished player is drawn a second time, untinted, with animation 28 for
                // player 0 or 27 for player 1. Its own frame is saved first and restored
                // afterwards so later frames are unaffected.
                if (players[drawOrder[i] - 10].isFinished()) {
                    int frameCol = players[drawOrder[i] - 10].kind;
                    int frameRow = players[drawOrder[i] - 10].frame;

                    players[drawOrder[i] - 10].kind = drawOrder[i] - 10 == 0 ? 28 : 27;
                    players[drawOrder[i] - 10].frame = 0;

                    players[drawOrder[i] - 10].render(graphics, false);

                    players[drawOrder[i] - 10].kind = frameCol;
                    players[drawOrder[i] - 10].frame = frameRow;

                    // The >> 8 drops the low 8 bits of idx1, so the marker offset is kept in
                    // 1/256 pixel units.
                    int screenX = (Entity.screenX(players[drawOrder[i] - 10].posX)
                        + 2
                        + (sprites[players[drawOrder[i] - 10].spriteIndex].idx1 >> 8)
                        );

                    int screenY = sprites[players[drawOrder[i] - 10].spriteIndex].idy1 >> 8;
                    // Subtraction binds before the shift. Altitude 0 gives 108, altitude 27648 gives 0,
                    // and altitude 1280 gives 103.
                    int depthOffset = (27648 - players[drawOrder[i] - 10].altitude >> 8);

                    // The HP value is shown only when byteBuffer2[2] is 0, no animation runs and
                    // gameMode is at most 4. Otherwise "--" takes its place.
                    if (byteBuffer2[2] == 0 && !animating && gameMode <= 4) {
                        drawTextLine(hpMax + "",
                            Entity.screenX(players[drawOrder[i] - 10].posX)
                            + 2
                            + (sprites[players[drawOrder[i] - 10].spriteIndex].idx1 >> 8),

                            Entity.screenY(
                                players[drawOrder[i] - 10].posY
                            )
                            - 107
                            + (sprites[players[drawOrder[i] - 10].spriteIndex].idy1 >> 8)
                            + (27648 - players[drawOrder[i] - 10].altitude >> 8),
                            24592
                        );

                        // cellY counts how many more frames draw the side marker: 30 px right of
                        // player 0, 30 px left of player 1.
                        if (cellY > 0) {
                            sprites[8].drawEntry(
                                graphics,
                                29,
                                0,
                                screenX + (drawOrder[i] - 10 == 0 ? 30 : -30),
                                Entity.screenY(players[drawOrder[i] - 10].posY)
                                    - 107 + screenY + depthOffset + 10,
                                players[drawOrder[i] - 10].facing,
                                0,
                                0,
                                0,
                                -1
                            );

                            // One frame is used up per finished player drawn, so two finished
                            // players use two in one pass.
                            cellY--;
                        }
                    } else {
                        drawTextLine(
                            "--",
                            Entity.screenX(players[drawOrder[i] - 10].posX)
                            + 2
                            + (sprites[players[drawOrder[i] - 10].spriteIndex].idx1 >> 8),

                            Entity.screenY(
                                players[drawOrder[i] - 10].posY
                            )
                            - 107
                            + (sprites[players[drawOrder[i] - 10].spriteIndex].idy1 >> 8)
                            + (27648 - players[drawOrder[i] - 10].altitude >> 8),
                            24592
                        );
                    }
                }
            } else {
                controller.render(graphics, tinted);
            }
    }

    private static void drawRoundTimer() {
        int leftBlink = effectVolume;
        int rightBlink = brightness;
        int leftValue;
        int rightValue;

        // With the screen flipped the two blink counters trade sides, and the fallback values swap
        // between candidates[0] and candidates[31].
        if (flipped) {
            leftBlink = rightBlink;
            rightBlink = effectVolume;
            // Above 12 the counter shows the HUD value. At 12 or below it falls back to the
            // candidates entry.
            leftValue = leftBlink > 12 ? hudRight : candidates[31];
            rightValue = rightBlink > 12 ? hudLeft : candidates[0];
        } else {
            leftValue = leftBlink > 12 ? hudLeft : candidates[0];
            rightValue = rightBlink > 12 ? hudRight : candidates[31];
        }

        // Equals cameraX3 - 240. The HUD slides in proportion: cameraX3 428 gives remaining 188
        // and slideY 55, cameraX3 240 gives 0, and smaller values give a negative slide.
        int remaining = cameraX3 + 120 - 360;
        int slideY = remaining * 55 / 188;

        setClipRect(graphics, 0, 0, 240, 320);

        sprites[9].drawFrame(
            graphics, cameraX2,
            120 - slideY,
            0, 0, 0, 0, 0, -1
        );

        if (blinkTimer2 <= 0) {
            // A negative counter keeps the value steady. Otherwise it is visible on 4 of every 6
            // frames, when counter % 6 is 0..3.
            if (leftBlink < 0 || leftBlink % 6 <= 3) {
                drawTextLine(
                    leftValue + "",
                    keyMap6[cameraX2] - slideY,
                    colStart[cameraX2],
                    24593
                );
            }

            if (rightBlink < 0 || rightBlink % 6 <= 3) {
                drawTextLine(
                    rightValue + "",
                    altValueXs[cameraX2] - slideY,
                    colStart[cameraX2],
                    24593
                );
            }
        }

        // Both counters drop once per call, so the blink ends and the value reverts after the
        // counter passes 12 and later 0.
        brightness--;
        effectVolume--;

        // A negative bytesWritten hides the clock entirely.
        if (bytesWritten >= 0L) {
            int min;
            drawTextLine(
                (
                    (min = timePart(0)) >= 10
                        ? "" : "0")
                    + min,
                cellMap[cameraX2] - slideY, keyMap8[cameraX2], 16417
            );

            // statusText mirrors the drawn clock as "MM : SS". Both parts are zero-padded, so 7
            // minutes 5 seconds gives "07 : 05".
            statusText = (min >= 10 ? "" : "0") + min + " : ";

            drawTextLine(" : ", cellMap[cameraX2] - slideY, keyMap8[cameraX2], 16385);

            int sec;

            String secStr =
                (
                    (sec = timePart(1)) < 10
                        ? "0" : "")
                        + sec;

            // The leading space and +2 x shift place the seconds after the " : " separator drawn
            // at the same anchor.
            drawTextLine(
                " " + secStr,
                cellMap[cameraX2] + 2 - slideY,
                keyMap8[cameraX2],
                16385
            );

            statusText += secStr;
        }

        drawTextLine(
            (byteBuffer2[2] == 0
                ? "" + hpMax : "--"),
            (labelXs[cameraX2] - slideY),
            gridSizes[cameraX2],
            16416
        );

        drawIdleEffects();
    }

    private static void drawOverlay() {
        boolean showScoreP1 = false;
        boolean showScoreP2 = false;
        boolean slideMode = false;

        // Default is actor 5 with no group offset. Slide mode switches to actor 0 and shifts every
        // sprite group by 4, so groups 3..6 become 7..10.
        int targetSlot = 5;
        int scriptState = 0;

        if (sprites2[0].subState != 113) {
            sprites[22].drawFrame(
                graphics, 28, 10, 130,
                0, 0, 0, 0, -1
            );

            int frame = 29;

            // At a slide height of 50 or more, frames 30 and 31 alternate on the parity of
            // animTick2.
            if (Fighter.slideHeight >= 50)
                frame = animTick2 % 2L == 0L ? 30 : 31;

            setClipRect(
                graphics, 0, 130 - Fighter.slideHeight, 240, Fighter.slideHeight
            );

            sprites[22].drawFrame(
                graphics, frame, 10, 130,
                0, 0, 0, 0, -1
            );

            setClipRect(graphics, 0, 0, 240, 320);

            sprites[22].drawFrame(
                graphics, 32, 10, 130,
                0, 0, 0, 0, -1
            );

            if (sprites2[0].subState == 115) {
                runScript(32, true);
            } else if (sprites2[0].subState == 116) {
                showItem(-1, 21, 0);
                drawTextAt(messages[337], 21, 1, false);
                graphics.setColor(0);

                setClipRect(graphics, 0, 308, 240, 12);
                fillRectAt(0, 308, 240, 12);
                drawScriptItem(32, 4);
            }

            slideMode = true;
            targetSlot = 0;
            scriptState = 4;
        }

        // While busy, the return also skips the score texts and the final setClipRect.
        if (busyFlag != 0) {
            return;
        }

        if (sprites2[targetSlot].flags == 33
            && (sprites2[targetSlot].subState == 114
                || sprites2[targetSlot].subState == 109
                || sprites2[targetSlot].subState == 110)) {

            int announceFrames = sprites[22].getGroupLength(3 + scriptState);
            int finishFrames = sprites[22].getGroupLength(
                6 + scriptState
            );

            int finishSpeed = (slideMode ? 1 : 0);

            // Timeline by timer: an announce group, then 20 ticks flashing groups 5/4 every 2
            // ticks with scores, then a finish group. With announceFrames 10 and finishFrames 8,
            // ticks 0-9 announce, 10-29 flash, 30-37 finish, and 38+ fall through.
            if ( sprites2[targetSlot].countdown
                < announceFrames) {

                drawSprite(
                    3 + scriptState,
                    sprites2[targetSlot].countdown,
                    49,
                    finishSpeed
                );

            } else if (sprites2[targetSlot].countdown
                < announceFrames + 20
            ) {

                drawSprite(
                    (sprites2[targetSlot].countdown % 4 < 2 ? 5 : 4)
                        + scriptState,
                    0,
                    49,
                    finishSpeed
                );

                // Only one score line shows: P1 in slide mode, P2 otherwise.
                showScoreP1 = slideMode;
                showScoreP2 = !slideMode;
            } else if (sprites2[targetSlot].countdown
                < announceFrames + 20 + finishFrames
            ) {

                drawSprite(
                    6 + scriptState,
                    sprites2[targetSlot].countdown - announceFrames - 20,
                    49,
                    finishSpeed
                );

            } else if (!slideMode) {
                sprites[25].drawFrame(
                    graphics,
                    1,
                    120,
                    0, 0, 0, 0, 0, -1
                );

                drawFilledRect(
                    0, -1,
                    0, 280,
                    240, 40
                );
            }
        } else {
            if (!slideMode &&
                (sprites2[5].flags != 33
                    || sprites2[5].subState != 111)
                ) {

                sprites[25].drawFrame(
                    graphics,
                    1,
                    120,
                    0, 0, 0, 0, 0, -1
                );

            }
        }

        if (showScoreP1) {
            drawTextAt(Fighter.scores[0] + "", 49, 4, false);
            drawTextAt(labels2[fadeStep], 49, 2, false);
        }

        if (showScoreP2) {
            drawTextAt(Fighter.scores[1] + "", 49, 5, false);
            drawTextAt(labels2[endSlot], 49, 3, false);
        }

        if (slideMode
            && activeLevel == -1
            && (achievementCount == -1
                || achievementCount == 7
                || achievementCount == 8)
            && sprites2[0].flags == 33
            && sprites2[0].subState != 110
            && sprites2[0].subState != 116
            && (sprites2[0].subState != 112
                || sprites2[0].countdown != 90)
            ) {

            drawSprite(-1, -1, 49, 6);
            drawTextAt(labels2[fadeStep], 49, 7, false);
            drawTextAt(labels2[endSlot], 49, 8, false);

            // Five result rows: column A is scores[2+i] and column B is scores[7+i]. The last
            // argument highlights a value that beats the opposite column. Zero values are not
            // drawn.
            for (int i = 0; i < 5; i++) {
                if (!Fighter.finished) {
                    drawTextAt("" + (i + 1), 49, 9 + i, false);
                }

                if (Fighter.scores[2 + i] != 0) {
                    drawTextAt(
                        Fighter.scores[2 + i] + "",
                        49,
                        14 + i,
                        Fighter.scores[2 + i] > Fighter.scores[7 + i]
                    );
                }

                if (Fighter.scores[7 + i] != 0) {
                    drawTextAt(
                        Fighter.scores[7 + i] + "",
                        49,
                        19 + i,
                        Fighter.scores[7 + i] > Fighter.scores[2 + i]
                    );

                    // After the match finishes, the row number is drawn only while playing, and
                    // rows with a nonzero B value get "e" instead.
                    if (Fighter.finished) {
                        drawTextAt("e", 49, 9 + i, false);
                    }
                }
            }

            drawTextAt(
                Fighter.scores[0] + "",
                49,
                24,
                Fighter.scores[0] > Fighter.scores[1]
            );

            drawTextAt(
                Fighter.scores[1] + "",
                49,
                25,
                Fighter.scores[1] > Fighter.scores[0]
            );

        }

        setClipRect(graphics, 0, 0, 240, 320);
    }

    private static void drawStatus() {
        runScript(51, false);

        drawTextAt(labels2[fadeStep], 51, 2, false);
        drawTextAt(
            candidates[0] + "/" + Fighter.maxValues[mapIndex],
            51,
            3,
            false
        );

        // The cast applies before the division, and the two frames show tens and units: 37000
        // gives 37, drawing frames 3 and 7. Values of 100 or more give a tens frame above 9.
        int remaining = (int) bytesWritten / 1000;

        sprites[10].drawFrame(
            graphics, remaining / 10,
            21, 31,
            0, 0, 0, 0, -1
        );

        sprites[10].drawFrame(
            graphics,
            remaining % 10,
            38, 31,
            0, 0, 0, 0, -1
        );
    }

    // Queue entries are five shorts each: the type, then four values; a zero type marks a free entry.
    private static void addQueueEntry(int type, int slot, int value, int targetType, int targetScore) {
        // Banners (type 1 and types 5 up) are shown and freed only by a match's HUD (gameMode below
        // 8), so the tutorial keeps none.
        if (gameMode == 32 && (type == 1 || type >= 5)) {
            return;
        }

        int idx;
        // The scan stops only at a zero type, so a free entry must exist before adding.
        for (idx = 0; columnNames[idx * 5 + 0] != 0; idx++);

        // Each field is narrowed through byte, so values outside -128..127 wrap: 200 is stored as
        // -56.
        columnNames[idx * 5 + 0] = (short)(byte) type;
        columnNames[idx * 5 + 1] = (short)(byte) slot;
        columnNames[idx * 5 + 2] = (short)(byte) value;
        columnNames[idx * 5 + 3] = (short)(byte) targetType;
        columnNames[idx * 5 + 4] = (short)(byte) targetScore;
    }

    private static void processQueue() {
        for (int i = 0; i < 15; i++) {
            // Type 2 is a swap between two slots. The first actor's team and guard level pass to
            // the second actor, and the first gets team 100. The entry then becomes type 3.
            if (columnNames[i * 5 + 0] == 2) {
                short slotA = columnNames[i * 5 + 1];
                short slotB = columnNames[i * 5 + 2];
                int temp = actorsB[positions[slotA]].id;

                // Guard level and team are read before reassignment, and copyFrom reads
                // positions[slotB] before swapRange exchanges the two positions.
                actorsB[positions[slotA]].guardLevel = sprites2[temp].guardLevel;
                actorsB[positions[slotA]].id = 100;
                actorsB[positions[slotB]].id = temp;

                sprites2[temp].copyFrom(positions[slotB]);

                // Inventory is updated only for slots below 15. slotB gets 3 if the outgoing actor
                // is enraged, else 0.
                if (slotA < 15) {
                    inventory[slotA] = 0;

                    inventory[slotB] = (byte)
                        (actorsB[positions[slotA]].enrageFlag
                            ? 3 : 0);
                }

                swapRange(
                    positions,
                    slotA,
                    slotB,
                    1
                );

                columnNames[i * 5 + 0] = 3;
            } else if (columnNames[i * 5 + 0] == 4) {
                // Type 4 entries are released after one pass.
                columnNames[i * 5 + 0] = 0;
            }
        }
    }

    private static int pickFreeSlot(int excludedSlot) {
        int slot;

        // With a non-negative random value the slot is 20..29. It is retried until it differs from
        // excludedSlot, fits itemCounts[cursorY5], and holds a non-enraged actor. If no slot
        // qualifies, the loop does not end.
        while ((slot = Entity.randomRange(0, 128) % 10 + 5 + 15) == excludedSlot
            || slot == -1
            || slot - 15 + 1 > itemCounts[cursorY5]
            || actorsB[positions[slot]].enrageFlag);

        return slot;
    }

    private static int countEntries(int type) {
        int count = 0;
        for (int i = 0; i < 15; i++) {
            if (columnNames[i * 5 + 0] == type)
                count++;
        }

        return count;
    }

    private static int indexOfEntry(int type, int from) {
        // A start of -1 means search from entry 0.
        int i = from == -1 ? 0 : from;

        for (; i < 15; i++) {

            if (columnNames[i * 5 + 0] == type)
                return i;
        }

        return -1;
    }

    private static int getEntryField(int idx, int field) {
        // Only the four value fields are readable here. Field 0 (type) and others return -1.
        return field >= 1 && field <= 4 ? columnNames[idx * 5 + field]
            : -1;
    }

    private static int pickNextEntry() {
        int idx = 0;

        // Priority: pending swaps (2 or 3) purge types 1 and 5..10 and return the first type 3,
        // which is -1 if only type 2 exists. Next comes type 4 with the same purge, then types
        // 5..9, which purge type 1, then type 1.
        if (indexOfEntry(3, -1) != -1
            || indexOfEntry(2, -1) != -1
            ) {

            removeEntries(5);
            removeEntries(6);
            removeEntries(7);
            removeEntries(8);
            removeEntries(9);
            removeEntries(10);
            removeEntries(1);

            return indexOfEntry(3, -1);
        }

        if ((idx = indexOfEntry(4, -1)) != -1) {
            removeEntries(5);
            removeEntries(6);
            removeEntries(7);
            removeEntries(8);
            removeEntries(9);
            removeEntries(10);
            removeEntries(1);

            return indexOfEntry(4, -1);
        }

        for (int i = 5; i <= 9; i++) {
            if ((idx = indexOfEntry(i, -1)) != -1) {
                removeEntries(1);

                return indexOfEntry(i, -1);
            }
        }

        idx = indexOfEntry(1, -1);
        return idx;
    }

    private static void removeEntries(int type) {
        for (int i = 0; i < 15; i++) {

            if (columnNames[i * 5 + 0] == type) {
                columnNames[i * 5 + 0] = 0;

                // Later entries shift down one place so occupied entries stay contiguous from
                // index 0; the last entry is then free, and the entry moved into i is looked at
                // again.
                for (int k = i; k < 14; k++) {
                    columnNames[k * 5 + 0] = columnNames[(k + 1) * 5 + 0];
                    columnNames[k * 5 + 1] = columnNames[(k + 1) * 5 + 1];
                    columnNames[k * 5 + 2] = columnNames[(k + 1) * 5 + 2];
                    columnNames[k * 5 + 3] = columnNames[(k + 1) * 5 + 3];
                    columnNames[k * 5 + 4] = columnNames[(k + 1) * 5 + 4];
                }
                columnNames[14 * 5 + 0] = 0;
                i--;
            }
        }
    }

    static void checkAndIssue(int action, int slot) {
        int count = 0;

        if (!sprites2[slot].team) {
            return;
        }

        if (action == 5) {
            // Action 5 is issued only when count / tileOrder[1] beats Fighter.bestScore, which
            // is raised to that value.
            count = playerStat(0, sprites2[slot].rosterIndex, sprites2[slot].team);

            int kills;
            if ((kills = count / tileOrder[1]) > Fighter.bestScore)
                Fighter.bestScore = kills;
            else
                return;
        } else if (action == 6) {
            count = playerStat(15, sprites2[slot].rosterIndex, sprites2[slot].team);

            // Actions 6..9 fire only on a positive multiple of their divisor: with divisor 5,
            // counts 5 and 10 fire and 7 does not.
            if (count % tileOrder[3] != 0 || count <= 0) {
                return;
            }
        } else if (action == 7) {
            count = playerStat(18, sprites2[slot].rosterIndex, sprites2[slot].team);

            if (count % tileOrder[5] != 0 || count <= 0) {
                return;
            }
        } else if (action == 8) {
            count = playerStat(17, sprites2[slot].rosterIndex, sprites2[slot].team);

            if (count % tileOrder[7] != 0 || count <= 0) {
                return;
            }
        } else if (action == 9) {
            count = playerStat(16, sprites2[slot].rosterIndex, sprites2[slot].team);

            if (count % tileOrder[9] != 0
                || count <= 0
            ) {
                return;
            }
        }

        findBestTarget(slot, action);

        animPhase = 0;

        // The slot field encodes an inactive actor as index + 15.
        addQueueEntry(action,
            sprites2[slot].team ? sprites2[slot].rosterIndex : sprites2[slot].rosterIndex + 15,
            count,
            pairBuffer[0],
            pairBuffer[1]
        );
    }

    private static void findBestTarget(int candidate, int excluded) {
        int bestType = -1;
        int bestScore = -1;

        for (int t = 0; t < 5; t++) {

            if (t != excluded) {
                int score = playerStat(t, sprites2[candidate].rosterIndex, sprites2[candidate].team);

                // Any score whose quotient exceeds -1 qualifies, including 0, and later types
                // overwrite earlier ones. The odd tileOrder entries must be nonzero.
                if (-1 < score / tileOrder[t * 2 + 1]) {
                    bestType = t;
                    bestScore = score;
                }
            }
        }

        pairBuffer[0] = bestType;
        pairBuffer[1] = bestScore;
    }

  private static void drawMatchHud() {
    if (activeIndex >= 0) {
      if (!((activeIndex > 24) && (activeIndex < 800))
          && !(activeIndex > 824)) {
        // Valid ranges are 0 to 24 and 800 to 824; anything else ends the effect. The sprite is
        // visible 5 ticks out of every 8, giving a blink.
        if (activeIndex % 8 < 5) {
          drawAnimatedSprite(19,
              activeIndex < 800 ? 33 + (codeLength / 5)
                  : 38 + (codeIndex % 5),
              frameTick, 200, 250, 0, 0);
        }

        activeIndex++;
      } else {
        activeIndex = -1;
      }
    }

    Gauge gauge = sprites[10];
    if (!flagJ && (screenId == 5) && (gameMode <= 4)) {
      int leftVal = timePart(0);
      int rightVal = timePart(1);
      int hpVal = hpMax;
      int kval = elapsedMs / 1000;
      if ((byteBuffer2[8] == 0) && flagAb && !flagX
          && controller.isAirborne() && (kval <= 5) && cellPadY == -1) {
        // Setting cursorRow first makes the value 5 skip the one-tick blank frame 10 and show its
        // digit at once.
        if (kval == 5) {
          cursorRow = kval;
        }

        sprites[19].drawEntryGroup(graphics, 54, 0, 14, 236, 0, 0, 0,
            0, -1);
        // When the shown number changes, blank frame 10 is drawn for one tick before the new
        // digit.
        if (kval != cursorRow) {
          gauge.drawFrame(graphics, 10, 35, 253, 0,
              0, 0, 0, -1);
          cursorRow = kval;
        } else {
          gauge.drawFrame(graphics, kval % 10, 35, 253, 0, 0, 0,
              0, -1);
        }
      } else {
        if ((leftVal == 0) && (rightVal <= 15)) {
          sprites[19].drawEntryGroup(graphics, 54, 0, 14, 236, 0, 0, 0,
              0, -1);
          if (rightVal != cursorRow) {
            gauge.drawFrame(graphics, 10, 35, 253, 0,
                0, 0, 0, -1);
            cursorRow = rightVal;
          } else {
            // Two-digit time uses x 27 and 44; single digits are drawn centred at 35.
            gauge.drawFrame(graphics, rightVal / 10, 27, 253, 0,
                0, 0, 0, -1);
            gauge.drawFrame(graphics, rightVal % 10, 44, 253, 0,
                0, 0, 0, -1);
          }
        } else {
          if ((hpVal <= 8) && (byteBuffer2[2] == 0)) {
            sprites[19].drawEntryGroup(graphics, 54, 0, 14, 236, 0, 0, 0,
                0, -1);
            if (hpVal != cursorRow) {
              gauge.drawFrame(graphics, 10, 35, 253, 0,
                  0, 0, 0, -1);
              cursorRow = hpVal;
            } else {
              gauge.drawFrame(graphics, hpVal % 10, 35, 253, 0, 0,
                  0, 0, -1);
            }
          }
        }
      }
    }

    if (cellPadY >= 0) {
      // While a cell sequence plays, only achievements 7 and 8 survive; any other pending one is
      // dropped.
      if ((achievementCount != 7) && (achievementCount != 8)) {
        achievementCount = -1;
      }

      int pX = cellPadY;
      drawAnimatedSprite(13, cellPadY, animFrame2, 120, 160, 0, 0);
      animFrame2++;
      if (animFrame2 >= sprites[13].getGroupLength(cellPadY)) {
        // Remaining count is this side's itemCounts minus the first 15 inventory slots holding 3.
        // Example: 8 with three such slots gives 5, which fails the pY > 5 test below.
        int pY = itemCounts[activeSlot < 5 ? cursorX3 : cursorY5];
        for (int j = 0; j < 15; j++) {
          if (inventory[j] == 3) {
            pY--;
          }
        }

        boolean pWin = false;
        if (cellPadY == 9) {
          carryCount = 9;
          confirmState = 1;
          if (gameMode == 8) {
            sprites2[0].setState(32);
            sprites2[0].subState = 104;
            resetCounters();
          } else {
            flagJ = true;
            choosePlayerMessage();
          }

          animFrame3 = 50;
          animFrame2 = 0;
          cellPadY = -1;
        } else if ((cellPadY >= 4) && (cellPadY <= 6)
            && (playerStat(19, sprites2[activeSlot].rosterIndex,
            sprites2[activeSlot].team) >= 6) && (pY > 5)) {
          pWin = true;
          // Unit indices 0 to 14 are the player side and 15 to 29 the other side. The same offset
          // is used for actorsB and the queue argument.
          addQueueEntry(4,
              sprites2[activeSlot].team
                  ? sprites2[activeSlot].rosterIndex
                  : (sprites2[activeSlot].rosterIndex + 15), 0, 0,
              0);
          sprites2[activeSlot].enrageFlag = true;
          actorsB[sprites2[activeSlot].team
              ? sprites2[activeSlot].rosterIndex
              : (sprites2[activeSlot].rosterIndex + 15)].enrageFlag = true;
          if (sprites2[activeSlot].team) {
            if (inventory[activeSlot] == 1) {
              int pZ = 0;
              // Frees the pairing: finds the kind-2 queue entry whose first argument is
              // activeSlot, clears both paired inventory slots and marks the entry free (kind 0).
              // The slot is then set to 4 whether or not a pair was found.
              while (pZ < 15) {
                if ((columnNames[(pZ * 5)] == 2)
                    && (columnNames[(pZ * 5) + 1] == activeSlot)) {
                  int pW = columnNames[(pZ * 5) + 2];
                  inventory[pW] = 0;
                  inventory[activeSlot] = 0;
                  columnNames[(pZ * 5)] = 0;
                  break;
                }

                pZ++;
              }
            }

            inventory[activeSlot] = 4;
          }

          cellPadY = 10;
          animFrame2 = 0;
          animPhase = 0;
        } else {
          if (cellPadY == 10) {
            if (sprites2[activeSlot].team) {
              setFlow(7);
            } else {
              // activeSlot - 5 + 15 maps slot 5 to unit 15, the first index of the other side.
              int pU = pickFreeSlot(activeSlot - 5 + 15);
              addQueueEntry(2, activeSlot - 5 + 15, pU, 0, 0);
              fadeLevel = activeSlot;
              dispatchAction(activeSlot, 35);
              cellCount = cellPadY;
            }

            animFrame2 = 0;
            cellPadY = -1;
          } else {
            fadeLevel = activeSlot;
            dispatchAction(activeSlot, 35);
            cellCount = cellPadY;
            animFrame2 = 0;
            cellPadY = -1;
          }
        }

        // Tests pX, the sequence number saved before cellPadY was reassigned above. Sequence 4
        // always passes. Sequences 5 and 6 need the side's candidates entry to be at least 5 below
        // difficulty 4, or at least 4 from difficulty 4 up.
        if ((pX >= 4) && (pX <= 6)
            && ((candidates[25 + difficulty
            + (sprites2[activeSlot].team ? 0 : 31)]
            >= ((difficulty < 4) ? 5 : 4))
            || (pX == 4))) {
          // Without a win the flow switches and the sequence ends. With a win cellPadY stays 10,
          // so sequence 10 plays next.
          if (!pWin) {
            setFlow(3);
            cellPadY = -1;
          } else {
            pendingSound = activeSlot;
          }

          animFrame2 = 0;
        }
      }
    } else {
      if (achievementCount >= 0) {
        // In mode 32, or mode 16 while busy, only achievement 14 is allowed to play.
        if ((achievementCount != 14)
            && ((gameMode == 32)
            || ((gameMode == 16) && (busyFlag != 0)))) {
          achievementCount = -1;
        } else {
          drawAnimatedSprite(14, achievementCount, animFrame2, 120,
              160, 0, 0);
          animFrame2++;
          if (animFrame2 >= sprites[14].getGroupLength(achievementCount)) {
            if ((achievementCount == 7) || (achievementCount == 8)) {
              if (gameMode <= 4) {
                confirmState = 2;
                changeScreen(31, 0);
                // The best team is picked once; -1 marks it as not yet computed.
                if (cachedIndex == -1) {
                  cachedIndex = pickBestPlayer(cursorX3, false,
                      gameMode == 4);
                }

                if (gameMode == 4) {
                  int pV = findTileIndex(currentIndex, cursorX3);
                  short pU = candidates[(activeSide == cursorX3
                      ? 0 : 31)];
                  storePair(pV, pU,
                      candidates[(activeSide == cursorX3
                          ? 31 : 0)]);
                  playOtherGames(currentIndex, cursorX3);
                  hudLimit = currentIndex;
                  setCurrentDay(currentIndex + 1);
                }

                saveOrLoad(true);
              } else if ((gameMode == 16) || (gameMode == 8)) {
                if (autoPlay || (achievementCount != 8)) {
                  if (autoPlay) {
                    comboCount2 = (achievementCount == 7)
                        ? fadeStep : endSlot;
                  }

                  changeScreen(9, 0);
                } else {
                  changeScreen(8, 0);
                  screenId = 51;
                  resetInput();
                }
              }
            }

            achievementCount = -1;
            animFrame2 = 0;
          }
        }
      }
    }

    if (flagJ) {
      // animFrame3 is saved, lowered by 5 only for the visibility test, then restored, so the
      // popup text shows while animFrame3 is above 5 and the countdown itself never advances here.
      int pZ = animFrame3;
      animFrame3 -= 5;
      if (animFrame3 > 0) {
        showItem(-1, 50, 0);
        if (!clipActive) {
          drawingPopup = true;
          drawTextAt(expandPlaceholders(bannerX), 50, 1,
              false);
          drawingPopup = false;
        }
      }

      animFrame3 = pZ;
      runScript(50, true);
      // While bonusReady is false a key press only copies bonusB into bonusA. Once it is true the
      // banner closes, and in modes up to 4 after sequence 9 the flow advances.
      if (hasPendingFlag(2105360)) {
        if (!bonusReady) {
          bonusA = bonusB;
        } else {
          if ((carryCount == 9) && (gameMode <= 4)) {
            setFlow(1);
          }

          flagJ = false;
          carryCount = -1;
        }
      }
    }

    awaitingInput = true;
    if (gameMode < 8) {
      int pU = pickNextEntry();
      if (pU >= 0 && bytesWritten > 1000L) {
        int pY = 0;
        // packed positions hold x in the low and y in the high 16 bits
        int pPos = packedItemPosition(20, 1);
        short pKind = columnNames[pU * 5];
        // Kind-3 entries block input while they show; with no entry, input is always allowed.
        awaitingInput = (pKind != 3);
        // Slide timeline for the queue banner. Phases 0 to 3 sit at offset 50. Phases 4 to 8 rise
        // 12 per tick (50, 38, 26, 14, 2). Phases 9 to 40 hold at 1. Phases 41 to 45 drop again
        // (13 to 61). At 46 the entry is freed and animPhase wraps to 0 after the increment below.
        if (animPhase < 4) {
          pY = 50;
        } else if ((animPhase >= 4) && (animPhase <= 8)) {
          pY = 50 - (12 * (animPhase - 4));
        } else if ((animPhase > 8) && (animPhase <= 40)) {
          pY = 1;
        } else if ((animPhase > 40) && (animPhase < 46)) {
          pY = (12 * (animPhase - 40)) + 1;
        } else if (animPhase >= 46) {
          pY = 50;
          animPhase = -1;
          columnNames[pU * 5] = 0;
        }

        drawAnimatedSprite(19, 52, 0L,
            pPos & 0xffff,
            ((pPos & 0xffff0000) >> 16)
                + pY, 0, 0);
        animPhase++;
        if (pY != 0) {
          int pX = (activeSide == cursorX3) ? cursorY5
              : cursorX3;
          int pW = activeSide;
          int pV;
          int pT;
          int aN = (activeSide == cursorX3) ? 31 : 0;
          int pS = (activeSide == cursorX3) ? 0 : 31;
          // Before phase 20 the old HUD values are shown. From phase 20 the new candidates values
          // are shown and copied into hudLeft and hudRight, so the score change lands mid-banner.
          if (animPhase < 20) {
            pV = ((activeSide == cursorX3) ? hudRight : hudLeft);
            pT = ((activeSide == cursorX3) ? hudLeft : hudRight);
          } else {
            pV = candidates[aN];
            pT = candidates[pS];
            hudLeft = candidates[0];
            hudRight = candidates[31];
            cursorColumn = -1;
          }

          int pPos2 = packedItemPosition(20, 2);
          drawTextAtSized(
              labelsB[pX * 3 + 1],
              20, 2,
              pPos2 & 0xffff,
              pY
                  + ((pPos2 & 0xffff0000) >> 16),
              false);
          int pPos4 = packedItemPosition(20, 4);
          drawTextLine(new StringBuffer().append(
              "").append(pV).toString(),
              pPos4 & 0xffff,
              pY + ((pPos4 & 0xffff0000) >> 16),
              20512);
          int pPos3 = packedItemPosition(20, 3);
          drawTextAtSized(
              labelsB[pW * 3 + 1],
              20, 3,
              pPos3 & 0xffff,
              pY
                  + ((pPos3 & 0xffff0000) >> 16),
              false);
          int pPos5 = packedItemPosition(20, 5);
          drawTextLine(new StringBuffer().append(
              "").append(pT).toString(),
              pPos5 & 0xffff,
              pY + ((pPos5 & 0xffff0000) >> 16),
              20512);
          int pPos7 = packedItemPosition(20, 7);
          drawTextLine(new StringBuffer().append(
              "").append(hpMax).toString(),
              pPos7 & 0xffff,
              pY + ((pPos7 & 0xffff0000) >> 16),
              24608);
          Object pR = null;
          // cursorColumn is reset to -1 from phase 20 on (set just above in the same frame), so
          // this flash actually plays only in phases 17 to 19, frames 1 to 3. The clip is restored
          // to the full 240x320 screen right after.
          if ((animPhase > 16) && (animPhase < 24) && (cursorColumn != -1)) {
            int pQ = 0;
            if (activeSide == cursorX3) {
              pQ = (cursorColumn == 1) ? 14 : 15;
            } else {
              pQ = (cursorColumn == 1) ? 15 : 14;
            }

            int pP = packedItemPosition(20, pQ);
            int pSize = packedItemCoords(20, pQ);
            graphics.setClip(
                pP & 0xffff,
                (pP & 0xffff0000) >> 16,
                pSize & 0xffff,
                (pSize & 0xffff0000) >> 16);
            drawSprite(-1, animPhase - 16, 20, pQ + 2);
            graphics.setClip(0, 0, 240, 320);
          }

          if (pKind == 1) {
            int pP = packedItemPosition(20, 8);
            // Difficulties above 4 share message 432.
            drawTextAtSized(messages[428 + (difficulty <= 4 ? difficulty : 4)],
                20, 8,
                pP & 0xffff,
                ((pP & 0xffff0000) >> 16) + pY,
                false);
            int pQ = packedItemPosition(20, 9);
            drawTextLine(statusText,
                pQ & 0xffff,
                ((pQ & 0xffff0000) >> 16) + pY,
                24576);
          } else if (pKind == 3) {
            int pL = positions[columnNames[(pU * 5) + 1]];
            int pK = positions[columnNames[(pU * 5) + 2]];
            // Names come from textData[0] for units below 15 and textData[1] otherwise, with the
            // index rebased by 15. Each table holds big-endian 16-bit entries from byte 12, so
            // unit 17 reads bytes 16 and 17 of textData[1].
            int pJ = (pL < 15) ? 1 : 0;
            int pP = packedItemPosition(20, 10);
            drawAnimatedSprite(19, 31, frameTick,
                pP & 0xffff,
                ((pP & 0xffff0000) >> 16)
                    + pY,
                0, 0);
            int pQ = packedItemPosition(20, 12);
            drawTextLine(labels2[readUShortBE(
                textData[(pJ != 0) ? 0 : 1],
                12 + (2 * (pL - ((pJ != 0) ? 0 : 15))))],
                pQ & 0xffff,
                ((pQ & 0xffff0000) >> 16)
                    + pY,
                2);
            int pM = packedItemPosition(20, 11);
            drawAnimatedSprite(19, 30, frameTick,
                pM & 0xffff,
                ((pM & 0xffff0000) >> 16)
                    + pY,
                0, 0);
            int pN = packedItemPosition(20, 13);
            drawTextLine(labels2[readUShortBE(
                textData[(pJ != 0) ? 0 : 1],
                12 + (2 * (pK - ((pJ != 0) ? 0 : 15))))],
                pN & 0xffff,
                ((pN & 0xffff0000) >> 16)
                    + pY,
                2);
          } else if (pKind == 4) {
            int pN;
            int pJ = ((pN = columnNames[(pU * 5) + 1]) < 15)
                ? 1 : 0;
            int pP = packedItemPosition(20, 10);
            drawTextLayout(new StringBuffer().append(labels2[readUShortBE(
                textData[(pJ != 0) ? 0 : 1],
                12 + (2 * (positions[pN] - ((pJ != 0)
                    ? 0 : 15))))]).append(" ").append(
                messages[426]).toString(),
                pP & 0xffff,
                ((pP & 0xffff0000) >> 16)
                    + pY,
                0,
                (240 - (pP & 0xffff) - 10));
          } else if ((pKind == 5) || (pKind == 6) || (pKind == 7) || (pKind == 8)
              || (pKind == 9)) {
            int pO;
            int pN;
            int pM;
            int pL;
            int pK;
            pO = columnNames[(pU * 5) + 1];
            pN = columnNames[(pU * 5) + 2];
            pM = columnNames[(pU * 5) + 3];
            pL = columnNames[(pU * 5) + 4];
            pK = (pO < 15) ? 1 : 0;
            String pG;
            pG = (pKind == 5)
                ? new StringBuffer().append(" ").append(
                messages[427]).toString()
                : (pKind == 6)
                    ? new StringBuffer().append(" ").append(
                    messages[422]).toString()
                    : (pKind == 7)
                        ? new StringBuffer().append(" ").append(
                        messages[425]).toString()
                        : (pKind == 8)
                            ? new StringBuffer().append(" ").append(
                            messages[424]).toString()
                            : new StringBuffer().append(" ").append(
                            messages[423]).toString();
            // Any exception while building this text skips drawing the entry for this frame.
            try {
              pG = new StringBuffer()
                  .append(labels2[readUShortBE(
                      textData[(pK
                          != 0) ? 0 : 1],
                      12 + (2 * (positions[pO] - ((pK
                          != 0) ? 0 : 15))))])
                  .append(pG).append(pN).toString();
              // The extra name and amount are appended only when the fourth argument is positive.
              if (pL > 0) {
                pG = new StringBuffer().append(pG).append(" ").append(
                    messages[soundIds[pM]]).append(
                    " ").append(pL).toString();
              }

              int pP = packedItemPosition(20, 10);
              drawTextLayout(pG,
                  pP & 0xffff,
                  ((pP & 0xffff0000) >> 16)
                      + pY,
                  0,
                  (240 - (pP & 0xffff) - 10));
            } catch (Exception fontclr) {
            }
          }
        }
      }

      if ((pU < 0)
          && ((sprites2[focusUnit].stateTime == 2)
          || (sprites2[focusUnit].stateTime == 131072))) {
        sprites[19].drawEntryGroup(graphics, 55, 0, 134, 304, 0, 0, 0,
            0, -1);
        // Bar start moves right as guardLevel falls. Example: baseSpeed 100, guardLevel 25 gives
        // x = 134 + 78 = 212 inside the 104-pixel track.
        setClipRect(graphics, 134 + ((Fighter.baseSpeed
                - sprites2[focusUnit].guardLevel) * 104) / Fighter.baseSpeed,
            304, 104, 16);
        sprites[19].drawEntryGroup(graphics, 56, 0, 134, 304, 0, 0, 0,
            0, -1);
        setClipRect(graphics, 0, 0, 240, 320);
        drawTextLine(labels2[readUShortBE(textData[0],
            12 + (sprites2[focusUnit].groupIndex * 2))],
            186, 307, 16);
      }
    }

    if ((activeLevel >= 0) && (achievementCount == -1) && (busyFlag == 0)) {
      // Values from 1000 play frames of group 15 indexed from 1000. Lower values play group 13
      // first, then hold on the results screen.
      if (activeLevel >= 1000) {
        if ((activeLevel - 1000) >= sprites[22].getGroupLength(15)) {
          activeLevel = -1;
        } else {
          drawSprite(15, activeLevel - 1000, 48, 0);
          activeLevel++;
        }
      } else if (activeLevel >= sprites[22].getGroupLength(13)) {
        drawSprite(14, 0, 48, 0);
        runScript(48, false);
        drawTextAt(sprites2[0].subState != 113
            ? labels2[fadeStep]
            : labels2[endSlot], 48, 7, false);
        // Result fields appear staggered by counter value: counts at 15, 20 and 25, bonus at 30.
        // If group 13 is longer than these, they all appear together.
        if (activeLevel >= 30) {
          // Two digits sit at x 200 and 217; a single digit is centred at 208.
          if (Fighter.stageBonus >= 10) {
            sprites[10].drawFrame(graphics, Fighter.stageBonus / 10, 200,
                291, 0, 0, 0, 0, 0);
            sprites[10]
                .drawFrame(graphics, Fighter.stageBonus % 10, 217, 291, 0, 0, 0, 0, 0);
          } else {
            sprites[10]
                .drawFrame(graphics, Fighter.stageBonus % 10, 208, 291, 0, 0, 0, 0, 0);
          }
        }

        if (activeLevel >= 15) {
          drawTextAt(new StringBuffer().append(
              "").append(Fighter.stageCounts[12]
              + Fighter.stageCounts[15]).toString(),
              48, 2, false);
        }

        if (activeLevel >= 20) {
          drawTextAt(new StringBuffer().append("").append(
              Fighter.stageCounts[13]).toString(), 48, 4,
              false);
        }

        if (activeLevel >= 25) {
          drawTextAt(new StringBuffer().append("").append(
              Fighter.stageCounts[14]).toString(), 48, 6,
              false);
        }

        activeLevel++;
      } else {
        drawSprite(13, activeLevel, 48, 0);
        activeLevel++;
      }
    }

    drawPopup();
  }

  private static void drawPopup() {
    if (actorScreenX >= 0) {
      runScript(54, true);
      if (!clipActive) {
        // Below 10 uses message 349, 10 to 29 uses 350, 30 and up uses 0.
        drawTextAt(messages[actorScreenX < 10 ? 349
            : (actorScreenX >= 30) ? 0 : 350], 54, 3,
            false);
      }
    }
  }

  /**
   * -1 always clears. While achievement 7 or 8 plays, or sequence 9 plays, only 7 or 8 may replace
   * it; everything else is ignored. An accepted request restarts the frame counter.
   */
  public static void setMenu(int x) {
    if (x == -1) {
      achievementCount = x;
    } else if ((achievementCount == 7) || (achievementCount == 8) || (
        (cellPadY == 9) && (x != 7) && (x != 8))) {
    } else {
      achievementCount = x;
      animFrame2 = 0;
    }
  }

  private static void drawIdleEffects() {
    int pI = 0;
    int cO = 1;
    if (!sprites2[0].isRightSide) {
      pI = 1;
      cO = 0;
    }

    // Each side's effect is laid out only every third tick. The side on the left is handled first,
    // chosen by isRightSide of unit 0.
    if (!enabledFlags[pI] || (frameTick % 3 != 0)) {
    } else {
      changeMeter(pI == 0, -1);
    }

    if (!enabledFlags[cO] || (frameTick % 3 != 0)) {
    } else {
      changeMeter(cO == 0, -1);
    }

    setClipRect(graphics, 0, 0, 240, 320);
  }

   // Adjusts a side's power meter; filling or emptying it refreshes that side's five fighters.
   static void changeMeter(boolean player, int delta) {
      if (!wasPressed) {
         return;
      } else if (screenId == 5 && (flagX || delta >= 0)) {
         // The player uses meter slot 0 and fighters 0 to 4. The rival uses slot 1 and fighters 5
         // to 9.
         int slot = player ? 0 : 1;
         int start = player ? 0 : 5;
         int end = player ? 4 : 9;
         // While the meter is not yet full, changes move it within 0..100. Reaching 100 locks it
         // full and refreshes that side's fighters once.
         if (!enabledFlags[slot]) {
            meterValues[slot] += delta;
            if (meterValues[slot] >= 100) {
               meterValues[slot] = 100;
               enabledFlags[slot] = true;

               for (int k = start; k <= end; k++) {
                  sprites2[k].refreshPowerState();
               }
            } else if (meterValues[slot] < 0) {
               meterValues[slot] = 0;
            }
         } else if (delta < 0) {
            meterValues[slot] += delta;
            if (meterValues[slot] <= 0) {
               meterValues[slot] = 0;
               enabledFlags[slot] = false;

               for (int k = start; k <= end; k++) {
                  sprites2[k].refreshPowerState();
               }
            }
         }
      }
   }

   /**
    * Starts a new phase by clearing the press counters. Phase 0 keeps the previous gestureSlot.
    */
   static void setPhase(int phase) {
      animationFrame = phase;
      frameIndex = 0;
      animTick = 0;
      blinkTimer = 0;
      bossPhase2 = 0;
      if (animationFrame == 0) {
         return;
      } else {
         // gestureSlot must stay at 15 or above, because updateAttack indexes rowOffsets and
         // highBounds with gestureSlot - 15.
         gestureSlot = animationFrame == 3
            ? (gameMode != 64 ? (Fighter.modeFlag == 1 && flagK ? 15 : 17) : 21)
            : 15 + pauseTimer;
      }
   }

   /**
    * Holding key 256 charges animTick, and releasing it judges the charge. A value strictly
    * between rowOffsets and highBounds for the slot gives frameIndex 1, and anything else gives
    * frameIndex 2 and starts bombTimer.
    */
   static void updateAttack() {
      if (animationFrame == 1 || animationFrame == 2) {
         if (!hasRoundFlag(256)) {
            if (frameIndex == 0) {
               // Release undoes the last frame's increment, so a charge that read 8 while held is
               // judged as 7.
               if (animTick > 0) {
                  animTick--;
               }

               frameIndex = animTick > rowOffsets[gestureSlot - 15] && animTick < highBounds[gestureSlot - 15] ? 1 : 2;
               if (frameIndex == 2) {
                  bombTimer = 3;
               }

               // bossPhase2 then counts down from 4 over the following frames.
               bossPhase2 = 4;
            }

            Fighter.indicator = -1;
         }

         // The window test here mirrors the release test, so indicator 2 shows exactly when a
         // release would give frameIndex 1.
         if (hasRoundFlag(256)) {
            if (frameIndex == 0) {
               animTick++;
               Fighter.indicator = animTick > rowOffsets[gestureSlot - 15] && animTick < highBounds[gestureSlot - 15] ? 2 : 1;
            }

            // Holding to 16 forces the out-of-window result and pins animTick at 15.
            if (animTick >= 16) {
               bombTimer = 3;
               Fighter.indicator = -1;
               frameIndex = 2;
               bossPhase2 = 4;
               animTick = 15;
            }
         }

         if (bossPhase2 > 0) {
            bossPhase2--;
         }
      }
   }

   private static void updateTitle() {
      runScript(53, true);
      if (hasPendingFlag(1048576)) {
         changeScreen(19, 0);
      } else if (hasPendingFlag(2105360)) {
         deathTimer = -1;
         // cursorIndex 0 and 1 reassign gameMode below. Any other round keeps 16 with no cursor
         // setup.
         gameMode = cursorIndex == 0 ? 32 : 16;
         if (cursorIndex == 0) {
            gameMode = 32;
            cursorX3 = 0;
            cursorY5 = 1;
            flipped = true;
         } else if (cursorIndex == 1) {
            gameMode = 16;
            busyFlag = 13;
            fadeStep = pickOpponent(1);
            cursorX3 = findPageIndex(fadeStep);

            // Rerolls until cursorY5 differs from cursorX3, so the two picks are never the same.
            do {
               cursorY5 = Entity.randomRange(0, 30);
            } while (cursorX3 == cursorY5);

            flipped = true;
         }

         changeScreen(25, 0);
      } else {
         moveCursorVertical();
      }
   }

   private static void updateResults() {
      runScript(16, true);
      // Default text applies to every mode not listed, including 2 and 32.
      int msgIndex = 73;
      if (gameMode == 1) {
         msgIndex = 74;
      } else if (gameMode == 4) {
         msgIndex = 75;
      } else if (gameMode == 16) {
         msgIndex = 230;
      }

      // Each mode sets its own flag byte in saveBuffer before saveOrLoad runs.
      drawTextAt(messages[msgIndex], 16, 9, false);
      if (hasPendingFlag(2105360)) {
         if (gameMode == 16) {
            saveBuffer[10] = 1;
         } else if (gameMode == 2) {
            saveBuffer[6] = 1;
         } else if (gameMode == 1) {
            saveBuffer[7] = 1;
         } else {
            saveBuffer[8] = 1;
         }

         saveOrLoad(true);
         // The finished selection is stashed in endingBoost, delayTicks and cheatsOn, and the mode in
         // deathTimer, before gameMode may be replaced by 32. A deathTimer other than -1 later
         // enables the skip key in updateScene.
         if (cursorIndex == 0) {
            endingBoost = cursorX3;
            delayTicks = cursorY5;
            deathTimer = gameMode;
            cheatsOn = flipped;
            if (gameMode == 16) {
               busyFlag = 13;
            } else {
               gameMode = 32;
               cursorX3 = 0;
               cursorY5 = 1;
               flipped = true;
            }
         }

         changeScreen(25, 0);
         Sound.playEffect(13);
      }

      // Runs on the confirm frame too, after changeScreen.
      moveCursorVertical();
   }

   // Enters the given scene step and marks the fighters it involves for refresh.
   private static void setScene(int scene, int target) {
      animFrame3 = 0;
      busyFlag = scene;
      flagM = false;
      int refreshTarget = 0;
      int refreshAll = 0;
      int refreshOthers = 0;
      if (busyFlag == 1) {
         refreshAll = 1;
      } else if (busyFlag == 2) {
         refreshTarget = 1;
         Fighter.controlFlags &= -2;
         Fighter.controlFlags &= -3;
      } else if (busyFlag == 3) {
         refreshTarget = 1;
         Fighter.controlFlags &= 0;
         Fighter.controlFlags |= 1;
      } else if (busyFlag == 4) {
         refreshOthers = 1;
         Fighter.controlFlags &= -2;
         Fighter.controlFlags |= 2;
         Fighter.controlFlags &= -9;
         Fighter.controlFlags &= -33;
      } else if (busyFlag == 5) {
         refreshTarget = 1;
         Fighter.controlFlags |= 8;
      } else if (busyFlag == 6) {
         sprites2[target].visible = true;
         refreshOthers = 1;
         Fighter.controlFlags |= 32;
         Fighter.controlFlags &= -9;
      } else if (busyFlag == 7) {
         refreshOthers = 1;
         Fighter.controlFlags &= -33;
      } else if (busyFlag == 9) {
         refreshAll = 1;
         sprites2[5].startCharge();
      } else if (busyFlag == 10) {
      } else if (busyFlag == 11) {
         sprites2[0].setAnimation(185, sprites2[0].facing);
         Fighter.comboStep = 0;
         Fighter.comboCount = 0;
         Fighter.endFlag = false;
         Fighter.controlFlags &= -2;
         refreshOthers = 1;
      } else if (busyFlag == 12) {
         refreshTarget = 1;
         refreshOthers = 1;
      } else if (busyFlag == 14) {
         refreshTarget = 1;
      }

      if (refreshAll != 0) {
         for (int j = 0; j <= 9; j++) {
            sprites2[j].visible = true;
         }

         controller.visible = true;
      }

      if (refreshTarget != 0) {
         sprites2[target].visible = true;
         // Refreshed fighters show animation 1 when inMatch, otherwise 0.
         sprites2[target].setAnimation(sprites2[target].inMatch ? 1 : 0, sprites2[target].facing);
      }

      if (refreshOthers != 0) {
         for (int j = 0; j <= 9; j++) {
            if (j != target) {
               sprites2[j].visible = true;
               sprites2[j].setAnimation(sprites2[j].inMatch ? 1 : 0, sprites2[j].facing);
            }
         }
      }
   }

   /**
    * Sets flagM as well, so the current step moves from waiting for input to waiting for fighters
    * to settle.
    */
   private static void clearSceneFlags() {
      flagM = true;

      for (int i = 0; i <= 9; i++) {
         sprites2[i].visible = false;
      }

      controller.visible = false;
   }

   /**
    * busyFlag is the step number. With flagM false the step waits for its prompt input, and with
    * flagM true it waits for fighters to finish before calling setScene for the next step. Each
    * advance marks fighter 2 dirty first.
    */
   private static void updateScene() {
      flagX = false;
      int showResult = 0;
      if (busyFlag == 0) {
         if (controller.step != 0) {
            sprites2[2].visible = true;
            flagL = true;
            setScene(1, 0);
         }
      } else if (busyFlag == 1) {
         if (!flagM && hasPendingFlag(8208)) {
            showResult = 1;
         } else if (flagM && sprites2[1].flags == 0 && sprites2[1].inMatch) {
            sprites2[2].visible = true;
            setScene(2, 1);
         }
      } else if (busyFlag == 2) {
         sprites2[1].visible = false;
         if (!flagM) {
            if (sprites2[1].posX > 92160) {
               showResult = 1;
            }
         } else {
            sprites2[2].visible = true;
            setScene(3, 1);
         }
      } else if (busyFlag == 3) {
         if (!flagM && hasPendingFlag(8208)) {
            showResult = 1;
         } else if (flagM && sprites2[0].flags == 0 && sprites2[0].inMatch) {
            sprites2[2].visible = true;
            setScene(4, 0);
         }
      } else if (busyFlag == 4) {
         if (!flagM && controller.hasFlag(36)) {
            showResult = 1;
            flagL = false;
         } else if (flagM && sprites2[5].flags == 0 && sprites2[5].inMatch && sprites2[5].posX < 73920) {
            sprites2[2].visible = true;
            flagL = true;
            setScene(5, 5);
         }
      } else if (busyFlag == 5) {
         if (!flagM && sprites2[0].kind == 159) {
            sprites2[0].attackCode = -1;
            flagM = true;
         } else if (flagM) {
            sprites2[2].visible = true;
            setScene(6, 5);
         }
      } else if (busyFlag == 6) {
         if (!flagM) {
            if (hasPendingFlag(8208) && !clipActive) {
               sprites2[0].visible = false;
            }

            if (sprites2[0].inMatch) {
               showResult = 1;
               flagL = false;
            }
         } else if (flagM) {
            // Sends fighters 0, 1 and 2 to fixed spots with state 19. Step 7 follows only once
            // fighter 0 reports ready.
            if (sprites2[0].inMatch && sprites2[0].flags == 0) {
               sprites2[0].setState(19);
               sprites2[0].targetX = 153720;
               sprites2[0].targetY = 55808;
               sprites2[0].ready = false;
               sprites2[1].setState(19);
               sprites2[1].targetX = 110400;
               sprites2[1].targetY = 48960;
               sprites2[1].ready = false;
               sprites2[2].setState(19);
               sprites2[2].targetX = 110400;
               sprites2[2].targetY = 62400;
               sprites2[2].ready = false;
            } else if (sprites2[0].flags == 19 && sprites2[0].ready) {
               sprites2[2].visible = true;
               flagL = true;
               setScene(7, 0);
               sprites2[0].setState(0);
            }
         }
      } else if (busyFlag == 7) {
         if (!flagM && hasRoundFlag(256)) {
            sprites2[0].visible = false;
            controller.visible = false;
         }

         if (controller.isTurning()) {
            flagM = true;
            flagL = false;
         }

         if (flagM) {
            if (controller.hasFlag(4096)) {
               sprites2[5].visible = false;
               sprites2[6].visible = false;
            }

            if (sprites2[6].posX < 92160) {
               sprites2[6].visible = true;
               sprites2[6].setAnimation(0, sprites2[6].facing);
            }

            if (sprites2[5].posX < 73920 && sprites2[5].inMatch && sprites2[5].flags == 0) {
               sprites2[5].visible = true;
               sprites2[6].visible = true;
               sprites2[5].setAnimation(1, sprites2[5].facing);
               sprites2[6].setAnimation(0, sprites2[6].facing);
               sprites2[0].attackCode = -1;
               Fighter.roundOver = true;
               if (sprites2[0].kind == 159) {
                  sprites2[2].visible = true;
                  flagL = true;
                  setScene(9, 0);
               }
            }
         }
      } else if (busyFlag == 9) {
         // lockFlag is set every frame until the prompt is answered.
         if (!flagM) {
            sprites2[5].lockFlag = 1;
            if (hasPendingFlag(256) && !clipActive) {
               sprites2[0].visible = false;
               sprites2[5].visible = false;
               controller.visible = false;
               flagM = true;
               flagL = false;
            }
         } else if (sprites2[0].inMatch && sprites2[0].flags == 0) {
            sprites2[1].visible = false;
            sprites2[5].visible = true;
            sprites2[5].setAnimation(0, sprites2[5].facing);
            sprites2[0].setState(19);
            sprites2[0].targetX = 159420;
            sprites2[0].targetY = 55680;
            sprites2[0].ready = false;
            dead = false;
         } else if (sprites2[0].ready && sprites2[0].inMatch && !dead) {
            // Only with the ball the first branch saw: an inbound's walk (state 19) leaves player 0
            // ready too. dead then tells the last branch that players 1 and 2 were sent.
            sprites2[1].setState(19);
            sprites2[1].targetX = 121800;
            sprites2[1].targetY = 48960;
            sprites2[1].ready = false;
            sprites2[2].setState(19);
            sprites2[2].targetX = 121800;
            sprites2[2].targetY = 62400;
            sprites2[2].ready = false;
            sprites2[2].visible = false;
            dead = true;
         } else if (dead && sprites2[0].ready && sprites2[1].ready && sprites2[2].ready) {
            dead = false;
            flagL = true;
            setScene(10, 0);
         }
      } else if (busyFlag == 10) {
         if (!flagM) {
            // Toggles the target between fighters 1 and 2. An attack is accepted only after at
            // least one toggle has set dead.
            if (hasPendingFlag(262144) && !clipActive) {
               Fighter.controlFlags |= 1;
               sprites2[0].targetIndex = sprites2[0].targetIndex == 1 ? 2 : 1;
               sprites2[1].visible = false;
               sprites2[1].setState(-1);
               sprites2[2].visible = false;
               sprites2[2].setState(-1);
               dead = true;
            } else if (hasPendingFlag(8208) && !clipActive && dead) {
               // The chosen target index is kept in chosenSprite, and the settle check below
               // watches that fighter.
               chosenSprite = sprites2[0].targetIndex;
               sprites2[0].startAttack();
               controller.visible = false;
               flagM = true;
               flagL = false;
               dead = false;
            }
         } else if (sprites2[chosenSprite].inMatch && sprites2[chosenSprite].flags == 0) {
            Fighter.controlFlags &= -2;
            sprites2[0].targetIndex = -1;
            sprites2[1].visible = false;
            sprites2[1].facing = 0;
            sprites2[1].idleOrGuard();
            sprites2[2].visible = false;
            sprites2[2].facing = 0;
            sprites2[2].idleOrGuard();
            sprites2[5].visible = true;
            sprites2[5].idleOrGuard();
            sprites2[6].visible = true;
            sprites2[6].idleOrGuard();
            // dead is reused to send fighter 0 back only once. It is cleared again when step
            // 11 starts.
            if (!dead) {
               sprites2[0].setState(19);
               sprites2[0].targetX = 159420;
               sprites2[0].targetY = 55680;
               sprites2[0].ready = false;
               sprites2[0].updateFacing();
               dead = true;
            }

            if (sprites2[0].ready) {
               flagL = true;
               setScene(11, 0);
               dead = false;
            }
         }
      } else if (busyFlag == 11) {
         // Input counts only while comboCount is 5 or 6, or 14 or 15.
         if (!flagM && hasPendingFlag(8208) && (Fighter.comboCount >= 5 && Fighter.comboCount <= 6 || Fighter.comboCount >= 14 && Fighter.comboCount <= 15)) {
            flagM = true;
            Fighter.endFlag = true;
            Fighter.controlFlags |= 1;
            sprites2[chosenSprite].visible = false;
            sprites2[chosenSprite].targetIndex = 0;
            sprites2[chosenSprite].startAttack();
         }

         if (sprites2[0].flags == 15) {
            sprites2[0].visible = false;
         }

         if (flagM && controller.hasFlag(4096) && sprites2[0].flags == 0) {
            setScene(12, 0);
            changeScreen(21, 0);
         }
      } else if (busyFlag == 13) {
         flagL = true;
         if (sprites2[0].subState == 109 || sprites2[0].subState == 110) {
            // The + binds before <<, so this is (attackTable + 30) << 8. For an entry of 100 the
            // bound is 130 << 8 = 33280 in posX units.
            if (sprites2[0].posX < attackTable[Fighter.stageIndex] + 30 << 8) {
               flagM = false;
               // flagM reflects pressTimer each frame while inside the bound. Step 14 begins only
               // once fighter 0 is also past (entry - 15) << 8.
               if (Fighter.pressTimer >= 50) {
                  flagM = true;
                  if (sprites2[0].posX > attackTable[Fighter.stageIndex] - 15 << 8) {
                     setScene(14, 0);
                     animFrame3 = 100;
                  }
               }
            } else {
               flagM = true;
            }
         }
      } else if (busyFlag == 14) {
         flagL = true;
         if (!flagM && hasRoundFlag(256)) {
            sprites2[0].visible = false;
         }

         if (controller.isTurning()) {
            flagM = true;
            flagL = false;
         } else if (controller.hasFlag(4104)) {
            flagL = false;
         }

         if (flagM && controller.hasFlag(4096) && sprites2[0].flags == 33) {
            setScene(12, 0);
            changeScreen(21, 0);
         }
      }

      if (showResult != 0) {
         clearSceneFlags();
      }

      // After a round-0 results screen, a key press skips the rest of the walkthrough.
      if (deathTimer != -1 && busyFlag != 12) {
         if (flowState == 0) {
            if (hasPendingFlag(1048576)) {
               screenId = 21;
            }
         }
      }
   }

   private static void drawTutorialOverlay() {
      if ((gameMode == 32 || gameMode == 16 && busyFlag != 0) && flowState == 0) {
         if (flagL && busyFlag != 12) {
            showItem(-1, 21, 0);
            animFrame3++;
            // Step text starts at 198 for step 1. Steps 7, 13 and 14 show the next entry once
            // their condition is met.
            int num = 198 + busyFlag - 1;
            if ((busyFlag == 7 || busyFlag == 14) && animTick >= 1
               || (busyFlag == 13 && Fighter.pressTimer >= 50 && sprites2[0].posX < attackTable[Fighter.stageIndex] + 30 << 8)) {
               num++;
            }

            if (!clipActive) {
               drawTextAt(messages[num], 21, 1, false);
               if (busyFlag == 2) {
                  drawAnimatedSprite(19, 48, animTick2, 223, 160, 0, 0);
                  drawAnimatedSprite(19, 48, animTick2, 223, 190, 0, 0);
                  drawAnimatedSprite(19, 48, animTick2, 223, 220, 0, 0);
               }
            }
         } else if (busyFlag == 12) {
            // Step 12 shows the closing popup and leaves for screen 21 when showMessage reports
            // true.
            if (showMessage(-1)) {
               screenId = 21;
            }
         }

         if (deathTimer != -1 && busyFlag != 12) {
            showItem(-1, 21, 5);
            drawScriptItem(21, 6);
         }
      }

      if (gameMode == 8) {
         if (sprites2[0].subState == 0 && flowState == 0) {
            showMessage(275);
         } else if (sprites2[0].subState == 104
            && sprites2[0].countdown == 0
            && (controller.countdown > 30 || controller.hasFlag(1) && !controller.hasFlag(4) && !controller.hasFlag(32))) {
            // Chooses between two messages by whether candidates[0] reached the stage maximum.
            showMessage(candidates[0] >= Fighter.maxValues[mapIndex] ? 276 : 277);
         } else if (sprites2[0].subState == 99) {
            runScript(55, true);
            if (!clipActive) {
               drawTextAt(messages[255 + mapIndex], 55, 5, false);
            }
         }
      } else if (gameMode == 16) {
         if (sprites2[5].subState == 0 && flowState == 0) {
            showMessage(278);
         } else if (sprites2[0].subState == 112 && sprites2[0].countdown == 90) {
            showMessage(Fighter.scores[0] > Fighter.scores[1] ? 279 : 280);
         } else if (sprites2[5].subState == 108) {
            runScript(55, true);
            if (!clipActive) {
               drawScriptItem(55, 4);
               drawTextAt(labels2[fadeStep], 55, 2, false);
               drawTextAt(labels2[endSlot], 55, 3, false);
            }
         }
      }
   }

   private static boolean showMessage(int msg) {
      // animFrame3 is lowered by 5 for the visibility test and then restored, so the popup appears
      // five ticks after the counter starts. -1 draws with null text.
      int savedBw = animFrame3;
      animFrame3 -= 5;
      if (animFrame3 > 0) {
         showItem(-1, 21, 2);
         if (!clipActive) {
            drawingPopup = true;
            drawTextAt(msg == -1 ? null : expandPlaceholders(msg), 21, 3, false);
            drawingPopup = false;
         }
      }

      animFrame3 = savedBw;
      runScript(21, true);
      boolean result = false;
      // Until bonusReady is set, a press only copies bonusB into bonusA. True is returned only for
      // a press after bonusReady.
      if (hasPendingFlag(8208)) {
         if (bonusReady) {
            result = true;
         } else {
            bonusA = bonusB;
         }
      }

      return result;
   }

   static void resetCounters() {
      bonusA = 0;
      bonusB = 0;
      bonusReady = false;
      animFrame3 = 0;
   }

   private static void choosePlayerMessage() {
      if (confirmState == 1) {
         resetCounters();
         bannerX = 269;
         // candidates holds two halves starting at 0 and 31. flipped decides which half is the
         // player's.
         int firstOff = flipped ? 0 : 31;
         int secondOff = flipped ? 31 : 0;
         int roll = Entity.randomRange(0, 3);
         // Only the first entry of each half is compared. A tie keeps 269.
         if (candidates[firstOff + 0] > candidates[secondOff + 0]) {
            // A lead of more than 15 gives 264 or 265, so 50 against 30 picks one of those. 40
            // against 30 gives 266 + roll.
            if (candidates[firstOff + 0] > candidates[secondOff + 0] + 15) {
               bannerX = roll == 0 ? 264 : 265;
            } else {
               bannerX = 266 + roll;
            }
         } else if (candidates[firstOff + 0] < candidates[secondOff + 0]) {
            // A deficit of more than 15 gives 273 or 274. A closer deficit gives 270 + roll.
            if (candidates[firstOff + 0] < candidates[secondOff + 0] - 15) {
               bannerX = roll == 0 ? 273 : 274;
            } else {
               bannerX = 270 + roll;
            }
         }
      }
   }

   private static void drawFrame() {
      comboCount3Flag = true;
      // Repaints the whole 240 by 320 area and sets comboCount3Flag.
      setClipRect(graphics, 0, 0, 240, 320);
      drawFramedBox(0, 0, 0, 240, 320);
   }

   static void setFlow(int flow) {
      flowState = flow;
      flowTicks = 0;
      bonusFlag = false;
      // In effect, the sound plays only for flows 2, 5 and 6, and not in modes 8 or 16.
      if (flow != 4 && (flow == 6 || flow == 2 || flow == 5) && gameMode != 8 && gameMode != 16) {
         Sound.playMusic(8, false);
      }
   }
  private static void runFlowStep() {
    if (flowState != 0) {
      if (flowState == 4) {
        Sound.playMusic(3, true);
        // The skip input counts only once the opening animation is over, when cursorY2 is past 0.
        if (hasPendingFlag(1048576) && cursorY2 != 0) {
          Sound.stopMusic();
          setFlow(5);
        }

        if (cursorY2 == 0) {
          if (lineIndex < 34) {
            int frame = lineIndex;
            // Frames climb to 24, then hold at 23 until lineIndex reaches 34.
            if (lineIndex > 24) {
              frame = 23;
            }

            drawAnimatedSprite(37, 0, frame, 120, 160, 0, 0);
            drawAnimatedSprite(37, 1, frame, 120, 160, 0, 0);
          } else if (lineIndex < 42) {
            drawAnimatedSprite(37, 2, lineIndex - 34, 120, 160, 0, 0);
          } else if (lineIndex < 50) {
            drawFramedBox(0, 0, 0, 240, 320);
          } else {
            drawFramedBox(0, 0, 0, 240, 320);
            lineIndex = -1;
            ++cursorY2;
          }

          ++lineIndex;
          // Reaching 42 ends this phase after the second animation's 8 frames (34 to 41). The next
          // phase starts with lineIndex at -1.
          if (lineIndex == 42) {
            lineIndex = -1;
            ++cursorY2;
          }
        } else if (cursorY2 == 1) {
          sprites2[focusIndex].render(graphics, false);
          boolean allArrived = true;

          for (int i = 0; i < 10; ++i) {
            if (sprites2[i].moveTo(sprites2[i].targetX, sprites2[i].targetY, sprites2[i].step, 1) != 0) {
              allArrived = false;
            } else if (sprites2[i].kind < 195 || sprites2[i].kind > 198) {
              sprites2[i].setAnimation(195 + Entity.randomRange(0, 4), sprites2[i].facing);
            }
          }

          if (allArrived) {
            ++cursorY2;
            lineIndex = 23;
          }

          drawFilledRect(0, -1, 0, 286, 240, 34);
        } else if (cursorY2 == 2) {
          drawFilledRect(0, -1, 0, 286, 240, 34);
          if (flowState == 4) {
            // lineIndex counts down each frame. From 32 to 24 it places the focused fighter and
            // from 23 to 0 it shows the name, then the focus moves on and the count restarts at
            // 32.
            if (lineIndex <= 0) {
              boolean wrapped = false;
              lineIndex = 32;
              if (flipped) {
                if (focusIndex == 4) {
                  wrapped = true;
                } else {
                  ++focusIndex;
                }
              } else if (focusIndex == 9) {
                wrapped = true;
              } else if (focusIndex == 4) {
                focusIndex = 10;
              } else {
                ++focusIndex;
              }

              // When not flipped, focus 9 wraps to 0 and focus 4 jumps to 10, which ends the
              // sequence. When flipped, focus 4 moves on to 5. A wrap also starts the camera pan.
              if (wrapped) {
                flagQ = true;
                focusIndex = (focusIndex + 1) % 10;
                lineIndex = 32;
              }
            }

            if (focusIndex < 10) {
              if (lineIndex < 24 && lineIndex >= 0) {
                // Fighters 0-4 read their names from textData[0] and fighters 5-9 from
                // textData[1]. The word offset is 12 plus two bytes per characterId.
                drawTextLine(labels2[readUShortBE(textData[focusIndex < 5 ? 0 : 1], 12 + sprites2[focusIndex].characterId * 2)], 120, 291, 4112);
              } else {
                int slot = focusIndex;
                if (!flipped) {
                  if (focusIndex > 4) {
                    // When not flipped, the position slot comes from the other half: focus 0 uses
                    // slot 5 and focus 7 uses slot 2.
                    slot = focusIndex - 5;
                  } else {
                    slot = focusIndex + 5;
                  }
                }

                // cursorCoords holds x,y pairs, so slot 3 reads entries 6 and 7. The third
                // argument runs from 0 to 8 as lineIndex goes from 24 to 32.
                currentCharacter.placeAt(cursorCoords[slot << 1], cursorCoords[(slot << 1) + 1], lineIndex - 24);
              }

              setClipRect(graphics, Entity.screenX(currentCharacter.posX) - 20, Entity.screenY(currentCharacter.posY) - 320, 40, 330);
              if (lineIndex > 24 && (focusIndex == 3 || focusIndex == 5 || focusIndex == 8)) {
                setClipRect(graphics, Entity.screenX(currentCharacter.posX) - 20, Entity.screenY(currentCharacter.posY) - 320, 40, 320);
              }

              // Only redraw the fighters in the same row group as the focused one
              for (int i = 0; i < 10; ++i) {
                if ((focusIndex % 5 < 3 || i % 5 >= 3) && (focusIndex % 5 >= 3 || i % 5 < 3)) {
                  sprites2[i].render(graphics, false);
                }
              }
            } else if (lineIndex < 24) {
              Sound.stopMusic();
              setFlow(5);
            }

            // After a wrap the camera pans 20 pixels per frame until cameraX3 reaches 360.
            if (flagQ && cameraX3 <= 360) {
              cameraX3 += 20;
              if (cameraX3 >= 360) {
                flagQ = false;
              }
            }

            --lineIndex;
          }
        }

        setClipRect(graphics, 0, 0, 240, 320);
        if (cursorY2 != 0) {
          drawScriptItem(30, 3);
        }

      } else {
        ++flowTicks;
        if (flowTicks <= 9) {
          int stripeCount = Resources.fadeColors.length;
          int offset;
          if (flowTicks == 1) {
            stripeCount = 6;
            offset = 56;
          } else if (flowTicks <= 4) {
            stripeCount = 6;
            offset = 216;
          } else if (flowTicks <= 6) {
            offset = 160;
          } else if (flowTicks <= 8) {
            stripeCount = 6;
            offset = 216;
          } else {
            stripeCount = 0;
            offset = 0;
          }

          // Stripes are 4 pixels wide and mirrored across the 240-pixel width. With offset 56,
          // stripe 0 covers x 56..59 on the left and 180..183 on the right.
          int x1 = offset;
          graphics.setColor(16777215);
          int fillX;
          int fillY;
          int fillWidth;
          if (flowTicks != 1) {
            fillX = 0;
            fillY = 0;
            fillWidth = 240;
          } else {
            // Tick 1 whites out only the outer 56 pixels on each side (0..55 and 184..239). Later
            // ticks white the whole screen before drawing stripes.
            fillRectAt(0, 0, x1, 320);
            fillX = 240 - x1;
            fillY = 0;
            fillWidth = x1;
          }

          fillRectAt(fillX, fillY, fillWidth, 320);

          for (int i = 0; i < stripeCount; ++i) {
            int dx = x1 + 4 * i;
            graphics.setColor(Resources.fadeColors[i]);
            fillRectAt(dx, 0, 4, 320);
            fillRectAt(240 - dx - 4, 0, 4, 320);
          }
        }

        // These actions run once, on tick 9. Clearing flowState afterwards stops any further
        // ticks.
        if (flowTicks == 9) {
          if (flowState == 3) {
            // If any of the low 16 bits of stateTime are set, the fighter queues action 12 first.
            // Action 10 is queued in every case.
            if ((sprites2[activeSlot].stateTime & 0xffff) != 0) {
              flagAc = !sprites2[activeSlot].mirrored;
              sprites2[activeSlot].queueAction(12, 1);
            }

            sprites2[activeSlot].queueAction(10, 1);
          } else if (flowState == 1) {
            confirmState = 1;
            changeScreen(31, 0);
          } else if (flowState == 7) {
            changeScreen(7, 0);
            flagAg = true;
            allowConfirm = true;
          } else if (flowState == 2) {
            controller.queueAction(31, 1);
          } else if (flowState == 5) {
            clearSprite(37);
            flagP = false;
            if (gameMode != 8 && gameMode != 16) {
              setupMode();
            }

            resetCounters();
          } else if (flowState == 6) {
            controller.queueAction(17, 1);
          } else if (flowState == 8) {
            queueEvent(fadeLevel, 6, 2);
            fadeLevel = -1;
          } else if (flowState == 9) {
            queueEvent(fadeLevel, 3, 2);
            fadeLevel = -1;
          }

          flowState = 0;
          bonusFlag = true;
          actorScreenY |= 16;
        }

      }
    }
  }

  private static void resetHistory() {
    historyHead = 0;
    historyTail = historyHead;
    // Buffer sizes are 50, 6 and 2 times 130, the ring length used by readIndex.
    mapTiles = new short[6500];
    pixelsB = new short[780];
    historyBuffer = new short[260];
  }

  private static void updateTitleMenu() {
    runScript(30, true);
    drawTextAt(flagT ? messages[67] : null, 30, 3, false);
    if (!confirmed) {
      // readIndex steps one entry per frame around the 130-entry ring until it sits just before
      // historyTail. With historyTail 0 the target is 129.
      if (readIndex != (historyTail - 1 + 130) % 130) {
        readIndex = (readIndex + 130 + 1) % 130;
        return;
      }

      if (flagT) {
        if (confirmedNew) {
          exitRequested = true;
          animating = false;
          bonusFlag = true;
          bgScroll = 72;
          changeScreen(23, 0);
          flagX = flagY;
          Sound.stopMusic();
          return;
        }

        confirmed = true;
        return;
      }

      if (bytesWritten > 0L) {
        bonusFlag = true;
        dispatchAction(controller.id, 33);
        actorScreenY |= 16;
        achievementCount = -1;
        resetHistory();
        return;
      }

      bonusFlag = true;
      resetHistory();
      actorScreenY |= 16;
      beginRound();
    }

  }

  private static void drawSprites() {
    if (gameMode != 32) {
      // Rendering is frozen on screen 48, and on screen 5 while unconfirmed and outside flow 4.
      boolean frozen = screenId == 5 && !confirmed && flowState != 4 || screenId == 48;
      if (activeSlots[18] != null && activeSlots[19] != null) {
        int idx;
        if ((idx = indexOfEntry(2, -1)) != -1) {
          while (idx != -1 && idx < 15) {
            Entity target;
            if (getEntryField(idx, 1) < 15) {
              target = activeSlots[19];
            } else {
              target = activeSlots[18];
            }

            if (target.kind == 8) {
              target.playAnim(7, 8, -1);
            }

            idx = indexOfEntry(2, idx + 1);
          }
        } else if (candidates[0] + 10 < candidates[31]) {
          activeSlots[19].playAnim(9, 8, -1);
        } else if (candidates[0] - 10 > candidates[31]) {
          activeSlots[18].playAnim(9, 8, -1);
        }
      }

      int i = 0;

      // The loop ends at index 24, so slots from 24 on are never rendered here.
      for (int count = activeSlots.length; i < count && (i < 24 || i > 32); ++i) {
        if (activeSlots[i] != null) {
          // sprites[33] uses mode 10003 only while slot 22 renders, then goes back to -1.
          if (i == 22) {
            sprites[33].mode = 10003;
          }

          activeSlots[i].render(graphics, frozen);
          if (i == 22) {
            sprites[33].mode = -1;
          }
        }
      }

      if (gameMode == 8) {
        for (int j = 0; j < extraSprites.length; ++j) {
          extraSprites[j].visible = false;
          extraSprites[j].render(graphics, frozen);
          drawAnimatedSprite(7, 14, frameTick, Entity.screenX(extraSprites[j].posX), Entity.screenY(extraSprites[j].posY), 0, 0);
        }
      } else if ((gameMode == 16 || gameMode == 64) && gameMode == 16 && sprites2[0].subState != 113) {
        drawAnimatedSprite(23, 12, frameTick, attackTable[Fighter.stageIndex] - cameraX3, ammo[Fighter.stageIndex] - cameraY3, 0, 0);
        graphics.setColor(16711680);
        graphics.fillRect(attackTable[Fighter.stageIndex] - cameraX3, ammo[Fighter.stageIndex] - cameraY3, 2, 2);
      }

    }
  }

  public static void drawAnimatedSprite(int sheet, int animation, long time, int x, int y, int mode, int transform) {
    if (sprites[sheet] != null) {
      // A getGroupLength of 0 would throw ArithmeticException. For example, time 25 with 8 frames
      // gives step 1.
      int step = (int) (time % sprites[sheet].getGroupLength(animation));
      int frame = sprites[sheet].findFrameIndex(animation, step);
      sprites[sheet].drawEntryGroup(graphics, animation, frame, x, y, transform, 0, 0, mode, -1);
    }
  }

  private static void sortDrawOrder() {
    int i = 0;

    int count;
    int j;
    for (count = drawOrder.length; i < count; ++i) {
      // Indices 0-9 read sprites2, 10-11 read players, and any higher index reads the controller.
      drawPriority[i] = (i < 10 ? sprites2[i] : (i < 12 ? players[i - 10] : controller)).posY;
    }

    i = 0;

    for (count = drawOrder.length; i < count - 1; ++i) {
      int priority = drawPriority[drawOrder[i]];

      for (j = i + 1; j < drawOrder.length; ++j) {
        // Because the test is >=, equal keys are swapped too, so ties don't keep their order. The
        // result is ascending posY: keys 5,3 turn order [0,1] into [1,0].
        if (priority >= drawPriority[drawOrder[j]]) {
          // swap the two entries without a temporary
          drawOrder[i] += drawOrder[j];
          drawOrder[j] = drawOrder[i] - drawOrder[j];
          drawOrder[i] -= drawOrder[j];
          priority = drawPriority[drawOrder[i]];
        }
      }
    }

  }

  // Each queue entry holds an action, its argument and a countdown; a countdown of 0 marks a free slot.
  public static void queueEvent(int action, int argument, int delay) {
    int id;
    // Scanning starts at the slot after the last one filled this tick. eventCount moves past each
    // busy slot and tickEventQueue resets it to 0, so several calls in one tick fill successive
    // free slots.
    for (id = eventCount * 3; eventQueue[id + 2] > 0; id += 3) {
      ++eventCount;
    }

    eventQueue[id + 0] = (byte) action;
    eventQueue[id + 1] = (byte) argument;
    // A delay of 0 leaves the slot looking free, so the entry is never dispatched and the next
    // call overwrites it. A delay of 1 fires on the next tick.
    eventQueue[id + 2] = (byte) delay;
  }

  private static void tickEventQueue() {
    for (int i = 0; i < 15; ++i) {
      int id = i * 3;
      if (eventQueue[id + 2] == 1) {
        eventQueue[id + 2] = 0;
        dispatchAction(eventQueue[id + 0], eventQueue[id + 1]);
      } else if (eventQueue[id + 2] > 1 && !animating) {
        --eventQueue[id + 2];
      }
    }

    eventCount = 0;
  }
   // Handles one match event for the given player index.
   public static void dispatchAction(int playerIndex, int action) {
      int step;
      // sprites2 must hold at least 10 entries, each a Fighter, or the casts and loops throw.
      // Players 0-4 and 5-9 form the two sides, as case 7 shows. Several cases call this method
      // again with another action.
      switch (action) {
         case 0:
            savedScreen = sprites2[playerIndex].team ? 0 : 1;

            for (int i = 0; i < 10; i++) {
               // Players in action 28 keep their state, and every lastTouch is cleared to -1.
               if (sprites2[i].flags != 28) {
                  sprites2[i].setState(0);
               }

               sprites2[i].lastTouch = -1;
            }

            applyLayout(0);
            flagAd = true;
            exitRequested = true;
            historyTail = 0;
            historyHead = 0;
            return;
         case 1: {
            int upper = timePart(0);
            int lower = timePart(1);

            for (int i = 0; i < 10; i++) {
               // Every other in-match player is dropped. One in action 25 gets slash 1; the others
               // are reset and get slash 3 with hits, or 2 without.
               if (i != playerIndex && sprites2[i].inMatch) {
                  sprites2[i].inMatch = false;
                  if (sprites2[i].flags == 25) {
                     sprites2[i].updateSlash(1);
                  } else {
                     sprites2[i].setState(0);
                     sprites2[i].updateSlash(sprites2[i].hitCount > 0 ? 3 : 2);
                  }
               }
            }

            sprites2[playerIndex].applyDamage(7);
            sprites2[playerIndex].priority = controller.isStunned() ? 3 : 0;
            // Vehicle.lives is set only when the controller attacks a target on the same team
            // side as the new holder. The -1 check keeps the array read in range.
            if (controller.isAttacking()
               && controller.targetIndex != -1
               && sprites2[controller.targetIndex].team == sprites2[playerIndex].team) {
               Vehicle.lives = 10;
            }

            controller.setFlags(0);
            controller.setFlags(1);
            controller.ownIndex = playerIndex;
            controller.targetIndex = playerIndex;
            sprites2[playerIndex].inMatch = true;
            if (cellX == -1 && bytesWritten > 0L) {
               flagAa = true;
               flagX = true;
            }

            flagAc = sprites2[playerIndex].isRightSide;
            // A zero low half means this player's marker sits in the high half, so case 12 swaps
            // every marker back before the marker code below runs.
            if ((sprites2[playerIndex].stateTime & 0xffff) == 0) {
               dispatchAction(playerIndex, 12);
               if (cellX == -1) {
                  // hpMax takes lower only when upper is 0 or less and lower is under 24;
                  // otherwise it is 24. Example: upper 0 and lower 10 give 10; upper 1 and lower 5
                  // give 24. The same rule recurs in later cases.
                  hpMax = upper < 1 && lower < 24 ? lower : 24;
                  currentPosition = hpMax;
                  flagZ = sprites2[playerIndex].isRightSide
                     ? sprites2[playerIndex].posX > 92160
                     : sprites2[playerIndex].posX < 92160;
               }

               if (!sprites2[playerIndex].team) {
                  for (int i = 0; i < 10; i++) {
                     // Any 131072 already held is doubled to 262144, so the nearest enemy ends up
                     // as its only holder.
                     if (sprites2[i].stateTime == 131072) {
                        sprites2[i].stateTime = sprites2[i].stateTime << 1;
                     }
                  }

                  sprites2[sprites2[playerIndex].nearEnemy(true, -1, true)].stateTime = 131072;
               }
            }

            sprites2[playerIndex].waitTimer = -1;
            Fighter.passCount = 0;
            if (sprites2[playerIndex].team) {
               for (int i = 0; i < 10; i++) {
                  // Other team players holding 2 drop to 4, leaving this player as the only
                  // team holder of 2.
                  if (sprites2[i].team && sprites2[i].stateTime == 2) {
                     sprites2[i].stateTime = 4;
                  }
               }

               sprites2[playerIndex].stateTime = 2;
               Fighter.flagEn = 0;
               // Players in any of the listed action ids keep their state. Everyone else is reset
               // to 0 here, or to 7 on the other branch.
               if (sprites2[playerIndex].flags != -1
                  && sprites2[playerIndex].flags != 4
                  && sprites2[playerIndex].flags != 11
                  && sprites2[playerIndex].flags != 5
                  && sprites2[playerIndex].flags != 3
                  && sprites2[playerIndex].flags != 27
                  && sprites2[playerIndex].flags != 25
                  && sprites2[playerIndex].flags != 28) {
                  sprites2[playerIndex].setState(0);
               }

               sprites2[playerIndex].targetSlot = findTarget(playerIndex, true);
               assignSlot(playerIndex, true);
            } else if (sprites2[playerIndex].flags != -1
               && sprites2[playerIndex].flags != 4
               && sprites2[playerIndex].flags != 11
               && sprites2[playerIndex].flags != 5
               && sprites2[playerIndex].flags != 3
               && sprites2[playerIndex].flags != 27
               && sprites2[playerIndex].flags != 25
               && sprites2[playerIndex].flags != 28) {
               sprites2[playerIndex].setState(7);
            }

            drawWidth = playerIndex;
            return;
         }
         case 2:
            // Acts only for the in-match player whose marker is in the low half.
            if (sprites2[playerIndex].inMatch && (sprites2[playerIndex].stateTime & 0xffff) != 0) {
               sprites2[playerIndex].inMatch = false;
               controller.setFlags(0);
               controller.setFlags(2);
               int nation;
               if (sprites2[playerIndex].kind == 141) {
                  controller.attack(sprites2[playerIndex].targetSlot, 2);
                  nation = sprites2[sprites2[playerIndex].targetSlot].nation;
                  sprites2[sprites2[playerIndex].targetSlot].setState(15);
                  sprites2[sprites2[playerIndex].targetSlot].stateTimer = 60;
               } else {
                  controller.attack(sprites2[playerIndex].targetSlot, 0);
                  nation = sprites2[sprites2[playerIndex].targetSlot].nation;
                  sprites2[sprites2[playerIndex].targetSlot].setState(11);
               }

               sprites2[sprites2[playerIndex].targetSlot].nation = nation;
               sprites2[sprites2[playerIndex].targetSlot].idleTimer = 3500L;
               Fighter.shotCounter = 0;
               return;
            }
            return;
         case 3: {
            int lower = timePart(1);
            int upper = timePart(0);
            focusedActor = -1;
            if (Fighter.resetHit) {
               Fighter.resetHit = false;
            }

            int duration;
            if (cellCount != 4 && cellCount != 6) {
               hpMax = upper < 1 && lower < 24 ? lower : 24;
               duration = 5500;
            } else if (sprites2[playerIndex].isRightSide
               ? sprites2[playerIndex].posX < 92160
               : sprites2[playerIndex].posX > 92160) {
               if (hpMax < 14) {
                  // This applies only when hpMax is already below 14, and it caps at 14 instead of
                  // 24.
                  hpMax = upper < 1 && lower < 14 ? lower : 14;
               }

               duration = 5500;
            } else {
               hpMax = upper < 1 && lower < 24 ? lower : 24;
               duration = 5500;
            }

            elapsedMs = duration;
            currentPosition = hpMax;
            cellCount = -1;
            flagAa = false;
            flagX = false;
            bombTimer = 0;
            setPhase(0);
            int sideOffset = 0;
            // 46560 and 137760 add up to 184320, so the test sits at the same distance from each
            // end for either isRightSide.
            if (sprites2[playerIndex].isRightSide
               ? sprites2[playerIndex].posX > 46560
               : sprites2[playerIndex].posX < 137760) {
               sideOffset = 1;
            }

            // Players 0-4 give keeper 8 or 9, and players 5-9 give keeper 3 or 4, with sideOffset
            // adding 1. Example: player 2 past the threshold gives keeper 9.
            int keeper = (playerIndex <= 4 ? 8 : 3) + sideOffset;
            cursorRow = 0;
            processQueue();
            if ((sprites2[keeper].stateTime & 0x7fff0000) != 0) {
               flagAc = sprites2[keeper].isRightSide;
               dispatchAction(playerIndex, 12);
            }

            int startX;
            // The keeper's x is clamped to 25600..158720. These limits also add up to 184320, so
            // they mirror about 92160.
            if (sprites2[playerIndex].posX < 25600) {
               startX = 25600;
            } else if (sprites2[playerIndex].posX > 158720) {
               startX = 158720;
            } else {
               startX = sprites2[playerIndex].posX;
            }

            sprites2[keeper].posX = startX;
            sprites2[keeper].posY = 36096;
            dispatchAction(keeper, 13);
            step = 0;
            break;
         }
         case 4:
            if (sprites2[playerIndex].inMatch && (sprites2[playerIndex].stateTime & 0xffff) != 0) {
               sprites2[playerIndex].inMatch = false;
               controller.setFlags(0);
               controller.setFlags(4);
               controller.navigate(sprites2[playerIndex].startKick2());
               Vehicle.pendingFlag = enabledFlags[sprites2[playerIndex].team ? 0 : 1];
               return;
            }
            return;
         case 5:
            if ((sprites2[playerIndex].stateTime & 0xffff) != 0) {
               sprites2[playerIndex].stateTime = 4;
               if (sprites2[playerIndex].flags != 28
                  && sprites2[playerIndex].flags != 19
                  && sprites2[playerIndex].flags != 27) {
                  sprites2[playerIndex].setState(7);
               }

               sprites2[sprites2[playerIndex].targetSlot].stateTime = sprites2[playerIndex].team ? 2 : 4;
               // The blockIndex guard keeps -1 from being used as an index into itemBuffer.
               if (sprites2[playerIndex].team && sprites2[sprites2[playerIndex].targetSlot].blockIndex != -1) {
                  itemBuffer[sprites2[sprites2[playerIndex].targetSlot].blockIndex] = -1;
               }

               sprites2[playerIndex].chooseNextState();
               drawWidth = sprites2[playerIndex].targetSlot;
               if (Fighter.resetHit) {
                  Fighter.resetHit = false;
                  return;
               }
            }
            return;
         case 6: {
            focusedActor = -1;
            if (Fighter.resetHit) {
               Fighter.resetHit = false;
            }

            int keeper;
            // drawWidth gets the first player of the other side before gameMode 256 or 32
            // moves the keeper to 3 or 6, so in those modes the two can differ.
            drawWidth = keeper = Vehicle.lastTarget <= 4 ? 5 : 0;
            if (gameMode == 256) {
               keeper = 3;
            } else if (gameMode == 32) {
               keeper = 6;
            }

            // The queue is reset and the new entry added only when the event comes from the
            // controller's own index.
            if (playerIndex == controller.id) {
               cursorRow = 0;
               processQueue();
               addQueueEntry(1, 0, 0, 0, 0);
            }

            if ((sprites2[keeper].stateTime & 0x7fff0000) != 0) {
               flagAc = sprites2[keeper].isRightSide;
               dispatchAction(playerIndex, 12);
            }

            sprites2[keeper].posX = sprites2[keeper].isRightSide ? 14848 : 169472;
            sprites2[keeper].posY = 58368;
            dispatchAction(keeper, 13);
            int upper = timePart(0);
            int lower = timePart(1);
            hpMax = upper < 1 && lower < 24 ? lower : 24;
            currentPosition = hpMax;
            elapsedMs = 5500;
            flagAb = true;
            exitRequested = true;
            animating = false;
            bgScroll = 72;
            return;
         }
         case 7: {
            // Players 5-9 are checked when team, else 0-4. Those in zone 17 (when isRightSide)
            // or zone 1, except action 27, get slash 4.
            int zone = sprites2[playerIndex].isRightSide ? 17 : 1;
            int first = sprites2[playerIndex].team ? 5 : 0;
            int last = sprites2[playerIndex].team ? 9 : 4;

            for (int i = first; i <= last; i++) {
               if (sprites2[i].zone == zone && sprites2[i].flags != 27) {
                  Fighter.tackleFlag = true;
                  sprites2[i].updateSlash(4);
               }
            }
            return;
         }
         case 10:
            // roundPhase -1 becomes 2 and 2 becomes 1, and both go on to the kickoff setup. Any
            // other phase stops here: it is set to 2 in gameMode 64, or to 0 otherwise with every
            // other player reset.
            if (Fighter.roundPhase == -1) {
               flagK = false;
               Fighter.roundPhase = 2;
               focusedActor = -1;
               if (Fighter.resetHit) {
                  Fighter.resetHit = false;
               }

               cursorRow = 0;
               processQueue();
            } else {
               if (Fighter.roundPhase != 2) {
                  if (gameMode == 64) {
                     Fighter.roundPhase = 2;
                     return;
                  }

                  Fighter.roundPhase = 0;
                  flagAd = true;

                  for (int i = 0; i < 10; i++) {
                     if (i != playerIndex) {
                        sprites2[i].setState(0);
                     }
                  }
                  return;
               }

               Fighter.roundPhase = 1;
            }

            flagAd = false;
            if (gameMode == 64) {
               activePlayer = 0;
               sprites2[0].stateTime = 2;
               sprites2[0].inMatch = true;
               controller.ownIndex = 0;
               controller.targetIndex = 0;
               sprites2[0].posX = 92160;
               sprites2[0].posY = 58368;
               sprites2[0].mode = flagAc ? 1 : 3;
               sprites2[0].facing = flagAc ? 0 : 1;
               sprites2[0].prepareCamera();
               sprites2[0].stateTimer = 91;
               changeScreen(21, 0);
               flagAd = true;
               drawWidth = 0;
            } else {
               for (int i = 0; i < 10; i++) {
                  if (i == activePlayer) {
                     sprites2[i].inMatch = true;
                     controller.ownIndex = i;
                     controller.targetIndex = i;
                     drawWidth = i;
                  } else {
                     sprites2[i].inMatch = false;
                  }

                  sprites2[i].mode = flagAc ? 1 : 3;
                  sprites2[i].facing = flagAc ? 0 : 1;
                  sprites2[i].setState(0);
                  // Players with a low marker take one of the first five (x, y) pairs of
                  // markerCoords by slot, and the rest take pairs 5-9 by i % 5. Because %
                  // binds tighter than <<, player 7 without a low marker reads x at index 14 and y
                  // at 15. With flagAc set, x becomes 184320 - x.
                  if ((sprites2[i].stateTime & 0xffff) != 0) {
                     int slot = i;
                     // When the kicker is neither 0 nor 5, it swaps places with players 0 and 5.
                     // Those two take the kicker's slot, and the kicker takes slot 0 if team,
                     // else slot 5.
                     if (activePlayer != 0 && activePlayer != 5) {
                        if (i != 0 && i != 5) {
                           if (i == activePlayer) {
                              slot = sprites2[activePlayer].team ? 0 : 5;
                           }
                        } else {
                           slot = activePlayer;
                        }
                     }

                     sprites2[i].posX = !flagAc
                        ? markerCoords[slot % 5 << 1]
                        : 184320 - markerCoords[slot % 5 << 1];
                     sprites2[i].posY = markerCoords[(slot % 5 << 1) + 1];
                     sprites2[i].stateTime = 4;
                  } else {
                     sprites2[i].posX = !flagAc
                        ? markerCoords[i % 5 + 5 << 1]
                        : 184320 - markerCoords[i % 5 + 5 << 1];
                     sprites2[i].posY = markerCoords[(i % 5 + 5 << 1) + 1];
                     // 262144 is 4 in the high half (4 << 16).
                     sprites2[i].stateTime = 262144;
                  }

                  sprites2[i].prepareCamera();
               }

               // Halving turns 4 into 2, or 262144 into 131072. This hands the marker to the
               // kicker, or to player 0 when the kicker is on the 5-9 side.
               if (activePlayer <= 4) {
                  sprites2[activePlayer].stateTime = sprites2[activePlayer].stateTime >> 1;
               } else {
                  sprites2[0].stateTime = sprites2[0].stateTime >> 1;
               }
            }

            controller.setFlags(0);
            controller.setFlags(1);
            updateCamera(true);
            return;
         case 11:
            autoPlayDelay = 0;
            flagX = false;
            exitRequested = false;
            setFlow(6);
            confirmedNew = false;
            return;
         case 12:
            for (int i = 0; i < 10; i++) {
               if ((sprites2[i].stateTime & 0xffff) != 0) {
                  // stateTime keeps a marker in either the low or the high 16 bits, and this case
                  // moves every marker to the other half. A low value is shifted up and a high one
                  // shifted down, so 2 becomes 131072 and 262144 becomes 4. Elsewhere the half is
                  // tested with & 0xffff or & 0x7fff0000, and 2 and 131072 count as the same
                  // marker in either half.
                  sprites2[i].stateTime = sprites2[i].stateTime << 16;
                  sprites2[i].waitTimer = sprites2[i].role == 0
                     ? Entity.randomRange(0, 0)
                     : (
                        sprites2[i].role != 4 && sprites2[i].role != 3
                           ? Entity.randomRange(0, 0)
                           : Entity.randomRange(0, 0)
                     );
               } else {
                  int tactics = sprites2[i].team ? codeState : codeFlags;
                  // The marker moves back down here. The wait depends on role, and for roles other
                  // than 0, 3 and 4 also on tactic bit 8, taken from codeState for team players
                  // and from codeFlags for the rest.
                  sprites2[i].stateTime = sprites2[i].stateTime >> 16;
                  sprites2[i].waitTimer = sprites2[i].role == 0
                     ? Entity.randomRange(5, 15)
                     : (
                        sprites2[i].role != 4 && sprites2[i].role != 3
                           ? ((tactics & 8) != 0 ? 0 : Entity.randomRange(0, 5))
                           : Entity.randomRange(0, 10)
                     );
               }

               // Whoever holds the 2 marker, in either half, starts with no wait.
               if (sprites2[i].stateTime == 2 || sprites2[i].stateTime == 131072) {
                  sprites2[i].waitTimer = 0;
               }
            }

            Fighter.shotCounter = 0;
            applyLayout(3);
            clearKeyFlags();
            return;
         case 13: {
            flagAb = true;
            // Positions carry 8 fractional bits, as the << 8 on offsets in case 31 shows. 92160 is
            // 360 whole units, half of the 184320 used when x is mirrored by flagAc.
            flagZ = sprites2[playerIndex].isRightSide
               ? sprites2[playerIndex].posX > 92160
               : sprites2[playerIndex].posX < 92160;

            for (int i = 0; i < 10; i++) {
               sprites2[i].inMatch = false;
               sprites2[i].hitCount = 0;
               sprites2[i].setState(19);
               sprites2[i].pendingAnim = -1;
            }

            sprites2[playerIndex].inMatch = true;
            sprites2[playerIndex].setAnimation(53, sprites2[playerIndex].isRightSide ? 0 : 1);
            controller.setFlags(0);
            controller.setFlags(1);
            controller.targetIndex = playerIndex;
            controller.ownIndex = playerIndex;
            applyLayout(2);
            sprites2[playerIndex].setState(10);

            for (int i = 0; i < 10; i++) {
               // Every 2 or 131072 marker is doubled away, so exactly one holder remains after the
               // branch below.
               if (sprites2[i].stateTime == 2 || sprites2[i].stateTime == 131072) {
                  sprites2[i].stateTime = sprites2[i].stateTime << 1;
               }
            }

            if (sprites2[playerIndex].team) {
               sprites2[playerIndex].stateTime = 2;
            } else {
               // In gameMode 32, player 0 always receives the 131072 marker.
               int receiver = gameMode != 32 ? sprites2[playerIndex].nearEnemy(true, -1, false) : 0;
               sprites2[receiver].stateTime = 131072;
            }

            if (Entity.randomRange(0, 100) < 30) {
               Sound.playMusic(Sound.soundId, false);
            }

            updateCamera(true);
            return;
         }
         case 14: {
            flagAb = false;
            sprites2[playerIndex].inMatch = false;
            applyLayout(3);

            for (int i = 0; i < 10; i++) {
               if (i != playerIndex) {
                  sprites2[i].setState(0);
               }
            }

            if (sprites2[playerIndex].team) {
               sprites2[playerIndex].stateTime = 4;
               sprites2[sprites2[playerIndex].targetSlot].stateTime = 2;
            }

            controller.setFlags(0);
            controller.setFlags(18);
            controller.attack(sprites2[playerIndex].targetSlot, 0);
            int nation = sprites2[sprites2[playerIndex].targetSlot].nation;
            sprites2[sprites2[playerIndex].targetSlot].setState(11);
            sprites2[sprites2[playerIndex].targetSlot].nation = nation;
            if (sprites2[playerIndex].team && sprites2[sprites2[playerIndex].targetSlot].blockIndex != -1) {
               itemBuffer[sprites2[sprites2[playerIndex].targetSlot].blockIndex] = -1;
            }

            sprites2[playerIndex].chooseNextState();
            flagZ = sprites2[playerIndex].isRightSide
               ? sprites2[playerIndex].posX > 92160
               : sprites2[playerIndex].posX < 92160;
            if (differs(flipped, sprites2[playerIndex].team)) {
               // chance is compared against randomRange(0, 100). It starts at 10 and gets +30 in
               // the last quarter of timeLimits[cursorY4]. It gets -50 when candidates[otherIndex]
               // exceeds candidates[ownIndex] by more than 20. It gets +20 (and +30 more with
               // turnLeft) when the two are within 4 of each other and the other one is over
               // 20. Difficulty 3 or higher adds 10. Example: late, close, bonus and difficulty 3
               // give 10 + 30 + 20 + 30 + 10 = 100.
               int chance = 10;
               int totalTime = timeLimits[cursorY4];
               if (bytesWritten < totalTime / 4) {
                  chance += 30;
               }

               // candidates[0] is own for a team player, and candidates[31] is own for the
               // rest.
               int ownIndex = 31;
               int otherIndex = 0;
               if (sprites2[playerIndex].team) {
                  ownIndex = 0;
                  otherIndex = 31;
               }

               if (candidates[otherIndex] - candidates[ownIndex] > 20) {
                  chance -= 50;
               }

               if (candidates[otherIndex] - candidates[ownIndex] < 5
                  && candidates[ownIndex] - candidates[otherIndex] < 5
                  && candidates[otherIndex] > 20) {
                  chance += 20;
                  if (Vehicle.turnLeft) {
                     chance += 30;
                  }
               }

               if (difficulty >= 3) {
                  chance += 10;
               }

               if (Entity.randomRange(0, 100) < chance) {
                  Sound.playEffect(-1);
                  return;
               }
            }
            return;
         }
         case 15:
            for (int i = 0; i < 10; i++) {
               sprites2[i].setState(-1);
               if (sprites2[i].stateTime == 2 || sprites2[i].stateTime == 131072) {
                  sprites2[i].stateTime <<= 1;
               }
            }
            return;
         case 17: {
            if (saveBuffer[2] == 1) {
               animating = true;
               bonusFlag = false;
               flagT = false;
               bgScroll = 120;
               // The history is a ring of 130 entries, and only the low 16 bits of hudWidth
               // give a position. Playback starts 30 entries before the mark, wrapping round,
               // unless the head is already closer than that. Example: mark 10 and head 50 give
               // (10 + 100) % 130 = 110; mark 100 and head 20 give 70; mark 10 and head 5 keep 5.
               readIndex = historyHead > (hudWidth & 0xffff)
                  ? (
                     historyHead + 30 < 130 + (hudWidth & 0xffff)
                        ? ((hudWidth & 0xffff) + 130 - 30) % 130
                        : historyHead
                  )
                  : (
                     historyHead + 30 < (hudWidth & 0xffff)
                        ? ((hudWidth & 0xffff) + 130 - 30) % 130
                        : historyHead
                  );
               Sound.playMusic(4, false);
               return;
            }

            if (bytesWritten > 0L) {
               // With time left, the event becomes case 33 and the rest is skipped.
               dispatchAction(controller.id, 33);
               return;
            }

            int target;
            int nextAction;
            // At difficulty 3 or higher with unequal candidates[0] and candidates[31], case 27
            // runs for player 0; otherwise case 32 runs for the controller's index.
            if (difficulty >= 3 && candidates[0] != candidates[31]) {
               target = 0;
               nextAction = 27;
            } else {
               target = controller.id;
               nextAction = 32;
            }

            dispatchAction(target, nextAction);
            cellY = 6;
            return;
         }
         case 18:
            if (controller.hasFlag(12) && bytesWritten > 0L) {
               // carrier is the controller when it is owned; otherwise it is players[1] with
               // flagAc set, else players[0].
               Entity carrier = controller.isStunned() ? controller : players[flagAc ? 1 : 0];
               int first = carrier.nearEnemy(true, -1, false);
               if (sprites2[first].flags != 27
                  && sprites2[first].flags != 12
                  && sprites2[first].flags != 15
                  && sprites2[first].flags != 25
                  && sprites2[first].flags != 4
                  && sprites2[first].flags != -1) {
                  sprites2[first].setState(12);
                  sprites2[first].stateTimer = 50;
               }

               // If first holds neither 2 nor 131072, all such markers are doubled away and
               // first's own value is halved, for example 4 to 2.
               if (sprites2[first].stateTime != 2 && sprites2[first].stateTime != 131072) {
                  for (int i = 0; i < 10; i++) {
                     if (sprites2[i].stateTime == 2 || sprites2[i].stateTime == 131072) {
                        sprites2[i].stateTime <<= 1;
                     }
                  }

                  sprites2[first].stateTime >>= 1;
               }

               int second = carrier.nearEnemy(false, -1, false);
               if (sprites2[second].flags != 27
                  && sprites2[second].flags != 12
                  && sprites2[second].flags != 15
                  && sprites2[second].flags != 25
                  && sprites2[second].flags != 4
                  && sprites2[second].flags != -1) {
                  sprites2[second].setState(12);
                  sprites2[second].stateTimer = 50;
               }

               // Only first and second may stay in state 12.
               for (int i = 0; i < 10; i++) {
                  if (i != first && i != second && sprites2[i].flags == 12) {
                     sprites2[i].setState(0);
                  }
               }
            }
            return;
         case 26:
            for (int i = 0; i <= 9; i++) {
               // Other-side players marking the kicker get 168 plus 0-5 and everyone else gets 0.
               // The kicker then gets 163 plus 0-2.
               if (sprites2[i].team != sprites2[Vehicle.lastTarget].team
                  && sprites2[i].markTarget == Vehicle.lastTarget) {
                  sprites2[i].pendingAnim = 168 + Entity.randomRange(0, 5);
               } else {
                  sprites2[i].pendingAnim = 0;
               }
            }

            sprites2[Vehicle.lastTarget].pendingAnim = 163 + Entity.randomRange(0, 2);
            return;
         case 27: {
            int upper = timePart(0);
            int lower = timePart(1);
            hpMax = upper < 1 && lower < 24 ? lower : 24;
            currentPosition = hpMax;
            elapsedMs = 5500;
            flagAb = false;
            flagAa = false;
            flagX = false;
            bombTimer = 0;
            setPhase(0);
            exitRequested = true;
            animating = false;
            // On a tie, firstTeamAhead is false. That gives menu 8 and sound 1, and team
            // players take base 168.
            setMenu(candidates[0] > candidates[31] ? 7 : 8);
            boolean firstTeamAhead = candidates[0] > candidates[31];

            for (int i = 0; i <= 9; i++) {
               int anim = sprites2[i].team != firstTeamAhead ? 168 : 163;
               sprites2[i].pendingAnim = anim + Entity.randomRange(0, 5);
               if (sprites2[i].inMatch) {
                  sprites2[i].setState(0);
                  sprites2[i].hitCount = 0;
               }
            }

            Sound.playMusic(firstTeamAhead ? 2 : 1, false);
            step = 0;
            break;
         }
         case 30:
            // cellX is checked against the buffer length before indexing, and gameMode 32 skips
            // this event.
            if (cellX < byteBuffer2.length && byteBuffer2[cellX] != 1 && gameMode != 32) {
               activeSlot = playerIndex;
               animFrame2 = 0;
               cellPadY = cellX;
               focusedActor = -1;
               if (Fighter.resetHit) {
                  Fighter.resetHit = false;
               }

               flagAa = false;
               flagX = false;
               bombTimer = 0;
               setPhase(0);
               dispatchAction(playerIndex, 15);
               // cellX 4 to 6 adds 1 to stat 19 and to stat 25 + difficulty for activeSlot.
               if (cellX >= 4 && cellX <= 6) {
                  addStat(activeSlot, 19, 1);
                  addStat(activeSlot, 25 + difficulty, 1);
               }

               if (cellX == 2) {
                  cellY = 6;
               }

               if (cellX == 2) {
                  Sound.playEffect(19);
                  return;
               }

               Sound.playEffect(17);
               return;
            }
            return;
         case 31: {
            focusedActor = -1;
            if (Fighter.resetHit) {
               Fighter.resetHit = false;
            }

            // At difficulty 0 and 1, lastTarget is 0 when savedScreen is 0, else 5. Difficulty 2
            // reverses that, and higher difficulties keep the current lastTarget.
            if (difficulty != 0 && difficulty != 1) {
               if (difficulty == 2) {
                  Vehicle.lastTarget = savedScreen == 0 ? 5 : 0;
               }
            } else {
               Vehicle.lastTarget = savedScreen == 0 ? 0 : 5;
            }

            int keeper;
            drawWidth = keeper = Vehicle.lastTarget <= 4 ? 5 : 0;
            initRound();
            cursorRow = 0;
            processQueue();
            addQueueEntry(1, 0, 0, 0, 0);
            // Below difficulty 4, players scatter and the keeper gets a target near its end. At 4
            // and above, every player gets a classCounts target, and the controller is moved to x
            // = -25600.
            if (difficulty < 4) {
               cameraX3 = keeper <= 4 && sprites2[0].isRightSide || keeper > 4 && sprites2[5].isRightSide
                  ? 40
                  : activeSceneId * 16 - 40 - 240;

               for (int i = 0; i < 10; i++) {
                  // x is placed 30-150 whole units (<< 8) to one side of 92160. y rows are 60
                  // units apart from 79872; for example, i = 3 gives 79872 + 46080 = 125952.
                  sprites2[i].setAnimation(0, sprites2[i].facing);
                  sprites2[i].setState(36);
                  sprites2[i].posX = flipped && i < 5 || !flipped && i > 5
                     ? 92160 - (Entity.randomRange(30, 150) << 8)
                     : 92160 + (Entity.randomRange(30, 150) << 8);
                  sprites2[i].posY = 79872 + (i % 5 * 60 << 8);
                  sprites2[i].stateTimer = 303;
                  sprites2[i].inMatch = false;
               }

               // A high-half marker on the keeper is first swapped down through case 12.
               if ((sprites2[keeper].stateTime & 0x7fff0000) != 0) {
                  dispatchAction(keeper, 12);
               }

               applyLayout(4);
               sprites2[keeper].targetX = sprites2[keeper].isRightSide ? 14848 : 173568;
               sprites2[keeper].targetY = 58368;
               sprites2[keeper].inMatch = true;
               controller.setFlags(0);
               controller.setFlags(1);
               controller.targetIndex = keeper;
               controller.ownIndex = keeper;
            } else {
               if ((sprites2[0].stateTime & 0x7fff0000) != 0) {
                  dispatchAction(0, 12);
               }

               cameraX3 = 240;

               for (int i = 0; i < 10; i++) {
                  sprites2[i].setAnimation(0, sprites2[i].facing);
                  // Unless flipped, player i reads the (x, y) pair of the player at the same place
                  // on the other side: i + 5 when i < 5, else i - 5.
                  sprites2[i].setState(36);
                  sprites2[i].targetX = classCounts[(flipped ? i : (i < 5 ? i + 5 : i - 5)) << 1];
                  sprites2[i].targetY = classCounts[((flipped ? i : (i < 5 ? i + 5 : i - 5)) << 1) + 1];
                  sprites2[i].posX = flipped && i < 5 || !flipped && i > 5
                     ? 92160 - (Entity.randomRange(30, 150) << 8)
                     : 92160 + (Entity.randomRange(30, 150) << 8);
                  sprites2[i].posY = 79872 + (i % 5 * 60 << 8);
                  sprites2[i].stateTimer = 302;
                  sprites2[i].inMatch = false;
               }

               controller.setFlags(0);
               controller.posX = -25600;
            }

            flagAd = false;
            step = 0;
            break;
         }
         case 32: {
            int upper = timePart(0);
            int lower = timePart(1);
            dispatchAction(playerIndex, 15);
            hpMax = upper < 1 && lower < 24 ? lower : 24;
            currentPosition = hpMax;
            elapsedMs = 5500;
            flagAb = false;
            flagAa = false;
            flagX = false;
            bombTimer = 0;
            setPhase(0);
            cellPadY = 9;
            Sound.playEffect(12);
            exitRequested = true;
            animating = false;
            animFrame2 = 0;
            return;
         }
         case 33:
            fadeLevel = playerIndex;
            setFlow(8);
            animating = false;
            return;
         case 34:
            return;
         case 35:
            // cellCount records cellPadY as it is before setFlow(9) runs.
            cellCount = cellPadY;
            setFlow(9);
            return;
         default:
            return;
      }

      // Only cases 3, 27 and 31 reach this line; every other case returns without touching
      // blinkTimer2.
      blinkTimer2 = step;
   }
    static final int GAME_MODE_ARENA = 8;

    // Copies one of the two nine-byte presets into the active option bytes.
    private static void applyPreset(int preset) {
        // Any preset other than 0 selects the second block. Preset 0 reads settings bytes 19-27,
        // the other reads 28-36.
        int offset = (preset == 0) ? 19 : 28;
        System.arraycopy(saveBuffer, offset, byteBuffer2, 0, 9);
    }

    /**
     * Returns an action code (8, 3, 2, 1 or 0, checked in that order) or -1 for none. activeSlot
     * is always set before a code is returned.
     */
    private static int pickAction() {
        // Cleared every call, so it holds this tick's elapsed time only on the flagX path.
        bytesRead = 0L;
        long elapsed = lastTickTime - savedTime;
        if (!flagX && gameMode <= 4) {
            Vehicle playerJumper = controller;
            if (playerJumper.isAirborne()) {
                int owner = playerJumper.ownIndex;
                if (awaitingInput && owner != -1) {
                    Entity jumpNode = sprites2[owner];
                    if (jumpNode.flags == 10 && jumpNode.kind == 53) {
                        // Counts down only while the airborne fighter shows animation 10 with code
                        // 53.
                        elapsedMs = (int) (elapsedMs - elapsed);
                        if (elapsedMs < 0) {
                            if (byteBuffer2[8] != 1) {
                                activeSlot = controller.ownIndex;
                                flagAb = false;
                                return 8;
                            }
                            // With option byte 8 equal to 1 the timer is pinned at 1, so action 8
                            // never fires and the timer re-expires each tick.
                            elapsedMs = 1;
                        }
                    }
                }
            }
        }
        if (flagX) {
            bytesRead = lastTickTime - savedTime;
            // timePart(1) is seconds within the minute. Comparing it before and after the
            // subtraction detects a change of the displayed second.
            int beforeMinutes = timePart(1);
            bytesWritten -= bytesRead;
            // The mask limits this to modes with one of the low three bits set, so arena mode 8
            // never takes this branch and is handled below.
            if (bytesWritten <= 0L && (gameMode & 7) != 0) {
                boolean bossActive = controller.hasFlag(36);
                if (!bossActive) {
                    beginRound();
                }
                bytesWritten = 0L;
                savedTime = lastTickTime;
                hpMax = 0;
                // Sets the same bits 4 and 8 as the per-second hpMax drop below.
                actorScreenY |= 12;
                return -1;
            }
            boolean minuteChanged = false;
            // Arena timeout stops the timer, clears flagX and moves cellPadY to 9. minuteChanged
            // stays false here.
            if (bytesWritten <= 0L && gameMode == GAME_MODE_ARENA) {
                bytesWritten = 0L;
                flagX = false;
                cellPadY = 9;
                animFrame2 = 0;
            } else {
                int afterMinutes = timePart(1);
                minuteChanged = (afterMinutes != beforeMinutes);
            }
            savedTime = lastTickTime;
            // Modes above 4 only run the timer. The crossing and countdown checks below apply to
            // modes 0-4.
            if (gameMode > 4) {
                return -1;
            }

            // flagZ latches once the airborne fighter's posX passes the 92160 midline in its
            // own direction.
            if (!flagZ) {
                if (controller.isAirborne()) {
                    if (sprites2[controller.ownIndex].isRightSide) {
                        if (sprites2[controller.ownIndex].posX > 92160) {
                            flagZ = true;
                        }
                    } else if (sprites2[controller.ownIndex].posX < 92160) {
                        flagZ = true;
                    }
                }
            } else if (byteBuffer2[3] == 0 && controller.isAirborne()) {
                if (sprites2[controller.ownIndex].isRightSide) {
                    if (sprites2[controller.ownIndex].posX < 90112) {
                        activeSlot = controller.ownIndex;
                        return 3;
                    }
                } else if (sprites2[controller.ownIndex].posX > 94208) {
                    activeSlot = controller.ownIndex;
                    return 3;
                }
            }

            if (flagAa) {
                if (minuteChanged) {
                    hpMax -= 1;
                    actorScreenY |= 12;
                }
                if (hpMax <= 0) {
                    // At zero, action 2 fires unless option byte 2 is 1 or controller.hasFlag(4)
                    // holds. Either way hpMax is held at 0, never negative.
                    if (byteBuffer2[2] != 1) {
                        boolean readyToAttack = controller.hasFlag(4);
                        if (!readyToAttack) {
                            hpMax = 0;
                            activeSlot = controller.ownIndex;
                            return 2;
                        }
                    }
                    hpMax = 0;
                } else if (currentPosition - hpMax >= 8) {
                    boolean wantsJump = !flagZ && controller.isAirborne();
                    if (wantsJump && byteBuffer2[1] == 0) {
                        activeSlot = controller.ownIndex;
                        return 1;
                    }
                }
                // The lowest slot with a negative idleTimer wins.
                for (int slot = 0; slot < 10; slot++) {
                    if (sprites2[slot].idleTimer < 0L) {
                        activeSlot = slot;
                        return 0;
                    }
                }
            }
        } else {
            // The reference time still advances, so the next timed tick does not count time spent
            // outside flagX.
            savedTime = lastTickTime;
        }

        return -1;
    }

    /**
     * Rounds bytesWritten milliseconds up to whole seconds, then returns minutes (part 0) or
     * seconds of the minute (any other part). Example: 61001 -> 62 s -> 1 and 2. The long is
     * narrowed to int before dividing.
     */
    public static int timePart(int part) {
        int total = (int) bytesWritten / 1000;
        if (bytesWritten % 1000L != 0L) {
            total += 1;
        }
        return (part == 0) ? (total / 60) : (total % 60);
    }

    /**
     * Difficulty 3 and above with differing first and last candidates dispatches move 0 to index
     * 27. Every other case sends the controller's id to index 32.
     */
    public static void beginRound() {
        int moveId;
        int targetIndex;
        bgScroll = 72;
        if (difficulty < 3) {
            moveId = controller.id;
            targetIndex = 32;
        } else if (candidates[0] != candidates[31]) {
            moveId = 0;
            targetIndex = 27;
        } else {
            moveId = controller.id;
            targetIndex = 32;
        }
        dispatchAction(moveId, targetIndex);
        cellY = 6;
    }

    /**
     * countsA has one row per zoneOf result 0-32. countsB has 13 rows, enough for shapeSlot
     * results 0-12 when table slot values stay 0-5. Column 0 is the player side or slots 0-4, and
     * column 1 is the rest.
     */
    private static void recountSlots() {
        countsA = new byte[33][2];
        countsB = new byte[13][2];

        for (int slot = 0; slot <= 9; slot++) {
            // Modes 1, 2 and 4 count all ten slots. Modes 8, 16, 32 and 64 count only the listed
            // slots.
            boolean active = (gameMode == 2)
                || (gameMode == 1)
                || (gameMode == 4)
                || ((gameMode == 16) && (slot == 0 || slot == 5))
                || (((gameMode == 8) || (gameMode == 64)) && slot == 0)
                || ((gameMode == 32) && (slot == 0 || slot == 1 || slot == 5 || slot == 6));
            if (active) {
                sprites2[slot].homeTile = zoneOf(sprites2[slot].posX, sprites2[slot].posY);
                countsA[sprites2[slot].homeTile][(sprites2[slot].team) ? 0 : 1] += 1;
            }
        }

        for (int tile = 0; tile <= 31; tile++) {
            if (itemBuffer[tile] != -1) {
                countsB[shapeSlot(tile)][(itemBuffer[tile] <= 4) ? 0 : 1] += 1;
            }
        }

        // 2147418112 masks bits 16-30. Sprite 0's bits there choose both the code word here and
        // the counter (codeLength or codeChecksum) below.
        int sideCode = ((sprites2[0].stateTime & 2147418112) != 0) ? codeState : codeFlags;
        // Either bit 128 or bit 256 disables the realignment.
        if ((sideCode & 384) != 0 || !flagX) {
            return;
        }

        int zone = zoneOf(controller.posX, controller.posY);
        // Mirrored zones fold onto their base zone so both halves give the same value.
        if (zone >= 16 && zone <= 31) {
            zone -= 16;
        }
        int value;
        if (zone == 6 || zone == 7 || zone == 0 || zone == 3) {
            value = 1;
        } else if (zone == 2 || zone == 5 || zone == 14 || zone == 15) {
            value = 2;
        } else {
            value = 0;
        }
        if ((sprites2[0].stateTime & 2147418112) == 0) {
            // The value is kept as the lowest base-3 digit, e.g. 7 with value 2 becomes 8. The
            // layout is redone only when that digit changes.
            if ((codeChecksum % 3) != value) {
                codeChecksum = codeChecksum / 3 * 3 + value;
                applyLayout(6);
                return;
            }
            return;
        }

        if ((codeLength % 3) != value) {
            codeLength = codeLength / 3 * 3 + value;
            applyLayout(6);
        }
    }

    /**
     * Takes fixed-point positions. Returns 32 for the central band 73920-110400 (92160 ± 18240),
     * checked before mirroring so 32 is never offset. Example: (120000, 50000) mirrors x to 64320,
     * gives zone 11 and returns 27.
     */
    public static int zoneOf(int pointX, int pointY) {
        if (pointX >= 73920 && pointX <= 110400) {
            return 32;
        }
        int flipped = 0;
        int zone;
        // The right half is mirrored onto the left half; its zones are offset by 16.
        if (pointX >= 92160) {
            flipped = 1;
            pointX = 92160 - (pointX - 92160);
        }
        if (pointY <= 42240) {
            zone = (pointX <= 46560) ? 6 : 7;
        } else if (pointY <= 48960) {
            if (pointX <= 30600) {
                zone = 0;
            } else if (pointX <= 46560) {
                zone = 3;
            } else if (pointX <= 62520) {
                zone = 8;
            } else {
                zone = 9;
            }
        } else if (pointY <= 62400) {
            if (pointX <= 30600) {
                zone = 1;
            } else if (pointX <= 46560) {
                zone = 4;
            } else if (pointX <= 62520) {
                zone = 10;
            } else {
                zone = 11;
            }
        } else if (pointY <= 71808) {
            if (pointX <= 30600) {
                zone = 2;
            } else if (pointX <= 46560) {
                zone = 5;
            } else if (pointX <= 62520) {
                zone = 12;
            } else {
                zone = 13;
            }
        } else {
            if (pointX <= 46560) {
                zone = 14;
            } else {
                zone = 15;
            }
        }
        if (flipped != 0) {
            zone += 16;
        }
        return zone;
    }

    public static int shapeParam(int zone) {
        // codeTableA holds three bytes per base zone. Mirrored zones share their base entry.
        return codeTableA[((zone >= 16) ? (zone - 16) : zone) * 3];
    }

    /**
     * Right zones add 7 and the centre is 6, so the sides' slots stay apart when byte 1 holds 0-5.
     */
    public static int shapeSlot(int zone) {
        if (zone == 32) {
            return 6;
        }
        if (zone >= 16) {
            return 7 + codeTableA[(zone - 16) * 3 + 1];
        }
        return codeTableA[zone * 3 + 1];
    }

    /**
     * Cases 0, 2 and 3 clear occupancy, then reset links, then place each side. The reset sets
     * assignedEnemy to -1 so moveTowards aims at slot tiles. Run later, it would leave fighters
     * aimed at stale enemies.
     */
    private static void applyLayout(int type) {
        switch (type) {
            case 0:
                System.arraycopy(emptyBytes, 0, itemBuffer, 0, 33);
                initSlots(100);
                layoutSlots(0);
                initSlots(5);
                return;
            case 2:
                System.arraycopy(emptyBytes, 0, itemBuffer, 0, 33);
                initSlots(100);
                layoutSlots(20);
                initSlots(5);
                return;
            case 3:
                System.arraycopy(emptyBytes, 0, itemBuffer, 0, 33);
                initSlots(100);
                layoutSlots(0);
                initSlots(5);
                return;
            case 4:
                for (int slot = 0; slot < 10; slot++) {
                    int tile;
                    if ((sprites2[slot].stateTime & 65535) != 0) {
                        int side = sprites2[slot].isRightSide ? 16 : 0;
                        // Only this branch wraps tiles above 31. The other branch uses row 25 on
                        // the opposite half.
                        tile = codeTableB[100 + sprites2[slot].formationSlot] + side;
                        if (tile > 31) {
                            tile -= 32;
                        }
                    } else {
                        int side = sprites2[slot].isRightSide ? 0 : 16;
                        tile = codeTableB[25 + sprites2[slot].formationSlot] + side;
                    }
                    sprites2[slot].targetX = distanceTable[tile << 1];
                    sprites2[slot].targetY = distanceTable[(tile << 1) + 1];
                }
                return;
            case 1:
            default:
                return;
            case 6:
                initSlots(5);
                return;
            case 7:
                // codeIndex cycles through 0-4.
                codeIndex = (codeIndex + 1) % 5;
                System.arraycopy(emptyBytes, 0, itemBuffer, 0, 33);
                layoutSlots(1);
                return;
            case 5:
                // Advances by 3 modulo 14 when it starts in 0-13: 12 -> 15 -> 1.
                codeLength += 3;
                if (codeLength > 13) {
                    codeLength -= 14;
                }
                applyLayout(6);
        }
    }

    /**
     * Any other occupant of the chosen tile is sent to chooseNextState. itemBuffer entries hold
     * a slot number or -1.
     */
    public static void assignSlot(int fighterIndex, boolean useScreenPos) {
        tileIndex = useScreenPos ? zoneOf(sprites2[fighterIndex].posX, sprites2[fighterIndex].posY) : sprites2[fighterIndex].homeTile;
        if (itemBuffer[tileIndex] != fighterIndex && itemBuffer[tileIndex] != -1) {
            sprites2[itemBuffer[tileIndex]].chooseNextState();
        }
        if (sprites2[fighterIndex].slotIndex != -1) {
            itemBuffer[sprites2[fighterIndex].slotIndex] = -1;
        }
        // Old entries are cleared before the claim, so reclaiming the home tile leaves it marked.
        itemBuffer[sprites2[fighterIndex].homeTile] = -1;
        itemBuffer[tileIndex] = (byte) fighterIndex;
        sprites2[fighterIndex].slotIndex = tileIndex;
    }

    /**
     * Types 0 and 20 place every slot with nonzero low-16 stateTime bits and clear slotIndex for
     * the rest. Type 0 also skips stateTime exactly 2. Type 1 re-forms slots 0-4 around focusUnit.
     */
    private static void layoutSlots(int type) {
        int baseIndex;
        int centerOffset = 0;
        if (type == 0) {
            baseIndex = ((sprites2[0].stateTime & 65535) != 0) ? codeIndex : altRotation;
            for (int slot = 0; slot < 10; slot++) {
                if ((sprites2[slot].stateTime & 65535) != 0 && sprites2[slot].stateTime != 2) {
                    int side = sprites2[slot].isRightSide ? 16 : 0;
                    int tile = codeTableB[baseIndex * 5 + sprites2[slot].formationSlot] + side;
                    sprites2[slot].slotIndex = tile;
                    itemBuffer[tile] = (byte) slot;
                    moveTowards(slot, -10, 10, -5, 5);
                } else {
                    sprites2[slot].slotIndex = -1;
                }
            }
            return;
        }
        if (type == 1) {
            baseIndex = codeIndex;
            int side = sprites2[focusUnit].isRightSide ? 16 : 0;
            int centerTile = sprites2[focusUnit].homeTile;
            int slotPos = codeTableB[baseIndex * 5 + sprites2[focusUnit].formationSlot] + side;
            // focusUnit keeps its home tile. A teammate whose formation tile collides with it
            // takes the focus unit's formation tile, and its slotIndex is left unchanged.
            itemBuffer[centerTile] = (byte) focusUnit;
            for (int slot = 0; slot <= 4; slot++) {
                if ((sprites2[slot].stateTime & 65535) != 0 && slot != focusUnit) {
                    int tile = codeTableB[baseIndex * 5 + sprites2[slot].formationSlot] + side;
                    if (tile != centerTile) {
                        sprites2[slot].slotIndex = tile;
                    } else {
                        tile = slotPos;
                    }
                    itemBuffer[tile] = (byte) slot;
                    moveTowards(slot, -10, 10, -5, 5);
                }
            }
            return;
        }
        if (type == 20) {
            for (int slot = 0; slot < 10; slot++) {
                if ((sprites2[slot].stateTime & 65535) != 0) {
                    int side = sprites2[slot].isRightSide ? 16 : 0;
                    int tile = codeTableB[type * 5 + sprites2[slot].formationSlot] + side;
                    if (tile > 31) {
                        tile -= 32;
                    }
                    sprites2[slot].slotIndex = tile;
                    itemBuffer[tile] = (byte) slot;
                    moveTowards(slot, -10, 10, -5, 5);
                } else {
                    sprites2[slot].slotIndex = -1;
                }
            }
        }
    }

    private static void initSlots(int type) {
        int group = 0;
        if (type == 100) {
            for (int slot = 0; slot < 10; slot++) {
                if ((sprites2[slot].stateTime & 2147418112) != 0) {
                    sprites2[slot].lockIndex = -1;
                    sprites2[slot].assignedEnemy = -1;
                    sprites2[slot].turnPhase = -1;
                    // Pairs 0 with 5, up to 4 with 9.
                    sprites2[slot].markTarget = (slot >= 5) ? (slot - 5) : (slot + 5);
                } else {
                    sprites2[slot].lockIndex = -1;
                    sprites2[slot].markTarget = -1;
                    sprites2[slot].assignedEnemy = -1;
                    sprites2[slot].turnPhase = -1;
                }
            }
            return;
        }
        if (type == 5) {
            group = ((sprites2[0].stateTime & 2147418112) != 0) ? codeLength : codeChecksum;
            for (int slot = 0; slot < 10; slot++) {
                if ((sprites2[slot].stateTime & 2147418112) != 0) {
                    // Halves are the reverse of layoutSlots. Tiles above 32 clamp to the centre
                    // zone, and nothing is written to itemBuffer.
                    int side = sprites2[slot].isRightSide ? 0 : 16;
                    int tile = codeTableB[group * 5 + sprites2[slot].formationSlot] + side;
                    if (tile > 32) {
                        tile = 32;
                    }
                    sprites2[slot].slotIndex = tile;
                    moveTowards(slot, -10, 10, -5, 5);
                }
            }
        }
    }

    /**
     * The anchor is the assigned enemy first, then the slot tile, then markTarget. With none of
     * them it returns before refreshPosition, though facingLocked is already cleared.
     */
    public static void moveTowards(int fighterIndex, int offsetX, int offsetXRand, int offsetY, int offsetYRand) {
        int direction = sprites2[fighterIndex].isRightSide ? 1 : -1;
        sprites2[fighterIndex].facingLocked = false;
        // Shifted 8 bits to the fixed-point scale that updateCamera removes with >> 8.
        int dx = Entity.randomRange(offsetX, offsetXRand) << 8;
        int dy = Entity.randomRange(offsetY, offsetYRand) << 8;

        // The x offset flips with facing. distanceTable holds an x,y pair per tile, at index
        // tile*2.
        if (sprites2[fighterIndex].assignedEnemy != -1) {
            sprites2[fighterIndex].targetX = sprites2[sprites2[fighterIndex].assignedEnemy].posX - direction * dx;
            sprites2[fighterIndex].targetY = sprites2[sprites2[fighterIndex].assignedEnemy].posY + dy;
        } else if (sprites2[fighterIndex].slotIndex != -1) {
            int x = sprites2[fighterIndex].slotIndex;
            sprites2[fighterIndex].targetX = dx * direction + distanceTable[x << 1];
            sprites2[fighterIndex].targetY = dy + distanceTable[(x << 1) + 1];
        } else {
            if (sprites2[fighterIndex].markTarget == -1) {
                return;
            }
            sprites2[fighterIndex].targetX = sprites2[sprites2[fighterIndex].markTarget].posX - direction * dx;
            sprites2[fighterIndex].targetY = sprites2[sprites2[fighterIndex].markTarget].posY + dy;
        }
        sprites2[fighterIndex].refreshPosition();
    }

    /**
     * Picks among slots on the fighter's own side (lo..hi), or returns -1. A lockedTarget on the
     * same side overrides the search.
     */
    public static int findTarget(int fighterIndex, boolean allowA) {
        if (Fighter.lockedTarget >= 0 && sprites2[Fighter.lockedTarget].team == sprites2[fighterIndex].team) {
            return Fighter.lockedTarget;
        }

        int target;
        int allyId;
        if (gameMode == 32) {
            if (fighterIndex <= 2) {
                target = sprites2[fighterIndex].targetIndex;
                if (busyFlag == 10) {
                    while ((target = (target + 1) % 3) == sprites2[fighterIndex].targetIndex) {
                    }
                } else {
                    allyId = 1;
                    target = allyId - fighterIndex;
                }
            } else {
                // Maps 5 -> 6 and 6 -> 5.
                target = 11 - fighterIndex;
            }
            return target;
        }

        int lo;
        int hi;
        int bestRank = 0;
        target = -1;
        allyId = 0;
        int enemy = 0;
        if (sprites2[fighterIndex].team) {
            lo = 0;
            hi = 4;
        } else {
            lo = 5;
            hi = 9;
        }

        int enemyMask = sprites2[fighterIndex].team ? codeState : codeFlags;
        int[] threatRank = new int[5];
        int[] dist = new int[5];
        int slotIndex;
        for (slotIndex = lo; slotIndex <= hi; slotIndex++) {
            // Untargeted candidates under enemyMask bit 4 get a fixed score of 3 instead of a
            // distance.
            if ((enemyMask & 4) != 0 && Fighter.countTargeting(slotIndex) <= 0) {
                int priority = sprites2[fighterIndex].team ? slotIndex : (slotIndex - 5);
                threatRank[priority] = 3;
            } else {
                int priority = sprites2[fighterIndex].team ? slotIndex : (slotIndex - 5);
                threatRank[priority] = Entity.distance(sprites2[fighterIndex].posX, sprites2[fighterIndex].posY, sprites2[slotIndex].posX, sprites2[slotIndex].posY);
            }
        }

        // dist[k] counts the other scores at least as large, with ties credited to the later
        // index. Scores 10,30,20,30,5 give 3,0,2,1,4.
        for (slotIndex = 0; slotIndex < 4; slotIndex++) {
            for (int secondSlot = slotIndex + 1; secondSlot < 5; secondSlot++) {
                if (threatRank[slotIndex] >= threatRank[secondSlot]) {
                    dist[secondSlot]++;
                } else {
                    dist[slotIndex]++;
                }
            }
        }

        for (slotIndex = lo; slotIndex <= hi; slotIndex++) {
            if (slotIndex == fighterIndex) {
                continue;
            }
            allyId = slotIndex;
            if (differs(sprites2[fighterIndex].isRightSide, sprites2[fighterIndex].posX > 92160) && differs(sprites2[fighterIndex].isRightSide, sprites2[slotIndex].posX >= sprites2[fighterIndex].posX)) {
                continue;
            }
            if (differs(sprites2[fighterIndex].isRightSide, sprites2[fighterIndex].posX < 92160) && differs(sprites2[slotIndex].isRightSide, sprites2[slotIndex].posX > 92160)) {
                // If all four other slots fail this test, the fallback returns the fighter itself.
                enemy++;
                continue;
            }
            int rank = sprites2[slotIndex].rate(dist[sprites2[fighterIndex].team ? slotIndex : (slotIndex - 5)]);
            if (rank > bestRank) {
                bestRank = rank;
                target = slotIndex;
            }
        }

        // Applies only when no rate exceeded 0. The fallback is then the last slot examined, even
        // a skipped one.
        if (target == -1 && allowA) {
            target = (enemy == 4) ? fighterIndex : allyId;
        }
        return target;
    }

    private static void updateJitter() {
        // Post-decrement: a delay of n gives n calls alternating ±2, then both 0. The counter
        // keeps falling below zero.
        if (autoPlayDelay-- > 0) {
            rowCount = (rowCount >= 0) ? -2 : 2;
            colCount = (colCount >= 0) ? -2 : 2;
        } else {
            colCount = 0;
            rowCount = 0;
        }
    }

    public static void updateCamera(boolean jumpMode) {
        // When animating, positions replay from historyBuffer at readIndex. Otherwise the camera
        // follows the target and records at historyTail while exitRequested.
        if (!animating) {
            boolean facingRight = sprites2[0].isRightSide;
            int targetX = controller.posX >> 8;
            // deltaX >> 8 serves only as follow speed. Its sign picks ±4 when scrolling is
            // disabled.
            int targetY = (controller.deltaX >> 8);
            if (gameMode == 8) {
                targetX = sprites2[0].posX >> 8;
                targetY = sprites2[0].deltaX >> 8;
            } else if (controller.isAirborne()) {
                targetX = sprites2[controller.ownIndex].posX >> 8;
                targetY = sprites2[controller.ownIndex].deltaX >> 8;
                if (sprites2[controller.ownIndex].flags == 25 || sprites2[controller.ownIndex].flags == 10) {
                    canScroll = false;
                    targetY = (targetY < 0) ? -4 : 4;
                } else {
                    canScroll = true;
                }
            } else {
                int readyMask = controller.hasFlag(12320) ? 1 : 0;
                if (readyMask != 0) {
                    canScroll = false;
                    targetY = (targetY < 0) ? -4 : 4;
                } else {
                    canScroll = true;
                }
            }

            int padLeft;
            int padRight;
            int oldCamera = cameraX3;
            if (facingRight) {
                // The 20 pad applies only in arena mode facing right.
                padLeft = (gameMode == 8) ? 20 : (flagAc ? 45 : 190);
                padRight = flagAc ? 50 : 195;
            } else {
                padLeft = flagAc ? 45 : 190;
                padRight = flagAc ? 50 : 195;
            }

            // Moves speed+4 per call, where speed is |targetY| or 4 when it is zero. It stops
            // inside the 5-pixel window [targetX-padRight, targetX-padLeft], or snaps there in
            // jumpMode.
            int speed = (targetY < 0) ? -targetY : (targetY == 0) ? 4 : targetY;
            if (cameraX3 > (targetX - padLeft)) {
                if (!jumpMode && (cameraX3 - (targetX - padLeft)) > (speed + 4)) {
                    cameraX3 -= speed + 4;
                } else {
                    cameraX3 = targetX - padLeft;
                }
            } else if (cameraX3 < targetX - padRight) {
                if (!jumpMode && (targetX - padRight - cameraX3) > (speed + 4)) {
                    cameraX3 += speed + 4;
                } else {
                    cameraX3 = targetX - padRight;
                }
            }

            if (cameraX3 < 0) {
                cameraX3 = 0;
            } else if (cameraX3 > cameraX) {
                cameraX3 = cameraX;
            }

            // After clamping to 0..cameraX, the camera is pushed out of the 40-pixel edge margins
            // by 4 per call while canScroll.
            if (cameraX3 < 40 && canScroll) {
                cameraX3 = jumpMode ? 40 : (oldCamera + 4);
                if (cameraX3 > 40) {
                    cameraX3 = 40;
                }
            } else if (cameraX3 > cameraX - 40 && canScroll) {
                cameraX3 = jumpMode ? (cameraX - 40) : (oldCamera - 4);
                if (cameraX3 < cameraX - 40) {
                    cameraX3 = cameraX - 40;
                }
            }

            // animFrame4 of 20 gives 0.
            cameraY3 = (animFrame4 * 16) - 320;
            if (exitRequested) {
                // Each history index holds an x,y pair, both narrowed to short.
                historyBuffer[historyTail << 1] = (short) cameraX3;
                historyBuffer[(historyTail << 1) + 1] = (short) cameraY3;
            }
        } else {
            cameraX3 = historyBuffer[readIndex << 1];
            cameraY3 = historyBuffer[(readIndex << 1) + 1];
        }
    }


    // Redraws newly exposed tiles into the wrapping back buffer and copies the visible part to the screen.
    private static void updateScroll(int x, int y) {
        int tileX;
        // Tiles are 16 px. Columns tileX..tileX+15 fill the 256-px buffer width, so a 240-px view
        // that starts partway into a tile is still covered.
        int tileXEnd = (tileX = x >> 4) + 15;
        int tileY;
        int tileYEnd = (tileY = y >> 4) + columnCount;

        // Redraws everything when comboCount3Flag forces it, or when the view has moved further than
        // the buffer can patch. That means more than 16 tiles across or more than mapRowWidth/16+1
        // tiles down. Smaller moves only draw the newly exposed strips below.
        if (comboCount3Flag || (cameraY > tileX ? cameraY - tileX : tileX - cameraY) > 16 || (cameraTargetX > tileY ? cameraTargetX - tileY : tileY - cameraTargetX) > mapRowWidth / 16 + 1) {
            comboCount3Flag = false;
            cameraY = tileX;
            cameraTargetX = tileY;
            cameraTargetY = tileXEnd;
            cameraBaseY = tileYEnd;
            drawTiles(tileX, tileY, tileXEnd, tileYEnd);
        }
        // cameraY and cameraTargetY hold the first and last tile column already in the buffer.
        // Only the missing columns are drawn: on the right when moving right, on the left
        // otherwise. The new row range is used.
        if (cameraY != tileX) {
            int from;
            int to;
            if (cameraY < tileX) {
                from = cameraTargetY + 1;
                to = tileXEnd;
            } else {
                from = tileX;
                to = cameraY - 1;
            }
            int end = to;
            drawTiles(from, tileY, end, tileYEnd);
            cameraY = tileX;
            cameraTargetY = tileXEnd;
        }
        // This runs after the column update and uses the new full column range, so the corner
        // exposed by a diagonal move gets drawn. cameraTargetX and cameraBaseY hold the first and
        // last tile row already drawn.
        if (cameraTargetX != tileY) {
            int from;
            int to;
            if (cameraTargetX < tileY) {
                from = cameraBaseY + 1;
                to = tileYEnd;
            } else {
                from = tileY;
                to = cameraTargetX - 1;
            }
            int end = to;
            drawTiles(tileX, from, tileXEnd, end);
            cameraTargetX = tileY;
            cameraBaseY = tileYEnd;
        }
        // The back buffer wraps at 256 px across and at mapHeightPx down, while the view is 240 by
        // mapRowWidth. When the view's end wraps past the buffer edge, the copy is split. For
        // x=100, px0=100 and px1=84, so buffer columns 100..255 (156 px) go to screen x 0 and
        // columns 0..83 go to screen x 156.
        int px0 = x % 256;
        int py0 = y % mapHeightPx;
        int px1 = (x + 240) % 256;
        int py1 = (y + mapRowWidth) % mapHeightPx;
        int srcX;
        int srcY;
        int w;
        int h;
        int off;
        int base;
        if (px1 > px0) {
            if (py1 > py0) {
                srcX = px0;
                srcY = py0;
                w = 240;
                h = mapRowWidth;
                off = 0;
                base = mapColumn;
            } else {
                drawMapRegion(px0, py0, 240, mapRowWidth - py1, 0, mapColumn);
                srcX = px0;
                srcY = 0;
                w = 240;
                h = py1;
                off = 0;
                base = mapColumn + mapRowWidth - py1;
            }
        } else if (py1 > py0) {
            drawMapRegion(px0, py0, 240 - px1, mapRowWidth, 0, mapColumn);
            srcX = 0;
            srcY = py0;
            w = px1;
            h = mapRowWidth;
            off = 240 - px1;
            base = mapColumn;
        } else {
            drawMapRegion(px0, py0, 240 - px1, mapRowWidth - py1, 0, mapColumn);
            drawMapRegion(px0, 0, 240 - px1, py1, 0, mapColumn + mapRowWidth - py1);
            drawMapRegion(0, py0, px1, mapRowWidth - py1, 240 - px1, mapColumn);
            srcX = 0;
            srcY = 0;
            w = px1;
            h = py1;
            off = 240 - px1;
            base = mapColumn + mapRowWidth - py1;
        }
        drawMapRegion(srcX, srcY, w, h, off, base);
    }

    private static void drawTiles(int tileX0, int tileY0, int tileX1, int tileY1) {
        int unused = 0;
        int pyBase = (tileY0 << 4) % mapHeightPx;
        for (int ty = tileY0; ty <= tileY1; ty++) {
            int pxBase = (tileX0 << 4) % 256;
            for (int tx = tileX0; tx <= tileX1; tx++) {
                int idx;
                // Cells outside the activeSceneId by animFrame4 map are skipped, so the buffer
                // keeps its old pixels there. Each cell is two bytes at (ty*activeSceneId+tx)*2.
                if ((idx = tx >= 0 && tx < activeSceneId && ty >= 0 && ty < animFrame4 ? ty * activeSceneId + tx << 1 : -1) >= 0) {
                    // The low 12 bits are the tile number. In the first byte, 0x80 mirrors, 0x40
                    // flips vertically and 0x20 selects imageB. Bytes 0x21,0x05 give tile 261 from
                    // imageB. imageWidth and imageHeight serve as tiles per row of imageA and
                    // imageB.
                    int cellValue = dataBuffer[idx + 1] & 0xff | (dataBuffer[idx] & 0xf) << 8;
                    int flipX = dataBuffer[idx] & 0x80;
                    int flipY = dataBuffer[idx] & 0x40;
                    int useImageA = (dataBuffer[idx] & 0x20) == 0 ? 1 : 0;
                    int srcRow = cellValue / (useImageA != 0 ? imageWidth : imageHeight) << 4;
                    int srcCol = cellValue % (useImageA != 0 ? imageWidth : imageHeight) << 4;
                    int flags = 0;
                    // These are MIDP transform values: 2 is TRANS_MIRROR, 1 is TRANS_MIRROR_ROT180
                    // (vertical flip), and both together make 3, TRANS_ROT180.
                    if (flipX != 0) {
                        flags = 2;
                    }
                    if (flipY != 0) {
                        flags |= 1;
                    }
                    backGraphics.setClip(pxBase, pyBase, 16, 16);
                    Image image = useImageA != 0 ? imageA : imageB;
                    // Tile numbers past the bottom of the sheet are skipped, because drawRegion
                    // throws IllegalArgumentException for a source region outside the image.
                    if (srcRow + 16 <= image.getHeight()) {
                        backGraphics.drawRegion(image, srcCol, srcRow, 16, 16, flags, pxBase, pyBase, 20);
                    }
                }
                pxBase += 16;
                // Destination positions wrap with the buffer, so a strip may straddle its edge.
                if (pxBase >= 256) {
                    pxBase -= 256;
                }
            }
            pyBase += 16;
            if (pyBase >= mapHeightPx) {
                pyBase -= mapHeightPx;
            }
        }
    }

    private static void drawMapRegion(int srcX, int srcY, int width, int height, int destX, int destY) {
        setClipRect(graphics, destX, destY, width, height);
        // Clips the screen to the destination and draws the whole buffer offset so that buffer
        // point (srcX,srcY) lands on (destX,destY). The same region is then mirrored into the
        // 60x75 window.
        drawImageAt(backBuffer, destX - srcX, destY - srcY);
        drawClippedMapPart(srcX, srcY, width, height, destX, destY);
    }

    /**
     * Centres a 60x75 window on the controller when it is grounded and active. Otherwise it uses
     * currentCharacter in flowState 4, or else sprites2[drawWidth]. The window is then kept on the
     * 240x320 screen.
     */
    private static void computeDrawOrigin() {
        int dy;
        int offY;
        if (!controller.isAirborne() && controller.activeFlag != 0) {
            drawX = Entity.screenX(controller.posX) - 30;
            dy = Entity.screenY(controller.posY - controller.altitude);
            offY = -38;
        } else if (flowState != 0 && flowState == 4 && currentCharacter != null) {
            drawX = Entity.screenX(currentCharacter.posX) - 30;
            dy = Entity.screenY(currentCharacter.posY - 11008);
            offY = -38;
        } else {
            drawX = Entity.screenX(sprites2[drawWidth].posX) - 30;
            dy = Entity.screenY(sprites2[drawWidth].posY - sprites2[drawWidth].altitude);
            offY = -65;
        }
        drawY = dy + offY;
        int clampX;
        if (drawX < 0) {
            clampX = 0;
            drawX = clampX;
        } else if (drawX + 60 > 240) {
            clampX = 180;
            drawX = clampX;
        }
        int clampY;
        if (drawY < 0) {
            clampY = 0;
        } else {
            if (drawY + 75 <= 320) {
                return;
            }
            clampY = 245;
        }
        drawY = clampY;
    }

    private static void drawClippedMapPart(int srcX, int srcY, int width, int height, int destX, int destY) {
        // Acts only while isPaused, and only for regions overlapping the 60x75 window at
        // drawX,drawY. The clip is reset to the full window afterwards.
        if (!isPaused || destX > drawX + 60 || destX + width < drawX || destY > drawY + 75 || destY + height < drawY) {
            return;
        }
        setClipRect(graphicsB, destX - drawX, destY - drawY, width, height);
        graphicsB.drawImage(backBuffer, destX - srcX - drawX, destY - srcY - drawY, 20);
        setClipRect(graphicsB, 0, 0, 60, 75);
    }

    /**
     * Acts only while isPaused. offX = 100-step moves left as step grows, and offY comes from
     * fontTable[cameraX2]. The screen clip is restored to 240x320 afterwards.
     */
    private static void drawTransition(int step) {
        if (isPaused) {
            int offX = 100 - step;
            int offY = fontTable[cameraX2];
            setClipRect(graphics, offX, offY, 40, 49);
            for (int col = 0; col < 20; col++) {
                setClipRect(graphicsB, col * 2, 0, 2, 75);
                graphicsB.drawImage(imageD, -col, 0, 20);
            }
            for (int row = 0; row < 25; row++) {
                setClipRect(graphicsB, 0, row * 2, 40, 2);
                graphicsB.drawImage(imageD, 0, -row, 20);
            }
            setClipRect(graphicsB, 0, 0, 40, 49);
            drawImageAt(imageD, offX, offY);
            sprites[21].drawFrame(graphics, 0, offX, offY, 0, 0, 0, 0, -1);
            setClipRect(graphics, 0, 0, 240, 320);
        }
    }

    /**
     * Passing -1 as either colour skips that part. A border equal to the fill would not show, so
     * it is skipped. drawRect covers w+1 by h+1 pixels, so w-1,h-1 keeps the outline within w by
     * h.
     */
    private static void drawFilledRect(int fillColor, int borderColor, int x, int y, int w, int h) {
        // Resets the clip to the full screen before drawing.
        setClipRect(graphics, 0, 0, 240, 320);
        if (fillColor != -1) {
            graphics.setColor(fillColor);
            graphics.fillRect(x, y, w, h);
        }
        if (borderColor != -1 && borderColor != fillColor) {
            graphics.setColor(borderColor);
            graphics.drawRect(x, y, w - 1, h - 1);
        }
    }

    public static void drawFramedBox(int color, int x, int y, int w, int h) {
        setClipRect(graphics, x, y, w, h);
        drawFilledRect(color, -1, x, y, w, h);
        setClipRect(graphics, 0, 0, 240, 320);
    }

    private static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    private static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static void drawImageAt(Image image, int x, int y) {
        graphics.drawImage(image, x, y, 20);
    }

    private static void fillRectAt(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    private static void drawRepeatedText(String text, int y, int color) {
        // The first call only measures, because drawOnlyMode is false, leaving the width in
        // drawOffsetX. Copies are then drawn every width+40 px, and drawOnlyMode is left true.
        drawOnlyMode = false;
        drawTextLine(text, 0, 0, color);
        drawOnlyMode = true;
        int spacing = drawOffsetX + 40;
        // Moves 2 px per frame and repeats every spacing/2 frames, so the row loops seamlessly.
        // With width 60 and flipFrame 30, startX is 40-60 = -20.
        int startX = 40 - flipFrame % (spacing / 2) * 2;
        int colorValue = color | 0;
        for (; startX < 240; startX += drawOffsetX + 40) {
            drawTextLine(text, startX, y, colorValue);
        }
    }

    private static int drawTextLine(String text, int x, int y, int style) {
        return drawTextLayout(text, x, y, style, 65535);
    }

    // Wraps and draws text; '^' ends a line, '[' is skipped and '|' followed by a digit selects the colour.
    private static int drawTextLayout(String text, int x, int y, int style, int maxWidth) {
        if (text == null) {
            return 0;
        }
        int length = text.length();
        // Style word layout: bits 0-3 are the colour index and bits 4-7 the alignment (16 centres
        // on x, 32 right-aligns on x). Bits 8-11 set vertical placement (256 centres on y, 512
        // ends at y), bits 12-15 pick the fontMetrics row, and bits 16-23 give the line height,
        // with 0 meaning 12.
        int fontBits = style & 0xf000;
        int colorIndex = style & 0xf;
        int fontSize;
        if ((fontSize = (style & 0xff0000) >> 16) == 0) {
            fontSize = 12;
        }
        menuY = 0;
        int align = style & 0xf0;
        int wrapMode;
        // With vertical placement set, the first pass only measures. lineY is then raised by half
        // or all of the total height, and a second pass draws.
        int measuring = (wrapMode = style & 0xf00) == 0 ? 1 : 0;
        int glyphSprite = fontMetrics[fontBits >> 12][0];
        int spaceWidth = fontMetrics[fontBits >> 12][1];
        menuAnimStep = fontMetrics[fontBits >> 12][2];
        int maxLineWidth = 0;
        int totalHeight = 0;
        int lineCount = 0;
        int lineStart = 0;
        int pos = 0;
        int lineY = y;
        // Popup paging starts at offset bonusA and stops after 6 lines. bonusB receives the next
        // page start, and bonusReady is set once the text is used up.
        if (drawingPopup) {
            lineStart = pos = bonusA;
            bonusReady = false;
        }
        while (lineStart < length) {
            int lineWidth = 0;
            int lastBreak = pos + 1;
            int breakWidth = 0;
            while (pos < length) {
                char chr;
                if ((chr = text.charAt(pos)) == '^') {
                    pos++;
                    break;
                }
                if (chr == '[') {
                    pos++;
                    continue;
                }
                if (chr == '|') {
                    pos += 2;
                    continue;
                }
                int glyphW;
                int charW;
                if (chr >= '!' && chr <= 'z') {
                    glyphW = sprites[glyphSprite].getCellWidth(chr - 33);
                    charW = glyphW;
                } else if (chr == ' ') {
                    // Spaces at a line start take no width, so wrapped lines are not indented.
                    charW = lineWidth == 0 ? 0 : spaceWidth;
                } else if (chr >= '\u00bf' && chr <= '\u00ff') {
                    glyphW = sprites[glyphSprite].getCellWidth(keyTable[chr - 191]);
                    charW = glyphW;
                } else if (chr >= '\u0410' && chr <= '\u042f') {
                    glyphW = sprites[glyphSprite].getCellWidth(128 + chr - 1040);
                    charW = glyphW;
                } else if (chr < '\u0430' || chr > '\u044f') {
                    int keyIndex = 0;
                    charW = 0;
                    for (; keyIndex < codeShorts.length; keyIndex += 2) {
                        if (chr == codeShorts[keyIndex]) {
                            charW = sprites[glyphSprite].getCellWidth(codeShorts[keyIndex + 1]);
                            break;
                        }
                    }
                    if (keyIndex >= codeShorts.length) {
                        glyphW = lineWidth == 0 ? 0 : spaceWidth;
                        charW = glyphW;
                    }
                } else {
                    glyphW = sprites[glyphSprite].getCellWidth(128 + chr - 1072);
                    charW = glyphW;
                }
                // Each glyph adds its width plus menuAnimStep, so lineWidth carries one trailing
                // spacing. Right alignment adds that spacing back.
                if ((lineWidth += charW + menuAnimStep) <= maxWidth) {
                    int w2;
                    if (chr == ' ') {
                        char nextChar = '\0';
                        if (pos + 1 < length) {
                            nextChar = text.charAt(pos + 1);
                        }
                        // A space followed by '!', ':' or '[' is not a break point, which keeps
                        // that character on the word's line. The stored width excludes the space.
                        if (nextChar != '!' && nextChar != ':' && nextChar != '[') {
                            lastBreak = pos;
                            w2 = lineWidth - spaceWidth;
                            breakWidth = w2;
                        }
                    } else {
                        int breakAt;
                        // A full stop is a break point unless it is followed by " [".
                        if (chr == '.') {
                            if (pos + 2 >= length || text.charAt(pos + 1) != ' ' || text.charAt(pos + 2) != '[') {
                                breakAt = pos;
                                lastBreak = breakAt;
                                w2 = lineWidth;
                                breakWidth = w2;
                            }
                        } else if (chr == '!' || chr == ':') {
                            breakAt = pos;
                            lastBreak = breakAt;
                            w2 = lineWidth;
                            breakWidth = w2;
                        }
                    }
                    pos++;
                    continue;
                }
                if (pos > 0) {
                    pos++;
                }
                // On overflow, the line resumes just after the last break point. With no break
                // point, the overflowing character stays on this line.
                if (breakWidth > 0) {
                    lineWidth = breakWidth;
                    pos = lastBreak + 1;
                }
                break;
            }
            if (drawOnlyMode && measuring != 0) {
                int xPos = align == 32 ? x - lineWidth + menuAnimStep : align == 16 ? x - (lineWidth >> 1) : x;
                int chr;
                for (int idx = lineStart; idx < pos && (chr = text.charAt(idx)) != 94; idx++) {
                    if (chr != 91) {
                        if (chr == 124) {
                            colorIndex = text.charAt(idx + 1) - 48;
                            idx++;
                        } else {
                            int glyphX;
                            int glyphAdv;
                            int advSpacing;
                            glyphDone:
                            {
                                if (chr < 128) {
                                    if (chr < 33 || chr > 122) {
                                        glyphX = xPos;
                                        glyphAdv = idx != lineStart ? spaceWidth : 0;
                                        advSpacing = menuAnimStep;
                                        break glyphDone;
                                    }
                                    // With dateFormat 7, 'i' is drawn with glyph 168.
                                    if (dateFormat == 7 && chr == 105) {
                                        chr = 168;
                                    } else {
                                        chr -= 33;
                                    }
                                } else if (chr >= 191 && chr <= 255) {
                                    chr = keyTable[chr - 191];
                                } else if (chr >= 1040 && chr <= 1071) {
                                    chr = 128 + chr - 1040;
                                } else if (chr < 1072 || chr > 1103) {
                                    int keyIndex;
                                    for (keyIndex = 0; keyIndex < codeShorts.length; keyIndex += 2) {
                                        if (chr == codeShorts[keyIndex]) {
                                            chr = codeShorts[keyIndex + 1];
                                            break;
                                        }
                                    }
                                    if (keyIndex >= codeShorts.length) {
                                        glyphX = xPos;
                                        glyphAdv = idx != lineStart ? spaceWidth : 0;
                                        advSpacing = menuAnimStep;
                                        break glyphDone;
                                    }
                                } else {
                                    chr = 128 + chr - 1072;
                                }
                                // Lines more than one line height outside the 320-px screen are
                                // not drawn, and xPos is not advanced.
                                if (lineY < -fontSize || lineY > 320 + fontSize) {
                                    continue;
                                }
                                // Glyphs starting left of -10 are not drawn but still advance
                                // xPos.
                                if (xPos >= -10) {
                                    sprites[glyphSprite].drawFrame(graphics, chr, xPos, lineY, 0, 0, 0, colorIndex, -1);
                                }
                                glyphX = xPos;
                                glyphAdv = sprites[glyphSprite].getCellWidth(chr);
                                advSpacing = menuAnimStep;
                            }
                            xPos = glyphX + (glyphAdv + advSpacing);
                        }
                    }
                }
            }
            lineStart = pos;
            lineY += fontSize;
            totalHeight += fontSize;
            maxLineWidth = maxLineWidth < lineWidth ? lineWidth : maxLineWidth;
            lineCount++;
            if (measuring == 0 && (lineStart >= length || drawingPopup && lineCount >= 6)) {
                int base;
                int shift;
                if (wrapMode == 256) {
                    base = y;
                    shift = totalHeight >> 1;
                    lineY = base - shift;
                } else if (wrapMode == 512) {
                    base = y;
                    shift = totalHeight;
                    lineY = base - shift;
                }
                maxLineWidth = 0;
                totalHeight = 0;
                lineCount = 0;
                lineStart = 0;
                pos = 0;
                if (drawingPopup) {
                    lineStart = pos = bonusA;
                }
                measuring = 1;
            }
            if (drawingPopup) {
                if (lineStart >= length) {
                    bonusReady = true;
                }
                if (lineCount >= 6) {
                    bonusB = lineStart;
                    break;
                }
            }
        }
        // These results describe the last pass only.
        menuY = totalHeight;
        drawOffsetX = maxLineWidth;
        return lineCount;
    }

    public static boolean hasRoundFlag(int flag) {
        if ((currentRound & flag) != 0) {
            return true;
        }
        return false;
    }

    public static boolean hasPendingFlag(int flag) {
        if ((pendingAction & flag) != 0) {
            return true;
        }
        return false;
    }

    // Maps a device key code to the game's key bit.
    private static int keyFlag(int code) {
        switch (code) {
            case -7:
                return 1048576;
            case -6:
                return 2097152;
            case -5:
                return 16;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // Digits 0..9 map to bits 256..131072, so '5' (53) gives 8192. Several letters
                // share bits: 'f' equals '5', 'e' equals '1', 's' equals '*', and 'z' equals '#'.
                return 256 << code - 48;
            case 99:
                return 65536;
            case 100:
                return 4096;
            case 101:
                return 512;
            case 102:
                return 8192;
            case 103:
                return 16384;
            case 114:
                return 1024;
            case 115:
                return 262144;
            case 116:
                return 2048;
            case 118:
                return 131072;
            case 120:
                return 32768;
            case 122:
                return 524288;
            // Unknown codes add no bit.
            default:
                return 0;
        }
    }

    @Override
    protected final void keyPressed(int keyCode) {
        // keyRepeat holds only the latest key, while levelIndex keeps OR-ing bits in. The
        // sequences are matched against that accumulated value.
        keyRepeat = keyFlag(keyCode);
        levelIndex |= keyRepeat;
        comboCounter = 0;
        checkKeyCombos();
    }

    // Advances each key-sequence matcher and applies the effect of a completed sequence.
    private static void checkKeyCombos() {
        for (int comboIndex = 0; comboIndex < menuLayouts.length; comboIndex++) {
            // Each menuLayouts row is a key sequence, and menuValues holds the position reached. A
            // mismatch restarts at 0 without retrying the key as a first step, so sequence 1,1,2
            // is missed by input 1,1,1,2.
            if (menuLayouts[comboIndex][menuValues[comboIndex]] == levelIndex) {
                menuValues[comboIndex]++;
                // Resets the position so the sequence can be entered again.
                if (menuValues[comboIndex] == menuLayouts[comboIndex].length) {
                    menuValues[comboIndex] = 0;
                    boolean needsSync;
                    // Each effect applies only on its screenId. A continue skips saveOrLoad, so
                    // only cases 3, 6 and 7 call it, and index 5 or above 7 does nothing.
                    switch (comboIndex) {
                        case 0:
                            if (screenId != 5) {
                                continue;
                            }
                            if (gameMode <= 4) {
                                // Lifts candidates[0] to one above candidates[31] unless it is
                                // already higher, and difficulty to at least 3.
                                if (candidates[0] <= candidates[31]) {
                                    candidates[0] = (short) (candidates[31] + 1);
                                }
                                if (difficulty < 3) {
                                    difficulty = 3;
                                }
                                bytesWritten = 1000L;
                                continue;
                            }
                            if (gameMode == 8) {
                                bytesWritten = 1000L;
                                candidates[0] = 99;
                                continue;
                            }
                            if (gameMode == 16) {
                                sprites2[5].setState(-1);
                                sprites2[0].setState(33);
                                sprites2[0].subState = 112;
                                Fighter.counters[0] = 99;
                            }
                            continue;
                        case 1:
                            if (screenId != 5) {
                                continue;
                            }
                            if (candidates[31] <= candidates[0]) {
                                candidates[31] = (short) (candidates[0] + 1);
                            }
                            if (difficulty < 3) {
                                difficulty = 3;
                            }
                            bytesWritten = 1000L;
                            continue;
                        case 2:
                            if (screenId != 5) {
                                continue;
                            }
                            bytesWritten = 1000L;
                            continue;
                        case 3:
                            if (screenId != 3) {
                                continue;
                            }
                            saveBuffer[14] = 5;
                            saveBuffer[15] = 8;
                            needsSync = true;
                            break;
                        case 4:
                            if (screenId != 5) {
                                continue;
                            }
                            bytesWritten = 1000L;
                            // Sets both entries to the larger one.
                            short merged = (short) max(candidates[0], candidates[31]);
                            candidates[0] = merged;
                            candidates[31] = merged;
                            continue;
                        case 6:
                            if (screenId != 37) {
                                continue;
                            }
                            // Moves each entry from currentIndex up to debugLevel-1 by one place.
                            for (int entry = currentIndex; entry < debugLevel - 1; entry++) {
                                playOtherGames(entry, -1);
                                setCurrentDay(entry + 1);
                            }
                            needsSync = true;
                            break;
                        case 7:
                            if (screenId != 37) {
                                continue;
                            }
                            for (int entry = currentIndex; entry < audioVolume - 1; entry++) {
                                playOtherGames(entry, -1);
                                setCurrentDay(entry + 1);
                            }
                            needsSync = true;
                            break;
                        default:
                            continue;
                    }
                    saveOrLoad(needsSync);
                }
            } else {
                menuValues[comboIndex] = 0;
            }
        }
    }

    @Override
    protected final void keyReleased(int keyCode) {
        // Released bits accumulate in hintCount, and keyRepeat is cleared on any release.
        hintCount |= keyFlag(keyCode);
        comboCounter = 0;
        keyRepeat = 0;
    }

public static void resetInput() { hintCount = levelIndex = currentRound = keyRepeat = pendingAction = baseOffset = cursorPosition = 0; }
public static void clearKeyFlags() { currentRound &= ~0x2010; currentRound &= ~0x100; }
/**
 * Runs once per tick. levelIndex and hintCount collect bits since the last tick and are moved out
 * and zeroed here. currentRound keeps the held state.
 */
private static void updateKeys() {
    pendingAction = levelIndex; baseOffset = hintCount;
    // Setting comes before clearing, so a bit in both masks ends up not held. cursorPosition still
    // sees it through pendingAction, so a press released within one tick is not lost.
    currentRound |= pendingAction; currentRound &= ~baseOffset;
    levelIndex = hintCount = 0;
    if ((screenId==13 || screenId==17 || screenId==6) && (hasRoundFlag(4100) || hasRoundFlag(16392))) comboCounter++;
    cursorPosition = 0;
    cursorPosition |= currentRound;
    cursorPosition |= pendingAction;
}

public final void hideNotify() {
    if (hidden) return;  messageTarget = -1;
    hidden = true;
    // messageTarget stays -1, meaning nothing to resume, on screen 5 with bonusFlag set.
    if (screenId!=5||!bonusFlag) messageTarget = Sound.currentId;
    Sound.stopAll(); Sound.update();
    // The stop gets a pause and thirty update passes with yields before this returns.
    yieldThread(); sleepMillis(600L);
    for (int i=0; i<30; i++) { Sound.update(); yieldThread(); }
    yieldThread(); resetInput(); nextScreen = 4;
}

public final void showNotify() {
	// lastTickTime is reset so the time spent hidden is not measured as one long tick.
	resetInput(); nextScreen = 4; lastTickTime = System.currentTimeMillis();
	if (screenId==5) {
		if (bonusFlag) changeScreen(23, 0);
	} else if (screenId2 == 8) {
		if (screenId == 33 || screenId == 2 || screenId == 36 || (screenId == 6 && 1 == frameTimer)) cursorIndex = 1;
	} else if (screenId2 == 34 || screenId2 == 16) {
		cursorIndex = 0;
	} else if (screenId2 == 13) {
		cursorIndex = 1;
	} 
	hidden=true;
	try { Thread.sleep(600L); } catch (Exception e) {}
}

/**
 * Codes map to 1..11. Any other string, including lowercase, gives 0.
 */
private static int countryIndex(String s) {
    if (s.equals("FR")) return 1;
    if (s.equals("IT")) return 2;
    if (s.equals("DE")) return 3;
    if (s.equals("SP")) return 4;
    if (s.equals("PT")) return 5;
    if (s.equals("BR")) return 6;
    if (s.equals("TR")) return 7;
    if (s.equals("PL")) return 8;
    if (s.equals("RU")) return 9;
    if (s.equals("JP")) return 10;
    if (s.equals("CZ")) return 11;
    return 0;
}

private static String[] loadStrings(String resourcePath) {
    try {
        DataInputStream in = openResource(resourcePath);
        // Layout is an unsigned 16-bit count, then that many strings in the
        // DataOutputStream.writeUTF format.
        String[] list = new String[in.readUnsignedShort()];
        // == compares references, so only a caller passing this exact literal gets the
        // caret-separated text added to entries 381 and 382.
        for (int i=0; i<list.length; i++) { list[i] = in.readUTF(); if (resourcePath=="/0str.bin") { if (i==381) list[i]+="Ada Bell^Bo Cray^Cy Dunn^^"; else if (i==382) list[i]+="Dana Frost^Eli Grant^Fay Hill^Gus Irwin^Hal Jones^Ivy Keane^Jay Lowe ^kim moss^lee nash^max orr^ned park^oli quinn^pat reed^^"; } }
        closeResource();
        return list;
    } catch (Exception e) {
    }
    return null;
}

// Joins the shared header, the chosen frame chunk and the shared trailer into one image
public static Image loadFrameImage(byte[] data, int frameIndex) {
    // Input is three little-endian shorts (header, trailer and frame lengths), the header, the
    // trailer, two skipped bytes, then equal-sized frames. Output is header, frame, trailer. With
    // 10, 4, 8 and frameIndex 2 the frame starts at 6+10+4+2+16 = 38.
    int hdrOffset = readShortLE(data, 0);
    int groupSize = readShortLE(data, 2);
    int rowSize   = readShortLE(data, 4);
    byte[] buf = new byte[hdrOffset + groupSize + rowSize];
    System.arraycopy(data,  6,                        buf, 0,                        hdrOffset);
    System.arraycopy(data,  6 + hdrOffset,            buf, hdrOffset + rowSize,    groupSize);
    System.arraycopy(data,  6 + hdrOffset + groupSize + 2 + frameIndex * rowSize,  buf, hdrOffset,    rowSize);
    return Image.createImage(buf, 0, hdrOffset + rowSize + groupSize);
}

private static int readShortLE(byte[] data, int idx) {
    return (data[idx] & 0xFF) | ((data[idx + 1] & 0xFF) << 8);
}

public static boolean differs(boolean flag1, boolean flag2) { return flag1 != flag2; }

public static void setKeepOpen(boolean bool) { inputReady = bool; } 

/**
 * The open stream is reused while the path matches. A new path or a closed stream reopens it and
 * marks the offset table unread.
 */
public static DataInputStream openResource(String path) {
    try {
        currentResourcePath = path;
        if (inputStream == null || !path.equals(lastResourcePath)) {
            inputStream = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            lastResourcePath = path;
            currentEntry = -1;
            inputActive = true;
        }
    } catch (Exception e) {
        return null;
    }
    return inputStream;
}

/**
 * The entry is read whole, leaving the stream just past it, which seekEntry relies on. Unless
 * setKeepOpen(true) was called the stream is then closed.
 */
public static byte[] readResource(int index) {
    try {
        seekEntry(index);
        byte[] result = new byte[entrySize];
        inputStream.readFully(result);
        if (!inputReady) closeResource();
        return result;
    } catch (Exception e) {
        // Dropping the stream makes the next openResource reopen it.
        inputStream = null;
        return null;
    }
}

// The offset table holds the cumulative end offset of each entry
private static void seekEntry(int index) {
    // The table, read once per opening, is a count and then that many big-endian ints, each an
    // entry's end offset after the table. The stream only moves forward, so an index at or before
    // the current entry reopens it. With ends 100, 250, 400, entry 0 read and index 2, this skips
    // 150 and the size is 150.
    try {
        if (index <= currentEntry) { closeResource(); openResource(currentResourcePath); }
        if (inputActive) { entrySize = inputStream.readUnsignedShort(); lastBuffer = new byte[entrySize * 4]; inputStream.readFully(lastBuffer); inputActive = false; }
        int prevPos = 0;
        int startPos = 0;
        if (currentEntry >= 0) startPos = readIntBE(lastBuffer, currentEntry << 2);
        if (index > 0) prevPos = readIntBE(lastBuffer, (index - 1) << 2) - startPos;
        entrySize = readIntBE(lastBuffer, index << 2) - prevPos - startPos;
        // skip may move fewer bytes than asked, so it repeats until the gap is consumed.
        for (long n = prevPos; n > 0L; n -= inputStream.skip(n)) {}
        currentEntry = index;
    } catch (Exception e) {}
}

public static void closeResource() {
    try {
        if (inputStream != null) {
            // Clearing lastResourcePath and currentEntry makes the next openResource of any path
            // start afresh.
            inputStream.close(); inputStream = null; lastResourcePath = ""; currentEntry = -1;
        }
    } catch (Exception e) {}
    collectGarbage();
}

private static int readUShortBE(byte[] data, int offset) {
    return ((data[offset] & 0xff) << 8) | (data[offset+1] & 0xff);
}

private static int readShortBE(byte[] data, int offset) {
    // The high byte stays signed, so the result is -32768..32767.
    return (data[offset] << 8) | (data[offset+1] & 0xff);
}

private static int readIntBE(byte[] data, int offset) {
    // The top byte needs no mask because shifting by 24 drops its sign-extension bits.
    return (data[offset] << 24) | ((data[offset+1] & 0xff) << 16) | ((data[offset+2] & 0xff) << 8) | (data[offset+3] & 0xff);
}

private static void writeShortBE(byte[] data, int offset, int value) {
    // Only the low 16 bits are stored.
    data[offset+1] = (byte) (value & 0xff);
    data[offset] = (byte) ((value >> 8) & 0xff);
}

private static void openMainMenu() {
	changeScreen(33, 0);
	bonusType = -1;
}

private static void openSubMenu(int index, int newMode) {
	changeScreen(35, 0);
	cursorIndex = index;
	mode = newMode;
	frameTicks = 0;
}

/**
 * Six items in two columns, 0-2 and 3-5. Items 1 and 4 stay locked until currentIndex reaches 1,
 * and item 2 until it reaches 5. Locked items draw with colour 2 and ignore selection.
 */
private static void handleMainMenu() {
	runScript(33, true);
	drawSpriteFrame(cursorX3, 33, 3, false);
	drawTextAt(labelsB[cursorX3 * 3], 33, 6, false);
	for (int i = 0; i < 6; ++i) {
		if (cursorIndex == i) highlightColor = 1;
		if (((i == 1 || i == 4) && currentIndex < 1) || (i == 2 && currentIndex < 5)) highlightColor = 2;
		drawSpriteFrame((i == 4 && currentIndex >= debugLevel) ? 6 : i, 33,  7 + i, false);
		if (cursorIndex == i) drawScriptItem(33, 13 + i);
		highlightColor = -1;
	}
	int i = 291 + cursorIndex;
	if (currentIndex >= debugLevel) { if (cursorIndex == 2) i = 297; else if (cursorIndex == 4) i = 298; }
	drawTextAt(messages[i], 33, 20, false);
	if ((cursorIndex == 1 || cursorIndex == 4) && currentIndex < 1) { } else if (cursorIndex == 2 && currentIndex < 5) { } else drawScriptItem(33, 4);
	// Keys 1025 and 65538 switch columns, so 4 plus 3 wraps to 1. Keys 4100 and 16392 step within
	// a column and wrap, 0 to 2 and 5 to 3.
	int prevCursor = cursorIndex;
	if (hasPendingFlag(2105360)) {
		if (cursorIndex == 0) { openSubMenu(currentIndex, 0); Sound.playEffect(13); }
		else if (cursorIndex == 1 && currentIndex >= 1) { changeScreen(37, 0); Sound.playEffect(13); }
		else if (cursorIndex == 2 && currentIndex >= 5) { showTeamScreen(findPageIndex(readUShortBE(saveBuffer, 0x90)), 39, localPageIndex(readUShortBE(saveBuffer, 0x90))); bonusFlag2 = 1; Sound.playEffect(13); }
		else if (cursorIndex == 5) { changeScreen(40, 0); cursorTeam = cursorX3; loadPortraits(cursorTeam, -1, false); showTeamScreen(saveBuffer[40], 40, 0); Sound.playEffect(13); }
		else if (cursorIndex == 3) { openSubMenu(currentIndex, 1); Sound.playEffect(13); }
		else if (cursorIndex == 4 && currentIndex >= 1) {
			if (currentIndex >= debugLevel) changeScreen(46, 0);
			else if (currentIndex >= 1) changeScreen(38, 0);
			if ((cursorIndex == 1 || cursorIndex == 4) && currentIndex < 1) { } else if (cursorIndex == 2 && currentIndex < 5) { } else Sound.playEffect(13);
		}
	} else if (hasPendingFlag(1048576)) { changeScreen(27, 0); }
	else if (hasPendingFlag(1025)) cursorIndex = ((cursorIndex + 6) - 3) % 6;
	else if (hasPendingFlag(65538)) cursorIndex = ((cursorIndex + 6) + 3) % 6;
	else if (hasPendingFlag(4100)) cursorIndex = (cursorIndex == 0) ? 2 : ((cursorIndex == 3) ? 5 : (cursorIndex - 1));
	else if (hasPendingFlag(16392)) cursorIndex = (cursorIndex == 2) ? 0 : ((cursorIndex == 5) ? 3 : (cursorIndex + 1));
	if (cursorIndex != prevCursor) flipFrame = 0;
}

/**
 * frameTicks picks the view: 0 calendar, 1 match confirmation, 2 past result, 3 and 4 ranking, 5
 * and 7 two-choice prompts.
 */
private static void updateSelectionScreen() {
 int[] info = (mode == 0) ? findEntry((frameTicks == 1) ? currentIndex : cursorIndex, cursorX3) : collectEntries(cursorIndex, false);
 int year = 0; int month = 0; int day = 0;
 if (frameTicks == 0) {
  hudPhase = (currentIndex < debugLevel) ? (debugLevel - 1) : changedTile;
  // The month index counts from 2008, so 2009 with month field 3 gives 15. startTable gives day
  // one's column and monthDays gives the month's length.
  year = dateField(cursorIndex, 2); month = (year - 2008) * 12 + dateField(cursorIndex, 0); day = dateField(cursorIndex, 1);
  byte startOffset = startTable[month];
  runScript(35, true);
  int packed = packedItemPosition(35, 21);
  int startX = packed & 0xFFFF; int startY = (packed >> 16) & 0xFFFF;
  int dX = (packedItemPosition(35, 22) & 0xFFFF) - startX;
  int dY = ((packedItemPosition(35, 23) >> 16) & 0xFFFF) - startY;
  if (mode == 0) drawSpriteFrame(cursorX3, 35, 5, false);
  drawTextAt("" + year, 35, 7, false);
  drawTextAt(messages[396 + ((month >= 12) ? (month - 12) : month)], 35, 8, false);
  for (int i = 0; i < monthDays[month]; ++i) {
   // cursorIndex is an absolute day and day its place in the month, so cell i is day cursorIndex +
   // i - day. Cells below 0 or past hudPhase are skipped.
   int dayIdx = (cursorIndex + ((i - day))); if (dayIdx >= 0 && dayIdx <= hudPhase) {
    int showHp = eventIndex(dayIdx);
    // startOffset 3 and i 10 give column 6, row 1.
    int col = (startOffset + i) % 7; int row = (startOffset + i) / 7;
    int[] dayInfo = (mode == 0) ? findEntry(dayIdx, cursorX3) : collectEntries(dayIdx, false);
    int iconType = (dayInfo == null) ? 0 : ((mode == 1) ? 3 : ((dayInfo[4] == 1) ? 1 : 2));
    offsetX = dX * col; offsetY = dY * row;
    // The cursor cell plays its group up to the last frame. With 4 frames, idleTicks 2 shows frame
    // 1 and idleTicks 9 shows frame 3.
    if (i != day) drawSpriteFrame(getRecordByte(35, 21 + ((showHp != 0) ? 3 : iconType)), 35, 21, false);
    else { int animFrame = 2 + ((showHp != 0) ? 3 : iconType); int frames = sprites[26].getGroupLength(animFrame); drawSprite(animFrame, (((idleTicks - 1) < frames) ? idleTicks : frames) - 1, 35, 21); drawSprite(0, -1, 35, 31); }
    if (iconType == 2 || iconType == 3 || showHp != 0) highlightColor = 1;
    drawTextAt("" + (i + 1), 35, 27, false);
    if ((iconType != 0) && (iconType != 3) && (showHp == 0)) drawTextAt(labelsB[dayInfo[((iconType == 1) ? 2 : 0)] * 3 + 1], 35, 28, false);
    highlightColor = -1;
    if ((iconType == 1 || iconType == 2) && dayIdx < currentIndex && showHp == 0) drawSpriteFrame(getRecordByte(35, (dayInfo[5] == 1) ? 25 : 26), 35, 25, false);
    if (showHp != 0) drawSpriteFrame(getRecordByte(35, 32 + ((showHp == 3) ? 1 : 0)), 35, 33, false);
   }
  }
  offsetX = 0; offsetY = 0;
  if (mode == 0) { for (int i = 16; i <= 19; i++) drawScriptItem(35, i); }
  if (info != null || (mode == 0 && cursorIndex >= currentIndex)) drawScriptItem(35, 3);
  drawScriptItem(35, 30);
 } else if (frameTicks == 1) {
  runScript(41, true); drawTextAt(dateString(currentIndex), 41, 6, false);
  drawTextAt(labelsB[info[2] * 3], 41, 7, false); drawTextAt(labelsB[info[0] * 3], 41, 9, false);
  drawSpriteFrame(info[2], 41, 8, false); drawSpriteFrame(info[0], 41, 10, false);
 } else if (frameTicks == 2) {
  runScript(42, true); drawTextAt(dateString(cursorIndex), 42, 5, false);
  drawTextAt(labelsB[info[2] * 3] + ((cursorIndex < currentIndex) ? ("  " + info[3]) : ""), 42, 6, false);
  drawTextAt(labelsB[info[0] * 3] + ((cursorIndex < currentIndex) ? ("  " + info[1]) : ""), 42, 8, false);
  drawSpriteFrame(info[2], 42, 7, false); drawSpriteFrame(info[0], 42, 9, false);
 } else if (frameTicks == 5) { runScript(8, true); drawTextAt(messages[115], 8, 4, false); }
 else if (frameTicks == 3) drawRankingScreen(heroIndex, cursorX3);
 else if (frameTicks == 4) drawRankingScreen(hudLimit, cursorX3);
 else if (frameTicks == 7) { runScript(8, true); drawTextAt(messages[116 + ((eventIndex(hudLimit) == 1) ? 0 : 1)], 8, 4, false); }
 // Selection acts on the current view and returns, so navigation is not read in the same tick.
 if (hasPendingFlag(2105360)) {
  // In view 1 the choice is written to saveBuffer 41 and 42 before saveOrLoad. View 4 increments
  // hudLimit before testing it. View 7 rerolls comboCount2 until its page differs from cursorX3.
  if (frameTicks == 0) { if (mode == 0) { if (cursorIndex < currentIndex) { if (info != null) { frameTicks = 2; changeScreen(42, cursorIndex); } } else { frameTicks = 5; hudScale = cursorIndex; hudLimit = currentIndex; changeScreen(8, 0); } } else { if (info != null) { frameTicks = 3; heroIndex = cursorIndex; changeScreen(44, 0); } } }
  else if (frameTicks == 5) { if (cursorIndex == 0) advanceDay(0); else openSubMenu(lastCursor, 0); }
  else if (frameTicks == 1) { if (cursorIndex == 0) { saveBuffer[41] = (byte) selectedMode; saveBuffer[42] = (byte) cursorY4; saveOrLoad(true); if (eventIndex(currentIndex) == 3) { activeSide = 1 - divideByFifteen(cursorX3) + 30; cursorY5 = divideByFifteen(cursorX3) + 30; cursorX3 = activeSide; } else { cursorY5 = info[(info[4] == 1) ? 2 : 0]; activeSide = info[0]; } flipped = activeSide == cursorX3; changeScreen((saveBuffer[8] == 0) ? 16 : 25, 0); } else { frameTicks = 4; playOtherGames(hudLimit, -1); setCurrentDay(hudLimit + 1); changeScreen(44, 0); saveOrLoad(true); } }
  else if (frameTicks == 4) { hudLimit++; if (hudLimit - 1 > debugLevel && findEntry(hudLimit - 1, cursorX3) != null) { groupIndex = flagAj ? audioChannel - 1 : audioChannel; changeScreen(47, bracketPosition(groupIndex, cursorX3)); screenId = 44; return; } else { if (currentIndex == debugLevel) changeScreen(37, divideByFifteen(cursorX3)); else { if (bonusType == -1) advanceDay(2); else changeScreen(34, 0); } } }
  else if (frameTicks == 7) { int t = eventIndex(hudLimit); if (cursorIndex == 0) { if (t == 1) gameMode = 8; else gameMode = 16; showTeamScreen(cursorX3, 4, 0); autoPlay = true; } else { do comboCount2 = pickOpponent((t == 1) ? 0 : 1); while (findPageIndex(comboCount2) == cursorX3); bonusType = 7; setCurrentDay(hudLimit + 1); saveOrLoad(true); changeScreen(34, 0); } }
  Sound.playEffect(13); return;
 }
 // Back is ignored in views 4 and 5.
 if (hasPendingFlag(1048576) && frameTicks != 4 && frameTicks != 5) { if (frameTicks == 0) openMainMenu(); else openSubMenu(lastCursor, (frameTicks == 3) ? 1 : 0); return; }
 if (frameTicks == 0) {
  // Keys 1025 and 65538 move a week and 4100 and 16392 a day, within the shown month only. 512
  // goes to day one of the previous month: day 4 after a 31-day month subtracts 35. 2048 goes to
  // day one of the next, capped at hudPhase.
  int prevCursor = cursorIndex;
  if (hasPendingFlag(262144)) cursorIndex = currentIndex;
  else if (hasPendingFlag(1025)) cursorIndex = day - 7 < 0 ? cursorIndex : cursorIndex - 7;
  else if (hasPendingFlag(65538)) cursorIndex = day + 7 >= monthDays[month] ? cursorIndex : cursorIndex + 7;
  else if (hasPendingFlag(4100)) cursorIndex = day - 1 < 0 ? cursorIndex : cursorIndex - 1;
  else if (hasPendingFlag(16392)) cursorIndex = day + 1 >= monthDays[month] ? cursorIndex : cursorIndex + 1;
  else if (hasPendingFlag(512)) { cursorIndex -= monthDays[month - 1] + day; if (cursorIndex < 0) cursorIndex = 0; }
  else if (hasPendingFlag(2048)) { cursorIndex += (monthDays[month] - day); if (cursorIndex > hudPhase) cursorIndex = hudPhase; }
  // Moves outside 0..hudPhase are undone, and a real move restarts the cursor animation.
  if (cursorIndex < 0 || cursorIndex > hudPhase) cursorIndex = prevCursor;
  if (prevCursor != cursorIndex) idleTicks = 0;
 } else if (frameTicks == 1 || frameTicks == 5 || frameTicks == 7) { moveCursorStep(); }
}


   private static void drawStatsScreen() {
      runScript(37, true);
      drawTextAt(messages[149 + cursorIndex], 37, 8, false);
      // packed positions hold x in the low and y in the high 16 bits
      int rowHeight = (packedItemPosition(37, 23) >> 16 & 0xffff) - (packedItemPosition(37, 14) >> 16 & 0xffff);
      Object none = null;
      // The leader is the first team in this group's 15-entry block, counted up to the smaller of
      // currentIndex and debugLevel.
      int[] leader = countMatches(paletteA[cursorIndex * 15], 0, currentIndex < debugLevel?currentIndex:debugLevel, 0, 0, 0);

      for(int row = 0; row < 15 && row + cursorRow2 < 15; ++row) {
         byte team;
         if((team = paletteA[cursorIndex * 15 + row + cursorRow2]) == cursorX3) {
            highlightColor = 2;
         }

         offsetY = row * rowHeight;
         drawTextAt("" + (row + cursorRow2 + 1), 37, 14, false);
         drawTextAt(labelsB[team * 3 + 1], 37, 15, false);
         int[] record = countMatches(team, 0, currentIndex < debugLevel?currentIndex:debugLevel, 0, 0, 0);
         drawTextAt("" + record[0], 37, 16, false);
         drawTextAt("" + record[1], 37, 17, false);
         drawTextAt(formatRatio(record[0], record[1]), 37, 18, false);
         // Games behind the leader: leader 10-4 and team 7-5 give (6 - 2) = 4, shown as "2"; a gap
         // of 3 shows "1.5".
         int gap = leader[0] - leader[1] - (record[0] - record[1]);
         drawTextAt("" + gap / 2 + (gap % 2 == 0?"":".5"), 37, 19, false);
         highlightColor = -1;
         int trend = 22;
         // Position 0 and position 1 are compared; an unchanged position keeps the default frame.
         int rankBefore = findIndex(team, 0, null);
         int rankNow = findIndex(team, 1, null);
         if(rankBefore < rankNow) {
            trend = 20;
         } else if(rankBefore > rankNow) {
            trend = 21;
         }

         // Trend frames are drawn only from round 2 on and only while currentIndex is below
         // debugLevel.
         if(currentIndex > 1 && currentIndex < debugLevel) {
            drawSpriteFrame(getRecordByte(37, trend), 37, 20, false);
         }
      }

      offsetY = 0;
      int backItem = 3;
      if(lastScreen == 33) {
         backItem = 4;
      }

      drawScriptItem(37, backItem);
      if(hasPendingFlag(1048576) && lastScreen == 33) {
         openMainMenu();
      } else if(hasPendingFlag(20492)) {
         // 20492 is 4100 | 16392, so either horizontal mask flips between the two lists.
         cursorIndex = cursorIndex == 0?1:0;
      } else if(hasPendingFlag(1025) && cursorRow2 > 0) {
         --cursorRow2;
      } else if(hasPendingFlag(65538) && cursorRow2 + 15 < 15) {
         ++cursorRow2;
      } else if(hasPendingFlag(2105360) && lastScreen != 33) {
         if(lastScreen == 44) {
            int saved = readShortBE(saveBuffer, 144);
            showTeamScreen(findPageIndex(saved), 39, localPageIndex(saved));
            bonusFlag2 = 2;
         } else {
            countdown = findPageIndex(readShortBE(saveBuffer, 144));
            loadPortraits(countdown, -1, false);
            changeScreen(39, localPageIndex(readShortBE(saveBuffer, 144)));
         }
      }

   }

   /**
    * Returns "-" for no games, so the division below never sees a zero total.
    */
   private static String formatRatio(int wins, int losses) {
      if(wins == 0 && losses == 0) {
         return "-";
      }
      if(wins == 0) {
         return "0.000";
      }
      // A perfect record is a literal "1.000", since 1000 would not fit in three digits.
      if(losses == 0) {
         return "1.000";
      }
      // always three decimal places
      String digits = "" + wins * 1000 / (wins + losses);
      // Left-pads short results, e.g. 1-99 gives 1000/100 = 10, "010", shown as "0.010"; 3-1 gives
      // 750, "0.750".
      while(digits.length() < 3) {
         digits = "0" + digits;
      }
      return "0." + digits;
   }

   private static void drawSummaryScreen() {
      runScript(38, true);
      drawTextAt(messages[143 + cursorIndex], 38, 7, false);
      byte[] groupBefore = collectGroup(0, cursorIndex);
      byte[] groupNow = collectGroup(1, cursorIndex);
      int rowHeight = (packedItemPosition(38, 22) >> 16 & 0xffff) - (packedItemPosition(38, 13) >> 16 & 0xffff);
      // Groups 0 to 2 take their leader from the first 15-entry block of paletteA, groups 3 to 5
      // from the second.
      int conference = cursorIndex < 3?0:1;
      Object none = null;
      int[] leader = countMatches(paletteA[conference * 15], 0, currentIndex < debugLevel?currentIndex:debugLevel, 0, 0, 0);

      // Rows start at cursorRow2, at most 5 per page, out of 6 entries per group.
      for(int row = 0; row < 5 && row + cursorRow2 < 6; ++row) {
         byte team;
         if((team = groupBefore[row + cursorRow2]) == cursorX3) {
            highlightColor = 2;
         }

         offsetY = row * rowHeight;
         drawTextAt("" + (row + cursorRow2 + 1), 38, 13, false);
         drawTextAt(labelsB[team * 3 + 1], 38, 14, false);
         int[] record = countMatches(team, 0, currentIndex < debugLevel?currentIndex:debugLevel, 0, 0, 0);
         drawTextAt("" + record[0], 38, 15, false);
         drawTextAt("" + record[1], 38, 16, false);
         drawTextAt(formatRatio(record[0], record[1]), 38, 17, false);
         int gap = leader[0] - leader[1] - (record[0] - record[1]);
         drawTextAt("" + gap / 2 + (gap % 2 == 0?"":".5"), 38, 18, false);
         highlightColor = -1;
         int trend = 21;
         int rankBefore = findIndex(team, 0, groupBefore);
         int rankNow = findIndex(team, 1, groupNow);
         if(rankBefore < rankNow) {
            trend = 19;
         } else if(rankBefore > rankNow) {
            trend = 20;
         }

         if(currentIndex > 1) {
            drawSpriteFrame(getRecordByte(38, trend), 38, 19, false);
         }
      }

      offsetY = 0;
      if(hasPendingFlag(1048576)) {
         openMainMenu();
      } else if(hasPendingFlag(4100)) {
         // Adding 6 before the modulo keeps the result non-negative, so 0 wraps to 5.
         cursorIndex = (cursorIndex + 6 - 1) % 6;
      } else if(hasPendingFlag(16392)) {
         cursorIndex = (cursorIndex + 1) % 6;
      } else if(hasPendingFlag(1025) && cursorRow2 > 0) {
         --cursorRow2;
      } else if(hasPendingFlag(65538) && cursorRow2 + 5 < 5) {
         ++cursorRow2;
      }

      if(hasPendingFlag(1048576)) {
         openMainMenu();
      }

   }

   private static void drawDetailScreen() {
      runScript(screenId2, true);
      int team = cursorTeam;
      int playerCount = itemCounts[team];
      if(screenId2 == 40) {
         executeScriptCommand(findItemOffset(40, 17 + cursorIndex), true, true, 0);
         drawTextAt(messages[143 + divideByFive(team)], 40, 5, false);
         drawTextAt(labelsB[team * 3], 40, 15, false);
         // Neighbouring teams wrap around 30: team 0 shows 29 and 1, team 29 shows 28 and 0.
         drawSpriteFrame((team - 1 + 30) % 30, 40, 8, false);
         drawSpriteFrame((team + 1 + 30) % 30, 40, 9, false);
         drawScriptItem(40, 11);
         drawSpriteFrame(team, 40, 12, false);
         drawScriptItem(40, 13);
         drawScriptItem(40, 14);

         for(int row = 0; row < itemCount && row + scrollOffset < playerCount; ++row) {
            int player = row + scrollOffset;
            int nameIndex = sumPageSizes(team) + player;
            drawTextAt(labels2[nameIndex], 40, 24 + row, false);
            drawTextAt(labels[seasonData[0][player][0]], 40, 30 + row, false);
         }

         if(scrollOffset > 0 || cursorIndex > 0) {
            drawScriptItem(40, 36);
         }

         if(scrollOffset + itemCount < playerCount || cursorIndex < itemCount - 1) {
            drawScriptItem(40, 37);
         }

         int first = 0;
         int second = 0;

         for(int stat = 0; stat < 7; ++stat) {
            byte value = seasonData[0][cursorIndex + scrollOffset][4 + stat];
            drawScriptItem(40, 53 + stat);
            int position = packedItemPosition(40, 60 + stat);
            // The bar is clipped to half the stat value in pixels, e.g. 80 gives 40 pixels wide
            // and 4 high.
            graphics.setClip(position & 0xffff, (position & ~0xffff) >> 16, value * 50 / 100, 4);
            drawScriptItem(40, 60 + stat);
            // The clip is restored to the full 240x320 screen before text is drawn.
            graphics.setClip(0, 0, 240, 320);
            highlightColor = levelColor(value);
            drawTextAt("" + value, 40, 46 + stat, false);
            highlightColor = -1;
         }

         if(hasPendingFlag(20492)) {
            cursorIndex = 0;
            scrollOffset = 0;
            // The left mask steps back with +30 so team 0 goes to 29 rather than -1; cursor and
            // scroll restart at the top.
            cursorTeam = (hasPendingFlag(4100)?cursorTeam + 30 - 1:cursorTeam + 1) % 30;
            loadPortraits(cursorTeam, -1, false);
         }

         moveCursorWrap(playerCount);
      } else {
         int nameIndex = sumPageSizes(team) + cursorIndex;
         if(bonusFlag2 != 0) {
            drawTextAt(messages[365], 39, 2, false);
         } else {
            drawScriptItem(39, 2);
         }

         drawTextAt(labels2[nameIndex], 39, 8, false);
         drawTextAt(formatStatText(nameIndex, 4), 39, 10, false);
         drawTextAt(formatStatText(nameIndex, 5), 39, 11, false);

         for(int line = 0; line < 4; ++line) {
            // Lines 0 to 3 show fields 6, 8, 1 and 0; only the last line (field 0) can scroll.
            int field = line == 0?6:(line == 1?8:(line == 2?1:0));
            if(line == 3) {
               int position = packedItemPosition(39, 6 + line - 3);
               int width = itemX(39, 6 + line - 3);
               int height = itemY(39, 6 + line - 3);
               // This first pass at 0,0 leaves drawOffsetX set, and the comparison below uses it
               // against the box width.
               drawOnlyMode = false;
               drawTextAt(formatStatText(nameIndex, field), 0, 0, false);
               drawOnlyMode = true;
               // text wider than its box scrolls back and forth
               if(drawOffsetX >= width) {
                  // Worked example: text 130 wide in a 100 box gives range 40 and a 110-tick
                  // cycle. Ticks 0-39 shift 0 to 39, ticks 40-79 shift 40 back to 1, ticks 80-94
                  // shift 0 to -14, ticks 95-109 shift -15 back to -1.
                  int range = drawOffsetX - width + 10;
                  int phase = animFrame3 % (2 * (range + 15));
                  int forward = phase < 2 * range?1:0;
                  int span = forward != 0?range:15;
                  int step;
                  int period;
                  if(forward != 0) {
                     step = phase;
                     period = range;
                  } else {
                     step = phase - 2 * range;
                     period = 15;
                  }
                  int shift = step % period;
                  offsetX = forward != 0 && phase < range || forward == 0 && phase - 2 * range < 15?shift:span - shift;
                  if(forward == 0) {
                     offsetX = -offsetX;
                  }

                  // The clip keeps the shifted text inside its box.
                  graphics.setClip(position & 0xffff, position >> 16 & 0xffff, width, height);
               }
            }

            drawTextAt(formatStatText(nameIndex, field), 39, 13 + line * 2, false);
            graphics.setClip(0, 0, 240, 320);
            offsetX = 0;
         }

         drawSpriteFrame(team, 39, 24, false);
         activeSheet.applyTuning(seasonData[0][cursorIndex]);
         activeSheet.palette = activeSheet.spriteBase;
         activeSheet.rosterIndex = cursorIndex;
         drawPlayerPortrait(packedItemPosition(39, 26), nameIndex);
         if(bonusFlag2 != 0) {
            int firstSaved = readShortBE(saveBuffer, 144);
            int secondSaved = readShortBE(saveBuffer, 146);
            int firstTeam = findPageIndex(firstSaved);
            int secondTeam = findPageIndex(secondSaved);
            drawTextAt(messages[cursorTeam == firstTeam?153:152], 39, 27, false);
            drawScriptItem(39, 28);
            drawScriptItem(39, 29);
            // Toggles between the two players whose packed values are stored big-endian at
            // saveBuffer offsets 144 and 146.
            if(hasPendingFlag(20492)) {
               cursorTeam = cursorTeam == firstTeam?secondTeam:firstTeam;
               cursorIndex = localPageIndex(cursorTeam == firstTeam?firstSaved:secondSaved);
               showTeamScreen(cursorTeam, 39, cursorIndex);
            }
         }

         drawScriptItem(39, bonusFlag2 == 2?3:4);
      }

      if(hasPendingFlag(1048576) && bonusFlag2 != 2) {
         if(screenId2 != 40 && bonusFlag2 != 1) {
            changeScreen(40, 0);
         } else {
            openMainMenu();
         }
      } else if(hasPendingFlag(2105360)) {
         if(screenId2 == 40) {
            if(cursorTeam != countdown) {
               showTeamScreen(cursorTeam, 39, cursorIndex + scrollOffset);
            } else {
               changeScreen(39, cursorIndex + scrollOffset);
            }

            bonusFlag2 = 0;
         } else {
            // Without bonusFlag2 == 2 the confirm press does nothing here, not even the sound.
            if(bonusFlag2 != 2) {
               return;
            }

            int rank = findIndex(cursorX3, 0, null);
            // Teams in positions 0 to 7 of their 15-entry block get bonusType 0, the rest 3.
            bonusType = rank % 15 < 8?0:3;
            changeScreen(34, 0);
         }

         Sound.playEffect(13);
      }

   }

   private static void drawSelectScreen() {
      runScript(screenId2, true);
      if(screenId2 == 46) {
         int shownCount = itemCount;
         // Only the first audioChannel + 1 rows are selectable; the rest are still drawn, in
         // colour 3.
         itemCount = audioChannel + 1;

         for(int row = 0; row < shownCount; ++row) {
            if(row >= itemCount) {
               highlightColor = 3;
            }

            drawTextAt(null, 46, 10 + row, row == cursorIndex);
            highlightColor = -1;
         }
      } else {
         drawTextAt(messages[440 + groupIndex], 47, 5, false);
         // Shift binds looser than minus, so this is 1 << (3 - groupIndex): groups 0 to 3 hold 8,
         // 4, 2 and 1 rows.
         itemCount = 1 << 3 - groupIndex;
         if(groupIndex != 3 && lastScreen == 46) {
            drawScriptItem(47, 12);
            drawScriptItem(47, 13);
         }

         // The lower half of the rows belongs to side 0, the upper half to side 1.
         int half = cursorIndex < itemCount / 2?0:1;
         drawTextAt(messages[149 + half], 47, 7, false);
         int firstTeam = bracketTeam(groupIndex, half, cursorIndex, true);
         int secondTeam = bracketTeam(groupIndex, half, cursorIndex, false);
         drawSpriteFrame(firstTeam, 47, 8, false);
         drawSpriteFrame(secondTeam, 47, 9, false);
         int rowHeight = (packedItemPosition(47, 16) >> 16 & 0xffff) - (packedItemPosition(47, 14) >> 16 & 0xffff);
         int shown = 0;
         int wins = 0;

         // Rounds run from this group's start in nameLengths to the next group's start, or to
         // debugFlags for the last group, and never past currentIndex.
         for(int round = nameLengths[groupIndex]; round < currentIndex && round < (groupIndex >= nameLengths.length - 1?debugFlags:nameLengths[groupIndex + 1]); ++round) {
            int[] match;
            // Matches with both scores zero are neither listed nor counted.
            if((match = findEntry(round, firstTeam)) != null && (match[1] != 0 || match[3] != 0)) {
               offsetY = shown * rowHeight;
               if(match[3] > match[1]) {
                  highlightColor = 2;
               }

               drawTextAt("" + match[3], 47, 17, false);
               drawTextAt(labelsB[match[2] * 3 + 1], 47, 14, false);
               highlightColor = -1;
               if(match[1] > match[3]) {
                  highlightColor = 2;
               }

               drawTextAt(" " + match[1], 47, 18, false);
               drawTextAt(labelsB[match[0] * 3 + 1], 47, 15, false);
               highlightColor = -1;
               ++shown;
               if(match[5] == 1) {
                  ++wins;
               }

               offsetY = 0;
            }
         }

         drawTextAt("" + wins, 47, 10, false);
         // Every listed match that is not a win counts as a loss.
         drawTextAt("" + (shown - wins), 47, 11, false);
         drawScriptItem(47, lastScreen == 46?4:3);
      }

      if(hasPendingFlag(2105360)) {
         if(screenId2 == 46) {
            groupIndex = cursorIndex;
            changeScreen(47, 0);
         } else if(lastScreen != 46) {
            if(bonusType != -1) {
               changeScreen(34, 0);
            } else {
               advanceDay(2);
            }
         }

         Sound.playEffect(13);
      } else if(hasPendingFlag(1048576) && lastScreen != 44) {
         if(screenId2 == 46) {
            openMainMenu();
         } else {
            changeScreen(46, 0);
         }
      } else if(screenId2 == 46) {
         moveCursorVertical();
      } else if(screenId2 == 47 && lastScreen == 46) {
         if(hasPendingFlag(4100)) {
            // Adding itemCount keeps the index non-negative when stepping left from 0.
            cursorIndex = (cursorIndex - 1 + itemCount) % itemCount;
         } else if(hasPendingFlag(16392)) {
            cursorIndex = (cursorIndex + 1) % itemCount;
         }
      }

   }

   private static void drawMainMenu() {
      runScript(screenId2, true);
      // The first-season case overrides the choice prompt and uses message 355.
      boolean firstSeason = saveBuffer[43] == 0 && (bonusType == 3 || bonusType == 0);
      boolean askChoice = (bonusType == 3 || bonusType == 4) && !firstSeason;
      int messageIndex = 342 + bonusType;
      if(firstSeason) {
         messageIndex = 355;
      } else if(bonusType == 6) {
         messageIndex = 347;
      } else if(bonusType == 7) {
         messageIndex = 352 + (eventIndex(hudLimit) == 1?0:1);
      } else if(bonusType == 8) {
         messageIndex = 354;
      }

      String text = messages[messageIndex];
      if(bonusType == 2 || bonusType == 3 || bonusType == 5 || bonusType == 6 || bonusType == 7 || firstSeason) {
         text = expandPlaceholders(messageIndex);
      }

      if(askChoice) {
         drawTextAt(text, 34, 4, false);
         drawScriptItem(34, 5 + cursorIndex);
         drawScriptItem(34, 7);
         drawTextAt(messages[65], 34, 8, cursorIndex == 0);
         drawTextAt(messages[68], 34, 9, cursorIndex == 1);
         drawTextAt(messages[71], 34, 3, false);
         // 66563 is 1025 | 65538, so either vertical mask flips the choice and resets idleTicks.
         if(hasPendingFlag(66563)) {
            cursorIndex = cursorIndex == 0?1:0;
            idleTicks = 0;
         }
      } else {
         drawTextAtSized(text, 34, 4, 120, 160, false);
         drawScriptItem(34, 3);
      }

      if(hasPendingFlag(2097152) && !askChoice) {
         if(bonusType != 5 && bonusType != 2 && bonusType != 6 && !firstSeason) {
            if(bonusType == 7) {
               ++hudLimit;
               advanceDay(2);
            } else if(bonusType == 8) {
               advanceDay(1);
            } else if(bonusType == 0 || bonusType == 1) {
               openMainMenu();
            }
         } else {
            resetSeason(true);
            saveOrLoad(true);
            changeScreen(27, 0);
         }

         // bonusType is cleared only after the branch above has used it.
         bonusType = -1;
         Sound.playEffect(13);
      } else if(hasPendingFlag(2105360) && askChoice) {
         if(cursorIndex == 0) {
            if(bonusType == 3) {
               openMainMenu();
            } else if(bonusType == 4) {
               advanceDay(1);
            }
         } else {
            resetSeason(true);
            saveOrLoad(true);
            changeScreen(27, 0);
         }

         Sound.playEffect(13);
         bonusType = -1;
      }

   }

   private static void drawRankingScreen(int round, int team) {
      runScript(44, true);
      drawTextAt(dateString(round), 44, 5, false);
      // Each entry holds 4 ints: team and score at 0 and 1, team and score at 2 and 3.
      int[] entries = collectEntries(round, false);
      int count = 0;
      if(entries != null) {
         count = entries.length / 4;
      }

      if(count == 0) {
         // With no entries, a message is shown that depends on whether the round equals
         // audioVolume, audioPan or neither.
         drawTextAt(messages[round == audioVolume?387:(round == audioPan?386:444)], 44, 11, false);
      }

      // move the entries of the given team to the top
      for(int entry = 0; entry < count; ++entry) {
         if(entries[entry * 4 + 2] == team || entries[entry * 4 + 0] == team) {
            int[] swap = new int[4];
            System.arraycopy(entries, 0, swap, 0, 4);
            System.arraycopy(entries, 4 * entry, entries, 0, 4);
            System.arraycopy(swap, 0, entries, 4 * entry, 4);
         }
      }

      int rowHeight = (packedItemPosition(44, 16) >> 16 & 0xffff) - (packedItemPosition(44, 14) >> 16 & 0xffff);
      int scoreHeight = (packedItemPosition(44, 11) >> 16 & 0xffff) - (packedItemPosition(44, 9) >> 16 & 0xffff);

      // At most 4 entries are shown, starting at cursorIndex.
      for(int row = 0; row < count && row < 4; ++row) {
         int firstScore = entries[(row + cursorIndex) * 4 + 3];
         int secondScore = entries[(row + cursorIndex) * 4 + 1];
         offsetY = rowHeight * row;
         drawSpriteFrame(entries[(row + cursorIndex) * 4 + 2], 44, 14, false);
         drawSpriteFrame(entries[(row + cursorIndex) * 4 + 0], 44, 15, false);
         // Scores appear only for rounds before currentIndex; otherwise the names move down by one
         // score row.
         if(round < currentIndex) {
            if(firstScore > secondScore) {
               highlightColor = 2;
            }

            drawTextAt("" + entries[(row + cursorIndex) * 4 + 3], 44, 12, false);
            highlightColor = -1;
            if(secondScore > firstScore) {
               highlightColor = 2;
            }

            drawTextAt("" + entries[(row + cursorIndex) * 4 + 1], 44, 13, false);
            highlightColor = -1;
         } else {
            offsetY += scoreHeight;
         }

         if(firstScore > secondScore) {
            highlightColor = 2;
         }

         drawTextAt(labelsB[entries[(row + cursorIndex) * 4 + 2] * 3 + 1], 44, 9, false);
         highlightColor = -1;
         if(secondScore > firstScore) {
            highlightColor = 2;
         }

         drawTextAt(labelsB[entries[(row + cursorIndex) * 4 + 0] * 3 + 1], 44, 10, false);
         highlightColor = -1;
      }

      offsetY = 0;
      int length = 0;
      if(entries != null) {
         length = entries.length;
      }

      if(cursorIndex > 0) {
         drawScriptItem(44, 7);
      }

      if(cursorIndex + 4 < count) {
         drawScriptItem(44, 8);
      }

      if(screenId == 38 && frameTicks != 4) {
         drawScriptItem(44, 4);
      }

      if(screenId == 22 || frameTicks == 4) {
         drawScriptItem(44, 3);
      }

      if(hasPendingFlag(1025) && cursorIndex > 0) {
         --cursorIndex;
      }

      // length / 4 equals count, so scrolling stops when the last entry is in the bottom row.
      if(hasPendingFlag(65538) && cursorIndex + 4 < length / 4) {
         ++cursorIndex;
      }

   }


    private static void updateScreen() {
        switch (frameTimer) {

            case 0:
                runScript(28, true);
                if (hasPendingFlag(2105360)) {
                    if (cursorIndex == 0) {
                        cursorX3 = saveBuffer[40];
                        openMainMenu();
                    } else {
                        frameTimer = 1;
                        changeScreen(8, 1);
                    }
                    Sound.playEffect(13);
                } else if (hasPendingFlag(1048576)) {
                    changeScreen(27, 0);
                }
                moveCursorVertical();
                return;

            case 1:
                runScript(8, true);
                drawTextAt(messages[118], 8, 4, false);
                if (hasPendingFlag(2105360)) {
                    if (cursorIndex == 0) {
                        frameTimer = 2;
                        cursorX3 = 0;
                        resetSeason(true);
                        saveOrLoad(true);
                        applyPreset(1);
                        selectedMode = saveBuffer[41];
                        cursorY4 = saveBuffer[42];
                        Sound.playEffect(13);
                    } else {
                        frameTimer = 0;
                    }
                }
                moveCursorStep();
                return;

            case 2:
                runScript(36, true);
                drawTextAt(messages[143 + divideByFive(cursorX3)], 36, 6, false);
                drawTextAt(labelsB[cursorX3 * 3], 36, 8, false);
                for (int i = 0; i < 7; i++) {
                    byte value = readRecord(cursorX3)[12 + i];
                    highlightColor = levelColor(value);
                    drawTextAt("" + value, 36, 30 + i, false);
                    highlightColor = -1;
                    // clip the bar graphic to the stat's percentage of its width
                    int packed = packedItemPosition(36, 23 + i);
                    // Example: a value of 50 clips the 64-pixel bar to 32 pixels.
                    graphics.setClip(packed & 0xFFFF, (packed & 0xFFFF0000) >> 16, value * 64 / 100, 4);
                    drawScriptItem(36, 23 + i);
                    // Restores the full 240x320 clip so later drawing is not cut off.
                    graphics.setClip(0, 0, 240, 320);
                }

                drawScriptItem(36, 41);
                drawScriptItem(36, 37);
                drawScriptItem(36, 38);
                // Neighbours wrap across the 30 entries, so entry 0 shows 29 on its left.
                drawSpriteFrame((cursorX3 - 1 + 30) % 30, 36, 39, false);
                drawSpriteFrame((cursorX3 + 1 + 30) % 30, 36, 40, false);
                drawScriptItem(36, 42);
                drawSpriteFrame(cursorX3, 36, 43, false);
                drawScriptItem(36, 44);
                drawScriptItem(36, 45);

                if (hasPendingFlag(2105360)) {
                    frameTimer = 3;
                    cursorIndex = 0;
                    Sound.playEffect(13);
                    break;
                }
                // held keys repeat every third tick
                if (hasPendingFlag(4100) || (hasRoundFlag(4100) && comboCounter > 0 && comboCounter % 3 == 0)) {
                    cursorX3 = (cursorX3 - 1 + 30) % 30;
                } else if (hasPendingFlag(16392) || (hasRoundFlag(16392) && comboCounter > 0 && comboCounter % 3 == 0)) {
                    cursorX3 = (cursorX3 + 1) % 30;
                } else if (hasPendingFlag(1048576)) {
                    changeScreen(27, 0);
                }
                return;

            case 3:
                runScript(12, true);
                drawTextAt(messages[58 + selectedMode], 12, 16, cursorIndex == 0);
                drawTextAt((saveBuffer[2] == 1) ? null : messages[56], 12, 17, cursorIndex == 1);
                drawTextAt(messages[61 + cursorY4], 12, 18, cursorIndex == 2);
                drawTextAt((saveBuffer[43] == 1) ? null : messages[56], 12, 19, cursorIndex == 3);

                if (cursorIndex < 4) {
                    drawSprite(-1, -1, 12, 20 + cursorIndex * 2);
                    drawSprite(-1, -1, 12, 20 + cursorIndex * 2 + 1);
                    drawScriptItem(12, 3);
                } else {
                    drawTextAt(messages[385], 12, 3, false);
                }

                // saveBuffer keeps the cursor entry in slot 40, mode in 41 and progress in 42.
                // Restart (case 1) and case 0 read them back.
                if (hasPendingFlag(2097152) && cursorIndex < 4) {
                    saveBuffer[41] = (byte) (selectedMode);
                    saveBuffer[42] = (byte) (cursorY4);
                    saveBuffer[40] = (byte) (cursorX3);
                    setCurrentDay(0);
                    saveOrLoad(true);

                    openMainMenu();
                    cursorIndex = 0;
                    Sound.playEffect(13);
                } else if (hasRoundFlag(4100)) {
                    if (cursorIndex == 0) {
                        // Mode wraps in 0..2 and progress in 0..3, matching messages 58+ and 61+.
                        selectedMode = (selectedMode - 1 + 3) % 3;
                    } else if (cursorIndex == 1) {
                        saveBuffer[2] = (byte) ((saveBuffer[2] == 1) ? 0 : 1);
                    } else if (cursorIndex == 2) {
                        cursorY4 = (cursorY4 - 1 + 4) % 4;
                    } else if (cursorIndex == 3) {
                        saveBuffer[43] = (byte) ((saveBuffer[43] == 1) ? 0 : 1);
                    }
                } else if (hasRoundFlag(16392)) {
                    if (cursorIndex == 0) {
                        selectedMode = (selectedMode + 1) % 3;
                    } else if (cursorIndex == 1) {
                        saveBuffer[2] = (byte) ((saveBuffer[2] == 1) ? 0 : 1);
                    } else if (cursorIndex == 2) {
                        cursorY4 = (cursorY4 + 1) % 4;
                    } else if (cursorIndex == 3) {
                        saveBuffer[43] = (byte) ((saveBuffer[43] == 1) ? 0 : 1);
                    }
                } else if ((cursorIndex == 4) && hasPendingFlag(2105360)) {
                    saveBuffer[41] = (byte) (selectedMode);
                    saveBuffer[42] = (byte) (cursorY4);
                    saveOrLoad(true);
                    changeScreen(6, 0);
                } else if (hasPendingFlag(1048576)) {
                    saveBuffer[41] = (byte) (selectedMode);
                    saveBuffer[42] = (byte) (cursorY4);
                    saveOrLoad(true);
                    frameTimer = 2;
                    cursorIndex = 0;
                } else {
                    moveCursorVertical();
                }

                // Case 3 resets input only while a key is held or pressed, so a held key toggles
                // once. Case 2 resets only on confirm.
                if (cursorPosition != 0) {
                    break;
                }
                return;

            default:
                return;
        }

        resetInput();
    }

    private static void updateStartMenu() {
        runScript(19, true);
        if (hasPendingFlag(1048576)) {
            changeScreen(27, 0);
            return;
        }
        if (hasPendingFlag(2105360)) {
            if (cursorIndex == 0) {
                changeScreen(18, 0);
            } else if (cursorIndex == 1) {
                changeScreen(53, 0);
            }
            Sound.playEffect(13);
            return;
        }
        moveCursorVertical();
    }

    private static void updateLevelSelect() {
        runScript(18, true);
        int skip = 0;
        int max = frameCounts.length;
        // skip is the total entries on earlier pages, used to index messages from 316. For
        // example, page 2 gives skip 4, so messages 320 and 321 are shown.
        for (int i = 0; i < cursorIndex; i++) skip += frameCounts[i];
        int pos = 65;
        int inc = 60;
        // Two-entry pages space lines 120 pixels apart; three-entry pages space them 60.
        if (frameCounts[cursorIndex] == 2) inc = 120;
        for (int i = 0; i < frameCounts[cursorIndex]; i++) {
            drawFilledRect(0xFF0000, 0, 10, pos, 10, 10);
            drawTextLayout(messages[316 + skip + i], 30, pos, 0xd0000, 200);
            pos += inc;
        }
        drawTextAt((cursorIndex + 1) + "/" + max, 18, 4, false);

        if (hasPendingFlag(1048576)) {
            changeScreen(19, 0);
        } else if (hasPendingFlag(16392)) {
            cursorIndex = (cursorIndex + 1) % max;
        } else if (hasPendingFlag(4100)) {
            cursorIndex = (cursorIndex - 1 + max) % max;
        }
    }

    private static void updateHighScores() {
        if (frameTicks == 0) {
            runScript(3, true);

            if (highScoreRows != null) highScoreRows = null;
            highScoreRows = new int[10][];
            drawOnlyMode = false;
            // Each row holds message index, start y, current y, y offset and tick counter. Its
            // offset comes from menuY after drawTextLayout runs with drawOnlyMode cleared; the last
            // row adds 192.
            for (int i = 0; i < 10; i++) {
                highScoreRows[i] = new int[5];
                highScoreRows[i][0] = 374 + i;
                highScoreRows[i][1] = 310;
                highScoreRows[i][2] = highScoreRows[i][1];
                highScoreRows[i][4] = 0;
                drawTextLayout(messages[highScoreRows[i][0]], 0, 0, 0x10, 200);
                int y = (i == 9 ? menuY + 192 : menuY);
                highScoreRows[i][3] = y;
            }
            drawOnlyMode = true;
            activeRow = 0;
            highScoreRows[0][2] = 310;

            blinkCounter = 0;
            frameTicks = 1;
        } else if (frameTicks == 1) {
            runScript(3, true);
            setClipRect(graphics, 20, 55, 200, 238);
            for (int i = 0; i < 10; i++) {
                // Rows already released keep scrolling until they pass y 55. They then reset and
                // are skipped while their tick counter is 0.
                if (activeRow > i) {
                    if (highScoreRows[i][4] == 0) {
                        continue;
                    }
                    highScoreRows[i][2] -= scrollSpeed;
                    int y = highScoreRows[i][2] + highScoreRows[i][3];
                    if (y < 55) {
                        highScoreRows[i][2] = highScoreRows[i][1];
                        highScoreRows[i][4] = 0;
                    }
                } else if (activeRow == i) {
                    // The active row eases from its start (310) to 192 over 24 ticks, then scrolls
                    // by scrollSpeed. Once its top passes 192, the next row starts, wrapping from 9
                    // to 0.
                    if (highScoreRows[i][2] > 192) {
                        highScoreRows[i][2] = easeValue(highScoreRows[i][4], 24, highScoreRows[i][1], 192);
                    } else {
                        highScoreRows[i][2] -= scrollSpeed;
                    }
                    highScoreRows[i][4]++;
                    int y = highScoreRows[i][2] + highScoreRows[i][3];
                    if (y < 192) {
                        activeRow = (activeRow + 1 + 10) % 10;
                        highScoreRows[activeRow][2] = 310;
                        highScoreRows[activeRow][4] = 0;
                    }
                } else if (activeRow < i) {
                    break;
                }
                // Only the first row appends the player name.
                String txt = (highScoreRows[i][0] == 374 ? messages[highScoreRows[i][0]] + "^" + messages[373] + ": " + PlayerData.playerName : messages[highScoreRows[i][0]]);
                drawTextLayout(txt, 120, highScoreRows[i][2], 0x10, 200);
            }
            setClipRect(graphics, 0, 0, 240, 320);
        }
        if (hasPendingFlag(1048576)) {
            highScoreRows = null;
            changeScreen(27, 0);
        }
    }

    /**
     * File layout: an unsigned-short size, 56 unsigned-short script offsets, then the record
     * bytes. Offsets of 32768 or more turn negative in the short table. On any read error the
     * exception is swallowed and entryBuffer may stay null.
     */
    private static void loadScript() {
        tileSpeeds = new short[56];
        try {
            DataInputStream df = openResource(messages[44]);
            int fileSize = df.readUnsignedShort();
            // the size includes the 56-entry offset table (112 bytes)
            entryBuffer = new byte[fileSize - 112];
            for (int i = 0; i < 56; i++) tileSpeeds[i] = (short) df.readUnsignedShort();
            df.readFully(entryBuffer, 0, fileSize - 112);
            closeResource();
        } catch (Exception ignored) {
        }
    }

    private static int easeValue(int tick, int ticks, int startY, int yPos) {
        if (tick < 0) tick = 0;
        int delta = yPos - startY;
        if (tick >= ticks) return yPos;
        // Quadratic ease-out: the offset moves fastest at first and slows to zero at `ticks`.
        // Multiplying before dividing keeps integer precision. Example: ticks 24, tick 12, start
        // 310, target 192 gives 310 + (-118 * -432 / -576) = 310 - 88 = 222.
        return startY + (delta * tick * (tick - (ticks << 1)) / (-ticks * ticks));
    }

    private static void runScript(int index, boolean secondStep) {
        int o = 0;
        if (index != 0) {
            o = tileSpeeds[index - 1];
        }
        // Only the second step advances the frame counters, so a script run without it animates
        // nothing.
        if (secondStep) {
            clipActive = false;
            animFrame3++;
            idleTicks++;
            flipFrame++;
            itemCount = entryBuffer[o] + 1;
        }

        int pos = findItemOffset(index, 0);
        // The count byte sits just before the first record. A script with no records makes
        // findItemOffset return -1, so this read fails.
        int count = entryBuffer[pos - 1];
        for (int i = 0; i < count; i++) {
            pos = executeScriptCommand(pos, secondStep, false, 1);
            // Scripts 27 and 25 (the latter only while eventTimer is not -1) paint the background
            // over their first record, except on screen 100.
            if (((index == 27) || ((index == 25) && (eventTimer != -1))) &&
                    (i == 0) && (screenId != 100)) {
                drawManSprite();
            }
            if (i == 0 && screenId == 33 && (screenId2 == 8 || screenId2 == 13)) {
                drawScriptItem(23, 0);
            } else if (index == 25 && i == count - 1) {
                drawScriptItem(25, 4);
            }
        }
        pos = findItemOffset(index, 0);
        for (int i = 0; i < count; i++) {
            pos = executeScriptCommand(pos, secondStep, false, 2);
        }
    }

    private static void drawScriptItem(int s, int d) {
        executeScriptCommand(findItemOffset(s, d), false, true, 0);
    }

    static int packedItemPosition(int label, int y) {
        int offset = findItemOffset(label, y);
        int s = 4;
        // conditional records carry 5 extra header bytes
        if ((entryBuffer[offset + 3] & 4) != 0) s += 5;
        // Packs x in the low 16 bits and y in the high 16 bits. Callers unpack y with an
        // arithmetic shift, so a negative y keeps its sign.
        return readShortBE(entryBuffer, offset + s) & 0xFFFF |
               (readShortBE(entryBuffer, offset + s + 2) & 0xFFFF) << 16;
    }

    private static int itemX(int label, int y) {
        return packedItemCoords(label, y) & 0xFFFF;
    }

    private static int itemY(int label, int y) {
        return (packedItemCoords(label, y) & 0xFFFF0000) >> 16;
    }

    /**
     * Reads the two shorts 12 bytes past the x,y pair. In drawSpriteCommand's record layout these
     * are the width and height fields.
     */
    private static int packedItemCoords(int label, int y) {
        int offset = findItemOffset(label, y);
        int s = 4;
        if ((entryBuffer[offset + 3] & 4) != 0) s += 5;
        int low = readShortBE(entryBuffer, offset + s + 12);
        return (readShortBE(entryBuffer, offset + s + 14) & 0xFFFF) << 16 |
               low & 0xFFFF;
    }

    /**
     * Script 0 starts at offset 0; script n starts at tileSpeeds[n-1]. After one leading byte
     * comes the record count, then length-prefixed records. Returns -1 when index is outside
     * 0..count-1. Counts are signed bytes.
     */
    private static int findItemOffset(int label, int index) {
        int pos = 0;
        if (label != 0) {
            pos = tileSpeeds[label - 1];
        }
        pos++;
        int count = entryBuffer[pos++];
        if (index < 0 || index >= count) return -1;
        int currentCount = 0;
        while (currentCount++ < index) {
            pos = entryBuffer[pos] + pos + 1;
        }
        return pos;
    }

    private static int nextRecordOffset(int prev) {
        return entryBuffer[prev] + prev + 1;
    }

    /**
     * Record layout: length byte, type, group, mode. If mode bit 4 is set, 5 condition bytes
     * follow, the first compared with cursorIndex. Then comes the x,y short pair. Mode bit 0x10
     * draws only through drawScriptItem; bit 0x20 holds an animation on its last frame. Returns
     * the offset of the next record.
     */
    private static int executeScriptCommand(int index, boolean secondStep, boolean skip, int pass) {
        int next = nextRecordOffset(index);
        int pos = index + 1;
        int type = entryBuffer[pos++];
        int group = entryBuffer[pos++];
        int mode = entryBuffer[pos++];
        boolean conditioned = false;

        boolean isText = ((type == 7) && ((group == 49) || (group == 50) || (group == 51) || (group == 57)));
        if ((type == 2) && ((mode & 4) != 0)) isText = true;
        // Pass 2 only draws text, so text always lands above the graphics drawn in pass 1.
        if (!isText && pass == 2) return next;

        if ((mode & 4) != 0) {
            // The conditional item matching the cursor is the selected one. Selected text is held
            // back from pass 1 and drawn in pass 2. Unselected conditional items are drawn only if
            // they are text.
            if (secondStep && (entryBuffer[pos] == cursorIndex)) {
                if (isText && pass == 1) return next;
                pos += 5;
                conditioned = true;
            } else {
                if (pass == 2) return next;
                pos += 5;
                if (commandKind(type) != 2) return next;
            }
        }
        if (((mode & 0x10) != 0) && !skip) return next;
        if (type == 1) {
            if ((mode & 4) == 0 || conditioned)
                drawSprite(pos, -1, secondStep);
        } else {
            // While a slide-in is running, other non-sprite records in the same script are
            // skipped.
            if (clipActive && secondStep) return next;
            if (type == 0) {
                drawFilledRect(pos);
            } else if (commandKind(type) == 2) {
                drawTextCommand(type, pos, conditioned, null, mode);
            } else {
                cursorX2 = readShortBE(entryBuffer, pos); pos += 2;
                cursorY3 = readShortBE(entryBuffer, pos); pos += 2;

                int param4 = entryBuffer[pos];
                if (highlightColor >= 0) param4 = highlightColor;
                int layer = commandLayer(type);
                if (commandKind(type) == 0) {
                    sprites[layer].drawFrame(graphics, group, cursorX2 + offsetX, cursorY3 + offsetY, 0, 0, 0, param4, -1);
                } else {
                    // Counters are incremented before drawing, so subtracting one makes the first
                    // frame 0.
                    int count = animFrame3 > 0 ? animFrame3 - 1 : 0;
                    if ((mode & 4) != 0) {
                        count = idleTicks > 0 ? idleTicks - 1 : 0;
                    }
                    if ((mode & 0x20) != 0
                            && count >= sprites[layer].getGroupLength(group)) {
                        count = sprites[layer].getGroupLength(group) - 1;
                    }
                    drawAnimatedSprite(layer, group, count, cursorX2 + offsetX, cursorY3 + offsetY, param4, 0);
                }
            }
        }
        return next;
    }

    /**
     * Kinds: -1 for negative types, 0 single sprite frame, 2 text, 3 region sprite (type 1), 1
     * animated frame for everything else.
     */
    private static int commandKind(int type) {
        if (type <= -1) {
            return -1;
        } else if ((type == 6) || (type == 11) ||
                (type == 13) || (type == 15) || (type == 17) || (type == 18) ||
                (type == 19)) {
            return 0;
        } else if ((type == 2) || (type == 3) || (type == 4)) {
            return 2;
        } else if (type == 1) {
            return 3;
        } else {
            return 1;
        }
    }

    /**
     * Types not listed give -1. That is not a valid sprites index, so only listed types may reach
     * sprite drawing.
     */
    private static int commandLayer(int type) {
        if (type == 6) {
            return 19;
        } else if (type == 7) {
            return 19;
        } else if (type == 4) {
            return 20;
        } else if (type == 8) {
            return 18;
        } else if (type == 9) {
            return 22;
        } else if (type == 11) {
            return 33;
        } else if (type == 30) {
            return 23;
        } else if ((type == 13) ||
                (type == 14)) {
            return 25;
        } else if ((type == 15) ||
                (type == 16)) {
            return 26;
        } else if (type == 17) {
            return 33;
        } else if (type == 18) {
            return 33;
        } else if (type == 21) {
            return 17;
        } else if ((type == 19) ||
                (type == 20)) {
            return 34;
        } else {
            return -1;
        }
    }

    /**
     * Width and height are stored relative to x,y and converted to right and bottom edges here.
     * For example, x 10 and width 50 give 60.
     */
    private static void drawFilledRect(int pos) {
        cursorX2 = readShortBE(entryBuffer, pos); pos += 2;
        cursorY3 = readShortBE(entryBuffer, pos); pos += 2;
        int p2 = readIntBE(entryBuffer, pos); pos += 4;
        int p3 = readShortBE(entryBuffer, pos) + cursorX2; pos += 2;
        int p4 = readShortBE(entryBuffer, pos) + cursorY3;
        graphics.setColor(p2);
        fillRectAt(cursorX2, cursorY3, p3, p4);
    }

    private static void drawSprite(int pos, int height, boolean secondStep) {
        drawSpriteCommand(pos, height, secondStep, 0);
    }

    private static void drawSpriteCommand(int pos, int i, boolean secondStep, int param) {
        cursorX2 = readShortBE(entryBuffer, pos); pos += 2;
        cursorY3 = readShortBE(entryBuffer, pos); pos += 2;
        int p1 = readIntBE(entryBuffer, pos); pos += 4;
        int c2 = readIntBE(entryBuffer, pos); pos += 4;
        int p2 = readShortBE(entryBuffer, pos); pos += 2;
        int p3 = readShortBE(entryBuffer, pos);
        // i arrives as a percentage of the width: 64 wide at 50 gives 32. With param 1 the
        // shortened region stays right-aligned.
        if (i != -1) {
            i = p2 * i / 100;
        }
        if (param == 1) {
            cursorX2 = cursorX2 + p2 - i;
        }
        if (overrideColor != 0) {
            p1 = overrideColor;
        }

        pos += 2;
        byte mode = entryBuffer[pos];
        byte steps = entryBuffer[++pos];

        // slide-in animation: move from the target position over (steps + 1) frames
        if (secondStep && steps > 0 && animFrame3 <= steps + 1) {
            clipActive = true;
            int toX = readShortBE(entryBuffer, ++pos); pos += 2;
            int toY = readShortBE(entryBuffer, pos);
            cursorX2 = toX - animFrame3 * (toX - cursorX2) / (steps + 1);
            cursorY3 = toY - animFrame3 * (toY - cursorY3) / (steps + 1);
            p2 = p2 * animFrame3 / (steps + 1);
            p3 = p3 * animFrame3 / (steps + 1);
        } else if (secondStep && clipActive) {
            clipActive = false;
            return;
        }

        // The byte is signed, so it is masked to compare against 255. Only mode 255 uses the
        // second colour word c2.
        if ((mode & 0xFF) != 255) {
            drawFramedBox(p1, cursorX2, cursorY3, i >= 0 ? i : p2, p3);
            return;
        }
        drawFilledRect(p1, c2, cursorX2, cursorY3, i >= 0 ? i : p2, p3);
    }

    private static void drawTextCommand(int type, int pos, boolean drawn, String project, int behavior) {
        cursorX2 = readShortBE(entryBuffer, pos); pos += 2;
        cursorY3 = readShortBE(entryBuffer, pos);
        drawMenuText(type, pos, drawn, project, behavior);
    }

  
  /**
   * Reads a text record that follows its x and y shorts: attribute byte, message id short, width
   * short, font byte, alignment byte. Nothing is drawn when the id is out of range and no text is
   * given.
   */
  private static void drawMenuText(final int kind, int offset, final boolean isActive, String text, final int flags)
  {
    final int x = Level.cursorX2;
    final int y = Level.cursorY3;
    offset += 2;
    int attrs = Level.entryBuffer[offset];
    offset++;
    final int messageId = Level.readShortBE(Level.entryBuffer, offset);
    if ((messageId >= 0 && messageId < Level.messages.length) || text != null)
    {
      offset += 2;
      final int width = Level.readShortBE(Level.entryBuffer, offset);
      offset += 2;
      final int font = Level.entryBuffer[offset] & 255;
      if (isActive)
      {
        Level.highlightIndex = messageId;
        attrs = kind == 3 ? 3 : 1;
      }
      // A set highlightColor replaces both the record's attributes and the active colour.
      if (Level.highlightColor >= 0)
      {
        attrs = Level.highlightColor;
      }
      // The font goes in bits 16 to 23, above the placement and kind flags.
      attrs |= font << 16;
      offset++;
      // horizontal placement
      final byte align = Level.entryBuffer[offset];
      // Alignment 0 to 8 forms a 3 by 3 grid. align % 3 picks horizontal (none, 16, 32) and align
      // / 3 picks vertical (none, 256, 512), so 5 gives 32 | 256.
      if (align != 0 && align != 3 && align != 6)
      {
        if (align == 1 || align == 4 || align == 7)
        {
          attrs |= 16;
        }
        else
        {
          attrs |= 32;
        }
      }
      // vertical placement
      if (align == 3 || align == 4 || align == 5)
      {
        attrs |= 256;
      }
      else if (align == 6 || align == 7 || align == 8)
      {
        attrs |= 512;
      }
      if (kind == 2)
      {
        attrs |= 4096;
      }
      else if (kind == 4)
      {
        attrs |= 0x2000;
      }
      if (text == null)
      {
        text = Level.messages[messageId];
      }
      // Flag 8 draws using only cursorY3; x, the offsets and width are ignored.
      if ((flags & 8) != 0)
      {
        Level.drawRepeatedText(text, Level.cursorY3, attrs);
        return;
      }
      Level.drawTextLayout(text, x + Level.offsetX, y + Level.offsetY, attrs, width);
    }
  }
  
  private static void setCursorAndDraw(int kind, int offset, boolean isActive, String text, int x, int y, int flags)
  {
    // -1 for x or y means the coordinate stored in the record is used.
    if (x == -1)
      x = Level.readShortBE(Level.entryBuffer, offset);
    Level.cursorX2 = x;
    offset += 2;
    if (y == -1)
      y = Level.readShortBE(Level.entryBuffer, offset);
    Level.cursorY3 = y;
    Level.drawMenuText(kind, offset, isActive, text, flags);
  }
  
  private static void drawTextAt(final String text, final int menu, final int entry, final boolean isActive)
  {
    final int idx = Level.findItemOffset(menu, entry);
    if (idx == -1)
      return;
    byte kind = Level.entryBuffer[idx + 1];
    if (Level.commandKind(kind) != 2)
      return;
    byte flags = Level.entryBuffer[idx + 1 + 1 + 1];
    // Kind is at idx+1, a value byte at idx+2 and flags at idx+3. Coordinates start at idx+4, or 5
    // bytes later when flag 4 is set, so with idx 10 that is 14 or 19.
    int extStart = (flags & 4) != 0 ? idx + 1 + 1 + 1 + 1 + 5 : idx + 1 + 1 + 1 + 1;
    Level.drawTextCommand(kind, extStart, isActive, text, flags);
  }
  
  private static void drawTextAtSized(String text, int menu, int entry, int x, int y, boolean isActive)
  {
    final int idx = Level.findItemOffset(menu, entry);
    if (idx == -1)
      return;
    byte kind = Level.entryBuffer[idx + 1];
    if (Level.commandKind(kind) != 2)
      return;
    byte flags = Level.entryBuffer[idx + 1 + 1 + 1];
    int extStart = (flags & 4) != 0 ? idx + 1 + 1 + 1 + 1 + 5 : idx + 1 + 1 + 1 + 1;
    Level.setCursorAndDraw(kind, extStart, isActive, text, x, y, flags);
  }
  
  private static void showItemAt(final int itemIndex, final int menu, final int entry, final int dir)
  {
    final int idx = Level.findItemOffset(menu, entry);
    if (idx == -1)
      return;
    byte commandKind = Level.entryBuffer[idx + 1];
    // Unlike the text helpers, this tests the raw kind byte against 1 instead of going through
    // commandKind.
    if (commandKind != 1)
      return;
    byte flags = Level.entryBuffer[idx + 1 + 1 + 1];
    int extStart = (flags & 4) != 0 ? idx + 1 + 1 + 1 + 1 + 5 : idx + 1 + 1 + 1 + 1;
    Level.drawSpriteCommand(extStart, itemIndex, true, dir);
  }
  
  private static void showItem(final int itemIndex, final int menu, final int entry)
  {
    showItemAt(itemIndex, menu, entry, 0);
  }
  
  private static void drawSprite(int frame, int animHint, int menu, int entry)
  {
    int offset = Level.findItemOffset(menu, entry);
    if (offset == -1)
      return;
    offset++;
    byte kind = Level.entryBuffer[offset++];
    byte sprite = Level.entryBuffer[offset++];
    byte meta = Level.entryBuffer[offset++];
    if ((meta & 4) != 0)
      offset += 5;
    Level.cursorX2 = Level.readShortBE(Level.entryBuffer, offset);
    offset += 2;
    Level.cursorY3 = Level.readShortBE(Level.entryBuffer, offset);
    offset += 2;
    int color = Level.entryBuffer[offset];
    if (Level.highlightColor >= 0)
      color = Level.highlightColor;
    int layer = Level.commandLayer(kind);
    // A frame of -1 takes the record's sprite byte; an animHint of -1 animates from frameTick.
    if (frame == -1)
      frame = sprite;
    long time = animHint == -1 ? Level.frameTick : animHint;
    Level.drawAnimatedSprite(layer, frame, time, Level.cursorX2 + Level.offsetX, Level.cursorY3 + Level.offsetY, color, 0);
  }
  
  private static int getRecordByte(int menu, int entry)
  {
    int idx = Level.findItemOffset(menu, entry);
    if (idx == -1)
      return -1;
    byte type = Level.entryBuffer[idx + 1];
    if (Level.commandKind(type) != 0)
      return -1;
    byte value = Level.entryBuffer[idx + 1 + 1];
    return value;
  }
  
  private static void drawSpriteFrame(int anim, int menu, int item, boolean useNext)
  {
    int idx = Level.findItemOffset(menu, item);
    if (idx != -1)
    {
      byte layer = Level.entryBuffer[idx + 1];
      byte sprite = Level.entryBuffer[idx + 1 + 1];
      byte flag = Level.entryBuffer[idx + 1 + 1 + 1];
      int offset2 = idx + 1 + 1 + 1 + 1;
      if ((flag & 4) != 0)
        offset2 += 5;
      Level.cursorX2 = Level.readShortBE(Level.entryBuffer, offset2);
      offset2 += 2;
      Level.cursorY3 = Level.readShortBE(Level.entryBuffer, offset2);
      offset2 += 2;
      int color = Level.entryBuffer[offset2];
      if (Level.highlightColor >= 0)
        color = Level.highlightColor;
      int sprIdx = Level.commandLayer(layer);
      int frame = anim == -1 ? sprite : anim;
      // useNext draws the frame after the chosen one.
      if (useNext)
        frame++;
      Level.sprites[sprIdx].drawFrame(Level.graphics, frame, Level.cursorX2 + Level.offsetX, Level.cursorY3 + Level.offsetY, 0, 0, 0, color, -1);
    }
  }
  
  /**
   * Steps the cursor by one with wrap-around: mask 65538 goes forward, 1025 goes back. Adding
   * itemCount before % keeps it non-negative, so 0 - 1 + 5 gives 4 with 5 items. A zero itemCount
   * makes % throw ArithmeticException.
   */
  private static void moveCursorVertical()
  {
    int lastIdx = Level.cursorIndex;
    if (Level.hasRoundFlag(65538))
    {
      Level.cursorIndex = (Level.cursorIndex + 1 + Level.itemCount) % Level.itemCount;
      Level.resetInput();
    }
    if (Level.hasRoundFlag(1025))
    {
      Level.cursorIndex = (Level.cursorIndex - 1 + Level.itemCount) % Level.itemCount;
      Level.resetInput();
    }
    if (lastIdx != Level.cursorIndex)
    {
      Level.idleTicks = 0;
    }
  }
  
  /**
   * Moves within a window of itemCount rows over count entries. At the top or bottom row the
   * window scrolls instead, kept within 0 to count - itemCount, so with 10 entries and 4 rows
   * scrollOffset stays in 0 to 6. Input is reset even when nothing moved.
   */
  private static void moveCursorWrap(final int count)
  {
    if (Level.hasRoundFlag(1025))
    {
      if (Level.cursorIndex <= 0)
      {
        if (Level.scrollOffset > 0)
        {
          Level.scrollOffset = (Level.scrollOffset - 1 + count) % count;
          Level.idleTicks = 0;
        }
      }
      else
      {
        Level.cursorIndex = (Level.cursorIndex - 1 + Level.itemCount) % Level.itemCount;
        Level.idleTicks = 0;
      }
      Level.resetInput();
    }
    if (Level.hasRoundFlag(65538))
    {
      if (Level.cursorIndex >= Level.itemCount - 1)
      {
        if (Level.scrollOffset < count - Level.itemCount)
        {
          Level.scrollOffset = (Level.scrollOffset + 1 + count) % count;
          Level.idleTicks = 0;
        }
      }
      else
      {
        Level.cursorIndex = (Level.cursorIndex + 1 + Level.itemCount) % Level.itemCount;
        Level.idleTicks = 0;
      }
      Level.resetInput();
    }
  }
  
  /**
   * Unlike moveCursorVertical, this does not reset input, so it steps only on the tick a key is
   * pressed (its callers run it every tick), and the back key wins when both are pressed.
   */
  private static void moveCursorStep()
  {
    if (Level.hasPendingFlag(1025))
    {
      Level.cursorIndex = (Level.cursorIndex - 1 + Level.itemCount) % Level.itemCount;
    }
    else if (Level.hasPendingFlag(65538))
    {
      Level.cursorIndex = (Level.cursorIndex + 1) % Level.itemCount;
    }
    else
    {
      return;
    }
    Level.idleTicks = 0;
  }
  
  private static void drawMenuItems(final int offset, final int cmdItem)
  {
    final int menuLength = Level.menuTable[Level.activeMenuIndex][1];
    for (int i = offset; i < offset + Level.itemCount; i++)
    {
      // menuTable rows hold the menu id at 0, the entry count at 1 and message ids from 3. Rows
      // wrap through the list: with 6 entries, scrollOffset 4 and row 3, column is 3 + 7 % 6 = 4.
      int column = 3 + (Level.scrollOffset + i - offset + menuLength) % menuLength;
      int messageId = Level.menuTable[Level.activeMenuIndex][column];
      // Message ids 81 to 83 use colour 2 unless under the cursor, and get an extra sprite when
      // saveBuffer[11] is 1.
      if ((messageId == 81 || messageId == 82 || messageId == 83) && Level.cursorIndex + offset != i)
        Level.highlightColor = 2;
      Level.drawTextAt(Level.messages[messageId], Level.menuTable[Level.activeMenuIndex][0], i, Level.cursorIndex + offset == i);
      if ((messageId == 81 || messageId == 82 || messageId == 83) && Level.saveBuffer[11] == 1)
        Level.drawAnimatedSprite(26, 6, Level.frameTick, Level.cursorX2 + Level.drawOffsetX + 7, Level.cursorY3 - 2, 0, 0);
      // Reset for each row so the override never reaches the next entry.
      Level.highlightColor = -1;
    }
    // Replaces the id that drawMenuText stored for the active row.
    Level.highlightIndex = Level.currentMenuItem();
    // arrows when more entries lie above or below
    if (Level.cursorIndex > 0 || Level.scrollOffset != 0)
      Level.drawScriptItem(Level.menuTable[Level.activeMenuIndex][0], cmdItem);
    // cmdItem is the upper arrow and cmdItem + 1 the lower one.
    if (Level.cursorIndex < Level.itemCount - 1 || Level.scrollOffset < menuLength - Level.itemCount)
      Level.drawScriptItem(Level.menuTable[Level.activeMenuIndex][0], cmdItem + 1);
  }
  
  /**
   * Screens not listed keep screenId but still get the cursor reset at the end. Only screens 23
   * and 27 choose a menu; every other screen leaves activeMenuIndex at -1.
   */
  static void changeScreen(final int screen, final int cursor)
  {
    Level.activeMenuIndex = -1;
    if (screen == 25)
    {
      Level.setState(4);
      // bannerX is 338 or 339 in mode 8 and 335 or 336 in mode 16, otherwise one of seven values
      // from 320, given a non-negative random result.
      if (Level.gameMode == 8)
      {
        Level.bannerX = 338 + Entity.randomRange(0, 10) % 2;
      }
      else if (Level.gameMode == 16)
      {
        Level.bannerX = 335 + Entity.randomRange(0, 10) % 2;
      }
      else
      {
        Level.bannerX = 320 + Entity.randomRange(0, 21) % 7;
      }
    }
    else if (screen != 23)
    {
      if (screen != 52)
      {
        if (screen != 7)
        {
          if (screen != 29)
          {
            if (screen != 24)
            {
              if (screen != 9)
              {
                if (screen != 4)
                {
                  if (screen != 27)
                  {
                    if (screen != 53)
                    {
                      if (screen != 6)
                      {
                        if (screen != 15)
                        {
                          if (screen != 18)
                          {
                            if (screen != 3)
                            {
                              if (screen != 16)
                              {
                                if (screen != 19)
                                {
                                  if (screen != 21)
                                  {
                                    if (screen != 0)
                                    {
                                      if (screen != 33)
                                      {
                                        if (screen != 35)
                                        {
                                          if (screen != 38)
                                          {
                                            if (screen != 37)
                                            {
                                              if (screen != 46)
                                              {
                                                if (screen != 34)
                                                {
                                                  if (screen == 40 || screen == 39)
                                                  {
                                                    Level.setState(43);
                                                  }
                                                  else if (screen == 31)
                                                  {
                                                    Level.screenId = 9;
                                                    Level.animFrame = Level.cursorX3;
                                                    Level.lastSelection = 0;
                                                    Level.bonusTimer = 0;
                                                  }
                                                }
                                                else
                                                {
                                                  Level.screenId = 45;
                                                }
                                              }
                                              else
                                              {
                                                Level.screenId = 44;
                                              }
                                            }
                                            else
                                            {
                                              Level.screenId = 39;
                                              Level.cursorRow2 = 0;
                                            }
                                          }
                                          else
                                          {
                                            Level.screenId = 42;
                                            Level.cursorRow2 = 0;
                                          }
                                        }
                                        else
                                        {
                                          Level.setState(38);
                                        }
                                      }
                                      else
                                      {
                                        Level.setState(37);
                                      }
                                    }
                                    else
                                    {
                                      Level.screenId = 22;
                                    }
                                  }
                                  else
                                  {
                                    Level.resetCounters();
                                  }
                                }
                                else
                                {
                                  Level.screenId = 50;
                                }
                              }
                              else
                              {
                                Level.screenId = 21;
                              }
                            }
                            else
                            {
                              Level.screenId = 25;
                              Level.frameTicks = 0;
                            }
                          }
                          else
                          {
                            Level.screenId = 26;
                          }
                        }
                        else
                        {
                          Level.setState(14);
                        }
                      }
                      else
                      {
                        Level.screenId = 16;
                      }
                    }
                    else
                    {
                      Level.screenId = 49;
                    }
                  }
                  else
                  {
                    Level.screenId = 3;
                    Level.frameTicks = 0;
                    Level.bonusType = -1;
                    Level.eventTimer = -1;
                    // A pending command on connected input selects menu 3 and sets flag 83 for
                    // command 1 or flag 82 for command 2.
                    if (Promo.isConnected() && Promo.pendingCommand() != -1)
                    {
                      Level.activeMenuIndex = 3;
                      if (Promo.pendingCommand() == 1)
                        Level.setMenuEntry(83);
                      else if (Promo.pendingCommand() == 2)
                        Level.setMenuEntry(82);
                    }
                    else
                    {
                      Level.activeMenuIndex = 2;
                    }
                    Sound.playMusic(7, false);
                  }
                }
                else
                {
                  Level.screenId = 10;
                }
              }
              else
              {
                Level.screenId = 10;
              }
            }
            else
            {
              Level.screenId = 36;
              Level.comboCount = 0;
            }
          }
          else
          {
            Level.screenId = 36;
            Level.comboCount = 0;
          }
        }
        else
        {
          Level.screenId = 35;
          Level.flagAg = false;
          Level.bonusCount = -1;
        }
      }
      else
      {
        Level.setState(34);
      }
    }
    else
    {
      Level.screenId = 33;
      // Modes 8 to 64 use menu 1; all others use menu 0.
      Level.activeMenuIndex = Level.gameMode < 8 || Level.gameMode > 64 ? 0 : 1;
      Level.flagAg = false;
    }
    // The previous screen and cursor must be saved before the lines below overwrite them.
    Level.lastScreen = Level.screenId2;
    Level.lastCursor = Level.cursorIndex;
    Level.screenId2 = screen;
    Level.cursorIndex = cursor;
    Level.scrollOffset = 0;
    Level.itemCount = 0;
    Level.animFrame3 = 0;
    Level.idleTicks = 0;
    Level.flipFrame = 0;
    Level.blinkCounter = 0;
    Level.highlightIndex = -1;
  }
  
  private static int divideByFive(int val)
  {
    return val / 5;
  }
  
  private static int divideByFifteen(int val)
  {
    return val / 15;
  }
  
  private static void loadLevelData(final byte[] levelData)
  {
    // The saved position is a big-endian short at byte 37 of saveBuffer.
    Level.currentIndex = Level.readShortBE(Level.saveBuffer, 37);
    int pos = 0;
    int entry = 0;
    int slot = 0;
    Level.debugLevel = Level.readShortBE(levelData, 0);
    pos += 2;
    Level.debugFlags = Level.readShortBE(levelData, 2) + Level.debugLevel;
    pos += 2;
    // Two shorts per entry: the item count and the byte offset of its first pair in debugBuffer
    // (slot * 2). An entry starting at pair 7 stores 14.
    Level.hudCoords = new short[Level.debugFlags * 2];
    // 2676 bytes hold 1338 pairs; more items than that throw ArrayIndexOutOfBoundsException.
    Level.debugBuffer = new byte[2676];
    Level.boardBackup = new byte[210];
    Level.nameLengths = new int[4];
    int segment = -1;
    boolean flag = false;
    // Level data after the two header shorts is a run of entries, each a count byte followed by
    // its items. The first debugLevel entries hold two bytes per item. Later entries hold one
    // packed byte per item, and its partner in debugBuffer is set to -1 until buildTileMap resolves
    // it. The last byte of levelData is never read as a count.
    while (pos < levelData.length - 1)
    {
      byte count = levelData[pos++];
      Level.hudCoords[entry * 2] = (short)count;
      Level.hudCoords[entry * 2 + 1] = (short)(slot * 2);
      for (int i = 0; i < count; i++)
        {
          Level.debugBuffer[(slot + i) * 2] = levelData[pos++];
          if (!flag)
            {
              Level.debugBuffer[(slot + i) * 2 + 1] = levelData[pos++];
            }
          else
            {
              // entries past the first section are stored as one packed byte, the pair is still open
              Level.debugBuffer[(slot + i) * 2 + 1] = -1;
              // The low two bits of a packed byte give its segment. When they first exceed the
              // current segment, a new segment begins at this entry, moved back over any empty
              // entries just before it so they belong to it. nameLengths has four slots, so
              // segments run 0 to 3.
              if ((Level.debugBuffer[(slot + i) * 2] & 0x3) > segment)
                {
                  segment++;
                  int k = entry;
                  while (Level.hudCoords[(k - 1) * 2] == 0)
                    k--;
                  Level.nameLengths[segment] = k;
                }
            }
          // Marker pairs (-2,-2), (-3,-3) and (31,30) store their entry index in audioVolume,
          // audioPan and audioPitch. Only first-section pairs can match, since packed items carry
          // -1 as their second byte.
          if (Level.debugBuffer[(slot + i) * 2] == -2 && Level.debugBuffer[(slot + i) * 2 + 1] == -2)
            Level.audioVolume = entry;
          else if (Level.debugBuffer[(slot + i) * 2] == -3 && Level.debugBuffer[(slot + i) * 2 + 1] == -3)
            Level.audioPan = entry;
          else if (Level.debugBuffer[(slot + i) * 2] == 31 && Level.debugBuffer[(slot + i) * 2 + 1] == 30)
            Level.audioPitch = entry;
        }
      slot += count;
      entry++;
      if (entry == Level.debugLevel)
        flag = true;
    }
    // Keeps the first 210 bytes (105 pairs) of the packed section before buildTileMap overwrites
    // pairs in place.
    System.arraycopy(Level.debugBuffer, Level.hudCoords[Level.debugLevel * 2 + 1], Level.boardBackup, 0, Level.boardBackup.length);
    // 30 bytes, 15 per side, which buildTileMap reads as col + side * 15.
    System.arraycopy(Level.saveBuffer, 77, Level.paletteA, 0, 30);
    // The tile map is built only once the saved position has reached the packed section.
    if (Level.currentIndex >= Level.debugLevel)
      buildTileMap(true);
  }
  
  private static void buildTileMap(final boolean forceAll)
  {
    Level.audioChannel = findSegment(Level.currentIndex);
    // Built once and then kept: 16 rows, 8 per side, of 10 bytes each. Byte 0 is the side's value
    // from paletteA and byte 1 its countMatches result over the first section. Bytes 2+2s and
    // 3+2s are the two costs for segment s, so segment 3 uses bytes 8 and 9.
    if (Level.itemData == null)
      {
        Level.itemData = new byte[16][10];
        for (int side = 0; side < 2; side++)
          for (int col = 0; col < 8; col++)
            {
              byte b = Level.paletteA[col + side * 15];
              Level.itemData[col + side * 8][0] = b;
              int k = countMatches(b, 0, Level.debugLevel, 0, -1, 0)[0];
              Level.itemData[col + side * 8][1] = (byte)k;
            }
      }
    int defId = -1;
    
    // Once the next stage has been opened, results are still settled for the stage before it.
    int max = (Level.flagAj ? Level.audioChannel - 1 : Level.audioChannel);
    if (Level.currentIndex > Level.debugLevel && max <= 3)
      {
        updateTileCosts(max);
        // Shift binds looser than minus, so stage 0 has 8 cells, stage 1 has 4, stage 2 has 2, and
        // stage 3 also has 2. Each page takes half.
        int trainingCount = (max < 3) ? 1 << 3 - max : 2;
        for (int page = 0; page < 2; page++)
          for (int cell = 0; cell < trainingCount / 2; cell++)
            {
              int j = bracketTeam(max, page, cell, true);
              int col = bracketTeam(max, page, cell, false);
              int baseSlot = divideByFifteen(j);
              int baseRow = findIndex(j, 0, null) + baseSlot * 8;
              // Stages below 3 store winners from saveBuffer 107 plus the next stage's bit offset,
              // 15 bytes apart per side. Stage 3 uses the single slot 44.
              int saveSlot = (max < 3) ? 107 + Level.roundOffset(max + 1) + cell + baseSlot * 15 : 44;
              // A cell is decided the first time either cost byte reaches 4 while its save slot is
              // still -1. After that the slot is never written again.
              if ((Level.itemData[baseRow][2 + max * 2] == 4 || Level.itemData[baseRow][3 + max * 2] == 4) &&
                  Level.saveBuffer[saveSlot] == -1)
                {
                  int combo = (Level.itemData[baseRow][2 + max * 2] == 4) ? j : col;
                  Level.saveBuffer[saveSlot] = (byte)combo;
                  // bonusType is 1 or 2 if the cursorX3 side won its cell, and 4 or 5 if it took
                  // part and lost, the higher value on stage 3. It is 6 when stage 3 is settled
                  // without that side. Otherwise it keeps its old value.
                  if (j == Level.cursorX3 || col == Level.cursorX3)
                    if (combo == Level.cursorX3)
                      Level.bonusType = (max == 3) ? 2 : 1;
                    else
                      Level.bonusType = (max == 3) ? 5 : 4;
                  else
                  if (max == 3)
                    Level.bonusType = 6;
                  if (Level.bonusType == 2 || Level.bonusType == 5 || Level.bonusType == 6)
                    {
                      if (combo != Level.cursorX3)
                        Level.bestPage = sumPageSizes(combo) + pickBestPlayer(combo, true, false);
                      else
                        {
                          int m;
                          int[] playCount = new int[Level.itemCounts[Level.cursorX3]];
                          for (m = 0; m < Level.itemCounts[Level.cursorX3]; m++)
                            for (int n = 0; n < 7; n++)
                              playCount[m] += Level.seasonData[0][m][4 + n];
                          byte minMatches = -1;
                          // Picks the index in saveBuffer 148 to 162 with the highest value,
                          // breaking ties by the larger summed seasonData count. minMatches holds
                          // the highest value seen so far; starting it at -1 lets any non-negative
                          // value win.
                          for (int p = 148; p < 163; p++)
                            if (Level.saveBuffer[p] > minMatches || Level.saveBuffer[p] == minMatches && playCount[Level.bestPage] < playCount[p - 148])
                              {
                                Level.bestPage = p - 148;
                                minMatches = Level.saveBuffer[p];
                              }
                          Level.bestPage = Level.bestPage + sumPageSizes(combo);
                        }
                    }
                }
            }
        if (max < 3)
          {
            // every slot of the next stage is filled
            boolean cleared = true;
            // total is the slot count per side of the next stage, half of this stage's cells, e.g.
            // 4 for stage 0.
            int b = Level.roundOffset(max + 1);
            int total = 1 << 3 - max - 1;
            for (int side = 0; side < 2; side++)
              for (int m = 0; m < total; m++)
                if (Level.saveBuffer[107 + b + m + side * 15] == -1)
                  cleared = false;
            // Jumps to the first entry of the next segment; flagAj keeps this from
            // happening twice.
            if (cleared && !Level.flagAj && max + 1 <= 3)
              {
                Level.setCurrentDay(Level.nameLengths[max + 1]);
                Level.flagAj = true;
              }
          }
      }
    // Resolves packed items from debugLevel when forceAll is set, otherwise from the entry before
    // currentIndex. It runs up to the end of the current segment, or to debugFlags for the last
    // segment.
    for (int i = forceAll ? Level.debugLevel : Level.currentIndex - 1; i < ((Level.audioChannel >= Level.nameLengths.length - 1) ? Level.debugFlags : Level.nameLengths[Level.audioChannel + 1]); i++)
      {
        short count = Level.hudCoords[i * 2];
        short start = Level.hudCoords[i * 2 + 1];
        int seg = findSegment(i);
        // Costs are recomputed only when the loop crosses into another segment.
        if (defId != seg)
          {
            defId = seg;
            updateTileCosts(seg);
          }
        for (int k = 0; k < count; k++)
          {
            int idx = (start >> 1) + k;
            // Only unresolved items, marked by -1, are touched.
            if (Level.debugBuffer[idx * 2 + 1] == -1)
              {
                byte value = Level.debugBuffer[idx * 2];
                // A packed byte holds the page in bit 7 and the row in bits 2 to 4. For example
                // 0x94 gives page 1, row 5, segment 0. Segment 3 decides the page from the
                // unpacked pair instead.
                int page = (value & 0x80) >> 7;
                int row = (value & 0x1C) >> 2;
                byte[] pair = Level.decodeMatchup(value);
                if (seg == 3)
                  page = (pair[0] >= pair[1]) ? 1 : 0;
                int col = findIndex(pair[0], 0, null);
                int index = col + 8 * page;
                int m = Level.min(Level.itemData[index][2 + seg * 2], Level.itemData[index][3 + seg * 2]);
                // The item opens once its row is below the smaller of its two costs plus 4. The
                // unpacked pair then replaces the packed byte and the -1 marker, and changedTile
                // records the entry.
                if (row < m + 4)
                  {
                    Level.debugBuffer[idx * 2] = pair[0];
                    Level.debugBuffer[idx * 2 + 1] = pair[1];
                    Level.changedTile = i;
                  }
              }
          }
      }
  }
  
  /**
   * Writes the two countMatches results over one segment's entries into every itemData row. The
   * last segment ends at debugFlags.
   */
  private static void updateTileCosts(final int segment)
  {
    for (int side = 0; side < 2; side++)
      for (int col = 0; col < 8; col++)
        {
          byte target = Level.itemData[col + side * 8][0];
          int start = Level.nameLengths[segment];
          int end = (segment >= Level.nameLengths.length - 1) ? Level.debugFlags : Level.nameLengths[segment + 1];
          int[] costs = countMatches(target, start, end, 0, -1, 0);
          Level.itemData[col + side * 8][2 + segment * 2] = (byte)costs[0];
          Level.itemData[col + side * 8][3 + segment * 2] = (byte)costs[1];
        }
  }
  
  /**
   * Returns the last segment whose start is at or before level, or -1 before the first. This
   * relies on nameLengths being ascending.
   */
  private static int findSegment(final int level)
  {
    int segment = -1;
    for (int i = 0; i < Level.nameLengths.length; i++)
      if (level >= Level.nameLengths[i])
        segment = i;
    return segment;
  }
  
  /**
   * Returns the pair index, not the byte offset, of the first pair in the entry with either byte
   * equal to pos. Returns -1 if none matches or no board is loaded.
   */
  private static int findTileIndex(final int level, final int pos)
  {
    if (Level.debugBuffer == null)
      return -1;
    if (level >= 0 && level < Level.debugBuffer.length / 2)
      {
        short val = Level.hudCoords[level * 2 + 1];
        for (int i = 0; i < Level.hudCoords[level * 2]; i++)
          if (Level.debugBuffer[val + i * 2] == pos || Level.debugBuffer[val + i * 2 + 1] == pos)
            return val / 2 + i;
        return -1;
      }
    return -1;
  }

  private static void copyLayout(int mode) {
    byte[] from;
    int fromOffset;
    byte[] to;
    int toOffset;
    if (mode == 0) {
      from = paletteA;
      fromOffset = 0;
      to = saveBuffer;
      toOffset = 77;
    } else {
      from = paletteA;
      fromOffset = 0;
      to = saveBuffer;
      toOffset = 107;
    }
    System.arraycopy(from, fromOffset, to, toOffset, 30);
  }

  private static int[] countMatches(int unit, int start, int end, int rule, int target, int flag) {
    int unitRank = divideByFifteen(unit);
    int unitGroup = divideByFive(unit);
    int[] counts = new int[2];
    counts[0] = 0;
    counts[1] = 0;

    for (int record = start; record < end; record++) {
      int[] entry;
      /**
       * Owner below is the opponent: the second side when unit is first (entry[4] == 1), otherwise
       * the first side.
       */
      if ((entry = findEntry(record, unit)) != null && eventIndex(record) == 0) {
        int[] source;
        int idx;
        if (entry[4] == 1) {
          source = entry;
          idx = 2;
        } else {
          source = entry;
          idx = 0;
        }

        int owner;
        int ownerRank = divideByFifteen(owner = source[idx]);
        int ownerGroup = divideByFive(owner);
        // Rule 0 takes every opponent, 1 the same divideByFifteen value, 2 the same divideByFive
        // value, 3 and 4 the same or another divideByFifteen value with the opponent's earlier
        // place in its half of saveBuffer[107..136] (findIndex) at most 7, and 5 only target.
        if ((rule != 1 || unitRank == ownerRank)
            && (rule != 2 || unitGroup == ownerGroup)
            && (rule != 3 || unitRank == ownerRank && findIndex(owner, 1, null) <= 7)
            && (rule != 4 || unitRank != ownerRank && findIndex(owner, 1, null) <= 7)
            && (rule != 5 || owner == target)) {
          int[] dest;
          int destIdx;
          int current;
          int add;
          // Counts results, skipping 0 to 0 entries; a draw goes to counts[1].
          if (flag == 0) {
            if (entry[1] == 0 && entry[3] == 0) {
              continue;
            }

            if (entry[5] == 1) {
              dest = counts;
              destIdx = 0;
              current = dest[destIdx];
              add = 1;
            } else {
              dest = counts;
              destIdx = 1;
              current = dest[destIdx];
              add = 1;
            }
          } else {
            // Sums points instead: the unit's into counts[0], the opponent's into counts[1].
            int prev = counts[0];
            int[] part;
            int partIdx;
            if (entry[4] == 1) {
              part = entry;
              partIdx = 1;
            } else {
              part = entry;
              partIdx = 3;
            }

            counts[0] = prev + part[partIdx];
            dest = counts;
            destIdx = 1;
            current = dest[destIdx];
            int[] part2;
            int part2Idx;
            if (entry[4] == 1) {
              part2 = entry;
              part2Idx = 3;
            } else {
              part2 = entry;
              part2Idx = 1;
            }

            add = part2[part2Idx];
          }

          dest[destIdx] = current + add;
        }
      }
    }

    return counts;
  }

  private static void solveLayout(int count) {
    // Keeps the current order in saveBuffer[107..136] before paletteA is rebuilt; rules 3 and 4
    // read it there.
    copyLayout(1);
    byte[] scores = new byte[30];

    int i;
    for (i = 0; i < 30; ++i) {
      paletteA[i] = (byte) i;
      paletteB[i * 3 + 0] = (byte) i;
      int[] counts = countMatches(i, 0, count, 0, 0, 0);
      paletteB[i * 3 + 1] = (byte) counts[0];
      paletteB[i * 3 + 2] = (byte) counts[1];
      // Wins minus losses, e.g. 9 wins and 4 losses gives 5.
      scores[i] = (byte) (counts[0] - counts[1]);
    }

    for (i = 0; i < 2; ++i) {
      // Both arrays have 30 entries, so sortPairs reads scores from i * 15 too; highest first.
      sortPairs(scores, paletteA, i * 15, 15, false);
    }

    for (i = 0; i < 2; ++i) {
      int start = i * 15;
      int run = 0;
      int change;
      if ((change = findChangeIndex(scores, start, 15)) == -1) {
        sortGroup(paletteA, start, 15, count, 0);
      }

      while (change != -1) {
        if (change - start != 1) {
          sortGroup(paletteA, start, change - start, count, 0);
        }

        run += change - start;
        start = change;
        // run counts positions already passed, so the search stays inside this half.
        change = findChangeIndex(scores, start, 15 - run);
      }
    }

    // used is shared by both halves, so the group limit covers all eight picks; divideByFive of an
    // id must be 0..5.
    int[] used = new int[6];
    int[] picked = new int[15];

    for (i = 0; i < 2; ++i) {
      int taken = 0;
      int flagSeen = 0;
      int n = 0;

      // The first four takeable ids of each half are brought to its front. An id is takeable while
      // its group has none picked yet, or has one and no group in this half has had a second.
      for (int j = 0; taken < 4 && j < 15; ++j) {
        int pos = i * 15 + j;
        int group = divideByFive(paletteA[pos]);
        int[] target;
        int slot;
        int value;
        if (used[group] != 0 && (used[group] != 1 || flagSeen != 0)) {
          // Defer this position for a later move to the front
          target = picked;
          slot = n;
          n++;
          value = pos;
        } else {
          if (used[group] == 1) {
            flagSeen = 1;
          }

          // Move this id up to the earliest deferred position, shifting the ones between down by
          // one, so each deferred position is then one more.
          if (n > 0) {
            byte moved = paletteA[pos];

            for (int shift = pos; shift > picked[0]; --shift) {
              paletteA[shift] = paletteA[shift - 1];
            }

            paletteA[picked[0]] = moved;
            for (int shift = 0; shift < n; ++shift) {
              ++picked[shift];
            }
          }

          ++taken;
          target = used;
          slot = group;
          value = target[group] + 1;
        }

        target[slot] = value;
      }
    }

    // Stores the new order in saveBuffer[77..106].
    copyLayout(0);
  }

  private static void sortGroup(byte[] values, int start, int count, int limit, int mode) {
    // A single id is already ordered; mode 6 also needs two positions to draw distinct ones.
    if (count == 1) {
      return;
    }

    byte[] work = new byte[count * 3];
    byte[] keys = new byte[count];
    // Modes are tie-breakers in turn: 0 head-to-head among the tied ids, 1 to 4 win percentage
    // under the countMatches rule of that number, 5 points for minus points against, 6 random.
    if (mode == 0) {
      int i;
      for (i = 0; i < count; ++i) {
        byte v = values[start + i];
        work[i * 3 + 0] = v;
        int j = 0;

        while (true) {
          if (j >= count) {
            keys[i] = (byte) (work[i * 3 + 1] - work[i * 3 + 2]);
            break;
          }

          if (j == i) {
            ++j;
          } else {
            // Rule 5 counts only games against values[start + j], so each key is head-to-head wins
            // minus losses.
            int[] counts = countMatches(v, 0, limit, 5, values[start + j], 0);
            work[i * 3 + 1] += (byte) counts[0];
            work[i * 3 + 2] += (byte) counts[1];
            ++j;
          }
        }
      }

      // Done if no two keys are equal; otherwise each run of equal keys goes to the next mode.
      if (sortPairs(keys, values, start, count, false)) {
        return;
      }

      splitGroup(values, keys, start, count, limit, 0);
      return;
    }

    if (mode >= 1 && mode <= 4) {
      // Mode 2 applies only when every id shares one divideByFive group; otherwise it goes
      // straight to mode 3.
      if (mode == 2) {
        boolean same = true;
        int group = divideByFive(values[start]);

        for (int i = 1; i < count; ++i) {
          if (divideByFive(values[start + i]) != group) {
            same = false;
            break;
          }
        }

        if (!same) {
          sortGroup(values, start, count, limit, mode + 1);
          return;
        }
      }

      fillScores(values, work, keys, start, count, limit, mode);
      if (sortPairs(keys, values, start, count, false)) {
        return;
      }

      splitGroup(values, keys, start, count, limit, mode);
    }

    if (mode == 5) {
      int[] diffs = new int[count];

      int from;
      int i;
      for (i = 0; i < count; ++i) {
        byte v;
        int[] counts = countMatches(v = values[start + i], 0, limit, 0, 0, 1);
        diffs[i] = counts[0] - counts[1];
      }

      boolean distinct = true;

      int j;
      // Exchange sort, highest first, moving values with diffs; any equal pair marks the group as
      // not distinct.
      for (i = 0; i < count; ++i) {
        for (j = i + 1; j < count; ++j) {
          if (diffs[i] == diffs[j]) {
            distinct = false;
          }

          if (diffs[i] < diffs[j]) {
            int tmp = diffs[i];
            diffs[i] = diffs[j];
            diffs[j] = tmp;
            byte vt = values[i + start];
            values[i + start] = values[j + start];
            values[j + start] = vt;
          }
        }
      }

      if (distinct) {
        return;
      }

      from = 0;
      int run = 0;
      int change;
      if ((change = findChangeIndexInts(diffs, 0, count)) == -1) {
        sortGroup(values, start, count, limit, mode + 1);
      }

      while (change != -1) {
        if (change - from != 1) {
          sortGroup(values, from + start, change - from, limit, mode + 1);
        }

        run += change - from;
        from = change;
        change = findChangeIndexInts(diffs, from, count - run);
      }
    }

    if (mode == 6) {
      // Still tied: swap two different random positions, twice
      for (int i = 0; i < 2; ++i) {
        int first;
        int drawn = Entity.randomRange(0, count);

        for (first = drawn; drawn == first; drawn = Entity.randomRange(0, count)) {
        }

        int second = drawn;
        swapRange(values, start + first, start + second, 1);
      }
    }
  }

  private static void fillScores(byte[] values, byte[] work, byte[] keys, int start, int count,
      int limit, int mode) {
    for (int i = 0; i < count; ++i) {
      byte v = values[start + i];
      work[i * 3 + 0] = v;
      int[] counts = countMatches(v, 0, limit, mode, 0, 0);
      work[i * 3 + 1] = (byte) counts[0];
      work[i * 3 + 2] = (byte) counts[1];
      byte[] dest;
      int destIdx;
      byte pct;
      if (counts[0] == 0 && counts[1] == 0) {
        dest = keys;
        destIdx = i;
        pct = 0;
      } else {
        dest = keys;
        destIdx = i;
        // Win percentage, e.g. 3 wins and 1 loss gives 75; no games gives 0 instead of dividing by
        // zero.
        pct = (byte) (work[i * 3 + 1] * 100 / (work[i * 3 + 1] + work[i * 3 + 2]));
      }

      dest[destIdx] = pct;
    }
  }

  private static void splitGroup(byte[] values, byte[] keys, int start, int count, int limit,
      int mode) {
    int from = 0;
    int run = 0;
    int fromCount = 0;

    int change;
    // Each run of equal keys longer than one goes to the next mode; fromCount keeps the search
    // inside count.
    if ((change = findChangeIndex(keys, 0, count)) == -1) {
      sortGroup(values, start, count, limit, mode + 1);
    }

    while (change != -1) {
      if (change - from != 1) {
        sortGroup(values, from + start, change - from, limit, mode + 1);
      }

      fromCount += change - from;
      from = change;
      change = findChangeIndex(keys, from, count - fromCount);
    }
  }

  private static byte[] collectGroup(int side, int group) {
    byte[] result = new byte[5];
    byte[] source;
    int offset;
    if (side == 0) {
      source = paletteA;
      offset = 0;
    } else {
      source = saveBuffer;
      offset = 107;
      // The earlier order is read only once currentIndex is above 1.
      if (currentIndex <= 1) {
        return null;
      }
    }

    int n = 0;
    // Groups 0 to 2 are searched in the first half, 3 to 5 in the second.
    int half = group < 3 ? 0 : 1;

    for (int i = 0; i < 15; ++i) {
      if (divideByFive(source[offset + i + half * 15]) == group) {
        result[n++] = source[offset + i + half * 15];
      }
    }

    // Only a complete group of five is returned.
    if (n == 5) {
      return result;
    } else {
      return null;
    }
  }

  private static int findIndex(int value, int which, byte[] list) {
    int offset = 0;
    byte[] source;
    byte[] bs2;
    if (which == 0) {
      source = paletteA;
      bs2 = source;
    } else if (which == 1) {
      bs2 = saveBuffer;
      offset = 107;
    } else {
      source = list;
      bs2 = source;
    }

    if (bs2 == null) {
      return -1;
    } else {
      int i;
      if (which == 0 || which == 1) {
        for (i = 0; i < 30; ++i) {
          if (value == bs2[offset + i]) {
            // Position within its half, 0..14.
            return i - (i >= 15 ? 15 : 0);
          }
        }
      } else {
        for (i = 0; i < 5; ++i) {
          if (value == list[i]) {
            return i;
          }
        }
      }

      return -1;
    }
  }

  private static void swapRange(byte[] values, int a, int b, int n) {
    if (n == 1) {
      byte tmp = values[a];
      values[a] = values[b];
      values[b] = tmp;
    } else {
      // The blocks must not overlap, or the last copy overwrites part of the block just moved.
      byte[] buf = new byte[n];
      System.arraycopy(values, a, buf, 0, n);
      System.arraycopy(values, b, values, a, n);
      System.arraycopy(buf, 0, values, b, n);
    }
  }

  private static int findChangeIndex(byte[] values, int start, int count) {
    // Returns the absolute index of the first value differing from values[start], or -1 when the
    // range, cut at the array end, is all equal.
    for (int i = start; i < values.length && i < start + count; ++i) {
      if (values[i] != values[start]) {
        return i;
      }
    }

    return -1;
  }

  private static int findChangeIndexInts(int[] values, int start, int count) {
    for (int i = start; i < values.length && i < start + count; ++i) {
      if (values[i] != values[start]) {
        return i;
      }
    }

    return -1;
  }

  private static boolean sortPairs(byte[] keys, byte[] values, int start, int count,
      boolean ascending) {
    int offset = 0;
    // Keys are indexed from start only when both arrays are the same length; a shorter key array
    // is read from 0.
    if (keys.length == values.length) {
      offset = start;
    }

    boolean distinct = true;
    int i;
    int j;
    if (ascending) {
      for (i = 0; i < count; ++i) {
        for (j = i + 1; j < count; ++j) {
          if (keys[i + offset] == keys[j + offset]) {
            distinct = false;
          }

          if (keys[i + offset] > keys[j + offset]) {
            swapRange(keys, i + offset, j + offset, 1);
            swapRange(values, i + start, j + start, 1);
          }
        }
      }
    } else {
      for (i = 0; i < count; ++i) {
        for (j = i + 1; j < count; ++j) {
          if (keys[i + offset] == keys[j + offset]) {
            distinct = false;
          }

          if (keys[i + offset] < keys[j + offset]) {
            swapRange(keys, i + offset, j + offset, 1);
            swapRange(values, i + start, j + start, 1);
          }
        }
      }
    }

    return distinct;
  }

  private static int[] pickTwoIndices(int first, int second) {
    if (cursorX3 == first || cursorX3 == second) {
      pickBestPlayer(cursorX3, true, true);
    }

    int lo = widths[cursorY4 * 2];
    int hi = widths[cursorY4 * 2 + 1];
    int[] picks = new int[2];
    picks[0] = Entity.randomRange(lo, hi);

    do {
      // The bounds range must hold at least two values, or this loop never ends.
      picks[1] = Entity.randomRange(lo, hi);
    } while (picks[1] == picks[0]);

    return picks;
  }

  private static void storePair(int index, int lo, int hi) {
    // Stored as the low 8 bits and read back with & 255, so scores range 0..255.
    saveBuffer[163 + index * 2] = (byte) (lo & 255);
    saveBuffer[163 + index * 2 + 1] = (byte) (hi & 255);
  }

  private static void assignSlots(int mode) {
    int from = 0;
    int to = 0;
    int limit;
    if (mode == 0) {
      // Mode 0 looks at the last seven records before currentIndex, e.g. 10 gives 3..9; mode 1 at
      // records below debugLevel; other modes count nothing.
      from = currentIndex - 7 < 0 ? 0 : currentIndex - 7;
      limit = currentIndex;
      to = limit;
    } else if (mode == 1) {
      from = 0;
      limit = debugLevel;
      to = limit;
    }

    byte[] scores = new byte[30];
    byte[] order = new byte[30];

    int i;
    int[] counts;
    byte[] dest;
    int destIdx;
    byte pct;
    for (i = 0; i < 30; ++i) {
      order[i] = (byte) i;
      paletteB[i * 3 + 0] = (byte) i;
      counts = countMatches(i, from, to, 0, 0, 0);
      paletteB[i * 3 + 1] = (byte) counts[0];
      paletteB[i * 3 + 2] = (byte) counts[1];
      if (counts[0] == 0 && counts[1] == 0) {
        dest = scores;
        destIdx = i;
        pct = 0;
      } else {
        dest = scores;
        destIdx = i;
        pct = (byte) (counts[0] * 100 / (counts[0] + counts[1]));
      }

      dest[destIdx] = pct;
    }

    for (i = 0; i < 2; ++i) {
      sortPairs(scores, order, i * 15, 15, false);
    }

    for (i = 0; i < 2; ++i) {
      byte head = order[i * 15];
      int slot = -1;
      if (head == cursorX3) {
        byte[] tally = new byte[itemCounts[head]];
        int j;
        if (mode == 0) {
          for (j = 137; j < 144; ++j) {
            // Negative bytes are skipped; the others index tally and must be below
            // itemCounts[head].
            if (saveBuffer[j] >= 0) {
              ++tally[saveBuffer[j]];
            }
          }
        } else if (mode == 1) {
          for (j = 0; j < tally.length; ++j) {
            tally[j] = saveBuffer[j + 148];
          }
        }

        byte best = 0;
        // Highest tally wins, the earliest on a tie; if every tally is 0, the pick is made as for
        // another team.
        for (j = 0; j < tally.length; ++j) {
          if (tally[j] > best) {
            slot = j;
            best = tally[j];
          }
        }
        if (slot == -1) {
          slot = pickBestPlayer(head, true, false);
        }
      } else {
        slot = pickBestPlayer(head, true, false);
      }

      writeShortBE(saveBuffer, 144 + 2 * i, sumPageSizes(head) + slot);
    }
  }

  private static void resolveFlags() {
    boolean changed = false;

    for (int i = 0; i < 2; ++i) {
      int raw;
      // High bit marks a slot that still has to be chosen
      if (((raw = readUShortBE(saveBuffer, 144 + 2 * i)) & 0x8000) != 0) {
        int team;
        // With the high bit set, the XOR leaves the team id in the low 15 bits.
        int fixed = pickBestPlayer(team = raw ^ 0x8000, true, false);
        writeShortBE(saveBuffer, 144 + 2 * i, sumPageSizes(team) + fixed);
        changed = true;
      }
    }

    if (changed) {
      saveOrLoad(true);
    }

  }

  private static int[] findEntry(int index, int owner) {
    int found = -1;
    // Per record, hudCoords holds a count and the byte offset of its first two-byte entry in
    // debugBuffer.
    short start = hudCoords[index * 2 + 1];
    byte[] packed = null;
    int unpacked = 0;

    int i;
    for (i = 0; i < hudCoords[index * 2]; ++i) {
      if (debugBuffer[start + i * 2 + 1] == -1) {
        // Second byte -1 marks a packed entry whose two sides come from decodeMatchup of the first
        // byte.
        packed = decodeMatchup(debugBuffer[start + i * 2]);
        if (packed[0] == owner || packed[1] == owner) {
          // Entry number, so its scores sit at saveBuffer[163 + found * 2].
          found = (start >> 1) + i;
          unpacked = 1;
          break;
        }
      } else {
        // The pair 31, 30 matches any owner; result[0] is then 31, so result[4] is 0.
        if (debugBuffer[start + i * 2] == 31 && debugBuffer[start + i * 2 + 1] == 30) {
          found = start / 2 + i;
          break;
        }

        if (debugBuffer[start + i * 2] == owner || debugBuffer[start + i * 2 + 1] == owner) {
          found = start / 2 + i;
          break;
        }
      }
    }

    // A packed entry counts only once one of its scores is nonzero; a plain one is returned even
    // at 0 to 0.
    if (found != -1 && (unpacked == 0 || (saveBuffer[163 + found * 2] & 255) != 0
        || (saveBuffer[163 + found * 2 + 1] & 255) != 0)) {
      int[] result;
      result = new int[6];
      byte[] src;
      int srcIdx;
      if (unpacked != 0) {
        src = packed;
        srcIdx = 0;
      } else {
        src = debugBuffer;
        srcIdx = found * 2;
      }

      result[0] = src[srcIdx];
      byte[] src2;
      int src2Idx;
      if (unpacked != 0) {
        src2 = packed;
        src2Idx = 1;
      } else {
        src2 = debugBuffer;
        src2Idx = found * 2 + 1;
      }

      result[2] = src2[src2Idx];
      result[4] = result[0] == owner ? 1 : 0;
      result[1] = saveBuffer[163 + found * 2] & 255;
      result[3] = saveBuffer[163 + found * 2 + 1] & 255;
      // 1 only when owner's score is strictly higher, so a draw gives 0.
      result[5] =
          (result[4] == 1 && result[1] > result[3]) || (result[4] == 0 && result[1] < result[3])
              ? 1 : 0;
      return result;
    } else {
      return null;
    }
  }

  private static int[] collectEntries(int index, boolean includeHidden) {
    if (index < 0) {
      return null;
    } else {
      short count;
      if ((count = hudCoords[index * 2]) == 0) {
        return null;
      } else {
        // Four ints per entry: first side, its score, second side, its score
        int[] result = new int[count * 4];
        int n = 0;

        for (int i = 0; i < count; ++i) {
          int at = hudCoords[index * 2 + 1] + i * 2;
          // Packed entries appear only with includeHidden, and raw, not unpacked; pairs -2, -2 and
          // -3, -3 are always left out.
          if ((debugBuffer[at + 1] != -1 || includeHidden) && (debugBuffer[at + 1] != -2
              || debugBuffer[at] != -2) && (debugBuffer[at + 1] != -3 || debugBuffer[at] != -3)) {
            result[n * 4 + 0] = debugBuffer[at];
            result[n * 4 + 2] = debugBuffer[at + 1];
            result[n * 4 + 1] = saveBuffer[163 + at] & 255;
            result[n * 4 + 3] = saveBuffer[163 + at + 1] & 255;
            ++n;
          }
        }

        if (n == count) {
          return result;
        } else {
          int[] trimmed = new int[n * 4];
          System.arraycopy(result, 0, trimmed, 0, trimmed.length);
          return trimmed;
        }
      }
    }
  }
    // Plays every game of the given day that does not involve skipTeam.
    private static void playOtherGames(int day, int skipTeam) {
        int[] games;
        if ((games = collectEntries(day, true)) == null) {
            return;
        }
        for (int game = 0; game < games.length / 4; game++) {
            // Games come in groups of four ints, with the two teams at entries 0 and 2. An away
            // team of -1 is skipped. A skipTeam of -1 plays every game.
            if (games[game * 4 + 0] != skipTeam && games[game * 4 + 2] != skipTeam && games[game * 4 + 2] != -1) {
                int[] score = pickTwoIndices(games[game * 4 + 0], games[game * 4 + 2]);
                // Results are stored by the day's schedule index halved plus the game's position
                // on that day.
                storePair(hudCoords[day * 2 + 1] / 2 + game, score[0], score[1]);
            }
        }
    }

    private static int eventIndex(int day) {
        if (day == audioVolume) {
            return 1;
        }
        if (day == audioPan) {
            return 2;
        }
        if (day == audioPitch) {
            return 3;
        }
        return 0;
    }

    private static boolean isSpecialScreen() {
        // True in states 8 and 16, in state 4 on the third event day, and on screens 30 and 31.
        if (gameMode != 8 && gameMode != 16 && (gameMode != 4 || eventIndex(currentIndex) != 3) && activeSide != 31 && activeSide != 30) {
            return false;
        }
        return true;
    }

    private static void setCurrentDay(int day) {
        // flagAj is only recomputed once in the playoffs. It becomes true only for a one-day
        // step that crosses into a new round.
        if (currentIndex >= debugLevel && day != -1) {
            flagAj = false;
            if (findSegment(currentIndex) != findSegment(day) && day - currentIndex == 1) {
                flagAj = true;
            }
        }
        currentIndex = day;
        // The day is stored in the save bytes before any processing, so a save during the steps
        // below keeps the new day.
        writeShortBE(saveBuffer, 37, day);
        if (day == -1) {
            // Season reset: clear the playoff results and restore the original playoff schedule.
            if (debugBuffer != null) {
                for (int i = 0; i < paletteA.length; i++) {
                    paletteA[i] = 0;
                }
                // Restores the playoff part of the schedule from its backup, starting at the entry
                // of the first playoff day.
                System.arraycopy(boardBackup, 0, debugBuffer, hudCoords[debugLevel * 2 + 1], boardBackup.length);
                itemData = (byte[][]) null;
            }
            return;
        }
        if (day > 0 && day <= debugLevel) {
            solveLayout(currentIndex);
        }
        if (dateField(currentIndex, 3) == 0 && currentIndex < debugLevel) {
            assignSlots(0);
        } else if (currentIndex == debugLevel) {
            assignSlots(1);
        } else if (currentIndex == nameLengths[3]) {
            // Clears the best-player tally (bytes 148..162) when the finals start.
            for (int i = 148; i < 163; i++) {
                saveBuffer[i] = 0;
            }
        }
        if (currentIndex == debugLevel) {
            copyLayout(1);
            // Marks the later-round bracket slots of both conferences as empty.
            for (int i = 8; i < 15; i++) {
                saveBuffer[107 + i] = -1;
                saveBuffer[107 + i + 15] = -1;
            }
        }
        if (currentIndex >= debugLevel) {
            buildTileMap(false);
        }
    }

    private static void advanceDay(int mode) {
        // The day after the first or second event shows popup 7 and does not advance while a
        // notice is pending.
        if (hudLimit != audioVolume + 1 && hudLimit != audioPan + 1 || !autoPlay) {
            cursorX3 = saveBuffer[40];
            // Save byte 18 makes this popup appear once per season. The method returns before
            // simulating, so the next call advances normally.
            if (hudLimit == audioPitch + 1 && saveBuffer[18] == 0) {
                bonusType = 8;
                changeScreen(34, 0);
                saveBuffer[18] = 1;
                saveOrLoad(true);
                return;
            }
            if (hudLimit <= hudScale) {
                int event = eventIndex(hudLimit);
                openSubMenu(hudLimit, 0);
                if (event != 1 && event != 2) {
                    // A day without a user game is finished here: other games are played, the day
                    // moves on and the state is saved. With a user game, the day is left for
                    // screen 41.
                    if (findEntry(hudLimit, cursorX3) == null) {
                        playOtherGames(hudLimit, -1);
                        setCurrentDay(hudLimit + 1);
                        changeScreen(44, 0);
                        frameTicks = 4;
                        saveOrLoad(true);
                        return;
                    }
                    frameTicks = 1;
                    changeScreen(41, 0);
                    return;
                }
                frameTicks = 7;
                changeScreen(8, 0);
                return;
            }
            if (mode > 0) {
                if (mode == 1) {
                    openMainMenu();
                    return;
                }
                if (mode == 2) {
                    openSubMenu(currentIndex, 0);
                }
            }
            return;
        }
        bonusType = 7;
        changeScreen(34, 0);
    }

    // Returns a part of the date that lies dayOffset days from the start date:
    // 0 = month, 1 = day of month, 2 = year, 3 = weekday.
    private static int dateField(int dayOffset, int field) {
        if (field == 3) {
            // Gives 0 to 6 for offsets of zero or more.
            return (buildRevision + dayOffset) % 7;
        }
        int day = buildDay;
        int month = buildMonth;
        int resultDay = buildDay;
        if (dayOffset >= 0) {
            while (dayOffset > 0) {
                // Days here are zero-based within the month, and monthDays is indexed by month,
                // which can pass 11 into the following year. Example: starting on index 28 of a
                // 31-day month, offset 5 uses 3 days to reach the next month, then resultDay 2,
                // the 3rd of that month.
                if (dayOffset - (monthDays[month] - day) < 0) {
                    resultDay = day + dayOffset;
                    break;
                }
                dayOffset -= monthDays[month] - day;
                month++;
                // An offset that lands exactly on a month boundary gives the first day of the new
                // month.
                if (dayOffset == 0) {
                    resultDay = 0;
                    break;
                }
                day = 0;
            }
        } else {
            while (dayOffset < 0) {
                if (dayOffset + day < 0) {
                    dayOffset += day;
                    month--;
                    day = monthDays[month];
                    continue;
                }
                resultDay = day + dayOffset;
                break;
            }
        }
        if (field == 2) {
            // A month index of 12 or more means the year after buildYear.
            if (month < 12) {
                return buildYear;
            }
            return buildYear + 1;
        }
        if (field == 1) {
            return resultDay;
        }
        if (field == 0) {
            if (month < 12) {
                return month;
            }
            return month - 12;
        }
        return -1;
    }

    private static String dateString(int dayOffset) {
        return formatDate(dateField(dayOffset, 2), dateField(dayOffset, 0) + 1, dateField(dayOffset, 1) + 1);
    }

    private static String formatDate(int year, int month, int day) {
        String separator = "";
        if (dateFormat == 0 || dateFormat == 2 || dateFormat == 4 || dateFormat == 1) {
            separator = "/";
        } else if (dateFormat == 3 || dateFormat == 6 || dateFormat == 9 || dateFormat == 7 || dateFormat == 8 || dateFormat == 10) {
            separator = ".";
        } else if (dateFormat == 5) {
            separator = "-";
        }
        if (dateFormat == 0) {
            return (month < 10 ? "0" : "") + month + separator + (day < 10 ? "0" : "") + day + separator + year;
        }
        if (dateFormat == 10) {
            return year + separator + (month < 10 ? "0" : "") + month + separator + (day < 10 ? "0" : "") + day;
        }
        if (dateFormat == 4) {
            return day + separator + month + separator + year;
        }
        // Any other format value gives day, month, year with no separator.
        return (day < 10 ? "0" : "") + day + separator + (month < 10 ? "0" : "") + month + separator + year;
    }

    // Decodes a packed playoff game (bit 7 conference, bits 5-6 series slot, bits 2-4 game number,
    // bits 0-1 round) into the home and the away team.
    private static byte[] decodeMatchup(int code) {
        byte[] matchup = new byte[2];
        byte[] teams = new byte[2];
        // Example: 0xA5 gives conference 1, slot 1, game 1, round 1.
        int conference = (code & 0x80) >> 7;
        int slot = (code & 0x60) >> 5;
        int game = (code & 0x1c) >> 2;
        int round = code & 3;
        teams[0] = (byte) bracketTeam(round, conference, slot, true);
        teams[1] = (byte) bracketTeam(round, conference, slot, false);
        int firstIndex = findIndex(teams[0], 0, null) + (round == 3 ? 0 : 8 * conference);
        int secondIndex = findIndex(teams[1], 0, null) + 8 * conference;
        // The team with the higher value in column 1 of itemData gets home court on the
        // pattern's true games. On a tie, the first bracket team gets it.
        int better = 0;
        if (itemData[secondIndex][1] > itemData[firstIndex][1]) {
            better = 1;
        }
        boolean betterAtHome = round < 3 ? dayFlags[game] : dayMask[game];
        matchup[0] = teams[betterAtHome ? better : 1 - better];
        matchup[1] = teams[betterAtHome ? 1 - better : better];
        return matchup;
    }

    private static int bracketPosition(int round, int team) {
        int offset = roundOffset(round);
        if (round < 3) {
            int conference = divideByFifteen(team);
            int size = 1 << 3 - round;
            for (int i = 0; i < size; i++) {
                if (saveBuffer[107 + offset + i + conference * 15] == team) {
                    // Folds the slot so that paired slots share a position. For 8 slots, 0..3 map
                    // to 0..3 and 4..7 map to 3..0. Conference 1 is mirrored, so 0..3 map to 7..4.
                    int position = i < size / 2 ? i : size - i - 1;
                    if (conference == 1) {
                        position = i < size / 2 ? size - i - 1 : i;
                    }
                    return position;
                }
            }
        } else if (saveBuffer[107 + offset] == team || saveBuffer[107 + offset + 15] == team) {
            return 0;
        }
        // The team is not in this round.
        return -1;
    }

    // Index of the first bracket slot of a round (8, 4, 2 and 1 slots per round).
    private static int roundOffset(int round) {
        int offset = 0;
        for (int i = 0; i < round; i++) {
            // Rounds 0 to 3 start at slots 0, 8, 12 and 14. Each conference block is 15 slots,
            // from byte 107 for conference 0 and byte 122 for conference 1.
            offset += 1 << 3 - i;
        }
        return offset;
    }

    private static int bracketTeam(int round, int conference, int slot, boolean first) {
        int offset = roundOffset(round);
        if (round < 3) {
            if (first) {
                return saveBuffer[107 + offset + slot + conference * 15];
            }
            // Pairs a slot with its mirror in the same round. In round 0, slot 1 meets slot 6.
            return saveBuffer[107 + (1 << 3 - round) - slot - 1 + offset + conference * 15];
        }
        // The finals take one team from each conference's last slot.
        return saveBuffer[107 + offset + (first ? 0 : 15)];
    }

    private static void resetSaveData() {
        // The sound and vibration options survive a full reset.
        boolean soundOption = saveBuffer[11] == 1;
        boolean vibrationOption = saveBuffer[12] == 1;
        saveBuffer = new byte[2839];
        saveBuffer[11] = soundOption ? (byte) 1 : (byte) 0;
        saveBuffer[12] = vibrationOption ? (byte) 1 : (byte) 0;
        saveBuffer[5] = (byte) dateFormat;
        saveBuffer[0] = 0;
        saveBuffer[2] = 1;
        resetSeason(true);
    }

    private static void resetSeason(boolean full) {
        if (full) {
            saveBuffer[41] = 0;
            saveBuffer[42] = 0;
            for (int i = 28; i <= 36; i++) {
                saveBuffer[i] = 0;
            }
            // Save byte 40 is read back as cursorX3.
            saveBuffer[40] = 30;
            saveBuffer[43] = 1;
        }
        saveBuffer[39] = 0;
        for (int i = 45; i < 2839; i++) {
            saveBuffer[i] = 0;
        }
        // These -1 markers must follow the clear of bytes 45 onward, which covers them.
        for (int i = 137; i < 144; i++) {
            saveBuffer[i] = -1;
        }
        saveBuffer[44] = -1;
        setCurrentDay(-1);
    }

    // Writes the save data to the record store when save is true, else reads it from there.
    static void saveOrLoad(boolean save) {
        try {
            recordStore = RecordStore.openRecordStore("NBA09", true);
            // With keepUpdated false, the enumeration does not show a record added in this same
            // call, so a new store is neither written nor read again here.
            recordEnum = recordStore.enumerateRecords(null, null, false);
            if (!recordEnum.hasNextElement()) {
                resetSaveData();
                saveBuffer[11] = 1;
                saveBuffer[12] = 1;
                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
            }
            if (save) {
                if (recordEnum.hasNextElement()) {
                    int nextRecordId = recordEnum.nextRecordId();
                    recordStore.setRecord(nextRecordId, saveBuffer, 0, saveBuffer.length);
                }
            } else if (recordEnum.hasNextElement()) {
                int nextRecordId = recordEnum.nextRecordId();
                // The stored record must not be longer than saveBuffer.
                recordStore.getRecord(nextRecordId, saveBuffer, 0);
            }
            recordStore.closeRecordStore();
            recordEnum.destroy();
            recordStore = null;
            recordEnum = null;
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }
}
