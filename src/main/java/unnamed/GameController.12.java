package unnamed;

import java.util.Random;

/**
 * Runs the game's gates (load, enter, save and leave) and executes the script commands that drive
 * actors, camera, dialogs and flags. All state is static, so only one game can be live at a time.
 */
public final class GameController implements Tickable, ScriptHost, LayoutConstants {
    private static boolean paused = false;
    private static int stepCount;
    private static int stepLimit;
    private static int transitionType;
    private static Scene currentScene;
    private static final String[] saveKeys = {"HPDH_OPTIONS", "HPDH_SAVE"};
    /**
     * Number of 40-pixel columns needed to cover the world, rounded up, plus one spare column. For
     * example, a world 250 wide gives (250 + 39) / 40 = 7, plus 1 = 8.
     */
    private static int columnCount = (Config.worldWidth + 40 - 1) / 40 + 1;
    static int cameraX;
    static int cameraY;
    private static int lastInput;
    private static int frameCounter = 0;
    private static int loadedCount;
    private static int loadedIndex;
    private static int pendingAction;
    private static byte[] keyBuffer = new byte[8];
    private static int eventIndex = 0;
    private static int focusX = 0;
    private static int focusY = 0;
    private static int glideSteps;
    static Sprite[] actors = null;
    static int spriteCount = 0;
    static int firstDynamic = 0;
    private static int dirtyCount = 0;
    private static short[] indexMap;
    private static int indexCount;
    private static Sprite[] layers = null;
    private static int layerCount = 0;
    static Sprite player;
    static Sprite targetUnit; // Current target unit
    static Sprite camera;
    static Sprite focusActor;
    private static int[] cooldowns = new int[4];
    static int flags2;
    private static short[] panelSlots = new short[6];
    private static int dialogId;
    private static short[] dialogLines;
    private static int altDialogId;
    private static short[] altDialogLines;
    private static int dialogMode;
    private static int keyPriority = 0;
    /**
     * All five low bits set, so keys 0 to 4 start enabled. Command 0x38 clears or sets single
     * bits.
     */
    private static int keyMask = 31;
    private static int fillTarget = 0;
    private static int fillStep = 8;
    public static int[] gateFlags = null;
    /**
     * Bit positions looked up in activeFlags3. gateFlags[i] receives the bit number itself when
     * that bit is set, otherwise -1.
     */
    public static final int[] flagBits2 = {0, 4, 2};
    public static int gateFlagIndex = 0;
    public static int activeFlags3;
    private static boolean autoLock = false;
    private static boolean compactLayout = false;
    private static int cursorX3 = 0;
    private static int cursorY3 = 0;
    static Random random = new Random();
    private static short[] frameTable;
    private static int[] gateBits;
    private static short[][] gateRanges;
    private static int currentLevel;
    private static int clearedGates;
    private static byte[][] gateTriggers;
    private static int startDoor;
    private static int currentCellIndex;
    private static int targetDoor;
    private static int targetCell;
    private static int targetEntry;
    private static short[] tileData;
    private static byte[] mapData;
    static int bankParty;
    private static byte[] overlayData;
    public static ActionVm app;
    public static int cursorAlt;
    private static byte[] saveBuffer;
    private static byte[][] cellStates;
    private static byte[] cellVisited;
    private static short entitySerial;
    private static byte[] edgeTable;
    private static int edgeTableLength;
    private static short animCount;
    private static short[] animData;
    public static int dragStartX;
    public static int panelY;
    private static int gameMode;
    static int currentMode;
    private static int gameSubState;
    static boolean autoScroll;
    private static short[] frameData;
    private static int[] scores;
    static int[] menuStart;
    static int[] menuIndex;
    private static int[] tableF;
    private static int[][] menuItems;
    private static int[] scoreTotals;
    private static int[][] scoreEntries;
    static int scoreEntryCount;
    private static int doneMask;
    private static int doneMaskMisc;
    private static boolean ready;
    private static int eventCount;
    private static int itemCount;
    private static int elapsedMillis;
    public static int bonusPoints;
    private static short pendingShort;
    public static int pressedMask;

    /**
     * Resets per-gate state and loads the gate's scripts and tables. frameTable holds nine shorts
     * per level (gateBase = level * 9), and -1 in a slot means that slot has nothing to load.
     * Returns gateBase, or -1 if any step throws.
     */
    private static int loadGate(int level) {
        clearHitFlags();
        flags2 = 0;
        player = null;
        targetUnit = null;
        camera = null;
        focusActor = null;
        currentMode = 0;
        gameSubState = 0;
        // MIN_VALUE means no cell is current yet. It must not match a real trigger index in
        // openGate.
        currentCellIndex = Integer.MIN_VALUE;
        activeFlags3 = gateBits[level];
        dragStartX = Integer.MIN_VALUE;
        autoLock = false;
        keyMask = 31;
        currentLevel = level;
        if (gateFlags == null) {
            gateFlags = new int[3];
            gateFlagIndex = 0;
            fillArray(gateFlags, -1);
        }
        // Gate flags are rebuilt only in mode 1 or on level 0; otherwise the values from the
        // previous gate carry over. For example, activeFlags3 = 0b10100 gives {-1, 4, 2}.
        if (gameMode == 1 || currentLevel == 0) {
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
                frameData = new short[dvs.getLength() >> 1];
                for (int v = 0; v < frameData.length; v++) {
                    frameData[v] = dvs.nextShort();
                }
                dvs.close();
                scores = new int[3];
                menuStart = new int[3];
                menuIndex = new int[3];
                tableF = new int[3];
                menuItems = new int[3][];
                scoreTotals = new int[3];
                // Five rows, which caps how many entries command 23 can add before setupScores or
                // a later reset.
                scoreEntries = new int[5][2];
                setupScores();
            }
            short spawnId;
            if ((spawnId = frameTable[gateBase + 8]) != -1) {
                Game.getWorld(spawnId);
            }
            short initId;
            // Unlike the other slots, 0 also counts as no init script here. The script runs at
            // once, before the gate finishes loading.
            if ((initId = frameTable[gateBase + 4]) > 0) {
                startEntityAction(initId, 0, 0);
                app.run();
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
        eventCount = 0;
        itemCount = 0;
        elapsedMillis = 0;
        bonusPoints = 0;
        pendingShort = 0;
        int gateBase = loadGate(level);
        initList(frameTable[gateBase + 5], frameTable[gateBase + 6]);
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
        if (gameMode == 0) {
            accessStore(1, false);
        } else {
            transferSnapshot(false);
        }
        openGate(startDoor, false);
    }

    /**
     * Serialises the current cell into cellStates. The actor table is permuted for writing and
     * restored afterwards, so callers see it unchanged.
     */
    private static void saveGameState(boolean temporary) {
        int relocated = 0;
        Sprite[] actorsSaved = new Sprite[400];
        for (int i = 0; i < 400; i++) {
            actorsSaved[i] = actors[i];
        }
        // Move persistent actors to their saved slots; those without a slot go to the end of the table
        for (int i = 0; i < spriteCount; i++) {
            Sprite v3;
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
        (vos = new DataStream()).setBuffer(saveBuffer);
        if (temporary) {
            // Only temporary saves mark the cell as visited, and the mark is set before the data
            // is written.
            cellVisited[currentCellIndex] = 1;
        }
        // One record per serial up to entitySerial. A -1 byte marks a slot with no persistent
        // actor so positions stay aligned on reload.
        for (int i = 0; i < entitySerial; i++) {
            Sprite v3;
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
        if (cellStates[currentCellIndex] == null || cellStates[currentCellIndex].length != vos.position) {
            cellStates[currentCellIndex] = new byte[vos.position];
        }
        System.arraycopy(vos.buffer, 0, cellStates[currentCellIndex], 0, vos.position);
        vos.release();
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
        overlayData = null;
        System.gc();
        for (int i = 0; i < spriteCount; i++) {
            actors[i] = null;
        }
        System.gc();
        indexMap = new short[50];
        spriteCount = 0;
        firstDynamic = 0;
        dirtyCount = 0;
        indexCount = 0;
        eventIndex = 0;
        loadedCount = 0;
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
            transitionType = 13;
            beginTransition(true, 12);
            return;
        }
        int base = targetDoor * 3;
        byte cellId = current[base + 1];
        byte entry = current[base + 2];
        targetCell = cellId;
        targetEntry = entry;
        transitionType = 13;
        // Mode 3 survives a gate change; every other mode is reset to 0.
        if (currentMode != 3) {
            currentMode = 0;
            gameSubState = 0;
        }
        if (player != null) {
            player.setState(0);
        }
        setSelection(-1, 0);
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
        app.loadScript(b);
    }

    /**
     * Passes a single argument. The result is always 0.
     */
    public static int triggerEvent(int id, int value) {
        int[] args;
        (args = new int[1])[0] = value;
        app.callEvent(id, args, 1);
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
        app.callEvent(id, args, 4);
        return 0;
    }

    @Override
    public final void processCommand(int opcode, ActionVm vm) {
        switch (opcode) {
            case 1: {
                int v1 = vm.readShort();
                int v2 = vm.readShort();
                int v3 = vm.readShort();
                Sprite v7 = findEntity(v1);
                v7.moveTo(v2, v3);
                break;
            }
            case 2: {
                int v8 = vm.readShort();
                Sprite v3 = findEntity(v8);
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
                Sprite followed = findEntity(v2);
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
                Sprite v7;
                if ((v7 = findEntity(v1)) != null) {
                    v7.flags |= v2;
                }
                break;
            }
            case 5: {
                int v1 = vm.readShort();
                int v2 = vm.readShort();
                Sprite v7;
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
                Sprite v7 = findEntity(v8);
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
                panelSlots[base] = 1;
                panelSlots[base + 1] = (short) first;
                panelSlots[base + 2] = (short) second;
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
                    // Room for five followers; a sixth would overflow the array.
                    layers = new Sprite[5];
                    Sprite v6;
                    for (int i = firstDynamic; i < spriteCount; i++) {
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
                    dialogId = v1;
                    if (dialogLines != null) dialogLines[0] = 0;
                }
                if (v2 == 2) {
                    altDialogId = v1;
                    if (altDialogLines != null) altDialogLines[0] = 0;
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
                Sprite v6 = createActor(13);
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
                if (gameMode == 0) {
                    // Cleared-gate and pressed bits are recorded only in mode 0.
                    clearedGates |= 1 << currentLevel;
                    if ((pressedMask & 1 << currentLevel) == 0) {
                        setPressedBit((short) currentLevel);
                    }
                }
                cursorX3 = 0;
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
                pushMenuItem(1, vm.readShort(), vm.readShort());
                break;
            case 21:
                pushMenuItem(0, vm.readShort(), vm.readShort());
                break;
            case 22:
                pushMenuItem(2, vm.readShort(), vm.readShort());
                break;
            case 23: {
                int v1 = vm.readShort();
                int v2 = vm.readShort();
                scoreEntries[scoreEntryCount][0] = v1;
                scoreEntries[scoreEntryCount][1] = v2;
                scoreEntryCount++;
                break;
            }
            case 24: {
                int v1 = vm.readShort();
                int v2 = vm.readShort();
                int v3 = vm.readShort();
                Sprite v6 = new Sprite(19);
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
                activateFlag(f, pB, pC);
                break;
            }
            case 26: {
                int stopFlag = vm.readShort();
                // Second operand is unused but must be consumed.
                vm.readShort();
                deactivateFlagPending(1 << stopFlag);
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
                Sprite v7;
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
                initList(-1, g);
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
                Sprite v3 = findEntity(v1);
                Sprite v5 = findEntity(v2);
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
                frameCounter = 4;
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
                Sprite v4 = findEntity(v1);
                Sprite v5 = findEntity(v2);
                Sprite v6v = findEntity(v3);
                v6v.link(v4, v5);
                break;
            }
            case 45:
                setMode(vm.readShort());
                break;
            case 46: {
                int g = vm.readShort();
                int eff = vm.readShort();
                Sprite v5 = findEntity(g);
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
                setPressedBit((short) vm.readShort());
                break;
            case 49: {
                int v2 = 1 << vm.readShort();
                // A bit already present in doneMaskMisc is never added to doneMask.
                if ((doneMaskMisc & v2) == 0) {
                    doneMask |= v2;
                }
                break;
            }
            case 50: {
                int v2 = 1 << vm.readShort();
                doneMask &= ~v2;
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
                    frameCounter = 6;
                } else {
                    autoScroll = false;
                    frameCounter = 0;
                }
                break;
            }
            case 53: {
                // The cell is saved before it is persisted, so the store or snapshot sees current
                // state.
                saveGameState(true);
                if (gameMode == 0) {
                    accessStore(1, true);
                } else {
                    transferSnapshot(true);
                }
                Sprite priceTag = createActor(13);
                int px = (cameraX + Config.screenWidth) >> 1;
                int py = (cameraY + Config.screenHeight) >> 1;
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
                Sprite v3 = findEntity(v1);
                Sprite v4 = findEntity(v2);
                if (v3 != null && v4 != null) {
                    if (v3.type == 9) {
                        v3.setBehavior(1);
                        v3.follow(v4);
                    } else if (v3.type == 0) {
                        v3.faceTowards(v4.x, v4.y);
                        v3.setState(0);
                        if (currentMode != 1 && currentMode != 2) {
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
                if (vm.readByte() > 0) autoLock = true;
                else autoLock = false;
                break;
            case 0x38: {
                int sB = vm.readByte();

                int sC = vm.readByte();
                // Non-zero disables key sB in keyMask and handles it right away at the current
                // priority; zero re-enables it.
                if (sC > 0) {
                    keyMask &= ~(1 << sB);
                    handleKey(sB, 2, keyPriority);
                } else {
                    keyMask |= 1 << sB;
                }
            }
            break;
            default:
                break;
        }
    }
}
