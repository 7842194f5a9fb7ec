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
                } while (System.currentTimeMillis() < lastTickTime + ((long) bgScroll));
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
        Display.getDisplay(midlet).setCurrent((Displayable) null);
        midlet.destroyApp(true);
        ((MIDlet) midlet).notifyDestroyed();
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

}
