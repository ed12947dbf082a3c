package unnamed;

import java.util.Random;

public final class GameController implements Tickable, ScriptHost, LayoutConstants {

    private static boolean paused = false;
    private static int frameDelta;
    private static GameController instance;
    static int frameFlags;
    private static int pressedBits;
    private static int heldFlags;
    private static int menuState;
    private static int cursorX;
    private static int pauseTimer;
    private static long lastTickTime;
    static long frameCount2 = 0L;
    private static int stateTicks;
    private static int previousScreenState;
    private static int screenState;
    private static int nextScreenState;
    private static int screenParam;
    private static boolean levelComplete = false;
    private static Animation currentAnimation;
    private static Panel activePanel;
    private static boolean dirty;
    private static final String[] recordStoreNames = {"HPDH_OPTIONS", "HPDH_SAVE"};
    /**
     * This is ceil(viewWidth / 40) plus one spare column, so a view scrolled part-way into a tile
     * is still covered. With viewWidth 176 it gives 5 + 1 = 6 columns, and tileAreaWidth is 240.
     */
    private static int tileColumns = (Screen.viewWidth + 40 - 1) / 40 + 1;
    /**
     * Rows use the same rule as columns: with viewHeight 200 it gives 5 + 1 = 6 rows, and
     * tileAreaHeight is 240.
     */
    private static int tileRows = (Screen.viewHeight + 40 - 1) / 40 + 1;
    private static int tileAreaWidth = tileColumns * 40;
    private static int tileAreaHeight = tileRows * 40;

    static int cameraX;
    static int cameraY;

    private static int cursorX2;
    private static int cursorY;
    private static int scrollStep;
    private static boolean scrollLocked;
    private static int firstTileX;
    private static int firstTileY;
    private static int anchorX;
    private static int frameCount3;
    private static int frameCounter = 0;
    private static int cacheFill;
    private static int cacheCount;
    private static int hoverIndex;
    private static int animPhase;
    private static int[] blockedRects = new int[32];
    private static byte[] keyBuffer = new byte[8];
    private static int blockedCount = 0;

    private static int targetX = 0;
    private static int targetY = 0;
    private static int focusX = 0;
    private static int focusY = 0;
    private static Actor activeSprite;

    private static int followOffsetX;
    private static int followOffsetY;
    private static int glideSteps;
    private static int probeX;
    private static int probeY;
    private static int startX;
    private static int startY;

    static Actor[] actors = null;
    static int spriteCount = 0;
    static int actorCursor = 0;
    private static int firstScripted = 0;
    private static int nextId = 0;
    private static short[] indexMap;
    private static int eventCount;
    private static Actor[] layers = null;
    private static int layerCount = 0;

    static Actor player;
    static Actor targetUnit;
    static Actor cursorSprite;
    static Actor bankParty;
    private static int mainX;
    private static int mainY;
    private static int mainZ;
    private static int[] cooldowns = new int[4];
    static int flags2;
    private static int activeSlot = -1;
    private static int pendingMenu;
    private static Item textBuffer = new Item();
    private static short[] frameSpeeds;
    private static short[] hitFlags = new short[6];

    /**
     * animFrames, itemEnabled, frameIds and itemCounts each hold 41 entries and are indexed
     * together. They must keep the same length.
     */
    public static final short[] animFrames =
        {
            460, 465, 461, 462, 463, 464, 466, 466, 466, 467, 468, 469, 470, 471, 472, 473, 474, 475, 476, 477, 478, 479, 480, 481, 482, 483, 484, 485,
            486, 487, 488, 489, 490, 491, 492, 350, 493, 494, 495, 496, 316
        };

    private static boolean[] itemEnabled =
        {
            true, true, true, true, true, false, true, true, true, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false
        };

    private static short[] frameIds =
        {
            497, 502, 498, 499, 500, 501, 503, 503, 503, 504, 505, 506, 507, 508, 509, 510, 511, 512, 513, 514, 515, 516, 517, 518,
            519, 520, 521, 522, 523, 524, 525, 526, 490, 527, 528, 529, 530, 531, 532, 533, 316
        };

    static byte[] itemCounts = new byte[41];

    private static int barMaxWidth = 0;
    private static int pendingValue = Integer.MIN_VALUE;
    private static int listStep;
    private static int cursorRow;
    private static int listPageCount;
    private static int lastSpriteA;
    private static int listStepAlt;
    private static int leftCursor;
    private static int leftLimit;
    private static Item altTextBuffer = new Item();
    private static short[] altWrappedLines;
    private static int altListSelection;
    private static int altListStep;
    private static int altListPage;
    private static int rightLimit;
    private static Item rightTextBuffer = new Item();
    private static short[] altTable;
    private static int dialogMode;
    private static int dialogStage;
    private static int pendingCommand;
    private static int upKeyMask;
    private static int downKeyMask;
    private static boolean busy = false;
    private static int pendingTimer = 0;

    private static Item tooltipBuffer = null;
    private static int scrollY = -25;
    private static int waitTicks = 0;
    private static int scrollOffset2 = 0;
    private static int statusBarHeight = 24;

    private static int pendingSlot;
    private static Item selectedItem = null;
    private static Item inventoryItem = new Item();
    private static int lastKey = -1;
    private static int keyPriority = 0;
    private static int pendingKey = -1;
    private static int mode = 0;
    private static int cursorY2 = -40;
    private static int difficulty = 31;
    static int menuIndex2 = 0;

    private static int fillCurrent = 0;
    private static int fillTarget = 0;
    private static int fillStep = 8;

    /**
     * iconIds and iconIdsSecond both hold 29 entries and must stay parallel. Their last five
     * values are the same.
     */
    public static final short[] iconIds =
        {
            384, 386, 387, 383, 385, 389, 388, 390, 391, 392, 393, 394, 395, 396, 398, 399, 400, 401, 402, 403, 404, 405, 406, 534,
            455, 456, 458, 459, 535
        };

    public static final short[] iconIdsSecond =
        {
            408, 410, 411, 407, 409, 413, 412, 414, 415, 416, 417, 418, 419, 420, 421, 422, 423, 424, 425, 426, 427, 428, 429, 534,
            455, 456, 458, 459, 535
        };

    public static int[] gateFlags = null;

    public static final int[] flagBits2 = {0, 4, 2};
    public static int clickCount = 0;

    public static int activeFlags3;

    private static boolean hideIcons = false;
    private static int keyIndex;
    private static short[] keyCodes = {282, 276, 277, 291};

    private static int menuPage;
    private static int lastMenuPage;
    private static int choiceIndex;
    private static int choiceCount;
    private static int[] availableIds;
    private static int slotLimit;
    private static boolean[] flags;
    private static int checkedCount;
    private static int centerX;
    private static int drawY;
    private static int choiceScroll;
    private static int pageOffset;
    private static int listLength;

    private static int scrollOffset = 0;
    private static int listIndex = 0;
    private static int previewIndex = 0;
    private static int innerScroll = 0;
    private static int firstLine = -1;
    private static int innerScrollMax = 0;
    private static int rowHeight = 0;
    private static int arrowDirection = -1;

    static int cameraX2;
    static int cameraY2;
    static int cameraZ;

    private static int editA;
    private static int editB;
    private static int editC;
    private static int limitA;
    private static int limitB;
    private static int limitC;
    private static int savedCoins;
    private static boolean autoRepeat;
    private static boolean canAdvance;
    private static boolean flagC;
    private static boolean effectsEnabled;
    private static boolean confirmFlag;
    private static int cooldownTicks;
    private static int[] availableIndices;
    private static int lineHeight;
    private static int animTick1;
    private static int animTick2;

    private static boolean compactLayout = false;
    private static int inputTimer = 0;

    /**
     * The first two values of row i equal animFrames[i + 2] and frameIds[i + 2]. Row 0 starts with
     * 461 and 498, which are entry 2 of each.
     */
    private static int[][] choiceTable =
        {
            {461, 498, 2, 1, 20, 2, 16, 2, 11, 1, 19, 1, 9},
            {462, 499, 3, 1, 19, 2, 10},
            {463, 500, 4, 1, 12, 1, 17, 1, 13},
            {464, 501, 5, 1, 18, 1, 11, 1, 14, 1, 15}
        };

    private static int[] headerIds = {353, 373, 363};

    private static byte[][] layoutTable =
    {
        {-1, -1},
        {28, -1},
        {27, 1, 28, -1},
        {26, -1, 27, 1, 28, -1, 11, -3, 16, -2, 19, -2},
        {26, -1, 27, 1, 28, -1, 29, -1, 11, -3, 16, -2, 19, -2},
        {26, -1, 28, -1, 29, -1, 36, 1, 11, -3, 16, -2, 19, -2},
        {24, 1, 28, -1, 29, -1, 31, 1, 36, 1, 11, -3, 16, -2, 19, -2}
    };

    private static int busyTicks;
    private static int nextState;
    private static int transitionMode;
    private static boolean fadeInverted = false;
    private static int bestProgress = 0;
    private static int cursorY3 = 0;
    /**
     * stepBuffer, drawOrderKeys and overlaySprites all hold 400 entries and must keep the same
     * length.
     */
    private static short[] stepBuffer = new short[400];
    private static int[] drawOrderKeys = new int[400];
    private static short[] overlaySprites = new short[400];
    private static int loadCounter = 0;
    private static int loadTotal = 0;
    public static int clickCount2 = 0;
    private static short[] dialogIcons = {295, 317, 319, 320};
    private static short[] dialogWidths = {5, 6, 5, 4, 5, 4, 3, 4};
    private static short[] keyTable = {297, 280, 297, 287, 297, 287, 581, 287};

    private static short[][] buttonSprites = {{317, 279, 276, 277, 278, 280}, {281, 274, 319, 320}, {321, 322, 323, 324, 325, 326, 327}, {545, 546, 547, 548, 549, 550, 551, 552, 553, 554, 555, 556, 557, 558, 559, 560, 561, 562}};

    private static int stackDepth;
    private static int listOffset;
    private static int animFrame;
    private static boolean dialogClosing;
    private static int[] dialogKinds = new int[4];
    private static int[] dialogChoices = new int[4];
    private static int[] menuItems2 = null;
    private static int[] menuEntryIndex = null;
    private static int altChoiceCount = 0;
    /**
     * This holds one entry per screen column, so it must be sized again if Screen.width changes.
     */
    private static int[] lineRow = new int[Screen.width];

    static int[] pathCosts = new int[4];
    private static int[] dataTable = new int[91];
    static Random random = new Random();

    /**
     * Only indices 2, 4 and 6 are filled, with 1, 3 and 5 ascending values. Every other index is
     * null and must not be read as an array.
     */
    private static int[][] angleTable =
    {
        null,
        null,
        {10000},
        null,
        {4142, 10000, 24142},
        null,
        {2679, 5773, 10000, 17320, 37320}
    };

    private static int[][] curvePoints;
    private static byte[][] curveBytes;
    private static int curveBank = -1;
    private static int[] ptX;
    private static int[] ptY;
    private static int[] colorTable;
    private static int[] ptY2;
    private static byte[] activeFlags2;
    private static int[] altPtX;
    private static int[] altPtY;
    private static int[] altPtX2;
    private static int[] altPtY2;
    private static byte[] inactiveFlags;
    private static int pointCount;
    private static int jitterSmall;
    private static int flatnessLimit;
    private static long randomSeed;
    public static int resultX;
    public static int resultY;

    private static int[] hitBox;
    public static int hitIndex;
    private static int curveStep;
    private static int currentWorld;
    private static Item fontSet;
    public static Object backBuffer;
    private static Object dataObjectB;
    private static Object dataObjectC;
    private static Object normalImage;
    private static Object dataObjectE;

    private static int scriptPhase;
    private static short[] spriteData;
    private static short[] sequenceTable;
    private static byte[] tileMapData;
    static Tile[] sprites;

    private static int baseCount;
    private static int sequencePos;
    private static short[] frameTable;
    private static int[] gateBits;
    private static short[][] gateRanges;

    private static int currentLevel;
    private static int pendingScene;
    private static int coinCount;
    private static byte[][] gateTriggers;

    private static int lastSavedRecordId;
    private static int currentCellIndex;

    private static int timerBase;
    private static int mapDataOffset;
    private static int mapDataIndex;
    private static int tileTypeCount;
    private static short[] tileData;
    private static byte[] mapData;
    private static int mapCols;
    private static int mapHeightTiles;
    private static int mapTileCount;
    static int mapPixelWidth;
    static int gateOrigin;

    private static byte[] blockedMask;
    private static int blockedStride;
    private static int mapHeight;
    private static int currentTileSet;
    public static ActionVm camera;

    private static int phase;

    public static int cursorTarget;
    public static boolean useCamera;

    private static int hitCount;
    private static int velocityX;
    private static int velocityY;
    private static int swingX;
    private static int swingY;
    private static int lastSelect;
    private static byte[] stateBuffer;
    private static byte[][] cacheBlocks;
    private static byte[] cacheAges;
    private static short cacheClock;
    private static byte[] snapshotBytes;
    private static byte[] edgeTable;
    private static int edgeTableLength;
    private static short animCount;
    private static short[] animData;
    public static int dragStartX;
    private static int hitOffset;
    public static int dragStartY;
    public static int dragEndY;

    private static int maxNodes;
    private static short[] queueData;
    private static byte[] visitedBits;
    private static int queueLength;
    public static short[] pathRoute;

    public static int panelY;

    private static int compatVersion;

    static int currentMode;
    private static int gameSubState;
    static int idleTicks;

    static boolean autoScrollFlag;
    static boolean mapLoaded;

    private static short[] frameData;

    private static int[] menuStart;
    static int[] menuIndex;
    static int[] menuValue;
    private static int[] menuFlags;

    private static int[][] menuItems;

    private static int[] tableF;
    private static int eventType;
    private static int eventTarget;
    private static int eventAux;
    private static int animTick;

    private static int[][] pairTable;
    static int pairCount;

    static int cursor;

    private static byte optionLevel;
    private static Platform platform;
    private static int[] chapterFrames;
    private static long timerStart;
    private static int timerValue;
    private static int selectedIndex;
    private static int popupX;
    private static int popupY;
    private static int popupTicks;
    private static Item popupText;
    private static short[] popupLines;
    private static int popupScroll;
    private static int popupLineCount;
    private static int popupTimer;
    private static int popupWidth;
    private static int popupTop;
    private static int popupHeight;
    public static int notificationCount;
    private static boolean soundEnabled;
    private static int fadeLevel;
    private static int fadeTarget;
    static int effectTimer;
    private static Actor followActor;
    private static Actor companionActor;
    private static Item speechText;
    private static int speechTimer;
    static int speechLine;
    private static int speechX;
    private static int speechY;
    private static int speechWidth;
    private static int speechHeight;
    private static int speechPage;
    private static int[] jumpOffsets;
    private static boolean cutsceneActive;
    private static Item hintText;
    private static short[] hintLines;
    private static int hintX;
    private static int hintY;
    private static int hintTimer;
    private static boolean hintEnabled;
    private static int cheatCodeIndex;
    private static int cheatDigits;
    private static int cheatTimer;
    public static int cheatFlags;
    private static short lastCheat;
    public static int cheatMode;
    private static int storeX;
    private static int storeY;
    private static final AdStore adStore;
    private static int storeScroll;
    private static int storeSelection;
    private static int storeLeft;
    private static int storeTop;
    private static int storeWidth;
    private static int storeHeight;
    private static int storeRowHeight;
    private static int storeRows;
    private static int storeColumns;
    private static int storeTicks;
    private static int storeState;
    private static int storeResult;
    private static int storePending;
    private static int storeCount;
    private static boolean storeOpen;
    private int marginTop = 50;
    /**
     * The bottom margin is taken from Screen.height when the object is built, 80 pixels above the
     * bottom edge.
     */
    private int marginBottom = Screen.height - 80;
    private int scrollPosition;
    private int scrollLimit;
    private int selection;
    private boolean initialized;
    private boolean keyDown = false;
    private boolean pointerDown = false;

    static {
        byte[] cosTable = {11, 9, 4, 0, -4, -9, -11, -9, -4, 0, 4, 9};
        byte[] sinTable = {0, -4, -9, -11, -9, -4, 0, 4, 9, 11, 9, 4};
        randomSeed = 0L;
        currentWorld = -1;
        scriptPhase = 0;
        spriteData = new short[]{80, 80, 48, 80, 8272, 24656, 80, 80, 112, 80, 80, 80, 80, 80, 80, 112, 48, 80, 16, 80, 16, 80,
                80, 80, 48, 80, 8304, 80, 80, 80, 112, 80, 80, 16, 8272, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80,
                80, 80, 80, 80, 80, 80, 112, 112, 80, 112, 112, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 24656,
                24656, 112, 80, 80, 16432, 80, 80, 80, 80, 80, 80};
        // The values come in pairs, and the second value of each pair runs from 0 to 80, matching
        // the 81 slots of sprites. One pair has -1 as its first value, and the pair for 73 is
        // listed twice.
        sequenceTable = new short[]{88, 0, 94, 1, 96, 2, 98, 3, 100, 4, 102, 5, -1, 6, 108, 7, 110, 8, 114, 9, 116, 10, 118, 11,
                120, 12, 126, 13, 128, 14, 130, 15, 134, 16, 136, 17, 138, 18, 140, 19, 142, 20, 144, 21, 146, 22, 148,
                23, 150, 24, 158, 25, 160, 26, 162, 27, 164, 28, 166, 29, 168, 30, 170, 31, 172, 32, 122, 33, 124, 34,
                174, 35, 176, 36, 180, 37, 182, 38, 184, 39, 186, 40, 188, 41, 190, 42, 192, 43, 194, 44, 196, 45, 200,
                46, 206, 47, 208, 48, 178, 49, 202, 50, 210, 51, 198, 52, 84, 53, 86, 54, 212, 55, 214, 56, 216, 57,
                218, 58, 220, 59, 222, 60, 224, 61, 226, 62, 228, 63, 132, 64, 152, 65, 154, 66, 156, 67, 90, 68, 104,
                69, 106, 70, 112, 71, 204, 72, 230, 73, 230, 73, 92, 74, 232, 75, 234, 76, 236, 77, 238, 78, 240, 79,
                242, 80};
        tileMapData = new byte[]{75, 76, 77, 78, 79, 80};
        sprites = new Tile[81];
        // These are 7 groups of 9 values. Each group starts with -1 and ends with its group
        // number, from 1 to 7.
        frameTable = new short[]{-1, 60, 61, 0, 2101, 266, 4, 0, 1, -1, 62, 63, 0, 2201, 267, 61, 0, 2, -1, 64, 65, 0, 2401,
                268, 87, 0, 3, -1, 66, 67, 0, 2501, 269, 156, 0, 4, -1, 68, 69, 0, 2601, 270, 169, 0, 5, -1, 70, 71, 0,
                2701, 271, 208, 0, 6, -1, 72, 73, 0, 2801, 272, 227, 0, 7};
        // gateBits and gateTriggers both hold 7 rows, but gateRanges holds 8.
        gateBits = new int[]{528533249, 529516305, 529518455, 536870911, 536870911, 536870911, 536870911};
        // Each range ends where the next one begins, from 244 up to 466, so the ranges share their
        // boundary values.
        gateRanges = new short[][]{{244, 260}, {260, 298}, {298, 332}, {332, 383}, {383, 396}, {396, 427}, {427, 449},
                {449, 466}};
        currentLevel = -1;
        pendingScene = -1;
        coinCount = 0;
        // Values come in triples, and the third is always the second plus 30. For example, {1, 8,
        // 38} has 8 + 30 = 38.
        gateTriggers = new byte[][]{{0, 0, 30, 1, 1, 31, 2, 2, 32, 3, 3, 33, 4, 4, 34, 5, 5, 35, 6, 6, 36},
                {0, 7, 37, 1, 8, 38, 2, 9, 39, 3, 10, 40, 4, 11, 41, 5, 12, 42, 6, 13, 43},
                {0, 16, 46, 1, 15, 45, 2, 14, 44, 3, 17, 47}, {0, 18, 48, 1, 19, 49, 2, 20, 50},
                {0, 21, 51, 1, 22, 52, 2, 23, 53}, {0, 24, 54, 1, 25, 55, 2, 26, 56}, {0, 27, 57, 1, 28, 58, 2, 29, 59}};
        lastSavedRecordId = Integer.MIN_VALUE;
        currentCellIndex = Integer.MIN_VALUE;
        currentTileSet = -1;
        useCamera = false;
        // stateBuffer is 2048 bytes and snapshotBytes is 1024.
        stateBuffer = new byte[2048];
        // cacheBlocks and cacheAges both hold 20 slots and are meant to be indexed together.
        cacheBlocks = new byte[20][];
        cacheAges = new byte[20];
        snapshotBytes = new byte[1024];
        edgeTable = new byte[60];
        edgeTableLength = 0;
        animCount = 0;
        animData = new short[80];
        dragStartX = Integer.MIN_VALUE;
        hitOffset = Integer.MIN_VALUE;
        dragStartY = Integer.MIN_VALUE;
        dragEndY = Integer.MIN_VALUE;
        maxNodes = 2048;
        // The queue holds three shorts per node: 3 × maxNodes of 2048 = 6144.
        queueData = new short[6144];
        visitedBits = null;
        queueLength = 0;
        panelY = 0;
        compatVersion = 0;
        currentMode = 0;
        gameSubState = 0;
        idleTicks = 0;
        autoScrollFlag = false;
        mapLoaded = false;
        menuStart = null;
        menuIndex = null;
        menuValue = null;
        menuFlags = null;
        menuItems = null;
        tableF = null;
        eventType = 0;
        animTick = 0;
        pairTable = null;
        pairCount = 0;
        cursor = 0;
        optionLevel = 2;
        platform = Platform.getInstance();
        chapterFrames = new int[]{466, 467, 468, 469, 470, 471, 472, 473, 474, 475, 476, 477, 478, 467, 467};
        timerStart = -1L;
        short[] extraFrameIds = {299, 298, 302, 301, 621, 622, 3, 288};
        selectedIndex = -1;
        popupX = 0;
        popupY = 0;
        popupTicks = 0;
        popupText = new Item();
        popupLines = null;
        popupScroll = 0;
        popupLineCount = 0;
        popupTimer = 0;
        // The popup is 30 pixels narrower than the screen. It starts at 20% of the height and is
        // 60% tall. On a 320-pixel screen that gives a top of 64 and a height of 192.
        popupWidth = Screen.width - 30;
        popupTop = Screen.height * 20 / 100;
        popupHeight = Screen.height * 60 / 100;
        notificationCount = 0;
        soundEnabled = true;
        fadeLevel = 0;
        fadeTarget = 0;
        effectTimer = 0;
        followActor = null;
        companionActor = null;
        speechText = null;
        jumpOffsets = new int[]{0, -60, 30, -30, 0, 15, -30, -30};
        cutsceneActive = false;
        hintEnabled = true;
        String[] cheatCodes = {"1379", "9731", "9931", "9933", "9937", "7731", "7733", "7713", "7719", "7737"};
        String[] cheatNames = {"MAGIC POINT +100", "WIGGENWELD +1", "REVIVE +1", "DECOY +1", "GOD MODE", "END CHAPTER"};
        // adStore is created once, at the full screen size, when the class loads. It receives key
        // presses in screen state 19.
        adStore = new AdStoreScreen(Screen.width, Screen.height);
        storeScroll = 0;
        storeSelection = 0;
        storeTicks = 0;
        storeState = 0;
        storeResult = 0;
        storePending = 0;
    }

    public GameController() {
        // The last constructed controller replaces any earlier one as the static instance.
        instance = this;
        setState2(0);
    }

    public static void resume() {
        if (paused) {
            try {
                // resume() waits one second before clearing the pause flag. An interrupt during
                // the sleep is ignored and resume goes on.
                Thread.sleep(1000L);
            } catch (Exception e) {}
            paused = false;
            // This restarts the frame clock from now, so the first tick after resume does not
            // report the whole paused time as frameDelta.
            lastTickTime = FrameClock.getElapsedTime();
            // Clearing input drops any keys that were held while paused. The 5-tick lock ignores
            // presses made while the game resumes.
            clearInputState(5);
            // Sound 4 is restarted only on the screen states listed in isGameplayState().
            if (isGameplayState()) {
                playSoundIfReady(4, true);
            }
        }
    }

    /**
     * These eight screen states are the ones treated as in play when sound is restored on resume.
     */
    private static boolean isGameplayState() {
        return screenState == 7 || screenState == 16 || screenState == 17 || screenState == 18
                || screenState == 24 || screenState == 20 || screenState == 8 || screenState == 9;
    }

    public static void pause() {
        paused = true;
        stopSound();
        // Only screen state 13 with transitionMode 0 has its flag bits reset on pause. Bit 3 is
        // set after bits 12, 2 and possibly 0 are cleared.
        if (screenState == 13 && transitionMode == 0) {
            clearFlagBit(12);
            clearFlagBit(2);
            // A player whose attribute 2 is 18 is moved to state 7, and flag bit 0 is cleared with
            // it.
            if (player.attributes[2] == 18) {
                player.setState(7);
                clearFlagBit(0);
            }
            cutsceneActive = false;
            setFlagBit(3);
        }
        // The 10-tick lock is longer than the 5-tick lock that resume() sets. clearInputState also
        // resets pauseTimer, so resume replaces this lock.
        clearInputState(10);
    }

    /**
     * frameFlags holds the keys down on this tick. pressedBits holds only those that went down on
     * this tick.
     */
    private static boolean hasFrameFlag(int mask) {
        return (frameFlags & mask) != 0;
    }

    static boolean wasPressed(int mask) {
        return (pressedBits & mask) != 0;
    }

    private static boolean isHeld(int mask) {
        return (heldFlags & mask) != 0;
    }

    /**
     * This clears current, new and queued key bits, then blocks new presses for lockTicks calls of
     * tick().
     */
    static void clearInputState(int lockTicks) {
        pauseTimer = lockTicks;
        frameFlags = 0;
        pressedBits = 0;
        heldFlags = 0;
        menuState = 0;
        cursorX = 0;
    }

    public static void queueInput(int mask) {
        // While the lock from clearInputState() is counting down, presses are dropped. Releases
        // are still queued by queueRelease().
        if (pauseTimer > 0) return;

        // On screen state 19 a press goes to the ad store and is never queued as a key press.
        if (screenState == 19) {
            adStore.getItemAt(mask);
            return;
        }
        menuState |= mask;
    }

    /**
     * Releases are not gated by pauseTimer, so a key pressed before a lock can still be let go.
     */
    public static void queueRelease(int mask) {
        cursorX |= mask;
    }

    public static void tick() {
        // frameCount2 advances and the thread yields even while paused. Everything below is
        // skipped while paused.
        frameCount2++;
        Thread.yield();
        if (paused) return;

        long now = FrameClock.getElapsedTime();
        // The difference is narrowed to int. resume() resets lastTickTime so that a long pause is
        // not counted here.
        frameDelta = (int) (now - lastTickTime);
        lastTickTime = now;

        if (pauseTimer > 0) {
            pauseTimer--;
        }

        // Apply queued releases, then queued presses; new presses are bits not set last frame
        int oldFrameFlags = frameFlags;
        // Releases are applied before presses, so a key released and pressed again before this
        // tick stays down.
        frameFlags &= ~cursorX;
        frameFlags |= menuState;

        // Only bits that were clear on the previous tick count as newly pressed. A key held across
        // ticks sets this bit once.
        pressedBits = frameFlags & ~oldFrameFlags;
        // heldFlags is set to the new presses of this tick, not to every key that is down.
        // frameFlags still holds the keys that are down.
        heldFlags = pressedBits;
        // Release bits are kept only for keys also pressed this frame. A press and release in the
        // same frame then shows the key down for one tick, and the release is applied on the next
        // tick instead of cancelling the press.
        cursorX &= menuState;
        menuState = 0;

        dirty = false;
        // update() runs at least once and repeats while levelComplete is true. dirty stays false
        // for that whole loop.
        do update();
        while (levelComplete);
        dirty = true;
    }
}
