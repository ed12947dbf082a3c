package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class GameController implements Tickable, ScriptHost, LayoutConstants {
    private static boolean sceneReady = false;
    private static int frameCounter;
    /**
     * Ceiling of screenWidth / 40 plus one. For example, a width of 176 gives 6.
     */
    private static int visibleColumns = (Metrics.screenWidth + 40 - 1) / 40 + 1;
    static int cameraX;
    static int cameraY;
    private static boolean paused;
    private static int menuState;
    private static int menuCursor;
    private static int menuScroll = 0;
    private static int scrollX;
    private static int scrollY;
    private static int[] blockedRects = new int[32];
    private static Sprite activeSprite;
    static Sprite[] actors = null;
    static int spriteCount = 0;
    static int actorCursor = 0;
    static Sprite player;
    static Sprite selectedNpc;
    private static Item textBuffer = new Item();
    public static final short[] animFrames = {460, 465, 461, 462, 463, 464, 466, 466, 466, 467, 468, 469, 470, 471, 472,
            473, 474, 475, 476, 477, 478, 479, 480, 481, 482, 483, 484, 485, 486, 487, 488, 489, 490, 491, 492, 350,
            493, 494, 495, 496, 316};
    /**
     * itemEnabled, animFrames, frameIds and itemCounts all have 41 entries indexed together.
     */
    private static boolean[] itemEnabled = {true, true, true, true, true, false, true, true, true, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    private static short[] frameIds = {497, 502, 498, 499, 500, 501, 503, 503, 503, 504, 505, 506, 507, 508, 509, 510,
            511, 512, 513, 514, 515, 516, 517, 518, 519, 520, 521, 522, 523, 524, 525, 526, 490, 527, 528, 529, 530,
            531, 532, 533, 316};
    static byte[] itemCounts = new byte[41];
    private static Item altTextBuffer = new Item();
    public static final short[] iconIds = {384, 386, 387, 383, 385, 389, 388, 390, 391, 392, 393, 394, 395, 396, 398,
            399, 400, 401, 402, 403, 404, 405, 406, 534, 455, 456, 458, 459, 535};
    static int health;
    private static int stackDepth;
    private static boolean dialogClosing;
    private static int[] dialogKinds = new int[4];
    private static int[] dialogChoices = new int[4];
    private static int[] lineRow = new int[Metrics.lineBufferSize];
    static int[] pathCosts = new int[4];
    private static int[] dataTable = new int[91];
    private static int[][] angleTable = {null, null, {10000}, null, {4142, 10000, 24142}, null,
            {2679, 5773, 10000, 17320, 37320}};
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
    private static int[] hitBox;
    public static int hitIndex;
    static Sprite2[] sprites;
    private static int pendingScene;
    private static int coinCount;
    static int mapPixelWidth;
    static int gateOrigin;
    private static byte[] blockedMask;
    private static int blockedStride;
    private static int compatVersion;
    public static int buildMode;
    public static int doneMask;
    private static final Component adStore;

    /**
     * Menu commands push a dialog level with a pre-increment. dialogKinds has four slots, so the
     * depth can reach 3.
     */
    private static void handleCommand(int command) {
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
                if (!dialogClosing && !isToggleClear(dialogChoices[stackDepth])) {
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

                    notifyEvent(Assets.getText(303, null).withArg(version), Layout2.textX, Layout2.textY);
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
        Sprite2 sprite = sprites[0];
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

        setRect(hitBox = pathCosts, tileX * 10, tileY * 10, 10, 10);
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
            if ((actors[index].flags & 0x80) == 0 && matchesObjectType(actors[index], kind) && (bounds = actors[index].getBounds()) != null && x >= bounds[0]
                    && x < bounds[2] && y >= bounds[1] && y < bounds[3]) {
                hitBox = bounds;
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
                    hitBox = bounds;
                    hitIndex = index;
                    return true;
                }
            }
        }

        return false;
    }
}
