package unnamed;

public final class GameController implements Tickable, ScriptHost, LayoutConstants {
    private static boolean initialized = false;
    static int messageTimer;
    private static int tick;
    private static int gameMode;
    private static GameScreen screen;
    private static Painter mainPainter;
    private static boolean paused;
    private static final String[] recordStores = {"HPDH_OPTIONS", "HPDH_SAVE"};
    /**
     * This is the number of 40-pixel tiles needed to cover the map width, plus one for a view not
     * aligned to the grid. For example, a width of 240 gives 7 columns and a 280-pixel buffer.
     */
    private static int tileColumns = (Config.mapWidth + 40 - 1) / 40 + 1;
    private static int tileRows = (Config.mapHeight + 40 - 1) / 40 + 1;
    private static int bufferWidth = GameController.tileColumns * 40;
    private static int bufferHeight = GameController.tileRows * 40;
    static int cameraX;
    static int cameraY;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int loadStep = 0;
    private static int tileOffsetX;
    private static int tileOffsetY;
    private static byte[] flagBytes = new byte[8];
    static Sprite[] sprites = null;
    static int spriteCount = 0;
    static Sprite player;
    static Sprite companion;
    static int coins;
    private static short[] stats = new short[6];
    static int stage = 0;
    public static final int[] LEVEL_ORDER = {0, 4, 2};
    private static boolean slotOptionHidden = false;
    private static boolean[] unlocked;
    private static int textTop;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean upPressed;
    private static boolean downPressed;
    private static short[][] menuTexts = {{317, 279, 276, 277, 278, 280}, {281, 274, 319, 320},
            {321, 322, 323, 324, 325, 326, 327},
            {545, 546, 547, 548, 549, 550, 551, 552, 553, 554, 555, 556, 557, 558, 559, 560, 561, 562}};
    // Tangents scaled by 10000, indexed by the number of sectors per quadrant
    private static int[][] tangentTables = {null, null, {10000}, null, {4142, 10000, 24142}, null,
            {2679, 5773, 10000, 17320, 37320}};
    private static int saveSlot;
    private static Item slotText;
    public static Object normalFont;
    private static Object smallFont;
    private static Object selectedFont;
    private static int pendingSlot;
    static Tile[] tileSets;
    private static int resumeLevel;
    public static int levelScore;
    public static int levelTime;
    public static int levelKills;
    static boolean hintsSuppressed;
    private static short[] questData;
    private static int[] questOffsets;
    static int[] activeQuests;
    static int[] questStates;
    private static int[] questTypes;
    private static int[][] questParams;
    private static int animTick;
    private static int[][] records;
    static int recordCount;
    static int completedCount;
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
    private static int lineHeight;
    private static int pageLineCount;
    private static int linesPerPage;
    private static int pageTextWidth;
    private static int pageTop;
    private static int pageHeight;
    public static int hintEvents;
    private static boolean hintsEnabled;
    private static int enabledHints;
    private static int dismissedHints;
    static int activeHints;
    private static Sprite hintTarget;
    private static Sprite hintArrow;
    private static Item hintText;
    private static int hintStep;
    static int hintPage;
    private static int hintTimer;
    private static int hintScroll;
    private static boolean hintVisible;
    private static Item scrollText;
    private static short[] scrollLines;
    private static int scrollFirstLine;
    private static int scrollLineCount;
    private static int scrollVisibleLines;
    private static int optionCount;
    private static int optionsTop;
    private static int drawnOption;
    private static int pageArrowY;

    private static void setQuestStatus(int slot, int questId, int status) {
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
                            applyReward(arg1, arg2);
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
                    setStage(0);
                    stats[3] = 0;
                    break;
                }
                if (slot == 2) {
                    // Ending the slot 2 quest spawns a sprite 74 pixels above the player, counts
                    // one completion and moves to stage 1.
                    Sprite sprite = spawnSprite(13);
                    sprite.place(player.x, player.y - 74, 20, 316);
                    sprite.setMotion(-1, 1, 100);
                    addSprite(sprite);
                    startEffect(40, 100);
                    completedCount++;
                    setStage(1);
                }
                break;
            default:
                break;
        }
        updateQuestLinks(0, questId, status, questData.length);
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

    private static void serializeQuests(DataStream stream, boolean saving) {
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
            stream.writeShort((short) completedCount);
        } else {
            recordCount = stream.readShort();
            completedCount = stream.readShort();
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
        completedCount = 0;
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
        Tile marker = tileSets[15];
        Tile.setPainter(painter);
        // Screen position is world position minus the camera, and the frame cycles with animTick.
        marker.drawPart(1, animTick % marker.getPartCount(1), x - cameraX, y - cameraY, 0);
    }

    public final byte[] getImageBytes(int imageId) {
        return ResourceReader.readResource(imageId);
    }

    public static void playSound(int sound) {
        startSound(sound, false);
    }

    private static void startSound(int sound, boolean loop) {
        if (sound < 0) {
            return;
        }
        // Bit 0 of settings is sound and bit 1 is vibration. Both are checked on every call.
        if ((settings & 1) != 0) {
            // Sounds closer together than 1.5 seconds are dropped
            if (FrameClock.getElapsedTime() - lastSoundTime < 1500L) {
                return;
            }
            lastSoundTime = FrameClock.getElapsedTime();
            // A loop count of -1 is used for looping sounds and 1 for one-shot sounds.
            soundPlayer.setLoopCount(loop ? -1 : 1);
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
        if (isKeyRepeated(513)) {
            selectPreviousOption();
            clearKeys(0);
            return;
        }
        if (isKeyRepeated(32770)) {
            selectNextOption();
            clearKeys(0);
            return;
        }
        if (isKeyPressed(4144)) {
            clearKeys(0);
            switch (optionIndex) {
                case 0:
                    // The test sound after toggling plays only when sound was just turned on,
                    // because startSound checks the bit.
                    setSoundOn(!isSoundOn());
                    if (slotOptionHidden) {
                        startSound(1, false);
                        return;
                    }
                    startSound(4, true);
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
                    pendingSlot = saveSlot;
                    setGameState(17);
                    return;
                case 4:
                    setGameState(18);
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
        if (optionIndex == 4 && (resumeLevel == -1 || gameMode == 14)) {
            optionIndex = (optionIndex - 1 + 5) % 5;
        }
        if (optionIndex == 3 && slotOptionHidden) {
            optionIndex = (optionIndex - 1 + 5) % 5;
        }
    }

    private static void selectNextOption() {
        // Going forwards, option 3 is checked before 4 for the same reason.
        optionIndex = (optionIndex + 1 + 5) % 5;
        if (optionIndex == 3 && slotOptionHidden) {
            optionIndex = (optionIndex + 1 + 5) % 5;
        }
        if (optionIndex == 4 && (resumeLevel == -1 || gameMode == 14)) {
            optionIndex = (optionIndex + 1 + 5) % 5;
        }
    }

    private static void drawOptions(Painter painter) {
        Assets.setTarget(selectedFont);
        int fontHeight = Assets.getFontHeight();
        // Shift binds looser than minus, so this is half of (25 minus fontHeight). For example, a
        // 15-pixel font gives padding 5.
        int padding = 25 - fontHeight >> 1;
        drawBackground(painter);
        if (Config.screenHeight > Config.mapHeight) {
            painter.setColor(0);
            painter.drawRect(0, Config.mapHeight, Config.screenWidth, Config.screenHeight - Config.mapHeight);
        }
        Assets.setTarget(normalFont);
        int width = Config.screenWidth;
        int itemCount = 5;
        if (slotOptionHidden) {
            itemCount--;
        }
        if (resumeLevel == -1 || gameMode == 14) {
            itemCount--;
        }
        // Each row is 25 pixels plus padding above and below. For example, four items with padding
        // 5 give 110.
        int panelHeight = itemCount * 25 + (padding << 1);
        tileSets[54].drawFrame(0, 0, 0, 0);
        tileSets[53].drawNumber(saveSlot >= 0 ? saveSlot : 0, LayoutConstants.COUNTER_STYLE, 5, 1);
        Tile frame = tileSets[2];
        int centerX = width >> 1;
        // These colours are 0xE6000000 and 0xAA000000 in hex.
        fillShade(painter, -436207616, 0, 96, width, 24);
        fillShade(painter, -1442840576, 0, 120, width, panelHeight);
        frame.drawFrame(4, Config.screenWidth >> 1, 96, 0);
        frame.drawFrame(4, Config.screenWidth >> 1, 119, 0);
        frame.drawFrame(4, Config.screenWidth >> 1, panelHeight + 120 - 1, 0);
        Assets.setTarget(selectedFont);
        drawText(276, centerX, 96 + (24 - fontHeight >> 1), 1);
        drawOptionItems(painter, centerX, 120);
    }

    private static void drawOptionItems(Painter painter, int x, int top) {
        Assets.setTarget(selectedFont);
        int padding = 25 - Assets.getFontHeight() >> 1;
        int y = top + (padding << 1);
        int itemsTop = y - padding;
        int count = 0;
        drawSelectionBar(painter, 0, y + 25 * optionIndex - padding, Config.screenWidth);
        Assets.setTarget(optionIndex == 0 ? selectedFont : normalFont);
        drawText(isSoundOn() ? 299 : 298, x, y, 1);
        count++;
        y += 25;
        Assets.setTarget(optionIndex == 1 ? selectedFont : normalFont);
        drawText(isVibrationOn() ? 302 : 301, x, y, 1);
        count++;
        y += 25;
        Assets.setTarget(optionIndex == 2 ? selectedFont : normalFont);
        drawText(hintsEnabled ? 621 : 622, x, y, 1);
        count++;
        if (!slotOptionHidden) {
            y += 25;
            Assets.setTarget(optionIndex == 3 ? selectedFont : normalFont);
            Assets.setIcon(saveSlot, 3, slotText);
            Assets.drawItem(slotText, x, y, 1);
            count++;
        }
        if (resumeLevel != -1 && gameMode != 14) {
            y += 25;
            Assets.setTarget(optionIndex == 4 ? selectedFont : normalFont);
            drawText(288, x, y, 1);
            count++;
        }
        // The layout of the last drawn menu is kept in these fields for use outside drawing.
        optionCount = count;
        optionsTop = itemsTop;
        drawnOption = optionIndex;
        drawSoftKeys(painter, 5, 4);
    }

    private static void openAboutText() {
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

    private static void drawAboutText(Painter painter) {
        drawHeader(painter, 277, -1, 4);
        drawTextFrame(Layout2.areaTop, Layout2.areaHeight);
        drawScrollText(Config.screenWidth >> 1, Layout2.areaTop, Layout2.areaHeight, Layout2.textHeight, 1);
    }

    private static void openTextPage(int title, int textId) {
        pageTitle = title;
        Assets.getText(textId, pageText);
        Assets.setTarget(normalFont);
        lineHeight = Assets.getFontHeight();
        pageLines = Assets.wrapLines(pageText, pageTextWidth);
        // Element 0 of the wrapped line table is the line count, and lines are numbered from 1.
        pageLineCount = pageLines[0];
        linesPerPage = pageHeight / lineHeight;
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

    private static void updateTextPage() {
        if (isKeyDown(2052)) {
            if (--pageIndex < 0) {
                pageIndex = 0;
            }
            // linesPerPage is recomputed first because the last page may have shrunk it. For
            // example, page 2 of 23 lines at 10 per page starts at line 21 and shows 3.
            linesPerPage = pageHeight / lineHeight;
            pageFirstLine = pageIndex * linesPerPage + 1;
            if (pageFirstLine + (linesPerPage - 1) > pageLineCount) {
                linesPerPage = pageLineCount % linesPerPage;
            }
        }
        if (isKeyDown(8200)) {
            if (++pageIndex > lastPage) {
                pageIndex = lastPage;
            }
            linesPerPage = pageHeight / lineHeight;
            pageFirstLine = pageIndex * linesPerPage + 1;
            if (pageFirstLine + (linesPerPage - 1) > pageLineCount) {
                linesPerPage = pageLineCount % linesPerPage;
            }
        }
    }

    private static void drawTextPage(Painter painter) {
        try {
            Tile.setPainter(painter);
            int top = pageTop;
            tileSets[64].drawFrame(0, Config.screenWidth >> 1, Config.screenHeight >> 1, 0);
            tileSets[2].drawFrame(4, Config.screenWidth >> 1, top, 0);
            tileSets[2].drawFrame(4, Config.screenWidth >> 1, Config.screenHeight - top + (lineHeight >> 1), 0);
            if (pageTitle != -1) {
                Assets.setTarget(selectedFont);
                drawWrappedText(pageTitle, Config.screenWidth >> 1, 20, Config.screenWidth, 1);
            }
            Assets.setTarget(normalFont);
            // A single short page is centred vertically
            if (lastPage == 0 && linesPerPage <= pageHeight / lineHeight >> 1) {
                textTop = (Config.screenHeight >> 1) - lineHeight * (linesPerPage >> 1);
            } else {
                textTop = top + lineHeight;
            }
            Assets.drawLines(pageText, pageLines, pageFirstLine, linesPerPage, Config.screenWidth >> 1, textTop - 8, 1);
            top -= 17;
            if (lastPage > 0) {
                for (int p = 0; p <= lastPage; p++) {
                    // Page dots are 14 pixels apart and centred on the screen. The arrows sit 15
                    // pixels outside the first and last dot.
                    int dotX = (Config.screenWidth >> 1) - (lastPage * 14 >> 1) + p * 14;
                    tileSets[2].drawPart(3, 0, dotX, Config.screenHeight - top + 20, 0);
                }
                int currentX = (Config.screenWidth >> 1) - (lastPage * 14 >> 1) + 14 * pageIndex;
                int frames = tileSets[2].getPartCount(2);
                tileSets[2].drawPart(2, tick % frames, currentX, Config.screenHeight - top + 20, 0);
            }
            if (lastPage > 0) {
                int leftX = (Config.screenWidth >> 1) - (lastPage * 14 >> 1) - 15;
                int rightX = (Config.screenWidth >> 1) - (lastPage * 14 >> 1) + 15 + 14 * lastPage;
                int arrowY = Config.screenHeight - top + 5;
                pageArrowY = arrowY;
                if (pageIndex != 0) {
                    if (isKeyDown(2052)) {
                        tileSets[2].drawFrame(37, leftX, arrowY, 0);
                    } else {
                        tileSets[2].drawFrame(25, leftX, arrowY, 0);
                    }
                } else {
                    tileSets[2].drawFrame(41, leftX, arrowY, 0);
                }
                if (pageIndex != lastPage) {
                    if (isKeyDown(8200)) {
                        tileSets[2].drawFrame(36, rightX, arrowY, 0);
                    } else {
                        tileSets[2].drawFrame(24, rightX, arrowY, 0);
                    }
                } else {
                    tileSets[2].drawFrame(40, rightX, arrowY, 0);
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
        return hintsEnabled & (enabledHints & ~activeHints & ~dismissedHints & hint) != 0;
    }

    public static void dismissHint(int hint) {
        dismissedHints |= hint;
    }

    public static void showHint(int hint, int textId, int targetId) {
        if (hintsSuppressed) {
            return;
        }
        if (!hintsEnabled) {
            return;
        }
        if ((dismissedHints & hint) != 0) {
            return;
        }
        // A new hint starts only when no hint is active at all.
        if ((enabledHints & hint) != 0 && activeHints == 0) {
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
            if ((activeHints & newHints) != 0) {
                newHints &= ~(activeHints & newHints);
            }
            if (newHints != 0) {
                hintTimer = 0;
                hintScroll = 0;
                hintVisible = true;
                hintPage = 1;
                hintEvents = 0;
                activeHints |= newHints;
                // Hints in this mask keep their text for later; the others show it at once
                if ((newHints & 0x397dfe) != 0) {
                    hintText = text;
                } else if (text != null) {
                    showMessage(text);
                    messageTimer = 0;
                    finishHint(newHints);
                }
                // The switch matches the whole mask, so only single-bit hints take these cases.
                switch (newHints) {
                    case 1:
                        hintStep = 0;
                        return;
                    case 16:
                    case 16384:
                        {
                            if ((hintTarget = findSprite(targetId)) == null) {
                                // A missing target only closes the hint, so it can be shown again
                                // later. Case 8192 finishes it instead.
                                closeHint(newHints);
                                return;
                            }
                            hintArrow = spawnSprite(5);
                            hintArrow.kind = 62;
                            hintArrow.setAnimation(12);
                            hintArrow.x = hintTarget.x;
                            hintArrow.y = hintTarget.y;
                            if (newHints == 16384) {
                                // Hint 16384 puts its arrow 34 pixels above the target and hint 16
                                // puts it 68 pixels above.
                                hintArrow.y -= 34;
                            } else {
                                hintArrow.y -= 68;
                            }
                            hintArrow.layer = 2;
                            addSprite(hintArrow);
                            return;
                        }
                    case 8192:
                        if ((hintTarget = findSprite(targetId)) == null) {
                            finishHint(newHints);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static void finishHint(int hint) {
        if ((activeHints & hint) == 0) {
            return;
        }
        closeHint(hint);
        // Unlike closeHint, this also disables and dismisses the hint for good.
        enabledHints &= ~hint;
        dismissedHints |= hint;
    }

    private static void closeHint(int hint) {
        // Closing a hint that is not active does nothing, including leaving the arrow in place.
        if ((activeHints & hint) == 0) {
            return;
        }
        activeHints &= ~hint;
        if (hintArrow != null) {
            removeSprite(hintArrow);
            hintArrow = null;
        }
        hintEvents = 0;
    }

    private static void setScrollText(Item text, int width, int height) {
        scrollText = text;
        scrollLines = Assets.wrapLines(text, width);
        scrollLineCount = scrollLines[0];
        Assets.setTarget(normalFont);
        scrollVisibleLines = height / Assets.getFontHeight();
        // The visible line count is capped at the total, so short texts never read past the end.
        scrollVisibleLines = scrollVisibleLines > scrollLineCount ? scrollLineCount : scrollVisibleLines;
        scrollFirstLine = 1;
    }

    private static void updateScrollText() {
        if (isKeyRepeated(513)) {
            clearKeys(0);
            if (scrollFirstLine > scrollVisibleLines) {
                scrollFirstLine -= scrollVisibleLines;
            } else {
                scrollFirstLine = 1;
            }
        }
        if (isKeyRepeated(32770)) {
            clearKeys(0);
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
            Assets.setTarget(normalFont);
            // The text block is centred vertically in the area.
            Assets.drawLines(scrollText, scrollLines, scrollFirstLine, scrollVisibleLines, x, top + (areaHeight - textHeight >> 1), anchor);
        }
    }
}
