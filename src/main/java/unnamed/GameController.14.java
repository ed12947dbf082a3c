package unnamed;

public final class GameController implements Tickable, ScriptHost, LayoutConstants {

    private static boolean paused = false;
    private static int pauseTimer;
    private static int screenState;
    private static int frameCount2;
    private static int frameCount3;
    private static int lastCursorX;
    private static final String[] saveKeys = {"HPDH_OPTIONS", "HPDH_SAVE"};
    static int cameraX, cameraY;  // viewport scroll offset
    private static int hoverIndex;
    private static int frameCounter = 0;
    private static int lastCursorY;
    private static int[] blockedRects = new int[32];
    private static Actor activeSprite;
    static Actor[] actors = null;
    static int spriteCount = 0;
    private static int firstScripted = 0;
    static Actor player;
    static Actor targetUnit;
    static Actor cursorSprite;
    static Actor bankParty;
    private static int[] cooldowns = new int[4];
    public static final short[] animFrames = {460, 465, 461, 462, 463, 464, 466, 466, 466, 467, 468, 469, 470, 471, 472, 473,
            474, 475, 476, 477, 478, 479, 480, 481, 482, 483, 484, 485, 486, 487, 488, 489, 490, 491, 492, 350, 493,
            494, 495, 496, 316};
    static byte[] itemCounts = new byte[41];
    private static boolean toggled = false;
    public static final short[] iconIds = {384, 386, 387, 383, 385, 389, 388, 390, 391, 392, 393, 394, 395, 396, 398, 399,
            400, 401, 402, 403, 404, 405, 406, 534, 455, 456, 458, 459, 535};
    public static int clickCount = 0;
    public static int activeFlags3;
    private static short[] keyCodes = {282, 276, 277, 291};
    static int frameCount;
    static int[] pathCosts = new int[4];
    public static Object backBuffer;
    static Tile[] sprites;
    private static int currentLevel;
    private static byte[][] gateTriggers;
    private static int currentCellIndex;
    static int mapPixelWidth;
    static int gateOrigin;
    private static byte[] blockedMask;
    private static int blockedStride;
    private static int lastSelect;
    private static byte[][] cacheBlocks;
    private static byte[] cacheAges;
    private static byte[] edgeTable;
    private static int edgeTableLength;
    private static short animCount;
    private static short[] animData;
    public static int hitKey;
    private static int hitOffset;
    public static int targetX;
    public static int targetY;
    private static int maxNodes;
    private static short[] queueData;
    private static byte[] visitedBits;
    private static int queueLength;
    public static short[] pathRoute;
    static int gameMode;
    private static int gameSubState;
    static int modeTicks;
    private static short[] frameData;
    static int[] menuIndex;
    static int[] menuValue;
    private static int[] itemTypes;
    private static int[][] itemParams;
    private static int eventType;
    private static int eventTarget;
    private static int eventAux;
    private static int[][] pairTable;
    private static boolean isAnimating;
    private static int actionCounter;

    public static void drawSelection() {
        Actor mainShape = createActor(11);
        Tile tile = sprites[player.sheet];
        int anim = player.anim;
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
            if (targetUnit.kind != 31 && targetUnit.kind != 32) {
                if (targetUnit.kind == 35) {
                    endHeight = 0;
                    if (targetUnit.args[2] == 2) {
                        Tile targetTile = sprites[targetUnit.sheet];
                        int targetAnim = targetUnit.anim;
                        int targetFrame = targetUnit.frame;
                        int targetFrameIndex = targetTile.frameOf(targetAnim, targetFrame);
                        int[] targetAnchor = sprites[targetUnit.sheet].anchorOf(targetFrameIndex, targetUnit.x, targetUnit.y);
                        player.vars[4] = targetAnchor[0];
                        player.vars[5] = targetAnchor[1];
                    }
                } else if (targetUnit.kind == 12 && targetUnit.action == 10) {
                    endHeight = 0;
                }
            } else {
                endHeight = 0;
            }
        }

        // Shape 13 adds two side shots, offset to either side of the aim point
        if (shape == 13 && frameCount >= 500) {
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

        if (targetUnit != null && targetUnit.kind == 12) {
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
        hitKey = Integer.MIN_VALUE;
        hitOffset = Integer.MIN_VALUE;
        // animData holds records of four shorts: key, goal room, x, y. For example, animCount 3
        // means the scan covers offsets 0, 4 and 8.
        int end = animCount << 2;

        for (int offset = 0; offset < end; offset += 4) {
            if (animData[offset] == key) {
                hitKey = key;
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
        targetX = Integer.MIN_VALUE;
        targetY = Integer.MIN_VALUE;
        pathRoute = null;
    }

    private static void computePath() {
        if (targetX == Integer.MIN_VALUE || targetY == Integer.MIN_VALUE) {
            if (currentCellIndex != Integer.MIN_VALUE) {
                targetX = Integer.MIN_VALUE;
                targetY = Integer.MIN_VALUE;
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
                                // The first step is reached through a kind-7 actor with attribs[4]
                                // == 2011 whose vars[0] names the next room. The target is the
                                // centre of its rectangle, e.g. x 100 with width 40 gives targetX
                                // 120.
                                if (actor.kind == 7 && actor.attribs[4] == 2011 && actor.vars[0] == firstStep) {
                                    targetX = actor.x + (actor.attribs[1] >> 1);
                                    targetY = actor.y + (actor.attribs[2] >> 1);
                                    break;
                                }
                            }
                        }
                    } else {
                        // In the same room, the record's own x and y are used as the target.
                        targetX = animData[hitOffset + 2];
                        targetY = animData[hitOffset + 3];
                    }

                    pathRoute = null;
                    pathRoute = findShortestPath(player.x, player.y, targetX, targetY);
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
            if (player.action == 6 || player.action == 3) {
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
                setHudLayout(3, 2, 3);
                break;
            case 1:
                gameSubState = gameMode;
                setHudLayout(2, 2, 2);
                player.flags &= ~0x400;
                break;
            case 2:
                setHudLayout(2, 2, 2);
                player.flags &= ~0x400;
                player.resetTracking(true, false);
                break;
            case 3:
                gameSubState = gameMode;
                player.flags = player.flags | 0x400;
                setHudLayout(3, 1, 3);
                break;
        }
    }

    private static void enterIdle() {
        setState(1);
        frameCounter = 5;
    }

    public static void stopMode() {
        setMode(0);
        // frameCounter keeps the value 2 through a stop, and any other value is cleared.
        if (frameCounter != 2) {
            frameCounter = 0;
        }
    }

    private static void clearPathData() {
        frameData = null;
        pairTable = null;
    }

    /**
     * Node layout in frameData is +0 id, +1 status, +3 offset to its blocks, +4 offset to the
     * first child, and +8 offset to the next sibling (0 means none). Only statuses 1 and 2 are
     * updated: the status becomes 2 when every child has status 2 or 3, and 1 otherwise. The
     * method returns false when there are no children or the status is neither.
     */
    private static boolean resolveNode(int nodeOffset) {
        short childSize = frameData[nodeOffset + 4];
        if (childSize == 0) {
            return false;
        } else {
            int childStart = nodeOffset + childSize;
            short status = frameData[nodeOffset + 1];
            if (status == 1 || status == 2) {
                status = frameData[childStart + 1];
                if (status == 2 || status == 3) {
                    do {
                        if (frameData[childStart + 8] == 0) {
                            status = 2;
                            frameData[nodeOffset + 1] = status;
                            return true;
                        }

                        childStart += frameData[childStart + 8];
                        status = frameData[childStart + 1];
                    } while (status == 2 || status == 3);

                    status = 1;
                } else {
                    status = 1;
                }

                frameData[nodeOffset + 1] = status;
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
            if (targetId == frameData[nodeOff] && frameData[nodeOff + 1] != valType) {
                frameData[nodeOff + 1] = (short) valType;
                short childSize = frameData[nodeOff + 4];
                short nextOff = frameData[nodeOff + 8];
                int maxChild = nextOff == 0 ? valData : nodeOff + nextOff;
                int adjMax = childSize == 0 ? maxChild : nodeOff + childSize;
                int blockEnd;

                // Blocks are laid out as a type, a size (0 means up to the limit), and then
                // triples. Only blocks whose type equals the new status run, and only entries with
                // opcode 3 send a variable.
                for (int block = nodeOff + frameData[nodeOff + 3]; block < adjMax; block = blockEnd) {
                    short blockSize = frameData[block + 1];
                    blockEnd = blockSize == 0 ? adjMax : block + blockSize;
                    if (frameData[block] == valType) {
                        for (int entry = block + 2; entry < blockEnd; entry += 3) {
                            if (frameData[entry] == 3) {
                                sendVar(frameData[entry + 1], frameData[entry + 2]);
                            }
                        }
                    }
                }

                resolveNode(nodeOff);
                return true;
            }

            // Check children, then move on to the next sibling
            short nextOff = frameData[nodeOff + 8];
            short childSize = frameData[nodeOff + 4];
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
            if (menuIndex[slot] != -1 && menuValue[slot] == 1 && result == Integer.MIN_VALUE) {
                int type = itemTypes[slot];
                int status = menuValue[slot];
                int[] params = itemParams[slot];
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
            if (menuIndex[slot] != -1 && menuValue[slot] == 1) {
                int type = itemTypes[slot];
                int status = menuValue[slot];
                int[] params = itemParams[slot];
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
}
