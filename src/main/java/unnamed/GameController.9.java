package unnamed;

public final class GameController implements Tickable, ScriptHost, LayoutConstants {

    private static boolean paused = false;

    private static int screenMode;
    private static int screenTimer;
    static long startTime = 0L;
    private static int lastCursorY;

    private static int format;
    private static Picture activeMenu;
    private static boolean needsRedraw;
    private static final String[] menuKeys = {"HPDH_OPTIONS", "HPDH_SAVE"};
    static int scrollX;
    static int scrollY;

    private static int frameCounter = 0;

    private static boolean loaded;

    static int cameraY;
    private static short[] frameSpeeds;

    /**
     * 初始化关卡道具数量
     */
    private static void initLevel(int levelNum) {
        cameraX = 0;
        cameraY = 0;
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
        byte[] itemRewards = spriteSheet[levelNum];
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

    private static int hoverIndex;
    private static int animPhase;

    static Actor[] actors = null;
    static int spriteCount = 0;
    static Actor player;
    static Actor cursorSprite;
    static Actor bankParty;
    static int flags2;
    private static int frameCount;
    private static int frameCount2;

    private static byte[] itemCounts = new byte[41];
    private static int barMaxWidth = 0;
    private static int fillTarget = 0;
    private static int fillCurrent = 0;
    static int cameraX;
    static int cameraZ;
    private static int busyTicks;

    private static int nextState;
    private static int transitionMode;
    private static boolean fadeInverted = false;
    private static int bestProgress = 0;
    private static int cursorY3 = 0;
    private static int loadCounter = 0;

    private static int loadTotal = 0;
    private static int[] colorTable;

    private static int[] altPtX2;
    public static Object backBuffer;
    private static Object normalImage;
    private static byte[] tileMapData;

    static Tile[] sprites;

    private static int loadSteps;
    private static short[] frameTable;
    private static int[] gateBits;
    private static int currentLevel;
    private static int currentCellIndex;
    private static int timerBase;
    private static int mapDataOffset;
    private static int mapDataIndex;
    private static int baseCount;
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
    public static Camera camera;
    public static int eventId;
    private static int compatVersion;

    static boolean mapLoaded;

    public static int bankSelector;
    static int activeFlags;
    private static int elapsedMillis;
    private static int itemCount;
    private static int actionCounter;
    public static int buildMode;

    private static int lastCursorX;

    private static void beginTransition(boolean instant, int sessionId)
    {
        nextState = sessionId;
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
        TextRenderer.loadString(labelId, textBuffer);
            frameSpeeds = TextRenderer.wrap(textBuffer, TextLayout.maxWidth);
        // The first entry of the wrap result is the line count, so the row height is lines times
        // line height; two lines of 12 pixels give 24, and the next row starts 35 below.
        int width = frameSpeeds[0];
            width *= TextRenderer.lineHeight();
        // Rows must end above the bottom border band, which starts 58 pixels from the screen
        // bottom; a row that does not fit is skipped and the same y is handed to the next row.
        if(baseX + width + 11 > Screen.height - 58)
            return baseX;
        TextRenderer.drawLines(
            textBuffer,
            frameSpeeds,
            1,
            frameSpeeds[0],
            20,
            baseX,
            4
        );
        TextRenderer.drawText(text,
                Screen.width - 20,
                baseX + (width - TextRenderer.lineHeight() >> 1),
                8);
        // Only rows actually drawn update this, so after a skipped row it trails bestProgress.
        cursorY3 = progress;
        return baseX + width + 11;
    }

    private static Item textBuffer = new Item();
    /**
     * Draw timer screen with elapsed time, count and percentage
     */
    private static void drawTimerScreen(final Painter aq1)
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
        TextRenderer.setFont(normalImage);
        // Level entries sit nine to a level, and the fifth-offset entry holds the title text id.
        TextRenderer.loadString(frameTable[currentLevel * 9 + 5], textBuffer);
        TextRenderer.setFont(normalImage);
            frameSpeeds = TextRenderer.wrap(textBuffer, Screen.width);
        TextRenderer.drawLines(textBuffer, frameSpeeds, 1, frameSpeeds[0], Screen.width >> 1,10, 1);
        drawSprite(0x21b, Screen.width >> 1, 61, 1);
        TextRenderer.setFont(backBuffer);
        final StringBuffer amogss = new StringBuffer();
        int i1;
        // Hours appear only when nonzero: 3725000 ms gives "01:02:05", while 125000 ms gives
        // "02:05".
        if((i1 = elapsedMillis / 3600000) != 0)
        if(i1 < 10) amogss.append('0').append(i1).append(':'); else amogss.append(i1).append(':');
        int j1;
        if((j1 = (elapsedMillis - i1 * 3600000) / 60000) >= 0)
        if(j1 < 10) amogss.append('0').append(j1).append(':'); else amogss.append(j1).append(':');
        int k1;
        if((k1 = (elapsedMillis - i1 * 3600000 - j1 * 60000) / 1000) < 10) amogss.append('0').append(k1); else amogss.append(k1);
        // Rows chain downward from y 92; each call returns where the next row begins.
        int x = drawTextLine(
                drawTextLine(
                        92,
                        300,
                        new Item(amogss.toString()),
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
        drawTextLine(x, 540, new Item(String.valueOf(p)), 1);
        drawSlots(aq1, 11, -1);
    }

    private static void updateLoading() {
        int i1;
        int j1;
        int k1;
        try {
            if (lastCursorX == 0) {
                    // Integer.MIN_VALUE marks that no cell is active yet, so there is nothing to
                    // leave or save on the first load.
                    if (currentCellIndex != Integer.MIN_VALUE) {
                        leaveCell();
                        saveGameState(true);
                    }
                currentCellIndex = timerBase;
                clearState();
                loadCounter = 5;
            }
            else if (lastCursorX == 1) {
                k1 = mapDataOffset;
                try {
                    ResourceReader dataInputStream = new ResourceReader(k1);
                    currentTileSet = tileMapData[dataInputStream.read()];
                    // Counts and map sizes are single unsigned bytes, so each is 0..255.
                    baseCount = (dataInputStream.read() & 0xff);
                    tileData = new short[baseCount];
                    for (j1 = 0; j1 < baseCount; j1++) {
                        tileData[j1] = dataInputStream.readInt16();
                    }
                    mapCols = (dataInputStream.read() & 0xff);
                    mapHeightTiles = (dataInputStream.read() & 0xff);

                    mapTileCount = (mapCols * mapHeightTiles);
                    // Tiles are 40 pixels square; hoverIndex and animPhase become the largest
                    // scroll offsets, the map size minus the view size.
                    mapPixelWidth = (mapCols * 40);
                    gateOrigin = (mapHeightTiles * 40);
                    hoverIndex = (mapPixelWidth - Screen.viewWidth);
                    animPhase = (gateOrigin - Screen.viewHeight);

                    // Read the flat tile cell array
                    mapData = StreamUtil.readBytes(dataInputStream, mapTileCount << 1, new byte[mapTileCount << 1]);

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
                loadEntities(mapDataIndex);
                updateSceneObjects(2);
                loadCounter = 15;
            }
            else if (lastCursorX < 3 + loadSteps) {
                loadStep();
                // Spreads 15..95 over the extra steps; with loadSteps 4, steps 3 to 6 give 15, 35,
                // 55 and 75.
                loadCounter = 15 + 80 * (lastCursorX - 3) / loadSteps;
            }
            else if (lastCursorX == 3 + loadSteps) {
                for (i1 = 0; i1 < spriteCount; ++i1) {
                    actors[i1].init();
                }
                bankSelector = 0;
                deactivateFlag(-1);
                if (format == 13) {
                    addSceneActor(player);
                    cursorSprite = loadSprite(201);
                    addSceneActor(cursorSprite);
                    bankParty = loadSprite(202);
                    addSceneActor(bankParty);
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
    private static void drawProgressBar(final Painter aq1) {
        aq1.drawImage(activeMenu, 0, 0, 0);
        final int barY = Screen.height - 10;
        // With a 240-pixel screen the outline ends at 235, leaving an inner fill of up to 231
        // pixels.
        final int barEnd = Screen.width - 4 - 1;
        TextRenderer.setFont(normalImage);
        drawRow(aq1, 0xa0000000, 2, barY - TextRenderer.lineHeight(), Screen.width, TextRenderer.lineHeight());
        drawSprite(0x126, 2, barY - TextRenderer.lineHeight(), 4);
        aq1.setColor(0xffffffff);
        aq1.drawRect(2, barY, barEnd, 7);
        aq1.setColor(0xffaaaaaa);
        // loadTotal must be nonzero; the bar fills completely when loadCounter equals loadTotal.
        aq1.fillRect(4, barY + 2, (barEnd - 4) * loadCounter / loadTotal, 4);
    }

}
