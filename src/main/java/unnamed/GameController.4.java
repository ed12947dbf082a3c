package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// This code saves and loads game state, reads and writes the record store, scrolls the map view and
// moves the camera, draws map tile blocks, and searches for a view position around blocked rectangles.
// Other parts of the class hold the rest of its members.
public final class GameController implements Tickable, ScriptHost, LayoutConstants {

    private static boolean paused = false;
    private static long lastTickTime;
    private static Painter canvas;
    private static boolean dirty;

    /** 记录存储名：0=选项，1=存档 */
    private static final String[] saveKeys = {"HPDH_OPTIONS", "HPDH_SAVE"};

    /** 地图缓冲区的横向、纵向块数（每块 40 像素）与像素尺寸 */
    private static int tileCols = (Metrics.canvasWidth + 40 - 1) / 40 + 1;
    /**
     * The buffer holds one more tile than the screen needs in each axis, so a scrolled view always
     * lies inside it. For example, a 240-pixel-wide canvas gives (240+39)/40+1 = 7 columns, which
     * is 280 pixels.
     */
    private static int tileRows = (Metrics.canvasHeight + 40 - 1) / 40 + 1;
    private static int tilePixW = GameController.tileCols * 40;
    private static int tilePixH = GameController.tileRows * 40;

    /** 地图滚动坐标 */
    static int scrollX2;
    static int scrollY2;

    /** 上一帧的镜头位移 */
    private static int lastDx;
    private static int lastDy;

    /** 镜头加速计数（最多 10） */
    private static int scrollStep;

    /** 需要整体重绘地图缓冲区 */
    private static boolean needFullRedraw;

    /** 缓冲区对应的地图左上角（块） */
    private static int mapLeftCache;
    private static int mapTopCache;
    /** 缓冲区的环形偏移（列、行） */
    private static int mapWidthCache;
    private static int mapHeightCache;

    /** 镜头模式 */
    private static int cameraMode = 0;

    /** 视图左上角坐标的上限 */
    private static int maxScrollX;
    private static int maxScrollY;

    /** 阻挡矩形，每个 4 个值：左、上、右、下 */
    private static int[] blockedRects = new int[32];
    /** 搜索中已访问的阻挡矩形 */
    private static byte[] keyBuffer = new byte[8];
    private static int blockedCount = 0;

    /** 搜索得到的视图位置 */
    private static int targetX = 0;
    private static int targetY = 0;

    /** 必须保持在视图内的点（0 表示无） */
    private static int focusX = 0;
    private static int focusY = 0;

    /** 跟随的角色及偏移 */
    private static Sprite trackActor;
    private static int followOffsetX;
    private static int followOffsetY;

    /** 滑动剩余帧数 */
    private static int glideSteps;

    /** 搜索中的当前位置与起点 */
    private static int probeX;
    private static int probeY;
    private static int startX;
    private static int startY;

    static Sprite[] actors = null;
    static int spriteCount = 0;
    static int liveCount = 0;
    private static int firstScripted = 0;
    private static short[] indexMap;
    private static int eventCount;
    static Sprite player;
    static Sprite targetUnit;
    static Sprite cursorSprite;
    static Sprite bankParty;

    /** 读档时读出的玩家坐标与朝向 */
    private static int mainX;
    private static int mainY;
    private static int mainZ;
    static int flags2;
    /** 物品持有数量 */
    static byte[] itemCounts = new byte[41];

    private static int barMaxWidth = 0;

    private static int difficulty = 31;

    public static int[] gateFlags = null;

    public static int activeFlags3;

    static int cameraX2;
    static int cameraY2;
    static int cameraZ;

    private static boolean compactLayout = false;

    public static int clickCount2 = 0;

    private static int[] colorTable;

    private static int[] ptY2;

    private static int[] altPtX2;

    private static int currentWorld;

    static Sprite2[] sprites;

    private static int currentLevel;

    private static int pendingScene;

    private static int coinCount;

    private static byte[][] gateTriggers;

    private static int lastSavedRecordId;

    private static int currentCellIndex;

    // ---- 地图数据 ----
    private static short[] tileData;        // 瓦片帧索引
    private static byte[] mapData;          // 每格两个字节：瓦片编号与变换标志

    /** 当前地图列数 */
    private static int mapCols;

    /** 当前地图行数 */
    private static int mapHeightTiles;

    static int gateOrigin;

    /** 当前瓦片图集 */
    private static int currentTileSet;

    private static byte[][] cacheBlocks;
    private static byte[] cacheAges;
    /** 内存快照缓冲区 */
    private static byte[] snapshotBytes;

    public static int dragStartX;

    private static int hitOffset;

    public static int dragStartY;
    public static int dragEndY;

    private static int compatVersion;

    static int currentMode;

    private static byte flagBits;

    private static boolean hasBonus;

    private static int rowOffset;

    private static int colOffset;

    static int activeFlags;

    private static int elapsedMillis;

    private static int itemCount;

    private static int actionCounter;

    public static int buildMode;

    private static short pendingShort;

    public static int doneMask;

    /**
     * Every field here must be written in the same order and width that loadState reads it back.
     * Adding, removing or reordering a write without the matching read shifts every later field in
     * both the snapshot buffer and the save record.
     */
    private static void saveState(DataStream stream) {
        stream.writeByte((byte) gateTriggers[currentLevel][currentCellIndex * 3]);
        stream.writeInt(colOffset);
        stream.writeInt(rowOffset);
        stream.writeInt(activeFlags);
        serializeState(stream, true);
        syncMenuState(stream, true);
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
        stream.writeInt(Sprite.globalCounter);
        stream.writeByte((byte)(compactLayout ? 1 : 0));
        stream.writeByte((byte) difficulty);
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
        colOffset = stream.readInt();
        rowOffset = stream.readInt();
        activeFlags = stream.readInt();
        serializeState(stream, false);
        syncMenuState(stream, false);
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
        Sprite.globalCounter = stream.readInt();
        compactLayout = stream.readByte() == 1;
        difficulty = stream.readByte();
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
        rowOffset = 0;
        colOffset = 0;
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
        dragStartY = -2147483648;
        dragEndY = -2147483648;
        clearBytes(itemCounts);
        activeFlags3 = 0;
        gateFlags = null;
        mainX = 0;
        mainY = 0;
        mainZ = 0;
        Sprite.globalCounter = 0;
        compactLayout = false;
        difficulty = 31;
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
                    stream.writeByte(flagBits);
                    stream.writeByte((byte) pendingScene);
                    stream.writeShort((short) coinCount);
                    stream.writeInt(doneMask);
                    if (hasBonus) {
                        stream.writeByte((byte) 1);
                    } else {
                        stream.writeByte((byte) 0);
                    }
                } else {
                    saveState(stream);
                    // These two are set only after saveState has written, so the progress markers
                    // point at the level and cell just saved.
                    pendingScene = currentLevel;
                    lastSavedRecordId = currentCellIndex;
                }
                if (enumeration.hasNextElement()) {
                    recordStore.setRecord(enumeration.nextRecordId(), stream.buffer, 0, stream.position);
                } else {
                    recordStore.addRecord(stream.buffer, 0, stream.position);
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
                            flagBits = stream.readByte();
                            pendingScene = stream.readByte();
                            coinCount = stream.readShort();
                            doneMask = stream.readInt();
                            if (stream.readByte() == 1) {
                                hasBonus = true;
                            } else {
                                hasBonus = false;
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
        if (!needFullRedraw) {
            // ---- 水平滚动 (列) ----
            int offsetX = scrollX2 - mapLeftCache * 40;
            if (offsetX < 0) {
                // Rounds up the number of tiles the view has moved past the left edge. For
                // example, offsetX -1 gives 1 column, -40 gives 1, and -41 gives 2.
                int count = (39 - offsetX) / 40; // 需要新绘制的列数
                // When the move is a whole buffer width or more, every column would be stale, so a
                // full redraw replaces the incremental one.
                if (count >= tileCols) {
                    needFullRedraw = true;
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
            } else if (offsetX > tilePixW - Metrics.canvasWidth) {
                // Counts whole tiles the view extends past the right edge of the buffer. For
                // example, an excess of 1 to 40 pixels needs 1 column.
                int count = (offsetX - (tilePixW - Metrics.canvasWidth) + 39) / 40; // 需要新绘制的列数
                if (count >= tileCols) {
                    needFullRedraw = true;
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
        if (!needFullRedraw) {
            // ---- 垂直滚动 (行) ----
            int offsetY = scrollY2 - mapTopCache * 40;
            if (offsetY < 0) {
                int count = (39 - offsetY) / 40; // 需要新绘制的行数
                if (count >= tileRows) {
                    needFullRedraw = true;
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
            } else if (offsetY > tilePixH - Metrics.canvasHeight) {
                int count = (offsetY - (tilePixH - Metrics.canvasHeight) + 39) / 40; // 需要新绘制的行数
                if (count >= tileRows) {
                    needFullRedraw = true;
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
        if (needFullRedraw) {
            needFullRedraw = false;
            mapLeftCache = scrollX2 / 40;
            if (mapLeftCache > mapCols - tileCols) {
                mapLeftCache = mapCols - tileCols;
            }
            mapTopCache = scrollY2 / 40;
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
        Sprite2.setRenderer(canvas);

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
        int savedX = scrollX2;
        // sprite.draw positions with scrollX2/scrollY2. Setting them to map minus buffer origin
        // makes the sprites land at their buffer position. They must be restored before returning,
        // or the view position is corrupted.
        int savedY = scrollY2;
        scrollX2 = mapX - canvasX;
        scrollY2 = mapY - canvasY;
        // Only layer-0 sprites of kind 3 or 15 are baked into the map buffer.
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite;
            if ((sprite = actors[i]).layer == 0 && (sprite.kind == 3 || sprite.kind == 15)) {
                sprite.draw(canvas);
            }
        }
        scrollX2 = savedX;
        scrollY2 = savedY;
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
            if (cx > scrollX2 + 40) cx = scrollX2 + 40;
            if (cx < scrollX2 - 40) cx = scrollX2 - 40;
            if (cy > scrollY2 + 40) cy = scrollY2 + 40;
            if (cy < scrollY2 - 40) cy = scrollY2 - 40;
        }
        scrollX2 = cx;
        scrollY2 = cy;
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
            setTargetView(focusX + Sprite.dirX[dir] * CameraConfig.leadX - Metrics.viewWidth / 2,
                                     focusY + Sprite.dirY[dir] * CameraConfig.leadY - Metrics.viewHeight / 2);
            scrollX2 = targetX;
            scrollY2 = targetY;
        }
        if (currentMode == 1) {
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
        scrollX2 = targetX;
        scrollY2 = targetY;
        cameraMode = 2;
    }

    /** 跟随指定精灵 */
    private static void followActor(Sprite sprite, int offsetX, int offsetY) {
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
                setTargetView(focusX + Sprite.dirX[dir] * CameraConfig.leadX - Metrics.viewWidth / 2,
                                     focusY + Sprite.dirY[dir] * CameraConfig.leadY - Metrics.viewHeight / 2);
                // Each frame aims for a quarter of the remaining distance. For example, with
                // scroll 0 and target 100, dx is 25. The shift floors negative values.
                int dx = (targetX + scrollX2 * 3 >> 2) - scrollX2;
                int dy = (targetY + scrollY2 * 3 >> 2) - scrollY2;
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
                    newX = scrollX2 + dx;
                    newY = scrollY2 + dy;
                } else {
                    newX = scrollX2 + dx * scrollStep / 10;
                    newY = scrollY2 + dy * scrollStep / 10;
                }
                lastDx = dx;
                lastDy = dy;
                setCamera(newX, newY, true);
                return;
            case 1: // 缓慢移向目标
                // Moves one eighth of the way towards the target each frame.
                focusX = 0;
                focusY = 0;
                setCamera(targetX + scrollX2 * 7 >> 3,
                        targetY + scrollY2 * 7 >> 3, true);
                return;
            case 2: // 快速移向目标
                // Moves halfway towards the target each frame.
                focusX = 0;
                focusY = 0;
                setCamera(targetX + scrollX2 >> 1,
                        targetY + scrollY2 >> 1, true);
                return;
            case 3: // 跟随目标角色
                // trackActor must be set, through followActor, before mode 3 runs.
                focusX = trackActor.x;
                focusY = trackActor.y - 40;
                setTargetView(focusX + followOffsetX - Metrics.viewWidth / 2,
                                    focusY + followOffsetY - Metrics.viewHeight / 2);
                setCamera(targetX + scrollX2 * 3 >> 2,
                        targetY + scrollY2 * 3 >> 2, true);
                return;
            case 4: // 滑动动画模式
                // Ease that arrives exactly after glideSteps frames. With n steps left, it moves
                // 1/n of the remaining distance, without the speed limit. At zero it lands on the
                // target and switches to mode 2.
                if (glideSteps == 0) {
                    scrollX2 = targetX;
                    scrollY2 = targetY;
                    cameraMode = 2;
                    return;
                }
                focusX = 0;
                focusY = 0;
                setCamera((targetX + scrollX2 * (glideSteps - 1)) / glideSteps,
                        (targetY + scrollY2 * (glideSteps - 1)) / glideSteps, false);
                glideSteps--;
                return;
            case 5: // 双目标跟踪
                if (player == null) return;
                if (currentMode == 1 && targetUnit != null && targetUnit.isActive()) {
                    // Centres on the midpoint between the player and the target unit.
                    focusX = player.x + targetUnit.x >> 1;
                    focusY = player.y + targetUnit.y >> 1;
                    Sprite2 sheet = sprites[player.spriteSet];
                    int action = player.action;
                    if (action <= 0) action = 4;
                    // Non-positive actions fall back to action 4. Rendering one frame fills
                    // Sprite2.bounds, and bounds[1] is then used for the vertical focus when the
                    // player is above the target.
                    short part = sheet.partStart[action];
                    sheet.renderToBuffer(sheet.partElement[part] & 0x0FF,
                            player.x, player.y, player.transform);
                    int[] bounds = Sprite2.bounds;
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
                setCamera(targetX + scrollX2 * 3 >> 2,
                        targetY + scrollY2 * 3 >> 2, true);
                return;
            case 6: // 跟随玩家（偏上）
                // Unlike modes 0 and 5, this mode has no player null check.
                focusX = player.x;
                focusY = player.y - 35;
                setTargetView(focusX - Metrics.viewWidth / 2, focusY - Metrics.viewHeight / 2);
                setCamera(targetX + scrollX2 * 7 >> 3,
                        targetY + scrollY2 * 7 >> 3, true);
                return;
            default:
                break;
        }
    }

    // ---- 精灵初始化/释放 ----

    /** 分配精灵表 */
    private static void initActors() {
        // There is a fixed capacity of 400 sprites. The counters restart at zero.
        actors = new Sprite[400];
        spriteCount = 0;
        liveCount = 0;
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
        liveCount = 0;
        firstScripted = 0;
        eventCount = 0;
    }

}
