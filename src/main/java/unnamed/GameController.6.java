package unnamed;

// Key and menu input handling for the current screen, with small helpers that support it.
// The other members it calls are declared with the rest of the class.
public final class GameController implements Tickable, ScriptHost, LayoutConstants {
    private static boolean paused = false;
    static int frameFlags;
    private static int pauseTimer;
    private static int screenState;
    private static int format;
    private static boolean levelComplete = false;
    private static Display2 activeMenu;
    private static Painter canvas;
    private static boolean dirty;
    /**
     * One row more than the screen height rounded up to whole 40-pixel cells. A height of 320
     * gives 8 + 1 = 9.
     */
    private static int cellRows = (Config.screenHeight + 40 - 1) / 40 + 1;
    private static int cursorX2;
    private static int cursorY;
    private static int frameCount3;
    private static int frameCounter = 0;
    private static int hoverIndex;
    static Actor player;
    static Actor targetUnit;
    static Actor cursorSprite;
    static Actor bankParty;
    static int flags2;
    private static int pendingMenu;
    /**
     * Per side, index side * 3 is the hit marker. Only side 0 and side 1 fit in six entries.
     */
    private static short[] hitFlags = new short[6];
    /**
     * Indexed by item id. Id 40 is never stored here, because addItem sends it to itemCount and
     * barMaxWidth, the balance spent when editing stats.
     */
    static byte[] itemCounts = new byte[41];
    private static int barMaxWidth = 0;
    private static int cursorRow;
    private static int listPageCount;
    private static int leftCursor;
    private static int leftLimit;
    private static int altListPage;
    private static int rightLimit;
    private static int dialogMode;
    private static int dialogStage;
    private static int upKeyMask;
    private static int downKeyMask;
    /**
     * -25 is the rest position of the sliding banner, and the case 12 slide returns it there.
     */
    private static int scrollY = -25;
    private static int waitTicks = 0;
    private static int scrollOffset2 = 0;
    static int menuIndex2 = 0;
    private static int fillCurrent = 0;
    private static int fillTarget = 0;
    private static int fillStep = 8;
    public static int[] gateFlags = null;
    public static int clickCount = 0;
    private static boolean hideIcons = false;
    private static final int KEY_MENU = 282;
    private static final int KEY_LEFT = 276;
    private static final int KEY_RIGHT = 277;
    private static final int KEY_UP = 291;
    private static final int KEY_FILTER = 32;
    private static int keyIndex;
    /**
     * keyIndex selects from this array, so the order of the entries fixes which action each index
     * runs.
     */
    private static short[] keyCodes = {KEY_MENU, KEY_LEFT, KEY_RIGHT, KEY_UP};
    private static int menuPage;
    private static int choiceIndex;
    private static int choiceCount;
    private static int[] availableIds;
    private static int slotLimit;
    private static boolean[] flags;
    private static int checkedCount;
    private static int choiceScroll;
    private static int pageOffset;
    private static int innerScroll = 0;
    /**
     * -1 marks the first detail line as unset, and every close of the detail view resets it to
     * this.
     */
    private static int firstLine = -1;
    private static int innerScrollMax = 0;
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
    private static int animTick1;
    private static int animTick2;
    private static boolean compactLayout = false;
    private static int inputTimer = 0;
    /**
     * Each row holds two ids that are not read here, then the item given, then (amount, item id)
     * pairs. Row 0 gives item 2 for 1 of 20, 2 of 16, 2 of 11, 1 of 19 and 1 of 9. Every row needs
     * an odd length so that each pair is complete.
     */
    private static int[][] choiceTable = {{461, 498, 2, 1, 20, 2, 16, 2, 11, 1, 19, 1, 9}, {462, 499, 3, 1, 19, 2, 10},
            {463, 500, 4, 1, 12, 1, 17, 1, 13}, {464, 501, 5, 1, 18, 1, 11, 1, 14, 1, 15}};
    private static int stackDepth;
    /**
     * The dialog stack holds four entries, so stackDepth must stay between 0 and 3.
     */
    private static int[] dialogKinds = new int[4];
    private static int[] dialogChoices = new int[4];
    static Tile[] sprites;
    private static short[][] gateRanges;
    private static int currentLevel;
    private static short[] tileData;
    private static byte[] mapData;
    static int gateOrigin;
    private static byte[] blockedMask;
    public static ActionVm camera;
    public static int cursorTarget;
    public static int dragStartX;
    public static int dragEndX;
    private static int compatVersion;
    static int currentMode;
    static int idleTicks;
    private static int eventType;
    private static int eventTarget;
    static int pairCount;
    private static int attackCounter;
    public static int bankSelector;
    private static boolean isAnimating;
    private static int itemCount;
    public static int doneMask;
    private static int actionFlag;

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
                                if (hasFrameFlag(upKeyMask)) {
                                    setSelection(1);
                                    frameFlags &= ~upKeyMask;
                                    // At the last row, moving on calls updateState instead of
                                    // moving the cursor.
                                    if (cursorRow < listPageCount - 1) {
                                        cursorRow++;
                                    } else {
                                        updateState();
                                    }
                                } else if (hasFrameFlag(downKeyMask)) {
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
                            if (hasFrameFlag(upKeyMask)) {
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
                            } else if (hasFrameFlag(downKeyMask)) {
                                setSelection(0);
                                frameFlags &= ~downKeyMask;
                                if (dialogStage != 1 || cursorRow < listPageCount - 1) {
                                    if (cursorRow > 0) {
                                        cursorRow--;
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
                        // While 33283 is held, the tab moves back if 513 is also held and forward
                        // if not.
                        if (isHeld(33283)) {
                            advanceTab(isHeld(513) ? -1 : 1);
                        } else if (wasPressed(8912960)) {
                            clearFlagBit(3);
                            // Closing restores screen bit 2 only when pendingMenu is 13. A player
                            // whose attribute 2 is 18 is switched to action 7.
                            if (pendingMenu == 13) {
                                setFlagBit(2);
                            }
                            hideIcons = false;
                            if (player.attributes[2] == 18) {
                                player.setAction(7);
                                clearFlagBit(0);
                            }
                            isAnimating = false;
                        } else if (wasPressed(KEY_FILTER) || hasFrameFlag(4112)) {
                            clearInputState(0);
                            // keyIndex must be 0 to 3, the length of keyCodes.
                            switch (keyCodes[keyIndex]) {
                                case KEY_MENU:
                                    clearFlagBit(3);
                                    if (pendingMenu == 13) {
                                        setFlagBit(2);
                                    }
                                    hideIcons = false;
                                    if (player.attributes[2] == 18) {
                                        player.setAction(7);
                                        clearFlagBit(0);
                                    }
                                    isAnimating = false;
                                    break;
                                case KEY_LEFT:
                                    clearFlagBit(3);
                                    setFlagBit(6);
                                    break;
                                case KEY_RIGHT:
                                    clearFlagBit(3);
                                    setFlagBit(5);
                                    showHelpText();
                                    break;
                                case KEY_UP:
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
                                                if (player.attributes[2] == 18) {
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
                                                            if (player.attributes[2] == 18) {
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
                                                if (player.attributes[2] == 18) {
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
                                                        if (targetUnit != null && targetUnit.kind == 12) {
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
                                                if (player.attributes[2] == 18) {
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
                        handleScrollInput();
                        break;
                    case 6:
                        if (isHeld(8912960)) {
                            // The store is accessed before the screen bit is cleared and bit 3 is
                            // set.
                            accessStore(0, true);
                            clearInputState(0);
                            attackCounter = 0;
                            clearFlagBit(6);
                            setFlagBit(3);
                        }
                        handleMenuInput();
                        break;
                    case 7:
                        if (isHeld(KEY_FILTER) || isHeld(8912960)) {
                            actionFlag = 0;
                            clearInputState(0);
                            attackCounter = 0;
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
                            attackCounter = 0;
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
                        if (hasFrameFlag(4144)) {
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
                        handleListInput();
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
    private static void transferHitFlags(SaveBuffer stream, boolean write) {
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
                    setPressedBit((short) 15);
                }
            } else if (itemId == 34 && (doneMask & 0x10000) == 0) {
                setPressedBit((short) 16);
            }
            if (isFlagActive(2097152)) {
                activateFlag(2097152, 604, 0);
            }
        }
    }

    /**
     * -1 maps to Integer.MIN_VALUE, which no real frame uses. Ids not listed, including 0, 9 and
     * 11, share frame 14, as do 10, 13 and 22.
     */
    private static int itemFrameIndex(int itemId) {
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
    private static int itemLabelId(int itemId) {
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
}
