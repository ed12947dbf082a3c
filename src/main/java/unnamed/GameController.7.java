package unnamed;

public final class GameController implements Tickable, ScriptHost, LayoutConstants {
    private static boolean paused = false;
    private static boolean levelComplete = false;
    private static Display2 activeMenu;
    private static Painter canvas;
    private static boolean dirty;
    /**
     * One page per 40 px of view height, rounded up, plus one. A view height of 320 gives 8 + 1 =
     * 9.
     */
    private static int pageCount = (Config.viewHeight + 40 - 1) / 40 + 1;
    static int cameraY;
    private static int firstTileY;
    private static int frameCount3;
    private static int frameCounter = 0;
    private static int hoverIndex;
    private static int animPhase;
    static Sprite player;
    static Sprite targetUnit;
    static Sprite cursorSprite;
    static Sprite bankParty;
    private static int[] cooldowns = new int[4];
    private static int activeSlot = -1;
    private static Item textBuffer = new Item();
    private static short[] frameSpeeds;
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
    private static int transitionMode = 0;
    private static Item tooltipBuffer = null;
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
    private static int difficulty = 31;
    static int menuIndex2 = 0;
    private static int fillCurrent = 0;
    public static final short[] iconIds = {384, 386, 387, 383, 385, 389, 388, 390, 391, 392, 393, 394, 395, 396, 398, 399,
            400, 401, 402, 403, 404, 405, 406, 534, 455, 456, 458, 459, 535};
    public static int[] gateFlags = null;
    public static int clickCount = 0;
    public static int activeFlags3;
    private static int keyIndex;
    private static short[] keyCodes = {282, 276, 277, 291};
    private static int menuPage;
    private static int choiceIndex;
    private static int choiceCount;
    private static int[] availableIds;
    private static int slotLimit;
    private static boolean[] flags;
    private static int selectionMode;
    private static int centerX;
    private static int drawY;
    private static int choiceScroll;
    private static int pageOffset;
    private static int scrollOffset = 0;
    private static int negWidth = 0;
    private static int scrollOffsetAlt = 0;
    static int cameraX2;
    private static boolean canAdvance;
    private static boolean flagC;
    private static boolean effectsEnabled;
    private static boolean confirmFlag;
    private static int lineHeight;
    private static boolean resetPending = false;
    private static int inputTimer = 0;
    static int[] pathCosts = new int[4];
    public static Object backBuffer;
    private static Object dataObjectB;
    private static Object normalImage;
    static Sprite2[] sprites;
    private static int currentLevel;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragEndY;
    public static int panelY;
    static int currentMode;
    static boolean autoScroll;
    static boolean mapLoaded;
    static int cursor;
    static int activeFlags;
    static int fadeStep;
    private static int stateTicks;
    private static int animationFrame;
    private static int slideDirection;
    private static int slideOffset;
    private static int gridStep;
    private static int gridCount;
    private static int gridTop;

    private static void updateState() {
        setFlagBit(1);
        setScreen(activeSlot);
        // Acts only in dialog stage 1, where setSelection has recorded a command. transitionMode
        // was set by openPanel.
        if (dialogStage == 1) {
            switch (transitionMode) {
                case 1:
                    if (pendingCommand == 1) {
                        runCommand(2, resolveIndex(cursor), 1);
                        return;
                    }
                    runCommand(2, resolveIndex(cursor), 3);
                    return;
                case 2:
                    if (pendingCommand == 1) {
                        stopSound();
                        mapLoaded = true;
                        enterGate(currentLevel);
                        return;
                    }
                    showScreen(23);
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

    private static void show(Item item) {
        // Integer.MIN_VALUE asks for no value line.
        layoutPanel(item, 1, Integer.MIN_VALUE, 0);
    }

    static void openPanel(int id, int x, int y, int w, int newMode) {
        transitionMode = newMode;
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
        layoutPanel(item, x, y, w);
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
        setFlagBit(2);
        setScreen(1);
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
            int pages = (lineCount + listStep - 1) / listStep;
            listPageCount = pages;
            cursorRow = 0;
            dialogMode = 1;
            return;
        } else if (side == 0) {
            panelWidth = Viewport.panelWidth - 4;
            int iconWidth = 71;
            // 71 px is reserved for an icon only when the current selection has a sprite.
            if (getSpriteIndex(lastSpriteA) == Integer.MIN_VALUE) {
                iconWidth = 0;
            }
            panelWidth -= iconWidth;
            altTextBuffer = item;
        } else {
            panelWidth = Viewport.listWidth - 4;
            int iconWidth = 71;
            if (getSpriteIndex(altListSelection) == Integer.MIN_VALUE) {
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
        setScreen(12);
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
        if (currentMode == 1 || currentMode == 2) {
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
            setFlagBit(12);
            setFlagBit(2);
            setScreen(3);
        } else if (wasPressed(32)) {
            setFlagBit(12);
            setFlagBit(2);
            setScreen(4);
        } else if (heldItem != null && itemFlag != 0 && (player.flags & 0x100) == 0) {
            // The action repeats while the key is held, but only when the target is not kind 12
            // and the player is in none of states 3 to 7.
            if (isHeld(4112)
                    && targetUnit != null && targetUnit.kind != 12
                    && player.state != 3 && player.state != 6 && player.state != 4 && player.state != 5 && player.state != 7) {
                player.applyAction(selectedIcon);
            }
            if (wasPressed(128) && targetUnit != null && targetUnit.kind == 12 && targetUnit.state != 13) {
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
                Sprite2 waitBarSp = sprites[13];
                if (cursorY2 > Config.screenWidth) {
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
                Sprite2 spWaitBar = sprites[13];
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
        Sprite2 spBoard = sprites[2];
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
            Sprite2.setRenderer(painter);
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
                Sprite2 btns = sprites[13];
                Sprite2.setRenderer(painter);
                btns.drawFrame(frame, cursorY2, ButtonBar.y, 0);
            }
            if (heldItem != null && !autoScroll) {
                Sprite2 sprite = sprites[74];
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
                if ((activeFlags & 0x800) != 0 && fadeStep == 8) {
                    Sprite2 bat;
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
                if (itemFlag != 0 && ((activeFlags & 0x800) == 0 || fadeStep != 9 || stateTicks % 2 > 0)) {
                    // wrappedLines is non-null here because heldItem and itemFlag were both
                    // checked when it was wrapped above.
                    Assets.useBuffer(backBuffer);
                    // Draw the icon item.
                    Assets.drawItemPart(iconBuffer, wrappedLines, 1, wrappedLines[0], TextLayout.textHalfInset, TextLayout.textOffsetBottom - 3, 33);
                }
            }

            if ((activeFlags & 0x390000) != 0 && fadeStep == 2) {
                Sprite2 bat = sprites[2];
                Sprite2 spriteUI = sprites[74];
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

    private static boolean isBitSet(int bit) {
        if ((difficulty & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * State 1 is a press; any other state is a release. A press is ignored unless the key's bit is
     * set in difficulty, which defaults to 31 (keys 0 to 4).
     */
    static void handleKey(int key, int state, int priority) {
        if (state == 1) {
            if ((difficulty & 1 << key) == 0) {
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
                    handleKey(0, 2, 3);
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
                    handleKey(3, 2, 3);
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

    private static void advanceTab(int step) {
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
        Sprite2 sp = sprites[15];
        int frameHeight = sp.getFrameWidth(9);
        int halfHeight = sp.getFrameWidth(25);
        Sprite2.setRenderer(painter);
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
                        if (selectionMode != 3 && (i >= availableIds.length || hasStatusBit(availableIds[i]))) {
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
                (selectionMode == 1 && !flags[choiceIndex] ||
                        selectionMode == 2 ||
                        selectionMode == 3 && flags[choiceIndex])) {
            Item item = Assets.loadItem(431, null).concat(Assets.loadItem(637, null));
            int textY = Metrics2.extraOffset + 5;
            drawClipped(painter, item, Config.screenWidth >> 1, textY, 10, innerX, normalImage, 1);
        }
        if (effectsEnabled && hasFlag(choiceIndex)) {
            drawMoveList(painter);
        } else if (hasFlag(choiceIndex)) {
            drawSlots(painter, 3, 4);
        } else {
            drawSlots(painter, -1, 4);
        }
    }
}
