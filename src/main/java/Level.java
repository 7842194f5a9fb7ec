import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen 240x320 canvas whose game loop runs on its own thread. Almost all state is static,
 * so every Level instance shares it.
 */
public final class Level extends Canvas implements Runnable {
    public static final int[] shotClockXs = {147, 148, 147};
    public static final int[] sineTable = {203, 208, 213, 216, 219, 223, 226, 229, 232, 234, 236, 239, 241, 243, 245, 247, 249, 251, 252, 253, 255, 257, 258, 260, 261, 262, 263, 264, 265, 266, 267, 268, 270, 271, 272, 273, 274, 275, 275, 276, 277, 278, 278, 279, 279, 280, 280, 280, 281, 281, 281, 282, 282, 282, 283, 283, 283, 283, 283, 283, 283, 283, 283, 283, 283, 283, 283, 282, 282, 282, 281, 281, 281, 280, 280, 280, 280, 279, 279, 278, 278, 277, 277, 276, 276, 275, 275, 274, 273, 273, 272, 271, 270, 270, 269, 268, 267, 266, 265, 264, 263, 262, 261, 260, 259, 258, 257, 256, 254, 253, 251, 250, 248, 246, 245, 243, 243, 240, 238, 232, 236, 232, 231, 229, 227, 225, 223, 221, 218, 215, 213, 211, 208, 205, 202, 199, 196, 193, 190, 186, 183, 180, 177, 174, 172, 170, 168, 166};
    public static final int[] pageLineCounts = {2, 2, 2, 2, 3, 2};
    public static final int[] chargeWindowLows = {4, 4, 4, 3, 2, 1, 6};
    public static final int[] chargeWindowHighs = {10, 11, 12, 13, 14, 15, 8};
    public static final int[] colOffsets = {6, 6, 6, 6, 6, 6, 6};
    public static final int[] keyMap4 = {9, 10, 11, 12, 13, 14, 8};
    public static final int[] teamScoreYs = {9, 13, 36};
    public static final int[] leftScoreXs = {86, 87, 88};
    public static final int[] rightScoreXs = {155, 156, 155};
    public static final int[] gameClockYs = {53, 2, 56};
    /**
     * Holds the same values as gameClockYs but is a separate array, so writing to one leaves the other
     * unchanged.
     */
    public static final int[] shotClockYs = {53, 2, 56};
    public static final int[] quickMatchHomeTeams = {7, 15, 13, 14, 22};
    public static final int[] quickMatchAwayTeams = {17, 1, 2, 27, 12};
    public static final int[] gameClockXs = {106, 107, 113};
    public static final int[] rosterSizes = {12, 15, 13, 15, 15, 15, 15, 15, 14, 15, 14, 14, 14, 14, 13, 13, 15, 15, 15, 14, 13, 15, 15, 15, 15, 14, 15, 15, 14, 13, 12, 12};
    public static String[] statPositionNames = {"C", "PF", "SG", "PG", "SF"};
    public static GameMidlet midlet;
    public static Display display;
    public static Graphics graphics;
    public static boolean gameActive;
    public static int screenId;
    public static int screenStep;
    public static long lastTickTime;
    public static long frameTick;
    public static Random random = new Random();
    public static long frameDelta;
    public static boolean shutdownRequested;
    public static int heldKeys;
    public static int pressedKeys;
    public static int activeKeys;
    public static int releasedKeys;
    public static int pressAccumulator;
    public static int releaseAccumulator;
    public static int lastKeyPressed;
    public static int keyHoldTicks;
    public static Gauge[] sprites;
    /**
     * Final, and assigned once in a later static block. Java runs static initializers in source
     * order, so this field is set only after the first block has finished.
     */
    static final String[] rosterPositionNames;
    public static int scoreboardLayout;
    public static int courtTileFrame;
    public static byte[] playerRecords;
    public static byte[] teamRecords;
    public static byte[] playerBios;
    public static Sound soundThread;
    public static int frameInterval;
    static int mapWidthTiles;
    static int mapHeightTiles;
    static byte[] mapData;
    static int viewX;
    static int viewY;
    static int shakeOffsetY;
    static int shakeOffsetX;
    static Fighter[] courtPlayers;
    static Fighter[] rosterPlayers;
    static Entity[] hoops;
    static Entity[] activeSlots;
    static Entity[] ballRacks;
    static Vehicle ball;
    static Image splashImage;
    static int phase;
    static int seasonSetupStep;
    public static int difficultyLevel;
    public static int timeLimitIndex;
    public static int homeTeam;
    public static int awayTeam;
    public static int userTeam;
    static int contestPlayer;
    static int contestOpponent;
    public static boolean userIsHome;
    public static boolean soundEnabled;
    public static int activeMenuIndex;
    static int[][] menuTable;
    static int scrollOffset;
    static int keptFigure;
    static boolean editingHomeTeam;
    static int markedSlot;
    static int toggleCooldown;
    static int contestLevel;
    static int lastMenuId;
    static int contestWinner;
    static short[] teamMatchStats;
    static int boxScoreTeam;
    static int boxScoreTopRow;
    static int boxScoreColumn;
    static int boxScoreReason;
    static int bestPlayer;
    static short[] playerMatchStats;
    static final int[] rankRollLimits;
    static int bannerMessage;
    static int loaderPadSteps;
    static byte[][] matchTeamData;
    public static int scoringSide;
    public static int currentPeriod;
    public static boolean periodsOverflowed;
    static int[] tipOffPositions;
    static final int[] introPositions;
    static final int[] markerCoords;
    static int[] contestStartPositions;
    static int[] takeOffMarkXs;
    static int[] takeOffMarkYs;
    static byte[][][] teamRosters;
    static byte[] lineupOrder;
    static byte[] lineupMarks;
    static String[] playerNames;
    static String[] teamNames;
    static boolean freeMatchData;
    static boolean loadMenuAssets;
    static int pendingScreen;
    static int pendingState;
    static int gameMode;
    static boolean seasonContest;
    static boolean metersEnabled;
    static boolean closeupEnabled;
    static Fighter previewFighter;
    static boolean flagF;
    static int loadedRosterTeam;
    static int lastInput;
    static int pickY;
    static int lastIndex;
    static boolean dateField;
    static int unusedPhase;
    static int blinkTimer;
    static long playTicks;
    static boolean finished;
    public static String clockText;
    public static int shownScoreA;
    public static int shownScoreB;
    public static int scoreBlinkA;
    public static int scoreBlinkB;
    public static int lastScoringTeam;
    static int cursorRow;
    static int announceAnim;
    static int bannerPhase;
    static int stageResultFrame;
    static int tacticIconTimer;
    static int popupValue;
    static boolean awaitingInput;
    static short[] bannerQueue;
    static int popupSequence;
    static int[] statMilestones;
    static int[] statMessageIds;
    static int[] bestOtherStat;
    static boolean commentPopupOpen;
    static int fouledOutSlot;
    static int refreshFlags;
    static final int[] jumpTable;
    static boolean[] powerActive;
    static int[] powerMeters;
    static int releaseResult;
    static int chargeTicks;
    static int releaseTimer;
    static int timingPhase;
    static int timingWindow;
    static boolean flagK;
    static int windowOffset;
    static int tutorialStep;
    static boolean showStepText;
    static boolean stepCleared;
    static int savedGameMode;
    static int savedTeam;
    static int savedRivalTeam;
    static boolean savedFlipped;
    static boolean stepLatch;
    static int passReceiver;
    public static int missTimer;
    static final int MAX_ITEMS;
    static final int maxHealth;
    static final int maxItems;
    static int flowState;
    static int flowTicks;
    static int introStage;
    static boolean introPending;
    static int introFocus;
    static int introFrame;
    static boolean introPanning;
    static Fighter introSpotlight;
    public static short[] replayFighters;
    public static short[] replayBall;
    public static short[] historyBuffer;
    public static boolean replayRecording;
    public static int historyHead;
    public static int historyTail;
    public static int replayMark;
    public static boolean replayActive;
    public static boolean flagT;
    public static int readIndex;
    public static boolean confirmed;
    public static short[] pixelsD;
    public static boolean replaySkipped;
    public static int[] drawOrder;
    public static int[] drawPriority;
    public static int focusedActor;
    public static int focusUnit;
    public static boolean drawingOverlay;
    static int flowPlayer;
    static byte[] eventQueue;
    static int eventCount;
    public static long clockRefTime;
    public static boolean clockRunning;
    public static boolean flagY;
    public static boolean pastMidcourt;
    public static boolean shotClockRunning;
    public static int shotClock;
    public static int shotClockStart;
    public static int inboundTimeMs;
    public static boolean inboundActive;
    public static final int[] timeLimits;
    public static int pendingCall;
    public static int markerTicks;
    public static int calledPlayer;
    public static int freeThrowShooter;
    public static int overlayFrame;
    public static int callAnim;
    public static int lastCall;
    public static long tickClockMs;
    public static byte[] disabledRules;
    public static long clockMs;
    public static int claimedZone;
    static final int[] zoneCenters;
    static byte[] zoneOwners;
    static final byte[] emptyBytes;
    static byte[][] zoneTeamCounts;
    static byte[][] areaTeamCounts;
    static final byte[] zoneInfo;
    static final byte[] formationZones;
    static int offensePlay;
    static int rivalOffensePlay;
    static int defenseSet;
    static int rivalDefenseSet;
    static int tacticFlags;
    static int rivalTacticFlags;
    public static boolean attackingRight;
    public static int shakeTicks;
    static boolean restartPending;
    static boolean canScroll;
    static int cameraMaxX;
    static int firstDrawnColumn;
    static int firstDrawnRow;
    static int lastDrawnColumn;
    static int lastDrawnRow;
    public static short viewTopY;
    public static short viewHeight;
    static short viewTileRows;
    public static boolean fullRedraw;
    public static Image tileSheetA;
    public static Image tileSheetB;
    public static int tilesPerRowA;
    public static int tilesPerRowB;
    static int bufferHeight;
    static Image backBuffer;
    public static Graphics backGraphics;
    static Image closeupImage;
    public static Graphics closeupGraphics;
    static int closeupX;
    static int closeupY;
    static int closeupPlayer;
    static int blinkTimer2;
    static int drawIndex;
    static final int[] closeupInsetYs;
    static final int[][] fontMetrics;
    private static final byte[] latinGlyphs;
    private static final short[] extraGlyphPairs;
    public static int lastTextWidth;
    public static int lastTextHeight;
    public static boolean drawingPopup;
    public static int popupPageStart;
    public static int popupNextPage;
    public static boolean popupTextDone;
    public static int letterSpacing;
    public static boolean textDrawEnabled;
    static final int[][] menuLayouts;
    static int[] comboProgress;
    public static int inputLockTicks;
    public static boolean hidden;
    public static int resumeMusicId;
    public static String[] messages;
    public static int countryId;
    static String lastResourcePath;
    static String currentResourcePath;
    static DataInputStream inputStream;
    static int currentEntry;
    static boolean offsetTableUnread;
    static boolean keepResourceOpen;
    protected static int entrySize;
    protected static byte[] entryOffsets;
    static int calendarMode;
    static int resultsDay;
    static int standingsScroll;
    static int cursorTeam;
    static int awardViewMode;
    static int bracketRound;
    static int seasonNotice;
    static int[][] creditRows;
    static int activeRow;
    static int scrollSpeed;
    static short[] scriptOffsets;
    static byte[] scriptData;
    static int layoutId;
    static int cursorIndex;
    static int highlightIndex;
    static int itemCount;
    static int lastScreen;
    static int lastCursor;
    static int screenTicks;
    static boolean slideInActive;
    static int cursorTicks;
    static int marqueeTicks;
    static int offsetX;
    static int offsetY;
    static int highlightColor;
    static int overrideColor;
    static int scriptItemX;
    static int scriptItemY;
    static int figureCycleTicks;
    static boolean fromPauseMenu;
    static boolean allowConfirm;
    static boolean pauseAllowed;
    static short[] scheduleIndex;
    static byte[] scheduleGames;
    static byte[] playoffBackup;
    static boolean roundJustChanged;
    static int finalsMvp;
    public static byte[] conferenceStandings;
    public static byte[] teamWinLoss;
    static final int[] simScoreRanges;
    public static int currentDay;
    public static int calendarLastDay;
    public static int lastResolvedDay;
    public static int playingDay;
    public static int playUntilDay;
    public static int seasonStartYear;
    public static int seasonStartMonth;
    public static int seasonStartDay;
    public static int seasonStartWeekday;
    public static int playoffStartDay;
    public static int seasonDayCount;
    public static int[] roundStartDays;
    public static int playoffRound;
    public static int threePointDay;
    public static int dunkContestDay;
    public static int allStarDay;
    public static int eventCourtTeam;
    public static int eventCourtLogo;
    static final boolean[] homeCourtPattern;
    static final boolean[] finalsHomePattern;
    public static byte[][] playoffStats;
    public static final byte[] monthDays;
    public static final byte[] monthFirstWeekday;
    static RecordStore recordStore;
    static RecordEnumeration recordEnum;
    static byte[] saveBuffer;
    // Read or written only by Vehicle (the ball) and Gauge.
    static int endMode;
    static boolean showResult;
    static int winner;
    static int hitCount;
    static int cellZeroFrame;
    static int cellOneFrame;

    static {
        phase = -1;
        activeMenuIndex = -1;
        // In every row the second value equals the number of values after the first three: 8, 5, 8
        // and 9 for rows 0 to 3. Keep it matched when adding or removing entries.
        menuTable = new int[][]{{23, 8, -1, 104, 106, 356, 364, 77, 78, 105, 86}, {23, 5, -1, 104, 77, 78, 105, 86},
                {27, 8, -1, 73, 74, 75, 76, 77, 78, 79, 86}, {27, 9, -1, 73, 74, 75, 76, 81, 77, 78, 79, 86}};
        scrollOffset = 0;
        boxScoreTeam = -1;
        rankRollLimits = new int[]{30, 25, 20, 15, 10};
        loaderPadSteps = 29;
        introPositions = new int[]{76032, 43264, 59904, 43264, 43520, 43264, 51712, 63744, 67840, 63744, 108288, 43264, 124416,
                43264, 140800, 43264, 132608, 63744, 116480, 63744};
        markerCoords = new int[]{56320, 55552, 35584, 48128, 30208, 64000, 66560, 41216, 66560, 72448, 25344, 48128, 19200,
                64000, 54784, 41216, 40960, 64000, 76032, 57088};
        flagF = false;
        loadedRosterTeam = -1;
        unusedPhase = -1;
        lastScoringTeam = -1;
        statMilestones = new int[]{0, 10, 15, 5, 18, 2, 17, 3, 16, 4};
        statMessageIds = new int[]{427, 422, 425, 424, 423};
        bestOtherStat = new int[]{0, 0};
        commentPopupOpen = false;
        fouledOutSlot = -1;
        refreshFlags = -1;
        jumpTable = new int[]{32, 37, 33};
        stepLatch = false;
        passReceiver = -1;
        // Reading GameData.entries here forces GameData to initialize first. With 10 entries,
        // MAX_ITEMS and maxHealth would be 40 and maxItems 800.
        MAX_ITEMS = GameData.entries.length * 4;
        maxHealth = MAX_ITEMS;
        maxItems = 20 * MAX_ITEMS;
        replayFighters = new short[6500];
        replayBall = new short[780];
        historyBuffer = new short[260];
        pixelsD = new short[1300];
        drawOrder = new int[13];
        drawPriority = new int[13];
        drawingOverlay = false;
        flowPlayer = 0;
        inboundActive = false;
        timeLimits = new int[]{90000, 300000, 600000, 720000, 90000, 120000, 300000, 300000};
        disabledRules = new byte[9];
        zoneCenters = new int[]{28100, 45600, 24900, 55680, 21700, 67104, 38580, 45600, 38580, 55680, 38580, 67104, 36080,
                39552, 60240, 39552, 54540, 45600, 68220, 45600, 54540, 55680, 68220, 55680, 54540, 67104, 68220, 67104,
                29680, 75840, 60240, 75840, 156220, 45600, 159420, 55680, 162620, 67104, 145740, 45600, 145740, 55680,
                145740, 67104, 148240, 39552, 124080, 39552, 129780, 45600, 116100, 45600, 129780, 55680, 116100, 55680,
                129780, 67104, 116100, 67104, 154640, 75840, 124080, 75840, 92160, 58368};
        zoneOwners = new byte[33];
        // 33 entries, the same length as zoneOwners, every byte -1.
        emptyBytes = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1};
        zoneInfo = new byte[]{2, 0, 6, 1, 4, 0, 2, 3, 2, 2, 0, 7, 1, 4, 1, 2, 3, 3, 3, 0, 1, 4, 1, 2, 3, 1, 4, 4, 1, 3, 3, 5,
                5, 4, 5, 6, 3, 2, 8, 4, 2, 7, 3, 3, 10, 4, 2, 9, 5, 6, 0};
        formationZones = new byte[]{1, 3, 14, 8, 12, 0, 14, 10, 9, 13, 0, 14, 8, 12, 11, 0, 2, 8, 12, 11, 6, 1, 14, 8, 12, 1, 2,
                10, 8, 12, 0, 1, 11, 8, 12, 1, 14, 11, 8, 12, 1, 0, 2, 8, 12, 1, 0, 5, 8, 10, 1, 3, 2, 10, 12, 1, 8, 10,
                12, 32, 0, 8, 4, 14, 11, 14, 3, 4, 12, 11, 0, 2, 8, 12, 11, 6, 1, 8, 12, 11, 1, 14, 8, 12, 11, 6, 1, 14,
                8, 12, 6, 1, 5, 8, 12, 3, 1, 14, 8, 12, 2, 3, 7, 10, 21};
        viewTopY = 0;
        viewHeight = 320;
        // number of 16-pixel columns, rounded up
        viewTileRows = (short) ((viewHeight + 16 - 1) / 16);
        // For a 320 row width, viewTileRows is (320 + 15) / 16 = 20. bufferHeight is then (20 + 1) *
        // 16 = 336, one column more than the width needs.
        bufferHeight = (viewTileRows + 1) * 16;
        drawIndex = -1;
        closeupInsetYs = new int[]{0, 13, 1};
        fontMetrics = new int[][]{{11, 5, 1}, {38, 5, 0}, {20, 11, 1}, {10, 11, 0}, {35, 5, 2}, {36, 5, 1}, {35, 5, 2}};
        latinGlyphs = new byte[]{118, 100, 101, 122, 102, 103, 0, 0, 104, 105, 106, 107, 0, 108, 109, 0, 0, 0, 116, 110, 111,
                121, 120, 112, 0, 0, 113, 114, 0, 115, 98, 0, 117, 100, 101, 122, 102, 103, 0, 0, 104, 105, 106, 107,
                99, 108, 109, 0, 0, 0, 116, 110, 111, 121, 120, 112, 0, 0, 113, 114, 0, 115, 98, 0, 117};
        extraGlyphPairs = new short[]{169, 92, 170, 94, 176, 93, 186, 93, 161, 119, 260, 160, 261, 160, 280, 161, 281, 161, 262,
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
        comboProgress = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        resumeMusicId = -1;
        countryId = 0;
        lastResourcePath = "";
        currentResourcePath = "";
        inputStream = null;
        currentEntry = -1;
        offsetTableUnread = false;
        keepResourceOpen = false;
        seasonNotice = -1;
        activeRow = 0;
        scrollSpeed = 2;
        highlightColor = -1;
        pauseAllowed = true;
        roundJustChanged = false;
        finalsMvp = -1;
        conferenceStandings = new byte[30];
        teamWinLoss = new byte[90];
        simScoreRanges = new int[]{10, 40, 30, 70, 55, 110, 60, 150};
        seasonStartYear = 2008;
        seasonStartMonth = 9;
        seasonStartDay = 27;
        seasonStartWeekday = 2;
        eventCourtTeam = 8;
        eventCourtLogo = 32;
        homeCourtPattern = new boolean[]{true, true, false, false, true, false, true};
        finalsHomePattern = new boolean[]{true, true, false, false, false, true, true};
        monthDays = new byte[]{31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        monthFirstWeekday = new byte[]{2, 5, 6, 2, 4, 0, 2, 5, 1, 3, 6, 1, 4, 0, 0, 3, 5, 1, 3, 6, 2, 4, 0, 2};
        saveBuffer = new byte[2839];
    }

    static {
        // Same five strings as statPositionNames but in a different order ("SF" second here, last there).
        // An index into one array gives a different string in the other.
        rosterPositionNames = new String[]{"C", "SF", "PF", "SG", "PG"};
    }

    static {
        // frameInterval is the minimum number of milliseconds per pass of run(). 72 ms gives at most
        // about 13.9 frames per second.
        frameInterval = 72;
    }

    static {
        textDrawEnabled = true;
    }

    /**
     * Ordering rule: midlet and gameActive must be set before the loop thread starts. The loop
     * exits at once if gameActive is false, and it uses midlet when shutting down.
     */
    public Level(GameMidlet gameMidlet) {
        // Switched to full screen before becoming the current displayable, so the canvas is shown
        // at full size from the first paint.
        setFullScreenMode(true);
        midlet = gameMidlet;
        gameActive = true;
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
        soundThread = new Sound();
        soundThread.start();
        screenId = 0;
        // run() executes on this new thread, while paint() is called by the display system. Both
        // read and write the same static fields.
        new Thread(this).start();
    }

    /**
     * Repaints while shown, then waits until frameInterval ms have passed since the pass began. It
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
                } while (System.currentTimeMillis() < lastTickTime + frameInterval);
            } else {
                // While the canvas is not shown there is no repaint and no frame wait. Each pass
                // yields once and moves on.
                yieldThread();
            }
            // Counts every pass, including passes made while hidden.
            frameTick += 1L;
            // Setting shutdownRequested ends the loop after this pass, and the MIDlet is then torn down
            // below.
            if (shutdownRequested) {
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
            // A queued message sound is skipped on screens 33 to 36. resumeMusicId is cleared only
            // once Sound reports it as the current id. Otherwise it stays queued until hidden is
            // set again.
            if (resumeMusicId >= 0 && (screenId < 33 || screenId > 36)) {
                Sound.playMusic(resumeMusicId, false);
                if (Sound.currentId == resumeMusicId) {
                    resumeMusicId = -1;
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
    static void drawMatchFrame(boolean advance) {
        updateJitter();
        drawCourt(advance);
        if (gameMode <= 4) {
            drawScoreboard();
            // The close-up window slides with the scoreboard: drawScoreboard moves it left by
            // (viewX - 240) * 55 / 188.
            drawCloseUp((viewX - 240) * 55 / 188);
        } else if (gameMode == GAME_MODE_THREE_POINT) {
            drawThreePointHud();
        } else if (gameMode == 16) {
            drawDunkContestHud();
        }
        drawMatchHud();
        drawTutorialOverlay();
        runFlowStep();
    }

    /**
     * Draws the court and everything on it: the tile map at the camera (shake included), the
     * scenery of activeSlots, then the players, hoops and ball from the back of the court to the
     * front. computeDrawOrigin runs first because the map and every object also copy themselves
     * into the 60x75 close-up window at closeupX, closeupY. With advance false no animation moves on.
     */
    static void drawCourt(boolean advance) {
        computeDrawOrigin();
        updateScroll(viewX - shakeOffsetX, viewY - shakeOffsetY);
        // updateScroll leaves the clip on the last map region it drew.
        setClipRect(graphics, 0, 0, 240, 320);
        sortDrawOrder();
        drawScenery();
        drawSortedObjects(advance);
    }

    /**
     * Called every tick while restartPending is set. dispatchAction sets it when it has reset the players
     * for a restart (a contest start or tip-off, or after free throws) and leaves the rest of play
     * to the players themselves, so finishing the restart only clears the flag. The argument is
     * false at the one caller and changes nothing.
     */
    static void finishRestart(boolean full) {
        restartPending = false;
    }

    /**
     * Steps 0 to 8 of the match loader (phase - base): the court sheets that unloadMatchStep frees
     * when a match ends, and sheet 33 (team logos), which freeMenuSprites frees when one starts.
     */
    static void loadCourtSheets(int base, int phase) {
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
     * Steps 0 to 8 of the match loader after loadCourtSheets (phase - base): the digit and
     * text sheets and the animation sheets that unloadMatchStep frees when a match ends, and the
     * players' sheet 0, which it frees too and reloads (loadPlayerSheets) only when it loads the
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
     * game is shown. The preview figure previewFighter is drawn from sheet 0 or 1,
     * which unloadMatchStep and initEntities free; it is made anew here. Sheet 0 keeps its pixel
     * data, which initEntities releases.
     */
    static void loadPlayerSheets() {
        loadSheet(0, 6, false);
        loadSheet(1, 7, true);
        previewFighter = new Fighter(0, 1);
    }

    /**
     * Loads the roster of team into teamRosters[0] and opens screen with its cursor on cursor.
     * cursorTeam is the team the screen shows; loadedRosterTeam remembers whose roster is loaded.
     */
    static void showTeamScreen(int team, int screen, int cursor) {
        cursorTeam = team;
        loadedRosterTeam = team;
        loadRosters(team, -1, false);
        changeScreen(screen, cursor);
    }

    /**
     * Draws the preview figure previewFighter, which the caller has just tuned to the player, at the
     * packed position (x in the low 16 bits, y in the high 16 bits), and steps its animation.
     * playerId, the player's index in the whole roster table, changes nothing in the figure.
     */
    static void drawPreviewFighter(int packed, int playerId) {
        sprites[previewFighter.spriteIndex].drawEntryGroup(graphics, previewFighter.animId, previewFighter.frame, packed & 0xFFFF, packed >> 16,
                previewFighter.facing, 0, 0, previewFighter.palette, previewFighter.paletteAlt);
        previewFighter.advanceFrame(true);
    }

    /**
     * initEntities calls this for each of the 30 roster players with its side, variant, roster
     * index, hitPower and paletteOffset. variant and hitPower are 0 for every player and nothing
     * reads back what this could set, so there is nothing to do.
     */
    static void placeCell(boolean team, int variant, int index, int hitPower, int paletteOffset) {
    }

    /**
     * Vehicle asks this after a basket with winner (0 for the first side, 1 for the second, as
     * scoringSide counts) and the scoring side, and ignores the answer: true when the scoring side
     * is the winner's.
     */
    static boolean isWinnerTeam(int winner, boolean team) {
        return (winner == 0) == team;
    }


    private static void updateState() {
        if (frameInterval == 320) {
            frameInterval = 72;
        }
        // While the lock counts down, keys are cleared every tick before the state runs, so no
        // state sees input.
        if (inputLockTicks > 0) {
            resetInput();
            inputLockTicks--;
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
                updateSeasonSetup();
                return;
            case 8:
                advancePhase();
                return;
            case 9:
                handleBoxScore();
                return;
            case 10:
                updateContestSetup();
                return;
            case 14:
                updateMatchSetup();
                return;
            case 16:
                updateOptionToggles();
                return;
            case 17:
                updateTeamPick();
                return;
            case 19:
                return;
            case 21:
                updateTutorialOffer();
                return;
            case 22:
                handlePlayerDetail();
                return;
            case 25:
                updateCredits();
                return;
            case 26:
                updateHelpPages();
                return;
            case 29:
                updateTitleScreen();
                return;
            case 31:
                {
                    // translate the pressed key into the code the promotion screen expects
                    int promoKey = 0;
                    // The first matching mask wins; if no mask matches, promoKey stays 0.
                    if (activeKeys != 0) {
                        int key;
                        if (wasKeyPressed(4100)) {
                            key = 23;
                            promoKey = key;
                        } else if (wasKeyPressed(16392)) {
                            key = 24;
                            promoKey = key;
                        } else if (wasKeyPressed(1025)) {
                            key = 21;
                            promoKey = key;
                        } else if (wasKeyPressed(65538)) {
                            key = 32;
                            promoKey = key;
                        } else if (wasKeyPressed(1048576)) {
                            key = 26;
                            promoKey = key;
                        } else if (wasKeyPressed(2097152) || wasKeyPressed(2105360)) {
                            key = 25;
                            promoKey = key;
                        }
                    }
                    Promo.paint(graphics);
                    // When the promotion screen reports it is done, control goes through the
                    // transition state (8) to screen 27.
                    if (Promo.update(promoKey)) {
                        freeMatchData = true;
                        loadMenuAssets = true;
                        pendingScreen = 27;
                        pendingState = -1;
                        // loaderPadSteps is reset only after the state switch, so a later visit starts
                        // from 0.
                        setState(8);
                        loaderPadSteps = 0;
                        return;
                    }
                    break;
                }
            case 33:
                updatePauseMenu();
                return;
            case 34:
                updateTacticsScreen();
                return;
            case 35:
                updateLineupScreen();
                return;
            case 36:
                updateSettingsMenu();
                return;
            case 37:
                updateSeasonHub();
                return;
            case 38:
                updateSeasonCalendar();
                return;
            case 39:
                updateConferenceStandings();
                return;
            case 42:
                updateDivisionStandings();
                return;
            case 43:
                updateTeamRoster();
                return;
            case 44:
                updatePlayoffsScreen();
                return;
            case 45:
                updateSeasonMessage();
                return;
            case 49:
                updatePracticeMenu();
                return;
            case 50:
                updateHelpMenu();
                return;
            case 51:
                updateRetryPrompt();
                break;
            case 100:
                runSplashStep();
                return;
            default:
                break;
        }
    }

    private static void handleMatchExit() {
        if (screenId == 9 && boxScoreReason == 2 || screenId == 10 || screenId == 21) {
            phase = -3;
            if (screenId == 21) {
                if (savedGameMode != -1) {
                    // unloadMatchStep runs for phase -3 through 6, ten calls in all, before the saved
                    // mode and players are restored. A savedGameMode of -1 means nothing was saved.
                    while (phase <= 6) {
                        unloadMatchStep(true, false);
                        phase++;
                    }
                    phase = 0;
                    gameMode = savedGameMode;
                    homeTeam = savedTeam;
                    awayTeam = savedRivalTeam;
                    userIsHome = savedFlipped;
                    if (savedGameMode == 16) {
                        tutorialStep = 0;
                    }
                    changeScreen(25, 0);
                    return;
                }
                freeMatchData = true;
                loadMenuAssets = true;
                pendingScreen = 53;
                pendingState = -1;
            } else {
                // Coming from the round intro (state 9), no outgoing transition is played.
                freeMatchData = screenId != 9;
                loadMenuAssets = true;
                pendingScreen = -1;
                pendingState = screenId;
                if (screenId == 10) {
                    // In story mode a won round advances the chapter, then returns through state
                    // 37 with the difficulty read from saveBuffer[41].
                    if (seasonContest) {
                        setCurrentDay(currentDay + 1);
                        pendingState = 37;
                        difficultyLevel = saveBuffer[41];
                        saveOrLoad(true);
                    } else {
                        changeScreen(gameMode == 16 ? 45 : 43, contestLevel);
                    }
                }
            }
            setState(8);
        }
    }

    private static void handleGameKeys() {
        if (wasKeyPressed(2097152) && pauseAllowed && screenId == 5) {
            changeScreen(23, 0);
            Sound.stopAll();
            Sound.stopMusic();
        }
        // This reads courtPlayers[focusUnit], so in modes 0-4 that slot must hold a player.
        // Nothing fires during replay, after time runs out, or while the action is 36 or
        // -1.
        if (wasKeyPressed(524288) && gameMode <= 4 && screenId == 5 && !replayActive && courtPlayers[focusUnit].flags != 36 && courtPlayers[focusUnit].flags != -1 && clockMs > 0L) {
            int cooldown;
            // If any of bits 16-30 of the fighter flags are set, action 5 runs, bits 7-8 of
            // tacticFlags are cleared and the cooldown becomes 0. Otherwise the special needs
            // specialReady, and without it the method returns with tacticIconTimer unchanged.
            if ((courtPlayers[focusUnit].controlMarker & 0x7fff0000) != 0) {
                applyLayout(5);
                tacticFlags &= ~0x180;
                cooldown = 0;
            } else {
                if (!courtPlayers[focusUnit].specialReady) {
                    return;
                }
                applyLayout(7);
                cooldown = 800;
            }
            tacticIconTimer = cooldown;
        }
    }

    private static void updateGame() {
        Fighter.activeCount = 0;
        for (int index = 0; index < 10; index++) {
            // Only the slots listed for the current game mode are updated. Mode 32 adds slot 2
            // only from wave 9 on.
            if (gameMode == 2 || gameMode == 1 || gameMode == 4 || gameMode == 16 && (index == 0 || index == 5) || (gameMode == GAME_MODE_THREE_POINT || gameMode == 64) && index == 0
                    || gameMode == 32 && (index == 0 || index == 1 || index == 2 && tutorialStep >= 9 || index == 5 || index == 6)) {
                courtPlayers[index].update();
            }
        }
        // Every 40 frames, except during replay, the pool entries referenced by positions 5..14
        // and 20..29 gain one energy, capped at Fighter.maxEnergy.
        if (!replayActive && frameTick % 40L == 0L) {
            for (int index = 5; index < 15; index++) {
                rosterPlayers[lineupOrder[index]].energy++;
                if (rosterPlayers[lineupOrder[index]].energy > Fighter.maxEnergy) {
                    rosterPlayers[lineupOrder[index]].energy = Fighter.maxEnergy;
                }
            }
            for (int index = 20; index < 30; index++) {
                rosterPlayers[lineupOrder[index]].energy++;
                if (rosterPlayers[lineupOrder[index]].energy > Fighter.maxEnergy) {
                    rosterPlayers[lineupOrder[index]].energy = Fighter.maxEnergy;
                }
            }
            int chance;
            // This is roughly an 8% chance per 40-frame check. It needs a valid time-limit index,
            // checked before timeLimits is read, and clockMs at least 30000 below its starting
            // limit. It spawns kinds 15..19 and stops once more than 4 kind-2 actors exist.
            if (gameMode <= 4 && (chance = Entity.randomRange(0, 1000) % 100) < 8 && timeLimitIndex > -1 && clockMs <= timeLimits[timeLimitIndex] - 30000 && countEntries(2) <= 4) {
                int outgoingSlot;
                int incomingSlot = pickBenchSlot(outgoingSlot = Entity.randomRange(0, 100) % 5 + 15);
                addQueueEntry(2, outgoingSlot, incomingSlot, 0, 0);
            }
        }
        recountSlots();
        // updatePlaying resets pendingCall to -1 every tick, so the event lookup runs at most once
        // per tick.
        if (clockMs >= 0L && pendingCall == -1) {
            pendingCall = checkViolation();
            if (pendingCall >= 0 && calledPlayer >= 0) {
                courtPlayers[calledPlayer].queueAction(30, 1);
            }
        }
        recountSlots();
        ball.update();
        recountSlots();
        if (replayRecording) {
            // Each slot takes two shorts, x at 2*i and y at 2*i+1, so historyBuffer needs at
            // least 260 entries. The position is stored before updateCamera runs this tick, and
            // the casts keep only the low 16 bits.
            historyBuffer[historyTail << 1] = (short) viewX;
            historyBuffer[(historyTail << 1) + 1] = (short) viewY;
        }
        updateCamera(false);
        // This passes false only when pause is pressed, allowed and state is 5. That is the same
        // condition under which handleGameKeys opens the pause screen.
        drawMatchFrame(!wasKeyPressed(2097152) || !pauseAllowed || screenId != 5);
        if (replayRecording) {
            // ring buffer of 130 recorded positions
            historyTail = (historyTail + 130 + 1) % 130;
            // When the write index catches up with the start, the oldest slot is dropped, so at
            // most 129 positions are kept. For example, with start 0 and end 129, end wraps to 0,
            // which equals start, so start moves to 1.
            if (historyTail == historyHead) {
                historyHead = (historyHead + 130 + 1) % 130;
            }
        }
        if (replayActive) {
            if (wasKeyPressed(1048576)) {
                // If the cursor is not already on the newest slot (end - 1), it moves to the slot
                // before that. With historyTail 0, the newest is 129 and the cursor goes to 128.
                if (readIndex != (historyTail - 1 + 130) % 130) {
                    readIndex = (historyTail - 1 - 1 + 130) % 130;
                }
                confirmed = false;
                replaySkipped = true;
                Sound.stopAll();
            }
            updateReplay();
        }
        handleGameKeys();
        handleMatchExit();
    }

    private static void updatePlaying() {
        playTicks += 1L;
        if (gameMode == 16 && courtPlayers[0].subState != 117 && courtPlayers[0].subState != 112 || gameMode == GAME_MODE_THREE_POINT && courtPlayers[0].subState != 105 && courtPlayers[0].subState != 104) {
            Sound.playMusic(-1, true);
        }
        if (restartPending) {
            finishRestart(false);
        }
        Fighter.inGame = true;
        // The queue runs first: an event 30 queued last tick reads the code checkViolation left in pendingCall.
        tickEventQueue();
        pendingCall = -1;
        if (gameMode == 32 || gameMode == 16 && tutorialStep != 0) {
            updateTutorial();
        }
        updateGame();
    }

    private static void updateSoundPrompt() {
        runScript(8, true);
        drawTextAt(messages[289], 8, 4, false);
        if (wasKeyPressed(66563)) {
            moveCursorStep();
            return;
        }
        if (wasKeyPressed(2105360)) {
            // Selection 0 turns sound on. Any other selection leaves soundEnabled as it was.
            if (cursorIndex == 0) {
                soundEnabled = true;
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
        // resumeMusicId is cleared only once Sound reports it as current, so playback is retried
        // every frame until then.
        if (resumeMusicId == 7) {
            Sound.playMusic(resumeMusicId, false);
            if (Sound.currentId == resumeMusicId) {
                resumeMusicId = -1;
            }
        }
        drawImageAt(splashImage, 0, 0);
        // blinking prompt
        if (frameTick % 12L < 6L) {
            // The prompt is visible for 6 frames out of every 12.
            drawTextLine(messages[388], 120, 285, 18);
        }
        if (activeKeys != 0) {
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
        if (resumeMusicId == 7 && layoutId == 27) {
            Sound.playMusic(resumeMusicId, false);
            if (Sound.currentId == resumeMusicId) {
                resumeMusicId = -1;
            }
        }
        switch (screenStep) {
            // The layout is loaded on entering the menu, and the figure cycle restarts at 0.
            case 0:
                if (gameActive) {
                    runScript(layoutId, true);
                }
                screenStep = 1;
                figureCycleTicks = 0;
                return;
            case 1:
                if (gameActive) {
                    runScript(layoutId, true);
                }
                if (layoutId != 13) {
                    drawMenuItems(15, 20);
                    return;
                }
                break;
            // screenStep 2 opens the queued pendingScreen with the menu offset reset.
            case 2:
                runScript(layoutId, false);
                scrollOffset = 0;
                changeScreen(pendingScreen, 0);
                break;
            default:
                break;
        }
    }

    private static void handleMenuSelect() {
        if (screenStep != 1) {
            return;
        }
        if (wasKeyPressed(2105360)) {
            if (layoutId == 13) {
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
                difficultyLevel = saveBuffer[0];
                timeLimitIndex = saveBuffer[13];
                homeTeam = quickMatchHomeTeams[Entity.randomRange(0, 40) % 5];
                // Redraws until the two differ. The loop ends only if the two choice tables allow
                // different picks.
                do {
                    awayTeam = quickMatchAwayTeams[Entity.randomRange(0, 40) % 5];
                } while (homeTeam == awayTeam);
                // saveBuffer[6] picks the next screen: 0 shows the option toggles (16), otherwise
                // the story text (25).
                changeScreen(saveBuffer[6] == 0 ? 16 : 25, 0);
                userIsHome = true;
                userTeam = homeTeam;
                phase = 0;
                return;
            }
            if (highlightIndex == 74) {
                cursorIndex = 0;
                gameMode = 1;
                setState(17);
                homeTeam = 0;
                awayTeam = 1;
                editingHomeTeam = true;
                applyPreset(0);
                difficultyLevel = saveBuffer[0];
                timeLimitIndex = saveBuffer[13];
                userIsHome = true;
                phase = 0;
                return;
            }
            if (highlightIndex == 75) {
                gameMode = 4;
                setState(6);
                // Below 30 in saveBuffer[40] the tournament starts at step 0. Otherwise progress is
                // reset and saved, and play resumes at step 2.
                if (saveBuffer[40] < 30) {
                    seasonSetupStep = 0;
                } else {
                    seasonSetupStep = 2;
                    homeTeam = 0;
                    resetSeason(false);
                    saveOrLoad(true);
                }
                cursorIndex = 0;
                applyPreset(1);
                difficultyLevel = saveBuffer[41];
                timeLimitIndex = saveBuffer[42];
                phase = 0;
                return;
            }
            if (highlightIndex == 76) {
                seasonContest = false;
                changeScreen(9, 0);
                userIsHome = true;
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
                userIsHome = true;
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
            if (layoutId == 27) {
                moveCursorScrolling(menuTable[activeMenuIndex][1]);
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
        if (!releaseAll && keptFigure == -1) {
            keptFigure = Entity.randomRange(0, 100) % 6;
        }
        if (releaseAll) {
            keptFigure = -1;
        }
        for (int index = 0; index < 6; index++) {
            if (index != keptFigure) {
                clearSprite(27 + index);
            }
        }
    }

    private static void drawManSprite() {
        int slide = 255;
        int man = keptFigure;
        if (keptFigure == -1) {
            // cycle through the six figures, sliding each one in and out
            if (++figureCycleTicks > 1085) {
                figureCycleTicks = 0;
            }
            // The timer runs 0..1085, which is 6 figures times 181 frames, so man is always 0..5.
            man = figureCycleTicks / 181;
            int phase;
            int value;
            // Per 181-frame phase: frames 0-4 give slide 0, which draws the figure 146 px right of
            // its layout x. Frames 5-77 raise slide by 2 per frame. Frames 78-107 hold 146, which
            // is in place. Frames 108-180 fall back toward 0. Phase 40 gives slide 70, drawn 76 px
            // right.
            if ((phase = figureCycleTicks % 181) < 5) {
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
        if (keptFigure != -1) {
            slide = 146;
            yOffset = -itemHeight(25, 4);
        }
        // The clip stops the figure above the bottom 9 rows. The full 240x320 clip is restored
        // right after so later drawing is not cut.
        graphics.setClip(0, 0, 240, 311);
        sprites[27 + man].drawFrame(graphics, 0, (position & 0xffff) + 146 - slide, (position >> 16 & 0xffff) + yOffset, 0, 0, 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    private static void updateTeamPick() {
        // The roster has 30 characters, or 32 when saveBuffer[18] is nonzero. Names and indices wrap
        // over that count.
        int teamCount = saveBuffer[18] == 0 ? 30 : 32;
        runScript(14, true);
        drawTextAt(editingHomeTeam ? null : messages[139], 14, 3, false);
        for (int side = 0; side < 2; side++) {
            boolean first;
            int base = (first = side == 0) ? 6 : 16;
            if (first == editingHomeTeam) {
                showItem(-1, 14, base);
                drawSprite(-1, -1, 14, base + 8);
                drawSprite(-1, -1, 14, base + 9);
            }
            drawScriptItem(14, base + 2);
            drawScriptItem(14, base + 3);
            // Adding teamCount keeps the modulo nonnegative, so with 30 characters the name
            // before index 0 is 29.
            drawSpriteFrame(((first ? homeTeam : awayTeam) + teamCount - 1) % teamCount, 14, base + 4, false);
            drawSpriteFrame(((first ? homeTeam : awayTeam) + teamCount + 1) % teamCount, 14, base + 5, false);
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
            drawSpriteFrame(first ? homeTeam : awayTeam, 14, base + 7, false);
        }
        for (int stat = 0; stat < 7; stat++) {
            byte value;
            highlightColor = ratingColor(value = readTeamRecord(homeTeam)[12 + stat]);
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
            highlightColor = ratingColor(value = readTeamRecord(awayTeam)[12 + stat]);
            drawTextAt(new StringBuffer().append("").append(value).toString(), 14, 69 + stat, false);
            highlightColor = -1;
            int position;
            int barX = (position = packedItemPosition(14, 62 + stat)) & 0xffff;
            graphics.setClip(barX, (position & ~0xffff) >> 16, value * 64 / 100, 4);
            drawScriptItem(14, 62 + stat);
            graphics.setClip(0, 0, 240, 320);
        }
        // Confirming is allowed only when the two picks differ.
        if (homeTeam != awayTeam) {
            drawScriptItem(14, 4);
        }
        if (wasKeyPressed(2105360) && homeTeam != awayTeam) {
            changeScreen(15, 0);
            Sound.playEffect(13);
        } else {
            if (wasKeyPressed(66563)) {
                editingHomeTeam = !editingHomeTeam;
                return;
            }
            // Holding the key repeats the step on every third repeat tick.
            if (wasKeyPressed(16392) || isKeyHeld(16392) && keyHoldTicks > 0 && keyHoldTicks % 3 == 0) {
                if (editingHomeTeam) {
                    homeTeam = (homeTeam + 1) % teamCount;
                    return;
                }
                awayTeam = (awayTeam + 1) % teamCount;
                return;
            }
            if (wasKeyPressed(4100) || isKeyHeld(4100) && keyHoldTicks > 0 && keyHoldTicks % 3 == 0) {
                if (editingHomeTeam) {
                    homeTeam = (homeTeam - 1 + teamCount) % teamCount;
                    return;
                }
                awayTeam = (awayTeam - 1 + teamCount) % teamCount;
                return;
            }
            if (!wasKeyPressed(1048576)) {
                return;
            }
            changeScreen(27, 0);
        }
        resetInput();
    }

    private static void updateMatchSetup() {
        runScript(15, true);
        // difficultyLevel must stay 0..2 and timeLimitIndex 0..3, because they index text entries.
        drawTextAt(messages[58 + difficultyLevel], 15, 15, cursorIndex == 0);
        drawTextAt(saveBuffer[2] == 1 ? null : messages[56], 15, 16, cursorIndex == 1);
        drawTextAt(messages[61 + timeLimitIndex], 15, 17, cursorIndex == 2);
        drawTextAt(userIsHome ? null : messages[176], 15, 18, cursorIndex == 3);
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
        if (wasKeyPressed(2097152) && cursorIndex != 4) {
            saveBuffer[0] = (byte) difficultyLevel;
            saveBuffer[13] = (byte) timeLimitIndex;
            userTeam = userIsHome ? homeTeam : awayTeam;
            saveOrLoad(true);
            changeScreen(saveBuffer[7] == 0 ? 16 : 25, 0);
            Sound.playEffect(13);
        } else if (wasKeyPressed(1048576)) {
            saveBuffer[0] = (byte) difficultyLevel;
            saveBuffer[13] = (byte) timeLimitIndex;
            saveOrLoad(true);
            setState(17);
        } else if (isKeyHeld(4100)) {
            if (cursorIndex == 0) {
                difficultyLevel = (difficultyLevel - 1 + 3) % 3;
            } else if (cursorIndex == 1) {
                saveBuffer[2] = (byte) (saveBuffer[2] == 1 ? 0 : 1);
            } else if (cursorIndex == 2) {
                // Wraps within the four time limits, so 0 steps back to 3.
                timeLimitIndex = (timeLimitIndex - 1 + 4) % 4;
            } else if (cursorIndex == 3) {
                userIsHome = !userIsHome;
            }
        } else if (isKeyHeld(16392)) {
            if (cursorIndex == 0) {
                difficultyLevel = (difficultyLevel + 1) % 3;
            } else if (cursorIndex == 1) {
                saveBuffer[2] = (byte) (saveBuffer[2] == 1 ? 0 : 1);
            } else if (cursorIndex == 2) {
                timeLimitIndex = (timeLimitIndex + 1) % 4;
            } else if (cursorIndex == 3) {
                userIsHome = !userIsHome;
            }
        } else if (cursorIndex == 4 && wasKeyPressed(2105360)) {
            saveBuffer[0] = (byte) difficultyLevel;
            saveBuffer[13] = (byte) timeLimitIndex;
            saveOrLoad(true);
            changeScreen(6, 0);
        } else {
            moveCursorVertical();
        }
        if (activeKeys != 0) {
            resetInput();
        }
    }

    private static void updateOptionToggles() {
        runScript(6, true);
        int count = itemCount;
        for (int index = 0; index < count; index++) {
            drawTextAt(disabledRules[index] == 0 ? null : messages[56], 6, 23 + index, cursorIndex == index);
        }
        drawSprite(-1, -1, 6, 32 + cursorIndex * 2);
        drawSprite(-1, -1, 6, 32 + cursorIndex * 2 + 1);
        if (isKeyHeld(4100)) {
            // Both direction keys flip the same flag.
            disabledRules[cursorIndex] = (byte) (disabledRules[cursorIndex] == 1 ? 0 : 1);
        } else if (isKeyHeld(16392)) {
            disabledRules[cursorIndex] = (byte) (disabledRules[cursorIndex] == 1 ? 0 : 1);
        } else if (wasKeyPressed(1048576)) {
            // Tournament mode keeps its nine flags in saveBuffer[28..36], other modes in
            // saveBuffer[19..27], so disabledRules needs at least nine entries.
            if (gameMode == 4) {
                setState(6);
                seasonSetupStep = 3;
                System.arraycopy(disabledRules, 0, saveBuffer, 28, 9);
                cursorIndex = 0;
            } else {
                System.arraycopy(disabledRules, 0, saveBuffer, 19, 9);
                changeScreen(15, 4);
            }
            saveOrLoad(true);
        }
        // Selection moves on every tick, including the tick a flag is flipped.
        moveCursorVertical();
        if (activeKeys != 0) {
            resetInput();
        }
    }
  private static void updatePauseMenu() {
    runScript(layoutId, true);
    int pageCount = 0;
    if (layoutId == 23) {
      drawMenuItems(11, 16);
    } else if (layoutId == 22) {
      int firstMessage;
      boolean lastPageSingle;
      if (gameMode >= 8 && gameMode <= 16) {
        if (gameMode == GAME_MODE_THREE_POINT) {
          pageCount = contestLevel < 4 ? 1 : 2;
          // Each page shows two consecutive messages, so page n starts at base + 2n.
          firstMessage = 338 + (cursorIndex << 1);
          // The numbers work out as 339-338+1 = 2 messages (one full page) when contestLevel < 4, and
          // 340-338+1 = 3 messages (two pages) otherwise. Only in the second case does the last
          // page hold a single message.
          lastPageSingle = ((contestLevel < 4 ? 339 : 340) - 338 + 1) % 2 == 1;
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
    } else if (layoutId == 8) {
      drawTextAt(messages[111], 8, 4, false);
    }

    if (slideInActive) {
      resetInput();
    }

    if (wasKeyPressed(2105360) && layoutId == 23) {
      if (highlightIndex == 104) {
        screenId = 5;
        clockRefTime = lastTickTime;
        screenTicks = 50;
        refreshFlags = 16;
        resetInput();
      } else {
        if (highlightIndex == 86) {
          changeScreen(13, 1);
        } else if (highlightIndex == 105) {
          changeScreen(8, 1);
        } else if (highlightIndex == 106) {
          changeScreen(52, 0);
          fromPauseMenu = true;
        } else if (highlightIndex == 356) {
          changeScreen(7, 0);
          fromPauseMenu = true;
        } else if (highlightIndex == 364) {
          boxScoreReason = 0;
          changeScreen(31, 0);
        } else if (highlightIndex == 77) {
          fromPauseMenu = true;
          changeScreen(24, 0);
        } else if (highlightIndex == 78) {
          changeScreen(22, 0);
        }
      }

      Sound.playEffect(13);
    } else if (wasKeyPressed(2105360) && (layoutId == 8 || layoutId == 13)) {
      if (layoutId == 8 && cursorIndex == 0) {
        releaseManSprites(true);
        inputLockTicks = 5;
        freeMatchData = true;
        loadMenuAssets = true;
        pendingScreen = 27;
        pendingState = -1;
        setState(8);
        cursorIndex = 0;
        Sound.playEffect(13);
        seasonContest = false;
      } else if (layoutId == 13 && cursorIndex == 0) {
        gameActive = false;
      } else {
        changeScreen(23, 0);
      }

      resetInput();
    } else if (wasKeyPressed(1048576) && layoutId != 8 && layoutId != 13) {
      if (layoutId == 23) {
        screenId = 5;
        clockRefTime = lastTickTime;
        screenTicks = 50;
        refreshFlags = 16;
      } else {
        changeScreen(23, 0);
      }
    } else if (layoutId == 22) {
      if (wasKeyPressed(4100)) {
        // Adds pageCount before subtracting, so page 0 wraps to the last page instead of going
        // negative. pageCount is at least 1 on screen 22, so the modulo is safe here.
        cursorIndex = (cursorIndex + pageCount - 1) % pageCount;
        resetInput();
      } else if (wasKeyPressed(16392)) {
        cursorIndex = (cursorIndex + 1) % pageCount;
        resetInput();
      }
    } else if (layoutId == 23 && (wasKeyPressed(1025) || wasKeyPressed(65538))) {
      moveCursorScrolling(menuTable[activeMenuIndex][1]);
    } else {
      moveCursorVertical();
    }

  }

  private static void updateTacticsScreen() {
    runScript(52, true);

    for (int option = 0; option < 9; option++) {
      drawSpriteFrame(-1, 52, 26 + option, (tacticFlags & 1 << option) != 0);
      if (option == cursorIndex) {
        drawScriptItem(52, 37 + 2 * option);
        drawScriptItem(52, 38 + 2 * option);
      }
    }

    drawTextAt(teamNames[homeTeam * 3], 52, 4, false);
    drawTextAt(messages[fromPauseMenu ? 71 : 66], 52, 3, false);
    drawTextAt(messages[299 + cursorIndex], 52, 36, false);
    if (wasKeyPressed(20492)) {
      int newState;
      // options 0-2 and 5-8 are exclusive groups, 3 and 4 are plain toggles
      if (cursorIndex >= 0 && cursorIndex <= 2) {
        // Selecting the option that is already set clears the whole group, leaving no option in it
        // chosen.
        if ((tacticFlags & 1 << cursorIndex) == 0) {
          tacticFlags &= ~7;
          newState = tacticFlags | 1 << cursorIndex;
        } else {
          // -8 is the same mask as ~7, and -481 below is ~0x1e0.
          newState = tacticFlags & -8;
        }

        tacticFlags = newState;
      } else if (cursorIndex == 3) {
        tacticFlags ^= 8;
      } else if (cursorIndex == 4) {
        tacticFlags ^= 16;
      } else if (cursorIndex >= 5 && cursorIndex <= 8) {
        if ((tacticFlags & 1 << cursorIndex) == 0) {
          tacticFlags &= ~0x1e0;
          newState = tacticFlags | 1 << cursorIndex;
        } else {
          newState = tacticFlags & -481;
        }

        tacticFlags = newState;
      }

      Sound.playEffect(13);
    } else if (wasKeyPressed(2105360)) {
      if (fromPauseMenu) {
        changeScreen(23, 0);
        if (gameMode == 4) {
          // The option bits are stored into saveBuffer at offset 45 and synced, but only from the
          // pause menu in gameMode 4.
          writeShortBE(saveBuffer, 45, tacticFlags);
          saveOrLoad(true);
        }
      } else {
        screenId = 5;
        clockRefTime = lastTickTime;
      }

      Sound.playEffect(13);
    } else {
      moveCursorVertical();
      if (wasKeyPressed(66563)) {
        cursorTicks = 0;
      }
    }

  }

  private static void updateLineupScreen() {
    runScript(7, true);
    drawTextAt(teamNames[homeTeam * 3], 7, 4, false);
    drawSpriteFrame(homeTeam, 7, 5, false);
    // Each offensePlay owns a block of 6 sprites. Offsets 1..5 are added only when the cursor sits
    // on one of the five starting slots.
    int spriteIndex = 0 + offensePlay * 6;
    int rosterSize = rosterSizes[homeTeam];
    int rowPosition = packedItemPosition(7, 13);
    int rowWidth = itemWidth(7, 13);
    int rowHeight = itemHeight(7, 13);
    // Packed positions hold x in the low 16 bits and y in the high 16 bits. The row spacing is the
    // y distance between items 14 and 15.
    int rowStep = (packedItemPosition(7, 15) >> 16 & 0xffff) - (packedItemPosition(7, 14) >> 16 & 0xffff);

    for (int row = 0; row < itemCount && row + scrollOffset < rosterSize; row++) {
      int slot = row + scrollOffset;
      int labelId = readUShortBE(matchTeamData[0], 12 + lineupOrder[slot] * 2);
      if (slot < 5 && cursorIndex == row) {
        spriteIndex += row + 1;
      }

      textDrawEnabled = false;
      drawTextLine(playerNames[labelId], 0, 0, 0);
      textDrawEnabled = true;
      if (lastTextWidth >= rowWidth) {
        // names wider than the row scroll back and forth
        int range = lastTextWidth + 12 - rowWidth;
        int phase = screenTicks % range;
        offsetX = screenTicks / range % 2 == 0 ? phase : range - phase;
        if (screenTicks / range % 4 > 1) {
          offsetX = -offsetX;
        }
        graphics.setClip(rowPosition & 0xffff, (rowPosition >> 16 & 0xffff) + rowStep * row, rowWidth, rowHeight);
      }

      if (lineupMarks[slot] == 4) {
        highlightColor = 4;
      }

      if (markedSlot == slot) {
        highlightColor = 5;
      }

      drawTextAt(playerNames[labelId], 7, 14 + row, slot < 5);
      graphics.setClip(0, 0, 240, 320);
      highlightColor = -1;
      offsetX = 0;
      drawTextAt(rosterPositionNames[teamRosters[0][lineupOrder[slot]][0]], 7, 26 + row, false);
      if (lineupMarks[slot] != 0 && lineupMarks[slot] != 4) {
        offsetY = rowStep * row;
        drawSprite(30 + lineupMarks[slot] - 1, 0, 7, 95);
        offsetY = 0;
      } else {
        int condition = rosterPlayers[lineupOrder[slot]].energy;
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
    drawTextAt(messages[193 + offensePlay], 7, 60, false);

    for (int stat = 0; stat < 7; ++stat) {
      if (cursorIndex >= 0) {
        byte value = teamRosters[0][lineupOrder[cursorIndex + scrollOffset]][4 + stat];
        if (markedSlot == -1) {
          // The bar is half the stat value in pixels, so a stat of 80 draws 40.
          int barWidth = value * 50 / 100;
          drawScriptItem(7, 63 + stat);
          int barPosition = packedItemPosition(7, 70 + stat);
          graphics.setClip(barPosition & 0xffff, (barPosition & ~0xffff) >> 16, barWidth, 4);
          drawScriptItem(7, 70 + stat);
          graphics.setClip(0, 0, 240, 320);
          highlightColor = ratingColor(value);
          drawTextAt((new StringBuffer()).append("").append(value).toString(), 7, 42 + stat, false);
          highlightColor = -1;
        } else {
          drawScriptItem(7, 77 + stat);
          byte otherValue = teamRosters[0][lineupOrder[markedSlot]][4 + stat];
          drawTextAt((new StringBuffer()).append("").append(otherValue).toString(), 7, 49 + stat, otherValue > value);
          drawTextAt((new StringBuffer()).append("").append(value).toString(), 7, 42 + stat, value > otherValue);
          drawSpriteFrame(itemFrame(7, 96), 7, 84 + stat, false);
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
      previewFighter.applyTuning(teamRosters[0][lineupOrder[cursorIndex + scrollOffset]]);
      previewFighter.palette = previewFighter.paletteOffset;
      previewFighter.rosterIndex = lineupOrder[cursorIndex + scrollOffset];
      drawPreviewFighter(packedItemPosition(7, 92), firstPlayerOfTeam(homeTeam) + cursorIndex + scrollOffset);
    }

    // confirming is blocked while a starting slot is still marked with 4
    boolean canConfirm = true;
    if (fromPauseMenu && allowConfirm) {
      for (int slot = 0; slot < 5; ++slot) {
        if (lineupMarks[slot] == 4) {
          canConfirm = false;
          break;
        }
      }
    }

    if (canConfirm) {
      drawTextAt(fromPauseMenu ? messages[71] : null, 7, 3, false);
    }

    // markedSlot is -1 when nothing is marked. The first press marks a slot whose lineupMarks entry is 0 or
    // 4. A second press on the same slot unmarks it. A press on a different free slot swaps, and
    // two bench slots (5 and above) just clear the mark.
    if (wasKeyPressed(8208)) {
      int slot = cursorIndex + scrollOffset;
      if (cursorIndex < 0 && !fromPauseMenu) {
        changeScreen(52, 0);
        fullRedraw = true;
      } else if (markedSlot == -1) {
        if (lineupMarks[slot] == 0 || lineupMarks[slot] == 4) {
          markedSlot = slot;
        }
      } else if (slot != markedSlot) {
        if (lineupMarks[slot] == 0 || lineupMarks[slot] == 4) {
          byte first = (byte) slot;
          byte second = (byte) markedSlot;
          if (first < 5 || second < 5) {
            if (first < 5 && second < 5) {
              // Both slots are starting slots, so the courtPlayers entries swap their roster positions
              // along with the lineupOrder and lineupMarks arrays.
              int firstEntry = rosterPlayers[lineupOrder[slot]].id;
              int secondEntry = rosterPlayers[lineupOrder[markedSlot]].id;
              courtPlayers[firstEntry].rosterIndex = markedSlot;
              courtPlayers[secondEntry].rosterIndex = slot;
              swapRange(lineupOrder, slot, markedSlot, 1);
              swapRange(lineupMarks, slot, markedSlot, 1);
            } else {
              int benchSlot;
              int teamSlot;
              if (first < 5) {
                benchSlot = markedSlot;
                teamSlot = slot;
              } else {
                teamSlot = markedSlot;
                benchSlot = slot;
              }

              // From the pause menu the substitution is only queued and both slots are marked.
              // lineupOrder stays as it is until the queued entry is handled.
              if (fromPauseMenu) {
                addQueueEntry(2, teamSlot, benchSlot, 0, 0);
                if (first != second) {
                  lineupMarks[benchSlot] = 2;
                  lineupMarks[teamSlot] = 1;
                }
              } else {
                // The bench actor takes over the starting actor's courtPlayers entry, and the replaced
                // actor gets id 100.
                int teamEntry = rosterPlayers[lineupOrder[teamSlot]].id;
                rosterPlayers[lineupOrder[teamSlot]].id = 100;
                rosterPlayers[lineupOrder[benchSlot]].id = teamEntry;
                courtPlayers[teamEntry].copyFrom(lineupOrder[benchSlot]);
                swapRange(lineupOrder, slot, markedSlot, 1);
                lineupMarks[benchSlot] = 0;
                lineupMarks[teamSlot] = (byte) (rosterPlayers[lineupOrder[teamSlot]].fouledOut ? 3 : 0);
              }
            }
          }

          markedSlot = -1;
        }
      } else {
        markedSlot = -1;
      }

      Sound.playEffect(13);
    } else if (wasKeyPressed(2097152)) {
      if (!fromPauseMenu) {
        changeScreen(52, 0);
      } else if (allowConfirm) {
        if (canConfirm) {
          // allowConfirm is cleared, so confirming from the pause menu happens once. A
          // fouledOutSlot of -1 means nothing is pending.
          allowConfirm = false;
          if (fouledOutSlot != -1) {
            setFlow(3);
            fouledOutSlot = -1;
          } else {
            dispatchAction(calledPlayer, 3);
          }

          refreshFlags = 16;
          screenId = 5;
          clockRefTime = lastTickTime;
          screenTicks = 50;
        }
      } else {
        changeScreen(23, 0);
      }
    } else if (wasKeyPressed(4100)) {
      // Adding 5 before the modulo keeps the index in 0..4 when it wraps below 0.
      offensePlay = (offensePlay - 1 + 5) % 5;
    } else if (wasKeyPressed(16392)) {
      offensePlay = (offensePlay + 1) % 5;
    } else {
      moveCursorScrolling(rosterSize);
    }

  }

  private static int ratingColor(int value) {
    // 80 and above gives colour 2, 60-79 gives 4, and anything lower gives 0.
    if (value >= 80) {
      return 2;
    } else {
      return value >= 60 ? 4 : 0;
    }
  }

  private static void updateSettingsMenu() {
    // toggleCooldown counts down on every call. After toggling option 1 or 2 it is set to 10, so the
    // next toggle waits at least 11 calls. Option 0 sets no delay.
    toggleCooldown--;
    runScript(layoutId, true);
    if (layoutId == 8) {
      drawTextAt(messages[110], 8, 4, false);
    } else {
      drawTextAt(saveBuffer[2] == 1 ? null : messages[56], layoutId, 9, cursorIndex == 0);
      drawTextAt(soundEnabled ? null : messages[56], layoutId, 10, cursorIndex == 1);
      if (cursorIndex != 2) {
        drawScriptItem(layoutId, 11 + cursorIndex * 2);
        drawScriptItem(layoutId, 12 + cursorIndex * 2);
      } else {
        drawScriptItem(layoutId, 17);
      }
    }

    if (wasKeyPressed(20492) && toggleCooldown < 0) {
      if (cursorIndex == 0) {
        // Any value other than 1 becomes 1.
        saveBuffer[2] = (byte)(saveBuffer[2] == 1 ? 0 : 1);
      } else if (cursorIndex == 1) {
        soundEnabled = !soundEnabled;
        toggleCooldown = 10;
        if (!soundEnabled) {
          Sound.stopAll();
        }
      } else if (cursorIndex == 2) {
        saveBuffer[4] = (byte)(saveBuffer[4] == 1 ? 0 : 1);
        toggleCooldown = 10;
      }

      if (cursorIndex == 1) {
        Sound.playEffect(13);
      }
    } else if (wasKeyPressed(2105360) && layoutId == 8) {
      // Only cursor 0 resets and saves the state, but every choice returns to screen 29.
      if (cursorIndex == 0) {
        resetSaveData();
        saveOrLoad(true);
      }

      changeScreen(29, 0);
    } else if (wasKeyPressed(2105360) && cursorIndex == 2 && layoutId == 29) {
      changeScreen(8, 1);
    } else if (wasKeyPressed(1048576) && layoutId != 8) {
      changeScreen(fromPauseMenu ? 23 : 27, 0);
      saveOrLoad(true);
    }

    moveCursorStep();
  }

  // Replaces each "~" plus code character in a message with the text it stands for.
  private static String expandPlaceholders(int messageId) {
    String text = messages[messageId];
    int pos = 0;
    int length = text.length();
    int leftIndex = homeTeam;
    int rightIndex = awayTeam;
    // When not userIsHome, home and away trade sides, so "~0" always names the left team and "~1" the
    // right one.
    if (!userIsHome) {
      leftIndex = awayTeam;
      rightIndex = homeTeam;
    }

    while (pos < length) {
      if (text.charAt(pos) == 126) {
        // A "~" must always be followed by a code character; a "~" at the very end of a message
        // makes charAt throw.
        char codeChar = text.charAt(pos + 1);
        String replacement;
        if (codeChar == 48) {
          replacement = teamNames[leftIndex * 3];
        } else if (codeChar == 49) {
          replacement = teamNames[rightIndex * 3];
        } else if (codeChar == 50) {
          replacement = wrapFirstWord(playerNames[contestPlayer]);
        } else if (codeChar == 51) {
          replacement = wrapFirstWord(playerNames[contestOpponent]);
        } else if (codeChar == 56) {
          // Scans a block of 15 entries at a stride of 31 shorts: entries 0-14 when userIsHome,
          // otherwise 15-29. The comparison is strict, so ties keep the earliest entry, and
          // bestIndex stays 0 when no value is above 0.
          int table = userIsHome ? 0 : 1;
          int first = userIsHome ? 0 : 15;
          int bestIndex = 0;
          short bestValue = 0;

          for (int idx = first; idx < first + 15; ++idx) {
            if (playerMatchStats[idx * 31 + 0] > bestValue) {
              bestIndex = idx - first;
              bestValue = playerMatchStats[idx * 31 + 0];
            }
          }

          int labelId = readUShortBE(matchTeamData[table], 12 + bestIndex * 2);
          replacement = wrapFirstWord(playerNames[labelId]);
        } else {
          if (codeChar == 54) {
            replacement = teamNames[saveBuffer[44] * 3];
          } else if (codeChar == 55) {
            replacement = wrapFirstWord(playerNames[finalsMvp]);
          } else if (codeChar == 57) {
            replacement = (new StringBuffer()).append("").append(findIndex(homeTeam, 0, null) + 1).toString();
          } else if (codeChar == 65) {
            replacement = wrapFirstWord(playerNames[contestWinner]);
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
	private static void updateContestSetup() {
		int team = cursorTeam;
		int rosterSize = rosterSizes[team];
		runScript(layoutId, true);
		if (layoutId == 4) {
			drawTextAt(messages[143 + divideByFive(team)], 4, 5, false);
			drawScriptItem(4, 10);
			drawScriptItem(4, 7);
			drawScriptItem(4, 6);
			// Neighbouring teams wrap around the 30 teams, so team 0 shows 29 and 1 beside it.
			drawSpriteFrame((team - 1 + 30) % 30, 4, 8, false);
			drawSpriteFrame((team + 1 + 30) % 30, 4, 9, false);
			drawScriptItem(4, 11);
			drawSpriteFrame(team, 4, 12, false);
			if (!seasonContest) {
				drawScriptItem(4, 13);
				drawScriptItem(4, 14);
				drawScriptItem(4, 45);
			} else {
				drawTextAt(messages[312], 4, 45, false);
			}
			for (int row = 0; row < itemCount && row + scrollOffset < rosterSize; row++) {
				int index = row + scrollOffset;
				int playerId = firstPlayerOfTeam(team) + index;
				drawTextAt(playerNames[playerId], 4, 23 + row, false);
				drawTextAt(rosterPositionNames[teamRosters[0][index][0]], 4, 29 + row, false);
			}
			// Scroll arrows
			if (cursorIndex > 0 || scrollOffset > 0) {
				drawScriptItem(4, 35);
			}
			if (scrollOffset + itemCount < rosterSize) {
				drawScriptItem(4, 36);
			}
			// Mode 16 shows roster byte 7 with label 123; other modes show byte 5 with label 121.
			byte rating = teamRosters[0][cursorIndex + scrollOffset][gameMode == 16 ? 7 : 5];
			int labelIndex = gameMode == 16 ? 123 : 121;
			drawTextAt(messages[labelIndex], 4, 38, false);
			highlightColor = ratingColor(rating);
			drawTextAt("" + rating, 4, 39, false);
			highlightColor = -1;
			drawScriptItem(4, 40);
			int bounds = packedItemPosition(4, 41);
			// Rating bar, clipped to half the rating in pixels
			graphics.setClip(bounds & 0xffff, (bounds & ~0xffff) >> 16, rating * 50 / 100, 4);
			drawScriptItem(4, 41);
			// Restores the full 240x320 clip so that later draws are not cut to the rating bar.
			graphics.setClip(0, 0, 240, 320);
			previewFighter.applyTuning(teamRosters[0][cursorIndex + scrollOffset]);
			previewFighter.palette = previewFighter.paletteOffset;
			previewFighter.rosterIndex = cursorIndex + scrollOffset;
			drawPreviewFighter(packedItemPosition(4, 43), firstPlayerOfTeam(cursorTeam) + cursorIndex + scrollOffset);
			if (wasKeyPressed(20492) && !seasonContest) {
				cursorIndex = 0;
				scrollOffset = 0;
				// Adding 30 before subtracting keeps the result non-negative, so stepping back
				// from team 0 gives 29.
				cursorTeam = (wasKeyPressed(4100) ? cursorTeam + 30 - 1 : cursorTeam + 1) % 30;
				showTeamScreen(cursorTeam, 4, 0);
			}
			moveCursorScrolling(rosterSize);
		} else if (layoutId == 45) {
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
		} else if (layoutId == 43) {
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
		if (wasKeyPressed(2105360)) {
			boolean startMatch = false;
			if (layoutId == 9) {
				if (cursorIndex == 0) {
					gameMode = 8;
				} else if (cursorIndex == 1) {
					gameMode = 16;
				}
				showTeamScreen(0, 4, 0);
			} else if (layoutId == 4) {
				contestPlayer = firstPlayerOfTeam(team) + cursorIndex + scrollOffset;
				if (gameMode == 16) {
					if (!seasonContest) {
						changeScreen(45, 0);
					} else {
						contestLevel = difficultyLevel == 0 ? 0 : difficultyLevel == 1 ? 2 : 4;
						startMatch = true;
					}
				} else if (!seasonContest) {
					changeScreen(43, 0);
				} else {
					contestLevel = difficultyLevel == 0 ? 0 : difficultyLevel == 1 ? 3 : 7;
					startMatch = true;
				}
			} else {
				contestLevel = cursorIndex;
				startMatch = true;
			}
			if (startMatch) {
				tutorialStep = 0;
				phase = 0;
				if (gameMode == GAME_MODE_THREE_POINT) {
					changeScreen(25, 0);
					// Re-rolls until the opponent is not the selected player. The pool must
					// therefore hold at least one other player, or this never ends.
					do {
						contestOpponent = pickOpponent(0);
					} while (contestOpponent == contestPlayer);
					// In a non-league match at the level stored in saveBuffer[17], that byte is set
					// to 100 and the save is written at once.
					if (!seasonContest && saveBuffer[17] == contestLevel) {
						saveBuffer[17] = 100;
						saveOrLoad(true);
					}
					userIsHome = true;
				} else if (gameMode == 16) {
					do {
						contestOpponent = pickOpponent(1);
					} while (contestOpponent == contestPlayer);
					changeScreen(saveBuffer[10] == 0 ? 16 : 25, 0);
					if (!seasonContest && saveBuffer[16] == contestLevel) {
						saveBuffer[16] = 100;
						saveOrLoad(true);
					}
					userIsHome = true;
				}
				// Home is always the user's selected player's team and away the opponent's.
				homeTeam = teamOfPlayer(contestPlayer);
				awayTeam = teamOfPlayer(contestOpponent);
			}
			Sound.playEffect(13);
			return;
		}
		if (wasKeyPressed(1048576)) {
			if (layoutId == 9) {
				changeScreen(27, 0);
			} else if (layoutId == 4) {
				if (seasonContest) {
					openCalendar(playingDay, 0);
					gameMode = 4;
					seasonContest = false;
				} else {
					changeScreen(9, 0);
				}
			} else if (layoutId == 45 || layoutId == 43) {
				showTeamScreen(0, 4, 0);
			}
			resetInput();
			return;
		}
		// The roster screen handles its own navigation through moveCursorScrolling above.
		if (layoutId != 4) {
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
		int entry = !seasonContest && mode == 1 ? Entity.randomRange(0, 2) + contestLevel * 2 : Entity.randomRange(0, pool.length / 2);
		return firstPlayerOfTeam(pool[2 * entry]) + pool[2 * entry + 1];
	}

	private static void updateRetryPrompt() {
		drawCourt(false);
		graphics.setColor(0);
		graphics.fillRect(0, 306, 20, 14);
		runScript(8, true);
		drawTextAt(messages[263], 8, 4, false);
		if (wasKeyPressed(2105360)) {
			if (cursorIndex == 0) {
				initMatch();
				initPeriod();
				setupMode();
				screenId = 5;
				clockRefTime = lastTickTime;
			} else {
				inputLockTicks = 5;
				freeMatchData = true;
				loadMenuAssets = true;
				pendingScreen = 27;
				pendingState = -1;
				setState(8);
				resetInput();
			}
			Sound.playEffect(13);
			clearScreen();
		}
		moveCursorStep();
	}

	private static void handleBoxScore() {
		if (boxScoreReason != 0) {
			Sound.playMusic(currentPeriod != 1 ? 5 : 6, true);
		}
		runScript(31, true);
		drawTextAt(teamNames[boxScoreTeam * 3], 31, 5, false);
		drawSpriteFrame(boxScoreTeam, 31, 6, false);
		if (gameMode == 4) {
			drawTextAt(dateString(playingDay), 31, 10, false);
		}
		int ownTeam = userTeam;
		int otherTeam = userTeam == homeTeam ? awayTeam : homeTeam;
		int side = boxScoreTeam == homeTeam ? 0 : 1;
		drawTextAt(teamNames[otherTeam * 3 + 1], 31, 18, false);
		drawTextAt(teamNames[ownTeam * 3 + 1], 31, 19, false);
		if (!periodsOverflowed) {
			for (int period = 0; period <= 3; period++) {
				drawScriptItem(31, 11 + period);
			}
			for (int period = 0; period <= currentPeriod; period++) {
				// The extra period headers for periods 4 and 5 are drawn only once the match has
				// reached them.
				if (period == 4 || period == 5) {
					drawScriptItem(31, 8 + period - 4);
					drawScriptItem(31, 11 + period);
				}
				drawTextAt("" + teamStat(1 + period, otherTeam == homeTeam), 31, 20 + period, false);
				drawTextAt("" + teamStat(1 + period, ownTeam == homeTeam), 31, 27 + period, false);
			}
		}
		drawTextAt("" + teamStat(0, otherTeam == homeTeam), 31, 26, false);
		drawTextAt("" + teamStat(0, ownTeam == homeTeam), 31, 33, false);
		int rowHeight = (packedItemPosition(31, 43) >> 16 & 0xffff) - (packedItemPosition(31, 39) >> 16 & 0xffff);
		for (int row = 0; row + boxScoreTopRow < rosterSizes[boxScoreTeam] && row < 9; row++) {
			if ((row + boxScoreTopRow) % 2 == 1) {
				highlightColor = 4;
			}
			int index = row + boxScoreTopRow;
			// Away entries of lineupOrder sit at 15 and up and hold values offset by 15.
			// Subtracting 15 turns them back into roster indices.
			int player = lineupOrder[side == 0 ? index : index + 15] - (side == 0 ? 0 : 15);
			int nameId = readUShortBE(matchTeamData[side], 12 + player * 2);
			offsetY = row * rowHeight;
			drawTextAt(playerNames[nameId], 31, 39, false);
			// Only 3 of the 11 stat columns are shown at once, so boxScoreColumn stays in 0..8.
			for (int column = 0; column < 3 && column + boxScoreColumn < 11; column++) {
				highlightColor = -1;
				if (row == 0) {
					drawTextAt(messages[417 + boxScoreColumn + column], 31, 35 + column, false);
				}
				if ((row + boxScoreTopRow) % 2 == 1) {
					highlightColor = 4;
				}
				int stat = column + boxScoreColumn;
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
						total = teamMatchStats[side * 31 + 9 + (stat - 1) * 2] + "-" + teamMatchStats[side * 31 + 8 + (stat - 1) * 2];
					} else if (stat == 10) {
						total = "" + teamMatchStats[side * 31];
					} else if (stat != 0) {
						total = "" + teamMatchStats[side * 31 + 14 + stat - 4];
					}
					drawTextAt(total, 31, 50 + column, false);
					String percent = "";
					if (stat >= 1 && stat <= 3 && teamMatchStats[side * 31 + 8 + (stat - 1) * 2] != 0) {
						// The percentage is kept in tenths, e.g. 7 made of 12 gives 583, shown as
						// "58.3". The check above skips it when there are no attempts.
						int permille = teamMatchStats[side * 31 + 9 + (stat - 1) * 2] * 1000 / teamMatchStats[side * 31 + 8 + (stat - 1) * 2];
						percent = permille / 10 + "." + permille % 10;
					}
					drawTextAt(percent, 31, 53 + column, false);
				}
			}
		}
		offsetY = 0;
		// Scroll arrows
		if (boxScoreTopRow > 0) {
			drawScriptItem(31, 46);
		}
		// Nine rows are shown, so the largest row offset is the roster size minus 9.
		if (boxScoreTopRow < rosterSizes[boxScoreTeam] - 9) {
			drawScriptItem(31, 47);
		}
		if (boxScoreColumn > 0) {
			drawScriptItem(31, 44);
		}
		if (boxScoreColumn + 3 < 11) {
			drawScriptItem(31, 45);
		}
		drawScriptItem(31, boxScoreReason == 0 ? 4 : 3);
		if (wasKeyPressed(2105360) && (boxScoreReason == 2 || boxScoreReason == 1)) {
			Sound.playEffect(13);
			if (boxScoreReason == 2) {
				loadPlayerSheets();
				previewFighter.applyTuning(teamRosters[0][bestPlayer]);
				previewFighter.palette = previewFighter.paletteOffset;
				previewFighter.rosterIndex = bestPlayer;
				Sound.stopMusic();
				changeScreen(0, 0);
				return;
			}
			if (boxScoreReason == 1) {
				Sound.stopMusic();
				refreshFlags |= 0x10;
				setFlow(2);
				screenId = 5;
				refreshFlags |= 0x10;
				return;
			}
		} else {
			if (wasKeyPressed(1048576) && boxScoreReason == 0) {
				changeScreen(23, 0);
				Sound.stopMusic();
				return;
			}
			if (wasKeyPressed(262144)) {
				boxScoreTeam = boxScoreTeam == homeTeam ? awayTeam : homeTeam;
				return;
			}
			if (wasKeyPressed(1025)) {
				boxScoreTopRow = boxScoreTopRow > 0 ? boxScoreTopRow - 1 : 0;
				return;
			}
			if (wasKeyPressed(65538)) {
				boxScoreTopRow = boxScoreTopRow < rosterSizes[boxScoreTeam] - 9 ? boxScoreTopRow + 1 : rosterSizes[boxScoreTeam] - 9;
				return;
			}
			if (wasKeyPressed(4100)) {
				boxScoreColumn = boxScoreColumn > 0 ? boxScoreColumn - 1 : 0;
				return;
			}
			if (wasKeyPressed(16392)) {
				boxScoreColumn = boxScoreColumn + 3 < 11 ? boxScoreColumn + 1 : 8;
			}
		}
	}

	// Adds to a stat of a player and of that player's team; stat 0 is points
	static void addStat(int player, int stat, int amount) {
		if (player != -1) {
			if (stat == 0) {
				int scoringTeam;
				if (courtPlayers[player].team) {
					// The shown score is taken before this point is added, and its timer set to
					// 24.
					shownScoreA = teamMatchStats[0];
					scoreBlinkA = 24;
					scoringTeam = 0;
				} else {
					shownScoreB = teamMatchStats[31];
					scoreBlinkB = 24;
					scoringTeam = 1;
				}
				lastScoringTeam = scoringTeam;
				// Points also go into the per-period slot currentPeriod + 1, so period 0 uses slot
				// 1. Slot 0 keeps the match total.
				teamMatchStats[currentPeriod + 1 + (courtPlayers[player].team ? 0 : 31)] += amount;
				playerMatchStats[currentPeriod + 1 + (courtPlayers[player].team ? courtPlayers[player].rosterIndex : courtPlayers[player].rosterIndex + 15) * 31] += amount;
			}
			teamMatchStats[stat + (courtPlayers[player].team ? 0 : 31)] += amount;
			playerMatchStats[(courtPlayers[player].team ? courtPlayers[player].rosterIndex : courtPlayers[player].rosterIndex + 15) * 31 + stat] += amount;
		}
	}

	private static int teamStat(int stat, boolean home) {
		return teamMatchStats[(home ? 0 : 31) + stat];
	}

	private static int playerStat(int stat, int player, boolean home) {
		return playerMatchStats[((home ? 0 : 15) + player) * 31 + stat];
	}

	private static void handlePlayerDetail() {
		if (layoutId == 44) {
			drawDayResults(playingDay, homeTeam);
		} else {
			runScript(0, layoutId == 0);
			int team = homeTeam;
			int nameId = readUShortBE(matchTeamData[0], 12 + bestPlayer * 2);
			drawTextAt(playerNames[nameId], 0, 5, false);
			drawSpriteFrame(team, 0, 24, false);
			for (int stat = 0; stat <= 9; stat++) {
				String value;
				if (stat == 0) {
					value = "" + playerStat(0, bestPlayer, true);
				} else if (stat >= 1 && stat <= 3) {
					value = playerStat(9 + (stat - 1) * 2, bestPlayer, true) + "-" + playerStat(8 + (stat - 1) * 2, bestPlayer, true);
				} else {
					value = "" + playerMatchStats[bestPlayer * 31 + 15 + stat - 4];
				}
				drawTextAt(value, 0, 15 + stat, false);
			}
			drawPreviewFighter(packedItemPosition(0, 26), nameId);
			if (layoutId == 54) {
				drawDunkContestHud();
			}
		}
		if (wasKeyPressed(2105360)) {
			boolean leaveScreen = true;
			if (gameMode == 4) {
				// In league mode the standings screen 44 comes first whenever the round's array
				// length divided by 4 is not 1. Confirming there moves on.
				if (layoutId != 44 && dayGames(playingDay, false).length / 4 != 1) {
					changeScreen(44, 0);
					leaveScreen = false;
				} else {
					playingDay = currentDay;
					if (currentDay > playoffStartDay) {
						bracketRound = roundJustChanged ? playoffRound - 1 : playoffRound;
						changeScreen(47, bracketPosition(bracketRound, homeTeam));
						screenId = 44;
					} else if (currentDay == playoffStartDay) {
						changeScreen(37, divideByFifteen(homeTeam));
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
				teamRosters = (byte[][][]) null;
				matchTeamData = (byte[][]) null;
				releaseMatchStats();
			}
		}
	}

	private static void releaseMatchStats() {
		teamMatchStats = null;
		playerMatchStats = null;
		lineupOrder = null;
		lineupMarks = null;
	}

	// Picks a player of the team: by match stats, or by weighted random over starters ranked by attributes
	private static int pickBestPlayer(int team, boolean random, boolean record) {
		int best = -1;
		int count = rosterSizes[team];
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
			loadRosters(team, -1, false);
			int[] ranking = new int[10];
			// Only the first five roster entries are ranked, each by the sum of its seven
			// attribute bytes 4..10.
			for (int i = 0; i < 5; i++) {
				ranking[i * 2] = i;
				for (int j = 0; j < 7; j++) {
					ranking[i * 2 + 1] += teamRosters[0][i][4 + j];
				}
			}
			int[] rolls = new int[5];
			for (int i = 0; i < 5; i++) {
				rolls[i] = Entity.randomRange(0, rankRollLimits[i]);
			}
			int bestRoll = 0;
			// A selection sort runs inside the same loop, so the ranking is fully ordered by the
			// time best is mapped. best is a rank position: rank 0 is the highest attribute sum
			// and uses rankRollLimits[0].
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
			saveBuffer[137 + dateField(currentDay, 3)] = (byte) best;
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
      countryId = countryIndex(messages[54]);
      // countryId chooses imperial or metric output in formatDistance and formatWeight.
      saveBuffer[5] = (byte) countryId;
      sprites = new Gauge[39];
      openResource(messages[0]);
      sprites[24] = new Gauge(readResource(0));
      sprites[24].buildImages(0, 0, -1, -1, true);
      drawFilledRect(0, -1, 0, 0, 240, 320);
    } else if (phase >= 41 && phase < 64) {
      // Phases 41..63 call pages 0 to 22 in turn; all sounds are stopped once, at phase 41, before
      // the first.
      if (phase == 41) preloadSound(-1);
      preloadSound(phase - 40 - 1);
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
      loadSchedule(readResource(0));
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
      inputLockTicks = 5;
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
        playerNames = loadStrings(messages[38]);
        teamNames = loadStrings(messages[43]);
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
        loadPlayerSheets();
      } else if (phase == 8) {
        openResource(messages[5]);
        playerRecords = readResource(0);
        openResource(messages[39]);
        playerBios = readResource(0);
      } else if (phase == 9) {
        openResource(messages[4]);
        teamRecords = readResource(0);
      } else if (phase >= 12) {
        takeOffMarkXs = new int[5];
        takeOffMarkYs = new int[5];
        for (int idx = 10; idx <= 14; idx++) {
          int packed = packedItemPosition(10, idx);
          // Each packed value holds two 16-bit fields, with the low half first.
          takeOffMarkXs[idx - 10] = packed & 0xFFFF;
          takeOffMarkYs[idx - 10] = packed >> 16 & 0xFFFF;
        }

        tipOffPositions = new int[20];
        for (int idx = 0; idx < 10; idx++) {
          int packed = packedItemPosition(17, 0 + idx);
          // Values are stored with 8 fractional bits, so 48 becomes 12288.
          tipOffPositions[(idx << 1) + 0] = (packed & 0xFFFF) << 8;
          tipOffPositions[(idx << 1) + 1] = (packed >> 16 & 0xFFFF) << 8;
        }

        contestStartPositions = new int[10];
        for (int idx = 0; idx <= 4; idx++) {
          int packed = packedItemPosition(11, idx);
          contestStartPositions[idx << 1] = (packed & 0xFFFF) << 8;
          contestStartPositions[(idx << 1) + 1] = (packed >> 16 & 0xFFFF) << 8;
        }

        // After the increment phase is 0, and the bar is not drawn on this last step.
        phase = -1;
        screenId = 29;
        Sound.playMusic(7, false);
        inputLockTicks = 5;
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
    int barRecord = itemFrame(25, 11);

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

    if (phase <= 25 + loaderPadSteps) {
      drawLoadingBar(phase * 100 / (25 + loaderPadSteps));
    } else if (frameTick % 8L < 5L) {
      drawScriptItem(25, 5);
    }

    setClipRect(graphics, 0, 0, 240, 320);
    drawTextAt(messages[bannerMessage], 25, 3, false);

    if (phase > 25 + loaderPadSteps + 1) {
      // phase is held one past the end of the bar so that waiting for a key cannot push it higher.
      phase = 25 + loaderPadSteps + 2;

      if (wasKeyPressed(8208)) {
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
      freeMenuSprites();
    } else if (phase < 1 || phase > 1 + loaderPadSteps) {
      if (phase == 1 + loaderPadSteps + 1) {
        viewTopY = 0;
        viewHeight = 320;
        // The height is rounded up to whole 16-pixel tiles: 320 gives 20.
        viewTileRows = (short) (viewHeight + 16 - 1 >> 4);
        bufferHeight = viewTileRows + 1 << 4;
        bufferHeight = 320;
        // The back buffer is created once and reused on later calls.
        if (backBuffer == null)
          backBuffer = Image.createImage(256, bufferHeight);
  
        backGraphics = backBuffer.getGraphics();
      } else if (phase == 1 + loaderPadSteps + 2) {
        try {
          int pos, col;
          if (gameMode == 32) {
            pos = homeTeam;
            // The chosen position is reduced to one of 30 frames, and the same frame is used for
            // both images below.
            col = pos % 30;
          } else if (isAllStarEvent()) {
            col = eventCourtTeam;
          } else {
            pos = userIsHome ? homeTeam : awayTeam;
            col = pos % 30;
          }

          courtTileFrame = col;
          DataInputStream stream = openResource(messages[1]);
          byte[] buf = new byte[46686];
          stream.read(buf, 0, buf.length);
          closeResource();
          tileSheetA = loadFrameImage(buf, courtTileFrame);
        } catch (Exception ex) { }
      } else if (phase == 1 + loaderPadSteps + 3) {
        try {
          DataInputStream stream = openResource(messages[2]);
          byte[] buf = new byte[46686];
          stream.read(buf, 0, buf.length);
          closeResource();
          tileSheetB = loadFrameImage(buf, courtTileFrame);
          tilesPerRowA = tileSheetA.getWidth() / 16;
          tilesPerRowB = tileSheetB.getWidth() / 16;
          lastDrawnColumn = -1;
          firstDrawnColumn = -1;
          lastDrawnRow = -1;
          firstDrawnRow = -1;
        } catch (Exception ex) { }
      } else if (phase == 1 + loaderPadSteps + 4) {
        try {
          openResource(messages[3]);
          mapData = readResource(0);
          // The header holds two big-endian sizes in 16-pixel tiles. Shifting the data down four
          // bytes puts the tile data at index 0, and the last four bytes keep their old contents.
          mapWidthTiles = readUShortBE(mapData, 0);
          mapHeightTiles = readUShortBE(mapData, 2);
          System.arraycopy(mapData, 4, mapData, 0, mapData.length - 4);
          closeupImage = Image.createImage(60, 75);
          closeupGraphics = closeupImage.getGraphics();
        } catch (Exception ex) { }
      } else if (phase >= 1 + loaderPadSteps + 5 && phase <= 1 + loaderPadSteps + 13) {
        loadCourtSheets(1 + loaderPadSteps + 5, phase);
      } else if (phase >= 1 + loaderPadSteps + 14 && phase <= 1 + loaderPadSteps + 22) {
        loadHudSprites(1 + loaderPadSteps + 14, phase);
      } else if (phase == 1 + loaderPadSteps + 23) {
        initMatch();
        loadRosters(homeTeam, awayTeam, false);
      } else if (phase == 1 + loaderPadSteps + 24) {
        initEntities();
        initCourtObjects();
      } else if (phase == 1 + loaderPadSteps + 25) {
        initPeriod();
        setupMode();
        previewFighter = new Fighter(0, 1);
        previewFighter.applyTuning(teamRosters[0][0]);
        previewFighter.posX = previewFighter.homeX;
        previewFighter.rosterIndex = 0;
      }
    }
  
    collectGarbage();
    phase++;
  }

  private static void preloadSound(int soundIndex) {
    if (soundIndex == -1) Sound.stopAll();
    else Sound.preloadSound(soundIndex);
  }

  private static byte[] readTeamRecord(int team) {
    byte[] record = new byte[19];
    // Records are fixed 19-byte slots, so index 2 covers bytes 38 to 56. An index past the end of
    // the buffer makes arraycopy throw.
    System.arraycopy(teamRecords, team * 19, record, 0, 19);
    return record;
  }

  private static byte[] readPlayerRecord(int player) {
    byte[] record = new byte[12];
    // This uses the same layout with 12-byte slots in playerRecords.
    System.arraycopy(playerRecords, player * 12, record, 0, 12);
    return record;
  }

  private static int firstPlayerOfTeam(int team) {
    int total = 0;
    for (int i = 0; i < team; i++)
      total += rosterSizes[i];

    return total;
  }

  private static int teamOfPlayer(int playerId) {
    int idx = 0;
    // Page sizes are subtracted until the offset goes negative, which returns the page that holds
    // it: with rosterSizes {3, 4}, offset 5 gives page 1. A negative offset gives -1. An offset at
    // or past the total of all pages runs off the end of rosterSizes and throws.
    while (playerId >= 0)
      if ((playerId -= rosterSizes[idx]) < 0) return idx;
      else idx++;

    return -1;
  }

  private static int rosterSlotOfPlayer(int playerId) {
    // This is the position inside the page: offset 5 with {3, 4} gives 5 - 3 = 2. For a negative
    // offset firstPlayerOfTeam(-1) is 0, so the offset comes back unchanged.
    return playerId - firstPlayerOfTeam(teamOfPlayer(playerId));
  }

  private static String formatPlayerBio(int player, int field) {
    if (playerBios == null) return null;

    // Each stat owns ten bytes and the type picks the field. Type 6 reads two bytes, type 8 a
    // big-endian short, and type 1 three bytes with the year counted from 1900. The result is null
    // before playerBios is loaded and for any other type.
    int index = player * 10 + field;
    if (field == 4)
      return "" + playerBios[index];

    else if (field == 5)
      return statPositionNames[playerBios[index]];

    else if (field == 0)
      return messages[451 + playerBios[index]];

    else if (field == 6)
      return formatDistance(playerBios[index], playerBios[index + 1]);

    else if (field == 8)
      return formatWeight(readShortBE(playerBios, index));

    else if (field == 1)
        return formatDate(1900 + playerBios[index + 2], playerBios[index], playerBios[index + 1]);

    else
      return null;
  }

  private static String formatDistance(int feet, int inches) {
    // countryId 0 keeps imperial units; any other value converts to metric.
    if (countryId == 0)
      return "" + feet + "'" + inches + "\"";

    int mm;
    // Inches go to millimetres by ×25.4, then to centimetres rounded half up, printed as metres
    // with a comma: 6'2" is 74 in, 1879 mm, 188 cm, "1,88 M".
    int rounded = (mm = (feet * 12 + inches) * 254 / 10) / 10 + (mm % 10 > 4 ? 1 : 0);
    return new StringBuffer().append("").append(rounded / 100).append(",")
        .append(rounded % 100 < 10 ? "0" : "").append(rounded % 100).append(" M").toString();
  }

  private static String formatWeight(int lbs) {
    if (countryId == 0) return "" + lbs + " LBS";
    long scaled;
    // Pounds go to tenths of a kilogram, rounded half up: 200 lbs gives 9072, then 907, printed
    // "90,7 KG".
    int kg = (int) ((scaled = lbs * 4536 / 100) / 10L + (scaled % 10L > 4L ? 1 : 0));
    String sep = ",";
    String unit = " KG";
    if (countryId == 9) unit = " KG";
    return new StringBuffer().append("").append(kg / 10).append(sep).append(kg % 10).append(unit).toString();
  }

  private static void loadRosters(int leftTeam, int rightTeam, boolean noScale) {
    // matchTeamData holds the first 12 bytes of the team record, then up to 15 big-endian item
    // positions (12 + 15 * 2 = 42 bytes). teamRosters holds up to 15 item records of 12 bytes for
    // each side.
    matchTeamData = new byte[2][42];
    teamRosters = new byte[2][15][12];

    int slot = 0;
    // An index outside 0..32 leaves that side all zeros.
    if (leftTeam >= 0 && leftTeam <= 32) {
      System.arraycopy(readTeamRecord(leftTeam), slot, matchTeamData[0], 0, 12);
      for (int j = 0; j < rosterSizes[leftTeam]; j++) {
        int pos = firstPlayerOfTeam(leftTeam) + j;
        teamRosters[0][j] = readPlayerRecord(pos);
        writeShortBE(matchTeamData[0], 12 + j * 2, pos);
      }
    }

    if (rightTeam >= 0 && rightTeam <= 32) {
      System.arraycopy(readTeamRecord(rightTeam), slot, matchTeamData[1], 0, 12);
      for (int j = 0; j < rosterSizes[rightTeam]; j++) {
        int pos = firstPlayerOfTeam(rightTeam) + j;
        teamRosters[1][j] = readPlayerRecord(pos);
        writeShortBE(matchTeamData[1], 12 + j * 2, pos);
      }

      // These overrides and early returns apply only when rightTeam is valid, and they skip the
      // scaling below.
      if (gameMode == 16) {
        teamRosters[0][0] = readPlayerRecord(contestPlayer);
        teamRosters[1][0] = readPlayerRecord(contestOpponent);
        return;
      }

      if (gameMode == GAME_MODE_THREE_POINT) {
        teamRosters[0][0] = readPlayerRecord(contestPlayer);
        return;
      }

      // Bytes 4..11 of each right-side row are scaled by a percentage: 80 at 120 percent becomes
      // 96. A result above 127 wraps when cast to byte.
      if (!noScale)
        for (int row = 0; row < 15; row++)
          for (int col = 4; col <= 11; col++)
            teamRosters[1][row][col] = (byte) ((teamRosters[1][row][col] * Fighter.tuningPct[difficultyLevel]) / 100);
    }
  }

  private static void initMatch() {
    viewX = 240;
    // The cameras start at the far edges. With 40 tile rows, viewY is 640 - 320 = 320; cameraMaxX
    // is the map width minus the 240-pixel screen.
    viewY = mapHeightTiles * 16 - 320;
    restartPending = false;
    canScroll = true;

    cameraMaxX = mapWidthTiles * 16 - 240;

    sprites[0].mode = 6;
    sprites[8].mode = 6;
    sprites[8].current_sid = 1;
    // This starts at -1 so that the first initPeriod raises it to 0.
    currentPeriod = -1;
    bestPlayer = -1;
    closeupPlayer = 0;
    timingPhase = 0;
    powerMeters = new int[2];
    powerActive = new boolean[2];
    teamMatchStats = new short[62];
    playerMatchStats = new short[930];

    if (gameMode == 2 || gameMode == 4 || gameMode == 1) {
      introPending = true;
      introFocus = userIsHome ? 0 : 5;
      introFrame = 0;
      introPanning = false;
    }

    Fighter.lastHitBy = -1;
    Fighter.lastHitTo = -1;
    flagK = false;
    bannerQueue = new short[75];
    lineupMarks = new byte[15];
    offensePlay = 0;
    defenseSet = 5;
    tacticFlags = 33;
    int savedTactics = readShortBE(saveBuffer, 45);

    // tacticFlags defaults to 33. In mode 4 the saved short at saveBuffer[45] replaces it when that
    // value is non-zero.
    if (gameMode == 4 && savedTactics != 0) tacticFlags = savedTactics;

    int roll = Entity.randomRange(0, 6);
    rivalOffensePlay = 0;
    rivalDefenseSet = 5;
    rivalTacticFlags = 18;

    // A roll below 5 offsets rivalOffensePlay, and rivalDefenseSet by 3 per step. Otherwise flag bit 0x80
    // is set and the defaults stay.
    if (roll < 5) {
      rivalOffensePlay = 0 + roll;
      rivalDefenseSet = 5 + roll * 3;
    } else {
      rivalTacticFlags |= 0x80;
    }

    periodsOverflowed = false;
    Fighter.baseSpeed = Fighter.speedByLevel[timeLimitIndex];
    shownScoreB = 0;
    shownScoreA = 0;
    lastScoringTeam = -1;
  }

  private static void initPeriod() {
    shakeTicks = 0;
    flowState = 0;
    callAnim = -1;
    announceAnim = -1;
    bannerPhase = -1;
    blinkTimer2 = -1;
    stageResultFrame = -1;
    tacticIconTimer = -1;
    popupValue = -1;
    missTimer = 0;
    scoreBlinkA = -1;
    scoreBlinkB = -1;
    attackingRight = true;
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

    // This needs both zoneOwners and emptyBytes to hold at least 33 bytes.
    System.arraycopy(emptyBytes, 0, zoneOwners, 0, 33);

    shotClock = 24;
    shotClockStart = shotClock;
    inboundTimeMs = 5500;
    inboundActive = false;
    shotClockRunning = false;
    clockRefTime = lastTickTime;
    clockRunning = false;
    frameInterval = 72;
    // currentPeriod counts the rounds since initMatch.
    currentPeriod++;

    // Rounds 0..3 use timeLimits[timeLimitIndex]. Later rounds use the entries from index 4 on, and the
    // counter is capped at 5. From the seventh round on, every round is a bonus round.
    if (currentPeriod < 4) {
      clockMs = timeLimits[timeLimitIndex];
      // The meters are reset at the start of round 2.
      if (currentPeriod == 2) {
        powerMeters = new int[2];
        powerActive = new boolean[2];
      }
    } else {
      if (currentPeriod > 5)
        periodsOverflowed = true;

      currentPeriod = currentPeriod <= 5 ? currentPeriod : 5;
      clockMs = timeLimits[4 + timeLimitIndex];
    }

    boolean leftSide = differs(userIsHome, currentPeriod == 2 || currentPeriod == 3);
    // Fighters 0-4 and 5-9 are two teams on opposite sides. Before round 4 the side comes from
    // differs(userIsHome, round is 2 or 3); from round 4 on it follows userIsHome directly.
    for (int i = 0; i < 10; i++) {
      if (currentPeriod < 4)
        courtPlayers[i].isRightSide = i < 5 ? leftSide : !leftSide;
      else
        courtPlayers[i].isRightSide = i < 5 ? userIsHome : !userIsHome;

      // facing is 0 on the right side and 1 on the left.
      courtPlayers[i].facing = courtPlayers[i].isRightSide ? 0 : 1;
      courtPlayers[i].setAnimation(0, courtPlayers[i].facing);
      courtPlayers[i].spendEnergy(-Fighter.baseSpeed / 10);
      courtPlayers[i].tierLevel = 100;
      // Team i / 5 takes its item record from its own row of teamRosters.
      courtPlayers[i].applyTuning(teamRosters[i / 5][courtPlayers[i].rosterIndex]);
      courtPlayers[i].idleTimer = 3500L;
      courtPlayers[i].pendingAnim = -1;
    }

    replayRecording = false;
    historyHead = 0;
    historyTail = historyHead;
    replayMark = 0;
    replayActive = false;
    readIndex = 0;
    pauseAllowed = true;
  }

    private static void initEntities() {
        lineupOrder = new byte[30];
        for (int i = 0; i < 30; i++) {
            lineupOrder[i] = (byte) i;
        }

        courtPlayers = new Fighter[10];
        // originCount is never changed, so every fighter is constructed at (0, 0) and positioned
        // later.
        int originCount = 0;
        for (int i = 0; i < 10; i++) {
            courtPlayers[i] = new Fighter(originCount, originCount);
            int teamSlot;
            // Slots 0-4 form the active side and 5-9 the inactive one; the two sides always mirror
            // opposite ways, whatever userIsHome is.
            if (i < 5) {
                courtPlayers[i].palette = 0;
                courtPlayers[i].controlMarker = 4;
                courtPlayers[i].team = true;
                courtPlayers[i].mirrored = userIsHome;
                teamSlot = i;
            } else {
                courtPlayers[i].palette = 2;
                courtPlayers[i].controlMarker = 262144;
                courtPlayers[i].team = false;
                courtPlayers[i].mirrored = !userIsHome;
                teamSlot = i - 5;
            }
            // This is reset on every pass, so after the loop it is always -1.
            focusedActor = -1;
            courtPlayers[i].id = i;
            courtPlayers[i].maxStep = 128;
            courtPlayers[i].bounds = new int[]{-4608, -2560, 5120, 2048};
            courtPlayers[i].guardLevel = Fighter.baseSpeed;
            courtPlayers[i].slot = teamSlot;
            courtPlayers[i].rosterIndex = teamSlot;
            // Row 0 of teamRosters serves the first side and row 1 the second, so it needs at least
            // two rows of five entries.
            courtPlayers[i].applyTuning(teamRosters[i / 5][teamSlot]);
            courtPlayers[i].formationSlot = teamSlot;
            courtPlayers[i].variant = 0;
            // This adds whatever paletteOffset applyTuning left, so it must stay after that call.
            courtPlayers[i].palette += courtPlayers[i].paletteOffset;
            courtPlayers[i].elapsedTime = 0L;
            courtPlayers[i].limits = new int[]{-25, 25};
        }

        rosterPlayers = new Fighter[30];
        for (int i = 0; i < 30; i++) {
            rosterPlayers[i] = new Fighter(originCount, originCount);
            int offset;
            if (i < 15) {
                rosterPlayers[i].palette = 0;
                rosterPlayers[i].controlMarker = 4;
                rosterPlayers[i].team = true;
                offset = 0;
                rosterPlayers[i].rosterIndex = i;
                rosterPlayers[i].id = i < 5 ? i : 100;
            } else {
                rosterPlayers[i].palette = 2;
                rosterPlayers[i].controlMarker = 262144;
                rosterPlayers[i].team = false;
                offset = 15;
                rosterPlayers[i].rosterIndex = i - 15;
                // Only the first five of each side get distinct ids, 0-4 and 5-9, matching
                // courtPlayers; the rest share 100 or 200.
                rosterPlayers[i].id = i < 20 ? i - 10 : 200;
            }
            rosterPlayers[i].maxStep = 128;
            rosterPlayers[i].guardLevel = Fighter.baseSpeed;
            rosterPlayers[i].tierLevel = 100;
            rosterPlayers[i].slot = i - offset;
            // The same teamRosters is indexed here with up to 15 entries per row, so each row needs
            // at least 15.
            rosterPlayers[i].applyTuning(teamRosters[i / 15][i - offset]);
            rosterPlayers[i].variant = 0;
            rosterPlayers[i].palette += rosterPlayers[i].paletteOffset;
            rosterPlayers[i].elapsedTime = 0L;
            placeCell(rosterPlayers[i].team, rosterPlayers[i].variant, rosterPlayers[i].rosterIndex,
                    rosterPlayers[i].hitPower, rosterPlayers[i].paletteOffset);
        }

        clearSprite(1);
        sprites[0].releasePixelData();
    }

    /***
     * Initialize player characters.
     */
    private static void initCourtObjects() {
        ball = new Vehicle(7, 0);
        // Coordinates are fixed point with 8 fractional bits: 92160 = 360 << 8.
        ball.posX = 92160;
        ball.posY = 58368;
        ball.flags = 0;
        ball.mode = 0;
        ball.targetIndex = ball.ownIndex = -1;
        ball.id = 12;
        ball.bounds = new int[]{-1024, -1024, 1024, 1024};

        hoops = new Entity[2];
        hoops[0] = new Entity(8, 0);
        hoops[0].posX = 22016;
        hoops[0].posY = 55808;
        hoops[0].altitude = 27648;
        hoops[0].facing = 1;
        hoops[0].id = 10;
        hoops[0].limits = new int[]{-50, 50};
        // Player slot 2
        hoops[1] = new Entity(8, 0);
        hoops[1].posX = 162048;
        hoops[1].posY = 55808;
        hoops[1].altitude = 27648;
        hoops[1].facing = 0;
        hoops[1].id = 11;
        hoops[1].limits = new int[]{-50, 50};

        // Actual entities
        int countDown = 0;
        // Only slots 8-19 and 22 get entities; every other slot stays null, so readers must check.
        activeSlots = new Entity[33];
        for (int i = 0; i < 33; i++) {
            if (i == 22 || (19 >= i && 8 <= i)) {
                // The +1 skips the byte at the item offset, so command, id and visual sit at
                // offset +1..+3, and movement is read at offset +8, skipping four bytes.
                int entityOffset = findItemOffset(2, i) + 1;
                byte command = scriptData[entityOffset++];
                byte id = scriptData[entityOffset++];
                byte visual = scriptData[entityOffset++];
                byte movement = scriptData[entityOffset + 4];

                activeSlots[i] = new Entity(commandSheet(command), id);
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

                // Slots 8-12 and 13-17 take opposite kinds, and userIsHome swaps them; slots 18 and
                // 19 use the item's movement byte.
                if (19 >= i && 8 <= i) {
                    if (8 <= i && 13 > i) {
                        activeSlots[i].palette = userIsHome ? 1 : 0;
                    } else if (13 <= i && 17 >= i) {
                        activeSlots[i].palette = userIsHome ? 0 : 1;
                    } else {
                        activeSlots[i].palette = movement;
                    }
                    activeSlots[i].limits = new int[]{-10, 10};
                } else if (22 == i) {
                    // Slot 22 aims at homeTeam or awayTeam depending on userIsHome, and special mode
                    // overrides both with eventCourtLogo.
                    activeSlots[i].targetX = userIsHome ? homeTeam : awayTeam;
                    if (isAllStarEvent()) {
                        activeSlots[i].targetX = eventCourtLogo;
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
    private static void unloadMatchStep(boolean freeData, boolean loadAssets) {
        // Phase 0 and below stop and release audio.
        switch (phase) {
            case -3:
            case -2:
            case -1:
            case 0:
                Sound.stopAll();
                Sound.release();
                commentPopupOpen = false;
                break;
            case 1:
                clearSprite(0);
                // freeData gates only the release of level data; the sprite is cleared either way.
                if (freeData) {
                    teamRosters = (byte[][][]) null;
                    matchTeamData = (byte[][]) null;
                    teamMatchStats = null;
                    playerMatchStats = null;
                    lineupOrder = null;
                    lineupMarks = null;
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
                closeupImage = null;
                closeupGraphics = null;
                break;
            case 3:
                backBuffer = null;
                backGraphics = null;
                tileSheetA = null;
                tileSheetB = null;
                courtPlayers = null;
                rosterPlayers = null;
                introSpotlight = null;
                ball = null;
                hoops = null;
                activeSlots = null;
                ballRacks = null;
                zoneTeamCounts = (byte[][]) null;
                areaTeamCounts = (byte[][]) null;
                eventQueue = null;
                bannerQueue = null;
                powerMeters = null;
                powerActive = null;
                mapData = null;
                break;
            case 4:
                if (loadAssets) {
                    clearSprite(25);
                    openResource(messages[46]);
                    sprites[25] = new Gauge(readResource(0));
                    sprites[25].buildImages(0, 0, -1, -1, true);

                    // freeMenuSprites clears only images 2 and 3 of sprite 38, so a surviving instance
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
                    loadPlayerSheets();
                }
                break;
            default:
                break;
        }

        // Runs after every phase so references dropped above can be reclaimed before later phases
        // load.
        collectGarbage();
    }

    private static void freeMenuSprites() {
        // These are the images that case 4 of unloadMatchStep reloads when sprite 38 already exists.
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
        unloadMatchStep(freeMatchData, loadMenuAssets);
        runScript(25, true);
        if (phase <= 8) {
            int pr = phase;
            // Negative phases show as 0%; phase 4 shows 100 * 4 / 8 = 50.
            if (pr < 0) {
                pr = 0;
            }
            drawLoadingBar((100 * pr) / 8);
        }
        // Once phase 8 has run, a pending state in pendingState wins over a screen in pendingScreen, and
        // screens below 3 are ignored. Both targets then go back to -1 and phase restarts at 0.
        if (phase >= 8) {
            if (pendingState >= 0) {
                setState(pendingState);
                if (pendingState == 9) {
                    loadRosters(homeTeam, awayTeam, false);
                }
                if (seasonContest) {
                    // The bonus screen opens only when playingDay equals threePointDay or dunkContestDay,
                    // but seasonContest always ends with gameMode 4.
                    if (playingDay == threePointDay
                            || playingDay == dunkContestDay) {
                        seasonNotice = 7;
                        changeScreen(34, 0);
                    }
                    seasonContest = false;
                    gameMode = 4;
                }
            } else if (pendingScreen >= 3) {
                changeScreen(pendingScreen, 0);
            }
            freeMatchData = false;
            loadMenuAssets = false;
            phase = 0;
            pendingScreen = -1;
            pendingState = -1;
        } else {
            ++phase;
        }
    }

    private static void setupMode() {
        metersEnabled = false;
        closeupEnabled = false;
        pauseAllowed = true;
        refreshFlags |= 16;
        if (gameMode <= 4) {
            metersEnabled = true;
            closeupEnabled = true;
            if (introPending) {
                introSpotlight = new Fighter(0, 0);
                introSpotlight.posX = introPositions[0];
                introSpotlight.posY = introPositions[1];
                introSpotlight.step = 1536;
                for (int i = 0; i < 10; i++) {
                    courtPlayers[i].setState(35);
                    // When not userIsHome, fighter i takes its counterpart's home on the other side
                    // (i + 5 or i - 5). introPositions holds x, y pairs for ten fighters, so it
                    // needs 20 ints.
                    courtPlayers[i].homeX = userIsHome ? introPositions[i << 1] : introPositions[(i < 5 ? i + 5 : i - 5) << 1];
                    courtPlayers[i].homeY = userIsHome ? introPositions[(i << 1) + 1] : introPositions[((i < 5 ? i + 5 : i - 5) << 1) + 1];
                    // Fighters start 30-150 units to one side of 92160, the side chosen by team
                    // and userIsHome.
                    courtPlayers[i].posX = userIsHome && i < 5 || !userIsHome && i >= 5 ? 92160 - (Entity.randomRange(30, 150) << 8) : 92160 + (Entity.randomRange(30, 150) << 8);
                    // Rows start one step below 79872 and are 70 units apart; i = 0 and i = 5 both
                    // land at 79872 + (70 << 8) = 97792.
                    courtPlayers[i].posY = 79872 + ((i % 5 * 70 + 70) << 8);
                }
                focusedActor = -1;
                if (Fighter.pauseLatch) {
                    Fighter.pauseLatch = false;
                }
                setFlow(4);
                introStage = 0;
                ball.posX = -25600;
                ball.flags = 0;
                viewX = 120;
            } else {
                introSpotlight = null;
                viewX = 240;

                for (int i = 0; i < 10; ++i) {
                    courtPlayers[i].setAnimation(0, courtPlayers[i].facing);
                    courtPlayers[i].setState(36);
                    courtPlayers[i].homeX = userIsHome ? tipOffPositions[i << 1] : tipOffPositions[(i < 5 ? i + 5 : i - 5) << 1];
                    courtPlayers[i].homeY = userIsHome ? tipOffPositions[(i << 1) + 1] : tipOffPositions[((i < 5 ? i + 5 : i - 5) << 1) + 1];
                    courtPlayers[i].posX = userIsHome && i < 5 || !userIsHome && i >= 5 ? 92160 - (Entity.randomRange(30, 150) << 8) : 92160 + (Entity.randomRange(30, 150) << 8);
                    // Multiplication binds before the shift, so rows sit 100 units apart from
                    // 79872; e.g. i = 7 gives 79872 + (200 << 8) = 131072.
                    courtPlayers[i].posY = 79872 + (i % 5 * 100 << 8);
                    courtPlayers[i].subState = 301;
                }
                courtPlayers[0].controlMarker = 2;
                ball.posX = -25600;
            }

            tutorialStep = 0;

        } else if (gameMode == 64) {
            metersEnabled = true;
            closeupEnabled = true;
            powerMeters = new int[2];
            powerActive = new boolean[2];
            dispatchAction(0, 10);
        } else if (gameMode == GAME_MODE_THREE_POINT) {
            setFlow(5);
            dispatchAction(0, 0);
            for (int i = 0; i < 10; i++) {
                courtPlayers[i].setState(-1);
                // -128000 is -500 << 8; all fighters are parked and hidden before the ones used in
                // this mode are placed.
                courtPlayers[i].posX = -128000;
                courtPlayers[i].posY = -128000;
                courtPlayers[i].hidden = true;
            }
            int packed = packedItemPosition(10, 0);
            courtPlayers[0].controlMarker = 2;
            courtPlayers[0].setState(32);
            courtPlayers[0].hidden = false;
            courtPlayers[0].subState = 0;
            courtPlayers[0].posX = (packed & 0xFFFF) << 8;
            // The arithmetic right shift keeps the sign of the upper half, unlike the 0xFFFF mask
            // in initCourtObjects, so a y above 0x7FFF comes out negative here.
            courtPlayers[0].posY = ((packed & ~0xFFFF) >> 16) << 8;
            courtPlayers[0].hasBall = true;
            courtPlayers[0].setAnimation(0, courtPlayers[0].facing);
            ball.flags = 1;
            ball.targetIndex = ball.ownIndex = 0;
            ballRacks = new Entity[5];
            for (int i = 0; i < 5; ++i) {
                packed = packedItemPosition(10, 5 + i);
                ballRacks[i] = new Entity(7, 6);
                ballRacks[i].posX = (packed & 0xFFFF) << 8;
                ballRacks[i].posY = ((packed & ~0xFFFF) >> 16) << 8;
                ballRacks[i].limits = new int[]{-20, 20};
            }
            ballRacks[0].facing = 1;
            ballRacks[1].facing = 1;
            activeSlots[18].setAnimation(0, 0);
            activeSlots[19].setAnimation(0, 0);
            updateCamera(true);
            Fighter.attemptsLeft = 25;
            Fighter.stageIndex = 0;
            // The value depends only on whether contestLevel is at least 4.
            clockMs = contestLevel >= 4 ? 55000L : 60000L;
            tutorialStep = 0;
            resetPopupText();
        } else if (gameMode == 16) {
            setFlow(5);
            dispatchAction(0, 0);
            Fighter.stageIndex = 0;
            Fighter.dunkScore = 0;
            Fighter.zoneData = new byte[16];
            Fighter.stageTotal = 0;
            Fighter.scores = new int[12];
            Fighter.dunkContestOver = false;
            for (int i = 0; i < 10; ++i) {
                courtPlayers[i].setState(-1);
                courtPlayers[i].posX = -128000;
                courtPlayers[i].posY = -128000;
                courtPlayers[i].hidden = true;
            }
            courtPlayers[0].controlMarker = 2;
            courtPlayers[0].setState(33);
            courtPlayers[0].facingDir = 1;
            courtPlayers[0].hidden = false;
            courtPlayers[5].setState(33);
            courtPlayers[5].isRightSide = true;
            courtPlayers[5].facing = 0;
            courtPlayers[5].facingDir = 1;
            courtPlayers[5].hidden = false;
            ball.flags = 1;

            Fighter dunker;
            int dunkerIndex, dunkerState;

            // tutorialStep picks the moving fighter. With 0, sprite 5 moves with subState 0 while
            // sprite 0 holds 113. Otherwise sprite 0 moves with 114 while sprite 5 holds 113.
            if (tutorialStep == 0) {
                dunkerIndex = 5;
                courtPlayers[0].subState = 113;
                dunker = courtPlayers[5];
                dunkerState = 0;
            } else {
                dunkerIndex = 0;
                courtPlayers[5].subState = 113;
                dunker = courtPlayers[0];
                dunkerState = 114;
            }
            dunker.subState = dunkerState;
            // contestStartPositions holds x, y pairs per stage; stageIndex was just set to 0, so the first
            // pair is used.
            courtPlayers[dunkerIndex].posX = contestStartPositions[Fighter.stageIndex << 1];
            courtPlayers[dunkerIndex].posY = contestStartPositions[(Fighter.stageIndex << 1) + 1];
            courtPlayers[dunkerIndex].hasBall = true;
            courtPlayers[dunkerIndex].setAnimation(1, courtPlayers[dunkerIndex].facing);
            ball.targetIndex = ball.ownIndex = dunkerIndex;
            ballRacks = new Entity[1];
            ballRacks[0] = new Entity(22, Entity.randomRange(0, 2) == 0 ? 17 : 18);
            // Additive operators bind tighter than shift, so this is (takeOffMarkXs[stageIndex] +
            // 37) << 8: the 37 is added in whole units before scaling. The next line likewise
            // scales (takeOffMarkYs[0] - 10).
            ballRacks[0].posX = takeOffMarkXs[Fighter.stageIndex] + 37 + 0 << 8;
            ballRacks[0].posY = takeOffMarkYs[0] - 10 << 8;
            ballRacks[0].limits = new int[]{-20, 20};
            activeSlots[18].setAnimation(0, 0);
            activeSlots[19].setAnimation(0, 0);
            Fighter.attemptsLeft = 5;
            Fighter.dead = false;
            difficultyLevel = 0;
            updateCamera(true);
        } else if (gameMode == 32) {
            for (int i = 0; i < 10; i++) {
                courtPlayers[i].setState(-1);
                courtPlayers[i].posX = -128000;
                courtPlayers[i].posY = -128000;
            }
            courtPlayers[0].controlMarker = 2;
            courtPlayers[0].setState(28);
            courtPlayers[5].setState(28);

            ball.posX = 92160;
            ball.flags = 16384;

            courtPlayers[0].posX = tipOffPositions[0 << 1];
            courtPlayers[0].posY = tipOffPositions[(0 << 1) + 1];
            courtPlayers[5].posX = tipOffPositions[5 << 1];
            courtPlayers[5].posY = tipOffPositions[(5 << 1) + 1];

            courtPlayers[1].posX = tipOffPositions[1 << 1];
            courtPlayers[1].posY = tipOffPositions[(1 << 1) + 1];
            courtPlayers[6].posX = tipOffPositions[6 << 1];
            courtPlayers[6].posY = tipOffPositions[(6 << 1) + 1];

            courtPlayers[2].posX = 92160;
            courtPlayers[2].posY = 97792;

            tutorialStep = 0;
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

    private static void drawSortedObjects(boolean advance) {
        // When true, each courtPlayers actor is drawn with targetFlag forced to 4, and targetFlag is set
        // to -1 afterwards, not back to its earlier value.
        boolean snapshot =
            (Fighter.targetFlag != 4
                && gameMode == GAME_MODE_THREE_POINT
                && Fighter.attemptsLeft % 5 == 1
                && (courtPlayers[0].subState == 101
                || courtPlayers[0].subState == 102
                && !ball.isHeld())
            );

        // Draw-order codes: below 10 index courtPlayers, 10 and 11 index hoops[0] and hoops[1],
        // and anything else draws the ball.
        for (int i = 0; i < drawOrder.length; i++)
            if (drawOrder[i] < 10) {
                if (snapshot)
                    Fighter.targetFlag = 4;

                courtPlayers[drawOrder[i]].render(graphics, advance);

                if (snapshot)
                    Fighter.targetFlag = -1;
            } else if (drawOrder[i] < 12) {
                hoops[drawOrder[i] - 10].render(graphics, advance);

                // A finished player is drawn a second time, untinted, with animation 28 for
                // player 0 or 27 for player 1. Its own frame is saved first and restored
                // afterwards so later frames are unaffected.
                if (hoops[drawOrder[i] - 10].isFinished()) {
                    int savedAnim = hoops[drawOrder[i] - 10].animId;
                    int savedFrame = hoops[drawOrder[i] - 10].frame;

                    hoops[drawOrder[i] - 10].animId = drawOrder[i] - 10 == 0 ? 28 : 27;
                    hoops[drawOrder[i] - 10].frame = 0;

                    hoops[drawOrder[i] - 10].render(graphics, false);

                    hoops[drawOrder[i] - 10].animId = savedAnim;
                    hoops[drawOrder[i] - 10].frame = savedFrame;

                    // The >> 8 drops the low 8 bits of idx1, so the marker offset is kept in
                    // 1/256 pixel units.
                    int screenX = (Entity.screenX(hoops[drawOrder[i] - 10].posX)
                        + 2
                        + (sprites[hoops[drawOrder[i] - 10].spriteIndex].idx1 >> 8)
                        );

                    int screenY = sprites[hoops[drawOrder[i] - 10].spriteIndex].idy1 >> 8;
                    // Subtraction binds before the shift. Altitude 0 gives 108, altitude 27648 gives 0,
                    // and altitude 1280 gives 103.
                    int depthOffset = (27648 - hoops[drawOrder[i] - 10].altitude >> 8);

                    // The HP value is shown only when disabledRules[2] is 0, no animation runs and
                    // gameMode is at most 4. Otherwise "--" takes its place.
                    if (disabledRules[2] == 0 && !replayActive && gameMode <= 4) {
                        drawTextLine(shotClock + "",
                            Entity.screenX(hoops[drawOrder[i] - 10].posX)
                            + 2
                            + (sprites[hoops[drawOrder[i] - 10].spriteIndex].idx1 >> 8),

                            Entity.screenY(
                                hoops[drawOrder[i] - 10].posY
                            )
                            - 107
                            + (sprites[hoops[drawOrder[i] - 10].spriteIndex].idy1 >> 8)
                            + (27648 - hoops[drawOrder[i] - 10].altitude >> 8),
                            24592
                        );

                        // markerTicks counts how many more frames draw the side marker: 30 px right of
                        // player 0, 30 px left of player 1.
                        if (markerTicks > 0) {
                            sprites[8].drawEntry(
                                graphics,
                                29,
                                0,
                                screenX + (drawOrder[i] - 10 == 0 ? 30 : -30),
                                Entity.screenY(hoops[drawOrder[i] - 10].posY)
                                    - 107 + screenY + depthOffset + 10,
                                hoops[drawOrder[i] - 10].facing,
                                0,
                                0,
                                0,
                                -1
                            );

                            // One frame is used up per finished player drawn, so two finished
                            // players use two in one pass.
                            markerTicks--;
                        }
                    } else {
                        drawTextLine(
                            "--",
                            Entity.screenX(hoops[drawOrder[i] - 10].posX)
                            + 2
                            + (sprites[hoops[drawOrder[i] - 10].spriteIndex].idx1 >> 8),

                            Entity.screenY(
                                hoops[drawOrder[i] - 10].posY
                            )
                            - 107
                            + (sprites[hoops[drawOrder[i] - 10].spriteIndex].idy1 >> 8)
                            + (27648 - hoops[drawOrder[i] - 10].altitude >> 8),
                            24592
                        );
                    }
                }
            } else {
                ball.render(graphics, advance);
            }
    }

    private static void drawScoreboard() {
        int leftBlink = scoreBlinkA;
        int rightBlink = scoreBlinkB;
        int leftValue;
        int rightValue;

        // With userIsHome set the two blink counters trade sides, and the fallback values swap
        // between teamMatchStats[0] and teamMatchStats[31].
        if (userIsHome) {
            leftBlink = rightBlink;
            rightBlink = scoreBlinkA;
            // Above 12 the counter shows the HUD value. At 12 or below it falls back to the
            // teamMatchStats entry.
            leftValue = leftBlink > 12 ? shownScoreB : teamMatchStats[31];
            rightValue = rightBlink > 12 ? shownScoreA : teamMatchStats[0];
        } else {
            leftValue = leftBlink > 12 ? shownScoreA : teamMatchStats[0];
            rightValue = rightBlink > 12 ? shownScoreB : teamMatchStats[31];
        }

        // Equals viewX - 240. The HUD slides in proportion: viewX 428 gives remaining 188
        // and slideY 55, viewX 240 gives 0, and smaller values give a negative slide.
        int remaining = viewX + 120 - 360;
        int slideY = remaining * 55 / 188;

        setClipRect(graphics, 0, 0, 240, 320);

        sprites[9].drawFrame(
            graphics, scoreboardLayout,
            120 - slideY,
            0, 0, 0, 0, 0, -1
        );

        if (blinkTimer2 <= 0) {
            // A negative counter keeps the value steady. Otherwise it is visible on 4 of every 6
            // frames, when counter % 6 is 0..3.
            if (leftBlink < 0 || leftBlink % 6 <= 3) {
                drawTextLine(
                    leftValue + "",
                    leftScoreXs[scoreboardLayout] - slideY,
                    teamScoreYs[scoreboardLayout],
                    24593
                );
            }

            if (rightBlink < 0 || rightBlink % 6 <= 3) {
                drawTextLine(
                    rightValue + "",
                    rightScoreXs[scoreboardLayout] - slideY,
                    teamScoreYs[scoreboardLayout],
                    24593
                );
            }
        }

        // Both counters drop once per call, so the blink ends and the value reverts after the
        // counter passes 12 and later 0.
        scoreBlinkB--;
        scoreBlinkA--;

        // A negative clockMs hides the clock entirely.
        if (clockMs >= 0L) {
            int min;
            drawTextLine(
                (
                    (min = timePart(0)) >= 10
                        ? "" : "0")
                    + min,
                gameClockXs[scoreboardLayout] - slideY, gameClockYs[scoreboardLayout], 16417
            );

            // clockText mirrors the drawn clock as "MM : SS". Both parts are zero-padded, so 7
            // minutes 5 seconds gives "07 : 05".
            clockText = (min >= 10 ? "" : "0") + min + " : ";

            drawTextLine(" : ", gameClockXs[scoreboardLayout] - slideY, gameClockYs[scoreboardLayout], 16385);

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
                gameClockXs[scoreboardLayout] + 2 - slideY,
                gameClockYs[scoreboardLayout],
                16385
            );

            clockText += secStr;
        }

        drawTextLine(
            (disabledRules[2] == 0
                ? "" + shotClock : "--"),
            (shotClockXs[scoreboardLayout] - slideY),
            shotClockYs[scoreboardLayout],
            16416
        );

        drainPowerMeters();
    }

    private static void drawDunkContestHud() {
        boolean showScoreP1 = false;
        boolean showScoreP2 = false;
        boolean slideMode = false;

        // Default is actor 5 with no group offset. Slide mode switches to actor 0 and shifts every
        // sprite group by 4, so groups 3..6 become 7..10.
        int targetSlot = 5;
        int groupOffset = 0;

        if (courtPlayers[0].subState != 113) {
            sprites[22].drawFrame(
                graphics, 28, 10, 130,
                0, 0, 0, 0, -1
            );

            int frame = 29;

            // At a slide height of 50 or more, frames 30 and 31 alternate on the parity of
            // playTicks.
            if (Fighter.chargeMeter >= 50)
                frame = playTicks % 2L == 0L ? 30 : 31;

            setClipRect(
                graphics, 0, 130 - Fighter.chargeMeter, 240, Fighter.chargeMeter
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

            if (courtPlayers[0].subState == 115) {
                runScript(32, true);
            } else if (courtPlayers[0].subState == 116) {
                showItem(-1, 21, 0);
                drawTextAt(messages[337], 21, 1, false);
                graphics.setColor(0);

                setClipRect(graphics, 0, 308, 240, 12);
                fillRectAt(0, 308, 240, 12);
                drawScriptItem(32, 4);
            }

            slideMode = true;
            targetSlot = 0;
            groupOffset = 4;
        }

        // While busy, the return also skips the score texts and the final setClipRect.
        if (tutorialStep != 0) {
            return;
        }

        if (courtPlayers[targetSlot].flags == 33
            && (courtPlayers[targetSlot].subState == 114
                || courtPlayers[targetSlot].subState == 109
                || courtPlayers[targetSlot].subState == 110)) {

            int announceFrames = sprites[22].getGroupLength(3 + groupOffset);
            int finishFrames = sprites[22].getGroupLength(
                6 + groupOffset
            );

            int finishSpeed = (slideMode ? 1 : 0);

            // Timeline by timer: an announce group, then 20 ticks flashing groups 5/4 every 2
            // ticks with scores, then a finish group. With announceFrames 10 and finishFrames 8,
            // ticks 0-9 announce, 10-29 flash, 30-37 finish, and 38+ fall through.
            if ( courtPlayers[targetSlot].countdown
                < announceFrames) {

                drawSprite(
                    3 + groupOffset,
                    courtPlayers[targetSlot].countdown,
                    49,
                    finishSpeed
                );

            } else if (courtPlayers[targetSlot].countdown
                < announceFrames + 20
            ) {

                drawSprite(
                    (courtPlayers[targetSlot].countdown % 4 < 2 ? 5 : 4)
                        + groupOffset,
                    0,
                    49,
                    finishSpeed
                );

                // Only one score line shows: P1 in slide mode, P2 otherwise.
                showScoreP1 = slideMode;
                showScoreP2 = !slideMode;
            } else if (courtPlayers[targetSlot].countdown
                < announceFrames + 20 + finishFrames
            ) {

                drawSprite(
                    6 + groupOffset,
                    courtPlayers[targetSlot].countdown - announceFrames - 20,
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
                (courtPlayers[5].flags != 33
                    || courtPlayers[5].subState != 111)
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
            drawTextAt(playerNames[contestPlayer], 49, 2, false);
        }

        if (showScoreP2) {
            drawTextAt(Fighter.scores[1] + "", 49, 5, false);
            drawTextAt(playerNames[contestOpponent], 49, 3, false);
        }

        if (slideMode
            && stageResultFrame == -1
            && (announceAnim == -1
                || announceAnim == 7
                || announceAnim == 8)
            && courtPlayers[0].flags == 33
            && courtPlayers[0].subState != 110
            && courtPlayers[0].subState != 116
            && (courtPlayers[0].subState != 112
                || courtPlayers[0].countdown != 90)
            ) {

            drawSprite(-1, -1, 49, 6);
            drawTextAt(playerNames[contestPlayer], 49, 7, false);
            drawTextAt(playerNames[contestOpponent], 49, 8, false);

            // Five result rows: column A is scores[2+i] and column B is scores[7+i]. The last
            // argument highlights a value that beats the opposite column. Zero values are not
            // drawn.
            for (int i = 0; i < 5; i++) {
                if (!Fighter.dunkContestOver) {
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
                    if (Fighter.dunkContestOver) {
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

    private static void drawThreePointHud() {
        runScript(51, false);

        drawTextAt(playerNames[contestPlayer], 51, 2, false);
        drawTextAt(
            teamMatchStats[0] + "/" + Fighter.threePointTargets[contestLevel],
            51,
            3,
            false
        );

        // The cast applies before the division, and the two frames show tens and units: 37000
        // gives 37, drawing frames 3 and 7. Values of 100 or more give a tens frame above 9.
        int remaining = (int) clockMs / 1000;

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
        for (idx = 0; bannerQueue[idx * 5 + 0] != 0; idx++);

        // Each field is narrowed through byte, so values outside -128..127 wrap: 200 is stored as
        // -56.
        bannerQueue[idx * 5 + 0] = (short)(byte) type;
        bannerQueue[idx * 5 + 1] = (short)(byte) slot;
        bannerQueue[idx * 5 + 2] = (short)(byte) value;
        bannerQueue[idx * 5 + 3] = (short)(byte) targetType;
        bannerQueue[idx * 5 + 4] = (short)(byte) targetScore;
    }

    private static void applyQueuedSwaps() {
        for (int i = 0; i < 15; i++) {
            // Type 2 is a swap between two slots. The first actor's team and guard level pass to
            // the second actor, and the first gets team 100. The entry then becomes type 3.
            if (bannerQueue[i * 5 + 0] == 2) {
                short slotA = bannerQueue[i * 5 + 1];
                short slotB = bannerQueue[i * 5 + 2];
                int courtId = rosterPlayers[lineupOrder[slotA]].id;

                // Guard level and team are read before reassignment, and copyFrom reads
                // lineupOrder[slotB] before swapRange exchanges the two positions.
                rosterPlayers[lineupOrder[slotA]].guardLevel = courtPlayers[courtId].guardLevel;
                rosterPlayers[lineupOrder[slotA]].id = 100;
                rosterPlayers[lineupOrder[slotB]].id = courtId;

                courtPlayers[courtId].copyFrom(lineupOrder[slotB]);

                // Inventory is updated only for slots below 15. slotB gets 3 if the outgoing actor
                // is enraged, else 0.
                if (slotA < 15) {
                    lineupMarks[slotA] = 0;

                    lineupMarks[slotB] = (byte)
                        (rosterPlayers[lineupOrder[slotA]].fouledOut
                            ? 3 : 0);
                }

                swapRange(
                    lineupOrder,
                    slotA,
                    slotB,
                    1
                );

                bannerQueue[i * 5 + 0] = 3;
            } else if (bannerQueue[i * 5 + 0] == 4) {
                // Type 4 entries are released after one pass.
                bannerQueue[i * 5 + 0] = 0;
            }
        }
    }

    private static int pickBenchSlot(int excludedSlot) {
        int slot;

        // With a non-negative random value the slot is 20..29. It is retried until it differs from
        // excludedSlot, fits rosterSizes[awayTeam], and holds a non-enraged actor. If no slot
        // qualifies, the loop does not end.
        while ((slot = Entity.randomRange(0, 128) % 10 + 5 + 15) == excludedSlot
            || slot == -1
            || slot - 15 + 1 > rosterSizes[awayTeam]
            || rosterPlayers[lineupOrder[slot]].fouledOut);

        return slot;
    }

    private static int countEntries(int type) {
        int count = 0;
        for (int i = 0; i < 15; i++) {
            if (bannerQueue[i * 5 + 0] == type)
                count++;
        }

        return count;
    }

    private static int indexOfEntry(int type, int from) {
        // A start of -1 means search from entry 0.
        int i = from == -1 ? 0 : from;

        for (; i < 15; i++) {

            if (bannerQueue[i * 5 + 0] == type)
                return i;
        }

        return -1;
    }

    private static int getEntryField(int idx, int field) {
        // Only the four value fields are readable here. Field 0 (type) and others return -1.
        return field >= 1 && field <= 4 ? bannerQueue[idx * 5 + field]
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

        return indexOfEntry(1, -1);
    }

    private static void removeEntries(int type) {
        for (int i = 0; i < 15; i++) {

            if (bannerQueue[i * 5 + 0] == type) {
                bannerQueue[i * 5 + 0] = 0;

                // Later entries shift down one place so occupied entries stay contiguous from
                // index 0; the last entry is then free, and the entry moved into i is looked at
                // again.
                for (int k = i; k < 14; k++) {
                    bannerQueue[k * 5 + 0] = bannerQueue[(k + 1) * 5 + 0];
                    bannerQueue[k * 5 + 1] = bannerQueue[(k + 1) * 5 + 1];
                    bannerQueue[k * 5 + 2] = bannerQueue[(k + 1) * 5 + 2];
                    bannerQueue[k * 5 + 3] = bannerQueue[(k + 1) * 5 + 3];
                    bannerQueue[k * 5 + 4] = bannerQueue[(k + 1) * 5 + 4];
                }
                bannerQueue[14 * 5 + 0] = 0;
                i--;
            }
        }
    }

    static void queueStatMilestone(int action, int slot) {
        int count = 0;

        if (!courtPlayers[slot].team) {
            return;
        }

        if (action == 5) {
            // Action 5 is issued only when count / statMilestones[1] beats Fighter.pointsMilestone, which
            // is raised to that value.
            count = playerStat(0, courtPlayers[slot].rosterIndex, courtPlayers[slot].team);

            int pointsTier;
            if ((pointsTier = count / statMilestones[1]) > Fighter.pointsMilestone)
                Fighter.pointsMilestone = pointsTier;
            else
                return;
        } else if (action == 6) {
            count = playerStat(15, courtPlayers[slot].rosterIndex, courtPlayers[slot].team);

            // Actions 6..9 fire only on a positive multiple of their divisor: with divisor 5,
            // counts 5 and 10 fire and 7 does not.
            if (count % statMilestones[3] != 0 || count <= 0) {
                return;
            }
        } else if (action == 7) {
            count = playerStat(18, courtPlayers[slot].rosterIndex, courtPlayers[slot].team);

            if (count % statMilestones[5] != 0 || count <= 0) {
                return;
            }
        } else if (action == 8) {
            count = playerStat(17, courtPlayers[slot].rosterIndex, courtPlayers[slot].team);

            if (count % statMilestones[7] != 0 || count <= 0) {
                return;
            }
        } else if (action == 9) {
            count = playerStat(16, courtPlayers[slot].rosterIndex, courtPlayers[slot].team);

            if (count % statMilestones[9] != 0
                || count <= 0
            ) {
                return;
            }
        }

        pickBannerStat(slot, action);

        bannerPhase = 0;

        // The slot field encodes an inactive actor as index + 15.
        addQueueEntry(action,
            courtPlayers[slot].team ? courtPlayers[slot].rosterIndex : courtPlayers[slot].rosterIndex + 15,
            count,
            bestOtherStat[0],
            bestOtherStat[1]
        );
    }

    private static void pickBannerStat(int candidate, int excludedStat) {
        int bestType = -1;
        int bestScore = -1;

        for (int t = 0; t < 5; t++) {

            if (t != excludedStat) {
                int score = playerStat(t, courtPlayers[candidate].rosterIndex, courtPlayers[candidate].team);

                // Any score whose quotient exceeds -1 qualifies, including 0, and later types
                // overwrite earlier ones. The odd statMilestones entries must be nonzero.
                if (-1 < score / statMilestones[t * 2 + 1]) {
                    bestType = t;
                    bestScore = score;
                }
            }
        }

        bestOtherStat[0] = bestType;
        bestOtherStat[1] = bestScore;
    }

  private static void drawMatchHud() {
    if (tacticIconTimer >= 0) {
      if (!((tacticIconTimer > 24) && (tacticIconTimer < 800))
          && !(tacticIconTimer > 824)) {
        // Valid ranges are 0 to 24 and 800 to 824; anything else ends the effect. The sprite is
        // visible 5 ticks out of every 8, giving a blink.
        if (tacticIconTimer % 8 < 5) {
          drawAnimatedSprite(19,
              tacticIconTimer < 800 ? 33 + (defenseSet / 5)
                  : 38 + (offensePlay % 5),
              frameTick, 200, 250, 0, 0);
        }

        tacticIconTimer++;
      } else {
        tacticIconTimer = -1;
      }
    }

    Gauge gauge = sprites[10];
    if (!commentPopupOpen && (screenId == 5) && (gameMode <= 4)) {
      int minutesLeft = timePart(0);
      int secondsLeft = timePart(1);
      int inboundSeconds = inboundTimeMs / 1000;
      if ((disabledRules[8] == 0) && inboundActive && !clockRunning
          && ball.isHeld() && (inboundSeconds <= 5) && callAnim == -1) {
        // Setting cursorRow first makes the value 5 skip the one-tick blank frame 10 and show its
        // digit at once.
        if (inboundSeconds == 5) {
          cursorRow = inboundSeconds;
        }

        sprites[19].drawEntryGroup(graphics, 54, 0, 14, 236, 0, 0, 0,
            0, -1);
        // When the shown number changes, blank frame 10 is drawn for one tick before the new
        // digit.
        if (inboundSeconds != cursorRow) {
          gauge.drawFrame(graphics, 10, 35, 253, 0,
              0, 0, 0, -1);
          cursorRow = inboundSeconds;
        } else {
          gauge.drawFrame(graphics, inboundSeconds % 10, 35, 253, 0, 0, 0,
              0, -1);
        }
      } else {
        if ((minutesLeft == 0) && (secondsLeft <= 15)) {
          sprites[19].drawEntryGroup(graphics, 54, 0, 14, 236, 0, 0, 0,
              0, -1);
          if (secondsLeft != cursorRow) {
            gauge.drawFrame(graphics, 10, 35, 253, 0,
                0, 0, 0, -1);
            cursorRow = secondsLeft;
          } else {
            // Two-digit time uses x 27 and 44; single digits are drawn centred at 35.
            gauge.drawFrame(graphics, secondsLeft / 10, 27, 253, 0,
                0, 0, 0, -1);
            gauge.drawFrame(graphics, secondsLeft % 10, 44, 253, 0,
                0, 0, 0, -1);
          }
        } else {
          if ((shotClock <= 8) && (disabledRules[2] == 0)) {
            sprites[19].drawEntryGroup(graphics, 54, 0, 14, 236, 0, 0, 0,
                0, -1);
            if (shotClock != cursorRow) {
              gauge.drawFrame(graphics, 10, 35, 253, 0,
                  0, 0, 0, -1);
              cursorRow = shotClock;
            } else {
              gauge.drawFrame(graphics, shotClock % 10, 35, 253, 0, 0,
                  0, 0, -1);
            }
          }
        }
      }
    }

    if (callAnim >= 0) {
      // While a cell sequence plays, only achievements 7 and 8 survive; any other pending one is
      // dropped.
      if ((announceAnim != 7) && (announceAnim != 8)) {
        announceAnim = -1;
      }

      int pX = callAnim;
      drawAnimatedSprite(13, callAnim, overlayFrame, 120, 160, 0, 0);
      overlayFrame++;
      if (overlayFrame >= sprites[13].getGroupLength(callAnim)) {
        // Remaining count is this side's rosterSizes minus the first 15 lineupMarks slots holding 3.
        // Example: 8 with three such slots gives 5, which fails the pY > 5 test below.
        int pY = rosterSizes[calledPlayer < 5 ? homeTeam : awayTeam];
        for (int j = 0; j < 15; j++) {
          if (lineupMarks[j] == 3) {
            pY--;
          }
        }

        boolean fouledOut = false;
        if (callAnim == 9) {
          popupSequence = 9;
          boxScoreReason = 1;
          if (gameMode == GAME_MODE_THREE_POINT) {
            courtPlayers[0].setState(32);
            courtPlayers[0].subState = 104;
            resetPopupText();
          } else {
            commentPopupOpen = true;
            choosePlayerMessage();
          }

          screenTicks = 50;
          overlayFrame = 0;
          callAnim = -1;
        } else if ((callAnim >= 4) && (callAnim <= 6)
            && (playerStat(19, courtPlayers[calledPlayer].rosterIndex,
            courtPlayers[calledPlayer].team) >= 6) && (pY > 5)) {
          fouledOut = true;
          // Unit indices 0 to 14 are the player side and 15 to 29 the other side. The same offset
          // is used for rosterPlayers and the queue argument.
          addQueueEntry(4,
              courtPlayers[calledPlayer].team
                  ? courtPlayers[calledPlayer].rosterIndex
                  : (courtPlayers[calledPlayer].rosterIndex + 15), 0, 0,
              0);
          courtPlayers[calledPlayer].fouledOut = true;
          rosterPlayers[courtPlayers[calledPlayer].team
              ? courtPlayers[calledPlayer].rosterIndex
              : (courtPlayers[calledPlayer].rosterIndex + 15)].fouledOut = true;
          if (courtPlayers[calledPlayer].team) {
            if (lineupMarks[calledPlayer] == 1) {
              int pZ = 0;
              // Frees the pairing: finds the kind-2 queue entry whose first argument is
              // calledPlayer, clears both paired lineupMarks slots and marks the entry free (kind 0).
              // The slot is then set to 4 whether or not a pair was found.
              while (pZ < 15) {
                if ((bannerQueue[(pZ * 5)] == 2)
                    && (bannerQueue[(pZ * 5) + 1] == calledPlayer)) {
                  int pW = bannerQueue[(pZ * 5) + 2];
                  lineupMarks[pW] = 0;
                  lineupMarks[calledPlayer] = 0;
                  bannerQueue[(pZ * 5)] = 0;
                  break;
                }

                pZ++;
              }
            }

            lineupMarks[calledPlayer] = 4;
          }

          callAnim = 10;
          overlayFrame = 0;
          bannerPhase = 0;
        } else {
          if (callAnim == 10) {
            if (courtPlayers[calledPlayer].team) {
              setFlow(7);
            } else {
              // calledPlayer - 5 + 15 maps slot 5 to unit 15, the first index of the other side.
              int pU = pickBenchSlot(calledPlayer - 5 + 15);
              addQueueEntry(2, calledPlayer - 5 + 15, pU, 0, 0);
              flowPlayer = calledPlayer;
              dispatchAction(calledPlayer, 35);
              lastCall = callAnim;
            }

            overlayFrame = 0;
            callAnim = -1;
          } else {
            flowPlayer = calledPlayer;
            dispatchAction(calledPlayer, 35);
            lastCall = callAnim;
            overlayFrame = 0;
            callAnim = -1;
          }
        }

        // Tests pX, the sequence number saved before callAnim was reassigned above. Sequence 4
        // always passes. Sequences 5 and 6 need the side's teamMatchStats entry to be at least 5 below
        // currentPeriod 4, or at least 4 from currentPeriod 4 up.
        if ((pX >= 4) && (pX <= 6)
            && ((teamMatchStats[25 + currentPeriod
            + (courtPlayers[calledPlayer].team ? 0 : 31)]
            >= ((currentPeriod < 4) ? 5 : 4))
            || (pX == 4))) {
          // Without a win the flow switches and the sequence ends. With a win callAnim stays 10,
          // so sequence 10 plays next.
          if (!fouledOut) {
            setFlow(3);
            callAnim = -1;
          } else {
            fouledOutSlot = calledPlayer;
          }

          overlayFrame = 0;
        }
      }
    } else {
      if (announceAnim >= 0) {
        // In mode 32, or mode 16 while busy, only achievement 14 is allowed to play.
        if ((announceAnim != 14)
            && ((gameMode == 32)
            || ((gameMode == 16) && (tutorialStep != 0)))) {
          announceAnim = -1;
        } else {
          drawAnimatedSprite(14, announceAnim, overlayFrame, 120,
              160, 0, 0);
          overlayFrame++;
          if (overlayFrame >= sprites[14].getGroupLength(announceAnim)) {
            if ((announceAnim == 7) || (announceAnim == 8)) {
              if (gameMode <= 4) {
                boxScoreReason = 2;
                changeScreen(31, 0);
                // The best team is picked once; -1 marks it as not yet computed.
                if (bestPlayer == -1) {
                  bestPlayer = pickBestPlayer(homeTeam, false,
                      gameMode == 4);
                }

                if (gameMode == 4) {
                  int pV = findGameIndex(currentDay, homeTeam);
                  short pU = teamMatchStats[(userTeam == homeTeam
                      ? 0 : 31)];
                  storeScore(pV, pU,
                      teamMatchStats[(userTeam == homeTeam
                          ? 31 : 0)]);
                  playOtherGames(currentDay, homeTeam);
                  playingDay = currentDay;
                  setCurrentDay(currentDay + 1);
                }

                saveOrLoad(true);
              } else if ((gameMode == 16) || (gameMode == GAME_MODE_THREE_POINT)) {
                if (seasonContest || (announceAnim != 8)) {
                  if (seasonContest) {
                    contestWinner = (announceAnim == 7)
                        ? contestPlayer : contestOpponent;
                  }

                  changeScreen(9, 0);
                } else {
                  changeScreen(8, 0);
                  screenId = 51;
                  resetInput();
                }
              }
            }

            announceAnim = -1;
            overlayFrame = 0;
          }
        }
      }
    }

    if (commentPopupOpen) {
      // screenTicks is saved, lowered by 5 only for the visibility test, then restored, so the
      // popup text shows while screenTicks is above 5 and the countdown itself never advances here.
      int pZ = screenTicks;
      screenTicks -= 5;
      if (screenTicks > 0) {
        showItem(-1, 50, 0);
        if (!slideInActive) {
          drawingPopup = true;
          drawTextAt(expandPlaceholders(bannerMessage), 50, 1,
              false);
          drawingPopup = false;
        }
      }

      screenTicks = pZ;
      runScript(50, true);
      // While popupTextDone is false a key press only copies popupNextPage into popupPageStart. Once it is true the
      // banner closes, and in modes up to 4 after sequence 9 the flow advances.
      if (wasKeyPressed(2105360)) {
        if (!popupTextDone) {
          popupPageStart = popupNextPage;
        } else {
          if ((popupSequence == 9) && (gameMode <= 4)) {
            setFlow(1);
          }

          commentPopupOpen = false;
          popupSequence = -1;
        }
      }
    }

    awaitingInput = true;
    if (gameMode < 8) {
      int pU = pickNextEntry();
      if (pU >= 0 && clockMs > 1000L) {
        int pY = 0;
        // packed positions hold x in the low and y in the high 16 bits
        int pPos = packedItemPosition(20, 1);
        short pKind = bannerQueue[pU * 5];
        // Kind-3 entries block input while they show; with no entry, input is always allowed.
        awaitingInput = (pKind != 3);
        // Slide timeline for the queue banner. Phases 0 to 3 sit at offset 50. Phases 4 to 8 rise
        // 12 per tick (50, 38, 26, 14, 2). Phases 9 to 40 hold at 1. Phases 41 to 45 drop again
        // (13 to 61). At 46 the entry is freed and bannerPhase wraps to 0 after the increment below.
        if (bannerPhase < 4) {
          pY = 50;
        } else if ((bannerPhase >= 4) && (bannerPhase <= 8)) {
          pY = 50 - (12 * (bannerPhase - 4));
        } else if ((bannerPhase > 8) && (bannerPhase <= 40)) {
          pY = 1;
        } else if ((bannerPhase > 40) && (bannerPhase < 46)) {
          pY = (12 * (bannerPhase - 40)) + 1;
        } else if (bannerPhase >= 46) {
          pY = 50;
          bannerPhase = -1;
          bannerQueue[pU * 5] = 0;
        }

        drawAnimatedSprite(19, 52, 0L,
            pPos & 0xffff,
            ((pPos & 0xffff0000) >> 16)
                + pY, 0, 0);
        bannerPhase++;
        if (pY != 0) {
          int pX = (userTeam == homeTeam) ? awayTeam
              : homeTeam;
          int pW = userTeam;
          int pV;
          int secondScore;
          int firstScoreIndex = (userTeam == homeTeam) ? 31 : 0;
          int secondScoreIndex = (userTeam == homeTeam) ? 0 : 31;
          // Before phase 20 the old HUD values are shown. From phase 20 the new teamMatchStats values
          // are shown and copied into shownScoreA and shownScoreB, so the score change lands mid-banner.
          if (bannerPhase < 20) {
            pV = ((userTeam == homeTeam) ? shownScoreB : shownScoreA);
            secondScore = ((userTeam == homeTeam) ? shownScoreA : shownScoreB);
          } else {
            pV = teamMatchStats[firstScoreIndex];
            secondScore = teamMatchStats[secondScoreIndex];
            shownScoreA = teamMatchStats[0];
            shownScoreB = teamMatchStats[31];
            lastScoringTeam = -1;
          }

          int pPos2 = packedItemPosition(20, 2);
          drawTextAtPosition(
              teamNames[pX * 3 + 1],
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
          drawTextAtPosition(
              teamNames[pW * 3 + 1],
              20, 3,
              pPos3 & 0xffff,
              pY
                  + ((pPos3 & 0xffff0000) >> 16),
              false);
          int pPos5 = packedItemPosition(20, 5);
          drawTextLine(new StringBuffer().append(
              "").append(secondScore).toString(),
              pPos5 & 0xffff,
              pY + ((pPos5 & 0xffff0000) >> 16),
              20512);
          int pPos7 = packedItemPosition(20, 7);
          drawTextLine(new StringBuffer().append(
              "").append(shotClock).toString(),
              pPos7 & 0xffff,
              pY + ((pPos7 & 0xffff0000) >> 16),
              24608);
          Object pR = null;
          // lastScoringTeam is reset to -1 from phase 20 on (set just above in the same frame), so
          // this flash actually plays only in phases 17 to 19, frames 1 to 3. The clip is restored
          // to the full 240x320 screen right after.
          if ((bannerPhase > 16) && (bannerPhase < 24) && (lastScoringTeam != -1)) {
            int pQ = 0;
            if (userTeam == homeTeam) {
              pQ = (lastScoringTeam == 1) ? 14 : 15;
            } else {
              pQ = (lastScoringTeam == 1) ? 15 : 14;
            }

            int pP = packedItemPosition(20, pQ);
            int pSize = packedItemSize(20, pQ);
            graphics.setClip(
                pP & 0xffff,
                (pP & 0xffff0000) >> 16,
                pSize & 0xffff,
                (pSize & 0xffff0000) >> 16);
            drawSprite(-1, bannerPhase - 16, 20, pQ + 2);
            graphics.setClip(0, 0, 240, 320);
          }

          if (pKind == 1) {
            int pP = packedItemPosition(20, 8);
            // Difficulties above 4 share message 432.
            drawTextAtPosition(messages[428 + (currentPeriod <= 4 ? currentPeriod : 4)],
                20, 8,
                pP & 0xffff,
                ((pP & 0xffff0000) >> 16) + pY,
                false);
            int pQ = packedItemPosition(20, 9);
            drawTextLine(clockText,
                pQ & 0xffff,
                ((pQ & 0xffff0000) >> 16) + pY,
                24576);
          } else if (pKind == 3) {
            int pL = lineupOrder[bannerQueue[(pU * 5) + 1]];
            int pK = lineupOrder[bannerQueue[(pU * 5) + 2]];
            // Names come from matchTeamData[0] for units below 15 and matchTeamData[1] otherwise, with the
            // index rebased by 15. Each table holds big-endian 16-bit entries from byte 12, so
            // unit 17 reads bytes 16 and 17 of matchTeamData[1].
            int pJ = (pL < 15) ? 1 : 0;
            int pP = packedItemPosition(20, 10);
            drawAnimatedSprite(19, 31, frameTick,
                pP & 0xffff,
                ((pP & 0xffff0000) >> 16)
                    + pY,
                0, 0);
            int pQ = packedItemPosition(20, 12);
            drawTextLine(playerNames[readUShortBE(
                matchTeamData[(pJ != 0) ? 0 : 1],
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
            drawTextLine(playerNames[readUShortBE(
                matchTeamData[(pJ != 0) ? 0 : 1],
                12 + (2 * (pK - ((pJ != 0) ? 0 : 15))))],
                pN & 0xffff,
                ((pN & 0xffff0000) >> 16)
                    + pY,
                2);
          } else if (pKind == 4) {
            int pN;
            int pJ = ((pN = bannerQueue[(pU * 5) + 1]) < 15)
                ? 1 : 0;
            int pP = packedItemPosition(20, 10);
            drawTextLayout(new StringBuffer().append(playerNames[readUShortBE(
                matchTeamData[(pJ != 0) ? 0 : 1],
                12 + (2 * (lineupOrder[pN] - ((pJ != 0)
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
            pO = bannerQueue[(pU * 5) + 1];
            pN = bannerQueue[(pU * 5) + 2];
            pM = bannerQueue[(pU * 5) + 3];
            pL = bannerQueue[(pU * 5) + 4];
            pK = (pO < 15) ? 1 : 0;
            String bannerText;
            bannerText = (pKind == 5)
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
              bannerText = new StringBuffer()
                  .append(playerNames[readUShortBE(
                      matchTeamData[(pK
                          != 0) ? 0 : 1],
                      12 + (2 * (lineupOrder[pO] - ((pK
                          != 0) ? 0 : 15))))])
                  .append(bannerText).append(pN).toString();
              // The extra name and amount are appended only when the fourth argument is positive.
              if (pL > 0) {
                bannerText = new StringBuffer().append(bannerText).append(" ").append(
                    messages[statMessageIds[pM]]).append(
                    " ").append(pL).toString();
              }

              int pP = packedItemPosition(20, 10);
              drawTextLayout(bannerText,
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
          && ((courtPlayers[focusUnit].controlMarker == 2)
          || (courtPlayers[focusUnit].controlMarker == 131072))) {
        sprites[19].drawEntryGroup(graphics, 55, 0, 134, 304, 0, 0, 0,
            0, -1);
        // Bar start moves right as guardLevel falls. Example: baseSpeed 100, guardLevel 25 gives
        // x = 134 + 78 = 212 inside the 104-pixel track.
        setClipRect(graphics, 134 + ((Fighter.baseSpeed
                - courtPlayers[focusUnit].guardLevel) * 104) / Fighter.baseSpeed,
            304, 104, 16);
        sprites[19].drawEntryGroup(graphics, 56, 0, 134, 304, 0, 0, 0,
            0, -1);
        setClipRect(graphics, 0, 0, 240, 320);
        drawTextLine(playerNames[readUShortBE(matchTeamData[0],
            12 + (courtPlayers[focusUnit].groupIndex * 2))],
            186, 307, 16);
      }
    }

    if ((stageResultFrame >= 0) && (announceAnim == -1) && (tutorialStep == 0)) {
      // Values from 1000 play frames of group 15 indexed from 1000. Lower values play group 13
      // first, then hold on the results screen.
      if (stageResultFrame >= 1000) {
        if ((stageResultFrame - 1000) >= sprites[22].getGroupLength(15)) {
          stageResultFrame = -1;
        } else {
          drawSprite(15, stageResultFrame - 1000, 48, 0);
          stageResultFrame++;
        }
      } else if (stageResultFrame >= sprites[22].getGroupLength(13)) {
        drawSprite(14, 0, 48, 0);
        runScript(48, false);
        drawTextAt(courtPlayers[0].subState != 113
            ? playerNames[contestPlayer]
            : playerNames[contestOpponent], 48, 7, false);
        // Result fields appear staggered by counter value: counts at 15, 20 and 25, bonus at 30.
        // If group 13 is longer than these, they all appear together.
        if (stageResultFrame >= 30) {
          // Two digits sit at x 200 and 217; a single digit is centred at 208.
          if (Fighter.dunkScore >= 10) {
            sprites[10].drawFrame(graphics, Fighter.dunkScore / 10, 200,
                291, 0, 0, 0, 0, 0);
            sprites[10]
                .drawFrame(graphics, Fighter.dunkScore % 10, 217, 291, 0, 0, 0, 0, 0);
          } else {
            sprites[10]
                .drawFrame(graphics, Fighter.dunkScore % 10, 208, 291, 0, 0, 0, 0, 0);
          }
        }

        if (stageResultFrame >= 15) {
          drawTextAt(new StringBuffer().append(
              "").append(Fighter.stageCounts[12]
              + Fighter.stageCounts[15]).toString(),
              48, 2, false);
        }

        if (stageResultFrame >= 20) {
          drawTextAt(new StringBuffer().append("").append(
              Fighter.stageCounts[13]).toString(), 48, 4,
              false);
        }

        if (stageResultFrame >= 25) {
          drawTextAt(new StringBuffer().append("").append(
              Fighter.stageCounts[14]).toString(), 48, 6,
              false);
        }

        stageResultFrame++;
      } else {
        drawSprite(13, stageResultFrame, 48, 0);
        stageResultFrame++;
      }
    }

    drawPopup();
  }

  private static void drawPopup() {
    if (popupValue >= 0) {
      runScript(54, true);
      if (!slideInActive) {
        // Below 10 uses message 349, 10 to 29 uses 350, 30 and up uses 0.
        drawTextAt(messages[popupValue < 10 ? 349
            : (popupValue >= 30) ? 0 : 350], 54, 3,
            false);
      }
    }
  }

  /**
   * -1 always clears. While achievement 7 or 8 plays, or sequence 9 plays, only 7 or 8 may replace
   * it; everything else is ignored. An accepted request restarts the frame counter.
   */
  public static void playAnnouncement(int announcement) {
    if (announcement == -1) {
      announceAnim = announcement;
    } else if ((announceAnim == 7) || (announceAnim == 8) || (
        (callAnim == 9) && (announcement != 7) && (announcement != 8))) {
    } else {
      announceAnim = announcement;
      overlayFrame = 0;
    }
  }

  private static void drainPowerMeters() {
    int firstSide = 0;
    int secondSide = 1;
    if (!courtPlayers[0].isRightSide) {
      firstSide = 1;
      secondSide = 0;
    }

    // Each side's effect is laid out only every third tick. The side on the left is handled first,
    // chosen by isRightSide of unit 0.
    if (!powerActive[firstSide] || (frameTick % 3 != 0)) {
    } else {
      changeMeter(firstSide == 0, -1);
    }

    if (!powerActive[secondSide] || (frameTick % 3 != 0)) {
    } else {
      changeMeter(secondSide == 0, -1);
    }

    setClipRect(graphics, 0, 0, 240, 320);
  }

   // Adjusts a side's power meter; filling or emptying it refreshes that side's five fighters.
   static void changeMeter(boolean player, int delta) {
      if (!metersEnabled) {
         return;
      } else if (screenId == 5 && (clockRunning || delta >= 0)) {
         // The player uses meter slot 0 and fighters 0 to 4. The rival uses slot 1 and fighters 5
         // to 9.
         int slot = player ? 0 : 1;
         int start = player ? 0 : 5;
         int end = player ? 4 : 9;
         // While the meter is not yet full, changes move it within 0..100. Reaching 100 locks it
         // full and refreshes that side's fighters once.
         if (!powerActive[slot]) {
            powerMeters[slot] += delta;
            if (powerMeters[slot] >= 100) {
               powerMeters[slot] = 100;
               powerActive[slot] = true;

               for (int k = start; k <= end; k++) {
                  courtPlayers[k].refreshPowerState();
               }
            } else if (powerMeters[slot] < 0) {
               powerMeters[slot] = 0;
            }
         } else if (delta < 0) {
            powerMeters[slot] += delta;
            if (powerMeters[slot] <= 0) {
               powerMeters[slot] = 0;
               powerActive[slot] = false;

               for (int k = start; k <= end; k++) {
                  courtPlayers[k].refreshPowerState();
               }
            }
         }
      }
   }

   /**
    * Starts a new phase by clearing the press counters. Phase 0 keeps the previous timingWindow.
    */
   static void setShotMeter(int phase) {
      timingPhase = phase;
      releaseResult = 0;
      chargeTicks = 0;
      blinkTimer = 0;
      releaseTimer = 0;
      if (timingPhase == 0) {
         return;
      } else {
         // timingWindow must stay at 15 or above, because updateShotMeter indexes chargeWindowLows and
         // chargeWindowHighs with timingWindow - 15.
         timingWindow = timingPhase == 3
            ? (gameMode != 64 ? (Fighter.modeFlag == 1 && flagK ? 15 : 17) : 21)
            : 15 + windowOffset;
      }
   }

   /**
    * Holding key 256 charges chargeTicks, and releasing it judges the charge. A value strictly
    * between chargeWindowLows and chargeWindowHighs for the slot gives releaseResult 1, and anything else gives
    * releaseResult 2 and starts missTimer.
    */
   static void updateShotMeter() {
      if (timingPhase == 1 || timingPhase == 2) {
         if (!isKeyHeld(256)) {
            if (releaseResult == 0) {
               // Release undoes the last frame's increment, so a charge that read 8 while held is
               // judged as 7.
               if (chargeTicks > 0) {
                  chargeTicks--;
               }

               releaseResult = chargeTicks > chargeWindowLows[timingWindow - 15] && chargeTicks < chargeWindowHighs[timingWindow - 15] ? 1 : 2;
               if (releaseResult == 2) {
                  missTimer = 3;
               }

               // releaseTimer then counts down from 4 over the following frames.
               releaseTimer = 4;
            }

            Fighter.shotMeterState = -1;
         }

         // The window test here mirrors the release test, so shotMeterState 2 shows exactly when a
         // release would give releaseResult 1.
         if (isKeyHeld(256)) {
            if (releaseResult == 0) {
               chargeTicks++;
               Fighter.shotMeterState = chargeTicks > chargeWindowLows[timingWindow - 15] && chargeTicks < chargeWindowHighs[timingWindow - 15] ? 2 : 1;
            }

            // Holding to 16 forces the out-of-window result and pins chargeTicks at 15.
            if (chargeTicks >= 16) {
               missTimer = 3;
               Fighter.shotMeterState = -1;
               releaseResult = 2;
               releaseTimer = 4;
               chargeTicks = 15;
            }
         }

         if (releaseTimer > 0) {
            releaseTimer--;
         }
      }
   }

   private static void updatePracticeMenu() {
      runScript(53, true);
      if (wasKeyPressed(1048576)) {
         changeScreen(19, 0);
      } else if (wasKeyPressed(2105360)) {
         savedGameMode = -1;
         // cursorIndex 0 and 1 reassign gameMode below. Any other round keeps 16 with no cursor
         // setup.
         gameMode = cursorIndex == 0 ? 32 : 16;
         if (cursorIndex == 0) {
            gameMode = 32;
            homeTeam = 0;
            awayTeam = 1;
            userIsHome = true;
         } else if (cursorIndex == 1) {
            gameMode = 16;
            tutorialStep = 13;
            contestPlayer = pickOpponent(1);
            homeTeam = teamOfPlayer(contestPlayer);

            // Rerolls until awayTeam differs from homeTeam, so the two picks are never the same.
            do {
               awayTeam = Entity.randomRange(0, 30);
            } while (homeTeam == awayTeam);

            userIsHome = true;
         }

         changeScreen(25, 0);
      } else {
         moveCursorVertical();
      }
   }

   private static void updateTutorialOffer() {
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
      if (wasKeyPressed(2105360)) {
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
         // The finished selection is stashed in savedTeam, savedRivalTeam and savedFlipped, and the mode in
         // savedGameMode, before gameMode may be replaced by 32. A savedGameMode other than -1 later
         // enables the skip key in updateTutorial.
         if (cursorIndex == 0) {
            savedTeam = homeTeam;
            savedRivalTeam = awayTeam;
            savedGameMode = gameMode;
            savedFlipped = userIsHome;
            if (gameMode == 16) {
               tutorialStep = 13;
            } else {
               gameMode = 32;
               homeTeam = 0;
               awayTeam = 1;
               userIsHome = true;
            }
         }

         changeScreen(25, 0);
         Sound.playEffect(13);
      }

      // Runs on the confirm frame too, after changeScreen.
      moveCursorVertical();
   }

   // Enters the given scene step and marks the fighters it involves for refresh.
   private static void startTutorialStep(int scene, int target) {
      screenTicks = 0;
      tutorialStep = scene;
      stepCleared = false;
      int refreshTarget = 0;
      int refreshAll = 0;
      int refreshOthers = 0;
      if (tutorialStep == 1) {
         refreshAll = 1;
      } else if (tutorialStep == 2) {
         refreshTarget = 1;
         Fighter.controlFlags &= -2;
         Fighter.controlFlags &= -3;
      } else if (tutorialStep == 3) {
         refreshTarget = 1;
         Fighter.controlFlags &= 0;
         Fighter.controlFlags |= 1;
      } else if (tutorialStep == 4) {
         refreshOthers = 1;
         Fighter.controlFlags &= -2;
         Fighter.controlFlags |= 2;
         Fighter.controlFlags &= -9;
         Fighter.controlFlags &= -33;
      } else if (tutorialStep == 5) {
         refreshTarget = 1;
         Fighter.controlFlags |= 8;
      } else if (tutorialStep == 6) {
         courtPlayers[target].visible = true;
         refreshOthers = 1;
         Fighter.controlFlags |= 32;
         Fighter.controlFlags &= -9;
      } else if (tutorialStep == 7) {
         refreshOthers = 1;
         Fighter.controlFlags &= -33;
      } else if (tutorialStep == 9) {
         refreshAll = 1;
         courtPlayers[5].driveToBasket();
      } else if (tutorialStep == 10) {
      } else if (tutorialStep == 11) {
         courtPlayers[0].setAnimation(185, courtPlayers[0].facing);
         Fighter.comboStep = 0;
         Fighter.lobTick = 0;
         Fighter.lobCalled = false;
         Fighter.controlFlags &= -2;
         refreshOthers = 1;
      } else if (tutorialStep == 12) {
         refreshTarget = 1;
         refreshOthers = 1;
      } else if (tutorialStep == 14) {
         refreshTarget = 1;
      }

      if (refreshAll != 0) {
         for (int j = 0; j <= 9; j++) {
            courtPlayers[j].visible = true;
         }

         ball.visible = true;
      }

      if (refreshTarget != 0) {
         courtPlayers[target].visible = true;
         // Refreshed fighters show animation 1 when hasBall, otherwise 0.
         courtPlayers[target].setAnimation(courtPlayers[target].hasBall ? 1 : 0, courtPlayers[target].facing);
      }

      if (refreshOthers != 0) {
         for (int j = 0; j <= 9; j++) {
            if (j != target) {
               courtPlayers[j].visible = true;
               courtPlayers[j].setAnimation(courtPlayers[j].hasBall ? 1 : 0, courtPlayers[j].facing);
            }
         }
      }
   }

   /**
    * Sets stepCleared as well, so the current step moves from waiting for input to waiting for fighters
    * to settle.
    */
   private static void finishTutorialPrompt() {
      stepCleared = true;

      for (int i = 0; i <= 9; i++) {
         courtPlayers[i].visible = false;
      }

      ball.visible = false;
   }

   /**
    * tutorialStep is the step number. With stepCleared false the step waits for its prompt input, and with
    * stepCleared true it waits for fighters to finish before calling startTutorialStep for the next step. Each
    * advance marks fighter 2 dirty first.
    */
   private static void updateTutorial() {
      clockRunning = false;
      int promptAnswered = 0;
      if (tutorialStep == 0) {
         if (ball.step != 0) {
            courtPlayers[2].visible = true;
            showStepText = true;
            startTutorialStep(1, 0);
         }
      } else if (tutorialStep == 1) {
         if (!stepCleared && wasKeyPressed(8208)) {
            promptAnswered = 1;
         } else if (stepCleared && courtPlayers[1].flags == 0 && courtPlayers[1].hasBall) {
            courtPlayers[2].visible = true;
            startTutorialStep(2, 1);
         }
      } else if (tutorialStep == 2) {
         courtPlayers[1].visible = false;
         if (!stepCleared) {
            if (courtPlayers[1].posX > 92160) {
               promptAnswered = 1;
            }
         } else {
            courtPlayers[2].visible = true;
            startTutorialStep(3, 1);
         }
      } else if (tutorialStep == 3) {
         if (!stepCleared && wasKeyPressed(8208)) {
            promptAnswered = 1;
         } else if (stepCleared && courtPlayers[0].flags == 0 && courtPlayers[0].hasBall) {
            courtPlayers[2].visible = true;
            startTutorialStep(4, 0);
         }
      } else if (tutorialStep == 4) {
         if (!stepCleared && ball.hasFlag(36)) {
            promptAnswered = 1;
            showStepText = false;
         } else if (stepCleared && courtPlayers[5].flags == 0 && courtPlayers[5].hasBall && courtPlayers[5].posX < 73920) {
            courtPlayers[2].visible = true;
            showStepText = true;
            startTutorialStep(5, 5);
         }
      } else if (tutorialStep == 5) {
         if (!stepCleared && courtPlayers[0].animId == 159) {
            courtPlayers[0].attackCode = -1;
            stepCleared = true;
         } else if (stepCleared) {
            courtPlayers[2].visible = true;
            startTutorialStep(6, 5);
         }
      } else if (tutorialStep == 6) {
         if (!stepCleared) {
            if (wasKeyPressed(8208) && !slideInActive) {
               courtPlayers[0].visible = false;
            }

            if (courtPlayers[0].hasBall) {
               promptAnswered = 1;
               showStepText = false;
            }
         } else if (stepCleared) {
            // Sends fighters 0, 1 and 2 to fixed spots with state 19. Step 7 follows only once
            // fighter 0 reports ready.
            if (courtPlayers[0].hasBall && courtPlayers[0].flags == 0) {
               courtPlayers[0].setState(19);
               courtPlayers[0].targetX = 153720;
               courtPlayers[0].targetY = 55808;
               courtPlayers[0].ready = false;
               courtPlayers[1].setState(19);
               courtPlayers[1].targetX = 110400;
               courtPlayers[1].targetY = 48960;
               courtPlayers[1].ready = false;
               courtPlayers[2].setState(19);
               courtPlayers[2].targetX = 110400;
               courtPlayers[2].targetY = 62400;
               courtPlayers[2].ready = false;
            } else if (courtPlayers[0].flags == 19 && courtPlayers[0].ready) {
               courtPlayers[2].visible = true;
               showStepText = true;
               startTutorialStep(7, 0);
               courtPlayers[0].setState(0);
            }
         }
      } else if (tutorialStep == 7) {
         if (!stepCleared && isKeyHeld(256)) {
            courtPlayers[0].visible = false;
            ball.visible = false;
         }

         if (ball.isGoingIn()) {
            stepCleared = true;
            showStepText = false;
         }

         if (stepCleared) {
            if (ball.hasFlag(4096)) {
               courtPlayers[5].visible = false;
               courtPlayers[6].visible = false;
            }

            if (courtPlayers[6].posX < 92160) {
               courtPlayers[6].visible = true;
               courtPlayers[6].setAnimation(0, courtPlayers[6].facing);
            }

            if (courtPlayers[5].posX < 73920 && courtPlayers[5].hasBall && courtPlayers[5].flags == 0) {
               courtPlayers[5].visible = true;
               courtPlayers[6].visible = true;
               courtPlayers[5].setAnimation(1, courtPlayers[5].facing);
               courtPlayers[6].setAnimation(0, courtPlayers[6].facing);
               courtPlayers[0].attackCode = -1;
               Fighter.roundOver = true;
               if (courtPlayers[0].animId == 159) {
                  courtPlayers[2].visible = true;
                  showStepText = true;
                  startTutorialStep(9, 0);
               }
            }
         }
      } else if (tutorialStep == 9) {
         // holdStill is set every frame until the prompt is answered.
         if (!stepCleared) {
            courtPlayers[5].holdStill = 1;
            if (wasKeyPressed(256) && !slideInActive) {
               courtPlayers[0].visible = false;
               courtPlayers[5].visible = false;
               ball.visible = false;
               stepCleared = true;
               showStepText = false;
            }
         } else if (courtPlayers[0].hasBall && courtPlayers[0].flags == 0) {
            courtPlayers[1].visible = false;
            courtPlayers[5].visible = true;
            courtPlayers[5].setAnimation(0, courtPlayers[5].facing);
            courtPlayers[0].setState(19);
            courtPlayers[0].targetX = 159420;
            courtPlayers[0].targetY = 55680;
            courtPlayers[0].ready = false;
            stepLatch = false;
         } else if (courtPlayers[0].ready && courtPlayers[0].hasBall && !stepLatch) {
            // Only with the ball the first branch saw: an inbound's walk (state 19) leaves player 0
            // ready too. stepLatch then tells the last branch that players 1 and 2 were sent.
            courtPlayers[1].setState(19);
            courtPlayers[1].targetX = 121800;
            courtPlayers[1].targetY = 48960;
            courtPlayers[1].ready = false;
            courtPlayers[2].setState(19);
            courtPlayers[2].targetX = 121800;
            courtPlayers[2].targetY = 62400;
            courtPlayers[2].ready = false;
            courtPlayers[2].visible = false;
            stepLatch = true;
         } else if (stepLatch && courtPlayers[0].ready && courtPlayers[1].ready && courtPlayers[2].ready) {
            stepLatch = false;
            showStepText = true;
            startTutorialStep(10, 0);
         }
      } else if (tutorialStep == 10) {
         if (!stepCleared) {
            // Toggles the target between fighters 1 and 2. An attack is accepted only after at
            // least one toggle has set stepLatch.
            if (wasKeyPressed(262144) && !slideInActive) {
               Fighter.controlFlags |= 1;
               courtPlayers[0].targetIndex = courtPlayers[0].targetIndex == 1 ? 2 : 1;
               courtPlayers[1].visible = false;
               courtPlayers[1].setState(-1);
               courtPlayers[2].visible = false;
               courtPlayers[2].setState(-1);
               stepLatch = true;
            } else if (wasKeyPressed(8208) && !slideInActive && stepLatch) {
               // The chosen target index is kept in passReceiver, and the settle check below
               // watches that fighter.
               passReceiver = courtPlayers[0].targetIndex;
               courtPlayers[0].tutorialPass();
               ball.visible = false;
               stepCleared = true;
               showStepText = false;
               stepLatch = false;
            }
         } else if (courtPlayers[passReceiver].hasBall && courtPlayers[passReceiver].flags == 0) {
            Fighter.controlFlags &= -2;
            courtPlayers[0].targetIndex = -1;
            courtPlayers[1].visible = false;
            courtPlayers[1].facing = 0;
            courtPlayers[1].waitInPlace();
            courtPlayers[2].visible = false;
            courtPlayers[2].facing = 0;
            courtPlayers[2].waitInPlace();
            courtPlayers[5].visible = true;
            courtPlayers[5].waitInPlace();
            courtPlayers[6].visible = true;
            courtPlayers[6].waitInPlace();
            // stepLatch is reused to send fighter 0 back only once. It is cleared again when step
            // 11 starts.
            if (!stepLatch) {
               courtPlayers[0].setState(19);
               courtPlayers[0].targetX = 159420;
               courtPlayers[0].targetY = 55680;
               courtPlayers[0].ready = false;
               courtPlayers[0].faceBasket();
               stepLatch = true;
            }

            if (courtPlayers[0].ready) {
               showStepText = true;
               startTutorialStep(11, 0);
               stepLatch = false;
            }
         }
      } else if (tutorialStep == 11) {
         // Input counts only while Fighter.lobTick is 5 or 6, or 14 or 15.
         if (!stepCleared && wasKeyPressed(8208) && (Fighter.lobTick >= 5 && Fighter.lobTick <= 6 || Fighter.lobTick >= 14 && Fighter.lobTick <= 15)) {
            stepCleared = true;
            Fighter.lobCalled = true;
            Fighter.controlFlags |= 1;
            courtPlayers[passReceiver].visible = false;
            courtPlayers[passReceiver].targetIndex = 0;
            courtPlayers[passReceiver].tutorialPass();
         }

         if (courtPlayers[0].flags == 15) {
            courtPlayers[0].visible = false;
         }

         if (stepCleared && ball.hasFlag(4096) && courtPlayers[0].flags == 0) {
            startTutorialStep(12, 0);
            changeScreen(21, 0);
         }
      } else if (tutorialStep == 13) {
         showStepText = true;
         if (courtPlayers[0].subState == 109 || courtPlayers[0].subState == 110) {
            // The + binds before <<, so this is (takeOffMarkXs + 30) << 8. For an entry of 100 the
            // bound is 130 << 8 = 33280 in posX units.
            if (courtPlayers[0].posX < takeOffMarkXs[Fighter.stageIndex] + 30 << 8) {
               stepCleared = false;
               // stepCleared reflects dunkCharge each frame while inside the bound. Step 14 begins only
               // once fighter 0 is also past (entry - 15) << 8.
               if (Fighter.dunkCharge >= 50) {
                  stepCleared = true;
                  if (courtPlayers[0].posX > takeOffMarkXs[Fighter.stageIndex] - 15 << 8) {
                     startTutorialStep(14, 0);
                     screenTicks = 100;
                  }
               }
            } else {
               stepCleared = true;
            }
         }
      } else if (tutorialStep == 14) {
         showStepText = true;
         if (!stepCleared && isKeyHeld(256)) {
            courtPlayers[0].visible = false;
         }

         if (ball.isGoingIn()) {
            stepCleared = true;
            showStepText = false;
         } else if (ball.hasFlag(4104)) {
            showStepText = false;
         }

         if (stepCleared && ball.hasFlag(4096) && courtPlayers[0].flags == 33) {
            startTutorialStep(12, 0);
            changeScreen(21, 0);
         }
      }

      if (promptAnswered != 0) {
         finishTutorialPrompt();
      }

      // After a round-0 results screen, a key press skips the rest of the walkthrough.
      if (savedGameMode != -1 && tutorialStep != 12) {
         if (flowState == 0) {
            if (wasKeyPressed(1048576)) {
               screenId = 21;
            }
         }
      }
   }

   private static void drawTutorialOverlay() {
      if ((gameMode == 32 || gameMode == 16 && tutorialStep != 0) && flowState == 0) {
         if (showStepText && tutorialStep != 12) {
            showItem(-1, 21, 0);
            screenTicks++;
            // Step text starts at 198 for step 1. Steps 7, 13 and 14 show the next entry once
            // their condition is met.
            int num = 198 + tutorialStep - 1;
            if ((tutorialStep == 7 || tutorialStep == 14) && chargeTicks >= 1
               || (tutorialStep == 13 && Fighter.dunkCharge >= 50 && courtPlayers[0].posX < takeOffMarkXs[Fighter.stageIndex] + 30 << 8)) {
               num++;
            }

            if (!slideInActive) {
               drawTextAt(messages[num], 21, 1, false);
               if (tutorialStep == 2) {
                  drawAnimatedSprite(19, 48, playTicks, 223, 160, 0, 0);
                  drawAnimatedSprite(19, 48, playTicks, 223, 190, 0, 0);
                  drawAnimatedSprite(19, 48, playTicks, 223, 220, 0, 0);
               }
            }
         } else if (tutorialStep == 12) {
            // Step 12 shows the closing popup and leaves for screen 21 when showMessage reports
            // true.
            if (showMessage(-1)) {
               screenId = 21;
            }
         }

         if (savedGameMode != -1 && tutorialStep != 12) {
            showItem(-1, 21, 5);
            drawScriptItem(21, 6);
         }
      }

      if (gameMode == GAME_MODE_THREE_POINT) {
         if (courtPlayers[0].subState == 0 && flowState == 0) {
            showMessage(275);
         } else if (courtPlayers[0].subState == 104
            && courtPlayers[0].countdown == 0
            && (ball.countdown > 30 || ball.hasFlag(1) && !ball.hasFlag(4) && !ball.hasFlag(32))) {
            // Chooses between two messages by whether teamMatchStats[0] reached the stage maximum.
            showMessage(teamMatchStats[0] >= Fighter.threePointTargets[contestLevel] ? 276 : 277);
         } else if (courtPlayers[0].subState == 99) {
            runScript(55, true);
            if (!slideInActive) {
               drawTextAt(messages[255 + contestLevel], 55, 5, false);
            }
         }
      } else if (gameMode == 16) {
         if (courtPlayers[5].subState == 0 && flowState == 0) {
            showMessage(278);
         } else if (courtPlayers[0].subState == 112 && courtPlayers[0].countdown == 90) {
            showMessage(Fighter.scores[0] > Fighter.scores[1] ? 279 : 280);
         } else if (courtPlayers[5].subState == 108) {
            runScript(55, true);
            if (!slideInActive) {
               drawScriptItem(55, 4);
               drawTextAt(playerNames[contestPlayer], 55, 2, false);
               drawTextAt(playerNames[contestOpponent], 55, 3, false);
            }
         }
      }
   }

   private static boolean showMessage(int msg) {
      // screenTicks is lowered by 5 for the visibility test and then restored, so the popup appears
      // five ticks after the counter starts. -1 draws with null text.
      int savedCounter = screenTicks;
      screenTicks -= 5;
      if (screenTicks > 0) {
         showItem(-1, 21, 2);
         if (!slideInActive) {
            drawingPopup = true;
            drawTextAt(msg == -1 ? null : expandPlaceholders(msg), 21, 3, false);
            drawingPopup = false;
         }
      }

      screenTicks = savedCounter;
      runScript(21, true);
      boolean result = false;
      // Until popupTextDone is set, a press only copies popupNextPage into popupPageStart. True is returned only for
      // a press after popupTextDone.
      if (wasKeyPressed(8208)) {
         if (popupTextDone) {
            result = true;
         } else {
            popupPageStart = popupNextPage;
         }
      }

      return result;
   }

   static void resetPopupText() {
      popupPageStart = 0;
      popupNextPage = 0;
      popupTextDone = false;
      screenTicks = 0;
   }

   private static void choosePlayerMessage() {
      if (boxScoreReason == 1) {
         resetPopupText();
         bannerMessage = 269;
         // teamMatchStats holds two halves starting at 0 and 31. userIsHome decides which half is the
         // player's.
         int firstOff = userIsHome ? 0 : 31;
         int secondOff = userIsHome ? 31 : 0;
         int roll = Entity.randomRange(0, 3);
         // Only the first entry of each half is compared. A tie keeps 269.
         if (teamMatchStats[firstOff + 0] > teamMatchStats[secondOff + 0]) {
            // A lead of more than 15 gives 264 or 265, so 50 against 30 picks one of those. 40
            // against 30 gives 266 + roll.
            if (teamMatchStats[firstOff + 0] > teamMatchStats[secondOff + 0] + 15) {
               bannerMessage = roll == 0 ? 264 : 265;
            } else {
               bannerMessage = 266 + roll;
            }
         } else if (teamMatchStats[firstOff + 0] < teamMatchStats[secondOff + 0]) {
            // A deficit of more than 15 gives 273 or 274. A closer deficit gives 270 + roll.
            if (teamMatchStats[firstOff + 0] < teamMatchStats[secondOff + 0] - 15) {
               bannerMessage = roll == 0 ? 273 : 274;
            } else {
               bannerMessage = 270 + roll;
            }
         }
      }
   }

   private static void clearScreen() {
      fullRedraw = true;
      // Repaints the whole 240 by 320 area and sets fullRedraw.
      setClipRect(graphics, 0, 0, 240, 320);
      fillBox(0, 0, 0, 240, 320);
   }

   static void setFlow(int flow) {
      flowState = flow;
      flowTicks = 0;
      pauseAllowed = false;
      // In effect, the sound plays only for flows 2, 5 and 6, and not in modes 8 or 16.
      if (flow != 4 && (flow == 6 || flow == 2 || flow == 5) && gameMode != GAME_MODE_THREE_POINT && gameMode != 16) {
         Sound.playMusic(8, false);
      }
   }
  private static void runFlowStep() {
    if (flowState != 0) {
      if (flowState == 4) {
        Sound.playMusic(3, true);
        // The skip input counts only once the opening animation is over, when introStage is past 0.
        if (wasKeyPressed(1048576) && introStage != 0) {
          Sound.stopMusic();
          setFlow(5);
        }

        if (introStage == 0) {
          if (introFrame < 34) {
            int frame = introFrame;
            // Frames climb to 24, then hold at 23 until introFrame reaches 34.
            if (introFrame > 24) {
              frame = 23;
            }

            drawAnimatedSprite(37, 0, frame, 120, 160, 0, 0);
            drawAnimatedSprite(37, 1, frame, 120, 160, 0, 0);
          } else if (introFrame < 42) {
            drawAnimatedSprite(37, 2, introFrame - 34, 120, 160, 0, 0);
          } else if (introFrame < 50) {
            fillBox(0, 0, 0, 240, 320);
          } else {
            fillBox(0, 0, 0, 240, 320);
            introFrame = -1;
            ++introStage;
          }

          ++introFrame;
          // Reaching 42 ends this phase after the second animation's 8 frames (34 to 41). The next
          // phase starts with introFrame at -1.
          if (introFrame == 42) {
            introFrame = -1;
            ++introStage;
          }
        } else if (introStage == 1) {
          courtPlayers[introFocus].render(graphics, false);
          boolean allArrived = true;

          for (int i = 0; i < 10; ++i) {
            if (courtPlayers[i].moveTo(courtPlayers[i].targetX, courtPlayers[i].targetY, courtPlayers[i].step, 1) != 0) {
              allArrived = false;
            } else if (courtPlayers[i].animId < 195 || courtPlayers[i].animId > 198) {
              courtPlayers[i].setAnimation(195 + Entity.randomRange(0, 4), courtPlayers[i].facing);
            }
          }

          if (allArrived) {
            ++introStage;
            introFrame = 23;
          }

          drawFilledRect(0, -1, 0, 286, 240, 34);
        } else if (introStage == 2) {
          drawFilledRect(0, -1, 0, 286, 240, 34);
          if (flowState == 4) {
            // introFrame counts down each frame. From 32 to 24 it places the focused fighter and
            // from 23 to 0 it shows the name, then the focus moves on and the count restarts at
            // 32.
            if (introFrame <= 0) {
              boolean wrapped = false;
              introFrame = 32;
              if (userIsHome) {
                if (introFocus == 4) {
                  wrapped = true;
                } else {
                  ++introFocus;
                }
              } else if (introFocus == 9) {
                wrapped = true;
              } else if (introFocus == 4) {
                introFocus = 10;
              } else {
                ++introFocus;
              }

              // When not userIsHome, focus 9 wraps to 0 and focus 4 jumps to 10, which ends the
              // sequence. When userIsHome, focus 4 moves on to 5. A wrap also starts the camera pan.
              if (wrapped) {
                introPanning = true;
                introFocus = (introFocus + 1) % 10;
                introFrame = 32;
              }
            }

            if (introFocus < 10) {
              if (introFrame < 24 && introFrame >= 0) {
                // Fighters 0-4 read their names from matchTeamData[0] and fighters 5-9 from
                // matchTeamData[1]. The word offset is 12 plus two bytes per characterId.
                drawTextLine(playerNames[readUShortBE(matchTeamData[introFocus < 5 ? 0 : 1], 12 + courtPlayers[introFocus].characterId * 2)], 120, 291, 4112);
              } else {
                int slot = introFocus;
                if (!userIsHome) {
                  if (introFocus > 4) {
                    // When not userIsHome, the position slot comes from the other half: focus 0 uses
                    // slot 5 and focus 7 uses slot 2.
                    slot = introFocus - 5;
                  } else {
                    slot = introFocus + 5;
                  }
                }

                // introPositions holds x,y pairs, so slot 3 reads entries 6 and 7. The third
                // argument runs from 0 to 8 as introFrame goes from 24 to 32.
                introSpotlight.placeAt(introPositions[slot << 1], introPositions[(slot << 1) + 1], introFrame - 24);
              }

              setClipRect(graphics, Entity.screenX(introSpotlight.posX) - 20, Entity.screenY(introSpotlight.posY) - 320, 40, 330);
              if (introFrame > 24 && (introFocus == 3 || introFocus == 5 || introFocus == 8)) {
                setClipRect(graphics, Entity.screenX(introSpotlight.posX) - 20, Entity.screenY(introSpotlight.posY) - 320, 40, 320);
              }

              // Only redraw the fighters in the same row group as the focused one
              for (int i = 0; i < 10; ++i) {
                if ((introFocus % 5 < 3 || i % 5 >= 3) && (introFocus % 5 >= 3 || i % 5 < 3)) {
                  courtPlayers[i].render(graphics, false);
                }
              }
            } else if (introFrame < 24) {
              Sound.stopMusic();
              setFlow(5);
            }

            // After a wrap the camera pans 20 pixels per frame until viewX reaches 360.
            if (introPanning && viewX <= 360) {
              viewX += 20;
              if (viewX >= 360) {
                introPanning = false;
              }
            }

            --introFrame;
          }
        }

        setClipRect(graphics, 0, 0, 240, 320);
        if (introStage != 0) {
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
            // If any of the low 16 bits of controlMarker are set, the fighter queues action 12 first.
            // Action 10 is queued in every case.
            if ((courtPlayers[calledPlayer].controlMarker & 0xffff) != 0) {
              attackingRight = !courtPlayers[calledPlayer].mirrored;
              courtPlayers[calledPlayer].queueAction(12, 1);
            }

            courtPlayers[calledPlayer].queueAction(10, 1);
          } else if (flowState == 1) {
            boxScoreReason = 1;
            changeScreen(31, 0);
          } else if (flowState == 7) {
            changeScreen(7, 0);
            fromPauseMenu = true;
            allowConfirm = true;
          } else if (flowState == 2) {
            ball.queueAction(31, 1);
          } else if (flowState == 5) {
            clearSprite(37);
            introPending = false;
            if (gameMode != GAME_MODE_THREE_POINT && gameMode != 16) {
              setupMode();
            }

            resetPopupText();
          } else if (flowState == 6) {
            ball.queueAction(17, 1);
          } else if (flowState == 8) {
            queueEvent(flowPlayer, 6, 2);
            flowPlayer = -1;
          } else if (flowState == 9) {
            queueEvent(flowPlayer, 3, 2);
            flowPlayer = -1;
          }

          flowState = 0;
          pauseAllowed = true;
          refreshFlags |= 16;
        }

      }
    }
  }

  private static void resetHistory() {
    historyHead = 0;
    historyTail = historyHead;
    // Buffer sizes are 50, 6 and 2 times 130, the ring length used by readIndex.
    replayFighters = new short[6500];
    replayBall = new short[780];
    historyBuffer = new short[260];
  }

  private static void updateReplay() {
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
        if (replaySkipped) {
          replayRecording = true;
          replayActive = false;
          pauseAllowed = true;
          frameInterval = 72;
          changeScreen(23, 0);
          clockRunning = flagY;
          Sound.stopMusic();
          return;
        }

        confirmed = true;
        return;
      }

      if (clockMs > 0L) {
        pauseAllowed = true;
        dispatchAction(ball.id, 33);
        refreshFlags |= 16;
        announceAnim = -1;
        resetHistory();
        return;
      }

      pauseAllowed = true;
      resetHistory();
      refreshFlags |= 16;
      endPeriod();
    }

  }

  private static void drawScenery() {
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

            if (target.animId == 8) {
              target.playAnim(7, 8, -1);
            }

            idx = indexOfEntry(2, idx + 1);
          }
        } else if (teamMatchStats[0] + 10 < teamMatchStats[31]) {
          activeSlots[19].playAnim(9, 8, -1);
        } else if (teamMatchStats[0] - 10 > teamMatchStats[31]) {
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

      if (gameMode == GAME_MODE_THREE_POINT) {
        for (int j = 0; j < ballRacks.length; ++j) {
          ballRacks[j].visible = false;
          ballRacks[j].render(graphics, frozen);
          drawAnimatedSprite(7, 14, frameTick, Entity.screenX(ballRacks[j].posX), Entity.screenY(ballRacks[j].posY), 0, 0);
        }
      } else if ((gameMode == 16 || gameMode == 64) && gameMode == 16 && courtPlayers[0].subState != 113) {
        drawAnimatedSprite(23, 12, frameTick, takeOffMarkXs[Fighter.stageIndex] - viewX, takeOffMarkYs[Fighter.stageIndex] - viewY, 0, 0);
        graphics.setColor(16711680);
        graphics.fillRect(takeOffMarkXs[Fighter.stageIndex] - viewX, takeOffMarkYs[Fighter.stageIndex] - viewY, 2, 2);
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
      // Indices 0-9 read courtPlayers, 10-11 read hoops, and any higher index reads the ball.
      drawPriority[i] = (i < 10 ? courtPlayers[i] : (i < 12 ? hoops[i - 10] : ball)).posY;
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

  // Each queue entry holds a player index, an action and a countdown; a countdown of 0 marks a free slot.
  public static void queueEvent(int playerIndex, int action, int delay) {
    int id;
    // Scanning starts at the slot after the last one filled this tick. eventCount moves past each
    // busy slot and tickEventQueue resets it to 0, so several calls in one tick fill successive
    // free slots.
    for (id = eventCount * 3; eventQueue[id + 2] > 0; id += 3) {
      ++eventCount;
    }

    eventQueue[id + 0] = (byte) playerIndex;
    eventQueue[id + 1] = (byte) action;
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
      } else if (eventQueue[id + 2] > 1 && !replayActive) {
        --eventQueue[id + 2];
      }
    }

    eventCount = 0;
  }
   // Handles one match event for the given player index.
   public static void dispatchAction(int playerIndex, int action) {
      int step;
      // courtPlayers must hold at least 10 entries, each a Fighter, or the casts and loops throw.
      // Players 0-4 and 5-9 form the two sides, as case 7 shows. Several cases call this method
      // again with another action.
      switch (action) {
         case 0:
            scoringSide = courtPlayers[playerIndex].team ? 0 : 1;

            for (int i = 0; i < 10; i++) {
               // Players in action 28 keep their state, and every lastTouch is cleared to -1.
               if (courtPlayers[i].flags != 28) {
                  courtPlayers[i].setState(0);
               }

               courtPlayers[i].lastTouch = -1;
            }

            applyLayout(0);
            restartPending = true;
            replayRecording = true;
            historyTail = 0;
            historyHead = 0;
            return;
         case 1: {
            int minutesLeft = timePart(0);
            int secondsLeft = timePart(1);

            for (int i = 0; i < 10; i++) {
               // Every other in-match player is dropped. One in action 25 gets slash 1; the others
               // are reset and get slash 3 with hits, or 2 without.
               if (i != playerIndex && courtPlayers[i].hasBall) {
                  courtPlayers[i].hasBall = false;
                  if (courtPlayers[i].flags == 25) {
                     courtPlayers[i].stagger(1);
                  } else {
                     courtPlayers[i].setState(0);
                     courtPlayers[i].stagger(courtPlayers[i].hitCount > 0 ? 3 : 2);
                  }
               }
            }

            courtPlayers[playerIndex].spendEnergy(7);
            courtPlayers[playerIndex].priority = ball.isLoose() ? 3 : 0;
            // Vehicle.assistTimer is set only when the ball attacks a target on the same team
            // side as the new holder. The -1 check keeps the array read in range.
            if (ball.isPassing()
               && ball.targetIndex != -1
               && courtPlayers[ball.targetIndex].team == courtPlayers[playerIndex].team) {
               Vehicle.assistTimer = 10;
            }

            ball.setFlags(0);
            ball.setFlags(1);
            ball.ownIndex = playerIndex;
            ball.targetIndex = playerIndex;
            courtPlayers[playerIndex].hasBall = true;
            if (pendingCall == -1 && clockMs > 0L) {
               shotClockRunning = true;
               clockRunning = true;
            }

            attackingRight = courtPlayers[playerIndex].isRightSide;
            // A zero low half means this player's marker sits in the high half, so case 12 swaps
            // every marker back before the marker code below runs.
            if ((courtPlayers[playerIndex].controlMarker & 0xffff) == 0) {
               dispatchAction(playerIndex, 12);
               if (pendingCall == -1) {
                  // shotClock takes lower only when upper is 0 or less and lower is under 24;
                  // otherwise it is 24. Example: upper 0 and lower 10 give 10; upper 1 and lower 5
                  // give 24. The same rule recurs in later cases.
                  shotClock = minutesLeft < 1 && secondsLeft < 24 ? secondsLeft : 24;
                  shotClockStart = shotClock;
                  pastMidcourt = courtPlayers[playerIndex].isRightSide
                     ? courtPlayers[playerIndex].posX > 92160
                     : courtPlayers[playerIndex].posX < 92160;
               }

               if (!courtPlayers[playerIndex].team) {
                  for (int i = 0; i < 10; i++) {
                     // Any 131072 already held is doubled to 262144, so the nearest enemy ends up
                     // as its only holder.
                     if (courtPlayers[i].controlMarker == 131072) {
                        courtPlayers[i].controlMarker = courtPlayers[i].controlMarker << 1;
                     }
                  }

                  courtPlayers[courtPlayers[playerIndex].nearestPlayer(true, -1, true)].controlMarker = 131072;
               }
            }

            courtPlayers[playerIndex].waitTimer = -1;
            Fighter.passCount = 0;
            if (courtPlayers[playerIndex].team) {
               for (int i = 0; i < 10; i++) {
                  // Other team players holding 2 drop to 4, leaving this player as the only
                  // team holder of 2.
                  if (courtPlayers[i].team && courtPlayers[i].controlMarker == 2) {
                     courtPlayers[i].controlMarker = 4;
                  }
               }

               courtPlayers[playerIndex].controlMarker = 2;
               Fighter.flagEn = 0;
               // Players in any of the listed action ids keep their state. Everyone else is reset
               // to 0 here, or to 7 on the other branch.
               if (courtPlayers[playerIndex].flags != -1
                  && courtPlayers[playerIndex].flags != 4
                  && courtPlayers[playerIndex].flags != 11
                  && courtPlayers[playerIndex].flags != 5
                  && courtPlayers[playerIndex].flags != 3
                  && courtPlayers[playerIndex].flags != 27
                  && courtPlayers[playerIndex].flags != 25
                  && courtPlayers[playerIndex].flags != 28) {
                  courtPlayers[playerIndex].setState(0);
               }

               courtPlayers[playerIndex].passTarget = choosePassTarget(playerIndex, true);
               assignSlot(playerIndex, true);
            } else if (courtPlayers[playerIndex].flags != -1
               && courtPlayers[playerIndex].flags != 4
               && courtPlayers[playerIndex].flags != 11
               && courtPlayers[playerIndex].flags != 5
               && courtPlayers[playerIndex].flags != 3
               && courtPlayers[playerIndex].flags != 27
               && courtPlayers[playerIndex].flags != 25
               && courtPlayers[playerIndex].flags != 28) {
               courtPlayers[playerIndex].setState(7);
            }

            closeupPlayer = playerIndex;
            return;
         }
         case 2:
            // Acts only for the in-match player whose marker is in the low half.
            if (courtPlayers[playerIndex].hasBall && (courtPlayers[playerIndex].controlMarker & 0xffff) != 0) {
               courtPlayers[playerIndex].hasBall = false;
               ball.setFlags(0);
               ball.setFlags(2);
               int nation;
               if (courtPlayers[playerIndex].animId == 141) {
                  ball.passTo(courtPlayers[playerIndex].passTarget, 2);
                  nation = courtPlayers[courtPlayers[playerIndex].passTarget].nation;
                  courtPlayers[courtPlayers[playerIndex].passTarget].setState(15);
                  courtPlayers[courtPlayers[playerIndex].passTarget].stateTimer = 60;
               } else {
                  ball.passTo(courtPlayers[playerIndex].passTarget, 0);
                  nation = courtPlayers[courtPlayers[playerIndex].passTarget].nation;
                  courtPlayers[courtPlayers[playerIndex].passTarget].setState(11);
               }

               courtPlayers[courtPlayers[playerIndex].passTarget].nation = nation;
               courtPlayers[courtPlayers[playerIndex].passTarget].idleTimer = 3500L;
               Fighter.shotCounter = 0;
               return;
            }
            return;
         case 3: {
            int secondsLeft = timePart(1);
            int minutesLeft = timePart(0);
            focusedActor = -1;
            if (Fighter.resetHit) {
               Fighter.resetHit = false;
            }

            int duration;
            if (lastCall != 4 && lastCall != 6) {
               shotClock = minutesLeft < 1 && secondsLeft < 24 ? secondsLeft : 24;
               duration = 5500;
            } else if (courtPlayers[playerIndex].isRightSide
               ? courtPlayers[playerIndex].posX < 92160
               : courtPlayers[playerIndex].posX > 92160) {
               if (shotClock < 14) {
                  // This applies only when shotClock is already below 14, and it caps at 14 instead of
                  // 24.
                  shotClock = minutesLeft < 1 && secondsLeft < 14 ? secondsLeft : 14;
               }

               duration = 5500;
            } else {
               shotClock = minutesLeft < 1 && secondsLeft < 24 ? secondsLeft : 24;
               duration = 5500;
            }

            inboundTimeMs = duration;
            shotClockStart = shotClock;
            lastCall = -1;
            shotClockRunning = false;
            clockRunning = false;
            missTimer = 0;
            setShotMeter(0);
            int sideOffset = 0;
            // 46560 and 137760 add up to 184320, so the test sits at the same distance from each
            // end for either isRightSide.
            if (courtPlayers[playerIndex].isRightSide
               ? courtPlayers[playerIndex].posX > 46560
               : courtPlayers[playerIndex].posX < 137760) {
               sideOffset = 1;
            }

            // Players 0-4 give keeper 8 or 9, and players 5-9 give keeper 3 or 4, with sideOffset
            // adding 1. Example: player 2 past the threshold gives keeper 9.
            int inbounder = (playerIndex <= 4 ? 8 : 3) + sideOffset;
            cursorRow = 0;
            applyQueuedSwaps();
            if ((courtPlayers[inbounder].controlMarker & 0x7fff0000) != 0) {
               attackingRight = courtPlayers[inbounder].isRightSide;
               dispatchAction(playerIndex, 12);
            }

            int startX;
            // The keeper's x is clamped to 25600..158720. These limits also add up to 184320, so
            // they mirror about 92160.
            if (courtPlayers[playerIndex].posX < 25600) {
               startX = 25600;
            } else if (courtPlayers[playerIndex].posX > 158720) {
               startX = 158720;
            } else {
               startX = courtPlayers[playerIndex].posX;
            }

            courtPlayers[inbounder].posX = startX;
            courtPlayers[inbounder].posY = 36096;
            dispatchAction(inbounder, 13);
            step = 0;
            break;
         }
         case 4:
            if (courtPlayers[playerIndex].hasBall && (courtPlayers[playerIndex].controlMarker & 0xffff) != 0) {
               courtPlayers[playerIndex].hasBall = false;
               ball.setFlags(0);
               ball.setFlags(4);
               ball.planShot(courtPlayers[playerIndex].rollShot());
               Vehicle.poweredShot = powerActive[courtPlayers[playerIndex].team ? 0 : 1];
               return;
            }
            return;
         case 5:
            if ((courtPlayers[playerIndex].controlMarker & 0xffff) != 0) {
               courtPlayers[playerIndex].controlMarker = 4;
               if (courtPlayers[playerIndex].flags != 28
                  && courtPlayers[playerIndex].flags != 19
                  && courtPlayers[playerIndex].flags != 27) {
                  courtPlayers[playerIndex].setState(7);
               }

               courtPlayers[courtPlayers[playerIndex].passTarget].controlMarker = courtPlayers[playerIndex].team ? 2 : 4;
               // The blockIndex guard keeps -1 from being used as an index into zoneOwners.
               if (courtPlayers[playerIndex].team && courtPlayers[courtPlayers[playerIndex].passTarget].blockIndex != -1) {
                  zoneOwners[courtPlayers[courtPlayers[playerIndex].passTarget].blockIndex] = -1;
               }

               courtPlayers[playerIndex].chooseNextState();
               closeupPlayer = courtPlayers[playerIndex].passTarget;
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

            int inbounder;
            // closeupPlayer gets the first player of the other side before gameMode 256 or 32
            // moves the keeper to 3 or 6, so in those modes the two can differ.
            closeupPlayer = inbounder = Vehicle.lastThrower <= 4 ? 5 : 0;
            if (gameMode == 256) {
               inbounder = 3;
            } else if (gameMode == 32) {
               inbounder = 6;
            }

            // The queue is reset and the new entry added only when the event comes from the
            // ball's own index.
            if (playerIndex == ball.id) {
               cursorRow = 0;
               applyQueuedSwaps();
               addQueueEntry(1, 0, 0, 0, 0);
            }

            if ((courtPlayers[inbounder].controlMarker & 0x7fff0000) != 0) {
               attackingRight = courtPlayers[inbounder].isRightSide;
               dispatchAction(playerIndex, 12);
            }

            courtPlayers[inbounder].posX = courtPlayers[inbounder].isRightSide ? 14848 : 169472;
            courtPlayers[inbounder].posY = 58368;
            dispatchAction(inbounder, 13);
            int minutesLeft = timePart(0);
            int secondsLeft = timePart(1);
            shotClock = minutesLeft < 1 && secondsLeft < 24 ? secondsLeft : 24;
            shotClockStart = shotClock;
            inboundTimeMs = 5500;
            inboundActive = true;
            replayRecording = true;
            replayActive = false;
            frameInterval = 72;
            return;
         }
         case 7: {
            // Players 5-9 are checked when team, else 0-4. Those in zone 17 (when isRightSide)
            // or zone 1, except action 27, get slash 4.
            int zone = courtPlayers[playerIndex].isRightSide ? 17 : 1;
            int first = courtPlayers[playerIndex].team ? 5 : 0;
            int last = courtPlayers[playerIndex].team ? 9 : 4;

            for (int i = first; i <= last; i++) {
               if (courtPlayers[i].zone == zone && courtPlayers[i].flags != 27) {
                  Fighter.knockedAside = true;
                  courtPlayers[i].stagger(4);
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
               applyQueuedSwaps();
            } else {
               if (Fighter.roundPhase != 2) {
                  if (gameMode == 64) {
                     Fighter.roundPhase = 2;
                     return;
                  }

                  Fighter.roundPhase = 0;
                  restartPending = true;

                  for (int i = 0; i < 10; i++) {
                     if (i != playerIndex) {
                        courtPlayers[i].setState(0);
                     }
                  }
                  return;
               }

               Fighter.roundPhase = 1;
            }

            restartPending = false;
            if (gameMode == 64) {
               freeThrowShooter = 0;
               courtPlayers[0].controlMarker = 2;
               courtPlayers[0].hasBall = true;
               ball.ownIndex = 0;
               ball.targetIndex = 0;
               courtPlayers[0].posX = 92160;
               courtPlayers[0].posY = 58368;
               courtPlayers[0].mode = attackingRight ? 1 : 3;
               courtPlayers[0].facing = attackingRight ? 0 : 1;
               courtPlayers[0].holdSpot();
               courtPlayers[0].stateTimer = 91;
               changeScreen(21, 0);
               restartPending = true;
               closeupPlayer = 0;
            } else {
               for (int i = 0; i < 10; i++) {
                  if (i == freeThrowShooter) {
                     courtPlayers[i].hasBall = true;
                     ball.ownIndex = i;
                     ball.targetIndex = i;
                     closeupPlayer = i;
                  } else {
                     courtPlayers[i].hasBall = false;
                  }

                  courtPlayers[i].mode = attackingRight ? 1 : 3;
                  courtPlayers[i].facing = attackingRight ? 0 : 1;
                  courtPlayers[i].setState(0);
                  // Players with a low marker take one of the first five (x, y) pairs of
                  // markerCoords by slot, and the rest take pairs 5-9 by i % 5. Because %
                  // binds tighter than <<, player 7 without a low marker reads x at index 14 and y
                  // at 15. With attackingRight set, x becomes 184320 - x.
                  if ((courtPlayers[i].controlMarker & 0xffff) != 0) {
                     int slot = i;
                     // When the kicker is neither 0 nor 5, it swaps places with players 0 and 5.
                     // Those two take the kicker's slot, and the kicker takes slot 0 if team,
                     // else slot 5.
                     if (freeThrowShooter != 0 && freeThrowShooter != 5) {
                        if (i != 0 && i != 5) {
                           if (i == freeThrowShooter) {
                              slot = courtPlayers[freeThrowShooter].team ? 0 : 5;
                           }
                        } else {
                           slot = freeThrowShooter;
                        }
                     }

                     courtPlayers[i].posX = !attackingRight
                        ? markerCoords[slot % 5 << 1]
                        : 184320 - markerCoords[slot % 5 << 1];
                     courtPlayers[i].posY = markerCoords[(slot % 5 << 1) + 1];
                     courtPlayers[i].controlMarker = 4;
                  } else {
                     courtPlayers[i].posX = !attackingRight
                        ? markerCoords[i % 5 + 5 << 1]
                        : 184320 - markerCoords[i % 5 + 5 << 1];
                     courtPlayers[i].posY = markerCoords[(i % 5 + 5 << 1) + 1];
                     // 262144 is 4 in the high half (4 << 16).
                     courtPlayers[i].controlMarker = 262144;
                  }

                  courtPlayers[i].holdSpot();
               }

               // Halving turns 4 into 2, or 262144 into 131072. This hands the marker to the
               // kicker, or to player 0 when the kicker is on the 5-9 side.
               if (freeThrowShooter <= 4) {
                  courtPlayers[freeThrowShooter].controlMarker = courtPlayers[freeThrowShooter].controlMarker >> 1;
               } else {
                  courtPlayers[0].controlMarker = courtPlayers[0].controlMarker >> 1;
               }
            }

            ball.setFlags(0);
            ball.setFlags(1);
            updateCamera(true);
            return;
         case 11:
            shakeTicks = 0;
            clockRunning = false;
            replayRecording = false;
            setFlow(6);
            replaySkipped = false;
            return;
         case 12:
            for (int i = 0; i < 10; i++) {
               if ((courtPlayers[i].controlMarker & 0xffff) != 0) {
                  // controlMarker keeps a marker in either the low or the high 16 bits, and this case
                  // moves every marker to the other half. A low value is shifted up and a high one
                  // shifted down, so 2 becomes 131072 and 262144 becomes 4. Elsewhere the half is
                  // tested with & 0xffff or & 0x7fff0000, and 2 and 131072 count as the same
                  // marker in either half.
                  courtPlayers[i].controlMarker = courtPlayers[i].controlMarker << 16;
                  courtPlayers[i].waitTimer = courtPlayers[i].role == 0
                     ? Entity.randomRange(0, 0)
                     : (
                        courtPlayers[i].role != 4 && courtPlayers[i].role != 3
                           ? Entity.randomRange(0, 0)
                           : Entity.randomRange(0, 0)
                     );
               } else {
                  int tactics = courtPlayers[i].team ? tacticFlags : rivalTacticFlags;
                  // The marker moves back down here. The wait depends on role, and for roles other
                  // than 0, 3 and 4 also on tactic bit 8, taken from tacticFlags for team players
                  // and from rivalTacticFlags for the rest.
                  courtPlayers[i].controlMarker = courtPlayers[i].controlMarker >> 16;
                  courtPlayers[i].waitTimer = courtPlayers[i].role == 0
                     ? Entity.randomRange(5, 15)
                     : (
                        courtPlayers[i].role != 4 && courtPlayers[i].role != 3
                           ? ((tactics & 8) != 0 ? 0 : Entity.randomRange(0, 5))
                           : Entity.randomRange(0, 10)
                     );
               }

               // Whoever holds the 2 marker, in either half, starts with no wait.
               if (courtPlayers[i].controlMarker == 2 || courtPlayers[i].controlMarker == 131072) {
                  courtPlayers[i].waitTimer = 0;
               }
            }

            Fighter.shotCounter = 0;
            applyLayout(3);
            clearKeyFlags();
            return;
         case 13: {
            inboundActive = true;
            // Positions carry 8 fractional bits, as the << 8 on offsets in case 31 shows. 92160 is
            // 360 whole units, half of the 184320 used when x is mirrored by attackingRight.
            pastMidcourt = courtPlayers[playerIndex].isRightSide
               ? courtPlayers[playerIndex].posX > 92160
               : courtPlayers[playerIndex].posX < 92160;

            for (int i = 0; i < 10; i++) {
               courtPlayers[i].hasBall = false;
               courtPlayers[i].hitCount = 0;
               courtPlayers[i].setState(19);
               courtPlayers[i].pendingAnim = -1;
            }

            courtPlayers[playerIndex].hasBall = true;
            courtPlayers[playerIndex].setAnimation(53, courtPlayers[playerIndex].isRightSide ? 0 : 1);
            ball.setFlags(0);
            ball.setFlags(1);
            ball.targetIndex = playerIndex;
            ball.ownIndex = playerIndex;
            applyLayout(2);
            courtPlayers[playerIndex].setState(10);

            for (int i = 0; i < 10; i++) {
               // Every 2 or 131072 marker is doubled away, so exactly one holder remains after the
               // branch below.
               if (courtPlayers[i].controlMarker == 2 || courtPlayers[i].controlMarker == 131072) {
                  courtPlayers[i].controlMarker = courtPlayers[i].controlMarker << 1;
               }
            }

            if (courtPlayers[playerIndex].team) {
               courtPlayers[playerIndex].controlMarker = 2;
            } else {
               // In gameMode 32, player 0 always receives the 131072 marker.
               int receiver = gameMode != 32 ? courtPlayers[playerIndex].nearestPlayer(true, -1, false) : 0;
               courtPlayers[receiver].controlMarker = 131072;
            }

            if (Entity.randomRange(0, 100) < 30) {
               Sound.playMusic(Sound.soundId, false);
            }

            updateCamera(true);
            return;
         }
         case 14: {
            inboundActive = false;
            courtPlayers[playerIndex].hasBall = false;
            applyLayout(3);

            for (int i = 0; i < 10; i++) {
               if (i != playerIndex) {
                  courtPlayers[i].setState(0);
               }
            }

            if (courtPlayers[playerIndex].team) {
               courtPlayers[playerIndex].controlMarker = 4;
               courtPlayers[courtPlayers[playerIndex].passTarget].controlMarker = 2;
            }

            ball.setFlags(0);
            ball.setFlags(18);
            ball.passTo(courtPlayers[playerIndex].passTarget, 0);
            int nation = courtPlayers[courtPlayers[playerIndex].passTarget].nation;
            courtPlayers[courtPlayers[playerIndex].passTarget].setState(11);
            courtPlayers[courtPlayers[playerIndex].passTarget].nation = nation;
            if (courtPlayers[playerIndex].team && courtPlayers[courtPlayers[playerIndex].passTarget].blockIndex != -1) {
               zoneOwners[courtPlayers[courtPlayers[playerIndex].passTarget].blockIndex] = -1;
            }

            courtPlayers[playerIndex].chooseNextState();
            pastMidcourt = courtPlayers[playerIndex].isRightSide
               ? courtPlayers[playerIndex].posX > 92160
               : courtPlayers[playerIndex].posX < 92160;
            if (differs(userIsHome, courtPlayers[playerIndex].team)) {
               // chance is compared against randomRange(0, 100). It starts at 10 and gets +30 in
               // the last quarter of timeLimits[timeLimitIndex]. It gets -50 when teamMatchStats[otherIndex]
               // exceeds teamMatchStats[ownIndex] by more than 20. It gets +20 (and +30 more with
               // scorerTrailing) when the two are within 4 of each other and the other one is over
               // 20. currentPeriod 3 or higher adds 10. Example: late, close, bonus and currentPeriod 3
               // give 10 + 30 + 20 + 30 + 10 = 100.
               int chance = 10;
               int totalTime = timeLimits[timeLimitIndex];
               if (clockMs < totalTime / 4) {
                  chance += 30;
               }

               // teamMatchStats[0] is own for a team player, and teamMatchStats[31] is own for the
               // rest.
               int ownIndex = 31;
               int otherIndex = 0;
               if (courtPlayers[playerIndex].team) {
                  ownIndex = 0;
                  otherIndex = 31;
               }

               if (teamMatchStats[otherIndex] - teamMatchStats[ownIndex] > 20) {
                  chance -= 50;
               }

               if (teamMatchStats[otherIndex] - teamMatchStats[ownIndex] < 5
                  && teamMatchStats[ownIndex] - teamMatchStats[otherIndex] < 5
                  && teamMatchStats[otherIndex] > 20) {
                  chance += 20;
                  if (Vehicle.scorerTrailing) {
                     chance += 30;
                  }
               }

               if (currentPeriod >= 3) {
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
               courtPlayers[i].setState(-1);
               if (courtPlayers[i].controlMarker == 2 || courtPlayers[i].controlMarker == 131072) {
                  courtPlayers[i].controlMarker <<= 1;
               }
            }
            return;
         case 17: {
            if (saveBuffer[2] == 1) {
               replayActive = true;
               pauseAllowed = false;
               flagT = false;
               frameInterval = 120;
               // The history is a ring of 130 entries, and only the low 16 bits of replayMark
               // give a position. Playback starts 30 entries before the mark, wrapping round,
               // unless the head is already closer than that. Example: mark 10 and head 50 give
               // (10 + 100) % 130 = 110; mark 100 and head 20 give 70; mark 10 and head 5 keep 5.
               readIndex = historyHead > (replayMark & 0xffff)
                  ? (
                     historyHead + 30 < 130 + (replayMark & 0xffff)
                        ? ((replayMark & 0xffff) + 130 - 30) % 130
                        : historyHead
                  )
                  : (
                     historyHead + 30 < (replayMark & 0xffff)
                        ? ((replayMark & 0xffff) + 130 - 30) % 130
                        : historyHead
                  );
               Sound.playMusic(4, false);
               return;
            }

            if (clockMs > 0L) {
               // With time left, the event becomes case 33 and the rest is skipped.
               dispatchAction(ball.id, 33);
               return;
            }

            int target;
            int nextAction;
            // At currentPeriod 3 or higher with unequal teamMatchStats[0] and teamMatchStats[31], case 27
            // runs for player 0; otherwise case 32 runs for the ball's index.
            if (currentPeriod >= 3 && teamMatchStats[0] != teamMatchStats[31]) {
               target = 0;
               nextAction = 27;
            } else {
               target = ball.id;
               nextAction = 32;
            }

            dispatchAction(target, nextAction);
            markerTicks = 6;
            return;
         }
         case 18:
            if (ball.hasFlag(12) && clockMs > 0L) {
               // carrier is the ball when it is owned; otherwise it is hoops[1] with
               // attackingRight set, else hoops[0].
               Entity carrier = ball.isLoose() ? ball : hoops[attackingRight ? 1 : 0];
               int first = carrier.nearestPlayer(true, -1, false);
               if (courtPlayers[first].flags != 27
                  && courtPlayers[first].flags != 12
                  && courtPlayers[first].flags != 15
                  && courtPlayers[first].flags != 25
                  && courtPlayers[first].flags != 4
                  && courtPlayers[first].flags != -1) {
                  courtPlayers[first].setState(12);
                  courtPlayers[first].stateTimer = 50;
               }

               // If first holds neither 2 nor 131072, all such markers are doubled away and
               // first's own value is halved, for example 4 to 2.
               if (courtPlayers[first].controlMarker != 2 && courtPlayers[first].controlMarker != 131072) {
                  for (int i = 0; i < 10; i++) {
                     if (courtPlayers[i].controlMarker == 2 || courtPlayers[i].controlMarker == 131072) {
                        courtPlayers[i].controlMarker <<= 1;
                     }
                  }

                  courtPlayers[first].controlMarker >>= 1;
               }

               int second = carrier.nearestPlayer(false, -1, false);
               if (courtPlayers[second].flags != 27
                  && courtPlayers[second].flags != 12
                  && courtPlayers[second].flags != 15
                  && courtPlayers[second].flags != 25
                  && courtPlayers[second].flags != 4
                  && courtPlayers[second].flags != -1) {
                  courtPlayers[second].setState(12);
                  courtPlayers[second].stateTimer = 50;
               }

               // Only first and second may stay in state 12.
               for (int i = 0; i < 10; i++) {
                  if (i != first && i != second && courtPlayers[i].flags == 12) {
                     courtPlayers[i].setState(0);
                  }
               }
            }
            return;
         case 26:
            for (int i = 0; i <= 9; i++) {
               // Other-side players marking the kicker get 168 plus 0-5 and everyone else gets 0.
               // The kicker then gets 163 plus 0-2.
               if (courtPlayers[i].team != courtPlayers[Vehicle.lastThrower].team
                  && courtPlayers[i].markTarget == Vehicle.lastThrower) {
                  courtPlayers[i].pendingAnim = 168 + Entity.randomRange(0, 5);
               } else {
                  courtPlayers[i].pendingAnim = 0;
               }
            }

            courtPlayers[Vehicle.lastThrower].pendingAnim = 163 + Entity.randomRange(0, 2);
            return;
         case 27: {
            int minutesLeft = timePart(0);
            int secondsLeft = timePart(1);
            shotClock = minutesLeft < 1 && secondsLeft < 24 ? secondsLeft : 24;
            shotClockStart = shotClock;
            inboundTimeMs = 5500;
            inboundActive = false;
            shotClockRunning = false;
            clockRunning = false;
            missTimer = 0;
            setShotMeter(0);
            replayRecording = true;
            replayActive = false;
            // On a tie, firstTeamAhead is false. That gives menu 8 and sound 1, and team
            // players take base 168.
            playAnnouncement(teamMatchStats[0] > teamMatchStats[31] ? 7 : 8);
            boolean firstTeamAhead = teamMatchStats[0] > teamMatchStats[31];

            for (int i = 0; i <= 9; i++) {
               int anim = courtPlayers[i].team != firstTeamAhead ? 168 : 163;
               courtPlayers[i].pendingAnim = anim + Entity.randomRange(0, 5);
               if (courtPlayers[i].hasBall) {
                  courtPlayers[i].setState(0);
                  courtPlayers[i].hitCount = 0;
               }
            }

            Sound.playMusic(firstTeamAhead ? 2 : 1, false);
            step = 0;
            break;
         }
         case 30:
            // pendingCall is checked against the buffer length before indexing, and gameMode 32 skips
            // this event.
            if (pendingCall < disabledRules.length && disabledRules[pendingCall] != 1 && gameMode != 32) {
               calledPlayer = playerIndex;
               overlayFrame = 0;
               callAnim = pendingCall;
               focusedActor = -1;
               if (Fighter.resetHit) {
                  Fighter.resetHit = false;
               }

               shotClockRunning = false;
               clockRunning = false;
               missTimer = 0;
               setShotMeter(0);
               dispatchAction(playerIndex, 15);
               // pendingCall 4 to 6 adds 1 to stat 19 and to stat 25 + currentPeriod for calledPlayer.
               if (pendingCall >= 4 && pendingCall <= 6) {
                  addStat(calledPlayer, 19, 1);
                  addStat(calledPlayer, 25 + currentPeriod, 1);
               }

               if (pendingCall == 2) {
                  markerTicks = 6;
               }

               if (pendingCall == 2) {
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

            // At currentPeriod 0 and 1, lastThrower is 0 when scoringSide is 0, else 5. Period 2
            // reverses that, and later periods keep the current lastThrower.
            if (currentPeriod != 0 && currentPeriod != 1) {
               if (currentPeriod == 2) {
                  Vehicle.lastThrower = scoringSide == 0 ? 5 : 0;
               }
            } else {
               Vehicle.lastThrower = scoringSide == 0 ? 0 : 5;
            }

            int inbounder;
            closeupPlayer = inbounder = Vehicle.lastThrower <= 4 ? 5 : 0;
            initPeriod();
            cursorRow = 0;
            applyQueuedSwaps();
            addQueueEntry(1, 0, 0, 0, 0);
            // Below currentPeriod 4, players scatter and the keeper gets a target near its end. At 4
            // and above, every player gets a tipOffPositions target, and the ball is moved to x
            // = -25600.
            if (currentPeriod < 4) {
               viewX = inbounder <= 4 && courtPlayers[0].isRightSide || inbounder > 4 && courtPlayers[5].isRightSide
                  ? 40
                  : mapWidthTiles * 16 - 40 - 240;

               for (int i = 0; i < 10; i++) {
                  // x is placed 30-150 whole units (<< 8) to one side of 92160. y rows are 60
                  // units apart from 79872; for example, i = 3 gives 79872 + 46080 = 125952.
                  courtPlayers[i].setAnimation(0, courtPlayers[i].facing);
                  courtPlayers[i].setState(36);
                  courtPlayers[i].posX = userIsHome && i < 5 || !userIsHome && i > 5
                     ? 92160 - (Entity.randomRange(30, 150) << 8)
                     : 92160 + (Entity.randomRange(30, 150) << 8);
                  courtPlayers[i].posY = 79872 + (i % 5 * 60 << 8);
                  courtPlayers[i].stateTimer = 303;
                  courtPlayers[i].hasBall = false;
               }

               // A high-half marker on the keeper is first swapped down through case 12.
               if ((courtPlayers[inbounder].controlMarker & 0x7fff0000) != 0) {
                  dispatchAction(inbounder, 12);
               }

               applyLayout(4);
               courtPlayers[inbounder].targetX = courtPlayers[inbounder].isRightSide ? 14848 : 173568;
               courtPlayers[inbounder].targetY = 58368;
               courtPlayers[inbounder].hasBall = true;
               ball.setFlags(0);
               ball.setFlags(1);
               ball.targetIndex = inbounder;
               ball.ownIndex = inbounder;
            } else {
               if ((courtPlayers[0].controlMarker & 0x7fff0000) != 0) {
                  dispatchAction(0, 12);
               }

               viewX = 240;

               for (int i = 0; i < 10; i++) {
                  courtPlayers[i].setAnimation(0, courtPlayers[i].facing);
                  // Unless userIsHome, player i reads the (x, y) pair of the player at the same place
                  // on the other side: i + 5 when i < 5, else i - 5.
                  courtPlayers[i].setState(36);
                  courtPlayers[i].targetX = tipOffPositions[(userIsHome ? i : (i < 5 ? i + 5 : i - 5)) << 1];
                  courtPlayers[i].targetY = tipOffPositions[((userIsHome ? i : (i < 5 ? i + 5 : i - 5)) << 1) + 1];
                  courtPlayers[i].posX = userIsHome && i < 5 || !userIsHome && i > 5
                     ? 92160 - (Entity.randomRange(30, 150) << 8)
                     : 92160 + (Entity.randomRange(30, 150) << 8);
                  courtPlayers[i].posY = 79872 + (i % 5 * 60 << 8);
                  courtPlayers[i].stateTimer = 302;
                  courtPlayers[i].hasBall = false;
               }

               ball.setFlags(0);
               ball.posX = -25600;
            }

            restartPending = false;
            step = 0;
            break;
         }
         case 32: {
            int minutesLeft = timePart(0);
            int secondsLeft = timePart(1);
            dispatchAction(playerIndex, 15);
            shotClock = minutesLeft < 1 && secondsLeft < 24 ? secondsLeft : 24;
            shotClockStart = shotClock;
            inboundTimeMs = 5500;
            inboundActive = false;
            shotClockRunning = false;
            clockRunning = false;
            missTimer = 0;
            setShotMeter(0);
            callAnim = 9;
            Sound.playEffect(12);
            replayRecording = true;
            replayActive = false;
            overlayFrame = 0;
            return;
         }
         case 33:
            flowPlayer = playerIndex;
            setFlow(8);
            replayActive = false;
            return;
         case 34:
            return;
         case 35:
            // lastCall records callAnim as it is before setFlow(9) runs.
            lastCall = callAnim;
            setFlow(9);
            return;
         default:
            return;
      }

      // Only cases 3, 27 and 31 reach this line; every other case returns without touching
      // blinkTimer2.
      blinkTimer2 = step;
   }
    static final int GAME_MODE_THREE_POINT = 8;

    // Copies one of the two nine-byte presets into the active option bytes.
    private static void applyPreset(int preset) {
        // Any preset other than 0 selects the second block. Preset 0 reads settings bytes 19-27,
        // the other reads 28-36.
        int offset = (preset == 0) ? 19 : 28;
        System.arraycopy(saveBuffer, offset, disabledRules, 0, 9);
    }

    /**
     * Returns an action code (8, 3, 2, 1 or 0, checked in that order) or -1 for none. calledPlayer
     * is always set before a code is returned.
     */
    private static int checkViolation() {
        // Cleared every call, so it holds this tick's elapsed time only on the clockRunning path.
        tickClockMs = 0L;
        long elapsed = lastTickTime - clockRefTime;
        if (!clockRunning && gameMode <= 4) {
            if (ball.isHeld()) {
                int owner = ball.ownIndex;
                if (awaitingInput && owner != -1) {
                    Entity holder = courtPlayers[owner];
                    if (holder.flags == 10 && holder.animId == 53) {
                        // Counts down only while the airborne fighter shows animation 10 with code
                        // 53.
                        inboundTimeMs = (int) (inboundTimeMs - elapsed);
                        if (inboundTimeMs < 0) {
                            if (disabledRules[8] != 1) {
                                calledPlayer = ball.ownIndex;
                                inboundActive = false;
                                return 8;
                            }
                            // With option byte 8 equal to 1 the timer is pinned at 1, so action 8
                            // never fires and the timer re-expires each tick.
                            inboundTimeMs = 1;
                        }
                    }
                }
            }
        }
        if (clockRunning) {
            tickClockMs = lastTickTime - clockRefTime;
            // timePart(1) is seconds within the minute. Comparing it before and after the
            // subtraction detects a change of the displayed second.
            int beforeSeconds = timePart(1);
            clockMs -= tickClockMs;
            // The mask limits this to modes with one of the low three bits set, so three-point mode 8
            // never takes this branch and is handled below.
            if (clockMs <= 0L && (gameMode & 7) != 0) {
                boolean shotPending = ball.hasFlag(36);
                if (!shotPending) {
                    endPeriod();
                }
                clockMs = 0L;
                clockRefTime = lastTickTime;
                shotClock = 0;
                // Sets the same bits 4 and 8 as the per-second shotClock drop below.
                refreshFlags |= 12;
                return -1;
            }
            boolean secondChanged = false;
            // The three-point contest timeout stops the timer, clears clockRunning and moves callAnim to 9. secondChanged
            // stays false here.
            if (clockMs <= 0L && gameMode == GAME_MODE_THREE_POINT) {
                clockMs = 0L;
                clockRunning = false;
                callAnim = 9;
                overlayFrame = 0;
            } else {
                int afterSeconds = timePart(1);
                secondChanged = (afterSeconds != beforeSeconds);
            }
            clockRefTime = lastTickTime;
            // Modes above 4 only run the timer. The crossing and countdown checks below apply to
            // modes 0-4.
            if (gameMode > 4) {
                return -1;
            }

            // pastMidcourt latches once the airborne fighter's posX passes the 92160 midline in its
            // own direction.
            if (!pastMidcourt) {
                if (ball.isHeld()) {
                    if (courtPlayers[ball.ownIndex].isRightSide) {
                        if (courtPlayers[ball.ownIndex].posX > 92160) {
                            pastMidcourt = true;
                        }
                    } else if (courtPlayers[ball.ownIndex].posX < 92160) {
                        pastMidcourt = true;
                    }
                }
            } else if (disabledRules[3] == 0 && ball.isHeld()) {
                if (courtPlayers[ball.ownIndex].isRightSide) {
                    if (courtPlayers[ball.ownIndex].posX < 90112) {
                        calledPlayer = ball.ownIndex;
                        return 3;
                    }
                } else if (courtPlayers[ball.ownIndex].posX > 94208) {
                    calledPlayer = ball.ownIndex;
                    return 3;
                }
            }

            if (shotClockRunning) {
                if (secondChanged) {
                    shotClock -= 1;
                    refreshFlags |= 12;
                }
                if (shotClock <= 0) {
                    // At zero, action 2 fires unless option byte 2 is 1 or ball.hasFlag(4)
                    // holds. Either way shotClock is held at 0, never negative.
                    if (disabledRules[2] != 1) {
                        boolean shotInFlight = ball.hasFlag(4);
                        if (!shotInFlight) {
                            shotClock = 0;
                            calledPlayer = ball.ownIndex;
                            return 2;
                        }
                    }
                    shotClock = 0;
                } else if (shotClockStart - shotClock >= 8) {
                    boolean stillInBackcourt = !pastMidcourt && ball.isHeld();
                    if (stillInBackcourt && disabledRules[1] == 0) {
                        calledPlayer = ball.ownIndex;
                        return 1;
                    }
                }
                // The lowest slot with a negative idleTimer wins.
                for (int slot = 0; slot < 10; slot++) {
                    if (courtPlayers[slot].idleTimer < 0L) {
                        calledPlayer = slot;
                        return 0;
                    }
                }
            }
        } else {
            // The reference time still advances, so the next timed tick does not count time spent
            // outside clockRunning.
            clockRefTime = lastTickTime;
        }

        return -1;
    }

    /**
     * Rounds clockMs milliseconds up to whole seconds, then returns minutes (part 0) or
     * seconds of the minute (any other part). Example: 61001 -> 62 s -> 1 and 2. The long is
     * narrowed to int before dividing.
     */
    public static int timePart(int part) {
        int total = (int) clockMs / 1000;
        if (clockMs % 1000L != 0L) {
            total += 1;
        }
        return (part == 0) ? (total / 60) : (total % 60);
    }

    /**
     * currentPeriod 3 and above with differing first and last teamMatchStats dispatches move 0 to index
     * 27. Every other case sends the ball's id to index 32.
     */
    public static void endPeriod() {
        int playerIndex;
        int action;
        frameInterval = 72;
        if (currentPeriod < 3) {
            playerIndex = ball.id;
            action = 32;
        } else if (teamMatchStats[0] != teamMatchStats[31]) {
            playerIndex = 0;
            action = 27;
        } else {
            playerIndex = ball.id;
            action = 32;
        }
        dispatchAction(playerIndex, action);
        markerTicks = 6;
    }

    /**
     * zoneTeamCounts has one row per zoneOf result 0-32. areaTeamCounts has 13 rows, enough for zoneArea
     * results 0-12 when table slot values stay 0-5. Column 0 is the player side or slots 0-4, and
     * column 1 is the rest.
     */
    private static void recountSlots() {
        zoneTeamCounts = new byte[33][2];
        areaTeamCounts = new byte[13][2];

        for (int slot = 0; slot <= 9; slot++) {
            // Modes 1, 2 and 4 count all ten slots. Modes 8, 16, 32 and 64 count only the listed
            // slots.
            boolean active = (gameMode == 2)
                || (gameMode == 1)
                || (gameMode == 4)
                || ((gameMode == 16) && (slot == 0 || slot == 5))
                || (((gameMode == GAME_MODE_THREE_POINT) || (gameMode == 64)) && slot == 0)
                || ((gameMode == 32) && (slot == 0 || slot == 1 || slot == 5 || slot == 6));
            if (active) {
                courtPlayers[slot].homeTile = zoneOf(courtPlayers[slot].posX, courtPlayers[slot].posY);
                zoneTeamCounts[courtPlayers[slot].homeTile][(courtPlayers[slot].team) ? 0 : 1] += 1;
            }
        }

        for (int tile = 0; tile <= 31; tile++) {
            if (zoneOwners[tile] != -1) {
                areaTeamCounts[zoneArea(tile)][(zoneOwners[tile] <= 4) ? 0 : 1] += 1;
            }
        }

        // 2147418112 masks bits 16-30. Sprite 0's bits there choose both the code word here and
        // the counter (defenseSet or rivalDefenseSet) below.
        int sideCode = ((courtPlayers[0].controlMarker & 2147418112) != 0) ? tacticFlags : rivalTacticFlags;
        // Either bit 128 or bit 256 disables the realignment.
        if ((sideCode & 384) != 0 || !clockRunning) {
            return;
        }

        int zone = zoneOf(ball.posX, ball.posY);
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
        if ((courtPlayers[0].controlMarker & 2147418112) == 0) {
            // The value is kept as the lowest base-3 digit, e.g. 7 with value 2 becomes 8. The
            // layout is redone only when that digit changes.
            if ((rivalDefenseSet % 3) != value) {
                rivalDefenseSet = rivalDefenseSet / 3 * 3 + value;
                applyLayout(6);
                return;
            }
            return;
        }

        if ((defenseSet % 3) != value) {
            defenseSet = defenseSet / 3 * 3 + value;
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
        int rightHalf = 0;
        int zone;
        // The right half is mirrored onto the left half; its zones are offset by 16.
        if (pointX >= 92160) {
            rightHalf = 1;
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
        if (rightHalf != 0) {
            zone += 16;
        }
        return zone;
    }

    public static int zoneRing(int zone) {
        // zoneInfo holds three bytes per base zone. Mirrored zones share their base entry.
        return zoneInfo[((zone >= 16) ? (zone - 16) : zone) * 3];
    }

    /**
     * Right zones add 7 and the centre is 6, so the sides' slots stay apart when byte 1 holds 0-5.
     */
    public static int zoneArea(int zone) {
        if (zone == 32) {
            return 6;
        }
        if (zone >= 16) {
            return 7 + zoneInfo[(zone - 16) * 3 + 1];
        }
        return zoneInfo[zone * 3 + 1];
    }

    /**
     * Cases 0, 2 and 3 clear occupancy, then reset links, then place each side. The reset sets
     * assignedEnemy to -1 so moveTowards aims at slot tiles. Run later, it would leave fighters
     * aimed at stale enemies.
     */
    private static void applyLayout(int type) {
        switch (type) {
            case 0:
                System.arraycopy(emptyBytes, 0, zoneOwners, 0, 33);
                placeDefense(100);
                placeOffense(0);
                placeDefense(5);
                return;
            case 2:
                System.arraycopy(emptyBytes, 0, zoneOwners, 0, 33);
                placeDefense(100);
                placeOffense(20);
                placeDefense(5);
                return;
            case 3:
                System.arraycopy(emptyBytes, 0, zoneOwners, 0, 33);
                placeDefense(100);
                placeOffense(0);
                placeDefense(5);
                return;
            case 4:
                for (int slot = 0; slot < 10; slot++) {
                    int tile;
                    if ((courtPlayers[slot].controlMarker & 65535) != 0) {
                        int side = courtPlayers[slot].isRightSide ? 16 : 0;
                        // Only this branch wraps tiles above 31. The other branch uses row 25 on
                        // the opposite half.
                        tile = formationZones[100 + courtPlayers[slot].formationSlot] + side;
                        if (tile > 31) {
                            tile -= 32;
                        }
                    } else {
                        int side = courtPlayers[slot].isRightSide ? 0 : 16;
                        tile = formationZones[25 + courtPlayers[slot].formationSlot] + side;
                    }
                    courtPlayers[slot].targetX = zoneCenters[tile << 1];
                    courtPlayers[slot].targetY = zoneCenters[(tile << 1) + 1];
                }
                return;
            case 1:
            default:
                return;
            case 6:
                placeDefense(5);
                return;
            case 7:
                // offensePlay cycles through 0-4.
                offensePlay = (offensePlay + 1) % 5;
                System.arraycopy(emptyBytes, 0, zoneOwners, 0, 33);
                placeOffense(1);
                return;
            case 5:
                // Advances by 3 modulo 14 when it starts in 0-13: 12 -> 15 -> 1.
                defenseSet += 3;
                if (defenseSet > 13) {
                    defenseSet -= 14;
                }
                applyLayout(6);
        }
    }

    /**
     * Any other occupant of the chosen tile is sent to chooseNextState. zoneOwners entries hold
     * a slot number or -1.
     */
    public static void assignSlot(int fighterIndex, boolean useCurrentZone) {
        claimedZone = useCurrentZone ? zoneOf(courtPlayers[fighterIndex].posX, courtPlayers[fighterIndex].posY) : courtPlayers[fighterIndex].homeTile;
        if (zoneOwners[claimedZone] != fighterIndex && zoneOwners[claimedZone] != -1) {
            courtPlayers[zoneOwners[claimedZone]].chooseNextState();
        }
        if (courtPlayers[fighterIndex].slotIndex != -1) {
            zoneOwners[courtPlayers[fighterIndex].slotIndex] = -1;
        }
        // Old entries are cleared before the claim, so reclaiming the home tile leaves it marked.
        zoneOwners[courtPlayers[fighterIndex].homeTile] = -1;
        zoneOwners[claimedZone] = (byte) fighterIndex;
        courtPlayers[fighterIndex].slotIndex = claimedZone;
    }

    /**
     * Types 0 and 20 place every slot with nonzero low-16 controlMarker bits and clear slotIndex for
     * the rest. Type 0 also skips controlMarker exactly 2. Type 1 re-forms slots 0-4 around focusUnit.
     */
    private static void placeOffense(int type) {
        int baseIndex;
        int centerOffset = 0;
        if (type == 0) {
            baseIndex = ((courtPlayers[0].controlMarker & 65535) != 0) ? offensePlay : rivalOffensePlay;
            for (int slot = 0; slot < 10; slot++) {
                if ((courtPlayers[slot].controlMarker & 65535) != 0 && courtPlayers[slot].controlMarker != 2) {
                    int side = courtPlayers[slot].isRightSide ? 16 : 0;
                    int tile = formationZones[baseIndex * 5 + courtPlayers[slot].formationSlot] + side;
                    courtPlayers[slot].slotIndex = tile;
                    zoneOwners[tile] = (byte) slot;
                    moveTowards(slot, -10, 10, -5, 5);
                } else {
                    courtPlayers[slot].slotIndex = -1;
                }
            }
            return;
        }
        if (type == 1) {
            baseIndex = offensePlay;
            int side = courtPlayers[focusUnit].isRightSide ? 16 : 0;
            int centerTile = courtPlayers[focusUnit].homeTile;
            int slotPos = formationZones[baseIndex * 5 + courtPlayers[focusUnit].formationSlot] + side;
            // focusUnit keeps its home tile. A teammate whose formation tile collides with it
            // takes the focus unit's formation tile, and its slotIndex is left unchanged.
            zoneOwners[centerTile] = (byte) focusUnit;
            for (int slot = 0; slot <= 4; slot++) {
                if ((courtPlayers[slot].controlMarker & 65535) != 0 && slot != focusUnit) {
                    int tile = formationZones[baseIndex * 5 + courtPlayers[slot].formationSlot] + side;
                    if (tile != centerTile) {
                        courtPlayers[slot].slotIndex = tile;
                    } else {
                        tile = slotPos;
                    }
                    zoneOwners[tile] = (byte) slot;
                    moveTowards(slot, -10, 10, -5, 5);
                }
            }
            return;
        }
        if (type == 20) {
            for (int slot = 0; slot < 10; slot++) {
                if ((courtPlayers[slot].controlMarker & 65535) != 0) {
                    int side = courtPlayers[slot].isRightSide ? 16 : 0;
                    int tile = formationZones[type * 5 + courtPlayers[slot].formationSlot] + side;
                    if (tile > 31) {
                        tile -= 32;
                    }
                    courtPlayers[slot].slotIndex = tile;
                    zoneOwners[tile] = (byte) slot;
                    moveTowards(slot, -10, 10, -5, 5);
                } else {
                    courtPlayers[slot].slotIndex = -1;
                }
            }
        }
    }

    private static void placeDefense(int type) {
        int group = 0;
        if (type == 100) {
            for (int slot = 0; slot < 10; slot++) {
                if ((courtPlayers[slot].controlMarker & 2147418112) != 0) {
                    courtPlayers[slot].lockIndex = -1;
                    courtPlayers[slot].assignedEnemy = -1;
                    courtPlayers[slot].turnPhase = -1;
                    // Pairs 0 with 5, up to 4 with 9.
                    courtPlayers[slot].markTarget = (slot >= 5) ? (slot - 5) : (slot + 5);
                } else {
                    courtPlayers[slot].lockIndex = -1;
                    courtPlayers[slot].markTarget = -1;
                    courtPlayers[slot].assignedEnemy = -1;
                    courtPlayers[slot].turnPhase = -1;
                }
            }
            return;
        }
        if (type == 5) {
            group = ((courtPlayers[0].controlMarker & 2147418112) != 0) ? defenseSet : rivalDefenseSet;
            for (int slot = 0; slot < 10; slot++) {
                if ((courtPlayers[slot].controlMarker & 2147418112) != 0) {
                    // Halves are the reverse of placeOffense. Tiles above 32 clamp to the centre
                    // zone, and nothing is written to zoneOwners.
                    int side = courtPlayers[slot].isRightSide ? 0 : 16;
                    int tile = formationZones[group * 5 + courtPlayers[slot].formationSlot] + side;
                    if (tile > 32) {
                        tile = 32;
                    }
                    courtPlayers[slot].slotIndex = tile;
                    moveTowards(slot, -10, 10, -5, 5);
                }
            }
        }
    }

    /**
     * The anchor is the assigned enemy first, then the slot tile, then markTarget. With none of
     * them it returns before refreshPosition, though facingLocked is already cleared.
     */
    public static void moveTowards(int fighterIndex, int minOffsetX, int maxOffsetX, int minOffsetY, int maxOffsetY) {
        int direction = courtPlayers[fighterIndex].isRightSide ? 1 : -1;
        courtPlayers[fighterIndex].facingLocked = false;
        // Shifted 8 bits to the fixed-point scale that updateCamera removes with >> 8.
        int dx = Entity.randomRange(minOffsetX, maxOffsetX) << 8;
        int dy = Entity.randomRange(minOffsetY, maxOffsetY) << 8;

        // The x offset flips with facing. zoneCenters holds an x,y pair per tile, at index
        // tile*2.
        if (courtPlayers[fighterIndex].assignedEnemy != -1) {
            courtPlayers[fighterIndex].targetX = courtPlayers[courtPlayers[fighterIndex].assignedEnemy].posX - direction * dx;
            courtPlayers[fighterIndex].targetY = courtPlayers[courtPlayers[fighterIndex].assignedEnemy].posY + dy;
        } else if (courtPlayers[fighterIndex].slotIndex != -1) {
            int tile = courtPlayers[fighterIndex].slotIndex;
            courtPlayers[fighterIndex].targetX = dx * direction + zoneCenters[tile << 1];
            courtPlayers[fighterIndex].targetY = dy + zoneCenters[(tile << 1) + 1];
        } else {
            if (courtPlayers[fighterIndex].markTarget == -1) {
                return;
            }
            courtPlayers[fighterIndex].targetX = courtPlayers[courtPlayers[fighterIndex].markTarget].posX - direction * dx;
            courtPlayers[fighterIndex].targetY = courtPlayers[courtPlayers[fighterIndex].markTarget].posY + dy;
        }
        courtPlayers[fighterIndex].refreshPosition();
    }

    /**
     * Picks among slots on the fighter's own side (lo..hi), or returns -1. A lockedTarget on the
     * same side overrides the search.
     */
    public static int choosePassTarget(int fighterIndex, boolean allowFallback) {
        if (Fighter.lockedTarget >= 0 && courtPlayers[Fighter.lockedTarget].team == courtPlayers[fighterIndex].team) {
            return Fighter.lockedTarget;
        }

        int target;
        int lastCandidate;
        if (gameMode == 32) {
            if (fighterIndex <= 2) {
                target = courtPlayers[fighterIndex].targetIndex;
                if (tutorialStep == 10) {
                    while ((target = (target + 1) % 3) == courtPlayers[fighterIndex].targetIndex) {
                    }
                } else {
                    lastCandidate = 1;
                    target = lastCandidate - fighterIndex;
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
        lastCandidate = 0;
        int skippedCount = 0;
        if (courtPlayers[fighterIndex].team) {
            lo = 0;
            hi = 4;
        } else {
            lo = 5;
            hi = 9;
        }

        int tactics = courtPlayers[fighterIndex].team ? tacticFlags : rivalTacticFlags;
        int[] distances = new int[5];
        int[] nearRank = new int[5];
        int slotIndex;
        for (slotIndex = lo; slotIndex <= hi; slotIndex++) {
            // Untargeted candidates under tactics bit 4 get a fixed score of 3 instead of a
            // distance.
            if ((tactics & 4) != 0 && Fighter.countTargeting(slotIndex) <= 0) {
                int teamSlot = courtPlayers[fighterIndex].team ? slotIndex : (slotIndex - 5);
                distances[teamSlot] = 3;
            } else {
                int teamSlot = courtPlayers[fighterIndex].team ? slotIndex : (slotIndex - 5);
                distances[teamSlot] = Entity.distance(courtPlayers[fighterIndex].posX, courtPlayers[fighterIndex].posY, courtPlayers[slotIndex].posX, courtPlayers[slotIndex].posY);
            }
        }

        // dist[k] counts the other scores at least as large, with ties credited to the later
        // index. Scores 10,30,20,30,5 give 3,0,2,1,4.
        for (slotIndex = 0; slotIndex < 4; slotIndex++) {
            for (int secondSlot = slotIndex + 1; secondSlot < 5; secondSlot++) {
                if (distances[slotIndex] >= distances[secondSlot]) {
                    nearRank[secondSlot]++;
                } else {
                    nearRank[slotIndex]++;
                }
            }
        }

        for (slotIndex = lo; slotIndex <= hi; slotIndex++) {
            if (slotIndex == fighterIndex) {
                continue;
            }
            lastCandidate = slotIndex;
            if (differs(courtPlayers[fighterIndex].isRightSide, courtPlayers[fighterIndex].posX > 92160) && differs(courtPlayers[fighterIndex].isRightSide, courtPlayers[slotIndex].posX >= courtPlayers[fighterIndex].posX)) {
                continue;
            }
            if (differs(courtPlayers[fighterIndex].isRightSide, courtPlayers[fighterIndex].posX < 92160) && differs(courtPlayers[slotIndex].isRightSide, courtPlayers[slotIndex].posX > 92160)) {
                // If all four other slots fail this test, the fallback returns the fighter itself.
                skippedCount++;
                continue;
            }
            int rank = courtPlayers[slotIndex].rate(nearRank[courtPlayers[fighterIndex].team ? slotIndex : (slotIndex - 5)]);
            if (rank > bestRank) {
                bestRank = rank;
                target = slotIndex;
            }
        }

        // Applies only when no rate exceeded 0. The fallback is then the last slot examined, even
        // a skipped one.
        if (target == -1 && allowFallback) {
            target = (skippedCount == 4) ? fighterIndex : lastCandidate;
        }
        return target;
    }

    private static void updateJitter() {
        // Post-decrement: a delay of n gives n calls alternating ±2, then both 0. The counter
        // keeps falling below zero.
        if (shakeTicks-- > 0) {
            shakeOffsetY = (shakeOffsetY >= 0) ? -2 : 2;
            shakeOffsetX = (shakeOffsetX >= 0) ? -2 : 2;
        } else {
            shakeOffsetX = 0;
            shakeOffsetY = 0;
        }
    }

    public static void updateCamera(boolean snap) {
        // When replayActive, positions replay from historyBuffer at readIndex. Otherwise the camera
        // follows the target and records at historyTail while replayRecording.
        if (!replayActive) {
            boolean facingRight = courtPlayers[0].isRightSide;
            int targetX = ball.posX >> 8;
            // deltaX >> 8 serves only as follow speed. Its sign picks ±4 when scrolling is
            // disabled.
            int followSpeed = (ball.deltaX >> 8);
            if (gameMode == GAME_MODE_THREE_POINT) {
                targetX = courtPlayers[0].posX >> 8;
                followSpeed = courtPlayers[0].deltaX >> 8;
            } else if (ball.isHeld()) {
                targetX = courtPlayers[ball.ownIndex].posX >> 8;
                followSpeed = courtPlayers[ball.ownIndex].deltaX >> 8;
                if (courtPlayers[ball.ownIndex].flags == 25 || courtPlayers[ball.ownIndex].flags == 10) {
                    canScroll = false;
                    followSpeed = (followSpeed < 0) ? -4 : 4;
                } else {
                    canScroll = true;
                }
            } else {
                int holdCamera = ball.hasFlag(12320) ? 1 : 0;
                if (holdCamera != 0) {
                    canScroll = false;
                    followSpeed = (followSpeed < 0) ? -4 : 4;
                } else {
                    canScroll = true;
                }
            }

            int padLeft;
            int padRight;
            int oldCamera = viewX;
            if (facingRight) {
                // The 20 pad applies only in the three-point contest facing right.
                padLeft = (gameMode == GAME_MODE_THREE_POINT) ? 20 : (attackingRight ? 45 : 190);
                padRight = attackingRight ? 50 : 195;
            } else {
                padLeft = attackingRight ? 45 : 190;
                padRight = attackingRight ? 50 : 195;
            }

            // Moves speed+4 per call, where speed is |followSpeed| or 4 when it is zero. It stops
            // inside the 5-pixel window [targetX-padRight, targetX-padLeft], or snaps there when
            // snap is set.
            int speed = (followSpeed < 0) ? -followSpeed : (followSpeed == 0) ? 4 : followSpeed;
            if (viewX > (targetX - padLeft)) {
                if (!snap && (viewX - (targetX - padLeft)) > (speed + 4)) {
                    viewX -= speed + 4;
                } else {
                    viewX = targetX - padLeft;
                }
            } else if (viewX < targetX - padRight) {
                if (!snap && (targetX - padRight - viewX) > (speed + 4)) {
                    viewX += speed + 4;
                } else {
                    viewX = targetX - padRight;
                }
            }

            if (viewX < 0) {
                viewX = 0;
            } else if (viewX > cameraMaxX) {
                viewX = cameraMaxX;
            }

            // After clamping to 0..cameraMaxX, the camera is pushed out of the 40-pixel edge margins
            // by 4 per call while canScroll.
            if (viewX < 40 && canScroll) {
                viewX = snap ? 40 : (oldCamera + 4);
                if (viewX > 40) {
                    viewX = 40;
                }
            } else if (viewX > cameraMaxX - 40 && canScroll) {
                viewX = snap ? (cameraMaxX - 40) : (oldCamera - 4);
                if (viewX < cameraMaxX - 40) {
                    viewX = cameraMaxX - 40;
                }
            }

            // mapHeightTiles of 20 gives 0.
            viewY = (mapHeightTiles * 16) - 320;
            if (replayRecording) {
                // Each history index holds an x,y pair, both narrowed to short.
                historyBuffer[historyTail << 1] = (short) viewX;
                historyBuffer[(historyTail << 1) + 1] = (short) viewY;
            }
        } else {
            viewX = historyBuffer[readIndex << 1];
            viewY = historyBuffer[(readIndex << 1) + 1];
        }
    }


    // Redraws newly exposed tiles into the wrapping back buffer and copies the visible part to the screen.
    private static void updateScroll(int x, int y) {
        int tileX;
        // Tiles are 16 px. Columns tileX..tileX+15 fill the 256-px buffer width, so a 240-px view
        // that starts partway into a tile is still covered.
        int tileXEnd = (tileX = x >> 4) + 15;
        int tileY;
        int tileYEnd = (tileY = y >> 4) + viewTileRows;

        // Redraws everything when fullRedraw forces it, or when the view has moved further than
        // the buffer can patch. That means more than 16 tiles across or more than viewHeight/16+1
        // tiles down. Smaller moves only draw the newly exposed strips below.
        if (fullRedraw || (firstDrawnColumn > tileX ? firstDrawnColumn - tileX : tileX - firstDrawnColumn) > 16 || (firstDrawnRow > tileY ? firstDrawnRow - tileY : tileY - firstDrawnRow) > viewHeight / 16 + 1) {
            fullRedraw = false;
            firstDrawnColumn = tileX;
            firstDrawnRow = tileY;
            lastDrawnColumn = tileXEnd;
            lastDrawnRow = tileYEnd;
            drawTiles(tileX, tileY, tileXEnd, tileYEnd);
        }
        // firstDrawnColumn and lastDrawnColumn hold the first and last tile column already in the buffer.
        // Only the missing columns are drawn: on the right when moving right, on the left
        // otherwise. The new row range is used.
        if (firstDrawnColumn != tileX) {
            int from;
            int to;
            if (firstDrawnColumn < tileX) {
                from = lastDrawnColumn + 1;
                to = tileXEnd;
            } else {
                from = tileX;
                to = firstDrawnColumn - 1;
            }
            int end = to;
            drawTiles(from, tileY, end, tileYEnd);
            firstDrawnColumn = tileX;
            lastDrawnColumn = tileXEnd;
        }
        // This runs after the column update and uses the new full column range, so the corner
        // exposed by a diagonal move gets drawn. firstDrawnRow and lastDrawnRow hold the first and
        // last tile row already drawn.
        if (firstDrawnRow != tileY) {
            int from;
            int to;
            if (firstDrawnRow < tileY) {
                from = lastDrawnRow + 1;
                to = tileYEnd;
            } else {
                from = tileY;
                to = firstDrawnRow - 1;
            }
            int end = to;
            drawTiles(tileX, from, tileXEnd, end);
            firstDrawnRow = tileY;
            lastDrawnRow = tileYEnd;
        }
        // The back buffer wraps at 256 px across and at bufferHeight down, while the view is 240 by
        // viewHeight. When the view's end wraps past the buffer edge, the copy is split. For
        // x=100, px0=100 and px1=84, so buffer columns 100..255 (156 px) go to screen x 0 and
        // columns 0..83 go to screen x 156.
        int px0 = x % 256;
        int py0 = y % bufferHeight;
        int px1 = (x + 240) % 256;
        int py1 = (y + viewHeight) % bufferHeight;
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
                h = viewHeight;
                off = 0;
                base = viewTopY;
            } else {
                drawMapRegion(px0, py0, 240, viewHeight - py1, 0, viewTopY);
                srcX = px0;
                srcY = 0;
                w = 240;
                h = py1;
                off = 0;
                base = viewTopY + viewHeight - py1;
            }
        } else if (py1 > py0) {
            drawMapRegion(px0, py0, 240 - px1, viewHeight, 0, viewTopY);
            srcX = 0;
            srcY = py0;
            w = px1;
            h = viewHeight;
            off = 240 - px1;
            base = viewTopY;
        } else {
            drawMapRegion(px0, py0, 240 - px1, viewHeight - py1, 0, viewTopY);
            drawMapRegion(px0, 0, 240 - px1, py1, 0, viewTopY + viewHeight - py1);
            drawMapRegion(0, py0, px1, viewHeight - py1, 240 - px1, viewTopY);
            srcX = 0;
            srcY = 0;
            w = px1;
            h = py1;
            off = 240 - px1;
            base = viewTopY + viewHeight - py1;
        }
        drawMapRegion(srcX, srcY, w, h, off, base);
    }

    private static void drawTiles(int tileX0, int tileY0, int tileX1, int tileY1) {
        int unused = 0;
        int pyBase = (tileY0 << 4) % bufferHeight;
        for (int ty = tileY0; ty <= tileY1; ty++) {
            int pxBase = (tileX0 << 4) % 256;
            for (int tx = tileX0; tx <= tileX1; tx++) {
                int idx;
                // Cells outside the mapWidthTiles by mapHeightTiles map are skipped, so the buffer
                // keeps its old pixels there. Each cell is two bytes at (ty*mapWidthTiles+tx)*2.
                if ((idx = tx >= 0 && tx < mapWidthTiles && ty >= 0 && ty < mapHeightTiles ? ty * mapWidthTiles + tx << 1 : -1) >= 0) {
                    // The low 12 bits are the tile number. In the first byte, 0x80 mirrors, 0x40
                    // flips vertically and 0x20 selects tileSheetB. Bytes 0x21,0x05 give tile 261 from
                    // tileSheetB. tilesPerRowA and tilesPerRowB serve as tiles per row of tileSheetA and
                    // tileSheetB.
                    int cellValue = mapData[idx + 1] & 0xff | (mapData[idx] & 0xf) << 8;
                    int flipX = mapData[idx] & 0x80;
                    int flipY = mapData[idx] & 0x40;
                    int useImageA = (mapData[idx] & 0x20) == 0 ? 1 : 0;
                    int srcRow = cellValue / (useImageA != 0 ? tilesPerRowA : tilesPerRowB) << 4;
                    int srcCol = cellValue % (useImageA != 0 ? tilesPerRowA : tilesPerRowB) << 4;
                    int transform = 0;
                    // These are MIDP transform values: 2 is TRANS_MIRROR, 1 is TRANS_MIRROR_ROT180
                    // (vertical flip), and both together make 3, TRANS_ROT180.
                    if (flipX != 0) {
                        transform = 2;
                    }
                    if (flipY != 0) {
                        transform |= 1;
                    }
                    backGraphics.setClip(pxBase, pyBase, 16, 16);
                    Image image = useImageA != 0 ? tileSheetA : tileSheetB;
                    // Tile numbers past the bottom of the sheet are skipped, because drawRegion
                    // throws IllegalArgumentException for a source region outside the image.
                    if (srcRow + 16 <= image.getHeight()) {
                        backGraphics.drawRegion(image, srcCol, srcRow, 16, 16, transform, pxBase, pyBase, Graphics.TOP | Graphics.LEFT);
                    }
                }
                pxBase += 16;
                // Destination positions wrap with the buffer, so a strip may straddle its edge.
                if (pxBase >= 256) {
                    pxBase -= 256;
                }
            }
            pyBase += 16;
            if (pyBase >= bufferHeight) {
                pyBase -= bufferHeight;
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
     * Centres a 60x75 window on the ball when it is grounded and active. Otherwise it uses
     * introSpotlight in flowState 4, or else courtPlayers[closeupPlayer]. The window is then kept on the
     * 240x320 screen.
     */
    private static void computeDrawOrigin() {
        int dy;
        int offY;
        if (!ball.isHeld() && ball.activeFlag != 0) {
            closeupX = Entity.screenX(ball.posX) - 30;
            dy = Entity.screenY(ball.posY - ball.altitude);
            offY = -38;
        } else if (flowState != 0 && flowState == 4 && introSpotlight != null) {
            closeupX = Entity.screenX(introSpotlight.posX) - 30;
            dy = Entity.screenY(introSpotlight.posY - 11008);
            offY = -38;
        } else {
            closeupX = Entity.screenX(courtPlayers[closeupPlayer].posX) - 30;
            dy = Entity.screenY(courtPlayers[closeupPlayer].posY - courtPlayers[closeupPlayer].altitude);
            offY = -65;
        }
        closeupY = dy + offY;
        int clampX;
        if (closeupX < 0) {
            clampX = 0;
            closeupX = clampX;
        } else if (closeupX + 60 > 240) {
            clampX = 180;
            closeupX = clampX;
        }
        int clampY;
        if (closeupY < 0) {
            clampY = 0;
        } else {
            if (closeupY + 75 <= 320) {
                return;
            }
            clampY = 245;
        }
        closeupY = clampY;
    }

    private static void drawClippedMapPart(int srcX, int srcY, int width, int height, int destX, int destY) {
        // Acts only while closeupEnabled, and only for regions overlapping the 60x75 window at
        // closeupX,closeupY. The clip is reset to the full window afterwards.
        if (!closeupEnabled || destX > closeupX + 60 || destX + width < closeupX || destY > closeupY + 75 || destY + height < closeupY) {
            return;
        }
        setClipRect(closeupGraphics, destX - closeupX, destY - closeupY, width, height);
        closeupGraphics.drawImage(backBuffer, destX - srcX - closeupX, destY - srcY - closeupY, Graphics.TOP | Graphics.LEFT);
        setClipRect(closeupGraphics, 0, 0, 60, 75);
    }

    /**
     * Acts only while closeupEnabled. offX = 100-step moves left as step grows, and offY comes from
     * closeupInsetYs[scoreboardLayout]. The screen clip is restored to 240x320 afterwards.
     */
    private static void drawCloseUp(int slideOffset) {
        if (closeupEnabled) {
            int offX = 100 - slideOffset;
            int offY = closeupInsetYs[scoreboardLayout];
            setClipRect(graphics, offX, offY, 40, 49);
            for (int col = 0; col < 20; col++) {
                setClipRect(closeupGraphics, col * 2, 0, 2, 75);
                closeupGraphics.drawImage(closeupImage, -col, 0, Graphics.TOP | Graphics.LEFT);
            }
            for (int row = 0; row < 25; row++) {
                setClipRect(closeupGraphics, 0, row * 2, 40, 2);
                closeupGraphics.drawImage(closeupImage, 0, -row, Graphics.TOP | Graphics.LEFT);
            }
            setClipRect(closeupGraphics, 0, 0, 40, 49);
            drawImageAt(closeupImage, offX, offY);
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

    public static void fillBox(int color, int x, int y, int w, int h) {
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
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void fillRectAt(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    private static void drawRepeatedText(String text, int y, int color) {
        // The first call only measures, because textDrawEnabled is false, leaving the width in
        // lastTextWidth. Copies are then drawn every width+40 px, and textDrawEnabled is left true.
        textDrawEnabled = false;
        drawTextLine(text, 0, 0, color);
        textDrawEnabled = true;
        int spacing = lastTextWidth + 40;
        // Moves 2 px per frame and repeats every spacing/2 frames, so the row loops seamlessly.
        // With width 60 and marqueeTicks 30, startX is 40-60 = -20.
        int startX = 40 - marqueeTicks % (spacing / 2) * 2;
        int colorValue = color | 0;
        for (; startX < 240; startX += lastTextWidth + 40) {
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
        int lineHeight;
        if ((lineHeight = (style & 0xff0000) >> 16) == 0) {
            lineHeight = 12;
        }
        lastTextHeight = 0;
        int align = style & 0xf0;
        int verticalAlign;
        // With vertical placement set, the first pass only measures. lineY is then raised by half
        // or all of the total height, and a second pass draws.
        int drawPass = (verticalAlign = style & 0xf00) == 0 ? 1 : 0;
        int glyphSprite = fontMetrics[fontBits >> 12][0];
        int spaceWidth = fontMetrics[fontBits >> 12][1];
        letterSpacing = fontMetrics[fontBits >> 12][2];
        int maxLineWidth = 0;
        int totalHeight = 0;
        int lineCount = 0;
        int lineStart = 0;
        int pos = 0;
        int lineY = y;
        // Popup paging starts at offset popupPageStart and stops after 6 lines. popupNextPage receives the next
        // page start, and popupTextDone is set once the text is used up.
        if (drawingPopup) {
            lineStart = pos = popupPageStart;
            popupTextDone = false;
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
                    glyphW = sprites[glyphSprite].getCellWidth(latinGlyphs[chr - 191]);
                    charW = glyphW;
                } else if (chr >= '\u0410' && chr <= '\u042f') {
                    glyphW = sprites[glyphSprite].getCellWidth(128 + chr - 1040);
                    charW = glyphW;
                } else if (chr < '\u0430' || chr > '\u044f') {
                    int keyIndex = 0;
                    charW = 0;
                    for (; keyIndex < extraGlyphPairs.length; keyIndex += 2) {
                        if (chr == extraGlyphPairs[keyIndex]) {
                            charW = sprites[glyphSprite].getCellWidth(extraGlyphPairs[keyIndex + 1]);
                            break;
                        }
                    }
                    if (keyIndex >= extraGlyphPairs.length) {
                        glyphW = lineWidth == 0 ? 0 : spaceWidth;
                        charW = glyphW;
                    }
                } else {
                    glyphW = sprites[glyphSprite].getCellWidth(128 + chr - 1072);
                    charW = glyphW;
                }
                // Each glyph adds its width plus letterSpacing, so lineWidth carries one trailing
                // spacing. Right alignment adds that spacing back.
                if ((lineWidth += charW + letterSpacing) <= maxWidth) {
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
            if (textDrawEnabled && drawPass != 0) {
                int xPos = align == 32 ? x - lineWidth + letterSpacing : align == 16 ? x - (lineWidth >> 1) : x;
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
                                        advSpacing = letterSpacing;
                                        break glyphDone;
                                    }
                                    // With countryId 7, 'i' is drawn with glyph 168.
                                    if (countryId == 7 && chr == 105) {
                                        chr = 168;
                                    } else {
                                        chr -= 33;
                                    }
                                } else if (chr >= 191 && chr <= 255) {
                                    chr = latinGlyphs[chr - 191];
                                } else if (chr >= 1040 && chr <= 1071) {
                                    chr = 128 + chr - 1040;
                                } else if (chr < 1072 || chr > 1103) {
                                    int keyIndex;
                                    for (keyIndex = 0; keyIndex < extraGlyphPairs.length; keyIndex += 2) {
                                        if (chr == extraGlyphPairs[keyIndex]) {
                                            chr = extraGlyphPairs[keyIndex + 1];
                                            break;
                                        }
                                    }
                                    if (keyIndex >= extraGlyphPairs.length) {
                                        glyphX = xPos;
                                        glyphAdv = idx != lineStart ? spaceWidth : 0;
                                        advSpacing = letterSpacing;
                                        break glyphDone;
                                    }
                                } else {
                                    chr = 128 + chr - 1072;
                                }
                                // Lines more than one line height outside the 320-px screen are
                                // not drawn, and xPos is not advanced.
                                if (lineY < -lineHeight || lineY > 320 + lineHeight) {
                                    continue;
                                }
                                // Glyphs starting left of -10 are not drawn but still advance
                                // xPos.
                                if (xPos >= -10) {
                                    sprites[glyphSprite].drawFrame(graphics, chr, xPos, lineY, 0, 0, 0, colorIndex, -1);
                                }
                                glyphX = xPos;
                                glyphAdv = sprites[glyphSprite].getCellWidth(chr);
                                advSpacing = letterSpacing;
                            }
                            xPos = glyphX + (glyphAdv + advSpacing);
                        }
                    }
                }
            }
            lineStart = pos;
            lineY += lineHeight;
            totalHeight += lineHeight;
            maxLineWidth = maxLineWidth < lineWidth ? lineWidth : maxLineWidth;
            lineCount++;
            if (drawPass == 0 && (lineStart >= length || drawingPopup && lineCount >= 6)) {
                int base;
                int shift;
                if (verticalAlign == 256) {
                    base = y;
                    shift = totalHeight >> 1;
                    lineY = base - shift;
                } else if (verticalAlign == 512) {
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
                    lineStart = pos = popupPageStart;
                }
                drawPass = 1;
            }
            if (drawingPopup) {
                if (lineStart >= length) {
                    popupTextDone = true;
                }
                if (lineCount >= 6) {
                    popupNextPage = lineStart;
                    break;
                }
            }
        }
        // These results describe the last pass only.
        lastTextHeight = totalHeight;
        lastTextWidth = maxLineWidth;
        return lineCount;
    }

    public static boolean isKeyHeld(int keyMask) {
        if ((heldKeys & keyMask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean wasKeyPressed(int keyMask) {
        if ((pressedKeys & keyMask) != 0) {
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
        // lastKeyPressed holds only the latest key, while pressAccumulator keeps OR-ing bits in. The
        // sequences are matched against that accumulated value.
        lastKeyPressed = keyFlag(keyCode);
        pressAccumulator |= lastKeyPressed;
        keyHoldTicks = 0;
        checkKeyCombos();
    }

    // Advances each key-sequence matcher and applies the effect of a completed sequence.
    private static void checkKeyCombos() {
        for (int comboIndex = 0; comboIndex < menuLayouts.length; comboIndex++) {
            // Each menuLayouts row is a key sequence, and comboProgress holds the position reached. A
            // mismatch restarts at 0 without retrying the key as a first step, so sequence 1,1,2
            // is missed by input 1,1,1,2.
            if (menuLayouts[comboIndex][comboProgress[comboIndex]] == pressAccumulator) {
                comboProgress[comboIndex]++;
                // Resets the position so the sequence can be entered again.
                if (comboProgress[comboIndex] == menuLayouts[comboIndex].length) {
                    comboProgress[comboIndex] = 0;
                    boolean needsSync;
                    // Each effect applies only on its screenId. A continue skips saveOrLoad, so
                    // only cases 3, 6 and 7 call it, and index 5 or above 7 does nothing.
                    switch (comboIndex) {
                        case 0:
                            if (screenId != 5) {
                                continue;
                            }
                            if (gameMode <= 4) {
                                // Lifts teamMatchStats[0] to one above teamMatchStats[31] unless it is
                                // already higher, and currentPeriod to at least 3.
                                if (teamMatchStats[0] <= teamMatchStats[31]) {
                                    teamMatchStats[0] = (short) (teamMatchStats[31] + 1);
                                }
                                if (currentPeriod < 3) {
                                    currentPeriod = 3;
                                }
                                clockMs = 1000L;
                                continue;
                            }
                            if (gameMode == GAME_MODE_THREE_POINT) {
                                clockMs = 1000L;
                                teamMatchStats[0] = 99;
                                continue;
                            }
                            if (gameMode == 16) {
                                courtPlayers[5].setState(-1);
                                courtPlayers[0].setState(33);
                                courtPlayers[0].subState = 112;
                                Fighter.counters[0] = 99;
                            }
                            continue;
                        case 1:
                            if (screenId != 5) {
                                continue;
                            }
                            if (teamMatchStats[31] <= teamMatchStats[0]) {
                                teamMatchStats[31] = (short) (teamMatchStats[0] + 1);
                            }
                            if (currentPeriod < 3) {
                                currentPeriod = 3;
                            }
                            clockMs = 1000L;
                            continue;
                        case 2:
                            if (screenId != 5) {
                                continue;
                            }
                            clockMs = 1000L;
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
                            clockMs = 1000L;
                            // Sets both entries to the larger one.
                            short merged = (short) max(teamMatchStats[0], teamMatchStats[31]);
                            teamMatchStats[0] = merged;
                            teamMatchStats[31] = merged;
                            continue;
                        case 6:
                            if (screenId != 37) {
                                continue;
                            }
                            // Moves each entry from currentDay up to playoffStartDay-1 by one place.
                            for (int entry = currentDay; entry < playoffStartDay - 1; entry++) {
                                playOtherGames(entry, -1);
                                setCurrentDay(entry + 1);
                            }
                            needsSync = true;
                            break;
                        case 7:
                            if (screenId != 37) {
                                continue;
                            }
                            for (int entry = currentDay; entry < threePointDay - 1; entry++) {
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
                comboProgress[comboIndex] = 0;
            }
        }
    }

    @Override
    protected final void keyReleased(int keyCode) {
        // Released bits accumulate in releaseAccumulator, and lastKeyPressed is cleared on any release.
        releaseAccumulator |= keyFlag(keyCode);
        keyHoldTicks = 0;
        lastKeyPressed = 0;
    }

public static void resetInput() { releaseAccumulator = pressAccumulator = heldKeys = lastKeyPressed = pressedKeys = releasedKeys = activeKeys = 0; }
public static void clearKeyFlags() { heldKeys &= ~0x2010; heldKeys &= ~0x100; }
/**
 * Runs once per tick. pressAccumulator and releaseAccumulator collect bits since the last tick and are moved out
 * and zeroed here. heldKeys keeps the held state.
 */
private static void updateKeys() {
    pressedKeys = pressAccumulator; releasedKeys = releaseAccumulator;
    // Setting comes before clearing, so a bit in both masks ends up not held. activeKeys still
    // sees it through pressedKeys, so a press released within one tick is not lost.
    heldKeys |= pressedKeys; heldKeys &= ~releasedKeys;
    pressAccumulator = releaseAccumulator = 0;
    if ((screenId==13 || screenId==17 || screenId==6) && (isKeyHeld(4100) || isKeyHeld(16392))) keyHoldTicks++;
    activeKeys = 0;
    activeKeys |= heldKeys;
    activeKeys |= pressedKeys;
}

public final void hideNotify() {
    if (hidden) return;  resumeMusicId = -1;
    hidden = true;
    // resumeMusicId stays -1, meaning nothing to resume, on screen 5 with pauseAllowed set.
    if (screenId!=5||!pauseAllowed) resumeMusicId = Sound.currentId;
    Sound.stopAll(); Sound.update();
    // The stop gets a pause and thirty update passes with yields before this returns.
    yieldThread(); sleepMillis(600L);
    for (int i=0; i<30; i++) { Sound.update(); yieldThread(); }
    yieldThread(); resetInput(); inputLockTicks = 4;
}

public final void showNotify() {
	// lastTickTime is reset so the time spent hidden is not measured as one long tick.
	resetInput(); inputLockTicks = 4; lastTickTime = System.currentTimeMillis();
	if (screenId==5) {
		if (pauseAllowed) changeScreen(23, 0);
	} else if (layoutId == 8) {
		if (screenId == 33 || screenId == 2 || screenId == 36 || (screenId == 6 && 1 == seasonSetupStep)) cursorIndex = 1;
	} else if (layoutId == 34 || layoutId == 16) {
		cursorIndex = 0;
	} else if (layoutId == 13) {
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
    int headerLength = readShortLE(data, 0);
    int trailerLength = readShortLE(data, 2);
    int frameLength   = readShortLE(data, 4);
    byte[] buf = new byte[headerLength + trailerLength + frameLength];
    System.arraycopy(data,  6,                        buf, 0,                        headerLength);
    System.arraycopy(data,  6 + headerLength,            buf, headerLength + frameLength,    trailerLength);
    System.arraycopy(data,  6 + headerLength + trailerLength + 2 + frameIndex * frameLength,  buf, headerLength,    frameLength);
    return Image.createImage(buf, 0, headerLength + frameLength + trailerLength);
}

private static int readShortLE(byte[] data, int idx) {
    return (data[idx] & 0xFF) | ((data[idx + 1] & 0xFF) << 8);
}

public static boolean differs(boolean flag1, boolean flag2) { return flag1 != flag2; }

public static void setKeepOpen(boolean bool) { keepResourceOpen = bool; } 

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
            offsetTableUnread = true;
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
        if (!keepResourceOpen) closeResource();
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
        if (offsetTableUnread) { entrySize = inputStream.readUnsignedShort(); entryOffsets = new byte[entrySize * 4]; inputStream.readFully(entryOffsets); offsetTableUnread = false; }
        int prevPos = 0;
        int startPos = 0;
        if (currentEntry >= 0) startPos = readIntBE(entryOffsets, currentEntry << 2);
        if (index > 0) prevPos = readIntBE(entryOffsets, (index - 1) << 2) - startPos;
        entrySize = readIntBE(entryOffsets, index << 2) - prevPos - startPos;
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

private static void openSeasonHub() {
	changeScreen(33, 0);
	seasonNotice = -1;
}

private static void openCalendar(int day, int newMode) {
	changeScreen(35, 0);
	cursorIndex = day;
	calendarMode = newMode;
	screenStep = 0;
}

/**
 * Six items in two columns, 0-2 and 3-5. Items 1 and 4 stay locked until currentDay reaches 1,
 * and item 2 until it reaches 5. Locked items draw with colour 2 and ignore selection.
 */
private static void updateSeasonHub() {
	runScript(33, true);
	drawSpriteFrame(homeTeam, 33, 3, false);
	drawTextAt(teamNames[homeTeam * 3], 33, 6, false);
	for (int i = 0; i < 6; ++i) {
		if (cursorIndex == i) highlightColor = 1;
		if (((i == 1 || i == 4) && currentDay < 1) || (i == 2 && currentDay < 5)) highlightColor = 2;
		drawSpriteFrame((i == 4 && currentDay >= playoffStartDay) ? 6 : i, 33,  7 + i, false);
		if (cursorIndex == i) drawScriptItem(33, 13 + i);
		highlightColor = -1;
	}
	int i = 291 + cursorIndex;
	if (currentDay >= playoffStartDay) { if (cursorIndex == 2) i = 297; else if (cursorIndex == 4) i = 298; }
	drawTextAt(messages[i], 33, 20, false);
	if ((cursorIndex == 1 || cursorIndex == 4) && currentDay < 1) { } else if (cursorIndex == 2 && currentDay < 5) { } else drawScriptItem(33, 4);
	// Keys 1025 and 65538 switch columns, so 4 plus 3 wraps to 1. Keys 4100 and 16392 step within
	// a column and wrap, 0 to 2 and 5 to 3.
	int prevCursor = cursorIndex;
	if (wasKeyPressed(2105360)) {
		if (cursorIndex == 0) { openCalendar(currentDay, 0); Sound.playEffect(13); }
		else if (cursorIndex == 1 && currentDay >= 1) { changeScreen(37, 0); Sound.playEffect(13); }
		else if (cursorIndex == 2 && currentDay >= 5) { showTeamScreen(teamOfPlayer(readUShortBE(saveBuffer, 0x90)), 39, rosterSlotOfPlayer(readUShortBE(saveBuffer, 0x90))); awardViewMode = 1; Sound.playEffect(13); }
		else if (cursorIndex == 5) { changeScreen(40, 0); cursorTeam = homeTeam; loadRosters(cursorTeam, -1, false); showTeamScreen(saveBuffer[40], 40, 0); Sound.playEffect(13); }
		else if (cursorIndex == 3) { openCalendar(currentDay, 1); Sound.playEffect(13); }
		else if (cursorIndex == 4 && currentDay >= 1) {
			if (currentDay >= playoffStartDay) changeScreen(46, 0);
			else if (currentDay >= 1) changeScreen(38, 0);
			if ((cursorIndex == 1 || cursorIndex == 4) && currentDay < 1) { } else if (cursorIndex == 2 && currentDay < 5) { } else Sound.playEffect(13);
		}
	} else if (wasKeyPressed(1048576)) { changeScreen(27, 0); }
	else if (wasKeyPressed(1025)) cursorIndex = ((cursorIndex + 6) - 3) % 6;
	else if (wasKeyPressed(65538)) cursorIndex = ((cursorIndex + 6) + 3) % 6;
	else if (wasKeyPressed(4100)) cursorIndex = (cursorIndex == 0) ? 2 : ((cursorIndex == 3) ? 5 : (cursorIndex - 1));
	else if (wasKeyPressed(16392)) cursorIndex = (cursorIndex == 2) ? 0 : ((cursorIndex == 5) ? 3 : (cursorIndex + 1));
	if (cursorIndex != prevCursor) marqueeTicks = 0;
}

/**
 * screenStep picks the view: 0 calendar, 1 match confirmation, 2 past result, 3 and 4 ranking, 5
 * and 7 two-choice prompts.
 */
private static void updateSeasonCalendar() {
 int[] game = (calendarMode == 0) ? findGame((screenStep == 1) ? currentDay : cursorIndex, homeTeam) : dayGames(cursorIndex, false);
 int year = 0; int month = 0; int day = 0;
 if (screenStep == 0) {
  calendarLastDay = (currentDay < playoffStartDay) ? (playoffStartDay - 1) : lastResolvedDay;
  // The month index counts from 2008, so 2009 with month field 3 gives 15. monthFirstWeekday gives day
  // one's column and monthDays gives the month's length.
  year = dateField(cursorIndex, 2); month = (year - 2008) * 12 + dateField(cursorIndex, 0); day = dateField(cursorIndex, 1);
  byte firstWeekday = monthFirstWeekday[month];
  runScript(35, true);
  int packed = packedItemPosition(35, 21);
  int startX = packed & 0xFFFF; int startY = (packed >> 16) & 0xFFFF;
  int dX = (packedItemPosition(35, 22) & 0xFFFF) - startX;
  int dY = ((packedItemPosition(35, 23) >> 16) & 0xFFFF) - startY;
  if (calendarMode == 0) drawSpriteFrame(homeTeam, 35, 5, false);
  drawTextAt("" + year, 35, 7, false);
  drawTextAt(messages[396 + ((month >= 12) ? (month - 12) : month)], 35, 8, false);
  for (int i = 0; i < monthDays[month]; ++i) {
   // cursorIndex is an absolute day and day its place in the month, so cell i is day cursorIndex +
   // i - day. Cells below 0 or past calendarLastDay are skipped.
   int dayIdx = (cursorIndex + ((i - day))); if (dayIdx >= 0 && dayIdx <= calendarLastDay) {
    int dayEvent = eventIndex(dayIdx);
    // firstWeekday 3 and i 10 give column 6, row 1.
    int col = (firstWeekday + i) % 7; int row = (firstWeekday + i) / 7;
    int[] dayInfo = (calendarMode == 0) ? findGame(dayIdx, homeTeam) : dayGames(dayIdx, false);
    int iconType = (dayInfo == null) ? 0 : ((calendarMode == 1) ? 3 : ((dayInfo[4] == 1) ? 1 : 2));
    offsetX = dX * col; offsetY = dY * row;
    // The cursor cell plays its group up to the last frame. With 4 frames, cursorTicks 2 shows frame
    // 1 and cursorTicks 9 shows frame 3.
    if (i != day) drawSpriteFrame(itemFrame(35, 21 + ((dayEvent != 0) ? 3 : iconType)), 35, 21, false);
    else { int animFrame = 2 + ((dayEvent != 0) ? 3 : iconType); int frames = sprites[26].getGroupLength(animFrame); drawSprite(animFrame, (((cursorTicks - 1) < frames) ? cursorTicks : frames) - 1, 35, 21); drawSprite(0, -1, 35, 31); }
    if (iconType == 2 || iconType == 3 || dayEvent != 0) highlightColor = 1;
    drawTextAt("" + (i + 1), 35, 27, false);
    if ((iconType != 0) && (iconType != 3) && (dayEvent == 0)) drawTextAt(teamNames[dayInfo[((iconType == 1) ? 2 : 0)] * 3 + 1], 35, 28, false);
    highlightColor = -1;
    if ((iconType == 1 || iconType == 2) && dayIdx < currentDay && dayEvent == 0) drawSpriteFrame(itemFrame(35, (dayInfo[5] == 1) ? 25 : 26), 35, 25, false);
    if (dayEvent != 0) drawSpriteFrame(itemFrame(35, 32 + ((dayEvent == 3) ? 1 : 0)), 35, 33, false);
   }
  }
  offsetX = 0; offsetY = 0;
  if (calendarMode == 0) { for (int i = 16; i <= 19; i++) drawScriptItem(35, i); }
  if (game != null || (calendarMode == 0 && cursorIndex >= currentDay)) drawScriptItem(35, 3);
  drawScriptItem(35, 30);
 } else if (screenStep == 1) {
  runScript(41, true); drawTextAt(dateString(currentDay), 41, 6, false);
  drawTextAt(teamNames[game[2] * 3], 41, 7, false); drawTextAt(teamNames[game[0] * 3], 41, 9, false);
  drawSpriteFrame(game[2], 41, 8, false); drawSpriteFrame(game[0], 41, 10, false);
 } else if (screenStep == 2) {
  runScript(42, true); drawTextAt(dateString(cursorIndex), 42, 5, false);
  drawTextAt(teamNames[game[2] * 3] + ((cursorIndex < currentDay) ? ("  " + game[3]) : ""), 42, 6, false);
  drawTextAt(teamNames[game[0] * 3] + ((cursorIndex < currentDay) ? ("  " + game[1]) : ""), 42, 8, false);
  drawSpriteFrame(game[2], 42, 7, false); drawSpriteFrame(game[0], 42, 9, false);
 } else if (screenStep == 5) { runScript(8, true); drawTextAt(messages[115], 8, 4, false); }
 else if (screenStep == 3) drawDayResults(resultsDay, homeTeam);
 else if (screenStep == 4) drawDayResults(playingDay, homeTeam);
 else if (screenStep == 7) { runScript(8, true); drawTextAt(messages[116 + ((eventIndex(playingDay) == 1) ? 0 : 1)], 8, 4, false); }
 // Selection acts on the current view and returns, so navigation is not read in the same tick.
 if (wasKeyPressed(2105360)) {
  // In view 1 the choice is written to saveBuffer 41 and 42 before saveOrLoad. View 4 increments
  // playingDay before testing it. View 7 rerolls contestWinner until its page differs from homeTeam.
  if (screenStep == 0) { if (calendarMode == 0) { if (cursorIndex < currentDay) { if (game != null) { screenStep = 2; changeScreen(42, cursorIndex); } } else { screenStep = 5; playUntilDay = cursorIndex; playingDay = currentDay; changeScreen(8, 0); } } else { if (game != null) { screenStep = 3; resultsDay = cursorIndex; changeScreen(44, 0); } } }
  else if (screenStep == 5) { if (cursorIndex == 0) advanceDay(0); else openCalendar(lastCursor, 0); }
  else if (screenStep == 1) { if (cursorIndex == 0) { saveBuffer[41] = (byte) difficultyLevel; saveBuffer[42] = (byte) timeLimitIndex; saveOrLoad(true); if (eventIndex(currentDay) == 3) { userTeam = 1 - divideByFifteen(homeTeam) + 30; awayTeam = divideByFifteen(homeTeam) + 30; homeTeam = userTeam; } else { awayTeam = game[(game[4] == 1) ? 2 : 0]; userTeam = game[0]; } userIsHome = userTeam == homeTeam; changeScreen((saveBuffer[8] == 0) ? 16 : 25, 0); } else { screenStep = 4; playOtherGames(playingDay, -1); setCurrentDay(playingDay + 1); changeScreen(44, 0); saveOrLoad(true); } }
  else if (screenStep == 4) { playingDay++; if (playingDay - 1 > playoffStartDay && findGame(playingDay - 1, homeTeam) != null) { bracketRound = roundJustChanged ? playoffRound - 1 : playoffRound; changeScreen(47, bracketPosition(bracketRound, homeTeam)); screenId = 44; return; } else { if (currentDay == playoffStartDay) changeScreen(37, divideByFifteen(homeTeam)); else { if (seasonNotice == -1) advanceDay(2); else changeScreen(34, 0); } } }
  else if (screenStep == 7) { int t = eventIndex(playingDay); if (cursorIndex == 0) { if (t == 1) gameMode = 8; else gameMode = 16; showTeamScreen(homeTeam, 4, 0); seasonContest = true; } else { do contestWinner = pickOpponent((t == 1) ? 0 : 1); while (teamOfPlayer(contestWinner) == homeTeam); seasonNotice = 7; setCurrentDay(playingDay + 1); saveOrLoad(true); changeScreen(34, 0); } }
  Sound.playEffect(13); return;
 }
 // Back is ignored in views 4 and 5.
 if (wasKeyPressed(1048576) && screenStep != 4 && screenStep != 5) { if (screenStep == 0) openSeasonHub(); else openCalendar(lastCursor, (screenStep == 3) ? 1 : 0); return; }
 if (screenStep == 0) {
  // Keys 1025 and 65538 move a week and 4100 and 16392 a day, within the shown month only. 512
  // goes to day one of the previous month: day 4 after a 31-day month subtracts 35. 2048 goes to
  // day one of the next, capped at calendarLastDay.
  int prevCursor = cursorIndex;
  if (wasKeyPressed(262144)) cursorIndex = currentDay;
  else if (wasKeyPressed(1025)) cursorIndex = day - 7 < 0 ? cursorIndex : cursorIndex - 7;
  else if (wasKeyPressed(65538)) cursorIndex = day + 7 >= monthDays[month] ? cursorIndex : cursorIndex + 7;
  else if (wasKeyPressed(4100)) cursorIndex = day - 1 < 0 ? cursorIndex : cursorIndex - 1;
  else if (wasKeyPressed(16392)) cursorIndex = day + 1 >= monthDays[month] ? cursorIndex : cursorIndex + 1;
  else if (wasKeyPressed(512)) { cursorIndex -= monthDays[month - 1] + day; if (cursorIndex < 0) cursorIndex = 0; }
  else if (wasKeyPressed(2048)) { cursorIndex += (monthDays[month] - day); if (cursorIndex > calendarLastDay) cursorIndex = calendarLastDay; }
  // Moves outside 0..calendarLastDay are undone, and a real move restarts the cursor animation.
  if (cursorIndex < 0 || cursorIndex > calendarLastDay) cursorIndex = prevCursor;
  if (prevCursor != cursorIndex) cursorTicks = 0;
 } else if (screenStep == 1 || screenStep == 5 || screenStep == 7) { moveCursorStep(); }
}


   private static void updateConferenceStandings() {
      runScript(37, true);
      drawTextAt(messages[149 + cursorIndex], 37, 8, false);
      // packed positions hold x in the low and y in the high 16 bits
      int rowHeight = (packedItemPosition(37, 23) >> 16 & 0xffff) - (packedItemPosition(37, 14) >> 16 & 0xffff);
      Object none = null;
      // The leader is the first team in this group's 15-entry block, counted up to the smaller of
      // currentDay and playoffStartDay.
      int[] leader = countMatches(conferenceStandings[cursorIndex * 15], 0, currentDay < playoffStartDay?currentDay:playoffStartDay, 0, 0, 0);

      for(int row = 0; row < 15 && row + standingsScroll < 15; ++row) {
         byte team;
         if((team = conferenceStandings[cursorIndex * 15 + row + standingsScroll]) == homeTeam) {
            highlightColor = 2;
         }

         offsetY = row * rowHeight;
         drawTextAt("" + (row + standingsScroll + 1), 37, 14, false);
         drawTextAt(teamNames[team * 3 + 1], 37, 15, false);
         int[] record = countMatches(team, 0, currentDay < playoffStartDay?currentDay:playoffStartDay, 0, 0, 0);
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

         // Trend frames are drawn only from round 2 on and only while currentDay is below
         // playoffStartDay.
         if(currentDay > 1 && currentDay < playoffStartDay) {
            drawSpriteFrame(itemFrame(37, trend), 37, 20, false);
         }
      }

      offsetY = 0;
      int backItem = 3;
      if(lastScreen == 33) {
         backItem = 4;
      }

      drawScriptItem(37, backItem);
      if(wasKeyPressed(1048576) && lastScreen == 33) {
         openSeasonHub();
      } else if(wasKeyPressed(20492)) {
         // 20492 is 4100 | 16392, so either horizontal mask flips between the two lists.
         cursorIndex = cursorIndex == 0?1:0;
      } else if(wasKeyPressed(1025) && standingsScroll > 0) {
         --standingsScroll;
      } else if(wasKeyPressed(65538) && standingsScroll + 15 < 15) {
         ++standingsScroll;
      } else if(wasKeyPressed(2105360) && lastScreen != 33) {
         if(lastScreen == 44) {
            int saved = readShortBE(saveBuffer, 144);
            showTeamScreen(teamOfPlayer(saved), 39, rosterSlotOfPlayer(saved));
            awardViewMode = 2;
         } else {
            loadedRosterTeam = teamOfPlayer(readShortBE(saveBuffer, 144));
            loadRosters(loadedRosterTeam, -1, false);
            changeScreen(39, rosterSlotOfPlayer(readShortBE(saveBuffer, 144)));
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

   private static void updateDivisionStandings() {
      runScript(38, true);
      drawTextAt(messages[143 + cursorIndex], 38, 7, false);
      byte[] groupBefore = collectGroup(0, cursorIndex);
      byte[] groupNow = collectGroup(1, cursorIndex);
      int rowHeight = (packedItemPosition(38, 22) >> 16 & 0xffff) - (packedItemPosition(38, 13) >> 16 & 0xffff);
      // Groups 0 to 2 take their leader from the first 15-entry block of conferenceStandings, groups 3 to 5
      // from the second.
      int conference = cursorIndex < 3?0:1;
      Object none = null;
      int[] leader = countMatches(conferenceStandings[conference * 15], 0, currentDay < playoffStartDay?currentDay:playoffStartDay, 0, 0, 0);

      // Rows start at standingsScroll, at most 5 per page, out of 6 entries per group.
      for(int row = 0; row < 5 && row + standingsScroll < 6; ++row) {
         byte team;
         if((team = groupBefore[row + standingsScroll]) == homeTeam) {
            highlightColor = 2;
         }

         offsetY = row * rowHeight;
         drawTextAt("" + (row + standingsScroll + 1), 38, 13, false);
         drawTextAt(teamNames[team * 3 + 1], 38, 14, false);
         int[] record = countMatches(team, 0, currentDay < playoffStartDay?currentDay:playoffStartDay, 0, 0, 0);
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

         if(currentDay > 1) {
            drawSpriteFrame(itemFrame(38, trend), 38, 19, false);
         }
      }

      offsetY = 0;
      if(wasKeyPressed(1048576)) {
         openSeasonHub();
      } else if(wasKeyPressed(4100)) {
         // Adding 6 before the modulo keeps the result non-negative, so 0 wraps to 5.
         cursorIndex = (cursorIndex + 6 - 1) % 6;
      } else if(wasKeyPressed(16392)) {
         cursorIndex = (cursorIndex + 1) % 6;
      } else if(wasKeyPressed(1025) && standingsScroll > 0) {
         --standingsScroll;
      } else if(wasKeyPressed(65538) && standingsScroll + 5 < 5) {
         ++standingsScroll;
      }

      if(wasKeyPressed(1048576)) {
         openSeasonHub();
      }

   }

   private static void updateTeamRoster() {
      runScript(layoutId, true);
      int team = cursorTeam;
      int playerCount = rosterSizes[team];
      if(layoutId == 40) {
         executeScriptCommand(findItemOffset(40, 17 + cursorIndex), true, true, 0);
         drawTextAt(messages[143 + divideByFive(team)], 40, 5, false);
         drawTextAt(teamNames[team * 3], 40, 15, false);
         // Neighbouring teams wrap around 30: team 0 shows 29 and 1, team 29 shows 28 and 0.
         drawSpriteFrame((team - 1 + 30) % 30, 40, 8, false);
         drawSpriteFrame((team + 1 + 30) % 30, 40, 9, false);
         drawScriptItem(40, 11);
         drawSpriteFrame(team, 40, 12, false);
         drawScriptItem(40, 13);
         drawScriptItem(40, 14);

         for(int row = 0; row < itemCount && row + scrollOffset < playerCount; ++row) {
            int player = row + scrollOffset;
            int nameIndex = firstPlayerOfTeam(team) + player;
            drawTextAt(playerNames[nameIndex], 40, 24 + row, false);
            drawTextAt(rosterPositionNames[teamRosters[0][player][0]], 40, 30 + row, false);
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
            byte value = teamRosters[0][cursorIndex + scrollOffset][4 + stat];
            drawScriptItem(40, 53 + stat);
            int position = packedItemPosition(40, 60 + stat);
            // The bar is clipped to half the stat value in pixels, e.g. 80 gives 40 pixels wide
            // and 4 high.
            graphics.setClip(position & 0xffff, (position & ~0xffff) >> 16, value * 50 / 100, 4);
            drawScriptItem(40, 60 + stat);
            // The clip is restored to the full 240x320 screen before text is drawn.
            graphics.setClip(0, 0, 240, 320);
            highlightColor = ratingColor(value);
            drawTextAt("" + value, 40, 46 + stat, false);
            highlightColor = -1;
         }

         if(wasKeyPressed(20492)) {
            cursorIndex = 0;
            scrollOffset = 0;
            // The left mask steps back with +30 so team 0 goes to 29 rather than -1; cursor and
            // scroll restart at the top.
            cursorTeam = (wasKeyPressed(4100)?cursorTeam + 30 - 1:cursorTeam + 1) % 30;
            loadRosters(cursorTeam, -1, false);
         }

         moveCursorScrolling(playerCount);
      } else {
         int nameIndex = firstPlayerOfTeam(team) + cursorIndex;
         if(awardViewMode != 0) {
            drawTextAt(messages[365], 39, 2, false);
         } else {
            drawScriptItem(39, 2);
         }

         drawTextAt(playerNames[nameIndex], 39, 8, false);
         drawTextAt(formatPlayerBio(nameIndex, 4), 39, 10, false);
         drawTextAt(formatPlayerBio(nameIndex, 5), 39, 11, false);

         for(int line = 0; line < 4; ++line) {
            // Lines 0 to 3 show fields 6, 8, 1 and 0; only the last line (field 0) can scroll.
            int field = line == 0?6:(line == 1?8:(line == 2?1:0));
            if(line == 3) {
               int position = packedItemPosition(39, 6 + line - 3);
               int width = itemWidth(39, 6 + line - 3);
               int height = itemHeight(39, 6 + line - 3);
               // This first pass at 0,0 leaves lastTextWidth set, and the comparison below uses it
               // against the box width.
               textDrawEnabled = false;
               drawTextAt(formatPlayerBio(nameIndex, field), 0, 0, false);
               textDrawEnabled = true;
               // text wider than its box scrolls back and forth
               if(lastTextWidth >= width) {
                  // Worked example: text 130 wide in a 100 box gives range 40 and a 110-tick
                  // cycle. Ticks 0-39 shift 0 to 39, ticks 40-79 shift 40 back to 1, ticks 80-94
                  // shift 0 to -14, ticks 95-109 shift -15 back to -1.
                  int range = lastTextWidth - width + 10;
                  int phase = screenTicks % (2 * (range + 15));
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

            drawTextAt(formatPlayerBio(nameIndex, field), 39, 13 + line * 2, false);
            graphics.setClip(0, 0, 240, 320);
            offsetX = 0;
         }

         drawSpriteFrame(team, 39, 24, false);
         previewFighter.applyTuning(teamRosters[0][cursorIndex]);
         previewFighter.palette = previewFighter.paletteOffset;
         previewFighter.rosterIndex = cursorIndex;
         drawPreviewFighter(packedItemPosition(39, 26), nameIndex);
         if(awardViewMode != 0) {
            int firstSaved = readShortBE(saveBuffer, 144);
            int secondSaved = readShortBE(saveBuffer, 146);
            int firstTeam = teamOfPlayer(firstSaved);
            int secondTeam = teamOfPlayer(secondSaved);
            drawTextAt(messages[cursorTeam == firstTeam?153:152], 39, 27, false);
            drawScriptItem(39, 28);
            drawScriptItem(39, 29);
            // Toggles between the two players whose packed values are stored big-endian at
            // saveBuffer offsets 144 and 146.
            if(wasKeyPressed(20492)) {
               cursorTeam = cursorTeam == firstTeam?secondTeam:firstTeam;
               cursorIndex = rosterSlotOfPlayer(cursorTeam == firstTeam?firstSaved:secondSaved);
               showTeamScreen(cursorTeam, 39, cursorIndex);
            }
         }

         drawScriptItem(39, awardViewMode == 2?3:4);
      }

      if(wasKeyPressed(1048576) && awardViewMode != 2) {
         if(layoutId != 40 && awardViewMode != 1) {
            changeScreen(40, 0);
         } else {
            openSeasonHub();
         }
      } else if(wasKeyPressed(2105360)) {
         if(layoutId == 40) {
            if(cursorTeam != loadedRosterTeam) {
               showTeamScreen(cursorTeam, 39, cursorIndex + scrollOffset);
            } else {
               changeScreen(39, cursorIndex + scrollOffset);
            }

            awardViewMode = 0;
         } else {
            // Without awardViewMode == 2 the confirm press does nothing here, not even the sound.
            if(awardViewMode != 2) {
               return;
            }

            int rank = findIndex(homeTeam, 0, null);
            // Teams in positions 0 to 7 of their 15-entry block get seasonNotice 0, the rest 3.
            seasonNotice = rank % 15 < 8?0:3;
            changeScreen(34, 0);
         }

         Sound.playEffect(13);
      }

   }

   private static void updatePlayoffsScreen() {
      runScript(layoutId, true);
      if(layoutId == 46) {
         int shownCount = itemCount;
         // Only the first playoffRound + 1 rows are selectable; the rest are still drawn, in
         // colour 3.
         itemCount = playoffRound + 1;

         for(int row = 0; row < shownCount; ++row) {
            if(row >= itemCount) {
               highlightColor = 3;
            }

            drawTextAt(null, 46, 10 + row, row == cursorIndex);
            highlightColor = -1;
         }
      } else {
         drawTextAt(messages[440 + bracketRound], 47, 5, false);
         // Shift binds looser than minus, so this is 1 << (3 - bracketRound): groups 0 to 3 hold 8,
         // 4, 2 and 1 rows.
         itemCount = 1 << 3 - bracketRound;
         if(bracketRound != 3 && lastScreen == 46) {
            drawScriptItem(47, 12);
            drawScriptItem(47, 13);
         }

         // The lower half of the rows belongs to side 0, the upper half to side 1.
         int half = cursorIndex < itemCount / 2?0:1;
         drawTextAt(messages[149 + half], 47, 7, false);
         int firstTeam = bracketTeam(bracketRound, half, cursorIndex, true);
         int secondTeam = bracketTeam(bracketRound, half, cursorIndex, false);
         drawSpriteFrame(firstTeam, 47, 8, false);
         drawSpriteFrame(secondTeam, 47, 9, false);
         int rowHeight = (packedItemPosition(47, 16) >> 16 & 0xffff) - (packedItemPosition(47, 14) >> 16 & 0xffff);
         int shown = 0;
         int wins = 0;

         // Rounds run from this group's start in roundStartDays to the next group's start, or to
         // seasonDayCount for the last group, and never past currentDay.
         for(int round = roundStartDays[bracketRound]; round < currentDay && round < (bracketRound >= roundStartDays.length - 1?seasonDayCount:roundStartDays[bracketRound + 1]); ++round) {
            int[] match;
            // Matches with both scores zero are neither listed nor counted.
            if((match = findGame(round, firstTeam)) != null && (match[1] != 0 || match[3] != 0)) {
               offsetY = shown * rowHeight;
               if(match[3] > match[1]) {
                  highlightColor = 2;
               }

               drawTextAt("" + match[3], 47, 17, false);
               drawTextAt(teamNames[match[2] * 3 + 1], 47, 14, false);
               highlightColor = -1;
               if(match[1] > match[3]) {
                  highlightColor = 2;
               }

               drawTextAt(" " + match[1], 47, 18, false);
               drawTextAt(teamNames[match[0] * 3 + 1], 47, 15, false);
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

      if(wasKeyPressed(2105360)) {
         if(layoutId == 46) {
            bracketRound = cursorIndex;
            changeScreen(47, 0);
         } else if(lastScreen != 46) {
            if(seasonNotice != -1) {
               changeScreen(34, 0);
            } else {
               advanceDay(2);
            }
         }

         Sound.playEffect(13);
      } else if(wasKeyPressed(1048576) && lastScreen != 44) {
         if(layoutId == 46) {
            openSeasonHub();
         } else {
            changeScreen(46, 0);
         }
      } else if(layoutId == 46) {
         moveCursorVertical();
      } else if(layoutId == 47 && lastScreen == 46) {
         if(wasKeyPressed(4100)) {
            // Adding itemCount keeps the index non-negative when stepping left from 0.
            cursorIndex = (cursorIndex - 1 + itemCount) % itemCount;
         } else if(wasKeyPressed(16392)) {
            cursorIndex = (cursorIndex + 1) % itemCount;
         }
      }

   }

   private static void updateSeasonMessage() {
      runScript(layoutId, true);
      // The first-season case overrides the choice prompt and uses message 355.
      boolean firstSeason = saveBuffer[43] == 0 && (seasonNotice == 3 || seasonNotice == 0);
      boolean askChoice = (seasonNotice == 3 || seasonNotice == 4) && !firstSeason;
      int messageIndex = 342 + seasonNotice;
      if(firstSeason) {
         messageIndex = 355;
      } else if(seasonNotice == 6) {
         messageIndex = 347;
      } else if(seasonNotice == 7) {
         messageIndex = 352 + (eventIndex(playingDay) == 1?0:1);
      } else if(seasonNotice == 8) {
         messageIndex = 354;
      }

      String text = messages[messageIndex];
      if(seasonNotice == 2 || seasonNotice == 3 || seasonNotice == 5 || seasonNotice == 6 || seasonNotice == 7 || firstSeason) {
         text = expandPlaceholders(messageIndex);
      }

      if(askChoice) {
         drawTextAt(text, 34, 4, false);
         drawScriptItem(34, 5 + cursorIndex);
         drawScriptItem(34, 7);
         drawTextAt(messages[65], 34, 8, cursorIndex == 0);
         drawTextAt(messages[68], 34, 9, cursorIndex == 1);
         drawTextAt(messages[71], 34, 3, false);
         // 66563 is 1025 | 65538, so either vertical mask flips the choice and resets cursorTicks.
         if(wasKeyPressed(66563)) {
            cursorIndex = cursorIndex == 0?1:0;
            cursorTicks = 0;
         }
      } else {
         drawTextAtPosition(text, 34, 4, 120, 160, false);
         drawScriptItem(34, 3);
      }

      if(wasKeyPressed(2097152) && !askChoice) {
         if(seasonNotice != 5 && seasonNotice != 2 && seasonNotice != 6 && !firstSeason) {
            if(seasonNotice == 7) {
               ++playingDay;
               advanceDay(2);
            } else if(seasonNotice == 8) {
               advanceDay(1);
            } else if(seasonNotice == 0 || seasonNotice == 1) {
               openSeasonHub();
            }
         } else {
            resetSeason(true);
            saveOrLoad(true);
            changeScreen(27, 0);
         }

         // seasonNotice is cleared only after the branch above has used it.
         seasonNotice = -1;
         Sound.playEffect(13);
      } else if(wasKeyPressed(2105360) && askChoice) {
         if(cursorIndex == 0) {
            if(seasonNotice == 3) {
               openSeasonHub();
            } else if(seasonNotice == 4) {
               advanceDay(1);
            }
         } else {
            resetSeason(true);
            saveOrLoad(true);
            changeScreen(27, 0);
         }

         Sound.playEffect(13);
         seasonNotice = -1;
      }

   }

   private static void drawDayResults(int day, int team) {
      runScript(44, true);
      drawTextAt(dateString(day), 44, 5, false);
      // Each entry holds 4 ints: team and score at 0 and 1, team and score at 2 and 3.
      int[] entries = dayGames(day, false);
      int count = 0;
      if(entries != null) {
         count = entries.length / 4;
      }

      if(count == 0) {
         // With no entries, a message is shown that depends on whether the round equals
         // threePointDay, dunkContestDay or neither.
         drawTextAt(messages[day == threePointDay?387:(day == dunkContestDay?386:444)], 44, 11, false);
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
         // Scores appear only for rounds before currentDay; otherwise the names move down by one
         // score row.
         if(day < currentDay) {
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

         drawTextAt(teamNames[entries[(row + cursorIndex) * 4 + 2] * 3 + 1], 44, 9, false);
         highlightColor = -1;
         if(secondScore > firstScore) {
            highlightColor = 2;
         }

         drawTextAt(teamNames[entries[(row + cursorIndex) * 4 + 0] * 3 + 1], 44, 10, false);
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

      if(screenId == 38 && screenStep != 4) {
         drawScriptItem(44, 4);
      }

      if(screenId == 22 || screenStep == 4) {
         drawScriptItem(44, 3);
      }

      if(wasKeyPressed(1025) && cursorIndex > 0) {
         --cursorIndex;
      }

      // length / 4 equals count, so scrolling stops when the last entry is in the bottom row.
      if(wasKeyPressed(65538) && cursorIndex + 4 < length / 4) {
         ++cursorIndex;
      }

   }


    private static void updateSeasonSetup() {
        switch (seasonSetupStep) {

            case 0:
                runScript(28, true);
                if (wasKeyPressed(2105360)) {
                    if (cursorIndex == 0) {
                        homeTeam = saveBuffer[40];
                        openSeasonHub();
                    } else {
                        seasonSetupStep = 1;
                        changeScreen(8, 1);
                    }
                    Sound.playEffect(13);
                } else if (wasKeyPressed(1048576)) {
                    changeScreen(27, 0);
                }
                moveCursorVertical();
                return;

            case 1:
                runScript(8, true);
                drawTextAt(messages[118], 8, 4, false);
                if (wasKeyPressed(2105360)) {
                    if (cursorIndex == 0) {
                        seasonSetupStep = 2;
                        homeTeam = 0;
                        resetSeason(true);
                        saveOrLoad(true);
                        applyPreset(1);
                        difficultyLevel = saveBuffer[41];
                        timeLimitIndex = saveBuffer[42];
                        Sound.playEffect(13);
                    } else {
                        seasonSetupStep = 0;
                    }
                }
                moveCursorStep();
                return;

            case 2:
                runScript(36, true);
                drawTextAt(messages[143 + divideByFive(homeTeam)], 36, 6, false);
                drawTextAt(teamNames[homeTeam * 3], 36, 8, false);
                for (int i = 0; i < 7; i++) {
                    byte value = readTeamRecord(homeTeam)[12 + i];
                    highlightColor = ratingColor(value);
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
                drawSpriteFrame((homeTeam - 1 + 30) % 30, 36, 39, false);
                drawSpriteFrame((homeTeam + 1 + 30) % 30, 36, 40, false);
                drawScriptItem(36, 42);
                drawSpriteFrame(homeTeam, 36, 43, false);
                drawScriptItem(36, 44);
                drawScriptItem(36, 45);

                if (wasKeyPressed(2105360)) {
                    seasonSetupStep = 3;
                    cursorIndex = 0;
                    Sound.playEffect(13);
                    break;
                }
                // held keys repeat every third tick
                if (wasKeyPressed(4100) || (isKeyHeld(4100) && keyHoldTicks > 0 && keyHoldTicks % 3 == 0)) {
                    homeTeam = (homeTeam - 1 + 30) % 30;
                } else if (wasKeyPressed(16392) || (isKeyHeld(16392) && keyHoldTicks > 0 && keyHoldTicks % 3 == 0)) {
                    homeTeam = (homeTeam + 1) % 30;
                } else if (wasKeyPressed(1048576)) {
                    changeScreen(27, 0);
                }
                return;

            case 3:
                runScript(12, true);
                drawTextAt(messages[58 + difficultyLevel], 12, 16, cursorIndex == 0);
                drawTextAt((saveBuffer[2] == 1) ? null : messages[56], 12, 17, cursorIndex == 1);
                drawTextAt(messages[61 + timeLimitIndex], 12, 18, cursorIndex == 2);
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
                if (wasKeyPressed(2097152) && cursorIndex < 4) {
                    saveBuffer[41] = (byte) (difficultyLevel);
                    saveBuffer[42] = (byte) (timeLimitIndex);
                    saveBuffer[40] = (byte) (homeTeam);
                    setCurrentDay(0);
                    saveOrLoad(true);

                    openSeasonHub();
                    cursorIndex = 0;
                    Sound.playEffect(13);
                } else if (isKeyHeld(4100)) {
                    if (cursorIndex == 0) {
                        // Mode wraps in 0..2 and progress in 0..3, matching messages 58+ and 61+.
                        difficultyLevel = (difficultyLevel - 1 + 3) % 3;
                    } else if (cursorIndex == 1) {
                        saveBuffer[2] = (byte) ((saveBuffer[2] == 1) ? 0 : 1);
                    } else if (cursorIndex == 2) {
                        timeLimitIndex = (timeLimitIndex - 1 + 4) % 4;
                    } else if (cursorIndex == 3) {
                        saveBuffer[43] = (byte) ((saveBuffer[43] == 1) ? 0 : 1);
                    }
                } else if (isKeyHeld(16392)) {
                    if (cursorIndex == 0) {
                        difficultyLevel = (difficultyLevel + 1) % 3;
                    } else if (cursorIndex == 1) {
                        saveBuffer[2] = (byte) ((saveBuffer[2] == 1) ? 0 : 1);
                    } else if (cursorIndex == 2) {
                        timeLimitIndex = (timeLimitIndex + 1) % 4;
                    } else if (cursorIndex == 3) {
                        saveBuffer[43] = (byte) ((saveBuffer[43] == 1) ? 0 : 1);
                    }
                } else if ((cursorIndex == 4) && wasKeyPressed(2105360)) {
                    saveBuffer[41] = (byte) (difficultyLevel);
                    saveBuffer[42] = (byte) (timeLimitIndex);
                    saveOrLoad(true);
                    changeScreen(6, 0);
                } else if (wasKeyPressed(1048576)) {
                    saveBuffer[41] = (byte) (difficultyLevel);
                    saveBuffer[42] = (byte) (timeLimitIndex);
                    saveOrLoad(true);
                    seasonSetupStep = 2;
                    cursorIndex = 0;
                } else {
                    moveCursorVertical();
                }

                // Case 3 resets input only while a key is held or pressed, so a held key toggles
                // once. Case 2 resets only on confirm.
                if (activeKeys != 0) {
                    break;
                }
                return;

            default:
                return;
        }

        resetInput();
    }

    private static void updateHelpMenu() {
        runScript(19, true);
        if (wasKeyPressed(1048576)) {
            changeScreen(27, 0);
            return;
        }
        if (wasKeyPressed(2105360)) {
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

    private static void updateHelpPages() {
        runScript(18, true);
        int skip = 0;
        int max = pageLineCounts.length;
        // skip is the total entries on earlier pages, used to index messages from 316. For
        // example, page 2 gives skip 4, so messages 320 and 321 are shown.
        for (int i = 0; i < cursorIndex; i++) skip += pageLineCounts[i];
        int pos = 65;
        int inc = 60;
        // Two-entry pages space lines 120 pixels apart; three-entry pages space them 60.
        if (pageLineCounts[cursorIndex] == 2) inc = 120;
        for (int i = 0; i < pageLineCounts[cursorIndex]; i++) {
            drawFilledRect(0xFF0000, 0, 10, pos, 10, 10);
            drawTextLayout(messages[316 + skip + i], 30, pos, 0xd0000, 200);
            pos += inc;
        }
        drawTextAt((cursorIndex + 1) + "/" + max, 18, 4, false);

        if (wasKeyPressed(1048576)) {
            changeScreen(19, 0);
        } else if (wasKeyPressed(16392)) {
            cursorIndex = (cursorIndex + 1) % max;
        } else if (wasKeyPressed(4100)) {
            cursorIndex = (cursorIndex - 1 + max) % max;
        }
    }

    private static void updateCredits() {
        if (screenStep == 0) {
            runScript(3, true);

            if (creditRows != null) creditRows = null;
            creditRows = new int[10][];
            textDrawEnabled = false;
            // Each row holds message index, start y, current y, y offset and tick counter. Its
            // offset comes from lastTextHeight after drawTextLayout runs with textDrawEnabled cleared; the last
            // row adds 192.
            for (int i = 0; i < 10; i++) {
                creditRows[i] = new int[5];
                creditRows[i][0] = 374 + i;
                creditRows[i][1] = 310;
                creditRows[i][2] = creditRows[i][1];
                creditRows[i][4] = 0;
                drawTextLayout(messages[creditRows[i][0]], 0, 0, 0x10, 200);
                int y = (i == 9 ? lastTextHeight + 192 : lastTextHeight);
                creditRows[i][3] = y;
            }
            textDrawEnabled = true;
            activeRow = 0;
            creditRows[0][2] = 310;

            figureCycleTicks = 0;
            screenStep = 1;
        } else if (screenStep == 1) {
            runScript(3, true);
            setClipRect(graphics, 20, 55, 200, 238);
            for (int i = 0; i < 10; i++) {
                // Rows already released keep scrolling until they pass y 55. They then reset and
                // are skipped while their tick counter is 0.
                if (activeRow > i) {
                    if (creditRows[i][4] == 0) {
                        continue;
                    }
                    creditRows[i][2] -= scrollSpeed;
                    int y = creditRows[i][2] + creditRows[i][3];
                    if (y < 55) {
                        creditRows[i][2] = creditRows[i][1];
                        creditRows[i][4] = 0;
                    }
                } else if (activeRow == i) {
                    // The active row eases from its start (310) to 192 over 24 ticks, then scrolls
                    // by scrollSpeed. Once its top passes 192, the next row starts, wrapping from 9
                    // to 0.
                    if (creditRows[i][2] > 192) {
                        creditRows[i][2] = easeValue(creditRows[i][4], 24, creditRows[i][1], 192);
                    } else {
                        creditRows[i][2] -= scrollSpeed;
                    }
                    creditRows[i][4]++;
                    int y = creditRows[i][2] + creditRows[i][3];
                    if (y < 192) {
                        activeRow = (activeRow + 1 + 10) % 10;
                        creditRows[activeRow][2] = 310;
                        creditRows[activeRow][4] = 0;
                    }
                } else if (activeRow < i) {
                    break;
                }
                // Only the first row appends the player name.
                String txt = (creditRows[i][0] == 374 ? messages[creditRows[i][0]] + "^" + messages[373] + ": " + PlayerData.playerName : messages[creditRows[i][0]]);
                drawTextLayout(txt, 120, creditRows[i][2], 0x10, 200);
            }
            setClipRect(graphics, 0, 0, 240, 320);
        }
        if (wasKeyPressed(1048576)) {
            creditRows = null;
            changeScreen(27, 0);
        }
    }

    /**
     * File layout: an unsigned-short size, 56 unsigned-short script offsets, then the record
     * bytes. Offsets of 32768 or more turn negative in the short table. On any read error the
     * exception is swallowed and scriptData may stay null.
     */
    private static void loadScript() {
        scriptOffsets = new short[56];
        try {
            DataInputStream df = openResource(messages[44]);
            int fileSize = df.readUnsignedShort();
            // the size includes the 56-entry offset table (112 bytes)
            scriptData = new byte[fileSize - 112];
            for (int i = 0; i < 56; i++) scriptOffsets[i] = (short) df.readUnsignedShort();
            df.readFully(scriptData, 0, fileSize - 112);
            closeResource();
        } catch (Exception ignored) {
        }
    }

    private static int easeValue(int tick, int ticks, int startY, int target) {
        if (tick < 0) tick = 0;
        int delta = target - startY;
        if (tick >= ticks) return target;
        // Quadratic ease-out: the offset moves fastest at first and slows to zero at `ticks`.
        // Multiplying before dividing keeps integer precision. Example: ticks 24, tick 12, start
        // 310, target 192 gives 310 + (-118 * -432 / -576) = 310 - 88 = 222.
        return startY + (delta * tick * (tick - (ticks << 1)) / (-ticks * ticks));
    }

    private static void runScript(int index, boolean animate) {
        int o = 0;
        if (index != 0) {
            o = scriptOffsets[index - 1];
        }
        // Only the second step advances the frame counters, so a script run without it animates
        // nothing.
        if (animate) {
            slideInActive = false;
            screenTicks++;
            cursorTicks++;
            marqueeTicks++;
            itemCount = scriptData[o] + 1;
        }

        int pos = findItemOffset(index, 0);
        // The count byte sits just before the first record. A script with no records makes
        // findItemOffset return -1, so this read fails.
        int count = scriptData[pos - 1];
        for (int i = 0; i < count; i++) {
            pos = executeScriptCommand(pos, animate, false, 1);
            // Scripts 27 and 25 (the latter only while keptFigure is not -1) paint the background
            // over their first record, except on screen 100.
            if (((index == 27) || ((index == 25) && (keptFigure != -1))) &&
                    (i == 0) && (screenId != 100)) {
                drawManSprite();
            }
            if (i == 0 && screenId == 33 && (layoutId == 8 || layoutId == 13)) {
                drawScriptItem(23, 0);
            } else if (index == 25 && i == count - 1) {
                drawScriptItem(25, 4);
            }
        }
        pos = findItemOffset(index, 0);
        for (int i = 0; i < count; i++) {
            pos = executeScriptCommand(pos, animate, false, 2);
        }
    }

    private static void drawScriptItem(int scriptIndex, int itemIndex) {
        executeScriptCommand(findItemOffset(scriptIndex, itemIndex), false, true, 0);
    }

    static int packedItemPosition(int scriptIndex, int itemIndex) {
        int offset = findItemOffset(scriptIndex, itemIndex);
        int headerSize = 4;
        // conditional records carry 5 extra header bytes
        if ((scriptData[offset + 3] & 4) != 0) headerSize += 5;
        // Packs x in the low 16 bits and y in the high 16 bits. Callers unpack y with an
        // arithmetic shift, so a negative y keeps its sign.
        return readShortBE(scriptData, offset + headerSize) & 0xFFFF |
               (readShortBE(scriptData, offset + headerSize + 2) & 0xFFFF) << 16;
    }

    private static int itemWidth(int scriptIndex, int itemIndex) {
        return packedItemSize(scriptIndex, itemIndex) & 0xFFFF;
    }

    private static int itemHeight(int scriptIndex, int itemIndex) {
        return (packedItemSize(scriptIndex, itemIndex) & 0xFFFF0000) >> 16;
    }

    /**
     * Reads the two shorts 12 bytes past the x,y pair. In drawBoxCommand's record layout these
     * are the width and height fields.
     */
    private static int packedItemSize(int scriptIndex, int itemIndex) {
        int offset = findItemOffset(scriptIndex, itemIndex);
        int headerSize = 4;
        if ((scriptData[offset + 3] & 4) != 0) headerSize += 5;
        int low = readShortBE(scriptData, offset + headerSize + 12);
        return (readShortBE(scriptData, offset + headerSize + 14) & 0xFFFF) << 16 |
               low & 0xFFFF;
    }

    /**
     * Script 0 starts at offset 0; script n starts at scriptOffsets[n-1]. After one leading byte
     * comes the record count, then length-prefixed records. Returns -1 when index is outside
     * 0..count-1. Counts are signed bytes.
     */
    private static int findItemOffset(int scriptIndex, int index) {
        int pos = 0;
        if (scriptIndex != 0) {
            pos = scriptOffsets[scriptIndex - 1];
        }
        pos++;
        int count = scriptData[pos++];
        if (index < 0 || index >= count) return -1;
        int currentCount = 0;
        while (currentCount++ < index) {
            pos = scriptData[pos] + pos + 1;
        }
        return pos;
    }

    private static int nextRecordOffset(int prev) {
        return scriptData[prev] + prev + 1;
    }

    /**
     * Record layout: length byte, type, group, mode. If mode bit 4 is set, 5 condition bytes
     * follow, the first compared with cursorIndex. Then comes the x,y short pair. Mode bit 0x10
     * draws only through drawScriptItem; bit 0x20 holds an animation on its last frame. Returns
     * the offset of the next record.
     */
    private static int executeScriptCommand(int recordOffset, boolean animate, boolean drawHidden, int pass) {
        int next = nextRecordOffset(recordOffset);
        int pos = recordOffset + 1;
        int type = scriptData[pos++];
        int group = scriptData[pos++];
        int mode = scriptData[pos++];
        boolean conditioned = false;

        boolean isText = ((type == 7) && ((group == 49) || (group == 50) || (group == 51) || (group == 57)));
        if ((type == 2) && ((mode & 4) != 0)) isText = true;
        // Pass 2 only draws text, so text always lands above the graphics drawn in pass 1.
        if (!isText && pass == 2) return next;

        if ((mode & 4) != 0) {
            // The conditional item matching the cursor is the selected one. Selected text is held
            // back from pass 1 and drawn in pass 2. Unselected conditional items are drawn only if
            // they are text.
            if (animate && (scriptData[pos] == cursorIndex)) {
                if (isText && pass == 1) return next;
                pos += 5;
                conditioned = true;
            } else {
                if (pass == 2) return next;
                pos += 5;
                if (commandKind(type) != 2) return next;
            }
        }
        if (((mode & 0x10) != 0) && !drawHidden) return next;
        if (type == 1) {
            if ((mode & 4) == 0 || conditioned)
                drawBox(pos, -1, animate);
        } else {
            // While a slide-in is running, other non-sprite records in the same script are
            // skipped.
            if (slideInActive && animate) return next;
            if (type == 0) {
                drawRectCommand(pos);
            } else if (commandKind(type) == 2) {
                drawTextCommand(type, pos, conditioned, null, mode);
            } else {
                scriptItemX = readShortBE(scriptData, pos); pos += 2;
                scriptItemY = readShortBE(scriptData, pos); pos += 2;

                int paletteIndex = scriptData[pos];
                if (highlightColor >= 0) paletteIndex = highlightColor;
                int layer = commandSheet(type);
                if (commandKind(type) == 0) {
                    sprites[layer].drawFrame(graphics, group, scriptItemX + offsetX, scriptItemY + offsetY, 0, 0, 0, paletteIndex, -1);
                } else {
                    // Counters are incremented before drawing, so subtracting one makes the first
                    // frame 0.
                    int count = screenTicks > 0 ? screenTicks - 1 : 0;
                    if ((mode & 4) != 0) {
                        count = cursorTicks > 0 ? cursorTicks - 1 : 0;
                    }
                    if ((mode & 0x20) != 0
                            && count >= sprites[layer].getGroupLength(group)) {
                        count = sprites[layer].getGroupLength(group) - 1;
                    }
                    drawAnimatedSprite(layer, group, count, scriptItemX + offsetX, scriptItemY + offsetY, paletteIndex, 0);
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
    private static int commandSheet(int type) {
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
    private static void drawRectCommand(int pos) {
        scriptItemX = readShortBE(scriptData, pos); pos += 2;
        scriptItemY = readShortBE(scriptData, pos); pos += 2;
        int color = readIntBE(scriptData, pos); pos += 4;
        int p3 = readShortBE(scriptData, pos) + scriptItemX; pos += 2;
        int p4 = readShortBE(scriptData, pos) + scriptItemY;
        graphics.setColor(color);
        fillRectAt(scriptItemX, scriptItemY, p3, p4);
    }

    private static void drawBox(int pos, int widthPercent, boolean animate) {
        drawBoxCommand(pos, widthPercent, animate, 0);
    }

    private static void drawBoxCommand(int pos, int widthPercent, boolean animate, int alignRight) {
        scriptItemX = readShortBE(scriptData, pos); pos += 2;
        scriptItemY = readShortBE(scriptData, pos); pos += 2;
        int color = readIntBE(scriptData, pos); pos += 4;
        int borderColor = readIntBE(scriptData, pos); pos += 4;
        int width = readShortBE(scriptData, pos); pos += 2;
        int height = readShortBE(scriptData, pos);
        // i arrives as a percentage of the width: 64 wide at 50 gives 32. With param 1 the
        // shortened region stays right-aligned.
        if (widthPercent != -1) {
            widthPercent = width * widthPercent / 100;
        }
        if (alignRight == 1) {
            scriptItemX = scriptItemX + width - widthPercent;
        }
        if (overrideColor != 0) {
            color = overrideColor;
        }

        pos += 2;
        byte mode = scriptData[pos];
        byte steps = scriptData[++pos];

        // slide-in animation: move from the target position over (steps + 1) frames
        if (animate && steps > 0 && screenTicks <= steps + 1) {
            slideInActive = true;
            int toX = readShortBE(scriptData, ++pos); pos += 2;
            int toY = readShortBE(scriptData, pos);
            scriptItemX = toX - screenTicks * (toX - scriptItemX) / (steps + 1);
            scriptItemY = toY - screenTicks * (toY - scriptItemY) / (steps + 1);
            width = width * screenTicks / (steps + 1);
            height = height * screenTicks / (steps + 1);
        } else if (animate && slideInActive) {
            slideInActive = false;
            return;
        }

        // The byte is signed, so it is masked to compare against 255. Only mode 255 uses the
        // second colour word borderColor.
        if ((mode & 0xFF) != 255) {
            fillBox(color, scriptItemX, scriptItemY, widthPercent >= 0 ? widthPercent : width, height);
            return;
        }
        drawFilledRect(color, borderColor, scriptItemX, scriptItemY, widthPercent >= 0 ? widthPercent : width, height);
    }

    private static void drawTextCommand(int type, int pos, boolean selected, String text, int flags) {
        scriptItemX = readShortBE(scriptData, pos); pos += 2;
        scriptItemY = readShortBE(scriptData, pos);
        drawMenuText(type, pos, selected, text, flags);
    }

  
  /**
   * Reads a text record that follows its x and y shorts: attribute byte, message id short, width
   * short, font byte, alignment byte. Nothing is drawn when the id is out of range and no text is
   * given.
   */
  private static void drawMenuText(final int kind, int offset, final boolean isActive, String text, final int flags)
  {
    final int x = Level.scriptItemX;
    final int y = Level.scriptItemY;
    offset += 2;
    int attrs = Level.scriptData[offset];
    offset++;
    final int messageId = Level.readShortBE(Level.scriptData, offset);
    if ((messageId >= 0 && messageId < Level.messages.length) || text != null)
    {
      offset += 2;
      final int width = Level.readShortBE(Level.scriptData, offset);
      offset += 2;
      final int font = Level.scriptData[offset] & 255;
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
      final byte align = Level.scriptData[offset];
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
      // Flag 8 draws using only scriptItemY; x, the offsets and width are ignored.
      if ((flags & 8) != 0)
      {
        Level.drawRepeatedText(text, Level.scriptItemY, attrs);
        return;
      }
      Level.drawTextLayout(text, x + Level.offsetX, y + Level.offsetY, attrs, width);
    }
  }
  
  private static void setCursorAndDraw(int kind, int offset, boolean isActive, String text, int x, int y, int flags)
  {
    // -1 for x or y means the coordinate stored in the record is used.
    if (x == -1)
      x = Level.readShortBE(Level.scriptData, offset);
    Level.scriptItemX = x;
    offset += 2;
    if (y == -1)
      y = Level.readShortBE(Level.scriptData, offset);
    Level.scriptItemY = y;
    Level.drawMenuText(kind, offset, isActive, text, flags);
  }
  
  private static void drawTextAt(final String text, final int menu, final int entry, final boolean isActive)
  {
    final int idx = Level.findItemOffset(menu, entry);
    if (idx == -1)
      return;
    byte kind = Level.scriptData[idx + 1];
    if (Level.commandKind(kind) != 2)
      return;
    byte flags = Level.scriptData[idx + 1 + 1 + 1];
    // Kind is at idx+1, a value byte at idx+2 and flags at idx+3. Coordinates start at idx+4, or 5
    // bytes later when flag 4 is set, so with idx 10 that is 14 or 19.
    int extStart = (flags & 4) != 0 ? idx + 1 + 1 + 1 + 1 + 5 : idx + 1 + 1 + 1 + 1;
    Level.drawTextCommand(kind, extStart, isActive, text, flags);
  }
  
  private static void drawTextAtPosition(String text, int menu, int entry, int x, int y, boolean isActive)
  {
    final int idx = Level.findItemOffset(menu, entry);
    if (idx == -1)
      return;
    byte kind = Level.scriptData[idx + 1];
    if (Level.commandKind(kind) != 2)
      return;
    byte flags = Level.scriptData[idx + 1 + 1 + 1];
    int extStart = (flags & 4) != 0 ? idx + 1 + 1 + 1 + 1 + 5 : idx + 1 + 1 + 1 + 1;
    Level.setCursorAndDraw(kind, extStart, isActive, text, x, y, flags);
  }
  
  private static void showItemAt(final int widthPercent, final int menu, final int entry, final int alignRight)
  {
    final int idx = Level.findItemOffset(menu, entry);
    if (idx == -1)
      return;
    byte commandKind = Level.scriptData[idx + 1];
    // Unlike the text helpers, this tests the raw kind byte against 1 instead of going through
    // commandKind.
    if (commandKind != 1)
      return;
    byte flags = Level.scriptData[idx + 1 + 1 + 1];
    int extStart = (flags & 4) != 0 ? idx + 1 + 1 + 1 + 1 + 5 : idx + 1 + 1 + 1 + 1;
    Level.drawBoxCommand(extStart, widthPercent, true, alignRight);
  }
  
  private static void showItem(final int widthPercent, final int menu, final int entry)
  {
    showItemAt(widthPercent, menu, entry, 0);
  }
  
  private static void drawSprite(int frame, int animTime, int menu, int entry)
  {
    int offset = Level.findItemOffset(menu, entry);
    if (offset == -1)
      return;
    offset++;
    byte kind = Level.scriptData[offset++];
    byte sprite = Level.scriptData[offset++];
    byte meta = Level.scriptData[offset++];
    if ((meta & 4) != 0)
      offset += 5;
    Level.scriptItemX = Level.readShortBE(Level.scriptData, offset);
    offset += 2;
    Level.scriptItemY = Level.readShortBE(Level.scriptData, offset);
    offset += 2;
    int color = Level.scriptData[offset];
    if (Level.highlightColor >= 0)
      color = Level.highlightColor;
    int layer = Level.commandSheet(kind);
    // A frame of -1 takes the record's sprite byte; an animTime of -1 animates from frameTick.
    if (frame == -1)
      frame = sprite;
    long time = animTime == -1 ? Level.frameTick : animTime;
    Level.drawAnimatedSprite(layer, frame, time, Level.scriptItemX + Level.offsetX, Level.scriptItemY + Level.offsetY, color, 0);
  }
  
  private static int itemFrame(int menu, int entry)
  {
    int idx = Level.findItemOffset(menu, entry);
    if (idx == -1)
      return -1;
    byte type = Level.scriptData[idx + 1];
    if (Level.commandKind(type) != 0)
      return -1;
    return Level.scriptData[idx + 1 + 1];
  }
  
  private static void drawSpriteFrame(int anim, int menu, int item, boolean useNext)
  {
    int idx = Level.findItemOffset(menu, item);
    if (idx != -1)
    {
      byte type = Level.scriptData[idx + 1];
      byte sprite = Level.scriptData[idx + 1 + 1];
      byte flag = Level.scriptData[idx + 1 + 1 + 1];
      int offset2 = idx + 1 + 1 + 1 + 1;
      if ((flag & 4) != 0)
        offset2 += 5;
      Level.scriptItemX = Level.readShortBE(Level.scriptData, offset2);
      offset2 += 2;
      Level.scriptItemY = Level.readShortBE(Level.scriptData, offset2);
      offset2 += 2;
      int color = Level.scriptData[offset2];
      if (Level.highlightColor >= 0)
        color = Level.highlightColor;
      int sprIdx = Level.commandSheet(type);
      int frame = anim == -1 ? sprite : anim;
      // useNext draws the frame after the chosen one.
      if (useNext)
        frame++;
      Level.sprites[sprIdx].drawFrame(Level.graphics, frame, Level.scriptItemX + Level.offsetX, Level.scriptItemY + Level.offsetY, 0, 0, 0, color, -1);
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
    if (Level.isKeyHeld(65538))
    {
      Level.cursorIndex = (Level.cursorIndex + 1 + Level.itemCount) % Level.itemCount;
      Level.resetInput();
    }
    if (Level.isKeyHeld(1025))
    {
      Level.cursorIndex = (Level.cursorIndex - 1 + Level.itemCount) % Level.itemCount;
      Level.resetInput();
    }
    if (lastIdx != Level.cursorIndex)
    {
      Level.cursorTicks = 0;
    }
  }
  
  /**
   * Moves within a window of itemCount rows over count entries. At the top or bottom row the
   * window scrolls instead, kept within 0 to count - itemCount, so with 10 entries and 4 rows
   * scrollOffset stays in 0 to 6. Input is reset even when nothing moved.
   */
  private static void moveCursorScrolling(final int count)
  {
    if (Level.isKeyHeld(1025))
    {
      if (Level.cursorIndex <= 0)
      {
        if (Level.scrollOffset > 0)
        {
          Level.scrollOffset = (Level.scrollOffset - 1 + count) % count;
          Level.cursorTicks = 0;
        }
      }
      else
      {
        Level.cursorIndex = (Level.cursorIndex - 1 + Level.itemCount) % Level.itemCount;
        Level.cursorTicks = 0;
      }
      Level.resetInput();
    }
    if (Level.isKeyHeld(65538))
    {
      if (Level.cursorIndex >= Level.itemCount - 1)
      {
        if (Level.scrollOffset < count - Level.itemCount)
        {
          Level.scrollOffset = (Level.scrollOffset + 1 + count) % count;
          Level.cursorTicks = 0;
        }
      }
      else
      {
        Level.cursorIndex = (Level.cursorIndex + 1 + Level.itemCount) % Level.itemCount;
        Level.cursorTicks = 0;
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
    if (Level.wasKeyPressed(1025))
    {
      Level.cursorIndex = (Level.cursorIndex - 1 + Level.itemCount) % Level.itemCount;
    }
    else if (Level.wasKeyPressed(65538))
    {
      Level.cursorIndex = (Level.cursorIndex + 1) % Level.itemCount;
    }
    else
    {
      return;
    }
    Level.cursorTicks = 0;
  }
  
  private static void drawMenuItems(final int offset, final int arrowItem)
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
        Level.drawAnimatedSprite(26, 6, Level.frameTick, Level.scriptItemX + Level.lastTextWidth + 7, Level.scriptItemY - 2, 0, 0);
      // Reset for each row so the override never reaches the next entry.
      Level.highlightColor = -1;
    }
    // Replaces the id that drawMenuText stored for the active row.
    Level.highlightIndex = Level.currentMenuItem();
    // arrows when more entries lie above or below
    if (Level.cursorIndex > 0 || Level.scrollOffset != 0)
      Level.drawScriptItem(Level.menuTable[Level.activeMenuIndex][0], arrowItem);
    // arrowItem is the upper arrow and arrowItem + 1 the lower one.
    if (Level.cursorIndex < Level.itemCount - 1 || Level.scrollOffset < menuLength - Level.itemCount)
      Level.drawScriptItem(Level.menuTable[Level.activeMenuIndex][0], arrowItem + 1);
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
      // bannerMessage is 338 or 339 in mode 8 and 335 or 336 in mode 16, otherwise one of seven values
      // from 320, given a non-negative random result.
      if (Level.gameMode == GAME_MODE_THREE_POINT)
      {
        Level.bannerMessage = 338 + Entity.randomRange(0, 10) % 2;
      }
      else if (Level.gameMode == 16)
      {
        Level.bannerMessage = 335 + Entity.randomRange(0, 10) % 2;
      }
      else
      {
        Level.bannerMessage = 320 + Entity.randomRange(0, 21) % 7;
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
                                                    Level.boxScoreTeam = Level.homeTeam;
                                                    Level.boxScoreTopRow = 0;
                                                    Level.boxScoreColumn = 0;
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
                                              Level.standingsScroll = 0;
                                            }
                                          }
                                          else
                                          {
                                            Level.screenId = 42;
                                            Level.standingsScroll = 0;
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
                                    Level.resetPopupText();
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
                              Level.screenStep = 0;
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
                    Level.screenStep = 0;
                    Level.seasonNotice = -1;
                    Level.keptFigure = -1;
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
              Level.toggleCooldown = 0;
            }
          }
          else
          {
            Level.screenId = 36;
            Level.toggleCooldown = 0;
          }
        }
        else
        {
          Level.screenId = 35;
          Level.fromPauseMenu = false;
          Level.markedSlot = -1;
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
      Level.fromPauseMenu = false;
    }
    // The previous screen and cursor must be saved before the lines below overwrite them.
    Level.lastScreen = Level.layoutId;
    Level.lastCursor = Level.cursorIndex;
    Level.layoutId = screen;
    Level.cursorIndex = cursor;
    Level.scrollOffset = 0;
    Level.itemCount = 0;
    Level.screenTicks = 0;
    Level.cursorTicks = 0;
    Level.marqueeTicks = 0;
    Level.figureCycleTicks = 0;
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
  
  private static void loadSchedule(final byte[] scheduleData)
  {
    // The saved position is a big-endian short at byte 37 of saveBuffer.
    Level.currentDay = Level.readShortBE(Level.saveBuffer, 37);
    int pos = 0;
    int day = 0;
    int slot = 0;
    Level.playoffStartDay = Level.readShortBE(scheduleData, 0);
    pos += 2;
    Level.seasonDayCount = Level.readShortBE(scheduleData, 2) + Level.playoffStartDay;
    pos += 2;
    // Two shorts per entry: the item count and the byte offset of its first pair in scheduleGames
    // (slot * 2). An entry starting at pair 7 stores 14.
    Level.scheduleIndex = new short[Level.seasonDayCount * 2];
    // 2676 bytes hold 1338 pairs; more items than that throw ArrayIndexOutOfBoundsException.
    Level.scheduleGames = new byte[2676];
    Level.playoffBackup = new byte[210];
    Level.roundStartDays = new int[4];
    int segment = -1;
    boolean packedSection = false;
    // Level data after the two header shorts is a run of entries, each a count byte followed by
    // its items. The first playoffStartDay entries hold two bytes per item. Later entries hold one
    // packed byte per item, and its partner in scheduleGames is set to -1 until updatePlayoffs resolves
    // it. The last byte of scheduleData is never read as a count.
    while (pos < scheduleData.length - 1)
    {
      byte count = scheduleData[pos++];
      Level.scheduleIndex[day * 2] = (short)count;
      Level.scheduleIndex[day * 2 + 1] = (short)(slot * 2);
      for (int i = 0; i < count; i++)
        {
          Level.scheduleGames[(slot + i) * 2] = scheduleData[pos++];
          if (!packedSection)
            {
              Level.scheduleGames[(slot + i) * 2 + 1] = scheduleData[pos++];
            }
          else
            {
              // entries past the first section are stored as one packed byte, the pair is still open
              Level.scheduleGames[(slot + i) * 2 + 1] = -1;
              // The low two bits of a packed byte give its segment. When they first exceed the
              // current segment, a new segment begins at this entry, moved back over any empty
              // entries just before it so they belong to it. roundStartDays has four slots, so
              // segments run 0 to 3.
              if ((Level.scheduleGames[(slot + i) * 2] & 0x3) > segment)
                {
                  segment++;
                  int k = day;
                  while (Level.scheduleIndex[(k - 1) * 2] == 0)
                    k--;
                  Level.roundStartDays[segment] = k;
                }
            }
          // Marker pairs (-2,-2), (-3,-3) and (31,30) store their entry index in threePointDay,
          // dunkContestDay and allStarDay. Only first-section pairs can match, since packed items carry
          // -1 as their second byte.
          if (Level.scheduleGames[(slot + i) * 2] == -2 && Level.scheduleGames[(slot + i) * 2 + 1] == -2)
            Level.threePointDay = day;
          else if (Level.scheduleGames[(slot + i) * 2] == -3 && Level.scheduleGames[(slot + i) * 2 + 1] == -3)
            Level.dunkContestDay = day;
          else if (Level.scheduleGames[(slot + i) * 2] == 31 && Level.scheduleGames[(slot + i) * 2 + 1] == 30)
            Level.allStarDay = day;
        }
      slot += count;
      day++;
      if (day == Level.playoffStartDay)
        packedSection = true;
    }
    // Keeps the first 210 bytes (105 pairs) of the packed section before updatePlayoffs overwrites
    // pairs in place.
    System.arraycopy(Level.scheduleGames, Level.scheduleIndex[Level.playoffStartDay * 2 + 1], Level.playoffBackup, 0, Level.playoffBackup.length);
    // 30 bytes, 15 per side, which updatePlayoffs reads as col + side * 15.
    System.arraycopy(Level.saveBuffer, 77, Level.conferenceStandings, 0, 30);
    // The tile map is built only once the saved position has reached the packed section.
    if (Level.currentDay >= Level.playoffStartDay)
      updatePlayoffs(true);
  }
  
  private static void updatePlayoffs(final boolean fromStart)
  {
    Level.playoffRound = findSegment(Level.currentDay);
    // Built once and then kept: 16 rows, 8 per side, of 10 bytes each. Byte 0 is the side's value
    // from conferenceStandings and byte 1 its countMatches result over the first section. Bytes 2+2s and
    // 3+2s are the two costs for segment s, so segment 3 uses bytes 8 and 9.
    if (Level.playoffStats == null)
      {
        Level.playoffStats = new byte[16][10];
        for (int side = 0; side < 2; side++)
          for (int col = 0; col < 8; col++)
            {
              byte b = Level.conferenceStandings[col + side * 15];
              Level.playoffStats[col + side * 8][0] = b;
              int k = countMatches(b, 0, Level.playoffStartDay, 0, -1, 0)[0];
              Level.playoffStats[col + side * 8][1] = (byte)k;
            }
      }
    int costSegment = -1;
    
    // Once the next stage has been opened, results are still settled for the stage before it.
    int stage = (Level.roundJustChanged ? Level.playoffRound - 1 : Level.playoffRound);
    if (Level.currentDay > Level.playoffStartDay && stage <= 3)
      {
        updateStageRecords(stage);
        // Shift binds looser than minus, so stage 0 has 8 cells, stage 1 has 4, stage 2 has 2, and
        // stage 3 also has 2. Each page takes half.
        int cellCount = (stage < 3) ? 1 << 3 - stage : 2;
        for (int page = 0; page < 2; page++)
          for (int cell = 0; cell < cellCount / 2; cell++)
            {
              int j = bracketTeam(stage, page, cell, true);
              int col = bracketTeam(stage, page, cell, false);
              int baseSlot = divideByFifteen(j);
              int baseRow = findIndex(j, 0, null) + baseSlot * 8;
              // Stages below 3 store winners from saveBuffer 107 plus the next stage's bit offset,
              // 15 bytes apart per side. Stage 3 uses the single slot 44.
              int saveSlot = (stage < 3) ? 107 + Level.roundOffset(stage + 1) + cell + baseSlot * 15 : 44;
              // A cell is decided the first time either cost byte reaches 4 while its save slot is
              // still -1. After that the slot is never written again.
              if ((Level.playoffStats[baseRow][2 + stage * 2] == 4 || Level.playoffStats[baseRow][3 + stage * 2] == 4) &&
                  Level.saveBuffer[saveSlot] == -1)
                {
                  int winner = (Level.playoffStats[baseRow][2 + stage * 2] == 4) ? j : col;
                  Level.saveBuffer[saveSlot] = (byte)winner;
                  // seasonNotice is 1 or 2 if the homeTeam side won its cell, and 4 or 5 if it took
                  // part and lost, the higher value on stage 3. It is 6 when stage 3 is settled
                  // without that side. Otherwise it keeps its old value.
                  if (j == Level.homeTeam || col == Level.homeTeam)
                    if (winner == Level.homeTeam)
                      Level.seasonNotice = (stage == 3) ? 2 : 1;
                    else
                      Level.seasonNotice = (stage == 3) ? 5 : 4;
                  else
                  if (stage == 3)
                    Level.seasonNotice = 6;
                  if (Level.seasonNotice == 2 || Level.seasonNotice == 5 || Level.seasonNotice == 6)
                    {
                      if (winner != Level.homeTeam)
                        Level.finalsMvp = firstPlayerOfTeam(winner) + pickBestPlayer(winner, true, false);
                      else
                        {
                          int m;
                          int[] playCount = new int[Level.rosterSizes[Level.homeTeam]];
                          for (m = 0; m < Level.rosterSizes[Level.homeTeam]; m++)
                            for (int n = 0; n < 7; n++)
                              playCount[m] += Level.teamRosters[0][m][4 + n];
                          byte bestTally = -1;
                          // Picks the index in saveBuffer 148 to 162 with the highest value,
                          // breaking ties by the larger summed teamRosters count. bestTally holds
                          // the highest value seen so far; starting it at -1 lets any non-negative
                          // value win.
                          for (int p = 148; p < 163; p++)
                            if (Level.saveBuffer[p] > bestTally || Level.saveBuffer[p] == bestTally && playCount[Level.finalsMvp] < playCount[p - 148])
                              {
                                Level.finalsMvp = p - 148;
                                bestTally = Level.saveBuffer[p];
                              }
                          Level.finalsMvp = Level.finalsMvp + firstPlayerOfTeam(winner);
                        }
                    }
                }
            }
        if (stage < 3)
          {
            // every slot of the next stage is filled
            boolean cleared = true;
            // total is the slot count per side of the next stage, half of this stage's cells, e.g.
            // 4 for stage 0.
            int b = Level.roundOffset(stage + 1);
            int total = 1 << 3 - stage - 1;
            for (int side = 0; side < 2; side++)
              for (int m = 0; m < total; m++)
                if (Level.saveBuffer[107 + b + m + side * 15] == -1)
                  cleared = false;
            // Jumps to the first entry of the next segment; roundJustChanged keeps this from
            // happening twice.
            if (cleared && !Level.roundJustChanged && stage + 1 <= 3)
              {
                Level.setCurrentDay(Level.roundStartDays[stage + 1]);
                Level.roundJustChanged = true;
              }
          }
      }
    // Resolves packed items from playoffStartDay when fromStart is set, otherwise from the entry before
    // currentDay. It runs up to the end of the current segment, or to seasonDayCount for the last
    // segment.
    for (int i = fromStart ? Level.playoffStartDay : Level.currentDay - 1; i < ((Level.playoffRound >= Level.roundStartDays.length - 1) ? Level.seasonDayCount : Level.roundStartDays[Level.playoffRound + 1]); i++)
      {
        short count = Level.scheduleIndex[i * 2];
        short start = Level.scheduleIndex[i * 2 + 1];
        int seg = findSegment(i);
        // Costs are recomputed only when the loop crosses into another segment.
        if (costSegment != seg)
          {
            costSegment = seg;
            updateStageRecords(seg);
          }
        for (int k = 0; k < count; k++)
          {
            int idx = (start >> 1) + k;
            // Only unresolved items, marked by -1, are touched.
            if (Level.scheduleGames[idx * 2 + 1] == -1)
              {
                byte value = Level.scheduleGames[idx * 2];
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
                int m = Level.min(Level.playoffStats[index][2 + seg * 2], Level.playoffStats[index][3 + seg * 2]);
                // The item opens once its row is below the smaller of its two costs plus 4. The
                // unpacked pair then replaces the packed byte and the -1 marker, and lastResolvedDay
                // records the entry.
                if (row < m + 4)
                  {
                    Level.scheduleGames[idx * 2] = pair[0];
                    Level.scheduleGames[idx * 2 + 1] = pair[1];
                    Level.lastResolvedDay = i;
                  }
              }
          }
      }
  }
  
  /**
   * Writes the two countMatches results over one segment's entries into every playoffStats row. The
   * last segment ends at seasonDayCount.
   */
  private static void updateStageRecords(final int segment)
  {
    for (int side = 0; side < 2; side++)
      for (int col = 0; col < 8; col++)
        {
          byte target = Level.playoffStats[col + side * 8][0];
          int start = Level.roundStartDays[segment];
          int end = (segment >= Level.roundStartDays.length - 1) ? Level.seasonDayCount : Level.roundStartDays[segment + 1];
          int[] costs = countMatches(target, start, end, 0, -1, 0);
          Level.playoffStats[col + side * 8][2 + segment * 2] = (byte)costs[0];
          Level.playoffStats[col + side * 8][3 + segment * 2] = (byte)costs[1];
        }
  }
  
  /**
   * Returns the last segment whose start is at or before level, or -1 before the first. This
   * relies on roundStartDays being ascending.
   */
  private static int findSegment(final int day)
  {
    int segment = -1;
    for (int i = 0; i < Level.roundStartDays.length; i++)
      if (day >= Level.roundStartDays[i])
        segment = i;
    return segment;
  }
  
  /**
   * Returns the pair index, not the byte offset, of the first pair in the entry with either byte
   * equal to pos. Returns -1 if none matches or no board is loaded.
   */
  private static int findGameIndex(final int day, final int team)
  {
    if (Level.scheduleGames == null)
      return -1;
    if (day >= 0 && day < Level.scheduleGames.length / 2)
      {
        short start = Level.scheduleIndex[day * 2 + 1];
        for (int i = 0; i < Level.scheduleIndex[day * 2]; i++)
          if (Level.scheduleGames[start + i * 2] == team || Level.scheduleGames[start + i * 2 + 1] == team)
            return start / 2 + i;
        return -1;
      }
    return -1;
  }

  private static void storeStandings(int mode) {
    byte[] from;
    int fromOffset;
    byte[] to;
    int toOffset;
    if (mode == 0) {
      from = conferenceStandings;
      fromOffset = 0;
      to = saveBuffer;
      toOffset = 77;
    } else {
      from = conferenceStandings;
      fromOffset = 0;
      to = saveBuffer;
      toOffset = 107;
    }
    System.arraycopy(from, fromOffset, to, toOffset, 30);
  }

  private static int[] countMatches(int team, int fromDay, int toDay, int opponentFilter, int opponent, int sumPoints) {
    int conference = divideByFifteen(team);
    int division = divideByFive(team);
    int[] counts = new int[2];
    counts[0] = 0;
    counts[1] = 0;

    for (int day = fromDay; day < toDay; day++) {
      int[] entry;
      /**
       * Owner below is the opponent: the second side when unit is first (entry[4] == 1), otherwise
       * the first side.
       */
      if ((entry = findGame(day, team)) != null && eventIndex(day) == 0) {
        int[] source;
        int idx;
        if (entry[4] == 1) {
          source = entry;
          idx = 2;
        } else {
          source = entry;
          idx = 0;
        }

        int opponentTeam;
        int opponentConference = divideByFifteen(opponentTeam = source[idx]);
        int opponentDivision = divideByFive(opponentTeam);
        // Rule 0 takes every opponent, 1 the same divideByFifteen value, 2 the same divideByFive
        // value, 3 and 4 the same or another divideByFifteen value with the opponent's earlier
        // place in its half of saveBuffer[107..136] (findIndex) at most 7, and 5 only target.
        if ((opponentFilter != 1 || conference == opponentConference)
            && (opponentFilter != 2 || division == opponentDivision)
            && (opponentFilter != 3 || conference == opponentConference && findIndex(opponentTeam, 1, null) <= 7)
            && (opponentFilter != 4 || conference != opponentConference && findIndex(opponentTeam, 1, null) <= 7)
            && (opponentFilter != 5 || opponentTeam == opponent)) {
          int[] dest;
          int destIdx;
          int current;
          int add;
          // Counts results, skipping 0 to 0 entries; a draw goes to counts[1].
          if (sumPoints == 0) {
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

  private static void computeStandings(int dayCount) {
    // Keeps the current order in saveBuffer[107..136] before conferenceStandings is rebuilt; rules 3 and 4
    // read it there.
    storeStandings(1);
    byte[] scores = new byte[30];

    int i;
    for (i = 0; i < 30; ++i) {
      conferenceStandings[i] = (byte) i;
      teamWinLoss[i * 3 + 0] = (byte) i;
      int[] counts = countMatches(i, 0, dayCount, 0, 0, 0);
      teamWinLoss[i * 3 + 1] = (byte) counts[0];
      teamWinLoss[i * 3 + 2] = (byte) counts[1];
      // Wins minus losses, e.g. 9 wins and 4 losses gives 5.
      scores[i] = (byte) (counts[0] - counts[1]);
    }

    for (i = 0; i < 2; ++i) {
      // Both arrays have 30 entries, so sortPairs reads scores from i * 15 too; highest first.
      sortPairs(scores, conferenceStandings, i * 15, 15, false);
    }

    for (i = 0; i < 2; ++i) {
      int start = i * 15;
      int run = 0;
      int change;
      if ((change = findChangeIndex(scores, start, 15)) == -1) {
        breakTies(conferenceStandings, start, 15, dayCount, 0);
      }

      while (change != -1) {
        if (change - start != 1) {
          breakTies(conferenceStandings, start, change - start, dayCount, 0);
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
      int secondTaken = 0;
      int deferredCount = 0;

      // The first four takeable ids of each half are brought to its front. An id is takeable while
      // its group has none picked yet, or has one and no group in this half has had a second.
      for (int j = 0; taken < 4 && j < 15; ++j) {
        int pos = i * 15 + j;
        int group = divideByFive(conferenceStandings[pos]);
        int[] target;
        int slot;
        int value;
        if (used[group] != 0 && (used[group] != 1 || secondTaken != 0)) {
          // Defer this position for a later move to the front
          target = picked;
          slot = deferredCount;
          deferredCount++;
          value = pos;
        } else {
          if (used[group] == 1) {
            secondTaken = 1;
          }

          // Move this id up to the earliest deferred position, shifting the ones between down by
          // one, so each deferred position is then one more.
          if (deferredCount > 0) {
            byte moved = conferenceStandings[pos];

            for (int shift = pos; shift > picked[0]; --shift) {
              conferenceStandings[shift] = conferenceStandings[shift - 1];
            }

            conferenceStandings[picked[0]] = moved;
            for (int shift = 0; shift < deferredCount; ++shift) {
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
    storeStandings(0);
  }

  private static void breakTies(byte[] values, int start, int count, int dayCount, int tieBreaker) {
    // A single id is already ordered; mode 6 also needs two positions to draw distinct ones.
    if (count == 1) {
      return;
    }

    byte[] work = new byte[count * 3];
    byte[] keys = new byte[count];
    // Modes are tie-breakers in turn: 0 head-to-head among the tied ids, 1 to 4 win percentage
    // under the countMatches rule of that number, 5 points for minus points against, 6 random.
    if (tieBreaker == 0) {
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
            int[] counts = countMatches(v, 0, dayCount, 5, values[start + j], 0);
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

      splitGroup(values, keys, start, count, dayCount, 0);
      return;
    }

    if (tieBreaker >= 1 && tieBreaker <= 4) {
      // Mode 2 applies only when every id shares one divideByFive group; otherwise it goes
      // straight to mode 3.
      if (tieBreaker == 2) {
        boolean same = true;
        int group = divideByFive(values[start]);

        for (int i = 1; i < count; ++i) {
          if (divideByFive(values[start + i]) != group) {
            same = false;
            break;
          }
        }

        if (!same) {
          breakTies(values, start, count, dayCount, tieBreaker + 1);
          return;
        }
      }

      fillScores(values, work, keys, start, count, dayCount, tieBreaker);
      if (sortPairs(keys, values, start, count, false)) {
        return;
      }

      splitGroup(values, keys, start, count, dayCount, tieBreaker);
    }

    if (tieBreaker == 5) {
      int[] diffs = new int[count];

      int from;
      int i;
      for (i = 0; i < count; ++i) {
        byte v;
        int[] counts = countMatches(v = values[start + i], 0, dayCount, 0, 0, 1);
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
        breakTies(values, start, count, dayCount, tieBreaker + 1);
      }

      while (change != -1) {
        if (change - from != 1) {
          breakTies(values, from + start, change - from, dayCount, tieBreaker + 1);
        }

        run += change - from;
        from = change;
        change = findChangeIndexInts(diffs, from, count - run);
      }
    }

    if (tieBreaker == 6) {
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
      breakTies(values, start, count, limit, mode + 1);
    }

    while (change != -1) {
      if (change - from != 1) {
        breakTies(values, from + start, change - from, limit, mode + 1);
      }

      fromCount += change - from;
      from = change;
      change = findChangeIndex(keys, from, count - fromCount);
    }
  }

  private static byte[] collectGroup(int side, int division) {
    byte[] result = new byte[5];
    byte[] source;
    int offset;
    if (side == 0) {
      source = conferenceStandings;
      offset = 0;
    } else {
      source = saveBuffer;
      offset = 107;
      // The earlier order is read only once currentDay is above 1.
      if (currentDay <= 1) {
        return null;
      }
    }

    int n = 0;
    // Groups 0 to 2 are searched in the first half, 3 to 5 in the second.
    int half = division < 3 ? 0 : 1;

    for (int i = 0; i < 15; ++i) {
      if (divideByFive(source[offset + i + half * 15]) == division) {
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

  private static int findIndex(int team, int which, byte[] list) {
    int offset = 0;
    byte[] source;
    byte[] bs2;
    if (which == 0) {
      source = conferenceStandings;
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
          if (team == bs2[offset + i]) {
            // Position within its half, 0..14.
            return i - (i >= 15 ? 15 : 0);
          }
        }
      } else {
        for (i = 0; i < 5; ++i) {
          if (team == list[i]) {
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

  private static int[] pickScores(int firstTeam, int secondTeam) {
    if (homeTeam == firstTeam || homeTeam == secondTeam) {
      pickBestPlayer(homeTeam, true, true);
    }

    int minScore = simScoreRanges[timeLimitIndex * 2];
    int maxScore = simScoreRanges[timeLimitIndex * 2 + 1];
    int[] picks = new int[2];
    picks[0] = Entity.randomRange(minScore, maxScore);

    do {
      // The bounds range must hold at least two values, or this loop never ends.
      picks[1] = Entity.randomRange(minScore, maxScore);
    } while (picks[1] == picks[0]);

    return picks;
  }

  private static void storeScore(int game, int firstScore, int secondScore) {
    // Stored as the low 8 bits and read back with & 255, so scores range 0..255.
    saveBuffer[163 + game * 2] = (byte) (firstScore & 255);
    saveBuffer[163 + game * 2 + 1] = (byte) (secondScore & 255);
  }

  private static void pickStarPlayers(int mode) {
    int from = 0;
    int to = 0;
    int limit;
    if (mode == 0) {
      // Mode 0 looks at the last seven records before currentDay, e.g. 10 gives 3..9; mode 1 at
      // records below playoffStartDay; other modes count nothing.
      from = currentDay - 7 < 0 ? 0 : currentDay - 7;
      limit = currentDay;
      to = limit;
    } else if (mode == 1) {
      from = 0;
      limit = playoffStartDay;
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
      teamWinLoss[i * 3 + 0] = (byte) i;
      counts = countMatches(i, from, to, 0, 0, 0);
      teamWinLoss[i * 3 + 1] = (byte) counts[0];
      teamWinLoss[i * 3 + 2] = (byte) counts[1];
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
      if (head == homeTeam) {
        byte[] tally = new byte[rosterSizes[head]];
        int j;
        if (mode == 0) {
          for (j = 137; j < 144; ++j) {
            // Negative bytes are skipped; the others index tally and must be below
            // rosterSizes[head].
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

      writeShortBE(saveBuffer, 144 + 2 * i, firstPlayerOfTeam(head) + slot);
    }
  }

  private static void resolveStarPlayers() {
    boolean changed = false;

    for (int i = 0; i < 2; ++i) {
      int raw;
      // High bit marks a slot that still has to be chosen
      if (((raw = readUShortBE(saveBuffer, 144 + 2 * i)) & 0x8000) != 0) {
        int team;
        // With the high bit set, the XOR leaves the team id in the low 15 bits.
        int fixed = pickBestPlayer(team = raw ^ 0x8000, true, false);
        writeShortBE(saveBuffer, 144 + 2 * i, firstPlayerOfTeam(team) + fixed);
        changed = true;
      }
    }

    if (changed) {
      saveOrLoad(true);
    }

  }

  private static int[] findGame(int day, int team) {
    int found = -1;
    // Per record, scheduleIndex holds a count and the byte offset of its first two-byte entry in
    // scheduleGames.
    short start = scheduleIndex[day * 2 + 1];
    byte[] packed = null;
    int unpacked = 0;

    int i;
    for (i = 0; i < scheduleIndex[day * 2]; ++i) {
      if (scheduleGames[start + i * 2 + 1] == -1) {
        // Second byte -1 marks a packed entry whose two sides come from decodeMatchup of the first
        // byte.
        packed = decodeMatchup(scheduleGames[start + i * 2]);
        if (packed[0] == team || packed[1] == team) {
          // Entry number, so its scores sit at saveBuffer[163 + found * 2].
          found = (start >> 1) + i;
          unpacked = 1;
          break;
        }
      } else {
        // The pair 31, 30 matches any owner; result[0] is then 31, so result[4] is 0.
        if (scheduleGames[start + i * 2] == 31 && scheduleGames[start + i * 2 + 1] == 30) {
          found = start / 2 + i;
          break;
        }

        if (scheduleGames[start + i * 2] == team || scheduleGames[start + i * 2 + 1] == team) {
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
        src = scheduleGames;
        srcIdx = found * 2;
      }

      result[0] = src[srcIdx];
      byte[] src2;
      int src2Idx;
      if (unpacked != 0) {
        src2 = packed;
        src2Idx = 1;
      } else {
        src2 = scheduleGames;
        src2Idx = found * 2 + 1;
      }

      result[2] = src2[src2Idx];
      result[4] = result[0] == team ? 1 : 0;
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

  private static int[] dayGames(int day, boolean includeHidden) {
    if (day < 0) {
      return null;
    } else {
      short count;
      if ((count = scheduleIndex[day * 2]) == 0) {
        return null;
      } else {
        // Four ints per entry: first side, its score, second side, its score
        int[] result = new int[count * 4];
        int n = 0;

        for (int i = 0; i < count; ++i) {
          int at = scheduleIndex[day * 2 + 1] + i * 2;
          // Packed entries appear only with includeHidden, and raw, not unpacked; pairs -2, -2 and
          // -3, -3 are always left out.
          if ((scheduleGames[at + 1] != -1 || includeHidden) && (scheduleGames[at + 1] != -2
              || scheduleGames[at] != -2) && (scheduleGames[at + 1] != -3 || scheduleGames[at] != -3)) {
            result[n * 4 + 0] = scheduleGames[at];
            result[n * 4 + 2] = scheduleGames[at + 1];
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
        if ((games = dayGames(day, true)) == null) {
            return;
        }
        for (int game = 0; game < games.length / 4; game++) {
            // Games come in groups of four ints, with the two teams at entries 0 and 2. An away
            // team of -1 is skipped. A skipTeam of -1 plays every game.
            if (games[game * 4 + 0] != skipTeam && games[game * 4 + 2] != skipTeam && games[game * 4 + 2] != -1) {
                int[] score = pickScores(games[game * 4 + 0], games[game * 4 + 2]);
                // Results are stored by the day's schedule index halved plus the game's position
                // on that day.
                storeScore(scheduleIndex[day * 2 + 1] / 2 + game, score[0], score[1]);
            }
        }
    }

    private static int eventIndex(int day) {
        if (day == threePointDay) {
            return 1;
        }
        if (day == dunkContestDay) {
            return 2;
        }
        if (day == allStarDay) {
            return 3;
        }
        return 0;
    }

    private static boolean isAllStarEvent() {
        // True in states 8 and 16, in state 4 on the third event day, and on screens 30 and 31.
        if (gameMode != GAME_MODE_THREE_POINT && gameMode != 16 && (gameMode != 4 || eventIndex(currentDay) != 3) && userTeam != 31 && userTeam != 30) {
            return false;
        }
        return true;
    }

    private static void setCurrentDay(int day) {
        // roundJustChanged is only recomputed once in the playoffs. It becomes true only for a one-day
        // step that crosses into a new round.
        if (currentDay >= playoffStartDay && day != -1) {
            roundJustChanged = false;
            if (findSegment(currentDay) != findSegment(day) && day - currentDay == 1) {
                roundJustChanged = true;
            }
        }
        currentDay = day;
        // The day is stored in the save bytes before any processing, so a save during the steps
        // below keeps the new day.
        writeShortBE(saveBuffer, 37, day);
        if (day == -1) {
            // Season reset: clear the playoff results and restore the original playoff schedule.
            if (scheduleGames != null) {
                for (int i = 0; i < conferenceStandings.length; i++) {
                    conferenceStandings[i] = 0;
                }
                // Restores the playoff part of the schedule from its backup, starting at the entry
                // of the first playoff day.
                System.arraycopy(playoffBackup, 0, scheduleGames, scheduleIndex[playoffStartDay * 2 + 1], playoffBackup.length);
                playoffStats = (byte[][]) null;
            }
            return;
        }
        if (day > 0 && day <= playoffStartDay) {
            computeStandings(currentDay);
        }
        if (dateField(currentDay, 3) == 0 && currentDay < playoffStartDay) {
            pickStarPlayers(0);
        } else if (currentDay == playoffStartDay) {
            pickStarPlayers(1);
        } else if (currentDay == roundStartDays[3]) {
            // Clears the best-player tally (bytes 148..162) when the finals start.
            for (int i = 148; i < 163; i++) {
                saveBuffer[i] = 0;
            }
        }
        if (currentDay == playoffStartDay) {
            storeStandings(1);
            // Marks the later-round bracket slots of both conferences as empty.
            for (int i = 8; i < 15; i++) {
                saveBuffer[107 + i] = -1;
                saveBuffer[107 + i + 15] = -1;
            }
        }
        if (currentDay >= playoffStartDay) {
            updatePlayoffs(false);
        }
    }

    private static void advanceDay(int mode) {
        // The day after the first or second event shows popup 7 and does not advance while a
        // notice is pending.
        if (playingDay != threePointDay + 1 && playingDay != dunkContestDay + 1 || !seasonContest) {
            homeTeam = saveBuffer[40];
            // Save byte 18 makes this popup appear once per season. The method returns before
            // simulating, so the next call advances normally.
            if (playingDay == allStarDay + 1 && saveBuffer[18] == 0) {
                seasonNotice = 8;
                changeScreen(34, 0);
                saveBuffer[18] = 1;
                saveOrLoad(true);
                return;
            }
            if (playingDay <= playUntilDay) {
                int event = eventIndex(playingDay);
                openCalendar(playingDay, 0);
                if (event != 1 && event != 2) {
                    // A day without a user game is finished here: other games are played, the day
                    // moves on and the state is saved. With a user game, the day is left for
                    // screen 41.
                    if (findGame(playingDay, homeTeam) == null) {
                        playOtherGames(playingDay, -1);
                        setCurrentDay(playingDay + 1);
                        changeScreen(44, 0);
                        screenStep = 4;
                        saveOrLoad(true);
                        return;
                    }
                    screenStep = 1;
                    changeScreen(41, 0);
                    return;
                }
                screenStep = 7;
                changeScreen(8, 0);
                return;
            }
            if (mode > 0) {
                if (mode == 1) {
                    openSeasonHub();
                    return;
                }
                if (mode == 2) {
                    openCalendar(currentDay, 0);
                }
            }
            return;
        }
        seasonNotice = 7;
        changeScreen(34, 0);
    }

    // Returns a part of the date that lies dayOffset days from the start date:
    // 0 = month, 1 = day of month, 2 = year, 3 = weekday.
    private static int dateField(int dayOffset, int field) {
        if (field == 3) {
            // Gives 0 to 6 for offsets of zero or more.
            return (seasonStartWeekday + dayOffset) % 7;
        }
        int day = seasonStartDay;
        int month = seasonStartMonth;
        int resultDay = seasonStartDay;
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
            // A month index of 12 or more means the year after seasonStartYear.
            if (month < 12) {
                return seasonStartYear;
            }
            return seasonStartYear + 1;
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
        if (countryId == 0 || countryId == 2 || countryId == 4 || countryId == 1) {
            separator = "/";
        } else if (countryId == 3 || countryId == 6 || countryId == 9 || countryId == 7 || countryId == 8 || countryId == 10) {
            separator = ".";
        } else if (countryId == 5) {
            separator = "-";
        }
        if (countryId == 0) {
            return (month < 10 ? "0" : "") + month + separator + (day < 10 ? "0" : "") + day + separator + year;
        }
        if (countryId == 10) {
            return year + separator + (month < 10 ? "0" : "") + month + separator + (day < 10 ? "0" : "") + day;
        }
        if (countryId == 4) {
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
        // The team with the higher value in column 1 of playoffStats gets home court on the
        // pattern's true games. On a tie, the first bracket team gets it.
        int better = 0;
        if (playoffStats[secondIndex][1] > playoffStats[firstIndex][1]) {
            better = 1;
        }
        boolean betterAtHome = round < 3 ? homeCourtPattern[game] : finalsHomePattern[game];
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
        saveBuffer[5] = (byte) countryId;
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
            // Save byte 40 is read back as homeTeam.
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
