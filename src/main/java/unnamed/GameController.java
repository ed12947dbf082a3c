package unnamed;

import com.ea.sdk.SDKMIDlet;
import java.util.Random;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;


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
    private static int frameCount;
    private static int lastCursorX;
    private static int screenState;
    private static int format;
    private static int timer;
    private static boolean levelComplete = false;
    private static Display2 activeMenu;
    private static Painter canvas;
    private static boolean dirty;
    private static final String[] saveKeys = {"HPDH_OPTIONS", "HPDH_SAVE"};
    /**
     * This is ceil(viewWidth / 40) plus one spare column, so a view scrolled part-way into a tile
     * is still covered. With viewWidth 176 it gives 5 + 1 = 6 columns, and tileAreaWidth is 240.
     */
    private static int tileCols = (Screen.viewWidth + 40 - 1) / 40 + 1;
    /**
     * Rows use the same rule as columns: with viewHeight 200 it gives 5 + 1 = 6 rows, and
     * tileAreaHeight is 240.
     */
    private static int tileRows = (Screen.viewHeight + 40 - 1) / 40 + 1;
    private static int cellWidth = tileCols * 40;
    private static int cellHeight = tileRows * 40;

    static int cameraX;
    static int cameraY;

    private static int lastDx;
    private static int lastDy;
    private static boolean loaded;
    private static int mapLeftCache;
    private static int mapTopCache;
    private static int mapWidthCache;
    private static int mapHeightCache;
    private static int cameraMode = 0;
    private static int scrollX;
    private static int loadedIndex;
    private static int maxScrollX;
    private static int maxScrollY;
    private static int[] blockedRects = new int[32];
    private static byte[] keyBuffer = new byte[8];
    private static int blockedCount = 0;

    private static int targetX = 0;
    private static int targetY = 0;
    private static int focusX = 0;
    private static int focusY = 0;
    private static Actor trackActor;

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
    private static int panelPurpose = 0;

    private static Item tooltipBuffer = null;
    private static int scrollY = -25;
    private static int waitTicks = 0;
    private static int scrollOffset2 = 0;
    private static int selectedIcon = 24;

    private static int itemFlag;
    private static Item heldItem = null;
    private static Item iconBuffer = new Item();
    private static int lastKey = -1;
    private static int keyPriority = 0;
    private static int pendingKey = -1;
    private static int mode = 0;
    private static int cursorY2 = -40;
    private static int keyMask = 31;
    static int menuIndex2 = 0;

    private static int fillCurrent = 0;
    private static int fillTarget = 0;
    private static int fillStep = 8;

    /**
     * iconIds and iconIdsSecond both hold 29 entries and must stay parallel. Their last five
     * values are the same.
     */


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
    private static int negWidth = 0;
    private static int scrollOffsetAlt = 0;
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
    private static int pendingState;
    private static int transitionMode;
    private static boolean fadeInverted = false;
    private static int bestProgress = 0;
    private static int cursorY3 = 0;
    /**
     * stepBuffer, drawOrderKeys and overlaySprites all hold 400 entries and must keep the same
     * length.
     */
    private static short[] sortOrder = new short[400];
    private static int[] sortKeys = new int[400];
    private static short[] overlaySprites = new short[400];
    private static int loadCounter = 0;
    private static int loadTotal = 0;
    public static int alertCount = 0;
    private static short[] dialogIcons = {295, 317, 319, 320};
    private static short[] dialogWidths = {5, 6, 5, 4, 5, 4, 3, 4};
    private static short[] keyTable = {297, 280, 297, 287, 297, 287, 581, 287};


    private static int stackDepth;
    private static int menuScroll;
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

    private static int[][] bezierBuffer;
    private static byte[][] bezierFlags;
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

    private static int[] hitRect;
    public static int hitIndex;
    private static int menuItemCount;
    private static int currentWorld;
    private static Item fontSet;
    public static Object backBuffer;
    private static Object dataObjectB;
    private static Object dataObjectC;
    private static Object normalImage;
    private static Object dataObjectE;

    private static int menuSelection;
    private static short[] spriteData;
    private static short[] imageList;
    private static byte[] tileMapData;
    static Tile[] sprites;

    private static int loadSteps;
    private static int loadCursor;
    private static short[] frameTable;
    private static int[] gateBits;
    private static short[][] gateRanges;

    private static int currentLevel;
    private static int pendingScene;
    private static int coinCount;
    private static byte[][] gateTriggers;

    private static int lastSavedRecordId;
    private static int currentCellIndex;

    private static int targetDoor;
    private static int targetCell;
    private static int targetEntry;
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

    public static int countdown;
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
    private static short entitySerial;
    private static byte[] snapshotBytes;
    private static byte[] edgeTable;
    private static int edgeTableLength;
    private static short animCount;
    private static short[] animData;
    public static int dragStartX;
    private static int hitOffset;
    public static int pathTargetX;
    public static int pathTargetY;

    private static int maxNodes;
    private static short[] queueData;
    private static byte[] visitedBits;
    private static int queueLength;
    public static short[] pathRoute;

    public static int panelY;

    private static int compatVersion;

    static int gameMode;
    private static int gameSubState;
    static int modeTicks;

    static boolean autoScroll;
    static boolean mapLoaded;

    private static short[] questData;

    private static int[] questOffsets;
    static int[] activeQuests;
    static int[] questStates;
    private static int[] questTypes;

    private static int[][] questParams;

    private static int[] questTimers;
    private static int eventType;
    private static int eventTarget;
    private static int eventAux;
    private static int animTick;

    private static int[][] records;
    static int recordCount;

    static int cursor;

    private static byte settings;
    private static ChannelManager soundPlayer;
    private static int[] soundIds;
    private static long lastSoundTime;
    private static int optionIndex;
    private static int pageTitle;
    private static int pageIndex;
    private static int pageFirstLine;
    private static int lastPage;
    private static Item pageText;
    private static short[] pageLines;
    private static int pageLineHeight;
    private static int pageLineCount;
    private static int linesPerPage;
    private static int popupWidth;
    private static int popupTop;
    private static int pageHeight;
    public static int hintEvents;
    private static boolean hintsEnabled;
    private static int enabledHints;
    private static int dismissedHints;
    static int activeFlags;
    private static Actor tutorialActor;
    private static Actor hintArrow;
    private static Item tutorialText;
    private static int pointerDirections;
    static int tutorialStep;
    private static int tutorialTicks;
    private static int holdTicks;
    private static int lastViewX;
    private static int lastViewY;
    private static int animationFrame;
    private static int[] spriteOffsets;
    private static boolean isAnimating;
    private static Item scrollText;
    private static short[] scrollLines;
    private static int scrollFirstLine;
    private static int scrollLineCount;
    private static int scrollVisibleLines;
    private static boolean ready;
    private static int elapsedMillis;
    private static int itemCount;
    private static int actionCounter;
    public static int buildMode;
    private static short pendingShort;
    public static int doneMask;
    private static int pendingAchievements;
    private static int achievementDelay;
    private static final Component adStore;
    private static int storeScroll;
    private static int storeSelection;
    private static int hitX;
    private static int hitY;
    private static int hitEnd;
    private static int gridStep;
    private static int gridCount;
    private static int gridTop;
    private static int currentLayer;
    private static int savedSlotCount;
    private static int savedY;
    private static int savedSlot;
    private static int lastChoice;
    private static int dialogTop;
    private static boolean sendOnDraw;
    private int padCenterX = 50;
    /**
     * The bottom margin is taken from Screen.height when the object is built, 80 pixels above the
     * bottom edge.
     */
    private int centerY = Screen.height - 80;
    private int iconFrame;
    private int iconIndex;
    private int iconTick;
    private boolean dragActive;
    private boolean inputPending = false;
    private boolean sameSlot = false;

    static {
        byte[] cosTable = {11, 9, 4, 0, -4, -9, -11, -9, -4, 0, 4, 9};
        byte[] sinTable = {0, -4, -9, -11, -9, -4, 0, 4, 9, 11, 9, 4};
        randomSeed = 0L;
        currentWorld = -1;
        menuSelection = 0;
        spriteData = new short[]{80, 80, 48, 80, 8272, 24656, 80, 80, 112, 80, 80, 80, 80, 80, 80, 112, 48, 80, 16, 80, 16, 80,
                80, 80, 48, 80, 8304, 80, 80, 80, 112, 80, 80, 16, 8272, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80,
                80, 80, 80, 80, 80, 80, 112, 112, 80, 112, 112, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 24656,
                24656, 112, 80, 80, 16432, 80, 80, 80, 80, 80, 80};
        // The values come in pairs, and the second value of each pair runs from 0 to 80, matching
        // the 81 slots of sprites. One pair has -1 as its first value, and the pair for 73 is
        // listed twice.
        imageList = new short[]{88, 0, 94, 1, 96, 2, 98, 3, 100, 4, 102, 5, -1, 6, 108, 7, 110, 8, 114, 9, 116, 10, 118, 11,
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
        pathTargetX = Integer.MIN_VALUE;
        pathTargetY = Integer.MIN_VALUE;
        maxNodes = 2048;
        // The queue holds three shorts per node: 3 × maxNodes of 2048 = 6144.
        queueData = new short[6144];
        visitedBits = null;
        queueLength = 0;
        panelY = 0;
        compatVersion = 0;
        gameMode = 0;
        gameSubState = 0;
        modeTicks = 0;
        autoScroll = false;
        mapLoaded = false;
        questOffsets = null;
        activeQuests = null;
        questStates = null;
        questTypes = null;
        questParams = null;
        questTimers = null;
        eventType = 0;
        animTick = 0;
        records = null;
        recordCount = 0;
        cursor = 0;
        settings = 2;
        soundPlayer = ChannelManager.getInstance();
        soundIds = new int[]{466, 467, 468, 469, 470, 471, 472, 473, 474, 475, 476, 477, 478, 467, 467};
        lastSoundTime = -1L;
        short[] extraFrameIds = {299, 298, 302, 301, 621, 622, 3, 288};
        pageTitle = -1;
        pageIndex = 0;
        pageFirstLine = 0;
        lastPage = 0;
        pageText = new Item();
        pageLines = null;
        pageLineHeight = 0;
        pageLineCount = 0;
        linesPerPage = 0;
        // The popup is 30 pixels narrower than the screen. It starts at 20% of the height and is
        // 60% tall. On a 320-pixel screen that gives a top of 64 and a height of 192.
        popupWidth = Screen.width - 30;
        popupTop = Screen.height * 20 / 100;
        pageHeight = Screen.height * 60 / 100;
        hintEvents = 0;
        hintsEnabled = true;
        enabledHints = 0;
        dismissedHints = 0;
        activeFlags = 0;
        tutorialActor = null;
        hintArrow = null;
        tutorialText = null;
        spriteOffsets = new int[]{0, -60, 30, -30, 0, 15, -30, -30};
        isAnimating = false;
        ready = true;
        String[] cheatCodes = {"1379", "9731", "9931", "9933", "9937", "7731", "7733", "7713", "7719", "7737"};
        String[] cheatNames = {"MAGIC POINT +100", "WIGGENWELD +1", "REVIVE +1", "DECOY +1", "GOD MODE", "END CHAPTER"};
        // adStore is created once, at the full screen size, when the class loads. It receives key
        // presses in screen state 19.
        adStore = new RootPanel(Screen.width, Screen.height);
        storeScroll = 0;
        storeSelection = 0;
        savedSlotCount = 0;
        savedY = 0;
        savedSlot = 0;
        lastChoice = 0;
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
            lastTickTime = GameCanvas.getElapsedTime();
            // Clearing input drops any keys that were held while paused. The 5-tick lock ignores
            // presses made while the game resumes.
            clearInputState(5);
            // Sound 4 is restarted only on the screen states listed in isMainMenuState().
            if (isMainMenuState()) {
                playSoundIfReady(4, true);
            }
        }
    }

    /**
     * These eight screen states are the main menu and the screens opened from it, where the menu
     * music plays; resume restarts that music only on them.
     */
    private static boolean isMainMenuState() {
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
            if (player.params[2] == 18) {
                player.setState(7);
                clearFlagBit(0);
            }
            isAnimating = false;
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
    private static boolean isPressed(int mask) {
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

        long now = GameCanvas.getElapsedTime();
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

	/**
	 * Switches screens, doing the one-time setup each target needs. Target states not listed here
	 * only change screenState. nextState is reset to -1 so that update() brings it to 0 on the
	 * first frame of the new state.
	 */
	private static void setState2(int state) {
		switch(state) {
		case 1:
			Tile tile_2;
			(tile_2 = sprites[0]).loadImage("/logo.png");
			// 240000/80 = 3000 units, counted down by frameDelta in update() before moving on to
			// state 2.
			timer = 240000/80;
			clearCanvas();
			Tile.setRenderer(canvas);
			tile_2.drawFrame(0, Config.screenWidth / 2, Config.screenHeight / 2, 0);
			break;
		case 2:
			// Frees the first splash's data before the second one is loaded.
			sprites[0].clearData();
			(tile_2 = sprites[1]).loadImage("/wb.png");
			tile_2.flags |= 4096;
			timer = 240000/80;
			clearCanvas();
			Tile.setRenderer(canvas);
			tile_2.drawFrame(0, Config.screenWidth / 2, Config.screenHeight / 2, 0);
			break;
		case 3:
			Tile.setRenderer(canvas);
			sprites[54].drawFrame(0, 0, 0, 0);
			sprites[53].drawAt(currentWorld >= 0 ? currentWorld : 0, unnamed.LayoutConstants.HALF_SIZE, 5, 1);
			timer = 240000/80;
			break;
		case 5:
			sprites[1].clearData();
			sprites[1] = null;
			// Rebuilds sprites[1] from its descriptor so the splash image data is no longer held.
			sprites[1] = new Tile(spriteData[1]);
			clearCanvas();
			prepareLoading(0);
			loadCounter = 0;
			// Steps 0 to 3 of the state-5 loader are fixed setup, and steps 4 to loadTotal-1 each
			// load one asset. With baseCount 10, loadTotal is 14 and step 14 moves on to state 3.
			loadTotal = loadSteps + 4;
			break;
		case 11:
			clearCanvas();
			loadCounter = 0;
			loadTotal = 100;
			break;
		case 7:
			// The menu lists the entries of the dialog on top of the stack.
			rebuildMenuEntries();
			break;
		case 20:
			openHelpText();
			break;
		case 22:
			openTextPage(-1, 604+24);
			timer = 1440000/240;
			break;
		case 23:
			// Coming from the title screen (6), no level is loaded, so the teardown is skipped.
			if (screenState != 6) {
				short[] i;
				// gateRanges entries are half-open [start, end) script ranges. Entry 0 is shared,
				// and entry currentLevel+1 belongs to the current level.
				for (int f = (i = gateRanges[0])[0]; f < i[1]; ++f) {
					camera.unloadScript(f);
				}
				for (int f = (i = gateRanges[currentLevel + 1])[0]; f < i[1]; ++f) {
					camera.unloadScript(f);
				}
				camera.clearFrames();
				camera.unloadAll();
				camera.resetGlobals();
				releaseLevel();
				releaseActors();
				releaseEffects();
				clearState();
				resetState();
				layers = null;
				layerCount = 0;
				// Asks for collection after dropping every level reference, before the level
				// assets load.
				System.gc();
			}
			loadCounter = 0;
			sprites[54].loadSprite(86);
			sprites[53].loadSprite(84);
			clearCanvas();
			Tile.setRenderer(canvas);
			sprites[54].drawFrame(0, 0, 0, 0);
			sprites[53].drawAt(currentWorld >= 0 ? currentWorld : 0, unnamed.LayoutConstants.HALF_SIZE, 5, 1);
			prepareLoading(1);
			loadTotal = 0;
			loadTotal = loadSteps;
			playSoundIfReady(4, true);
			break;
		}
		screenState = state;
		lastCursorX = -1;
	}

	/**
	 * Runs one frame of the screen state machine. Any exception is printed and swallowed, so a
	 * failing frame does not stop later calls.
	 */
	private static synchronized void update() {
		try {
			unnamed.GameController.levelComplete = false;
			++frameCount;
			// Counts frames since the last setState2 call.
			++lastCursorX;
			if (checkInterrupt()) {
				soundPlayer.setMode(1);
				playSoundIfReady(4, true);
				soundPlayer.setMode(0);
			}
			switch (screenState) {
			case 6:
				if (isPressed(8912992)) {
					setSoundOn(isPressed(32));
					clearInputState(0);
					stackDepth = 0;
					dialogKinds[stackDepth] = 0;
					dialogChoices[stackDepth] = 0;
					menuScroll = 0;
					setState2(23);
				}
				return;
			case 1:
				if ((timer -= frameDelta) <= 0)
					setState2(2);
				return;
			case 2:
				if ((timer -= frameDelta) <= 0)
					setState2(5);
				return;
			case 3:
				timer -= frameDelta;
				if (!isPressed(4112) && timer > 0)
					return;
				setState2(6);
				return;
			case 0:
				// The off-screen surface is one whole cell bigger than the canvas on each axis
				// (see cellWidth).
				canvas = (activeMenu = Assets.create(cellWidth, cellHeight))
						.getPainter();
				for (int f = 0; f < 81; ++f)
					sprites[f] = new Tile(spriteData[f]);
				byte[] abyte;
				int i;
				int i2;
				int f = 0;
				abyte = ResourceReader.readResource(74);
				// four little-endian bytes per entry
				for (i = 0, i2 = 0, f = 0; f < dataTable.length; ++f) {
					dataTable[f] = (abyte[i++]) & 255
							| (abyte[i++] & 255) << 8
							| (abyte[i++] & 255) << 16
							| (abyte[i++] & 255) << 24;
					i = i2 += 4;
				}
				menuItemCount = Assets.loadHeader(ResourceUtil
						.loadResource("/hdr"));
				unnamed.GameController.fontSet = new Item("");
				byte[] e, e3, e2, e4;
				e = ResourceReader.readResource(76);
				e3 = ResourceReader.readResource(75);
				normalImage = backBuffer = Assets.load(Assets.combine(e,
						e.length), e3);
				Assets.prepare(backBuffer);
				dataObjectE = dataObjectB = Assets
						.createImage(loadPaletteImage(e, ResourceReader.readResource(77)));
				dataObjectC = Assets.createImage(loadPaletteImage(e, ResourceReader
						.readResource(78)));
				e2 = ResourceReader.readResource(80);
				e4 = ResourceReader.readResource(79);
				Assets.prepare(normalImage = Assets.load(Assets.combine(e2,
						e2.length), e4));
				dataObjectE = Assets.createImage(loadPaletteImage(e2, ResourceReader
						.readResource(81)));
				adStore.setData(ResourceUtil
						.loadResource("/moregames"));
				Object[] items;
				(items = new Object[5])[0] = backBuffer;
				items[2] = normalImage;
				items[3] = backBuffer;
				items[4] = dataObjectE;
				items[1] = backBuffer;
				adStore.setItems(items);
				// A failure here is only logged, so start-up still reaches the first splash.
				try {
					ResourceReader rs = new ResourceReader(82);
					sprites[0].readData(rs);
					rs.close();
					rs = new ResourceReader(83);
					sprites[1].flags = 112;
					sprites[1].readData(rs);
					rs.close();
					sprites[17].loadSprite(136);
				} catch (Exception e9) {
					System.out.println(new StringBuilder(
							"LoadLogoSplashSprites:").append(e9)
							.toString());
					e9.printStackTrace();
				}
				settings |= 2;
				accessStore(0, false);
				// a negative result encodes the index as -1 - index
				if ((currentWorld = Assets.findIndex(currentWorld)) < 0) {
					currentWorld = -1 - currentWorld;
					setState2(4);
					return;
				}
				setState2(1);
				return;
			case 26:
				updateCamera();
				updateActors();
				updateEffects();
				// Mode 1 counts busyTicks up and switches after 11 ticks. Entering state 13 keeps
				// mode 1 set. Mode 2 counts back down to 0.
				if (transitionMode == 1) {
					++busyTicks;
					if (busyTicks > 10) {
						if (pendingState != 13)
							transitionMode = 0;
						setState2(pendingState);
					}
				} else if (transitionMode == 2) {
					--busyTicks;
					if (busyTicks <= 0) {
						transitionMode = 0;
						if (pendingState == 13)
							setFlagBit(2);
						setState2(pendingState);
					}
				}
				return;
			case 5:
				// Collection runs before and after every loading step to keep the heap low between
				// assets.
				System.gc();
				try {
					if (loadCounter == 0) {
						applyTextStyle();
					} else if (loadCounter == 1) {
						soundPlayer.setListener(unnamed.GameController.instance);
					} else if (loadCounter == 2) {
						// this step loads nothing
					} else if (loadCounter == 3) {
						(camera = new ActionVm())
								.setHost(GameHolder.app);
						camera.clearFrames();
						camera.unloadAll();
						camera.resetGlobals();
					} else if (loadCounter < loadTotal) {
						loadNextAsset();
					} else if (loadCounter == loadTotal) {
						accessStore(0, true);
						setState2(3);
					}
					// Only reached when the step did not throw. A failed step is retried on the
					// next frame.
					++loadCounter;
				} catch (Exception localIOException2) {
					System.out.println(new StringBuilder(
							"UpdateMainLoading:").append(
							localIOException2).toString());
					localIOException2.printStackTrace();
				}
				System.gc();
				return;
			case 11:
				updateLoading();
				return;
			case 23:
				try {
					loadNextAsset();
					// On an exception the counter stays put, so the completion check below cannot
					// fire on that frame.
					++loadCounter;
				} catch (Exception localIOException3) {
					localIOException3.printStackTrace();
				}
				if (loadCounter == loadTotal) {
					loadCounter = loadTotal;
					setState2(7);
					currentCellIndex = Integer.MIN_VALUE;
					format = 7;
					menuScroll = 0;
					effectsEnabled = false;
				}
				drawLoadingProgress();
				return;
			case 7:
				Tile tile_13;
				if (wasPressed(4112)) {
					if (dialogClosing)
						return;
					clearInputState(0);
					selectMenuItem(menuItems2[dialogChoices[stackDepth]]);
				} else if (isPressed(33283)) {
					if (dialogClosing)
						return;
					// On dialog kind 2 the cursor does not move unless coinCount is above 1.
					if (dialogKinds[stackDepth] == 2
							&& coinCount <= 1)
						return;
					scrollMenu(isPressed(513) ? -1
							: 1);
					clearInputState(0);
				} else if (isPressed(8912992)) {
					// Two entries per dialog kind: the first for confirm, the second for back. 297
					// selects the item under the cursor. Any other positive value is selected
					// directly.
					short i_14 = keyTable[(dialogKinds[stackDepth] << 1)
							+ (isPressed(8912960) ? 1
									: 0)];
					clearInputState(0);
					if (i_14 == 297)
						selectMenuItem(menuItems2[dialogChoices[stackDepth]]);
					else if (i_14 > 0)
						selectMenuItem(i_14);
				}
				tile_13 = sprites[2];
				// Loops animation 0 of sprites[2].
				animFrame = ++animFrame % tile_13.getPartCount(0);
				clearInputState(0);
				return;
			case 8:
				if (isHeld(8917104)) {
					if (isHeld(4144)) {
						stopSound();
						resetProgress();
						loadGlobalResources();
						initLevel(0);
						startGate(0);
						// The held confirm would otherwise also leave the intro page at once.
						clearInputState(0);
					} else {
						setState2(7);
						clearInputState(0);
					}
				}
				return;
			case 9:
				if (isPressed(4144)) {
					setState2(22);
					// The held key would otherwise confirm the exit text on the next frame too.
					clearInputState(0);
				} else if (isPressed(8912960)) {
					setState2(7);
					clearInputState(0);
				}
				return;
			case 10:
				if (isPressed(32)) {
					clearInputState(0);
					soundPlayer.stopCurrent();
					// frameTable holds 9 values per level, and index 3 is the gate. For level 2
					// this reads entry 21.
					openGate(frameTable[currentLevel
							* 9 + 3], false);
				}
				updateMessage();
				return;
			case 4:
			case 17:
				if (wasPressed(4144)) {
					currentWorld = menuSelection;
					clearInputState(0);
					switch (screenState) {
					case 4:
						setState2(1);
						break;
					case 17:
						applyTextStyle();
						setState2(16);
						break;
					default:
						break;
					}
					return;
				}
				if (isPressed(33283)) {
					if (isPressed(513))
						changeWorld(-1);
					else
						changeWorld(1);
					clearInputState(0);
					return;
				}
				// On state 4 the back key does nothing. On state 17 it returns to 16 without
				// reloading the profile.
				if (!isPressed(8912960))
					return;
				clearInputState(0);
				switch (screenState) {
				case 17:
					setState2(16);
				default:
					break;
				}
				return;
			case 12:
				player.setPosition(mainX, mainY, mainZ);
				beginTransition(false, 13);
				return;
			case 13:
				// The level's clock, shown on its summary.
				advancePlayTime();
				updateFrame();
				// The HUD's keys in play, and the overlays that open over it.
				handleKeys();
				updateEffects();
				return;
			case 14:
				updateCamera();
				updateActors();
				handleKeys();
				updateEffects();
				return;
			case 16:
				// States 16 and 19 break out of the switch to the shared back-key and overlay
				// handling below.
				break;
			case 19:
				if (adStore.isVisible()) {
					adStore.refresh();
					break;
				}
				setState2(7);
				break;
			case 25:
				return;
			case 20:
				if (isPressed(8912960)) {
					clearInputState(0);
					setState2(7);
				}
				updateInfoScreen();
				return;
			case 22:
				// The timer is clamped at 0, so it never goes negative while the message is shown.
				if ((timer = Math.max(timer
						- frameDelta, 0)) == 0 || isPressed(4144)) {
					camera.clearFrames();
					camera.unloadAll();
					camera.resetGlobals();
					SDKMIDlet.a();
					clearInputState(0);
				}
				updateMessage();
				return;
			case 24:
				if (isPressed(8912960)) {
					clearInputState(0);
					setState2(7);
				} else {
					updateInfoScreen();
				}
				return;
			case 18:
				if (isPressed(8912992)) {
					if (isPressed(32)) {
						resetProgress();
						deleteSaveStore();
						optionIndex = 0;
					}
					clearInputState(0);
					setState2(16);
				}
				return;
			default:
				return;
			}
			if (isPressed(8912960)) {
				accessStore(0, true);
				clearInputState(0);
				optionIndex = 0;
				setState2(7);
			}
			updateOptions();
			clearInputState(0);
			return;
		} catch (Exception exception) {
			System.out.println(new StringBuilder("updategameee:")
					.append(exception).toString());
			exception.printStackTrace();
		}
	}

















	/**
	 * Columns needed to cover the canvas in 40-pixel cells, rounded up, plus one extra. With
	 * canvasWidth 240 that gives 7 columns, so cellWidth is 280.
	 */




	static int viewMode;



	private static int scrollStep = 0;













	/**
	 * Indexed by (dialog kind << 1) + back-key flag. Its 8 entries cover dialog kinds 0 to 3.
	 */



































	private static void clearCanvas() {
		GameController.canvas.setClip(0, 0, Config.screenWidth,
				Config.screenHeight);
		GameController.canvas.setColor(0);
		GameController.canvas.fillRect(0, 0, Config.screenWidth,
				Config.screenHeight);
	}
/**
 * This holds the game's screen and UI state in static fields. paint switches on screenState and
 * draws one screen per call.
 */
    /**
     * This is evaluated once, when the class initialises. The 40 matches the 40-pixel step used
     * for tile offsets in paint.
     */
    /**
     * This holds text ids indexed by item. Its 41 entries pair one-to-one with itemCounts, and
     * both are read with the same index in the item list.
     */
    /**
     * Integer.MIN_VALUE means the message box has no title.
     */
    /**
     * This starts at -25, so the tooltip box height 25 + scrollY begins at 0.
     */
    /**
     * These are text ids for the option list. Their count sets the number of rows and the hit
     * count.
     */
    /**
     * The first element of each row is the text id used as that entry's label.
     */
    /**
     * This holds layer-1 actors in draw order, capped at 400 by the array sizes.
     */
    /**
     * This is indexed by actor index, not by sorted position.
     */
    private static short[][] buttonSprites = {
        {317, 279, 276, 277, 278, 280},
        {281, 274, 319, 320},
        {321, 322, 323, 324, 325, 326, 327},
        {545, 546, 547, 548, 549, 550, 551, 552, 553, 554,
            555, 556, 557, 558, 559, 560, 561, 562}
    };
    /**
     * There are 4 slots, so stackDepth must stay within 0 to 3.
     */

    /**
     * Draws the current screen when a repaint is pending. Errors raised while
     * drawing are printed and swallowed.
     *
     * @param painter the graphics context to draw with
     */
    public final void paint(Painter painter) {
        // The repaint flag is cleared before any drawing. A frame that throws still counts as
        // painted, and the next paint returns at once unless the flag is set again.
        if (!dirty) {
            return;
        }
        dirty = false;
        Assets.setPainter(painter);
        Tile.setPainter(painter);
        try {
            switch (screenState) {
                case 0 -> {
                    Painter gx = painter;
                    painter.setColor(0);
                    gx.drawRect(0, 0, Config.screenWidth, Config.screenHeight);
                }
                case 1, 2, 3 -> painter.drawSpriteAt(activeMenu, 0, 0, 0);
                case 4, 17 -> {
                    Painter gx = painter;
                    Assets.setFont(normalImage);
                    int fontHeight = Assets.fontHeight();
                    // Shift binds looser than minus, so this is (25 - fontHeight) >> 1, the inset
                    // that centres text in a 25-pixel row. A font height of 17 gives 4.
                    int rowInset = 25 - fontHeight >> 1;
                    Assets.loadText(menuSelection, 0, fontSet);
                    if (screenState == 17) {
                        drawBackground(gx);
                        // On screens taller than the view, the strip below the view is filled with
                        // colour 0.
                        if (Config.screenHeight > Config.viewHeight) {
                            gx.setColor(0);
                            gx.drawRect(0, Config.viewHeight, Config.screenWidth, Config.screenHeight - Config.viewHeight);
                        }
                        // The list is as tall as curveStep rows of 25 pixels plus an inset above
                        // and below.
                        int listHeight = 25 * menuItemCount + (rowInset << 1);
                        sprites[54].drawFrame(0, 0, 0, 0);
                        // A negative world index is drawn as frame 0.
                        sprites[53].drawAnchored(currentWorld >= 0 ? currentWorld : 0, LayoutConstants.HALF_SIZE, 5, 1);
                        Tile border = sprites[2];
                        int titleX = Config.screenWidth >> 1;
                        // The header band is 24 pixels tall at y 96. The list area starts at 120,
                        // with borders at 96, 119 and the list's bottom edge.
                        drawRow(gx, -436207616, 0, 96, Config.screenWidth, 24);
                        drawRow(gx, -1442840576, 0, 120, Config.screenWidth, listHeight);
                        border.drawFrame(4, Config.screenWidth >> 1, 96, 0);
                        border.drawFrame(4, Config.screenWidth >> 1, 119, 0);
                        border.drawFrame(4, Config.screenWidth >> 1, listHeight + 120 - 1, 0);
                        Assets.setFont(normalImage);
                        Assets.drawText(fontSet, titleX, 96 + (24 - fontHeight >> 1), 1);
                        drawMenu(gx, titleX);
                    } else {
                        drawBackground(gx);
                        drawMenu(gx, Config.screenWidth >> 1);
                    }
                }
                case 5, 23 -> {
                    Painter gx = painter;
                    // Nothing is drawn until the load counter is positive, so the previous frame
                    // stays on screen.
                    if (loadCounter > 0) {
                        drawLoadingScreen(gx);
                    }
                }
                case 6 -> {
                    Painter gx = painter;
                    drawBackground(painter);
                    Assets.setFont(normalImage);
                    drawSprite(290, Config.screenWidth / 2, Config.screenHeight / 2, 3);
                    drawSoftKeys(gx, 5, 6);
                }
                case 7 -> {
                    Painter gx = painter;
                    drawBackground(painter);
                    sprites[54].drawFrame(0, 0, 0, 0);
                    sprites[53].drawAnchored(currentWorld >= 0 ? currentWorld : 0, LayoutConstants.HALF_SIZE, 5, 1);
                    int itemTotal;
                    int visibleCount;
                    // visibleCount is the smaller of the item count and BarLayout.barWidth. The
                    // copy starts at listOffset, so listOffset + visibleCount must not exceed
                    // menuItems2.length, or the copy throws and the frame is abandoned.
                    int[] visibleItems = new int[visibleCount = (itemTotal = menuItems2.length) > BarLayout.barWidth ? BarLayout.barWidth : itemTotal];
                    System.arraycopy(menuItems2, menuScroll, visibleItems, 0, visibleCount);
                    Assets.setFont(normalImage);
                    int fontHeight = Assets.fontHeight();
                    int rowInset = 25 - fontHeight >> 1;
                    int maxTextWidth = Config.screenWidth - 24;
                    int fullWidth = Config.screenWidth;
                    int listHeight = visibleCount * 25 + 32;
                    int titleX = fullWidth >> 1;
                    drawRow(gx, -436207616, 0, 96, fullWidth, 24);
                    drawRow(gx, -1442840576, 0, 120, fullWidth, listHeight);
                    Tile border;
                    (border = sprites[2]).drawFrame(4, Config.screenWidth >> 1, 96, 0);
                    border.drawFrame(4, Config.screenWidth >> 1, 119, 0);
                    border.drawFrame(4, Config.screenWidth >> 1, listHeight + 120 - 1, 0);
                    drawSprite(dialogIcons[dialogKinds[stackDepth]], titleX, 96 + (24 - fontHeight >> 1), 1);
                    int entryCount;
                    // Kind 2 counts its entries with altChoiceCount, and other kinds use the full
                    // item count. Scroll arrows show only when more entries exist than rows fit
                    // and the dialog is not closing.
                    if ((entryCount = dialogKinds[stackDepth] == 2 ? altChoiceCount : itemTotal) > BarLayout.barWidth && !dialogClosing) {
                        Tile arrows;
                        (arrows = sprites[17]).drawFrame(15, Config.screenWidth - arrows.frameWidth(15) >> 1, 122, 0);
                    }
                    // The first row's text baseline sits one inset plus 14 pixels below y 122.
                    int rowY = 122 + (rowInset + 14);
                    Tile checkBoxes = null;
                    int checkWidth = 0;
                    int checkHeight = 0;
                    if (dialogKinds[stackDepth] == 3) {
                        checkBoxes = sprites[61];
                        Tile.setPainter(gx);
                        checkWidth = checkBoxes.frameWidth(1);
                        checkHeight = checkBoxes.frameSize(1, 0);
                    }
                    for (int row = 0; row < visibleCount; row++) {
                        int textId = visibleItems[row];
                        // Selection is matched by text id, not by row. If one id appears twice in
                        // menuItems2, every row with it is highlighted.
                        boolean selected = visibleItems[row] == menuItems2[dialogChoices[stackDepth]];
                        int textWidth;
                        if (selected) {
                            drawRepeatedTile(gx, 0, rowY - rowInset, Config.screenWidth);
                            Assets.setFont(normalImage);
                            textWidth = Assets.textWidth(Assets.loadString(textId, fontSet));
                        } else {
                            Assets.setFont(backBuffer);
                            textWidth = Assets.textWidth(Assets.loadString(textId, fontSet));
                        }
                        boolean clipped = false;
                        int maxWidth = maxTextWidth;
                        if (textWidth > maxWidth) {
                            textWidth = maxWidth;
                            clipped = true;
                        }
                        // Shift binds looser than minus, so this centres the text: (screenWidth -
                        // textWidth) >> 1.
                        int textX = Config.screenWidth - textWidth >> 1;
                        boolean enabled = true;
                        if (dialogKinds[stackDepth] == 3) {
                            // Check box in front of the entry; the text moves right by its width.
                            int boxX = textX;
                            int boxY = rowY + (checkHeight >> 1);
                            // The check box keeps the centred x, and the text moves right by the
                            // box width. The width limit shrinks by the same amount.
                            textX += checkWidth;
                            maxWidth = maxTextWidth - checkWidth;
                            if (textWidth > maxWidth) {
                                clipped = true;
                                textWidth = maxWidth;
                            }
                            // Each entry's done state is one bit of doneMask. Java masks int shift
                            // counts to five bits, so entry indices must stay within 0 to 31 to
                            // get distinct bits.
                            if (enabled = (doneMask & 1 << menuEntryIndex[row + menuScroll]) != 0) {
                                checkBoxes.drawFrame(2, boxX, boxY, 0);
                            } else {
                                checkBoxes.drawFrame(1, boxX, boxY, 0);
                            }
                        } else if (dialogKinds[stackDepth] == 2) {
                            enabled = !(dialogKinds[stackDepth] == 2 && isNotCompleted(textId - 321));
                        }
                        if (selected) {
                            // A clipped unselected row saves the clip, draws the text inside a
                            // 17-pixel-high clip of the clamped width, and then restores the clip.
                            // Later rows are drawn with the original clip.
                            drawClipped(gx, Assets.loadString(textId, textBuffer), textX, rowY, textX, maxWidth, normalImage, 4);
                        } else if (clipped) {
                            int[] clip;
                            (clip = new int[4])[0] = gx.getClipX();
                            clip[1] = gx.getClipY();
                            clip[2] = gx.getClipWidth();
                            clip[3] = gx.getClipHeight();
                            gx.setClip(textX, rowY, textWidth, 17);
                            drawSprite(textId, textX, rowY, 4);
                            gx.setClip(clip[0], clip[1], clip[2], clip[3]);
                        } else {
                            // Text 279 is drawn with the dataObjectC font. Every other unselected,
                            // unclipped row uses backBuffer.
                            if (textId == 279) {
                                Assets.setFont(dataObjectC);
                            } else {
                                Assets.setFont(backBuffer);
                            }
                            drawSprite(textId, textX, rowY, 4);
                        }
                        if (!enabled) {
                            // Disabled rows are covered by a full-width band after their text is
                            // drawn.
                            drawRow(gx, -2113929216, 0, rowY - rowInset, fullWidth, 25);
                        }
                        rowY += 25;
                    }
                    int arrowY = rowY + (2 - rowInset);
                    if (entryCount > BarLayout.barWidth && !dialogClosing) {
                        Tile.setPainter(gx);
                        sprites[17].drawFrame(16, Config.screenWidth - sprites[17].frameWidth(16) >> 1, arrowY, 0);
                    }
                    // dialogWidths holds two soft-key ids per dialog kind, at kind * 2 and kind *
                    // 2 + 1. Its 8 entries therefore allow kinds 0 to 3, the same range as
                    // dialogIcons and buttonSprites.
                    short keyPair = dialogWidths[dialogKinds[stackDepth] << 1];
                    // && binds tighter than ||, so a closing dialog always shows keys -1 and 4,
                    // whatever its kind.
                    if (dialogKinds[stackDepth] == 3 && isNotCollected(dialogChoices[stackDepth]) || dialogClosing) {
                        drawSoftKeys(gx, -1, 4);
                    } else {
                        drawSoftKeys(gx, keyPair, dialogWidths[(dialogKinds[stackDepth] << 1) + 1]);
                    }
                    // While closing, a description panel is drawn over the list. Its text id is
                    // 563 plus the current choice.
                    if (dialogClosing) {
                        Assets.setFont(normalImage);
                        int titleHeight = Assets.fontHeight();
                        int textWidthLimit = Config.screenWidth - 20;
                        int panelHeight = (Config.screenHeight >> 1) - 20;
                        centerX = Config.screenWidth >> 1;
                        drawY = 96;
                        gx.setColor(0);
                        gx.drawRect(0, drawY + 24 - 4, Config.screenWidth, panelHeight);
                        Tile panelBorder;
                        (panelBorder = sprites[2]).drawFrame(4, Config.screenWidth >> 1, drawY + 24 - 4, 1);
                        panelBorder.drawFrame(4, Config.screenWidth >> 1, drawY + 24 - 4 + panelHeight, 1);
                        drawY += titleHeight + 10;
                        drawSprite(buttonSprites[dialogKinds[stackDepth]][dialogChoices[stackDepth]], 10, drawY, 4);
                        Assets.setFont(backBuffer);
                        int textLineHeight = Assets.fontHeight();
                        drawY += textLineHeight + 10;
                        Assets.loadString(563 + dialogChoices[stackDepth], textBuffer);
                        // This replaces frameSpeeds, the same wrapped-line table the message box
                        // reads on layer 1.
                        frameSpeeds = Assets.wrapText(textBuffer, textWidthLimit - 40);
                        Assets.drawLines(textBuffer, frameSpeeds, 1, frameSpeeds[0], 20, drawY, 0);
                        drawSoftKeys(gx, -1, 4);
                    }
                }
                case 8 -> {
                    Painter gx = painter;
                    drawBackground(painter);
                    Assets.setFont(backBuffer);
                    drawSpriteRow(275, Config.screenWidth / 2, Config.screenHeight / 2, Config.screenWidth - 4, 3);
                    drawSoftKeys(gx, 5, 6);
                }
                case 9 -> {
                    Painter gx = painter;
                    drawBackground(painter);
                    sprites[54].drawFrame(0, 0, 0, 0);
                    sprites[53].drawAnchored(currentWorld >= 0 ? currentWorld : 0, LayoutConstants.HALF_SIZE, 5, 1);
                    Assets.setFont(backBuffer);
                    // This centres one line of text vertically. Shift binds looser than minus.
                    int textY = Config.screenHeight - Assets.fontHeight() >> 1;
                    drawRow(gx, -1442840576, 0, textY - 20, Config.screenWidth, 40);
                    Tile border;
                    (border = sprites[2]).drawFrame(4, Config.screenWidth >> 1, textY - 20, 1);
                    border.drawFrame(4, Config.screenWidth >> 1, textY + 20, 1);
                    drawSprite(286, Config.screenWidth >> 1, textY, 3);
                    drawSoftKeys(gx, 5, 6);
                }
                case 10 -> {
                    Painter gx = painter;
                    drawBackground(painter);
                    drawPopup(gx);
                }
                case 11 -> drawLoadingScreen(painter);
                case 13, 14, 26 -> {
                    Painter gx = painter;
                    if (!loaded) {
                        // The map image is drawn in up to four clipped pieces around the wrap seams.
                        int offsetX = cameraX - (mapLeftCache - mapWidthCache) * 40;
                        int offsetY = cameraY - (mapTopCache - mapHeightCache) * 40;
                        // These offsets are negated so the image is drawn shifted left and up by
                        // how far the camera sits inside the first cell.
                        int originX = 0 - offsetX;
                        int originY = 0 - offsetY;
                        int rightWidth;
                        // Here is a worked case. With viewWidth 240, cellWidth 200 and originX
                        // -10, rightWidth is 50, leftWidth is 190 and seamX is 190. The left piece
                        // is clipped to 190 pixels, and a second copy fills the remaining 50.
                        if ((rightWidth = 0 + Config.viewWidth - cellWidth - originX) > 0) {
                            int leftWidth = cellWidth + originX;
                            int seamX = originX + cellWidth;
                            int bottomHeight;
                            if ((bottomHeight = 0 + Config.viewHeight - cellHeight - originY) > 0) {
                                int topHeight = cellHeight + originY;
                                int seamY = originY + cellHeight;
                                gx.setClip(0, 0, leftWidth, topHeight);
                                gx.drawSpriteAt(activeMenu, originX, originY, 0);
                                gx.setClip(0, seamY, leftWidth, bottomHeight);
                                gx.drawSpriteAt(activeMenu, originX, seamY, 0);
                                gx.setClip(seamX, 0, rightWidth, Config.viewHeight);
                                gx.drawSpriteAt(activeMenu, seamX, originY, 0);
                                gx.setClip(seamX, seamY, rightWidth, bottomHeight);
                                gx.drawSpriteAt(activeMenu, seamX, seamY, 0);
                            } else {
                                gx.setClip(0, 0, leftWidth, Config.viewHeight);
                                gx.drawSpriteAt(activeMenu, originX, originY, 0);
                                gx.setClip(seamX, 0, rightWidth, Config.viewHeight);
                                gx.drawSpriteAt(activeMenu, seamX, originY, 0);
                            }
                        } else {
                            int bottomHeight;
                            if ((bottomHeight = 0 + Config.viewHeight - cellHeight - originY) > 0) {
                                int topHeight = cellHeight + originY;
                                int seamY = originY + cellHeight;
                                gx.setClip(0, 0, Config.viewWidth, topHeight);
                                gx.drawSpriteAt(activeMenu, originX, originY, 0);
                                gx.setClip(0, seamY, Config.viewWidth, bottomHeight);
                                gx.drawSpriteAt(activeMenu, originX, seamY, 0);
                            } else {
                                gx.setClip(0, 0, Config.viewWidth, Config.viewHeight);
                                gx.drawSpriteAt(activeMenu, originX, originY, 0);
                            }
                        }
                        // The clip is reset to the full screen so the actor and overlay passes are
                        // not cut to the last map piece.
                        gx.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                        int sortedCount = 0;
                        int overlayCount = 0;
                        // The three draw lists hold 400 entries each, so at most 400 actors can
                        // land in one list. The loop index is a short and is stored into short
                        // arrays.
                        for (short index = 0; index < spriteCount; index++) {
                            Actor actor;
                            int layer;
                            // Layer 0 is drawn at once in array order, under every sorted actor.
                            // Types 3 and 15 are never drawn from this layer. Bounds are read as
                            // {minX, minY, maxX, maxY} in world coordinates and tested against the
                            // camera rectangle.
                            if ((layer = (actor = actors[index]).layer) == 0) {
                                if (actor.type != 3 && actor.type != 15) {
                                    int[] bounds = actor.getBounds();
                                    if (cameraX + Config.screenWidth >= bounds[0] && cameraX <= bounds[2] && cameraY + Config.screenHeight >= bounds[1] && cameraY <= bounds[3]) {
                                        actor.draw(gx);
                                    }
                                }
                            } else if (layer == 1) {
                                int[] bounds = actor.getBounds();
                                // Type 0 skips the visibility test, even with null bounds. Any
                                // other type needs non-null bounds that overlap the view.
                                if (actor.type == 0 || bounds != null && cameraX + Config.screenWidth >= bounds[0] && cameraX <= bounds[2]
                                        && cameraY + Config.screenHeight >= bounds[1] && cameraY <= bounds[3]) {
                                    // Sort key: y in the high half, x in the low half.
                                    sortKeys[index] = (actor.y & 0xffff) << 16 | actor.x & 0xffff;
                                    sortOrder[sortedCount++] = index;
                                }
                            } else if (layer == 2) {
                                overlaySprites[overlayCount++] = index;
                            }
                        }
                        // The bounds are inclusive. With no layer-1 actors the call receives (0,
                        // -1).
                        sortRange(0, sortedCount - 1);
                        boolean playerVisible = false;
                        for (int order = 0; order < sortedCount; order++) {
                            Actor actor;
                            (actor = actors[sortOrder[order]]).draw(gx);
                            // This is true only when the player is on layer 1 and passed the
                            // visibility test. The highlight drawn later depends on it.
                            if (actor.equals(player)) {
                                playerVisible = true;
                            }
                        }
                        // Overlay actors are drawn in two passes. Types other than 13 come first,
                        // then the type-12 effects, then type 13, so type 13 always ends up above
                        // the effects.
                        for (int order = 0; order < overlayCount; order++) {
                            Actor actor;
                            if ((actor = actors[overlaySprites[order]]).type != 13) {
                                actor.draw(gx);
                            }
                        }
                        // Effects are drawn only in modes 1 and 2, only for sorted type-12 actors,
                        // and only when bit 0x10 of their flags is clear.
                        if (gameMode == 1 || gameMode == 2) {
                            for (int order = 0; order < sortedCount; order++) {
                                Actor actor;
                                if ((actor = actors[sortOrder[order]]).type == 12 && (actor.flags & 0x10) == 0) {
                                    actor.drawEffect(gx);
                                }
                            }
                        }
                        for (int order = 0; order < overlayCount; order++) {
                            Actor actor;
                            if ((actor = actors[overlaySprites[order]]).type == 13) {
                                actor.draw(gx);
                            }
                        }
                        // The highlight is drawn after all actor passes, so it stays on top of
                        // them.
                        if (playerVisible && !autoScroll) {
                            player.drawHighlight(gx);
                        }
                        if (activeFlags != 0) {
                            Tile arrows = sprites[62];
                            // Only bits 0 to 22 of activeFlags are tested. The switch compares the
                            // flag value (1 << bit), not the bit number.
                            for (int bit = 0; bit < 23; bit++) {
                                int flag = 1 << bit;
                                if ((activeFlags & flag) != 0) {
                                    switch (flag) {
                                        case 1: {
                                            int length = Actor.directionFlags.length;
                                            for (int dir = 0; dir < length; dir++) {
                                                // One arrow is drawn per direction bit set in
                                                // cursorMask. The frame at dir + 6 is the alternate
                                                // drawn when icons are shown and isFlagClear holds.
                                                if ((pointerDirections & Actor.directionFlags[dir]) != 0) {
                                                    int frame = dir;
                                                    if (!hideIcons && isFlagClear(Actor.directionFlags[dir])) {
                                                        frame += 6;
                                                    }
                                                    arrows.drawFrame(frame, player.x - cameraX + spriteOffsets[dir << 1],
                                                            player.y - cameraY + spriteOffsets[(dir << 1) + 1], 0);
                                                }
                                            }
                                            break;
                                        }
                                        case 4:
                                            // The arrows appear only while the player is in state
                                            // 6 with params[2] equal to 18. They point from the
                                            // target toward the point held in params[4] and
                                            // params[5].
                                            if (player.state == 6 && player.params[2] == 18) {
                                                int direction;
                                                // Adding 4 and taking the result mod 8 turns the
                                                // direction by half of eight steps. This assumes
                                                // directionOf returns 0..7. The result is then
                                                // rounded down to even. For example, a directionOf
                                                // of 3 gives direction 7, evenDirection 6 and
                                                // oddDirection 0.
                                                int evenDirection = (direction = (directionOf(player.params[4] - targetUnit.x, player.params[5] - targetUnit.y) + 4)
                                                        % 8) / 2 << 1;
                                                int oddDirection = -1;
                                                if ((direction & 1) != 0) {
                                                    oddDirection = (direction + 1) % 8;
                                                }
                                                gx.setColor(16777215);
                                                int arrowIndex;
                                                // Subtraction binds tighter than &, so this is (5 -
                                                // evenDirection / 2) & 3. For evenDirection 6 that
                                                // is 2. For oddDirection 0 it is 5 & 3 = 1.
                                                int frame = arrowIndex = 5 - (evenDirection >> 1) & 3;
                                                if (!hideIcons && isFlagClear(Actor.directionFlags[arrowIndex])) {
                                                    frame += 6;
                                                }
                                                // Each arrow sits 50 pixels from the target along
                                                // the unit step for its index, in screen
                                                // coordinates.
                                                arrows.drawFrame(frame, targetUnit.x - cameraX + Actor.directionX[arrowIndex] * 50,
                                                        targetUnit.y - cameraY + Actor.directionY[arrowIndex] * 50, 0);
                                                if (oddDirection != -1) {
                                                    int secondIndex;
                                                    int secondFrame = secondIndex = 5 - (oddDirection >> 1) & 3;
                                                    if (!hideIcons && isFlagClear(Actor.directionFlags[secondIndex])) {
                                                        secondFrame += 6;
                                                    }
                                                    arrows.drawFrame(secondFrame, targetUnit.x - cameraX + Actor.directionX[secondIndex] * 50,
                                                            targetUnit.y - cameraY + Actor.directionY[secondIndex] * 50, 0);
                                                }
                                            }
                                            break;
                                        case 8:
                                            // This flag draws nothing itself. It only sets
                                            // sendOnDraw.
                                            sendOnDraw = true;
                                            break;
                                        case 16:
                                            if (player.state == 6 && player.params[2] == 11) {
                                                int direction;
                                                int evenDirection = (direction = (directionOf(targetUnit.x - tutorialActor.x, targetUnit.y - tutorialActor.y) + 4) % 8)
                                                        / 2 << 1;
                                                int oddDirection = -1;
                                                if ((direction & 1) != 0) {
                                                    oddDirection = (direction + 1) % 8;
                                                }
                                                gx.setColor(16777215);
                                                int arrowIndex;
                                                int frame = arrowIndex = 5 - (evenDirection >> 1) & 3;
                                                if (!hideIcons && isFlagClear(Actor.directionFlags[arrowIndex])) {
                                                    frame += 6;
                                                }
                                                arrows.drawFrame(frame, targetUnit.x - cameraX + Actor.directionX[arrowIndex] * 50,
                                                        targetUnit.y - cameraY + Actor.directionY[arrowIndex] * 50, 0);
                                                if (oddDirection != -1) {
                                                    int secondIndex;
                                                    int secondFrame = secondIndex = 5 - (oddDirection >> 1) & 3;
                                                    if (!hideIcons && isFlagClear(Actor.directionFlags[secondIndex])) {
                                                        secondFrame += 6;
                                                    }
                                                    arrows.drawFrame(secondFrame, targetUnit.x - cameraX + Actor.directionX[secondIndex] * 50,
                                                            targetUnit.y - cameraY + Actor.directionY[secondIndex] * 50, 0);
                                                }
                                            }
                                            break;
                                        case 32:
                                        case 64:
                                        case 128:
                                        case 4096:
                                            // The hint marker follows the last touch point. It
                                            // shows only at hint stage 2 on screen 13.
                                            // animationFrame is shared with the tab hint below and
                                            // wraps to 0 at the animation's frame count.
                                            if (tutorialStep == 2 && screenState == 13) {
                                                Tile marker;
                                                (marker = sprites[2]).drawAnimation(4, animationFrame, TouchPoint.x - 10, TouchPoint.y - 20, 0);
                                                if (++animationFrame >= marker.frameCount(4)) {
                                                    animationFrame = 0;
                                                }
                                            }
                                            break;
                                        case 65536:
                                        case 524288:
                                        case 1048576:
                                        case 2097152:
                                            if (tutorialStep == 7) {
                                                int tab;
                                                // The flags map to tab slots as follows: 65536 to 0,
                                                // 2097152 to 1, 524288 to 3 and 1048576 to 4. The x
                                                // position uses the same 36-pixel tab spacing as the
                                                // menu frame, plus 5.
                                                if (flag == 524288) {
                                                    tab = 3;
                                                } else if (flag == 1048576) {
                                                    tab = 4;
                                                } else if (flag == 65536) {
                                                    tab = 0;
                                                } else {
                                                    tab = 1;
                                                }
                                                Tile marker;
                                                (marker = sprites[2]).drawAnimation(4, animationFrame, 18 + tab * 36 + 5, 25, 0);
                                                if (++animationFrame >= marker.frameCount(4)) {
                                                    animationFrame = 0;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        if (screenState != 7 && screenState != 16 && screenState != 17) {
                            // Each set bit of flags2 turns on one overlay layer, drawn in bit order.
                            int layers = flags2;
                            int layer = 0;
                            // This strip is drawn before every layer, so any active layer can
                            // cover it.
                            drawRow(gx, -16777216, 0, TextLayout.textOffsetX, TextLayout.textCenterX, 32);
                            // Bit n of flags2 selects layer n. The layers are drawn from bit 0
                            // upward, so higher layers cover lower ones. currentLayer records the
                            // layer being drawn for code that reads it during drawing.
                            for (; layers != 0; layers >>= 1) {
                                if ((layers & 1) != 0) {
                                    currentLayer = layer;
                                    switch (layer) {
                                        case 0: {
                                            drawProgressRing(gx);
                                            int frameIndex = sprites[player.sheet].frameIndex(player.animation, player.frame);
                                            int[] origin;
                                            // Positions are scaled by 64 (<< 6) before the
                                            // trajectory is drawn. A pixel x of 10 becomes 640.
                                            int startX = (origin = sprites[player.sheet].getEntryOffset(frameIndex, player.x, player.y))[0] << 6;
                                            int startY = origin[1] << 6;
                                            int endX = player.params[4] << 6;
                                            int endY = player.params[5] << 6;
                                            int power = player.params[3];
                                            drawBezierBand(gx, startX, startY, endX, endY, power, power, 218);
                                            break;
                                        }
                                        case 1: {
                                            Tile border = sprites[2];
                                            if (dialogMode == 1) {
                                                drawRow(gx, -1610612736, 0, DialogLayout.boxTop, DialogLayout.boxWidth, DialogLayout.boxHeight);
                                                border.drawFrame(4, Config.screenWidth >> 1, DialogLayout.boxTop + DialogLayout.boxHeight, 0);
                                                border.drawFrame(4, Config.screenWidth >> 1, DialogLayout.boxTop, 0);
                                                int titleHeight = 0;
                                                int titleLines = 0;
                                                // Integer.MIN_VALUE means there is no title. In that
                                                // case titleHeight and titleLines stay 0 and the
                                                // text is centred in the whole box.
                                                if (pendingValue != Integer.MIN_VALUE) {
                                                    Assets.setFont(normalImage);
                                                    titleHeight = Assets.fontHeight();
                                                    titleLines = drawSpriteRow(pendingValue, Config.screenWidth >> 1, DialogLayout.boxTop + 3, Config.screenWidth, 1);
                                                    border.drawFrame(4, Config.screenWidth >> 1, DialogLayout.boxTop + Assets.fontHeight() * titleLines, 0);
                                                }
                                                Assets.setFont(backBuffer);
                                                short lineCount = frameSpeeds[0];
                                                // The text is paged in groups of listStep lines, and
                                                // the last page may be short. For example, 7 lines
                                                // with listStep 3 on page 2 give min(3, 1) = 1
                                                // visible line.
                                                int visibleLines = Math.min(listStep, lineCount - cursorRow * listStep);
                                                int textX = Config.screenWidth >> 1;
                                                int textY = DialogLayout.boxTop + titleHeight * titleLines
                                                        + (DialogLayout.boxHeight - titleHeight * titleLines - visibleLines * Assets.fontHeight() >> 1);
                                                // Entry 0 of the wrapped-line table holds the line
                                                // count, so line indices start at 1.
                                                Assets.drawLines(textBuffer, frameSpeeds, 1 + cursorRow * listStep, visibleLines, textX, textY + 6, 1);
                                                Assets.setFont(backBuffer);
                                                // The last page at dialog stage 1 shows soft keys 5
                                                // and 6. Every other page shows key 11 alone.
                                                if (dialogStage == 1 && cursorRow >= listPageCount - 1) {
                                                    drawSoftKeys(gx, 5, 6);
                                                    break;
                                                }
                                                drawSoftKeys(gx, 11, -1);
                                                break;
                                            }
                                            drawRow(gx, -1879048192, 0, 0, Config.screenWidth, 89);
                                            if (dialogMode == 0) {
                                                // The same overlay is drawn before the upper text in
                                                // mode 0 and after it in mode 2, so in mode 2 it
                                                // covers the upper text. The lower box uses the
                                                // opposite order.
                                                drawRow(gx, 1342177280, 0, 0, Config.screenWidth, 89);
                                            }
                                            short upperLines = 0;
                                            if (altWrappedLines != null) {
                                                upperLines = altWrappedLines[0];
                                            }
                                            int upperPortrait = portraitFrameOf(lastSpriteA);
                                            if (upperLines > 0) {
                                                int visibleLines = Math.min(listStepAlt, upperLines - leftCursor * listStepAlt);
                                                Assets.setFont(normalImage);
                                                int nameHeight = Assets.fontHeight();
                                                int textArea = 89 - nameHeight - 10;
                                                Assets.setFont(backBuffer);
                                                int textY = nameHeight + 5 + (textArea - visibleLines * Assets.fontHeight() >> 1);
                                                Assets.drawLines(altTextBuffer, altWrappedLines, 1 + leftCursor * listStepAlt, visibleLines,
                                                        2 + (upperPortrait == Integer.MIN_VALUE ? 0 : 71), textY, 4);
                                            }
                                            if (dialogMode == 2) {
                                                drawRow(gx, 1342177280, 0, 0, Config.screenWidth, 89);
                                            }
                                            border.drawFrame(4, Config.screenWidth >> 1, 89, 0);
                                            Assets.setFont(normalImage);
                                            int upperName = speakerNameOf(lastSpriteA);
                                            int upperNameLines = 1;
                                            if (upperName >= 0) {
                                                // The speaker name is right-aligned near the right
                                                // edge. The border under it moves down one font
                                                // height per wrapped name line.
                                                upperNameLines = drawSpriteRow(upperName, Config.screenWidth - 4, 2, Config.screenWidth - 5, 8);
                                            }
                                            border.drawFrame(4, Config.screenWidth, 2 + Assets.fontHeight() * upperNameLines, 0);
                                            if (upperPortrait != Integer.MIN_VALUE) {
                                                border.drawAnchored(upperPortrait, 0, 88, 32);
                                            }
                                            int lowerPortrait = portraitFrameOf(altListSelection);
                                            drawRow(gx, -1879048192, 0, DialogLayout.lowerTop, Config.screenWidth, 89);
                                            if (dialogMode == 2) {
                                                drawRow(gx, 1342177280, 0, DialogLayout.lowerTop, Config.screenWidth, 89);
                                            }
                                            short lowerLines = 0;
                                            if (altTable != null) {
                                                lowerLines = altTable[0];
                                            }
                                            if (lowerLines > 0) {
                                                int visibleLines = Math.min(altListStep, lowerLines - altListPage * altListStep);
                                                Assets.setFont(normalImage);
                                                int nameHeight = Assets.fontHeight();
                                                Assets.setFont(backBuffer);
                                                int textY = DialogLayout.lowerTop + nameHeight + 5 + (89 - nameHeight - 10 - visibleLines * Assets.fontHeight() >> 1);
                                                Assets.drawLines(rightTextBuffer, altTable, 1 + altListPage * altListStep, visibleLines, 2, textY, 4);
                                            }
                                            if (dialogMode == 0) {
                                                drawRow(gx, 1342177280, 0, DialogLayout.lowerTop, Config.screenWidth, 89);
                                            }
                                            border.drawFrame(4, Config.screenWidth >> 1, DialogLayout.lowerTop, 0);
                                            Assets.setFont(normalImage);
                                            int lowerName = speakerNameOf(altListSelection);
                                            int lowerNameLines = 1;
                                            if (lowerName >= 0) {
                                                lowerNameLines = drawSpriteRow(lowerName, 2, DialogLayout.lowerTop + 2, Config.screenWidth - 5, 4);
                                            }
                                            border.drawFrame(4, 0, DialogLayout.lowerTop + 2 + Assets.fontHeight() * lowerNameLines, 0);
                                            if (lowerPortrait != Integer.MIN_VALUE) {
                                                border.drawAnchored(lowerPortrait, DialogLayout.portraitX, DialogLayout.lowerTop + 89, 34);
                                            }
                                            drawSoftKeys(gx, 11, -1);
                                            break;
                                        }
                                        case 2:
                                            drawHud(gx);
                                            break;
                                        case 3: {
                                            Assets.setFont(normalImage);
                                            int rowInset = 25 - Assets.fontHeight() >> 1;
                                            drawStatusBar(gx, 293, 5, 4);
                                            // The option-list geometry is recorded while drawing,
                                            // presumably so later input handling can hit-test
                                            // against the same rows.
                                            savedSlotCount = keyCodes.length;
                                            savedY = 85 - rowInset;
                                            savedSlot = keyIndex;
                                            int rowY = 85;
                                            for (int option = 0; option < keyCodes.length; option++) {
                                                if (keyIndex == option) {
                                                    drawRepeatedTile(gx, 0, rowY - rowInset, Config.screenWidth);
                                                }
                                                Assets.setFont(keyIndex == option ? normalImage : backBuffer);
                                                drawSprite(keyCodes[option], ButtonLayout.buttonCenterX, rowY, 1);
                                                rowY += 25;
                                            }
                                            break;
                                        }
                                        case 4: {
                                            drawRow(gx, 570425344, 0, 0, Config.screenWidth, Config.screenHeight);
                                            int innerWidth = Config.screenWidth - 10;
                                            Tile frame = sprites[15];
                                            Tile.setPainter(gx);
                                            int cornerHeight = frame.frameSize(2, 0);
                                            int tabHeight = frame.frameSize(0, 0);
                                            int innerHeight = Config.screenHeight - 10 - tabHeight - (cornerHeight << 1);
                                            if (!compactLayout) {
                                                frame.drawFrame(menuPage, 5, cornerHeight + 25, 0);
                                                for (int tab = 0; tab < 5; tab++) {
                                                    // inputTimer is read as a mask of tabs 0 to 4 to
                                                    // animate. The current tab's animation is raised by
                                                    // half the tab height.
                                                    if ((inputTimer & 1 << tab) != 0) {
                                                        if (tab == menuPage) {
                                                            frame.drawAnimation(1, animTick2, 18 + tab * 36, 25 - (tabHeight >> 1), 0);
                                                        } else {
                                                            frame.drawAnimation(1, animTick2, 18 + tab * 36, 25, 0);
                                                        }
                                                    }
                                                }
                                            } else {
                                                frame.drawFrame(32, 5, cornerHeight + 25, 0);
                                            }
                                            gx.setColor(3028530);
                                            gx.drawRect(5, tabHeight + 25, innerWidth, innerHeight);
                                            int edgeWidth = frame.frameSize(33, 0);
                                            int edgeOffset = frame.frameSize(33, 0);
                                            int sideHeight = frame.frameSize(35, 0);
                                            int edgeCount = innerWidth / edgeWidth;
                                            int halfEdgeCount = (innerWidth >> 1) / edgeWidth;
                                            // One extra side piece is added when the screen height
                                            // is an exact multiple of the piece height.
                                            int sideCount = Config.screenHeight % sideHeight == 0 ? innerHeight / sideHeight + 1 : innerHeight / sideHeight;
                                            int halfSideCount = (innerHeight >> 1) / sideHeight;
                                            for (int piece = 0; piece < halfSideCount; piece++) {
                                                frame.drawFrame(36, 5, tabHeight + 25 + sideHeight * piece, 0);
                                            }
                                            // The lower half of the side pieces is laid from the
                                            // bottom index down to just past the middle. The upper
                                            // half is laid from the top.
                                            for (int piece = sideCount; piece > halfSideCount; piece--) {
                                                frame.drawFrame(36, 5, sideHeight * piece + cornerHeight - edgeOffset, 0);
                                            }
                                            for (int piece = 0; piece < halfSideCount; piece++) {
                                                frame.drawFrame(38, Config.screenWidth - 10, tabHeight + 25 + sideHeight * piece, 0);
                                            }
                                            for (int piece = sideCount; piece > halfSideCount; piece--) {
                                                frame.drawFrame(38, Config.screenWidth - 10, sideHeight * piece + cornerHeight - edgeOffset, 0);
                                            }
                                            frame.drawFrame(40, 5, tabHeight + 25 + edgeOffset, 0);
                                            frame.drawFrame(41, Config.screenWidth - 10, tabHeight + 25 + edgeOffset, 0);
                                            frame.drawFrame(42, 5, Config.screenHeight - (cornerHeight << 1) - 5, 0);
                                            frame.drawFrame(43, Config.screenWidth - 10, Config.screenHeight - (cornerHeight << 1) - 5, 0);
                                            for (int piece = 0; piece < halfEdgeCount; piece++) {
                                                frame.drawFrame(33, 5 + piece * edgeWidth, tabHeight + 25, 0);
                                            }
                                            for (int piece = 1; piece < edgeCount - halfEdgeCount; piece++) {
                                                frame.drawFrame(33, Config.screenWidth - 10 - edgeWidth - piece * edgeWidth, tabHeight + 25, 0);
                                            }
                                            for (int piece = 0; piece < halfEdgeCount; piece++) {
                                                frame.drawFrame(34, 5 + piece * edgeWidth, Config.screenHeight - (cornerHeight << 1) - 5, 0);
                                            }
                                            for (int piece = 1; piece < edgeCount - halfEdgeCount; piece++) {
                                                frame.drawFrame(34, Config.screenWidth - 10 - edgeWidth - piece * edgeWidth, Config.screenHeight - (cornerHeight << 1) - 5, 0);
                                            }
                                            for (int piece = 0; piece < halfSideCount; piece++) {
                                                frame.drawFrame(37, 5, tabHeight + 25 + sideHeight * piece, 0);
                                            }
                                            for (int piece = sideCount; piece > halfSideCount; piece--) {
                                                frame.drawFrame(37, 5, sideHeight * piece + cornerHeight - edgeOffset, 0);
                                            }
                                            for (int piece = 0; piece < halfSideCount; piece++) {
                                                frame.drawFrame(35, Config.screenWidth - 10, tabHeight + 25 + sideHeight * piece, 0);
                                            }
                                            for (int piece = sideCount; piece > halfSideCount; piece--) {
                                                frame.drawFrame(35, Config.screenWidth - 10, sideHeight * piece + cornerHeight - edgeOffset, 0);
                                            }
                                            frame.drawFrame(44, 5, tabHeight + 25, 0);
                                            frame.drawFrame(45, Config.screenWidth - 10, tabHeight + 25, 0);
                                            frame.drawFrame(47, 5, Config.screenHeight - (cornerHeight << 1) - 5, 0);
                                            frame.drawFrame(46, Config.screenWidth - 10, Config.screenHeight - (cornerHeight << 1) - 5, 0);
                                            frame.drawFrame(39, Config.screenWidth >> 1, Config.screenHeight >> 1, 0);
                                            if (compactLayout) {
                                                drawSummaryTab(gx);
                                                break;
                                            }
                                            switch (menuPage) {
                                                case 0:
                                                    drawSummaryTab(gx);
                                                    break;
                                                case 1: {
                                                    Assets.setFont(normalImage);
                                                    int rowWidth = Config.screenWidth - 10;
                                                    centerX = Config.screenWidth >> 1;
                                                    drawY = 25 + sprites[15].frameSize(2, 0) + 3;
                                                    drawSprite(304 + menuPage, centerX, drawY, 1);
                                                    drawY += 34;
                                                    Assets.setFont(dataObjectB);
                                                    lineHeight = 27;
                                                    int listSpace = MenuLayout.listBottom - drawY - 34;
                                                    gridStep = 34;
                                                    gridCount = listLength;
                                                    gridTop = drawY - 10;
                                                    // This is the number of 34-pixel rows that fit,
                                                    // capped at the list length. For example, 200 pixels
                                                    // of space gives 5 rows. The loop reads
                                                    // availableIndices from choiceScroll for that many
                                                    // entries.
                                                    if ((pageOffset = listSpace / 34) >= listLength) {
                                                        pageOffset = listLength;
                                                    }
                                                    if (choiceIndex < listLength) {
                                                        for (int entry = choiceScroll; entry < choiceScroll + pageOffset; entry++) {
                                                            Assets.loadString(animFrames[availableIndices[entry]], textBuffer);
                                                            int labelLength = 0 + textBuffer.length();
                                                            Item label;
                                                            (label = new Item(labelLength + 10, 0)).appendNumber(itemCounts[availableIndices[entry]]);
                                                            label.appendString("X ");
                                                            label.appendText(textBuffer);
                                                            if (entry == choiceIndex) {
                                                                drawRepeatedTile(gx, 6, drawY - 5, Config.screenWidth - 12);
                                                                drawClipped(gx, label, 20, drawY - 2 + 1, 20, Config.screenWidth - 40, normalImage, 4);
                                                            } else {
                                                                drawRow(gx, 855638016, 5, drawY - 5, rowWidth, lineHeight - 5);
                                                                Assets.setFont(dataObjectB);
                                                                int[] clip;
                                                                (clip = new int[4])[0] = gx.getClipX();
                                                                clip[1] = gx.getClipY();
                                                                clip[2] = gx.getClipWidth();
                                                                clip[3] = gx.getClipHeight();
                                                                gx.setClip(20, drawY, Config.screenWidth - 40, 17);
                                                                Assets.drawText(label, 20, drawY - 2 + 1, 4);
                                                                gx.setClip(clip[0], clip[1], clip[2], clip[3]);
                                                            }
                                                            drawY += 34;
                                                        }
                                                    }
                                                    if (pageOffset < choiceCount) {
                                                        drawNavigationArrows(gx);
                                                    }
                                                    Assets.setFont(normalImage);
                                                    // With && the item index is read only when effects
                                                    // are off.
                                                    if (!effectsEnabled && isMenuItemEnabled(availableIndices[choiceIndex])) {
                                                        Item hint = Assets.loadString(335, null).concat(Assets.loadString(637, null));
                                                        int hintY = MenuLayout.listBottom + 5;
                                                        drawClipped(gx, hint, Config.screenWidth >> 1, hintY, 10, rowWidth - 10, normalImage, 1);
                                                    }
                                                    if (effectsEnabled) {
                                                        drawMoveList(gx);
                                                        break;
                                                    }
                                                    drawSoftKeys(gx, 3, 4);
                                                    break;
                                                }
                                                case 2: {
                                                    Assets.setFont(normalImage);
                                                    int rowWidth = Config.screenWidth - 10;
                                                    centerX = Config.screenWidth >> 1;
                                                    drawY = 25 + sprites[15].frameSize(2, 0) + 3;
                                                    drawSprite(304 + menuPage, centerX, drawY, 1);
                                                    drawY += 34;
                                                    Assets.setFont(backBuffer);
                                                    lineHeight = 27;
                                                    Assets.setFont(dataObjectB);
                                                    lineHeight = 27;
                                                    int listSpace = MenuLayout.listBottom - drawY;
                                                    gridStep = 34;
                                                    gridTop = drawY - 10;
                                                    if ((pageOffset = listSpace / 34) >= choiceCount) {
                                                        pageOffset = choiceCount;
                                                    }
                                                    if (choiceIndex < choiceCount) {
                                                        for (int entry = choiceScroll; entry < choiceScroll + pageOffset; entry++) {
                                                            Assets.loadString(choiceTable[entry][0], textBuffer);
                                                            Item label;
                                                            (label = new Item(textBuffer.length(), 0)).appendText(textBuffer);
                                                            if (entry == choiceIndex) {
                                                                drawRepeatedTile(gx, 6, drawY - 5, Config.screenWidth - 12);
                                                                drawClipped(gx, label, 20, drawY - 2 + 1, 20, rowWidth - 10 - 10, normalImage, 4);
                                                            } else {
                                                                drawRow(gx, 855638016, 5, drawY - 5, rowWidth, lineHeight - 5);
                                                                Assets.setFont(dataObjectB);
                                                                Assets.drawText(label, 20, drawY - 2 + 1, 4);
                                                            }
                                                            drawY += 34;
                                                        }
                                                    }
                                                    if (flagC) {
                                                        Tile progressFrame = sprites[15];
                                                        Tile.setPainter(gx);
                                                        int iconHeight = progressFrame.frameSize(14, 0);
                                                        int gaugeWidth = Config.screenWidth - 80 - 4;
                                                        gx.setColor(1846318);
                                                        gx.drawRect(5, (Config.screenHeight >> 1) - 60, rowWidth, 120);
                                                        gx.setColor(0);
                                                        gx.fillRect(5, (Config.screenHeight >> 1) - 60, rowWidth, 120);
                                                        progressFrame.drawAnimation(0, animTick1, Config.screenWidth >> 1, (Config.screenHeight >> 1) - 15, 0);
                                                        // The division happens first, so the gauge moves in
                                                        // whole steps. With screenWidth 240, gaugeWidth is
                                                        // 156 and the step is 6. cooldownTicks 11 then gives
                                                        // 150, 20 gives 96, and 36 gives 0.
                                                        int progress = gaugeWidth - gaugeWidth / 26 * (cooldownTicks - 10);
                                                        if (cooldownTicks > 10) {
                                                            drawSprite(choiceTable[choiceIndex][0], Config.screenWidth >> 1,
                                                                    (Config.screenHeight >> 1) - 30 + iconHeight + 17, 1);
                                                            drawSprite(339, Config.screenWidth >> 1, (Config.screenHeight >> 1) - 30 + iconHeight, 1);
                                                            gx.setColor(0);
                                                            gx.drawRect(40, (Config.screenHeight >> 1) + iconHeight + 17, Config.screenWidth - 80, 10);
                                                            gx.setColor(65280);
                                                            gx.drawRect(42, (Config.screenHeight >> 1) + iconHeight + 17 + 2, progress, 6);
                                                        } else {
                                                            // During the last 10 ticks the label switches font
                                                            // on every tick, so it blinks.
                                                            if (cooldownTicks % 2 == 0) {
                                                                Assets.setFont(normalImage);
                                                            } else {
                                                                Assets.setFont(dataObjectB);
                                                            }
                                                            drawSprite(choiceTable[choiceIndex][0], Config.screenWidth >> 1,
                                                                    (Config.screenHeight >> 1) - 30 + iconHeight + 17, 1);
                                                            drawSprite(340, Config.screenWidth >> 1,
                                                                    (Config.screenHeight >> 1) - 30 + iconHeight + 34, 1);
                                                        }
                                                    }
                                                    Assets.setFont(normalImage);
                                                    // Once the cooldown has finished and no gauge is
                                                    // shown, the page offers either the use hint or text
                                                    // 331.
                                                    if (cooldownTicks <= 0 && !flagC) {
                                                        if (effectsEnabled) {
                                                            drawMoveList(gx);
                                                            break;
                                                        }
                                                        if (canAdvance) {
                                                            Item hint = Assets.loadString(332, null).concat(Assets.loadString(637, null));
                                                            int hintY = MenuLayout.listBottom + 5;
                                                            drawClipped(gx, hint, Config.screenWidth >> 1, hintY, 10, rowWidth - 10, normalImage, 1);
                                                        } else {
                                                            drawSprite(331, centerX, MenuLayout.listBottom + 5, 3);
                                                        }
                                                        drawSoftKeys(gx, 3, 4);
                                                        break;
                                                    }
                                                    if (effectsEnabled) {
                                                        drawMoveList(gx);
                                                        break;
                                                    }
                                                    drawSoftKeys(gx, -1, 4);
                                                    break;
                                                }
                                                case 3:
                                                    drawPartyStats(gx);
                                                    break;
                                                case 4:
                                                    drawPanel(gx);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        case 5:
                                            drawHelpScreen(gx);
                                            break;
                                        case 6:
                                            drawStatusBar(gx, 276, -1, 4);
                                            drawOptionItems(gx, Config.screenWidth >> 1, 85);
                                            break;
                                        case 7:
                                            drawStatusBar(gx, Integer.MIN_VALUE, 11, Integer.MIN_VALUE);
                                            drawSprite(292, Config.screenWidth >> 1, Config.screenHeight >> 1, 1);
                                            break;
                                        case 8:
                                            drawStatusBar(gx, 291, 5, 6);
                                            drawSprite(286, Config.screenWidth >> 1, Config.screenHeight >> 1, 1);
                                            break;
                                        case 9:
                                            // Two bars of fillCurrent height close in from the top
                                            // and bottom edges. Nothing is drawn at 0.
                                            if (fillCurrent > 0) {
                                                gx.setColor(0);
                                                gx.drawRect(0, 0, Config.screenWidth, fillCurrent);
                                                gx.drawRect(0, Config.screenHeight - fillCurrent, Config.screenWidth, fillCurrent);
                                            }
                                            break;
                                        case 10:
                                            drawLevelSummary(gx);
                                            break;
                                        case 11:
                                            drawBackground(gx);
                                            drawPopup(gx);
                                            break;
                                        case 12:
                                            // The box is 25 + scrollY pixels tall. Since scrollY
                                            // starts at -25, it starts with zero height and grows
                                            // as scrollY rises.
                                            if (scrollOffset2 != 0) {
                                                int boxWidth = Assets.textWidth(tooltipBuffer) + 8;
                                                drawRow(gx, -1610612736, Config.screenWidth - boxWidth >> 1, 0, boxWidth, 25 + scrollY);
                                                gx.setColor(0);
                                                gx.fillRect(Config.screenWidth - boxWidth >> 1, 0, boxWidth, 25 + scrollY);
                                                Assets.drawText(tooltipBuffer, Config.screenWidth >> 1, 5 + scrollY + Assets.fontHeight(), 33);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                layer++;
                            }
                        }
                    }
                    // The fade is drawn after the map and every layer, so it covers them all.
                    Painter fade = painter;
                    if (transitionMode != 0) {
                        int alpha;
                        // Alpha rises by 25.5 per busy tick and stops at 255. For example, 4 ticks
                        // give 102, and 10 or more give 255.
                        if ((alpha = 255 * busyTicks / 10) > 255) {
                            alpha = 255;
                        }
                        // Alpha goes in the top byte. Without fadeInverted the low 24 bits are all
                        // set. With it they are zero.
                        drawRow(fade, fadeInverted ? alpha << 24 : alpha << 24 | 0xffffff, 0, 0, Config.screenWidth, Config.screenHeight);
                    }
                }
                case 16 -> drawOptions(painter);
                case 18 -> {
                    Painter gx = painter;
                    drawBackground(painter);
                    int titleX = Config.screenWidth >> 1;
                    Assets.setFont(normalImage);
                    drawSprite(288, titleX, 20, 1);
                    Assets.setFont(backBuffer);
                    drawSprite(286, Config.screenWidth / 2, Config.screenHeight / 2, 3);
                    drawSoftKeys(gx, 5, 6);
                }
                case 19 -> {
                    // The store screen paints only while it is visible. Otherwise this frame draws
                    // nothing.
                    if (adStore.isVisible()) {
                        adStore.setRenderContext(painter);
                    }
                }
                case 20 -> {
                    Painter gx = painter;
                    drawBackground(painter);
                    sprites[54].drawFrame(0, 0, 0, 0);
                    drawHelpScreen(gx);
                }
                case 22 -> {
                    drawBackground(painter);
                    drawPopup(painter);
                }
                case 24 -> {
                    Painter gx = painter;
                    drawBackground(painter);
                    sprites[54].drawFrame(0, 0, 0, 0);
                    drawStatusBar(gx, 278, -1, 4);
                    drawScrollArrows(Layout2.rowStart, Layout2.rowCount);
                    drawScrollText(Config.screenWidth >> 1, Layout2.rowStart, Layout2.rowCount, Layout2.rowSelection, 1);
                }
                default -> {
                }
            }
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("paint:").append(exception).toString());
            exception.printStackTrace();
        }
        // This runs outside the try, so exceptions here reach the caller. It runs only for state
        // 13, after the fade, so the direction icon and header sit above the fade overlay.
        if (screenState == 13 && !autoScroll) {
            drawDirectionIcon();
            drawTouchButtons();
        }
    }
// Other parts of the class hold the rest of its members.


    /** 记录存储名：0=选项，1=存档 */

    /** 地图缓冲区的横向、纵向块数（每块 40 像素）与像素尺寸 */
    /**
     * The buffer holds one more tile than the screen needs in each axis, so a scrolled view always
     * lies inside it. For example, a 240-pixel-wide canvas gives (240+39)/40+1 = 7 columns, which
     * is 280 pixels.
     */

    /** 地图滚动坐标 */

    /** 上一帧的镜头位移 */

    /** 镜头加速计数（最多 10） */

    /** 需要整体重绘地图缓冲区 */

    /** 缓冲区对应的地图左上角（块） */
    /** 缓冲区的环形偏移（列、行） */

    /** 镜头模式 */

    /** 视图左上角坐标的上限 */

    /** 阻挡矩形，每个 4 个值：左、上、右、下 */
    /** 搜索中已访问的阻挡矩形 */

    /** 搜索得到的视图位置 */

    /** 必须保持在视图内的点（0 表示无） */

    /** 跟随的角色及偏移 */

    /** 滑动剩余帧数 */

    /** 搜索中的当前位置与起点 */


    /** 读档时读出的玩家坐标与朝向 */
    /** 物品持有数量 */



















    // ---- 地图数据 ----

    /** 当前地图列数 */

    /** 当前地图行数 */


    /** 当前瓦片图集 */

    /** 内存快照缓冲区 */

















    /**
     * Every field here must be written in the same order and width that loadState reads it back.
     * Adding, removing or reordering a write without the matching read shifts every later field in
     * both the snapshot buffer and the save record.
     */
    private static void saveState(DataStream stream) {
        stream.writeByte((byte) gateTriggers[currentLevel][currentCellIndex * 3]);
        stream.writeInt(dismissedHints);
        stream.writeInt(enabledHints);
        stream.writeInt(activeFlags);
        serializeState(stream, true);
        syncQuestState(stream, true);
        syncHitFlags(stream, true);
        saveOrLoadState(stream, true);
        stream.writeInt(dragStartX);
        stream.writeBytes(itemCounts, itemCounts.length);
        stream.writeInt(activeFlags3);
        for (int i = 0; i < 3; i++) {
            stream.writeInt(gateFlags[i]);
        }
        stream.writeInt(player.status);
        stream.writeInt(player.x);
        stream.writeInt(player.y);
        stream.writeByte(player.facing[0]);
        stream.writeInt(Actor.globalCounter);
        stream.writeByte((byte)(compactLayout ? 1 : 0));
        stream.writeByte((byte) keyMask);
        stream.writeBytes(cacheAges, cacheAges.length);
        // The cache block section exists only when compatVersion is not 1, and loadState checks
        // the same condition. Both sides must see the same value, or the reader will misread the
        // stream.
        if (compatVersion != 1) {
            for (int i = 0; i < 20; i++) {
                if (cacheBlocks[i] == null) {
                    // A zero length stands for a null slot. loadState turns it back into null, so
                    // a zero-length array also comes back as null.
                    stream.writeShort((short) 0);
                } else {
                    byte[] byteArray = cacheBlocks[i];
                    stream.writeShort((short) byteArray.length);
                    stream.writeBytes(byteArray, byteArray.length);
                }
            }
        }
    }

    /**
     * Reads fields in exactly the order saveState writes them. The player position and facing go
     * into mainX/mainY/mainZ and are not applied to the player here. gateFlags must already hold
     * at least three entries, because resetLevel sets it to null.
     */
    private static void loadState(DataStream stream) {
        lastSavedRecordId = stream.readByte();
        dismissedHints = stream.readInt();
        enabledHints = stream.readInt();
        activeFlags = stream.readInt();
        serializeState(stream, false);
        syncQuestState(stream, false);
        syncHitFlags(stream, false);
        saveOrLoadState(stream, false);
        selectByKey(stream.readInt());
        stream.readBytes(itemCounts.length, itemCounts);
        activeFlags3 = stream.readInt();
        for (int i = 0; i < 3; i++) {
            gateFlags[i] = stream.readInt();
        }
        // The status must be applied to a player, so one is created if none exists yet.
        if (player == null) {
            player = createActor(0);
        }
        player.setStatus(stream.readInt());
        mainX = stream.readInt();
        mainY = stream.readInt();
        mainZ = stream.readByte();
        Actor.globalCounter = stream.readInt();
        compactLayout = stream.readByte() == 1;
        keyMask = stream.readByte();
        cacheAges = stream.readBytes(20, new byte[20]);
        if (compatVersion != 1) {
            for (int i = 0; i < 20; i++) {
                short length = stream.readShort();
                if (length == 0) {
                    cacheBlocks[i] = null;
                } else {
                    cacheBlocks[i] = stream.readBytes(length, new byte[length]);
                }
            }
        }
    }

    /** 重置全部进度 */
    private static void resetProgress() {
        // The options record stores pendingScene as one byte, so -1 is the value it can hold for
        // "none". lastSavedRecordId uses Integer.MIN_VALUE here, while deleteSaveStore uses -1.
        pendingScene = -1;
        coinCount = 0;
        lastSavedRecordId = -2147483648;
        doneMask = 0;
        resetLevel();
    }

    /** 重置关卡状态 */
    private static void resetLevel() {
        enabledHints = 0;
        dismissedHints = 0;
        activeFlags = 0;
        elapsedMillis = 0;
        itemCount = 0;
        actionCounter = 0;
        buildMode = 0;
        pendingShort = 0;
        cameraX2 = 0;
        cameraY2 = 0;
        cameraZ = 0;
        barMaxWidth = 0;
        // Integer.MIN_VALUE marks these drag and hit values as unset.
        dragStartX = -2147483648;
        hitOffset = -2147483648;
        pathTargetX = -2147483648;
        pathTargetY = -2147483648;
        clearBytes(itemCounts);
        activeFlags3 = 0;
        gateFlags = null;
        mainX = 0;
        mainY = 0;
        mainZ = 0;
        Actor.globalCounter = 0;
        compactLayout = false;
        keyMask = 31;
        clearBytes(cacheAges);
        for (int i = 0; i < 20; i++) {
            cacheBlocks[i] = null;
        }
    }

    /** 删除存档记录存储 */
    private static void deleteSaveStore() {
        // The progress markers are cleared and the options record is rewritten first, so the
        // options no longer refer to a save that is about to be deleted.
        try {
            pendingScene = -1;
            lastSavedRecordId = -1;
            accessStore(0, true);
            RecordStore.deleteRecordStore(saveKeys[1]);
        } catch (Exception exception) {
            System.out.println("RecordStoreDelete:" + exception);
            exception.printStackTrace();
        }
    }

    /** 存档/读档访问 */
    private static void accessStore(int index, boolean save) {
        // Only the first record of each store is used. Saving overwrites it if it exists and adds
        // it otherwise, and loading reads only that record.
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(saveKeys[index], true);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            if (save) {
                // —— 保存 ——
                DataStream stream = new DataStream();
                // The whole record is built in this fixed 6144-byte buffer, so the saved state
                // must fit in it.
                stream.setBuffer(new byte[6144]);
                // Format version 2. Loading ignores any record whose first byte differs and leaves
                // the current state unchanged.
                stream.writeByte((byte) 2); // 版本号
                if (index == 0) {
                    stream.writeByte((byte) currentWorld);
                    stream.writeByte(settings);
                    stream.writeByte((byte) pendingScene);
                    stream.writeShort((short) coinCount);
                    stream.writeInt(doneMask);
                    if (hintsEnabled) {
                        stream.writeByte((byte) 1);
                    } else {
                        stream.writeByte((byte) 0);
                    }
                } else {
                    saveState(stream);
                }
                if (enumeration.hasNextElement()) {
                    recordStore.setRecord(enumeration.nextRecordId(), stream.buffer, 0, stream.position);
                } else {
                    recordStore.addRecord(stream.buffer, 0, stream.position);
                }
                if (index != 0) {
                    // These two are set only after the record is written, so the progress markers
                    // point at the level and cell just saved.
                    pendingScene = currentLevel;
                    lastSavedRecordId = currentCellIndex;
                }
                stream.clear();
                System.gc();
            } else {
                // —— 加载 ——
                if (enumeration.hasNextElement()) {
                    int recId = enumeration.nextRecordId();
                    DataStream stream;
                    (stream = new DataStream()).setBuffer(recordStore.getRecord(recId));
                    byte version = stream.readByte();
                    // Any other version is skipped without resetting anything. Only an exception
                    // during load triggers resetProgress.
                    if (version == 2) {
                        if (index == 0) {
                            // 加载选项数据
                            currentWorld = stream.readByte();
                            settings = stream.readByte();
                            pendingScene = stream.readByte();
                            coinCount = stream.readShort();
                            doneMask = stream.readInt();
                            if (stream.readByte() == 1) {
                                hintsEnabled = true;
                            } else {
                                hintsEnabled = false;
                            }
                        } else {
                            loadState(stream);
                        }
                    }
                    stream.clear();
                    System.gc();
                }
            }
            enumeration.destroy();
        } catch (Exception e) {
            // 加载出错 → 重置进度
            if (!save) {
                // A failed save is dropped without any change to state. A failed load resets
                // progress so that no half-read state is left behind.
                resetProgress();
            }
        }
        try {
            // The store is closed on both the success path and the exception path.
            if (recordStore != null) recordStore.closeRecordStore();
        } catch (Exception e2) {
            System.out.println("RecordStore--1:" + e2);
            e2.printStackTrace();
        }
    }

    // ---- 存档/读档辅助 ----

    /** 快照：保存(true)/载入(false)内存字节数组中的游戏状态 */
    private static void transferSnapshot(boolean isSave) {
        // snapshotBytes must already be allocated and large enough for saveState. Loading reads
        // from the same buffer, which is not cleared afterwards.
        if (isSave) {
            DataStream stream = new DataStream();
            stream.setBuffer(snapshotBytes);
            saveState(stream);
            stream.clear();
            System.gc();
        } else {
            DataStream stream = new DataStream();
            stream.setBuffer(snapshotBytes);
            loadState(stream);
            System.gc();
        }
    }

    /** 按滚动坐标补画地图缓冲区 */
    private static void scrollView() {
        // The map buffer is a ring. mapLeftCache/mapTopCache are the map tiles at the ring start,
        // and mapWidthCache/mapHeightCache are the buffer column/row holding that start. Only
        // newly exposed strips are drawn.
        if (!loaded) {
            // ---- 水平滚动 (列) ----
            int offsetX = cameraX - mapLeftCache * 40;
            if (offsetX < 0) {
                // Rounds up the number of tiles the view has moved past the left edge. For
                // example, offsetX -1 gives 1 column, -40 gives 1, and -41 gives 2.
                int count = (39 - offsetX) / 40; // 需要新绘制的列数
                // When the move is a whole buffer width or more, every column would be stale, so a
                // full redraw replaces the incremental one.
                if (count >= tileCols) {
                    loaded = true;
                } else {
                    mapWidthCache -= count;
                    mapLeftCache -= count;
                    // The ring offset went below zero, so the new columns straddle the buffer end.
                    // The part that did not wrap is drawn at 0, and the rest at the wrapped tail.
                    if (mapWidthCache < 0) {
                        int wrapped = count + mapWidthCache;
                        if (wrapped != 0) drawRowStrip(0, wrapped, mapLeftCache - mapWidthCache);
                        mapWidthCache += tileCols;
                        drawRowStrip(mapWidthCache, count - wrapped, mapLeftCache);
                    } else {
                        drawRowStrip(mapWidthCache, count, mapLeftCache);
                    }
                }
            } else if (offsetX > cellWidth - Metrics.canvasWidth) {
                // Counts whole tiles the view extends past the right edge of the buffer. For
                // example, an excess of 1 to 40 pixels needs 1 column.
                int count = (offsetX - (cellWidth - Metrics.canvasWidth) + 39) / 40; // 需要新绘制的列数
                if (count >= tileCols) {
                    loaded = true;
                } else {
                    // A non-negative overflow means the new columns run past the buffer end.
                    // Drawing fills up to the end and then continues from column 0.
                    int overflow = mapWidthCache + count - tileCols;
                    if (overflow >= 0) {
                        drawRowStrip(mapWidthCache, tileCols - mapWidthCache, mapLeftCache + tileCols);
                        if (overflow != 0) drawRowStrip(0, overflow, mapLeftCache + tileCols + tileCols - mapWidthCache);
                        mapWidthCache = overflow;
                    } else {
                        drawRowStrip(mapWidthCache, count, mapLeftCache + tileCols);
                        mapWidthCache += count;
                    }
                    mapLeftCache += count;
                }
            }
        }
        if (!loaded) {
            // ---- 垂直滚动 (行) ----
            int offsetY = cameraY - mapTopCache * 40;
            if (offsetY < 0) {
                int count = (39 - offsetY) / 40; // 需要新绘制的行数
                if (count >= tileRows) {
                    loaded = true;
                } else {
                    mapHeightCache -= count;
                    mapTopCache -= count;
                    if (mapHeightCache < 0) {
                        int wrapped = count + mapHeightCache;
                        if (wrapped != 0) drawColumnStrip(0, wrapped, mapTopCache - mapHeightCache);
                        mapHeightCache += tileRows;
                        drawColumnStrip(mapHeightCache, count - wrapped, mapTopCache);
                    } else {
                        drawColumnStrip(mapHeightCache, count, mapTopCache);
                    }
                }
            } else if (offsetY > cellHeight - Metrics.canvasHeight) {
                int count = (offsetY - (cellHeight - Metrics.canvasHeight) + 39) / 40; // 需要新绘制的行数
                if (count >= tileRows) {
                    loaded = true;
                } else {
                    int overflow = mapHeightCache + count - tileRows;
                    if (overflow >= 0) {
                        drawColumnStrip(mapHeightCache, tileRows - mapHeightCache, mapTopCache + tileRows);
                        if (overflow != 0) drawColumnStrip(0, overflow, mapTopCache + tileRows + tileRows - mapHeightCache);
                        mapHeightCache = overflow;
                    } else {
                        drawColumnStrip(mapHeightCache, count, mapTopCache + tileRows);
                        mapHeightCache += count;
                    }
                    mapTopCache += count;
                }
            }
        }
        // A full redraw clamps the cache origin so the buffer does not start past the last full
        // span of map tiles, then resets the ring offsets to 0.
        if (loaded) {
            loaded = false;
            mapLeftCache = cameraX / 40;
            if (mapLeftCache > mapCols - tileCols) {
                mapLeftCache = mapCols - tileCols;
            }
            mapTopCache = cameraY / 40;
            if (mapTopCache > mapHeightTiles - tileRows) {
                mapTopCache = mapHeightTiles - tileRows;
            }
            mapWidthCache = 0;
            mapHeightCache = 0;
            drawTileBlock(0, 0, tileCols, tileRows, mapLeftCache, mapTopCache);
        }
    }

    /** 绘制缓冲区中若干整列（按行环形偏移分两段） */
    private static void drawRowStrip(int bufferCol, int count, int mapCol) {
        // With a non-zero row offset, the buffer's top rows hold the lower map rows of the window.
        // The strip is drawn in two parts so each buffer row gets its matching map row.
        if (mapHeightCache > 0) {
            drawTileBlock(bufferCol, 0, count, mapHeightCache, mapCol, mapTopCache + tileRows - mapHeightCache);
            drawTileBlock(bufferCol, mapHeightCache, count, tileRows - mapHeightCache, mapCol, mapTopCache);
        } else {
            drawTileBlock(bufferCol, 0, count, tileRows, mapCol, mapTopCache);
        }
    }

    /** 绘制缓冲区中若干整行（按列环形偏移分两段） */
    private static void drawColumnStrip(int bufferRow, int count, int mapRow) {
        // Same ring split as drawRowStrip, applied to the column offset.
        if (mapWidthCache > 0) {
            drawTileBlock(0, bufferRow, mapWidthCache, count, mapLeftCache + tileCols - mapWidthCache, mapRow);
            drawTileBlock(mapWidthCache, bufferRow, tileCols - mapWidthCache, count, mapLeftCache, mapRow);
        } else {
            drawTileBlock(0, bufferRow, tileCols, count, mapLeftCache, mapRow);
        }
    }

    /** 把地图上的一块区域画到缓冲区的指定位置，并补画其中的精灵 */
    private static void drawTileBlock(int bufferCol, int bufferRow, int cols, int rows, int mapCol, int mapRow) {
        int canvasX = bufferCol * 40;
        int canvasY = bufferRow * 40;
        int canvasW = cols * 40;
        int canvasH = rows * 40;
        int mapX = mapCol * 40;
        int mapY = mapRow * 40;

        // The clip keeps tiles and sprites inside the target block of the buffer.
        canvas.setClip(canvasX, canvasY, canvasW, canvasH);
        Tile.setRenderer(canvas);

        if (cols == 1) {
            // 单列
            int canvasBottom = canvasY + canvasH;
            int tileIndex = mapCol + mapRow * mapCols;
            for (int y = canvasY; y < canvasBottom; y += 40) {
                drawTileAt(tileIndex, canvasX, y);
                tileIndex += mapCols;
            }
        } else if (rows == 1) {
            // 单行
            int canvasRight = canvasX + canvasW;
            int tileIndex = mapCol + mapRow * mapCols;
            for (int x = canvasX; x < canvasRight; x += 40) {
                drawTileAt(tileIndex, x, canvasY);
                tileIndex++;
            }
        } else {
            int canvasRight = canvasX + canvasW;
            int canvasBottom = canvasY + canvasH;
            int rowIndex = mapCol + mapRow * mapCols;
            for (int y = canvasY; y < canvasBottom; y += 40) {
                int tileIndex = rowIndex;
                for (int x = canvasX; x < canvasRight; x += 40) {
                    drawTileAt(tileIndex, x, y);
                    tileIndex++;
                }
                rowIndex += mapCols;
            }
        }

        // ---- 精灵绘制：临时把滚动坐标换成该块在缓冲区中的偏移 ----
        int savedX = cameraX;
        // sprite.draw positions with scrollX2/scrollY2. Setting them to map minus buffer origin
        // makes the sprites land at their buffer position. They must be restored before returning,
        // or the view position is corrupted.
        int savedY = cameraY;
        cameraX = mapX - canvasX;
        cameraY = mapY - canvasY;
        // Only layer-0 sprites of kind 3 or 15 are baked into the map buffer.
        for (int i = 0; i < spriteCount; i++) {
            Actor sprite;
            if ((sprite = actors[i]).layer == 0 && (sprite.type == 3 || sprite.type == 15)) {
                sprite.draw(canvas);
            }
        }
        cameraX = savedX;
        cameraY = savedY;
    }

    /** 绘制单个 40x40 瓦片 */
    private static void drawTileAt(int tileIndex, int screenX, int screenY) {
        // 绘制黑色背景
        canvas.setColor(0);
        // The cell is cleared to black first, so out-of-range or empty cells still overwrite stale
        // buffer content.
        canvas.drawRect(screenX, screenY, 40, 40);
        // mapData holds two bytes per cell, the tile number and then its transform flags.
        int tileOffset = tileIndex << 1;
        if (tileOffset < 0 || tileOffset >= mapData.length) {
            return;
        }
        int tile = mapData[tileOffset] & 0x0FF;
        // Tile 255 and a negative frame index both mean nothing is drawn on the black cell.
        if (tile == 255 || tileData[tile] < 0) {
            return;
        }
        // 按变换标志修正绘制坐标
        int flags = mapData[tileOffset + 1] & 0x0FF;
        // The draw point moves by one tile width or height according to the transform flags. With
        // bit 4 set, bit 1 moves y instead of x, and x moves when bit 2 is clear.
        if ((flags & 4) != 0) {
            if ((flags & 1) != 0) {
                screenY += 40;
            }
            if ((flags & 2) == 0) {
                screenX += 40;
            }
        } else {
            if ((flags & 1) != 0) {
                screenX += 40;
            }
            if ((flags & 2) != 0) {
                screenY += 40;
            }
        }
        sprites[currentTileSet].drawFrame(tileData[tile], screenX, screenY, flags);
    }

    /** 设置视图位置 */
    private static void setCamera(int cx, int cy, boolean z) {
        // The speed limit keeps each axis within 40 pixels, one tile, of the previous position.
        // Mode 4 bypasses it.
        if (z) {
            // 速度限制
            if (cx > cameraX + 40) cx = cameraX + 40;
            if (cx < cameraX - 40) cx = cameraX - 40;
            if (cy > cameraY + 40) cy = cameraY + 40;
            if (cy < cameraY - 40) cy = cameraY - 40;
        }
        cameraX = cx;
        cameraY = cy;
    }

    /** 求出离期望位置最近、不落在阻挡矩形内的视图位置 */
    private static void setTargetView(int x, int y) {
        // 边界裁剪
        if (x < 0) x = 0;
        // The view is first clamped to the legal range [0, maxScrollX] by [0, maxScrollY].
        if (x > maxScrollX) x = maxScrollX;
        if (y < 0) y = 0;
        if (y > maxScrollY) y = maxScrollY;
        startX = x;
        startY = y;
        probeX = startX;
        probeY = startY;
        // keyBuffer has 8 entries and blockedRects holds 32 ints, so blockedCount must not exceed
        // 8.
        for (int i = 0; i < blockedCount; i++) {
            keyBuffer[i] = 0;
        }
        // searchPathCost leaves its best position in probeX/probeY. If every path costs 100000,
        // that position is (0, 0).
        searchPathCost();
        targetX = probeX;
        targetY = probeY;
    }

    // --- 绕开阻挡矩形的位置搜索 ---

    /** 返回从起点到合法位置的代价（100000 表示不可达），并把最佳位置留在 probeX/probeY */
    private static int searchPathCost() {
        // This is a recursive search. Inside a blocked rectangle it tries moving to each of the
        // rectangle's four edges and keeps the cheapest result, with cost measured as Manhattan
        // distance from startX/startY.
        int hit;
        int x = probeX;
        int y = probeY;
        findRect:
        {
            // A probe outside the legal view range counts as unreachable.
            if (x < 0 || x > maxScrollX || y < 0 || y > maxScrollY) {
                hit = -1;
                break findRect;
            }
            // 查找包含该点的阻挡矩形（编号从 1 开始）
            int index = 0;
            for (int i = 0; i < blockedCount; i++) {
                int left = blockedRects[index++];
                int top = blockedRects[index++];
                int right = blockedRects[index++];
                int bottom = blockedRects[index++];
                // The comparisons are strict, so a point exactly on an edge is not inside. Moving
                // to an edge therefore always leaves that rectangle.
                if (x < right && x > left && y < bottom && y > top) {
                    hit = i + 1;
                    break findRect;
                }
            }
            hit = 0;
        }
        int rect = hit;

        // 关注点必须留在视图内
        if (focusX != 0 && focusY != 0) {
            // This check comes before the rectangle result, so a position that loses the focus
            // point is rejected even when it is unblocked. A zero focus coordinate turns the check
            // off.
            if (focusX < probeX || focusX > probeX + Metrics.viewWidth ||
                focusY < probeY || focusY > probeY + Metrics.viewHeight) {
                return 100000;
            }
        }

        if (rect == 0) {
            // 无阻挡：返回曼哈顿距离
            return Math.abs(probeX - startX) + Math.abs(probeY - startY);
        }
        if (rect < 0) {
            return 100000;
        }
        rect--;
        // A rectangle already on the current path is not entered again. This stops overlapping
        // rectangles from recursing forever.
        if (keyBuffer[rect] != 0) {
            return 100000;  // 已访问，避免循环
        }
        keyBuffer[rect] = 1;
        // 读取阻挡矩形边界
        int hIdx = rect << 2;
        int hx1 = blockedRects[hIdx++];
        int hy1 = blockedRects[hIdx++];
        int hx2 = blockedRects[hIdx++];
        int hy2 = blockedRects[hIdx];
        // 向四个边缘尝试移动，取最小代价
        int nX = probeX;
        int nY = probeY;
        int bestCost = 100000;
        int bestX = 0;
        int bestY = 0;
        // 左边缘
        probeX = hx1;
        // Each branch starts from the entry position nX/nY with one coordinate moved. The
        // recursive call overwrites probeX/probeY, which is why they are restored before every
        // branch.
        int cost = searchPathCost();
        if (cost < bestCost) {
            bestCost = cost;
            bestX = probeX;
            bestY = probeY;
        }
        // 右边缘
        probeX = nX;
        probeY = nY;
        probeX = hx2;
        cost = searchPathCost();
        if (cost < bestCost) {
            bestCost = cost;
            bestX = probeX;
            bestY = probeY;
        }
        // 上边缘
        probeX = nX;
        probeY = nY;
        probeY = hy1;
        cost = searchPathCost();
        if (cost < bestCost) {
            bestCost = cost;
            bestX = probeX;
            bestY = probeY;
        }
        // 下边缘
        probeX = nX;
        probeY = nY;
        probeY = hy2;
        cost = searchPathCost();
        if (cost < bestCost) {
            bestCost = cost;
            bestX = probeX;
            bestY = probeY;
        }
        probeX = bestX;
        probeY = bestY;
        // The visited mark is cleared on return, so other branches may pass through this rectangle
        // again.
        keyBuffer[rect] = 0;
        return bestCost;
    }

    // ---- 视口跟随/动画 ----

    /** 按朝向跟随玩家 */
    static void followPlayer(boolean snapInstantly) {
        // With an instant snap, the view jumps straight to the searched target. Otherwise
        // updateScroll eases towards it.
        if (snapInstantly) {
            byte dir = player.facing[0];
            focusX = player.x;
            focusY = player.y - 40;
            setTargetView(focusX + Actor.directionX[dir] * CameraConfig.leadX - Metrics.viewWidth / 2,
                                     focusY + Actor.directionY[dir] * CameraConfig.leadY - Metrics.viewHeight / 2);
            cameraX = targetX;
            cameraY = targetY;
        }
        if (gameMode == 1) {
            cameraMode = 5;
        } else {
            cameraMode = 0;
        }
    }

    /** 聚焦视口于指定位置 */
    private static void focusPoint(int x, int y) {
        focusX = 0;
        focusY = 0;
        setTargetView(x - Metrics.viewWidth / 2, y - Metrics.viewHeight / 2);
        cameraMode = 1;
    }

    /** 瞬间聚焦视口于指定位置 */
    static void focusAt(int x, int y) {
        focusX = 0;
        focusY = 0;
        setTargetView(x - Metrics.viewWidth / 2, y - Metrics.viewHeight / 2);
        cameraX = targetX;
        cameraY = targetY;
        cameraMode = 2;
    }

    /** 跟随指定精灵 */
    private static void followActor(Actor sprite, int offsetX, int offsetY) {
        trackActor = sprite;
        followOffsetX = offsetX;
        followOffsetY = offsetY;
        cameraMode = 3;
    }

    /** 每帧按镜头模式移动视图 */
    private static void updateScroll() {
        switch (cameraMode) {
            case 0: // 玩家默认视角
                if (player == null) {
                    return;
                }
                byte dir = player.facing[0];
                focusX = player.x;
                focusY = player.y - 40;
                setTargetView(focusX + Actor.directionX[dir] * CameraConfig.leadX - Metrics.viewWidth / 2,
                                     focusY + Actor.directionY[dir] * CameraConfig.leadY - Metrics.viewHeight / 2);
                // Each frame aims for a quarter of the remaining distance. For example, with
                // scroll 0 and target 100, dx is 25. The shift floors negative values.
                int dx = (targetX + cameraX * 3 >> 2) - cameraX;
                int dy = (targetY + cameraY * 3 >> 2) - cameraY;
                // A step more than twice the last one restarts the ramp, so a sudden new target
                // does not jerk the camera.
                if (Math.abs(lastDx) << 1 < Math.abs(dx) ||
                        Math.abs(lastDy) << 1 < Math.abs(dy)) {
                    scrollStep = 0;
                }
                // The ramp scales the move by scrollStep/10. For example, on the third frame 30%
                // of dx is applied, and from the tenth frame onwards the full dx.
                if (scrollStep < 10) scrollStep++;
                int newX, newY;
                if (scrollStep >= 10) {
                    newX = cameraX + dx;
                    newY = cameraY + dy;
                } else {
                    newX = cameraX + dx * scrollStep / 10;
                    newY = cameraY + dy * scrollStep / 10;
                }
                lastDx = dx;
                lastDy = dy;
                setCamera(newX, newY, true);
                return;
            case 1: // 缓慢移向目标
                // Moves one eighth of the way towards the target each frame.
                focusX = 0;
                focusY = 0;
                setCamera(targetX + cameraX * 7 >> 3,
                        targetY + cameraY * 7 >> 3, true);
                return;
            case 2: // 快速移向目标
                // Moves halfway towards the target each frame.
                focusX = 0;
                focusY = 0;
                setCamera(targetX + cameraX >> 1,
                        targetY + cameraY >> 1, true);
                return;
            case 3: // 跟随目标角色
                // trackActor must be set, through followActor, before mode 3 runs.
                focusX = trackActor.x;
                focusY = trackActor.y - 40;
                setTargetView(focusX + followOffsetX - Metrics.viewWidth / 2,
                                    focusY + followOffsetY - Metrics.viewHeight / 2);
                setCamera(targetX + cameraX * 3 >> 2,
                        targetY + cameraY * 3 >> 2, true);
                return;
            case 4: // 滑动动画模式
                // Ease that arrives exactly after glideSteps frames. With n steps left, it moves
                // 1/n of the remaining distance, without the speed limit. At zero it lands on the
                // target and switches to mode 2.
                if (glideSteps == 0) {
                    cameraX = targetX;
                    cameraY = targetY;
                    cameraMode = 2;
                    return;
                }
                focusX = 0;
                focusY = 0;
                setCamera((targetX + cameraX * (glideSteps - 1)) / glideSteps,
                        (targetY + cameraY * (glideSteps - 1)) / glideSteps, false);
                glideSteps--;
                return;
            case 5: // 双目标跟踪
                if (player == null) return;
                if (gameMode == 1 && targetUnit != null && targetUnit.isActive()) {
                    // Centres on the midpoint between the player and the target unit.
                    focusX = player.x + targetUnit.x >> 1;
                    focusY = player.y + targetUnit.y >> 1;
                    Tile sheet = sprites[player.sheet];
                    int action = player.state;
                    if (action <= 0) action = 4;
                    // Non-positive actions fall back to action 4. Rendering one frame fills
                    // Sprite2.bounds, and bounds[1] is then used for the vertical focus when the
                    // player is above the target.
                    short part = sheet.partStart[action];
                    sheet.renderToBuffer(sheet.partElement[part] & 0x0FF,
                            player.x, player.y, player.transform);
                    int[] bounds = Tile.bounds;
                    if (player.y < targetUnit.y) {
                        focusY = (bounds[1] - 18 + targetUnit.y) >> 1;
                    }
                } else {
                    focusX = player.x;
                    focusY = player.y;
                }
                setTargetView(focusX - Metrics.viewWidth / 2,
                                    focusY - (Metrics.playHeight / 2 + 18));
                // The vertical centre here uses playHeight plus an 18-pixel offset instead of
                // viewHeight.
                setCamera(targetX + cameraX * 3 >> 2,
                        targetY + cameraY * 3 >> 2, true);
                return;
            case 6: // 跟随玩家（偏上）
                // Unlike modes 0 and 5, this mode has no player null check.
                focusX = player.x;
                focusY = player.y - 35;
                setTargetView(focusX - Metrics.viewWidth / 2, focusY - Metrics.viewHeight / 2);
                setCamera(targetX + cameraX * 7 >> 3,
                        targetY + cameraY * 7 >> 3, true);
                return;
            default:
                break;
        }
    }

    // ---- 精灵初始化/释放 ----

    /** 分配精灵表 */
    private static void initActors() {
        // There is a fixed capacity of 400 sprites. The counters restart at zero.
        actors = new Actor[400];
        spriteCount = 0;
        actorCursor = 0;
        firstScripted = 0;
    }

    /** 释放精灵 */
    private static void releaseActors() {
        actors = null;
        player = null;
        targetUnit = null;
        indexMap = null;
        cursorSprite = null;
        bankParty = null;
        spriteCount = 0;
        actorCursor = 0;
        firstScripted = 0;
        eventCount = 0;
    }


  private static void loadEntities(int entityLoaderScriptIndex) {
    /*
     * Runs the entity loader script. Opcodes:
     *
     * 0 — entity whose first occurrence becomes the player.
     * 1 — rectangular region: fills blockedMask cells from x, y, width, height.
     * 50 — action queued on the script VM; for direction 0 it is skipped when a cached
     *      cell state is loaded and its cacheAges entry is non-zero.
     * 101, 102 — read and discarded.
     * 103 — rectangle appended to blockedRects.
     * Any other opcode — entity of that type.
     *
     * Coordinates map to cells of 10 units, clamped to blockedStride × mapHeight.
     */
    try {
      boolean playerRead = false;
      ResourceReader reader = new ResourceReader(entityLoaderScriptIndex);
      DataStream cacheStream = new DataStream();
      boolean cache = false;
      if (format == 13 && cacheBlocks[currentCellIndex] != null) {
        cache = true;
      }
      if (cache) {
        cacheStream.setBuffer(cacheBlocks[currentCellIndex]);
      }
      entitySerial = 0;
      while (reader.available() > 0) {
        int typeOp = reader.read() & 0xFF;
        switch (typeOp) {
          case 0 -> {
            Actor e = createActor(0).read(reader);
            // Only the first type-0 record becomes the player. Later ones are still read so the
            // stream stays aligned.
            if (player == null) {
              playerRead = true;
              player = e;
              mainX = player.x;
              mainY = player.y;
              mainZ = player.coords[0];
            }
          }
          case 1 -> {
            short x = reader.readShort();
            short y = reader.readShort();
            // Stored as 1 + value, so a filled cell is distinguishable from an untouched 0 cell.
            int v = 1 + reader.read();
            short w = reader.readShort();
            short h = reader.readShort();
            byte index = (byte) v;
            int y2 = y + h;
            short y0 = y;
            int x2 = x + w;
            short x0 = x;
            // Round to cells of 10 with halves going down: 26 gives 3, 25 and 24 give 2. For
            // negative values % is negative, so they truncate toward zero and are then clamped to
            // 0.
            int x1 = x0 % 10 > 5 ? x0 / 10 + 1 : x0 / 10;
            int x2b = x2 % 10 > 5 ? x2 / 10 + 1 : x2 / 10;
            int y1 = y0 % 10 > 5 ? y0 / 10 + 1 : y0 / 10;
            int y0b = y2 % 10 > 5 ? y2 / 10 + 1 : y2 / 10;
            if (x1 < 0) {
              x1 = 0;
            }
            if (x2b < 0) {
              x2b = 0;
            }
            if (x1 > blockedStride) {
              x1 = blockedStride;
            }
            if (x2b > blockedStride) {
              x2b = blockedStride;
            }
            if (y1 < 0) {
              y1 = 0;
            }
            if (y0b < 0) {
              y0b = 0;
            }
            if (y1 > mapHeight) {
              y1 = mapHeight;
            }
            if (y0b > mapHeight) {
              y0b = mapHeight;
            }
            int idx = y1 * blockedStride + x1;
            byte v1 = index;
            for (int xx = y1; xx < y0b; ++xx) {
              for (int i = x1; i < x2b; ++i) {
                blockedMask[idx] = v1;
                ++idx;
              }

              // Skip from the end of this row to x1 of the next row: stride minus the row width.
              idx += blockedStride + x1 - x2b;
            }
          }
          case 50 -> {
            short trigger = reader.readShort();
            int aux = reader.readShort();
            int dir = reader.read();
            int count = reader.read();
            int[] payload = null;
            if (count > 0) {
              payload = new int[count];

              for (int i = 0; i < count; ++i) {
                payload[i] = reader.readShort();
              }
            }

            int sub;
            // Integer.MIN_VALUE means no lookup result, so the script's own aux value is kept.
            if (trigger > 0 && (sub = getQuestValue(5, trigger)) != Integer.MIN_VALUE) {
              aux = sub;
            }

            if (dir == 0) {
              // Direction 0 runs only when the cell has no cached state, or its cached age is 0.
              // Direction 1 always runs. Other directions are read and dropped.
              if (!cache || cacheAges[currentCellIndex] == 0) {
                camera.startScript(aux, payload, count);
              }
            } else if (dir == 1) {
              camera.startScript(aux, payload, count);
            }
          }
          case 101 -> {
            reader.readShort();
            reader.readShort();
            reader.readShort();
            reader.readShort();
            reader.readShort();
            reader.readShort();
          }
          case 102 -> {
            reader.readShort();
            reader.readShort();
            reader.readShort();
            reader.readShort();
            reader.readShort();
            reader.read();
            reader.read();
            reader.read();
            reader.read();
          }
          case 103 -> {
            short x = reader.readShort();
            short y = reader.readShort();
            int x2 = x + reader.readShort();
            int y2 = y + reader.readShort();
            // Four ints per rectangle, so the 32-int array holds 8 rectangles. The origin offset
            // is subtracted from the first corner only.
            int offset = blockedCount << 2;
            blockedRects[offset++] = x - Config.mapOriginX;
            blockedRects[offset++] = y - Config.mapOriginY;
            blockedRects[offset++] = x2;
            blockedRects[offset] = y2;
            ++blockedCount;
          }
          default -> {
            Actor e = createActor(typeOp).read(reader);
            addEntity(e);
            if (e.isScripted()) {
              // Serials restart at 0 per load. Cached state is read in the order scripted entities
              // appear, so the cache stream must list them in that same order.
              e.saveSlot = ++entitySerial;
              if (cache) {
                e.applyState(cacheStream);
              }
            }

            if (actorCursor == 0 && typeOp != 3 && typeOp != 15 && typeOp != 7 && typeOp != 50 && typeOp != 52 && typeOp != 14 && typeOp != 53) {
              actorCursor = spriteCount - 1;
            }

            if (firstScripted == 0 && typeOp != 3 && typeOp != 15 && typeOp != 50 && typeOp != 14 && typeOp != 53) {
              firstScripted = spriteCount - 1;
            }
          }
        }
      }

      reader.close();
      Runtime.getRuntime().gc();
      player.init(0);
      if (cache) {
        // Extra actors saved in the cache follow the per-entity states, so they can only be read
        // after the whole script is consumed.
        int count = cacheStream.readShort();
        for (int i = 0; i < count; ++i) {
          int typeOp = cacheStream.readByte();
          Actor actor = createActor(typeOp).read(cacheStream);
          addEntity(actor);
        }

        cacheStream.clear();
      }

      Actor spawn;
      if (!playerRead) {
        // Without a player record, a positive spawn id in cooldowns[0] places the player on that
        // entity and is then consumed (-1). An id that is not found leaves the player unplaced.
        if (cooldowns[0] > 0) {
          if ((spawn = findEntity(cooldowns[0])) != null) {
            mainX = spawn.x;
            mainY = spawn.y;
            mainZ = spawn.coords[0];
            player.place(mainX, mainY, mainZ);
          }

          cooldowns[0] = -1;
        } else {
          player.place(mainX, mainY, mainZ);
        }
      } else {
        player.place(mainX, mainY, mainZ);
      }

      for (int i = 0; i < layerCount; ++i) {
        if (layers[i] != null && (spawn = layers[i]).type == 9) {
          // Kind-9 layers follow the entity whose id is in slot 1 when coords[2] is 0, otherwise
          // slot 2. They fall back to the player's position.
          int slot = spawn.coords[2] == 0 ? 1 : 2;
          Actor slotEntity;
          if ((slotEntity = findEntity(cooldowns[slot])) != null) {
            spawn.setPosition(slotEntity.x, slotEntity.y);
            spawn.setAngle(slotEntity.coords[0]);
          } else {
            spawn.setPosition(player.x, player.y);
          }
        }

        if (layers[i] != null) {
          addEntity(layers[i]);
        }
      }

      // Layers are merged into actors once, then dropped.
      layers = null;
      layerCount = 0;
      loaded = true;
    } catch (Exception ex) {
      System.out.println("LoadEntities:" + ex);
      ex.printStackTrace();
    }
  }

  static Actor createActor(int opcode) {
    Actor e = new Actor(opcode);
    return e;
  }

  static int addEntity(Actor e) {
    // Capacity is 400. A rejected entity gets -1 and is not stored anywhere.
    if (spriteCount >= 400) {
      return -1;
    } else {
      int idx = spriteCount;
      actors[idx] = e;
      ++spriteCount;
      // Keeps nextId above every stored id, so addNewEntity never reuses one.
      if (nextId <= e.id) {
        nextId = e.id + 1;
      }

      return idx;
    }
  }

  static void removeEntity(Actor e) {
    for (int idx = 0; idx < spriteCount; ++idx) {
      if (actors[idx].parent != null && actors[idx].parent == e) {
        actors[idx].parent = null;
      }

      if (actors[idx] == e) {
        if (targetUnit == actors[idx]) {
          actors[idx].setActive(false);
          targetUnit = null;
        }

        // Swap-remove: the last actor fills the gap, so array order is not preserved and indices
        // held elsewhere can go stale.
        actors[idx] = null;
        --spriteCount;
        actors[idx] = actors[spriteCount];
        actors[spriteCount] = null;

        // Keep mapped slots in step with the swap-remove above.
        for (int k = 0; k < eventCount; ++k) {
          if (indexMap[k] == idx) {
            indexMap[k] = -1;
          } else if (indexMap[k] == spriteCount) {
            indexMap[k] = (short) idx;
          }
        }
        // The actor moved into the gap is checked on the next pass, as its parent may be e.
        --idx;
      }
    }

  }

  public static Actor findEntity(int id) {
    // 16000 always means the player. Negative ids find nothing. Searching from the end returns the
    // newest of duplicate ids.
    if (id == 16000) {
      return player;
    } else {
      if (id >= 0) {
        for (int i = spriteCount - 1; i >= 0; --i) {
          if (actors[i].id == id) {
            return actors[i];
          }
        }
      }

      return null;
    }
  }

  static int addNewEntity(int kind) {
    int id = nextId;
    Actor e = createActor(kind);
    e.id = id;
    e.saveSlot = 0;
    return addEntity(e) >= 0 ? id : -1;
  }

  static int mapEntity(Actor e) {
    int idx = -1;
    Actor tmp = e;

    int i;
    for (i = spriteCount - 1; i >= 0; --i) {
      if (actors[i] == tmp) {
        idx = i;
        break;
      }
    }

    if (idx >= 0 && idx < spriteCount) {
      // At most 50 mapped slots. When full, -1 is returned even for a free slot that could be
      // reused.
      if (eventCount >= 50) {
        return -1;
      } else {
        int freeIdx = -1;

        // An actor already mapped keeps its slot. Otherwise the last freed (-1) slot found is
        // reused before the table grows.
        for (i = 0; i < eventCount; ++i) {
          if (indexMap[i] == -1) {
            freeIdx = i;
          }

          if (indexMap[i] == idx) {
            return i;
          }
        }

        if (freeIdx == -1) {
          freeIdx = eventCount++;
        }

        indexMap[freeIdx] = (short) idx;
        return freeIdx;
      }
    } else {
      return -1;
    }
  }

  static Actor getMappedEntity(int id) {
    short idx;
    // Freed (-1) or out-of-range slots yield null, not an exception.
    return id >= 0 && id < eventCount && (idx = indexMap[id]) >= 0 && idx < spriteCount ? actors[idx] : null;
  }

  private static boolean allReady() {
    // Actors before actorCursor are not waited on.
    for (int i = actorCursor; i < spriteCount; ++i) {
      if (actors[i] != null && actors[i].isActive() && !actors[i].isDone()) {
        return false;
      }
    }

    return true;
  }

  private static void removeAllPending() {
    for (int i = 0; i < layerCount; ++i) {
      if (layers[i] != null) {
        removeEntity(layers[i]);
      }
    }

  }

  private static void drawStatusBar(Painter g, int vipId, int slot1, int slot2) {
    drawRow(g, -16777216, 0, 0, Layout.buttonBaseX, 50);
    drawRow(g, -1610612736, 0, 50, Layout.buttonBaseX, Layout.buttonOffsetX);
    drawRow(g, -16777216, 0, 50 + Layout.buttonOffsetX, Layout.buttonBaseX, 50);
    sprites[2].drawFrame(4, Config.screenWidth >> 1, 50, 0);
    sprites[2].drawFrame(4, Config.screenWidth >> 1, 50 + Layout.buttonOffsetX, 0);
    if (vipId != Integer.MIN_VALUE) {
      Assets.setFont(normalImage);
      drawSprite(vipId, Layout.buttonCenterX, 25, 1);
    }

    drawSoftKeys(g, slot1, slot2);
  }

  private static void drawSoftKeys(Painter g, int position, int slot) {
    Tile t = sprites[17];
    Tile.setRenderer(g);

    if (position != -1) {
      int offsetX = 0;
      if (position == 12) {
        offsetX = 5;
      }

      // Centres the frame in a 30×25 box: a width of 20 gives (30-20)>>1 = 5. Frame 12 is shifted
      // 5 left.
      int x = (30 - t.getFrameWidth(position) >> 1) - offsetX;
      int y = Config.screenHeight - 25 + (25 - t.getFrameHeight(position, 0) >> 1);
      t.drawFrame(0, 0, Config.screenHeight - t.getFrameHeight(0, 0), 0);
      t.drawFrame(position, x, y, 0);
    }

    if (slot != -1) {
      int x = Config.screenWidth - 30 + (30 - t.getFrameWidth(slot) >> 1);
      int y = Config.screenHeight - 25 + (25 - t.getFrameHeight(slot, 0) >> 1);
      t.drawFrame(1, Config.screenWidth - t.getFrameWidth(1), Config.screenHeight - t.getFrameHeight(1, 0), 0);
      t.drawFrame(slot, x, y, 0);
    }

  }

  static void setFlagBit(int bit) {
    // Bit -1 sets no flag but still records pendingMenu and activeSlot.
    int v = bit == -1 ? 0 : 1 << bit;
    if ((flags2 & v) != 0) {
      return;
    } else {
      // While in state 14, further bits from mask 3578 are ignored entirely. State 11 returns to
      // 13 instead of itself.
      if (screenState == 14) {
        if ((v & 3578) != 0) {
          return;
        }
      } else if (screenState == 11) {
        pendingMenu = 13;
      } else {
        pendingMenu = screenState;
      }

      flags2 |= v;
      if ((v & 3578) != 0) {
        setState2(14);
      }

      if (bit == 3) {
        keyIndex = 0;
      }

      if (bit == 4) {
        menuPage = 0;
        lastMenuPage = 0;
        choiceIndex = 0;
        choiceCount = 0;
        editA = cameraX2;
        editB = cameraY2;
        editC = cameraZ;
        choiceScroll = 0;
        listLength = 0;
        autoRepeat = false;
        canAdvance = false;
        confirmFlag = false;
        flagC = false;
        cooldownTicks = 0;
        lineHeight = 0;
        refreshPageItems();
      }

      activeSlot = 2;
    }
  }

  static void clearFlagBit(int bit) {
    int v = 1 << bit;
    if ((flags2 & v) == 0) {
      return;
    } else {
      flags2 &= ~v;
      if (bit == 12) {
        scrollY = -25;
        scrollOffset2 = 0;
      }

      // The saved menu is restored only when the last bit of mask 3578 clears.
      if ((v & 3578) != 0 && (flags2 & 3578) == 0) {
        setState2(pendingMenu);
      }

    }
  }
// The other members it calls are declared with the rest of the class.
    /**
     * One row more than the screen height rounded up to whole 40-pixel cells. A height of 320
     * gives 8 + 1 = 9.
     */
    /**
     * Per side, index side * 3 is the hit marker. Only side 0 and side 1 fit in six entries.
     */
    /**
     * Indexed by item id. Id 40 is never stored here, because addItem sends it to itemCount and
     * barMaxWidth, the balance spent when editing stats.
     */
    /**
     * -25 is the rest position of the sliding banner, and the case 12 slide returns it there.
     */
    private static final int PAUSE_RESUME = 282;
    private static final int PAUSE_OPTIONS = 276;
    private static final int PAUSE_HELP = 277;
    private static final int PAUSE_QUIT = 291;
    private static final int KEY_FILTER = 32;
    /**
     * keyIndex selects from this array, so the order of the entries fixes which action each index
     * runs.
     */
    /**
     * -1 marks the first detail line as unset, and every close of the detail view resets it to
     * this.
     */
    /**
     * Each row holds two ids that are not read here, then the item given, then (amount, item id)
     * pairs. Row 0 gives item 2 for 1 of 20, 2 of 16, 2 of 11, 1 of 19 and 1 of 9. Every row needs
     * an odd length so that each pair is complete.
     */
    /**
     * The dialog stack holds four entries, so stackDepth must stay between 0 and 3.
     */

    // Runs the input handler of every screen whose bit is set in flags2.
    private static void handleKeys() {
        // mask is a copy taken on entry. Flag bits that handlers set or clear during this pass do
        // not change which cases run until the next call. Bits are handled from lowest to highest.
        // Bit 0 and bits above 12 have no case.
        int mask = flags2;
        int index = 0;
        // With no screen bits set, state 13 still runs the action tick.
        if (mask == 0 && screenState == 13) {
            tickActions();
            return;
        }
        for (; mask != 0; mask >>= 1) {
            if ((mask & 1) != 0) {
                switch (index) {
                    case 1:
                        {
                            int cursor;
                            if (dialogMode == 1) {
                                if (isPressed(upKeyMask)) {
                                    setSelection(1);
                                    frameFlags &= ~upKeyMask;
                                    // At the last row, moving on calls updateState instead of
                                    // moving the cursor.
                                    if (cursorRow < listPageCount - 1) {
                                        cursorRow++;
                                    } else {
                                        updateState();
                                    }
                                } else if (isPressed(downKeyMask)) {
                                    // In mode 1, the down key acts only while dialogStage is 1.
                                    if (dialogStage == 1) {
                                        setSelection(0);
                                        frameFlags &= ~downKeyMask;
                                        if (cursorRow < listPageCount - 1) {
                                            if (cursorRow > 0) {
                                                cursorRow--;
                                            }
                                        } else {
                                            updateState();
                                        }
                                    }
                                }
                                break;
                            }
                            int cursor2;
                            // Mode 0 works on the left list and any other mode on the right one.
                            // The chosen cursor is written back after the keys are handled.
                            if (dialogMode == 0) {
                                cursor2 = leftCursor;
                                cursor = leftLimit;
                            } else {
                                cursor2 = altListPage;
                                cursor = rightLimit;
                            }
                            if (isPressed(upKeyMask)) {
                                clearInputState(0);
                                setSelection(1);
                                // Reaching the last entry calls updateState and also sets
                                // levelComplete.
                                if (cursor2 < cursor - 1) {
                                    cursor2++;
                                } else {
                                    updateState();
                                    levelComplete = true;
                                }
                            } else if (isPressed(downKeyMask)) {
                                setSelection(0);
                                frameFlags &= ~downKeyMask;
                                if (dialogStage != 1 || cursor2 < cursor - 1) {
                                    if (cursor2 > 0) {
                                        cursor2--;
                                    }
                                } else {
                                    updateState();
                                }
                            }
                            if (dialogMode == 0) {
                                leftCursor = cursor2;
                            } else {
                                altListPage = cursor2;
                            }
                            break;
                        }
                    case 2:
                        tickActions();
                        break;
                    case 3:
                        hideIcons = true;
                        // While 33283 is held, the cursor moves up if 513 is also held and down
                        // if not.
                        if (isHeld(33283)) {
                            movePauseCursor(isHeld(513) ? -1 : 1);
                        } else if (wasPressed(8912960)) {
                            clearFlagBit(3);
                            // Closing restores screen bit 2 only when pendingMenu is 13. A player
                            // whose attribute 2 is 18 is switched to action 7.
                            if (pendingMenu == 13) {
                                setFlagBit(2);
                            }
                            hideIcons = false;
                            if (player.params[2] == 18) {
                                player.setAction(7);
                                clearFlagBit(0);
                            }
                            isAnimating = false;
                        } else if (wasPressed(KEY_FILTER) || isPressed(4112)) {
                            clearInputState(0);
                            // keyIndex must be 0 to 3, the length of keyCodes.
                            switch (keyCodes[keyIndex]) {
                                case PAUSE_RESUME:
                                    clearFlagBit(3);
                                    if (pendingMenu == 13) {
                                        setFlagBit(2);
                                    }
                                    hideIcons = false;
                                    if (player.params[2] == 18) {
                                        player.setAction(7);
                                        clearFlagBit(0);
                                    }
                                    isAnimating = false;
                                    break;
                                case PAUSE_OPTIONS:
                                    clearFlagBit(3);
                                    setFlagBit(6);
                                    break;
                                case PAUSE_HELP:
                                    clearFlagBit(3);
                                    setFlagBit(5);
                                    openHelpText();
                                    break;
                                case PAUSE_QUIT:
                                    clearFlagBit(3);
                                    setFlagBit(8);
                                    break;
                            }
                        }
                        break;
                    case 4:
                        // Compact layout skips page switching and all the per-page handling below.
                        if (compactLayout) {
                            handleCursorInput();
                        } else {
                            if (wasPressed(2052)) {
                                selectPreviousPage();
                            } else if (wasPressed(8200)) {
                                selectNextPage();
                            }
                            // This runs before the page switch. The same press that turns on
                            // autoRepeat on page 3 therefore also takes the edit snapshot in that
                            // page's case below.
                            if (!effectsEnabled) {
                                if (menuPage == 3 && wasPressed(4112)) {
                                    autoRepeat = true;
                                }
                            }
                            switch (menuPage) {
                                case 0:
                                    handleCursorInput();
                                    break;
                                case 1:
                                    if (choiceCount > 0) {
                                        if (wasPressed(4112)) {
                                            if (!effectsEnabled) {
                                                if (isMenuItemEnabled(availableIndices[choiceIndex])) {
                                                    activateMenuItem(availableIndices[choiceIndex]);
                                                    // Once an item's count reaches zero, the list is
                                                    // rebuilt so the index no longer points at it.
                                                    if (itemCounts[availableIndices[choiceIndex]] <= 0) {
                                                        buildAvailableList();
                                                    }
                                                }
                                            }
                                        } else if (wasPressed(32770)) {
                                            // While details are open, the same keys scroll the
                                            // text, clamped to 0 through innerScrollMax, and
                                            // arrowDirection records which way it last moved.
                                            if (effectsEnabled) {
                                                innerScroll++;
                                                if (innerScroll > innerScrollMax) {
                                                    innerScroll = innerScrollMax;
                                                }
                                                arrowDirection = 1;
                                            } else {
                                                if (choiceIndex < choiceCount - 1) {
                                                    choiceIndex++;
                                                    // pageOffset rows are visible from choiceScroll.
                                                    // With pageOffset 4 and choiceScroll 0, moving from
                                                    // 3 to 4 scrolls to 1. Moving above choiceScroll
                                                    // scrolls back one row.
                                                    if (choiceIndex >= pageOffset &&
                                                            choiceIndex == choiceScroll + pageOffset) {
                                                        choiceScroll++;
                                                    }
                                                }
                                            }
                                        } else if (wasPressed(513)) {
                                            if (effectsEnabled) {
                                                innerScroll--;
                                                if (innerScroll < 0) {
                                                    innerScroll = 0;
                                                }
                                                arrowDirection = 0;
                                            } else {
                                                if (choiceIndex > 0) {
                                                    choiceIndex--;
                                                    if (choiceIndex < choiceScroll) {
                                                        choiceScroll--;
                                                    }
                                                }
                                            }
                                        } else if (wasPressed(8912960)) {
                                            if (effectsEnabled) {
                                                effectsEnabled = false;
                                            } else {
                                                clearFlagBit(4);
                                                if (pendingMenu == 13) {
                                                    setFlagBit(2);
                                                }
                                                if (player.params[2] == 18) {
                                                    player.setAction(7);
                                                    clearFlagBit(0);
                                                }
                                                isAnimating = false;
                                            }
                                            // Any close resets the detail scroll, so the next open
                                            // starts at the top with firstLine unset.
                                            innerScroll = 0;
                                            firstLine = -1;
                                            innerScrollMax = 0;
                                            effectsEnabled = false;
                                        } else if (wasPressed(KEY_FILTER)) {
                                            effectsEnabled = true;
                                        }
                                    }
                                    break;
                                case 2:
                                    {
                                        // choiceIndex must already be below choiceTable.length
                                        // here, because the row is read before any clamp on this
                                        // page.
                                        choiceCount = choiceTable.length;
                                        Tile tile = sprites[15];
                                        // getPartCount(0) must be nonzero, or the modulo throws
                                        // ArithmeticException.
                                        animTick1 = ++animTick1 % tile.getPartCount(0);
                                        boolean ok = true;
                                        // canAdvance is worked out again on every tick, so it
                                        // tracks counts that change elsewhere.
                                        for (int i = 3; i < choiceTable[choiceIndex].length; i += 2) {
                                            if (itemCounts[choiceTable[choiceIndex][i + 1]] < choiceTable[choiceIndex][i]) {
                                                ok = false;
                                            }
                                        }
                                        canAdvance = ok;
                                        // While the cooldown runs, flagC blocks crafting, moving
                                        // and opening details. When the cooldown reaches zero,
                                        // sound 14 plays, but flagC stays set until the close key
                                        // clears it.
                                        if (cooldownTicks > 0) {
                                            cooldownTicks--;
                                            if (cooldownTicks == 0) {
                                                playSoundIfReady(14, false);
                                            }
                                            flagC = true;
                                        }
                                        if (choiceCount > 0) {
                                            if (wasPressed(4112)) {
                                                if (!effectsEnabled) {
                                                    if (canAdvance && !flagC) {
                                                        // The cost was already confirmed by canAdvance, so
                                                        // the loop below takes every pair's amount.
                                                        cooldownTicks = 36;
                                                        for (int j = 3; j < choiceTable[choiceIndex].length; j += 2) {
                                                            if (itemCounts[choiceTable[choiceIndex][j + 1]] >=
                                                                    choiceTable[choiceIndex][j]) {
                                                                addItem(choiceTable[choiceIndex][j + 1],
                                                                        -choiceTable[choiceIndex][j]);
                                                            }
                                                        }
                                                        // The amount given grows with cameraZ for outputs 2,
                                                        // 3 and 5. For output 2, cameraZ 650 gives 3 and 950
                                                        // gives 4. Output 4 always gives 1.
                                                        int bonus = 1;
                                                        switch (choiceTable[choiceIndex][2]) {
                                                            case 2:
                                                                if (cameraZ >= 900) {
                                                                    bonus = 4;
                                                                } else if (cameraZ >= 500) {
                                                                    bonus = 3;
                                                                } else if (cameraZ >= 100) {
                                                                    bonus = 2;
                                                                }
                                                                break;
                                                            case 3:
                                                                if (cameraZ >= 800) {
                                                                    bonus = 2;
                                                                }
                                                                break;
                                                            case 5:
                                                                if (cameraZ >= 1000) {
                                                                    bonus = 3;
                                                                } else if (cameraZ >= 700) {
                                                                    bonus = 2;
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        addItem(choiceTable[choiceIndex][2], bonus);
                                                        notifyEvent(2, choiceTable[choiceIndex][2], -1);
                                                    }
                                                }
                                            } else if (wasPressed(32770)) {
                                                if (effectsEnabled) {
                                                    innerScroll++;
                                                    if (innerScroll > innerScrollMax) {
                                                        innerScroll = innerScrollMax;
                                                    }
                                                    arrowDirection = 1;
                                                } else {
                                                    if (!flagC) {
                                                        if (choiceIndex < choiceCount - 1) {
                                                            choiceIndex++;
                                                        } else {
                                                            choiceIndex = choiceCount - 1;
                                                        }
                                                    }
                                                }
                                            } else if (wasPressed(513)) {
                                                if (effectsEnabled) {
                                                    innerScroll--;
                                                    if (innerScroll < 0) {
                                                        innerScroll = 0;
                                                    }
                                                    arrowDirection = 0;
                                                } else {
                                                    if (!flagC) {
                                                        if (choiceIndex > 0) {
                                                            choiceIndex--;
                                                        } else {
                                                            choiceIndex = 0;
                                                        }
                                                    }
                                                }
                                            } else if (wasPressed(8912960)) {
                                                // While autoRepeat is set, the close key does
                                                // nothing on this page.
                                                if (!autoRepeat) {
                                                    if (flagC) {
                                                        if (cooldownTicks == 0) {
                                                            flagC = false;
                                                        }
                                                    } else {
                                                        if (effectsEnabled) {
                                                            effectsEnabled = false;
                                                        } else {
                                                            clearFlagBit(4);
                                                            if (pendingMenu == 13) {
                                                                setFlagBit(2);
                                                            }
                                                            if (player.params[2] == 18) {
                                                                player.setAction(7);
                                                                clearFlagBit(0);
                                                            }
                                                            isAnimating = false;
                                                            inputTimer = 0;
                                                        }
                                                    }
                                                    innerScroll = 0;
                                                    firstLine = -1;
                                                    innerScrollMax = 0;
                                                    effectsEnabled = false;
                                                }
                                            } else if (wasPressed(KEY_FILTER)) {
                                                if (!flagC) {
                                                    effectsEnabled = true;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                case 3:
                                    choiceCount = 3;
                                    if (wasPressed(4112)) {
                                        if (!effectsEnabled) {
                                            // The snapshot is taken once per edit session.
                                            // confirmFlag keeps later presses from overwriting it
                                            // until a commit or a close clears the flag.
                                            if (autoRepeat) {
                                                if (!confirmFlag) {
                                                    editA = limitA = cameraX2;
                                                    editB = limitB = cameraY2;
                                                    editC = limitC = cameraZ;
                                                    savedCoins = barMaxWidth;
                                                    confirmFlag = true;
                                                }
                                            }
                                        }
                                    } else if (wasPressed(32770)) {
                                        if (autoRepeat) {
                                            if (choiceIndex < choiceCount - 1) {
                                                choiceIndex++;
                                            } else {
                                                choiceIndex = choiceCount - 1;
                                            }
                                        }
                                    } else if (wasPressed(513)) {
                                        if (autoRepeat) {
                                            if (choiceIndex > 0) {
                                                choiceIndex--;
                                            } else {
                                                choiceIndex = 0;
                                            }
                                        }
                                    } else if (wasPressed(8912960)) {
                                        if (effectsEnabled) {
                                            effectsEnabled = false;
                                        } else {
                                            if (autoRepeat) {
                                                // Cancelling puts back the balance from the
                                                // snapshot, undoing what the raises spent.
                                                if (barMaxWidth != savedCoins) {
                                                    barMaxWidth = savedCoins;
                                                }
                                                autoRepeat = false;
                                            } else {
                                                clearFlagBit(4);
                                                if (pendingMenu == 13) {
                                                    setFlagBit(2);
                                                }
                                                if (player.params[2] == 18) {
                                                    player.setAction(7);
                                                    clearFlagBit(0);
                                                }
                                                isAnimating = false;
                                                inputTimer = 0;
                                            }
                                        }
                                        confirmFlag = false;
                                    } else if (wasPressed(KEY_FILTER)) {
                                        if (!autoRepeat) {
                                            effectsEnabled = true;
                                        } else {
                                            // A commit writes back only values raised above the
                                            // snapshot. Lowered values leave the stat unchanged.
                                            if (editA > limitA) {
                                                cameraX2 = editA;
                                            }
                                            if (editB > limitB) {
                                                cameraY2 = editB;
                                            }
                                            if (editC > limitC) {
                                                cameraZ = editC;
                                            }
                                            effectsEnabled = false;
                                            autoRepeat = false;
                                        }
                                        confirmFlag = false;
                                    }
                                    // Stats move in steps of 100 and stop at 1000. Each step above
                                    // the stat's current value costs 100 from barMaxWidth, and
                                    // stepping back down refunds 100 only while still above it.
                                    // Without 100 left, a stat can only climb back to its snapshot
                                    // limit. Example: cameraX2 300 and barMaxWidth 250 give two
                                    // raises, to 500 with 50 left. A third raise does nothing, and
                                    // one step down returns to 400 with 150. isHeld repeats every
                                    // tick while the key is held.
                                    if (isHeld(8200)) {
                                        switch (choiceIndex) {
                                            case 0:
                                                if (barMaxWidth >= 100) {
                                                    if (editA < 1000) {
                                                        editA += 100;
                                                        if (cameraX2 < editA) {
                                                            barMaxWidth -= 100;
                                                        }
                                                    }
                                                } else {
                                                    if (editA < limitA) {
                                                        editA += 100;
                                                    }
                                                }
                                                break;
                                            case 1:
                                                if (barMaxWidth >= 100) {
                                                    if (editB < 1000) {
                                                        editB += 100;
                                                        if (cameraY2 < editB) {
                                                            barMaxWidth -= 100;
                                                        }
                                                    }
                                                } else {
                                                    if (editB < limitB) {
                                                        editB += 100;
                                                    }
                                                }
                                                break;
                                            case 2:
                                                if (barMaxWidth >= 100) {
                                                    if (editC < 1000) {
                                                        editC += 100;
                                                        if (cameraZ < editC) {
                                                            barMaxWidth -= 100;
                                                        }
                                                    }
                                                } else {
                                                    if (editC < limitC) {
                                                        editC += 100;
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (isHeld(2052)) {
                                        switch (choiceIndex) {
                                            case 0:
                                                if (editA > 0) {
                                                    if (editA > cameraX2) {
                                                        barMaxWidth += 100;
                                                    }
                                                    editA -= 100;
                                                }
                                                break;
                                            case 1:
                                                if (editB > 0) {
                                                    if (editB > cameraY2) {
                                                        barMaxWidth += 100;
                                                    }
                                                    editB -= 100;
                                                }
                                                break;
                                            case 2:
                                                if (editC > 0) {
                                                    if (editC > cameraZ) {
                                                        barMaxWidth += 100;
                                                    }
                                                    editC -= 100;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 4:
                                    if (choiceCount > 0) {
                                        if (wasPressed(4112)) {
                                            if (!effectsEnabled) {
                                                if (choiceIndex < 8) {
                                                    if (hasFlag(choiceIndex)) {
                                                        // At most three slots can be checked. With only one
                                                        // checked, a slot can be turned on but not off, so
                                                        // the last checked slot stays checked. With three
                                                        // checked, pressing a checked slot unchecks it and
                                                        // pressing an unchecked one does nothing.
                                                        if (choiceIndex < slotLimit && checkedCount < 3 &&
                                                                choiceIndex < availableIds.length &&
                                                                hasStatusBit(availableIds[choiceIndex])) {
                                                            if (checkedCount > 1) {
                                                                flags[choiceIndex] = !flags[choiceIndex];
                                                            } else if (checkedCount <= 1 &&
                                                                    !flags[choiceIndex]) {
                                                                flags[choiceIndex] = true;
                                                            }
                                                        }
                                                        if (checkedCount == 3 && flags[choiceIndex]) {
                                                            flags[choiceIndex] = false;
                                                            checkedCount--;
                                                        }
                                                        // The count is rebuilt from the array, so the
                                                        // decrement above only matters for the check that
                                                        // comes just before.
                                                        checkedCount = 0;
                                                        for (int j = 0; j < flags.length; j++) {
                                                            if (flags[j]) {
                                                                checkedCount++;
                                                            }
                                                        }
                                                        // Rebuilds gateFlags from the checked slots while
                                                        // keeping clickCount on the same entry it had.
                                                        // Example with three gate slots: checked slots 1, 4
                                                        // and 6, with the old entry 4, give {1, 4, 6} and
                                                        // clickCount 1. If the old entry is gone, clickCount
                                                        // keeps its position and is reset to 0 only when
                                                        // that slot is now -1. gateFlags must be non-empty
                                                        // and clickCount must already be a valid index into
                                                        // it.
                                                        int prev = gateFlags[clickCount];
                                                        for (int k = 0; k < gateFlags.length; k++) {
                                                            gateFlags[k] = -1;
                                                        }
                                                        int out = 0;
                                                        for (int s = 0; s < flags.length; s++) {
                                                            if (hasFlag(s) && flags[s]) {
                                                                gateFlags[out] = s;
                                                                if (prev == gateFlags[out]) {
                                                                    clickCount = out;
                                                                }
                                                                out++;
                                                            }
                                                            if (out >= gateFlags.length) {
                                                                break;
                                                            }
                                                        }
                                                        if (gateFlags[clickCount] == -1) {
                                                            clickCount = 0;
                                                        }
                                                        // A target of kind 12 is marked dirty so it picks up
                                                        // the new gate list.
                                                        if (targetUnit != null && targetUnit.type == 12) {
                                                            targetUnit.setDirty(true);
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (wasPressed(32770)) {
                                            if (effectsEnabled) {
                                                innerScroll++;
                                                if (innerScroll > innerScrollMax) {
                                                    innerScroll = innerScrollMax;
                                                }
                                                arrowDirection = 1;
                                            } else {
                                                if (choiceIndex < choiceCount - 1) {
                                                    choiceIndex++;
                                                    if (choiceIndex >= pageOffset &&
                                                            choiceIndex == choiceScroll + pageOffset) {
                                                        choiceScroll++;
                                                    }
                                                }
                                            }
                                        } else if (wasPressed(513)) {
                                            if (effectsEnabled) {
                                                innerScroll--;
                                                if (innerScroll < 0) {
                                                    innerScroll = 0;
                                                }
                                                arrowDirection = 0;
                                            } else {
                                                if (choiceIndex > 0) {
                                                    choiceIndex--;
                                                    if (choiceIndex < choiceScroll) {
                                                        choiceScroll--;
                                                    }
                                                }
                                            }
                                        } else if (wasPressed(8912960)) {
                                            if (effectsEnabled) {
                                                effectsEnabled = false;
                                            } else {
                                                clearFlagBit(4);
                                                if (pendingMenu == 13) {
                                                    setFlagBit(2);
                                                }
                                                if (player.params[2] == 18) {
                                                    player.setAction(7);
                                                    clearFlagBit(0);
                                                }
                                                isAnimating = false;
                                                inputTimer = 0;
                                            }
                                            innerScroll = 0;
                                            firstLine = -1;
                                            innerScrollMax = 0;
                                            effectsEnabled = false;
                                        } else if (wasPressed(KEY_FILTER)) {
                                            if (hasFlag(choiceIndex)) {
                                                effectsEnabled = true;
                                            }
                                        }
                                    }
                                    break;
                            }
                            // The second animation counter advances on every tick of this screen
                            // on every page, except in compact layout. sprites[15] must be loaded,
                            // and its part count for 1 must be nonzero.
                            Tile tile2 = sprites[15];
                            animTick2 = ++animTick2 % tile2.getPartCount(1);
                        }
                        break;
                    case 5:
                        if (isHeld(8912960)) {
                            clearInputState(0);
                            clearFlagBit(5);
                            setFlagBit(3);
                        }
                        updateInfoScreen();
                        break;
                    case 6:
                        if (isHeld(8912960)) {
                            // The store is accessed before the screen bit is cleared and bit 3 is
                            // set.
                            accessStore(0, true);
                            clearInputState(0);
                            optionIndex = 0;
                            clearFlagBit(6);
                            setFlagBit(3);
                        }
                        updateOptions();
                        break;
                    case 7:
                        if (isHeld(KEY_FILTER) || isHeld(8912960)) {
                            pendingAchievements = 0;
                            clearInputState(0);
                            optionIndex = 0;
                            clearFlagBit(7);
                            // Both keys held at once set both bit 3 and bit 4.
                            if (isHeld(KEY_FILTER)) {
                                setFlagBit(3);
                            }
                            if (isHeld(8912960)) {
                                setFlagBit(4);
                            }
                        }
                        break;
                    case 8:
                        if (isHeld(KEY_FILTER)) {
                            setState2(23);
                            hideIcons = false;
                            stackDepth = 0;
                            dialogKinds[stackDepth] = 0;
                        } else if (isHeld(8912960)) {
                            clearInputState(0);
                            optionIndex = 0;
                            clearFlagBit(8);
                            setFlagBit(3);
                        }
                        break;
                    case 9:
                        // Bit 9 clears only when the two values are exactly equal. fillTarget
                        // minus fillCurrent must therefore be a multiple of fillStep, in the
                        // direction of the step. From 0 to 40 with step 8 takes five ticks.
                        if (fillCurrent != fillTarget) {
                            fillCurrent += fillStep;
                        } else {
                            clearFlagBit(9);
                        }
                        break;
                    case 10:
                        if (isPressed(4144)) {
                            clearFlagBit(10);
                            if (compatVersion == 0) {
                                // With compatVersion 0, level 6 ends the run: the save store is
                                // deleted and dialog kind 1 is pushed at depth 1.
                                if (currentLevel == 6) {
                                    deleteSaveStore();
                                    beginTransition(true, 23);
                                    stackDepth = 0;
                                    dialogKinds[++stackDepth] = 1;
                                    dialogChoices[stackDepth] = 0;
                                } else {
                                    // Current level data is dropped and its references cleared
                                    // before System.gc, so it can be reclaimed before startGate
                                    // loads the next level.
                                    clearTileCache();
                                    clearPathData();
                                    releaseActors();
                                    camera.clearFrames();
                                    short[] ss = gateRanges[currentLevel + 1];
                                    // Unloads script ids from ss[0] up to, but not including,
                                    // ss[1].
                                    for (int k = ss[0]; k < ss[1]; k++) {
                                        camera.unloadScript(k);
                                    }
                                    mapData = null;
                                    tileData = null;
                                    blockedMask = null;
                                    System.gc();
                                    startGate(currentLevel + 1);
                                }
                            } else {
                                beginTransition(true, 23);
                                // The depth is set to 1 and then pre-incremented, so kind 2 goes
                                // into slot 2. dialogKinds has four slots.
                                stackDepth = 1;
                                dialogKinds[++stackDepth] = 2;
                                dialogChoices[stackDepth] = 0;
                            }
                        }
                        break;
                    case 11:
                        // handleListInput still runs on the tick that starts the transition.
                        if (isHeld(KEY_FILTER)) {
                            clearFlagBit(11);
                            beginTransition(false, 13);
                        }
                        updateMessage();
                        break;
                    case 12:
                        // Slide-in, hold, slide-out: scrollY goes from -25 to 0 in five steps of
                        // 5, stays about 30 ticks, then returns to -25 in five steps and clears
                        // bit 12. State 0 is idle, and the slide starts only once scrollOffset2 is
                        // set to 1.
                        switch (scrollOffset2) {
                            case 1:
                                if (scrollY < 0) {
                                    scrollY += 5;
                                } else {
                                    scrollY = 0;
                                    scrollOffset2 = 2;
                                    waitTicks = 0;
                                }
                                break;
                            case 2:
                                if (waitTicks >= 30) {
                                    scrollOffset2 = 3;
                                }
                                break;
                            case 3:
                                if (scrollY > -25) {
                                    scrollY -= 5;
                                } else {
                                    scrollY = -25;
                                    scrollOffset2 = 0;
                                    clearFlagBit(12);
                                }
                                break;
                            default:
                                break;
                        }
                        // waitTicks counts on every tick and is reset to 0 when the slide-in
                        // finishes, so the hold is measured from that point.
                        waitTicks++;
                        break;
                }
            }
            index++;
        }
    }

    /**
     * Clears only the two side markers at 0 and 3; the other entries keep their values.
     */
    private static void resetHitFlags() {
        hitFlags[0] = 0;
        hitFlags[3] = 0;
    }

    private static void markHitFlag(int side) {
        // side must be 0 or 1, giving index 0 or 3.
        hitFlags[side * 3] = 2;
    }

    // Writes the hit flags to the stream when write is set, otherwise reads them back.
    private static void syncHitFlags(DataStream stream, boolean write) {
        for (int i = 0; i < hitFlags.length; i++) {
            if (write) {
                stream.writeShort(hitFlags[i]);
            } else {
                hitFlags[i] = stream.readShort();
            }
        }
    }

    // Id 40 goes to the two counters instead of the item table; counts never drop below zero.
    static void addItem(int itemId, int amount) {
        if (itemId == 40) {
            itemCount += amount;
            barMaxWidth += amount;
            return;
        }
        itemCounts[itemId] += amount;
        if (itemCounts[itemId] < 0) {
            itemCounts[itemId] = 0;
        }
        // Events and pressed bits are raised only for gains, so a negative amount updates the
        // count silently.
        if (amount > 0) {
            eventType = 1;
            eventTarget = itemId;
            notifyEvent(1, itemId, -1);
            if (itemId == 35) {
                // Item 35 sets pressed bit 15, matching doneMask bit 0x8000 (1 << 15). Item 34
                // sets bit 16, matching 0x10000. Each is set only while its doneMask bit is still
                // clear.
                if ((doneMask & 0x8000) == 0) {
                    awardAchievement((short) 15);
                }
            } else if (itemId == 34 && (doneMask & 0x10000) == 0) {
                awardAchievement((short) 16);
            }
            if (isHintPending(2097152)) {
                startTutorial(2097152, 604, 0);
            }
        }
    }

    /**
     * -1 maps to Integer.MIN_VALUE, which no real frame uses. Ids not listed, including 0, 9 and
     * 11, share frame 14, as do 10, 13 and 22.
     */
    private static int portraitFrameOf(int itemId) {
        switch (itemId) {
            case -1:
                return Integer.MIN_VALUE;
            case 1:
                return 5;
            case 2:
                return 6;
            case 3:
                return 7;
            case 4:
                return 8;
            case 5:
                return 9;
            case 6:
                return 10;
            case 7:
                return 11;
            case 8:
                return 12;
            case 10:
            case 22:
                return 14;
            case 12:
                return 16;
            case 13:
                return 14;
            case 14:
                return 17;
            case 15:
                return 6;
            case 16:
                return 7;
            case 17:
                return 9;
            case 18:
                return 17;
            case 19:
                return 10;
            case 20:
                return 15;
            case 21:
                return 15;
            default:
                return 14;
        }
    }

    /**
     * Ids not listed, including 4, give Integer.MIN_VALUE, the same value as -1. So an id can have
     * a frame but no label.
     */
    private static int speakerNameOf(int itemId) {
        switch (itemId) {
            case -1:
                return Integer.MIN_VALUE;
            case 1:
                return 248;
            case 2:
                return 250;
            case 3:
                return 249;
            case 5:
                return 251;
            case 6:
                return 252;
            case 7:
                return 253;
            case 8:
                return 254;
            case 10:
                return 446;
            case 12:
                return 256;
            case 13:
                return 257;
            case 14:
                return 258;
            case 15:
                return 259;
            case 16:
                return 260;
            case 17:
                return 261;
            case 18:
                return 262;
            case 19:
                return 263;
            case 20:
                return 264;
            case 21:
                return 265;
            case 22:
                return 255;
            default:
                return Integer.MIN_VALUE;
        }
    }
    /**
     * One page per 40 px of view height, rounded up, plus one. A view height of 320 gives 8 + 1 =
     * 9.
     */
    private static int slideDirection;
    private static int slideOffset;

    private static void updateState() {
        clearFlagBit(1);
        setFlagBit(activeSlot);
        // Acts only in dialog stage 1, where setSelection has recorded a command. panelPurpose
        // was set by openPanel.
        if (dialogStage == 1) {
            switch (panelPurpose) {
                case 1:
                    if (pendingCommand == 1) {
                        startEntityAction(2, resolveIndex(cursor), 1);
                        return;
                    }
                    startEntityAction(2, resolveIndex(cursor), 3);
                    return;
                case 2:
                    if (pendingCommand == 1) {
                        stopSound();
                        mapLoaded = true;
                        enterGate(currentLevel);
                        return;
                    }
                    setState2(23);
                    break;
                default:
                    break;
            }
        }
    }

    static void showMessage(int message, int value) {
        Item eventItem = Assets.loadItem(message, null);
        layoutPanel(eventItem, 1, value, 0);
    }

    private static void showMessage(Item item) {
        // Integer.MIN_VALUE asks for no value line.
        layoutPanel(item, 1, Integer.MIN_VALUE, 0);
    }

    static void openPanel(int id, int side, int titleId, int mode, int purpose) {
        panelPurpose = purpose;
        Item item = null;
        // Ids 106 and 117 get a second text appended. Every other id loads on its own.
        if (id == 106) {
            Item shopMessage = Assets.loadItem(id, null);
            item = shopMessage.concat(Assets.loadItem(630, null));
        } else if (id == 117) {
            Item shopMessage = Assets.loadItem(id, null);
            item = shopMessage.concat(Assets.loadItem(631, null));
        }
        if (item == null) {
            item = Assets.loadItem(id, null);
        }
        layoutPanel(item, side, titleId, mode);
    }

    static void show(Item item, int x, int y) {
        layoutPanel(item, 1, y, 0);
    }

    /**
     * Side 1 is the full-screen list, side 0 the left panel and any other side the right panel.
     * The mode becomes dialogStage and picks the key masks. Modes other than 0 and 1 keep the
     * previous masks.
     */
    private static void layoutPanel(Item item, int side, int value, int mode) {
        clearInputState(0);
        busy = false;
        clearFlagBit(2);
        setFlagBit(1);
        dialogStage = mode;
        switch (mode) {
            case 0:
                if (side == 1) {
                    upKeyMask = 32;
                    downKeyMask = 2048;
                    break;
                }
                upKeyMask = 4144;
                downKeyMask = 2048;
                break;
            case 1:
                upKeyMask = 32;
                downKeyMask = 8912960;
                break;
            default:
                break;
        }
        int panelWidth;
        if (side == 1) {
            pendingValue = value;
            int width = Viewport.viewWidth;
            int height = Viewport.viewHeight;
            // Integer.MIN_VALUE means there is no value line. Any other value reserves one extra
            // line plus 5 px at the bottom.
            if (pendingValue != Integer.MIN_VALUE) {
                Assets.useBuffer(normalImage);
                int extra = Assets.getLineHeight() + 5;
                height -= extra;
            }
            Assets.useBuffer(backBuffer);
            int itemWidth = Assets.getLineHeight();
            textBuffer = item;
            short lineCount;
            // wrapItem puts the line count at index 0. A page holds (height - lineHeight) /
            // lineHeight lines, capped at the line count. With height 200 and a line height of 20,
            // a page holds 9 lines, so 20 lines make (20 + 8) / 9 = 3 pages.
            listStep = Math.min(lineCount = (frameSpeeds = Assets.wrapItem(item, width))[0], (height - itemWidth) / itemWidth);
            int pages = lineCount > 0 ? (lineCount + listStep - 1) / listStep : 0;
            listPageCount = pages;
            cursorRow = 0;
            dialogMode = 1;
            return;
        } else if (side == 0) {
            panelWidth = Viewport.panelWidth - 4;
            int iconWidth = 71;
            // 71 px is reserved for an icon only when the current selection has a sprite.
            if (portraitFrameOf(lastSpriteA) == Integer.MIN_VALUE) {
                iconWidth = 0;
            }
            panelWidth -= iconWidth;
            altTextBuffer = item;
        } else {
            panelWidth = Viewport.listWidth - 4;
            int iconWidth = 71;
            if (portraitFrameOf(altListSelection) == Integer.MIN_VALUE) {
                iconWidth = 0;
            }
            panelWidth -= iconWidth;
            rightTextBuffer = item;
        }
        Assets.useBuffer(backBuffer);
        int itemWidth = Assets.getLineHeight();
        short[] wrapped = Assets.wrapItem(item, panelWidth);
        Assets.useBuffer(normalImage);
        int minDialogWidth = Assets.getLineHeight();
        if (side == 0) {
            altWrappedLines = wrapped;
        } else {
            altTable = wrapped;
        }
        panelWidth = 0;
        int lineCount = wrapped[0];
        int pages = 0;
        if (lineCount > 0) {
            int lineHeight = 79;
            // Side panels have a fixed 79 px height. With 79 - 15 = 64 and a 16 px line, 4 lines
            // fit, so 10 lines give 3 pages. The lineCount > 0 guard keeps empty text at 0 pages
            // with no division.
            panelWidth = Math.min(lineCount, ((lineHeight - minDialogWidth) / itemWidth));
            pages = (lineCount + panelWidth - 1) / panelWidth;
        }
        if (side == 0) {
            listStepAlt = panelWidth;
            leftCursor = 0;
            leftLimit = pages;
        } else if (side == 2) {
            altListStep = panelWidth;
            altListPage = 0;
            rightLimit = pages;
        }
        // Side 1 returned early after setting dialogMode itself, so this only records side 0 or 2.
        dialogMode = side;
    }

    private static void setSelection(int command) {
        // A command is recorded only in dialog stage 1.
        switch (dialogStage) {
            case 1:
                pendingCommand = command;
                break;
        }
    }

    private static void setProgressText(int index, int current, int total) {
        // Builds "label current / total", for example "label 3 / 10".
        Item text = new Item(50, 0);
        Item message = new Item();
        Assets.loadItem(index, message);
        text.append(message);
        text.appendText(" ");
        text.appendInt(current);
        text.appendText(" / ");
        text.appendInt(total);
        setFlagBit(12);
        tooltipBuffer = text;
        scrollOffset2 = 1;
    }

    private static void selectIcon() {
        int index = 0;
        // itemFlag must have at least one of its low 29 bits set (one per iconIds entry), because
        // the scan wraps around the table and only stops on a set bit.
        while ((itemFlag & 1 << index) == 0) {
            index = (index + 1) % iconIds.length;
        }
        selectedIcon = index;
        // Load new icon item data into the buffer
        Assets.loadItem(iconIds[selectedIcon], iconBuffer);
    }

    static void setTarget(int id, int flag) {
        // A flag of 0 forces the id to -1, so no item is loaded and heldItem stays null.
        if (flag == 0) {
            id = -1;
        }
        heldItem = null;
        itemFlag = flag;
        if (id != -1) {
            heldItem = new Item();
            Assets.loadItem(id, heldItem);
            if (itemFlag != 0) {
                selectIcon();
            }
        }
    }

    static void setTargetItem(Item heldItem1, int flag) {
        heldItem = null;
        itemFlag = flag;
        if (heldItem1 != null) {
            heldItem = heldItem1;
            if (itemFlag != 0) {
                selectIcon();
            }
        }
    }

    private static void tickActions() {
        // In modes 1 and 2 the bar grows by 6 per tick up to 18, which takes 3 ticks. Otherwise it
        // shrinks back to 0.
        if (gameMode == 1 || gameMode == 2) {
            if (menuIndex2 < 18) {
                menuIndex2 += 6;
            }
        } else if (menuIndex2 > 0) {
            menuIndex2 -= 6;
        }
        if (autoScroll) {
            return;
        }
        // Checked in order, so the first matching key wins and the later branches are skipped for
        // that tick.
        if (wasPressed(8912960)) {
            clearFlagBit(12);
            clearFlagBit(2);
            setFlagBit(3);
        } else if (wasPressed(32)) {
            clearFlagBit(12);
            clearFlagBit(2);
            setFlagBit(4);
        } else if (heldItem != null && itemFlag != 0 && (player.flags & 0x100) == 0) {
            // The action repeats while the key is held, but only when the target is not kind 12
            // and the player is in none of states 3 to 7.
            if (isHeld(4112)
                    && targetUnit != null && targetUnit.type != 12
                    && player.state != 3 && player.state != 6 && player.state != 4 && player.state != 5 && player.state != 7) {
                player.applyAction(selectedIcon);
            }
            if (wasPressed(128) && targetUnit != null && targetUnit.type == 12 && targetUnit.state != 13) {
                // Scans forward from clickCount with wraparound and tries clickCount itself last
                // (i == length). With length 4 and clickCount 1 it checks 2, 3, 0, 1. If every
                // entry is -1, clickCount is left unchanged.
                for (int i = 1; i <= gateFlags.length; i++) {
                    if (gateFlags[(clickCount + i) % gateFlags.length] != -1) {
                        clickCount = (clickCount + i) % gateFlags.length;
                        break;
                    }
                }
                // Guards the case where every gate entry is -1, so no item is set from an empty
                // gate list.
                if (gateFlags[clickCount] != -1) {
                    setTargetItem(targetUnit.getSlotId(), 1 << gateFlags[clickCount]);
                }
            }
        }
        // Mode 0 is hidden. Mode 1 slides the button in by 15 px per tick. Mode 2 is shown. Mode 3
        // is pressed and lasts one tick. Mode 4 slides the button out and, on finishing, starts a
        // queued key.
        switch (mode) {
            case 1:
                Tile waitBarSp = sprites[13];
                if (cursorY2 > Config.screenWidth - waitBarSp.getFrameWidth(0)) {
                    cursorY2 -= 15;
                } else {
                    cursorY2 = Config.screenWidth - waitBarSp.getFrameWidth(0);
                    setMode2(2);
                }
                if (isHeld(131072)) {
                    setMode2(3);
                }
                break;
            case 2:
                if (isHeld(131072)) {
                    setMode2(3);
                }
                break;
            case 3:
                setMode2(2);
                break;
            case 4:
                Tile spWaitBar = sprites[13];
                if (cursorY2 < Config.screenWidth + spWaitBar.getFrameWidth(0)) {
                    cursorY2 += 15;
                } else {
                    cursorY2 = Config.screenWidth + spWaitBar.getFrameWidth(0);
                    setMode2(0);
                    // A key queued during the slide-out becomes the shown key, and its slide-in
                    // starts at once.
                    if (pendingKey != -1) {
                        setMode2(1);
                        lastKey = pendingKey;
                        pendingKey = -1;
                    }
                }
                break;
        }
    }

    private static void drawHud(Painter painter) {
        boolean infoEx = false;
        short[] wrappedLines = null;
        Tile spBoard = sprites[2];
        if (fillCurrent == 0) {
            if (menuIndex2 > 0) {
                painter.setColor(0);
                painter.fillRect(0, 0, TextLayout.width, menuIndex2);
                spBoard.drawFrame(4, Config.screenWidth >> 1, menuIndex2, 0);
            }
            if (fillCurrent == 0 && heldItem != null && itemFlag != 0) {
                infoEx = (wrappedLines = Assets.wrapItem(iconBuffer, TextLayout.width * 3 / 4))[0] > 1;
            }
            int infoYOffset = infoEx ? TextLayout.textOffsetX - 16 : TextLayout.textOffsetX;
            int infoHeight = infoEx ? 48 : 32;
            painter.setColor(0);
            painter.fillRect(0, infoYOffset, TextLayout.width, infoHeight);
            Tile.setRenderer(painter);
            spBoard.drawFrame(4, Config.screenWidth >> 1, infoYOffset, 0);

            int frame = Integer.MIN_VALUE;
            switch (mode) {
                case 1:
                case 2:
                case 4:
                    // Each key owns two frames: 2 * key is normal and 2 * key + 1 is pressed. Key
                    // 2 uses frames 4 and 5.
                    frame = 0 + (lastKey << 1);
                    break;
                case 3:
                    frame = 0 + (lastKey << 1) + 1;
                    break;
            }
            if (frame != Integer.MIN_VALUE) {
                Tile btns = sprites[13];
                Tile.setRenderer(painter);
                btns.drawFrame(frame, cursorY2, ButtonBar.y, 0);
            }
            if (heldItem != null && !autoScroll) {
                Tile sprite = sprites[74];
                // slideOffset moves between 0 and 20 in steps of 5: up while slideDirection is 0,
                // down while it is 1.
                if (slideDirection == 0) {
                    if (slideOffset < 20) {
                        slideOffset += 5;
                    } else {
                        slideOffset = 0;
                        slideOffset = 20;
                    }
                } else if (slideDirection == 1) {
                    if (slideOffset > 0) {
                        slideOffset -= 5;
                    } else {
                        slideOffset = 0;
                    }
                }
                int dx = 2;
                int dy = Config.screenHeight - sprite.getFrameHeight(16, 0) - slideOffset + 5;
                sprite.drawFrame(16, dx, dy, 0);

                if (heldItem != null) {
                    Assets.useBuffer(normalImage);
                    int textWidth = Assets.measureItem(heldItem);
                    int textWidthLimit = Config.screenWidth - (sprite.getFrameHeight(6, 0) << 1) - 10;
                    dy = Config.screenHeight - sprite.getFrameHeight(16, 0) - slideOffset + 10;
                    if (textWidth < textWidthLimit) {
                        dx = Config.screenWidth >> 1;
                        Assets.drawItem(heldItem, dx, dy, 1);
                    } else {
                        int w = Config.screenWidth - sprite.getFrameHeight(6, 0) - 10 - 10;
                        drawClipped(painter, heldItem, 10, dy, 10, w, normalImage, 4);
                    }
                } else {
                    painter.setColor(0);
                    painter.fillRect(0, Config.screenHeight - sprite.getFrameHeight(16, 0), Config.screenWidth, sprite.getFrameHeight(16, 0));
                }
                int dx2 = Config.screenWidth - sprite.getFrameWidth(12) - 15;
                int dy2 = Config.screenHeight - sprite.getFrameHeight(12, 0);
                sprite.drawFrame(12, dx2, dy2, 0);

                dx2 = (dx2 - sprite.getFrameWidth(13) + 20);
                sprite.drawFrame(13, dx2, dy2 - 3, 0);
                if ((activeFlags & 0x800) != 0 && tutorialStep == 8) {
                    Tile bat;
                    (bat = sprites[2]).drawPart(4, animationFrame, dx2 + 20, dy2 - 10, 0);
                    // The same animationFrame counter also drives part 7 below, and each animation
                    // wraps it at its own part count.
                    if (++animationFrame >= bat.getPartCount(4)) {
                        animationFrame = 0;
                    }
                }
                if (itemFlag == 0) {
                    slideDirection = 1;
                }
                // With flag 0x800 and fadeStep 9, the icon is drawn only on odd stateTicks, which
                // makes it blink.
                if (itemFlag != 0 && ((activeFlags & 0x800) == 0 || tutorialStep != 9 || tutorialTicks % 2 > 0)) {
                    // wrappedLines is non-null here because heldItem and itemFlag were both
                    // checked when it was wrapped above.
                    Assets.useBuffer(backBuffer);
                    // Draw the icon item.
                    Assets.drawItemPart(iconBuffer, wrappedLines, 1, wrappedLines[0], TextLayout.textHalfInset, TextLayout.textOffsetBottom - 3, 33);
                }
            }

            if ((activeFlags & 0x390000) != 0 && tutorialStep == 2) {
                Tile bat = sprites[2];
                Tile spriteUI = sprites[74];
                int dX = 10 + spriteUI.getFrameWidth(1);
                int dY = 10 + (spriteUI.getFrameHeight(1, 0) >> 1);

                bat.drawPart(7, animationFrame, dX, dY, 0);
                if (++animationFrame >= bat.getPartCount(7)) {
                    animationFrame = 0;
                }
            }
        }
    }

    private static void resetState() {
        lastKey = -1;
        keyPriority = 0;
        pendingKey = -1;
        mode = 0;
        // Parks the button 40 px past the screen width, which is the off-screen start for a
        // slide-in.
        cursorY2 = Config.screenWidth - -40;
    }

    private static boolean isButtonEnabled(int bit) {
        if ((keyMask & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * State 1 is a press; any other state is a release. A press is ignored unless the key's bit is
     * set in keyMask, which defaults to 31 (keys 0 to 4).
     */
    static void setButton(int key, int state, int priority) {
        if (state == 1) {
            if ((keyMask & 1 << key) == 0) {
                // The bit is clear. Ignore the button press
                return;
            }
            // The bit is set, so we can handle the button press
            switch (mode) {
                case 0:
                    setMode2(1);
                    lastKey = key;
                    pendingKey = -1;
                    keyPriority = priority;
                    break;
                default:
                    // A different key with at least the current priority replaces the queued key
                    // and starts sliding the shown button out.
                    if (lastKey != key && pendingKey != key && keyPriority <= priority) {
                        setMode2(4);
                        pendingKey = key;
                        keyPriority = priority;
                    }
                    break;
            }
        } else {
            // Releasing the shown key slides it out and resets the priority, so any key can queue
            // next.
            if (lastKey == key && mode != 0) {
                keyPriority = 0;
                setMode2(4);
            }
            if (pendingKey == key) {
                pendingKey = -1;
            }
        }
    }

    private static void setMode2(int newMode) {
        mode = newMode;
        // Keys 0 and 3 act once and then release themselves through handleKey. Because lastKey
        // matches and mode is 3, that release switches to mode 4 at once.
        if (newMode == 3) {
            switch (lastKey) {
                case 0:
                    setLooping2(64);
                    setState(2);
                    setButton(0, 2, 3);
                    break;
                case 1:
                    if (!player.isMoving() && !player.isAttacking()) {
                        setLooping2(128);
                        setState(4);
                    }
                    break;
                case 2:
                    setLooping2(4096);
                    setMode(3);
                    break;
                case 3:
                    setMode(0);
                    setButton(3, 2, 3);
                    break;
                case 4:
                    if (!player.isMoving() && !player.isAttacking()) {
                        player.activate();
                    }
                    break;
            }
        }
    }

    private static boolean hasFlag(int bit) {
        if ((activeFlags3 & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    private static boolean hasStatusBit(int bit) {
        if ((player.statusWords[10] & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Only bits 0 to 28 are searched. 12 gives 2, and a value with none of these bits set gives
     * Integer.MIN_VALUE.
     */
    static int lowestBitIndex(int value) {
        int bit;
        for (bit = 0; bit < 29; bit++) {
            if ((value & 1 << bit) != 0) {
                // Return the index of the lowest set bit
                return bit;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Indices of 29 and above give Integer.MIN_VALUE, matching lowestBitIndex.
     */
    static int bitMask(int index) {
        if (index < 29) {
            // "1 << 0" = 1
            // "1 << 1" = 2. Etc.
            return (1 << index);
        } else {
            return Integer.MIN_VALUE;
        }
    }

    private static void movePauseCursor(int step) {
        // Adding the length before the modulo keeps the result non-negative, so a step of -1 from
        // 0 gives 3. This holds for steps down to -length.
        keyIndex = ((keyIndex + step) + keyCodes.length) % keyCodes.length;
    }

    private static void clearBit(int bit) {
        inputTimer = (inputTimer & ~(1 << bit));
    }

    // Draws the item at once if it fits, otherwise scrolls two copies of it through the clip area
    private static void drawClipped(Painter painter, Item item, int x, int y, int x2, int maxWidth, Object image, int align) {
        Assets.useBuffer(image);
        int width;
        negWidth = -(width = Assets.measureItem(item));
        if (width <= maxWidth) {
            Assets.drawItem(item, x, y, align);
            return;
        }
        if (scrollOffset == 0) {
            // Runs on the first scroll, while scrollOffset is still 0, so the second copy starts
            // one gap behind the first. For a width of 100, negWidth is -100 and scrollOffsetAlt
            // becomes 0 + 100 + 80 = 180.
            scrollOffsetAlt = ((scrollOffset - negWidth) + 80);
        }
        if (scrollOffset > negWidth) {
            scrollOffset -= 2;
        } else {
            scrollOffset = ((scrollOffsetAlt - negWidth) + 80);
        }
        if (scrollOffsetAlt > negWidth) {
            scrollOffsetAlt -= 2;
        } else {
            scrollOffsetAlt = ((scrollOffset - negWidth) + 80);
        }
        int[] saved;
        (saved = new int[4])[0] = painter.getX();
        saved[1] = painter.getY();
        saved[2] = painter.getWidth();
        saved[3] = painter.getHeight();
        painter.setClip(x2, 0, maxWidth, Config.screenHeight);
        Assets.drawItem(item, x2 + scrollOffset, y, 4);
        Assets.drawItem(item, x2 + scrollOffsetAlt, y, 4);
        painter.setClip(saved[0], saved[1], saved[2], saved[3]);
    }

    private static void drawPanel(Painter painter) {
        Assets.useBuffer(normalImage);
        int infoX = Config.screenWidth - 10;
        centerX = Config.screenWidth >> 1;
        drawY = 25 + sprites[15].getFrameHeight(2, 0);
        drawY = drawY + 3;
        drawSprite(304 + menuPage, centerX, drawY, 1);
        int innerX = infoX - 10;
        drawY = drawY + 42;
        Tile sp = sprites[15];
        int frameHeight = sp.getFrameWidth(9);
        int halfHeight = sp.getFrameWidth(25);
        Tile.setRenderer(painter);
        Assets.useBuffer(normalImage);
        drawRow(painter, -1425931774, 5, drawY - 5, infoX, lineHeight - 5);
        drawSprite(430, 15, drawY - 2, 4);
        centerX += halfHeight << 1;
        // Counts filled markers. At most 3 are drawn: flags 0 to 2 use frame 25, 3 to 5 use frame
        // 26 and 6 to 7 use frame 27.
        int lock = 0;
        for (int i = 0; i < 3; i++) {
            sp.drawFrame(30, centerX + (halfHeight + 1) * i + 2, drawY - 1, 0);
        }
        for (int i = 0; i < 8; i++) {
            if (flags[i]) {
                if (i < 3) {
                    sp.drawFrame(25, centerX + (halfHeight + 1) * lock, drawY - 1, 0);
                } else if (i >= 3 && i < 6) {
                    sp.drawFrame(26, centerX + (halfHeight + 1) * lock, drawY - 1, 0);
                } else if (i >= 6 && i < 8) {
                    sp.drawFrame(27, centerX + (halfHeight + 1) * lock, drawY - 1, 0);
                }
                ++lock;
            }
            if (lock >= 3) {
                break;
            }
        }
        drawY = drawY + 34;
        Assets.useBuffer(dataObjectB);
        lineHeight = 27;
        int extraOffset = Metrics2.extraOffset - drawY;
        gridStep = 34;
        gridCount = choiceCount;
        gridTop = drawY - 10;
        // Rows of 34 px that fit above Metrics2.extraOffset, capped at choiceCount. With
        // extraOffset 300 and drawY 130, 170 / 34 = 5 rows. Rows index iconIds, so choiceScroll +
        // pageOffset must not exceed its 29 entries.
        pageOffset = extraOffset / 34;
        centerX = halfHeight + 10 + 10;
        if (pageOffset >= choiceCount) {
            pageOffset = choiceCount;
        }
        if (choiceIndex < choiceCount) {
            for (int i = choiceScroll; i < choiceScroll + pageOffset; i++) {
                Assets.loadItem(iconIds[i], textBuffer);
                Item itemCopy;
                (itemCopy = new Item(textBuffer.getWidth(), 0)).append(textBuffer);
                if (i == 7) {
                    sp.drawAnchored(24, Config.screenWidth >> 1, drawY + 17, 1);
                }
                if (i == choiceIndex) {
                    drawRepeatedTile(painter, 6, drawY - 5, Config.screenWidth - 12);
                    drawClipped(painter, itemCopy, centerX, drawY - 2 + 1, centerX, infoX - (10 + (halfHeight << 1)), normalImage, 4);
                } else {
                    drawRow(painter, 855638016, 5, drawY - 5, infoX, lineHeight - 5);
                    Assets.useBuffer(dataObjectB);
                    int[] saved = new int[4];
                    saved[0] = painter.getX();
                    saved[1] = painter.getY();
                    saved[2] = painter.getWidth();
                    saved[3] = painter.getHeight();
                    painter.setClip(centerX, drawY, innerX - (halfHeight << 2), 17);
                    Assets.drawItem(itemCopy, centerX, drawY - 2 + 1, 4);
                    painter.setClip(saved[0], saved[1], saved[2], saved[3]);
                }
                if (i < 8 && hasFlag(i)) {
                    if (i < 3) {
                        sp.drawFrame(25, 10 + (frameHeight >> 1), drawY - 1, 0);
                    } else if (i >= 3 && i < 6) {
                        sp.drawFrame(26, 10 + (frameHeight >> 1), drawY - 1, 0);
                    } else if (i >= 6 && i < 8) {
                        sp.drawFrame(27, 10 + (frameHeight >> 1), drawY - 1, 0);
                    }
                } else if (i >= 8 && hasFlag(i)) {
                    sp.drawFrame(29, 10 + (frameHeight >> 1), drawY - 1, 0);
                } else if (!hasFlag(i)) {
                    sp.drawFrame(28, 10 + (frameHeight >> 1), drawY - 1, 0);
                }
                if (i < 8) {
                    if (hasFlag(i)) {
                        sp.drawFrame(31, innerX - (frameHeight >> 1) + 2, drawY - 1, 0);
                    }
                    if (i < slotLimit && !flags[i]) {
                        if (checkedCount != 3 && (i >= availableIds.length || hasStatusBit(availableIds[i]))) {
                            if (hasFlag(i)) {
                                sp.drawFrame(30, innerX - (frameHeight >> 1) + 2, drawY - 1, 0);
                            } else {
                                sp.drawFrame(23, innerX - (frameHeight >> 1) + 2, drawY - 1, 0);
                            }
                        } else {
                            sp.drawFrame(23, innerX - (frameHeight >> 1) + 2, drawY - 1, 0);
                        }
                    }
                }
                drawY = drawY + 34;
            }
        }
        // Arrows appear only when some choices do not fit on the page.
        if (pageOffset < choiceCount) {
            drawNavigationArrows(painter);
        }
        Assets.useBuffer(normalImage);
        // The hint shows only for an unlocked choice among the first 8 when the selection mode
        // allows it: mode 1 when not yet flagged, mode 2 always, mode 3 when flagged.
        if (!effectsEnabled && choiceIndex < 8 && hasFlag(choiceIndex) &&
                (checkedCount == 1 && !flags[choiceIndex] ||
                        checkedCount == 2 ||
                        checkedCount == 3 && flags[choiceIndex])) {
            Item item = Assets.loadItem(431, null).concat(Assets.loadItem(637, null));
            int textY = Metrics2.extraOffset + 5;
            drawClipped(painter, item, Config.screenWidth >> 1, textY, 10, innerX, normalImage, 1);
        }
        if (effectsEnabled && hasFlag(choiceIndex)) {
            drawMoveList(painter);
        } else if (hasFlag(choiceIndex)) {
            drawSoftKeys(painter, 3, 4);
        } else {
            drawSoftKeys(painter, -1, 4);
        }
    }




  public static final short[] animFrames = {
    460,
    465,
    461,
    462,
    463,
    464,
    466,
    466,
    466,
    467,
    468,
    469,
    470,
    471,
    472,
    473,
    474,
    475,
    476,
    477,
    478,
    479,
    480,
    481,
    482,
    483,
    484,
    485,
    486,
    487,
    488,
    489,
    490,
    491,
    492,
    350,
    493,
    494,
    495,
    496,
    316
  };

  private static boolean[] itemEnabled = {
    true,
    true,
    true,
    true,
    true,
    false,
    true,
    true,
    true,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false,
    false
  };

  private static short[] frameIds = {
    497,
    502,
    498,
    499,
    500,
    501,
    503,
    503,
    503,
    504,
    505,
    506,
    507,
    508,
    509,
    510,
    511,
    512,
    513,
    514,
    515,
    516,
    517,
    518,
    519,
    520,
    521,
    522,
    523,
    524,
    525,
    526,
    490,
    527,
    528,
    529,
    530,
    531,
    532,
    533,
    316
  };



  public static final short[] iconIds = {
    384,
    386,
    387,
    383,
    385,
    389,
    388,
    390,
    391,
    392,
    393,
    394,
    395,
    396,
    398,
    399,
    400,
    401,
    402,
    403,
    404,
    405,
    406,
    534,
    455,
    456,
    458,
    459,
    535
  };

  public static final short[] iconIdsSecond = {
    408,
    410,
    411,
    407,
    409,
    413,
    412,
    414,
    415,
    416,
    417,
    418,
    419,
    420,
    421,
    422,
    423,
    424,
    425,
    426,
    427,
    428,
    429,
    534,
    455,
    456,
    458,
    459,
    535
  };












  private static void drawPartyStats(Painter painter) {
    Tile barTile = sprites[15];
    Tile.setRenderer(painter);

    int panelY = barTile.getFrameHeight(2, 0);
    int barHeight = barTile.getFrameHeight(44, 0);
    int arrowWidth = barTile.getFrameWidth(12);
    int slotHeight = barTile.getFrameHeight(12, 0);
    int segW = barTile.getFrameWidth(9);
    int segH = barTile.getFrameHeight(9, 0);
    // Ten segments, each segW wide plus a 1 px gap. With segW 8 the bar is 90 px, centred on
    // screen.
    int barWidth = (segW + 1) * 10;
    int barX = Config.screenWidth - barWidth >> 1;

    Assets.setFont(dataObjectB);
    int titleHeight = Assets.getFontHeight();
    Assets.setFont(normalImage);
    int textH = Assets.getFontHeight();

    int bottomMenuY = Config.screenHeight - 32 - 5;
    int menuLabelH = titleHeight * 3;
    int panelWidth = Config.screenWidth - 10;
    // Height left for stat rows after the footer (32 + 5), three title lines of description, the
    // arrow strip ((arrowWidth + 10) * 2), two bar rows, the header and the 25 px top margin.
    int innerH =
        Config.screenHeight
            - 32
            - 5
            - menuLabelH
            - (arrowWidth + 10 << 1)
            - barHeight
            - barHeight
            - panelY
            - 25;

    int textOffsetY = barHeight - textH >> 1;
    int promptOffsetY = barHeight - titleHeight >> 1;
    int slotYs = textH + 6 + slotHeight;
    int slotCount;
    // Rows are spaced evenly. Leftover height is split over slotCount + 1 gaps, above, between and
    // below the rows, one row for each of the three stats that fits.
    // If innerH < slotYs there are no rows.
    int gapCount = (slotCount = Math.min(3, innerH / slotYs)) + 1;
    int slotH = (innerH - slotCount * slotYs) / gapCount;

    int slotOffetY = slotHeight - segH >> 1;

    int leftArrowX = barX - 2;
    int rightArrowX = barX + barWidth + 2;
    int centerMarkerX = Config.screenWidth >> 1;

    // The 25 px top margin is added only after innerH, which already subtracts it.
    panelY += 25;
    drawSprite(304 + menuPage, centerMarkerX, panelY + textOffsetY, 1);

    int titleY = panelY + barHeight;

    Assets.setFont(dataObjectB);
    Assets.loadText(333, textBuffer);
    Item item;
    (item = new Item(textBuffer.length() + 60, 0)).append(textBuffer);
    item.append(" = ");
    item.append(barMaxWidth);
    Assets.drawText(item, centerMarkerX, titleY + promptOffsetY, 1);

    int arrwPosY = titleY + barHeight + slotH;
    int selectedLevel = -1;
    for (int i = 0; i < slotCount; i++) {
      int crntActualX = 0;
      int slotsCrrntStat = 0;
      if (i == 0) {
        // Edited and saved values are kept in hundredths. Dividing by 100 gives a level of 0..10,
        // one per bar segment.
        crntActualX = editA / 100;
        slotsCrrntStat = cameraX2 / 100;
      } else if (i == 1) {
        crntActualX = editB / 100;
        slotsCrrntStat = cameraY2 / 100;
      } else if (i == 2) {
        crntActualX = editC / 100;
        slotsCrrntStat = cameraZ / 100;
      }

      if (autoRepeat && i == choiceIndex) {
        selectedLevel = crntActualX;
        drawRow(painter, 1426063360, 5, arrwPosY, panelWidth, slotYs);
        painter.setColor(52709);
        painter.drawLine(5, arrwPosY, 5 + panelWidth, arrwPosY);
        painter.drawLine(5, arrwPosY + slotYs, panelWidth + 5, arrwPosY + slotYs);
        if (crntActualX > 0)
          barTile.drawFrame(8, leftArrowX, arrwPosY + (textH + 5 + (slotHeight >> 1)), 0);
        if (crntActualX < 10)
          barTile.drawFrame(5, rightArrowX, arrwPosY + (textH + 5 + (slotHeight >> 1)), 0);
        painter.setColor(-14063245);
      } else painter.setColor(255467536);

      arrwPosY += 2;
      // stats text
      drawSprite(i + 328, Config.screenWidth >> 1, arrwPosY, 1);

      int barRowY = arrwPosY + (textH + 2);
      painter.drawRect(barX - 1, barRowY + slotOffetY - 1, barWidth + 1, segH + 2);

      for (int k = 0; k < 10; k++) {
        // Segments up to the saved value draw as filled, further ones up to the edited level draw
        // in a second frame while editing, and frame 18 marks the topmost edited segment.
        if (k < slotsCrrntStat) barTile.drawFrame(10, barX + k * (segW + 1), barRowY + slotOffetY, 0);
        else if (k < crntActualX && autoRepeat) barTile.drawFrame(11, barX + k * (segW + 1), barRowY + slotOffetY, 0);
        else barTile.drawFrame(9, barX + k * (segW + 1), barRowY + slotOffetY, 0);

        if (autoRepeat && i == choiceIndex && k == crntActualX - 1)
          barTile.drawFrame(18, barX + k * (segW + 1), barRowY + slotOffetY, 0);
      }

      arrwPosY = barRowY + (slotHeight + 2 + slotH);
    }

    if (autoRepeat) {
      Tile tile = sprites[74];
      int arrowX1;
      int arrowX2 =
          (arrowX1 = (Config.screenWidth - (tile.getFrameWidth(26) << 1) >> 1) - 10)
              + tile.getFrameWidth(26)
              + 10;
      int arrowY = arrwPosY + ((arrowWidth + 10 << 1) - tile.getFrameHeight(26, 0) >> 1);

      if (!effectsEnabled) {
        if (choiceIndex > 0) tile.drawFrame(26, arrowX1, arrowY, 0);

        if (choiceIndex < choiceCount - 1) tile.drawFrame(28, arrowX2, arrowY, 0);
      }

      int descY = bottomMenuY - menuLabelH;

      if (selectedLevel > 0) {
        // Each of the three stats has consecutive description texts per level, starting at its
        // headerIds entry. Stat 1 at level 4 gives 373 + 3 = 376. choiceIndex must stay below 3
        // here.
        Assets.loadText(headerIds[choiceIndex] + selectedLevel - 1, textBuffer);
        frameSpeeds = Assets.wrapText(textBuffer, panelWidth - 5 * 2);
        // The current clip is saved and restored so the wrapped description cannot draw outside
        // its box.
        int[] clipI = new int[4];
        clipI[0] = painter.getX();
        clipI[1] = painter.getY();
        clipI[2] = painter.getWidth();
        clipI[3] = painter.getHeight();
        painter.setClip(5, descY, panelWidth, menuLabelH);
        painter.setColor(1846318);
        painter.drawRect(5, descY, panelWidth, menuLabelH);
        Assets.drawWrappedText(textBuffer, frameSpeeds, 1, frameSpeeds[0], 10, descY, 0);
        painter.setClip(clipI[0], clipI[1], clipI[2], clipI[3]);
      }

      if (!effectsEnabled) drawSoftKeys(painter, 5, 6);

    } else {
      // the hint blinks while flag 0x80000 is set
      Object font =
          (activeFlags & 0x8_0000) != 0 && frameCount2 % 5L < 3L ? dataObjectE : normalImage;

      if (!effectsEnabled) {
        drawClipped(
            painter,
            Assets.loadText(334, null).concat(Assets.loadText(637, null)),
            Config.screenWidth >> 1,
            bottomMenuY - barHeight + textOffsetY,
            10,
            panelWidth - 10 - 5,
            font,
            1);

        drawSoftKeys(painter, 3, 4);
      }
    }

    if (effectsEnabled) drawMoveList(painter);
  }

  private static void drawSummaryTab(Painter painter) {
    Assets.setFont(normalImage);

    int panelWidth = Config.screenWidth - 10;
    centerX = Config.screenWidth >> 1;
    drawY = 25 + sprites[15].getFrameHeight(2, 0) + 3;
    int arrowX = panelWidth - sprites[15].getFrameWidth(12);
    int upArrowY = drawY + 17;
    int downArrowY = Metrics2.footerY;

    drawSprite(304 + menuPage, centerX, drawY, 1);

    drawY += 17;

    if (hitFlags[0] == 1) {
      Tile tile = sprites[15];

      Tile.setRenderer(painter);

      if (scrollFirstLine > 1) tile.drawFrame(12, arrowX, upArrowY, 0);

      if (scrollFirstLine + scrollVisibleLines - 1 < scrollLineCount) tile.drawFrame(13, arrowX, downArrowY, 0);

      // Drawn only when the first hitFlags triple is active. visibleMin counts from 1.
      drawScrollText(20, drawY + 10, Metrics2.footerY - 65 - 34, Metrics2.footerY - 65 - 34, 4);
    }

    drawSoftKeys(painter, -1, 4);
  }

  private static void selectPreviousPage() {
    if (autoRepeat || flagC) return;

    clearBit(lastMenuPage);
    clearInputState(0);
    // Pages run 0..4 and wrap 0 to 4. The step is taken from lastMenuPage, which must equal
    // menuPage here.
    if (menuPage > 0) menuPage = lastMenuPage - 1;
    else if (menuPage == 0) menuPage = 4;
    lastMenuPage = menuPage;
    refreshPageItems();
    // A new page's text starts at its top with no scroll range until it is laid out again.
    innerScroll = 0;
    firstLine = -1;
    innerScrollMax = 0;
    effectsEnabled = false;
  }

  private static void selectNextPage() {
    if (autoRepeat || flagC) return;

    clearBit(lastMenuPage);
    clearInputState(0);
    // Wraps 4 to 0, with the same reliance on lastMenuPage as in selectPreviousPage.
    if (menuPage < 4) menuPage = lastMenuPage + 1;
    else if (menuPage == 4) menuPage = 0;
    lastMenuPage = menuPage;
    refreshPageItems();
    innerScroll = 0;
    firstLine = -1;
    innerScrollMax = 0;
    effectsEnabled = false;
  }

  private static void handleCursorInput() {
    updateInfoScreen();

    // While this key is pressed, the selection keys are ignored for the tick.
    if (wasPressed(4112)) return;

    if (wasPressed(32770)) {
      // The selection is clamped to 0..choiceCount-1.
      if (choiceIndex >= (choiceCount - 1)) choiceIndex = (choiceCount - 1);
      else choiceIndex++;
    } else if (wasPressed(513)) {
      if (choiceIndex > 0) choiceIndex--;
      else choiceIndex = 0;
    } else if (wasPressed(8912960)) {
      clearFlagBit(4);

      if (pendingMenu == 13) setFlagBit(2);

      if (player.params[2] == 18) {
        player.setAction(7);
        clearFlagBit(0);
      }

      isAnimating = false;
      inputTimer = 0;
    }
  }

  private static void drawMoveList(Painter painter) {
    int textId1 = -1;
    int textId2 = -1;

    switch (menuPage) {
      case 0:
        textId1 = -1;
        textId2 = -1;
        break;

      case 1:
        // On page 1, choiceIndex is a position in availableIndices, not an item index.
        textId1 = animFrames[availableIndices[choiceIndex]];
        textId2 = frameIds[availableIndices[choiceIndex]];
        break;

      case 2:
        textId1 = choiceTable[choiceIndex][0];
        textId2 = choiceTable[choiceIndex][1];
        break;

      case 3:
        textId1 = 307;
        textId2 = 624;
        break;

      case 4:
        textId1 = iconIds[choiceIndex];
        textId2 = iconIdsSecond[choiceIndex];
        break;

      default:
        break;
    }

    Assets.setFont(normalImage);

    int panelWidth = Config.screenWidth - (5 + 5);
    centerX = Config.screenWidth >> 1;

    drawY = 25 + sprites[15].getFrameHeight(2, 0) + 5;

    drawY += 34;

    int startY = drawY;

    int scrollBarHeight = (Config.screenHeight >> 1) + (Config.screenHeight >> 4);

    painter.setColor(1846318);
    painter.drawRect(9, drawY - 5, panelWidth - 8, scrollBarHeight);
    painter.setColor(0);
    painter.fillRect(9, drawY - 5, panelWidth - 8, scrollBarHeight);
    Assets.setFont(backBuffer);

    lineHeight = 22;

    if (textId1 != -1) {
      drawY += 5;

      int maxW = Config.screenWidth - 10 - 30;
      drawClipped(painter, Assets.loadText(textId1, textBuffer), 20, drawY, 20, maxW, backBuffer, 4);
      Assets.setFont(dataObjectB);
    }

    drawY += lineHeight;
    if (textId2 != -1) {
      Assets.loadText(textId2, textBuffer);
      Item substr;

      // Extra room for the appended count/item pairs.
      if (menuPage == 2) substr = new Item(textBuffer.length() + 300, textBuffer.getFlags());
      else substr = new Item(textBuffer.length(), textBuffer.getFlags());

      substr.append(textBuffer);

      if (menuPage == 2) {
        // the rest of the row holds pairs of count and item index
        for (int j = 3; j < choiceTable[choiceIndex].length; j++) {
          substr.append("|  ");
          substr.append(choiceTable[choiceIndex][j]);
          substr.append("X ");
          j++;
          Assets.loadText(animFrames[choiceTable[choiceIndex][j]], textBuffer);
          substr.append(textBuffer);
        }
      }

      short[] lineOffsets;
      int linesPerRow;

      // Index 0 of the wrap result is the line count. At 17 px per line, text taller than the box
      // is paged: linesPerRow = height / 19 and innerScrollMax = (lines - 1) / linesPerRow. For a
      // 300 px box and 40 lines that gives 15 lines per page and pages 0..2, and the last page
      // shows the 10 left; 30 lines give pages 0..1, the last one full.
      if ((lineOffsets = Assets.wrapText(substr, panelWidth - 20 - 10))[0] * 17 > scrollBarHeight) {
        linesPerRow = scrollBarHeight / 19;
        innerScrollMax = (lineOffsets[0] - 1) / linesPerRow;

        // firstLine is 1-based, so page 1 of 15-line pages starts at line 16.
        firstLine = innerScroll * linesPerRow + 1;

        if (innerScroll == innerScrollMax) linesPerRow = (lineOffsets[0] - 1) % linesPerRow + 1;
      } else {
        linesPerRow = lineOffsets[0];
        firstLine = innerScroll * linesPerRow + 1;
      }

      Assets.drawWrappedText(substr, lineOffsets, firstLine, linesPerRow, 20, drawY, 0);

      int lines = lineOffsets[0] * 17;
      drawY += lines;

      if (innerScrollMax > 0) {
        painter.drawRect(panelWidth - 10, startY + 10, 10, scrollBarHeight - 30);

        // The thumb height is the track split evenly over innerScrollMax + 1 pages, and it sits
        // innerScroll thumbs down the track.
        rowHeight = (scrollBarHeight - 30) / (innerScrollMax + 1);

        painter.setColor(1846318);
        painter.drawRect(panelWidth - 9, startY + 11 + rowHeight * innerScroll, 8, rowHeight - 2);

        int bottomY = startY + scrollBarHeight - 20;

        hitX = panelWidth - 10 - 10;
        hitY = startY - 10;
        hitEnd = startY + scrollBarHeight - 20 - 10;

        if (arrowDirection != -1) {
          painter.setColor(0);

          if (arrowDirection == 0) {
            int by = startY + scrollBarHeight - 20;
            painter.drawLine(panelWidth - 10, by + 2, panelWidth, by + 2);
            painter.drawLine((panelWidth + panelWidth - 10) / 2, by + 11, panelWidth - 10, by + 2);
            painter.drawLine((panelWidth + panelWidth - 10) / 2, by + 11, panelWidth, by + 2);

            // The pressed-arrow highlight lasts one drawn frame, because the direction resets to
            // -1 right after drawing.
            arrowDirection = -1;
          } else if (arrowDirection == 1) {
            painter.drawLine(
                (panelWidth + panelWidth - 10) / 2, startY - 2, panelWidth - 10, startY + 10 - 3);
            painter.drawLine(panelWidth - 10, startY + 10 - 3, panelWidth, startY + 10 - 3);
            painter.drawLine(
                (panelWidth + panelWidth - 10) / 2, startY - 2, panelWidth, startY + 10 - 3);

            arrowDirection = -1;
          }
        } else {

          painter.setColor(0);

          painter.fillTriangle(
              (panelWidth + panelWidth - 10) / 2,
              startY - 2,
              panelWidth,
              startY + 10 - 3,
              panelWidth - 10,
              startY + 10 - 3);

          painter.fillTriangle(
              panelWidth - 10,
              bottomY + 2,
              (panelWidth + panelWidth - 10) / 2,
              bottomY + 11,
              panelWidth,
              bottomY + 2);
        }
      }
    }

    drawSoftKeys(painter, -1, 4);
  }

  private static void drawNavigationArrows(Painter painter) {
    // Arrows show only while pageOffset is below choiceCount.
    if (pageOffset < choiceCount) {
      Tile pr = sprites[15];
      Tile tile = sprites[74];
      Tile.setRenderer(painter);

      int arrowX1;
      int arrowX2 =
          (arrowX1 = (Config.screenWidth - (tile.getFrameWidth(26) << 1) >> 1) - 10)
              + tile.getFrameWidth(26)
              + 10;
      int arrowY = Metrics2.footerY - (pr.getFrameWidth(44) << 1);

      if (!effectsEnabled) {
        if (choiceIndex > 0) tile.drawFrame(26, arrowX1, arrowY, 0);

        if (choiceIndex < choiceCount - 1) tile.drawFrame(28, arrowX2, arrowY, 0);
      }
    }
  }

  private static void refreshPageItems() {
    clearBit(lastMenuPage);

    switch (menuPage) {
      case 0:
        {
          int width = 20;
          Item lastItem = null;
          for (int i = 0; i < 2; i++) {
            // hitFlags holds two triples: a flag that must be 1, then a text id that must not be
            // -1. The first pass only sizes the buffer, and the base width of 20 covers the "||"
            // and "|||" separators.
            int slot = i * 3;
            if (hitFlags[slot] == 1 && hitFlags[slot + 1] != -1) {
              Item tempTag;
              if (i == 0) tempTag = Assets.loadText(313, null);
              else tempTag = Assets.loadText(314, null);

              int tagEnd = width + tempTag.length();
              lastItem = Assets.loadText(hitFlags[slot + 1], null);
              width = tagEnd + lastItem.length();
            }
          }

          Item substr = null;
          if (lastItem != null) substr = new Item(width, lastItem.getFlags());

          for (int i = 0; i < 2; i++) {
            int slot = i * 3;
            if (hitFlags[slot] == 1 && hitFlags[slot + 1] != -1) {
              if (i == 0) substr.append(Assets.loadText(313, null));
              else substr.append(Assets.loadText(314, null));

              substr.append("||");
              substr.append(Assets.loadText(hitFlags[slot + 1], null));

              if (i == 0) substr.append("|||");
            }
          }

          // With no entries, no buffer is built and the page gets no scroll text.
          if (substr != null) {
            setScrollText(substr, Config.screenWidth - 40, Metrics2.footerY - 65 - 34);
            return;
          }
          break;
        }

      case 1:
        choiceIndex = 0;
        choiceScroll = 0;
        buildAvailableList();
        return;

      case 2:
        choiceIndex = 0;
        choiceScroll = 0;
        choiceCount = choiceTable.length;
        return;

      case 3:
        choiceIndex = 0;
        choiceScroll = 0;

        break;

      case 4:
        {
          choiceIndex = 0;
          choiceScroll = 0;
          slotLimit = 8;
          int actualMaxGates = 0;
          // availableIds is the compact list of set ids among 0..22, but choiceCount stays 23
          // either way.
          for (int i = 0; i < 23; i++) {
            if (hasFlag(i)) actualMaxGates++;
          }
          int k = 0;
          int[] acGa = new int[23];
          for (int i = 0; i < 23; i++) {
            if (hasFlag(i)) {
              acGa[k] = i;
              k++;
            }
          }

          availableIds = new int[actualMaxGates];
          for (int i = 0; i < actualMaxGates; i++) availableIds[i] = acGa[i];

          flags = new boolean[8];

          choiceCount = 23;

          checkedCount = 0;

          for (int i = 0; i < flags.length; i++) flags[i] = false;

          // gateFlags values index flags, so they must be below 8. With none set, gate 0 is
          // selected by default so at least one is always checked.
          for (int i = 0; i < gateFlags.length; i++) {
            if (hasFlag(gateFlags[i]) && gateFlags[i] != -1) {
              flags[gateFlags[i]] = true;
              checkedCount++;
            }
          }

          if (checkedCount == 0) {
            gateFlags[0] = 0;
            checkedCount = 1;
            flags[gateFlags[0]] = true;
            return;
          }
          break;
        }

      default:
        break;
    }
  }

  /**
   * Writes and reads must keep the same order of four ints, or every field after a mismatch loads
   * shifted.
   */
  private static void saveOrLoadState(DataStream DAT, boolean b) {
    if (b) {
      DAT.writeInt(cameraX2);
      DAT.writeInt(cameraY2);
      DAT.writeInt(cameraZ);
      DAT.writeInt(barMaxWidth);
    } else {
      cameraX2 = DAT.readInt();
      cameraY2 = DAT.readInt();
      cameraZ = DAT.readInt();
      barMaxWidth = DAT.readInt();
    }
  }

  private static void activateMenuItem(int index) {
    boolean updateAmnt = false;
    boolean handled = false;
    switch (index) {
      case 0:
        setMode(3);
        handled = true;
        break;

      case 1:
        spawnItem();
        updateAmnt = true;
        handled = true;
        break;

      case 2:
        player.stats[3] = 100 + 25;
        player.stats[5] = 1;
        updateAmnt = true;
        handled = true;
        break;

      case 3:
        addHintEvent(0x0_0100);
        player.params[11] = 300;
        // Duration 300, raised to 400 when cameraZ is at least 200 and to 500 when it is at least
        // 300.
        if (cameraZ >= 300) player.params[11] += 200;
        else if (cameraZ >= 200) player.params[11] += 100;
        updateAmnt = true;
        handled = true;
        break;

      case 4:
        // Consumed, but handled stays false, so the menu stays open.
        player.reset();
        updateAmnt = true;
        break;

      case 6:
        // Adds 10 to the second stat, or starts it from the first stat + 10. The & 0xFF compare
        // catches sums that wrapped past 127 in the byte cast, and caps the value at 125. The menu
        // closes only when the cap was hit.
        if (player.stats[5] == 1) player.stats[3] += 10;
        else player.stats[3] = (byte) (player.stats[2] + 10);
        if ((player.stats[3] & 0xFF) > 125) {
          player.stats[3] = 100 + 25;
          handled = true;
        }
        player.stats[5] = 1;
        // This item consumes itself here and turns updateAmnt off, so the shared block below
        // neither decrements it twice nor spawns the pickup sprite.
        addItem(index, -1);
        updateAmnt = false;
        break;

      default:
        break;
    }

    if (updateAmnt) {
      Actor obj2;
      addItem(index, -1);
      (obj2 = createActor(13)).place(player.x, player.y - 37, 10, animFrames[index]);
      obj2.setMotion(-1, 2, 1);
      addEntity(obj2);
    }

    // Closing runs only on screen state 14. These are the same steps as the confirm-key branch of
    // handleCursorInput.
    if (handled && screenState == 14) {
      clearFlagBit(4);
      if (pendingMenu == 13) setFlagBit(2);

      if (player.params[2] == 18) {
        player.setAction(7);
        clearFlagBit(0);
      }

      isAnimating = false;
      clearInputState(0);
    }
  }

  private static boolean isMenuItemEnabled(int ID) {
    switch (ID) {
      case 0:
        if (gameMode != 0 || player.isBlocked() || player.isBusy() || Actor.isLocked())
          return false;
        break;

      case 1:
        if (gameMode != 1 && gameMode != 2) break;
        return false;

      case 2:
        if (player.stats[2] == 100 + 25) return false;

        if (player.stats[5] == 1 && player.stats[3] > player.stats[2]) return false;
        break;

      case 3:
        if (player.isBoosted()) return false;
        break;

      case 4:
        if ((sprites[68].flags & 0x1000) == 0 || player.isBusy() || player.isBlocked()) return false;
        break;

      case 6:
        if (player.stats[2] >= 100 + 25 || player.stats[3] >= 100 + 25) return false;
        break;

      default:
        break;
    }

    // Items that pass the checks above are still gated by this table, where 5 and 9..40 are always
    // off.
    return itemEnabled[ID];
  }

  private static void buildAvailableList() {
    int count = 0;
    int[] available = new int[41];

    for (int i = 0; i < 41; i++) {
      // Skips items with no stock (count 0 or negative) and always skips index 40.
      if (itemCounts[i] <= 0 || animFrames[i] == -1 || i == 40) continue;

      else {
        available[count] = i;
        count++;
      }
    }

    listLength = count;
    choiceCount = listLength;
    availableIndices = null;
    availableIndices = new int[listLength];

    for (int i = 0; i < listLength; i++) availableIndices[i] = available[i];
  }







    /**
     * 初始化关卡道具数量
     */
    private static void initLevel(int levelNum) {
        cameraX2 = 0;
        cameraY2 = 0;
        cameraZ = 0;

        barMaxWidth = 0;

        // Clear all item counts
        clearBytes(itemCounts);

        // Give starting items
        itemCounts[2] = 1;
        itemCounts[3] = 1;
        itemCounts[5] = 2;
        itemCounts[23] = 1;
        itemCounts[25] = 1;
        itemCounts[26] = 1;
        itemCounts[28] = 1;
        itemCounts[29] = 1;
        itemCounts[38] = 1;
        itemCounts[39] = 1;
        itemCounts[0] = 1;
        itemCounts[11] = 3;
        itemCounts[16] = 2;
        itemCounts[19] = 2;
        itemCounts[37] = 1;

        // Add level-based items as (index, amount) pairs; -1 marks an unused slot
        byte[] itemRewards = layoutTable[levelNum];
        // Reward rows must have even length; indices must fall within the 41 item slots.
        for (int i = 0; i < itemRewards.length; i += 2) {
            if (itemRewards[i] != -1) {
                // Counts are bytes, so a total above 127 wraps.
                itemCounts[itemRewards[i]] += itemRewards[i + 1];
            }
        }

        // 300 per level, capped at 1200
        barMaxWidth = levelNum * 300;
        // Level 3 gives 900; level 4 and above reach the cap.
        if (barMaxWidth > 1200)
            barMaxWidth = 1200;
    }













    private static void beginTransition(boolean instant, int nextState)
    {
        pendingState = nextState;
        fadeInverted = true;
        // An instant switch skips the wait ticks and clears flag bit 2; otherwise ten busy ticks
        // run and the loaded flag is set.
        if(instant)
        {
            busyTicks = 0;
            clearFlagBit(2);
            transitionMode = 1;
        } else
        {
            busyTicks = 10;
            loaded = true;
            transitionMode = 2;
        }
        setState2(26);
    }

    /**
     * Draws a label with its value on one row and returns the y position of the next row,
     * or the given position unchanged when the row is skipped.
     */
    private static int drawTextLine(int baseX, int labelId, Item text, int progress)
    {
        if(bestProgress < progress)
            bestProgress = progress;
        if(progress < 0)
            return baseX;
        Assets.loadString(labelId, textBuffer);
            frameSpeeds = Assets.wrapText(textBuffer, TextLayout.maxWidth);
        // The first entry of the wrap result is the line count, so the row height is lines times
        // line height; two lines of 12 pixels give 24, and the next row starts 35 below.
        int width = frameSpeeds[0];
            width *= Assets.fontHeight();
        // Rows must end above the bottom border band, which starts 58 pixels from the screen
        // bottom; a row that does not fit is skipped and the same y is handed to the next row.
        if(baseX + width + 11 > Screen.height - 58)
            return baseX;
        Assets.drawLines(
            textBuffer,
            frameSpeeds,
            1,
            frameSpeeds[0],
            20,
            baseX,
            4
        );
        Assets.drawText(text,
                Screen.width - 20,
                baseX + (width - Assets.fontHeight() >> 1),
                8);
        // Only rows actually drawn update this, so after a skipped row it trails bestProgress.
        cursorY3 = progress;
        return baseX + width + 11;
    }

    /**
     * Draws the level summary: elapsed time, count and percentage
     */
    private static void drawLevelSummary(final Painter aq1)
    {
        final Tile sprite = sprites[2];
        aq1.setColor(0);
        aq1.fillRect(0, 0, Screen.width, Screen.height);
        drawRow(aq1, 0xa0000000, 0, 58, Screen.width, Screen.height - 116);
        sprite.drawFrame(4, Screen.width >> 1, 58, 0);
        sprite.drawFrame(4, Screen.width >> 1, Screen.height - 58, 0);
        // This marker shows only when the highest-progress row asked for was not drawn, for lack
        // of room.
        if(cursorY3 != bestProgress)
                sprites[2].drawFrame(2, Screen.width >> 1, Screen.height - 58 + 10, 0);
        Assets.setFont(normalImage);
        // Level entries sit nine to a level, and the fifth-offset entry holds the title text id.
        Assets.loadString(frameTable[currentLevel * 9 + 5], textBuffer);
        Assets.setFont(normalImage);
            frameSpeeds = Assets.wrapText(textBuffer, Screen.width);
        Assets.drawLines(textBuffer, frameSpeeds, 1, frameSpeeds[0], Screen.width >> 1,10, 1);
        drawSprite(0x21b, Screen.width >> 1, 61, 1);
        Assets.setFont(backBuffer);
        final StringBuffer timeText = new StringBuffer();
        int i1;
        // Hours appear only when nonzero: 3725000 ms gives "01:02:05", while 125000 ms gives
        // "02:05".
        if((i1 = elapsedMillis / 3600000) != 0)
        if(i1 < 10) timeText.append('0').append(i1).append(':'); else timeText.append(i1).append(':');
        int j1;
        if((j1 = (elapsedMillis - i1 * 3600000) / 60000) >= 0)
        if(j1 < 10) timeText.append('0').append(j1).append(':'); else timeText.append(j1).append(':');
        int k1;
        if((k1 = (elapsedMillis - i1 * 3600000 - j1 * 60000) / 1000) < 10) timeText.append('0').append(k1); else timeText.append(k1);
        // Rows chain downward from y 92; each call returns where the next row begins.
        int x = drawTextLine(
                drawTextLine(
                        92,
                        300,
                        new Item(timeText.toString()),
                        0
                ),
                541,
                new Item(String.valueOf(itemCount)),
                1
        );
        int p = 0;
        // With no actions the percentage stays 0 instead of dividing by zero; the result is then
        // clamped to 0..100.
        if(actionCounter > 0)
            p = buildMode * 100 / actionCounter;
        if(p >= 100){
            p = 100;
        }else if(p <= 0){
            p = 0;
        }
        drawTextLine(x, 540, new Item(String.valueOf(p)), 2);
        drawSoftKeys(aq1, 11, -1);
    }

    private static void updateLoading() {
        int i1;
        int j1;
        try {
            if (lastCursorX == 0) {
                    // Integer.MIN_VALUE marks that no cell is active yet, so there is nothing to
                    // leave or save on the first load.
                    if (currentCellIndex != Integer.MIN_VALUE) {
                        removeAllPending();
                        saveGameState(true);
                    }
                currentCellIndex = targetDoor;
                clearState();
                loadCounter = 5;
            }
            else if (lastCursorX == 1) {
                try {
                    ResourceReader dataInputStream = new ResourceReader(targetCell);
                    currentTileSet = tileMapData[dataInputStream.read()];
                    // Counts and map sizes are single unsigned bytes, so each is 0..255.
                    tileTypeCount = (dataInputStream.read() & 0xff);
                    tileData = new short[tileTypeCount];
                    for (j1 = 0; j1 < tileTypeCount; j1++) {
                        tileData[j1] = dataInputStream.readInt16();
                    }
                    mapCols = (dataInputStream.read() & 0xff);
                    mapHeightTiles = (dataInputStream.read() & 0xff);

                    mapTileCount = (mapCols * mapHeightTiles);
                    // Tiles are 40 pixels square; maxScrollX and maxScrollY become the largest
                    // scroll offsets, the map size minus the view size.
                    mapPixelWidth = (mapCols * 40);
                    gateOrigin = (mapHeightTiles * 40);
                    maxScrollX = (mapPixelWidth - Screen.viewWidth);
                    maxScrollY = (gateOrigin - Screen.viewHeight);

                    // Read the flat tile cell array
                    mapData = ResourceUtil.readBytes(dataInputStream, mapTileCount << 1, new byte[mapTileCount << 1]);

                    // Allocate and clear the bit mask
                    blockedStride = mapCols << 2;
                    mapHeight = mapHeightTiles << 2;
                    blockedMask = new byte[blockedStride * mapHeight];
                    clearBytes(blockedMask);
                    dataInputStream.close();
                }
                catch (Exception exception) {
                    System.out.println(new StringBuffer().append("LoadTileMap:").append(exception).toString());
                    exception.printStackTrace();
                }
                // Progress advances even when the tile map failed to load, since the exception is
                // only logged.
                loadCounter = 10;
            }
            else if (lastCursorX == 2) {
                loadEntities(targetEntry);
                prepareLoading(2);
                loadCounter = 15;
            }
            else if (lastCursorX < 3 + loadSteps) {
                loadNextAsset();
                // Spreads 15..95 over the extra steps; with loadSteps 4, steps 3 to 6 give 15, 35,
                // 55 and 75.
                loadCounter = 15 + 80 * (lastCursorX - 3) / loadSteps;
            }
            else if (lastCursorX == 3 + loadSteps) {
                for (i1 = 0; i1 < spriteCount; ++i1) {
                    actors[i1].init();
                }
                hintEvents = 0;
                cancelTutorial(-1);
                if (format == 13) {
                    addEntity(player);
                    cursorSprite = createActor(201);
                    addEntity(cursorSprite);
                    bankParty = createActor(202);
                    addEntity(bankParty);
                    followPlayer(true);
                    fillTarget = 0;
                    fillCurrent = 0;
                    clearFlagBit(9);
                    if (currentCellIndex != Integer.MIN_VALUE) {
                        saveGameState(false);
                    }
                    if (compatVersion == 0) {
                        accessStore(1, true);
                    }
                    else {
                        transferSnapshot(true);
                    }
                    accessStore(0, true);
                    camera.runFrames();
                    resetPathTarget();
                    computePath();
                }
                else {
                    focusAt(Screen.width / 2, Screen.height / 2);
                }
                loadCounter = 100;
                mapLoaded = false;
            }
            else if (lastCursorX == 4 + loadSteps) {
                // A fade rather than an instant switch hands over to the loaded state.
                beginTransition(false, format);
            }
        }
        catch (Exception exception2) {
            System.out.println(new StringBuffer().append("UpdateHPDHLoading:").append(exception2).toString());
            exception2.printStackTrace();
        }
    }

    /**
     * Draw loading progress bar
     */
    private static void drawLoadingScreen(final Painter aq1) {
        aq1.drawSpriteAt(activeMenu, 0, 0, 0);
        final int barY = Screen.height - 10;
        // With a 240-pixel screen the outline ends at 235, leaving an inner fill of up to 231
        // pixels.
        final int barEnd = Screen.width - 4 - 1;
        Assets.setFont(normalImage);
        drawRow(aq1, 0xa0000000, 2, barY - Assets.fontHeight(), Screen.width, Assets.fontHeight());
        drawSprite(0x126, 2, barY - Assets.fontHeight(), 4);
        aq1.setColor(0xffffffff);
        aq1.drawRect(2, barY, barEnd, 7);
        aq1.setColor(0xffaaaaaa);
        // loadTotal must be nonzero; the bar fills completely when loadCounter equals loadTotal.
        aq1.fillRect(4, barY + 2, (barEnd - 4) * loadCounter / loadTotal, 4);
    }

    /**
     * Ceiling of screenWidth / 40 plus one. For example, a width of 176 gives 6.
     */
    /**
     * itemEnabled, animFrames, frameIds and itemCounts all have 41 entries indexed together.
     */

    /**
     * Menu commands push a dialog level with a pre-increment. dialogKinds has four slots, so the
     * depth can reach 3.
     */
    private static void selectMenuItem(int command) {
        switch (command) {
            case 317:
                dialogKinds[++stackDepth] = 1;
                dialogChoices[stackDepth] = 0;
                rebuildMenuEntries();
                return;
            case 319:
                dialogKinds[++stackDepth] = 2;
                dialogChoices[stackDepth] = 0;
                rebuildMenuEntries();
                return;
            case 320:
                dialogKinds[++stackDepth] = 3;
                dialogChoices[stackDepth] = 0;
                rebuildMenuEntries();
                return;
            case 321:
            case 322:
            case 323:
            case 324:
            case 325:
            case 326:
            case 327:
                {
                    compatVersion = 1;
                    resetLevel();
                    loadGlobalResources();
                    int level;
                    // Commands 321 to 327 map to levels 0 to 6.
                    initLevel(level = 0 + (command - 321));
                    startGate(level);
                    return;
                }
            case 581:
                // Sets dialogClosing so the next back command only cancels it instead of popping a
                // level.
                if (!dialogClosing && !isNotCollected(dialogChoices[stackDepth])) {
                    dialogClosing = true;
                }
                break;
            case 287:
                if (dialogClosing) {
                    dialogClosing = false;
                    return;
                }
                stackDepth--;
                rebuildMenuEntries();
                return;
            case 274:
                compatVersion = 0;
                // Starts level 0 directly only when there is no pending scene and no coins.
                // Otherwise it opens state 8.
                if (pendingScene < 0 && coinCount <= 0) {
                    stopSound();
                    loadGlobalResources();
                    initLevel(0);
                    startGate(0);
                    return;
                }
                setState2(8);
                return;
            case 276:
                setState2(16);
                return;
            case 277:
                setState2(20);
                return;
            case 278:
                {
                    String version;
                    try {
                        version = SDKMIDlet.a("MIDlet-Version").trim();
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append("Initwrap:").append(e).toString());
                        e.printStackTrace();
                        // If the version cannot be read, an empty string is shown instead.
                        version = "";
                    }

                    setScrollText(Assets.getText(303, null).withArg(version), Layout2.textX, Layout2.textY);
                    setState2(24);
                    return;
                }
            case 279:
                stopSound();
                Assets.loadGroup(9);
                adStore.setTitle("mnu");
                setState2(19);
                return;
            case 280:
                setState2(9);
                return;
            case 281:
                compatVersion = 0;
                stopSound();
                loadGlobalResources();
                enterGate(pendingScene);
                return;
            default:
                break;
        }

    }

    /**
     * Width is clamped to the line buffer. Every row reuses the same filled buffer.
     */
    static void drawRow(Painter painter, int color, int x, int y, int width, int height) {
        if (width > Metrics.lineBufferSize) {
            width = Metrics.lineBufferSize;
        }

        fillArray(lineRow, color);

        for (int row = 0; row < height; ++row) {
            painter.drawPixels(lineRow, Metrics.lineBufferSize, x, y + row, width, 1);
        }

    }

    /**
     * Any triangle is reduced to flat-edged ones. After sorting, the middle vertex's row splits
     * the long edge at splitX. The upper part is drawn recursively and the lower part continues in
     * the loop. Example: (0,0),(10,5),(0,10) gives splitX 0 and draws (0,0),(10,5),(0,5) first.
     */
    static void drawTriangle(Painter painter, int color, int x1, int y1, int x2, int y2, int x3, int y3) {
        // Split at the middle vertex until one edge is horizontal, then fill row by row
        while (true) {
            if (y1 == y2) {
                int tmpX = x1;
                x1 = x3;
                y1 = y3;
                x3 = tmpX;
                break;
            }

            if (y1 == y3) {
                int tmpX = x1;
                int tmpY = y1;
                x1 = x2;
                y1 = y2;
                x2 = tmpX;
                y2 = tmpY;
                break;
            }

            if (y2 == y3) {
                break;
            }

            if (y1 < y2) {
                if (y1 < y3) {
                    if (y3 < y2) {
                        int tmpY = y2;
                        int tmpX = x2;
                        x2 = x3;
                        y2 = y3;
                        x3 = tmpX;
                        y3 = tmpY;
                    }
                } else {
                    int tmpX = x1;
                    int tmpY = y1;
                    x1 = x3;
                    y1 = y3;
                    x3 = x2;
                    y3 = y2;
                    x2 = tmpX;
                    y2 = tmpY;
                }
            } else if (y2 < y3) {
                if (y3 < y1) {
                    int tmpX = x1;
                    int tmpY = y1;
                    x1 = x2;
                    y1 = y2;
                    x2 = x3;
                    y2 = y3;
                    x3 = tmpX;
                    y3 = tmpY;
                } else {
                    int tmpX = x1;
                    int tmpY = y1;
                    x1 = x2;
                    y1 = y2;
                    x2 = tmpX;
                    y2 = tmpY;
                }
            } else {
                int tmpX = x1;
                int tmpY = y1;
                x1 = x3;
                y1 = y3;
                x3 = tmpX;
                y3 = tmpY;
            }

            int splitX = x1 + (y2 - y1) * (x3 - x1) / (y3 - y1);
            drawTriangle(painter, color, x1, y1, x2, y2, splitX, y2);
            int nextX = x3;
            int nextY = y3;
            // Starting the lower half one row below the split keeps the shared row from being
            // drawn twice.
            y3 = y2 + 1;
            x3 = splitX;
            y2++;
            y1 = nextY;
            x1 = nextX;
        }

        // Here vertex 1 is the apex and vertices 2 and 3 share a row. Both edges are interpolated
        // from the apex, and the base row is included.
        fillArray(lineRow, color);
        int height;
        if ((height = y2 - y1) == 0) {
            return;
        }

        int step = height < 0 ? -1 : 1;
        int rows = Math.abs(height);
        int dx2 = x2 - x1;
        int dx3 = x3 - x1;

        for (int row = 0; row <= rows; ++row) {
            int offset2 = dx2 * row / rows;
            int offset3;
            int width = Math.abs((offset3 = dx3 * row / rows) - offset2);
            int left = offset2 < offset3 ? offset2 : offset3;
            painter.drawPixels(lineRow, Metrics.lineBufferSize, x1 + left, y1 + row * step, width, 1);
        }
    }

    /**
     * Rectangles are stored as left, top, right, bottom.
     */
    public static int[] setRect(int[] rect, int x, int y, int width, int height) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + width;
        rect[3] = y + height;
        return rect;
    }

    public static void unionRect(int[] result, int[] first, int[] second) {
        result[0] = Math.min(first[0], second[0]);
        result[1] = Math.min(first[1], second[1]);
        result[2] = Math.max(first[2], second[2]);
        result[3] = Math.max(first[3], second[3]);
    }

    public static void inflateRect(int[] result, int[] source) {
        result[0] = source[0] - 3;
        result[1] = source[1] - 3;
        result[2] = source[2] + 3;
        result[3] = source[3] + 3;
    }

    /**
     * A rectangle counts as offscreen when less than 10 pixels of it would be inside the view.
     */
    public static boolean isOffscreen(int[] rect) {
        return rect[2] - cameraX < 10 || rect[0] - cameraX > 0 + Metrics.screenWidth - 10 || rect[3] - cameraY < 10 || rect[1] - cameraY > 0 + Metrics.screenHeight - 10;
    }

    /**
     * The comparisons are inclusive, so rectangles that only touch edges intersect.
     */
    public static boolean rectsIntersect(int[] first, int[] second) {
        if (first[0] <= second[2] && first[2] >= second[0] && first[1] <= second[3] && first[3] >= second[1]) {
            return true;
        }

        return false;
    }

    // Fills the array by repeatedly doubling the already filled prefix
    private static void fillArray(int[] array, int value) {
        int length;
        if ((length = array.length) > 0) {
            array[0] = value;
        }

        for (int filled = 1; filled < length; filled += filled) {
            System.arraycopy(array, 0, array, filled, length - filled < filled ? length - filled : filled);
        }

    }

    /**
     * Zeroes the array by doubling the already cleared prefix, like fillArray.
     */
    private static void clearBytes(byte[] array) {
        int length;
        if ((length = array.length) > 0) {
            array[0] = 0;
        }

        for (int filled = 1; filled < length; filled += filled) {
            System.arraycopy(array, 0, array, filled, length - filled < filled ? length - filled : filled);
        }

    }

    /**
     * Copies the palette into imageData at offset 41, changing the caller's array. Returns null if
     * the image cannot be created.
     */
    private static Display2 loadPaletteImage(byte[] imageData, byte[] palette) {
        Display2 image = null;
        System.arraycopy(palette, 0, imageData, 41, palette.length);

        try {
            image = Assets.createImage(imageData, imageData.length);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("LoadImageWithPalette:").append(e).toString());
            e.printStackTrace();
        }

        return image;
    }

    /**
     * Assumes dataTable decreases with index. Returns -1 when no neighbour pair strictly brackets
     * the value, which includes an exact match with an entry.
     */
    public static int atanIndex(long value) {
        if (value >= 65536L) {
            return 0;
        } else if (value <= 0L) {
            return 90;
        } else {
            int last = dataTable.length - 1;
            for (int index = 1; index < last; ++index) {
                if (dataTable[index - 1] > value && dataTable[index + 1] < value) {
                    return index;
                }
            }

            return -1;
        }
    }

    /**
     * Negative angles are wrapped first; for example, -90 becomes 270. dataTable holds 91 entries
     * covering one quarter turn, and the other quarters reuse them with sign changes.
     */
    public static int sinDeg(int degrees) {
        int angle;
        if (degrees < 0) {
            angle = degrees % 360 + 360;
        } else {
            angle = degrees % 360;
        }

        return angle <= 90 ? dataTable[angle] : (angle <= 180 ? -dataTable[180 - angle] : (angle <= 270 ? -dataTable[angle - 180] : dataTable[360 - angle]));
    }

    public static int cosDeg(int degrees) {
        int angle;
        if (degrees < 0) {
            angle = degrees % 360 + 360;
        } else {
            angle = degrees % 360;
        }

        return angle <= 90 ? dataTable[90 - angle] : (angle <= 180 ? dataTable[angle - 90] : (angle <= 270 ? -dataTable[270 - angle] : -dataTable[angle - 270]));
    }

    /**
     * The ratio is scaled to 16.16 fixed point before lookup. The result is always in [0, 360). x
     * equal to zero short-circuits to 0 or 180, which avoids a zero length.
     */
    public static int atan2Deg(long x, long y) {
        int angle;
        if (x == 0L) {
            if (y >= 0L) {
                angle = 0;
            } else {
                angle = 180;
            }
        } else {
            long squared;
            long root;
            if ((squared = y * y + x * x) != 0L) {
                // Newton iteration for the square root, stopping once the step no longer shrinks
                long guess;
                long lastDelta = guess = squared + 1L >> 1;
                while (true) {
                    long next;
                    long delta;
                    if ((delta = Math.abs((next = guess + squared / guess >> 1) - guess)) >= lastDelta) {
                        root = guess;
                        break;
                    }
                    lastDelta = delta;
                    guess = next;
                }
            } else {
                root = 0L;
            }

            long length = root;
            if (x > 0L) {
                if (y >= 0L) {
                    angle = atanIndex(Math.abs((y << 16) / length));
                } else {
                    angle = 180 - atanIndex(Math.abs((y << 16) / length));
                }
            } else if (y >= 0L) {
                angle = -atanIndex(Math.abs((y << 16) / length));
            } else {
                angle = atanIndex(Math.abs((y << 16) / length)) - 180;
            }
        }

        if (angle < 0) {
            angle += 360;
        }

        return angle;
    }

    /**
     * Newton iteration stops once a step no longer shrinks. Zero is returned early to avoid
     * dividing by zero. Example: 10 goes 5, 3, 3, so the result is 3.
     */
    public static int isqrt(int value) {
        if (value == 0) {
            return 0;
        }

        int guess;
        int next;
        int delta;
        for (long lastDelta = guess = value + 1 >> 1; (delta = Math.abs((next = guess + value / guess >> 1) - guess)) < lastDelta; lastDelta = delta, guess = next) {
        }
        return guess;
    }

    /**
     * dy is negated because screen y grows downward. Each quadrant is split into four sectors by
     * comparing slopes scaled by 10000. Example: dx 1, dy -1 gives sector 1, which is direction 1.
     * dx 1, dy 0 gives direction 0.
     */
    public static int directionOf(int dx, int dy) {
        int up = -dy;
        int right = dx;
        int[] slopes = angleTable[4];
        int sector;
        if (right >= 0 && up >= 0 || right <= 0 && up <= 0) {
            int base = right >= 0 && up >= 0 ? 0 : 8;
            int absX = Math.abs(right);
            int absY = Math.abs(up);
            int step = 0;
            while (step < slopes.length && slopes[step] * absX < absY * 10000) {
                step++;
            }
            sector = base + step;
        } else {
            int base = right <= 0 && up >= 0 ? 4 : 12;
            int absX = Math.abs(right);
            int absY = Math.abs(up);
            int step = slopes.length - 1;
            while (step >= 0 && slopes[step] * absX > absY * 10000) {
                step--;
            }
            sector = base + slopes.length - 1 - step;
        }

        // 16 sectors folded into 8 directions
        return (sector + 1) % 16 >> 1;
    }

    /**
     * Divides by sine or cosine depending on which side of the 45-degree diagonals the angle
     * falls, so the divisor is the larger component.
     */
    public static final int rayLength(int y, int x) {
        int angle;
        return Math.abs((((angle = atan2Deg((long) x, (long) y)) + 45) % 360 / 90 & 1) == 0 ? (y << 16) / sinDeg(angle)
                : (x << 16) / cosDeg(angle));
    }

    /**
     * Midpoint displacement in 1/64 pixels, with jitter of -6 to 5 times the step. The first half
     * recurses and the second half loops. Starting at 64 with a minimum of 16 yields 8 line
     * segments.
     */
    private static void subdivideCurve(Painter painter, int x1, int y1, int x2, int y2, int minStep, int step, int color) {
        while (step >= minStep) {
            int midX = x2 + x1 >> 1;
            int midY = y2 + y1 >> 1;
            int jitterX = midX + (randomRange(0, 12) - 6) * step;
            int jitterY = midY + (randomRange(0, 12) - 6) * step;
            subdivideCurve(painter, x1, y1, jitterX, jitterY, minStep, step >> 1, color);
            int endX = x2;
            int endY = y2;
            step >>= 1;
            y2 = jitterY;
            x2 = jitterX;
            y1 = endY;
            x1 = endX;
        }

        painter.setColor(color);
        painter.drawLine((x1 >> 6) - cameraX, (y1 >> 6) - cameraY, (x2 >> 6) - cameraX, (y2 >> 6) - cameraY);
    }

    /**
     * Draws two jittered diagonals forming an X. Each half-size is 2 to 7 pixels, shifted into
     * 1/64 pixel units. The colour 16777215 is white in RGB.
     */
    public static void drawRandomCurve(Painter painter, int x, int y) {
        int halfWidth = randomRange(2, 8);
        int halfHeight = randomRange(2, 8);
        int color = 16777215;
        subdivideCurve(painter, x - (halfWidth << 6), y - (halfHeight << 6), x + (halfWidth << 6), y + (halfHeight << 6), 16, 64, color);
        subdivideCurve(painter, x - (halfWidth << 6), y + (halfHeight << 6), x + (halfWidth << 6), y - (halfHeight << 6), 16, 64, color);
    }

    /**
     * Builds two banks of four 64-entry point arrays plus a link array per bank. Both lists are
     * marked empty with -1 so the first band has nothing to blend with.
     */
    static void initBezierTables() {
        bezierBuffer = new int[8][];

        for (int index = 0; index < 8; ++index) {
            bezierBuffer[index] = new int[64];
        }

        bezierFlags = new byte[2][];

        for (int index = 0; index < 2; ++index) {
            bezierFlags[index] = new byte[64];
        }

        curveBank = 0;
        swapCurveBanks();
        activeFlags2[0] = -1;
        inactiveFlags[0] = -1;
    }

    /**
     * Bank b owns arrays 4b to 4b+3. The other bank's arrays are exposed under the alt names.
     */
    private static void swapCurveBanks() {
        int bank = curveBank;
        activeFlags2 = bezierFlags[bank];
        int index = bank << 2;
        ptX = bezierBuffer[index++];
        ptY = bezierBuffer[index++];
        colorTable = bezierBuffer[index++];
        ptY2 = bezierBuffer[index];
        int otherBank = 1 - curveBank;
        inactiveFlags = bezierFlags[otherBank];
        int otherIndex = otherBank << 2;
        altPtX = bezierBuffer[otherIndex++];
        altPtY = bezierBuffer[otherIndex++];
        altPtX2 = bezierBuffer[otherIndex++];
        altPtY2 = bezierBuffer[otherIndex];
    }

    /**
     * Coordinates are in 1/64 pixels. Each list entry holds the next index, and -1 ends the list.
     * The band starts as the two-point list 0 → 1 and is subdivided randomly every call.
     */
    static void drawBezierBand(Painter painter, int x1, int y1, int x2, int y2, int color1, int color2, int frame) {
        if (curveBank < 0) {
            initBezierTables();
        }

        jitterSmall = 256;
        flatnessLimit = 512;
        ptX[0] = x1;
        ptY[0] = y1;
        colorTable[0] = x1;
        ptY2[0] = y1;
        activeFlags2[0] = 1;
        ptX[1] = x2;
        ptY[1] = y2;
        colorTable[1] = x2;
        ptY2[1] = y2;
        activeFlags2[1] = -1;
        pointCount = 2;
        subdivide(0, 1, 1024);
        Tile sprite = sprites[0];
        byte other = 0;
        byte nextCurrent;
        byte nextOther;

        // Average the new points with the previous frame's points to smooth the motion
        for (byte current = 0; activeFlags2[current] >= 0 && inactiveFlags[other] >= 0; current = nextCurrent, other = nextOther) {
            nextCurrent = activeFlags2[current];
            nextOther = inactiveFlags[other];
            ptX[current] = ptX[current] + altPtX[other] >> 1;
            ptY[current] = ptY[current] + altPtY[other] >> 1;
            colorTable[current] = colorTable[current] + altPtX2[other] >> 1;
            ptY2[current] = ptY2[current] + altPtY2[other] >> 1;
        }

        byte next;
        for (byte point = 0; activeFlags2[point] >= 0; point = next) {
            next = activeFlags2[point];
            painter.setColor(color1);
            painter.drawLine((ptX[point] >> 6) - cameraX, (ptY[point] >> 6) - cameraY, (colorTable[next] >> 6) - cameraX, (ptY2[next] >> 6) - cameraY);
            painter.setColor(color2);
            painter.drawLine((colorTable[point] >> 6) - cameraX, (ptY2[point] >> 6) - cameraY, (ptX[next] >> 6) - cameraX, (ptY[next] >> 6) - cameraY);
            sprite.drawFrame(frame, (ptX[next] + colorTable[point] >> 1 >> 6) - cameraX, (ptY[next] + ptY2[point] >> 1 >> 6) - cameraY, 0);
        }

        // Flipping banks keeps this frame's points as the previous frame for the next call.
        curveBank = 1 - curveBank;
        swapCurveBanks();
    }

    /**
     * Inserts random midpoints between two linked points until 64 points exist or the segment is
     * flat enough. It recurses on the left half and loops on the right half. Each level halves the
     * random spread. Indices are stored as bytes, so the 64 cap must not grow past 127.
     */
    private static void subdivide(int from, int to, int spread) {
        while (pointCount < 64) {
            int startX = ptX[from];
            int startY = ptY[from];
            int endX = ptX[to];
            int endY = ptY[to];
            // Manhattan length is measured in 1/64 pixel units. The limit of 512 stops splitting
            // at about 8 pixels.
            if (Math.abs(endX - startX) + Math.abs(endY - startY) <= flatnessLimit) {
                return;
            }

            int midX = (startX + endX >> 1) + randomRange(-spread, spread);
            int midY = (startY + endY >> 1) + randomRange(-spread, spread);
            int offsetX = midX + randomRange(-jitterSmall, jitterSmall);
            int offsetY = midY + randomRange(-jitterSmall, jitterSmall);
            int index = pointCount++;
            ptX[index] = midX;
            ptY[index] = midY;
            colorTable[index] = offsetX;
            ptY2[index] = offsetY;
            // Splices the new point into the linked list as from → index → to. The old link from →
            // to is overwritten.
            activeFlags2[from] = (byte) index;
            activeFlags2[index] = (byte) to;
            spread >>= 1;
            subdivide(from, index, spread);
            from = index;
        }

    }

    // 48-bit linear congruential generator
    private static int nextRandom() {
        return (int) ((randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL) >>> 16);
    }

    /**
     * The raw value can be negative, so it is folded with Math.abs before the modulo.
     */
    public static final int randomBelow(int bound) {
        return Math.abs(nextRandom()) % bound;
    }

    /**
     * The raw value may be negative, so this can return -1 as well as 0 or 1.
     */
    public static final int randomBit() {
        return nextRandom() % 2;
    }

    /**
     * The result is in [min, max). max must exceed min, or the modulo divides by zero.
     */
    public static int randomRange(int min, int max) {
        return min + Math.abs(nextRandom()) % (max - min);
    }

    public static boolean isBlocked(int x, int y) {
        if (isTileBlocked(x, y)) {
            return true;
        }
        if (hitActor(x, y, 0)) {
            return true;
        }
        return false;
    }

    /**
     * Tiles are 10 pixels square, and anything outside the map counts as blocked. On a block,
     * hitBox is set to the tile rectangle in the shared pathCosts array and hitIndex to -1,
     * meaning no actor.
     */
    public static boolean isTileBlocked(int x, int y) {
        int tileX = x / 10;
        int tileY = y / 10;
        int index = blockedStride * tileY + tileX;
        // The bounds tests come first so blockedMask is only indexed for in-map coordinates.
        if (x >= 0 && y >= 0 && x < mapPixelWidth && y < gateOrigin && blockedMask[index] == 0) {
            return false;
        }

        setRect(hitRect = pathCosts, tileX * 10, tileY * 10, 10, 10);
        hitIndex = -1;
        return true;
    }

    /**
     * Scans only from actorCursor and skips actors with flag 0x80. hitBox keeps the array
     * getBounds returned.
     */
    public static boolean hitActor(int x, int y, int kind) {
        for (int index = actorCursor; index < spriteCount; ++index) {
            int[] bounds;
            if ((actors[index].flags & 0x80) == 0 && matchesFilter(actors[index], kind) && (bounds = actors[index].getBounds()) != null && x >= bounds[0]
                    && x < bounds[2] && y >= bounds[1] && y < bounds[3]) {
                hitRect = bounds;
                hitIndex = index;
                return true;
            }
        }

        return false;
    }

    /**
     * The hit area is widened by 6 pixels horizontally and 12 vertically. Type 12 uses a 12-pixel
     * box built in pathCosts, which later calls overwrite.
     */
    public static boolean hitTarget(int x, int y) {
        for (int index = actorCursor; index < spriteCount; ++index) {
            if ((actors[index].flags & 0x80) == 0 && (actors[index].flags & 0x4e000) != 0) {
                int[] bounds;
                if (actors[index].type != 31 && actors[index].type != 32) {
                    if (actors[index].type == 12) {
                        bounds = setRect(pathCosts, actors[index].x - 6, actors[index].y - 6, 12, 12);
                    } else {
                        bounds = actors[index].getBounds();
                    }
                } else {
                    bounds = actors[index].getAltBounds();
                }

                if (bounds != null && x >= bounds[0] - 6 && x < bounds[2] + 6 && y >= bounds[1] - 12 && y < bounds[3] + 12) {
                    hitRect = bounds;
                    hitIndex = index;
                    return true;
                }
            }
        }

        return false;
    }
    // pairs of (resource id, image index)

    public static boolean collides(final int x1,final int y1,final int x2,final int y2){
        // In view mode 2 the allowed area is the view inset 16 px left and right, 18+44 px at the
        // top and 32 px at the bottom. Reaching past it is a hit with hitIndex -1.
        if(cameraMode==2&&(x1<targetX+16||y1<targetY+18+44||x2>=targetX+Screen.width-16||y2>=targetY+Screen.height-32)){
            hitRect=pathCosts;
            // hitRect becomes a 10 px strip just outside whichever view edge the box reaches.
            if(x1<targetX+16)setRect(hitRect,targetX+16-10,targetY,10,Screen.height-32);
            if(x2>=targetX+Screen.width-16)setRect(hitRect,targetX+Screen.width-16,targetY,10,Screen.height-32);
            if(y1<=targetY+18+44)setRect(hitRect,targetX,targetY+18+44-10,Screen.width,10);
            if(y2>=targetY+Screen.height-32)setRect(hitRect,targetX,targetY+Screen.height-32,Screen.width,10);
            hitIndex=-1;
            return true;
        }
        if(collidesWithMap(x1,y1,x2,y2,3))return true;
        if(collidesWithSprite(x1,y1,x2,y2))return true;
        return false;
    }

    public static boolean collidesWithMap(final int x1,final int y1,final int x2,final int y2,final int mask){
        // the map is made of 10x10 tiles
        int firstColumn=x1/10;
        // The range end is exclusive, e.g. x1=15 and x2=31 give columns 1 to 3. Both ends are
        // clamped to 0..tileColumns, so a box partly off the map tests only the tiles inside.
        int lastColumn=(x2-1)/10+1;
        int row=y1/10;
        int lastRow=(y2-1)/10+1;
        if(firstColumn<0)firstColumn=0;
        if(lastColumn<0)lastColumn=0;
        if(firstColumn>blockedStride)firstColumn=blockedStride;
        if(lastColumn>blockedStride)lastColumn=blockedStride;
        if(row<0)row=0;
        if(lastRow<0)lastRow=0;
        if(row>mapHeight)row=mapHeight;
        if(lastRow>mapHeight)lastRow=mapHeight;
        int cell=row*blockedStride+firstColumn;
        // Moves the cell from just past lastColumn to firstColumn on the next row.
        final int rowSkip=blockedStride+firstColumn-lastColumn;
        while(row<lastRow){
            for(int column=firstColumn;column<lastColumn;++column,++cell){
                if((blockedMask[cell]&mask)!=0){
                    setRect(hitRect=pathCosts,column*10,row*10,10,10);
                    hitIndex=-1;
                    return true;
                }
            }
            ++row;
            cell+=rowSkip;
        }
        return false;
    }

    public static boolean collidesWithSprite(final int x1,final int y1,final int x2,final int y2){
        for(int index=actorCursor;index<spriteCount;++index){
            int[]box;
            // Comparisons are strict, so boxes that only share an edge do not collide. The first
            // overlapping sprite from firstSprite on wins. The player's follower never blocks.
            if(matchesFilter(actors[index],0)&&!actors[index].followsPlayer()&&(box=actors[index].getBounds())!=null&&x2>box[0]&&x1<box[2]&&y2>box[1]&&y1<box[3]){
                hitRect=box;
                hitIndex=index;
                return true;
            }
        }
        return false;
    }

    public static int resolveMove(final int fromX,final int fromY,final int toX,final int toY){
        // positions are fixed point with 6 fraction bits
        final int oldX=fromX>>6;
        final int oldY=fromY>>6;
        final int newX=toX>>6;
        final int newY=toY>>6;
        // The box reaches 256/64 = 4 pixels to each side of the centre. For example, toX=640 (10
        // px) gives 6 to 14.
        final int newLeft=toX-256>>6;
        final int newTop=toY-256>>6;
        final int newRight=toX+256>>6;
        final int newBottom=toY+256>>6;
        final int oldLeft=fromX-256>>6;
        final int oldTop=fromY-256>>6;
        final int oldRight=fromX+256>>6;
        final int oldBottom=fromY+256>>6;
        if(!collides(newLeft,newTop,newRight,newBottom)){
            resultX=toX;
            resultY=toY;
            return -1;
        }
        // Taken before the trial collides calls below, which overwrite hitIndex.
        final int blocker=hitIndex;
        resultX=fromX;
        resultY=fromY;
        // For a purely vertical move, if the box overlaps the obstacle by less than 16 px at one
        // side, it slides 2 px toward that side. Both the nudged box and an 8 px strip beside the
        // obstacle at the target height must be free.
        if(oldX==newX){
            // The obstacle edges are copied now because each collides call below can replace
            // hitRect.
            final int left=hitRect[0];
            final int right=hitRect[2];
            if(oldRight-16<left&&!collides(oldLeft-2,oldTop,oldRight-2,oldBottom)&&!collides(left-1-8,newTop,left-1,newBottom)){
                // Parsed as (oldX-2)<<6, so the fraction bits are dropped.
                resultX=oldX-2<<6;
                return blocker;
            }
            if(oldLeft+16>right&&!collides(oldLeft+2,oldTop,oldRight+2,oldBottom)&&!collides(right+1,newTop,right+1+8,newBottom)){
                resultX=oldX+2<<6;
                return blocker;
            }
        }else if(oldY==newY){
            final int top=hitRect[1];
            final int bottom=hitRect[3];
            if(oldBottom-16<top&&!collides(oldLeft,oldTop-2,oldRight,oldBottom-2)&&!collides(newLeft,top-1-8,newRight,top-1)){
                resultY=oldY-2<<6;
                return blocker;
            }
            if(oldTop+16>bottom&&!collides(oldLeft,oldTop+2,oldRight,oldBottom+2)&&!collides(newLeft,bottom+1,newRight,bottom+1+8)){
                resultY=oldY+2<<6;
                return blocker;
            }
        }else{
            // For a diagonal move, first keep the old X and take the new Y, otherwise keep the old
            // Y and take the new X.
            if(!collides(oldLeft,newTop,oldRight,newBottom)){
                resultY=toY;
                return blocker;
            }
            if(!collides(newLeft,oldTop,newRight,oldBottom)){
                resultX=toX;
                return blocker;
            }
        }
        // The first blocker is returned whether or not a slide was found: -1 for map tiles or the
        // view border. resultX and resultY hold the position actually reached.
        return blocker;
    }

    // returns 0 up, 1 right, 2 down, 3 left or -1 when no free tile is reachable
    public static int findFreeDirection(final int x,final int y){
        int best=-1;
        int upDistance=-1;
        int scanY=y;
        boolean searching=true;
        int direction=-1;
        while(searching&&scanY>=0){
            // Scans in 10 px steps. A candidate needs an unblocked tile and a clear mask-3 line
            // back to the start. A free start gives distance 0 upward.
            if(!isBlocked(x,scanY)&&!lineHitsMap(x,scanY,x,y,3)){
                upDistance=y-scanY;
                searching=false;
                continue;
            }
            scanY-=10;
        }
        if(upDistance>=0){
            direction=0;
            best=upDistance;
        }
        searching=true;
        scanY=y;
        int downDistance=-1;
        while(searching&&scanY<=mapHeight*10){
            if(!isBlocked(x,scanY)&&!lineHitsMap(x,scanY,x,y,3)){
                downDistance=scanY-y;
                searching=false;
                continue;
            }
            scanY+=10;
        }
        // Later directions must be strictly shorter, so ties go to the earlier one in the order
        // up, down, left, right.
        if(downDistance>=0&&(best==-1||downDistance<best)){
            direction=2;
            best=downDistance;
        }
        searching=true;
        int scanX=x;
        int leftDistance=-1;
        while(searching&&scanX>=0){
            if(!isBlocked(scanX,y)&&!lineHitsMap(scanX,y,x,y,3)){
                leftDistance=x-scanX;
                searching=false;
                continue;
            }
            scanX-=10;
        }
        if(leftDistance>=0&&(best==-1||leftDistance<best)){
            direction=3;
            best=leftDistance;
        }
        searching=true;
        scanX=x;
        int rightDistance=-1;
        while(searching&&scanX<=blockedStride*10){
            if(!isBlocked(scanX,y)&&!lineHitsMap(scanX,y,x,y,3)){
                rightDistance=scanX-x;
                searching=false;
                continue;
            }
            scanX+=10;
        }
        if(rightDistance>=0&&(best==-1||rightDistance<best)){
            direction=1;
        }
        return direction;
    }

    public static boolean lineBlocked(final int x1,final int y1,final int x2,final int y2,final int filter){
        // The map test uses mask 1 only, while collides and isLineObstructed use mask 3.
        if(lineHitsMap(x1,y1,x2,y2,1))return true;
        if(lineHitsSprite(x1,y1,x2,y2,filter))return true;
        return false;
    }

    private static boolean isLineBlocked(final int x1,final int y1,final int x2,final int y2){
        if(lineHitsMap(x1,y1,x2,y2,3))return true;
        if(lineHitsSprite(x1,y1,x2,y2,7))return true;
        return false;
    }

    public static boolean lineHitsMap(final int x1,final int y1,final int x2,final int y2,final int mask){
        // A segment with either end outside the map counts as blocked.
        if(x1>=0&&x1<mapPixelWidth&&x2>=0&&x2<mapPixelWidth&&y1>=0&&y1<gateOrigin&&y2>=0&&y2<gateOrigin){
            int dx=x2-x1;
            int dy=y2-y1;
            // These are the offsets of the start point inside its 10 px cell. They are mirrored
            // below when stepping backwards, so they always count along the direction of travel.
            int fracX=x1%10;
            int fracY=y1%10;
            final int rowStride=mapPixelWidth/10;
            int cell=rowStride*(y1/10)+x1/10;
            int stepX=1;
            int stepY=rowStride;
            if(dx<0){
                stepX=-1;
                dx=-dx;
                fracX=9-fracX;
            }
            if(dy<0){
                stepY=-rowStride;
                dy=-dy;
                fracY=9-fracY;
            }
            // Error terms are scaled by 10 and doubled so they stay integers.
            int error=fracY*dx-fracX*dy<<1;
            int remaining;
            int errorStep;
            int errorRange;
            int majorStep;
            // afterwards stepX holds the minor-axis step and dy the major length
            if(dx>dy){
                remaining=dx+fracX;
                errorStep=dy*10<<1;
                errorRange=dx*10<<1;
                dy=dx;
                majorStep=stepX;
                stepX=stepY;
            }else{
                error=-error;
                remaining=dy+fracY;
                errorStep=dx*10<<1;
                errorRange=dy*10<<1;
                majorStep=stepY;
            }
            final int threshold=errorRange-dy;
            // There is one pass per cell boundary crossed on the major axis, counted from the near
            // edge of the start cell, e.g. fracX=5 and dx=25 give 3 passes.
            for(;remaining>=10;remaining-=10){
                if((blockedMask[cell]&mask)!=0)return true;
                if((error+=errorStep)>=threshold){
                    error-=errorRange;
                    cell+=stepX;
                    // After a minor-axis step the newly entered cell is tested as well, before the
                    // major step.
                    if(Math.abs(error)>=dy&&(blockedMask[cell]&mask)!=0)return true;
                }
                cell+=majorStep;
            }
            return false;
        }
        return true;
    }

    public static boolean lineHitsSprite(final int x1,final int y1,final int x2,final int y2,final int filter){
        final int dy=y2-y1;
        final int negDx=x1-x2;
        // The line equation f(x,y)=offset+x*dy+y*negDx is zero on the line through both end
        // points, and opposite signs mean opposite sides. For example, from (0,0) to (10,5) the
        // point (20,10) gives 0, (10,0) gives 50 and (0,10) gives -100.
        final int offset=-y1*negDx-x1*dy;
        int minX=x1;
        int maxX=x2;
        if(x1>x2){
            minX=x2;
            maxX=x1;
        }
        int minY=y1;
        int maxY=y2;
        if(y1>y2){
            minY=y2;
            maxY=y1;
        }
        hitRect=null;
        hitIndex=-1;
        for(int index=actorCursor;index<spriteCount;++index){
            final Actor sprite;
            if((sprite=actors[index])!=null&&matchesFilter(sprite,filter)){
                int[]box=sprite.getBounds();
                // Filters 2 to 5 test body bounds instead of the full bounds.
                if(filter==2||filter==3||filter==4||filter==5)box=sprite.getBodyBounds();
                if(box!=null){
                    final int left=box[0];
                    final int top=box[1];
                    final int right=box[2];
                    final int bottom=box[3];
                    // Inclusive test, so a box that only touches the bounding box of the segment
                    // still goes on to the crossing test.
                    if(left<=maxX&&right>=minX&&top<=maxY&&bottom>=minY){
                        // side of the line for each corner; a sign change means the line crosses that edge
                        final int leftTerm=left*dy;
                        final int topTerm=top*negDx;
                        final int rightTerm=right*dy;
                        final int bottomTerm=bottom*negDx;
                        final int leftSide=offset+leftTerm;
                        final int rightSide=offset+rightTerm;
                        final int topLeft=leftSide+topTerm;
                        final int topRight=rightSide+topTerm;
                        final int bottomRight=rightSide+bottomTerm;
                        final int bottomLeft=leftSide+bottomTerm;
                        int distance=Integer.MAX_VALUE;
                        // An edge parallel to the line has equal values at both corners, so their
                        // XOR is not negative. The division by a zero dy or negDx is therefore
                        // never reached.
                        if((topLeft^topRight)<0)distance=Math.min(Integer.MAX_VALUE,Math.abs((topTerm+offset)/dy-x1)+Math.abs(top-y1));
                        if((bottomRight^bottomLeft)<0)distance=Math.min(distance,Math.abs((bottomTerm+offset)/dy-x1)+Math.abs(bottom-y1));
                        if((topRight^bottomRight)<0)distance=Math.min(distance,Math.abs(right-x1)+Math.abs(rightSide/negDx-y1));
                        if((topLeft^bottomLeft)<0)distance=Math.min(distance,Math.abs(left-x1)+Math.abs(leftSide/negDx-y1));
                        // Only whether some edge was crossed matters here, so hitRect and hitIndex
                        // end on the last matching sprite in index order.
                        if(distance<Integer.MAX_VALUE){
                            hitRect=box;
                            hitIndex=index;
                        }
                    }
                }
            }
        }
        if(hitRect!=null)return true;
        return false;
    }

    private static boolean matchesFilter(final Actor sprite,final int filter){
        switch(filter){
            case 0:{
                return true;
            }
            case 1:{
                return sprite.type==2&&(sprite.params[1]==6&&sprite.state==0||sprite.params[3]==20);
            }
            case 2:{
                return sprite.type==2;
            }
            case 3:{
                return sprite.type==12||sprite.type==0||sprite.type==33||sprite.type==31||sprite.type==32
                        ||sprite.type==34||sprite.type==35||sprite.type==40
                        ||sprite.type==9&&sprite.state!=5&&sprite.state!=12||sprite.type==51
                        ||sprite.type==2&&sprite.params[3]==2||sprite.type==2&&sprite.params[3]==4
                        ||sprite.type==2&&sprite.params[3]==20||sprite.type==2&&sprite.params[3]==16
                        ||sprite.type==2&&sprite.params[1]==6&&sprite.state==0;
            }
            case 4:{
                return sprite.type==34;
            }
            case 5:{
                return sprite.type==12||sprite.type==0||sprite.type==9
                        ||sprite.type==2&&sprite.params[3]==2||sprite.type==2&&sprite.params[3]==4
                        ||sprite.type==2&&sprite.params[3]==20||sprite.type==2&&sprite.params[3]==16
                        ||sprite.type==2&&sprite.params[1]==6&&sprite.state==0;
            }
            case 6:{
                return sprite.type==34||sprite.type==40
                        ||sprite.type==2&&sprite.params[3]==0||sprite.type==2&&sprite.params[3]==1
                        ||sprite.type==2&&sprite.params[3]==2||sprite.type==2&&sprite.params[3]==4
                        ||sprite.type==2&&sprite.params[3]==20||sprite.type==2&&sprite.params[3]==16
                        ||sprite.type==2&&sprite.params[1]==6&&sprite.state==0;
            }
            case 7:{
                if(sprite.type==2){
                    // Keeps only type 2 sprites whose state flags, masked by progressFlags, have
                    // none of 0x80000, 0x400000 or 0x200000 set and whose params[1] is not 6.
                    final int flags=activeFlags3&Actor.stateFlags[sprite.params[5]][sprite.state];
                    return (flags&0x80000)==0&&(flags&0x400000)==0&&sprite.params[1]!=6&&(flags&0x200000)==0;
                }
                return false;
            }
            default:{
                return false;
            }
        }
    }

    private static void applyTextStyle(){
        Assets.setLanguage(currentWorld);
        Assets.loadGroup(8);
    }

    private static void drawSprite(final int textId,final int x,final int y,final int anchor){
        Assets.drawText(Assets.getText(textId,fontSet),x,y,anchor);
    }

    private static int drawSpriteRow(final int textId,final int x,final int y,final int width,final int anchor){
        final short[]lines=Assets.wrapText(Assets.getText(textId,fontSet),width);
        // The first entry of the wrap result is the line count, and the lines follow from index 1.
        // That count is returned.
        Assets.drawLines(Assets.getText(textId,fontSet),lines,1,lines[0],x,y,anchor);
        return lines[0];
    }

    private static void changeWorld(final int delta){
        // Adding menuItemCount keeps the remainder non-negative for steps down to -menuItemCount.
        // For example, 4 items, selection 0 and delta -1 give 3. A zero count throws
        // ArithmeticException.
        menuSelection=(delta+menuSelection+menuItemCount)%menuItemCount;
    }

    private static void drawMenu(final Painter painter,final int centerX){
        Assets.setFont(normalImage);
        // Parsed as (25-height)>>1, which centres the selected font in a 25 px row. For example,
        // height 15 gives padding 5 and a first row at 130.
        final int padding=25-Assets.getFontHeight()>>1;
        int y=120+(padding<<1);
        Assets.setFont(backBuffer);
        savedSlotCount=menuItemCount;
        savedY=y;
        savedSlot=menuSelection;
        for(int item=0;item<menuItemCount;++item){
            Assets.loadText(item,0,fontSet);
            if(item==menuSelection){
                if(screenState==17){
                    drawRepeatedTile(painter,0,y-padding,Screen.width);
                }else{
                    drawRow(painter,-1435340174,centerX-(Screen.width>>1),y-padding,Screen.width,25);
                }
                Assets.setFont(normalImage);
                Assets.drawText(fontSet,centerX,y,1);
                Assets.setFont(backBuffer);
            }else{
                Assets.drawText(fontSet,centerX,y,1);
            }
            y+=25;
        }
        int highlightedButton=-1;
        if(screenState==17){
            highlightedButton=4;
        }
        drawSoftKeys(painter,5,highlightedButton);
    }

    // flag 0x800 marks an image as needed, 0x1000 as loaded
    private static void prepareLoading(final int mode){
        // Needed flags are rebuilt from scratch on each call. Images 2, 17, 64 and 74 are needed
        // in every mode.
        loadCursor=0;
        loadSteps=0;
        for(int index=0;index<81;++index){
            Tile image;
            if((image=sprites[index])!=null)
                image.flags&=~0x800;
        }
        sprites[2].flags|=0x800;
        sprites[17].flags|=0x800;
        sprites[64].flags|=0x800;
        sprites[74].flags|=0x800;
        if(mode==0){
            sprites[54].flags|=0x800;
            sprites[53].flags|=0x800;
        }else if(mode==1){
            sprites[54].flags|=0x800;
            sprites[53].flags|=0x800;
            sprites[61].flags|=0x800;
        }else if(mode==2){
            sprites[0].flags|=0x800;
            sprites[7].flags|=0x800;
            sprites[14].flags|=0x800;
            sprites[3].flags|=0x800;
            sprites[1].flags|=0x800;
            sprites[11].flags|=0x800;
            sprites[49].flags|=0x800;
            sprites[15].flags|=0x800;
            sprites[13].flags|=0x800;
            sprites[70].flags|=0x800;
            sprites[62].flags|=0x800;
            sprites[37].flags|=0x800;
            sprites[9].flags|=0x800;
            if((activeFlags3&0x20)!=0)sprites[18].flags|=0x800;
            if(actors!=null){
                for(int index=0;index<spriteCount;++index)
                    actors[index].requestImages();
            }
            // A negative extraImage means there is no extra image.
            if(currentTileSet>=0)
                sprites[currentTileSet].flags|=0x800;
        }
        // Loaded images no longer needed are freed, and needed ones not yet loaded are counted.
        // Every image index in imageList must be non-null here.
        for(int index=0;index<imageList.length;index+=2){
            final Tile image;
            if(((image=sprites[imageList[index+1]]).flags&0x800)==0){
                if((image.flags&0x1000)!=0)
                    image.clearData();
            }else if((image.flags&0x1000)==0){
                ++loadSteps;
            }
        }
    }

    private static void loadNextAsset(){
        // Loads at most one image per call, so loading spreads over repeated calls until
        // loadCursor reaches the end of imageList.
        while(loadCursor<imageList.length){
            Tile image;
            if(((image=sprites[imageList[loadCursor+1]]).flags&0x800)!=0&&(image.flags&0x1000)==0){
                image.loadSprite(imageList[loadCursor]);
                loadCursor+=2;
                break;
            }
            loadCursor+=2;
        }
        System.gc();
    }

    private static boolean isNotCompleted(final int bit){
        // Java takes shift counts modulo 32, so bit should be 0 to 31.
        if((coinCount&1<<bit)==0)
            return true;
        return false;
    }

    private static boolean isNotCollected(final int bit){
        if((doneMask&1<<bit)==0)
            return true;
        return false;
    }
/**
 * Runs the game's gates (load, enter, save and leave) and executes the script commands that drive
 * actors, camera, dialogs and flags. All state is static, so only one game can be live at a time.
 */
    /**
     * Number of 40-pixel columns needed to cover the world, rounded up, plus one spare column. For
     * example, a world 250 wide gives (250 + 39) / 40 = 7, plus 1 = 8.
     */
    /**
     * All five low bits set, so keys 0 to 4 start enabled. Command 0x38 clears or sets single
     * bits.
     */
    /**
     * Bit positions looked up in activeFlags3. gateFlags[i] receives the bit number itself when
     * that bit is set, otherwise -1.
     */

    /**
     * Resets per-gate state and loads the gate's scripts and tables. frameTable holds nine shorts
     * per level (gateBase = level * 9), and -1 in a slot means that slot has nothing to load.
     * Returns gateBase, or -1 if any step throws.
     */
    private static int loadGate(int level) {
        resetHitFlags();
        flags2 = 0;
        player = null;
        targetUnit = null;
        cursorSprite = null;
        bankParty = null;
        gameMode = 0;
        gameSubState = 0;
        // MIN_VALUE means no cell is current yet. It must not match a real trigger index in
        // openGate.
        currentCellIndex = Integer.MIN_VALUE;
        activeFlags3 = gateBits[level];
        dragStartX = Integer.MIN_VALUE;
        hideIcons = false;
        keyMask = 31;
        currentLevel = level;
        if (gateFlags == null) {
            gateFlags = new int[3];
            clickCount = 0;
            fillArray(gateFlags, -1);
        }
        // Gate flags are rebuilt only in mode 1 or on level 0; otherwise the values from the
        // previous gate carry over. For example, activeFlags3 = 0b10100 gives {-1, 4, 2}.
        if (compatVersion == 1 || currentLevel == 0) {
            for (int i = 0; i < flagBits2.length; i++) {
                if ((activeFlags3 & 1 << flagBits2[i]) != 0) {
                    gateFlags[i] = flagBits2[i];
                } else {
                    gateFlags[i] = -1;
                }
            }
        }
        try {
            int gateBase = currentLevel * 9;
            // Entry 0 of gateRanges belongs to the global resources loaded by loadGlobalResources,
            // so level n uses entry n + 1.
            short[] range = gateRanges[currentLevel + 1];
            for (int j = range[0]; j < range[1]; j++) {
                loadResource(j);
            }
            short setupId;
            if ((setupId = frameTable[gateBase + 1]) != -1) {
                ResourceReader sdis = new ResourceReader(setupId);
                int sdisLen = sdis.getLength();
                edgeTableLength = 0;
                animCount = 0;
                // Each record is 7 bytes: short, byte, short, short
                for (int idx = 0; idx < sdisLen; idx += 7) {
                    short levelSeq = sdis.nextShort();
                    int cursorPos = sdis.read();
                    short catId = sdis.nextShort();
                    short evtType = sdis.nextShort();
                    // Four shorts per record. animData must hold at least 4 times the number of
                    // records.
                    int slot = animCount << 2;
                    animData[slot] = levelSeq;
                    // Stores the first byte (the door) of the trigger triple chosen by cursorPos.
                    // cursorPos must be below the trigger count.
                    animData[slot + 1] = (short) gateTriggers[currentLevel][cursorPos * 3];
                    animData[slot + 2] = catId;
                    animData[slot + 3] = evtType;
                    animCount++;
                }
                sdis.close();
            }
            if (frameTable[gateBase + 2] != -1) {
                short scriptId = frameTable[gateBase + 2];
                ResourceReader dvs = new ResourceReader(scriptId);
                // Two bytes per short; an odd trailing byte is never read.
                questData = new short[dvs.getLength() >> 1];
                for (int v = 0; v < questData.length; v++) {
                    questData[v] = dvs.nextShort();
                }
                dvs.close();
                questOffsets = new int[3];
                activeQuests = new int[3];
                questStates = new int[3];
                questTypes = new int[3];
                questParams = new int[3][];
                questTimers = new int[3];
                // Five rows, which caps how many entries command 23 can add before setupScores or
                // a later reset.
                records = new int[5][2];
                setupScores();
            }
            short spawnId;
            if ((spawnId = frameTable[gateBase + 8]) != -1) {
                Assets.loadGroup(spawnId);
            }
            short initId;
            // Unlike the other slots, 0 also counts as no init script here. The script runs at
            // once, before the gate finishes loading.
            if ((initId = frameTable[gateBase + 4]) > 0) {
                startEntityAction(initId, 0, 0);
                camera.runFrames();
            }
            System.gc();
            return gateBase;
        } catch (Exception e) {
            System.out.println("InitGate:" + e);
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * New start of a gate: counters are zeroed, then the gate's list is built from slots 5 and 6
     * and the game enters state 10.
     */
    private static void startGate(int level) {
        resetState();
        initActors();
        ready = true;
        elapsedMillis = 0;
        itemCount = 0;
        actionCounter = 0;
        buildMode = 0;
        pendingShort = 0;
        int gateBase = loadGate(level);
        openTextPage(frameTable[gateBase + 5], frameTable[gateBase + 6]);
        setState2(10);
    }

    /**
     * Re-entry of a gate: state is restored from the store (mode 0) or the snapshot (other modes),
     * then the start door opens without a transition.
     */
    private static void enterGate(int level) {
        dragStartX = Integer.MIN_VALUE;
        resetState();
        initActors();
        loadGate(level);
        if (compatVersion == 0) {
            accessStore(1, false);
        } else {
            transferSnapshot(false);
        }
        openGate(lastSavedRecordId, false);
    }

    /**
     * Serialises the current cell into cellStates. The actor table is permuted for writing and
     * restored afterwards, so callers see it unchanged.
     */
    private static void saveGameState(boolean temporary) {
        int relocated = 0;
        Actor[] actorsSaved = new Actor[400];
        for (int i = 0; i < 400; i++) {
            actorsSaved[i] = actors[i];
        }
        // Move persistent actors to their saved slots; those without a slot go to the end of the table
        for (int i = 0; i < spriteCount; i++) {
            Actor v3;
            if ((v3 = actors[i]) != null && v3.isPersistent()) {
                int slot;
                if ((slot = v3.saveSlot - 1) < 0) {
                    slot = 399 - relocated++;
                }
                if (slot != i) {
                    actors[i] = actors[slot];
                    actors[slot] = v3;
                    i--;
                }
            }
        }
        DataStream vos;
        (vos = new DataStream()).setBuffer(stateBuffer);
        if (temporary) {
            // Only temporary saves mark the cell as visited, and the mark is set before the data
            // is written.
            cacheAges[currentCellIndex] = 1;
        }
        // One record per serial up to entitySerial. A -1 byte marks a slot with no persistent
        // actor so positions stay aligned on reload.
        for (int i = 0; i < entitySerial; i++) {
            Actor v3;
            if ((v3 = actors[i]) != null && v3.isPersistent()) {
                v3.writeTo(vos);
            } else {
                vos.writeByte((byte) -1);
            }
        }
        // Relocated actors follow as a count, then a type byte plus data for each, since they have
        // no slot to imply their type.
        vos.writeShort((short) relocated);
        for (int i = 400 - relocated; i < 400; i++) {
            vos.writeByte((byte) actors[i].type);
            actors[i].writeTo(vos);
        }
        // The existing buffer is reused only when its size matches exactly; otherwise a fresh
        // array of the written length replaces it.
        if (cacheBlocks[currentCellIndex] == null || cacheBlocks[currentCellIndex].length != vos.position) {
            cacheBlocks[currentCellIndex] = new byte[vos.position];
        }
        System.arraycopy(vos.buffer, 0, cacheBlocks[currentCellIndex], 0, vos.position);
        vos.clear();
        for (int i = 0; i < 400; i++) {
            actors[i] = actorsSaved[i];
        }
    }

    /**
     * References are dropped before each gc call so the old map and actors can be reclaimed before
     * new data is loaded.
     */
    private static void clearState() {
        tileData = null;
        mapData = null;
        blockedMask = null;
        System.gc();
        for (int i = 0; i < spriteCount; i++) {
            actors[i] = null;
        }
        System.gc();
        indexMap = new short[50];
        spriteCount = 0;
        actorCursor = 0;
        firstScripted = 0;
        eventCount = 0;
        blockedCount = 0;
        scrollX = 0;
        loadedIndex = 0;
    }

    /**
     * Finds the trigger whose door byte equals doorId and prepares the move to its cell and entry.
     * doorId must fit in a signed byte to match. If no trigger matches, nothing changes.
     */
    private static void openGate(int doorId, boolean playTransition) {
        int level = currentLevel;
        int door = doorId;
        byte[] triggers = gateTriggers[level];
        // Triggers are stored as (door, cell, entry) triples
        int i = 0;
        int found;
        while (true) {
            if (i >= triggers.length) {
                found = Integer.MIN_VALUE;
                break;
            }
            if (triggers[i] == door) {
                found = i / 3;
                break;
            }
            i += 3;
        }
        targetDoor = found;
        if (found == Integer.MIN_VALUE) {
            return;
        }
        byte[] current = gateTriggers[currentLevel];
        // When the matched index equals the current cell, only transition 12 starts and targetCell
        // and targetEntry keep their old values.
        if (targetDoor == currentCellIndex) {
            format = 13;
            beginTransition(true, 12);
            return;
        }
        int base = targetDoor * 3;
        byte cellId = current[base + 1];
        byte entry = current[base + 2];
        targetCell = cellId;
        targetEntry = entry;
        format = 13;
        // Mode 3 survives a gate change; every other mode is reset to 0.
        if (gameMode != 3) {
            gameMode = 0;
            gameSubState = 0;
        }
        if (player != null) {
            player.setState(0);
        }
        setTarget(-1, 0);
        if (targetUnit != null) {
            targetUnit = null;
        }
        // With a transition, state 11 is reached through beginTransition; without one it is
        // entered at once.
        if (playTransition) {
            beginTransition(true, 11);
            return;
        }
        setState2(11);
    }

    private static void loadGlobalResources() {
        short[] range = gateRanges[0];
        for (int idx = range[0]; idx < range[1]; idx++) {
            loadResource(idx);
        }
    }

    private static void loadResource(int index) {
        byte[] b = ResourceReader.load(index);
        camera.loadScript(b);
    }

    /**
     * Passes a single argument. The result is always 0.
     */
    public static int triggerEvent(int id, int value) {
        int[] args;
        (args = new int[1])[0] = value;
        camera.startScript(id, args, 1);
        return 0;
    }

    /**
     * Passes four arguments, the last two always zero. The result is always 0.
     */
    public static int startEntityAction(int id, int first, int second) {
        int[] args;
        (args = new int[4])[0] = first;
        args[1] = second;
        args[2] = 0;
        args[3] = 0;
        camera.startScript(id, args, 4);
        return 0;
    }

    @Override
    public final void processCommand(int opcode, ActionVm vm) {
        switch (opcode) {
            case 1: {
                int v1 = vm.readShort();
                int v2 = vm.readShort();
                int v3 = vm.readShort();
                Actor v7 = findEntity(v1);
                v7.moveTo(v2, v3);
                break;
            }
            case 2: {
                int v8 = vm.readShort();
                Actor v3 = findEntity(v8);
                if (v3 != null) {
                    removeEntity(v3);
                }
                break;
            }
            case 3: {
                int v2 = vm.readShort();
                int v3 = vm.readShort();
                int v4 = vm.readShort();
                int v10 = vm.readShort();
                Actor followed = findEntity(v2);
                // 16000 selects the player view instead of an actor. v10 picks following (0) or a
                // fixed focus point (non-zero).
                if (v2 == 16000) {
                    if (v10 == 0) {
                        followPlayer(false);
                    } else {
                        followPlayer(true);
                    }
                    break;
                }
                if (v10 == 0) {
                    followActor(followed, v3, v4);
                } else {
                    focusAt(followed.x + v3, followed.y + v4);
                }
                break;
            }
            case 4: {
                int v1 = vm.readShort();
                int v2 = vm.readShort();
                Actor v7;
                if ((v7 = findEntity(v1)) != null) {
                    v7.flags |= v2;
                }
                break;
            }
            case 5: {
                int v1 = vm.readShort();
                int v2 = vm.readShort();
                Actor v7;
                if ((v7 = findEntity(v1)) != null) {
                    v7.flags &= ~v2;
                }
                break;
            }
            case 6: {
                int v1 = vm.readShort();
                int v2 = vm.readShort();
                int v3 = vm.readShort();

                setSpriteProperty(v1, v2, v3);
                break;
            }
            case 7: {
                int v8 = vm.readShort();
                Actor v7 = findEntity(v8);
                vm.pushValue(v7 != null ? v7.stage : 0);
                break;
            }
            case 8: {
                int v2 = vm.readShort();
                setSpriteProperty(v2, 1, vm.readShort());
                break;
            }
            case 9: {
                int v2 = vm.readShort();
                int v3 = vm.readShort();
                int v4 = vm.readShort();
                int v5 = vm.readShort();
                // -1 from the script is widened to MIN_VALUE before it reaches openPanel.
                if (v2 == -1) v2 = Integer.MIN_VALUE;
                openPanel(v3, v4, v2, v5, 0);
                break;
            }
            case 10: {
                int slot = vm.readShort();
                int first = vm.readShort();
                int second = vm.readShort();
                // Two trailing operands are read and discarded to keep the stream aligned.
                vm.readShort();
                vm.readShort();
                // Three shorts per slot in a six-entry array, so only slots 0 and 1 are valid.
                int base = slot * 3;
                hitFlags[base] = 1;
                hitFlags[base + 1] = (short) first;
                hitFlags[base + 2] = (short) second;
                break;
            }
            case 11: {
                int v1 = vm.readShort();
                int v2 = vm.readShort();
                int v3 = vm.readShort();
                int v4 = vm.readShort();
                // The gate change is allowed only when allReady() holds; otherwise message 538/309
                // is shown.
                if (allReady()) {
                    cooldowns[0] = v2;
                    cooldowns[1] = v3;
                    cooldowns[2] = v4;
                    clearInputState(1);
                    player.setState(0);
                    // Collect the actors that follow the player into the next gate
                    layerCount = 0;
                    // Room for every actor, so no follower is left out.
                    layers = new Actor[spriteCount];
                    Actor v6;
                    for (int i = actorCursor; i < spriteCount; i++) {
                        if (actors[i] == null) {
                            continue;
                        }
                        if (!(v6 = actors[i]).followsPlayer()) {
                            continue;
                        }
                        switch (v6.type) {
                            case 9:
                                v6.stage = 1;
                                v6.facing[0] = 0;
                                v6.refresh();
                                break;
                            default:
                                break;
                        }
                        // Clearing saveSlot means saveGameState packs these actors at the end of
                        // the table.
                        v6.saveSlot = 0;

                        v6.route = null;
                        layers[layerCount] = v6;
                        layerCount++;
                    }
                    openGate(v1, true);
                } else {
                    showMessage(538, 309);
                }
                break;
            }
            case 12: {
                int v2 = vm.readShort();
                int v1 = vm.readShort();
                addItem(v2, v1);
                break;
            }
            case 13: {
                int v1 = vm.readShort();
                int v2 = vm.readShort();
                if (v2 == 0) {
                    lastSpriteA = v1;
                    if (altWrappedLines != null) altWrappedLines[0] = 0;
                }
                if (v2 == 2) {
                    altListSelection = v1;
                    if (altTable != null) altTable[0] = 0;
                }
                // MIN_VALUE forces the dialog to be re-evaluated. Only targets 0 and 2 change a
                // dialog; other values still reset the mode.
                dialogMode = Integer.MIN_VALUE;
                break;
            }
            case 14: {
                int v2 = vm.readShort();
                int v3 = vm.readShort();
                int v4 = vm.readShort();
                int v5 = vm.readShort();
                Actor v6 = createActor(13);
                v6.setup(v2, v3, v5, v4);
                addEntity(v6);
                break;
            }
            case 15: {
                int v8 = vm.readInt();
                // Java uses only the low five bits of the shift, so an index of 32 wraps to bit 0.
                player.addAbility(1 << v8);
                break;
            }
            case 16: {
                int v8 = vm.readInt();
                player.removeAbility(1 << v8);
                break;

            }
            case 17: {
                if (compatVersion == 0) {
                    // Cleared-gate and pressed bits are recorded only in mode 0.
                    coinCount |= 1 << currentLevel;
                    if ((doneMask & 1 << currentLevel) == 0) {
                        awardAchievement((short) currentLevel);
                    }
                }
                bestProgress = 0;
                cursorY3 = 0;
                ready = false;
                clearFlagBit(12);
                clearFlagBit(2);
                setFlagBit(10);
                playSoundIfReady(0, false);
                break;
            }
            case 18: {
                int ecs = edgeTableLength;
                edgeTable[ecs++] = (byte) (vm.readShort());
                int count = (vm.readShort());
                for (int wIdx = 0; wIdx < count; wIdx++) {
                    int value = vm.readShort();
                    edgeTable[(ecs) + wIdx] = (byte) (value);
                }
                // Entries take five bytes each
                edgeTableLength += 5;
                break;
            }
            case 19: {
                int target = vm.readShort();
                selectByKey(target);
                break;
            }
            case 20:
                setQuestState(1, vm.readShort(), vm.readShort());
                break;
            case 21:
                setQuestState(0, vm.readShort(), vm.readShort());
                break;
            case 22:
                setQuestState(2, vm.readShort(), vm.readShort());
                break;
            case 23: {
                int v1 = vm.readShort();
                int v2 = vm.readShort();
                records[recordCount][0] = v1;
                records[recordCount][1] = v2;
                recordCount++;
                break;
            }
            case 24: {
                int v1 = vm.readShort();
                int v2 = vm.readShort();
                int v3 = vm.readShort();
                Actor v6 = new Actor(19);
                v6.spawn((short) v1, (short) v2, (short) v3, (short) v2, (short) v3, -1);
                v6.activate();
                addEntity(v6);
                break;
            }
            case 25: {
                int pA = vm.readShort();
                int pB = vm.readShort();
                int pC = vm.readShort();
                int f = 1 << pA;
                startTutorial(f, pB, pC);
                break;
            }
            case 26: {
                int stopFlag = vm.readShort();
                // Second operand is unused but must be consumed.
                vm.readShort();
                dismissHint(1 << stopFlag);
                break;
            }
            case 27: {
                beginTransition(true, 13);
                break;
            }
            case 28: {
                beginTransition(false, 13);
                break;
            }
            case 29: {
                int v1 = vm.readShort();
                int v2 = vm.readShort();
                int v3 = vm.readShort();
                Actor v7;
                if ((v7 = findEntity(v1)) == null || v7.type != 9) {
                    break;
                }
                v7.destination[0] = (short) v2;
                v7.destination[1] = (short) v3;
                v7.facing[0] = 0;
                v7.setBehavior(2);
                break;
            }
            case 30: {
                int v1 = vm.readShort();
                int v2 = vm.readShort();
                playSoundIfReady(v1, v2 > 0);
                break;
            }
            case 31: {
                stopSound();
                break;
            }
            case 32: {
                int v2 = vm.readShort();
                int v3 = vm.readShort();
                int v1 = vm.readShort();
                if (v1 == 0) {
                    focusPoint(v2, v3);
                } else {
                    focusAt(v2, v3);
                }
                break;
            }
            case 33: {
                int g = vm.readShort();
                setFlagBit(11);
                beginTransition(false, 14);
                openTextPage(-1, g);
                break;
            }
            case 34: {
                int v1 = vm.readShort();
                int v2 = vm.readShort();
                // Enabling requires allReady(); disabling is always allowed.
                if (v2 == 1 && !allReady()) {
                    showMessage(538, 309);
                    break;
                }
                findEntity(v1).setEnabled(v2 != 0);
                break;
            }
            case 35: {
                int serial1 = vm.readShort();
                int serial2 = vm.readShort();
                int mask = vm.readShort();
                findEntity(serial1).configure(serial2, mask);
                break;
            }
            case 36: {
                int v1 = vm.readShort();
                int v2 = vm.readShort();
                findEntity(v1).setTimer(v2);
                break;
            }
            case 37: {
                int v1 = vm.readShort();
                int v2 = vm.readShort();
                findEntity(v1).setFrame(v2);
                break;
            }
            case 38: {
                int v1 = vm.readShort();
                int v2 = vm.readShort();
                findEntity(v1).setSpeed(v2);
                break;
            }
            case 39: {
                int v1 = vm.readShort();
                findEntity(v1).halt();
                break;
            }
            case 40: {
                int v1 = vm.readShort();
                int v2 = vm.readShort();
                findEntity(v1).setDirection(v2);
                break;
            }
            case 41: {
                int v1 = vm.readShort();
                int v2 = vm.readShort();
                Actor v3 = findEntity(v1);
                Actor v5 = findEntity(v2);
                int dx = v5.x - v3.x;
                int dy = v5.y - v3.y;
                // Pushes the squared distance, so no square root is needed. For example, dx = 3
                // and dy = 4 push 25. Offsets beyond about 46340 overflow int.
                vm.pushValue(dx * dx + dy * dy);
                break;
            }
            case 42: {
                int v1 = vm.readShort();
                int v2 = vm.readShort();
                int v3 = vm.readShort();
                int x1 = v1;
                int x2 = v2;
                focusX = 0;
                focusY = 0;
                // Converts the point to the view's top-left so the point ends up centred. For
                // example, (300, 200) on a 240 by 320 screen gives (180, -40).
                setTargetView(x1 - Config.screenWidth / 2, x2 - Config.screenHeight / 2);
                glideSteps = v3;
                cameraMode = 4;
                break;
            }
            case 43: {
                int v4 = vm.readInt();
                player.setEquipment(v4);
                break;
            }
            case 44: {
                int v1 = vm.readShort();
                int v2 = vm.readShort();
                int v3 = vm.readShort();
                Actor v4 = findEntity(v1);
                Actor v5 = findEntity(v2);
                Actor v6v = findEntity(v3);
                v6v.link(v4, v5);
                break;
            }
            case 45:
                setMode(vm.readShort());
                break;
            case 46: {
                int g = vm.readShort();
                int eff = vm.readShort();
                Actor v5 = findEntity(g);
                if (v5 != null) {
                    if (targetUnit != null) {
                        targetUnit.setHighlighted(false);
                    }
                    targetUnit = v5;
                    player.faceTowards(targetUnit.x, targetUnit.y);
                }
                player.setLookMode(eff);
                break;
            }
            case 47:
                endTarget();
                break;
            case 48:
                awardAchievement((short) vm.readShort());
                break;
            case 49: {
                int v2 = 1 << vm.readShort();
                // A bit already present in doneMaskMisc is never added to doneMask.
                if ((dismissedHints & v2) == 0) {
                    enabledHints |= v2;
                }
                break;
            }
            case 50: {
                int v2 = 1 << vm.readShort();
                enabledHints &= ~v2;
                break;
            }
            case 51: {
                if (vm.readByte() > 0) {
                    // Fill moves in steps of 8, toward 32 or back toward 0: four steps either way.
                    fillTarget = 32;
                    fillStep = 8;
                    setFlagBit(9);
                } else {
                    fillTarget = 0;
                    fillStep = -8;
                    setFlagBit(9);
                }
                break;
            }
            case 52: {
                if (vm.readByte() > 0) {
                    autoScroll = true;
                    cameraMode = 6;
                } else {
                    autoScroll = false;
                    cameraMode = 0;
                }
                break;
            }
            case 53: {
                // The cell is saved before it is persisted, so the store or snapshot sees current
                // state.
                saveGameState(true);
                if (compatVersion == 0) {
                    accessStore(1, true);
                } else {
                    transferSnapshot(true);
                }
                Actor priceTag = createActor(13);
                int px = cameraX + (Config.screenWidth >> 1);
                int py = cameraY + (Config.screenHeight >> 1);
                if (player != null) {
                    px = player.x;
                    // Placed 37 pixels above the player; without a player a position derived from
                    // the camera and screen size is used.
                    py = player.y - 37;
                }
                priceTag.setup(px, py, 20, 292);
                addEntity(priceTag);
                break;
            }
            case 54: {
                int v1 = vm.readShort();
                int v2 = vm.readShort();
                Actor v3 = findEntity(v1);
                Actor v4 = findEntity(v2);
                if (v3 != null && v4 != null) {
                    if (v3.type == 9) {
                        v3.setBehavior(1);
                        v3.follow(v4);
                    } else if (v3.type == 0) {
                        v3.faceTowards(v4.x, v4.y);
                        v3.setState(0);
                        if (gameMode != 1 && gameMode != 2) {
                            // Standing animations start at 4, or at 52 in modes 1 and 2, offset by
                            // the facing direction.
                            v3.setAnimation(4 + v3.facing[0]);
                        } else {
                            v3.setAnimation(52 + v3.facing[0]);
                        }
                    }
                }
                break;
            }
            case 0x37:
                if (vm.readByte() > 0) hideIcons = true;
                else hideIcons = false;
                break;
            case 0x38: {
                int sB = vm.readByte();

                int sC = vm.readByte();
                // Non-zero disables key sB in keyMask and handles it right away at the current
                // priority; zero re-enables it.
                if (sC > 0) {
                    keyMask &= ~(1 << sB);
                    setButton(sB, 2, keyPriority);
                } else {
                    keyMask |= 1 << sB;
                }
            }
            break;
            default:
                break;
        }
    }
	// held-key bitmask



	
	


	
	
	

	









	
	
	public final int getStatus(int which) {
		int result = 0;
		switch (which) {
		case 1:
			// Query 1 reports 1 only while busyTicks is 0 or below. Unknown queries return 0.
			result = busyTicks <= 0 ? 1 : 0;
			break;
		case 2:
			result = Config.primaryStatus;
			break;
		case 3:
			result = Config.secondaryStatus;
			break;
		default:
			break;
		}
		return result;
	}

	
	/**
	 * Props 0 and 8 ignore id. The others do nothing when id matches no entity, and unknown props
	 * are ignored.
	 */
	private static void setSpriteProperty(int id, int prop, int value) {
		
		// Prop 1 routes the value to the setter that matches the actor's type. Any other type gets
		// it written straight to state.
		switch (prop) {
		case 0:
			player.state = value;
			return;
		case 1:
			Actor actor;
			if ( (actor = findEntity(id)) != null)
				if (actor.type == 0)
					actor.setAction(value);
				else if (actor.type == 2)
					actor.setUnitState(value);
				else if (actor.type == 12)
					actor.setStage(value);
				else if (actor.type == 9)
					actor.setCondition(value);
				else if (actor.type == 35)
					actor.setLevel(value);
				else if (actor.type == 31)
					actor.setStep(value);
				else if (actor.type == 51)
					actor.setStatus(value);
				else {
					actor.state = value;
				}
			return;
		case 2:
			if ( (actor = findEntity(id)) != null)
				actor.setPosition(value, actor.y);
			return;
		case 3:
			if ( (actor = findEntity(id)) != null)
				actor.setPosition(actor.x, value);
			return;
		case 4:
			if ( (actor = findEntity(id)) != null) {
				// For id 16000 the facing goes through player.moveAndFace at the player's current
				// position instead of setFacing on the found actor.
				if (id == 16000)
					player.moveAndFace(player.x, player.y, value);
				else
					actor.setFacing(value);
			}
			return;
		case 5:
			if ( (actor = findEntity(id)) != null)
				actor.setAnimation(value);
			return;
		case 6:
			if ( (actor = findEntity(id)) != null)
				actor.frame = value;
			return;
		case 7:
			if ( (actor = findEntity(id)) != null)
				actor.mode = value;
			return;
		case 8:
			pendingCommand = value;
			return;
		default:
			return;
		}
	}


	
	
	




	
	

	// drift and steering of the aim cursor

	// last weapon type selected

	// animation active flag

	

	public static void resetPhase() {   
		phase = 0;
		
	}
	
	

	
	

	

	

	public static void updateDrive() {
		Actor actor;
		
		
		
		int dy, dx;
		int[] coord;
		int[] point;

		switch (phase) {
		case 0: {
			// Without a type-19 target, every phase of the drive ends at once and hands the camera
			// back to the player.
			if (targetUnit == null || targetUnit.type != 19) {
				followPlayer(false);
				player.setAction(7);

				return;
			}

			actor = createActor(13);

			if(targetUnit.type == 19 && targetUnit.attributes[0] >= 0)
			{
				actor.setup(player.x, player.y - 37, 10, 400);

				// attributes[0] indexes animFrames, so it must lie in 0..40.
				actor.setText(animFrames[targetUnit.attributes[0]], 1, targetUnit.attributes[3]);
				
			}
			else
				actor.setup(player.x, player.y - 37, 10, 400);

			addEntity(actor);

			phase = 1;
			break;
		}

		case 1: {
			if (targetUnit == null || targetUnit.type != 19) {
				followPlayer(false);
				player.setAction(7);

				return;
			}

			
			int frame = sprites[player.sheet].frameIndex(player.animation, player.frame);
			coord = sprites[player.sheet].getEntryOffset(frame, player.x, player.y);

			dx = coord[0] - targetUnit.x;
			dy = coord[1] - targetUnit.y;

			
			

			if (Math.abs(dx) < 10 && Math.abs(dy) < 10) {
				
				phase = 2;
				playSoundIfReady(10, false);
				break;
			}

			// The pull moves the unit about 10 units per tick toward the anchor, whatever the
			// distance. For dx=30, dy=40: isqrt(2500<<6)=400, <<3 gives 3200, magnitude
			// 40960/3200=12, so x += (12*30)>>6 = 5 and y += (12*40)>>6 = 7. dist is never zero
			// here, since at least one axis is 10 or more.
			int dist = isqrt((dx * dx + dy * dy) << 6);
			dist <<= 3;

			int magnitude = (64 * 64 * 10) / dist;

			targetUnit.x += (magnitude * dx) >> 6;
			targetUnit.y += (magnitude * dy) >> 6;
			break;
		}

		case 2: {
			if (targetUnit == null || targetUnit.type != 19) {
				followPlayer(false);
				player.setAction(7);

				return;
			}

			// A negative attributes[0] grants nothing and leaves the unit in place.
			if ((point = targetUnit.attributes)[0] >= 0) {
				addItem(point[0], point[3]);

				removeEntity(targetUnit);
			}

			followPlayer(false);
			player.setAction(7);

			break;
		}
		}
	}
	

	public static void reset() {
		phase = 0;

		followActor(targetUnit, 0, 0);

		
		playSoundIfReady(8, false);
	}


	
	

	
	public static void finishMotion() {
		if (targetUnit == null)
			return;

		if (targetUnit.params == null)
			return;

		if (targetUnit.type != 2)
			return;

		int[] point = targetUnit.params;

		if (point[5] >= 0) {
			point[5] = -313 - 136;
			point[6] = 64;
			point[7] = 64;
			point[8] = 64;
			point[9] = 0;
		} else {
			point[6] = 0;
			point[7] = 0;
			point[8] = 0;
			point[9] = 64;
		}

		phase = 3;
		targetUnit.setActive(false);

		targetUnit = null;

		followPlayer(false);
		player.setAction(7);
	}
	

	public static void updateTargetMotion() {
		Actor actor = null;

		int[] coord = null;
		short[] parm = null;
		int[] misc1 = null;

		if (targetUnit != null && targetUnit.type == 2) {
			coord = targetUnit.params;
			parm = targetUnit.stats;
			misc1 = targetUnit.attributes;
		} else
			phase = 3;

		switch (phase) {
		case 0: {
			targetUnit.resetMotion();

			coord[6] = 64;
			coord[7] = 64;
			coord[8] = 64;
			coord[9] = 0;

			misc1[6] = 3;
			misc1[7] = 0;
			misc1[8] = 32;

			coord = player.params;

			coord[4] = targetUnit.x;
			coord[5] = targetUnit.y;

			actor = createActor(13);

			actor.setup(player.x, player.y - 37, 10, 403);

			addEntity(actor);

			phase = 1;
			break;
		}

		case 1: {
			int delta;

			// turn toward the unit but keep the current animation frame
			if (player.faceToward(targetUnit.x, targetUnit.y)) {
				delta = player.frame;

				player.setAnimation(12 + player.attributes[0]);

				player.frame = delta;
			}

			if (targetUnit.state != 1) {
				coord[9] = 64 * 4;

				phase = 3;
			}

			int dx = coord[3];
			int dy = coord[4];
			int dz = coord[5];

			// The step per tick grows as parm[2] shrinks. parm[2]=64 gives 64+64=128. parm[2] must
			// not be zero.
			delta = 64 + 64 * 64 / parm[2];

			if ((frameFlags & (4 + 2048)) != 0)
				dx = Math.max(-16 * 64, dx - delta);

			if ((frameFlags & (8 + 8192)) != 0)
				dx = Math.min(16 * 64, dx + delta);

			if ((frameFlags & (512 + 1)) != 0)
				dy = Math.max(-16 * 64, dy - delta);

			if ((frameFlags & (32768 + 2)) != 0)
				dy = Math.min(16 * 64, dy + delta);

			// Reaching the clamp on either axis ends the motion, using the same end values
			// finishMotion writes for a negative point[5].
			if (Math.abs(dx) >= 16 * 64 || Math.abs(dy) >= 16 * 64) {
				coord[6] = 0;
				coord[7] = 0;
				coord[8] = 0;
				coord[9] = 64;

				phase = 3;
			}

			if (isHeld(4096 + 16)) {
				dz = -313 - 136;

				phase = 2;
			}

			coord[3] = dx;
			coord[4] = dy;
			coord[5] = dz;

			coord = player.params;

			// The tint fades from near white to pure red as the offset nears the ±16*64 limit. For
			// max offset 512: 250-(512<<8)/1024 = 122, giving 0xFF7A7A. At 1024 the value would be
			// -6, so it is clamped to 0.
			delta = Math.max(0, 250 - (Math.max(Math.abs(dx), Math.abs(dy)) << 8) / (16 * 64));
			coord[3] = 0xFF0000 | (delta << 8) | delta;

			break;
		}

		// Phase 2 holds until coord[2]>>6 drops to 0 or below (coord[2] under 64), then falls
		// through into phase 3's cleanup.
		case 2: {
			if ((coord != null ? coord[2] >> 6 : 0) > 0)
				break;
		}

		case 3: {
			followPlayer(false);
			player.setAction(7);

			break;
		}
		}
	}

	public static void startSteer() {
		phase = 0;

		Actor actor;
		int[] misc1;
		int dx, dy;

		if ((actor = findEntity(addNewEntity(36))) != null) {
			actor.sheet = 35;
			actor.mode = 2;

			misc1 = player.attributes;

			dx = player.x;
			dy = player.y;

			// Facing 0..3 places the unit 30 px ahead and starts it at full speed, 13*64, in that
			// direction, matching the clamp in updateSteer. The 0xFF mask stops a negative byte
			// from matching a case.
			switch (misc1[0] & 0xFF) {
			case 0:
				dy += -30;
				actor.params[1] = -13 * 64;
				break;

			case 1:
				dx += 30;
				actor.params[0] = 13 * 64;
				break;

			case 2:
				dy += 30;
				actor.params[1] = 13 * 64;
				break;

			case 3:
				dx += -30;
				actor.params[0] = -13 * 64;
				break;
			}

			actor.setAnimation(misc1[0]);
			actor.setPosition(dx, dy);
		}

		// If the entity cannot be found, targetUnit becomes null and the next updateSteer goes
		// straight to phase 3.
		targetUnit = actor;

		followActor(targetUnit, 0, 0);

		
		playSoundIfReady(2, false);
	}

	
	public static void stopSteer() {
		Actor actor;

		if ((actor = targetUnit) == null)
			return;

		if (actor != null && actor.type == 36)
			removeEntity(actor);

		followPlayer(false);
	}

	public static void updateSteer() {
		Actor actor;
		int[] coord = null;

		if ((actor = targetUnit) == null) {
			phase = 3;
		} else {
			coord = actor.params;
		}

		int dx, dy, delta;

		switch (phase) {
		case 0: {
			

			coord = player.params;

			coord[4] = targetUnit.x;
			coord[5] = targetUnit.y;

			phase = 1;
			break;
		}

		case 1: {
			// turn toward the unit but keep the current animation frame
			if (player.faceToward(targetUnit.x, targetUnit.y)) {
				dx = player.frame;

				player.setAnimation(12 + player.attributes[0]);

				player.frame = dx;
			}

			dx = coord[0];
			dy = coord[1];

			delta = 128;

			if ((frameFlags & (4 + 2048)) != 0)
				dx = Math.max(-13 * 64, dx - delta);

			if ((frameFlags & (8 + 8192)) != 0)
				dx = Math.min(13 * 64, dx + delta);

			if ((frameFlags & (512 + 1)) != 0)
				dy = Math.max(-13 * 64, dy - delta);

			if ((frameFlags & (32768 + 2)) != 0)
				dy = Math.min(13 * 64, dy + delta);

			coord[0] = dx;
			coord[1] = dy;

			coord = player.params;

			coord[4] = targetUnit.x;
			// The aim point sits 40 px, (64*5)/8, above the unit.
			coord[5] = targetUnit.y - (64 * 5) / 8;

			// This is the same tint as the drive, scaled to the ±13*64 limit: an offset of 832
			// gives 250-256, which clamps to 0 (pure red).
			delta = Math.max(0, 250 - (Math.max(Math.abs(dx), Math.abs(dy)) << 8) / (13 << 6));
			coord[3] = 0xFF0000 | (delta << 8) | delta;

			break;
		}

		case 2:
		case 3: {
			stopSteer();

			player.setAction(7);

			break;
		}
		}
	}

	private static void spawnItem() {
		Actor actor;
		int dx, dy, tileX, tileY, angle, pushed;

		actor = findEntity(addNewEntity(38));

		if (actor != null) {
			actor.sheet = 37;
			actor.mode = 1;

			tileX = player.x;
			tileY = player.y;

			dx = 0;
			dy = 0;

			switch (player.attributes[0] & 0xFF) {
			case 0:
				tileY += -20;
				dy = 20;
				break;

			case 1:
				tileX += 20;
				dx = -20;
				break;

			case 2:
				tileY += 20;
				dy = -20;
				break;

			case 3:
				tileX += -20;
				dx = 20;
				break;
			}

			pushed = 0;

			// step back toward the player while the spot is blocked
			while (isBlocked(tileX, tileY)) {
				tileX += dx;
				tileY += dy;

				pushed = 1;
			}

			angle = Actor.directionOf(tileX - player.x, tileY - player.y);

			actor.setFacing(angle);
			actor.setPosition(tileX, tileY);

			actor.stats[0] = 0;
			actor.state = 0;

			actor.refresh();

			// If the spot had to be moved, the player turns to face the item where it finally
			// landed.
			if (pushed != 0)
				player.moveAndFace(player.x, player.y, angle);

			player.setAction(13);

			actor.setEnabled(true);

			targetUnit = actor;

			followActor(targetUnit, 0, 0);
		}
		
		playSoundIfReady(8, false);
	}



	
	public static void startAim() {
		hitCount = 0;

		countdown = 7;

		swingY = swingX = 0;
		phase = 0;

		setFlagBit(0);
		
		playSoundIfReady(7, false);
	}
	

	public static void updateAim() {

		Actor actor;
		int[] coord;

		int dx, dy, delta, offX, offY, xCam = 0, yCam = 0;

		if (targetUnit == null || targetUnit.type != 2) {
			phase = 4;
			playSoundIfReady(9, false);
		}

		coord = player.params;

		// Without a target only phase 4's cleanup runs, which needs no offsets.
		if (targetUnit != null) {
			xCam = targetUnit.x - cameraX;
			yCam = targetUnit.y - cameraY;
		}
		offX = 0;
		offY = 0;

		// These offsets keep the ring at least 33 px inside the screen edges. The same offsets
		// shift the hit test below and the ring drawn in drawProgressRing, so both stay aligned.
		if (xCam < 33)
			offX = 33 - xCam;
		else if (xCam > Config.screenWidth - 33)
			offX = Config.screenWidth - 33 - xCam;

		if (yCam < 33)
			offY = 33 - yCam;
		else if (yCam > Config.screenHeight - 33)
			offY = Config.screenHeight - 33 - yCam;

		switch (phase) {
		case 0: {

			phase = 1;

			actor = createActor(13);

			actor.setup(player.x, player.y - 37, 10, 402);
			addEntity(actor);

			coord[4] += offX;
			coord[5] += offY;
			break;
		}

		case 1: {
			// startAim sets countdown to 7, so this phase lasts 7 ticks. It leaves countdown at 0,
			// which makes phase 2 roll a drift on its first tick.
			if (--countdown == 0) {
				phase = 2;

				break;
			}

			break;
		}

		case 2: {
			// The drift is re-rolled every 25 ticks. Each axis gets (random + bias)/25 with a
			// random sign, and stats[5] of the unit sets the spread.
			if (countdown == 0) {
				countdown = 25;

				int range = 27, bias = 0;

				if (randomBelow(100) <= 100) {
					range = targetUnit.stats[5];
					bias = 27;
				}

				velocityX = (randomBelow(range) + bias) / 25;
				velocityY = (randomBelow(range) + bias) / 25;

				int x = randomBelow(2);
				int y = randomBelow(2);

				if (x == 0)
					velocityX = -velocityX;

				if (y == 0)
					velocityY = -velocityY;
			}

			countdown--;

			// Pressing against the current swing first halves it, then pushes by 2, clamped to ±4.
			// With no key held the swing halves toward 0, since int division truncates (-1/2 is
			// 0).
			if ((frameFlags & (4 + 2048)) != 0) {
				if (swingX > 0)
					swingX /= 2;

				swingX -= 2;

				if (swingX < -4)
					swingX = -4;
			} else if ((frameFlags & (8 + 8192)) != 0) {
				if (swingX < 0)
					swingX /= 2;

				swingX += 2;

				if (swingX > 4)
					swingX = 4;
			} else
				swingX /= 2;

			if ((frameFlags & (512 + 1)) != 0) {
				if (swingY > 0)
					swingY /= 2;

				swingY -= 2;

				if (swingY < -4)
					swingY = -4;
			} else if ((frameFlags & (32768 + 2)) != 0) {
				if (swingY < 0)
					swingY /= 2;

				swingY += 2;

				if (swingY > 4)
					swingY = 4;
			} else
				swingY /= 2;

			coord[4] += velocityX + swingX;
			dx = coord[4] - targetUnit.x - offX;

			coord[5] += velocityY + swingY;
			dy = coord[5] - targetUnit.y - offY;

			// A hit means staying inside radius 27, the ring's inner edge. Misses cost a point
			// only on even countdown values, so progress drains at half the fill rate.
			if (dx * dx + dy * dy < 27 * 27) {
				hitCount++;
			} else if (countdown % 2 == 0) {
				hitCount--;
			}

			if (hitCount == targetUnit.stats[4]) {
				phase = 3;

				break;
			}

			if (hitCount <= 0) {
				phase = 4;
				
				playSoundIfReady(9, false);
				break;
			}

			break;
		}
		// There is no break here. A successful aim falls through into phase 4 so that both
		// outcomes share the player reset and flag cleanup.
		case 3:
			targetUnit.setUnitState(5);
			
			playSoundIfReady(6, false);
			
			targetUnit.setEnabled(false);
		case 4: {
			player.setAction(7);

			clearFlagBit(0);

			if (isAnimating) {
				setFlagBit(2);

				isAnimating = false;
			}
			break;
		}

		}
	}
	

	static void drawProgressRing(Painter painter) {
		if (targetUnit == null || targetUnit.type != 2)
			return;

		// The sweep is proportional to progress: with stats[4]=8 and hitCount=2 it is 90 degrees.
		// stats[4] must be non-zero. updateAim leaves phase 2 once hitCount reaches stats[4], so
		// the sweep tops out at 360.
		int angle = (360 * hitCount) / targetUnit.stats[4];

		int dx = targetUnit.x - cameraX;
		int dy = targetUnit.y - cameraY;

		int offX = 0, offY = 0;

		if (dx < 33)
			offX = 33 - dx;

		if (dx > Config.screenWidth - 33)
			offX = Config.screenWidth - 33 - dx;

		if (dy < 33)
			offY = 33 - dy;
		else if (dy > Config.screenHeight - 33)
			offY = Config.screenHeight - 33 - dy;

		dx += offX;
		dy += offY;

		// draw the progress arcs
		painter.setColor(0xFF00);

		// Six concentric outlines, radii 27 to 32, are each drawn as arcs of at most 90 degrees
		// until the sweep is used up.
		for (int step = 27; step < 33; step++) {
			int orientation = 0;
			int lengthRemaining = angle;
			int swept = orientation;

			while (lengthRemaining > 0) {
				painter.drawRoundRect(dx - step, dy - step, step << 1, step << 1, swept, Math.min(90, lengthRemaining));

				swept += 90;
				lengthRemaining -= 90;
			}
		}

		int[] coord = player.params;

		sprites[51].drawFrame(0, dx, dy, 0);

		painter.setColor(0xFFFFFF);
		for (int t = -2; t <= 2; t++)
			painter.drawLine(coord[4] - cameraX + t, coord[5] - cameraY + t, coord[4] - cameraX + t + 13,
					coord[5] - cameraY + t + 13);
	}
	
	

	public static void setWeaponType(int weapon) {
		lastSelect = weapon;

		player.attributes[7] = 0;

		switch (weapon) {
		case 1:
			player.attributes[7] = 1;
			break;

		case 8:
			player.attributes[7] = 5;
			break;

		case 4:
			player.attributes[7] = 2;
			break;

		case 16:
			player.attributes[7] = 8;
			break;

		case 2:
			player.attributes[7] = 2;
			break;

		case 4096:
			player.attributes[7] = 4;
			break;

		case 32:
			player.attributes[7] = 4;
			break;

		case 8192:
			player.attributes[7] = 4;
			break;

		case 64:
			player.attributes[7] = 20;

			// Weapon 64 drops from 20 to 17 at cameraX2 ≥ 900 and to 14 at ≥ 1000.
			if (cameraX2 >= 1000)
				player.attributes[7] -= 6;
			else if (cameraX2 >= 900)
				player.attributes[7] -= 3;

			break;

		case 128:
			player.attributes[7] = 12;
			break;
		}
	}

	public static int lookupCodeA(int key) {
		int value = 60;

		switch (key) {
		case 1:
		case 4:
		case 10:
		case 13:
			value = 61;
			break;

		case 7:
			value = 59;
			break;

		case 0:
			value = 57;
			break;

		case 2:
			value = 58;
			break;
		}

		return value;
	}

	public static int lookupCodeB(int key) {
		int value = 60;

		switch (key) {
		case 0:
			value = 54;
			break;

		case 1:
		case 4:
		case 7:
		case 10:
		case 13:
			value = 48;
			break;

		case 2:
			value = 51;
			break;
		}

		return value;
	}


    public static void castSelectedSpell() {
        Actor mainShape = createActor(11);
        Tile tile = sprites[player.sheet];
        int anim = player.animation;
        int frame = player.frame;
        int frameIndex = tile.frameOf(anim, frame);
        int[] anchor = sprites[player.sheet].anchorOf(frameIndex, player.x, player.y);
        int startX = anchor[0];
        int startY = anchor[1];
        startY += 38;
        int endHeight = 38;
        // Determine shape from selected key
        int shapeId;
        switch(lastSelect) {
            case 1:
                shapeId = 2;
                break;
            case 2:
                shapeId = 15;
                break;
            case 4:
                shapeId = 8;
                break;
            case 8:
                shapeId = 3;
                break;
            case 16:
                shapeId = 1;
                break;
            case 32:
                shapeId = 25;
                break;
            case 64:
                shapeId = 17;
                break;
            case 128:
                shapeId = 14;
                break;
            case 256:
                shapeId = 12;
                break;
            case 512:
                shapeId = 13;
                break;
            case 1024:
                shapeId = 20;
                break;
            case 4096:
                shapeId = 6;
                break;
            case 8192:
                shapeId = 23;
                break;
            case 32768:
                shapeId = 30;
                break;
            case 131072:
                shapeId = 9;
                break;
            case 1048576:
                shapeId = 16;
                break;
            case 2097152:
                shapeId = 26;
                break;
            case 4194304:
                shapeId = 0;
                break;
            default:
                shapeId = 3;
        }

        int shape = shapeId;
        if (shapeId == 6) {
            endHeight = 3;
        }

        if (targetUnit != null) {
            // Target kinds 31 and 32, kind 35, and kind 12 with action 10 all make the shot end at
            // height 0. Kind 35 with args[2] == 2 also moves the aim point to that target's
            // anchor.
            if (targetUnit.type != 31 && targetUnit.type != 32) {
                if (targetUnit.type == 35) {
                    endHeight = 0;
                    if (targetUnit.args[2] == 2) {
                        Tile targetTile = sprites[targetUnit.sheet];
                        int targetAnim = targetUnit.animation;
                        int targetFrame = targetUnit.frame;
                        int targetFrameIndex = targetTile.frameOf(targetAnim, targetFrame);
                        int[] targetAnchor = sprites[targetUnit.sheet].anchorOf(targetFrameIndex, targetUnit.x, targetUnit.y);
                        player.vars[4] = targetAnchor[0];
                        player.vars[5] = targetAnchor[1];
                    }
                } else if (targetUnit.type == 12 && targetUnit.state == 10) {
                    endHeight = 0;
                }
            } else {
                endHeight = 0;
            }
        }

        // Shape 13 adds two side shots, offset to either side of the aim point
        if (shape == 13 && cameraX2 >= 500) {
            int deltaX = player.vars[4] - startX;
            int deltaY = player.vars[5] - startY;
            // The side-shot offset is 30 * sinDeg / 65536, so a sine value of 65536 gives 30
            // pixels. The left and right shots aim at the target point minus and plus that same
            // offset.
            int angle = (atan2Deg((long) deltaY, (long) deltaX) + 270) % 360;
            int offsetX = 30 * sinDeg(angle) / 65536;
            int offsetY = 30 * cosDeg(angle) / 65536;
            Actor leftShape = createActor(11);
            Actor rightShape = createActor(11);
            leftShape.launch(shape, startX, startY, 38, player.vars[4] - offsetX, player.vars[5] - offsetY, endHeight, 16000);
            rightShape.launch(shape, startX, startY, 38, player.vars[4] + offsetX, player.vars[5] + offsetY, endHeight, 16000);
            addEntity(leftShape);
            addEntity(rightShape);
        }

        mainShape.launch(shape, startX, startY, 38, player.vars[4], player.vars[5], endHeight, 16000);
        addEntity(mainShape);
        actionCounter++;

        if (targetUnit != null && targetUnit.type == 12) {
            targetUnit.attachProjectile(mainShape);
        }

        // HUD icon for the selected action, shown above the player
        int selected = lastSelect;
        // lastSelect is expected to hold a single bit, so the lowest set bit's index picks the
        // icon. For example, 4194304 is bit 22 and gives iconIds[22]. A bit index of 29 or more
        // would run past the 29 entries of iconIds.
        short iconId = iconIds[lowestBitIndex(selected)];
        if (iconId != -1) {
            Actor icon = createActor(13);
            int iconY = player.y - 37;
            int iconX = player.x;
            // If the icon would sit less than 32 pixels below the top of the view, it moves level
            // with the player instead. It goes 40 pixels toward the screen centre: left when the
            // player is in the right half, right otherwise.
            if (iconY - cameraY - 32 < 0) {
                iconY = player.y;
                iconX = iconX - cameraX > Config.screenWidth >> 1 ? iconX - 40 : iconX + 40;
            }

            icon.initIcon(iconX, iconY, 10, iconId);
            addEntity(icon);
        }
    }

    private static void clearTileCache() {
        for (int i = 0; i < 20; i++) {
            cacheBlocks[i] = null;
            cacheAges[i] = 0;
        }

        System.gc();
    }

    private static void selectByKey(int key) {
        dragStartX = Integer.MIN_VALUE;
        hitOffset = Integer.MIN_VALUE;
        // animData holds records of four shorts: key, goal room, x, y. For example, animCount 3
        // means the scan covers offsets 0, 4 and 8.
        int end = animCount << 2;

        for (int offset = 0; offset < end; offset += 4) {
            if (animData[offset] == key) {
                dragStartX = key;
                hitOffset = offset;
                break;
            }
        }

        // The target must be reset first, because computePath does nothing while targetX and
        // targetY hold a real position.
        resetPathTarget();
        computePath();
    }

    private static void resetPathTarget() {
        pathTargetX = Integer.MIN_VALUE;
        pathTargetY = Integer.MIN_VALUE;
        pathRoute = null;
    }

    private static void computePath() {
        if (pathTargetX == Integer.MIN_VALUE || pathTargetY == Integer.MIN_VALUE) {
            if (currentCellIndex != Integer.MIN_VALUE) {
                pathTargetX = Integer.MIN_VALUE;
                pathTargetY = Integer.MIN_VALUE;
                if (hitOffset >= 0 && actors != null) {
                    // Entries in gateTriggers[currentLevel] are three bytes per cell, and the
                    // first byte is the room the player is in.
                    byte startRoom = gateTriggers[currentLevel][currentCellIndex * 3];
                    short goalRoom = animData[hitOffset + 1];
                    if (startRoom != goalRoom) {
                        // Breadth-first search through the room graph
                        int[] queue = new int[100];
                        boolean found = false;
                        int head = 0;
                        int tail = 0;
                        int[] cameFrom = new int[128];

                        for (int i = 0; i < 128; i++) {
                            cameFrom[i] = Integer.MIN_VALUE;
                        }

                        tail++;
                        queue[head] = startRoom;

                        while (!found && head < tail) {
                            int room = queue[head++];
                            // edgeTable rows are five bytes each: a room id followed by up to four
                            // neighbour rooms, where -1 marks an empty slot. The scan stops at the
                            // first row whose id matches.
                            int tableLength = edgeTableLength;
                            int index = 0;

                            int edgeIndex;
                            while (true) {
                                if (index >= tableLength) {
                                    edgeIndex = -1;
                                    break;
                                }

                                if (edgeTable[index] == room) {
                                    edgeIndex = index;
                                    break;
                                }

                                index += 5;
                            }

                            if (edgeIndex != -1) {
                                for (int i = edgeIndex + 1; i < edgeIndex + 1 + 4; i++) {
                                    byte next = edgeTable[i];
                                    if (next != -1) {
                                        if (cameFrom[next] == Integer.MIN_VALUE) {
                                            queue[tail++] = next;
                                            cameFrom[next] = room;
                                            if (next == goalRoom) {
                                                found = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Walk back from the goal to the room right after the start
                        int step = goalRoom;
                        int firstStep;

                        while (true) {
                            // startRoom has no cameFrom entry, so reaching it (or any room never
                            // reached) ends the walk. If the goal was never reached, firstStep
                            // stays MIN_VALUE and no target is set.
                            int previous = cameFrom[step];
                            if (previous == Integer.MIN_VALUE) {
                                firstStep = Integer.MIN_VALUE;
                                break;
                            }

                            if (previous == startRoom) {
                                firstStep = step;
                                break;
                            }

                            step = previous;
                        }

                        if (firstStep != Integer.MIN_VALUE) {
                            for (int i = firstScripted; i < spriteCount; i++) {
                                Actor actor = actors[i];
                                // The first step is reached through a kind-7 actor with props[4]
                                // == 2011 whose vars[0] names the next room. The target is the
                                // centre of its rectangle, e.g. x 100 with width 40 gives targetX
                                // 120.
                                if (actor.type == 7 && actor.props[4] == 2011 && actor.vars[0] == firstStep) {
                                    pathTargetX = actor.x + (actor.props[1] >> 1);
                                    pathTargetY = actor.y + (actor.props[2] >> 1);
                                    break;
                                }
                            }
                        }
                    } else {
                        // In the same room, the record's own x and y are used as the target.
                        pathTargetX = animData[hitOffset + 2];
                        pathTargetY = animData[hitOffset + 3];
                    }

                    pathRoute = null;
                    // Without a target (the goal never reached, or no gate actor for the first
                    // step) there is no route.
                    if (pathTargetX != Integer.MIN_VALUE) {
                        pathRoute = findShortestPath(player.x, player.y, pathTargetX, pathTargetY);
                    }
                }
            }
        }
    }

    /**
     * points holds (y, x) pairs. The search starts from the last pair and returns the even index
     * of the first point reachable in a straight line, or -1 if none is.
     */
    public static int findLastGap(short[] points, int fromX, int fromY) {
        int found = -1;

        for (int i = points.length - 2; i >= 0; i -= 2) {
            if (!isLineBlocked(fromX, fromY, points[i + 1], points[i])) {
                found = i;
                break;
            }
        }

        return found;
    }

    /**
     * The result is second followed by first without its leading skip entries. For example,
     * lengths 4 and 6 with skip 2 give 8 entries.
     */
    public static short[] concatShorts(short[] first, short[] second, int skip) {
        short[] result = new short[second.length + first.length - skip];
        System.arraycopy(second, 0, result, 0, second.length);

        for (int i = second.length; i < result.length; i++) {
            result[i] = first[skip + (i - second.length)];
        }

        return result;
    }

    /**
     * The map is split into 20-pixel cells, cols by rows, with one visited bit per cell. For
     * example, 30 cells need 3 bytes plus 1 spare.
     */
    public static short[] findShortestPath(int fromX, int fromY, int toX, int toY) {
        int cols = mapPixelWidth / 20;
        int rows = gateOrigin / 20;
        visitedBits = new byte[(cols * rows >> 3) + 1];
        boolean direct = false;
        // A clear straight line skips the search and returns the single-point route at the end.
        if (!isLineBlocked(fromX, fromY, toX, toY)) {
            direct = true;
        }

        if (!direct) {
            try {
                queueLength = 0;
                int row = fromY / 20;
                int col = fromX / 20;
                int goalRow = toY / 20;
                int goalCol = toX / 20;
                int depth = 0;
                int queueHead = 0;
                boolean found = false;

                // Breadth-first search over 20-pixel cells
                while (row != goalRow || col != goalCol) {
                    searchNeighbours:
                    for (int dRow = -1; dRow <= 1; dRow++) {
                        int nRow = row + dRow;
                        if (nRow >= rows || nRow < 0) {
                            continue;
                        }

                        for (int dCol = -1; dCol <= 1; dCol++) {
                            int nCol = col + dCol;
                            if (nCol >= cols || nCol < 0 || dRow == 0 && dCol == 0) {
                                continue;
                            }

                            if (nRow == goalRow && nCol == goalCol) {
                                found = true;
                                break searchNeighbours;
                            }

                            if (nRow >= rows || nCol >= cols) {
                                continue;
                            }

                            int cell = nRow * cols + nCol;
                            int bit = cell & 7;
                            int byteIndex = cell >> 3;
                            byte bits = visitedBits[byteIndex];
                            if ((bits & 1 << bit) != 0) {
                                visitedBits[byteIndex] = (byte) (bits | 1 << bit);
                                continue;
                            }

                            int nextDepth = depth + 1;
                            int centerX = nCol * 20 + 10;
                            int centerY = nRow * 20 + 10;
                            boolean passable;

                            checkCell:
                            {
                                if (nRow >= 0 && nCol >= 0 && centerX <= mapPixelWidth && centerY <= gateOrigin) {
                                    // Each cell covers 2x2 entries of the blocking mask
                                    int maskRowStart = nRow << 1;
                                    int maskColStart = nCol << 1;

                                    for (int maskRow = maskRowStart; maskRow < maskRowStart + 2; maskRow++) {
                                        for (int maskCol = maskColStart; maskCol < maskColStart + 2; maskCol++) {
                                            int maskIndex = blockedStride * maskRow + maskCol;
                                            if (!(maskCol >= 0 && maskRow >= 0 && maskCol * 10 < mapPixelWidth
                                                    && maskRow * 10 < gateOrigin && blockedMask[maskIndex] == 0)) {
                                                passable = false;
                                                break checkCell;
                                            }
                                        }
                                    }

                                    int entry = 0;

                                    // A cell is refused if the queue already holds it at the same
                                    // or a lower depth, or if a kind-7 actor is at its centre.
                                    while (true) {
                                        if (entry >= queueLength) {
                                            passable = !hitActor(centerX, centerY, 7);
                                            break;
                                        }

                                        if (queueData[entry] == nRow && queueData[entry + 1] == nCol && nextDepth >= queueData[entry + 2]) {
                                            passable = false;
                                            break;
                                        }

                                        entry += 3;
                                    }
                                } else {
                                    passable = false;
                                }
                            }

                            if (!passable) {
                                visitedBits[byteIndex] = (byte) (bits | 1 << bit);
                                continue;
                            }

                            queueData[queueLength] = (short) nRow;
                            queueData[queueLength + 1] = (short) nCol;
                            queueData[queueLength + 2] = (short) (depth + 1);
                            queueLength += 3;
                            // Once the queue holds maxNodes - 1 triples, the search stops and
                            // traces a route from the cell it reached, as though the goal had been
                            // found.
                            if (queueLength < (maxNodes - 1) * 3) {
                                visitedBits[byteIndex] = (byte) (bits | 1 << bit);
                                continue;
                            }

                            System.out.println("Shortest path Stack Overflow");
                            found = true;
                            break searchNeighbours;
                        }
                    }

                    if (found || queueHead >= queueLength) {
                        break;
                    }

                    row = queueData[queueHead];
                    col = queueData[queueHead + 1];
                    depth = queueData[queueHead + 2];
                    queueHead += 3;
                }

                visitedBits = null;
                if (found) {
                    // Trace back through the queue to build the route as (y, x) pairs
                    short[] route = new short[depth << 1];

                    for (int i = queueLength - 3; i >= 0; i -= 3) {
                        if (depth >= queueData[i + 2] && row - queueData[i] <= 1 && row - queueData[i] >= -1 && col - queueData[i + 1] <= 1 && col - queueData[i + 1] >= -1) {
                            row = queueData[i];
                            col = queueData[i + 1];
                            route[depth - 1 << 1] = (short) (row * 20 + 10);
                            route[(depth - 1 << 1) + 1] = (short) (col * 20 + 10);
                            depth--;
                        }
                    }

                    return route;
                }
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("searchShortestPath:").append(e).toString());
                e.printStackTrace();
            }
        }

        // This fallback is used for a direct line, an empty search or an exception: it is one (y,
        // x) point, the target itself.
        short[] route = new short[2];
        route[1] = (short) toX;
        route[0] = (short) toY;
        return route;
    }

    /**
     * Mode 3 maps to state 4, which resets modeTicks and gameMode but matches no case below. Mode
     * 0 maps to 4 only when gameMode is already 3, otherwise to 2.
     */
    public static void setMode(int mode) {
        if (gameSubState != mode) {
            gameSubState = mode;
            if (mode == 3) {
                setState(4);
            } else if (mode == 0) {
                if (gameMode == 3) {
                    setState(4);
                } else {
                    setState(2);
                }
            } else {
                setState(2);
            }
        }
    }

    public static void setState(int state) {
        // Leaving mode 0 or 2 while the player has action 6 or 3 first ends that action. vars[2]
        // == 19 finishes the motion, and vars[2] == 18 switches to action 7, clears flag bit 0,
        // and moves a pending animation into flag bit 2.
        if (gameMode == 0 || gameMode == 2) {
            if (player.state == 6 || player.state == 3) {
                int inState = player.vars[2];
                if (inState == 19) {
                    finishMotion();
                } else if (inState == 18) {
                    player.setAction(7);
                    clearFlagBit(0);
                    if (isAnimating) {
                        setFlagBit(2);
                        isAnimating = false;
                    }
                }
            }
        }

        modeTicks = 0;
        gameMode = state;
        switch(state) {
            case 0:
                // gameSubState follows gameMode in states 0, 1 and 3 only. Flag 0x400 on the
                // player is set only in state 3.
                gameSubState = gameMode;
                player.flags &= ~0x400;
                setButton(3, 2, 3);
                break;
            case 1:
                gameSubState = gameMode;
                setButton(2, 2, 2);
                player.flags &= ~0x400;
                break;
            case 2:
                setButton(2, 2, 2);
                player.flags &= ~0x400;
                player.resetTracking(true, false);
                break;
            case 3:
                gameSubState = gameMode;
                player.flags = player.flags | 0x400;
                setButton(3, 1, 3);
                break;
        }
    }

    private static void finishLevel() {
        setState(1);
        cameraMode = 5;
    }

    public static void stopMode() {
        setMode(0);
        // cameraMode keeps the value 2 through a stop, and any other value is cleared.
        if (cameraMode != 2) {
            cameraMode = 0;
        }
    }

    private static void clearPathData() {
        questData = null;
        records = null;
    }

    /**
     * Node layout in frameData is +0 id, +1 status, +3 offset to its blocks, +4 offset to the
     * first child, and +8 offset to the next sibling (0 means none). Only statuses 1 and 2 are
     * updated: the status becomes 2 when every child has status 2 or 3, and 1 otherwise. The
     * method returns false when there are no children or the status is neither.
     */
    private static boolean resolveNode(int nodeOffset) {
        short childSize = questData[nodeOffset + 4];
        if (childSize == 0) {
            return false;
        } else {
            int childStart = nodeOffset + childSize;
            short status = questData[nodeOffset + 1];
            if (status == 1 || status == 2) {
                status = questData[childStart + 1];
                if (status == 2 || status == 3) {
                    do {
                        if (questData[childStart + 8] == 0) {
                            status = 2;
                            questData[nodeOffset + 1] = status;
                            return true;
                        }

                        childStart += questData[childStart + 8];
                        status = questData[childStart + 1];
                    } while (status == 2 || status == 3);

                    status = 1;
                } else {
                    status = 1;
                }

                questData[nodeOffset + 1] = status;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Searches the siblings from nodeOff and their subtrees for the node with targetId. valData is
     * the end of the enclosing range and serves as the limit for the last sibling. A matching node
     * that already has status valType is not changed, and the search goes on into its children.
     */
    private static boolean propagateLabel(int nodeOff, int targetId, int valType, int valData) {
        while (true) {
            if (targetId == questData[nodeOff] && questData[nodeOff + 1] != valType) {
                questData[nodeOff + 1] = (short) valType;
                short childSize = questData[nodeOff + 4];
                short nextOff = questData[nodeOff + 8];
                int maxChild = nextOff == 0 ? valData : nodeOff + nextOff;
                int adjMax = childSize == 0 ? maxChild : nodeOff + childSize;
                int blockEnd;

                // Blocks are laid out as a type, a size (0 means up to the limit), and then
                // triples. Only blocks whose type equals the new status run, and only entries with
                // opcode 3 send a variable.
                for (int block = nodeOff + questData[nodeOff + 3]; block < adjMax; block = blockEnd) {
                    short blockSize = questData[block + 1];
                    blockEnd = blockSize == 0 ? adjMax : block + blockSize;
                    if (questData[block] == valType) {
                        for (int entry = block + 2; entry < blockEnd; entry += 3) {
                            if (questData[entry] == 3) {
                                triggerEvent(questData[entry + 1], questData[entry + 2]);
                            }
                        }
                    }
                }

                resolveNode(nodeOff);
                return true;
            }

            // Check children, then move on to the next sibling
            short nextOff = questData[nodeOff + 8];
            short childSize = questData[nodeOff + 4];
            // A successful change in a subtree makes the parent recompute its own status, and each
            // ancestor does the same on the way back up.
            if (childSize != 0 && propagateLabel(nodeOff + childSize, targetId, valType, nextOff == 0 ? valData : nodeOff + nextOff)) {
                return resolveNode(nodeOff);
            }

            if (nextOff == 0) {
                return false;
            }

            nodeOff += nextOff;
        }
    }

    /**
     * Quest params are groups of four ints: tag 4, key, amount, progress. The value comes from the
     * first active slot of type 1 or 18 with a matching key. A slot with no match leaves the
     * result at MIN_VALUE, so later slots are still checked.
     */
    public static int findTargetValue(int fieldIndex) {
        int result = Integer.MIN_VALUE;

        for (int slot = 0; slot < 3; slot++) {
            if (activeQuests[slot] != -1 && questStates[slot] == 1 && result == Integer.MIN_VALUE) {
                int type = questTypes[slot];
                int status = questStates[slot];
                int[] params = questParams[slot];
                int value = Integer.MIN_VALUE;
                if (status == 1) {
                    switch(type) {
                        case 1:
                        case 18:
                            for (int i = 0; i < params.length; i += 4) {
                                if (params[i] == 4) {
                                    int key = params[i + 1];
                                    int amount = params[i + 2];
                                    if (key == fieldIndex) {
                                        value = amount;
                                        break;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                result = value;
            }
        }

        return result;
    }

    public static void notifyEvent(int eType, int target, int data) {
        // The event fields hold this event only while the slots are updated, and are reset to 0,
        // -1, -1 afterwards.
        eventType = eType;
        eventAux = data;
        eventTarget = target;

        for (int slot = 0; slot < 3; slot++) {
            if (activeQuests[slot] != -1 && questStates[slot] == 1) {
                int type = questTypes[slot];
                int status = questStates[slot];
                int[] params = questParams[slot];
                boolean changed = false;
                if (status == 1) {
                    switch(type) {
                        case 1:
                            for (int i = 0; i < params.length; i += 4) {
                                if (params[i] == 4) {
                                    int key = params[i + 1];
                                    int goal = params[i + 2];
                                    if (eventType == 1 && key == eventTarget) {
                                        // Type 1 counts type-1 events for its key in the progress
                                        // field. Progress text is shown only while the count is at
                                        // or below the goal.
                                        params[i + 3] = params[i + 3] + 1;
                                        if (params[i + 3] <= goal) {
                                            setProgressText(animFrames[eventTarget], params[i + 3], goal);
                                        }
                                    }
                                }
                            }
                            break;
                        case 18:
                            for (int i = 0; i < params.length; i += 4) {
                                if (params[i] == 4) {
                                    int key = params[i + 1];
                                    int goal = params[i + 2];
                                    // Type 18 shows the player's current item count rather than a
                                    // stored counter. Keys index the 41-entry animFrames and
                                    // itemCounts arrays.
                                    if (eventType == 1 && key == eventTarget && itemCounts[key] <= goal) {
                                        setProgressText(animFrames[eventTarget], itemCounts[key], goal);
                                    }
                                }
                            }
                            break;
                        case 17:
                            for (int i = 0; i < params.length; i += 4) {
                                if (params[i] == 4) {
                                    int key = params[i + 1];
                                    int goal = params[i + 2];
                                    // Each entry shows only its own change.
                                    changed = false;
                                    if (eventType == 3 && key == eventAux) {
                                        params[i + 3] = params[i + 3] + 1;
                                        changed = true;
                                    }

                                    if (changed) {
                                        setProgressText(345, params[i + 3], goal);
                                    }
                                }
                            }
                            break;
                        case 7:
                            for (int i = 0; i < params.length; i += 4) {
                                if (params[i] == 4) {
                                    int key = params[i + 1];
                                    if (eventType == 2 && key == eventTarget) {
                                        params[i + 3] = params[i + 3] + 1;
                                    }
                                }
                            }
                            break;
                        case 13:
                            int done = 0;
                            int total = 0;

                            // Type 13 marks each matching entry done with the value 1 and reports
                            // done out of all tag-4 entries, e.g. 2 of 5.
                            for (int i = 0; i < params.length; i += 4) {
                                if (params[i] == 4) {
                                    total++;
                                    int key = params[i + 1];
                                    if (eventType == 3 && key == eventTarget) {
                                        params[i + 3] = 1;
                                        changed = true;
                                    }

                                    if (params[i + 3] == 1) {
                                        done++;
                                    }
                                }
                            }

                            if (changed) {
                                setProgressText(347, done, total);
                            }
                            break;
                        case 4:
                            for (int i = 0; i < params.length; i += 4) {
                                if (params[i] == 4) {
                                    int key = params[i + 1];
                                    if (eventType == 3 && key == eventTarget) {
                                        params[i + 3] = 1;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        eventType = 0;
        eventAux = -1;
        eventTarget = -1;
    }
    /**
     * This is the number of 40-pixel tiles needed to cover the map width, plus one for a view not
     * aligned to the grid. For example, a width of 240 gives 7 columns and a 280-pixel buffer.
     */
    // Tangents scaled by 10000, indexed by the number of sectors per quadrant

    private static void setQuestState(int slot, int questId, int status) {
        // The quest active in slot 0 is always handled in slot 0, whatever slot is passed.
        if (questId == activeQuests[0]) {
            slot = 0;
        }
        // Status 1 starts the quest and status 2 ends it. Any other status only updates links and
        // the stored state.
        switch (status) {
            case 1:
                // Starting a quest in slot 0 clears all quests and records first.
                if (slot == 0) {
                    resetQuests();
                    resetRecords();
                }
                loadQuest(slot, 0, questId);
                activeQuests[slot] = questId;
                if (questParams[slot] != null) {
                    // Parameters are stored in groups of four, and kind 6 grants its reward as
                    // soon as the quest starts.
                    for (int p = 0; p < questParams[slot].length; p += 4) {
                        int kind = questParams[slot][p];
                        int arg1 = questParams[slot][p + 1];
                        int arg2 = questParams[slot][p + 2];
                        if (kind == 6) {
                            addItem(arg1, arg2);
                        }
                    }
                }
                break;
            case 2:
                activeQuests[slot] = -1;
                // Ending the slot 0 quest also clears slots 1 and 2 and resets the stage. The
                // break only leaves the switch, so links and state are still updated below.
                if (slot == 0) {
                    activeQuests[1] = -1;
                    activeQuests[2] = -1;
                    resetRecords();
                    setMode(0);
                    hitFlags[3] = 0;
                    break;
                }
                if (slot == 2) {
                    // Ending the slot 2 quest spawns a sprite 74 pixels above the player, counts
                    // one completion and moves to stage 1.
                    Actor sprite = createActor(13);
                    sprite.place(player.x, player.y - 74, 20, 316);
                    sprite.setMotion(-1, 1, 100);
                    addEntity(sprite);
                    addItem(40, 100);
                    cursor++;
                    setMode(1);
                }
                break;
            default:
                break;
        }
        propagateLabel(0, questId, status, questData.length);
        // This is written last, so it overrides the state that loadQuest copied from questData.
        questStates[slot] = status;
    }

    // Walks the quest tree: an entry links to its first child at +4 and to its next sibling at +8
    private static void loadQuest(int slot, int offset, int questId) {
        while (true) {
            if (questId == questData[offset]) {
                questOffsets[slot] = offset;
                questStates[slot] = questData[offset + 1];
                questTypes[slot] = questData[offset + 2];
                // Each parameter is three shorts in questData, starting at the entry's offset plus
                // the relative offset stored at +5. It is expanded to four ints, and the fourth
                // holds a per-slot value that only serializeQuests saves and restores. For
                // example, two parameters give an array of 8, and the second parameter fills
                // indices 4 to 6.
                if (questData[offset + 6] > 0) {
                    questParams[slot] = new int[questData[offset + 6] << 2];
                    for (int p = 0; p < questData[offset + 6]; p++) {
                        int src = p * 3;
                        int dst = p << 2;
                        questParams[slot][dst] = questData[offset + questData[offset + 5] + src];
                        questParams[slot][dst + 1] = questData[offset + questData[offset + 5] + src + 1];
                        questParams[slot][dst + 2] = questData[offset + questData[offset + 5] + src + 2];
                    }
                } else {
                    questParams[slot] = null;
                }
            } else {
                // The children of a matching entry are not searched, but its siblings still are,
                // so a later entry with the same id overwrites this slot.
                short child = questData[offset + 4];
                if (child != 0) {
                    loadQuest(slot, offset + child, questId);
                }
            }
            // Child and sibling links are offsets relative to the current entry, and zero ends the
            // chain.
            short sibling = questData[offset + 8];
            if (sibling == 0) {
                return;
            }
            offset += sibling;
        }
    }

    private static int findQuestValue(int start, int end, int key, int subKey) {
        int next;
        for (; start < end; start = next) {
            // Layout of an entry: +1 state, +3 value table offset, +4 child offset, +8 sibling
            // offset. Each offset is relative to the entry and zero means none.
            short tableOffset = questData[start + 3];
            short child = questData[start + 4];
            short sibling = questData[start + 8];
            next = sibling == 0 ? end : start + sibling;
            int found;
            // Children are searched before the entry's own table, so a deeper entry's value wins.
            if (child != 0 && (found = findQuestValue(start + child, next, key, subKey)) != Integer.MIN_VALUE) {
                return found;
            }
            if (tableOffset != 0) {
                // The table holds one block per quest state, each with (key, subKey, value) triples
                short state = questData[start + 1];
                // The table lies between its offset and the first child, or the next sibling when
                // there are no children.
                int tableEnd = child == 0 ? next : start + child;
                int pos = start + tableOffset;
                int value;
                search: while (true) {
                    if (pos >= tableEnd) {
                        value = Integer.MIN_VALUE;
                        break;
                    }
                    // Each block is (state, length, triples...), where length counts the two
                    // header shorts. For example, length 8 holds two triples. A length of zero
                    // runs to the table end.
                    short length = questData[pos + 1];
                    int blockEnd = length == 0 ? tableEnd : pos + length;
                    // Only the block for the entry's current state is searched, so the same key
                    // can give different values per state.
                    if (questData[pos] == state) {
                        pos += 2;
                        for (; pos < blockEnd; pos += 3) {
                            if (questData[pos] == key && questData[pos + 1] == subKey) {
                                value = questData[pos + 2];
                                break search;
                            }
                        }
                    }
                    pos = blockEnd;
                }
                if (value != Integer.MIN_VALUE) {
                    return value;
                }
            }
        }
        // Integer.MIN_VALUE is the "not found" result for every quest and record lookup.
        return Integer.MIN_VALUE;
    }

    public static int getQuestValue(int key, int subKey) {
        if (questData == null) {
            return Integer.MIN_VALUE;
        }
        return findQuestValue(0, questData.length, key, subKey);
    }

    private static void serializeQuestStates(DataStream stream, int start, int end, boolean saving) {
        int next;
        // Entries are visited depth-first in tree order. Loading must walk the same tree in the
        // same order, or states land on the wrong entries.
        for (; start < end; start = next) {
            if (saving) {
                stream.writeShort(questData[start + 1]);
            } else {
                questData[start + 1] = stream.readShort();
            }
            short child = questData[start + 4];
            short sibling = questData[start + 8];
            next = sibling == 0 ? end : start + sibling;
            if (child != 0) {
                serializeQuestStates(stream, start + child, next, saving);
            }
        }
    }

    private static void syncQuestState(DataStream stream, boolean saving) {
        serializeQuestStates(stream, 0, questData.length, saving);
        // Quest states must be read before the slots, because loadQuest rebuilds each slot from
        // questData.
        if (saving) {
            for (int slot = 0; slot < 3; slot++) {
                stream.writeShort((short) activeQuests[slot]);
                stream.writeShort((short) questStates[slot]);
                if (activeQuests[slot] != -1 && questParams[slot] != null) {
                    // Only the count and the fourth field of each parameter are stored. The other
                    // three come back from questData through loadQuest.
                    stream.writeShort((short) (questParams[slot].length / 4));
                    for (int p = 0; p < questParams[slot].length; p += 4) {
                        stream.writeShort((short) questParams[slot][p + 3]);
                    }
                } else {
                    stream.writeShort((short) 0);
                }
            }
        } else {
            for (int slot = 0; slot < 3; slot++) {
                activeQuests[slot] = stream.readShort();
                questStates[slot] = stream.readShort();
                if (activeQuests[slot] != -1) {
                    // The slot's parameters are rebuilt here before their saved fourth fields are
                    // written back below.
                    loadQuest(slot, 0, activeQuests[slot]);
                }
                short paramCount = stream.readShort();
                int p = 0;
                int n = 0;
                while (n < paramCount) {
                    questParams[slot][p + 3] = stream.readShort();
                    n++;
                    p += 4;
                }
            }
        }
        if (saving) {
            stream.writeShort((short) recordCount);
            stream.writeShort((short) cursor);
        } else {
            recordCount = stream.readShort();
            cursor = stream.readShort();
        }
        // All five records are always written, whatever recordCount is, so the save size stays
        // fixed. Every value is cast to short and keeps only 16 bits.
        for (int r = 0; r < 5; r++) {
            if (saving) {
                stream.writeShort((short) records[r][0]);
                stream.writeShort((short) records[r][1]);
            } else {
                records[r][0] = stream.readShort();
                records[r][1] = stream.readShort();
            }
        }
    }

    private static void resetRecords() {
        // Only the counters are cleared. Old record contents stay in the array but are hidden by
        // the recordCount checks in the getters.
        cursor = 0;
        recordCount = 0;
    }

    public static int getRecordValue(int index) {
        if (index < recordCount) {
            return records[index][0];
        }
        return Integer.MIN_VALUE;
    }

    public static int getRecordBonus(int index) {
        if (index < recordCount) {
            return records[index][1];
        }
        return Integer.MIN_VALUE;
    }

    public static void drawMarker(Painter painter, int x, int y) {
        Tile marker = sprites[15];
        Tile.setPainter(painter);
        // Screen position is world position minus the camera, and the frame cycles with animTick.
        marker.drawPart(1, animTick % marker.getPartCount(1), x - cameraX, y - cameraY, 0);
    }

    public final byte[] getSoundBytes(int soundId) {
        return ResourceReader.readResource(soundId);
    }

    public static void playSound(int sound) {
        playSoundIfReady(sound, false);
    }

    private static void playSoundIfReady(int sound, boolean loop) {
        if (sound < 0) {
            return;
        }
        // Bit 0 of settings is sound and bit 1 is vibration. Both are checked on every call.
        if ((settings & 1) != 0) {
            // Sounds closer together than 1.5 seconds are dropped
            if (GameCanvas.getElapsedTime() - lastSoundTime < 1500L) {
                return;
            }
            lastSoundTime = GameCanvas.getElapsedTime();
            // A loop count of -1 is used for looping sounds and 1 for one-shot sounds.
            soundPlayer.setLooping(loop ? -1 : 1);
            soundPlayer.playIndex(soundIds[sound]);
        }
    }

    private static void stopSound() {
        if ((settings & 1) != 0) {
            soundPlayer.stopCurrent();
        }
    }

    public static void vibrate(int duration) {
        if ((settings & 2) != 0) {
            ChannelManager.vibrate(duration);
        }
    }

    private static boolean isSoundOn() {
        if ((settings & 1) != 0) {
            return true;
        }
        return false;
    }

    private static void setSoundOn(boolean on) {
        if (on) {
            settings |= 1;
            return;
        }
        settings &= ~1;
        soundPlayer.stopCurrent();
    }

    private static boolean isVibrationOn() {
        if ((settings & 2) != 0) {
            return true;
        }
        return false;
    }

    private static void updateOptions() {
        if (isHeld(513)) {
            selectPreviousOption();
            clearInputState(0);
            return;
        }
        if (isHeld(32770)) {
            selectNextOption();
            clearInputState(0);
            return;
        }
        if (wasPressed(4144)) {
            clearInputState(0);
            switch (optionIndex) {
                case 0:
                    // The test sound after toggling plays only when sound was just turned on,
                    // because startSound checks the bit.
                    setSoundOn(!isSoundOn());
                    if (hideIcons) {
                        playSoundIfReady(1, false);
                        return;
                    }
                    playSoundIfReady(4, true);
                    return;
                case 1:
                    if (!isVibrationOn()) {
                        settings |= 2;
                    } else {
                        settings &= ~2;
                    }
                    // This only vibrates when vibration was just turned on, because vibrate checks
                    // the bit.
                    vibrate(500);
                    return;
                case 2:
                    hintsEnabled = !hintsEnabled;
                    return;
                case 3:
                    // The current slot is kept as pendingSlot before switching state.
                    menuSelection = currentWorld;
                    setState2(17);
                    return;
                case 4:
                    setState2(18);
                    break;
                default:
                    break;
            }
        }
    }

    // Options 3 and 4 are skipped while they are hidden
    private static void selectPreviousOption() {
        // Going backwards, option 4 is checked before 3 so that both can be skipped in one step,
        // for example 0 to 4 to 3 to 2.
        optionIndex = (optionIndex - 1 + 5) % 5;
        if (optionIndex == 4 && (pendingScene == -1 || screenState == 14)) {
            optionIndex = (optionIndex - 1 + 5) % 5;
        }
        if (optionIndex == 3 && hideIcons) {
            optionIndex = (optionIndex - 1 + 5) % 5;
        }
    }

    private static void selectNextOption() {
        // Going forwards, option 3 is checked before 4 for the same reason.
        optionIndex = (optionIndex + 1 + 5) % 5;
        if (optionIndex == 3 && hideIcons) {
            optionIndex = (optionIndex + 1 + 5) % 5;
        }
        if (optionIndex == 4 && (pendingScene == -1 || screenState == 14)) {
            optionIndex = (optionIndex + 1 + 5) % 5;
        }
    }

    private static void drawOptions(Painter painter) {
        Assets.setFont(normalImage);
        int fontHeight = Assets.getFontHeight();
        // Shift binds looser than minus, so this is half of (25 minus fontHeight). For example, a
        // 15-pixel font gives padding 5.
        int padding = 25 - fontHeight >> 1;
        drawBackground(painter);
        if (Config.screenHeight > Config.mapHeight) {
            painter.setColor(0);
            painter.drawRect(0, Config.mapHeight, Config.screenWidth, Config.screenHeight - Config.mapHeight);
        }
        Assets.setFont(backBuffer);
        int width = Config.screenWidth;
        int itemCount = 5;
        if (hideIcons) {
            itemCount--;
        }
        if (pendingScene == -1 || screenState == 14) {
            itemCount--;
        }
        // Each row is 25 pixels plus padding above and below. For example, four items with padding
        // 5 give 110.
        int panelHeight = itemCount * 25 + (padding << 1);
        sprites[54].drawFrame(0, 0, 0, 0);
        sprites[53].drawAnchored(currentWorld >= 0 ? currentWorld : 0, LayoutConstants.COUNTER_STYLE, 5, 1);
        Tile frame = sprites[2];
        int centerX = width >> 1;
        // These colours are 0xE6000000 and 0xAA000000 in hex.
        drawRow(painter, -436207616, 0, 96, width, 24);
        drawRow(painter, -1442840576, 0, 120, width, panelHeight);
        frame.drawFrame(4, Config.screenWidth >> 1, 96, 0);
        frame.drawFrame(4, Config.screenWidth >> 1, 119, 0);
        frame.drawFrame(4, Config.screenWidth >> 1, panelHeight + 120 - 1, 0);
        Assets.setFont(normalImage);
        drawSprite(276, centerX, 96 + (24 - fontHeight >> 1), 1);
        drawOptionItems(painter, centerX, 120);
    }

    private static void drawOptionItems(Painter painter, int x, int top) {
        Assets.setFont(normalImage);
        int padding = 25 - Assets.getFontHeight() >> 1;
        int y = top + (padding << 1);
        int itemsTop = y - padding;
        int count = 0;
        drawRepeatedTile(painter, 0, y + 25 * (hideIcons && optionIndex == 4 ? 3 : optionIndex) - padding, Config.screenWidth);
        Assets.setFont(optionIndex == 0 ? normalImage : backBuffer);
        drawSprite(isSoundOn() ? 299 : 298, x, y, 1);
        count++;
        y += 25;
        Assets.setFont(optionIndex == 1 ? normalImage : backBuffer);
        drawSprite(isVibrationOn() ? 302 : 301, x, y, 1);
        count++;
        y += 25;
        Assets.setFont(optionIndex == 2 ? normalImage : backBuffer);
        drawSprite(hintsEnabled ? 621 : 622, x, y, 1);
        count++;
        if (!hideIcons) {
            y += 25;
            Assets.setFont(optionIndex == 3 ? normalImage : backBuffer);
            Assets.loadText(currentWorld, 3, fontSet);
            Assets.drawItem(fontSet, x, y, 1);
            count++;
        }
        if (pendingScene != -1 && screenState != 14) {
            y += 25;
            Assets.setFont(optionIndex == 4 ? normalImage : backBuffer);
            drawSprite(288, x, y, 1);
            count++;
        }
        // The layout of the last drawn menu is kept in these fields for use outside drawing.
        savedSlotCount = count;
        savedY = itemsTop;
        savedSlot = optionIndex;
        drawSoftKeys(painter, 5, 4);
    }

    private static void openHelpText() {
        // The 4 covers the two "||" separators.
        int length = Assets.getText(625, null).length() + Assets.getText(626, null).length() + Assets.getText(338, null).length() + 4;
        Item text = new Item(length, 0);
        text.appendItem(Assets.getText(625, null));
        text.append("||");
        text.appendItem(Assets.getText(626, null));
        text.append("||");
        text.appendItem(Assets.getText(338, null));
        setScrollText(text, Layout2.textWidth, Layout2.textHeight);
    }

    private static void drawHelpScreen(Painter painter) {
        drawStatusBar(painter, 277, -1, 4);
        drawScrollArrows(Layout2.areaTop, Layout2.areaHeight);
        drawScrollText(Config.screenWidth >> 1, Layout2.areaTop, Layout2.areaHeight, Layout2.textHeight, 1);
    }

    private static void openTextPage(int title, int textId) {
        pageTitle = title;
        Assets.getText(textId, pageText);
        Assets.setFont(backBuffer);
        pageLineHeight = Assets.getFontHeight();
        pageLines = Assets.wrapLines(pageText, popupWidth);
        // Element 0 of the wrapped line table is the line count, and lines are numbered from 1.
        pageLineCount = pageLines[0];
        linesPerPage = pageHeight / pageLineHeight;
        pageIndex = 0;
        pageFirstLine = 1;
        // This is the index of the last page. For example, 23 lines at 10 per page give 23/10 - 1
        // = 1, plus 1 for the remainder, so pages 0 to 2.
        lastPage = pageLineCount / linesPerPage - 1;
        if (pageLineCount % linesPerPage != 0) {
            lastPage++;
        }
        // A short final page shrinks linesPerPage. For example, 7 lines with room for 10 show 7.
        if (pageFirstLine + (linesPerPage - 1) > pageLineCount) {
            linesPerPage = pageLineCount % linesPerPage;
        }
    }

    private static void updateMessage() {
        if (isPressed(2052)) {
            if (--pageIndex < 0) {
                pageIndex = 0;
            }
            // linesPerPage is recomputed first because the last page may have shrunk it. For
            // example, page 2 of 23 lines at 10 per page starts at line 21 and shows 3.
            linesPerPage = pageHeight / pageLineHeight;
            pageFirstLine = pageIndex * linesPerPage + 1;
            if (pageFirstLine + (linesPerPage - 1) > pageLineCount) {
                linesPerPage = pageLineCount % linesPerPage;
            }
        }
        if (isPressed(8200)) {
            if (++pageIndex > lastPage) {
                pageIndex = lastPage;
            }
            linesPerPage = pageHeight / pageLineHeight;
            pageFirstLine = pageIndex * linesPerPage + 1;
            if (pageFirstLine + (linesPerPage - 1) > pageLineCount) {
                linesPerPage = pageLineCount % linesPerPage;
            }
        }
    }

    private static void drawPopup(Painter painter) {
        try {
            Tile.setPainter(painter);
            int top = popupTop;
            sprites[64].drawFrame(0, Config.screenWidth >> 1, Config.screenHeight >> 1, 0);
            sprites[2].drawFrame(4, Config.screenWidth >> 1, top, 0);
            sprites[2].drawFrame(4, Config.screenWidth >> 1, Config.screenHeight - top + (pageLineHeight >> 1), 0);
            if (pageTitle != -1) {
                Assets.setFont(normalImage);
                drawSpriteRow(pageTitle, Config.screenWidth >> 1, 20, Config.screenWidth, 1);
            }
            Assets.setFont(backBuffer);
            // A single short page is centred vertically
            if (lastPage == 0 && linesPerPage <= pageHeight / pageLineHeight >> 1) {
                drawY = (Config.screenHeight >> 1) - pageLineHeight * (linesPerPage >> 1);
            } else {
                drawY = top + pageLineHeight;
            }
            Assets.drawLines(pageText, pageLines, pageFirstLine, linesPerPage, Config.screenWidth >> 1, drawY - 8, 1);
            top -= 17;
            if (lastPage > 0) {
                for (int p = 0; p <= lastPage; p++) {
                    // Page dots are 14 pixels apart and centred on the screen. The arrows sit 15
                    // pixels outside the first and last dot.
                    int dotX = (Config.screenWidth >> 1) - (lastPage * 14 >> 1) + p * 14;
                    sprites[2].drawPart(3, 0, dotX, Config.screenHeight - top + 20, 0);
                }
                int currentX = (Config.screenWidth >> 1) - (lastPage * 14 >> 1) + 14 * pageIndex;
                int frames = sprites[2].getPartCount(2);
                sprites[2].drawPart(2, frameCount % frames, currentX, Config.screenHeight - top + 20, 0);
            }
            if (lastPage > 0) {
                int leftX = (Config.screenWidth >> 1) - (lastPage * 14 >> 1) - 15;
                int rightX = (Config.screenWidth >> 1) - (lastPage * 14 >> 1) + 15 + 14 * lastPage;
                int arrowY = Config.screenHeight - top + 5;
                dialogTop = arrowY;
                if (pageIndex != 0) {
                    if (isPressed(2052)) {
                        sprites[2].drawFrame(37, leftX, arrowY, 0);
                    } else {
                        sprites[2].drawFrame(25, leftX, arrowY, 0);
                    }
                } else {
                    sprites[2].drawFrame(41, leftX, arrowY, 0);
                }
                if (pageIndex != lastPage) {
                    if (isPressed(8200)) {
                        sprites[2].drawFrame(36, rightX, arrowY, 0);
                    } else {
                        sprites[2].drawFrame(24, rightX, arrowY, 0);
                    }
                } else {
                    sprites[2].drawFrame(40, rightX, arrowY, 0);
                }
            }
            drawSoftKeys(painter, 12, -1);
            return;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("ex:").append(e).toString());
            e.printStackTrace();
            return;
        }
    }

    private static void addHintEvent(int flag) {
        hintEvents |= flag;
    }

    public static boolean isHintPending(int hint) {
        // A hint is pending only when hints are on and its bit is enabled, not active and not
        // dismissed.
        return hintsEnabled & (enabledHints & ~activeFlags & ~dismissedHints & hint) != 0;
    }

    public static void dismissHint(int hint) {
        dismissedHints |= hint;
    }

    public static void startTutorial(int hint, int textId, int targetId) {
        if (autoScroll) {
            return;
        }
        if (!hintsEnabled) {
            return;
        }
        if ((dismissedHints & hint) != 0) {
            return;
        }
        // A new hint starts only when no hint is active at all.
        if ((enabledHints & hint) != 0 && activeFlags == 0) {
            new Item();
            Item text;
            // Hint bit 1 never carries text. Some texts get a second text appended.
            if (textId != -1 && (hint & 1) == 0) {
                text = null;
                if (textId == 594) {
                    text = Assets.getText(textId, null).concat(Assets.getText(634, null));
                } else if (textId == 583) {
                    text = Assets.getText(textId, null).concat(Assets.getText(629, null));
                } else if (textId == 585) {
                    text = Assets.getText(textId, null).concat(Assets.getText(632, null));
                } else if (textId != 587 && textId != 589 && textId != 590) {
                    if (textId != 599 && textId != 602 && textId != 603) {
                        if (textId == 584 || textId == 586) {
                            text = Assets.getText(textId, null).concat(Assets.getText(635, null));
                        }
                    } else {
                        text = Assets.getText(textId, null).concat(Assets.getText(631, null));
                    }
                } else {
                    text = Assets.getText(textId, null).concat(Assets.getText(633, null));
                }
                if (text == null) {
                    text = Assets.getText(textId, null);
                }
            } else {
                text = null;
            }
            int newHints = hint;
            if ((activeFlags & newHints) != 0) {
                newHints &= ~(activeFlags & newHints);
            }
            if (newHints != 0) {
                tutorialTicks = 0;
                holdTicks = 0;
                isAnimating = true;
                tutorialStep = 1;
                hintEvents = 0;
                activeFlags |= newHints;
                // Hints in this mask keep their text for later; the others show it at once
                if ((newHints & 0x397dfe) != 0) {
                    tutorialText = text;
                } else if (text != null) {
                    showMessage(text);
                    frameFlags = 0;
                    completeTutorial(newHints);
                }
                // The switch matches the whole mask, so only single-bit hints take these cases.
                switch (newHints) {
                    case 1:
                        pointerDirections = 0;
                        return;
                    case 16:
                    case 16384:
                        {
                            if ((tutorialActor = findEntity(targetId)) == null) {
                                // A missing target only closes the hint, so it can be shown again
                                // later. Case 8192 finishes it instead.
                                cancelTutorial(newHints);
                                return;
                            }
                            hintArrow = createActor(5);
                            hintArrow.sheet = 62;
                            hintArrow.setAnimation(12);
                            hintArrow.x = tutorialActor.x;
                            hintArrow.y = tutorialActor.y;
                            if (newHints == 16384) {
                                // Hint 16384 puts its arrow 34 pixels above the target and hint 16
                                // puts it 68 pixels above.
                                hintArrow.y -= 34;
                            } else {
                                hintArrow.y -= 68;
                            }
                            hintArrow.layer = 2;
                            addEntity(hintArrow);
                            return;
                        }
                    case 8192:
                        if ((tutorialActor = findEntity(targetId)) == null) {
                            completeTutorial(newHints);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static void completeTutorial(int hint) {
        if ((activeFlags & hint) == 0) {
            return;
        }
        cancelTutorial(hint);
        // Unlike closeHint, this also disables and dismisses the hint for good.
        enabledHints &= ~hint;
        dismissedHints |= hint;
    }

    private static void cancelTutorial(int hint) {
        // Closing a hint that is not active does nothing, including leaving the arrow in place.
        if ((activeFlags & hint) == 0) {
            return;
        }
        activeFlags &= ~hint;
        if (hintArrow != null) {
            removeEntity(hintArrow);
            hintArrow = null;
        }
        hintEvents = 0;
    }

    private static void setScrollText(Item text, int width, int height) {
        scrollText = text;
        scrollLines = Assets.wrapLines(text, width);
        scrollLineCount = scrollLines[0];
        Assets.setFont(backBuffer);
        scrollVisibleLines = height / Assets.getFontHeight();
        // The visible line count is capped at the total, so short texts never read past the end.
        scrollVisibleLines = scrollVisibleLines > scrollLineCount ? scrollLineCount : scrollVisibleLines;
        scrollFirstLine = 1;
    }

    private static void updateInfoScreen() {
        if (isHeld(513)) {
            clearInputState(0);
            if (scrollFirstLine > scrollVisibleLines) {
                scrollFirstLine -= scrollVisibleLines;
            } else {
                scrollFirstLine = 1;
            }
        }
        if (isHeld(32770)) {
            clearInputState(0);
            // Scrolling down moves one screen but clamps so the last screen is full. For example,
            // 30 lines with 8 visible from line 17 give first line 23, showing lines 23 to 30.
            if (scrollFirstLine + 2 * scrollVisibleLines - 1 < scrollLineCount) {
                scrollFirstLine += scrollVisibleLines;
                return;
            }
            scrollFirstLine = scrollLineCount - scrollVisibleLines + 1;
        }
    }

    private static void drawScrollText(int x, int top, int areaHeight, int textHeight, int anchor) {
        if (scrollText != null) {
            Assets.setFont(backBuffer);
            // The text block is centred vertically in the area.
            Assets.drawLines(scrollText, scrollLines, scrollFirstLine, scrollVisibleLines, x, top + (areaHeight - textHeight >> 1), anchor);
        }
    }























	/**
	 * A >> 1 after a subtraction halves the difference, which centres the arrow. The down arrow
	 * shows while the last visible row, visibleMin + visibleCount - 1, is below visibleMax. For
	 * example, 1 + 5 - 1 = 5 < 8.
	 */
	private static void drawScrollArrows(int top, int height) {
		Tile bar = sprites[17];
		if (scrollFirstLine > 1) {
			bar.drawFrame(15, Screen.width - bar.frameWidth(15) >> 1, top + 2, 0);
		}
		if (scrollFirstLine + scrollVisibleLines - 1 < scrollLineCount) {
			int tileH = bar.frameHeight(16, 0) >> 1;
			bar.drawFrame(16, Screen.width - bar.frameWidth(16) >> 1, top + height - tileH - 2, 0);
		}
	}

	/**
	 * Time accumulates only while ready. Frames before that are not counted.
	 */
	private static void advancePlayTime() {
		if (!ready) {
			return;
		}
		elapsedMillis += frameDelta;
	}

	/**
	 * Read order must match write order field for field, with sequence4 as a short, or saved data
	 * loads into the wrong fields.
	 */
	private static void serializeState(DataStream stream, boolean write) {
		if (write) {
			stream.writeInt(elapsedMillis);
			stream.writeInt(itemCount);
			stream.writeInt(actionCounter);
			stream.writeInt(buildMode);
			stream.writeShort(pendingShort);
			return;
		}
		elapsedMillis = stream.readInt();
		itemCount = stream.readInt();
		actionCounter = stream.readInt();
		buildMode = stream.readInt();
		pendingShort = stream.readShort();
	}

	/**
	 * Shifting an int uses only the low five bits of bit, so bit must be 0 to 31; 32 would set bit
	 * 0 again. Only the first set of a bit raises an alert and restarts alertTicks.
	 */
	static void awardAchievement(short bit) {
		if ((doneMask & (1 << bit)) == 0) {
			doneMask |= 1 << bit;
			pendingAchievements |= 1 << bit;
			achievementDelay = 0;
		}
	}

	/**
	 * The checks run in a fixed order, so when several direction codes are held, the first match
	 * picks the frame. The codes match the pad in pointerPressed: 513 above centre, 32770 below,
	 * 2052 left, 8200 right. Frame 21 is the neutral pad.
	 */
	private void drawDirectionIcon() {
		Tile headerBar = sprites[74];

		int spriteHalf = headerBar.frameWidth(21) >> 1;

		if (isPressed(513)) {
			headerBar.drawFrame(22, padCenterX - spriteHalf, centerY - spriteHalf, 0);
		} else if (isPressed(8200)) {
			headerBar.drawFrame(23, padCenterX - spriteHalf, centerY - spriteHalf, 0);
		} else if (isPressed(32770)) {
			headerBar.drawFrame(24, padCenterX - spriteHalf, centerY - spriteHalf, 0);
		} else if (isPressed(2052)) {
			headerBar.drawFrame(25, padCenterX - spriteHalf, centerY - spriteHalf, 0);
		} else {
			headerBar.drawFrame(21, padCenterX - spriteHalf, centerY - spriteHalf, 0);
		}
	}

	/**
	 * A row is 25 px high, so index = (y - top) / 25. For example, savedY 100 and y 160 give row
	 * 2. A different row is reached one step at a time, so each step's side effects run. Tapping
	 * the row already selected, without a drag, queues 4112 and clears inputPending, so a
	 * following drag is ignored.
	 */
	private void handleListPointer(int x, int y) {
		new StringBuffer().append("x:").append(x).append(" y:").append(y).toString();
		switch (screenState) {
			case 4:
			case 17:
				int rows = savedSlotCount;
				int rowHeight = rows * 25;
				int rowsY = savedY;
				if (y >= rowsY && y < rowsY + rowHeight) {
					int newIndex = (y - rowsY) / 25;
					if (newIndex != savedSlot) {
						int shift = Math.abs(savedSlot - newIndex);
						int dir = newIndex > savedSlot ? 1 : -1;
						for (int i = 0; i < shift; i++) {
							changeWorld(dir);
						}
					} else if (!dragActive) {
						queueInput(4112);
						inputPending = false;
					}
				}
				break;
			case 7:
				if (dialogClosing) {
					return;
				}
				// menuItems2 must be non-null in state 7. stackDepth indexes arrays of length 4,
				// so it must be 0 to 3.
				int itemCount = menuItems2.length;
				int rowsToShow = itemCount > MenuLayout.maxVisibleRows ?
						MenuLayout.maxVisibleRows : itemCount;
				int rowHeight2 = rowsToShow * 25;
				int selected = dialogChoices[stackDepth];
				int rowTop = 136;
				if (y >= rowTop && y < rowTop + rowHeight2) {
					int index = menuScroll + (y - rowTop) / 25;
					if (selected != index) {
						// For dialog kind 2, only the first altChoiceCount rows can be selected.
						if (dialogKinds[stackDepth] != 2 || index < altChoiceCount) {
							dialogChoices[stackDepth] = index;
						}
					} else if (!dragActive) {
						queueInput(4112);
						inputPending = false;
					}
				}
				int listLength = dialogKinds[stackDepth] == 2 ? altChoiceCount : itemCount;
				if (listLength > MenuLayout.maxVisibleRows) {
					Tile bar = sprites[17];
					// The arrow hit boxes are twice the frame size. The upper box sits just above
					// the list and the lower one just below it.
					int arrowH = bar.frameHeight(15, 0) << 1;
					int arrowW = bar.frameWidth(15) << 1;

					int arrowX = Screen.width - arrowW >> 1;
					int upperY = rowTop - arrowH;
					int lowerY = rowTop + rowHeight2;
					if (x >= arrowX && x <= arrowX + arrowW) {
						if (y >= upperY && y <= upperY + arrowH) {
							scrollMenu(-1);
							inputPending = false;
							// Return so one press cannot also reach the lower-arrow check.
							return;
						}
						if (y >= lowerY && y <= lowerY + arrowH) {
							scrollMenu(1);
							inputPending = false;
						}
					}
				}
				break;
			case 16:
				int rows2 = savedSlotCount;
				int rowHeight3 = rows2 * 25;
				int rowsY2 = savedY;
				if (y >= rowsY2 && y < rowsY2 + rowHeight3) {
					int newIndex = (y - rowsY2) / 25;
					if (newIndex != savedSlot) {
						int shift = Math.abs(savedSlot - newIndex);
						int dir = newIndex > savedSlot ? 1 : -1;
						for (int i = 0; i < shift; i++) {
							if (dir == 1) {
								selectNextOption();
							} else {
								selectPreviousOption();
							}
						}
					} else if (!dragActive) {
						queueInput(4112);
						inputPending = false;
					}
				}
				break;
		}
	}

	private void drawTouchButtons() {
		Tile headerBar = sprites[74];

		headerBar.drawFrame(1, 10, 15, 0);
		headerBar.drawFrame(0, Screen.width - headerBar.frameWidth(0) - 10, 15, 0);

		switch (gameMode) {
			case 0:
				iconIndex = 0;
				break;
			case 1:
				iconIndex = 1;
				break;
			case 3:
				iconIndex = 2;
				break;
		}

		iconFrame %= headerBar.frameCount(iconIndex);
		headerBar.drawAnimFrame(iconIndex, iconFrame, Screen.width - headerBar.frameWidth(6),
				Screen.height - headerBar.frameHeight(6, 0), 0);
		// Wraps per animation. iconIndex keeps its value when currentMode is not 0, 1 or 3.
		iconFrame++;
		if (iconFrame >= headerBar.frameCount(iconIndex)) {
			iconFrame = 0;
		}

		if (sendOnDraw) {
			headerBar.drawAnimFrame(3, iconTick, Screen.width - (headerBar.frameWidth(18) << 1) + 8,
					Screen.height - (headerBar.frameHeight(18, 0) << 1) + 8, 0);
			iconTick++;
			if (iconTick >= headerBar.frameCount(3)) {
				iconTick = 0;
			}
		}

		// The orb button is drawn only when activeFlags is 0. The press test for state 13 in
		// pointerPressed uses the same geometry.
		if (activeFlags == 0) {
			int orbX = Screen.width - headerBar.frameWidth(17);
			int orbY = PanelLayout.panelOffsetX - headerBar.frameHeight(17, 0) - 5;
			headerBar.drawFrame(17, orbX, orbY, 0);
			headerBar.drawFrame(14, orbX + (headerBar.frameWidth(14) >> 1),
					orbY + (headerBar.frameHeight(14, 0) >> 1) - 3, 0);
		}
	}

	private void handleOptionPointer(int x, int y) {
		Tile bar = sprites[74];
		Tile bar2 = sprites[15];
		switch (currentLayer) {
			case 3: {
				int rowCount = savedSlotCount;
				int rowHeight3 = rowCount * 25;
				int rowsY3 = savedY;
				if (y >= rowsY3 && y < rowsY3 + rowHeight3) {
					int newIndex = (y - rowsY3) / 25;
					if (newIndex != savedSlot) {
						int shift = Math.abs(savedSlot - newIndex);
						int dir = newIndex > savedSlot ? 1 : -1;
						for (int i = 0; i < shift; i++) {
							movePauseCursor(dir);
						}
					} else if (!dragActive) {
						queueInput(4112);
						inputPending = false;
					}
				}
				break;
			}
			case 4: {
				int tabH = bar2.frameHeight(2, 4);
				if (!effectsEnabled && !flagC) {
					if (x >= 5 && y >= tabH + 25) {
						if (menuPage != 3) {
							// Finds the grid row containing y. Rows past pageOffset are skipped.
							for (int i = 0; i < gridCount; i++) {
								if (y < gridTop + i * gridStep ||
										y > gridTop + (i + 1) * gridStep ||
										y > gridTop + pageOffset * gridStep) {
									continue;
								}
								choiceIndex = i + choiceScroll;
								break;
							}
							if (y >= gridTop &&
									y <= gridTop + pageOffset * gridStep) {
								// A second tap on the same choice queues 4112 as a confirm.
								if (lastChoice == choiceIndex) {
									sameSlot = true;
								} else {
									sameSlot = false;
								}
								lastChoice = choiceIndex;
								if (sameSlot && !dragActive) {
									queueInput(4112);
									sameSlot = false;
									inputPending = false;
								}
							}
							return;
						}
						// This layout must match the drawing of page 3. Leftover height goes into
						// maxPerCol + 1 gaps. For example, actionZoneH 200 and itemPitch 45 give
						// maxPerCol 4, gapPx 20 and gapBetween 4.
						int topPad = bar2.frameHeight(2, 0);
						int gap = bar2.frameHeight(44, 0);
						int labelH = bar2.frameWidth(12);
						int subH   = bar2.frameHeight(12, 0);
						int boxSizeW = (bar2.frameWidth(9) + 1) * 10;
						int leftX = (Screen.width - boxSizeW) >> 1;
						int rowWidth = Screen.width - 10;
						Assets.setFont(dataObjectB);
						int contentH = Assets.getFontHeight();
						Assets.setFont(normalImage);
						int contentInnerH = Assets.getFontHeight();
						int txtHeight = contentH * 3;
						int boxSizeH = (labelH + 10) << 1;
						int totalNeeded = topPad + 25 + gap + gap + txtHeight + boxSizeH;
						int actionZoneH = Screen.height - 32 - 5 - totalNeeded;
						int itemPitch = contentInnerH + 6 + subH;
						int maxPerCol = actionZoneH / itemPitch;
						int cols = maxPerCol + 1;
						int gapPx = actionZoneH - maxPerCol * itemPitch;
						int gapBetween = gapPx / cols;
						int startY = topPad + 25 + gap + gap + (gapBetween >> 1);
						int colStep = itemPitch + gapBetween;
						int endY = startY + colStep * 3;
						int rightBtnY = labelH + 10 << 1;
						if (y > startY) {
							// The strip below the three entries holds arrows either side of the
							// screen centre. They keep choiceIndex within 0 to 2.
							if (y >= endY) {
								if (y < endY + rightBtnY) {
									int arrowReach = bar.frameWidth(26) + 10;
									if (x < Screen.width >> 1 && x > (Screen.width >> 1) - arrowReach && choiceIndex > 0) {
										choiceIndex = --choiceIndex % 3;
									} else if (x > Screen.width >> 1 && x < (Screen.width >> 1) + arrowReach && choiceIndex < 2) {
										choiceIndex++;
									}
								}
								break;
							}
							if (x > 5 && x < rowWidth + 5) {
								int bySlot = (y - startY) / colStep;
								if (!confirmFlag) {
									if (!dragActive) {
										choiceIndex = bySlot;
										queueInput(4112);
										inputPending = false;
									}
								} else {
									if (choiceIndex != bySlot) {
										choiceIndex = bySlot;
										return;
									}
									if (!dragActive) {
										if (x < leftX) {
											queueInput(2052);
										} else if (x > leftX + boxSizeW) {
											queueInput(8200);
										}
									}
								}
							}
						}
						break;
					}
				} else {
					// On page 1, two 28 x 20 px buttons at hitX queue 513 (at hitY) and 32770 (at
					// hitEnd). They apply only while innerScrollMax is positive.
					if (menuPage == 1 && innerScrollMax > 0 && x >= hitX &&
							x <= hitX + 28) {
						if (y >= hitY && y <= hitY + 20) {
							queueInput(513);
							break;
						}
						if (y >= hitEnd && y <= hitEnd + 20) {
							queueInput(32770);
						}
					}
					break;
				}
				break;
			}
			case 6: {
				int rowCount = savedSlotCount;
				int rowHeight3 = rowCount * 25;
				int rowsY3 = savedY;
				if (y >= rowsY3 && y < rowsY3 + rowHeight3) {
					int newIndex = (y - rowsY3) / 25;
					if (newIndex != savedSlot) {
						int shift = Math.abs(savedSlot - newIndex);
						int dir = newIndex > savedSlot ? 1 : -1;
						for (int i = 0; i < shift; i++) {
							if (dir == 1) {
								selectNextOption();
							} else {
								selectPreviousOption();
							}
						}
					} else if (!dragActive) {
						queueInput(4112);
						inputPending = false;
					}
				}
				break;
			}
			case 11: {
				// Two buttons flank a row of columnCount cells, each 14 px wide. For example,
				// width 240 and columnCount 6 give kx 53 and ky 167.
				int kx = (Screen.width >> 1) - (lastPage * 14 >> 1) - 15 - 10;
				int ky = (Screen.width >> 1) - (lastPage * 14 >> 1) + 15 + 14 *
						lastPage - 10;
				int tileW = sprites[2].frameWidth(37) + 10;
				int tileH = sprites[2].frameHeight(37, 0) + 10;
				if (y >= dialogTop && y <= dialogTop + tileH) {
					if (x >= kx && x <= kx + tileW) {
						queueInput(2052);
						break;
					}
					if (x >= ky && x <= ky + tileW) {
						queueInput(8200);
					}
				}
				break;
			}
		}
	}

	public final void pointerPressed(int x, int y) {
		// State 19 hands the pointer entirely to adStore, before inputPending is set, so no drag
		// follows.
		if (screenState == 19) {
			adStore.handlePointer(x, y);
			return;
		}
		inputPending = true;
		if (screenState == 13) {
			// on-screen direction pad around the icon centre
			GameController self = this;
			int spriteHalf = (sprites[74].frameWidth(21) >> 1) + 20;
			int sizeD = spriteHalf << 1;
			int dragOriginX = self.padCenterX - spriteHalf;
			int dragOriginY = self.centerY - spriteHalf;
			// The hit square reaches 20 px past the icon's half-width. The 20 x 20 px middle (±10
			// around centre) is a dead zone and queues nothing.
			if (x >= dragOriginX &&
					x <= dragOriginX + sizeD &&
					y >= dragOriginY && y <= dragOriginY + sizeD &&
					(x <= self.padCenterX - 10 ||
							x >= self.padCenterX + 10 ||
							y <= self.centerY - 10 ||
							y >= self.centerY + 10)) {
				// Within ±18 px of the centre row, a press is left or right. The opposite code is
				// released first so both sides are never held at once.
				if (y > self.centerY - 18 && y < self.centerY + 18) {
					if (x < self.padCenterX - 10) {
						queueRelease(8200);
						queueInput(2052);
					} else if (x > self.padCenterX + 10) {
						queueRelease(2052);
						queueInput(8200);
					}
				} else if (x > self.padCenterX - 18 &&
						x < self.padCenterX + 18) {
					if (y < self.centerY - 10) {
						queueRelease(32770);
						queueInput(513);
					} else if (y > self.centerY + 10) {
						queueRelease(513);
						queueInput(32770);
					}
				}
			}
		}
		handleListPointer(x, y);
		GameController self = this;
		Tile topBar = sprites[74];
		Tile midBar = sprites[15];
		Tile bottomBar = sprites[13];
		switch (screenState) {
			case 10: {
				int kx = (Screen.width >> 1) - (lastPage * 14 >> 1) - 15 - 10;
				int ky = (Screen.width >> 1) - (lastPage * 14 >> 1) + 15 + 14 *
						lastPage - 10;
				int tileW = sprites[2].frameWidth(37) + 10;
				int tileH = sprites[2].frameHeight(37, 0) + 10;
				if (y >= dialogTop && y <= dialogTop + tileH) {
					if (x >= kx && x <= kx + tileW) {
						queueInput(2052);
						break;
					}
					if (x >= ky && x <= ky + tileW) {
						queueInput(8200);
					}
				}
				break;
			}
			case 13: {
				if (!autoScroll) {
					int reloadX = Screen.width - topBar.frameWidth(0) - 10;
					int reloadY = topBar.frameHeight(0, 0) + 10;
					if (y >= 10 && y <= reloadY) {
						if (x >= reloadX &&
								x <= reloadX + topBar.frameWidth(0)) {
							queueInput(8912960);
						} else if (x >= 10 && x <= topBar.frameWidth(1) + 10) {
							queueInput(32);
						}
					}
					int orbX2 = Screen.width - topBar.frameWidth(17);
					int orbY = PanelLayout.panelOffsetX - topBar.frameHeight(17, 0) - 5;
					if ((mode == 2 || mode == 3) && x >= cursorY2 &&
							y >= PanelLayout.panelOffsetX &&
							y <= PanelLayout.panelOffsetX + bottomBar.frameHeight(0, 0)) {
						queueInput(131072);
					}
					if (activeFlags == 0 && x >= orbX2 && y >= orbY &&
							y <= orbY + topBar.frameHeight(17, 0)) {
						queueInput(262144);
					}
					if (x >= Screen.width - topBar.frameWidth(6) &&
							y >= Screen.height - topBar.frameHeight(6, 0)) {
						queueInput(4112);
					}
				}
				break;
			}
			case 14: {
				if (autoScroll) {
					break;
				}
				int tabH = midBar.frameHeight(2, 4);
				self.handleOptionPointer(x, y);
				if (currentLayer != 4) {
					break;
				}
				// Tabs are 32 px wide from x 5 to 160. The page changes one step at a time, so
				// each step's handling runs.
				if (y >= 25 && y <= tabH + 25 && x > 5 && x <= 160) {
					int column = (x - 5) / 32;
					if (column != menuPage) {
						int shift = Math.abs(column - menuPage);
						int dir = column < menuPage ? -1 : 1;
						for (int i = 0; i < shift; i++) {
							if (dir == -1) {
								selectPreviousPage();
							} else {
								selectNextPage();
							}
						}
					}
				}
				if (effectsEnabled || menuPage == 3 || pageOffset >= choiceCount) {
					break;
				}
				int rightBtnX = (Screen.width - (topBar.frameWidth(26) << 1) >> 1) - 10;
				int leftBtnX = rightBtnX + topBar.frameWidth(26) + 10;
				int footerY = Metrics2.extraOffset - (midBar.frameWidth(44) << 1);
				if (y >= footerY && y <= footerY + topBar.frameHeight(26, 0)) {
					if (x >= rightBtnX && x <= rightBtnX + topBar.frameWidth(26)) {
						queueInput(513);
						break;
					}
					if (x >= leftBtnX && x <= leftBtnX + topBar.frameWidth(28)) {
						queueInput(32770);
					}
				}
				break;
			}
		}
		// Outside state 13, the bottom 25 px have 30 px corners that queue 32 (left) and 8912960
		// (right).
		if (screenState != 13 && y >= Screen.height - 25) {
			if (x <= 30) {
				queueInput(32);
			}
			if (x >= Screen.width - 30) {
				queueInput(8912960);
			}
		}
		if ((screenState == 24 || screenState == 20 ||
				currentLayer == 5)) {
			Tile pageBar = sprites[17];
			int arrowX = Screen.width - pageBar.frameWidth(15) >> 1;
			int arrowYDown = Layout2.scrollTop + Layout2.scrollHeight - pageBar.frameHeight(15, 0) + 4;
			int arrowYUp = Layout2.scrollTop - 4;
			int arrowSize = pageBar.frameWidth(15) << 1;
			int arrowH = pageBar.frameHeight(15, 0);
			if (x >= arrowX && x <= arrowX + arrowSize) {
				if (y >= arrowYUp && y <= arrowYUp + arrowH) {
					queueInput(513);
				} else if (y >= arrowYDown && y <= arrowYDown + arrowH) {
					queueInput(32770);
				}
			}
		}
		if (currentLayer == 2) {
			Tile actionBar = sprites[74];
			int btnX = Screen.width - actionBar.frameWidth(12) - 15 -
					actionBar.frameWidth(13) + 20;
			int btnY = Screen.height - actionBar.frameHeight(12, 0) - 3;
			int btnW = actionBar.frameWidth(12);
			int btnH = actionBar.frameHeight(12, 0);
			if (x >= btnX && x <= btnX + btnW && y >= btnY &&
					y <= btnY + btnH) {
				queueInput(128);
			}
		}
	}

	private static void drawRepeatedTile(Painter painter, int x, int y, int width) {
		int tileW = sprites[74].frameWidth(30);
		int oldClipX = painter.getClipX();
		int oldClipY = painter.getClipY();
		int oldClipW = painter.getClipWidth();
		int oldClipH = painter.getClipHeight();
		painter.setClip(x, 0, width, Screen.height);
		// Rounds up so the last, partly clipped tile covers the width. For example, width 100 and
		// tileW 30 give 4 tiles, the last cut to 10 px. tileW must not be 0.
		int count = width / tileW + (width % tileW == 0 ? 0 : 1);
		for (int i = 0; i < count; i++) {
			sprites[74].drawFrame(30, x, y, 0);
			x += tileW;
		}
		// Restores the caller's clip, because setClip above replaced it.
		painter.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	/**
	 * Drags count only after a press on this controller. dragActive stops the tap-to-confirm
	 * branches from firing while the pointer moves.
	 */
	public final void pointerDragged(int x, int y) {
		if (inputPending) {
			dragActive = true;
			handleListPointer(x, y);
			handleOptionPointer(x, y);
		}
	}

	/**
	 * Releases every code the pointer handlers can queue, so no direction or button stays held
	 * after the pointer lifts.
	 */
	public final void resetInputState() {
        sendOnDraw = false;
        inputPending = false;
		dragActive = false;
		queueRelease(32);
		queueRelease(8912960);
		queueRelease(128);
		queueRelease(131072);
		queueRelease(262144);
		queueRelease(513);
		queueRelease(32770);
		queueRelease(2052);
		queueRelease(8200);
		queueRelease(4112);
	}
/**
 * All state is held in static fields, so every instance shares one game.
 */
    private static int auxState;
    private static int auxTimer;
    private static int auxIndex;
    private static int auxOffset;
    private static int auxWidth;
    private static int auxHeight;
    /**
     * The counts are bytes, so each must stay within -128..127. The quest checks index this array
     * by goal id.
     */
    /**
     * These two arrays are sized together; the sort indexes sortKeys with sortOrder values, so
     * each of those values must be below 400.
     */
    /**
     * tabGroups[menuTab] picks one of these groups. Group 2 is the only one with hideable entries.
     */
    private static int[] auxValues;
    private static int[] auxTable;
    static int auxMode;
    public static int softKeyState;

    private static void updateFrame() {
        // tutorialTicks counts calls of this method and is the clock for every tutorial wait
        // below.
        tutorialTicks++;
        // Each of the 23 bits is either a tutorial that may start or one that is running. A bit
        // marked available is started, and it is not advanced on the same tick.
        tutorials: for (int index = 0; index < 23; index++) {
            int bit;
            if (isHintPending(bit = 1 << index)) {
                // start a tutorial once its trigger condition is met
                switch (bit) {
                    case 2:
                        if (targetUnit != null && targetUnit.type == 2) {
                            startTutorial(2, 583, 0);
                            if ((tutorialActor = targetUnit) == null) {
                                cancelTutorial(bit);
                                // Leaving the labelled loop skips every later bit on this tick.
                                break tutorials;
                            }
                        }
                        break;
                    case 4:
                        if (player.state == 6 && player.params[2] == 18) {
                            startTutorial(4, 584, 0);
                        }
                        break;
                    case 32:
                        if (gameMode == 1 && player.stats[2] <= 62) {
                            startTutorial(32, 587, 0);
                        }
                        break;
                    case 64:
                        if (gameMode == 0 && player.stats[2] <= 62 && lastKey == 0) {
                            startTutorial(64, 589, 0);
                        }
                        break;
                    case 128:
                        if (gameMode == 1 && player.stats[2] <= 62 && lastKey == 1) {
                            startTutorial(128, 590, 0);
                        }
                        break;
                    case 256:
                        if (!compactLayout && gameMode == 1 && player.stats[2] <= 62 && itemCounts[3] > 0) {
                            startTutorial(256, 591, 0);
                        }
                        break;
                    case 1024:
                        if (gameMode == 3 && itemCounts[1] > 0 && targetUnit != null && targetUnit.type == 12) {
                            startTutorial(1024, 593, 0);
                        }
                        break;
                    case 2048:
                        if (gameMode == 1 && targetUnit != null && targetUnit.type == 12) {
                            startTutorial(2048, 594, 0);
                        }
                        break;
                    case 4096:
                        if (lastKey == 2) {
                            startTutorial(4096, 595, 0);
                        }
                        break;
                    case 65536:
                        if (gameMode == 0) {
                            startTutorial(65536, 599, 0);
                        }
                        break;
                    case 524288:
                        if (gameMode == 0 && barMaxWidth >= 100) {
                            startTutorial(524288, 602, 0);
                        }
                        break;
                    default:
                        break;
                }
            } else if ((activeFlags & bit) != 0) {
                // advance the running tutorial
                switch (bit) {
                    case 1:
                        // This is cleared every tick, so it only reflects the pointer as it is
                        // now. It stays 0 while pointerDown is Integer.MIN_VALUE or the pointer is
                        // off the negative edges.
                        pointerDirections = 0;
                        if (dragStartX != Integer.MIN_VALUE && pathTargetX >= 0 && pathTargetY >= 0) {
                            int direction;
                            // directionTo gives a value in 0..7. A value rounded down to even
                            // picks one cardinal mask. An odd, diagonal value also adds the next
                            // cardinal. For example, 7 gives 6 and 0, which are mask indices
                            // (5-3)&3=2 and (5-0)&3=1.
                            int evenDirection = (direction = directionOf(pathTargetX - player.x, pathTargetY - player.y)) / 2 << 1;
                            int nextDirection = -1;
                            if ((direction & 1) != 0) {
                                nextDirection = (direction + 1) % 8;
                            }
                            pointerDirections |= Actor.DIRECTION_MASKS[5 - (evenDirection >> 1) & 3];
                            if (nextDirection != -1) {
                                pointerDirections |= Actor.DIRECTION_MASKS[5 - (nextDirection >> 1) & 3];
                            }
                        }
                        continue;
                    case 2:
                        // This completes only while the target is still the actor recorded when
                        // the tutorial started.
                        if (isPressed(4112) && targetUnit == tutorialActor) {
                            completeTutorial(2);
                        }
                        continue;
                    case 4:
                        if (player.state == 6 && player.params[2] == 18) {
                            // The text is shown only once; clearing it stops later ticks from
                            // showing it again while completion waits for the tag to match.
                            if (tutorialText != null) {
                                showMessage(tutorialText);
                                activeSlot = 0;
                                frameFlags = 0;
                                tutorialText = null;
                            }
                            if (targetUnit != null && hitCount == targetUnit.props[4]) {
                                completeTutorial(4);
                            }
                        }
                        continue;
                    case 8:
                        switch (tutorialStep) {
                            case 1:
                                if (tutorialText != null) {
                                    showMessage(tutorialText);
                                    tutorialStep = 8;
                                    setAllowedActions(197116);
                                    holdTicks = 0;
                                }
                                continue;
                            case 8:
                                // This step can cancel or complete and still update holdTicks
                                // below on the same tick. holdTicks counts held ticks up to 10 and
                                // drops to 0 on release.
                                if (targetUnit == null) {
                                    cancelTutorial(bit);
                                } else if (player.state == 6) {
                                    completeTutorial(bit);
                                    sendOnDraw = false;
                                }
                                if (isPressed(4112)) {
                                    if (holdTicks < 10) {
                                        holdTicks++;
                                    }
                                    continue;
                                }
                                holdTicks = 0;
                                continue;
                            default:
                                continue;
                        }
                    case 16:
                        switch (tutorialStep) {
                            case 1:
                                if (tutorialText != null) {
                                    showMessage(tutorialText);
                                    tutorialStep = 8;
                                    setAllowedActions(2088956);
                                    tutorialTicks = 0;
                                }
                                continue;
                            case 8:
                                if (tutorialActor != null) {
                                    // Nothing is carried while there is no target: wait for one.
                                    if (targetUnit == null) {
                                        continue;
                                    }
                                    int dx = tutorialActor.x - targetUnit.x;
                                    int dy = tutorialActor.y - targetUnit.y;
                                    // A squared distance under 900 means the two actors are less
                                    // than 30 units apart. A missing tutorialActor completes the
                                    // tutorial at once.
                                    if (dx * dx + dy * dy < 900) {
                                        completeTutorial(bit);
                                    }
                                    continue;
                                }
                                completeTutorial(bit);
                                continue;
                            default:
                                continue;
                        }
                    case 32:
                        switch (tutorialStep) {
                            case 1:
                                if (tutorialText != null) {
                                    showMessage(tutorialText);
                                    tutorialStep = 2;
                                    setAllowedActions(198140);
                                }
                                continue;
                            case 2:
                                // Flying swaps in text 588 and completes. Outside mode 1 with tool
                                // 4 the tutorial is cancelled.
                                if (player.isFlying()) {
                                    showMessage(tutorialText = Assets.getText(588, tutorialText));
                                    completeTutorial(32);
                                    continue;
                                }
                                if (gameMode == 1 && lastKey == 4) {
                                    // -131073 equals ~0x20000, so any action except that bit shows
                                    // the hint again.
                                    if (wasPressed(-131073)) {
                                        showMessage(tutorialText);
                                    }
                                    continue;
                                }
                                cancelTutorial(32);
                                continue;
                            default:
                                continue;
                        }
                    case 64:
                        switch (tutorialStep) {
                            case 1:
                                if (tutorialText != null) {
                                    showMessage(tutorialText);
                                    tutorialStep = 2;
                                    setAllowedActions(198140);
                                }
                                continue;
                            case 2:
                                if (lastKey != 0) {
                                    cancelTutorial(64);
                                    continue;
                                }
                                // Action 0x20000 completes this tutorial, while any other action
                                // only repeats the hint.
                                if (wasPressed(131072)) {
                                    completeTutorial(64);
                                    continue;
                                }
                                if (wasPressed(-131073)) {
                                    showMessage(tutorialText);
                                }
                                continue;
                            default:
                                continue;
                        }
                    case 128:
                        switch (tutorialStep) {
                            case 1:
                                if (tutorialText != null) {
                                    showMessage(tutorialText);
                                    tutorialStep = 2;
                                    setAllowedActions(198140);
                                }
                                continue;
                            case 2:
                                if (player.isClimbing()) {
                                    completeTutorial(128);
                                    continue;
                                }
                                if (lastKey != 1) {
                                    cancelTutorial(128);
                                    continue;
                                }
                                if (wasPressed(-131073)) {
                                    showMessage(tutorialText);
                                }
                                continue;
                            default:
                                continue;
                        }
                    case 256:
                        if (tutorialText != null) {
                            showMessage(tutorialText);
                            tutorialText = null;
                        }
                        completeTutorial(256);
                        continue;
                    case 1024:
                        switch (tutorialStep) {
                            case 1:
                                if (tutorialText != null) {
                                    showMessage(tutorialText);
                                    tutorialStep = 8;
                                    stopMovement();
                                    setAllowedActions(1032190);
                                }
                                continue;
                            case 8:
                                if (wasPressed(43535)) {
                                    completeTutorial(bit);
                                }
                                continue;
                            default:
                                continue;
                        }
                    case 2048:
                        switch (tutorialStep) {
                            case 1:
                                if (tutorialText != null) {
                                    showMessage(tutorialText);
                                    tutorialStep = 8;
                                    setAllowedActions(1048574);
                                }
                                continue;
                            case 8:
                                if (wasPressed(128)) {
                                    tutorialTicks = 0;
                                    // The camera is moved to the focus actor, and the tutorial
                                    // completes 10 ticks later.
                                    focusOn(hintArrow);
                                    tutorialStep = 9;
                                }
                                continue;
                            case 9:
                                if (tutorialTicks >= 10) {
                                    completeTutorial(bit);
                                }
                                continue;
                            default:
                                continue;
                        }
                    case 4096:
                        switch (tutorialStep) {
                            case 1:
                                if (tutorialText != null) {
                                    showMessage(tutorialText);
                                    tutorialStep = 2;
                                    setAllowedActions(198140);
                                }
                                continue;
                            case 2:
                                // Entering mode 3 or 4 moves on to step 3, where action 43535
                                // completes. Leaving tool 2 in any other mode cancels.
                                if (gameMode != 3 && gameMode != 4) {
                                    if (lastKey != 2) {
                                        cancelTutorial(4096);
                                        continue;
                                    }
                                    if (wasPressed(-131073)) {
                                        showMessage(tutorialText);
                                    }
                                    continue;
                                }
                                tutorialStep = 3;
                                continue;
                            case 3:
                                if (wasPressed(43535)) {
                                    completeTutorial(4096);
                                }
                                continue;
                            default:
                                continue;
                        }
                    case 8192:
                        switch (tutorialStep) {
                            case 1:
                                setAllowedActions(2097150);
                                tutorialStep = 5;
                                // The previous view position is recorded so step 5 can tell when
                                // the scroll has settled.
                                lastViewX = cameraX;
                                lastViewY = cameraY;
                                focusPoint(tutorialActor.x, tutorialActor.y);
                                continue;
                            case 4:
                                if (tutorialText != null) {
                                    showMessage(tutorialText);
                                    tutorialText = null;
                                }
                                if ((flags2 & 2) == 0) {
                                    // The step is set to 11 before completing, and only once
                                    // stateFlags bit 2 is clear; the camera then follows the
                                    // player again.
                                    tutorialStep = 11;
                                    followActor(player, 0, 0);
                                    completeTutorial(bit);
                                }
                                continue;
                            case 5:
                                // wait until the view stops moving
                                if (cameraX == lastViewX && cameraY == lastViewY) {
                                    tutorialStep = 10;
                                    tutorialTicks = 0;
                                }
                                lastViewX = cameraX;
                                lastViewY = cameraY;
                                continue;
                            case 10:
                                // The view is held for 6 ticks after it settles before step 4
                                // shows the text.
                                if (tutorialTicks >= 6) {
                                    tutorialStep = 4;
                                }
                                continue;
                            default:
                                continue;
                        }
                    case 16384:
                        switch (tutorialStep) {
                            case 1:
                                if (tutorialText != null) {
                                    showMessage(tutorialText);
                                    tutorialText = null;
                                    setAllowedActions(2097150);
                                }
                                // Scrolling waits until stateFlags bit 2 is clear. The text is
                                // shown and cleared first, so it appears only once.
                                if ((flags2 & 2) == 0) {
                                    tutorialStep = 5;
                                    lastViewX = cameraX;
                                    lastViewY = cameraY;
                                    focusPoint(tutorialActor.x, tutorialActor.y);
                                }
                                continue;
                            case 5:
                                if (cameraX == lastViewX && cameraY == lastViewY) {
                                    tutorialStep = 10;
                                    tutorialTicks = 0;
                                }
                                lastViewX = cameraX;
                                lastViewY = cameraY;
                                continue;
                            case 10:
                                // After the scroll settles and 6 ticks pass, the camera returns to
                                // the player and the tutorial ends.
                                if (tutorialTicks >= 6) {
                                    followActor(player, 0, 0);
                                    completeTutorial(bit);
                                }
                                continue;
                            default:
                                continue;
                        }
                    case 65536:
                        switch (tutorialStep) {
                            case 1:
                                if (tutorialText != null) {
                                    showMessage(tutorialText);
                                    tutorialStep = 2;
                                    setAllowedActions(197118);
                                }
                                break;
                            case 2:
                                if (wasPressed(32)) {
                                    completeTutorial(bit);
                                }
                                break;
                            default:
                                break;
                        }
                        // This case breaks instead of continuing, so after its own step switch it
                        // also runs the shared step sequence below in the same tick. A step moved
                        // to 2 here can therefore reach 7 at once if action 32 is pressed.
                        break;
                    case 524288:
                    case 1048576:
                    case 2097152:
                        break;
                    default:
                        continue;
                }
                // This is the shared step sequence for every bit that breaks out of the switch
                // above. Step 1 shows the text and opens all actions, step 2 waits for action 32,
                // and step 7 completes once stateFlags bit 0x10 is clear.
                switch (tutorialStep) {
                    case 1:
                        if (tutorialText != null) {
                            showMessage(tutorialText);
                            tutorialStep = 2;
                            setAllowedActions(2097150);
                        }
                        break;
                    case 2:
                        if (wasPressed(32)) {
                            tutorialStep = 7;
                        }
                        break;
                    case 7:
                        if ((flags2 & 0x10) == 0) {
                            completeTutorial(bit);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // alertCount is reset before the actor updates, so the check below sees only what was
        // counted during this tick's updates.
        alertCount = 0;
        // Actors below firstActorIndex are not updated here.
        for (int index = firstScripted; index < spriteCount; index++) {
            actors[index].update();
        }
        if (alertCount > 0) {
            if (Actor.isAlarmRaised()) {
                openPanel(318, 1, 289, 1, 2);
            } else if (itemCounts[5] < alertCount) {
                openPanel(318, 1, 289, 1, 2);
            }
        }
        camera.runFrames();
        updateEffects();
        updateCamera();
        updateSpawns();
        switch (gameMode) {
            case 0:
                // Button 0 gets state 1 only with stat 2 at most 31, stat 5 at 0 and some of item
                // 2. Taking it skips the button 2 check in this mode.
                if (isButtonEnabled(0) && player.stats[2] <= 31 && player.stats[5] == 0 && itemCounts[2] > 0) {
                    setButton(0, 1, 3);
                    break;
                }
                setButton(0, 2, 3);
                if (isButtonEnabled(2) && itemCounts[0] > 0) {
                    setButton(2, 1, 2);
                }
                break;
            case 1:
            case 2:
                if (isButtonEnabled(0) && player.stats[2] <= 31 && player.stats[5] == 0 && itemCounts[2] > 0) {
                    setButton(0, 1, 3);
                } else {
                    setButton(0, 2, 3);
                    // Buttons 1 and 4 are only offered when the player is neither climbing nor
                    // flying. Button 1 takes priority.
                    if (!player.isClimbing() && !player.isFlying()) {
                        if (isButtonEnabled(1) && targetUnit != null && targetUnit.type == 33 && itemCounts[4] > 0) {
                            setButton(1, 1, 2);
                        } else if (isButtonEnabled(4) && (player.params[10] & 0x4000) != 0) {
                            setButton(4, 1, 2);
                        }
                    }
                }
                // Leaving modes 2 and 4 waits 10 ticks. Pending stage 1 finishes the level;
                // otherwise mode 2 always enters stage 0, while mode 4 enters the pending stage.
                if (gameMode == 2 && modeTicks >= 10) {
                    if (gameSubState == 1) {
                        finishLevel();
                        break;
                    }
                    setState(0);
                }
                break;
            case 4:
                if (modeTicks >= 10) {
                    if (gameSubState == 1) {
                        finishLevel();
                        break;
                    }
                    setState(gameSubState);
                }
                break;
            default:
                break;
        }
        // This is incremented after the mode switch, so the first tick in a mode sees modeTicks as
        // it was set on entry.
        modeTicks++;
        // check the goals of the active quests
        for (int slot = 0; slot < 3; slot++) {
            if (activeQuests[slot] != -1 && questStates[slot] == 1) {
                int questId = activeQuests[slot];
                int type = questTypes[slot];
                int state = questStates[slot];
                int[] goals = questParams[slot];
                if (state == 1) {
                    int done = 1;
                    switch (type) {
                        case 1:
                            if (questTimers[slot] <= 0) {
                                // Goals are flat groups of four: kind, id, required and progress.
                                // Only kind 4 is checked. Once every goal holds, the timer is set
                                // to 10 and the quest moves to state 2 after ten more ticks. Goals
                                // are not rechecked during that countdown.
                                for (int g = 0; g < goals.length; g += 4) {
                                    if (goals[g] == 4) {
                                        int required = goals[g + 2];
                                        if (goals[g + 3] < required) {
                                            done = 0;
                                            break;
                                        }
                                    }
                                }
                                if (done != 0) {
                                    questTimers[slot] = 10;
                                }
                                break;
                            }
                            questTimers[slot]--;
                            if (questTimers[slot] <= 0) {
                                setQuestState(slot, questId, 2);
                            }
                            break;
                        case 4:
                            if (questTimers[slot] <= 0) {
                                for (int g = 0; g < goals.length; g += 4) {
                                    // For these types a goal holds only when its progress is
                                    // exactly 1.
                                    if (goals[g] == 4 && goals[g + 3] != 1) {
                                        done = 0;
                                        break;
                                    }
                                }
                                if (done != 0) {
                                    questTimers[slot] = 10;
                                }
                                break;
                            }
                            questTimers[slot]--;
                            if (questTimers[slot] <= 0) {
                                setQuestState(slot, questId, 2);
                            }
                            break;
                        case 7:
                            if (questTimers[slot] <= 0) {
                                for (int g = 0; g < goals.length; g += 4) {
                                    if (goals[g] == 4) {
                                        int goalId = goals[g + 1];
                                        int required = goals[g + 2];
                                        // Progress is counted inside the check loop. That loop
                                        // stops at the first unmet goal, so a matching goal after
                                        // an unmet one is not incremented on that tick.
                                        if (eventType == 2 && goalId == eventTarget) {
                                            goals[g + 3]++;
                                        }
                                        if (goals[g + 3] < required) {
                                            done = 0;
                                            break;
                                        }
                                    }
                                }
                                if (done != 0) {
                                    questTimers[slot] = 10;
                                }
                                break;
                            }
                            questTimers[slot]--;
                            if (questTimers[slot] <= 0) {
                                setQuestState(slot, questId, 2);
                            }
                            break;
                        case 8:
                            if (questTimers[slot] <= 0) {
                                for (int g = 0; g < goals.length; g += 4) {
                                    if (goals[g] == 4) {
                                        int resource = goals[g + 1];
                                        // Goal amounts are in hundreds of stock; a goal of 5 needs
                                        // a stock of at least 500. This loop does not stop early,
                                        // so every stock goal is checked.
                                        int required = goals[g + 2] * 100;
                                        switch (resource) {
                                            case 0:
                                                if (cameraX2 < required) {
                                                    done = 0;
                                                }
                                                break;
                                            case 1:
                                                if (cameraY2 < required) {
                                                    done = 0;
                                                }
                                                break;
                                            case 2:
                                                if (cameraZ < required) {
                                                    done = 0;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                if (done != 0) {
                                    questTimers[slot] = 10;
                                }
                                break;
                            }
                            questTimers[slot]--;
                            if (questTimers[slot] <= 0) {
                                setQuestState(slot, questId, 2);
                            }
                            break;
                        case 13:
                            if (questTimers[slot] <= 0) {
                                for (int g = 0; g < goals.length; g += 4) {
                                    if (goals[g] == 4 && goals[g + 3] != 1) {
                                        done = 0;
                                        break;
                                    }
                                }
                                if (done != 0) {
                                    questTimers[slot] = 10;
                                }
                                break;
                            }
                            questTimers[slot]--;
                            if (questTimers[slot] <= 0) {
                                setQuestState(slot, questId, 2);
                            }
                            break;
                        case 16:
                            // This type has no countdown. It moves to state 2 on the first tick
                            // that every goal actor has props[6] equal to props[9].
                            for (int g = 0; g < goals.length; g += 4) {
                                Actor actor;
                                if (goals[g] == 4 && (actor = findEntity(goals[g + 1])).props[6] != actor.props[9]) {
                                    done = 0;
                                    break;
                                }
                            }
                            if (done != 0) {
                                setQuestState(slot, questId, 2);
                            }
                            break;
                        case 17:
                            if (questTimers[slot] <= 0) {
                                for (int g = 0; g < goals.length; g += 4) {
                                    if (goals[g] == 4) {
                                        int required = goals[g + 2];
                                        if (goals[g + 3] < required) {
                                            done = 0;
                                            break;
                                        }
                                    }
                                }
                                if (done != 0) {
                                    questTimers[slot] = 10;
                                }
                                break;
                            }
                            questTimers[slot]--;
                            if (questTimers[slot] <= 0) {
                                setQuestState(slot, questId, 2);
                            }
                            break;
                        case 18:
                            if (questTimers[slot] <= 0) {
                                for (int g = 0; g < goals.length; g += 4) {
                                    if (goals[g] == 4) {
                                        int item = goals[g + 1];
                                        int required = goals[g + 2];
                                        // The goal id indexes itemCounts, so it must lie in 0..40.
                                        if (itemCounts[item] < required) {
                                            done = 0;
                                            break;
                                        }
                                    }
                                }
                                if (done != 0) {
                                    questTimers[slot] = 10;
                                }
                                break;
                            }
                            questTimers[slot]--;
                            if (questTimers[slot] <= 0) {
                                setQuestState(slot, questId, 2);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        animTick++;
        achievementDelay++;
        // announce at most one pending achievement per call
        if (pendingAchievements != 0) {
            int index = 0;
            while (index < 18) {
                // && binds tighter than ||, so an index is skipped when its bit is clear, or when
                // it is above 6 and no more than 10 ticks have passed. Bits 0..6 are announced on
                // any tick, and bits 7..17 only once achievementDelay exceeds 10.
                if (achievementDelay <= 10 && index > 6 || (pendingAchievements & 1 << index) == 0) {
                    index++;
                    continue;
                }
                Item notice = new Item(200, 0);
                // The title is text 545+index and the description is text 563+index, for the 18
                // indices 0..17. Menu group 3 lists the same 545..562 range.
                Item title = Assets.getText(index + 545, null);
                notice.append(title);
                notice.append(" : ");
                notice.append(Assets.getText(index + 563, title));
                layoutPanel(notice, 1, 582, 0);
                pendingAchievements &= ~(1 << index);
                // Resetting the delay spaces the later bits. With bits 8 and 9 pending, bit 8 is
                // shown when the delay reaches 11 and bit 9 eleven ticks after that.
                achievementDelay = 0;
                // Only one achievement is announced per call; the rest stay in the mask for later
                // ticks.
                return;
            }
        }
    }

    private static void drawBackground(Painter surface) {
        surface.setColor(0);
        surface.fillRect(0, 0, Screen.width, Screen.height);
    }

    // quicksorts sortOrder[low..high] by the keys in sortKeys
    private static void sortRange(int low, int high) {
        int split;
        for (; high > low; low = split + 1) {
            // sortOrder holds indices into sortKeys; only sortOrder is reordered, and the keys
            // stay where they are.
            int pivot = sortKeys[sortOrder[low]];
            short first = sortOrder[low];
            sortOrder[low] = sortOrder[high];
            sortOrder[high] = first;
            split = low;
            for (int index = low; index < high; index++) {
                // Keys equal to the pivot go to the left part, so the order of equal keys is not
                // kept.
                if (sortKeys[sortOrder[index]] <= pivot) {
                    short swap = sortOrder[split];
                    sortOrder[split] = sortOrder[index];
                    sortOrder[index] = swap;
                    split++;
                }
            }
            short swap = sortOrder[split];
            sortOrder[split] = sortOrder[high];
            sortOrder[high] = swap;
            sortRange(low, split - 1);
        }
    }

    private static void rebuildMenuEntries() {
        short[] group;
        int length = (group = buttonSprites[dialogKinds[stackDepth]]).length;
        int count = 0;
        int[] items = new int[length];
        int[] slots = new int[length];
        altChoiceCount = 0;
        for (int index = 0; index < length; index++) {
            short item;
            // Negative entries are never listed. 279 needs the feature unlocked, 281 needs a
            // linked index, and 319 needs at least one stored item.
            if ((item = group[index]) >= 0 && (item != 279 || adStore.isEnabled()) && (item != 281 || pendingScene != -1) && (item != 319 || coinCount > 0)) {
                items[count] = item;
                // The item's position in its group is kept so a choice can be mapped back to the
                // group entry.
                slots[count] = index;
                count++;
                // Group 2 holds 321..327, so item-321 gives a hidden-flag index of 0..6.
                if (dialogKinds[stackDepth] == 2 && !isNotCompleted(item - 321)) {
                    altChoiceCount++;
                }
            }
        }
        menuItems2 = new int[count];
        menuEntryIndex = new int[count];
        System.arraycopy(items, 0, menuItems2, 0, count);
        System.arraycopy(slots, 0, menuEntryIndex, 0, count);
        int selection;
        // The window is kept inside the list. With 4 visible rows and 10 items, selection 2 gives
        // scroll 0, selection 5 gives scroll 5, and selection 7 is clamped to 10-4=6.
        if ((selection = dialogChoices[stackDepth]) < Layout.visibleRows) {
            menuScroll = 0;
            return;
        }
        if (selection >= Layout.visibleRows && selection < menuItems2.length - Layout.visibleRows) {
            menuScroll = selection;
            return;
        }
        menuScroll = menuItems2.length - Layout.visibleRows;
    }

    private static void scrollMenu(int step) {
        int rows = Layout.visibleRows;
        // On tab group 2 only the entries that are not hidden count, so wrapping uses visibleCount
        // instead of the full list length.
        int total = dialogKinds[stackDepth] == 2 ? altChoiceCount : menuItems2.length;
        int previous = dialogChoices[stackDepth];
        // Scrolling only changes when the selection sits on an edge row of the visible window.
        // Moving past the top edge at scroll 0 jumps the window to the end. Moving past the bottom
        // edge at the last window returns it to 0, matching the wrap of the selection.
        if (total > rows) {
            if (step < 0) {
                if (menuScroll == previous) {
                    if (menuScroll == 0) {
                        menuScroll = total - rows;
                    } else if (menuScroll <= total - rows) {
                        menuScroll--;
                    }
                }
            } else if (menuScroll + rows - 1 == previous) {
                if (menuScroll < total - rows) {
                    menuScroll++;
                } else {
                    menuScroll = 0;
                }
            }
        } else {
            menuScroll = 0;
        }
        // The added total keeps the result non-negative for a step down to -total. For example,
        // with 5 entries, selection 0 and step -1, the result is (-1+0+5)%5=4. total must be
        // non-zero, or the modulo throws ArithmeticException.
        dialogChoices[stackDepth] = (step + dialogChoices[stackDepth] + total) % total;
        if (previous != dialogChoices[stackDepth]) {
            scrollOffset = 0;
        }
    }

    /**
     * True while a screen with music is shown, sound is on and nothing plays, as when a sound
     * effect has ended or the phone stopped the music; update() then starts the music again.
     */
    private static boolean checkInterrupt() {
        return isMainMenuState() && isSoundOn()
                && !CanvasDrawer.isPlaying(CanvasDrawer.firstChild(CanvasDrawer.getChannel()));
    }

    /**
     * paint draws the progress bar from loadCounter over the title that setState2(23) drew into
     * the off-screen buffer, so a loading step has nothing to add to it.
     */
    private static void drawLoadingProgress() {
    }

    /** Whether the player is in play and steers, as opposed to a menu, a fade or a cut scene. */
    static boolean isPlaying() {
        return screenState == 13 && !autoScroll;
    }

    private static void updateActors() {
        for (int index = firstScripted; index < spriteCount; index++) {
            actors[index].update();
        }
    }

    private static void updateCamera() {
        updateScroll();
        scrollView();
    }

    private static void updateEffects() {
        // Effects are actors, and the beam is drawn from the player's state: nothing is left to step.
    }

    private static void updateSpawns() {
        // Actors are spawned by scripts and by the player's tools when they happen.
    }

    private static void releaseLevel() {
        clearTileCache();
        clearPathData();
    }

    private static void releaseEffects() {
        // The beam's curve tables are made again when a beam is next drawn.
        bezierBuffer = null;
        bezierFlags = null;
        curveBank = -1;
    }

    private static void setupScores() {
        resetQuests();
        resetRecords();
    }

    private static void resetQuests() {
        for (int slot = 0; slot < 3; slot++) {
            activeQuests[slot] = -1;
            questStates[slot] = 0;
            questParams[slot] = null;
            questOffsets[slot] = 0;
            questTimers[slot] = 0;
        }
    }

    /** The player looks at its target no more, and the camera follows the player again. */
    private static void endTarget() {
        if (targetUnit != null) {
            targetUnit.setHighlighted(false);
        }
        targetUnit = null;
        setTarget(-1, 0);
        player.setLookMode(0);
        followPlayer(false);
    }

    private static void stopMovement() {
        player.halt();
    }

    private static void focusOn(Actor actor) {
        // No actor means the player again.
        if (actor == null) {
            followPlayer(false);
        } else {
            followActor(actor, 0, 0);
        }
    }

    private static void setAllowedActions(int mask) {
        // A running hint names the actions it leaves open (2097150 opens all); nothing in the game
        // reads them back.
    }

    private static boolean isFlagClear(int mask) {
        // The hint arrows light up while their key is held.
        return (frameFlags & mask) == 0;
    }

    private static void setLooping2(int mask) {
        // A context button the player has used needs its hint no more.
        dismissHint(mask);
    }

    private static int resolveIndex(int index) {
        return getRecordValue(index);
    }
}
